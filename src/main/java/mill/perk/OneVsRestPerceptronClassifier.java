/*
 * Trains one binary perceptron per label found in the training data and predicts by scoring a
 * sample with every binary model, sorting the scores in descending order and turning them into
 * softmax probabilities. Training optionally normalizes the samples and sizes the feature space
 * from the largest feature index. It then sets margins for each model according to the PAUM type
 * and runs all models once per epoch; after each epoch it can test and save a snapshot. The NIL
 * label always gets zero margins and is never trained dynamically. saveModel and loadModel share a
 * five-token header followed by the binary models in array order, so the two must change together.
 */
package mill.perk;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import mill.common.Classifier;
import mill.common.CommandLineParameters;
import mill.common.Kernel;
import mill.common.LinearKernel;
import mill.common.Nodes;
import mill.common.NodesFactory;
import mill.common.Outcome;
import mill.common.PolyKernel;
import mill.common.Sample;
import mill.common.Score;
import mill.common.SimpleTokenize;
import mill.common.TrainingParameters;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class implements the one versus rest multiclass perceptron classifier. Each
 * classifier is trained separately, and the multiclass classification is done
 * by selecting the highest scoring classifier.
 *
 */
public class OneVsRestPerceptronClassifier extends Classifier {

    /**
     * One model per distinct training label, in the key-set order of the label map; saveModel and
     * loadModel keep this order.
     */
    private BinaryPerceptronClassifier[] mModels;
    /**
     * Label treated as the "nothing" answer; null turns off all NIL handling in training and
     * prediction.
     */
    private Integer mNilCategory;
    /**
     * Largest feature index seen in training plus one; it is passed to every binary model and
     * written to the model header.
     */
    private int mFeatureCount;
    /**
     * Minimum probability the next outcome must exceed for NIL to be moved down in predict; null
     * disables that reordering.
     */
    private Double mMinProbThresh;
    /**
     * Multiplies raw scores before exp in the softmax; with 1e-5, a raw score of 1000 becomes
     * exp(0.01), about 1.01, so small raw differences give nearly equal probabilities.
     */
    private double mSoftmaxGamma;
    /**
     * When true, samples are normalized in place, which changes the caller's Nodes objects in both
     * train and predict.
     */
    private boolean mDoNormalize;
    /**
     * Passed to every binary model and stored in the model header; loadModel overwrites it from
     * the file.
     */
    private boolean mIsDual;
    public static final double DEFAULT_SOFTMAX_GAMMA = 1.0E-5;
    
    static Logger mLog = Logger.getLogger(OneVsRestPerceptronClassifier.class.getName());
    
    /**
     * Defaults: primal models, no NIL threshold, normalization on, default softmax gamma.
     */
    public OneVsRestPerceptronClassifier() {
    	mIsDual = false;
    	mMinProbThresh = null;
    	mDoNormalize = true;
    	mSoftmaxGamma = DEFAULT_SOFTMAX_GAMMA;
    }

    /**
     * Null arguments fall back to the no-arg defaults, except minThresh, which stays null and so
     * disables NIL reordering.
     */
    public OneVsRestPerceptronClassifier(Boolean dual, Double minThresh, Boolean doNormalize, Double gamma) {
        if (dual != null) {
            mIsDual = dual;
        }
        else {
            mIsDual = false;
        }
        mMinProbThresh = minThresh;
        if (doNormalize != null) {
        	mDoNormalize = doNormalize;
        }
        else {
        	mDoNormalize = true;
        }
        if (gamma != null) {
        	mSoftmaxGamma = gamma;
        }
        else {
        	mSoftmaxGamma = DEFAULT_SOFTMAX_GAMMA;
        }
    }

