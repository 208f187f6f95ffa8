/*
 * Checks the program's screens by driving the canvas through Phone and reading GameCanvas fields
 * and the saved record store. The canvas states seen are 3 for the panel, 4 the high-score table,
 * 5 the game, 6 help, 8 about and 9 after exit. Tests that go through freshPanel start with the
 * store deleted, so the default table is written again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The program's own screens: start, choice panel, help, about, high-score table, exit. */
public class ProgramTest {

    @Test
    public void startShowsPanelAndSavesDefaultTable() throws Exception {
        GameCanvas canvas = Phone.freshPanel();

        assertEquals(3, canvas.state);
        assertEquals(29, GameCanvas.texts.length);
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(new RecordStorage("TemplateRMS").loadRecord(1)));
        // The default table holds ten entries, each a long score from 1000 down to 100 and a UTF
        // name from texts[19] to texts[28].
        for (int i = 0; i < 10; i++) {
            assertEquals((10 - i) * 100, in.readLong());
            assertEquals(GameCanvas.texts[19 + i], in.readUTF());
        }
        // an id the pack lacks reads as empty
        assertEquals(0, new DataReader(99, 0x01).getSize());
    }

    @Test
    public void phoneKeysReachTheCanvas() throws Exception {
        GameCanvas canvas = Phone.start();
        canvas.display.setCurrent(canvas);
        Phone.awaitCurrent(canvas);
        // Keys go through the emulator's display access here, so they arrive on its event thread
        // and the test polls up to ten seconds: FIRE on the splash asks for state 1, and release
        // clears keyHeld.
        DisplayAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();

        phone.keyPressed(Phone.FIRE);
        for (int i = 0; i < 1000 && canvas.nextState != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, canvas.nextState);
        phone.keyReleased(Phone.FIRE);
        for (int i = 0; i < 1000 && canvas.keyHeld; i++) {
            Thread.sleep(10);
        }
        assertFalse(canvas.keyHeld);
    }

    @Test
    public void panelBrowsesVisibleItemsAndEachSelectionOpensItsState() throws Exception {
        GameCanvas canvas = Phone.freshPanel();
        ChoiceList panel = GameCanvas.panels[0];

        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT);
            seen[i] = panel.cursor;
        }
        // continue (1) and the two items the code always hides (2, 4) are passed over
        assertArrayEquals(new int[] { 3, 5, 6, 7, 0 }, seen);
        // LEFT from item 0 wraps back to 7.
        Phone.key(Phone.LEFT);
        assertEquals(7, panel.cursor);

        // Each pair is a panel item and the canvas state it opens; the game comes last, so the
        // left soft key pauses it and canvas.game stays set.
        int[][] itemToState = { { 3, 6 }, { 5, 4 }, { 6, 8 }, { 0, 5 } };
        for (int[] pair : itemToState) {
            Phone.choose(pair[0]);
            assertEquals(pair[1], canvas.state);
            Phone.key(Phone.SOFT_LEFT);
        }
        assertTrue(canvas.game != null);
    }

    @Test
    public void helpAndAboutScrollAndReturn() throws Exception {
        GameCanvas canvas = Phone.freshPanel();

        Phone.choose(3);
        TextViewer help = GameCanvas.forms[2];
        assertTrue(help.getLineCount() > help.visibleLines);
        // scrollOffset stops at lineCount minus visibleLines, which 40 presses reach.
        for (int i = 0; i < 40; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(help.getLineCount() - help.visibleLines, help.scrollOffset);
        Phone.key(Phone.UP);
        assertEquals(help.getLineCount() - help.visibleLines - 1, help.scrollOffset);
        Phone.key(Phone.FIRE);
        assertEquals(3, canvas.state);

        Phone.choose(6);
        TextViewer about = GameCanvas.forms[1];
        assertTrue(about.getLineCount() > about.visibleLines);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, about.scrollOffset);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void tablePagesWithinItsPagesAndReturns() throws Exception {
        GameCanvas canvas = Phone.freshPanel();

        Phone.choose(5);
        assertEquals(4, canvas.state);
        // One press more than there are pages shows pageIndex stops at the last page; Math.max
        // covers a one-page table, where UP stays at 0.
        for (int i = 0; i < canvas.pageCount + 1; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(canvas.pageCount - 1, canvas.pageIndex);
        Phone.key(Phone.UP);
        assertEquals(Math.max(canvas.pageCount - 2, 0), canvas.pageIndex);
        Phone.key(Phone.FIRE);
        assertEquals(3, canvas.state);
    }

    @Test
    public void exitStopsTheLoopAndReleasesEverything() throws Exception {
        GameCanvas canvas = Phone.freshPanel();

        // Exit takes effect on the next tick, which clears running and releases the shared images.
        Phone.choose(7);
        Phone.tick();

        assertEquals(9, canvas.state);
        assertFalse(canvas.running);
        assertNull(GameCanvas.images);
    }

    @Test
    public void savedTableIsReadBackAtNextStart() throws Exception {
        GameCanvas canvas = Phone.freshPanel();
        // A non-ASCII name checks the UTF round trip through the store.
        canvas.names[0] = "王牌";
        canvas.scores[0] = 5000;
        canvas.saveScores();

        // A new Main over the same in-memory store reads the saved table back; entry 1 keeps its
        // default name.
        canvas = Phone.start();
        Phone.key(Phone.FIRE);
        Phone.ticks(40, 3);

        assertEquals(3, canvas.state);
        assertEquals("王牌", canvas.names[0]);
        assertEquals(5000, canvas.scores[0]);
        assertEquals(GameCanvas.texts[20], canvas.names[1]);
    }
}
