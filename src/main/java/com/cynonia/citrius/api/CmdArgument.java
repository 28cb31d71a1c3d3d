/*
 * Describes one single-letter command-line option and holds its value as a string, which starts at
 * the default and is overwritten by CmdLineHandler.processCmd; the typed getters parse that string
 * on each call.
 */
package com.cynonia.citrius.api;

public class CmdArgument {
	String argName;
	boolean isMandatory;
	boolean requireParameter;
	String description;
	String value;
    public char argChar;
	
	public CmdArgument(char opt_char, String arg_name, boolean require_par, boolean is_mandatory, String description, String default_value) {
		this.argChar = opt_char;
		this.argName = arg_name;
		this.isMandatory = is_mandatory;
		this.requireParameter = require_par;
		this.description = description;
		this.value = default_value;
	}
	
	public int getIntValue() {
		// Throws NumberFormatException when the value is null or not a decimal integer.
		return Integer.parseInt(this.value);
	}
	
	public boolean getBoolValue() {
		return Boolean.parseBoolean(this.value);
	}
	
	public String getValue() {
		return this.value;
	}
	
    /**
     * generates usage
     * @return String
     */
    @Override
    public String toString() {
    	return "  -" + this.argChar + " - " + this.description + System.getProperty("line.separator");
    }
}
