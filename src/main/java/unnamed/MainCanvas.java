/*
 * Runs the start-up screens inside a fixed 128x150 area: a splash and loading picture, a graphical
 * menu of six buttons, two side icons and two toggle pairs, a cover screen with enter and exit
 * soft keys, and a phone-number form for inviting a friend. Slow work runs on AnimationThread
 * workers that call back into onEvent with a task number: 1 loads the session, 3 waits for ready
 * and builds the menu, 5 requests an account, 7 and 8 connect, 9 sends the invite, and 11
 * animates. Keys go from keyReleased into handleKey, which acts on the cover or the invite form,
 * or moves focus among menuItems. The menu reports back through handleItemToggle and
 * handleItemAction. The flags ready, loading, loadFailed, inGame, showingCover and inviteMode are
 * shared by the event thread and the workers, and they pick what paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * Start screen canvas: splash, main menu, cover screen and the invite-a-friend form.
 */
public final class MainCanvas extends Canvas implements MenuListener, Listener, ConnectListener, ResponseListener, CommandListener {
	/**
	 * Static, so every new MainCanvas overwrites the instance that earlier canvases use.
	 */
	private static GLWorld world;
	
	private Image splashImage = null;
	private Image logoImage = null;
	private Image splashBackground = null;
	
	private MenuView menu = null;
	private MenuItem[] menuItems = null;
	private Image[][] buttonFrames = null;
	private Image[][] iconFrames = null;
	
	private boolean menuActive = false;
	private boolean ready = false;
	private boolean loading = false;
	private boolean loadFailed = false;
	/**
	 * Set to 6 in initResources. menuItems then has 12 slots: buttons 0..5, icons 6..7, the
	 * focus-frame pair 8..9 and the pressed-frame pair 10..11.
	 */
	private static int itemOffset;
	private boolean inGame;
	private int logoX;
	private int logoY;
	
	/**
	 * Set by handleItemToggle. For a toggle pair it holds the pair's first index, itemOffset+2 or
	 * itemOffset+4.
	 */
	private byte selectedIndex;
	private Image cursorImage = null;
	private int cursorWidth;
	private int cursorHeight;
	private int listTop;
	/**
	 * Static, so the image pack is loaded once and reused by later canvases until releaseResources
	 * clears it.
	 */
	private static Image[] splashImages = null;
	private Image[][] focusFrames = null;
	private Image[][] pressedFrames = null;
	public boolean showingCover;
	private boolean animating = false;
	private boolean keyDown;
	/**
	 * Cycles 0..5 in task 11. paint draws the extra image only when it is 4 or 5, which is two
	 * ticks out of six.
	 */
	private byte animFrame;
	/**
	 * Holds the digits of the friend's number. sendInvite copies it into the packet, and the
	 * invite key needs exactly 11 characters.
	 */
	private StringBuffer inputBuffer = new StringBuffer();
	private int inputY;
	private TextBox textBox = null;
	private boolean inviteMode;
	private Command okCommand = null;
	private Command backCommand = null;
	private Command exitCommand = null;
	private Image coverImage = null;
	
	/**
	 * Mode 0 builds nothing. Any other mode builds the menu through initResources, and mode 2 also
	 * activates it.
	 */
	public MainCanvas(GLWorld world, int mode) {
		MainCanvas.world = world;
		setFullScreenMode(true);
		
		if (mode == 0) {
			animating = false;
			return;
		}
		
		this.selectedIndex = 0;
		this.initResources(mode);
	}
	
	public final void startLoading() {
		// The status message appears only for a first, not-logged-in start while another screen is
		// showing.
		if (!GameSession.isLoggedIn() && world.display.getCurrent() != this) {
			NetUtil.showStatus("第一次进入游戏，正在初始化…");
		}
		
		this.loading = true;
		new AnimationThread(this, 1, null).start();
	}
	
	public final void enterGame() {
		NetUtil.overlay.hide();
		new AnimationThread(this, 3, null).start();
	}
	
