package mill.common;

/**
 * Makes the feature vectors of the samples read from a file.
 */
public class NodesFactory {
	/**
	 * Parses index:value pairs, as Nodes(String) does
	 */
	public static Nodes makeNodes(String s) {
		return new Nodes(s);
	}
}
