package com.cynonia.citrius.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import com.cynonia.citrius.api.ILimeQDef.IAppType;
import com.cynonia.citrius.api.ILimeQDef.IBookRebuildAction;
import com.cynonia.citrius.api.ILimeQDef.IFeatureControl;
import com.cynonia.citrius.api.ILimeQDef.IPacketIdList;
import com.cynonia.citrius.api.ILimeQDef.IQuoteFlags;
import com.cynonia.citrius.api.ILimeQDef.ISubscriptionAction;
import com.cynonia.citrius.api.ILimeQDef.ISymbolStatusFlags;
import com.cynonia.citrius.api.ILimeQDef.ITradeMsgFlags;
import com.cynonia.citrius.api.ILimeQDef.ITradingActionCode;
import com.cynonia.citrius.api.ILimeQDef.SubscriptionFlags;

/**
 *  <p align="left">QuoteSystemAPI
 */
public class QuoteSystemAPI {
    /**
     * Error codes passed to onQuoteSystemApiError()
     * @see IQuoteSystemAPI#onQuoteSystemApiError
     * */
    // Login errors
    public static final int UNKNOWN_ERROR = 0;
    /**
     * Reported by login both for an 'A' response code and, before any connection is made, for a
     * username or password longer than its fixed field.
     */
    public static final int INVALID_USERNAME_PASSWORD = 1;
    public static final int VERSION_MISMATCH = 2;
    /**
     * Reported when the login response code is 'R'; the socket is then closed and login returns
     * -1.
     */
    public static final int SERVER_REWIND = 3;
    public static final int SERVER_DISABLE = 4;
    public static final int ACCOUNT_DISABLE = 5;
    public static final int INSUFFICIENT_PRIVILEGES = 6;
    public static final int IP_ADDRESS_OUT_OF_RANGE = 7;
    
    // Quote Stream errors
    public static final int LOAD_ALLOCATION_EXCEEDED = 8;
    public static final int MAX_NUMBER_OF_CLIENTS_EXCEEDED = 9;
    public static final int QUOTE_SOURCE_NOT_FOUND = 10;
    public static final int LICENSE_ALLOCATION_EXCEEDED = 11;
    public static final int NO_LICENSE = 12;
    
    /**
     * Raised by processNextMsg when a field such as a symbol index, symbol length or embedded data
     * length lies outside the range the decoder accepts, and also when a main message arrives
     * while an earlier one still waits for its optional-field boundary.
     */
    public static final int INVALID_MESSAGE = 13;
    public static final int UNKNOWN_MESSAGE_TYPE = 14;
    public static final int IO_ERROR = 15;
    /**
     * Reported by the subscribe and unsubscribe paths when they are called while the login state
     * is anything other than logged in.
     */
    public static final int NOT_LOGGEDIN = 16;
    public static final int EXCEEDED_MAX_NUMBER_OF_SESSIONS = 17;
    public static final int SUBSCRIBE_ALL_DISABLED = 18;
    public static final int LICENSE_IP_VALIDATION_FAILED = 19;
    /**
     * Reported by genericFeatureEnable when a subscribe request has already been sent in this
     * session; feature controls are refused from then on until the next login resets the
     * subscription state.
     */
    public static final int ALREADY_SUBCRIBED = 20;

    /**
     * Quote Server Informational Codes
     * @see IQuoteSystemAPI#onQuoteStreamConnectionStatus
     */
    public static final int QUOTE_STREAM_CONNECTED = 200;
    /**
     * The stream codes are sent from 'Q' control messages: code 'C' gives QUOTE_STREAM_CONNECTED,
     * 'X' gives QUOTE_STREAM_DISCONNECTED and 'S' gives QUOTE_STREAM_POSSIBLE_SLOWDOWN.
     */
    public static final int QUOTE_STREAM_DISCONNECTED = 201;
    public static final int QUOTE_STREAM_POSSIBLE_SLOWDOWN = 202;
    public static final int QUOTE_SERVER_CONNECTED = 203;
    /**
     * Sent only by shutdown, and only while the state is not yet logged out, so each end of a
     * session reports it at most once.
     */
    public static final int QUOTE_SERVER_DISCONNECTED = 204;

    /**
     * Alert codes passed to IQuoteSystemAPI#onQuoteAlert
     */
    public static final int ALERT_REG_SHO_UPDATE = 300;
    /**
     * processNextMsg maps the state characters of an 'X' message onto these codes ('0' to
     * REG_SHO_UPDATE, '1' to OPENING_DELAY, '2' to TRADING_HALT and so on); with the pass-through
     * flag set, the raw state byte is passed as the code instead.
     */
    public static final int ALERT_TRADING_HALT = 302;
    public static final int ALERT_RESUME = 303;
    public static final int ALERT_QUOTE_RESUME = 313;
    public static final int ALERT_OPENING_DELAY = 301;
    public static final int ALERT_NO_OPEN_NO_RESUME = 304;
    public static final int ALERT_PRICE_INDICATION = 305;
    public static final int ALERT_TRADING_RANGE_INDICATION = 306;
    public static final int ALERT_MARKET_IMBALANCE_BUY = 307;
    public static final int ALERT_MARKET_IMBALANCE_SELL = 308;
    public static final int ALERT_MARKET_ON_CLOSE_IMBALANCE_BUY = 309;
    public static final int ALERT_MARKET_ON_CLOSE_IMBALANCE_SELL = 310;
    public static final int ALERT_NO_MARKET_IMBALANCE = 311;
    public static final int ALERT_NO_MARKET_ON_CLOSE_IMBALANCE = 312;

    /*
     * Bitmap options for OptionAttributes.quotingExchanges 
     */
    public static final int OPTION_EXCHANGE_AMEX = 1 << 1;
    public static final int OPTION_EXCHANGE_BOX = 1 << 2;
    public static final int OPTION_EXCHANGE_CBOE = 1 << 3;
    public static final int OPTION_EXCHANGE_ISE = 1 << 4;
    public static final int OPTION_EXCHANGE_ARCA = 1 << 5;
    public static final int OPTION_EXCHANGE_OPRA = 1 << 6;
    public static final int OPTION_EXCHANGE_PACIFIC = 1 << 7;
    public static final int OPTION_EXCHANGE_NASDAQ = 1 << 8;
    public static final int OPTION_EXCHANGE_PHLX = 1 << 9;
    public static final int OPTION_EXCHANGE_BATS = 1 << 10;
    public static final int OPTION_EXCHANGE_C2 = 1 << 11;

    /*
     * Short Sale Restriction Indicator definitions
     * see IQuoteSystemAPI#onQuoteAlert
     */
    public static final byte SHORT_SALE_RESTRICTION_ACTIVATED = 'a';
    public static final byte SHORT_SALE_RESTRICTION_IN_EFFECT = 'e';
    public static final byte SHORT_SALE_RESTRICTION_CONTINUED = 'c';
    public static final byte SHORT_SALE_RESTRICTION_DEACTIVATED = 'd';
    public static final byte SHORT_SALE_RESTRICTION_NOT_IN_EFFECT = 'n';

    public static final byte TRADING_STATUS_UPDATE = 't';


    /**
     * Used by login when the host string has no ":port" suffix.
     */
    private static final int QUOTE_SERVER_PORT = 7047;
    private static final int LIMEQ_MAJOR_VERSION = 2;
    private static final int LIMEQ_MINOR_VERSION = 0;
    /**
     * HEARTBEAT and HEARTBEAT_TIMEOUT each go into one byte of the login request, so they must
     * stay within what a byte can hold.
     */
    private static final int HEARTBEAT = 30;
    private static final int HEARTBEAT_TIMEOUT = 90;
    /**
     * Capacity of both direct buffers, so one message body plus the unread bytes before it must
     * fit in this many bytes; also sizes the static garbage array (BUFFER_SIZE >> 4, that is 2048
     * bytes).
     */
    static final int BUFFER_SIZE = 32768;
    /**
     * Sent as the API type byte of the login request.
     */
    private static byte API_TYPE = IAppType.JAVA_API;

    // login status
    private static final int LS_LOGGED_OUT = 0;
    private static final int LS_LOGGED_IN = 1;
    private static final int LS_LOGOUT_PENDING = 2;

    /**
     * Monitor for joinReceiver: loginStatus(int) sets the state and notifies under this lock,
     * while the direct assignments in login and logout change the state without notifying.
     */
    private Object loginLock = new Object();
    private int loginStatus = LS_LOGGED_OUT;
    private enum SubscriptionStatus {SUBSCRIBED, UNSUBSCRIBED};
    private SubscriptionStatus subscriptionStatus = SubscriptionStatus.UNSUBSCRIBED;

    /**
     * Sets the state under loginLock and wakes every waiter in joinReceiver; the code uses it for
     * each move to LS_LOGGED_OUT so that waiting threads see the end of the session.
     */
    private int loginStatus(int ls) {
        synchronized (loginLock) {
            loginStatus = ls;
            loginLock.notifyAll();
        }
        return loginStatus;
    }

    public boolean loggedIn() {return loginStatus == LS_LOGGED_IN;}
    public boolean loggedOut() {return loginStatus == LS_LOGGED_OUT;}
    public boolean subscribed() {return subscriptionStatus == SubscriptionStatus.SUBSCRIBED;}

    /**
     * Blocks the caller until the state is logged out and returns at once if it already is; the
     * loop re-checks after each wake-up because notifyAll also fires for state changes that are
     * not logouts.
     */
    public void joinReceiver() throws InterruptedException {
        synchronized (loginLock) {
            while ( !loggedOut()) {
                loginLock.wait();
            }
        }
    }

    /**
     * Receiver of all error, status and market data callbacks; set once by initApi.
     */
    private IQuoteSystemAPI client = null;
    /**
     * Quote source named by the most recent 'P', 'Q' or 'R' message; used as the quote source
     * argument of later error callbacks, and cleared by login and shutdown.
     */
    private String quoteSourceId = "";
    /**
     * Fixed-width host id for the login request, built by initApi from HOST_ID_LEN characters.
     */
    private String hostId = null;
    private SocketChannel quoteServerSc = null;
    /**
     * Shared by every outgoing request: each sender clears it, writes one complete message, flips
     * it and drains it through writeBuffer before returning, so one request is built at a time.
     */
    private ByteBuffer outputBuffer =
            ByteBuffer.allocateDirect(BUFFER_SIZE);
    /**
     * Kept in read mode between processNextMsg calls; position marks the first unread byte and
     * limit the end of received data, with getInputData compacting and refilling it from the
     * socket.
     */
    private ByteBuffer inputBuffer =
            ByteBuffer.allocateDirect(BUFFER_SIZE);
    /**
     * Used only while login reads the server reply in blocking mode, so leftover bytes in
     * inputBuffer cannot interfere with it.
     */
    private ByteBuffer loginBuffer =
            ByteBuffer.allocateDirect(1024);

    /**
     * When defaultSessionManager is true this object created the manager and starts it on login
     * and shuts it down in shutdown and setSessionManager; a manager passed in by the caller is
     * never shut down here.
     */
    private SessionManager sessionManager = null;
    private boolean defaultSessionManager = true;

    /**
     * strByteBuf is scratch space for readString, and padByteBuf stays all zero and supplies the
     * padding bytes for writeString.
     */
    private byte[] strByteBuf = new byte[ILimeQDef.MAX_STRING_FIELD_LEN]; // temporary buffer to hold one string to readString
    private byte[] padByteBuf = new byte[ILimeQDef.MAX_STRING_FIELD_LEN];

    //////
    //// Feature Control Defines
    interface LimeQControlType {
        static final byte IO_STATS = 'I';
        static final byte MSG_COUNT = 'M';
    }

    /**
     * Each feature code is a single bit, so codes the server confirms with a 'G' response can be
     * ORed into enabledFeatures and tested one at a time in shouldIssueCallback.
     */
    private interface FeatureControlCode {
        static final short REPLAY_TRADE = 0x0001;
        static final short TRADES_ONLY = 0x0002;
        static final short TOP_OF_BOOK = 0x0004;
        static final short AGGREGATED_BOOK = 0x0008;
        static final short MMID_FILTER = 0x0010;
        static final short SNAPSHOT_BOOK = 0x0020;
        /**
         * Once the server confirms either of these two features, shouldIssueCallback holds back
         * callbacks so that the optional-field messages that follow can fill in exchange order ids
         * or broker ids first.
         */
        static final short ORDER_VISIBILITY = 0x0040;
        static final short BROKER_IDS = 0x0080;

        static final byte SUCCESS = 0x00;
    }
    
    /**
     * Accepts symbols of 1 to SYMBOL_LEN characters; sendSubscribeUnsubscribe leaves out any
     * symbol that fails this check without reporting it.
     */
    private boolean isValidSymbol(String symbol) {
        return symbol.length() > 0 && symbol.length() <= ILimeQDef.SYMBOL_LEN;
    }
    /**
     * Symbol type and subscription type values that the four-argument subscribe and unsubscribe
     * methods shift into the single flags byte of the request.
     */
    public static final byte symbolTypeNormal = 0;
    public static final byte SYMBOL_TYPE_UNDERLYING_ATTRIBUTES = 1;
    public static final byte SYMBOL_TYPE_CLASS = 2;
    public static final byte SYMBOL_TYPE_UNDERLYING = 3;
    public static final byte SUBSCRIPTION_TYPE_MARKET_DATA = 1;
    public static final byte SUBSCRIPTION_TYPE_ATTRIBUTES = 1 << 2;

    /**
     * Shared setup for both constructors; must run before any callback can be issued because
     * client is set here.
     */
    private void initApi(IQuoteSystemAPI callback) {
        client = callback;
        StringBuffer hid = new StringBuffer(ILimeQDef.HOST_ID_LEN);
        
        // host id is sent as six '0' characters
        for (int i=0;i<ILimeQDef.HOST_ID_LEN;i++) hid.append(0);
        // StringBuffer.append(int) appends the decimal text of 0, so hostId is HOST_ID_LEN '0'
        // characters and its getBytes in login yields that many bytes.
        hostId = hid.toString();

        for (int i=0;i<padByteBuf.length;i++) padByteBuf[i] = 0;
    }

