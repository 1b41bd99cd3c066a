// Stand-in for the framework's command-line parser: reads --name=value arguments and checks names against a list.
package com.cisco.smx.common.util;

import java.util.Properties;
import java.util.Vector;

public class CommandLineOptionParser {

	public static class InvalidOption extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidOption(String message) {
			super(message);
		}
	}

	/** Each argument must read --name=value; the value may be empty. */
	public static Properties parseArgs(String[] args) throws InvalidOption {
		Properties options = new Properties();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (!arg.startsWith("--") || eq < 3) {
				throw new InvalidOption(arg);
			}
			options.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
		}
		return options;
	}

	/** Rejects the first option whose name is not in validOptions. */
	public static void validateOptions(Properties options, Vector<String> validOptions) throws InvalidOption {
		for (String name : options.stringPropertyNames()) {
			if (!validOptions.contains(name)) {
				throw new InvalidOption(name);
			}
		}
	}
}
