package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * "more games" shows Strings.infoMessages[0] with its colour markup drawn as colour; Back
 * returns; the left soft key opens the address and quits.
 */
@RunWith(EmulatorRunner.class)
public class MoreGamesTest {
    @Test
    public void showsTheTextAndOpensTheAddress() {
        assertTrue(Play.toMenu(true));
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals(7, GamePlay.menuCursor);
        Play.press(Play.FIRE);
        assertEquals(1, GamePlay.subState);
        assertTrue(showsFirstLine(Strings.infoMessages[0]));

        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GamePlay.subState);
        assertEquals(7, GamePlay.menuCursor);
        Play.press(Play.FIRE);
        String url = Play.canvas().game.moreGamesUrl;
        assertFalse(GameCanvas.exitRequested);
        Play.press(Play.LEFT_SOFT);
        assertEquals(url, EmulatorRunner.requested);
        assertTrue(GameCanvas.exitRequested);
    }

    /**
     * Whether the screen shows the first line of the text without its "<c 0x...>" markup, in the
     * markup's colour: every pixel of that colour in the line drawn alone is that colour on screen.
     */
    private static boolean showsFirstLine(String marked) {
        int colour = Integer.parseInt(marked.substring(marked.indexOf("0x") + 2, marked.indexOf('>')), 16);
        String plain = marked.replaceAll("<[^>]*>", "");
        String first = GfxUtil.wrapText(plain, GameCanvas.panelWidth - 20)[0];
        int w = GameCanvas.font.stringWidth(first), h = GameCanvas.fontHeight;
        Image line = Image.createImage(w, h);
        Graphics g = line.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(GameCanvas.font);
        g.setColor(colour);
        g.drawString(first, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] ink = new int[w * h];
        line.getRGB(ink, 0, w, 0, 0, w, h);
        int n = 0;
        for (int i = 0; i < ink.length; i++) {
            n += (ink[i] & 0xffffff) == colour ? 1 : 0;
        }
        assertTrue(n > 20);

        int sw = GameCanvas.screenWidth;
        for (int tries = 0; tries < 10; tries++, Play.ticks(1)) {
            int[] screen = Play.screen();
            for (int y0 = 0; y0 + h <= screen.length / sw; y0++) {
                for (int x0 = 0; x0 + w <= sw; x0++) {
                    int i = 0;
                    while (i < ink.length && ((ink[i] & 0xffffff) != colour || screen[(y0 + i / w) * sw + x0 + i % w] == colour)) {
                        i++;
                    }
                    if (i == ink.length) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
