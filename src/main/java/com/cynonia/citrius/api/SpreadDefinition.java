package com.cynonia.citrius.api;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Multi-leg option security (spread).
 */
public class SpreadDefinition {
   /**
	* Maximum number of legs.
	*/
	static final int MAX_LEGS = 5;
	
	/**
	 * Widths sum to 16 (1+3+8+1+3), matching the short of common data, and are read from the top
	 * bit down.
	 */
	private enum SpreadCommonData {
		PAD_BITS              (1),
		NUM_LEGS_BITS         (3),
		RATIO_MULTIPLIER      (8),
		COMMON_EXPONENT_SIGN  (1),
		COMMON_EXPONENT       (3);
		
		int length;

		SpreadCommonData(int len) {
			length = len;
		}
		
		public int getLength() { return length; };
	};

	/**
	 * Spread constructor
	 * 
	 * @param underlying_name
	 *            underlying item
	 */
	public SpreadDefinition(String underlying_name) {
		underlyingName = underlying_name;
		normalized = false;
	}

	/**
	 * Adds new spread leg
	 * 
	 * @param leg
	 *            new leg to add
	 */
	public void addLeg(SpreadLegDefinition leg) {
		if (legs == null) {
			// alloc array of legs
			legs = new ArrayList<SpreadLegDefinition>(MAX_LEGS);
		}

		// Add new leg
		legs.add(leg);
		// numberOfLegs, not legs.size(), bounds every loop over legs.
		numberOfLegs++;

		// Force re-normalization, since adding this leg may change common ratio
		normalized = false;
	}

	/**
	 * Adds new spread leg
	 * 
	 * @param type
	 *            new leg option type
	 * @param exp_year
	 *            new leg expiration year
	 * @param exp_month
	 *            new leg expiration month
	 * @param exp_day
	 *            new leg expiration day
	 * @param strike_price_mantissa
	 *            new leg strike price mantissa
	 * @param strike_price_exponent
	 *            new leg strike price exponent
	 * @param leg_side
	 *            new leg side
	 * @param leg_ratio
	 *            new leg ratio
	 */
	public void addLeg(SpreadLegDefinition.SpreadLegType type, int exp_year, int exp_month,
			int exp_day, int strike_price_mantissa, int strike_price_exponent,
			SpreadLegDefinition.SpreadLegSide leg_side, int leg_ratio) {
		addLeg(new SpreadLegDefinition(type, exp_year, exp_month, exp_day,
				strike_price_mantissa, strike_price_exponent, leg_side,
				leg_ratio, this));
	}

	/**
	 * Gets spread underlying display name.
	 * 
	 * @return underlying display name
	 */
	public String getUnderlyingName() {
		return underlyingName;
	}

	/**
	 * Gets spread display name.
	 * 
	 * @return spread display name
	 */
	public String getSpreadName() {
		return spreadName;
	}

	/**
	 * Sets spread display name.
	 * 
	 * @param name
	 *            new spread display name
	 */
	public void setSpreadName(String name) {
		spreadName = name;
	}

	/**
	 * Gets multiplier ratio.
	 * 
	 * @return multiplier ratio
	 */
	public int getRatioMultiplier() {
		return ratioMultiplier;
	}

	/**
	 * Gets strike price exponent.
	 * 
	 * @return common exponent
	 */
	public int getStrikePriceExponent() {
		return strikePriceExponent;
	}
	
	/**
	 * Gets quote source id.
	 * 
	 * @return quote source id
	 */
	public String getQuoteSourceId() {
		return quoteSourceId;
	}

