/*
 * Drives the step from the start screen to the main menu, chosen by mode. begin either runs start,
 * which finishes the menu setup, or opens a dialog whose result goes to the start screen. start
 * needs the shared dialog screen and the start screen from GLWorld to exist.
 */
package unnamed;

import room.GLWorld;

/**
 * The steps from the splash to the main menu. Mode 9 is a start with nothing registered, which
 * goes on to the menu; mode 0 needs the registration data that only the registration service
 * gives, so it stays closed and offers the start screen's dialog 5 (go on / exit).
 */
public final class Game {
	/**
	 * Mode is -1 until something sets it. For any mode other than 9 or 0, begin does nothing.
	 */
	public int mode = -1;
	private GLWorld world;

	public Game(GLWorld world) {
		this.world = world;
	}

	/**
	 * Shows the main menu. The emulator hides a screen that is set again while it is current,
	 * which stops the menu's animation: from the start screen, the menu is set up once the
	 * emulator has switched to the shared dialog screen and handled the start screen's hiding.
	 */
	public final void start() {
		final MainCanvas main = (MainCanvas) world.getMainScreen();
		// When the start screen is not current, no display switch is pending, so the setup runs at
		// once.
		if (world.display.getCurrent() != main) {
			main.finishSetup();
			return;
		}
		world.display.setCurrent(NetUtil.dialogCanvas);
		world.display.callSerially(new Runnable() {
			public void run() {
				// Nesting two callSerially calls lets the display finish the switch and the hide
				// before finishSetup runs.
				world.display.callSerially(new Runnable() {
					public void run() {
						main.finishSetup();
					}
				});
			}
		});
	}

	public final void begin() {
		if (mode == 9) {
			start();
		} else if (mode == 0) {
			new DialogCanvas().showOptionDialog("提示", "游戏尚未注册，无法进入。", (MainCanvas) world.getMainScreen(), 5, "继续_退出", 2);
		}
	}
}
