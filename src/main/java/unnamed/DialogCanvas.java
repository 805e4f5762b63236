/*
 * Draws a 128x150 canvas in one of three modes, chosen in paint: a looping loading bar with a
 * message while running is set, a two-button timeout prompt once the countdown expires, and a
 * paged text dialog with soft-key buttons once a show method has made it active. Each show method
 * saves the current screen, sets the layout through setFullScreen, wraps the text through
 * layoutText and wrapWords, picks a button state and makes the canvas current. Key and drag input
 * then pages the text or sends the chosen action through handleAction to the ConnectListener, the
 * saved screen or a next screen. The layout metrics are static, so a layout change on one instance
 * applies to every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading/dialog canvas - renders loading animation, dialogs, and confirmation panels
 */
public final class DialogCanvas extends Canvas implements Listener {

	// Loading animation control
	public boolean running = false;
	
	// Confirmation panel elements
	private int lineHeight;
	/**
	 * Break offsets for the wrapped timeout message, in characters. Entry 0 stays 0 and each later
	 * nonzero entry ends a line. The constructor sizes the array to 4.
	 */
	private int[] lineOffsets = null;
	/**
	 * drawMessage reads the length of this value, so it must be non-null whenever running is true.
	 */
	public String message = null;
	
	// Background and button images
	public static Image bgImage = null;
	/**
	 * A single image holds both timeout buttons: the 30x16 region at x 0 is drawn on the left and
	 * the region at x 30 on the right.
	 */
	public static Image buttonImage = null;
	/**
	 * True highlights the left button, whose confirmation leaves for the main screen. False
	 * highlights the right button, which restarts loading.
	 */
	private boolean selectedButton;
	
	// Panel dimensions
	private int maxLineWidth = 136;
	private int padding = 3;
	
	/**
	 * Consumed once by startAnimation, which clears it when it fires event 999.
	 */
	public static boolean pendingCallback = false;
	/**
	 * Receives the results of yes/no, choice and option dialogs, together with resultArg.
	 */
	private ConnectListener resultHandler = null;
	private int resultArg;
	/**
	 * Screen to return to on OK when neither a handler nor a next screen is set.
	 */
	private Displayable previousDisplayable = null;
	private Displayable nextDisplayable = null;
	/**
	 * Animation frames left before the timeout prompt. Each frame lasts about 125 ms, so the 160
	 * set in keyReleased gives roughly 20 seconds.
	 */
	public int countdown;
	public boolean buttonsVisible;
	
	// Button areas
	private int[] buttonBounds = { -1, -1, -1, -1 };
	
	// Loading bar rendering
	private int barStartX;
	/**
	 * X of the leading bar segment. 0 means the animation has not started, and onEvent then
	 * replaces it with barStartX.
	 */
	public int barX;
	private int progressBarWidth;
	private int barSegmentWidth;
	private int barHeight;
	
	// Option dialog elements
	private StringBuffer optionText = null;
	/**
	 * 0 draws only the action-30 button, 1 only the action-31 button, and any other value draws
	 * both. With 2, optionText is split at its underscore.
	 */
	private int optionIndex;
	
	// Shared text fields
	private String title;
	private String[] lines;
	/**
	 * Button layout: 0 option, 1 yes/no, 2 OK, 3 exit.
	 */
	private int state;
	
	private int textHeight;
	/**
	 * Y of the first wrapped line. It drops by textAreaHeight for each page scrolled down, so
	 * earlier lines fall above the clip.
	 */
	private int scrollOffset;
	private int pendingAction;
	
	public static final int topMargin;
	public static final int bottomMargin;
	
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textAreaHeight;
	private int pageCount;
	private int pageIndex;
	private static int scrollBarWidth;
	private boolean fullScreen;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int scrollBarX;
	/**
	 * Set by saveCurrentScreen. Until it is set, paint draws the dialog nothing at all.
	 */
	private boolean active;
	
	public static final int ACTION_YES = 0;
	public static final int ACTION_NO = 1;
	public static final int ACTION_OK = 2;
	
	public DialogCanvas() {
		pendingAction = ACTION_OK;
		pageCount = 0;
		pageIndex = 0;
		barStartX = 0;
		buttonsVisible = false;
		maxLineWidth = 136;
		padding = 3;
		state = 2;
		textHeight = 0;
		running = false;
		fullScreen = true;
		// Reads the static textY, which the static block has already set before any instance
		// exists.
		scrollOffset = textY;
		active = false;
		setFullScreenMode(true);
		if(lineOffsets == null) {
			lineOffsets = new int[4];
			// In the 4-pixel units used by computeLayout. For example, a fontHeight of 12 gives 4
			// units, or 16 px per line of the timeout prompt.
			lineHeight = 1 + GameUtil.fontHeight / 4;
		}
		// Overrides the field defaults: maxLineWidth goes from 136 to 120 and padding from 3 to 1.
		initLayout();
		active = false;
	}

