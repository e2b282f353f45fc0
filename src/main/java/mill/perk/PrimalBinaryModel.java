package mill.perk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import mill.common.Kernel;
import mill.common.Nodes;

/**
 * Each support vector holds the full weight vector after an update, not the update itself. The
 * last one is always the current weight vector.
 */
public class PrimalBinaryModel implements BinaryModel {
    /**
     * Storage for all the support vectors.
     */
    protected Vector<PrimalSupportVector> mVectors = new Vector<PrimalSupportVector>();

    /**
     * The average value of the primal margin space (used for averaged perceptron predictions).
     */
    Nodes mAvgVector = null;

    /**
     * Returns the latest support vector in this model. This should only be used internally 
     * because the outside world should have no knowledge of the inner structure of the model
     * (e.g., what a support vector is).
     * 
     * @return the latest support vector in this model
     */
    PrimalSupportVector getLastVector() {
        if (mVectors.isEmpty()) {
            return null;
        }
        return mVectors.lastElement();
    }

    @Override
    public int getSupportVectorCount() {
        return mVectors.size();
    }

    @Override
    public void addWeight(int weight) {
        if (mVectors.size() > 0) {
            getLastVector().addWeight(weight);
        }
    }

    @Override
    public void addVector(Nodes x, double sign) {
        Nodes lastGlobal = null;
        if (mVectors.size() > 0) {
            lastGlobal = getLastVector().getVector();
        }
        else {
            lastGlobal = new Nodes();
        }
        // The new weight vector is the previous one plus sign * x, starting from an empty vector.
        Nodes newGlobal = Nodes.sum(lastGlobal, x, sign);
        mVectors.add(new PrimalSupportVector(newGlobal));
    }

    @Override
    public void reset() {
        mVectors.clear();
        mAvgVector = null;
    }

    /**
     * The average accumulates across calls, as it is only created when null. Vectors w1 with
     * weight 3 and w2 with weight 2 add 3*w1 + 2*w2.
     */
    @Override
    public void compile(int featureCount) {
        if(mAvgVector == null) {
    	    mAvgVector = new Nodes();
    	}
        for (int i = 0; i < mVectors.size(); i ++) {
            PrimalSupportVector sv = mVectors.get(i);
            mAvgVector = Nodes.sum(mAvgVector, sv.getVector(), sv.getWeight());
        }
        mAvgVector.expand(featureCount);
        
        // delete all the support vectors but the last one, whose weight is reseted
        if (mVectors.size() > 0) {
            PrimalSupportVector lastVector = getLastVector();
            lastVector.resetWeight();
            mVectors.clear();
            mVectors.add(lastVector);
        }
    }

    @Override
    public double multiply(Nodes vector, Kernel kernel, Cache cache) {
        // An empty model scores every input 0.
        if (mVectors.size() == 0) {
            return 0;
        }

        return kernel.multiply(getLastVector().getVector(), vector);
    }

    @Override
    public double predictVoting(Nodes vector, Kernel kernel) {
        // voting prediction is not supported; always 0
        return 0;
    }

    @Override
    public double predictAverage(Nodes vector, Kernel kernel) {
        if(mAvgVector == null) {
            return 0;
        }
        return kernel.multiply(mAvgVector, vector);
    }

    @Override
    public void save(PrintStream os) throws IOException {
        // Only the averaged vector is written. After load there are no support vectors, so
        // multiply returns 0 and only predictAverage gives scores.
        os.println(mAvgVector);
    }

    @Override
    public void load(BufferedReader is, int featureCount) throws IOException {
        String line = is.readLine();      	
    	mAvgVector = new Nodes(line);
    	mAvgVector.expand(featureCount);
    }
}
