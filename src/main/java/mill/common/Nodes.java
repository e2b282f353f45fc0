package mill.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Class defining a vector of features, the equivalent of svm_node vector in
 * LIBSVM terms. The features are stored ordered by index.
 */
public class Nodes {
  /**
   * The array is used as given and not sorted. sum() relies on increasing index order.
   */
  public Nodes(Node nodes[]) {
    mNodes = nodes;
    mExpanded = null;
    mSelfProduct = null;
  }

  /**
   * Construct a vector of arbitrary nodes, given as a list. The nodes will be
   * ordered in order of index.
   */
  public Nodes(ArrayList<Node> nodes) {
    // Transform the list into an array, as required by the rest of the
    // functions
    mNodes = new Node[nodes.size()];

    for (int i = 0; i < nodes.size(); i++)
      mNodes[i] = nodes.get(i);

    // Sort the list using the index
    Arrays.sort(mNodes, new NodeComparator());

    mExpanded = null;
    mSelfProduct = null;
  }

  public Nodes() {
    mNodes = null;
    mExpanded = null;
    mSelfProduct = null;
  }

  /**
   * A dense vector of zeros. size() reports 0 because there is no node array.
   */
  public Nodes(int feature_count) {
    mNodes = null;
    mSelfProduct = null;
    mExpanded = new double[feature_count];

    for (int i = 0; i < mExpanded.length; i++)
      mExpanded[i] = 0.0;
  }

  /**
   * Tokens are index:value with non-decreasing indexes. On a repeated index the first value is
   * kept. With no tokens, mNodes stays null and size() is 0.
   */
  public Nodes(String sample) {
    // Parse the sample using white-space as separators
    ArrayList<String> nodes = SimpleTokenize.tokenize(sample); // Might be separated by a TAB
    LinkedList<Node> l = new LinkedList<Node>();
    int nodes_added = 0;

    for (int i = 0; i < nodes.size(); i++) {
      // Use colon to separate the index from the value
      ArrayList<String> pair = SimpleTokenize.tokenize(nodes.get(i), ":");

      if (pair.size() != 2)
        throw new RuntimeException("Invalid tuple " + nodes.get(i) + " in vector: " + sample);

      int index = Integer.parseInt(pair.get(0));
      double value = Double.parseDouble(pair.get(1));

      // Test that the nodes are entered in increasing order of index
      if (l.size() > 0 && l.get(l.size() - 1).getIndex() > index)
        throw new RuntimeException(
            "Features must be stored in increasing index order: \"" + sample + "\"");

      // We don't allow repeating indexes
      if (l.size() > 0 && l.get(l.size() - 1).getIndex() == index) {
        System.err.println("Warning: Found repeated index " + index + ".");
        continue;
      }

      l.add(new Node(index, value));
      nodes_added++;
    }

    if (nodes_added > 0) {
      mNodes = new Node[nodes_added];
      int j = 0;

      for (ListIterator<Node> it = l.listIterator(); it.hasNext(); j++)
        mNodes[j] = it.next();
    }
  }

  /** Returns the string version of the list of features stored into nodes */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    // The dense form takes precedence when both forms are set, and zero entries are omitted.
    if (mExpanded != null) {
      boolean first = true;
      for (int i = 0; i < mExpanded.length; i++) {
        if (mExpanded[i] != 0.0) {
          if (!first)
            buf.append(" ");

          buf.append(i + ":" + mExpanded[i]);
          first = false;
        }
      }
    } else if (mNodes != null) {
      for (int i = 0; i < mNodes.length; i++) {
        if (i > 0)
          buf.append(" ");

        buf.append(mNodes[i]);
      }
    }

