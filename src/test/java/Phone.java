/*
 * Tests share one static midlet and canvas, so start or freshPanel must run before the other
 * helpers. The canvas's own loop thread is stopped once, and every later change comes from these
 * helpers calling its key handlers and tick steps on the test thread. key and hold press, tick and
 * release, and choose, newGame and play are built from those.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet headless in MicroEmulator, stops the canvas's own thread
 * and drives the canvas through its key handlers and tick methods, so that no test waits on the
 * clock.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    public static Main midlet;
    public static GameCanvas canvas;

    /**
     * The first call starts the MIDlet in the emulator; later calls start the program again, as a
     * new Main, over the same record store. Returns with the splash entered.
     */
    public static GameCanvas start() throws Exception {
        if (midlet == null) {
            // The in-memory record store lives as long as the JVM, so a later start reads what
            // earlier tests saved.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
            // Stopping and joining the loop thread keeps it from updating the canvas alongside the
            // tests' ticks.
            midlet.canvas.stopRunning();
            midlet.thread.join();
        } else {
            midlet = new Main();
        }
        canvas = midlet.canvas;
        canvas.enterPendingState();
        return canvas;
    }

    /** A first start, with no saved table, taken on to the choice panel. */
    public static GameCanvas freshPanel() throws Exception {
        try {
            // Failing when no store exists yet is ignored.
            RecordStore.deleteRecordStore("TemplateRMS");
        } catch (Exception e) {
        }
        start();
        key(FIRE);
        // At most 40 ticks to get from the splash to the panel, state 3.
        ticks(40, 3);
        return canvas;
    }

    /**
     * One pass of the canvas's run loop, without its sleep, and starting after it: keys come
     * while the loop sleeps, after a state has been entered and before it is updated.
     */
    public static void tick() {
        canvas.updateLogic();
        canvas.exitState();
        canvas.enterPendingState();
    }

    /** Ticks until the canvas is in the given state, at most n times. */
    public static void ticks(int n, int state) {
        for (int i = 0; i < n && canvas.state != state; i++) {
            tick();
        }
    }

    /** Press, one tick with the key down, release. */
    public static void key(int code) {
        hold(code, 1);
    }

    /**
     * The key stays down for n ticks, so per-tick movement adds up n times; release comes after
     * the last tick.
     */
    public static void hold(int code, int n) {
        canvas.keyPressed(code);
        for (int i = 0; i < n; i++) {
            tick();
        }
        canvas.keyReleased(code);
    }

    /** Browses the panel right to the item, selects it and enters the state it leads to. */
    public static void choose(int item) {
        // The cursor wraps and skips hidden items, so 8 presses cover the panel; an item never
        // reached leaves FIRE on wherever the cursor stopped.
        for (int i = 0; i < 8 && GameCanvas.panels[0].cursor != item; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** A new game from a fresh panel, with level 1 loaded and playing. */
    public static StateController newGame() throws Exception {
        freshPanel();
        choose(0);
        // Item 0 leads to the story state, the tick enters it and FIRE loads level 1.
        tick();
        key(FIRE);
        return canvas.game;
    }

    /**
     * The emulator shows a Displayable through its event queue: waits until it is the expected
     * one, at most ten seconds, and returns what is current.
     */
    public static Displayable awaitCurrent(Displayable expected) throws InterruptedException {
        for (int i = 0; i < 1000 && canvas.display.getCurrent() != expected; i++) {
            Thread.sleep(10);
        }
        return canvas.display.getCurrent();
    }

    /** Plays until the game leaves state 51, at most n ticks. */
    public static void play(int n) {
        for (int i = 0; i < n && canvas.game.currentState == 51; i++) {
            tick();
        }
    }
}