    /*
     * Constructs a QuoteSystemAPI object and creates a default SessionManager
     * @param callback IQuoteSystemAPI object to issue call-backs
    */
    public QuoteSystemAPI(IQuoteSystemAPI callback)
    {
        initApi(callback);
        try {
            sessionManager = new SessionManager();
        } catch (IOException e) {
        }
        defaultSessionManager = true;
    }

    /* Constructs a QuoteSystemAPI object bound to a specific SessionManager
     * @param callback IQuoteSystemAPI object to issue call-backs
     * @param sm SessionManager object to bind to. If null, a default SessionManager is created
    */
    public QuoteSystemAPI(IQuoteSystemAPI callback, SessionManager sm) {
        // A null manager falls back to the same default creation as the one-argument constructor.
        initApi(callback);
        if (sm != null) {
            sessionManager = sm;
            defaultSessionManager = false;
        } else {
            try {
                sessionManager = new SessionManager();
            } catch (IOException e) {
            }
            defaultSessionManager = true;
        }
    }

    /* returns reference to SessionManager object created or passed to constructor */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /* Rebinds to a different SessionManager.
     * @param sm SessionManager object to bind to. If sm == null, a default SessionManager is created
     * @return zero on success, non-zero on failure. Failure occurs when API is not logged out
    */
    public int setSessionManager(SessionManager sm) throws IOException {
        // Rebinding is allowed only when logged out, so the active channel never moves between
        // managers mid-session; a default manager being replaced is shut down first.
        if (!loggedOut())
            return -1;
        if (sm != null) {
            if (defaultSessionManager) {
                if (!loggedOut())
                    sessionManager.deRegisterApiInstance(this);
                sessionManager.shutdown();
                defaultSessionManager = false;
            }
            sessionManager = sm;
        } else  if (!defaultSessionManager) { // && sm == null
            // create new default SessionManager
            defaultSessionManager = true;
            // Reached only when switching from a caller-supplied manager back to a default one; if
            // the current manager is already a default and sm is null, nothing changes and 0 is
            // returned.
            sessionManager = new SessionManager();
            if (loggedIn()) {
                sessionManager.registerApiInstance(this);
                sessionManager.start();
            }
        }
        return 0;
    }

    /* returns SocketChannel between API and Quote server */
    SocketChannel quoteServerSC() {
        return this.quoteServerSc;
    }

    /**
     * A single SocketChannel.write may send fewer bytes than remain, so the loop repeats until the
     * buffer is drained; once login has made the channel non-blocking, this loop spins rather than
     * blocks while the socket is full.
     */
    private void writeBuffer(ByteBuffer b) throws IOException {
        while (b.remaining() > 0) {
            quoteServerSc.write(b);
        }
    }

    /*
     * Attempts to login to the Quote Server
     * @return zero on success, -1 on failure. Failures are reported to the client via IQuoteSystemAPI#onQuoteSystemApiError
     * @param host address of the Quote Server, optionally followed by ":port"
     * @param username login id
     * @param password password
     */
    public int login(String host,
                     String username,
                     String password)
    {
        // Only one session per object; a second login while logged in or while a logout is pending
        // is refused with UNKNOWN_ERROR.
        if (!loggedOut()) {
            client.onQuoteSystemApiError("", UNKNOWN_ERROR,
                "Login call failed, already logged in");
            return -1;
        }
        int res = 0;

        // The lengths are checked first because writeString pads each field to its maximum length,
        // and a longer value would give a negative padding length and throw part way through
        // building the request.
        if (username.length() > ILimeQDef.MAX_USERNAME_LEN || password.length() > ILimeQDef.MAX_PASSWORD_LEN) {
            client.onQuoteSystemApiError("", INVALID_USERNAME_PASSWORD,
                "Username and/or password exeeds max length");
            return -1;
        }

        quoteSourceId = "";

        // Session mode flags, confirmed features and the subscription status from an earlier login
        // are cleared; features must be enabled again after each login.
        tradesOnlySession = false;
        aggregatedBookSession = false;
        topOfBookSession = false;
        enabledFeatures = 0;
        subscriptionStatus = SubscriptionStatus.UNSUBSCRIBED;

        try {
            // Splits an optional port from the host: "quotes:7100" gives host "quotes" and port
            // 7100, while a string with no colon, or with a colon at index 0, keeps the whole
            // string as the host and uses QUOTE_SERVER_PORT.
            int port = QUOTE_SERVER_PORT;
            int portLoc = host.indexOf(':');
            String hostName = host;
            if (portLoc > 0) {
                hostName = host.substring(0, portLoc);
                port = Integer.parseInt(host.substring(portLoc+1, host.length()));
            }
            SocketAddress sockAddress = new InetSocketAddress(hostName, port);
            // SocketChannel.open(address) connects in blocking mode, which the login exchange
            // below relies on.
            quoteServerSc = SocketChannel.open(sockAddress);

            // Send login
            outputBuffer.clear();
            // Request layout: 2-byte length, message id, version byte, username and password each
            // zero-padded to their maximum length, host id, one zero byte, API type, heartbeat,
            // heartbeat timeout, then major and minor protocol versions.
            outputBuffer.putShort(ILimeQDef.LOGIN_REQUEST_MSG_LEN);
            outputBuffer.put(IPacketIdList.LOGIN_REQUEST); // message type
            outputBuffer.put((byte)0); // version
            writeString(outputBuffer, username, ILimeQDef.MAX_USERNAME_LEN);
            writeString(outputBuffer, password, ILimeQDef.MAX_PASSWORD_LEN);
            outputBuffer.put(hostId.getBytes());
            outputBuffer.put((byte)0);
            outputBuffer.put(API_TYPE); // API type
            outputBuffer.put((byte)HEARTBEAT); // heartbeat interval
            outputBuffer.put((byte)HEARTBEAT_TIMEOUT); // heartbeat timeout
            outputBuffer.put((byte)LIMEQ_MAJOR_VERSION); // LimeQ version major
            outputBuffer.put((byte)LIMEQ_MINOR_VERSION); // LimeQ version minor
            // Flip switches the buffer from filling to draining so writeBuffer sends bytes from 0
            // to the end of the message.
            outputBuffer.flip();
            writeBuffer(outputBuffer);

            // Clear followed by flip leaves inputBuffer with position 0 and limit 0, so the first
            // processNextMsg of the new session sees no buffered data and bytesAvail 0 makes it
            // read from the socket.
            bytesAvail=0;
            totalMessages = 0;
            inputBuffer.clear();
            inputBuffer.flip();

            // The reply is read in two steps: the limit first caps the read at HEADER_SIZE so the
            // length field is known, and the body is then read with the limit set to that length
            // minus the header.
            loginBuffer.clear();
            loginBuffer.limit(ILimeQDef.HEADER_SIZE);
            if(quoteServerSc.read(loginBuffer) < 0)
                throw new IOException("failed to read login response");

            // The header starts with the 2-byte message length followed by the 1-byte message id.
            loginBuffer.flip();
            short msgLen = loginBuffer.getShort();
            byte msgType = loginBuffer.get();

            // Any reply other than an 'E' message closes the socket and fails the login without
            // reading a body.
            if (msgType != 'E') {
                client.onQuoteSystemApiError("", IO_ERROR,
                    "Login failed, unexpected response message: '" + msgType + "'");
                quoteServerSc.close();
                return -1;
            }

            loginBuffer.clear();
            // Limits the second read to the body so no bytes of a following message are taken into
            // loginBuffer.
            loginBuffer.limit(msgLen - ILimeQDef.HEADER_SIZE);

            if(quoteServerSc.read(loginBuffer) < 0)
                throw new IOException("failed to read login response");

            loginBuffer.flip();
            // Body layout: server major and minor versions, two reserved bytes, then the response
            // code; the versions are read first so a version mismatch can report them.
            int ver_major = loginBuffer.get();
            int ver_minor = loginBuffer.get();
            loginBuffer.get(); // reserved
            loginBuffer.get();

            // 'S' is success; every other code maps to an error callback and a -1 result, and the
            // socket is closed after the switch.
            byte response_code =
                loginBuffer.get();

            switch(response_code)
            {
            case 'S':
                // Set without loginStatus(int) because moving to logged in does not need to wake
                // joinReceiver.
                loginStatus = LS_LOGGED_IN;
                quoteServerSc.configureBlocking(false);
                if (defaultSessionManager) {
                    sessionManager.start();
                }
                // A default manager is started before this instance is registered with it.
                sessionManager.registerApiInstance(this); // must be after configureBlocking(false)
                res = 0;
                break;
            case 'A':
                client.onQuoteSystemApiError("", INVALID_USERNAME_PASSWORD,
                        "Invalid username or password");
                res = -1;
                break;
            case 'V':
                client.onQuoteSystemApiError("", VERSION_MISMATCH,
                        "Version mismatch. Server Version = " + ver_major + "." +
                        ver_minor + ", API Version = " + LIMEQ_MAJOR_VERSION +
                        "." + LIMEQ_MINOR_VERSION);
                res = -1;
                break;
            case 'R':
                client.onQuoteSystemApiError("", SERVER_REWIND,
                        "Quote Server Rewind feed data");
                res = -1;
                break;
            case 'D':
                client.onQuoteSystemApiError("", SERVER_DISABLE,
                        "Quote Server disabled");
                res = -1;
                break;
            case 'T':
                client.onQuoteSystemApiError("", ACCOUNT_DISABLE,
                        "Account <" + username + "> is disabled");
                res = -1;
                break;
            case 'I':
                client.onQuoteSystemApiError("", INSUFFICIENT_PRIVILEGES,
                        "Account <" + username + "> has insuggicient privileges");
                res = -1;
                break;
            case 'N':
                client.onQuoteSystemApiError("", IP_ADDRESS_OUT_OF_RANGE,
                        "IP address validation failed");
                res = -1;
                break;
            case 'M':
                client.onQuoteSystemApiError("", EXCEEDED_MAX_NUMBER_OF_SESSIONS,
                        "Exceeded maximum number of sessions for the account");
                res = -1;
                break;
            case 'F':
                client.onQuoteSystemApiError("", UNKNOWN_ERROR,
                        "Login failed");
                res = -1;
                break;

            default:
                client.onQuoteSystemApiError("", UNKNOWN_ERROR,
                        "Unknown response code '" + (char)response_code + "'");
                res = -1;
                break;
            }
            // The login reply counts as one received message whether or not the login succeeded.
            totalMessages++;
        } catch(IOException e) {
            client.onQuoteSystemApiError("", IO_ERROR, e.getMessage());
            res = -1;
        }

        // On every failure the channel is closed here, and because only the 'S' case sets logged
        // in, the state stays logged out and a new login may be tried.
        if( res != 0 && quoteServerSc != null)
            try { quoteServerSc.close(); } catch(IOException e) {}

        return res;
    }

    /**
     * Logs out of the quote server and, optionally, shuts down the socket connection to the server
     *
     * @return 0, or -1 if not logged in
     * */
    public int logout(boolean immediateLogout)
    {
        // Only a logged-in session can log out, so calling it twice, or after an I/O error ended
        // the session, returns -1.
        if (!loggedIn()) return -1;
        try {
            // The state leaves logged in before the request is sent, so subscribe and feature
            // calls made from now on are refused; a failed write is ignored.
            loginStatus = LS_LOGOUT_PENDING;
            outputBuffer.clear();
            outputBuffer.putShort(ILimeQDef.LOGOUT_REQUEST_MSG_LEN);
            outputBuffer.put(IPacketIdList.LOGOUT_REQUEST); // message type Ok to log out
            outputBuffer.put((byte)0); // version
            outputBuffer.flip();
            writeBuffer(outputBuffer);
        } catch(Exception e) {
        }

        // With immediateLogout false the channel and manager stay up, and the session ends when
        // processNextMsg later handles the server end-of-session message or an I/O error.
        if (immediateLogout) {
            // shutdown runs while the state is still pending so it reports
            // QUOTE_SERVER_DISCONNECTED; the following loginStatus call then marks logged out and
            // wakes joinReceiver.
            shutdown();
            loginStatus(LS_LOGGED_OUT);
            subscriptionStatus = SubscriptionStatus.UNSUBSCRIBED;
        }
        return 0;
    }

    public int logout() {
        return logout(true);
    }

    /**
     * Fits a quote source name to exactly QUOTE_SOURCE_NAME_LEN characters: a few long names map
     * to fixed short forms, other long names are cut to that length, shorter names are padded with
     * NUL characters, and names of exactly that length pass through unchanged.
     */
    private String translateQuoteSource(String quoteSource)
    {
        if(quoteSource.length() > ILimeQDef.QUOTE_SOURCE_NAME_LEN)
            if (quoteSource.equals("NYSE_OB"))
                return "NYOB";
            else if (quoteSource.equals("Level1"))
                return "LONE";
            else if (quoteSource.equals("Level2"))
                return "LTWO";
            else if (quoteSource.equals("CSTK_FUT"))
                return "CFUT";
            else
                return quoteSource.substring(0, ILimeQDef.QUOTE_SOURCE_NAME_LEN);
        else if(quoteSource.length() < ILimeQDef.QUOTE_SOURCE_NAME_LEN)
        {
            // Padding example: a 2-character name gets QUOTE_SOURCE_NAME_LEN - 2 NUL characters
            // appended, so getBytes in writeSubRequest yields a field of the full width.
            StringBuffer buf = new StringBuffer(quoteSource);
            for(int i = quoteSource.length(); i < ILimeQDef.QUOTE_SOURCE_NAME_LEN; i++)
                buf.append('\0');

            return buf.toString();
        }

        return quoteSource;
    }

// [2]<sregLen>[1]'S'[1]<unsub>[4]<qsid>[2]<nsym>[0-16384]<sregs>
    private void writeSubRequest(short symbolLen, byte subAction, String qsid, int numSymbols, byte[] symbols)
        throws IOException
    {
        // Writes one request; the length field counts the symbol bytes plus SUBSCRIPTION_HEADER,
        // and only the first symbolLen bytes of the shared symbol array are sent.
        outputBuffer.clear();
        outputBuffer.putShort((short)(symbolLen + ILimeQDef.SUBSCRIPTION_HEADER));
        outputBuffer.put(IPacketIdList.SUBSCRIPTION_REQUEST); // message type subscribe
        outputBuffer.put(subAction); // sub
        // qsid comes from translateQuoteSource, so this field always has the fixed quote source
        // width.
        outputBuffer.put(qsid.getBytes());
        // numSymbols is narrowed to a short; a batch is limited in bytes by
        // sendSubscribeUnsubscribe, so the count stays well below the short range.
        outputBuffer.putShort((short)numSymbols);
        outputBuffer.put(symbols, 0, symbolLen);
        outputBuffer.flip();
        writeBuffer(outputBuffer);
    }

