/*
 * Shared harness for the MIDlet tests. A test class may start the server script as a child
 * process, whose port goes into a JAD written on each start. The MIDlet then boots without a
 * window in MicroEmulator and is driven only through emulated key presses, while its private state
 * is read and written by reflection. server and port outlive a single start. host, table and gs
 * are filled by toTable for the test that called it. A test must call start or toMainMenu before
 * key, current or waitFor, because those read NetUtil.app. restart reuses the record files that
 * start deletes.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.AfterAll;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the MIDlet as the program joins it, in MicroEmulator without a window, with the phone of
 * stubs/device, against the stand-in server when a test starts one.
 */
public abstract class GameTest {
	/**
	 * The running server process, or null when none was started; stopServer destroys it once after
	 * all tests of a class.
	 */
	protected static Process server;
	protected static Host host;
	protected static CardTableCanvas table;
	protected static GameState gs;
	/**
	 * Stays 1 until startServer reads a real port, so a class that starts no server writes a JAD
	 * that points at port 1 of the loopback address, where StartScreenTest expects no answer.
	 */
	protected static int port = 1;

	static {
		// Runs before any emulator class is used, so MicroEmulator's per-user files, including the
		// record stores under .microemulator that start deletes, go to target/home.
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
	}

	/** Starts the stand-in server on a free port. */
	protected static void startServer(String... options) throws Exception {
		// Three fixed arguments come before the options: java in single-file source mode, the
		// script, and port 0, which lets the server choose a free port; options --seed 7 give a
		// five-element command.
		String[] command = new String[3 + options.length];
		command[0] = "java";
		command[1] = "stubs/server/GameServer.java";
		command[2] = "0";
		System.arraycopy(options, 0, command, 3, options.length);
		// Standard error is merged into standard output, so the first line read below may be any
		// output of the server; the server must print its port line first.
		server = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Blocks until the server prints a line. If the process ends first, readLine returns null
		// and the substring call throws.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The port is the last space-separated word of that line: a line ending in " 50123" gives
		// 50123.
		port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	@AfterAll
	static void stopServer() {
		if (server != null) {
			server.destroy();
			server = null;
		}
	}

	/** Starts the MIDlet with a new record store. */
	protected static void start() throws Exception {
		// Deletes every file inside each suite folder but keeps the folders. listFiles returns
		// null when a folder does not exist yet, which the loop guards skip.
		File[] suites = new File("target/home/.microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				stores[j].delete();
			}
		}
		restart();
	}

	/** Starts the MIDlet again, with the record store of the last start. */
	protected static void restart() throws Exception {
		File jad = new File("target/test.jad");
		FileWriter out = new FileWriter(jad);
		// The JAD names room.GLWorld as the only MIDlet and carries Game-Server with the current
		// port, so a start after startServer reaches that server. Version 1.0.0 is the text the
		// help test looks for.
		out.write("MIDlet-1: GLWorld,,room.GLWorld\nMIDlet-Name: GLWorld\nMIDlet-Vendor: GLWorld\nMIDlet-Version: 1.0.0\n"
				+ "Game-Server: 127.0.0.1:" + port + "\n");
		out.close();
		// A phone loads the classes anew: the statics the session keeps start over
		NetUtil.app = null;
		GameSession.loaded = false;
		GameSession.extraOption = false;
		// Zero-length arrays clear the name and school, so a restart does not carry the last
		// account into the next login.
		NetUtil.loginFields.setName(new byte[0]);
		NetUtil.loginFields.setSchool(new byte[0]);
		set(CardTableCanvas.class, "resourcesLoaded", Boolean.FALSE);
		// --appclassloader system runs the MIDlet in the test's class loader, so the statics reset
		// above and read by the tests are the ones the MIDlet uses. --rms file keeps the record
		// stores as files that survive a restart.
		org.microemu.app.Headless.main(new String[] { "--device", "device/device.xml", "--rms", "file", "--appclassloader", "system", "room.GLWorld",
				"--propertiesjad", jad.getAbsolutePath() });
		// Headless.main returns before the MIDlet is ready; current() and key() can only be used
		// once NetUtil.app and its display are set.
		waitFor(() -> NetUtil.app != null && NetUtil.app.display != null);
	}

	/**
	 * Puts in place of the server's connection one to a socket of the test: what the program
	 * sends is read from the socket returned.
	 */
	protected static java.net.Socket record() throws Exception {
		// Ephemeral loopback port with a backlog of 1: only the one recorder connection is
		// accepted before the listener closes.
		java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Connection recorder = new Connection();
		recorder.open("127.0.0.1:" + listener.getLocalPort());
		java.net.Socket peer = listener.accept();
		listener.close();
		// The swap happens only after the socket is accepted, so the program's next sends go to
		// peer. The connection it replaces is not closed here.
		NetUtil.connection = recorder;
		return peer;
	}

	/** The packets sent to the recording socket so far. */
	protected static java.util.List<Packet> sent(java.net.Socket peer) throws Exception {
		// A fixed 200 ms pause lets writes arrive. available() counts only bytes already received,
		// so anything sent later is missed.
		Thread.sleep(200);
		java.util.List<Packet> packets = new java.util.ArrayList<Packet>();
		java.io.DataInputStream in = new java.io.DataInputStream(peer.getInputStream());
		// Each packet is an 8-byte header whose int at offset 4 gives the body length, so 12 there
		// yields a 20-byte packet. readFully then blocks until the whole body is in.
		while (in.available() >= 8) {
			byte[] header = new byte[8];
			in.readFully(header);
			byte[] data = new byte[8 + new Packet(header).getInt(4)];
			System.arraycopy(header, 0, data, 0, 8);
			in.readFully(data, 8, data.length - 8);
			packets.add(new Packet(data));
		}
		return packets;
	}

