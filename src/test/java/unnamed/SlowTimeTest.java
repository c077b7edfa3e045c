/*
 * Reaches level 3 by going from level 1 to level 2, walking to x 150 and beating the walker, then
 * presses * twice. Before each run of ten ticks it reads Actor.charge, and checks that the charge
 * falls while the fade is on and rises after it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** From level 3 on, * starts the fade, which drains the charge; * again ends it. */
@RunWith(EmulatorRunner.class)
public class SlowTimeTest {
    @Test
    public void starSlowsTimeFromLevelThree() {
        Play.newGame();
        Play.toLevel1();
        Play.toNextLevel();
        Play.walkTo(150);
        Play.beatWalker();
        Play.toNextLevel();
        assertEquals("level", 3, GamePlay.sceneId);
        assertEquals("highest stage", 3, GamePlay.highestStage);

        assertTrue(Play.untilStanding(20));
        Play.press('*');
        assertTrue("* starts the fade", GamePlay.fadingOut);
        // The charge is read straight after the press, so the ten ticks measure only the fade's
        // effect.
        int charge = Actor.charge;
        Play.ticks(10);
        assertTrue("the charge drains", Actor.charge < charge);

        Play.press('*');
        assertFalse("* again ends it", GamePlay.fadingOut);
        charge = Actor.charge;
        Play.ticks(10);
        assertTrue("the charge climbs back", Actor.charge > charge);
    }
}
