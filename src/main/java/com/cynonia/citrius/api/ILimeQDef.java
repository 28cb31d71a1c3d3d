/*
 * Defines the constants of the LimeQ wire protocol: field widths, fixed and maximum message
 * lengths, one-byte codes for packet types, reasons, outcomes and control events, and bit flags
 * with the masks and offsets that place them in a flags byte. Interface fields are implicitly
 * public, static and final, so callers read them directly or inherit them, as IFeatureControl does
 * by extending this interface. Nested interfaces group the codes for one field. The same letter
 * recurs across groups, so a code is meaningful only within its own field.
 */
package com.cynonia.citrius.api;

public interface ILimeQDef {
    // FIELD SIZES
    int HEADER_SIZE             = 3;
    int PACKET_ID_LEN           = 1;
    int SYMBOL_LEN              = 21;
    int UNDERLYING_NAME         = 6;
    int MMID_LEN                = 5;
    int QUOTE_SOURCE_NAME_LEN   = 4;
    int EXCHANGE_ORDER_ID_LEN      = 8;
    int BROKER_ID_BUYER_LEN     = 8;
    int BROKER_ID_SELLER_LEN    = 8;
    int ENCRYPTION_LEN          = 1;
    int CREDENTIAL_LENGTH_LEN   = 3; // field size to hold the length of credential eg. password/apikey
    int APP_TYPE_LEN            = 1;
    int HEARTBEAT_INTERVAL_LEN  = 4;
    int TIMEOUT_INTERVAL_LEN    = 4;
    int PROTOCOL_MAJOR_VER_LEN  = 2;
    int PROTOCOL_MINOR_VER_LEN  = 1;
    int PROTOCOL_FLAGS_LEN      = 8;
    /**
     * 999 is the largest number that can be written in CREDENTIAL_LENGTH_LEN (3) decimal digits.
     */
    int CREDENTIAL_LEN          = 999;
    int REJECT_REASON_CODE_LEN  = 1;
    int NUMBER_OF_SYMBOLS_LEN   = 4;
    int SUBSCRIPTION_OUTCOME_LEN= 1;
    int NUMBER_REQUESTED_LEN  = 4;
    int NUMBER_REJECTED_LEN   = 4;
    // price field len
    int PRICE_INT_PART_LEN  = 7;
    int PRICE_FRAC_PART_LEN = 4;

    // Order message fields
    int ORDER_ID_LEN     = 9;
    int TIME_STAMP_LEN  = 8;

    int ORDER_ACTION_LEN= 1;
    int BUY_LEN         = 1;
    int SHARES_LEN      = 6;

    /**
     * Derived: 7 integer plus 4 fractional gives 11, so changing either part's width changes this
     * too.
     */
    int PRICE_LEN       = PRICE_INT_PART_LEN+PRICE_FRAC_PART_LEN;
    int ADDITIONAL_PROP_LEN= 1;

    int TOTAL_TRADE_VOLUME_LEN  = 9;

    int BOOK_REBUILD_ACTION_LEN=1;
    int CLI_MESSAGE_LEN_LEN     = 4;
    /**
     * 9999 is the largest number that can be written in CLI_MESSAGE_LEN_LEN (4) decimal digits.
     */
    int MAX_CLI_MSG_LEN         = 9999;
    int CONTROL_MSG_CODE_LEN    = 1;
    int TA_CODE_LEN             = 1;
    int HOST_ID_LEN             = 6;

    /**
     * These lengths are typed short, so they fit short-typed length fields without a cast;
     * MAX_SUBSCRIPTION_REQUEST below is an int, 16*1024 = 16384.
     */
    short LOGIN_REQUEST_MSG_LEN     = 80;
    short LOGOUT_REQUEST_MSG_LEN    = 4;
    int MAX_SUBSCRIPTION_REQUEST    = 16*1024;
    short SUBSCRIPTION_HEADER       = 10;
    int MAX_USERNAME_LEN            = 32;
    int MAX_PASSWORD_LEN            = 32;
    int MAX_STRING_FIELD_LEN        = 64;

