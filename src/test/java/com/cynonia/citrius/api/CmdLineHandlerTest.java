/*
 * Checks how CmdLineHandler splits arguments into options and free command-line words, and which
 * inputs it refuses. The table it uses has one mandatory value option, one value option with a
 * default and two flags.
 */
package com.cynonia.citrius.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CmdLineHandlerTest {
	static CmdLineHandler handler() {
		return new CmdLineHandler(new CmdArgument[] {
				new CmdArgument('s', "server", true, true, "Server", null),
				new CmdArgument('p', "port", true, false, "Port", "7047"),
				new CmdArgument('r', "replay", false, false, "Replay", "false"),
				new CmdArgument('t', "trades", false, false, "Trades", "false") },
				"Test program", " [SYMBOL...]", "Test");
	}

	@Test
	void takesClusteredFlagsValuesInTheSameOrNextArgumentAndTheRestAsCommandLine() {
		CmdLineHandler cmd = handler();
		// Flags cluster in one argument, and a value may follow its letter directly. The next
		// argument is taken as the value even when it starts with a dash, and free words keep
		// their order around the options.
		assertTrue(cmd.processCmd(new String[] {"IBM", "-rt", "-s", "-host", "-p9000", "MSFT"}));
		assertTrue(cmd.getBoolValue('r'));
		assertTrue(cmd.getBoolValue('t'));
		assertEquals("-host", cmd.getStringValue('s'));
		assertEquals(9000, cmd.getIntValue('p'));
		assertArrayEquals(new String[] {"IBM", "MSFT"}, cmd.getCommandLine());

		cmd = handler();
		// Inside a cluster, a value-taking letter takes the rest of the argument as its value, and
		// options left unset fall back to their defaults.
		assertTrue(cmd.processCmd(new String[] {"-rshost:7047"}));
		assertTrue(cmd.getBoolValue('r'));
		assertFalse(cmd.getBoolValue('t'));
		assertEquals("host:7047", cmd.getStringValue('s'));
		assertEquals(7047, cmd.getIntValue('p'));
		assertEquals(0, cmd.getCommandLine().length);
	}

	@Test
	void refusesMissingMandatoryUnsupportedOptionMissingValueAndHelp() {
		// Refused in turn: a missing mandatory option, a repeated option, an unknown letter, a
		// value letter at the end of a cluster, and help.
		assertFalse(handler().processCmd(new String[] {"-r", "IBM"}));
		assertFalse(handler().processCmd(new String[] {"-s", "host", "-s", "other"}));
		assertFalse(handler().processCmd(new String[] {"-s", "host", "-z"}));
		assertFalse(handler().processCmd(new String[] {"-rs"}));
		assertFalse(handler().processCmd(new String[] {"-s", "host", "-h"}));
		// The usage lists h first, then the letters in table order.
		assertTrue(handler().toString().startsWith("Usage: java Test [-hsprt] [SYMBOL...]"));
	}
}
