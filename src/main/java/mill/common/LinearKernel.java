package mill.common;

/**
 * The dot product. Each side may be sparse (getAll) or dense (getExpanded); the dense form is
 * used where a side has one, and an index outside a dense array counts as 0.
 */
public class LinearKernel extends Kernel {
	public double multiply(Nodes x, Nodes y) {
		return multiplyUnnormalized(x, y);
	}

	public double multiplyUnnormalized(Nodes x, Nodes y) {
		return dot(x, y);
	}

	private static double dot(Nodes x, Nodes y) {
		// Put the dense side, if any, first
		if (x.getExpanded() == null && y.getExpanded() != null)
			return dot(y, x);

		double[] dense = x.getExpanded();
		double sum = 0.0;

		if (dense != null && y.getExpanded() != null) {
			double[] other = y.getExpanded();

			for (int i = 0; i < dense.length && i < other.length; i++)
				sum += dense[i] * other[i];
		}
		else if (dense != null) {
			for (int i = 0; i < y.size(); i++) {
				Node n = y.get(i);

				if (n.getIndex() >= 0 && n.getIndex() < dense.length)
					sum += dense[n.getIndex()] * n.getValue();
			}
		}
		else {
			// Both sparse: walk the two index-ordered lists together
			int i = 0, j = 0;

			while (i < x.size() && j < y.size()) {
				Node a = x.get(i);
				Node b = y.get(j);

				if (a.getIndex() == b.getIndex()) {
					sum += a.getValue() * b.getValue();
					i++;
					j++;
				}
				else if (a.getIndex() < b.getIndex())
					i++;
				else
					j++;
			}
		}

		return sum;
	}
}
