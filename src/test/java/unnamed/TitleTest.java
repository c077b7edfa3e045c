package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The title shows the cover, the logo (image 83) and a blinking prompt; 5 opens the menu. */
@RunWith(EmulatorRunner.class)
public class TitleTest {
    @Test
    public void showsTheTitleAndOpensTheMenu() {
        assertTrue(Play.untilSoundQuestion());
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.untilState(3));

        assertTrue(Play.shows(Play.colour(Play.canvas().game.sceneImages[0]), true));
        assertTrue(Play.shows(Play.colour(GameCanvas.getImage(83)), true));
        // the prompt (string 23, drawn in 0xfeedb5) comes and goes
        assertTrue(Play.shows(0xfeedb5, false));
        assertTrue(Play.shows(0xfeedb5, true));

        Play.press('5');
        assertTrue(Play.untilState(4));
    }
}
