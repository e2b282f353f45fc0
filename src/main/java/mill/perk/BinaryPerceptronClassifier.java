/*
 * Trains one binary classifier for a positive label against either one negative label or, when
 * none is given, every other label, keeping its support vectors in a dual or primal BinaryModel.
 * trainEpoch makes one pass over the samples and hands each prediction from the model's multiply
 * to update. update appends the sample as a signed vector when its signed margin is at or below
 * the current threshold, and otherwise credits one more survival to the newest vector through a
 * running weight. The thresholds start at zero and can be set directly, estimated by
 * calculateMargins, or recomputed per sample from mistake rates when dynamic thresholds are on. An
 * optional per-sample Cache lets the dual model resume the previous epoch's partial product, and
 * save/load write a label line followed by the model.
 */
package mill.perk;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import mill.common.Kernel;
import mill.common.Nodes;
import mill.common.Sample;
import mill.common.SimpleTokenize;

import org.apache.log4j.Logger;

//=============================================================================
//
//   A binary classifier using a discriminative learning algorithm with
//   similarities to the Perceptron.
//
//=============================================================================
class BinaryPerceptronClassifier {
  // for margin training
  private double mPositiveMarginRatio;
  /**
   * Scales for the dynamic thresholds: trainEpoch copies them into the margins at epoch start and
   * update multiplies them by the running mistake rate; calculateMargins overwrites them with the
   * margins it picks.
   */
  private double mNegativeMarginRatio;

  //-----------------------------------------------------------------------------
  //   (Public) Fields
  //-----------------------------------------------------------------------------
  private Integer mPositiveLabel;         // label for the "positive" examples
  /**
   * When null, every sample whose label is not the positive one counts as negative; when set,
   * samples with neither label are skipped in every pass.
   */
  private Integer mNegativeLabel;         // label for the "negative" examples, optional
  private boolean mIsDual;             // true=dual model, false=primal model
  /**
   * Passed to the primal model's constructor and to every compile call.
   */
  int mFeatureCount;
  private BinaryModel mModel;           // model storage
  
  /**
   * Update thresholds on the signed margin goldSign * prediction: a positive sample triggers an
   * update when its margin is at most mPositiveMargin, a negative one when at most
   * mNegativeMargin; both at zero give plain mistake-driven updates, ties included.
   */
  double mPositiveMargin;                   // store current POSITIVE margin
  double mNegativeMargin;
  /**
   * Null unless makeCache was called; used only with the dual model, and its length must cover the
   * whole sample list since skipped samples still advance the index.
   */
  Cache[] mCache;                         // cache for reusing computations, indexed by sample
  static Logger mLog = Logger.getLogger(BinaryPerceptronClassifier.class.getName());

   
   /**
    * Running counts of visited samples and of margin-at-most-zero mistakes per class for dynamic
    * thresholds; set only in the constructor, so they accumulate over every epoch of this
    * classifier.
    */
   private int mPosMistakes;
   private int mPosVisited;
   private int mNegMistakes;
   private int mNegVisited;
   
  //-----------------------------------------------------------------------------
  //   Constructor
  //-----------------------------------------------------------------------------
   public BinaryPerceptronClassifier(Integer posLabel, Integer negLabel, boolean isDual, int featCount)
   {
      // The positive label is unboxed in every pass, so it must be non-null.
      assert(posLabel != null);
      mPositiveLabel = posLabel;
      mNegativeLabel = negLabel;
      mIsDual = isDual;
      mFeatureCount = featCount;

      if (mIsDual) {
         mModel = new DualBinaryModel();
      } else {
         mModel = new PrimalExpandedBinaryModel(featCount);
      }

      mPositiveMargin = 0.0;
      mNegativeMargin = 0.0;
      mCache = null;
      
      mPosMistakes = 0;
      mPosVisited = 0;
      mNegMistakes = 0;
      mNegVisited = 0;

      // Default scales used until setMarginStartValues or calculateMargins supplies others.
      mPositiveMarginRatio = 1.0;
      mNegativeMarginRatio = 0.01;
   }
   
   //-----------------------------------------------------------------------------
   //   getLabel()
   //-----------------------------------------------------------------------------
   public int getPositiveLabel()
   {
      return mPositiveLabel;
   }

   public Integer getNegativeLabel()
   {
      return mNegativeLabel;
   }

   public BinaryModel getModel()
   {
      return mModel;
   }

