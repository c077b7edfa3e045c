package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Next to the walker (kind 5, 100 health) its blow costs the player energy; FIRE attacks,
 * the hit walker loses its health, dies and is written back disabled, so it never returns.
 */
@RunWith(EmulatorRunner.class)
public class FightTest {
    @Test
    public void fireKillsTheWalkerWhoseTouchCostsEnergy() {
        Play.newGame();
        Actor walker = Play.toWalker();
        assertNotNull(walker);
        assertEquals(100, walker.health);
        int slot = walker.slot;

        int energy = Actor.energy;
        for (int i = 0; i < 200 && Actor.energy == energy; i++) {
            Play.ticks(1);
        }
        assertTrue("the walker's touch costs energy", Actor.energy < energy);

        assertTrue(Play.untilStanding(20));
        Play.down(Play.FIRE);
        Play.ticks(3);
        assertEquals("FIRE attacks", 30, Actor.player.state);
        Play.up(Play.FIRE);
        assertEquals(0, walker.health);
        Play.ticks(5);
        assertNull("the walker is gone", Play.find(5));
        assertEquals(0, GameCanvas.sceneData[GameCanvas.sceneOffsets[slot] + 4] & 0x10);
        assertTrue(Actor.energy > 0);
    }
}
