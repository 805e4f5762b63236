/*
 * Draws and drives the in-game table for a four-seat card game on a fixed 176x204 canvas.
 * tryStartGame loads the game into GameState and calls initUi, which builds the widgets, positions
 * and Card objects once and then resets per-game state on every call; paint and the key handlers
 * assume that setup has run. Key presses, widget callbacks and dialog results all go through
 * onMenuAction or onDialogResult, which check spectator, turn and trusteeship state before calling
 * GameState to talk to the server. A per-second countdown is kept under timerLock: onTick turns
 * elapsed milliseconds into whole ticks, and tickOnce blinks the chat alert, expires the hint
 * bubble and calls gameState.onTimeout when time runs out.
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
 * Receives dialog results, widget actions and settings-form commands through its three listener
 * interfaces, and shares GameState with the connection once a game starts.
 */
public final class GameScreen extends Canvas implements DialogListener,ActionListener,CommandListener{
	private MIDlet midlet;
	public LobbyScreen connection;
	private GameState gameState;
    private Display display;
    
    /**
     * Sub-images cut by loadResources from one packed resource; indices 0 to 14 are read there,
     * each as a particular sheet.
     */
    public static Image[] gameImages;
    /**
     * Set at the end of the one-time block in initUi; while true, later initUi calls skip building
     * widgets and only reset per-game state.
     */
    private static boolean resourcesLoaded=false;

    /**
     * When true, paint draws the previous round's cards (paintHands mode 2) instead of the current
     * ones; menuButtons[7] sets it for 1.5 seconds.
     */
    public boolean chatScreen=false;
    /**
     * While true, keyReleased ignores shortcuts and paint shows a toast and stops before the
     * alert, ready icon, hint and scores.
     */
    public boolean receivingHistory;
    public boolean waitingForPlayers;// waiting for the other players to start
	public boolean trusteeMode;
	public int pendingAction;
    public ChatWindow chatWindow;
    /**
     * Gates paintTimer in paint and the timer repaint in tickOnce; setFocus clears it when it
     * moves the countdown to another seat.
     */
    public boolean highlightActive = false;
    
    
    /**
     * Per-seat flags; paintHands mode 1 draws selectImage at cardX/cardY for each flagged seat
     * that still holds cards.
     */
    public boolean[] selectedFlags          = new boolean[] { false,false,false, false };
    /**
     * Same as selectedFlags but read by paintHands mode 2, the previous-round view.
     */
    public boolean[] chosenFlags          = new boolean[] { false,false,false, false };
    /**
     * Marker positions per seat, computed in initUi from the seat rectangles and the width of
     * selectImage.
     */
    public int[]     cardX                  = new int[4];                                  
    public int[]     cardY                  = new int[4];                                  
    private Image  tileImage                 ;                                                              
    private static Image logoImage         ;                                                          
    public FocusManager overlay;
    public ButtonBar actionMenu;     
    public ButtonBar handMenu;                 
    public ImageButton[] menuButtons;  
    public ImageButton[]  cardButtons;
    public CardPanel   cardGroup;
    private Image[]  flagImages;
    private Image   selectImage; 
    private Image   readyImage;  
    public static int backgroundColor = 0x66C473;                                       
    private Rect[] seatPositions;                           
    private Rect[] labelPositions;                          
    private Rect[] scorePositions;                          
    private Rect[] countPositions;                          
    /**
     * Four status icons, picked in paint by player status 2, 4, 32 and 64 in that order.
     */
    private Image[]     stateIcons;                      
    private Image alertImage;                            
    /**
     * Grid cut into six columns by two rows; menu button k uses [k][0] and [k][1] as its two
     * images.
     */
    private Image[][] buttonImages;                      
    private Image[][]    cardImages;                     
    private Image[][] menuIconImages;                    
    /**
     * Ten digit images for the own seat's two-digit countdown.
     */
    private Image[] bigDigits;                           
    /**
     * Ten digit images for the two-digit remaining-card counts.
     */
    private Image[] scoreDigits;                         
    /**
     * Five frames for the other seats' countdown, chosen by secondsLeft modulo 5.
     */
    private Image[] smallDigits;
    public boolean alertActive;
    /**
     * Incremented each second while alertActive, so the alert icon shows on even ticks only.
     */
    public int blinkTick;
    public boolean chatOpened;
    /**
     * When true, tickOnce still blinks and expires hints but no longer counts secondsLeft down.
     */
    private boolean timerPaused;
    /**
     * Wall time of the previous onTick call; 0 means the next call only sets the anchor.
     */
    private long lastTickTime = 0;
    /**
     * Milliseconds carried between onTick calls that have not yet made a whole second.
     */
    private long tickRemainder = 0;
    /**
     * Countdown value; paintTimer hides it at exactly 60, the value tickOnce restores after a
     * timeout.
     */
    private int secondsLeft;
    /**
     * Guards the timer fields and focusIndex between the tick caller and the methods that reset,
     * stop or move the countdown.
     */
    private Object timerLock;
    public int turnState; // 1 while this player may play cards
    /**
     * Timer rectangles per seat; paintTimer and repaintRegion read only the own seat's entry, the
     * others use countPositions.
     */
    public Rect[] zones;
    /**
     * Text of the small bubble above the icon buttons, set when focus lands on buttons 7 to 9 of
     * the action bar.
     */
    private String hintText = null;            
    /**
     * Seconds left for the hint bubble: positive shows it, 0 asks tickOnce for one erasing
     * repaint, -1 means already erased.
     */
    private int    hintTicks  = 0; 
    /**
     * Seat whose countdown is shown, expected in 0..3; paintTimer and repaintRegion return early
     * outside that range.
     */
    private int focusIndex;
    /**
     * Static sizes filled by loadResources by dividing each sheet by its frame count, and read by
     * initUi and the paint methods.
     */
    private static int cardWidth       = 0;
    private static int cardHeight      = 0;
    private static int tileWidth       = 0;
    private static int tileHeight      = 0;
    private static int flagWidth       = 0;
    private static int flagHeight      = 0;
    private static int menuIconWidth   = 0;
    private static int menuIconHeight  = 0;
    private static int buttonWidth     = 0;
    private static int buttonHeight    = 0;
    private static int bigDigitWidth   = 0;
    private static int bigDigitHeight  = 0;
    private static int smallDigitWidth = 0;
    private static int smallDigitHeight= 0;
    private static int timerDigitWidth   = 0;
    private static int timerDigitHeight  = 0;
    public boolean readyFlag = false;   
    /**
     * Size of one card face: the card sheet split into 14 columns and 4 rows.
     */
    public static int cardFaceWidth    = 0;
    public static int cardFaceHeight   = 0;
    /**
     * Vertical shift of the side seats and extra lift of the own played cards; loadResources sets
     * them to 0 and 29.
     */
    public static int  offsetY   = 0;
    public static int  handOffset = 0;
    private Form settingsForm;
    private ChoiceGroup soundChoices;
    private ChoiceGroup sortChoices;
    private Command okCommand = null;
    private Command cancelCommand = null;
    /**
     * While true paint draws the score table on top; any key press or pointer release clears it.
     */
    public boolean showingScores = false;

	/**
	 * Stores the MIDlet's Display and the lobby connection and creates GameState with a back
	 * reference; widgets stay null until initUi runs.
	 */
	public GameScreen(MIDlet midlet,LobbyScreen conn)
	{
		this.midlet=midlet;
		this.display=Display.getDisplay(this.midlet);
		this.connection=conn;
        this.gameState=new GameState(this);
        this.timerLock=new Object();
        this.zones=new Rect[4];

		Ui.register(this,true);
	}
	
	/**
	 * Pointer input is used only to dismiss the score table.
	 */
	public final void pointerReleased(int x, int y)
	{
		if(showingScores)
		{
			showingScores=false;
			repaint();
		}
		
	}
	
	/**
	 * Dismisses the score table first, then hands the mapped key to the focus manager before
	 * checking the menu toggle.
	 */
	public final void keyPressed(int code)
	{
		int mapped=Util.mapKey(code);	
		
		if(showingScores)
		{
			showingScores=false;
			repaint();
		}
		
		// Mapped code 23 stops here, so the focus manager never sees it.
		if(mapped==23)
		{
			return;
		}
		
		overlay.handleKey(mapped);
		
		// toggle the function menu
		if(mapped==21){
			if(((Widget) menuButtons[0]).visible)
				this.onMenuAction(menuButtons[0],1001);									
			else 
				this.onMenuAction(menuButtons[6],1001);
		}				
	}
    