   //-----------------------------------------------------------------------------
   //   makeCache()
   //-----------------------------------------------------------------------------
   void makeCache(int sampleCount)
   {
      // One Cache per sample position, so sampleCount should be the size of the list later passed
      // to trainEpoch.
      mCache = new Cache[sampleCount];
      for (int i = 0; i < mCache.length; i++) {
         mCache[i] = new Cache();
      }
   }

   /**
    * trainEpoch with dynamic thresholds overwrites these from the ratios at the start of each
    * epoch.
    */
   void setMargins(double pos, double neg)
   {
      mPositiveMargin = pos;
      mNegativeMargin = neg;
   }

   /**
    * These become the thresholds at the start of every dynamic-threshold epoch.
    */
   void setMarginStartValues(double pos, double neg)
   {
      mPositiveMarginRatio = pos;
      mNegativeMarginRatio = neg;
   }

//-----------------------------------------------------------------------------
   //   calculateMargins()
   //-----------------------------------------------------------------------------
   void calculateMargins(List<Sample> samples, Kernel kernel, double posThresh, double negThresh)
   {
      // Runs one training pass only to measure margins, then picks thresholds from them. Each
      // margin is taken before the sample's own update, against the model built so far in the
      // pass. A negative threshold collects margins below zero, a positive one margins above zero,
      // and its absolute value is the fraction that sets the rank; a zero threshold collects
      // nothing and leaves that margin at 0 and its ratio unchanged.
      mLog.debug("Calculating PAUM margins for label: "+mPositiveLabel+"...");

      // Zero thresholds make this pass's update calls fire on every margin at or below zero.
      mPositiveMargin = 0;
      mNegativeMargin = 0;


      int sampleCount = 0;

      Vector<Double> negMargins = new Vector<Double>();
      Vector<Double> posMargins = new Vector<Double>();

      int weight = 0;

      int sampleIndex = 0;
      ListIterator<Sample> it = samples.listIterator();
      while (it.hasNext()) {
         Sample sample = it.next();

         if ((sample.getLabel() != mPositiveLabel.intValue()) &&
             mNegativeLabel != null &&
             (sample.getLabel() != mNegativeLabel.intValue())) {
            sampleIndex++;
            continue;
         }

         // No cache here: every margin is computed from scratch.
         double prediction = mModel.multiply(sample.getNodes(), kernel, null );

         // +1 or -1?
         int goldSign = -1;
         if (sample.getLabel() == mPositiveLabel.intValue() ) {
            goldSign = 1;
         }

         double margin = goldSign * prediction;

         if (goldSign < 0) {
            if (negThresh < 0 && margin < 0) {
               negMargins.add(margin);
            }
            else if (negThresh > 0 && margin > 0) {
               negMargins.add(margin);
            }
         }
         else {
            if (posThresh < 0 && margin < 0) {
               posMargins.add(margin);
            }
            else if (posThresh > 0 && margin > 0) {
               posMargins.add(margin);
            }
         }

         // update the PA model
         weight = update(kernel, sample, prediction, weight, false);

         sampleCount++;
         sampleIndex++;
      }

      // Flush the newest vector's weight, then reset; in the dual model reset clears every vector,
      // so the pass serves only to measure margins.
      mModel.addWeight(weight);

      mModel.reset();

      if (posMargins.size() > 0) {
         // Ascending for a positive threshold, so low ranks are the smallest positive margins;
         // descending for a negative one, so low ranks are the negative margins nearest zero.
         double[] posSortedMargins = sortMargins(posMargins, posThresh > 0);

         // The rank is the truncated absolute value of count * threshold, one-based: 200 margins
         // with posThresh 0.1 give rank 20, picking posSortedMargins[19]; 5 margins with 0.1
         // truncate to 0, so the margin becomes 0.
         int posPosition = (int) Math.abs(posSortedMargins.length * posThresh);
         if (posPosition > 0) {
            mPositiveMargin = posSortedMargins[posPosition - 1];
         }
         else {
            mPositiveMargin = 0;
         }

         // Copied into the ratio so later dynamic-threshold epochs start from this estimate.
         mPositiveMarginRatio = mPositiveMargin;

         mLog.debug("  + tau for label "+mPositiveLabel+": [" +
               printableDouble(posSortedMargins[0]) + " ==> " +
               printableDouble(mPositiveMargin) + " <== " +
               printableDouble(posSortedMargins[posSortedMargins.length - 1]) + "]");
      }

      if (negMargins.size() > 0) {
         double[] negSortedMargins = sortMargins(negMargins, negThresh > 0);

         // Same rule for negatives: negThresh -0.05 with 40 collected negative margins gives rank
         // 2, the second nearest to zero.
         int negPosition = (int) Math.abs(negSortedMargins.length * negThresh);
         if (negPosition > 0) {
            mNegativeMargin = negSortedMargins[negPosition - 1];
         }
         else {
            mNegativeMargin = 0;
         }

         mNegativeMarginRatio = mNegativeMargin;

         mLog.debug("  - tau for label "+mPositiveLabel+": [" +
               printableDouble(negSortedMargins[0]) + " ==> "+
               printableDouble(mNegativeMargin) + " <== "+
               printableDouble(negSortedMargins[negSortedMargins.length - 1]) + "]");
      }
   }
  
