/*
 * Runs the library end to end against a local quote server, started as a separate Java process
 * that replays a fixed feed file. Each test logs in, subscribes, then logs out and waits for the
 * server's end-of-session status. That makes the callbacks recorded by Recorder a complete,
 * ordered list, which is compared as a whole. The constant lists hold the events the feed yields
 * for the first symbol, and tests splice them with subList to express filtering and interleaving
 * with other symbols.
 */
package com.cynonia.citrius.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The library against the quote-server stand-in of stubs/, with the feed in src/test/resources.
 */
@Timeout(60)
class QuoteSystemAPITest {
	static final String USER = "trader";
	static final String PASSWORD = "secret";
	/**
	 * Shared by all tests; started once before them and killed after them.
	 */
	static Process server;
	static String host;

	@BeforeAll
	static void startServer() throws IOException {
		// The server runs on the same Java runtime as the tests, in source-file mode. Port 0 lets
		// the operating system pick a free port.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		server = new ProcessBuilder(java, "stubs/QuoteServer.java", "0", USER, PASSWORD, "src/test/resources/quote-feed.txt")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The first line of standard output announces the port as its last word, which becomes the
		// host:port string for every login.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("QuoteServer listening on port "), "server did not start: " + line);
		host = "localhost:" + line.substring(line.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stopServer() {
		server.destroyForcibly();
	}

	/** Records every callback as one line, in the parameters' order as the interface names them. */
	static class Recorder implements IQuoteSystemAPI {
		/**
		 * Written by the receiver thread through add and read by the test thread; add, await and
		 * starting all synchronize on the Recorder.
		 */
		final List<String> events = new ArrayList<>();

		synchronized void add(String event) {
			events.add(event);
			// Wakes await so it rechecks at once rather than at the end of its next 100 ms wait.
			notifyAll();
		}

		/** Waits up to 20 s for an event. */
		synchronized void await(String event) throws InterruptedException {
			// Waits in 100 ms steps until the event appears or 20 seconds pass, then fails with
			// the whole list if it never came.
			long deadline = System.currentTimeMillis() + 20000;
			while (!events.contains(event) && System.currentTimeMillis() < deadline)
				wait(100);
			assertTrue(events.contains(event), "no " + event + " in " + events);
		}

		synchronized List<String> starting(String prefix) {
			List<String> found = new ArrayList<>();
			for (String e : events)
				if (e.startsWith(prefix))
					found.add(e);
			return found;
		}

		public void onBidQuote(String symbolName, long elapsedTimeSinceMidnight, int bidSize, double bidPrice,
				String exchangeName, String quoteSourceName, long sequenceNumber) {
			add("bid " + symbolName + " " + elapsedTimeSinceMidnight + " " + bidSize + " " + bidPrice + " " + exchangeName
					+ " " + quoteSourceName + " " + sequenceNumber);
		}

		public void onAskQuote(String symbolName, long elapsedTimeSinceMidnight, int askSize, double askPrice,
				String exchangeName, String quoteSourceName, long sequenceNumber) {
			add("ask " + symbolName + " " + elapsedTimeSinceMidnight + " " + askSize + " " + askPrice + " " + exchangeName
					+ " " + quoteSourceName + " " + sequenceNumber);
		}

		public void onTradeTick(String symbolName, int tradeSize, double tradePrice, int tradeFlags, String exchangeName,
				String quoteSourceName, long elapsedTimeSinceMidnight, String saleConditions) {
			// Flags and sale conditions are left out, so expected trade lines carry only size,
			// price, exchange, source and time.
			add("trade " + symbolName + " " + tradeSize + " " + tradePrice + " " + exchangeName + " " + quoteSourceName
					+ " " + elapsedTimeSinceMidnight);
		}

		public void onQuoteAlert(String symbolName, String quoteSourceName, int alertCode, String alertMessage) {
			// Alerts, statuses and errors record codes only, not their texts, so the expectations
			// do not depend on the server's wording.
			add("alert " + symbolName + " " + quoteSourceName + " " + alertCode);
		}

		public void onQuoteBookRebuildStarted(String symbolName, String quoteSourceName) {
			add("rebuildStarted " + symbolName + " " + quoteSourceName);
		}

		public void onQuoteBookRebuildComplete(String symbolName, String quoteSourceName) {
			add("rebuildComplete " + symbolName + " " + quoteSourceName);
		}

		public void onQuoteStreamConnectionStatus(String quoteSourceName, int controlCode, String controlMsg) {
			add("status " + quoteSourceName + " " + controlCode);
		}

		public void onQuoteSystemApiError(String quoteSourceName, int apiError, String apiErrorText) {
			add("error " + quoteSourceName + " " + apiError);
		}
	}

	/**
	 * The double space is where the source name would stand; the end of session carries none, and
	 * every completed session ends with this event.
	 */
	static final String END = "status  " + QuoteSystemAPI.QUOTE_SERVER_DISCONNECTED;
	static final List<String> IBM = Arrays.asList("rebuildStarted IBM LONE", "rebuildComplete IBM LONE");
	/**
	 * Feed order for the first symbol is bid, ask, trade, alert; tests take subList slices of it.
	 */
	static final List<String> IBM_DATA = Arrays.asList("bid IBM 34200000 100 125.45 NSDQ LONE 7",
			"ask IBM 34200010 300 125.5 ARCA LONE 8", "trade IBM 200 125.46 NYSE LONE 34200100", "alert IBM LONE 302");

	static QuoteSystemAPI login(QuoteSystemAPI api) {
		assertEquals(0, api.login(host, USER, PASSWORD));
		return api;
	}

	/** Logs out, waits for the server's end of session and returns what was recorded. */
	static List<String> end(QuoteSystemAPI api, Recorder recorder) throws InterruptedException {
		// A successful logout returns 0, but the session only counts as over once END has arrived
		// and the receiver thread is joined.
		assertEquals(0, api.logout(false));
		recorder.await(END);
		api.joinReceiver();
		assertTrue(api.loggedOut());
		return recorder.events;
	}

	/**
	 * Concatenates the expected pieces in order; the cast holds because every piece passed in is a
	 * list of strings.
	 */
	static List<String> list(List<?>... parts) {
		List<String> all = new ArrayList<>();
		for (List<?> part : parts)
			for (Object o : part)
				all.add((String) o);
		return all;
	}

	@Test
	void loginSucceedsOnceAndFailsOnWrongPasswordOrNoServer() throws Exception {
		Recorder recorder = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder));
		assertTrue(api.loggedIn());
		// A second login on a live session fails and reports UNKNOWN_ERROR with no source name,
		// and the first session still ends normally.
		assertEquals(-1, api.login(host, USER, PASSWORD));
		assertEquals(Arrays.asList("error  " + QuoteSystemAPI.UNKNOWN_ERROR, END), end(api, recorder));

		Recorder refused = new Recorder();
		QuoteSystemAPI wrong = new QuoteSystemAPI(refused);
		// A refused password yields one error and no END event, and the API counts as logged out.
		assertEquals(-1, wrong.login(host, USER, "wrong"));
		assertEquals(Arrays.asList("error  " + QuoteSystemAPI.INVALID_USERNAME_PASSWORD), refused.events);
		assertTrue(wrong.loggedOut());

		int freePort;
		// Binding port 0 and closing the socket yields a port that is very likely unused, so the
		// connect fails and reports IO_ERROR.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		Recorder noServer = new Recorder();
		assertEquals(-1, new QuoteSystemAPI(noServer).login("localhost:" + freePort, USER, PASSWORD));
		assertEquals(Arrays.asList("error  " + QuoteSystemAPI.IO_ERROR), noServer.events);
	}