    /**
     * Packs the valid symbols as NUL-terminated strings into batches and sends one request per
     * batch, starting a new batch whenever the next symbol would overflow the limit; an empty
     * array goes out as a single request with zero symbols, which is how subscribeAll and
     * unsubscribeAll work.
     */
    private int sendSubscribeUnsubscribe(String quoteSource,
                                        String[] symbols, byte subAction)
    {
        if( !loggedIn()) {
            client.onQuoteSystemApiError(quoteSource, NOT_LOGGEDIN,
                "Subscription failed, session is disconnected");
            return -1;
        }

        String qsid = translateQuoteSource(quoteSource);

        if( !loggedIn()) {
            String actionStr = "subscribe";
            if (subAction == ISubscriptionAction.UNSUBSCRIBE)
                actionStr = "unsubscribe";
            client.onQuoteSystemApiError(quoteSource, NOT_LOGGEDIN,
                "Attempting to " + actionStr + " before login");
            return -1;
        }

        // One batch holds at most MAX_EQUITY_SYMBOLS bytes less the request header, matching the
        // 0-16384 symbol area in the layout comment above writeSubRequest.
        byte[] symbols_buf = new byte[MAX_EQUITY_SYMBOLS];
        short offset = 0;
        short symbolCount = 0;

        try
        {
            // Example: {"IBM", "MSFT"} fills the buffer with I B M 0 M S F T 0, giving offset 9
            // and a count of 2 for the final write.
            for(int i = 0; i < symbols.length; i++)
            {
                if(isValidSymbol(symbols[i]))
                {
                    // The +1 reserves the NUL terminator; when the symbol would not fit, the
                    // current batch is flushed first and this symbol starts the next batch.
                    if(offset + symbols[i].length() + 1 > MAX_EQUITY_SYMBOLS - ILimeQDef.SUBSCRIPTION_HEADER)
                    {
                        writeSubRequest(offset, subAction, qsid, symbolCount, symbols_buf);
                        offset = 0;
                        symbolCount = 0;
                    }

                    byte[] sym = symbols[i].getBytes();

                    System.arraycopy(sym, 0, symbols_buf, offset, symbols[i].length());
                    offset += symbols[i].length();
                    symbols_buf[offset] = 0;
                    offset++;
                    symbolCount++;
                }
            }

            // The last, possibly partial or empty, batch is always sent, even when every earlier
            // batch was already flushed.
            writeSubRequest(offset, subAction, qsid, symbolCount, symbols_buf);
        } catch (IOException e) {
            client.onQuoteSystemApiError(qsid, IO_ERROR, e.getMessage());
            return -1;
        }

        // The subscribed state is set only when subAction equals SUBSCRIBE exactly, and no
        // unsubscribe clears it; only login and logout(true) reset it.
        if (subAction==ISubscriptionAction.SUBSCRIBE)
            subscriptionStatus = SubscriptionStatus.SUBSCRIBED;

        return 0;
    }

    
    /**
     * Sends one feature control request with the code and zero-filled feature-specific data; a 0
     * return only means the request was written, and whether the server accepted it arrives later
     * as a 'G' message handled in processNextMsg.
     */
    private int genericFeatureEnable(short featureCode) {
    	if (subscribed()) {
    		client.onQuoteSystemApiError(quoteSourceId, ALREADY_SUBCRIBED, "API is already subscribed");
    		return -1;
    	}
    	
    	System.out.println("Enabling feature " + featureCode + "!");
        try {

            // send control message
            outputBuffer.clear();
            // The length comes from FEATURE_CONTROL_LEN rather than being computed, so the zero
            // padding below must bring the body to exactly that size.
            outputBuffer.putShort(IFeatureControl.FEATURE_CONTROL_LEN); // 2
            outputBuffer.put(IPacketIdList.FEATURE_CONTROL); // 1
            outputBuffer.put((byte)0); // 1
            outputBuffer.putShort(featureCode); // 2
            // zero padding
            for(int i = 0; i < IFeatureControl.FEATURE_SPECIFIC_DATA_SIZE; i++)
                outputBuffer.put((byte)0);
            outputBuffer.flip();
            writeBuffer(outputBuffer);
        } catch (IOException e) {
            client.onQuoteSystemApiError(quoteSourceId, IO_ERROR,
                    e.getMessage());
            return -1;
        }
        // The request is sent without checking the login state; the -1 results come only from the
        // subscribed check and from write failures.
        return 0;
    }
    	
    
    /**
     * Submits a subscription request to the Quote Server
     *
     * @return zero on success, -1 on failure
     *
     * @param quoteSource quote source
     * @param symbols array of symbols
     */
    public int subscribe(String quoteSource, String[] symbols)
    {
        // An empty list is rejected here because an empty array is what sendSubscribeUnsubscribe
        // treats as subscribe-all.
        if(symbols.length == 0) {
            client.onQuoteSystemApiError(quoteSource, UNKNOWN_ERROR,
                "Invalid subscription attempt, empty subscription list");
            return -1;
        }
        return sendSubscribeUnsubscribe(quoteSource, symbols, ISubscriptionAction.SUBSCRIBE);
    }

    /**
     * Submits a subscription request to the Quote Server for all the symbols quoted by the quote source
     *
     * @return zero on success, -1 on failure
     *
     * @param quoteSource quote source
     */
    public int subscribeAll(String quoteSource)
    {
        // The empty array makes sendSubscribeUnsubscribe send one request with zero symbols.
        return sendSubscribeUnsubscribe(quoteSource, new String[0], ISubscriptionAction.SUBSCRIBE);
    }

    /**
     * Submits an unsubscribe request to the Quote Server
     *
     * @return zero on success, -1 on failure
     *
     * @param quoteSource quote source
     * @param symbols array of symbols
     */
    public int unsubscribe(String quoteSource, String[] symbols)
    {
        // Rejected for the same reason as in subscribe: an empty array would turn this into
        // unsubscribe-all.
        if(symbols.length == 0) {
            client.onQuoteSystemApiError(quoteSource, UNKNOWN_ERROR,
                "Invalid unsubscribe attempt, empty subscription list");
            return -1;
        }

        return sendSubscribeUnsubscribe(quoteSource, symbols, ISubscriptionAction.UNSUBSCRIBE);
    }

    /**
     * Submits an unsubscribe request to the Quote Server for all symbols in a quote source
     *
     * @return zero on success, -1 on failure
     *
     * @param quoteSource quote source
     */
    public int unsubscribeAll(String quoteSource)
    {
        // Sends one unsubscribe request with zero symbols, the all-symbols form.
        return sendSubscribeUnsubscribe(quoteSource, new String[0], ISubscriptionAction.UNSUBSCRIBE);
    }

    /**
     * Requests a trade tick replay
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    public int enableTradeReplay() { 
    	// Like the other feature methods, this fails with ALREADY_SUBCRIBED once any subscribe
    	// request has been sent in the session.
    	return genericFeatureEnable(FeatureControlCode.REPLAY_TRADE);    		
    }

    /**
     * Set when the request is sent rather than when the server confirms it; onModifyExecution uses
     * it to drop the quote half of executions, and login clears it.
     */
    private boolean tradesOnlySession = false;

    /**
     * Requests trade messages only
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    public int enableTradesOnly() {
    	// The session flag is set only when genericFeatureEnable managed to send the request.
    	int result = genericFeatureEnable(FeatureControlCode.TRADES_ONLY);    		
        if(result == 0) {
        	tradesOnlySession = true;
        }
        return result;
    }

    /**
     * When set, onModifyExecution forwards only quotes flagged as top of book, and onOrderReplace
     * skips the old-order quote.
     */
    private boolean topOfBookSession = false;

    /**
     * Requests top-of-book messages only
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    public int enableTopOfBook() {
    	int result = genericFeatureEnable(FeatureControlCode.TOP_OF_BOOK);    		
        if(result == 0) {
        	topOfBookSession = true;
        }
        return result;
    }

    /**
     * When set, onModifyExecution never forwards the quote half of an execution.
     */
    private boolean aggregatedBookSession = false;

    /**
     * Requests an aggregate book, one quote message per price level
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    public int enableAggregateByPrice() {
    	int result = genericFeatureEnable(FeatureControlCode.AGGREGATED_BOOK);    		
        if(result == 0) {
        	aggregatedBookSession = true;
        }
        return result;
    }

    /**
     * Requests a snapshot of symbol book on subscription
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    public int enableSnapshotBook() {
    	return genericFeatureEnable(FeatureControlCode.SNAPSHOT_BOOK);    		
    }

    /**
     * Requests to receive order visibility flag in the quotes
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    private int enableOrderVisibility() {
    	// A confirmed ORDER_VISIBILITY feature makes shouldIssueCallback defer quote, trade,
    	// execution, replace and trade-modification callbacks until the optional-field boundary
    	// message.
    	return genericFeatureEnable(FeatureControlCode.ORDER_VISIBILITY);    		
    }

    /**
     * Requests broker ids with trades
     *
     * @return zero on success, -1 if the feature control was not submitted
     * */
    private int enableBrokerIds() {
    	// A confirmed BROKER_IDS feature defers only trade tick callbacks, so buyer and seller ids
    	// can be filled in before onTrade runs.
    	return genericFeatureEnable(FeatureControlCode.BROKER_IDS);    		
    }
    
    /**
     * @param exclude true to exclude the listed MMIDs, false to include only them
     * @param mmidList up to 12 MMIDs, each truncated to 4 characters
     * @return zero on success, -1 if the feature control was not submitted
     * */
    public int filterMMID(boolean exclude, String[] mmidList) {
        // Builds a feature control request for the MMID filter: mode byte, count byte, then each
        // MMID as a 5-byte space-padded field, with zero bytes after that up to
        // FEATURE_SPECIFIC_DATA_SIZE.
        try {
        	int count = mmidList.length;
        	int used_bytes=0;
        	// More than 12 MMIDs is refused before anything is written; unlike
        	// genericFeatureEnable, there is no check on the subscribed state.
        	if (count > 12) {
                client.onQuoteSystemApiError(quoteSourceId, UNKNOWN_ERROR,
                        "Maximum number of MMIDs: 12");
        		return -1;
        	}

            // send control message
            outputBuffer.clear();
            outputBuffer.putShort(IFeatureControl.FEATURE_CONTROL_LEN); // 2
            outputBuffer.put(IPacketIdList.FEATURE_CONTROL); // 1
            outputBuffer.put((byte)0); // 1
            outputBuffer.putShort(FeatureControlCode.MMID_FILTER); // 2
            // Filter Mode [E=exclude, I=Include]
            // [1] 
            outputBuffer.put((byte)(exclude ? 'E' : 'I'));
            // used_bytes starts at 2 for the mode and count bytes; three MMIDs bring it to 2 + 3 *
            // 5 = 17, and the rest of the feature data is zero-filled.
            outputBuffer.put((byte)count);
            used_bytes = 2;
            
            // An empty list still sends the request, with a count of 0 and all-zero data after the
            // two leading bytes.
            for(String m:mmidList) {
            	if (m.length() > 4)
            		m = m.substring(0, 4);
            	// Left-justifies to width 5 after the cut to 4 characters, so "ABC" becomes "ABC
            	// " and "ABCDE" becomes "ABCD ".
            	String padded = String.format("%1$-5s", m);
            	outputBuffer.put(padded.getBytes());
            	System.out.println("Sending MMID filter \"" + padded + "\"");
            	used_bytes += 5;
            }

            // zero padding
            for(int i = used_bytes; i < IFeatureControl.FEATURE_SPECIFIC_DATA_SIZE; i++)
                outputBuffer.put((byte)0);

            // The message length comes from FEATURE_CONTROL_LEN, so the padding loop must fill the
            // feature data to its full size.
            outputBuffer.flip();
            writeBuffer(outputBuffer);
        } catch (IOException e) {
            client.onQuoteSystemApiError(quoteSourceId, IO_ERROR,
                                        e.getMessage());
            return -1;
        }
        return 0;
        	
    }

    
    /**
     * Submits a subscription request to the Quote Server
     *
     * @param quoteSource quote source
     * @param symbols array of symbols
     * @param symbolType one of the SYMBOL_TYPE_* values
     * @param subscriptionTypeMask combination of the SUBSCRIPTION_TYPE_* values
     *
     * @return zero on success, -1 on failure
     */
    public int subscribe(String quoteSource, String[] symbols, byte symbolType, byte subscriptionTypeMask)
    {
        if(symbols.length == 0) {
            client.onQuoteSystemApiError(quoteSource, UNKNOWN_ERROR,
                    "Invalid subscription attempt, empty subscription list");
            return -1;
        }

        // The flags byte takes the place of the plain SUBSCRIBE action, so the request carries the
        // symbol type and subscription type bits instead.
        byte subscriptionFlags = 0;
        // The shifts are computed in int and narrowed by the compound assignment, so bits shifted
        // past bit 7 are lost.
        subscriptionFlags |= symbolType << ILimeQDef.symbolTypeMaskBitOffset;
        subscriptionFlags |= subscriptionTypeMask << ILimeQDef.subscribeTypeMaskBitOffset;
        return sendSubscribeUnsubscribe(quoteSource, symbols, subscriptionFlags);
    }