   /**
    * A histogram bucket: mDouble is its lowest margin and mInt how many margins fall in it.
    */
   class DoubleInteger
   {
      public double mDouble;
      public int mInt;

      DoubleInteger(double d, int i)
      {
         mDouble = d;
         mInt = i;
      }
   }

   void calculateDistributions(List<Sample> samples, Kernel kernel, double posThresh, double negThresh) throws IOException
   {
      // Makes the same measuring pass as calculateMargins but keeps the positive samples' margins
      // of either sign and writes their histogram to a file; both thresholds are left at 0.
      mLog.warn("Calculating margin distributions for label: "+mPositiveLabel+"...");

      mPositiveMargin = 0;
      mNegativeMargin = 0;


      int sampleCount = 0;

      Vector<Double> margins = new Vector<Double>();

      int weight = 0;

      int sampleIndex = 0;
      ListIterator<Sample> it = samples.listIterator();
      while (it.hasNext()) {
         Sample sample = it.next();

         if ((sample.getLabel() != mPositiveLabel.intValue()) &&
             mNegativeLabel != null &&
             (sample.getLabel() != mNegativeLabel.intValue())) {
            sampleIndex++;
            continue;
         }

         double prediction = mModel.multiply(sample.getNodes(), kernel, null );

         // +1 or -1?
         int goldSign = -1;
         if (sample.getLabel() == mPositiveLabel.intValue() ) {
            goldSign = 1;
         }

         double margin = goldSign * prediction;

         if (goldSign > 0) {
            margins.add(margin);
         }

         // update the PA model
         weight = update(kernel, sample, prediction, weight, false);

         sampleCount++;

         // Progress logging every 1000 samples that were not skipped.
         if (sampleCount % 1000 == 0) {
            mLog.debug("Processed " + sampleCount + " samples.");
            mLog.debug("Currently storing " + mModel.getSupportVectorCount() + " SVs.");
         }
         sampleIndex++;
      }

      mModel.addWeight(weight);

      mModel.reset();

      if (margins.size() > 0) {
         double[] sortedMargins = sortMargins(margins, true);

         Vector<DoubleInteger> points = new Vector<DoubleInteger>();

         // Buckets are 0.05 wide, measured from each bucket's first, lowest margin.
         double bucket = 0.05;

         points.add(new DoubleInteger(sortedMargins[0], 1));
         for (int i = 1; i < sortedMargins.length; i++) {
            // A margin more than 0.05 above the current bucket's start opens a new bucket; sorted
            // margins 0.10, 0.12, 0.20 give buckets (0.10, 2) and (0.20, 1).
            if (sortedMargins[i] > points.lastElement().mDouble + bucket) {
               points.add(new DoubleInteger(sortedMargins[i], 1));
            }
            else {
               points.lastElement().mInt++;
            }
         }

         // Written to the file named by the positive label plus ".margins" in the working
         // directory, one "start count" line per bucket; a failure to open it propagates as an
         // IOException.
         PrintStream os = new PrintStream(new FileOutputStream(mPositiveLabel.toString() + ".margins"));
         for (int i = 0; i < points.size(); i++) {
            os.println(points.get(i).mDouble + " " + points.get(i).mInt);
         }
         os.close();
      }
   }

   /**
    * Copies into a primitive array, sorts ascending, and for descending order reverses in place by
    * swapping mirrored pairs, leaving an odd middle element where it is.
    */
   double[] sortMargins(Vector<Double> margins, boolean ascending)
   {
      double[] sorted = new double[margins.size()];
      for (int i = 0; i < margins.size(); i++) {
         sorted[i] = margins.get(i);
      }
      Arrays.sort(sorted);

      if (!ascending) {
         for (int i = 0; i < sorted.length / 2; i++) {
            double tmp = sorted[i];
            sorted[i] = sorted[sorted.length - i - 1];
            sorted[sorted.length - i - 1] = tmp;
         }
      }

      return sorted;
   }

