/*
 * Tests of the main menu with no server started, so port stays 1 and the session is offline. They
 * boot the MIDlet through the GameTest helpers and read the menu's private selection and items by
 * reflection. They check navigation, the settings toggles kept across a restart, the help dialog,
 * and the exit path that writes the key store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The start screen's jobs with no server: the offline menu.
 */
public class StartScreenTest extends GameTest {
	private static byte selected(MainCanvas main) {
		return (Byte) get(main, "selectedIndex");
	}

	private static MenuItem[] items(MainCanvas main) {
		return (MenuItem[]) get(main, "menuItems");
	}

	@Test
	void startShowsFirstRunStatusThenSplashThenMenu() throws Exception {
		start();
		// The status text is read from NetUtil.dialogCanvas rather than the current screen. start
		// emptied the record store, which makes this a first run.
		waitFor(() -> NetUtil.dialogCanvas != null && "第一次进入游戏，正在初始化…".equals(NetUtil.dialogCanvas.message));
		waitFor(() -> current() instanceof MainCanvas && (Boolean) get(current(), "inGame"));
		key(KeyCodes.KEY_SELECT);
		waitFor(() -> NetUtil.app.game.mode == -1);
		MainCanvas main = (MainCanvas) current();
		assertTrue((Boolean) get(main, "menuActive"));
		waitFor(() -> (Boolean) get(main, "animating"));
		assertFalse(NetUtil.session.online);
		// one thread runs the menu's animation (task 11)
		Thread.sleep(300);
		// Counts live AnimationThreads bound to this canvas with type 11. Exactly one means the
		// menu did not start a second animation of the same kind; the 300 ms pause lets a
		// duplicate appear first.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof AnimationThread && get(t, "target") == main && (Integer) get(t, "type") == 11).count());
	}

	@Test
	void loginWithoutServerSaysSoAndGoesBackToTheMenu() throws Exception {
		MainCanvas main = toMainMenu();
		keepSignUp(101, "13600136000", "学校", "春季赛");
		key(KeyCodes.KEY_DOWN);
		entryIcon(0);
		// The kept sign-up makes the icon try to log in, and with nothing listening on port 1 that
		// fails.
		assertEquals("无法连接服务器。", dialogText());
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
	}

	@Test
	void offlineMenuPutsItemZeroBelowItemOneAndMovesByHand() throws Exception {
		MainCanvas main = toMainMenu();
		MenuItem[] items = items(main);
		// Offline, item 0 is drawn below item 1, and the cursor follows screen order, not indexes.
		// From 1, DOWN goes to 0 and then to 2; UP from 1 wraps to 5.
		assertTrue(items[0].getY() > items[1].getY());
		assertEquals(1, selected(main));
		key(KeyCodes.KEY_DOWN);
		assertEquals(0, selected(main));
		key(KeyCodes.KEY_DOWN);
		assertEquals(2, selected(main));
		key(KeyCodes.KEY_UP);
		assertEquals(0, selected(main));
		key(KeyCodes.KEY_UP);
		assertEquals(1, selected(main));
		key(KeyCodes.KEY_UP);
		assertEquals(5, selected(main));
		key(KeyCodes.KEY_DOWN);
		assertEquals(1, selected(main));
		// item 0 opens the entry icon pair: items 0-5 are neither drawn nor focused while it shows
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		// Item 6, the first icon of the pair, takes the focus.
		assertEquals(6, selected(main));
		for (int i = 0; i < 6; i++) {
			assertFalse(items[i].visible || items[i].isSelectable());
		}
	}

