package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash: the splash of state 0. Each drawn frame advances step by one up to 24, showing the
// logo and a progress bar. At 24 it asks whether to play sound and waits; GamePlay.update moves
// step past 24 on OK or Back, and the next frame changes the game to the title.
public final class Splash {
    public int step;
    private final GamePlay game;
    private Image logo;

    public Splash(GamePlay game) {
        this.game = game;
    }

    public final void draw(Graphics g) {
        if (step > 24) {
            logo = null;
            game.changeState(3);
            return;
        }
        if (step == 24) {
            GamePlay.drawSoundPrompt();
            return;
        }
        if (logo == null) {
            logo = GameCanvas.loadImage("/logo.png");
        }
        GameCanvas.fillScreen(g, 0xffffff);
        if (logo != null) {
            GameCanvas.drawImageAt(logo, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, g);
        }
        int barWidth = GameCanvas.screenWidth >> 1;
        GameCanvas.drawProgressBar(g, step, 24, (GameCanvas.screenWidth - barWidth) >> 1, GameCanvas.screenHeight - 20, barWidth, 5, true);
        step++;
    }
}
