package mill.common;

/**
 * Holds an outcome which is the result of a classification procedure
 */
public class Outcome {
	/**
	 * Constructor
	 * @param label the label associated with the outcome 
	 * @param conf the confidence returned by the machine learning algorithm
	 */
	public Outcome(int label, double conf) {
		mLabel = label;
		mConfidence = conf;
	}

	/**
	 * The confidence defaults to 0.0.
	 */
	public Outcome(int label) {
		mLabel = label;
		mConfidence = 0.0;
	}

	/**
	 * Get the label of this outcome
	 */
	public int getLabel() {
		return mLabel;
	}

	public void setLabel(int l) {
		mLabel = l;
	}

	/**
	 * Get the confidence for this outcome
	 */
	public double getConfidence() {
		return mConfidence;
	}

	public void setConfidence(double c) {
		mConfidence = c;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		// Truncates toward zero to three decimals for display. For example, 0.98765 shows 0.987
		// and -0.0019 shows -0.001.
		double conf = ((int)(mConfidence * 1000.0)) / 1000.0;
		buf.append("(" + mLabel + ", " + conf + ")");
		
		return buf.toString();
	}

	private int mLabel;
	private double mConfidence;
}