   double printableDouble(double d)
   {
      // Truncates toward zero to two decimals for logging: 1.239 gives 1.23 and -0.057 gives
      // -0.05.
      return ((int) (d * 100)) / 100.0;
   }

  //-----------------------------------------------------------------------------
  //   update()
  //-----------------------------------------------------------------------------
  // Returns the updated value for the weight.
  //
   private int update(Kernel kernel, Sample sample, double prediction, int weight,
                    boolean dynamicMarginThresholds ) {
    
      // weight counts the samples the newest support vector has survived, including the one that
      // added it; the caller threads it through successive calls and flushes it with addWeight at
      // the end of a pass.
      int goldSign = -1;
      if (sample.getLabel() == mPositiveLabel.intValue() ) {
         goldSign = 1;
      }
      
      // +1, -1, or 0 (for tie);
      int predictedSign = -1;
      if (prediction > 0) {
         predictedSign = 1;
      }
      else if (prediction == 0) {
        predictedSign = 0;
      }

      // Positive when the prediction agrees with the gold label, zero when the prediction is 0, as
      // with an empty dual model.
      double margin = goldSign * prediction;

      // Make the FIRST decision now, whether we need to update the model.
      boolean doUpdate = false;

      // The decision uses the thresholds as they stand before this sample's dynamic adjustment
      // below, so a change takes effect from the next sample of that class.
      if (goldSign > 0 && margin <= mPositiveMargin) {
         doUpdate = true;
      }
      else if (goldSign < 0 && margin <= mNegativeMargin ) {
         doUpdate = true;
      }

      // dynamic thresholds. This may adjust the margins.
      if (dynamicMarginThresholds == true)
      {
         if (goldSign > 0) {
            mPosVisited++;

            if (margin <= 0) {
               mPosMistakes++;
            }

            // The threshold is the ratio times the class's mistake rate so far: ratio 1.0 with 2
            // mistakes in 10 positive samples gives 0.2.
            double newMargin = mPositiveMarginRatio *
                    ((double)mPosMistakes / mPosVisited);

            if (newMargin != mPositiveMargin) {
               mPositiveMargin = newMargin;
            }
         }
         else if (goldSign < 0) {
            mNegVisited++;

            if (margin <= 0) {
               mNegMistakes++;
            }

            // Same for negatives: the default ratio 0.01 with 3 mistakes in 100 negative samples
            // gives 0.0003.
            double newMargin = mNegativeMarginRatio *
                    ((double)mNegMistakes / mNegVisited);

            if (newMargin != mNegativeMargin) {
               mNegativeMargin = newMargin;
            }
         }
      }

      // Second decision now; actually do the update now.
      if ( doUpdate == false )
      {
         // Margin above the threshold: the newest vector survives one more sample.
         weight++;
      }
      else
      {
         // first, save all vectors with the given weight
         mModel.addWeight(weight);

         // Runs only when exactly 500 vectors are stored before the new one is added; trainEpoch
         // compiles again at its end.
         if ( mModel.getSupportVectorCount() == 500 ) {
            mLog.debug("Reached 500 SVs. Compiling AVG vector...");
            mModel.compile(mFeatureCount);
         }

         // then reset the weight on the current vector
         weight = 1;

         // try updating the model
         // The sample itself is added with its gold sign, +1 or -1; the weight of 1 counts this
         // sample toward the model that now includes it.
         mModel.addVector(sample.getNodes(), goldSign );
      }

      return weight;
   }

