/*
 * Runs the game on a full-screen canvas. The thread from startGame calls updateFrame, then repaint
 * and serviceRepaints, and sleeps so each pass takes at least 80 ms. updateFrame and paint both
 * switch on the static state byte, so each state number pairs an input handler with a screen
 * layout; key callbacks only set bit masks, which pollInput merges once per frame. loadCommon and
 * loadStep each do one slice of loading per call and raise loadProgress until the handler sees
 * 100. It also parses packed resources, stores scores and flags in record stores, draws text,
 * tiles, sprites and HUD layers, and plays sound, sharing static state with GameWorld, Unit, Enemy
 * and Sprite.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener {

    // Raw graphics data
    static short[] pixelBuffer = new short[36608];
    static Image screenBuffer = null;

    /**
     * Pixel count of the 176 by 186 game view (176 * 186 = 32736). The tint pass in drawOverlay
     * reads and rewrites exactly this many 4444 pixels, so this value must change with the view
     * size.
     */
    static int bufferSize = 32736;
    /**
     * Scratch buffer for the tint pass, allocated with bufferSize entries in the constructor.
     * getPixels fills it and drawPixels writes it back on every frame the tint layer is on.
     */
    static short[] pixels;

    /**
     * Offsets added to each 4-bit channel after the tint pass halves it. With red at 8, a red
     * nibble of 15 becomes 8 + 7 = 15 and a nibble of 0 becomes 8, so the view leans red while
     * green and blue are only halved. Each offset plus 7 must stay at or below 15, or the sum
     * spills into the neighbouring channel's nibble.
     */
    static short redTint;
    static short greenTint;
    static short blueTint;

    static boolean running;

    /**
     * String indices for the title menu, one per cursor position. Selecting a position also makes
     * the cursor value the next state number. Cursor movement in state 35 skips positions 1, 5 and
     * 6, so the reachable entries are 0, 2, 3, 4, 7 and 8.
     */
    short[] menuIds = new short[] {
        11, 12, 13, 14, 15, 121, 122, 16, 17
    };

    /**
     * Name groups for the credits screen, shown two per page, each headed by strings[i + 1].
     * Paging in paint stops at group 10, which matches the ten groups here.
     */
    String[][] creditNames = new String[][] {
        {"Alex Carter", "Ben Foster", "Cara Dunn"},
        {"Dan Ellis", "Eva Grant", "Finn Hale"},
        {"Gina Irwin"},
        {"Hugo Jensen"},
        {"Ivy Kane"},
        {"Gina Irwin", "Jack Lowe"},
        {"Kim Moss"},
        {"Leo Nash"},
        {"Mia Owens"},
        {"Ned Parks", "Olga Quinn", "Paul Reyes", "Rosa Tate", "Sam Underwood"}
    };

    /**
     * Screen state shared by updateFrame and paint: 0 chapter select, 1 and 3 text pages, 4
     * scores, 7 credits and about, 15 chapter briefing, 16 level loading, 17 play, 18 level
     * results, 19 initials entry, 20 in-game menu, 21 completion text, 30 to 32 splash pages, 33
     * shared loading, 34 wait for any key, 35 title menu.
     */
    static byte state;
    /**
     * Per-state counter reused for several purposes: frames left on a splash page, first visible
     * line of the chapter briefing, credits page number (-1 for the about page), and the strings
     * index shown in state 1.
     */
    static int timer;

    /**
     * Starts as logo.png for state 30 and is replaced by splash.png when that state ends. Later
     * logo screens draw whatever image it holds at that point.
     */
    static Image logoImage;

    /**
     * Glyph strips for drawText. Each colour index has its own horizontal band, 7 pixels tall in
     * the small strip and 10 in the large one, and the x tables below give each glyph's column.
     */
    static Image smallGlyphImage;
    static Image largeGlyphImage;

    /**
     * Ten scores per level, stored level after level across all chapters: entry = (levels in
     * earlier chapters + levelIndex) * 10 + rank. For example, with four levels in chapter 0, rank
     * 2 of chapter 1 level 1 sits at (4 + 1) * 10 + 2 = 52.
     */
    static int[] scores;

    /**
     * Three ASCII letters per score entry, indexed like scores and stored in record 2 of the SCORE
     * store.
     */
    static byte[][] scoreNames;

    /**
     * Menu position; its range depends on state: 0 to 8 on the title menu, 0 to 4 in the in-game
     * menu, and 0 to 2 while editing initials.
     */
    static int cursor;
    static byte chapterIndex;
    static byte levelIndex;
    static byte selectedSlot;
    static int optionCount;
    static byte[] initials = {65, 65, 65};
    static boolean loadFlag;
    static boolean resumeFlag;

    static int frameCounter = 0;

    boolean showingDialog;

    static Image hudBar;
    static Graphics hudGraphics;

    static Graphics currentGraphics;

    static DirectGraphics directGraphics;
    static DirectGraphics directGraphicsAux;

    static Image tileImage = null;
    static Graphics tileGraphics;

    public static int menuY = 169;

    public static int pageSize = 9;

    String[] copyrightLines = new String[] {
        "\u00a9 2004 Bluefield", "All Rights Reserved.", "Bluefield and the Bluefield",
        "logo are trademarks of", "Bluefield in the US and/or", "other countries.",
        "Under license by", "Orchard Media.", "Rainbow Six is a trademark",
        "of Silver Peak Works", "Inc. in the US and/or other", "countries. Silver Peak",
        "Works Inc. is a", "Orchard Media", "company."
    };

    static int cameraX;
    static int cameraY;

    static int[] hudFlags;

    static short[] glyphIds = new short[40];

    static short[] largeGlyphX = new short[] {
        0, 9, 16, 23, 30, 37, 43, 51, 58, 61, 66, 74, 81, 90, 97, 105,
        112, 120, 127, 134, 141, 148, 157, 170, 177, 184, 191, 197, 200, 206, 212,
        218, 224, 230, 236, 242, 248, 249, 250, 251, 252, 257, 258
    };

    static short[] smallGlyphX = new short[] {
        0, 5, 9, 14, 19, 23, 27, 32, 37, 40, 44, 49, 53, 60, 65, 70, 74, 79, 84,
        88, 93, 98, 105, 114, 119, 124, 130, 134, 136, 140, 144, 149, 153, 157, 161,
        165, 169, 170, 171, 172, 174, 178, 179
    };

    static int framesInSecond = 0;

    long lastFpsTime;
    int fps;

    long lastTick;
    long lastSaveTime;
    long freeMemoryKb;

    static Font smallFont = Font.getFont(0, 0, 8);
    static Font plainFont = Font.getFont(0, 0, 0);
    static Font titleFont = Font.getFont(0, 1, 16);
    static Font boldFont = Font.getFont(0, 1, 8);

    static int particleCount = 120;

    private int[] particleX;
    private int[] particleY;
    private int[] particleLife;
    private int[] particleVelX;
    private int[] particleVelY;
    private byte[] particleKind;

    private int windDirection;
    private int windTimer;
    private boolean particlesReady;
    private boolean snowReady;

    static boolean animationsEnabled = true;

    static int maxItems = 20;

    int scrollOffset = 0;
    int snowBaseSpeed = 5;
    int snowSpeedJitter = 3;
    int windBase = 20;
    static int snowCount = 20;
    static byte flickerPhase;

    static String[] menuLines = null;

    // Key-sequence cheats: element 0 is the progress index, the rest are the expected key masks
    int[][] cheatProgress = new int[][] {
        {
            1, 0x0100, 0x0400, 0x0080, 0x0400, 0x0400, 0x0080, 0x0080
        }
        , {
            1, 0x0800, 0x0800, 0x0400, 0x1000, 0x0080, 0x0040, 0x1000
        }
        , {
            1, 0x0040, 0x0040, 0x0100, 0x0800, 0x0800, 0x0400, 0x0400
        }
        , {
            1, 0x0001, 0x0001, 0x0002, 0x0002, 0x0004, 0x0008, 0x0004, 0x0008
        }
    };

    short[] textIndexMap = {
        62, 63, 64, 65, 66, 67, 69, 70, 71, 73, 74, 75, 77, 78, 79, 80, 82, 81, 83, 84, 85,
        87, 88, 89, 100, 105, 106, 116, 117
    };

    static byte[] messageTimers = new byte[5];
    static short[] messageIds = new short[5];
    static int[] messageColors = new int[] {
        0xFF0000, 0xFFFFFF, 0xFF00, 0xFFFF00
    };

    static boolean messagesActive = false;

    static byte bestSubIndex;
    static byte bestChapterIndex;
    static boolean fullGameUnlocked;

    static byte selectableChapter;
    static byte[] flagBytes = new byte[4];

    int lastTileX;
    int lastTileRight;
    int lastTileY;
    int lastTileBottom;

    static boolean mapDirty;
    static Image mapBuffer = null;
    static Graphics mapGraphics;

    boolean hidden = false;
    private boolean gameRunning = true;
    long lastRunTime;

    static int keyState = 0;
    static int keysPressed = 0;
    static int keysReleased = 0;
    static int keysHeld = 0;
    static byte pendingKey = 0;

    private static boolean soundEnabled = true;

    static byte totalLevels;
    static short[] chapterIds;
    static short[][] levelCounts;
    static String[][] levelPaths;
    static short[] chapterNameIds;
    static short[] chapterTitleIds;
    static short[][] levelTargets;
    static String[] strings;
    static String[] mapNames;

    public static short[][] protoDefs;
    static Image[] sprites;

    static Image spriteSheet = null;

    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int tileShift;
    public static int tilesPerRow;
    public static int wrapWidth;
    public static int wrapHeight;
    public static byte[] tileMap = null;
    public static InputStream resourceStream = null;
    public static DataInputStream dataStream = null;
    public static byte[] resourceBytes = null;
    public static int loadProgress = 0;
    public static int loadIndex = 0;
    static int resourceSize = 0;
    static int lastChapterLoaded = -1;
    static byte reuseFlag = 0;

    static Image interfaceImage;

    static Image shadowImage = null;
    static Image panelImage = null;
    static Graphics panelGraphics = null;

    static int lastChapter = -1;
    static int lastSoundPlayed = -1;
    static boolean soundBusy = false;

    static int soundCount;
    static Sound[] sounds;
    static byte soundsEnabled = 1;

    private static byte[][] soundData;

    private static Object[] musicPlayerHolder = new Object[1];
    private static Thread musicThread;
    private static int pendingMusic = -1;
    private static int currentMusic = -1;
    static byte[] intBuffer = new byte[4];

    static boolean needsGainFix = false;
    static byte platform = 0;
    static int bottomBarHeight = 38;

    public GameCanvas() {
        this.lastFpsTime = System.currentTimeMillis();
        this.fps = 0;
        this.lastTick = 0L;
        this.lastSaveTime = 0L;
        this.freeMemoryKb = Runtime.getRuntime().totalMemory() / 1024L;
        this.particleX = new int[GameCanvas.particleCount];
        this.particleY = new int[GameCanvas.particleCount];
        this.particleLife = new int[GameCanvas.particleCount];
        this.particleVelX = new int[GameCanvas.particleCount];
        this.particleVelY = new int[GameCanvas.particleCount];
        this.particleKind = new byte[GameCanvas.particleCount];
        this.particlesReady = false;
        this.snowReady = false;
        GameCanvas.screenBuffer = Image.createImage(176, 186);
        GameCanvas.pixels = new short[GameCanvas.bufferSize];
        GameCanvas.redTint = 8;
        GameCanvas.greenTint = 0;
        GameCanvas.blueTint = 0;
        GameCanvas.running = true;

        // Platform detection
        String property = System.getProperty("microedition.platform");
        if (property.startsWith("Nokia3650")) {
            GameCanvas.platform = 1;
        }
        else if (property.startsWith("NokiaN-Gage")) {
            GameCanvas.platform = 2;
        }
        else if (property.startsWith("Nokia6600")) {
            GameCanvas.needsGainFix = true;
            GameCanvas.platform = 3;
        }
        else if (property.startsWith("Nokia3660")) {
            GameCanvas.needsGainFix = true;
            GameCanvas.platform = 4;
        }
        else {
            GameCanvas.platform = 0;
        }
        GameCanvas.state = 30;
        GameCanvas.timer = 20;
        // Load saved flags and resources
        loadFlags();
        try {
            GameCanvas.smallGlyphImage = Image.createImage("/zts.png");
            GameCanvas.largeGlyphImage = Image.createImage("/ztl.png");
            loadConfig();
            loadProto();
            loadSounds();
            if (GameCanvas.platform != 0) {
                startMusic();
            }
            GameCanvas.logoImage = Image.createImage("/logo.png");
        }
        catch (Exception unused) {
        }
    }

    public void openLevelMenu() {
        GameCanvas.state = 20;
        GameCanvas.cursor = 0;
        showingDialog = false;
        GameCanvas.menuLines = split(mapNames[GameWorld.rootSprite.stats[10]], "#");
        GameWorld.setHint(0, 2);
    }

    public static void setLevelResult(boolean resume, boolean reuse) {
        GameCanvas.resumeFlag = resume;
        GameCanvas.loadFlag = reuse;
        try {
            GameWorld.clearLevel();
            if (!resume && reuse) {
                GameCanvas.dataStream.reset();
            }
            else {
                GameCanvas.tileMap = null;
                GameCanvas.resourceBytes = null;
                GameCanvas.resourceStream = null;
                GameCanvas.dataStream = null;
            }
            loadInterfaceImage(false);
            if (resume) {
                GameWorld.computeScore();
                GameCanvas.cursor = 0;
                if (GameCanvas.levelIndex == GameCanvas.levelCounts[GameCanvas.chapterIndex].length - 1 &&
                        GameCanvas.chapterIndex == GameCanvas.chapterIds.length - 1) {
                    if (!GameCanvas.fullGameUnlocked) {
                        GameCanvas.state = 21;
                        GameCanvas.menuLines = split(GameCanvas.strings[98], "#");
                    }
                    else {
                        GameCanvas.state = 18;
                    }
                }
                else {
                    GameCanvas.state = 18;
                }
            }
            else if (reuse) {
                GameCanvas.state = 16;
            }
            else {
                openChapterMenu();
            }
        }
        catch (Exception unused) {
        }
    }

    static void openChapterMenu() {
        GameCanvas.state = 15;
        GameCanvas.timer = 0;
        // Parse chapter description into menu lines
        GameCanvas.menuLines = split(GameCanvas.mapNames[GameCanvas.chapterTitleIds
                                  [GameCanvas.chapterIndex]], "#");
    }

    public void updateFrame() {
        if (++frameCounter > 10000) {
            frameCounter = 0;
        }
        try {
            // Poll input state
            pollInput();
            switch (GameCanvas.state) {
                case 0:
                    // Chapter selection
                    if (isKeyDown(393728, true)) {
                        GameCanvas.levelIndex = 0;
                        openChapterMenu();
                    }
                    else if (isKeyDown(65536, true)) {
                        GameCanvas.state = 35;
                    }
                    else if (isKeyDown(260, true) ||
                             isKeyDown(65, true)) {
                        GameCanvas.chapterIndex--;
                        if (GameCanvas.chapterIndex < 0) {
                            if (GameCanvas.selectableChapter < GameCanvas.chapterNameIds.length - 1) {
                                GameCanvas.chapterIndex = GameCanvas.bestChapterIndex;
                            }
                            else {
                                GameCanvas.chapterIndex = (byte) (GameCanvas.chapterNameIds.length - 1);
                            }
                        }
                    }
                    else if (isKeyDown(1032, true) ||
                             isKeyDown(4098, true)) {
                        if (GameCanvas.chapterIndex == GameCanvas.selectableChapter ||
                            GameCanvas.chapterIndex >= GameCanvas.chapterNameIds.length - 1) {
                            GameCanvas.chapterIndex = 0;
                        }
                        else {
                            GameCanvas.chapterIndex++;
                        }
                    }
                    break;
                case 1:
                    if (isKeyDown(393728, true)) {
                        if (GameCanvas.fullGameUnlocked) {
                            GameCanvas.state = 0;
                            GameWorld.isPaused = true;
                            GameCanvas.selectableChapter = GameCanvas.bestChapterIndex;
                        }
                    }
                    else if (isKeyDown(65536, true)) {
                        GameCanvas.state = 35;
                    }
                    break;
                case 3:
                case 7:
                    if (isKeyDown(65536, true)) {
                        GameCanvas.state = 35;
                    }
                    if (GameCanvas.state == 7 && isKeyDown(4098, true) &&
                        GameCanvas.timer < 4) {
                        GameCanvas.timer++;
                    }
                    break;
                case 4:
                    // Scores screen
                    if (GameCanvas.selectedSlot == -2) {
                        if (isKeyDown(65536, true)) {
                            GameCanvas.state = 35;
                        }
                        else if (isKeyDown(260, true)) {
                            if (GameCanvas.levelIndex > 0) {
                                GameCanvas.levelIndex--;
                            }
                            else if (GameCanvas.chapterIndex > 0) {
                                GameCanvas.chapterIndex--;
                                GameCanvas.levelIndex = (byte) (GameCanvas.levelCounts
                                                          [GameCanvas.chapterIndex].length - 1);
                            }
                            else {
                                GameCanvas.chapterIndex = (byte) (GameCanvas.chapterIds.length - 1);
                                GameCanvas.levelIndex = (byte) (GameCanvas.levelCounts
                                                          [GameCanvas.chapterIndex].length - 1);
                            }
                        }
                        else if (isKeyDown(1032, true)) {
                            if (GameCanvas.levelIndex < GameCanvas.levelCounts
                                    [GameCanvas.chapterIndex].length - 1) {
                                GameCanvas.levelIndex++;
                            }
                            else if (GameCanvas.chapterIndex < GameCanvas.chapterIds.length - 1) {
                                GameCanvas.chapterIndex++;
                                GameCanvas.levelIndex = 0;
                            }
                            else {
                                GameCanvas.chapterIndex = 0;
                                GameCanvas.levelIndex = 0;
                            }
                        }
                    }
                    else if (isKeyDown(393728, true)) {
                        GameCanvas.selectedSlot = -2;
                        if (GameCanvas.levelIndex < GameCanvas.levelCounts[GameCanvas.chapterIndex].length - 1) {
                            GameCanvas.levelIndex++;
                        }
                        else {
                            GameCanvas.chapterIndex++;
                            GameCanvas.levelIndex = 0;
                        }
                        if (GameCanvas.chapterIndex >= GameCanvas.chapterIds.length) {
                            GameCanvas.state = 35;
                            if (GameCanvas.platform != 0) {
                                requestMusic(11, false);
                            }
                            else {
                                playSound(0, 1);
                            }
                            GameCanvas.chapterIndex = 0;
                            break;
                        }
                        openChapterMenu();
                        if (GameCanvas.fullGameUnlocked && !GameWorld.isPaused) {
                            break;
                        }
                        if (GameCanvas.bestChapterIndex < GameCanvas.chapterIndex) {
                            GameCanvas.bestChapterIndex = GameCanvas.chapterIndex;
                            GameCanvas.selectableChapter = GameCanvas.bestChapterIndex;
                            GameCanvas.bestSubIndex = 0;
                        }
                        else if (GameCanvas.bestChapterIndex == GameCanvas.chapterIndex &&
                                 GameCanvas.bestSubIndex < GameCanvas.levelIndex) {
                            GameCanvas.bestSubIndex = GameCanvas.levelIndex;
                        }
                        saveFlags();
                    }
                    break;
                case 15:
                    // Chapter menu
                    if (isKeyDown(393728, true)) {
                        if (GameCanvas.currentMusic >= 11) {
                            stopMusic(GameCanvas.currentMusic);
                        }
                        playSound(9, 1);
                        GameCanvas.state = 16;
                        GameCanvas.timer = 0;
                        GameCanvas.loadFlag = false;
                    }
                    else if (isKeyDown(65536, true)) {
                        GameCanvas.state = 0;
                    }
                    else if (isKeyDown(260, true)) {
                        GameCanvas.levelIndex--;
                        if (GameCanvas.levelIndex < 0) {
                            if (GameCanvas.chapterIndex == GameCanvas.selectableChapter) {
                                GameCanvas.levelIndex = GameCanvas.bestSubIndex;
                            }
                            else {
                                GameCanvas.levelIndex = (byte) (GameCanvas.levelTargets
                                                          [GameCanvas.chapterIndex].length - 1);
                            }
                        }
                    }
                    else if (isKeyDown(1032, true)) {
                        if (GameCanvas.chapterIndex == GameCanvas.selectableChapter) {
                            GameCanvas.levelIndex++;
                            if (GameCanvas.levelIndex > GameCanvas.bestSubIndex) {
                                GameCanvas.levelIndex = 0;
                            }
                        }
                        else {
                            GameCanvas.levelIndex++;
                            if (GameCanvas.levelIndex > GameCanvas.levelTargets[GameCanvas.chapterIndex].length - 1) {
                                GameCanvas.levelIndex = 0;
                            }
                        }
                    }
                    else if (isKeyDown(4098, true)) {
                        if (GameCanvas.timer + pageSize <= GameCanvas.menuLines.length - 1) {
                            GameCanvas.timer += pageSize;
                        }
                    }
                    else if (isKeyDown(65, true) && GameCanvas.timer >= pageSize) {
                        GameCanvas.timer -= pageSize;
                    }
                    break;
                case 16:
                    loadStep(GameCanvas.chapterIndex, GameCanvas.levelIndex, GameCanvas.loadFlag);
                    if (GameCanvas.loadProgress == 100) {
                        GameCanvas.loadProgress = 0;
                        GameWorld.updateGame();
                        GameCanvas.mapDirty = true;
                        GameCanvas.messagesActive = false;
                        for (int slot = 0; slot < 5; slot++) {
                            GameCanvas.messageTimers[slot] = 0;
                        }
                        GameCanvas.state = 17;
                    }
                    break;
                case 17:
                    GameWorld.updateGame();
                    updateFps();
                    if (isKeyDown(131072, true)) {
                        openLevelMenu();
                    }
                    break;
                case 18:
                    // Level complete
                    if (isKeyDown(393728, true)) {
                        GameCanvas.selectedSlot = insertScore(GameWorld.stats[0],
                                                              GameCanvas.chapterIndex,
                                                              GameCanvas.levelIndex);
                        GameCanvas.cursor = 0;
                        if (GameCanvas.selectedSlot != -1 && !GameWorld.isPaused) {
                            GameCanvas.state = 19;
                        }
                        else {
                            GameCanvas.state = 4;
                            GameCanvas.keysPressed = 393728;
                            updateFrame();
                        }
                    }
                    break;
                case 19:
                    // High score name entry
                    if (isKeyDown(393728, true)) {
                        setScoreName(GameCanvas.chapterIndex, GameCanvas.levelIndex,
                                     GameCanvas.selectedSlot, GameCanvas.initials);
                        saveScores();
                        GameCanvas.state = 4;
                        GameCanvas.cursor = 0;
                    }
                    else if (isKeyDown(260, true)) {
                        if (GameCanvas.cursor > 0) {
                            GameCanvas.cursor--;
                        }
                    }
                    else if (isKeyDown(1032, true)) {
                        if (GameCanvas.cursor < 2) {
                            GameCanvas.cursor++;
                        }
                    }
                    else if (isKeyDown(65, true)) {
                        char ch = (char) GameCanvas.initials[GameCanvas.cursor];
                        ch--;
                        if (ch < 'A') {
                            ch = 'Z';
                        }
                        GameCanvas.initials[GameCanvas.cursor] = (byte) ch;
                    }
                    else if (isKeyDown(4098, true)) {
                        char ch2 = (char) GameCanvas.initials[GameCanvas.cursor];
                        ch2++;
                        if (ch2 > 'Z') {
                            ch2 = 'A';
                        }
                        GameCanvas.initials[GameCanvas.cursor] = (byte) ch2;
                    }
                    break;
                case 20:
                    // In-game pause/options menu
                    if (!this.showingDialog) {
                        updateCheats(GameCanvas.keyState);
                        if (isKeyDown(393728, true)) {
                            playSound(9, 1);
                            switch (GameCanvas.cursor) {
                                case 0:
                                    GameCanvas.state = 17;
                                    GameWorld.setHint(1, 7);
                                    break;
                                case 1:
                                    GameWorld.endLevel(null, 0);
                                    setLevelResult(false, true);
                                    break;
                                case 2:
                                    GameWorld.endLevel(null, 0);
                                    setLevelResult(false, false);
                                    GameCanvas.cursor = 0;
                                    GameCanvas.state = 35;
                                    if (GameCanvas.platform != 0) {
                                        requestMusic(11, false);
                                        break;
                                    }
                                    else {
                                        playSound(0, 1);
                                        break;
                                    }
                                case 3:
                                    soundEnabled = !soundEnabled;
                                    saveFlags();
                                    break;
                                case 4:
                                    this.showingDialog = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (isKeyDown(65536, true)) {
                            GameCanvas.state = 17;
                            GameWorld.setHint(1, 7);
                        }
                        else if (isKeyDown(260, true) ||
                                 isKeyDown(65, true)) {
                            playSound(8, 1);
                            GameCanvas.cursor--;
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = 4;
                            }
                        }
                        else if (isKeyDown(1032, true) ||
                                 isKeyDown(4098, true)) {
                            playSound(8, 1);
                            GameCanvas.cursor++;
                            if (GameCanvas.cursor > 4) {
                                GameCanvas.cursor = 0;
                            }
                        }

                        GameCanvas.keyState = 0;
                    }
                    else if (isKeyDown(393728, true)) {
                        this.showingDialog = false;
                    }
                    else if (isKeyDown(65536, true)) {
                        gameRunning = false;
                    }
                    break;
                case 21:
                    if (isKeyDown(393728, true)) {
                        GameCanvas.state = 18;
                    }
                    break;
                case 30:
                    GameCanvas.timer--;
                    if (GameCanvas.timer <= 0 ||
                        isKeyDown(393728, true)) {
                        GameCanvas.timer = 0;
                        setLevelResult(false, false);
                        GameCanvas.timer = 20;
                        GameCanvas.state = 31;
                        try {
                            GameCanvas.logoImage = Image.createImage("/splash.png");
                        }
                        catch (Exception unused) {
                        }
                    }
                    break;
                case 31:
                    GameCanvas.timer--;
                    if (GameCanvas.timer <= 0 ||
                        isKeyDown(393728, true)) {
                        GameCanvas.timer = 20;
                        GameCanvas.state = 32;
                    }
                    break;
                case 32:
                    GameCanvas.timer--;
                    if (GameCanvas.timer <= 0 ||
                        isKeyDown(393728, true)) {
                        GameCanvas.timer = 0;
                        GameCanvas.state = 33;
                    }
                    break;
                case 33:
                    loadCommon();
                    if (GameCanvas.loadProgress == 100) {
                        if (GameCanvas.platform != 0) {
                            requestMusic(11, false);
                        }
                        GameCanvas.loadProgress = 0;
                        GameCanvas.state = 34;
                    }
                    break;
                case 34:
                    if (consumeInput()) {
                        this.showingDialog = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.state = 35;
                    }
                    break;
                case 35:
                    if (!this.showingDialog) {
                        updateCheats(GameCanvas.keyState);
                        if (isKeyDown(393728, true)) {
                            GameCanvas.state = (byte) GameCanvas.cursor;
                            if (GameCanvas.state == 2) {
                                if (GameCanvas.currentMusic >= 11 && soundEnabled) {
                                    stopMusic(GameCanvas.currentMusic);
                                }
                                soundEnabled = !soundEnabled;
                                saveFlags();
                                GameCanvas.state = 35;
                            }
                            else if (GameCanvas.state == 8) {
                                this.showingDialog = true;
                                GameCanvas.state = 35;
                            }
                            else if (GameCanvas.state == 4 || GameCanvas.state == 0) {
                                GameCanvas.chapterIndex = 0;
                                GameCanvas.selectedSlot = -2;
                                GameWorld.isPaused = false;
                                if (GameCanvas.fullGameUnlocked) {
                                    GameCanvas.selectableChapter = (byte) GameCanvas.chapterIds.length;
                                }
                                else {
                                    GameCanvas.selectableChapter = GameCanvas.bestChapterIndex;
                                }
                            }
                            else if (GameCanvas.state == 1) {
                                if (GameCanvas.fullGameUnlocked) {
                                    GameCanvas.timer = 127;
                                }
                                else {
                                    GameCanvas.timer = 126;
                                }
                                GameCanvas.menuLines =
                                    split(GameCanvas.strings[GameCanvas.timer], "#");
                            }
                            else if (GameCanvas.state == 7) {
                                GameCanvas.timer = -1;
                            }
                        }
                        else if (isKeyDown(260, true) ||
                                 isKeyDown(65, true)) {
                            if (GameCanvas.currentMusic == -1) {
                                playSound(8, 1);
                            }
                            GameCanvas.cursor--;
                            if (GameCanvas.cursor == 1) {
                                GameCanvas.cursor--;
                            }
                            if (GameCanvas.cursor == 6) {
                                GameCanvas.cursor = 4;
                            }
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = menuIds.length - 1;
                            }
                        }
                        else if (isKeyDown(1032, true) ||
                                 isKeyDown(4098, true)) {
                            if (GameCanvas.currentMusic == -1) {
                                playSound(8, 1);
                            }
                            GameCanvas.cursor++;
                            if (GameCanvas.cursor == 1) {
                                GameCanvas.cursor++;
                            }
                            if (GameCanvas.cursor == 5) {
                                GameCanvas.cursor = 7;
                            }
                            if (GameCanvas.cursor >= menuIds.length) {
                                GameCanvas.cursor = 0;
                            }
                        }
                        GameCanvas.keyState = 0;
                    }
                    else if (isKeyDown(393728, true)) {
                        this.showingDialog = false;
                    }
                    else if (isKeyDown(65536, true)) {
                        gameRunning = false;
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception unused2) {
        }
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // Top edge (3 pixels)
        graphics.setClip(x, y, width, 3);
        graphics.drawImage(GameCanvas.interfaceImage, 0, y, 20);

        int dy = y + 3;
        // Middle rows, tiled two pixels at a time
        for (int i = 0; i < ((height - 6) >> 1); i++) {
            graphics.setClip(x, dy, width, 2);
            graphics.drawImage(GameCanvas.interfaceImage, 0, dy - 3, 20);
            dy += 2;
        }
        // Bottom edge (3 pixels)
        graphics.setClip(x, dy, width, 3);
        graphics.drawImage(GameCanvas.interfaceImage, 0, dy - 5, 20);
    }

    public static void drawHudIcon(int part, int slot, int value) {
        switch (part) {
        case 0:
            drawPanel(GameCanvas.hudGraphics, 34, 0, 142, 22);
            GameCanvas.hudGraphics.setClip(0, 0, 176, 22);
            GameCanvas.hudGraphics.setColor(16777215);
            drawDownArrow(GameCanvas.hudGraphics, 166, 16);
            break;
        case 1:
            drawGauge(GameCanvas.hudGraphics, 91 + (slot * 23), 2, value >> 16, value & 65535);
            break;
        case 2:
            if (slot == 2) {
                drawPanel(GameCanvas.hudGraphics, 34, 0, 20, 22);
                GameCanvas.hudGraphics.setClip(34, 5, 12, 13);
                GameCanvas.hudGraphics.drawImage(GameCanvas.interfaceImage, 34, -38, 20);
                GameCanvas.hudGraphics.setClip(46, 13, 7, 5);
                GameCanvas.hudGraphics.drawImage(GameCanvas.interfaceImage,
                                                 46 - (value * 7) - 34, 5, 20);
            }
            else {
                drawPanel(GameCanvas.hudGraphics, 54, 0, 20, 22);
                GameCanvas.hudGraphics.setClip(54, 5, 10, 13);
                GameCanvas.hudGraphics.drawImage(GameCanvas.interfaceImage, 42, -38, 20);
                GameCanvas.hudGraphics.setClip(66, 13, 7, 5);
                GameCanvas.hudGraphics.drawImage(GameCanvas.interfaceImage,
                                                 66 - (value * 7) - 70 - 34, 5, 20);
            }
            break;
        case 3: {
            int x = 75 + (slot * 23);
            GameCanvas.hudGraphics.setClip(x, 1, 15, 18);
            if (value >> 16 <= 0) {
                GameCanvas.hudGraphics.drawImage(GameCanvas.interfaceImage, x - 94, -12, 20);
                drawGauge(GameCanvas.hudGraphics, 91 + (slot * 23), 2, value >> 16, value & 65535);
            }
            else {
                GameCanvas.hudGraphics.drawImage(GameCanvas.interfaceImage,
                                                 (x - 34) - (slot * 15), -12, 20);
                drawGauge(GameCanvas.hudGraphics, 91 + (slot * 23), 2, value >> 16, value & 65535);
            }
            break;
        }
        default:
            break;
        }

        GameWorld.setHint(1, 7);
    }

    public static void drawDownArrow(Graphics graphics, int x, int y) {
        int scale = 2;
        graphics.drawLine(x + 2 * scale, y + 2, x + 2 * scale, y + 2);
        graphics.drawLine(x + 1 * scale, y + 1, x + 3 * scale, y + 1);
        graphics.drawLine(x, y, x + 4 * scale, y);
    }

    public static void drawUpArrow(Graphics graphics, int x, int y) {
        int scale = 2;
        graphics.drawLine(x + 2 * scale, y, x + 2 * scale, y);
        graphics.drawLine(x + 1 * scale, y + 1, x + 3 * scale, y + 1);
        graphics.drawLine(x, y + 2, x + 4 * scale, y + 2);
    }

    public void paint(Graphics graphics) {
        GameCanvas.currentGraphics = graphics;
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setClip(0, 0, 176, 208);

        switch (GameCanvas.state) {
            case 0:
                graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
                drawText(graphics, GameCanvas.mapNames[GameCanvas.chapterNameIds[
                             GameCanvas.chapterIndex]], 88, menuY, 17, (byte) 1, 0);
                drawSlider(graphics, 88, 173, 150 + (frameCounter & 1) * 2, 16777215, 3);
                drawSoftKeys(graphics, true, true, 0);
                break;
            case 1: {
                drawMenuPanel(graphics, GameCanvas.strings[menuIds[1]], false);
                int dy = 50;
                for (int i = 0; i < GameCanvas.menuLines.length; i++) {
                    drawText(graphics, GameCanvas.menuLines[i], 88, dy, 17, (byte) 1, 0);
                    dy += 20;
                }
                if (GameCanvas.fullGameUnlocked) {
                    drawSoftKeys(graphics, true, true, 0);
                }
                else {
                    drawSoftKeys(graphics, true, false, 0);
                }
                break;
            }
            case 3:
                drawMenuPanel(graphics, GameCanvas.strings[39], false);
                drawText(graphics, GameCanvas.strings[40], 88, 30, 17, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[41], 88, 42, 17, (byte) 0, 0);
                drawText(graphics, GameCanvas.strings[42], 88, 54, 17, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[43], 88, 66, 17, (byte) 0, 0);
                drawText(graphics, GameCanvas.strings[44], 88, 78, 17, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[45], 88, 90, 17, (byte) 0, 0);
                drawText(graphics, GameCanvas.strings[46], 88, 102, 17, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[47], 88, 114, 17, (byte) 0, 0);
                drawText(graphics, GameCanvas.strings[48], 88, 126, 17, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[49], 88, 138, 17, (byte) 0, 0);
                drawText(graphics, GameCanvas.strings[113], 88, 150, 17, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[114], 88, 162, 17, (byte) 0, 0);
                drawText(graphics, GameCanvas.strings[51], 8, 193, 20, (byte) 0, 1);
                break;
            case 4: {
                int rowHeight = 15;
                drawMenuPanel(graphics, GameCanvas.strings[menuIds[4]], false);
                int levelBase = GameCanvas.levelIndex;
                for (int i = 0; i < GameCanvas.chapterIndex; i++) {
                    levelBase += GameCanvas.levelCounts[i].length;
                }
                levelBase *= 10;
                int yPos = 40;
                for (int i = 0; i < 10; i++) {
                    int pal = GameCanvas.selectedSlot != i || (frameCounter & 4) != 0 ? 0 : 1;
                    if (i > 8) {
                        drawText(graphics, ((i + 1) / 10) + "" + ((i + 1) % 10), 35,
                                 yPos, 20, (byte) 1, pal);
                    }
                    else {
                        drawText(graphics, (i + 1) + "", 35, yPos, 20, (byte) 1, pal);
                    }
                    drawText(graphics, new String(GameCanvas.scoreNames[i + levelBase]), 65,
                             yPos, 20, (byte) 1, pal);
                    drawText(graphics, GameCanvas.scores[i + levelBase] + "", 145,
                             yPos, 24, (byte) 1, pal);
                    yPos += rowHeight;
                }
                if (GameCanvas.selectedSlot != -2) {
                    drawSoftKeys(graphics, false, true, 1);
                }
                else {
                    drawSoftKeys(graphics, true, false, 1);
                    drawSlider(graphics, 88, 25, 150, 16777215, 3);
                }

                drawText(graphics, GameCanvas.mapNames[GameCanvas.chapterNameIds[
                             GameCanvas.chapterIndex]] + ": " + GameCanvas.strings[26] + " " +
                         (GameCanvas.levelIndex + 1), 88, 22, 17, (byte) 0, 0);
                break;
            }
            case 7:
                drawMenuPanel(graphics, GameCanvas.strings[menuIds[7]], false);
                graphics.setClip(0, 0, 176, 208);
                graphics.setFont(smallFont);
                if (GameCanvas.timer == -1) {
                    // About page
                    graphics.setColor(64767);
                    graphics.drawString(GameCanvas.strings[124], 88, 40, 17);
                    graphics.drawString(GameCanvas.strings[119] + " " +
                                        CMIDlet.instance.getAppProperty("MIDlet-Version"), 88, 60, 17);
                    graphics.drawString(GameCanvas.strings[123], 88, 80, 17);
                    graphics.drawString(GameCanvas.strings[109], 88, 120, 17);
                    graphics.drawString(GameCanvas.strings[110], 88, 140, 17);
                    graphics.drawString(GameCanvas.strings[111], 88, 160, 17);
                }
                else {
                    // Two credit groups per page
                    int first = GameCanvas.timer * 2;
                    int last = first + 2;
                    if (last > 10) {
                        last = 10;
                    }
                    int lineY = 30;
                    for (int i = first; i < last; i++) {
                        graphics.setColor(64767);
                        graphics.drawString(GameCanvas.strings[i + 1], 88, lineY, 17);
                        lineY += 20;
                        graphics.setColor(16777215);
                        for (int k = 0; k < creditNames[i].length; k++) {
                            graphics.drawString(creditNames[i][k], 88, lineY, 17);
                            lineY += 18;
                        }
                        lineY += 6;
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                if (GameCanvas.timer < 4) {
                    drawDownArrow(graphics, 84, 195);
                }
                drawSoftKeys(graphics, true, false, 1);
                break;
            case 15: {
                int itemsPerPage = pageSize;
                drawMenuPanel(graphics, GameCanvas.mapNames[GameCanvas.chapterNameIds[
                                  GameCanvas.chapterIndex]], true);

                int limit = GameCanvas.timer + itemsPerPage;
                if (limit > GameCanvas.menuLines.length) {
                    limit = GameCanvas.menuLines.length;
                }
                for (int i = GameCanvas.timer; i < limit; i++) {
                    drawText(graphics, GameCanvas.menuLines[i], 15,
                             (i - GameCanvas.timer) * 13 + 30, 20, (byte) 0, 0);
                }

                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                if (GameCanvas.timer > 0) {
                    drawUpArrow(graphics, 84, 23);
                }
                if (limit != GameCanvas.menuLines.length) {
                    drawDownArrow(graphics, 84, 165);
                }
                drawText(graphics,
                         GameCanvas.strings[26] + " " + (GameCanvas.levelIndex + 1), 88, 185, 17,
                         (byte) 0, 0);

                drawSlider(graphics, 88, 187, 80 + (frameCounter & 1) * 2, 16777215, 3);
                drawText(graphics, GameCanvas.strings[51], 8, 193, 20, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[52], 138, 193, 20, (byte) 0, 1);
                break;
            }
            case 16:
                // Level loading screen
                drawMenuPanel(graphics, GameCanvas.strings[27], true);
                GameCanvas.timer = pageSize;
                GameCanvas.optionCount = GameCanvas.levelTargets[GameCanvas.chapterIndex].length;
                GameCanvas.menuLines = split(GameCanvas.mapNames[GameCanvas.chapterTitleIds
                                           [GameCanvas.chapterIndex]], "#");

                for (int i = GameCanvas.timer - pageSize; i < GameCanvas.timer && i < GameCanvas.menuLines.length; i++) {
                    drawText(graphics, GameCanvas.menuLines[i], 15,
                             (i - GameCanvas.timer + pageSize) * 13 + 30, 20, (byte) 0, 0);
                }

                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.setFont(smallFont);
                graphics.setColor(6783386);
                graphics.drawRect(48, 180, 81, 14);
                graphics.fillRect(76, 185, GameCanvas.loadProgress / 2, 5);
                graphics.setFont(smallFont);
                graphics.drawString(GameCanvas.loadProgress + "%", 50, 182, 20);
                break;
            case 17:
                drawGame(graphics);
                break;
            case 18:
                drawMenuPanel(graphics, GameCanvas.strings[29], false);
                drawText(graphics, GameCanvas.strings[30], 22, 27, 20, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[31], 22, 42, 20, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[77], 22, 103, 20, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[32], 22, 125, 20, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[91] + ": ", 22, 180, 20, (byte) 0, 1);
                drawText(graphics, GameCanvas.strings[33], 25, 64, 20, (byte) 0, 2);
                drawText(graphics, GameCanvas.strings[34], 25, 76, 20, (byte) 0, 2);
                drawText(graphics, GameCanvas.strings[35], 25, 88, 20, (byte) 0, 2);
                drawText(graphics, GameCanvas.strings[36], 25, 146, 20, (byte) 0, 2);
                drawText(graphics, GameCanvas.strings[37], 25, 159, 20, (byte) 0, 2);
                drawText(graphics, formatTime(GameWorld.stats[1]), 154, 27, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[2], 154, 42, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[8], 154, 103, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[0], 154, 180, 24, (byte) 0, 2);
                drawText(graphics,
                         "" + (GameWorld.stats[2] - GameWorld.stats[3] - GameWorld.stats[4]), 154,
                         64, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[3], 154, 76, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[4], 154, 88, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[9], 154, 146, 24, (byte) 0, 2);
                drawText(graphics, "" + GameWorld.stats[10], 154, 159, 24, (byte) 0, 2);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawLine(22, 55, 155, 55);
                graphics.drawLine(22, 138, 155, 138);
                drawText(graphics, GameCanvas.strings[52], 138, 193, 20, (byte) 0, 1);
                break;
            case 19: {
                drawMenuPanel(graphics, GameCanvas.strings[92], false);
                drawText(graphics, GameCanvas.strings[93], 88, 40, 17, (byte) 1, 0);
                drawText(graphics, GameCanvas.strings[94] + " " + (selectedSlot + 1), 88, 60, 17,
                         (byte) 1, 0);
                drawText(graphics, GameCanvas.strings[95] + ":", 88, 110, 17, (byte) 1, 0);
                drawText(graphics, ((char) GameCanvas.initials[0]) + "", 78, 130, 17, (byte) 1, 0);
                drawText(graphics, ((char) GameCanvas.initials[1]) + "", 88, 130, 17, (byte) 1, 0);
                drawText(graphics, ((char) GameCanvas.initials[2]) + "", 98, 130, 17, (byte) 1, 0);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                int cursorX = 73 + cursor * 10;
                graphics.drawLine(cursorX, 142, cursorX + 8, 142);
                drawText(graphics, GameCanvas.strings[52], 138, 193, 20, (byte) 0, 1);
                break;
            }
            case 20:
                drawGame(graphics);
                for (int i = 0; i < 5; i++) {
                    String str = GameCanvas.strings[i + 18];
                    if (i == 3) {
                        if (soundEnabled) {
                            str = str + ": " + GameCanvas.strings[24];
                        }
                        else {
                            str = str + ": " + GameCanvas.strings[25];
                        }
                    }
                    int palette = 0;
                    if (i == cursor) {
                        palette = 1;
                    }

                    drawText(graphics, str, 88, 73 + i * 15, 17, (byte) 1, palette);
                }
                if (showingDialog) {
                    drawDialogFrame(graphics);
                    drawText(graphics, GameCanvas.strings[55], 2, 193, 20, (byte) 0, 1);
                    drawText(graphics, GameCanvas.strings[56], 156, 193, 20, (byte) 0, 1);
                }
                else {
                    drawFrameBars(graphics);
                    // Center the text lines inside the bottom bar
                    int lineY = (44 - GameCanvas.menuLines.length * 14 >> 1) + 208 - 40;
                    for (int i = 0; i < GameCanvas.menuLines.length; i++) {
                        drawText(graphics, GameCanvas.menuLines[i], 88, lineY, 17, (byte) 0, 1);
                        lineY += 14;
                    }
                }
                if (!showingDialog) {
                    drawText(graphics, GameCanvas.strings[51], 2, 194, 20, (byte) 0, 0);
                    drawText(graphics, GameCanvas.strings[52], 137, 194, 20, (byte) 0, 0);
                }

                graphics.setClip(0, 0, 176, 208);
                drawUpArrow(graphics, 84, 63 - (frameCounter & 1) * 1);
                drawDownArrow(graphics, 84, 150 + (frameCounter & 1) * 1);
                break;
            case 21:
                drawMenuPanel(graphics, GameCanvas.strings[97], false);
                if ((frameCounter & 4) == 0) {
                    drawText(graphics, GameCanvas.strings[93], 88, 40, 17, (byte) 1, 0);
                }
                for (int i = 0; i < GameCanvas.menuLines.length; i++) {
                    drawText(graphics, GameCanvas.menuLines[i], 15, 80 + i * 15,
                             20, (byte) 0, 0);
                }
                drawText(graphics, GameCanvas.strings[52], 138, 193, 20, (byte) 0, 1);
                break;
            case 30:
                fillScreen(graphics, 0, false);
                graphics.drawImage(GameCanvas.logoImage, 88, 104, 2 | 1);
                break;
            case 31:
            case 32: {
                fillScreen(graphics, 0, false);
                graphics.setColor(16777215);
                graphics.setFont(boldFont);
                int lineHeight = 20;
                int startIndex = (GameCanvas.state == 31) ? 0 : 8;
                int endIndex = (GameCanvas.state == 31) ? 7 : 14;
                for (int i = startIndex; i <= endIndex; i++) {
                    graphics.drawString(copyrightLines[i], 88, lineHeight, 17);
                    lineHeight += 20;
                }
                break;
            }
            case 33:
                graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
                graphics.setColor(16711680);
                graphics.drawRect(18, 165, 140, 12);
                graphics.fillRect(46, 169, GameCanvas.loadProgress, 5);
                graphics.setFont(smallFont);

                graphics.drawString(GameCanvas.loadProgress + "%", 22, 166, 20);
                break;
            case 34:
                graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
                if ((frameCounter & 4) == 0) {
                    drawText(graphics, GameCanvas.strings[23], 88, menuY, 17, (byte) 1, 0);
                }
                break;
            case 35: {
                graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
                String str = GameCanvas.strings[menuIds[cursor]];
                if (cursor == 2) {
                    if (soundEnabled) {
                        str = str + ": " + GameCanvas.strings[24];
                    }
                    else {
                        str = str + ": " + GameCanvas.strings[25];
                    }
                }
                drawText(graphics, str, 88, menuY, 17, (byte) 1, 0);
                drawSlider(graphics, 88, 173, 120 + (frameCounter & 1) * 2, 16777215, 3);
                if (showingDialog) {
                    drawDialogFrame(graphics);
                    break;
                }
                drawSoftKeys(graphics, false, true, 0);
                break;
            }
            default:
                break;
        }
    }

    public void drawGame(Graphics graphics) {
        GameCanvas.hudFlags = GameWorld.getOverrides();
        GameCanvas.cameraX = GameCanvas.hudFlags[0];
        GameCanvas.cameraY = GameCanvas.hudFlags[1];

        drawMap(graphics);

        short s = GameWorld.sortHead;
        while (s >= 0) {
            GameWorld.sortedSprites[s].paint(graphics);
            s = GameWorld.sortNext[s];
        }

        graphics.setClip(0, 0, 176, 208 - 22);
        graphics.clipRect(0, 0, 176, 208 - 22);
        graphics.setColor(0);
        for (int i = 0; i < GameWorld.nearbyCount; i++) {
            short[] bounds = GameWorld.sprites[GameWorld.nearbyIndices[i]].getBounds();

            graphics.fillRect(bounds[0] - GameCanvas.cameraX, bounds[1] - GameCanvas.cameraY,
                              (bounds[2] - bounds[0]) + 1, (bounds[3] - bounds[1]) + 1);
        }

        if (Unit.inputEnabled &&
            GameCanvas.state != 20) {
            if (Unit.marker != null) {
                drawSprite(graphics, Unit.marker);
            }
            drawSprite(graphics, Unit.player);
        }
        drawOverlay(graphics);

        GameWorld.clearOverrides();
        if (GameWorld.state == 5 && GameWorld.missionPhase == 1) {
            drawFrameBars(graphics);
            drawText(graphics, GameCanvas.strings[107], 88, 15, 17, (byte) 0, 1);
        }
    }

    /**
    * Draws the letterbox bars (black bars on top and bottom of the screen).
    */
    void drawFrameBars(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 40);
        graphics.fillRect(0, 168, 176, 40);
        graphics.setColor(6783386);
        graphics.drawLine(0, 37, 176, 37);
        graphics.drawLine(0, 170, 176, 170);
    }

    /**
    * Formats time in MM:SS format.
    */
    String formatTime(int seconds) {
        String str = "";
        int minutes = seconds / 60;
        if (minutes <= 9) {
            str += "0";
        }
        str = str + minutes + ":";

        int secs = seconds % 60;
        if (secs <= 9) {
            str += "0";
        }
        return str + secs;
    }

    void drawSlider(Graphics graphics, int x, int y, int width, int color, int direction) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(color);

        int scale = 2;
        x -= width >> 1;
        y -= 4;

        // Left side triangle
        if (((direction & 1) != 0)) {
            graphics.drawLine(x, y + 2 * scale, x, y + 2 * scale);
            graphics.drawLine(x + 1, y + 1 * scale, x + 1, y + 3 * scale);
            graphics.drawLine(x + 2, y, x + 2, y + 4 * scale);
        }
        // Right side triangle
        if ((direction & 2) != 0) {
            x += width;
            graphics.drawLine(x + 2, y + 2 * scale, x + 2, y + 2 * scale);
            graphics.drawLine(x + 1, y + 1 * scale, x + 1, y + 3 * scale);
            graphics.drawLine(x, y, x, y + 4 * scale);
        }
    }

    void drawSoftKeys(Graphics graphics, boolean left, boolean right, int foreground) {
        if (left) {
            drawText(graphics, GameCanvas.strings[51], 8, 194, 20, (byte) 0, foreground);
        }
        if (right) {
            drawText(graphics, GameCanvas.strings[52], 137, 194, 20, (byte) 0, foreground);
        }
    }

    static void drawText(Graphics graphics, String str, int x, int y, int anchor, byte map,
                         int colorIndex) {
        if (str == null) {
            return;
        }
        int w = 0;
        byte type = map;
        map &= 15;
        int glyphCount = 0;
        // Map characters to glyph indices and measure the total width
        while (glyphCount < str.length() && glyphCount < 39) {
            char ch = str.charAt(glyphCount);
            short glyphIdx;
            if (ch >= 'A' && ch <= 'Z') {
                glyphIdx = (short) (0 + ch - 65);
            }
            else if (ch >= 'a' && ch <= 'z') {
                glyphIdx = (short) (0 + ch - 97);
            }
            else if (ch >= '0' && ch <= '9') {
                glyphIdx = (short) (26 + ch - 48);
            }
            else {
                glyphIdx = (short) 36;
                switch (ch) {
                case '?' :
                    glyphIdx += 4;
                    break;
                case '!' :
                    glyphIdx += 5;
                    break;
                case '\u00bf' :
                    glyphIdx += 516;
                    break;
                case '.' :
                    break;
                case ',' :
                    glyphIdx++;
                    break;
                case '\'' :
                    glyphIdx += 3;
                    break;
                case ':' :
                    glyphIdx += 2;
                    break;
                case '\u00a1' :
                    glyphIdx += 517;
                    break;
                case '\u00c4':
                    glyphIdx = 256;
                    break;
                case '\u00dc':
                    glyphIdx = 276;
                    break;
                case '\u00d6':
                    glyphIdx = 270;
                    break;
                default:
                    glyphIdx = 50;
                    break;
                }
            }

            GameCanvas.glyphIds[glyphCount] = glyphIdx;
            int index = glyphIdx & 255;

            if (map == 0) {
                if (index != 50) {
                    w += GameCanvas.smallGlyphX[index + 1] - GameCanvas.smallGlyphX[index];
                }
                else {
                    w += 4;
                }
            }
            else if (map == 1) {
                if (index != 50) {
                    w += GameCanvas.largeGlyphX[index + 1] - GameCanvas.largeGlyphX[index];
                }
                else {
                    w += 9;
                }
            }
            w++;
            glyphCount++;
        }

        // Apply anchor
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        }
        else if ((anchor & 8) != 0) {
            x -= w;
        }

        GameCanvas.glyphIds[glyphCount] = -1;

        if ((type & 0x10) != 0) {
            graphics.setColor(6711005);
            graphics.setClip(x - 2, y - 1, w + 4, 9);
            if (GameCanvas.platform == 3) {
                graphics.clipRect(x - 2, y - 1, w + 4, 9);
            }
            graphics.clipRect(0, 0, 176, 208 - 22);
            graphics.fillRect(x - 2, y - 1, w + 4, 9);
        }
        else if ((type & 0x20) != 0) {
            if (colorIndex == 0) {
                graphics.setColor(16777215);
            }
            else {
                graphics.setColor(64767);
            }
            graphics.setClip(x - 2, y - 2, w + 3, 11);
            if (GameCanvas.platform == 3) {
                graphics.clipRect(x - 2, y - 2, w + 3, 11);
            }
            graphics.drawRect(x - 2, y - 2, w + 2, 10);
        }

        int glyph = 0;

        if (colorIndex == 0) {
            graphics.setColor(16777215);
        }
        else if (colorIndex == 1) {
            graphics.setColor(64767);
        }
        else {
            graphics.setColor(11908533);
        }

        // Draw each glyph; the glyph image holds one row per colour
        while (GameCanvas.glyphIds[glyph] != -1) {
            int index = GameCanvas.glyphIds[glyph] & 255;
            if (map == 0) {
                if (index != 50) {
                    w = GameCanvas.smallGlyphX[index + 1] - GameCanvas.smallGlyphX[index];
                    short srcX = GameCanvas.smallGlyphX[index];
                    graphics.setClip(x, y, w, 7);
                    if (GameCanvas.platform == 3) {
                        graphics.clipRect(x, y, w, 7);
                    }
                    if ((type & 0x10) != 0) {
                        graphics.clipRect(0, 0, 176, 208 - 22);
                    }
                    if (GameCanvas.glyphIds[glyph] > 512) {
                        drawRotatedImage(graphics, GameCanvas.directGraphics,
                                         GameCanvas.smallGlyphImage, srcX, colorIndex * 7, w, 7,
                                         3, x, y, 20);
                    }
                    else {
                        graphics.drawImage(GameCanvas.smallGlyphImage, x - srcX, y - (colorIndex *
                                           7), 20);
                        if (GameCanvas.glyphIds[glyph] > 256) {
                            graphics.setClip(0, 0, 176, 208);
                            if (GameCanvas.platform == 3) {
                                graphics.clipRect(0, 0, 176, 208);
                            }
                            graphics.fillRect(x + 1, y - 2, 1, 1);
                            graphics.fillRect(x + 3, y - 2, 1, 1);
                        }
                    }
                }
                else {
                    w = 4;
                }
            }
            else if (map == 1) {
                if (index != 50) {
                    w = GameCanvas.largeGlyphX[index + 1] - GameCanvas.largeGlyphX[index];
                    short srcX = GameCanvas.largeGlyphX[index];
                    graphics.setClip(x, y, w, 10);
                    if (GameCanvas.platform == 3) {
                        graphics.clipRect(x, y, w, 10);
                    }
                    if (GameCanvas.glyphIds[glyph] > 512) {
                        drawRotatedImage(graphics, GameCanvas.directGraphics,
                                         GameCanvas.largeGlyphImage, srcX, colorIndex * 10, w, 10,
                                         3, x, y, 20);
                    }
                    else {
                        graphics.drawImage(GameCanvas.largeGlyphImage, x - srcX, y - (colorIndex *
                                           10), 20);
                        if (GameCanvas.glyphIds[glyph] > 256) {
                            graphics.setClip(0, 0, 176, 208);
                            if (GameCanvas.platform == 3) {
                                graphics.clipRect(0, 0, 176, 208);
                            }
                            graphics.fillRect(x + 1, y - 3, 2, 2);
                            graphics.fillRect(x + 4, y - 3, 2, 2);
                        }
                    }
                }
                else {
                    w = 9;
                }
            }
            glyph++;
            x += w + 1;
        }
    }

    void fillScreen(Graphics graphics, int color, boolean isFullScreen) {
        graphics.setColor(color);
        if (isFullScreen) {
            graphics.setClip(0, 0, 176, 208 - 22);
            graphics.fillRect(0, 0, 176, 208 - 22);
        }
        else {
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    void drawDialogFrame(Graphics graphics) {
        graphics.setClip(0, 74, 176, 30);
        graphics.setColor(0);
        graphics.fillRect(0, 74, 176, 30);
        graphics.setColor(6783386);

        graphics.drawLine(0, 76, 176, 76);
        graphics.drawLine(0, 100, 176, 100);
        graphics.setColor(16777215);
        graphics.setFont(smallFont);

        drawText(graphics, GameCanvas.strings[54], 88, 84, 17, (byte) 1, 0);
        drawText(graphics, GameCanvas.strings[55], 2, 193, 20, (byte) 0, 1);
        drawText(graphics, GameCanvas.strings[56], 156, 193, 20, (byte) 0, 1);
    }

    /**
    * Draws a progress bar.
    */
    static void drawBar(Graphics graphics, int x, int y, int maxWidth, int fillWidth) {
        graphics.setClip(0, 0, 176, (208 - 22));
        graphics.setColor(65280);

        graphics.fillRect(x, y, fillWidth, 4);

        // Draw bar outline
        graphics.setColor(8947848);
        graphics.drawRect(x, y, maxWidth, 4);
    }

    /**
    * Draws a small vertical gauge filled in proportion to currentLevel / maxLevel.
    */
    static void drawGauge(Graphics graphics, int x, int y, int currentLevel, int maxLevel) {
        graphics.setClip(x, y, 5, 17);

        if (currentLevel <= 0) {
            graphics.drawImage(GameCanvas.interfaceImage, x - 22, y - 43, 20);
        }
        else {
            graphics.drawImage(GameCanvas.interfaceImage, x - 27, y - 43, 20);
        }

        int levelPerSegment = maxLevel / 14;
        int filledSegments = (currentLevel + levelPerSegment - 1) / levelPerSegment;

        x++;
        y += 16 - filledSegments;
        graphics.setClip(x, y, 3, filledSegments);
        graphics.drawImage(GameCanvas.interfaceImage, x - 32, y - 44, 20);
    }

    void updateFps() {
        framesInSecond++;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastFpsTime > 1000) {
            fps = framesInSecond;
            framesInSecond = 0;
            lastFpsTime = System.currentTimeMillis();

            if (GameWorld.state <= 0) {
                GameWorld.stats[1]++;
                if (GameWorld.timeLeft > 0) {
                    GameWorld.timeLeft--;
                    if (GameWorld.timeLeft == 0) {
                        GameWorld.setHint(0, 17);
                        GameWorld.endLevel(Unit.head, -1);
                    }
                }
            }
        }
    }

    /**
     * Draws the drifting dots weather effect.
     */
    private void drawStars(Graphics graphics) {
        Random random = new Random();

        // Initialize particles if not ready
        if (!particlesReady) {
            for (int i = 0; i < particleCount; i++) {
                particleX[i] = (random.nextInt() % 100 * 176) / 100 + GameWorld.viewX;
                particleY[i] = (random.nextInt() % 100 * 186) / 100 + GameWorld.viewY;
                particleVelX[i] = random.nextInt() % 2;
                particleKind[i] = (byte) (random.nextInt() % 2);
            }
            particlesReady = true;
        }

        graphics.setColor(255, 255, 255);

        if (animationsEnabled) {
            if (windTimer > 1) {
                windTimer--;
            }
            else {
                windTimer = windBase + random.nextInt() % 8;
                windDirection = random.nextInt() % 2;
                while (windDirection == 0) {
                    windDirection = random.nextInt() % 2;
                }
            }
        }

        // Update and draw each particle
        for (int i = 0; i < particleCount; i++) {
            if (animationsEnabled) {
                particleX[i] += particleVelX[i];
                particleY[i]++;
                particleX[i] = (particleX[i] - GameWorld.viewX + 176) % 176 + GameWorld
                               .viewX;
                particleY[i] = (particleY[i] - GameWorld.viewY + 186) % 186 + GameWorld
                               .viewY;

                if (windTimer <= 1) {
                    if (random.nextInt() % 10 < -6) {
                        particleVelX[i] = random.nextInt() % 2;
                        while (particleVelX[i] == 0) {
                            particleVelX[i] = random.nextInt() % 2;
                        }
                    }
                    else {
                        particleVelX[i] = windDirection;
                    }
                }
            }

            if (particleKind[i] != 0) {
                graphics.drawLine(particleX[i] - GameWorld.viewX, particleY[i] -
                                  GameWorld.viewY, particleX[i] - GameWorld.viewX, particleY[i] -
                                  GameWorld.viewY);
            }
            else {
                graphics.drawRect(particleX[i] - GameWorld.viewX, particleY[i] -
                                  GameWorld.viewY, 1, 1);
            }
        }
    }

    /**
     * Draws the falling streaks weather effect.
     */
    private void drawStreaks(Graphics graphics) {
        Random random = new Random();

        if (!snowReady) {
            for (int i = 0; i < snowCount; i++) {
                particleX[i] = i * 8;
                particleY[i] = (random.nextInt() % 100 * 186) / 100 + GameWorld.viewY;
                particleLife[i] = snowBaseSpeed + random.nextInt() % 6;
                particleVelX[i] = Math.abs(snowSpeedJitter + random.nextInt() % 5);
                particleKind[i] = (byte) (random.nextInt() % 6);
            }
            snowReady = true;
        }

        graphics.setColor(167, 167, 167);

        if (animationsEnabled) {
            if (windTimer <= 1) {
                windTimer = windBase + random.nextInt() % 80;
                windDirection = Math.abs(random.nextInt() % 5);
            }
        }

        // Update and draw each streak
        for (int i = 0; i < snowCount; i++) {
            if (animationsEnabled) {
                if (particleKind[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                }
                else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }

                particleY[i] = (particleY[i] - GameWorld.viewY + 186) % 186 + GameWorld
                               .viewY;
                particleX[i] = (particleX[i] - GameWorld.viewX + 176) % 176 + GameWorld
                               .viewX;

                int offset = random.nextInt() % 10;
                if (offset > 8) {
                    particleVelX[i]++;
                }
                if (offset < 2) {
                    particleVelX[i]--;
                }

                if (particleVelX[i] < 0) {
                    particleVelX[i] = 0;
                }
                if (particleVelX[i] > 5) {
                    particleVelX[i] = 4;
                }
            }

            if (particleKind[i] == 0) {
                graphics.drawLine(particleX[i] - GameWorld.viewX, particleY[i] -
                                  GameWorld.viewY, (particleX[i] - GameWorld.viewX) - 1, (
                                      particleY[i] - GameWorld.viewY) + 1);
            }
            else {
                graphics.drawLine(particleX[i] - GameWorld.viewX, particleY[i] -
                                  GameWorld.viewY, (particleX[i] - GameWorld.viewX) - 7, (
                                      particleY[i] - GameWorld.viewY) + 13);
            }
        }
    }

    public void drawOverlay(Graphics graphics) {
        if (hudFlags[14] > 0) {
            for (int i = 0; i < GameWorld.eventCount; i++) {
                GameWorld.hitMarker.posX = GameWorld.eventX[i];
                GameWorld.hitMarker.posY = GameWorld.eventY[i];
                drawSprite(graphics, GameWorld.hitMarker);
            }
            if (GameWorld.hitMarker.animFinished) {
                GameWorld.eventCount = 0;
                GameWorld.hitMarker.setAnimState((byte) 0);
                GameWorld.setHint(0, 14);
            }
            GameWorld.hitMarker.advanceFrame();
        }

        int weather = hudFlags[13];
        if (weather > 0) {
            int outdoorMask = 55;
            if (GameWorld.getTileFlags(Unit.head.posX, Unit.head.posY, true, outdoorMask) == 1) {
                graphics.setClip(0, 0, 176, 186);
                graphics.clipRect(0, 0, 176, 186);
                if (weather == 1) {
                    drawStars(graphics);
                }
                else if (weather == 2) {
                    drawStreaks(graphics);
                }
            }
        }

        // Aim marks of ranged attackers
        graphics.setClip(0, 0, 176, 186);
        graphics.clipRect(0, 0, 176, 186);
        for (int i = 0; i < Enemy.aimCount; i++) {
            short delay = Enemy.aimDelay[i];
            if (delay > 0) {
                int left = (Enemy.aimX[i] - GameCanvas.cameraX) - delay;
                int top = (Enemy.aimY[i] - GameCanvas.cameraY) - delay;
                if (delay > 12) {
                    graphics.setColor(65280);
                    graphics.drawArc(left, top, delay + delay, delay + delay, 0, 360);
                    graphics.drawLine(left, top + delay, left + delay + delay, top + delay);
                    graphics.drawLine(left + delay, top, left + delay, top + delay + delay);
                }
                else {
                    graphics.setColor(16711680);
                    graphics.drawArc(left, top, delay + delay, delay + delay, 0, 360);
                    int crossSize = 12;
                    int crossX = (Enemy.aimX[i] - GameCanvas.cameraX) - crossSize;
                    int crossY = (Enemy.aimY[i] - GameCanvas.cameraY) - crossSize;
                    graphics.drawLine(crossX, crossY + crossSize, crossX + crossSize + crossSize, crossY + crossSize);
                    graphics.drawLine(crossX + crossSize, crossY, crossX + crossSize, crossY + crossSize + crossSize);
                }
            }
        }

        graphics.setClip(0, 0, 176, 186);
        graphics.clipRect(0, 0, 176, 186);
        graphics.setColor(11193548);
        if (GameCanvas.flickerPhase == 2) {
            GameCanvas.flickerPhase = 5;
        }
        else {
            GameCanvas.flickerPhase = 2;
        }

        // Aim lines from units towards the current target
        for (Unit currentUnit = Unit.head; currentUnit != null; currentUnit = currentUnit.next) {
            if ((currentUnit.timer == 16) && ((GameCanvas.framesInSecond & 3) == currentUnit.slotIndex) &&
                    Unit.target != null) {
                int targetX = Unit.target.posX - currentUnit.posX;
                int targetY = Unit.target.posY - currentUnit.posY;
                int absX = Math.abs(targetX);
                int absY = Math.abs(targetY);
                int smaller = Math.min(absX, absY);
                // Approximate distance without a square root
                int distance = absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
                if (distance != 0) {
                    int scaledX = targetX * 20;
                    int scaledY = targetY * 20;
                    int lineX = currentUnit.posX + scaledX * GameCanvas.flickerPhase / distance -
                                GameCanvas.cameraX;
                    int lineEndX = lineX + scaledX / distance;
                    int lineY = currentUnit.posY + scaledY * GameCanvas.flickerPhase / distance -
                                GameCanvas.cameraY - 35;
                    graphics.drawLine(lineX, lineY, lineEndX, lineY + scaledY / distance);
                }
            }
        }

        // Darkness with a light circle around the cursor
        if (hudFlags[6] > 0 && GameWorld.state <= 0) {
            graphics.setClip(0, 0, 176, 186);
            graphics.clipRect(0, 0, 176, 186);
            graphics.setColor(0);
            int halfW = 52;
            int halfH = 52;
            int spotlightColumn = Unit.player.posX - cameraX + 1;
            int spotlightRow = Unit.player.posY - cameraY;
            drawRotatedImage(graphics, directGraphics, interfaceImage, 124, 13, halfW, halfH, 0,
                             spotlightColumn - halfW, spotlightRow - halfH, 20);
            drawRotatedImage(graphics, directGraphics, interfaceImage, 124, 13, halfW, halfH, 2,
                             spotlightColumn, spotlightRow - halfH, 20);
            drawRotatedImage(graphics, directGraphics, interfaceImage, 124, 13, halfW, halfH, 6,
                             spotlightColumn - halfW, spotlightRow, 20);
            drawRotatedImage(graphics, directGraphics, interfaceImage, 124, 13, halfW, halfH, 3,
                             spotlightColumn, spotlightRow, 20);
            graphics.fillRect(0, 0, 176, spotlightRow - halfH);
            graphics.fillRect(0, spotlightRow - halfH, spotlightColumn - halfW, halfH << 1);
            graphics.fillRect(spotlightColumn + halfW, spotlightRow - halfH,
                              176 - spotlightColumn - halfW, halfH << 1);
            graphics.fillRect(0, spotlightRow + halfH, 176, 186 - spotlightRow - halfH);
        }

        if (hudFlags[8] > 0) {
            if (Enemy.startTarget >= 0) {
                Enemy.setAnimFrame(GameWorld.iconSprite, 0, (byte) Enemy.startTarget,
                            cameraX - 10, 4 + cameraY);
                GameWorld.iconSprite.paint(graphics);
                drawBar(graphics, 12, 16, 25, (25 * (60 - Enemy.startTarget)) / 60);
            }
            else if (Enemy.startTarget == Enemy.GUARD_TARGET && (GameCanvas.frameCounter & 4) == 0) {
                graphics.setClip(0, 0, 176, 186);
                graphics.clipRect(0, 0, 176, 186);
                graphics.setColor(16711680);
                graphics.drawString(GameCanvas.strings[102], 6, 4, 20);
            }

            Enemy.startTarget = Enemy.unsetTarget;
        }

        if (hudFlags[18] > 0) {
            drawText(graphics, Sprite.enemyCount + " " + strings[101], 88, 4, 17, (byte) 0, 1);
        }

        if (hudFlags[9] > 0) {
            int visibleCount = Sprite.trackedList.size();

            if (visibleCount > 0) {
                int baseFrameX = 151;
                for (int i = 0; i < visibleCount; i++) {
                    graphics.setClip(baseFrameX, 2, 14, 6);
                    graphics.clipRect(baseFrameX, 2, 14, 6);
                    graphics.drawImage(GameCanvas.interfaceImage, baseFrameX - 109, -11, 20);
                    graphics.setClip(baseFrameX, 10, 14, 17);
                    graphics.clipRect(baseFrameX, 10, 14, 17);
                    graphics.drawImage(GameCanvas.interfaceImage, baseFrameX - 109, -9, 20);

                    Sprite s = (Sprite) Sprite.trackedList.elementAt(i);
                    graphics.setClip(0, 0, 176, 186);
                    graphics.clipRect(0, 0, 176, 186);
                    graphics.setColor(65280);
                    int healthHeight = (24 * s.stats[8]) / 100;
                    graphics.fillRect(baseFrameX + 16, 26 - healthHeight, 4, healthHeight);
                    graphics.setColor(8947848);
                    graphics.drawRect(baseFrameX + 16, 2, 4, 24);
                    baseFrameX -= 25;
                }
            }
        }

        if (hudFlags[10] > 0) {
            if (Unit.selected == null) {
                GameWorld.setHint(0, 10);
            }
            else {
                GameCanvas.drawBar(graphics, (Unit.selected.posX -
                                              GameCanvas.cameraX) - 20,
                                   (Unit.selected.posY - GameCanvas.cameraY) -
                                   35, 40, (40 * Unit.countdown) / Unit
                                   .countdownMax);
            }
        }

        if (hudFlags[17] > 0) {
            GameCanvas.drawText(graphics, formatTime(GameWorld.timeLeft), 78, 10,
                                20, (byte) 1, 0);
        }

        if (hudFlags[12] > 0 &&
            GameCanvas.state != 20) {
            GameWorld.focusSprite.posX = (short) (GameWorld.viewX + 88);
            GameWorld.focusSprite.posY = (short) (GameWorld.viewY + 93);
            GameCanvas.drawSprite(graphics, GameWorld.focusSprite);
        }

        // Colour tint over the game view (4444 pixel format)
        if (hudFlags[3] > 0) {
            graphics.setClip(0, 0, 176, 186);
            graphics.clipRect(0, 0, 176, 186);
            GameCanvas.directGraphics.getPixels(GameCanvas.pixels, 0, 176, 0, 0, 176, 186, 4444);
            for (int i = 0; i < GameCanvas.bufferSize; i++) {
                short red = (short) (GameCanvas.redTint + ((0xf & GameCanvas.pixels[i] >> 8) >> 1));
                short green = (short) (GameCanvas.greenTint + ((0xf & GameCanvas.pixels[i] >> 4) >> 1));
                short blue = (short) (GameCanvas.blueTint + ((0xf & GameCanvas.pixels[i]) >> 1));

                GameCanvas.pixels[i] = (short) (0xfff & ((red << 8) | (green << 4) | blue));
            }
            GameCanvas.directGraphics.drawPixels(GameCanvas.pixels, false, 0, 176, 0, 0,
                                                 176, 186, 0, 4444);
        }

        if (hudFlags[4] > 0 && GameCanvas.state != 20) {
            graphics.setClip(0, 0, 176, 186);
            graphics.clipRect(0, 0, 176, 186);
            drawPanel(graphics, 0, 83, 176, 20);
            String str;
            if (messageIds[4] == 16) {
                int count = Sprite.hostageCount;
                String str2 = count + " ";
                if (count > 1) {
                    str = str2 + GameCanvas.strings[textIndexMap[16]];
                }
                else {
                    str = str2 + GameCanvas.strings[textIndexMap[26]];
                }
            }
            else if (messageIds[4] == 17) {
                int count = Sprite.bombCount;
                String str3 = count + " ";
                if (count > 1) {
                    str = str3 + GameCanvas.strings[textIndexMap[17]];
                }
                else {
                    str = str3 + GameCanvas.strings[textIndexMap[25]];
                }
            }
            else {
                str = GameCanvas.strings[textIndexMap[messageIds[4]]];
            }
            drawText(graphics, str, 88, 88, 17, (byte) 1, 0);

            // Icon position and size inside the interface image
            int iconX;
            int iconY;
            int iconW;
            int iconH;
            switch (messageIds[4]) {
                case 12:
                case 16:
                case 28:
                    iconX = 73;
                    iconY = 31;
                    iconW = 25;
                    iconH = 23;
                    break;
                case 13:
                case 17:
                case 27:
                    iconX = 35;
                    iconY = 31;
                    iconW = 15;
                    iconH = 30;
                    break;
                case 14:
                    iconX = 98;
                    iconY = 36;
                    iconW = 26;
                    iconH = 23;
                    break;
                case 15:
                    iconX = 50;
                    iconY = 31;
                    iconW = 23;
                    iconH = 30;
                    break;
                case 18:
                    iconX = 49;
                    iconY = 13;
                    iconW = 15;
                    iconH = 18;
                    break;
                case 19:
                    iconX = 64;
                    iconY = 13;
                    iconW = 15;
                    iconH = 18;
                    break;
                default:
                    iconX = 79;
                    iconY = 13;
                    iconW = 15;
                    iconH = 18;
                    break;
            }
            if (messageIds[4] != 17 && messageIds[4] != 13 && messageIds[4] != 27) {
                graphics.setClip(148, 63, iconW, iconH);
                graphics.drawImage(GameCanvas.interfaceImage, 148 - iconX, 63 - iconY, 20);
            }
            else {
                graphics.setClip(148, 56, iconW, iconH);
                graphics.drawImage(GameCanvas.interfaceImage, 148 - iconX, 56 - iconY, 20);
            }
        }

        if (messagesActive) {
            graphics.setClip(0, 0, 176, 186);
            int y = 30;
            messagesActive = false;
            for (int i = 0; i < 5; i++) {
                if (messageTimers[i] > 0 &&
                        i != 4) {
                    int textX = 10;
                    messagesActive = true;
                    if (--messageTimers[i] < 20) {
                        // Slide in over the first frames
                        int slide = 20 - messageTimers[i];
                        if (slide > 4) {
                            slide = 4;
                        }
                        graphics.setColor(messageColors[i]);
                        graphics.setFont(smallFont);
                        graphics.drawString(strings[textIndexMap[messageIds[i]]], textX + (slide <<
                                            1), y, 20);
                    }
                    y += 16;
                }
            }
        }

        if (hudFlags[7] > 0) {
            graphics.setClip(0, 186, 176, 22);
            graphics.drawImage(hudBar, 0, 186, 20);
        }

        // Minimap
        if ((hudFlags[11] > 0)) {
            graphics.setClip(0, 176, 34, 35);
            graphics.clipRect(0, 176, 34, 35);

            graphics.setColor(0);
            graphics.fillRect(2, 177, 23, 29);
            graphics.fillRect(22, 180, 9, 25);

            int[] pulseXs = new int[20];
            byte pulseCount = 0;

            for (int i = 0; i < GameWorld.hintCount; i++) {
                int x = (GameWorld.hints[i][0] - cameraX - 88 >> tileShift) + 17;
                int y = (GameWorld.hints[i][1] - cameraY - 93 >> tileShift) + 208 - 17;

                if ((x <= 21 || y >= 179) && (x <= 29 || y >= 184)) {
                    switch (GameWorld.hints[i][2] & 0xFF) {
                        case 0:
                            graphics.setColor(65280);
                            graphics.fillRect(x, y, 3, 3);
                            continue;
                        case 1:
                            graphics.setColor(16776960);
                            graphics.fillRect(x, y, 3, 3);
                            continue;
                        case 2:
                            break;
                        case 3:
                            pulseXs[pulseCount << 1] = x;
                            pulseXs[(pulseCount << 1) + 1] = y;
                            pulseCount++;
                            break;
                        default:
                            continue;
                    }
                    graphics.setColor(16711680);
                    int dir = GameWorld.hints[i][2] >> 8;

                    int dx = Sprite.dirDeltaX[dir] << 1;
                    int dy = Sprite.dirDeltaY[dir] << 1;

                    graphics.drawLine(x, y, x + dx, y + dy);

                    int tickDx = dy >> 1;
                    int tickDy = -(dx >> 1);
                    graphics.drawLine(x + tickDx, y + tickDy, x - tickDx, y - tickDy);
                }
            }

            if (pulseCount > 0) {
                graphics.setClip(2, 179, 25, 29);
                graphics.clipRect(2, 179, 25, 29);
                graphics.setColor(16711680);

                GameWorld.setHint(1, 7);
                for (int i = 0; i < pulseCount; i++) {
                    int pulseSize = framesInSecond / 2 + 1 << 1;

                    int pulseXIndex = i << 1;
                    int pulseRadius = pulseSize >> 1;

                    graphics.drawArc(pulseXs[pulseXIndex] - pulseRadius, pulseXs[pulseXIndex + 1] -
                                     pulseRadius, pulseSize, pulseSize, 0, 360);
                }
            }

            graphics.setClip(0, 174, 34, 35);
            graphics.clipRect(0, 174, 34, 35);
            graphics.drawImage(interfaceImage, 0, 166, 20);
        }

        if (hudFlags[2] > 0) {
            fillScreen(graphics, 16777215, false);
        }

        if (hudFlags[15] > 0 &&
            state != 20) {
            String str;
            int y;
            int h;
            if (hudFlags[15] == 1) {
                str = GameCanvas.strings[59];
                y = 83;
                h = 18;
            }
            else {
                str = GameCanvas.strings[58];
                y = 73;
                h = 36;
            }

            if (GameWorld.stateTimer <= 0) {
                GameCanvas.drawPanel(graphics, 0, y, 176, h);
                GameCanvas.drawText(graphics, str, 88, y + 4, 17, (byte) 1, 0);
                if (y < 83) {
                    GameCanvas.drawText(graphics, GameCanvas.strings[60], 88, y + 22, 17, (byte) 1, 0);
                    drawFrameBars(graphics);
                    GameCanvas.drawText(graphics, GameCanvas.strings[55], 159, 193, 20, (byte) 0, 1);
                    GameCanvas.drawText(graphics, GameCanvas.strings[56], 2, 193, 20, (byte) 0, 1);
                }
            }
            else if (GameWorld.stateTimer < 20) {
                // Banner sliding in
                graphics.setClip(0, 0, 176, 208);
                int width = (20 - GameWorld.stateTimer) * 15;
                for (int i = 0; i < h; i += 2) {
                    graphics.setColor(55, 52, 73);
                    graphics.drawLine(0, y + i, width + i, y + i);
                    graphics.setColor(31, 31, 54);
                    graphics.drawLine(176 - width - 18 + i, y + i + 1, 176, y + i + 1);
                }
                GameCanvas.drawText(graphics, str, 88, y - GameWorld.stateTimer * y / 20,
                                    17, (byte) 1, 0);
            }
        }

        if (hudFlags[5] > 0 ||
            hudFlags[16] > 0 ||
            this.showingDialog) {
            drawFrameBars(graphics);

            if (GameWorld.hudText != null) {
                int y = (44 - GameWorld.hudText.length * 14 >> 1) + 208 - 40;

                for (int j = 0; j < GameWorld.hudText.length; j++) {
                    GameCanvas.drawText(graphics, GameWorld.hudText[j], 88, y, 17, (byte) 0, 1);
                    y += 14;
                }
            }
            GameCanvas.drawText(graphics, GameCanvas.strings[107], 88, 15, 17, (byte) 0, 1);
        }
    }

    // Advances the key-sequence cheat trackers
    public void updateCheats(int keys) {
        if (keys == 0) {
            return;
        }
        for (int j = 0; j < cheatProgress.length; j++) {
            int k = cheatProgress[j][0];
            if ((keys & cheatProgress[j][k]) != 0) {
                k++;
                if (k == cheatProgress[j].length) {
                    if (j == 3) {
                        GameCanvas.bestChapterIndex = (byte) GameCanvas.chapterIds.length;
                        GameCanvas.fullGameUnlocked = true;
                        playSound(9, 1);
                    }
                    k = 1;
                }
            }
            else {
                k = 1;
            }
            cheatProgress[j][0] = k;
        }
    }

    public static void showMessage(short id, byte slot, int extraTime) {
        if (slot == 4) {
            hudFlags = GameWorld.getOverrides();
            if (hudFlags[4] > 0 && messageTimers[slot] > 0) {
                return;
            }
            GameWorld.setHint(1, 4);
            GameWorld.setState((byte) 2, 20);
            try {
                playSound(9, 1);
            }
            catch (Exception e) {
            }
        }
        else {
            if (messagesActive && messageTimers[slot] > 0) {
                return;
            }
            messagesActive = true;
        }
        messageTimers[slot] = (byte) (20 + extraTime);
        messageIds[slot] = id;
    }

    void initScores(int count) {
        byte[] scoreData = readRecord("SCORE", 1);
        byte[] nameData = readRecord("SCORE", 2);

        scores = new int[count];
        scoreNames = new byte[count][3];
        int scorePosition = 0;
        int namePosition = 0;
        boolean needSetup = scoreData == null || nameData == null || scoreData.length < count * 4 ||
                            nameData.length < count * 3;

        for (int n = 0; n < scores.length; n++) {
            if (needSetup) {
                scores[n] = 1000;
                scoreNames[n][0] = 65;
                scoreNames[n][1] = 65;
                scoreNames[n][2] = 65;
            }
            else {
                scores[n] = readIntLE(scoreData, scorePosition);
                scorePosition += 4;
                System.arraycopy(nameData, namePosition, scoreNames[n], 0, 3);
                namePosition += 3;
            }
        }
    }

    void saveScores() {
        if (scores == null || scoreNames == null ||
                scores.length != scoreNames.length) {
            return;
        }

        byte[] scoreData = new byte[scores.length * 4];
        byte[] nameData = new byte[scoreNames.length * 3];

        for (int j = 0; j < scores.length; j++) {
            int tmp = j << 2;
            scoreData[tmp] = (byte) (scores[j] & 0xFF);
            scoreData[tmp + 1] = (byte) ((scores[j] & 0xFF00) >> 8);
            scoreData[tmp + 2] = (byte) ((scores[j] & 0xFF0000) >> 16);
            scoreData[tmp + 3] = (byte) ((scores[j] & 0xFF000000) >> 24);
            System.arraycopy(scoreNames[j], 0, nameData, j * 3, 3);
        }

        writeRecord("SCORE", 1, scoreData, 0, scoreData.length);
        writeRecord("SCORE", 2, nameData, 0, nameData.length);
    }

    byte insertScore(int score, int chapter, int level) {
        for (byte i = 0; i < chapter; i++) {
            level += levelCounts[i].length;
        }
        int base = level * 10;
        byte position;
        for (position = 9; position > -1 && scores[base + position] <= score; position--) {
            if (position > 0) {
                scores[base + position] = scores[base + position - 1];
                System.arraycopy(scoreNames[base + position - 1], 0, scoreNames[base + position], 0,
                                 3);
            }
        }
        if (position == 9) {
            position = -1;
        }
        else if (position < 9) {
            position++;
            scores[base + position] = score;
        }
        return position;
    }

    void setScoreName(int chapter, int level, int position, byte[] name) {
        for (int n = 0; n < chapter; n++) {
            level += levelCounts[n].length;
        }
        System.arraycopy(name, 0, scoreNames[level * 10 + position], 0, 3);
    }

    static void loadFlags() {
        byte[] flagData = readRecord("FLAG", 1);
        if (flagData == null) {
            bestSubIndex = 0;
            bestChapterIndex = 0;
            fullGameUnlocked = false;
            soundEnabled = true;
        }
        else {
            bestSubIndex = flagData[0];
            bestChapterIndex = flagData[1];
            fullGameUnlocked = flagData[2] > 0;
            soundEnabled = flagData[3] > 0;
        }
    }

    static void saveFlags() {
        flagBytes[0] = bestSubIndex;
        flagBytes[1] = bestChapterIndex;
        flagBytes[2] = (byte) (fullGameUnlocked ? 1 : 0);
        flagBytes[3] = (byte) (soundEnabled ? 1 : 0);
        writeRecord("FLAG", 1, flagBytes, 0, 4);
    }

    /**
    * Writes data to record.
    */
    static void writeRecord(String storeName, int recordId, byte[] data, int offset, int length) {
        if (storeName == null || recordId <= 0) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Add empty records until the requested id exists
            if (store.getNumRecords() < recordId) {
                do {
                } while (store.addRecord(null, 0, 0) < recordId);
            }

            store.setRecord(recordId, data, offset, length);
            store.closeRecordStore();
            store = null;
        }
        catch (Exception e) {
        }
    }

    /**
    * Reads a record from record store.
    */
    static byte[] readRecord(String storeName, int recordId) {
        if (storeName == null || recordId <= 0) {
            return null;
        }
        String[] storeNames = RecordStore.listRecordStores();
        // Check if store exists
        boolean storeExists = false;
        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; i++) {
                if (storeNames[i].compareTo(storeName) == 0) {
                    storeExists = true;
                    break;
                }
            }
        }

        if (!storeExists) {
            return null;
        }
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(recordId);
            store.closeRecordStore();
            store = null;
        }
        catch (Exception e) {
        }
        return data;
    }

    static void drawRotatedImage(Graphics graphics, DirectGraphics directGraphics, Image image,
                                 int srcX, int srcY, int srcW, int srcH, int transform, int x, int y,
                                 int anchor) {
        int dstX = 0;
        int dstY = 0;
        int rotation = 0;

        int imgW = image.getWidth();
        int imgH = image.getHeight();

        switch (transform) {
        case 0:
            dstX = x - srcX;
            dstY = y - srcY;
            rotation = 0;
            break;
        case 1:
            dstX = x - srcX;
            dstY = y + srcY + srcH - imgH;
            rotation = 0x4000;
            break;
        case 2:
            dstX = x + srcX + srcW - imgW;
            dstY = y - srcY;
            rotation = 0x2000;
            break;
        case 3:
            dstX = x + srcX + srcW - imgW;
            dstY = y + srcY + srcH - imgH;
            rotation = 180;
            break;
        case 6:
            dstX = x - srcY;
            dstY = y + srcX + srcW - imgW;
            rotation = 90;
            break;
        default:
            break;
        }

        // Draw the whole image offset so that the clipped region lands at (x, y)
        GameCanvas.directGraphics.drawImage(image, dstX, dstY, anchor, rotation);
    }

    // Draws the current animation frame of a sprite, module by module
    public static void drawSprite(Graphics graphics, Sprite sprite) {
        int drawX = sprite.posX - cameraX;
        int drawY = sprite.posY - cameraY;

        byte[] frameDesc = Sprite.animTable[sprite.animSet][sprite.frameValue];
        byte[] spriteRegion = Sprite.frameTable[sprite.animSet];
        Image img = sprites[Sprite.tileIndices[sprite.animSet]];

        int imgW = img.getWidth();
        int imgH = img.getHeight();
        for (int j = 0; j < frameDesc.length; j += 4) {
            int regionIdx = (frameDesc[j] & 0xFF) << 2;
            int transform = frameDesc[j + 1] & 0xFF;

            int srcX = spriteRegion[regionIdx] & 0xFF;
            int srcY = spriteRegion[regionIdx + 1] & 0xFF;
            int regionW = spriteRegion[regionIdx + 2] & 0xFF;
            int regionH = spriteRegion[regionIdx + 3] & 0xFF;

            int dstX = drawX;
            int dstY = drawY;
            if ((sprite.flags & 1) != 0) {
                dstX -= frameDesc[j + 2];
                transform ^= 1;
            }
            else {
                dstX += frameDesc[j + 2];
            }

            if ((sprite.flags & 2) != 0) {
                dstY -= frameDesc[j + 3];
                transform ^= 2;
            }
            else {
                dstY += frameDesc[j + 3];
            }

            // Handle rotation offset adjustment
            int rotW;
            int rotH;
            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) {
                    dstX -= regionH;
                }
                if ((transform & 2) != 0) {
                    dstY -= regionW;
                }
                rotW = regionH;
                rotH = regionW;
            }
            else {
                if ((transform & 1) != 0) {
                    dstX -= regionW;
                }
                if ((transform & 2) != 0) {
                    dstY -= regionH;
                }
                rotW = regionW;
                rotH = regionH;
            }
            int rotation;
            switch (transform) {
            case 1:
                rotation = 2;
                break;
            case 2:
                rotation = 1;
                break;
            case 3:
                rotation = 3;
                break;
            case 5:
            case 6:
                rotation = 6;
                break;
            default:
                rotation = 0;
                break;
            }

            if (srcX + regionW > imgW) {
                regionW = imgW - srcX;
            }
            if (srcY + regionH > imgH) {
                regionH = imgH - srcY;
            }

            if ((regionW > 0) && (regionH > 0) && (dstY + rotH >= 0) && (dstY < (208 - 22)) && (dstX +
                    rotW >= 0) && (dstX < 176)) {
                if (dstY + rotH > (208 - 22)) {
                    rotH = (208 - 22) - dstY;
                }
                graphics.setClip(dstX, dstY, rotW, rotH);
                graphics.clipRect(dstX, dstY, rotW, rotH);
                drawRotatedImage(graphics, directGraphics, img, srcX, srcY, regionW, regionH,
                                 rotation, dstX, dstY, 20);
            }
        }
    }

    // Redraws newly exposed tiles into the wrapping map buffer, then blits it to the screen
    void drawMap(Graphics graphics) {
        int startX = cameraX / GameCanvas.tileSize;
        int endX = startX + 176 / GameCanvas.tileSize + 1;
        int startY = cameraY / GameCanvas.tileSize;
        int endY = startY + (208 - 22) / GameCanvas.tileSize + 1;

        if (mapDirty) {
            mapDirty = false;
            drawTiles(mapGraphics, startX, startY, endX, endY);
            lastTileX = startX;
            lastTileY = startY;
            lastTileRight = endX;
            lastTileBottom = endY;
        }
        if (lastTileX != startX) {
            int fromX;
            int toX;
            if (lastTileX < startX) {
                fromX = lastTileRight + 1;
                toX = endX;
            }
            else {
                fromX = startX;
                toX = lastTileX - 1;
            }

            drawTiles(mapGraphics, fromX, startY, toX, endY);
            lastTileX = startX;
            lastTileRight = endX;
        }
        if (lastTileY != startY) {
            int fromY;
            int toY;
            if (lastTileY < startY) {
                fromY = lastTileBottom + 1;
                toY = endY;
            }
            else {
                fromY = startY;
                toY = lastTileY - 1;
            }

            drawTiles(mapGraphics, startX, fromY, endX, toY);
            lastTileY = startY;
            lastTileBottom = endY;
        }

        int wrapX = cameraX % GameCanvas.wrapWidth;
        int wrapY = cameraY % GameCanvas.wrapHeight;
        int wrapRight = (cameraX + 176) % GameCanvas.wrapWidth;
        int wrapBottom = (cameraY + (208 - 22)) % GameCanvas.wrapHeight;
        if (wrapRight > wrapX) {
            if (wrapBottom > wrapY) {
                drawMapBuffer(graphics, wrapX, wrapY, 176, 208 - 22, 0, 0);
            }
            else {
                drawMapBuffer(graphics, wrapX, wrapY, 176, (208 - 22) - wrapBottom, 0, 0);
                drawMapBuffer(graphics, wrapX, 0, 176, wrapBottom, 0, (208 - 22) - wrapBottom);
            }
        }
        else if (wrapBottom > wrapY) {
            drawMapBuffer(graphics, wrapX, wrapY, 176 - wrapRight, 208 - 22, 0, 0);
            drawMapBuffer(graphics, 0, wrapY, wrapRight, 208 - 22, 176 - wrapRight, 0);
        }
        else {
            drawMapBuffer(graphics, wrapX, wrapY, 176 - wrapRight, (208 - 22) - wrapBottom, 0, 0);
            drawMapBuffer(graphics, wrapX, 0, 176 - wrapRight, wrapBottom, 0, (208 - 22) - wrapBottom);
            drawMapBuffer(graphics, 0, wrapY, wrapRight, (208 - 22) - wrapBottom, 176 - wrapRight, 0);
            drawMapBuffer(graphics, 0, 0, wrapRight, wrapBottom, 176 - wrapRight, (208 - 22) - wrapBottom);
        }
    }

    void drawTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
        int px0 = (startX * GameCanvas.tileSize) % GameCanvas.wrapWidth;
        int py = (startY * GameCanvas.tileSize) % GameCanvas.wrapHeight;
        int tx;
        int idx;
        int id;
        int srcRow;
        int srcCol;
        int transform;
        byte[] tileFlags = GameWorld.tileFlags;

        for (int row = startY; row <= endY; row++) {
            tx = px0;
            for (int col = startX; col <= endX; col++) {
                if ((col >= 0) && (col < GameCanvas.mapWidth) && (row >= 0) && (row <
                        GameCanvas.mapHeight)) {
                    idx = (row * GameCanvas.mapWidth) + col;
                }
                else {
                    idx = -1;
                }
                graphics.setClip(tx, py, GameCanvas.tileSize, GameCanvas.tileSize);

                if ((idx >= 0) && ((id = GameCanvas.tileMap[idx]) != -1)) {
                    byte tile = tileFlags[idx];
                    id = id & 255;
                    srcRow = (id / GameCanvas.tilesPerRow) * GameCanvas.tileSize;
                    srcCol = (id % GameCanvas.tilesPerRow) * GameCanvas.tileSize;
                    transform = 0;
                    if ((tile & 0x40) != 0) {
                        if ((tile & 0x80) != 0) {
                            transform |= 180;
                        }
                        else {
                            transform |= 0x2000;
                        }
                    }
                    else if ((tile & 0x80) != 0) {
                        transform |= 0x4000;
                    }
                    graphics.setClip(tx, py, GameCanvas.tileSize, GameCanvas.tileSize);
                    graphics.clipRect(tx, py, GameCanvas.tileSize, GameCanvas.tileSize);

                    // Copy the tile into a scratch image, then draw it flipped as needed
                    GameCanvas.tileGraphics.drawImage(GameCanvas.spriteSheet, -srcCol, -srcRow, 20);

                    GameCanvas.directGraphicsAux.drawImage(GameCanvas.tileImage, tx, py, 20,
                                                           transform);
                }
                else {
                    graphics.setColor(0);
                    graphics.fillRect(tx, py, GameCanvas.tileSize, GameCanvas.tileSize);
                }
                tx += GameCanvas.tileSize;
                if (tx >= GameCanvas.wrapWidth) {
                    tx -= GameCanvas.wrapWidth;
                }
            }
            py += GameCanvas.tileSize;
            if (py >= GameCanvas.wrapHeight) {
                py -= GameCanvas.wrapHeight;
            }
        }
    }

    void drawMapBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(GameCanvas.mapBuffer, x - srcX, y - srcY, 4 | 0x10);
    }

    protected void hideNotify() {
        hidden = true;
        if (GameCanvas.state == 17) {
            openLevelMenu();
        }
    }

    protected void showNotify() {
        hidden = false;
    }

    void startGame() {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    void shutdown() {
        // Save state
        saveScores();
        saveFlags();

        // Exit application
        CMIDlet.instance.destroyApp(true);
    }

    public void run() {
        try {
            while (gameRunning) {
                if (hidden) {
                    Thread.yield();
                    continue;
                }

                this.updateFrame();

                // Request immediate repaint and process it
                repaint();
                serviceRepaints();

                long elapsed = System.currentTimeMillis() - lastRunTime;
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                }

                lastRunTime = System.currentTimeMillis();
            }
            shutdown();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        keysPressed |= this.mapKeyCode(keyCode);
    }

    protected synchronized void keyRepeated(int keyCode) {
        keysPressed |= this.mapKeyCode(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        keysReleased |= this.mapKeyCode(keyCode);
    }

    synchronized void pollInput() {
        // Keys pressed and released within the same frame still count once
        int pressReleased = keysPressed & keysReleased;
        keyState |= keysPressed | keysHeld;
        keyState &= ~keysReleased;
        keyState |= pressReleased;
        keysPressed = 0;
        keysReleased = pressReleased;
    }

    public static boolean isKeyDown(int key, boolean consume) {
        boolean beingPressed = (keyState & key) != 0;
        if (beingPressed && consume) {
            keyState &= ~key;
        }
        return beingPressed;
    }

    public static boolean consumeInput() {
        if (keyState != 0) {
            keyState = 0;
            return true;
        }
        return false;
    }

    int mapKeyCode(int keyCode) {
        switch (keyCode) {
        case -7:
            return 131072;
        case -6:
            return 65536;
        case -5:
            return 262144;
        case -4:
            return 8;
        case -3:
            return 4;
        case -2:
            return 2;
        case -1:
            return 1;
        case 35:
            return 32768;
        case 42:
            return 16384;
        case 48:
            return 16;
        case 49:
            return 32;
        case 50:
            return 64;
        case 51:
            return 128;
        case 52:
            return 256;
        case 53:
            return 512;
        case 54:
            return 1024;
        case 55:
            return 2048;
        case 56:
            return 4096;
        case 57:
            return 8192;
        default:
            return 0;
        }
    }

    static int readIntLE(byte[] data, int offset) {
        return (data[offset + 3] & 0xFF) << 24 | (data[offset + 2] & 0xFF) << 16 | (data[offset +
                1] & 0xFF) << 8 | (data[offset]
                                   & 0xFF);
    }

    public static int readValue(DataInputStream in, int fieldSize) throws Exception {
        if (fieldSize == 0) {
            return in.readByte();
        }
        if (fieldSize == 1) {
            return readShort(in);
        }
        if (fieldSize == 2) {
            return readInt(in);
        }
        if (fieldSize == 3) {
            return in.readUnsignedByte();
        }
        return readShort(in);
    }

    // Reads a length-prefixed byte array
    public static byte[] readBytes(DataInputStream in, int fieldSize) throws Exception {
        return readByteArray(in, readValue(in, fieldSize));
    }

    /**
     * Reads raw bytes from stream.
     */
    public static byte[] readByteArray(DataInputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        readFully(in, data, 0, length);

        return data;
    }

    /**
     * Reads a length-prefixed string; the first two bytes of the data are skipped.
     */
    public static String readString(DataInputStream in, int sizeByte) throws Exception {
        byte[] rawData = readBytes(in, sizeByte);
        return new String(rawData, 2, rawData.length - 2);
    }

    /**
     * Splits a string by a delimiter; text after the last delimiter is dropped.
     */
    static String[] split(String input, String delimiter) {
        if ((input == null) || (delimiter == null)) {
            return null;
        }
        int delimiterCount = 0;
        int pos = 0;
        int inputLen = input.length();
        int delimiterLen = delimiter.length();

        while (pos >= 0 && pos < inputLen) {
            pos = input.indexOf(delimiter, pos);
            if (pos != -1) {
                delimiterCount++;
                pos += delimiterLen;
            }
        }

        String[] parts = new String[delimiterCount];
        pos = 0;
        int start = 0;
        int partIndex = 0;

        while (pos >= 0 && pos < inputLen) {
            pos = input.indexOf(delimiter, pos);
            if (pos != -1) {
                parts[partIndex] = input.substring(start, pos);
                pos += delimiterLen;
                start = pos;
                partIndex++;
            }
        }
        return parts;
    }

    public void loadConfig() throws Exception {
        InputStream is = "/config".getClass().getResourceAsStream("/config");
        DataInputStream in = new DataInputStream(is);

        readValue(in, 1);
        int numChapters = readValue(in, 1);

        chapterIds = new short[numChapters];
        chapterNameIds = new short[numChapters];
        chapterTitleIds = new short[numChapters];
        levelCounts = new short[numChapters][];
        levelTargets = new short[numChapters][];
        levelPaths = new String[numChapters][];
        totalLevels = 0;

        for (int i = 0; i < numChapters; i++) {
            System.gc();
            chapterIds[i] = (short) readValue(in, 1);
            chapterNameIds[i] = (short) readValue(in, 1);
            chapterTitleIds[i] = (short) readValue(in, 1);

            int numLevels = readValue(in, 1);
            totalLevels += numLevels;

            levelCounts[i] = new short[numLevels];
            levelTargets[i] = new short[numLevels];
            levelPaths[i] = new String[numLevels];

            for (int k = 0; k < numLevels; k++) {
                levelCounts[i][k] = (short) readValue(in, 1);
                levelTargets[i][k] = (short) readValue(in, 1);
                levelPaths[i][k] = "/" + readString(in, 1);
            }
        }

        initScores(totalLevels * 10);
        readValue(in, 1);

        byte[] compressedStrings = readBytes(in, 1);
        int strLen1 = compressedStrings.length;

        readValue(in, 1);
        byte[] compressedNames = readBytes(in, 1);

        char[] allChars = new char[strLen1 + compressedNames.length];
        for (int j = 0; j < allChars.length; j++) {
            if (j < strLen1) {
                allChars[j] = (char) (compressedStrings[j] & 0xFF);
            }
            else {
                allChars[j] = (char) (compressedNames[j - strLen1] & 0xFF);
            }
        }

        compressedStrings = null;
        compressedNames = null;

        GameCanvas.strings = split(new String(allChars, 0, strLen1), "~");
        GameCanvas.mapNames = split(new String(allChars, strLen1, allChars.length - strLen1), "~");
        in.close();
        System.gc();
    }

    public static void loadProto() throws Exception {
        InputStream is = "/proto".getClass().getResourceAsStream("/proto");
        DataInputStream in = new DataInputStream(is);

        int protoCount = readValue(in, 0);
        protoDefs = new short[protoCount][];

        for (int i = 0; i < protoCount; i++) {
            int fieldCount = readValue(in, 0);
            protoDefs[i] = new short[fieldCount];

            for (int k = 0; k < fieldCount; k++) {
                protoDefs[i][k] = (short) readValue(in, 1);
            }
        }
        in.close();
    }

    // Loads the shared resources in small steps; loadProgress reaches 100 when done
    public static void loadCommon() throws Exception {
        if (loadProgress < 10) {
            resourceStream = "/common".getClass().getResourceAsStream("/common");
            dataStream = new DataInputStream(resourceStream);
            GameWorld.tileSprites = new Sprite[4];

            int spriteCount = readValue(dataStream, 1);

            for (int i = 0; i < spriteCount; i++) {
                int recordSize = readValue(dataStream, 0);
                Sprite sprite = readSprite(-1, dataStream, recordSize);

                short spriteKind = sprite.kind;
                if (spriteKind == 14) {
                    GameWorld.hitMarker = sprite;
                }
                else if (spriteKind == 16) {
                    Unit.player = sprite;
                }
                else if (spriteKind == 17) {
                    GameWorld.overlayTemplate = sprite;
                }
                else if (spriteKind == 19) {
                    GameWorld.focusSprite = sprite;
                }
                else if (spriteKind == 18) {
                    GameWorld.iconSprite = sprite;
                }
                else if (spriteKind == 20) {
                    GameWorld.armourOverlay = sprite;
                }
                else if (spriteKind == 21) {
                    GameWorld.deathAnimSet = sprite.animSet;
                }
                else if (spriteKind == 15) {
                    short index = sprite.stats[1];
                    if (index < 4) {
                        GameWorld.tileSprites[index] = sprite;
                    }
                }
            }
            loadProgress = 10;
        }
        else if (loadProgress < 12) {
            int count = readValue(dataStream, 1);
            Sprite.tileIndices = new int[count];
            Sprite.frameTable = new byte[count][];
            Sprite.animTable = new byte[count][][];
            Sprite.animFrames = new byte[count][][];
            loadProgress = 12;
            loadIndex = 0;
        }
        else if (loadProgress < 40) {
            readValue(dataStream, 1);
            Sprite.tileIndices[loadIndex] = readValue(dataStream, 1);
            int regionCount = readValue(dataStream, 0);
            Sprite.frameTable[loadIndex] = readByteArray(dataStream, regionCount * 4);
            int frameCount = readValue(dataStream, 0);
            Sprite.animTable[loadIndex] = new byte[frameCount][];

            for (int a = 0; a < frameCount; a++) {
                int moduleCount = readValue(dataStream, 0);
                Sprite.animTable[loadIndex][a] = readByteArray(dataStream, moduleCount * 4);
            }
            int sequenceCount = readValue(dataStream, 0);
            Sprite.animFrames[loadIndex] = new byte[sequenceCount][];
            for (int a = 0; a < sequenceCount; a++) {
                Sprite.animFrames[loadIndex][a] = readBytes(dataStream, 0);
            }
            loadIndex++;
            loadProgress = 12 + ((loadIndex * 28) / Sprite.tileIndices.length);
            if (loadIndex == Sprite.tileIndices.length) {
                loadIndex = 0;
            }
        }
        else if (loadProgress < 41) {
            sprites = new Image[readValue(dataStream, 1)];
            GameCanvas.tileSize = 16;
            if (GameCanvas.tileImage == null) {
                GameCanvas.tileImage = Image.createImage(GameCanvas.tileSize, GameCanvas.tileSize);
                GameCanvas.tileGraphics = GameCanvas.tileImage.getGraphics();
            }
            loadProgress = 41;
        }
        else if (loadProgress < 69) {
            loadIndex++;
            loadProgress = 41 + ((loadIndex * 28) / 10);
            if (loadIndex == 10) {
                loadIndex = 0;
            }
        }
        else if (loadProgress < 99) {
            byte[] arr = readBytes(dataStream, 2);
            sprites[loadIndex] = Image.createImage(arr, 0, arr.length);
            loadIndex++;
            loadProgress = 69 + ((loadIndex * 30) / sprites.length);
            if (loadIndex == sprites.length) {
                loadIndex = 0;
            }
        }
        else {
            loadProgress = 100;
            resourceStream.close();
            resourceStream = null;
            dataStream = null;
        }
    }

    // Loads a level in small steps; loadProgress reaches 100 when done
    public static void loadStep(int chapter, int level, boolean isNewLevel) throws Exception {
        int levelOffset = ((chapter == 0) ? level : 4 + (chapter - 1) * 3 + level);

        if (loadProgress < 1) {
            if (GameCanvas.lastChapterLoaded == chapter) {
                GameCanvas.reuseFlag = 1;
            }
            else {
                GameCanvas.reuseFlag = 0;
            }
            GameCanvas.lastChapterLoaded = chapter;
            loadProgress = 1;
        }
        else if (loadProgress < 8) {
            loadProgress++;
        }
        else if (loadProgress < 10) {
            if (GameCanvas.resourceBytes == null) {
                InputStream is = levelPaths[chapter][level].getClass().getResourceAsStream(
                                     levelPaths[chapter][level]);
                DataInputStream in = new DataInputStream(is);

                GameCanvas.resourceSize = readValue(in, 2);
                GameCanvas.resourceBytes = new byte[GameCanvas.resourceSize];
                readFully(in, GameCanvas.resourceBytes, 0, GameCanvas.resourceSize);
                in.close();
                GameCanvas.resourceStream = new ByteArrayInputStream(GameCanvas.resourceBytes);
                GameCanvas.dataStream = new DataInputStream(GameCanvas.resourceStream);

                if (GameCanvas.dataStream.markSupported()) {
                    GameCanvas.dataStream.mark(GameCanvas.resourceSize);
                }
            }
            loadProgress = 10;
        }
        else if (loadProgress < 15) {
            boolean isBinary = readValue(GameCanvas.dataStream, 0) == 1;

            if (isBinary) {
                byte[] arr = readBytes(GameCanvas.dataStream, 2);
                GameCanvas.spriteSheet = Image.createImage(arr, 0, arr.length);
            }
            else {
                String path = "/" + readString(GameCanvas.dataStream, 1);

                if (GameCanvas.reuseFlag == 0) {
                    GameCanvas.spriteSheet = null;

                    InputStream is = path.getClass().getResourceAsStream(path);
                    byte[] imageData = readBytes(new DataInputStream(is), 2);
                    is.close();
                    is = null;
                    GameCanvas.spriteSheet = Image.createImage(imageData, 0, imageData.length);
                }
            }
            loadProgress = 15;
        }
        else if (loadProgress < 22) {
            GameCanvas.mapWidth = readValue(GameCanvas.dataStream, 1);
            GameCanvas.mapHeight = readValue(GameCanvas.dataStream, 1);
            readValue(GameCanvas.dataStream, 1);
            readValue(GameCanvas.dataStream, 1);
            GameCanvas.tileShift = 0;

            for (int size = 1; size != GameCanvas.tileSize; size <<= 1) {
                GameCanvas.tileShift++;
            }
            GameCanvas.wrapWidth = ((176 + GameCanvas.tileSize * 2) & ~(GameCanvas.tileSize -
                                   1));
            GameCanvas.wrapHeight = ((208 - 22 + GameCanvas.tileSize * 2) &
                                     ~(GameCanvas.tileSize - 1));
            if (GameCanvas.mapBuffer == null) {
                GameCanvas.mapBuffer = Image.createImage(GameCanvas.wrapWidth,
                                       GameCanvas.wrapHeight);
                GameCanvas.mapGraphics = GameCanvas.mapBuffer.getGraphics();
                GameCanvas.directGraphicsAux = DirectUtils.getDirectGraphics(
                                                   GameCanvas.mapGraphics);
            }
            GameCanvas.tilesPerRow = GameCanvas.spriteSheet.getWidth() >> GameCanvas.tileShift;
            GameWorld.maxX = (short) ((GameCanvas.mapWidth << GameCanvas.tileShift) - 176);
            GameWorld.maxY = (short) ((GameCanvas.mapHeight << GameCanvas.tileShift) - (208 - 22));
            GameWorld.mapWidth = GameCanvas.mapWidth;
            GameWorld.mapHeight = GameCanvas.mapHeight;
            GameWorld.tileSize = GameCanvas.tileSize;
            GameWorld.tileShift = GameCanvas.tileShift;
            loadProgress = 22;
        }
        else if (loadProgress < 30) {
            int cellCount = GameCanvas.mapWidth * GameCanvas.mapHeight;
            if (GameCanvas.tileMap == null) {
                GameCanvas.tileMap = readByteArray(GameCanvas.dataStream, cellCount);
            }
            else {
                GameCanvas.dataStream.skip(cellCount);
            }
            boolean flagsPerType = readValue(GameCanvas.dataStream, 0) == 1;

            if (flagsPerType) {
                // Flags are stored per tile type and expanded per cell
                GameWorld.tileFlags = new byte[cellCount];

                byte[] typeFlags = readBytes(GameCanvas.dataStream, 1);

                for (int i = 0; i < GameCanvas.tileMap.length; i++) {
                    if (GameCanvas.tileMap[i] == -1) {
                        GameWorld.tileFlags[i] = 7;
                    }
                    else {
                        GameWorld.tileFlags[i] = typeFlags[GameCanvas.tileMap[i] & 255];
                    }
                }
                typeFlags = null;
            }
            else {
                GameWorld.tileFlags = readByteArray(GameCanvas.dataStream, cellCount);
            }
            loadProgress = 30;
        }
        else if (loadProgress < 41) {
            int recordCount = readValue(GameCanvas.dataStream, 1);
            GameWorld.sprites = new Sprite[recordCount];

            int regionCount = readValue(GameCanvas.dataStream, 1);
            int edgeCount = readValue(GameCanvas.dataStream, 1);
            readValue(GameCanvas.dataStream, 1);
            int maxEdgeRecord = readValue(GameCanvas.dataStream, 1);
            GameWorld.regionBoxes = new short[regionCount][4];
            GameWorld.regionEdgeCount = new byte[regionCount];
            GameWorld.regionEdges = new byte[regionCount][];
            GameWorld.edgeEnabled = new boolean[edgeCount];
            GameWorld.portalX = new short[edgeCount];
            GameWorld.portalY = new short[edgeCount];
            GameWorld.edgeFrom = new byte[edgeCount];
            GameWorld.edgeTo = new byte[edgeCount];
            GameWorld.edgeOfRecord = new byte[maxEdgeRecord + 1];
            byte regionIndex = 0;
            byte edgeIndex = 0;

            for (int i = 0; i < recordCount; i++) {
                int tag = readValue(GameCanvas.dataStream, 0);
                if (tag < 0) {
                    if (tag == -128) {
                        int capacity = readValue(GameCanvas.dataStream, 0);
                        GameWorld.regionEdges[regionIndex] = new byte[capacity];
                        GameWorld.regionBoxes[regionIndex][0] = (short) readValue(GameCanvas.dataStream, 1);
                        GameWorld.regionBoxes[regionIndex][1] = (short) readValue(GameCanvas.dataStream, 1);
                        GameWorld.regionBoxes[regionIndex][2] = (short) readValue(GameCanvas.dataStream, 1);
                        GameWorld.regionBoxes[regionIndex][3] = (short) readValue(GameCanvas.dataStream, 1);
                        regionIndex++;
                    }
                    else {
                        GameWorld.portalX[edgeIndex] = (short) readValue(GameCanvas.dataStream, 1);
                        GameWorld.portalY[edgeIndex] = (short) readValue(GameCanvas.dataStream, 1);
                        GameWorld.edgeFrom[edgeIndex] = (byte) readValue(GameCanvas.dataStream, 0);
                        GameWorld.edgeTo[edgeIndex] = (byte) readValue(GameCanvas.dataStream, 0);
                        if (tag == -127) {
                            GameWorld.edgeEnabled[edgeIndex] = true;
                        }
                        GameWorld.edgeOfRecord[i] = edgeIndex;
                        edgeIndex++;
                    }
                    GameWorld.sprites[i] = null;
                }
                else {
                    GameWorld.sprites[i] = readSprite(i, GameCanvas.dataStream, tag);
                }
            }
            for (byte edge = 0; edge < edgeCount; edge++) {
                byte from = GameWorld.edgeFrom[edge];
                GameWorld.regionEdges[from][GameWorld.regionEdgeCount[from]] = edge;
                GameWorld.regionEdgeCount[from]++;
                byte to = GameWorld.edgeTo[edge];
                GameWorld.regionEdges[to][GameWorld.regionEdgeCount[to]] = edge;
                GameWorld.regionEdgeCount[to]++;
            }
            loadProgress = 41;
        }
        else if (loadProgress < 46) {
            int labelCount = readValue(GameCanvas.dataStream, 1);
            GameWorld.labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                GameWorld.labels[i] = readString(GameCanvas.dataStream, 1);
            }
            loadProgress = 46;
            GameWorld.labels = null;
        }
        else if (loadProgress < 55) {
            loadProgress = 55;
        }
        else if (loadProgress < 58) {
            loadProgress = 58;
        }
        else if (loadProgress < 63) {
            loadProgress = 63;
        }
        else if (loadProgress < 99) {
            loadProgress = 99;
        }
        else {
            loadInterfaceImage(true);
            GameWorld.startLevel(isNewLevel);
            loadProgress = 100;
        }
    }

    /**
     * Reads sprite data from stream; fields not present are taken from the prototype.
     */
    public static Sprite readSprite(int index, DataInputStream in, int length) throws Exception {
        int protoIndex = readValue(in, 0);
        int flags = readValue(in, 0);
        length -= 2;

        short mask;
        if ((flags & 0xFFFFFF80) != 0) {
            mask = (short) readValue(in, 1);
            length -= 2;
        }
        else {
            mask = protoDefs[protoIndex][0];
        }

        Sprite sprite;
        if ((mask & 0x1000) != 0) {
            sprite = new Unit();
        }
        else if ((mask & 0x100) != 0) {
            sprite = new Enemy();
        }
        else {
            sprite = new Sprite();
        }

        sprite.groupId = (short) index;
        sprite.flags = mask;
        sprite.animSet = (byte) protoDefs[protoIndex][1];

        if ((flags & 0x40) != 0) {
            sprite.animState = (byte) readValue(in, 0);
            length--;
        }
        else {
            sprite.animState = (byte) protoDefs[protoIndex][2];
        }
        sprite.boundsOffset = new short[4];

        if ((flags & 0x20) != 0) {
            sprite.boundsOffset[0] = (short) readValue(in, 1);
            sprite.boundsOffset[1] = (short) readValue(in, 1);
            sprite.boundsOffset[2] = (short) readValue(in, 1);
            sprite.boundsOffset[3] = (short) readValue(in, 1);
            length -= 8;
        }
        else {
            sprite.boundsOffset[0] = protoDefs[protoIndex][3];
            sprite.boundsOffset[1] = protoDefs[protoIndex][4];
            sprite.boundsOffset[2] = protoDefs[protoIndex][5];
            sprite.boundsOffset[3] = protoDefs[protoIndex][6];
        }
        sprite.posX = (short) readValue(in, 1);
        sprite.posY = (short) readValue(in, 1);
        length -= 4;

        int statCount = protoDefs[protoIndex].length - 7;
        sprite.stats = new short[statCount];
        System.arraycopy(protoDefs[protoIndex], 7, sprite.stats, 0, statCount);

        // Each override packs: sign bit, 4-bit stat index, 11-bit value
        int numStats = length >> 1;
        for (int k = 0; k < numStats; k++) {
            short packedStat = (short) readValue(in, 1);
            int statIndex = (packedStat & 0x7800) >> 11;
            sprite.stats[statIndex] = (short) ((packedStat & 0x07FF) >> 0);

            if ((packedStat & 0x80000000) != 0) {
                sprite.stats[statIndex] = (short) -sprite.stats[statIndex];
            }
        }
        sprite.kind = sprite.stats[0];

        return sprite;
    }

    /**
     * Loads interface images into memory.
     */
    public static void loadInterfaceImage(boolean load) {
        try {
            if (load && interfaceImage == null) {
                interfaceImage = Image.createImage("/interface.png");
                GameCanvas.hudBar = Image.createImage(176, 22);
                GameCanvas.hudGraphics = GameCanvas.hudBar.getGraphics();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Called when sound state changes (playing, stopped, etc).
     */
    public synchronized void soundStateChanged(Sound sound, int state) {
        if (state == 0) {
            soundBusy = true;
        }
        else if (state == 1) {
            lastSoundPlayed = -1;
            soundBusy = false;
        }
    }

    /**
     * Loads sound effects from file.
     */
    void loadSounds() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/sound.bin_ott");
            byte[] buf = new byte[4];
            readFully(is, buf, 0, 4);

            soundCount = readUnsignedLE(buf, 0, 4) - 1;
            buf = new byte[4 * soundCount + 4];
            readFully(is, buf, 0, 4 * soundCount + 4);

            int lastOffset = 0;
            sounds = new Sound[soundCount];
            soundData = new byte[soundCount][];

            for (int i = 0; i < soundCount; i++) {
                int currentOffset = readUnsignedLE(buf, 4 * i + 4, 4);
                int soundSize = currentOffset - lastOffset;

                soundData[i] = new byte[soundSize];
                readFully(is, soundData[i], 0, soundSize);
                lastOffset = currentOffset;

                if (i <= 10 && i != 7) {
                    sounds[i] = new Sound(soundData[i], 1);
                }
                if (i == 7) {
                    sounds[i] = new Sound(soundData[i], 5);
                }
                if (i <= 10) {
                    sounds[i].setSoundListener(this);
                }
            }
            is.close();
            is = null;
        }
        catch (Exception e) {
        }
    }

    public static synchronized void startMusic() {
        try {
            InputStream is = new ByteArrayInputStream(GameCanvas.soundData[11]);
            musicPlayerHolder[0] = Manager.createPlayer(is, "audio/midi");
            ((Player) musicPlayerHolder[0]).setLoopCount(1);
            ((Player) musicPlayerHolder[0]).realize();
            is.close();
            is = null;
        }
        catch (Exception e) {
        }

        GameCanvas.musicThread = new Thread(new MusicLoop());
        musicThread.start();
    }

    public static synchronized void requestMusic(int newMusic, boolean flag) {
        if (GameCanvas.soundEnabled) {
            GameCanvas.pendingMusic = newMusic;
        }
    }

    public static synchronized void stopMusic(int music) {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        try {
            if (musicPlayerHolder[0] != null) {
                ((Player) musicPlayerHolder[0]).close();
                GameCanvas.currentMusic = -1;
                musicPlayerHolder[0] = null;
            }
        }
        catch (Exception ex) {
        }
    }

    static void playSound(int index, int loops) {
        if (GameCanvas.soundsEnabled == 0 || index >= GameCanvas.soundCount ||
            !GameCanvas.soundEnabled) {
            return;
        }
        updateSoundGain();
        if (index < 0 || GameCanvas.sounds == null || GameCanvas.sounds[index] == null) {
            return;
        }
        try {
            lastSoundPlayed = index;
            if (loops == -1) {
                loops = 0;
            }
            GameCanvas.sounds[index].play(loops);
        }
        catch (Exception e) {
        }
    }

    static void updateSoundGain() {
        try {
            for (int k = 0; k < GameCanvas.soundCount; k++) {
                if (GameCanvas.sounds[k].getState() == 0) {
                    GameCanvas.sounds[k].stop();
                }
                if (GameCanvas.needsGainFix) {
                    GameCanvas.sounds[k].setGain(96);
                }
            }
        }
        catch (Exception e) {
        }
    }

    static int readFully(InputStream in, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte) in.read();
            }
            return length;
        }
        catch (Exception e) {
            return -1;
        }
    }

    static int readUnsignedLE(byte[] data, int offset, int count) {
        int result = 0;
        for (int k = count - 1; k >= 0; k--) {
            result = (result << 8) + data[k + offset];
            if (data[k + offset] < 0) {
                result += 256;
            }
        }
        return result;
    }

    static int readNumber(byte[] data, int offset, int count, boolean bigEndian) {
        if (count == 4) {
            if (bigEndian) {
                return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset +
                        2] & 0xFF) << 8 |
                       (data[offset + 3] & 0xFF);
            }
            return (data[offset + 3] & 0xFF) << 24 | (data[offset + 2] & 0xFF) << 16 | (data[offset +
                    1] & 0xFF) << 8 |
                   (data[offset] & 0xFF);
        }
        else if (count == 2) {
            if (bigEndian) {
                return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
            }
            return (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
        }
        else {
            return data[offset];
        }
    }

    static final int readUnsignedShort(byte[] data, int offset) {
        int result = data[offset++];
        if (result < 0) {
            result += 256;
        }
        result = (result << 8) + data[offset];
        if (data[offset] < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Reads a 4-byte big-endian integer from the input stream.
     */
    static int readInt(InputStream stream) {
        try {
            for (int k = 0; k < 4; k++) {
                intBuffer[k] = (byte) stream.read();
            }
            return readNumber(intBuffer, 0, 4, true);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Reads a 2-byte unsigned big-endian short from the input stream.
     */
    static int readShort(InputStream stream) {
        try {
            for (int k = 0; k < 2; k++) {
                intBuffer[k] = (byte) stream.read();
            }
            return readUnsignedShort(intBuffer, 0);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    public static void drawTarget(Graphics g, int x, int y, int radius, int mode) {
        if (mode == 0) {
            drawText(g, mapNames[radius], x - cameraX, y - cameraY, 17, (byte) 16, 0);
        }
        else {
            g.setClip(0, 0, 176, 186);
            g.setColor(0xFF0000);
            g.drawArc(x, y, radius, radius, 0, 360);
        }
    }

    public void drawMenuPanel(Graphics g, String text, boolean withBottomBar) {
        int bottomHeight = 5;
        if (withBottomBar) {
            bottomHeight = bottomBarHeight;
        }

        g.setClip(0, 0, 176, 208);

        g.setColor(0x0B566D);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x3E52);
        for (int y = 0; y < 208; y += 2) {
            g.drawLine(0, y, 176, y);
        }
        g.setColor(0x1F2036);
        g.fillRect(5, 8, 166, (208 - bottomHeight) - 8);
        g.setColor(0x585973);
        g.drawRect(5, 8, 166, (208 - bottomHeight) - 8);
        for (int y = 9; y < ((208 - bottomHeight) - 1); y += 2) {
            g.drawLine(6, y, 170, y);
        }
        g.setColor(0);
        g.drawRect(6, 9, 164, ((208 - bottomHeight) - 10));
        if (withBottomBar) {
            g.setColor(0x1F2036);
            g.fillRect(5, (208 - bottomHeight) + 5, 166, bottomHeight - 10);
            g.setColor(0x585973);
            g.drawRect(5, (208 - bottomHeight) + 5, 166, bottomHeight - 10);
            for (int y = (208 - bottomHeight) + 6; y <= 203; y += 2) {
                g.drawLine(6, y, 170, y);
            }

            g.setColor(0);
            g.drawRect(6, (208 - bottomHeight) + 6, 164, bottomHeight - 12);
        }
        // Title tab width, kept even
        int tabWidth = 86;
        tabWidth += 6 + (tabWidth % 2 != 0 ? 1 : 0);
        int halfTab = tabWidth / 2;
        g.setColor(0x1F2036);
        g.fillRect(176 / 2 - halfTab, 3, tabWidth, 13);
        g.setColor(0x585973);
        for (int y = 4; y < 15; y += 2) {
            g.drawLine(176 / 2 - halfTab, y, 176 / 2 + halfTab, y);
        }
        g.drawRect((176 / 2 - halfTab) - 1, 2, tabWidth + 2, 14);
        g.setColor(0);
        g.drawRect(176 / 2 - halfTab, 3, tabWidth, 12);
        g.setColor(0xffffff);
        if (text != null) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);
            drawText(g, text, 176 / 2, 6, 17, (byte) 0, 0);
        }
    }

    static int getPendingMusic() {
        return pendingMusic;
    }

    static int setPendingMusic(int i) {
        pendingMusic = i;
        return i;
    }

    static Object[] getSoundHolder() {
        return musicPlayerHolder;
    }

    static int getCurrentMusic() {
        return currentMusic;
    }

    static byte[][] getSoundData() {
        return soundData;
    }

    static int setCurrentMusic(int i) {
        currentMusic = i;
        return i;
    }
}
