/*
 * Parses command-line tokens against a table of single-letter options. The constructor registers a
 * built-in help option plus the given arguments and counts the mandatory ones. processCmd then
 * writes values into those CmdArgument objects and keeps the other tokens for the getters to read;
 * getCommandLine returns null until processCmd has completed once.
 */
package com.cynonia.citrius.api;

import java.util.Collection;
import java.util.HashMap;

public class CmdLineHandler {
	/**
	 * Shared by every handler; a token starting with "-h" returns before lookup, but inside a
	 * group such as "-vh" this object's value becomes "true" for all handlers.
	 */
	private static CmdArgument printUsage = new CmdArgument('h', "help", false, false, "Print This Usage Message. Default false", "false");
	String description;
	String usage;
	String allOptions = "";
	String[] cmdArguments;
	String mainClassName;
	int totalMandatoryOptions = 0;

	HashMap<Character, CmdArgument> argMap = new HashMap<Character, CmdArgument>();

	public CmdLineHandler(CmdArgument[] argList, String description, String usage, String main_class_name) {
		this.description = description;
		this.usage = usage;
		this.argMap.put(CmdLineHandler.printUsage.argChar, CmdLineHandler.printUsage);
		this.allOptions += CmdLineHandler.printUsage.argChar;

		// A repeated letter replaces the earlier map entry, yet it is still appended to allOptions
		// and, if mandatory, counted again.
		for (CmdArgument arg : argList) {
			this.argMap.put(arg.argChar, arg);
			this.allOptions += arg.argChar;
			if (arg.isMandatory) {
				this.totalMandatoryOptions++;
			}
		}
		this.mainClassName = main_class_name;
	}

	/**
	 * @param args
	 * @return boolean
	 */
	public boolean processCmd(String[] args) {
		int num_mandatory_args = 0;
		String[] cmd_arguments = new String[args.length];
		int num_cmd_args = 0;

		for (int i = 0; i < args.length; ++i) {
			String cmdArg = args[i];
			// command line arguments start with dash
			if (cmdArg.length() >= 2 && cmdArg.charAt(0) == '-') {
				// Any token whose first option letter is h ends parsing with false, so "-hx" never
				// checks x.
				if (cmdArg.charAt(1) == 'h') { // help
					return false;
				}

				for (int k = 1; k < cmdArg.length(); ++k) {
					CmdArgument arg = this.argMap.get(cmdArg.charAt(k));
					if (arg == null) {
						System.out.println("Unsupported option '" + cmdArg.charAt(k) + "'");
						return false;
					}

					// Counted per occurrence, not per distinct option.
					if (arg.isMandatory) {
						num_mandatory_args++;
					}

					if (arg.requireParameter) {
						if (k < cmdArg.length() - 1) {
							// value is the rest of this argument
							arg.value = cmdArg.substring(++k);
							// Leaving the letter loop here stops the value's characters, such as
							// 8080 in "-p8080", from being read as options.
							break;
						} else if (i < args.length - 1) {
							// Separate value: "-p 8080" consumes the next token through ++i, so it
							// never becomes a positional argument; k is already the last index, so
							// the letter loop ends.
							arg.value = args[++i];
						} else {
							System.out.println("Missing parameter for option '" + cmdArg.charAt(k) + "'");
							return false;
						}
					} else {
						arg.value = Boolean.toString(true);
					}
				}
			} else {
				cmd_arguments[num_cmd_args++] = cmdArg;
			}
		}
		// Trims the positional tokens to their exact count; a lone "-" lands here because options
		// need at least two characters.
		this.cmdArguments = new String[num_cmd_args];
		System.arraycopy(cmd_arguments, 0, this.cmdArguments, 0, num_cmd_args);
		// True only when the number of mandatory occurrences equals the number of mandatory
		// options registered.
		return (num_mandatory_args == this.totalMandatoryOptions);
	}

	/**
	 * 
	 * @param option
	 * @return CmdArgument
	 */
	public CmdArgument getArgumentByName(char option) {
		return this.argMap.get(option);
	}

	/**
	 * @param option
	 * @return an integer
	 */
	public int getIntValue(char option) {
		CmdArgument arg = this.getArgumentByName(option);
		if (arg != null) {
			return arg.getIntValue();
		}
		// An unregistered letter gives -1; a registered one with a non-numeric value throws from
		// CmdArgument.getIntValue.
		return -1;
	}

	/**
	 * @param option
	 * @return boolean
	 */
	public boolean getBoolValue(char option) {
		CmdArgument arg = this.getArgumentByName(option);
		if (arg != null) {
			return arg.getBoolValue();
		}
		return false;
	}

	/**
	 * @param option
	 * @return string value
	 */
	public String getStringValue(char option) {
		CmdArgument arg = this.getArgumentByName(option);
		if (arg != null) {
			return arg.getValue();
		}
		return "";
	}

	/**
	 * @return non argument commands
	 */
	public String[] getCommandLine() {
		return this.cmdArguments;
	}

	/**
	 * generates usage
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(1024);
		buf.append("Usage: java ");
		buf.append(this.mainClassName);
		buf.append(" [-");
		buf.append(this.allOptions);
		buf.append("]");
		buf.append(this.usage);
		buf.append(System.getProperty("line.separator"));
		buf.append(this.description);
		buf.append(System.getProperty("line.separator"));
		buf.append("Arguments: ");
		buf.append(System.getProperty("line.separator"));

		// HashMap iteration order is unspecified, so mandatory options come before optional ones
		// but not in registration order.
		Collection<CmdArgument> values = this.argMap.values();
		for (CmdArgument arg : values) {
			if (arg.isMandatory) {
				buf.append(arg);
			}
		}

		buf.append(System.getProperty("line.separator"));
		buf.append("Optional Arguments: ");
		buf.append(System.getProperty("line.separator"));

		for (CmdArgument arg : values) {
			if (!arg.isMandatory) {
				buf.append(arg);
			}
		}

		return buf.toString();
	}
}
