/*
 * Abstract base whose subclasses return float columns and a float array, and swap two indexes.
 */
package mill.libsvm;

abstract class QMatrix {
	abstract float[] get_Q(int column, int len);
	abstract float[] get_QD();
	abstract void swap_index(int i, int j);
}
