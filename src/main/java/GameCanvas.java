/*
 * Runs a full Canvas game. A thread started by the constructor repaints over and over, and each
 * paint advances a byte-coded state machine covering boot loading, menus, the map screen, staged
 * level loading, play, pause, results and credits. At the end of each paint, the key bits gathered
 * by keyPressed and keyReleased are latched into per-frame masks. Nearly all data sits in static
 * fields that are also read and written together with Actor, Hero and Enemy statics: scene records
 * in sceneData, live actors in actors and drawList, the tile map drawn through a wrapping
 * off-screen buffer, and texts, sprites, palette images and MIDI sounds read from packed resource
 * files through openEntry and closeEntry. Level loading is spread over one step per frame by
 * loadLevelStep and must reach its last step before updateGame runs. Progress and high scores live
 * in record stores, and restartLevel rebuilds a level from the scene backup and the in-memory
 * checkpoint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the Runnable behind the frame loop and as the PlayerListener for MIDI playback;
 * almost all members are static and drawn through the graphics field that paint sets.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Extra vertical offset added to the second and third game-over menu rows and to the cursor on
     * them; zero keeps them on the plain 13-pixel spacing.
     */
    public static int menuOffset = 0;
    /**
     * Map number per level 0 to 8; drawLevelEnd and drawMapScreen load /bmap(n-1).png from it and
     * show n in the title, so levels 0 to 3 share map 1.
     */
    public static final byte[] mapNumber = {1, 1, 1, 1, 2, 2, 2, 3, 3};
    /**
     * Pairs of x, y per map point: point k is drawn at (mapPoints[2k], mapPoints[2k+1]), so level
     * 1 blinks at (90, 118).
     */
    public static final short[] mapPoints = {40, 140, 90, 118, 140, 132, 190, 110, 50, 120, 120, 142, 190, 114, 70, 126, 170, 124};
    /**
     * Two point indices per level, both drawn with frame 10 next to the level's own point; level 0
     * shows points 1 and 2.
     */
    public static final byte[] mapLinks = {1, 2, 0, 2, 1, 3, 2, 1, 5, 6, 4, 6, 5, 4, 8, 8, 7, 7};
    /**
     * Points moved each frame from Actor.levelBonus into Actor.score on the results screen. It
     * starts at a fifteenth of the bonus, but never below 15, so a 3000 bonus drains at 200 per
     * frame over 15 frames.
     */
    public static int bonusStep;
    /**
     * Set on the results screen when the score crosses the next rank threshold; while set, the
     * rank icon slides in and continuing waits until tileLeft is back at 23.
     */
    public static boolean rankUp;
    /**
     * Full text of the current priority-17 message: eight hex digits of key mask, then the shown
     * text. paint clears it when one of those keys is pressed or held during play.
     */
    public static String keyMessage;
    /**
     * Key mask parsed from a priority-17 message; while it is nonzero, that message stays up until
     * one of its keys is pressed or held in state 4.
     */
    public static int messageKeys;
    /**
     * Requests that drawMessages clear the 32-pixel top bar; drawMessages resets it at the end of
     * every call.
     */
    public static boolean redrawTopBar;
    /**
     * Sprite index and frame taken from the first two and next three characters of a priority-16
     * message and drawn at the left of its box.
     */
    public static int messageSprite;
    public static int messageFrame;
    public static String messageText;
    /**
     * Name being edited: up to six chars, with '\0' marking empty slots. It is written byte by
     * byte into the save and score records, so only the low 8 bits of each char survive.
     */
    public static char[] playerName = new char[6];
    /**
     * Display copy of playerName, rebuilt every frame: capitals after the first slot are shown in
     * lower case, and an empty cursor slot blinks as '_'.
     */
    public static char[] nameDisplay = new char[6];
    /**
     * Slot of playerName being edited; drawNameEntry and enterLetter keep it within 0 to 5.
     */
    public static int nameCursor;
    /**
     * Top y of the paged text in state 6; the main menu resets it to 97 when that state is chosen.
     */
    public static int aboutY = 97;
    /**
     * While false, alwaysTick actors are not ticked, the camera is not moved, actor types 0 and 13
     * are not drawn, and scriptActor is ticked instead. It is cleared by messages of priority 10
     * or more, level completion and death.
     */
    public static boolean gameActive = true;
    /**
     * Level number: 0 to 8 are played, and 9 is the credits scene. It indexes mapNumber,
     * levelSprites, levelImages and the scene and map entries.
     */
    public static byte level;
    /**
     * Per-state counter: boot stage in state 2, reveal stage in state 10 (0 to 40, then 50 or 80),
     * help page in state 7, width of the fade bars while fading or closing, and frame count of the
     * credits in level 9.
     */
    public static int stateTimer;
    /**
     * Raw scene entry of the level: a big-endian object count, then one record per object, each
     * led by its own length byte; objectOffsets points at each record.
     */
    public static byte[] sceneData;
    /**
     * Height of the black bars, from 0 to 5 in cutscenes, where 5 covers the 32-pixel top bar and
     * the 38-pixel HUD exactly. While the hero dies it keeps rising until 41 ends the game.
     */
    public static int letterbox;
    /**
     * Letterbox value hidden while the pause menu is open; choosing a pause row puts it back.
     */
    public static int savedLetterbox;
    /**
     * Actor running the current script. While it exists and gameActive is false it is ticked each
     * frame, and its animation 1 grows the letterbox and allows a skip.
     */
    public static Actor scriptActor;
    /**
     * Script blobs of the level, by script number; entries that parseScene did not mark as needed
     * stay null.
     */
    public static byte[][] scripts;
    public static int scriptCount;
    /**
     * Remaining shake frames per axis. Each frame the camera is offset by an odd, shrinking amount
     * with alternating sign, then restored after drawing.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * The GloftBRAR instance given to the constructor; it supplies the Display, the class used for
     * resource streams, app properties, and destroyApp when the loop ends.
     */
    public static GloftBRAR game;
    /**
     * Cleared by state 9 or by confirming an exit; the run loop then stops and destroys the app.
     */
    private static boolean running = true;
    /**
     * Incremented once per paint; drives blinking through frameCount % 6 and frameCount & 4, and a
     * garbage collection every 16 play frames.
     */
    public static int frameCount;
    /**
     * Time the current frame began; the run loop paces play frames from it, and showNotify shifts
     * it by the time the app was hidden.
     */
    public static long frameStart;
    /**
     * Graphics of the paint in progress, stored by paint so the static drawing methods can reach
     * it; it is only valid during paint.
     */
    public static Graphics graphics;
    /**
     * Current screen, dispatched by updateState: 0 hands over to 2, 2 and 1 boot, 3 is the main
     * menu, 4 play, 9 exit, 11 pause, 12 level loading, 18 the map, 19 the return to the menu, 21
     * a confirmation.
     */
    public static byte state;
    /**
     * State seen by the previous paint; a change forces redraw for one frame.
     */
    public static byte lastState;
    /**
     * State returned to by the back key from options, help, about and confirmation screens.
     */
    private static byte backState;
    /**
     * State entered when the confirmation screen (21) is accepted; it also picks the question text
     * shown there.
     */
    private static byte confirmState;
    /**
     * Selected rows of the main, pause, game-over and options menus; moveSelection keeps each
     * within its item count.
     */
    static byte menuIndex;
    static byte pauseIndex;
    static byte gameOverIndex;
    static byte optionIndex;
    /**
     * When false, playSound starts nothing; it is chosen at the first prompt and toggled in
     * options.
     */
    static boolean soundOn = true;
    /**
     * When false, message drops queued text below priority 20 unless it is forced.
     */
    static boolean hintsOn = true;
    /**
     * Set by updateGame when death ends or is skipped, after which updateState enters state 10.
     * While set, keyPressed and keyReleased record nothing.
     */
    static boolean gameOver;
    /**
     * Set when the hero dies: updateGame then stops play, grows the letterbox and finally sets
     * gameOver.
     */
    static boolean dying;
    /**
     * True on frames that must repaint a static screen: on a state change, on any key press, and
     * on the frame after a menu move.
     */
    static boolean redraw;
    /**
     * Counts game-over continues until the tip is shown; the second one opens the tip screen
     * (stateTimer 50), and tipShown then stops the counting.
     */
    public static byte retryCount;
    public static boolean tipShown;
    /**
     * Makes the high-score screen repaint every frame and blink the row at scoreRank; set when the
     * credits end.
     */
    public static boolean highlightScore = false;
    /**
     * Main-menu position that is skipped when no level is in progress, that is when level is 0 or
     * 9.
     */
    private static int hiddenMenuItem = 1;
    /**
     * Index in texts[30] where the current page of state 6 starts.
     */
    private static int aboutStart = 0;
    /**
     * Low byte counts frames of the 'Cheat' label; each completed code ORs 0x10A into it.
     */
    public static int cheatTimer = 0;
    /**
     * True after the pound-key bit starts code entry, until a key breaks the sequence or a code
     * completes.
     */
    private static boolean cheatInput;
    /**
     * On or off flag per cheat code; updateCheats applies the set ones every play frame.
     */
    private static boolean[] cheats = {false, false, false, false};
    /**
     * Three-key sequences as mapKey bits: 2-6-8, 3-5-7, 4-4-4 and 9-9-9 on the number keys.
     */
    private int[][] cheatCodes = {{512, 8192, 32768}, {1024, 4096, 16384}, {2048, 2048, 2048}, {65536, 65536, 65536}};
    private int cheatCount = cheatCodes.length;
    /**
     * Code being entered, -1 until the first key picks one, and the position reached in it.
     */
    private static int cheatIndex = -1;
    private static int cheatStep = 0;
    /**
     * While true, updateGame calls drawFade(false) each frame, so the black bars shrink from
     * stateTimer toward 0.
     */
    private static boolean fading;
    /**
     * Step counter of staged loading, one step per frame: 0 to 4 in state 1, and 0 to 66 in state
     * 12, where it also sets the progress bar.
     */
    public static int loadStep;
    /**
     * Random tip shown on the loading and game-over screens; it is kept as its own reference
     * because texts is dropped while a level loads.
     */
    private static String tipText;
    /**
     * Set to -1 or 1 by moveSelection. Menus add it to the cursor y for a one-pixel nudge, and
     * paint keeps redraw set one more frame so the cursor is drawn again at rest.
     */
    private static int menuMove;
    /**
     * Row chosen on the level-select screen, 0 to 9; it becomes level when confirmed.
     */
    static byte levelSelect;
    /**
     * Glyph tables of the two fonts, taken from sprites 31 and 32, with 4 bytes per glyph and the
     * width at byte 2. The large font starts at '!', and the small one covers '+' to '>'.
     */
    private static byte[] fontTable;
    private static byte[] digitFontTable;
    /**
     * HUD repaint request: 3 redraws the name strip and then the weapon panel, 1 only the weapon
     * panel. drawHud subtracts 2 for the first part and clears it after the second.
     */
    public static int hudRedraw;
    /**
     * Values last drawn on the HUD; drawHud repaints a part only when the live value differs, and
     * -1 forces it.
     */
    private static int lastHealth;
    private static byte lastWeapon;
    /**
     * Frames spent with no bullets and no magazines; at 40, six bullets are granted.
     */
    private static int reloadTimer;
    /**
     * Ammo of the current weapon as drawHud encodes it: for the default weapon, bullets in the low
     * 9 bits and magazines plus 1 above them.
     */
    public static int ammoValue;
    public static int lastAmmo;
    /**
     * Frames of hit flashing. While it is positive, drawHud repaints the health bar with the flash
     * icon, and drawHealthBar starts a border flash of the same length. The loading screen borrows
     * it briefly as the progress bar's y.
     */
    public static int damageFlash;
    public static int lastGrenades;
    public static int lastScore;
    /**
     * Frames left to blink the ammo counter; on two frames of every four the counter is blanked
     * and then redrawn.
     */
    public static int ammoBlink;
    /**
     * Shared effect actor, made per level with new Actor(30, 0), that plays combo popups and the
     * level-complete, rank-up and ending animations; each use sets its position first.
     */
    public static Actor hudEffect;
    /**
     * Color and remaining frames of the blinking rectangle around the play area; it shows on odd
     * counts.
     */
    public static int borderColor;
    public static int borderFlash;
    /**
     * Player of the sound now playing, replaced by each playSound thread.
     */
    private static Player midiPlayer;
    /**
     * Fourteen MIDI byte blobs read from sound.bin, by sound id.
     */
    private static byte[][] sounds;
    /**
     * Id of the sound playing, or -1 when none. playSound only starts a higher id, so higher ids
     * take over from lower ones.
     */
    public static int currentSound = -1;
    /**
     * Hand-off to the starter thread: it reads requestedSound, and soundBusy stays true until that
     * thread ends, so the next playSound call waits.
     */
    public static int requestedSound;
    public static boolean soundBusy;
    /**
     * Scene objects sit at indices below objectCount, each matching its record; the 30 slots after
     * them hold actors created during play.
     */
    public static Actor[] actors;
    /**
     * Number of entries filled in drawList this frame.
     */
    public static short drawCount;
    /**
     * Stops updateLogic for actors that are not ticked; set by pausing messages, hiding, death and
     * cutscene states.
     */
    public static boolean paused;
    /**
     * When set, updateGame draws random lightning bolts over the play area.
     */
    public static boolean lightning;
    /**
     * Draw-list positions where each type range of layerTypes begins, rebuilt every frame by
     * updateGame.
     */
    public static short[] layerStart;
    /**
     * Lowest actor type of each layer; an actor whose type reaches layerTypes[j] starts layer j.
     */
    public static final byte[] layerTypes;
    /**
     * Two screen positions where sprite 24 frame 1 is drawn in levels below 7; null hides them.
     */
    public static int[] arrowPoints;
    /**
     * 120x250 page for the level 9 credits, filled by drawText with the 0x100000 flag and drawn at
     * y 32.
     */
    private static Image creditsImage;
    private static Graphics creditsGraphics;
    /**
     * Number of palettes in each palette file, indexed by file number minus 2.
     */
    public static final int[] paletteCounts;
    /**
     * Image bytes rebuilt by createPaletteImage: header, the chosen palette, then the pixel data.
     */
    public static byte[] pngBuffer;
    /**
     * Section sizes read little-endian from a palette file's six-byte header.
     */
    private static int headerSize;
    private static int dataSize;
    private static int paletteSize;
    /**
     * Whole body of the last palette file read, released after its image is built.
     */
    private static byte[] paletteData;
    /**
     * Palette images by resource index; slots 0 and 1 hold the large and small fonts.
     */
    public static PaletteImage[] fonts;
    /**
     * Font files at 0 and 1, palette files at 2 to 5, read by loadFont and loadPaletteFile.
     */
    public static final String[] resourceNames;
    /**
     * Image slot filled from each resource, by resource index; for example pal4.bin becomes
     * images[5].
     */
    public static final byte[] paletteImages;
    /**
     * Cumulative end offsets of the packed file opened by openEntry, two bytes each.
     */
    static byte[] offsets;
    /**
     * Byte length of the entry opened last; loadSounds reuses it as its running size.
     */
    static int entrySize;
    /**
     * Stream of the packed file being read, open between openEntry and closeEntry.
     */
    static DataInputStream input;
    /**
     * Player name shown behind the rank prefix; it falls back to texts[104] when no name is saved.
     */
    public static String nameString;
    /**
     * Strings 0 to 143 from string.bin; null between loading steps 0 and 64.
     */
    public static String[] texts;
    /**
     * Resource paths of images, indexed by image id minus 144.
     */
    public static String[] imageNames;
    /**
     * Sprites read from anim.bin; slots 29 and up survive every partial unload, and 33 draws
     * menus, softkeys and cursors.
     */
    public static Sprite[] sprites;
    public static Image[] images;
    /**
     * Logo or menu picture, depending on the screen; set to null when a screen no longer needs it.
     */
    public static Image splash;
    /**
     * Map picture of the map and results screens, or the ending picture in state 20.
     */
    public static Image mapImage;
    /**
     * Per level, sprite indices (below 29) that loadSprites drops after loading.
     */
    public static final byte[][] levelSprites;
    /**
     * Flags built from levelSprites for the level being loaded; null outside loading.
     */
    public static boolean[] unusedSprites;
    /**
     * Per level, image ids that are not loaded, stored as ids from 144.
     */
    public static final short[][] levelImages;
    /**
     * Flags by image slot (id - 144) that loading skips; null once loading has finished.
     */
    public static boolean[] skippedImages;
    /**
     * Image ids loaded one per two steps from step 14, so step 14 loads 145 and step 16 loads 148.
     */
    public static final short[] imageIds;
    /**
     * Tile rectangle now held in the wrapping buffer; drawLevelEnd reuses tileLeft as the rank
     * icon x.
     */
    private static int tileLeft;
    private static int tileTop;
    private static int tileRight;
    private static int tileBottom;
    /**
     * Forces drawBackground to redraw the whole tile window on its next call.
     */
    public static boolean refreshTiles;
    /**
     * Tile sheets chosen by the map; bit 0x20 of a cell selects the alternate one.
     */
    public static Image mainTileset;
    public static Image altTileset;
    /**
     * Tiles per row of the main sheet, the sheet width over 16.
     */
    public static int tilesPerRow;
    /**
     * Two bytes per map cell, row by row: flags and collision class in the first byte, tile index
     * in the second.
     */
    public static byte[] tileMap;
    /**
     * Image ids of the two tile sheets, read from the map header.
     */
    public static int mainTilesetId;
    public static int altTilesetId;
    /**
     * Map size in 16-pixel tiles, in pixels, and in 8-bit fixed point, which is the unit of actor
     * and camera positions.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapMaxX;
    public static int mapMaxY;
    /**
     * 256x272 off-screen tile window with wrapping coordinates; it is allocated at boot and kept
     * for the whole run.
     */
    private static Image tileBuffer;
    private static Graphics tileGraphics;
    /**
     * Per-frame list of actors to update and draw; same length as actors, and emptied after
     * drawing.
     */
    static Actor[] drawList;
    public static int objectCount;
    /**
     * Start offset in sceneData of each object's record.
     */
    public static int[] objectOffsets;
    /**
     * Flags of scripts referenced by the scene; only set during loading, so parseScene marks
     * nothing later.
     */
    private static boolean[] neededScripts;
    /**
     * Frame counter of the results, ending and map screens, reset by unloadLevel.
     */
    static int screenTimer;
    /**
     * Three-slot ring of queued messages: messageHead is the oldest, messageCount the number
     * queued, and messageTimer the frames the head has been shown; messagePriority picks color,
     * pausing and box style.
     */
    public static byte messageCount;
    public static byte messageTimer;
    protected static byte messageHead;
    protected static String[] messages;
    protected static byte[] messagePriority;
    /**
     * Key bit masks from mapKey: keysPressed and keysReleased hold this frame's edges and keysHeld
     * the current set. The handlers only OR into the pending masks, which updateKeys moves over
     * once per paint.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Key code minus KEY_NUM2, so digit 2 gives 0; enterLetter uses it to index keyLetters.
     */
    public static int lastKey;
    public static int pendingPressed;
    public static int pendingReleased;
    /**
     * Time the app was hidden, used by showNotify to shift the timers.
     */
    private static long hideTime;
    /**
     * Record store opened for the current save or load; every use opens and closes it again.
     */
    static RecordStore store;
    /**
     * Row of the player's latest high score, also stored in byte 70. Insertion only searches rows
     * up to it, and 6 lets a new run take the last row.
     */
    public static byte scoreRank;
    /**
     * Seven 10-byte rows, each a big-endian 4-byte score followed by 6 name bytes, plus the latest
     * rank in byte 70.
     */
    static byte[] highScores;
    /**
     * Saved progress: level, rank, big-endian 4-byte score, then 6 name bytes.
     */
    static byte[] saveData;
    /**
     * Restart snapshot: 4-byte score, tracked actor index, weapon, and rank in the low 5 bits,
     * with 0x40 and 0x20 set when the two extra weapons have ammo.
     */
    static byte[] checkpoint;
    /**
     * Copy of sceneData taken when the level finishes loading, restored by restartLevel.
     */
    static byte[] sceneBackup;
    /**
     * Start of the current timed wait, such as the 3-second boot screens or the 1-second letter
     * timeout; showNotify shifts it by the hidden time.
     */
    private static long timerStart;
    /**
     * Key bit of the letter key last used in name entry, or 0 when the next press starts a fresh
     * slot.
     */
    public static int letterKey;
    /**
     * True while a letter was just typed and may still be cycled; after 1 s without keys the
     * cursor moves on.
     */
    private static boolean letterPending;
    /**
     * First letter of each key from 2 to 9; each key cycles from its letter up to the next key's
     * first, so '[' only bounds the cycle of key 9.
     */
    private static final char[] keyLetters;

    static {
        soundBusy = false;
        layerStart = new short[7];
        layerTypes = new byte[]{0, 2, 5, 9, 10, 13, 14};
        paletteCounts = new int[]{2, 2, 2, 2};
        fonts = new PaletteImage[6];
        resourceNames = new String[]{"/font0.bin", "/font1.bin", "/pal2.bin", "/pal3.bin", "/pal4.bin", "/pal5.bin"};
        paletteImages = new byte[]{0, 0, 2, 3, 5, 6};
        images = new Image[31];
        levelSprites = new byte[][]{{3, 4}, {3, 4}, {3, 4}, {4}, {}, {4}, {4}, {4}, {4}, {0, 2, 3, 4, 5, 6, 7, 8, 9}};
        levelImages = new short[][]{{146, 151}, {146, 151}, {146, 151}, {151}, {}, {151}, {151}, {151}, {151}, {146, 147, 149, 150, 151, 152, 153, 154, 155}};
        imageIds = new short[]{145, 148, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 169, 170, 171, 172, 173, 174};
        messages = new String[3];
        messagePriority = new byte[3];
        lastKey = -1;
        store = null;
        // 70 bytes of rows plus the rank byte at 70.
        highScores = new byte[71];
        saveData = new byte[12];
        checkpoint = new byte[7];
        timerStart = 0L;
        letterKey = 0;
        letterPending = false;
        keyLetters = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    }

    /**
     * Takes over the display in full-screen mode and starts the frame thread; its first paint
     * finds state 0.
     */
    public GameCanvas(GloftBRAR game) {
        setFullScreenMode(true);
        GameCanvas.game = game;
        Display.getDisplay(GameCanvas.game).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Frame loop: each pass repaints and waits for the paint, so one paint is one frame, then
     * sleeps 10 ms. In state 4 it keeps sleeping until 80 ms have passed since the frame began,
     * holding play to about 12 frames per second.
     */
    public final void run() {
        while (running) {
            frameStart = System.currentTimeMillis();
            Thread.yield();
            repaint();
            serviceRepaints();
            do {
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            } while (state == 4 && System.currentTimeMillis() < frameStart + 80L);
        }
        // Reached once running is cleared; the app is destroyed from this thread.
        game.destroyApp(true);
        game = null;
    }

    public final void paint(Graphics g) {
        // keysPressed here still holds the keys latched at the end of the previous paint, so input
        // is acted on one frame after it arrives.
        if (lastState != state || keysPressed != 0) {
            lastState = state;
            redraw = true;
        }
        graphics = g;
        updateState();
        // After a menu move, redraw is kept for the next frame so the nudged cursor is drawn again
        // in place; otherwise it lasts only this frame.
        if (menuMove != 0) {
            menuMove = 0;
        } else {
            redraw = false;
        }
        // A pending key-wait message is dismissed as soon as one of its keys is pressed or held
        // during play; on that frame updateKeys is skipped, so pending key bits wait for the next
        // latch.
        if (4 == state && 0 != ((keysPressed | keysHeld) & messageKeys)) {
            messageKeys = 0;
            keyMessage = null;
            messageTimer = 80;
            paused = false;
            gameActive = true;
        } else {
            updateKeys();
        }
        ++frameCount;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Runs one frame of the current state; most menu states repaint only on redraw. Each call that
     * gets through its state ends in updateCheats, which may draw the cheat label on top.
     */
    private final void updateState() {
        switch (state) {
            case 0:
                // State 0 only hands over to the boot sequence.
                state = 2;
                break;
            case 1:
                // Boot tail, one step per frame: 0 shows text 28, 1 waits 3 s and then allocates
                // the 256x272 tile buffer, 2 shows text 60, 3 loads the menu picture, 4 waits for
                // the sound answer. A redraw repaints the current text without advancing.
                if (loadStep == 0 || (loadStep == 1 && redraw)) {
                    clearScreen();
                    graphics.setClip(0, 0, 240, 320);
                    drawText(texts[28], 0, 78, 240, 512);
                    if (!redraw) {
                        ++loadStep;
                        timerStart = System.currentTimeMillis();
                    }
                } else if (loadStep == 1 && System.currentTimeMillis() - timerStart > 3000L) {
                    tileBuffer = Image.createImage(256, 272);
                    tileGraphics = tileBuffer.getGraphics();
                    timerStart = System.currentTimeMillis();
                    ++loadStep;
                } else if (loadStep == 2 || (loadStep > 2 && redraw)) {
                    fonts[0].selectPalette(0);
                    clearScreen();
                    drawText(texts[60], 0, 131, 240, 512);
                    if (!redraw) {
                        ++loadStep;
                    }
                } else if (loadStep == 3) {
                    if (splash == null) {
                        try {
                            splash = Image.createImage("/splash.png");
                        } catch (Exception ex) {
                            // If the picture cannot be loaded the frame ends here, so the same
                            // step is tried again on the next frame.
                            return;
                        }
                    }
                    ++loadStep;
                }
                if (loadStep == 4) {
                    drawSoftkeys(49, 50, null);
                    // Nothing happens until one of the two softkey bits arrives: 0x100000 turns
                    // sound on, and 0x200000 leaves it off.
                    if ((keysPressed & 0x200000) == 0 && (keysPressed & 0x100000) == 0) {
                        break;
                    }
                    soundOn = (keysPressed & 0x100000) != 0;
                    loadStep = 0;
                    // State 19 unloads and opens the main menu; before that, the saved name and
                    // level and the high-score table are read.
                    state = 19;
                    saveProgress(false, true);
                    updateHighScores(false);
                }
                break;
            case 2:
                // Boot sequence run by stateTimer: 1 draws the first logo, 2 to 4 load texts, the
                // large font and sprite headers, 5 and 7 show screens 3 s apart, 6 loads the
                // sounds, 8 the small font, and 9 moves to state 1 after another 3 s. Each load
                // has its own frame, and the frame ends with a garbage collection.
                if (splash == null) {
                    try {
                        splash = Image.createImage("/gameloft.png");
                    } catch (Exception ex) {
                        return;
                    }
                    // Setting 1 sends the next frame into the final else branch, which draws the
                    // logo.
                    stateTimer = 1;
                } else if (stateTimer != 1 && (!redraw || stateTimer >= 5)) {
                    if (stateTimer == 2) {
                        loadTexts();
                        ++stateTimer;
                    } else if (stateTimer == 3) {
                        loadFont(0);
                        ++stateTimer;
                    } else if (stateTimer == 4) {
                        loadSprites(true);
                        ++stateTimer;
                    } else if ((stateTimer == 5 && System.currentTimeMillis() - timerStart > 3000L) || (redraw && stateTimer >= 5 && stateTimer < 7)) {
                        clearScreen();
                        fonts[0].selectPalette(0);
                        drawText(texts[27], 0, 140, 240, 512);
                        if (!redraw) {
                            ++stateTimer;
                            timerStart = System.currentTimeMillis();
                        }
                    } else if (stateTimer == 6) {
                        loadSounds(-1);
                        ++stateTimer;
                    } else if ((stateTimer == 7 && System.currentTimeMillis() - timerStart > 3000L) || (redraw && stateTimer >= 7 && stateTimer < 9)) {
                        clearScreen();
                        // The picture is shown through three clip windows, each exposing a
                        // different region of it at another spot on the screen.
                        graphics.setClip(49, 99, 41, 41);
                        graphics.drawImage(splash, 49, 99, 20);
                        graphics.setClip(90, 115, 102, 11);
                        graphics.drawImage(splash, 48, 115, 20);
                        graphics.setClip(0, 0, 240, 320);
                        fonts[0].selectPalette(0);
                        drawText(texts[29], 0, 155, 240, 512);
                        graphics.setClip(69, 180, 102, 28);
                        graphics.drawImage(splash, 28, 169, 20);
                        if (!redraw) {
                            ++stateTimer;
                            timerStart = System.currentTimeMillis();
                        }
                    } else if (stateTimer == 8) {
                        loadFont(1);
                        ++stateTimer;
                    } else if (stateTimer == 9 && System.currentTimeMillis() - timerStart > 3000L) {
                        splash = null;
                        state = 1;
                        stateTimer = 0;
                    }
                } else {
                    // The picture is drawn at y 103 but clipped to 144 to 176, so only its rows 41
                    // to 73 appear.
                    clearScreen();
                    graphics.setClip(53, 144, 133, 32);
                    graphics.drawImage(splash, 53, 103, 20);
                    if (!redraw) {
                        ++stateTimer;
                        timerStart = System.currentTimeMillis();
                    }
                }
                collectGarbage();
                break;
            case 3:
                // Main menu. With a level in progress (level neither 0 nor 9) seven items cycle;
                // otherwise six, with hiddenMenuItem left out.
                if (splash == null) {
                    try {
                        splash = Image.createImage("/splash.png");
                    } catch (Exception ex) {
                        return;
                    }
                }
                playSound(0);
                backState = 3;
                menuIndex = moveSelection(level != 0 && level != 9 ? (byte) 7 : (byte) 6, menuIndex);
                drawMainMenu();
                if ((keysPressed & 0x101010) != 0) {
                    playSound(12);
                    byte[] targets = {16, 18, 5, 8, 7, 6, 9};
                    // Maps the visible row to a state, stepping past the hidden entry: with no
                    // level in progress, row 1 takes targets[2], state 5.
                    state = level != 0 && level != 9 || menuIndex < hiddenMenuItem ? targets[menuIndex] : targets[menuIndex + 1];
                    // A new game starts name entry with "AAA" and the cursor on the fourth slot.
                    if (state == 16) {
                        playerName = new char[6];
                        playerName[0] = 'A';
                        playerName[1] = 'A';
                        playerName[2] = 'A';
                        nameCursor = 3;
                        break;
                    }
                    // Going to the map first reloads the saved name and level when no name is held
                    // in memory.
                    if (state == 18) {
                        saveProgress(false, true);
                        break;
                    }
                    // The score table is reloaded from the store before it is shown.
                    if (state == 8) {
                        updateHighScores(false);
                        break;
                    }
                    if (state == 6) {
                        frameCount = -6;
                        aboutY = 97;
                        break;
                    }
                    if (state == 7) {
                        stateTimer = 0;
                        break;
                    }
                    // Exit goes through the confirmation screen, which returns here on back.
                    if (state == 9) {
                        backState = 3;
                        confirmState = state;
                        state = 21;
                    }
                }
                break;
            case 4:
                // Play: 0x100000 opens the pause menu except in level 9, then updateGame runs the
                // world; a gameOver it raises switches to state 10 and the game-over sound.
                if ((keysPressed & 0x100000) != 0 && level != 9) {
                    playSound(12);
                    state = 11;
                    pauseIndex = 0;
                    // pauseTime is flipped by the same subtraction each time the pause opens or
                    // closes (here, in state 11 and in showNotify).
                    Actor.pauseTime = frameCount - Actor.pauseTime;
                }
                updateGame();
                if (gameOver) {
                    letterbox = 0;
                    state = 10;
                    stateTimer = 0;
                    playSound(8);
                }
                if (level < 9) {
                    sprites[29].draw(5, 4, 312, false, false);
                }
                break;
            case 5:
                // Options repaint only on redraw; select toggles the chosen setting, and back
                // returns to backState with a full HUD redraw.
                if (!redraw) {
                    break;
                }
                optionIndex = moveSelection((byte) 2, optionIndex);
                // 0x101010 joins the bits mapKey gives to codes 5 and 6 and to KEY_NUM5; every
                // menu uses it as select.
                if ((keysPressed & 0x101010) != 0) {
                    if (optionIndex == 0) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            // Turning sound off also stops the sound that is playing.
                            stopSound(currentSound);
                        }
                    } else {
                        hintsOn = !hintsOn;
                    }
                    playSound(12);
                } else if ((keysPressed & 0x200000) != 0) {
                    state = backState;
                    hudRedraw = 3;
                }
                drawOptions();
                break;
            case 6: {
                // Shows one page of texts[30], at most 11 '^'-separated lines, clipped to y 97 to
                // 224.
                clearScreen();
                int lines = 0;
                int end;
                // advance up to 11 lines ('^' separated) from the current page start
                for (end = aboutStart; end != -1 && lines < 11; end = texts[30].indexOf('^', end + 1), lines++) {
                }
                drawSoftkeys(51, 56, texts[40]);
                setClip(graphics, 0, 97, 240, 127);
                fonts[0].selectPalette(0);
                // When end is -1, the rest of the text fits on this page.
                if (end != -1) {
                    drawText(texts[30].substring(aboutStart, end), 0, aboutY, 240, 512);
                } else {
                    drawText(texts[30].substring(aboutStart), 0, aboutY, 240, 512);
                }
                if ((keysPressed & 0x200000) != 0) {
                    state = backState;
                    aboutStart = 0;
                    break;
                }
                // The next page starts at the '^' that ended this one; after the last page it
                // wraps back to the start.
                if ((keysPressed & 0x100000) != 0) {
                    if (end != -1) {
                        aboutStart = end;
                        break;
                    }
                    aboutStart = 0;
                }
                break;
            }
            case 7:
                // Help has two pages, texts[31] and texts[32]; 0x100000 switches to the second,
                // which drops the next-page softkey.
                if (!redraw) {
                    break;
                }
                if ((keysPressed & 0x100000) != 0) {
                    stateTimer = 1;
                }
                clearScreen();
                drawSoftkeys(51, stateTimer == 0 ? 56 : -1, texts[38]);
                setClip(graphics, 57, 98, 240, 320);
                fonts[0].selectPalette(0);
                drawText(texts[31 + stateTimer], 57, 98, 240, 256);
                if ((keysPressed & 0x200000) != 0) {
                    state = backState;
                    hudRedraw = 3;
                    stateTimer = 0;
                }
                break;
            case 8: {
                // Builds three '^'-joined column strings of rank, name and score for the seven
                // rows and draws them at fixed x; the '^^' after each row leaves a blank line
                // between rows.
                if (!redraw && !highlightScore) {
                    break;
                }
                String ranks = new String();
                String names = new String();
                String scores = new String();
                fonts[0].selectPalette(0);
                clearScreen();
                drawSoftkeys(51, -1, texts[109]);
                for (int i = 0; i < 7; ++i) {
                    // Rebuilds the 32-bit score from four big-endian bytes; masking each shifted
                    // byte discards sign extension, so bytes 0, 0, 0x4E, 0x20 give 20000.
                    int score = (highScores[i * 10] << 24 & 0xFF000000) | (highScores[i * 10 + 1] << 16 & 0xFF0000)
                            | (highScores[i * 10 + 2] << 8 & 0xFF00) | (highScores[i * 10 + 3] & 0xFF);
                    // the newest entry blinks
                    if (!highlightScore || i != scoreRank || (i == scoreRank && (System.currentTimeMillis() & 0x3FFL) < 512L)) {
                        // A row is only filled while visible, but the '^^' separators are added
                        // either way, so a blinked-out row keeps its place.
                        for (int j = 4; j < 10; ++j) {
                            names = new StringBuffer().append(names).append((char) highScores[i * 10 + j]).toString();
                        }
                        scores = new StringBuffer().append(scores).append(String.valueOf(score)).toString();
                        ranks = new StringBuffer().append(ranks).append(String.valueOf(i + 1)).toString();
                    }
                    names = new StringBuffer().append(names).append("^^").toString();
                    scores = new StringBuffer().append(scores).append("^^").toString();
                    ranks = new StringBuffer().append(ranks).append("^^").toString();
                }
                drawText(ranks, 13, 103, 240, 256);
                drawText(names, 62, 103, 240, 256);
                drawText(scores, 133, 103, 240, 256);
                // Leaving the table always goes back to the main menu through state 19.
                if ((keysPressed & 0x200000) != 0) {
                    highlightScore = false;
                    stateTimer = 0;
                    state = 19;
                    unloadLevel(true);
                    hudRedraw = 3;
                }
                break;
            }
            case 9:
                // Exit without confirmation; the run loop ends after this frame.
                running = false;
                break;
            case 10:
                // Game over: stateTimer 0 to 40 reveals the texts (counted in drawGameOver). At 40
                // a select press chooses between the tip screen (50) and the menu (80), and from
                // 80 on the screen repaints only on redraw.
                if (!redraw && stateTimer == 80) {
                    break;
                }
                gameOver = false;
                backState = 10;
                if (stateTimer == 80) {
                    gameOverIndex = moveSelection((byte) 3, gameOverIndex);
                }
                if ((keysPressed & 0x101010) != 0) {
                    // Presses before stage 40 are ignored; the select sound plays from 40 on.
                    if (stateTimer >= 40) {
                        playSound(12);
                    }
                    if (stateTimer > 40) {
                        if (stateTimer == 50) {
                            tipShown = true;
                        }
                        tipText = null;
                        // On the tip screen, select restarts the level, as does row 0 of the menu;
                        // rows 1 and 2 ask before going to the map (18) or the main menu (19).
                        if (gameOverIndex != 0 && stateTimer != 50) {
                            if (gameOverIndex == 1) {
                                backState = state;
                                confirmState = 18;
                                state = 21;
                                stateTimer = 0;
                            } else if (gameOverIndex == 2) {
                                backState = state;
                                confirmState = 19;
                                state = 21;
                            } else {
                                backState = state;
                                confirmState = 9;
                                state = 21;
                            }
                        } else {
                            restartLevel();
                        }
                    } else if (stateTimer == 40) {
                        redraw = true;
                        // Trace: the first time, tipShown is false and retryCount goes from 0 to
                        // 1, so the menu (80) opens; on the next game over it reaches 2 and the
                        // tip screen (50) shows. Once tipShown is set the increment is skipped,
                        // and 80 is chosen every time.
                        stateTimer = (!tipShown && ++retryCount > 1) ? 50 : 80;
                    }
                } else if ((keysPressed & 0x200000) != 0 && stateTimer == 50) {
                    stateTimer = 80;
                }
                // Skipped when this frame already left the state, so the game-over screen does not
                // paint over the next one.
                if (state == 10) {
                    drawGameOver();
                }
                break;
            case 11:
                // Pause menu: the letterbox is hidden while it is open, and the menu is drawn
                // above the full HUD. Back resumes play, select runs the chosen row, and rows 3 to
                // 5 need confirmation first.
                if (!redraw) {
                    break;
                }
                backState = 11;
                if (letterbox != 0) {
                    savedLetterbox = letterbox;
                    letterbox = 0;
                }
                ammoBlink = 0;
                drawPauseMenu();
                pauseIndex = moveSelection((byte) 6, pauseIndex);
                Actor.hero.effectFrame = frameCount - Actor.random(0, 15);
                if ((keysPressed & 0x200000) != 0) {
                    playSound(12);
                    redrawTopBar = true;
                    state = 4;
                    hudRedraw = 3;
                    Actor.pauseTime = frameCount - Actor.pauseTime;
                    break;
                }
                if ((keysPressed & 0x101010) != 0) {
                    playSound(12);
                    byte[] targets = {4, 5, 7, 18, 19, 9};
                    state = targets[pauseIndex];
                    if (18 != state && 9 != state && 19 != state) {
                        if (state == 7) {
                            stateTimer = 0;
                        }
                    } else {
                        backState = 11;
                        confirmState = state;
                        state = 21;
                    }
                    // Resuming through row 0 also clears the keys, so the select press does not
                    // carry into play, and flips pauseTime back.
                    if (pauseIndex == 0) {
                        keysPressed = 0;
                        keysHeld = 0;
                        redrawTopBar = true;
                        hudRedraw = 3;
                        Actor.pauseTime = frameCount - Actor.pauseTime;
                    }
                    // Whatever row is chosen, the letterbox hidden on entry is put back.
                    letterbox = savedLetterbox;
                    savedLetterbox = 0;
                }
                break;
            case 12:
                // Level loading: the tip is repainted on redraw and in the first two steps, the
                // progress bar is drawn, then one loadLevelStep runs and loadStep advances.
                if (redraw || loadStep <= 1) {
                    clearScreen();
                    fonts[0].selectPalette(0);
                    drawText(tipText, 0, 30, 240, 512);
                    redraw = false;
                }
                if (loadStep > 0) {
                    setClip(graphics, 0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 155, 240, 320);
                    // damageFlash is borrowed as the bar's y: step 0 gives 158 and step 66 gives
                    // 271; the percentage is step * 100 / 66, so step 33 shows 50%.
                    damageFlash = loadStep * 113 / 66 + 158;
                    sprites[33].draw(0, 120, damageFlash - 2, false, false);
                    setClip(graphics, 0, 0, 240, 320);
                    fonts[0].selectPalette(4);
                    drawText("LOADING...", 82, damageFlash, 240, 256);
                    drawText(new StringBuffer().append(loadStep * 100 / 66).append("%").toString(), 0, damageFlash, 158, 768);
                    damageFlash = 0;
                }
                loadLevelStep();
                ++loadStep;
                collectGarbage();
                break;
            case 13:
                // Level complete: hudEffect plays animation 12 centred (posX 30720 is 120 pixels
                // in 8-bit fixed point) and play stops. The world keeps updating until the
                // animation ends, then the fade closes 3 pixels per frame, and past 123, after the
                // bars have met at 120, the results screen (14) follows.
                if (stateTimer == 0 && hudEffect.animation != 12) {
                    hudEffect.posX = 30720;
                    hudEffect.posY = 32000;
                    hudEffect.setAnimation(12, 1);
                    gameActive = false;
                    paused = true;
                }
                // showNotify sets refreshTiles in this state; the extra updateGame call repaints
                // the background.
                if (refreshTiles) {
                    updateGame();
                }
                if (hudEffect.animationDone) {
                    if (stateTimer > 123) {
                        state = 14;
                        redraw = false;
                        hudRedraw = 3;
                        letterbox = 0;
                        stateTimer = 0;
                    }
                    drawFade(true);
                } else {
                    updateGame();
                    playSound(10);
                }
                hudEffect.draw(0, 0);
                hudEffect.advanceFrame();
                break;
            case 14:
                drawLevelEnd();
                break;
            case 15:
                // Level select, reachable only through the fourth cheat code on the main menu.
                // Select loads the chosen level with the name's first three slots set to "Aaa" and
                // scoreRank 6.
                if (!redraw) {
                    break;
                }
                if ((keysPressed & 0x200000) != 0) {
                    state = 19;
                } else if ((keysPressed & 0x101010) != 0) {
                    updateHighScores(false);
                    playSound(12);
                    playerName[0] = 'A';
                    playerName[2] = 'a';
                    playerName[1] = 'a';
                    nameString = String.valueOf(playerName);
                    highlightScore = false;
                    scoreRank = 6;
                    state = 18;
                    level = levelSelect;
                }
                levelSelect = moveSelection((byte) 10, levelSelect);
                drawLevelSelect();
                break;
            case 16:
                drawNameEntry();
                break;
            case 18:
                // Map screen between levels. Select, or arriving with level 9, starts loading in
                // state 12; back asks before returning to the menu.
                if (level != 9 && (keysPressed & 0x101010) == 0) {
                    if ((keysPressed & 0x200000) != 0) {
                        backState = 18;
                        confirmState = 19;
                        state = 21;
                        mapImage = null;
                        break;
                    }
                    drawMapScreen();
                    break;
                }
                playSound(12);
                state = 12;
                redraw = true;
                mapImage = null;
                unloadLevel(true);
                break;
            case 19:
                // Clears everything of the level before the main menu shows.
                unloadLevel(true);
                state = 3;
                break;
            case 20:
                // Ending after level 8: ending.png and hudEffect animation 14 start once, and the
                // screen draws for 20 frames or on redraw before continuing is offered. level is
                // already 9 here, so state 18 goes straight to loading the credits scene.
                if (screenTimer < 20 || redraw) {
                    if (14 != hudEffect.animation) {
                        try {
                            mapImage = Image.createImage("/ending.png");
                        } catch (Exception ex) {
                        }
                        hudEffect.setAnimation(14, 1);
                        hudEffect.posX = 30720;
                        hudEffect.posY = 15688;
                    }
                    clearScreen();
                    if (hudEffect.animationDone) {
                        fonts[0].selectPalette(0);
                        drawText(texts[131], 0, 95, 240, 512);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(mapImage, 120, 126, 17);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    hudEffect.draw(0, 0);
                    ++screenTimer;
                }
                if (screenTimer >= 20) {
                    drawSoftkeys(-1, 55, null);
                    if ((keysPressed & 0x101010) != 0) {
                        state = 18;
                    }
                }
                break;
            case 21: {
                fonts[0].selectPalette(0);
                clearScreen();
                int textId;
                // Confirmation: confirmState picks the question. Back returns to backState,
                // restoring stage 80 of the game-over menu, while 0x100000 enters confirmState,
                // and choosing exit also ends the loop.
                if (19 == confirmState) {
                    textId = 122;
                } else if (9 == confirmState) {
                    textId = 121;
                } else {
                    textId = 123;
                }
                drawText(texts[textId], 0, 131, 240, 512);
                drawSoftkeys(49, 50, null);
                fonts[0].selectPalette(0);
                if ((keysPressed & 0x200000) != 0) {
                    if (backState == 10) {
                        stateTimer = 80;
                    }
                    state = backState;
                    break;
                }
                if ((keysPressed & 0x100000) != 0) {
                    state = confirmState;
                    if (state == 9) {
                        running = false;
                    }
                }
                break;
            }
            default:
                break;
        }
        updateCheats();
    }

    public final void updateCheats() {
        // The pound-key bit (0x80000) starts code entry on the main menu or in play; each later
        // press must contain the next key of the code chosen by the first one, or entry stops.
        if ((keysPressed & 0x80000) != 0) {
            if (state == 3 || state == 4) {
                cheatInput = true;
                cheatStep = 0;
                cheatIndex = -1;
            }
        } else if (cheatInput && keysPressed != 0) {
            if (cheatIndex == -1) {
                int code;
                // Trace: after pound, pressing 2 (bit 512) picks code 0, and then 6 and 8 must
                // follow.
                for (code = 0; code < cheatCount; ++code) {
                    if ((keysPressed & cheatCodes[code][0]) != 0) {
                        cheatIndex = code;
                        break;
                    }
                }
                if (code == cheatCount) {
                    cheatInput = false;
                    return;
                }
            }
            if ((keysPressed & cheatCodes[cheatIndex][cheatStep]) != 0) {
                // On the last key, code 3 opens level select from the main menu and does nothing
                // in play; the other codes toggle their cheat and show the label.
                if (cheatStep == cheatCodes[cheatIndex].length - 1) {
                    cheatInput = false;
                    if (3 == cheatIndex && 3 == state) {
                        state = 15;
                        return;
                    }
                    if (3 == cheatIndex) {
                        return;
                    }
                    cheats[cheatIndex] = !cheats[cheatIndex];
                    if (cheatIndex == 0) {
                        cheatTimer ^= 0x100;
                    }
                    // ORing 10 into the low byte shows the label for at least 10 frames, since the
                    // result is never below 10.
                    cheatTimer |= 0x10A;
                } else {
                    ++cheatStep;
                }
            } else {
                cheatInput = false;
            }
        }
        // Cheats that are on are applied once per play frame.
        if (state == 4) {
            for (int i = 0; i < cheatCount; ++i) {
                if (cheats[i]) {
                    applyCheat(i);
                }
            }
        }
        if ((cheatTimer & 0xFF) > 0) {
            --cheatTimer;
            setClip(graphics, 0, 0, 240, 320);
            fonts[0].selectPalette(5);
            drawText("Cheat", 0, 32, 240, 256);
        }
    }

    /**
     * Case 0 refills health, ammo and grenades every frame. Cases 1 and 2 act once, because
     * cheats[cheat] is true whenever they run, so negating it switches them off.
     */
    private final void applyCheat(int cheat) {
        switch (cheat) {
            case 0:
                Actor.hero.health = Actor.hero.maxHealth;
                Actor.hero.bullets = 30;
                Actor.hero.magazines = Actor.maxMagazines;
                Actor.hero.grenades = Actor.maxGrenades;
                Actor.weaponAmmo1 = Actor.maxWeaponAmmo1;
                Actor.weaponAmmo2 = Actor.maxWeaponAmmo2;
                if (Actor.vehicle != null) {
                    Actor.vehicle.health = Actor.vehicle.maxHealth;
                    Actor.maxMagazines = 5;
                    return;
                }
                break;
            case 1:
                Actor.activateCheat();
                cheats[1] = !cheats[cheat];
                return;
            case 2:
                cheats[2] = !cheats[cheat];
                // Sets the score exactly to the next rank threshold, with the rank capped at the
                // table's last entry, so drawHud's next check raises the rank.
                Actor.score = Hero.rankThresholds[Hero.rank < Hero.rankThresholds.length ? Hero.rank : Hero.rankThresholds.length - 1] * 800;
                break;
            default:
                break;
        }
    }

    /**
     * Releases level data. With full false, as on the results screen, the hero, vehicle, hudEffect
     * and sprites 1, 13, 29 and 30 survive, and Actor.hero must be set because its sceneIndex is
     * read. Full also resets score, combo and weapon ammo.
     */
    public static final void unloadLevel(boolean full) {
        screenTimer = 0;
        for (int i = 0; i < scriptCount; ++i) {
            scripts[i] = null;
        }
        scripts = null;
        scriptCount = 0;
        gameActive = true;
        if (scriptActor != null) {
            scriptActor.release();
            scriptActor = null;
        }
        if (full && hudEffect != null) {
            hudEffect.release();
            hudEffect = null;
        }
        if (full && Actor.hero != null) {
            Actor.hero.release();
            Actor.hero = null;
        }
        if (Actor.sceneRoot != null) {
            Actor.sceneRoot.release();
            Actor.sceneRoot = null;
        }
        if (Actor.temp != null) {
            Actor.temp.release();
            Actor.temp = null;
        }
        if (full && Actor.vehicle != null) {
            Actor.vehicle.release();
            Actor.vehicle = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null && (full || i != Actor.hero.sceneIndex)) {
                    actors[i].release();
                }
                drawList[i] = null;
            }
            actors = null;
        }
        drawList = null;
        objectOffsets = null;
        dying = false;
        sceneData = null;
        sceneBackup = null;
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
        // The loop stops before index 33, so the menu sprite survives every unload.
        for (int i = 0; i < 33; ++i) {
            if (sprites[i] != null && (full || (i != 1 && i != 30 && i != 13 && i != 29))) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        mainTileset = null;
        altTileset = null;
        tileMap = null;
        creditsImage = null;
        creditsGraphics = null;
        if (full) {
            Actor.score = 0;
            Actor.bonusCount = 0;
            Actor.combo = 0;
            Actor.shownCombo = 0;
            Actor.weaponAmmo1 = 0;
            Actor.weaponAmmo2 = 0;
        }
        Actor.cachedObject = null;
        lightning = false;
        paused = false;
        Hero.specialActive = false;
        stateTimer = 0;
        Actor.missionComplete = false;
        tipShown = false;
        retryCount = 0;
        Actor.trackedIndex = -1;
        damageFlash = 0;
        arrowPoints = null;
        collectGarbage();
    }

    /**
     * Fills the whole 240x320 screen with black, leaving the clip reset to the full screen.
     */
    private static final void clearScreen() {
        setClip(graphics, 0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Four black bars grow in from the edges: stateTimer wide at the sides and stateTimer*320/240
     * tall at top and bottom. At 60 the side bars are 60 and the top and bottom 80, and at 120 the
     * screen is covered. Closing adds 3 per call; opening subtracts 3 and at 0 ends fading with a
     * full HUD redraw.
     */
    private static final void drawFade(boolean closing) {
        graphics.setColor(0);
        setClip(graphics, 0, 0, 240, 320);
        graphics.fillRect(0, 0, stateTimer, 320);
        graphics.fillRect(240 - stateTimer, 0, 240, 320);
        graphics.fillRect(stateTimer, 0, 240 - stateTimer, stateTimer * 320 / 240);
        graphics.fillRect(stateTimer, 320 - stateTimer * 320 / 240, 240 - stateTimer, 320);
        if (closing) {
            stateTimer += 3;
            return;
        }
        stateTimer -= 3;
        if (stateTimer < 0) {
            stateTimer = 0;
            hudRedraw = 3;
            fading = false;
        }
    }

    /**
     * Only even steps do work, and odd steps pass, so each loaded item gets a frame of its own and
     * the bar can move.
     */
    private static final void loadLevelStep() {
        if (loadStep == 0) {
            // The tip is picked while texts still exists; texts is then dropped to save memory and
            // reread at step 64, while the loading screen keeps its own reference in tipText.
            tipText = texts[67 + Actor.random(0, 6)];
            unloadLevel(true);
            texts = null;
            // From the level's lists, marks the sprites to drop after loading and the image slots
            // (id - 144) not to load.
            unusedSprites = new boolean[29];
            for (int i = 0; i < levelSprites[level].length; ++i) {
                unusedSprites[levelSprites[level][i]] = true;
            }
            skippedImages = new boolean[31];
            for (int i = 0; i < levelImages[level].length; ++i) {
                skippedImages[levelImages[level][i] - 144] = true;
            }
        } else if (loadStep == 2) {
            try {
                // Map entry: levels 0 to 2 use their own number, later levels one less (levels 2
                // and 3 both read entry 2), and level 9 entry 5. An 8-byte header gives two
                // tileset ids and the size in tiles; the rest is the tile map.
                openEntry("/pf.bin", level == 9 ? 5 : level <= 2 ? level : level - 1);
                mainTilesetId = input.readUnsignedShort();
                altTilesetId = input.readUnsignedShort();
                mapWidth = input.readUnsignedShort();
                mapHeight = input.readUnsignedShort();
                mapPixelWidth = mapWidth << 4;
                mapPixelHeight = mapHeight << 4;
                mapMaxX = mapPixelWidth << 8;
                mapMaxY = mapPixelHeight << 8;
                tileMap = new byte[entrySize - 8];
                input.readFully(tileMap);
                closeEntry();
            } catch (Exception ex) {
            }
            // Of the tileset images 170 to 174, only the two this map names are loaded.
            for (int id = 170; id < 175; ++id) {
                if (id != mainTilesetId && id != altTilesetId) {
                    skippedImages[id - 144] = true;
                }
            }
        } else if (loadStep == 4 && level == 9) {
            // Only level 9 needs the 120x250 credits page.
            creditsImage = Image.createImage(120, 250);
            creditsGraphics = creditsImage.getGraphics();
            setClip(creditsGraphics, 0, 0, 120, 250);
            stateTimer = 0;
        } else if (loadStep >= 6 && loadStep < 14) {
            // Steps 6, 8, 10 and 12 turn palette files 2 to 5 (index = step / 2 - 1) into their
            // image slots unless skipped.
            int index = loadStep / 2 - 1;
            if (loadStep % 2 == 0 && !skippedImages[paletteImages[index]]) {
                loadPaletteFile(index);
                // File 2 picks its palette from palettes[level - 3]. Its image is skipped whenever
                // the level's list holds 146, which covers levels 0 to 2 and 9, so only levels 3
                // to 8 reach this table.
                if (index == 2) {
                    byte[] palettes = {0, 1, 0, 1, 0, 1, -1};
                    createPaletteImage(paletteImages[index], palettes[level - 3]);
                } else {
                    // The other files use palette 0 or 1: file 3 takes 0 below level 2 and 1 from
                    // there on, while files 4 and 5 take 1 on level 0 and 0 elsewhere.
                    createPaletteImage(paletteImages[index], index == 3 && level < 2 || index != 3 && level != 0 ? 0 : 1);
                }
                paletteData = null;
                pngBuffer = null;
            }
        } else if (loadStep >= 14 && loadStep < 60) {
            // Steps 14 to 59 load imageIds[0] to imageIds[22], one per even step.
            int index = (loadStep - 14) / 2;
            if (loadStep % 2 == 0 && !skippedImages[imageIds[index] - 144]) {
                loadImage(imageIds[index]);
            }
        } else if (loadStep == 60) {
            skippedImages = null;
            imageNames = null;
            // The tilesets come from the loaded images, and tilesPerRow from the main sheet width,
            // so a 128-pixel sheet gives 8. loadSprites(false) then reads missing headers and
            // drops the level's listed sprites.
            mainTileset = images[mainTilesetId - 144];
            altTileset = images[altTilesetId - 144];
            tilesPerRow = mainTileset.getWidth() / 16;
            loadSprites(false);
            unusedSprites = null;
        } else if (loadStep == 62) {
            try {
                // Scene entry: after the level's bytes, the stream skips to the end of entry 9
                // (the end offset at 18), where the script section starts with a count and
                // size-prefixed scripts; only scripts parseScene marked are kept.
                openEntry("/scene.bin", level);
                sceneData = new byte[entrySize];
                input.readFully(sceneData);
                input.skip(readShort(offsets, 18) - readShort(offsets, level * 2));
                scriptCount = input.readShort();
                neededScripts = new boolean[scriptCount];
                parseScene();
                if (level < 9) {
                    hudEffect = new Actor(30, 0);
                }
                scripts = new byte[scriptCount][];
                for (int i = 0; i < scriptCount; ++i) {
                    short size = input.readShort();
                    if (neededScripts[i]) {
                        scripts[i] = new byte[size];
                        input.readFully(scripts[i], 0, size);
                    } else {
                        input.skip(size);
                    }
                }
                neededScripts = null;
                closeEntry();
            } catch (Exception ex) {
            }
        } else if (loadStep == 64) {
            loadTexts();
        } else if (loadStep == 66) {
            // Last step: reads saved rank and score, stores the checkpoint and scene backup
            // restartLevel needs, reloads sounds and places the view. loadStep is set to -2, so
            // state 12's increment leaves -1, and play opens behind a fade except in level 9.
            saveProgress(false, false);
            saveCheckpoint(true);
            backupScene(true);
            Actor.levelStartScore = Actor.score;
            loadSounds(-1);
            Actor.updateView(true);
            loadStep = -2;
            if (level == 9) {
                stateTimer = 0;
            } else {
                stateTimer = 120;
                fading = true;
            }
            if (nameString == null) {
                nameString = texts[104];
            }
            Hero.applyRank();
            state = 4;
            tipText = null;
            message(2, null, 0);
        }
    }

    /**
     * On the main menu, previous and next come from codes 3 and 4 or keys 4 and 6; elsewhere from
     * codes 1 and 2 or keys 2 and 8. Adding count before the modulo wraps: with 7 items, going
     * back from 0 gives (-1 + 7) % 7 = 6.
     */
    private static final byte moveSelection(byte count, byte selection) {
        if ((keysPressed & ((state == 3) ? 2052 : 513)) != 0) {
            --selection;
            menuMove = -1;
        } else if ((keysPressed & ((state == 3) ? 8200 : 32770)) != 0) {
            ++selection;
            menuMove = 1;
        }
        return (byte) ((selection + count) % count);
    }

    /**
     * Carousel of three items: the chosen one centred, the next to its right and the previous to
     * its left. When an item is hidden, positions at or past it shift by one before wrapping by 7.
     */
    private static final void drawMainMenu() {
        clearScreen();
        graphics.drawImage(splash, 0, 0, 20);
        sprites[33].draw(0, 120, 272, false, false);
        setClip(graphics, 0, 0, 240, 320);
        fonts[0].selectPalette(4);
        int prev = menuIndex - 1;
        int current = menuIndex;
        int next = menuIndex + 1;
        if (level == 0 || level == 9) {
            if (hiddenMenuItem <= prev) {
                ++prev;
            }
            if (hiddenMenuItem <= current) {
                ++current;
            }
            if (hiddenMenuItem <= next) {
                ++next;
            }
        }
        int prevItem = (prev + 7) % 7;
        int currentItem = current % 7;
        int nextItem = next % 7;
        // The low 16 bits returned by drawTextId give the label width, since x is 0. A 60-pixel
        // label yields left 90 and right 150, so the next label starts at 158 and the previous one
        // ends right-aligned at 82.
        int left = 240 - (drawTextId(34 + currentItem, 0, 274, 240, 512) & 0xFFFF) >> 1;
        int right = 240 - left;
        drawTextId(34 + nextItem, right + 8, 274, 120 + left - 8, 256);
        drawTextId(34 + prevItem, -120, 274, 120 + left - 8, 768);
        sprites[33].draw(2, left - 4, 273, false, false);
        sprites[33].draw(2, right + 4, 273, false, false);
        sprites[33].draw(4, 4, 312, false, false);
    }

    /**
     * Draws a text by index and returns drawText's result; ids 39 and 40 are drawn as 40 and 41.
     */
    public static final int drawTextId(int text, int x, int y, int width, int flags) {
        System.out.println(new StringBuffer().append("Game InGameAds NO, s_text[text]: ").append(texts[text]).append(" text:")
                .append(text).append(" posX:").append(x).append(" posY:").append(y).append(" maxWidth:").append(width)
                .append(" align:").append(flags).toString());
        if (text == 39) {
            text = 40;
        } else if (text == 40) {
            text = 41;
        }
        return drawText(texts[text], x, y, width, flags);
    }

    /**
     * Ten rows of text 44 with the level number, 13 pixels apart from y 112; the cursor sits at
     * 112 + 13 * levelSelect.
     */
    private static final void drawLevelSelect() {
        clearScreen();
        fonts[0].selectPalette(0);
        for (int i = 0; i < 10; ++i) {
            drawText(new StringBuffer().append(texts[44]).append("  ").append(i + 1).toString(), 90, 112 + i * 13, 240, 256);
        }
        int cursorY = levelSelect * 13 + 112;
        sprites[33].draw(3, 80, cursorY, false, false);
        drawSoftkeys(51, 53, texts[35]);
    }

    /**
     * Six rows from texts 80 to 85 with the nudged cursor and the full HUD below. The top corner
     * shows the score and, below rank 4, the score needed for the next rank, threshold * 800.
     */
    private static final void drawPauseMenu() {
        graphics.fillRect(0, 282, 240, 38);
        hudRedraw = 3;
        drawHud();
        setClip(graphics, 0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 282);
        fonts[0].selectPalette(0);
        for (int i = 0; i < 6; ++i) {
            drawText(texts[80 + i], 92, 127 + i * 13, 240, 256);
        }
        sprites[33].draw(3, 82, pauseIndex * 13 + 127 + menuMove, false, false);
        sprites[33].draw(1, 120, 282, false, false);
        drawSoftkeys(51, 53, null);
        fonts[0].selectPalette(0);
        drawText(texts[105], 175, 8, 240, 256);
        if (Hero.rank < 4) {
            drawText(texts[56], 175, 20, 240, 256);
        }
        fonts[0].selectPalette(2);
        drawText(String.valueOf(Actor.score), 0, 8, 232, 768);
        if (Hero.rank < 4) {
            drawText(String.valueOf(Hero.rankThresholds[Hero.rank] * 800), 0, 20, 232, 768);
        }
        sprites[33].draw(1, 120, 18, false, false);
    }

    /**
     * Results screen run by screenTimer. The first frame unloads the level partially, loads the
     * map picture and places the hero. Frames 15 to 24 animate the level's marker, 36 draws the
     * labels, 60 to 89 move the bonus into the score, and 90 shows the grade. A rank reached
     * meanwhile plays the rank-up effect and slides the rank icon in from x 48.
     */
    private static final void drawLevelEnd() {
        if (null == mapImage) {
            unloadLevel(false);
            try {
                mapImage = Image.createImage(new StringBuffer().append("/bmap").append(mapNumber[level] - 1).append(".png").toString());
                if (images[25] == null) {
                    loadImage(169);
                }
            } catch (Exception ex) {
            }
            screenTimer = 0;
            rankUp = false;
            Actor.hero.setAnimation(61, 2);
            Actor.hero.posX = 5888;
            Actor.hero.posY = 39168;
            Actor.hero.hidden = false;
            hudEffect.posX = 128000;
            hudEffect.posY = 128000;
            tileLeft = 23;
            // Drains the bonus in about 15 frames, with a floor of 15 points per frame.
            bonusStep = Actor.levelBonus / 15;
            if (bonusStep < 15) {
                bonusStep = 15;
            }
            clearScreen();
        }
        // Continue is offered only when the bonus is spent, any rank icon slide has settled at 23,
        // and the count has reached 90.
        if (0 == Actor.levelBonus && (!rankUp || 23 == tileLeft) && screenTimer >= 90) {
            setClip(graphics, 0, 87, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 269, 240, 12);
            drawSoftkeys(-1, 55, new StringBuffer().append(texts[45]).append("  ").append(mapNumber[level]).toString());
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 269, 240, 12);
            drawSoftkeys(-1, 54, new StringBuffer().append(texts[45]).append("  ").append(mapNumber[level]).toString());
        }
        if ((keysPressed & 0x101010) != 0) {
            // A press before frame 60 skips the count: the whole bonus is added at once and the
            // timer jumps to 90.
            if (screenTimer < 60) {
                Actor.score += Actor.levelBonus;
                Actor.levelBonus = 0;
                screenTimer = 90;
            } else if (0 == Actor.levelBonus && (!rankUp || 23 == tileLeft)) {
                mapImage = null;
                // On level 0, scoreRank 6 makes the run insert as a fresh row. Later levels search
                // only up to the run's previous row, so its entry moves up rather than being
                // duplicated.
                if (level == 0) {
                    scoreRank = 6;
                }
                updateHighScores(true);
                // After level 8 the ending screen follows; every other level returns to the map of
                // the next one.
                if (level == 8) {
                    playerName[0] = '\0';
                    state = 20;
                } else {
                    state = 18;
                }
                screenTimer = 0;
                ++level;
                rankUp = false;
                saveProgress(true, false);
                return;
            }
        }
        if (screenTimer < 24 || redraw) {
            setClip(graphics, 0, 87, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 87, 240, 182);
            graphics.drawImage(mapImage, 0, 87, 20);
            // Levels other than 0 and 2 step their marker through frames 6 to 10 between timer 15
            // and 24; levels 0 and 2 jump straight to 36.
            if (screenTimer >= 15 && 0 != level && 2 != level) {
                sprites[33].draw(6 + ((screenTimer > 24 ? 24 : screenTimer) - 15) / 2, mapPoints[level * 2], mapPoints[level * 2 + 1], false, false);
            } else if (0 == level || 2 == level) {
                screenTimer = 36;
            }
            sprites[33].draw(10, mapPoints[mapLinks[level * 2] * 2], mapPoints[mapLinks[level * 2] * 2 + 1], false, false);
            sprites[33].draw(10, mapPoints[mapLinks[level * 2 + 1] * 2], mapPoints[mapLinks[level * 2 + 1] * 2 + 1], false, false);
        }
        setClip(graphics, 0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 35);
        graphics.fillRect(0, 46, 240, 7);
        graphics.fillRect(0, 149, 49, 68);
        graphics.fillRect(99, 149, 240, 8);
        graphics.fillRect(99, 161, 240, 8);
        Actor.hero.draw(0, 0);
        sprites[13].draw(8 + Hero.rank, tileLeft, 155, false, false);
        // The rank icon slides 6 pixels per frame and stops at 23: 48, 42, 36, 30, 24, 23.
        tileLeft -= 6;
        if (tileLeft < 23) {
            tileLeft = 23;
        }
        setClip(graphics, 0, 0, 240, 320);
        fonts[0].selectPalette(0);
        if (screenTimer == 36 || (redraw && screenTimer > 36) || rankUp) {
            if (23 == tileLeft) {
                rankUp = false;
            }
            graphics.fillRect(49, 149, 76, 24);
            drawText(texts[105], 49, 149, 240, 256);
            drawText(texts[106], 49, 161, 240, 256);
            drawText(texts[107], 49, 199, 240, 256);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(13069);
            graphics.drawLine(49, 157, 225, 157);
            graphics.drawLine(49, 169, 225, 169);
            graphics.drawLine(49, 216, 225, 216);
        }
        if (screenTimer >= 36 || (redraw && screenTimer > 90)) {
            drawText(new StringBuffer().append(String.valueOf(Actor.score))
                    .append(Hero.rank >= 4 ? ""
                    : new StringBuffer().append("/").append(String.valueOf(Hero.rankThresholds[Hero.rank] * 800)).toString()).toString(),
                    99, 149, 240, 256);
            drawText(String.valueOf(Actor.levelBonus), 99, 161, 240, 256);
            if (screenTimer >= 36 && screenTimer < 90) {
                // bonusStep is cut to what remains, so the last transfer empties the bonus
                // exactly; when nothing is left the count ends at 90.
                if (Actor.levelBonus < bonusStep) {
                    bonusStep = Actor.levelBonus;
                }
                if (0 < bonusStep) {
                    if (screenTimer >= 60) {
                        Actor.levelBonus -= bonusStep;
                        Actor.score += bonusStep;
                    }
                } else {
                    screenTimer = 90;
                }
                // A score that passes the next threshold during the count starts the rank-up
                // effect; the rank itself is applied at 90.
                if (Hero.rank < 4 && Actor.score >= Hero.rankThresholds[Hero.rank] * 800) {
                    rankUp = true;
                    tileLeft = 48;
                    Actor.hero.setAnimation(61, 1);
                    hudEffect.setAnimation(13, 1);
                    hudEffect.posX = 30720;
                    hudEffect.posY = 44032;
                }
            }
        }
        if (screenTimer == 90 || (redraw && screenTimer > 90)) {
            // The grade is drawn as a small-font glyph found by adding 58 to it, and its text
            // comes from texts[98 + grade].
            drawText(String.valueOf((char) (Actor.grade() + 58)), 122, 185, 240, 4352);
            drawText(texts[98 + Actor.grade()], 99, 207, 240, 256);
        }
        if (rankUp && 90 == screenTimer) {
            Hero.applyRank();
        }
        if (screenTimer % 4 == 0) {
            hudEffect.draw(0, 0);
        }
        if (Actor.hero.animationDone) {
            Actor.hero.setAnimation(61, 2);
        }
        redraw = false;
        // Keeps the counter from growing without bound while the screen waits.
        if (++screenTimer > 983040) {
            screenTimer = 983040;
        }
        drawHud();
    }

    /**
     * stateTimer 0 to 40 reveals, every 10 frames, the level's line, the rank-prefixed name and
     * text 87, or only text 88 when the hero still has health. Stage 40 shows a random tip, 50 the
     * tip screen, 80 the menu.
     */
    private static final void drawGameOver() {
        clearScreen();
        if (stateTimer == 0) {
            tipText = texts[74 + Actor.random(0, 5)];
        }
        if (stateTimer != 50) {
            if (Actor.hero.health > 0) {
                fonts[0].selectPalette(0);
                drawText(texts[88], 0, 128, 240, 512);
            } else {
                if (stateTimer >= 10) {
                    fonts[0].selectPalette(3);
                    String s = texts[89 + level];
                    // texts[89 + level] holds '^^'-separated parts, and the second one is shown
                    // here, so "A^^B^^C" gives "B".
                    int start = s.indexOf("^^") + 2;
                    drawText(s.substring(start, s.indexOf("^^", start)), 0, 113, 240, 512);
                }
                if (stateTimer >= 20) {
                    fonts[0].selectPalette(0);
                    // texts[61] holds a 3-character prefix per rank; rank 2 uses characters 6 to
                    // 8.
                    drawText(new StringBuffer().append(texts[61].substring(Hero.rank * 3, Hero.rank * 3 + 3)).append(". ").append(nameString.trim()).toString(), 0, 128, 240, 512);
                }
                if (stateTimer >= 30) {
                    fonts[0].selectPalette(2);
                    drawText(texts[87], 1, 144, 240, 512);
                }
            }
        }
        if (stateTimer == 80) {
            fonts[0].selectPalette(0);
            drawText(texts[86], 82, 168, 240, 256);
            for (int i = 1; i < 3; ++i) {
                drawText(texts[82 + i], 82, 168 + i * 13 + menuOffset, 240, 256);
            }
            int cursorY;
            // menuOffset applies to every row after the first, like the rows drawn above.
            if (gameOverIndex > 0) {
                cursorY = gameOverIndex * 13 + menuOffset + 168 + menuMove;
            } else {
                cursorY = gameOverIndex * 13 + 168 + menuMove;
            }
            sprites[33].draw(3, 72, cursorY, false, false);
        } else if (stateTimer == 50) {
            fonts[0].selectPalette(0);
            drawText(texts[110], 0, 144, 240, 512);
        } else if (stateTimer == 40) {
            fonts[0].selectPalette(0);
            drawText(tipText, 0, 158, 240, 512);
        }
        // No softkeys are shown while the texts are still being revealed.
        int rightKey = -1;
        int leftKey = -1;
        if (stateTimer < 40) {
            ++stateTimer;
        } else if (stateTimer == 50) {
            rightKey = 49;
            leftKey = 50;
        } else {
            leftKey = 53;
        }
        drawSoftkeys(rightKey, leftKey, texts[59]);
    }

    /**
     * Two rows, each with its label on the left and its on/off text (47 or 48) right-aligned in
     * the same 130-pixel field.
     */
    private static final void drawOptions() {
        clearScreen();
        fonts[0].selectPalette(0);
        int y = 143;
        for (int i = 0; i < 2; ++i) {
            drawText(texts[42 + i], 55, y, 130, 256);
            drawText(texts[i == 0 && soundOn || i == 1 && hintsOn ? 47 : 48], 55, y, 130, 768);
            y += 13;
        }
        sprites[33].draw(3, 42, optionIndex * 13 + 143 + menuMove, false, false);
        drawSoftkeys(51, 58, texts[36]);
    }

    /**
     * Draws an optional title bar, then the softkey bar: texts[rightKey] right-aligned and
     * texts[leftKey] left-aligned, with -1 leaving one out. With both -1 the bar is not drawn.
     * Sprite 33's image is reloaded first if it is missing.
     */
    private static final void drawSoftkeys(int rightKey, int leftKey, String title) {
        if (sprites[33].image == null) {
            loadImage(144);
            sprites[33].loadImage();
        }
        if (title != null) {
            sprites[33].draw(0, 120, 35, false, false);
            setClip(graphics, 0, 0, 240, 320);
            fonts[0].selectPalette(4);
            drawText(title, 0, 37, 240, 512);
        }
        if (leftKey != -1 || rightKey != -1) {
            fonts[0].selectPalette(2);
            sprites[33].draw(1, 120, 282, false, false);
            if (leftKey != -1) {
                setClip(graphics, 0, 0, 240, 320);
                drawText(texts[leftKey], 5, 271, 235, 256);
            }
            if (rightKey != -1) {
                setClip(graphics, 0, 0, 240, 320);
                drawText(texts[rightKey], 0, 271, 236, 768);
            }
        }
    }

    /**
     * On entry (mapImage null), drops the menu picture, unloads the level fully, loads the map
     * picture and plays sound 13. Each frame redraws the map, with the current point visible 3
     * frames in every 6 and the two linked points drawn.
     */
    public final void drawMapScreen() {
        if (redraw) {
            clearScreen();
        }
        if (mapImage == null) {
            splash = null;
            unloadLevel(true);
            try {
                mapImage = Image.createImage(new StringBuffer().append("/bmap").append(mapNumber[level] - 1).append(".png").toString());
            } catch (Exception ex) {
                return;
            }
            playSound(13);
        }
        graphics.drawImage(mapImage, 0, 94, 20);
        if (redraw) {
            fonts[0].selectPalette(0);
            drawText(texts[89 + level], 0, 161, 240, 512);
            drawSoftkeys(57, 53, new StringBuffer().append(texts[45]).append("  ").append(mapNumber[level]).toString());
        }
        if (frameCount % 6 < 3) {
            sprites[33].draw(5, mapPoints[level * 2], mapPoints[level * 2 + 1], false, false);
        }
        sprites[33].draw(10, mapPoints[mapLinks[level * 2] * 2], mapPoints[mapLinks[level * 2] * 2 + 1], false, false);
        sprites[33].draw(10, mapPoints[mapLinks[level * 2 + 1] * 2], mapPoints[mapLinks[level * 2 + 1] * 2 + 1], false, false);
    }

    // Flags: 0xF00 alignment (512 center, 768 right), 0xF000 small digit font, 0x100000 draw into the credits buffer.
    // Returns the end y in the upper 16 bits and the right edge of the widest line in the lower ones.
    public static final int drawText(String s, int x, int y, int width, int flags) {
        // Lays s out line by line. A line ends at '^' or where the next glyph would pass width,
        // then breaks back at the last space or period. Lines are aligned and drawn only near the
        // screen, and glyphs only at y >= 0 and x >= 0.
        if (s == null) {
            return y;
        }
        int length = s.length();
        int lineStart = 0;
        int pos = 0;
        Graphics target = graphics;
        // With the 0x100000 flag the text goes into the credits page instead of the screen.
        if ((flags & 0x100000) == 1048576) {
            target = creditsGraphics;
        }
        int font = flags & 0xF000;
        int align = flags & 0xF00;
        // Lines are 11 pixels apart in the large font and 7 in the small one; a null text returns
        // y unchanged.
        int lineHeight = font == 0 ? 11 : 7;
        int maxWidth = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                char ch;
                if ((ch = s.charAt(pos)) == '^') {
                    ++pos;
                    break;
                }
                byte charWidth;
                if (font == 0) {
                    if (ch >= '!') {
                        charWidth = fontTable[(ch - 33 << 2) + 2];
                    } else {
                        charWidth = 2;
                    }
                } else if (ch >= '+' && ch <= '>') {
                    charWidth = digitFontTable[(ch - 43 << 2) + 2];
                } else {
                    charWidth = 2;
                }
                // Each glyph advances by its width plus 1. Characters below '!', or outside '+' to
                // '>' in the small font, count 2 when measuring but advance 3 when drawn.
                if ((lineWidth += charWidth) <= width) {
                    // A break at a space leaves the space's 2 pixels off the line width; a break
                    // at a period keeps the period.
                    if (ch == ' ') {
                        breakPos = pos;
                        breakWidth = lineWidth - 2;
                    } else if (ch == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    ++lineWidth;
                    ++pos;
                    continue;
                }
                // On overflow, the next line resumes after the break character.
                pos = breakPos;
                if (breakPos > 0) {
                    ++pos;
                }
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                }
                break;
            }
            // Lines off screen are still measured and still advance y, so the return value
            // describes the whole text.
            if (y >= -lineHeight && y <= 320 + lineHeight) {
                int drawX = x;
                if (align == 768) {
                    drawX += width - lineWidth;
                } else if (align == 512) {
                    drawX += (width - lineWidth) / 2;
                }
                int code;
                for (int k = lineStart; k < pos && (code = s.charAt(k)) != '^'; ++k) {
                    if (font == 0) {
                        if (code < 128 && code < 33) {
                            drawX += 3;
                            continue;
                        }
                        code -= 33;
                    } else {
                        if (code < 43 || code > 62) {
                            drawX += 3;
                            continue;
                        }
                        code -= 43;
                    }
                    int entry = code << 2;
                    if (y >= 0) {
                        if (font == 0) {
                            if (drawX >= 0) {
                                fonts[0].drawFrame(entry >> 2, drawX, y, target);
                            }
                            drawX += fontTable[entry + 2] + 1;
                        } else {
                            if (drawX >= 0) {
                                fonts[1].drawFrame(entry >> 2, drawX, y, target);
                            }
                            drawX += digitFontTable[entry + 2] + 1;
                        }
                    }
                }
            }
            lineStart = pos;
            y += lineHeight;
            maxWidth = maxWidth < lineWidth ? lineWidth : maxWidth;
        }
        // Trace: two lines from y 100 at x 10, the wider being 50, return (122 << 16) | 60.
        return y << 16 | x + maxWidth;
    }

    /**
     * Repaints only the HUD parts that changed. With a letterbox of 1 to 4 everything is redrawn
     * each frame, shifted down by letterbox * 38 / 4 (38 at 4); at 5 or more, or in level 9,
     * nothing is drawn.
     */
    public static final void drawHud() {
        if (level != 9 && letterbox < 5) {
            int offset = 0;
            if (letterbox > 0) {
                hudRedraw = 3;
                offset = letterbox * 38 / 4;
            }
            setClip(graphics, 0, 0, 240, 320);
            graphics.setColor(0);
            // Trace: 3 clears the strip and draws the name, leaving 1, which the weapon panel
            // branch below then consumes.
            if (hudRedraw >= 2) {
                hudRedraw -= 2;
                graphics.fillRect(0, 282, 240, 38);
                lastHealth = -1;
                fonts[0].selectPalette(2);
                drawText(new StringBuffer().append(texts[61].substring(Hero.rank * 3, Hero.rank * 3 + 3)).append(". ").append(nameString.trim()).toString(), 14, 307 + offset, 240, 256);
            }
            if (damageFlash > 0) {
                lastHealth = -1;
                --damageFlash;
            }
            // While a vehicle is used, its health is shown instead of the hero's.
            int health = Actor.vehicle == null ? Actor.hero.health : Actor.vehicle.health;
            if (lastHealth != health) {
                drawHealthBar(47, 289);
                lastHealth = health;
                sprites[29].draw(damageFlash > 0 ? 4 : 3, 14, 277 + offset, false, false);
                setClip(graphics, 0, 0, 240, 320);
                graphics.setColor(0);
            }
            // A weapon change repaints the weapon panel and gives the hero the matching weapon
            // actor, or none for weapon 0.
            if (lastWeapon != Actor.weapon) {
                hudRedraw = 1;
                lastWeapon = Actor.weapon;
                if (lastWeapon == 1) {
                    Actor.hero.weaponSprite = new Actor(16, 0);
                } else if (lastWeapon == 2) {
                    Actor.hero.weaponSprite = new Actor(17, 0);
                } else {
                    Actor.hero.weaponSprite = null;
                }
            }
            if (hudRedraw == 1) {
                hudRedraw = 0;
                lastAmmo = -1;
                lastGrenades = -1;
                lastScore = -1;
                if (Actor.vehicle == null) {
                    graphics.fillRect(112, 282, 100, 38);
                    sprites[29].draw(lastWeapon, 112, 287 + offset, false, false);
                    setClip(graphics, 0, 0, 240, 320);
                    graphics.setColor(0);
                }
            }
            if (lastScore != Actor.score) {
                // Rank promotion happens here, on the first frame the score reaches
                // rankThresholds[rank] * 800.
                if (Hero.rank < 4 && Actor.score >= Hero.rankThresholds[Hero.rank] * 800) {
                    ++Hero.rank;
                    playSound(9);
                    Hero.applyRank();
                }
                lastScore = Actor.score;
                drawHudText(new StringBuffer().append(texts[105]).append(" ").append(Integer.toString(lastScore)).toString(), 112, 307 + offset,
                        240, 258);
            }
            if (Actor.vehicle != null) {
                if (lastAmmo != Actor.maxMagazines) {
                    lastAmmo = Actor.maxMagazines;
                    graphics.fillRect(112, 282, 136, 19);
                    for (int i = 0; i < lastAmmo; ++i) {
                        sprites[29].draw(6, 112 + 5 * i, 287 + offset, false, false);
                    }
                }
            } else {
                // With no magazines and no bullets left, 6 bullets are granted after 40 frames.
                if (Actor.hero.magazines == 0 && Actor.hero.bullets <= 0) {
                    ++reloadTimer;
                    if (reloadTimer >= 40) {
                        reloadTimer = 0;
                        Actor.hero.bullets = 6;
                    }
                }
                // bullets in the low 9 bits, magazines + 1 above them
                int[] values = {Actor.hero.bullets + (Actor.hero.magazines + 1 << 9), Actor.weaponAmmo1, Actor.weaponAmmo2};
                // Trace: 12 bullets and 3 magazines pack to 12 + (4 << 9) = 2060 and show "12/3".
                // The two extra weapons' counts have no upper bits, so they show no slash.
                ammoValue = values[lastWeapon & 0xFF];
                if (lastGrenades != Actor.hero.grenades) {
                    if (Actor.hero.grenades < 0) {
                        Actor.hero.grenades = 0;
                    }
                    lastGrenades = Actor.hero.grenades;
                    // Palette 1 marks an empty count, and palette 5 any other.
                    drawHudText(Integer.toString(lastGrenades), 220, 293 + offset, 29, lastGrenades == 0 ? 1 : 261);
                }
                if (ammoValue != lastAmmo) {
                    int magazines = ammoValue >> 9;
                    drawHudText(new StringBuffer().append(Integer.toString(ammoValue & 0x1FF))
                            .append(magazines == 0 ? ""
                            : new StringBuffer().append("/").append(Integer.toString(magazines - 1)).toString()).toString(),
                            143, 293 + offset, 29, ((ammoValue & 0x1FF) == 0 ? 1 : 5) + 256);
                    lastAmmo = ammoValue;
                    // An extra weapon whose drawn count hits zero calls onAmmoEmpty on the hero.
                    if ((ammoValue & 0x1FF) == 0 && lastWeapon != 0) {
                        Actor.hero.onAmmoEmpty();
                    }
                }
                // Blanks the weapon panel on alternate pairs of frames during the first 25 frames
                // of hero animation 61.
                if (Actor.hero.animation == 61 && Actor.hero.timer < 25 && Actor.hero.timer % 4 >= 2) {
                    graphics.fillRect(110, 282 + offset, 100, 19 - offset);
                }
                if (ammoBlink > 0) {
                    if (ammoBlink % 4 >= 2) {
                        graphics.fillRect(143, 293 + offset, 29, 12);
                        lastAmmo = -1;
                    }
                    --ammoBlink;
                }
            }
            // Combo popups play animation combo / 2 - 1, so combo 6 shows 2. Reaching 16 shows
            // animation 10 when coming from 15, or 7 otherwise, and pins combo at 15.
            if (Actor.combo > 1 && Actor.shownCombo != Actor.combo) {
                hudEffect.posX = 54272;
                hudEffect.posY = 10240;
                if (Actor.shownCombo == 15 && Actor.combo == 16) {
                    hudEffect.setAnimation(10, 1);
                    Actor.combo = 15;
                } else {
                    hudEffect.setAnimation(Actor.combo / 2 - 1, 1);
                    Actor.shownCombo = Actor.combo;
                    if (Actor.combo == 16) {
                        Actor.combo = 15;
                        Actor.shownCombo = 15;
                    }
                }
            }
            if (!hudEffect.animationDone) {
                hudEffect.draw(0, 0);
                // When a popup ends on a combo where combo % 6 == 4, animation 8 + combo / 6
                // follows, so combo 4 gives 8 and 10 gives 9.
                if (hudEffect.animationDone && Actor.combo > 0 && hudEffect.animation < 8 && Actor.combo % 6 == 4) {
                    hudEffect.setAnimation(8 + Actor.combo / 6, 1);
                }
            }
            graphics.setColor(2190162);
            setClip(graphics, 0, 301 + offset, 240, 1);
            graphics.drawLine(0, 301 + offset, 240, 301 + offset);
            // The border rectangle shows on odd counts only, so it blinks until borderFlash runs
            // out.
            if (borderFlash > 0) {
                if (borderFlash % 2 == 1) {
                    graphics.setColor(borderColor);
                    setClip(graphics, 0, 0, 240, 320);
                    graphics.drawRect(0, 32, 239, 249);
                }
                --borderFlash;
            }
        }
    }

    /**
     * Clears a 9-pixel strip, then selects the palette in the low byte of flags on the font that
     * bit 0x1000 picks, and draws.
     */
    private static final void drawHudText(String s, int x, int y, int width, int flags) {
        graphics.fillRect(x, y - 1, width, 9);
        if ((flags & 0x1000) != 0) {
            fonts[1].selectPalette(flags & 0xFF);
        } else {
            fonts[0].selectPalette(flags & 0xFF);
        }
        drawText(s, x, y, width, flags);
    }

    /**
     * One 3-pixel segment per 4 health, rounded up, each 4 pixels apart over a background maxValue
     * wide. Vehicle health is scaled from 100 to 40, with a minimum of 1 while nonzero, so 50
     * gives 20 and 5 segments. The color changes at a quarter and at a half of the maximum.
     */
    private static final void drawHealthBar(int x, int y) {
        int offset = letterbox * 38 / 4;
        int maxValue;
        int value;
        if (Actor.vehicle != null) {
            maxValue = 40;
            if ((value = Actor.vehicle.health * 40 / 100) == 0 && Actor.vehicle.health != 0) {
                value = 1;
            }
        } else {
            maxValue = Actor.hero.maxHealth;
            value = Actor.hero.health;
        }
        if (damageFlash > 0 && borderFlash == 0) {
            borderFlash = damageFlash;
            borderColor = 16724497;
        }
        graphics.setColor(1781280);
        setClip(graphics, x, y + offset, maxValue, 6);
        graphics.fillRect(x, y + offset, maxValue, 6);
        if (value > 0) {
            int color;
            if (value <= maxValue >> 2) {
                color = 16724497;
            } else if (value <= maxValue >> 1) {
                color = 16777010;
            } else {
                color = 5755904;
            }
            graphics.setColor(color);
            int segments = value / 4 + (value % 4 == 0 ? 0 : 1);
            for (int i = 0; i < segments; ++i) {
                graphics.fillRect(x, y + offset, 3, 6);
                x += 4;
            }
        }
    }

    /**
     * End of media and errors stop and close the player; a plain stop only removes the listener.
     * In all cases currentSound returns to -1, so any id may start next.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (!event.equals(END_OF_MEDIA) && !event.equals(ERROR)) {
                if (event.equals(STOPPED)) {
                    midiPlayer.removePlayerListener(GloftBRAR.game);
                    currentSound = -1;
                }
            } else {
                stopSound(currentSound);
                currentSound = -1;
            }
        } catch (Exception ex) {
            midiPlayer.removePlayerListener(GloftBRAR.game);
            currentSound = -1;
        }
    }

    /**
     * Reads all 14 sounds back to back from entry 0. offsets hold cumulative ends, so sound i
     * spans from the previous end to offsets[i]; ends 300 and 700 give sizes 300 and 400.
     */
    private static final void loadSounds(int index) {
        try {
            openEntry("/sound.bin", 0);
            sounds = new byte[14][];
            int offset = 0;
            entrySize = 0;
            for (int i = 0; i < 14; ++i) {
                offset += entrySize;
                entrySize = readShort(offsets, i * 2) - offset;
                sounds[i] = new byte[entrySize];
                input.readFully(sounds[i]);
            }
            closeEntry();
        } catch (Exception ex) {
        }
        collectGarbage();
    }

    /**
     * Waits until no starter thread runs. If sound is on and id outranks the current one, a thread
     * stops the old player, builds a MIDI player from the stored bytes, sets volume 25 and starts
     * it; on failure currentSound is reset to -1.
     */
    public static final void playSound(int id) {
        while (soundBusy) {
            Thread.yield();
        }
        if (soundOn && id > currentSound) {
            requestedSound = id;
            soundBusy = true;
            new Thread() {
                public final void run() {
                    int soundId = GameCanvas.requestedSound;
                    try {
                        GameCanvas.stopSound(GameCanvas.currentSound);
                        ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.sounds[soundId]);
                        GameCanvas.midiPlayer = Manager.createPlayer(stream, "audio/midi");
                        GameCanvas.midiPlayer.addPlayerListener(GloftBRAR.game);
                        stream.close();
                        if (GameCanvas.midiPlayer.getState() == Player.UNREALIZED) {
                            GameCanvas.midiPlayer.realize();
                        }
                        if (GameCanvas.midiPlayer.getState() == Player.REALIZED) {
                            GameCanvas.midiPlayer.prefetch();
                        }
                        ((VolumeControl) GameCanvas.midiPlayer.getControl("VolumeControl")).setLevel(25);
                        GameCanvas.midiPlayer.start();
                        GameCanvas.currentSound = soundId;
                        GameCanvas.midiPlayer.addPlayerListener(GloftBRAR.game);
                    } catch (Exception ex) {
                        GameCanvas.stopSound(soundId);
                        GameCanvas.currentSound = -1;
                    }
                    GameCanvas.soundBusy = false;
                }
            }.start();
        }
    }

    /**
     * Does nothing for ids below 0 or when no player exists; otherwise stops, deallocates and
     * closes the player, ignoring errors.
     */
    public static final void stopSound(int id) {
        if (id >= 0 && midiPlayer != null) {
            try {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }
                midiPlayer.close();
                midiPlayer.removePlayerListener(GloftBRAR.game);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Uses the live actor's pixel position when spawned, otherwise the record's x and y at bytes 5
     * and 7; bytes 9 to 12 hold bounds in 2-pixel units. True when that box overlaps the 240x250
     * view widened by 48 pixels on each side.
     */
    public static final boolean isNearView(int index) {
        int offset = objectOffsets[index];
        int x;
        int y;
        if (actors[index] == null) {
            x = readShort(sceneData, offset + 5);
            y = readShort(sceneData, offset + 7);
        } else {
            x = actors[index].posX >> 8;
            y = actors[index].posY >> 8;
        }
        return x + (sceneData[offset + 9] << 1) <= (Actor.cameraX >> 8) + 240 + 48 && y + (sceneData[offset + 10] << 1) <= (Actor.cameraY >> 8) + 250 + 48
                && x + (sceneData[offset + 11] << 1) >= (Actor.cameraX >> 8) - 48 && y + (sceneData[offset + 12] << 1) >= (Actor.cameraY >> 8) - 48;
    }

    /**
     * One play frame: builds the draw list from scene objects (spawning near ones, releasing far
     * or inactive ones) and dynamic actors, then ticks or updates them and moves the camera. It
     * draws tiles, shadows and y-sorted actors, then effects and the HUD, and runs the death,
     * cutscene and credits sequences.
     */
    public final void updateGame() {
        int layer = 1;
        int topCount = 0;
        drawCount = 0;
        for (int i = 0; i < actors.length; ++i) {
            Actor actor = actors[i];
            if (i < objectCount) {
                if (actor == null) {
                    byte flags;
                    // Record byte 3 controls spawning: bit 8 allows it, and bit 4 spawns
                    // regardless of distance.
                    if (((flags = sceneData[objectOffsets[i] + 3]) & 8) != 0 && ((flags & 4) != 0 || isNearView(i))) {
                        actor = createActor(i);
                    }
                } else if (!actor.active || !actor.persistent && !isNearView(i)) {
                    // State is written back with storeState before release, so a later createActor
                    // rebuilds from the record.
                    actor.storeState();
                    actor.release();
                    actor = null;
                }
            } else if (actor != null && !actor.active) {
                actor.release();
                actor = null;
            }
            // Once the scene objects are done, the drawLast type-1 actors parked at the tail are
            // appended, and every layer not yet reached starts at the current count.
            if (i == objectCount) {
                for (int j = 1; j <= topCount; ++j) {
                    drawList[drawCount++] = drawList[objectCount + 30 - j];
                }
                while (layer < layerTypes.length) {
                    layerStart[layer++] = drawCount;
                }
            }
            if (actor != null) {
                if (i < objectCount) {
                    // Layer starts are set whenever an object's type reaches the next layerTypes
                    // value.
                    for (int j = layer; j < layerTypes.length - 1 && actor.type >= layerTypes[j]; ++j) {
                        layerStart[j] = drawCount;
                        layer = j + 1;
                    }
                    // kept at the end of the list and appended after the scene objects
                    if (actor.type == 1 && actor.drawLast) {
                        ++topCount;
                        drawList[objectCount + 30 - topCount] = actor;
                        continue;
                    }
                }
                drawList[drawCount++] = actor;
            }
        }
        Actor.heroHit = false;
        if (!gameActive && scriptActor != null) {
            scriptActor.tick();
        }
        for (int i = 0; i < drawCount; ++i) {
            Actor actor;
            if ((actor = drawList[i]).timer > 0) {
                --actor.timer;
            }
            // Type 10 always ticks, and alwaysTick actors tick while play is active; type 12 in
            // state 1 shakes the screen, and every other actor updates only when not paused.
            if (gameActive && actor.alwaysTick || actor.type == 10) {
                actor.tick();
            } else if (actor.type == 12 && actor.state == 1) {
                shakeY = 4;
            } else if (!paused) {
                drawList[i].updateLogic();
            }
        }
        if (gameActive) {
            Actor.updateView(false);
        }
        boolean showPointer = false;
        // Shows the pointer 4 frames on and 4 off, while the tracked actor is neither visible nor
        // inside the camera and hero.findInRect finds nothing in the view.
        if ((frameCount & 4) == 0 && Actor.trackedIndex != -1 && !actors[Actor.trackedIndex].visible
                && (actors[Actor.trackedIndex].posX > Actor.cameraRight || actors[Actor.trackedIndex].posY > Actor.cameraBottom
                || actors[Actor.trackedIndex].posX < Actor.cameraX || actors[Actor.trackedIndex].posY < Actor.cameraY)
                && Actor.hero.findInRect(Actor.cameraX - Actor.hero.posX, Actor.cameraY - Actor.hero.posY, Actor.cameraRight - Actor.hero.posX, Actor.cameraBottom - Actor.hero.posY) == null
                && gameActive && level < 9) {
            showPointer = true;
        }
        int savedCameraY = Actor.cameraY;
        int savedCameraX = Actor.cameraX;
        if (shakeY > 0) {
            // Trace for shakeY 4, 3, 2, 1: offsets of -7, +5, -3 and +1 pixels.
            Actor.cameraY += ((shakeY << 1) - 1) * (((shakeY & 1) << 1) - 1) << 8;
            // Clamped to keep the view inside the map: 64000 is 250 pixels and 61440 is 240 pixels
            // in fixed point.
            Actor.cameraY = Actor.clamp(Actor.cameraY, 0, mapMaxY - 64000);
        }
        if (shakeX > 0) {
            Actor.cameraX += ((shakeX << 1) - 1) * (((shakeX & 1) << 1) - 1) << 8;
            Actor.cameraX = Actor.clamp(Actor.cameraX, 0, mapMaxX - 61440);
        }
        drawBackground(Actor.cameraX >> 8, Actor.cameraY >> 8);
        if (Actor.vehicle == null && level < 9 && (scriptActor == null || scriptActor.animation != 1)) {
            // Hero shadow, cycling frames 2 to 4 of sprite 10, drawn 32 pixels below the hero's
            // position.
            sprites[10].draw(2 + frameCount % 3, Actor.hero.posX - Actor.cameraX >> 8, Actor.hero.posY - Actor.cameraY + 8192 >> 8, false, false);
        }
        for (int i = layerStart[6]; i < drawCount; ++i) {
            if (drawList[i].type == 9) {
                sprites[10].draw(0, drawList[i].posX - Actor.cameraX >> 8, drawList[i].posY + drawList[i].baseOffset - Actor.cameraY + 8192 >> 8, false, false);
            }
        }
        // Actor.temp serves as the sort's swap slot, so it is cleared afterwards.
        sortDrawList(0, drawCount - 1);
        Actor.temp = null;
        for (int i = 0; i < drawCount; ++i) {
            // Hidden actors are skipped, and with play stopped types 0 and 13 are not drawn; each
            // slot is cleared once handled.
            if (!drawList[i].hidden && (gameActive || drawList[i].type != 0 && drawList[i].type != 13)) {
                drawList[i].draw(Actor.cameraX, Actor.cameraY);
            } else if (drawList[i] == Actor.hero && damageFlash % 2 == 1) {
                drawList[i].advanceFrame();
            }
            drawList[i] = null;
        }
        if (scriptActor == Actor.hero && scriptActor.linkedActor != null) {
            scriptActor.linkedActor.draw(Actor.cameraX, Actor.cameraY);
        }
        if (arrowPoints != null && level < 7) {
            sprites[24].draw(1, arrowPoints[0], arrowPoints[1], false, false);
            sprites[24].draw(1, arrowPoints[2], arrowPoints[3], false, false);
        }
        if (showPointer) {
            Actor.drawTrackedPointer();
        }
        // Unless Actor.random(0, 3) returns 0, a lightning bolt is drawn between a random top
        // point and a nearby bottom one, with a spark sprite at its lower end.
        if (lightning && Actor.random(0, 3) != 0) {
            setClip(graphics, 0, 32, 240, 250);
            graphics.setColor(Actor.random(0, 2) == 0 ? 14914373 : 14656585);
            int x1 = Actor.random(0, 240);
            int x2 = x1 + Actor.random(-3, 4);
            int y1 = Actor.random(32, 282);
            int y2 = Actor.random(32, 282);
            int lowY = y2 >= y1 ? y2 : y1;
            int lowX = lowY == y2 ? x2 : x1;
            graphics.drawLine(x1, y1, x2, y2);
            sprites[11].draw(Actor.random(4, 7), lowX, lowY, false, false);
            if (!gameActive) {
                Actor.hero.effectFrame = frameCount;
            }
        }
        drawHud();
        if (fading) {
            drawFade(false);
        }
        // While dying, play stops, the dying body keeps animating and the letterbox grows. It
        // holds at 5 for 20 frames of fallCounter and then closes, with gameOver set past 40 or at
        // once on a select press.
        if (dying) {
            gameActive = false;
            paused = true;
            if (Actor.vehicle != null) {
                Actor.vehicle.advanceFrame();
            } else {
                Actor.hero.advanceFrame();
            }
            if ((keysPressed & 0x1010) != 0) {
                gameOver = true;
            }
            if (letterbox == 5 && Actor.hero.fallCounter < 20) {
                ++Actor.hero.fallCounter;
            } else {
                ++letterbox;
                if (letterbox > 40) {
                    gameOver = true;
                }
            }
        } else if (gameActive) {
            if (letterbox > 0) {
                --letterbox;
                hudRedraw = 3;
            }
        } else if (scriptActor != null && scriptActor.animation == 1) {
            // A script with animation 1 grows the letterbox to 5, and a select press asks it to
            // skip unless skipLock is set or its params[4] is 9.
            if (++letterbox > 5) {
                letterbox = 5;
            }
            if ((keysPressed & 0x1010) != 0 && scriptActor != null && Actor.skipLock == 0 && 9 != scriptActor.params[4]) {
                scriptActor.skipRequested = true;
                keysHeld = 0;
            }
        }
        if (letterbox > 0) {
            // Bar heights at letterbox 5 are 32 and 38, matching the top bar and HUD; they are
            // only drawn past 3.
            int topHeight = letterbox * 32 / 5;
            int bottomHeight = letterbox * 38 / 5;
            int heroY = (Actor.hero.posY >> 8) - (Actor.cameraY >> 8) + 32;
            setClip(graphics, 0, 0, 240, 320);
            graphics.setColor(0);
            if (letterbox > 3) {
                graphics.fillRect(0, 0, 240, topHeight);
                graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
            }
            if (letterbox == 5 && scriptActor != null && Actor.skipLock == 0 && 9 != scriptActor.params[4] || level == 9) {
                fonts[0].selectPalette(5);
                drawText(texts[143], 0, 298, 240, 512);
            }
            // While dying, the hero is drawn again over the bars once they reach it, so it stays
            // visible.
            if (dying && (topHeight >= heroY - 28 || bottomHeight >= 282 - heroY)) {
                if (null != Actor.vehicle) {
                    Actor.vehicle.draw(Actor.cameraX, Actor.cameraY);
                } else {
                    Actor.hero.draw(Actor.cameraX, Actor.cameraY);
                }
            }
        }
        // Messages only draw when no script runs or a top-bar redraw was asked for.
        if (scriptActor == null || redrawTopBar) {
            drawMessages();
        }
        if (level == 9) {
            if (stateTimer == 0) {
                setClip(graphics, 0, 282, 240, 38);
                graphics.setColor(0);
                graphics.fillRect(0, 282, 240, 38);
            }
            playSound(0);
            // Every 150 frames the next 250-pixel page of texts[30] is drawn into the credits
            // page: the post-increment makes stateTimer 151 on the second page, so y is -250.
            if (stateTimer++ % 150 == 0) {
                creditsGraphics.setColor(0);
                creditsGraphics.setClip(0, 0, 120, 250);
                creditsGraphics.fillRect(0, 0, 120, 250);
                creditsGraphics.setClip(0, 0, 120, 250);
                fonts[0].selectPalette(0);
                drawText(texts[30], 0, -stateTimer / 150 * 250, 118, 1049088);
            }
            graphics.drawImage(creditsImage, 0, 32, 20);
            // A select press, or the end of the script, leaves the credits for the high-score
            // table with the latest row blinking.
            if ((keysPressed & 0x1010) != 0 || scriptActor == null) {
                if ((keysPressed & 0x1010) != 0) {
                    playSound(12);
                }
                state = 8;
                highlightScore = true;
                stateTimer = 0;
            }
        }
        // The shake offset is undone so it never moves the real camera.
        if (shakeY > 0) {
            --shakeY;
            Actor.cameraY = savedCameraY;
        }
        if (shakeX > 0) {
            --shakeX;
            Actor.cameraX = savedCameraX;
        }
        if ((frameCount & 0xF) == 0) {
            collectGarbage();
        }
    }

    /**
     * Little-endian: low 0x34 and high 0x12 give 0x1234.
     */
    public static final short toShort(byte low, byte high) {
        return (short) (low & 0xFF | (high & 0xFF) << 8);
    }

    /**
     * After the six-byte header the file holds the image header, the pixel data, two bytes, then
     * paletteCounts[index - 2] palettes of paletteSize bytes; all of it is read into paletteData.
     */
    private static final void loadPaletteFile(int index) {
        try {
            DataInputStream stream = new DataInputStream(resourceNames[index].getClass().getResourceAsStream(resourceNames[index]));
            byte[] header = new byte[6];
            stream.readFully(header, 0, 6);
            headerSize = toShort(header[0], header[1]);
            dataSize = toShort(header[2], header[3]);
            paletteSize = toShort(header[4], header[5]);
            paletteData = new byte[headerSize + dataSize + paletteSize * paletteCounts[index - 2] + 2];
            stream.readFully(paletteData);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds header, chosen palette and pixel data into pngBuffer and decodes it into
     * images[imageIndex]; a negative palette leaves the slot as it is. Palette p starts at
     * headerSize + dataSize + 2 + p * paletteSize.
     */
    public static final void createPaletteImage(int imageIndex, int palette) {
        if (palette < 0) {
            return;
        }
        byte[] data = paletteData;
        pngBuffer = new byte[headerSize + dataSize + paletteSize];
        System.arraycopy(data, 0, pngBuffer, 0, headerSize);
        System.arraycopy(data, headerSize, pngBuffer, headerSize + paletteSize, dataSize);
        System.arraycopy(data, headerSize + dataSize + 2 + palette * paletteSize, pngBuffer, headerSize, paletteSize);
        try {
            images[imageIndex] = Image.createImage(pngBuffer, 0, headerSize + paletteSize + dataSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the font slot with a new image read from its resource file.
     */
    public static final void loadFont(int index) {
        fonts[index] = new PaletteImage();
        fonts[index].loadResource(resourceNames[index]);
    }

    /**
     * Big-endian unsigned: bytes 0x01 and 0x2C give 300.
     */
    static final int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    /**
     * Stores the low 16 bits of value, high byte first; 32-bit scores are written as two calls
     * with score >> 16 and score.
     */
    static final void writeShort(byte[] data, int offset, int value) {
        data[offset + 1] = (byte) (value & 0xFF);
        data[offset] = (byte) (value >> 8 & 0xFF);
    }

    /**
     * Packed file: an unsigned count N, then N big-endian cumulative end offsets, then the
     * entries. input ends up at the start of the entry with entrySize set, so with ends 100 and
     * 250, entry 1 skips 100 bytes and is 150 long. offsets and input stay open until closeEntry.
     */
    static final void openEntry(String name, int entry) throws Exception {
        input = new DataInputStream(name.getClass().getResourceAsStream(name));
        entrySize = input.readUnsignedShort();
        offsets = new byte[entrySize * 2];
        input.readFully(offsets);
        int start = 0;
        if (entry > 0) {
            start = readShort(offsets, (entry - 1) * 2);
        }
        entrySize = readShort(offsets, entry * 2) - start;
        input.skip(start);
    }

    static final void closeEntry() throws Exception {
        input.close();
        input = null;
        offsets = null;
    }

    /**
     * string.bin holds a count and then UTF strings: the first 144 become texts and the rest
     * imageNames. The first '|' in texts[30] is replaced by the MIDlet-Version property.
     */
    static final void loadTexts() {
        try {
            DataInputStream stream = new DataInputStream(game.getClass().getResourceAsStream("/string.bin"));
            int count = stream.readUnsignedShort();
            if (texts != null) {
                texts = null;
            }
            if (imageNames != null) {
                imageNames = null;
            }
            texts = new String[144];
            imageNames = new String[31];
            int textCount = 144 < count ? 144 : count;
            for (int i = 0; i < textCount; ++i) {
                texts[i] = stream.readUTF();
            }
            int nameCount = count - 144;
            for (int i = 0; i < nameCount; ++i) {
                imageNames[i] = stream.readUTF();
            }
            stream.close();
            int index = texts[30].indexOf("|");
            texts[30] = new StringBuffer().append(texts[30].substring(0, index))
                    .append(game.getAppProperty("MIDlet-Version")).append(texts[30].substring(index + 1))
                    .toString();
        } catch (Exception ex) {
        }
    }

    /**
     * anim.bin holds a count, then sprite headers; a header is read only into a slot that is still
     * null. Slots below 29 are then released on the first pass, or when unusedSprites lists them.
     * The first pass also takes the glyph tables from sprites 31 and 32.
     */
    public static final void loadSprites(boolean first) {
        try {
            DataInputStream stream = new DataInputStream(game.getClass().getResourceAsStream("/anim.bin"));
            int count = stream.readUnsignedShort();
            if (sprites == null) {
                sprites = new Sprite[count];
            }
            for (int i = 0; i < count; ++i) {
                if (sprites[i] == null) {
                    sprites[i] = new Sprite();
                    sprites[i].readHeader(stream);
                }
                if (i < 29 && (first || unusedSprites != null && unusedSprites[i])) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
            stream.close();
            if (first) {
                fontTable = sprites[31].pixelTable;
                digitFontTable = sprites[32].pixelTable;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Image ids start at 144: each is loaded once into images[id - 144] and returned; a failed
     * load leaves the slot null.
     */
    private static final Image loadImage(int id) {
        try {
            id -= 144;
            if (images[id] == null) {
                images[id] = Image.createImage(imageNames[id]);
            }
        } catch (Exception ex) {
        }
        return images[id];
    }

    /**
     * Keeps a 16 by 17 tile window in the wrapping buffer, one column and one row more than the
     * view. The whole window is redrawn when refreshTiles is set or the view jumped more than 16
     * tiles; otherwise only the newly exposed column or row band is. The 240x250 view is then
     * copied to y 32.
     */
    static final void drawBackground(int x, int y) {
        int left = x / 16;
        int right = left + 15;
        int top = y / 16;
        int bottom = top + 16;
        if (refreshTiles || (tileLeft > left ? tileLeft - left : left - tileLeft) > 16 || (tileTop > top ? tileTop - top : top - tileTop) > 16) {
            refreshTiles = false;
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
            drawTiles(left, top, right, bottom);
        }
        // Trace: moving from tile column 10 to 11 draws only column 26, the old right edge plus
        // one.
        if (tileLeft != left) {
            int from;
            int to;
            if (tileLeft < left) {
                from = tileRight + 1;
                to = right;
            } else {
                from = left;
                to = tileLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if (tileTop != top) {
            int from;
            int to;
            if (tileTop < top) {
                from = tileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = tileTop - 1;
            }
            drawTiles(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
        // the tile buffer wraps around, so the view is copied in up to four parts
        int srcX = x % 256;
        int srcY = y % 272;
        // Trace: at x 250, srcX is 250 and endX 234, so 6 pixels come from buffer columns 250 to
        // 255 and 234 from columns 0 to 233, placed at screen x 6.
        int endX = (x + 240) % 256;
        int endY = (y + 250) % 272;
        if (endX > srcX) {
            if (endY > srcY) {
                blitBuffer(srcX, srcY, 240, 250, 0, 32);
                return;
            }
            blitBuffer(srcX, srcY, 240, 250 - endY, 0, 32);
            blitBuffer(srcX, 0, 240, endY, 0, 282 - endY);
            return;
        }
        if (endY > srcY) {
            blitBuffer(srcX, srcY, 240 - endX, 250, 0, 32);
            blitBuffer(0, srcY, endX, 250, 240 - endX, 32);
            return;
        }
        blitBuffer(srcX, srcY, 240 - endX, 250 - endY, 0, 32);
        blitBuffer(srcX, 0, 240 - endX, endY, 0, 282 - endY);
        blitBuffer(0, srcY, endX, 250 - endY, 240 - endX, 32);
        blitBuffer(0, 0, endX, endY, 240 - endX, 282 - endY);
    }

    /**
     * A cell's second byte is the tile index in its sheet. The first holds 0x80 mirror and 0x40
     * vertical flip (together a 180-degree turn) and 0x20 for the alternate sheet. Cells outside
     * the map are not drawn, so the buffer keeps what was there.
     */
    private static final void drawTiles(int left, int top, int right, int bottom) {
        int py = top * 16 % 272;
        for (int row = top; row <= bottom; ++row) {
            int px = left * 16 % 256;
            for (int col = left; col <= right; ++col) {
                int cell;
                if ((cell = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? row * mapWidth + col << 1 : -1) >= 0) {
                    int tile;
                    int srcY = (tile = tileMap[cell + 1] & 0xFF) / tilesPerRow * 16;
                    int srcX = tile % tilesPerRow * 16;
                    int flipX = tileMap[cell] & 0x80;
                    int flipY = tileMap[cell] & 0x40;
                    boolean useMain = (tileMap[cell] & 0x20) == 0;
                    int transform = 0;
                    if (flipX != 0) {
                        transform = 2;
                    }
                    if (flipY != 0) {
                        transform |= 1;
                    }
                    setClip(tileGraphics, px, py, 16, 16);
                    tileGraphics.drawRegion(useMain ? mainTileset : altTileset, srcX, srcY, 16, 16, transform, px, py, 20);
                }
                px += 16;
                if (px >= 256) {
                    px -= 256;
                }
            }
            py += 16;
            if (py >= 272) {
                py -= 272;
            }
        }
    }

    /**
     * Draws the whole buffer shifted so the source rectangle lands at the destination, with the
     * clip cut off at y 282, where the HUD begins.
     */
    private static final void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClip(graphics, destX, destY, width, destY + height <= 282 ? height : 282 - destY);
        graphics.drawImage(tileBuffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * Returns the collision class in the low 5 bits of the cell, or -1 outside the map.
     */
    public static final int getTile(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            return tileMap[row * mapWidth + col << 1] & 0x1F;
        }
        return -1;
    }

    /**
     * Pixel test: classes 0 to 2 pass; with lenient set, classes 5 and 7 also pass. Outside the
     * map is never walkable.
     */
    public static final boolean isWalkable(int x, int y, boolean lenient) {
        if (x >= 0 && x < mapPixelWidth && y >= 0 && y < mapPixelHeight) {
            int tile = tileMap[(y >> 4) * mapWidth + (x >> 4) << 1] & 0x1F;
            if (lenient) {
                if (tile >= 3 && tile != 5 && tile != 7) {
                    return false;
                }
                return true;
            }
            if (tile < 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Quicksort of the draw list by base y, so lower actors are drawn on top.
    public final void sortDrawList(int first, int last) {
        if (first >= last) {
            return;
        }
        int low = first - 1;
        int high = last;
        int pivot = drawList[last].posY + drawList[last].baseOffset;
        while (true) {
            // Partitions around the last element's base y, swapping through Actor.temp.
            if (drawList[++low].posY + drawList[low].baseOffset < pivot) {
                continue;
            }
            while (drawList[--high].posY + drawList[high].baseOffset > pivot && low < high) {
            }
            if (low >= high) {
                Actor.temp = drawList[low];
                drawList[low] = drawList[last];
                drawList[last] = Actor.temp;
                if (first + 1 >= last) {
                    return;
                }
                if (first < low - 1) {
                    sortDrawList(first, low - 1);
                }
                if (low + 1 < last) {
                    sortDrawList(low + 1, last);
                }
                return;
            }
            Actor.temp = drawList[low];
            drawList[low] = drawList[high];
            drawList[high] = Actor.temp;
        }
    }

    /**
     * Walks the records, each starting with its length, so the next starts at offset + 1 + length.
     * Type 1 with byte 14 equal to 0 becomes Actor.hero and type 0 the scene root; a type-14
     * record with byte 2 equal to 1 marks the script at byte 16 as needed.
     */
    public static final void parseScene() {
        objectCount = readShort(sceneData, 0);
        // The 30 slots after the scene objects take actors created during play.
        actors = new Actor[objectCount + 30];
        drawList = new Actor[objectCount + 30];
        objectOffsets = new int[objectCount];
        int offset = 2;
        for (int i = 0; i < objectCount; ++i) {
            int index = i;
            byte type = sceneData[offset + 1];
            objectOffsets[index] = offset;
            if (type == 1 && sceneData[offset + 13 + 1] == 0) {
                Actor.hero = (Hero) createActor(index);
            } else if (type == 0) {
                Actor.sceneRoot = createActor(index);
                Actor.sceneRoot.active = true;
            } else if (neededScripts != null && type == 14 && sceneData[offset + 2] == 1) {
                neededScripts[sceneData[offset + 13 + 3]] = true;
            }
            offset += 1 + sceneData[offset];
        }
    }

    /**
     * Returns an actor already spawned for the record. Otherwise types 2 to 4 become Enemy, type 1
     * Hero and every other type a plain Actor, initialised from the record index.
     */
    public static final Actor createActor(int index) {
        if (actors[index] != null) {
            return actors[index];
        }
        byte type;
        if ((type = sceneData[objectOffsets[index] + 1]) != 2 && type != 3 && type != 4) {
            if (type == 1) {
                actors[index] = new Hero();
            } else {
                actors[index] = new Actor();
            }
        } else {
            actors[index] = new Enemy();
        }
        actors[index].sceneIndex = index;
        actors[index].init(index);
        return actors[index];
    }

    public static final boolean message(int op, String text, int priority) {
        return message(op, text, priority, false);
    }

    // op 0 queues a message, 1 drops the oldest, 2 clears the queue.
    public static final boolean message(int op, String text, int priority, boolean force) {
        boolean result;
        switch (op) {
            case 0:
                // With hints off, text below priority 20 is dropped unless force is set.
                if (!hintsOn && 20 > priority && !force) {
                    return false;
                }
                // Queues at slot (head + count) % 3 unless the ring is full or text is null. A
                // text that is the same object as the last one queued is skipped but still reports
                // true. Trace: head 2 and count 1 put the text in slot 0.
                if (3 != messageCount && null != text) {
                    if (messages[(messageHead + messageCount + 3 - 1) % 3] != text) {
                        messages[(messageHead + messageCount) % 3] = text;
                        messagePriority[(messageHead + messageCount) % 3] = (byte) priority;
                        ++messageCount;
                    }
                    result = true;
                    break;
                }
                result = false;
                break;
            case 1:
                if (0 == messageCount) {
                    result = false;
                    break;
                }
                // Drops the head and moves head to the next slot.
                messages[messageHead] = null;
                messageHead = (byte) ((messageHead + 1) % 3);
                --messageCount;
                result = true;
                break;
            case 2:
                for (int i = 0; i < 3; ++i) {
                    messages[i] = null;
                }
                messageTimer = 0;
                messageCount = 0;
                messageHead = 0;
                keyMessage = null;
                messageKeys = 0;
                redrawTopBar = true;
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Shows the head message. Below priority 10 it lasts 80 frames, or 10 while another waits, and
     * 10 and up pauses play. From 15 up, messages sit in a 38-pixel box and wait for a select
     * press, 16 with a sprite, and 17 at the top until its key mask is pressed.
     */
    public final void drawMessages() {
        if (redrawTopBar) {
            setClip(graphics, 0, 0, 240, 32);
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 32);
            graphics.setColor(color);
        }
        if (messageCount > 0 && scriptActor == null) {
            // A select press on a pausing message with no key mask sets the timer to 80, so it
            // closes now, and eats the press.
            if (0 == messageKeys && (keysPressed & 0x1010) != 0 && messagePriority[messageHead] >= 10) {
                keysHeld = 0;
                keysPressed = 0;
                messageTimer = 80;
            }
            // Trace: with two queued, the head leaves after 10 frames; alone, after 80.
            if (10 <= messageTimer && messageCount > 1 || 80 <= messageTimer) {
                message(1, null, 0);
                setClip(graphics, 0, 0, 240, 32);
                int color = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 32);
                graphics.setColor(color);
                messageTimer = 0;
                paused = false;
                gameActive = true;
            }
            if (messageCount > 0) {
                if (messagePriority[messageHead] >= 10 && messageTimer == 0) {
                    gameActive = false;
                    paused = true;
                }
                int align = 512;
                int textX = 0;
                int footerY = 179 - PaletteImage.frameHeight - (PaletteImage.frameHeight >> 1);
                if (15 > messagePriority[messageHead] && (0 == messageTimer || redrawTopBar)) {
                    if (5 > messagePriority[messageHead]) {
                        fonts[0].selectPalette(1);
                    } else if (10 > messagePriority[messageHead]) {
                        fonts[0].selectPalette(0);
                    } else {
                        fonts[0].selectPalette(3);
                    }
                    setClip(graphics, 0, 0, 240, 32);
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 32);
                    graphics.setColor(color);
                    messageText = messages[messageHead];
                    drawText(messageText, 0, 11, 240, 512);
                    ++messageTimer;
                } else if (15 <= messagePriority[messageHead] && 0 == messageTimer) {
                    if (16 == messagePriority[messageHead]) {
                        // Trace: "07012Hello" gives sprite 7, frame 12 and text "Hello".
                        messageSprite = Integer.parseInt(messages[messageHead].substring(0, 2));
                        messageFrame = Integer.parseInt(messages[messageHead].substring(2, 5));
                        messageText = messages[messageHead].substring(5);
                    } else if (17 == messagePriority[messageHead]) {
                        // The first eight characters are a hex key mask, so "00001010Text" waits
                        // for bits 0x1010.
                        messageKeys = Integer.parseInt(messages[messageHead].substring(0, 8), 16);
                        keyMessage = messages[messageHead];
                        messageText = keyMessage.substring(8);
                    } else {
                        messageText = messages[messageHead];
                    }
                    ++messageTimer;
                } else if (15 > messagePriority[messageHead]) {
                    ++messageTimer;
                }
                if (15 <= messagePriority[messageHead]) {
                    int boxY;
                    int textY;
                    if (17 == messagePriority[messageHead]) {
                        boxY = 0;
                        // Measuring from y -38 returns an end y of the text height minus 38;
                        // negating and halving gives the top margin that centres the block in the
                        // 38-pixel box, about 8 for two lines.
                        textY = -drawText(messageText, 0, -38, 240, 512) >> 16 >> 1;
                    } else {
                        if (16 == messagePriority[messageHead]) {
                            textX = 38;
                            align = 256;
                        }
                        boxY = 141;
                        int textHeight = drawText(messageText, textX, -38, 240, align) >> 16;
                        footerY = (textY = 141 + (-drawText(texts[120], 0, textHeight, 240, align) >> 16 >> 1)) + 38 + textHeight;
                    }
                    fonts[0].selectPalette(5);
                    setClip(graphics, 0, boxY, 240, 38);
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.fillRect(0, boxY, 240, 38);
                    graphics.setColor(color);
                    if (16 == messagePriority[messageHead]) {
                        sprites[messageSprite].draw(messageFrame, 19, textY + 19, false, false);
                        setClip(graphics, 0, boxY, 240, 38);
                    }
                    drawText(messageText, textX, textY, 240, align);
                    if (15 <= messagePriority[messageHead] && 17 != messagePriority[messageHead]) {
                        drawText(texts[120], textX, footerY, 240, align);
                    }
                }
            }
        }
        redrawTopBar = false;
    }

    // Maps a key code to the game's key bit.
    private final int mapKey(int keyCode) {
        // Negative codes fold to positive, so -6 and 6 give the same bit. Codes 1 to 7 map to bits
        // 1 to 0x200000, digits 1 to 9 to 256 to 65536, 0 to 131072, star to 262144, pound to
        // 524288, anything else to 0.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 1048576;
            case 7:
                return 2097152;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Only records the bit for the next updateKeys, and nothing while gameOver is set; lastKey is
     * updated for every key.
     */
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode - KEY_NUM2;
        if (!gameOver) {
            pendingPressed |= mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        lastKey = keyCode - KEY_NUM2;
        if (!gameOver) {
            pendingReleased |= mapKey(keyCode);
        }
    }

    /**
     * Trace: a key pressed and released within one frame shows in keysPressed but leaves keysHeld
     * clear.
     */
    private final void updateKeys() {
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        keysHeld |= keysPressed;
        keysHeld &= ~keysReleased;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * Stops updates while hidden and notes when hiding began.
     */
    protected final void hideNotify() {
        paused = true;
        hideTime = System.currentTimeMillis();
    }

    /**
     * Back from hiding: play unpauses unless a priority-10 message is up, and all keys are cleared
     * with full redraws forced. Play moves to the pause menu, and timerStart and frameStart are
     * shifted by the hidden time so timed waits do not expire.
     */
    protected final void showNotify() {
        if (scriptActor != null) {
            paused = false;
        } else {
            paused = messageCount != 0 && messagePriority[messageHead] >= 10;
        }
        keysReleased = 0;
        keysPressed = 0;
        keysHeld = 0;
        pendingReleased = 0;
        pendingPressed = 0;
        redraw = true;
        redrawTopBar = true;
        hudRedraw = 3;
        if (state == 4) {
            state = 11;
            pauseIndex = 0;
            Actor.pauseTime = frameCount - Actor.pauseTime;
        } else if (13 == state) {
            refreshTiles = true;
        }
        timerStart += System.currentTimeMillis() - hideTime;
        frameStart += System.currentTimeMillis() - hideTime;
    }

    /**
     * Opens or creates score.sav. A new store gets record 1 seeded with seven rows of falling
     * random scores, row i between 20000 - 2000(i + 1) and 20000 - 2000i, and names from texts 124
     * to 130.
     */
    static final void updateHighScores(boolean insert) {
        try {
            store = RecordStore.openRecordStore("/score.sav", true);
            if (store.getNumRecords() < 1) {
                char[] defaultName = new char[6];
                while (store.addRecord(null, 0, 0) < 1) {
                }
                for (int i = 0; i < 7; ++i) {
                    int score = Actor.random(20000 - (i + 1) * 2000, 20000 - i * 2000);
                    writeShort(highScores, i * 10, score >> 16);
                    writeShort(highScores, i * 10 + 2, score);
                    texts[124 + i].getChars(0, texts[124 + i].length(), defaultName, 0);
                    for (int j = 0; j < 6; ++j) {
                        highScores[i * 10 + 4 + j] = (byte) defaultName[j];
                        defaultName[j] = '\0';
                    }
                }
                highScores[70] = 6;
                store.setRecord(1, highScores, 0, highScores.length);
            }
            if (insert) {
                int i = 0;
                // Finds the first row up to scoreRank that the score ties or beats, and shifts the
                // rows from there to scoreRank - 1 down one, overwriting row scoreRank. Trace:
                // scoreRank 4 and a score beating row 2 moves rows 2 and 3 to 3 and 4. With no
                // such row nothing changes.
                while (i <= scoreRank) {
                    int score = (highScores[i * 10] << 24 & 0xFF000000) | (highScores[i * 10 + 1] << 16 & 0xFF0000)
                            | (highScores[i * 10 + 2] << 8 & 0xFF00) | (highScores[i * 10 + 3] & 0xFF);
                    if (Actor.score < score) {
                        ++i;
                        continue;
                    }
                    if (i < scoreRank) {
                        int size = 10 * (scoreRank - i);
                        byte[] moved = new byte[size];
                        System.arraycopy(highScores, i * 10, moved, 0, size);
                        System.arraycopy(moved, 0, highScores, (i + 1) * 10, size);
                    }
                    writeShort(highScores, i * 10, Actor.score >> 16);
                    writeShort(highScores, i * 10 + 2, Actor.score);
                    for (int j = 4; j < 10; ++j) {
                        highScores[i * 10 + j] = (byte) playerName[j - 4];
                    }
                    scoreRank = (byte) i;
                    highScores[70] = scoreRank;
                    break;
                }
                store.setRecord(1, highScores, 0, highScores.length);
            } else {
                try {
                    if (store.getNumRecords() > 0) {
                        store.getRecord(1, highScores, 0);
                        scoreRank = highScores[70];
                    }
                } catch (Exception ex) {
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens or creates level.sav, adding record 1 if it is empty. save writes level, rank, score
     * and name.
     */
    static final void saveProgress(boolean save, boolean loadName) {
        try {
            store = RecordStore.openRecordStore("/level.sav", true);
            if (store.getNumRecords() < 1) {
                while (store.addRecord(null, 0, 0) < 1) {
                }
            }
            if (save) {
                saveData[0] = level;
                saveData[1] = Hero.rank;
                writeShort(saveData, 2, Actor.score >> 16);
                writeShort(saveData, 4, Actor.score);
                for (int i = 0; i < 6; ++i) {
                    saveData[6 + i] = (byte) playerName[i];
                }
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                try {
                    if (store.getNumRecords() > 0) {
                        store.getRecord(1, saveData, 0);
                    }
                } catch (Exception ex) {
                }
                // With loadName, a name already in memory is kept; otherwise the saved name and
                // level are read, unless the saved name is empty.
                if (loadName) {
                    if (playerName[0] != '\0') {
                        store.closeRecordStore();
                        return;
                    }
                    for (int i = 0; i < 6; ++i) {
                        playerName[i] = (char) saveData[6 + i];
                    }
                    if (playerName[0] == '\0') {
                        store.closeRecordStore();
                        return;
                    }
                    level = saveData[0];
                } else {
                    // Row 0 of the main menu at level 0 is a new game, so rank and score start
                    // from zero instead of the save.
                    if (menuIndex == 0 && level == 0) {
                        Hero.rank = 0;
                        Actor.score = 0;
                    } else {
                        Hero.rank = saveData[1];
                        Actor.score = (readShort(saveData, 2) << 16) + readShort(saveData, 4);
                        if (nameString == null) {
                            for (int i = 0; i < 6; ++i) {
                                playerName[i] = (char) saveData[6 + i];
                            }
                            if (playerName[0] == '\0') {
                                nameString = texts[104];
                            } else {
                                nameString = String.valueOf(playerName);
                            }
                        }
                    }
                    Actor.weaponAmmo1 = -1;
                    Actor.weaponAmmo2 = -1;
                    Actor.hero.savedScore = Actor.score;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Level 9 keeps no checkpoint. Restoring applies the rank, the weapons marked as owned with
     * full ammo, 30 bullets, the score and the weapon, and respawns the tracked actor as
     * persistent.
     */
    static final void saveCheckpoint(boolean save) {
        if (level == 9) {
            return;
        }
        if (save) {
            writeShort(checkpoint, 0, Actor.score >> 16);
            writeShort(checkpoint, 2, Actor.score);
            checkpoint[4] = (byte) Actor.trackedIndex;
            checkpoint[5] = Actor.weapon;
            checkpoint[6] = Hero.rank;
            if (Actor.weaponAmmo1 >= 0) {
                checkpoint[6] |= 0x40;
            }
            if (Actor.weaponAmmo2 >= 0) {
                checkpoint[6] |= 0x20;
            }
        } else {
            Hero.rank = (byte) (checkpoint[6] & 0x1F);
            Hero.applyRank();
            Actor.weaponAmmo1 = (checkpoint[6] & 0x40) == 0 ? -1 : Actor.maxWeaponAmmo1;
            Actor.weaponAmmo2 = (checkpoint[6] & 0x20) == 0 ? -1 : Actor.maxWeaponAmmo2;
            Actor.hero.bullets = 30;
            Actor.score = (readShort(checkpoint, 0) << 16) + readShort(checkpoint, 2);
            if (checkpoint[4] == -1) {
                Actor.trackedIndex = -1;
            } else {
                Actor.trackedIndex = checkpoint[4] & 0xFF;
                createActor(Actor.trackedIndex).persistent = true;
            }
            Actor.weapon = checkpoint[5];
        }
    }

    /**
     * Saving first has spawned actors store their state into sceneData, then copies it. Restoring
     * releases them and copies the backup back, leaving the hero and root to parseScene.
     */
    static final void backupScene(boolean save) {
        if (save) {
            for (int i = 0; i < objectCount; ++i) {
                if (actors[i] != null) {
                    actors[i].storeState();
                }
            }
            if (sceneBackup == null) {
                sceneBackup = new byte[sceneData.length];
            }
            System.arraycopy(sceneData, 0, sceneBackup, 0, sceneData.length);
            return;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (actors[i] != null) {
                actors[i].release();
            }
        }
        Actor.hero = null;
        Actor.sceneRoot = null;
        System.arraycopy(sceneBackup, 0, sceneData, 0, sceneData.length);
    }

    /**
     * Order matters: the scene is restored and parsed again, which recreates the hero, before
     * saveCheckpoint(false) sets the hero's bullets and respawns the tracked actor.
     */
    static final void restartLevel() {
        Actor.cachedObject = null;
        Actor.temp = null;
        Actor.vehicle = null;
        scriptActor = null;
        backupScene(false);
        parseScene();
        saveCheckpoint(false);
        Actor.combo = 0;
        Actor.shownCombo = 0;
        borderFlash = 0;
        hudRedraw = 3;
        gameActive = true;
        paused = false;
        stateTimer = 120;
        fading = true;
        dying = false;
        lightning = false;
        screenTimer = 0;
        Hero.specialActive = false;
        lastWeapon = -1;
        damageFlash = 0;
        Enemy.activeCount = 0;
        arrowPoints = null;
        message(2, null, 0);
        keysHeld = 0;
        Actor.updateView(true);
        state = 4;
    }

    /**
     * Name entry: draws the name with its blinking cursor, handles the keys, and after a second
     * without keys moves past a finished letter.
     */
    private final void drawNameEntry() {
        clearScreen();
        drawSoftkeys(51, '\0' != playerName[0] ? 53 : -1, texts[46]);
        graphics.setColor(5325117);
        setClip(graphics, 0, 131, 240, 320);
        graphics.fillRect(92, 131, 54, 12);
        for (int i = 0; i < 6; ++i) {
            nameDisplay[i] = playerName[i];
            if (playerName[i] != '\0') {
                if (i > 0 && playerName[i] >= 'A' && playerName[i] <= 'Z') {
                    nameDisplay[i] += 32;
                }
            } else if (i == nameCursor && stateTimer % 12 >= 6) {
                nameDisplay[i] = '_';
            }
        }
        ++stateTimer;
        if (nameDisplay[nameCursor] == '_') {
            drawText(String.valueOf(nameDisplay), 1, 133, 240, 512);
        } else {
            drawText(String.valueOf(nameDisplay), 0, 133, 240, 512);
        }
        drawText(texts[108], 0, 268, 240, 512);
        // Code 4 (bit 8) moves right past a filled slot, star deletes, 0x100000 accepts a
        // non-empty name and starts level 0, 0x200000 cancels, and digits 2 to 9 type letters.
        if (keysPressed != 0) {
            if ((keysPressed & 8) != 0) {
                if (playerName[nameCursor] != '\0') {
                    ++nameCursor;
                    if (nameCursor > 5) {
                        nameCursor = 5;
                    } else {
                        letterKey = 0;
                    }
                    letterPending = false;
                }
            } else if ((keysPressed & 0x40000) != 0) {
                letterKey = 0;
                if (playerName[nameCursor] == '\0' && nameCursor > 0) {
                    --nameCursor;
                }
                playerName[nameCursor] = '\0';
                letterPending = true;
                if (nameCursor < 0) {
                    nameCursor = 0;
                }
            } else if ((keysPressed & 0x100000) != 0) {
                // Accepting lowers every capital after the first and saves the new game before
                // showing the map.
                if (playerName[0] != '\0') {
                    nameCursor = 0;
                    for (int i = 0; i < 6; ++i) {
                        if (playerName[i] != '\0' && i > 0 && playerName[i] >= 'A' && playerName[i] <= 'Z') {
                            playerName[i] += 32;
                        }
                    }
                    nameString = String.valueOf(playerName);
                    level = 0;
                    state = 18;
                    Hero.rank = 0;
                    Actor.score = 0;
                    Actor.levelStartScore = 0;
                    saveProgress(true, false);
                    letterKey = 0;
                }
            } else if ((keysPressed & 0x200000) != 0) {
                playerName = new char[6];
                state = 19;
                nameCursor = 0;
                letterKey = 0;
            } else if ((keysPressed & 0x1FE00) != 0) {
                enterLetter(6);
            }
            timerStart = System.currentTimeMillis();
            return;
        }
        long now;
        // One second without keys moves the cursor past a just-typed letter, so the same key can
        // start the next one.
        if ((now = System.currentTimeMillis()) - timerStart > 1000L) {
            if (nameCursor < 5 && playerName[nameCursor] != '\0' && letterPending) {
                letterPending = false;
                ++nameCursor;
                letterKey = 0;
            }
            timerStart = now;
        }
    }

    // Multi-tap entry: repeated presses of the same key cycle through its letters.
    private final void enterLetter(int maxLength) {
        // Trace: pressing 2 three times on an empty slot gives A, B, C, and a fourth reaches 'D',
        // the next key's first letter, and wraps to A. Another letter key while one is in progress
        // moves to the next slot with its first letter, up to slot 5.
        letterPending = true;
        if ((keysPressed & letterKey) == 0 && letterKey != 0) {
            if (nameCursor < maxLength - 1) {
                ++nameCursor;
                playerName[nameCursor] = keyLetters[lastKey];
                letterKey = keysPressed;
            }
            return;
        }
        if (letterKey == 0 && keyLetters[lastKey] != playerName[nameCursor]) {
            playerName[nameCursor] = (char) (keyLetters[lastKey] - 1);
        }
        ++playerName[nameCursor];
        if (playerName[nameCursor] == keyLetters[lastKey + 1]) {
            playerName[nameCursor] = keyLetters[lastKey];
        }
        letterKey = keysPressed;
    }
}