    /**
     * Submits a subscription request to the Quote Server for all the symbols quoted by the quote source
     *
     * @return zero on success, -1 on failure
     */
    public int subscribeAll(String quoteSource, byte subscriptionTypeMask)
    {
        // No symbol type is set for the all-symbols form; only the subscription type bits go into
        // the flags.
        byte subscriptionFlags = 0;
        subscriptionFlags |= subscriptionTypeMask << ILimeQDef.subscribeTypeMaskBitOffset;
        return sendSubscribeUnsubscribe(quoteSource, new String[0], subscriptionFlags);
    }

    /**
     * Submits an unsubscribe request to the Quote Server
     *
     * @param quoteSource quote source
     * @param symbols array of symbols
     * @param symbolType one of the SYMBOL_TYPE_* values
     * @param subscriptionTypeMask combination of the SUBSCRIPTION_TYPE_* values
     *
     * @return zero on success, -1 on failure
     */
    public int unsubscribe(String quoteSource, String[] symbols, byte symbolType, byte subscriptionTypeMask)
    {
        // Starts from the Unsubscribe flag bit; unlike the two-argument unsubscribe, an empty
        // array is not rejected and goes out as a zero-symbol request.
        byte subscriptionFlagsU = SubscriptionFlags.Unsubscribe;
        subscriptionFlagsU |= symbolType << ILimeQDef.symbolTypeMaskBitOffset;
        subscriptionFlagsU |= subscriptionTypeMask << ILimeQDef.subscribeTypeMaskBitOffset;
        return sendSubscribeUnsubscribe(quoteSource, symbols, subscriptionFlagsU);
    }

    /**
     * Submits an unsubscribe request to the Quote Server for all symbols in a quote source
     *
     * @return zero on success, -1 on failure
     */
    public int unsubscribeAll(String quoteSource, byte subscriptionTypeMask)
    {
        // The Unsubscribe bit plus the subscription type bits, sent with no symbols.
        byte subscriptionFlagsU = SubscriptionFlags.Unsubscribe;
        subscriptionFlagsU |= subscriptionTypeMask << ILimeQDef.subscribeTypeMaskBitOffset;
        return sendSubscribeUnsubscribe(quoteSource, new String[0], subscriptionFlagsU);
    }


    /**
     * Add symbol
     *
     * Called when a symbol index is mapped to a symbol name.
     *
     * @param quoteSource quote source
     * @param symbol symbol
     * @param symbolIndex index used for the symbol in market data messages
     *****************************************************************/
    protected void onAddSymbol(String quoteSource, String symbol, int symbolIndex) {}

    /*****************************************************************
     * Bid or ask quote, forwarded to the client
     *
     * @param q quote; the object is reused for following messages
     *****************************************************************/
    protected void onQuote(Quote q) {
        // Quotes whose index was never mapped by addSymbol are dropped; otherwise the price is
        // rebuilt from mantissa and exponent and the fixed-width fields are cut at their first
        // space or NUL.
        String symbol = getSymbol(q.symbol_indx);
        // The callback goes to onBidQuote or onAskQuote according to isBid, which processNextMsg
        // sets from the side bits of the message.
        if (symbol == null) return;
        if (q.isBid)
            client.onBidQuote(symbol, q.timestamp, q.size,
                QuoteUtil.priceToDouble(q.priceMantissa, q.priceExponent),
                trimString(q.mmid),
                trimString(q.quoteSource), q.id);
        else
            client.onAskQuote(symbol, q.timestamp, q.size,
                QuoteUtil.priceToDouble(q.priceMantissa, q.priceExponent),
                trimString(q.mmid),
                trimString(q.quoteSource), q.id);
    }

    /*****************************************************************
     * Trade tick, forwarded to the client
     *
     * @param t trade; the object is reused for following messages
     *****************************************************************/
    protected void onTrade(Trade t)
    {
        // As with quotes, a trade whose symbol index has no name in the table produces no
        // callback.
        String symbol = getSymbol(t.symbol_indx);
        if (symbol == null)
            return;

        client.onTradeTick(symbol, t.size,
                QuoteUtil.priceToDouble(t.priceMantissa, t.priceExponent),
                t.totalVolume,
                trimString(t.exchangeId),
                trimString(t.quoteSource), t.timestamp,
                t.tradeType);
    }

    protected void onModifyExecution(Quote q, Trade t) {
        // The quote half of an execution is forwarded only when the session is neither trades-only
        // nor aggregated and, in top-of-book mode, only when the quote is flagged top of book; the
        // trade half is always passed on.
        if((!topOfBookSession || q.isTopOfBook)
            && !aggregatedBookSession
            && !tradesOnlySession)
            onQuote(q);

        onTrade(t);
    }

    protected void onOrderReplace(Quote oldOrder, Quote newOrder) {
        // The old order d is forwarded first with size 0 and the old id and price, then the new
        // order; in top-of-book mode only the new order is sent.
        if(!topOfBookSession)
            onQuote(oldOrder);
        onQuote(newOrder);
    }

    /*****************************************************************
     * Market imbalance
     *
     * The MarketImbalance object is reused for following messages.
     *
     * @param marketImbalance market imbalance data
     *****************************************************************/
    protected void onMarketImbalance(MarketImbalance  marketImbalance) {

    }

    /**
     * Empty hooks that processNextMsg calls after decoding each message type; subclasses that want
     * this data override them, and the objects passed in are reused for later messages.
     */
    protected void onOptionAttributes(OptionAttributes optionAttributes) {
    }
    /**
     * feedSpecificData is a new array for each 'Y' message, sized to the bytes left after the
     * header and common fields.
     */
    protected void onSecurityDefinition(SecurityDefinitionHeader header,
            SecurityDefinitionCommonData common, byte [] feedSpecificData) {}

    /**
     * original holds the trade as first reported and modified holds the new price, size, timestamp
     * and total volume.
     */
    protected void onTradeMod(Trade original, Trade modified) {

    }

    /**
     * Called for each 'N' message after SymbolStatus has been filled in.
     */
    protected void onSymbolStatus(SymbolStatus symbolStatus) {

    }

    /**
     * Called after processNextMsg has already added featureCode to enabledFeatures when response
     * is SUCCESS, so an override sees the updated feature set.
     */
    protected void onFeatureControlResponse(int featureCode, int response) {}

    /**
     * Called for each 'J' message with the reused Index object.
     */
    protected void onIndex(Index index) {}

    /**
     * Called for each 'C' message with the reused SpreadDefinition object.
     */
    protected void onSpreadDefinition(SpreadDefinition spread) {}

    /**
     * Receives the data of a 'T' control message; cntrlMsg may be longer than msgLen because the
     * buffer is reused, so only its first msgLen bytes belong to this message.
     */
    void onLimeqControlMessage(String qsid, int messageType,
            byte [] cntrlMsg, int msgLen)
    {
    	switch (messageType) {
    	default:
    	}
    }


    /**
     * One reused instance holds each trade; the fixed-size arrays match the wire field widths that
     * populateCommonTrade and the 'W' and 'Z' cases copy into.
     */
    protected class Trade {
        public int  symbol_indx;
        public int size;
        public int priceMantissa;
        public byte priceExponent;
        public int totalVolume;
        public byte[] exchangeId = new byte[5];
        public byte[] quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
        public long timestamp;
        public String tradeType;
        public byte [] tradeProperties = new byte[4];
        public int tradeId;
        public boolean isHigh;
        public boolean isLow;
        public boolean isCancelled;
        public boolean isCorrected;
        public boolean isPreviousSessionLastTrade;
        public byte [] exchangeOrderId = new byte[ILimeQDef.EXCHANGE_ORDER_ID_LEN];
        public byte [] buyerId = new byte[ILimeQDef.BROKER_ID_BUYER_LEN];
        public byte [] sellerId = new byte[ILimeQDef.BROKER_ID_SELLER_LEN];
    }


    /**
     * Reused holder for quote fields; resetObject clears it before the next message unless a
     * callback is still waiting for the boundary.
     */
    protected class Quote {
        public boolean isBid;
        public int symbol_indx;
        public long id;
        public int size;
        public int priceMantissa;
        public byte priceExponent;
        public byte[] mmid = new byte[ILimeQDef.MMID_LEN];
        public byte[] quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
        public long timestamp;
        public byte quoteProperties;
        public boolean isTopOfBook;
        public boolean isNBBO;
        public boolean isAggregatedByPrice;
        public byte [] exchangeOrderId = new byte[ILimeQDef.EXCHANGE_ORDER_ID_LEN];
    }

    /**
     * code holds either an ALERT_* value chosen in processNextMsg or, with the pass-through flag,
     * the raw state byte from the message.
     */
    protected class QuoteAlert {
        public int symbolIndex;
        int timestamp;
        public byte[] quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
        public int code;
        /**
         * Copied unchanged from the message; compare it with the SHORT_SALE_RESTRICTION_* bytes.
         */
        public byte shortSaleRestrictionIndicator;
    }

    /**
     * Alerts for unmapped symbol indices are dropped, and the message text passed to the client is
     * always empty.
     */
    protected void onQuoteAlert(QuoteAlert alert) {
        String s = getSymbol(alert.symbolIndex);
        if(s == null)
            return;

        client.onQuoteAlert(s,
                trimString(alert.quoteSource), alert.code, "");
    }

    /**
     * Writes str followed by zero bytes so that the field takes exactly maxLen bytes: a
     * 6-character value with a limit of N gets N - 6 zero bytes.
     */
    private void writeString(ByteBuffer buf, String str, int maxLen)
            throws IOException
    {
        buf.put(str.getBytes());
        // A str longer than maxLen makes the length negative and put throws, which is why login
        // checks the lengths first.
        buf.put(padByteBuf, 0, maxLen - str.length());
    }

    /**
     * Returns the bytes before the first space or NUL, so a field {'A','B',0,0} gives "AB" and a
     * field starting with a space gives an empty string.
     */
    static final String trimString(byte [] b) {
        int i=0;
        // The loop body is empty; the loop only advances i to the first terminator or to the end
        // of the array.
        for (i=0; i<b.length && b[i] != ' ' && b[i] != 0; i++);
        return new String(b,0,i);
    }
    /**
     * Returns a new array on each call; with fewer than len bytes remaining, get throws
     * BufferUnderflowException and nothing is consumed.
     */
    private final byte[] readBytes(int len) throws BufferUnderflowException {
        byte[] bytes = new byte[len];
        inputBuffer.get(bytes, 0, len);
        return bytes;
    }

    private String readStringIgnoreSpaces(int len) throws IOException {
        int read = 0;
        int i=0;
        inputBuffer.get(strByteBuf, 0, len);

        for (i=0; i < read && strByteBuf[i] != 0x20; i++);
        return new String(strByteBuf, 0, i);
    }

    /**
     * Reads a field whose text fills its whole width.
     */
    private String readString(int len) throws IOException {
        return readString(len, len);
    }

    /**
     * Consumes the full fixed-width field of fieldLen bytes but builds the string from only the
     * first len, so the buffer lands at the next field either way; the book rebuild case reads a
     * short symbol from a SYMBOL_LEN field this way.
     */
    private String readString(int len, int fieldLen) throws IOException {
        inputBuffer.get(strByteBuf, 0, fieldLen);
        return new String(strByteBuf, 0, len);
    }

    /**
     * Tries a logout when the object is finalized while still logged in; errors from it do not
     * stop super.finalize from running.
     */
    protected void finalize() throws Throwable
    {
        try {
            if(loggedIn())
                logout();
        } finally {
            super.finalize();
        }
    }

    /**
     * Lookup tables for decode_nyou_quote_data, indexed by bit fields of the encoded byte.
     */
    private byte[] nyou_quote_conditions = { ' ', 'E', 'F', 'U', 'W' };
    private byte[] nyou_trading_status = { 'P', 'O', 'C', 'H'};
    interface IQuoteDataNYOU
    {
        public static final byte QUOTE_CONDITIONS = 0;
        public static final byte TRADING_STATUS = 1;
    }

    /**
     * Returns 0 for an unknown type and for an index past the end of its table.
     */
    byte decode_nyou_quote_data(byte encoded_data, byte type) {
        if(type == IQuoteDataNYOU.QUOTE_CONDITIONS)
        {
            // Bits 0-2 index nyou_quote_conditions, so values 5 to 7 fall past its five entries
            // and give 0.
            byte encoded_quote_condition =
                    (byte)(encoded_data & 0x07);
            if(encoded_quote_condition >= nyou_quote_conditions.length)
                return 0;

            return nyou_quote_conditions[encoded_quote_condition];
        }
        else if(type == IQuoteDataNYOU.TRADING_STATUS)
        {
            // Bits 3-5 are masked and shifted down to index nyou_trading_status, and values 4 to 7
            // give 0.
            byte encoded_trading_status =
                    (byte)((encoded_data & 0x38) >> 3);
            if(encoded_trading_status >= nyou_trading_status.length)
                return 0;

            return nyou_trading_status[encoded_trading_status];
        }

        return 0;
    }

