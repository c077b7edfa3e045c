/*
 * Plays into level 1, goes back to the menu through a dialog opened with the left soft key, and
 * checks that continue offers only the levels reached and that loading level 1 restores the save
 * made on entering it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** With a save the menu opens on continue, which offers continue and the levels reached. */
@RunWith(EmulatorRunner.class)
public class ContinueTest {
    @Test
    public void continueAndChooseLevel() {
        Play.newGame();
        Play.toLevel1(); // the upgrade on the way gives maxEnergy 1600; entering level 1 saves
        assertEquals(1, GamePlay.sceneId);
        Play.walkTo(120);
        Play.press(Play.LEFT_SOFT);
        Play.untilDialog();
        Play.choose(4);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(4));
        assertEquals("menu opens on continue", 5, GamePlay.menuCursor);

        GamePlay game = Play.canvas().game;
        // FIRE picks continue, then DOWN and FIRE open the level list, which is subState 2.
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals("choose level", 2, GamePlay.subState);
        assertEquals("levels 0 and 1 listed", 2, game.visibleRows);
        // Two DOWN presses from row 0 would reach row 2 if it existed; the sum staying 1 shows the
        // cursor stops at the last listed level.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals("no level past 1", 1, game.selectedRow + game.scrollOffset);

        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(7));
        assertEquals("saved level", 1, GamePlay.sceneId);
        assertFalse("no cinema", GamePlay.showOverlay);
        // The save holds x 40 from entering level 1, not the x 120 walked to afterwards.
        assertEquals("saved player position", 40, Actor.player.posX);
        assertEquals("saved stats", 1600, Actor.maxEnergy);
        assertEquals(1, GamePlay.highestStage);
    }
}