	@Test
	void subscribeBringsBookRebuildsThenTheDataOfTheSubscribedSymbolsOnly() throws Exception {
		Recorder recorder = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder));
		// The subscription names the source Level1, yet the events report LONE as their source.
		assertEquals(0, api.subscribe("Level1", new String[] {"IBM", "MSFT"}));
		// An unknown source still returns 0. The refusal arrives later as QUOTE_SOURCE_NOT_FOUND,
		// after the data of the first subscription.
		assertEquals(0, api.subscribe("NOPE", new String[] {"IBM"}));
		// Both rebuild pairs come first, then the data of both symbols interleaved in feed order;
		// the feed's third symbol never appears.
		assertEquals(list(IBM, Arrays.asList("rebuildStarted MSFT LONE", "rebuildComplete MSFT LONE"),
				IBM_DATA.subList(0, 2), Arrays.asList("bid MSFT 34200020 500 410.1 NSDQ LONE 9"), IBM_DATA.subList(2, 3),
				Arrays.asList("trade MSFT 100 410.2 NSDQ LONE 34200110"), IBM_DATA.subList(3, 4),
				Arrays.asList("error NOPE " + QuoteSystemAPI.QUOTE_SOURCE_NOT_FOUND, END)), end(api, recorder));
	}

	@Test
	void resubscribingAfterUnsubscribeRebuildsAgainAndSubscribeAllBringsTheWholeSource() throws Exception {
		Recorder recorder = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder));
		api.subscribe("LONE", new String[] {"IBM"});
		// The repeated identical subscription adds no events of its own: the expected list holds
		// one rebuild block for both calls.
		api.subscribe("LONE", new String[] {"IBM"});
		api.unsubscribe("LONE", new String[] {"IBM"});
		api.subscribe("LONE", new String[] {"IBM"});
		api.unsubscribeAll("LONE");
		api.subscribeAll("LONE");
		// After unsubscribeAll, subscribeAll rebuilds all three symbols of the source and then
		// delivers their data interleaved in feed order.
		assertEquals(list(IBM, IBM_DATA, IBM, IBM_DATA, IBM,
				Arrays.asList("rebuildStarted MSFT LONE", "rebuildComplete MSFT LONE", "rebuildStarted AAPL LONE",
						"rebuildComplete AAPL LONE"),
				IBM_DATA.subList(0, 2), Arrays.asList("bid MSFT 34200020 500 410.1 NSDQ LONE 9"), IBM_DATA.subList(2, 3),
				Arrays.asList("trade MSFT 100 410.2 NSDQ LONE 34200110"), IBM_DATA.subList(3, 4),
				Arrays.asList("ask AAPL 34200300 50 190.1234 NSDQ LONE 12", END)), end(api, recorder));
	}

	@Test
	void featuresFilterTheFeedAndAreRefusedAfterSubscribing() throws Exception {
		Recorder tradesOnly = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(tradesOnly));
		// With trades only, the bid and ask are dropped, and only the trade and alert follow the
		// rebuild.
		assertEquals(0, api.enableTradesOnly());
		api.subscribe("LONE", new String[] {"IBM"});
		assertEquals(list(IBM, IBM_DATA.subList(2, 4), Arrays.asList(END)), end(api, tradesOnly));

		Recorder filtered = new Recorder();
		api = login(new QuoteSystemAPI(filtered));
		// Excluding the identifier carried by the first bid removes just that event, so the data
		// starts at the ask.
		assertEquals(0, api.filterMMID(true, new String[] {"NSDQ"}));
		api.subscribe("LONE", new String[] {"IBM"});
		// the error names the source of the last subscription answer, so it waits for the data after it
		filtered.await(IBM_DATA.get(3));
		// Features are refused once a subscription exists: the call returns -1 and
		// ALREADY_SUBCRIBED is reported.
		assertEquals(-1, api.enableTopOfBook());
		assertEquals(list(IBM, IBM_DATA.subList(1, 4), Arrays.asList("error LONE " + QuoteSystemAPI.ALREADY_SUBCRIBED, END)),
				end(api, filtered));
	}

	@Test
	void logoutEndsWithTheServersEndOfSessionAfterStreamStatus() throws Exception {
		Recorder recorder = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder));
		// The STAT source yields only stream status changes, three of them, before the end of
		// session.
		api.subscribeAll("STAT");
		assertEquals(Arrays.asList("status STAT " + QuoteSystemAPI.QUOTE_STREAM_CONNECTED,
				"status STAT " + QuoteSystemAPI.QUOTE_STREAM_POSSIBLE_SLOWDOWN,
				"status STAT " + QuoteSystemAPI.QUOTE_STREAM_DISCONNECTED, END), end(api, recorder));
		// the login response and the subscription's answer; control messages are not counted
		assertEquals(2, api.getTotalMessagesReceived());
		// A second logout after the session has ended returns -1.
		assertEquals(-1, api.logout(false));
	}

	@Test
	void aCallbackThatThrowsLosesNoLaterMessage() throws Exception {
		// The throwing callback records its event before throwing, so the list proves it was
		// called.
		Recorder recorder = new Recorder() {
			@Override
			public void onQuoteStreamConnectionStatus(String quoteSourceName, int controlCode, String controlMsg) {
				super.onQuoteStreamConnectionStatus(quoteSourceName, controlCode, controlMsg);
				if (controlCode == QuoteSystemAPI.QUOTE_STREAM_CONNECTED)
					throw new IllegalStateException("thrown by the caller's callback");
			}
		};
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder));
		api.subscribeAll("STAT");
		// All later status events and END still arrive, so an exception from a callback does not
		// stop delivery.
		assertEquals(Arrays.asList("status STAT " + QuoteSystemAPI.QUOTE_STREAM_CONNECTED,
				"status STAT " + QuoteSystemAPI.QUOTE_STREAM_POSSIBLE_SLOWDOWN,
				"status STAT " + QuoteSystemAPI.QUOTE_STREAM_DISCONNECTED, END), end(api, recorder));
	}

	@Test
	void sharedSessionManagerServesEachApiItsOwnData() throws Exception {
		SessionManager shared = new SessionManager();
		// Once started, the shared manager runs its own thread that serves every registered API.
		shared.start();
		// an API whose channel closed before it registered is deregistered without harm
		QuoteSystemAPI refused = new QuoteSystemAPI(new Recorder(), shared);
		assertEquals(-1, refused.login(host, USER, "wrong"));
		shared.registerApiInstance(refused);
		shared.deRegisterApiInstance(refused);
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		// Both APIs share one manager, and each records only the symbols it subscribed to.
		QuoteSystemAPI one = login(new QuoteSystemAPI(first, shared));
		QuoteSystemAPI two = login(new QuoteSystemAPI(second, shared));
		one.subscribe("LONE", new String[] {"IBM"});
		two.subscribe("LONE", new String[] {"AAPL"});
		assertEquals(list(IBM, IBM_DATA, Arrays.asList(END)), end(one, first));
		assertEquals(Arrays.asList("rebuildStarted AAPL LONE", "rebuildComplete AAPL LONE",
				"ask AAPL 34200300 50 190.1234 NSDQ LONE 12", END), end(two, second));
		shared.shutdown();

		SessionManager manual = new SessionManager();
		Recorder driven = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(driven, manual));
		api.subscribe("LONE", new String[] {"IBM"});
		api.logout(false);
		// The manager was never started, so nothing is processed until the test thread drives
		// processMessages itself, looping until logout completes.
		while (!api.loggedOut())
			manual.processMessages(new SessionManager.TimeVal(10));
		assertEquals(list(IBM, IBM_DATA, Arrays.asList(END)), driven.events);
	}

	@Test
	void referenceDataReachesTheSubclassHooks() throws Exception {
		final Recorder recorder = new Recorder();
		// The anonymous subclass overrides the reference-data hooks and feeds them into the same
		// recorder, so their events interleave with the interface callbacks in feed order.
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder) {
			@Override
			protected void onOptionAttributes(OptionAttributes oa) {
				recorder.add("option " + new String(oa.opraName.name) + " " + trimString(oa.underlyingName.name) + " "
						+ oa.openInterest + " " + oa.quotingExchanges);
			}

			@Override
			protected void onIndex(Index index) {
				recorder.add("index " + QuoteUtil.priceToDouble(index.valueMantissa, index.valueExponent) + " " + index.timestamp);
			}

			@Override
			protected void onSymbolStatus(SymbolStatus s) {
				recorder.add("symbolStatus " + getSymbol(s.symbolIndex) + " "
						+ QuoteUtil.priceToDouble(s.highTradePriceMantissa, s.highTradePriceExponent) + " "
						+ QuoteUtil.priceToDouble(s.lowTradePriceMantissa, s.lowTradePriceExponent) + " "
						+ s.isHighTradeInvalid + " " + s.isLowTradeInvalid);
			}

			@Override
			protected void onMarketImbalance(MarketImbalance mi) {
				recorder.add("imbalance " + getSymbol(mi.symbolIndex) + " " + trimString(mi.exchangeId) + " " + mi.side + " "
						+ QuoteUtil.priceToDouble(mi.priceMantissa, mi.priceExponent) + " " + mi.pairedShares + " "
						+ mi.totalImbalance + " " + mi.marketImbalance);
			}

			@Override
			protected void onTradeMod(Trade original, Trade modified) {
				recorder.add("tradeMod " + getSymbol(original.symbol_indx) + " " + original.tradeId + " " + original.size
						+ "->" + modified.size + " " + QuoteUtil.priceToDouble(modified.priceMantissa, modified.priceExponent)
						+ " " + modified.totalVolume + " " + modified.timestamp);
			}

			@Override
			protected void onSecurityDefinition(SecurityDefinitionHeader header, SecurityDefinitionCommonData common,
					byte[] feedSpecificData) {
				try {
					BovespaSecurityDefinition b = SecurityDefinitionHelpers.decodeBovespaMessage(feedSpecificData);
					recorder.add("security " + getSymbol(header.symbolIndex) + " " + common.previousDayClosingPrice + " "
							+ b.isinCode + " " + b.numberOfShares + " " + b.underlyingTradingCode.trim());
				} catch (IOException e) {
					recorder.add("security " + e);
				}
			}

			@Override
			protected void onSpreadDefinition(SpreadDefinition spread) {
				recorder.add("spread " + spread.getQuoteSourceId() + " " + spread.getUnderlyingName() + " "
						+ spread.getSpreadName() + " " + spread.getRatioMultiplier() + " " + spread.getStrikePriceExponent());
			}
		});
		// The option's bid reaches the interface callback, while every other data line arrives
		// through an overridden hook.
		api.subscribe("OPRA", new String[] {"IBM"});
		// In the symbolStatus line the flags read high-invalid true, low-invalid false. The
		// tradeMod line shows size 200->250 with the modified price, volume and time.
		assertEquals(Arrays.asList("rebuildStarted IBM OPRA", "rebuildComplete IBM OPRA", "option IBMAB IBM 1500 72",
				"bid IBMAB 34200000 10 3.5 CBOE OPRA 21", "index 4567.89 34200700", "symbolStatus IBM 126.0 125.0 true false",
				"imbalance IBM NSDQ 1 410.0 10000 5000 2000", "tradeMod IBM 1001 200->250 125.47 250 34200500",
				"security IBM 125.45 US4592001014 100000000 IBM", "spread OPRA IBM IBM_CALL_SPREAD 1 -1",
				"spread OPRA AMZN26 PUT_FLY 1 0", END), end(api, recorder));
	}

	@Test
	void orderVisibilityHoldsTheQuoteUntilTheBoundary() throws Exception {
		final Recorder recorder = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder) {
			@Override
			protected void onFeatureControlResponse(int featureCode, int response) {
				recorder.add("feature " + featureCode + " " + response);
			}

			@Override
			protected void onQuote(Quote q) {
				// Recorded before super.onQuote, which turns the quote into the bid callback, so
				// the order id line precedes the bid.
				recorder.add("orderId " + trimString(q.exchangeOrderId));
				super.onQuote(q);
			}
		});
		api.subscribe("ORDV", new String[] {"IBM"});
		// The feature response follows the rebuild and comes before the quote.
		assertEquals(Arrays.asList("rebuildStarted IBM ORDV", "rebuildComplete IBM ORDV", "feature 64 0", "orderId ORD00031",
				"bid IBM 34200000 100 125.45 NSDQ ORDV 31", END), end(api, recorder));

		// each later login starts with no subscription, no confirmed feature and its own reader
		// thread, however soon it follows the end of the last session
		for (int i = 0; i < 20; i++) {
			// Cleared only after end has joined the receiver, so no callback of the last session
			// can still add to it.
			recorder.events.clear();
			login(api);
			// Enabled before subscribing, so here the feature response arrives before the rebuild.
			assertEquals(0, api.enableTradesOnly());
			api.subscribe("LONE", new String[] {"IBM"});
			assertEquals(list(Arrays.asList("feature 2 0"), IBM, IBM_DATA.subList(2, 4), Arrays.asList(END)),
					end(api, recorder));
		}
	}

	@Test
	void subscriptionOfMoreSymbolsThanOneRequestHoldsRebuildsEach() throws Exception {
		Recorder recorder = new Recorder();
		QuoteSystemAPI api = login(new QuoteSystemAPI(recorder));
		String[] symbols = new String[1000];
		for (int i = 0; i < symbols.length; i++)
			symbols[i] = String.format("S%020d", i);
		api.subscribe("LONE", symbols);
		// Order is not checked, only that every input name was rebuilt and that the completions
		// number 1000.
		end(api, recorder);
		Set<String> rebuilt = new HashSet<>();
		for (String e : recorder.starting("rebuildStarted "))
			rebuilt.add(e.split(" ")[1]);
		assertEquals(new HashSet<>(Arrays.asList(symbols)), rebuilt);
		assertEquals(1000, recorder.starting("rebuildComplete ").size());
	}
}