  //-----------------------------------------------------------------------------
  //   trainEpoch()
  //-----------------------------------------------------------------------------
  void trainEpoch(List<Sample> samples,
                  Kernel kernel, 
                  int epoch,
                  boolean dynamicMarginThresholds )
  {
     // Each dynamic epoch restarts the thresholds from the ratios, while the mistake counters keep
     // their totals from earlier epochs.
     if ( dynamicMarginThresholds == true )
     {
        mPositiveMargin = mPositiveMarginRatio;
        mNegativeMargin = mNegativeMarginRatio;
     }

     String type = (mIsDual ? "dual" : "primal");
    
     mLog.debug("Epoch " + (epoch + 1) + ": training binary model (" + type + ") for label " + mPositiveLabel + (mNegativeLabel != null ? " vs " + mNegativeLabel : "") + "...");

     if (dynamicMarginThresholds == true) {
        if (mPositiveMargin != 0.0)
           mLog.debug("Start of epoch "+(epoch + 1) + " for label " + mPositiveLabel +
                 (mNegativeLabel != null ? " vs " + mNegativeLabel : "") +
                 ": + tau is " + printableDouble(mPositiveMargin));
        if (mNegativeMargin !=0.0)
           mLog.debug("Start of epoch "+(epoch + 1) + " for label " + mPositiveLabel +
                 (mNegativeLabel != null ? " vs " + mNegativeLabel : "") +
                 ": - tau is " + printableDouble(mNegativeMargin));
     }

     int sampleCount = 0;

     // Starts at 0 each epoch; survivals before this epoch's first update are credited, when
     // update flushes them, to the newest vector from earlier epochs.
     int weight = 0;

     int sampleIndex = 0;
     ListIterator<Sample> it = samples.listIterator();
     while (it.hasNext())
     {
        Sample sample = it.next();

         if ((sample.getLabel() != mPositiveLabel.intValue()) &&
             mNegativeLabel != null &&
             (sample.getLabel() != mNegativeLabel.intValue())) {
            // Skipped samples still advance sampleIndex, keeping it equal to the list position and
            // so to the cache slot.
            sampleIndex++;
            continue;
         }

      Cache cache = null;
      // The cache holds a partial dual sum, so it is used only with the dual model.
      if (mCache != null && mIsDual == true) {
          cache = mCache[sampleIndex];
      }

         double prediction = mModel.multiply(sample.getNodes(), kernel, cache );

         // Recorded before update, so the offset leaves out any vector this sample is about to
         // add; the next epoch's multiply resumes there and includes it. With 40 vectors stored
         // now, the next call adds kernel terms from index 40 on.
         if (mCache != null && mIsDual == true) {
            mCache[sampleIndex].mOffset = mModel.getSupportVectorCount();
            mCache[sampleIndex].mValue = prediction;
         }

         weight = update(kernel, sample, prediction, weight, dynamicMarginThresholds);

         sampleCount++;
         sampleIndex++;
      }

      // flush out any unsaved vectors in the model
      mModel.addWeight(weight);
    
      mLog.debug("Epoch " + (epoch + 1) + ": have " + mModel.getSupportVectorCount() + " SVs for label " + mPositiveLabel + (mNegativeLabel != null ? " vs " + mNegativeLabel : "") + ".");

      if (dynamicMarginThresholds == true) {
         if (mPositiveMargin != 0.0)
            mLog.debug("End of epoch "+(epoch + 1) + " for label " + mPositiveLabel +
                  (mNegativeLabel != null ? " vs " + mNegativeLabel : "") +
                  ": + tau is " + printableDouble(mPositiveMargin));
         if (mNegativeMargin !=0.0)
            mLog.debug("End of epoch "+(epoch + 1) + " for label " + mPositiveLabel +
                  (mNegativeLabel != null ? " vs " + mNegativeLabel : "") +
                  ": - tau is " + printableDouble(mNegativeMargin));
     }

     mLog.debug("Compiling average vector...");
     // Called after every epoch with the feature count; the dual model's compile does nothing.
     mModel.compile(mFeatureCount);
   }

  //-----------------------------------------------------------------------------
  //   predict()
  //-----------------------------------------------------------------------------
  double predict(Nodes vector, Kernel kernel) {
     // Uses the weight-averaged score, not the current plain sum or the vote.
     return mModel.predictAverage( vector, kernel );
  }

  void save(PrintStream os) throws IOException
  {
     // Header line of the positive label and, if any, the negative label, space-separated; load
     // reads it back in the same form.
     os.println(mPositiveLabel + (mNegativeLabel != null ? " " + mNegativeLabel : ""));
     mModel.save(os);
  }

  static BinaryPerceptronClassifier load(BufferedReader is, boolean isDual, int featCount) throws IOException
  {
      // Reads what save writes; the file does not record whether the model is dual, so isDual must
      // match the kind of model that wrote it.
      String line = is.readLine();
      ArrayList<String> tokens = SimpleTokenize.tokenize(line);

      // A non-numeric token throws NumberFormatException.
      Integer posLabel = new Integer(tokens.get(0));
      Integer negLabel = null;
      if (tokens.size() > 1)
         negLabel = new Integer(tokens.get(1));

      BinaryPerceptronClassifier bc = new BinaryPerceptronClassifier(posLabel, negLabel, isDual, featCount);

      bc.mModel.load(is, featCount);

      return bc;
   }
}
