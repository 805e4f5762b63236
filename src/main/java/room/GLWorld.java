/*
 * The MIDlet sets up the shared state once, then drives the account login. startApp fills
 * NetUtil's statics (app, dialogCanvas), creates the Game and the start screen, and later resumes
 * return early. connect, login and send work in that order: an open Connection is kept or a new
 * one opened, the Host becomes its listener, then a 96-byte login packet goes out. destroyApp
 * saves the session and closes the connection, exit runs it before notifyDestroyed, and back picks
 * between the start screen and exiting.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Connection;
import unnamed.DialogCanvas;
import unnamed.Game;
import unnamed.Host;
import unnamed.MainCanvas;
import unnamed.NetUtil;
import unnamed.Packet;

/**
 * The MIDlet: it starts the start screen and holds what the screens share of it.
 */
public final class GLWorld extends MIDlet {
	public Display display;
	public boolean firstRun = true;
	public Game game;
	private MainCanvas mainCanvas;
	private Host host;

	protected final void startApp() {
		// startApp runs again after each pause. A display set by the first run marks the setup as
		// done, so a resume keeps the current screen and state.
		if (display != null) {
			return;
		}
		NetUtil.app = this;
		display = Display.getDisplay(this);
		game = new Game(this);
		mainCanvas = new MainCanvas(this, 1);
		// The shared dialog screen comes first: the emulator runs the first screen's showNotify
		// before that screen is current, and the start screen's serviceRepaints fails there.
		NetUtil.dialogCanvas = new DialogCanvas();
		display.setCurrent(NetUtil.dialogCanvas);
		// The first start shows the loading status until the start screen is ready.
		mainCanvas.startLoading();
		// The start screen becomes current only when the dialog screen is not running after
		// startLoading.
		if (!NetUtil.dialogCanvas.running) {
			display.setCurrent(mainCanvas);
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// Either can be null when the MIDlet is destroyed before a session or connection exists.
		if (NetUtil.session != null) {
			NetUtil.session.save();
		}
		if (NetUtil.connection != null) {
			NetUtil.connection.close();
		}
	}

	public final Displayable getMainScreen() {
		return mainCanvas;
	}

	/** Leaves the game, through the cover screen when the session holds a cover. */
	public final void back() {
		// back needs NetUtil.session to be set. It saves before both branches so the settings are
		// kept even on exit.
		NetUtil.session.save();
		// A cover of 20 bytes or fewer counts as none, and the MIDlet exits directly.
		if (NetUtil.session.splashData != null && NetUtil.session.splashData.length > 20) {
			mainCanvas.showStartScreen();
		} else {
			exit();
		}
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** Opens the connection to the server that the MIDlet property Game-Server names. */
	public final void connect() {
		// An open connection is reused, and a null or closed one is replaced, so repeated calls
		// keep at most one socket open.
		if (NetUtil.connection == null || !NetUtil.connection.isOpen()) {
			NetUtil.connection = new Connection();
			NetUtil.connection.open(getAppProperty("Game-Server"));
		}
	}

	/** Connects and logs in with the account. */
	public final void startGame() {
		// A missing account gives an empty name field.
		NetUtil.loginFields.setName(NetUtil.encode(NetUtil.session.getAccount() == null ? "" : NetUtil.session.getAccount()));
		login(true, false);
	}

	/**
	 * Connects and logs in with the login fields, which hold the last sign-up of the match zone
	 * when account is false; match is true for the match login. The login
	 * packet: 0x03000002, the name and the school in 40-byte fields at 8 and 48, the dirty flag
	 * at 88 and the match flag at 89.
	 */
	public final void login(boolean account, boolean match) {
		NetUtil.showStatus("正在登录游戏…");
		if (!account) {
			NetUtil.session.loadLastSignUp();
		}
		connect();
		// The Host is made once and serves every later login.
		if (host == null) {
			host = new Host(this);
		}
		// The host becomes the listener only when the socket opened. Otherwise the send below
		// returns false and the dialog shows.
		if (NetUtil.connection.isOpen()) {
			NetUtil.connection.listener = host;
		}
		Packet packet = new Packet(96);
		packet.put(0, 0x03000002);
		// The int at 4 is the body length after the 8-byte header: 96 - 8 = 88. Connection.run
		// reads 8 + that value bytes, so a wrong length would misalign every later packet.
		packet.put(4, 88);
		// Names longer than 40 bytes are cut so they cannot run into the school field at 48.
		packet.put(8, NetUtil.loginFields.name, Math.min(40, NetUtil.loginFields.name.length));
		packet.put(48, NetUtil.loginFields.school, Math.min(40, NetUtil.loginFields.school.length));
		packet.put(88, (byte) NetUtil.loginFields.dirty);
		packet.put(89, (byte) (match ? 1 : 0));
		// On a failed send, the status shown at the start is hidden and the dialog leads back to
		// the start screen.
		if (!NetUtil.connection.send(packet)) {
			NetUtil.overlay.hide();
			new DialogCanvas().showDialogWithNext("提示", "无法连接服务器。", mainCanvas);
		}
	}
}
