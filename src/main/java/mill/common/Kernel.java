package mill.common;

/**
 * A kernel function over two feature vectors.
 */
public abstract class Kernel {
	/** The kernel value used by the models, normalized where the kernel defines it */
	public abstract double multiply(Nodes x, Nodes y);

	/** The raw kernel value, which Nodes.getSelfProduct memoizes */
	public abstract double multiplyUnnormalized(Nodes x, Nodes y);
}
