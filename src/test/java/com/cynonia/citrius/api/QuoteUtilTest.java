/*
 * Checks price scaling and bit-field packing in QuoteUtil with worked values.
 */
package com.cynonia.citrius.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuoteUtilTest {
	@Test
	void pricesScaleByTheExponentWithinNinePowersOfTen() {
		// Mantissa times ten to the exponent; exponents of 10 and -10 fall outside the accepted
		// range and yield -1.0.
		assertEquals(123.45, QuoteUtil.priceToDouble(12345, (byte) -2), 1e-9);
		assertEquals(5000.0, QuoteUtil.priceToDouble(5, (byte) 3), 0);
		assertEquals(2e18, QuoteUtil.priceToDouble(2000000000, (byte) 9), 0);
		assertEquals(-1.0, QuoteUtil.priceToDouble(5, (byte) 10), 0);
		assertEquals(-1.0, QuoteUtil.priceToDouble(5, (byte) -10), 0);
	}

	@Test
	void bitFieldsEncodeAndDecode() {
		assertEquals(0xAB, QuoteUtil.decodeBitField(0xAB0L, 4, 8));
		assertEquals(1, QuoteUtil.decodeBitField(-1L, 63, 1));
		// 0x5 lands four bits above 0x3, giving 0x53.
		assertEquals(0x53L, QuoteUtil.encodeBitField(0x3, 0x5, 4));
		assertEquals((3L << 60) | (1L << 52), QuoteUtil.encodeBitFields(3, 4, 1, 8));
		// Fields fill the word from the top, with widths 49+3+8+1+3 making 64: 2<<12 | 1<<4 | 1<<3
		// | 1 = 0x2019.
		assertEquals(0x2019, QuoteUtil.encodeBitFields(0, 49, 2, 3, 1, 8, 1, 1, 1, 3));
	}
}
