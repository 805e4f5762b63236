/*
 * Draws a four-seat card table as a full-screen MIDP Canvas on a fixed 128x150 area and turns the
 * local player's input into calls on the GameState it owns. Key presses go first to the MenuView
 * focus manager and key releases run the digit shortcuts. Menu, hand and card-slot events all
 * arrive at handleItemAction, which calls GameState methods such as sendReady, playCards and
 * nextHint. setupTable, reached through startGame, must run before painting or input, because it
 * builds the menus, hand panel, card slots and seat layout that the other methods index. Callers
 * pass the current time to onTimeElapsed, which turns elapsed milliseconds into one-second ticks
 * under timerLock; the ticks run the countdown, blink the chat icon and age the hint text.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 卡片桌面视图类，用于显示和管理整个游戏界面
 * 包含卡片、菜单、聊天窗口、计分窗口等组件
 */
public final class CardTableCanvas extends Canvas implements MenuListener, ConnectListener, CommandListener {
	/** 屏幕大小 */
	private static final int SCREEN_WIDTH = 128;
	/**
	 * Every layout and repaint computation uses these two constants rather than
	 * getWidth/getHeight, so the table always occupies a 128x150 area from the top-left corner.
	 */
	private static final int SCREEN_HEIGHT = 150;

	/**
	 * Receives gs once startGame succeeds, and becomes the current Displayable when leaveTable
	 * runs.
	 */
	public Host parent;
	/** 是否显示上轮出牌 */
	public boolean showingLastRound;
	/** 接受历史记录标志 */
	public boolean receivingHistory;
	/**
	 * Set once sendReady succeeds and cleared by setupTable; while true, paint shows the waiting
	 * message and hides the turn icon.
	 */
	public boolean waitingForOthers;
	/**
	 * The auto-play item sends requestAutoPlay(!autoPlay), and the hint label for item 9 reads
	 * this flag to choose between its two texts.
	 */
	public boolean autoPlay;
	/**
	 * Within this class it is only reset to zero by setupTable.
	 */
	public int idleTicks;
	/** 聊天室 */
	public ChatRoom chatRoom;
	/** 是否显示倒计时 */
	public boolean timerActive;
	/** 四家是否被选中的标志 */
	public boolean[] seatSelected = new boolean[]{false, false, false, false};
	/**
	 * Holds the per-seat marks drawn in last-round mode (showMode 2), just as seatSelected holds
	 * them for the current round.
	 */
	public boolean[] seatMarked = new boolean[]{false, false, false, false};
	/** 四家选中标志图片的坐标 */
	public int[] markX = new int[4];
	/**
	 * Filled once in setupTable from the avatar positions and the width of the mark image.
	 */
	public int[] markY = new int[4];
	/** 管理各菜单和手牌面板的焦点 */
	public MenuView uiManager;
	/** 底部主菜单 */
	public MenuItemBar mainMenu;
	/** 牌型操作按钮菜单 */
	public MenuItemBar toolMenu;
	/**
	 * Slots 0-5 are the pop-up function items (close, chat, settings, user info, help, exit), slot
	 * 6 is the menu toggle, and slots 7-9 are the tray items (last round, scores, auto-play), as
	 * dispatched in handleItemAction.
	 */
	public MenuItem[] mainMenuItems;
	/** 牌型操作按钮（开始、过牌、出牌、提示） */
	public MenuItem[] toolButtons;
	/**
	 * Holds 27 card slots; setupTable points gs.cards at this panel's items array, so the panel
	 * and GameState work on the same slot objects.
	 */
	public HandPanel playerHand;
	/**
	 * Set when a start, pass or play request goes out, and cleared again if playCards fails; while
	 * true, and no wait message is showing, paint draws the turn icon.
	 */
	public boolean turnPending = false;
	/** 聊天室是否打开 */
	public boolean chatOpen;
	/** 聊天消息闪动计数器 */
	public int blinkCounter;
	/** 是否显示新聊天消息图标 */
	public boolean alertVisible;
	/**
	 * Only the value 1 is tested here; it lets the pass, play and hint buttons and their digit
	 * shortcuts act. setupTable sets it when it requests a seat.
	 */
	public int turnState;
	/** 四家计时倒计时数字坐标位置 */
	public Rect[] timers;
	private MIDlet midlet;
	private Display display;
	private GameState gs;
	/**
	 * Static, so the resource and widget build in setupTable happens once per run, even if more
	 * canvases are created.
	 */
	private static boolean resourcesLoaded = false;
	/** 头像背景图 */
	private Image seatBackground;
	/**
	 * Avatar top-left corners per seat: 0 right, 1 bottom centre, 2 left, 3 top centre.
	 */
	private Rect[] avatarPositions;
	/** 四家状态图标位置 */
	private Rect[] pokerCardsStatusRects;
	/** 四家牌数量显示位置坐标 */
	private Rect[] cardCountRects;
	/** 其他座位计时动画位置 */
	private Rect[] turnAnimRects;
	/** 主菜单栏按钮图片数组 */
	private Image[][] mainMenuImages;
	/** 牌型操作按钮图片数组 */
	private Image[][] cardButtonImages;
	/** 工具按钮图片数组 */
	private Image[][] trayButtonImages;
	/** 四家状态图标 */
	private Image[] pokerCardsStatusImages;
	/** 菜单开关按钮图片 */
	private Image[] backButtonImages;
	/** 当前牌手图标 */
	private Image nowOrNextIcon;
	/** 选中标志图片 */
	private Image selectedMarkImage;
	/** 聊天消息闪动图标 */
	private Image messageIcon;
	/** 计时器是否暂停 */
	private boolean countdownPaused;
	/** 剩余秒数 */
	private int second;
	/** 计时器数字图片数组 */
	private Image[] timerNumberImages;
	/** 牌数量显示数字图片数组 */
	private Image[] cardCountImages;
	/** 其他座位的计时动画帧 */
	private Image[] turnAnimImages;
	/** 图资源数组 */
	public static Image[] images;
	/** 时间戳缓存，用于计算1秒时间以改变计时器 */
	private long timeStamp = 0L;
	/** 时间戳差异缓存，用于补偿计时器 */
	private long timeDelta = 0L;
	/** 计时器锁 */
	private Object timerLock;
	/** 当前活动座位（即显示倒计时的地方） */
	private int currentSeat;
	/** 提示文本和显示秒数 */
	private String hintText = null;
	/**
	 * Seconds left to show hintText. onSecondTick counts it down, repaints the hint area once when
	 * it reaches 0, and then parks it at -1.
	 */
	private int hintTicks = 0;
	/**
	 * The settings form and its two choice groups are built lazily by the first showSettings call
	 * and reused after that.
	 */
	private Form optionsForm;
	private ChoiceGroup optionsBox;
	private ChoiceGroup cardSortBox;
	/** 设置窗口的确认/取消命令 */
	private Command okCommand = null;
	/**
	 * Both commands are created once in setupTable; commandAction tells them apart by identity.
	 */
	private Command cancelCommand = null;
	/** 是否显示计分窗口 */
	public boolean showingScores = false;
	/** 游戏背景中居中显示的Logo */
	private static Image mainLogoImage;
	/** 游戏背景颜色 */
	public static int backgroundColor = 0x66C473;
	/** 牌型按钮的宽度和高度 */
	private static int cardButtonWidth = 0;
	/**
	 * All of these static sizes stay 0 until loadImages divides the sprite sheets; layout code
	 * must not run before that.
	 */
	private static int cardButtonHeight = 0;
	/** 头像的宽度和高度 */
	private static int avatarWidth = 0;
	private static int avatarHeight = 0;
	/** 菜单开关按钮的宽度和高度 */
	private static int backButtonWidth = 0;
	private static int backButtonHeight = 0;
	/** 工具按钮的宽度和高度 */
	private static int trayButtonWidth = 0;
	private static int trayButtonHeight = 0;
	/** 菜单栏按钮的宽度和高度 */
	private static int menuButtonWidth = 0;
	private static int menuButtonHeight = 0;
	/** 定时器数字的宽度和高度 */
	private static int timerDigitWidth = 0;
	private static int timerDigitHeight = 0;
	/** 牌数量显示数字的宽度和高度 */
	private static int counterDigitWidth = 0;
	private static int counterDigitHeight = 0;
	/** 计时动画帧的宽度和高度 */
	private static int turnAnimWidth = 0;
	private static int turnAnimHeight = 0;
	/** 游戏扑克的宽度和行高 */
	public static int cardWidth = 0;
	public static int cardRowHeight = 0;
	/** 游戏屏幕上用于布局的偏移量 */
	public static int layoutPadding = 0;
	/**
	 * Vertical gap between the local seat's played-card row and the rows below it; loadImages sets
	 * it.
	 */
	public static int labelGap = 0;

	/** 构造器 */
	public CardTableCanvas(MIDlet app, Host parent) {
		midlet = app;
		display = Display.getDisplay(midlet);
		this.parent = parent;
		// GameState is built with this canvas, and the canvas keeps it for its whole lifetime.
		gs = new GameState(this);
		timerLock = new Object();
		timers = new Rect[4];
		// Full-screen mode lets the fixed 128x150 layout, including the bottom menu row, draw
		// where the soft-key labels would otherwise go.
		setFullScreenMode(true);
	}

	/**
	 * Touch input only dismisses the score panel; it starts no other action.
	 */
	public final void pointerReleased(int x, int y) {
		if (showingScores) {
			showingScores = false;
			repaint();
		}
	}

