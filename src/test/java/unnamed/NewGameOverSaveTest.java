package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With a save (record 1, written as the level starts and again by the checkpoint at x 88),
 * OK on "new game" asks Strings.prompt (subState 1); Back returns to the menu, OK resets the
 * progress (the upgrade taken at x 120 is gone) and starts level 0 with cinema 0.
 */
@RunWith(EmulatorRunner.class)
public class NewGameOverSaveTest {
    @Test
    public void asksBeforeResettingTheSave() {
        Play.newGame();
        assertTrue(Play.walkTo(130));
        assertEquals("the upgrade at x 120 was taken", 1600, Actor.maxEnergy);

        // Back to the menu through the pause dialog: "main menu" (last row), then confirm.
        Play.press(Play.LEFT_SOFT);
        Play.untilDialog();
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(4));
        assertEquals("the save puts the cursor on continue", 5, GamePlay.menuCursor);
        Play.press(Play.LEFT);
        assertEquals(0, GamePlay.menuCursor);

        Play.press(Play.FIRE);
        assertEquals("asks first", 1, GamePlay.subState);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GamePlay.subState);
        assertEquals(0, GamePlay.menuCursor);
        assertEquals(4, GamePlay.state);

        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(1200, Actor.maxEnergy);
        assertEquals(0, Actor.energyLevel);
        assertEquals(1200, Actor.energy);
        assertTrue(Play.untilState(7));
        assertEquals(0, GamePlay.sceneId);
        assertTrue("cinema 0 runs", GamePlay.showOverlay);
        assertEquals(40, Actor.player.posX);
    }
}
