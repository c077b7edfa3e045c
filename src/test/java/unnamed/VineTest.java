package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Past the walker, a jump with up held below the vine of column 18 grabs it; held up
 * climbs once the vine rests, left and right swing it that way, and FIRE lets go.
 */
@RunWith(EmulatorRunner.class)
public class VineTest {
    @Test
    public void grabClimbSwingLetGo() {
        Play.newGame();
        Play.toWalker();
        for (int i = 0; i < 5 && Play.find(5) != null; i++) {
            Play.untilStanding(20);
            Play.press(Play.FIRE);
            Play.ticks(3);
        }
        assertNull(Play.find(5));
        assertTrue(Play.walkTo(270));
        assertEquals(1, GamePlay.vineCount);
        Vine vine = GamePlay.vines[0];

        // The hand reaches the lowest segment during the jump: the player hangs on the vine.
        Play.down(Play.UP);
        for (int i = 0; i < 20 && Vine.activeId < 0; i++) {
            Play.ticks(1);
        }
        assertEquals("grabbed", 0, Vine.activeId);
        assertTrue(Actor.player.state >= 15 && Actor.player.state <= 18);

        // Still holding up, the player climbs (state 12) once the swing of the grab has died out.
        for (int i = 0; i < 100 && Actor.player.state != 12; i++) {
            Play.ticks(1);
        }
        int y = Actor.player.posY;
        Play.ticks(5);
        Play.up(Play.UP);
        assertTrue("climbed", Actor.player.posY <= y - 8);
        assertEquals(17, Actor.player.state);
        assertEquals(0, Vine.activeId);

        // From rest, left swings the vine to the left and right to the right.
        assertEquals(0, vine.swing);
        Play.press(Play.LEFT);
        assertTrue(vine.swing < 0);
        for (int i = 0; i < 100 && vine.isSwinging(); i++) {
            Play.ticks(1);
        }
        Play.press(Play.RIGHT);
        assertTrue(vine.swing > 0);

        // FIRE at rest lets go to the right, over the pit (a swing toward the step would not):
        // the player jumps off (state 3) and no vine is held.
        for (int i = 0; i < 100 && vine.isSwinging(); i++) {
            Play.ticks(1);
        }
        Play.press(Play.FIRE);
        assertEquals(-1, Vine.activeId);
        assertTrue(Actor.player.state == 3 || Actor.player.state == 6);
    }
}
