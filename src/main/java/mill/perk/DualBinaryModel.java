/*
 * Keeps the dual form of a perceptron: an ordered list of signed training vectors, each with an
 * integer weight, scored through a Kernel. The raw score is the signed kernel sum over all
 * vectors, which multiply can resume from a Cache. The averaged and voting predictions walk the
 * list once, treating each prefix as the model that existed after that vector was added and
 * weighting it by that vector's weight.
 */
package mill.perk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import mill.common.Kernel;
import mill.common.Nodes;

public class DualBinaryModel implements BinaryModel
{
   private Vector<DualSupportVector> mVectors;
   
   public DualBinaryModel()
   {
      mVectors = new Vector<DualSupportVector>();
   }
    
   private DualSupportVector getLastVector()
   {
      return mVectors.lastElement();
   }

   public int getSupportVectorCount()
   {
       return mVectors.size();
   }

   public void addWeight(int weight)
   {
      // A weight flushed before any vector is stored is dropped.
      if (mVectors.size() > 0) {
         getLastVector().addWeight(weight);
      }
   }
   public void addVector(Nodes vector, double sign)
   {
      // The sign is cast to int; the classifier passes its gold sign, +1 or -1.
      mVectors.add(new DualSupportVector(vector, (int)sign));
   }

   public void reset()
   {
      mVectors.clear();
   }
   
   public void compile(int featureCount) { }
   
   public double multiply(Nodes vector, Kernel kernel, Cache cache)
   {
      double value = 0;
      int i = 0;
      
      // resume from the cached partial product
      if (cache != null) {
          // Resuming assumes vectors from index mOffset on were appended after the cached value
          // was taken and none before it changed.
          value = cache.mValue;
          i = cache.mOffset;
      }
    
      for (; i < mVectors.size(); i++) {
         DualSupportVector sv = mVectors.get(i);
         double prod = kernel.multiply(sv.getVector(), vector);
         value += prod * sv.getSign();
      }
    
      return value;
    }
   
   //
   // Predictions
   //
   public double predictAverage(Nodes vector, Kernel kernel)
   {
      double prediction = 0.0;

      double sum = 0.0;
      for (int i = 0; i < mVectors.size(); i++) {
         DualSupportVector sv = mVectors.get(i);

         // sum is the score of the model holding vectors 0..i; weighting it by vector i's weight
         // gives the average in one pass. Kernel values 2 and 3, signs +1 and -1, weights 3 and 1:
         // sums 2 then -1, prediction 6 - 1 = 5.
         sum += kernel.multiply(sv.getVector(), vector) * sv.getSign();

         prediction += sum * sv.getWeight();
      }
      return prediction;
   }
   
   public double predictVoting(Nodes vector, Kernel kernel)
   {
      double prediction = 0.0;

      double sum = 0.0;
      for (int i = 0; i < mVectors.size(); i++) {
         DualSupportVector sv = mVectors.get(i);

          sum += kernel.multiply(sv.getVector(), vector) * sv.getSign();

          // Each prefix model votes its sign, 0 on a tie, times its weight; the numbers above give
          // 3 - 1 = 2.
          int sign = -1;
          if (sum > 0) {
             sign = 1;
          }
          else if (sum == 0) {
            sign = 0;
          }
          sign *= sv.getWeight();

          prediction += sign;
      }
      return prediction;
    }
   
   public void save(PrintStream os)
      throws IOException
   {
      // Format: the vector count, then one line per vector of weight, sign and the Nodes text.
      os.println(mVectors.size());
      for (int i = 0; i < mVectors.size(); i++) {
         DualSupportVector sv = mVectors.get(i);
         os.println(sv.getWeight()+" "+sv.getSign()+" "+sv.getVector());
      }
   }
   
   public void load(BufferedReader is, int featureCount)
      throws IOException
   {
      String line = is.readLine();
      int svCount = Integer.parseInt(line);

      // Appends to any vectors already held and expects that many lines after the count; the Nodes
      // text is everything after the second space.
      for (int i = 0; i < svCount; i++) {
         line = is.readLine();

         // weight space sign space Nodes
         int firstSpace = line.indexOf(' ');
         int secondSpace = line.indexOf(' ', firstSpace + 1);

         int weight = Integer.parseInt(line.substring(0,firstSpace));
         int sign = Integer.parseInt(line.substring(firstSpace + 1, secondSpace));
         Nodes nodes = new Nodes(line.substring(secondSpace + 1));

         mVectors.add(new DualSupportVector(nodes, sign, weight));
      }
   }
}
