/*
 * Runs the match area screen: on construction it loads up to ten saved sign-up records from the
 * "glmatch" record store into parallel arrays. On connect event 1 it requests the match list, and
 * server replies arrive through dispatchResponse, whose parse methods fill the list, detail menu,
 * ranking dialog and account results. Key releases go through onKeyCode, which moves the cursor
 * and pages or calls onSelect and the submit methods. The screen, cursor, itemCount, rowY and page
 * fields are shared by paint and the key code, so layoutItems must run after itemCount changes and
 * before the next paint. Accepted accounts go through saveMatch, which reorders the arrays and
 * rewrites the store.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import room.GLWorld;

/**
 * 说明：该类是比赛专区的主界面与控制类，负责与服务器交互并显示比赛信息。
 */
public final class MatchCanvas extends Canvas implements CommandListener,
		ResponseListener, ConnectListener,
		Listener {

	/**
	 * Supplies the display, the main screen and login; enterMatch hands control to it through
	 * login.
	 */
	private GLWorld world = null;// 游戏类对象
	// 保存报名用户数据的RecordStore对象
	private RecordStore store = null;

	// 分别为：比赛ID、用户名、用户附加信息、报名比赛名称、注册手机号码
	private int[] matchIds = new int[10];
	/**
	 * Parallel to matchIds and indexed the same way: slot 0 is the most recently used match, and
	 * an id of 0 marks the end of the filled slots. Only slot 0 of phones is ever written or
	 * saved.
	 */
	private String[] names = new String[10];
	private String[] schools = new String[10];
	private String[] matchNames = new String[10];// 报名的比赛名称
	private String[] phones = new String[10]; // 注册使用的手机号码

	// 以下不需要保存到RecordStore中
	// 比赛项目编号（请求详细信息时发送）、标题、条目ID、模式
	private short[] itemNumbers;
	/**
	 * Filled per list reply and sized to the number of matches, together with itemNumbers,
	 * entryIds and modes; paint and the back key read it, so they assume a list has been parsed.
	 */
	private String[] matchTitles = null;
	private int[] entryIds;
	private int[] modes;// 1、单独的恢复；2、标准模式（进入、报名、排行榜、恢复帐号）；3、排行榜、恢复帐号

	// 比赛项目ID，调取比赛用
	private short selectedId;

	/**
	 * Set only when openRecordStore reaches its end; startBackgroundTask checks it.
	 */
	private boolean loaded = false;// 是否已经加载成功
	// 界面状态控制参数
	private int leftX;// 左边界
	/**
	 * Row y values from layoutItems: rows on page 1 hold their screen y, and rows on page p > 1
	 * hold screen y + p*1000. paint subtracts pageIndex*1000 (0 on page 1), and the key code
	 * recovers the page as rowY / 1000.
	 */
	private int[] rowY;// 项目的纵坐标集合，非首页的项目加上页码*1000
	/**
	 * Holds one of the four state fields below; paint, onSelect and onKeyCode all branch on it.
	 */
	private int screen; // 画面状态
	private int stateList = 0;// 比赛列表
	private int stateDetail = 1;// 比赛详细信息
	private int stateSignUp = 2;// 填写报名信息
	private int stateRestore = 3;// 恢复帐号

	/**
	 * Height of the bottom buttons; layoutItems keeps rows above 150 - buttonHeight.
	 */
	private int buttonHeight;// 按键高度
	private int itemCount;// 项目数量
	/**
	 * Index into rowY and, on the detail screen, into menuItems; the restore screen keeps it off
	 * label rows 0 and 3.
	 */
	private int cursor;// 项目光标位置指示
	private int selectedMatch;// 被选中的比赛序号

	private int pageCount;// 总页码数
	private int pageIndex;// 当前页码指示
	// 详细画面的菜单项
	private String[] menuItems = null;

	/* 手机号码输入数据的缓冲区 */
	private StringBuffer phoneInput = new StringBuffer();
	/* 折行后的字符串缓存 */
	private String[] wrapped = null;

	/* 输入手机号码窗口 */
	private TextBox phoneBox = null;
	/**
	 * Set on press and cleared on release, so a release is acted on only if its press also reached
	 * this canvas.
	 */
	private boolean keyDown;// 键在本画面按下
	private Command okCommand = null;
	private Command backCommand = null;

	/**
	 * Chooses which radio button is filled and the flag sent by submitRestore (1 when true, 0 when
	 * false).
	 */
	private boolean recentAccount = true;// 标示恢复最近账号（true）or积分最高账号（false）
	private String secondPassword = null;// 恢复时二级密码

	// 对话框事件ID
	private int accountDialogId = 20060817;
	/**
	 * Six-digit value made in submitSignup, shown after a successful sign-up and kept in record
	 * 42.
	 */
	private int generatedPassword;// 报名账号的二级密码
	/* 输入二级密码窗口 */
	private TextBox inputBox = null;
	/**
	 * Pixel width of one wide glyph; text widths are estimated as character count times this
	 * value.
	 */
	private int charWidth;

	/**
	 * 
	 * @param world
	 */
	public MatchCanvas(GLWorld world) {
		// 获得游戏类对象的句柄
		this.world = world;
		// 以全屏方式启动比赛专区
		setFullScreenMode(true);
		// 加载RecordStore存取文件
		if (!openRecordStore()) {// 打开存取文件RecordStore失败
			// When the store cannot be opened it has already been deleted, so the warning leads
			// back to the main screen and initLayout is skipped.
			DialogCanvas dialog = new DialogCanvas();
			dialog
					.showDialogWithNext("警告", "本地存储文件已经损坏，系统将自动修复，请稍候重试。", world
							.getMainScreen());
		} else {
			// 初始化比赛专区界面位置信息
			initLayout();
		}
		// Measured once; paint uses it to center menu items and to size the highlight box.
		charWidth = GameUtil.font.stringWidth("文");
	}

	// 初始化界面显示控制参数与变量
	private final void initLayout() {
		// Resets navigation to page 1 of the list screen; secondPassword starts with a preset
		// value that inputBox later shows for editing.
		buttonHeight = GameUtil.rowHeight; // 按键高度

		leftX = 2;

		cursor = 0;// 项目的行列光标
		screen = stateList; // 画面初始状态

		secondPassword = "111111";

		pageCount = 1; // 页码总数
		pageIndex = 1; // 画面默认显示第一页
	}

	/**
	 * 创建输入二级密码的窗口
	 */
	public final void ensureInputBox() {
		// Built only once; it shares okCommand and backCommand with phoneBox, and commandAction
		// tells the two commands apart by identity, since both have type OK.
		if (inputBox == null) {
			inputBox = new TextBox("输入", "", 20, TextField.ANY);
			if (okCommand == null) {
				okCommand = new Command("确定", Command.OK, 1);
			}
			if (backCommand == null) {
				backCommand = new Command("返回", Command.OK, 2);
			}
			inputBox.setCommandListener(this);
			inputBox.addCommand(okCommand);
			inputBox.addCommand(backCommand);
		}
	}

	// 计算文本项目坐标
	public final void layoutItems() {
		pageIndex = 1; // 初始显示第一页
		cursor = 0;// 项目的行列光标
		// Rows start at y = 35 and are rowHeight apart; a row whose bottom would pass 150 -
		// buttonHeight opens a new page. With rowHeight 16 and buttonHeight 16 the limit is 134:
		// rows 0 to 5 sit at 35 to 115, row 6 would end at 147, so it becomes 2035 and row 7
		// becomes 2051.
		int count = 0; // 页内显示项目数计算
		int canvasHeight = 150 - buttonHeight;
		int i = 0; // 循环用的索引
		pageCount = 1;
		rowY = new int[itemCount]; // 存取画面项目位置的缓存
		for (i = 0; i < itemCount;) {
			// 翻页辅助计算
			if (pageCount > 1) {// 加翻页计算系数
				rowY[i] = 35 + count * GameUtil.rowHeight
						+ pageCount * 1000;
			} else {
				rowY[i] = 35 + count * GameUtil.rowHeight;
			}
			// 每行检查 下一行是否会超过控制高度

			int y = rowY[i];
			// Strips the page offset so the height check uses the on-screen y.
			if (y > 1000) {
				y %= 1000;
			}
			if (y + GameUtil.rowHeight > canvasHeight) {
				pageCount++;
				count = 0;
				// The first row of a new page is placed at the top of that page; count then
				// increases to 1, so the next row sits one rowHeight below it.
				rowY[i] = 35 + pageCount * 1000;
			}
			count++;
			i++;
		}
	}

	/**
	 * Starts an AnimationThread with code 1 only if the record store loaded.
	 */
	public final void startBackgroundTask() {
		if (loaded) {
			new AnimationThread(this, 1, null).start();
		}
	}

	/**
	 * Handles both text boxes. For phoneBox, any command first clears phoneInput; only OK refills
	 * it, with the text parsed as a long. Text that fails to parse becomes "0", and leading zeros
	 * are dropped. Back leaves the input empty, so the 11-digit check blocks submission.
	 */
	public final void commandAction(Command c, Displayable d) {
		// 处理选择按钮
		if (d == phoneBox) {
			// 清除旧的文本内容，添加新的
			if (phoneInput.length() > 0) {
				phoneInput.delete(0, phoneInput.length());
			}
			if (c == okCommand) {
				long value = 0; // 手机号码默认为0
				try {
					value = Long.parseLong(phoneBox.getString().trim());
				} //
				catch (Exception e) {
				}
				phoneInput.append(String.valueOf(value));
			}
			NetUtil.app.display.setCurrent(this);
		}
		if (d == inputBox) {
			if (c == okCommand) {
				// Takes the password text unchanged; submitRestore later sends at most 16 bytes of
				// it.
				secondPassword = inputBox.getString();
				world.display.setCurrent(this);
				repaint();
				return;
			} else if (c == backCommand) {
				world.display.setCurrent(this);
				repaint();
				return;
			}
		}
	}

	/**
	 * 对话框事件结束回调
	 * 
	 * @param eventId
	 *            用户所选的操作
	 * @param which
	 *            对话框ID
	 */
	public final void onDialogResult(int eventId, int which) {
		// Dialog id 1 is the yes/no sign-up question from enterMatch or onSelect: yes lays out the
		// sign-up screen, and anything else returns to the detail menu.
		if (which == 1) { // 询问对话框
			if (eventId == DialogCanvas.ACTION_YES) {
				cursor = 0;
				screen = stateSignUp;
				/* 显示文本的同时，分别显示两项文本“输入手机号码”与文本输入框 */
				itemCount = wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕").length + 2;
				layoutItems();
				world.display.setCurrent(this);
			} else {
				cursor = 0;
				itemCount = menuItems.length;
				screen = stateDetail;
				layoutItems();
				world.display.setCurrent(this);
			}
		} else if (which == 20061231) {// 排行榜对话框
			// 20061231 is the id passed by parseRanking; event 31 closes the ranking and rebuilds
			// the detail menu.
			if (eventId == 31) {
				cursor = 0;
				itemCount = menuItems.length;
				screen = stateDetail;
				layoutItems();
				world.display.setCurrent(this);
			}
		} else if (which == accountDialogId) {// 进入或者返回
			// accountDialogId is the id of the dialog shown by parseAccountResult; event 30 enters
			// the match, and any other event returns to the detail menu.
			if (eventId == 30) {// 进入比赛
				enterMatch(selectedId);
			} else {
				cursor = 0;
				itemCount = menuItems.length;
				screen = stateDetail;
				layoutItems();
				world.display.setCurrent(this);
			}
		}
	}

	/** 进入专区比赛 */
	private final void enterMatch(short matchId) {
		// A saved name and school for this match id is enough to log in. The record is saved again
		// first, so it moves to slot 0 and the login fields are marked dirty before world.login
		// runs.
		String[] info = getMatchInfo(matchId); // 从缓存中获取本地信息
		if (info != null) { // 获得登录玩家资料
			NetUtil.showStatus("Connect...");
			NetUtil.loginFields.setName(NetUtil.encode(info[0]));
			NetUtil.loginFields.setSchool(NetUtil.encode(info[1]));
			// 更改RecordStore记录
			saveMatch(matchId, info[0], info[1], matchTitles[selectedMatch], phones[0]);

			world.login(false, true);
		} else { // 本地没有报名信息，提示用户需要报名
			DialogCanvas dialog = new DialogCanvas();
			dialog.showYesNoDialog("询问", "您尚未报名参加本场比赛，您希望立刻报名吗？",
					this, 1);
		}
	}

	/**
	 * Picks the parser by packet id. Ids that no case matches leave status true, and 0x03000016 is
	 * handed to Dispatcher with argument 1.
	 */
	public final boolean dispatchResponse(int packetId, Packet packet) {
		boolean status = true;
		switch (packetId) {
		case 0x83001001:// 比赛列表
			status = parseMatchList(packet); // 解析数据
			break;
		case 0x83001002:// 比赛某一单项信息
			status = parseMatchMenu(packet); // 解析数据
			break;
		case 0x83001003:// 报名结果
			status = parseAccountResult(packet, 0);// 0为报名状态
			break;
		case 0x83001004:// 排行榜信息
			status = parseRanking(packet);
			break;
		case 0x83001008:// 找回单项比赛账号信息
			status = parseAccountResult(packet, 1);// 1为恢复帐号状态
			break;
		case 0x03000016:
			Dispatcher.dispatch(packet, 1);
			break;
		}
		return status;
	}

	/** 以下空函数为接口所需 */
	public final void onText(int textId, String s) {
	};

	public final void onIdle() {
	};

	public final void onTick(long timeElapsed) {
	};

	public final void onLongEvent(int eventCode, long prm1) {
	};

	/***************************************************************************
	 * 比赛专区显示方面的控制
	 * 
	 * @param g
	 *            画笔类
	 */
	public final void paint(Graphics g) {// 画内容
		int i;

		// Every screen draws the background, a title, its rows shifted by the current page, a
		// highlight box and two buttons at y = 150 - buttonHeight.
		NetUtil.drawBackground(g);
		if (screen == stateList) {// 显示比赛列表
			NetUtil.drawTitle(g, "比赛专区");

			// 画菜单项（带页码处理计算）
			int c = pageIndex;
			// Page 1 rows carry no 1000 offset, so the shift is zero there; rows on other pages
			// end up far off screen.
			if (c == 1) {
				c = 0;
			}
			for (i = 0; i < itemCount; i++) {
				NetUtil.drawItem(g, (i + 1) + ". " + matchTitles[i], leftX,
						rowY[i] - c * 1000);
			}
			// 背景高亮框
			NetUtil.drawBox(g, leftX - 2, rowY[cursor] - 2 - c * 1000, 128 - 4,
					(matchTitles[cursor].length() * charWidth > 128) ? 2 * GameUtil.rowHeight
							: GameUtil.rowHeight);
			// 提交按钮
			NetUtil.drawButton(g, "确定", 2, 150 - buttonHeight, 42,
					buttonHeight);
			// 返回按钮
			NetUtil.drawButton(g, "返回", 84, 150 - buttonHeight, 42,
					buttonHeight);

		} else if (screen == stateDetail) {// 显示比赛详细内容
			NetUtil.drawTitle(g, "比赛介绍");

			// 比赛名称
			int y = 2;
			// The title is wrapped and drawn near the top, and y becomes the line after its last
			// line.
			y = drawWrapped(g, matchTitles[selectedMatch], y, GameUtil.rowHeight
					+ 4);

			// 菜单项目水平居中
			int x = (128 - menuItems[cursor].length()
					* charWidth) >> 1;

			// 菜单项目不高于75
			y = 75 < y ? y + 2 : 75;

			// Only the menu item under the cursor is shown, centered: with 4 glyphs of width 12, x
			// = (128 - 48) >> 1 = 40. The cursor keys cycle through the items.
			int inset;
			if (GameUtil.fontHeight < 18) {
				inset = 6;
			} else {
				inset = 10;
			}

			// Sizes the red chevrons drawn on each side of the item, two on the left of x and two
			// mirrored around 128 - x.
			int arrowHeight = GameUtil.rowHeight - inset;

			// 绘制项目
			drawWrapped(g, menuItems[cursor], x, y
					- (GameUtil.fontHeight < 18 ? 1 : 4));

			// 选择光标
			g.setColor(0xFF0000);
			// 左边
			g.drawLine(x - 2, y, x - (arrowHeight >> 1), y + (arrowHeight >> 1));
			g.drawLine(x - 2, y + arrowHeight, x - (arrowHeight >> 1), y + (arrowHeight >> 1));
			g.drawLine(x - 7, y, x - 5 - (arrowHeight >> 1), y + (arrowHeight >> 1));
			g.drawLine(x - 7, y + arrowHeight, x - 5 - (arrowHeight >> 1), y + (arrowHeight >> 1));
			// 右边
			int x2 = 128 - x;
			g.drawLine(x2 + 2, y, x2 + (arrowHeight >> 1), y + (arrowHeight >> 1));
			g.drawLine(x2 + 2, y + arrowHeight, x2 + (arrowHeight >> 1), y + (arrowHeight >> 1));
			g.drawLine(x2 + 7, y, x2 + 5 + (arrowHeight >> 1), y + (arrowHeight >> 1));
			g.drawLine(x2 + 7, y + arrowHeight, x2 + 5 + (arrowHeight >> 1), y + (arrowHeight >> 1));

			// 提交按钮
			NetUtil.drawButton(g, "确定", 2, 150 - buttonHeight, 42,
					buttonHeight);

			// 返回按钮
			NetUtil.drawButton(g, "返回", 84, 150 - buttonHeight, 42,
					buttonHeight);

		} else if (screen == stateSignUp) {// 报名
			NetUtil.drawTitle(g, "比赛报名");

			String label = null;

			// 读出保存的注册手机号码（结果未使用）
			loadStoredPhone();

			g.setColor(0x336699);

			// On this screen row 0 is the label, row 1 the phone field and rows 2 and up the
			// wrapped notice; the highlight stays on row 1 because the cursor keys only change
			// pages here.
			int c = pageIndex;
			if (c == 1) {
				c = 0;
			}

			g.drawString("手机号码：", 2, rowY[0] - c * 1000, Graphics.LEFT
					| Graphics.TOP);
			label = phoneInput.length() < 1 ? "" : phoneInput.toString();
			NetUtil.drawField(g, "", label, 2, rowY[0 + 1] - c * 1000);

			// 文本描述信息
			String[] msg = wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕");
			for (i = 0; i < msg.length; i++) {
				g.drawString(msg[i], 2, rowY[2 + i] - c * 1000, Graphics.LEFT
						| Graphics.TOP);
			}
			// 背景高亮框
			NetUtil.drawBox(g, leftX - 2, rowY[1] - 2 - c * 1000, 128 - 4,
					GameUtil.rowHeight);
			// 提交按钮
			NetUtil.drawButton(g, "提交", 2, 150 - buttonHeight, 42,
					buttonHeight);
			// 返回按钮
			NetUtil.drawButton(g, "返回", 84, 150 - buttonHeight, 42,
					buttonHeight);

		} else if (screen == stateRestore) {// 恢复，找回比赛账号
			NetUtil.drawTitle(g, "恢复比赛帐号");

			String label = null;
			int c = pageIndex;
			if (c == 1) {
				c = 0;
			}

			// 标签
			g.drawString("请选择恢复类型", 2, rowY[0] - c * 1000, Graphics.LEFT
					| Graphics.TOP);
			// 画单选按钮
			NetUtil.drawRadio(g, "最近报名账号", recentAccount, leftX, rowY[0 + 1]
					- c * 1000, 0);
			// Restore rows are: 0 label, 1 and 2 radio buttons, 3 label, 4 phone field, 5 second
			// password field.
			NetUtil.drawRadio(g, "积分最高账号", !recentAccount, leftX, rowY[0 + 2]
					- c * 1000, 0);

			// 标签 （手机号码：）
			g.drawString("手机号码：", 2, rowY[0 + 3] - c * 1000, Graphics.LEFT
					| Graphics.TOP);
			label = phoneInput.length() < 1 ? "" : phoneInput.toString();
			NetUtil.drawField(g, "", label, 2, rowY[0 + 4] - c * 1000);

			// 标签 （二级密码：）
			NetUtil.drawField(g, "二级密码:", secondPassword, leftX, rowY[0 + 5]
					- (pageIndex == 1 ? 0 : pageIndex) * 1000);

			// 背景高亮框
			NetUtil.drawBox(g, leftX - 2, rowY[cursor] - 2
					- (pageIndex == 1 ? 0 : pageIndex) * 1000, 128 - 4,
					GameUtil.rowHeight);

			// 提交按钮
			NetUtil.drawButton(g, "确定", 2, 150 - buttonHeight, 42,
					buttonHeight);

			// 返回按钮
			NetUtil.drawButton(g, "返回", 84, 150 - buttonHeight, 42,
					buttonHeight);

		}
	}

	// 记录解析
	private final boolean parseMatchEntry(Packet packet, int offset, int index) {
		// 条目ID
		entryIds[index] = packet.getInt(offset);
		// Each entry is a 4-byte entry id, a 2-byte item number, a 2-byte mode and a 64-byte
		// title, 72 bytes in all, which is why parseMatchList steps by 72.
		offset += 4;

		// 比赛项目编号
		itemNumbers[index] = packet.getShort(offset);
		offset += 2;

		// 模式
		modes[index] = packet.getShort(offset);
		offset += 2;

		// 标题
		matchTitles[index] = packet.getString(offset, 64);

		return true;
	}

	// 请求比赛项目详细信息
	private final boolean requestMatchDetail() {
		NetUtil.showStatus("正在获取比赛详细信息...");
		// Header layout shared by all requests: message id at 0, total size minus 8 at 4 (16 - 8 =
		// 8 here), the value 20008 at 8 and the body from 12.
		Packet packet = new Packet(16);
		packet.put(0, 0x03001002);
		packet.put(4, 8);
		packet.put(8, 20008);
		packet.put(12, itemNumbers[cursor]); // 内容
		// Recorded so later screens and saveMatch can look up the chosen title; parseMatchMenu
		// also reads modes[cursor], so it relies on the cursor staying put until the reply.
		selectedMatch = cursor; // 记录用户当前选择的项目索引
		return NetUtil.connection.send(packet, -1);
	}

	/**
	 * 解析比赛项目
	 * 
	 * @param packet
	 *            返回消息包数据
	 * @return 是否成功执行指定操作
	 */
	private final boolean parseMatchMenu(Packet packet) {
		// The match id is read from offset 16, and enterMatch, requestRanking and both submits
		// send it back.
		int offset = 12;
		offset += 4;

		selectedId = packet.getShort(offset); // 记录用户当前选择的项目ID

		// The menu depends on the mode of the chosen list entry. Mode 2 reuses an existing
		// four-item array; any other mode leaves menuItems and itemCount as they were.
		switch (modes[cursor]) { // 用户当前选择的项目模式
		case 1: // 为单列恢复帐号
			menuItems = new String[1];
			menuItems[0] = "恢复";
			itemCount = menuItems.length;
			break;
		case 2: // 为完整模式
			if (menuItems == null || menuItems.length != 4) {
				menuItems = new String[4];
				menuItems[0] = "进入";
				menuItems[1] = "报名";
				menuItems[2] = "排行榜";
				menuItems[3] = "恢复帐号";
			}
			itemCount = menuItems.length;
			break;
		case 3:
			menuItems = new String[2];
			menuItems[0] = "排行榜";
			menuItems[1] = "恢复帐号";
			itemCount = menuItems.length;
			break;
		}

		NetUtil.overlay.hide();
		screen = stateDetail;
		layoutItems();
		world.display.setCurrent(this);
		return true;

	}

	/** 请求排行榜 */
	private final boolean requestRanking() {
		NetUtil.showStatus("正在下载排行榜信息...");
		// 92 bytes: header, match id as a short at 12, and, only if a record is saved for this
		// match, the saved name's bytes from 14.
		Packet packet = new Packet(92);
		packet.put(0, 0x03001004);
		packet.put(4, 84);

		packet.put(8, 20008);
		// 项目id赋值
		int offset = 12;

		packet.put(offset, selectedId);

		String[] info = getMatchInfo(selectedId);
		if (info != null) {
			offset += 2;
			byte[] tmp = info[0].getBytes();
			packet.put(offset, tmp, tmp.length);
		}
		return NetUtil.connection.send(packet, -1);
	}

	/***********************************************************************
	 * 解析排行榜内容
	 * 
	 * @param packet
	 *            返回消息包数据
	 * @return 是否成功执行指定操作
	 */
	private final boolean parseRanking(Packet packet) {
		String title = "星河双扣排行榜";
		String content = "";
		String timeStr;
		int length;
		// Reply layout: score at 20, own rank at 24, record count as a short at 28 (4 bytes kept),
		// a 4-byte time stamp at 32, then records from 36.
		int offset = 12;
		offset += 4;
		offset += 4;
		// 用户分数
		int myscore = packet.getInt(offset);
		offset += 4;
		// 用户排名
		int myrank = packet.getInt(offset);
		offset += 4;
		// 排行榜记录数
		length = packet.getShort(offset);
		offset += 4;
		// 统计时间
		// 年
		timeStr = String.valueOf(2000 + packet.getByte(offset + 3));
		timeStr += "年";
		// 月
		timeStr += packet.getByte(offset + 2);
		timeStr += "月";
		// 日
		timeStr += packet.getByte(offset + 1);
		timeStr += "日";
		// 点钟
		timeStr += packet.getByte(offset);
		timeStr += "点";
		offset += 4;
		// 每条记录：序号、得分、用户昵称
		int value = 0;

		// Each record takes 28 bytes: a 4-byte rank, a 4-byte score and a 20-byte name. Two
		// records span offsets 36 to 91, and each adds a line such as "1、name  [500分]".
		for (int i = 0; i < length; i++) {
			content += packet.getInt(offset) + "、";
			offset += 4;
			value = packet.getInt(offset); // 得分
			offset += 4;
			content += packet.getFixedString(offset) + "  ["; // 昵称
			content += value;
			content += "分]\n";
			offset += 20;
		}
		// The player's own rank and score are put in front only when the rank is positive.
		if (myrank > 0) {
			content = "\n您的名次：" + myrank + "\n您的分数：" + myscore + "\n" + content;
		}
		content = content + "\n(统计时间：" + timeStr + ")";

		DialogCanvas dialog = new DialogCanvas();
		dialog.showOptionDialog(title, content, this, 20061231,
				"返回", 1);
		return true;
	}

	/***********************************************************************
	 * 提交报名信息
	 ***********************************************************************/

	private final boolean submitSignup() {
		NetUtil.showStatus("正在发送信息...");
		// Body layout: id short at 12, phone bytes at 14 (20 bytes kept), two single bytes at 34
		// and 35, encoded text at 36 (40 bytes kept), an int at 76, two shorts at 80 and 82, and
		// the password digits at 84.
		Packet packet = new Packet(112);
		packet.put(0, 0x03001003); // 信息ID
		packet.put(4, 104);
		packet.put(8, 20008);

		int offset = 12;
		packet.put(offset, selectedId); // 比赛项目的ID
		offset += 2;

		byte[] tmp = phoneInput.toString().getBytes();// 用户输入的手机号码
		packet.put(offset, tmp, tmp.length);
		offset += 20;

		packet.put(offset, (byte) 20);
		offset += 1;
		packet.put(offset, (byte) 0);
		offset += 1;

		tmp = NetUtil.encode("");
		packet.put(offset, tmp, tmp.length);
		offset += 40;

		packet.put(offset, Integer.MIN_VALUE);
		offset += 4;

		packet.put(offset, (short) 936);
		offset += 2;
		packet.put(offset, (short) 1201);
		offset += 2;

		// 取当前时间的后6位数字作为二级密码
		String str = String.valueOf(System.currentTimeMillis());
		// Takes the last six digits of the clock and forces six digits: a tail of 034567 gives
		// 34567, which becomes 134567, so the value always lies between 100000 and 999999.
		int firstPassPos = str.length() - 6;
		generatedPassword = Integer.parseInt(str.substring(firstPassPos));
		if (generatedPassword < 100000) {
			generatedPassword += 100000;
		}
		tmp = String.valueOf(generatedPassword).getBytes();
		packet.put(offset, tmp, tmp.length);

		return NetUtil.connection.send(packet, -1);
	}

	/**
	 * 处理报名或恢复帐号的结果
	 * 
	 * @param packet
	 *            返回消息包数据
	 * @param flag
	 *            0为报名，1为恢复帐号
	 * @return 是否成功执行指定操作
	 */
	private final boolean parseAccountResult(Packet packet, int flag) {
		// 结果标志
		int offset = 8;

		// Any result other than 1 is an error: the message length is read at 68 and the text from
		// 72, and the dialog returns to this canvas.
		if (packet.getInt(offset) != 1) {// 服务器返回错误
			int length = packet.getInt(62 + 6);
			String msg = packet.getString(72, length);
			NetUtil.overlay.hide();
			DialogCanvas dialog = new DialogCanvas();
			dialog.showDialogWithNext("错误", msg, this);
			return true;
		}
		offset += 4;

		// 手机号码
		String phone = packet.getFixedString(offset);
		offset += 20;
		// 用户名
		String nickName = packet.getFixedString(offset);
		offset += 20;
		String school = packet.getFixedString(offset);
		// 保存记录至数组并写到RecordStore
		saveMatch(selectedId, nickName, school, matchTitles[selectedMatch],
				phone);

		String msg = null;
		// Only a new sign-up shows the password; a restore keeps the generatedPassword already
		// loaded or set.
		if (flag == 0) {
			msg = "恭喜您，注册成功！\n您的手机号码为："
					+ phone
					+ "\n"
					+ "二级密码："
					+ generatedPassword
					+ " （如果比赛帐号丢失，手机号码和二级密码是您找回帐号的唯一方法！）";
		} else {
			msg = "您的游戏账号已经恢复！您现在可以继续参加比赛.";
		}
		DialogCanvas dialog = new DialogCanvas();
		dialog.showOptionDialog("帐号信息", msg, this, accountDialogId,
				"进入_返回", 2);
		return true;
	}

	/***********************************************************************
	 * 提交恢复比赛账号请求
	 ***********************************************************************/
	private final boolean submitRestore() {
		NetUtil.showStatus("正在发送信息...");
		// Body layout: id at 12, phone at 14 (20 bytes), password at 34 (at most 16 bytes) and the
		// account choice as a short at 50, ending exactly at the 52-byte size.
		Packet packet = new Packet(52);
		packet.put(0, 0x03001008); // 信息ID
		packet.put(4, 44);
		packet.put(8, 20008);

		int offset = 12;
		packet.put(offset, selectedId); // 比赛项目的ID
		offset += 2;

		byte[] tmp = phoneInput.toString().getBytes();// 用来验证身份的手机号码
		packet.put(offset, tmp, tmp.length);
		offset += 20;

		tmp = secondPassword.getBytes();
		packet.put(offset, tmp, Math.min(16, tmp.length)); // 用来验证身份的二级密码，最多16字节
		offset += 16;

		if (recentAccount) {
			packet.put(offset, (short) 1); // 1代表恢复最近报名账户，0代表积分最高账户
		} else {
			packet.put(offset, (short) 0); // 1代表恢复最近报名账户，0代表积分最高账户
		}

		return NetUtil.connection.send(packet, -1);
	}

	/***********************************************************************
	 * 报名用户存储文件的管理
	 ***********************************************************************/

	// 读取存储文件，失败时删除存储文件
	private final boolean openRecordStore() {
		// Records are used in groups of four starting at id 1: match id, encrypted name, school
		// and encoded match name, so slot i starts at 1 + 4i. Record 41 holds the phone and record
		// 42 the password.
		NetUtil.showStatus("正在初始化存储文件...");
		try {
			store = RecordStore.openRecordStore("glmatch", true);
			int count = 10; // 只保存最近报名的十条信息
			int num = store.getNumRecords(); // 该存取文件中保存的记录条数
			// A fresh store gets 50 placeholder records, one 4-byte zero and four 1-byte zeros per
			// pass, so that later setRecord calls up to id 42 find existing records.
			if (num == 0) { // 新建存取文件
				byte[] data = new byte[1];
				data[0] = 0;
				byte[] id = new byte[4]; // 比赛ID
				id[0] = id[1] = id[2] = id[3] = 0;
				for (int i = 0; i < count; i++) { // 写空记录
					store.addRecord(id, 0, id.length);
					store.addRecord(data, 0, data.length);
					store.addRecord(data, 0, data.length);
					store.addRecord(data, 0, data.length);
					store.addRecord(data, 0, data.length);

				}
			}
			else { // 读取报名记录
				int offset = 1;
				for (int i = 0; i < count; i++, offset += 4) {
					/* 比赛ID */
					matchIds[i] = readRecordInt(offset, store);
					// A zero id ends the list; readRecordInt also returns 0 on any read error.
					if (matchIds[i] == 0) {
						break;
					}

					/* 用户名（加密保存） */
					byte[] tmp = store.getRecord(offset + 1);
					NetUtil.crypt(tmp, -1);
					names[i] = new String(tmp);
					tmp = store.getRecord(offset + 2);
					schools[i] = new String(tmp);
					/* 比赛名称 */
					tmp = store.getRecord(offset + 3);
					matchNames[i] = NetUtil.decode(tmp, 0, tmp.length);
				}
				/* 手机号码（最近报名） */
				byte[] tmp = store.getRecord(41);
				phones[0] = NetUtil.decode(tmp, 0, tmp.length);
				generatedPassword = readRecordInt(42, store);// 二级密码
			}
			// The store is closed after loading; saveRecords and the static lookups reopen it by
			// name each time.
			store.closeRecordStore();
			loaded = true;
		} catch (Exception e) {
			// Any failure, including a corrupt record, deletes the whole store, so the next open
			// starts from placeholders.
			try {
				/* 销毁 */
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
				RecordStore.deleteRecordStore("glmatch");
			} catch (RecordStoreException rse) {
				System.out.println("RMS异常:" + rse.toString());
			}
			return false;
		}
		return true;
	}

	// 保存记录到RecordStore
	private final void saveRecords() {
		// Writes slots in order until the first zero id, using the same four-record stride as the
		// loader, then writes the phone and password records. Errors are dropped once the store is
		// closed.
		try {
			store = RecordStore.openRecordStore("glmatch", true);
			int count = 10;
			int offset = 1;
			int matchId = 0;
			for (int i = 0; i < count; i++, offset += 4) {
				matchId = matchIds[i];
				if (matchId == 0) {
					break;
				}
				writeRecordInt(offset, matchId);
				/* 用户名（加密保存） */
				byte[] tmp = names[i].getBytes();
				NetUtil.crypt(tmp, 1);
				store.setRecord(offset + 1, tmp, 0, tmp.length);
				store.setRecord(offset + 2, schools[i].getBytes(), 0,
						schools[i].getBytes().length);
				/* 比赛名称 */
				tmp = NetUtil.encode(matchNames[i]);
				store.setRecord(offset + 3, tmp, 0, tmp.length);
			}
			// 手机号码
			byte[] tmp = NetUtil.encode(phones[0]);
			store.setRecord(41, tmp, 0, tmp.length);
			// 保存二级密码到RecordStore
			writeRecordInt(42, generatedPassword);

			store.closeRecordStore();
		} catch (RecordStoreException rse) {
			// 保存失败时同样关闭存储文件
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		} // 处理异常
	}

	// 读取4字节整数记录
	private static final int readRecordInt(int offset, RecordStore store) {
		// Reads a record as a little-endian int: bytes 0x39, 0x30, 0, 0 give 0x3039 = 12345. Bytes
		// missing from a short record stay 0, and any failure returns 0.
		int value = 0;
		byte[] tmp = new byte[4];
		tmp[0] = tmp[1] = tmp[2] = tmp[3] = 0;
		try {
			store.getRecord(offset, tmp, 0);
		} //
		catch (Exception e) {
			return 0;
		}
		value = (0xFF & tmp[0]) | ((0xFF & tmp[1]) << 8)
				| ((0xFF & tmp[2]) << 16) | ((0xFF & tmp[3]) << 24);
		return value;
	}

	// 写入4字节整数记录
	private final void writeRecordInt(int offset, int value) {
		// Stores the low byte first, matching readRecordInt; write failures are ignored.
		byte[] tmp = new byte[4];
		tmp[3] = (byte) (0xFF & (value >> 24));
		tmp[2] = (byte) (0xFF & (value >> 16));
		tmp[1] = (byte) (0xFF & (value >> 8));
		tmp[0] = (byte) (0xFF & value);
		try {// 保存信息到RecordStore
			store.setRecord(offset, tmp, 0, tmp.length);
		} catch (Exception e) {
		}
	}

	// 通过比赛ID，找到其在列表中的索引号
	private final int indexOfMatch(int id) {

		// Returns the first slot holding id, or -1; saveMatch and the duplicate sign-up check rely
		// on the -1.
		int i;
		for (i = 0; i < 10; i++) {
			if (matchIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	// 保存报名记录，新记录放在首位
	private final void saveMatch(int matchId, String name, String school,
			String matchName, String phone) {
		int i;
		// 1、新获得的比赛记录放在首位，其它依次后移
		int index = indexOfMatch(matchId);
		// Move to front: an existing match at index k has slots 0..k-1 shifted down over it; a new
		// match drops slot 9. With ids 5, 7, 9, saving 9 gives 9, 5, 7.
		if (index == -1) {
			index = 9;
		}
		for (i = index; i > 0; i--) {
			matchIds[i] = matchIds[i - 1];
			names[i] = names[i - 1];
			schools[i] = schools[i - 1];
			matchNames[i] = matchNames[i - 1];
		}
		// 2、保存比赛记录信息
		matchIds[0] = matchId; // 比赛ID
		names[0] = name; // 用户名
		schools[0] = school;
		matchNames[0] = matchName; // 所选择的当前比赛项目
		phones[0] = phone; // 注册手机号码

		// Persists right away and then updates the login fields, so a later login uses this
		// account.
		saveRecords();
		// 更新登录信息
		NetUtil.loginFields.setName(NetUtil.encode(name));
		NetUtil.loginFields.setSchool(NetUtil.encode(school));
		NetUtil.loginFields.setDirty(1);
	}

	// 获取保存的报名用户信息
	private final String[] getMatchInfo(int matchId) {
		// Linear search over all ten slots; returns name and school of the first match, or null.
		for (int i = 0; i < 10; i++) {
			if (matchIds[i] == matchId) {
				return new String[] { names[i], schools[i] };
			}
		}
		return null;
	}

	// 在RecordStore中按用户名查找记录，返回比赛ID与比赛名称
	public static final String[] lookupSavedPhone(String phone) {
		// Compares the given string with each slot's decrypted name and returns that slot's id as
		// text and its match name. It returns null on an empty store, no match or any error.
		RecordStore store = null;
		try {
			store = RecordStore
					.openRecordStore("glmatch", true);
			int num = store.getNumRecords();
			if (num == 0) {
				return null;
			}
			int offset = 1;
			int matchId = 0;
			for (int i = 0; i < 10; i++, offset += 4) {
				// 比赛ID
				matchId = readRecordInt(offset, store);
				if (matchId == 0) {
					break;
				}
				byte[] tmp = store.getRecord(offset + 1);
				NetUtil.crypt(tmp, -1);// 解密
				String name = new String(tmp);
				if (name.equals(phone)) {
					tmp = store.getRecord(offset + 3);
					String matchName = NetUtil.decode(tmp, 0, tmp.length);
					return new String[] { matchId + "", matchName };
				}
			}
			if (matchId == 0) {
				return null;
			}
		} //
		catch (Exception e) {
		} finally {
			// 每条路径都关闭存储文件
			try {
				// Runs on every path; if opening failed, store is still null, and the inner catch
				// absorbs the resulting failure.
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return null;
	}

	// 联网请求结果
	public final void onEvent(int eventCode, Object prm1) {
		// Only event code 1 is handled; the list is requested only when NetUtil reports a
		// connection, after this canvas is made the listener for replies.
		if (eventCode == 1) { // 请求联网
			NetUtil.showStatus("正在连接服务器...");
			if (NetUtil.isOnline()) {
				NetUtil.connection.listener = this;
				requestMatchList(); // 请求主列表
			}
		}
	}

	/** 请求比赛列表 */
	private final boolean requestMatchList() {
		NetUtil.showStatus("正在获取比赛列表...");
		Packet packet = new Packet(16);
		packet.put(0, 0x03001001);
		packet.put(4, 8);
		packet.put(8, 20008);
		int offset = 12;
		// The body carries two shorts, 0 and 2, sent as shown.
		packet.put(offset, (short) 0);
		offset += 2;
		packet.put(offset, (short) 2);
		return NetUtil.connection.send(packet, -1);
	}

	/***************************************************************************
	 * 解析比赛列表
	 * 
	 * @param packet
	 *            返回消息包数据
	 * @return 是否成功执行指定操作
	 **************************************************************************/
	// 每条记录72字节
	private final boolean parseMatchList(Packet packet) {
		// The match count is a short at 12 and entries start at 16. With no matches the user is
		// sent to the main screen and an AnimationThread with code 2 is started.
		int offset = 12;
		short length = packet.getShort(offset);
		if (length == 0) { // 当前没有比赛
			NetUtil.overlay.hide();
			DialogCanvas dialog = new DialogCanvas();
			dialog
					.showDialogWithNext("提示", "对不起，目前没有比赛。按“确定”返回。",
							world.getMainScreen());
			new AnimationThread(this, 2, null).start();

			return true;
		}
		// 记录列表
		int count = length;
		itemNumbers = new short[count];
		matchTitles = new String[count];
		entryIds = new int[count];
		modes = new int[count];
		int i = 0;
		offset += 4;
		for (i = 0; i < count; i++) {
			// 解析数据
			parseMatchEntry(packet, offset, i);
			offset += 72;
		}

		NetUtil.overlay.hide();
		// 准备数据显示
		itemCount = matchTitles.length;
		layoutItems();
		world.display.setCurrent(this);
		return true;
	}

	/**
	 * Reads and decodes the phone record 41; null when the store is empty or any step fails.
	 */
	public static final String loadStoredPhone() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("glmatch", true);
			int num = store.getNumRecords();
			if (num == 0) {
				store.closeRecordStore();
				return null;
			}

			byte[] tmp = store.getRecord(41);
			String phoneData = NetUtil.decode(tmp, 0, tmp.length);
			store.closeRecordStore();
			return phoneData;

		} catch (Exception e) {
		}
		return null;
	}

	// 当前选中项目的响应事件
	public final void onSelect() {
		// Selection depends on the screen: on the list it requests details; on the detail screen
		// it acts on the shown menu label, first asking before a repeat sign-up for a match
		// already in the saved slots.
		if (screen == stateList) { // 列表，请求详细信息
			requestMatchDetail();
		} else if (screen == stateDetail) { // 详细，根据菜单项进行请求处理
			String label = menuItems[cursor];
			if (label == "排行榜") {
				requestRanking();
			} else if (label == "进入") {
				enterMatch(selectedId);
			} else if (label == "报名") {
				// 警告：重复报名
				int index = indexOfMatch(selectedId);
				if (index > -1) { // 已经报名过了
					DialogCanvas dialog = new DialogCanvas();
					dialog.showYesNoDialog("询问",
							"您已经报名参加过本场比赛了，重复报名的话将放弃您在本次比赛中已有的成绩，积分清零。您确定要重新报名吗？",
							this, 1);
					return;
				}
				screen = stateSignUp; // 填写报名信息

				String msg = "〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕";
				itemCount = wrapText(msg).length + 2; // 有一个标签和一个填写框
				layoutItems();

				world.display.setCurrent(this);
				repaint();
			}
			else if (label == "恢复帐号" || label == "恢复") {
				// Six rows: labels at 0 and 3, radios at 1 and 2, phone at 4, password at 5; the
				// cursor starts on the first radio.
				itemCount = 6;
				screen = stateRestore;
				layoutItems();
				cursor = 1; // 选中第一个单选项
				world.display.setCurrent(this);
				repaint();
			}
		} else if (screen == stateSignUp) { // 输入报名手机号码
			phoneBox = null;
			if (phoneBox == null) {
				phoneBox = new TextBox("", "", 20, TextField.PHONENUMBER);
				if (okCommand == null) {
					okCommand = new Command("确定", Command.OK, 1);
				}
				if (backCommand == null) {
					backCommand = new Command("返回", Command.OK, 2);
				}

				phoneBox.addCommand(okCommand);
				phoneBox.addCommand(backCommand);
				phoneBox.setCommandListener(this);
			}

			// 清除旧的文本内容，添加新的
			if (phoneInput.length() > 0) {
				phoneInput.delete(0, phoneInput.length());
			}
			// Prefills "1" and mirrors it into phoneInput until commandAction replaces it with the
			// parsed number or clears it.
			phoneBox.setString("1");

			phoneInput.append(phoneBox.getString());

			NetUtil.app.display.setCurrent(phoneBox);

		} else if (screen == stateRestore) {// 恢复帐号
			// Rows 1 and 2 pick the account type, row 4 edits the phone and row 5 the second
			// password; the label rows do nothing.
			switch (cursor) {
			case 1:
				recentAccount = true;
				repaint();
				break;
			case 2:
				recentAccount = false;
				repaint();
				break;
			case 4:
				phoneBox = null;
				if (phoneBox == null) {
					phoneBox = new TextBox("", "", 20, TextField.PHONENUMBER);
					if (okCommand == null) {
						okCommand = new Command("确定", Command.OK, 1);
					}
					if (backCommand == null) {
						backCommand = new Command("返回", Command.OK, 2);
					}
					phoneBox.addCommand(okCommand);
					phoneBox.addCommand(backCommand);
					phoneBox.setCommandListener(this);
				}

				// 清除旧的文本内容，添加新的
				if (phoneInput.length() > 0) {
					phoneInput.delete(0, phoneInput.length());
				}
				phoneBox.setString("1");
				phoneInput.append(phoneBox.getString());
				NetUtil.app.display.setCurrent(phoneBox);
				break;
			case 5:
				// 输入二级密码
				ensureInputBox();
				inputBox.setString(secondPassword);
				world.display.setCurrent(inputBox);
				break;
			}
		}
	}

	// 处理用户的按键操作（菜单导航）
	private final void onKeyCode(int key) {
		if (key == KeyCodes.KEY_SELECT || key == Canvas.KEY_NUM5) { // 选择
			onSelect();
		} else if (key == KeyCodes.KEY_RIGHT || key == Canvas.KEY_NUM6
				|| key == KeyCodes.KEY_DOWN || key == Canvas.KEY_NUM8) { // 下移
			// On the sign-up screen both direction keys only change pages: down wraps back from
			// the last page by one step, and up wraps from page 1 to the last page.
			if (screen == stateSignUp) {
				if (pageCount > 1) {
					if (pageIndex < pageCount) {
						pageIndex++;
					} else {
						pageIndex--;
					}
				}
			} else { // 行之间跳转控制
				// Down wraps from the last row to row 0, or to row 1 on the restore screen; on
				// that screen it also jumps from row 2 over label row 3 to row 4.
				if (cursor >= itemCount - 1) {
					cursor = 0; // 项目的行列光标
					if (screen == stateRestore) {
						cursor = 1;
					}
				} else {
					// 恢复画面跳过标签行
					if ((screen == stateRestore) && (cursor == 2)) {
						cursor = 3;
					}

					cursor++;
				}
				if (pageCount > 1) {
					// The page is recovered from the encoded row y; a page 1 row gives 0, which is
					// raised to 1.
					pageIndex = rowY[cursor] / 1000; // 翻页计算
					if (pageIndex == 0) {
						pageIndex++;
					}
				}
			}
			repaint();
		} else if (key == KeyCodes.KEY_LEFT || key == Canvas.KEY_NUM4
				|| key == KeyCodes.KEY_UP || key == Canvas.KEY_NUM2) { // 上移
			if (screen == stateSignUp) {
				if (pageCount > 1) {
					if (pageIndex > 1) {
						pageIndex--;
					} else { // 已经到首页，转到末页
						pageIndex = pageCount;
					}
				}
			} else {// 在某个项目选项上移动
				// Up wraps from the first selectable row to the last, and on the restore screen it
				// steps from row 4 over label row 3 to row 2.
				if (cursor <= ((screen == stateRestore) ? 1 : 0)) { // 处理按到第一项的情况
					cursor = itemCount - 1;
				} else {
					// 恢复画面跳过标签行
					if ((screen == stateRestore) && (cursor == 4)) {
						cursor = 3;
					}
					cursor--;
				}
				// 翻页处理
				if (pageCount > 1) {
					pageIndex = rowY[cursor] / 1000; // 翻页计算
					if (pageIndex == 0) {
						pageIndex++;
					}
				}
			}
			repaint();
		} else if (key == KeyCodes.KEY_SOFT_LEFT || key == Canvas.KEY_NUM1) { // 确定
			if ((screen == stateDetail) || (screen == stateList)) {
				onSelect();
			}
			else if (screen == stateSignUp) {
				// Submission needs exactly 11 characters; otherwise a warning dialog returns to
				// this canvas.
				if (phoneInput.length() != 11) {
					DialogCanvas dialog = new DialogCanvas();
					String msgStr = "请验证您所填写的手机号码是否正确,请重新核对。";
					dialog.showDialogWithNext("警告", msgStr, this);
				} else {
					submitSignup();
				}
			} else if (screen == stateRestore) {
				if (phoneInput.length() != 11) {
					DialogCanvas dialog = new DialogCanvas();
					String msgStr = "请验证您所填写的手机号码是否正确,请重新核对。";
					dialog.showDialogWithNext("警告", msgStr, this);
				} else {
					submitRestore();
				}
			}
		} else if (key == KeyCodes.KEY_SOFT_RIGHT || key == Canvas.KEY_NUM3) { // 返回
			if (screen == stateDetail) {
				cursor = 0; // 恢复到第一项
				pageIndex = 1; // 显示首页
				screen = stateList;
				// Going back to the list rebuilds rows from the titles kept from the last list
				// reply.
				itemCount = matchTitles.length;
				layoutItems();
				world.display.setCurrent(this);
				repaint();
			} else if ((screen == stateSignUp) || (screen == stateRestore)) {
				// 报名过程中返回
				itemCount = menuItems.length;
				// Returns to the detail menu with the cursor on item 1.
				cursor = 1;
				screen = stateDetail;
				layoutItems();
				world.display.setCurrent(this);
				repaint();
			} else if (screen == stateList) { // 返回主画面
				world.display.setCurrent(NetUtil.app.getMainScreen());
			}
		}
	}

	/** 处理用户按键释放事件，只处理在本画面按下的键（确认输入框的软键释放不再处理） */
	public final void keyReleased(int keyCode) {
		// Ignores releases without a matching press on this canvas, such as the release of a soft
		// key pressed in a text box.
		if (keyDown) {
			keyDown = false;
			onKeyCode(keyCode);
		}
	}

	/** 处理用户按键按下事件 */
	public final void keyPressed(int keyCode) {
		// Only records the press; all actions wait for keyReleased.
		keyDown = true;
	}

	/** 处理触摸释放事件 */
	public final void pointerReleased(int x, int y) {
	}

	// 将文本按屏幕宽度折行
	private final String[] wrapText(String s) {
		if (s == null) {
			return null;
		}
		// Width is 128 rounded down to a multiple of fontHeight: with fontHeight 12, 128 / 12 = 10
		// gives 120. The result is also cached in wrapped.
		int wrapWidth = 128 / GameUtil.fontHeight * GameUtil.fontHeight;
		wrapped = DialogCanvas.wrapWords(s, GameUtil.font, wrapWidth,
				wrapWidth);
		return wrapped;
	}

	// 折行绘制文本，返回下一行的纵坐标
	private final int drawWrapped(Graphics g, String value, int x, int y) {
		// Uses the same wrap width as wrapText, draws one line per fontHeight from (x, y) and
		// returns the y just below the last line.
		g.setColor(0x336699);

		int wrapWidth = 128 / GameUtil.fontHeight * GameUtil.fontHeight;
		String[] lines = DialogCanvas.wrapWords(value, GameUtil.font, wrapWidth,
				wrapWidth);
		int i = 0;

		for (i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
			y += GameUtil.fontHeight;
		}
		return y;
	}

}
