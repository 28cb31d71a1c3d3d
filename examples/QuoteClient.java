/*
 * Example client: logs in to a quote server, asks for features, subscribes to symbols of a quote
 * source and prints every callback, until a line or the end of standard input logs it out.
 *
 * java -cp target/classes examples/QuoteClient.java -s HOST[:PORT] -u USER -p PASSWORD [-q SOURCE]
 *      [-r] [-t] [-b] [-a] [-n] [-i MMID,...|-x MMID,...] [SYMBOL...]
 */
import java.io.IOException;

import com.cynonia.citrius.api.BovespaSecurityDefinition;
import com.cynonia.citrius.api.CmdArgument;
import com.cynonia.citrius.api.CmdLineHandler;
import com.cynonia.citrius.api.IQuoteSystemAPI;
import com.cynonia.citrius.api.QuoteSystemAPI;
import com.cynonia.citrius.api.QuoteUtil;
import com.cynonia.citrius.api.SecurityDefinitionHelpers;
import com.cynonia.citrius.api.SpreadDefinition;

/**
 * Receives the interface callbacks itself, while createApi adds an anonymous subclass of the API
 * for the reference-data hooks, so both paths print from one object.
 */
public class QuoteClient implements IQuoteSystemAPI {

	public static void main(String[] args) throws InterruptedException {
		// Each CmdArgument gives the short letter, the long name, whether the option takes a
		// value, whether it is mandatory, the help text and a default. Only -s, -u and -p are
		// mandatory, and the flags default to the string false so getBoolValue reads them as off.
		CmdLineHandler cmd = new CmdLineHandler(new CmdArgument[] {
				new CmdArgument('s', "server", true, true, "Quote server HOST[:PORT]", null),
				new CmdArgument('u', "user", true, true, "User name", null),
				new CmdArgument('p', "password", true, true, "Password", null),
				new CmdArgument('q', "source", true, false, "Quote source. Default LONE", "LONE"),
				new CmdArgument('r', "replay", false, false, "Enable trade replay", "false"),
				new CmdArgument('t', "trades", false, false, "Enable trades only", "false"),
				new CmdArgument('b', "top", false, false, "Enable top of book", "false"),
				new CmdArgument('a', "aggregate", false, false, "Enable aggregate by price", "false"),
				new CmdArgument('n', "snapshot", false, false, "Enable snapshot book", "false"),
				new CmdArgument('i', "include", true, false, "Include only these MMIDs, comma-separated", null),
				new CmdArgument('x', "exclude", true, false, "Exclude these MMIDs, comma-separated", null) },
				"Prints the quotes, trades, alerts, status and reference data of the symbols, or of the whole source.",
				" [SYMBOL...]", "QuoteClient");
		// processCmd returns false for a missing mandatory option, an unknown or repeated option,
		// a missing value or -h. The handler's toString is the usage text, printed before exiting
		// with status 1.
		if (!cmd.processCmd(args)) {
			System.out.println(cmd);
			System.exit(1);
		}

		final QuoteSystemAPI api = new QuoteClient().createApi();
		// A failed login returns -1, and the reason has already arrived through
		// onQuoteSystemApiError, so exiting here still leaves a printed error.
		if (api.login(cmd.getStringValue('s'), cmd.getStringValue('u'), cmd.getStringValue('p')) == -1)
			System.exit(1);

		// Features are switched on before any subscription, because a feature request made once a
		// subscription exists is refused with ALREADY_SUBCRIBED.
		if (cmd.getBoolValue('r')) api.enableTradeReplay();
		if (cmd.getBoolValue('t')) api.enableTradesOnly();
		if (cmd.getBoolValue('b')) api.enableTopOfBook();
		if (cmd.getBoolValue('a')) api.enableAggregateByPrice();
		if (cmd.getBoolValue('n')) api.enableSnapshotBook();
		// The first filterMMID argument selects exclusion: false keeps only the listed
		// identifiers, true drops them.
		if (cmd.getStringValue('i') != null) api.filterMMID(false, cmd.getStringValue('i').split(","));
		if (cmd.getStringValue('x') != null) api.filterMMID(true, cmd.getStringValue('x').split(","));

		String source = cmd.getStringValue('q');
		String[] symbols = cmd.getCommandLine();
		// With no symbols on the command line the whole source is requested; the source defaults
		// to LONE through the argument table.
		if (symbols.length == 0)
			api.subscribeAll(source);
		else
			api.subscribe(source, symbols);

		// Reads standard input until a newline, end of input (read returns -1) or an I/O error,
		// then logs out. The server then ends the session, the receiver stops, and joinReceiver
		// below returns.
		Thread input = new Thread(() -> {
			try {
				int c;
				while ((c = System.in.read()) >= 0 && c != '\n')
					;
			} catch (IOException e) {
			}
			api.logout(false);
		});
		// Daemon, so a read still blocked on standard input does not keep the process alive once
		// the receiver has ended on its own.
		input.setDaemon(true);
		input.start();

		// Blocks the main thread until the receiver thread finishes. The total counts the login
		// response and the subscription answers, not control messages.
		api.joinReceiver();
		System.out.println("Total messages received: " + api.getTotalMessagesReceived());
	}