    /**
     * Fills all four slots of sales_conditions from the four nibbles of e0 and e1, each through
     * its own table; a nibble with no case writes '\r' to its slot and makes the result false, but
     * the other slots are still filled.
     */
    static boolean decodeSiacSaleCond(int e0, int e1, byte [] sales_conditions) {
        // e0 low nibble goes to slot 0, e0 high nibble to slot 1, e1 low nibble to slot 2, and e1
        // high nibble to slot 3; masking first keeps sign-extended byte values in range.
        int nibble_0 = e0 & 0xF;
        int nibble_1 = (e0 & 0xF0) >>> 4;

        int nibble_2 = e1 & 0xF;
        int nibble_3 = (e1 & 0xF0) >>>4;

        boolean res = true;

        switch(nibble_0)
        {
            case 0x0B:
                sales_conditions[0] = 'R';
                break;
            case 0x0C:
                sales_conditions[0] = 'N';
                break;
            case 0x0D:
                sales_conditions[0] = 'C';
                break;
            case 0x0E:
                sales_conditions[0] = ' ';
                break;
            case 0x0F:
                sales_conditions[0] = '@';
                break;
            default:
                sales_conditions[0] = '\r';
                res = false;
        };

        switch(nibble_1)
        {
            case 0x07:
                sales_conditions[1] = '9';
                break;
            case 0x08:
                sales_conditions[1] = '8';
                break;
            case 0x09:
                sales_conditions[1] = '7';
                break;
            case 0x0A:
                sales_conditions[1] = '6';
                break;
            case 0x0B:
                sales_conditions[1] = '5';
                break;
            case 0x0C:
                sales_conditions[1] = '4';
                break;
            case 0x0D:
                sales_conditions[1] = 'O';
                break;
            case 0x0E:
                sales_conditions[1] = 'F';
                break;
            case 0x0F:
                sales_conditions[1] = ' ';
                break;
            default:
                sales_conditions[1] = '\r';
                res = false;
        };

        switch(nibble_2)
        {
            case 0x0B:
                sales_conditions[2] = 'Z';
                break;
            case 0x0C:
                sales_conditions[2] = 'U';
                break;
            case 0x0D:
                sales_conditions[2] = 'T';
                break;
            case 0x0E:
                sales_conditions[2] = 'L';
                break;
            case 0x0F:
                sales_conditions[2] = ' ';
                break;
            default:
                sales_conditions[2] = '\r';
                res = false;
        };

        switch(nibble_3)
        {
            case 0x06:
                sales_conditions[3] = 'X';
                break;
            case 0x07:
                sales_conditions[3] = 'Q';
                break;
            case 0x08:
                sales_conditions[3] = 'P';
                break;
            case 0x09:
                sales_conditions[3] = 'K';
                break;
            case 0x0A:
                sales_conditions[3] = 'I';
                break;
            case 0x0B:
                sales_conditions[3] = 'H';
                break;
            case 0x0C:
                sales_conditions[3] = 'G';
                break;
            case 0x0D:
                sales_conditions[3] = 'E';
                break;
            case 0x0E:
                sales_conditions[3] = 'B';
                break;
            case 0x0F:
                sales_conditions[3] = ' ';
                break;
            default:
                sales_conditions[3] = '\r';
                res = false;
        };

        return res;
    }

    /**
     * Returns the number of readable bytes if at least len are buffered, 0 if fewer are available
     * even after an optional socket read, and -1 when the socket has reached end of stream.
     */
    private int getInputData(int len, boolean readFromSock) throws IOException {
        // Data already buffered is used without touching the socket.
        if (inputBuffer.remaining() >= len)
            return inputBuffer.remaining();
        if (readFromSock) {
            // compact moves the unread bytes to the front and switches to fill mode, so the read
            // appends behind them; it also drops any mark.
            inputBuffer.compact();
            if (quoteServerSc.read(inputBuffer)<0)
                return -1;
            // flip returns the buffer to read mode from the first unread byte; a non-blocking read
            // that got 0 bytes leaves the contents as they were.
            inputBuffer.flip();
        }
        // Example: 2 bytes buffered and len equal to the header size gives 0, so the caller waits
        // for more data without consuming anything.
        return (inputBuffer.remaining() < len) ? 0 : inputBuffer.remaining();
    }

    // convenience method to make sure at least one message is in inputBuffer
    // before processing it
    private int getNextMsg(boolean readFromSock) throws IOException {
        // Makes sure a whole message is buffered: first the header, then peeks its length and asks
        // for that many bytes, which may mean a second socket read in the same call.
        int len = getInputData(ILimeQDef.HEADER_SIZE, readFromSock);
        if (len<ILimeQDef.HEADER_SIZE) return len;
        // The mark and reset leave the length field unread, so processNextMsg can read the header
        // again from the start of the message.
        inputBuffer.mark();
        short msg_len = inputBuffer.getShort();
        inputBuffer.reset();
        // A length shorter than the header could never advance the buffer, so it is turned into an
        // IOException, which makes processNextMsg end the session.
        if (msg_len < ILimeQDef.HEADER_SIZE)
            throw new IOException("Invalid message length " + msg_len);

        // msg_len counts the header too, so this asks for the complete message.
        return getInputData(msg_len, readFromSock);
    }

    // data structures instantiated to process next message
    private Trade t = new Trade();
    /**
     * These objects outlive a single processNextMsg call because optional-field messages that
     * follow a main message write into them before the deferred callback runs.
     */
    private Quote q = new Quote();
    /**
     * d holds the old order of a 'D' replace, and q holds the new one.
     */
    private Quote d = new Quote();
    private QuoteAlert qa = new QuoteAlert();
    private MarketImbalance mi = new MarketImbalance();
    private OptionAttributes oa = new OptionAttributes();
    private SecurityDefinitionHeader securityDefinitionHeader = new SecurityDefinitionHeader();
    private SecurityDefinitionCommonData securityDefinitionCommonData = new SecurityDefinitionCommonData();
    /**
     * Holds the corrected values of a 'Z' trade modification while t keeps the original trade.
     */
    private Trade modifiedTrade = new Trade();
    private SymbolStatus symbolStatus = new SymbolStatus();
    private Index index = new Index();
    private SpreadDefinition spread = new SpreadDefinition();
    /**
     * Grows on demand to the largest 'Q' control data seen and is never shrunk.
     */
    private byte[] commonData = null;
    /**
     * Scratch space for an exchange order id before it is copied into the objects that lastMsgType
     * selects.
     */
    private byte [] tmpExchangeOrderId = new byte[ILimeQDef.EXCHANGE_ORDER_ID_LEN];

    /**
     * Bytes still buffered after the last message taken; processNextMsg reads the socket only when
     * this is 0, so messages already buffered are consumed before any new read.
     */
    private int bytesAvail = 0;
    /**
     * Counts messages handled, including the login reply but not 'Q' control messages; login
     * resets it.
     */
    private int totalMessages = 0;

    private static final int QUOTE_SOURCE_OFFSET = 1;
    private static final int NUMBER_OF_SYMBOLS_OFFSET = 5;
    private static final int SYMBOL_LIST_OFFSET = 9;
    private static final int MAX_EQUITY_SYMBOLS = 16384;
    private static final int MAX_SYMBOLS = 2097152;

    /**
     * @return total number of messages read from quote server.
     */
    public int getTotalMessagesReceived() {return totalMessages;}

    /**
     * Id of the last main message, one below OPTIONAL_FIELDS_BOUNDARY; it chooses which objects
     * the next call resets, which callback issueDelayedCallback runs, and which objects an order
     * id message fills; 0 means nothing to reset.
     */
    private short lastMsgType = 0;
    /**
     * True while a main message's callback is held back for its optional fields; while set,
     * processNextMsg does not reset the shared objects.
     */
    private boolean waitingForBoundary = false;

    /**
     * Bitwise OR of the feature codes the server confirmed with SUCCESS in a 'G' message; login
     * clears it, so features must be confirmed again in each session.
     */
    private int enabledFeatures = 0;

    /**
     * Clears all five flags first because t is reused, so a flag from an earlier trade cannot
     * carry over.
     */
    private void setTradeFlags(Trade t, byte tradeFlags) {
        // initialize flags
        t.isPreviousSessionLastTrade =
            t.isCorrected =
            t.isCancelled =
            t.isLow =
            t.isHigh = false;

        // Each flag is set from its own bit, so several can be true at once.
        if((tradeFlags & ITradeMsgFlags.HIGH_TICK) != 0)
            t.isHigh = true;
        if((tradeFlags & ITradeMsgFlags.LOW_TICK) != 0)
            t.isLow = true;
        if((tradeFlags & ITradeMsgFlags.CANCELLED) != 0)
            t.isCancelled = true;
        if((tradeFlags & ITradeMsgFlags.CORRECTED) != 0)
            t.isCorrected = true;
        if((tradeFlags & ITradeMsgFlags.PREVIOUS_SESSION_LAST_TRADE) != 0)
            t.isPreviousSessionLastTrade = true;
    }

    /**
     * Runs the callback that shouldIssueCallback held back for lastMsgType, using the objects as
     * the optional-field messages left them, then clears the waiting state so the next message may
     * reset them.
     */
    private void issueDelayedCallback() {
        switch(lastMsgType) {
            case 'T': // trade tick
                onTrade(t);
                break;
            case 'W': // execution publish
                onModifyExecution(q, t);
                break;
            case 'A': // quote publish
                onQuote(q);
                break;
            case 'D': // order replace
                onOrderReplace(d, q);
                break;
            case 'Z': // trade modification
                onTradeMod(t, modifiedTrade);
                break;
            default:
                // Any other lastMsgType fails the assertion only when assertions are enabled;
                // otherwise no callback runs and waiting is still cleared.
                assert(false);
        }
        waitingForBoundary = false;
    }

    /**
     * Returns false, so the callback is held back, for quote, trade, execution, replace and
     * trade-modification messages when ORDER_VISIBILITY is confirmed, and for trade ticks when
     * BROKER_IDS is confirmed; other messages always get their callback at once.
     */
    private boolean shouldIssueCallback(short msgType) {
        boolean ret = true;
        // The ORDER_VISIBILITY test covers every message type that can carry an exchange order id
        // in a following optional message.
        if((enabledFeatures & FeatureControlCode.ORDER_VISIBILITY) != 0) {
            if (msgType == 'A' || msgType == 'T' || msgType == 'W' ||
                msgType == 'D' || msgType=='Z') {

                ret = false;
            }
        }
        // Broker ids are attached only to trade ticks, so only 'T' is held back for this feature.
        if((enabledFeatures & FeatureControlCode.BROKER_IDS) != 0) {
            if (msgType == 'T')
                ret = false;
        }

        return ret;
    }

    /**
     * Clears the fields a message fills in so that values from the last message cannot show
     * through fields the next one leaves alone.
     */
    private void resetObject(Quote q) {
        // message fields
        q.isBid = false;
        q.symbol_indx = 0;
        q.id = 0;
        q.size = 0;
        q.priceMantissa = 0;
        q.priceExponent = 0;
        Arrays.fill(q.mmid, (byte)0);
        Arrays.fill(q.quoteSource, (byte)0);
        q.timestamp = 0;
        q.quoteProperties = 0;

        // callback fields
        q.isAggregatedByPrice = false;
        q.isTopOfBook = false;
        // optional
        Arrays.fill(q.exchangeOrderId, (byte)0);
    }

    /**
     * Same purpose as the Quote version; t and modifiedTrade are both cleared this way after a 'Z'
     * message.
     */
    private void resetObject(Trade t) {
        // message fields
        t.symbol_indx = 0;
        t.size = 0;
        t.priceMantissa = 0;
        t.priceExponent = 0;
        t.totalVolume = 0;
        Arrays.fill(t.exchangeId, (byte)0);
        Arrays.fill(t.quoteSource, (byte)0);
        t.timestamp = 0;
        t.tradeType = null;
        Arrays.fill(t.tradeProperties, (byte)0);
        t.tradeId = 0;
        // callback fields
        t.isPreviousSessionLastTrade = false;
        t.isCorrected = false;
        t.isCancelled = false;
        t.isLow = false;
        t.isHigh = false;
        // optional fields
        Arrays.fill(t.exchangeOrderId, (byte)0);
        Arrays.fill(t.buyerId, (byte)0);
        Arrays.fill(t.sellerId, (byte)0);
    }

