/*
 * Runs the game's screen state machine: update() turns key presses into menu, dialog or player
 * actions, tick() advances the current state's logic, and draw() paints it. Every change of screen
 * goes through changeState, which releases what the old state used, counts its loading steps and
 * enters loading state 2; loadNextFrame then loads one image or level step per tick and finally
 * enters the target state with enterState. State 7 is the running level, where map, vines,
 * sprites, particles, status bars, message overlays, fades, the pause/dialog list and the sliding
 * bars are drawn in a fixed order. Sound requests are queued during a tick and played at the start
 * of the next one. Progress lives in record 1 of a RecordStore, written by saveProgress and read
 * back by loadRecord. Almost all fields are static and are shared with GameCanvas, Actor,
 * SoundManager and MessageBox.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance is built with the canvas, but most state and helpers are static, so public static
 * methods such as openDialog, openOverlay or saveProgress can be called without holding a
 * reference to it.
 */
public final class GamePlay {

    // -----------------------------------------------------------------------
    // game state / flow
    // -----------------------------------------------------------------------

    public static boolean showHint = false;
    /**
     * When true, draw() writes a "test" marker in the top-right corner of the level screen (anchor
     * 24 is TOP | RIGHT).
     */
    public static boolean debugMode = false;

    /**
     * Screen code acted on by update(), tick() and draw(): 0 splash, 1 sound prompt, 2 loading, 3
     * title, 4 main menu, 7 level. It stays -1 until the first enterState call.
     */
    public static byte state = -1;
    /**
     * Set once by the constructor; static helpers reach the canvas through it.
     */
    public static GameCanvas canvas;
    public static MessageBox messageBox;
    /**
     * Not assigned in this class, yet every draw method paints through it, so it must hold the
     * current frame's Graphics before draw() runs.
     */
    public static javax.microedition.lcdui.Graphics screenGraphics;

    // -----------------------------------------------------------------------
    // current level data
    // -----------------------------------------------------------------------

    public static byte sceneId = -1;

    public static byte pendingId;
    public static boolean levelChangePending = false;
    public static boolean cinemaChangePending = false;

    /**
     * Upper bound checked by changeLevel; a level index must be below it.
     */
    public static byte levelCount;
    /**
     * changeState copies the old state here before switching; -2 marks that no change has happened
     * yet.
     */
    public static int prevState = -2;

    // -----------------------------------------------------------------------
    // state + loading frame counters
    // -----------------------------------------------------------------------

    public static int nextState = -1;
    /**
     * Number of images listed in sceneResources for the target state, loaded one per loading tick
     * into sceneImages.
     */
    public static int sceneFrames;
    /**
     * sceneFrames plus offsetFrames; the loading bar's full length and the frameIndex at which
     * loadNextFrame enters the target state. Example: state 4 lists two images and adds 5, giving
     * 7.
     */
    public static int totalFrames;

    // -----------------------------------------------------------------------
    // frame counters
    // -----------------------------------------------------------------------

    public static int frameIndex;
    /**
     * 5 when the target is state 4 or 7, else 0; set as a side effect of getTotalFrames.
     */
    public static int offsetFrames;
    /**
     * Ticks since the last enterState; the title prompt blinks off it.
     */
    public static int tickCounter;

    // -----------------------------------------------------------------------
    // Graphics
    // -----------------------------------------------------------------------

    public Image[] sceneImages = new Image[20];
    /**
     * Width and height of each loaded scene image, stored at load time as shorts so draw code
     * needs no getWidth/getHeight calls.
     */
    public static short[] imageWidths = new short[20];
    public static short[] imageHeights = new short[20];

    // images loaded while changing to the state of the same index
    public static final String[][] sceneResources = {
        new String[0], new String[0], new String[0],

        {"fengmian.png"},

        {"fengmian.png", "box.png"},

        new String[0], new String[0], new String[0]
    };

    /**
     * Slot of sceneImages drawn as the centred backdrop on the title and menu screens.
     */
    public static int currentImageIndex = 0;
    /**
     * Slot of sceneImages used by drawPanel as the frame image; in state 4 this is the second
     * image loaded for that state.
     */
    public static int focusImageIndex = 1;

    public static int menuCursor = 0; //菜单栏被选中
    public static int menuPhase = 0; //子项被选中
    /**
     * Menu mode in state 4: 0 browsing the main row, 1 an opened entry, 2 the level list, 3 the
     * exit screen.
     */
    public static int subState = 0;
    public static int defaultScene = 7;

    /**
     * Both counters drop by one on every unpaused tick.
     */
    public static int frameBudget;

    public static int pendingTicks;

    /**
     * Starts a fade to dark: draw() then raises fadeLevel by one per frame in state 7 until it
     * reaches 19 and holds it there.
     */
    public static void startFadeOut() {
        fadingOut = true;
        fadeLevel = 0;
    }

    /**
     * Builds the shared message box, prepares the record store and starts the first move to splash
     * state 0.
     */
    public GamePlay(GameCanvas canvas) {
        // changeState(0) only enters the loading state. splash is first used after state 0 is
        // entered on a later tick, by which time it has been created below.
        GamePlay.canvas = canvas;
        messageBox = new MessageBox();

        // Runs before any hasRecord or loadRecord call, so the store exists and holds its empty
        // records from the first menu frame on.
        initRecordStore();
        changeState(0);

        splash = new Splash(this);
        loadSounds();
    }

    /**
     * Level reached by the last save; 0 makes "continue" start level 0 with its opening cinema.
     */
    public static byte maxLevel = 1;
    /**
     * Highest sceneId ever saved; it bounds the level list and decides which status bars appear in
     * drawStatusBars.
     */
    public static byte highestStage = 0;
    /**
     * highestStage values from which the ammo bar (stageTwoThreshold) and the charge bar
     * (stageThreeThreshold) are drawn.
     */
    public static byte stageTwoThreshold = 2;
    public static byte stageThreeThreshold = 3;

    /**
     * Both are cleared each time loading into state 7 completes.
     */
    public static boolean endingShown = false;
    public static boolean creditsShown = false;
    public static boolean fadeOutDone = false;
    public static boolean fadingOut = false;
    public static byte fadeLevel = 0;
     
    /**
     * Left x of the clip for the energy and ammo bar fills; statBarX2 is the charge bar's.
     */
    public static byte statBarX = 44;
    public static byte statBarX2 = 37;
    /**
     * Caps how far the level plates of the status bars slide right as the Actor's levels rise.
     */
    public static byte statBarMaxOffset = 32;
    /**
     * changeState always clears it; continueGame sets it after its own changeState call so the
     * value survives.
     */
    public static boolean returnToMenu = false;
    
    /**
     * Loading animations, created on the first loading tick and kept for later loads.
     */
    public Sprite loadingSprite = null;
    public Sprite loadingSprite2 = null;

    /**
     * The null check makes this run once; animation 1 plays sequence 11 and animation 5 sequence
     * 1, both looping.
     */
    private void initLoadingSprites() {
        if (loadingSprite != null) return;
        this.loadingSprite = canvas.getAnimation(1);
        this.loadingSprite.setSequence(11, true);
        this.loadingSprite2 = canvas.getAnimation(5);
        this.loadingSprite2.setSequence(1, true);
    }

    /**
     * Starts a level: clears the freeze flag, checks the index, stores it as sceneId and goes to
     * state 7 through loading.
     */
    public final void changeLevel(int level) {
        GameCanvas.frozen = false;

        // Out-of-range levels are logged and ignored, but GameCanvas.frozen has already been
        // cleared above.
        if (level < 0 || level >= levelCount) {
            GameCanvas.logMessage(new StringBuffer().append("GamePlay changeLevel() ").append(level).append(" ,size: ").append(levelCount).toString());
            return;
        }

        // sceneId must be set before loading begins, since loadNextFrame passes it to
        // loadSceneResource on the following ticks.
        setSceneId(level);
        changeState(7);
        // changeState releases the old state and nulls cachedBackground there, so the transition
        // images have to be built after it, not before.
        prepareTransitionImages();
        return;
    }

    // -----------------------------------------------------------------------
    // 内部初始化阶段
    // -----------------------------------------------------------------------

    private void prepareTransitionImages() {
        // cachedBackground is nulled on every state change, so all three images are rebuilt once
        // per level start; the bars are 100 x 20 and 20 x 100 gradients.
        if (cachedBackground == null) {
            cachedBackground = GfxUtil.createTintedImage(13685982, TileMap.tileWidth, TileMap.tileHeight, 75); 
            horizontalBarImage = GfxUtil.createGradientImage(0xff0000, 100, 20, true);
            verticalBarImage = GfxUtil.createGradientImage(0xff0000, 20, 100, false);
        }
        // initSlide reads horizontalBarImage, so it must follow the image creation above.
        initSlide();
    }

    private static void releaseBackground() {
        cachedBackground = null;
    }

    /**
     * Called when state 7 is entered: activates the level's sprites and, when an overlay is
     * showing, advances the cinema once.
     */
    private static void prepareLevel() {
        canvas.activateSprites();

        if (showOverlay) {
            canvas.playCinemaStep();
        }

        if (!firstFrame) {
            return;
        }

        firstFrame = false;
    }

    /**
     * setMenuItems divides by rowSpacing, so this must run, with a non-zero font height, before
     * the first dialog opens.
     */
    public static void updateRowSpacing() {
        rowSpacing = GameCanvas.fontHeight + 2;
    }

    /**
     * Two thirds of the screen height; example: 320 gives 213.
     */
    public static void updateListAreaHeight() {
        listAreaHeight = GameCanvas.screenHeight * 2 / 3;
    }

    // -----------------------------------------------------------------------
    public static Image cachedBackground = null;
    /**
     * Bar images for the level-start slide; drawn by drawSlide and sized into barLength and
     * barThickness by initSlide.
     */
    public static Image horizontalBarImage;
    public static Image verticalBarImage;
    /**
     * Translucent tile drawn by drawPanel; created once when loading into the menu finishes, so
     * panels must not be drawn before that.
     */
    public static Image tileImage;
    /**
     * Cleared by the first prepareLevel call and never set again here.
     */
    public static boolean firstFrame = true;
    /**
     * Y of the title image on the title and menu screens, and of the menu's title sprite.
     */
    public byte titleY = 12;
    
    public Splash splash = null;
    public Image exitImage = null;

    // -----------------------------------------------------------------------
    // main menu (state 4)
    // -----------------------------------------------------------------------

    public static byte rowHeight = 17;

    /**
     * Level list cursor: selectedRow is the visible row, scrollOffset the first level shown, so
     * the chosen level is selectedRow + scrollOffset.
     */
    public int selectedRow = 0;
    public int scrollOffset = 0;
    /**
     * Rows shown in the level list; drawMenu recomputes it from highestStage on each frame.
     */
    public int visibleRows = 4;

    /**
     * Cycles 0 to 4, one step per menu frame; added to the cursor arrows' x so they wobble.
     */
    public int blinkTick = 0;

    /**
     * Set by openMoreGames before the platform request is made.
     */
    public static boolean moreGamesOpened = false;
    public String moreGamesUrl = "http://moregames.example/go";
    /**
     * 100 rows of x, y, speed and type for drawParticles; loadNextFrame nulls it, so each load
     * regenerates the particles.
     */
    public int[][] particles = null;


    // -----------------------------------------------------------------------
    // bottom message bar
    // -----------------------------------------------------------------------

    public static int bottomBarHeight = 55;

    // -----------------------------------------------------------------------
    // message boxes
    // -----------------------------------------------------------------------

    public static int bottomBarPad = 8;
    /**
     * Vertical window of text that messageBox.draw shows, from scrollPosY to scrollPosY +
     * messageHeight.
     */
    public static int scrollPosY = 0;
    /**
     * 0 draws the portrait icon in the bottom bar; the value also picks the name label from
     * Strings.optionLabels.
     */
    public static int messageFace = 0;
    public static int messageHeight = 0;

    // -----------------------------------------------------------------------
    // timers
    // -----------------------------------------------------------------------

    public static int cinemaTick = 0;
    /**
     * Reset by openOverlay when a cinema overlay starts.
     */
    public static int cinemaFrameIndex = 0;

    // -----------------------------------------------------------------------
    // message box visibility
    // -----------------------------------------------------------------------

    public static boolean showBottomBar = false;
    /**
     * Panel flags; openOverlay and closeOverlay clear them together.
     */
    public static boolean playerStill = false;
    public static boolean showTimer = false;
    public static boolean showInfoPanel = false;

    public static boolean showCenterBox = false;

