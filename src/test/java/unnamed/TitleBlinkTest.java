/*
 * Reaches the title by pressing RIGHT_SOFT at the sound question, then suspends the canvas and
 * draws the title itself at chosen tick counts into off-screen images, comparing their pixels.
 * drawTitle replaces GamePlay.screenGraphics and tickCounter before calling game.draw(), so the
 * finally block puts back the saved screen graphics and clears suspended.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The title prompt (string 23) blinks on GamePlay.tickCounter % 20: shown below 15, hidden from 15
 * to 19.
 */
@RunWith(EmulatorRunner.class)
public class TitleBlinkTest {

    /**
     * Returns the title's pixels for one tick, row by row, from a new screen-sized image. It
     * leaves screenGraphics pointing at that image, which the caller must restore.
     */
    private static int[] drawTitle(GamePlay game, int tick) {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GamePlay.screenGraphics = image.getGraphics();
        GamePlay.tickCounter = tick;
        game.draw();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void promptBlinksOnTickCounter() {
        assertTrue(Play.untilSoundQuestion());
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.untilState(3));
        // The suspended screen stops the game's own ticks and drawing while this test draws.
        GameCanvas.suspended = true;
        Play.ticks(3);
        Graphics screen = GamePlay.screenGraphics;
        try {
            GamePlay game = Play.canvas().game;
            int[] shown = drawTitle(game, 0);
            int[] hidden = drawTitle(game, 15);
            // Ticks 14 and 19 are the last tick of each phase, and 20 wraps to 0 (20 % 20), so
            // these checks cover both edges of the 15-tick visible window.
            assertFalse(Arrays.equals(shown, hidden));
            assertArrayEquals(shown, drawTitle(game, 14));
            assertArrayEquals(hidden, drawTitle(game, 19));
            assertArrayEquals(shown, drawTitle(game, 20));
        } finally {
            GamePlay.screenGraphics = screen;
            GameCanvas.suspended = false;
        }
    }
}
