package mill.perk;

import mill.common.Nodes;

/**
 * A sample's vector with its sign (+1 or -1) and its weight: how many samples the model handled
 * while this was its newest vector.
 */
public class DualSupportVector {
    private Nodes mVector;
    private int mSign;
    private int mWeight;

    public DualSupportVector(Nodes vector, int sign) {
        this(vector, sign, 0);
    }

    public DualSupportVector(Nodes vector, int sign, int weight) {
        mVector = vector;
        mSign = sign;
        mWeight = weight;
    }

    public Nodes getVector() {
        return mVector;
    }

    public int getSign() {
        return mSign;
    }

    public int getWeight() {
        return mWeight;
    }

    public void addWeight(int weight) {
        mWeight += weight;
    }
}
