/*
 * A chat screen: a Form that switches the display to and from the card table. Incoming text is
 * inserted under the input field, so the newest message sits on top. Typed text goes out through
 * host.gs.sendChat. The table is told through setChatVisible: 1 when a message arrives and 2 when
 * the player goes back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The chat room of the table: the messages received, newest first, and an input sent through
 * the host.
 */
public final class ChatRoom implements CommandListener {
	private CardTableCanvas table;
	private Display display;
	private Host host;
	private Form form = new Form("聊天室");
	private TextField input = new TextField("发言：", "", 40, TextField.ANY);
	private Command sendCommand = new Command("发送", Command.OK, 1);
	private Command backCommand = new Command("返回", Command.BACK, 2);

	public ChatRoom(CardTableCanvas table, Display display, Host host) {
		this.table = table;
		this.display = display;
		this.host = host;
		form.append(input);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
	}

	public final void setVisible(boolean visible) {
		// The cast picks a common Displayable type for the conditional expression.
		display.setCurrent(visible ? (Displayable) form : table);
	}

	public final void addMessage(String text) {
		// Item 0 is the input field, so inserting at 1 puts each message directly under it, above
		// the older ones.
		form.insert(1, new StringItem(null, text + "\n"));
		table.setChatVisible(1);
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == sendCommand) {
			// Empty input sends nothing. After a send the field is cleared and the form stays
			// shown for the next line.
			if (input.getString().length() > 0) {
				host.gs.sendChat(input.getString());
				input.setString("");
			}
		} else {
			// Any command other than send, which here is back, returns to the table.
			table.setChatVisible(2);
			setVisible(false);
		}
	}
}
