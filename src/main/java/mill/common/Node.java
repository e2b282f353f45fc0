package mill.common;

/** Description of an element of an svm_node vector in LIBSVM terms */
public class Node {
	/**
	 * Fields are public, and one Node may be held by several vectors (Nodes.sum shares them), so
	 * setValue and addValue reach all of them.
	 */
	public int mIndex;
	public double mValue;

	/**
	 * Create a node, given the index and the value
	 */
	public Node(int index, double value) {
		mIndex = index;
		mValue = value;
	}

	/**
	 * Create a node whose value is assumed to be 1, given the index
	 */
	public Node(int index) {
		mIndex = index;
		mValue = 1.0;
	}

	public int getIndex() {
		return mIndex;
	}

	public double getValue() {
		return mValue;
	}
	
	public void setValue(double v) {
		mValue = v;
	}

	public void addValue(double v) {
		mValue += v;
	}

	/**
	 * Uses the same index:value form that the Nodes(String) constructor parses.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append(mIndex);
		buf.append(":");
		buf.append(mValue);
		
		return buf.toString();
	}
}