    /**
     * Shortcuts fire on release: the first switch works for everyone, spectators stop after it,
     * and the second switch needs turnState 1.
     */
    public final void keyReleased(int i)
    {
    	int j = Util.mapKey(i);
        if(receivingHistory)
            return;
        
        switch(j)
        {
        case Canvas.KEY_POUND:
	        // Turning chat off also drops the pending chat alert, and the connection is told the
	        // new setting.
	        Util.settings.chatEnabled = !Util.settings.chatEnabled;
	        boolean flag1 = Util.settings.chatEnabled;
	        if(!flag1)
	        {
	            alertActive = false;
	        }
	        connection.setChatEnabled(flag1);
	        break;

	    case Canvas.KEY_STAR:
	    	Sound.enabled = !Sound.enabled;
	        break;

	    case Canvas.KEY_NUM0:
	    	// The start button only reacts while it is both enabled and visible.
	    	if(((Widget) (cardButtons[0])).enabled && ((Widget) (cardButtons[0])).visible)
	        {
	    		if(gameState.spectator) {
	            	break;	// 观众不让出牌
	            }
	    		// Moves the hand-bar focus onto the button before pressing it, so the highlighted
	    		// widget matches the action taken.
	    		handMenu.clearFocus();
	    		handMenu.focus(cardButtons[0]);
	    		this.onMenuAction(cardButtons[0],1001);
	        }
	        break;

	    case Canvas.KEY_NUM6:
	    	this.setMenuEnabled(true);
	    	actionMenu.focus(menuButtons[1]);
	    	this.onMenuAction(menuButtons[1],1001);
	        break;

	    case Canvas.KEY_NUM9:
	    	this.setMenuEnabled(true);
	    	actionMenu.focus(menuButtons[4]);
	    	this.onMenuAction(menuButtons[4],1001);
	        break;

	    case Canvas.KEY_NUM7:
	    	// Only when the own seat's status is 1; redraws the whole screen afterwards.
	    	if(gameState.players[1].status == 1)
	    	{
	    		gameState.clearSelection();
	    		repaintRegion(0);
	    	}
	        break;

	    case Canvas.KEY_NUM8:
	    	// Returning here also skips the turn-only shortcuts below.
	    	if(gameState.players[1].status != 1)
	            return;
	    	// Flips between the two sort orders (any other value becomes 1), then re-sorts and
	    	// re-lays out the hand so positions match the new order.
	    	gameState.sortMode = gameState.sortMode != 1 ? 1 : 0;
	    	gameState.sortHand(gameState.players[1].cardCount);
	    	layoutHand(gameState.players[1].cardCount);
	        repaintRegion(0);
	        break;

	    default:
	        break;
        }
        // Spectators never reach the pass, play or hint shortcuts.
        if(gameState.spectator)
        {
            return;
        }
        if(turnState == 1)
        {
            switch(j)
            {
            // Keys 1, 2 and 3 press the pass, play and hint buttons, each only when that button is
            // enabled and visible.
            case Canvas.KEY_NUM1:
                if(((Widget)cardButtons[1]).enabled && ((Widget) (cardButtons[1])).visible)
                {
                	handMenu.clearFocus();
                    handMenu.focus(cardButtons[1]);
                    this.onMenuAction(cardButtons[1],1001);
                }
                break;

            case Canvas.KEY_NUM2:
                if(((Widget)cardButtons[2]).enabled && ((Widget) (cardButtons[2])).visible)
                {
                	handMenu.clearFocus();
                    handMenu.focus(cardButtons[2]);
                    this.onMenuAction(cardButtons[2],1001);
                }
                break;

            case Canvas.KEY_NUM3:
                if(((Widget)cardButtons[3]).enabled && ((Widget) (cardButtons[3])).visible)
                {
                	handMenu.clearFocus();
                    handMenu.focus(cardButtons[3]);
                    this.onMenuAction(cardButtons[3],1001);
                }
                break;

            default:
                break;
            }
        }
    }
    
	/**
	 * Paints the whole frame in layers: background, logo, seats, status icons, card counts, timer,
	 * played cards, widgets, then toasts and pop-ups, so later layers cover earlier ones.
	 */
	public final void paint(Graphics g) {		
		g.setFont(Ui.font);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 176, 204);		

		g.drawImage(logoImage, 61, 65, Graphics.TOP | Graphics.LEFT);
		//paint backgroud area
		for (int k = 0; k < 4; k++) {
			// The tile sheet holds avatar frames side by side; avatar % 2 picks frame 0 or 1 by
			// shifting the source x by that many tile widths.
			Util.drawClip(seatPositions[k].x, seatPositions[k].y
					, tileWidth, tileHeight, tileImage, (gameState.players[k].avatar % 2) * tileWidth, 0, g, true);
			if (gameState.players[k].status == 2) {
				g.drawImage(stateIcons[0], labelPositions[k].x
						, labelPositions[k].y, Graphics.LEFT | Graphics.TOP);
			} else if (gameState.players[k].status == 4) {
				g.drawImage(stateIcons[1], labelPositions[k].x
						, labelPositions[k].y, Graphics.LEFT | Graphics.TOP);
			} else if (gameState.players[k].status == 32) {
				g.drawImage(stateIcons[2], labelPositions[k].x
						, labelPositions[k].y, Graphics.LEFT | Graphics.TOP);
			} else if (gameState.players[k].status == 64) {
				g.drawImage(stateIcons[3], labelPositions[k].x, labelPositions[k].y, Graphics.LEFT | Graphics.TOP);
			} 
		}

		// remaining card counts
		if (gameState.inProgress) {
			if (!receivingHistory) {
					for (int k = 0; k < 4; ++k) {
						// When hideOwnCount is set, the own seat shows two zero digits instead of
						// its real count.
						if (gameState.hideOwnCount && k == 1){
							g.drawImage(scoreDigits[0], scorePositions[k].x
									, scorePositions[k].y, Graphics.TOP | Graphics.LEFT);
							g.drawImage(scoreDigits[0], scorePositions[k].x + smallDigitWidth
									, scorePositions[k].y, Graphics.TOP | Graphics.LEFT);
						}else
						{
							// Draws the count as two digits, tens first: 27 cards draws
							// scoreDigits[2] and then scoreDigits[7] one digit width to the right.
							g.drawImage(scoreDigits[gameState.players[k].cardCount / 10], scorePositions[k].x
									, scorePositions[k].y, Graphics.TOP | Graphics.LEFT);
							g.drawImage(scoreDigits[gameState.players[k].cardCount % 10], scorePositions[k].x + smallDigitWidth
									, scorePositions[k].y, Graphics.TOP | Graphics.LEFT);
						}
						
					}
			}
		}
		if (highlightActive && !receivingHistory) {
			paintTimer(g);
		}

		// Chooses between the previous round (mode 2) and the current played cards (mode 1).
		if (this.chatScreen) {
			this.paintHands(g, 2);
		} else {
			this.paintHands(g, 1);
		}

		// The focus manager exists only after initUi, so the null check lets paint run before
		// setup.
		if (this.overlay != null) {
			this.overlay.paint(g);
		}
		if (waitingForPlayers) {
			drawToast(g, "等待其他玩家开始");
		}
		if (receivingHistory) {
			drawToast(g, "正在接收历史数据");
			// While history is loading nothing after this toast is drawn.
			return;
		}
		
		// Shown on even blinkTick values only, and blinkTick rises once per second, so the icon
		// flashes every other second.
		if (alertActive && (blinkTick % 2 == 0)) {	//闪烁
			g.drawImage(alertImage, 174, 4, (Graphics.TOP|Graphics.RIGHT));
		}
		if (readyFlag && readyImage != null && !waitingForPlayers) {
			g.drawImage(readyImage, 81, 95, Graphics.TOP | Graphics.LEFT);
		}
		this.paintHint(g);

