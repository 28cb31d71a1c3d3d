package com.cynonia.citrius.api;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The same static instance is returned by every call, so a later decode overwrites the fields of
 * an earlier result; callers must copy what they keep before decoding again.
 */
public final class SecurityDefinitionHelpers {
	private SecurityDefinitionHelpers() {}
	
	private static BovespaSecurityDefinition bovespaSecurityDefinition_ = new BovespaSecurityDefinition();	
	public static BovespaSecurityDefinition decodeBovespaMessage(byte[] message) throws IOException {
		// Fields are read in fixed order, with big-endian numbers. Offsets: shares 0-14, skipped
		// byte 15, standard lot 16-19, price mantissas 20-27, coefficient 28-29, exponents 30-31,
		// quotation form 32.
		DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream(message) );
		
		// number of shares 15 bytes
		byte[] numberOfShares = new byte[15];
		inputStream.read(numberOfShares);
		// Throws NumberFormatException unless all 15 bytes decode to a plain integer; leading or
		// trailing spaces are rejected.
		bovespaSecurityDefinition_.numberOfShares = Long.valueOf(new String(numberOfShares));
		
		// Keeps the following fixed-width fields on their offsets.
		inputStream.readByte();	// Skip one byte
		
		bovespaSecurityDefinition_.standardLot = inputStream.readInt(); // Standard lot
		int previousDayClosingPriceMant = inputStream.readInt(); // Previous day closing price
		int optionExercisePriceMant = inputStream.readInt(); // Option exercise price
		bovespaSecurityDefinition_.quantityMultiplicationCoeff = inputStream.readShort(); // Quantity multiplication coefficient
		byte previousDayClosingPriceExp = inputStream.readByte();
		byte optionExercisePriceExp = inputStream.readByte();
		
		// convert mantissa & exponent to double
		bovespaSecurityDefinition_.previousDayClosingPrice = QuoteUtil.priceToDouble( previousDayClosingPriceMant, previousDayClosingPriceExp );
		bovespaSecurityDefinition_.optionExercisePrice = QuoteUtil.priceToDouble( optionExercisePriceMant, optionExercisePriceExp );
		
		// Read the single byte for quotationForm
		bovespaSecurityDefinition_.quotationForm = inputStream.readByte();		
		
		// specification
		inputStream.read(bovespaSecurityDefinition_.specification);
		// quotation group
		inputStream.read(bovespaSecurityDefinition_.quotationGroup);
		// Date of Last Trade in Instrument
		byte[] dateLastTradeByteArr = new byte[8];
		inputStream.read( dateLastTradeByteArr );
		// Byte-to-string conversions here use the platform default charset.
		bovespaSecurityDefinition_.dateLastTrade = new String( dateLastTradeByteArr );
		// ISIN Code
		byte[] isinCodeByteArr = new byte[12];
		inputStream.read( isinCodeByteArr );
		bovespaSecurityDefinition_.isinCode = new String( isinCodeByteArr );

		// Average quantity
		byte[] averageQuantityByteArr = new byte[11];
		inputStream.read(averageQuantityByteArr);
		String averageQuantityStr = new String(averageQuantityByteArr);
		// Same rule as the share count: all 11 bytes must decode to an integer, or parseLong
		// throws.
		bovespaSecurityDefinition_.averageQuantity = Long.parseLong(averageQuantityStr);
		
		// read frozen parameters cross trades
		inputStream.read(bovespaSecurityDefinition_.frozenParametersCrossTrades);
		// read frozen parameters non cross trades
		inputStream.read(bovespaSecurityDefinition_.frozenParametersNonCrossTrades);
		
		// read option indicator
		bovespaSecurityDefinition_.optionIndicator = inputStream.readByte();
		
		// Option Expiration Date
		byte[] optionExpirationDateByteArr =new byte[8];
		inputStream.read( optionExpirationDateByteArr );
		bovespaSecurityDefinition_.optionExpirationDate = new String( optionExpirationDateByteArr );
		
		// Option Expiration Time
		byte[] optionExpirationTimeByteArr =new byte[6];
		inputStream.read( optionExpirationTimeByteArr );
		bovespaSecurityDefinition_.optionExpirationTime = new String( optionExpirationTimeByteArr );

		// Symbol of underlying
		byte[] underlyingTradingCodeByteArr = new byte[12];
		inputStream.read( underlyingTradingCodeByteArr );
		bovespaSecurityDefinition_.underlyingTradingCode = new String( underlyingTradingCodeByteArr );
		
		// Market Segment
		byte[] marketSegmentByteArr = new byte[2];
		inputStream.read(marketSegmentByteArr);
		bovespaSecurityDefinition_.marketSegment = new String(marketSegmentByteArr);
		
		// read one byte 
		bovespaSecurityDefinition_.ipdrv = inputStream.readByte();
		
		return bovespaSecurityDefinition_;
	}
}
