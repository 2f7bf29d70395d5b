/*
 * Runs the whole game on one full-screen canvas: a background thread requests repaints at a paced
 * interval, and paint dispatches on the integer state field to the loading sequence, main menu,
 * level loading, gameplay, text pages and the equipment, stat, skill and shop pages. Soft keys
 * change state directly in keyPressed, while other keys become bit masks that pass through a tiny
 * queue read by pollKey during paint. During play updateWorld rebuilds the actors array from the
 * stage tables each frame, updates it and moves the camera, and drawWorld then draws and consumes
 * that same array. The fields step, subPage, redraw, scrollDX and actorCount carry different
 * meanings in different states, so a state change must set them together. Save data lives in one
 * record store as a 114-byte state record and a 41-byte code record.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object is both the canvas and the body of the repaint thread
 * created in the constructor.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Screen size in pixels; menuRects below reads screenWidth once when the class initializes, so
     * assigning a new width later does not move those rectangles.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Fill colors for the skill grid in drawElementPage: entries 0 to 2 are picked by skill kind
     * divided by 3, and entry 3 marks a skill whose level requirement the player has not reached.
     */
    public static final int[] colors = {0x800080, 0xC00000, 192, 0x808080};
    /**
     * Top-left corners of 24-pixel cells, offset from the right edge. Entries 0 to 7 are the
     * single equipment boxes of drawStatsPage, entry 8 anchors the 4-by-2 backpack grid for slots
     * 8 to 15, and entry 9 anchors the 4-by-3 buy grid of drawShopPage.
     */
    public static final int[][] menuRects = {
        {screenWidth - 65, 6},
        {screenWidth - 37, 8},
        {screenWidth - 95, 38},
        {screenWidth - 65, 38},
        {screenWidth - 35, 38},
        {screenWidth - 83, 95},
        {screenWidth - 65, 66},
        {screenWidth - 51, 95},
        {screenWidth - 101, 125},
        {screenWidth - 101, 30}
    };
    /**
     * Minimap pixels in 16-bit ARGB 4444, one row per tileW entries; runLoadingScreen allocates
     * 9152 entries, which equals the largest tileW times tileH that advanceFlow allows (88 * 104).
     */
    public static short[] pixelBuffer;
    public static GameMIDlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Loaded in runLoadingScreen step 0 and used for every frame, border corner and icon drawn by
     * this class.
     */
    public SpriteSheet spriteSheet;
    /**
     * Per-frame draw list: updateWorld fills it in a fixed order and drawWorld nulls each entry as
     * it draws, so it is only valid between those two calls.
     */
    public GameObject[] actors;
    /**
     * Number of filled entries in actors; on subPage 3 the option list reuses it as a flag, 1 when
     * the first option row is hidden and 0 otherwise.
     */
    public int actorCount;
    /**
     * First option row shown in shop trade mode: 0 shows all three rows, 1 hides the first; the
     * up/down wrap in handleMenuKey reads it.
     */
    public int menuStart;
    /**
     * In updateWorld it marks how many entries came from groups and global objects, the prefix
     * used for turret tracking, the focus grid and collection; menu code reuses it as a loop
     * counter.
     */
    public int drawCount;
    /**
     * Multi-use counter: sub-step of the loading sequence and level loading, highlighted row of
     * the main menu and option lists, and frame count of the flash states 8 and 18.
     */
    public int step;
    public int levelIndex;
    /**
     * Pages in states 6, 7, 12, 13 and 15 paint only when this is set, so the previous frame stays
     * on screen otherwise; pages that blink set it again every frame.
     */
    public boolean redraw;
    /**
     * Page index: in states 6 and 7 it scrolls the text, in state 12 the values 0 to 4 select
     * drawStatsPage, drawLevelPage, drawElementPage, the option list and drawShopPage.
     */
    public int subPage;
    /**
     * Cursor per state-12 page, indexed by subPage; slot 0 holds an equipment index from 0 to 15
     * and slot 4 a shop cell from 0 to 19, linked by cursors[0] = cursors[4] - 4 for sell cells.
     */
    public int[] cursors = {0, 0, 0, 0, 0};
    public TileMap map;
    public Config stage;
    // camera position in 22.10 fixed point
    public int cameraX;
    public int cameraY;
    /**
     * Per-frame camera velocity that clampCamera adds; in state 4 the same fields hold the number
     * of main-menu rows, 6 normally or 7 when the resume row at step 6 is offered.
     */
    public int scrollDX;
    public int scrollDY;
    public Player2 player;
    public Helper helper;
    public Actor focus;
    /**
     * Screen state dispatched by paint; the constructor starts it at 1.
     */
    public int state;
    /**
     * Masks from keyToMask: keysHeld is updated on press and release, and keysPrev keeps the value
     * before the last change so wasKeyPressed can detect a new press.
     */
    public int keysPrev;
    public int keysHeld;
    /**
     * When set, drawWorld overlays the minimap and the level message on top of the world.
     */
    public boolean showMinimap;
    /**
     * When set, drawWorld draws dialog line player.messageId in the top-left corner.
     */
    public boolean showMessage;
    /**
     * Target milliseconds between repaint requests used by run.
     */
    protected long frameDelay = 100L;
    protected Thread thread;
    protected boolean running;
    /**
     * True while paint runs; run does not request another repaint until it clears.
     */
    protected boolean painting;
    /**
     * Five slots filled in runLoadingScreen; each splash image is nulled when its step ends, slot
     * 4 stays for drawSplash, and state 18 reuses slot 0.
     */
    public Image[] images;
    public String titleText,  hintText,  tileNames,  shopText,  unitNames,  menuLabels,  stageTexts,  messageText,  infoText;
    Font font;
    public static boolean soundOn;
    /**
     * Record id of the 41-byte code record, or -1 when none is known; readSaveSlot sets it when
     * the store holds two records and writeSaveSlot when it adds one.
     */
    public int saveSlot;
    /**
     * Gate whose dialog drawWorld shows while its phase is 0; state 2 closes it and stores
     * player.lastEvent in its first dialog entry.
     */
    public static Gate popup;
    protected RecordStore recordStore = null;
    protected RecordEnumeration recordEnum = null;
    /**
     * Incremented once per paint; the modulo tests on it (2, 3 and 5) drive the blinking and the
     * alternating HUD frames.
     */
    public long frameCounter;

    /**
     * Set when the shop cursor moves to another cell during trade mode so the highlighted option
     * row is reset once, then cleared.
     */
    boolean menuChanged;
    int focusX;
    int focusY;
    /**
     * 3-by-3 neighbor table of the focused actor, player.neighbors or helper.grid, filled by cell
     * index row * 3 + col in updateWorld.
     */
    Card[] focusTiles;
    /**
     * Top-left map pixel of the window last rendered into pixelBuffer, -1 to force a rebuild;
     * drawMinimap also uses both fields as loop counters before restoring them.
     */
    int lastTileX;
    int lastTileY;
    /**
     * Minimap size in pixels: map size divided by 8, capped at 88 by 104 so it fits pixelBuffer.
     */
    int tileW;
    int tileH;
    /**
     * ARGB strip used by blitClearBuffer to blend a translucent fill; its 1760 entries decide how
     * many rows go out per drawPixels call.
     */
    private static int[] clearBuffer = new int[1760];
    /**
     * Shop stock for buy cells 0 to 7; drawShopPage reads price and info from it, and buying
     * copies the selected entry into a backpack slot.
     */
    public Item[] units;
    /**
     * True while the shop cursor is in the buy grid (cells 0 to 11), false in the sell grid (cells
     * 12 to 19).
     */
    public static boolean inPanel;
    /**
     * Line numbers in menuLabels for the three option rows of subPage 3, chosen by cursors[0] / 8,
     * so slots 0 to 7 use the first row and 8 to 15 the second.
     */
    private int[][] optionRows = {{7, 8, 9}, {6, 8, 9}, {10, 11, 9}};
    /**
     * Fixed labels for the three shop option rows, A with the buy grid and B with the sell grid;
     * runPageMenu draws them from menuStart onward.
     */
    private String[] optionLabelsA = {"\u8d2d\u4e70", "\u53d6\u6d88", "\u9000\u51fa"};
    private String[] optionLabelsB = {"\u51fa\u552e", "\u53d6\u6d88", "\u9000\u51fa"};
    /**
     * Last sell-grid and buy-grid cursor seen in trade mode (index 0 for cursors[0], 1 for
     * cursors[4]), compared to set menuChanged.
     */
    public static int[] lastSelected = {0, 0};
    /**
     * Timestamps that time each 1.7-second splash step of runLoadingScreen.
     */
    public long lastTime;
    public long nowTime;
    /**
     * Font height plus 2, set once in runLoadingScreen; drawDialogFrame places the soft-key labels
     * this far above the bottom edge.
     */
    public static int lineHeight;
    // ring buffer of pending key events
    public static int keyQueueSize = 2;
    /**
     * Two slots, but pushKey and pollKey treat head == tail as empty, so at most one unread key is
     * held and a new press replaces it.
     */
    protected static int[] keyQueue = new int[keyQueueSize];
    protected static int keyQueueTail;
    protected static int keyQueueHead = 0;
    /**
     * True while the shop shows its option rows; the up and down keys then move step instead of
     * the grid cursor.
     */
    public static boolean tradeMode;
    public static int playerCount;
    /**
     * MIDI players created by loadSounds; playingIndex is the one last started, -1 before any.
     */
    public static Player[] players;
    public static int playingIndex;
    /**
     * Icons for popup cards in drawWorld: index Gate.bossIcon for even dialog ids and 7 for odd
     * ones.
     */
    public static Image[] staticImages;
    /**
     * Set in updateWorld when the player's attack hits and consumed in drawWorld, which spawns a
     * kind-11 effect.
     */
    public static boolean soundRequested;

    static {
        // Sizes the sound table by playerCount before loadSounds fills it and starts the key queue
        // empty.
        keyQueueTail = 0;
        playerCount = 2;
        soundRequested = false;
        players = new Player[playerCount];
        playingIndex = -1;
        staticImages = new Image[8];
    }

    /**
     * The repaint thread starts before running is set, so its loop idles until then; paint begins
     * in state 1, whose first step does the loading. saveSlot -1 means no code record is known
     * yet.
     */
    public GameScreen(GameMIDlet midlet) {
        GameScreen.midlet = midlet;
        state = 1;
        step = 0;
        images = new Image[5];
        thread = new Thread(this);
        thread.start();
        running = true;
        painting = false;
        saveSlot = -1;
    }

    /**
     * Frees the current stage and, with all, the canvas images, the helper and the 15 enemy data
     * arrays loaded in runLoadingScreen step 9. Afterward helper is null and createActor(0) builds
     * a new one, while enemy data is reloaded only by the loading sequence. State 5 calls this
     * with false before each level load.
     */
    public final void releaseResources(boolean all) {
        if (stage != null) {
            stage.release(all);
            stage = null;
        }
        if (all) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            helper.dispose();
            helper = null;
            for (int i = 0; i < 15; i++) {
                Card.enemyData[i] = null;
            }
            Card.enemyData = null;
        }
    }

    /**
     * Sets state 5 so the next paint releases the old stage and starts level loading, then resets
     * the player from the new-game resource.
     */
    public final void startNewGame() {
        step = 0;
        state = 5;
        byte[] data = GameMIDlet.loadResource("/res/new.bin", 0);
        player.loadState(data);
    }

    /**
     * Writes base-8 digits least significant first. After the second digit the remaining value is
     * shifted left two bits with 2 in its low bits, so the third digit is always 2 or 6. Example:
     * value 0 with length 4 gives digits 0, 0, then value 2 gives 2, then 0, so the result is
     * "0020".
     */
    public final char[] toOctalChars(long value, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // 48 is the character '0', so each char is one octal digit.
            chars[i] = (char) (48 + (value & 7));
            value >>= 3;
            if (i == 1) {
                value = (value << 2) | 2;
            }
        }
        return chars;
    }

    /**
     * A slot of 2 or more formats the code record into infoText; lower slots load the first record
     * into the player, slot 0 also starts the level through state 5 and slot 1 restores soundOn.
     * With no record, state 13 is shown. Exceptions are caught and dropped, so callers get no
     * signal.
     */
    public final void readSaveSlot(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("MK", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            // Code record layout: one leading byte, then eight 5-byte groups read at offsets 1 + 5
            // * i, 41 bytes in all as writeSaveSlot stores them.
            if (slot >= 2) {
                byte[] record = recordStore.getRecord(saveSlot);
                infoText = null;
                infoText = "\u4e3b\u89d2\u5bc6\u7801: ";
                long packed = GameMIDlet.readLong(record, 0, 1);
                // 4 digits come from the leading byte and 14 from each 5-byte group, each group on
                // its own CR LF line.
                char[] chars = toOctalChars(packed, 4);
                infoText = infoText + String.valueOf(chars);
                for (int i = 0; i < 8; i++) {
                    infoText = infoText + '\r';
                    infoText = infoText + '\n';
                    infoText = infoText + "\u88c5\u5907" + i + ": ";
                    packed = GameMIDlet.readLong(record, 1 + 5 * i, 5);
                    chars = toOctalChars(packed, 14);
                    infoText = infoText + String.valueOf(chars);
                }
            } else if (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                byte[] record = recordStore.getRecord(id);
                player.loadState(record);
                // With exactly two records the second one is taken as the code record and its id
                // kept for later reads and writes.
                if (recordEnum.numRecords() == 2) {
                    saveSlot = recordEnum.nextRecordId();
                }
                if (slot == 1) {
                    // Byte 113 is the last byte of the 114-byte state record.
                    soundOn = record[113] == 1;
                }
                if (slot == 0) {
                    step = 0;
                    state = 5;
                }
            } else {
                state = 13;
                redraw = true;
                recordEnum.destroy();
                recordStore.closeRecordStore();
                recordStore = null;
                return;
            }
            recordEnum.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors readSaveSlot: a slot below 2 stores player.saveState() as 114 bytes over the first
     * record or as a new record; otherwise player.saveCodes() is stored as 41 bytes into saveSlot,
     * keeping the id that addRecord returns. Exceptions are caught and dropped.
     */
    public final void writeSaveSlot(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("MK", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (slot < 2) {
                byte[] data = player.saveState();
                if (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();
                    recordStore.setRecord(id, data, 0, 114);
                } else {
                    recordStore.addRecord(data, 0, 114);
                }
            } else {
                byte[] data = player.saveCodes();
                if (saveSlot >= 0) {
                    recordStore.setRecord(saveSlot, data, 0, 41);
                } else {
                    saveSlot = recordStore.addRecord(data, 0, 41);
                }
            }
            recordEnum.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    public final void drawSplash() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[4], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Renders one frame for the current state and may change state for the next one. Graphics and
     * DirectGraphics are cached in static fields so the helper methods can draw without a
     * parameter; they are meant for use during this call only.
     */
    public final void paint(Graphics g) {
        int key;

        painting = true;
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        graphics.setFont(font);
        switch (state) {
            case 1:
                runLoadingScreen();
                break;
            case 2:
                // A pending popup is closed before loading; its first dialog entry receives
                // player.lastEvent.
                if (popup != null) {
                    popup.showing = false;
                    popup.pending = false;
                    popup.changeState(0);
                    popup.dialog[0] = player.lastEvent;
                    popup = null;
                }
                // advanceFlow moves one step per frame, so the bar below shows step out of 3.
                advanceFlow(GameObject.screen.levelIndex);
                drawProgressBar(72, screenHeight - 20, step, 3);
                break;
            // Passes to the menu with the cursor on row 0 and all input cleared.
            case 3:
                state = 4;
                step = 0;
                resetInput();
                break;
            case 4: {
                drawSplash();
                // Called every frame; startSound returns early when the same player is already
                // running.
                if (soundOn) {
                    startSound(0, 0);
                }
                drawPanelBorder();
                for (int row = 0; row < 6; row++) {
                    infoText = null;
                    infoText = getTextLine(menuLabels, row);
                    // Row 2 gets one of two suffixes depending on soundOn.
                    if (row == 2) {
                        infoText = infoText + (soundOn ? " \u5f00" : " \u5173");
                    }
                    if (row == step) {
                        drawOutlinedText(graphics, infoText, screenWidth / 2, 87 + row * 16, 2635012, 11861798, Graphics.TOP | Graphics.HCENTER, screenWidth / 2 + 23, 12);
                    } else {
                        drawOutlinedText(graphics, infoText, screenWidth / 2, 87 + row * 16, 0, 6193268, Graphics.TOP | Graphics.HCENTER, screenWidth / 2 + 23, 12);
                    }
                }
                if (scrollDX > 6) {
                    if (step == 6) {
                        drawOutlinedText(graphics, getTextLine(menuLabels, 12), screenWidth / 2, 71, 2635012, 11861798, Graphics.TOP | Graphics.HCENTER, screenWidth / 2 + 23, 12);
                    } else {
                        drawOutlinedText(graphics, getTextLine(menuLabels, 12), screenWidth / 2, 71, 0, 6193268, Graphics.TOP | Graphics.HCENTER, screenWidth / 2 + 23, 12);
                    }
                }
                key = pollKey();
                // Mask 4 moves up and 8 down, wrapping within scrollDX rows: up from row 0 lands
                // on row scrollDX - 1.
                if (key == 4) {
                    step--;
                    if (step < 0) {
                        step = scrollDX - 1;
                    }
                    break;
                } else if (key == 8) {
                    step++;
                    if (step >= scrollDX) {
                        step = 0;
                    }
                    break;
                } else {
                    // Mask 16 confirms the row at step; input is cleared afterward so queued keys
                    // do not carry into the next state.
                    if (key == 16) {
                        switch (step) {
                            case 0:
                                // When any record exists, state 15 asks before overwriting;
                                // otherwise a new game starts at once.
                                try {
                                    recordStore = RecordStore.openRecordStore("MK", true);
                                    recordEnum = recordStore.enumerateRecords(null, null, false);
                                    if (recordEnum.hasNextElement()) {
                                        state = 15;
                                        redraw = true;
                                    } else {
                                        startNewGame();
                                    }
                                    recordEnum.destroy();
                                    recordStore.closeRecordStore();
                                    recordStore = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                readSaveSlot(0);
                                break;
                            case 2:
                                soundOn = !soundOn;
                                if (soundOn == false) {
                                    stopSound();
                                } else {
                                    startSound(0, 0);
                                }
                                break;
                            case 3:
                            case 4:
                                // Rows 3 and 4 open text states 6 and 7 with entries 3 and 4 of
                                // level.bin, starting at subPage 0.
                                state = 6 + (step - 3);
                                subPage = 0;
                                infoText = loadTextResource(3 + (step - 3), "/res/level.bin");
                                redraw = true;
                                break;
                            case 5:
                                midlet.destroyApp(false);
                                break;
                            // Row 6 returns to gameplay without reloading the level.
                            case 6:
                                state = 10;
                                break;
                            default:
                                break;
                        }
                        resetInput();
                    }
                }
                break;
            }
            // Chooses the map variant: levels below 15 and level 19 need variant 1, levels 15 to
            // 18 need variant 0, and higher levels keep the current one; applyVariant runs only
            // when the current variant differs. Example: level 16 with variant 1 fails the outer
            // test and applies variant 0.
            case 5:
                // Done before switching to state 2 so the old stage is gone before
                // Config.loadLevel builds the new one.
                releaseResources(false);
                step = 0;
                state = 2;
                if (GameObject.screen.levelIndex < 15 || TileMap.variant == 0 || GameObject.screen.levelIndex >= 19) {
                    if (GameObject.screen.levelIndex >= 15 || TileMap.variant == 1) {
                        if (GameObject.screen.levelIndex != 19 || TileMap.variant == 1) {
                            break;
                        }
                    }
                    map.applyVariant(1);
                    TileMap.variant = 1;
                    break;
                }
                map.applyVariant(0);
                TileMap.variant = 0;
                break;
            case 6:
            case 7:
                if (redraw) {
                    redraw = false;
                    drawDialogFrame(true, state == 6 && (subPage == 0 || saveSlot >= 0 && subPage == 1));
                    drawWrappedText(infoText, 9, 9, 15, subPage < 2 ? subPage * 12 : 0, 12, 16765812);
                }
                key = pollKey();
                if (key == 64) {
                    subPage++;
                    redraw = true;
                }
                break;
            // Alternates the fill on a frameCounter % 3 cycle and draws the player on two frames
            // of three; after 21 frames it goes to the menu with 6 rows and the cursor on row 1.
            case 8:
                if (frameCounter % 3 == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (frameCounter % 3 > 0) {
                    player.draw(graphics, 0, 0);
                }
                step++;
                if (step > 20) {
                    state = 4;
                    scrollDX = 6;
                    step = 1;
                    resetInput();
                }
                break;
            // Gameplay: the update runs first so drawWorld sees this frame's actors and camera.
            case 10:
                updateWorld();
                drawWorld();
                break;
            case 12:
                runPageMenu();
                break;
            // Shows a fixed message once; soft key -7 returns to the menu in keyPressed.
            case 13:
                if (redraw) {
                    redraw = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawDialogFrame(true, false);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6682\u65e0\u8bb0\u5f55", screenWidth / 2 - 20, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            // Dialog drawn once; keyPressed decides on a soft key, -6 starting and saving a new
            // game and -7 returning to the menu.
            case 15:
                if (redraw) {
                    redraw = false;
                    drawOverwriteDialog();
                }
                break;
            // Black screen with image 33 on two frames of three, reloaded each time and dropped
            // when the state ends after 11 frames.
            case 18:
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (frameCounter % 3 > 0) {
                    images[0] = null;
                    images[0] = loadImageResource(33, "/res/sptpng.bin");
                    graphics.drawImage(images[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                step++;
                if (step > 10) {
                    state = 4;
                    scrollDX = 6;
                    step = 1;
                    images[0] = null;
                    resetInput();
                }
                break;
            default:
                break;
        }
        System.currentTimeMillis();
        frameCounter++;
        painting = false;
    }

    /**
     * Rebuilds actors from scratch each tick in a fixed order, runs two update passes and moves
     * the camera. The whole body is in one catch, so any exception ends the tick with actors
     * partly built.
     */
    public final void updateWorld() {
        actorCount = 0;
        try {
            stage.tick(player);
            // Only groups with nonzero mode are updated; a member with status 7 is removed from
            // its group here, decrementing memberCount and aliveCount, and never reaches actors.
            for (int i = 0; i < Config.groups.length; i++) {
                if (Config.groups[i].mode != 0) {
                    Config.groups[i].update();
                    for (int j = 0; j < Config.groups[i].members.length; j++) {
                        if (Config.groups[i].members[j] == null) {
                            continue;
                        }
                        if (Config.groups[i].members[j].status != 7) {
                            actors[actorCount++] = Config.groups[i].members[j];
                            continue;
                        }
                        Config.groups[i].members[j].visible = false;
                        Config.groups[i].members[j] = null;
                        Config.groups[i].memberCount--;
                        Config.groups[i].aliveCount--;
                    }
                }
            }
            // Index 0 of globalObjects is skipped.
            for (int i = 1; i < stage.globalObjects.length; i++) {
                if (!Config.objects[stage.globalObjects[i]].visible) {
                    continue;
                }
                actors[actorCount++] = Config.objects[stage.globalObjects[i]];
            }
            // Group members and global objects fill actors[0..drawCount); the turret, focus-grid
            // and collection passes below use only this prefix.
            drawCount = actorCount;
            for (int i = 0; i < stage.zoneObjects[stage.currentZone].length; i++) {
                byte idx = stage.zoneObjects[stage.currentZone][i];
                // A zone entry of 0 marks an empty place and is skipped.
                if (idx == 0 || Config.objects[idx] == null) {
                    continue;
                }
                if (!Config.objects[idx].visible) {
                    continue;
                }
                actors[actorCount++] = Config.objects[idx];
            }
            // Each of these loops runs at most once, for a single object type, and only when that
            // type's table exists; their order fixes the order of actors.
            for (int i = 42; i < 43 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                }
            }
            // Turret types 1, 11 and 13 track each actor of the drawCount prefix when their target
            // is the player, and otherwise track the player.
            for (int i = 1; i < 2 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                    if (((Turret) Config.objectsByType[i][j]).target == player) {
                        for (int t = 0; t < drawCount; t++) {
                            ((Turret) Config.objectsByType[i][j]).track((Actor) actors[t]);
                        }
                    } else {
                        ((Turret) Config.objectsByType[i][j]).track(player);
                    }
                }
            }
            for (int i = 11; i < 12 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                    if (((Turret) Config.objectsByType[i][j]).target == player) {
                        for (int t = 0; t < drawCount; t++) {
                            ((Turret) Config.objectsByType[i][j]).track((Actor) actors[t]);
                        }
                    } else {
                        ((Turret) Config.objectsByType[i][j]).track(player);
                    }
                }
            }
            for (int i = 13; i < 14 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                    if (((Turret) Config.objectsByType[i][j]).target == player) {
                        for (int t = 0; t < drawCount; t++) {
                            ((Turret) Config.objectsByType[i][j]).track((Actor) actors[t]);
                        }
                    } else {
                        ((Turret) Config.objectsByType[i][j]).track(player);
                    }
                }
            }
            for (int i = 14; i < 15 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                }
            }
            for (int i = 32; i < 33 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                }
            }
            for (int i = 16; i < 17 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                }
            }
            for (int i = 2; i < 3 && Config.objectsByType[i] != null; i++) {
                for (int j = 0; j < Config.objectsByType[i].length; j++) {
                    if (!Config.objectsByType[i][j].visible) {
                        continue;
                    }
                    actors[actorCount++] = Config.objectsByType[i][j];
                }
            }
            // The helper is added only when visible, and the player always takes the last index.
            if (helper.visible) {
                actors[actorCount++] = helper;
            }
            actors[actorCount++] = player;
            // Skipped while player.status is -1 or nothing has focus; a focus of kind 0 uses the
            // player's center and table, any other the helper's position and grid.
            if (player.status != -1 && focus != null) {
                if (focus.kind == 0) {
                    focusX = player.centerX;
                    focusY = player.centerY;
                    focusTiles = player.neighbors;
                } else {
                    focusX = helper.posX >> 10;
                    focusY = helper.posY >> 10;
                    focusTiles = helper.grid;
                }
                // assign nearby actors to the 3x3 grid around the focused actor
                for (int i = 0; i < drawCount; i++) {
                    // Actors outside a 46-pixel box around the focus lose both slots. Inside,
                    // cells are 22 pixels with an offset of 31: an actor 20 px left of the focus
                    // gives (-20 + 31) / 22 = 0, one on the focus gives 1, one 20 px right gives
                    // 2.
                    if (!actors[i].intersects(focusX - 23, focusY - 23, focusX + 23, focusY + 23)) {
                        ((Card) actors[i]).slot = -1;
                        ((Card) actors[i]).nearSlot = -1;
                        continue;
                    }
                    int col = ((actors[i].posX >> 10) - focusX + 31) / 22;
                    int row = ((actors[i].posY >> 10) - focusY + 31) / 22;
                    ((Card) actors[i]).nearSlot = row * 3 + col;
                    // A free cell is claimed only by an actor within 12 px of the focus; one
                    // without a slot and with status 1 is snapped 19 px from the focus toward that
                    // cell. An occupied or out-of-range cell marks the actor blocked.
                    if (((Card) actors[i]).nearSlot < 9 && focusTiles[row * 3 + col] == null) {
                        if (!actors[i].intersects(focusX - 12, focusY - 12, focusX + 12, focusY + 12)) {
                            ((Card) actors[i]).slot = -1;
                            ((Card) actors[i]).blocked = false;
                            continue;
                        }
                        focusTiles[row * 3 + col] = (Card) actors[i];
                        if (((Card) actors[i]).slot < 0 && ((Card) actors[i]).status == 1) {
                            // The shift binds looser than + and *, so the whole pixel sum goes
                            // back to fixed point: focusX 100 with col 2 gives 119 px.
                            actors[i].posX = focusX + (col - 1) * 19 << 10;
                            actors[i].posY = focusY + (row - 1) * 19 << 10;
                        }
                        ((Card) actors[i]).slot = row * 3 + col;
                        continue;
                    }
                    ((Card) actors[i]).slot = -1;
                    ((Card) actors[i]).blocked = true;
                }
                // When the helper has focus, the player's own neighbor table is still filled,
                // using 16-pixel cells around the player's center.
                if (focus.kind != 0) {
                    for (int i = 0; i < drawCount; i++) {
                        if (!actors[i].intersects(player.centerX - 12, player.centerY - 12, player.centerX + 12, player.centerY + 12)) {
                            continue;
                        }
                        int col = ((actors[i].posX >> 10) - player.centerX + 23) / 16;
                        int row = ((actors[i].posY >> 10) - player.centerY + 23) / 16;
                        player.neighbors[row * 3 + col] = (Card) actors[i];
                    }
                }
            }
            // Player status 3 collects every touching prefix actor whose status is below 4 or
            // exactly 5.
            if (player.status == 3) {
                for (int i = 0; i < drawCount; i++) {
                    if (((Actor) actors[i]).status == 4 || ((Actor) actors[i]).status >= 6) {
                        continue;
                    }
                    if (!player.touches(actors[i])) {
                        continue;
                    }
                    player.collect((Card) actors[i]);
                }
            }
            // Every actor gets update before any gets lateUpdate, so lateUpdate sees all positions
            // of this tick.
            for (int i = 0; i < actorCount; i++) {
                actors[i].update();
            }
            for (int i = 0; i < actorCount; i++) {
                actors[i].lateUpdate();
            }
            // A hit sets soundRequested, which drawWorld turns into an effect.
            if (player.status == 3 && player.attack != null && player.attackHit()) {
                soundRequested = true;
            }
            // The camera is clamped first, then stage and map views follow in whole pixels.
            clampCamera();
            int camX = cameraX >> 10;
            int camY = cameraY >> 10;
            stage.scrollView(camX, camY);
            map.setView(camX, camY);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the map, the actors by ascending posY, the attack effect, a popup card, the optional
     * minimap and the bottom HUD. Must follow updateWorld in the same frame because it nulls each
     * actors entry as it draws.
     */
    public final void drawWorld() {
        int camX = cameraX >> 10;
        int camY = cameraY >> 10;
        map.draw(graphics);
        int nearest = 0;
        // draw actors from top to bottom
        for (int i = 0; i < actorCount; i++) {
            // Selection by posY: each outer pass finds the non-null entry with the smallest posY,
            // draws it and nulls it, so actors further down are drawn over those above; n actors
            // cost n passes of n checks.
            int cy = 100000000;
            int j;
            for (j = 0; j < actorCount; j++) {
                if (actors[j] == null) {
                    continue;
                }
                if (actors[j].posY < cy) {
                    nearest = j;
                    cy = actors[j].posY;
                }
            }
            if (j == actorCount) {
                actors[nearest].draw(graphics, camX, camY);
                actors[nearest] = null;
            }
        }
        if (player.attack != null) {
            player.attack.drawEffect(graphics, camX, camY);
        }
        if (popup != null && popup.phase == 0) {
            // Even dialog ids anchor the card at the popup with the boss icon, odd ones at the
            // player with staticImages[7].
            if (popup.dialog[0] % 2 == 0) {
                drawItemCard((popup.posX >> 10) - camX, (popup.posY >> 10) - camY + popup.offsetY - 4, getTextLine(Config.dialogText, popup.dialog[0]), true, staticImages[Gate.bossIcon], 124, 100);
            } else {
                drawItemCard((player.posX >> 10) - camX, (player.posY >> 10) - camY + popup.offsetY - 4, getTextLine(Config.dialogText, popup.dialog[0]), true, staticImages[7], 4, 100);
            }
        }
        if (showMinimap) {
            drawMinimap(camX, camY);
        }
        graphics.setClip(0, screenHeight - 30, screenWidth, 30);
        graphics.setColor(0);
        // HP and MP gauges are 17 px tall: the dark part is 17 - value * 17 / max and the colored
        // part fills the rest from the bottom. Example: hp 30 of 100 gives 30 * 17 / 100 = 5
        // colored and 12 dark pixels.
        graphics.fillRect(6, screenHeight - 21, 17, 17 - player.hp * 17 / player.maxHp);
        graphics.fillRect(screenWidth - 23, screenHeight - 21, 17, 17 - player.mp * 17 / player.maxMp);
        graphics.setColor(16711680);
        graphics.fillRect(6, screenHeight - 21 + (17 - player.hp * 17 / player.maxHp), 17, player.hp * 17 / player.maxHp);
        graphics.setColor(255);
        graphics.fillRect(screenWidth - 23, screenHeight - 21 + (17 - player.mp * 17 / player.maxMp), 17, player.mp * 17 / player.maxMp);
        graphics.setColor(0);
        graphics.fillRect(48, screenHeight - 7, screenWidth - 96, 7);
        graphics.setColor(10512728);
        graphics.drawLine(48, screenHeight - 8, screenWidth - 48, screenHeight - 8);
        graphics.drawLine(48, screenHeight - 2, screenWidth - 48, screenHeight - 2);
        graphics.setColor(16761856);
        // The experience bar spans screenWidth - 96 pixels, 80 at width 176: exp 150 between 100
        // and 200 gives 50 * 80 / 100 = 40 px.
        graphics.fillRect(48, screenHeight - 6, (player.exp - player.prevLevelExp) * (screenWidth - 96) / (player.nextLevelExp - player.prevLevelExp), 3);
        spriteSheet.drawFrame(graphics, 0, screenHeight - 30, 0, 0, 0);
        // Integer.MIN_VALUE and -2147483647 are frames 0 and 1 with bit 31 set, drawn at the right
        // edge opposite the left-side frames 0 and 1.
        spriteSheet.drawFrame(graphics, screenWidth, screenHeight - 30, Integer.MIN_VALUE, 0, 0);
        spriteSheet.drawFrame(graphics, 24, screenHeight - 19, 1, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 24, screenHeight - 19, -2147483647, 0, 0);
        spriteSheet.drawFrame(graphics, 27, screenHeight - 13, 2, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 45, screenHeight - 13, 18, 0, 0);
        // frameCounter % 2 alternates frames 4 and 5 on both bottom corners.
        spriteSheet.drawFrame(graphics, 0, screenHeight - 8, 4 + (int) (frameCounter % 2), 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 8, screenHeight - 8, 4 + (int) (frameCounter % 2), 1, 0);
        graphics.setClip(0, screenHeight - 30, screenWidth, 30);
        graphics.setColor(16711680);
        graphics.drawString(String.valueOf(player.inventory[1]), 46, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(255);
        graphics.drawString(String.valueOf(player.inventory[2]), screenWidth - 26, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
        spriteSheet.drawFrame(graphics, screenWidth - 22, 1, 8 + player.weaponType, 0, 0);
        if (showMessage) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawOutlinedText(graphics, getTextLine(Config.dialogText, player.messageId), 2, 2, 0, 16777215, Graphics.TOP | Graphics.LEFT, 72, 18);
        }
        // Consumes the request set in updateWorld, once per hit.
        if (soundRequested) {
            soundRequested = false;
            spawnEffect(0, 11);
        }
    }

    /**
     * Takes a pooled object of the given kind from the stage and spawns it at the player's pixel
     * position, 10 px above for kind 11 and 10 px below otherwise. Nothing happens when the pool
     * returns null.
     */
    public final void spawnEffect(int type, int kind) {
        GameObject effect;
        if ((effect = (Turret) stage.acquire(kind)) != null) {
            if (kind == 11) {
                effect.spawn(type, player.posX >> 10, (player.posY >> 10) - 10, 0);
            } else {
                effect.spawn(type, player.posX >> 10, (player.posY >> 10) + 10, 0);
            }
            effect.visible = true;
        }
    }

    /**
     * Picks a window of 8 * tileW by 8 * tileH map pixels around the player, snapped to 16 px and
     * pushed back inside the map, and scales it down by 8 into pixelBuffer.
     */
    private void drawMinimap(int camX, int camY) {
        int left = (player.centerX >> 4 << 4) - (tileW << 2);
        int top = (player.centerY >> 4 << 4) - (tileH << 2);
        int right;
        int bottom;
        // A window starting left of 0 starts at 0; one passing the map width ends at the width.
        // Example: tileW 88 gives a 704-px window, the full width of a 704-px map, so left becomes
        // 0.
        if (left < 0) {
            left = 0;
            right = tileW << 3;
        } else {
            right = left + (tileW << 3);
            if (right >= map.getWidth()) {
                left = map.getWidth() - (tileW << 3);
                right = map.getWidth();
            }
        }
        if (top < 0) {
            top = 0;
            bottom = tileH << 3;
        } else {
            bottom = top + (tileH << 3);
            if (bottom >= map.getHeight()) {
                top = map.getHeight() - (tileH << 3);
                bottom = map.getHeight();
            }
        }
        // rebuild the minimap pixels only when the visible window moved
        if (lastTileX != left || lastTileY != top) {
            // Each 32-px map step becomes a 4-by-4 block: rows advance by 4 * tileW entries and
            // columns by 4. Tiles below 103 get 0x6FF0, all others 0.
            for (int y = top; y < bottom; y += 32) {
                int offset = ((y - top) >> 5) * tileW * 4;
                for (int x = left; x < right; x += 32) {
                    int color = map.tileAt(x, y) < 103 ? 0x6FF0 : 0;
                    for (lastTileY = 0; lastTileY < 4; lastTileY++) {
                        for (lastTileX = 0; lastTileX < 4; lastTileX++) {
                            pixelBuffer[offset + lastTileY * tileW + lastTileX] = (short) color;
                        }
                    }
                    offset += 4;
                }
            }
            // Restored after serving as loop counters, so the next frame skips the rebuild while
            // the window has not moved.
            lastTileX = left;
            lastTileY = top;
        }
        // Offsets the image so the player's minimap pixel lands on the player's screen position:
        // centerX 300, left 0 and camX 212 give 88 - 38 = 50, and the player's pixel 300 / 8 = 37
        // falls at 87.
        int dotX = player.centerX - camX + ((left - player.centerX) >> 3);
        int dotY = player.centerY - camY + ((top - player.centerY) >> 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawOutlinedText(graphics, messageText, 108, 2, 0, 16765812, Graphics.TOP | Graphics.LEFT, 48, 12);
        // With transparency on, entries of 0 have zero alpha and leave the world visible.
        directGraphics.drawPixels(pixelBuffer, true, 0, tileW, dotX, dotY, tileW, tileH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Fills every entry with one ARGB value for the next blitClearBuffer.
     */
    public static final void fillClearBuffer(int color) {
        for (int i = 0; i < clearBuffer.length; i++) {
            clearBuffer[i] = color;
        }
    }

    /**
     * Covers the rectangle in strips of clearBuffer.length / width rows, the last one cut to the
     * remaining height. Example: width 70 gives 25-row strips, so height 124 takes 25, 25, 25, 25
     * and 24. Width must be at most 1760 so a strip has a row. The clip is left on the rectangle.
     */
    public static final void blitClearBuffer(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        int step = clearBuffer.length / width;
        for (int cy = y; cy < y + height; cy += step) {
            if (cy + step > y + height) {
                step = y + height - cy;
            }
            // Transparency on, so the alpha of the fill blends it with what is already drawn.
            directGraphics.drawPixels(clearBuffer, true, 0, width, x, cy, width, step, 0, DirectGraphics.TYPE_INT_8888_ARGB);
        }
    }

    /**
     * On hide, sound is stopped and turned off; during gameplay the game drops to the menu with 7
     * rows and the cursor on the resume row, as soft key -6 does in keyPressed.
     */
    protected final void hideNotify() {
        stopSound();
        soundOn = false;
        if (state == 10) {
            scrollDX = 7;
            step = 6;
            resetInput();
            state = 4;
        }
    }

    /**
     * Blends a translucent panel behind the main-menu rows at 53, 65 (70 by 124), then draws two
     * outlines and four corner frames; 1073741830, -2147483642 and -1073741818 are frame 6 with
     * bit 30, bit 31, or both set.
     */
    private void drawPanelBorder() {
        graphics.setColor(4072206);
        fillClearBuffer(-1724513778);
        blitClearBuffer(graphics, 53, 65, 70, 124);
        graphics.setColor(10250586);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawRect(52, 64, 71, 126);
        graphics.setColor(14131332);
        graphics.drawRect(51, 63, 73, 128);
        spriteSheet.drawFrame(graphics, 51, 63, 6, 0, 0);
        spriteSheet.drawFrame(graphics, 125, 63, -2147483642, 0, 0);
        spriteSheet.drawFrame(graphics, 51, 192, 1073741830, 0, 0);
        spriteSheet.drawFrame(graphics, 125, 192, -1073741818, 0, 0);
    }

    /**
     * Full-screen frame with two soft-key labels and a prompt; runLoadingScreen shows it at step 4
     * until keyPressed sets soundOn from a soft key and advances step.
     */
    private void drawSoundDialog() {
        graphics.setColor(4072206);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(10447192);
        graphics.drawLine(1, 16, 1, screenHeight - 16);
        graphics.drawLine(16, 1, screenWidth - 16, 1);
        graphics.drawLine(16, screenHeight - 1, screenWidth - 16, screenHeight - 1);
        graphics.drawLine(screenWidth - 2, 16, screenWidth - 2, screenHeight - 16);
        spriteSheet.drawFrame(graphics, 0, 0, 6, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth, 0, -2147483642, 0, 0);
        spriteSheet.drawFrame(graphics, 0, screenHeight, 1073741830, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth, screenHeight, -1073741818, 0, 0);
        drawOutlinedText(graphics, "\u662f", 13, screenHeight - 20, 11141356, 4653055, Graphics.TOP | Graphics.LEFT, 36, 12);
        drawOutlinedText(graphics, "\u5426", screenWidth - 13, screenHeight - 20, 11141356, 4653055, Graphics.TOP | Graphics.RIGHT, 36, 12);
        graphics.setColor(4653055);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Same layout as drawSoundDialog with another prompt; state 15 shows it once.
     */
    private void drawOverwriteDialog() {
        graphics.setColor(4072206);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(10447192);
        graphics.drawLine(1, 16, 1, screenHeight - 16);
        graphics.drawLine(16, 1, screenWidth - 16, 1);
        graphics.drawLine(16, screenHeight - 1, screenWidth - 16, screenHeight - 1);
        graphics.drawLine(screenWidth - 2, 16, screenWidth - 2, screenHeight - 16);
        spriteSheet.drawFrame(graphics, 0, 0, 6, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth, 0, -2147483642, 0, 0);
        spriteSheet.drawFrame(graphics, 0, screenHeight, 1073741830, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth, screenHeight, -1073741818, 0, 0);
        drawOutlinedText(graphics, "\u662f", 13, screenHeight - 20, 11141356, 4653055, Graphics.TOP | Graphics.LEFT, 36, 12);
        drawOutlinedText(graphics, "\u5426", screenWidth - 13, screenHeight - 20, 11141356, 4653055, Graphics.TOP | Graphics.RIGHT, 36, 12);
        graphics.setColor(4653055);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("\u662f\u5426\u8986\u76d6\u5b58\u6863", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clears to the background, draws the border and corner frames and, with backLabel, the right
     * soft-key label lineHeight above the bottom; pageLabel adds the left label but only when
     * backLabel is also set.
     */
    private void drawDialogFrame(boolean backLabel, boolean pageLabel) {
        graphics.setColor(4072206);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(10447192);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawLine(1, 16, 1, screenHeight - 16);
        graphics.drawLine(16, 1, screenWidth - 16, 1);
        graphics.drawLine(16, screenHeight - 1, screenWidth - 16, screenHeight - 1);
        graphics.drawLine(screenWidth - 2, 16, screenWidth - 2, screenHeight - 16);
        spriteSheet.drawFrame(graphics, 0, 0, 6, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth, 0, -2147483642, 0, 0);
        spriteSheet.drawFrame(graphics, 0, screenHeight, 1073741830, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth, screenHeight, -1073741818, 0, 0);
        if (backLabel) {
            if (pageLabel) {
                drawOutlinedText(graphics, "\u7ffb\u9875", 13, screenHeight - lineHeight, 11141356, 4653055, Graphics.TOP | Graphics.LEFT, 36, 12);
            }
            drawOutlinedText(graphics, "\u8fd4\u56de", screenWidth - 13, screenHeight - lineHeight, 11141356, 4653055, Graphics.TOP | Graphics.RIGHT, 36, 12);
            graphics.setColor(10447192);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Prepares shop entry idx with x + 1; positions of 8 and above are left untouched. The first
     * init argument is the player's level negated.
     */
    public final void setupUnit(int idx, int x) {
        if (x < 8) {
            units[idx].init(-player.level, false, -1, 0, x + 1, 0);
            units[idx].refresh();
            units[idx].applyPrimary(units[idx].primary);
            units[idx].applySecondary(units[idx].secondary);
        }
    }

    /**
     * Maps cursors[4] back to cursors[0] first so the sell cell and the equipment index agree. Buy
     * prices: cells 0 to 7 show the unit price, 8 and 9 show 10, 10 and 11 show 0.
     */
    private void drawShopPage() {
        cursors[0] = cursors[4] - 4;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawLine(screenWidth - 104, 2, screenWidth - 104, 205);
        graphics.setColor(13802379);
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(menuRects[9][0] + i * 24, menuRects[9][1], menuRects[9][0] + i * 24, menuRects[9][1] + 72);
        }
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(menuRects[9][0], menuRects[9][1] + i * 24, menuRects[9][0] + 96, menuRects[9][1] + i * 24);
        }
        graphics.drawRect(screenWidth - 101, 13, 96, 17);
        graphics.drawRect(screenWidth - 101, 108, 96, 17);
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(menuRects[8][0] + i * 24, menuRects[8][1], menuRects[8][0] + i * 24, menuRects[8][1] + 48);
        }
        for (int i = 0; i < 3; i++) {
            graphics.drawLine(menuRects[8][0], menuRects[8][1] + i * 24, menuRects[8][0] + 96, menuRects[8][1] + i * 24);
        }
        drawOutlinedText(graphics, "\u8d2d \u4e70", screenWidth - 96, 13, 13802379, 16777215, Graphics.TOP | Graphics.LEFT, 36, 12);
        drawOutlinedText(graphics, "\u51fa \u552e", screenWidth - 96, 108, 13802379, 16777215, Graphics.TOP | Graphics.LEFT, 36, 12);
        drawOutlinedText(graphics, "\u8fd4\u56de", screenWidth - 13, 192, 11141356, 4653055, Graphics.TOP | Graphics.RIGHT, 36, 12);
        graphics.setColor(8388607);
        if (cursors[4] >= 0 && cursors[4] < 8) {
            graphics.drawString(String.valueOf(units[cursors[4]].price), screenWidth - 33, 15, Graphics.TOP | Graphics.LEFT);
        } else if (cursors[4] >= 8 && cursors[4] < 10) {
            graphics.drawString(String.valueOf(10), screenWidth - 33, 15, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(String.valueOf(0), screenWidth - 33, 15, Graphics.TOP | Graphics.LEFT);
        }
        // Only sell cells (cursors[4] 12 to 19, equipment 8 to 15) with a visible item show a sell
        // price, a quarter of the item price, computed on first use while price is 0.
        if (cursors[4] > 11 && player.equipment[cursors[0]].visible) {
            if (player.equipment[cursors[0]].price == 0) {
                player.equipment[cursors[0]].price = player.equipment[cursors[0]].computePrice();
            }
            graphics.drawString(String.valueOf(player.equipment[cursors[0]].price / 4), screenWidth - 33, 110, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(String.valueOf(0), screenWidth - 33, 110, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString(String.valueOf(player.inventory[1]), screenWidth - 92, 174, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(player.inventory[2]), screenWidth - 68, 174, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(player.inventory[0]), screenWidth - 33, 174, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(player.inventory[1] + player.inventory[2] + "/" + player.capacity, screenWidth - 87, 188, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(3407796);
        if (!inPanel) {
            if (cursors[0] >= 7) {
                // Backpack cell: column (cursors[0] - 8) % 4, row (cursors[0] - 8) / 4; cursors[4]
                // 13 gives cursors[0] 9, column 1, row 0.
                graphics.drawRect(menuRects[8][0] + (cursors[0] - 8) % 4 * 24 - 1, menuRects[8][1] + (cursors[0] - 8) / 4 * 24 - 1, 26, 26);
            }
        } else {
            // Buy cell: column cursors[4] % 4, row cursors[4] / 4.
            graphics.drawRect(menuRects[9][0] + cursors[4] % 4 * 24 - 1, menuRects[9][1] + cursors[4] / 4 * 24 - 1, 26, 26);
        }
        for (int i = 8; i < player.equipment.length; i++) {
            player.equipment[i].draw(graphics, 0, 0);
        }
        // Info for the item under the cursor is drawn only outside trade mode, from the equipment
        // slot or the shop entry depending on inPanel.
        if (!tradeMode) {
            if (!inPanel) {
                if (cursors[0] >= 8) {
                    player.equipment[cursors[0]].drawInfo();
                }
            } else if (cursors[4] < 8 && units[cursors[4]] != null) {
                units[cursors[4]].drawInfo();
            }
        }
        spriteSheet.drawFrame(graphics, screenWidth - 101, 177, 2, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 77, 177, 18, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 44, 177, 17, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 44, 18, 17, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 44, 113, 17, 0, 0);
        Config.animations[2].sheet.drawFrame(graphics, screenWidth - 101, 193, 5, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the nine 24-px boxes of menuRects 0 to 8, the backpack grid lines, counts from
     * inventory 0 to 2 with the capacity, every equipment entry and the cursor box: cursors[0] 0
     * to 7 outlines a single box, above 7 a backpack cell.
     */
    private void drawStatsPage() {
        spriteSheet.drawFrame(graphics, screenWidth - 86, 20, 7, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawLine(screenWidth - 104, 2, screenWidth - 104, screenHeight - 3);
        graphics.setColor(13802379);
        for (int i = 0; i < menuRects.length - 1; i++) {
            graphics.drawRect(menuRects[i][0], menuRects[i][1], 24, 24);
        }
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(menuRects[8][0] + i * 24, menuRects[8][1], menuRects[8][0] + i * 24, menuRects[8][1] + 48);
        }
        for (int i = 0; i < 3; i++) {
            graphics.drawLine(menuRects[8][0], menuRects[8][1] + i * 24, menuRects[8][0] + 96, menuRects[8][1] + i * 24);
        }
        graphics.setColor(8388607);
        graphics.drawString(String.valueOf(player.inventory[1]), 84, 178, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(player.inventory[2]), 108, 178, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(player.inventory[0]), 137, 178, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(player.inventory[1] + player.inventory[2] + "/" + player.capacity, 89, 192, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(3407796);
        if (cursors[0] > 7) {
            graphics.drawRect(menuRects[8][0] + (cursors[0] - 8) % 4 * 24 - 1, menuRects[8][1] + (cursors[0] - 8) / 4 * 24 - 1, 26, 26);
        } else if (cursors[0] >= 0) {
            graphics.drawRect(menuRects[cursors[0]][0] - 1, menuRects[cursors[0]][1] - 1, 26, 26);
        }
        for (int i = 0; i < player.equipment.length; i++) {
            player.equipment[i].draw(graphics, 0, 0);
        }
        // A negative cursor skips the info panel.
        if (cursors[0] >= 0) {
            player.equipment[cursors[0]].drawInfo();
        }
        spriteSheet.drawFrame(graphics, screenWidth - 101, 177, 2, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 77, 177, 18, 0, 0);
        spriteSheet.drawFrame(graphics, screenWidth - 53, 177, 17, 0, 0);
        Config.animations[2].sheet.drawFrame(graphics, screenWidth - 101, 193, 5, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Left column lists four adjustable stats as stats[10 + i] + stats[14 + i], right column
     * derived values. While statPoints is positive the page keeps redraw set and on 3 of every 5
     * frames redraws the selected line and the point count in other colors, so they blink.
     */
    private void drawLevelPage() {
        graphics.drawLine(2, 16, screenWidth - 2, 16);
        graphics.drawLine(2, 34, screenWidth - 2, 34);
        graphics.drawLine(screenWidth - 121, 143, screenWidth - 2, 143);
        graphics.drawLine(screenWidth - 121, 17, screenWidth - 121, 191);
        graphics.drawLine(2, 191, screenWidth - 2, 191);
        graphics.setColor(16765812);
        drawWrappedText(tileNames, 6, 39, 30, 10, 4, 16765812);
        for (int i = 0; i < 4; i++) {
            graphics.drawString(String.valueOf(player.stats[10 + i] + player.stats[14 + i]), 52, 39 + i * 30, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.drawString("\u52a0\u70b9", 6, 177, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(player.statPoints), 52, 178, Graphics.TOP | Graphics.RIGHT);
        if (player.statPoints > 0) {
            redraw = true;
            if (frameCounter % 5 < 3) {
                drawWrappedText(tileNames, 6, 39 + 30 * cursors[subPage], 30, cursors[subPage] + 10, 1, 255);
                graphics.drawString(String.valueOf(player.stats[10 + cursors[subPage]] + player.stats[10 + cursors[subPage] + 4]), 52, 39 + cursors[subPage] * 30, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(16729736);
                graphics.drawString(String.valueOf(player.statPoints), 52, 178, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString("\u52a0\u70b9", 6, 177, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (player.weaponType >= 0) {
            drawTextSegment(60, 39, titleText, player.weaponType, 3, 16765812);
            // Weapon types 1, 2 and 6 show stats[2] with stats[3] in brackets; other types show a
            // range.
            if (player.weaponType == 1 || player.weaponType == 2 || player.weaponType == 6) {
                graphics.drawString(player.stats[2] + "[" + player.stats[3] + "]", 171, 39, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawString(player.stats[2] + "~" + player.stats[3], 171, 39, Graphics.TOP | Graphics.RIGHT);
            }
        }
        drawWrappedText(tileNames, 60, 54, 15, 0, 3, 16765812);
        drawWrappedText(tileNames, 60, 99, 15, 4, 3, 16765812);
        drawWrappedText(tileNames, 60, 147, 15, 7, 3, 16765812);
        graphics.drawString(player.stats[0] + "~" + player.stats[1], 171, 54, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(String.valueOf(player.hp) + "/" + String.valueOf(player.maxHp), 171, 69, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(String.valueOf(player.mp) + "/" + String.valueOf(player.maxMp), 171, 84, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < 3; i++) {
            graphics.drawString(String.valueOf(player.stats[4 + i]), 171, 99 + i * 15, Graphics.TOP | Graphics.RIGHT);
            // Rows 7 to 9 show the current value over level + 1 + stats[21 + i].
            graphics.drawString(player.stats[7 + i] + "/" + (player.level + 1 + player.stats[21 + i]), 171, 147 + i * 15, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.drawString("\u7b49\u7ea7", 6, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(player.level), 52, 20, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString("\u7ecf\u9a8c", 60, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(player.exp + "/" + player.nextLevelExp, 171, 20, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Shows a 3-by-3 skill grid taken from the 5-by-5 table Player2.skillLayout: even rows and
     * columns hold skill kinds, odd places hold link values drawn as connector frames. Cursor c
     * maps to layout index c / 3 * 10 + c % 3 * 2, so c 4 gives 12, the center. Right-hand values
     * come from skillTable and the player's skill methods for that kind.
     */
    private void drawElementPage() {
        graphics.drawLine(screenWidth - 5 - 48, 2, screenWidth - 5 - 48, 139);
        graphics.drawLine(screenWidth - 5 - 48, 25, screenWidth - 2, 25);
        graphics.drawLine(2, 140, screenWidth - 2, 140);
        byte kind = Player2.skillLayout[cursors[subPage] / 3 * 10 + cursors[subPage] % 3 * 2];
        drawTextSegment(9, 144, titleText, kind, 3, 16749043);
        drawTextSegment(screenWidth - 2 - 48, 28, shopText, 0, 4, 16765812);
        drawTextSegment(screenWidth - 2 - 48, 56, shopText, 1, 4, 16765812);
        drawTextSegment(screenWidth - 2 - 48, 84, shopText, Player2.skillTable[3][kind], 4, 16765812);
        drawTextSegment(screenWidth - 2 - 48, 112, shopText, Player2.skillTable[4][kind], 4, 16765812);
        drawWrappedText(unitNames, 9, 144 + lineHeight + 4, 14, kind, 1, 16765812);
        graphics.drawString("\u52a0\u70b9", screenWidth - 2 - 48, 12, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16749043);
        graphics.drawString(String.valueOf(player.skillPoints), screenWidth - 4, 13, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(String.valueOf(player.skillPower(kind)), screenWidth - 4, 42, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(String.valueOf(player.skillCost(kind)), screenWidth - 4, 70, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(String.valueOf(player.skillRange(kind)), screenWidth - 4, 98, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(String.valueOf(player.skillDuration(kind)), screenWidth - 4, 126, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(16777215);
        drawOutlinedText(graphics, "\u51b0", 19, 10, 0, 11861798, Graphics.TOP | Graphics.LEFT, 24, 12);
        drawOutlinedText(graphics, "\u529b", 59, 10, 0, 11861798, Graphics.TOP | Graphics.LEFT, 24, 12);
        drawOutlinedText(graphics, "\u706b", 99, 10, 0, 11861798, Graphics.TOP | Graphics.LEFT, 24, 12);
        for (int row = 0; row < 5; row += 2) {
            for (int col = 0; col < 5; col += 2) {
                graphics.setClip(13 + col * 20, 29 + row * 20, 20, 20);
                graphics.setColor(8421376);
                graphics.drawRect(13 + col * 20, 29 + row * 20, 19, 19);
                // A kind is locked while player.level is below skillTable[0][kind]; locked kinds
                // use colors[3], others colors[kind / 3].
                if (player.level < Player2.skillTable[0][Player2.skillLayout[row * 5 + col]]) {
                    graphics.setColor(colors[3]);
                } else {
                    graphics.setColor(colors[Player2.skillLayout[row * 5 + col] / 3]);
                }
                graphics.fillRect(14 + col * 20, 30 + row * 20, 18, 18);
                spriteSheet.drawFrame(graphics, 13 + col * 20, 28 + row * 20, 8 + Player2.skillLayout[row * 5 + col], 0, 0);
                graphics.setColor(7733247);
                graphics.drawString(String.valueOf(player.skillLevels[Player2.skillLayout[row * 5 + col]]), 34 + col * 20, 60 + row * 20, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Odd columns of grid rows link horizontally: positive values draw frame 3, negative
            // ones frame 3 with bit 31 set, zero nothing.
            for (int col = 1; col < 5; col += 2) {
                if (Player2.skillLayout[row * 5 + col] > 0) {
                    spriteSheet.drawFrame(graphics, 21 + col * 20, 38 + row * 20, 3, 0, 0);
                } else if (Player2.skillLayout[row * 5 + col] < 0) {
                    spriteSheet.drawFrame(graphics, 28 + col * 20, 38 + row * 20, -2147483645, 0, 0);
                }
            }
        }
        // Odd rows link vertically with frame 22 where the value is positive.
        for (int row = 1; row < 5; row += 2) {
            for (int col = 0; col < 5; col += 2) {
                if (Player2.skillLayout[row * 5 + col] > 0) {
                    spriteSheet.drawFrame(graphics, 20 + col * 20, 35 + row * 20, 22, 0, 0);
                }
            }
        }
        // The cursor box stays steady unless a point is available and the skill unlocked, in which
        // case it shows on 3 frames of 5.
        if (player.skillPoints <= 0 || player.level < Player2.skillTable[0][Player2.skillLayout[cursors[subPage] / 3 * 10 + cursors[subPage] % 3 * 2]] || frameCounter % 5 <= 2) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16776960);
            graphics.drawRect(13 + cursors[subPage] % 3 * 40, 28 + cursors[subPage] / 3 * 40, 21, 21);
        }
        if (player.skillPoints > 0) {
            redraw = true;
            if (frameCounter % 5 < 3) {
                graphics.setColor(16711680);
                graphics.drawString(String.valueOf(player.skillPoints), screenWidth - 4, 13, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Paints the current page only when redraw is set, then handles one queued key: 0 means
     * nothing queued and leaves redraw unset, 64 cycles subPages 0 to 2, and any other key goes to
     * handleMenuKey with a repaint on the next frame.
     */
    private void runPageMenu() {
        int key;

        if (redraw) {
            redraw = false;
            drawDialogFrame(subPage < 3, subPage < 3);
            switch (subPage) {
                case 0:
                    drawStatsPage();
                    break;
                case 1:
                    drawLevelPage();
                    break;
                case 2:
                    drawElementPage();
                    break;
                case 3: {
                    drawStatsPage();
                    // Reuses actorCount: 1 when the selected item has no target slot, which hides
                    // the first option row; handleMenuKey reads it to wrap step over the rows that
                    // remain.
                    actorCount = 0;
                    if (player.targetSlot(cursors[0]) < 0) {
                        actorCount = 1;
                    }
                    drawCount = actorCount;
                    while (drawCount < 3) {
                        drawWrappedText(menuLabels, 28, 158 + drawCount * 15, 0, optionRows[cursors[0] / 8][drawCount], 1, step == drawCount ? 3407796 : 16765812);
                        drawCount++;
                    }
                    break;
                }
                case 4:
                    drawShopPage();
                    if (tradeMode) {
                        if (!inPanel) {
                            // Moving to another cell resets the highlighted row once: to 1 for an
                            // empty slot, whose first row is hidden, otherwise to 0.
                            if (lastSelected[0] != cursors[0]) {
                                lastSelected[0] = cursors[0];
                                menuChanged = true;
                            }
                            if (!player.equipment[cursors[0]].visible) {
                                if (menuChanged) {
                                    step = 1;
                                    menuChanged = false;
                                }
                                menuStart = 1;
                            } else {
                                if (menuChanged) {
                                    step = 0;
                                    menuChanged = false;
                                }
                                menuStart = 0;
                            }
                            drawCount = menuStart;
                            while (drawCount < 3) {
                                drawTextLine(optionLabelsB[drawCount], 28, 158 + drawCount * 15, step == drawCount ? 3407796 : 16765812);
                                drawCount++;
                            }
                        } else {
                            if (lastSelected[1] != cursors[4]) {
                                lastSelected[1] = cursors[4];
                                menuChanged = true;
                            }
                            // Buy cells above 9 hide the first row the same way.
                            if (cursors[4] > 9) {
                                if (menuChanged) {
                                    step = 1;
                                    menuChanged = false;
                                }
                                menuStart = 1;
                            } else {
                                if (menuChanged) {
                                    step = 0;
                                    menuChanged = false;
                                }
                                menuStart = 0;
                            }
                            drawCount = menuStart;
                            while (drawCount < 3) {
                                drawTextLine(optionLabelsA[drawCount], 28, 158 + drawCount * 15, step == drawCount ? 3407796 : 16765812);
                                drawCount++;
                            }
                        }
                    }
                    // Icons of the ten buy cells: 0 to 7 from Config.animations[3 + i], 8 and 9
                    // from sprite frames 2 and 18.
                    for (int i = 0; i < 10; i++) {
                        int col = i % 4;
                        int row = i / 4;
                        if (i > 7) {
                            if (i == 8) {
                                spriteSheet.drawFrame(graphics, screenWidth - 91 + col * 24, 38 + row * 24, 2, 0, 0);
                            } else {
                                spriteSheet.drawFrame(graphics, screenWidth - 91 + col * 24, 38 + row * 24, 18, 0, 0);
                            }
                        } else {
                            Config.animations[3 + i].draw(graphics, screenWidth - 88 + col * 24, 43 + row * 24, 0, 0, 0, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        key = pollKey();
        if (key == 0) {
            return;
        }
        redraw = true;
        switch (key) {
            case 64:
                // keyPressed sends 64 only on subPages below 3; the shop page ignores it.
                if (subPage != 4) {
                    subPage++;
                    if (subPage > 2) {
                        subPage = 0;
                        return;
                    }
                }
                break;

            default:
                handleMenuKey(key);
                break;

        }
    }

    /**
     * Reads the spawn point with readInt at offsets 1 and 3, length 2, centers the camera on a
     * point 32 px below it and clamps to the map. The player is then placed 20 px below the spawn
     * point before the map is reset and given its view.
     */
    public final void centerCamera() {
        int viewW = screenWidth << 10;
        int viewH = screenHeight << 10;
        int mapW = map.getWidth();
        int mapH = map.getHeight();
        int maxX = mapW << 10;
        int maxY = mapH << 10;
        player.posX = GameMIDlet.readInt(stage.spawnPoints[player.spawnIndex], 1, 2);
        player.posX <<= 10;
        player.posY = GameMIDlet.readInt(stage.spawnPoints[player.spawnIndex], 3, 2) + 32;
        player.posY <<= 10;
        cameraX = player.posX - viewW / 2;
        cameraY = player.posY - viewH / 2;
        // Upper bound first, then 0, so a map narrower than the screen ends at 0: a 160-px map
        // against 176 px of view gives -16 px, then 0.
        if (cameraX > maxX - viewW) {
            cameraX = maxX - viewW;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY > maxY - viewH) {
            cameraY = maxY - viewH;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        int tx = cameraX >> 10;
        int ty = cameraY >> 10;
        stage.setView(tx, ty);
        player.posX = GameMIDlet.readInt(stage.spawnPoints[player.spawnIndex], 1, 2);
        player.posX <<= 10;
        player.posY = GameMIDlet.readInt(stage.spawnPoints[player.spawnIndex], 3, 2) + 20;
        player.posY <<= 10;
        map.reset();
        map.setView(tx, ty);
    }

    /**
     * Moves the camera by scrollDX and scrollDY, snaps it to the player-centered position when
     * moving would carry it past, then keeps it inside the map; values are fixed point like posX.
     */
    public final void clampCamera() {
        int viewW = screenWidth << 10;
        int viewH = screenHeight << 10;
        int mapW = map.getWidth();
        int mapH = map.getHeight();
        int maxX = mapW << 10;
        int maxY = mapH << 10;
        cameraX += scrollDX;
        cameraY += scrollDY;
        if (scrollDX > 0) {
            // Moving right: once the player is less than half a screen from the camera's left
            // edge, the camera centers on the player.
            if (player.posX - cameraX < viewW / 2) {
                cameraX = player.posX - viewW / 2;
            }
        } else if (scrollDX < 0) {
            if (player.posX - cameraX > viewW / 2) {
                cameraX = player.posX - viewW / 2;
            }
        }
        // The vertical case runs the same check written in terms of cameraY.
        if (scrollDY > 0) {
            if (cameraY > player.posY - viewH / 2) {
                cameraY = player.posY - viewH / 2;
            }
        } else if (scrollDY < 0) {
            if (cameraY < player.posY - viewH / 2) {
                cameraY = player.posY - viewH / 2;
            }
        }
        if (cameraX > maxX - viewW) {
            cameraX = maxX - viewW;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY > maxY - viewH) {
            cameraY = maxY - viewH;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Maps a kind number to the class that handles it; unlisted kinds get a plain GameObject. Kind
     * 0 is the player: it and the helper are created only when missing and then reused, and focus
     * returns to the player on every such call.
     */
    public final GameObject createActor(int kind, InputState input) {
        switch (kind) {
            case 0:
                if (player == null) {
                    player = new Player2(kind, input);
                }
                if (helper == null) {
                    helper = new Helper(100, input);
                }
                focus = player;
                return player;
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 32:
                return new Turret(kind, input);
            case 2:
                return new Item(kind, input);
            case 10:
            case 17:
            case 21:
            case 40:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                return new Gate(kind, input);
            case 12:
            case 15:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 51:
            case 52:
            case 53:
                return new Card(kind, input);
            case 18:
            case 20:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                return new Trap(kind, input);
            case 41:
                return new Switch(kind, input);
            case 42:
                return new Boss(kind, input);
        }
        return new GameObject(kind, input);
    }

    /**
     * One step per paint: 0 allocates buffers and loads font, sprites, sounds and images; 1 to 3
     * each show an image for 1.7 s and free it; 4 waits on the sound dialog; 5 to 8 call
     * Config.loadNext once each with a bar at (step - 4) of 4; 9 loads texts and enemy data and
     * enters the menu.
     */
    public final void runLoadingScreen() {
        switch (step) {
            case 0:
                // Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
                font = Font.getFont(0, 0, 8);
                lineHeight = font.getHeight() + 2;
                GameObject.screen = this;
                pixelBuffer = new short[9152];
                // 100 slots must hold every actor updateWorld collects in one frame.
                actors = new GameObject[100];
                spriteSheet = SpriteSheet.load(19);
                loadSounds();
                graphics.setFont(font);
                images[0] = loadImageResource(30, "/res/sptpng.bin");
                images[1] = loadImageResource(29, "/res/sptpng.bin");
                images[2] = loadImageResource(31, "/res/sptpng.bin");
                images[3] = loadImageResource(32, "/res/sptpng.bin");
                images[4] = loadImageResource(28, "/res/sptpng.bin");
                step++;
                lastTime = System.currentTimeMillis();
                return;
            case 1:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[0], screenWidth / 2, 103, Graphics.HCENTER | Graphics.VCENTER);
                nowTime = System.currentTimeMillis();
                if (nowTime - lastTime > 1700L) {
                    step++;
                    lastTime = System.currentTimeMillis();
                    images[0] = null;
                }
                return;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[1], 12, 12, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[2], 159, 140, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(10135212);
                graphics.drawString("\u793a\u4f8b\u6e38\u620f\u53d1\u884c", screenWidth - 2, 144, Graphics.TOP | Graphics.RIGHT);
                nowTime = System.currentTimeMillis();
                if (nowTime - lastTime > 1700L) {
                    step++;
                    lastTime = System.currentTimeMillis();
                    images[1] = null;
                    images[2] = null;
                }
                return;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[3], screenWidth / 2, 103, Graphics.HCENTER | Graphics.VCENTER);
                nowTime = System.currentTimeMillis();
                if (nowTime - lastTime > 1700L) {
                    step++;
                    lastTime = System.currentTimeMillis();
                    images[3] = null;
                }
                return;
            case 4:
                // Only redraws; keyPressed advances the step on a soft key and sets soundOn.
                drawSoundDialog();
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                drawSplash();
                Config.loadNext(this);
                drawProgressBar(72, screenHeight - 30, step - 4, 4);
                graphics.setColor(16777215);
                step++;
                return;
            case 9:
                titleText = loadTextResource(1, "/res/level.bin");
                hintText = loadTextResource(1, "/res/t.ptx");
                tileNames = loadTextResource(2, "/res/t.ptx");
                Item.skillName = loadTextResource(5, "/res/level.bin");
                shopText = loadTextResource(4, "/res/t.ptx");
                unitNames = loadTextResource(2, "/res/level.bin");
                menuLabels = loadTextResource(6, "/res/level.bin");
                stageTexts = loadTextResource(0, "/res/level.bin");
                Card.enemyData = new byte[15][];
                for (int i = 0; i < 15; i++) {
                    Card.enemyData[i] = GameMIDlet.loadResource("/res/enemy.bin", i);
                }
                scrollDX = 6;
                state = 4;
                // step -1 then ++ leaves the menu cursor on row 0.
                step = -1;
                resetInput();
                step++;
                return;
            default:
                return;
        }
    }

    /**
     * Centered bar: outline and background around width, then a fill of width * progress / total;
     * width 72 with progress 2 of 4 fills 36 px.
     */
    public final void drawProgressBar(int width, int y, int progress, int total) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(9199);
        graphics.drawRect((screenWidth - width) / 2 - 2, y - 2, width + 3, 8);
        graphics.setColor(16777215);
        graphics.fillRect((screenWidth - width) / 2 - 1, y - 1, width + 2, 7);
        graphics.setColor(133);
        graphics.fillRect((screenWidth - width) / 2, y, width * progress / total, 5);
    }

    public final void advanceFlow(int level) {
        switch (step) {
            case 0:
                step = 1;
                return;
            case 1:
                stage = Config.loadLevel(this, level);
                step = 2;
                return;
            case 2:
                map = Config.tileMap;
                centerCamera();
                // Example: a 640 by 960 map gives tileW 80 and tileH 120, capped to 104.
                tileW = map.getWidth() >> 3;
                if (tileW > 88) {
                    tileW = 88;
                }
                tileH = map.getHeight() >> 3;
                if (tileH > 104) {
                    tileH = 104;
                }
                lastTileX = -1;
                lastTileY = -1;
                step = 3;
                return;
            case 3:
                redraw = true;
                messageText = null;
                messageText = getTextLine(stageTexts, 1 + level);
                resetInput();
                player.setMotion(0, 0);
                player.recalc(false);
                state = 10;
                return;
            default:
                return;
        }
    }

    /**
     * Paces repaints: when fewer than frameDelay ms have passed it sleeps a quarter of the rest,
     * then requests a repaint; with 100 ms and 20 ms elapsed it sleeps 20 ms. It does nothing
     * while running is false or a paint is in progress, and ends when thread is null or an
     * exception escapes.
     */
    public final void run() {
        try {
            long lastFrameTime = System.currentTimeMillis();
            while (thread != null) {
                if (!running || painting) {
                    continue;
                }
                long elapsed = System.currentTimeMillis() - lastFrameTime;
                if (elapsed < frameDelay) {
                    Thread.sleep((frameDelay - elapsed) / 4L);
                }
                repaint();
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps MIDP key codes to masks: digits 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54, 53) share masks
     * with device codes -1 to -5, while 48, 49, 51, 55, 57, 42 and 35 get their own bits. -6 and
     * -7 give 4608 and 5120, which both contain 4096, the bit of 48. Unmapped keys give 0.
     */
    private int keyToMask(int key) {
        int mask = 0;
        switch (key) {
            case -7:
                mask = 5120;
                break;
            case -6:
                mask = 4608;
                break;
            case -1:
            case 50:
                mask = 4;
                break;
            case -2:
            case 56:
                mask = 8;
                break;
            case -3:
            case 52:
                mask = 1;
                break;
            case -4:
            case 54:
                mask = 2;
                break;
            case -5:
            case 53:
                mask = 16;
                break;
            case 35:
                mask = 512;
                break;
            case 42:
                mask = 256;
                break;
            case 48:
                mask = 4096;
                break;
            case 49:
                mask = 128;
                break;
            case 51:
                mask = 64;
                break;
            case 55:
                mask = 2048;
                break;
            case 57:
                mask = 1024;
                break;
        }
        return mask;
    }

    /**
     * Soft-key codes become 4608 and 5120 and are handled at once by state rather than queued;
     * every other key updates the held mask and goes through pushKey.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -7:
                key = 5120;
                break;
            case -6:
                key = 4608;
                break;
        }
        // 4608: from gameplay to the menu with the resume row, confirm in the menu, paging (64) on
        // the pages that show a page label, a new saved game in state 15, sound on in the sound
        // dialog.
        if (key == 4608) {
            if (state == 10) {
                resetInput();
                scrollDX = 7;
                step = 6;
                state = 4;
            } else if (state == 4) {
                pushKey(16, false);
            } else if (state == 12 && subPage < 3 || state == 6 && (subPage == 0 || saveSlot >= 0 && subPage == 1)) {
                pushKey(64, false);
            } else if (state == 15) {
                startNewGame();
                // Stores the freshly loaded new-game state over the first record.
                writeSaveSlot(0);
            } else if (state == 1 && step == 4) {
                soundOn = true;
                step++;
            }
        } else if (key == 5120) {
            if (state == 10) {
                subPage = 0;
                cursors[subPage] = 0;
                resetInput();
                redraw = true;
                state = 12;
                step = -1;
            } else if (state == 6 || state == 7 || state == 13 || state == 15) {
                redraw = true;
                state = 4;
            } else if (state == 12 && subPage < 3) {
                redraw = true;
                state = 10;
                resetInput();
                player.recalc(false);
            } else if (state == 1 && step == 4) {
                soundOn = false;
                step++;
            } else if (state == 12 && subPage == 4) {
                player.setMotion(0, 0);
                if (helper.visible) {
                    focus = helper;
                } else {
                    focus = player;
                }
                resetInput();
                state = 10;
                tradeMode = false;
            }
        } else {
            int mask = keyToMask(key);
            keysPrev = keysHeld;
            keysHeld |= mask;
            pushKey(mask, false);
        }
    }

    /**
     * True on the first call after a mask's bit goes from clear to set. A true result copies
     * keysHeld into keysPrev, which also clears the pending edges of every other key.
     */
    public final boolean wasKeyPressed(int mask) {
        if ((keysHeld & mask) != 0 && (keysPrev & mask) == 0) {
            keysPrev = keysHeld;
            return true;
        }
        return false;
    }

    /**
     * Soft-key masks share bits with 48, 57 and 35, so releasing a soft key clears those bits too.
     */
    public final void keyReleased(int key) {
        int mask = keyToMask(key);
        keysPrev = keysHeld;
        keysHeld &= ~mask;
    }

    /**
     * Empties the queue and both masks; called on state changes that must not react to keys
     * pressed before them.
     */
    public final void resetInput() {
        keyQueueTail = 0;
        keyQueueHead = 0;
        keysHeld = 0;
        keysPrev = 0;
    }

    /**
     * flagged sets bit 31 on the stored value. With two slots: push A into slot 0 (tail 1), push B
     * into slot 1 (tail wraps to 0, equal to head, so head moves to 1); pollKey then returns B and
     * A is lost.
     */
    protected final void pushKey(int key, boolean flagged) {
        if (flagged) {
            keyQueue[keyQueueTail] = key | 0x80000000;
        } else {
            keyQueue[keyQueueTail] = key;
        }
        keyQueueTail++;
        if (keyQueueTail >= keyQueueSize) {
            keyQueueTail = 0;
        }
        // drop the oldest entry when the queue is full
        if (keyQueueTail == keyQueueHead) {
            keyQueueHead++;
            if (keyQueueHead >= keyQueueSize) {
                keyQueueHead = 0;
            }
        }
    }

    /**
     * Returns 0 when empty; a key that keyToMask maps to 0 is queued as 0 and reads like no key.
     */
    protected final int pollKey() {
        if (keyQueueTail == keyQueueHead) {
            return 0;
        }
        int key = keyQueue[keyQueueHead];
        keyQueueHead++;
        if (keyQueueHead == keyQueueSize) {
            keyQueueHead = 0;
        }
        return key;
    }

    /**
     * Applies one key mask to the current state-12 page: 1 and 2 move sideways, 4 and 8
     * vertically, 16 confirms.
     */
    private void handleMenuKey(int key) {
        switch (subPage) {
            case 0:
                switch (key) {
                    // On the stats page the cursor follows a fixed map: 0 and 1 toggle, 2 to 4
                    // rotate, 5 and 7 swap, 6 stays, and backpack cells wrap within their row of
                    // 4. Example: 8 moving left gives (0 + 3) % 4 + 0 + 8 = 11.
                    case 1:
                        if (cursors[subPage] < 2) {
                            cursors[subPage] = (cursors[subPage] + 1) % 2;
                            break;
                        }
                        if (cursors[subPage] < 5) {
                            cursors[subPage] = cursors[subPage] % 3 + 2;
                            break;
                        }
                        if (cursors[subPage] == 5) {
                            cursors[subPage] = 7;
                            break;
                        }
                        if (cursors[subPage] == 7) {
                            cursors[subPage] = 5;
                            break;
                        }
                        if (cursors[subPage] != 6) {
                            cursors[subPage] = ((cursors[subPage] - 8) % 4 + 3) % 4 + (cursors[subPage] - 8) / 4 * 4 + 8;
                        }
                        break;
                    case 2:
                        if (cursors[subPage] < 2) {
                            cursors[subPage] = (cursors[subPage] + 1) % 2;
                            break;
                        }
                        if (cursors[subPage] < 5) {
                            cursors[subPage] = (cursors[subPage] - 1) % 3 + 2;
                            break;
                        }
                        if (cursors[subPage] == 5) {
                            cursors[subPage] = 7;
                            break;
                        }
                        if (cursors[subPage] == 7) {
                            cursors[subPage] = 5;
                            break;
                        }
                        if (cursors[subPage] != 6) {
                            cursors[subPage] = ((cursors[subPage] - 8) % 4 + 1) % 4 + (cursors[subPage] - 8) / 4 * 4 + 8;
                        }
                        break;
                    // Up: 0 or 1 goes to 12, the lower backpack row moves up 4, 5 or 7 go to 6, 6
                    // to 2, the upper backpack row (8 to 11) to 5, and 2 to 4 to 0.
                    case 4:
                        if (cursors[subPage] < 2) {
                            cursors[subPage] = 12;
                            break;
                        }
                        if (cursors[subPage] > 11) {
                            cursors[subPage] -= 4;
                            break;
                        }
                        if (cursors[subPage] != 5 && cursors[subPage] != 7) {
                            if (cursors[subPage] == 6) {
                                cursors[subPage] = 2;
                                break;
                            }
                            if (cursors[subPage] > 7) {
                                cursors[subPage] = 5;
                                break;
                            }
                            cursors[subPage] = 0;
                            break;
                        }
                        cursors[subPage] = 6;
                        break;
                    // Down: 0 or 1 to 2, 2 to 4 to 6, 6 to 5, 5 or 7 to 8, the upper backpack row
                    // down 4, the lower row (12 to 15) to 0.
                    case 8:
                        if (cursors[subPage] < 2) {
                            cursors[subPage] = 2;
                            break;
                        }
                        if (cursors[subPage] < 5) {
                            cursors[subPage] = 6;
                            break;
                        }
                        if (cursors[subPage] == 6) {
                            cursors[subPage] = 5;
                            break;
                        }
                        if (cursors[subPage] != 5 && cursors[subPage] != 7) {
                            if (cursors[subPage] < 12) {
                                cursors[subPage] += 4;
                                break;
                            }
                            cursors[subPage] = 0;
                            break;
                        }
                        cursors[subPage] = 8;
                        break;
                    // Confirm on a visible item opens the option rows (subPage 3), starting on row
                    // 1 when it has no target slot.
                    case 16:
                        if (player.equipment[cursors[0]].visible) {
                            step = 0;
                            if (player.targetSlot(cursors[0]) < 0) {
                                step = 1;
                            }
                            subPage = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // With points to spend, up and down wrap over the 4 rows and confirm adds one to
                // stats[10 + row] and spends a point; without points the page ignores keys.
                if (player.statPoints > 0) {
                    switch (key) {
                        case 4:
                            cursors[subPage] = (cursors[subPage] + 3) % 4;
                            break;
                        case 8:
                            cursors[subPage] = (cursors[subPage] + 1) % 4;
                            break;
                        case 16:
                            player.stats[10 + cursors[subPage]]++;
                            player.recalc(false);
                            player.statPoints--;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                switch (key) {
                    case 1:
                        cursors[subPage]--;
                        break;
                    case 2:
                        cursors[subPage]++;
                        break;
                    case 4:
                        cursors[subPage] -= 3;
                        break;
                    case 8:
                        cursors[subPage] += 3;
                        break;
                    case 16:
                        // Raises a skill only with a point to spend and the level requirement met.
                        if (player.skillPoints > 0 && player.level >= Player2.skillTable[0][Player2.skillLayout[cursors[subPage] / 3 * 10 + cursors[subPage] % 3 * 2]]) {
                            player.skillLevels[Player2.skillLayout[cursors[subPage] / 3 * 10 + cursors[subPage] % 3 * 2]]++;
                            player.skillPoints--;
                            player.recalc(false);
                        }
                        break;
                    default:
                        break;
                }
                // Wraps the cursor over all 9 cells, not per row: 0 moving left gives -1, then 8;
                // 1 moving up gives -2, then 7.
                cursors[subPage] = (9 + cursors[subPage]) % 9;
                return;
            case 3:
                switch (key) {
                    case 4:
                        // With three rows, step wraps over 0 to 2; with the first hidden, (step -
                        // 2 + 2) % 2 + 1 toggles between 1 and 2.
                        if (actorCount == 0) {
                            step = (step - 1 + 3) % 3;
                            break;
                        }
                        if (actorCount == 1) {
                            step = (step - 2 + 2) % 2 + 1;
                        }
                        break;
                    case 8:
                        if (actorCount == 0) {
                            step = (step + 1 + 3) % 3;
                            break;
                        }
                        if (actorCount == 1) {
                            step = (step + 2) % 2 + 1;
                        }
                        break;
                    case 16:
                        switch (step) {
                            // Row 0 moves the item into its target slot. A backpack item (above 7)
                            // first saves the target's content in swapSlot and, if that was a
                            // visible item, puts it back where the moved item was; otherwise the
                            // source slot is emptied.
                            case 0:
                                if (cursors[0] > 7) {
                                    player.swapSlot.copyFrom(player.equipment[player.targetSlot(cursors[0])]);
                                }
                                player.equipment[player.targetSlot(cursors[0])].copyFrom(player.equipment[cursors[0]]);
                                if (cursors[0] > 7 && player.swapSlot.visible) {
                                    player.equipment[cursors[0]].copyFrom(player.swapSlot);
                                    break;
                                }
                                player.equipment[cursors[0]].visible = false;
                                break;
                            // Row 1 empties the slot and row 2 changes nothing; all rows then
                            // recalc the player and return to subPage 0.
                            case 1:
                                player.equipment[cursors[0]].visible = false;
                                break;
                            default:
                                break;
                        }
                        player.recalc(false);
                        subPage = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case 1:
                        // Outside trade mode, sideways keys walk cells 0 to 19 one at a time,
                        // clamped at both ends; crossing 12 switches inPanel and keeps cursors[0]
                        // at cursors[4] - 4.
                        if (!tradeMode) {
                            cursors[4]--;
                            if (cursors[4] < 0) {
                                cursors[4] = 0;
                            }
                            if (cursors[4] < 12) {
                                inPanel = true;
                                return;
                            }
                            if (cursors[4] > 11) {
                                inPanel = false;
                                cursors[0] = cursors[4] - 4;
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (!tradeMode) {
                            cursors[4]++;
                            if (cursors[4] > 19) {
                                cursors[4] = 19;
                            }
                            if (cursors[4] > 11) {
                                inPanel = false;
                                cursors[0] = cursors[4] - 4;
                            }
                        }
                        break;
                    case 4:
                        if (!tradeMode) {
                            // Up and down move a row of 4 within 0 to 19; in trade mode they move
                            // step instead, over 0 to 2 or 1 to 2 depending on menuStart.
                            if (cursors[4] >= 4 && cursors[4] < 20) {
                                cursors[4] -= 4;
                                if (cursors[4] < 12) {
                                    inPanel = true;
                                    return;
                                }
                            }
                            break;
                        }
                        if (menuStart == 0) {
                            step = (step - 1 + 3) % 3;
                            return;
                        }
                        if (menuStart == 1) {
                            step = (step - 2 + 2) % 2 + 1;
                            return;
                        }
                        break;
                    case 8:
                        if (!tradeMode) {
                            if (cursors[4] >= 0 && cursors[4] < 16) {
                                cursors[4] += 4;
                                if (cursors[4] > 11) {
                                    inPanel = false;
                                    cursors[0] = cursors[4] - 4;
                                    return;
                                }
                            }
                            break;
                        }
                        if (menuStart == 0) {
                            step = (step + 1 + 3) % 3;
                            return;
                        }
                        if (menuStart == 1) {
                            step = (step + 2) % 2 + 1;
                            return;
                        }
                        break;
                    case 16:
                        if (tradeMode) {
                            switch (step) {
                                case 0:
                                    if (inPanel) {
                                        // Buying needs enough in inventory[0]; the scan runs from
                                        // slot 15 down to 8, so the highest-numbered free slot
                                        // takes the unit, and the price is charged only when a
                                        // slot is found.
                                        if (cursors[4] >= 0 && cursors[4] < 8 && player.inventory[0] >= units[cursors[4]].price) {
                                            // put the bought unit into the first free backpack slot
                                            for (int slot = 15; slot > 7; slot--) {
                                                if (!player.equipment[slot].visible) {
                                                    player.equipment[slot].copyFrom(units[cursors[4]]);
                                                    player.inventory[0] -= units[cursors[4]].price;
                                                    break;
                                                }
                                            }
                                        } else if (player.inventory[0] >= 10 && cursors[4] >= 8 && cursors[4] < 10 && !player.addConsumable(cursors[4] - 7, 1)) {
                                            player.inventory[0] -= 10;
                                        }
                                    } else {
                                        // Selling credits a quarter of the price, empties the slot
                                        // and moves to the next sell cell, wrapping from 19 to 12.
                                        if (cursors[4] > 11) {
                                            cursors[0] = cursors[4] - 4;
                                        }
                                        player.inventory[0] += player.equipment[cursors[0]].price / 4;
                                        player.equipment[cursors[0]].visible = false;
                                        cursors[4]++;
                                        if (cursors[4] > 19) {
                                            cursors[4] = 12;
                                        }
                                        if (cursors[4] > 11) {
                                            cursors[0] = cursors[4] - 4;
                                        }
                                    }
                                    // Every confirm leaves trade mode; row 2 also returns to
                                    // gameplay with focus on the helper when it is visible.
                                    tradeMode = false;
                                    player.recalc(false);
                                    break;
                                case 1:
                                    tradeMode = false;
                                    break;
                                case 2:
                                    player.setMotion(0, 0);
                                    if (helper.visible) {
                                        focus = helper;
                                    } else {
                                        focus = player;
                                    }
                                    resetInput();
                                    state = 10;
                                    tradeMode = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Outside trade mode a confirm only enters it.
                        tradeMode = true;
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts player idx only when sound is on and the player exists; if that same player is
     * already in state 400 (started), nothing happens.
     */
    public static final void startSound(int idx, int delay) {
        if (GameScreen.players == null || GameScreen.players[idx] == null) {
            return;
        }
        if (soundOn) {
            if (playingIndex >= 0 && GameScreen.players[playingIndex].getState() == 400 && playingIndex == idx) {
                return;
            }
            playingIndex = idx;
            try {
                GameScreen.players[idx].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the last started player only while it is running; playingIndex keeps its value.
     */
    public static final void stopSound() {
        try {
            if (GameScreen.players == null || playingIndex < 0 || GameScreen.players[playingIndex] == null) {
                return;
            }
            if (playingIndex >= 0 && GameScreen.players[playingIndex].getState() == 400) {
                GameScreen.players[playingIndex].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one MIDI player per entry of sound.bin, realizes it and sets full volume where a
     * VolumeControl exists. A failure leaves that entry null, which startSound checks.
     */
    public static final void loadSounds() {
        for (int i = 0; i < playerCount; i++) {
            try {
                InputStream is = GameMIDlet.openResource("/res/sound.bin", i);
                GameScreen.players[i] = Manager.createPlayer(is, "audio/midi");
                GameScreen.players[i].realize();
                VolumeControl vc = (VolumeControl) ((Controllable) GameScreen.players[i]).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // resource text is stored as 2-byte characters
    public final String loadTextResource(int id, String path) {
        // Each character comes from readInt over 2 bytes, so an odd trailing byte is ignored; a
        // missing resource returns null.
        String result = null;
        byte[] data = GameMIDlet.loadResource(path, id);
        if (data != null) {
            char[] chars = new char[data.length / 2];
            for (int i = 0; i < data.length / 2; i++) {
                chars[i] = (char) GameMIDlet.readInt(data, i * 2, 2);
            }
            result = new String(chars);
            System.gc();
            return result;
        }
        return result;
    }

    public final void drawTextLine(String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTextSegment(int x, int y, String text, int index, int length, int color) {
        graphics.setColor(color);
        graphics.drawString(text.substring(length * index, length * (index + 1)), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draws lineCount lines of a CR/LF separated text, starting at line firstLine
    public final void drawWrappedText(String text, int x, int y, int lineStep, int firstLine, int lineCount, int color) {
        // Each separator counts as two characters, the CR and the one after it. Drawing stops
        // after lineCount lines or at the last line; since the test follows the draw, a lineCount
        // of 0 still draws the first line reached.
        int pos = 0;
        int line = 0;
        graphics.setColor(color);
        int end;
        do {
            end = text.indexOf('\r', pos);
            if (line >= firstLine) {
                if (end == -1) {
                    graphics.drawString(text.substring(pos), x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(text.substring(pos, end), x, y, Graphics.TOP | Graphics.LEFT);
                }
                y += lineStep;
                lineCount--;
            }
            pos = end + 2;
            line++;
        } while (end >= 0 && lineCount > 0);
    }

    /**
     * Builds an image from the bytes of entry resourceId in path.
     */
    public static final Image loadImageResource(int resourceId, String path) {
        byte[] data = GameMIDlet.loadResource(path, resourceId);
        Image img = Image.createImage(data, 0, data.length);
        System.gc();
        return img;
    }

    /**
     * Draws a rounded text box above anchorY, sized by first counting wrapped lines with
     * drawWrappedLines in measure-only mode. The box sits at x 5 for anchors in the left half,
     * else at screenWidth / 2 - 40. With flag it also draws a pointer from the anchor and a 48-px
     * image frame at imgX, imgY labeled with Gate.bossName. Example: 3 lines and anchorY 150 put
     * the box top at 150 - 20 - 36 = 94, 45 px tall.
     */
    public final void drawItemCard(int anchorX, int anchorY, String description, boolean flag, Image itemImage, int imgX, int imgY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        int textX;
        int infoY;
        if (anchorX > screenWidth / 2) {
            textX = screenWidth / 2 - 40;
        } else {
            textX = 5;
        }
        infoY = drawWrappedLines(description, textX + 2, 0, screenWidth / 2 + 23, 12, false);
        if (flag) {
            graphics.setColor(10250586);
            graphics.drawLine(anchorX, anchorY - 12, anchorX + 6, anchorY);
            graphics.drawLine(anchorX + 10, anchorY - 12, anchorX + 6, anchorY);
            graphics.drawLine(textX + 2, anchorY - 12, anchorX + 1, anchorY - 12);
            graphics.drawLine(anchorX + 10, anchorY - 12, textX + screenWidth / 2 + 32, anchorY - 12);
            graphics.setColor(14131332);
            graphics.drawLine(anchorX, anchorY - 12, anchorX + 6, anchorY);
            graphics.drawLine(anchorX + 10, anchorY - 12, anchorX + 6, anchorY);
            graphics.drawLine(textX + 2, anchorY - 12, anchorX + 1, anchorY - 12);
            graphics.drawLine(anchorX + 10, anchorY - 12, textX + screenWidth / 2 + 32, anchorY - 12);
            // Limits the box to the area above the pointer line; drawOutlinedText restores the
            // full clip.
            graphics.setClip(0, 0, screenWidth, anchorY - 12);
        } else {
            graphics.setColor(2232610);
            graphics.fillRoundRect(textX, anchorY - 20 - infoY * 12, screenWidth / 2 + 34, infoY * 12 + 9, 11, 11);
            graphics.setColor(0);
        }
        graphics.setColor(10250586);
        graphics.drawRoundRect(textX, anchorY - 20 - infoY * 12, screenWidth / 2 + 35, infoY * 12 + 8 + 1, 10, 10);
        graphics.setColor(14131332);
        graphics.drawRoundRect(textX - 1, anchorY - 20 - infoY * 12 - 1, screenWidth / 2 + 35 + 2, infoY * 12 + 8 + 2, 10, 10);
        drawOutlinedText(graphics, description, textX + 2, anchorY - 16 - infoY * 12 - 2, 10354908, 4653055, Graphics.TOP | Graphics.LEFT, screenWidth / 2 + 23, 13);
        if (flag) {
            graphics.setClip(imgX, imgY, 48, 48);
            graphics.drawImage(itemImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            spriteSheet.drawFrame(graphics, imgX - 1, imgY - 1, 6, 0, 0);
            spriteSheet.drawFrame(graphics, imgX + 33, imgY - 1, 20, 0, 0);
            spriteSheet.drawFrame(graphics, imgX - 1, imgY + 33, 19, 0, 0);
            spriteSheet.drawFrame(graphics, imgX + 33, imgY + 33, 21, 0, 0);
            graphics.setColor(10250586);
            graphics.drawRoundRect(imgX - 1, imgY - 1, 48, 70, 5, 5);
            graphics.drawLine(imgX - 1, imgY + 48, imgX + 47, imgY + 48);
            graphics.setColor(14131332);
            graphics.drawRoundRect(imgX - 2, imgY - 2, 50, 72, 5, 5);
            graphics.drawLine(imgX - 1, imgY + 49, imgX + 47, imgY + 49);
            drawOutlinedText(graphics, Gate.bossName, imgX, imgY + 52, 10354908, 4653055, Graphics.TOP | Graphics.LEFT, screenWidth / 2 + 23, 12);
        }
    }

    // draws text wrapped to maxWidth with a one-pixel outline in shadowColor
    public final void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int textColor, int anchor, int maxWidth, int lineStep) {
        // Characters are measured one more at a time from idx; when the measured width reaches
        // maxWidth the line ends there, so each line holds at least one character. Each line is
        // drawn eight times at the surrounding offsets, then once in textColor. The clip is reset
        // to the full screen first.
        g.setClip(0, 0, screenWidth, screenHeight);
        int idx = 0;
        while (idx < text.length()) {
            int count = x;
            int j = idx + 1;
            while (count < x + maxWidth) {
                if (j >= text.length()) {
                    break;
                }
                count = x + font.substringWidth(text, idx, j - idx);
                j++;
            }
            if (count >= x + maxWidth) {
                j--;
            }
            g.setColor(shadowColor);
            g.drawSubstring(text, idx, j - idx, x, y - 1, anchor);
            g.drawSubstring(text, idx, j - idx, x + 1, y - 1, anchor);
            g.drawSubstring(text, idx, j - idx, x + 1, y + 1, anchor);
            g.drawSubstring(text, idx, j - idx, x, y + 1, anchor);
            g.drawSubstring(text, idx, j - idx, x - 1, y + 1, anchor);
            g.drawSubstring(text, idx, j - idx, x - 1, y, anchor);
            g.drawSubstring(text, idx, j - idx, x - 1, y - 1, anchor);
            g.drawSubstring(text, idx, j - idx, x + 1, y, anchor);
            g.setColor(textColor);
            g.drawSubstring(text, idx, j - idx, x, y, anchor);
            idx = j;
            y += lineStep;
        }
    }

    // wraps text to maxWidth, optionally draws it, and returns the number of lines
    public final int drawWrappedLines(String text, int x, int y, int maxWidth, int lineStep, boolean flag) {
        // Each line stops before the character whose addition makes the width reach maxWidth. With
        // flag false nothing is drawn and only the count matters, as in drawItemCard.
        int idx = 0;
        int lines = 0;
        while (idx < text.length()) {
            int width = x;
            int j;
            for (j = idx + 1; width < x + maxWidth && j < text.length(); j++) {
                if ((width = x + font.substringWidth(text, idx, j - idx)) >= x + maxWidth) {
                    j--;
                    break;
                }
            }
            if (flag) {
                graphics.drawSubstring(text, idx, j - idx, x, y, Graphics.TOP | Graphics.LEFT);
            }
            idx = j;
            y += lineStep;
            lines++;
        }
        return lines;
    }

    // returns line number index of a CR/LF separated text, or null
    public final String getTextLine(String text, int index) {
        // Splits lines like drawWrappedText, counting each separator as two characters; index 0
        // returns the text up to the first CR.
        int pos = 0;
        int line = 0;
        int end;
        do {
            end = text.indexOf('\r', pos);
            if (line == index) {
                if (end == -1) {
                    return text.substring(pos);
                }
                return text.substring(pos, end);
            }
            pos = end + 2;
            line++;
        } while (end >= 0);
        return null;
    }
}