		if (this.showingScores) {
			this.paintScores(g);
		}

	}

	/**
	 * Accumulates elapsed wall time and runs tickOnce once per whole second: a first call only
	 * anchors, then calls 700 ms and 600 ms later give 700 carried and then 1300, which is one
	 * tick with 300 carried; a 3500 ms gap runs three ticks and carries 500.
	 */
	public final void onTick(long l)
	{
		synchronized(timerLock){
			int i = 0;
			if(0L == lastTickTime)
	            lastTickTime = l;
	        long l1 = l - lastTickTime + tickRemainder;
	        lastTickTime = l;
	        if(l1 < 1000L)
	        {
	            tickRemainder = l1;
	            return;
	        }
	        i = (int)(l1 / 1000L);
	        tickRemainder = l1 % 1000L;
	        for(int j = 0; j < i; j++){
	           tickOnce();
	        }
        }
		
	}

	/**
	 * Called once per whole second under timerLock; blinking and hint expiry run even while the
	 * countdown is paused.
	 */
	private final void tickOnce() {
		if (alertActive) {	//闪烁
		    blinkTick++;
		    repaintRegion(2);
		}
		// Checked before the decrement: a hint set to 2 drops to 1 and then 0, and on the third
		// tick this branch repaints its area once and marks it -1.
		if (hintTicks == 0) {
		    repaintRegion(3); // 隐藏提示
		    hintTicks = -1;
		}
		if (hintTicks > 0) {
		    hintTicks--;
		}

		if(timerPaused)
		    return;
		secondsLeft--;
		if (highlightActive) {
			repaintRegion(1);
		}
		// Warning sound for each of the last ten seconds (10 down to 1) when it is this player's
		// turn.
		if(secondsLeft <= 10 && secondsLeft > 0 && turnState == 1)
		{
		    playSound(7);
		}
		// Restores 60 before calling onTimeout, so paintTimer hides the countdown until it is
		// reset.
		if(secondsLeft <= 0){
			secondsLeft = 60;
			gameState.onTimeout();
		}
	}

	/**
	 * Zeroing lastTickTime makes the next onTick re-anchor, so time spent before the reset never
	 * counts against the new countdown.
	 */
	public final void resetTimer(int i)
	{
	    synchronized(timerLock){
	    	lastTickTime = 0L;
	        tickRemainder = 0L;
	        secondsLeft = i;
	        timerPaused = false;
	    }
	}
	/**
	 * Pauses the countdown at the given value; onTick keeps running tickOnce for blinking and hint
	 * expiry.
	 */
	public final void stopTimer(int i)
	{
	    synchronized(timerLock){
	    	timerPaused = true;
	        secondsLeft = i;
	    }
	}
	
    /**
     * Own seat: two big digits at its timer rectangle, with negatives clamped to 0, e.g. 7 seconds
     * draws bigDigits[0] then bigDigits[7]; other seats: one frame at countPositions picked by
     * secondsLeft % 5, e.g. 13 seconds draws frame 3.
     */
    public final void paintTimer(Graphics graphics)
    {
        if(60 == secondsLeft)
            return;
        if(focusIndex < 0 || focusIndex > 3)
            return;
        int i = zones[focusIndex].x;
        int j = secondsLeft;
        if(j < 0)
            j = 0;
        if(focusIndex == 1)
        {
            graphics.drawImage(bigDigits[j / 10], i, zones[focusIndex].y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(bigDigits[j % 10], i + bigDigitWidth, zones[focusIndex].y, Graphics.TOP | Graphics.LEFT);
            return;
        } else
        {
            graphics.drawImage(smallDigits[j % 5], countPositions[focusIndex].x, countPositions[focusIndex].y, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

	/**
	 * Event 1 raises the blinking chat alert with sound unless the chat window is open; event 2
	 * records that the chat window was closed.
	 */
	public final void onSignal(int evt) {
		switch (evt) {
		case 1:
			if (!chatOpened){
				alertActive = true;
				repaintRegion(2);
				playSound(1);
			}
			break;
		case 2:
			chatOpened = false;
			break;
		default:
			break;
		}
	}
    
    public final void onStateChange(Object object, boolean flag)	{
	}

    /**
     * Central dispatcher: the source object decides the branch (a specific ImageButton, the card
     * panel, one of the two button bars, or a Card); the key handlers call it with event 1001 to
     * press a button, and event 1002 is ignored.
     */
    public final void onMenuAction(Object obj, int i)
    {
        int j = 0;
        if(1002 == i)
            return;
        if(obj instanceof ImageButton)
        {
            // Start: after the trusteeship and spectator checks, and only if sendReady succeeds,
            // shows the ready icon, hides the start button, waits for the other players, blocks
            // input, moves focus to the menu and reports the allow-watch setting.
            if(obj == cardButtons[0]) // 开始
            {
                if(checkTrusteeship()) {
                    return;
                }
                if(gameState.spectator)
                {
                	return;	// 观众不让出牌
                }
                if(!gameState.sendReady())
                    return;
                readyFlag = true;	// 显示准备图标
                setPassEnabled(false);
                waitingForPlayers = true;
                gameState.setInputEnabled(false);
                selectDefaultButton();
                gameState.sendAllowWatch(Util.settings.allowWatch);
                return;
            }

            // Pass: clears the card selection, then hides the buttons and shows the ready icon
            // before sending; if sendPlay returns false the buttons, icon and input come back so
            // the player can act again.
            if(obj == cardButtons[1]) // 过牌
            {
                if(checkTrusteeship()) {
                    return;
                }
                if(gameState.spectator)
                {
                	return;	// 不让出牌
                }
                if(turnState != 1)
                    return;
                // Set on both pass and play before sending, for GameState to read.
                gameState.playRequested = true;

                gameState.clearSelection();			
    			((Widget)cardButtons[2]).enabled = false;
                disableCardButtons();
                overlay.focus(cardGroup);
                readyFlag = true;	// 显示准备图标
                gameState.setInputEnabled(false);
                if (!gameState.sendPlay()){
                	// 出牌失败，恢复按钮
        			((Widget)cardButtons[2]).enabled = true;
                	enableCardButtons();
                	readyFlag = false;	//取消显示准备图标
                	gameState.setInputEnabled(true);	
                }
                return;                    
            }
            // Play: the selection must pass isSelectionValid and confirmPlay before any button
            // changes, so a rejected selection leaves the screen as it was; the selection is
            // cleared whether or not sending succeeds.
            if (obj == cardButtons[2]) // 出牌
            {
            	if (checkTrusteeship()){
            		return;
            	}
            	if(gameState.spectator){
            		return;	// 不让出牌
            	}
                if(turnState != 1) return;
                gameState.playRequested = true;
                if (!gameState.isSelectionValid()){
                	return;
                }
                if(!gameState.confirmPlay())
                    return;

    			((Widget) (cardButtons[2])).enabled = false;
                disableCardButtons();
                overlay.focus(cardGroup);
                readyFlag = true;	// 显示准备图标
                
                gameState.setInputEnabled(false);
                if (!gameState.sendPlay()){
                	// 出牌失败，恢复按钮
        			((Widget)cardButtons[2]).enabled = true;
        			enableCardButtons();
                	readyFlag = false;	//取消显示准备图标
                	gameState.setInputEnabled(true);	
                } 
				gameState.clearSelection();
                return;                    
            }                        
            if(obj == cardButtons[3]) // 提示
            {
                if(checkTrusteeship()) {
                    return;
                }
                if(gameState.spectator)
                {
                	return;	// 不让出牌
                }
                if(turnState != 1) return;
                gameState.showHint();
                return;                    
            }
            if(obj == menuButtons[0] ) // 游戏 ==>　返回
            {
                setMenuEnabled(false);
                return;
            }
            // With chat on, opening it clears the alert and its blink count and creates the
            // ChatWindow the first time; with chat off only an alert explains how to enable it.
            if (obj == menuButtons[1]) //游戏 ==> 聊天
            {
            	if (Util.settings.chatEnabled) {
            		chatOpened = true;
            		alertActive = false;
            		repaintRegion(2);
					if (null == chatWindow) {
						chatWindow = new ChatWindow(this, Util.app.display, connection);
					}
            		blinkTick = 0;
            		chatWindow.setVisible(true);
            		return;
            	}else {
            		MessageDialog dialog = new MessageDialog();
            		dialog.showAlert("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能.");
            		playSound(7);
            		return;
            	}		
            }
            if(obj == menuButtons[2] ) // 游戏 ==>　设置
            {
                showSettings();
                return;
            }
            if(obj == menuButtons[3] ) // 游戏 ==>　用户信息
            {
                // Lists the other three seats and then the own seat; detailed info for the own
                // seat is asked for only when not spectating.
                String tip = "上家：\n"+ Util.formatUser(gameState.players[0].userInfo, false)
                		+ "\n下家：\n"+ Util.formatUser(gameState.players[2].userInfo, false)
                		+ "\n对家：\n"+Util.formatUser(gameState.players[3].userInfo, false)
                		+ "\n本方：\n"+Util.formatUser(gameState.players[1].userInfo, !gameState.spectator)
                		+ "\n ";                                        				                    		                        
                // Server, room and table go in front only when all three are known; the table
                // index is shown counting from 1.
                if ((connection.room != null) && (connection.server != null)
                		&&(connection.table != -1)){
                	tip = "\n服务器："+connection.server + "\n房间："+connection.room+"\n桌号："+(connection.table+1)+"\n"+"\n"+tip;                    	
                }            
                MessageDialog dialog = new MessageDialog();
                // onDialogResult sends the user back to this screen when this dialog id answers
                // with result 31.
                dialog.showText("用户信息", tip + " ", this, 20060814, "返回",1);
                return;
            }
            if(obj == menuButtons[4] ) // 游戏 ==>　帮助
            {
                MessageDialog dialog = new MessageDialog();
                // Static help text whose shortcut list matches the keys handled in keyPressed and
                // keyReleased.
                dialog.showText("帮助", "打法规则：\n１、第一盘或双扣成功以后由服务器随机指定首家出牌方。其它由上一盘的第一名首先出牌，他可以出一张牌，也可以出几张牌，只要是正确的牌型就可以了。\n２、游戏者依次轮流出牌，后一家打出的牌必须比前一家打出的牌大，如没有可以弃权(Pass)。\n３、如果其他游戏者都Pass，则最后出牌的一方可以出新的牌型。\n４、重复２、３，直到某个游戏者手中牌全部出完。\n\n功能选项:\n\n返回：关闭系统菜单，返回游戏界面。 \n聊天室：可以同参与游戏的玩家聊天。\n设置： 游戏的功能设置。\n用户：查看玩家详细信息。\n帮助：游戏的使用方法。\n退出：退出到游戏大厅，游戏将会退出。\n\n星辰客服电话：\n000-00000000。\n\n星辰手机游戏主页：\nhttp://games.example。\n\n星辰客服信箱：\nsupport@games.example。\n快捷键：\n　0：开始\n　1：过牌\n　2：出牌\n　3：提示\n　6：进入聊天室\n　7：取消所有牌的选定\n　8：切换手中牌排序方式\n　9：游戏帮助\n　*：声音开关\n　#：聊天开关\n 左软键：唤醒／隐藏功能菜单。" + " ", this, 20060814, "返回",1);
                return;
            }
            // Uses one of three dialog ids, each handled in onDialogResult: 10 for spectators, 2
            // when no game is running (leave at once), 7 during a game (ask the server to leave).
            if(obj == menuButtons[5] ) // 游戏 ==>　退出
            {
                MessageDialog dialog;
                if(gameState.spectator)
                {
                    dialog = new MessageDialog();
                    dialog.showConfirm("提示", "您真的要退出旁观吗?", this, 10);
                    return;
                }
                if(!gameState.inProgress)
                {
                	dialog = new MessageDialog();
                	dialog.showConfirm("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?", this , 2);
                } else
                {
                	dialog = new MessageDialog();
                	dialog.showConfirm("提示", "游戏正在进行中，为了不影响其他人游戏请玩完这局再退出，如果你确实有急事要离开请按“是”托管退出。", this, 7);
                }
                selectDefaultButton();
                return;
            }
            if(obj == menuButtons[6] ) // 游戏 ==>　小旗
            {
                setMenuEnabled(true);
                return;
            }
            // Shows the previous round for 1.5 seconds by forcing a synchronous repaint, sleeping
            // on the calling thread, then repainting back; that thread is blocked for the whole
            // pause.
            if(obj == menuButtons[7])
            {
                chatScreen = true;
                repaintRegion(0);
                serviceRepaints();
                try
                {
                    Thread.sleep(1500L);
                }
                catch(Exception exception)
                {
                }
                chatScreen = false;
                repaintRegion(0);
                serviceRepaints();
                return;
            }
            if(obj == menuButtons[8])
            {
                showingScores = true;
                repaint();
                return;
            }
            // Asks GameState to flip the trustee mode; the button image is swapped separately in
            // updateTrusteeButton.
            if(obj == menuButtons[9]) // 托管按钮
            {
            	gameState.setTrustee(!trusteeMode, false);
            	return;
            }            
        } else
        if(obj == cardGroup)
        {
            // Event 1050 moves focus to the first usable card button, falling back to the menu if
            // there is none; 1051 goes to the menu directly.
            if(1050 == i)
            {
                if(!selectPlayableCard())
                {
                    selectDefaultButton();
                    return;
                }
            } else
            if(1051 == i)
            {
                selectDefaultButton();
                return;
            }
        } else
        if(obj == actionMenu)
        {
            if(gameState.spectator)
                return;
            // Works out whether any hand card and any card button can take focus; these two facts
            // decide where complete and cancel events send the focus.
            for(int k = 0; k < gameState.handCards.length; k++)
            {
                if(!gameState.handCards[k].isFocusable())
                    continue;
                j = 1;
                break;
            }

            int i1 = 0;
            for(int l = 0; l < cardButtons.length; l++)
            {
                if(!cardButtons[l].isFocusable())
                    continue;
                i1 = 1;
                break;
            }

            if(Widget.ACTION_COMPLETE == i)
            {
                if(j != 0)
                {
                    setMenuEnabled(false);
                    overlay.focus(cardGroup);
                } else
                {
                    selectPlayableCard();
                }
            } else
            if(Widget.ACTION_CANCEL == i)
            {
                if(i1 != 0)
                    selectPlayableCard();
                else
                if(j != 0)
                {
                    setMenuEnabled(false);
                    overlay.focus(cardGroup);
                }
            }
            // The trailing else belongs to this outer if, so the hint is cleared whenever focus is
            // not on the action bar or the event is of another kind.
            if(overlay.getFocused() == actionMenu && (Widget.ACTION_COMPLETE == i || Widget.ACTION_CANCEL == i || Widget.ACTION_FOCUS_CHANGED == i || Widget.ACTION_SELECTION_CHANGED == i))
                if(actionMenu.getFocused() == menuButtons[7])
                {
                    hintText = "查看上轮";
                    // Shown for two ticks; tickOnce counts it down and erases it.
                    hintTicks = 2;
                } else
                if(actionMenu.getFocused() == menuButtons[8])
                {
                    hintText = "查看比分";
                    hintTicks = 2;
                } else
                if(actionMenu.getFocused() == menuButtons[9])
                {
                    if(trusteeMode)
                        hintText = "解除托管";
                    else
                        hintText = "托管游戏";
                    hintTicks = 2;
                } else
                {
                    hintText = null;
                }
            else
                hintText = null;
            repaintRegion(0);
            return;
        } else
        if(obj == handMenu)
        {
            // Cancel returns focus to the hand if any card can take it, otherwise to the menu;
            // complete always goes to the menu.
            boolean flag = false;
            for(int j1 = 0; j1 < gameState.handCards.length; j1++)
            {
                if(!gameState.handCards[j1].isFocusable())
                    continue;
                flag = true;
                break;
            }

            if(Widget.ACTION_CANCEL == i)
            {
                if(flag)
                    overlay.focus(cardGroup);
                else
                    selectDefaultButton();
            } else
            if(Widget.ACTION_COMPLETE == i)
                selectDefaultButton();
        } else
        if(obj instanceof Card && !gameState.spectator)
        {
            ((Widget)cardButtons[2]).enabled = gameState.isSelectionValid();
            repaintRegion(0);
        }
    }

    /**
     * Status 32 on the own seat blocks every play action with an alert and a warning sound;
     * returns whether it blocked.
     */
    public final boolean checkTrusteeship()
    {
    	boolean flag = (gameState.players[1].status == 32);
        if(flag)
        {
            MessageDialog dialog = new MessageDialog();
            dialog.showAlert("提示", "您正处于服务器托管状态中，请先解除托管再进行操作！");
            playSound(7);
        }
        return flag;
    }

    /**
     * OK applies the settings only when it comes from the settings form; cancel returns to the
     * table without applying anything.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            if(displayable == settingsForm)
            {
                applySettings();
                display.setCurrent(this);
                return;
            }
        } else
        if(command == cancelCommand) {
            display.setCurrent(this);
        }
    }
	
	/**
	 * Dialog 2 or 10 with YES leaves for the lobby; 7 with YES asks the server to leave and shows
	 * progress; 8 and 9 request trusteeship on (1) or off (0); other answers return to this
	 * screen, except dialog 10 with a result other than YES or NO, which does nothing.
	 */
	public final void onDialogResult(int result, int dialogId) {
		if(dialogId == 2)
		{
			if(result == MessageDialog.YES)
			{
				exitToLobby(true);
				return;
			}
			Util.app.display.setCurrent(this);
			return;
		}
		if(dialogId == 7)
		{
			if(result == MessageDialog.YES)
			{
				gameState.requestExit();
				Util.showProgress("正在等待服务器处理退出请求，请稍候...");
				return;
			}
			Util.app.display.setCurrent(this);
			return;
		}
		if(dialogId == 8)	//托管处理
		{
			if(result == MessageDialog.YES)
			{
				gameState.requestTrustee(1);
			}
			Util.app.display.setCurrent(this);
			return;
		}
		if(dialogId == 9)	//解除托管
		{
			if(result == MessageDialog.YES)
			{
				gameState.requestTrustee(0);
			}
			Util.app.display.setCurrent(this);
			return;
		}
		if(dialogId == 10)
		{
			if(result == MessageDialog.YES)
			{
				exitToLobby(true);
				return;
			}
			if(result == MessageDialog.NO)
			{
				Util.app.display.setCurrent(this);
				return;
			}
		} else if(dialogId == 20060814 && result == 31)
		{
			Util.app.display.setCurrent(this);
			return;
		}
    }
    
    /**
     * Leaves the game before the message appears, so the dialog returns to the lobby connection
     * rather than this screen.
     */
    public final void showMessage(String s)
    {
        exitToLobby(true);
        MessageDialog dialog;
        (dialog = new MessageDialog()).showMessage("提示", s,connection);
    }
	public final void updateTrusteeButton(boolean flag)	{
		// Rows 0 to 2 of the icon sheet belong to buttons 7 to 9 at creation, so row 2 is the
		// trustee button's default and row 3 its alternate look.
		int i = flag?3:2;
		menuButtons[9].setImages(menuIconImages[i][0], menuIconImages[i][1], null, menuIconImages[i][2]);
		menuButtons[9].refresh();
	}
	
    /**
     * Under the GameState lock, loads the game, rejects a player count outside 1..4, rebuilds or
     * resets the UI and zeroes all scores; only then does the connection see the game.
     */
    public final boolean tryStartGame(GameMessage message)
    {
    	synchronized(gameState)
    	{
            receivingHistory = false;
            int count = gameState.loadGame(message);
            if(count <= 0 || count > 4)
            	return false;	
            boolean result = initUi();
            if (result) {
                for (int i = 0; i < 4; ++i) {
                	gameState.players[i].totalScore = 0;	//总分
                	gameState.roundScores[i] = 0;	//本局分
                }
            }else
            	return false;	
    	}
        connection.game = gameState;
        // The chat window is created here only when chat is enabled; otherwise the chat menu item
        // creates it later.
        if(Util.settings.chatEnabled && chatWindow == null)
        {
            chatWindow = new ChatWindow(this, Util.app.display, connection);
        }
        return true;
    }   


	/**
	 * Focuses the flag button when the menu is closed, or the first menu button when it is open.
	 */
	public final void selectDefaultButton() {
		if(((Widget) menuButtons[6]).visible){
			actionMenu.focus(menuButtons[6]);
		}
		else if(((Widget) menuButtons[0]).visible){
			actionMenu.focus(menuButtons[0]);
		}
	}
	
    /**
     * The block guarded by resourcesLoaded builds widgets and layout once; everything after it
     * resets per-game state on every call. Returns false if loading the images threw.
     */
    public final boolean initUi()
    {
    	boolean result = true;
        if(!resourcesLoaded)
        {
        	try{
            	loadResources();
            } catch(Exception exception){
            	result = false;
            }
            
        	// One scratch rectangle is reset and passed to each widget constructor in turn.
        	Rect zone = new Rect(0,0);
            overlay = new FocusManager(this);	//总体覆盖层
            zone.set(0, 0, 176, 204);
            // The hand panel holds 27 cards, and handCards is made to share the panel's item array
            // so GameState and the panel see the same Card objects.
            cardGroup = new CardPanel(zone, 27);
            cardGroup.capacity = 27;
            cardGroup.opaque = false;
            cardGroup.setListener(this);
            this.gameState.handCards = cardGroup.items;

            int x = 0;
            // Cards start side by side and hidden; layoutHand sets their real positions once a
            // hand is dealt.
            for(int i = 0; i < gameState.handCards.length; i++)
            {
                zone.set(x, 0, cardFaceWidth, cardFaceHeight);
                gameState.handCards[i].init(108, zone, true);
                (((Widget)(gameState.handCards[i]))).visible = false;
                gameState.handCards[i].setListener(this);
                cardGroup.add(gameState.handCards[i]);
                x=x+cardFaceWidth;
            }

            // Preallocates 4 seats by 27 cards for the current trick and for the previous round so
            // painting never allocates.
            gameState.playedCards = new Card[4][27];
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 27; j++)
                    gameState.playedCards[i][j] = new Card(this);

            }

            gameState.lastRoundCards = new Card[4][27];
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 27; j++)
                    gameState.lastRoundCards[i][j] = new Card(this);

            }

            zone.set(0, 204 - buttonHeight, 176, buttonHeight);
            actionMenu = new ButtonBar(zone);
            actionMenu.opaque = false;
            actionMenu.setListener(this);
            //创建游戏按钮
            menuButtons = new ImageButton[10];
            // Six menu buttons, 29 pixels wide each, along the bottom edge at x 0, 29, 58, 87, 116
            // and 145, hidden until the menu opens.
            for(int k = 0; k < 6; k++)
            {
                zone.x = k * 29;
                zone.y = 204 - buttonHeight;
                zone.width = 29;
                zone.height = buttonHeight;
                menuButtons[k] = new ImageButton(zone);
                menuButtons[k].setImages(buttonImages[k][0], buttonImages[k][1], null, null);
                (((Widget)(menuButtons[k]))).visible = false;
                actionMenu.add(menuButtons[k]);
            }

			// The flag button sits in the bottom-left corner, visible and enabled; it opens the
			// menu.
			zone.set(2, 204 - flagHeight - 2, flagWidth, flagHeight);
			menuButtons[6] = new ImageButton(zone);
			menuButtons[6].setImages(flagImages[1], flagImages[0], flagImages[1], null);
			((Widget) menuButtons[6]).visible = true;
			((Widget) menuButtons[6]).enabled = true;
			actionMenu.add(menuButtons[6]);
			
            for(int l = 0; l < 3; l++)
            {
                // Three icon buttons right-aligned with 2-pixel gaps: with 20-pixel icons they
                // start at x 110, 132 and 154.
                zone.set((176 - (menuIconWidth + 2) * 3) + l * (menuIconWidth + 2), 204 - menuIconHeight - 2, menuIconWidth, menuIconHeight);
                menuButtons[7 + l] = new ImageButton(zone);
                menuButtons[7 + l].setImages(menuIconImages[l][0], menuIconImages[l][1], null, menuIconImages[l][2]);
                (((Widget)(menuButtons[7 + l]))).enabled = false;
                (((Widget)(menuButtons[7 + l]))).visible = true;
                actionMenu.add(menuButtons[7 + l]);
            }
            
            handMenu = new ButtonBar(zone);
            handMenu.opaque = false;
            handMenu.setListener(this);
            // Card buttons are created without bounds; their positions are set further down once
            // the seat layout is known.
            cardButtons = new ImageButton[4];
            for(int j1 = 0; j1 < cardButtons.length; j1++)
            {
                cardButtons[j1] = new ImageButton();
                cardButtons[j1].setImages(cardImages[j1][0], cardImages[j1][1], null, cardImages[j1][2]);
                (((Widget)(cardButtons[j1]))).visible = false;
                handMenu.add(cardButtons[j1]);
            }

            seatPositions = new Rect[4];
            // Seat 3 centered at the top, seat 1 centered at the bottom, seats 0 and 2 at the
            // right and left edges at the same height below the top seat's played cards and timer.
            seatPositions[3] = new Rect((176 - tileWidth) / 2, 5);
            seatPositions[1] = new Rect((176 - tileWidth) / 2, 204 - tileHeight);
            seatPositions[0] = new Rect(176 - tileWidth, (seatPositions[3].y + tileHeight + cardFaceHeight + timerDigitHeight)+offsetY);	
            seatPositions[2] = new Rect(0, (seatPositions[3].y + tileHeight + cardFaceHeight + timerDigitHeight)+offsetY);

            //计分栏位置
            scorePositions = new Rect[4];
            scorePositions[0] = new Rect((176 - smallDigitWidth * 2 - 2), seatPositions[0].y-smallDigitHeight - 2 , smallDigitWidth * 2, smallDigitHeight);
            scorePositions[2] = new Rect(seatPositions[2].x, seatPositions[2].y-smallDigitHeight - 2 , smallDigitWidth * 2, smallDigitHeight);
            scorePositions[1] = new Rect(seatPositions[1].x+tileWidth + 2, (204- smallDigitHeight) - 2 , smallDigitWidth * 2, smallDigitHeight);
            scorePositions[3] = new Rect(seatPositions[3].x+tileWidth + 2, seatPositions[3].y + 2 , smallDigitWidth * 2, smallDigitHeight);

            //头像状态标志
            labelPositions = new Rect[4];
            labelPositions[2] = new Rect(seatPositions[2].x + tileWidth -8 , seatPositions[0].y + tileHeight - 8);
            labelPositions[1] = new Rect(seatPositions[1].x-2, seatPositions[1].y + tileHeight - 8);
            labelPositions[0] = new Rect(seatPositions[0].x-2, seatPositions[2].y + tileHeight - 8);
            labelPositions[3] = new Rect(seatPositions[3].x-2, seatPositions[3].y + tileHeight - 8);

            //头像区域
            zones[2] = new Rect(seatPositions[2].x + 2, seatPositions[2].y + tileHeight + 2, bigDigitWidth * 2, bigDigitHeight);
            zones[0] = new Rect(seatPositions[0].x - 2, seatPositions[0].y + tileHeight + 2, bigDigitWidth * 2, bigDigitHeight);
            zones[1] = new Rect(seatPositions[1].x - bigDigitWidth * 2 - 2, 204 - bigDigitHeight - 2, bigDigitWidth * 2, bigDigitHeight);
            zones[3] = new Rect(seatPositions[3].x - bigDigitWidth * 2 - 2, seatPositions[3].y + 2, bigDigitWidth * 2, bigDigitHeight);

            //倒计时区域
            countPositions = new Rect[4];
            countPositions[2] = new Rect(seatPositions[2].x + 2, seatPositions[0].y + tileHeight+ 2, timerDigitWidth, timerDigitHeight);
            countPositions[0] = new Rect(seatPositions[0].x - 6, seatPositions[2].y + tileHeight+ 2, timerDigitWidth, timerDigitHeight);
            countPositions[3] = new Rect(seatPositions[3].x - timerDigitWidth - 2, seatPositions[3].y - 5, timerDigitWidth, timerDigitHeight);
            countPositions[1] = new Rect(seatPositions[1].x - timerDigitWidth - 2, seatPositions[1].y, timerDigitWidth, timerDigitHeight);

            // Marker x values center selectImage within each seat's half of the screen; the right
            // half starts at x 88.
            int k1 = selectImage.getWidth();
            //右方
            cardX[0] = 88 + (88 - tileWidth - k1) / 2;
            cardY[0] = seatPositions[0].y-3;
            //下方
            cardX[1] = (176 - k1) / 2;
            cardY[1] = seatPositions[1].y - cardFaceHeight * 3 - handOffset;
            //左方
            cardX[2] = seatPositions[2].x + tileWidth + (88 - seatPositions[2].x - tileWidth - k1) / 2;
            cardY[2] = seatPositions[2].y-3;

            cardX[3] = (176 - k1) / 2;
            cardY[3] = seatPositions[3].y + tileHeight + 3;

            // The start button is centered alone; pass, play and hint form a centered row of three
            // on the same y. With 40-pixel buttons start is at x 68 and the row at 28, 68 and 108.
            int l1 = cardWidth;
            int j2 = cardHeight;
            int l2 = seatPositions[1].y - cardFaceHeight * 3 - handOffset;
            zone.set((176 - l1) / 2, l2, l1, j2);
            cardButtons[0].setBounds(zone);
            int x2 = (176 - l1 * 3) / 2;
            zone.set(x2, l2, l1, j2);
            for(int k2 = 1; k2 <= 3; k2++)
            {
                zone.set(x2, l2, l1, j2);
                cardButtons[k2].setBounds(zone);
                x2 = x2 + l1;
            }
            overlay.add(handMenu);
            overlay.add(cardGroup);
            overlay.add(actionMenu);
            okCommand = new Command("确定", 4, 1);
            cancelCommand = new Command("取消", 4, 2);
            resourcesLoaded = true;
        }
        int i = 0;
        // Everything from here runs on every initUi call, readying the existing widgets for a new
        // game.
        gameState.players[1].allowWatch = Util.settings.allowWatch?1:0;	//本方是否允许旁观	
        for(i = 0; i < 27; i++)
        {
            (((Widget)(gameState.handCards[i]))).visible = false;
            gameState.handCards[i].setSelected(false);
        }

        for(i = 0; i < 4; i++)
        {
            gameState.players[i].playedCount = 0;
        }

        gameState.inProgress = false;
        hintText = null;
        hintTicks = 0;
        disableCardButtons();
        for(i = 0; i < 6; i++)	//false
        {
            (((Widget) (menuButtons[i]))).visible = false;
            (((Widget) (menuButtons[i]))).enabled = false;
        }

        (((Widget) (menuButtons[6]))).visible = true;
        (((Widget) (menuButtons[6]))).enabled = true;
        for(i = 0; i < 3 ; i++)
        {
            (((Widget) (menuButtons[7 + i]))).enabled = true;
            (((Widget) (menuButtons[7 + i]))).visible = true;
        }
	    (((Widget) (menuButtons[9]))).enabled = false;     
          
        if(!gameState.spectator)	//自己不是旁观者
        {
            setPassEnabled(true);
            ((Widget) (cardButtons[2])).enabled = false;
            handMenu.focus(cardButtons[0]);
        }      
        // A fresh game for a player gives the turn to the own seat; restored games keep the turn
        // they had, and spectators only get the menu focus with the start button hidden.
        if(!gameState.spectator && !gameState.restored)
        {
        	gameState.setTurn(1);
            turnState = 1;
        } else
        if(gameState.spectator)	//自己是旁观者
        {	
        	selectDefaultButton();
            setPassEnabled(false);	//开始按钮失效
        }
        clearSelectedFlags();
        clearChosenFlags();
        gameState.spectatorSound = false;
        gameState.hintIndex = 0;
        chatScreen = false;
        gameState.resetRound();
        waitingForPlayers = false;
		trusteeMode = false;
		pendingAction = 0;
        alertActive = false;
        readyFlag = false;
        blinkTick = 0;
        gameState.hideOwnCount = false;
        this.updateTrusteeButton(false);
        gameState.resultShown = false;
        showingScores = false;
        
        return result;
    }

    public final void clearSelectedFlags()
    {
        for(int i = 0; i < 4; i++)
            selectedFlags[i] = false;

    }

    public final void clearChosenFlags()
    {
        for(int i = 0; i < 4; i++)
            chosenFlags[i] = false;

    }
	
    /**
     * Places the first i hand cards from the last one leftward, overlapping by 3 pixels, up to 14
     * per row. With 15-pixel cards and i = 10, x starts at 176 - (176 - 120)/2 - 15 = 133 and
     * steps by 12; with i = 20 the last 14 cards form the bottom row, and after card 6 the
     * remaining six are re-centered one card height higher. Selected cards sit 6 pixels higher.
     */
    public final void layoutHand(int i)
    {
        int j = i;
        int i1 = 204 - tileHeight - cardFaceHeight - 2;
        int x = 176 - (176 - 14 * (cardFaceWidth - 3)) / 2 - cardFaceWidth;
        if(i < 14)
            x = 176 - (176 - i * (cardFaceWidth - 3)) / 2 - cardFaceWidth;
        for(int k1 = j - 1; k1 > -1; k1--)
        {
            // selected cards are raised
            if(gameState.handCards[k1].selected)
                gameState.handCards[k1].setPosition(x, i1 - 6);
            else
                gameState.handCards[k1].setPosition(x, i1);
            x = x - (cardFaceWidth - 3);
            if(k1 != j - 14)
                continue;
            x = 176 - (176 - k1 * (cardFaceWidth - 3)) / 2 - cardFaceWidth;
            i1 -= cardFaceHeight;
        }

        cardGroup.layoutItems();
    }
    
    /**
     * Mode 1 draws each seat's current played cards (playedCount) with selectedFlags; mode 2 draws
     * the previous round (lastRoundCounts) with chosenFlags. Rows are centered with a step of
     * cardFaceWidth - 4 and clamped inside the seat's area.
     */
    public final void paintHands(Graphics graphics, int i)
    {
        int k = -1;
        boolean aflag[] = {
            false, false, false,false
        };
        for(int l = 0; l < 4; l++)
        {
            if(i == 1)
            {
                k = gameState.players[l].playedCount;
                aflag = selectedFlags;
            } else
            if(i == 2)
            {
                k = gameState.lastRoundCounts[l];
                aflag = chosenFlags;
            }
            // The marker is drawn even for seats with no cards in the trick, but not for an empty
            // hand or the own seat while its count is hidden.
            if(aflag[l] && !(gameState.hideOwnCount && l == 1) && gameState.players[l].cardCount != 0) {
				graphics.drawImage(selectImage, cardX[l], cardY[l], Graphics.TOP | Graphics.LEFT);
            }
            if(k == 0)
                continue;
            int j;
            int i1;
            switch(l)
            {
            case 0:
                j = 88 + (88 - tileWidth - (cardFaceWidth - 4) * k) / 2;
                i1 = seatPositions[0].y-3;
                if(j < 88)
                    j = 88;
                break;
            case 1:
                j = (176 - (cardFaceWidth - 4) * k) / 2;
                if(j < 0)
                    j = 0;
                i1 = seatPositions[1].y - cardFaceHeight * 3 - handOffset;
                break;
            case 2:
                j = seatPositions[2].x + tileWidth + (88 - seatPositions[2].x - tileWidth - (cardFaceWidth - 4) * k) / 2;
                if(j < seatPositions[2].x + tileWidth)
                    j = seatPositions[2].x + tileWidth;
                i1 = seatPositions[2].y - 3;
                break;
            default:
                j = (176 - (cardFaceWidth - 4) * k) / 2;
                if(j < 0)
                    j = 0;
                i1 = seatPositions[3].y + tileHeight + 3;
                break;
            }
            int x = j;
            for(int i2 = 0; i2 < k; i2++)
            {
                // wrap to a new row
                if(l == 2){
                	if((x + cardFaceWidth) > 88)
                    {
                        x = j;
                        i1+=cardFaceHeight / 2;
                    }
	            }
                else if((x + cardFaceWidth) > (176 - tileWidth))
                {
                    x = j;
                    i1+=cardFaceHeight / 2;
                }
                if(i == 1)
                {
                    gameState.playedCards[l][i2].setPosition(x, i1);
                    (((Widget)(gameState.playedCards[l][i2]))).visible = true;
                    gameState.playedCards[l][i2].paint(graphics);
                } else
                if(i == 2)
                {
                    gameState.lastRoundCards[l][i2].setPosition(x, i1);
                    (((Widget)(gameState.lastRoundCards[l][i2]))).visible = true;
                    gameState.lastRoundCards[l][i2].paint(graphics);
                }
                x = x + cardFaceWidth - 4;
            }

        }

    }
	
    /**
     * Closes the menu and focuses the first card button that can take focus; returns false,
     * leaving focus alone, when none can.
     */
    private final boolean selectPlayableCard()
    {
        setMenuEnabled(false);
        boolean flag = false;
        int i = 0;
        do
        {
            if(i >= cardButtons.length)
                break;
            if(cardButtons[i].isFocusable())
            {
                flag = true;
                break;
            }
            i++;
        } while(true);
        if(!flag)
        {
            return false;
        } else
        {
            handMenu.focus(cardButtons[i]);
            return true;
        }
    }
	
    /**
     * Opening shows and enables buttons 0 to 5 and hides 6 to 9; closing does the reverse. The
     * swap is skipped when button 0 already matches, but the focus and the flag visibility are set
     * every time.
     */
    public final void setMenuEnabled(boolean flag)
    {
        hintText = null;
       
        if(((Widget) (menuButtons[0])).visible != flag)
        {
        	for(int i = 0; i < 6; i++)
        	{
	            ((Widget) menuButtons[i]).visible = flag;
	            ((Widget) menuButtons[i]).enabled = flag;
        	}
	            for(int j = 6; j < 10; j++){
	            	((Widget) menuButtons[j]).visible = !flag;
	            	// Spectators get the trustee button disabled whenever the menu toggles.
	            	if (gameState.spectator && j == 9){
	            		(((Widget) (menuButtons[9]))).enabled = false; // 旁观者不能托管
	            	}
	        }            	
        }

        actionMenu.clearFocus();
       
        if(!flag)
        {
            actionMenu.focus(menuButtons[6]);
        } else
        {
            actionMenu.focus(menuButtons[0]);
        }

        ((Widget) menuButtons[6]).visible = !flag;// 小旗显示的反数
        repaintRegion(0);
    }
	/**
	 * The form is built once; the allow-watch option is removed and added again on each opening,
	 * so only non-spectators see it. ChoiceGroup types 2 and 1 are the MIDP multiple and exclusive
	 * kinds.
	 */
	private final void showSettings()
    {
        String soundStrs[] = {
                "开启声音提示","屏蔽聊天消息","允许旁观"};
        String sortStrs[] = {
                "按牌大小排序","按牌类型排序"         
        };
        if(null == settingsForm)
        {
            settingsForm = new Form("游戏设置");
            soundChoices = new ChoiceGroup(null, 2, soundStrs, null);
            settingsForm.append(soundChoices);
            sortChoices = new ChoiceGroup(null, 1, sortStrs, null);
            settingsForm.append(sortChoices);
            ((Displayable) (settingsForm)).addCommand(cancelCommand);
            ((Displayable) (settingsForm)).addCommand(okCommand);
            ((Displayable) (settingsForm)).setCommandListener(this);
        }
        // A size above 2 means the allow-watch entry from the previous opening is still there at
        // index 2.
        if(soundChoices.size() > soundStrs.length - 1)
            soundChoices.delete(soundStrs.length - 1);
        if(!gameState.spectator)	//自己不是旁观者
            soundChoices.append("允许旁观", null);
        
       
        soundChoices.setSelectedIndex(0, Sound.enabled);
        soundChoices.setSelectedIndex(1, !Util.settings.chatEnabled);
        
        if(!gameState.spectator)	//自己不是旁观者
            soundChoices.setSelectedIndex(soundStrs.length - 1, Util.settings.allowWatch);
        // Sort mode 0 maps to the second option and mode 1 to the first; applySettings uses the
        // inverse mapping.
        if(gameState.sortMode == 0)
            sortChoices.setSelectedIndex(1, true);
        else if(gameState.sortMode == 1)
            sortChoices.setSelectedIndex(0, true);
        display.setCurrent(settingsForm);
    }
    /**
     * Reads the form back into the settings: the second box means muted chat so its value is
     * inverted, a changed sort re-sorts and re-lays out the hand, and allow-watch is sent to the
     * server only when it changed.
     */
    private final void applySettings()
    {
        Sound.enabled = soundChoices.isSelected(0);
        boolean flag = !soundChoices.isSelected(1);
        if(Util.settings.chatEnabled != flag)
        {
            Util.settings.chatEnabled = flag;
            if(!flag)
                alertActive = false;
            connection.setChatEnabled(flag);
        }
        int i;
        switch(sortChoices.getSelectedIndex())
        {
        case 0: // '\0'
            i = 1;
            break;

        case 1: // '\001'
            i = 0;
            break;

        default:
            i = 0;
            break;
        }
        if(i != gameState.sortMode)
        {
            gameState.sortMode = i;
        	gameState.sortHand(gameState.players[1].cardCount);
            layoutHand(gameState.players[1].cardCount);
            repaintRegion(0);
        }
        if(!gameState.spectator && soundChoices.size() > 2)	//自己不是旁观者，并且选择框数目大于2
        {
            boolean flag1 = soundChoices.isSelected(2);
            if(Util.settings.allowWatch != flag1)
            {
                Util.settings.allowWatch = flag1;
	            if(!gameState.spectator)
	            {
	            	gameState.players[1].allowWatch = flag1?1:0;
	                gameState.sendAllowWatch(flag1);
	            }
            }
        }
    }
	
    /**
     * Region 0 is the whole screen, 1 a 40x40 box at the current seat's timer, 2 the 40x40
     * top-right alert corner, and 3 the hint bubble, using the same geometry as paintHint.
     */
    public final void repaintRegion(int i)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        switch(i)
        {
        case 1: // '\001'
            if(focusIndex < 0 || focusIndex >= 4)
                return;
            if(focusIndex == 1){
                k = zones[focusIndex].x;
                j = zones[focusIndex].y;
                l = 40;
                i1 = 40;
            }
            else{
            	k = countPositions[focusIndex].x;
            	j = countPositions[focusIndex].y;
                l = 40;
                i1 = 40;
            }
            break;

        case 2: // '\002'
            k = 136;
            j = 4;
            l = 40;
            i1 = 40;
            break;

        case 3: // '\003'
            // Width of a fixed four-character sample plus 5, the same bubble size paintHint draws.
            l = Ui.font.stringWidth("\u4E00\u4E8C\u4E09\u56DB") + 5;
            i1 = Ui.fontHeight + 4;
            j = 204 - i1 - menuIconHeight ;
            k = 176 - l - 10;
            break;

        case 0: // '\0'
        default:
            k = 0;
            j = 0;
            l = 176;
            i1 = 204;
            break;
        }
        repaint(k, j, l, i1);
    }

    /**
     * Shows or hides the start button (cardButtons[0]) and redraws the screen.
     */
    public final void setPassEnabled(boolean flag)
    {
        ((Widget) (cardButtons[0])).visible = flag;
        repaintRegion(0);
    }

    /**
     * Hides pass, play and hint; each stays enabled, but hidden buttons are skipped by the key
     * shortcuts.
     */
    public final void disableCardButtons()
    {
        ((Widget) (cardButtons[1])).visible = false;
        ((Widget) (cardButtons[2])).visible = false;
        ((Widget) (cardButtons[3])).visible = false;
    }

    public final void enableCardButtons()
    {
        ((Widget) (cardButtons[1])).visible = true;
        ((Widget) (cardButtons[2])).visible = true;
        ((Widget) (cardButtons[3])).visible = true;
        // Showing the buttons again also drops the own seat's marker.
        selectedFlags[1] = false;
    }

    /**
     * Bubble sized for four characters above the icon buttons at the bottom right; drawn only
     * while hintTicks is positive.
     */
    private final void paintHint(Graphics graphics)
    {
        int l = Ui.font.stringWidth("\u4E00\u4E8C\u4E09\u56DB") + 5;
        int i1 = Ui.fontHeight + 4;
        int j1 = 204 - i1 - menuIconHeight ;
        int k1 = 176 - l - 10;
        if(hintText == null || hintTicks <= 0)
            return;
        graphics.setColor(0);
        graphics.fillRoundRect(k1, j1, l, i1, 5, 20);
        graphics.setColor(0x69EA);
        graphics.fillRoundRect(k1 + 1, j1 + 1, l - 2, i1 - 2, 5, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(hintText, k1 + 3, j1 + 1, 20);
    }
    /**
     * Score panel five font lines high, vertically centered; columns at 40 + s*174/5 give x 40,
     * 74, 109 and 144, under the seat labels at 40, 75, 110 and 145.
     */
    private final void paintScores(Graphics graphics)
    {

        int j = (204 - Ui.fontHeight*(5) )/2;
        int k = (Ui.fontHeight*(5) );
        drawLabel(1, j, 174, k, 4, "计分", graphics);
        graphics.setColor(255);
        graphics.drawString("本轮", 6, j + Ui.fontHeight + 5 + 5, 20);
        graphics.drawString("累计", 6, j + 2 * (Ui.fontHeight + 5) + 5, 20);

        graphics.drawString("右", 40, j + 5, 20);
        graphics.drawString("下", 75, j + 5, 20);
        graphics.drawString("左", 110, j + 5, 20);
        graphics.drawString("上", 145, j + 5, 20);
        graphics.setStrokeStyle(1);
        graphics.setColor(0xff0000);
        graphics.drawLine(6, j + Ui.fontHeight + 7, 165, j + Ui.fontHeight + 7);

        graphics.drawLine(35, j + 5, 35, j + k - 5);
        
        graphics.setStrokeStyle(0);
        graphics.setColor(0xff0000);
        for(int s = 0; s < 4; s++) {
            graphics.drawString(gameState.roundScores[s] + "", 40 + s * 174 / 5, j + Ui.fontHeight + 5 + 5, 20);
            graphics.drawString(gameState.players[s].totalScore + "", 40 + s * 174 / 5, j + 2 * (Ui.fontHeight + 5) + 5, 20);
        }
    }


    /**
     * Framed panel: outer border and fill, then an inner border and fill inset by i1 pixels, with
     * the title 5 pixels in from the top-left corner.
     */
    private final void drawLabel(int i, int j, int k, int l, int i1, String s, Graphics graphics)
    {
        graphics.setColor(0x6D6558);
        graphics.drawRoundRect(i, j, k, l, 10, 10);
        graphics.setColor(0x6699FF);
        graphics.fillRoundRect(i + 1, j + 1, k - 1, l - 1, 10, 10);
        graphics.setColor(0x524A40);
        graphics.drawRoundRect(i + i1, j + i1, k - 2 * i1, l - 2 * i1, 10, 10);
        graphics.setColor(0xF8F1DB);
        graphics.fillRoundRect(i + 1 + i1, j + 1 + i1, k - (2 * i1 + 1), l - (2 * i1 + 1), 10, 10);
        graphics.setColor(255);
        graphics.drawString(s, i + 5, j + 5, 20);
    }

    /**
     * Centered box padded 6 pixels on each side and 4 above and below the text.
     */
    private final void drawToast(Graphics g, String s)
    {
        int i = Ui.font.stringWidth(s);
        g.setColor(0xe0e0f0);
        g.fillRoundRect((176 - i - 12) / 2, (204 - Ui.fontHeight - 8) / 2, i + 12, Ui.fontHeight + 8, 8, 8);
        g.setColor(0);
        g.drawRoundRect((176 - i - 12) / 2, (204 - Ui.fontHeight - 8) / 2, i + 12, Ui.fontHeight + 8, 8, 8);
        g.drawString(s, (176 - i - 12) / 2 + 6, (204 - Ui.fontHeight - 8) / 2 + 4, 20);
    }
    /**
     * Spectators hear sounds only when spectatorSound is set.
     */
    public final void playSound(int soundId)
    {
        if(gameState.spectator && !gameState.spectatorSound)
            return;
        Util.playSound(soundId);
    }
    
    /**
     * If the countdown was highlighted, clears the highlight and repaints both the old and the new
     * seat's timer area; the caller has to set highlightActive again to show it.
     */
    public final void setFocus(int index)
    {
        boolean flag = highlightActive;
        synchronized(timerLock)
        {
            if(flag)
            {
            	highlightActive = false;
                repaintRegion(1);
            }
            focusIndex = index;
            if(flag)
            	repaintRegion(1);
        }
    }
    /**
     * Marks the game over, lets the connection and GameState clean up, blocks input and shows the
     * lobby; restored is cleared so the next game starts fresh.
     */
    public final void exitToLobby(boolean flag)
    {
        gameState.inProgress = false;
        connection.onGameExit();
        gameState.leave(flag);
        gameState.setInputEnabled(false);
        display.setCurrent(connection);
        gameState.restored = false;
        System.gc();
    }
    
	/**
	 * Splits the packed image into sheets and derives every frame size by dividing each sheet by
	 * its column and row counts, e.g. the card sheet by 14 columns and 4 rows; throws if the
	 * resource cannot be read.
	 */
	private final void loadResources() throws IOException{
        offsetY = 0;
        handOffset = 29;
       
		gameImages = Util.loadImagePack(getClass().getResourceAsStream("/gameres.png"));
		        
        Card.sheet = gameImages[0];
        cardFaceHeight = Card.sheet.getHeight() / 4;
        cardFaceWidth  = Card.sheet.getWidth()  / 14;        
        tileImage = gameImages[7];
        tileWidth  = tileImage.getWidth() / 5;
        tileHeight = tileImage.getHeight();
        
        Image temp = gameImages[4];
        buttonWidth = temp.getWidth() / 6;
        buttonHeight = temp.getHeight() / 2;
        buttonImages = Util.splitGrid(temp, buttonWidth, buttonHeight, 6, 2);
        temp = gameImages[3];
        cardWidth = temp.getWidth() / 4;
        cardHeight = temp.getHeight() / 3;
        cardImages = Util.splitGrid(temp, cardWidth, cardHeight, 4, 3);

        stateIcons  = Util.splitRow(gameImages[9], gameImages[9].getWidth()  / 4, gameImages[9].getHeight(), 4, 0);
        alertImage  = gameImages[1];
        readyImage	= gameImages[13];
        temp        = gameImages[8];
        flagWidth   = temp.getWidth()  / 2;
        flagHeight  = temp.getHeight()     ;
        flagImages  = Util.splitRow(temp,  flagWidth,  flagHeight, 2, 0);
        temp = gameImages[10];
        menuIconWidth = temp.getWidth() / 4;
        menuIconHeight = temp.getHeight() / 3;
        menuIconImages = Util.splitGrid(temp, menuIconWidth, menuIconHeight, 4, 3);

        temp = gameImages[12];
        bigDigitWidth = temp.getWidth() / 10;
        bigDigitHeight = temp.getHeight();
        bigDigits = Util.splitRow(temp, bigDigitWidth, bigDigitHeight, 10, 0);

        temp = gameImages[14];
        timerDigitWidth = temp.getWidth() / 5;
        timerDigitHeight = temp.getHeight();
        smallDigits = Util.splitRow(temp, timerDigitWidth, timerDigitHeight, 5, 0);
		
        
        temp = gameImages[5];
        smallDigitWidth = temp.getWidth() / 10;
        smallDigitHeight = temp.getHeight();
        scoreDigits = Util.splitRow(temp, smallDigitWidth, smallDigitHeight, 10, 0);
        selectImage = gameImages[6];        
        logoImage = gameImages[2];
        System.gc();	
	}
	
}
