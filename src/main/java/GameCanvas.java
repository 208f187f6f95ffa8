/*
 * Runs a small MIDP game on one full-screen canvas as a tick-driven state machine. Each pass of
 * run() first enters any pending state, then sleeps 100 ms, updates the current state, and finally
 * runs the exit handler of a state that is being left. Each state has its own enter, exit, update,
 * paint, key-press and key-release handler, reached through parallel switches on the same state
 * numbers. Key events are folded into small codes in the static pressedKey, and the update step
 * turns a held key into a one-tick heldKey pulse. Resources, texts, score, level and lives live in
 * static fields shared with the panel, text-viewer, data-reader and game-controller classes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Single full-screen canvas that runs the whole program as a state machine: 0 splash, 1 loading, 2
 * intro, 3 choice panel, 4 high-score table, 5 game, 6 help text, 8 about text, 9 exit. State
 * 7 has no handlers.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Owning MIDlet, used only to end the application from the exit state.
     */
    public Main midlet;
    
    public Display display;

    public static Random random;

    public boolean running;

    /**
     * Tick counter shared by all states: it rises by one per update, wraps from 256 back to 0, and
     * is reset to 0 on every state entry and by several splash phases.
     */
    public static int frameTimer;

    public static int screenWidth, screenHeight;
    
    /**
     * State requested for the next tick; an update handler or key handler sets it, and
     * enterPendingState switches to it when it differs from state.
     */
    public int nextState;

    /**
     * State currently running; it starts at -1 so the first tick always sees a change and enters
     * the splash.
     */
    public int state;
    
    public static int level;

    public static int score;

    public static int lives;
 
    /**
     * True between a key press and its release; while true, updateLogic counts hold ticks for
     * auto-repeat.
     */
    public boolean keyHeld;

    /**
     * Ticks since the key went down or since the last repeat pulse; a repeat fires once it passes
     * 5.
     */
    public int keyHoldTicks;

    /**
     * Normalized code of the key currently down: 2, 8, 4, 6 for directions, 1 for fire or 5, 5 for
     * GAME_D or pound, 3 and 10 for raw codes -7 and -6, otherwise the raw key code; 0 when no key
     * is down.
     */
    public static int pressedKey;

    /**
     * Auto-repeat pulse: holds pressedKey for exactly one update after a key has been held more
     * than 5 ticks, and is 0 at all other times.
     */
    public static int heldKey;

    public static Image[] images;

    public static String[] texts;

    public static ChoiceList[] panels;

    public static TextViewer[] forms;

    public static DataReader[] levelData;

    public StateController game;

    public static RecordStorage recordStore;
    
    /**
     * Score-table paging: pageIndex is the page shown, pageCount the number of pages for 10
     * entries, rowsPerPage the rows that fit the screen.
     */
    public int pageIndex;

    public int pageCount;

    public int rowsPerPage;
    
    /**
     * Ten high scores kept in descending order, with names in the parallel array below; both are
     * read from and written to record 1 of the record store.
     */
    public long[] scores;

    public String[] names;

    /**
     * Slot the last finished score was inserted at, or -1 when it did not reach the table.
     */
    public int newScoreIndex;

    /**
     * Length limit of the name entry field: 8 when the text resource is byte-encoded, 4 when it is
     * Unicode.
     */
    public int maxNameLength;

    public int headerHeight;

    public Form entryForm;

    public TextField nameField;

    public Command saveCommand;

    // Pairs of (resource type, index) that are loaded during the loading state
    public int[] slotTable =
            new int[] { 0x00, 0x00, 0x01, 0x01, 0x01, 0x02, 0x02, 0x00, 0x03, 0x00, 0x03, 0x01, 0x03, 0x02, 0x03, 0x03,
                    0x03, 0x04, 0x03, 0x05, 0x03, 0x06, 0x03, 0x07, 0x03, 0x08, 0x03, 0x09, 0x04, 0x01, 0x04, 0x02,
                    0x04, 0x04, 0x04, 0x05, 0x04, 0x09, 0x04, 0x03, 0x04, 0x0B, 0x04, 0x06, 0x04, 0x07, 0x04, 0x08 };

    /**
     * Only one slot table exists here, so tableIndex must stay 0 whenever hasSlot is consulted.
     */
    public int[][] slotTables = new int[][] { slotTable };

    /**
     * Selects the slot table for loading; when loading ends, 0 means continue to the menu after
     * reading scores and any other value goes straight to the game.
     */
    public int tableIndex;

    public int stepCount;

    /**
     * step is the loading position 0 to 26 and progress the bar width in pixels derived from it.
     */
    public int step;

    public int progress;
 
    /**
     * True while a running game is paused behind the menu; it stops releaseGame and exitGame from
     * discarding the controller and makes enterGame resume instead of starting over.
     */
    public static boolean restoring;

    /**
     * Set by menu choice 3; on the next resume enterGame calls the controller's prepareIntro and
     * clears it.
     */
    public static boolean saveRequested;
       
    public static Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    /**
     * Font used for body text in the current state: small in help, about and the constructor,
     * proportional in the menu.
     */
    public static Font currentFont;

    public Image splashImage;
    
    public Image sloganImage;
    
    public Image backdropImage;
    
    public Image brandImage;
    
    /**
     * Splash animation state: slideX and slideY position the sliding image, clipWidth is the
     * revealed slogan width, introPhase runs from 1 to 6.
     */
    public int slideX;
    
    public int slideY;
    
    public int clipWidth;
    
    public int introPhase;

    public int[] itemTiles;

    public int[] itemX;

    public int[] itemWorldY;

    public int[] enemyTypes;

    public int[] enemyX;

    public int[] enemyWorldY;

    public CommandListener commandHandler;
    
    /**
     * Order matters: DataReader.loadResource() runs before any reader is built, and the text table
     * must be filled before any state paints text.
     */
    public GameCanvas(Main midlet, Display display) {	
    	 super();
         this.commandHandler = new CommandHandler(this);
    	this.display = display;
    	this.midlet = midlet;

        // Screen size is cached once in statics that every layout calculation in this class reads.
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        // With state at -1 and nextState at 0, the first call to enterPendingState runs
        // enterSplash.
        this.state = -1;
        this.nextState = 0;

        this.keyHeld = false;
        this.keyHoldTicks = 0;

        pressedKey = 0;
        heldKey = 0;
        
        DataReader.loadResource();
        
        images = new Image[12];
        panels = new ChoiceList[2];
        forms = new TextViewer[3];
        levelData = new DataReader[10];

        pageIndex = 0;
        pageCount = 0;
        rowsPerPage = 0;

        scores = new long[10];

        names = new String[10];

        newScoreIndex = 0;

        // All persistent data lives in this store; only record 1, the score table, is used here.
        recordStore = new RecordStorage("TemplateRMS");

        forms[0] = new TextViewer(this, 0);
        forms[0].loadText();
        forms[0].resetPos();

        int lineCount = forms[0].getLineCount();
        
        texts = new String[lineCount];
        
        // The line format follows the resource: byte lines are turned into Strings with the
        // platform default encoding, char lines directly; Unicode text gets a shorter name limit.
        if (!forms[0].isUnicode()) {
        	maxNameLength = 8;
        	
            for (int i = 0; i < lineCount; i++) {
                texts[i] = new String(forms[0].readByteLine());
            }
            
        } else {
            maxNameLength = 4;
            
            for (int i = 0; i < lineCount; i++) {
                texts[i] = new String(forms[0].readCharLine());
            }
        }

        // forms[0] is needed only to fill texts, so its content is released right after reading.
        forms[0].release();

        currentFont = smallFont;

        restoring = false;
        saveRequested = false;
        
        startRunning();
  }
  
    

    /**
     * Called on every state change; a paused game (restoring) keeps its controller so the menu can
     * return to it.
     */
    public final void releaseGame() {
        if (restoring) {
            return;
        }

        if (game != null) {
            game = null;
        }
    }

    /**
     * Frees loaded resources before a reload while keeping the arrays themselves.
     */
    public final void releaseAssets() {
        // Starts at 1 so images[0], the logo loaded in enterSplash, survives and can still be
        // drawn by paintLoading.
        for (int i = 1; i < 12; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }

        // Only panels[0] is ever built by updateLoading, so only that slot is released.
        for (int i = 0; i < 1; i++) {
            if (panels[i] != null) {
                panels[i].release();
            }
        }

        for (int i = 0; i < 3; i++) {
            if (forms[i] != null) {
                forms[i].release();
            }
        }

        for (int i = 0; i < 10; i++) {
            if (levelData[i] != null) {
                levelData[i].clear();
            }
        }
    }

    /**
     * Run once from the exit state; after this the static arrays are null and no state that uses
     * them can run.
     */
    public final void releaseAll() {	        
        releaseAssets();

        texts = null;
        
        images = null;
        panels = null;
        forms = null;
        levelData = null;
    }

    public final void startRunning() {
        running = true;
    }

    public final void stopRunning() {
        running = false;
    }

    /**
     * One tick: enter, sleep, update, exit. Because exit runs after update has set nextState, the
     * old state's exit always runs before the new state's enter on the next tick.
     */
    public final void run() {
        while (running) {
            enterPendingState();
            sleep(100L);
            updateLogic();
            exitState();
        }
    }

    /**
     * While in the game, the controller's enterState runs at the start of every tick, not only on
     * a change.
     */
    public final void enterPendingState() {
		// The game guard is a null check because the controller is created only in enterGame and
		// dropped again when the game is left without restoring.
		if (state == 5 && game != null) {
	            game.enterState();
	        }
	
	        if (nextState == state) {
	            return;
	        }
	
	        // Each new state starts with a zeroed timer and no key, so a key that was down in the
	        // old state does not act in the new one.
	        frameTimer = 0;
	        keyHoldTicks = 0;
	
	        pressedKey = 0;
	        heldKey = 0;
	
	        switch (nextState) {
	            case 0: {
	                enterSplash();
	                break;
	            }
	
	            case 1: {
	                enterLoading();
	                break;
	            }
	
	            case 2: {
	                enterIntro();
	                break;
	            }
	
	            case 5: {
	                enterGame();
	                break;
	            }
	
	            case 3: {
	                enterMenu();
	                break;
	            }
	
	            case 4: {
	                enterScores();
	                break;
	            }
	
	            case 6: {
	                enterHelp();
	                break;
	            }
	
	            case 8: {
	                enterAbout();
	                break;
	            }
	
	            case 9: {
	                enterExit();
	                break;
	            }
	        }
	
	        // state is changed only after the enter handler, so that handler still sees the
	        // previous state.
	        state = nextState;
    }

    /**
     * Called after updateLogic each tick; runs the exit handler of the state being left, then
     * drops the game controller unless paused.
     */
    public final void exitState() {
        // Mirrors enterPendingState: the controller's exitState runs at the end of every game
        // tick.
        if (state == 5 && game != null) {
            game.exitState();
        }

        // Nothing more happens unless an update or key handler asked for a different state.
        if (nextState == state) {
            return;
        }

        switch (state) {
            case 0: {
                exitSplash();
                break;
            }

            case 1: {
                exitLoading();
                break;
            }

            case 2: {
                exitIntro();
                break;
            }

            case 5: {
                exitGame();
                break;
            }

            case 3: {
                exitMenu();
                break;
            }

            case 4: {
                exitScores();
                break;
            }

            case 6: {
                exitHelp();
                break;
            }

            case 8: {
                exitAbout();
                break;
            }
        }

        // Reached on every state change, including menu to game; the restoring check inside keeps
        // a paused game alive.
        releaseGame();
    }

     /**
      * Advances shared timers, runs the current state's update, and stores its result: -1 keeps
      * the state and repaints, any other value becomes nextState and skips this tick's repaint.
      */
     public final void updateLogic() {
        int result = -1;

        // Example: at 256 the next tick sets 0, so frameTimer cycles through 257 values, 0 to 256.
        if (frameTimer < 256) {
            frameTimer++;
        } else {
            frameTimer = 0;
        }

        // Auto-repeat: after the sixth tick of a hold, heldKey takes pressedKey and the count
        // restarts, so a held key pulses once every six ticks.
        if (keyHeld) {
            keyHoldTicks++;

            if (keyHoldTicks > 5) {
                heldKey = pressedKey;
                keyHoldTicks = 0;
            }
        }

        switch (state) {
            case 0: {
                result = updateSplash();
                break;
            }

            case 1: {
                result = updateLoading();
                break;
            }

            case 2: {
                result = updateIntro();
                break;
            }

            case 3: {
                result = updateMenu();
                break;
            }

            case 4: {
                result = updateScores();
                break;
            }

            case 5: {
                result = updateGame();
                break;
            }

            case 6: {
                result = updateHelp();
                break;
            }

            case 8: {
                result = updateAbout();
                break;
            }

            case 9: {
                result = updateExit();
                break;
            }
        }

        // Clearing here limits each repeat pulse to the update that saw it.
        heldKey = 0;

        // A state change skips the repaint; the new state paints after its enter handler has run
        // on the next tick.
        if (result != -1) {
            nextState = result;
        } else {
            repaint();
        }
    }


    /**
     * Only state 4 passes colours; white text on black, and a background of -1 would leave the
     * fill out.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: {
                paintSplash(g);
                break;
            }

            case 1: {
                paintLoading(g);
                break;
            }

            case 2: {
                paintIntro(g);
                break;
            }

            case 5: {
                paintGame(g);
                break;
            }

            case 3: {
                paintMenu(g);
                break;
            }

            case 4: {
                paintScores(g, 0xFFFFFF, 0x000000);
                break;
            }

            case 6: {
                paintHelp(g);
                break;
            }

            case 8: {
                paintAbout(g);
                break;
            }

            case 9: {
                paintExit(g);
                break;
            }
        }
    }
  
    /**
     * Folds the key into pressedKey, then hands it to the current state's press handler.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = super.getGameAction(keyCode);

        // A new press resets the hold count; a second key pressed while one is held does not
        // restart auto-repeat.
        if (!keyHeld) {
            keyHoldTicks = 0;
            keyHeld = true;
            pressedKey = keyCode;

            heldKey = 0;
        }

        // Directions, fire and GAME_D or pound get small codes; unmatched keys keep the raw key
        // code set above.
        switch (gameAction) {
            case UP:
            case KEY_NUM2: {
                pressedKey = 2;
                break;
            }

            case DOWN:
            case KEY_NUM8: {
                pressedKey = 8;
                break;
            }

            case LEFT:
            case KEY_NUM4: {
                pressedKey = 4;
                break;
            }

            case RIGHT:
            case KEY_NUM6: {
                pressedKey = 6;
                break;
            }

            case GAME_D:
            case KEY_POUND: {
                pressedKey = 5;
                break;
            }

            case FIRE:
            case KEY_NUM5: {
                pressedKey = 1;
                break;
            }
        }

        // Raw negative key codes are checked after the game actions, so on a press they override
        // the game-action mapping.
        switch (keyCode) {
            case -1: {
                pressedKey = 2;
                break;
            }

            case -2: {
                pressedKey = 8;
                break;
            }

            case -3: {
                pressedKey = 4;
                break;
            }

            case -4: {
                pressedKey = 6;
                break;
            }

            case -7: {
                pressedKey = 3;
                break;
            }

            case -6: {
                pressedKey = 10;
                break;
            }
        }

        // Handlers run with pressedKey already normalized; the menu, help and about screens
        // forward it to their panel or viewer.
        switch (state) {
            case 0: {
                handleSplashKey();
                break;
            }

            case 1: {
                handleLoadingKey();
                break;
            }

            case 2: {
                handleIntroKey();
                break;
            }

            case 5: {
                handleGameKey();
                break;
            }

            case 3: {
                handleMenuKey();
                break;
            }

            case 4: {
                handleScoresKey();
                break;
            }

            case 6: {
                handleHelpKey();
                break;
            }

            case 8: {
                handleAboutKey();
                break;
            }

            case 9: {
                handleExitKey();
                break;
            }
        }
    }

    /**
     * Uses the same mapping as keyPressed but in the other order, so here the game action wins
     * over the raw code; the state's release handler runs before the key state is cleared.
     */
    public final void keyReleased(int keyCode) {
    	
        int gameAction = super.getGameAction(keyCode);

        // The released key's code is set again so release handlers see which key went up.
        switch (keyCode) {
            case -1: {
                pressedKey = 2;
                break;
            }

            case -2: {
                pressedKey = 8;
                break;
            }

            case -3: {
                pressedKey = 4;
                break;
            }

            case -4: {
                pressedKey = 6;
                break;
            }

            case -7: {
                pressedKey = 3;
                break;
            }

            case -6: {
                pressedKey = 10;
                break;
            }
        }

        switch (gameAction) {
            case UP:
            case KEY_NUM2: {
                pressedKey = 2;
                break;
            }

            case DOWN:
            case KEY_NUM8: {
                pressedKey = 8;
                break;
            }

            case LEFT:
            case KEY_NUM4: {
                pressedKey = 4;
                break;
            }

            case RIGHT:
            case KEY_NUM6: {
                pressedKey = 6;
                break;
            }


            case GAME_D:
            case KEY_POUND: { 
                pressedKey = 5;
                break;
            }


            case FIRE:
            case KEY_NUM5: {
                pressedKey = 1;
                break;
            }
        }

        switch (state) {
            case 0: {
                handleSplashKeyRelease();
                break;
            }

            case 1: {
                handleLoadingKeyRelease();
                break;
            }

            case 2: {
                handleIntroKeyRelease();
                break;
            }

            case 5: {
                handleGameKeyRelease();
                break;
            }

            case 3: {
                handleMenuKeyRelease();
                break;
            }

            case 4: {
                handleScoresKeyRelease();
                break;
            }

            case 6: {
                handleHelpKeyRelease();
                break;
            }

            case 8: {
                handleAboutKeyRelease();
                break;
            }

            case 9: {
                handleExitKeyRelease();
                break;
            }
        }

        // Clearing only when keyHeld avoids wiping a key that a handler already cleared.
        if (keyHeld) {
            keyHeld = false;

            keyHoldTicks = 0;

            pressedKey = 0;
            heldKey = 0;
        }
    }

    /**
     * Loads the logo into images[0] through the resource reader, then the four splash PNGs from
     * the JAR.
     */
    private final void enterSplash() {
        DataReader reader = new DataReader(0, 0x04);
        images[0] = reader.toImage();
        reader.clear();

        // A missing PNG is ignored and leaves its field null, which paintSplash then dereferences.
        try {
            splashImage = Image.createImage("/SP.png");
            sloganImage = Image.createImage("/slogan.png");
            backdropImage = Image.createImage("/bbox50.png");
            brandImage = Image.createImage("/monternet.png");
        }
        catch (IOException e) {
        }

        clipWidth = 0;
        introPhase = 1;
    }

    private final void exitSplash() {
        splashImage = null;
        sloganImage = null;
        backdropImage = null;
        brandImage = null;
    }

    /**
     * Leaves for loading once the logo phase 6 has been on screen for more than 20 ticks;
     * tableIndex 0 makes loading end in the menu.
     */
    private final int updateSplash() {
        if (introPhase == 6 && frameTimer > 20) {
            tableIndex = 0;
            return 1;
        }

        return -1;
    }

    /**
     * The phase advances inside paint, so the animation moves at the repaint rate, and update only
     * checks the final phase.
     */
    private final void paintSplash(Graphics g) {
        switch (introPhase) {
            case 1: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Centers the slogan and brand images as one column, with the slogan 4 px below
                // the brand. Shifts bind looser than subtraction, so (a - b >> 1) is (a - b) / 2.
                g.translate(
                        (screenWidth - sloganImage.getWidth() >> 1),
                        ((screenHeight - sloganImage.getHeight() - brandImage.getHeight() >> 1) + brandImage.getHeight() + 4));

                // The clip grows 10 px per paint, wiping the slogan in from the left.
                g.setClip(0, 0, clipWidth, sloganImage.getHeight());
                g.drawImage(sloganImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                // Example: a 100 px slogan shows at widths 0, 10 up to 100, eleven paints, then
                // moves to phase 2.
                if (clipWidth < sloganImage.getWidth()) {
                    clipWidth += 10;
                } else {
                    introPhase++;
                    frameTimer = 0;
                }

                break;
            }

            // Adds the brand image above the slogan and holds it for 20 ticks; this phase does not
            // clear the screen.
            case 2: {
                g.drawImage(brandImage, (screenWidth - brandImage.getWidth() >> 1),
                        (screenHeight - sloganImage.getHeight() - brandImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);

                if (frameTimer >= 20) {
                    frameTimer = 0;
                    introPhase++;
                }

                break;
            }

            // One paint: clears to the backdrop and starts the slide at the right edge, 8 px below
            // the vertical center.
            case 3: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                slideY = (screenHeight - splashImage.getHeight() >> 1) + 8;
                slideX = screenWidth;
                introPhase++;
                break;
            }

            // Clears only the strip the image moves through, and slides 8 px left per paint until
            // it is centered.
            case 4: {
                g.setColor(255, 255, 255);
                g.fillRect(0, slideY + 8, screenWidth, splashImage.getHeight());
                g.drawImage(splashImage, slideX, slideY + 8, Graphics.LEFT | Graphics.TOP);

                // Example: width 176 and image 100 give a target of 38; x drops from 176 by 8
                // until 32, the first value not above 38, so it can stop up to 7 px left of
                // center.
                if (slideX > (screenWidth - splashImage.getWidth() >> 1)) {
                    slideX = slideX - 8;
                } else {
                    introPhase++;
                }

                // Kept at 0 while sliding, so phase 5's wait counts from the end of the slide.
                frameTimer = 0;
                break;
            }

            // Pause of just over 10 ticks without drawing before the logo phase.
            case 5: {
                if (frameTimer > 10) {
                    introPhase++;
                    frameTimer = 0;
                }

                break;
            }

            // Final splash frame; updateSplash moves on 20 ticks after this phase starts.
            case 6: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(images[0],
                        (screenWidth - images[0].getWidth() >> 1),
                        (screenHeight - images[0].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);

                break;
            }
        }
    }


    /**
     * Any key skips the rest of the splash and starts loading.
     */
    private final void handleSplashKey() {
        if (pressedKey != 0) {
            nextState = 1;
        }
    }

    private final void handleSplashKeyRelease() {
    }

    /**
     * Frees old assets, then loads one resource per tick. The 26 steps are 1 panel, 3 text forms,
     * 10 level streams and 12 images.
     */
    private final void enterLoading() {
    	
        // images[0] survives this call because releaseAssets starts its image loop at 1.
        releaseAssets();

        stepCount = 26;
        step = 0;
        progress = 0;
    }

    private final void exitLoading() {
    }

    /**
     * Step ranges map to indexes: 0 to panels[0], 1–3 to forms[0..2], 4–13 to levelData[0..9],
     * 14–25 to images[0..11]. A resource is built only when the current slot table lists its
     * (type, index) pair.
     */
    private final int updateLoading() {
        if (step >= 0 && step < 1) {
            if (hasSlot(0, step)) {
                panels[step] = new ChoiceList(this, step);
            }
        } else if (step >= 1 && step < 4) {
            if (hasSlot(0x01, step - 1)) {
                forms[step - 1] = new TextViewer(this, step - 1);
            }
        } else if (step >= 4 && step < 14) {
            if (hasSlot(0x03, step - 4)) {
                levelData[step - 4] = new DataReader(step - 4, 0x03);
            }
        } else if (step >= 14 && step < 26) {
            if (hasSlot(0x04, step - 14)) {
                DataReader reader = new DataReader(step - 14, 0x04);
                images[step - 14] = reader.toImage();
                reader.clear();
            }
        } else {
            // All 26 steps are done; read the score table and pick the next state.
            if (tableIndex == 0) {
                byte[] data = recordStore.loadRecord(1);

                // No saved table yet: seed scores 1000, 900 down to 100 with names from texts[19]
                // to texts[28], and save them so the record exists.
                if (data == null) {
                    for (int i = 0; i < 10; i++) {
                        scores[i] = (10 - i) * 100;

                        names[i] = texts[19 + i];
                    }
                    
					saveScores(); 
                    return 3;

                }

                // Record layout is ten pairs of (long score, UTF name), as written by saveScores;
                // a read error leaves the rest of the arrays as they were.
                try {
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
                    DataInputStream dataIn = new DataInputStream(bytesIn);

                    for (int i = 0; i < 10; i++) {
                        scores[i] = dataIn.readLong();
                        names[i] = dataIn.readUTF();
                    }

                    dataIn.close();
                    bytesIn.close();
                }
                catch (Exception e) {
                }

                return 3;
            } else {
                return 5;
            }
        }

        // Example: width 176 gives a bar of up to 164 px; after step 13 of 26, progress is 13 *
        // 164 / 26 = 82.
        step++;
        progress = ((step * (screenWidth - 12)) / stepCount);

        return -1;
    }

    /**
     * Draws the logo and a progress bar of progress one-pixel columns whose colour runs through a
     * hue cycle from left to right.
     */
    private final void paintLoading(Graphics g) {

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(images[0],
                        (screenWidth - images[0].getWidth() >> 1),
                        (screenHeight - images[0].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);

        int r = 255;
        int g1 = 0;
        int b = 0;

        g.setColor(0, 0, 255);
        g.drawRect(4, screenHeight - 14, screenWidth - 8, 11);

        // Colour change per column, chosen so that the six 256-wide colour ramps span the bar.
        // Example: width 176 gives 1536 / 166 = 9.
        int division = (1536 / (screenWidth - 10));
        // Column i falls in ramp (i * division) / 256: green rises, red falls, blue rises, green
        // falls, red rises, blue falls, starting from pure red.
        for (int i = 0; i < progress; i++) {
            if ((i * division) > 0 && (i * division) < 256) {
                g1 += division;
            } else if ((i * division) >= 256 && (i * division) < 512) {
                r -= division;
            } else if ((i * division) >= 512 && (i * division) < 768) {
                b += division;
            } else if ((i * division) >= 768 && (i * division) < 1024) {
                g1 -= division;
            } else if ((i * division) >= 1024 && (i * division) < 1280) {
                r += division;
            } else if ((i * division) >= 1280 && (i * division) < 1536) {
                b -= division;
            }
            // Clamping keeps each channel within 0 to 255 when the last step of a ramp overshoots.
            if (r > 255) {
                r = 255;
            }
            if (g1 > 255) {
                g1 = 255;
            }
            if (b > 255) {
                b = 255;
            }

            if (r < 0) {
                r = 0;
            }
            if (g1 < 0) {
                g1 = 0;
            }
            if (b < 0) {
                b = 0;
            }
            g.setColor(r, g1, b);
            // Columns start at x 6 inside the outline at x 4; the widest bar, width - 12, ends 6
            // px short of the right edge.
            g.fillRect(6 + i, screenHeight - 12, 1, 8);
        }

    }

    private final void handleLoadingKey() {
    }

    private final void handleLoadingKeyRelease() {
    }

    /**
     * Linear scan of the current table as (type, index) pairs; pair i sits at positions 2i and 2i
     * + 1, so an odd trailing value is never read.
     */
    private final boolean hasSlot(int type, int index) {
        for (int i = 0; i < slotTables[tableIndex].length >> 1; i++) {
            if (slotTables[tableIndex][(i << 1)] == type
                    && (slotTables[tableIndex][(i << 1) + 1]) == index) {
                return true;
            }
        }
        return false;
    }

    private final void enterIntro() {
    }

    private final void exitIntro() {
    }

    /**
     * A placeholder screen that goes to the menu after 50 ticks or on any key.
     */
    private final int updateIntro() {
        if (frameTimer > 50) {
            return 3;
        }

        return -1;
    }

    private final void paintIntro(Graphics g) {

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0, 0, 0);
        g.drawString("Introduction",
        		(screenWidth >> 1), (screenHeight >> 1),
        		Graphics.LEFT | Graphics.TOP);

        // texts[9] is drawn on the bottom line in the current font.
        g.setFont(currentFont);
        g.drawString(texts[9], 0, screenHeight - currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    private final void handleIntroKey() {
        if (pressedKey != 0) {
            nextState = 3;
        }
    }

    private final void handleIntroKeyRelease() {
    }

    /**
     * Picks which menu entries are shown. Only the final state of each entry counts: with a paused
     * game entry 1 is visible and 0, 2 and 4 are hidden; otherwise entry 0 is visible and 1, 2 and
     * 4 are hidden.
     */
    private final void enterMenu() {
        currentFont = proportionalFont;

        panels[0].updateHeight();

        // restoring is true only when a game was paused into the menu.
        if (restoring) {
            panels[0].unhide(1);
            panels[0].unhide(2);
            panels[0].hide(0);
            panels[0].hide(4);
            panels[0].hide(2);
        } else {
            panels[0].hide(2);
            panels[0].hide(4);
            panels[0].unhide(0);
            panels[0].hide(2);
            panels[0].hide(1);
        }
    }

    private final void exitMenu() {
    }

    /**
     * Maps the panel's result to a state: 1 to 3 start or resume the game, 4 help, 5 scores, 6
     * about, 7 exit; any other result keeps the menu.
     */
    private final int updateMenu() {
        switch (panels[0].handleInput()) {
            case 1: {
                return 5;
            }

            case 2: {
                return 5;
            }

            case 3: {
                saveRequested = true;
                return 5;
            }

            case 4: {
                return 6;
            }

            case 5: {
                return 4;
            }

            case 6: {
                return 8;
            }

            // With a paused game, entry 7 does not quit; it sets the controller's next state to 59
            // and returns to the game.
            case 7: {
                if (restoring) {
                    game.nextState = 59;
                    return 5;
                }

                return 9;
            }

            // Result 99 resumes a paused game and does nothing without one.
            case 99: {
                if (restoring) {
                    return 5;
                }

                return -1;
            }
        }

        return -1;
    }

    /**
     * A paused game is painted underneath the panel instead of the title images; the second image
     * sits 20 px above center.
     */
    private final void paintMenu(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (!restoring) {
            
            g.drawImage(images[4],
				(screenWidth - images[4].getWidth() >> 1),
				(screenHeight - images[4].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
			
            g.drawImage(images[5],
					(screenWidth - images[5].getWidth() >> 1),
					((screenHeight - images[5].getHeight() >> 1) - 20), Graphics.LEFT | Graphics.TOP);
        } else {
            paintGame(g);
        }

        panels[0].paint(g);
    }

    private final void handleMenuKey() {
        panels[0].handleScroll();
    }

    private final void handleMenuKeyRelease() {
        panels[0].onShow();
    }

    /**
     * Lays out the score table, inserts the last game's score, and opens a name-entry form when it
     * placed.
     */
    private final void enterScores() {
        headerHeight = headerFont.getHeight() + 8 + currentFont.getHeight();

        pageIndex = 0;

        // Rows that fit below the header at font height + 4 each, minus one, capped at 10.
        // Example: height 208, header 40, font 14 gives 168 / 18 - 1 = 8 rows.
        rowsPerPage = ((screenHeight - headerHeight) / (currentFont.getHeight() + 4)) - 1;

        if (rowsPerPage > 10) {
            rowsPerPage = 10;
        }

        // Ceiling of 10 / rowsPerPage. Example: 8 rows give 10 % 8 = 2, so 1 + 1 = 2 pages.
        if ((10 % rowsPerPage) == 0) {
            pageCount = 10 / rowsPerPage;
        } else {
            pageCount = (10 / rowsPerPage) + 1;
        }

        // Must run before score is reset below, since insertScore compares the static score.
        newScoreIndex = insertScore();

        if (newScoreIndex != -1) {
            entryForm = null;
            nameField = null;
            saveCommand = null;

            // The form replaces this canvas on the display; its command goes to commandHandler,
            // and the field is limited to maxNameLength characters.
            entryForm = new Form(texts[15]);
            nameField = new TextField(null, texts[18], maxNameLength, TextField.ANY);
            saveCommand = new Command(texts[11], Command.EXIT, 1);

            entryForm.addCommand(saveCommand);
            entryForm.append(texts[14] + ": " + score + "\n");
            entryForm.append(texts[16]);
            entryForm.append(nameField);
            entryForm.setCommandListener(commandHandler);

            display.setCurrent(entryForm);
        }

        // Zeroing score means a later visit to the table does not insert the same result again.
        score = 0;

    }

    private final void exitScores() {
    }

    /**
     * Codes 10, 1 and 3 leave the table for the menu; the paging codes 2 and 8 do not.
     */
    private final int updateScores() {
        if (pressedKey == 10 || pressedKey == 0x01 || pressedKey == 0x03) {
            return 3;
        }

        return -1;
    }

    /**
     * Draws the centered header and the rows of the current page, with names on the left and
     * scores right-aligned.
     */
    private final void paintScores(Graphics g, int foreColor, int backColor) {
        if (backColor != -1) {
            g.setColor(backColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        g.setColor(foreColor);

        g.setFont(headerFont);
        g.drawString(texts[17], (screenWidth - headerFont.stringWidth(texts[17]) >> 1), 4, Graphics.LEFT | Graphics.TOP);

        g.setFont(currentFont);

        // Rows run from rowsPerPage * pageIndex and stop at the page end or at entry 10, whichever
        // comes first.
        for (int i = (rowsPerPage * pageIndex); i < (rowsPerPage * (pageIndex + 1)) && i < 10; i++) {
            // Row pitch is (height - header - 8) / rowsPerPage, divided before multiplying, plus
            // half of (font height + 2). Example: 208, 40, 8 rows, font 14 give a pitch of 20,
            // with the first row at y 48.
            int y = headerHeight + (screenHeight - headerHeight - 8) / rowsPerPage * (i - (rowsPerPage * pageIndex))
                    + (currentFont.getHeight() + 2 >> 1);

            g.drawString(names[i], currentFont.charWidth('<'), y, Graphics.LEFT | Graphics.TOP);

            String scoreStr = "" + scores[i];

            g.drawString(scoreStr, screenWidth - currentFont.charWidth('>') - currentFont.stringWidth(scoreStr), y,
                    Graphics.LEFT | Graphics.TOP);
        }

        // The down marker blinks, on for 2 ticks and off for 2, and shows only when a later page
        // exists.
        if (pageCount > 1 && (frameTimer % 4 == 0 || frameTimer % 4 == 1)) {
            if (pageIndex < pageCount - 1) {
                g.drawString("V", screenWidth - currentFont.charWidth('V') >> 1, screenHeight - currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }

        }
    }

    /**
     * Up and down move one page, clamped to the first and last pages, and then consume the key.
     */
    private final void handleScoresKey() {
        switch (pressedKey) {
            case 2: {
                if (pageIndex > 0) {
                    pageIndex--;
                }

                pressedKey = 0;
                break;
            }

            case 8: {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                }

                pressedKey = 0;
                break;
            }
        }
    }

    private final void handleScoresKeyRelease() {
    }

    /**
     * When resuming, level, score and lives are not touched and the paused controller continues; a
     * pending save request calls prepareIntro once.
     */
    private final void enterGame() {
        if (restoring) {
            restoring = false;

            if (saveRequested) {
                game.prepareIntro();

                saveRequested = false;
            }

            return;
        }

        // A new game starts at level 1 with score 0, 3 lives and a fresh random generator and
        // controller.
        random = new Random();

        level = 1;
        score = 0;
        lives = 3;

        game = new StateController(this);
    }

    /**
     * Leaving the game without a pause ends the controller; by then the tick has already called
     * its exitState once, so this is a second call.
     */
    private final void exitGame() {
        if (restoring) {
            return;
        }

        // After this the controller is gone, and reaching state 5 again requires enterGame to
        // build a new one.
        game.exitState();
        game = null;
    }

    /**
     * The controller returns -1 to stay in the game or the number of the next state.
     */
    private final int updateGame() {
        return game.stepState();
    }

    private final void paintGame(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        game.paintState(g);
    }

    /**
     * Key presses and releases go to the controller after pressedKey has been normalized.
     */
    private final void handleGameKey() {
        game.tickState();
    }

    private final void handleGameKeyRelease() {
        game.lateTickState();
    }

    /**
     * Help uses forms[2], created during loading; it is reconfigured and its text reloaded on
     * every entry.
     */
    private final void enterHelp() {
    	
        currentFont = smallFont;

        forms[2].setBounds(0, 0, screenWidth, screenHeight);
        forms[2].setAlignment(0x15);
        forms[2].setSelection(3, 3);
        forms[2].setTextColor(0xFFFFFF);
        forms[2].setBackColor(0x000000);
        forms[2].loadText();
    }

    private final void exitHelp() {
    }

    /**
     * The viewer returns -1 to stay or a state number to leave to; help and about share this
     * contract.
     */
    private final int updateHelp() {
        return forms[2].handleInput();
    }

    private final void paintHelp(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        forms[2].paint(g);
    }

    private final void handleHelpKey() {
        forms[2].scrollInput();
    }

    private final void handleHelpKeyRelease() {
        forms[2].onShow();
    }

    /**
     * About uses forms[1] with the same layout and colours as help.
     */
    private final void enterAbout() {
        currentFont = smallFont;

        forms[1].setBounds(0, 0, screenWidth, screenHeight);
        forms[1].setAlignment(0x15);
        forms[1].setSelection(3, 3);
        forms[1].setTextColor(0xFFFFFF);
        forms[1].setBackColor(0x000000);
        forms[1].loadText();
    }

    private final void exitAbout() {
    }

    private final int updateAbout() {
        return forms[1].handleInput();
    }

    private final void paintAbout(Graphics g) {

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        forms[1].paint(g);
    }

    private final void handleAboutKey() {
        forms[1].scrollInput();
    }

    private final void handleAboutKeyRelease() {
        forms[1].onShow();
    }

    private final void enterExit() {
    }

    /**
     * Frees everything, ends the tick loop, and destroys the MIDlet; the loop stops when running
     * is next checked.
     */
    private final int updateExit() {
        releaseAll();
        
        stopRunning();
        midlet.destroyApp(true);

        return -1;
    }

    private final void paintExit(Graphics g) {
    }

    private final void handleExitKey() {
    }

    private final void handleExitKeyRelease() {
    }

    /**
     * An interrupt cuts the sleep short and is otherwise ignored.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Inserts the static score into the table and returns its slot, or -1 when it does not place.
     */
    public final int insertScore() { 
        int position = -1;

        // Uses a strict comparison, so a score equal to an existing one goes below it.
        for (int i = 0; i < 10; i++) {
            if (score > scores[i]) {
                position = i;
                break;
            }
        }

        // Example: with the table at 1000 to 100, a score of 550 first beats 500 at index 5;
        // entries 5 to 8 move down one, 100 drops off, and scores[5] becomes 550. names[position]
        // is not written here.
        if (position != -1) {
            for (int i = 9; i > position; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }

            scores[position] = score;
        }

        return position;
    }

    /**
     * Writes all ten (long, UTF) pairs to record 1 in the order updateLoading reads them; any
     * error is dropped without saving.
     */
    public final void saveScores() {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);

            for (int i = 0; i < 10; i++) { 
                dataOut.writeLong(this.scores[i]); 
                dataOut.writeUTF(this.names[i]); 
            }

            // The bytes are taken before the streams are closed; the record holds the complete
            // buffer.
            byte[] bytes = bytesOut.toByteArray(); 

            recordStore.saveRecord(1, bytes);

            dataOut.close();
            bytesOut.close();
        }  
        catch (Exception e) { 
        }
    }

    /**
     * These static fonts are set during class initialization, before the constructor runs and
     * reads smallFont.
     */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		// The three fonts requested here are not stored in any field.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
}
