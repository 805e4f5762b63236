/*
 * Shows the lobby with server, room and table number, and acts as the connection's listener by
 * routing server replies. The login and refresh replies fill in the names. The join reply builds
 * the CardTableCanvas on the first join, reuses it later and starts its round. The leave reply
 * returns here. Chat goes to the table's chat room, ticks go to the table, and unknown messages go
 * to GameState.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import room.GLWorld;

/**
 * The lobby: the server, room and table the player is in. The left soft key asks the server
 * for a seat, the right one goes back to the main menu. It is the connection's listener in the
 * lobby and at the table: table messages go to GameState, chat to ChatRoom, the tick to the
 * table's countdown.
 */
public final class Host extends Canvas implements ResponseListener {
	public String roomName;
	public String serverName;
	public int seatNumber = -1;
	public GameState gs;
	private GLWorld world;
	private CardTableCanvas table;

	public Host(GLWorld world) {
		this.world = world;
		setFullScreenMode(true);
	}

	/** Tells the server whether to pass chat. */
	public final void setChatOpen(boolean open) {
		NetUtil.connection.sendValue(0x03000026, open ? 1 : 0);
	}

	/** Asks again for the lobby's state. */
	public final void refresh() {
		NetUtil.connection.sendMessage(0x03000029);
	}

	public final void paint(Graphics g) {
		NetUtil.drawBackground(g);
		NetUtil.drawTitle(g, "游戏大厅");
		g.setFont(GameUtil.font);
		g.setColor(0x336699);
		g.drawString("服务器：" + (serverName == null ? "" : serverName), 2, 35, Graphics.LEFT | Graphics.TOP);
		g.drawString("房间：" + (roomName == null ? "" : roomName), 2, 35 + GameUtil.rowHeight, Graphics.LEFT | Graphics.TOP);
		// seatNumber holds info.table from the join reply and is shown one-based, so 0 displays as
		// 1; before any join it is -1 and shows as a dash.
		g.drawString("桌号：" + (seatNumber == -1 ? "-" : String.valueOf(seatNumber + 1)), 2, 35 + 2 * GameUtil.rowHeight, Graphics.LEFT | Graphics.TOP);
		NetUtil.drawButton(g, "入座", 2, 150 - GameUtil.rowHeight, 42, GameUtil.rowHeight);
		NetUtil.drawButton(g, "返回", 84, 150 - GameUtil.rowHeight, 42, GameUtil.rowHeight);
	}

	public final void keyReleased(int keyCode) {
		if (keyCode == KeyCodes.KEY_SOFT_LEFT) {
			NetUtil.showStatus("正在进入牌桌…");
			// The answer arrives in dispatchResponse as 0x83000020, which hides this status.
			NetUtil.connection.sendMessage(0x03000020);
		} else if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
			world.display.setCurrent(world.getMainScreen());
		}
	}

	public final boolean dispatchResponse(int packetId, Packet packet) {
		switch (packetId) {
		case 0x83000002:
		case 0x83000029:
			NetUtil.overlay.hide();
			// The int at 8 is the result; anything but 1 ends in a dialog whose next screen is the
			// main screen.
			if (packet.getInt(8) != 1) {
				new DialogCanvas().showDialogWithNext("提示", "登录失败。", world.getMainScreen());
				return true;
			}
			// Both names are 20-byte fields, so the room's field follows the server's at 12 + 20 =
			// 32.
			serverName = packet.getFixedString(12);
			roomName = packet.getFixedString(32);
			// A login reply always shows the lobby, but a refresh reply does so only while the
			// table is not on screen, so a refresh never pulls the player off the table.
			if (packetId == 0x83000002 || world.display.getCurrent() != table) {
				world.display.setCurrent(this);
			}
			repaint();
			return true;
		case 0x83000020: {
			RoundInfo info = new RoundInfo(packet);
			seatNumber = info.table;
			if (table == null) {
				table = new CardTableCanvas(world, this);
			}
			NetUtil.overlay.hide();
			if (table.startGame(info)) {
				world.display.setCurrent(table);
			} else {
				new DialogCanvas().showDialogWithNext("提示", "无法进入牌桌。", this);
			}
			return true;
		}
		case 0x83000028:
			gs.endTurn(); // a turn that came after the leave ends too
			NetUtil.overlay.hide();
			world.display.setCurrent(this);
			return true;
		case 0x03000037:
			if (table != null && table.chatRoom != null) {
				// The int at 8 gives the text's length in bytes and the text starts at 12; without
				// a chat room the message is dropped but still counted as handled.
				table.chatRoom.addMessage(packet.getString(12, packet.getInt(8)));
			}
			return true;
		case 0x03000016:
			Dispatcher.dispatch(packet, 1);
			return true;
		default:
			// Returns false, meaning unhandled, while no GameState is set.
			return gs != null && gs.handle(packetId, packet);
		}
	}

	public final void onText(int textId, String text) {
	}

	public final void onIdle() {
	}

	public final void onTick(long time) {
		if (table != null && gs != null) {
			table.onTimeElapsed(time);
		}
	}

	public final void onLongEvent(int eventCode, long value) {
	}
}
