/*
 * Stand-in game server for development and tests: a plain program that answers what the client
 * sends; not the real server. It issues no licence, registration or purchase data.
 *
 * Run: java stubs/server/GameServer.java PORT [--no-matches] [--seed N]
 * PORT 0 takes a free port. The first stdout line is "listening on PORT". It binds 127.0.0.1 only.
 * Packets are big-endian: int id at 0, int body length at 4, then the body; a reply's id is the
 * request's id with the top bit set. Every connection gets its own table with three server players;
 * accounts, sign-ups and scores are kept in memory, shared by all connections, while it runs.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class GameServer {
	/** Seconds of a turn (sent in the turn message), and the server's grace after them */
	static final int TURN_SECONDS = 20;
	static final int GRACE_SECONDS = 3;
	/** Delay before a server player acts, and before the server plays seat 1 under trustee */
	static final long BOT_DELAY_MS = 800;
	static final long TRUSTEE_DELAY_MS = 1000;
	/** Delay of the notice pushed after the first match-list reply */
	static final long NOTICE_DELAY_MS = 1000;
	static final int HAND = 27;
	static final int MAX_RANKING = 20;
	static final int MAX_BODY = 64 * 1024;

	// Client -> server
	static final int SESSION = 0x03000001, LOGIN = 0x03000002, JOIN = 0x03000020, SEAT = 0x03000021,
			READY = 0x03000022, TRUSTEE = 0x03000023, ANSWER = 0x03000024, CHAT = 0x03000025,
			PRIVILEGE = 0x03000026, WATCH = 0x03000027, LEAVE = 0x03000028, LOBBY = 0x03000029,
			PLAY = 0x0300002A, INVITE = 0x0300003C, LIST = 0x03001001, DETAIL = 0x03001002,
			SIGNUP = 0x03001003, RANKING = 0x03001004, RESTORE = 0x03001008;
	/** The account request: id 0, always 132 bytes (its length field may be 0) */
	static final int ACCOUNT = 0, ACCOUNT_SIZE = 132;
	static final int REPLY = 0x80000000;
	// Server -> client
	static final int NOTICE = 0x03000016, S_STATE = 0x03000030, S_DEAL = 0x03000031, S_TURN = 0x03000032,
			S_PLAY = 0x03000033, S_OVER = 0x03000034, S_TRUSTEE = 0x03000035, S_QUESTION = 0x03000036,
			S_CHAT = 0x03000037;
	/** Player states */
	static final int SEATED = 1, READY_STATE = 2, FINISHED = 4, TRUSTEED = 32;

	static final String KEY_TEXT = "glworld";
	static final String SERVER_NAME = "本地测试服";
	static final String ROOM_NAME = "双扣一号房";
	static final String NOTICE_TEXT = "欢迎参加比赛！这是开发测试用的服务器。";
	static final String[] BOT_NAMES = { "电脑甲", "", "电脑乙", "电脑丙" };
	static final String[] BOT_LINES = { "准备好了", "", "来吧", "开始吧" };

	static final class Match {
		final int entryId, number, mode;
		final String title;

		Match(int entryId, int number, int mode, String title) {
			this.entryId = entryId;
			this.number = number;
			this.mode = mode;
			this.title = title;
		}

		final int id() {
			return 100 + number;
		}

		/** The school sent with an account: the title's first word */
		final String school() {
			return title.split(" ")[0];
		}
	}

	static final class SignUp {
		final int matchId;
		final String phone, password;
		final long seq, time;
		int score;

		SignUp(int matchId, String phone, String password, long seq) {
			this.matchId = matchId;
			this.phone = phone;
			this.password = password;
			this.seq = seq;
			this.time = System.currentTimeMillis();
		}
	}

	// Shared state; STORE guards accounts and sign-ups
	static final Object STORE = new Object();
	static final List<String> accounts = new ArrayList<>();
	static final List<SignUp> signUps = new ArrayList<>();
	static long signUpSeq;
	static Match[] matches = {
			new Match(1, 1, 2, "春季 双扣公开赛"),
			new Match(2, 2, 3, "冬季 双扣联赛（已结束）"),
			new Match(3, 3, 1, "秋季 双扣积分赛（仅恢复）") };
	static final AtomicInteger tableCounter = new AtomicInteger();
	static Random random = new Random();
	static byte[] cover;
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "table-timer");
		t.setDaemon(true);
		return t;
	});

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java GameServer.java PORT [--no-matches] [--seed N]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--no-matches")) {
				matches = new Match[0];
			} else if (args[i].equals("--seed") && i + 1 < args.length) {
				random = new Random(Long.parseLong(args[++i]));
			} else {
				System.err.println("unknown argument: " + args[i]);
				System.exit(2);
			}
		}
		cover = blankPng(128, 150);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on " + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket socket = server.accept();
			socket.setTcpNoDelay(true);
			new Thread(new Conn(socket), "conn-" + socket.getPort()).start();
		}
	}

	// ---- packet helpers ----

	/** An outgoing packet of a fixed total size; the length field is set from it */
	static final class Out {
		final byte[] b;

		Out(int id, int total) {
			b = new byte[total];
			putInt(0, id).putInt(4, total - 8);
		}

		final Out putInt(int off, int v) {
			b[off] = (byte) (v >> 24);
			b[off + 1] = (byte) (v >> 16);
			b[off + 2] = (byte) (v >> 8);
			b[off + 3] = (byte) v;
			return this;
		}

		final Out putShort(int off, int v) {
			b[off] = (byte) (v >> 8);
			b[off + 1] = (byte) v;
			return this;
		}

		/** Text as UTF-8 in a field of max bytes, cut at a character boundary, zero padded */
		final Out putText(int off, String text, int max) {
			byte[] u = fit(text, max);
			System.arraycopy(u, 0, b, off, u.length);
			return this;
		}

		final Out bytes(int off, byte[] u) {
			System.arraycopy(u, 0, b, off, u.length);
			return this;
		}
	}

	static final byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static final byte[] fit(String text, int max) {
		byte[] u = utf8(text);
		if (u.length <= max) {
			return u;
		}
		int n = max;
		while (n > 0 && (u[n] & 0xC0) == 0x80) {
			n--;
		}
		return Arrays.copyOf(u, n);
	}

	static final int getInt(byte[] d, int off) {
		if (off + 4 > d.length) {
			return 0;
		}
		return (d[off] & 0xFF) << 24 | (d[off + 1] & 0xFF) << 16 | (d[off + 2] & 0xFF) << 8 | d[off + 3] & 0xFF;
	}

	static final int getShort(byte[] d, int off) {
		return off + 2 > d.length ? 0 : (short) ((d[off] & 0xFF) << 8 | d[off + 1] & 0xFF);
	}

	/** UTF-8 text of a field of max bytes, up to the first zero */
	static final String text(byte[] d, int off, int max) {
		int end = off;
		while (end < d.length && end < off + max && d[end] != 0) {
			end++;
		}
		return off >= end ? "" : new String(d, off, end - off, StandardCharsets.UTF_8).trim();
	}

	static final boolean isPhone(String s) {
		return s.length() == 11 && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/** A blank (white) RGB PNG */
	static final byte[] blankPng(int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] row = new byte[1 + w * 3];
		Arrays.fill(row, (byte) 0xFF);
		row[0] = 0;
		for (int y = 0; y < h; y++) {
			raw.write(row);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(png);
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		byte[] ihdr = new Out(0, 21).putInt(8, w).putInt(12, h).b;
		ihdr[16] = 8; // bit depth
		ihdr[17] = 2; // truecolour
		chunk(o, "IHDR", Arrays.copyOfRange(ihdr, 8, 21));
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static final void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	// ---- cards ----

	/** Comparing value: rank 0..12, small joker 13, big joker 14 */
	static final int value(int card) {
		int face = card % 54;
		return face < 52 ? face % 13 : face - 39;
	}

	static final Comparator<Integer> CARD_ORDER = Comparator.<Integer>comparingInt(GameServer::value)
			.thenComparingInt(c -> c % 54 / 13).thenComparingInt(c -> c);

	/** Plain play: lead the lowest single; beat a single with the lowest single above it; else pass */
	static final int[] plainChoice(List<Integer> hand, int[] last) {
		if (hand.isEmpty()) {
			return new int[0];
		}
		if (last == null) {
			return new int[] { hand.get(0) };
		}
		if (last.length == 1) {
			for (int c : hand) {
				if (value(c) > value(last[0])) {
					return new int[] { c };
				}
			}
		}
		return new int[0];
	}

	// ---- a connection and its table ----

	static final class Conn implements Runnable {
		final Socket socket;
		OutputStream out;
		boolean closed;
		String name = "玩家";
		boolean matchLogin;
		boolean noticeSent;
		int tableNo = -1;
		// The table; all of it is guarded by this connection's lock
		boolean joined, playing, detached, trustee, chatOn = true, allowWatch;
		final int[] state = new int[4];
		final int[] totals = new int[4];
		final List<List<Integer>> hands = new ArrayList<>();
		int turnSeat = -1, lastSeat = -1, leader = 1;
		int[] lastCards;
		int token;
		ScheduledFuture<?> pending;

		Conn(Socket socket) {
			this.socket = socket;
			for (int s = 0; s < 4; s++) {
				hands.add(new ArrayList<>());
			}
		}

		public final void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = s.getOutputStream();
				byte[] head = new byte[8];
				while (true) {
					in.readFully(head);
					int id = getInt(head, 0);
					int len = id == ACCOUNT ? ACCOUNT_SIZE - 8 : getInt(head, 4);
					if (len < 0 || len > MAX_BODY) {
						System.err.println("bad length " + len + " for id 0x" + Integer.toHexString(id));
						break;
					}
					byte[] d = Arrays.copyOf(head, 8 + len);
					in.readFully(d, 8, len);
					synchronized (this) {
						handle(id, d);
					}
				}
			} catch (IOException e) {
				// connection closed
			} finally {
				synchronized (this) {
					closed = true;
					stopTable();
				}
			}
		}

		final void send(Out o) {
			if (closed) {
				return;
			}
			try {
				out.write(o.b);
				out.flush();
			} catch (IOException e) {
				closed = true;
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		/** Table messages go out only while the player is at the table */
		final void sendTable(Out o) {
			if (joined && !detached) {
				send(o);
			}
		}

		final void handle(int id, byte[] d) {
			switch (id) {
			case SESSION: {
				byte[] key = utf8(KEY_TEXT);
				send(new Out(SESSION | REPLY, 16 + cover.length + key.length).putInt(8, cover.length).bytes(12, cover)
						.putInt(12 + cover.length, key.length).bytes(16 + cover.length, key));
				break;
			}
			case ACCOUNT:
				send(new Out(REPLY, 28).putText(8, newAccount(), 20));
				break;
			case INVITE: {
				String number = text(d, 26, d.length - 26);
				boolean ok = isPhone(number) && number.charAt(0) == '1';
				send(new Out(INVITE | REPLY, 172).putShort(8, ok ? 0 : 1).putText(12, number, 19).putText(32, number, 140));
				break;
			}
			case LIST:
				matchList(d);
				break;
			case DETAIL: {
				int number = getShort(d, 12);
				Match m = byNumber(number);
				send(new Out(DETAIL | REPLY, 20).putInt(8, getInt(d, 8)).putShort(12, number).putShort(16, m == null ? 0 : m.id()));
				break;
			}
			case SIGNUP:
				signUp(getShort(d, 12), text(d, 14, 20), text(d, 84, 28));
				break;
			case RANKING:
				ranking(getShort(d, 12), text(d, 14, 78));
				break;
			case RESTORE:
				restore(getShort(d, 12), text(d, 14, 20), text(d, 34, 16), getShort(d, 50) == 1);
				break;
			case LOGIN: {
				String n = text(d, 8, 40);
				if (n.length() > 0) {
					name = n;
					matchLogin = d.length > 89 && d[89] != 0;
				}
				lobby(LOGIN | REPLY, n.length() > 0);
				break;
			}
			case LOBBY:
				lobby(LOBBY | REPLY, true);
				break;
			case JOIN:
				join();
				break;
			case SEAT:
				if (joined && !detached) {
					if (!playing) {
						state[1] = getInt(d, 8);
					}
					for (int s = 0; s < 4; s++) {
						sendState(s);
					}
				}
				break;
			case READY:
				if (joined && !detached && !playing) {
					ready();
				}
				break;
			case PLAY:
				if (playing && !detached && !trustee && turnSeat == 1) {
					int count = Math.max(0, Math.min(getInt(d, 8), Math.min(HAND, d.length - 13)));
					int[] cards = new int[count];
					for (int k = 0; k < count; k++) {
						cards[k] = d[13 + k] & 0xFF;
					}
					boolean timedOut = d.length > 12 && d[12] == 1;
					if (count == 0 && lastCards == null) { // the leader may not pass; a timed-out one leads its lowest card
						if (!timedOut) {
							break;
						}
						cards = plainChoice(hands.get(1), null);
					}
					play(1, cards);
					if (timedOut) {
						sendTable(new Out(S_QUESTION, 12).putInt(8, 1));
					}
				}
				break;
			case TRUSTEE:
			case ANSWER:
				setTrustee(getInt(d, 8) == 1);
				break;
			case CHAT:
				chat(name, text(d, 12, Math.max(0, getInt(d, 8))));
				break;
			case PRIVILEGE:
				chatOn = getInt(d, 8) != 0;
				break;
			case WATCH:
				allowWatch = getInt(d, 8) != 0;
				break;
			case LEAVE:
				leave(getInt(d, 8) == 1);
				break;
			default:
				System.err.println("ignored message 0x" + Integer.toHexString(id) + " (" + d.length + " bytes)");
			}
		}

		// ---- accounts and matches ----

		final String newAccount() {
			synchronized (STORE) {
				String account = "gl" + (10001 + accounts.size());
				accounts.add(account);
				return account;
			}
		}

		final Match byNumber(int number) {
			for (Match m : matches) {
				if (m.number == number) {
					return m;
				}
			}
			return null;
		}

		final Match byId(int id) {
			for (Match m : matches) {
				if (m.id() == id) {
					return m;
				}
			}
			return null;
		}

		final void matchList(byte[] d) {
			Out o = new Out(LIST | REPLY, 16 + 72 * matches.length).putInt(8, getInt(d, 8)).putShort(12, matches.length);
			for (int k = 0; k < matches.length; k++) {
				Match m = matches[k];
				int off = 16 + 72 * k;
				o.putInt(off, m.entryId).putShort(off + 4, m.number).putShort(off + 6, m.mode).putText(off + 8, m.title, 64);
			}
			send(o);
			if (!noticeSent) {
				noticeSent = true;
				timer.schedule(() -> {
					synchronized (this) {
						byte[] u = utf8(NOTICE_TEXT);
						send(new Out(NOTICE, 12 + u.length).putInt(8, u.length).bytes(12, u));
					}
				}, NOTICE_DELAY_MS, TimeUnit.MILLISECONDS);
			}
		}

		/** The sign-up and restore reply: ok with phone, nickname (the phone) and school, or an error */
		final void account(int id, SignUp su, String error) {
			Out o = new Out(id | REPLY, 200);
			if (su != null) {
				Match m = byId(su.matchId);
				o.putInt(8, 1).putText(12, su.phone, 20).putText(32, su.phone, 20).putText(52, m == null ? "" : m.school(), 20);
			} else {
				byte[] u = fit(error, 128);
				o.putInt(8, 0).putInt(68, u.length).bytes(72, u);
			}
			send(o);
		}

		final void signUp(int matchId, String phone, String password) {
			if (byId(matchId) == null) {
				account(SIGNUP, null, "比赛不存在。");
			} else if (!isPhone(phone)) {
				account(SIGNUP, null, "手机号码不正确。");
			} else {
				SignUp su;
				synchronized (STORE) {
					su = new SignUp(matchId, phone, password, ++signUpSeq);
					signUps.add(su);
				}
				account(SIGNUP, su, null);
			}
		}

		/** The most recent (or highest scoring) sign-up with that phone and password for the match;
		 * when that match has none, across all matches */
		final void restore(int matchId, String phone, String password, boolean recent) {
			SignUp best = null;
			synchronized (STORE) {
				for (int pass = 0; pass < 2 && best == null; pass++) {
					for (SignUp su : signUps) {
						if (su.phone.equals(phone) && su.password.equals(password) && (pass == 1 || su.matchId == matchId)
								&& (best == null || (recent ? su.seq > best.seq
										: su.score > best.score || su.score == best.score && su.seq > best.seq))) {
							best = su;
						}
					}
				}
			}
			account(RESTORE, best, "帐号不存在或密码错误。");
		}

		final void ranking(int matchId, String who) {
			List<SignUp> list = new ArrayList<>();
			Out o;
			synchronized (STORE) {
				for (SignUp su : signUps) {
					if (su.matchId == matchId) {
						list.add(su);
					}
				}
				list.sort(Comparator.comparingInt((SignUp su) -> -su.score).thenComparingLong(su -> su.seq));
				int count = Math.min(list.size(), MAX_RANKING);
				o = new Out(RANKING | REPLY, 36 + 28 * count);
				int myScore = 0, myRank = 0;
				for (int k = 0; k < list.size(); k++) {
					SignUp su = list.get(k);
					int rank = rankOf(list, su.score);
					if (myRank == 0 && su.phone.equals(who)) {
						myScore = su.score;
						myRank = rank;
					}
					if (k < count) {
						o.putInt(36 + 28 * k, rank).putInt(40 + 28 * k, su.score).putText(44 + 28 * k, su.phone, 20);
					}
				}
				Calendar now = Calendar.getInstance();
				o.putInt(20, myScore).putInt(24, myRank).putShort(28, count);
				o.b[32] = (byte) now.get(Calendar.HOUR_OF_DAY);
				o.b[33] = (byte) now.get(Calendar.DAY_OF_MONTH);
				o.b[34] = (byte) (now.get(Calendar.MONTH) + 1);
				o.b[35] = (byte) (now.get(Calendar.YEAR) - 2000);
			}
			send(o);
		}

		/** Rank with ties: one more than the entries scoring higher */
		static final int rankOf(List<SignUp> sorted, int score) {
			int higher = 0;
			while (higher < sorted.size() && sorted.get(higher).score > score) {
				higher++;
			}
			return higher + 1;
		}

		final void lobby(int id, boolean ok) {
			send(new Out(id, 52).putInt(8, ok ? 1 : 0).putText(12, SERVER_NAME, 20).putText(32, ROOM_NAME, 20));
		}

		// ---- the table ----

		final String seatName(int seat) {
			return seat == 1 ? name : BOT_NAMES[seat];
		}

		final void sendState(int seat) {
			sendTable(new Out(S_STATE, 36).putInt(8, seat).putInt(12, state[seat]).putText(16, seatName(seat), 20));
		}

		/** Joins (again): a fresh table; a round left under trustee is dropped */
		final void join() {
			stopTable();
			if (tableNo < 0) {
				tableNo = tableCounter.getAndIncrement();
			}
			joined = true;
			detached = false;
			trustee = false;
			leader = 1;
			Arrays.fill(state, SEATED);
			Out o = new Out(JOIN | REPLY, 100).putInt(8, tableNo).putInt(12, 1).putInt(16, 4);
			for (int s = 0; s < 4; s++) {
				o.putText(20 + 20 * s, seatName(s), 20);
			}
			send(o);
		}

		/** Stops the table's game and timers */
		final void stopTable() {
			cancel();
			playing = false;
			turnSeat = -1;
			joined = false;
			detached = false;
		}

		final void cancel() {
			token++;
			if (pending != null) {
				pending.cancel(false);
				pending = null;
			}
		}

		final void chat(String from, String line) {
			if (chatOn && !detached) {
				byte[] u = utf8(from + "：" + line);
				send(new Out(S_CHAT, 12 + u.length).putInt(8, u.length).bytes(12, u));
			}
		}

		/** The player is ready: so are the server players; then the deal and the first turn */
		final void ready() {
			state[1] = READY_STATE;
			sendState(1);
			for (int s : new int[] { 0, 2, 3 }) {
				state[s] = READY_STATE;
				sendState(s);
				chat(BOT_NAMES[s], BOT_LINES[s]);
			}
			List<Integer> deck = new ArrayList<>();
			for (int c = 0; c < 108; c++) {
				deck.add(c);
			}
			Collections.shuffle(deck, random);
			for (int s = 0; s < 4; s++) {
				List<Integer> hand = hands.get(s);
				hand.clear();
				hand.addAll(deck.subList(s * HAND, (s + 1) * HAND));
				hand.sort(CARD_ORDER);
				state[s] = s == 1 && trustee ? TRUSTEED : SEATED;
			}
			playing = true;
			lastSeat = -1;
			lastCards = null;
			Out o = new Out(S_DEAL, 56).putInt(8, HAND);
			for (int k = 0; k < HAND; k++) {
				o.b[12 + k] = (byte) (int) hands.get(1).get(k);
			}
			for (int s = 0; s < 4; s++) {
				o.putInt(40 + 4 * s, HAND);
			}
			sendTable(o);
			if (trustee) {
				sendTable(new Out(S_QUESTION, 12).putInt(8, 0));
			}
			startTurn(leader);
		}

		final void startTurn(int seat) {
			turnSeat = seat;
			if (lastSeat == seat) { // the other three passed: a new trick
				lastSeat = -1;
				lastCards = null;
			}
			sendTable(new Out(S_TURN, 20).putInt(8, seat).putInt(12, TURN_SECONDS).putInt(16, lastSeat == -1 ? 1 : 0));
			schedule();
		}

		/** Schedules the action of the seat whose turn it is: a server player, trustee or the timeout */
		final void schedule() {
			cancel();
			final int t = token;
			final int seat = turnSeat;
			boolean server = seat != 1 || trustee || detached;
			long delay = seat != 1 ? BOT_DELAY_MS : server ? TRUSTEE_DELAY_MS : (TURN_SECONDS + GRACE_SECONDS) * 1000L;
			pending = timer.schedule(() -> {
				synchronized (this) {
					if (t != token || closed || !playing || turnSeat != seat) {
						return;
					}
					List<Integer> hand = hands.get(seat);
					int[] cards;
					if (server) {
						cards = plainChoice(hand, lastCards);
					} else { // the player's time ran out: pass, or lead the lowest single
						cards = lastCards == null && !hand.isEmpty() ? new int[] { hand.get(0) } : new int[0];
					}
					play(seat, cards);
				}
			}, delay, TimeUnit.MILLISECONDS);
		}

		/** A seat plays (count 0 = pass); the play is trusted and relayed */
		final void play(int seat, int[] cards) {
			List<Integer> hand = hands.get(seat);
			for (int c : cards) {
				hand.remove(Integer.valueOf(c));
			}
			if (cards.length > 0) {
				lastSeat = seat;
				lastCards = cards;
			}
			Out o = new Out(S_PLAY, 48).putInt(8, seat).putInt(12, cards.length).putInt(44, hand.size());
			for (int k = 0; k < cards.length; k++) {
				o.b[16 + k] = (byte) cards[k];
			}
			sendTable(o);
			if (hand.isEmpty()) {
				endRound(seat);
			} else {
				startTurn((seat + 1) % 4);
			}
		}

		/** A hand is empty: its team gets +2 each, the other team -2 each */
		final void endRound(int winner) {
			cancel();
			state[winner] = FINISHED;
			sendState(winner);
			int[] scores = new int[4];
			Out o = new Out(S_OVER, 40);
			for (int s = 0; s < 4; s++) {
				scores[s] = s % 2 == winner % 2 ? 2 : -2;
				totals[s] += scores[s];
				o.putInt(8 + 4 * s, scores[s]).putInt(24 + 4 * s, totals[s]);
			}
			sendTable(o);
			if (matchLogin) {
				addScore(scores[1]);
			}
			playing = false;
			turnSeat = -1;
			leader = winner;
			for (int s = 0; s < 4; s++) {
				state[s] = s == 1 && trustee ? TRUSTEED : SEATED;
			}
			if (detached) { // the player had left: the table closes
				stopTable();
				trustee = false;
			}
		}

		/** A match login's round score goes to its most recent sign-up */
		final void addScore(int score) {
			synchronized (STORE) {
				SignUp latest = null;
				for (SignUp su : signUps) {
					if (su.phone.equals(name) && (latest == null || su.seq > latest.seq)) {
						latest = su;
					}
				}
				if (latest != null) {
					latest.score += score;
				}
			}
		}

		final void setTrustee(boolean on) {
			if (!joined || detached) {
				return;
			}
			trustee = on;
			state[1] = on ? TRUSTEED : SEATED;
			sendTable(new Out(S_TRUSTEE, 16).putInt(8, 1).putInt(12, on ? 1 : 0));
			if (playing && turnSeat == 1) {
				schedule();
			}
		}

		final void leave(boolean keepPlaying) {
			send(new Out(LEAVE | REPLY, 8));
			if (joined && playing && keepPlaying) {
				detached = true;
				if (turnSeat == 1) {
					schedule();
				}
			} else {
				stopTable();
			}
		}
	}
}
