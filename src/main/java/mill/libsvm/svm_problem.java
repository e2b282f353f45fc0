package mill.libsvm;

import java.io.Serializable;

import mill.common.Node;

/**
 * The set of training samples.
 */
public class svm_problem implements Serializable {

	/**
	 * l must equal y.length and x.length, and y[k] is the label of sample x[k].
	 */
	public static final long serialVersionUID = 24362462L;
	/**
     * The number of training samples.
     */
    public int l;
    
    /**
     * The array of training labels.
     */
    public double[] y;
    
    /**
     * The array of training samples. Each training sample is represented by an
     * array of Node.
     */
    public Node[][] x;
}
