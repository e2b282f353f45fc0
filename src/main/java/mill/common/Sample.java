package mill.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that describes a sample, i.e. a list of nodes and a label associated
 * with them. Feature vectors can be sparse or dense.
 */

public class Sample {
	public Sample(Nodes nodes, int label) {
		construct(nodes, label);
	}

	/**
	 * A label of -1 and null nodes mark a sample not yet filled.
	 */
	public Sample() {
		mLabel = -1;
		mNodes = null;
	}

	/**
	 * Parses the string into a set of nodes and extracts the category ID, as
	 * the first number in the string
	 */
	public Sample(String line, NodesFactory nodes_factory) {
		// Parse the sample using white-space
		int cat_end_pos = line.indexOf(' ');
		
		// A tab is looked for only when the line holds no space at all. With "3\t1:1 2:1" the
		// label text becomes "3\t1:1" and parseInt throws.
		if (cat_end_pos < 0)
			cat_end_pos = line.indexOf('\t');
		
		if (cat_end_pos < 0)
			throw new RuntimeException("Invalid sample: " + line);

		// First is always the category id
		int label = Integer.parseInt(line.substring(0, cat_end_pos));
		
		// Everything after the single separator character is handed to NodesFactory.makeNodes.
		Nodes nodes = NodesFactory.makeNodes(line.substring(cat_end_pos+1));
		construct(nodes, label);
	}

	private void construct(Nodes nodes, int label) {
		mNodes = nodes;
		mLabel = label;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(mLabel + " " + mNodes);
		return buf.toString();
	}

	public int getLabel() {
		return this.mLabel;
	}

	public void setLabel(int l) {
		this.mLabel = l;
	}

	public Nodes getNodes() {
		return mNodes;
	}

	public static List<Sample> readSamples(String samples_name,
			NodesFactory nodes_factory) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(samples_name));
		List<Sample> samples = new LinkedList<Sample>();

		// Each line must be one sample, so an empty line throws.
		try {
			for (String line; (line = in.readLine()) != null;)
				samples.add(new Sample(line, nodes_factory));
		} finally {
			in.close();
		}

		return samples;
	}

	// The actual list of nodes for this sample
	protected Nodes mNodes;
	// Label assigned to this sample
	protected int mLabel;
}
