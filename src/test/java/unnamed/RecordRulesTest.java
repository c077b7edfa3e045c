/*
 * Checks the actors' record rules and contact damage without playing a level. The @Before method
 * parks the game at the splash's sound question, so that each test can set shared statics. The
 * tests cover a scene record that makes a round trip through readState and writeState, a full
 * actor pool that loads no record, the save record's size and its restore through the private
 * loadRecord, and the damage each player shot state deals to a walker in one update. Each test
 * that changes globals puts them back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules of the actors' records and contact damage: a scene record read by Actor.readState and
 * written back by writeState (and left unloaded while all 50 pooled actors are in use), the RMS save record (GamePlay.writeRecord through saveProgress, read
 * back by loadRecord) with its stats, and the damage the player's shots deal (weak shot
 * 35 deals 150, strong shot 36 deals 2000).
 */
@RunWith(EmulatorRunner.class)
public class RecordRulesTest {

    @Before
    public void idle() {
        // The game idles at the sound question, so no running level overwrites the statics these
        // tests set.
        assertTrue(Play.untilSoundQuestion());
    }

    @Test
    public void sceneRecordRoundTrip() throws Exception {
        // Entry 0 of /scn.bin is read whole into a buffer of getEntrySize(0) bytes.
        InputStream in = GameCanvas.openResourceAt("/scn.bin", 0);
        byte[] scene = new byte[GameCanvas.getEntrySize(0)];
        GameCanvas.readFully(in, scene, 0, scene.length);
        GameCanvas.closeStream(in);
        // 2 + 66 gives byte 68, the start of the fourth record, which holds the walker.
        int walker = 2 + 3 * 22; // after the count and three 20-byte records
        Actor a = new Actor(Play.canvas());
        a.readState(scene, walker);
        assertEquals(5, a.kind);
        assertEquals(1, a.state);
        assertEquals(224, a.posX);
        assertEquals(264, a.posY);
        assertEquals(100, a.health); // params 00 64
        assertTrue(a.flags[4] && !a.flags[3] && !a.isMirrored());

        a.posX = 300;
        a.posY = 250;
        a.setState(2, true);
        a.setFlags(0x19);
        // The clone keeps scene untouched as the reference for the byte-by-byte check below.
        byte[] saved = (byte[]) scene.clone();
        a.writeState(saved, walker);
        // Only state..params (+3..+19) change; the length, kind, part ids and string stay.
        for (int i = 0; i < scene.length; i++) {
            if (i < walker + 3 || i >= walker + 20) {
                assertEquals("byte " + i, scene[i], saved[i]);
            }
        }
        // A fresh actor reads the written bytes; its health is still 100, because a never changed
        // it.
        Actor b = new Actor(Play.canvas());
        b.readState(saved, walker);
        assertEquals(5, b.kind);
        assertEquals(2, b.state);
        assertEquals(300, b.posX);
        assertEquals(250, b.posY);
        assertEquals(100, b.health);
        assertTrue(b.isMirrored() && b.flags[3] && b.flags[4]);
        // When b writes over another clean clone, it must give exactly the bytes a wrote, so
        // reading and then writing loses none of these fields.
        byte[] again = (byte[]) scene.clone();
        b.writeState(again, walker);
        assertArrayEquals(saved, again);
    }

    @Test
    public void aFullPoolLoadsNoSceneRecord() throws Exception {
        // loadScene(0) supplies the data loadSprite reads, and resetSprites empties the pool so
        // that the 50 walkers fill it exactly.
        GameCanvas.loadScene(0);
        GameCanvas.resetSprites();
        try {
            for (int i = 0; i < 50; i++) {
                GameCanvas.createSprite(5, 0, 0, 0, false, 0);
            }
            // With every slot taken, loadSprite returns null and adds nothing, so spriteCount
            // stays at 50.
            assertNull(GameCanvas.loadSprite(0));
            assertEquals(50, GameCanvas.spriteCount);
        } finally {
            // The pool and the scene data are cleared even on failure, so later tests do not start
            // with a full pool.
            GameCanvas.resetSprites();
            GameCanvas.sceneData = null;
        }
    }