	/**
	 * Runs on an AnimationThread worker, not the event thread, so blocking loops here do not stall
	 * key handling.
	 */
	public final void onEvent(int taskType, Object param) {
		switch (taskType) {
			case 1: {
				// Replaces the shared session before init. Code that still holds the old
				// NetUtil.session does not see the new one.
				NetUtil.session = new GameSession();
				NetUtil.session.init();
				
				// Busy-waits until the session reports it has loaded
				boolean waiting = true;
				while (waiting) {
					if (GameSession.loaded) {
						this.enterGame();
						waiting = false;
					}
				}
				return;
			}
			
			case 3: {
				// The loop polls ready every 100 ms. timeout is compared as 0,1,...,10 without
				// effect, so the twelfth pass marks the load failed and sets ready itself, which
				// ends the loop after roughly 1.2 s.
				int timeout = 0;
				this.loading = true;
				world.display.setCurrent(this);
				
				synchronized (this) {
					while (!this.ready) {
						if (timeout++ > 0xA) {
							this.loading = false;
							this.loadFailed = true;
							this.ready = true;
							this.repaint();
						}
						
						try {
							this.wait(100L);
						} catch (InterruptedException e) {
						}
					}
				}
				
				// Mode 1 builds the menu without activating it. On the first run it loads only the
				// splash images and clears firstRun.
				this.initResources(1);
				this.loading = false;
				this.loadFailed = false;
				this.inGame = true;
				this.repaint();
				NetUtil.overlay.hide();
				NetUtil.setKeyState(0);
				return;
			}
			
			case 5: {
				NetUtil.showStatus("正在获取游戏帐号…");
				if (NetUtil.connection == null) {
					world.connect();
				}
				
				// If the connection refuses the packet, exitToMenu hides the overlay and hands
				// over to world.startGame.
				Packet packet = new Packet(132);
				if (!NetUtil.connection.canSend(packet, true)) {
					this.exitToMenu();
					return;
				}
				
				// Starts task 5 on the key press path, from handleItemAction, when the session has no
				// account yet.
				NetUtil.connection.send(packet);
				return;
			}
			
			case 7: {
				NetUtil.showStatus("正在连接服务器…");
				
				// Without a previous match a warning dialog with code 1 opens, and its answer
				// comes back through onDialogResult.
				if (NetUtil.session.getLastMatch() == null) {
					DialogCanvas dialog = new DialogCanvas();
					dialog.showChoiceDialog("警告", "您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。", this, 1);
					NetUtil.overlay.hide();
				} else {
					NetUtil.showStatus("正在登录比赛...");
					world.login(false, true);
				}
				return;
			}
			
			case 8: {
				NetUtil.showStatus("正在连接服务器…");
				// Task 8 shows a status line first. Task 0x3E7 below runs the same request without
				// it.
				new InviteRequest(world).execute();
				return;
			}
			
			case 9: {
				NetUtil.showStatus("正在发送邀请好友信息…");
				// The success path waits for the reply in dispatchResponse. Only a failed send
				// opens the dialog at once, with code 2.
				if (!this.sendInvite()) {
					DialogCanvas dialog = new DialogCanvas();
					dialog.showOptionDialog("发送失败", "邀请发送失败", this, 2, "返回", 1);
				}
				return;
			}
			
			case 11: {
				// Ends once animating is false, which hideNotify, releaseResources,
				// showStartScreen and the back item all set.
				while (true) {
					if (!this.animating) {
						return;
					}
					
					this.animFrame++;
					if (this.animFrame > 5) {
						this.animFrame = 0;
					}
					
					// Offline, only the strip from the top to listTop plus one line is redrawn.
					// Online, the whole screen is redrawn.
					if (!NetUtil.session.online) {
						this.repaint(0, 0, 0x80, this.listTop + GameUtil.lineSpacing);
						this.serviceRepaints();
					} else {
						this.repaint();
						this.serviceRepaints();
					}
					
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
				}
			}
			
			case 0x3E7: {
				new InviteRequest(world).execute();
				return;
			}
		}
	}
	
