package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Image;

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

    /** Puts the key down and leaves it there; up() lets it go and waits two ticks. */
    static void down(int keyCode) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(keyCode), '\0');
    }

    static void up(int keyCode) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(keyCode), '\0');
        ticks(2);
    }

    /** Holds the key down for the given number of ticks, then lets it go and waits two ticks. */
    static void hold(int keyCode, int ticks) {
        down(keyCode);
        ticks(ticks);
        up(keyCode);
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
        Splash splash = canvas().game.splash;
        return GamePlay.state == 0 && splash != null && splash.step == 24;
    }

    /**
     * Answers the sound question (OK turns sound on, Back leaves it off), then opens the menu and
     * waits for its music: starting a player can hold up painting, and two key presses made
     * before the next frame would count as one.
     */
    static boolean toMenu(boolean sound) {
        untilSoundQuestion();
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        untilState(3);
        press(FIRE);
        return untilState(4) && music(sound);
    }

    /** Waits up to 40 ticks for the menu music (clip 0) to play (on) or to be stopped (!on). */
    static boolean music(boolean on) {
        for (int i = 0; i < 40 && SoundManager.isPlaying(0) != on; i++) {
            ticks(1);
        }
        return SoundManager.isPlaying(0) == on;
    }

    /** The emulator's screen as 0xRRGGBB values, row by row. */
    static int[] screen() {
        Image s = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] p = new int[s.getWidth() * s.getHeight()];
        s.getRGB(p, 0, s.getWidth(), 0, 0, s.getWidth(), s.getHeight());
        for (int i = 0; i < p.length; i++) {
            p[i] &= 0xffffff;
        }
        return p;
    }

    /** Counts the screen's pixels of the colour 0xRRGGBB. */
    static int pixels(int rgb) {
        int n = 0;
        for (int p : screen()) {
            n += p == rgb ? 1 : 0;
        }
        return n;
    }

    /**
     * Waits up to 40 ticks for a frame that shows the colour (shown) or lacks it (!shown). The
     * screen is read while the game paints it, so one read may catch half a frame.
     */
    static boolean shows(int rgb, boolean shown) {
        for (int i = 0; i < 40; i++) {
            if ((pixels(rgb) > 0) == shown) {
                return true;
            }
            ticks(1);
        }
        return false;
    }

    /** The colour of the image's centre pixel. */
    static int colour(Image img) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
        return p[0] & 0xffffff;
    }

    /** Starts a new game from the menu and plays cinema 0 with FIRE until the player has control. */
    static void newGame() {
        toMenu(false);
        press(FIRE);
        untilState(7);
        skipCinema();
    }

    /** Walks towards x and lets go once the player reaches it or stops moving; false if short. */
    static boolean walkTo(int x) {
        boolean right = Actor.player.posX < x;
        down(right ? RIGHT : LEFT);
        for (int i = 0, last = -1, still = 0; i < 200 && still < 8
                && (right ? Actor.player.posX < x : Actor.player.posX > x); i++) {
            still = Actor.player.posX == last ? still + 1 : 0;
            last = Actor.player.posX;
            ticks(1);
        }
        up(right ? RIGHT : LEFT);
        return right ? Actor.player.posX >= x : Actor.player.posX <= x;
    }

    /** Waits up to the given ticks for the player to stand (state 7). */
    static boolean untilStanding(int maxTicks) {
        for (int i = 0; i < maxTicks && Actor.player.state != 7; i++) {
            ticks(1);
        }
        return Actor.player.state == 7;
    }

    /** Climbs the step and walks right until the walker (kind 5) is within reach of a blow. */
    static Actor toWalker() {
        walkTo(150);
        press(UP);
        untilStanding(40);
        return walkToWalker();
    }

    /** Walks right until the walker (kind 5) is within reach of a blow. */
    static Actor walkToWalker() {
        down(RIGHT);
        for (int i = 0; i < 100 && (Actor.player.posY != 264 || find(5) == null
                || find(5).posX - Actor.player.posX > 24); i++) {
            ticks(1);
        }
        up(RIGHT);
        untilStanding(20);
        return find(5);
    }

    /** The live actor of the given kind, or null. */
    static Actor find(int kind) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i].kind == kind) {
                return GameCanvas.sprites[i];
            }
        }
        return null;
    }

    /** Presses FIRE through the running cinema until it hands control back. */
    static void skipCinema() {
        for (int i = 0; i < 30 && GamePlay.showOverlay; i++) {
            press(FIRE);
        }
    }

    /** From the start of level 0: jumps onto the step, beats the walker and walks on to x. */
    static void passWalker(int x) {
        walkTo(150);
        press('3');
        ticks(15);
        beatWalker();
        walkTo(x);
    }

    /** Beats the walker (kind 5) with FIRE. */
    static void beatWalker() {
        // Strike first: the attack reaches 29 px ahead, the walker strikes from 17 px.
        for (int i = 0; i < 100; i++) {
            Actor w = find(5);
            if (w == null) {
                break;
            }
            int gap = w.posX - Actor.player.posX;
            if (gap < 29) {
                press(FIRE);
                ticks(6);
            } else if (gap > 36) {
                walkTo(w.posX - 34);
            } else {
                ticks(1);
            }
        }
    }

    /** From the start of level 0: run-jumps the pit and walks into the exit, then waits for level 1. */
    static void toLevel1() {
        passWalker(300);
        for (int i = 0; i < 4 && Actor.player.state != 0; i++) {
            hold(RIGHT, 1); // a second tap within 7 ticks runs (state 0)
        }
        press(UP); // run jump, from about x 330 to about x 400
        ticks(20);
        toNextLevel();
    }

    /** Walks right into the exit column and waits for the next level. */
    static void toNextLevel() {
        walkTo(500);
        untilState(7);
    }

    /** Waits for the in-level dialog to open and take input. */
    static boolean untilDialog() {
        for (int i = 0; i < 60 && !dialogOpen(); i++) {
            ticks(1);
        }
        return dialogOpen();
    }

    private static boolean dialogOpen() {
        return GamePlay.dialogOpen && GamePlay.dialog != null && GamePlay.dialog.state == 1;
    }

    /** Moves the dialog selection down to item n and confirms it. */
    static void choose(int n) {
        for (int i = 0; i < 10 && GamePlay.selectedIndex != n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the level to go through loading again and to be entered. */
    static boolean untilReloaded() {
        for (int i = 0; i < 30 && GamePlay.state == 7; i++) {
            ticks(1);
        }
        return untilState(7);
    }
}
