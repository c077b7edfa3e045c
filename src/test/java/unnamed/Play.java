package unnamed;

import game.MainMIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Drives the running game as a player does: keys go through the emulator's input path, and the
 * waits count the game's own ticks (about 60 ms each).
 */
final class Play {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MainMIDlet midlet() {
        return (MainMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static GameCanvas canvas() {
        return midlet().m_MainView;
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no button for key " + keyCode);
    }

    /** Holds the key down for the given number of ticks, then lets it go and waits two ticks. */
    static void hold(int keyCode, int ticks) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = button(keyCode);
        input.buttonPressed(b, '\0');
        ticks(ticks);
        input.buttonReleased(b, '\0');
        ticks(2);
    }

    static void press(int keyCode) {
        hold(keyCode, 2);
    }

    static void ticks(int n) {
        try {
            Thread.sleep(n * 60L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ten seconds for the game to enter the state with its loading done. */
    static boolean untilState(int state) {
        for (int i = 0; i < 170 && GamePlay.state != state; i++) {
            ticks(1);
        }
        ticks(2);
        return GamePlay.state == state;
    }

    // ---- Rule tests' helpers (tests-d) ----

    /**
     * Waits up to ten seconds for the splash to reach the sound question (state 0, step 24), where
     * the game idles, so that a test may change shared statics.
     */
    static boolean untilSoundQuestion() {
        for (int i = 0; i < 170 && !atSoundQuestion(); i++) {
            ticks(1);
        }
        ticks(2);
        return atSoundQuestion();
    }

    private static boolean atSoundQuestion() {
        StatusBar splash = canvas().game.statusBar;
        return GamePlay.state == 0 && splash != null && splash.step == 24;
    }
}
