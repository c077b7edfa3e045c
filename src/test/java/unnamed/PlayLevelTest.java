package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * In level 0 the player walks, runs, crouches, jumps onto the step, falls off it and lands
 * on solid cells; the camera follows; the HUD shows the energy bar (ammo and charge stay hidden).
 */
@RunWith(EmulatorRunner.class)
public class PlayLevelTest {
    /** Colours of the bar fills (i54, i58, i60) and of the status panel and its end caps (i59, i55). */
    private static final int BAR = 0x327832, PANEL = 0x3c3c46;

    @Test
    public void walkRunCrouchJumpFallLand() {
        Play.newGame();
        Actor p = Actor.player;
        assertEquals(40, p.posX);
        assertEquals(264, p.posY);

        // A first press of right walks (state 11); pressed again at once it runs (state 0), and the
        // run goes on after the key is let go until the step (columns 10-11, x 160) stops it.
        Play.down(Play.RIGHT);
        for (int i = 0; i < 5 && p.state != 11; i++) {
            Play.ticks(1);
        }
        assertEquals("walks", 11, p.state);
        Play.up(Play.RIGHT);
        assertTrue(Play.untilStanding(5));
        assertTrue(p.posX > 40);
        Play.down(Play.RIGHT);
        Play.ticks(2);
        assertEquals("runs", 0, p.state);
        Play.up(Play.RIGHT);
        assertTrue(Play.untilStanding(60));
        assertEquals("stopped 2 px short of the step", 150, p.posX);
        assertEquals(264, p.posY);
        // The camera has followed the player to the right.
        assertTrue(TileMap.cameraX > 0);
        assertTrue(p.posX - TileMap.cameraX > 0 && p.posX - TileMap.cameraX < TileMap.viewWidth);

        // Down crouches (state 40); up stands up again.
        Play.down(Play.DOWN);
        Play.ticks(3);
        assertEquals("crouches", 40, p.state);
        Play.up(Play.DOWN);
        Play.press(Play.UP);
        assertEquals(7, p.state);

        // Up jumps onto the step, whose top row 15 holds the feet at y 248.
        Play.down(Play.UP);
        int top = p.posY;
        for (int i = 0; i < 40 && (top == 264 || p.state != 7); i++) {
            top = Math.min(top, p.posY);
            Play.ticks(1);
        }
        Play.up(Play.UP);
        assertEquals("jumped 36 px", 228, top);
        assertEquals("stands on the step", 248, p.posY);
        assertTrue(p.posX >= 160);

        // Walking left off the step falls back to the ground row.
        Play.down(Play.LEFT);
        for (int i = 0; i < 20 && p.posY == 248; i++) {
            Play.ticks(1);
        }
        Play.up(Play.LEFT);
        assertTrue(Play.untilStanding(40));
        assertEquals("lands on the ground", 264, p.posY);
        assertTrue(p.posX < 160);

        // Full energy fills the bar from x 44, 48 px plus the upgrade level (the run took the
        // upgrade at x 120), up to its end cap; ammo (y 18) and charge (y 29) show only from stages
        // 2 and 3.
        int end = 44 + 48 + Actor.energyLevel;
        assertTrue(shows(end - 1, 8, BAR));
        assertTrue(shows(end, 8, PANEL));
        assertFalse(shows(50, 19, BAR));
        assertFalse(shows(40, 30, BAR));
    }

    /** Whether the screen shows the colour at (x, y) in one of a few samples (a frame may be half drawn). */
    private static boolean shows(int x, int y, int rgb) {
        for (int i = 0; i < 5; i++) {
            if (Play.screen()[y * GameCanvas.screenWidth + x] == rgb) {
                return true;
            }
            Play.ticks(1);
        }
        return false;
    }
}
