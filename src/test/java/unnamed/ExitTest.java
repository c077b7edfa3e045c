package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** "exit" asks (string 15), the left soft key shows the exit screen, where Back quits. */
@RunWith(EmulatorRunner.class)
public class ExitTest {
    @Test
    public void asksShowsTheExitScreenAndQuits() {
        assertTrue(Play.toMenu(true));
        Play.press(Play.LEFT);
        assertEquals(4, GamePlay.menuCursor);
        Play.press(Play.FIRE);
        assertEquals(1, GamePlay.subState);

        Play.press(Play.LEFT_SOFT);
        assertEquals(3, GamePlay.subState);
        // exit.png on black, with the white lines of Strings.infoMessages[1..3]
        Play.ticks(2);
        assertTrue(Play.shows(Play.colour(Play.canvas().game.exitImage), true));
        assertTrue(Play.shows(0xffffff, true));
        assertTrue(Play.pixels(0) > Play.screen().length / 2);

        assertFalse(GameCanvas.exitRequested);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(GameCanvas.exitRequested);
    }
}
