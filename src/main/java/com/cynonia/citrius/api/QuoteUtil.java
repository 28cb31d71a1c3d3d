package com.cynonia.citrius.api;

import java.util.ArrayList;

public final class QuoteUtil {

        /**
         * 10^0 through 10^9; priceToDouble's exponent range follows from this length.
         */
        private static double[] powersOfTen = new double[] {
                        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
        
        public static double priceToDouble(final int price, final byte exponent) {
                double normalized_price = -1;
                
                // Accepts exponents -9 to 9; outside that it returns -1, the same as a real price
                // of -1.
                if (exponent <= -1 * powersOfTen.length || exponent >= powersOfTen.length)
                        return -1;

                if (exponent < 0) {
                        // Division is in double, e.g. 12345 with exponent -2 gives 123.45.
                        normalized_price = price / powersOfTen[-1 * exponent];
                }
                else {
                        // Multiplied in double, so large results do not wrap as int would.
                        normalized_price = price * powersOfTen[exponent];
                }

                return normalized_price;
        }

        public static enum BitFieldSign {
                POSITIVE_SIGN, 
                NEGATIVE_SIGN,
        };
        
        /**
         * Extract a bitfield from a long value.
         * 
         * @param value - the long value containing the bitfield
         * @param offset - the offset within the long field where the bitfield is located
         * @param len - the number of bits in the bitfield
         * @return the bitfield value
         */
        public static int decodeBitField(final long value, final int offset, final int len) {
                // Unsigned shift, then keep the low len bits; len must be 0-31 for the int mask.
                // E.g. value 0xAB0, offset 4, len 8 gives 0xAB.
                int res     = (int) (value >>> offset);
                int mask    = (1 << len) - 1;
                res &= mask;
                
                
                return res;
        }
        /**
         * Construct an bitfield message.
         * The 'value' argument should already contain initially contain the other data fields set
         * This function will set the specified bitfiled instead
         * 
         * @param value - the messag object to update with the bitfield data
         * @param field - the value to set for the bitfield data
         * @param offset - the offset within the long field where the bitfield is located
         * @return the update Message object with bitfield set
         */
        public static long encodeBitField(final long value, int field, final int offset) {
                long res    = 0;
                // The shift is done in int before widening, so field << offset must fit in 32
                // bits; OR cannot clear bits, so the target bits of value must be zero. E.g. value
                // 0x3, field 0x5, offset 4 gives 0x53.
                res = field << offset;
                res |= value;
                
                return res;
        }
        
        /**
         * Arguments are (value, width) pairs packed from the top bit down; an unpaired last value
         * is ignored. E.g. (3, 4, 1, 8) puts 3 in bits 60-63 and 1 in bits 52-59.
         */
        public static long encodeBitFields(int ... values) {
                long res = 0;
                
                int __shift_bits = 64;
                
                for (int i = 0; i < values.length - 1; ++i) {
                        // Widened to long before shifting so shifts up to 63 work; a negative
                        // value sign-extends into the higher fields.
                        long value      = values[i++];
                        int offset      = values[i];
                        
                        // First field has the max offset
                        __shift_bits -= offset;
                        res |= value << __shift_bits;
                        
                }
                
                return res;
        }

     // powers of ten used for adjusting exponents as needed to put values into exponent
        static final int[] power10 = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

        /**
         * Normalize the price in the legs to throw away zeroes, adjusting the exponent.
         * Instead of
         *    15500e-5, 15500e-5, 15500e-5
         * this will make
         *    155, 155, 155
         * and adjust the exponent.
         * 
         * @param leg the spread leg to normalize
         */
        public static void normalizePrice(SpreadLegDefinition leg)
        {
            // discover highest power of ten we can get rid of
            int zeroes = 0;
            // Stops at the first power of ten that does not divide, stripping at most 9 zeroes; a
            // zero mantissa (an equity leg's) keeps its exponent.
            for (int i = 1; i < power10.length && leg.getStrikePriceMantissa() != 0 && leg.getStrikePriceMantissa() % power10[i] == 0; ++i) {
                zeroes = i;    
            }
        
            // E.g. 15500 with exponent -5 becomes 155 with exponent -3.
            leg.setStrikePriceMantissa(leg.getStrikePriceMantissa() / power10[zeroes]);
            leg.setStrikePriceExponent(leg.getStrikePriceExponent() + zeroes); 
        }

        /**
         * Adjust all prices to have a single exponent.
         * Adjusting the mantissas to compensate.
         * Instead of:
         *     152e-1, 3333e-3, 4555e-2
         * this will make
         *      1520e-2, 3333e-3, 45550e-3
         * 
         * @param legs the spread legs to adjust
         * @param min_exponent the exponent to set on all legs
         * @return the common exponent
         * @throws Exception if the difference between exponents is greater than the precision of int
         */
        public static int normalizeExponent(ArrayList<SpreadLegDefinition> legs, int min_exponent) throws Exception
        {
            for (int i = 0; i < legs.size(); ++i) {
                // E.g. 152e-1 with min_exponent -2: exp is 1, mantissa becomes 1520. exp must lie
                // within -9 to 9.
                int exp = legs.get(i).getStrikePriceExponent() - min_exponent;    
                
                // adjust the mantissa by the exponent difference
                if (Math.abs(exp) >= power10.length) { throw new Exception("Unable to normalize price exponent"); } 
                if (exp < 0) {
                    // A lower exponent on the leg than min_exponent divides with integer
                    // truncation, dropping digits.
                    legs.get(i).setStrikePriceMantissa(legs.get(i).getStrikePriceMantissa() / power10[exp * -1]);
                }
                else {
                    legs.get(i).setStrikePriceMantissa(legs.get(i).getStrikePriceMantissa() * power10[exp]);
                }
                legs.get(i).setStrikePriceExponent(min_exponent);
                
            }       
            // Returned unchanged; an empty list is left as is.
            return min_exponent;    
        }

        // prime numbers for testing
     static final int[] _prime_numbers =
                new int[] {   2   ,  3, 5,   7,  11,  13,  17,  19,  23,  29, 31,
                        37,  41,  43, 47,  53,  59,  61,  67,  71,  73,  79,  83,
                        89,  97, 101,103, 107, 109, 113, 127, 131, 137, 139, 149, 
                        151,157, 163,167, 173, 179, 181, 191, 193, 197, 199, 211, 
                        223,227, 229, 233,239, 241, 251};   

        /**
         * Get the greatest common divisor among the ratios of the legs.
         * @param legs the spread legs whose ratios are examined
         * @return the greatest common divisor found
         */
        public static int greaterCommonDivider(ArrayList<SpreadLegDefinition> legs) {
                // Trial division by primes up to 251, each tried again for as long as it divides
                // every ratio; the search ends once a prime exceeds any leg's current ratio. E.g.
                // ratios 6 and 9 give 3, 36 and 24 give 12; a zero ratio gives 1.
                int res = 1;
     
                int[] divided_set = new int[legs.size()];
     
                boolean first_run = true;
     
                for (int i = 0; i < _prime_numbers.length; ++i) {
     
                        boolean all_divided = true;
                        for (int j = 0; j < legs.size(); ++j) {
                            int ratio = first_run ? legs.get(j).getRatio() : divided_set[j];
                            if (_prime_numbers[i] > ratio) {
                                return res;
                            }
                            if (ratio % _prime_numbers[i] == 0) {
                                divided_set[j] = ratio / _prime_numbers[i];
                            }
                            else {
                                    all_divided = false;
                                    
                            }
                        }
     
                        if (all_divided) {
                                res *= _prime_numbers[i];
                                // no longer the first run
                                first_run = false;
                                // try the same prime again
                                --i;
                        }
                }
                return res;
        }
        
}