    /**
     * Trains this classifier according to the input training set "trainSamples" using
     * the parameters "pars" which should be of
     * type OneVsRestPerceptronClassifierTrainingParameters.
     *
     * @param trainSamples the global set of training samples
     * @param testSamples samples evaluated after each epoch, or null
     * @param pars other training parameters
     */
    @Override
    public void train(List<Sample> trainSamples, List<Sample> testSamples, TrainingParameters pars) {
        // Throws ClassCastException if any other TrainingParameters subtype is passed.
        OneVsRestPerceptronClassifierTrainingParameters parameters =
                (OneVsRestPerceptronClassifierTrainingParameters)pars;

        mNilCategory = parameters.mNilCategory;
        // Normalization runs before getMaxIndex, so the index is read from the normalized nodes;
        // with no training samples the count ends up 0.
        int maxFeatIndex = -1;
        ListIterator<Sample> it = trainSamples.listIterator();
        while (it.hasNext()) {
            Sample s = it.next();
            if (mDoNormalize) {
            	s.getNodes().normalize();
            }
            int idx = s.getNodes().getMaxIndex();
            if (idx > maxFeatIndex) {
                maxFeatIndex = idx;
            }
        }
        mFeatureCount = maxFeatIndex + 1;
        mLog.error("Feature count: " + mFeatureCount);

        // Test samples are normalized here only when normalization is on, before any per-epoch
        // test.
        if (mDoNormalize) {
	        if (testSamples != null) {
	            ListIterator<Sample> it2 = testSamples.listIterator();
	            while (it2.hasNext()) {
	                Sample s = it2.next();
	                s.getNodes().normalize();
	            }
	        }
        }
        
        // map each label found in the training data to an index
        HashMap<Integer, Integer> categoriesToIndeces = new HashMap<Integer, Integer>();
        // Each new label gets the current map size as its index, so labels 5, 2, 5 map to 5→0 and
        // 2→1; a repeated label is added once.
        ListIterator<Sample> it2 = trainSamples.listIterator();
        while (it2.hasNext()) {
            Sample sample = it2.next();
            if (categoriesToIndeces.containsKey(sample.getLabel()) == false) {
                categoriesToIndeces.put(sample.getLabel(), categoriesToIndeces.size());
            }
        }

        mLog.warn("Loaded " + trainSamples.size() + " training examples with " +
                          categoriesToIndeces.size() + " labels.");
        
        Set<Integer> keys = categoriesToIndeces.keySet();
        // One binary model for each distinct label.
        int modelCount = keys.size();
        
        mModels = new BinaryPerceptronClassifier[modelCount];
        int current = 0;
        for (Integer key: keys) {
            // The key becomes the model's positive label; all models share the dual flag and
            // feature count.
            mModels[current] = new BinaryPerceptronClassifier(key.intValue(), null, mIsDual, mFeatureCount);
            // prepare cache for training files
            mModels[current].makeCache(trainSamples.size());
            current++;
        }

        // prepare bounds if necessary
        for (int model = 0; model < mModels.length; model ++) {
            // skip NIL category
            if (mNilCategory != null && mModels[model].getPositiveLabel() == mNilCategory.intValue())  {
                // NIL always gets zero margins, whatever the PAUM type.
                mModels[model].setMargins(0, 0);
            }
            else {
                // CONST types use the given coverages as fixed margins or as dynamic start values;
                // DISTR types derive margins from the training data through the kernel. Any other
                // mType value sets no margins.
                if (parameters.mType == OneVsRestPerceptronClassifierTrainingParameters.STATIC_CONST) {
                    mModels[model].setMargins(parameters.mPosCoverage, parameters.mNegCoverage);
                }
                else if (parameters.mType == OneVsRestPerceptronClassifierTrainingParameters.DYNAMIC_CONST) {
                    mModels[model].setMarginStartValues(parameters.mPosCoverage, parameters.mNegCoverage);
                }
                else if ((parameters.mType == OneVsRestPerceptronClassifierTrainingParameters.STATIC_DISTR) ||
                         (parameters.mType == OneVsRestPerceptronClassifierTrainingParameters.DYNAMIC_DISTR)) {
                    mModels[model].calculateMargins(trainSamples, parameters.mKernel, parameters.mPosCoverage, parameters.mNegCoverage);
                }
            }
        }

        ArrayList<Score> scores = new ArrayList<Score>();
        // Both DYNAMIC types tell trainEpoch to adjust margins during training.
        boolean isDynamic = (parameters.mType == OneVsRestPerceptronClassifierTrainingParameters.DYNAMIC_CONST ||
                             parameters.mType == OneVsRestPerceptronClassifierTrainingParameters.DYNAMIC_DISTR);
        // With zero epochs no training runs, nothing is tested and no epoch snapshot is written.
        for (int epoch = 0; epoch < parameters.mNumberOfEpochs; epoch ++) {
            mLog.error("Starting epoch " + (epoch + 1) + "...");

            // train all the models
            int svCount = 0;
            for (int model = 0; model < mModels.length; model ++) {
            	// A per-model copy, so turning NIL off does not affect the other models.
            	boolean modelIsDynamic = isDynamic;
                // skip NIL category
                if (mNilCategory != null && mModels[model].getPositiveLabel() == mNilCategory.intValue()) {
                	// make sure we do not compile/recompute margins for the NIL class
                	modelIsDynamic = false;
                }
                mModels[model].trainEpoch(trainSamples, parameters.mKernel, epoch, modelIsDynamic);
                svCount += mModels[model].getModel().getSupportVectorCount();
            }

            mLog.error("Ended epoch " + (epoch + 1) + ". Total number of SVs: " + svCount);

            if (testSamples != null) {
                // Scores the test set with the models as they stand after this epoch, using the
                // same kernel as training.
                Score scr = test(testSamples, mNilCategory, parameters.mKernel);
                mLog.error(scr);
                mLog.error("\tCorrect: " + scr.mCorrect);
                mLog.error("\tTotal: " + scr.mTotal);
                mLog.error("\tCorrectNonNil: " + scr.mCorrectNonNil);
                mLog.error("\tPredictedNonNil: " + scr.mPredictedNonNil);
                mLog.error("\tTotalNonNil: " + scr.mTotalNonNil);
                scores.add(scr);
            }

            if (parameters.mModelPrefix != null) {
                // With prefix "m", the first epoch is saved as "m.1"; a failed save is logged and
                // training continues.
                String epochModel = parameters.mModelPrefix + "." + (epoch + 1);
                try {
                    saveModel(epochModel);
                    mLog.error("Epoch model saved in file: " + epochModel);
                }
                catch (IOException e) {
                    mLog.error("Failed to save model in file: " + epochModel);
                }
            }
        }

        // The score file is written only if testing ran; it holds one line per epoch, numbered
        // from 1.
        if (scores.isEmpty() == false && parameters.mScoreFile != null) {
            try {
                PrintStream os = new PrintStream(new FileOutputStream(parameters.mScoreFile));
                for (int i = 0; i < scores.size(); i ++) {
                    os.println((i + 1) + " " + scores.get(i));
                }
                os.close();
            }
            catch (IOException e) {
                mLog.error("Failed to save scores in file: " + parameters.mScoreFile);
            }
        }
    }

