package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The splash waits at the sound question; OK turns sound on, plays clip 2, goes to the title. */
@RunWith(EmulatorRunner.class)
public class SoundQuestionTest {
    @Test
    public void okTurnsSoundOnAndGoesToTheTitle() {
        assertTrue(Play.untilSoundQuestion());
        Play.ticks(10);
        assertEquals(0, GamePlay.state);
        assertEquals(24, Play.canvas().game.splash.step);
        // the question: white text on black
        assertTrue(Play.shows(0xffffff, true));
        assertTrue(Play.pixels(0) > Play.screen().length / 2);
        assertFalse(SoundManager.isEnabled());

        Play.press(Play.LEFT_SOFT);
        assertTrue(SoundManager.isEnabled());
        assertTrue(Play.untilState(3));
        // the title music stopped the clip that was playing: the OK clip 2
        assertEquals(2, SoundManager.previousIndex);
        assertTrue(Play.music(true));
    }
}
