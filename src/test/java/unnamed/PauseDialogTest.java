/*
 * Plays a level through the pause list and checks each row by its effect. Row 0 resumes, row 2
 * opens the sound list, whose FIRE flips sound, row 3 opens the paged help, row 1 reloads level 0
 * with cinema 0, and row 4 asks before going to the menu (state 4). pause() opens the list and
 * checks that the level is frozen. The steps share one test and run in order, because each starts
 * from the game state the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The left soft key in a level opens the pause list; each of its items does its job. */
@RunWith(EmulatorRunner.class)
public class PauseDialogTest {
    /**
     * Keys reach the list only once the dialog takes input (dialog state 1); untilDialog waits up
     * to 60 ticks for that.
     */
    private static void pause() {
        Play.press(Play.LEFT_SOFT);
        assertTrue("pause dialog", Play.untilDialog());
        assertTrue("level frozen", GameCanvas.frozen);
        assertSame(GamePlay.pauseCodes, GamePlay.currentItems);
    }

    @Test
    public void resumeSoundHelpRestartAndMenu() {
        Play.newGame();
        pause();
        // Only the first itemCount entries of currentItems are rows of the list, so only those are
        // compared.
        byte[] items = new byte[GamePlay.itemCount];
        System.arraycopy(GamePlay.currentItems, 0, items, 0, items.length);
        assertArrayEquals(new byte[] {1, 9, 17, 2, 14}, items);
        int x = Actor.player.posX;
        // Five ticks of RIGHT while frozen must leave posX where it was.
        Play.hold(Play.RIGHT, 5);
        assertEquals("no move while paused", x, Actor.player.posX);
        Play.choose(0);
        // Ten ticks give the dialog time to close and the canvas time to unfreeze before both
        // flags are read.
        Play.ticks(10);
        assertFalse("resumed", GamePlay.dialogOpen || GameCanvas.frozen);
        assertTrue("the player moves again", Play.walkTo(x + 30));

        pause();
        Play.choose(2);
        assertSame("sound", GamePlay.soundCodes, GamePlay.currentItems);
        boolean sound = SoundManager.isEnabled();
        // FIRE in the sound list flips SoundManager.isEnabled, and RIGHT_SOFT then goes back to
        // the pause list.
        Play.press(Play.FIRE);
        assertEquals(!sound, SoundManager.isEnabled());
        Play.press(Play.RIGHT_SOFT);
        Play.choose(3);
        assertSame("help", GamePlay.helpCodes, GamePlay.currentItems);
        assertTrue("string 5 paged", GameCanvas.getString(5).startsWith(GamePlay.pageTexts[0]));
        Play.press(Play.RIGHT_SOFT);
        assertSame(GamePlay.pauseCodes, GamePlay.currentItems);

        // untilReloaded waits for state to leave 7 and then for it to come back.
        Play.choose(1);
        assertTrue(Play.untilReloaded());
        assertTrue("level 0 restarts with cinema 0", GamePlay.showOverlay);
        Play.skipCinema();
        assertEquals("restarted at the level start", 40, Actor.player.posX);

        pause();
        // Row 4 first shows a confirming list (toMenuCodes), and only FIRE there leaves for the
        // menu.
        Play.choose(4);
        assertSame("asks string 16", GamePlay.toMenuCodes, GamePlay.currentItems);
        Play.press(Play.FIRE);
        assertTrue("main menu", Play.untilState(4));
    }
}
