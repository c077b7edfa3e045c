/*
 * Opens Help from the menu and checks that its page lines hold the whole text within the panel. It
 * pages with the left soft key until the index wraps back to 0 and returns with Back. It then does
 * the same for About.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Help and About show strings 5 and 6 wrapped to the panel; left soft pages, Back returns. */
@RunWith(EmulatorRunner.class)
public class HelpAboutTest {
    @Test
    public void pagesHelpAndShowsAbout() {
        assertTrue(Play.toMenu(true));
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(2, GamePlay.menuCursor);
        assertEquals(1, GamePlay.subState);
        assertWrapped(GameCanvas.getString(5));

        // Pages are the number of lines divided by lines per page, rounded up: for example, 7
        // lines at 3 per page give 3 pages. The loop's last press wraps pageIndex back to 0.
        int perPage = GamePlay.itemsPerPageShort;
        int pages = (GamePlay.pageTexts.length + perPage - 1) / perPage;
        assertTrue(pages > 1);
        for (int i = 1; i <= pages; i++) {
            Play.press(Play.LEFT_SOFT);
            assertEquals(i % pages, GamePlay.pageIndex);
        }
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GamePlay.subState);
        assertEquals(2, GamePlay.menuCursor);

        // Back leaves the cursor on help (2), so one RIGHT reaches about (3).
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(1, GamePlay.subState);
        assertWrapped(GameCanvas.getString(6));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GamePlay.subState);
        assertEquals(3, GamePlay.menuCursor);
    }

    /** The page lines hold the whole text, each line fitting the panel inside its 10 px margin. */
    private static void assertWrapped(String text) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < GamePlay.pageTexts.length; i++) {
            String line = GamePlay.pageTexts[i];
            // The 10 px added to each line's width is the margin inside the panel.
            assertTrue(line, 10 + GameCanvas.font.stringWidth(line) <= GameCanvas.panelWidth);
            all.append(line);
        }
        assertEquals(text, all.toString());
    }
}