    @Override
    public void predict(Nodes sample, List<Outcome> outcomes, Kernel customKernel) {
        // A kernel is required because the binary models do not store one.
        if (customKernel == null) {
            throw new RuntimeException("Attempted prediction without kernel!");
        }

        // Normalizes the caller's sample in place.
        if (mDoNormalize) {
            sample.normalize();
        }

        int modelCount = mModels.length;
        Outcome[] preds = new Outcome[modelCount];
        for (int i = 0; i < preds.length; i ++) {
            // Each binary model's raw score is paired with that model's positive label.
            double conf = mModels[i].predict(sample, customKernel);
            preds[i] = new Outcome(mModels[i].getPositiveLabel(), conf);
        }

        // Sorting before the softmax is safe because exp is increasing, so the descending order
        // still holds after conversion.
        sort(preds);
        convertToProbabilities(preds);
        
        // The caller's list is reused: it is cleared and then filled in descending probability
        // order.
        outcomes.clear();
        for (int i = 0; i < preds.length; i ++) {
            outcomes.add(preds[i]);
        }

        // interpolate between top results if NIL is the top answer
        if (mMinProbThresh != null &&
            mNilCategory != null &&
            outcomes.size() > 0 &&
            outcomes.get(0).getLabel() == mNilCategory.intValue() &&
            outcomes.size() > 1) {
            // push NIL down in the list only if the 2nd answer has a minimum required score
            int nilPosition = 0;
            // Moves NIL down one place at a time while the outcome below it exceeds the threshold;
            // labels and confidences are swapped, not the Outcome objects, so NIL keeps its
            // probability. Example with threshold 0.1 and NIL 0.5, A 0.3, B 0.15, C 0.05: the
            // result is A 0.3, B 0.15, NIL 0.5, C 0.05, and it stops because 0.05 is not above
            // 0.1.
            for (int i = 0; i < outcomes.size() - 1 && outcomes.get(i + 1).getConfidence() > mMinProbThresh; i ++) {
                Outcome crt = outcomes.get(i);
                Outcome next = outcomes.get(i + 1);
                // swap confidences
                double tmp = crt.getConfidence();
                crt.setConfidence(next.getConfidence());
                next.setConfidence(tmp);
                // swap labels
                crt.setLabel(next.getLabel());
                next.setLabel(mNilCategory);
                nilPosition = i + 1;
            }

            // Continuing the example: NIL becomes (0.15 + 0.05) × 0.5 = 0.1; the sum is 0.6; after
            // renormalizing, A is 0.5, B 0.25, NIL about 0.167 and C about 0.083.
            if (nilPosition > 0) {
                // scale the NIL confidence by the confidences of its neighbours
                double prev = outcomes.get(nilPosition - 1).getConfidence();
                // When NIL ends up last, no neighbour follows it and only the one above it
                // contributes.
                double next = 0;
                if (nilPosition < outcomes.size() - 1) {
                    next = outcomes.get(nilPosition + 1).getConfidence();
                }

                Outcome nilOutcome = outcomes.get(nilPosition);
                nilOutcome.setConfidence((prev + next) * nilOutcome.getConfidence());

                // after this, we need to re-normalize the confidences so they sum up to 1
                double sum = 0;
                for (int i = 0; i < outcomes.size(); i ++) {
                    sum += outcomes.get(i).getConfidence();
                }
                for (int i = 0; i < outcomes.size(); i ++) {
                    Outcome crt = outcomes.get(i);
                    crt.setConfidence(crt.getConfidence() / sum);
                }
            }
        }
    }

