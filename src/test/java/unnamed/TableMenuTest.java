/*
 * Drives the table's menu and its shortcut keys against a server started once for the whole class,
 * and checks both the screens the client shows and the packets it sends. Each test first reaches
 * the table with toTable. It then acts through key codes, or by calling handleItemAction on
 * mainMenuItems directly, and waits for screens and flags because server replies are handled
 * outside the test's own steps. Where outgoing packets are checked, record is called just before
 * the action, so that sent lists only what that action produced.
 */
package unnamed;

import java.net.Socket;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The table's menu (chat room, settings, user info, help, exit) and its shortcut keys.
 */
public class TableMenuTest extends GameTest {

	@BeforeAll
	static void startTheServer() throws Exception {
		// Seed 5 becomes the seed of GameServer's Random, so Collections.shuffle deals the same
		// hands on every run.
		startServer("--seed", "5");
	}

	@Test
	void chatRoomSendsReceivesAndAlertsWhenClosed() throws Exception {
		toTable();
		// Key 6 opens the chat room as a Form whose first item is the text field to type into.
		key(Canvas.KEY_NUM6);
		waitForScreen(Form.class);
		Form form = (Form) current();
		assertTrue(table.chatOpen);
		((TextField) form.get(0)).setString("你好");
		// The send goes through the chat room's own sendCommand; GameServer's chat handler answers
		// with the sender name, a full-width colon and the line, which is why the new second item
		// ends with "：你好".
		table.chatRoom.commandAction((Command) get(table.chatRoom, "sendCommand"), form);
		waitFor(() -> form.size() == 2);
		assertTrue(((StringItem) form.get(1)).getText().endsWith("：你好\n"));
		// The chat room's backCommand returns to the table, and chatOpen must drop so that later
		// lines are treated as arriving while the room is closed.
		table.chatRoom.commandAction((Command) get(table.chatRoom, "backCommand"), form);
		waitFor(() -> current() == table);
		assertFalse(table.chatOpen);
		// With the room closed, the test waits until the line after gs.sendChat both reaches the
		// form as a third item and raises the table's alert.
		gs.sendChat("再见");
		waitFor(() -> table.alertVisible && form.size() == 3);
		// Handing onTimeElapsed a time 3000 ms past now lets the alert's blinking advance in one
		// step instead of waiting in real time.
		table.onTimeElapsed(System.currentTimeMillis() + 3000L);
		assertTrue(table.blinkCounter > 0);
		// blocked chat: the menu's chat room says so instead
		key(Canvas.KEY_POUND);
		// Key # turns chat off, as the closing step of the next test confirms by its 0x03000026
		// packet, and the pending alert is cleared with it.
		assertFalse(NetUtil.session.chatRoomOpen);
		assertFalse(table.alertVisible);
		key(Canvas.KEY_NUM6);
		assertEquals("聊天功能已被屏蔽，请在游戏设置中开启聊天功能.", dialogText());
	}