	/** The API, with the hooks for reference data printed too. */
	QuoteSystemAPI createApi() {
		// Passing this routes the interface callbacks to the QuoteClient, while the overrides
		// below print the reference-data hooks that the interface does not carry.
		return new QuoteSystemAPI(this) {
			@Override
			protected void onFeatureControlResponse(int featureCode, int response) {
				System.out.println("onFeatureControlResponse featureCode=" + featureCode + " response=" + response);
			}

			@Override
			protected void onTradeMod(Trade original, Trade modified) {
				// Prints size and price as original->modified pairs; both prices arrive as
				// mantissa and exponent and go through price.
				System.out.println("onTradeMod symbol=" + getSymbol(original.symbol_indx) + " tradeId=" + original.tradeId
						+ " size=" + original.size + "->" + modified.size + " price=" + price(original.priceMantissa, original.priceExponent)
						+ "->" + price(modified.priceMantissa, modified.priceExponent));
			}

			@Override
			protected void onMarketImbalance(MarketImbalance mi) {
				System.out.println("onMarketImbalance symbol=" + getSymbol(mi.symbolIndex) + " side=" + mi.side + " price="
						+ price(mi.priceMantissa, mi.priceExponent) + " pairedShares=" + mi.pairedShares
						+ " totalImbalance=" + mi.totalImbalance + " marketImbalance=" + mi.marketImbalance);
			}

			@Override
			protected void onOptionAttributes(OptionAttributes oa) {
				// The option name is printed as it is, and the underlying name is trimmed of
				// surrounding spaces.
				System.out.println("onOptionAttributes opraName=" + new String(oa.opraName.name) + " underlying="
						+ new String(oa.underlyingName.name).trim() + " openInterest=" + oa.openInterest);
			}

			@Override
			protected void onIndex(Index index) {
				// Indexes are printed by their numeric symbol index rather than resolved through
				// getSymbol.
				System.out.println("onIndex symbolIndex=" + index.symbolIndex + " value="
						+ price(index.valueMantissa, index.valueExponent) + " timestamp=" + index.timestamp);
			}

			@Override
			protected void onSymbolStatus(SymbolStatus status) {
				System.out.println("onSymbolStatus symbol=" + getSymbol(status.symbolIndex) + " high="
						+ price(status.highTradePriceMantissa, status.highTradePriceExponent) + " low="
						+ price(status.lowTradePriceMantissa, status.lowTradePriceExponent));
			}

			@Override
			protected void onSpreadDefinition(SpreadDefinition spread) {
				System.out.println("onSpreadDefinition " + spread);
			}

			@Override
			protected void onSecurityDefinition(SecurityDefinitionHeader header, SecurityDefinitionCommonData common,
					byte[] feedSpecificData) {
				String line = "onSecurityDefinition symbol=" + getSymbol(header.symbolIndex) + " previousDayClosingPrice="
						+ common.previousDayClosingPrice;
				// An empty feed-specific block skips decoding, so only the common fields are
				// printed.
				if (feedSpecificData.length > 0) {
					try {
						BovespaSecurityDefinition bovespa = SecurityDefinitionHelpers.decodeBovespaMessage(feedSpecificData);
						line += " isinCode=" + bovespa.isinCode + " numberOfShares=" + bovespa.numberOfShares + " standardLot="
								+ bovespa.standardLot + " previousDayClosingPrice=" + bovespa.previousDayClosingPrice;
					} catch (IOException | RuntimeException e) {
						// The decoder throws NumberFormatException for a number padded with
						// spaces, so runtime exceptions are caught along with I/O ones, and the
						// line is still printed with the error appended.
						line += " decoding error: " + e;
					}
				}
				System.out.println(line);
			}
		};
	}