    int MAX_LIMEQ_MESSAGE_SIZE = 2048;

    /**
     * This is the distance from a SubscribeType value to its SubscriptionFlags bit:
     * SubscribeType.MarketData 1 shifted left by 4 is 0x10, equal to SubscriptionFlags.MarketData.
     */
    public byte subscribeTypeMaskBitOffset  = 4;
    /**
     * 0xFF << 4 is 0xFF0, and the byte cast keeps 0xF0, bits 4 to 7. As a signed byte that is -16,
     * so in int arithmetic it and any flags byte with bit 7 set sign-extend; widen with & 0xFF
     * before shifting right.
     */
    public byte subscribeTypeMaskAll        = (byte)(0xFF << 4);
    public byte symbolTypeMaskBitOffset     = 1;
    /**
     * 0x6 covers bits 1 and 2, a two-bit field starting at symbolTypeMaskBitOffset that holds the
     * SubscribeSymbolType codes 0 to 3.
     */
    public byte symbolTypeMaskAll           = 0x6;

    // Packet ids
    public interface IPacketIdList {
        /**
         * Each id is a char literal narrowed to byte at compile time; all 25 letters in this group
         * differ, so no two packet ids share a value.
         */
        byte LOGIN_REQUEST              = 'L';
        byte LOGIN_RESPONSE             = 'E'; // Login Rsp from Subscription Server
        byte LOGOUT_REQUEST             = 'O';

        byte HEARTBEAT                  = 'H';

        byte SUBSCRIPTION_REQUEST       = 'S';
        byte SUBSCRIPTION_REPLY         = 'P';
        byte UNSUBSCRIBE_REQUEST        = 'U';

        byte BOOK_REBUILD               = 'R';
        byte ORDER                      = 'A';
        byte TRADE                      = 'T';
        byte QUOTE_SOURCE_CONTROL       = 'M';
        byte LIMEQ_CONTROL              = 'Q';
        byte TRADING_ACTION             = 'X';
        byte MOD_EXECUTION              = 'W';
        byte ORDER_REPLACE              = 'D';

        byte CLI_MESSAGE                = 'K';
        byte IMBALANCE_MESSAGE          = 'I';
        byte OPTION_ATTRIBUTES          = 'B';
        byte SECURITY_DEFINITION        = 'Y';
        byte TRADE_CANCEL_CORRECT       = 'Z';
        byte SYMBOL_STATUS              = 'N';
        byte FEATURE_CONTROL            = 'F';
        byte FEATURE_CONTROL_RESPONSE   = 'G';
        byte INDEX                      = 'J';
        byte SPREAD_DEFINITION          = 'C';

        //==== make sure these start at higher value than 200
        short OPTIONAL_FIELDS_BOUNDARY  = 200;
        /**
         * Typed short because 201 to 203 exceed the byte maximum of 127, so these can never equal
         * a byte packet id.
         */
        short OPTIONAL_EXCHANGE_ORDER_ID	= 201;
        short OPTIONAL_EXCHANGE_ORDER_IDS_ORDER_REPLACE= 202;
        short OPTIONAL_BROKER_IDS       = 203;
    }

    // LOGIN RESPONSE
    public interface ILoginRejectReason {
        /**
         * The set also holds LOGIN_SUCCEEDED ('S'), so the same field carries success as well as
         * each reject reason.
         */
        byte INVALID_UNAME_PASSWORD     ='A';
        byte VERSION_MISMATCH           ='V';
        byte REWIND                     ='R';
        byte ADMIN_DISABLED             ='D';
        byte ACCOUNT_DISABLED           ='T';
        byte INSUFFICIENT_PRIVILEGE     ='I';
        byte INVALID_IP                 ='N';
        byte LOGIN_FAILED               ='F';
        byte LOGIN_SUCCEEDED            ='S';
        byte EXCEEDED_MAX_SESSIONS      ='M';
    }