	/**
	 * Checks go in order: cover, loading, splash after ready, then menu or invite form. With
	 * showingCover set but no coverImage, nothing is drawn.
	 */
	public final void paint(Graphics g) {
		if (this.showingCover) {
			if (this.coverImage != null) {
				g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				NetUtil.drawButton(g, "进入", 2, 150 - GameUtil.fontHeight - 1, 42, GameUtil.fontHeight);
				NetUtil.drawButton(g, "退出", 84, 150 - GameUtil.fontHeight - 1, 42, GameUtil.fontHeight);
				return;
			}
		} else {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 128, 150);
			
			if (this.loading || this.loadFailed) {
				// Centres the image. For example, a 100x40 picture lands at (14, 55).
				g.drawImage(this.splashBackground, (128 - this.splashBackground.getWidth()) / 2, (150 - this.splashBackground.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				return;
			}
			
			if (this.ready && this.inGame) {
				g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.logoImage, this.logoX, this.logoY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			
			if (!this.inGame) {
				
				NetUtil.overlay.paint(g, 0, 0, 128, 150);
				if (this.inviteMode) {
					NetUtil.clearScreen(g);
					NetUtil.drawTitle(g, "邀请好友");
					g.setColor(0);
					g.drawString("好友的手机号码：", 2, 35, Graphics.TOP | Graphics.LEFT);
					// An empty buffer shows as an empty field.
					NetUtil.drawField(g, "", this.inputBuffer.length() < 0x1 ? "" : this.inputBuffer.toString(), 2, this.inputY);
					NetUtil.drawFrame(g, 2, this.inputY - 0x1, 0x7C, GameUtil.fontHeight - 0x1);
					NetUtil.drawButton(g, "邀请", 2, 150 - GameUtil.fontHeight - 1, 42, GameUtil.fontHeight);
					NetUtil.drawButton(g, "返回", 84, 150 - GameUtil.fontHeight - 1, 42, GameUtil.fontHeight);
					return;
				}
				
				// While firstRun is set only splash images exist, so the menu is skipped.
				if (!world.firstRun) {
					menu.draw(g);
					
					if (NetUtil.session.online && this.animFrame >= 0x4) {
						if (this.menuItems[itemOffset].enabled) {
							g.setClip(0, 0, menuItems[itemOffset].getX(), 0x96);
						}
						
						g.drawImage(splashImages[10], menuItems[1].getX(), menuItems[0].getY(), Graphics.TOP | Graphics.LEFT);
						if (this.menuItems[itemOffset].enabled) {
							g.setClip(0, 0, 0x80, 0x96);
						}
					}
					
					g.setColor(0);
					// The cursor sheet holds three frames, each cursorWidth wide. Frame 0 goes
					// bottom-left. The second frame goes bottom-right only when an icon or toggle
					// item is selected.
					NetUtil.drawImageRegion(1, 150 - this.cursorHeight - 1, this.cursorWidth, this.cursorHeight, this.cursorImage, 0, 0, g, true);
					if (this.selectedIndex >= itemOffset) {
						NetUtil.drawImageRegion(128 - this.cursorWidth - 1, 150 - this.cursorHeight - 1, this.cursorWidth, this.cursorHeight, this.cursorImage, this.cursorWidth, 0, g, true);
					}
				}
			}
		}
	}
	
	/**
	 * Only a key that was pressed on this canvas acts on its release: the release of the soft
	 * key that confirmed a TextBox is not taken again.
	 */
	public final void keyReleased(int keyCode) {
		if (this.keyDown) {
			this.keyDown = false;
			this.handleKey(keyCode);
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Only marks a press. The action happens on release, in keyReleased.
		this.keyDown = true;
	}
	
	/**
	 * Key repeat navigates the menu while it is active.
	 * 
	 * @param keyCode key code being repeated
	 */
	public final void keyRepeated(int keyCode) {
		if (this.showingCover) {
			return;
		}
		
		if (this.menuActive) {
			menu.handleKey(keyCode);
		}
	}
	
	/**
	 * Touch input is ignored, so the menu works only with keys.
	 */
	public final void pointerPressed(int x, int y) {
	}
	
	/**
	 * Animation restarts only when the canvas is back on the menu, not while loading or in game,
	 * and not when finishSetup has already started it.
	 */
	public final void showNotify() {
		if (!this.inGame && !this.loading && !this.loadFailed && !this.animating) {
			this.startAnimation();
		}
		
		// Runs on every show, including returns from dialogs and the TextBox.
		NetUtil.overlay.hide();
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * Maps the newly focused item to selectedIndex. Deselection and items not in menuItems leave
	 * it unchanged. Both members of a toggle pair map to the pair's first index.
	 */
	public final void handleItemToggle(Object item, boolean selected) {
		if (!selected) {
			return;
		}
		
		if (item instanceof MenuItem) {
			if (item == this.menuItems[1]) {
				this.selectedIndex = 0x1;
				return;
			}
			
			if (item == this.menuItems[0]) {
				this.selectedIndex = 0;
				return;
			}
			
			if (item == this.menuItems[2]) {
				this.selectedIndex = 2;
				return;
			}
			
			if (item == this.menuItems[3]) {
				this.selectedIndex = 3;
				return;
			}
			
			if (item == this.menuItems[4]) {
				this.selectedIndex = 4;
				return;
			}
			
			if (item == this.menuItems[itemOffset - 1]) {
				this.selectedIndex = (byte) (itemOffset - 1);
				return;
			}
			
			if (item == this.menuItems[itemOffset]) {
				this.selectedIndex = (byte)itemOffset;
				return;
			}
			
			if (item == this.menuItems[itemOffset+1]) {
				this.selectedIndex = (byte)(itemOffset + 1);
				return;
			}
			
			if (item == this.menuItems[itemOffset+2] || item == this.menuItems[itemOffset+3]) {
				this.selectedIndex = (byte)(itemOffset + 2);
				return;
			}
			
			if (item == this.menuItems[itemOffset+4] || item == this.menuItems[itemOffset+5]) {
				this.selectedIndex = (byte)(itemOffset + 4);
				return;
			}
		}
	}
	
	public final void handleItemAction(Object param, int actionId) {
		// Action 0x3EA is dropped before both the item dispatch and the FIRE/ENTER handling below.
		if (0x3EA == actionId) {
			return;
		}
		
		if (param instanceof MenuItem) {
			MenuItem item = (MenuItem)param;
			
			if (item == this.menuItems[1]) {
				this.resetItems();
				// An account string of one or more characters starts the game directly. Otherwise
				// task 5 fetches an account first.
				if (NetUtil.session.getAccount() != null && NetUtil.session.getAccount().length() >= 1) {
					world.startGame();
				} else {
					NetUtil.showStatus("正在获取游戏帐号…");
					new AnimationThread(this, 5, null).start();
				}
			} else if (item == this.menuItems[0]) {
				// Shows the icon column unless both of the last two items are enabled.
				boolean showEntry = !(this.menuItems[(this.menuItems.length - 1)].enabled) || !(this.menuItems[(this.menuItems.length - 2)].enabled);
				this.setEntryEnabled(showEntry);
			} else if (item == this.menuItems[2]) {
				this.showInviteInput();
				this.resetItems();
			} else if (item == this.menuItems[3]) {
				this.setBottomItemsEnabled(true);
				item.activate();
			} else if (item == this.menuItems[4]) {
				StringBuffer gameRules = new StringBuffer();
				gameRules.append("双扣的游戏规则类似＂跑得快（争上游）＂，游戏打两副牌。对家配合，游戏的方法是配合的双方要尽快将手中的牌出完，注意配合．当一方将牌出完，而另外一方的两家都没有出完，则叫双扣成功了！\n\n");
				gameRules.append("说明：星海手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星海无线游戏服务费用之内。\n\n");
				gameRules.append("星海客服电话：\n000-00000000。\n\n星海客服信箱：\nsupport@mail.example。\n游戏版本：");
				// Appends the version from the MIDlet-Version application property.
				gameRules.append(world.getAppProperty("MIDlet-Version") + " ");
				DialogCanvas dialog = new DialogCanvas();
				dialog.showOptionDialog("帮助", gameRules.toString(), this, 3, "返回", 1);
				this.resetItems();
			} else if (item == this.menuItems[itemOffset-1]) {
				// Stops the animation thread before leaving this screen.
				this.animating = false;
				world.back();
			} else if (item == this.menuItems[itemOffset]) {
				new AnimationThread(this, 7, null).start();
			} else if (item == this.menuItems[itemOffset+1]) {
				new AnimationThread(this, 8, null).start();
			} else if (item == this.menuItems[itemOffset+2] || item == this.menuItems[itemOffset+3]) {
				GameSession.extraOption = !GameSession.extraOption;
				// With 12 items the cursor goes to 8 when extraOption is on and to 9 when it is
				// off. setBottomItemsEnabled(true) leaves only that member of the pair enabled.
				int cursorIndex = this.menuItems.length - (GameSession.extraOption ? 0x4 : 0x3);
				this.setBottomItemsEnabled(true);
				menu.setCursor(cursorIndex);
				item.activate();
			} else if (item == this.menuItems[itemOffset+4] || item == this.menuItems[itemOffset+5]) {
				NetUtil.session.soundOn = !NetUtil.session.soundOn;
				// Same scheme for sound: cursor 10 when on, 11 when off. setBottomItemsEnabled
				// disables the other member, 11 or 10.
				int cursorIndex = this.menuItems.length - (NetUtil.session.soundOn ? 0x2 : 0x1);
				this.setBottomItemsEnabled(true);
				menu.setCursor(cursorIndex);
				item.activate();
			}
		}
		
		// After FIRE or ENTER, a cursor on an icon returns to item 0 and hides the icons. A cursor
		// on a toggle reselects item 3, if selectable, and hides the toggles.
		if (MenuItemState.KEY_FIRE == actionId || MenuItemState.KEY_ENTER == actionId) {
			if (menu.cursor == itemOffset || menu.cursor == itemOffset + 1) {
				menu.setCursor(0);
				this.setEntryEnabled(false);
			} else if ((menu.cursor > itemOffset + 1) && (menu.cursor < this.menuItems.length)) {
				if (this.menuItems[3].isSelectable()) {
					menu.select(this.menuItems[3]);
				}
				this.setBottomItemsEnabled(false);
			}
		}
	}
	
	/**
	 * Enables or disables every item, fixes the order of rows 0 and 1 for the online state, then
	 * selects the top choice with both sub-rows closed.
	 */
	public final void setMenuActive(boolean menuActive) {
		this.menuActive = menuActive;
		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i].enabled = menuActive;
		}
		
		if (menuActive) {
			this.menu.layout();
		}
		
		// Offline, item 0 goes below item 1; online, above it
		if (menuActive) {
			if (!NetUtil.session.online) {
				int firstY;
				if ((firstY = this.menuItems[0].getY()) < this.menuItems[1].getY()) {
					this.menuItems[0].setPosition(this.menuItems[0].getX(), this.menuItems[1].getY());
					this.menuItems[1].setPosition(this.menuItems[1].getX(), firstY);
					// The two icons follow item 0 so they stay beside it. For example, offline
					// with item 0 at y 20 and item 1 at y 40, the rows swap to 40 and 20, and the
					// icons move to y 40 and 40 plus their height.
					this.menuItems[itemOffset].setPosition(this.menuItems[itemOffset].getX(), this.menuItems[0].getY());
					this.menuItems[itemOffset + 1].setPosition(this.menuItems[itemOffset + 1].getX(), this.menuItems[0].getY() + this.menuItems[itemOffset].getHeight());
				}
			} else {
				int firstY;
				if ((firstY = this.menuItems[0].getY()) > this.menuItems[1].getY()) {
					this.menuItems[0].setPosition(this.menuItems[0].getX(), this.menuItems[1].getY());
					this.menuItems[1].setPosition(this.menuItems[1].getX(), firstY);
					this.menuItems[itemOffset].setPosition(this.menuItems[itemOffset].getX(), this.menuItems[0].getY());
					this.menuItems[itemOffset + 1].setPosition(this.menuItems[itemOffset + 1].getX(), this.menuItems[0].getY() + this.menuItems[itemOffset].getHeight());
				}
			}
		}
		
		// Selects item 0 online and item 1 offline.
		this.menu.select(this.menuItems[NetUtil.session.online ? 0 : 1]);
		this.setEntryEnabled(false);
		this.setBottomItemsEnabled(false);
		this.repaint();
	}
	
	/**
	 * Indices length-6 and length-5 are the two icons, 6 and 7. While they are enabled, buttons
	 * 0..5 are made invisible.
	 */
	private final void setEntryEnabled(boolean enabled) {
		this.menuItems[this.menuItems.length-6].enabled = enabled;
		this.menuItems[this.menuItems.length-5].enabled = enabled;
		if (enabled) {
			int cursorIndex = this.menuItems.length - 6;
			menu.setCursor(cursorIndex);
			// Opening the icons closes the toggles. Each of the two helpers calls the other only
			// with false, so the calls do not recurse.
			this.setBottomItemsEnabled(false);
		}
		this.repaint();
		for (int i = 0; i < this.menuItems.length - 6; ++i) {
			this.menuItems[i].visible = !enabled;
		}
	}
	
	/**
	 * Covers the last four items, 8..11. When enabling, one member of each pair is disabled again,
	 * according to extraOption and soundOn, so each pair shows one item.
	 */
	private final void setBottomItemsEnabled(boolean enabled) {
		for (int i = this.menuItems.length - 4; i < this.menuItems.length; ++i) {
			this.menuItems[i].enabled = enabled;
		}
		if (enabled) {
			this.menuItems[this.menuItems.length - (GameSession.extraOption ? 3 : 4)].enabled = false;
			int cursorIndex = this.menuItems.length - (GameSession.extraOption ? 0x4 : 0x3);
			menu.setCursor(cursorIndex);
			this.menuItems[this.menuItems.length - (NetUtil.session.soundOn ? 1 : 2)].enabled = false;
			this.setEntryEnabled(false);
		}
		this.repaint();
	}
	
	/**
	 * code names the dialog that answered: 1 the missing-match warning, 2 invite results, 3 help,
	 * 5 a prompt that can quit or continue.
	 */
	public final void onDialogResult(int status, int code) {
		switch (code) {
			case 1: {
				NetUtil.showBusy("正在连接服务器…", this);
				return;
			}
			
			case 2: {
				NetUtil.overlay.hide();
				if (status == 0x1F) {
					world.display.setCurrent(this);
				}
				return;
			}
			
			case 3: {
				if (status == 0x1F) {
					world.display.setCurrent(this);
				}
				return;
			}
			
			case 5: {
				if (status == 0x1F) {
					world.notifyDestroyed();
					return;
				}
				
				if (status == 0x1E) {
					System.gc();
					Thread.yield();
					// Status 0x1E on code 5 frees memory before prepareGame starts the game
					// screen.
					this.prepareGame();
				}
				return;
			}
		}
	}
	
	/**
	 * Disables the icons and toggles and leaves the six buttons as they were.
	 */
	private final void resetItems() {
		for (int i = itemOffset; i < this.menuItems.length; ++i) {
			this.menuItems[i].enabled = false;
		}
	}
	
	/**
	 * Drops everything initResources built, including the static splashImages, so a later
	 * initResources reloads the pack. Images already handed to DialogCanvas and NetUtil keep their
	 * references.
	 */
	public final void releaseResources() {
		this.animating = false;
		this.splashBackground = null;
		for (int i = 0; i < this.buttonFrames.length; ++i) {
			this.buttonFrames[i] = null;
		}
		this.buttonFrames = null;
		for (int i = 0; i < this.iconFrames.length; ++i) {
			this.iconFrames[i] = null;
		}
		this.iconFrames = null;
		for (int i = 0; i < this.focusFrames.length; ++i) {
			this.focusFrames[i] = null;
		}
		this.focusFrames = null;
		for (int i = 0; i < this.pressedFrames.length; ++i) {
			this.pressedFrames[i] = null;
		}
		this.pressedFrames = null;
		this.logoImage = null;
		for (int i = 0; i < splashImages.length; ++i) {
			splashImages[i] = null;
		}
		splashImages = null;
		this.splashImage = null;
		
		if (this.menuItems != null && this.menu != null) {
			for (int i = 0; i < this.menuItems.length; ++i) {
				this.menu.remove(this.menuItems[i]);
				this.menuItems[i] = null;
			}
		}
		
		this.textBox = null;
		this.okCommand = null;
		this.backCommand = null;
		this.exitCommand = null;
		this.menu = null;
		this.inputBuffer = null;
	}
	
	public final void showStartScreen() {
		// Under 80000 bytes of free heap, the application closes instead of showing the cover.
		if (Runtime.getRuntime().freeMemory() < 80000L) {
			world.notifyDestroyed();
			return;
		}
		
		// The cover image is decoded once, and only when the session holds more than 20 bytes of
		// image data.
		if (NetUtil.session.splashData != null && NetUtil.session.splashData.length > 20 && this.coverImage == null) {
			this.coverImage = Image.createImage(NetUtil.session.splashData, 0, NetUtil.session.splashData.length);
		}
		
		// Clearing these flags makes paint and handleKey use only the cover branch.
		this.ready = this.loading = this.loadFailed = this.inGame = false;
		this.showingCover = true;
		this.animating = false;
		
		world.display.setCurrent(this);
		this.repaint();
		this.serviceRepaints();
	}
	
	private final void exitToMenu() {
		NetUtil.overlay.hide();
		world.startGame();
	}
	
	public final void onText(int type, String text) {
	}
	
	public final void onTick(long param) {
	}
	
	public final boolean dispatchResponse(int type, Packet packet) {
		switch (type) {
			// Reply to the invite request
			case 0x8300003C: {
				this.onInviteResult(packet);
				break;
			}
		}
		
		// Returns false in every case, including after handling the invite reply.
		return false;
	}
	
	public final void onIdle() {
	}
	
	public final void onLongEvent(int type, long value) {
	}
	
	private final void startAnimation() {
		// Set before the thread starts so that task 11 does not see false and exit at once.
		this.animating = true;
		
		new AnimationThread(this, 11, null).start();
	}
	
	public final void hideNotify() {
		this.animating = false;
	}
	
	/**
	 * The commands are created once and reused by every TextBox built in handleKey.
	 */
	private final void showInviteInput() {
		this.inviteMode = true;
		if (this.okCommand == null) {
			this.okCommand = new Command("确定", Command.OK, 2);
		}
		
		if (this.backCommand == null) {
			this.backCommand = new Command("返回", Command.CANCEL, 1);
		}
		
		// Places the field one text line below the label drawn at y 35.
		this.inputY = 0x23 + GameUtil.fontHeight;
		
		this.repaint();
		this.serviceRepaints();
	}
	
	public final void commandAction(Command command, Displayable d) {
		if (d == this.textBox) {
			// Clears the buffer on both OK and back, so backing out leaves it empty.
			if (this.inputBuffer.length() > 0) {
				this.inputBuffer.delete(0, this.inputBuffer.length());
			}
			
			if (command == this.okCommand) {
				long number = 0L;
				try {
					// Text that is not a number gives 0, so the buffer becomes "0". Parsing as
					// long also drops leading zeros, so an 11-digit entry stays 11 characters only
					// if it does not begin with 0.
					number = Long.parseLong(this.textBox.getString().trim());
				} catch (Exception e) {
				}
				
				this.inputBuffer.append(String.valueOf(number));
			}
			
			NetUtil.app.display.setCurrent(this);
		}
		
		if (command == this.exitCommand) {
			world.display.setCurrent(this);
		}
	}
	
	private final boolean sendInvite() {
		// Builds a 48-byte packet: fixed fields at offsets 0 to 0x18, then the number bytes from
		// offset 0x1A. An 11-digit number ends at offset 36.
		Packet packet = new Packet(0x30);
		packet.put(0, 0x300003C);
		packet.put(0x4, 0x28);
		packet.put(0x8, 0x1EF9D0);
		packet.put(0xC, 0x2AA);
		packet.put(0x10, (short) 0x4B1);
		packet.put(0x12, (short) 0x2);
		packet.put(0x14, 0x4E28);
		packet.put(0x18, (short) 0x0);
		packet.put(0x1A, this.inputBuffer.toString().getBytes(), this.inputBuffer.toString().getBytes().length);
		
		if (NetUtil.isConnected()) {
			// The listener is set before sending so the reply reaches dispatchResponse on this canvas.
			NetUtil.connection.listener = this;
			if (!NetUtil.connection.send(packet, -1)) {
				return false;
			}
			return true;
		}
		// Returns false when there is no connection. task 9 then shows the failure dialog.
		return false;
	}
	
	private final void onInviteResult(Packet packet) {
		DialogCanvas dialog = new DialogCanvas();
		
		// A short value of 1 at offset 8 takes the failure path. Its early return skips the
		// overlay hide at the end.
		if (packet.getShort(0x8) == 1) {
			dialog.showOptionDialog("提示", "邀请失败，请检查被输入的邀请好友号码。", this, 2, "返回", 1);
			return;
		} else {
			String phoneNumber = "";
			
			// Digits are stored as ASCII bytes, terminated by a zero byte
			for (int i = 0xC; i < 0x20 && packet.getByte(i) > 0; ++i) {
				phoneNumber += packet.getByte(i) - 0x30;
			}
			
			// The invite counts as sent only if GameUtil.verifyCode accepts the returned block for
			// the number read above.
			if (GameUtil.verifyCode(packet.copyBytes(0x20, 0x8C), phoneNumber)) {
				dialog.showOptionDialog("发送成功", "邀请发送成功。", this, 2, "返回", 1);
			} else {
				dialog.showOptionDialog("发送失败", "邀请发送失败。", this, 2, "返回", 1);
			}
		}
		
		NetUtil.overlay.hide();
	}
	
	private final void initResources(int mode) {
		Image image;
		int itemWidth;
		int itemHeight;
		
		// The first run loads only splash, logo and background, and clears firstRun so the next
		// call builds the menu.
		if (MainCanvas.world.firstRun) {
			this.splashBackground = NetUtil.loadImage(this.getClass().getResourceAsStream("/splashres.png"), 2);
			this.logoImage = NetUtil.loadImage(this.getClass().getResourceAsStream("/splashres.png"), 0);
			try {
				this.splashImage = Image.createImage("/splash.png");
			} catch (Exception e) {
			}
			
			// Subtraction binds before the shift. An 80x30 logo gives logoX (128-80)>>1 = 24 and
			// logoY 150-30-10 = 110.
			this.logoX = 0x80 - this.logoImage.getWidth() >> 1;
			this.logoY = 0x96 - this.logoImage.getHeight() - 0xA;
			MainCanvas.world.firstRun = false;
			return;
		}
		
		// An exception here returns before the menu is built, so menu and menuItems stay null.
		try {
			itemOffset = 6;
			if (splashImages == null) {
				splashImages = NetUtil.loadPack(this.getClass().getResourceAsStream("/splashres.png"));
			}
			
			// Shared images are taken from the pack only when they are not set yet, so earlier
			// settings win.
			if (DialogCanvas.bgImage == null) {
				DialogCanvas.bgImage = splashImages[3];
			}
			
			if (DialogCanvas.buttonImage == null) {
				DialogCanvas.buttonImage = splashImages[4];
			}
			
			if (NetUtil.arrowImage == null) {
				NetUtil.arrowImage = splashImages[13];
			}
			
			if (NetUtil.iconImage == null) {
				NetUtil.iconImage = splashImages[12];
			}
			
			if (NetUtil.markImage == null) {
				NetUtil.markImage = splashImages[11];
			}
			
			if (NetUtil.frameImage == null) {
				NetUtil.frameImage = splashImages[14];
			}
			
			// The button strip holds six frames side by side, so each button is one sixth of the
			// strip wide.
			itemWidth = (image = splashImages[6]).getWidth() / itemOffset;
			itemHeight = image.getHeight();
			this.buttonFrames = NetUtil.splitFrames(image, itemWidth, itemHeight, itemOffset, 2, splashImages[5]);
			
			// The icon, focus and pressed sheets are each cut into a 2x2 grid of equal cells.
			int iconWidth = (image = splashImages[1]).getWidth() / 2;
			int iconHeight = image.getHeight() / 2;
			this.iconFrames = NetUtil.splitImage(image, iconWidth, iconHeight, 2, 2);
			this.focusFrames = NetUtil.splitImage(splashImages[8], iconWidth, iconHeight, 2, 2);
			this.pressedFrames = NetUtil.splitImage(splashImages[9], iconWidth, iconHeight, 2, 2);
			
			this.cursorImage = splashImages[7];
			this.cursorWidth = this.cursorImage.getWidth() / 3;
			this.cursorHeight = this.cursorImage.getHeight();
		} catch (Exception e) {
			return;
		}
		
		this.menu = new MenuView(this);
		this.menu.setStyle(MenuView.STYLE_VERTICAL);
		// Centres a column of six buttons. For example, 60x20 buttons start at (34, 15).
		Rect rect = new Rect((0x80 - itemWidth) / 2, (0x96 - itemHeight * itemOffset) / 2);
		rect.width = itemWidth;
		rect.height = itemHeight;
		
		this.menuItems = new MenuItem[itemOffset + 2 + 4];
		
		for (int index = 0; index < itemOffset; index++){
			// Swaps the first two frames: item 0 shows frame 1 and item 1 shows frame 0.
			int frameIndex = index < 2 ? 1 - index : index;
			this.menuItems[index] = new MenuItem(rect);
			this.menuItems[index].setImages(this.buttonFrames[frameIndex][0], this.buttonFrames[frameIndex][1], null, null);
			this.menuItems[index].enabled = false;
			this.menu.add(this.menuItems[index]);
			
			rect.y += itemHeight;
		}
		
		// The second column overlaps the buttons by 3 px and is clamped to the right edge. For
		// example, x 34+57 = 91, and 91+60 > 128 gives 68.
		rect.x += itemWidth - 0x3;
		if (rect.x + itemWidth > 0x80) {
			rect.x = 0x80 - itemWidth;
		}
		
		rect.y = this.menuItems[0].getY();
		
		for (int index = itemOffset; index < this.menuItems.length - 4; index++) {
			this.menuItems[index] = new MenuItem(rect);
			this.menuItems[index].setImages(this.iconFrames[index - itemOffset][0], this.iconFrames[index - itemOffset][1], null, null);
			this.menuItems[index].enabled = false;
			this.menu.add(this.menuItems[index]);
			rect.y += itemHeight;
		}
		
		// The toggle pairs start on button row 3. rect.y moves only before item itemOffset+4, so
		// the members of each pair share one position and only the enabled one is shown.
		rect.y = this.menuItems[0x3].getY();
		
		for (int index = itemOffset + 2; index < this.menuItems.length; index++) {
			if (index == itemOffset + 4) {
				rect.y += itemHeight;
			}
			
			this.menuItems[index] = new MenuItem(rect);
			if (index < itemOffset + 4) {
				this.menuItems[index].setImages(this.focusFrames[index - itemOffset - 2][0], this.focusFrames[index - itemOffset - 2][1], null, null);
			} else {
				this.menuItems[index].setImages(this.pressedFrames[index - itemOffset - 4][0], this.pressedFrames[index - itemOffset - 4][1], null, null);
			}
			
			this.menuItems[index].enabled = false;
			this.menu.add(this.menuItems[index]);
		}
		
		// Key code of the FIRE game action
		this.menu.fireKeyCode = this.getKeyCode(FIRE);
		this.menu.setListener(this);
		this.menu.layout();
		
		if (mode == 2) {
			this.setMenuActive(true);
		}
	}
	
	private final void handleKey(int keyCode) {
		// On the cover, the right soft key quits. The left soft key saves the decoded keyData and
		// then quits.
		if (this.showingCover) {
			if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
				world.notifyDestroyed();
				return;
			}
			
			if (keyCode == KeyCodes.KEY_SOFT_LEFT) {
				GameUtil.saveData(NetUtil.app, NetUtil.decode(NetUtil.session.keyData, 0, NetUtil.session.keyData.length));
				world.notifyDestroyed();
				return;
			}
		} else {
			// Sets key state 1 for every key except a select-type key pressed while button 5 is
			// selected.
			if (keyCode != Canvas.KEY_NUM5 && keyCode != KeyCodes.KEY_SOFT_LEFT && keyCode != KeyCodes.KEY_SELECT || this.selectedIndex != 5) {
				NetUtil.setKeyState(1);
			}
			
			// On the splash after loading, any key moves on to prepareGame.
			if (this.ready && this.inGame) {
				this.prepareGame();
				return;
			}
			
			if (!this.inGame) {
				if (this.inviteMode) {
					switch (keyCode) {
					case KeyCodes.KEY_SOFT_RIGHT:
						this.inviteMode = false;
						break;
					case KeyCodes.KEY_SOFT_LEFT:
						// Sends only when exactly 11 characters were entered.
						if (this.inputBuffer.length() == 0xB) {
							new AnimationThread(this, 9, null).start();
							break;
						}
						NetUtil.showMessage("提示", "请您检查输入的手机号码。");
						break;
					case KeyCodes.KEY_SELECT:
					case Canvas.KEY_NUM5:
						this.textBox = null;
						if (this.textBox == null) {
							// A phone-number TextBox of at most 20 characters, prefilled with
							// "13". The buffer copies the prefill until commandAction replaces it.
							this.textBox = new TextBox("", "", 20, TextField.PHONENUMBER);
							this.textBox.addCommand(this.okCommand);
							this.textBox.addCommand(this.backCommand);
							this.textBox.setCommandListener(this);
						}
						if (this.inputBuffer.length() > 0) {
							this.inputBuffer.delete(0, this.inputBuffer.length());
						}
						this.textBox.setString("13");
						this.inputBuffer.append(this.textBox.getString());
						NetUtil.app.display.setCurrent(this.textBox);
						break;
					default:
						break;
					}
					this.repaint();
					this.serviceRepaints();
					return;
				}
				
				if (!this.loadFailed && !this.loading) {
					// The left soft key runs the selected item, with action 0, in every row.
					if (this.selectedIndex <= itemOffset - 1) {
						if (keyCode == KeyCodes.KEY_SOFT_LEFT) {
							this.handleItemAction(this.menuItems[this.selectedIndex], 0);
						}
					} else if (this.selectedIndex > itemOffset - 1) {
						if (keyCode == KeyCodes.KEY_SOFT_LEFT) {
							this.handleItemAction(this.menuItems[this.selectedIndex], 0);
						} else if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
							byte previousIndex = this.selectedIndex;
							menu.handleKey(MenuItemState.KEY_FIRE);
							// Icons return focus to item 0, and toggles return it to item 3.
							if (previousIndex < itemOffset + 2) {
								if (this.menuItems[0].isSelectable()) {
									menu.select(this.menuItems[0]);
								}
							} else if (this.menuItems[0x3].isSelectable()) {
								menu.select(this.menuItems[0x3]);
							}
						}
					}
					
					// Offline, item 1 is the top row, so up and down are routed by hand: up from
					// item 1 wraps to the last button, and down from the last button wraps to item
					// 1.
					if (!NetUtil.session.online) {
						if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && keyCode != KeyCodes.KEY_UP && keyCode != KeyCodes.KEY_DOWN) {
							if (!this.loadFailed && !this.loading) {
								if (keyCode == KeyCodes.KEY_UP) {
									if (this.menuItems[itemOffset].isFocused()) {
										menu.select(this.menuItems[itemOffset + 1]);
										return;
									}
									
									if (this.menuItems[itemOffset + 2].isFocused() || this.menuItems[itemOffset + 3].isFocused()) {
										if (this.menuItems[itemOffset + 4].enabled) {
											menu.select(this.menuItems[itemOffset + 4]);
											return;
										}
										
										if (this.menuItems[itemOffset + 5].enabled) {
											menu.select(this.menuItems[itemOffset + 5]);
											return;
										}
									}
								}
								
								if (keyCode == KeyCodes.KEY_DOWN) {
									if (this.menuItems[itemOffset + 1].isFocused()) {
										menu.select(this.menuItems[itemOffset]);
										return;
									}
									
									if (this.menuItems[itemOffset + 4].isFocused() || this.menuItems[itemOffset + 5].isFocused()) {
										if (this.menuItems[itemOffset + 2].enabled) {
											menu.select(this.menuItems[itemOffset + 2]);
											return;
										}
										
										if (this.menuItems[itemOffset + 3].enabled) {
											menu.select(this.menuItems[itemOffset + 3]);
											return;
										}
									}
								}
								
								menu.handleKey(keyCode);
								return;
							}
							return;
						}
						
						if (this.menuItems[0].isFocused()) {
							// Down from item 0 goes to item 2, or to item 3 when item 2 is
							// disabled.
							menu.select(this.menuItems[keyCode != Canvas.KEY_NUM2 && keyCode != KeyCodes.KEY_UP ? (this.menuItems[2].enabled ? 2 : 3) : 1]);
							return;
						}
						
						if (this.menuItems[1].isFocused()) {
							menu.select(this.menuItems[keyCode != Canvas.KEY_NUM2 && keyCode != KeyCodes.KEY_UP ? (this.menuItems[0].enabled ? 0 : this.menuItems[2].enabled ? 2 : 3) : itemOffset - 1]);
							return;
						}
						
						if (this.menuItems[itemOffset - 1].isFocused() && (keyCode == Canvas.KEY_NUM8 || keyCode == KeyCodes.KEY_DOWN)) {
							menu.select(this.menuItems[1]);
							return;
						}
						
						if (this.menuItems[2].isFocused() && (keyCode == Canvas.KEY_NUM2 || keyCode == KeyCodes.KEY_UP)) {
							menu.select(this.menuItems[(this.menuItems[0].enabled ? 0 : 1)]);
							return;
						}
						
						if (!this.loadFailed && !this.loading) {
							if (keyCode == KeyCodes.KEY_UP) {
								if (this.menuItems[itemOffset].isFocused()) {
									menu.select(this.menuItems[itemOffset + 1]);
									return;
								}
								
								if (this.menuItems[itemOffset + 2].isFocused() || this.menuItems[itemOffset + 3].isFocused()) {
									if (this.menuItems[itemOffset + 4].enabled) {
										menu.select(this.menuItems[itemOffset + 4]);
										return;
									}
									
									if (this.menuItems[itemOffset + 5].enabled) {
										menu.select(this.menuItems[itemOffset + 5]);
										return;
									}
								}
							}
							
							if (keyCode == KeyCodes.KEY_DOWN) {
								if (this.menuItems[itemOffset + 1].isFocused()) {
									menu.select(this.menuItems[itemOffset]);
									return;
								}
								
								if (this.menuItems[itemOffset + 4].isFocused() || this.menuItems[itemOffset + 5].isFocused()) {
									if (this.menuItems[itemOffset + 2].enabled) {
										menu.select(this.menuItems[itemOffset + 2]);
										return;
									}
									
									if (this.menuItems[itemOffset + 3].enabled) {
										menu.select(this.menuItems[itemOffset + 3]);
										return;
									}
								}
							}
							
							menu.handleKey(keyCode);
							return;
						}
						return;
					}
					
					if (this.loadFailed || this.loading) {
						return;
					}
					
					// Up and down swap focus inside the two-row icon column and between the focus
					// and pressed toggle pairs, choosing whichever member of the pair is enabled.
					if (keyCode == KeyCodes.KEY_UP) {
						if (this.menuItems[itemOffset].isFocused()) {
							menu.select(this.menuItems[itemOffset + 1]);
							return;
						}
						
						if (this.menuItems[itemOffset + 2].isFocused() || this.menuItems[itemOffset + 3].isFocused()) {
							if (this.menuItems[itemOffset + 4].enabled) {
								menu.select(this.menuItems[itemOffset + 4]);
								return;
							}
							
							if (this.menuItems[itemOffset + 5].enabled) {
								menu.select(this.menuItems[itemOffset + 5]);
								return;
							}
						}
					}
					
					if (keyCode == KeyCodes.KEY_DOWN) {
						if (this.menuItems[itemOffset + 1].isFocused()) {
							menu.select(this.menuItems[itemOffset]);
							return;
						}
						
						if (this.menuItems[itemOffset + 4].isFocused() || this.menuItems[itemOffset + 5].isFocused()) {
							if (this.menuItems[itemOffset + 2].enabled) {
								menu.select(this.menuItems[itemOffset + 2]);
								return;
							}
							
							if (this.menuItems[itemOffset + 3].enabled) {
								menu.select(this.menuItems[itemOffset + 3]);
								return;
							}
						}
					}
					
					// All other keys go to the menu's own navigation.
					menu.handleKey(keyCode);
				}
			}
		}
	}
	
	/**
	 * An 11-byte phone record or four saves lead either straight to the game, when ranking data of
	 * 16 bytes or more exists, or to game mode 0. Otherwise mode 9 runs first. Setting ready ends
	 * the wait in task 3.
	 */
	private final void prepareGame() {
		if (NetUtil.session.phoneBytes != null && NetUtil.session.phoneBytes.length >= 0xB || NetUtil.session.saveCount >= 0x4) {
			if (NetUtil.session.rankingBytes != null && NetUtil.session.rankingBytes.length >= 0x10) {
				world.game.start();
				return;
			}
			
			world.game.mode = 0;
			world.game.begin();
			this.ready = true;
			return;
		}
		
		world.game.mode = 9;
		world.game.begin();
		this.ready = true;
	}
	
	/**
	 * Starts the animation before setCurrent, so showNotify finds animating set and does not start
	 * a second thread.
	 */
	public final void finishSetup() {
		this.ready = true;
		this.inGame = false;
		this.splashBackground = null;
		world.game.mode = -1;
		NetUtil.overlay.hide();
		this.setMenuActive(true);
		this.startAnimation();
		world.display.setCurrent(this);
	}
}
