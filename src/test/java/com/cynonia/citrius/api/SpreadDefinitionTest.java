/*
 * Checks SpreadDefinition normalization: leg ratios are reduced by their greatest common divisor
 * and strikes brought to a common exponent. It also checks that equality and hashing do not depend
 * on leg order, and that a leg round-trips through a packed 64-bit word.
 */
package com.cynonia.citrius.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.cynonia.citrius.api.SpreadLegDefinition.SpreadLegSide;
import com.cynonia.citrius.api.SpreadLegDefinition.SpreadLegType;

class SpreadDefinitionTest {
	static SpreadDefinition calls(int buyRatio, int sellRatio) {
		// Two call legs that differ only in strike and side, so the ratio pair is what varies
		// between the spreads built here.
		SpreadDefinition spread = new SpreadDefinition("IBM");
		spread.addLeg(SpreadLegType.CALL, 2027, 1, 15, 1250, -1, SpreadLegSide.BUY, buyRatio);
		spread.addLeg(SpreadLegType.CALL, 2027, 1, 15, 1300, -1, SpreadLegSide.SELL, sellRatio);
		return spread;
	}

	@Test
	void ratiosNormalizeByTheirGreatestCommonDivisor() {
		SpreadDefinition fourToEight = calls(4, 8);
		// 4:8 reduces by 4 to 1:2, and the divisor is kept as the ratio multiplier; 36:24 reduces
		// by 12 to 3:2.
		assertEquals(calls(1, 2), fourToEight);
		assertEquals(4, fourToEight.getRatioMultiplier());

		SpreadDefinition large = calls(36, 24);
		assertEquals(calls(3, 2), large);
		assertEquals(12, large.getRatioMultiplier());
		// 6:3 reduces to 2:1, not 3:1, so only ratios with the same reduced form compare equal.
		assertNotEquals(calls(3, 1), calls(6, 3));
	}

	@Test
	void equityLegWithCallNormalizesToTheCallsExponentInAnyOrder() {
		SpreadDefinition spread = new SpreadDefinition("IBM");
		spread.addLeg(SpreadLegType.EQUITY, 0, 0, 0, 0, 0, SpreadLegSide.BUY, 1);
		spread.addLeg(SpreadLegType.CALL, 2027, 1, 15, 1255, -1, SpreadLegSide.SELL, 1);
		SpreadDefinition reversed = new SpreadDefinition("IBM");
		// 12550 at -2 is the same strike as 1255 at -1. Both normalize to the -1 exponent, and the
		// equity leg, which has no strike, takes that exponent too.
		reversed.addLeg(SpreadLegType.CALL, 2027, 1, 15, 12550, -2, SpreadLegSide.SELL, 1);
		reversed.addLeg(SpreadLegType.EQUITY, 0, 0, 0, 0, 0, SpreadLegSide.BUY, 1);

		assertEquals(spread, reversed);
		assertEquals(-1, spread.getStrikePriceExponent());
		for (SpreadLegDefinition leg : spread.legs)
			assertEquals(leg.getLegType() == SpreadLegType.CALL ? 1255 : 0, leg.getStrikePriceMantissa());

		SpreadDefinition otherStrike = new SpreadDefinition("IBM");
		otherStrike.addLeg(SpreadLegType.CALL, 2027, 1, 15, 1260, -1, SpreadLegSide.SELL, 1);
		otherStrike.addLeg(SpreadLegType.EQUITY, 0, 0, 0, 0, 0, SpreadLegSide.BUY, 1);
		// A different strike at the same exponent keeps the spreads apart.
		assertNotEquals(spread, otherStrike);
	}

	@Test
	void equalsHoldsForSpreadsWithoutLegsAndForALegAddedAfterComparing() {
		// Two spreads without legs compare equal, while a spread without legs differs from one
		// with legs.
		assertEquals(new SpreadDefinition("IBM"), new SpreadDefinition("IBM"));
		assertNotEquals(new SpreadDefinition("IBM"), calls(1, 2));

		SpreadDefinition compared = calls(1, 2);
		assertEquals(calls(1, 2), compared);
		// A leg added after an equals call counts in the next comparison, and the order in which
		// legs were added does not matter.
		compared.addLeg(SpreadLegType.PUT, 2027, 1, 15, 1200, -1, SpreadLegSide.BUY, 1);
		SpreadDefinition putFirst = new SpreadDefinition("IBM");
		putFirst.addLeg(SpreadLegType.PUT, 2027, 1, 15, 1200, -1, SpreadLegSide.BUY, 1);
		putFirst.addLeg(SpreadLegType.CALL, 2027, 1, 15, 1250, -1, SpreadLegSide.BUY, 1);
		putFirst.addLeg(SpreadLegType.CALL, 2027, 1, 15, 1300, -1, SpreadLegSide.SELL, 2);
		assertEquals(putFirst, compared);
	}

	@Test
	void equalLegsAndSpreadsCollapseInHashSets() {
		SpreadDefinition spread = new SpreadDefinition("IBM");
		Set<SpreadLegDefinition> legs = new HashSet<>();
		legs.add(new SpreadLegDefinition(SpreadLegType.CALL, 2027, 1, 15, 1250, -1, SpreadLegSide.BUY, 1, spread));
		legs.add(new SpreadLegDefinition(SpreadLegType.CALL, 2027, 1, 15, 1250, -1, SpreadLegSide.BUY, 1, spread));
		assertEquals(1, legs.size());

		// calls(2,4) normalizes to calls(1,2), so hashCode agrees with equals and the set keeps
		// one.
		Set<SpreadDefinition> spreads = new HashSet<>(Arrays.asList(calls(1, 2), calls(2, 4)));
		assertEquals(1, spreads.size());
	}

	@Test
	void legRawDataRoundTrips() {
		SpreadDefinition spread = new SpreadDefinition("IBM");
		SpreadLegDefinition leg = new SpreadLegDefinition(SpreadLegType.PUT, 2031, 12, 31, -1250, 0,
				SpreadLegSide.SELL_SHORT, 1023, spread);
		// Nine fields whose widths sum to 64, with the ratio 1023 filling its ten bits exactly.
		// The word holds the strike as 1250 while the leg reads back -1250, so the sign travels in
		// a field of its own.
		long raw = QuoteUtil.encodeBitFields(0, 1, 0, 2, 31, 8, 12, 4, 31, 5, 1, 1, 1250, 31, 3, 2, 1023, 10);
		SpreadLegDefinition decoded = new SpreadLegDefinition(raw, spread);
		// Decoding the word must give a leg equal to the one built from separate values, and each
		// getter confirms one field.
		assertEquals(leg, decoded);
		assertEquals(SpreadLegType.PUT, decoded.getLegType());
		assertEquals(2031, decoded.getExpirationYear());
		assertEquals(12, decoded.getExpirationMonth());
		assertEquals(31, decoded.getExpirationDay());
		assertEquals(-1250, decoded.getStrikePriceMantissa());
		assertEquals(SpreadLegSide.SELL_SHORT, decoded.getSide());
		assertEquals(1023, decoded.getRatio());
	}
}
