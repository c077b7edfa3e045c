package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Walking into the energy upgrade (kind 29 at x 120) raises the maximum by 400, fills
 * energy to it, shows the effect sprite (kind 48) where it was, and removes the pickup.
 */
@RunWith(EmulatorRunner.class)
public class PickupTest {
    @Test
    public void upgradeRaisesTheMaximumAndRefills() {
        Play.newGame();
        assertEquals(1200, Actor.maxEnergy);
        assertEquals(0, Actor.energyLevel);
        assertNotNull(Play.find(29));

        int effectX = -1;
        Play.down(Play.RIGHT);
        for (int i = 0; i < 60 && Actor.player.posX < 140; i++) {
            if (effectX < 0 && Play.find(48) != null) {
                effectX = Play.find(48).posX;
            }
            Play.ticks(1);
        }
        Play.up(Play.RIGHT);

        assertEquals(1600, Actor.maxEnergy);
        assertEquals(1600, Actor.energy);
        assertEquals(8, Actor.energyLevel);
        assertEquals("effect sprite where the pickup was", 120, effectX);
        assertNull("the pickup is gone", Play.find(29));
    }
}
