/*
 * Plays level 0 to the pit three times, each time picking one row of the retry dialog. Row 0
 * reloads at the checkpoint with the stats saved there, row 1 restarts the level with cinema 0,
 * and row 2 returns to the menu. fallIntoPit beats the walker, walks into the pit and checks that
 * the dialog lists items 8, 9 and 10.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Falling into the pit opens the retry dialog; each of its three items does its job. */
@RunWith(EmulatorRunner.class)
public class RetryDialogTest {
    private static void fallIntoPit() {
        // Walking on from x 340 without the run jump that toLevel1 makes drops the player into the
        // pit.
        Play.passWalker(340);
        Play.walkTo(400);
        assertTrue("retry dialog", Play.untilDialog());
        byte[] items = new byte[GamePlay.itemCount];
        System.arraycopy(GamePlay.currentItems, 0, items, 0, items.length);
        assertArrayEquals(new byte[] {8, 9, 10}, items);
    }

    @Test
    public void continueRestartAndMenu() {
        Play.newGame();
        // Passing the checkpoint saves at maxEnergy 1200; the upgrade after it raises it to 1600.
        fallIntoPit();
        // At the pit the upgrade taken after the checkpoint still counts.
        assertEquals(1600, Actor.maxEnergy);
        Play.choose(0);
        assertTrue(Play.untilReloaded());
        // The kind 24 actor marks the checkpoint; continuing must place the player within 16 px of
        // it.
        int checkpointX = Play.find(24).posX;
        assertTrue("continued at the checkpoint, x " + Actor.player.posX, Math.abs(Actor.player.posX - checkpointX) < 16);
        // The save made at the checkpoint brings back 1200, so the later upgrade is lost.
        assertEquals("saved stats", 1200, Actor.maxEnergy);

        fallIntoPit();
        Play.choose(1);
        assertTrue(Play.untilReloaded());
        assertTrue("level 0 restarts with cinema 0", GamePlay.showOverlay);
        Play.skipCinema();
        assertEquals("restarted at the level start", 40, Actor.player.posX);

        fallIntoPit();
        Play.choose(2);
        assertTrue("main menu", Play.untilState(4));
    }
}