    /**
     * Softmax: each confidence becomes exp(score·gamma) divided by the sum over all outcomes. For
     * raw scores 2e5 and 0 with gamma 1e-5, exp(2) ≈ 7.39 and exp(0) = 1, giving about 0.881 and
     * 0.119. The sum is zero only if every exp underflows; the outcomes are then printed and an
     * exception is thrown.
     */
    private void convertToProbabilities(Outcome[] outcomes) {
        // compute sum
        double sum = 0;
        double gamma = mSoftmaxGamma;
        for (int i = 0; i < outcomes.length; i ++) {
            sum += Math.exp(outcomes[i].getConfidence() * gamma);
        }

        if (sum == 0) {
            System.err.println("Invalid normalization factor: " + sum);
            for (int i = 0; i < outcomes.length; i ++) {
                System.err.println(outcomes[i] + " ==> " + Math.exp(outcomes[i].getConfidence() * gamma));
            }
            throw new RuntimeException("Invalid normalization factor: " + sum);
        }
        
        // normalize
        for (int i = 0; i < outcomes.length; i ++) {
            double den = Math.exp(outcomes[i].getConfidence() * gamma);
            outcomes[i].setConfidence(den / sum);
        }
    }
        
    /**
     * Sorts descending in place the contents of the outcomes array.
     *
     * @param outcomes the outcomes to sort
     */
    private static void sort(Outcome[] outcomes) {
        // Exchange sort in O(n²); equal confidences are never swapped.
        for (int i = 0; i < outcomes.length; i ++) {
            for (int j = i + 1; j < outcomes.length; j ++) {
                if (outcomes[i].getConfidence() < outcomes[j].getConfidence()) {
                    Outcome tmp = outcomes[i];
                    outcomes[i] = outcomes[j];
                    outcomes[j] = tmp;
                }
            }
        }
    }

