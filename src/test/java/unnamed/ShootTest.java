/*
 * Starts a new game, reaches level 2 through the Play helpers, walks to a walker and presses 0
 * twice, checking the player's state, the ammo and the walker's health each time. The first press
 * begins at 20 ammo. The second press is therefore made below the 15 threshold and gives the
 * pinned shot. Releasing the key and waiting then checks that the shot is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From level 2 on, 0 shoots. With 15 ammo or more it is the strong blow (state 36, costs
 * 15, 2000 damage); with less the player holds state 35 with a kind 21 shot pinned on him.
 */
@RunWith(EmulatorRunner.class)
public class ShootTest {
    @Test
    public void zeroShootsFromLevelTwo() {
        Play.newGame();
        Play.toLevel1();
        Play.toNextLevel();
        assertEquals("level", 2, GamePlay.sceneId);
        assertEquals("highest stage", 2, GamePlay.highestStage);
        assertEquals(20, Actor.ammo);
        Actor walker = Play.walkToWalker();
        assertNotNull(walker);
        assertEquals(100, walker.health);

        // Each press waits until the player is standing, and the test fails if that does not
        // happen within the helper's limit of 20.
        assertTrue(Play.untilStanding(20));
        Play.down('0');
        Play.ticks(3);
        assertEquals("strong blow", 36, Actor.player.state);
        Play.up('0');
        // The strong blow costs 15, so 20 - 15 leaves 5. That is below 15, so the next press takes
        // the shot path.
        assertEquals(5, Actor.ammo);
        assertEquals("the walker lost its health", 0, walker.health);

        assertTrue(Play.untilStanding(20));
        Play.down('0');
        Play.ticks(3);
        assertEquals("shot", 35, Actor.player.state);
        Actor shot = Play.find(21);
        assertNotNull(shot);
        assertEquals("pinned on the player", Actor.player.posX, shot.posX);
        assertEquals(Actor.player.posY - 1, shot.posY);
        Play.up('0');
        assertTrue(Play.untilStanding(20));
        Play.ticks(2);
        assertNull("letting go removes the shot", Play.find(21));
    }
}
