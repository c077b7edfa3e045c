package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/** The MIDlet shows the full-screen GameCanvas, whose thread runs the splash every ~60 ms. */
@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void showsTheCanvasAndRunsTheSplash() {
        assertEquals(0, GamePlay.state);
        GameCanvas canvas = Play.canvas();
        assertSame(canvas, Display.getDisplay(Play.midlet()).getCurrent());
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        assertEquals(display.getFullWidth(), canvas.getWidth());
        assertEquals(display.getFullHeight(), canvas.getHeight());

        // 20 waits of 60 ms: about 20 game ticks, never far more
        int from = GamePlay.tickCounter;
        Play.ticks(20);
        int ticks = GamePlay.tickCounter - from;
        assertTrue("ticks: " + ticks, ticks >= 10 && ticks <= 23);

        // each drawn splash frame is one step; it stops at the sound question
        assertTrue(Play.untilSoundQuestion());
        assertEquals(0, GamePlay.state);
    }
}
