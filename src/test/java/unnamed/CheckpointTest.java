package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Walking through the checkpoint saves the game, with the scene, in RMS record 1. */
@RunWith(EmulatorRunner.class)
public class CheckpointTest {
    @Test
    public void touchingTheCheckpointSavesTheScene() throws Exception {
        Play.newGame();
        Play.walkTo(92);
        Actor checkpoint = Play.find(24);
        assertEquals("checkpoint active at x " + Actor.player.posX, 2, checkpoint.state);

        RecordStore store = RecordStore.openRecordStore("lilisha_20110626", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        byte[] scene = new byte[in.readInt()];
        in.readFully(scene);
        assertEquals("whole scene saved", GameCanvas.sceneData.length, scene.length);
        // The level start also saves (player at x 40); this save holds the player at the checkpoint.
        int savedX = GameCanvas.readShort(scene, GameCanvas.sceneOffsets[Actor.player.slot] + 6);
        assertTrue("saved player x " + savedX, Math.abs(savedX - checkpoint.posX) < 16);
        assertEquals("energy", Actor.energy, in.readInt());
        in.skipBytes(8 * 4);
        assertEquals("scene id", 0, in.readByte());
    }
}