    /**
     * The header line holds five tokens: model count, dual flag, whether there is a NIL label, the
     * NIL label (0 when there is none) and the feature count. Each binary model's own save output
     * follows.
     */
    @Override
    public void saveModel(String fileName) throws IOException {
        PrintStream os = new PrintStream(new FileOutputStream(fileName));
        os.print(mModels.length + " " + mIsDual + " ");
        if (mNilCategory != null) {
            os.print("true " + mNilCategory + " ");
        }
        else {
            os.print("false 0 ");
        }
        os.print(mFeatureCount + " ");
        os.println();
        
        for (int i = 0; i < mModels.length; i ++) {
            mModels[i].save(os);
        }
        os.close();
    }

    /**
     * Reads the header written by saveModel and rejects anything other than five tokens, then
     * reads exactly that many binary models. The threshold, normalization flag and gamma are not
     * in the file, so they come from this instance's constructor.
     */
    @Override
    public void loadModel(String fileName, NodesFactory factory) throws IOException {
        BufferedReader is = new BufferedReader(new FileReader(fileName));

        try {
            String line = is.readLine();
            ArrayList<String> tokens = SimpleTokenize.tokenize(line);
            if (tokens.size() != 5) {
                throw new RuntimeException("Invalid Perceptron model meta info: " + line);
            }

            int modelCount = Integer.parseInt(tokens.get(0));
            mIsDual = Boolean.parseBoolean(tokens.get(1));
            boolean hasNil = Boolean.parseBoolean(tokens.get(2));
            if (hasNil) {
                mNilCategory = new Integer(tokens.get(3));
            }
            else {
                mNilCategory = null;
            }
            mFeatureCount = Integer.parseInt(tokens.get(4));

            mModels = new BinaryPerceptronClassifier[modelCount];
            for (int i = 0; i < modelCount; i ++) {
                mModels[i] = BinaryPerceptronClassifier.load(is, mIsDual, mFeatureCount);
            }
        }
        finally {
            // The reader is closed even when parsing fails.
            is.close();
        }
    }