    public interface AuthType
    {
    	byte CLEAR_TEXT = 0;
    }


    public interface ISubscriptionAction {
        /**
         * These are character digits, so SUBSCRIBE is the byte value of '0', not zero, unlike
         * SubscriptionFlags.Unsubscribe, which is bit 0 of a flags byte.
         */
        byte SUBSCRIBE   =   '0';
        byte UNSUBSCRIBE =   '1';
    }

    public interface ISubscriptionOutcome {
        byte LOAD_ALLOCATION_EXCEEDED       = 'L';
        byte MAX_NUMBER_OF_CLIENTS_EXCEEDED = 'M';
        byte MAX_SUBSCRIPTIONS_EXCEEDED     = 'S';
        byte QUOTE_SOURCE_NOT_FOUND         = 'Q';
        byte SUBSCRIPTION_SUCCESSFUL        = 'P';
        byte LICENSE_ALLOCATION_EXCEEDED    = 'A';
        byte NO_LICENSE_FOR_QUOTE_SOURCE    = 'N';
        byte SUBSCRIBE_ALL_DISABLED         = 'D';
        byte LICENSE_IP_VALIDATION_FAILED   = 'I';
    }

    public interface IBookRebuildAction {
        /**
         * Plain int values 0 and 1 rather than letters, unlike most codes here.
         */
        int BOOK_REBUILD_STARTED   	= 0;
        int BOOK_REBUILD_ENDED      = 1;
    }

    // ================= Control message notifications  ===========================
    public static interface LimeQControlCode
    {
    	byte SLOW_MESSAGE_PROCESSING        = 'S';
        byte MESSAGE_DROPPED           		= 'D';
        byte START_OF_SESSION               = 'B';
        byte END_OF_SESSION             	= 'E';
        byte QUOTE_SOURCE_CONNECTED         = 'C';
        byte QUOTE_SOURCE_DISCONNECTED 		= 'X';
        /**
         * Only this group has EXTENDED_LIMEQ_CONTROL_MSG; ILimeQControlCode below repeats the
         * other six with identical values but lacks it.
         */
        byte EXTENDED_LIMEQ_CONTROL_MSG		= 'T';
    }


    // =============== Client App Type constant ===============================
    public interface IAppType
    {
    	byte GUI = 'G';
        byte JAVA_API = 'J';
        byte CPP_API            = 'N';
        byte RAW_SOCKET         = 'R';
        byte LIMEQ_REPEATER     = 'L';
        byte CLI_SESSION		= 'C';
    }

    // ================= Packet Structures ============================

    public interface IFeatureControl extends ILimeQDef {
        public static final short FEATURE_CONTROL_LEN       = 70;
        public static final int FEATURE_SPECIFIC_DATA_SIZE  = 64;

        /**
         * Each feature is a distinct power of two from 0x1 to 0x80, so any set of them can be
         * OR-ed into one mask within the low eight bits.
         */
        public static final short FEATURE_TRADE_REPLAY        = 0x1;
        public static final short FEATURE_TRADES_ONLY         = 0x2;
        public static final short FEATURE_TOP_OF_BOOK         = 0x4;
        public static final short FEATURE_PRICE_AGGREGATED    = 0x8;     // limeqConfig Convert quote to price aggregated quote
        public static final short FEATURE_FILTER_MMID         = 0x10;    // limeqConfig enable Filter MMID
        public static final short FEATURE_SNAPSHOT_BOOK       = 0x20;    // limeqConfig enable Snapshot Book
        public static final short FEATURE_ORDER_VISIBILITY    = 0x40;    // limeqConfig enable Order Visibility(full book) feature
        public static final short FEATURE_BROKER_IDS          = 0x80;    // limeqConfig request broker IDs in order and trade message
    }

