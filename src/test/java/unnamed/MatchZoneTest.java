/*
 * Tests the main menu's online jobs against one server process, started for the whole class with
 * the options --seed 7. Each test boots a fresh MIDlet with empty record stores through toMainMenu
 * or toMatchList. The tests drive screens with key presses and read the private state of
 * MatchCanvas and MainCanvas through get. Some replies are built by hand and given straight to
 * dispatchResponse, to reach branches the server does not send. noMatchesIsSaid swaps in a second
 * server and restores the first in finally.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The main menu's jobs that talk to the stand-in server: account, invitation, match zone and the
 * last match's login.
 */
public class MatchZoneTest extends GameTest {
	@BeforeAll
	static void startTheServer() throws Exception {
		// The one server for all tests of this class; stopServer destroys it after them.
		startServer("--seed", "7");
	}

	private static MatchCanvas toMatchList() throws Exception {
		toMainMenu();
		// The session is online only when the server answered, and the match list needs that.
		assertTrue(NetUtil.session.online);
		return openMatchList();
	}

	/** From the main menu, the match list, past the server's notice. */
	private static MatchCanvas openMatchList() throws Exception {
		// One UP step takes the icon pair to icon 7, which opens the match list.
		entryIcon(1);
		// itemCount above zero means the list reply has been applied; the notice comes after it.
		waitFor(() -> current() instanceof MatchCanvas && (Integer) get(current(), "itemCount") > 0);
		MatchCanvas zone = (MatchCanvas) current();
		// the server's notice, pushed once after the list
		waitFor(() -> current() instanceof DialogCanvas && "通知".equals(get(current(), "title")));
		// The right soft key dismisses the notice and returns to the list.
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == zone);
		return zone;
	}

	/**
	 * Types the number into the phone box the screen opened, and confirms it as the window does:
	 * the soft key's press runs the command, its release reaches the screen.
	 */
	private static void typeNumber(Object screen, String boxField, String number) throws Exception {
		waitFor(() -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		box.setString(number);
		((javax.microedition.lcdui.CommandListener) screen).commandAction((Command) get(screen, "okCommand"), box);
		// Waiting for the screen to come back before sending the release matters, since an earlier
		// release would reach the TextBox.
		waitFor(() -> current() == screen);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(KeyCodes.KEY_SOFT_RIGHT);
	}

	@Test
	void itemOneGetsAnAccountFirstThenOpensTheLobby() throws Exception {
		MainCanvas main = toMainMenu();
		// A new record store holds no account yet.
		assertNull(NetUtil.session.getAccount());
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> NetUtil.session.getAccount() != null && current() == main);
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() instanceof Host && ((Host) current()).serverName != null);
	}

	@Test
	void inviteSendsElevenDigitsAndShowsTheReply() throws Exception {
		MainCanvas main = toMainMenu();
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		// The left soft key on item 2 puts the main canvas in invite mode, where SELECT opens the
		// number box.
		assertTrue((Boolean) get(main, "inviteMode"));
		key(KeyCodes.KEY_SELECT);
		// Nine digits draw one refusal text and 11 digits the success text. The 11-digit
		// 23800138000 below gets a third text, so it was not caught by the digit count.
		typeNumber(main, "textBox", "138001380");
		key(KeyCodes.KEY_SOFT_LEFT);
		assertEquals("请您检查输入的手机号码。", dialogText());
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
		key(KeyCodes.KEY_SELECT);
		typeNumber(main, "textBox", "13800138000");
		key(KeyCodes.KEY_SOFT_LEFT);
		assertEquals("邀请发送成功。", dialogText());
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
		key(KeyCodes.KEY_SELECT);
		typeNumber(main, "textBox", "23800138000");
		key(KeyCodes.KEY_SOFT_LEFT);
		assertEquals("邀请失败，请检查被输入的邀请好友号码。", dialogText());
	}

	@Test
	void matchZoneSignsUpShowsRankingAndEntersTheMatch() throws Exception {
		MatchCanvas zone = toMatchList();
		String[] titles = (String[]) get(zone, "matchTitles");
		int[] modes = (int[]) get(zone, "modes");
		int full;
		// full ends as the index of the first mode-2 match, with one DOWN per item skipped: modes
		// {1, 0, 2} give full 2 after two DOWNs.
		for (full = 0; modes[full] != 2; full++) {
			key(KeyCodes.KEY_DOWN);
		}
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> (Integer) get(zone, "screen") == 1);
		// A mode-2 match shows four entries, unlike the single entry of mode 1 tested below.
		assertArrayEquals(new String[] { "进入", "报名", "排行榜", "恢复帐号" }, (String[]) get(zone, "menuItems"));
		// sign up: a wrong number is refused by the screen, a right one by the server's reply
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		// key waits for the event queue, so the screen index is already 2, the sign-up form, when
		// it is read.
		assertEquals(2, get(zone, "screen"));
		key(KeyCodes.KEY_SELECT);
		typeNumber(zone, "phoneBox", "1380013");
		key(KeyCodes.KEY_SOFT_LEFT);
		assertEquals("请验证您所填写的手机号码是否正确,请重新核对。", dialogText());
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == zone);
		key(KeyCodes.KEY_SELECT);
		typeNumber(zone, "phoneBox", "13900139000");
		key(KeyCodes.KEY_SOFT_LEFT);
		// Both calls find the same dialog, because no key is pressed between them.
		assertTrue(dialogText().contains("注册成功") && dialogText().contains("13900139000"));
		// The sign-up is kept locally: the phone becomes the stored phone, and its lookup gives
		// the match title at index 1.
		assertEquals("13900139000", MatchCanvas.loadStoredPhone());
		assertEquals(titles[full], MatchCanvas.lookupSavedPhone("13900139000")[1]);
		// back to the detail, then the ranking lists the sign-up
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == zone && (Integer) get(zone, "screen") == 1);
		// Two DOWNs reach index 2, the ranking, so the cursor is back on the first entry once the
		// sign-up dialog closes.
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() instanceof DialogCanvas && "星河双扣排行榜".equals(get(current(), "title")));
		assertTrue(dialogText().contains("13900139000"));
		// the own score has a line of its own, before the rows
		assertTrue(java.util.Arrays.asList((String[]) get(current(), "lines")).contains("您的分数：0"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == zone);
		// enter: the saved sign-up logs in to the match and opens the lobby
		assertEquals("进入", ((String[]) get(zone, "menuItems"))[(Integer) get(zone, "cursor")]);
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() instanceof Host && ((Host) current()).serverName != null);
		// The match login puts the signed-up phone into the login name field.
		assertEquals("13900139000", NetUtil.decode(NetUtil.loginFields.name, 0, NetUtil.loginFields.name.length));
	}

	@Test
	void restoreFindsTheAccountByPhoneAndSecondPasswordOnly() throws Exception {
		MatchCanvas zone = toMatchList();
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> (Integer) get(zone, "screen") == 1);
		// sign up first, to know the second password
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SOFT_LEFT);
		key(KeyCodes.KEY_SELECT);
		typeNumber(zone, "phoneBox", "13700137000");
		key(KeyCodes.KEY_SOFT_LEFT);
		dialogText();
		// String.valueOf gives the text of the second password whatever its field type, as the
		// TextBox needs.
		String password = String.valueOf(get(zone, "generatedPassword"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == zone && (Integer) get(zone, "screen") == 1);
		// One UP lands on the restore entry, which opens screen 3 with its cursor on row 1.
		key(KeyCodes.KEY_UP);
		key(KeyCodes.KEY_SOFT_LEFT);
		assertEquals(3, get(zone, "screen"));
		assertEquals(1, get(zone, "cursor"));
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SELECT);
		// SELECT on row 2 clears recentAccount; row 4 then takes the phone and row 5 the second
		// password.
		assertFalse((Boolean) get(zone, "recentAccount"));
		key(KeyCodes.KEY_DOWN);
		assertEquals(4, get(zone, "cursor"));
		key(KeyCodes.KEY_SELECT);
		typeNumber(zone, "phoneBox", "13700137000");
		// the default second password is wrong: the server's error comes back
		key(KeyCodes.KEY_SOFT_LEFT);
		// The server refuses the default second password, so an error dialog shows instead of the
		// restored text.
		assertFalse(dialogText().contains("恢复"));
		assertEquals("错误", get(current(), "title"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == zone);
		key(KeyCodes.KEY_DOWN);
		key(KeyCodes.KEY_SELECT);
		waitFor(() -> current() instanceof TextBox);
		((TextBox) current()).setString(password);
		// Unlike typeNumber, no right soft key release follows this confirmation before the left
		// soft key sends the restore.
		zone.commandAction((Command) get(zone, "okCommand"), (TextBox) current());
		waitFor(() -> current() == zone);
		key(KeyCodes.KEY_SOFT_LEFT);
		assertTrue(dialogText().contains("您的游戏账号已经恢复"));
	}

	@Test
	void modeOneMatchOffersOnlyRestoreWhichOpensIt() throws Exception {
		MatchCanvas zone = toMatchList();
		// modes and cursor are read again on every step, moving down until the focused match has
		// mode 1.
		while (((int[]) get(zone, "modes"))[(Integer) get(zone, "cursor")] != 1) {
			key(KeyCodes.KEY_DOWN);
		}
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> (Integer) get(zone, "screen") == 1);
		// A mode-1 match offers one entry only, and it opens restore screen 3 directly.
		assertArrayEquals(new String[] { "恢复" }, (String[]) get(zone, "menuItems"));
		key(KeyCodes.KEY_SOFT_LEFT);
		assertEquals(3, get(zone, "screen"));
	}

	@Test
	void lastMatchNeedsASignUpThenLogsInWithItAfterARestart() throws Exception {
		MainCanvas main = toMainMenu();
		entryIcon(0);
		// With no kept sign-up, icon 6 answers with a dialog instead of logging in.
		assertTrue(dialogText().contains("您尚未参加任何比赛"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
		// a sign-up kept by the match zone: the icon logs in to it
		keepSignUp(101, "13600136000", "学校", "春季赛");
		// The last match is available at once, as id and title strings.
		assertArrayEquals(new String[] { "101", "春季赛" }, NetUtil.session.getLastMatch());
		// the login fields start empty after a restart: the icon logs in with the kept sign-up
		restart();
		MainCanvas again = splashToMenu();
		// 进入 in a new match zone keeps the sign-up's phone
		MatchCanvas zone = openMatchList();
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> (Integer) get(zone, "screen") == 1);
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() instanceof Host && ((Host) current()).serverName != null);
		// Entering a match from the new zone leaves the stored phone of the kept sign-up in place.
		assertEquals("13600136000", MatchCanvas.loadStoredPhone());
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == again);
		// the menu is still at icon 7: down to icon 6
		key(KeyCodes.KEY_DOWN);
		// The login fields were cleared by restart, so the name and school now come from the kept
		// sign-up.
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() instanceof Host && ((Host) current()).serverName != null);
		assertEquals("13600136000", NetUtil.decode(NetUtil.loginFields.name, 0, NetUtil.loginFields.name.length));
		assertEquals("学校", NetUtil.decode(NetUtil.loginFields.school, 0, NetUtil.loginFields.school.length));
	}

	@Test
	void brokenMatchStoreIsRepairedAfterTheWarning() throws Exception {
		MainCanvas main = toMainMenu();
		// A two-byte record is written under the match store's name before the zone opens it, so
		// the zone finds the store broken.
		RecordStore store = RecordStore.openRecordStore("glmatch", true);
		store.addRecord(new byte[] { 1, 2 }, 0, 2);
		store.closeRecordStore();
		entryIcon(1);
		assertTrue(dialogText().contains("本地存储文件已经损坏"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
		// indexOf plus one is 0 exactly when glmatch is absent, and a null list counts as absent,
		// so this checks that the broken store was deleted.
		assertEquals(0, RecordStore.listRecordStores() == null ? 0
				: java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("glmatch") + 1);
		key(KeyCodes.KEY_SOFT_LEFT);
		entryIcon(1);
		// After the repair the list opens as usual.
		waitFor(() -> current() instanceof MatchCanvas && (Integer) get(current(), "itemCount") > 0);
	}

	@Test
	void inviteReplyWhoseDataDoesNotHoldTheNumberFails() throws Exception {
		MainCanvas main = toMainMenu();
		// A 172-byte invite reply built by hand: offsets 12 and 32 hold two different 11-digit
		// numbers.
		Packet reply = new Packet(172);
		reply.put(0, 0x8300003C);
		reply.put(12, NetUtil.encode("13800138000"), 11);
		reply.put(32, NetUtil.encode("13800138001"), 11);
		main.dispatchResponse(reply.getId(), reply);
		assertEquals("邀请发送失败。", dialogText());
		// verifyCode accepts the 140 bytes from offset 12 for the first number, so that part of
		// the reply is well formed.
		assertTrue(GameUtil.verifyCode(reply.copyBytes(12, 140), "13800138000"));
	}

	@Test
	void matchStoreKeepsTheTenNewestSignUpsNewestFirst() throws Exception {
		toMainMenu();
		MatchCanvas zone = new MatchCanvas(NetUtil.app);
		java.lang.reflect.Method save = MatchCanvas.class.getDeclaredMethod("saveMatch", int.class, String.class, String.class, String.class, String.class);
		save.setAccessible(true);
		// Saving ids 1 to 11 keeps the ten newest and drops id 1.
		for (int id = 1; id <= 11; id++) {
			save.invoke(zone, id, "138000" + (10000 + id), "学校", "赛" + id, "13800000000");
		}
		// Saving id 5 again moves it to the front instead of adding a copy, giving 5, 11 down to
		// 6, then 4, 3, 2.
		save.invoke(zone, 5, "13800010005", "学校", "赛5", "13800000000");
		int[] ids = (int[]) get(new MatchCanvas(NetUtil.app), "matchIds");
		assertArrayEquals(new int[] { 5, 11, 10, 9, 8, 7, 6, 4, 3, 2 }, ids);
		assertArrayEquals(new String[] { "5", "赛5" }, MatchCanvas.lookupSavedPhone("13800010005"));
		// The phone of the dropped id 1 is no longer found.
		assertNull(MatchCanvas.lookupSavedPhone("13800010001"));
	}

	@Test
	void longListPagesAndErrorRepliesShowTheServersMessage() throws Exception {
		MatchCanvas zone = toMatchList();
		String[] titles = new String[12];
		for (int i = 0; i < 12; i++) {
			titles[i] = "比赛" + i;
		}
		set(zone, "matchTitles", titles);
		set(zone, "itemCount", 12);
		// Twelve titles replace the server's list, and layoutItems recomputes the pages from
		// itemCount.
		zone.layoutItems();
		int pages = (Integer) get(zone, "pageCount");
		assertTrue(pages > 1);
		for (int i = 0; i < 11; i++) {
			key(KeyCodes.KEY_DOWN);
		}
		// Eleven DOWNs reach the last item on the last page, and pages count from 1, so pageIndex
		// equals pageCount.
		assertEquals(pages, get(zone, "pageIndex"));
		key(KeyCodes.KEY_DOWN);
		// A twelfth DOWN wraps to the first item and page 1.
		assertEquals(1, get(zone, "pageIndex"));
		byte[] text = NetUtil.encode("比赛不存在。");
		// The error reply holds the text length at offset 68 and the encoded text from 72, so its
		// size is 72 plus the text length.
		Packet reply = new Packet(72 + text.length);
		reply.put(0, 0x83001003);
		reply.put(68, text.length);
		reply.put(72, text, text.length);
		zone.dispatchResponse(reply.getId(), reply);
		assertEquals("比赛不存在。", dialogText());
		assertEquals("错误", get(current(), "title"));
	}

	@Test
	void noMatchesIsSaidAndLeadsBackToTheMenu() throws Exception {
		// The class's server and port are kept and restored in finally, so later tests use the
		// first server again. The second server is destroyed here, because stopServer only sees
		// the field.
		Process full = server;
		int fullPort = port;
		startServer("--no-matches");
		try {
			MainCanvas main = toMainMenu();
			entryIcon(1);
			assertEquals("对不起，目前没有比赛。按“确定”返回。", dialogText());
			key(KeyCodes.KEY_SOFT_RIGHT);
			waitFor(() -> current() == main);
		} finally {
			server.destroy();
			server = full;
			port = fullPort;
		}
	}
}
