package mill.common;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Splits a string into tokens. Empty tokens are dropped.
 */
public class SimpleTokenize {
	/**
	 * Splits on spaces and tabs
	 */
	public static ArrayList<String> tokenize(String s) {
		return tokenize(s, " \t");
	}

	/**
	 * Splits on any of the characters in separators
	 */
	public static ArrayList<String> tokenize(String s, String separators) {
		ArrayList<String> tokens = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(s, separators);

		while (st.hasMoreTokens())
			tokens.add(st.nextToken());

		return tokens;
	}
}
