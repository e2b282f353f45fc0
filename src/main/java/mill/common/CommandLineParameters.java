package mill.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * Class that parses command line parameters taken as: --name value
 * Also tries to read parameters from the "config" parameter file, as one parameter 
 * per line. The values encountered in the command-line have precedence over those
 * specified in the config file. Variables can be used using the syntax: ${name}.
 */
public class CommandLineParameters {
	/**
	 * Reads parameters from a file, without overwriting existing parameters
	 */
	public static void read(String fname) 
		throws FileNotFoundException, IOException {
		read(fname, false);
	}

	/**
	 * Reads parameters from a file and optionally overwrites incoming parameters with 
	 * the new encounters
	 */
	public static void read(String fname, boolean overwrite) 
 		throws FileNotFoundException, IOException {
		BufferedReader in = new BufferedReader(new FileReader(fname));

		try {
			// Leading spaces and tabs are dropped first, so '#' marks a comment even when indented.
			for (String s=""; (s = in.readLine()) != null; /* EMPTY */) {
				// Skip whitespace characters at the beginning of the line
				String clean = skipSpaces(s);
			 			
				if (clean.length() == 0 || // Empty line
					clean.charAt(0) == '#') // Comment
					continue;
			
				String[] param;
			
				// Flags are refused in files, so a line holding only a name throws.
				if ((param = readNameValue(clean, false)) == null)
					throw new RuntimeException("Failed to parse argument: " + clean);

				// Without overwrite, earlier values win. This is how command-line values take
				// precedence over the config file.
				if (overwrite || !contains(param[0]))
					setString(param[0], param[1]);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads parameters from the arguments and returns the number of arguments
	 * it has read, which is the point in the input where the first non-parameter
	 * definition is found. Then reads the configuration file, if any, without
	 * overwriting the parameters already set
	 */
	public static int read(String[] args) 
		throws FileNotFoundException, IOException {
		
		int i;

		// Stops at the first argument that does not start with "--" or is exactly "--". The value
		// must sit in the same argument, e.g. "--n=3". With "--n 3" given as two arguments, n
		// becomes the flag value 1 and parsing stops at "3".
		for (i = 0; 
			 i < args.length && 
				 args[i].length() > 2 &&
				 args[i].substring(0, 2).equals(PARAM_START_STRING); 
			 ++i) {
			String line = args[i].substring(2, args[i].length());
			String[] param;

			if ((param = readNameValue(line, true)) == null)
				throw new RuntimeException("Failed to parse argument: " + line);
			
			setString(param[0], param[1]);
		}
		
		String config;
		
		// Read after the command line so its values cannot override. Only a config named on the
		// command line is read; a config entry inside the file is not followed.
		if ((config = getString("config")) != null)
			// Read the config file as well, without overwriting
			// preexisting parameters
			read(config, false);
		
		return i;
	}

	/**
	 * Displays the parameters
	 */
	public static void display(PrintStream os) {
		Object[] keys = _parameters.keySet().toArray();
		
		for (int i=0; i<keys.length; i++) {
			if (!keys[i].equals("config")) // Skip the configuration file
				os.println(keys[i] + " = \"" + getString((String)(keys[i])) + "\"");
		}
	}
	
	/**
	 * Sets the parameter to the string value passed
	 */
	public static void setString(String name, String value) {
		_parameters.put(name, value);
	}

	/**
	 * Sets the parameter to an integer value
	 */
	public static void setInteger(String name, int value) {
		_parameters.put(name,Integer.toString(value));
	}

	/**
	 * Sets the parameter to a double value
	 */
	public static void setDouble(String name, double value) {
		_parameters.put(name,Double.toString(value));
	}

	/**
	 * Returns the parameter as a string
	 */
	public static String getString(String name) {
		return _parameters.get(name);
	}

	/**
	 * Returns the parameter as an integer
	 */
	public static Integer getInteger(String name) {
		String v = _parameters.get(name);
		
		// A non-numeric value throws NumberFormatException.
		if (v != null)
			return new Integer(v);
		else return null;
	}

	/**
	 * Returns the parameter as a boolean
	 */
	public static Boolean getBoolean(String name) {
		String v = _parameters.get(name);
		
		if (v != null) {
		    // Any other value, e.g. "yes", gives false.
		    if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("1"))
		        return new Boolean(true);
		    else
		        return new Boolean(false);
		}
		else return null;
	}	

	/**
	 * Returns the parameter as a double
	 */
	public static Double getDouble(String name) {
		String v = _parameters.get(name);
		
		if (v != null)
			return new Double(v);
		else return null;
	}

	/**
	 * Returns whether the parameter exists
	 */
	public static boolean contains(String name) {
		return (_parameters.get(name) != null);
	}

	/**
	 * Skips whitespace characters at the beginning of the string
	 */
	private static String skipSpaces(String s) {
		int i;
		
		for (i = 0; 
			 i < s.length() && (s.charAt(i) == ' ' || 
								s.charAt(i) == '\t');
			 ++i)
			/* EMPTY */;
		
		return s.substring(i, s.length());
	}
	
	/**
	 * Reads the name and value from a string like this: <name>=<value>; "=" 
	 * can also be a whitespace. Will optionally accept instructions like 
	 * "--flag" which means a single parameter with value 1.
	 */
	private static String[] readNameValue(String line, boolean accept_flags) {
		// The name ends at the first space, tab or '='. Any run of these separates name and value,
		// so "a=b", "a = b" and "a b" all give ("a", "b"). Text after an unquoted value is
		// ignored.
		String[] param = new String[2];
		int i, j, k, x;
		String s;
		
		i = findNonSeparator(line, 0);
		
		if (i >= line.length())
			return null;
		
		// Find the end of the parameter name
		j = findSeparator(line, i);
		param[0] = line.substring(i, j);

		// Parse the value
		if (j < line.length()) {
			x = findNonSeparator(line, j);
			
			// A name followed only by separators, e.g. "a=", is rejected even when flags are
			// accepted.
			if (x >= line.length())
				return null;
			
			if (line.charAt(x) == '\"') {
				// Without a closing quote the value runs to the end of the line. Escaped quotes
				// keep their backslash here, and substitute drops it, so "a\"b" yields a"b.
				k = findQuote(line, x + 1);
				s = line.substring(x + 1, k);
			}
			else {
				k = findSeparator(line, x);
				s = line.substring(x, k);
			}
			
			if ((param[1] = substitute(s)) == null)
				return null;
		}
		else
			if (accept_flags)
			    param[1] = new String("1");
			else
				return null;

		return param;
	}
	
	/**
	 * Substitutes the variables in raw. Sequences such as ${var} for 
	 * previously-defined variable-values cause the variable value to be 
	 * substituted. Backslashes escape the next character.
	 */
	private static String substitute(String raw) {
		String out = new String();
		
		// ${var} takes the value of a parameter set earlier, so a file line may only refer to
		// names set on the command line or on previous lines. An undefined name throws. An
		// unterminated "${" is copied literally. A trailing backslash is kept.
		for (int i = 0, end = -1; i < raw.length(); ++i) {
			if (isVariableStart(raw, i) && (end=findVariableEnd(raw, i+2)) != raw.length()) {
				String var = raw.substring(i + 2, end);
				String value;
				
				if ((value = getString(var)) == null)
					throw new RuntimeException("Undefined parameter: " + var);
				
				out += value;
				// The loop increment then moves past the closing brace.
				i = end;
			}
			else if (raw.charAt(i) == '\\' && i < raw.length() - 1) {
				out += raw.substring(i+1, i+2);
				++i;
			}
			else
				out += raw.substring(i, i+1);
		}

		return out;
	}

	/**
	 * Returns whether this is the start of a variable name (in the ${...} style);
	 * no escape character handled here
	 */
	private static boolean isVariableStart(String raw, int pos) {
		// Requires at least one character after "${". "${a}" qualifies, but "${}" does not and is
		// copied as text.
		if (pos < raw.length() - 3 && 
			raw.charAt(pos) == '$' && 
			raw.charAt(pos + 1) == '{') 
			return true;
		
		return false;
	}
	
	/**
	 * Finds the position of the end of a variable
	 * @return the raw.length() position if the end of variable is not found
	 */
	private static int findVariableEnd(String raw, int pos) {
		for (int i = pos; i < raw.length(); ++i) {
			if (raw.charAt(i) == '}')
				return i;
		}

		return raw.length();
	}
	
	/**
	 * Finds a separator in the string, starting from offset
	 */
	private static int findSeparator(String line, int offset) {
		for (int i = offset; i < line.length(); ++i) {
			if (line.charAt(i) == ' ' || 
				line.charAt(i) == '\t' ||
				line.charAt(i) == '=') {
				return i;
			}
		}
		
		return line.length();
	}

	/**
	 * Finds the first non-separator character in the string, starting from offset
	 */
	private static int findNonSeparator(String line, int offset) {
		for (int i = offset; i < line.length(); ++i) {
			if (line.charAt(i) != ' ' && 
				line.charAt(i) != '\t' &&
				line.charAt(i) != '=') {
				return i;
			}
		}
		
		return line.length();
	}

	/**
	 * Finds the first unescaped quote character in the string, starting from offset
	 * @return the end position of string input, len(input), if the quote character is not found
	 */
	private static int findQuote(String line, int offset) {
		for (int i=offset; i<line.length(); ++i) {
			if (line.charAt(i) == '\"') {
				if (i == 0 || line.charAt(i - 1) != '\\')
					return i;
			}
		}
		
		return line.length();
	}

	/**
	 * Process-wide and shared by all callers. Values are kept as strings and parsed on every typed
	 * get.
	 */
	private static HashMap<String,String> _parameters = new HashMap<String,String>();
	private static String PARAM_START_STRING = new String("--");
}
