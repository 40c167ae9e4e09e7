package com.ibm.keymanager.util;

import com.ibm.keymanager.KeyManagerException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class defines a set of methods that will parse the
 * command-line options from a command that was executed.
 *
 * Options are defined either by a specification string, in which an
 * option letter followed by a colon expects a value, or by an array
 * of option names, in which a trailing colon means that the option
 * expects a value.  An option that expects a value may occur more
 * than once only if multiples are allowed.  The value of each option
 * specified is stored in a Hashtable.
 */

public class CommandOptions {
	// used to prefix value strings
	private static final String dash = "-";
	private static final int NOT_FOUND = -1;
	private static final int EXPECT_VALUE = 1;
	private static final int DONT_EXPECT_VALUE = 2;

	private Hashtable values;
	private int lastIndex;
	private String[] options;
	private boolean allowMultiples;

	public CommandOptions(String[] args, String definition) throws KeyManagerException {
		this(args, definition, false);
	}

	public CommandOptions(String[] args, String definition, boolean allowMores) throws KeyManagerException {
		lastIndex = -1;

		// parse the command options and store their values
		parse(args, definition, allowMores);
	}

	public CommandOptions(String[] args, String[] defs) throws KeyManagerException {
		this(args, defs, false);
	}

	public CommandOptions(String[] args, String[] defs, boolean allowMores) throws KeyManagerException {
		// initialize state variables
		lastIndex = -1;

		// parse the command options and store their values
		parse(args, defs, allowMores);
	}

