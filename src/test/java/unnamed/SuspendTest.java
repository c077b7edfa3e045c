/*
 * Goes to the menu with sound on and records the colour of scene image 0 as the cover. It then
 * calls pauseApp and startApp through MIDletBridge, as the host would. Pausing sets
 * GameCanvas.suspended, stops the music and hides the cover. Pressing 5 clears the flag, shows the
 * cover, restarts the music and leaves the game in state 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet stops the music and shows "press 5"; 5 resumes game and music. */
@RunWith(EmulatorRunner.class)
public class SuspendTest {
    @Test
    public void pausesAndResumes() throws Exception {
        assertTrue(Play.toMenu(true));
        GameCanvas canvas = Play.canvas();
        int cover = Play.colour(canvas.game.sceneImages[0]);
        assertTrue(Play.music(true));

        // as the host pauses and later restarts the MIDlet
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue(GameCanvas.suspended);
        assertTrue(Play.music(false));
        assertTrue(Play.shows(cover, false));
        assertTrue(Play.pixels(0) > Play.screen().length * 9 / 10);
        host.startApp();
        Play.ticks(5);
        // startApp keeps the same canvas and does not end the pause by itself; after five ticks it
        // is still suspended and silent.
        assertSame(canvas, Play.canvas());
        assertTrue(GameCanvas.suspended);
        assertTrue(Play.music(false));

        Play.press('5');
        assertFalse(GameCanvas.suspended);
        assertTrue(Play.shows(cover, true));
        assertTrue(Play.music(true));
        assertEquals(4, GamePlay.state);
    }
}