	protected static Displayable current() {
		return Display.getDisplay(NetUtil.app).getCurrent();
	}

	protected static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls at most 200 times at 50 ms, about 10 s.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// The condition is checked once more, so a success at the last moment still passes. The
		// failure message names the screen and, for a dialog, its title.
		assertTrue(condition.getAsBoolean(), () -> "condition not met in 10 s on " + current() + " " + (current() instanceof DialogCanvas ? get(current(), "title") : ""));
	}

	protected static void waitForScreen(Class type) throws Exception {
		waitFor(() -> type.isInstance(current()));
	}

	/** Presses and releases a key on the current screen, as the phone does. */
	protected static void key(int code) throws Exception {
		// Keys go through the emulator's display access, not the canvas, so they are queued like
		// real keys and reach whichever screen is current.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		// the emulator's event queue has handled the key once this runs
		java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
		// await returns false on timeout and the result is ignored, so a stalled queue only delays
		// the test by 5 s. The extra 50 ms leaves time for work the handler started.
		Display.getDisplay(NetUtil.app).callSerially(handled::countDown);
		handled.await(5, java.util.concurrent.TimeUnit.SECONDS);
		Thread.sleep(50);
	}

	/** Starts the MIDlet and goes from the splash to the main menu. */
	protected static MainCanvas toMainMenu() throws Exception {
		start();
		return splashToMenu();
	}

	/** From the splash of a start to the main menu. */
	protected static MainCanvas splashToMenu() throws Exception {
		// The splash must report inGame before SELECT is sent, or the key could reach an earlier
		// screen. Mode -1 is then taken as the menu being up.
		waitFor(() -> current() instanceof MainCanvas && (Boolean) get(current(), "inGame"));
		key(KeyCodes.KEY_SELECT);
		waitFor(() -> NetUtil.app.game.mode == -1 && current() instanceof MainCanvas);
		return (MainCanvas) current();
	}

	/** Sets a field of the object, or a static field of the class. */
	protected static void set(Object object, String name, Object value) {
		try {
			// Searches only the fields declared by the exact class, unlike get. A Class argument
			// means a static field, set with a null receiver.
			Field field = (object instanceof Class ? (Class) object : object.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			field.set(object instanceof Class ? null : object, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** From the main menu (online), the entry icons of item 0, then icon 6 (steps 0) or 7 (steps 1). */
	protected static void entryIcon(int steps) throws Exception {
		key(KeyCodes.KEY_SOFT_LEFT);
		for (int i = 0; i < steps; i++) {
			key(KeyCodes.KEY_UP);
		}
		// The second left soft key opens the focused icon. No wait follows, so callers wait for
		// the screen it opens.
		key(KeyCodes.KEY_SOFT_LEFT);
	}

	/** From the start, with a new account through item 1, to the lobby and to a seat at a table. */
	protected static void toTable() throws Exception {
		MainCanvas main = toMainMenu();
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		// The first left soft key on item 1 only fetches an account and leaves the same main
		// screen current; the second opens the lobby, which is ready once serverName is set.
		waitFor(() -> NetUtil.session.getAccount() != null && current() == main);
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() instanceof Host && ((Host) current()).serverName != null);
		host = (Host) current();
		key(KeyCodes.KEY_SOFT_LEFT);
		waitForScreen(CardTableCanvas.class);
		table = (CardTableCanvas) current();
		gs = host.gs;
		// the table asks for its seat; the server's answer, the four seat states, comes last
		waitFor(() -> gs.playerState[3].playerState != 0);
	}

	/** Hands the lobby a turn of the player's own seat with the countdown's seconds, as the server sends it. */
	protected static void ownTurn(int seconds) {
		// Dispatched on the test thread, not read from a socket, so no server traffic is needed.
		// The ints at 8 and 12 carry the own-seat value and the seconds.
		Packet turn = new Packet(20);
		turn.put(0, 0x03000032);
		turn.put(8, 1);
		turn.put(12, seconds);
		host.dispatchResponse(turn.getId(), turn);
	}

	/** Keeps a sign-up in the match zone's store, as the match zone does after a sign-up. */
	protected static void keepSignUp(int matchId, String phone, String school, String title) throws Exception {
		// saveMatch is private, so it is reached by reflection; the phone is passed both as the
		// sign-up number and as the last argument.
		java.lang.reflect.Method save = MatchCanvas.class.getDeclaredMethod("saveMatch", int.class, String.class, String.class, String.class, String.class);
		save.setAccessible(true);
		save.invoke(new MatchCanvas(NetUtil.app), matchId, phone, school, title, phone);
		// the match zone's store was opened under its status: back to the main menu
		NetUtil.overlay.hide();
		NetUtil.app.display.setCurrent(NetUtil.app.getMainScreen());
		waitFor(() -> current() == NetUtil.app.getMainScreen());
	}

	/** The text of the dialog shown next (not the loading bar). */
	protected static String dialogText() throws Exception {
		// running being false rules out the loading bar, and non-null lines means the text has
		// been laid out. The lines are joined with no separator, so wrapped text compares as one
		// string.
		waitFor(() -> current() instanceof DialogCanvas && !((DialogCanvas) current()).running && get(current(), "lines") != null);
		return String.join("", (String[]) get(current(), "lines"));
	}

	/**
	 * Walks up the superclasses until one declares the field, so fields of a base class are
	 * reachable through a subclass instance. If no class declares it, getSuperclass reaches null
	 * and the next lookup throws, which is wrapped in a RuntimeException.
	 */
	protected static Object get(Object object, String name) {
		try {
			Class type = object instanceof Class ? (Class) object : object.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(object instanceof Class ? null : object);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