	/**
	 * This method parses command arguments and stores them in a hashtable
	 *
	 * @param  args     an array of command line arguments
	 * @param  defSpec  the specification of the command line arguments
	 * @param  allowMores  the multiple value flag
	 */
	private void parse(String[] args, String defSpec, boolean allowMores) throws KeyManagerException {
		// sanity check
		if (defSpec == null) throw new KeyManagerException(messages[1]);
		if (args == null) {
			values = new Hashtable(0);
			return;
		}
		// save the multiple values flag
		allowMultiples = allowMores;

		// create a hashtable
		values = new Hashtable(args.length);

		// parse the arguments
		String op = null;
		int max = defSpec.length();
		String value;
		boolean add = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith(dash)) {
				op = args[i];

				// validate the command line option
				if (op.length() < 2) throw new KeyManagerException(op);

				// look up the option letter in the specification
				int index = defSpec.indexOf(op.charAt(1));

				// validate the option
				if (index == NOT_FOUND) throw new KeyManagerException(op);

				// determine if this option was seen before
				add = values.containsKey(op);


				// an option letter followed by a colon expects a value
				if ((index < max-1) &&
				    (defSpec.charAt(index+1) == ':')) {
					// repeats only if multiples are allowed
					if (add && !allowMultiples) throw new KeyManagerException(op);

					// check the index
					if (++i >= args.length) throw new KeyManagerException(op);

					// get the next string as a value
					value = args[i];
				} else {
					// multiples not allowed
					if (add) throw new KeyManagerException(op);

					// no other value specified
					value = "";
				}
				// save the name and value
				save(op, value, add);
				lastIndex = i;
			}
		}

		return;
	}

	/**
	 * This method parses command arguments and stores them in a hashtable
	 *
	 * @param  args     an array of command line arguments
	 * @param  defs  an array of strings containing the  command line arguments
	 * @param  allowMores  the multiple value flag
	 */
	private void parse(String[] args, String[] defs, boolean allowMores) throws KeyManagerException {
		// sanity checks
		if (defs == null || defs.length == 0) throw new KeyManagerException(messages[2]);
		if (args == null) {
			values = new Hashtable(0);
			return;
		}
		// save the array of options and the multiple values flag
		allowMultiples = allowMores;
		options        = defs;

		// create a hashtable
		values = new Hashtable(args.length);

		// parse the arguments
		String op = null;
		int code  = EXPECT_VALUE;
		String value;
		boolean add = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith(dash)) {
				op = args[i];

				// determine if this option was seen before
				add = values.containsKey(op);

				// validate the option
				code = getOption(op);

				// validate the command line option
				if (code == NOT_FOUND) throw new KeyManagerException(op);

				// check whether this option expects a value
				if (code == EXPECT_VALUE) {
					// repeats only if multiples are allowed
					if (add && !allowMultiples) throw new KeyManagerException(op);

					// check the index
					if (++i >= args.length) throw new KeyManagerException(op);

					// get the next string as a value
					value = args[i];
				} else {
					// multiples not allowed
					if (add) throw new KeyManagerException(op);

					// no other value specified
					value = "";
				}
				// save the name and value
				save(op, value, add);
				lastIndex = i;
			}
		}

		return;
	}


	/**
	 * This method returns the option code for a specific option
	 *
	 * @param  op     the command line option
	 */
	private int getOption(String op) {
		String option = op.substring(1);
		String name;

		// assume that we did not find the argument
		int result    = NOT_FOUND;
		int length;
		int code      = EXPECT_VALUE;

		// check all acceptable options
		for (int i = 0; i < options.length; i++) {
			if ((length = options[i].length()) == 0) continue;

			// check for options that expect a value
			if ((length > 1) && (options[i].charAt(length - 1) == ':')) {
				code  = EXPECT_VALUE;
				name  = options[i].substring(0, length - 1);
			} else {
				code  = DONT_EXPECT_VALUE;
				name  = options[i];
			}

			// check for an option match
			if (code != NOT_FOUND && option.equals(name)) {
				result = code;
				break;
			}
		}
		// return the result
		return result;
	}

	/**
	 * Get the values of multiple occurrences of a specific option
	 *
	 * @param  option  name of the option to be queried
	 */
	public Vector getMultiValue(String option) throws KeyManagerException {
		Object temp = values.get(option);
		if (temp == null) return null;

		// make sure that the value is a collection
		if (temp instanceof Vector) {
			return (Vector)temp;
		} else {
			Vector v = new Vector(1);
			v.add(temp);
			return v;
		}
	}

	/**
	 * Get the value of a specific option
	 *
	 * @param  opt  name of the option to query
	 */
	@SuppressWarnings("unchecked")
	public String getValue(String opt) throws KeyManagerException {
		if (opt == null) throw new KeyManagerException(messages[0]);
		String op = (opt.charAt(0) == '-') ? opt: new StringBuffer(dash).append(opt).toString();
		Object temp = values.get(op);
		if (temp == null) return null;

		if (!allowMultiples || (!(temp instanceof Vector))) {
			return (String)temp;
		} else {
			// return the first entry
			return (String)((Vector)temp).firstElement();
		}
	}

	/**
	 * Get the value of a specific option as an integer
	 *
	 * @param  opt  name of the option to query
	 */
	public int getValueAsInt(String opt) throws NumberFormatException, KeyManagerException {
		String value = getValue(opt);
		if (value == null) throw new KeyManagerException(opt);
		return Integer.parseInt(value);
	}

	/**
	 * Get the value of a specific option as a long
	 *
	 * @param  opt  name of the option to query
	 */
	public long getValueAsLong(String opt) throws NumberFormatException, KeyManagerException {
		String value = getValue(opt);
		if (value == null) throw new KeyManagerException(opt);
		return Long.parseLong(value);
	}

	/**
	 * Get the value of a specific option as a float
	 *
	 * @param  opt  name of the option to query
	 */
	public float getValueAsFloat(String opt) throws NumberFormatException, KeyManagerException {
		String value = getValue(opt);
		if (value == null) throw new KeyManagerException(opt);
		return Float.parseFloat(value);
	}

	/**
	 * Determine if an option is specified on the command line
	 *
	 * @param  opt  name of the option to query
	 */
	public boolean isSet(String opt) throws KeyManagerException {
		if (opt == null) throw new KeyManagerException(messages[0]);
		String op = (opt.charAt(0) == '-') ? opt: new StringBuffer(dash).append(opt).toString();
		return (values.containsKey(op));
	}

	/**
	 * Get the values of multiple occurrences of a specific option
	 *
	 * @param  option  option code to be queried
	 */
	public Vector getMultiValue(char option) throws KeyManagerException {
		return getMultiValue(new StringBuffer().append("").append(option).toString());
	}

	/**
	 * Get the value of a specific option
	 *
	 * @param  opt  option code to query
	 */
	public String getValue(char opt) throws KeyManagerException {
		return getValue(new StringBuffer().append("").append(opt).toString());
	}

	/**
	 * Get the value of a specific option as an integer
	 *
	 * @param  opt  option code to query
	 */
	public int getValueAsInt(char opt) throws NumberFormatException, KeyManagerException {
		return getValueAsInt(new StringBuffer().append("").append(opt).toString());
	}

	/**
	 * Get the value of a specific option as a long
	 *
	 * @param  opt  option code to query
	 */
	public long getValueAsLong(char opt) throws NumberFormatException, KeyManagerException {
		return getValueAsLong(new StringBuffer().append("").append(opt).toString());
	}

	/**
	 * Get the value of a specific option as a float
	 *
	 * @param  opt  option code to query
	 */
	public float getValueAsFloat(char opt) throws NumberFormatException, KeyManagerException {
		return getValueAsFloat(new StringBuffer().append("").append(opt).toString());
	}

	/**
	 * Determine if an option is specified on the command line
	 *
	 * @param  opt  option code to query
	 */
	public boolean isSet(char opt) {
		return (values.containsKey(new StringBuffer().append("").append(opt).toString()));
	}

	/**
	 * Get the last index of arguments used to build the hashtable
	 */
	public int getLastIndex() {
		return lastIndex;
	}

	/**
	 * This method saves an option and it's value
	 *
	 * @param  op                 the command line option
	 * @param  value   the value for this option
	 * @param  exists  boolean value to determine if option already exists
	 */
	@SuppressWarnings("unchecked")
	private void save(String op, String value, boolean exists) {
		// add and store as a vector
		if (!exists) {
			values.put(op, value);
		} else {
			Object obj = values.get(op);
			if (!(obj instanceof Vector)) {
				Vector v = new Vector(4);
				v.add(values.get(op));
				v.add(value);
				values.remove(op);
				values.put(op, v);
			} else {
				// just add the value
				((Vector)obj).add(value);
			}
		}
		return;
	}
	private final String set = "";

	// define the static list of messages - xor encrypted
	static private String[] messages = {
		decode(""),
		decode(""),
		decode("")
	};

	// decode an xor encrypted string
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 127; break;
				case 1: key = 71; break;
				case 2: key = 3; break;
				case 3: key = 104; break;
				default: key = 33; break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
