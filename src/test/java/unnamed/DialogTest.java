/*
 * Drives the dialogs through the running game. The class reaches the main menu once. Each test
 * shows a dialog, sends keys or drags, then checks the current screen, the listener's recorded
 * event, or private fields read through get. The last two tests check the menu focus walk and the
 * session store round trip without any dialog.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The dialogs, the loading bar with its timeout prompt, and the text layout they rest on.
 */
public class DialogTest extends GameTest {
	private static MainCanvas main;
	private int[] result = { -1, -1 };
	/**
	 * Keeps only the last event and id a dialog reported, so each assertion sees the latest
	 * button.
	 */
	private ConnectListener listener = new ConnectListener() {
		public void onDialogResult(int event, int which) {
			result[0] = event;
			result[1] = which;
		}
	};

	@BeforeAll
	static void startGame() throws Exception {
		main = toMainMenu();
	}

	private DialogCanvas shown() throws Exception {
		waitForScreen(DialogCanvas.class);
		return (DialogCanvas) current();
	}

	@Test
	void messageReturnsToThePreviousScreenAndNextScreenWins() throws Exception {
		// Starts from the main menu so that the message has it as its previous screen.
		NetUtil.app.display.setCurrent(main);
		waitFor(() -> current() == main);
		new DialogCanvas().showMessage("提示", "一行");
		shown();
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == main);
		DialogCanvas info = new DialogCanvas();
		// With a next screen given, the right soft key leads there, here to the shared loading-bar
		// dialog, and not back to the screen it was shown from.
		info.showDialogWithNext("提示", "文字", NetUtil.dialogCanvas);
		waitFor(() -> current() == info);
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == NetUtil.dialogCanvas);
	}

	@Test
	void yesNoAndOptionButtonsReportTheirEvents() throws Exception {
		new DialogCanvas().showYesNoDialog("询问", "是否？", listener, 7);
		shown();
		key(KeyCodes.KEY_SOFT_LEFT);
		assertArrayEquals(new int[] { DialogCanvas.ACTION_YES, 7 }, result);
		key(KeyCodes.KEY_SOFT_RIGHT);
		assertArrayEquals(new int[] { DialogCanvas.ACTION_NO, 7 }, result);
		DialogCanvas option = new DialogCanvas();
		// The option dialog reports 31 for the right button and 30 for the left, both with its id
		// 9.
		option.showOptionDialog("帐号", "文字", listener, 9, "进入_返回", 2);
		waitFor(() -> current() == option);
		key(KeyCodes.KEY_SOFT_RIGHT);
		assertArrayEquals(new int[] { 31, 9 }, result);
		key(KeyCodes.KEY_SOFT_LEFT);
		assertArrayEquals(new int[] { 30, 9 }, result);
		// select answers nothing in an option dialog
		key(KeyCodes.KEY_SELECT);
		assertArrayEquals(new int[] { 30, 9 }, result);
	}

	@Test
	void longTextPagesByKeysAndByDraggingTheScrollBar() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append("第").append(i).append("行\n");
		}
		DialogCanvas dialog = new DialogCanvas();
		dialog.showInfo("帮助", text.toString());
		shown();
		int pages = (Integer) get(dialog, "pageCount");
		assertTrue(pages > 2);
		// Pressing down two more times than there are pages checks that the index stops at the
		// last page instead of running past it.
		for (int i = 0; i < pages + 2; i++) {
			key(KeyCodes.KEY_DOWN);
		}
		assertEquals(pages - 1, get(dialog, "pageIndex"));
		int barX = (Integer) get(DialogCanvas.class, "scrollBarX");
		int top = (Integer) get(DialogCanvas.class, "textY");
		// A drag near the top of the scroll bar moves one page back from the last, and one near
		// the bottom moves forward again.
		dialog.pointerDragged(barX + 1, top + 1);
		assertEquals(pages - 2, get(dialog, "pageIndex"));
		int height = (Integer) get(DialogCanvas.class, "textAreaHeight");
		dialog.pointerDragged(barX + 1, top + height - 1);
		assertEquals(pages - 1, get(dialog, "pageIndex"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		// shown again, the dialog starts on its first page
		dialog.showInfo("帮助", text.toString());
		shown();
		assertEquals(0, get(dialog, "pageIndex"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		// the loading bar's canvas has laid out no text: a drag there pages nothing
		NetUtil.dialogCanvas.pointerDragged(barX + 1, top + 1);
	}

	@Test
	void timeoutPromptGoesBackOrCountsDownAgain() throws Exception {
		NetUtil.showStatus("正在连接服务器…");
		DialogCanvas bar = NetUtil.dialogCanvas;
		assertTrue(bar.running);
		// A countdown of 2 makes the timeout prompt appear almost at once.
		bar.countdown = 2;
		waitFor(() -> bar.buttonsVisible && !bar.running);
		// right button: the countdown starts again
		key(KeyCodes.KEY_RIGHT);
		key(KeyCodes.KEY_SELECT);
		assertTrue(bar.running);
		assertFalse(bar.buttonsVisible);
		assertTrue(bar.countdown > 100);
		bar.countdown = 2;
		waitFor(() -> bar.buttonsVisible);
		// left button, preselected: back to the main screen
		key(KeyCodes.KEY_SELECT);
		waitFor(() -> current() == main);
		assertFalse(bar.running);
	}

	@Test
	void wrapWordsKeepsNewlinesAndWrapsLongLines() {
		// Two newlines in a row keep an empty string between them, and text without a newline
		// stays one piece.
		assertArrayEquals(new String[] { "a", "", "b" }, DialogCanvas.splitString("a\n\nb", '\n'));
		assertArrayEquals(new String[] { "ab" }, DialogCanvas.splitString("ab", '\n'));
		String[] lines = DialogCanvas.wrapWords("短\n" + "很长的一行文字很长的一行文字很长的一行文字", GameUtil.font, 60, 60);
		assertEquals("短", lines[0]);
		assertTrue(lines.length > 2);
		for (int i = 1; i < lines.length; i++) {
			// A wrapped line may pass 60 by at most one character's width.
			assertTrue(GameUtil.font.stringWidth(lines[i]) <= 60 + GameUtil.font.charWidth('很'));
		}
		// Joining the wrapped pieces gives the long line back, so wrapping neither loses nor adds
		// a character.
		assertEquals("很长的一行文字很长的一行文字很长的一行文字", String.join("", java.util.Arrays.copyOfRange(lines, 1, lines.length)));
	}

	@Test
	void menuFocusSkipsItemsThatCannotTakeItAndWrapsOnlyWhenAllowed() {
		MenuView view = new MenuView((Canvas) main);
		view.setStyle(MenuView.STYLE_VERTICAL);
		MenuItem[] items = new MenuItem[4];
		for (int i = 0; i < 4; i++) {
			items[i] = new MenuItem(new Rect(0, i * 10, 10, 10));
			view.add(items[i]);
		}
		// Item 1 cannot take the focus and item 2 is not shown, so the walk can land only on items
		// 0 and 3.
		items[1].selectable = false;
		items[2].enabled = false;
		view.layout();
		assertTrue(items[0].isFocused());
		view.handleKey(KeyCodes.KEY_DOWN);
		assertTrue(items[3].isFocused() && !items[0].isFocused());
		// From item 3, down wraps past the end to item 0.
		view.handleKey(KeyCodes.KEY_DOWN);
		assertTrue(items[0].isFocused());
		view.wrap = false;
		// With wrap off, up from the first item stops at the edge.
		view.handleKey(KeyCodes.KEY_UP);
		assertTrue(items[0].isFocused());
		int[] event = { 0 };
		view.setListener(new MenuListener() {
			public void handleItemAction(Object sender, int e) {
				// Events about item 0 are stored as positive and anything else as negative, so the
				// sign shows the sender.
				event[0] = sender == items[0] ? e : -e;
			}

			public void handleItemToggle(Object sender, boolean selected) {
			}
		});
		view.handleKey(KeyCodes.KEY_SELECT);
		assertEquals(MenuItemState.ACTION_ACTIVATE, event[0]);
		// KEY_FIRE is not the view's fire key, so it goes on unchanged with the view as sender.
		view.handleKey(MenuItemState.KEY_FIRE);
		assertEquals(-MenuItemState.KEY_FIRE, event[0]);
	}

	@Test
	void sessionKeepsItsSettingsAndDataInTheRecordStore() {
		GameSession session = new GameSession();
		session.soundOn = false;
		session.chatRoomOpen = false;
		session.splashData = new byte[] { 1, 2, 3 };
		session.keyData = null;
		session.saveCount = 3;
		// extraOption is static, so clearing it after save lets the check below show that load
		// restored it from the store.
		GameSession.extraOption = true;
		session.save();
		GameSession.extraOption = false;
		GameSession loaded = new GameSession();
		try {
			java.lang.reflect.Method load = GameSession.class.getDeclaredMethod("load");
			load.setAccessible(true);
			load.invoke(loaded);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		assertFalse(loaded.soundOn);
		assertFalse(loaded.chatRoomOpen);
		assertArrayEquals(new byte[] { 1, 2, 3 }, loaded.splashData);
		assertNull(loaded.keyData);
		assertEquals(3, loaded.saveCount);
		assertTrue(GameSession.extraOption);
		assertTrue(GameSession.isLoggedIn());
	}
}
