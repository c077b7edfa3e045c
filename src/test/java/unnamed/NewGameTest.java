package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Without a save, OK on "new game" starts cinema 0, which loads level 0 through the loading
 * bar with its two animated sprites, reveals its message bit by bit in the bottom bar (FIRE
 * completes it, then closes it), waits for its key and then hands control to the player.
 */
@RunWith(EmulatorRunner.class)
public class NewGameTest {
    @Test
    public void cinemaZeroLoadsTheLevelAndHandsOver() throws Exception {
        Play.toMenu(false);
        assertEquals("no save: the menu opens on new game", 0, GamePlay.menuCursor);
        GamePlay game = Play.canvas().game;

        // The loading bar (state 2 towards 7) runs its steps and animates its two sprites.
        Play.press(Play.FIRE);
        int steps = 0;
        int timer = -1;
        boolean animated = false;
        while (GamePlay.state != 7) {
            if (GamePlay.state == 2 && GamePlay.nextState == 7 && game.loadingSprite != null) {
                steps = Math.max(steps, GamePlay.frameIndex);
                animated |= timer >= 0 && game.loadingSprite.frameTimer != timer;
                timer = game.loadingSprite.frameTimer;
            }
            Thread.sleep(5);
        }
        assertEquals(GamePlay.totalFrames, steps);
        assertTrue("loading sprites animate", animated);
        assertEquals(0, GamePlay.sceneId);
        assertEquals(40, Actor.player.posX);

        // The message of speaker 0 shows two characters a frame (whole only on its fourth frame);
        // FIRE shows it whole on the next frame, a second FIRE closes it.
        while (!GamePlay.showBottomBar) {
            Thread.sleep(2);
        }
        assertTrue(GamePlay.showOverlay);
        assertEquals(0, GamePlay.messageFace);
        int tick = GamePlay.tickCounter + 1;
        while (GamePlay.tickCounter < tick) {
            Thread.sleep(2);
        }
        assertFalse("revealed progressively", GamePlay.messageBox.isComplete());
        Play.down(Play.FIRE);
        while (!GamePlay.messageBox.isComplete()) {
            Thread.sleep(2);
        }
        assertTrue("FIRE completes it", GamePlay.tickCounter <= tick + 1);
        Play.ticks(2);
        assertTrue("a key kept down does not close it", GamePlay.showBottomBar);
        Play.up(Play.FIRE);
        Play.press(Play.FIRE);
        assertFalse(GamePlay.showBottomBar);

        // The cinema then waits for FIRE, and the player does not move meanwhile.
        Play.hold(Play.RIGHT, 5);
        assertTrue(GamePlay.showInfoPanel);
        assertEquals(40, Actor.player.posX);
        Play.press(Play.FIRE);
        assertFalse(GamePlay.showOverlay);
        assertSame(Actor.player, TileMap.focus);
        Play.hold(Play.RIGHT, 5);
        assertNotEquals("the player has control", 40, Actor.player.posX);
    }
}
