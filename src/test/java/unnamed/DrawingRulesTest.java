/*
 * Checks the drawing helpers against the emulator's own font and images. Wrapped lines must fit
 * their width and join back into the input. moveTowards steps must stay between the minimum and
 * maximum step without passing the target. Each AlphaTiles level must be bluer than the one
 * before. A MessageBox with a colour tag must draw the same glyph pixels as plain text, with only
 * the tagged word in red.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules of the drawing helpers: GfxUtil.wrapText and moveTowards, the AlphaTiles fade levels (the
 * alpha mask 0xFF000000), and MessageBox wrapping, reveal and its
 * {@code <c 0xRRGGBB>} colour spans.
 */
@RunWith(EmulatorRunner.class)
public class DrawingRulesTest {
    private static final String TEXT = "The quick brown fox jumps over the lazy dog, then runs far away.";

    /**
     * Waits until the splash reaches its sound question, where Splash.draw stops advancing, so the
     * game changes nothing between checks.
     */
    @Before
    public void idle() {
        assertTrue(Play.untilSoundQuestion());
    }

    /**
     * An opaque black start means any colour drawn afterwards shows up as a change from 0.
     */
    private static Image black(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /**
     * With the scan length equal to the width, pixel (x, y) lands at index y * width + x.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void wrapTextFitsTheWidthAndLosesNoText() {
        int[] widths = {60, 100, 136};
        for (int w = 0; w < widths.length; w++) {
            String[] lines = GfxUtil.wrapText(TEXT, widths[w]);
            assertTrue(lines.length > 1);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                assertTrue("[" + lines[i] + "] in " + widths[w],
                        GameCanvas.font.stringWidth(lines[i]) <= widths[w]);
                joined.append(lines[i]);
            }
            // Joining the lines with no separator gives back TEXT, so every character, spaces
            // included, is kept in some line.
            assertEquals(TEXT, joined.toString());
        }
        // A newline forces a break, and the newline itself appears in neither line.
        String[] lines = GfxUtil.wrapText("ab\ncd", 100);
        assertEquals(2, lines.length);
        assertEquals("ab", lines[0]);
        assertEquals("cd", lines[1]);
    }

    @Test
    public void moveTowardsStepsBetweenMinAndMaxWithoutPassing() {
        // The arguments act as current, target, divisor, minimum step and maximum step: 100 / 4 =
        // 25 lies within 1..30, so the step is 25.
        assertEquals(25, GfxUtil.moveTowards(0, 100, 4, 1, 30));  // a quarter of the gap
        assertEquals(10, GfxUtil.moveTowards(0, 100, 4, 1, 10));  // at most max
        assertEquals(90, GfxUtil.moveTowards(100, 0, 4, 1, 10));
        assertEquals(5, GfxUtil.moveTowards(0, 100, 50, 5, 10));  // at least min
        assertEquals(-5, GfxUtil.moveTowards(0, -100, 50, 5, 10));
        assertEquals(3, GfxUtil.moveTowards(0, 3, 2, 5, 10));     // never past the target
        assertEquals(3, GfxUtil.moveTowards(8, 3, 2, 6, 10));
        assertEquals(0, GfxUtil.moveTowards(0, 100, 1, 1, 10));   // d < 2: no move
        assertEquals(7, GfxUtil.moveTowards(7, 7, 4, 1, 10));
    }

    @Test
    public void alphaTilesFadeLevelsRise() {
        AlphaTiles.loadAlphaImages();
        int previous = -1;
        for (int level = 0; level < 20; level++) {
            Image image = black(32, 32);
            AlphaTiles.fillAlphaArea(image.getGraphics(), level, 0, 0, 32, 32);
            // This samples the blue channel of the centre pixel; over black, only the fill adds
            // blue.
            int blue = pixels(image)[16 * 32 + 16] & 0xff;
            // Level i is (i + 1) * 95 / 20 percent of colour 0x32F1FD over black.
            int alpha = (level + 1) * 95 / 20 * 255 / 100;
            assertEquals("level " + level, 0xFD * alpha / 255, blue, 2);
            // Each level must be strictly bluer than the last, not merely no darker.
            assertTrue("level " + level, blue > previous);
            previous = blue;
        }
    }

    @Test
    public void messageBoxWrapsRevealsAndColoursSpans() {
        String plain = "Press five to go on and read the rest of this message.";
        MessageBox tagged = new MessageBox();
        tagged.setText("Press <c 0xff0000>five</c> to go on and read the rest of this message.");
        tagged.setWidth(100);
        MessageBox white = new MessageBox();
        white.setText(plain);
        white.setWidth(100);
        String[] lines = GfxUtil.wrapText(plain, 100);
        assertTrue(lines.length > 1);
        assertEquals(lines.length, tagged.lineCount);
        assertEquals(lines.length, white.lineCount);

        // The window of line 0 shows 2 more characters per revealing draw.
        Image image = black(GameCanvas.screenWidth, 80);
        Graphics g = image.getGraphics();
        tagged.setPosition(0, 1);
        // Each revealing draw adds 2 characters. A 13-character line needs (13 + 1) / 2 = 7 draws:
        // after 6 draws 12 characters show, and the 7th gives min(14, 13) = 13.
        int draws = (lines[0].length() + 1) / 2;
        for (int i = 1; i < draws; i++) {
            tagged.draw(g, 0, 0, 0, 1, true);
            assertFalse(tagged.isComplete());
        }
        tagged.draw(g, 0, 0, 0, 1, true);
        assertTrue(tagged.isComplete());
        // Setting the position again hides the window, and revealAll then completes it at once.
        tagged.setPosition(0, 1);
        assertFalse(tagged.isComplete());
        tagged.revealAll();
        assertTrue(tagged.isComplete());

        // Drawn whole: the same glyphs in the same places (the tags are not drawn), "five" in red.
        tagged.setPosition(0, tagged.lineCount);
        white.setPosition(0, white.lineCount);
        Image a = black(GameCanvas.screenWidth, 80);
        tagged.draw(a.getGraphics(), 2, 2, 0, tagged.lineCount, false);
        Image b = black(GameCanvas.screenWidth, 80);
        white.draw(b.getGraphics(), 2, 2, 0, white.lineCount, false);
        int[] pa = pixels(a);
        int[] pb = pixels(b);
        int red = 0;
        for (int i = 0; i < pa.length; i++) {
            // White text and red text both have red channel 0xff. So equal red channels at every
            // pixel mean the glyphs sit in the same places, and the tags take no width.
            assertEquals("red at pixel " + i, pb[i] & 0xff0000, pa[i] & 0xff0000);
            // Pixels that are red with no green or blue can come only from the tagged span.
            if ((pa[i] & 0xff0000) != 0 && (pa[i] & 0xffff) == 0) {
                red++;
            }
        }
        assertTrue(red > 20);
    }
}