	@Test
	void settingsApplyAndSendOnlyWhatChanged() throws Exception {
		toTable();
		Socket peer = record();
		// Index 2 of mainMenuItems opens the settings Form: a three-entry options ChoiceGroup
		// first, then the sort group.
		table.handleItemAction(table.mainMenuItems[2], MenuItemState.ACTION_ACTIVATE);
		waitForScreen(Form.class);
		Form form = (Form) current();
		ChoiceGroup options = (ChoiceGroup) form.get(0);
		ChoiceGroup sort = (ChoiceGroup) form.get(1);
		assertEquals(3, options.size());
		Command ok = (Command) get(table, "okCommand");
		// OK with nothing changed must send nothing, so settings are compared against their
		// current values rather than always sent.
		table.commandAction(ok, form);
		assertTrue(sent(peer).isEmpty());
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, true);
		// Setting this entry to the opposite of spectatorMode guarantees a change whichever way
		// the test starts, which is what makes the 0x03000027 packet go out.
		options.setSelectedIndex(2, !NetUtil.session.spectatorMode);
		sort.setSelectedIndex(1, true);
		table.commandAction(ok, form);
		// Exactly two packets go out, in this order. First comes 0x03000026 with 0 at offset 8,
		// which GameServer reads as chat off; then comes 0x03000027. Sound and sort change only
		// locally, as the count of two shows.
		List<Packet> packets = sent(peer);
		assertEquals(2, packets.size());
		assertEquals(0x03000026, packets.get(0).getId());
		assertEquals(0, packets.get(0).getInt(8));
		assertEquals(0x03000027, packets.get(1).getId());
		assertFalse(NetUtil.session.soundOn);
		assertFalse(NetUtil.session.chatRoomOpen);
		// Worked case: choosing the second sort entry (index 1) gives sortOrder 0.
		assertEquals(0, gs.sortOrder);
	}

	@Test
	void userInfoHelpAndTheStarAndPoundKeys() throws Exception {
		toTable();
		table.handleItemAction(table.mainMenuItems[3], MenuItemState.ACTION_ACTIVATE);
		String info = dialogText();
		// The table number in the info is one higher than host.seatNumber; the server name comes
		// from GameServer's lobby reply.
		assertTrue(info.contains("服务器：本地测试服") && info.contains("桌号：" + (host.seatNumber + 1)));
		assertTrue(info.contains("电脑甲"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
		key(Canvas.KEY_NUM9);
		waitForScreen(DialogCanvas.class);
		assertEquals("帮助", get(current(), "title"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
		boolean sound = NetUtil.session.soundOn;
		// Key * flips soundOn locally, whichever value it starts from.
		key(Canvas.KEY_STAR);
		assertEquals(!sound, NetUtil.session.soundOn);
		// Recording starts only now, so the packet from key # is the first one listed.
		Socket peer = record();
		key(Canvas.KEY_POUND);
		assertEquals(0x03000026, sent(peer).get(0).getId());
	}

	@Test
	void exitAsksBySituationAndLeavesUnderTrusteeDuringAGame() throws Exception {
		toTable();
		gs.spectator = true;
		// Index 5 of mainMenuItems is exit; as a spectator its dialog carries resultArg 10.
		table.handleItemAction(table.mainMenuItems[5], MenuItemState.ACTION_ACTIVATE);
		dialogText();
		assertEquals(10, get(current(), "resultArg"));
		// spectator is reset before closing the dialog, so the rest of the test plays as a seated
		// player.
		gs.spectator = false;
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
		// Key 0 readies; GameServer then deals and starts with its leader, seat 1, which is the
		// player's own seat.
		key(Canvas.KEY_NUM0);
		waitFor(() -> gs.roundInPlay && (Integer) get(table, "currentSeat") == 1);
		table.handleItemAction(table.mainMenuItems[5], MenuItemState.ACTION_ACTIVATE);
		assertTrue(dialogText().contains("托管退出"));
		// During a round the exit dialog offers leaving under trustee with resultArg 7, where the
		// spectator case gave 10; the left soft key accepts it and the client returns to host.
		assertEquals(7, get(current(), "resultArg"));
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() == host);
		// the own turn and its countdown end with the table, also a turn that came before the
		// server's answer to the leave: no timeout pass goes out from the lobby
		assertFalse(table.timerActive);
		Socket peer = record();
		// From here the connection's messages go to host, as they do once the table is gone.
		// 0x83000028 is GameServer's leave id with the reply bit 0x80000000 set, and the 2500 ms
		// wait outlasts the one-second turn from ownTurn(1).
		NetUtil.connection.listener = host;
		ownTurn(1);
		Packet left = new Packet(8);
		left.put(0, 0x83000028);
		host.dispatchResponse(left.getId(), left);
		assertFalse(table.timerActive);
		Thread.sleep(2500);
		assertTrue(sent(peer).isEmpty());
	}

	@Test
	void tableMessagesChangeTheSeatsAndStartRoundAcceptsOneToFourPlayers() throws Exception {
		toTable();
		// The packet follows GameServer's seat-state layout: seat at 8, state at 12, name from 16.
		// The assertions check that seat 3 takes the state and name exactly as given.
		Packet state = new Packet(36);
		state.put(0, 0x03000030);
		state.put(8, 3);
		state.put(12, 64);
		state.put(16, NetUtil.encode("离开者"), 9);
		assertTrue(host.dispatchResponse(state.getId(), state));
		assertEquals(64, gs.playerState[3].playerState);
		assertEquals("离开者", gs.playerState[3].playerName);
		Packet question = new Packet(12);
		// 0x03000036 is the server's question; with 0 left at offset 8 the dialog's resultArg is
		// 9, while TableTest shows that 1, sent after a timed-out turn, gives 8.
		question.put(0, 0x03000036);
		host.dispatchResponse(question.getId(), question);
		waitForScreen(DialogCanvas.class);
		assertEquals(9, get(current(), "resultArg"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
		// The player count sits at offset 16, as in GameServer's join reply. Worked cases: 0 and 5
		// are refused, and 4 starts the game.
		Packet joined = new Packet(100);
		for (int count : new int[] { 0, 5 }) {
			joined.put(16, count);
			assertFalse(table.startGame(new RoundInfo(joined)));
		}
		joined.put(16, 4);
		assertTrue(table.startGame(new RoundInfo(joined)));
	}
}
