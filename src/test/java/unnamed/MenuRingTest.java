package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Left and right move round the menu ring (no save: no "continue"); the menu music plays. */
@RunWith(EmulatorRunner.class)
public class MenuRingTest {
    @Test
    public void walksTheRingBothWays() {
        assertTrue(Play.toMenu(true));
        assertEquals(0, GamePlay.menuCursor);
        assertTrue(Play.music(true));

        // new game 0, sound 1, help 2, about 3, more games 7, exit 4
        int[] right = {1, 2, 3, 7, 4, 0};
        for (int i = 0; i < right.length; i++) {
            Play.press(Play.RIGHT);
            assertEquals(right[i], GamePlay.menuCursor);
        }
        int[] left = {4, 7, 3, 2, 1, 0};
        for (int i = 0; i < left.length; i++) {
            Play.press('4');
            assertEquals(left[i], GamePlay.menuCursor);
        }
        assertEquals(0, GamePlay.subState);
    }
}
