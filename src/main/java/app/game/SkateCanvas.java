/*
 * Runs a game on a 96 by 65 pixel area. The run() thread loops until gameState is 3; each pass
 * updates a state machine from the key-state bytes that keyPressed and keyReleased fill, then
 * calls repaint and serviceRepaints so paint draws the screen for the same gameState. During a run
 * (state 1), updateGame moves progress by speed and measured frame time and reads the slope,
 * segment and obstacle tables. updateCamera then sets the scroll target that updateScroll turns
 * into four off-screen tile buffers or a direct tile draw. Almost all state is static and shared
 * with GameLogic, GameMidlet and Sprite, and loadAssets creates the keyStates and images that
 * everything else reads.
 */
package app.game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas and implements Runnable, so one object owns painting, the key callbacks and
 * the game loop. The instance fields hold the scroll positions and a frame counter; everything
 * else is class-wide.
 */
public class SkateCanvas extends FullCanvas implements Runnable {
    /**
     * Prefix joined to every resource path that loadStoryText and loadImage open, so "/text.dat"
     * is looked up as "/a/res/text.dat".
     */
    static String resourcePath = "/a/res";
    static boolean freeTour;
    /**
     * Set by updateCamera for stages above 3: true in tile-map segments and while easing back into
     * an image segment. While true, updateGame lifts its 4 px per frame cap, and outside stage 4
     * it skips both the end-of-track test and obstacle handling.
     */
    static boolean autoRun;
    /**
     * Static screens in paint redraw only while this is true and clear it afterwards, so every
     * input branch in run() that changes what such a screen shows must set it again.
     */
    static boolean needsRepaint = true;
    /**
     * False until the stopped player at the end of a run has been handled; while false, reaching
     * the end condition in updateGame locks input. State 9 clears it before the next run.
     */
    static boolean endingRun = false;
    /**
     * While true, keyPressed drops every key and keyReleased skips GameLogic.release. updateGame
     * sets it when the end condition is first reached and clears it once the player has come to
     * rest.
     */
    static boolean inputLocked = false;
    static boolean goalMet;
    /**
     * Marks a run started through the story path (states 18 and 25). updateGame builds the ending
     * only while this is set, and a successful loadStoryText clears it, so the ending is set up a
     * single time.
     */
    static boolean pendingStory;
    static boolean musicOn;
    /**
     * When true, state 19 asks about resetting data instead of offering retry or continue. It is
     * set by new game when progress exists, or after the sixth level's sponsor count reaches 3.
     */
    static boolean confirmReset;
    /**
     * True while a run is paused, so the controls and quit screens return to the pause menu (state
     * 2) instead of the main menu (state 14).
     */
    static boolean canResume;
    static boolean needsReload;
    /**
     * True until the first story run of this session passes the level card; that run, like any
     * contest run, goes through the state-25 wait.
     */
    static boolean firstRun;
    static boolean resultReady = false;
    /**
     * Filled by loadStoryText for kind-3 entries. [0] is a spriteSet slot and [1] its frame, drawn
     * at the card's top right; [2] is a frame of spriteSet[33] and an index into cardOffsets; [3]
     * is the entry minus 17, which paint state 18 tests for non-zero.
     */
    static byte[] cardInfo = new byte[4];
    /**
     * Three rows of 17 values, one column per story entry 17 to 33 (column = entry - 17), copied
     * into cardInfo when loadStoryText picks a kind-3 entry.
     */
    static byte[][] cardTable = new byte[][]{
            {2, 8, 8, 4, 4, 4, 6, 6, 9, 9, 4, 5, 5, 5, 7, 7, 6},
            {2, 1, 1, 2, 2, 0, 3, 3, 0, 1, 0, 0, 4, 2, 2, 1, 1},
            {6, 8, 8, 0, 0, 1, 6, 6, 7, 7, 5, 3, 4, 2, 9, 10, 6}
    };
    /**
     * x shift subtracted from 3 when paint state 18 draws spriteSet[33], indexed by cardInfo[2].
     * Row 2 of cardTable holds 0 to 10, matching the 11 entries.
     */
    static byte[] cardOffsets = new byte[]{0, 0, 13, 1, 1, 6, 5, 34, 17, 6, 16};
    /**
     * Horizontal shift of the player sprite. It grows only after the end of the track outside
     * stage 4, and updateCamera subtracts it from the scroll x.
     */
    static byte trackOffset;
    /**
     * State number dispatched by both run() and paint; 3 ends the loop and the midlet.
     */
    static byte gameState;
    /**
     * Only [2] (level index 0 to 5, into sponsorNames, trickNames, starsEarned and bestScores) and
     * [3] (0 for the contest column, 1 for sponsor) are read in this class.
     */
    static byte[] selection = new byte[]{0, 0, 0, 0};
    static byte segmentIndex = 0;
    static byte textPos = 0;
    /**
     * Phase of a run. -2 is free play, and -7 is treated the same for jumps and startRun. 0 runs
     * the intro wipe, 1 and 2 type its dialog, and 3 waits for a key; -1 runs the ending sign and
     * wipe, 6 and 7 type the ending text, and 8 waits for a key that opens state 19.
     */
    static byte subState = 0;
    /**
     * Last value 0 to 5 drawn in drawChar during a run. A repeated draw is bumped to the next
     * value mod 6, so two picks in a row always differ.
     */
    static byte lastSlot = 0;
    /**
     * Pen x for drawChar, advanced by each glyph's width. Like textY it is a byte, so pen
     * coordinates must stay within -128 to 127.
     */
    static byte textX = 7;
    static byte textY = 14;
    /**
     * y of the '>' cursor in state 19: 34 marks the upper option and 46 the lower. run() compares
     * against these exact values and puts the cursor back to 34 after each choice.
     */
    static byte resetChoice = 34;
    /**
     * One byte per logical key: 0 idle, 1 newly pressed, 2 pressed again or held, -1 handled or
     * released. Handlers treat >= 1 as pressed and write -1 once they act. Slot 0 is filled by
     * KEY_NUM2 and -1, 1 by KEY_NUM8 and -2 (and KEY_NUM5 during a run), 2 by KEY_NUM4, 3 by
     * KEY_NUM6, 4, 6, 8 and 10 by KEY_NUM1, 3, 7 and 9, 11 by -6, and 13 by -7, KEY_NUM0 and
     * KEY_NUM5 outside a run.
     */
    static byte[] keyStates;
    /**
     * Stage whose data is already in memory. State 9 skips loading steps 1 to 5 when this equals
     * stageId, and the starting value -1 forces the first load.
     */
    static byte loadedLevel = -1;
    /**
     * Highlighted pause item 0 to 4, wrapping both ways in run() state 2, and the index into
     * pauseLabels.
     */
    static byte pauseIndex = 0;
    /**
     * Highlighted main-menu item 0 to 6. Item 1 (continue) is stepped over while hasNoStars() is
     * true.
     */
    static byte menuIndex = 0;
    /**
     * Item drawn last by paint state 14; starting at -1 makes the first menu paint draw even
     * without needsRepaint.
     */
    static byte lastMenuIndex = -1;
    /**
     * Always 7 or 8. menuLabels[soundOption] is the " off"/" on" suffix of the menu's sound item,
     * and pauseLabels[soundOption - 2] gives the same suffix in the pause menu.
     */
    static byte soundOption = 8;
    /**
     * Vertical offset into labelSprite, selecting which label shows under the score. drawScoreBar
     * resets it to 0 after a negative bonus or a dropped combo.
     */
    static byte labelRowY;
    static byte scrollRow;
    /**
     * 2 after a run that met its target, 1 after any other evaluated run, and 0 again once state 9
     * sets up the next run.
     */
    static byte resultFlag;
    static byte lastCharSprite = 0;
    /**
     * Asset step 0 to 5, driven by run() state 4. Paint state 15 reads 0 as a first start that
     * still needs preloading.
     */
    static byte loadStep;
    /**
     * Level-load step 0 to 6 of run() state 9, one per frame, shown by paint as a bar 5 px per
     * step.
     */
    static byte loadSubStep = 0;
    static byte selectRowY = 23; //free tour row marker y-position
    static byte idleTimer = 20;
    /**
     * Stage id for each level number, read as levelOrder[levelNumber - 1]; for example level 1
     * plays stage 4.
     */
    static byte[] levelOrder = new byte[]{4, 1, 2, 5, 3, 6};
    static byte levelNumber = 1; //selected level number
    static byte stageId = 4; //selected level id
    static byte wipeProgress; //wipe effect progress
    /**
     * 1 when the story ending met its goal, 2 when not. It picks the sign movement in drawIntro
     * and the frame set drawChar paints during a run; the initial 0 has its own drawing in
     * drawChar.
     */
    static byte endingKind;
    static byte loopCounter;
    static byte innerLoopIndex;
    static byte lineIndex;
    static byte tempByte;
    static byte spriteCount;
    /**
     * Pixels progress moves this frame: speed * frameTime / 1400, capped at 4 unless autoRun.
     */
    static short scrollDelta;
    /**
     * Per-frame step of the ending sign in drawIntro: it grows by 1 while the sign approaches, is
     * held at 10 during the hold, then grows by 2.
     */
    static short fallSpeed;
    /**
     * Class-wide loop counter shared by updateGame, drawBigText, clearKeys and run(). Like
     * loopCounter, innerLoopIndex, lineIndex and tempByte it is reused across methods, so a loop
     * over one of them must not call code that reuses the same counter.
     */
    static int scanIndex;
    static int currentChar;
    static int spriteX;
    static int endLevelIndex;
    /**
     * Row 0 holds the sorted start positions of the stage's segments, and row 1 a flag per
     * segment: 0 means an image-map section, anything else a tile-map section with autoRun. Only
     * read for stages above 3.
     */
    static short[][] segmentTable;
    static short startOffset;
    /**
     * Tile-map scroll distance accumulated by updateCamera and wrapped back to 0 at 288.
     * lastDistance is the distance - 19 value it last added from.
     */
    static short distanceTravelled;
    static short lastDistance = 0;
    /**
     * Milliseconds the previous run() pass took, sleep included; updateGame turns it into
     * scrollDelta.
     */
    static long frameTime = 0L;

    /**
     * Row 0 holds progress thresholds in rising order; row 1 holds the laneOffset that applies
     * between a threshold and the next.
     */
    static short[][] stepTable;
    static short cameraY;
    /**
     * One row per obstacle: [0] world x, [1] type (10 and up, used as the spriteSet slot and as
     * laneHeights[type - 10]), [2] height raised above the lane. The scans stop at the first row
     * beyond the screen, so rows must be in rising x order.
     */
    static short[][] obstacleTable;
    /**
     * Position of the ending sign in drawIntro: its y when endingKind is 2 and its x when 1. Reset
     * to 0 when the intro wipe completes.
     */
    static short dropY;
    static String currentText;
    static StringBuffer textBuilder;
    static String scoreText = null;
    static String bonusText = null;
    static String messageText = null;
    /**
     * Items 0 to 6 are the main menu; 7 and 8 are the sound suffix chosen by soundOption.
     */
    static String[] menuLabels = new String[]{"new game", "continue", "free tour", "controls", "sound", "credits", "exit", " off", " on"};
    /**
     * Items 0 to 4 are the pause menu; 5 and 6 are the sound suffix, reached as soundOption - 2.
     */
    static String[] pauseLabels = new String[]{"resume", "menu", "controls", "sfx", "exit", " off", " on"};
    static String label;
    /**
     * Indexed by selection[2], the level index, and inserted where '|' appears in story text.
     */
    static String[] sponsorNames = new String[]{"Skate Tribe", "Holly Grab", "Sk8 Wears", "Deck Works", "Fly Shoes", "114 Video"};
    /**
     * Indexed by selection[2]; inserted where '%' appears in story text and shown for the sponsor
     * column.
     */
    static String[] trickNames = new String[]{"flip", "grab", "slide", "ollie 360", "wheeling", "varial or 360 flip"};
    static long frameStart;
    static long runStartTime;
    /**
     * Refreshed by drawHint on every frame a hint is visible; updateGame waits until 2 s after it
     * before ending a stopped run.
     */
    static long lastHitTime;
    /**
     * When drawScoreBar last applied or dropped a bonus. labelSprite shows for 2 s after it, and 0
     * hides the label because the elapsed time is then huge.
     */
    static long bonusStartTime;
    /**
     * Set on entering state 25; keys count there only 30 ms later.
     */
    static long introStartTime = 0;
    /**
     * Refreshed on every frame updateGame runs outside free play, and moved on by the pause length
     * on resume. Stage 4 ends 45 s after it.
     */
    static long lastActiveTime;
    /**
     * When the pause menu opened; run() adds the pause length to lastActiveTime on resume.
     */
    static long pauseStartTime;
    /**
     * Last frame the ending sign was still approaching; drawIntro times its 2 s hold and 1.5 s
     * shake from it.
     */
    static long lastAnimTime;
    static Random random;
    static Display display;
    static Graphics spareGraphics;
    static GameLogic gameLogic;
    static GameMidlet midlet;
    /**
     * Slot 0 is the menu background from intro.png, 1 the bitmap font strip, 2 the title, 3 the
     * controls screen and 4 the credits. Slots 3 and 4 are loaded lazily and dropped again in
     * state 9.
     */
    static Image[] images;
    static Sprite logoSprite;
    static Sprite labelSprite;
    static Sprite arrowSprite;
    static Sprite bigFont;
    static Sprite lockSprite;
    static Sprite squareSprite;
    static Sprite gridSprite;
    static Sprite endSprite;
    static Sprite characterSprite;
    static Sprite nanaSprite;
    static Font font;
    /**
     * 36 slots filled by loadLevelData: 0 to 9 from data2.bin, 10 to 24, 26, 30 and 33 to 35 from
     * data.bin, and 25 copied from 24; the other slots stay null. The player uses slot charIndex,
     * obstacles their type, and hints slots 33 and 34.
     */
    static Sprite[] spriteSet = new Sprite[36];
    /**
     * Chooses the map: true reads GameMidlet.imageWidth, imageHeight and imageData with targetX/Y;
     * false reads tileWidth, tileHeight and tileData with tileMapX/Y.
     */
    static boolean useAltTiles = true;
    static int trackLength;
    /**
     * First obstacleTable row not yet passed; updateGame advances it and drawObstacles starts its
     * scan there.
     */
    static byte obstacleIndex;
    /**
     * Index into stepTable where updateGame's search last matched. The search resumes there, and
     * the index goes back to 0 when stage 4 loops.
     */
    static int segmentPos;
    static int[] trackLengths = new int[]{1619, 1699, 3200, 3360, 2329, 2329};
    static byte[] levelProgress = new byte[2]; //[0] contest/sponsor step, [1] current level
    static byte[][] starsEarned = new byte[6][2]; //completed goals per level [contest, sponsor]
    static int[][] bestScores = new int[6][2]; //per-level high scores

