/*
 * Builds a 148-byte feed-specific block field by field and checks every value the
 * SecurityDefinitionHelpers decoder reads back from it.
 */
package com.cynonia.citrius.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SecurityDefinitionHelpersTest {
	static byte[] block(String numberOfShares) {
		// The block holds a 15-digit share count and a space, three ints, a short, two exponent
		// bytes and a one-character form, then fixed-width text fields, a 42-byte zero gap and
		// trailing text. The assertion proves the lengths sum to exactly 148.
		ByteBuffer b = ByteBuffer.allocate(148);
		b.put(numberOfShares.getBytes()).put((byte) ' ');
		// 1254500 with exponent -4 decodes to 125.45 and 2500 with -2 to 25.0, so the first
		// exponent byte belongs to the first price.
		b.putInt(100).putInt(1254500).putInt(2500).putShort((short) 10).put((byte) -4).put((byte) -2).put((byte) '1');
		b.put("ON NM     G1".getBytes()).put("20261231US4592001014".getBytes()).put("00000000250".getBytes());
		b.put(new byte[42]).put((byte) 'Y').put("20270115103000".getBytes()).put("IBM         01N".getBytes());
		assertEquals(0, b.remaining());
		return b.array();
	}

	@Test
	void decodesA148ByteBlock() throws Exception {
		BovespaSecurityDefinition d = SecurityDefinitionHelpers.decodeBovespaMessage(block("000000100000000"));
		assertEquals(100000000L, d.numberOfShares);
		assertEquals(100, d.standardLot);
		assertEquals(125.45, d.previousDayClosingPrice, 1e-9);
		assertEquals(25.0, d.optionExercisePrice, 1e-9);
		assertEquals(10, d.quantityMultiplicationCoeff);
		assertEquals('1', d.quotationForm);
		assertEquals("ON NM     ", new String(d.specification));
		assertEquals("G1", new String(d.quotationGroup));
		assertEquals("20261231", d.dateLastTrade);
		assertEquals("US4592001014", d.isinCode);
		assertEquals(250L, d.averageQuantity);
		assertEquals('Y', d.optionIndicator);
		assertEquals("20270115", d.optionExpirationDate);
		assertEquals("103000", d.optionExpirationTime);
		assertEquals("IBM         ", d.underlyingTradingCode);
		assertEquals("01", d.marketSegment);
		assertEquals('N', d.ipdrv);
	}

	@Test
	void refusesANumberPaddedWithSpaces() {
		// Leading spaces in the share count make the decoder throw NumberFormatException instead
		// of trimming them.
		assertThrows(NumberFormatException.class,
				() -> SecurityDefinitionHelpers.decodeBovespaMessage(block("      100000000")));
	}
}