    @Test
    public void saveRecordKeepsSceneAndStats() throws Exception {
        // Every stat gets a different value, so a field saved into the wrong place shows up on
        // load.
        byte[] scene = {1, 2, 3, 4, 5};
        GameCanvas.sceneData = scene;
        GamePlay.sceneId = 1;
        GamePlay.highestStage = 0;
        GamePlay.unlockFlags = new boolean[] {false, true, false};
        Actor.energy = 700;
        Actor.ammo = 13;
        Actor.charge = 42;
        Actor.maxEnergy = 1600;
        Actor.maxAmmo = 30;
        Actor.maxCharge = 120;
        Actor.energyLevel = 1;
        Actor.ammoLevel = 2;
        Actor.chargeLevel = 3;
        GamePlay.saveProgress();
        // Record 1 holds the save; with 5 scene bytes and 3 flags it takes 4 + 5 + 36 + 1 + 4 + 3
        // + 2 = 55 bytes.
        RecordStore store = RecordStore.openRecordStore("lilisha_20110626", false);
        // int n, n bytes, 9 ints, byte, int m, m booleans, 2 bytes
        assertEquals(4 + 5 + 36 + 1 + 4 + 3 + 2, store.getRecordSize(1));
        store.closeRecordStore();

        // Every value is zeroed first, so whatever is read afterwards can only come from
        // loadRecord.
        GameCanvas.sceneData = null;
        GamePlay.sceneId = -1;
        GamePlay.highestStage = GamePlay.maxLevel = 0;
        GamePlay.unlockFlags = new boolean[10];
        Actor.energy = Actor.ammo = Actor.charge = 0;
        Actor.maxEnergy = Actor.maxAmmo = Actor.maxCharge = 0;
        Actor.energyLevel = Actor.ammoLevel = Actor.chargeLevel = 0;
        // loadRecord is not public, so reflection calls it with record id 1, and it must return
        // TRUE.
        Method load = GamePlay.class.getDeclaredMethod("loadRecord", new Class[] {int.class});
        load.setAccessible(true);
        try {
            assertEquals(Boolean.TRUE, load.invoke(null, new Object[] {Integer.valueOf(1)}));
            assertArrayEquals(scene, GameCanvas.sceneData);
            assertEquals(1, GamePlay.sceneId);
            // highestStage was saved as 0 but reads back as 1, the same as sceneId, and maxLevel
            // reads 1 too.
            assertEquals(1, GamePlay.highestStage);
            assertEquals(1, GamePlay.maxLevel);
            assertTrue(GamePlay.unlockFlags.length == 3 && GamePlay.unlockFlags[1] && !GamePlay.unlockFlags[2]);
            assertArrayEquals(new int[] {700, 13, 42, 1600, 30, 120, 1, 2, 3}, new int[] {
                Actor.energy, Actor.ammo, Actor.charge, Actor.maxEnergy, Actor.maxAmmo,
                Actor.maxCharge, Actor.energyLevel, Actor.ammoLevel, Actor.chargeLevel});
        } finally {
            GameCanvas.sceneData = null;
            GamePlay.sceneId = -1;
            GamePlay.unlockFlags = new boolean[10];
        }
    }

    @Test
    public void shotsDealTheirDamageOnContact() {
        // Each pair holds a player state and the damage it deals: 30 deals 100, 35 deals 150, 36
        // deals 2000.
        int[][] shots = {{30, 100}, {35, 150}, {36, 2000}}; // player state, damage
        Actor before = Actor.player;
        try {
            for (int i = 0; i < shots.length; i++) {
                Actor player = new Actor(Play.canvas());
                // The player stands at x 100 and the walker at x 112, 12 px ahead of the player's
                // attack box.
                player.init(1, shots[i][0], 100, 264, false); // faces right
                player.frameIndex = 1; // the frame whose size box (the attack box) is PATK
                Actor.player = player;
                Actor walker = new Actor(Play.canvas());
                walker.init(5, 0, 112, 264, false);
                walker.flags[3] = true;
                // 5000 is more than the largest blow, so each walker survives and loses exactly
                // the damage, e.g. 5000 - 150 = 4850 for state 35.
                walker.health = 5000;
                walker.update(); // the walker's contact check runs each tick
                assertEquals("player state " + shots[i][0], 5000 - shots[i][1], walker.health);
                assertEquals(3, walker.state); // hurt
            }
        } finally {
            // The game's own player comes back, and the pool and the shake are cleared after the
            // direct updates.
            Actor.player = before;
            GameCanvas.resetSprites(); // the hit sparks
            TileMap.shake = 0;
        }
    }
}