    /**
     * Reset with the overlay flags; not animated in this class.
     */
    public static int overlayAnim = 0;
    public static boolean showOverlay = false;

    public static int bottomBarAnim = 0;
    public static int lastTouchX = -1;
    public static int lastTouchY = -1;

    // -----------------------------------------------------------------------
    // constants
    // -----------------------------------------------------------------------

    public static Actor dialog;

    // dialog item lists: string codes, terminated by the code of the title (-1 = none)
    public static final byte retryCodes[] = {
         8,
         9,
        10,
        (byte) 255

    };

    /**
     * Pause list: five items; drawDialog draws this list from image 85 instead of text.
     */
    public static final byte pauseCodes[] = {
          1,
          9,
         17,
          2,
         14,
        (byte) 255

    };

    public static final byte soundCodes[] = {
         18,
        (byte) 255

    };

    public static final byte helpCodes[] = {
         2,
        (byte) 255

    };

    public static final byte exitCodes[] = {
         15,
        (byte) 255

    };

    public static final byte toMenuCodes[] = {
         16,
        (byte) 255

    };

    /**
     * Pixel distance between dialog rows; set by updateRowSpacing.
     */
    public static int rowSpacing;
    public static int selectedIndex = 0;
    /**
     * Code of the dialog choice to act on after the dialog closes; -1 means "resume". Not read in
     * this class.
     */
    public static int pendingAction = -1;
    public static byte selectedCode;
    public static int itemCount;
    public static byte currentItems[];
    public static int listTopY;
    /**
     * Y of each dialog row, filled by setMenuItems; lists can hold at most 14 items.
     */
    public static int itemY[] = new int[14];
    public static boolean dialogOpen = false;
    /**
     * While true, update() in state 7 sends keys only to handlePauseInput.
     */
    public static boolean inPauseMenu = false;
    public static int listAreaHeight;
    public static int visibleItemCount;
    /**
     * Lines of the wrapped help or info text; pageIndex selects which page of them is drawn.
     */
    public static String pageTexts[] = null;
    public static int pageIndex = 0;
    /**
     * Lines per page in the in-level help dialog.
     */
    public static int itemsPerPage = 5;
    /**
     * Lines per page for menu texts; computed on entering state 0 from the design height and font
     * height.
     */
    public static int itemsPerPageShort = 0;
    public static boolean hasMultiplePages = false;
    /**
     * Vertical and horizontal offsets of the dialog's arrow images from the screen centre;
     * arrowOffsetX doubled is also the help text wrap width.
     */
    public int listOffsetY = 68;
    public int arrowOffsetX = 43;

    /**
     * Ticks left of the level-start slide; bars are drawn while it is above zero and updateSlide
     * lowers it each level tick.
     */
    public static int slideTimer;
    public static int slideLimit = 20;

    /**
     * Number of bar tiles across and down, and the size of one horizontal tile; set by initSlide
     * and setupSlide.
     */
    public static int barsX;
    public static int barsY;
    public static int barLength;
    public static int barThickness;
    /**
     * Index of the first dialog row shown, from computeScrollOffset.
     */
    public static int firstVisibleIndex;

    // -----------------------------------------------------------------------
    // Sound Manager
    // -----------------------------------------------------------------------

    private static int pendingFlags;
    /**
     * Pending sound request; only the last queueSound call before flushSoundQueue is played.
     */
    private static int pendingIndex;
    private static int pendingParam;
    /**
     * Never set here, so loadSounds starts SoundManager with sound off.
     */
    private static boolean soundEnabled;

    public static String soundNames[] = new String[3];
    public static byte saveVolumes[] = new byte[3];
    /**
     * SoundManager ids of the three sounds; all -1 until loadSounds has created them.
     */
    public static int soundIds[] = null;

    public static byte[] saveData; //记录通关等信息

    /**
     * Ten unlock flags saved with progress; loadRecord replaces the array with one sized by the
     * count stored in the record.
     */
    public static boolean[] unlockFlags = new boolean[10];

    // -----------------------------------------------------------------------
    // level resource loading, one step per loading frame
    // -----------------------------------------------------------------------

    private static void loadSceneResource(int level, int frame) {
        // One step per loading tick: frame 0 only collects garbage and waits, 1 loads level
        // resources, 2 the map, 3 the scene, 4 the vine and alpha images. The five steps match the
        // offsetFrames of 5 used for state 7. An exception is logged and loading goes on with the
        // next step.
        try {
            switch (frame) {
            case 0:
                sleepAfterGc(300);
                break;
            case 1:
                canvas.loadLevelResources(level);
                sleepAfterGc(300);
                break;
            case 2:
                canvas.loadMap(level);
                break;
            case 3:
                GameCanvas.loadScene(level);
                break;
            case 4:
                Vine.loadImages();
                AlphaTiles.loadAlphaImages();
                break;
            }
        } catch (Exception e) {
            GameCanvas.logMessage(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(frame).toString());
            e.printStackTrace();
        }
    }

	// -----------------------------------------------------------------------
    // vines of the current level
    // -----------------------------------------------------------------------

    public static Vine[] vines = new Vine[15];
    /**
     * Number of live entries at the front of vines.
     */
    public static int vineCount;

    /**
     * Adds a vine whose ownerId is its index in vines. Past 15 vines the request is logged and
     * dropped.
     */
    public static void addVine(int type, int x, int y) {
        if ( vineCount >= 15) {
            GameCanvas.logMessage("藤条个数超出定义范围");
            return;
        }
        vines[vineCount] = new Vine(type, x, y);
        vines[vineCount].ownerId = vineCount;
        vineCount++;
    }

    /**
     * Nulls the live vines and resets Vine.activeId so no vine stays selected into the next level.
     */
    private static void clearVines() {
        for (int i = 0; i < vineCount; i++) {
            vines[i] = null;
        }
        vineCount = 0;
        Vine.activeId = -1;
    }

    // -----------------------------------------------------------------------
    // audio / music control
    // -----------------------------------------------------------------------

    public static void stopMusic() {
        // Stops the current SoundManager player.
        stopSoundPlayer();
    }

    /**
     * Clears pending keys and replays the last track if it is not already playing.
     */
    public static void resumeMusic() {
        GameCanvas.clearKeys();
        restartLastSound();
    }

    /**
     * Recomputes the first visible row so the new selection stays inside the visible window.
     */
    private static void updateSelection() {
        GameCanvas.font.stringWidth(GameCanvas.getString(currentItems[selectedIndex]));
        firstVisibleIndex = computeScrollOffset(selectedIndex, visibleItemCount, itemCount);
    }
    
    /**
     * Acts on keys only once the dialog actor is in state 1; setState(2, false) closes it. As
     * elsewhere in this class, 5 is handled as OK and 2 as cancel, and cancel in a sub-list
     * returns to the pause list.
     */
    private void handleDialogInput() {
        // The current list is identified by reference, so currentItems must be one of the static
        // arrays above.
        if (dialog.state == 1) {
            if (currentItems == soundCodes) {
                if (GameCanvas.isKeyPressed(5)) {
                    // Toggles sound and queues sound 1 to loop (-1), so the change is heard at
                    // once when sound is turned on.
                    SoundManager.setEnabled(!SoundManager.isEnabled());
                    queueSound(1, -1);
                    return;
                } 
                
                if (GameCanvas.isKeyPressed(2)) {
                    setMenuItems(pauseCodes); // main menu
                    return;
                }

            } else if (currentItems == exitCodes || currentItems == toMenuCodes) {
                // Confirming exit or return-to-menu stores the code as pendingAction and closes
                // the dialog.
                if (GameCanvas.isKeyPressed(5)) {
                    selectedCode = currentItems[selectedIndex];
                    pendingAction = selectedCode;
                    dialog.setState(2, false);
                    return;
                } 
                
                if (GameCanvas.isKeyPressed(2)) {
                    setMenuItems(pauseCodes); // main menu
                    return;
                }

            // paged text
            } else if (currentItems == helpCodes) {
                if (GameCanvas.isKeyPressed(5)) {
                    // Pages turn only when key 1 is also reported inside the OK branch. The page
                    // wraps after the last one: 12 lines at 5 per page give pages 0 to 2, and a
                    // fourth press returns to page 0.
                    if (hasMultiplePages) {
                        if (GameCanvas.isKeyPressed(1)) {
                            GameCanvas.clearKeys();
                            pageIndex++;
                            if ( pageIndex> ((pageTexts.length - 1) / itemsPerPage) ) {
                                pageIndex = 0;
                            }
                        }
                    }   
                } else if (GameCanvas.isKeyPressed(2)) {
                    setMenuItems(pauseCodes); // main menu
                    return;
                }
                
            } else {
                if (GameCanvas.isKeyPressed(64)) { // UP
                    // Up and down wrap around; with 5 items, up from 0 goes to 4 and down from 4
                    // to 0.
                    selectedIndex = (selectedIndex == 0) ? (itemCount - 1) : (selectedIndex - 1);
                    updateSelection();
                } else if (GameCanvas.isKeyPressed(128)) { //DOWN 
                    selectedIndex = (selectedIndex == (itemCount - 1)) ? 0 : (selectedIndex + 1);
                    updateSelection();
                }

                if (GameCanvas.isKeyPressed(5)) {
                    selectedCode = currentItems[selectedIndex];
                    boolean firePending = false;
                    
                    // Codes 14, 2, 18, 17 and 4 open a sub-list; 8, 9 and 10 close with that code
                    // pending; 1 closes with no action pending.
                    switch (selectedCode) {
                    
                    case 14:
                        setMenuItems(toMenuCodes);
                        break;
                    case 2:
                        setMenuItems(helpCodes);
                        // Wraps text string 5 to twice arrowOffsetX, 86 pixels with the default
                        // offset.
                        loadPageText(5, 2 * arrowOffsetX);
                        break;
                    case 18:
                        setMenuItems(soundCodes);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        pendingAction = selectedCode;
                        firePending = true;
                        break;
                    case 17:
                        setMenuItems(soundCodes);
                        break;

                    case 1:
                        pendingAction = -1;
                        firePending = true;
                        break;

                    case 4:
                        setMenuItems(exitCodes);
                        break;
                    }
                    if (firePending) {
                        dialog.setState(2, false);
                    }
                    return;
                } 
                
                if (GameCanvas.isKeyPressed(2)) {
                    // Cancel closes the dialog only from the pause list itself.
                    if ( currentItems == pauseCodes) {
                        dialog.setState(2, false);
                        pendingAction = -1;
                        return;
                    }
                }
            }
        }
        
        return;
    }
    
