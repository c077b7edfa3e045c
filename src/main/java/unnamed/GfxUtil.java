/*
 * Static drawing helpers built on GameCanvas: translucent solid and gradient images from ARGB
 * arrays, stepwise easing, random integers, a full-screen clip reset, framed and tiled panels
 * drawn from a corner image, and font-based text wrapping. Every clamp and clip reads
 * GameCanvas.screenWidth and screenHeight, and wrapping measures with GameCanvas.font.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
	
	/**
	 * Shared generator behind randomInt.
	 */
	public static Random random = new Random();
	
    /**
     * Returns null after printing a message when either size is zero or negative.
     */
    private static Image createSolidImage(int color,int alpha,int width,int height)
    {
        if(width<=0||height<=0)
        {
            System.out.println("createAlpImage with error width or height");
            return null;
        }
        int i=0;
        // alpha is given in percent
        int alphaBits=(alpha*255/100)<<24&-16777216;
        int theColor=alphaBits|color;
        int[] rgb=new int[width*height];
        for(i=0;i<rgb.length;i++)
        {
            rgb[i]=theColor;
        }
        return Image.createRGBImage(rgb,width,height,true);
    }

	/**
	 * Alpha starts at 90 percent and drops by 80/height per row when horizontal is true, or by
	 * 80/width per column otherwise.
	 */
	public static Image createGradientImage(int color, int width, int height,
			boolean horizontal) {
		Image image = Image.createImage(width, height);
		int rowStart = 0, step = 0;
		int alpha = 90;
		int[] rgb = new int[width * height];
		if (horizontal) {
			// Example: height 20 gives step 4, so rows run 90, 86, … 14 percent; any height above
			// 80 gives step 0 and a uniform image.
			step = 80 / height;

			for (int row = 0; row < height; row++) {
				int theColor = (alpha * 255 / 100) << 24 | color;
				alpha = alpha - step;
				rowStart = row * width;
				for (int col = 0; col < width; col++) {
					rgb[col + rowStart] = theColor;
				}
			}

		} else {
			step = 80 / width;

			for (int col = 0; col < width; col++) {
				int theColor = (alpha * 255 / 100) << 24 | color;
				alpha = alpha - step;
				for (int row = 0; row < height; row++) {
					rgb[row * width + col] = theColor;
				}
			}
		}
		image = Image.createRGBImage(rgb, width, height, true);
		return image;
	}

	/**
	 * Steps 1/divisor of the remaining gap, clamped to minStep..maxStep, and never passes target. For
	 * 0→100 with divisor=4, min 1 and max 10, 25 becomes 10. With divisor<2 nothing moves.
	 */
	public static int moveTowards(int value, int target, int divisor, int minStep, int maxStep) {
		if (value == target || divisor < 2) return value;
    	int step = (target - value) / divisor;
    	if (Math.abs(step) < minStep) {
    		// A gap smaller than divisor divides to 0. The sign test then picks -minStep, and the
    		// overshoot check snaps an upward move straight to target.
    		step = step > 0 ? minStep : -minStep;
    	} else if (Math.abs(step) > maxStep) {
    		step = step > 0 ? maxStep : -maxStep;
    	}
        value += step;
    	if (step > 0 && value > target) value = target;
        else if (step < 0 && value < target) value = target;
		return value;
	}

	public static int randomInt(int lo, int hi) {
		// The unsigned shift makes the value non-negative before the modulo, so the result lies in
		// lo..hi inclusive; for 3..5 the remainder is 0..2, plus 3.
		return (random.nextInt() >>> 1) % (hi - lo + 1) + lo;
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Same as createSolidImage with alpha in percent, only with the arguments reordered.
	 */
	public static Image createTintedImage(int color, int width, int height, int alpha) {
    	return createSolidImage(color, alpha, width, height);
	}

	/**
	 * Draws four nested one-pixel rectangles, black, white, gold and dark grey, each inset by one
	 * pixel, then the corner image at all four corners with flip values 0 to 3, the same bits
	 * Sprite.drawFrame toggles for horizontal and vertical mirroring.
	 */
	public static void drawFramedBox(Graphics g, Image img, int x0, int y0, int w0, int h0) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		// clamped size, used only to place the corner pieces
		int cw = w0, ch = h0;
		// Example: a 10-pixel width with an 8-pixel corner image becomes 4, so the right corners
		// sit at x0-4; the rectangles still use the unclamped w0.
		if (cw < iw * 2) cw = 4;
		else if (cw > GameCanvas.screenWidth) cw = GameCanvas.screenWidth;
		// The height is capped only when it exceeds both twice the image height and the screen
		// height.
		if (ch > ih * 2 && ch > GameCanvas.screenHeight) ch = GameCanvas.screenHeight;
		resetClip(g);
		
		g.setColor(0);
		g.drawRect(x0,y0, w0-1, h0-1);
		
		g.setColor(0xffffff);
		g.drawRect(x0 + 1, y0 + 1, w0 - 3, h0 - 3);
		g.setColor(0xf2cf6f);
		g.drawRect(x0 + 2, y0 + 2, w0 - 5, h0 - 5);
		g.setColor(0x3b3c3a);
		g.drawRect(x0 + 3, y0 + 3, w0 - 7, h0 - 7);
		
		GameCanvas.drawImageAt(img, x0, y0, Graphics.LEFT | Graphics.TOP, g);
		GameCanvas.drawImageRegion(x0 + cw - iw, y0, iw, ih, 0, 0, img, g,
				1);
		GameCanvas.drawImageRegion(x0, y0 + ch - ih, iw, ih, 0, 0, img, g,
				2);
		GameCanvas.drawImageRegion(x0 + cw - iw, y0 + ch - ih, iw, ih,
				0, 0, img, g, 3);
	}	

	/**
	 * The image is read as a 2x2 grid of w by h cells: top-left is the corner, top-right the
	 * horizontal edge tile, bottom-left the vertical edge tile. The interior is filled first, then
	 * the edges are tiled, then the corners are drawn last so they cover the tile ends. Example: a
	 * 16x16 image with width 40 gives five 8-pixel tiles per horizontal edge.
	 */
	public static void drawTiledPanel(Graphics g, Image img, int x0, int y0, int w0, int h0) {
		int w = img.getWidth() / 2, h = img.getHeight() / 2;
		int a, b, c, d;
		// clamped size, used for the border tiles and corners
		int cw = w0, ch = h0;
		if (cw < w * 2) 
			cw = 4;
		else if (cw > GameCanvas.screenWidth) 
			cw = GameCanvas.screenWidth;
		// Heights up to 2h are raised to 2h, so the top and bottom corners never overlap.
		if (ch <= h * 2)
			ch = h * 2;
		else if (ch > GameCanvas.screenHeight) 
			ch = GameCanvas.screenHeight;
		g.setColor(0xfde2ae);
		g.fillRect(x0 + w, y0 + h, w0 - w * 2, h0 - h * 2);
		resetClip(g);
		for (a = 0; a < cw / w; a++) {
			GameCanvas.drawImageRegion(x0 + a * w, y0, w, h, w, 0, img, g, 
				0);
		}
		for (b = 0; b < ch / h; b++) {
			GameCanvas.drawImageRegion(x0, y0 + b * h, w, h, 0, h, img, g, 
				0);
		}
		for (c = 0; c < cw / w; c++) {
			GameCanvas.drawImageRegion(x0 + c * w, y0 + ch - h, w, h, w, 0, img, g, 
				2);
		}
		for (d = 0; d < ch / h; d++) {
			GameCanvas.drawImageRegion(x0 + cw - w, y0 + d * h, w, h, 0, h, img, g, 
				1);
		}
		resetClip(g);
		GameCanvas.drawImageRegion(x0, y0, w, h, 0, 0, img, g, 
			0);
		GameCanvas.drawImageRegion(x0 + cw - w, y0, w, h, 0, 0, img, g, 
			1);
		GameCanvas.drawImageRegion(x0, y0 + ch - h, w, h, 0, 0, img, g, 
			2);
		GameCanvas.drawImageRegion(x0 + cw - w, y0 + ch - h, w, h, 0, 0, img, g, 
			3);
		resetClip(g);
	}

	/**
	 * Appending a newline makes the last line flush like any other. Each line ends before the
	 * character that would push the width to fitWidth or more, and that character starts the next
	 * line. Example: fitWidth 30 with 10-pixel characters gives "ab", because adding 'c' reaches
	 * 30. Empty input yields one empty line.
	 */
	public static String[] wrapText(String s, int fitWidth) {
		int lineStart = 0;
		String text;
		int lineWidth = 0;
		Vector lineList = new Vector();
		int i;
		int charWidth = 0;
		
		text = s + '\n';
		 
		for (i = 0; i < text.length(); i++) {
			if(text.charAt(i) == '*' || text.charAt(i) == '#' || text.charAt(i) == '@' || 
					text.charAt(i) == '0' || text.charAt(i) == '1' || text.charAt(i) == '2' || 
					text.charAt(i) == '3' || text.charAt(i) == '4' || text.charAt(i) == '5' || 
					text.charAt(i) == '6' || text.charAt(i) == '7' || text.charAt(i) == '8' || 
					text.charAt(i) == '9' || text.charAt(i) == '、' || text.charAt(i) == '…' || 
					text.charAt(i) == '“' || text.charAt(i) == '”' || text.charAt(i) == '—' || 
					text.charAt(i) == '.'){		
				if(text.charAt(i) == '*' || text.charAt(i) == '#' || text.charAt(i) == '0' || 
						text.charAt(i) == '1' || text.charAt(i) == '2' || text.charAt(i) == '3' || 
						text.charAt(i) == '4' || text.charAt(i) == '5' || text.charAt(i) == '6' || 
						text.charAt(i) == '7' || text.charAt(i) == '8' || text.charAt(i) == '9' || 
						text.charAt(i) == '、' || text.charAt(i) == '…' || text.charAt(i) == '“' || 
						text.charAt(i) == '”' || text.charAt(i) == '—' || text.charAt(i) == '.'){
					// Digits and the listed punctuation are measured as one fixed wide glyph
					// rather than by their own width.
					charWidth = GameCanvas.font.charWidth('\u9676');
				}else{ if(text.charAt(i) == '@'){ charWidth = 0;}}
			}else{
				charWidth = GameCanvas.font.charWidth(text.charAt(i));
			}
			// Leaving this block early skips the line flush, so a line is stored only when a break
			// or newline is reached.
			one : {
				lineWidth += charWidth;	
				if (lineWidth < fitWidth && text.charAt(i) != '\n')
					break one;
				if (i > 0 && text.charAt(i - 1) == '@') {
					lineList.addElement(new String(text.substring(lineStart, i - 1)));
					lineStart = i - 1;
					if(text.charAt(i) == '\n'){
						lineStart = lineStart + 1;
					}
				} else {
					lineList.addElement(new String(text.substring(lineStart, i)));
					lineStart = i;
					// A newline is dropped rather than carried into the next line.
					if(text.charAt(i) == '\n'){
						lineStart = lineStart + 1;	
					}
				}

				// The character at the break starts the next line, so its width counts there.
				lineWidth = text.charAt(i) == '\n' ? 0 : charWidth;
			}

		}

		// Copies the Vector into a plain array in line order.
		String lines[] = new String[lineList.size()];
		for (int index = 0; index < lineList.size(); index++) {
			lines[index] = (String) lineList.elementAt(index);
		}
		return lines;
	}

}
