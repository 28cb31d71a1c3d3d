/*
 * Represents one leg of a spread as readable fields (type, expiration date, strike mantissa and
 * exponent, side, ratio) alongside a packed 64-bit form of most of them. Legs built from raw data
 * are decoded by init; legs built from fields are encoded by reComputeRawLegData. The dirty flag
 * ties the two forms together: setters raise it, and rawData is only rebuilt when
 * reComputeRawLegData is called. Equality, hashing and ordering all use rawData alone, so any
 * field not in the packed form does not affect them.
 */
package com.cynonia.citrius.api;

/**
 * This class represents a leg of a Spread.
 */
public class SpreadLegDefinition implements Comparable<SpreadLegDefinition>
{
    public enum SpreadLegType {
        PUT, CALL, EQUITY, UNKNOWN;

        /**
         * Maps a decoded 2-bit value back to a type by ordinal: 0 is PUT, 1 CALL, 2 EQUITY. Any
         * other value, including 3, gives UNKNOWN.
         */
        public static SpreadLegType getLegType(int type) {
            if (type == PUT.ordinal())
                return PUT;
            if (type == CALL.ordinal())
                return CALL;
            if (type == EQUITY.ordinal())
                return EQUITY;
            return UNKNOWN;
        }
    }

    public enum SpreadLegSide {
        UNKNOWN, BUY, SELL, SELL_SHORT;

        /**
         * Ordinals run 0 UNKNOWN, 1 BUY, 2 SELL, 3 SELL_SHORT. A value outside 1..3 falls through
         * to UNKNOWN.
         */
        public static SpreadLegSide getLegSide(int side) {
            if (side == BUY.ordinal())
                return BUY;
            if (side == SELL.ordinal())
                return SELL;
            if (side == SELL_SHORT.ordinal())
                return SELL_SHORT;
            return UNKNOWN;
        }
    }

    /**
     * Bit widths of the packed leg, listed from the most significant end. They sum to exactly 64
     * (1+2+8+4+5+1+31+2+10), so adding or widening a field requires shrinking another.
     */
    public enum LegDefData
    {
        PAD_BITS(1),
        LEG_TYPE_BITS(2),
        EXPIRATION_YEAR_BITS(8),
        EXPIRATION_MONTH_BITS(4),
        EXPIRATION_DAY_BITS(5),
        STRIKE_PRICE_MANTISSA_SIGN_BITS(1),
        STRIKE_PRICE_MANTISSA_BITS(31),
        SIDE_BITS(2),
        RATIO_BTIS(10);

        private final int length;

        public int getLength()
        {
            return length;
        }
        LegDefData(int len) {
            this.length = len;
        }
    }

    /**
     * Years are stored as offsets from this base in 8 bits, so only 2000 through 2255 fit; 2025 is
     * encoded as 25.
     */
    final static int BASE_YEAR = 2000;

    /**
     * Builds a leg from its raw encoded data.
     */
    SpreadLegDefinition(
            long raw_leg_data, SpreadDefinition spread) {
        init( raw_leg_data, spread );
    }

    /**
     * This is public constructor used to build a leg for a given Spread.
     */
    public SpreadLegDefinition(
            SpreadLegType type,
            int expiration_year,
            int expiration_month,
            int expiration_day,
            int strike_price_mantissa,
            int strike_price_exponent,
            SpreadLegSide leg_side, int ratio,
            SpreadDefinition spread
    ) {
        this.spread = spread;
        dirty = true;
        legType = type;
        expirationYear = expiration_year;
        expirationMonth = expiration_month;
        expirationDay = expiration_day;
        strikePriceMantissa = strike_price_mantissa;
        strikePriceExponent = strike_price_exponent;
        side = leg_side;
        this.ratio = ratio;
        // Equity legs have no expiration or strike, so these fields are zeroed. The year becomes
        // BASE_YEAR so that it encodes as 0.
        if ( legType == SpreadLegType.EQUITY ) { // reset values for equity leg
            expirationYear = BASE_YEAR;
            expirationMonth = 0;
            expirationDay = 0;
            strikePriceMantissa = 0;
            strikePriceExponent = 0;
        }
        // dirty was set above, so this always produces rawData for a newly built leg.
        reComputeRawLegData();
    }

