package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Touching the exit cell of level 0 loads level 1 and raises the highest stage. */
@RunWith(EmulatorRunner.class)
public class LevelExitTest {
    @Test
    public void theExitLoadsTheNextLevel() {
        Play.newGame();
        assertEquals(0, GamePlay.highestStage);
        Play.toLevel1();
        assertEquals("level", 1, GamePlay.sceneId);
        assertEquals("state", 7, GamePlay.state);
        assertEquals("player at the start of level 1", 40, Actor.player.posX);
        assertEquals("highest stage", 1, GamePlay.highestStage);
    }
}
