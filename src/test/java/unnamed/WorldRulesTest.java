package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules of the level world on level 0's map (loaded by TileMap.loadMap while the game idles at the
 * sound question): cell types, a map of few rows, camera bounds and easing (the X step capped at
 * 32 px both ways; the overlay's step kept), the ledge a falling player
 * hangs from, and the vine the map spawns (grab and swing).
 */
@RunWith(EmulatorRunner.class)
public class WorldRulesTest {

    @Before
    public void loadLevel0Map() throws Exception {
        assertTrue(Play.untilSoundQuestion());
        if (TileMap.colCount == 0) {
            InputStream in = GameCanvas.openResourceAt("/map.bin", 0);
            TileMap.loadMap(in, 0);
            GameCanvas.closeStream(in);
        }
    }

    @After
    public void restoreView() {
        TileMap.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    @Test
    public void cellTypesOfLevel0() {
        assertEquals(1, TileMap.getCellType(5 * 16 + 3, 16 * 16 + 8));   // ground
        assertEquals(1, TileMap.getCellType(11 * 16 + 15, 15 * 16));     // the step
        assertEquals(0, TileMap.getCellType(22 * 16 + 8, 17 * 16));      // the pit
        assertEquals(0, TileMap.getCellType(5 * 16, 15 * 16 + 15));      // air over the ground
        assertEquals(4, TileMap.getCellType(18 * 16 + 8, 8 * 16 + 8));   // vine top
        assertEquals(5, TileMap.getCellType(18 * 16, 13 * 16 + 15));     // vine end
        assertEquals(6, TileMap.getCellType(30 * 16 + 1, 14 * 16 + 2));  // exit
        assertEquals(-1, TileMap.getCellType(16, 20 * 16));              // below the map
        assertTrue(Actor.isSolidTile(TileMap.getCellType(0, 19 * 16)));
    }

    @Test
    public void aMapOfFewRowsLoads() throws Exception {
        byte[] map = new byte[9 + 2 * 4 * 4]; // 4 x 4 cells of 16 px, all empty
        map[2] = map[4] = 4;
        map[6] = map[8] = 16;
        for (int i = 9; i < map.length; i++) {
            map[i] = (byte) (i % 2 == 1 ? 0x01 : 0xff);
        }
        try {
            TileMap.loadMap(new ByteArrayInputStream(map), 0);
            assertEquals(64, TileMap.mapPixelHeight);
            assertEquals(0, TileMap.getCellType(40, 40));
        } finally {
            TileMap.colCount = GamePlay.vineCount = 0; // the vine comes again with the map
            loadLevel0Map();
        }
    }

    @Test
    public void aFallingPlayerHangsFromTheLedgeItTouches() throws Exception {
        Actor before = Actor.player;
        GameCanvas.resetSprites();
        try {
            Actor touched = GameCanvas.createSprite(5, 0, 80, 200, false, 0);
            Actor other = GameCanvas.createSprite(5, 0, 400, 100, false, 0);
            touched.kind = other.kind = 15;
            Actor player = GameCanvas.createSprite(1, 6, 80, 200, false, 0);
            player.velY = 0;
            Actor.player = player;
            Method update = Actor.class.getDeclaredMethod("updatePlayerState", new Class[0]);
            update.setAccessible(true);
            update.invoke(player, new Object[0]);
            Field box = Actor.class.getDeclaredField("hitBox");
            box.setAccessible(true);
            assertEquals(50, player.state);
            assertEquals(200 + ((short[]) box.get(touched))[1] + 2, player.posY);
        } finally {
            Actor.player = before;
            GameCanvas.resetSprites();
        }
    }

    @Test
    public void cameraStaysInsideTheMapAndEasesAtMost32Px() {
        TileMap.setViewSize(160, 200); // map 512 x 320: bounds 0..352, 0..120
        TileMap.jumpTo(10000, 10000, false, 32);
        assertEquals(352, TileMap.cameraX);
        assertEquals(120, TileMap.cameraY);
        TileMap.jumpTo(-10000, -10000, false, 32);
        assertEquals(0, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        // Eased: a quarter of the gap, at most 32 px, rightwards and leftwards alike.
        TileMap.jumpTo(10000, 10000, true, 32);
        assertEquals(32, TileMap.cameraX);
        assertEquals(32, TileMap.cameraY);
        TileMap.cameraX = 300;
        TileMap.cameraY = 100;
        TileMap.jumpTo(-10000, -10000, true, 32);
        assertEquals(268, TileMap.cameraX);
        assertEquals(68, TileMap.cameraY);
        TileMap.jumpTo(TileMap.anchorOffsets[1] + 268 - 40, 0, true, 32); // a gap of -40
        assertEquals(258, TileMap.cameraX);
        // The step given for the overlay camera outlasts the eased moves made before it opens.
        TileMap.jumpTo(TileMap.anchorOffsets[1] + 10000, TileMap.cameraY + TileMap.anchorY, true, 8);
        assertEquals(290, TileMap.cameraX);
        GamePlay.showOverlay = true;
        try {
            TileMap.updateCamera(true);
        } finally {
            GamePlay.showOverlay = false;
        }
        assertEquals(298, TileMap.cameraX);
        // A view larger than the map centres it.
        TileMap.setViewSize(600, 400);
        TileMap.jumpTo(0, 0, false, 32);
        assertEquals(-44, TileMap.cameraX);
        assertEquals(-40, TileMap.cameraY);
    }

    @Test
    public void playerNearASegmentGrabsTheVineAndLeftRightSwingIt() {
        // The vine from (18,8) to (18,13): 6 segments 15 px apart from (296,136).
        assertEquals(1, GamePlay.vineCount);
        Vine vine = GamePlay.vines[0];
        assertEquals(296, vine.baseX);
        assertEquals(136, vine.baseY);
        assertEquals(6, vine.segmentCount);
        TileMap.cameraX = 200;
        TileMap.cameraY = 100;
        // The hit point of segment i is (289, 129 + 15 i); segment 0 is never grabbed.
        assertFalse(vine.tryGrab(289, 114));
        assertFalse(vine.tryGrab(250, 160));
        assertTrue(vine.tryGrab(289 + 10, 192));
        assertEquals(4, vine.hitIndex);
        assertTrue(vine.tryGrab(275, 150));
        assertEquals(1, vine.hitIndex);
        TileMap.cameraY = 250; // the vine out of view
        assertFalse(vine.tryGrab(289, 144));
        TileMap.cameraY = 100;

        Vine other = new Vine(296, 136, 6);
        assertTrue(other.tryGrab(289, 189));
        vine.addSwing(4); // right
        other.addSwing(-4); // left
        assertEquals(4, vine.velocity);
        vine.addSwing(4);
        assertEquals(5, vine.velocity); // capped at 5
        Vine.loadImages();
        Graphics g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
        for (int i = 0; i < 3; i++) {
            vine.render(g);
            other.render(g);
        }
        assertTrue(vine.swing > 0);
        assertTrue(vine.segmentX[4] > vine.baseX);
        assertTrue(other.swing < 0);
        assertTrue(other.segmentX[4] < other.baseX);
        for (int i = 0; i < 40; i++) {
            vine.addSwing(5);
            vine.render(g);
            assertTrue(vine.swing <= 50);
        }
    }
}