    public static void usage() {
        System.err.println("java mill.perk.OneVsRestPerceptronClassifier \\\n" +
                "\t--train=<training samples> \\\n" +
                "\t--test=<testing samples> \\\n" +
                "\t--model=<model file> \\\n" +
                "\t--kernel=<kernel type> (same as libsvm)\\\n" +
                "\t--degree=<kernel degree> \\\n" +
                "\t--epochs=<number of epochs> \\\n" +
                "\t--tpos=<threshold for positive examples> \\\n" +
                "\t--tneg=<threshold for negative examples> \\\n" +
                "\t--type=<PAUM type> \\\n" +
                "\t--nil=<number of the NIL category>");
        // Ends the JVM with status 1, so no caller code runs after usage().
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        CommandLineParameters.read(args);
        String log4j = CommandLineParameters.getString("log4j");
        // Logging is configured from the file named by --log4j.
        PropertyConfigurator.configure(log4j);

        String trainFile = CommandLineParameters.getString("train");
        String testFile = CommandLineParameters.getString("test");
        // Either a training or a test file is required, and a model file is always required.
        if (trainFile == null && testFile == null) {
            usage();
        }
        
        String modelFile = CommandLineParameters.getString("model");
        if (modelFile == null) {
            usage();
        }

        Integer nil = CommandLineParameters.getInteger("nil");
        Integer kernelType = CommandLineParameters.getInteger("kernel");
        Integer degree = CommandLineParameters.getInteger("degree");
        Integer epochs = CommandLineParameters.getInteger("epochs");
        Double tpos = CommandLineParameters.getDouble("tpos");
        Double tneg = CommandLineParameters.getDouble("tneg");
        Boolean dual = CommandLineParameters.getBoolean("dual");
        String paramType = CommandLineParameters.getString("type");
        // Without --type the type is STATIC_CONST.
        int paumType = OneVsRestPerceptronClassifierTrainingParameters.STATIC_CONST;
        if (paramType != null) {
            if (paramType.equalsIgnoreCase("static-const")) {
                paumType = OneVsRestPerceptronClassifierTrainingParameters.STATIC_CONST;
            }
            else if (paramType.equalsIgnoreCase("static-distr")) {
                paumType = OneVsRestPerceptronClassifierTrainingParameters.STATIC_DISTR;
            }
            else if (paramType.equalsIgnoreCase("dynamic-const")) {
                paumType = OneVsRestPerceptronClassifierTrainingParameters.DYNAMIC_CONST;
            }
            else if (paramType.equalsIgnoreCase("dynamic-distr")) {
                paumType = OneVsRestPerceptronClassifierTrainingParameters.DYNAMIC_DISTR;
            }
            else {
                throw new RuntimeException("Invalid PAUM type: " + paramType);
            }
        }
        
        NodesFactory factory = new NodesFactory();
        
        List<Sample> trainSamples = null;
        if (trainFile != null) {
            trainSamples = Sample.readSamples(trainFile, factory);
        }

        List<Sample> testSamples = null;
        if (testFile != null) {
            testSamples = Sample.readSamples(testFile, factory);
        }
        
        // Only the dual flag comes from the command line; the NIL threshold stays off and
        // normalization and gamma keep their defaults.
        OneVsRestPerceptronClassifier cls = new OneVsRestPerceptronClassifier(dual, null, null, null);

        Kernel kernel = null;
        // With no --kernel or with code 0 the kernel is linear; code 1 is polynomial with
        // --degree; any other code throws.
        if (kernelType == null) {
            kernel = new LinearKernel();
        }
        else if (kernelType.intValue() == OneVsRestPerceptronClassifierTrainingParameters.LINEAR) {
            kernel = new LinearKernel();
        }
        else if (kernelType.intValue() == OneVsRestPerceptronClassifierTrainingParameters.POLY) {
            kernel = new PolyKernel(degree);
        }
        else {
            throw new RuntimeException("Unsupported kernel type: " + kernelType);
        }
        
        // Trains and saves the final model to modelFile; epoch snapshots go to modelFile.N and
        // per-epoch scores to modelFile.scores. Per-epoch testing happens only if a test file is
        // also given.
        if (trainSamples != null) {
            OneVsRestPerceptronClassifierTrainingParameters pars =
                new OneVsRestPerceptronClassifierTrainingParameters(nil, kernel, epochs, tpos, tneg, paumType,
                        modelFile, modelFile + ".scores");

            cls.train(trainSamples, testSamples, pars);
            cls.saveModel(modelFile);
        }
        else if (testSamples != null) {
            // Without training data, loads modelFile and tests it with the same kernel options and
            // the NIL label from the command line.
            cls.loadModel(modelFile, null);
            mLog.error("Started testing...");
            Score score = cls.test(testSamples, nil, kernel);
            mLog.error(score);
            mLog.error("Done testing.");
        }
    }
}
