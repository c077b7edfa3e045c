package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules of the data readers, on the shipped files: the container index (openResourceAt,
 * getEntrySize), the animation index (loadAnimData), Sprite.load and sequence advance, and the
 * cinema's plain events (runCinemaFrame through playCinemaStep). Expected values are those that
 * tools/make_data.py writes.
 */
@RunWith(EmulatorRunner.class)
public class DataReaderTest {

    @Before
    public void idle() {
        assertTrue(Play.untilSoundQuestion());
    }

    private static byte[] head(String file, int entry, int n) throws Exception {
        InputStream in = GameCanvas.openResourceAt(file, entry);
        byte[] b = new byte[n];
        GameCanvas.readFully(in, b, 0, n);
        GameCanvas.closeStream(in);
        return b;
    }

    @Test
    public void containerOpensEntriesAndSizesThem() throws Exception {
        // scn.bin: entry 0 holds 4 records in 92 bytes, entry 1 one record in 24, entry 3 (the last)
        // two records in 48.
        InputStream in = GameCanvas.openResourceAt("/scn.bin", 0);
        assertEquals(4, GameCanvas.readInt16(in));
        assertEquals(92, GameCanvas.getEntrySize(0));
        assertEquals(24, GameCanvas.getEntrySize(1));
        assertEquals(48, GameCanvas.getEntrySize(3));
        GameCanvas.closeStream(in);
        assertArrayEquals(new byte[] {0, 2, 0, 20, 1}, head("/scn.bin", -1, 5));
        // anim.bin: entry 5 (the walker: one part, image 5, bank 0) follows three empty entries.
        assertArrayEquals(new byte[] {1, 0, 5, 0, 0}, head("/anim.bin", 5, 5));
        // map.bin entry 1: u8 0, then W 32, H 20, tiles of 16 x 16.
        assertArrayEquals(new byte[] {0, 0, 32, 0, 20, 0, 16, 0, 16}, head("/map.bin", 1, 9));
    }

    @Test
    public void animationIndexComesFromTheContainerAndAddiIsLoaded() throws Exception {
        int[] offsets = Play.canvas().animOffsets;
        assertEquals(50, offsets.length);
        InputStream in = GameCanvas.openResourceAt("/anim.bin", 0);
        for (int i = 0; i < 49; i++) {
            assertEquals("entry " + i, GameCanvas.getEntrySize(i), offsets[i + 1] - offsets[i]);
        }
        int last = GameCanvas.getEntrySize(49);
        int payload = 0;
        while (in.read() >= 0) {
            payload++;
        }
        GameCanvas.closeStream(in);
        assertEquals(payload, offsets[49] + last);
        assertEquals(695, offsets[2]); // the player's entry is 695 bytes
        // loadMatrixData runs after loadAnimData: 4 levels, map entry n and tileset image 0 each.
        assertNotNull(GameCanvas.mapRefs);
        assertArrayEquals(new short[] {0, 0, 1, 0, 2, 0, 3, 0}, GameCanvas.mapRefs);
    }

    @Test
    public void spriteLoadConsumesExactlyItsEntryAndSequencesAdvance() throws Exception {
        InputStream in = GameCanvas.openResourceAt("/anim.bin", 1);
        Sprite player = new Sprite();
        player.load(in);
        byte[] rest = new byte[8];
        GameCanvas.readFully(in, rest, 0, 8);
        GameCanvas.closeStream(in);
        assertArrayEquals(head("/anim.bin", 2, 8), rest);
        // Field order: 52 sequences; state 3 = jump 3,-8,0,1 -> 6; frame 1 = BODY rect, PATK size.
        assertEquals(52, player.sequenceLengths.length);
        assertArrayEquals(new byte[] {3, -8, 0, 1, 6, 0, 0}, Arrays.copyOfRange(player.sequenceInfo, 21, 28));
        assertArrayEquals(new short[] {-6, -36, 6, -12}, Arrays.copyOfRange(player.frameRects, 4, 8));
        assertArrayEquals(new short[] {0, -36, 24, -12}, Arrays.copyOfRange(player.frameSizes, 4, 8));

        player.nextSequence = 6;
        assertFalse(player.setSequence(3, false)); // jump: one step of 20 ticks
        assertTrue(player.setSequence(3, false));
        for (int i = 0; i < 19; i++) {
            player.update();
        }
        assertEquals(3, player.currentSequence);
        player.update();
        assertEquals(6, player.currentSequence);
        assertEquals(0, player.currentFrame);
        player.setSequence(24, true); // crouch attack shows frame 1
        assertEquals(1, player.currentFrameId);
    }