    /**
     * Base y of each obstacle type, read as laneHeights[type - 10]; its 23 entries cover types 10
     * to 32.
     */
    static byte[] laneHeights = new byte[]{96, 89, 87, 103, 95, 89, 82, 81, 89, 82, 90, 89, 90, 90, 88, 88, 97, 97, 97, 97, 85, 85, 85};
    static InputStream resourceStream = null;
    static String statusText;
    static String debugText = null;
    /**
     * Counts paints during play. While GameLogic.paused is set the player is drawn only on even
     * counts, so it blinks.
     */
    int frameCounter = 0;
    long lastTick = 0L;
    /**
     * True while keyPressed runs; run() skips its state step for that pass so it does not act
     * while key slots are being changed.
     */
    static boolean handlingKey;
    /**
     * Raw pixel sheets: bgTile serves stages up to 3 and bgTile2 stages above 3. decodeTileSheet
     * copies the chosen one into tileSheet.
     */
    static Sprite bgTile;
    static Sprite bgTile2;
    /**
     * Shared decoded sheet; every tile draw clips one 16 by 24 cell out of it.
     */
    static Image tileSheet;
    static Sprite currentBg;
    /**
     * Four off-screen buffers forming a 2 by 2 window of 192 by 130 world pixels anchored at
     * tileOriginX/Y. updateScroll swaps the references as the camera crosses a screen, so each
     * name tracks a position, not a fixed image.
     */
    static Image tileTopLeft;
    static Image tileBottomLeft;
    static Image tileTopRight;
    static Image tileBottomRight;
    /**
     * World position of tileTopLeft's top-left pixel; the other buffers lie 96 px to the right
     * and/or 65 px below it.
     */
    int tileOriginX;
    int tileOriginY;
    /**
     * Scroll target already drawn into the buffers by scrollHorizontal and scrollVertical; new
     * strips are drawn from here to the new target.
     */
    int lastScrollX;
    int lastScrollY;
    /**
     * Scroll target for the image map, set by setTarget(true, ...).
     */
    int targetX;
    int targetY;
    /**
     * Scroll target for the tile map, set by setTarget(false, ...); updateScroll adds 8 to its y.
     */
    int tileMapX;
    int tileMapY;

    /**
     * Makes the next updateScroll repaint from the target instead of drawing only newly exposed
     * strips. Set during loading, on segment changes and on the 288 px wrap.
     */
    static boolean resetScroll = false;
    static boolean pendingPause = false;

    //decode the background tile sheet into tileSheet
    static void decodeTileSheet() {
        // Copies the raw pixels of currentBg into tileSheet with DirectGraphics.drawPixels, using
        // the sprite width as scan length. tileSheet must be at least as large as currentBg, which
        // loadAssets ensures by sizing it to the larger sheet. State 9 calls this right after
        // choosing currentBg.
        int w = currentBg.width;
        int h = currentBg.height;
        DirectUtils.getDirectGraphics(tileSheet.getGraphics()).drawPixels(currentBg.pixels, null, 0, w, 0, 0, w, h, 0, -1);
    }

    /**
     * Keeps the midlet for the display lookup here and for destroyApp and notifyDestroyed when
     * run() ends. It then creates the four mutable scroll buffers, each one pixel wider and taller
     * than the 96 by 65 area used everywhere else.
     */
    public SkateCanvas(GameMidlet midlet) {
        SkateCanvas.midlet = midlet;
        display = Display.getDisplay(SkateCanvas.midlet);
        random = new Random();
        tileTopLeft = Image.createImage(97, 66);
        tileBottomLeft = Image.createImage(97, 66);
        tileTopRight = Image.createImage(97, 66);
        tileBottomRight = Image.createImage(97, 66);
    }

    //scroll towards map tile position
    void setTarget(boolean imageMap, int x, int y) {
        // The image-map target gets y + 7 and the tile-map target y - 2. Because updateScroll
        // reads tileMapY + 8, a tile target of y is drawn from y + 6. Example: setTarget(true, 0,
        // 48) gives targetY 55, while setTarget(false, 0, 48) gives tileMapY 46, read as 54.
        if (imageMap) {
            targetX = x;
            targetY = y + 7;
        } else {
            tileMapX = x;
            tileMapY = y - 2;
        }
        if (stageId == 5 || stageId == 6) {
            targetY += 24;      //extra vertical offset for stages 5 and 6
        }
    }

    /**
     * True while the first level's contest count is 0, which this class takes to mean no progress
     * yet. The menu then skips continue, and new game starts without the reset prompt.
     */
    static boolean hasNoStars() {
        return starsEarned[0][0] == 0;
    }

    //random value within inclusive range
    static int randomRange(int min, int max) {
        // Maps a non-negative draw into the span. Example: randomRange(3, 6) takes |nextInt()| %
        // 4, giving 0 to 3, then adds 3 for a result of 3 to 6. With min equal to max the span is
        // 1 and the result is always min.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    static void setTextOrigin(int x, int y) {
        // Resetting textPos makes the next character typed by paint, or drawn by state 18, the
        // first one of currentText.
        textPos = 0;
        textX = (byte) x;
        textY = (byte) y;
    }

    //load one text entry from a text file; *, | and % are filled in
    static void loadStoryText(int entry, int unusedA, int unusedB, int kind, String fileName) {
        // For kinds 0 to 2 the entry is drawn from fixed ranges that depend on levelProgress[0] (0
        // is the contest step); kind 3 picks by level number and also fills cardInfo. Example: at
        // the contest step, kind 1 draws entry 3 to 6. currentText is cleared first, so a failed
        // read leaves it null.
        currentText = null;
        if (kind != 3) {
            if (levelProgress[0] == 0) {
                if (kind == 0) {
                    entry = starsEarned[levelNumber - 1][0] >= 1 ? randomRange(2, 2) : randomRange(1, 1);
                } else if (kind == 1) {
                    entry = randomRange(3, 6);
                } else if (kind == 2) {
                    entry = randomRange(7, 8);
                }
            } else if (kind == 0) {
                entry = randomRange(12, 12);
            } else if (kind == 1) {
                entry = randomRange(13, 13);
            } else if (kind == 2) {
                entry = randomRange(14, 16);
            }
        } else {
            if (levelProgress[0] == 0) {
                if (levelNumber == 1) {
                    entry = randomRange(17, 17);
                } else {
                    entry = randomRange(17, 33);
                }
            } else if (levelNumber == 1) {
                entry = randomRange(18, 19);
            } else if (levelNumber == 2) {
                entry = randomRange(25, 26);
            } else if (levelNumber == 3) {
                entry = randomRange(27, 30);
            } else if (levelNumber == 4) {
                entry = randomRange(23, 24);
            } else if (levelNumber == 5) {
                entry = randomRange(20, 22);
            } else {
                entry = randomRange(31, 32);
            }
            // Column entry - 17 of cardTable. Every kind-3 range lies between 17 and 33, so the
            // column stays within the 17 columns.
            cardInfo[0] = cardTable[0][entry - 17];
            cardInfo[1] = cardTable[1][entry - 17];
            cardInfo[2] = cardTable[2][entry - 17];
            cardInfo[3] = (byte) (entry - 17);
        }
        try {
            // getResourceAsStream is called through a Class object; the leading '/' of
            // resourcePath makes the path absolute.
            resourceStream = fileName.getClass().getResourceAsStream(resourcePath + fileName);
            try {
                byte[] headerBuf = new byte[1];

                // File layout: one count byte N, then N length bytes, then the N strings back to
                // back with no separator. Entries are numbered from 1.
                resourceStream.read(headerBuf, 0, 1);
                int totalCount = headerBuf[0];

                //read lengths
                byte[] lengths = new byte[totalCount];
                resourceStream.read(lengths, 0, totalCount);

                //skip prior strings, read target
                int skipBytes = 0;
                // Adds up the lengths before the wanted entry; for entry 3 it skips lengths[0] +
                // lengths[1] bytes after the header. tempByte is a byte, so the count stays within
                // 127 entries.
                tempByte = 0;
                while (tempByte < entry - 1) {
                    skipBytes += lengths[tempByte];
                    tempByte++;
                }

                byte[] textBytes = new byte[lengths[entry - 1]];
                resourceStream.skip(skipBytes);
                resourceStream.read(textBytes, 0, lengths[entry - 1]);

                // Each byte becomes one char by widening the signed byte. Bytes 0 to 127 keep
                // their values, and negative bytes become 65408 to 65535, three of which drawChar
                // has glyphs for.
                char[] chars = new char[lengths[entry - 1]];
                for (tempByte = 0; tempByte < lengths[entry - 1]; tempByte++) {
                    chars[tempByte] = (char) textBytes[tempByte];
                }

                currentText = new String(chars);
                textBuilder = new StringBuffer(currentText);
                // Each value is inserted in front of its marker and the marker stays. drawChar has
                // no glyph for '*', '|' or '%', so each marker only leaves a 2 px gap. Example:
                // "Make * points" with a target of 1500 becomes "Make 1500* points".
                if (currentText.indexOf("*") != -1) {
                    // Target index 3 * column + goals already met in that column, as in
                    // evaluateRun, but its row here is levelNumber - 1.
                    textBuilder.insert(currentText.indexOf("*"), GameLogic.targetScores[levelNumber - 1][3 * selection[3] + starsEarned[selection[2]][selection[3]]]);
                    currentText = textBuilder.toString();
                }
                if (currentText.indexOf("|") != -1) {
                    textBuilder.insert(currentText.indexOf("|"), sponsorNames[selection[2]]);
                    currentText = textBuilder.toString();
                }
                if (currentText.indexOf("%") != -1) {
                    textBuilder.insert(currentText.indexOf("%"), trickNames[selection[2]]);
                    currentText = textBuilder.toString();
                }

                currentText = textBuilder.toString();
                // Reached only after a full read, so a failed load leaves pendingStory unchanged.
                pendingStory = false;
            } catch (Exception ex) {
            }
            resourceStream.close();
        } catch (Exception ex1) {
        }
    }

