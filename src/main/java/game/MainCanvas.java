/*
 * Runs a complete handset game on one full-screen canvas. The constructor starts a thread whose
 * run loop keeps requesting repaints, and paint dispatches each frame on mapstate to one of these:
 * the loading sequence, the main menu, stage loading, in-game update and drawing, the pause
 * submenus and shop, or several prompt screens. Key events become bit masks queued in a small ring
 * buffer that the active screen drains with nextKey, while the two soft keys switch screens
 * directly inside keyPressed. scenestate, submenu, totalobj, objcount and camDX are shared by all
 * screens and mean different things in each, so a screen change must set them before the next
 * paint. The draw helpers all draw through the static g and dg that paint assigns, and progress is
 * kept in the record store "MK" by saveGame and loadGame.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Screen size in pixels for all layout code. The panel screens centre a 205-pixel-tall layout
	 * with (h - 205) / 2, so with h = 320 every panel y offset gets 57 added.
	 */
	public static int w = 240;
	public static int h = 320;
	/**
	 * Text row height: the small system font's height plus 2, set in the first loading step. It is
	 * 0 until then, and every text layout and the menu row spacing depend on it.
	 */
	public static int line_h;
	/**
	 * Fill colours of the skill cells in drawSkills. An unlocked skill uses entry skill / 3, so
	 * skills 0..2 take entry 0, 3..5 entry 1, and so on. Entry 3 marks a skill whose level
	 * requirement the player has not reached.
	 */
	public static final int[] colorTable = {8388736, 12582912, 192, 8421504};
	/**
	 * Ten x, y cell origins, shifted by +58 in x and by (h - 205) / 2 in y when drawn. Entries
	 * 0..7 are the single equipment cells that cursor values 0..7 select, entry 8 is the top-left
	 * of the 4 x 2 inventory grid, and entry 9 the top-left of the 4 x 3 shop grid.
	 */
	public static final int[][] submenuPositionTable = {{111, 6}, {139, 8}, {81, 38}, {111, 38}, {141, 38}, {93, 95}, {111, 66},
			{125, 95}, {75, 125}, {75, 30}};
	/**
	 * One short per minimap pixel in the 4444 ARGB format that drawminimap hands to drawPixels.
	 * The 9152 entries allocated during loading are 88 x 104, the largest minimapW x minimapH that
	 * loadStage allows.
	 */
	public static short[] minimapPixels;
	public static GameMIDlet midlet;
	public static Graphics g;
	public static DirectGraphics dg;
	/**
	 * Sprite sheet of interface pieces, painted by frame index at panel corners, beside the item
	 * counts, on the HUD and in the skill cells. It is created in the first loading step.
	 */
	private Entity uiSprite;
	/**
	 * Per-frame sprite list with 100 slots, rebuilt by each updateGame. Entries below objcount are
	 * the effect and persistent sprites that the formation and attack code cast to Enemy2 and
	 * Unit, and drawGame nulls each entry once it has painted it.
	 */
	public Sprite2[] all;
	/**
	 * Number of filled entries in all during play. In the item-action submenu it is reused as 1
	 * when the first action line is hidden and 0 otherwise.
	 */
	public int totalobj;
	/**
	 * Boundary in all between the target sprites and the rest during play. The submenu drawing
	 * also uses it as a loop counter over option lines.
	 */
	public int objcount;
	/**
	 * Sub-step or cursor of the current mapstate: the loading step, the stage-loading step, the
	 * main-menu row, the frame count of the flash screens, or the selected option line in the
	 * item-action and shop lists.
	 */
	public int scenestate;
	/**
	 * Current stage index, read through Sprite2.world, which the first loading step points at this
	 * canvas. Mapstate 5 picks the tile set from it and mapstate 2 loads it.
	 */
	public int stage;
	/**
	 * Screens in mapstate 6, 7, 12, 13 and 15 draw only while this is true and clear it before
	 * drawing. Any change to their content must set it again.
	 */
	public boolean redraw;
	/**
	 * Page of the open submenu. In mapstate 12, 0 is equipment, 1 stats, 2 skills, 3 the action
	 * list for the selected item and 4 the shop. In mapstate 6 and 7 it counts text pages.
	 */
	public int submenu;
	/**
	 * Cursor per submenu page: menusel[0] is the equipment or inventory cell 0..15, menusel[1] the
	 * stat row 0..3, menusel[2] the skill cell 0..8 and menusel[4] the shop cell 0..19.
	 */
	public int[] menusel = {0, 0, 0, 0, 0};
	public TileMap2 map;
	public TileMap world;
	// camera position in 22.10 fixed point
	public int camX;
	/**
	 * Vertical camera position in the same 22.10 fixed point as camX. camera and initCamera keep
	 * it within 0 up to map height minus screen height.
	 */
	public int camY;
	public int camDX;
	public int camDY;
	/**
	 * The single player sprite, created by createSprite(0) and kept across stages. Its x and y are
	 * 22.10 fixed point, while tileX and tileY are compared with pixel positions.
	 */
	public Player2 player;
	/**
	 * Created together with the player by createSprite(0) and dropped by releaseStage(true). It
	 * joins all while visible, and when it is the focus its position and children anchor the
	 * formation grid.
	 */
	public Squad squad;
	/**
	 * Unit whose position anchors the enemy formation grid: type 0 means the player, any other
	 * type the squad. Leaving the shop sets it to the squad when that is visible.
	 */
	public Unit focus;
	/**
	 * Screen selector read by paint: 1 loading, 2 stage loading, 3 return to menu, 4 main menu, 5
	 * tile-set choice before a stage, 6 and 7 text pages, 8 and 18 timed flash screens, 10 play,
	 * 12 pause submenus, 13 the notice shown when no save exists, 15 the overwrite prompt.
	 */
	public int mapstate;
	/**
	 * Snapshot of keyboard taken on every press and release, so isKeyTapped can see a bit that has
	 * just gone from clear to set.
	 */
	public int oldkey;
	/**
	 * Bit mask of keys held now, made of parseKey values. clearKeys zeroes it together with the
	 * queue.
	 */
	public int keyboard;
	/**
	 * When set, drawGame overlays the minimap and the stage name.
	 */
	public boolean showMap;
	/**
	 * When set, drawGame overlays the story line selected by player.plotStep.
	 */
	public boolean showMessage;
	/**
	 * Target frame length in milliseconds for run.
	 */
	protected long frameTime = 100L;
	protected Thread thread;
	protected boolean isRunning;
	/**
	 * True for the whole of paint, so run does not call repaint while a frame is still drawing. It
	 * is volatile because paint and run execute on different threads.
	 */
	protected volatile boolean isPainting;
	/**
	 * Five loading and menu images. Slots 0..3 are splash images freed after their step, and slot
	 * 4 is the menu logo. Slot 0 is also reused by the mapstate 18 screen.
	 */
	public Image[] images;
	/**
	 * Fixed-width skill name table, three characters per skill, read with drawField.
	 */
	public String skillNames;
	public String itemNames;
	public String statLabels;
	public String skillLabels;
	/**
	 * One CR LF separated description line per skill, picked by skill id in drawSkills.
	 */
	public String skillDescriptions;
	public String menuText;
	public String stageNames;
	public String stageName;
	/**
	 * Scratch string for the current menu row. In mapstate 6 and 7 it holds the multi-line page
	 * text, which loadGame(2) replaces with the export code text.
	 */
	public String strTxt;
	Font font;
	/**
	 * Whether music is on. It is chosen at the sound prompt, toggled from the menu, restored from
	 * save byte 113 by loadGame(1) and forced off by hideNotify.
	 */
	public static boolean sound;
	/**
	 * Record id of the 41-byte export record, or -1 until loadGame finds one or saveGame(2) adds
	 * it. It also decides whether the second text page offers a page button.
	 */
	public int exportRecordId;
	/**
	 * Gate sprite whose dialog drawGame shows while its mode is 0. Mapstate 2 resets and drops it
	 * before loading a stage.
	 */
	public static TaskGate task;
	protected RecordStore recordStore = null;
	protected RecordEnumeration recordEnum = null;
	/**
	 * Frames painted since start. Blinking effects test it modulo 2, 3 and 5.
	 */
	public long frameCount;
	/**
	 * Pixel centre of the formation grid, taken from the player or the squad in updateGame.
	 */
	int formationX;
	int formationY;
	/**
	 * Nine formation slots: slot row * 3 + col holds the enemy that claimed that place around the
	 * centre.
	 */
	Enemy2[] formationSlots;
	/**
	 * One ARGB colour repeated 1760 times. drawShade blits it in bands, so an area up to 1760
	 * pixels wide can be shaded without a full-size buffer.
	 */
	private static int[] shadeBuffer = new int[1760];
	/**
	 * Equipment offered in shop cells 0..7, filled by rollShopItem and copied into the inventory
	 * on purchase.
	 */
	public Equipment[] shopItems;
	/**
	 * True while the buy or sell option list is open. Up and down then move through the options
	 * instead of the cells.
	 */
	public static boolean shopOpen;
	/**
	 * Origin of the map window the minimap buffer was last built for. -1 forces a rebuild.
	 */
	int minimapCacheX;
	int minimapCacheY;
	/**
	 * Minimap size in pixels: map size / 8, capped at 88 x 104.
	 */
	int minimapW;
	int minimapH;
	/**
	 * Action-list rows of menuText line numbers, chosen by menusel[0] / 8: cells 0..7 use row 0
	 * and inventory cells 8..15 use row 1.
	 */
	private int[][] itemActions = {{7, 8, 9}, {6, 8, 9}, {10, 11, 9}};
	/**
	 * Labels of the buy list: option 0 buys, 1 closes the list and 2 leaves the shop, as handled
	 * in handleSubmenuKey.
	 */
	private String[] buyOptions = {"\u8d2d\u4e70", "\u53d6\u6d88", "\u9000\u51fa"};
	/**
	 * Labels of the sell list, with options 0, 1 and 2 handled the same way as the buy list.
	 */
	private String[] sellOptions = {"\u51fa\u552e", "\u53d6\u6d88", "\u9000\u51fa"};
	/**
	 * Set when the shop cursor moved since the option list was last drawn, so the list selects its
	 * default option again.
	 */
	boolean shopSelChanged;
	/**
	 * Sell and buy cursor values from the last drawn option list, compared with menusel[0] and
	 * menusel[4] to set shopSelChanged.
	 */
	public static int[] lastShopSel = {0, 0};
	/**
	 * Start time of the current splash step. Each splash stays until more than 1700 ms have
	 * passed.
	 */
	public long stime;
	public long ntime;
	/**
	 * With 2 slots the queue holds one pending key, so a second press before the screen reads the
	 * first one replaces it.
	 */
	public static int keyQueueSize = 2;
	// ring buffer of pressed keys
	protected static int[] keys = new int[keyQueueSize];
	/**
	 * Write and read positions in keys. Equal positions mean the queue is empty.
	 */
	protected static int keyWriteIndex;
	protected static int keyReadIndex = 0;
	/**
	 * First selectable line of the shop option list. 1 hides option 0 when the cell has nothing to
	 * buy or sell.
	 */
	public int shopOptionStart;
	/**
	 * Number of MIDI players loaded by loadSounds.
	 */
	public static int soundCount;
	public static Player[] soundPlayers;
	/**
	 * Index of the last player started, or -1 before any.
	 */
	public static int playIdx;
	/**
	 * Dialog portraits: index TaskGate.bossTier for gate speakers and index 7 for the player.
	 */
	public static Image[] faceImages;
	/**
	 * Set by updateGame when placeUnit succeeds. drawGame consumes it and spawns a type 11 actor
	 * next to the player.
	 */
	public static boolean pendingSpawn;
	/**
	 * True while the shop cursor is on a shop cell 0..11 rather than an inventory cell 12..19.
	 */
	public static boolean buyMode;

	static {
		keyWriteIndex = 0;
		soundCount = 2;
		soundPlayers = new Player[soundCount];
		// With -1, stopSound returns at once until the first playSound.
		playIdx = -1;
		faceImages = new Image[8];
	}

	/**
	 * Starts the frame thread right away with mapstate 1 and scenestate 0. The first paint
	 * therefore runs the first loading step, which creates the font, sprite list and images the
	 * other screens need.
	 */
	public MainCanvas(GameMIDlet nextMidlet) {
		midlet = nextMidlet;
		mapstate = 1;
		scenestate = 0;
		images = new Image[5];
		isRunning = true;
		isPainting = false;
		exportRecordId = -1;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Drops the current TileMap. With full it also resets and drops the squad and clears the 15
	 * enemy stat rows. After a full release, createSprite(0) must run again before play, since it
	 * creates a squad only when squad is null.
	 */
	public final void releaseStage(boolean full) {
		if (world != null) {
			world.release(full);
			world = null;
		}
		if (full) {
			squad.reset();
			squad = null;
			for (int i = 0; i < 15; i++) {
				Enemy2.statRows[i] = null;
			}
			Enemy2.statRows = null;
			return;
		}
	}

	/**
	 * Loads chunk 0 of new.bin as a fresh player state. Mapstate 5 makes the next paint pick the
	 * tile set and then load stage Sprite2.world.stage.
	 */
	public final void startNewGame() {
		scenestate = 0;
		mapstate = 5;
		byte[] data = GameMIDlet.loadResourceChunk("/res/new.bin", 0);
		player.load(data);
	}

	// encodes the value as octal digits, inserting two marker bits after the second digit
	public final char[] toOctalChars(long value, int digits) {
		// Digits come out least significant first. For value 0 and 4 digits: i 0 gives '0', i 1
		// gives '0' and then value becomes 0 << 2 | 2 = 2, i 2 gives '2' and i 3 gives '0', so the
		// result is "0020".
		char[] chars = new char[digits];
		for (int i = 0; i < digits; i++) {
			chars[i] = (char) (48L + (value & 7L));
			value >>= 3;
			if (i == 1) {
				value = value << 2 | 2L;
			}
		}
		return chars;
	}

	/**
	 * State 0 continues from the menu into the saved stage, state 1 restores only the player and
	 * the sound flag, and state 2 or above turns the export record into text in strTxt. An
	 * exception returns silently.
	 */
	public final void loadGame(int state) {
		try {
			recordStore = RecordStore.openRecordStore("MK", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			if (state >= 2) {
				// Needs exportRecordId from an earlier loadGame or saveGame(2). With -1, getRecord
				// throws and strTxt stays unchanged.
				byte[] record = recordStore.getRecord(exportRecordId);
				strTxt = null;
				strTxt = "\u4e3b\u89d2\u5bc6\u7801: ";
				// The 41-byte export record is one byte of player code followed by eight 5-byte
				// groups. The first becomes 4 octal digits and each group 14, with CR LF between
				// them, so getLine and drawLines see nine lines.
				char[] code = toOctalChars(GameMIDlet.bytesToLong(record, 0, 1), 4);
				strTxt = strTxt + String.valueOf(code);
				for (int s = 0; s < 8; s++) {
					strTxt = strTxt + '\r';
					strTxt = strTxt + '\n';
					strTxt = strTxt + "\u88c5\u5907" + s + ": ";
					char[] equipCode = toOctalChars(GameMIDlet.bytesToLong(record, 1 + 5 * s, 5), 14);
					strTxt = strTxt + String.valueOf(equipCode);
				}
			} else {
				// An empty store switches to the notice of mapstate 13 instead of loading.
				if (!recordEnum.hasNextElement()) {
					mapstate = 13;
					redraw = true;
					recordEnum.destroy();
					recordStore.closeRecordStore();
					recordStore = null;
					return;
				}
				int recordId = recordEnum.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				player.load(record);
				// A saved player with hp 0 is replaced by the new-game data, after the raw record
				// bytes are printed to the console.
				if (player.hp == 0) {
					for (int p = 0; p < record.length; p++) {
						System.out.println(record[p]);
					}
					record = GameMIDlet.loadResourceChunk("/res/new.bin", 0);
					player.load(record);
				}
				// The first enumerated record is the 114-byte save. When a second record exists,
				// its id is kept as the export record that loadGame(2) and saveGame(2) use.
				if (recordEnum.numRecords() == 2) {
					exportRecordId = recordEnum.nextRecordId();
				}
				// Byte 113, the last of the 114-byte save, holds the sound flag and is read only
				// by state 1.
				if (state == 1) {
					sound = record[113] == 1;
				} else if (state == 0) {
					scenestate = 0;
					mapstate = 5;
				}
			}
			recordEnum.destroy();
			recordStore.closeRecordStore();
			recordStore = null;
			return;
		} catch (Exception re) {
			return;
		}
	}

	/**
	 * Slot 0 or 1 writes the 114-byte player state over the first enumerated record, or adds it
	 * when the store is empty. Slot 2 or above writes the 41-byte unit export into exportRecordId,
	 * adding it and remembering the new id when none exists yet. Exceptions are swallowed.
	 */
	public final void saveGame(int slot) {
		try {
			recordStore = RecordStore.openRecordStore("MK", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			if (slot < 2) {
				byte[] data = player.saveState();
				if (recordEnum.hasNextElement()) {
					int recordId = recordEnum.nextRecordId();
					recordStore.setRecord(recordId, data, 0, 114);
				} else {
					recordStore.addRecord(data, 0, 114);
				}
			} else {
				byte[] data = player.saveUnitStates();
				if (exportRecordId >= 0) {
					recordStore.setRecord(exportRecordId, data, 0, 41);
				} else {
					exportRecordId = recordStore.addRecord(data, 0, 41);
				}
			}
			recordEnum.destroy();
			recordStore.closeRecordStore();
			recordStore = null;
			return;
		} catch (Exception re) {
			return;
		}
	}

	public final void drawLogo() {
		g.setClip(0, 0, w, h);
		// Anchor 17 is HCENTER | TOP, so the logo is centred horizontally against the top edge.
		g.drawImage(images[4], w / 2, 0, 17);
	}

	/**
	 * When the canvas is hidden, music stops and sound is turned off. During play the main menu
	 * opens with seven rows and the cursor on row 6, which resumes play; the left soft key does
	 * the same in keyPressed.
	 */
	protected final void hideNotify() {
		stopSound();
		sound = false;
		if (mapstate == 10) {
			camDX = 7;
			scenestate = 6;
			clearKeys();
			mapstate = 4;
		}
	}

	public final void paint(Graphics g2) {
		isPainting = true;
		// g and dg are replaced on every paint, and every helper below draws through them.
		g = g2;
		dg = DirectUtils.getDirectGraphics(g2);
		g.setFont(font == null ? Font.getDefaultFont() : font);
		try {
			switch (mapstate) {
			case 1:
				updateLoading();
				break;
			case 2:
				// A pending gate is reset and dropped before loading, and the player's plot step
				// goes into its first parameter.
				if (task != null) {
					task.alive = false;
					task.triggered = false;
					task.setFrame(0);
					task.params[0] = player.plotStep;
					task = null;
				}
				loadStage(Sprite2.world.stage);
				// loadStage advances one step per frame, so the bar fills in thirds as scenestate
				// goes from 0 to 3.
				drawProgressBar(72, h - 13, scenestate, 3);
				break;
			case 3:
				mapstate = 4;
				scenestate = 0;
				clearKeys();
				break;
			case 4: {
				// The menu is redrawn every frame. Row i sits at 129 + i * (line_h + 2) + 10, so
				// with line_h 14 row 0 is at y 139 and row 5 at y 219; row 2 gets the sound on or
				// off suffix.
				drawLogo();
				if (sound) {
					playSound(0, 0);
				}
				drawMenuPanel();
				for (int i = 0; i < 6; i++) {
					strTxt = null;
					strTxt = getLine(menuText, i);
					if (i == 2) {
						strTxt = strTxt + (sound ? " \u5f00" : " \u5173");
					}
					if (i == scenestate) {
						drawOutlinedText(g, strTxt, w / 2, 129 + i * (line_h + 2) + 10, 2635012, 11861798, 17, w / 2 + 2 * line_h - 1,
								line_h + 4);
					} else {
						drawOutlinedText(g, strTxt, w / 2, 129 + i * (line_h + 2) + 10, 0, 6193268, 17, w / 2 + 2 * line_h - 1, line_h + 4);
					}
				}
				// With seven rows, row 6 is the resume line drawn one row above row 0, and the
				// cursor reaches it by moving up from row 0.
				if (camDX > 6) {
					if (scenestate == 6) {
						drawOutlinedText(g, getLine(menuText, 12), w / 2, 129 - line_h - 2 + 10, 2635012, 11861798, 17, w / 2 + 2 * line_h - 1,
								line_h + 4);
					} else {
						drawOutlinedText(g, getLine(menuText, 12), w / 2, 129 - line_h - 2 + 10, 0, 6193268, 17, w / 2 + 2 * line_h - 1,
								line_h + 4);
					}
				}
				int key;
				// Up and down wrap over the camDX entries.
				if ((key = nextKey()) == 4) {
					scenestate--;
					if (scenestate < 0) {
						scenestate = camDX - 1;
					}
					break;
				}
				if (key == 8) {
					scenestate++;
					if (scenestate >= camDX) {
						scenestate = 0;
					}
					break;
				}
				// Key 16 is select. Row 0 starts a new game, asking first when a save exists. Row
				// 1 continues the save, row 2 toggles music, rows 3 and 4 open the text pages, row
				// 5 quits and row 6 resumes play.
				if (key == 16) {
					switch (scenestate) {
					case 0:
						try {
							// The store is opened here only to check whether any record exists.
							recordStore = RecordStore.openRecordStore("MK", true);
							recordEnum = recordStore.enumerateRecords(null, null, false);
							if (recordEnum.hasNextElement()) {
								mapstate = 15;
								redraw = true;
							} else {
								startNewGame();
							}
							recordEnum.destroy();
							recordStore.closeRecordStore();
							recordStore = null;
						} catch (Exception rse) {
							rse.printStackTrace();
						}
						break;
					case 1:
						loadGame(0);
						break;
					case 2:
						sound = !sound;
						if (!sound) {
							stopSound();
							break;
						}
						playSound(0, 0);
						break;
					case 3:
					case 4:
						// Row 3 gives mapstate 6 with text chunk 3, and row 4 gives mapstate 7
						// with chunk 4 of level.bin.
						mapstate = 6 + (scenestate - 3);
						submenu = 0;
						strTxt = loadText(3 + (scenestate - 3), "/res/level.bin");
						redraw = true;
						break;
					case 5:
						midlet.notifyDestroyed();
						return;
					case 6:
						mapstate = 10;
						break;
					default:
						break;
					}
					clearKeys();
				}
				break;
			}
			case 5:
				// releaseStage(false) keeps the squad and enemy stat rows and drops only the map
				// world.
				releaseStage(false);
				scenestate = 0;
				mapstate = 2;
				// Stages 15 to 18 use tile set 0, while stages below 15 and stage 19 use set 1;
				// tiles reload only when TileMap2.version differs. For stage 16 with version 1,
				// set 0 is loaded and version becomes 0. Other stages keep whichever set is
				// loaded.
				if (Sprite2.world.stage >= 15 && TileMap2.version != 0 && Sprite2.world.stage < 19) {
					map.loadTiles(0);
					TileMap2.version = 0;
					break;
				}
				if (Sprite2.world.stage < 15 && TileMap2.version != 1 || Sprite2.world.stage == 19 && TileMap2.version != 1) {
					map.loadTiles(1);
					TileMap2.version = 1;
				}
				break;
			case 6:
			case 7:
				if (redraw) {
					redraw = false;
					drawFrame(true, mapstate == 6 && (submenu == 0 || exportRecordId >= 0 && submenu == 1));
					drawLines(strTxt, 15, 9, line_h - 1, submenu < 2 ? submenu * 12 : 0, 12, 16765812);
				}
				// Key 64 comes from key 3 or from the left soft key through keyPressed. The press
				// that makes submenu 2 loads the export text with loadGame(2).
				if (nextKey() == 64) {
					submenu++;
					if (submenu == 2) {
						loadGame(2);
					}
					redraw = true;
				}
				break;
			case 8:
				// Alternates two fill colours and shows the player on two of every three frames.
				// After 21 frames it returns to the six-row menu with the cursor on row 1.
				if (frameCount % 3L == 0L) {
					g.setColor(16777215);
				} else {
					g.setColor(16711680);
				}
				g.setClip(0, 0, w, h);
				g.fillRect(0, 0, w, h);
				if (frameCount % 3L > 0L) {
					player.paint(g, 0, 0);
				}
				scenestate++;
				if (scenestate > 20) {
					mapstate = 4;
					camDX = 6;
					scenestate = 1;
					clearKeys();
				}
				break;
			case 10:
				updateGame();
				drawGame();
				break;
			case 12:
				updateSubmenu();
				break;
			case 13:
				if (redraw) {
					redraw = false;
					g.setClip(0, 0, w, h);
					drawFrame(true, false);
					g.setColor(16777215);
					g.drawString("\u6682\u65e0\u8bb0\u5f55", w / 2 - 2 * line_h, h / 2, 20);
				}
				break;
			case 15:
				if (redraw) {
					redraw = false;
					drawOverwritePrompt();
				}
				break;
			case 18:
				g.setColor(0);
				g.setClip(0, 0, w, h);
				g.fillRect(0, 0, w, h);
				// Image 33 shows on two of every three frames and is reloaded each time. After 11
				// frames the image is dropped and the six-row menu returns.
				if (frameCount % 3L > 0L) {
					images[0] = null;
					images[0] = loadImage(33, "/res/sptpng.bin");
					g.drawImage(images[0], w / 2, h / 2, 3);
				}
				scenestate++;
				if (scenestate > 10) {
					mapstate = 4;
					camDX = 6;
					scenestate = 1;
					images[0] = null;
					clearKeys();
				}
				break;
			default:
				break;
			}
			System.currentTimeMillis();
			// Every blinking effect reads frameCount, which advances once per completed paint.
			frameCount += 1L;
		} catch (Exception ex) {
			g2.setColor(255, 0, 0);
			g2.setClip(0, 0, w, 60);
			g2.drawString("" + ex, 0, 0, 20);
			ex.printStackTrace();
		}
		isPainting = false;
	}

	public final void spawnActor(int id, int type) {
		Sprite2 item;
		if ((item = (Actor) world.findFreeSprite(type)) != null) {
			if (type == 11) {
				// Positions are converted from 22.10 to pixels. Type 11 appears 10 px above the
				// player and others 10 px below. A null from findFreeSprite spawns nothing.
				item.place(id, player.x >> 10, (player.y >> 10) - 10, 0);
			} else {
				item.place(id, player.x >> 10, (player.y >> 10) + 10, 0);
			}
			item.visible = true;
		}
	}

	/**
	 * Sets the colour that drawShade blits. The buffer is shared, so this must run before
	 * drawShade whenever the colour changes.
	 */
	public static final void fillShade(int color) {
		for (int i = 0; i < 1760; i++) {
			shadeBuffer[i] = color;
		}
	}

	// draws the translucent shade buffer over the area, a band of rows at a time
	public static final void drawShade(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		// rows is the band height per drawPixels call: the menu panel, 106 pixels wide at w 240,
		// gives 1760 / 106 = 16 rows, with a shorter last band. width must stay at or below 1760,
		// or rows would be 0.
		int rows = shadeBuffer.length / width;
		for (int row = y; row < y + height; row += rows) {
			if (row + rows > y + height) {
				rows = y + height - row;
			}
			// 8888 selects the 32-bit ARGB format, so the top byte of the fill colour is its alpha
			// and the shade blends over what lies underneath.
			dg.drawPixels(shadeBuffer, true, 0, width, x, row, width, rows, 0, 8888);
		}
	}

	/**
	 * Rolls only kinds 0..7. kind + 1 and the negated player level go to rollRandom, then
	 * rollAttributes runs, and the resulting id and quality are applied again through their
	 * setters.
	 */
	public final void rollShopItem(int index, int kind) {
		if (kind < 8) {
			shopItems[index].rollRandom(-player.level, false, -1, 0, kind + 1, 0);
			shopItems[index].rollAttributes();
			shopItems[index].setItemId(shopItems[index].itemId);
			shopItems[index].setQuality(shopItems[index].qualityLevel);
		}
	}

	private void drawShop() {
		// Inventory cells 12..19 of the shop cursor map to equipment slots 8..15, so menusel[0] is
		// recomputed from menusel[4] before anything below reads it.
		menusel[0] = menusel[4] - 4;
		g.setClip(0, 0, w, h);
		g.drawLine(w - 96 - 14, (h - 205) / 2, w - 96 - 14, (h - 205) / 2 + 205 + 4);
		g.drawLine(w - 96 - 14 + 6 + 96, (h - 205) / 2, w - 96 - 14 + 6 + 96, (h - 205) / 2 + 205 + 4);
		g.drawLine(w - 96 - 14, (h - 205) / 2, w - 96 - 14 + 6 + 96, (h - 205) / 2);
		g.drawLine(w - 96 - 14, (h - 205) / 2 + 205 + 4, w - 96 - 14 + 6 + 96, (h - 205) / 2 + 205 + 4);
		g.setColor(13802379);
		for (int i = 0; i < 5; i++) {
			g.drawLine(submenuPositionTable[9][0] + i * 24 + 58, submenuPositionTable[9][1] + (h - 205) / 2,
					submenuPositionTable[9][0] + i * 24 + 58, submenuPositionTable[9][1] + 72 + (h - 205) / 2);
		}
		for (int i = 0; i < 4; i++) {
			g.drawLine(submenuPositionTable[9][0] + 58, submenuPositionTable[9][1] + i * 24 + (h - 205) / 2,
					submenuPositionTable[9][0] + 96 + 58, submenuPositionTable[9][1] + i * 24 + (h - 205) / 2);
		}
		g.drawRect(133, 11 + (h - 205) / 2, 96, 19);
		g.drawRect(133, 106 + (h - 205) / 2, 96, 19);
		for (int i = 0; i < 5; i++) {
			g.drawLine(submenuPositionTable[8][0] + i * 24 + 58, submenuPositionTable[8][1] + (h - 205) / 2,
					submenuPositionTable[8][0] + i * 24 + 58, submenuPositionTable[8][1] + 48 + (h - 205) / 2);
		}
		for (int i = 0; i < 3; i++) {
			g.drawLine(submenuPositionTable[8][0] + 58, submenuPositionTable[8][1] + i * 24 + (h - 205) / 2,
					submenuPositionTable[8][0] + 96 + 58, submenuPositionTable[8][1] + i * 24 + (h - 205) / 2);
		}
		drawtxt("\u8d2d \u4e70", 138, 11 + (h - 205) / 2, 16777215);
		drawtxt("\u51fa \u552e", 138, 106 + (h - 205) / 2, 16777215);
		drawOutlinedText(g, "\u8fd4\u56de", w - 13, h - line_h, 11141356, 4653055, 24, 2 * line_h, line_h);
		g.setColor(8388607);
		// Buy price: the shopItems price for cells 0..7, a fixed 10 for cells 8 and 9, and 0
		// elsewhere.
		if (menusel[4] >= 0 && menusel[4] < 8) {
			g.drawString(String.valueOf(shopItems[menusel[4]].price), 198, 13 + (h - 205) / 2, 20);
		} else if (menusel[4] >= 8 && menusel[4] < 10) {
			g.drawString(String.valueOf(10), 198, 13 + (h - 205) / 2, 20);
		} else {
			g.drawString(String.valueOf(0), 198, 13 + (h - 205) / 2, 20);
		}
		// The sell price is a quarter of the item price, so 120 sells for 30. A price still at 0
		// is first computed with getPrice and stored.
		if (menusel[4] > 11 && player.eqs[menusel[0]].visible) {
			if (player.eqs[menusel[0]].price == 0) {
				player.eqs[menusel[0]].price = player.eqs[menusel[0]].getPrice();
				System.out.println("EquipValue,error");
			}
			g.drawString(String.valueOf(player.eqs[menusel[0]].price / 4), 198, 108 + (h - 205) / 2, 20);
		} else {
			g.drawString(String.valueOf(0), 198, 108 + (h - 205) / 2, 20);
		}
		// Counts of items[1], items[2] and items[0], then items[1] + items[2] over potionCapacity.
		g.drawString(String.valueOf(player.items[1]), 142, 178 + (h - 205) / 2, 20);
		g.drawString(String.valueOf(player.items[2]), 167, 178 + (h - 205) / 2, 20);
		g.drawString(String.valueOf(player.items[0]), 197, 178 + (h - 205) / 2, 20);
		g.drawString((player.items[1] + player.items[2]) + "/" + player.potionCapacity, 147, 192 + (h - 205) / 2, 20);
		g.setColor(16776960);
		// The cursor frame goes on the inventory grid in sell mode and on the shop grid in buy
		// mode. Shop cell c is column c % 4 and row c / 4, so cell 9 is column 1, row 2.
		if (!buyMode) {
			if (menusel[0] >= 7) {
				g.drawRect(submenuPositionTable[8][0] + (menusel[0] - 8) % 4 * 24 - 1 + 58,
						submenuPositionTable[8][1] + (menusel[0] - 8) / 4 * 24 - 1 + (h - 205) / 2, 26, 26);
			}
		} else {
			g.drawRect(submenuPositionTable[9][0] + menusel[4] % 4 * 24 - 1 + 58,
					submenuPositionTable[9][1] + menusel[4] / 4 * 24 - 1 + (h - 205) / 2, 26, 26);
		}
		for (int i = 8; i < player.eqs.length; i++) {
			player.eqs[i].paint(g, 0, 0);
		}
		// Details of the selected item are shown only while no option list is open.
		if (!shopOpen) {
			if (!buyMode) {
				if (menusel[0] >= 8) {
					player.eqs[menusel[0]].drawInfo();
				}
			} else if (menusel[4] < 8 && shopItems[menusel[4]] != null) {
				shopItems[menusel[4]].drawInfo();
			}
		}
		uiSprite.paint(g, 133, 177 + (h - 205) / 2, 2, 0, 0);
		uiSprite.paint(g, 158, 177 + (h - 205) / 2, 18, 0, 0);
		uiSprite.paint(g, 186, 177 + (h - 205) / 2, 17, 0, 0);
		uiSprite.paint(g, 187, 18 + (h - 205) / 2, 17, 0, 0);
		uiSprite.paint(g, 187, 113 + (h - 205) / 2, 17, 0, 0);
		TileMap.spriteTypes[2].spr.paint(g, 133, 193 + (h - 205) / 2, 5, 0, 0);
		g.setClip(0, 0, w, h);
	}

	/**
	 * The left label pairs with the left soft key, which keyPressed turns into sound on, and the
	 * right label with the right soft key, which turns sound off. Both then move to the next
	 * loading step.
	 */
	private void drawSoundPrompt() {
		g.setColor(4072206);
		g.fillRect(0, 0, w, h);
		g.setColor(10447192);
		g.drawLine(1, 16, 1, h - 14);
		g.drawLine(16, 1, w - 14, 1);
		g.drawLine(16, h - 2, w - 14, h - 2);
		g.drawLine(w - 2, 16, w - 2, h - 14);
		uiSprite.paint(g, 0, 0, 6, 0, 0);
		uiSprite.paint(g, w, 0, -2147483642, 0, 0);
		uiSprite.paint(g, 0, h, 1073741830, 0, 0);
		uiSprite.paint(g, w, h, -1073741818, 0, 0);
		drawOutlinedText(g, "\u662f", 13, h - line_h - 4, 11141356, 4653055, 20, 36, 12);
		drawOutlinedText(g, "\u5426", w - 13, h - line_h - 4, 11141356, 4653055, 24, 36, 12);
		g.setColor(4653055);
		g.setClip(0, 0, w, h);
		g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", w / 2 - 2 * line_h, h / 2, 20);
	}

	/**
	 * Shaded box behind seven rows of line_h + 4 pixels, with two outline rectangles and corner
	 * frames. With line_h 14 it starts at y 113, above the resume row at y 123.
	 */
	private void drawMenuPanel() {
		g.setColor(4072206);
		fillShade(-1724513778);
		drawShade(g, 67, 136 - line_h - 4 - 5 + 2, w - 134, 7 * (line_h + 4) + 1 - 5);
		g.setColor(10250586);
		g.setClip(0, 0, w, h);
		g.drawRect(65, 136 - line_h - 4 - 5, w - 130, 7 * (line_h + 4) + 5 - 5);
		g.setColor(14131332);
		g.drawRect(66, 136 - line_h - 4 - 5 + 1, w - 132, 7 * (line_h + 4) + 3 - 5);
		uiSprite.paint(g, 65, 136 - line_h - 4 - 5, 6, 0, 0);
		uiSprite.paint(g, 65 + w - 130, 136 - line_h - 4 - 5, -2147483642, 0, 0);
		uiSprite.paint(g, 65, 136 - line_h - 4 - 5 + 7 * (line_h + 4) + 5 - 5, 1073741830, 0, 0);
		uiSprite.paint(g, 65 + w - 130, 136 - line_h - 4 - 5 + 7 * (line_h + 4) + 5 - 5, -1073741818, 0, 0);
	}

	/**
	 * Same frame as the sound prompt. The left soft key starts a new game and saves it over slot
	 * 0, and the right one returns to the menu.
	 */
	private void drawOverwritePrompt() {
		g.setColor(4072206);
		g.fillRect(0, 0, w, h);
		g.setColor(10447192);
		g.drawLine(1, 16, 1, h - 14);
		g.drawLine(16, 1, w - 14, 1);
		g.drawLine(16, h - 2, w - 14, h - 2);
		g.drawLine(w - 2, 16, w - 2, h - 14);
		uiSprite.paint(g, 0, 0, 6, 0, 0);
		uiSprite.paint(g, w, 0, -2147483642, 0, 0);
		uiSprite.paint(g, 0, h, 1073741830, 0, 0);
		uiSprite.paint(g, w, h, -1073741818, 0, 0);
		drawOutlinedText(g, "\u662f", 13, h - line_h - 4, 11141356, 4653055, 20, 36, 12);
		drawOutlinedText(g, "\u5426", w - 13, h - line_h - 4, 11141356, 4653055, 24, 36, 12);
		g.setColor(4653055);
		g.setClip(0, 0, w, h);
		g.drawString("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", w / 2 - 2 * line_h, h / 2, 20);
	}

	/**
	 * Builds all in a fixed order with the target sprites first, then runs attacks and the
	 * formation, then two passes so every sprite's update runs before any think. The camera
	 * follows last, and the map world and scroll position move to the new view.
	 */
	public final void updateGame() {
		totalobj = 0;
		world.updateSpawns(player);
		// Effect slots in state 7 are removed here and their spawned and count counters lowered;
		// the others join all.
		for (int s = 0; s < TileMap.effects.length; s++) {
			if (TileMap.effects[s].state != 0) {
				TileMap.effects[s].update();
				for (int q = 0; q < TileMap.effects[s].slots.length; q++) {
					if (TileMap.effects[s].slots[q] != null) {
						if (TileMap.effects[s].slots[q].state != 7) {
							all[totalobj++] = TileMap.effects[s].slots[q];
						} else {
							TileMap.effects[s].slots[q].visible = false;
							TileMap.effects[s].slots[q] = null;
							TileMap.effects[s].spawned--;
							TileMap.effects[s].count--;
						}
					}
				}
			}
		}
		// Persistent sprite 0 is skipped.
		for (int e = 1; e < world.persistentIds.length; e++) {
			if (TileMap.activeSprites[world.persistentIds[e]].visible) {
				all[totalobj++] = TileMap.activeSprites[world.persistentIds[e]];
			}
		}
		// Everything added so far (effect slots and persistent sprites) lies below objcount. Only
		// these entries serve as attack targets and formation members below.
		objcount = totalobj;
		// Cell objects with id 0, or without a visible active sprite, are skipped.
		for (int e = 0; e < world.cellObjects[world.currentCell].length; e++) {
			byte id;
			if ((id = world.cellObjects[world.currentCell][e]) != 0 && TileMap.activeSprites[id] != null && TileMap.activeSprites[id].visible) {
				all[totalobj++] = TileMap.activeSprites[id];
			}
		}
		int i;
		// Each of these loops covers exactly one animation set, here set 42, and does nothing when
		// that set is null.
		for (i = 42; i < 43 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
				}
			}
		}
		for (i = 1; i < 2 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
					// In sets 1, 11 and 13, an actor whose target is the player attacks each of
					// the first objcount sprites, and any other actor attacks the player.
					if (((Actor) TileMap.m_asaAnimSets[i][j]).target == player) {
						for (int q = 0; q < objcount; q++) {
							((Actor) TileMap.m_asaAnimSets[i][j]).attackTarget((Unit) all[q]);
						}
						continue;
					}
					((Actor) TileMap.m_asaAnimSets[i][j]).attackTarget(player);
				}
			}
		}
		for (i = 11; i < 12 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
					if (((Actor) TileMap.m_asaAnimSets[i][j]).target == player) {
						for (int q = 0; q < objcount; q++) {
							((Actor) TileMap.m_asaAnimSets[i][j]).attackTarget((Unit) all[q]);
						}
						continue;
					}
					((Actor) TileMap.m_asaAnimSets[i][j]).attackTarget(player);
				}
			}
		}
		for (i = 13; i < 14 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
					if (((Actor) TileMap.m_asaAnimSets[i][j]).target == player) {
						for (int q = 0; q < objcount; q++) {
							((Actor) TileMap.m_asaAnimSets[i][j]).attackTarget((Unit) all[q]);
						}
						continue;
					}
					((Actor) TileMap.m_asaAnimSets[i][j]).attackTarget(player);
				}
			}
		}
		for (i = 14; i < 15 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
				}
			}
		}
		for (i = 32; i < 33 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
				}
			}
		}
		for (i = 16; i < 17 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
				}
			}
		}
		for (i = 2; i < 3 && TileMap.m_asaAnimSets[i] != null; i++) {
			for (int j = 0; j < TileMap.m_asaAnimSets[i].length; j++) {
				if (TileMap.m_asaAnimSets[i][j].visible) {
					all[totalobj++] = TileMap.m_asaAnimSets[i][j];
				}
			}
		}
		// The squad, when visible, and then the player are added last.
		if (squad.visible) {
			all[totalobj++] = squad;
		}
		all[totalobj++] = player;
		// The formation is rebuilt only while the player's state is not -1 and a focus exists.
		if (player.state != -1 && focus != null) {
			if (focus.type == 0) {
				formationX = player.tileX;
				formationY = player.tileY;
				formationSlots = player.pickups;
			} else {
				formationX = squad.x >> 10;
				formationY = squad.y >> 10;
				formationSlots = squad.children;
			}
			// assign nearby enemies to the 3x3 formation grid around the leader
			for (int q = 0; q < objcount; q++) {
				// 22-pixel grid cells: col = (dx + 31) / 22, so dx -23 gives 0, dx 0 gives 1 and
				// dx 23 gives 2, and row works alike. targetDir 4 is the centre; a sprite outside
				// the 23-pixel box gets -1 for both targetDir and targetType.
				if (all[q].overlapsBox(formationX - 23, formationY - 23, formationX + 23, formationY + 23)) {
					int col = ((all[q].x >> 10) - formationX + 31) / 22;
					int row = ((all[q].y >> 10) - formationY + 31) / 22;
					((Enemy2) all[q]).targetDir = row * 3 + col;
					// A sprite within 12 pixels claims its free slot. If it was in state 1 with
					// targetType below 0, it is snapped to 19 pixels per step from the centre: col
					// 0, row 2 gives (fx - 19, fy + 19). Outside 12 pixels it stops hunting, and
					// with its slot taken it hunts.
					if (((Enemy2) all[q]).targetDir < 9 && formationSlots[row * 3 + col] == null) {
						if (all[q].overlapsBox(formationX - 12, formationY - 12, formationX + 12, formationY + 12)) {
							formationSlots[row * 3 + col] = (Enemy2) all[q];
							if (((Enemy2) all[q]).targetType < 0 && ((Enemy2) all[q]).state == 1) {
								all[q].x = formationX + (col - 1) * 19 << 10;
								all[q].y = formationY + (row - 1) * 19 << 10;
							}
							((Enemy2) all[q]).targetType = row * 3 + col;
						} else {
							((Enemy2) all[q]).targetType = -1;
							((Enemy2) all[q]).hunting = false;
						}
					} else {
						((Enemy2) all[q]).targetType = -1;
						((Enemy2) all[q]).hunting = true;
					}
				} else {
					((Enemy2) all[q]).targetType = -1;
					((Enemy2) all[q]).targetDir = -1;
				}
			}
			// With the squad as focus, the player's own pickups grid is still filled. It uses
			// 16-pixel cells over a 12-pixel box, so dx -12 gives column 0, 0 gives 1 and 12 gives
			// 2.
			if (focus.type != 0) {
				for (int q = 0; q < objcount; q++) {
					if (all[q].overlapsBox(player.tileX - 12, player.tileY - 12, player.tileX + 12, player.tileY + 12)) {
						int col = ((all[q].x >> 10) - player.tileX + 23) / 16;
						int row = ((all[q].y >> 10) - player.tileY + 23) / 16;
						player.pickups[row * 3 + col] = (Enemy2) all[q];
					}
				}
			}
		}
		// In player state 3, each target not in state 4, below state 6 and accepted by canHit gets
		// a rollAttack.
		if (player.state == 3) {
			for (int q = 0; q < objcount; q++) {
				if (((Unit) all[q]).state != 4 && ((Unit) all[q]).state < 6 && player.canHit(all[q])) {
					player.rollAttack((Enemy2) all[q]);
				}
			}
		}
		for (int s = 0; s < totalobj; s++) {
			all[s].update();
		}
		for (int s = 0; s < totalobj; s++) {
			all[s].think();
		}
		// placeUnit is tried only in state 3 with an item nearby. Its success becomes a spawn at
		// the end of drawGame.
		if (player.state == 3 && player.nearbyItem != null && player.placeUnit()) {
			pendingSpawn = true;
		}
		camera();
		// The camera moves in 22.10, while world cells and tile scrolling take whole pixels.
		int viewX = camX >> 10;
		int viewY = camY >> 10;
		world.moveToCell(viewX, viewY);
		map.setScrollPosition(viewX, viewY);
	}

	public final void drawGame() {
		int viewX = camX >> 10;
		int viewY = camY >> 10;
		map.paint(g);
		int next = 0;
		// paint sprites from top to bottom
		for (int e = 0; e < totalobj; e++) {
			// Selection sort on y: each pass finds the remaining sprite with the smallest y,
			// paints it and nulls it, so lower sprites overlap higher ones. all must be rebuilt by
			// updateGame before the next draw.
			int minY = 100000000;
			int q;
			for (q = 0; q < totalobj; q++) {
				if (all[q] != null && all[q].y < minY) {
					next = q;
					minY = all[q].y;
				}
			}
			if (q == totalobj) {
				all[next].paint(g, viewX, viewY);
				all[next] = null;
			}
		}
		if (player.nearbyItem != null) {
			player.nearbyItem.drawLabel(g, viewX, viewY);
		}
		if (task != null && task.mode == 0) {
			// An even params[0] puts the dialog at the gate with the boss portrait; an odd one
			// puts it above the player with portrait 7.
			if (task.params[0] % 2 == 0) {
				drawDialog((task.x >> 10) - viewX, (task.y >> 10) - viewY + task.boxTop - 4, getLine(TileMap.storyText, task.params[0]),
						true, faceImages[TaskGate.bossTier], TaskGate.hintX, TaskGate.hintY);
			} else {
				drawDialog((player.x >> 10) - viewX, (player.y >> 10) - viewY + task.boxTop - 4,
						getLine(TileMap.storyText, task.params[0]), true, faceImages[7], 8, TaskGate.hintLineY);
			}
		}
		if (showMap) {
			drawminimap(viewX, viewY);
		}
		g.setClip(0, h - 30, w, 30);
		g.setColor(0);
		// The orbs are 17 pixels tall with a filled part of hp * 17 / maxHp, so hp 30 of 60 gives
		// 8 filled rows under 9 empty ones; mp works the same way. maxHp and maxMp must be above
		// 0.
		g.fillRect(6, h - 21, 17, 17 - player.hp * 17 / player.maxHp);
		g.fillRect(w - 23, h - 21, 17, 17 - player.mp * 17 / player.maxMp);
		g.setColor(16711680);
		g.fillRect(6, h - 21 + (17 - player.hp * 17 / player.maxHp), 17, player.hp * 17 / player.maxHp);
		g.setColor(255);
		g.fillRect(w - 23, h - 21 + (17 - player.mp * 17 / player.maxMp), 17, player.mp * 17 / player.maxMp);
		g.setColor(0);
		g.fillRect(48, h - 7, w - 96, 7);
		g.setColor(10512728);
		g.drawLine(48, h - 8, w - 48, h - 8);
		g.drawLine(48, h - 2, w - 48, h - 2);
		g.setColor(16761856);
		// The experience bar is w - 96 pixels wide, 144 at w 240, and fills by (exp - expFloor) /
		// (expNext - expFloor), so halfway gives 72. expNext must differ from expFloor.
		g.fillRect(48, h - 6, (player.exp - player.expFloor) * (w - 96) / (player.expNext - player.expFloor), 3);
		uiSprite.paint(g, 0, h - 30, 0, 0, 0);
		uiSprite.paint(g, w, h - 30, Integer.MIN_VALUE, 0, 0);
		uiSprite.paint(g, 24, h - 19, 1, 0, 0);
		uiSprite.paint(g, w - 24, h - 19, -2147483647, 0, 0);
		uiSprite.paint(g, 27, h - 13, 2, 0, 0);
		uiSprite.paint(g, w - 45, h - 13, 18, 0, 0);
		// frameCount % 2 alternates frames 4 and 5 on both bottom corners.
		uiSprite.paint(g, 0, h - 8, 4 + (int) (frameCount % 2L), 0, 0);
		uiSprite.paint(g, w - 8, h - 8, 4 + (int) (frameCount % 2L), 1, 0);
		g.setClip(0, h - 30, w, 32);
		g.setColor(16711680);
		g.drawString(String.valueOf(player.items[1]), 46, h - 14, 24);
		g.setColor(255);
		g.drawString(String.valueOf(player.items[2]), w - 26, h - 14, 24);
		// Icon of the current attack type, frame 8 + attackType.
		uiSprite.paint(g, w - 22, 1, 8 + player.attackType, 0, 0);
		if (showMessage) {
			g.setClip(0, 0, w, h);
			drawOutlinedText(g, getLine(TileMap.storyText, player.plotStep), 2, 2, 0, 16777215, 20, 4 * line_h, line_h);
		}
		// The actor is placed after this frame's sprites are drawn and joins all at the next
		// updateGame.
		if (pendingSpawn) {
			pendingSpawn = false;
			spawnActor(0, 11);
		}
	}

	// renders the map around the player as 4x4 pixel blocks, one per 32x32 tile area
	private void drawminimap(int viewX, int viewY) {
		// The window spans minimapW * 8 by minimapH * 8 map pixels, centred on the player's
		// position rounded down to 16 and clamped to the map. With minimapW 88 and tileX 1000,
		// left is 992 - 352 = 640 and right is 1344.
		int left = (player.tileX >> 4 << 4) - (minimapW << 2);
		int top = (player.tileY >> 4 << 4) - (minimapH << 2);
		int right;
		if (left < 0) {
			left = 0;
			right = minimapW << 3;
		} else if ((right = left + (minimapW << 3)) >= map.getWidth()) {
			left = map.getWidth() - (minimapW << 3);
			right = map.getWidth();
		}
		int bottom;
		if (top < 0) {
			top = 0;
			bottom = minimapH << 3;
		} else if ((bottom = top + (minimapH << 3)) >= map.getHeight()) {
			top = map.getHeight() - (minimapH << 3);
			bottom = map.getHeight();
		}
		// The pixel buffer is rebuilt only when the window origin moves. minimapCacheX/Y serve as loop
		// counters inside and are set to the new origin afterwards as the cache key. loadStage
		// sets them to -1 to force a rebuild.
		if (minimapCacheX != left || minimapCacheY != top) {
			// Each 32-pixel map block becomes a 4 x 4 square, so block row r starts at r * 4 *
			// minimapW in the buffer. Blocks of type below 103 get the fixed colour and the rest
			// 0, which in 4444 ARGB has zero alpha and stays transparent.
			for (int py = top; py < bottom; py += 32) {
				int pos = (py - top >> 5) * minimapW * 4;
				for (int px = left; px < right; px += 32) {
					int pixel;
					if (map.getBlockType(px, py) < 103) {
						pixel = 28656;
					} else {
						pixel = 0;
					}
					minimapCacheY = 0;
					while (minimapCacheY < 4) {
						minimapCacheX = 0;
						while (minimapCacheX < 4) {
							minimapPixels[pos + minimapCacheY * minimapW + minimapCacheX] = (short) pixel;
							minimapCacheX++;
						}
						minimapCacheY++;
					}
					pos += 4;
				}
			}
			minimapCacheX = left;
			minimapCacheY = top;
		}
		// The window edge is offset from the player by (left - tileX) / 8, the map's 1/8 scale, so
		// the player's dot lands on the player's screen position.
		int drawX = player.tileX - viewX + (left - player.tileX >> 3);
		int drawY = player.tileY - viewY + (top - player.tileY >> 3);
		g.setClip(0, 0, w, h);
		drawOutlinedText(g, stageName, 6 * line_h, 2, 0, 16765812, 20, 4 * line_h, line_h);
		dg.drawPixels(minimapPixels, true, 0, minimapW, drawX, drawY, minimapW, minimapH, 0, 4444);
	}

	/**
	 * Clears the screen to the panel colour and draws the border and four corner frames. With
	 * buttons, it adds the right soft-key label and, when pageButton is set, the left one.
	 */
	private void drawFrame(boolean buttons, boolean pageButton) {
		g.setColor(4072206);
		g.fillRect(0, 0, w, h);
		g.setColor(10447192);
		g.drawLine(1, 16, 1, h - 14);
		g.drawLine(16, 1, w - 14, 1);
		g.drawLine(16, h - 2, w - 14, h - 2);
		g.drawLine(w - 2, 16, w - 2, h - 14);
		uiSprite.paint(g, 0, 0, 6, 0, 0);
		uiSprite.paint(g, w, 0, -2147483642, 0, 0);
		uiSprite.paint(g, 0, h, 1073741830, 0, 0);
		uiSprite.paint(g, w, h, -1073741818, 0, 0);
		if (buttons) {
			if (pageButton) {
				drawOutlinedText(g, "\u7ffb\u9875", 13, h - line_h, 11141356, 4653055, 20, 2 * line_h, line_h);
			}
			drawOutlinedText(g, "\u8fd4\u56de", w - 13, h - line_h, 11141356, 4653055, 24, 2 * line_h, line_h);
			g.setColor(10447192);
		}
		g.setClip(0, 0, w, h);
	}

	/**
	 * Draws equipment cells 0..8 of submenuPositionTable, the 4 x 2 inventory grid, item counts,
	 * the cursor, every slot's item and the details of the selected one. Cursor cell 13 is
	 * inventory column (13 - 8) % 4 = 1, row (13 - 8) / 4 = 1.
	 */
	private void drawEquipment() {
		uiSprite.paint(g, 90 + (w - 96) / 2 - 14, 20 + (h - 205) / 2, 7, 0, 0);
		g.setClip(0, 0, w, h);
		g.drawLine(w - 96 - 14, (h - 205) / 2, w - 96 - 14, (h - 205) / 2 + 205 + 4);
		g.drawLine(w - 96 - 14 + 6 + 96, (h - 205) / 2, w - 96 - 14 + 6 + 96, (h - 205) / 2 + 205 + 4);
		g.drawLine(w - 96 - 14, (h - 205) / 2, w - 96 - 14 + 6 + 96, (h - 205) / 2);
		g.drawLine(w - 96 - 14, (h - 205) / 2 + 205 + 4, w - 96 - 14 + 6 + 96, (h - 205) / 2 + 205 + 4);
		g.setColor(13802379);
		for (int i = 0; i < submenuPositionTable.length - 1; i++) {
			g.drawRect(submenuPositionTable[i][0] + 58, submenuPositionTable[i][1] + (h - 205) / 2, 24, 24);
		}
		for (int i = 0; i < 5; i++) {
			g.drawLine(submenuPositionTable[8][0] + i * 24 + 58, submenuPositionTable[8][1] + (h - 205) / 2,
					submenuPositionTable[8][0] + i * 24 + 58, submenuPositionTable[8][1] + 48 + (h - 205) / 2);
		}
		for (int i = 0; i < 3; i++) {
			g.drawLine(submenuPositionTable[8][0] + 58, submenuPositionTable[8][1] + i * 24 + (h - 205) / 2,
					submenuPositionTable[8][0] + 96 + 58, submenuPositionTable[8][1] + i * 24 + (h - 205) / 2);
		}
		g.setColor(8388607);
		g.drawString(String.valueOf(player.items[1]), 142, 178 + (h - 205) / 2, 20);
		g.drawString(String.valueOf(player.items[2]), 170, 178 + (h - 205) / 2, 20);
		g.drawString(String.valueOf(player.items[0]), 197, 178 + (h - 205) / 2, 20);
		g.drawString((player.items[1] + player.items[2]) + "/" + player.potionCapacity, 147, 192 + (h - 205) / 2, 20);
		g.setColor(16776960);
		if (menusel[0] > 7) {
			g.drawRect(submenuPositionTable[8][0] + (menusel[0] - 8) % 4 * 24 - 1 + 58,
					submenuPositionTable[8][1] + (menusel[0] - 8) / 4 * 24 - 1 + (h - 205) / 2, 26, 26);
		} else if (menusel[0] >= 0) {
			g.drawRect(submenuPositionTable[menusel[0]][0] - 1 + 58, submenuPositionTable[menusel[0]][1] - 1 + (h - 205) / 2, 26, 26);
		}
		for (int i = 0; i < player.eqs.length; i++) {
			player.eqs[i].paint(g, 0, 0);
		}
		// A negative menusel[0] shows no cursor and no details.
		if (menusel[0] >= 0) {
			player.eqs[menusel[0]].drawInfo();
		}
		uiSprite.paint(g, 133, 177 + (h - 205) / 2, 2, 0, 0);
		uiSprite.paint(g, 161, 177 + (h - 205) / 2, 18, 0, 0);
		uiSprite.paint(g, 185, 177 + (h - 205) / 2, 17, 0, 0);
		TileMap.spriteTypes[2].spr.paint(g, 133, 193 + (h - 205) / 2, 5, 0, 0);
		g.setClip(0, 0, w, h);
	}

	/**
	 * Attribute rows 0..3 show stats[10 + i] plus the bonus stats[14 + i]. While statPoints
	 * remain, the page sets redraw so it repaints every frame, and the selected row blinks on
	 * frames 0..2 of every 5.
	 */
	private void drawStats() {
		g.drawLine(2, 16, w - 2, 16);
		g.drawLine(2, 18 + line_h, w - 2, 16 + line_h + 2);
		g.drawLine(w / 3, h - 3 * (line_h + 2) - 17, w - 2, h - 3 * (line_h + 2) - 17);
		g.drawLine(w / 3, 17, w / 3, h - 17);
		g.drawLine(2, h - 17, w - 2, h - 17);
		g.setColor(16765812);
		drawLines(statLabels, 6, 16 + line_h + 2 + 4, line_h * 2 + 4, 10, 4, 16765812);
		for (int i = 0; i < 4; i++) {
			g.drawString(String.valueOf(player.stats[10 + i] + player.stats[14 + i]), w / 3 - 6,
					16 + line_h + 2 + 4 + i * (line_h * 2 + 4), 24);
		}
		g.drawString("\u52a0\u70b9", 6, h - (line_h + 2) - 17, 20);
		if (player.statPoints > 0) {
			redraw = true;
			if (frameCount % 5L < 3L) {
				drawLines(statLabels, 6, 16 + line_h + 6 + (line_h * 2 + 4) * menusel[submenu], line_h * 2 + 4,
						menusel[submenu] + 10, 1, 255);
				g.drawString(String.valueOf(player.stats[10 + menusel[submenu]] + player.stats[10 + menusel[submenu] + 4]),
						w / 3 - 6, 16 + line_h + 6 + menusel[submenu] * (line_h * 2 + 4), 24);
				g.setColor(16711680);
			}
		}
		g.setColor(16765812);
		g.drawString(String.valueOf(player.statPoints), w / 3 - 6, h - (line_h + 2) - 17, 24);
		if (player.attackType >= 0) {
			drawField(w / 3 + 6, 16 + line_h + 2 + 4, skillNames, player.attackType, 3, 16765812);
			// Attack types 1, 2 and 6 show stats[3] in brackets after stats[2]; the other types
			// show a stats[2] to stats[3] range.
			if (player.attackType != 1 && player.attackType != 2 && player.attackType != 6) {
				g.drawString(player.stats[2] + "~" + player.stats[3], w - 14, 16 + line_h + 2 + 4, 24);
			} else {
				g.drawString(player.stats[2] + "[" + player.stats[3] + "]", w - 14, 16 + line_h + 2 + 4, 24);
			}
		}
		drawLines(statLabels, w / 3 + 6, 16 + line_h + 2 + 4 + (line_h + 2), line_h + 2, 0, 3, 16765812);
		drawLines(statLabels, w / 3 + 6, 16 + line_h + 2 + 4 + 4 * (line_h + 2), line_h + 2, 4, 3, 16765812);
		drawLines(statLabels, w / 3 + 6, 16 + line_h + 2 + 4 + 7 * (line_h + 2), line_h + 2, 7, 3, 16765812);
		g.drawString(player.stats[0] + "~" + player.stats[1], w - 14, 16 + line_h + 2 + 4 + (line_h + 2), 24);
		g.drawString(String.valueOf(player.hp) + "/" + String.valueOf(player.maxHp), w - 14,
				16 + line_h + 2 + 4 + 2 * (line_h + 2), 24);
		g.drawString(String.valueOf(player.mp) + "/" + String.valueOf(player.maxMp), w - 14,
				16 + line_h + 2 + 4 + 3 * (line_h + 2), 24);
		for (int i = 0; i < 3; i++) {
			g.drawString(String.valueOf(player.stats[4 + i]), w - 14, 16 + line_h + 2 + 4 + 4 * (line_h + 2) + i * (line_h + 2), 24);
			// The last three rows show stats[7 + i] over level + 1 + stats[21 + i].
			g.drawString(player.stats[7 + i] + "/" + (player.level + 1 + player.stats[21 + i]), w - 14,
					16 + line_h + 2 + 4 + 7 * (line_h + 2) + i * (line_h + 2), 24);
		}
		g.drawString("\u7b49\u7ea7", 6, 20, 20);
		g.drawString(String.valueOf(player.level), w / 3 - 6, 20, 24);
		g.drawString("\u7ecf\u9a8c", 6 + w / 3, 20, 20);
		g.drawString(player.exp + "/" + player.expNext, w - 14, 20, 24);
	}

	private void drawSkills() {
		g.drawLine(149, 2, 149, 234);
		g.drawLine(2, 48, w - 2, 48);
		g.drawLine(2, 234, w - 2, 234);
		// Player2.skillGrid is 5 x 5, with skills on even rows and columns and links between them.
		// Cursor cell m of the 3 x 3 view is grid index m / 3 * 10 + m % 3 * 2, so 5 gives 14, row
		// 2 column 4.
		byte skill = Player2.skillGrid[menusel[submenu] / 3 * 10 + menusel[submenu] % 3 * 2];
		drawField(22, 245, skillNames, skill, 3, 16749043);
		drawField(154, 53, skillLabels, 0, 4, 16765812);
		drawField(154, 53 + 2 * line_h - 2, skillLabels, 1, 4, 16765812);
		drawField(154, 53 + 4 * line_h - 2, skillLabels, Player2.SKILL_TABLE[3][skill], 4, 16765812);
		drawField(154, 53 + 6 * line_h - 2, skillLabels, Player2.SKILL_TABLE[4][skill], 4, 16765812);
		drawLines(skillDescriptions, 9, 270, line_h + 2, skill, 1, 16765812);
		g.drawString("\u52a0\u70b9", 175, 20, 20);
		g.setColor(16749043);
		g.drawString(String.valueOf(player.skillPoints), 225, 20, 24);
		g.drawString(String.valueOf(player.getPower(skill)), 225, 53 + line_h - 2, 24);
		g.drawString(String.valueOf(player.getCost(skill)), 225, 53 + 3 * line_h - 2, 24);
		g.drawString(String.valueOf(player.getBaseRange(skill)), 225, 53 + 5 * line_h - 2, 24);
		g.drawString(String.valueOf(player.getDuration(skill)), 225, 53 + 7 * line_h - 2, 24);
		g.setColor(16777215);
		drawOutlinedText(g, "\u51b0", 20, 20, 0, 11861798, 20, 2 * line_h, line_h);
		drawOutlinedText(g, "\u529b", 70, 20, 0, 11861798, 20, 2 * line_h, line_h);
		drawOutlinedText(g, "\u706b", 120, 20, 0, 11861798, 20, 2 * line_h, line_h);
		// Skill cells sit 50 pixels apart across and 60 down, matching the cursor rectangle at 20
		// + (m % 3) * 50 and 65 + (m / 3) * 60.
		for (int row = 0; row < 5; row += 2) {
			for (int col = 0; col < 5; col += 2) {
				g.setClip(20 + col * 25, 65 + row * 30, 20, 20);
				g.setColor(8421376);
				g.drawRect(20 + col * 25, 65 + row * 30, 19, 19);
				if (player.level < Player2.SKILL_TABLE[0][Player2.skillGrid[row * 5 + col]]) {
					g.setColor(colorTable[3]);
				} else {
					g.setColor(colorTable[Player2.skillGrid[row * 5 + col] / 3]);
				}
				g.fillRect(21 + col * 25, 67 + row * 30, 18, 18);
				uiSprite.paint(g, 20 + col * 25, 65 + row * 30, 8 + Player2.skillGrid[row * 5 + col], 0, 0);
				g.setClip(0, 0, w, h);
				g.setColor(7733247);
				g.drawString(String.valueOf(player.skillLevels[Player2.skillGrid[row * 5 + col]]), 42 + col * 25, 105 + row * 30, 40);
			}
			g.setClip(0, 0, w, h);
			for (int col = 1; col < 5; col += 2) {
				// Links on odd columns are painted when non-zero, in one of two forms by sign;
				// links on odd rows only when positive.
				if (Player2.skillGrid[row * 5 + col] > 0) {
					uiSprite.paint(g, 26 + col * 25, 72 + row * 30, 3, 0, 0);
				} else if (Player2.skillGrid[row * 5 + col] < 0) {
					uiSprite.paint(g, 32 + col * 25, 72 + row * 30, -2147483645, 0, 0);
				}
			}
		}
		for (int row = 1; row < 5; row += 2) {
			for (int col = 0; col < 5; col += 2) {
				if (Player2.skillGrid[row * 5 + col] > 0) {
					uiSprite.paint(g, 29 + col * 25, 75 + row * 30, 22, 0, 0);
				}
			}
		}
		// The cursor blinks only when a point can be spent on the selected skill; otherwise it
		// stays drawn.
		if (player.skillPoints <= 0
				|| player.level < Player2.SKILL_TABLE[0][Player2.skillGrid[menusel[submenu] / 3 * 10 + menusel[submenu] % 3 * 2]]
				|| frameCount % 5L <= 2L) {
			g.setClip(0, 0, w, h);
			g.setColor(16776960);
			g.drawRect(20 + menusel[submenu] % 3 * 50, 65 + menusel[submenu] / 3 * 60, 21, 21);
		}
		if (player.skillPoints > 0) {
			redraw = true;
			if (frameCount % 5L < 3L) {
				g.setColor(16711680);
				g.drawString(String.valueOf(player.skillPoints), 225, 38, 40);
			}
		}
	}

	/**
	 * Repaints the current page only when redraw is set, then handles one queued key, which sets
	 * redraw again. Key 64 cycles pages 0, 1, 2 and back to 0, closes the action list to page 0,
	 * and is ignored in the shop.
	 */
	private void updateSubmenu() {
		if (redraw) {
			redraw = false;
			drawFrame(submenu < 3, submenu < 3);
			switch (submenu) {
			case 0:
				drawEquipment();
				break;
			case 1:
				drawStats();
				break;
			case 2:
				drawSkills();
				break;
			case 3:
				drawEquipment();
				totalobj = 0;
				if (player.getEquipSlot(menusel[0]) < 0) {
					totalobj = 1;
				}
				objcount = totalobj;
				while (objcount < 3) {
					drawLines(menuText, 28, (h - 205) / 2 + 180 + objcount * (line_h + 1), 0, itemActions[menusel[0] / 8][objcount], 1,
							scenestate == objcount ? 3407796 : 16765812);
					objcount++;
				}
				break;
			case 4:
				drawShop();
				if (shopOpen) {
					if (!buyMode) {
						if (lastShopSel[0] != menusel[0]) {
							lastShopSel[0] = menusel[0];
							shopSelChanged = true;
						}
						// In sell mode an invisible item starts the list at option 1. The default
						// selection resets only when the cell changed since the list was last
						// drawn.
						if (!player.eqs[menusel[0]].visible) {
							if (shopSelChanged) {
								scenestate = 1;
								shopSelChanged = false;
							}
							shopOptionStart = 1;
						} else {
							if (shopSelChanged) {
								scenestate = 0;
								shopSelChanged = false;
							}
							shopOptionStart = 0;
						}
						objcount = shopOptionStart;
						while (objcount < 3) {
							drawtxt(sellOptions[objcount], 28, (h - 205) / 2 + 180 + objcount * (line_h + 1),
									scenestate == objcount ? 3407796 : 16765812);
							objcount++;
						}
					} else {
						if (lastShopSel[1] != menusel[4]) {
							lastShopSel[1] = menusel[4];
							shopSelChanged = true;
						}
						// In buy mode, cells 10 and 11 start the list at option 1.
						if (menusel[4] > 9) {
							if (shopSelChanged) {
								scenestate = 1;
								shopSelChanged = false;
							}
							shopOptionStart = 1;
						} else {
							if (shopSelChanged) {
								scenestate = 0;
								shopSelChanged = false;
							}
							shopOptionStart = 0;
						}
						objcount = shopOptionStart;
						while (objcount < 3) {
							drawtxt(buyOptions[objcount], 28, (h - 205) / 2 + 180 + objcount * (line_h + 1),
									scenestate == objcount ? 3407796 : 16765812);
							objcount++;
						}
					}
				}
				// Cell icons: cells 0..7 draw sprite types 3..10, and cells 8 and 9 the UI frames
				// 2 and 18 that also appear beside items[1] and items[2].
				for (int i = 0; i < 10; i++) {
					int col = i % 4;
					int row = i / 4;
					if (i > 7) {
						if (i == 8) {
							uiSprite.paint(g, 85 + col * 24 + 58, 38 + row * 24 + (h - 205) / 2, 2, 0, 0);
						} else {
							uiSprite.paint(g, 85 + col * 24 + 58, 38 + row * 24 + (h - 205) / 2, 18, 0, 0);
						}
					} else {
						TileMap.spriteTypes[3 + i].drawFrame(g, 88 + col * 24 + 58, 43 + row * 24 + (h - 205) / 2, 0, 0, 0, 0);
					}
				}
				break;
			default:
				break;
			}
		}
		int key;
		if ((key = nextKey()) != 0) {
			redraw = true;
			switch (key) {
			case 64:
				if (submenu != 4) {
					submenu++;
					if (submenu > 2) {
						submenu = 0;
						return;
					}
				}
				break;
			default:
				handleSubmenuKey(key);
				break;
			}
		}
	}

	public final void drawtxt(String s, int x, int y, int color) {
		g.setColor(color);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Places the player at the stage entry from spawnData, x in bytes 1..2 and y in bytes 3..4.
	 * The camera centres on a point 32 pixels below the entry and is clamped to the map. After the
	 * world cell is updated, the player moves to 20 pixels below the entry and the tile cache is
	 * reset.
	 */
	public final void initCamera() {
		int screenW = w << 10;
		int screenH = h << 10;
		int mapW = map.getWidth();
		int mapH = map.getHeight();
		int maxX = mapW << 10;
		int maxY = mapH << 10;
		player.x = GameMIDlet.bytesToInt(world.spawnData[player.entryIndex], 1, 2);
		player.x <<= 10;
		player.y = GameMIDlet.bytesToInt(world.spawnData[player.entryIndex], 3, 2) + 32;
		player.y <<= 10;
		camX = player.x - screenW / 2;
		camY = player.y - screenH / 2;
		// With a 1000 x 800 map and entry (100, 700), camX 100 - 120 clamps to 0 and camY 732 -
		// 160 = 572 clamps to 800 - 320 = 480.
		if (camX > maxX - screenW) {
			camX = maxX - screenW;
		}
		if (camX < 0) {
			camX = 0;
		}
		if (camY > maxY - screenH) {
			camY = maxY - screenH;
		}
		if (camY < 0) {
			camY = 0;
		}
		int viewX = camX >> 10;
		int viewY = camY >> 10;
		world.updateCell(viewX, viewY);
		player.x = GameMIDlet.bytesToInt(world.spawnData[player.entryIndex], 1, 2);
		player.x <<= 10;
		player.y = GameMIDlet.bytesToInt(world.spawnData[player.entryIndex], 3, 2) + 20;
		player.y <<= 10;
		map.resetCache();
		map.setScrollPosition(viewX, viewY);
	}

	public final void camera() {
		int screenW = w << 10;
		int screenH = h << 10;
		int mapW = map.getWidth();
		int mapH = map.getHeight();
		int maxX = mapW << 10;
		int maxY = mapH << 10;
		// camDX and camDY are added in 22.10 units. camDX also holds the main-menu entry count while
		// mapstate is 4.
		camX += camDX;
		camY += camDY;
		// With a positive step, camX becomes min(camX + camDX, player.x - half screen); with a
		// negative one, the max. A zero step leaves the axis only clamped, and camY follows the
		// same rule.
		if (camDX > 0) {
			if (player.x - camX < screenW / 2) {
				camX = player.x - screenW / 2;
			}
		} else if (camDX < 0 && player.x - camX > screenW / 2) {
			camX = player.x - screenW / 2;
		}
		if (camDY > 0) {
			if (camY > player.y - screenH / 2) {
				camY = player.y - screenH / 2;
			}
		} else if (camDY < 0 && camY < player.y - screenH / 2) {
			camY = player.y - screenH / 2;
		}
		if (camX > maxX - screenW) {
			camX = maxX - screenW;
		}
		if (camX < 0) {
			camX = 0;
		}
		if (camY > maxY - screenH) {
			camY = maxY - screenH;
		}
		if (camY < 0) {
			camY = 0;
		}
	}

	/**
	 * Maps a sprite type to its class. Type 0 always returns the one player, creating it and the
	 * squad only once, and resets the focus to the player; unlisted types get a plain Sprite2.
	 */
	public final Sprite2 createSprite(int type, Animation spriteMap) {
		switch (type) {
		case 0:
			if (player == null) {
				player = new Player2(type, spriteMap);
			}
			if (squad == null) {
				squad = new Squad(100, spriteMap);
			}
			focus = player;
			return player;
		case 1:
		case 11:
		case 13:
		case 14:
		case 16:
		case 32:
			return new Actor(type, spriteMap);
		case 2:
			return new Equipment(type, spriteMap);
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
			return new TaskGate(type, spriteMap);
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
			return new Enemy2(type, spriteMap);
		case 18:
		case 20:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			return new Enemy(type, spriteMap);
		case 41:
			return new Powerup(type, spriteMap);
		case 42:
			return new Walker(type, spriteMap);
		default:
			return new Sprite2(type, spriteMap);
		}
	}

	/**
	 * Runs one step per paint. Step 0 loads the font, buffers and images, and steps 1 to 3 each
	 * show a splash for over 1700 ms. Step 4 waits at the sound prompt for a soft key, steps 5 to
	 * 8 each run TileMap.initStage, and step 9 loads the texts and 15 enemy stat rows and opens
	 * the six-row menu.
	 */
	public final void updateLoading() {
		switch (scenestate) {
		case 0:
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			line_h = font.getHeight() + 2;
			// Sprites reach this canvas's state through Sprite2.world.
			Sprite2.world = this;
			minimapPixels = new short[9152];
			all = new Sprite2[100];
			uiSprite = Entity.create(19);
			g.setFont(font);
			images[0] = loadImage(30, "/res/sptpng.bin");
			images[1] = loadImage(29, "/res/sptpng.bin");
			images[2] = loadImage(31, "/res/sptpng.bin");
			images[3] = loadImage(32, "/res/sptpng.bin");
			images[4] = loadImage(28, "/res/sptpng.bin");
			scenestate++;
			stime = System.currentTimeMillis();
			return;
		case 1:
			g.setClip(0, 0, w, h);
			g.setColor(16777215);
			g.fillRect(0, 0, w, h);
			g.drawImage(images[0], w / 2, h / 2, 3);
			ntime = System.currentTimeMillis();
			if (ntime - stime > 1700L) {
				scenestate++;
				stime = System.currentTimeMillis();
				images[0] = null;
				return;
			}
			break;
		case 2:
			g.setColor(16777215);
			g.fillRect(0, 0, w, h);
			g.drawImage(images[1], 12, 62, 20);
			g.drawImage(images[2], w / 2, h / 2 + 50, 3);
			g.setColor(10135212);
			g.drawString("\u793a\u4f8b\u516c\u53f8\u53d1\u884c", 60, h - 52, 20);
			ntime = System.currentTimeMillis();
			if (ntime - stime > 1700L) {
				scenestate++;
				stime = System.currentTimeMillis();
				images[1] = null;
				images[2] = null;
				return;
			}
			break;
		case 3:
			g.setColor(16777215);
			g.fillRect(0, 0, w, h);
			g.drawImage(images[3], w / 2, h / 2, 3);
			ntime = System.currentTimeMillis();
			if (ntime - stime > 1700L) {
				scenestate++;
				stime = System.currentTimeMillis();
				images[3] = null;
				return;
			}
			break;
		case 4:
			drawSoundPrompt();
			return;
		case 5:
		case 6:
		case 7:
		case 8:
			drawLogo();
			TileMap.initStage(this);
			drawProgressBar(72, h - 25, scenestate - 4, 4);
			g.setColor(16777215);
			scenestate++;
			return;
		case 9:
			skillNames = loadText(1, "/res/level.bin");
			itemNames = loadText(1, "/res/t.ptx");
			statLabels = loadText(2, "/res/t.ptx");
			Equipment.groupName = loadText(5, "/res/level.bin");
			skillLabels = loadText(4, "/res/t.ptx");
			skillDescriptions = loadText(2, "/res/level.bin");
			menuText = loadText(6, "/res/level.bin");
			stageNames = loadText(0, "/res/level.bin");
			Enemy2.statRows = new byte[15][];
			for (int q = 0; q < 15; q++) {
				Enemy2.statRows[q] = GameMIDlet.loadResourceChunk("/res/enemy.bin", q);
			}
			camDX = 6;
			mapstate = 4;
			// Setting -1 and then incrementing leaves scenestate 0, the first menu row.
			scenestate = -1;
			clearKeys();
			scenestate++;
			break;
		default:
			break;
		}
	}

	/**
	 * The filled width is barW * value / max, so 72 * 2 / 3 = 48 pixels, inside a frame centred on
	 * the screen width.
	 */
	public final void drawProgressBar(int barW, int y, int value, int max) {
		g.setClip(0, 0, w, h);
		g.setColor(9199);
		g.drawRect((w - barW) / 2 - 2, y - 2, barW + 3, 8);
		g.setColor(16777215);
		g.fillRect((w - barW) / 2 - 1, y - 1, barW + 2, 7);
		g.setColor(133);
		g.fillRect((w - barW) / 2, y, barW * value / max, 5);
	}

	/**
	 * Each step runs in its own frame, so paint redraws the progress bar between them. Step 1
	 * loads the stage world, step 2 sets the camera and minimap size, and step 3 names the stage
	 * and enters play.
	 */
	public final void loadStage(int stageIndex) {
		switch (scenestate) {
		case 0:
			scenestate = 1;
			return;
		case 1:
			world = TileMap.load(this, stageIndex);
			scenestate = 2;
			return;
		case 2:
			map = TileMap.tileLayer;
			initCamera();
			// One minimap pixel covers 8 map pixels, capped at 88 x 104 to fit minimapPixels: a
			// 1024-pixel-wide map gives 128, capped to 88.
			minimapW = map.getWidth() >> 3;
			if (minimapW > 88) {
				minimapW = 88;
			}
			minimapH = map.getHeight() >> 3;
			if (minimapH > 104) {
				minimapH = 104;
			}
			minimapCacheX = -1;
			minimapCacheY = -1;
			scenestate = 3;
			return;
		case 3:
			redraw = true;
			stageName = null;
			stageName = getLine(stageNames, 1 + stageIndex);
			clearKeys();
			player.setState(0, Sprite2.DIR_RIGHT);
			player.updateStats(false);
			mapstate = 10;
			return;
		default:
			return;
		}
	}

	/**
	 * Loops while thread is non-null, calling repaint whenever paint is not running. It first
	 * sleeps a quarter of the frame time left: after 20 ms it sleeps (100 - 20) / 4 = 20 ms. Any
	 * exception ends the loop.
	 */
	public final void run() {
		try {
			long frameStart = System.currentTimeMillis();
			while (thread != null) {
				if (isRunning && !isPainting) {
					long elapsed;
					if ((elapsed = System.currentTimeMillis() - frameStart) < frameTime) {
						Thread.sleep((frameTime - elapsed) / 4L);
					}
					repaint();
					frameStart = System.currentTimeMillis();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// maps a device key code to the game's key bit
	private int parseKey(int key) {
		// A direction key and its digit twin share a bit: 1 left, 2 right, 4 up, 8 down and 16
		// select. Soft keys -6 and -7 give 4608 and 5120.
		int realkey = 0;
		switch (key) {
		case -7:
			realkey = 5120;
			break;
		case -6:
			realkey = 4608;
			break;
		case -5:
		case KEY_NUM5:
			realkey = 16;
			break;
		case -4:
		case KEY_NUM6:
			realkey = 2;
			break;
		case -3:
		case KEY_NUM4:
			realkey = 1;
			break;
		case -2:
		case KEY_NUM8:
			realkey = 8;
			break;
		case -1:
		case KEY_NUM2:
			realkey = 4;
			break;
		case KEY_POUND:
			realkey = 512;
			break;
		case KEY_STAR:
			realkey = 256;
			break;
		case KEY_NUM0:
			realkey = 4096;
			break;
		case KEY_NUM1:
			realkey = 128;
			break;
		case KEY_NUM3:
			realkey = 64;
			break;
		case KEY_NUM7:
			realkey = 2048;
			break;
		case KEY_NUM9:
			realkey = 1024;
			break;
		default:
			break;
		}
		return realkey;
	}

	/**
	 * The soft keys switch screens at once without the queue; any other key is ORed into keyboard
	 * and queued.
	 */
	public final void keyPressed(int key) {
		switch (key) {
		case -7:
			key = 5120;
			break;
		case -6:
			key = 4608;
			break;
		default:
			break;
		}
		// Left soft key: in play it opens the menu on the resume row, and in the menu it acts as
		// select. On submenu pages 0..2 and text pages with a page button it queues 64. At the
		// overwrite prompt it starts and saves a new game, and at the sound prompt it turns sound
		// on.
		if (key == 4608) {
			if (mapstate == 10) {
				clearKeys();
				camDX = 7;
				scenestate = 6;
				mapstate = 4;
				return;
			}
			if (mapstate == 4) {
				queueKey(16, false);
				return;
			}
			if (mapstate == 12 && submenu < 3 || mapstate == 6 && (submenu == 0 || exportRecordId >= 0 && submenu == 1)) {
				queueKey(64, false);
				return;
			}
			if (mapstate == 15) {
				startNewGame();
				saveGame(0);
				return;
			}
			if (mapstate == 1 && scenestate == 4) {
				sound = true;
				scenestate++;
			}
			return;
		}
		// Right soft key: in play it opens submenu page 0, and on text pages, the no-save notice
		// and the overwrite prompt it returns to the menu. On submenu pages 0..2 it resumes play,
		// at the sound prompt it turns sound off, and in the shop it leaves to play.
		if (key == 5120) {
			if (mapstate == 10) {
				submenu = 0;
				menusel[submenu] = 0;
				clearKeys();
				redraw = true;
				mapstate = 12;
				scenestate = -1;
				return;
			}
			if (mapstate != 6 && mapstate != 7 && mapstate != 13 && mapstate != 15) {
				if (mapstate == 12 && submenu < 3) {
					redraw = true;
					mapstate = 10;
					clearKeys();
					player.updateStats(false);
					return;
				}
				if (mapstate == 1 && scenestate == 4) {
					sound = false;
					scenestate++;
					return;
				}
				if (mapstate == 12 && submenu == 4) {
					player.setState(0, Sprite2.DIR_RIGHT);
					if (squad.visible) {
						focus = squad;
					} else {
						focus = player;
					}
					clearKeys();
					mapstate = 10;
					shopOpen = false;
				}
				return;
			}
			redraw = true;
			mapstate = 4;
			return;
		}
		int keyMask = parseKey(key);
		oldkey = keyboard;
		keyboard |= keyMask;
		queueKey(keyMask, false);
	}

	/**
	 * True once for a bit set in keyboard but not in oldkey. It copies keyboard into oldkey, so a
	 * second call for the same press returns false.
	 */
	public final boolean isKeyTapped(int bitmap) {
		if ((keyboard & bitmap) != 0 && (oldkey & bitmap) == 0) {
			oldkey = keyboard;
			return true;
		}
		return false;
	}

	public final void keyReleased(int key) {
		int keyMask = parseKey(key);
		oldkey = keyboard;
		keyboard &= ~keyMask;
	}

	/**
	 * Empties the queue and both masks, so a press made before a screen change does not reach the
	 * next screen.
	 */
	public final void clearKeys() {
		keyWriteIndex = 0;
		keyReadIndex = 0;
		keyboard = 0;
		oldkey = 0;
	}

	protected final void queueKey(int key, boolean isVirtual) {
		// A virtual key carries the top bit, so it never equals the plain masks the screens
		// compare against.
		if (isVirtual) {
			keys[keyWriteIndex] = key | 0x80000000;
		} else {
			keys[keyWriteIndex] = key;
		}
		keyWriteIndex++;
		if (keyWriteIndex >= keyQueueSize) {
			keyWriteIndex = 0;
		}
		// With keyWriteIndex == keyReadIndex meaning empty, the buffer holds keyQueueSize - 1
		// keys. When it is full, the oldest key is dropped to make room.
		if (keyWriteIndex == keyReadIndex) {
			keyReadIndex++;
			if (keyReadIndex >= keyQueueSize) {
				keyReadIndex = 0;
			}
		}
	}

	// returns the next queued key, or 0 when the buffer is empty
	protected final int nextKey() {
		if (keyWriteIndex == keyReadIndex) {
			return 0;
		}
		int key = keys[keyReadIndex];
		keyReadIndex++;
		if (keyReadIndex == keyQueueSize) {
			keyReadIndex = 0;
		}
		return key;
	}

	private void handleSubmenuKey(int key) {
		switch (submenu) {
		case 0:
			switch (key) {
			case 1:
				// Left on the equipment page: cells 0 and 1 swap, and cells 2..4 cycle 2 to 4 to 3
				// to 2. Cells 5 and 7 swap and 6 stays. Inventory cells 8..15 wrap within their
				// row of four, so 8 goes to 11.
				if (menusel[submenu] < 2) {
					menusel[submenu] = (menusel[submenu] + 1) % 2;
					break;
				}
				if (menusel[submenu] < 5) {
					menusel[submenu] = menusel[submenu] % 3 + 2;
					break;
				}
				if (menusel[submenu] == 5) {
					menusel[submenu] = 7;
					break;
				}
				if (menusel[submenu] == 7) {
					menusel[submenu] = 5;
					break;
				}
				if (menusel[submenu] != 6) {
					menusel[submenu] = ((menusel[submenu] - 8) % 4 + 3) % 4 + (menusel[submenu] - 8) / 4 * 4 + 8;
				}
				break;
			case 2:
				// Right mirrors left: cells 2..4 go 2 to 3 to 4 to 2, and inventory cells step one
				// column right with wrap, so 11 goes to 8.
				if (menusel[submenu] < 2) {
					menusel[submenu] = (menusel[submenu] + 1) % 2;
					break;
				}
				if (menusel[submenu] < 5) {
					menusel[submenu] = (menusel[submenu] - 1) % 3 + 2;
					break;
				}
				if (menusel[submenu] == 5) {
					menusel[submenu] = 7;
					break;
				}
				if (menusel[submenu] == 7) {
					menusel[submenu] = 5;
					break;
				}
				if (menusel[submenu] != 6) {
					menusel[submenu] = ((menusel[submenu] - 8) % 4 + 1) % 4 + (menusel[submenu] - 8) / 4 * 4 + 8;
				}
				break;
			case 4:
				// Up: cells 0 and 1 go to 12, and cells 12..15 move up one row. Cells 8..11 go to
				// 5, cells 5 and 7 to 6, cell 6 to 2, and cells 2..4 to 0.
				if (menusel[submenu] < 2) {
					menusel[submenu] = 12;
					break;
				}
				if (menusel[submenu] > 11) {
					menusel[submenu] -= 4;
					break;
				}
				if (menusel[submenu] != 5 && menusel[submenu] != 7) {
					if (menusel[submenu] == 6) {
						menusel[submenu] = 2;
						break;
					}
					if (menusel[submenu] > 7) {
						menusel[submenu] = 5;
						break;
					}
					menusel[submenu] = 0;
					break;
				}
				menusel[submenu] = 6;
				break;
			case 8:
				// Down: cells 0 and 1 go to 2, and cells 2..4 to 6. Cell 6 goes to 5, and cells 5
				// and 7 to 8. Cells 8..11 move down a row, and cells 12..15 wrap to 0.
				if (menusel[submenu] < 2) {
					menusel[submenu] = 2;
					break;
				}
				if (menusel[submenu] < 5) {
					menusel[submenu] = 6;
					break;
				}
				if (menusel[submenu] == 6) {
					menusel[submenu] = 5;
					break;
				}
				if (menusel[submenu] != 5 && menusel[submenu] != 7) {
					if (menusel[submenu] < 12) {
						menusel[submenu] += 4;
						break;
					}
					menusel[submenu] = 0;
					break;
				}
				menusel[submenu] = 8;
				break;
			case 16:
				// Select opens the action list for a visible item, starting on option 1 when the
				// first action is hidden.
				if (player.eqs[menusel[0]].visible) {
					scenestate = 0;
					if (player.getEquipSlot(menusel[0]) < 0) {
						scenestate = 1;
					}
					submenu = 3;
				}
				break;
			default:
				break;
			}
			return;
		case 1:
			// The stats page reacts only while points remain: up and down wrap over rows 0..3, and
			// select adds one to stats[10 + row] for one point.
			if (player.statPoints > 0) {
				switch (key) {
				case 4:
					menusel[submenu] = (menusel[submenu] + 3) % 4;
					break;
				case 8:
					menusel[submenu] = (menusel[submenu] + 1) % 4;
					break;
				case 16:
					player.stats[10 + menusel[submenu]]++;
					player.updateStats(false);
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
				menusel[submenu]--;
				break;
			case 2:
				menusel[submenu]++;
				break;
			case 4:
				menusel[submenu] -= 3;
				break;
			case 8:
				menusel[submenu] += 3;
				break;
			case 16:
				// Upgrading needs a skill point and a level of at least SKILL_TABLE[0] for the
				// selected skill.
				if (player.skillPoints > 0
						&& player.level >= Player2.SKILL_TABLE[0][Player2.skillGrid[menusel[submenu] / 3 * 10 + menusel[submenu] % 3 * 2]]) {
					player.skillLevels[Player2.skillGrid[menusel[submenu] / 3 * 10 + menusel[submenu] % 3 * 2]]++;
					player.skillPoints--;
					player.updateStats(false);
				}
				break;
			default:
				break;
			}
			// The cursor moves 1 across or 3 down and wraps into 0..8 with (9 + m) % 9, so left
			// from 0 gives 8 and down from 7 gives 1.
			menusel[submenu] = (9 + menusel[submenu]) % 9;
			return;
		case 3:
			switch (key) {
			case 4:
				// With all three options shown the cursor cycles 0..2. With option 0 hidden it
				// toggles between 1 and 2: (1 - 2 + 2) % 2 + 1 = 2.
				if (totalobj == 0) {
					scenestate = (scenestate - 1 + 3) % 3;
					break;
				}
				if (totalobj == 1) {
					scenestate = (scenestate - 2 + 2) % 2 + 1;
				}
				break;
			case 8:
				if (totalobj == 0) {
					scenestate = (scenestate + 1 + 3) % 3;
					break;
				}
				if (totalobj == 1) {
					scenestate = (scenestate + 2) % 2 + 1;
				}
				break;
			case 16:
				if (submenu == 3) {
					switch (scenestate) {
					case 0:
						// Option 0 equips. For an inventory cell, the item already in the target
						// slot is held in player.cursor and the selected item goes into the slot.
						// The held item, if visible, then takes the inventory cell; otherwise the
						// cell is emptied.
						if (menusel[0] > 7) {
							player.cursor.copyFrom(player.eqs[player.getEquipSlot(menusel[0])]);
						}
						player.eqs[player.getEquipSlot(menusel[0])].copyFrom(player.eqs[menusel[0]]);
						if (menusel[0] > 7 && player.cursor.visible) {
							player.eqs[menusel[0]].copyFrom(player.cursor);
							break;
						}
						player.eqs[menusel[0]].visible = false;
						break;
					case 1:
						// Option 1 discards the item by hiding it.
						player.eqs[menusel[0]].visible = false;
						break;
					default:
						break;
					}
					player.updateStats(false);
					submenu = 0;
				}
				break;
			default:
				break;
			}
			return;
		case 4:
			switch (key) {
			case 1:
				// The shop cursor menusel[4] runs 0..19. Cells 0..7 are shop equipment (shopItems),
				// 8..9 the two items priced 10, 10..11 have no price, and 12..19 are inventory
				// cells 8..15. buyMode is true while the cursor is in the shop part.
				if (!shopOpen) {
					// Left and right step through cells 0..19 in order, clamped at both ends and
					// crossing between shop and inventory. buyMode and menusel[0] follow the new
					// cell.
					menusel[4]--;
					if (menusel[4] < 0) {
						menusel[4] = 0;
					}
					if (menusel[4] < 12) {
						buyMode = true;
						return;
					}
					if (menusel[4] > 11) {
						buyMode = false;
						menusel[0] = menusel[4] - 4;
						return;
					}
				}
				break;
			case 2:
				if (!shopOpen) {
					menusel[4]++;
					if (menusel[4] > 19) {
						menusel[4] = 19;
					}
					if (menusel[4] > 11) {
						buyMode = false;
						menusel[0] = menusel[4] - 4;
					}
				}
				break;
			case 4:
				if (!shopOpen) {
					// Up and down move a whole row of four only while the result stays in 0..19.
					// With the option list open, they move through the options instead, as in the
					// action list.
					if (menusel[4] >= 4 && menusel[4] < 20) {
						menusel[4] -= 4;
						if (menusel[4] < 12) {
							buyMode = true;
							return;
						}
					}
					break;
				}
				if (shopOptionStart == 0) {
					scenestate = (scenestate - 1 + 3) % 3;
					return;
				}
				if (shopOptionStart == 1) {
					scenestate = (scenestate - 2 + 2) % 2 + 1;
					return;
				}
				break;
			case 8:
				if (!shopOpen) {
					if (menusel[4] >= 0 && menusel[4] < 16) {
						menusel[4] += 4;
						if (menusel[4] > 11) {
							buyMode = false;
							menusel[0] = menusel[4] - 4;
							return;
						}
					}
					break;
				}
				if (shopOptionStart == 0) {
					scenestate = (scenestate + 1 + 3) % 3;
					return;
				}
				if (shopOptionStart == 1) {
					scenestate = (scenestate + 2) % 2 + 1;
					return;
				}
				break;
			case 16:
				if (shopOpen) {
					switch (scenestate) {
					case 0:
						if (buyMode) {
							// Buying equipment needs items[0] of at least the price, and the item
							// goes into the highest free inventory slot from 15 down to 8. With no
							// free slot nothing is taken.
							if (menusel[4] >= 0 && menusel[4] < 8 && player.items[0] >= shopItems[menusel[4]].price) {
								for (int slot = 15; slot > 7; slot--) {
									if (!player.eqs[slot].visible) {
										player.eqs[slot].copyFrom(shopItems[menusel[4]]);
										player.items[0] -= shopItems[menusel[4]].price;
										break;
									}
								}
							} else if (player.items[0] >= 10 && menusel[4] >= 8 && menusel[4] < 10 && !player.addItem(menusel[4] - 7, 1)) {
								player.items[0] -= 10;
							}
						} else {
							if (menusel[4] > 11) {
								menusel[0] = menusel[4] - 4;
							}
							// Selling adds a quarter of the price to items[0], empties the slot
							// and moves the cursor to the next inventory cell, wrapping from 19 to
							// 12.
							player.items[0] += player.eqs[menusel[0]].price / 4;
							player.eqs[menusel[0]].visible = false;
							menusel[4]++;
							if (menusel[4] > 19) {
								menusel[4] = 12;
							}
							if (menusel[4] > 11) {
								menusel[0] = menusel[4] - 4;
							}
						}
						shopOpen = false;
						player.updateStats(false);
						break;
					case 1:
						shopOpen = false;
						break;
					case 2:
						// Option 2 leaves the shop the same way the right soft key does.
						player.setState(0, Sprite2.DIR_RIGHT);
						if (squad.visible) {
							focus = squad;
						} else {
							focus = player;
						}
						clearKeys();
						mapstate = 10;
						shopOpen = false;
						break;
					default:
						break;
					}
					return;
				}
				// Select with no list open opens it.
				shopOpen = true;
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
	 * Creates one realized MIDI player per chunk of sound.bin at volume 100. A failing chunk
	 * leaves its slot null, which playSound checks.
	 */
	public static final void loadSounds() {
		for (int i = 0; i < soundCount; i++) {
			try {
				InputStream stream = GameMIDlet.openResourceChunk("/res/sound.bin", i);
				soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
				soundPlayers[i].realize();
				VolumeControl control;
				if ((control = (VolumeControl) soundPlayers[i].getControl("VolumeControl")) != null) {
					control.setLevel(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing while sound is off or the player is missing; otherwise it starts the player at
	 * index and records the index in playIdx.
	 */
	public static final void playSound(int index, int loop) {
		if (soundPlayers != null && soundPlayers[index] != null) {
			if (sound) {
				// The same index already playing is not restarted.
				// Starting another index leaves earlier players as they are, and stopSound stops
				// only the last started one.
				if (playIdx >= 0 && soundPlayers[playIdx].getState() == Player.STARTED && playIdx == index) {
					return;
				}
				playIdx = index;
				try {
					soundPlayers[index].start();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			return;
		}
	}

	/**
	 * Stops the player at playIdx if it is running; other players are left as they are.
	 */
	public static final void stopSound() {
		try {
			if (soundPlayers == null || playIdx < 0 || soundPlayers[playIdx] == null) {
				return;
			}
			if (playIdx >= 0 && soundPlayers[playIdx].getState() == Player.STARTED) {
				soundPlayers[playIdx].stop();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	// reads a chunk of two-byte characters as a string
	public final String loadText(int index, String path) {
		// Each two bytes become one char via bytesToInt, so a 10-byte chunk gives 5 chars and a
		// trailing odd byte is dropped. null comes back when the chunk is missing.
		String text = null;
		byte[] data;
		if ((data = GameMIDlet.loadResourceChunk(path, index)) != null) {
			char[] chars = new char[data.length / 2];
			for (int q = 0; q < data.length / 2; q++) {
				chars[q] = (char) GameMIDlet.bytesToInt(data, q * 2, 2);
			}
			text = new String(chars);
			System.gc();
			return text;
		}
		return text;
	}

	/**
	 * Draws entry index of a table of fixed len-character entries: index 4 with len 3 is chars
	 * 12..14.
	 */
	public final void drawField(int x, int y, String s, int index, int len, int color) {
		g.setColor(color);
		g.drawString(s.substring(len * index, len * (index + 1)), x, y, 20);
	}

	// draws up to maxLines lines of a CR/LF separated text, starting at firstLine
	public final void drawLines(String s, int x, int y, int lineH, int firstLine, int maxLines, int color) {
		// Lines end at a CR, and the character after it is skipped, as in CR LF. firstLine 12 with
		// maxLines 12 draws the second page of 12 lines. A firstLine past the last line draws
		// nothing.
		int pos = 0;
		int line = 0;
		g.setColor(color);
		int end;
		do {
			end = s.indexOf(13, pos);
			if (line >= firstLine) {
				if (end == -1) {
					g.drawString(s.substring(pos), x, y, 20);
				} else {
					g.drawString(s.substring(pos, end), x, y, 20);
				}
				y += lineH;
				maxLines--;
			}
			pos = end + 2;
			line++;
		} while (end >= 0 && maxLines > 0);
	}

	/**
	 * Decodes a resource chunk as an image. A missing chunk leaves data null, and the call throws.
	 */
	public static final Image loadImage(int index, String path) {
		byte[] data;
		Image image = Image.createImage(data = GameMIDlet.loadResourceChunk(path, index), 0, data.length);
		System.gc();
		return image;
	}

	/**
	 * The box goes to x 5 when the speaker is in the left half and to w / 2 - 80 otherwise, with
	 * room for the lines measureText counts. With arrow set it gets a pointer down to (px + 6, py)
	 * and a 48 x 48 portrait with the boss name below; without it the box is filled.
	 */
	public final void drawDialog(int px, int py, String text, boolean arrow, Image img, int faceX, int faceY) {
		g.setClip(0, 0, w, h);
		g.setColor(16777215);
		int boxX;
		if (px > w / 2) {
			boxX = w / 2 - 80;
		} else {
			boxX = 5;
		}
		int lines = measureText(text, boxX + 2, 0, w / 2 + 2 * line_h - 1, line_h, false);
		if (arrow) {
			g.setColor(10250586);
			g.drawLine(px, py - 12, px + 6, py);
			g.drawLine(px + 10, py - 12, px + 6, py);
			g.drawLine(boxX + 3, py - 12, px, py - 12);
			g.drawLine(px + 10, py - 12, boxX + w / 2 + 3 * line_h - 4, py - 12);
			g.setColor(14131332);
			g.drawLine(px, py - 12, px + 6, py);
			g.drawLine(px + 10, py - 12, px + 6, py);
			g.drawLine(boxX + 3, py - 12, px, py - 12);
			g.drawLine(px + 10, py - 12, boxX + w / 2 + 3 * line_h - 4, py - 12);
			// Clipping above the arrow's top line hides the box's bottom edge so the arrow joins
			// it. drawOutlinedText resets the clip afterwards.
			g.setClip(0, 0, w, py - 12);
		} else {
			g.setColor(2232610);
			g.fillRoundRect(boxX + 1, py - 20 - lines * line_h + 1, w / 2 + 3 * line_h - 2, lines * line_h + 7, 11, 11);
			g.setColor(0);
		}
		g.setColor(10250586);
		g.drawRoundRect(boxX, py - 20 - lines * line_h + 1, w / 2 + 3 * line_h - 1, lines * line_h + 7, 10, 10);
		g.setColor(14131332);
		g.drawRoundRect(boxX - 1, py - 20 - lines * line_h, w / 2 + 3 * line_h + 1, lines * line_h + 8 + 1, 10, 10);
		drawOutlinedText(g, text, boxX + 2, py - line_h / 2 - lines * line_h - 2, 10354908, 4653055, 20, w / 2 + 2 * line_h - 1, line_h);
		if (arrow) {
			g.setClip(faceX, faceY, 48, 48);
			g.drawImage(img, faceX, faceY, 20);
			g.setClip(0, 0, w, h);
			uiSprite.paint(g, faceX - 1, faceY - 1, 6, 0, 0);
			uiSprite.paint(g, faceX + 33, faceY - 1, 20, 0, 0);
			uiSprite.paint(g, faceX - 1, faceY + 33, 19, 0, 0);
			uiSprite.paint(g, faceX + 33, faceY + 33, 21, 0, 0);
			g.setColor(10250586);
			g.drawRoundRect(faceX - 1, faceY - 2, 49, 50, 5, 5);
			g.drawLine(faceX - 1, faceY + 48, faceX + 47, faceY + 48);
			g.setColor(14131332);
			g.drawRoundRect(faceX - 4, faceY - 1, 55, 72, 5, 5);
			g.drawLine(faceX - 3, faceY + 49, faceX + 47 + 3, faceY + 49);
			drawOutlinedText(g, TaskGate.currentBossName, faceX - 3, faceY + 50, 10354908, 4653055, 20, w / 2 + 2 * line_h - 1, line_h);
		}
	}

	// draws wrapped text with a one pixel outline
	public final void drawOutlinedText(Graphics graphics, String text, int xPos, int yPos, int outlineColor, int textColor,
			int anchor, int width, int height) {
		// Uses two passes over the same wrapping: the outline colour at the eight neighbouring
		// offsets of every line, then the text colour in place. A line takes characters while its
		// width stays below width but keeps at least one, so a glyph wider than width still
		// advances.
		graphics.setClip(0, 0, w, h);
		graphics.setColor(outlineColor);
		int pos0 = 0;
		int startX = xPos;
		int startY = yPos;
		while (pos0 < text.length()) {
			int pos1 = xPos;
			int j = pos0 + 1;
			for (; pos1 < xPos + width && j < text.length(); pos1 = xPos + font.substringWidth(text, pos0, j - pos0), j++) {
			}
			if (pos1 >= xPos + width) {
				j--;
			}
			graphics.drawSubstring(text, pos0, j - pos0, xPos, yPos - 1, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos + 1, yPos - 1, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos + 1, yPos + 1, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos, yPos + 1, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos - 1, yPos + 1, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos - 1, yPos, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos - 1, yPos - 1, anchor);
			graphics.drawSubstring(text, pos0, j - pos0, xPos + 1, yPos, anchor);
			pos0 = j;
			yPos += height;
		}
		graphics.setColor(textColor);
		int start = 0;
		while (start < text.length()) {
			int right = startX;
			int end = start + 1;
			for (; right < startX + width && end < text.length(); right = startX + font.substringWidth(text, start, end - start), end++) {
			}
			if (right >= startX + width) {
				end--;
			}
			graphics.drawSubstring(text, start, end - start, startX, startY, anchor);
			start = end;
			startY += height;
		}
	}

	// counts (and optionally draws) the lines the text wraps into
	public final int measureText(String text, int xPos, int yPos, int width, int lineHeight, boolean draw) {
		// Wraps the same way as drawOutlinedText. An empty text gives 0 lines, and drawDialog
		// sizes its box from the count.
		int pos0 = 0;
		int lines = 0;
		while (pos0 < text.length()) {
			int pos1 = xPos;
			int j;
			for (j = pos0 + 1; pos1 < xPos + width && j < text.length(); j++) {
				if ((pos1 = xPos + font.substringWidth(text, pos0, j - pos0)) >= xPos + width) {
					j--;
					break;
				}
			}
			if (draw) {
				g.drawSubstring(text, pos0, j - pos0, xPos, yPos, 20);
			}
			pos0 = j;
			yPos += lineHeight;
			lines++;
		}
		return lines;
	}

	// returns line number lineno of a CR/LF separated text, or null
	public final String getLine(String s, int lineno) {
		// Lines are split at CR with the following character skipped. For "A\r\nB", lineno 1
		// returns "B" and lineno 2 returns null.
		int pos = 0;
		int line = 0;
		int end;
		do {
			end = s.indexOf(13, pos);
			if (line == lineno) {
				if (end == -1) {
					return s.substring(pos);
				}
				return s.substring(pos, end);
			}
			pos = end + 2;
			line++;
		} while (end >= 0);
		return null;
	}
}