    /** One cinema frame: event count 2, the event under test, then event 5 (shake) as a marker. */
    private static void frame(ByteArrayOutputStream out, int[] event, int mark) {
        out.write(2);
        for (int i = 0; i < event.length; i++) {
            out.write(event[i]);
        }
        out.write(5);
        out.write(mark);
        out.write(0); // no sprite events
    }

    /** Plain events 2 (slide) and 18 (menu) are left out: they need a level. */
    @Test
    public void cinemaEventsConsumeTheirArguments() throws Exception {
        int[][] events = {
            {0, 0, 0, 0},                  // message: face u8, text i16
            {1, 0x27, 0x11, 24, 0, 0, 88, 1, 8}, // add sprite: id 10001, kind 24, state 0, x 88, y 264
            {3},                           // no such type: 0 bytes
            {4, 9, 9, 9, 9, 9},            // 5 bytes
            {6, 0, 0, 0, 0},               // vibrate: i32
            {7, 1, 2},                     // sound, loops
            {8, 1, 0},                     // sound, all
            {9, 0, 100, 0, 50, 1, 0, 32},  // camera to (100, 50): x, y, u8, speed
            {10, 2},                       // wait for key bit 2
            {11, 1},                       // still
            {16, 2},                       // key mash on bit 2
            {17, 0, 0},                    // centre message: text i16
        };
        GameCanvas canvas = Play.canvas();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        canvas.frameIds = new short[events.length];
        canvas.frameOffsets = new int[events.length];
        for (int i = 0; i < events.length; i++) {
            canvas.frameIds[i] = (short) i;
            canvas.frameOffsets[i] = body.size();
            frame(body, events[i], 1 + i % 7);
        }
        canvas.cinemaData = body.toByteArray();
        canvas.dialogTexts = new String[] {"Hello"};
        GamePlay.cinemaTick = 0;
        GamePlay.cinemaFrameIndex = 0;
        try {
            for (int i = 0; i < events.length; i++) {
                GamePlay.closeOverlay(); // a message or key wait would hold the cinema
                TileMap.shake = 0;
                canvas.playCinemaStep();
                assertEquals("frame of event " + events[i][0], i + 1, GamePlay.cinemaFrameIndex);
                assertEquals("event after event " + events[i][0], 1 << (1 + i % 7), TileMap.shake);
                if (events[i][0] == 1) {
                    assertEquals(1, GameCanvas.spriteCount);
                    assertEquals(10001, GameCanvas.sprites[0].slot);
                    assertEquals(264, GameCanvas.sprites[0].posY);
                } else if (events[i][0] == 9) {
                    assertEquals(100, TileMap.focusX);
                    assertEquals(50, TileMap.focusY);
                }
            }
        } finally {
            GamePlay.closeOverlay();
            GameCanvas.resetSprites();
            GameCanvas.initFont(GamePlay.bottomBarHeight);
            GamePlay.cinemaTick = GamePlay.cinemaFrameIndex = 0;
            TileMap.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
            canvas.cinemaData = null;
            canvas.frameIds = null;
            canvas.frameOffsets = null;
            canvas.dialogTexts = null;
        }
    }
}
