package unnamed;

import javax.microedition.lcdui.Graphics;

// MessageBox: the text box of the cinema messages, the centred messages and the "more games" text.
// The text is wrapped by GfxUtil.wrapText; a <c 0xRRGGBB>...</c> span is drawn in that colour and
// other text in white. A window of lines [first, last) is shown, revealed a few characters per
// drawn frame or all at once.
public final class MessageBox {
    public static int lineHeight;
    public int lineCount;             // number of wrapped lines
    private String text = "";         // the text without its colour tags
    private int[] colors = new int[0]; // the colour of each character of text
    private String[] lines = new String[0];
    private int[] lineStarts = new int[0];
    private int windowLength;         // characters in the window of lines shown
    private int shown;                // characters of the window revealed so far

    public final void clear() {
        text = "";
        lines = new String[0];
        lineCount = windowLength = shown = 0;
    }

    public final void setText(String s) {
        StringBuffer plain = new StringBuffer();
        colors = new int[s.length()];
        int color = 0xffffff;
        for (int i = 0; i < s.length(); ) {
            if (s.startsWith("<c 0x", i) && s.indexOf('>', i) > 0) {
                int end = s.indexOf('>', i);
                color = Integer.parseInt(s.substring(i + 5, end).trim(), 16);
                i = end + 1;
            } else if (s.startsWith("</c>", i)) {
                color = 0xffffff;
                i += 4;
            } else {
                colors[plain.length()] = color;
                plain.append(s.charAt(i++));
            }
        }
        text = plain.toString();
    }

    public final void setWidth(int width) {
        lines = GfxUtil.wrapText(text, width);
        lineStarts = new int[lines.length];
        int from = 0;
        for (int i = 0; i < lines.length; i++) {
            from = lineStarts[i] = text.indexOf(lines[i], from);
            from += lines[i].length();
        }
        lineCount = lines.length;
        setPosition(0, 0);
    }

    public final void setPosition(int first, int last) {
        windowLength = 0;
        for (int i = first; i < last && i < lineCount; i++) {
            windowLength += lines[i].length();
        }
        shown = 0;
    }

    public final boolean isComplete() {
        return shown >= windowLength;
    }

    public final void revealAll() {
        shown = windowLength;
    }

    public final void draw(Graphics g, int x, int y, int first, int last, boolean reveal) {
        shown = reveal ? Math.min(shown + 2, windowLength) : windowLength;
        g.setFont(GameCanvas.font);
        int left = shown;
        for (int i = first; i < last && i < lineCount && left > 0; i++, y += lineHeight) {
            int start = lineStarts[i];
            int end = start + Math.min(lines[i].length(), left);
            left -= end - start;
            for (int cx = x, run; start < end; start += run) {
                for (run = 1; start + run < end && colors[start + run] == colors[start]; run++) {
                }
                g.setColor(colors[start]);
                g.drawSubstring(text, start, run, cx, y, Graphics.TOP | Graphics.LEFT);
                cx += GameCanvas.font.substringWidth(text, start, run);
            }
        }
    }
}