	/**
	 * Computes mantissa times ten to the exponent, so 12345 with -2 gives 123.45. An exponent
	 * outside -9..9 yields -1.0 instead of a price.
	 */
	static double price(int mantissa, byte exponent) {
		return QuoteUtil.priceToDouble(mantissa, exponent);
	}

	public void onBidQuote(String symbolName, long elapsedTimeSinceMidnight, int bidSize, double bidPrice,
			String exchangeName, String quoteSourceName, long sequenceNumber) {
		// Here the price already arrives as a double, unlike the mantissa and exponent pairs of
		// the hooks above.
		System.out.println("onBidQuote symbolName=" + symbolName + " elapsedTimeSinceMidnight=" + elapsedTimeSinceMidnight
				+ " bidSize=" + bidSize + " bidPrice=" + bidPrice + " exchangeName=" + exchangeName + " quoteSourceName="
				+ quoteSourceName + " sequenceNumber=" + sequenceNumber);
	}

	public void onAskQuote(String symbolName, long elapsedTimeSinceMidnight, int askSize, double askPrice,
			String exchangeName, String quoteSourceName, long sequenceNumber) {
		System.out.println("onAskQuote symbolName=" + symbolName + " elapsedTimeSinceMidnight=" + elapsedTimeSinceMidnight
				+ " askSize=" + askSize + " askPrice=" + askPrice + " exchangeName=" + exchangeName + " quoteSourceName="
				+ quoteSourceName + " sequenceNumber=" + sequenceNumber);
	}

	public void onTradeTick(String symbolName, int tradeSize, double tradePrice, int tradeFlags, String exchangeName,
			String quoteSourceName, long elapsedTimeSinceMidnight, String saleConditions) {
		// tradeFlags and saleConditions are printed raw, without interpretation.
		System.out.println("onTradeTick symbolName=" + symbolName + " tradeSize=" + tradeSize + " tradePrice=" + tradePrice
				+ " tradeFlags=" + tradeFlags + " exchangeName=" + exchangeName + " quoteSourceName=" + quoteSourceName
				+ " elapsedTimeSinceMidnight=" + elapsedTimeSinceMidnight + " saleConditions=" + saleConditions);
	}

	public void onQuoteAlert(String symbolName, String quoteSourceName, int alertCode, String alertMessage) {
		System.out.println("onQuoteAlert symbolName=" + symbolName + " quoteSourceName=" + quoteSourceName
				+ " alertCode=" + alertCode + " alertMessage=" + alertMessage);
	}

	public void onQuoteBookRebuildStarted(String symbolName, String quoteSourceName) {
		System.out.println("onQuoteBookRebuildStarted symbolName=" + symbolName + " quoteSourceName=" + quoteSourceName);
	}

	public void onQuoteBookRebuildComplete(String symbolName, String quoteSourceName) {
		System.out.println("onQuoteBookRebuildComplete symbolName=" + symbolName + " quoteSourceName=" + quoteSourceName);
	}

	/**
	 * Also receives the server's end of session after a logout, with QUOTE_SERVER_DISCONNECTED as
	 * the code and no source name.
	 */
	public void onQuoteStreamConnectionStatus(String quoteSourceName, int controlCode, String controlMsg) {
		System.out.println("onQuoteStreamConnectionStatus quoteSourceName=" + quoteSourceName + " controlCode="
				+ controlCode + " controlMsg=" + controlMsg);
	}

	/**
	 * Failed logins, refused features and unknown sources arrive here. The source name is left
	 * empty for errors not tied to a source, such as a second login.
	 */
	public void onQuoteSystemApiError(String quoteSourceName, int apiError, String apiErrorText) {
		System.out.println("onQuoteSystemApiError quoteSourceName=" + quoteSourceName + " apiError=" + apiError
				+ " apiErrorText=" + apiErrorText);
	}
}