    /**
     * This helper is used to decipher a raw LEG as part of the SPREAD structure.
     */
    void init( long raw_leg_data, SpreadDefinition spread )
    {
        this.spread = spread;
        rawData = raw_leg_data;
        dirty = false;
        // offset starts at the top of the long and drops by each width before its field is read.
        // Fields are therefore taken from the most significant end in enum order, and the ratio
        // field ends at offset 0.
        int offset = 64;
        offset -= LegDefData.PAD_BITS.getLength();
        legType = SpreadLegType.getLegType( QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.PAD_BITS.getLength()));
        offset -= LegDefData.LEG_TYPE_BITS.getLength();
        legType = SpreadLegType.getLegType( QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.LEG_TYPE_BITS.getLength()));
        offset -= LegDefData.EXPIRATION_YEAR_BITS.getLength();
        expirationYear = QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.EXPIRATION_YEAR_BITS.getLength() ) + BASE_YEAR;
        offset -= LegDefData.EXPIRATION_MONTH_BITS.getLength();
        expirationMonth = QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.EXPIRATION_MONTH_BITS.getLength() );
        offset -= LegDefData.EXPIRATION_DAY_BITS.getLength();
        expirationDay = QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.EXPIRATION_DAY_BITS.getLength() );
        offset -= LegDefData.STRIKE_PRICE_MANTISSA_SIGN_BITS.getLength();
        int strike_price_sign = QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.STRIKE_PRICE_MANTISSA_SIGN_BITS.getLength() );
        offset -= LegDefData.STRIKE_PRICE_MANTISSA_BITS.getLength();
        // The strike is sign-magnitude: a separate sign bit multiplies the 31-bit magnitude. A
        // magnitude of 1500 with the negative sign bit decodes to -1500.
        strikePriceMantissa = QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.STRIKE_PRICE_MANTISSA_BITS.getLength() ) *
                (strike_price_sign == QuoteUtil.BitFieldSign.POSITIVE_SIGN.ordinal() ? 1 : -1);
        offset -= LegDefData.SIDE_BITS.getLength();
        side = SpreadLegSide.getLegSide( QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.SIDE_BITS.getLength() ));
        offset -= LegDefData.RATIO_BTIS.getLength();
        ratio = QuoteUtil.decodeBitField(raw_leg_data, offset, LegDefData.RATIO_BTIS.getLength() );
        // The exponent is not part of the packed bits and is always taken from the owning spread,
        // so spread must not be null here.
        strikePriceExponent = spread.getStrikePriceExponent();
    }

    private SpreadLegType legType;
    private int expirationYear;
    private int expirationMonth;
    private int expirationDay;
    private int strikePriceMantissa;
    private int strikePriceExponent;
    private SpreadLegSide side;
    private SpreadDefinition spread;
    private int ratio;

    private long rawData;

    public SpreadLegType getLegType()
    {
        return legType;
    }

    public int getExpirationYear()
    {
        return expirationYear;
    }

    public int getExpirationMonth()
    {
        return expirationMonth;
    }

    public int getExpirationDay()
    {
        return expirationDay;
    }

    public int getStrikePriceMantissa()
    {
        return strikePriceMantissa;
    }

    public void setStrikePriceMantissa(int strikePriceMantissa)
    {
        // Only a changed value raises dirty. rawData stays stale until reComputeRawLegData runs.
        if (strikePriceMantissa != this.strikePriceMantissa)
            dirty = true;

        this.strikePriceMantissa = strikePriceMantissa;
    }

    public int getStrikePriceExponent()
    {
        return strikePriceExponent;
    }

    public void setStrikePriceExponent(int strikePriceExponent)
    {
        if (this.strikePriceExponent != strikePriceExponent)
            dirty = true;

        this.strikePriceExponent = strikePriceExponent;
        // This sets dirty whether or not the value changed. The exponent is not among the encoded
        // fields, though, so a later recompute gives the same rawData.
        dirty=true;
    }

    public SpreadLegSide getSide()
    {
        return side;
    }

    public int getRatio()
    {
        return ratio;
    }

    public void setRatio(int ratio)
    {
        // Same rule as the other setters: a change marks the leg dirty but does not re-encode it.
        if (this.ratio != ratio)
            dirty = true;

        this.ratio = ratio;
    }

    public SpreadDefinition getSpread() {
        return spread;
    }

    @Override
    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append( legType.toString() );
        // The extra space pads PUT to the width of CALL. Likewise, BUY below gets padded to the
        // width of SELL, which helps align columns when legs are printed one per line.
        if( legType == SpreadLegType.PUT )
            res.append(" ");
        res.append(" ");
        res.append(expirationMonth);
        res.append("/");
        res.append(expirationDay);
        res.append("/");
        res.append(expirationYear);
        res.append(" ");
        res.append(strikePriceMantissa);
        res.append("E");
        res.append(strikePriceExponent);
        res.append(" ");
        res.append(side.toString());
        if( side == SpreadLegSide.BUY )
            res.append(" ");
        res.append(" ");
        res.append( ratio );
        res.append(" -- ");
        res.append(rawData);
        res.append("\n");
        return res.toString();
    }

    /**
     * The result is the sign of rawData minus o.rawData, so fields outside the packed form, such
     * as the exponent, never affect ordering.
     */
    public int compareTo(SpreadLegDefinition o) {
        // Comparison uses the raw data only.
        long res = rawData - o.rawData;
        if (res < 0)
            return -1;
        if (res == 0)
            return 0;
        return 1;
    }


    @Override
    public boolean equals(Object o) {
        // Two legs with equal rawData are equal even if their exponents or spreads differ. Legs
        // that are dirty compare by their previous encoding.
        if (o == null || !(o instanceof SpreadLegDefinition))
            return false;

        return rawData == ((SpreadLegDefinition) o).rawData;
    }

    /**
     * Taken from rawData, like equals.
     */
    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 with XOR, which keeps equal rawData values
        // hashing alike, as equals requires.
        return (int) (rawData ^ (rawData >>> 32));
    }

    void reComputeRawLegData()
    {
        // Skipping clean legs keeps a decoded rawData exactly as received instead of re-encoding
        // it.
        if( !dirty )
            return;

        int strike_price_mantissa_sign = QuoteUtil.BitFieldSign.POSITIVE_SIGN.ordinal();
        int abs_strike_price_mantissa = strikePriceMantissa;
        // A negative mantissa is split into the negative sign ordinal plus its magnitude, matching
        // how init rebuilds it. For example, -250 becomes the negative sign with 250.
        if( strikePriceMantissa < 0 )
        {
            strike_price_mantissa_sign = QuoteUtil.BitFieldSign.NEGATIVE_SIGN.ordinal();
            abs_strike_price_mantissa *= -1;
        }
        // Fields are packed in the same order and widths that init reads them, with a zero pad bit
        // first. Values wider than their field, such as a month above 15 or a ratio above 1023,
        // cannot be represented.
        rawData = QuoteUtil.encodeBitFields(
                0, LegDefData.PAD_BITS.getLength(),
                legType.ordinal(), LegDefData.LEG_TYPE_BITS.getLength(),
                expirationYear - BASE_YEAR, LegDefData.EXPIRATION_YEAR_BITS.getLength(),
                expirationMonth, LegDefData.EXPIRATION_MONTH_BITS.getLength(),
                expirationDay, LegDefData.EXPIRATION_DAY_BITS.getLength(),
                strike_price_mantissa_sign, LegDefData.STRIKE_PRICE_MANTISSA_SIGN_BITS.getLength(),
                abs_strike_price_mantissa, LegDefData.STRIKE_PRICE_MANTISSA_BITS.getLength(),
                side.ordinal(), LegDefData.SIDE_BITS.getLength(),
                ratio, LegDefData.RATIO_BTIS.getLength()
        );
        // Cleared only after encoding, so a later setter change marks the leg for re-encoding
        // again.
        dirty = false;
    }

    /**
     * Marks that the raw data needs to be recomputed from the leg fields.
     */
    boolean dirty = true;
}
