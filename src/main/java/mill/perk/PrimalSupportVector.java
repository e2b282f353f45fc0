package mill.perk;

import mill.common.Nodes;

/**
 * A whole primal weight vector with its weight: how many samples the model handled while this
 * was its newest vector.
 */
public class PrimalSupportVector {
    private Nodes mVector;
    private int mWeight;

    public PrimalSupportVector(Nodes vector) {
        mVector = vector;
        mWeight = 0;
    }

    public Nodes getVector() {
        return mVector;
    }

    public int getWeight() {
        return mWeight;
    }

    public void addWeight(int weight) {
        mWeight += weight;
    }

    public void resetWeight() {
        mWeight = 0;
    }
}