    return buf.toString();
  }

  /** Returns the size of the vector */
  public int size() {
    if (mNodes == null)
      return 0;

    return mNodes.length;
  }

  /** Returns the pos-th feature in the feature list */
  public Node get(int pos) {
    return mNodes[pos];
  }

  /** Returns all features, as an array of nodes */
  public Node[] getAll() {
    return mNodes;
  }

  /** Returns the expanded version of the vector, i.e. as an array of doubles */
  public double[] getExpanded() {
    return mExpanded;
  }

  /**
   * Retrieves the kernel multiplication of the vector with itself. The
   * calculation will be performed only once, and memoized after.
   */
  public Double getSelfProduct(Kernel kernel) {
    if (mSelfProduct == null)
      mSelfProduct = kernel.multiplyUnnormalized(this, this);

    return mSelfProduct;
  }

  /**
   * Returns a new vector which represents the sum of nodes1 and
   * sign * nodes2
   */
  public static Nodes sum(Nodes nodes1, Nodes nodes2, double sign) {
    int i1 = 0, i2 = 0;
    LinkedList<Node> sum = new LinkedList<Node>();

    // The exercise is fairly straightforward, because both vectors
    // have their nodes sorted in increasing order of index
    while (i1 < nodes1.size() && i2 < nodes2.size()) {
      Node node1 = nodes1.get(i1);
      Node node2 = nodes2.get(i2);

      if (node1.getIndex() == node2.getIndex()) {
        // Common index - compute the sum, and make sure we
        // don't add a node whose value is zero
        double val = node1.getValue() + sign * node2.getValue();

        // Entries that cancel to exactly zero are dropped to keep the vector sparse.
        if (val != 0.0) {
          Node node = new Node(node1.getIndex(), val);
          sum.add(node);
        }

        i1++;
        i2++;
      } else if (node1.getIndex() < node2.getIndex()) {
        // Unmatched nodes are shared with the result, not copied. So are nodes from nodes2 when
        // sign is 1.
        sum.add(node1);
        i1++;
      } else {
        // Take into account sign when we have no match in nodes1
        if (sign != 1.) {
          Node node = new Node(node2.getIndex(), node2.getValue() * sign);
          sum.add(node);
        } else
          sum.add(node2);

        i2++;
      }
    }

    // Add extra nodes, as available
    if (i1 < nodes1.size())
      for (/* EMPTY */; i1 < nodes1.size(); i1++)
        sum.add(nodes1.get(i1));
    else if (i2 < nodes2.size())
      for (/* EMPTY */; i2 < nodes2.size(); i2++) {
        // Take into account the sign when we have no match in nodes1 
        if (sign != 1.0) {
          Node node = new Node(nodes2.get(i2).getIndex(), nodes2.get(i2).getValue() * sign);
          sum.add(node);
        } else
          sum.add(nodes2.get(i2));
      }

    // Save all nodes in a C-style array
    Node[] out = new Node[sum.size()];
    int j = 0;

    for (ListIterator<Node> it = sum.listIterator(); it.hasNext(); j++)
      out[j] = it.next();

    return new Nodes(out);
  }

  /** Returns the length of the features in this vector */
  private double length() {
    double sum = 0.0;

    for (int i = 0; i < size(); i++) {
      Node n = get(i);
      sum += n.getValue() * n.getValue();
    }

    return Math.sqrt(sum);
  }

  /** Normalizes this vector to unit length */
  public void normalize() {
    double len = length();

    for (int i = 0; i < size(); i++) {
      Node n = get(i);

      n.setValue(n.getValue() / len);
    }
  }

  /** Get the maximum index of nodes */
  public int getMaxIndex() {
    // Returns -1 for an empty vector.
    int max_index = -1;

    for (int i = 0; i < size(); i++) {
      Node n = get(i);

      if (n.getIndex() > max_index)
        max_index = n.getIndex();
    }

    return max_index;
  }

  // Class that allows the values in the vector to be sorted by increasing order
  // of index
  class NodeComparator implements Comparator<Node> {
    public int compare(Node n1, Node n2) {
      return (n1.mIndex < n2.mIndex) ? (-1) : (n1.mIndex == n2.mIndex) ? (0) : (1);
    }
  }

  /**
   * Indexes outside [0, feature_count) are dropped. The node array is kept, so both forms coexist
   * afterwards.
   */
  public void expand(int feature_count) {
    mExpanded = new double[feature_count];
    for (int i = 0; i < feature_count; i++) {
      mExpanded[i] = 0.0;
    }
    for (int i = 0; i < size(); i++) {
      Node n = this.get(i);
      if (n.getIndex() >= 0 && n.getIndex() < mExpanded.length)
        mExpanded[n.getIndex()] = n.getValue();
    }
  }

  /**
   * Prints 1:1.0 2:-5.0 3:2.0 4:-2.0.
   */
  public static void main(String[] args) throws Exception {
    Nodes n1 = new Nodes("1:1 2:1 3:2");
    Nodes n2 = new Nodes("2:3 4:1");
    Nodes s = Nodes.sum(n1, n2, -2.0);
    System.out.println(s);
  }

  public void sumExpanded(Nodes nodes, double sign) {
    // Both vectors must be dense and of equal length. The assert is checked only with -ea.
    assert (mExpanded.length == nodes.mExpanded.length);
    for (int i = 0; i < mExpanded.length; i++) {
      mExpanded[i] += nodes.mExpanded[i] * sign;
    }
  }

  public void sumNonExpanded(Nodes nodes, double sign) {
    if (nodes.mNodes != null)
      for (int i = 0; i < nodes.mNodes.length; i++) {
        // Every sparse index must be below the dense length, or this throws
        // ArrayIndexOutOfBoundsException.
        mExpanded[nodes.mNodes[i].mIndex] += nodes.mNodes[i].mValue * sign;
      }
  }

  public void setValues(double val, boolean bnormalize) {
    // Normalized, every entry is the same, so unit length makes each +-1/sqrt(length), or 0.
    double v = bnormalize ? Math.signum(val) / Math.sqrt(mExpanded.length) : val;
    for (int i = 0; i < mExpanded.length; i++) {
      mExpanded[i] = v;
    }
    if (bnormalize)
      this.normalize();
  }

  // Node array (only if the nodes were not expanded to become a dense vector)
  protected Node[] mNodes;
  // Expanded vector (a vector of doubles, one per dimension)
  protected double[] mExpanded;
  // Memoized calculation of the self-product
  private Double mSelfProduct;
}
