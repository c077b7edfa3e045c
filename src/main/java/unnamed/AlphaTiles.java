/*
 * Builds twenty 32x32 images of one solid colour with rising opacity and tiles a rectangle with
 * one of them to shade part of the screen. loadAlphaImages must run before fillAlphaArea, because
 * the static block only allocates an array of null images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlphaTiles {
    private final static int ALPHA_TILES = 20;
    private final static int TILE = 32;
    private static Image[] alphaImages;

    static
    {
        int[] settings = {5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3, 10};
        alphaImages = new Image[ALPHA_TILES];
    }

    public final static void loadAlphaImages()
    {
        alphaImages = createAlphaImages(3338749);
    }

    private final static Image[] createAlphaImages(int color) {
		Image[] images = new Image[ALPHA_TILES];
		for (int i = 0; i < ALPHA_TILES; i++) {
			// Tile i gets (i + 1) * 95 / 20 percent opacity, so tile 0 is 4 percent and tile 19 is
			// 95 percent.
			images[i] = createAlphaImage(color, (i + 1) * 95
					/ ALPHA_TILES, TILE, TILE);
		}
		return images;
	}

	private final static Image createAlphaImage(int color, int alpha, int width,
			int height) {
		int[] rgb = new int[width * height];
		// The percent is scaled to 0-255 before going to the top byte, e.g. 95 gives 242.
		int resultingColor = alpha * 255 / 100 << 24 & 0xFF000000| color & 0xffffff;

		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = resultingColor;
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

    public final static void fillAlphaArea(Graphics g, int level, int x, int y, int width, int height)
    {
        // level is the alpha level index 0-19, and other values draw nothing.
        if (level < 0 || level >= ALPHA_TILES)
        {
            return;
        }
        // Counts round up, so a 40-pixel width draws two tiles and the last one spills 24 pixels
        // past the area.
        int cols = width / TILE;
        cols = width % TILE == 0 ? cols : cols + 1;
        int rows = height / TILE;
        rows = height % TILE == 0 ? rows : rows + 1;
        int startX = 0;
        int startY = 0;
        int startX2 = 0;
        int startY2 = 0;
        startX = startX2 = x;
        startY = startY2 = y;

        for (int i = 0; i < rows; i++, startY2 += TILE)
        {
            startX = startX2;
            for (int j = 0; j < cols; j++, startX += TILE)
            {
                GameCanvas.drawImageAt(alphaImages[level], startX, startY2, Graphics.TOP|Graphics.LEFT, g);
            }
        }
    }
}