    // -----------------------------------------------------------------------
    // key handling
    // -----------------------------------------------------------------------
    public final void update() {
        // Key handling per state; states without a case ignore keys.
        switch (state) {
            case 0:
                // The splash waits at step 24 for an answer: OK enables sound and queues sound 2
                // with parameter 1, cancel keeps sound off; either moves the splash on.
                if (splash.step == 24) {
                    if (GameCanvas.isKeyPressed(5)) {
                        SoundManager.setEnabled(true);
                        queueSound(2, 1);
                        splash.step++;
                    } else if (GameCanvas.isKeyPressed(2)) {
                        splash.step++;
                    }
                }
                return;

            // The sound prompt: both keys go to the title, and OK also enables sound.
            case 1:
                if (GameCanvas.isKeyPressed(5)) {
                    changeState(3);
                    SoundManager.setEnabled(true);
                } else if (GameCanvas.isKeyPressed(2)) {
                    changeState(3);
                }
                return;

            // Key 4 leaves the title for the menu.
            case 3:
                if (GameCanvas.isKeyPressed(4)) {
                    changeState(4); // to menu
                    return;
                }
                break;

            // Main menu: subState picks which screen receives keys.
            case 4:
                switch (subState) {
                case 0:
                    // Keys 16 and 32 move around a ring of entries 0, 5, 1, 2, 3, 7, 4, where 5
                    // (continue) is only reachable when record 1 holds a save. Example: right from
                    // 0 goes to 5 with a save and to 1 without.
                    switch (menuCursor) {
                    case 0:
                        if (GameCanvas.isKeyPressed(16)) {
                            menuCursor = 4;
                        } else if (GameCanvas.isKeyPressed(32)) {
                            if (hasRecord(1)) {
                                menuCursor = 5;
                            } else {
                                menuCursor = 1;
                            }
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            // Without a save, OK starts the opening cinema at once; with one,
                            // subState 1 asks first, because starting a new game resets progress.
                            if (!hasRecord(1)) { 
                                subState = 0; // no saved game
                                try {
                                    canvas.loadCinema(0);
                                } catch (Exception ex) {
                                    System.out.println (ex.toString());
                                    ex.printStackTrace();
                                }
                            } else {
                                subState = 1; // saved game exists
                            }
                            menuPhase = 0;
                        }
                        break;
                    case 1:
                        if (GameCanvas.isKeyPressed(16)) {
                            if (hasRecord(1)) {
                                menuCursor = 5;
                            } else {
                                menuCursor = 0;
                            }
                        } else if (GameCanvas.isKeyPressed(32)) {
                            menuCursor = 2;
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            subState = 1;
                        }
                        break;

                    case 2:
                        if (GameCanvas.isKeyPressed(16)) {
                            menuCursor = 1;
                        } else if (GameCanvas.isKeyPressed(32)) {
                            menuCursor = 3;
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            // Wraps text string 5 (string 6 for entry 3) to the panel width minus
                            // 20 and splits it into pages of itemsPerPageShort lines.
                            subState = 1;
                            loadPageTextWithPageSize(5, GameCanvas.panelWidth - 20, itemsPerPageShort);
                        }
                        break;
				
                    case 3:
                        if (GameCanvas.isKeyPressed(16)) {
                            menuCursor = 2;
                        } else if (GameCanvas.isKeyPressed(32)) {
                            menuCursor = 7;
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            subState = 1;
                            loadPageTextWithPageSize(6, GameCanvas.panelWidth - 20, itemsPerPageShort);
                        }
                        break;
				
                    case 4:
                        if (GameCanvas.isKeyPressed(16)) {
                            menuCursor = 7;
                        } else if (GameCanvas.isKeyPressed(32)) {
                            menuCursor = 0;
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            subState = 1;
                        }
                        break;
				
                    case 5:
                        if (GameCanvas.isKeyPressed(16)) {
                            menuCursor = 0;
                        } else if (GameCanvas.isKeyPressed(32)) {
                            menuCursor = 1;
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            // Reads the save so maxLevel and highestStage are current for the
                            // continue choice and the level list.
                            subState = 1;
                            menuPhase = 0;
                            loadRecord(1);
                        }
                        break;
				
                    case 7:
                        if (GameCanvas.isKeyPressed(16)) {
                            menuCursor = 3;
                        } else if (GameCanvas.isKeyPressed(32)) {
                            menuCursor = 4;
                        } else if (GameCanvas.isKeyPressed(5)) { // OK
                            subState = 1;
                            // Loads the first info message into the message box for the entry 7
                            // panel.
                            setupMessageText(Strings.infoMessages[0]);
                        }
                        break;
                    }
                    break;

                case 1:
                    switch (menuCursor) {
                    case 0:
                        // Confirmed new game: resetProgress runs before changeLevel(0) so the
                        // level starts with default stats.
                        if (GameCanvas.isKeyPressed(5)) { // OK
                            subState = 0;
                            menuCursor = 0;
                            resetProgress();
                            changeLevel(0);
                            try {
                                canvas.loadCinema(0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (GameCanvas.isKeyPressed(2)) { // CANCEL
                            subState = 0;
                            menuCursor = 0;
                        }
                        break;
                            
                    // sound on / off
                    case 1:
                        // OK or key 48 toggles sound, and sound 0 is queued to loop so the new
                        // setting is heard.
                        if ((GameCanvas.isKeyPressed(5)) || (GameCanvas.isKeyPressed(48))) { // OK
                            SoundManager.setEnabled(!SoundManager.isEnabled());
                            queueSound(0, -1);
                        } else if (GameCanvas.isKeyPressed(2)) { // CANCEL
                            subState = 0;
                            menuCursor = 1;
                        }
                        break;

                    // paged texts
                    case 2:
                    case 3:
                        if (hasMultiplePages) {
                            if (GameCanvas.isKeyPressed(1)) {
                                GameCanvas.clearKeys();
                                pageIndex++;
                                // Same page wrap as the help dialog but with itemsPerPageShort
                                // lines per page.
                                if ( pageIndex> ((pageTexts.length - 1) / itemsPerPageShort) ) {
                                    pageIndex = 0;
                                }
                            }
                        }

                        if (GameCanvas.isKeyPressed(2)) { // cancel
                            subState = 0;
                            if (menuCursor == 2) {
                                menuCursor = 2;
                            } else {
                                menuCursor = 3;
                            }
                        }
                        break;

                    // Entry 4: key 1 opens the exit screen (subState 3), cancel returns to the
                    // ring.
                    case 4:
                        if (GameCanvas.isKeyPressed(2)) { // cancel
                            subState = 0;
                            menuCursor = 4;
                        }
                        if (GameCanvas.isKeyPressed(1)) {
                            subState = 3;
                            menuPhase = 0;
                        }
                        break;

                    // continue or choose a level
                    case 5:
                        // Key 192 flips menuPhase between 0 (continue) and 1 (choose a level).
                        if (GameCanvas.isKeyPressed(192)) {
                            menuPhase = (menuPhase == 0 ? 1 : 0);
                        } else if (GameCanvas.isKeyPressed(5)) {
                            GameCanvas.clearKeys();
                            if (menuPhase == 0) {
                                // A save at level 0 restarts level 0 with its cinema; otherwise
                                // continueGame reloads the saved level and stats.
                                if ((maxLevel == 0)) {
                                    changeLevel(0);
                                    try {
                                        canvas.loadCinema(0);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    continueGame();
                                }
                                subState = 0;
                            } else {
                                // Opens the level list with the cursor on the first level.
                                subState = 2;
                                menuPhase = 0;
                                selectedRow = 0;
                                scrollOffset = 0;
                            }
                        } else if (GameCanvas.isKeyPressed(2)) { // cancel 
                            subState = 0;
                            menuCursor = 5;
                        }  
                        break;
				
                    case 7:
                        if (GameCanvas.isKeyPressed(2)) { // cancel
                            subState = 0;
                            menuCursor = 7;
                        }
                        if (GameCanvas.isKeyPressed(1)) {
                            openMoreGames();
                            GameCanvas.exitRequested = true;
                        }
                        break;
                    }
                    break;

                // level list
                case 2:
                    // Down at the last visible row scrolls while selectedRow + scrollOffset is
                    // below highestStage. Example: highestStage 6 and 4 rows: at row 3 the offset
                    // rises to 3, then 3 + 3 = 6 stops it with level 6 in view.
                    if (GameCanvas.isKeyPressed(128)) { // down
                        if (selectedRow >= (visibleRows - 1)) {
                            selectedRow = visibleRows - 1;
                            if ((selectedRow + scrollOffset) < highestStage) {
                                scrollOffset++;
                            }
                        } else if (selectedRow < (15)) {
                            selectedRow++;
                        }
                    } else if (GameCanvas.isKeyPressed(64)) {// up
                        // Up at row 0 scrolls back until scrollOffset is 0, then stays put.
                        if (selectedRow == 0) {
                            if (scrollOffset == 0) {
                                selectedRow = 0;
                            } else {
                                scrollOffset--;
                            }
                        } else {
                            selectedRow--;
                        }
                    }

                    if (GameCanvas.isKeyPressed(2)) { // cancel 
                        subState = 1;
                        menuPhase = 0;
                        return;
                    }

                    // Starts the chosen level; level 0 also plays the opening cinema.
                    if (GameCanvas.isKeyPressed(5)) {
                        changeLevel(selectedRow + scrollOffset);
                        if (selectedRow + scrollOffset == 0) {
                            try {
                                canvas.loadCinema(0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        subState = 0;
                        menuPhase = 0;
                        return;
                    }
                    break;

                // exit screen
                case 3:
                    // Exit screen: cancel requests exit, key 1 opens the more-games page and then
                    // requests exit.
                    if (GameCanvas.isKeyPressed(2)) {
                        GameCanvas.exitRequested = true;
                    }
                    if (GameCanvas.isKeyPressed(1)) {
                        openMoreGames();
                        GameCanvas.exitRequested = true;
                    }
                    break;

                }

                return;

            // In a level, the pause menu takes keys before an open dialog, and either one stops
            // player input.
            case 7:
                if (inPauseMenu) {
                    handlePauseInput();
                    return;
                }
                if (dialogOpen) {
                    handleDialogInput();
                    return;
                }
                Actor.handlePlayerInput();
                break;
            }
        }

    	// -----------------------------------------------------------------------
    	// state entry
    	// -----------------------------------------------------------------------
        private static void enterState(int stateCode) {
            // Every entered state starts with its counters at zero, unpaused, touch reset, keys
            // cleared and no dialog open.
            state = (byte) stateCode;
            tickCounter = 0;
            frameIndex = 0;

            clearPaused();
            resetTouch();

            GameCanvas.clearKeys();
            GameCanvas.keyInputEnabled = true;
            dialogOpen = false;

            switch (stateCode) {
            case 0:
                System.currentTimeMillis();
                canvas.initGameData();
                // Lines per page for menu texts: half the lines that fit the design height.
                // Example: height 320 with a 16-pixel font gives 10.
                GamePlay.itemsPerPageShort = GameCanvas.designHeight / GameCanvas.fontHeight / 2;
                break;

            case 2:
                SoundManager.stopCurrentPlayer();
                break;

            // Title and menu start sound 0 looping; with a save the menu cursor starts on
            // continue.
            case 3:
            case 4:
                queueSound(0, -1);
                if (hasRecord(1)) {
                    menuCursor = 5;
                }
                break;
            // The level starts sound 1, runs its first sprite and cinema step, then reads record
            // 0.
            case 7:
                queueSound(1, -1);
                prepareLevel();
                loadRecord(0);
                break;
            }
        }

    	// -----------------------------------------------------------------------
    	// state change through the loading state
    	// -----------------------------------------------------------------------

        public final void changeState(int stateCode) {
            // Moves to stateCode through the loading state; the target is kept in nextState until
            // loadNextFrame finishes.
            returnToMenu = false;

            prevState = state;
            nextState = stateCode;

            // Resources are only released when the state really changes, so reloading the same
            // state keeps them.
            if (prevState != stateCode) {
                releaseState(prevState);
                System.out.println();
                SoundManager.currentIndex = -1;
            }

            // Leaving the menu or a level also clears vines and sprites here, besides what
            // releaseState does.
            if (prevState == 4 || prevState == 7) {
	        clearVines();
                GameCanvas.resetSprites();
            }

            // Example: from the menu into a level, sceneResources[7] is empty so sceneFrames is 0
            // and totalFrames 5, all level-loading steps.
            sceneFrames = getSceneFrameCount(stateCode);
            totalFrames = getTotalFrames(stateCode, sceneFrames);

            // The loading state is entered directly; the target state is entered later by
            // loadNextFrame.
            enterState(2);  

            dialogOpen = false;
            resetTouch();
        }

        /**
         * States outside sceneResources load no images.
         */
        private static int getSceneFrameCount(int stateCode) {
            if (stateCode >= 0 && stateCode < sceneResources.length) {
                return sceneResources[stateCode].length;
            } else {
                return 0;
            }
        }

        /**
         * Sets offsetFrames as a side effect before adding it.
         */
        private static int getTotalFrames(int stateCode, int frameCount) {
            offsetFrames = (stateCode == 7 || stateCode == 4) ? 5 : 0;
            return frameCount + offsetFrames;
        }

    	// -----------------------------------------------------------------------
    	// loading bar (state 2)
    	// -----------------------------------------------------------------------

        private void drawLoadingBar() {
            // A zero frame count would divide by zero below, so nothing is drawn then.
            if (totalFrames <= 0) {
                return;
            }
            GameCanvas.fillScreen(screenGraphics, 0);

            // Bar is three quarters of the design width, centred. Example: width 240 gives
            // barWidth 180 at barX 30.
            int barWidth = GameCanvas.designWidth * 3 >> 2;
            int barX = (GameCanvas.designWidth - barWidth) >> 1;
            int barY = GameCanvas.screenHeight - 10 - 5;

            GameCanvas.drawProgressBar(screenGraphics, frameIndex, totalFrames, barX, barY, barWidth, 5, true);

            GameCanvas.drawImageAt(GameCanvas.getImage(82), 0, GameCanvas.screenHeight, 36, screenGraphics);
            
            if (loadingSprite != null) {
            	loadingSprite.update();
            	// The sprites ride along the bar at barX + frameIndex * barWidth / totalFrames; at
            	// frame 3 of 7 with the sizes above that is 30 + 540 / 7 = 107. The second
            	// animation is drawn twice, 60 and 80 pixels behind.
            	loadingSprite.draw(screenGraphics, barX + frameIndex * barWidth / totalFrames, GameCanvas.screenHeight - 25, false);
            	loadingSprite2.update();
            	loadingSprite2.draw(screenGraphics, barX + frameIndex * barWidth / totalFrames - 60, GameCanvas.screenHeight - 25, true);
            	loadingSprite2.draw(screenGraphics, barX + frameIndex * barWidth / totalFrames - 80, GameCanvas.screenHeight - 25, true);
            }
        }

    	// -----------------------------------------------------------------------
    	// 加载游戏资源: one image or level step per frame
    	// -----------------------------------------------------------------------
        private void loadNextFrame() {
            // Particles are regenerated after every load, so their old world positions never carry
            // over.
            particles = null;

            initLoadingSprites();
            
            // Image frames come first, filling slots 0 to sceneFrames - 1; level steps only run
            // when the target is state 7, so for state 4 the extra 5 frames only lengthen the bar.
            if (frameIndex < sceneFrames) {
                sceneImages[frameIndex] = GameCanvas.loadImage(sceneResources[nextState][frameIndex]);
                imageWidths[frameIndex] = (short)sceneImages[frameIndex].getWidth();
                imageHeights[frameIndex] = (short)sceneImages[frameIndex].getHeight();
            } else if (sceneFrames < totalFrames && nextState == 7) {
                loadSceneResource(sceneId, frameIndex - sceneFrames);
            }

            // Example: loading the menu with totalFrames 7 loads images at frames 0 and 1, pads
            // through frame 6 and enters state 4 at frame 7.
            if (frameIndex >= totalFrames) {
            	
                if (nextState == 7) {
                	endingShown = false;
                	creditsShown = false;
                	
                	fadingOut = false;
                	fadeLevel = 0;
                } else if (nextState == 4) {
                    
                    // The menu draws in screen space, so the camera goes back to the origin before
                    // its four title sprites are created.
                    TileMap.cameraX = 0;
                    TileMap.cameraY = 0;

                    GameCanvas.createSprite(41, 0, GameCanvas.designWidth >> 1, GameCanvas.screenHeight - 20, false, 0);
                    GameCanvas.createSprite(41, 5, (GameCanvas.designWidth >> 1) + 1, titleY, false, 0);
                    GameCanvas.createSprite(41, 1, 156, 157, false, 0);
                    GameCanvas.createSprite(41, 2, 47, 121, false, 0);

                    // The panel tile is made once and kept for every later menu visit.
                    if (tileImage == null) {
                        tileImage = GfxUtil.createTintedImage(0, TileMap.tileWidth, TileMap.tileHeight, 75);
                    }
                }

                // enterState resets frameIndex to 0, and the increment below then leaves it at 1
                // in the new state.
                enterState(nextState);
            }

            frameIndex++;
        }

    	// -----------------------------------------------------------------------
    	// releases what the left state used
    	// -----------------------------------------------------------------------
        private void releaseState(int stateCode) {
            // Menu and level states drop vines and then, like state 11, sprites and the scene.
            switch (stateCode) {
            case 4:
            case 7:
                clearVines();
                // falls through
            case 11:
                GameCanvas.resetSprites();
                GameCanvas.resetScene();
                break;
            }

            // Every state change drops all 20 scene images and the cached background and resets
            // the menu cursor, so a state must reload what it shows.
            for (int i = 0; i < 20; i++) {
                sceneImages[i] = null;
            }

            releaseBackground();
            menuCursor = 0;

            // Collects garbage and waits 500 ms so freed memory can be reclaimed before the next
            // state loads.
            sleepAfterGc(500);
        }

    	private void drawSplash() {
    		splash.draw(screenGraphics);
    	}

    /**
     * Black screen with string 20 centred and strings 21 and 22 at the bottom corners as soft-key
     * labels.
     */
    static void drawSoundPrompt() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
        GameCanvas.drawStringColor(GameCanvas.getString(20), screenGraphics, GameCanvas.designWidth >> 1, GameCanvas.screenHeight >> 1, 0xffffff, 17);
        GameCanvas.drawStringColor(GameCanvas.getString(21), screenGraphics, 2, GameCanvas.screenHeight - 2, 0xffffff, 36);
        GameCanvas.drawStringColor(GameCanvas.getString(22), screenGraphics, GameCanvas.designWidth - 2, GameCanvas.screenHeight - 2, 0xffffff, 40);
    }
        
    	// -----------------------------------------------------------------------
    	// title screen (state 3)
    	// -----------------------------------------------------------------------
        private void drawTitleScreen() {
            // White fill, then the backdrop image centred in the screen.
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
            
            short imgW = imageWidths[currentImageIndex];
            short imgH = imageHeights[currentImageIndex];

            GameCanvas.drawImageAnchored(
                (GameCanvas.designWidth - imgW) >> 1, 
                (GameCanvas.screenHeight - imgH) >> 1,
                imgW,
                imgH, 
                0, 
                0,
                sceneImages[currentImageIndex], 
                screenGraphics
            );

            // blinking prompt
            if (tickCounter % 20 < 15) {
                // The prompt shows while tickCounter % 20 is below 15, three quarters of each
                // 20-tick cycle.
                GameCanvas.drawOutlinedString(GameCanvas.getString(23), screenGraphics, GameCanvas.designWidth >> 1, GameCanvas.screenHeight - 40, 0xfeedb5, 0x774820, 17);
            }
            // Title image centred on the design width at titleY.
            GameCanvas.drawImageAt(GameCanvas.getImage(83), GameCanvas.designWidth >> 1, titleY, 17, screenGraphics);
        }

    	// -----------------------------------------------------------------------
    	// main menu (state 4)
    	// -----------------------------------------------------------------------
        private void drawMenu() {
            // Advances the cursor wobble once per drawn frame.
            blinkTick++; // animated cursor
            if (blinkTick > 4) {
                blinkTick = 0;
            }

            GfxUtil.resetClip(screenGraphics);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
            short imgW = imageWidths[currentImageIndex];
            short imgH = imageHeights[currentImageIndex];

            GameCanvas.drawImageAnchored(
                    (GameCanvas.designWidth - imgW) >> 1, 
                    (GameCanvas.screenHeight - imgH) >> 1,
                    imgW,
                    imgH, 
                    0, 
                    0,
                    sceneImages[currentImageIndex], 
                    screenGraphics
            );

            // Main row: the label strip for the current entry is cut from image 64 at y =
            // menuCursor * rowHeight, so entry 5 uses y 85.
            if ( subState == 0) {
                canvas.drawMainSprites(); 
		        int barY = GameCanvas.screenHeight - 44; 
            	GameCanvas.drawImageAnchored(
                    (GameCanvas.designWidth - GameCanvas.getImageWidth(64)) >> 1, 
            		barY, 
                    GameCanvas.getImageWidth(64),
                    rowHeight, 
                    0, 
                    menuCursor * rowHeight, 
                    GameCanvas.getImage(64), 
            		screenGraphics
            	);
                return;

            } else if ( subState == 2) {
                // Level list screen.
                GameCanvas.drawImageAt(GameCanvas.getImage(83), GameCanvas.designWidth >> 1, titleY, 17, screenGraphics);
                 
                GfxUtil.resetClip(screenGraphics);
                drawSoftKeys(GameCanvas.getString(12), GameCanvas.getString(13));

                int i = 0, plateH = GameCanvas.getImageHeight(86);
                int menuItemH;

                // Shows highestStage + 1 rows, at most 4; the panel is one plate taller than the
                // rows. Example: highestStage 1 gives 2 rows on a 3-plate panel.
                if (highestStage + 1 < 4) {
                    menuItemH = (highestStage + 1 + 1) * plateH;
                    this.visibleRows = highestStage + 1;
                } else {
                    this.visibleRows = 4;
                    menuItemH = (this.visibleRows + 1) * plateH;
                }

                // Centres the panel in the space between the bottom of the title image and the
                // bottom of the screen.
                int menuStartY = titleY + GameCanvas.getImageHeight(83) + (GameCanvas.screenHeight - menuItemH - titleY - GameCanvas.getImageHeight(83)) / 2;

                drawPanel(screenGraphics, menuStartY, menuItemH);
                menuStartY += (plateH >> 1);
                for (i = 0; i < this.visibleRows; i++) {  
                    // Cursor arrows flank the selected plate; the left one is drawn with a
                    // transform argument of 1, the right one without.
                    if (i == selectedRow) {
                        GameCanvas.drawImageAt(GameCanvas.getImage(71), (GameCanvas.designWidth >> 1) + GameCanvas.getImageWidth(86) / 2 + blinkTick, menuStartY + i * plateH + 2, 20, screenGraphics);
                        GameCanvas.drawImageRegion(GameCanvas.designWidth / 2 - GameCanvas.getImageWidth(86) / 2 - GameCanvas.getImageWidth(71) - blinkTick, menuStartY + i * plateH + 2, GameCanvas.getImageWidth(71), GameCanvas.getImageHeight(71), 0, 0, GameCanvas.getImage(71), screenGraphics, 1);
                    }

                    GfxUtil.resetClip(screenGraphics);
                    GameCanvas.drawImageAt(GameCanvas.getImage(86), (GameCanvas.designWidth >> 1), menuStartY + i * plateH, 17, screenGraphics);
                    // Every row uses label strip 10 of image 64; the level number is drawn over
                    // it.
                    GameCanvas.drawImageAnchored(GameCanvas.designWidth - (GameCanvas.getImageWidth(64)) >> 1, menuStartY + i * plateH + 4, GameCanvas.getImageWidth(64), rowHeight, 0, 10 * rowHeight, GameCanvas.getImage(64), screenGraphics);

                    //画关卡角标
                    if (!(scrollOffset + i > 9)) {
                        // Image 70 holds 10 cells; levels 0 to 9 draw cell (scrollOffset + i).
                        // Higher levels draw cell 9 on the left and cell (index % 10) on the
                        // right.
                        GameCanvas.drawImageAnchored((GameCanvas.designWidth >> 1) - 8, menuStartY + i * plateH + 5, GameCanvas.getImageWidth(70)/10, GameCanvas.getImageHeight(70), (scrollOffset + i) * (GameCanvas.getImageWidth(70)/10), 0, GameCanvas.getImage(70), screenGraphics);
                    } else {
                        GameCanvas.drawImageAnchored((GameCanvas.designWidth >> 1) - 8 - 8, menuStartY + i * plateH + 5, GameCanvas.getImageWidth(70)/10, GameCanvas.getImageHeight(70), 9 * (GameCanvas.getImageWidth(70)/10), 0, GameCanvas.getImage(70), screenGraphics);
                        GameCanvas.drawImageAnchored((GameCanvas.designWidth >> 1) - 8 + 8, menuStartY + i * plateH + 5, GameCanvas.getImageWidth(70)/10, GameCanvas.getImageHeight(70), ((scrollOffset + i) % 10) * (GameCanvas.getImageWidth(70)/10), 0, GameCanvas.getImage(70), screenGraphics);
                    }
                    GfxUtil.resetClip(screenGraphics);
                }
                
                return;
            }

            // exit screen
            if (subState == 3) {
                // Exit screen: black fill, soft keys, the exit image and three info lines centred
                // around the middle.
                GfxUtil.resetClip(screenGraphics);
                GameCanvas.fillRectColor(screenGraphics, 0, 0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
                drawSoftKeys(Strings.buttonLabels[0], Strings.buttonLabels[1]);

                // The exit image is loaded on first display and kept; a failed load only prints
                // the stack trace.
                if(exitImage == null) {
                    try {
                        exitImage = Image.createImage("/exit.png");
                    } catch ( IOException e ) {
                        e.printStackTrace();
                    }
                }

                GameCanvas.drawImageAt(exitImage, GameCanvas.designWidth >> 1, GameCanvas.screenHeight >> 1, 3, screenGraphics);

                GfxUtil.resetClip(screenGraphics);

                GameCanvas.drawStringColor(Strings.infoMessages[1], screenGraphics, GameCanvas.designWidth >> 1, (GameCanvas.screenHeight >> 1) - 25, 0xffffff, 17);
                GameCanvas.drawStringColor(Strings.infoMessages[2], screenGraphics, GameCanvas.designWidth >> 1, (GameCanvas.screenHeight >> 1) + 00, 0xffffff, 17);
                GameCanvas.drawStringColor(Strings.infoMessages[3], screenGraphics, GameCanvas.designWidth >> 1, (GameCanvas.screenHeight >> 1) + 25, 0xffffff, 17);
                return;
            }

            // An opened entry (subState 1) draws the title and a panel sized for the entry.
            GameCanvas.drawImageAt(GameCanvas.getImage(83), GameCanvas.designWidth >> 1, titleY, 17, screenGraphics);

            int panelHeight = GameCanvas.designHeight;
            // Short entries use a 60-pixel panel; text entries use the full design height, and
            // entry 7 centres its panel on the screen.
            if (menuCursor == 1 || menuCursor == 4 || menuCursor == 5 || menuCursor == 0) {
                panelHeight = 60;
            }
            int panelTopY = titleY + GameCanvas.getImageHeight(83) + (GameCanvas.screenHeight - panelHeight - titleY - GameCanvas.getImageHeight(83)) / 2;
            if (menuCursor == 7) {
                panelTopY = (GameCanvas.screenHeight - panelHeight) >> 1;
            }

            // Entries 5 and 1 draw their own panel sized to their plates, so the generic one is
            // skipped.
            if ((menuCursor != 5) && (menuCursor != 1)) {
                drawPanel(screenGraphics, panelTopY, panelHeight);
            }

            // panelTopY now marks the first text line, 10 pixels inside the panel.
            int itemsPage = itemsPerPageShort;
            panelTopY = panelTopY + 10;

            GfxUtil.resetClip(screenGraphics);

            switch (menuCursor) {
            // new game confirmation
            case 0:
                // New-game confirmation prompt, 20 pixels below the panel top.
                drawSoftKeys(GameCanvas.getString(21), GameCanvas.getString(22));
                panelTopY = panelTopY + 10;
                GameCanvas.drawOutlinedString( Strings.prompt, screenGraphics, GameCanvas.designWidth >> 1, panelTopY, 0xffffff, 0, 17);
                break;
            //sound setting
            case 1: {
                // Sound setting: a three-plate panel with the label in row 0 and the state in row
                // 1 (strip 8 when on, 9 when off), with the cursor on row 1.
                drawSoftKeys(GameCanvas.getString(12), GameCanvas.getString(13));

                int plateH = GameCanvas.getImageHeight(86);
                int menuItemH = 3 * plateH;
                int menuStartY = titleY + GameCanvas.getImageHeight(83) + (GameCanvas.screenHeight - menuItemH - titleY - GameCanvas.getImageHeight(83)) / 2;

                drawPanel(screenGraphics, menuStartY, menuItemH);

                menuStartY += (plateH >> 1);
                GameCanvas.drawImageAt( GameCanvas.getImage(86), (GameCanvas.designWidth >> 1), menuStartY + 0 * plateH, 17, screenGraphics);
                GameCanvas.drawImageAt( GameCanvas.getImage(86), (GameCanvas.designWidth >> 1), menuStartY + 1 * plateH, 17, screenGraphics);

                GameCanvas.drawImageAnchored((GameCanvas.designWidth - (GameCanvas.getImageWidth(64))) >> 1, menuStartY + 0 * plateH + 4, GameCanvas.getImageWidth(64), rowHeight, 0, 1 * rowHeight, GameCanvas.getImage(64), screenGraphics);
                GameCanvas.drawImageAnchored((GameCanvas.designWidth - (GameCanvas.getImageWidth(64))) >> 1, menuStartY + 1 * plateH + 4, GameCanvas.getImageWidth(64), rowHeight, 0, (SoundManager.isEnabled() ? 8 : 9) * rowHeight, GameCanvas.getImage(64), screenGraphics);
                GfxUtil.resetClip(screenGraphics);
                
		        // cursor arrows on the sound row
		        GameCanvas.drawImageAt(GameCanvas.getImage(71), (GameCanvas.designWidth >> 1) + GameCanvas.getImageWidth(86) / 2 + blinkTick, menuStartY + 1 * plateH + 2, 20, screenGraphics);
		        GameCanvas.drawImageRegion(GameCanvas.designWidth / 2 - GameCanvas.getImageWidth(86) / 2 - GameCanvas.getImageWidth(71) - blinkTick, menuStartY + 1 * plateH + 2, GameCanvas.getImageWidth(71), GameCanvas.getImageHeight(71), 0, 0, GameCanvas.getImage(71), screenGraphics, 1);
                break;
            }

            // paged texts
            case 3:
            // Text entries: the heading is string 3 for entry 3 and string 2 for entry 2; the left
            // soft key only appears when there are more pages.
            case 2: {
                drawSoftKeys(null, GameCanvas.getString(13));
                if (menuCursor == 3) {
                    GameCanvas.drawOutlinedString(GameCanvas.getString(3), screenGraphics, GameCanvas.designWidth >> 1, panelTopY, 0xffffff, 0, 17);
                } else {
                    GameCanvas.drawOutlinedString(GameCanvas.getString(2), screenGraphics, GameCanvas.designWidth >> 1, panelTopY, 0xffffff, 0, 17);
                }

                if (hasMultiplePages) {
                    drawSoftKeys(GameCanvas.getString(24), null);
                }

                panelTopY = panelTopY + 10;
                int fontH = GameCanvas.fontHeight;
                int index = 0;
				
                if(pageTexts != null) {
                    // Full pages draw itemsPage lines and the last page draws the remainder.
                    // Example: 12 lines at 5 per page draw pages 0 and 1 in full and 2 lines on
                    // page 2; rows are 23 pixels apart.
                    if((pageIndex) < ((pageTexts.length) / itemsPage)) {
                        for (index = 0 + (pageIndex) * itemsPage; index < 0 + (pageIndex) * itemsPage + itemsPage; index++) {
                            GameCanvas.drawOutlinedString( pageTexts[index], screenGraphics, (GameCanvas.designWidth >> 1) - (GameCanvas.panelWidth / 2) + 10, panelTopY + (index - (pageIndex) * itemsPage) * 23 + fontH, 0xffffff, 0, 20);
                        }
                    } else {  
                        for (index = 0 + (pageIndex) * itemsPage; index < 0 + (pageIndex) * itemsPage + (pageTexts.length) % itemsPage; index++) {
                            GameCanvas.drawOutlinedString( pageTexts[index], screenGraphics, (GameCanvas.designWidth >> 1) - (GameCanvas.panelWidth / 2) + 10, panelTopY + (index - (pageIndex) * itemsPage) * 23 + fontH, 0xffffff, 0, 20);
                        }
                    }
                }
                break;
            }

            // Exit question: string 15 under the soft keys.
            case 4:
                panelTopY = panelTopY + 10;
                drawSoftKeys(GameCanvas.getString(12), GameCanvas.getString(13));
                GameCanvas.drawOutlinedString(GameCanvas.getString(15), screenGraphics, GameCanvas.designWidth >> 1, panelTopY, 0xffffff, 0, 17);
                break;

            // continue / choose level
            case 5: {
                // Continue or choose: two plates with strips 5 and 6, the cursor on the one at
                // menuPhase.
                drawSoftKeys(GameCanvas.getString(12), GameCanvas.getString(13));
                int menuItemH;

                int plateH = GameCanvas.getImageHeight(86);

        	    menuItemH = 3 * plateH;
                this.visibleRows = highestStage + 1;
                int menuStartY = titleY + GameCanvas.getImageHeight(83) + (GameCanvas.screenHeight - menuItemH - titleY - GameCanvas.getImageHeight(83)) / 2;

                drawPanel(screenGraphics, menuStartY, menuItemH);
                menuStartY += (plateH >> 1);
                for (int i = 0; i < 2; i++) {  
			        if (i == menuPhase) {
                        GameCanvas.drawImageAt(GameCanvas.getImage(71), (GameCanvas.designWidth >> 1) + GameCanvas.getImageWidth(86) / 2 + blinkTick, menuStartY + i * plateH + 2, 20, screenGraphics);
                        GameCanvas.drawImageRegion(GameCanvas.designWidth / 2 - GameCanvas.getImageWidth(86) / 2 - GameCanvas.getImageWidth(71) - blinkTick, menuStartY + i * plateH + 2, GameCanvas.getImageWidth(71), GameCanvas.getImageHeight(71), 0, 0, GameCanvas.getImage(71), screenGraphics, 1);
                    }
                    GfxUtil.resetClip(screenGraphics);
                    GameCanvas.drawImageAt(GameCanvas.getImage(86), (GameCanvas.designWidth >> 1), menuStartY + i * plateH, 17, screenGraphics);
                    GameCanvas.drawImageAnchored(GameCanvas.designWidth - (GameCanvas.getImageWidth(64)) >> 1, menuStartY + i * plateH + 4, GameCanvas.getImageWidth(64), rowHeight, 0, (5 + i) * rowHeight, GameCanvas.getImage(64), screenGraphics);

                    GfxUtil.resetClip(screenGraphics);
			    }
                break;
            }

            // more games text
            case 7:
                // Info text is drawn from the message box, offset 10 pixels into the centred
                // panel.
                drawSoftKeys(GameCanvas.getString(21), GameCanvas.getString(22));
                messageBox.draw(screenGraphics, ((GameCanvas.designWidth - GameCanvas.panelWidth) >> 1) + 10, (GameCanvas.screenHeight >> 1) - (GameCanvas.designHeight >> 1) + 10, scrollPosY, scrollPosY + messageHeight, false);
                break;
            }
        }

        /**
         * The flag is set before the request; a failed request is only printed.
         */
        private void openMoreGames() {
            moreGamesOpened = true;
            try {
                GameCanvas.midlet.platformRequest(moreGamesUrl);
            } catch (Exception ex) {
                System.out.println("ERROR requesting Moregames' URL");
            }
        }

	// -----------------------------------------------------------------------
	// soft key labels
	// -----------------------------------------------------------------------
        private static void drawSoftKeys(final String softkey1, final String softkey2) {
            // A null label leaves its corner empty.
            if (softkey1 != null) {
                GameCanvas.drawOutlinedString(softkey1, screenGraphics, 2, GameCanvas.screenHeight - 2, 0xffffff, 0, 36); // bottom left
            }
            if (softkey2 != null) {
                GameCanvas.drawOutlinedString(softkey2, screenGraphics, GameCanvas.designWidth - 2, GameCanvas.screenHeight - 2, 0xffffff, 0, 40); // bottom right
            }
        }

	// tiled panel with a frame
        private void drawPanel(Graphics g, int y, int height) {
            // Clips to the panel so the tiles drawn past its edge are cut off.
            GameCanvas.setClipRect(g, (GameCanvas.designWidth - GameCanvas.panelWidth) >> 1, y, GameCanvas.panelWidth, height);

            // One extra tile in each direction covers the remainder. Example: a 200-pixel panel
            // with 16-pixel tiles draws 13 columns, 208 pixels, clipped to 200.
            for (int i = 0; i < (GameCanvas.panelWidth / tileImage.getWidth()) + 1; i++) {
                for (int j = 0; j < (height / tileImage.getHeight()) + 1; j++) {
                    GameCanvas.drawImageAt(tileImage, ((GameCanvas.designWidth - GameCanvas.panelWidth) >> 1) + i * tileImage.getWidth(), y + j * tileImage.getHeight(), 0, g);
                }
            }

            // Needs tileImage and a frame image in sceneImages[focusImageIndex]; both exist only
            // after the menu has loaded.
            GfxUtil.drawFramedBox(g, sceneImages[focusImageIndex], (GameCanvas.designWidth - GameCanvas.panelWidth) >> 1, y, GameCanvas.panelWidth, height);
            GfxUtil.resetClip(g);
        }

    	// -----------------------------------------------------------------------
    	// painting of the current state
    	// -----------------------------------------------------------------------
        public final void draw() {
            // Painting per state; states without a case draw nothing.
            switch (state) {
            case 0:
                drawSplash();
                return;

            case 1:
                drawSoundPrompt();
                return;
            
            case 2:
                // The loading into splash state 0 shows no bar.
                if ( nextState == 0) {
                    return;
                }
                drawLoadingBar();
                return;
            
            case 3:
                drawTitleScreen();
                return;

            case 4:
                drawMenu();
                return;

            // in-game level
            case 7:
                // Level order matters: background, map, vines, sprites, particles, status bars,
                // overlay sprites and footer, then messages, fade, dialog, and last the slide
                // bars, which cover everything.
                drawBackground(screenGraphics);

                TileMap.paintMap(screenGraphics);

                for (int i = 0; i < vineCount; i++) {
                    vines[i].render(screenGraphics);
                }
                canvas.drawMainSprites(); 

                drawParticles(screenGraphics);
                drawStatusBars(screenGraphics);
                canvas.drawOverlaySprites();

                drawHudFooter(screenGraphics);
                if (showOverlay) {
                    GfxUtil.resetClip(screenGraphics);

                    // The bottom bar keeps the level visible; the centre box repaints the
                    // background first, hiding the level behind the text.
                    if (showBottomBar) {
                        drawBottomBar(screenGraphics);

                        messageBox.draw(screenGraphics, 13, GameCanvas.screenHeight - bottomBarHeight + bottomBarPad, scrollPosY, scrollPosY + messageHeight, true);

                    } else if (showCenterBox) {
                        drawBackground(screenGraphics);

                        messageBox.draw(screenGraphics,  5, (GameCanvas.screenHeight >> 1) - bottomBarHeight , scrollPosY, scrollPosY + messageHeight, true);
                        drawSoftKeys(null, Strings.buttonLabels[2]);
                    }
                }

                // fade in / out
                if (fadingOut) {
                    // Rises by one per frame until it holds at 19: at 18 the step is min(1, 1) =
                    // 1, at 19 it is min(1, 0) = 0.
                    fadeLevel += Math.min(1, 20 - fadeLevel-1);
                    AlphaTiles.fillAlphaArea(screenGraphics, fadeLevel, 0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
                } else if (fadeLevel > 0) {
                    // Without a fade-out, any remaining darkness fades back by one step per frame.
                    fadeLevel--;
                    AlphaTiles.fillAlphaArea(screenGraphics, fadeLevel, 0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
                }

                if (dialogOpen) {
                    drawDialog(screenGraphics);
                }

                // Slide bars are drawn last so they sit over the dialog.
                drawSlide();

                GfxUtil.resetClip(screenGraphics);
                screenGraphics.setColor(0xffffff);
                if ( debugMode) {
                    screenGraphics.drawString("test", GameCanvas.designWidth, 0, 24);
                }
                return;
            }
        }

    	// -----------------------------------------------------------------------
    	// falling particles, only in scenes above 11
    	// -----------------------------------------------------------------------
        private void drawParticles(Graphics g) {
            // Scenes 0 to 11 show no particles.
            if ( sceneId >= 0 && sceneId <= 5) {
                return;
            }

            if ( sceneId >= 6 && sceneId <= 8) {
                return;
            }

            if ( sceneId >= 9 && sceneId <= 11) {
                return;
            }

            // Builds 100 particles once per load, in world coordinates (camera added) so they move
            // with the map.
            if (particles == null) {
                particles = new int[100][4];

                for (int i = 0; i < 100; i++) {
                    particles[i][0] = GfxUtil.randomInt(0, GameCanvas.designWidth) + TileMap.cameraX;  // x

                    // Side 0 spreads particles over the screen; side 1 puts them up to a screen
                    // width to the left, other values up to a screen width to the right.
                    int side = GfxUtil.randomInt(0, 2);

                    if ( side == 0) {
                        particles[i][1] = GfxUtil.randomInt(0, GameCanvas.screenHeight) + TileMap.cameraY;
                    } else if ( side == 1) {
                        particles[i][0] = GfxUtil.randomInt(-GameCanvas.designWidth, 0) + TileMap.cameraX;
                        particles[i][1] = GfxUtil.randomInt(0, GameCanvas.screenHeight) + TileMap.cameraY;
                    } else {
                        particles[i][0] = GfxUtil.randomInt( GameCanvas.designWidth,  2 * GameCanvas.designWidth - 5) + TileMap.cameraX;
                        particles[i][1] = GfxUtil.randomInt(0, GameCanvas.screenHeight) + TileMap.cameraY;
                    }

                    particles[i][2] = GfxUtil.randomInt(1, 4);   // speed
                    particles[i][3] = GfxUtil.randomInt(0, 2);   // type
                }
            }

            for (int i = 0; i < 100; i++) {
                // Each frame a particle falls by its speed.
                particles[i][1] = particles[i][1] + particles[i][2];

                // Respawns a particle once it is more than one and a half screens below the camera
                // top. Example: height 320 respawns past 480.
                if ((particles[i][1] - TileMap.cameraY) > GameCanvas.screenHeight + (GameCanvas.screenHeight / 2)) {
                    particles[i][0] = GfxUtil.randomInt(0, GameCanvas.designWidth) + TileMap.cameraX;

                    int side = GfxUtil.randomInt(0, 2);

                    if ( side == 0) {
                        // Respawned side-0 particles restart at the camera top; the others get a
                        // new random height.
                        particles[i][1] = (TileMap.cameraY);
                    } else if ( side == 1) {
                        particles[i][0] = GfxUtil.randomInt(-GameCanvas.designWidth, 0) + TileMap.cameraX;
                        particles[i][1] = GfxUtil.randomInt(0, GameCanvas.screenHeight) + TileMap.cameraY;
                    } else {
                        particles[i][0] = GfxUtil.randomInt( GameCanvas.designWidth, 2 * GameCanvas.designWidth - 5) + TileMap.cameraX;
                        particles[i][1] = GfxUtil.randomInt(0, GameCanvas.screenHeight) + TileMap.cameraY;
                    }

                    particles[i][2] = GfxUtil.randomInt(1, 4);   // speed
                    particles[i][3] = GfxUtil.randomInt(0, 2);   // type
                }

                // Image 73 holds three cells side by side; clipping to one cell and shifting by
                // type times the cell width shows only that particle's cell.
                GameCanvas.setClipRect(g, particles[i][0] - TileMap.cameraX, particles[i][1] - TileMap.cameraY, GameCanvas.getImageWidth(73) / 3, GameCanvas.getImageHeight(73));
                GameCanvas.drawImageAt( GameCanvas.getImage(73),
                         particles[i][0] - TileMap.cameraX - particles[i][3] * GameCanvas.getImageWidth(73) / 3, particles[i][1] - TileMap.cameraY, 20, g);
            }

            return;
        }

        public static void openOverlay() {
            // Hides every panel and clears GameCanvas.frozen, so game logic runs under the overlay.
            cinemaTick = 0;
            showOverlay = true;
            cinemaFrameIndex = 0;
            showCenterBox = false;
            showInfoPanel = false;
            showBottomBar = false;
            showTimer = false;
            playerStill = false;
            GameCanvas.frozen = false;
            overlayAnim = 0;
        }

    	// -----------------------------------------------------------------------
    	// 消息bar
    	// -----------------------------------------------------------------------

        public static void showBottomMessage(int faceId, String text) {
            // Starts the bottom message bar: the text is set into the message box and scrolled to
            // the top.
            messageFace = faceId;
            GameCanvas.initFont(bottomBarHeight);

            scrollPosY = 0;
            messageBox.clear();
            messageBox.setText(text);
            // 40 pixels narrower than the screen to leave room for the face icon.
            messageBox.setWidth(GameCanvas.designWidth - 10 - 30);
            messageBox.setPosition(0, messageHeight);
            showBottomBar = true;
            // Restarts the icon's slide-in.
            bottomBarAnim = 0;
        }

        public static void showCenterMessage(String text) {
            messageFace = 0;
            // Centre box: twice the bar height, the full width less 10 pixels, and face 0.
            GameCanvas.initFont(2 * bottomBarHeight);

            scrollPosY = 0;
            messageBox.clear();
            messageBox.setText(text);
            messageBox.setWidth(GameCanvas.designWidth - 10);
            messageBox.setPosition(0, messageHeight);
            showCenterBox = true;
            bottomBarAnim = 0;
        }

        /**
         * Prepares the menu's info text, wrapped to the panel width minus 20 to fit where drawMenu
         * draws it.
         */
        private static void setupMessageText(String text) {
            GameCanvas.initFont(GameCanvas.designHeight);

            scrollPosY = 0;
            messageBox.clear();
            messageBox.setText(text);
            messageBox.setWidth(GameCanvas.panelWidth - 20);
            messageBox.setPosition(0, messageHeight);
            bottomBarAnim = 0;
        }

        /**
         * Hides every panel and ends the overlay; GameCanvas.frozen is left as it is.
         */
        public static void closeOverlay() {
            showBottomBar = false;
            playerStill = false;
            showTimer = false;
            showInfoPanel = false;
            showCenterBox = false;
            overlayAnim = 0;
            showOverlay = false;
        }

	// -----------------------------------------------------------------------
	// bottom message bar
	// -----------------------------------------------------------------------

        private static void drawBottomBar(Graphics g) {
            // Tiles image 81 across the bottom bar and places image 52 at its right edge (anchor
            // 10 is RIGHT | VCENTER).
            GfxUtil.drawTiledPanel(g, 
                        GameCanvas.getImage(81), 
                        0, 
                        GameCanvas.screenHeight - bottomBarHeight, 
                        GameCanvas.designWidth,
                        bottomBarHeight);

            GameCanvas.drawImageAt( GameCanvas.getImage(52), GameCanvas.designWidth, GameCanvas.screenHeight - (bottomBarHeight >> 1), 10, g);

                // slides the icon in
                bottomBarAnim = GfxUtil.moveTowards(bottomBarAnim, GameCanvas.getImageWidth(65), 2, 4, 8);

                // The icon's x is its negative width plus bottomBarAnim, so it slides in from the
                // left edge until fully shown.
                if (messageFace == 0) {
                    GameCanvas.drawImageAt( GameCanvas.getImage(65), -GameCanvas.getImageWidth(65) + bottomBarAnim, GameCanvas.screenHeight - bottomBarHeight + 5, 36, g);
                }

                // Speaker name from Strings.optionLabels, right-aligned at the bar's top.
                GameCanvas.drawOutlinedString(Strings.optionLabels[messageFace], g, GameCanvas.designWidth - 4, GameCanvas.screenHeight - bottomBarHeight + 5, 0xfeedb5, 0x774820, 40);
            }

    	// -----------------------------------------------------------------------
    	// 背景图
    	// -----------------------------------------------------------------------
            private static void drawBackground(Graphics g) {
                // Black fill, then a backdrop chosen by sceneId: 0 to 5 image 40, 6 to 8 image 49,
                // 9 to 11 image 50, any other id image 51.
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);

            if (sceneId >= 0 && sceneId <= 5) {
                g.drawImage(GameCanvas.getImage(40), 0, 0, 0);
                } else if ( sceneId >= 6 && sceneId <= 8) {
                    g.drawImage(GameCanvas.getImage(49), 0, 0, 0);
                } else if ( sceneId >= 9 && sceneId <= 11) {
                    g.drawImage(GameCanvas.getImage(50), 0, 0, 0);
            } else {
                g.drawImage(GameCanvas.getImage(51), 0, 0, 0);
            }
        }

        /**
         * Stored as a byte, so level indices above 127 wrap negative.
         */
        private static void setSceneId(int index) {
            sceneId = (byte) index;
        }

            /**
             * Only writes the flag when it is set.
             */
            private static void clearPaused() {
                if (!GameCanvas.paused) {
                    return;
                }

                GameCanvas.paused = false;
            }

    	/**
    	 * Freezes level logic; tick() skips sprite activation while the flag is set.
    	 */
    	private static void setFrozen() {
        	if (GameCanvas.frozen) {
            	return;
        	}
        	GameCanvas.frozen = true;
    	}

    	/**
    	 * Lets level logic run again.
    	 */
    	public static void clearFrozen() {
        	if (!GameCanvas.frozen) {
            	return;
        	}

        	GameCanvas.frozen = false;
    	}

	// -----------------------------------------------------------------------
	// logic step
	// -----------------------------------------------------------------------

    	public final void tick() {
        	// Queued sounds are flushed first, so they play even on a paused tick.
        	flushSoundQueue();

        	// A paused tick changes nothing and leaves the counters unchanged.
        	if (GameCanvas.paused) {
            	return;
        	}

        	switch (state) {
        	case 2:
        	    // Sprites keep animating during loads into a level.
        	    loadNextFrame();
        	    if (nextState == 7) {
        	        GameCanvas.updateSprites();
        	    }
        	    break;

        	case 4:
        	    GameCanvas.updateSprites(); 
        	    break;

        	case 7:
        	    // Game logic runs only while GameCanvas.frozen is false. openDialog sets it, so the
        	    // level freezes under a dialog; openOverlay clears it again.
        	    if (!GameCanvas.frozen) {
        	        canvas.activateSprites();
        	    }

        	    // The slide counts down even while the level is frozen.
        	    updateSlide();

        	    if ( showOverlay) {
        	        canvas.playCinemaStep(); 
        	    }
        	    break;
        	}

        	// Counters advance once per unpaused tick, after the state's work.
        	tickCounter++;
        	frameBudget--;
        	pendingTicks--;
    }

	// -----------------------------------------------------------------------
	// dialog
	// -----------------------------------------------------------------------
        
        public static void openDialog(byte[] codes) {
            // The list is set before dialogOpen, so setMenuItems never skips a list left over
            // from an earlier dialog. The dialog actor is made once and respawned each time.
            setMenuItems(codes);
            dialogOpen = true;
            // Freezes level logic under the dialog.
            setFrozen();

            if (dialog == null) {
                dialog = new Actor(canvas);
            }

            // Places the dialog actor at the screen centre with animation 42.
            dialog.init(42, 0, GameCanvas.designWidth >> 1, GameCanvas.screenHeight >> 1, false);
        }

        /**
         * -1 in both coordinates marks that no touch is active.
         */
        private static void resetTouch() {
            lastTouchX = -1;
            lastTouchY = -1;
        }

        private static void setMenuItems(byte[] items) {
            // Reopening the same list while the dialog is open would reset the cursor, so it is
            // skipped.
            if (dialogOpen && items == currentItems) {
                return;
            }

            if (!GameCanvas.keyInputEnabled) {
                GameCanvas.keyInputEnabled = true;
            }

            GameCanvas.clearKeys();
            // The last entry is the terminator, so pauseCodes with length 6 has 5 items.
            itemCount = items.length - 1;
            // Requires rowSpacing to be non-zero.
            visibleItemCount = Math.min(listAreaHeight / rowSpacing - 1, itemCount);
            listTopY = GameCanvas.centerY - (visibleItemCount >> 1) * rowSpacing;
            selectedIndex = 0;
            // The value kept is every item, so computeScrollOffset returns 0 and the list is never
            // scrolled.
            visibleItemCount = items.length - 1;
            // Centres the rows on the canvas centre, 10 pixels higher. Example: centerY 160,
            // rowSpacing 18 and 5 items give 160 - 36 - 10 = 114, then rows at 114, 132, 150, 168
            // and 186.
            listTopY = GameCanvas.centerY - (visibleItemCount >> 1) * rowSpacing - 10;
            firstVisibleIndex = computeScrollOffset(selectedIndex, visibleItemCount, itemCount);
            int y = listTopY;
            for (int i = 0; i < itemCount; i++) {
                itemY[i] = y;
                y += rowSpacing;
            }
            // The list becomes current only after its rows are laid out.
            loadMenuTitle(items);
            currentItems = items;
        }

        private static void loadMenuTitle(byte[] items) {
            byte  code = items[items.length - 1];

            // The (byte) 255 terminator reads as -1, so each list here returns early.
            if (code < 0) {
                return;
            }

            GameCanvas.getString(code);
        }

        private static int computeScrollOffset(int selectedIndex, int visibleItemCount, int itemCount) {
            // Keeps the selection centred in the window. Example: 10 items, 4 visible: selection 1
            // gives 0, selection 5 gives 3, selection 9 gives 6.
            if (visibleItemCount >= itemCount) {
                return 0;
            }

            if ((selectedIndex - (visibleItemCount >> 1)) <= 0) {
                return 0;
            }

            if ((selectedIndex + (visibleItemCount >> 1)) >= itemCount) {
                return itemCount - visibleItemCount;
            }

            return selectedIndex - (visibleItemCount >> 1);
        }

	// -----------------------------------------------------------------------
	// HUD footer and frame
	// -----------------------------------------------------------------------

        private static void drawHudFooter(Graphics g) {
            // Footer image 63 and string 11 are hidden while a dialog is open; image 72 is drawn
            // at the top-left in either case.
            if (!dialogOpen) {
                GameCanvas.drawImageRegion(0, GameCanvas.screenHeight - GameCanvas.getImageHeight(63),
                		     GameCanvas.getImageWidth(63), GameCanvas.getImageHeight(63), 0, 0, GameCanvas.getImage(63), g, 0);
                GfxUtil.resetClip(g);
                GameCanvas.drawOutlinedString( GameCanvas.getString(11), g, 4, GameCanvas.screenHeight - 4, 0xb5ac7d, 0x382113, 36);
            }
            GfxUtil.resetClip(g);
            GameCanvas.drawImageAt( GameCanvas.getImage(72), 0, 0, 0, g);
        }

	// -----------------------------------------------------------------------
	// energy / ammo / charge bars
	// -----------------------------------------------------------------------

    private static void drawStatusBars(Graphics g) {
    	// Three bar frames: the plates slide right by the Actor's level, capped by
    	// statBarMaxOffset.
    	GfxUtil.resetClip(g);
    	GameCanvas.drawImageAt(GameCanvas.getImage(59), 0, 0, 0, g);
    	GameCanvas.drawImageAt(GameCanvas.getImage(55), GameCanvas.getImageWidth(59) - GameCanvas.getImageWidth(55) + Math.min(statBarMaxOffset, Actor.energyLevel), 4, 0, g);
    	GameCanvas.drawImageAt(GameCanvas.getImage(55), GameCanvas.getImageWidth(59) - GameCanvas.getImageWidth(55) + Math.min(statBarMaxOffset, Actor.ammoLevel), 15, 0, g);
    	GameCanvas.drawImageAt(GameCanvas.getImage(55), GameCanvas.getImageWidth(59) - GameCanvas.getImageWidth(55) + Math.min(statBarMaxOffset, Actor.chargeLevel), 26, 0, g);
    	
    	// Fill width is (48 + level) times the fraction left, scaled by 10000 to keep integer
    	// precision. Example: energy 600 of 1200 at level 0 gives 5000, so 48 * 5000 / 10000 = 24
    	// pixels. The maximum values must be non-zero.
    	GameCanvas.setClipRect(g, statBarX, 7, (48 + Actor.energyLevel)*(Actor.energy * 10000/Actor.maxEnergy)/10000, 4);
    	GameCanvas.drawImageAt(GameCanvas.getImage(58), statBarX, 7, 0, g);
    	
    	// The ammo bar appears from stage stageTwoThreshold and the charge bar from
    	// stageThreeThreshold.
    	if (highestStage >= stageTwoThreshold) {
    		GameCanvas.setClipRect(g, statBarX, 18, (48 + Actor.ammoLevel)*(Actor.ammo * 10000/Actor.maxAmmo)/10000, 4);
    		GameCanvas.drawImageAt(GameCanvas.getImage(54), statBarX, 18, 0, g);
    	}
    	
    	if (highestStage >= stageThreeThreshold) {
        	GameCanvas.setClipRect(g, statBarX2, 29, (55 + Actor.chargeLevel)*(Actor.charge * 10000/Actor.maxCharge)/10000, 4);
    		GameCanvas.drawImageAt(GameCanvas.getImage(60), statBarX2, 29, 0, g);
    	}
    }
		

	// -----------------------------------------------------------------------
	// Dialog渲染
	// -----------------------------------------------------------------------
        private void drawDialog(Graphics g) {
            // The dialog actor is animated and drawn each frame; its contents only appear once it
            // reaches state 1.
            dialog.advanceFrame();
            dialog.draw(g, 0, 0);

            GfxUtil.resetClip(g);

            if (dialog.state == 1) {
                if (currentItems == pauseCodes) {
                    // Image 85 holds 12 equal cells; the unselected row i shows cell i and the
                    // selected row cell i + 6. Example: a 240-pixel image gives 20-pixel cells
                    // with rows 23 pixels apart.
                    int cellH = GameCanvas.getImageHeight(85) / 12;
                    int startY = (GameCanvas.screenHeight >> 1) - (3 * cellH + 15);

                    for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleItemCount; i++) {
                        if (i == selectedIndex) {
                            GameCanvas.drawImageAnchored((GameCanvas.designWidth - GameCanvas.getImageWidth(85)) >> 1, startY + selectedIndex * (cellH + 3) + 0, GameCanvas.getImageWidth(85), cellH, 0, (selectedIndex + 6) * cellH, GameCanvas.getImage(85), g);
                        } else {
                            GameCanvas.drawImageAnchored((GameCanvas.designWidth - GameCanvas.getImageWidth(85)) >> 1, startY + i * (cellH + 3) + 0, GameCanvas.getImageWidth(85), cellH, 0, (i) * cellH, GameCanvas.getImage(85), g);
                        }
                    }

                    GfxUtil.resetClip(g);

                } else if (currentItems == retryCodes) {
                    // Retry choices are drawn as text, the selected one in brighter colours.
                    for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleItemCount; i++) {
                        if (i == selectedIndex) {
                            GameCanvas.drawOutlinedString(GameCanvas.getString(currentItems[i]), g, GameCanvas.centerX, itemY[i], 0xfff6ca, 0x5e3720, 17);
                        } else {
                            GameCanvas.drawOutlinedString(GameCanvas.getString(currentItems[i]), g, GameCanvas.centerX, itemY[i], 0xb5ac7d, 0x382113, 17);
                        }
                    }
                } else if (currentItems == helpCodes) {
                    if(pageTexts != null) {
                        // Same page rule as the menu texts, but with itemsPerPage lines.
                        if((pageIndex) < ((pageTexts.length) / itemsPerPage)) {
                            for (int index = 0 + (pageIndex) * itemsPerPage; index < 0 + (pageIndex) * itemsPerPage + itemsPerPage; index++) {
                                GameCanvas.drawOutlinedString( pageTexts[index], g, (GameCanvas.designWidth >> 1) - 5, 4 + GameCanvas.centerY - listOffsetY +  (index - (pageIndex) * itemsPerPage) * 23 + 0, 0xb5ac7d, 0x382113, 17);
                            }
                        } else {  
                            for (int index = 0 + (pageIndex) * itemsPerPage; index < 0 + (pageIndex) * itemsPerPage + (pageTexts.length) % itemsPerPage; index++) {
                                GameCanvas.drawOutlinedString( pageTexts[index], g, (GameCanvas.designWidth >> 1) - 5, 4 + GameCanvas.centerY - listOffsetY +  (index - (pageIndex) * itemsPerPage) * 23 + 0, 0xb5ac7d, 0x382113, 17);
                            }
                        }
                    }

                    // page number
                    if (hasMultiplePages) {
                        int pageY = (GameCanvas.screenHeight >> 1) + listOffsetY;
                        // Page counter such as "2/3": the page count is (lines - 1) / itemsPerPage
                        // + 1, drawn centred above pageY (anchor 33 is HCENTER | BOTTOM).
                        GameCanvas.drawOutlinedString((pageIndex + 1) + "/" + ((pageTexts.length - 1) / itemsPerPage + 1), g, GameCanvas.designWidth >> 1, pageY +  0, 0xb5ac7d, 0x382113, 33);
                    }
                } else if (currentItems == soundCodes) {
                    // The sound list shows string 19 when sound is on and 18 when it is off.
                    GameCanvas.drawOutlinedString(GameCanvas.getString(SoundManager.isEnabled() ? 19 : 18), g, GameCanvas.centerX, itemY[0], 0xb5ac7d, 0x382113, 17);
                } else {
                    for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleItemCount; i++) {
                        GameCanvas.drawOutlinedString(GameCanvas.getString(currentItems[i]), g, GameCanvas.centerX, itemY[i] +  0, 0xb5ac7d, 0x382113, 17);
                    }
                }

                // Arrow images at the dialog's bottom corners; the retry list shows only the left
                // one.
                GameCanvas.drawImageAt(GameCanvas.getImage(62), (GameCanvas.designWidth >> 1) - arrowOffsetX, (GameCanvas.screenHeight >> 1) + listOffsetY +  0, 36, g);

                if (currentItems == retryCodes) {
                    return;
                }

                GameCanvas.drawImageAt(GameCanvas.getImage(61), (GameCanvas.designWidth >> 1) + arrowOffsetX, (GameCanvas.screenHeight >> 1) + listOffsetY +  0, 40, g);
            }
        }
    
	private void handlePauseInput() {
		// Cancel only clears the keys, so it does nothing else in the pause menu.
		if (GameCanvas.isKeyPressed(2)) {
			GameCanvas.clearKeys();
		}
		
		// Key 1 unfreezes, leaves the pause menu and restarts the current level through
		// changeLevel.
		if (GameCanvas.isKeyPressed(1)) {
			GameCanvas.clearKeys();
			clearFrozen();
            inPauseMenu = false;
            changeLevel(sceneId);
		}
	}	

	// -----------------------------------------------------------------------
	// sliding bars at level start
	// -----------------------------------------------------------------------
    private static void initSlide() {
        // Restarts the slide and takes the tile size from the horizontal bar image.
        slideTimer = 0;
        barLength = horizontalBarImage.getWidth();
        barThickness = horizontalBarImage.getHeight();
    }

    public static void setupSlide() {
        // Must run after initSlide, so that barLength and barThickness come from horizontalBarImage.
        slideLimit = slideTimer = GameCanvas.designWidth / 12;
        slideLimit = slideTimer = barThickness >> 1;
        
        int extraX = GameCanvas.designWidth % barLength == 0 ? 0 : 1;
        // barLength is also the length of the vertical bars (20 x 100 against 100 x 20). Counts
        // round up so the bars cover the whole width and height; example: a 240 px width with 100
        // px tiles gives 3 tiles.
        int extraY = GameCanvas.screenHeight % barLength == 0 ? 0 : 1;

        barsX = (GameCanvas.designWidth / barLength) + extraX;
        barsY = (GameCanvas.screenHeight / barLength) + extraY;
    }

    private static void drawSlide() {
        // Example: with barThickness 20 the limit is 10. At timer 5 the top bar is at y -10 and the
        // bottom one at screenHeight - 10.
        if (slideTimer > 0) {

            // Top and bottom rows of bars move in from outside the screen as slideTimer falls; the
            // bottom row is drawn with transform argument 2 and the side bars with 1.
            int posX = 0;
            for (int i = 0; i < barsX; i++) {
                screenGraphics.setClip(0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
                GameCanvas.drawImageAt(horizontalBarImage, posX, (slideTimer - slideLimit) << 1, 20, screenGraphics);
                GameCanvas.drawImageRegion(posX, GameCanvas.screenHeight - (slideTimer << 1), barLength, barThickness, 0, 0, horizontalBarImage, screenGraphics, 2);
                posX += barLength;
            }

            int posY = 0;
            for (int i = 0; i < barsY; i++) {
                screenGraphics.setClip(0, 0, GameCanvas.designWidth, GameCanvas.screenHeight);
                GameCanvas.drawImageAt(verticalBarImage, (slideTimer - slideLimit) << 1, posY, 20, screenGraphics);                
                GameCanvas.drawImageRegion(GameCanvas.designWidth - (slideTimer << 1), posY, barThickness, barLength, 0, 0, verticalBarImage, screenGraphics, 1);
                posY += barLength;
            }
        }
    }	

    /**
     * One step per level tick, stopping at zero.
     */
    private static void updateSlide() {
        if (slideTimer > 0) {
            slideTimer--;
        }
    }	

	// -----------------------------------------------------------------------
	// wraps a text string into pages
	// -----------------------------------------------------------------------
    private static void loadPageText(int key, int width) {
        // Wraps text string key to the width and starts at the first page.
        hasMultiplePages = false;
        pageIndex = 0;
        pageTexts = GfxUtil.wrapText( GameCanvas.getString(key), width);

        // More than one page when there are more than itemsPerPage lines; with 5 per page, 6 lines
        // are the first count to give two pages.
        if (((pageTexts.length - 1) / itemsPerPage) > 0) {
            hasMultiplePages = true;
        } else {
            hasMultiplePages = false;
        }
    }

    private static void loadPageTextWithPageSize(int key, int width, int itemsPage) {
        hasMultiplePages = false;
        pageIndex = 0;
        pageTexts = GfxUtil.wrapText( GameCanvas.getString(key), width);

        // Same rule with the given page size, which must be non-zero.
        if (((pageTexts.length - 1) / itemsPage) > 0) {
            hasMultiplePages = true;
        } else {
            hasMultiplePages = false;
        }
    }

    /**
     * Collects garbage and sleeps the calling thread; an interrupted sleep is only logged.
     */
    private static void sleepAfterGc(int millis) {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            GameCanvas.logMessage("releasePage  sleep error");
            ex.printStackTrace();
        }
    }

	// -----------------------------------------------------------------------
	// sound requests
	// -----------------------------------------------------------------------
    private static void restartLastSound() {
        // With sound on and a previous track recorded, replays it unless it is already playing,
        // using the loop count of the last queued request.
        if (SoundManager.isEnabled() && SoundManager.previousIndex > -1) {
            if (!SoundManager.isPlaying(SoundManager.previousIndex)) {
                queueSound(SoundManager.previousIndex, pendingParam);
            }

            // previousIndex is cleared even when the track was still playing.
            SoundManager.previousIndex = -1;
        }
    }

    private static void stopSoundPlayer() {
        SoundManager.stopCurrentPlayer();
    }

	/**
	 * Records a request for the next flushSoundQueue; a later request in the same tick replaces
	 * it, so queueSound(0) then queueSound(1) plays only sound 1.
	 */
	private static void queueSound(int index, int loopCount) {
        pendingFlags |= 2;
        pendingIndex = index;
        pendingParam = loopCount;
    }
	
	/**
	 * Plays the pending request, if any, and clears the queue.
	 */
	private static void flushSoundQueue() {
        if ((pendingFlags & 2) != 0) {
            SoundManager.playSound(pendingIndex, pendingParam);
        }

        pendingFlags = 0;
    }


    //////////////////////////////////////////////////////////////////////
    // 装载声音
    ///////////////////////////////////////////////////////////////////////
    private static void loadSounds() {
        // Creates the three sounds from the entries of /sound.bin; soundIds[0] below zero means
        // they are not loaded yet.
        SoundManager.setEnabled(soundEnabled);

        if (soundIds == null) {
            soundIds = new int[3];
            for (int j = 0; j < 3; j++) {
                soundIds[j] = -1;
            }
        }

        if (soundIds[0] < 0) {
            try {
                for (int j = 0; j < 3; j++) {
                    // Each entry is opened at its index and passed with its size to SoundManager;
                    // an exception stops the remaining entries.
                    InputStream in = GameCanvas.openResourceAt("/sound.bin", j);
                    int size = GameCanvas.getEntrySize(j);
                    soundIds[j] = SoundManager.createSound(j, in, size);
                    GameCanvas.closeStream(in);
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("load sound : ").append(e).toString());
            }
        }
        return;
    }

    // -----------------------------------------------------------------------
    //              RecordStore
    // -----------------------------------------------------------------------
    private static synchronized  void initRecordStore() {
        // Creates the store on first run with two empty records, which RMS numbers 1 and 2, so
        // hasRecord(1) reports no save until writeRecord fills record 1. Errors are ignored.
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore("lilisha_20110626", true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords == 0) {
                for (int idx = 0; idx < 2; idx++) {
                    recordStore.addRecord(null, 0, 0);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Fills energy, ammo and charge to their maximums.
     */
    public static void refillStats() {
        Actor.energy = Actor.maxEnergy;
        Actor.ammo = Actor.maxAmmo;
        Actor.charge = Actor.maxCharge;
    }


    private static synchronized  boolean hasRecord(int index) {
        boolean result = false;
        RecordStore recordStore = null;
        try {
            // Records start out empty, so a non-zero size means writeRecord has stored data there.
            // A missing store or record ID throws, and the result stays false; the store is closed
            // either way.
            recordStore = RecordStore.openRecordStore("lilisha_20110626", false);
            int len = recordStore.getRecordSize(index);
            result = len != 0;
        } catch (Exception e) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clears every unlock flag before a new game.
     */
    private static void clearUnlockFlags() {
        for (int idx = 0; idx < unlockFlags.length; idx++) {
            unlockFlags[idx] = false;
        }
    }

    /**
     * Only type 1 writes data: the length and bytes of saveData (one zero byte when it is null),
     * nine Actor ints, sceneId, the unlock flag count and flags, highestStage and maxLevel.
     * loadRecord reads them in the same order, so both must change together.
     */
    private static synchronized void writeRecord(int type) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("lilisha_20110626", true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            switch (type) {
            case 1:
                dataOutputStream.writeInt(saveData == null ? 0 : saveData.length);
                dataOutputStream.write( saveData == null ? new byte[]{0} : saveData );

                dataOutputStream.writeInt(Actor.energy);
                dataOutputStream.writeInt(Actor.ammo);
                dataOutputStream.writeInt(Actor.charge);

                dataOutputStream.writeInt(Actor.maxEnergy);
                dataOutputStream.writeInt(Actor.maxAmmo);
                dataOutputStream.writeInt(Actor.maxCharge);

                dataOutputStream.writeInt(Actor.energyLevel);
                dataOutputStream.writeInt(Actor.ammoLevel);
                dataOutputStream.writeInt(Actor.chargeLevel);

                dataOutputStream.writeByte(sceneId);

                dataOutputStream.writeInt(unlockFlags.length);
                for (int i = 0; i < unlockFlags.length; i++) {
                    dataOutputStream.writeBoolean(unlockFlags[i]);
                }
                dataOutputStream.writeByte(highestStage);
                dataOutputStream.writeByte(maxLevel);

                break;
            }

            byte[] recordBuf = byteArrayOutputStream.toByteArray();
            // setRecord overwrites the existing record of that id, which initRecordStore has
            // created; errors are printed and nothing is retried.
            recordStore.setRecord(type, recordBuf, 0, recordBuf.length);
            recordStore.closeRecordStore();
            recordStore = null;

            dataOutputStream.flush();
            dataOutputStream.close();
            dataOutputStream = null;

            byteArrayOutputStream.close();
            byteArrayOutputStream = null;

            recordBuf = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("writeRecord has error:").append(e).toString());
        }
    }

    // reads a saved record
    private static synchronized boolean loadRecord(int type) {
        // Returns true only when the record held data and was read through to the end.
        boolean result = false;

        try {
            // hasRecord opens and closes the store itself, so it runs before this method opens it.
            boolean present = hasRecord(type);
            RecordStore recordStore = RecordStore.openRecordStore("lilisha_20110626", false);
            if (present) {
                byte[] recordBuf = recordStore.getRecord(type);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordBuf);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                switch (type) {
                case 1:
                    int length;
                    // A zero length means the writer stored a single placeholder byte, which is
                    // skipped.
                    if ((length = dataInputStream.readInt()) > 0) {
                        saveData = new byte[length];
                        dataInputStream.read(saveData);
                    } else {
                        dataInputStream.readByte();
                    }

                    // sceneData
                    GameCanvas.sceneData = new byte[saveData.length];
                    for (int i = 0; i < GameCanvas.sceneData.length; i++) {
                        GameCanvas.sceneData[i] = saveData[i];
                    }

                    Actor.energy = dataInputStream.readInt();
                    Actor.ammo = dataInputStream.readInt();
                    Actor.charge = dataInputStream.readInt();

                    Actor.maxEnergy = dataInputStream.readInt();
                    Actor.maxAmmo = dataInputStream.readInt();
                    Actor.maxCharge = dataInputStream.readInt();

                    Actor.energyLevel = dataInputStream.readInt();
				    Actor.ammoLevel = dataInputStream.readInt();
				    Actor.chargeLevel = dataInputStream.readInt();

				    sceneId = dataInputStream.readByte();

				    // The flag array is rebuilt at the stored size.
				    unlockFlags = new boolean[dataInputStream.readInt()];
				    for (int i = 0; i < unlockFlags.length; i++) {
				        unlockFlags[i] = dataInputStream.readBoolean();
				    }
				    highestStage = dataInputStream.readByte();
				    maxLevel = dataInputStream.readByte();

                    break;
                }

                result = true;
                dataInputStream.close();
                dataInputStream = null;

                byteArrayInputStream = null;
                recordBuf = null;
                } else {
                    System.out.println(new StringBuffer().append("loadRecord has null!  type: ").append(type).toString());
                }

                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("type: ").append(type).toString());
                System.out.println(new StringBuffer().append("loadRecord has error:").append(e).toString());
            }
        return result;
        }

    /**
     * Enters the level through loading, then reads the save; loadRecord sets sceneId before the
     * loading ticks use it, and returnToMenu is set after changeState has cleared it.
     */
    public final void continueGame() {
    	changeState(7);
        loadRecord(1); // read game data
        returnToMenu = true;
    }

    /**
     * Saves after a level: sprite state is flushed into the scene data first so the copy below is
     * current.
     */
    public static void saveProgress() {
    	GameCanvas.flushSpriteState();

        // highestStage only rises while maxLevel always follows the current level. Example: after
        // level 5, replaying level 2 saves maxLevel 2 but keeps highestStage 5.
        if (highestStage <= sceneId) {
            highestStage = sceneId;
        }

        maxLevel = sceneId;
        saveData = new byte[GameCanvas.sceneData.length];

        System.arraycopy(GameCanvas.sceneData, 0, saveData, 0, GameCanvas.sceneData.length);

        // Written to record 1, the record the menu checks for a save.
        writeRecord(1);
        resetTouch();
    }

    /**
     * New-game defaults: no unlocks, maximums of 1200 energy, 20 ammo and 90 charge at level 0,
     * stage 0, then full stats.
     */
    private void resetProgress() {
        clearUnlockFlags();

        Actor.maxEnergy = 1200;
        Actor.maxAmmo = 20;
        Actor.maxCharge = 90;
        
        Actor.energyLevel = 0;
        Actor.ammoLevel = 0;
        Actor.chargeLevel = 0;
        
        highestStage = 0;
        refillStats();
    }
 }
