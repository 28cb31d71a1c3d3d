/*
 * Holds the decoded fields of one Bovespa security definition as public mutable fields with no
 * behaviour; the constructor preallocates the four byte arrays at fixed widths, so they are never
 * null on a new instance, while strings start null and numbers at zero.
 */
package com.cynonia.citrius.api;

/**
 *
 *         Class representing Bovespa Security Definition message
 */
public class BovespaSecurityDefinition {
    public String isinCode;
    public byte quotationForm;
    public byte[] specification;
    public byte[] quotationGroup;
    public int standardLot;
    public short quantityMultiplicationCoeff;
    public long averageQuantity;
    public long numberOfShares;
    public double previousDayClosingPrice;
    public byte[] frozenParametersCrossTrades;
    public byte[] frozenParametersNonCrossTrades;
    public byte optionIndicator;
    public double optionExercisePrice;
    public String optionExpirationDate;
    public String optionExpirationTime;
    public String underlyingTradingCode;
    public String marketSegment;
    public String dateLastTrade;
    public byte ipdrv;

    public BovespaSecurityDefinition() {
        // Byte arrays are allocated at fixed widths: specification holds 10 bytes and
        // quotationGroup 2 bytes.
        specification = new byte[10];
        quotationGroup = new byte[2];
        // Both frozen-parameter arrays are 21 bytes wide, and anything written into them must stay
        // within that width.
        frozenParametersCrossTrades = new byte[21];
        frozenParametersNonCrossTrades = new byte[21];
    }
}