    // return codes for feature control message
    public static interface IFeatureControlResponse
    {
    	/**
    	 * Zero means enabled and one means disabled, the reverse of reading the byte as a boolean.
    	 */
    	byte ENABLED 	= 0;
    	byte DISABLED 	= 1;
    }

    // ================== Uper layer processing =============================
    public interface IFeedSpecificProperties {
        // SIAC feed specific properties
        byte SIAC_LONG_MSG_SALE_CONDITIONS					= 1;
    }

    // ================== Quote Types =======================================
    public interface IFeedSpecificQuoteProperties {
        public static final byte NONE  = 0;

        //  Nyose + Nasdaq Quote types
        public static final byte NYOU       = 1;
    }

    // ================ ISymbolStatusFlags ===========
    public interface ISymbolStatusFlags {
        /**
         * Bit flags; both may be set at once, giving 0x3.
         */
        public static final byte INVALID_HIGH = 0x1;
        public static final byte INVALID_LOW  = 0x2;
    }

    // ================ IQuoteFlags ===========
    public interface IQuoteFlags {
        public static final byte QUOTE_FLAGS_TOP_OF_BOOK = 0x1;
        public static final byte QUOTE_FLAGS_NBBO        = 0x2;
        public static final byte QUOTE_FLAGS_PRICE_AGGR  = 0x4;
    }

    // === Trade flags ============
    public interface ITradeMsgFlags
    {
    	/**
    	 * Five single bits from 0x1 to 0x10, so flags combine, for example CANCELLED | HIGH_TICK =
    	 * 0x5.
    	 */
    	public static final byte HIGH_TICK  = 0x1;
        public static final byte LOW_TICK   = 0x2;
        public static final byte CANCELLED  = 0x4;
        public static final byte CORRECTED  = 0x8;
        public static final byte PREVIOUS_SESSION_LAST_TRADE  = 0x10;
    }

    // ==================== Trading Action Codes ==================
    public interface ITradingActionCode
    {
        /**
         * Action codes are distinct whole values, not bits: TRADING_HALT 0x32 and TRADING_RESUME
         * 0x33 share bits, so only an equality test separates them.
         */
        public static final byte REG_SHO_UPDATE = 0x30;

        public static final byte OPENING_DELAY       = 0x31;
        public static final byte TRADING_HALT        = 0x32;
        public static final byte TRADING_RESUME      = 0x33;
        public static final byte NO_OPEN_NO_RESUME   = 0x34;

        public static final byte PRICE_INDICATION    = 0x35;
        public static final byte TRADING_RANGE_INDICATION    = 0x36;
        public static final byte MARKET_IMBALANCE_BUY    = 0x37;
        public static final byte MARKET_IMBALANCE_SELL   = 0x38;
        public static final byte MARKET_ON_CLOSE_IMBALALNCE_BUY    = 0x39;
        public static final byte MARKET_ON_CLOSE_IMBALALNCE_SELL   = 0x41;

        public static final byte NO_MARKET_IMBALANCE                    = 0x43;
        public static final byte NO_MARKET_ON_CLOSE_IMBALANCE           = 0x44;
        public static final byte FLAG_PASS_THROUGH_STATE                = 0x01;

        public static final byte SHORT_SALE_RESTRICTION_ACTIVATED       = 0x61;
        public static final byte SHORT_SALE_RESTRICTION_IN_EFFECT       = 0x65;

        public static final byte SHORT_SALE_RESTRICTION_CONTINUED       = 0x63;
        public static final byte SHORT_SALE_RESTRICTION_DEACTIVATED     = 0x64;
        public static final byte SHORT_SALE_RESTRICTION_NOT_IN_EFFECT   = 0x6E;

        public static final byte TRADING_STATUS_UPDATE                  = 0x74;   
    }

