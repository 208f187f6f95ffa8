/*
 * Exercises a running game through the Phone helpers, which tick the canvas by hand, and reads its
 * state straight from StateController and GameCanvas fields. The game states asserted here are 50
 * on the story screen, 51 while playing, 52 lost, 53 won, 55 on the pass screen and 59 in the
 * in-game menu. Canvas state 3 is the choice panel and 5 the game. Most tests start from
 * Phone.newGame, which leaves level 1 loaded in 51, and levelFive reaches level 5 by passing the
 * first four in turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game itself: levels from the pack, play, pass, lose, win, pause, the in-game menu. */
public class GameTest {

    /** Plays the level out, then a key on the pass screen loads the next one. */
    private static void passLevel() {
        // Stops after 1000 ticks or as soon as the game leaves 51, so a level that never ends
        // fails on the next assert instead of hanging.
        Phone.play(1000);
        assertEquals(55, Phone.canvas.game.currentState);
        // Two presses are needed before the next level is playing in 51, which levelFive checks
        // after the passes.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
    }

    private static StateController levelFive() throws Exception {
        StateController game = Phone.newGame();
        for (int level = 1; level < 5; level++) {
            passLevel();
        }
        assertEquals(5, GameCanvas.level);
        assertEquals(51, game.currentState);
        return game;
    }

    @Test
    public void keyOnStoryLoadsLevelOneFromThePack() throws Exception {
        Phone.freshPanel();
        Phone.choose(0);
        StateController game = Phone.canvas.game;
        Phone.tick();
        assertEquals(50, game.currentState);

        Phone.key(Phone.FIRE);

        assertEquals(51, game.currentState);
        assertEquals(4, game.itemCount);
        assertEquals(14, game.enemyCount);
        // Pack tile coordinates are multiplied by 16: tile row 100 gives itemWorldY 1600 and
        // column 2 gives itemX 32.
        GameCanvas canvas = Phone.canvas;
        // item 0: tile 1 at (2, 100); enemy 0: type 19 at (1, 105); enemy 4: type 18 at (4, 96)
        assertArrayEquals(new int[] { 1, 32, 1600 },
                new int[] { canvas.itemTiles[0], canvas.itemX[0], canvas.itemWorldY[0] });
        assertArrayEquals(new int[] { 19, 16, 1680 },
                new int[] { canvas.enemyTypes[0], canvas.enemyX[0], canvas.enemyWorldY[0] });
        assertArrayEquals(new int[] { 18, 64, 1536 },
                new int[] { canvas.enemyTypes[4], canvas.enemyX[4], canvas.enemyWorldY[4] });
        // two type-18 groups with their 12 and 13 partners, then two type-16 pairs
        assertArrayEquals(new byte[] { 4, 8, 9, 3, 5, 10, 11, 3, 6, 12, 2, 7, 13, 2, 0 },
                java.util.Arrays.copyOf(game.gridTable, 15));
        // 1792 is 112 rows of 16 pixels; scrollY then counts down, by 2 per tick as the pause test
        // sees.
        assertEquals(1792, game.scrollY);
    }

    @Test
    public void arrowsMoveAndFireShoots() throws Exception {
        StateController game = Phone.newGame();

        // Each tick with an arrow held moves 4 pixels: three ticks take playerX from 56 to 68, and
        // liftOffset goes up 4 per tick of UP and down 4 per tick of DOWN.
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(56 + 12, game.playerX);
        Phone.hold(Phone.UP, 2);
        assertEquals(8, game.liftOffset);
        Phone.hold(Phone.DOWN, 1);
        assertEquals(4, game.liftOffset);

        // Bullets can already be in flight, since other tests score without pressing FIRE, so the
        // shot is taken from the same tickTimer phase each run and bullets are counted before and
        // after.
        while (game.tickTimer != 1) {
            Phone.tick();
        }
        int before = 0;
        for (boolean active : game.bulletActive) {
            before += active ? 1 : 0;
        }
        Phone.key(Phone.FIRE);
        int after = 0;
        int x = -1;
        for (int i = 0; i < 5; i++) {
            after += game.bulletActive[i] ? 1 : 0;
            // The new bullet is taken to be the one still at scrollY, where shots start.
            if (game.bulletActive[i] && game.bulletY[i] == game.scrollY) {
                x = game.bulletX[i];
            }
        }
        assertEquals(before + 1, after);
        assertEquals(game.playerX + 7, x);
    }

    @Test
    public void endOfCourseLoadsTheNextLevel() throws Exception {
        StateController game = Phone.newGame();

        passLevel();

        assertEquals(2, GameCanvas.level);
        assertEquals(51, game.currentState);
        // The next level starts again at scrollY 1792 with health 100; its enemy 4 sits at tile
        // row 92, world Y 1472.
        assertEquals(1792, game.scrollY);
        assertEquals(100, game.health);
        assertEquals(92 * 16, Phone.canvas.enemyWorldY[4]);
    }

