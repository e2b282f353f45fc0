/*
 * Contract for the storage behind a binary perceptron: signed vectors are appended and credited
 * with integer weights, multiply scores a vector against them, optionally resuming from a Cache,
 * and save/load write and read the model as text.
 */
package mill.perk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import mill.common.Kernel;
import mill.common.Nodes;

public interface BinaryModel {
  public int getSupportVectorCount();
  
  public void addWeight(int weight);

  public void addVector(Nodes vector, double sign);

  public void reset();

  public void compile(int featureCount);

  public double multiply(Nodes vector, Kernel kernel, Cache cache);

  // these are the two prediction methods available
  public double predictAverage(Nodes vector, Kernel kernel);
  public double predictVoting(Nodes vector, Kernel kernel);

  // model I/O
  public void save(PrintStream os) throws IOException;
  public void load(BufferedReader is, int featureCount) throws IOException;
}
