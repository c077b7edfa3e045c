package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** An exit request ends the loop, calls destroyApp and notifyDestroyed, and stops the sound. */
@RunWith(EmulatorRunner.class)
public class QuitTest {
    @Test
    public void exitRequestDestroysTheMidlet() {
        assertTrue(Play.toMenu(true));
        assertTrue(Play.music(true));
        MainMIDlet midlet = Play.midlet();
        GameCanvas canvas = Play.canvas();

        // what every quit path of the game sets
        GameCanvas.exitRequested = true;
        Play.ticks(5);
        assertNull(canvas.thread);
        assertNull(midlet.m_MainView);                            // destroyApp ran
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());   // notifyDestroyed: the host took over
        // the menu music (clip 0) was stopped through SoundManager.stopCurrentPlayer
        assertEquals(0, SoundManager.previousIndex);
        assertTrue(Play.music(false));
    }
}
