package mill.perk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import mill.common.Kernel;
import mill.common.Nodes;

/**
 * This is an alternative model format for the primal algorithm that
 * avoids storing support vectors.
 *
 */
public class PrimalExpandedBinaryModel implements BinaryModel {

    protected Nodes mLastVector;

    private Nodes mAvgVector;

    protected int mFeatCount;

    protected int mUpdates;

    public PrimalExpandedBinaryModel(int featCount)
    {
        mFeatCount = featCount;
        reset();
    }

    @Override
    public void reset()
    {
        mLastVector = new Nodes(mFeatCount);
        mAvgVector = new Nodes(mFeatCount);
        mUpdates = 0;
    }

    @Override
    public int getSupportVectorCount()
    {
        return mUpdates;
    }

    @Override
    public void addWeight(int weight)
    {
        // Each call adds the current vector with the weight given, so calls with weight 1 and then
        // 1 add v twice.
        mAvgVector.sumExpanded(mLastVector, weight);
    }

    @Override
    public void addVector(Nodes x, double sign)
    {
        // Each update counts as one support vector.
        mLastVector.sumNonExpanded(x, sign);
        mUpdates++;
    }

    @Override
    public void compile(int featureCount)
    {
        // NOP
    }

    @Override
    public double multiply(Nodes vector, Kernel kernel, Cache cache)
    {
        return kernel.multiply(mLastVector, vector);
    }

    @Override
    public double predictVoting(Nodes vector, Kernel kernel)
    {
        // voting prediction is not supported; always 0
        return 0;
    }

    @Override
    public double predictAverage(Nodes vector, Kernel kernel)
    {
	    return kernel.multiply(mAvgVector, vector);
    }

    @Override
    public void save(PrintStream os) throws IOException
    {
        // Only the average is written. load leaves mLastVector as constructed or last reset.
        os.println(mAvgVector);
    }

    @Override
    public void load(BufferedReader is, int featureCount) throws IOException
    {
        String line = is.readLine();
        mAvgVector = new Nodes(line);
        mAvgVector.expand(featureCount);
    }
}