	@Test
	void settingsTogglesShowNewStateAndLastAfterRestart() throws Exception {
		MainCanvas main = toMainMenu();
		MenuItem[] items = items(main);
		// The starting value is read, not assumed, so a flip is checked whichever way the store
		// left it.
		boolean extra = GameSession.extraOption;
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_DOWN);
		assertEquals(3, selected(main));
		key(KeyCodes.KEY_SOFT_LEFT);
		// one member of each pair shows, the cursor is on the extraOption pair
		assertTrue(items[8].enabled ^ items[9].enabled);
		assertTrue(items[10].enabled ^ items[11].enabled);
		assertEquals(8, selected(main));
		key(KeyCodes.KEY_SOFT_LEFT);
		// One press flips the session flag and the face shown, with item 8 enabled when
		// extraOption is true.
		assertEquals(!extra, GameSession.extraOption);
		assertEquals(!extra, items[8].enabled);
		key(KeyCodes.KEY_UP);
		// UP from item 8 reaches item 10, the sound toggle. One press turns sound off, so it
		// started on.
		assertEquals(10, selected(main));
		key(KeyCodes.KEY_SOFT_LEFT);
		assertFalse(NetUtil.session.soundOn);
		assertTrue(items[11].enabled && !items[10].enabled);
		// right soft key closes the toggles and goes back to item 3
		key(KeyCodes.KEY_SOFT_RIGHT);
		assertEquals(3, selected(main));
		assertFalse(items[8].enabled || items[9].enabled);
		// leave through item 5, and start again
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		// Two DOWNs from item 3 reach item 5, whose left soft key leaves; restart then reads both
		// settings from the kept store.
		restart();
		// restart resets GameSession.loaded, so waiting on it makes sure the settings come from
		// the store.
		waitFor(() -> GameSession.loaded);
		assertEquals(!extra, GameSession.extraOption);
		assertFalse(NetUtil.session.soundOn);
	}

	@Test
	void helpShowsRulesAndVersionAndPagesAndGoesBack() throws Exception {
		MainCanvas main = toMainMenu();
		for (int i = 0; i < 4; i++) {
			key(KeyCodes.KEY_DOWN);
		}
		assertEquals(4, selected(main));
		key(KeyCodes.KEY_SOFT_LEFT);
		waitForScreen(DialogCanvas.class);
		DialogCanvas help = (DialogCanvas) current();
		assertEquals("帮助", get(help, "title"));
		String[] lines = (String[]) get(help, "lines");
		// The version text comes from MIDlet-Version in the JAD that restart writes.
		assertTrue(String.join("", lines).contains("游戏版本：1.0.0"));
		assertTrue((Integer) get(help, "pageCount") > 1);
		key(KeyCodes.KEY_DOWN);
		assertEquals(1, get(help, "pageIndex"));
		key(KeyCodes.KEY_UP);
		assertEquals(0, get(help, "pageIndex"));
		key(KeyCodes.KEY_UP);
		// UP on the first page stays on page 0 instead of wrapping.
		assertEquals(0, get(help, "pageIndex"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
	}

	@Test
	void exitGoesThroughCoverWhereLeftSoftKeySavesKeyData() throws Exception {
		MainCanvas main = toMainMenu();
		// The cover bytes and key data are set straight on the session, so exit has a cover to
		// show and a key to save.
		NetUtil.session.splashData = coverBytes();
		NetUtil.session.keyData = NetUtil.encode("key-123");
		key(KeyCodes.KEY_UP);
		assertEquals(5, selected(main));
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> main.showingCover);
		// this key ends the MIDlet: the test waits for it to go, not on its display
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(KeyCodes.KEY_SOFT_LEFT);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(KeyCodes.KEY_SOFT_LEFT);
		// A null MIDlet context marks the MIDlet as ended. Then record 1 of the key store is read
		// back as the saved key bytes.
		waitFor(() -> MIDletBridge.getMIDletContext(NetUtil.app) == null);
		RecordStore store = RecordStore.openRecordStore("glkey", false);
		assertEquals("key-123", new String(store.getRecord(1)));
		store.closeRecordStore();
	}

	private static byte[] coverBytes() throws Exception {
		// Loads splash.png from the test class path, read whole.
		return GameTest.class.getResourceAsStream("/splash.png").readAllBytes();
	}
}
