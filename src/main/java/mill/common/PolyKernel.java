package mill.common;

/**
 * The polynomial kernel (x.y + 1)^degree, normalized by the self-products of both vectors.
 */
public class PolyKernel extends LinearKernel {
	public static final int DEFAULT_DEGREE = 3;

	private int mDegree;

	/** A null degree gives DEFAULT_DEGREE, as in LIBSVM */
	public PolyKernel(Integer degree) {
		if (degree != null)
			mDegree = degree;
		else
			mDegree = DEFAULT_DEGREE;
	}

	public double multiply(Nodes x, Nodes y) {
		return multiplyUnnormalized(x, y) /
			Math.sqrt(x.getSelfProduct(this) * y.getSelfProduct(this));
	}

	public double multiplyUnnormalized(Nodes x, Nodes y) {
		return Math.pow(super.multiplyUnnormalized(x, y) + 1.0, mDegree);
	}
}
