/*
 * Runs the game on a MIDP full-screen Canvas: a private thread calls repaint about every 60 ms,
 * and each paint latches the key state, then either draws the resume prompt or runs the game's
 * tick, update and draw before applying any level or cinema change that a cinema event queued.
 * Resources come from packed .bin files whose shared index is opened by openResourceAt, read by
 * getEntrySize and dropped by closeStream, so calls on one packed file must come in that order and
 * only one such file can be open at a time. A fixed pool of 50 Actor objects stands for scene
 * records held in sceneData, with recordActorIndex and each actor's slot linking the two
 * directions. Per-level bit masks decide which images and animations stay loaded. Cinema scripts
 * are split into timed frames by loadCinema and run one tick at a time by playCinemaStep.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

// GameCanvas: Canvas + Runnable. Low-level graphics plus resource, sprite and scene management.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * When set, the next updateFrame ends the loop and destroys the MIDlet.
     */
    public static boolean exitRequested;
    public static Font font;
    public static int fontHeight;
    /**
     * Replaced on every paint; drawMainSprites and drawOverlaySprites draw through it, so they are
     * only valid during a paint.
     */
    public static Graphics graphics;
    public static MainMIDlet midlet;
    public static boolean paused;
    /**
     * While true, playCinemaStep returns at once, so the cinema timer and its key handling both
     * stop.
     */
    public static boolean frozen;
    /**
     * Bits from mapKey gathered since the last latch; onKeyDown sets them and latchKeys copies
     * them to pressedThisFrame and then clears them.
     */
    private static int pressedKeys;
    /**
     * Bits of keys currently held, set on press and cleared on release; latchKeys copies them to
     * keysDown without clearing them.
     */
    private static int heldKeys;
    private static int releasedKeys;
    /**
     * Snapshot read by isKeyPressed, so each press is reported for exactly one paint.
     */
    private static int pressedThisFrame;
    public static int keysDown;
    /**
     * When false, any key event wipes all key state instead of recording it.
     */
    public static boolean keyInputEnabled;
    /**
     * The run loop continues only while this is non-null; stopThread ends it by clearing the
     * field.
     */
    public Thread thread;

    // 核心游戏管理
    public TileMap camera;
    public GamePlay game;
    // 绘图相关
    public static final String[] imageSuffixes = { ".png", ".i" };
    /**
     * 0 loads images by their given name; 1 swaps a non-logo path's extension for imageSuffixes[1]
     * and rebuilds the image from that file's split layout.
     */
    public static int resourceMode;
    // 资源表
    public static short[][] modData;
    public static byte[][] paletteData;               // 调色板数据
    public static short[] imageIds;                   // 高8位为图片文件号，低8位为调色板序号+1
    /**
     * Indexed by level, then by 64-bit word; bit b of word w means image w * 64 + b belongs to
     * that level.
     */
    public static long[][] levelImageMasks;
    /**
     * Same bit layout as a row of levelImageMasks, describing what is loaded now; loadImageSlot
     * sets bits and loadLevelResources replaces the whole mask.
     */
    public static long[] loadedImageMask;             // 位掩码：已加载的图片
    public static long[][] levelAnimMasks;
    public static long[] loadedAnimMask;              // 位掩码：已加载的动画
    /**
     * Two shorts per level: the map.bin entry number, then a value handed to TileMap.loadMap.
     */
    public static short[] mapRefs;
    /**
     * Screen width.
     */
    public static int screenWidth;
    /**
     * Screen height.
     */
    public static int screenHeight;
    /**
     * Horizontal center coordinate.
     */
    public static int centerX;
    /**
     * Vertical center coordinate.
     */
    public static int centerY;
    public static int designWidth;
    public static int designHeight;
    public static int panelWidth;                     // width of the menu panels, centred on designWidth
    private static Random random;
    /**
     * 28 bytes: the first 16 are placed before an image body read from a split file and the last
     * 12 after it.
     */
    public static final byte[] pngHeader;
    /**
     * Set by hideNotify and cleared once the player confirms on the resume screen; while set,
     * paint draws only that screen.
     */
    public static boolean suspended;
    /**
     * Frame timing fields written by run each loop; frameSleep is what is left of the 60 ms
     * budget.
     */
    public static long frameStartTime;
    public static long frameElapsed;
    public static long frameSleep;
    /**
     * 50 slots, filled on demand by getAnimation or by loadLevelResources; a null slot is not
     * loaded.
     */
    public static Sprite[] animations;
    public int[] animOffsets;
    public static Image[] images;
    /**
     * Pool of 50 actors allocated once; the first spriteCount are live, and removeSprite keeps
     * them packed at the front.
     */
    public static Actor[] sprites;
    /**
     * Per scene record, the pool index of the actor built from it, or -1; a byte is enough since
     * the pool holds 50.
     */
    public static byte[] recordActorIndex;
    public static byte spriteCount;
    /**
     * A 2-byte record count, then records each led by a 2-byte length. From a record's offset,
     * byte +4 holds flags and shorts at +10, +12, +14 and +16 hold its left, top, right and
     * bottom.
     */
    public static byte[] sceneData;
    public static int[] sceneOffsets;
    public static int sceneObjectCount;
    /**
     * 91 entries for 0 to 90 degrees with 90 giving 1024; sinFromTable folds every other angle
     * onto this range.
     */
    public static final short[] SIN_TABLE;
    public static Actor tempSprite;
    /**
     * Scratch values written by isSpriteVisible and the getScene methods; the short fields keep
     * the last coordinates read.
     */
    public static int curOffset;
    public static int curFlags;
    public short curX;
    public short curRight;
    public short curBottom;
    public short curY;
    /**
     * Permutation of live pool indices, re-sorted by sortDrawOrder before each sprite draw.
     */
    public static int[] drawOrder;
    public int sortI;
    public int sortJ;
    public int sortKeyI;
    public int sortKeyJ;
    public int swapTemp;
    // 过场剧情数据
    public int cinemaFrameCount;
    /**
     * 1L, used for every 64-bit mask shift so bits above 31 are not lost to int shifts.
     */
    public static long bitOne;
    public byte[] cinemaData;
    /**
     * Tick on which each cinema frame fires, parallel to frameOffsets.
     */
    public short[] frameIds;
    /**
     * Offset in cinemaData of each frame's body, which starts with its plain event count.
     */
    public int[] frameOffsets;
    public String[] dialogTexts;
    /**
     * Index of the packed file opened last; getEntrySize reads it and closeStream clears it.
     */
    private static byte[] indexData;
    private static int indexCount;
    /**
     * Eight bytes shared by the stream readers, large enough for readLong.
     */
    private static byte[] scratchBytes;
    /**
     * Clip size used by drawTransformedRegion, swapped for the quarter-turn transforms.
     */
    public static int clipW;
    public static int clipH;
    /**
     * 28 general strings loaded by loadStrings and served by getString.
     */
    public static String[] strings;

   // 构造函数：初始化字体、游戏实例和精灵
    public GameCanvas(MainMIDlet mainMidlet) {
        // The font must exist before GamePlay is built since initFont sets GamePlay sizes, and
        // initSprites then builds the actor pool, the TileMap and every resource table.
        camera = null;
        thread = null;
        game = null;
        animOffsets = null;
        sortI = 0;
        sortJ = 0;
        this.setFullScreenMode(true);
        GameCanvas.midlet = mainMidlet;
        initFont(GamePlay.bottomBarHeight);
        game = new GamePlay(this);
        initSprites();
    }
    // 初始化字体
    public static void initFont(final int areaHeight) {
        // The arguments are the MIDP constants for a proportional face, plain style and small
        // size.
        font = Font.getFont(64, 0, 8);
        fontHeight = font.getHeight();
        MessageBox.lineHeight = GameCanvas.fontHeight + 2;
        // For example, a font height of 12 gives a line height of 14, and areaHeight = 56 gives 4 lines.
        GamePlay.messageHeight = areaHeight / getLineHeight();
        GamePlay.updateRowSpacing();
    }
    private static int getLineHeight() {
        return GameCanvas.fontHeight + 2;
    }
    // 更新屏幕尺寸
    public final void updateScreenSize() {
        // Stored statically so every class can read the screen size; updateCenter then spreads it
        // to GamePlay and TileMap.
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        updateCenter();
    }
    // Called when the splash state is entered: screen size and the game's strings.
    public final void initGameData() {
        // Strings are loaded here, not in the constructor, so getString is only usable after the
        // splash state begins.
        updateScreenSize();
        loadStrings("/text.bin");
    }
    // 计算屏幕中心位置
    private static void updateCenter() {
        // For example, a 176 × 208 screen gives a centre of (88, 104).
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
        GamePlay.updateListAreaHeight();
        TileMap.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    public static int randomInt(final int bound) {
        // bound must be positive; bound = 0 throws ArithmeticException.
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }
    // 判定"logo"路径：logo 不做后缀重写
    private static boolean isLogoPath(final String path) {
        // Logo paths always load by their plain name, whatever resourceMode says.
        return path.startsWith("/logo");
    }

/**
 * Paths without a leading slash get one, so "i3.png" becomes "/i3.png". Any exception is logged
 * and null comes back, so callers may receive a null image.
 */
public static Image loadImage(String path) {

    try {
      if (path.indexOf("/") != 0) {
        path = "/" + path;
      }
      return !isLogoPath(path) && resourceMode == 1 ? loadIndexedImage(path) : Image.createImage(path);
    } catch (Exception ex) {
      logMessage("loadImage error!  path: " + path);
      ex.printStackTrace();
      return null;
    } 
  }
    // 用给定调色板数据替换 PNG 的 PLTE 块后创建图片
    private static Image createPaletteImage(String path, final byte[] palette) {
        // Builds the full image bytes (read whole in mode 0, rebuilt from the split file in mode
        // 1), overwrites the colour table, then decodes; any failure logs and returns null.
        try {
            if (resourceMode == 1) {
                path = resolveResourcePath(path);
            }
            // String.class loads the resource, so the path is resolved from the root of the class
            // path.
            final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            byte[] data;
            if (resourceMode == 0) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = resourceAsStream.read()) != -1) {
                    out.write(read);
                }
                data = out.toByteArray();
                out.close();
            } else {
                // Split layout: one skipped byte, the body length, the length of a block to skip,
                // then the body, which goes between the two pieces of pngHeader.
                skipBytes(resourceAsStream, 1);
                final int length = readInt16(resourceAsStream);
                skipBytes(resourceAsStream, readInt16(resourceAsStream));
                data = new byte[28 + length];
                System.arraycopy(GameCanvas.pngHeader, 0, data, 0, 16);
                readFully(resourceAsStream, data, 16, length);
                System.arraycopy(GameCanvas.pngHeader, 16, data, data.length - 12, 12);
            }
            resourceAsStream.close();
            // Chunks start after the 8-byte signature, and each takes 12 bytes plus its data
            // length: length, type, data and check value.
            int offset = 8;
            int chunkLength;
            int chunkType;
            do {
                chunkLength = readInt(data, offset);
                chunkType = readInt(data, offset + 4);
                if (chunkType == 1347179589) { // "PLTE"
                    // A colour table holds three bytes per entry, so any other length stops the
                    // load.
                    if (chunkLength % 3 != 0) {
                        logMessage("MainView createByPlt() error: no plte data found");
                        return null;
                    }
                    // The palette bytes replace the table in place from its first data byte, so
                    // the supplied palette must not be longer than the table it overwrites.
                    System.arraycopy(palette, 0, data, offset + 8, palette.length);
                }
            } while ((offset += 12 + chunkLength) < data.length && chunkType != 1229278788); // "IEND"
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            logMessage("MainView createByPlt() error: createImage error");
            ex.printStackTrace();
            return null;
        }
    }
    // 从 .i 文件（补全 PNG 头尾）加载图片
    private static Image loadIndexedImage(final String imagePath) throws IOException {
        // The extension is replaced, so "/i3.png" becomes "/i3.i"; the layout read is the same one
        // createPaletteImage uses in mode 1.
        InputStream resourceAsStream = null;
        final int index = imagePath.indexOf(".");
        final String path = imagePath.substring(0, index) + GameCanvas.imageSuffixes[1];
        resourceAsStream = path.getClass().getResourceAsStream(path);
        skipBytes(resourceAsStream, 1);
        final int length = readInt16(resourceAsStream);
        skipBytes(resourceAsStream, readInt16(resourceAsStream));
        final byte[] data = new byte[28 + length];
        System.arraycopy(GameCanvas.pngHeader, 0, data, 0, 16);
        readFully(resourceAsStream, data, 16, length);
        System.arraycopy(GameCanvas.pngHeader, 16, data, data.length - 12, 12);
        final Image image = Image.createImage(data, 0, data.length);
        resourceAsStream.close();
        return image;
    }
    // 显示通知
    public final void showNotify() {
        // suspended is still true when paint calls this on resume, so resumeMusic runs
        // before the flag clears.
        if (GameCanvas.suspended) {
            GamePlay.resumeMusic();
        }
        // startThread does nothing when the loop thread already exists.
        this.startThread();
    }
    // 隐藏通知
    public final void hideNotify() {
        // Only the first hide takes effect, and it does not take effect while the more-games page
        // is open, so music stops once and suspended is never set twice.
        if (!GameCanvas.suspended && !GamePlay.moreGamesOpened) {
            GamePlay.stopMusic();
            GameCanvas.suspended = true;
        }
    }
    // 绘制：暂停时显示提示文字，否则更新并绘制游戏
    public final void paint(final Graphics screenGraphics) {
        // latchKeys runs at the top of every paint, so key checks in this frame see presses since
        // the previous paint.
        if (GameCanvas.font != null) {
            screenGraphics.setFont(GameCanvas.font);
        }
        GameCanvas.graphics = screenGraphics;
        latchKeys();
        if (GameCanvas.suspended) {
            // The clip is reset because game drawing may have left a smaller one.
            screenGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            screenGraphics.setColor(16777215);
            // Anchor 17 is HCENTER plus TOP, so the text is centred on the screen's middle.
            screenGraphics.drawString("\u4e2d\u5fc3\u952e\u62165\u952e\u7ee7\u7eed", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
            // Mask 4 comes from the '5' key or the FIRE action in mapKey.
            if (isKeyPressed(4)) {
                // The key state is cleared so the press that resumes does not also reach the game.
                clearKeys();
                this.showNotify();
                GameCanvas.suspended = false;
            }
        } else {
            GamePlay.screenGraphics = screenGraphics;
            game.tick();
            game.update();
            game.draw();
            // Level and cinema changes queued by cinema events run here, after the frame is drawn,
            // so they never happen in the middle of parsing a cinema frame.
            if (GamePlay.levelChangePending) {
                GamePlay.levelChangePending = false;
                game.changeLevel(GamePlay.pendingId);
            }
            if (GamePlay.cinemaChangePending) {
                GamePlay.cinemaChangePending = false;
                try {
                    loadCinema(GamePlay.pendingId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    // 开启游戏主循环线程
    private synchronized void startThread() {
        // Synchronized so two showNotify calls cannot start two loop threads.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    // 停止游戏主循环线程
    private void stopThread() {
        // The running loop sees null on its next check and exits after at most one more frame.
        thread = null;
    }
    // 游戏主循环
    public final void run() {
        // Each pass aims at 60 ms: a frame that takes 15 ms sleeps 45 ms, and one that takes 70 ms
        // does not sleep at all.
        try {
            while (thread != null) {
                GameCanvas.frameStartTime = System.currentTimeMillis();
                updateFrame();
                GameCanvas.frameElapsed = System.currentTimeMillis() - GameCanvas.frameStartTime;
                GameCanvas.frameSleep = 60L - GameCanvas.frameElapsed;
                if (GameCanvas.frameSleep > 0L) {
                    Thread.sleep(GameCanvas.frameSleep);
                }
            }
        } catch (InterruptedException ex) {
            logException(ex);
        }
    }
    // 帧更新逻辑
    private void updateFrame() {
        // repaint only queues a paint, so game logic runs on the UI thread inside paint, not on
        // this thread.
        this.repaint();
        if (GameCanvas.exitRequested) {
            this.stopThread();
            try {
                // The thread is stopped first so no further repaint is queued while the MIDlet
                // shuts down; a state-change refusal is ignored.
                GameCanvas.midlet.destroyApp(true);
                GameCanvas.midlet.notifyDestroyed();
            } catch (MIDletStateChangeException ex) {
            }
        }
    }
    // 键盘按下
    public final void keyPressed(final int keyCode) {
        // Key codes are turned into bit masks first; codes that map to 0 change nothing.
        onKeyDown(mapKey(keyCode));
    }
    // 键按下和释放逻辑
    private static void onKeyDown(final int mask) {
        // Presses add to both the one-frame and the held masks, so a press and release within one
        // frame still counts once as pressed.
        if (!keyInputEnabled) {
            clearKeys();
        } else {
            pressedKeys |= mask;
            heldKeys |= mask;
        }
    }
    private static void onKeyUp(final int mask) {
        if (!keyInputEnabled) {
            clearKeys();
        } else {
            releasedKeys |= mask;
            // Only the released bits are cleared, so other held keys stay down.
            heldKeys &= ~mask;
        }
    }
   // 释放按键
    public final void keyReleased(final int keyCode) {
        onKeyUp(mapKey(keyCode));
    }
    // 清除所有按键状态
    public static final void clearKeys() {
        // latchKeys runs as well, so the snapshots for the current frame are empty too.
        heldKeys = (pressedKeys = (releasedKeys = 0));
        latchKeys();
    }
    // 锁存按键状态（让一帧内可捕获）
    private static final void latchKeys() {
        // pressedKeys is cleared after copying, so a press counts in one frame only, while
        // keysDown stays set until the key is released.
        pressedThisFrame = pressedKeys;
        GameCanvas.keysDown = heldKeys;
        pressedKeys = (releasedKeys = 0);
    }
    /**
     * True only in the frame after a press; use isKeyDown for keys that are held.
     */
    public static final boolean isKeyPressed(final int mask) {
        return (pressedThisFrame & mask) != 0x0;
    }
    public static final boolean isKeyDown(final int mask) {
        return (GameCanvas.keysDown & mask) != 0x0;
    }
    // 软键映射：左软键为 1，右软键为 2
    private static int getLeftSoftKey() {
        // The mask values 1 and 2 are what callers pass to isKeyPressed or isKeyDown for the soft
        // keys.
        return 1;
    }
    private static int getRightSoftKey() {
        return 2;
    }

    /**
     * -6 and -7 are read as the left and right soft keys. Digits and '*' and '#' map to fixed
     * bits, and other keys fall back to MIDP game actions: LEFT gives 16 like '4', RIGHT 32 like
     * '6', UP 64 like '2', DOWN 128 like '8' and FIRE 4 like '5'.
     */
    private int mapKey(final int keyCode) {
        if (keyCode == -6) {
            return getLeftSoftKey();
        }
        if (keyCode == -7) {
            return getRightSoftKey();
        }
        switch (keyCode) {
            case 49: { // '1'
                return 512;
            }
            case 50: { // '2'
                return 64;
            }
            case 51: { // '3'
                return 2048;
            }
            case 52: { // '4'
                return 16;
            }
            case 53: { // '5'
                return 4;
            }
            case 54: { // '6'
                return 32;
            }
            case 55: { // '7'
                return 32768;
            }
            case 56: { // '8'
                return 128;
            }
            case 57: { // '9'
                return 131072;
            }
            case 48: { // '0'
                return 256;
            }
            case 35: { // '#'
                return 524288;
            }
            case 42: { // '*'
                return 262144;
            }
            default: {
                int gameAction;
                try {
                    // getGameAction throws IllegalArgumentException for a code that is not a valid
                    // key code, which maps to 0 here.
                    gameAction = this.getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                    return 0;
                }
                switch (gameAction) {
                    case 2: {
                        return 16;
                    }
                    case 5: {
                        return 32;
                    }
                    case 1: {
                        return 64;
                    }
                    case 6: {
                        return 128;
                    }
                    case 8: {
                        return 4;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }


    // 游戏操作：手机震动
    private static void vibrate(final int duration) {
        // Duration in milliseconds; it comes from cinema event 6.
        Display.getDisplay(GameCanvas.midlet).vibrate(duration);
    }
    // 打印异常堆栈
    private static void logException(final Exception ex) {
        ex.printStackTrace();
    }
    // 打印日志
    public static void logMessage(final String s) {
        System.out.println(s);
    }
    // 初始化游戏精灵和场景
    private void initSprites() {
        // All 50 actors are built up front and reused, so createSprite and loadSprite never
        // allocate.
        sprites = new Actor[50];
        int i = 0;
        while (i < 50) {
            sprites[i] = new Actor(this);
            ++i;
        }
        camera = new TileMap();
        loadAllData();
    }
    // 三角函数表（查表法计算正弦）
    private static int sinFromTable(int deg) {
        // Folds any angle onto the 0 to 90 table. For example, -30 becomes 330, then 150 after
        // subtracting 180, then 30, and gives -512; 200 becomes 20 and gives -350.
        if (Math.abs(deg) > 360) {
            deg %= 360;
        }
        if (deg < 0) {
            deg = 360 + deg;
        }
        if (deg > 180) {
            deg -= 180;
            if (deg > 90) {
                deg = 180 - deg;
            }
            return -GameCanvas.SIN_TABLE[deg];
        }
        if (deg > 90) {
            return GameCanvas.SIN_TABLE[180 - deg];
        }
        return GameCanvas.SIN_TABLE[deg];
    }
    // 余弦函数
    private static int cosFromTable(final int deg) {
        // cos(deg) = sin(90 - deg); for example, deg = 0 reads index 90, which is 1024.
        return sinFromTable(90 - deg);
    }
    // 正弦缩放
    public static int sinScale(final int length, final int deg) {
        // Result is length × sin / 1024, with the shift rounding toward negative infinity. For example,
        // sinScale(100, 30) = 50 and sinScale(100, 210) = -50.
        return length * sinFromTable(deg) >> 10;
    }
    // 余弦缩放
    public static int cosScale(final int length, final int deg) {
        // Uses the same scale as sinScale; for example, cosScale(100, 60) reads sin 30 = 512 and
        // gives 50.
        return length * cosFromTable(deg) >> 10;
    }

    // 数据加载管理
    private void loadAllData() {
        // Order matters: loadModData also builds the animation table, and loadMatrixData sizes the
        // masks loadImageSlot writes to. An exception stops the chain and is only printed.
        try {
            loadImageTable();
            loadModData();
            loadMatrixData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * img.bin entry 0 holds an id count, that many ids, a palette count, then each palette as a
     * length and its bytes; images starts empty and fills lazily.
     */
    private static void loadImageTable() throws Exception {
        final InputStream stream = openResourceAt("/img.bin", 0);
        final int imageCount = readInt16(stream);
        GameCanvas.imageIds = new short[imageCount];
        GameCanvas.images = new Image[imageCount];
        for (int i = 0; i < imageCount; ++i) {
            GameCanvas.imageIds[i] = (short)readInt16(stream);
        }
        GameCanvas.paletteData = new byte[readInt16(stream)][];
        for (int j = 0; j < GameCanvas.paletteData.length; ++j) {
            final int length = readInt16(stream);
            GameCanvas.paletteData[j] = new byte[length];
            readFully(stream, GameCanvas.paletteData[j], 0, length);
        }
        closeStream(stream);
    }
    
  //激活场景中的精灵：加载可见精灵并更新相机
    public final void activateSprites() {
        // Only records without an actor are checked, so existing actors are never loaded twice;
        // the camera update then takes the new actors into account.
        for (int i = 0; i < GameCanvas.sceneObjectCount; ++i) {
        	if(GameCanvas.recordActorIndex[i] == -1){
	            if (isSpriteVisible(i)) {
	                loadSprite(i);
	            }
	        }
        }
        updateSprites();
        TileMap.updateCamera(true);
    }
    // 更新所有精灵
    public static void updateSprites() {
        // Going from the top down means that if an update removes its own actor, the actor
        // removeSprite swaps into that index has already been updated this frame.
        if (!GamePlay.debugMode) {
            for (int i = GameCanvas.spriteCount - 1; i >= 0; --i) {
                GameCanvas.sprites[i].update();
            }
        }
    }

    /**
     * Ids under 10000 are scene record numbers and load on demand; larger ids are matched against
     * each pool actor's slot, which cinema event 1 sets from its script.
     */
    private static Actor findSpriteById(final int slot) {
        if (slot < 10000) {
            return loadSprite(slot);
        }
        int i = 0;
        Actor sprite;
        while (true) {
            if (i >= GameCanvas.sprites.length) {
                return null;
            }
            if (GameCanvas.sprites[i].slot == slot) {
                sprite = GameCanvas.sprites[i];
                break;
            }
            ++i;
        }
        return sprite;
    }
    /**
     * Returns the record's existing actor when there is one. Otherwise it takes the next free pool
     * actor, sets flag 0x10 in the record, and reads its state from the record. Returns null for a
     * number outside the scene or a full pool.
     */
    public static Actor loadSprite(final int slot) {
        if (slot < 0 || slot >= GameCanvas.sceneObjectCount) {
            return null;
        }
        if (GameCanvas.recordActorIndex[slot] != -1) {
            return GameCanvas.sprites[GameCanvas.recordActorIndex[slot]];
        }
        if (GameCanvas.spriteCount >= 50) {
            return null;
        }
        GameCanvas.sceneData[GameCanvas.sceneOffsets[slot] + 4] |= 0x10;
        (GameCanvas.tempSprite = GameCanvas.sprites[GameCanvas.spriteCount]).selfIndex = GameCanvas.spriteCount;
        GameCanvas.tempSprite.slot = slot;
        GameCanvas.tempSprite.readState(GameCanvas.sceneData, GameCanvas.sceneOffsets[slot]);
        GameCanvas.recordActorIndex[slot] = GameCanvas.spriteCount;
        ++GameCanvas.spriteCount;
        return GameCanvas.tempSprite;
    }
    /**
     * Slot 9999 marks an actor with no scene record, so removeSprite and flushSpriteState never
     * write it back; reset runs first so no state from a previous use remains.
     */
    public static Actor createSprite(final int kind, final int state, final int x, final int y, final boolean facing, final int n5) {
        if (GameCanvas.spriteCount >= 50) {
            return null;
        }
        (GameCanvas.tempSprite = GameCanvas.sprites[GameCanvas.spriteCount]).reset();
        GameCanvas.tempSprite.selfIndex = GameCanvas.spriteCount;
        GameCanvas.tempSprite.slot = 9999;
        GameCanvas.tempSprite.init(kind, state, x, y, facing);
        ++GameCanvas.spriteCount;
        return GameCanvas.tempSprite;
    }
    /**
     * Record-backed actors save their state and unlink first. The last live actor then fills the
     * hole: with 5 live, removing index 1 moves index 4 to 1 and parks the removed actor at 4 for
     * reuse.
     */
    public static void removeSprite(final Actor actor) {
        final int slot = actor.slot;
        if (slot < 9999) {
            actor.writeState(GameCanvas.sceneData, GameCanvas.sceneOffsets[slot]);
            GameCanvas.recordActorIndex[slot] = -1;
        }
        --GameCanvas.spriteCount;
        if (actor.selfIndex != GameCanvas.spriteCount) {
            final short selfIndex = actor.selfIndex;
            GameCanvas.sprites[selfIndex] = GameCanvas.sprites[GameCanvas.spriteCount];
            GameCanvas.sprites[selfIndex].selfIndex = selfIndex;
            GameCanvas.sprites[GameCanvas.spriteCount] = actor;
            // The moved actor's record must point to its new index, or loadSprite would return the
            // wrong actor.
            if (GameCanvas.sprites[selfIndex].slot < 9999) {
                GameCanvas.recordActorIndex[GameCanvas.sprites[selfIndex].slot] = (byte)selfIndex;
            }
        }
        actor.reset();
    }
    /**
     * Writes every live record-backed actor into sceneData so the records hold the current state
     * without removing the actors.
     */
    public static void flushSpriteState() {
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            final int slot = GameCanvas.sprites[i].slot;
            if (slot < 9999) {
                GameCanvas.sprites[i].writeState(GameCanvas.sceneData, GameCanvas.sceneOffsets[slot]);
            }
        }
    }
    /**
     * recordActorIndex is left unchanged; resetScene clears it as well.
     */
    public static void resetSprites() {
        for (int i = 0; i < 50; ++i) {
            GameCanvas.sprites[i].reset();
        }
        GameCanvas.spriteCount = 0;
    }
    // 判断精灵是否可见：标志位检查+与视口的矩形相交
    public final boolean isSpriteVisible(final int slot) {
        // Flag 0x10 must be set and flag 0x8 makes a record always visible. Otherwise the record's
        // rectangle must overlap the view, which is skipped when there is no camera focus and no
        // overlay. Kind 14 grows the rectangle by one screen size on each side.
        if (slot >= 9999) {
            return true;
        }
        GameCanvas.curOffset = GameCanvas.sceneOffsets[slot];
        GameCanvas.curFlags = GameCanvas.sceneData[GameCanvas.curOffset + 4];
        final int kind = Actor.readTableValue(slot, 2, 1);
        if ((GameCanvas.curFlags & 0x10) == 0x0) {
            return false;
        }
        if ((GameCanvas.curFlags & 0x8) != 0x0) {
            return true;
        }
        if (TileMap.focus == null && !GamePlay.showOverlay) {
            return false;
        }
        this.curX = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 10);
        this.curY = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 12);
        if (kind == 14) {
            this.curX -= GameCanvas.screenWidth;
            this.curY -= GameCanvas.screenHeight;
        }
        // Overlap test: with cameraX 100 and viewWidth 176, a record from x 250 to 300 passes,
        // since 276 is at least 250 and 100 is at most 300.
        if (TileMap.cameraX + TileMap.viewWidth >= this.curX && TileMap.cameraY + TileMap.viewHeight >= this.curY) {
            this.curRight = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 14);
            this.curBottom = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 16);
            if (kind == 14) {
                this.curRight += GameCanvas.screenWidth;
                this.curBottom += GameCanvas.screenHeight;
            }
            return TileMap.cameraX <= this.curRight && TileMap.cameraY <= this.curBottom;
        }
        return false;
    }
    /**
     * Each getter also stores the value in its cur field and curOffset, as isSpriteVisible does.
     */
    public final int getSceneX(final int slot) {
        GameCanvas.curOffset = GameCanvas.sceneOffsets[slot];
        return this.curX = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 10);
    }
    public final int getSceneRight(final int slot) {
        GameCanvas.curOffset = GameCanvas.sceneOffsets[slot];
        return this.curRight = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 14);
    }
    public final int getSceneY(final int slot) {
        GameCanvas.curOffset = GameCanvas.sceneOffsets[slot];
        return this.curY = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 12);
    }
    public final int getSceneBottom(final int slot) {
        GameCanvas.curOffset = GameCanvas.sceneOffsets[slot];
        return this.curBottom = (short)readShort(GameCanvas.sceneData, GameCanvas.curOffset + 16);
    }
    // 精灵渲染排序（画家算法：按Y坐标+索引排序）
    private void sortDrawOrder() {
        // drawOrder starts in index order, and a pass moves a later entry forward when its posY is
        // smaller and its actor index larger. With posY 5, 3, 1 for actors 0, 1, 2, the result is
        // 2, 1, 0, so the smallest posY is drawn first and lies underneath.
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            GameCanvas.drawOrder[i] = i;
        }
        int i = 0;
        while (i < GameCanvas.spriteCount) {
            for (int j = GameCanvas.spriteCount - 1; j > 0; --j) {
                this.sortI = GameCanvas.drawOrder[j];
                this.sortJ = GameCanvas.drawOrder[j - 1];
                this.sortKeyI = GameCanvas.sprites[this.sortI].posY;
                this.sortKeyJ = GameCanvas.sprites[this.sortJ].posY;
                if (this.sortKeyI < this.sortKeyJ && this.sortI > this.sortJ) {
                    this.swapDrawOrder(j, j - 1);
                }
            }
            ++i;
        }
    }
    private void swapDrawOrder(final int first, final int second) {
        this.swapTemp = GameCanvas.drawOrder[first];
        GameCanvas.drawOrder[first] = GameCanvas.drawOrder[second];
        GameCanvas.drawOrder[second] = this.swapTemp;
    }
    public final void drawMainSprites() {
        this.sortDrawOrder();
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            // Kinds 44 and 45 are left to drawOverlaySprites, and kinds 0 and 37 are not drawn by
            // either method.
            if (GameCanvas.sprites[GameCanvas.drawOrder[i]].kind != 37 && GameCanvas.sprites[GameCanvas.drawOrder[i]].kind != 0 && GameCanvas.sprites[GameCanvas.drawOrder[i]].kind != 44 && GameCanvas.sprites[GameCanvas.drawOrder[i]].kind != 45) {
                GameCanvas.sprites[GameCanvas.drawOrder[i]].draw(GameCanvas.graphics, TileMap.cameraX, TileMap.cameraY);
            }
        }
    }
    public final void drawOverlaySprites() {
        this.sortDrawOrder();
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            // Sorted again so the overlay kinds also draw in posY order.
            if (GameCanvas.sprites[GameCanvas.drawOrder[i]].kind == 44 || GameCanvas.sprites[GameCanvas.drawOrder[i]].kind == 45) {
                GameCanvas.sprites[GameCanvas.drawOrder[i]].draw(GameCanvas.graphics, TileMap.cameraX, TileMap.cameraY);
            }
        }
    }
    // 资源文件：前2字节为条目数，随后每条目4字节结束偏移；打开后定位到指定条目（-1 为最后一条）
    public static InputStream openResourceAt(final String path, final int index) throws IOException {
        // Offsets count from the end of the index. With end offsets 100, 300 and 450, entry 2
        // skips 300 bytes and entry 0 skips none. The index stays in indexData for getEntrySize
        // until closeStream.
        final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
        indexCount = readInt16(resourceAsStream);
        indexData = new byte[indexCount * 4];
        readFully(resourceAsStream, GameCanvas.indexData, 0, indexCount * 4);
        int offset = 0;
        int resolvedIndex = index;
        if (index == -1) {
            resolvedIndex = GameCanvas.indexCount - 1;
        }
        if (resolvedIndex > 0) {
            offset = readInt(GameCanvas.indexData, (resolvedIndex - 1) * 4);
        }
        resourceAsStream.skip(offset);
        return resourceAsStream;
    }
    /**
     * Entry size is its end offset minus the previous entry's; with the ends above, entry 1 is 200
     * bytes. Only valid while the file's stream is open.
     */
    public static int getEntrySize(final int index) {
        int start = 0;
        if (index > 0) {
            start = readInt(GameCanvas.indexData, (index - 1) * 4);
        }
        return readInt(GameCanvas.indexData, index * 4) - start;
    }
    public static void closeStream(final InputStream inputStream) throws Exception {
        // Clearing indexData means getEntrySize must not run after this.
        inputStream.close();
        GameCanvas.indexData = null;
    }
    //资源加载：每关的图片/动画位掩码与地图引用
    private static void loadMatrixData() throws Exception {
        // Three leading bytes give the level count and the two mask widths; each level then holds
        // its image masks, its animation masks and two map references.
        final InputStream stream = openResourceAt("/addi.bin", 0);
        final int levelCount = readByte(stream);
        GamePlay.levelCount = (byte)levelCount;
        final int imageMaskCount = readByte(stream);
        final int animMaskCount = readByte(stream);
        GameCanvas.levelImageMasks = new long[levelCount][imageMaskCount];
        GameCanvas.loadedImageMask = new long[imageMaskCount];
        GameCanvas.mapRefs = new short[levelCount << 1];
        GameCanvas.levelAnimMasks = new long[levelCount][animMaskCount];
        GameCanvas.loadedAnimMask = new long[animMaskCount];
        for (int i = 0; i < levelCount; ++i) {
            for (int j = 0; j < imageMaskCount; ++j) {
                GameCanvas.levelImageMasks[i][j] = readLong(stream);
            }
            for (int k = 0; k < animMaskCount; ++k) {
                GameCanvas.levelAnimMasks[i][k] = readLong(stream);
            }
            for (int l = 0; l < 2; ++l) {
                GameCanvas.mapRefs[i * 2 + l] = (short)readInt16(stream);
            }
        }
        closeStream(stream);
    }

    /**
     * mod.bin entry 0 holds an entry count, then each entry as a record count and four shorts per
     * record. The animation table loads last.
     */
    private void loadModData() throws Exception {
        final InputStream stream = openResourceAt("/mod.bin", 0);
        GameCanvas.modData = new short[readInt16(stream)][];
        for (int i = 0; i < GameCanvas.modData.length; ++i) {
            final int entryCount = readInt16(stream);
            GameCanvas.modData[i] = new short[entryCount * 4];
            for (int j = 0; j < entryCount * 4; ++j) {
                GameCanvas.modData[i][j] = (short)readInt16(stream);
            }
        }
        closeStream(stream);
        loadAnimData();
    }
    // ANIM: 0-49
    private static boolean loadAnimation(final InputStream inputStream, final int animIndex) throws Exception {
        // Returns false when the slot is already loaded without reading the stream, so the caller
        // must skip that entry's bytes itself. Animation 5, for example, sets bit 5 of word 0.
        if (GameCanvas.animations[animIndex] != null) {
            return false;
        }
        (GameCanvas.animations[animIndex] = new Sprite()).load(inputStream);
        GameCanvas.loadedAnimMask[animIndex / 64] |= GameCanvas.bitOne << animIndex % 64;
        return true;
    }
    private void loadAnimData() throws Exception {
        // Allocates the slots and records offsets but loads no animation; the index is read from
        // anim.bin and dropped again.
        GameCanvas.animations = new Sprite[50];
        this.animOffsets = new int[50];
        final InputStream stream = openResourceAt("/anim.bin", 0);
        // Each entry's size comes from the index. Offsets count from the end of the index; for
        // example, sizes 100 and 200 give offsets 0, 100 and 300.
        int offset = 0;
        for (int i = 0; i < 50; ++i) {
            this.animOffsets[i] = offset;
            offset += getEntrySize(i);
        }
        closeStream(stream);
    }
    /**
     * Loads only the requested entry. Any exception is ignored, so the result is null when loading
     * fails.
     */
    public final Sprite getAnimation(final int animIndex) {
        if (GameCanvas.animations[animIndex] == null) {
            try {
                final InputStream stream = openResourceAt("/anim.bin", animIndex);
                loadAnimation(stream, animIndex);
                closeStream(stream);
            } catch (Exception ex) {
            }
        }
        return GameCanvas.animations[animIndex];
    }
    /**
     * release runs before the slot is cleared; the mask bit is left for the caller to update.
     */
    private static void unloadAnimation(final int i) throws Exception {
        GameCanvas.animations[i].release();
        GameCanvas.animations[i] = null;
    }
    public final void loadMap(final int level) throws Exception {
        // mapRefs[2 * level] selects the map.bin entry. mapRefs[2 * level + 1] is passed to TileMap.loadMap.
        final InputStream stream = openResourceAt("/map.bin", GameCanvas.mapRefs[level * 2]);
        TileMap.loadMap(stream, GameCanvas.mapRefs[level * 2 + 1]);
        closeStream(stream);
    }
    /**
     * When returnToMenu is set, the existing sceneData is kept rather than reread. Offsets and
     * actor links are rebuilt either way.
     */
    public static void loadScene(final int level) throws Exception {
        if (!GamePlay.returnToMenu) {
            final InputStream stream = openResourceAt("/scn.bin", level);
            GameCanvas.sceneData = new byte[getEntrySize(level)];
            readFully(stream, GameCanvas.sceneData, 0, GameCanvas.sceneData.length);
            closeStream(stream);
        }
        // For example, count 2 with record lengths 10 and 6 gives offsets 2 and 14, each pointing
        // at a record's length field.
        int offset = 0;
        GameCanvas.sceneObjectCount = readShort(GameCanvas.sceneData, 0);
        GameCanvas.sceneOffsets = new int[GameCanvas.sceneObjectCount];
        // recordActorIndex holds the index of the actor loaded from each record, or -1 when none is
        // loaded.
        GameCanvas.recordActorIndex = new byte[GameCanvas.sceneObjectCount];
        for (int i = 0; i < GameCanvas.sceneObjectCount; ++i) {
            GameCanvas.recordActorIndex[i] = -1;
        }
        offset += 2;
        for (int j = 0; j < GameCanvas.sceneObjectCount; ++j) {
            GameCanvas.sceneOffsets[j] = offset;
            final int recordLength = readShort(GameCanvas.sceneData, offset);
            offset += 2;
            offset += recordLength;
        }
    }
  // 根据图片索引加载图片，必要时套用调色板
  private static int loadImageSlot(final int imageIndex) {
    // The high byte of imageIds picks file "/i<n>.png". The low byte is the palette number plus
    // one, with 0 meaning no palette. For example, 0x0302 loads "/i3.png" with paletteData[1].
    if (GameCanvas.images[imageIndex] != null) {
      return imageIndex;
    } 
    final int fileNumber = GameCanvas.imageIds[imageIndex] >> 8 & 0xFF;
    final int paletteIndex = (GameCanvas.imageIds[imageIndex] & 0xFF) - 1;
    final String path = "/i" + fileNumber + ".png";
    if (paletteIndex < 0) {
      GameCanvas.images[imageIndex] = loadImage(path);
    } else {
      GameCanvas.images[imageIndex] = createPaletteImage(path, GameCanvas.paletteData[paletteIndex]);
    }
    // The mask bit is set even when loading returned null, so the level loader treats the image as
    // loaded.
    GameCanvas.loadedImageMask[imageIndex / 64] |= GameCanvas.bitOne << imageIndex % 64;
    return imageIndex;
  }
    /**
     * Loads on first use; the result is null if the image could not be created.
     */
    public static Image getImage(final int imageIndex) {
        if (GameCanvas.images[imageIndex] == null) {
            loadImageSlot(imageIndex);
        }
        return GameCanvas.images[imageIndex];
    }
  /**
   * Applies the same extension swap as loadIndexedImage when resourceMode is 1.
   */
  private static String resolveResourcePath(String path) {
    int index;
    if (!isLogoPath(path) && resourceMode == 1) {
      index = path.indexOf('.');
      path = path.substring(0, index) + imageSuffixes[1];
    } 
    return path;
  }
    /**
     * Loads the image first if needed, like getImage.
     */
    public static int getImageWidth(final int imageIndex) {
        if (GameCanvas.images[imageIndex] == null) {
            loadImageSlot(imageIndex);
        }
        return GameCanvas.images[imageIndex].getWidth();
    }
    public static int getImageHeight(final int imageIndex) {
        if (GameCanvas.images[imageIndex] == null) {
            loadImageSlot(imageIndex);
        }
        return GameCanvas.images[imageIndex].getHeight();
    }
    // 内存管理
    private static void unloadImage(final int imageIndex) {
        if (imageIndex >= GameCanvas.images.length) {
            return;
        }
        if (GameCanvas.images[imageIndex] != null) {
            GameCanvas.images[imageIndex] = null;
        }
    }
    public static void unloadAllImages() {
        for (int length = GameCanvas.images.length, i = 0; i < length; ++i) {
            unloadImage(i);
        }
        // Clearing the masks makes the next loadLevelResources load every image in its target again.
        if (GameCanvas.loadedImageMask != null) {
            for (int j = 0; j < GameCanvas.loadedImageMask.length; ++j) {
                GameCanvas.loadedImageMask[j] = 0L;
            }
        }
    }
  /**
   * Compares the loaded mask with the level's. With loaded 0110 and target 0011, the difference is
   * 0101: image 2 unloads, image 0 loads and image 1 stays. The loaded mask then becomes the
   * target.
   */
  public final void loadLevelResources(final int level) throws Exception {
    final long[] targetImageMask = levelImageMasks[level];
    for (int i = 0; i < targetImageMask.length; i++) {
      long imageDiff = this.loadedImageMask[i] ^ targetImageMask[i];
      long imagesToUnload = imageDiff & this.loadedImageMask[i];
      long imagesToLoad = imageDiff & targetImageMask[i];
      for (int j = 0; j < 64; j++) {
        if ((imagesToUnload & bitOne << j) != 0L) {
          unloadImage(i * 64 + j);
        } else if ((imagesToLoad & bitOne << j) != 0L) {
          loadImageSlot(i * 64 + j);
        } 
      } 
    } 
    System.arraycopy(targetImageMask, 0, this.loadedImageMask, 0, this.loadedImageMask.length);
    final long[] targetAnimMask = GameCanvas.levelAnimMasks[level];
    // One stream walks all 50 entries in order. Each branch either reads entry k through
    // loadAnimation or skips its size, so the stream sits at entry k + 1 for the next turn. With
    // 50 animations every bit lies in word 0.
    final InputStream stream = openResourceAt("/anim.bin", 0);
    for (int k = 0; k < 50; k++) {
      final int word = k / 64;
      long animDiff = this.loadedAnimMask[word] ^ targetAnimMask[word];
      final long animsToUnload = animDiff & this.loadedAnimMask[word];
      animDiff &= targetAnimMask[word];
      final int entrySize = getEntrySize(k);
      if ((animsToUnload & GameCanvas.bitOne << k % 64) != 0x0L) {
        stream.skip(entrySize);
        unloadAnimation(k);
      } else if ((animDiff & GameCanvas.bitOne << k % 64) != 0x0L) {
        if (!loadAnimation(stream, k)) {
          stream.skip(entrySize);
        }
      } else {
        stream.skip(entrySize);
      }
    }
    System.arraycopy(targetAnimMask, 0, this.loadedAnimMask, 0, this.loadedAnimMask.length);
    closeStream(stream);
  }
    // 释放场景资源：清空场景数据、存储精灵和精灵数据
    public static void resetScene() {
        // Live actors are not written back first; call flushSpriteState before this if their state
        // must be kept.
        GameCanvas.sceneData = null;
        if (GameCanvas.recordActorIndex != null) {
            for (int i = 0; i < GameCanvas.recordActorIndex.length; ++i) {
                GameCanvas.recordActorIndex[i] = -1;
            }
        }
        resetSprites();
        GameCanvas.spriteCount = 0;
    }
    // 过场剧情相关系统
    public final void loadCinema(final int cinemaId) throws Exception {
        // Dialog texts load first because frame events index them. Layout: a scene byte, a frame
        // count, then each frame as a length, a 2-byte frame id and a body of length minus 2
        // bytes.
        loadDialogTexts(cinemaId);
        final InputStream stream = openResourceAt("/cinema.bin", cinemaId);
        this.cinemaData = new byte[getEntrySize(cinemaId)];
        readFully(stream, this.cinemaData, 0, this.cinemaData.length);
        closeStream(stream);
        int next = 0;
        final int sceneId = readUByte(this.cinemaData, next);
        // The level changes at once when the cinema's scene differs from the current one.
        if (GamePlay.sceneId != sceneId) {
            game.changeLevel(sceneId);
        }
        // 跳过场景ID字节
        ++next;
        this.cinemaFrameCount = readShort(this.cinemaData, next);
        this.frameIds = new short[this.cinemaFrameCount];
        this.frameOffsets = new int[this.cinemaFrameCount];
        next += 2;
        int frameIndex = 0;
        while (frameIndex < this.cinemaFrameCount) {
            final int entryLength = readShort(this.cinemaData, next);
            next += 2;
            this.frameIds[frameIndex] = (short)readShort(this.cinemaData, next);
            next += 2;
            this.frameOffsets[frameIndex] = next;
            next += entryLength - 2;
            ++frameIndex;
        }
        // Opens the overlay after parsing, so drawing can use the frame tables at once.
        GamePlay.openOverlay();
        System.out.println("loadCinema!");
    }
    private void loadDialogTexts(final int cinemaId) throws Exception {
        // ctext.bin entry cinemaId holds a count followed by that many modified-UTF strings.
        final InputStream stream = openResourceAt("/ctext.bin", cinemaId);
        final int count = readInt16(stream);
        this.dialogTexts = new String[count];
        final DataInputStream dataInputStream = new DataInputStream(stream);
        for (int i = 0; i < count; ++i) {
            this.dialogTexts[i] = dataInputStream.readUTF();
        }
        closeStream(stream);
    }
    // 逐帧推进剧情：cinemaTick 为当前帧计数，cinemaFrameIndex 为当前剧情卡片序号；等待按键或显示对话时不推进
    public final void playCinemaStep() {
        // Frames fire when cinemaTick equals the next frameId. frameIds must therefore rise
        // strictly, or a later frame is never reached. The cinema must end through a frame that
        // returns true before cinemaFrameIndex passes the last frame. While any of the four overlay
        // flags is set, the timer does not advance.
        if (GameCanvas.frozen) {
            return;
        }
        if (!GamePlay.showInfoPanel && !GamePlay.showCenterBox && !GamePlay.showBottomBar && !GamePlay.showTimer) {
            if (GamePlay.cinemaTick == this.frameIds[GamePlay.cinemaFrameIndex]) {
                if (runCinemaFrame(GamePlay.cinemaFrameIndex)) {
                    return;
                }
                ++GamePlay.cinemaFrameIndex;
            }
            ++GamePlay.cinemaTick;
        }
        else if (GamePlay.showCenterBox || GamePlay.showBottomBar) {
            // Mask 4 first reveals the whole message and then turns pages. With messageHeight 4
            // and 10 lines, scrollPosY goes 0, 4, 8, and the next press closes both boxes since 12
            // is not below 10.
            if (isKeyDown(4)) {
                clearKeys();
                if (GamePlay.messageBox.isComplete()) {
                    if (GamePlay.scrollPosY + GamePlay.messageHeight < GamePlay.messageBox.lineCount) {
                        // 翻到下一页消息
                        GamePlay.scrollPosY += GamePlay.messageHeight;
                        GamePlay.messageBox.setPosition(GamePlay.scrollPosY, GamePlay.scrollPosY + GamePlay.messageHeight);
                    }
                    else {
                        GamePlay.showBottomBar = (GamePlay.showCenterBox = false);
                    }
                }
                else {
                    GamePlay.messageBox.revealAll();
                }
            }
            if (GamePlay.showCenterBox) {
                // The right soft key, mask 2, closes the centre box straight away.
                if (isKeyDown(2)) {
                    clearKeys();
                    GamePlay.showCenterBox = false;
                }
            }
        }
        else if (GamePlay.showInfoPanel) {
            // Waits for the single key chosen by cinema event 10.
            if (isKeyPressed(GamePlay.bottomBarAnim)) {
                GamePlay.showInfoPanel = false;
            }
        }
        else if (GamePlay.showTimer) {
            if (isKeyPressed(GamePlay.bottomBarAnim)) {
                // Pressing the key chosen by event 16 refills frameBudget from defaultScene when
                // it has run out, and otherwise closes the timer.
                if (GamePlay.frameBudget <= 0) {
                    GamePlay.frameBudget = GamePlay.defaultScene;
                }
                else {
                    GamePlay.showTimer = false;
                }
            }
        }
    }
  
  //执行剧情帧中的普通事件和精灵事件：返回 true 表示剧情结束或跳转
  private boolean runCinemaFrame(final int frameIndex) {
    // Frame body layout: one byte with the count of plain events, each a type byte plus its own
    // arguments, then one byte with the count of sprite events, each a 2-byte sprite id, a type
    // byte and arguments. No event stores its length, so every case must advance offset by exactly its
    // argument size or the events after it are misread. Types that reach default consume no
    // argument bytes. Returns true only from types 12 to 15, which stop the frame at once and
    // leave any later events in it unread.
    System.out.println("当前帧Id: " + this.frameIds[frameIndex]);
    // offset moves through the frame body as each event's bytes are read.
    int offset = this.frameOffsets[frameIndex];
    final int eventCount = readUByte(this.cinemaData, offset);
    offset++;
    System.out.println("普通事件数量: " + eventCount);
    for (int j = 0; j < eventCount; j++) {
      final int eventType = readUByte(this.cinemaData, offset);
      offset++;
      System.out.println("第" + j + "个普通事件类型:" + eventType);
      switch (eventType) {
        case 0: {
          final int faceId = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("对话头像ID:" + faceId);
          final int textId = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("对话内容:" + this.dialogTexts[textId]);
          GamePlay.showBottomMessage(faceId, this.dialogTexts[textId]);
          break;
        }
        case 1: {
          // A new actor with no scene record whose slot is set to the script's id, so later sprite
          // events find it through findSpriteById.
          final int spriteId = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("添加精灵ID:" + spriteId);
          final int spriteType = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("精灵类型:" + spriteType);
          final int action = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("精灵动作:" + action);
          final int x = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("精灵X坐标:" + x);
          final int y = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("精灵Y坐标:" + y);
          final Actor added;
          (added = createSprite(spriteType, action, x, y, false, 0)).flags[3] = true;
          added.slot = spriteId;
          break;
        }
        case 2: {
          // 跳过4字节参数
          offset++;
          offset++;
          offset++;
          offset++;
          GamePlay.setupSlide();
          break;
        }
        case 4: {
          // 跳过5字节参数
          offset++;
          offset++;
          offset++;
          offset++;
          offset++;
          break;
        }
        case 5: {
          final int shakeFrames = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("屏幕抖动帧数: " + shakeFrames);
          TileMap.startShake(shakeFrames);
          break;
        }
        case 6: {
          // A 4-byte big-endian duration, the only event with an int argument.
          final int duration = readInt(this.cinemaData, offset);
          offset += 4;
          System.out.println("手机震动时间: " + duration);
          vibrate(duration);
          break;
        }
        case 7: {
          // Both bytes are read and logged but not acted on.
          final int soundId = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("播放声音: " + soundId);
          final int loopCount = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("播放声音循环次数: " + loopCount);
          break;
        }
        case 8: {
          final int soundId = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("暂声音: " + soundId);
          final int pauseAll = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("是否全部暂停: " + pauseAll);
          break;
        }
        case 9: {
          final int focusX = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("设置焦点X坐标: " + focusX);
          final int focusY = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("设置焦点Y坐标: " + focusY);
          final int direct = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("是否直达: " + direct);
          final int speed = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("屏幕滚动速度: " + speed);
          // The flag passed is true when the direct byte is 0.
          TileMap.jumpTo(focusX, focusY, direct == 0, speed);
          break;
        }
        case 10: {
          final int key = readUByte(this.cinemaData, offset);
          System.out.println("等待按键---------: " + key);
          // The byte is a bit number, so key 2 gives mask 4, the '5' or FIRE mask.
          final int keyMask = 1 << key;
          offset++;
          System.out.println("等待按键: " + keyMask);
          GamePlay.showInfoPanel = true;
          GamePlay.bottomBarAnim = keyMask;
          break;
        }
        case 11: {
          final int still = readUByte(this.cinemaData, offset);
          offset++;
          System.out.println("是否静止---------: " + still);
          GamePlay.playerStill = still != 0;
          break;
        }
        case 12: {
          // Not advancing offset is harmless here because the frame ends at this event.
          final int keepSprites = readUByte(this.cinemaData, offset);
          System.out.println("保留精灵: " + keepSprites);
          GamePlay.showOverlay = false;
          TileMap.setFocus(Actor.player, false);
          return true;
        }
        case 13: {
          final int sceneId = readShort(this.cinemaData, offset);
          System.out.println("转到场景: " + sceneId);
          GamePlay.showOverlay = false;
          GamePlay.levelChangePending = true;
          // pendingId is a byte, so only the low 8 bits of the id are kept; paint applies the
          // change after this frame.
          GamePlay.pendingId = (byte)sceneId;
          return true;
        }
        case 14: {
          final int cinemaId = readShort(this.cinemaData, offset);
          System.out.println("转到剧情: " + cinemaId);
          GamePlay.showOverlay = true;
          GamePlay.cinemaChangePending = true;
          GamePlay.pendingId = (byte)cinemaId;
          return true;
        }
        case 15: {
          final int screenId = readShort(this.cinemaData, offset);
          System.out.println("转到界面: " + screenId);
          return true;
        }
        case 16: {
          final int key = readUByte(this.cinemaData, offset);
          System.out.println("等待连击按键---------: " + key);
          final int keyMask = 1 << key;
          offset++;
          System.out.println("等待连击按键: " + keyMask);
          GamePlay.showTimer = true;
          GamePlay.bottomBarAnim = keyMask;
          break;
        }
        case 17: {
          final int textId = readShort(this.cinemaData, offset);
          offset += 2;
          System.out.println("对话内容:" + this.dialogTexts[textId]);
          GamePlay.showCenterMessage(this.dialogTexts[textId]);
          break;
        }
        case 18:
          // Consumes no argument bytes and does not end the frame, so later events still run.
          game.changeState(4);
          GamePlay.closeOverlay();
          break;
        default:
          break;

      } // switch
    }
    final int spriteEventCount = readUByte(this.cinemaData, offset);
    offset++;
    System.out.println("精灵事件数量: " + spriteEventCount);
    for (int k = 0; k < spriteEventCount; k++) {
      final int spriteId = readShort(this.cinemaData, offset);
      offset += 2;
      System.out.println("精灵ID: " + spriteId);
      final Actor sprite;
      if ((sprite = findSpriteById(spriteId)) == null) {
        System.out.println("error 精灵ID: " + spriteId);
      }
      else {
        // Every actor reached by a sprite event has flag 3 set, as actors added by event 1 do.
        sprite.flags[3] = true;
        final int eventType = readUByte(this.cinemaData, offset);
        offset++;
        System.out.println("第" + k + "个精灵事件类型:" + eventType);
        switch (eventType) {
          case 0: {
            final int faceId = readUByte(this.cinemaData, offset);
            offset++;
            System.out.println("对话头像ID:" + faceId);
            final int textId = readShort(this.cinemaData, offset);
            offset += 2;
            System.out.println("对话内容:" + this.dialogTexts[textId]);
            GamePlay.showBottomMessage(faceId, this.dialogTexts[textId]);
            break;
          }
          case 1: {
            final int state = readUByte(this.cinemaData, offset);
            offset++;
            System.out.println("改变动作:" + state);
            sprite.setState(state, true);
            break;
          }
          case 2: {
            // Signed byte passed straight to setFlags.
            final byte spriteFlags = this.cinemaData[offset];
            System.out.println("  " + spriteFlags);
            ++offset;
            sprite.setFlags(spriteFlags);
            break;
          }
          case 3:
            // Reads as many shorts as the actor has partImageIds, so the data must match that
            // actor's array length.
            for (int i = 0; i < sprite.partImageIds.length; i++) {
              sprite.partImageIds[i] = (short)readShort(this.cinemaData, offset);
              offset += 2;
            }
            break;
          case 4: {
            final int direct = readUByte(this.cinemaData, offset);
            offset++;
            System.out.println("是否直达: " + direct);
            final int speed = readShort(this.cinemaData, offset);
            offset += 2;
            System.out.println("屏幕滚动速度: " + speed);
            TileMap.setFocusWithStep(sprite, direct == 0, speed);
            break;
          }
          case 6: {
            final int x = readShort(this.cinemaData, offset);
            offset += 2;
            System.out.println("设置X坐标: " + x);
            final int y = readShort(this.cinemaData, offset);
            offset += 2;
            System.out.println("设置Y坐标: " + y);
            sprite.posX = x;
            sprite.posY = y;
            break;
          }
          case 7: {
            // Speed and acceleration are signed bytes, so each ranges from -128 to 127.
            final byte speedX = this.cinemaData[offset];
            ++offset;
            System.out.println("x速度: " + speedX);
            final byte accelX = this.cinemaData[offset];
            ++offset;
            System.out.println("x加速度: " + accelX);
            sprite.velX = speedX;
            sprite.accelX = accelX;
            break;
          }
          case 8: {
            final byte speedY = this.cinemaData[offset];
            ++offset;
            System.out.println("y速度: " + speedY);
            final byte accelY = this.cinemaData[offset];
            ++offset;
            System.out.println("y加速度: " + accelY);
            sprite.velY = speedY;
            sprite.accelY = accelY;
            break;
          }
          case 10: {
            final byte still = this.cinemaData[offset];
            ++offset;
            System.out.println("是否静止---------: " + still);
            GamePlay.playerStill = still != 0;
            break;
          }
          case 5:
            // One argument byte is skipped before the actor is marked dead.
            ++offset;
            sprite.dead = true;
            break;
          default:
          break;

        } // switch
      }
    }
    return false;
  }

    // ========== 以下为二进制读取工具方法 ==========

    private static int readInt32(final InputStream inputStream) {
        try {
            for (int i = 0; i < 4; ++i) {
                GameCanvas.scratchBytes[i] = (byte)inputStream.read();
            }
            return readInt(GameCanvas.scratchBytes, 0);
        }
        catch (Exception ex) {
            return -1;
        }
    }
    /**
     * Big-endian signed 16-bit value. At end of stream both bytes become 0xFF, which also gives
     * -1.
     */
    public static int readInt16(final InputStream inputStream) {
        try {
            for (int i = 0; i < 2; ++i) {
                GameCanvas.scratchBytes[i] = (byte)inputStream.read();
            }
            return readShort(GameCanvas.scratchBytes, 0);
        }
        catch (Exception ex) {
            return -1;
        }
    }
    /**
     * Returns the unsigned byte, or -1 at end of stream or on error.
     */
    public static int readByte(final InputStream inputStream) {
        try {
            return inputStream.read();
        }
        catch (Exception ex) {
            return -1;
        }
    }
    /**
     * Reads byte by byte; past the end of stream each missing byte becomes 0xFF, because read's -1
     * is cast to a byte.
     */
    public static int readFully(final InputStream inputStream, final byte[] buffer, final int offset, final int length) {
        try {
            for (int i = 0; i < length; ++i) {
                buffer[offset + i] = (byte)inputStream.read();
            }
            return length;
        }
        catch (Exception ex) {
            return -1;
        }
    }
    /**
     * Reads and discards count bytes one at a time.
     */
    public static int skipBytes(final InputStream inputStream, final int count) {
        try {
            for (int i = 0; i < count; ++i) {
                inputStream.read();
            }
        }
        catch (Exception ex) {}
        return -1;
    }
    private static int readUByte(final byte[] data, final int offset) {
        return data[offset] & 0xFF;
    }
  /**
   * Big-endian, signed high byte and unsigned low byte: 0x01, 0xF4 gives 256 - 12 + 256 = 500, and
   * 0xFF, 0xFE gives -2.
   */
  public static final int readShort(byte[] data, int offset) {
    int i = (data[offset++] << 8) + data[offset];
    if (data[offset] < 0)
      i += 256; 
    return i;
  }
  /**
   * Big-endian 32-bit value with each byte made unsigned; for example, 0, 0, 0x01, 0x2C gives 300.
   */
  public static final int readInt(byte[] data, int offset) {
    int i = 0;
    for (byte b = 0; b < 4; b++, offset++) {
      i = (i << 8) + data[offset];
      if (data[offset] < 0)
        i += 256; 
    } 
    return i;
  }
    /**
     * Reads one modified-UTF string starting at offset and returns an empty string on failure.
     */
    public static final String readUTFAt(final byte[] data, final int offset) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            dataInputStream.skip(offset);
            return dataInputStream.readUTF();
        }
        catch (Exception ex) {
            return "";
        }
    }
    private static long readLong(final InputStream inputStream) {
        try {
            readFully(inputStream, GameCanvas.scratchBytes, 0, 8);
            return bytesToLong(GameCanvas.scratchBytes);
        }
        catch (Exception ex) {
            return -1L;
        }
    }
    private static long bytesToLong(final byte[] data) {
        // Big-endian: data[0] is the highest byte, and the others are masked so their sign bits do
        // not spread.
        return (long)data[0] << 56 | ((long)(data[1] & 0xFF) << 48) | ((long)(data[2] & 0xFF) << 40) | ((long)(data[3] & 0xFF) << 32) | ((long)(data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | ((data[7] & 0xFF) << 0);
    }
    public static int getFlipMode(final boolean mirrorX, final boolean flipY, final boolean rotate) {
        // The result is (mirrorX ? 1 : 0) + (flipY ? 2 : 0) + (rotate ? 4 : 0). For example, (true, false,
        // true) gives 5.
        if (!mirrorX && !flipY) {
            if (rotate) {
                return 4;
            }
            return 0;
        }
        else if (mirrorX && !flipY) {
            if (rotate) {
                return 5;
            }
            return 1;
        }
        else if (!mirrorX && flipY) {
            if (rotate) {
                return 6;
            }
            return 2;
        }
        else {
            if (rotate) {
                return 7;
            }
            return 3;
        }
    }
  public static void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics graphics, int type) {
    // Thin public entry to drawTransformedRegion, taking a getFlipMode value as type.
    drawTransformedRegion(x, y, width, height, srcX, srcY, image, graphics, type);
  }
  private static void drawTransformedRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics graphics, int type) {
    // A negative size draws nothing and leaves the clip unchanged.
    if (width < 0 || height < 0)
      return; 
    clipW = width;
    clipH = height;
    // Turns getFlipMode values into MIDP Sprite transforms: 1 becomes TRANS_MIRROR, 2
    // TRANS_MIRROR_ROT180 and 4 TRANS_ROT90. Types 4 to 7 turn a quarter, so the drawn area is
    // height wide and width tall, hence the swapped clip.
    switch (type) {
      case 1:
        type = 2;
        break;
      case 2:
        type = 1;
        break;
      case 3:
        type = 3;
        break;
      case 4:
        clipW = height;
        clipH = width;
        type = 5;
        break;
      case 5:
        clipW = height;
        clipH = width;
        type = 4;
        break;
      case 6:
        clipW = height;
        clipH = width;
        type = 7;
        break;
      case 7:
        clipW = height;
        clipH = width;
        type = 6;
        break;
    } 
    graphics.setClip(x, y, clipW, clipH);
    // With no transform, the whole image is drawn shifted by the source point and the clip keeps
    // only the region; anchor 20 is TOP plus LEFT.
    if (type == 0) {
      graphics.drawImage(image, x - srcX, y - srcY, 20);
    } else {
      graphics.drawRegion(image, srcX, srcY, width, height, type, x, y, 20);
    } 
  }
    public static void fillScreen(final Graphics graphics, final int color) {
        // The clip is reset first so the whole screen fills whatever clip was set before.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    public static void fillRectColor(final Graphics graphics, final int color, final int x, final int y, final int width, final int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
    public static final void drawProgressBar(final Graphics graphics, final int value, final int max, int x, int y, final int width, final int height, final boolean horizontal) {
        // value is the value and max the maximum. A maximum of 0 or less draws only the reset clip. The
        // fill is clamped to the inner size and grows left to right when horizontal is set, otherwise
        // bottom-up. Green scales from 0 to 200. For example, width = 50 gives an inner width of 48,
        // and 30 of 60 fills 24 px with color (127, 100, 0).
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (max <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        ++x;
        ++y;
        final int innerWidth = width - 1;
        final int innerHeight = height - 1;
        if (horizontal) {
            final int maxFill = innerWidth - 1;
            int fill = value * maxFill / max;
            if (fill > maxFill) {
                fill = maxFill;
            }
            if (fill < 0) {
                fill = 0;
            }
            graphics.setColor(127, 200 * fill / maxFill, 0);
            graphics.fillRect(x, y, fill, innerHeight);
        }
        else {
            final int maxFill = innerHeight - 1;
            int fill = value * maxFill / max;
            if (fill > maxFill) {
                fill = maxFill;
            }
            if (fill < 0){
                fill = 0;
            }
            graphics.setColor(127, 200 * fill / maxFill, 0);
            graphics.fillRect(x, y + maxFill - fill + 1, innerWidth, fill);
        }
    }
    public static void drawImageAnchored(final int x, final int y, final int width, final int height, final int srcX, final int srcY, final Image image, final Graphics graphics) {
        // Same clip-and-shift method as type 0 in drawTransformedRegion, without transforms.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    public static void drawImageAt(final Image image, final int x, final int y, final int anchor, final Graphics graphics) {
        graphics.drawImage(image, x, y, anchor);
    }
    public static void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }
    public static void drawOutlinedString(final String text, final Graphics graphics, final int x, final int y, final int color, final int outlineColor, final int anchor) {
        // A negative outline colour skips the outline; otherwise four copies shifted one pixel
        // each way sit under the main text.
        if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    public static void drawStringColor(final String text, final Graphics graphics, final int x, final int y, final int color, final int anchor) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void loadStrings(final String path) {
        try {
            // Six header bytes are skipped, then exactly 28 modified-UTF strings are read; a
            // failure leaves later entries null.
            final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            dataInputStream.skip(6L);
            GameCanvas.strings = new String[28];
            for (int i = 0; i < 28; ++i) {
                GameCanvas.strings[i] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {
            System.out.println("loadNormalString error!!!");
            ex.printStackTrace();
        }
    }
    public static String getString(final int stringId) {
        // Out-of-range ids are logged and the literal text "null" is returned instead of an entry.
        if (stringId < 0 || stringId >= GameCanvas.strings.length) {
            logMessage("m_txtData ID \u8d8a\u754c! strID: " + stringId + " , length: " + GameCanvas.strings.length);
            return "null";
        }
        return GameCanvas.strings[stringId];
    }
    
    static {
        GameCanvas.exitRequested = false;
        GameCanvas.paused = false;
        GameCanvas.frozen = false;
        GameCanvas.pressedKeys = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.releasedKeys = 0;
        GameCanvas.keysDown = 0;
        pressedThisFrame = 0;
        keyInputEnabled = true;
        // Mode 0 loads images by name unless changed before any image loads.
        GameCanvas.resourceMode = 0;
        designWidth = 176;
        designHeight = 130;
        panelWidth = 160;
        GameCanvas.random = new Random();
        pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        SIN_TABLE = new short[] { 0, 18, 36,
                                54, 71, 89,
                                107, 125, 143,
                                160, 178, 195,
                                213, 230, 248,
                                265, 282, 299,
                                316, 333, 350,
                                367, 384, 400,
                                416, 433, 449,
                                465, 481, 496,
                                512, 527, 543,
                                558, 573, 587,
                                602, 616, 630,
                                644, 658, 672,
                                685, 698, 711,
                                724, 737, 749,
                                761, 773, 784,
                                796, 807, 818,
                                828, 839, 849,
                                859, 868, 878,
                                887, 896, 904,
                                912, 920, 928,
                                935, 943, 949,
                                956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
        // 50 entries, matching the actor pool size used throughout.
        drawOrder = new int[50];
        GameCanvas.indexCount = 0;
        bitOne = 1L;
        // Eight bytes so readLong can share the buffer with the shorter readers.
        scratchBytes = new byte[8];
    }

}
