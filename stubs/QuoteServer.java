/*
 * Stand-in for the real quote server, which cannot be had here. It is written from what
 * QuoteSystemAPI sends and reads, and serves a market-data feed read from a text file.
 *
 * Run in source-file mode:  java stubs/QuoteServer.java PORT USER PASSWORD FEED_FILE
 * (PORT 0 takes any free port). It prints "QuoteServer listening on port N" once it listens.
 *
 * Feed file: one message a line, "TYPE SOURCE SYMBOL FIELD...", blank lines and # lines skipped.
 * TYPE is the message type letter or 200-203; SYMBOL '-' is source-wide. The fields fill the body
 * by the layout held for the type: b byte, s short, i int, l long, cN text of N bytes, zN N zero
 * bytes, q the line's source, @ the index of the line's symbol, x the rest as hex bytes.
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuoteServer {
	static final Map<String, String> LAYOUTS = new HashMap<>();
	static {
		LAYOUTS.put("A", "b b b z1 c5 i i i i q @");
		LAYOUTS.put("T", "b b b b c5 i i i i q @ i b");
		LAYOUTS.put("D", "b b b b c5 i i i i q @ i i b b");
		LAYOUTS.put("W", "b b b b c5 i i i i q @ i i i b b z2 i");
		LAYOUTS.put("Z", "b b b b c5 i i i i q @ i i b z3 i i");
		LAYOUTS.put("X", "c1 i @ q b c1 z2");
		LAYOUTS.put("Q", "c1 q s s x");
		LAYOUTS.put("G", "z1 s b");
		LAYOUTS.put("B", "z1 q c6 c21 c5 i @ s z2 i i");
		LAYOUTS.put("I", "c5 b b b z1 i i i q @ i i i");
		LAYOUTS.put("J", "b i q @ i");
		LAYOUTS.put("N", "b @ i i q b b");
		LAYOUTS.put("Y", "b i @ q i i b x");
		LAYOUTS.put("C", "z1 q s c6 l l l l l c21 z3");
		LAYOUTS.put("200", "");
		LAYOUTS.put("201", "c8");
		LAYOUTS.put("202", "c8 c8");
		LAYOUTS.put("203", "c8 c8");
	}

	static final int TRADES_ONLY = 0x2;
	static final int TOP_OF_BOOK = 0x4;
	static final int MMID_FILTER = 0x10;

	/** One feed line, encoded once at start-up. */
	static class FeedLine {
		char type;
		String source;
		String symbol;
		byte[] message;
		int flags; // 2nd layout field of a quote ('A', 'D')
		String mmid; // 5th layout field of a quote
	}

	static String user;
	static String password;
	static final List<FeedLine> feed = new ArrayList<>();
	static final Map<String, Integer> symbolIndexes = new HashMap<>();

	/** Each (source, symbol) gets a fixed index on first use, from 1 up, shared by all sessions. */
	static synchronized int symbolIndex(String source, String symbol) {
		Integer index = symbolIndexes.get(source + "\0" + symbol);
		if (index == null) {
			index = symbolIndexes.size() + 1;
			symbolIndexes.put(source + "\0" + symbol, index);
		}
		return index;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("Usage: java stubs/QuoteServer.java PORT USER PASSWORD FEED_FILE");
			System.exit(1);
		}
		user = args[1];
		password = args[2];
		int lineNumber = 0;
		for (String line : Files.readAllLines(Paths.get(args[3]), StandardCharsets.UTF_8)) {
			lineNumber++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			try {
				feed.add(parseLine(line.split("\\s+")));
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(args[3] + ":" + lineNumber + ": " + e, e);
			}
		}

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("QuoteServer listening on port " + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> new Session(socket).run()).start();
		}
	}

	static FeedLine parseLine(String[] tokens) {
		String layout = LAYOUTS.get(tokens[0]);
		if (layout == null || tokens.length < 3)
			throw new IllegalArgumentException("unknown message type or missing source and symbol");
		FeedLine line = new FeedLine();
		line.type = (char) (tokens[0].length() == 1 ? tokens[0].charAt(0) : Integer.parseInt(tokens[0]));
		line.source = tokens[1];
		line.symbol = tokens[2];

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(0); // length, filled in below
			out.writeByte(line.type);
			int next = 3;
			String[] fields = layout.isEmpty() ? new String[0] : layout.split(" ");
			for (int f = 0; f < fields.length; f++) {
				String field = fields[f];
				char kind = field.charAt(0);
				int width = field.length() > 1 ? Integer.parseInt(field.substring(1)) : 0;
				if (kind == 'z') {
					out.write(new byte[width]);
					continue;
				} else if (kind == 'q') {
					out.write(text(line.source, 4));
					continue;
				} else if (kind == '@') {
					out.writeInt(symbolIndex(line.source, line.symbol));
					continue;
				} else if (kind == 'x') {
					while (next < tokens.length)
						out.write(hex(tokens[next++]));
					continue;
				}
				if (next >= tokens.length)
					throw new IllegalArgumentException("too few fields");
				String token = tokens[next++];
				if (f == 1)
					line.flags = (int) number(token);
				if (f == 4)
					line.mmid = token;
				switch (kind) {
				case 'b': out.writeByte((int) number(token)); break;
				case 's': out.writeShort((int) number(token)); break;
				case 'i': out.writeInt((int) number(token)); break;
				case 'l': out.writeLong(number(token)); break;
				case 'c': out.write(width == 1 ? new byte[] {(byte) token.charAt(0)} : text(token, width)); break;
				default: throw new IllegalStateException("bad layout " + field);
				}
			}
			if (next < tokens.length)
				throw new IllegalArgumentException("too many fields");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		line.message = bytes.toByteArray();
		line.message[0] = (byte) (line.message.length >> 8);
		line.message[1] = (byte) line.message.length;
		return line;
	}

	static long number(String token) {
		boolean negative = token.startsWith("-");
		String digits = negative ? token.substring(1) : token;
		long value = digits.startsWith("0x") || digits.startsWith("0X")
				? Long.parseUnsignedLong(digits.substring(2), 16) : Long.parseLong(digits);
		return negative ? -value : value;
	}

	static byte[] hex(String token) {
		byte[] b = new byte[token.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** NUL-padded (or cut) to width bytes. */
	static byte[] text(String s, int width) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), width);
	}

	static String untext(byte[] b, int from, int len) {
		int end = from;
		while (end < from + len && b[end] != 0)
			end++;
		return new String(b, from, end - from, StandardCharsets.ISO_8859_1);
	}

	/** One client connection. */
	static class Session {
		final Socket socket;
		DataInputStream in;
		DataOutputStream out;
		int features = 0;
		boolean mmidExclude;
		final Set<String> mmids = new HashSet<>();
		final Map<String, Set<String>> subscribed = new HashMap<>();

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				byte[] login = readMessage();
				boolean ok = login != null && login[2] == 'L' && login.length >= 68
						&& untext(login, 4, 32).equals(user) && untext(login, 36, 32).equals(password);
				out.write(new byte[] {0, 8, 'E', 2, 0, 0, 0, (byte) (ok ? 'S' : 'A')});
				out.flush();
				byte[] m;
				while (ok && (m = readMessage()) != null) {
					if (m[2] == 'F')
						featureControl(m);
					else if (m[2] == 'S')
						subscription(m);
					else if (m[2] == 'O') {
						out.write(new byte[] {0, 12, 'Q', 'E', 0, 0, 0, 0, 0, 0, 0, 0});
						out.flush();
						break;
					}
					out.flush();
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				try { socket.close(); } catch (IOException e) {}
			}
		}

		/** A whole message, length and type included, or null at the end of the stream. */
		byte[] readMessage() throws IOException {
			int len;
			try {
				len = in.readUnsignedShort();
			} catch (EOFException e) {
				return null;
			}
			if (len < 3)
				throw new IOException("bad message length " + len);
			byte[] m = new byte[len];
			m[0] = (byte) (len >> 8);
			m[1] = (byte) len;
			in.readFully(m, 2, len - 2);
			return m;
		}

		void featureControl(byte[] m) throws IOException {
			int code = ((m[4] & 0xFF) << 8) | (m[5] & 0xFF);
			features |= code;
			if (code == MMID_FILTER) {
				mmidExclude = m[6] == 'E';
				mmids.clear();
				for (int k = 0; k < (m[7] & 0xFF); k++)
					mmids.add(new String(m, 8 + 5 * k, 5, StandardCharsets.ISO_8859_1).trim());
			}
			out.write(new byte[] {0, 7, 'G', 0, (byte) (code >> 8), (byte) code, 0});
		}

		void subscription(byte[] m) throws IOException {
			boolean unsubscribe = (m[3] & 1) != 0;
			String source = untext(m, 4, 4);
			int count = ((m[8] & 0xFF) << 8) | (m[9] & 0xFF);
			List<String> symbols = new ArrayList<>();
			for (int p = 10; symbols.size() < count && p < m.length; ) {
				String symbol = untext(m, p, m.length - p);
				symbols.add(symbol);
				p += symbol.length() + 1;
			}
			boolean known = false;
			Set<String> feedSymbols = new LinkedHashSet<>();
			for (FeedLine line : feed) {
				if (line.source.equals(source)) {
					known = true;
					if (!line.symbol.equals("-"))
						feedSymbols.add(line.symbol);
				}
			}
			if (!known) {
				subscriptionAnswer('Q', source);
				return;
			}
			Set<String> have = subscribed.computeIfAbsent(source, k -> new HashSet<>());
			if (unsubscribe) {
				if (count == 0)
					have.clear();
				else
					have.removeAll(symbols);
				return;
			}
			Set<String> added = new LinkedHashSet<>();
			for (String symbol : count == 0 ? feedSymbols : symbols)
				if (have.add(symbol))
					added.add(symbol);
			for (String symbol : added) {
				int length = Math.min(symbol.getBytes(StandardCharsets.ISO_8859_1).length, 21);
				int index = symbolIndex(source, symbol);
				for (int action = 0; action <= 1; action++) {
					out.writeShort(33);
					out.writeByte('R');
					out.writeByte(action | (length << 2));
					out.write(text(source, 4));
					out.writeInt(index);
					out.write(text(symbol, 21));
				}
			}
			subscriptionAnswer('P', source);
			for (FeedLine line : feed)
				if (line.source.equals(source) && (added.contains(line.symbol) || line.symbol.equals("-")) && passes(line))
					out.write(line.message);
		}

		/** 'P' with its code: 'Q' quote source not found, 'P' successful. */
		void subscriptionAnswer(char code, String source) throws IOException {
			out.write(new byte[] {0, 8, 'P', (byte) code});
			out.write(text(source, 4));
		}

		/** The session's feature filter, on quotes ('A', 'D') only. */
		boolean passes(FeedLine line) {
			if (line.type != 'A' && line.type != 'D')
				return true;
			if ((features & TRADES_ONLY) != 0)
				return false;
			if ((features & TOP_OF_BOOK) != 0 && (line.flags & 0x1) == 0)
				return false;
			return (features & MMID_FILTER) == 0 || mmids.contains(line.mmid) != mmidExclude;
		}
	}
}