    // ================== LIMEQ control codes ===========================
    public interface ILimeQControlCode
    {
        public static final byte SLOW_MESSAGE_PROCESSING        = 'S';
        public static final byte MESSAGE_DROPPED                = 'D';
        public static final byte START_OF_SESSION               = 'B';
        public static final byte END_OF_SESSION                 = 'E';
        public static final byte QUOTE_SOURCE_CONNECTED         = 'C';
        public static final byte QUOTE_SOURCE_DISCONNECTED      = 'X';
    }

    // ================== Imbalance type =====================================
    public interface IImbalanceType {
        /**
         * Sequential codes 0 to 5, one per imbalance type, not bit flags.
         */
        public static final byte IMBALANCE_TYPE_UNKNOWN = 0;
        public static final byte IMBALANCE_TYPE_OPEN    = 1;
        public static final byte IMBALANCE_TYPE_MARKET  = 2;
        public static final byte IMBALANCE_TYPE_HALT    = 3;
        public static final byte IMBALANCE_TYPE_CLOSE   = 4;
        public static final byte IMBALANCE_TYPE_NO      = 5;
    }

    public interface IBuyIndicator {
        /**
         * These are exclusive values, and the no-side value is 0, so a zeroed byte reads as NONE.
         */
        public static final byte NONE       = 0x0;
        public static final byte BUY        = 0x1;
        public static final byte SELL       = 0x2;
    }

    public static interface SubscribeType {
       /**
        * Shifting by subscribeTypeMaskBitOffset (4) maps these to SubscriptionFlags: 0x1 to 0x10
        * MarketData, 0x2 to 0x20 Reserved and 0x4 to 0x40 Attributes, all inside
        * subscribeTypeMaskAll.
        */
       byte  MarketData         = 1 << 0; // 0x1
       byte  Reserved			= 1 << 1; // 0x2

       byte  Attributes         = 1 << 2; // 0x4
    }

    public static interface SubscriptionFlags {
        /**
         * Bit 0 lies outside both masks: 0x01 & 0x06 and 0x01 & 0xF0 are both 0.
         */
        byte  Unsubscribe             = 1 << 0; // Bit 0

        byte  SymbolTypeNormal        = 0x0 << symbolTypeMaskBitOffset; // 0
        /**
         * These are the symbol type codes shifted left by symbolTypeMaskBitOffset (1): Class 2
         * becomes 0x4 and Underlying 3 becomes 0x6, filling symbolTypeMaskAll; the trailing
         * comments give the unshifted code.
         */
        byte  SymbolTypeUnderlyingAttributes = 0x1 << symbolTypeMaskBitOffset; // 1
        byte  SymbolTypeClass         = 0x2 << symbolTypeMaskBitOffset; // 2
        byte  SymbolTypeUnderlying    = 0x3 << symbolTypeMaskBitOffset; // 3

        byte  Reserved1				= 1 << 3; // bit 3

        byte  MarketData              = 1 << 4;

        byte  Reserved				= 1 << 5; // bit 5

        byte  Attributes              = 1 << 6;

        /**
         * The cast is needed because 1 << 7 is 128, above the byte maximum, so the value is stored
         * as -128.
         */
        byte  Reserved2				= (byte)(1 << 7); // bit 7
    }

    public static interface optionExchange {
        /**
         * Typed int because the highest bit, 1 << 9, is 512; no member uses bit 0.
         */
        int Amex = 1 << 1;
        int Box = 1 << 2;
        int Cboe = 1 << 3;
        int Ise = 1 << 4;
        int Arca = 1 << 5;
        int Opra = 1 << 6;
        int Pacific = 1 << 7;
        int Nasdaq = 1 << 8;
        int Phlx = 1 << 9;
    }

    public static interface SubscribeSymbolType {
        /**
         * These codes are unshifted; the SubscriptionFlags.SymbolType constants hold the same
         * values shifted by symbolTypeMaskBitOffset.
         */
        byte Normal        = 0x0;
        byte UnderlyingAttributes = 0x1;
        byte Class         = 0x2;
        byte Underlying    = 0x3;
    }
}