    /**
     * Processes the next available message 
     * @return number of bytes still available in the input buffer
     * */
    int processNextMsg()
    {
        // Handles at most one message per call and returns the number of bytes still buffered, so
        // the caller can keep calling while the result is above 0 to drain the buffer without new
        // socket reads.
        int msg_len = 0;
        try {
            // The socket is read only when nothing was left over from the last call; otherwise
            // messages already buffered are handled first.
            boolean readFromSock = bytesAvail == 0;

            // reset only if completed previous msg callback
            if (!waitingForBoundary) {
                // Resetting at the start of the next call, instead of after the callback, keeps
                // the objects intact while optional-field messages for the last message arrive;
                // the reset is skipped entirely while a callback is still deferred.
                switch(lastMsgType) {
                case 'T': // trade tick
                    resetObject(t);
                    break;
                case 'A': // quote publish
                    resetObject(q);
                    break;
                case 'W': // execution publish
                    resetObject(q);
                    resetObject(t);
                    break;
                case 'D': // order replace
                    resetObject(q);
                    resetObject(d);
                    break;
                case 'Z': // trade modification
                    resetObject(t);
                    resetObject(modifiedTrade);
                    break;
                default:
                    // do not reset the objects
                    break;
                }
            }
            // Returns the count of buffered bytes when a whole message is present, 0 when it is
            // incomplete, or -1 at end of stream.
            bytesAvail = getNextMsg(readFromSock);
            // End of stream becomes an IOException so the catch block below reports it and ends
            // the session.
            if (bytesAvail<0)
                throw new IOException("Quote Server disconnected");
            // An incomplete message is left in the buffer for a later call; no position has been
            // moved.
            if (bytesAvail == 0) return bytesAvail;

            // at least 1 message available in inputBuffer
            inputBuffer.mark();

            // The mark is set at the start of the message so that, after the switch, reset plus
            // msg_len skips exactly this message whatever the case read, including unknown ids and
            // trailing fields the decoder does not read.
            msg_len = inputBuffer.getShort();

            // The mask makes ids 0x80 and above positive, so the comparisons with
            // OPTIONAL_FIELDS_BOUNDARY work for them.
            short msg_id = (short)(inputBuffer.get() & 0xFF);
            // Example: 100 bytes buffered and a 40-byte message leave bytesAvail at 60, so the
            // next call handles the following message without a socket read.
            bytesAvail -= msg_len;

            // A new main message while a callback is still deferred means the boundary never came,
            // so the old callback is delivered with an error before this message overwrites the
            // shared objects.
            if (waitingForBoundary && msg_id < IPacketIdList.OPTIONAL_FIELDS_BOUNDARY ) {
                client.onQuoteSystemApiError(quoteSourceId, INVALID_MESSAGE, "waiting for boundary but did not receive it. last msg type = " + lastMsgType);
                issueDelayedCallback();
            }

            switch(msg_id)
            {
            case 'A': // quote publish
            {
                // The low two bits hold the side, and only value 1 is a bid; the other three
                // values are all treated as asks.
                int orderType = inputBuffer.get() & 0x03;
                q.isBid = (orderType == 0x01);

                byte quoteFlags = inputBuffer.get();
                // Each flag is tested as its full mask, so a flag made of several bits counts only
                // when all of them are set.
                q.isTopOfBook = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_TOP_OF_BOOK) == IQuoteFlags.QUOTE_FLAGS_TOP_OF_BOOK;
                q.isNBBO = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_NBBO) == IQuoteFlags.QUOTE_FLAGS_NBBO;
                q.isAggregatedByPrice = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_PRICE_AGGR) == IQuoteFlags.QUOTE_FLAGS_PRICE_AGGR;
                q.priceExponent = inputBuffer.get();
                inputBuffer.get(); // reserved
                inputBuffer.get(q.mmid);

                q.timestamp = inputBuffer.getInt();
                q.id = inputBuffer.getInt();
                q.size = inputBuffer.getInt();
                q.priceMantissa = inputBuffer.getInt();

                inputBuffer.get(q.quoteSource);

                q.symbol_indx = inputBuffer.getInt();

                if( shouldIssueCallback(msg_id))
                    onQuote(q);
                else
                    waitingForBoundary = true;
                break;
            }
            case 'B': // Option attributes (OPRA)
            {
                // Reads the whole attribute record into oa before the index check so the buffer
                // position is consistent whichever branch is taken.
                oa.readInputBuffer(inputBuffer);
                // 0xFFFFFFFF is -1 as an int; such a record is passed to onOptionAttributes
                // without adding a symbol mapping.
                if (oa.symbolIndex != 0xFFFFFFFF) {
                    // Indices outside the symbol table are reported and the record is dropped
                    // without calling onOptionAttributes.
                    if (oa.symbolIndex < 0 || oa.symbolIndex >= symbols.capacity()) {
                        client.onQuoteSystemApiError(quoteSourceId, INVALID_MESSAGE, "Symbol index is out of range");
                        break;
                    }
                    // The OPRA name bytes become the symbol name using the platform default
                    // charset, padding included.
                    addSymbol(quoteSourceId, oa.symbolIndex, new String(oa.opraName.name));
                }
                onOptionAttributes(oa);
                break;
            }
            case 'C': // spread definition
                // The spread record is decoded by SpreadDefinition itself, and the callback gets
                // the reused object.
                spread.readInputBuffer(inputBuffer);
                onSpreadDefinition(spread);
                break;
            case 'D':
            {
                // Same side encoding as 'A': value 1 is a bid; the new order's fields follow in q.
                int orderReplaceType = inputBuffer.get() & 0x03;
                q.isBid = (orderReplaceType == 1);

                byte quoteFlags = inputBuffer.get();
                q.isTopOfBook = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_TOP_OF_BOOK) == IQuoteFlags.QUOTE_FLAGS_TOP_OF_BOOK;
                q.isNBBO = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_NBBO) == IQuoteFlags.QUOTE_FLAGS_NBBO;
                q.isAggregatedByPrice = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_PRICE_AGGR) == IQuoteFlags.QUOTE_FLAGS_PRICE_AGGR;
                q.priceExponent = inputBuffer.get();
                q.quoteProperties = inputBuffer.get();
                inputBuffer.get(q.mmid);

                q.timestamp = inputBuffer.getInt();
                q.id = inputBuffer.getInt();
                q.size = inputBuffer.getInt();
                q.priceMantissa = inputBuffer.getInt();

                inputBuffer.get(q.quoteSource);

                q.symbol_indx = inputBuffer.getInt();

                // old order
                d.isBid = q.isBid;
                // The old order copies side, flags, time and symbol from the new one and gets size
                // 0; only its id, price and properties come from the trailing bytes of the
                // message.
                d.isTopOfBook = q.isTopOfBook;
                d.isAggregatedByPrice = q.isAggregatedByPrice;
                d.timestamp = q.timestamp;
                // isNBBO is not copied into d, so it keeps whatever value it had before.
                d.size = 0;
                d.symbol_indx = q.symbol_indx;
                // These two lines make d share q's arrays, so later writes to q.quoteSource or
                // q.mmid, including resets, also change d.
                d.quoteSource = q.quoteSource;
                d.mmid = q.mmid;
                // The old order's id, price and properties follow after the new order's symbol
                // index.
                d.id = inputBuffer.getInt();
                d.priceMantissa = inputBuffer.getInt();
                d.priceExponent = inputBuffer.get();
                d.quoteProperties = inputBuffer.get();

                // onOrderReplace gets d before q; in top-of-book mode it forwards only q.
                if( shouldIssueCallback(msg_id))
                    onOrderReplace(d, q);
                else
                    waitingForBoundary = true;
                break;
            }
            // 'E' (the login reply type) and 'H' are consumed by the skip after the switch without
            // any action.
            case 'E':
            case 'H':
                break;
            case 'G': { // feature control response
                // Skips one byte before the feature code.
                inputBuffer.get();
                // A feature code in the short range is sign-extended to int, which does not affect
                // the single-bit codes in FeatureControlCode.
                int featureCode = inputBuffer.getShort();
                byte response = inputBuffer.get();
            	// Only a SUCCESS response adds the code to enabledFeatures; the hook is called for
            	// every response.
            	if (response == FeatureControlCode.SUCCESS)
            		enabledFeatures |= featureCode;
            	onFeatureControlResponse(featureCode, response);

                break;
            }
            case 'I':
                mi.readInputBuffer(inputBuffer);
                onMarketImbalance(mi);
                break;
            case 'J':
            	index.readInputBuffer(inputBuffer);
                onIndex(index);
                break;
            case 'N':
                symbolStatus.readInputBuffer(inputBuffer);
                onSymbolStatus(symbolStatus);
                break;
            case 'P': // subscription error
            {
                // Error codes with no case produce no callback, but quoteSourceId is still
                // updated.
                int error_code = inputBuffer.get();
                // The quote source of this message replaces quoteSourceId, so later error
                // callbacks name it.
                quoteSourceId = trimString(readBytes(ILimeQDef.QUOTE_SOURCE_NAME_LEN));
                // send onQuoteSystemApiError
                switch(error_code)
                {
                case 'L':
                    client.onQuoteSystemApiError(quoteSourceId, LOAD_ALLOCATION_EXCEEDED, "Load allocation exceeded"); break;
                case 'M':
                    client.onQuoteSystemApiError(quoteSourceId, MAX_NUMBER_OF_CLIENTS_EXCEEDED, "Maximum number of clients exceeded"); break;
                case 'Q':
                    client.onQuoteSystemApiError(quoteSourceId, QUOTE_SOURCE_NOT_FOUND, "Quote source not found"); break;
                case 'A':
                    client.onQuoteSystemApiError(quoteSourceId, LICENSE_ALLOCATION_EXCEEDED, "License allocation exceeded"); break;
                case 'N':
                    client.onQuoteSystemApiError(quoteSourceId, NO_LICENSE, "No license"); break;
                case 'I':
                    client.onQuoteSystemApiError(quoteSourceId, LICENSE_IP_VALIDATION_FAILED, "License IP address validation failed"); break;
                case 'D':
                    client.onQuoteSystemApiError(quoteSourceId, SUBSCRIBE_ALL_DISABLED, "Subscribe all disabled"); break;
                }
                break;
            }
            case 'Q': // quote server control message
            {
                // Control message layout: code byte, quote source, 2-byte data length, 2-byte
                // subtype, then the data itself, which only code 'T' uses.
                byte messageCode = inputBuffer.get();
                quoteSourceId = trimString(readBytes(ILimeQDef.QUOTE_SOURCE_NAME_LEN));
                // Read as a signed short, so a length of 0x8000 or more becomes negative and the
                // 'T' check rejects it.
                int commonDataLen = inputBuffer.getShort();
                int subType = inputBuffer.getShort();
                switch (messageCode) {
                case 'B':
                    client.onQuoteStreamConnectionStatus(quoteSourceId, QUOTE_SERVER_CONNECTED, "");
                    break;
                case 'C':
                    client.onQuoteStreamConnectionStatus(quoteSourceId, QUOTE_STREAM_CONNECTED, "");
                    break;
                // The server ended the session: shutdown reports the disconnection while the state
                // is not logged out, and loginStatus then marks logged out and wakes joinReceiver.
                case 'E':
                    shutdown();
                    loginStatus(LS_LOGGED_OUT);
                    break;
                case 'S':
                    client.onQuoteStreamConnectionStatus(quoteSourceId, QUOTE_STREAM_POSSIBLE_SLOWDOWN, "");
                    break;
                case 'T':
                    // The length must be non-negative and no more than msg_len less 12, so the
                    // copy below stays inside this message.
                    if (commonDataLen < 0 || commonDataLen > msg_len - 12) {
                        client.onQuoteSystemApiError(quoteSourceId, INVALID_MESSAGE, "Invalid control message length");
                        break;
                    }
                    // The array is reallocated only when it is missing or too short, so hook
                    // implementations see a reused buffer.
                    if (commonData == null || commonData.length < commonDataLen)
                        commonData = new byte[commonDataLen];
                    // Copies exactly commonDataLen bytes; any bytes left in the message are
                    // skipped by the code after the switch.
                    inputBuffer.get(commonData, 0, commonDataLen);
                    onLimeqControlMessage(quoteSourceId, subType, commonData, commonDataLen);
                    break;
                case 'X':
                    client.onQuoteStreamConnectionStatus(quoteSourceId, QUOTE_STREAM_DISCONNECTED, "");
                    break;
                default:
                    break;
                }
                break;
            }
            case 'R': // book rebuild
            {
                // flag bit 0 is the action, bit 1 is the valid-symbol flag, and bits 2-7 hold the
                // symbol length.
                byte flag = inputBuffer.get();
                int action = flag & 1;
                int validSymbol = flag & 2;
                // The byte is sign-extended before >>> 2, so when bit 7 is set the narrowed result
                // is negative and the range check below rejects it; flag 0x0D gives action 1 and
                // length 3.
                byte symbolLen = (byte)(flag >>> 2);
                quoteSourceId = trimString(readBytes(ILimeQDef.QUOTE_SOURCE_NAME_LEN));
                int symbol_index = inputBuffer.getInt();
                // The symbol field itself is always SYMBOL_LEN bytes, so a longer length could not
                // come from it.
                if (symbolLen < 0 || symbolLen > ILimeQDef.SYMBOL_LEN) {
                    client.onQuoteSystemApiError(quoteSourceId, INVALID_MESSAGE, "Symbol length is out of range");
                    break;
                }
                // Consumes the whole SYMBOL_LEN field but keeps only symbolLen bytes.
                String symbol = readString(symbolLen, ILimeQDef.SYMBOL_LEN);
                // On start, the index-to-name mapping is stored before the client is told, so
                // quotes that follow can be resolved; on completion no mapping is changed and no
                // index check is done.
                if (action == IBookRebuildAction.BOOK_REBUILD_STARTED) {
                    if (symbol_index < 0 || symbol_index >= symbols.capacity()) {
                        client.onQuoteSystemApiError(quoteSourceId, INVALID_MESSAGE, "Symbol index is out of range");
                        break;
                    }
                    addSymbol(quoteSourceId, symbol_index, symbol);
                    client.onQuoteBookRebuildStarted(symbol, quoteSourceId);
                } else
                    client.onQuoteBookRebuildComplete(symbol, quoteSourceId);
                break;
            }
            case 'T':
            {
                // Reads the fields that 'T' and 'Z' messages share into t; the tick-specific
                // fields follow.
                populateCommonTrade(t, inputBuffer);

                // 'T' tick specific fields
                t.totalVolume = inputBuffer.getInt();

                // setTradeFlags turns this byte into the five boolean flags of t.
                byte statusFlags = inputBuffer.get();

                setTradeFlags(t, statusFlags);


                if( shouldIssueCallback(msg_id))
                    onTrade(t);
                else
                    waitingForBoundary = true;
                break;
            }
            case 'W': //  execution publish
            {
                // Only the low two bits carry the execution side; the value is applied after the
                // trade fields are read.
                int modExecType = inputBuffer.get() & 0x03;

                byte quoteFlags = inputBuffer.get();
                q.isTopOfBook = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_TOP_OF_BOOK) == IQuoteFlags.QUOTE_FLAGS_TOP_OF_BOOK;
                q.isNBBO = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_NBBO) == IQuoteFlags.QUOTE_FLAGS_NBBO;
                q.isAggregatedByPrice = (quoteFlags & IQuoteFlags.QUOTE_FLAGS_PRICE_AGGR) == IQuoteFlags.QUOTE_FLAGS_PRICE_AGGR;

                q.priceExponent = inputBuffer.get();

                byte additional_properties = inputBuffer.get();
                // The same properties byte goes to the quote and to the first trade property slot;
                // the other three trade slots keep their reset value of zero.
                q.quoteProperties = additional_properties;
                t.tradeProperties[0] = additional_properties;

                inputBuffer.get(q.mmid);
                // Copies MMID_LEN bytes of the quote's MMID into the trade's 5-byte exchangeId, so
                // the trade reports the same participant.
                System.arraycopy(q.mmid, 0, t.exchangeId, 0, ILimeQDef.MMID_LEN);

                q.timestamp = inputBuffer.getInt();
                // The quote and the trade share one timestamp, one quote source and one symbol
                // index.
                t.timestamp = q.timestamp;
                q.id = inputBuffer.getInt();
                q.size = inputBuffer.getInt();
                q.priceMantissa = inputBuffer.getInt();

                inputBuffer.get(q.quoteSource);
                System.arraycopy(q.quoteSource, 0, t.quoteSource, 0, ILimeQDef.QUOTE_SOURCE_NAME_LEN);

                q.symbol_indx = inputBuffer.getInt();
                t.symbol_indx = q.symbol_indx;

                // trade specific fields
                t.totalVolume = inputBuffer.getInt();
                // The trade's own size and price come after the total volume and may differ from
                // the quote's.
                t.size = inputBuffer.getInt();
                t.priceMantissa = inputBuffer.getInt();
                t.priceExponent = inputBuffer.get();
                byte tradeFlags = inputBuffer.get();
                setTradeFlags(t, tradeFlags);

                // Skips the two reserved bytes through a throwaway array.
                readBytes(2); // reserved

                t.tradeId = inputBuffer.getInt();

                // Side 1 makes the quote a bid and the trade a SELL; side 2 makes an ask and a
                // BUY; any other value leaves isBid as it was and gives an empty trade type.
                switch (modExecType) {
                case 1:
                    q.isBid = true;
                    t.tradeType = "SELL";
                    break;
                case 2:
                    q.isBid = false;
                    t.tradeType = "BUY";
                    break;
                default:
                    t.tradeType = "";
                };

                if( shouldIssueCallback(msg_id))
                    onModifyExecution(q, t);
                else
                    waitingForBoundary = true;
                break;
            }
            case 'X': // quote alert / trading status
            {
                // Alert layout: state byte, timestamp, symbol index, quote source, flags, short
                // sale indicator, two reserved bytes.
                byte haltedState = inputBuffer.get();
                qa.code = haltedState;

                qa.timestamp = inputBuffer.getInt();
                qa.symbolIndex = inputBuffer.getInt();
                inputBuffer.get(qa.quoteSource);

                // Read as a signed byte into an int; only the FLAG_PASS_THROUGH_STATE bit is
                // tested.
                int flags = inputBuffer.get();
                qa.shortSaleRestrictionIndicator = inputBuffer.get();
                inputBuffer.getShort(); // reserved
                
                // With pass-through, the raw state byte stays as the code and none of the mappings
                // below is applied.
                if((flags & ITradingActionCode.FLAG_PASS_THROUGH_STATE)!= 0) {
            		onQuoteAlert(qa);
            		break;
            	}
                
                // Each known state character maps to one ALERT_* code; the numeric codes are not
                // in the same order as the characters.
                switch(haltedState) {
                case '0':
                    qa.code = ALERT_REG_SHO_UPDATE;
                    onQuoteAlert(qa);
                    break;
                case '1':
                    qa.code = ALERT_OPENING_DELAY;
                    onQuoteAlert(qa);
                    break;
                case '2':
                    qa.code = ALERT_TRADING_HALT;
                    onQuoteAlert(qa);
                    break;
                case '3':
                    // Quotation Resumption
                    qa.code = ALERT_RESUME;
                    onQuoteAlert(qa);
                    break;
                case '4':
                    qa.code = ALERT_NO_OPEN_NO_RESUME;
                    onQuoteAlert(qa);
                    break;
                case '5':
                    qa.code = ALERT_PRICE_INDICATION;
                    onQuoteAlert(qa);
                    break;
                case '6':
                    qa.code = ALERT_TRADING_RANGE_INDICATION;
                    onQuoteAlert(qa);
                    break;
                case '7':
                    qa.code = ALERT_MARKET_IMBALANCE_BUY;
                    onQuoteAlert(qa);
                    break;
                case '8':
                    qa.code = ALERT_MARKET_IMBALANCE_SELL;
                    onQuoteAlert(qa);
                    break;
                case '9':
                    qa.code = ALERT_MARKET_ON_CLOSE_IMBALANCE_BUY;
                    onQuoteAlert(qa);
                    break;
                case 'A':
                    qa.code = ALERT_MARKET_ON_CLOSE_IMBALANCE_SELL;
                    onQuoteAlert(qa);
                    break;
                case 'C':
                    qa.code = ALERT_NO_MARKET_IMBALANCE;
                    onQuoteAlert(qa);
                    break;
                case 'D':
                    qa.code = ALERT_NO_MARKET_ON_CLOSE_IMBALANCE;
                    onQuoteAlert(qa);
                    break;
                case 'Q':
                    qa.code = ALERT_QUOTE_RESUME;
                    onQuoteAlert(qa);
                    break;

                default:
                    // An unknown state is printed and produces no callback.
                    System.out.println("Unknown trade status: " + haltedState);
                }
                break;
            }
            case 'Y': // security definition
            {
                // The header reader always reports 13 bytes and the common-data reader reports 9
                // plus any bytes it skipped; their sum is how the feed-specific tail is found.
                int bytesRead = securityDefinitionHeader.readInputBuffer(inputBuffer);
                bytesRead += securityDefinitionCommonData.readInputBuffer(inputBuffer);
                // The rest of the message body is feed-specific; with a 9-byte common part, it is
                // msg_len - 22 - HEADER_SIZE bytes.
                int feedSpecificLen = msg_len - bytesRead - ILimeQDef.HEADER_SIZE;
                if (feedSpecificLen < 0) {
                    client.onQuoteSystemApiError(quoteSourceId, INVALID_MESSAGE, "Invalid security definition length");
                    break;
                }
                // A new array is made for each message so the hook can keep it.
                byte [] feedSpecificData = new byte[feedSpecificLen];
                inputBuffer.get(feedSpecificData);
                onSecurityDefinition(securityDefinitionHeader, securityDefinitionCommonData, feedSpecificData);
                break;
            }
            case 'Z':
            {
                // t receives the trade as originally reported; the trade-modification payload
                // follows.
                populateCommonTrade(t, inputBuffer);

                // Trade modification specific fields
                t.totalVolume = 0; // update after looking at trade modification payload

                // The updated total volume belongs to the modified trade and is read before its
                // price.
                int updatedTotalVolume = inputBuffer.getInt();

                // modifiedTrade shares the original's symbol index, trade id, quote source and
                // exchange, and gets its own price, size, timestamp and volume.
                modifiedTrade.symbol_indx = t.symbol_indx;
                modifiedTrade.priceMantissa = inputBuffer.getInt();
                modifiedTrade.priceExponent = inputBuffer.get();

                readBytes(3); // reserved

                modifiedTrade.size = inputBuffer.getInt();
                modifiedTrade.timestamp = inputBuffer.getInt();

                // The total volume read earlier is stored here so the original trade keeps its
                // zeroed total.
                modifiedTrade.totalVolume = updatedTotalVolume;

                // clone gives modifiedTrade its own arrays, so resetting or refilling t does not
                // change it; resetObject later fills these arrays in place.
                modifiedTrade.quoteSource = t.quoteSource.clone();
                modifiedTrade.exchangeId = t.exchangeId.clone();
                modifiedTrade.tradeId = t.tradeId;
                // The modified trade has an empty trade type rather than the side read into t.
                modifiedTrade.tradeType = "";
                
                if( shouldIssueCallback(msg_id))
                    onTradeMod(t, modifiedTrade);
                else
                    waitingForBoundary = true;
                break;
            }

            // The boundary closes the optional fields of the last main message and delivers its
            // deferred callback; a boundary with no deferred callback still calls
            // issueDelayedCallback with the current lastMsgType.
            case IPacketIdList.OPTIONAL_FIELDS_BOUNDARY:
                issueDelayedCallback();
                break;
            case IPacketIdList.OPTIONAL_EXCHANGE_ORDER_ID:{
                // exchange order id for the previous message
                inputBuffer.get(tmpExchangeOrderId);
                // The id is copied into the objects that lastMsgType selects: quote messages fill
                // q, trade ticks fill t, executions fill both, and trade modifications fill t and
                // modifiedTrade.
                if(lastMsgType == 'A' || lastMsgType == 'W') {
                	System.arraycopy(tmpExchangeOrderId, 0, q.exchangeOrderId, 0, ILimeQDef.EXCHANGE_ORDER_ID_LEN);
                }

                if(lastMsgType == 'T' || lastMsgType == 'W') {
                	System.arraycopy(tmpExchangeOrderId, 0, t.exchangeOrderId, 0, ILimeQDef.EXCHANGE_ORDER_ID_LEN);
                }

                if(lastMsgType == 'Z') {
                	System.arraycopy(tmpExchangeOrderId, 0, t.exchangeOrderId, 0, ILimeQDef.EXCHANGE_ORDER_ID_LEN);
                	System.arraycopy(tmpExchangeOrderId, 0, modifiedTrade.exchangeOrderId, 0, ILimeQDef.EXCHANGE_ORDER_ID_LEN);
                }
                
                break;
                }
            // For a replace, the old order's id is read first into d, then the new order's id into
            // q.
            case IPacketIdList.OPTIONAL_EXCHANGE_ORDER_IDS_ORDER_REPLACE: {
            		inputBuffer.get(d.exchangeOrderId);               
            		inputBuffer.get(q.exchangeOrderId);               
                break;
                }
            // Buyer and seller ids go into t, the trade a deferred trade tick callback will
            // report.
            case IPacketIdList.OPTIONAL_BROKER_IDS: {
            		inputBuffer.get(t.buyerId);               
            		inputBuffer.get(t.sellerId);               
                break;
                }
            default:
                // Unknown ids are printed; the skip after the switch still moves past the whole
                // message.
                System.out.println("Unknown message <" + (char)(msg_id & 0xff) +
                                    "> skipping " + msg_len);
                break;
            }
            // Skips to the next message from the mark, whatever this case read, so an unread tail
            // or an unknown message never misaligns the stream.
            inputBuffer.reset();
            inputBuffer.position(inputBuffer.position() + msg_len);
            // Quote server control messages are not counted in getTotalMessagesReceived. Counting
            // after the switch rather than taking one off before it keeps the count right for a
            // joinReceiver that an end of session wakes inside the switch.
            if (msg_id != 'Q')
                totalMessages++;

            // Optional-field messages do not update lastMsgType, so several of them in a row all
            // attach to the same main message.
            if (msg_id < IPacketIdList.OPTIONAL_FIELDS_BOUNDARY) lastMsgType=msg_id;

        } catch(IOException e) {
            // An I/O error while the session is still up reports IO_ERROR, closes the channel and
            // marks logged out, waking joinReceiver; when the state is already logged out the
            // error is ignored.
            if (!loggedOut()) {
                client.onQuoteSystemApiError(quoteSourceId, IO_ERROR, e.getMessage());
                shutdown();
                loginStatus(LS_LOGGED_OUT);
            }
        } catch(Throwable ex) {
            // Any other exception from decoding or from a callback is printed and does not end the
            // session.
            ex.printStackTrace();
            // A callback that threw, or a body shorter than its fields, still skips exactly this
            // message, so the next one is read from its start. A login that already emptied the
            // buffer for a new session has discarded the mark, and nothing is left to skip.
            if (msg_len > 0) {
                try {
                    inputBuffer.reset();
                    inputBuffer.position(inputBuffer.position() + msg_len);
                } catch(RuntimeException e) {
                }
            }
        }

        // After a Throwable the result is whatever bytesAvail held when the failure happened.
        return bytesAvail;
    }

    /**
     * Closes the channel, clears the buffered byte count and stops a default SessionManager;
     * callers set the logged-out state after calling it, which makes the disconnection callback
     * below fire once per session.
     */
    private void shutdown() {
        try {
            // Closing the channel ends its registration with any selector, so no further reads
            // arrive for this session.
            quoteServerSc.close();
            bytesAvail = 0;
            // A caller-supplied manager is left running, since it may serve other API instances.
            if (defaultSessionManager) {
                sessionManager.shutdown();
            }
        } catch(IOException e) {
        }
        // Skipped when the state is already logged out, so logout followed by an I/O error does
        // not report twice.
        if (!loggedOut())
            client.onQuoteStreamConnectionStatus(quoteSourceId, QUOTE_SERVER_DISCONNECTED, "");
        // Cleared after the callback has used it, so a later session does not name a stale quote
        // source.
        quoteSourceId = "";
    }

    /**
     * Reads the fields that trade ticks and trade modifications share, sets the trade type from
     * the side bits, and fills the four tradeProperties slots.
     */
    private void populateCommonTrade(Trade t, ByteBuffer inputBuffer) throws IOException{
    	int flags = inputBuffer.get();
    	// Low two bits: 1 gives BUY, 2 gives SELL, others give an empty type.
    	int tradeType = flags & 0x03;
    	// Bits 2-7 select the meaning of the two property bytes; example: flags 0x05 gives side 1
    	// (BUY) and feed properties 1.
    	int feed_specific_properties = (flags & 0xfc) >> 2;
    	
        // The raw sales conditions byte is used only by the decodeSiacSaleCond branch below.
        byte salesConditions = inputBuffer.get();
        t.priceExponent = inputBuffer.get();

        // Sign-extended to int, which the nibble masks in decodeSiacSaleCond ignore.
        int additionalProperties = inputBuffer.get();

        inputBuffer.get(t.exchangeId);
        t.timestamp = inputBuffer.getInt();
        t.tradeId = inputBuffer.getInt();
        t.size = inputBuffer.getInt();
        t.priceMantissa = inputBuffer.getInt();
        inputBuffer.get(t.quoteSource);
        t.symbol_indx = inputBuffer.getInt();

        switch(tradeType) {
            case 0x01:
                t.tradeType = "BUY";
                break;
            case 0x02:
                t.tradeType = "SELL";
                break;
            default:
                t.tradeType = "";
        }

        // Feed properties value 1 decodes both bytes into four condition characters; for other
        // values, the additional properties byte goes to slot 0 and the other slots are zeroed.
        if(feed_specific_properties == 1)
        {
            // The success result of the decode is not used; slots with unknown nibbles hold '\r'.
            decodeSiacSaleCond(salesConditions, additionalProperties, t.tradeProperties);
        } else {
            t.tradeProperties[0] = (byte)additionalProperties;
            t.tradeProperties[1] = 0;
            t.tradeProperties[2] = 0;
            t.tradeProperties[3] = 0;
        }
    }

    
    /**
     * The constructor rounds its second argument up to a power of two to get the chunk size, so
     * this table has one chunk of 2097152 slots and capacity() returns 2097152.
     */
    DynamicArray symbols = new DynamicArray(MAX_EQUITY_SYMBOLS, MAX_SYMBOLS);
    private void addSymbol(String qsid, int symbol_index, String symbol) {
    	// A later mapping for the same index replaces the earlier name, and the hook runs for each
    	// mapping.
    	symbols.set(symbol_index, symbol);
        onAddSymbol(qsid, symbol, symbol_index);
    }
    protected String getSymbol(int symbol_index) {
        // Returns null for an index that was never set, which makes the on* forwarding methods
        // drop the message.
        return symbols.get(symbol_index);
    }

    /**
     * Fixed-width option name fields in wire order; OptionName.readInputBuffer fills them in
     * place.
     */
    protected class OptionName {
        /**
         * underlying symbol
         */
        public byte [] symbol;
        /**
         * last two digits of expiration year
         */
        public byte [] expiration_year;
        public byte [] expiration_month;
        public byte [] expiration_day;

        public byte put_call;
        public byte [] strike_price;
        public byte [] strike_decimal;

        /**
         * Field widths: expiration year, month and day 2 bytes each, strike price 5 bytes, strike
         * decimal 3 bytes.
         */
        public OptionName() {
            expiration_year = new byte[2];
            symbol = new byte[ILimeQDef.UNDERLYING_NAME];
            expiration_month = new byte[2];
            expiration_day = new byte[2];
            strike_price = new byte[5];
            strike_decimal = new byte[3];
        }

        /**
         * Reads the fields in declaration order and returns this for chaining.
         */
        OptionName readInputBuffer(ByteBuffer inputBuffer) {
            inputBuffer.get(symbol);
            inputBuffer.get(expiration_year);
            inputBuffer.get(expiration_month);
            inputBuffer.get(expiration_day);

            put_call = inputBuffer.get();
            inputBuffer.get(strike_price);
            inputBuffer.get(strike_decimal);
            return this;
        }
    }

    /**
     * Five-byte name that the 'B' case turns into the symbol name for the option's index.
     */
    protected class OpraName {
        public byte [] name;
        public OpraName() {
            name = new byte[5];
        }
    }

    /**
     * Underlying symbol of an option, UNDERLYING_NAME bytes wide.
     */
    protected class UnderlyingName {
        public byte [] name;
        public UnderlyingName() {
            name = new byte[ILimeQDef.UNDERLYING_NAME];
        }
    }
    /**
     * Characters paired with exchange bits 1 through 10 by exchangeMaskToString.
     */
    private static final String exchangeCodes = "ABCINNOPQX";
    
    /**
     * Starts from exchangeCodes and, for each bit j from 1 to the string length that is set in the
     * mask, replaces character j-1 with a space; a mask of 0x0002 blanks only the first character.
     */
    String exchangeMaskToString(short quotingExchanges) {
        byte [] str = exchangeCodes.getBytes();
        // Bit 0 and any bit above the string length have no effect on the result.
        for (int j=1; j<=str.length; j++) {
            if ((quotingExchanges & (1 << j)) != 0)
                str[j-1] = ' ';
        }
        return new String(str);
    }

    /**
     * Option attributes (OPRA)
     * */
    public class OptionAttributes {
        public byte [] quoteSource;
        public UnderlyingName underlyingName;
        public OptionName optionName;
        public OpraName opraName;
        public int openInterest;
        /**
         * Index in the symbol table that the 'B' case maps to the OPRA name, unless it is
         * 0xFFFFFFFF.
         */
        public int symbolIndex;
        /**
         * Bit mask of quoting exchanges; compare with the OPTION_EXCHANGE_* constants.
         */
        public short quotingExchanges;
        public int underlyingIndex;
        public int seriesIndex;

        public OptionAttributes() {
            quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
            underlyingName = new UnderlyingName();
            optionName = new OptionName();
            opraName = new OpraName();
        }

        /**
         * Reads one record in wire order, skipping the first byte and the two reserved bytes.
         */
        OptionAttributes readInputBuffer(ByteBuffer inputBuffer) {
            inputBuffer.get(); // qdt, ignore for now
            inputBuffer.get(quoteSource);
            inputBuffer.get(underlyingName.name);
            optionName.readInputBuffer(inputBuffer);
            inputBuffer.get(opraName.name);
            openInterest = inputBuffer.getInt();
            symbolIndex = inputBuffer.getInt();
            // Read as a signed short, so bit 15 makes the value negative; single-bit tests still
            // work.
            quotingExchanges = inputBuffer.getShort();
            inputBuffer.getShort(); // reserved
            underlyingIndex = inputBuffer.getInt();
            seriesIndex = inputBuffer.getInt();
            return this;
        }
    }
    
    /**
     * Index value as mantissa and exponent, filled by readInputBuffer for each 'J' message.
     */
    protected class Index {
        public int symbolIndex;
        public int valueMantissa;
        public byte valueExponent;
        public byte [] quoteSource;
        public int timestamp;
        
        public Index() {
            quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
        }
        
        /**
         * The wire order differs from the field order here: exponent first, then mantissa.
         */
        Index readInputBuffer(ByteBuffer inputBuffer) {
        	valueExponent = inputBuffer.get();
        	valueMantissa = inputBuffer.getInt();
            inputBuffer.get(quoteSource);
            symbolIndex = inputBuffer.getInt();
            timestamp = inputBuffer.getInt();
            return this;
        }
        
    }

    /**
     * Fixed-size front of a 'Y' message.
     */
    protected class SecurityDefinitionHeader {
        public byte type;
        public int timestamp;
        public int symbolIndex;
        public byte [] quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];

        /**
         * Returns a fixed count of 13 bytes, which the 'Y' case uses to find the feed-specific
         * tail.
         */
        int readInputBuffer(ByteBuffer inputBuffer) throws IOException {
            type = inputBuffer.get();
            timestamp = inputBuffer.getInt();
            symbolIndex = inputBuffer.getInt();
            inputBuffer.get(quoteSource);
            return 13;
        }
    }

    /**
     * Common part of a 'Y' message: a length field, then fields of which only the previous day's
     * closing price is decoded.
     */
    protected class SecurityDefinitionCommonData {
        public double previousDayClosingPrice;

        /**
         * commonFieldsLen counts the bytes after the length field; the first 5 are the price
         * mantissa and exponent, and the rest are skipped.
         */
        int readInputBuffer(ByteBuffer inputBuffer) throws IOException {
            int commonFieldsLen = inputBuffer.getInt();
            int previousDayClosingPriceMantissa = inputBuffer.getInt();
            byte previousDayClosingPriceExp = inputBuffer.get();
            previousDayClosingPrice = QuoteUtil.priceToDouble(previousDayClosingPriceMantissa,
                    previousDayClosingPriceExp);

            // Example: commonFieldsLen 12 skips 7 bytes and the method returns 16; a value of 5 or
            // less skips nothing and returns 9.
            int bytesToSkip = commonFieldsLen - 5; // mantissa + exponent
            int bytesSkipped = 0;

            // One step skips all the extra bytes, so an if is enough where a loop might be
            // expected.
            if (bytesSkipped < bytesToSkip) {
                if (bytesToSkip > inputBuffer.remaining())
                    throw new BufferUnderflowException();
                inputBuffer.position(inputBuffer.position() + bytesToSkip);
                bytesSkipped = bytesToSkip;
            }

            // 9 covers the 4-byte length field and the 5 price bytes.
            return 9 + bytesSkipped;
        }
    }

    /**
     * Market Imbalance message
     *
     * @see #onMarketImbalance
     * **/
    protected class MarketImbalance {
        public int symbolIndex;
        public byte [] exchangeId;
        public int side;
        public byte priceExponent;
        public int priceMantissa;
        public int pairedShares;
        public byte imbalanceType;
        public byte [] quoteSource; // 4 bytes
        public int feedSpecificData;
        public int totalImbalance;
        public int marketImbalance;
        
        public int timestamp;

        public MarketImbalance() {
            exchangeId = new byte[5];
            quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
        }
        /**
         * Reads in wire order, which differs from the field declaration order.
         */
        MarketImbalance readInputBuffer(ByteBuffer inputBuffer) throws IOException{
            inputBuffer.get(exchangeId);
            // Only the low two bits are kept as the side.
            side = inputBuffer.get() & 0x3;
            priceExponent = inputBuffer.get();
            imbalanceType = inputBuffer.get();
            inputBuffer.get(); // reserved
            timestamp = inputBuffer.getInt();
            pairedShares = inputBuffer.getInt();
            priceMantissa = inputBuffer.getInt();
            inputBuffer.get(quoteSource);
            symbolIndex = inputBuffer.getInt();
            totalImbalance = inputBuffer.getInt();
            marketImbalance = inputBuffer.getInt();
            feedSpecificData = inputBuffer.getInt();

            return this;
        }
    }

    /**
     * Symbol trading status
     *
     * @see #onSymbolStatus
     */
    protected class SymbolStatus {
        // Symbol
        public int symbolIndex;
        
        // Exchange / Quote Stream ID
        public byte [] quoteSource;

        public int highTradePriceMantissa;

        public byte highTradePriceExponent;
        public int lowTradePriceMantissa;
        public byte lowTradePriceExponent;

        public boolean isHighTradeInvalid;
        public boolean isLowTradeInvalid;

        public SymbolStatus() {
            quoteSource = new byte[ILimeQDef.QUOTE_SOURCE_NAME_LEN];
        }

        /**
         * Wire order: high exponent, symbol index, high mantissa, low mantissa, quote source, low
         * exponent, flags.
         */
        void readInputBuffer(ByteBuffer inputBuffer) throws IOException {
            highTradePriceExponent = inputBuffer.get();
            symbolIndex = inputBuffer.getInt();
            highTradePriceMantissa = inputBuffer.getInt();
            lowTradePriceMantissa = inputBuffer.getInt();
            inputBuffer.get(quoteSource);
            lowTradePriceExponent = inputBuffer.get();
            byte flags = inputBuffer.get();
            // The two invalid flags are independent bits of the final byte.
            isHighTradeInvalid = (flags & ISymbolStatusFlags.INVALID_HIGH) != 0;
            isLowTradeInvalid = (flags & ISymbolStatusFlags.INVALID_LOW) !=0;   
        }

    }

    /**
     * Two-level array of Strings: the top level holds chunks of chunkSize slots that are created
     * only when first written, so a sparse index range costs memory only for the chunks that are
     * used.
     */
    private class DynamicArray {
    	/**
    	 * Top-level array of chunks; a null entry means no index in that chunk has been set.
    	 */
    	String _data[][] = null;
    	int _capacity;
    	
    	int _chunkSize;
    	int _indexRounder;
    	int _shiftPositions;
    	int _chunks;
    	
    	/**
    	 * max_capacity is rounded up to a whole number of chunks, and chunk_size is rounded up to
    	 * a power of two so an index splits into chunk and slot with a shift and a mask.
    	 */
    	DynamicArray(int max_capacity, int chunk_size) {
        	// Example: chunk_size 2097152 gives shift 21 and chunk size 2097152; with max_capacity
        	// 16384 the division gives 0 chunks, the remainder adds one, and capacity becomes
        	// 2097152.
        	_shiftPositions = getRoundingShift(chunk_size);
    		_chunkSize = 1 << _shiftPositions;
    		_indexRounder = _chunkSize - 1;
    		_chunks = max_capacity/_chunkSize;
            if (max_capacity % _chunkSize != 0)
            	_chunks++;
    		// capacity is the number of addressable slots, which the callers in processNextMsg use
    		// for their range checks.
    		_capacity = _chunks * _chunkSize;
    		// first-level array assumed to be full .. all chunk sizes are the same
    		_data = new String[_chunks][];
    		for(int i=0; i<_chunks; i++)
    			_data[i] = null;
    		// The first chunk is created at once; the others wait for their first set.
    		_data[0] = new String[_chunkSize];
    	}
    	
    	/**
    	 * The high bits of index pick the chunk and the low bits the slot; an index in a chunk
    	 * that was never created gives null through the caught NullPointerException.
    	 */
    	String get(int index) {
    		try {
    			return _data[index >>> _shiftPositions][index & _indexRounder];    			
    		} catch (NullPointerException ex) {
    			return null;
    		}
    	}
    	
    	/**
    	 * Creates the chunk on first use and stores the string; the callers in processNextMsg
    	 * check the index against capacity() before calling.
    	 */
    	void set(int index, String str) {
    		int i = index & _indexRounder;
    		// The slot comes from the mask and the chunk from the shift, the same split that get
    		// uses.
    		int j = index >> _shiftPositions;
    		if (_data[j] == null)
    			_data[j] = new String[_chunkSize];
    		_data[j][i] = str;
    	}
    	
        /**
         * Returns the exponent of the smallest power of two that is at least val, with a minimum
         * of 1: 2097152 gives 21, 100 gives 7 (128), and 1 gives 1.
         */
        int getRoundingShift(int val) {
        	// find first bit set
        	int roundingShift=1; // start with least significant bit
        	// The loop stops at an exact power of two, at the first shift that clears every bit of
        	// val, or at 31.
        	while((roundingShift < 31) && // saturation
        		  (val >>> roundingShift) != 0 &&
        		  (val != 1 << roundingShift))
        		roundingShift++;
        	return roundingShift;
        }
        
        /**
         * Number of addressable slots: chunks times chunk size.
         */
        int capacity() { return _capacity; }
    }
    
    /**
     * Static scratch space shared by every instance; skipBytes only writes to it and never reads
     * the contents.
     */
    static
    byte [] garbage = new byte[BUFFER_SIZE >> 4];

    /**
     * Discards msg_len bytes from the stream, first through skip and then by reading the rest into
     * garbage, in pieces of at most 2048 bytes.
     */
    static void skipBytes(DataInputStream inputStream, int msg_len) throws IOException {
        // skip may discard fewer bytes than asked for, which is why the loop below continues.
        long skipped = inputStream.skip(msg_len);

        // Example: msg_len 5000 with skip returning 1000 reads up to 2048, then 1952; end of
        // stream stops early without an error.
        while (skipped < msg_len) {
            int read = inputStream.read(garbage, 0,
                Math.min((int)(msg_len - skipped), garbage.length));
            if (read < 0)
                break;

            skipped += read;
        }
    }
}