	/**
	 * 处理按键事件
	 *
	 * @param code 按键代码
	 */
	public final void keyPressed(int code) {
		// Any key first dismisses the score panel, and the key is then handled as usual.
		if (showingScores) {
			showingScores = false;
			repaint();
		}
		// This key code is dropped before it reaches the focus manager or the soft-key handling.
		if (code == -23) {
			return;
		}
		// The focused panel sees the key before the soft key handling below. A shortcut digit
		// (0-3, 6-9, run on the release) does only its shortcut: the panels do not move on it.
		if (code < Canvas.KEY_NUM0 || code > Canvas.KEY_NUM9 || code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM5) {
			uiManager.handleKey(code);
		}
		// 左软键：唤醒／隐藏功能菜单
		if (code == KeyCodes.KEY_SOFT_LEFT) {
			// When item 0 is enabled the function menu is open, so the left soft key closes it;
			// otherwise the toggle item 6 opens it.
			if (mainMenuItems[0].enabled) {
				handleItemAction(mainMenuItems[0], MenuItemState.ACTION_ACTIVATE);
				return;
			}
			handleItemAction(mainMenuItems[6], MenuItemState.ACTION_ACTIVATE);
		}
	}

	/**
	 * 按键释放事件（快捷键）
	 *
	 * @param code 被释放的键对应的代码
	 */
	public final void keyReleased(int code) {
		// All shortcuts are ignored while history data is arriving.
		if (receivingHistory) {
			return;
		}
		switch (code) {
		case Canvas.KEY_POUND: {
			// The chat switch is a session-wide setting; parent is told the new value at once.
			NetUtil.session.chatRoomOpen = !NetUtil.session.chatRoomOpen;
			boolean open = NetUtil.session.chatRoomOpen;
			if (!open) {
				// Turning chat off also hides any pending new-message icon.
				alertVisible = false;
			}
			parent.setChatOpen(open);
			break;
		}
		case Canvas.KEY_STAR:
			NetUtil.session.soundOn = !NetUtil.session.soundOn;
			break;
		case Canvas.KEY_NUM0:
			// Start needs the button to be both selectable and enabled and the user to be a
			// player. clearSelection runs before select so only one tool button stays highlighted.
			if (toolButtons[0].selectable && toolButtons[0].enabled
					&& !gs.spectator) {
				toolMenu.clearSelection();
				toolMenu.select(toolButtons[0]);
				handleItemAction(toolButtons[0], MenuItemState.ACTION_ACTIVATE);
			}
			break;
		case Canvas.KEY_NUM6:
			// The menu is opened first so that item 1 is enabled and can take focus before it is
			// activated.
			setMenuEnabled(true);
			mainMenu.select(mainMenuItems[1]);
			handleItemAction(mainMenuItems[1], MenuItemState.ACTION_ACTIVATE);
			break;
		case Canvas.KEY_NUM7:
			// Playing-state value 1 for the local seat is the only state in which selections are
			// cleared or the hand is re-sorted.
			if (gs.playerState[1].playerState == 1) {
				gs.clearSelected();
				repaintArea(0);
			}
			break;
		case Canvas.KEY_NUM8:
			if (gs.playerState[1].playerState != 1) {
				return;
			}
			// Toggles between the two sort orders; any value other than 1 becomes 1.
			if (gs.sortOrder == 1) {
				gs.sortOrder = 0;
			} else {
				gs.sortOrder = 1;
			}
			// Sorting only reorders the cards, so layoutCards runs afterwards to move the slots to
			// their new screen positions.
			gs.sortCards(gs.playerState[1].cardCount);
			layoutCards(gs.playerState[1].cardCount);
			repaintArea(0);
			break;
		case Canvas.KEY_NUM9:
			setMenuEnabled(true);
			mainMenu.select(mainMenuItems[4]);
			handleItemAction(mainMenuItems[4], MenuItemState.ACTION_ACTIVATE);
			break;
		default:
			break;
		}
		// Pass, play and hint shortcuts below need a player, not a spectator, and turnState 1.
		if (gs.spectator) {
			return;
		}
		if (turnState == 1) {
			switch (code) {
			case Canvas.KEY_NUM1:
				if (toolButtons[1].selectable && toolButtons[1].enabled) {
					toolMenu.clearSelection();
					toolMenu.select(toolButtons[1]);
					handleItemAction(toolButtons[1], MenuItemState.ACTION_ACTIVATE);
					return;
				}
				break;
			case Canvas.KEY_NUM2:
				if (toolButtons[2].selectable && toolButtons[2].enabled) {
					toolMenu.clearSelection();
					toolMenu.select(toolButtons[2]);
					handleItemAction(toolButtons[2], MenuItemState.ACTION_ACTIVATE);
					return;
				}
				break;
			case Canvas.KEY_NUM3:
				if (toolButtons[3].selectable && toolButtons[3].enabled) {
					toolMenu.clearSelection();
					toolMenu.select(toolButtons[3]);
					handleItemAction(toolButtons[3], MenuItemState.ACTION_ACTIVATE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 绘制游戏屏幕
	 *
	 * @param g 图形上下文
	 */
	public final void paint(Graphics g) {
		// Every paint fills the whole fixed area; for a partial repaint the platform clip limits
		// what actually changes.
		g.setFont(GameUtil.font);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(mainLogoImage, 37, 38, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < 4; i++) {
			// The avatar strip holds five frames, and avatarFrame % 2 picks frame 0 or 1 as the
			// source x.
			NetUtil.drawImageRegion(avatarPositions[i].x, avatarPositions[i].y, avatarWidth, avatarHeight, seatBackground,
					gs.playerState[i].avatarFrame % 2 * avatarWidth, 0, g, true);
			// Status icon index by playing state: 2 gives icon 0, 4 gives 1, 32 gives 2 and 64
			// gives 3; any other state draws no icon.
			if (gs.playerState[i].playerState == 2) {
				g.drawImage(pokerCardsStatusImages[0], pokerCardsStatusRects[i].x, pokerCardsStatusRects[i].y,
						Graphics.LEFT | Graphics.TOP);
			} else if (gs.playerState[i].playerState == 4) {
				g.drawImage(pokerCardsStatusImages[1], pokerCardsStatusRects[i].x, pokerCardsStatusRects[i].y,
						Graphics.LEFT | Graphics.TOP);
			} else if (gs.playerState[i].playerState == 32) {
				g.drawImage(pokerCardsStatusImages[2], pokerCardsStatusRects[i].x, pokerCardsStatusRects[i].y,
						Graphics.LEFT | Graphics.TOP);
			} else if (gs.playerState[i].playerState == 64) {
				g.drawImage(pokerCardsStatusImages[3], pokerCardsStatusRects[i].x, pokerCardsStatusRects[i].y,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		if (gs.roundInPlay && !receivingHistory) {
			for (int i = 0; i < 4; i++) {
				// While the local hand is hidden, its count shows digit image 0 twice instead of
				// the real number.
				if (gs.isSelfCardHidden && (i == 1)) {
					g.drawImage(
							cardCountImages[0],
							cardCountRects[i].x,
							cardCountRects[i].y,
							Graphics.LEFT | Graphics.TOP);
					g.drawImage(
							cardCountImages[0],
							cardCountRects[i].x + counterDigitWidth,
							cardCountRects[i].y,
							Graphics.LEFT | Graphics.TOP);
				} else {
					// The count is drawn as tens then units digit images, so 27 uses images 2 and
					// 7.
					g.drawImage(
							cardCountImages[gs.playerState[i].cardCount / 10],
							cardCountRects[i].x,
							cardCountRects[i].y,
							Graphics.LEFT | Graphics.TOP);
					g.drawImage(
							cardCountImages[gs.playerState[i].cardCount % 10],
							cardCountRects[i].x + counterDigitWidth,
							cardCountRects[i].y,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		if (timerActive && !receivingHistory) {
			drawCountdown(g);
		}
		// Last-round mode swaps the whole played-card area for the previous round's cards and
		// marks.
		if (showingLastRound) {
			drawSeatCards(g, 2);
		} else {
			drawSeatCards(g, 1);
		}
		// uiManager is still null until the first setupTable builds it.
		if (uiManager != null) {
			uiManager.draw(g);
		}
		if (waitingForOthers) {
			drawCenteredMessage(g, "等待其他玩家开始");
		}
		// The history message ends the paint early, so the chat icon, turn icon, hint and score
		// panel are not drawn.
		if (receivingHistory) {
			drawCenteredMessage(g, "正在接收历史数据");
			return;
		}
		// blinkCounter rises once per second while the alert is on, so the icon shows on even
		// seconds and hides on odd ones.
		if (alertVisible && (blinkCounter % 2) == 0) {
			g.drawImage(messageIcon, 126, 4, Graphics.RIGHT | Graphics.TOP);
		}
		if (turnPending && (nowOrNextIcon != null) && !waitingForOthers) {
			g.drawImage(nowOrNextIcon, 57, 68, Graphics.LEFT | Graphics.TOP);
		}
		drawHintText(g);
		if (showingScores) {
			drawScorePanel(g);
		}
	}

	/**
	 * 处理菜单项事件
	 *
	 * @param sender 发送事件的对象
	 * @param event 事件类型
	 */
	public final void handleItemAction(Object sender, int event) {
		// Event code 1002 is dropped for every sender before any dispatch.
		if (1002 == event) {
			return;
		}
		if (sender instanceof MenuItem) {
			if (sender == toolButtons[0]) {
				// Each tool button checks the server-hosted state first (which shows its own
				// dialog) and then returns silently for spectators.
				if (checkHostedBlock()) {
					return;
				}
				if (gs.spectator) {
					return;
				}
				// Only a successful ready request locks the table: the start button is disabled,
				// actions are blocked and the wait message shows until others start.
				if (gs.sendReady()) {
					turnPending = true;
					setPlayEnabled(false);
					waitingForOthers = true;
					gs.setActionAllowed(false);
					selectDefaultMenuItem();
					gs.sendAllowWatch(NetUtil.session.spectatorMode);
				}
			} else if (sender == toolButtons[1]) {
				if (checkHostedBlock()) {
					return;
				}
				if (gs.spectator) {
					return;
				}
				if (turnState != 1) {
					return;
				}
				// Pass clears the card selection, locks the buttons and moves focus to the hand
				// before calling playCards. If playCards returns false, the buttons, play
				// selectability, pending flag and action permission are restored so the player can
				// act again.
				gs.playRequested = true;
				gs.clearSelected();
				toolButtons[2].selectable = false;
				disableActionButtons();
				uiManager.setCurrent(playerHand);
				turnPending = true;
				gs.setActionAllowed(false);
				if (!gs.playCards()) {
					toolButtons[2].selectable = true;
					enableActionButtons();
					turnPending = false;
					gs.setActionAllowed(true);
				}
			} else if (sender == toolButtons[2]) {
				if (checkHostedBlock()) {
					return;
				}
				if (gs.spectator) {
					return;
				}
				if (turnState != 1) {
					return;
				}
				gs.playRequested = true;
				// Play needs at least one selected card and canPlayCards to accept the selection
				// before anything is locked.
				if (!gs.hasSelected()) {
					return;
				}
				if (!gs.canPlayCards()) {
					return;
				}
				toolButtons[2].selectable = false;
				disableActionButtons();
				uiManager.setCurrent(playerHand);
				turnPending = true;
				gs.setActionAllowed(false);
				if (!gs.playCards()) {
					toolButtons[2].selectable = true;
					enableActionButtons();
					turnPending = false;
					gs.setActionAllowed(true);
				}
				// The selection is cleared afterwards whether playCards succeeded or not.
				gs.clearSelected();
			} else if (sender == toolButtons[3]) {
				if (checkHostedBlock()) {
					return;
				}
				if (gs.spectator) {
					return;
				}
				if (turnState != 1) {
					return;
				}
				gs.nextHint();
			} else if (sender == mainMenuItems[0]) {
				setMenuEnabled(false);
			} else if (sender == mainMenuItems[1]) {
				if (NetUtil.session.chatRoomOpen) {
					chatOpen = true;
					alertVisible = false;
					repaintArea(2);
					// The chat room is created on first use and kept for later openings.
					if (null == chatRoom) {
						chatRoom = new ChatRoom(this, NetUtil.app.display, parent);
					}
					blinkCounter = 0;
					chatRoom.setVisible(true);
				} else {
					// With chat switched off, the item shows an info dialog and plays sound 7
					// instead of opening the room.
					DialogCanvas dlg = new DialogCanvas();
					dlg.showInfo("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能.");
					playEffect(7);
				}
			} else if (sender == mainMenuItems[2]) {
				showSettings();
			} else if (sender == mainMenuItems[3]) {
				// The list names seat 0 upper, 2 lower, 3 opposite and 1 self; only the local line
				// asks formatSeat for its second form, and only for a player.
				String msg = new StringBuffer().append("上家：\n")
						.append(NetUtil.formatSeat(gs.playerState[0].playerName, false))
						.append("\n下家：\n").append(NetUtil.formatSeat(gs.playerState[2].playerName, false))
						.append("\n对家：\n").append(NetUtil.formatSeat(gs.playerState[3].playerName, false))
						.append("\n本方：\n").append(NetUtil.formatSeat(gs.playerState[1].playerName, !gs.spectator))
						.append("\n ").toString();
				// The server, room and table header is added only when all three are known; the
				// table number is shown 1-based, so seatNumber 0 reads as 1.
				if (parent.roomName != null && parent.serverName != null && parent.seatNumber != -1) {
					StringBuffer sb = new StringBuffer();
					sb.append("\n服务器：").append(parent.serverName);
					sb.append("\n房间：").append(parent.roomName);
					sb.append("\n桌号：").append(parent.seatNumber + 1);
					sb.append("\n\n").append(msg);
					msg = sb.toString();
				}
				DialogCanvas dlg = new DialogCanvas();
				// User info and help share one dialog id; onDialogResult brings this canvas back
				// when that id comes with event 31.
				dlg.showOptionDialog("用户信息", msg + " ", this, 20060814, "返回", 1);
			} else if (sender == mainMenuItems[4]) {
				// The help text is built fresh on each activation and shown in the same option
				// dialog as the user info.
				StringBuffer sb = new StringBuffer();
				sb.append("打法规则：\n");
				sb.append("１、第一盘或双扣成功以后由服务器随机指定首家出牌方。其它由上一盘的第一名首先出牌，他可以出一张牌，也可以出几张牌，只要是正确的牌型就可以了。\n");
				sb.append("２、游戏者依次轮流出牌，后一家打出的牌必须比前一家打出的牌大，如没有可以弃权(Pass)。\n");
				sb.append("３、如果其他游戏者都Pass，则最后出牌的一方可以出新的牌型。\n");
				sb.append("４、重复２、３，直到某个游戏者手中牌全部出完。\n\n");
				sb.append("功能选项:\n\n");
				sb.append("返回：关闭系统菜单，返回游戏界面。 \n");
				sb.append("聊天室：可以同参与游戏的玩家聊天。\n");
				sb.append("设置： 游戏的功能设置。\n");
				sb.append("用户：查看玩家详细信息。\n");
				sb.append("帮助：游戏的使用方法。\n");
				sb.append("退出：退出到游戏大厅，游戏将会退出。\n\n");
				sb.append("星河客服电话：\n");
				sb.append("010-12345678。\n\n");
				sb.append("星河手机游戏主页：\n");
				sb.append("http://games.example。\n\n");
				sb.append("星河客服信箱：\n");
				sb.append("support@mail.example。\n");
				sb.append("快捷键：\n");
				sb.append("　0：开始\n");
				sb.append("　1：过牌\n");
				sb.append("　2：出牌\n");
				sb.append("　3：提示\n");
				sb.append("　6：进入聊天室\n");
				sb.append("　7：取消所有牌的选定\n");
				sb.append("　8：切换手中牌排序方式\n");
				sb.append("　9：游戏帮助\n");
				sb.append("　*：声音开关\n");
				sb.append("　#：聊天开关\n");
				sb.append(" 左软键：唤醒／隐藏功能菜单。");
				String msg = sb.toString();
				DialogCanvas dlg = new DialogCanvas();
				dlg.showOptionDialog("帮助", msg + " ", this, 20060814, "返回", 1);
			} else if (sender == mainMenuItems[5]) {
				// Exit picks a dialog id by situation: 10 for a spectator, 2 when no round is in
				// play, and 7 when a round is in play, which leads to a trustee exit in
				// onDialogResult.
				if (gs.spectator) {
					DialogCanvas dlg = new DialogCanvas();
					dlg.showYesNoDialog("提示", "您真的要退出旁观吗?", this, 10);
					return;
				}
				if (!gs.roundInPlay) {
					DialogCanvas dlg = new DialogCanvas();
					dlg.showYesNoDialog("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定"
							+ "要退出本游戏吗?", this, 2);
				} else {
					DialogCanvas dlg = new DialogCanvas();
					dlg.showYesNoDialog("提示", "游戏正在进行中，为了不影响其他人游戏请玩完这局再退出，如果你确实有急事要"
							+ "离开请按“是”托管退出。", this, 7);
				}
				// Spectator exit returns before this reset; the player paths move menu focus back
				// to the default item.
				selectDefaultMenuItem();
			} else if (sender == mainMenuItems[6]) {
				setMenuEnabled(true);
			} else if (sender == mainMenuItems[7]) {
				// 短暂显示上轮出牌
				showingLastRound = true;
				repaintArea(0);
				serviceRepaints();
				try {
					Thread.sleep(1500L);
				} catch (Exception e) {
				}
				showingLastRound = false;
				repaintArea(0);
				serviceRepaints();
			} else if (sender == mainMenuItems[8]) {
				// The score panel stays up until the next key press or touch clears showingScores.
				showingScores = true;
				repaint();
			} else if (sender == mainMenuItems[9]) {
				gs.requestAutoPlay(!autoPlay, false);
			}
		} else if (sender == playerHand) {
			// Hand event 1050 moves focus to the first usable tool button, falling back to the
			// menu; event 1051 always returns focus to the menu.
			if (1050 == event) {
				if (!selectFirstToolButton()) {
					selectDefaultMenuItem();
				}
			} else if (1051 == event) {
				selectDefaultMenuItem();
			}
		} else if (sender == mainMenu) {
			// Spectators get no focus moves or hint labels from main-menu navigation.
			if (gs.spectator) {
				return;
			}
			// handSelectable becomes 1 when any hand card is enabled, and toolSelectable becomes 1
			// when any tool button is enabled.
			int handSelectable = 0;
			int i = 0;
			int n = gs.cards.length;
			for (i = 0; i < n; i++) {
				if (gs.cards[i].isSelectable()) {
					handSelectable = 1;
					break;
				}
			}
			i = 0;
			n = toolButtons.length;
			int toolSelectable = 0;
			while (i < n) {
				if (toolButtons[i].isSelectable()) {
					toolSelectable = 1;
					break;
				}
				i++;
			}
			// SELECT moves to the hand when any card is selectable and to the tool buttons
			// otherwise; BACK checks in the reverse order, tools before hand.
			if (event == MenuItemState.ACTION_SELECT) {
				if (handSelectable != 0) {
					setMenuEnabled(false);
					uiManager.setCurrent(playerHand);
				} else {
					selectFirstToolButton();
				}
			} else if (MenuItemState.ACTION_BACK == event) {
				if (toolSelectable != 0) {
					selectFirstToolButton();
				} else if (handSelectable != 0) {
					setMenuEnabled(false);
					uiManager.setCurrent(playerHand);
				}
			}
			// Labels for the three tray items are shown for two seconds, but only while focus
			// stays on the main menu after a navigation event; any other case clears the label.
			if ((uiManager.getCurrent() == mainMenu) && ((event == MenuItemState.ACTION_SELECT) || (event
					== MenuItemState.ACTION_BACK) || (event == MenuItemState.ACTION_UP) || (event
					== MenuItemState.ACTION_DOWN))) {
				if (mainMenu.getSelected() == mainMenuItems[7]) {
					hintText = "查看上轮";
					hintTicks = 2;
				} else if (mainMenu.getSelected() == mainMenuItems[8]) {
					hintText = "查看比分";
					hintTicks = 2;
				} else if (mainMenu.getSelected() == mainMenuItems[9]) {
					hintText = autoPlay ? "解除托管" : "托管游戏";
					hintTicks = 2;
				} else {
					hintText = null;
				}
			} else {
				hintText = null;
			}
			repaintArea(0);
		} else if (sender == toolMenu) {
			int i = 0;
			int n = gs.cards.length;
			boolean selected = false;
			for (i = 0; i < n; i++) {
				if (gs.cards[i].isSelectable()) {
					selected = true;
					break;
				}
			}
			// From the tool buttons, BACK returns to the hand when it has a selectable card and to
			// the menu otherwise, while SELECT always goes to the menu.
			if (event == MenuItemState.ACTION_BACK) {
				if (selected) {
					uiManager.setCurrent(playerHand);
				} else {
					selectDefaultMenuItem();
				}
			} else if (MenuItemState.ACTION_SELECT == event) {
				selectDefaultMenuItem();
			}
		} else if (sender instanceof CardSlot && !gs.spectator) {
			// Each card toggle makes the play button selectable only while at least one card is
			// selected.
			toolButtons[2].selectable = gs.hasSelected();
			repaintArea(0);
		}
	}

	/** 空实现 */
	public final void handleItemToggle(Object sender, boolean newValue) {
	}

	/**
	 * 处理对话框结果
	 *
	 * @param event 按下的按钮
	 * @param data 对话框标识
	 */
	public final void onDialogResult(int event, int data) {
		// Each dialog id has its own handling. In the two leave dialogs, a yes answer leaves the
		// table and a no answer returns to this canvas.
		if (data == 2) {
			if (event == DialogCanvas.ACTION_YES) {
				leaveTable(true);
				return;
			}
			NetUtil.app.display.setCurrent(this);
			return;
		}
		if (data == 7) {
			if (event == DialogCanvas.ACTION_YES) {
				// The trustee exit leaves the screen on a status message until the server answers;
				// the canvas is not shown again here.
				gs.leaveUnderTrustee();
				NetUtil.showStatus("正在等待服务器处理退出请求，请稍候...");
				return;
			}
			NetUtil.app.display.setCurrent(this);
			return;
		}
		if (data == 8) {
			if (event == DialogCanvas.ACTION_YES) {
				// Dialogs 8 and 9 answer a pending request with 1 or 0 only on yes, and return to
				// the canvas whatever the answer.
				gs.replyRequest(1);
			}
			NetUtil.app.display.setCurrent(this);
			return;
		}
		if (data == 9) {
			if (event == DialogCanvas.ACTION_YES) {
				gs.replyRequest(0);
			}
			NetUtil.app.display.setCurrent(this);
			return;
		}
		if (data == 10) {
			if (event == DialogCanvas.ACTION_YES) {
				leaveTable(true);
				return;
			}
			// For the spectator exit, only an explicit NO returns to the canvas; any other non-yes
			// event leaves the display unchanged.
			if (event == DialogCanvas.ACTION_NO) {
				NetUtil.app.display.setCurrent(this);
			}
		} else if (data == 20060814 && event == 31) {
			NetUtil.app.display.setCurrent(this);
		}
	}

	/**
	 * 检查是否处于服务器托管状态（托管时不允许操作）
	 *
	 * @return 托管中返回 true
	 */
	public final boolean checkHostedBlock() {
		// Playing state 32 counts as server-hosted; it is the same state for which paint draws
		// status icon 2.
		boolean hosted = gs.playerState[1].playerState == 32;
		if (hosted) {
			DialogCanvas dlg = new DialogCanvas();
			dlg.showInfo("提示", "您正处于服务器托管状态中，请先解除托管再进行操作！");
			playEffect(7);
		}
		return hosted;
	}

	public final void commandAction(Command cmd, Displayable disp) {
		// OK applies the settings only when it comes from the settings form; cancel returns
		// without applying anything.
		if (cmd == okCommand) {
			if (disp == optionsForm) {
				applySettings();
				display.setCurrent(this);
			}
		} else if (cmd == cancelCommand) {
			display.setCurrent(this);
		}
	}

	/** 显示信息并返回主窗口
	 *
	 * @param msg 消息文本
	 */
	public final void showMessage(String msg) {
		// The table is left first, and the dialog then hands control on to parent when dismissed.
		leaveTable(true);
		DialogCanvas dlg = new DialogCanvas();
		dlg.showDialogWithNext("提示", msg, parent);
	}

	/** 更新托管按钮图片 */
	public final void updateHostButton(boolean active) {
		// Tray image set 2 is the one item 9 gets in setupTable (inactive), and set 3 is the
		// active look.
		int ht = active ? 3 : 2;
		mainMenuItems[9].setImages(trayButtonImages[ht][0], trayButtonImages[ht][1], null,
				trayButtonImages[ht][2]);
		mainMenuItems[9].repaint();
	}

	/**
	 * 开始新比赛
	 *
	 * @return 失败返回 false，否则返回 true
	 */
	public final boolean startGame(RoundInfo info) {
		int players;
		// Round start and table reset run under gs's monitor; parent gets gs only after the lock
		// is released.
		synchronized (gs) {
			receivingHistory = false;

			players = gs.startRound(info);
			// A player count outside 1-4 aborts before any table reset.
			if ((players <= 0) || (players > 4)) {
				return false;
			}
			// setupTable returns false only when image loading threw; the scores are zeroed only
			// after a successful setup.
			if (!setupTable()) {
				return false;
			}

			for (int i = 0; i < 4; ++i) {
				gs.playerState[i].totalScore = 0;
				gs.roundScores[i] = 0;
			}
		}
		parent.gs = gs;

		// 创建聊天室
		if (NetUtil.session.chatRoomOpen && (chatRoom == null)) {
			chatRoom = new ChatRoom(this, NetUtil.app.display, parent);
		}
		return true;
	}

	public final void selectDefaultMenuItem() {
		// The toggle is enabled exactly when the menu is closed, so this picks the toggle then;
		// with the menu open it picks item 0, and it selects nothing if neither is enabled.
		if (mainMenuItems[6].enabled) {
			mainMenu.select(mainMenuItems[6]);
			return;
		}
		if (mainMenuItems[0].enabled) {
			mainMenu.select(mainMenuItems[0]);
		}
	}

	/**
	 * 准备牌桌（游戏初始化）
	 *
	 * @return 成功返回 true，否则返回 false
	 */
	public final boolean setupTable() {
		boolean loaded = true;
		// resourcesLoaded is static, so images, menus, card slots and layout are built once per run
		// and reused by later instances. Everything after this block is reset on every call.
		if (!resourcesLoaded) {
			try {
				loadImages();
			} catch (Exception e) {
				// loaded becomes false only when loading images throws.
				loaded = false;
			}

			// One scratch Rect is reset with new bounds before each widget is built from it.
			Rect pos = new Rect(0, 0);
			uiManager = new MenuView(this);
			pos.set(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// The hand panel covers the whole screen and holds 27 slots in one non-wrapping row.
			playerHand = new HandPanel(pos, 27);
			playerHand.cols = 27;
			playerHand.wrap = false;
			playerHand.setListener(this);
			gs.cards = playerHand.items;
			int x = 0;
			// Slots start side by side one card width apart and disabled; layoutCards later sets
			// their real positions.
			for (int i = 0; i < gs.cards.length; i++) {
				pos.set(x, 0, cardWidth, cardRowHeight);
				gs.cards[i].setBounds(CardSlot.NO_CARD, pos, true);
				gs.cards[i].enabled = false;
				gs.cards[i].setListener(this);
				playerHand.add(gs.cards[i]);
				x += cardWidth;
			}

			// 预先创建各家出牌和上轮出牌
			gs.playedCards = new CardSlot[4][27];
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 27; j++) {
					gs.playedCards[i][j] = new CardSlot(this);
				}
			}
			gs.lastPlayedCards = new CardSlot[4][27];
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 27; j++) {
					gs.lastPlayedCards[i][j] = new CardSlot(this);
				}
			}

			// 创建主菜单
			pos.set(0, SCREEN_HEIGHT - menuButtonHeight, SCREEN_WIDTH, menuButtonHeight);
			mainMenu = new MenuItemBar(pos);
			mainMenu.wrap = false;
			mainMenu.setListener(this);
			mainMenuItems = new MenuItem[10];
			// The six function items are 21 pixels wide along the bottom edge, at x 0, 21, 42, 63,
			// 84 and 105.
			for (int i = 0; i < 6; i++) {
				pos.x = i * 21;
				pos.y = SCREEN_HEIGHT - menuButtonHeight;
				pos.width = 21;
				pos.height = menuButtonHeight;
				mainMenuItems[i] = new MenuItem(pos);
				mainMenuItems[i].setImages(mainMenuImages[i][0], mainMenuImages[i][1], null, null);
				mainMenuItems[i].enabled = false;
				mainMenu.add(mainMenuItems[i]);
			}
			// [6]是菜单开关按钮
			pos.set(2, SCREEN_HEIGHT - backButtonHeight - 2, backButtonWidth, backButtonHeight);
			mainMenuItems[6] = new MenuItem(pos);
			mainMenuItems[6].setImages(backButtonImages[1], backButtonImages[0], backButtonImages[1], null);
			mainMenuItems[6].enabled = true;
			mainMenuItems[6].selectable = true;
			mainMenu.add(mainMenuItems[6]);

			// 右下角工具按钮（上轮、比分、托管）
			for (int i = 0; i < 3; i++) {
				// Tray items are right-aligned with 2-pixel gaps; for example, a width of 16 gives
				// x = 128 - 54 + i * 18, that is 74, 92 and 110.
				pos.set(SCREEN_WIDTH - (trayButtonWidth + 2) * 3 + i * (trayButtonWidth + 2),
						SCREEN_HEIGHT - trayButtonHeight - 2, trayButtonWidth, trayButtonHeight);
				mainMenuItems[7 + i] = new MenuItem(pos);
				mainMenuItems[7 + i].setImages(trayButtonImages[i][0], trayButtonImages[i][1], null,
						trayButtonImages[i][2]);
				mainMenuItems[7 + i].selectable = false;
				mainMenuItems[7 + i].enabled = true;
				mainMenu.add(mainMenuItems[7 + i]);
			}

			// 牌型操作按钮
			toolMenu = new MenuItemBar(pos);
			toolMenu.wrap = false;
			toolMenu.setListener(this);
			toolButtons = new MenuItem[4];
			for (int i = 0; i < toolButtons.length; i++) {
				// Tool buttons get images here but no bounds; their positions are set once the
				// seat layout is known.
				toolButtons[i] = new MenuItem();
				toolButtons[i].setImages(cardButtonImages[i][0], cardButtonImages[i][1],
						null, cardButtonImages[i][2]);
				toolButtons[i].enabled = false;
				toolMenu.add(toolButtons[i]);
			}

			// 布局座位
			avatarPositions = new Rect[4];
			// Seat 3 sits at the top centre and seat 1 at the bottom centre. Seats 0 and 2 sit at
			// the right and left edges at the same y: below seat 3's avatar, one card row and the
			// animation frame, adjusted by layoutPadding (-8).
			avatarPositions[3] = new Rect((SCREEN_WIDTH - avatarWidth) / 2, 5);
			avatarPositions[1] = new Rect((SCREEN_WIDTH - avatarWidth) / 2,
					SCREEN_HEIGHT - avatarHeight);
			avatarPositions[0] = new Rect(SCREEN_WIDTH - avatarWidth,
					avatarPositions[3].y + avatarHeight + cardRowHeight + turnAnimHeight + layoutPadding);
			avatarPositions[2] = new Rect(0, avatarPositions[3].y + avatarHeight + cardRowHeight
					+ turnAnimHeight + layoutPadding);

			// 布局牌数
			cardCountRects = new Rect[4];
			// Each count box is two digits wide and sits just above the side avatars, beside the
			// bottom avatar, and beside the top avatar.
			cardCountRects[0] = new Rect(
					SCREEN_WIDTH - counterDigitWidth * 2 - 2,
					avatarPositions[0].y - counterDigitHeight - 2,
					counterDigitWidth * 2,
					counterDigitHeight);
			cardCountRects[2] = new Rect(
					avatarPositions[2].x,
					avatarPositions[2].y - counterDigitHeight - 2,
					counterDigitWidth * 2,
					counterDigitHeight);
			cardCountRects[1] = new Rect(
					avatarPositions[1].x + avatarWidth + 2,
					SCREEN_HEIGHT - counterDigitHeight - 2,
					counterDigitWidth * 2,
					counterDigitHeight);
			cardCountRects[3] = new Rect(
					avatarPositions[3].x + avatarWidth + 2,
					avatarPositions[3].y + 2,
					counterDigitWidth * 2,
					counterDigitHeight);

			// 状态图标位置
			pokerCardsStatusRects = new Rect[4];
			pokerCardsStatusRects[2] = new Rect(avatarPositions[2].x + avatarWidth - 8,
					avatarPositions[0].y + avatarHeight - 8);
			pokerCardsStatusRects[1] = new Rect(avatarPositions[1].x - 2,
					avatarPositions[1].y + avatarHeight - 8);
			pokerCardsStatusRects[0] = new Rect(avatarPositions[0].x - 2,
					avatarPositions[2].y + avatarHeight - 8);
			pokerCardsStatusRects[3] = new Rect(avatarPositions[3].x - 2,
					avatarPositions[3].y + avatarHeight - 8);

			// 倒计时位置
			timers[2] = new Rect(avatarPositions[2].x + 2, avatarPositions[2].y + avatarHeight
					+ 2, timerDigitWidth * 2, timerDigitHeight);
			timers[0] = new Rect(avatarPositions[0].x - 2, avatarPositions[0].y + avatarHeight
					+ 2, timerDigitWidth * 2, timerDigitHeight);
			timers[1] = new Rect(avatarPositions[1].x - timerDigitWidth * 2 - 2,
					SCREEN_HEIGHT - timerDigitHeight - 2, timerDigitWidth * 2,
					timerDigitHeight);
			timers[3] = new Rect(avatarPositions[3].x - timerDigitWidth * 2 - 2, avatarPositions[3].y
					+ 2, timerDigitWidth * 2, timerDigitHeight);

			turnAnimRects = new Rect[4];
			turnAnimRects[2] = new Rect(avatarPositions[2].x + 2, avatarPositions[0].y
					+ avatarHeight + 2, turnAnimWidth, turnAnimHeight);
			turnAnimRects[0] = new Rect(avatarPositions[0].x - 6, avatarPositions[2].y
					+ avatarHeight + 2, turnAnimWidth, turnAnimHeight);
			turnAnimRects[3] = new Rect(avatarPositions[3].x - turnAnimWidth - 2,
					avatarPositions[3].y - 5, turnAnimWidth, turnAnimHeight);
			turnAnimRects[1] = new Rect(avatarPositions[1].x - turnAnimWidth - 2,
					avatarPositions[1].y, turnAnimWidth, turnAnimHeight);

			// Marks are centred in the same zones where drawSeatCards lays out played cards: seat
			// 0 in the right half, seat 2 between its avatar and x 64, and seats 1 and 3 in the
			// screen centre.
			int w = selectedMarkImage.getWidth();
			markX[0] = 64 + (64 - avatarWidth - w) / 2;
			markY[0] = avatarPositions[0].y - 3;
			markX[1] = (SCREEN_WIDTH - w) / 2;
			markY[1] = avatarPositions[1].y - cardRowHeight * 3 - labelGap;
			markX[2] = avatarPositions[2].x + avatarWidth
					+ (64 - avatarPositions[2].x - avatarWidth - w) / 2;
			markY[2] = avatarPositions[2].y - 3;
			markX[3] = (SCREEN_WIDTH - w) / 2;
			markY[3] = avatarPositions[3].y + avatarHeight + 3;

			// This y matches markY[1] and the own seat's played-card row.
			int y = avatarPositions[1].y - cardRowHeight * 3 - labelGap;
			// The start button is centred on its own; pass, play and hint share the same row.
			pos.set((SCREEN_WIDTH - cardButtonWidth) / 2, y, cardButtonWidth, cardButtonHeight);
			toolButtons[0].setBounds(pos);
			// The three action buttons are centred as a block; for example, a width of 30 gives x
			// 19, 49 and 79.
			x = (SCREEN_WIDTH - cardButtonWidth * 3) / 2;
			pos.set(x, y, cardButtonWidth, cardButtonHeight);
			for (int i = 1; i <= 3; i++) {
				pos.set(x, y, cardButtonWidth, cardButtonHeight);
				toolButtons[i].setBounds(pos);
				x += cardButtonWidth;
			}

			// 设置 UI 管理器
			uiManager.add(toolMenu);
			uiManager.add(playerHand);
			uiManager.add(mainMenu);

			okCommand = new Command("确定", Command.OK, 1);
			cancelCommand = new Command("取消", Command.OK, 2);
			resourcesLoaded = true;
		}
		// Everything from here on runs on every setupTable call and resets the per-round state.
		gs.playerState[1].allowWatch = NetUtil.session.spectatorMode ? 1 : 0;

		// 重置所有卡片
		for (int i = 0; i < 27; i++) {
			gs.cards[i].enabled = false;
			gs.cards[i].setSelected(false);
		}

		// 重置四家出牌数
		for (int i = 0; i < 4; i++) {
			gs.playerState[i].playedCount = 0;
		}

		gs.roundInPlay = false;
		hintText = null;
		hintTicks = 0;
		disableActionButtons();

		// 配置按钮
		for (int i = 0; i < 6; i++) {
			mainMenuItems[i].enabled = false;
			mainMenuItems[i].selectable = false;
		}
		mainMenuItems[6].enabled = true;
		mainMenuItems[6].selectable = true;

		for (int i = 0; i < 3; i++) {
			mainMenuItems[7 + i].selectable = true;
			mainMenuItems[7 + i].enabled = true;
		}
		// The auto-play item is left unselectable at setup, while the other two tray items can be
		// focused.
		mainMenuItems[9].selectable = false;
		// A player starts with the start button enabled and focused, and the play button
		// unselectable.
		if (!gs.spectator) {
			setPlayEnabled(true);
			toolButtons[2].selectable = false;
			toolMenu.select(toolButtons[0]);
		}
		// A seat is requested and turnState set to 1 only for a player who is not waiting for the
		// host; spectators instead focus the menu with start disabled.
		if (!gs.spectator && !gs.waitingHost) {
			gs.requestSeat(1);
			turnState = 1;
		} else if (gs.spectator) {
			selectDefaultMenuItem();
			setPlayEnabled(false);
		}

		clearSeatSelected();
		clearSeatMarks();
		gs.reviewing = false;
		gs.hintIndex = 0;
		showingLastRound = false;
		gs.refreshHand();
		waitingForOthers = false;
		autoPlay = false;
		idleTicks = 0;
		alertVisible = false;
		turnPending = false;
		blinkCounter = 0;
		gs.isSelfCardHidden = false;
		// Auto-play is reset, so the tray item returns to its inactive image.
		updateHostButton(false);
		gs.paused = false;
		showingScores = false;
		return loaded;
	}

	/**
	 * 清除所有座位的选中状态
	 */
	public final void clearSeatSelected() {
		for (int i = 0; i < 4; i++) {
			seatSelected[i] = false;
		}
	}

	/** 清除所有座位的显示标志 */
	public final void clearSeatMarks() {
		for (int i = 0; i < 4; i++) {
			seatMarked[i] = false;
		}
	}

	/**
	 * 聊天室事件：1为收到新消息，2为聊天室关闭
	 */
	public final void setChatVisible(int state) {
		switch (state) {
		case 1:
			// A new message raises the alert, repaints the icon area and plays sound 1, but only
			// while the chat room is closed.
			if (!chatOpen) {
				alertVisible = true;
				repaintArea(2);
				playEffect(1);
			}
			break;
		case 2:
			chatOpen = false;
			return;
		default:
			break;
		}
	}

	/**
	 * 布局自己的手牌
	 *
	 * @param count 手牌数量
	 */
	public final void layoutCards(int count) {
		int x, y, i, over;
		// Cards overlap with a step of cardWidth - 3 pixels, at most 14 to a row, each row
		// centred. The loop runs from the last card to the first, so the bottom row holds the last
		// 14 cards and earlier cards wrap to the row above. Example with cardWidth 9 (step 6) and
		// 20 cards: over = (128 - 84) / 2 = 22, so card 19 starts at x 97. After card 6 is placed,
		// the remaining six cards are recentred with over = 46, starting at x 73 one row higher.
		y = SCREEN_HEIGHT - avatarHeight - cardRowHeight - 2;
		over = (SCREEN_WIDTH - (14 * (cardWidth - 3))) / 2;
		x = SCREEN_WIDTH - over - cardWidth;
		if (count < 14) {
			over = (SCREEN_WIDTH - (count * (cardWidth - 3))) / 2;
			x = SCREEN_WIDTH - over - cardWidth;
		}
		for (i = count - 1; i > -1; i--) {
			if (gs.cards[i].selected) {
				// Selected cards are drawn 6 pixels higher than the rest of their row.
				gs.cards[i].setPosition(x, y - 6);
			} else {
				gs.cards[i].setPosition(x, y);
			}
			x -= (cardWidth - 3);
			// 每行最多14张，超出后换到上一行
			if (i == (count - 14)) {
				over = (SCREEN_WIDTH - (i * (cardWidth - 3))) / 2;
				x = SCREEN_WIDTH - over - cardWidth;
				y -= cardRowHeight;
			}
		}

		// The panel is refreshed once, after every slot has moved.
		playerHand.refreshPanel();
	}

	/**
	 * 时间感知点（从游戏引擎调用）
	 *
	 * @param currentTime 当前系统时间（毫秒）
	 */
	public final void onTimeElapsed(long currentTime) {
		int seconds;
		synchronized (timerLock) {
			// The first call after a reset only seeds the timestamp, so its delta is just the
			// carried remainder.
			if (0L == timeStamp) {
				timeStamp = currentTime;
			}
			// Leftover milliseconds are carried between calls; for example, a 400 ms carry plus a
			// 1700 ms gap gives 2100, which runs two ticks and carries 100.
			long delta = currentTime - timeStamp + timeDelta;
			timeStamp = currentTime;
			if (delta < 1000L) {
				timeDelta = delta;
				return;
			}
			seconds = (int) (delta / 1000L);
			timeDelta = delta % 1000L;

			// The ticks run while timerLock is held, so a reset or pause cannot interleave with a
			// catch-up burst.
			for (int i = 0; i < seconds; ++i) {
				onSecondTick();
			}
		}
	}

	/**
	 * 每秒触发一次
	 */
	private final void onSecondTick() {
		// The chat blink and the hint expiry advance even while the countdown is paused.
		if (alertVisible) {
			blinkCounter++;
			repaintArea(2);
		}
		// At 0 the hint area is repainted once to erase the label, and the counter is then parked
		// at -1 so the repaint does not repeat.
		if (hintTicks == 0) {
			repaintArea(3);
			hintTicks = -1;
		}
		if (hintTicks > 0) {
			hintTicks--;
		}
		if (countdownPaused) {
			return;
		}
		second--;
		if (timerActive) {
			repaintArea(1);
		}
		// A warning sound plays each second from 10 down to 1, but only on the local player's
		// turn.
		if ((second <= 10) && (second > 0) && (turnState == 1)) {
			playEffect(7);
		}
		// At zero the counter is reset to 60, which drawCountdown treats as hidden, and GameState
		// handles the timeout.
		if (second <= 0) {
			second = 60;
			gs.timeOut();
		}
	}

	/**
	 * 重新开始倒计时
	 *
	 * @param secondCounter 秒数
	 */
	public final void resetCountdown(int secondCounter) {
		synchronized (timerLock) {
			// Clearing timeStamp makes the next onTimeElapsed reseed, so time from before the
			// reset is not counted against the new countdown.
			timeStamp = 0L;
			timeDelta = 0L;
			second = secondCounter;
			countdownPaused = false;
		}
	}

	/** 暂停计时器 */
	public final void pauseCountdown(int seconds) {
		synchronized (timerLock) {
			countdownPaused = true;
			// The given value is what drawCountdown shows while the countdown is frozen.
			second = seconds;
		}
	}

	/** 绘制倒计时
	 *
	 * @param g 目标图形上下文
	 */
	public final void drawCountdown(Graphics g) {
		// 60 is the hidden value set after a timeout.
		if (60 == second) {
			return;
		}
		if ((currentSeat < 0) || (currentSeat > 3)) {
			return;
		}
		int x = timers[currentSeat].x;
		int shown = second;
		// Negative values are shown as 0.
		if (shown < 0) {
			shown = 0;
		}

		// The local seat shows two digit images; other seats show an animation frame picked by
		// shown % 5, so 37 shows frame 2.
		if (currentSeat == 1) {
			g.drawImage(timerNumberImages[shown / 10], x, timers[currentSeat].y,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(timerNumberImages[shown % 10], x + timerDigitWidth, timers[currentSeat].y,
					Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(turnAnimImages[shown % 5], turnAnimRects[currentSeat].x,
					turnAnimRects[currentSeat].y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** 加载图片到内存中 */
	private final void loadImages() throws IOException {
		// Layout offsets are set here because loading runs once, before any layout.
		layoutPadding = -8;
		labelGap = 3;
		// All sprites come from one resource pack, and the code addresses each sheet by its fixed
		// index.
		images = NetUtil.loadPack(getClass().getResourceAsStream("/gameres.png"));
		// 设置牌图片
		CardSlot.cardImage = images[0];
		// The card sheet is cut as 14 columns by 4 rows, which gives the card width and the row
		// height.
		cardRowHeight = CardSlot.cardImage.getHeight() / 4;
		cardWidth = CardSlot.cardImage.getWidth() / 14;

		// 设置头像图片
		seatBackground = images[7];
		// The avatar strip is cut into five frames of equal width.
		avatarWidth = seatBackground.getWidth() / 5;
		avatarHeight = seatBackground.getHeight();

		// 主菜单按钮
		Image img = images[4];
		// The menu sheet is cut into 6 buttons by 2 states.
		menuButtonWidth = img.getWidth() / 6;
		menuButtonHeight = img.getHeight() / 2;
		mainMenuImages = NetUtil.splitImage(img, menuButtonWidth, menuButtonHeight, 6, 2);

		// 牌型操作按钮
		img = images[3];
		// Card action sheet: 4 buttons with 3 images each.
		cardButtonWidth = img.getWidth() / 4;
		cardButtonHeight = img.getHeight() / 3;
		cardButtonImages = NetUtil.splitImage(img, cardButtonWidth, cardButtonHeight, 4, 3);

		// 状态图标
		img = images[9];
		// Four status icons of equal width taken from one row.
		pokerCardsStatusImages = NetUtil.splitImageRow(img, img.getWidth() / 4, img.getHeight(), 4, 0);

		messageIcon = images[1];

		nowOrNextIcon = images[13];

		// 菜单开关按钮
		img = images[8];
		// Two toggle images, used by the toggle item for its normal and selected looks.
		backButtonWidth = img.getWidth() / 2;
		backButtonHeight = img.getHeight();
		backButtonImages = NetUtil.splitImageRow(img, backButtonWidth, backButtonHeight, 2, 0);

		// 工具按钮
		img = images[10];
		// Tray sheet: 4 image sets with 3 images each; sets 2 and 3 are the two auto-play looks.
		trayButtonWidth = img.getWidth() / 4;
		trayButtonHeight = img.getHeight() / 3;
		trayButtonImages = NetUtil.splitImage(img, trayButtonWidth, trayButtonHeight, 4, 3);

		// 计时器数字
		img = images[12];
		// Ten timer digit images, indexed directly by digit value.
		timerDigitWidth = img.getWidth() / 10;
		timerDigitHeight = img.getHeight();
		timerNumberImages = NetUtil.splitImageRow(img, timerDigitWidth, timerDigitHeight, 10, 0);

		// 计时动画帧
		img = images[14];
		// Five frames for the other seats' turn animation.
		turnAnimWidth = img.getWidth() / 5;
		turnAnimHeight = img.getHeight();
		turnAnimImages = NetUtil.splitImageRow(img, turnAnimWidth, turnAnimHeight, 5, 0);

		// 牌数数字
		img = images[5];
		// Ten count digits, indexed directly by digit value.
		counterDigitWidth = img.getWidth() / 10;
		counterDigitHeight = img.getHeight();
		cardCountImages = NetUtil.splitImageRow(img, counterDigitWidth, counterDigitHeight, 10, 0);

		// 选中标记
		selectedMarkImage = images[6];

		// 中央Logo
		mainLogoImage = images[2];
		System.gc();
	}

	/** 播放声音（旁观时只在回看状态播放）
	 *
	 * @param sound 声音索引
	 */
	public final void playEffect(int sound) {
		// Spectators hear sounds only while reviewing; players hear all of them.
		if (gs.spectator && !gs.reviewing) {
			return;
		}
		NetUtil.playSound(sound);
	}

	/**
	 * 绘制记分窗口
	 *
	 * @param g 目标图形上下文
	 */
	private final void drawScorePanel(Graphics g) {
		// The panel is five font lines tall, centred vertically and 126 pixels wide.
		int y = (SCREEN_HEIGHT - GameUtil.fontHeight * 5) / 2;
		int h = GameUtil.fontHeight * 5;
		drawLabelBox(1, y, 126, h, 4, "计分", g);

		g.setColor(0x0000FF);
		g.drawString("本轮", 6, y + GameUtil.fontHeight + 5 + 5, Graphics.TOP | Graphics.LEFT);
		g.drawString("累计", 6, y + 2 * (GameUtil.fontHeight + 5) + 5, Graphics.TOP | Graphics.LEFT);
		// Column headers follow seat order 0-3 (right, bottom, left, top), matching the avatar
		// layout.
		g.drawString("右", 31, y + 5, Graphics.TOP | Graphics.LEFT);
		g.drawString("下", 56, y + 5, Graphics.TOP | Graphics.LEFT);
		g.drawString("左", 81, y + 5, Graphics.TOP | Graphics.LEFT);
		g.drawString("上", 106, y + 5, Graphics.TOP | Graphics.LEFT);
		g.setStrokeStyle(Graphics.DOTTED);
		g.setColor(0xFF0000);
		g.drawLine(6, y + GameUtil.fontHeight + 7, 117, y + GameUtil.fontHeight + 7);
		g.drawLine(26, y + 5, 26, y + h - 5);
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0xFF0000);
		for (int i = 0; i < 4; i++) {
			// Seat i's column starts at 31 + i * 126 / 5, which gives x 31, 56, 81 and 106 under
			// the headers.
			g.drawString(gs.roundScores[i] + "", 31 + i * 126 / 5,
					y + GameUtil.fontHeight + 5 + 5, Graphics.TOP | Graphics.LEFT);
			g.drawString(gs.playerState[i].totalScore + "", 31 + i * 126 / 5,
					y + 2 * (GameUtil.fontHeight + 5) + 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 绘制标签框
	 *
	 * @param x 左上角 X 坐标
	 * @param y 左上角 Y 坐标
	 * @param width 标签框宽度（含边框）
	 * @param height 标签框高度（含边框）
	 * @param border 边框厚度（像素数）
	 * @param label 标签文本
	 * @param g 目标图形上下文
	 */
	private final void drawLabelBox(int x, int y, int width, int height,
			int border, String label, Graphics g) {
		// Draws an outer rounded frame, then a second frame inset by border pixels on each side,
		// then the label near the top-left corner.
		int i = border;
		g.setColor(0x6D6558);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(0x6699FF);
		g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);

		g.setColor(0x524A40);
		g.drawRoundRect(x + i, y + i, width - i - i, height - i - i, 10, 10);
		g.setColor(0xF8F1DB);
		g.fillRoundRect(x + 1 + i, y + 1 + i, width - i - i - 1, height - i - i - 1, 10, 10);

		g.setColor(0x0000FF);
		g.drawString(label, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 在屏幕上绘制四家出的牌
	 *
	 * @param g 目标图形上下文
	 * @param showMode 显示模式，1为本轮出牌，2为上轮出牌
	 */
	public final void drawSeatCards(Graphics g, int showMode) {
		int x;
		int y;
		int i;
		int count = -1;
		// The flag array is replaced for each seat by the round's own mark array, which depends on
		// showMode.
		boolean[] flags = new boolean[]{false, false, false, false};

		for (int j = 0; j < 4; j++) {
			// showMode 1 uses playedCount with seatSelected, and showMode 2 uses lastPlayedCount
			// with seatMarked.
			if (showMode == 1) {
				count = gs.playerState[j].playedCount;
				flags = seatSelected;
			} else if (showMode == 2) {
				count = gs.lastPlayedCount[j];
				flags = seatMarked;
			}

			// 绘制座位选中标志
			if (flags[j] && (!gs.isSelfCardHidden || j != 1) && gs.playerState[j].cardCount != 0) {
				g.drawImage(selectedMarkImage, markX[j], markY[j],
						Graphics.TOP | Graphics.LEFT);
			}
			// Seats with nothing played draw no cards, though their mark is still handled above.
			if (count == 0) {
				continue;
			}

			// 获取座位边界
			switch (j) {
			case 0:
				// Seat 0's cards are centred in the right half beside the avatar with a step of
				// cardWidth - 4 and clamped at x 64. For example, cardWidth 9, avatarWidth 20 and
				// 3 cards give 64 + (44 - 15) / 2 = 78.
				x = 64 + (64 - avatarWidth - ((cardWidth - 4) * count)) / 2;
				y = avatarPositions[0].y - 3;
				if (x < 64) {
					x = 64;
				}
				break;
			case 1:
				x = (SCREEN_WIDTH - ((cardWidth - 4) * count)) / 2;
				if (x < 0) {
					x = 0;
				}
				y = avatarPositions[1].y - cardRowHeight * 3 - labelGap;
				break;
			case 2:
				x = avatarPositions[2].x + avatarWidth
						+ (64 - avatarPositions[2].x - avatarWidth - ((cardWidth - 4) * count)) / 2;
				if (x < avatarPositions[2].x + avatarWidth) {
					x = avatarPositions[2].x + avatarWidth;
				}
				y = avatarPositions[2].y - 3;
				break;
			default:
				x = (SCREEN_WIDTH - ((cardWidth - 4) * count)) / 2;
				if (x < 0) {
					x = 0;
				}
				y = avatarPositions[3].y + avatarHeight + 3;
				break;
			}
			final int initialX = x;

			// 绘制所有牌，空间不足时换行
			for (i = 0; i < count; i++) {
				// Seat 2 wraps at x 64 and the others wrap short of the right avatar's width; each
				// wrap drops half a row, so rows overlap.
				if (j == 2) {
					if ((x + cardWidth) > 64) {
						x = initialX;
						y += cardRowHeight / 2;
					}
				} else {
					if ((x + cardWidth) > (SCREEN_WIDTH - avatarWidth)) {
						x = initialX;
						y += cardRowHeight / 2;
					}
				}
				// Each drawn slot is enabled and moved to its place on every paint.
				if (showMode == 1) {
					gs.playedCards[j][i].setPosition(x, y);
					gs.playedCards[j][i].enabled = true;
					gs.playedCards[j][i].draw(g);
				} else if (showMode == 2) {
					gs.lastPlayedCards[j][i].setPosition(x, y);
					gs.lastPlayedCards[j][i].enabled = true;
					gs.lastPlayedCards[j][i].draw(g);
				}
				x = x + cardWidth - 4;
			}
		}
	}

	/** 选中第一个可用的牌型按钮
	 *
	 * @return 如果存在可用按钮则返回 true，否则返回 false
	 */
	private final boolean selectFirstToolButton() {
		// The menu is closed even when no tool button turns out to be selectable.
		setMenuEnabled(false);
		int i = 0;
		int n = toolButtons.length;
		boolean selected = false;
		while (i < n) {
			if (toolButtons[i].isSelectable()) {
				selected = true;
				break;
			}
			i++;
		}
		if (!selected) {
			return false;
		}
		toolMenu.select(toolButtons[i]);
		return true;
	}

	/** 显示或隐藏功能菜单 */
	public final void setMenuEnabled(boolean enabled) {
		int i, n;
		// The hint label is cleared on every call.
		hintText = null;

		// Items are flipped only when the state actually changes: items 0-5 become usable when the
		// menu opens, and items 6-9 are disabled then.
		if (mainMenuItems[0].enabled != enabled) {
			for (i = 0, n = 6; i < n; i++) {
				mainMenuItems[i].enabled = enabled;
				mainMenuItems[i].selectable = enabled;
			}
			for (i = 6, n = 10; i < n; i++) {
				mainMenuItems[i].enabled = !enabled;
				// Spectators never get a selectable auto-play item.
				if (gs.spectator && (i == 9)) {
					mainMenuItems[9].selectable = false;
				}
			}
		}
		mainMenu.clearSelection();
		if (!enabled) {
			mainMenu.select(mainMenuItems[6]);
		} else {
			mainMenu.select(mainMenuItems[0]);
		}
		// The toggle's enabled flag is set even when nothing else changed, so it always matches
		// the menu state.
		mainMenuItems[6].enabled = !enabled;
		repaintArea(0);
	}

	private final void showSettings() {
		String[] options = new String[]{"开启声音提示", "屏蔽聊天消息", "允许旁观"};
		String[] sortTypes = new String[]{"按牌大小排序", "按牌类型排序"};
		int optionCount = options.length;
		if (null == optionsForm) {
			optionsForm = new Form("游戏设置");
			optionsBox = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, options, null);
			optionsForm.append(optionsBox);
			cardSortBox = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, sortTypes, null);
			optionsForm.append(cardSortBox);
			optionsForm.addCommand(cancelCommand);
			optionsForm.addCommand(okCommand);
			optionsForm.setCommandListener(this);
		}
		// The third option is removed and appended again only for players, so spectators see two
		// options; optionCount - 1 is its index, 2.
		if (optionsBox.size() > (optionCount - 1)) {
			optionsBox.delete(optionCount - 1);
		}
		if (!gs.spectator) {
			optionsBox.append("允许旁观", null);
			optionsBox.setSelectedIndex(optionCount - 1, NetUtil.session.spectatorMode);
		}
		optionsBox.setSelectedIndex(0, NetUtil.session.soundOn);
		// Option 1 means blocking chat, so it shows the inverse of the open flag.
		optionsBox.setSelectedIndex(1, !NetUtil.session.chatRoomOpen);
		// Sort order 0 maps to list index 1, and order 1 to index 0.
		if (gs.sortOrder == 0) {
			cardSortBox.setSelectedIndex(1, true);
		} else if (gs.sortOrder == 1) {
			cardSortBox.setSelectedIndex(0, true);
		}
		display.setCurrent(optionsForm);
	}

	/** 应用用户设置 */
	private final void applySettings() {
		NetUtil.session.soundOn = optionsBox.isSelected(0);
		// Unchecking the block option opens chat; parent is told only when the value really
		// changed.
		boolean openChat = !(optionsBox.isSelected(1));
		if (NetUtil.session.chatRoomOpen != openChat) {
			NetUtil.session.chatRoomOpen = openChat;
			if (!openChat) {
				alertVisible = false;
			}
			parent.setChatOpen(openChat);
		}
		int sortType = 0;
		// Reverses the mapping used in showSettings: index 0 becomes order 1 and index 1 becomes
		// order 0.
		switch (cardSortBox.getSelectedIndex()) {
		case 0:
			sortType = 1;
			break;
		case 1:
			sortType = 0;
			break;
		}
		// The hand is re-sorted and laid out only when the order changed.
		if (sortType != gs.sortOrder) {
			gs.sortOrder = sortType;
			gs.sortCards(gs.playerState[1].cardCount);
			layoutCards(gs.playerState[1].cardCount);
			repaintArea(0);
		}
		// A size above 2 means the allow-watch option is present, which holds only for players.
		if (!gs.spectator && (optionsBox.size() > 2)) {
			boolean newValue = optionsBox.isSelected(2);
			if (NetUtil.session.spectatorMode != newValue) {
				NetUtil.session.spectatorMode = newValue;
				if (!gs.spectator) {
					gs.playerState[1].allowWatch = newValue ? 1 : 0;
					gs.sendAllowWatch(newValue);
				}
			}
		}
	}

	/** 请求重绘部分屏幕区域
	 *
	 * @param region 1为倒计时，2为聊天消息图标，3为提示文本，其它为全屏
	 */
	public final void repaintArea(int region) {
		int px = 0, py = 0, cx = 0, cy = 0;
		switch (region) {
		case 1:
			// An out-of-range seat requests no repaint at all.
			if ((currentSeat < 0) || (currentSeat >= 4)) {
				return;
			}
			int seat = currentSeat;
			if (seat == 1) {
				px = timers[seat].x;
				py = timers[seat].y;
			} else {
				px = turnAnimRects[seat].x;
				py = turnAnimRects[seat].y;
			}
			// A 40x40 area from the seat's timer or animation corner.
			cx = 40;
			cy = 40;
			break;
		case 2:
			// The chat icon is drawn right-aligned at x 126, and this 40x40 area from x 88 covers
			// it.
			px = 88;
			py = 4;
			cx = 40;
			cy = 40;
			break;
		case 3:
			// The same box formula as drawHintText, so erasing the hint covers exactly the drawn
			// box.
			cx = GameUtil.font.stringWidth("一二三四") + 5;
			cy = GameUtil.fontHeight + 4;
			py = SCREEN_HEIGHT - cy - trayButtonHeight;
			px = SCREEN_WIDTH - cx - 10;
			break;
		default:
			px = 0;
			py = 0;
			cx = SCREEN_WIDTH;
			cy = SCREEN_HEIGHT;
			break;
		}
		repaint(px, py, cx, cy);
	}

	/** 设置开始按钮是否可用
	 *
	 * @param enabled 是否启用
	 */
	public final void setPlayEnabled(boolean enabled) {
		toolButtons[0].enabled = enabled;
		// The full screen is repainted, since the button's state changes its look.
		repaintArea(0);
	}

	/** 禁用过牌、出牌和提示按钮 */
	public final void disableActionButtons() {
		toolButtons[1].enabled = false;
		toolButtons[2].enabled = false;
		toolButtons[3].enabled = false;
	}

	/** 启用过牌、出牌和提示按钮 */
	public final void enableActionButtons() {
		toolButtons[1].enabled = true;
		toolButtons[2].enabled = true;
		toolButtons[3].enabled = true;
		// Re-enabling the actions also clears the local seat's selection mark.
		seatSelected[1] = false;
	}

	/** 更新当前活动座位
	 *
	 * @param seat 座位索引
	 */
	public final void setActiveSeat(int seat) {
		// The old seat's area is repainted with the timer hidden, then the new seat's area;
		// timerActive stays false afterwards, so the countdown remains hidden until a caller turns
		// it on again.
		boolean refresh = timerActive;
		synchronized (timerLock) {
			if (refresh) {
				timerActive = false;
				repaintArea(1);
			}
			currentSeat = seat;
			if (refresh) {
				repaintArea(1);
			}
		}
	}

	/** 在屏幕中央绘制居中文本框
	 *
	 * @param g 目标图形上下文
	 * @param label 消息文本
	 */
	private final void drawCenteredMessage(Graphics g, String label) {
		// The box is 12 pixels wider and 8 pixels taller than the text and is centred on the fixed
		// screen.
		int w = GameUtil.font.stringWidth(label);
		g.setColor(0xE0E0F0);
		g.fillRoundRect((SCREEN_WIDTH - w - 12) / 2,
				(SCREEN_HEIGHT - GameUtil.fontHeight - 8) / 2, w + 12,
				GameUtil.fontHeight + 8, 8, 8);
		g.setColor(0x000000);
		g.drawRoundRect((SCREEN_WIDTH - w - 12) / 2,
				(SCREEN_HEIGHT - GameUtil.fontHeight - 8) / 2, w + 12,
				GameUtil.fontHeight + 8, 8, 8);
		g.drawString(label, (SCREEN_WIDTH - w - 12) / 2 + 6,
				(SCREEN_HEIGHT - GameUtil.fontHeight - 8) / 2 + 4,
				Graphics.TOP | Graphics.LEFT);
	}

	/** 绘制提示文本框
	 *
	 * @param g 目标图形上下文
	 */
	private final void drawHintText(Graphics g) {
		int w = GameUtil.font.stringWidth("一二三四") + 5;
		int h = GameUtil.fontHeight + 4;
		int y = SCREEN_HEIGHT - h - trayButtonHeight;
		int x = SCREEN_WIDTH - w - 10;
		// Drawn only while a label is set and seconds remain; the box geometry matches repaint
		// region 3.
		if (hintText == null) {
			return;
		}
		if (hintTicks <= 0) {
			return;
		}

		g.setColor(0x000000);
		g.fillRoundRect(x, y, w, h, 5, 20);
		g.setColor(0x69EA);
		g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 20);
		g.setColor(0xffffff);
		g.drawString(hintText, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	/** 离开牌桌，返回上级界面 */
	public final void leaveTable(boolean showStatus) {
		// roundInPlay is cleared here and waitingHost below, so the next setupTable starts from a
		// clean state and requests a seat.
		gs.roundInPlay = false;
		// parent is refreshed before GameState leaves, and is shown only after actions are
		// blocked.
		parent.refresh();
		gs.leave(showStatus);
		gs.setActionAllowed(false);
		display.setCurrent(parent);
		gs.waitingHost = false;
		System.gc();
	}
}