	/**
	 * Compares with another spread (does not compare spread name).
	 * 
	 * @return spread equality
	 */
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SpreadDefinition))
			return false;

		SpreadDefinition spread = (SpreadDefinition) o;

		// A spread without an underlying name is unequal to everything, itself included.
		if (underlyingName == null || spread.underlyingName == null)
			return false;

		boolean res;

		// Comparing normalizes both spreads in place, which may rescale ratios and reorder legs.
		// Legs are then compared by index, which relies on that sort.
		normalize();
		spread.normalize();

		res = underlyingName.equals(spread.underlyingName)
				&& strikePriceExponent == spread.strikePriceExponent
				&& numberOfLegs == spread.numberOfLegs;

		if( !res )
			return res;

		for (int i = 0; i < numberOfLegs; i++) {
			SpreadLegDefinition leg = legs.get(i);
			SpreadLegDefinition other_leg = spread.legs.get(i);
			if (leg == null || other_leg == null)
				return false;

			res = leg.equals(other_leg);

			if( !res )
				return false;
		}

		return res;
	}

	/**
	 * Taken from the underlying name alone, which equal spreads share.
	 */
	public int hashCode() {
		return underlyingName == null ? 0 : underlyingName.hashCode();
	}

	/**
	 * Gets spread debug representation.
	 * 
	 * @return debug string
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("Spread '");
		buf.append(spreadName);
		buf.append("', ratio multiplier = ");
		buf.append(ratioMultiplier);
		buf.append(", common exponent = ");
		buf.append(strikePriceExponent);

		if (legs == null || numberOfLegs == 0)
			return buf.toString();

		buf.append(", total legs = ");
		buf.append(numberOfLegs);
		buf.append(": \n");

		for (int i = 0; i < numberOfLegs; i++) {
			buf.append("[");
			buf.append(i);
			buf.append("]: ");
			buf.append(legs.get(i).toString());
		}

		return buf.toString();
	}

	/**
	 * Reads spread data from given buffer.
	 * 
	 * @param buffer
	 *            where to read spread data from
	 */
	void readInputBuffer(ByteBuffer buffer) {
		// Skip one leading byte
		buffer.get();

		// Read quote source id
		buffer.get(tmpBuffer, 0, ILimeQDef.QUOTE_SOURCE_NAME_LEN);
		quoteSourceId = QuoteSystemAPI.trimString(Arrays.copyOf(tmpBuffer, ILimeQDef.QUOTE_SOURCE_NAME_LEN));
		
		// 16 bits of "common data": spread legs number and "compact" data
		short common_data = buffer.getShort();

		// Underlying is 6 bytes
		buffer.get(tmpBuffer, 0, ILimeQDef.UNDERLYING_NAME);
		underlyingName = QuoteSystemAPI.trimString(Arrays.copyOf(tmpBuffer, ILimeQDef.UNDERLYING_NAME));
		
		// Decode bit fields from the most significant bit downwards
		int offset = 16;

		offset -= SpreadCommonData.PAD_BITS.getLength();
		QuoteUtil.decodeBitField(common_data, offset, SpreadCommonData.PAD_BITS.getLength()); // !!! unused
		
		offset -= SpreadCommonData.NUM_LEGS_BITS.getLength();
		numberOfLegs = QuoteUtil.decodeBitField(common_data, offset, SpreadCommonData.NUM_LEGS_BITS.getLength());
				
		offset -= SpreadCommonData.RATIO_MULTIPLIER.getLength();
		ratioMultiplier = QuoteUtil.decodeBitField(common_data, offset, SpreadCommonData.RATIO_MULTIPLIER.getLength());
		
		offset -= SpreadCommonData.COMMON_EXPONENT_SIGN.getLength();
		int strike_price_sign = QuoteUtil.decodeBitField(common_data, offset, SpreadCommonData.COMMON_EXPONENT_SIGN.getLength());
						
		offset -= SpreadCommonData.COMMON_EXPONENT.getLength();
		strikePriceExponent = QuoteUtil.decodeBitField(common_data, offset, SpreadCommonData.COMMON_EXPONENT.getLength());
		
		// Adjust sign of the exponent
		strikePriceExponent *= (strike_price_sign == QuoteUtil.BitFieldSign.POSITIVE_SIGN.ordinal() ? 1 : -1);

		// Always read max number of legs
		int i = 0;
		
		// Check if array of legs is initialized
		boolean init_legs = false;
		if (legs == null) {
			legs = new ArrayList<SpreadLegDefinition>(MAX_LEGS);
			init_legs = true;
		}
		
		// All MAX_LEGS slots are read so the name lands at its fixed offset, even when fewer legs
		// are in use.
		for (i = 0; i < MAX_LEGS; i++) {
			// Get leg raw data
			long raw_leg = buffer.getLong();
			SpreadLegDefinition leg = null;
			
			// Update legs array. Add new legs for the first time,
			// and re-init existing ones
			if (init_legs) {
				leg = new SpreadLegDefinition(raw_leg, this);
				legs.add(i, leg);
			} else {
				// The re-init path expects legs to already hold MAX_LEGS entries, as left by an
				// earlier read.
				leg = legs.get(i);
				leg.init(raw_leg, this);
			}
		}

		// Get spread identifier
		buffer.get(tmpBuffer, 0, 21);
		spreadName = QuoteSystemAPI.trimString(tmpBuffer);

		// Skip alignment bytes
		buffer.get(tmpBuffer, 0, 3);

		// Data read is in "normalized" state
		normalized = true;
	}

	/**
	 * Normalizes spread.
	 */
	private void normalize() {
		// A spread with no legs added has nothing to normalize.
		if (normalized || legs == null)
			return;

		// Starts at 127 so any leg exponent lowers it.
		int min_exponent = Byte.MAX_VALUE;

		// Loop to adjust strike prices and determine min exponent &
		// whether a greater multiplier is needed
		boolean exponent_only = false;
		for (int i = 0; i < numberOfLegs; i++) {
			SpreadLegDefinition leg = legs.get(i);

			QuoteUtil.normalizePrice(leg);

			min_exponent = Math.min(min_exponent, leg.getStrikePriceExponent());

			int ratio = leg.getRatio();

			// Once any leg has ratio 1, no common multiplier above 1 can apply, so the divider is
			// skipped.
			if (ratio == 1 || exponent_only)
				exponent_only = true;
		}

		// Compute multiplier for price
		int ratio_multiplier = 1;
		if( !exponent_only )
			ratio_multiplier = QuoteUtil.greaterCommonDivider(legs);

		// Compute max exponent possible for normalized data
		try {
			min_exponent = QuoteUtil.normalizeExponent(legs, min_exponent);
		} catch (Exception e) {
			// Fall back to the current exponent
			System.out.println("Unable to normalize prices\n");
			// If exponent normalization throws, the current common exponent is kept.
			min_exponent = strikePriceExponent;
		}

		// Cache new strike price multiplier and exponent
		ratioMultiplier = ratio_multiplier;
		strikePriceExponent = min_exponent;

		// Scale prices
		for( SpreadLegDefinition leg : legs ) {		
			// Integer division: ratios 2 and 4 with multiplier 2 become 1 and 2.
			leg.setRatio(leg.getRatio() / ratioMultiplier);		

			// Adjust strike price while also setting normalized min exponent
			leg.setStrikePriceExponent(strikePriceExponent);			
			
			leg.reComputeRawLegData();			
		}

		// Order of legs may change after normalization
		Collections.sort(legs);

		// Update "normalized" state
		normalized = true;
	}
	
	// temporary buffer to read string data
	private static byte[] tmpBuffer = new byte[21];
	
	/**
	 * Underlying name
	 */
	private String underlyingName;
	
	/**
	 * Spread name
	 */
	private String spreadName;
	
	/**
	 * Quote source id
	 */
	private String quoteSourceId;
	
	/**
	 * Ratio multiplier
	 */
	private int ratioMultiplier;
	
	/**
	 * Common exponent
	 */
	private int strikePriceExponent;
	
	/**
	 * Total number of legs
	 */
	private int numberOfLegs = 0;

	/**
	 * Spread legs
	 */
	ArrayList<SpreadLegDefinition> legs = null;
	
	/**
	 * "Normalized" state for this spread
	 */
	private boolean normalized = false;

	SpreadDefinition() {}
}