    //draw one character with the bitmap font
    static void drawChar(Graphics graphics, int code, int x, int index) {
        // During a run, each call also repaints a small drawing at x 70 to 79, y 20 to 29, chosen
        // by endingKind. It switches between two versions every two characters (index % 4 < 2), so
        // that spot animates while text is typed.
        if (gameState == 1) {
            //alternate two small frames while text is drawn during the run
            if (index % 4 < 2) {
                graphics.setClip(0, 0, 96, 65);
                graphics.setColor(0xffffff);
                if (endingKind == 0) {
                    graphics.fillRect(76, 20, 3, 3);
                    graphics.setColor(0);
                    graphics.drawLine(77, 21, 78, 21);
                } else if (endingKind == 1) {
                    graphics.fillRect(70, 27, 6, 1);
                    graphics.fillRect(71, 28, 5, 2);
                    graphics.setColor(0);
                    graphics.drawLine(71, 27, 74, 27);
                    graphics.drawLine(72, 28, 73, 28);
                } else {
                    graphics.fillRect(71, 28, 4, 2);
                    graphics.setColor(0);
                    graphics.drawLine(72, 28, 73, 28);
                }
            } else {
                graphics.setClip(0, 0, 96, 65);
                graphics.setColor(0xffffff);
                if (endingKind == 0) {
                    graphics.fillRect(77, 20, 3, 3);
                    graphics.setColor(0);
                    graphics.drawLine(76, 20, 78, 20);
                    graphics.drawLine(79, 21, 79, 21);
                    graphics.drawLine(77, 22, 78, 22);
                } else if (endingKind == 1) {
                    graphics.fillRect(70, 27, 6, 1);
                    graphics.fillRect(71, 28, 5, 2);
                    graphics.setColor(0);
                    graphics.drawLine(71, 27, 75, 27);
                    graphics.drawLine(71, 28, 71, 28);
                    graphics.drawLine(74, 28, 74, 28);
                    graphics.drawLine(72, 29, 73, 29);
                } else {
                    graphics.fillRect(71, 28, 4, 2);
                    graphics.setColor(0);
                    graphics.drawLine(71, 28, 73, 28);
                    graphics.drawLine(72, 29, 73, 29);
                }
            }
            // Every even-indexed character other than a space picks a new value 0 to 5 for
            // lastSlot, never equal to the previous one.
            if (index % 2 == 0 && code != 32) {
                tempByte = (byte) randomRange(0, 5);
                if (lastSlot == tempByte) {
                    tempByte = (byte) ((tempByte + 1) % 6);
                }
                lastSlot = tempByte;
            }
        }

        // '#' (35) is a line break: the pen returns to the x given by the caller and moves down 8
        // px.
        if (code == 35) {
            textX = (byte) x;
            textY += 8;
        } else if (code >= 65 && code <= 90) {
            if ((code >= 65 && code <= 72) || (code >= 74 && code <= 76) || (code >= 78 && code <= 83)) {
                graphics.setClip(textX, textY, 5, 8);
                graphics.drawImage(images[1], textX - (code - 65) * 5, textY, Graphics.TOP | Graphics.LEFT);
                textX += 5;
            } else if (code == 85 || code == 90) {
                graphics.setClip(textX, textY, 5, 7);
                graphics.drawImage(images[1], textX - (code - 84) * 5, textY - 7, Graphics.TOP | Graphics.LEFT);
                textX += 5;
            } else if (code == 73 || code == 84) {
                graphics.setClip(textX, textY, 5, 7);
                if (code == 73) {
                    graphics.drawImage(images[1], textX - (code - 65) * 5, textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(images[1], textX - (code - 84) * 5, textY - 7, Graphics.TOP | Graphics.LEFT);
                }
                textX += 4;
            } else if (code == 77 || (code >= 86 && code <= 90)) {
                graphics.setClip(textX, textY, 6, 7);
                if (code == 77) {
                    graphics.drawImage(images[1], textX - (code - 65) * 5, textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(images[1], textX - (code - 84) * 5, textY - 7, Graphics.TOP | Graphics.LEFT);
                }
                textX += 6;
            }
        } else if (code >= 97 && code <= 122) {
            // 'a' to 's' sit on row 14 at column code - 97, and 't' to 'z' continue on row 21 at
            // column code - 116, so 't' is column 0 there and 'u' column 1. Advances differ by
            // glyph: 4 px here, 2 for 'i', 6 for 'm' and 'w', 5 for 'x', and 3 for the set in the
            // last branch.
            if ((code >= 97 && code <= 98) || (code >= 100 && code <= 101) || (code >= 103 && code <= 104) || (code == 107) || (code >= 110 && code <= 113) || (code >= 117 && code <= 118) || (code >= 121 && code <= 122)) {
                graphics.setClip(textX, textY, 5, 8);
                if (code < 117) {
                    graphics.drawImage(images[1], textX - (code - 97) * 5, textY - 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(images[1], textX - (code - 116) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
                }
                textX += 4;
            } else if (code == 105) {
                graphics.setClip(textX, textY, 3, 7);
                graphics.drawImage(images[1], textX - (code - 97) * 5, textY - 14, Graphics.TOP | Graphics.LEFT);
                textX += 2;
            } else if (code == 109 || code == 119) {
                graphics.setClip(textX, textY, 6, 7);
                if (code == 109) {
                    graphics.drawImage(images[1], textX - (code - 97) * 5, textY - 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(images[1], textX - (code - 116) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
                }
                textX += 6;
            } else if (code == 120) {
                graphics.setClip(textX, textY, 5, 7);
                graphics.drawImage(images[1], textX - (code - 116) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
                textX += 5;
            } else if (code == 99 || code == 102 || code == 106 || code == 114 || code == 115 || code == 116 || code == 108) {
                graphics.setClip(textX, textY, 6, 8);
                if (code < 116) {
                    graphics.drawImage(images[1], textX - (code - 97) * 5, textY - 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(images[1], textX - (code - 116) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
                }
                textX += 3;
            }
        } else if (code >= 48 && code <= 57) {
            // Digits share row 7 with 'T' to 'Z' at column code - 41, so '0' is column 7 and '9'
            // column 16. '1' advances 3 px and the other digits 4.
            graphics.setClip(textX, textY, 5, 7);
            graphics.drawImage(images[1], textX - (code - 41) * 5, textY - 7, Graphics.TOP | Graphics.LEFT);
            if (code == 49) {
                textX += 3;
            } else {
                textX += 4;
            }
        } else if (code == 46 || code == 58 || code == 33 || code == 39 || code == 44) {
            // Punctuation continues row 21 after 'z': '.' is column 7, ':' 8, '!' 9, the
            // apostrophe 10 and ',' 11, the comma with an 8 px tall clip. Each advances 2 px.
            graphics.setClip(textX, textY, 4, 7);
            if (code == 46) {
                graphics.drawImage(images[1], textX - (code - 39) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            } else if (code == 58) {
                graphics.drawImage(images[1], textX - (code - 50) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            } else if (code == 33) {
                graphics.drawImage(images[1], textX - (code - 24) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            } else if (code == 39) {
                graphics.drawImage(images[1], textX - (code - 29) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            } else if (code == 44) {
                graphics.setClip(textX, textY, 4, 8);
                graphics.drawImage(images[1], textX - (code - 33) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            }
            textX += 2;
        } else if (code == 45 || code == 63) {
            // '-' is column 17 of row 7, right after the digits; '?' is column 12 of row 21.
            graphics.setClip(textX, textY, 5, 7);
            if (code == 45) {
                graphics.drawImage(images[1], textX - (code - 28) * 5, textY - 7, Graphics.TOP | Graphics.LEFT);
            } else if (code == 63) {
                graphics.drawImage(images[1], textX - (code - 51) * 5, textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            }
            textX += 4;
        } else if (code == 65512) {
            graphics.setClip(textX, textY, 6, 8);
            graphics.drawImage(images[1], textX - 72, textY - 21, Graphics.TOP | Graphics.LEFT);
            textX += 4;
        } else if (code == 65513) {
            graphics.setClip(textX, textY, 6, 8);
            graphics.drawImage(images[1], textX - 65, textY - 21, Graphics.TOP | Graphics.LEFT);
            textX += 4;
        } else if (code == 65504) {
            graphics.setClip(textX, textY, 6, 8);
            graphics.drawImage(images[1], textX - 78, textY - 21, Graphics.TOP | Graphics.LEFT);
            textX += 4;
        } else {
            textX += 2;
        }
    }

    //draw string at position
    static void drawString(int x, int y, String str, Graphics graphics) {
        // Draws str from (x, y) through drawChar and passes x so '#' returns to it. It overwrites
        // textPos, the same counter paint state 1 uses to type dialog.
        textPos = 0;
        textY = (byte) y;
        textX = (byte) x;

        while (textPos < str.length()) {
            currentChar = str.charAt(textPos);
            drawChar(graphics, currentChar, x, textPos);
            textPos++;
        }
    }

    //draw string with the large font
    static void drawBigText(String str, int x, int y, boolean highlighted, Graphics graphics) {
        // bigFont uses fixed 7 px cells: 'a' to 'n' on the top row, 'o' to 'z' 8 px lower, and
        // digits, '>' and '?' 16 px lower. 'p' (112) is column 1 of the second row. During a run,
        // digits use 6 px cells so the score fits.
        scanIndex = 0;
        // Each character takes a 7 px cell at x + index * 7, clipped to 7 by 8, and bigFont's
        // single frame is drawn shifted so the wanted cell falls in the clip. '-' is column 0 of
        // the digit row, so digits start at column 1 ('0' - 47 = 1), and '>' and '?' are columns
        // 12 and 13. Characters above 'z' draw nothing but still take a cell.
        while (scanIndex < str.length()) {
            currentChar = str.charAt(scanIndex);
            graphics.setClip(x + scanIndex * 7, y, 7, 8);
            if (currentChar == 63) {
                graphics.setClip(x + scanIndex * 7, y, 7, 8);
                bigFont.drawFrame(graphics, x + scanIndex * 7 - 91, y - 16, 0);
            } else if (currentChar == 45) {
                graphics.setClip(x + scanIndex * 7, y, 7, 8);
                bigFont.drawFrame(graphics, x + scanIndex * 7, y - 16, 0);
            } else if (currentChar == 62) {
                graphics.setClip(x + scanIndex * 7, y, 7, 8);
                bigFont.drawFrame(graphics, x + scanIndex * 7 - 84, y - 16, 0);
            } else if (currentChar < 58) {
                if (gameState == 1) {
                    graphics.setClip(x + scanIndex * 6, y, 6, 8);
                    bigFont.drawFrame(graphics, x + scanIndex * 6 - (currentChar - 47) * 7, y - 16, 0);
                } else {
                    graphics.setClip(x + scanIndex * 7, y, 7, 8);
                    bigFont.drawFrame(graphics, x + scanIndex * 7 - (currentChar - 47) * 7, y - 16, 0);
                }
            } else if (currentChar < 111) {
                graphics.setClip(x + scanIndex * 7, y, 7, 8);
                bigFont.drawFrame(graphics, x + scanIndex * 7 - (currentChar - 97) * 7, y, 0);
            } else if (currentChar < 123) {
                graphics.setClip(x + scanIndex * 7, y, 7, 8);
                bigFont.drawFrame(graphics, x + scanIndex * 7 - (currentChar - 109 - 2) * 7, y - 8, 0);
            }
            scanIndex++;
        }
        graphics.setClip(0, 0, 96, 64);
    }

    //check the run against the target score and record the best score
    static boolean evaluateRun() {
        // Only a story run counts: its column must have fewer than 3 goals and its score must
        // reach the next target. The target index is 3 * column + goals met, so the sponsor column
        // (1) with one goal already uses target 4 of that level's row. The best score is stored in
        // every case, free tour included.
        resultReady = true;
        if (!freeTour) {
            if (starsEarned[selection[2]][selection[3]] < 3) {
                if (GameLogic.score >= GameLogic.targetScores[selection[2]][3 * selection[3] + starsEarned[selection[2]][selection[3]]]) {
                    goalMet = true;
                    resultFlag = 2;
                } else {
                    goalMet = false;
                    resultFlag = 1;
                }
            } else {
                goalMet = false;
                resultFlag = 1;
            }
        } else {
            goalMet = false;
            resultFlag = 1;
        }
        //keep the best score
        if (GameLogic.score > bestScores[selection[2]][selection[3]]) {
            bestScores[selection[2]][selection[3]] = GameLogic.score;
        }
        return goalMet;
    }

    //score UI panel (outer + inset rectangles)
    static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
        // The black frame starts at (x + 1, y + 1) with width w - 2. Because drawRect covers width
        // + 1 pixels, the frame's right and bottom edges fall on the fill's last column and row;
        // for drawPanel(3, 18, 90, 30) the fill spans x 3 to 92 and the frame x 4 to 92.
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Clears the level and column position and every goal count, then saves. bestScores are kept;
     * in this class only the key-7 branch of the main menu clears them.
     */
    static void resetProgress() {
        levelProgress[0] = 0;
        levelProgress[1] = 0;

        for (loopCounter = 0; loopCounter < 6; loopCounter++) {
            starsEarned[loopCounter][0] = 0;
            starsEarned[loopCounter][1] = 0;
        }
        GameLogic.save();
    }

    /**
     * Must run before the loop or key callbacks, since they index keyStates and images. The two
     * tile sheets load before tileSheet is created because its size is taken from them. It ends in
     * state 15 with loadStep 0, so the first paint calls GameLogic.preload and hands over to the
     * step-by-step loading of state 4.
     */
    void loadAssets() {
        keyStates = new byte[14];

        for (innerLoopIndex = 0; innerLoopIndex < 14; innerLoopIndex++) {
            keyStates[innerLoopIndex] = 0;
        }

        bgTile = new Sprite(false, "/bg_tile.bin", false);
        bgTile2 = new Sprite(false, "/bg_tile2.bin", false);
        // Sized to the larger of the two tile sheets, so decodeTileSheet can decode either one into
        // it.
        tileSheet = Image.createImage(bgTile.width > bgTile2.width ? bgTile.width : bgTile2.width, bgTile.height > bgTile2.height ? bgTile.height : bgTile2.height);
        images = new Image[6];
        loadImage(0, "/intro.png", images);
        loadImage(2, "/titre.png", images);
        logoSprite = new Sprite(false, "/logo.bin", true);
        gameLogic = new GameLogic(this);
        gameLogic.init();
        display.setCurrent(this);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gameState = 15;
        loadStep = 0;
        canResume = false;
        firstRun = true;
    }

    static void loadImage(int index, String path, Image[] images) {
        // Clearing the slot first means a failed load leaves it null. The lazy loads in run() test
        // for null, so they try again next time.
        images[index] = null;
        try {
            images[index] = Image.createImage(resourcePath + path);

            //busy wait for image load
            while (images[index] == null) {
            }
        } catch (Exception ex) {
        }
    }

    //load the level sprite bank
    static void loadLevelData() {
        // Fills spriteSet in a fixed order from two files: first ten sprites from data2.bin plus
        // grille.bin, then, after GameMidlet.closeResource and clearing Sprite.resourceOpened, the
        // rest from data.bin. Slots 27 to 29, 31 and 32 stay empty because drawObstacles draws
        // those stacked types through slot 26.
        for (loopCounter = 0; loopCounter <= 9; loopCounter++) {
            spriteSet[loopCounter] = new Sprite("/data2.bin", true);
        }

        gridSprite = new Sprite(false, "/grille.bin", true);
        GameMidlet.closeResource();
        Sprite.resourceOpened = false;

        for (loopCounter = 10; loopCounter <= 23; loopCounter++) {
            spriteSet[loopCounter] = new Sprite("/data.bin", true);
        }

        spriteSet[24] = new Sprite(true, "/data.bin", true);
        spriteSet[25] = new Sprite();
        // Slot 25 is filled from slot 24 with copyFrom instead of from the file; drawObstacles
        // draws both for type 25.
        spriteSet[25].copyFrom(spriteSet[24]);

        spriteSet[26] = new Sprite(true, "/data.bin", true);
        spriteSet[30] = new Sprite(true, "/data.bin", true);
        spriteSet[33] = new Sprite(true, "/data.bin", true);
        spriteSet[34] = new Sprite(true, "/data.bin", true);

        spriteSet[35] = new Sprite(true, "/data.bin", true);
        GameMidlet.closeResource();
        Sprite.resourceOpened = false;
        GameMidlet.closeResource();
    }

    //load the assets of one loading step
    static void loadSprites(int step) {
        // Loads one asset group per call, so run() state 4 spreads loading over frames while paint
        // state 4 draws a bar loadStep * 6 px wide. Step 0 and any step above 4 load nothing. The
        // font strip of step 3 must be in place before any drawChar call.
        switch (step) {
            case 1:
                lockSprite = new Sprite(false, "/cadenas.bin", true);
                squareSprite = new Sprite(false, "/square.bin", true);
                bigFont = new Sprite(false, "/police1.bin", true);
                break;

            case 2:
                arrowSprite = new Sprite(false, "/fleches.bin", true);
                break;

            case 3:
                loadImage(1, "/font.png", images);
                break;

            case 4:
                labelSprite = new Sprite(false, "/m.bin", true);
                break;

            default:
                break;
        }
    }

    //per-frame run update: movement, slopes, end of run
    public void updateGame() {
        // Fire during free play (subState -2) opens the pause menu: state 2, the pause start time
        // is recorded, and canResume is set so sub-screens return to it.
        if (keyStates[13] >= 1 && subState == -2) {
            keyStates[13] = -1;
            gameState = 2;
            pauseStartTime = System.currentTimeMillis();
            canResume = true;
            needsRepaint = true;
            // pauseMark is changed in matched steps, to now - mark on pause and back to now - mark
            // on resume, so the blink goes on after the pause. Change one only together with the
            // other.
            if (GameLogic.paused) {
                GameLogic.pauseMark = System.currentTimeMillis() - GameLogic.pauseMark;
            }
        }
        // Example: speed 120 over a 62 ms frame gives 120 * 62 / 1400 = 5, cut to 4 px unless
        // autoRun.
        scrollDelta = (short) ((GameLogic.speed * frameTime) / 1400);
        if (scrollDelta > 4 && !autoRun) {
            scrollDelta = 4;
        }

        GameLogic.progress += scrollDelta;
        GameLogic.distance += scrollDelta;

        // The slope search resumes at segmentPos and stops at the first threshold above progress
        // or once progress is past the last one. In the matching interval it sets laneOffset.
        // Because stepTable[0] rises, scanning forward from the last match is enough while
        // progress only grows.
        scanIndex = segmentPos;
        while (scanIndex < stepTable[0].length - 1) {
            if (GameLogic.progress < stepTable[0][scanIndex]) {
                break;
            }
            if (GameLogic.progress > stepTable[0][stepTable[0].length - 1]) {
                break;
            }

            if (GameLogic.progress >= stepTable[0][scanIndex] && GameLogic.progress <= stepTable[0][scanIndex + 1]) {
                GameLogic.laneOffset = stepTable[1][scanIndex];
                segmentPos = scanIndex;
                break;
            }
            scanIndex++;
        }

        // progress - 19 is the world x of the screen's left edge, since the player stands 19 px
        // in, as drawObstacles' spriteX shows. Past the last segment start the index is pinned to
        // the last segment.
        if (stageId > 3) {
            for (scanIndex = segmentIndex; scanIndex < segmentTable[0].length - 1; scanIndex++) {
                if (GameLogic.progress - 19 < segmentTable[0][scanIndex]) {
                    break;
                }

                if (GameLogic.progress - 19 > segmentTable[0][segmentTable[0].length - 1]) {
                    segmentIndex = (byte) (segmentTable[0].length - 1);
                    break;
                }
                if (GameLogic.progress - 19 >= segmentTable[0][scanIndex] && GameLogic.progress - 19 <= segmentTable[0][scanIndex + 1]) {
                    segmentIndex = (byte) scanIndex;
                    break;
                }
            }
        }

        //progress end check
        if (!autoRun && GameLogic.progress >= 19 + trackLength && stageId != 4
                || GameLogic.score >= GameLogic.targetScores[levelNumber - 1][3 * selection[3] + starsEarned[selection[2]][selection[3]]] && stageId == 4
                || stageId == 4 && System.currentTimeMillis() - lastActiveTime >= 45000L) {
            // Reached once, outside stage 4 and not in autoRun, progress gets to 19 + trackLength;
            // or, in stage 4, once the score reaches the current target or 45 s have passed since
            // lastActiveTime. From then on keys are cleared on every frame.
            if (!endingRun) {
                inputLocked = true;
            }
            clearKeys();
            GameLogic.paused = false;
            // The ending begins only when GameLogic.finished is set and the player is 40 px past
            // the end, or at once in stage 4. Until then the else branch keeps the speed at 30 or
            // more and moves trackOffset.
            if (GameLogic.finished && GameLogic.progress >= 19 + trackLength + 40 || GameLogic.finished && stageId == 4) {
                if (GameLogic.phase == -1) {
                    // While the player still moves, key slot 2 (the KEY_NUM4 slot) is held at 2
                    // for GameLogic. Once speed is 0, the player is not jumping and 2 s have
                    // passed since the last hint (lastHitTime), the ending is built.
                    if (GameLogic.speed > 0) {
                        keyStates[2] = 2;
                    } else if (!GameLogic.jumping && System.currentTimeMillis() - lastHitTime > 2000) {
                        keyStates[2] = 0;
                        needsRepaint = true;
                        inputLocked = false;
                        endingRun = true;
                        if (!freeTour) {
                            if (pendingStory) {
                                // Only a story run gets this ending. loadStoryText below clears
                                // pendingStory on success, so these sprites and sounds are set up
                                // a single time.
                                nanaSprite = new Sprite(false, "/nana_sexy.bin", true);
                                if (evaluateRun()) {
                                    endingKind = 1;
                                    loadStoryText(4, 0, 0, 1, "/text.dat");
                                    characterSprite = new Sprite(false, "/nana_ri.bin", true);
                                    endSprite = new Sprite(false, "/end_w.bin", true);
                                    setTextOrigin(7, 14);
                                    GameLogic.playSound(GameLogic.soundWin);
                                } else {
                                    endingKind = 2;
                                    loadStoryText(7, 0, 0, 2, "/text.dat");
                                    characterSprite = new Sprite(false, "/nana_pl.bin", true);
                                    endSprite = new Sprite(false, "/end_l.bin", true);
                                    setTextOrigin(7, 14);
                                    GameLogic.playSound(GameLogic.soundLose);
                                }
                                // Zero fallSpeed and subState -1 start drawIntro's sign animation
                                // from rest.
                                fallSpeed = 0;
                                if (subState < 6) {
                                    clearKeys();
                                    subState = -1;
                                    needsReload = true;
                                }
                            }
                        } else {
                            // Free tour has no story: the result screen (state 5) shows at once,
                            // and runStartTime starts its 50 s timeout.
                            inputLocked = false;
                            endingRun = true;
                            evaluateRun();
                            gameState = 5;
                            runStartTime = System.currentTimeMillis();
                        }
                    }
                } else if (GameLogic.phase == 6) {
                    // Phase 6 is put back to -1 so the stop handling above can run on later
                    // frames.
                    GameLogic.phase = -1;
                }
            } else {
                if (GameLogic.phase == -1) {
                    // Before the end point, a stopped player is given speed 30 so the run carries
                    // on to it.
                    if (GameLogic.speed <= 0) {
                        GameLogic.speed = 30;
                    }
                }
                if (stageId != 4) {
                    // Outside stage 4, trackOffset grows by the same step. The player sprite moves
                    // right while updateCamera subtracts trackOffset from the scroll x, so the
                    // background stays still.
                    trackOffset += scrollDelta;
                }
            }
        } else if (stageId > 3 && (segmentTable[1][segmentIndex] == 1 || autoRun) && (GameLogic.laneOffset == 0 && subState == -2 && GameLogic.phase != 5 && GameLogic.phase != 3)) {
            // In a tile-map segment of a stage above 3, or while autoRun, with laneOffset 0 and
            // outside phases 3 and 5, speed rises by 4 per frame toward 120. Example: 118 becomes
            // 122, then the next frame sets it to 120.
            if (GameLogic.speed <= 118) {
                GameLogic.speed += 4;
            } else {
                GameLogic.speed = 120;
            }
        }
        // Called after progress and laneOffset are final for this frame, because cameraY and the
        // scroll target are derived from them.
        updateCamera();
        scrollRow = 0;
        //skip passed obstacles (suffix linear scan)
        for (loopCounter = (byte) (scrollRow + obstacleIndex); loopCounter < obstacleTable.length && obstacleTable[loopCounter][0] <= GameLogic.progress - 19 + 112 && (!autoRun || stageId == 4); loopCounter++) {
            // Walks the obstacles from obstacleIndex up to 112 px past the left edge (16 beyond
            // the 96 px screen); skipped while autoRun except in stage 4. Ramps of type 10 (23 px
            // long) and 11 or 12 (42 px) raise laneOffset by half the distance travelled into
            // them, so 10 px in gives height + 5.
            if (GameLogic.progress - 19 + 96 >= obstacleTable[obstacleIndex][0]) {
                switch (obstacleTable[loopCounter][1]) {
                    case 10:
                        if (GameLogic.progress >= obstacleTable[loopCounter][0] && GameLogic.progress <= (obstacleTable[loopCounter][0] + 15) + 8) {
                            GameLogic.laneOffset = obstacleTable[loopCounter][2] + 2 * (GameLogic.progress - obstacleTable[loopCounter][0]) / 4;
                        }
                        break;
                    case 11:
                    case 12:
                        if (GameLogic.progress >= obstacleTable[loopCounter][0] && GameLogic.progress <= (obstacleTable[loopCounter][0] + 34) + 8) {
                            GameLogic.laneOffset = obstacleTable[loopCounter][2] + 2 * (GameLogic.progress - obstacleTable[loopCounter][0]) / 4;
                        }
                        break;
                    default:
                        break;
                }
                // Once the left edge has passed an obstacle's x plus its width from
                // GameLogic.obstacleWidths, obstacleIndex moves on, so later frames and
                // drawObstacles start after it.
                if (GameLogic.progress - 19 > obstacleTable[loopCounter][0] + GameLogic.obstacleWidths[obstacleTable[loopCounter][1] - 10]) {
                    obstacleIndex++;
                }
            }
        }
        // During free play GameLogic.startRun is called every frame. In any other phase
        // lastActiveTime is refreshed, so stage 4's 45 s limit counts only time spent playing.
        if (gameState != 5 && (subState == -2 || subState == -7)) {
            GameLogic.startRun();
        } else {
            lastActiveTime = System.currentTimeMillis();
        }
    }

    //main loop
    public void run() {
        // Runs until gameState becomes 3, then destroys the midlet. Each pass skips ahead while a
        // key callback runs, acts on the current state's keys, ages the direction keys, paints
        // synchronously and, in state 1, pads the frame to about 62 ms.
        while (gameState != 3) {
            DeviceControl.stopVibra();
            Thread.yield();
            frameStart = System.currentTimeMillis();
            // A pass during keyPressed goes straight back to the top without sleeping, so the loop
            // spins until the callback ends.
            if (handlingKey) {
                continue;
            }

            switch (gameState) {
                case 1:
                    updateGame();
                    debugText = Integer.toString(GameLogic.progress);
                    break;

                case 2:
                    // Pause menu: fire acts on pauseIndex, and slots 1 and 3 or 0 and 2 move it
                    // forward or back through the 5 items with wrap-around.
                    if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        switch (pauseIndex) {
                            case 0:
                                gameState = 1;
                                GameLogic.pauseMark = System.currentTimeMillis() - GameLogic.pauseMark;
                                // This moves lastActiveTime on by the length of the pause, so
                                // the pause does not count as live time.
                                lastActiveTime = System.currentTimeMillis() - pauseStartTime + lastActiveTime;
                                canResume = false;
                                GameLogic.playSound(GameLogic.soundSelect);
                                break;
                            case 1:
                                // Leaves the run for the main menu with the cursor on continue;
                                // canResume is cleared so sub-screens return to the menu.
                                gameState = 14;
                                pauseIndex = 0;
                                GameLogic.playSound(GameLogic.soundConfirm);
                                clearKeys();
                                canResume = false;
                                menuIndex = 1;
                                break;
                            case 2:
                                gameState = 13;
                                if (images[3] == null) {
                                    loadImage(3, "/control.png", images);
                                }
                                break;
                            case 3:
                                // Toggles soundOption between 7 and 8; only the change to 8 plays
                                // a sound.
                                if (soundOption == 7) {
                                    soundOption = 8;
                                    GameLogic.playSound(GameLogic.soundSelect);
                                } else {
                                    soundOption = 7;
                                }
                                break;
                            case 4:
                                clearKeys();
                                gameState = 8;
                                break;
                            default:
                                break;
                        }
                        needsRepaint = true;
                    } else if (keyStates[3] >= 1 || keyStates[1] >= 1) {
                        keyStates[3] = -1;
                        keyStates[1] = -1;
                        pauseIndex = (byte) ((pauseIndex + 1) % 5);
                        GameLogic.playSound(GameLogic.soundMove);
                        needsRepaint = true;
                    } else if (keyStates[2] >= 1 || keyStates[0] >= 1) {
                        keyStates[2] = -1;
                        keyStates[0] = -1;
                        pauseIndex--;
                        if (pauseIndex < 0) {
                            pauseIndex = 4;
                        }

                        GameLogic.playSound(GameLogic.soundMove);
                        needsRepaint = true;
                    }
                    break;

                case 4:
                    // Loads one asset group per frame. When loadStep reaches 5 the main menu
                    // opens, with the cursor on continue if progress exists.
                    loadSprites(loadStep);
                    loadStep++;
                    if (loadStep == 5) {
                        GameLogic.playSound(GameLogic.soundConfirm);
                        gameState = 14;
                        needsRepaint = true;
                        if (!hasNoStars()) {
                            menuIndex = 1;
                        }
                    }
                    break;

                case 5:
                    // Free-tour result screen: fire goes to level select, and paint also leaves
                    // this screen after 50 s.
                    if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        gameState = 7;
                        needsRepaint = true;
                    }
                    break;

                case 7:
                    // Free-tour level select. Slots 2 and 3 change levelNumber within 1 to 6 and
                    // stageId with it; slots 0 and 1 move the marker between the contest row (y
                    // 23) and the sponsor row (y 35).
                    if (keyStates[11] >= 1) {
                        keyStates[11] = -1;
                        gameState = 14;
                        GameLogic.playSound(GameLogic.soundConfirm);
                        needsRepaint = true;
                    } else if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        // Levels past levelProgress[1] + 1 are locked: fire there only plays the
                        // error sound.
                        if (levelNumber <= levelProgress[1] + 1) {
                            if (selectRowY == 23) {
                                selection[3] = 0;
                            } else {
                                selection[3] = 1;
                            }
                            selection[2] = (byte) (levelNumber - 1);
                            needsRepaint = true;
                            GameLogic.playSound(GameLogic.soundSelect);
                            gameState = 12;
                        } else {
                            GameLogic.playSound(GameLogic.soundError);
                        }
                    } else if (keyStates[0] >= 1) {
                        keyStates[0] = -1;
                        if (selectRowY != 23) {
                            selectRowY = 23;
                            needsRepaint = true;
                            GameLogic.playSound(GameLogic.soundMove);
                        }
                    } else if (keyStates[1] >= 1) {
                        keyStates[1] = -1;
                        if (selectRowY != 35) {
                            selectRowY = 35;
                            needsRepaint = true;
                            GameLogic.playSound(GameLogic.soundMove);
                        }
                    } else if (keyStates[3] >= 1) {
                        keyStates[3] = -1;
                        if (levelNumber < 6) {
                            selectRowY = 23;
                            levelNumber++;
                            stageId = levelOrder[levelNumber - 1];
                            needsRepaint = true;
                            GameLogic.playSound(GameLogic.soundMove);
                        } else {
                            GameLogic.playSound(GameLogic.soundError);
                        }
                    } else if (keyStates[2] >= 1) {
                        keyStates[2] = -1;
                        if (levelNumber > 1) {
                            selectRowY = 23;
                            levelNumber--;
                            stageId = levelOrder[levelNumber - 1];
                            needsRepaint = true;
                            GameLogic.playSound(GameLogic.soundMove);
                        } else {
                            GameLogic.playSound(GameLogic.soundError);
                        }
                    }
                    break;

                case 8:
                    // Quit prompt: the -6 key (slot 11) saves and sets state 3, which ends run();
                    // fire returns to the pause or main menu.
                    if (keyStates[11] >= 1) {
                        keyStates[11] = -1;
                        gameState = 3;
                        GameLogic.save();
                    } else if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        if (canResume) {
                            gameState = 2;
                        } else {
                            gameState = 14;
                            GameLogic.playSound(GameLogic.soundConfirm);
                        }
                        needsRepaint = true;
                    }
                    break;

                case 9:
                    // Loads a level over several frames, one loadSubStep per pass, so paint state
                    // 9 can grow its bar. Step 0 drops the story sprites and the lazily loaded
                    // images and resets GameLogic.
                    endingRun = false;
                    switch (loadSubStep) {
                        case 0:
                            characterSprite = null;
                            images[3] = null;
                            images[4] = null;
                            nanaSprite = null;
                            endSprite = null;
                            clearKeys();
                            GameLogic.resetGame();
                            loadSubStep++;
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Steps 1 to 5 each re-aim both scroll targets at (0, 48) and ask for
                            // a full redraw. The loading work runs only when the stage differs
                            // from loadedLevel; otherwise the next line jumps straight to step 6.
                            setTarget(true, 0, 48);
                            setTarget(false, 0, 48);
                            resetScroll = true;
                            if (stageId == 4) {
                                useAltTiles = false;
                            }
                            if (loadedLevel != stageId) {
                                switch (loadSubStep) {
                                    case 1:
                                        obstacleTable = null;
                                        // Stages 1 to 3 use bgTile. Stages above 3 use bgTile2
                                        // with desc1.dat, or with desc2.dat for stages 5 and 6.
                                        // The sheet is decoded into tileSheet before any tile is
                                        // drawn.
                                        if (stageId <= 3) {
                                            currentBg = bgTile;
                                        } else {
                                            currentBg = bgTile2;
                                            if (stageId != 5 && stageId != 6) {
                                                GameMidlet.loadTiles("/desc1.dat");
                                            } else {
                                                GameMidlet.loadTiles("/desc2.dat");
                                            }
                                        }

                                        decodeTileSheet();
                                        loadSubStep++;
                                        break;

                                    case 2:
                                        // Every stage but 4 loads an image map and uses it, with
                                        // stages 5 and 6 sharing level5.dat; stage 4 plays on the
                                        // tile map only.
                                        if (stageId != 4) {
                                            useAltTiles = true;
                                            if (stageId != 6 && stageId != 5) {
                                                GameMidlet.loadImage("/level" + stageId + ".dat");
                                            } else {
                                                GameMidlet.loadImage("/level5.dat");
                                            }
                                        } else {
                                            useAltTiles = false;
                                        }
                                        loadSubStep++;
                                        break;

                                    case 3:
                                        loadLevelData();
                                        loadSubStep++;
                                        break;

                                    case 4:
                                        // Step 4 loads nothing but still takes a frame and a bar
                                        // segment.
                                        loadSubStep++;
                                        break;

                                    case 5:
                                        // Recording stageId in loadedLevel lets the next load of
                                        // the same stage skip steps 1 to 5.
                                        GameLogic.loadStage(stageId);
                                        loadedLevel = stageId;
                                        loadSubStep++;
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                loadSubStep = 6;
                            }
                            break;

                        case 6:
                            // Story runs go to the level card (state 18) with a kind-3 text at (3,
                            // 15), while free tour starts play at once. The -1 is overwritten on
                            // both paths.
                            gameState = -1;
                            if (!freeTour) {
                                gameState = 18;
                                setTextOrigin(3, 15);
                                loadStoryText(0, 0, 0, 3, "/text.dat");
                            } else {
                                subState = -2;
                                GameLogic.resetIndex = 0;
                                GameLogic.startRun();
                            }
                            clearKeys();
                            loadSubStep = 0;
                            resultFlag = 0;
                            break;

                        default:
                            break;
                    }
                    break;

                case 12:
                    // Free-tour confirm: back (slot 11) returns to level select, and fire goes
                    // through state 17, which paints the loading frame and starts state 9.
                    if (keyStates[11] >= 1) {
                        keyStates[11] = -1;
                        gameState = 7;
                        needsRepaint = true;
                        GameLogic.playSound(GameLogic.soundCancel);
                    } else if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        gameState = 17;
                        GameLogic.playSound(GameLogic.soundSelect);
                    }
                    break;

                case 13:
                    // Controls screen: fire returns to the pause menu if a run is paused,
                    // otherwise to the main menu.
                    if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        if (canResume) {
                            gameState = 2;
                        } else {
                            gameState = 14;
                            GameLogic.playSound(GameLogic.soundConfirm);
                        }
                        needsRepaint = true;
                    }
                    break;

                case 14:
                    // Main menu: direction keys cycle menuIndex through 0 to 6, skipping 1 while
                    // there is no progress, and fire acts on the item. Keys 9, 3 and 7 (slots 10,
                    // 6 and 8) edit the saved progress directly.
                    if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        switch (menuIndex) {
                            case 0:
                            case 1:
                                // New game with progress, or any choice while a reset is pending,
                                // goes to the prompt of state 19. Otherwise the saved position is
                                // loaded: levelProgress[1] is the level index and levelProgress[0]
                                // the column. State 15 then moves to state 9 because loadStep is
                                // no longer 0.
                                if ((!hasNoStars()) && menuIndex == 0) {
                                    gameState = 19;
                                    confirmReset = true;
                                } else {
                                    if (confirmReset) {
                                        gameState = 19;
                                    } else {
                                        gameState = 15;
                                        levelNumber = (byte) (levelProgress[1] + 1);
                                        selection[2] = levelProgress[1];
                                        selection[3] = levelProgress[0];
                                        stageId = levelOrder[levelNumber - 1];
                                    }
                                }
                                freeTour = false;
                                loadSubStep = 0;
                                break;

                            case 2:
                                // Free tour always opens the selector at level 1 in the contest
                                // row.
                                gameState = 7;
                                levelNumber = 1;
                                stageId = levelOrder[levelNumber - 1];
                                freeTour = true;
                                selectRowY = 23;
                                loadSubStep = 0;
                                break;

                            case 3:
                                gameState = 13;
                                if (images[3] == null) {
                                    loadImage(3, "/control.png", images);
                                }
                                canResume = false;
                                break;

                            case 4:
                                // The sound choice is saved at once.
                                if (soundOption == 7) {
                                    soundOption = 8;
                                    GameLogic.playSound(GameLogic.soundConfirm);
                                } else {
                                    soundOption = 7;
                                }
                                GameLogic.save();
                                break;

                            case 5:
                                gameState = 23;
                                if (images[4] == null) {
                                    loadImage(4, "/credits.png", images);
                                }
                                break;

                            case 6:
                                clearKeys();
                                gameState = 8;
                                break;

                            default:
                                break;
                        }
                        needsRepaint = true;
                    } else if (keyStates[3] >= 1 || keyStates[1] >= 1) {
                        keyStates[3] = -1;
                        keyStates[1] = -1;
                        // Example with no progress: stepping forward from item 0 lands on 2, and
                        // stepping back from 2 lands on 0; stepping back from 0 wraps to 6.
                        menuIndex = (byte) ((menuIndex + 1) % 7);
                        if ((hasNoStars()) && menuIndex == 1) {
                            menuIndex = 2;
                        }
                    } else if (keyStates[2] >= 1 || keyStates[0] >= 1) {
                        keyStates[2] = -1;
                        keyStates[0] = -1;
                        menuIndex--;
                        if ((hasNoStars()) && menuIndex == 1) {
                            menuIndex = 0;
                        }
                        if (menuIndex < 0) {
                            menuIndex = 6;
                        }
                    }

                    if (keyStates[10] >= 1) {
                        keyStates[10] = -1;
                        // Key 9 steps back one level, removes one goal from both columns of the
                        // level it lands on and resets the column to contest. Key 3 resets the
                        // position only, and key 7 clears every goal and best score but keeps the
                        // position. Each change is saved at once.
                        if (levelProgress[1] > 0) {
                            levelProgress[1]--;
                            starsEarned[levelProgress[1]][0]--;
                            starsEarned[levelProgress[1]][1]--;
                        }
                        levelProgress[0] = 0;
                        GameLogic.save();
                        needsRepaint = true;
                    } else if (keyStates[6] >= 1) {
                        keyStates[6] = -1;
                        levelProgress[0] = 0;
                        levelProgress[1] = 0;
                        GameLogic.save();
                        needsRepaint = true;
                    } else if (keyStates[8] >= 1) {
                        keyStates[8] = -1;
                        for (loopCounter = 0; loopCounter < 6; loopCounter++) {
                            starsEarned[loopCounter][0] = 0;
                            starsEarned[loopCounter][1] = 0;
                            bestScores[loopCounter][0] = 0;
                            bestScores[loopCounter][1] = 0;
                        }
                        GameLogic.save();
                        needsRepaint = true;
                    }
                    break;

                case 18:
                    // Level card: back returns to the menu. Fire shows the state-25 wait first,
                    // painted at once, on the session's first run or on a contest run; otherwise
                    // it starts the run with the intro text and sprite right away.
                    if (keyStates[11] >= 1) {
                        keyStates[11] = -1;
                        gameState = 14;
                        GameLogic.playSound(GameLogic.soundConfirm);
                        needsRepaint = true;
                    } else if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        if (firstRun || selection[3] == 0) {
                            firstRun = false;
                            gameState = 25;
                            introStartTime = System.currentTimeMillis();
                            needsRepaint = true;
                            repaint();
                            serviceRepaints();
                        } else {
                            GameLogic.resetIndex = 0;
                            GameLogic.startRun();
                            loadStoryText(1, 0, 0, 0, "/text.dat");
                            characterSprite = new Sprite(false, "/nana.bin", true);
                            setTextOrigin(7, 14);
                            subState = 0;
                            pendingStory = true;
                        }
                    }
                    break;

                case 19:  //retry / reset prompt
                    // Two choices, at y 34 and 46. Upper: in reset mode keep the data and go to
                    // the menu, otherwise load the saved position through state 15. Lower: in
                    // reset mode wipe progress, otherwise go to the menu on continue. confirmReset
                    // stays set while the sixth level's sponsor count is 3, so the question comes
                    // back.
                    if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        if (resetChoice == 34) {
                            if (confirmReset) {
                                gameState = 14;
                                if (starsEarned[5][1] != 3) {
                                    confirmReset = false;
                                }
                                GameLogic.playSound(GameLogic.soundConfirm);
                            } else {
                                gameState = 15;
                                levelNumber = (byte) (levelProgress[1] + 1);
                                selection[2] = levelProgress[1];
                                selection[3] = levelProgress[0];
                                stageId = levelOrder[levelNumber - 1];
                                freeTour = false;
                            }
                        } else if (confirmReset) {
                            confirmReset = false;
                            resetProgress();
                            gameState = 14;
                            GameLogic.playSound(GameLogic.soundConfirm);
                        } else {
                            gameState = 14;
                            if (starsEarned[5][1] != 3) {
                                confirmReset = false;
                            }
                            GameLogic.playSound(GameLogic.soundConfirm);
                            menuIndex = 1;
                        }
                        resetChoice = 34;
                        needsRepaint = true;
                    } else if (keyStates[0] >= 1) {
                        keyStates[0] = -1;
                        if (resetChoice != 34) {
                            resetChoice = 34;
                            needsRepaint = true;
                        }
                    } else if (keyStates[1] >= 1) {
                        keyStates[1] = -1;
                        if (resetChoice != 46) {
                            resetChoice = 46;
                            needsRepaint = true;
                        }
                    }
                    break;

                case 23:
                    // Credits screen: fire returns to the main menu.
                    if (keyStates[13] >= 1) {
                        keyStates[13] = -1;
                        gameState = 14;
                        GameLogic.playSound(GameLogic.soundConfirm);
                        needsRepaint = true;
                    }
                    break;

                case 25:    //wait for any key, then start the run with the story text
                    // Keys count only 30 ms after introStartTime, and all six handled slots are
                    // consumed together. The run then starts the same way as fire in state 18.
                    if ((keyStates[11] >= 1 || keyStates[13] >= 1 || keyStates[1] >= 1 || keyStates[0] >= 1 || keyStates[2] >= 1 || keyStates[3] >= 1) && (System.currentTimeMillis() - introStartTime >= 30)) {
                        keyStates[11] = -1;
                        keyStates[13] = -1;
                        keyStates[1] = -1;
                        keyStates[0] = -1;
                        keyStates[2] = -1;
                        keyStates[3] = -1;
                        GameLogic.resetIndex = 0;
                        GameLogic.startRun();
                        loadStoryText(1, 0, 0, 0, "/text.dat");
                        characterSprite = new Sprite(false, "/nana.bin", true);
                        setTextOrigin(7, 14);
                        subState = 0;
                        pendingStory = true;
                        needsRepaint = true;
                    }
                    break;

                default:
                    break;
            }

            //advance direction key states
            for (scanIndex = 0; scanIndex < 4; scanIndex++) {
                // Direction slots 0 to 3 age once per pass: a handled or released -1 becomes 0 and
                // a fresh 1 becomes 2. Because handlers test >= 1 and write -1, each press is
                // acted on once.
                if (keyStates[scanIndex] == -1) {
                    keyStates[scanIndex] = 0;
                }
                if (keyStates[scanIndex] == 1) {
                    keyStates[scanIndex] = 2;
                }
            }

            // serviceRepaints returns only after paint has run, so paint sees the state just set
            // and the measured frame time includes drawing.
            repaint();
            serviceRepaints();

            //keep a steady frame time during the run
            if (gameState == 1) {
                // During a run each pass is padded to 62 ms; a longer pass sleeps just 2 ms.
                frameTime = (short) (System.currentTimeMillis() - frameStart);
                if (frameTime < 62) {
                    try {
                        Thread.sleep(62 - frameTime);
                        frameTime = 62;
                    } catch (Exception ex2) {
                    }
                } else {
                    try {
                        Thread.sleep(2);
                    } catch (Exception ex2) {
                    }
                }
            }
            // Measured after any sleep and used by the next updateGame. Example: 40 ms of work
            // plus a 22 ms sleep gives about 62.
            frameTime = System.currentTimeMillis() - frameStart;
        }

        // Reached only after the quit prompt sets state 3.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    static void clearKeys() {
        // Sets every slot to 0 rather than -1, so a key still held is forgotten. Its release then
        // writes -1, which run() turns back to 0 for slots 0 to 3.
        for (scanIndex = 0; scanIndex < 14; scanIndex++) {
            keyStates[scanIndex] = 0;
        }
    }

    //menu background with a black panel on the right
    static void drawMenuBackground(Graphics g) {
        // Draws images[0] full-screen and blacks out x 52 to 95.
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(52, 0, 44, 65);
    }

    /**
     * Draws the screen for the current gameState, and for some states also advances them: state 1
     * types dialog and records run results, 5 times out, and 15 and 17 move on to loading.
     */
    protected void paint(Graphics g) {
        DeviceControl.stopVibra();
        switch (gameState) {
            case 1:
                // Free play and the wipe phases (subState <= 0) redraw the whole scene each frame,
                // back to front: background, obstacles, player, hint, score, then the sign and
                // panel animation.
                if (subState <= 0) {
                    updateScroll(g);        //scroll/level redraw
                    drawObstacles(g);
                    //blink the character every other frame while paused
                    if (GameLogic.paused) {
                        if (frameCounter % 2 == 0) {
                            drawCharacter(g);
                        }
                    } else {
                        drawCharacter(g);
                    }
                    drawHint(g);
                    drawScoreBar(g);
                    g.setClip(0, 0, 96, 65);
                    drawIntro(g);
                    frameCounter++;
                    break;
                }

                //type the dialog text one character per frame
                if ((subState != 1) && (subState != 2) && (subState != 7) && (subState != 6)) {
                    break;
                }

                // In phases 1, 2, 6 and 7 each paint draws one more character on top of what
                // earlier paints left, so the text appears to type. Other positive phases, such as
                // 3 and 8 waiting for a key, draw nothing.
                currentChar = currentText.charAt(textPos);
                drawChar(g, currentChar, 7, textPos);
                textPos++;

                // After the last character, the intro dialog (1 or 2) waits in 3 for a key, and
                // the ending (6 or 7) waits in 8 after recording the result.
                if (textPos > currentText.length() - 1) {
                    if (subState == 2 || subState == 1) {
                        subState = 3;
                    } else if (subState == 7 || subState == 6) {
                        subState = 8;
                        // A met goal advances the story position. Contest met moves to the sponsor
                        // column of the same level; sponsor met returns to contest on the next
                        // level. After the sixth level (index 5), a sponsor count of 3 sets
                        // confirmReset, otherwise the level index wraps to 0. Example: level index
                        // 2 with sponsor met becomes index 3, contest.
                        if (evaluateRun()) {
                            if (levelProgress[0] == 0) {
                                levelProgress[0] = 1;
                                starsEarned[levelProgress[1]][0]++;
                            } else {
                                levelProgress[0] = 0;
                                starsEarned[levelProgress[1]][1]++;
                                if (levelProgress[1] < 5) {
                                    levelProgress[1]++;
                                } else {
                                    if (starsEarned[5][1] == 3) {
                                        confirmReset = true;
                                    } else {
                                        levelProgress[1] = 0;
                                    }
                                }
                            }
                            GameLogic.save();
                        }
                    }
                }
                break;

            case 2: // game menu (paused)
                // In a story run the target uses the same 3 * column + goals index. The item label
                // is centred at (96 - 7 * length) / 2; for "resume" (6 letters) that is x 27, with
                // the arrows at 11 and 71.
                if (needsRepaint) {
                    drawMenuBackground(g);
                    drawBigText("pause", 33, 5, false, g);
                    if (!freeTour) {
                        g.setClip(0, 0, 96, 65);
                        drawPanel(3, 18, 90, 30, g);
                        drawString(10, 25, "Make " + GameLogic.targetScores[levelNumber - 1][3 * selection[3] + starsEarned[selection[2]][selection[3]]] + " points", g);
                        if (selection[3] == 1) {
                            drawString(10, 33, "with " + trickNames[selection[2]], g);
                        }
                    }
                    if (pauseIndex != 3) {
                        label = pauseLabels[pauseIndex];
                    } else {
                        // Item 3 appends the sound suffix: pauseLabels[soundOption - 2] is " off"
                        // or " on".
                        label = pauseLabels[pauseIndex] + pauseLabels[soundOption - 2];
                    }
                    drawBigText(label, (96 - label.length() * 7) / 2, 52, false, g);
                    arrowSprite.drawRegion(g, (64 - label.length() * 7) / 2, 52, 0, 0, 10, 9);
                    arrowSprite.drawRegion(g, 77 - (64 - label.length() * 7) / 2 + 5, 52, 9, 0, 10, 9);
                    g.setClip(0, 0, 96, 65);

                    needsRepaint = false;
                }
                break;

            case 4:
                // Asset loading screen; the filled bar is loadStep * 6 px wide inside a 35 px
                // frame.
                g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenuBackground(g);
                g.drawImage(images[2], 34, 5, Graphics.TOP | Graphics.LEFT);
                logoSprite.drawFrame(g, 41, 53, 0);
                g.setColor(0);
                g.drawRect(3, 55, 35, 5);
                g.fillRect(3, 55, loadStep * 6, 5);
                break;

            case 5:
                // Free-tour result screen; the points label is right-aligned at 98 - 8 * length.
                if (needsRepaint) {
                    drawMenuBackground(g);
                    drawBigText("run finished", 5, 3, false, g);
                    drawBigText("try again", 20, 47, false, g);
                    drawBigText("score hit", 34, 19, false, g);
                    label = GameLogic.score + " pts";
                    drawBigText(label, 98 - 8 * label.length(), 30, false, g);
                    drawBigText("go", 82, 57, false, g);
                    needsRepaint = false;
                }
                // After 50 s without a key, the screen moves to level select by itself.
                if (System.currentTimeMillis() - runStartTime > 50000) {
                    gameState = 7;
                    needsRepaint = true;
                }
                break;

            case 7:
                // Three boxes per row at x 63, 74 and 85, filled with squares for the chosen
                // level's starsEarned; a locked level shows the lock instead.
                if (needsRepaint) {
                    drawMenuBackground(g);
                    drawBigText("free tour", 19, 5, false, g);
                    drawBigText("level" + levelNumber, 30, 18, false, g);
                    if (levelNumber > 1) {
                        arrowSprite.drawRegion(g, 14, 18, 0, 0, 10, 9);
                    }
                    if (levelNumber < 6) {
                        arrowSprite.drawRegion(g, 76, 18, 9, 0, 10, 9);
                    }
                    drawBigText("contest", 12, 31, false, g);
                    drawBigText("sponsor", 12, 43, false, g);
                    if (levelNumber <= levelProgress[1] + 1) {
                        drawBigText("select", 54, 57, false, g);
                        drawBigText(">", 3, selectRowY + 8, false, g);
                        g.setClip(0, 0, 96, 65);
                        g.setColor(0xffffff);
                        for (lineIndex = 0; lineIndex < 3; lineIndex++) {
                            g.drawRect(63 + lineIndex * 11, 31, 8, 8);
                            g.drawRect(63 + lineIndex * 11, 43, 8, 8);
                        }
                        g.setColor(0x000000);

                        lineIndex = 0;

                        while (lineIndex < starsEarned[levelNumber - 1][0]) {
                            squareSprite.drawFrame(g, 62 + lineIndex * 11, 31, 0);
                            lineIndex++;
                        }
                        lineIndex = 0;

                        while (lineIndex < starsEarned[levelNumber - 1][1]) {
                            squareSprite.drawFrame(g, 62 + lineIndex * 11, 43, 0);
                            lineIndex++;
                        }

                    } else {
                        g.setClip(0, 0, 96, 65);
                        lockSprite.drawFrame(g, 72, 36, 0);
                    }
                    drawBigText("back", 0, 57, false, g);
                    needsRepaint = false;
                }
                break;

            case 8:
                if (needsRepaint) {
                    drawMenuBackground(g);
                    drawBigText("do you want", 9, 5, false, g);
                    drawBigText("to quit", 28, 20, false, g);
                    drawBigText("the game ?", 18, 35, false, g);
                    drawBigText("yes", 0, 57, false, g);
                    drawBigText("no", 82, 57, false, g);
                    needsRepaint = false;
                }
                break;

            case 9:
                // Draws only the growing bar over what paint state 15 or 17 left on screen.
                g.fillRect(3, 55, 5 * loadSubStep, 5);
                break;

            case 12:
                // Shows the chosen level and column, and the stored best score once it is above 0.
                if (needsRepaint) {
                    drawMenuBackground(g);
                    drawPanel(1, 22, 94, 31, g);
                    drawBigText("free tour", 19, 2, false, g);
                    drawBigText("level" + levelNumber, 30, 12, false, g);
                    drawString(6, 25, "Do your best on this run", g);
                    if (selection[3] == 1) {
                        drawString(6, 33, "with " + trickNames[selection[2]], g);
                    }
                    if (bestScores[selection[2]][selection[3]] > 0) {
                        drawString(6, 43, "Best score is " + bestScores[selection[2]][selection[3]] + " pts", g);
                    }
                    drawBigText("back", 0, 56, false, g);
                    drawBigText("go", 82, 57, false, g);
                    needsRepaint = false;
                }
                break;

            case 13:
                if (needsRepaint) {
                    g.setColor(0xffffff);
                    g.drawLine(0, 65, 96, 65);
                    g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 14: //main menu
                // Redraws only when the highlighted item changed or needsRepaint is set. The label
                // is centred as in the pause menu, but the right arrow sits 2 px further right (+7
                // instead of +5).
                if (menuIndex == lastMenuIndex && !needsRepaint) {
                    break;
                }
                drawMenuBackground(g);
                g.drawImage(images[2], 34, 5, Graphics.TOP | Graphics.LEFT);
                if (menuIndex != 4) {
                    label = menuLabels[menuIndex];
                } else {
                    label = menuLabels[menuIndex] + menuLabels[soundOption];
                }
                drawBigText(label, (96 - label.length() * 7) / 2, 52, false, g);
                arrowSprite.drawRegion(g, (64 - label.length() * 7) / 2, 52, 0, 0, 10, 9);
                arrowSprite.drawRegion(g, 77 - (64 - label.length() * 7) / 2 + 7, 52, 9, 0, 10, 9);
                g.setClip(0, 0, 96, 65);
                lastMenuIndex = menuIndex;
                needsRepaint = false;
                break;

            case 15:
                // Entry to both kinds of loading: with loadStep 0 (first start) it runs
                // GameLogic.preload and goes to asset loading in state 4; later it goes to level
                // loading in state 9.
                drawMenuBackground(g);
                g.drawImage(images[2], 34, 5, Graphics.TOP | Graphics.LEFT);
                logoSprite.drawFrame(g, 36, 53, 0);
                g.setColor(0);
                g.drawRect(3, 55, 30, 5);
                if (loadStep == 0) {
                    GameLogic.preload();
                    gameState = 4;
                    break;
                }
                gameState = 9;
                break;

            case 17:
                // Paints the bottom bar and loading frame once, then hands over to level loading.
                g.setColor(0xffffff);
                g.fillRect(0, 56, 51, 9);
                g.setColor(0);
                g.fillRect(51, 56, 45, 9);
                logoSprite.drawFrame(g, 41, 53, 0);
                g.drawRect(3, 55, 35, 5);
                gameState = 9;
                break;

            case 18:
                // Draws the whole story text at once from textPos (reset to 0 by setTextOrigin),
                // then the sprite chosen by cardInfo at the top right and the spriteSet[33] frame
                // shifted by cardOffsets. The extra spriteSet[34] drawing appears only for frame 6
                // with a non-zero entry offset.
                if (needsRepaint) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 96, 65);
                    g.setColor(0xffffff);
                    g.fillRect(1, 1, 94, 55);
                    drawBigText("back", 0, 57, false, g);
                    drawBigText("go", 82, 57, false, g);
                    while (textPos < currentText.length()) {
                        currentChar = currentText.charAt(textPos);
                        drawChar(g, currentChar, 3, textPos);
                        textPos++;
                    }
                    g.setClip(0, 0, 96, 65);
                    spriteSet[cardInfo[0]].drawFrame(g, 95 - spriteSet[cardInfo[0]].width, 1, cardInfo[1]);
                    spriteSet[33].drawFrame(g, 3 - cardOffsets[cardInfo[2]], 1, cardInfo[2]);
                    if (cardInfo[2] == 6 && cardInfo[3] != 0) {
                        spriteSet[34].drawFrame(g, 3 - cardOffsets[cardInfo[2]] + 27, 3, 0);
                    }
                    needsRepaint = false;
                }
                break;

            case 19:
                // Shows the reset question when confirmReset is set. Otherwise it shows "retry"
                // when the chosen level and column equal the saved position, and "continue" when a
                // met goal has moved the saved position on.
                if (needsRepaint) {
                    g.setClip(0, 0, 96, 65);
                    drawMenuBackground(g);
                    drawBigText(">", 12, resetChoice, false, g);
                    if (confirmReset) {
                        drawBigText("do you want", 9, 2, false, g);
                        drawBigText("to reset", 20, 12, false, g);
                        drawBigText("data ?", 27, 22, false, g);
                        drawBigText("no", 41, 34, false, g);
                        drawBigText("yes", 37, 46, false, g);
                    } else if (selection[2] == levelProgress[1] && selection[3] == levelProgress[0]) {
                        drawBigText("level" + levelNumber, 30, 4, false, g);
                        drawBigText("retry", 30, 34, false, g);
                        drawBigText("menu", 34, 46, false, g);
                    } else {
                        drawBigText("level" + levelNumber, 30, 4, false, g);
                        drawBigText("continue", 20, 34, false, g);
                        drawBigText("menu", 34, 46, false, g);
                    }
                    needsRepaint = false;
                }
                break;

            case 23:
                if (needsRepaint) {
                    g.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 25:
                break;

            default:
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        // Sets handlingKey so run() skips its state step meanwhile. A mapped key writes 1 to its
        // slot, or 2 if the slot was already 1. KEY_NUM5 feeds slot 1 during a run and the fire
        // slot 13 elsewhere.
        handlingKey = true;
        if (!inputLocked) {
            switch (keyCode) {
                case -7:
                case KEY_NUM0:
                    if (keyStates[13] == 1) {
                        keyStates[13] = 2;
                    } else {
                        keyStates[13] = 1;
                    }
                    break;
                case -6:
                    if (keyStates[11] == 1) {
                        keyStates[11] = 2;
                    } else {
                        keyStates[11] = 1;
                    }
                    break;
                case -2:
                case KEY_NUM8:
                    if (keyStates[1] == 1) {
                        keyStates[1] = 2;
                    } else {
                        keyStates[1] = 1;
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    if (keyStates[0] == 1) {
                        keyStates[0] = 2;
                    } else {
                        keyStates[0] = 1;
                    }
                    break;
                case KEY_NUM1:
                    if (keyStates[4] == 1) {
                        keyStates[4] = 2;
                    } else {
                        keyStates[4] = 1;
                    }
                    break;
                case KEY_NUM3:
                    if (keyStates[6] == 1) {
                        keyStates[6] = 2;
                    } else {
                        keyStates[6] = 1;
                    }
                    break;
                case KEY_NUM4:
                    if (keyStates[2] == 1) {
                        keyStates[2] = 2;
                    } else {
                        keyStates[2] = 1;
                    }
                    break;
                case KEY_NUM5:
                    if (gameState == 1) {
                        if (keyStates[1] == 1) {
                            keyStates[1] = 2;
                        } else {
                            keyStates[1] = 1;
                        }
                    } else if (keyStates[13] == 1) {
                        keyStates[13] = 2;
                    } else {
                        keyStates[13] = 1;
                    }
                    break;
                case KEY_NUM6:
                    if (keyStates[3] == 1) {
                        keyStates[3] = 2;
                    } else {
                        keyStates[3] = 1;
                    }
                    break;
                case KEY_NUM7:
                    if (keyStates[8] == 1) {
                        keyStates[8] = 2;
                    } else {
                        keyStates[8] = 1;
                    }
                    break;
                case KEY_NUM9:
                    if (keyStates[10] == 1) {
                        keyStates[10] = 2;
                    } else {
                        keyStates[10] = 1;
                    }
                    break;
                default:
                    break;
            }

            // Any key, mapped or not, ends a finished dialog: after the intro (3) play starts in
            // subState -2, and after the ending (8) the prompt of state 19 opens.
            if (subState == 3) {
                subState = -2;
                clearKeys();
            } else if (subState == 8) {
                pendingStory = true;
                subState = 10;
                clearKeys();
                gameState = 19;
                needsRepaint = true;
            }
            // During free play every press also triggers GameLogic.jump, on top of setting the key
            // slot above.
            if (gameState == 1) {
                if ((subState == -2 || subState == -7)) {
                    pendingPause = true;
                    GameLogic.jump();
                }
            }
        }
        handlingKey = false;
    }

    protected void keyReleased(int keyCode) {
        // Toggles direction slots on release: -1 (already handled) becomes 0, and any other value
        // becomes -1. KEY_NUM5 releases slot 1.
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                if (keyStates[0] == -1) {
                    keyStates[0] = 0;
                } else {
                    keyStates[0] = -1;
                }
                break;
            case KEY_NUM4:
                if (keyStates[2] == -1) {
                    keyStates[2] = 0;
                } else {
                    keyStates[2] = -1;
                }
                break;
            case KEY_NUM6:
                if (keyStates[3] == -1) {
                    keyStates[3] = 0;
                } else {
                    keyStates[3] = -1;
                }
                break;
            case KEY_NUM8:
            case -2:
                if (keyStates[1] == -1) {
                    keyStates[1] = 0;
                } else {
                    keyStates[1] = -1;
                }
                break;
            case KEY_NUM5:
                if (keyStates[1] == -1) {
                    keyStates[1] = 0;
                } else {
                    keyStates[1] = -1;
                }
                break;
            default:
                break;
        }

        // A release reaches GameLogic.release only during free play and while input is not locked.
        if (!inputLocked && gameState == 1 && (subState == -2 || subState == -7)) {
            GameLogic.release();
        }
    }

    //draw the tiled background straight to the screen
    void drawScrollingBg(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        // Draws a rectangle of the repeating map straight to g; stage 4 uses it every frame. The
        // world area from (startCol, startRow) to (endCol, endRow) is covered with 16 by 24 tiles.
        // Each map cell is two bytes of tileData, the tile's column and row in tileSheet, and the
        // map repeats every mapW * 16 by mapH * 24 pixels.
        int baseX = this.tileOriginX;
        int baseY = this.tileOriginY;

        int tileW = 16;
        int tileH = 24;
        int mapW, mapH;
        byte[] tileData;
        if (!useAltTiles) {
            mapW = GameMidlet.tileWidth;
            mapH = GameMidlet.tileHeight;
            tileData = GameMidlet.tileData;
        } else {
            mapW = GameMidlet.imageWidth;
            mapH = GameMidlet.imageHeight;
            tileData = GameMidlet.imageData;
        }

        int srcX = startCol;
        int srcY = startRow;
        int maxRow = endRow - baseY;
        int maxCol = endCol - baseX;

        int dstY = srcY;
        int dstX = srcX;

        int absWorldX = startCol;
        int absWorldY = startRow;

        int flipX = 0;
        int flipY = 0;

        // Negative world coordinates are mirrored into the repeat period before the tile lookup.
        if (absWorldX < 0) {
            flipX = 1;
            absWorldX = -absWorldX;
        }
        if (absWorldY < 0) {
            flipY = 1;
            absWorldY = -absWorldY;
        }
        // Example with mapW 10 (period 160): x 200 gives 40, so drawing starts at map column 40 >>
        // 4 = 2, with the first tile 40 & 15 = 8 px left of the edge.
        int wrapPxX = absWorldX % (mapW * tileW);
        if (flipX != 0) {
            wrapPxX = mapW * tileW - 1 - wrapPxX;
        }
        int wrapPxY = absWorldY % (mapH * tileH);
        if (flipY != 0) {
            wrapPxY = mapH * tileH - 1 - wrapPxY;
        }
        int tileY = dstY - baseY - (wrapPxY % 24);
        int row = wrapPxY / 24;

        while (tileY < maxRow) {
            int mapRow = (row % mapH) * mapW;
            int subCol = wrapPxX >> 4;
            int tileX = dstX - baseX - (wrapPxX & 15);

            while (tileX < maxCol) {
                int idx = mapRow + (subCol % mapW);
                byte srcTileX = tileData[idx << 1];
                byte srcTileY = tileData[(idx << 1) + 1];

                // Each tile clips a 17 by 25 cell and draws the whole sheet offset by the tile's
                // column and row.
                g.setClip(tileX, tileY, tileW + 1, tileH + 1);
                g.drawImage(tileSheet, tileX - tileW * srcTileX, tileY - tileH * srcTileY, Graphics.TOP | Graphics.LEFT);

                tileX += 16;
                subCol++;
            }
            tileY += 24;
            row++;
        }

        // Repaints the right and bottom edge lines white after the tiles.
        g.setClip(0, 0, 96, 65);
        g.setColor(0xffffff);
        g.drawLine(96 - 1, 0, 96 - 1, 65 - 1);
        g.drawLine(0, 65 - 1, 96 - 1, 65 - 1);
    }

    //render into off-screen (tile paste)
    void drawTileLayer(Image target, int startCol, int startRow, int endCol, int endRow) {
        // Same tile walk as drawScrollingBg, but into one scroll buffer. The buffer's world origin
        // depends on which of the four current references target is; those fields are swapped by
        // updateScroll, so the origin follows the buffer's present position. Anything outside the
        // buffer's image is simply not kept.
        int baseX = 0;
        int baseY = 0;
        if (target == tileTopLeft) {
            baseX = this.tileOriginX;
            baseY = this.tileOriginY;
        }
        if (target == tileBottomLeft) {
            baseX = this.tileOriginX;
            baseY = this.tileOriginY + 65;
        }
        if (target == tileTopRight) {
            baseX = this.tileOriginX + 96;
            baseY = this.tileOriginY;
        }
        if (target == tileBottomRight) {
            baseX = this.tileOriginX + 96;
            baseY = this.tileOriginY + 65;
        }

        int tileW = 16;
        int tileH = 24;
        int mapW, mapH;
        byte[] tileData;
        if (!useAltTiles) {
            mapW = GameMidlet.tileWidth;
            mapH = GameMidlet.tileHeight;
            tileData = GameMidlet.tileData;
        } else {
            mapW = GameMidlet.imageWidth;
            mapH = GameMidlet.imageHeight;
            tileData = GameMidlet.imageData;
        }

        int srcX = startCol;
        int srcY = startRow;
        Graphics g = target.getGraphics();
        int maxRow = endRow - baseY;
        int maxCol = endCol - baseX;

        int dstY = srcY;
        int dstX = srcX;

        int absWorldX = startCol;
        int absWorldY = startRow;

        int flipX = 0;
        int flipY = 0;

        if (absWorldX < 0) {
            flipX = 1;
            absWorldX = -absWorldX;
        }
        if (absWorldY < 0) {
            flipY = 1;
            absWorldY = -absWorldY;
        }
        int wrapPxX = absWorldX % (mapW * tileW);
        if (flipX != 0) {
            wrapPxX = mapW * tileW - 1 - wrapPxX;
        }
        int wrapPxY = absWorldY % (mapH * tileH);
        if (flipY != 0) {
            wrapPxY = mapH * tileH - 1 - wrapPxY;
        }
        int tileY = dstY - baseY - (wrapPxY % 24);
        int row = wrapPxY / 24;

        while (tileY < maxRow) {
            int mapRow = (row % mapH) * mapW;
            int subCol = wrapPxX >> 4;
            int tileX = dstX - baseX - (wrapPxX & 15);

            while (tileX < maxCol) {
                int idx = mapRow + (subCol % mapW);
                byte srcTileX = tileData[idx << 1];
                byte srcTileY = tileData[(idx << 1) + 1];

                g.setClip(tileX, tileY, tileW + 1, tileH + 1);
                g.drawImage(tileSheet, tileX - tileW * srcTileX, tileY - tileH * srcTileY, Graphics.TOP | Graphics.LEFT);

                tileX += 16;
                subCol++;
            }
            tileY += 24;
            row++;
        }
    }

    //keep the four tile buffers in step with the camera and draw them
    void updateScroll(Graphics g) {
        // Keeps the 2 by 2 buffer window in step with the target. Outside stage 4 it draws only
        // newly exposed strips. When the target has moved a full screen (96 px across or 65 down)
        // or back past the origin, it swaps the buffer pairs and moves tileOriginX/Y by one
        // screen. Finally it blits the four buffers offset by target minus origin.
        int screenW, screenH, targetTileX, targetTileY;
        if (useAltTiles) {
            targetTileX = this.targetX;
            targetTileY = this.targetY;
        } else {
            targetTileX = this.tileMapX;
            targetTileY = this.tileMapY + 8;
        }
        int deltaX = targetTileX - this.tileOriginX;
        int deltaY = targetTileY - this.tileOriginY;

        screenW = 96;
        screenH = 65;

        // Stage 4 always takes the else branch and redraws the visible area with drawScrollingBg.
        if ((!resetScroll) && stageId != 4) {
            scrollHorizontal(targetTileX, targetTileY);
            if (deltaX >= screenW || deltaX < 0) {

                Image swap = tileTopLeft;
                tileTopLeft = tileTopRight;
                tileTopRight = swap;
                swap = tileBottomLeft;
                tileBottomLeft = tileBottomRight;
                tileBottomRight = swap;

                if (deltaX >= screenW) {
                    drawTileLayer(tileTopRight, tileOriginX + screenW, tileOriginY, tileOriginX + deltaX, tileOriginY + screenH);
                    drawTileLayer(tileBottomRight, tileOriginX + screenW, tileOriginY + screenH, tileOriginX + deltaX, tileOriginY + 2 * screenH);
                    tileOriginX += screenW;
                } else {
                    tileOriginX -= screenW;
                }

                lastScrollX = targetTileX;
            }
            scrollVertical(targetTileX, targetTileY);
            if (deltaY >= screenH || deltaY < 0) {

                Image swap = tileTopLeft;
                tileTopLeft = tileBottomLeft;
                tileBottomLeft = swap;
                swap = tileTopRight;
                tileTopRight = tileBottomRight;
                tileBottomRight = swap;

                if (deltaY >= screenH) {
                    tileOriginY += screenH;
                    drawTileLayer(tileBottomLeft, tileOriginX, tileOriginY + screenH, tileOriginX + screenW, tileOriginY + deltaY);
                    drawTileLayer(tileBottomRight, tileOriginX + screenW, tileOriginY, tileOriginX + 2 * screenW, tileOriginY + deltaY);
                } else {
                    tileOriginY -= screenH;
                    drawTileLayer(tileTopLeft, tileOriginX, tileOriginY + screenH + deltaY, tileOriginX + screenW, tileOriginY + screenH);
                    drawTileLayer(tileTopRight, tileOriginX + screenW, tileOriginY + screenH + deltaY, tileOriginX + 2 * screenW, tileOriginY + screenH);
                }

                lastScrollY = targetTileY;
            }
        } else {
            // A reset redraws only tileTopLeft at the target and makes the target the origin.
            // Stage 4 instead draws the screen directly every frame.
            if (stageId != 4) {
                tileOriginX = targetTileX;
                tileOriginY = targetTileY;
                lastScrollX = targetTileX;
                lastScrollY = targetTileY;

                drawTileLayer(tileTopLeft, targetTileX, targetTileY, targetTileX + screenW, targetTileY + screenH);

                resetScroll = false;
            } else {
                tileOriginX = targetTileX;
                tileOriginY = targetTileY;
                lastScrollX = targetTileX;
                lastScrollY = targetTileY;
                drawScrollingBg(g, targetTileX, targetTileY, targetTileX + screenW, targetTileY + screenH);
            }
        }

        // Buffers are placed at minus the offset so the target's world point lands at screen (0,
        // 0); an offset of (10, 5) puts tileTopRight at x 86.
        int offsetX = targetTileX - this.tileOriginX;
        int offsetY = targetTileY - this.tileOriginY;

        if (stageId != 4) {
            g.drawImage(tileTopLeft, -offsetX, -offsetY, 0);
            g.drawImage(tileTopRight, 96 - offsetX, -offsetY, 0);
            g.drawImage(tileBottomLeft, -offsetX, 65 - offsetY, 0);
            g.drawImage(tileBottomRight, 96 - offsetX, 65 - offsetY, 0);
        }
    }

    //redraw the strips uncovered by a horizontal move
    void scrollHorizontal(int targetX, int unused) {
        // Draws the world columns uncovered since lastScrollX. Moving right fills the right
        // buffers from the old right edge to the new one; moving left fills the left buffers from
        // the new left edge to the old one. It then records the target.
        int screenW, screenH;

        screenW = 96;
        screenH = 65;

        if (targetX - this.lastScrollX > 0) { //se decale à droite
            drawTileLayer(tileTopRight, this.lastScrollX + screenW,
                    this.lastScrollY, targetX + screenW,
                    this.tileOriginY + screenH);
            drawTileLayer(tileBottomRight, this.lastScrollX + screenW,
                    this.tileOriginY + screenH, targetX + screenW,
                    this.lastScrollY + screenH);
        } else if (targetX - this.lastScrollX < 0) { //se decale à gauche
            drawTileLayer(tileTopLeft, targetX,
                    this.lastScrollY, this.lastScrollX, this.tileOriginY + screenH);
            drawTileLayer(tileBottomLeft, targetX,
                    this.tileOriginY + screenH, this.lastScrollX, this.lastScrollY + screenH);
        }
        this.lastScrollX = targetX;
    }

    //redraw the strips uncovered by a vertical move
    void scrollVertical(int targetX, int targetY) {

        // Vertical counterpart of scrollHorizontal: moving down fills the bottom buffers below the
        // old lower edge, moving up fills the top buffers above the old upper edge, and then
        // lastScrollY takes the target.
        int screenW, screenH;

        screenW = 96;
        screenH = 65;

        if (targetY - this.lastScrollY > 0) { // se decale vers le bas
            drawTileLayer(tileBottomLeft, this.lastScrollX, this.lastScrollY + screenH,
                    this.tileOriginX + screenW, targetY + screenH);
            drawTileLayer(tileBottomRight, this.tileOriginX + screenW, this.lastScrollY + screenH,
                    this.lastScrollX + screenW, targetY + screenH);
        } else if (targetY - this.lastScrollY < 0) { // se decale vers le haut
            drawTileLayer(tileTopLeft, targetX, targetY,
                    this.tileOriginX + screenW, this.lastScrollY);
            drawTileLayer(tileTopRight, this.tileOriginX + screenW, targetY,
                    this.lastScrollX + screenW, this.lastScrollY);
        }
        this.lastScrollY = targetY;
    }

    //indicator / flash hint sprites
    void drawHint(Graphics g) {
        // Shows GameLogic's flash sprites for 1.5 s after flashTime: frames 0 and 1 of
        // spriteSet[33] at the top left, other frames at (32, 49), plus spriteSet[34] when
        // flashTarget is set. lastHitTime is refreshed on each frame a hint shows, which delays
        // the end of the run until 2 s after the hint; afterwards both flash values go back to -1.
        if (GameLogic.flashChar >= 0) {
            if (System.currentTimeMillis() - GameLogic.flashTime < 1500) {
                if (GameLogic.flashChar != 0 && GameLogic.flashChar != 1) {
                    spriteSet[33].drawFrame(g, 32, 49, GameLogic.flashChar);
                } else {
                    spriteSet[33].drawFrame(g, 0, 1, GameLogic.flashChar);
                }
                if (GameLogic.flashTarget >= 0) {
                    spriteSet[34].drawFrame(g, 64, 51, GameLogic.flashTarget);
                }
                lastHitTime = System.currentTimeMillis();
            } else {
                GameLogic.flashChar = -1;
                GameLogic.flashTarget = -1;
            }
        }
    }

    //draw the player sprite
    void drawCharacter(Graphics g) {
        // Draws spriteSet[charIndex] centred at x trackOffset + 19 with its bottom at 107 -
        // cameraY - jumpHeight; cameraY 48 with no jump puts the bottom at y 59. Sprite 0 sits 3
        // px lower (5 px for frames 2 and 3), and sprite 3 is placed 10 px left of that x instead
        // of by half its width.
        if (GameLogic.charIndex != lastCharSprite) {
            lastCharSprite = (byte) GameLogic.charIndex;
        }
        if (GameLogic.charIndex == 0) {
            if (GameLogic.charFrame >= 2 && GameLogic.charFrame <= 3) {
                spriteSet[GameLogic.charIndex].drawFrame(g, trackOffset + 19 - spriteSet[GameLogic.charIndex].width / 2, 48 - cameraY + 59 + 2 + 3 - GameLogic.jumpHeight - spriteSet[GameLogic.charIndex].height, GameLogic.charFrame);
            } else {
                spriteSet[GameLogic.charIndex].drawFrame(g, trackOffset + 19 - spriteSet[GameLogic.charIndex].width / 2, 48 - cameraY + 59 + 3 - GameLogic.jumpHeight - spriteSet[GameLogic.charIndex].height, GameLogic.charFrame);
            }
        } else {
            if (GameLogic.charIndex == 3) {
                spriteSet[GameLogic.charIndex].drawFrame(g, trackOffset + 19 - 10, 48 - cameraY + 59 - GameLogic.jumpHeight - spriteSet[GameLogic.charIndex].height, GameLogic.charFrame);
            } else {
                spriteSet[GameLogic.charIndex].drawFrame(g, trackOffset + 19 - spriteSet[GameLogic.charIndex].width / 2, 48 - cameraY + 59 - GameLogic.jumpHeight - spriteSet[GameLogic.charIndex].height, GameLogic.charFrame);
            }
            // In phase 7 spriteSet[35] is drawn 26 px left of the player's x, cycling frames 0 to
            // 3 as progress moves (progress % 8 / 2).
            if (GameLogic.phase == 7) {
                spriteSet[35].drawFrame(g, trackOffset + 19 - 16 - 10, 48 - cameraY + 59 - GameLogic.jumpHeight - 12, GameLogic.progress % 8 / 2);
            }
        }
    }

    //draw score and bonus text, apply pending bonus
    void drawScoreBar(Graphics g) {
        // Right-aligns the score at x 95 with 6 px digits; a running combo shows bonusText below
        // it. After a jump, messageText is drawn at y bonusTimer, which counts down each frame so
        // the text rises. At 1 the bonus is added to the score, which is clamped at 0, the score
        // text is rebuilt and the timer goes back to 12.
        drawBigText(scoreText, 95 - 6 * scoreText.length(), 1, false, g);
        if (GameLogic.comboTimer > 0) {
            drawBigText(bonusText, 95 - 6 * bonusText.length(), 12, false, g);
            bonusStartTime = 0;
        } else if (GameLogic.jumping) {
            if (GameLogic.bonusTimer > 1) {
                GameLogic.bonusTimer--;
                drawBigText(messageText, 95 - 6 * messageText.length(), GameLogic.bonusTimer, false, g);
                bonusStartTime = 0;
            } else {
                GameLogic.bonusTimer = 12;
                if (GameLogic.bonusScore < 0) {
                    labelRowY = 0;
                }
                GameLogic.score += GameLogic.bonusScore;
                if (GameLogic.score < 0) {
                    GameLogic.score = 0;
                }
                scoreText = Integer.toString(GameLogic.score);
                GameLogic.jumping = false;
                GameLogic.bonusScore = 0;
                bonusStartTime = System.currentTimeMillis();
            }
        } else if (GameLogic.comboTimer < 0) {
            // A negative combo timer drops the combo and starts the 2 s label with row 0.
            GameLogic.comboTimer = 0;
            GameLogic.jumping = false;
            bonusStartTime = System.currentTimeMillis();
            labelRowY = 0;
        } else if (System.currentTimeMillis() - bonusStartTime < 2000) {
            // For 2 s after a bonus was applied or dropped, a 26 by 11 window of labelSprite is
            // shown, its row selected by labelRowY.
            g.setClip(69, 11, 26, 11);
            labelSprite.drawFrame(g, 69, 11 - labelRowY, 0);
            g.setClip(0, 0, 96, 64);
        }
    }

    //draw the obstacles on screen
    void drawObstacles(Graphics g) {
        // Draws obstacles from obstacleIndex until one starts past the right edge, at screen x =
        // position - progress + 19 and y = laneHeights[type - 10] - cameraY - height. Below 25,
        // types other than 12 use their own slot; 12 is drawn 6 px left and lowered by x / 4; 25
        // uses slot 24 (16 px lower) plus slot 25; 30 uses its own slot. Other types from 26 up
        // stack type - 25 copies of slot 26, 6 px apart, so type 28 draws 3 blocks.
        lineIndex = 0;
        spriteCount = 0;
        scrollRow = 0;
        for (loopCounter = (byte) (scrollRow + obstacleIndex); loopCounter < obstacleTable.length && obstacleTable[loopCounter][0] <= (GameLogic.progress - 19) + 96; loopCounter++) {
            spriteX = obstacleTable[loopCounter][0] - GameLogic.progress + 19;

            if (((GameLogic.progress - 19) + 96) >= obstacleTable[obstacleIndex][0] && (stageId == 4 || !autoRun)) {
                tempByte = (byte) obstacleTable[loopCounter][1];
                if (tempByte < 25 && tempByte != 12) {
                    spriteSet[tempByte].drawFrame(g, spriteX, laneHeights[tempByte - 10] - cameraY - obstacleTable[loopCounter][2], 0);
                } else if (tempByte == 12) {
                    spriteSet[tempByte].drawFrame(g, spriteX - 6, laneHeights[tempByte - 10] - cameraY - obstacleTable[loopCounter][2] + spriteX / 4, 0);
                } else if (tempByte == 30) {
                    spriteSet[30].drawFrame(g, spriteX, laneHeights[tempByte - 10] - cameraY - obstacleTable[loopCounter][2], 0);
                } else if (tempByte == 25) {
                    spriteSet[24].drawFrame(g, spriteX, laneHeights[tempByte - 10] - cameraY - obstacleTable[loopCounter][2] + 16, 0);
                    spriteSet[25].drawFrame(g, spriteX, laneHeights[tempByte - 10] - cameraY - obstacleTable[loopCounter][2], 0);
                } else {
                    //stacked blocks, one per step above 26
                    for (innerLoopIndex = 0; innerLoopIndex < tempByte - 26 + 1; innerLoopIndex++) {
                        spriteSet[26].drawFrame(g, spriteX, laneHeights[tempByte - 10] - cameraY - obstacleTable[loopCounter][2] - innerLoopIndex * 6, 0);
                    }
                    spriteCount = innerLoopIndex;
                }
            }
        }
    }

    //ending sign animation and dialog panel wipe
    void drawIntro(Graphics graphics) {
        // Runs in the intro (subState 0) and ending (-1) phases. In the ending the sign first
        // moves in, holds for 2 s, then leaves with growing speed: endingKind 2 drops it down
        // until y 105, and endingKind 1 slides it across until x 156, shaking it by up to 3 px
        // during the first 1.5 s of the hold. Otherwise the dialog panel is wiped in from the
        // right, 6 px per frame.
        if ((subState == 0 || subState == -1)) {
            if (dropY < 105 && subState == -1 && endingKind == 2) {
                // The approach ends once the sign is about centred; for a sign 20 px tall that is
                // when dropY reaches 22.
                if (dropY < 32 - endSprite.height / 2) {
                    fallSpeed++;
                    dropY += fallSpeed;
                    lastAnimTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - lastAnimTime < 2000) {
                        fallSpeed = 10;
                    } else {
                        fallSpeed += 2;
                        dropY += fallSpeed;
                    }
                }
                endSprite.drawFrame(graphics, 23, dropY, 0);
            } else if (dropY < 156 && subState == -1 && endingKind == 1) {
                if (dropY < 48 - endSprite.width / 2) {
                    fallSpeed++;
                    dropY += fallSpeed;
                    lastAnimTime = System.currentTimeMillis();
                    endSprite.drawFrame(graphics, dropY, 19, 0);
                } else {
                    if (System.currentTimeMillis() - lastAnimTime < 2000) {
                        fallSpeed = 10;
                        if (System.currentTimeMillis() - lastAnimTime < 1500) {
                            endSprite.drawFrame(graphics, dropY + randomRange(-3, 3), 19, 0);
                        } else {
                            endSprite.drawFrame(graphics, dropY, 19, 0);
                        }
                    } else {
                        fallSpeed += 2;
                        dropY += fallSpeed;
                        endSprite.drawFrame(graphics, dropY, 19, 0);
                    }
                }
            } else {
                wipeProgress += 6;
                // The clip grows leftward from x 93 and its height scales with it: wipeProgress 30
                // gives x 63, width 31 and height 47 * 30 / 90 + 1 = 16.
                graphics.setClip(93 - wipeProgress, 10, wipeProgress + 1, 47 * wipeProgress / 90 + 1);
                drawPanel(3, 10, 90, 47, graphics);
                // At 90, after 15 frames, the panel is complete: the character sprites are drawn
                // and the phase moves to typing (1 for the intro, 6 for the ending). dropY goes
                // back to 0 after the intro so the ending sign later starts from 0.
                if (wipeProgress >= 90) {
                    wipeProgress = 0;
                    if (subState == 0) {
                        graphics.setClip(0, 0, 96, 65);
                        characterSprite.drawFrame(graphics, 67, 1, 0);
                    } else {
                        graphics.setClip(0, 0, 96, 65);
                        characterSprite.drawFrame(graphics, 62, 8, 0);
                        nanaSprite.drawFrame(graphics, 58, 20, 0);
                    }
                    if (subState == 0) {
                        subState = 1;
                        dropY = 0;
                        lastActiveTime = System.currentTimeMillis();
                    } else {
                        subState = 6;
                    }
                }
            }
        }
    }

    //compute the camera height and the scroll target
    void updateCamera() {
        // cameraY normally is 48 - laneOffset, following the ground. If the sprite height plus 4
        // plus the jump above the lane reaches 59 px, the camera rises by the excess. Example:
        // height 20, jump 40 and lane 0 give 64, so cameraY is 48 + 59 - 64 = 43.
        if (59 - (spriteSet[GameLogic.charIndex].height + 4 + (GameLogic.jumpHeight - GameLogic.laneOffset)) <= 0) {
            cameraY = (short) (48 - GameLogic.laneOffset + 59 - (spriteSet[GameLogic.charIndex].height + 4 + (GameLogic.jumpHeight - GameLogic.laneOffset)));
        } else {
            cameraY = (short) (48 - GameLogic.laneOffset);
        }

        if (stageId > 3) {
            // In an image-map segment (flag 0) of a stage above 3: on the switch from the tile
            // map, progress jumps to checkpoint + 120 and the view is rebuilt. For the next 86 px,
            // unless this is the first segment, the target y eases from 39 toward 60 with autoRun
            // on; 43 px in gives 39 + 43 * 21 / 86 = 49.
            if (segmentTable[1][segmentIndex] == 0) {
                int endDistance = 0;
                if (!useAltTiles) {
                    GameLogic.distance = 19;
                    GameLogic.progress = GameLogic.checkpoint + 120;
                    resetScroll = true;
                }
                useAltTiles = true;

                autoRun = false;

                if (GameLogic.progress < GameLogic.checkpoint + 120 + 86 && segmentIndex > 0) {
                    endDistance = 39 + (GameLogic.progress - GameLogic.checkpoint - 120) * 21 / 86;
                    cameraY += 10;
                    autoRun = true;
                } else {
                    endDistance = cameraY;
                }

                setTarget(true, GameLogic.progress - 19, endDistance);
            } else {
                // In a tile-map segment the current progress is saved as the checkpoint on the
                // switch, for the return later. distanceTravelled grows by the change in distance
                // - 19 and wraps at 288, forcing a full redraw; in stage 4 the wrap also puts the
                // run back to its start, so that stage loops. The target descends one pixel per 4
                // travelled.
                if (useAltTiles) {
                    GameLogic.distance = 19;
                    GameLogic.checkpoint = GameLogic.progress;
                    resetScroll = true;
                }
                useAltTiles = false;
                autoRun = true;

                distanceTravelled += GameLogic.distance - 19 - lastDistance;
                lastDistance = (short) (GameLogic.distance - 19);
                if (distanceTravelled >= 288) {

                    lastDistance = 0;
                    distanceTravelled = 0;

                    if (stageId == 4) {
                        GameLogic.progress = 0;
                        startOffset = 0;
                        GameLogic.distance = 19;
                        GameLogic.lapStart = 0;
                        obstacleIndex = 0;
                        segmentPos = 0;
                    }
                    resetScroll = true;
                }

                cameraY += 10;
                setTarget(false, distanceTravelled, -18 + cameraY + distanceTravelled / 4);
            }
        } else {
            // Stages 1 to 3 scroll the image map to progress - 19 - trackOffset, so once
            // trackOffset grows at the end the background stops while the player moves on.
            setTarget(true, -trackOffset + GameLogic.progress - 19, cameraY);
            useAltTiles = true;
        }
    }
}
