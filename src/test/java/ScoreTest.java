/*
 * Plays until kills score 200, leaves through the in-game menu and opens the high-score table,
 * where a ranking score opens a name form and saving writes the table to record 1. The default
 * lowest score is 100, so 200 takes rank 9, while a fresh game's score ranks nowhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Kills score, and a score that ranks opens the name form on the high-score table. */
public class ScoreTest {

    /** Leaves the game through the in-game menu's main-menu entry and opens the table. */
    private static void leaveAndOpenTable() {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.FIRE);
        Phone.choose(5);
    }

    @Test
    public void bulletKillsScoreAndTheNameFormSavesTheNameAtItsRank() throws Exception {
        StateController game = Phone.newGame();
        for (int i = 0; i < 1000 && GameCanvas.score < 200; i++) {
            Phone.tick();
        }
        assertEquals(200, GameCanvas.score);

        leaveAndOpenTable();
        GameCanvas canvas = Phone.canvas;
        assertEquals(4, canvas.state);
        assertEquals(9, canvas.newScoreIndex);
        assertSame(canvas.entryForm, Phone.awaitCurrent(canvas.entryForm));

        canvas.nameField.setString("王牌");
        // Calls the handler as the save command would; afterwards the canvas is current again and
        // record 1 holds the new entry.
        canvas.commandHandler.commandAction(canvas.saveCommand, canvas.entryForm);

        assertSame(canvas, Phone.awaitCurrent(canvas));
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(new RecordStorage("TemplateRMS").loadRecord(1)));
        // Skips the nine entries above rank 9.
        for (int i = 0; i < 9; i++) {
            in.readLong();
            in.readUTF();
        }
        assertEquals(200, in.readLong());
        assertEquals("王牌", in.readUTF());
    }

    @Test
    public void scoreThatBeatsNoEntryOpensNoForm() throws Exception {
        Phone.newGame();

        leaveAndOpenTable();

        GameCanvas canvas = Phone.canvas;
        assertEquals(4, canvas.state);
        assertEquals(-1, canvas.newScoreIndex);
        assertNull(canvas.entryForm);
    }
}
