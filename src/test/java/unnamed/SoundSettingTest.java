/*
 * Starts at the menu with sound off, moves the cursor right to item 1 and opens it with FIRE,
 * which sets subState 1. There, LEFT_SOFT, RIGHT and LEFT turn sound on, off and on, and the music
 * follows each change. RIGHT_SOFT then returns to subState 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The sound setting toggles with OK, left and right (and Back at the sound question). */
@RunWith(EmulatorRunner.class)
public class SoundSettingTest {
    @Test
    public void togglesSoundAndReturns() {
        assertTrue(Play.toMenu(false));
        assertFalse(SoundManager.isEnabled());
        Play.press(Play.RIGHT);
        assertEquals(1, GamePlay.menuCursor);
        Play.press(Play.FIRE);
        assertEquals(1, GamePlay.subState);

        Play.press(Play.LEFT_SOFT);
        assertTrue(SoundManager.isEnabled());
        assertTrue(Play.music(true));
        Play.press(Play.RIGHT);
        assertFalse(SoundManager.isEnabled());
        assertTrue(Play.music(false));
        Play.press(Play.LEFT);
        assertTrue(SoundManager.isEnabled());

        // RIGHT_SOFT leaves without changing the setting, so sound stays on as LEFT last set it,
        // and the cursor stays on item 1.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GamePlay.subState);
        assertEquals(1, GamePlay.menuCursor);
        assertTrue(SoundManager.isEnabled());
    }
}