	private final void initLayout()
	{
		try {
			progressBarWidth = 100;
			barSegmentWidth = 6;
			barHeight = 8;
			maxLineWidth = 120;
			padding = 1;
			// (128 - 100) / 2 - 6 + 1 = 9, one segment to the left of the frame's inner edge at
			// 14, so the bar slides in from behind the clip.
			barStartX = (128 - progressBarWidth) / 2 - barSegmentWidth + 1;
		} catch (Exception e) {
			// Layout initialization error - use defaults
		}
	}

	private final void drawMessage(Graphics g) {
		if (!running)
			return;
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 150);
		if (message.length() > 0) {
			g.setColor(0xFFFFFF);
			// A message as wide as the screen is split at its middle character into two lines.
			// Each half is centred using half of the full width. With the bar top at (150 - 8 -
			// 10) / 2 = 66, the two lines sit at 60 - 2*fontHeight and 62 - fontHeight.
			if (GameUtil.font.stringWidth(message) >= 128) {
				int midPos = message.length() / 2;
				g.drawString(message.substring(0, midPos),
						(128 - (GameUtil.font.stringWidth(message) / 2)) / 2,
						(150 - barHeight - 10) / 2 - 6 - 2 * GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString(message.substring(midPos),
						(128 - (GameUtil.font.stringWidth(message) / 2)) / 2,
						(150 - barHeight - 10) / 2 - 4 - GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
			} else
				g.drawString(message, (128 - GameUtil.font.stringWidth(message))
						/ 2, (150 - barHeight - 10) / 2 - 4 - GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (running) {
			g.setColor(0xBDBEBD);
			// Two nested rounded rectangles form the frame, the outer one 1 px larger on every
			// side.
			g.drawRoundRect((128 - progressBarWidth) / 2,
							(150 - barHeight - 10) / 2, progressBarWidth,
							barHeight + 3, 6, 6);

			g.drawRoundRect((128 - progressBarWidth) / 2 - 1,
							(150 - barHeight - 10) / 2 - 1, progressBarWidth + 2,
							barHeight + 5, 6, 6);

			// Clips to the frame interior, so segments entering or leaving are cut at its edges.
			g.setClip((128 - progressBarWidth) / 2 + 2,
							(150 - barHeight - 10) / 2 - 1, progressBarWidth - 2,
							barHeight + 4);
			// Three segments trail left of barX, 7 px apart (width + 1). The stripe offsets and
			// heights are chosen by barHeight: 8, 12, or anything else.
			for (int i = 0; i < 3; i++) {
				g.setColor(0x293CD6);
				g.fillRoundRect(barX - i * (barSegmentWidth + 1),
								(150 - barHeight - 10) / 2 + 1, barSegmentWidth,
								barHeight + 2, 3, 3);

				g.setColor(0x5A7DFF);
				g.fillRect(barX - i * (barSegmentWidth + 1),
							(150 - barHeight - 10) / 2 + 1 +
							(barHeight == 8 ? 1 : (barHeight == 12 ? 2 : 3)),
							barSegmentWidth, barHeight < 18 ? 2 : 4);
				g.fillRect(barX - i * (barSegmentWidth + 1),
							(150 - barHeight - 10) / 2 + 1 +
							(barHeight == 8 ? 5 : (barHeight == 12 ? 8 : 13)),
							barSegmentWidth, barHeight < 18 ? 2 : 4);

				g.setColor(0x8CA6FF);
				g.fillRect(barX - i * (barSegmentWidth + 1),
							(150 - barHeight - 10) / 2 + 1 +
							(barHeight == 8 ? 3 : (barHeight == 12 ? 4 : 7)),
							barSegmentWidth,
							(barHeight == 8 ? 2 : (barHeight == 12 ? 4
									: 6)));
			}
			g.setClip(0, 0, 128, 150);
		}
	}
	
	public final void paint(Graphics g)
	{
		// Priority order: the loading bar hides the prompt, and the prompt hides the dialog.
		if(running)
		{
			drawMessage(g);
			return;
		}
		if(buttonsVisible)
		{
			drawTimeoutPrompt(g);
			return;
		}
		if(active)
		{
			drawContent(g);
			drawStateButtons(g);
			drawText(g);
			if(pageCount > 1)
				drawScrollBar(g);
			return;
		}
	}

	private final void drawScrollBar(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(scrollBarX, textY, scrollBarWidth, textAreaHeight);
		g.setColor(212, 208, 200);
		// The thumb takes a 1/pageCount share of the track. For example, a 96 px area with 3 pages
		// gives a 32 px thumb, which starts 32 px below textY on page 1. The arrow squares are
		// painted over both ends of the track.
		g.fillRect(scrollBarX, textY + (pageIndex * textAreaHeight) / pageCount, scrollBarWidth, textAreaHeight / pageCount);
		g.fillRect(scrollBarX, textY, scrollBarWidth, scrollBarWidth);
		g.setColor(0, 0, 0);
		g.fillTriangle(scrollBarX, textY + (scrollBarWidth * 3) / 4, scrollBarX + scrollBarWidth / 2, textY + scrollBarWidth / 4, scrollBarX + scrollBarWidth, textY + (scrollBarWidth * 3) / 4);
		g.setColor(212, 208, 200);
		g.fillRect(scrollBarX, (textY + textAreaHeight) - scrollBarWidth, scrollBarWidth, scrollBarWidth);
		g.setColor(0, 0, 0);
		g.fillTriangle(scrollBarX, (textY + textAreaHeight) - (scrollBarWidth * 3) / 4, scrollBarX + scrollBarWidth / 2, (textY + textAreaHeight) - scrollBarWidth / 4, scrollBarX + scrollBarWidth, (textY + textAreaHeight) - (scrollBarWidth * 3) / 4);
	}

	/**
	 * onEvent(0) loops until running turns false, so it must not run on the UI thread. An
	 * AnimationThread is started with this canvas and event 0.
	 */
	public final void startAnimation(long duration, Listener callback)
	{
		if(pendingCallback && callback != null)
		{
			pendingCallback = false;
			callback.onEvent(999, null);
		}
		new AnimationThread(this, 0, null).start();
	}

	public final void keyReleased(int key) {
		// Keys -20 and 53 confirm the highlighted timeout button. The left and right keys only
		// toggle which button is highlighted.
		if ((key == KeyCodes.KEY_SELECT || key == Canvas.KEY_NUM5)) {
			if (buttonsVisible) {
				buttonsVisible = false;
				if (selectedButton) {
					// The left button stops loading, switches the shared dialog canvas to windowed
					// layout and shows the main screen.
					running = false;
					hideOverlay();
					NetUtil.app.display.setCurrent(NetUtil.app.getMainScreen());
				} else {
					// The right button restarts loading with a fresh 160-frame countdown. It
					// paints once before the new thread starts.
					countdown = 160;
					running = true;
					repaint();
					serviceRepaints();
					startAnimation(100L, null);
				}
			}
		} else if ((key == KeyCodes.KEY_LEFT || key == KeyCodes.KEY_RIGHT)
				&& buttonsVisible) {
			selectedButton = !selectedButton;
			repaint();
			serviceRepaints();
		} else if (!running && !buttonsVisible) {
			// The dialog receives keys only while neither the loading bar nor the prompt is shown.
			NetUtil.setKeyState(1);
			handleKey(key);
		}
	}
	
	private final void hideOverlay()
	{
		if (NetUtil.dialogCanvas != null) {
			// Because the layout fields are static, this changes the text metrics for this canvas
			// too.
			NetUtil.dialogCanvas.setFullScreen(false);
		}
	}

	public final void showMessage(String title, String text) {
		// Saves the screen before setFullScreen and layoutText, so the text is wrapped to the
		// full-screen metrics.
		saveCurrentScreen();
		setFullScreen(true);
		this.title = title;
		layoutText(text);
		state = 2;
		pendingAction = ACTION_OK;
		resultHandler = null;
		NetUtil.app.display.setCurrent(this);
	}

	public final void showInfo(String title, String text) {
		setFullScreen(true);
		// Sets the layout before showDialog, because showDialog leaves the layout unchanged.
		showDialog(title, text.trim());
	}

	private final void showDialog(String title, String text) {
		saveCurrentScreen();
		this.title = title;
		layoutText(text);
		state = 2;
		pendingAction = ACTION_OK;
		resultHandler = null;
		NetUtil.app.display.setCurrent(this);
	}

	public final void showDialogWithNext(String title, String text, Displayable next) {
		showMessage(title, text);
		// Must come after showMessage, because saveCurrentScreen inside it clears nextDisplayable.
		nextDisplayable = next;
	}

	public final void showChoiceDialog(String title, String text, ConnectListener callback, int argument) {
		setFullScreen(true);
		showDialog(title, text);
		// Set after showDialog, which clears the handler. OK then reaches this handler instead of
		// the saved screen.
		resultHandler = callback;
		resultArg = argument;
	}
	
	
	public final void showYesNoDialog(String title, String text, ConnectListener callback, int argument) {
		saveCurrentScreen();
		setFullScreen(true);
		this.title = title;
		layoutText(text);
		state = 1;
		pendingAction = ACTION_YES;
		resultHandler = callback;
		resultArg = argument;
		NetUtil.app.display.setCurrent(this);
	}
	
	public final void showOptionDialog(String title, String text, ConnectListener callback, int argument, String option, int index) {
		saveCurrentScreen();
		setFullScreen(true);
		this.title = title;
		layoutText(text);
		// Reuses one buffer across calls and empties it before appending the new label text.
		if (optionText == null) {
			optionText = new StringBuffer();
		}
		else {
			if (optionText.length() > 0) {
				optionText.delete(0, optionText.length());
			}
		}
		optionText.append(option);
		state = 0;
		// Action 30 is the left option button and 31 the right one.
		pendingAction = 30;
		resultHandler = callback;
		resultArg = argument;
		optionIndex = index;
		NetUtil.app.display.setCurrent(this);
	}
	
	
	private final void saveCurrentScreen() {
		// Must run before this canvas becomes current. Otherwise the saved screen would be this
		// canvas itself.
		previousDisplayable = NetUtil.app.display.getCurrent();
		nextDisplayable = null;
		active = true;
	}
	
	private final void drawTimeoutPrompt(Graphics g) {
		
		String str = "连接超时。是否需要退出重连？";
		
		if (str.length() < 1)
		{
			return;
		}
		int[] dim = { 0, 0 };
		// dim receives the box text width and height in 4-pixel units.
		computeLayout(GameUtil.font.stringWidth(str), dim);
		// The box is (dim[0] + 2*padding) * 4 wide and centred. For example, a wrapped message
		// gives dim[0] = 30 and padding 1, so the box is 128 wide at left 0.
		int left = (128 - (dim[0] + padding * 2) * 4) / 2;
		int top = (150 - (dim[1] + 4 + 5) * 4) / 2;
		g.setColor(0xCCCCCC);
		g.fillRect(left, top, (dim[0] + padding * 2) * 4, (dim[1] + 4 + 5) * 4);
		
		g.setColor(0xDF0826);
		// dim[1] only exceeds lineHeight when computeLayout added lines, so the multi-line path
		// draws each slice between consecutive offsets.
		if (lineHeight != dim[1]) {
			for (int iy = 1; iy < lineOffsets.length; iy++) {
				if (lineOffsets[iy] != 0) {
					g.drawString(str.substring(lineOffsets[iy - 1],
									   lineOffsets[iy]),
								   left + padding * 4,
								   top + 8 + (iy - 1) * lineHeight * 4, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			g.drawString(str, left + padding * 4, top + 8, Graphics.TOP | Graphics.LEFT);
		}
		
		// Both buttons share the row (dim[1] + 4) * 4 below the top. The right button ends
		// padding*4 px inside the box's right edge.
		NetUtil.drawImageRegion
			(left + padding * 4, top + (dim[1] + 4) * 4, 30, 16, buttonImage, 0, 0, g, true);
		buttonBounds[0] = left + padding * 4;
		buttonBounds[1] = top + (dim[1] + 4) * 4;
		NetUtil.drawImageRegion
			(left + (dim[0] + padding) * 4 - 30, top + (dim[1] + 4) * 4, 30, 16,
			 buttonImage, 30, 0, g, true);
		buttonBounds[2] = left + (dim[0] + padding) * 4 - 30;
		buttonBounds[3] = top + (dim[1] + 4) * 4;
		
		g.setColor(0xFDFD49);
		// A 1 px outer rectangle plus the button outline give a 2 px highlight.
		if (selectedButton) 
		{
			g.drawRect(left + padding * 4 - 1, top + (dim[1] + 4) * 4 - 1,
			 32, 18);
			g.drawRect(left + padding * 4, top + (dim[1] + 4) * 4, 30, 16);
		} else 
		{
			g.drawRect(left + (dim[0] + padding) * 4 - 30 - 1,
					   top + (dim[1] + 4) * 4 - 1, 32, 18);
			g.drawRect(left + (dim[0] + padding) * 4 - 30, top + (dim[1] + 4) * 4,
					   30, 16);
		}
	}

	private final void computeLayout(int strWidth, int[] dim) {
		// Computes the box size in 4-pixel units and the line break offsets of the timeout message
		if (strWidth > maxLineWidth) {
			for (int iy = 0; iy < lineOffsets.length; iy++)
				lineOffsets[iy] = 0;
			// A message that needs wrapping gets the full 120 px width, or 30 units.
			dim[0] = maxLineWidth / 4;
			dim[1] = lineHeight;
			int lw = 0;
			int ix = 0;
			// Adds up the widths of single characters. Once the total reaches maxLineWidth, the
			// index of that character becomes the next free break, so that character starts the
			// next line.
			for (int iy = 0; iy < "连接超时。是否需要退出重连？".length(); iy++) {
				lw += GameUtil.font.stringWidth("连接超时。是否需要退出重连？".substring(iy, iy + 1));
				if (lw >= maxLineWidth) {
					dim[1] += lineHeight;
					for (ix = 1; ix < 20; ix++) {
						if (lineOffsets[ix] == 0) {
							lineOffsets[ix] = iy;
							break;
						}
					}
					lw = 0;
				}
			}
			// Closes the last line at the string's length.
			for (ix = 1; ix < 20; ix++) {
				if (lineOffsets[ix] == 0) {
					lineOffsets[ix] = "连接超时。是否需要退出重连？".length();
					break;
				}
			}
		} else {
			// Rounds up to whole 4-pixel units. For example, a width of 90 gives 22 remainder 2,
			// so 23 units.
			int bx = strWidth / 4 + (strWidth % 4 == 0 ? 0 : 1);
			dim[0] = bx;
			dim[1] = lineHeight;
		} // end if(strWidth > maxLineWidth) - else
	}
	
	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}
	
	private final void layoutText(String text) {
		// Rounds the wrap width down to a multiple of fontHeight.
		int wrapWidth = (textWidth / GameUtil.fontHeight) * GameUtil.fontHeight;
		lines = wrapWords(text, GameUtil.font, wrapWidth, wrapWidth);
		textHeight = lines.length * GameUtil.fontHeight;
		// Ceiling of lines divided by lines per page. For example, 7 lines at 4 per page gives 2
		// pages.
		if (lines.length % (textAreaHeight / GameUtil.font.getHeight()) == 0)
		{
			pageCount = lines.length / (textAreaHeight / GameUtil.font.getHeight());
		} else
		{
			pageCount = lines.length / (textAreaHeight / GameUtil.font.getHeight()) + 1;
		}
	}
	
	public final void handleAction(int action) {
		if (action == ACTION_YES) {
			resultHandler.onDialogResult(ACTION_YES, resultArg);
		} else if (action == ACTION_NO) {
			resultHandler.onDialogResult(ACTION_NO, resultArg);
		} else if (action == ACTION_OK) {
			// For OK, a next screen wins over the handler, and the saved screen is the fallback
			// when neither is set.
			if (resultHandler == null && nextDisplayable == null) {
				NetUtil.app.display.setCurrent(previousDisplayable);
			} else if (nextDisplayable != null) {
				NetUtil.app.display.setCurrent(nextDisplayable);
			} else {
				resultHandler.onDialogResult(ACTION_OK, resultArg);
			}
		} else if (action == 3) {
			// Action 3 comes from the exit button of state 3.
			NetUtil.app.exit();
		} else if (action == 30) {
			resultHandler.onDialogResult(30, resultArg);
		}
		else if (action == 31) {
			resultHandler.onDialogResult(31, resultArg);
		}
	}
	
	private final void drawTitledBox(int x, int y, int width, int height,
								   int lineColor, String title,
								   Graphics g) {
		if (title == null) {
			// Untitled dialogs get a fixed default heading.
			title = "提示";
		}
		g.setColor(0x6D6558);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(0x792801);
		g.drawString(title, x + width / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
	}
	
	
	private final void drawButton(Graphics g, int action) {
		String label = "";
		int bw = 0;
		int bh = 0;
		int bx = 0;
		int by = 0;
		bw = 42;
		bh = GameUtil.fontHeight + 2;
		// By default the button is at x 84 in full screen, or centred below the windowed dialog.
		// The Yes and action-30 buttons move to the left edge, and No and action-31 to the right.
		if (fullScreen)
		{
			by = 150 - bottomMargin + 2;
			bx = 84;
		} else
		{
			by = dialogY + dialogHeight - bottomMargin + 12;
			bx = dialogX + (dialogWidth - bw) / 2;
		}
		if (action == ACTION_YES)
		{
			bx = fullScreen ? 2 : dialogX + 2;
			label = "是";
		} else if (action == ACTION_NO)
		{
			bx = fullScreen ? 84 : dialogX + dialogWidth - bw - 2;
			label = "否";
		} else if (action == ACTION_OK)
		{
			label = "确定";
		} else if (action == 3)
		{
			label = "退出";
		}
		else if (action == 30) {
			bx = fullScreen ? 2 : dialogX + 2;
			if (optionIndex < 2) {
				label = optionText.toString();
			}
			else if (optionIndex == 2) {
				// With optionIndex 2, the option text is split at its first underscore. For
				// example, "A_B" labels the left button "A" and the right button "B".
				label = optionText.toString().substring(0, optionText.toString().indexOf("_"));
			}
		} 
		else if (action == 31) {
			bx = fullScreen ? 84 : dialogX + dialogWidth - bw - 2;
			if (optionIndex < 2) {
				label = optionText.toString();
			}
			else if (optionIndex == 2) {
				label = optionText.toString().substring(optionText.toString().indexOf("_") + 1);
			}
		} 
		
		g.setColor(0xF3F3F3);
		g.fillRoundRect(bx, by, bw, bh, 8, 8);
		// Painting white through a clip over the top half gives the button a two-tone face over
		// the light grey fill.
		g.setClip(bx, by, bw, bh >> 1);
		g.setColor(0xFFFFFF);
		g.fillRoundRect(bx, by, bw, bh, 8, 8);
		g.setClip(bx, by, 128, 150);
		g.setColor(0xC4C4C4);
		g.drawRoundRect(bx, by, bw, bh, 8, 8);
		g.setColor(0);
		g.setClip(0, 0, 128, 150);
		g.drawString(label, bx + bw / 2, by
					 + ((bh - GameUtil.fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	private final void handleKey(int key) {
		// Paging is possible only when the wrapped text is taller than the visible area. The early
		// returns at the first or last page skip the repaint, since nothing moved.
		if (textHeight > textAreaHeight) {
			
			if (KeyCodes.KEY_UP == key) {
				if (pageIndex == 0)
				{
					return;
				}
				// Paging up moves the text down by one page height.
				scrollOffset = scrollOffset + textAreaHeight;
				pageIndex--;
			}
			if (KeyCodes.KEY_DOWN == key) {
				if (pageIndex == pageCount - 1)
				{
					return;
				}
				scrollOffset = scrollOffset - textAreaHeight;
				pageIndex++;
			}
		}
		// Soft-left acts in states 1 and 0. Soft-right acts in states 1 and 0, and confirms OK
		// only in full screen. Select confirms OK only in windowed mode, and exits in state 3.
		if (KeyCodes.KEY_SOFT_LEFT == key) {
			if (state == 1) {
				pendingAction = ACTION_YES;
				handleAction(pendingAction);
			} else if (state == 0) {
				pendingAction = 30;
				handleAction(pendingAction);
			}
		} else if (KeyCodes.KEY_SOFT_RIGHT == key) {
			if (state == 1) {
				pendingAction = ACTION_NO;
				handleAction(pendingAction);
			} else if (state == 2 && fullScreen) {
				pendingAction = ACTION_OK;
				handleAction(pendingAction);
			} else if (state == 0) {
				pendingAction = 31;
				handleAction(pendingAction);
			}
		} else if (KeyCodes.KEY_SELECT == key) {
			if (state == 2 && !fullScreen) {
				pendingAction = ACTION_OK;
				handleAction(pendingAction);
			} else if (state == 3) {
				pendingAction = 3;
				handleAction(pendingAction);
			}
		}
		repaint();
		serviceRepaints();
	}
	
	
	public final void drawCheckerboard(Graphics g, int left, int top, int width,
									 int height) {
		g.setColor(248, 248, 211);
		// The pale fill runs 20 px below height.
		g.fillRect(left, top, width, height + 20);
		
		g.setColor(199, 233, 206);
		int x = 0;
		int y = top;
		int count = 0;
		// Cells lie on a 21 px grid, up to 20 by 20. Each row alternates outlined and filled 19 px
		// squares, and even rows start with an outline, so rows are offset like a checkerboard.
		// Drawing stops past the right or bottom edge.
		for (int i = 0; i < 20; i++) {
			if (y > top + height) {
				break;
			}
			x = left;
			boolean draw = i % 2 == 0;
			count = 0;
			while (count < 20) {
				if (x > left + width) {
					break;
				}
				if (draw) {
					g.drawRect(x, y, 19, 19);
					x += 21;
					if (x > left + width) {
						break;
					}
					draw = false;
				} else {
					g.fillRect(x, y, 19, 19);
					x += 21;
					draw = true;
				}
				count++;
			}
			y += 21;
		}
	}
	
	private final void drawContent(Graphics g) {
		g.setFont(GameUtil.font);
		// Full screen draws the shared background and title bar behind a screen-sized box. The
		// windowed form draws the checkerboard and box at the dialog rectangle.
		if (fullScreen) {
			NetUtil.drawBackground(g);
			NetUtil.drawTitle(g, "");
			drawTitledBox(0, 0, 128, 150, 4, title, g);
		} else {
			drawCheckerboard(g, dialogX, dialogY, dialogWidth, dialogHeight);
			drawTitledBox(dialogX, dialogY, dialogWidth, dialogHeight, 4, title, g);
		}
	}

	private final void drawStateButtons(Graphics g) {
		if (state == 2) {
			drawButton(g, ACTION_OK);
		} else if (state == 1) {
			drawButton(g, ACTION_YES);
			drawButton(g, ACTION_NO);
		} else if (state == 3) {
			drawButton(g, 3);
		} else if(state == 0) {
			// With optionIndex 0 only the left button is drawn, with 1 only the right, and
			// otherwise both.
			switch (optionIndex) {
				case 0:
					drawButton(g, 30);
					break;
				case 1:
					drawButton(g, 31);
					break;
				default:
					drawButton(g, 30);
					drawButton(g, 31);
					break;
			}
		}
	}

	private final void drawText(Graphics g) {
		int startX = textX;
		int startY = scrollOffset;
		
		// Saves the caller's clip so that it can be restored after clipping to the text area. The
		// clip hides lines of other pages.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		
		g.setClip(textX, textY, textWidth + 20, textAreaHeight);
		if (lines == null)
			return;
		// Draws every line from scrollOffset down. Lines outside the clip are not shown.
		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], startX, startY, Graphics.TOP | Graphics.LEFT);
			startY += GameUtil.fontHeight;
		}
		
		g.setClip(cx, cy, cw, ch);
	}
	
	private final void setFullScreen(boolean full) {
		fullScreen = full;
		if (fullScreen) {
			textX = 9;
			textY = 4 + topMargin;
			// 128 - 9 - 9 - 2 = 108. This is rounded to a multiple of fontHeight plus 3. For
			// example, fontHeight 12 gives 111. Since 9 + 111 = 120 is within 4 px of scrollBarX
			// 117, the width shrinks by one font height to 99.
			textWidth = 128 - textX - scrollBarWidth - 2;
			textWidth = (textWidth / GameUtil.fontHeight) * GameUtil.fontHeight + 3;
			if(Math.abs(textX + textWidth - scrollBarX) < 4)
				textWidth = (textWidth / GameUtil.fontHeight - 1) * GameUtil.fontHeight + 3;
			// Screen height minus both margins, rounded down to whole lines. For example,
			// fontHeight 12 gives 150 - 34 = 116, rounded to 108.
			textAreaHeight = 150 - topMargin - bottomMargin;
			textAreaHeight = (textAreaHeight / GameUtil.fontHeight)
							   * GameUtil.fontHeight;
			// Changing the layout returns the text to its first line and page.
			scrollOffset = textY;
			pageIndex = 0;
		} else {
			// The windowed layout leaves 15 px on each side and 30 px below for the button row.
			textX = dialogX + 15;
			textY = dialogY + 5 + topMargin;
			textWidth = dialogWidth - 30;
			textWidth = (textWidth / GameUtil.fontHeight) * GameUtil.fontHeight + 3;
			textAreaHeight = (dialogHeight - 30) - 5 - topMargin;
			textAreaHeight = (textAreaHeight / GameUtil.fontHeight)
							   * GameUtil.fontHeight;
			scrollOffset = textY;
			pageIndex = 0;
		}
	}
	
	public static final String[] splitString(String original,
											 char splitChar) {
		// Without a separator, the original string is returned in a one-element array. With n
		// separators there are n + 1 segments, including empty ones. For example, "a\n\nb" gives
		// "a", "", "b".
		char[] chars = original.toCharArray();
		int position = 0;
		Vector segments = null;
		for (int i = 0; i < chars.length; i++) {
			char c;
			if ((c = chars[i]) == splitChar) {
				if (segments == null)
					segments = new Vector();
				segments.addElement(new String(chars, position, i - position));
				position = i + 1;
			}
		}
		if (segments == null)
			return (new String[] { original });
		segments.addElement(new String(chars, position, chars.length
				- position));
		String[] result = new String[segments.size()];
		segments.copyInto(result);
		return result;
	}

	public static final String[] wrapWords(String original, Font font,
										   int widthAvailable,
										   int widthAvailableInLastLine) {
		boolean containsCR = original.indexOf('\n') != -1;
		int originalWidth = 0;
		// Text that fits is only split at newlines, or returned whole.
		if ((originalWidth = font.stringWidth(original)) <= widthAvailable) {
			if (containsCR)
				return splitString(original, '\n');
			return (new String[] { original });
		}
		Vector lines = new Vector();
		if (containsCR) {
			char[] chars = original.toCharArray();
			int position = 0;
			for (int i = 0; i < chars.length; i++)
				if (chars[i] == '\n' || i == chars.length - 1) {
					String line = null;
					if (i == chars.length - 1)
						line = new String(chars, position, i + 1 - position);
					else
						line = new String(chars, position, i - position);
					int lineWidth = 0;
					if ((lineWidth = font.stringWidth(line)) <= widthAvailable)
						lines.addElement(line);
					else
						addWrappedLine(line, font, lineWidth, widthAvailable,
								widthAvailableInLastLine, lines);
					position = i + 1;
					// After the first line, every following line uses the last-line width.
					widthAvailable = widthAvailableInLastLine;
				}

		} else {
			addWrappedLine(original, font, originalWidth, widthAvailable,
					widthAvailableInLastLine, lines);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final void addWrappedLine(String line, Font font, int
		      completeWidth, int
	          optimalWidth, int
	          widthInLastLine, Vector
	          result) 	{
			try {
			int start = 0;
			// Measures the text from start up to i. When it exceeds widthInLastLine, the line is
			// emitted up to i - 1 and the next one begins at i - 1.
			for (int i = 0; i < line.length(); i++) {
				if(font.stringWidth(line.substring(start , i)) > widthInLastLine) {
					result.addElement(line.substring(start , i -1 ));
					start = i - 1;
				}
			} 
			// The remaining text after the last break always becomes the final line.
			result.addElement(line.substring(start));
		} catch (ArithmeticException e) {
			System.out.println("unable to split: " + e);
			e.printStackTrace();
			System.out.println("complete width=" + completeWidth + " number of chars=" + line.length());
		}
	}

	public final void dismiss() {
		// Clearing running also ends the animation loop in onEvent on its next pass.
		running = false;
		buttonsVisible = false;
	}

	public final void pointerDragged(int x, int y) {
		// Dragging within 3 px of the scroll bar above the thumb pages up, and dragging below the
		// thumb pages down. The bar is there only for more than one page; before any text is laid
		// out, as under the loading bar, pageCount is 0.
		if (pageCount <= 1) {
			return;
		}
		if (x > scrollBarX - 3 && x < scrollBarX + scrollBarWidth + 3
				&& y > textY - 3 && y < textY + (pageIndex * textAreaHeight) / pageCount)
		{
			if (pageIndex == 0)
			{
				return;
			}
			scrollOffset = scrollOffset + textAreaHeight;
			pageIndex--;
			repaint();
			serviceRepaints();
		} else if (x > scrollBarX - 3 && x < scrollBarX + scrollBarWidth + 3
				&& y > textY + (pageIndex * textAreaHeight) / pageCount + textAreaHeight / pageCount && y < textY + textAreaHeight)
		{
			if (pageIndex == pageCount - 1)
			{
				return;
			}
			scrollOffset = scrollOffset - textAreaHeight;
			pageIndex++;
			repaint();
			serviceRepaints();
		}
	}

	public final void onEvent(int eventCode, Object eventData)
	{
		switch (eventCode)
		{
		default:
			break;
		case 0:
			// Loading animation loop; when the countdown runs out the timeout prompt is shown
			running = true;
			long animStart = 0L;
			for (; running; animStart = System.currentTimeMillis())
			{
				// The bar advances 5 px per frame (segment width minus 1).
				barX = barX != 0 ? barX : barStartX;
				barX += barSegmentWidth - 1;
				// Wraps at 14 + 100 + 24 + 1 = 139, once all three trailing segments have passed
				// the frame.
				if (barX > (128 - progressBarWidth) / 2 + progressBarWidth
							   + 4 * barSegmentWidth + 1)
					barX = barStartX;
				// At zero, the loop shows the prompt with the left button selected and stops
				// itself. The flag guard prevents re-selecting on a later pass.
				if (countdown <= 0)
				{
					if (!buttonsVisible)
					{
						buttonsVisible = true;
						selectedButton = true;
						running = false;
					}
				} else
				{
					countdown--;
				}
				repaint();
				serviceRepaints();
				// Aims for about 125 ms per frame minus the time spent drawing. animStart is
				// updated only after each pass, so the first pass sees a start of 0, gets a
				// negative duration and does not sleep.
				long duration = 1000L / 10L - (System.currentTimeMillis() - animStart)
						+ 25L;
				try
				{
					if (duration > 0L)
						Thread.sleep(duration);
				} catch (InterruptedException ignored)
				{
				}
			}

			break;
		}
	}
	
	static
	{
		// Both margins reserve one text line plus 5 px.
		topMargin = 5 + GameUtil.fontHeight;
		bottomMargin = 5 + GameUtil.fontHeight;
		textX = 9;
		textY = 4 + topMargin;
		textWidth = 105;
		// Only a placeholder until setFullScreen recomputes it from 150.
		textAreaHeight = 142 - topMargin - bottomMargin;
		scrollBarWidth = 9;
		dialogX = 20;
		dialogY = 20;
		// 128 - 40 = 88 px wide, centred horizontally.
		dialogWidth = 128 - dialogX * 2;
		dialogHeight = 100;
		// 128 - 9 - 2 = 117, which leaves a 2 px right margin.
		scrollBarX = 128 - scrollBarWidth - 2;
	}
}
