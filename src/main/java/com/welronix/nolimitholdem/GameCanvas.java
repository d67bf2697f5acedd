package com.welronix.nolimitholdem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas in one of four modes. Modes 0, 1 and 2 only draw a single intro image, and mode 2 also
 * starts the splash thread. Mode 3 is the table, with sprites, sounds and a game loop thread. Most
 * state is static, so it is shared by every instance.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private static final Command backCommand = new Command("Back", Command.BACK, 1);
	private static final Command menuCommand = new Command("Menu", Command.BACK, 1);
    private static final Command actionsCommand = new Command("Actions", Command.SCREEN, 2);
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static final Command okCommand = new Command("OK", Command.SCREEN, 2);
    private static final Command continueCommand = new Command("Continue", Command.SCREEN, 2);
    /**
     * Blank-labelled command that fills the soft key when no action, amount or continue applies.
     */
    private static final Command emptyCommand = new Command("", Command.SCREEN, 2);

    private static final String[] yesNoOptions = { "Yes", "No" };

    /** Temporary image that we draw the game in before flipping */
    public static Image offscreenImage = null;
    
    /** Number of sprites currently in the system */
    private static byte spriteCount = 0;
    
    /** List of the sprites used in the game, draw order, left to right */
    private static UiElement[] sprites = new UiElement[40];

    /** Running game thread.  Controls the sequence of gameplay */
    private static Thread gameThread = null;

    /** true if the game thread is supposed to be running */
    private static volatile boolean running = true;
    
    /** Time that the last animation frame was drawn at */
    private static long lastFrameTime = 0;
    
    /** Input that was received and has not yet been processed */
    private static int pendingKey = 0;

    /** Digit pressed in menu */
    private static int pendingDigit = 0;
    
    /**
     * 0 and 1 are the two intro images, 2 is the splash image, and 3 is the game screen.
     */
    private byte mode;
    
    // Sprites that make up the screen
    
    public static UiElement mainPanel;
    private static UiElement messageBox = null;
    private static OptionList actionMenu = null, allInDialog = null, raiseDialog = null;
    
    private static UiElement spareWidget = null;

    /** If true, machine announced a winner */
    private static boolean winnerAnnounced;
    
    private static UiElement tableBackground = null;

    /** winner of match */
    private static PlayerRecord winner = null;

    /** holds the game state */
    private static GameController gameState = null;
    
    /** Number of animation ticks that I will delay getting more input from the user */
    private static int delayFrames = 0;

    private static int speedFactor = 1;
    
	/** Set true when user made some choice that needs to be shown immediately. */
	private static boolean needsRefresh = false;
	
	// Sound objects used in the game
	
	/** Fold sound */
	private static Object foldSound = null;
	
	/** Cards being shuffled sound */
	private static Object shufflingSound = null;
	
	/** Dealt a card sound */
	private static Object dealSound = null;
	
	/** Raise/bet sound */
	private static Object raiseSound = null;
	
	/** Played when it is the player's turn */
	private static Object turnSound = null;
	
	/** The song to the winner */
	private static Object congratsSound = null;

	/** Whether the last paint was done while animating.  Used to redraw only the table area during an animation */
	private static boolean animating = false;

	// is the continue button showing?
	private static boolean continuePending = false;
	
	// Splash thread has been started
	private static boolean splashStarted = false;

	// does this instance need to repaint because of key actions?
	private static boolean repaintNeeded = false;

	/** Create a new canvas */
	public GameCanvas(byte mode)
	{
		// Intro modes return before anything is built, so they leave the shared static sprites,
		// dialogs and sounds as they are.
		this.mode = mode;

		// only the main game screen needs the sprites and sounds
		if (mode != 3)
			return;
	
		// Double buffer the size of the canvas. paint draws into it and then copies it to the
		// screen in one blit.
		offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
		
		// get the state of the game
		gameState = GameController.INSTANCE;
		
		Image buttonImages = GameController.loadImage("/images/buttons_series40.png");

		Font smallfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		UiElement label;
		
		label = UiElement.createScrollText(0, 20, 98, smallfont, 0);
		label.setText("Pot:", 1);
		label.anchor = 0;
		addSprite(label);

		label = UiElement.createScrollText(0, 106, 98, smallfont, 0);
		label.setText("Bet:", 1);
		label.anchor = 0;
		addSprite(label);

		// Main panel
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		UiElement textElem = UiElement.createToggleText(0, 20, 45, false, font);
		UiElement dealerChip = new UiElement(UiElement.TYPE_DEALER_CHIP, 0, 21, 22, 186, 36, 10, 6, buttonImages);
		
		UiElement cardRow = UiElement.createCardRow(
				new UiElement[][] {
					{ UiElement.createImageElement(0, 1, 10, 9, -9, false, 186, 13, 14, 15, buttonImages),
						UiElement.createImageElement(1, 4, 2, 20, 0, true, 0, 0, 0, 0, null),
						dealerChip, textElem, UiElement.createFontText(0, 22, 36, font) },
					{ UiElement.createImageElement(0, 13, 1, 12, 0, false, 204, 29, 10, 13, buttonImages),
						UiElement.createImageElement(1, 7, 2, 20, 0, true, 0, 0, 0, 0, null),
						dealerChip.copyAt(19, 35), textElem.copyAt(25, 30), UiElement.createFontText(0, 25, 21, font) },
					{ UiElement.createImageElement(0, 24, 1, 9, 9, false, 200, 13, 14, 15, buttonImages),
						UiElement.createImageElement(1, 5, 2, 20, 0, true, 0, 0, 0, 0, null),
						dealerChip.copyAt(12, 20), textElem.copyAt(25, 45), UiElement.createFontText(0, 25, 36, font) }
				}, 5, 0, 0, 40, this);
		
		// Row index into the three rows above, so the panel starts on the middle layout.
		cardRow.slotIndex = 1; // start on the second row
		UiElement.leftArrow = new UiElement(0, 1, 0, 0, 186, 29, 9, 7, buttonImages);
		UiElement.rightArrow = new UiElement(0, 1, 119, 0, 195, 29, 9, 7, buttonImages);
		
		mainPanel = cardRow;
		addSprite(cardRow);
		
		messageBox = UiElement.createScrollText(0, 64, 58, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0);
		addSprite(messageBox);

		UiElement boardCards = UiElement.createImageElement(0, 9, 63, 22, 0, true, 0, 0, 0, 0, null);
		boardCards.player = gameState.board;
		addSprite(boardCards);

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		textElem = UiElement.createToggleText(0, 22, 109, false, font);
		textElem.pot = gameState.pot;
		addSprite(textElem);

		textElem = UiElement.createToggleText(0, 107, 109, true, font);
		UiElement bottomText = UiElement.createToggleText(0, 63, 123, false, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		UiElement[] panelSlots = new UiElement[4];
		panelSlots[0] = UiElement.createImageElement(1, 44, 89, 20, 0, true, 0, 0, 0, 0, null); 
		panelSlots[1] = textElem;
		panelSlots[2] = bottomText;
		panelSlots[3] = dealerChip.copyAt(85, 95);
		UiElement.slots = panelSlots;
		addSprite(panelSlots[0]);
		addSprite(panelSlots[1]);
		addSprite(panelSlots[2]);
		addSprite(panelSlots[3]);
		
		// Menu of possible actions
		
		actionMenu = new OptionList(1, 0, 127, true, 6, 0);
		actionMenu.setLabelLayout(
			3, 19, 0, 19, 3,
			-6, 0xffffff, 0, 0x9696ff, 0, font
		);

		addSprite(actionMenu);

		// Dialog box to confirm doing an All-In action
		allInDialog = new OptionList(1, 104, 48, true, 6, 0);
		allInDialog.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		allInDialog.setBackdrop(5, 16, 118, 54, 0, 0xd4d4d4, 0);
		allInDialog.setTitle(10, 27, "Are you sure you");
		allInDialog.setSubtitle(10, 41, "want to go all-in?");
		allInDialog.setLabelLayout(
			3, 17, 35, 0, 3,
			-5, 0xffffff, 0, 0x9696ff, 0,
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
		);
		addSprite(allInDialog);

		// Dialog box to get the amount to bet/raise.  Not a real scrolling option list, but
		// uses the same code.
		Font valueFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		raiseDialog = new OptionList(1, 0, 0, false, 6, 6);
		raiseDialog.setValueBox(
			4, 0x32, 3, 0xe, 0xffffff, 18, 52, valueFont
		);
		raiseDialog.setBackdrop(0, 0x2f, 0, 0x53, 2, 0xffffff, 0);

		// These arrays run in parallel with the eight item values passed below: one entry per
		// item, at the same index.
		short itemSrcX[] =       {  138, 0,  15,  30,  45,  60,  75,  90 };
		short itemSrcWidths[] =  {  48,  15, 15,  15,  15,  15,  15,  48 };
		short itemSrcHeights[] = {  12,  15, 15,  15,  15,  15,  15,  12 };
		short itemDstX[] =       {  3,   3,  20,  37,  3,   20,  37,  3  };
		short itemDstY[] =       {  66,  81, 81,  81,  98,  98,  98,  114 };

		raiseDialog.setItemImages(buttonImages, new int[] { -2, 1, 5, 10, 25, 100, 500, -1 },
			13, itemSrcX, itemSrcWidths, itemSrcHeights,
			itemDstX, itemDstY,
			28, new short[] { 138, 0, 15, 30, 45, 60, 75, 90 }, new short[] { 48, 15, 15, 15, 15, 15, 15, 48 },
			new short[] { 12, 15, 15, 15, 15, 15, 15, 12 }, new short[] { 0, 0, 0, 0, 0, 0, 0, 0 },
			new short[] { 0, 0, 0, 0, 0, 0, 0, 0 },
			new short[] { 1, 3, 3, 1 }
		);

		addSprite(raiseDialog);

		Card.setCardSheet(GameController.loadImage("/images/card_tmpl_suits_series40.png"), 21, 25,
			new short[] { 0, 10, 0, 10 }, new short[] { 25, 25, 34, 34 },
			new short[] { 10, 10, 10, 10 }, new short[] { 9, 9, 9, 9 },
			new short[] { 10, 10, 10, 10 }, new short[] { 9, 9, 9, 9 }
		);

		Card.setCompactStyle(null, 3, 2, 6, 17, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));	
		
		// Only try the players when the media Player class exists. Otherwise every sound stays
		// null and playSound skips it.
		if (checkMidiSupport())
		{
			shufflingSound = loadSound("/sounds/shuffling.mid");
			dealSound = loadSound("/sounds/dealcard.mid");
			foldSound = loadSound("/sounds/fold.mid");
			raiseSound = loadSound("/sounds/raise.mid");
			turnSound = loadSound("/sounds/playersturn.mid");
			congratsSound = loadSound("/sounds/humancongrats.mid");
		}
	    setCommandListener(this);
	}
	
	/**
	 * Start a new hand of poker, either at the beginning of a game or after the last one finished.
	 * Either way, reset the board, deal new cards, and update the display
	 * @param newHand if true, also clear the message box and the winner state
	 * @return false if the game state could not be started
	 */
	public final boolean startHand(boolean newHand)
	{
		// Collects garbage before the state starts a hand, so that garbage is freed first.
		Runtime.getRuntime().gc();
		
		if (gameState.startOrResume(newHand) == false)
		{
			return false;
		}
		
		// Drops any pending scroll delay and open popup from the previous hand.
		delayFrames = 0;
		raiseDialog.hide();
		actionMenu.hide();
		allInDialog.hide();
		
		// When resuming without a new hand, a Continue command that is still pending stays up.
		if (newHand || continuePending == false)
		{
			// hide continue command, and show select instead
			updateCommands(false, false);
		}

		// Don't repeat any of the keys or pauses from before
		pendingKey = 0;

		needsRefresh = false;
		
		if (newHand)
		{
			// Clears the message box with a timeout of twice showDuration.
			messageBox.setText("", 2 * GameController.INSTANCE.actionDelay);
			winner = null;
			winnerAnnounced = false;
		}

		return true;
	}
		
    protected void paint(Graphics g)
    {
		try
		{
        	// Handle the little intro images
        	if (mode == 2)
        	{
    	        g.drawImage(GameController.loadImage("/images/splash.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
    			return;
        	}
        	else if (mode == 0)
        	{
    	        g.drawImage(GameController.loadImage("/images/@presplash1_image@"), 0, 0, Graphics.TOP | Graphics.LEFT);
    			return;
        	}
        	else if (mode == 1)
        	{
    	        g.drawImage(GameController.loadImage("/images/@presplash2_image@"), 0, 0, Graphics.TOP | Graphics.LEFT);
    			return;
        	}
        	
    		Graphics origG = null;
    		
    		// When the buffer exists, draw there. Copy the screen clip so only the region the
    		// platform asked for is touched.
    		if (offscreenImage != null)
    		{
    			// draw to offscreen image before blitting to screen
    			origG = g;
    			g = offscreenImage.getGraphics();
        		g.setClip(origG.getClipX(), origG.getClipY(), origG.getClipWidth(), origG.getClipHeight());
        	}
        	

    		// If actively animating, just fill in the view area, otherwise fill everything
        	synchronized (this)
        	{
                // Full redraw unless this paint and the previous one are both mid-animation. The
                // first animated frame is full, and later frames redraw only the table strip.
                if (animating == false || UiElement.animating == false)
                {
                	// Either first time not animating, clear the entire thing.  Overlay's already drawn,
                	// just clear it all.
                    
                	int c = g.getColor();
                    g.setColor(0x3ca673);
                    g.fillRect(0, 0, getWidth() , getHeight());
                    g.setColor(c);
                   
                    // Two passes: layer 0 of every sprite, then layer 1. Every foreground layer
                    // then lands above every background.
                    for (byte i = 0; i < 2; ++i)
                    {
                    	for (int j = 0; j <= spriteCount; ++j)
                    	{ 
                            UiElement ee = sprites[j];
                            if (ee != null)
                            	ee.paint(g, i);
                    	}
                    }
                    
                    if (UiElement.animating)
                    {
                    	animating = true;
                    }
                    else
                    {
                    	animating = false;
                    }
                }
                else
                {
                	// Must be I'm actively animating.  Clear only the table area and redraw that
                	g.clipRect(0, 0, g.getClipWidth(), 63);
                    // Only the top 63 pixels, the table area, are cleared during animation. The
                    // rest of the screen keeps the pixels already drawn there.
                    int c = g.getColor();
                    g.setColor(0x3ca673);
                    g.fillRect(0, 0, getWidth(), 63);
                    g.setColor(c);

                    // background layer first, then the message, then the foreground layer
                    Vector items = UiElement.items;
					for (byte j = 0; j < items.size(); ++j)
					{
						UiElement ee = (UiElement)items.elementAt(j);
						ee.paint(g, (byte)0);
					}
					
					messageBox.paint(g, (byte)0);

					for (byte j = 0; j < items.size(); ++j)  {
						UiElement ee = (UiElement)items.elementAt(j);
						ee.paint(g, (byte)1);
					}
                	// The main panel's foreground goes last so it stays above the animated items.
                	mainPanel.paint(g, (byte)1);
                }
        	}

    		if (offscreenImage != null)
    		{
    			origG.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    		}
		}
		catch (Exception e)
		{
			// A failed frame is only logged, so the exception never leaves paint.
			e.printStackTrace();
		}
    }
    
    /** Add a sprite to the active list.  Sprites must be added in left-to-right overlapping order,
     * as later sprites in the list draw over earlier ones.
     */
    public void addSprite(UiElement elem)
    {
		// No bound check: a 41st sprite overruns the 40-slot array.
		sprites[spriteCount++] = elem;
    }
    
    protected synchronized void showNotify()
    {
    	if (mode == 2)
    	{
    		if (splashStarted == false)
    		{
    			// Static flag, so the splash thread starts at most once even if the canvas is
    			// shown again.
    			splashStarted = true;
    			Thread t = new Thread(TexasHoldem.instance);
    			t.start();
    		}
    	}
    	else if (mode == 3)
    	{
    		synchronized(this)
        	{
        		animating = false;
	        	// The null check keeps a second game loop from starting. hideNotify nulls it and
	        	// clears running, so the old loop stops at its next check, even if a new loop has
	        	// started by then.
	        	if (gameThread == null)
	        	{
	        		running = true;
	        		gameThread = new Thread(this);
	        		gameThread.start();
	        	}
        	}
    	}
    }
    
    protected void hideNotify()
    {
    	if (mode != 3)
    		return;
    	
    	synchronized(this)
    	{
	    	if (gameThread != null)
	    	{
	    		// The loop thread may still be mid-frame or inside its wait of up to 50 ms. It
	    		// exits only when it next reads running.
	    		running = false;
	    		gameThread = null;
	    	}
    	}
    }

    protected void keyPressed(int keyCode)
    {
    	// I don't need key presses for most of the game modes here
    	if (mode != 3)
    		return;
    	
		boolean repaint = false;
		
    	// Calculate the game action out of the keyCode, take care of special game keys
    	synchronized(this)
    	{
    		// -100 select, -101 back and -8 clear are passed through as they are
    		if (keyCode == -100 || keyCode == -101 || keyCode == -8)
    		{
    			pendingKey = keyCode;
    		}
    		else if (raiseDialog.visible && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
    		{
    			// in betting box, use numbers as fast keys for direct entry
    			pendingKey = -102;
    			pendingDigit = keyCode - KEY_NUM0;
    		}
    		else
    		{    			
    			// getGameAction gives 0 for keys with no game action, and those never reach
    			// handleInput.
    			pendingKey = getGameAction(keyCode);
    		}
    		
    		if (pendingKey != 0)
    		{
    			handleInput();
    			repaint = repaintNeeded;
    		}
    	}
    	
    	// repaint is requested outside the lock, using the flag captured inside it.
    	if (repaint)
    		repaint();
    }

    protected void keyReleased(int keyCode)
    {
    	// I don't need key presses for most of the game modes here
    	if (mode != 3)
    		return;
    	
    	// Clearing pendingKey ends the repeat of a held direction. Zeroing the delays makes the
    	// next press act at once.
    	synchronized(this)
    	{
    		pendingKey = 0;
    		delayFrames = 0;    		
    		actionMenu.repeatTicks = 0;
    		actionMenu.moveDelay = 0;
    		allInDialog.repeatTicks = 0;
    		allInDialog.moveDelay = 0;
    		raiseDialog.repeatTicks = 0;
    		raiseDialog.moveDelay = 0;
    	}
    }

    
    /**
     * Handle command actions from the menus that appear.  When a command is
     * pressed, map it back to the key code that it is equivalent to, so the
     * rest of the game handles it like a key press.
     */
	public final void commandAction(Command cmd, Displayable displayable)
    {
		boolean repaint = false;
		
    	// Soft commands are turned into the same codes as keys, so handleInput has a single path
    	// for both.
    	if (cmd == actionsCommand || cmd == selectCommand || cmd == okCommand || cmd == continueCommand)
    	{
    		synchronized(this)
        	{
    			pendingKey = -100;
    			handleInput();
    			repaint = repaintNeeded;
        	}
    	}
    	else if (cmd == menuCommand || cmd == backCommand)
    	{
    		// just cancel everything
    		synchronized(this)
        	{
    			pendingKey = -101;
    			handleInput();
    			repaint = repaintNeeded;
        	}
    	}
    	
    	if (repaint)
    		repaint();
    }
	
    /**
     * Main game loop
     */
    public void run()
    {
		try
		{
	        while (running == true && gameThread == Thread.currentThread())
	        {
	        	long now = System.currentTimeMillis();
	        	
	        	// Frames are at least 50 ms apart, about 20 per second. lastFrameTime of 0 forces
	        	// the first frame. It is static, so a restarted loop keeps the old value.
	        	if (lastFrameTime == 0 || (now - lastFrameTime) >= 50)
	        	{
	        		lastFrameTime = now;
	        		
	        		boolean redraw = false;
	        		
	        		synchronized(this)
	        		{
	        			redraw = updateFrame();
	        		}
	
	        		if (redraw)
	        		{
	        			repaint();
	        		}
	        	}
	        	
	            // Time left in this frame. If the update took 12 ms, this waits 38 ms. If it took
	            // 50 ms or more, the loop runs again without waiting.
	            long elapsedRequired = 50 - (System.currentTimeMillis() - lastFrameTime);
	
	            // only sleep if it is for some positive duration.  Otherwise ignore
	            if (running == true && elapsedRequired > 0)
	            {
	            	synchronized(this)
	            	{
		            	try
		            	{
		            		// wait rather than sleep. It gives up this monitor, so key and command
		            		// handlers can run between frames.
		            		wait(elapsedRequired);
		            	}
		            	catch (InterruptedException ex)
		            	{
		            	}
	            	}
	            }
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
    
    /**
     * Do one update frame of the canvas
     * @return True if the screen needs to be repainted
     */
    public final boolean updateFrame()
    {
        // Process input
        if (handleInput() == true)
        {
        	// if animating, update the main panel
        	if (UiElement.animating)
            {
            	// Input used up the frame, so the game state does not advance this tick. Only the
            	// animation and the input's redraw flag count.
            	return mainPanel.update() || repaintNeeded;
            }
        	else
        	{
				return repaintNeeded;
       		}
        }

        if (winner != null)
        {
			messageBox.setText(GameController.formatMessage("&1 wins it all!!!", winner.name, null), -1);
			winnerAnnounced = true;
			// Only a winner of type 1 gets sound 8.
			if (winner.type == 1)
			{
				playSound((byte)8);
			}
			// Cleared so the announcement happens once. winnerAnnounced then holds the game until
			// a key is pressed.
			winner = null;
			return true;
        }
        
        // If nothing animating, go to next game state
        if (messageBox.update() == false && UiElement.animating == false)
        {
        	// The state machine advances only when the message has run out and no element is
        	// animating.
        	return gameState.advanceState();
        }
        
        // If action still running, indicate it
        if (UiElement.animating)
        {
        	return mainPanel.update();
        }

       	return false;
    }

    /**
     * Process user input
     * @return True if input handling used up this frame
     */
    private boolean handleInput()
    {
    	// Reset every call. Callers read it right after to decide on a repaint.
    	repaintNeeded = false;
    	
		try
		{
	    	// if machine announced a winner, any key clears the message
	        if (winnerAnnounced)
	        {
	        	// While a winner is shown, any key clears it and returns false so the game resumes
	        	// in the same frame. With no key, the frame stays used up.
	        	if (pendingKey != 0)
	        	{
		            winnerAnnounced = false;
		            messageBox.setText("", 0);
		            return false;
	        	}
	        	return true;
	        }
	        
	        // FIRE from the keypad's game action counts the same as the -100 select code.
	        if (pendingKey != -100 && pendingKey != FIRE)
	        {
	        	// clear key removes the last digit of the bet amount
	        	if (pendingKey == -8 && raiseDialog.visible)
	        	{
	            	if (raiseDialog.currentValue > 0)
	            	{
	                    // Clear drops the last digit: 1250 becomes 125, then 12, and so on down to
	                    // 0.
	                    raiseDialog.currentValue /= 10;
	                    repaintNeeded = true;
	            	}
	                return true;
	        	}
	        	
	        	if (pendingKey == -101)
	        	{
		        	// Back with no popup open ends the game. With a popup open it closes all of
		        	// them and returns to the Your Turn prompt.
		        	if (actionMenu.visible == false && raiseDialog.visible == false && allInDialog.visible == false)
		            {
		            	gameState.endGame();
		                return true;
		            }
		            else
		            {
		            	actionMenu.hide();
		                allInDialog.hide();
		                raiseDialog.hide();
		                updateCommands(false, false);
		                showYourTurn();
		                repaintNeeded = true;
		                return true;
		            }
	        	}
	        }
	        else
	        {
	        	// Select and Continue
	        	if (raiseDialog.visible && pendingKey == -100)
	            {
	            	raiseDialog.applyAction(-1);
                    repaintNeeded = true;
                    return true;
	            }
	        	
	        	// Select or fire answers a pending Continue. Returning false lets updateFrame
	        	// advance the state in the same frame.
	        	if (continuePending)
	        	{
	        		// Any of these keys will cause the continue button to continue
	        		messageBox.setText("", 0);
	        		updateCommands(false, false);
	        		return false;
	        	}
	        	
	        	// Show actions menu if no menu is up yet
	        	if (actionMenu.visible == false && allInDialog.visible == false && raiseDialog.visible == false)
	        	{
	        		if (gameState.canActNow(gameState.humanPlayer))
	        		{
	        			showActionMenu();
	        			repaintNeeded = true;
	        			return true;
	        		}
	        		// The human cannot act yet, so the menu is flagged to pop up later.
	        		gameState.popupPending = true;
	        	}
	        }
	        
	        // Pass control to the menu if its popped up
		    if (actionMenu.visible == true)
		    {
		    	repaintNeeded = actionMenu.handleKey(pendingKey, pendingDigit);
		        return true;
		    }
		    else if (raiseDialog.visible == true)
		    {
		    	repaintNeeded = raiseDialog.handleKey(pendingKey, pendingDigit);
		        return true;
		    }
		    else if (allInDialog.visible == true)
		    {
		    	repaintNeeded = allInDialog.handleKey(pendingKey, pendingDigit);
		        return true;
		    }
	        
		    // if we're ignoring input until a certain number of frames elapses, do that
	        if (delayFrames > 0)
	        {
	        	// A held left or right key stays in pendingKey and is seen every frame. The
	        	// 6-frame delay plus the scrolling frame gives one scroll per 7 frames, about 350
	        	// ms.
	        	--delayFrames;
	        	return true;
	        }
	
	        if (pendingKey == LEFT)
	        {
	        	if (mainPanel.scroll(true))
	        	{
	        		delayFrames = 6;
	                repaintNeeded = true;
	        		return true;
	        	}
	        }
	        else if (pendingKey == RIGHT)
	        {
	        	if (mainPanel.scroll(false))
                {
	                delayFrames = 6;
	                repaintNeeded = true;
	        		return true;
	        	}
	        }
	        
	        // no continue means don't need to animate
	        if (continuePending == true)
	        {
         	   	return true;
	        }
	
	        return false;
		}
        finally
        {
        	// Only fire a key the first time it is pressed
	        if (pendingKey == -100 || pendingKey == -101 || pendingKey == -102 || pendingKey == -8 || needsRefresh == true)
	        {
	            pendingKey = 0;
	            needsRefresh = false;
	        }
		}
    }
    
    /**
     * It is the human's turn, pop up a message with the corresponding commands
     */
    public final void showYourTurn()
    {
        removeCommand(okCommand);
        removeCommand(selectCommand);
        removeCommand(emptyCommand);
        removeCommand(continueCommand);
        addCommand(actionsCommand);
        messageBox.setText("Your Turn", -1);
    }
    
    /**
     * Set the current winner, which will cause the game to pause as it announces the winner
     * @param winner
     */
    public final void setWinner(PlayerRecord winner)
    {
    	GameCanvas.winner = winner;
    }

    /**
     * Show the popup menu where the player picks an action
     */
    public final void showActionMenu()
    {
    	if (gameState.canActNow(gameState.humanPlayer) == false)
    	{
    		gameState.popupPending = true;
    		return;
    	}
    	
    	int actions[] = gameState.getAllowedActions(gameState.humanPlayer);
    	String help[] = gameState.toLabels(actions);
        // Starts on the second item when there is more than one.
        actionMenu.setItems(actions, help, (actions.length > 1) ? 1 : 0);
        needsRefresh = true;

        // Don't leave someone in a box
        if (allInDialog.visible == true)
        {
        	allInDialog.hide();
        }

        // Show new menu, don't leave you on the old one
        updateCommands(true, false);
    }
    
    public void onIdle()
	{
	}
    
    /**
     * User selected an option from one of the popup menus
     * @param menu Menu that was popped up
     * @param action Option that was selected
     */
    public final void onMenuSelect(OptionList menu, int action)
    {
		if (menu == actionMenu)
		{
			int type = gameState.classifyAction(gameState.humanPlayer, action);
	
	        // Types 1 and 3 open the amount box. Type 3 is edited as a total to bet to, capped at
	        // the total after the whole stack. Type 1 is edited as an amount capped at the stack.
	        if (type == 1 || type == 3)
	        {
                // bet or raise: ask for the amount
                if (type == 3)
                {
                	int bet = gameState.getTotalBetAfter(gameState.humanPlayer, action);
                	raiseDialog.startEditing(bet, gameState.getTotalBetAfter(gameState.humanPlayer, gameState.humanPlayer.stack), true);
                }
                else
                {
                	raiseDialog.startEditing(action, gameState.humanPlayer.stack, false);
                }

                updateCommands(false, true);
			}
			else if (type == 4)
			{
				// Type 4 needs the yes/no confirmation before it is applied.
				askYesNo(action);
			}
			else
			{
				// for other actions, just run it right now without any confirmation
                gameState.applyAction(gameState.humanPlayer, action, false);
                updateCommands(false, false);
			}
		}
		else if (menu == allInDialog)
		{
            // if not cancelling, apply the all-in action
            if (action > 0)
            {
            	// Yes carries the amount and No carries 0, so a positive action means Yes. A zero
            	// amount would read as No.
            	gameState.applyAction(gameState.humanPlayer, action, true);
            	updateCommands(false, false);
            }
		}

        needsRefresh = true;
    }
    
    /**
     * If the given amount results in an all-in action, then verify.  Otherwise apply that action.
     * @param amount Amount of chips entered
     * @param betTo True if the amount is the total to bet to
     */
    public final void applyAmount(int amount, boolean betTo)
    {
    	if (betTo)
    	{
    		// A bet-to total is turned into the chip amount the player must add.
    		amount = gameState.getAmountForBetTo(gameState.humanPlayer, amount);
    	}

    	// bet/raise of the whole stack becomes an all-in
    	if (amount == gameState.humanPlayer.stack)
    	{
    		// An amount equal to the whole stack goes through the all-in confirmation instead of
    		// being applied directly.
    		askYesNo(amount);
    	}
    	else
    	{
            gameState.applyAction(gameState.humanPlayer, amount, false);
            updateCommands(false, false);
    	}
        needsRefresh = true;
    }
    
    /**
     * Set the message box with the given text.
     * @param text
     */
    public final void showMessage(String text)
    {
        // Same timeout as showBriefMessage, 5 × showDuration. showLongMessage uses 10 ×.
        messageBox.setText(text, 5 * GameController.INSTANCE.actionDelay);
    }    
    
    /**
     * Show a message for a bit, dismiss later
     * @param text
     */
    public final void showBriefMessage(String text)
    {
        messageBox.setText(text, 5 * GameController.INSTANCE.actionDelay);    	
    }
    
    /**
     * Show a message for a longer time
     * @param text
     */
    public final void showLongMessage(String text)
    {
        messageBox.setText(text, 10 * GameController.INSTANCE.actionDelay);
    }
    
    public final void showContinue()
    {
        removeCommand(okCommand);
        removeCommand(selectCommand);
        removeCommand(emptyCommand);
        removeCommand(actionsCommand);
        addCommand(continueCommand);
        // The next select or fire consumes this. Any call to updateCommands clears it again.
        continuePending = true;
    }
    
    /**
     * Verify that the user picked an all-in as the right action, 
     * and not inadvertently push it, before running it
     */
    private void askYesNo(int amount)
    {
    	allInDialog.setItems(new int[] { amount, 0 }, yesNoOptions, 0);
        updateCommands(true, false);
        needsRefresh = true;
    }
    
    /**
     * Update the commands to reflect whether the game wants an
     * action menu, number input or nothing
     * @param actionMenu
     * @param betInput
     */
    private void updateCommands(boolean actionMenu, boolean betInput)
    {
    	if (actionMenu || betInput)
    	{
    		// During a popup or amount entry the Back command cancels it. Otherwise Menu shows,
    		// and Back there ends the game through handleInput.
    		removeCommand(menuCommand);
    		addCommand(backCommand);
    	}
    	else 
    	{
    		addCommand(menuCommand);
    		removeCommand(backCommand);
    	}
    	
    	if (actionMenu == false && betInput == false && gameState.canActNow(gameState.humanPlayer))
    	{
            removeCommand(okCommand);
            removeCommand(selectCommand);
            removeCommand(emptyCommand);
            removeCommand(continueCommand);
            addCommand(actionsCommand);
    	}
    	else if (actionMenu)
    	{
            removeCommand(okCommand);
            removeCommand(emptyCommand);
            removeCommand(actionsCommand);
            removeCommand(continueCommand);
            addCommand(selectCommand);
    	}
    	else if (betInput)
    	{
            removeCommand(selectCommand);
            removeCommand(emptyCommand);
            removeCommand(actionsCommand);
            removeCommand(continueCommand);
            addCommand(okCommand);
    	}
    	else
    	{
            removeCommand(selectCommand);
            removeCommand(okCommand);
            removeCommand(actionsCommand);
            removeCommand(continueCommand);
            addCommand(emptyCommand);
    	}

    	// If I'm waiting for an action, this supercedes the display of
    	// the continue command
        continuePending = false;
    }
    
    /**
     * Play the given sound
     * @param sound Sound to play
     */
    public void playSound(byte sound)
    {
    	// Codes 1 to 5 and 8 map to sounds. Any other code, a null player or sound switched off
    	// plays nothing.
    	if (gameState.soundOn == false)
    		return;
    	
    	try
    	{
	        if (sound == 1 && shufflingSound != null)
	        {
	        	((Player)shufflingSound).setLoopCount(1);
	        	((Player)shufflingSound).start();
	        }
	        else if (sound == 2 && dealSound != null)
	        {
	        	((Player)dealSound).setLoopCount(1);
	        	((Player)dealSound).start();
	        }
	        else if (sound == 3 && foldSound != null)
	        {
	        	((Player)foldSound).setLoopCount(1);
	        	((Player)foldSound).start();
	        }
	        else if (sound == 4 && raiseSound != null)
	        {
	        	((Player)raiseSound).setLoopCount(2);
	        	((Player)raiseSound).start();
	        }
	        else if (sound == 5 && turnSound != null)
	        {
	        	((Player)turnSound).setLoopCount(1);
	        	((Player)turnSound).start();
	        }
	        else if (sound == 8 && congratsSound != null)
	        {
	        	((Player)congratsSound).setLoopCount(1);
	        	((Player)congratsSound).start();
	        }
    	}
        catch (Exception e)
        {
        	// A playback failure is logged and never interrupts the game.
        	System.err.println("Error playing sound " + sound);
        	e.printStackTrace();
        }
    }

	public static boolean hasMidiSupport()
	{
		return checkMidiSupport();
	}
	
    /**
     * Check if the target device has the media Player class.
     * @return True if sounds can be loaded
     */
    private static boolean checkMidiSupport()
    {
    	try
    	{
    		// Player is an interface, so a present class throws InstantiationException, which also
    		// means support. Any other failure, such as a missing class, means none.
    		Class.forName("javax.microedition.media.Player").newInstance();
    		return true;
    	}
    	catch (InstantiationException e)
    	{
    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }
    
    /**
     * Load a sound file from the application jar file
     * @param path Path to the file
     * @return The Player object, or null if it could not be loaded
     */
    private Object loadSound(String path)
    {
        Object player = null;

        try
        {
            // Prefetched at load time so starting it later has less setup to do. Any failure
            // returns null, which playSound skips.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            ((Player)player).prefetch();
        }
        catch (Exception e)
        {
        	System.err.println("Error loading sound " + path);
        	e.printStackTrace();
	        player = null;
        }

        return player;
    }
}
