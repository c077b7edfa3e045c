package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
	
	public static Random random = new Random();
	
    private static Image createSolidImage(int color,int alpa,int width,int height)
    {
        // Non-positive sizes give null instead of an image, and createTintedImage passes that null
        // on unchanged.
        if(width<=0||height<=0)
        {
            System.out.println("createAlpImage with error width or height");
            return null;
        }
        int i=0;
        // alpha is given in percent
        int alph=(alpa*255/100)<<24&-16777216;
        int theColor=alph|color;
        int[] re=new int[width*height];
        for(i=0;i<re.length;i++)
        {
            re[i]=theColor;
        }
        Image alImage;
        alImage=Image.createRGBImage(re,width,height,true);
        return alImage;
    }

	public static Image createGradientImage(int color, int width, int height,
			boolean horizontal) {
		Image alImage = Image.createImage(width, height);
		int escxi = 0, incre = 0;
		int alpa = 90;
		int[] re = new int[width * height];
		if (horizontal) {
			// Alpha starts at 90% and drops by 80/height each row, so a height of 8 gives 90, 80 …
			// 20. Above 80 the step is 0 and the image is flat. A height of 0 throws
			// ArithmeticException.
			incre = 80 / height;

			for (int i2 = 0; i2 < height; i2++) {
				int theColor = (alpa * 255 / 100) << 24 | color;
				alpa = alpa - incre;
				escxi = i2 * width;
				for (int j = 0; j < width; j++) {
					re[j + escxi] = theColor;
				}
			}

		} else {
			// Same fade per column, and a width of 0 throws here.
			incre = 80 / width;

			for (int i2 = 0; i2 < width; i2++) {
				int theColor = (alpa * 255 / 100) << 24 | color;
				alpa = alpa - incre;
				for (int j = 0; j < height; j++) {
					re[j * width + i2] = theColor;
				}
			}
		}
		alImage = Image.createRGBImage(re, width, height, true);
		return alImage;
	}

	/**
	 * Steps 1/d of the remaining gap, clamped to mind..maxd, and never passes i2. For 0→100 with
	 * d=4, min 1 and max 10, 25 becomes 10. With d<2 nothing moves.
	 */
	public static int moveTowards(int i1, int i2, int d, int mind, int maxd) {
		if (i1 == i2 || d < 2) return i1;
    	int dst = (i2 - i1) / d;
    	if (Math.abs(dst) < mind) {
    		// A gap smaller than d divides to 0. The sign test then picks -mind, and the overshoot
    		// check snaps an upward move straight to i2.
    		dst = dst > 0 ? mind : -mind;
    	} else if (Math.abs(dst) > maxd) {
    		dst = dst > 0 ? maxd : -maxd;
    	}
        i1 += dst;
    	if (dst > 0 && i1 > i2) i1 = i2;
        else if (dst < 0 && i1 < i2) i1 = i2;
		return i1;
	}

	public static int randomInt(int lo, int hi) {
		// The unsigned shift makes the value non-negative, so the result covers lo..hi inclusive,
		// for example 1..6.
		return (random.nextInt() >>> 1) % (hi - lo + 1) + lo;
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static Image createTintedImage(int color, int width, int height, int alpha) {
    	Image img = createSolidImage(color, alpha, width, height);
    	return img;
	}

	public static void drawFramedBox(Graphics g, Image img, int x0, int y0, int w0, int h0) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		int w = iw, h = ih;
		// clamped size, used only to place the corner pieces
		int cw = w0, ch = h0;
		// A width smaller than two corner pieces collapses to 4.
		if (cw < w * 2) cw = 4;
		else if (cw > GameCanvas.screenWidth) cw = GameCanvas.screenWidth;
		if (ch > h * 2 && ch > GameCanvas.screenHeight) ch = GameCanvas.screenHeight;
		resetClip(g);
		
		g.setColor(0);
		// Four one-pixel outlines, each inset one pixel further and 2 smaller per side.
		g.drawRect(x0,y0, w0-1, h0-1);
		
		g.setColor(0xffffff);
		g.drawRect(x0 + 1, y0 + 1, w0 - 3, h0 - 3);
		g.setColor(0xf2cf6f);
		g.drawRect(x0 + 2, y0 + 2, w0 - 5, h0 - 5);
		g.setColor(0x3b3c3a);
		g.drawRect(x0 + 3, y0 + 3, w0 - 7, h0 - 7);
		
		// The same corner image is reused for all four corners, with flip codes 0 to 3.
		GameCanvas.drawImageAt(img, x0, y0, Graphics.LEFT | Graphics.TOP, g);
		GameCanvas.drawImageRegion(x0 + cw - iw, y0, w, h, 0, 0, img, g,
				1);
		GameCanvas.drawImageRegion(x0, y0 + ch - ih, w, h, 0, 0, img, g,
				2);
		GameCanvas.drawImageRegion(x0 + cw - iw, y0 + ch - ih, w, h,
				0, 0, img, g, 3);
	}	

	public static void drawTiledPanel(Graphics g, Image img, int x0, int y0, int w0, int h0) {
		// The image is a 2x2 grid of half-size tiles. Top-left is the corner, top-right the
		// horizontal edge, bottom-left the vertical edge.
		int w = img.getWidth() / 2, h = img.getHeight() / 2;
		int i = w, j = h, a, b, c, d;
		// clamped size, used for the border tiles and corners
		int cw = w0, ch = h0;
		if (cw < i * 2) 
			cw = 4;
		else if (cw > GameCanvas.screenWidth) 
			cw = GameCanvas.screenWidth;
		if (ch <= j * 2)
			ch = j * 2;
		else if (ch > GameCanvas.screenHeight) 
			ch = GameCanvas.screenHeight;
		g.setColor(0xfde2ae);
		// The interior is filled first, so the border tiles and corners are painted over it.
		g.fillRect(x0 + i, y0 + j, w0 - i * 2, h0 - j * 2);
		resetClip(g);
		for (a = 0; a < cw / i; a++) {
			GameCanvas.drawImageRegion(x0 + a * i, y0, i, j, w, 0, img, g, 
				0);
		}
		for (b = 0; b < ch / j; b++) {
			GameCanvas.drawImageRegion(x0, y0 + b * j, w, j, 0, j, img, g, 
				0);
		}
		for (c = 0; c < cw / i; c++) {
			GameCanvas.drawImageRegion(x0 + c * i, y0 + ch - j, i, j, i, 0, img, g, 
				2);
		}
		for (d = 0; d < ch / j; d++) {
			GameCanvas.drawImageRegion(x0 + cw - i, y0 + d * j, w, j, 0, j, img, g, 
				1);
		}
		resetClip(g);
		// Corners are drawn last so they cover the ends of the edge runs.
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

	public static String[] wrapText(String s, int fitWidth) {
		int aix = 0;
		String subs;
		int x = 0;
		Vector tok = new Vector();
		int i;
		int cW = 0;
		
		// The trailing newline forces the last partial line to be emitted. Newlines themselves
		// never appear in the output.
		subs = s + '\n';
		 
		for (i = 0; i < subs.length(); i++) {
			if(subs.charAt(i) == '*' || subs.charAt(i) == '#' || subs.charAt(i) == '@' || 
					subs.charAt(i) == '0' || subs.charAt(i) == '1' || subs.charAt(i) == '2' || 
					subs.charAt(i) == '3' || subs.charAt(i) == '4' || subs.charAt(i) == '5' || 
					subs.charAt(i) == '6' || subs.charAt(i) == '7' || subs.charAt(i) == '8' || 
					subs.charAt(i) == '9' || subs.charAt(i) == '、' || subs.charAt(i) == '…' || 
					subs.charAt(i) == '“' || subs.charAt(i) == '”' || subs.charAt(i) == '—' || 
					subs.charAt(i) == '.'){		
				if(subs.charAt(i) == '*' || subs.charAt(i) == '#' || subs.charAt(i) == '0' || 
						subs.charAt(i) == '1' || subs.charAt(i) == '2' || subs.charAt(i) == '3' || 
						subs.charAt(i) == '4' || subs.charAt(i) == '5' || subs.charAt(i) == '6' || 
						subs.charAt(i) == '7' || subs.charAt(i) == '8' || subs.charAt(i) == '9' || 
						subs.charAt(i) == '、' || subs.charAt(i) == '…' || subs.charAt(i) == '“' || 
						subs.charAt(i) == '”' || subs.charAt(i) == '—' || subs.charAt(i) == '.'){
					cW = GameCanvas.font.charWidth('\u9676');
				}else{ if(subs.charAt(i) == '@'){ cW = 0;}}
			}else{
				cW = GameCanvas.font.charWidth(subs.charAt(i));
			}
			one : {
				x += cW;	
				if (x < fitWidth && subs.charAt(i) != '\n')
					break one;
				// When a break falls right after '@', that marker is left out of the emitted line.
				if (i > 0 && subs.charAt(i - 1) == '@') {
					String temp = subs.substring(aix, i - 1);
					tok.addElement(new String(temp));
					aix = i - 1;
					if(subs.charAt(i) == '\n'){
						aix = aix + 1;
					}
				} else {
					tok.addElement(new String(subs.substring(aix, i)));
					aix = i;
					if(subs.charAt(i) == '\n'){
						aix = aix + 1;	
					}
				}

				// The character at the break starts the next line, so its width counts there.
				x = subs.charAt(i) == '\n' ? 0 : cW;
			}

		}

		String t[] = new String[tok.size()];
		for (int n = 0; n < tok.size(); n++) {
			t[n] = (String) tok.elementAt(n);
		}
		return t;
	}

}