    @Test
    public void zeroHealthLosesAndAKeyReturnsToPanel() throws Exception {
        StateController game = levelFive();

        // standing still under the last wave's fire
        Phone.play(3000);
        assertEquals(52, game.currentState);
        assertTrue(game.health <= 0);

        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.canvas.state);
        assertNull(Phone.canvas.game);
    }

    @Test
    public void eightyOneMissedShotsInLevelFiveWin() throws Exception {
        StateController game = levelFive();

        // the wave's hits are the lose rule's: here health is kept up so only the misses count
        for (int i = 0; i < 3000 && game.currentState == 51; i++) {
            game.health = 100;
            Phone.tick();
        }
        assertEquals(53, game.currentState);
        assertTrue(game.waveMode);
        assertEquals(81, game.missCount);

        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.canvas.state);
    }

    @Test
    public void leftSoftKeyPausesToPanelThatContinuesTheSameGame() throws Exception {
        StateController game = Phone.newGame();

        // The left soft key leaves the game without dropping it: restoring is set, the panel shows
        // continue (item 1) and hides item 0, which starts a game.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(3, Phone.canvas.state);
        assertTrue(GameCanvas.restoring);
        assertFalse(GameCanvas.panels[0].isHidden(1));
        assertTrue(GameCanvas.panels[0].isHidden(0));
        int scrollY = game.scrollY;

        // Continuing gives back the same StateController in 51, and one tick moves scrollY down by
        // 2, so play carries on where it stopped.
        Phone.choose(1);

        assertEquals(5, Phone.canvas.state);
        assertSame(game, Phone.canvas.game);
        assertFalse(GameCanvas.restoring);
        assertEquals(51, game.currentState);
        Phone.tick();
        assertEquals(scrollY - 2, game.scrollY);
    }

    @Test
    public void inGameMenuResumesOrGoesBackToMainMenu() throws Exception {
        StateController game = Phone.newGame();

        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(59, game.currentState);
        // The menu opens on its main-menu entry; RIGHT moves to the resume entry, so FIRE there
        // returns to 51.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(51, game.currentState);

        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(59, game.currentState);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.canvas.state);
        assertNull(Phone.canvas.game);
        // Leaving through the menu drops the game, so the panel shows item 0 again.
        assertFalse(GameCanvas.panels[0].isHidden(0));
    }

    /** Plays until enemy e is marked 99, and returns the hit counters seen at gridTable[counter]. */
    private static String countersUntilDestroyed(StateController game, int e, int counter) {
        String seen = "";
        for (int i = 0; i < 1000 && game.currentState == 51 && Phone.canvas.enemyTypes[e] != 99; i++) {
            // Only changes are recorded, so a counter that holds 2 for many ticks adds one 2; the
            // value after the destroying tick is never added.
            if (!seen.endsWith("" + game.gridTable[counter])) {
                seen += game.gridTable[counter];
            }
            Phone.tick();
        }
        return seen;
    }

    @Test
    public void thirdHitDestroysTypeSixteenPair() throws Exception {
        StateController game = Phone.newGame();
        // under the type-16 enemy 6 at x 32: bullets leave at playerX + 7
        Phone.hold(Phone.LEFT, 7);
        // Seven ticks of 4 pixels take playerX from 56 to 28, so shots leave at x 35, over enemy 6
        // at x 32.
        assertEquals(28, game.playerX);

        // gridTable[10] is the counter after the pair 6 and 12: it falls 2, 1, 0 and the hit that
        // finds 0 marks both 99, while enemy 7 of the other pair stays 16.
        assertEquals("210", countersUntilDestroyed(game, 6, 10));
        assertEquals(99, Phone.canvas.enemyTypes[6]);
        assertEquals(99, Phone.canvas.enemyTypes[12]);
        assertEquals(16, Phone.canvas.enemyTypes[7]);
    }

    @Test
    public void fourthHitDestroysTypeEighteenGroup() throws Exception {
        StateController game = Phone.newGame();

        // gridTable[3] counts for the group 4, 8, 9: it falls from 3 to 0, then the fourth hit
        // marks all three 99 and leaves enemy 5's group at 18.
        assertEquals("3210", countersUntilDestroyed(game, 4, 3));
        assertArrayEquals(new int[] { 99, 99, 99, 18 }, new int[] { Phone.canvas.enemyTypes[4],
                Phone.canvas.enemyTypes[8], Phone.canvas.enemyTypes[9], Phone.canvas.enemyTypes[5] });
    }
}
