/*
 * Runs a full-screen tile-maze game on a MIDP Canvas. run() re-queues itself through
 * Display.callSerially and repaints at most every 20 ms. Each paint turns raw key events into
 * per-frame press and repeat bits; updateState then draws the screen for the current numeric state
 * and moves to another state through setState, whose entry actions set up menus, timers and music.
 * Level, scene, path, graphics and string data come from bundled .bin resources, read one step per
 * frame with stateTimer choosing the step. The level is drawn from a wrap-around off-screen tile
 * buffer that only renders cells the camera has newly exposed, and best times and progress are
 * kept in a record store.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that is both the renderer and the state machine; nearly all of its state sits in static
 * fields that every method here reads and writes.
 */
public final class GameCore extends Canvas implements Runnable {

	/**
	 * Starting sizes only; the constructor replaces both with the canvas's real size in
	 * full-screen mode.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	/**
	 * Play-area size in pixels; the constructor rounds the screen size down to a multiple of 16,
	 * so a 220-pixel-high screen gives 208.
	 */
	public static int mapWidth = 128;
	public static int mapHeight = 176;
	public static int offsetY = 0;
	/**
	 * Left margin that centres the play area; the constructor recomputes it once mapWidth is
	 * known.
	 */
	public static int offsetX = (screenWidth - mapWidth) / 2;
	/**
	 * While true, the play states draw the speed meter; updateState clears it 2000 ms after
	 * lastKeyTime.
	 */
	public static boolean showSpeedLabel = false;
	/**
	 * Time of the last press that maps to bit 262144 (Canvas.KEY_STAR, code 42); 0 means no
	 * speed-meter timeout is pending.
	 */
	public static long lastKeyTime = 0L;
	/**
	 * Sound and vibration switches, 1 on and 0 off; the options menu flips them and saves them
	 * through SettingsStore.
	 */
	public static byte soundOn = 1;
	public static byte vibrationOn = 1;
	public static ScoreService scoreService = null;
	public static String userName = "";
	/**
	 * Name typed by multi-tap entry; positions 0 to textLength are filled, and new characters are
	 * added only while textLength is below 14.
	 */
	public char[] textBuffer = new char[17];
	public static long lastKeyPressTime = 0L;
	public static long currentTime = 0L;
	public static boolean repeatKey = false;
	public static int previousKeys;
	/**
	 * Index of the last written character in textBuffer, -1 when empty; an append increments it
	 * first and a delete decrements it.
	 */
	public static int textLength = -1;
	/**
	 * Position within currentKeyChars of the character that the next quick press of the same key
	 * will show.
	 */
	public static int charIndex = 0;
	public String currentKeyChars;
	public boolean isTopRecord = false;
	public SaveStore saveStore = null;
	/**
	 * True from a key press until its release; handleTextInput remembers previousKeys only while
	 * it is set.
	 */
	public static boolean keyDirty = false;
	/**
	 * Set by keyPressed and cleared by handleTextInput, so each key event is turned into text at
	 * most once.
	 */
	public static boolean inputPending = false;
	/**
	 * One 'FASE n -> mm:ss' line per completed level, rebuilt by drawMyScores and listed by state
	 * 106.
	 */
	public String[] levelLabels = new String[14];
	/**
	 * Copies of the score service's lines, shown in a five-row window that starts at
	 * selectedScore.
	 */
	public String[] scoreLines = new String[10];
	public int scrollOffset = 0;
	public int selectedScore = 0;
	/**
	 * Sum of the twelve level times in seconds, computed once every level is done and stored in
	 * two bytes of the save record.
	 */
	public static int totalTime;
	public Image arrowUpImage = loadImage("up");
	public Image arrowDownImage = loadImage("down");
	/**
	 * Cleared to stop the frame loop; the next run() then destroys the MIDlet.
	 */
	public static boolean running = true;
	/**
	 * Frames since the current state was entered. setState sets it to -1, so the first updateState
	 * pass sees 0; loading steps and animations are keyed on it.
	 */
	public static int stateTimer = -1;
	/**
	 * stateTimer value captured when the pause state is entered and put back when play resumes; -1
	 * when nothing is saved.
	 */
	public static int savedState = -1;
	public static long lastRepaintTime;
	public static long frameTime;
	/**
	 * Bits of the keys currently held, kept by keyPressed and keyReleased from mapKey's bits.
	 */
	public static int keysDown;
	/**
	 * Bits that went down since the previous frame; menus and states test them through
	 * isKeyPressed.
	 */
	public static int keysPressed;
	/**
	 * Bits of a second press of the same keys within four frames, used as a double press.
	 */
	public static int keysRepeated;
	public static int lastKeysPressed;
	public static int lastKeysDown;
	/**
	 * Frames since the last fresh key press; compared against 4 when spotting a double press.
	 */
	public static int keyHoldFrames;
	public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Graphics screen;
	public static int levelTilesWide;
	public static int levelTilesHigh;
	/**
	 * Off-screen tile cache 16 pixels larger than the play area in each direction. Cells are
	 * stored at their level position modulo its size, so it acts as a wrap-around ring that
	 * scrolls without copying.
	 */
	private static Image levelBuffer;
	private static int bufferX;
	private static int bufferY;
	/**
	 * Inclusive range of level cells currently held in levelBuffer.
	 */
	private static int bufferLeft;
	private static int bufferTop;
	private static int bufferRight;
	private static int bufferBottom;
	/**
	 * Forces drawLevel to render every visible cell on its next call, as after a camera jump.
	 */
	private static boolean redrawBuffer;
	/**
	 * State active before the last setState; several screens return to it when backing out.
	 */
	public static int previousState;
	public static int state;
	/**
	 * Player ball; playerBall refers to the same object, and that is what the camera follows.
	 */
	public static Player2 ballA;
	/**
	 * Marker the ball starts from or the intro is showing; nextMarker moves it along the markers.
	 */
	public static Sprite activeMarker;
	/**
	 * Slot 0 is placed by scene objects of kind 0 or 1, slots 1 and 2 by up to two objects of kind
	 * 2 (left at x -1 when absent), and slot 3 by kind 3.
	 */
	public static Sprite[] markers = new Sprite[4];
	public static Sprite startStrip;
	/**
	 * Read in state 54 to skip the marker intro; the only write here is releaseLevel setting it
	 * false.
	 */
	public static boolean levelLoaded;
	public static int menuIndex;
	/**
	 * Level, scene, path and graphics blobs, each indexed by entry number in its own .bin
	 * resource.
	 */
	public static byte[][] levelData;
	public static byte[][] sceneData;
	public static short[][] pathData;
	public static byte[][] graphicsData;
	/**
	 * Images decoded from graphicsData on demand; indices 0, 1, 9, 10 and 11 survive releaseLevel.
	 */
	public static Image[] levelImages;
	public static int levelIndex;
	/**
	 * Highest completed level index, -1 when none; level select offers unlockedLevel + 2 levels,
	 * capped at 12.
	 */
	public static int unlockedLevel;
	/**
	 * Two halves of the tile sheet: sheet rows 0-7 come from A, and rows 8 and up come from B.
	 */
	public static Image tileImageA;
	public static Image tileImageB;
	/**
	 * Tiles per sheet row: the sheet width divided by tileWidth.
	 */
	private static int tilesPerRow;
	public static int tileWidth;
	public static int tileHeight;
	public static Sprite[] sprites;
	/**
	 * Highlighted entry in the main or pause menu, and the level shown in level select; it is
	 * wrapped with modulo.
	 */
	private static int menuSelected;
	/**
	 * Item ids of the current menu; each id indexes menuLabels and picks an action in handleMenu.
	 */
	private static byte[] mainMenuItems;
	private static int menuCount;
	private static int settingsIndex;
	public static int settingsCount;
	private static byte[] settingsItems;
	public static String soundLabel;
	public static String vibraLabel;
	public int highScoreIndex;
	public int quitIndex;
	public static String[] menuLabels;
	public static int levelMapWidth;
	public static int levelMapHeight;
	public static int pixelMapWidth;
	public static int pixelMapHeight;
	public static int subTileWidth;
	public static int subTileHeight;
	/**
	 * One tile id per level cell, row-major.
	 */
	public static byte[] tileIds;
	/**
	 * Collision grid at sub-tile resolution, pixelMapWidth by pixelMapHeight, read through
	 * tileType.
	 */
	public static byte[] subTileIds;
	public static Sprite playerBall;
	/**
	 * Top-left of the view in level pixels; -1 until the first camera update.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Camera target used by the intro; lastTargetX -1 makes the camera follow the ball.
	 */
	private static int lastTargetX;
	private static int lastTargetY;
	public static int introFrames;
	public static int startX;
	public static int startY;
	/**
	 * Per-level time limit in seconds; resetTimer multiplies it by 10 because the timers count
	 * tenths.
	 */
	public static final int[] levelTimeLimits;
	/**
	 * Best time assumed for a level with no record, in seconds.
	 */
	public static final int[] defaultScores;
	/**
	 * Best time per level in seconds; only the first 12 are saved, one signed byte each.
	 */
	public static int[] scores;
	/**
	 * Remaining time in tenths of a second, counted down by one per frame while playing.
	 */
	public static int timeLeft;
	/**
	 * Time restored to timeLeft when play restarts from a marker; bonuses are added to it.
	 */
	public static int timeLeftSaved;
	public static int bonusTime;
	/**
	 * Level time in tenths; it is shown and recorded when the level ends.
	 */
	public static int elapsedTime;
	/**
	 * Crashes in the current level; a new record is announced only when it is zero.
	 */
	public static int crashCount;
	private Image timerImage;
	private Graphics timerGraphics;
	/**
	 * Save record: bytes 0-11 hold level times, byte 13 holds unlockedLevel, and bytes 14-15 hold
	 * totalTime, low byte first.
	 */
	public static byte[] saveBuffer;
	private static Command leftCommand;
	private static Command rightCommand;
	/**
	 * Soft-key labels drawn by paint; setSoftLabels puts its first argument on the right.
	 */
	public String softLeftText = null;
	public String softRightText = null;
	/**
	 * A 16 by 16 grid of glyphs used by drawBitmapChars; the cell size is in fontCharWidth and
	 * fontCharHeight.
	 */
	public Image fontImage;
	public static int fontCharWidth;
	public static int fontCharHeight;

	static {
		// -1 marks no progress until loadScores reads the save record.
		unlockedLevel = -1;
		sprites = new Sprite[16];
		mainMenuItems = new byte[8];
		settingsIndex = 0;
		settingsCount = 0;
		settingsItems = new byte[3];
		// Camera and target start at -1; lastTargetX -1 makes updateCamera follow the ball.
		cameraX = -1;
		cameraY = -1;
		lastTargetX = -1;
		levelTimeLimits = new int[] { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 };
		defaultScores = new int[] { 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90 };
		// Filled from defaultScores in loadScores before any saved values are read.
		scores = new int[defaultScores.length];
		saveBuffer = new byte[128];
	}

	/**
	 * Full-screen mode is set before the size is read, so getWidth and getHeight report the whole
	 * display. The stored user name is read from the IRR_MAZE store and falls back to empty when
	 * it is absent or the store fails.
	 */
	public GameCore() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Example: a 176 by 220 screen gives a 176 by 208 play area and an offsetX of 0.
		mapWidth = screenWidth - screenWidth % 16;
		mapHeight = screenHeight - screenHeight % 16;
		offsetX = (screenWidth - mapWidth) / 2;
		try {
			saveStore = new SaveStore("IRR_MAZE", true);
			userName = saveStore.get("userName");
			if (userName == null) {
				userName = "";
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One frame tick. It re-schedules itself with callSerially after every pass, so it runs on the
	 * UI thread between events, and it repaints only once 20 ms have passed since the last
	 * repaint, which caps the rate at 50 frames a second.
	 */
	public final void run() {
		frameTime = System.currentTimeMillis();
		if (running) {
			if (frameTime >= lastRepaintTime + 20L) {
				lastRepaintTime = System.currentTimeMillis();
				repaint();
			}
			Display.getDisplay(IrritatingMaze.instance).callSerially(this);
			return;
		}
		// Reached once running is false; the loop is not re-queued.
		IrritatingMaze.instance.destroyApp(true);
	}

	// Derives the newly pressed keys and quick repeated presses from the held key mask.
	private static void updateKeys() {
		keyHoldFrames++;
		// Keys that are down now but were not down last frame. Example: last 0b0101 and now 0b0110
		// give 0b0010.
		keysPressed = ~lastKeysDown & keysDown;
		lastKeysDown = keysDown;
		if (keysPressed != 0) {
			// The same mask pressed again within 4 frames counts as a repeat. lastKeysPressed is
			// cleared, so a third quick press starts a new pair instead of repeating again.
			if (lastKeysPressed != 0 && keyHoldFrames < 4 && lastKeysPressed == keysPressed) {
				keysRepeated = keysPressed;
				lastKeysPressed = 0;
				return;
			}
			// A fresh press restarts the frame count that the next press is measured against.
			keyHoldFrames = 0;
			keysRepeated = 0;
			lastKeysPressed = keysPressed;
			return;
		}
		if (keysRepeated != 0) {
			keysRepeated = 0;
		}
	}

	/**
	 * Multi-tap text entry, run once per key event because keyPressed sets inputPending and this
	 * method clears it. Digit bits come from mapKey only while the score service is in its text
	 * mode. A quick second press of the same key (under 1000 ms, with the same held mask) replaces
	 * the last character with the key's next letter; any other press appends.
	 */
	public final void handleTextInput() {
		if (!inputPending) {
			return;
		}
		typing: {
			// New characters stop once textLength reaches 14, so at most indices 0-14 of the
			// 17-char buffer are used; deleting still works.
			if (textLength < 14) {
				currentTime = System.currentTimeMillis();
				// No letter key was pressed this frame, so the multi-tap cycle is cancelled.
				if (!isKeyPressed(2097152) && !isKeyPressed(4194304) && !isKeyPressed(8388608) && !isKeyPressed(16777216)
						&& !isKeyPressed(33554432) && !isKeyPressed(67108864) && !isKeyPressed(134217728)
						&& !isKeyPressed(1073741824)) {
					repeatKey = false;
					charIndex = 0;
				} else {
					// Example: two presses of the 'ABCabc2' key within a second, with the same
					// held mask, set repeatKey, so the second press turns 'A' into 'B'.
					if (previousKeys == keysDown && currentTime - lastKeyPressTime < 1000L) {
						repeatKey = true;
					} else {
						repeatKey = false;
						charIndex = 0;
					}
					lastKeyPressTime = currentTime;
				}
				char[] buf;
				int pos;
				String chars;
				int idx;
				// Bit 1048576 (code 48) and Integer.MIN_VALUE (code 49) each type one fixed digit
				// and never cycle.
				if (isKeyPressed(1048576)) {
					this.currentKeyChars = "0";
					textLength++;
					charIndex = 0;
					repeatKey = false;
					buf = textBuffer;
					pos = textLength;
					chars = this.currentKeyChars;
					idx = 0;
				} else if (isKeyPressed(Integer.MIN_VALUE)) {
					this.currentKeyChars = "1";
					textLength++;
					charIndex = 0;
					repeatKey = false;
					buf = textBuffer;
					pos = textLength;
					chars = this.currentKeyChars;
					idx = 0;
				} else {
					if (isKeyPressed(2097152)) {
						this.currentKeyChars = "ABCabc2";
						// Repeat: overwrite the current character with the next entry, wrapping
						// after the seventh; charIndex then points past it.
						if (repeatKey) {
							if (charIndex > 6) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						// A fresh letter press moves to a new position, and its cycle starts at
						// the first character.
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(4194304)) {
						this.currentKeyChars = "DEFdef3";
						if (repeatKey) {
							if (charIndex > 6) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(8388608)) {
						this.currentKeyChars = "GHIghi4";
						if (repeatKey) {
							if (charIndex > 6) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(16777216)) {
						this.currentKeyChars = "JKLjkl5";
						if (repeatKey) {
							if (charIndex > 6) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(33554432)) {
						this.currentKeyChars = "MNOmno6";
						if (repeatKey) {
							if (charIndex > 6) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(67108864)) {
						// Four-letter keys wrap after nine entries instead of seven.
						this.currentKeyChars = "PQRSpqrs7";
						if (repeatKey) {
							if (charIndex > 8) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(134217728)) {
						this.currentKeyChars = "TUVtuv8";
						if (repeatKey) {
							if (charIndex > 6) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else if (isKeyPressed(1073741824)) {
						this.currentKeyChars = "WXYZwxyz9";
						if (repeatKey) {
							if (charIndex > 8) {
								charIndex = 0;
							}
							textBuffer[textLength] = this.currentKeyChars.charAt(charIndex);
							charIndex++;
							break typing;
						}
						if (!isKeyPressed(Integer.MIN_VALUE) && !isKeyPressed(1048576)) {
							textLength++;
						}
						charIndex = 0;
					} else {
						// Bit 4 (codes -62 and 5) appends a space; any other key leaves the text
						// unchanged.
						if (!isKeyPressed(4)) {
							break typing;
						}
						charIndex = 0;
						this.currentKeyChars = " ";
						textLength++;
					}
					buf = textBuffer;
					pos = textLength;
					chars = this.currentKeyChars;
					idx = charIndex;
				}
				// Shared tail for appends: writes the chosen character at the new position and
				// advances charIndex, so a following repeat shows the second entry.
				buf[pos] = chars.charAt(idx);
				charIndex = idx + 1;
			}
		}
		// Bit 64 deletes the last character by stepping textLength back, and only when the text is
		// not empty.
		if (isKeyPressed(64)) {
			charIndex = 0;
			if (textLength >= 0) {
				if (charIndex > 0 && getGameAction(previousKeys) != 2) {
					charIndex = 0;
					this.currentKeyChars = " ";
					textBuffer[textLength] = this.currentKeyChars.charAt(0);
				} else {
					charIndex = 0;
					this.currentKeyChars = " ";
					textLength--;
				}
			}
		}
		// The held mask is remembered only while a key is down, for the repeat test on the next
		// event.
		if (keyDirty) {
			previousKeys = keysDown;
		}
		inputPending = false;
	}

	/**
	 * Records the mapped bit as held; edge detection and text entry read keysDown later, during
	 * paint.
	 */
	public final void keyPressed(int code) {
		inputPending = true;
		keyDirty = true;
		keysDown |= mapKey(code);
		// Code 42 starts the speed-meter timeout checked in the play states.
		if (mapKey(code) == 262144) {
			lastKeyTime = System.currentTimeMillis();
		}
	}

	/**
	 * Clears the released key's bit; during play (state 60), any release clears every held key.
	 */
	public final void keyReleased(int code) {
		keyDirty = false;
		keysDown &= ~mapKey(code);
		if (state == 60) {
			keyDirty = false;
			keysDown = 0;
		}
	}

	// Maps a key code to a key bit; while a name is typed the digit keys get their own bits.
	private static int mapKey(int code) {
		switch (code) {
		case -62:
		case 5:
			return 4;
		case -61:
		case 2:
			return 64;
		case -60:
		case 6:
			return 16;
		case -59:
		case 1:
			return 1;
		case -26:
		case 26:
			return 256;
		case -4:
			return 65536;
		case -1:
			return 131072;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1048576;
		case 49:
			// Digit codes 49-57 return their own text bits only in the score-service state with
			// its text mode on. Otherwise each shares a bit with other codes; for example, code 50
			// gives bit 1, like codes -59 and 1.
			if (state == 102) {
				if (scoreService.state == 1) {
					return Integer.MIN_VALUE;
				}
			}
			return 128;
		case 50:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 2097152;
				}
			}
			return 1;
		case 51:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 4194304;
				}
			}
			return 2;
		case 52:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 8388608;
				}
			}
			return 64;
		case 53:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 16777216;
				}
			}
			return 256;
		case 54:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 33554432;
				}
			}
			return 4;
		case 55:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 67108864;
				}
			}
			return 32;
		case 56:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 134217728;
				}
			}
			return 16;
		case 57:
			if (state == 102) {
				if (scoreService.state == 1) {
					return 1073741824;
				}
			}
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * True when any bit of mask is held, so one mask can test several keys.
	 */
	public static boolean isKeyDown(int mask) {
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Edge test against this frame's keysPressed; a mask such as 131328 (131072 | 256) accepts
	 * either key.
	 */
	public static boolean isKeyPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only on a quick second press of the same keys, as computed in updateKeys.
	 */
	private static boolean isKeyRepeated(int mask) {
		if ((keysRepeated & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Forgets every key. Because keysDown is cleared too, a key still held is seen again only on
	 * its next keyPressed event.
	 */
	public static void clearKeys() {
		lastKeysDown = 0;
		lastKeysPressed = 0;
		keysRepeated = 0;
		keysPressed = 0;
		keysDown = 0;
	}

	/**
	 * Each frame: key edges are updated first, so updateState sees this frame's presses; then the
	 * state draws and may change state, and the soft-key bar is drawn last over the bottom row.
	 */
	public final void paint(Graphics graphics) {
		try {
			screen = graphics;
			screen.setFont(menuFont);
			updateKeys();
			updateState(graphics);
			// Drawing helpers leave narrow clips behind, so the full screen is restored before the
			// bar is drawn.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Listed states show their soft-key labels; every other state gets a blank white bar.
			if (state != 40 && state != 41 && state != 60 && state != 70 && state != 80 && state != 99 && state != 100
					&& state != 101 && state != 102 && state != 140 && state != 103 && state != 104 && state != 105
					&& state != 106 && (scoreService == null || state != 102) && state != 107 && state != 110
					&& state != 108 && state != 109 && state != 51) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, screenHeight - menuFont.getHeight(), screenWidth, screenHeight);
			} else {
				drawSoftKeys(screen, softLeftText, softRightText);
			}
			// Play draws a fixed right label that replaces whatever the state set.
			if (state == 60) {
				drawSoftKeys(screen, "", "PAUSAR");
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			graphics.setColor(16777215);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBitmapText(graphics, new StringBuffer().append("").append(ex).toString(), 0, 0, 0);
			return;
		}
	}

	/**
	 * Draws the view whose top-left is at level pixel (px, py). Only cells newly exposed since the
	 * last call are rendered into levelBuffer. The view is then copied out of the ring buffer in
	 * one to four pieces, depending on whether it wraps across the buffer's right or bottom edge.
	 */
	private static void drawLevel(Graphics graphics, int px, int py) {
		int cellLeft;
		// Cell range that covers the view plus one partial cell. Example: 16-pixel tiles, mapWidth
		// 128 and px 40 give cells 2 to 10.
		int cellRight = (cellLeft = px / tileWidth) + mapWidth / tileWidth;
		int cellTop;
		int cellBottom = (cellTop = py / tileHeight) + mapHeight / tileHeight;
		if (redrawBuffer) {
			redrawBuffer = false;
			renderTiles(cellLeft, cellTop, cellRight, cellBottom);
			bufferLeft = cellLeft;
			bufferTop = cellTop;
			bufferRight = cellRight;
			bufferBottom = cellBottom;
		}
		// Horizontal scroll: render only the columns that entered the view, right of the old range
		// when moving right and left of it otherwise. The vertical block below does the same for
		// rows.
		if (bufferLeft != cellLeft) {
			int start;
			int end;
			if (bufferLeft < cellLeft) {
				start = bufferRight + 1;
				end = cellRight;
			} else {
				start = cellLeft;
				end = bufferLeft - 1;
			}
			renderTiles(start, cellTop, end, cellBottom);
			bufferLeft = cellLeft;
			bufferRight = cellRight;
		}
		if (bufferTop != cellTop) {
			int start;
			int end;
			if (bufferTop < cellTop) {
				start = bufferBottom + 1;
				end = cellBottom;
			} else {
				start = cellTop;
				end = bufferTop - 1;
			}
			renderTiles(cellLeft, start, cellRight, end);
			bufferTop = cellTop;
			bufferBottom = cellBottom;
		}
		// Where the view's edges fall inside the ring buffer. Example: bufferX 144, mapWidth 128
		// and px 100 give offX 100 and endX 84, so the view wraps.
		int offX = px % bufferX;
		int offY = py % bufferY;
		int endX = (px + mapWidth) % bufferX;
		int endY = (py + mapHeight) % bufferY;
		Graphics target;
		int srcX;
		int srcY;
		int w;
		int h;
		int dx;
		int dy;
		// No wrap in either direction: one copy of the whole view.
		if (endX > offX) {
			if (endY > offY) {
				target = graphics;
				srcX = offX;
				srcY = offY;
				w = mapWidth;
				h = mapHeight;
				dx = offsetX;
				dy = offsetY;
			} else {
				// Vertical wrap: the upper part of the view comes from offY down to the buffer
				// bottom, and the lower part starts at buffer row 0.
				drawBufferRegion(graphics, offX, offY, mapWidth, mapHeight - endY, offsetX, offsetY);
				target = graphics;
				srcX = offX;
				srcY = 0;
				w = mapWidth;
				h = endY;
				dx = offsetX;
				dy = offsetY + mapHeight - endY;
			}
		} else if (endY > offY) {
			// Horizontal wrap. In the example above, the first copy takes the 44 columns from 100
			// to 143, and the last copy takes 84 columns from column 0, placed 44 pixels in.
			drawBufferRegion(graphics, offX, offY, mapWidth - endX, mapHeight, offsetX, offsetY);
			target = graphics;
			srcX = 0;
			srcY = offY;
			w = endX;
			h = mapHeight;
			dx = offsetX + mapWidth - endX;
			dy = offsetY;
		} else {
			// Wrap in both directions: these three copies and the final one rebuild the four
			// quadrants.
			drawBufferRegion(graphics, offX, offY, mapWidth - endX, mapHeight - endY, offsetX, offsetY);
			drawBufferRegion(graphics, offX, 0, mapWidth - endX, endY, offsetX, offsetY + mapHeight - endY);
			drawBufferRegion(graphics, 0, offY, endX, mapHeight - endY, offsetX + mapWidth - endX, offsetY);
			target = graphics;
			srcX = 0;
			srcY = 0;
			w = endX;
			h = endY;
			dx = offsetX + mapWidth - endX;
			dy = offsetY + mapHeight - endY;
		}
		drawBufferRegion(target, srcX, srcY, w, h, dx, dy);
	}

	/**
	 * Renders the inclusive cell rectangle into levelBuffer at each cell's position modulo the
	 * buffer size, so a cell lands in the same buffer slot whichever direction it scrolled in
	 * from.
	 */
	private static void renderTiles(int x0, int y0, int x1, int y1) {
		Graphics g = levelBuffer.getGraphics();
		int rowY = y0 * tileHeight % bufferY;
		Image tile;
		// Each tile is first copied into a tile-sized image, which crops it out of the sheet, and
		// that image is then drawn into the buffer.
		Graphics tg = (tile = Image.createImage(tileWidth, tileHeight)).getGraphics();
		for (int ty = y0; ty <= y1; ty++) {
			int colX = x0 * tileWidth % bufferX;
			for (int tx = x0; tx <= x1; tx++) {
				int idx = tileIndex(tx, ty);
				g.setClip(colX, rowY, tileWidth, tileHeight);
				// Nothing is drawn for cells outside the level.
				if (idx >= 0) {
					int id = tileIds[idx] & 0xff;
					int perRow = tilesPerRow;
					// Example with 8 tiles per sheet row: id 70 gives row 8 and column 6, read
					// from row 0 of tileImageB.
					int row = id / perRow;
					int col = id % perRow;
					Image src = row >= 8 ? tileImageB : tileImageA;
					int srcRow = row >= 8 ? row - 8 : row;
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					tg.drawImage(src, -col * tileWidth, -srcRow * tileHeight, 20);
					g.drawImage(tile, colX, rowY, 20);
				}
				// Positions wrap at the buffer edge by subtraction instead of a modulo per cell.
				if ((colX += tileWidth) >= bufferX) {
					colX -= bufferX;
				}
			}
			if ((rowY += tileHeight) >= bufferY) {
				rowY -= bufferY;
			}
		}
	}

	/**
	 * Copies a rectangle of levelBuffer to (dx, dy) by clipping to the destination and offsetting
	 * the whole image, then restores the full-screen clip.
	 */
	private static void drawBufferRegion(Graphics graphics, int srcX, int srcY, int w, int h, int dx, int dy) {
		graphics.setClip(dx, dy, w, h);
		graphics.drawImage(levelBuffer, dx - srcX, dy - srcY, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Row-major index of a tile cell, or -1 outside the level.
	 */
	private static int tileIndex(int x, int y) {
		if (x >= 0 && x < levelTilesWide && y >= 0 && y < levelTilesHigh) {
			return y * levelTilesWide + x;
		}
		return -1;
	}

	private static int mapIndex(int x, int y) {
		if (x >= 0 && x < pixelMapWidth && y >= 0 && y < pixelMapHeight) {
			return y * pixelMapWidth + x;
		}
		return -1;
	}

	/**
	 * Collision type at a sub-tile cell. Cells outside the grid and stored -1 both give 1, stored
	 * 15 gives 0, and any other value is returned as stored; for example, 3 returns 3.
	 */
	public static int tileType(int x, int y) {
		int idx;
		if ((idx = mapIndex(x, y)) < 0) {
			return 1;
		}
		byte type;
		if ((type = subTileIds[idx]) == -1) {
			return 1;
		}
		if (type == 15) {
			return 0;
		}
		return type;
	}

	/**
	 * Per-frame body of the state machine: each case draws its screen and reads this frame's key
	 * edges. A case that changes screen either calls setState itself or breaks out of a labelled
	 * block. break change passes next to setState at the end, break backToRecords selects state
	 * 108, and break notCompleted runs the message screen of state 109.
	 */
	private void updateState(Graphics graphics) {
		// The pause state (70) freezes stateTimer, so resuming play can restore it.
		if (state != 70) {
			stateTimer++;
		}
		int next;
		change: {
			backToRecords: {
				notCompleted: {
					switch (state) {
					case 0:
						// When the record store could not be used, only this message is shown, and
						// state 15 quits on either soft key.
						if (IrritatingMaze.storeFailed) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							drawOutlinedText("Memória cheia.", screenWidth / 2, mapHeight / 2 - 23, 17, true);
							drawOutlinedText("Apague arquivos para", screenWidth / 2, mapHeight / 2 - 5, 17, true);
							drawOutlinedText("começar o jogo.", screenWidth / 2, mapHeight / 2 + 13, 17, true);
							setState(15);
							setSoftLabels("OK", "");
							return;
						}
						// Resources load one step per frame over eight frames, keyed by
						// stateTimer.
						clearScreen();
						loadResources();
						return;
					case 12: {
						clearScreen();
						// Image 14 is decoded on the first frame and drawn from the next one on;
						// after 20 frames it is dropped, and the menu follows by way of state 30.
						if (levelImages[14] == null) {
							levelImages[14] = Image.createImage(graphicsData[14], 0, graphicsData[14].length);
						} else {
							graphics.drawImage(levelImages[14], screenWidth / 2, (screenHeight - levelImages[14].getHeight()) / 2, 17);
						}
						if (stateTimer >= 20) {
							levelImages[14] = null;
							next = 30;
							break change;
						}
						return;
					}
					case 13: {
						graphics.setColor(255, 255, 255);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						Image image = loadImage("sklogobig");
						int y = (screenHeight - image.getHeight()) / 2;
						graphics.drawImage(image, screenWidth / 2, y, 17);
						// The logo shows for 10 frames before state 12.
						if (stateTimer >= 10) {
							next = 12;
							break change;
						}
						return;
					}
					case 15:
						if (!isKeyPressed(131072) && !isKeyPressed(65536)) {
							return;
						}
						running = false;
						return;
					case 30:
						next = 40;
						break change;
					case 40:
						graphics.setColor(0, 49, 173);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawTitle(graphics);
						setSoftLabels("SAIR", menuLabels[10]);
						drawMainMenu();
						return;
					case 41:
						clearScreen();
						graphics.setColor(16776960);
						drawOutlinedText("TODOS OS DADOS", screenWidth / 2, mapHeight / 2 - 16, 17, true);
						drawOutlinedText("SERÃO PERDIDOS!", screenWidth / 2, mapHeight / 2, 17, true);
						drawOutlinedText("TEM CERTEZA?", screenWidth / 2, mapHeight / 2 + 16, 17, true);
						setSoftLabels("VOLTAR", menuLabels[10]);
						// 131328 accepts either bit 131072 or bit 256. Confirming wipes all times
						// and progress, saves that, and starts level 1.
						if (isKeyPressed(131328)) {
							levelIndex = 0;
							System.arraycopy(defaultScores, 0, scores, 0, scores.length);
							unlockedLevel = -1;
							saveScores();
							next = 50;
							break change;
						}
						if (isKeyPressed(65536)) {
							next = previousState;
							break change;
						}
						return;
					case 50:
						loadLevelStep();
						graphics.setColor(16776960);
						drawOutlinedText("CARREGANDO", screenWidth / 2, 40, 17, false);
						drawOutlinedText(new StringBuffer().append("FASE  ").append(levelIndex + 1).toString(), screenWidth / 2, 20, 17, false);
						return;
					case 51: {
						graphics.setColor(0, 49, 173);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawTitle(graphics);
						int step;
						// The number of selectable levels is one past the highest completed, at
						// most 12. Example: unlockedLevel 3 allows levels 1 to 5.
						if ((step = unlockedLevel + 2) >= 12) {
							step = 12;
						}
						graphics.drawImage(arrowUpImage, screenWidth - arrowDownImage.getWidth() - 5, 25, 20);
						graphics.drawImage(arrowDownImage, screenWidth - arrowDownImage.getWidth() - 5,
								screenHeight - arrowDownImage.getHeight() - menuFont.getHeight() - menuFont.getHeight() / 3, 20);
						graphics.setColor(16776960);
						drawOutlinedText(new StringBuffer().append("<  FASE ").append(menuSelected + 1).append("  >").toString(), screenWidth / 2,
								55, 17, false);
						setSoftLabels("VOLTAR", menuLabels[10]);
						// Bits 65 step back by adding step - 1, which the modulo below turns into
						// minus one: with 5 levels, 0 goes to 4.
						if (isKeyPressed(65)) {
							menuSelected += step - 1;
						} else if (isKeyPressed(20)) {
							menuSelected++;
						} else {
							if (isKeyPressed(131328)) {
								levelIndex = menuSelected;
								next = 50;
								break change;
							}
							if (isKeyPressed(65536)) {
								next = previousState;
								break change;
							}
						}
						menuSelected %= step;
						return;
					}
					case 54:
						// Normally the intro comes first: startIntro switches to 59 for the
						// current marker, and this state is re-entered after it. Once startIntro
						// finds no marker, play starts from markers[0].
						if (levelLoaded) {
							next = 56;
							break change;
						}
						if (startIntro()) {
							return;
						}
						activeMarker = markers[0];
						next = 56;
						break change;
					case 56:
					case 60:
						// Shared by the start sequence (56) and play (60). Both draw the level,
						// sprites and ball; only 60 advances them and the countdown.
						updateCamera(false);
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight - 24);
						drawLevel(graphics, cameraX, cameraY);
						for (int idx = 0; idx < sprites.length; idx++) {
							if (sprites[idx] != null) {
								sprites[idx].paint(graphics);
							}
						}
						ballA.paint(graphics);
						if (state == 56) {
							// On the first frames of a start from markers[0], the screen is
							// cleared under the start strip.
							if (stateTimer < 2 && activeMarker == markers[0]) {
								clearScreen();
							}
							startStrip.paint(graphics);
							startStrip.update();
							setSoftLabels("", "");
						} else if (state == 60) {
							// Update order each frame: the ball, then markers 3, 1 and 2, then the
							// countdown, then the other sprites.
							ballA.update();
							markers[3].update();
							markers[1].update();
							markers[2].update();
							tickTimer();
							for (int idx = 0; idx < sprites.length; idx++) {
								if (sprites[idx] != null) {
									sprites[idx].update();
								}
							}
							// levelImages[11] shows on frames 3 to 9 after play begins.
							if (stateTimer > 2 && stateTimer < 10) {
								graphics.drawImage(levelImages[11], screenWidth / 2, mapHeight / 2 - 16, 17);
							}
						}
						drawTimer(graphics);
						if (showSpeedLabel) {
							drawSpeedMeter(graphics);
						}
						// The speed meter hides 2000 ms after the last speed key press.
						if (System.currentTimeMillis() - lastKeyTime > 2000L && showSpeedLabel && lastKeyTime != 0L) {
							showSpeedLabel = false;
							lastKeyTime = 0L;
						}
						graphics.setColor(16711680);
						if (state == 60 && previousState != 58 && previousState != 60) {
							setSoftLabels("PAUSAR", "");
						}
						// Bit 65536 pauses; setState keeps stateTimer when entering state 70.
						if (isKeyPressed(65536) && state == 60) {
							next = 70;
							break change;
						}
						return;
					case 57: {
						updateCamera(false);
						clearScreen();
						drawLevel(graphics, cameraX, cameraY);
						// Bonus tally: labels on the left and values from the helpers on the
						// right; drawBonusTime also leaves this state once the bonus runs out.
						int barH = menuFont.getHeight() * 4;
						int baseY = screenHeight / 2 - 25;
						graphics.setColor(0);
						graphics.fillRect(offsetX, screenHeight / 2 - 30, mapWidth, barH - 1);
						drawOutlinedText("TEMPO ", 10, baseY, 20, false);
						drawOutlinedText("TEMPO BÔNUS ", 10, baseY + menuFont.getHeight() + 2, 20, false);
						drawOutlinedText("Velocidade ", 10, baseY + menuFont.getHeight() * 2 + 2, 20, false);
						drawTimeLeft();
						drawBonusTime(graphics);
						drawSpeedLabel();
						return;
					}
					case 58:
						updateCamera(false);
						clearScreen();
						drawLevel(graphics, cameraX, cameraY);
						graphics.setClip(offsetX, 0, mapWidth, mapHeight);
						// For the first 15 frames, 'FIM!' slides in 16 pixels per frame and stops
						// at mapWidth / 2 + 5. Example with mapWidth 128: frame 5 gives x 60, and
						// frame 6 would give 76 but is held at 69.
						if (stateTimer < 15) {
							graphics.setColor(0);
							graphics.fillRect(offsetX, screenHeight / 2 - 10, mapWidth, menuFont.getHeight() * 2 - 10);
							graphics.setColor(16776960);
							int textX;
							if ((textX = stateTimer * 16 - 20) > mapWidth / 2 + 5) {
								textX = mapWidth / 2 + 5;
							}
							drawOutlinedText("FIM!", textX, screenHeight / 2 - 8, 17, false);
						} else if (stateTimer < 30) {
							graphics.setColor(0);
							graphics.fillRect(offsetX, screenHeight / 2 - 30, mapWidth, menuFont.getHeight() * 4 - 1);
							graphics.setColor(16776960);
							int lineY = screenHeight / 2 - 25;
							int total;
							// elapsedTime is in tenths; for example, 754 gives 75 seconds, shown
							// as 01:15.
							int min = (total = elapsedTime / 10) / 60;
							int sec = total % 60;
							StringBuffer buffer;
							String prefix;
							if (min > 9) {
								buffer = new StringBuffer();
								prefix = "";
							} else {
								buffer = new StringBuffer();
								prefix = "0";
							}
							String minText = buffer.append(prefix).append(min).toString();
							StringBuffer buffer2;
							String prefix2;
							if (sec > 9) {
								buffer2 = new StringBuffer();
								prefix2 = "";
							} else {
								buffer2 = new StringBuffer();
								prefix2 = "0";
							}
							String secText = buffer2.append(prefix2).append(sec).toString();
							drawOutlinedText(new StringBuffer().append("FASE- ").append(levelIndex + 1).toString(), screenWidth / 2, lineY, 17, false);
							drawOutlinedText(new StringBuffer().append("TEMPO- ").append(minText).append(":").append(secText).toString(),
									screenWidth / 2, lineY + menuFont.getHeight() + 2, 17, false);
							GameCore target;
							String text;
							// After the twelfth level, the summary says all levels are done
							// instead of naming the next one.
							if (levelIndex + 1 == 12) {
								target = this;
								text = "Fases completadas!";
							} else {
								target = this;
								text = new StringBuffer().append("PRÓX. -->").append(levelIndex + 2).toString();
							}
							target.drawOutlinedText(text, screenWidth / 2, lineY + menuFont.getHeight() * 2 + 2, 17, false);
							graphics.setColor(16711680);
							// The new-record text needs no crashes and a time below the stored
							// best, compared in whole seconds.
							if (stateTimer > 15 && crashCount == 0 && elapsedTime / 10 < scores[levelIndex]) {
								drawOutlinedText("NOVO RECORDE", screenWidth / 2, lineY + 45, 17, false);
							}
						} else {
							// From frame 30 on: keep the better time, mark the level done and
							// save. Then load the next level or, after level 12, show the closing
							// screen (103).
							if (elapsedTime / 10 < scores[levelIndex]) {
								scores[levelIndex] = elapsedTime / 10;
							}
							if (levelIndex > unlockedLevel) {
								unlockedLevel = levelIndex;
							}
							levelIndex++;
							saveScores();
							setState(levelIndex >= 12 ? 103 : 50);
						}
						setSoftLabels("", "");
						return;
					case 59: {
						// Marker intro: for 10 frames the camera aims at the marker, with black
						// bars at top and bottom and the marker's label taken from menuLabels by
						// its kind. On frame 10 the previous state (54) is restored and
						// activeMarker moves on, so 54 starts the intro for the next marker.
						int frame = introFrames;
						introFrames++;
						// Keys are cleared on every intro frame, so presses do not carry into
						// play.
						clearKeys();
						if (frame == 0) {
							// The first frame forces a full buffer refill, because the camera
							// jumps to the marker.
							redrawBuffer = true;
						}
						if (frame < 10) {
							lastTargetX = startX;
							lastTargetY = startY;
						} else if (frame == 10) {
							setState(previousState);
						}
						updateCamera(false);
						clearScreen();
						drawLevel(graphics, cameraX, cameraY);
						ballA.paint(graphics);
						int bar = mapHeight / 8;
						graphics.setColor(0);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.fillRect(0, 0, screenWidth, bar);
						graphics.fillRect(0, mapHeight - bar, screenWidth, bar);
						if (frame > 2) {
							graphics.setColor(0);
							graphics.fillRect(offsetX, screenHeight / 2 - 10, mapWidth, menuFont.getHeight() * 2 - 10);
							graphics.setColor(16776960);
							drawOutlinedText(menuLabels[activeMarker.kind], screenWidth / 2, screenHeight / 2 - 8, 17, false);
						}
						if (frame == 10) {
							activeMarker = nextMarker();
							// No markers are left, so the camera target is dropped and the camera
							// follows the ball again.
							if (activeMarker == null) {
								lastTargetX = -1;
								lastTargetY = -1;
								return;
							}
						}
						return;
					}
					case 70:
						setSoftLabels("SAIR", menuLabels[10]);
						// A quick double press of bit 65536 resumes; menu choices are read in
						// drawPauseMenu.
						if (isKeyRepeated(65536)) {
							next = previousState;
							break change;
						}
						graphics.setColor(0, 49, 173);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawTitle(graphics);
						drawPauseMenu();
						return;
					case 99:
						graphics.setColor(0, 49, 173);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawTitle(graphics);
						drawExitConfirm();
						drawOutlinedText("Você tem certeza", screenWidth / 2, 32, 17, true);
						drawOutlinedText("de que quer sair?", screenWidth / 2, 34 + menuFont.getHeight(), 17, true);
						setSoftLabels("", menuLabels[10]);
						return;
					case 100:
						clearScreen();
						// Stopping the loop here lets run() destroy the MIDlet on its next pass.
						running = false;
						return;
					case 101: {
						clearScreen();
						// Keys are ignored for the first frames, so the key that opened the pages
						// does not also turn one. 131332 (bits 131072, 256 and 4) moves on, 64
						// goes back, and leaving either end returns to the main menu.
						if (stateTimer > 2) {
							if (isKeyPressed(131332)) {
								stateTimer = 0;
								menuIndex++;
								if (menuIndex > 6) {
									next = 40;
									break change;
								}
							} else if (isKeyPressed(64)) {
								stateTimer = 0;
								menuIndex--;
								if (menuIndex < 0) {
									next = 40;
									break change;
								}
							}
						}
						// Bit 65536 leaves the pages directly.
						if (isKeyPressed(65536)) {
							setState(40);
						}
						screen.setColor(16777215);
						int mid = screenHeight / 2;
						GameCore target;
						String line;
						int lx;
						int ly;
						int lh;
						// Seven text pages indexed by menuIndex; lines sit 18 pixels apart around
						// the middle of the screen.
						if (menuIndex == 0) {
							if (state == 101) {
								drawOutlinedText("IRRITATING MAZE ®", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("VER. 1.2.6", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("® & © 2006 Maplecrest", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("Games, Ltd", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("Todos os direitos", screenWidth / 2, mid, 17, true);
								target = this;
								line = "reservados. Dependendo";
								lx = screenWidth / 2;
								ly = mid;
								lh = 18;
								target.drawOutlinedText(line, lx, ly + lh, 17, true);
							}
						} else if (menuIndex == 1) {
							if (state == 101) {
								drawOutlinedText("do celular, certas", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("funções podem não", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("estar disponíveis.", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("Publicado por Maplecrest", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("Games, Ltd.", screenWidth / 2, mid, 17, true);
								target = this;
								line = "maplecrest.example";
								lx = screenWidth / 2;
								ly = mid;
								lh = 18;
								target.drawOutlinedText(line, lx, ly + lh, 17, true);
							}
						} else if (menuIndex == 2) {
							if (state == 101) {
								drawOutlinedText("Para ajuda, mande", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("email para suporte@", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("maplecrest.example", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText(" ", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("Produtor Executivo:", screenWidth / 2, mid, 17, true);
								target = this;
								line = "Tomas Vieira";
								lx = screenWidth / 2;
								ly = mid;
								lh = 18;
								target.drawOutlinedText(line, lx, ly + lh, 17, true);
							}
						} else if (menuIndex == 3) {
							if (state == 101) {
								drawOutlinedText("Produtor/", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("Gerente de Projeto:", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("Lucas Moreno", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText(" ", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("Programador Chefe:", screenWidth / 2, mid, 17, true);
								target = this;
								line = "Rafael Costa";
								lx = screenWidth / 2;
								ly = mid;
								lh = 18;
								target.drawOutlinedText(line, lx, ly + lh, 17, true);
							}
						} else if (menuIndex == 4) {
							if (state == 101) {
								drawOutlinedText("Programadores:", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("Marina Lopes", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("Bruno Teixeira", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText(" ", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("C. de Qualidade:", screenWidth / 2, mid, 17, true);
								drawOutlinedText("Igor Duarte", screenWidth / 2, mid + 18, 17, true);
								target = this;
								line = "Paula Nunes";
								lx = screenWidth / 2;
								ly = mid;
								lh = 36;
								target.drawOutlinedText(line, lx, ly + lh, 17, true);
							}
						} else {
							if (menuIndex == 5) {
								if (state != 101) {
									setSoftLabels("VOLTAR", "PRÓX.");
									return;
								}
								drawOutlinedText("Obrigado por jogar", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("Irritating Maze. O", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("jogo usa a rede WAP,", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("o que implica em (a)", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("você pode ter que", screenWidth / 2, mid, 17, true);
								drawOutlinedText("pagar ao usar certas", screenWidth / 2, mid + 18, 17, true);
								drawOutlinedText("funções do jogo e (b)", screenWidth / 2, mid + 36, 17, true);
								target = this;
								line = "você talvez precise";
							} else {
								if (menuIndex != 6 || state != 101) {
									setSoftLabels("VOLTAR", "PRÓX.");
									return;
								}
								drawOutlinedText("assinar algum Plano", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("ou Serviço de Acesso", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("a Dados caso você", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("não o tenha feito.", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("Verifique com o SAC", screenWidth / 2, mid, 17, true);
								drawOutlinedText("da sua Operadora se", screenWidth / 2, mid + 18, 17, true);
								drawOutlinedText("a função de rede do", screenWidth / 2, mid + 36, 17, true);
								target = this;
								line = "jogo não funcionar.";
							}
							lx = screenWidth / 2;
							ly = mid;
							lh = 54;
							target.drawOutlinedText(line, lx, ly + lh, 17, true);
						}
						setSoftLabels("VOLTAR", "PRÓX.");
						return;
					}
					case 102:
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight - menuFont.getHeight());
						setSoftLabels("VOLTAR", menuLabels[10]);
						// While this state is active, the score service draws and handles input
						// itself.
						scoreService.update();
						return;
					case 103:
						clearScreen();
						// One page only: any confirm after two frames returns to the main menu.
						if (stateTimer > 2 && isKeyPressed(131328)) {
							stateTimer = 0;
							menuIndex++;
							if (menuIndex > 0) {
								next = 40;
								break change;
							}
						}
						screen.setColor(16777215);
						if (menuIndex == 0) {
							int gap = menuFont.getHeight() + 3;
							drawOutlinedText("OBRIGADO", screenWidth / 2, 4, 17, true);
							drawOutlinedText("POR JOGAR!", screenWidth / 2, 22, 17, true);
							int ty;
							drawOutlinedText(" ", screenWidth / 2, ty = 22 + gap / 3, 17, true);
							int tx1 = screenWidth / 2;
							ty += 18;
							drawOutlinedText("IRRITATING MAZE 2006", tx1, ty, 17, true);
							int tx2 = screenWidth / 2;
							ty += 18;
							drawOutlinedText("DIREITOS RESERVADOS", tx2, ty, 17, true);
							int tail;
							drawOutlinedText(" ", screenWidth / 2, tail = ty + gap / 3, 17, true);
							int tx3 = screenWidth / 2;
							tail += 18;
							drawOutlinedText("Maplecrest Games", tx3, tail, 17, true);
							int tx4 = screenWidth / 2;
							tail += 18;
							drawOutlinedText("www.maplecrest.example", tx4, tail, 17, true);
						}
						setSoftLabels("", "VOLTAR");
						return;
					case 104:
						graphics.setColor(0, 49, 173);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawTitle(graphics);
						drawOptionsMenu();
						setSoftLabels("", menuLabels[10]);
						return;
					case 106:
						clearScreen();
						setSoftLabels("", menuLabels[10]);
						// Confirm moves from the own-score page to the level list, skipping the
						// list when no level is done; past the last page it goes back to the
						// records menu (108).
						if (stateTimer > 2 && isKeyPressed(131328)) {
							stateTimer = 0;
							menuIndex++;
							if (unlockedLevel == -1) {
								menuIndex++;
							}
							if (menuIndex > 1) {
								break backToRecords;
							}
						}
						graphics.setColor(16777215);
						if (menuIndex == 0) {
							if (state == 106) {
								drawMyScores(graphics);
							}
							return;
						}
						if (menuIndex == 1 && state == 106) {
							// Lines start at scrollOffset and are placed by level index, one per
							// completed level.
							for (int idx = scrollOffset; idx <= unlockedLevel; idx++) {
								drawColoredString(levelLabels[idx], 15, 10 + idx * menuFont.getHeight() + idx * 4, 250, 250, 250, 20);
							}
						}
						return;
					case 107:
						// Leaves the switch for the world-records code right after it, which only
						// state 107 reaches.
						break;
					case 108:
						clearScreen();
						setSoftLabels("VOLTAR", menuLabels[10]);
						drawRecordsMenu();
						if (isKeyPressed(65536)) {
							next = 40;
							break change;
						}
						return;
					case 109:
						// Goes to the 'complete all levels' message below.
						break notCompleted;
					case 110:
						graphics.setColor(0, 49, 173);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawTitle(graphics);
						drawBackConfirm();
						drawOutlinedText("Você tem certeza", screenWidth / 2, 32, 17, true);
						drawOutlinedText("de que quer voltar?", screenWidth / 2, 34 + menuFont.getHeight(), 17, true);
						setSoftLabels("", menuLabels[10]);
						return;
					case 140: {
						clearScreen();
						if (stateTimer > 2) {
							// Four help pages, with the same paging keys and exits as the credits.
							if (isKeyPressed(131332)) {
								stateTimer = 0;
								menuIndex++;
								if (menuIndex > 3) {
									next = 40;
									break change;
								}
							} else if (isKeyPressed(64)) {
								stateTimer = 0;
								menuIndex--;
								if (menuIndex < 0) {
									next = 40;
									break change;
								}
							}
						}
						if (isKeyPressed(65536)) {
							setState(40);
						}
						screen.setColor(16777215);
						int mid = screenHeight / 2;
						GameCore target;
						String line;
						int lx;
						int ly;
						if (menuIndex == 0) {
							if (state == 140) {
								drawOutlinedText("Manobre a bolinha", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("elétrica através do", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("labirinto sem tocar", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("nas laterais e vá", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("ao final no melhor", screenWidth / 2, mid, 17, true);
								target = this;
								line = "tempo possível.";
								lx = screenWidth / 2;
								ly = mid + 18;
								target.drawOutlinedText(line, lx, ly, 17, true);
							}
						} else if (menuIndex == 1) {
							if (state == 140) {
								drawOutlinedText("Mova a bolinha", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("usando as teclas", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("cima, baixo,", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("esquerda ou direita", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("ou use 2,4,6 ou 8.", screenWidth / 2, mid, 17, true);
								target = this;
								line = "Para movê-la na";
								lx = screenWidth / 2;
								ly = mid + 18;
								target.drawOutlinedText(line, lx, ly, 17, true);
							}
						} else if (menuIndex == 2) {
							if (state == 140) {
								drawOutlinedText("diagonal use 1,3,7 e", screenWidth / 2, mid - 72, 17, true);
								drawOutlinedText("9. Aperte * para", screenWidth / 2, mid - 54, 17, true);
								drawOutlinedText("mudar a velocidade", screenWidth / 2, mid - 36, 17, true);
								drawOutlinedText("da bolinha. Complete", screenWidth / 2, mid - 18, 17, true);
								drawOutlinedText("todas as fases e", screenWidth / 2, mid, 17, true);
								target = this;
								line = "você poderá enviar o";
								lx = screenWidth / 2;
								ly = mid + 18;
								target.drawOutlinedText(line, lx, ly, 17, true);
							}
						} else if (menuIndex == 3 && state == 140) {
							drawOutlinedText("melhor tempo para", screenWidth / 2, mid - 72, 17, true);
							drawOutlinedText("o servidor de", screenWidth / 2, mid - 54, 17, true);
							drawOutlinedText("recordes. Bata o seu", screenWidth / 2, mid - 36, 17, true);
							drawOutlinedText("melhor tempo jogando", screenWidth / 2, mid - 18, 17, true);
							target = this;
							line = "as fases novamente.";
							lx = screenWidth / 2;
							ly = mid;
							target.drawOutlinedText(line, lx, ly, 17, true);
						}
						setSoftLabels("SAIR", "PRÓX.");
						return;
					}
					default:
						return;
					}
					// World records on two pages. Confirm moves to the top-10 page and then back
					// to the records menu; 65536 returns to that menu at once.
					clearScreen();
					setSoftLabels("VOLTAR", menuLabels[10]);
					if (stateTimer > 2) {
						if (isKeyPressed(131328)) {
							stateTimer = 0;
							menuIndex++;
							if (menuIndex > 1) {
								break backToRecords;
							}
						} else if (isKeyPressed(65536)) {
							setState(108);
						}
					}
					graphics.setColor(16777215);
					if (menuIndex == 0) {
						if (state == 107) {
							drawWorldRecords();
						}
					} else if (menuIndex == 1 && state == 107) {
						drawRedText("Lista dos 10 Melhores: ", 10, 10, 20);
						// Arrows show when more lines exist below the five-row window or above it.
						if (selectedScore >= 0 && selectedScore < scoreService.scoreLines - 5 && scoreService.scoreLines > 5) {
							screen.drawImage(arrowDownImage, screenWidth - arrowDownImage.getWidth() - 5, screenHeight - menuFont.getHeight() * 2, 20);
						}
						if (selectedScore >= 1) {
							screen.drawImage(arrowUpImage, screenWidth - arrowDownImage.getWidth() - 5, 23 - arrowDownImage.getHeight(), 20);
						}
						int row = 0;
						for (int idx = selectedScore; idx < scoreService.scoreLines && idx < selectedScore + 5; idx++) {
							drawColoredString(scoreLines[idx], 10, 25 + row * menuFont.getHeight() + row * 4, 250, 250, 250, 20);
							row++;
						}
						// Bit 16 scrolls down while lines remain below the window, and bit 1
						// scrolls up but not past 0. Example: with 8 lines, selectedScore ranges
						// from 0 to 3.
						if (isKeyPressed(16) && selectedScore < scoreService.scoreLines - 5) {
							selectedScore++;
							if (selectedScore > scoreService.scoreLines) {
								selectedScore = 0;
							}
						} else if (isKeyPressed(1)) {
							selectedScore--;
							if (selectedScore < 0) {
								selectedScore = 0;
							}
						}
					}
					return;
				}
				// State 109: the screen asks for every level to be completed. Bits 256 or 131072
				// still open the world list, and 65536 returns to the records menu.
				clearScreen();
				setSoftLabels("VOLTAR", menuLabels[10]);
				drawColoredString("Por favor complete", 10, 50, 255, 255, 255, 20);
				drawColoredString("todas as fases.", 10, 65, 255, 255, 255, 20);
				if (isKeyPressed(256) | isKeyPressed(131072)) {
					next = 107;
					break change;
				}
				if (!isKeyPressed(65536)) {
					return;
				}
			}
			next = 108;
		}
		setState(next);
	}

	/**
	 * Switches state and runs its entry actions. Soft-key commands are removed, menuIndex resets,
	 * and stateTimer restarts at -1 except around the pause. Music changes when
	 * MusicPlayer.claimFirstRun() returns true and sound is on, and some states set up their menus
	 * or timers.
	 */
	public static void setState(int newState) {
		IrritatingMaze.instance.canvas.removeCommands();
		menuIndex = 0;
		// Entering or leaving pause, or entering play, keeps stateTimer; resuming play reads the
		// value that handleMenu puts back from savedState.
		if (newState != 70 && state != 70 && newState != 60) {
			stateTimer = -1;
		}
		// Restarts the level music when play resumes and the state before the current one was the
		// options screen. The track is 1 + levelIndex % 2, so levels alternate between tracks 1
		// and 2.
		if (newState == 60 && previousState == 104 && MusicPlayer.claimFirstRun() && soundOn == 1) {
			MusicPlayer.stop();
			int track;
			if ((track = levelIndex % 2) > 2) {
				track = 1;
			}
			MusicPlayer.play(1 + track, -1);
		}
		// previousState is set only after the music checks above, which still read the old value.
		previousState = state;
		state = newState;
		if (newState == 102) {
			// The score service is created once and kept; entering again with it present keeps its
			// state and the typed name.
			if (scoreService == null) {
				scoreService = new ScoreService();
				scoreService.state = 0;
				lastKeyPressTime = 0L;
				repeatKey = false;
				previousKeys = 0;
				textLength = -1;
				charIndex = 0;
			}
			return;
		}
		if (newState == 40) {
			// Menu music restarts unless the menu is re-entered from one of the listed
			// sub-screens; entering the menu also frees the current level.
			if (previousState != 99 && previousState != 101 && previousState != 140 && previousState != 104 && previousState != 102 && previousState != 51 && previousState != 108 && MusicPlayer.claimFirstRun() && soundOn == 1) {
				MusicPlayer.stop();
				MusicPlayer.play(0, -1);
			}
			initMainMenu();
			releaseLevel();
			return;
		}
		if (newState == 50) {
			if (soundOn == 1) {
				MusicPlayer.stop();
			}
		} else if (newState == 70) {
			// Pausing keeps play's frame count in savedState.
			savedState = stateTimer;
			initPauseMenu();
		} else if (newState == 99) {
			return;
		} else if (newState == 59) {
			introFrames = 0;
		} else if (newState == 56) {
			// Play restarts at the active marker. The countdown resets to the full limit only from
			// the start marker; otherwise the saved time is restored.
			ballA.setPosition(activeMarker.x, activeMarker.y);
			if (activeMarker == markers[0]) {
				resetTimer();
			}
			restoreTimer();
			if (MusicPlayer.claimFirstRun()) {
				if (soundOn == 1) {
					MusicPlayer.stop();
					int track;
					if ((track = levelIndex % 2) > 2) {
						track = 1;
					}
					MusicPlayer.play(1 + track, -1);
				}
				return;
			}
		} else {
			if (newState == 104) {
				initOptionsMenu();
				return;
			}
			int music;
			int loops;
			// The level end plays track 4 once, and the bonus screen (57) restarts the level track
			// in a loop.
			if (newState == 58) {
				if (!MusicPlayer.claimFirstRun() || soundOn != 1) {
					return;
				}
				music = 4;
				loops = 1;
			} else {
				if (newState != 57 || !MusicPlayer.claimFirstRun() || soundOn != 1) {
					return;
				}
				MusicPlayer.stop();
				int track;
				if ((track = levelIndex % 2) > 2) {
					track = 1;
				}
				music = 1 + track;
				loops = -1;
			}
			MusicPlayer.play(music, loops);
		}
	}

	/**
	 * Reads entry index of /level.bin into levelData. The resource starts with an entry count and
	 * a table of count offsets, both read with MusicPlayer.readIntLE. Entry i spans offsets[i] to
	 * offsets[i+1], and entries follow one another after the table, so count offsets describe
	 * count - 1 entries. All other entries are skipped; any exception ends the load silently.
	 */
	private static void loadLevel(int index) {
		byte[] header = new byte[4];
		try {
			String path = "/level.bin";
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			for (int i = 0; i < header.length; i++) {
				header[i] = stream.readByte();
			}
			int count;
			int last = (count = MusicPlayer.readIntLE(header, 0)) - 1;
			levelData = new byte[count][];
			int[] offsets = new int[count];
			byte[] table = new byte[4 * count];
			for (int i = 0; i < table.length; i++) {
				table[i] = stream.readByte();
			}
			for (int i = 0; i < count; i++) {
				offsets[i] = MusicPlayer.readIntLE(table, 4 * i);
			}
			for (int i = 0; i < last; i++) {
				if (i == index) {
					byte[] data = new byte[offsets[i + 1] - offsets[i]];
					for (int j = 0; j < data.length; j++) {
						data[j] = stream.readByte();
					}
					levelData[i] = data;
				} else if (i != index) {
					stream.skipBytes(offsets[i + 1] - offsets[i]);
				}
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Same layout as /level.bin, but every scene entry is read and kept.
	 */
	private static void loadScenes() {
		byte[] header = new byte[4];
		try {
			String path = "/sce.bin";
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			for (int i = 0; i < header.length; i++) {
				header[i] = stream.readByte();
			}
			int count;
			int last = (count = MusicPlayer.readIntLE(header, 0)) - 1;
			sceneData = new byte[count][];
			int[] offsets = new int[count];
			byte[] table = new byte[4 * count];
			for (int i = 0; i < table.length; i++) {
				table[i] = stream.readByte();
			}
			for (int i = 0; i < count; i++) {
				offsets[i] = MusicPlayer.readIntLE(table, 4 * i);
			}
			for (int i = 0; i < last; i++) {
				byte[] data = new byte[offsets[i + 1] - offsets[i]];
				for (int j = 0; j < data.length; j++) {
					data[j] = stream.readByte();
				}
				sceneData[i] = data;
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Same layout. Each entry becomes 16-bit values built from byte pairs, low byte first, so an
	 * entry of n bytes gives n / 2 values.
	 */
	private static void loadPaths() {
		byte[] header = new byte[4];
		try {
			String path = "/path.bin";
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			for (int i = 0; i < header.length; i++) {
				header[i] = stream.readByte();
			}
			int count;
			int last = (count = MusicPlayer.readIntLE(header, 0)) - 1;
			pathData = new short[count][];
			int[] offsets = new int[count];
			byte[] table = new byte[4 * count];
			for (int i = 0; i < table.length; i++) {
				table[i] = stream.readByte();
			}
			for (int i = 0; i < count; i++) {
				offsets[i] = MusicPlayer.readIntLE(table, 4 * i);
			}
			for (int i = 0; i < last; i++) {
				short[] shorts = new short[(offsets[i + 1] - offsets[i]) / 2];
				for (int j = 0; j < shorts.length; j++) {
					int lo = stream.readByte() & 0xff;
					shorts[j] = (short) (((stream.readByte() & 0xff) << 8) + lo);
				}
				pathData[i] = shorts;
			}
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same layout. Raw image bytes are kept, and levelImages gets one slot per offset for images
	 * decoded later.
	 */
	private static void loadGraphics() {
		byte[] header = new byte[4];
		try {
			String path = "/g.bin";
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			for (int i = 0; i < header.length; i++) {
				header[i] = stream.readByte();
			}
			int count;
			int last = (count = MusicPlayer.readIntLE(header, 0)) - 1;
			graphicsData = new byte[count][];
			levelImages = new Image[count];
			int[] offsets = new int[count];
			byte[] table = new byte[4 * count];
			for (int i = 0; i < table.length; i++) {
				table[i] = stream.readByte();
			}
			for (int i = 0; i < count; i++) {
				offsets[i] = MusicPlayer.readIntLE(table, 4 * i);
			}
			for (int i = 0; i < last; i++) {
				byte[] data = new byte[offsets[i + 1] - offsets[i]];
				for (int j = 0; j < data.length; j++) {
					data[j] = stream.readByte();
				}
				graphicsData[i] = data;
			}
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Startup loading: one step per frame on stateTimer 0 to 6, each followed by the progress bar
	 * and a garbage collection. At 7 the splash (13) starts and
	 * SettingsStore.accessSettings((byte) 0) runs. Images 9-11 need the graphics from step 1, and
	 * loadFont in step 5 needs graphicsData[13].
	 */
	private void loadResources() {
		if (stateTimer == 0) {
			loadStrings();
			// The tile ring buffer is 16 pixels larger than the view each way, which leaves room
			// for the partly visible cell at each edge.
			bufferX = mapWidth + 16;
			bufferY = mapHeight + 16;
			levelBuffer = Image.createImage(bufferX, bufferY);
		} else if (stateTimer == 1) {
			loadGraphics();
			playerBall = ballA = new Player2();
			levelImages[10] = Image.createImage(graphicsData[10], 0, graphicsData[10].length);
			levelImages[9] = Image.createImage(graphicsData[9], 0, graphicsData[9].length);
			levelImages[11] = Image.createImage(graphicsData[11], 0, graphicsData[11].length);
		} else if (stateTimer == 2) {
			markers[3] = new Trigger();
			markers[0] = new TimedTrigger();
			markers[1] = new Checkpoint();
			markers[2] = new Checkpoint();
		} else if (stateTimer == 3) {
			startStrip = new AnimatedStrip();
		} else if (stateTimer == 4) {
			loadScenes();
		} else if (stateTimer == 5) {
			loadScores();
			loadFont();
		} else if (stateTimer == 6) {
			loadPaths();
		}
		drawProgressBar();
		System.gc();
		if (stateTimer == 7) {
			setState(13);
			SettingsStore.accessSettings((byte) 0);
		}
	}

	/**
	 * Level loading, one step per frame like loadResources. Step 1 parses the level, step 2 loads
	 * the tile sheets (which need tileWidth from step 1), and step 6 places the objects. Step 7
	 * snaps the camera and goes to state 54; loadLevel runs on each of these frames.
	 */
	private void loadLevelStep() {
		loadLevel(levelIndex);
		clearScreen();
		if (stateTimer != 0) {
			if (stateTimer == 1) {
				releaseLevel();
				parseLevel(levelIndex);
			} else if (stateTimer == 2) {
				tileImageA = loadImage("tile_lightgreen_a");
				tileImageB = loadImage("tile_lightgreen_b");
				tilesPerRow = tileImageA.getWidth() / tileWidth;
			} else if (stateTimer == 6) {
				// Scene records start after a header whose length depends on bs[7]; the object
				// count comes next.
				byte[] bs = sceneData[levelIndex];
				int spriteIdx = 0;
				int checkpointCount = 0;
				int pos = 7 + (bs[7] * 3 + 2);
				byte count = bs[pos++];
				// Checkpoints start unplaced at (-1, -1), so nextMarker can skip any the scene
				// does not place.
				markers[1].reset();
				markers[1].setPosition(-1, -1);
				markers[1].order = 1;
				markers[2].reset();
				markers[2].setPosition(-1, -1);
				markers[2].order = 2;
				for (int n = 0; n < count; n++) {
					// Each object holds an argument count, the kind, x and y as 16-bit values low
					// byte first, two skipped bytes, then the arguments as signed bytes; more than
					// 8 arguments would overflow args.
					byte argCount = bs[pos++];
					int[] args = new int[8];
					byte kind = bs[pos++];
					int x = bs[pos] & 0xff | (bs[pos + 1] & 0xff) << 8;
					pos += 2;
					int y = bs[pos] & 0xff | (bs[pos + 1] & 0xff) << 8;
					pos += 2;
					pos += 2;
					for (int arg = 0; arg < argCount; arg++) {
						args[arg] = bs[pos++];
					}
					switch (kind) {
					case 0:
					case 1:
						markers[0].reset();
						markers[0].setPosition(x, y);
						markers[0].order = 0;
						break;
					case 2:
						// Only the first two checkpoints are used; any more are ignored.
						if (checkpointCount >= 2) {
							break;
						}
						markers[1 + checkpointCount].setPosition(x, y);
						checkpointCount++;
						break;
					case 3:
						markers[3].reset();
						markers[3].setPosition(x, y);
						markers[3].order = 3;
						break;
					case 4:
						sprites[spriteIdx] = new PatrolEnemy();
						sprites[spriteIdx].setPosition(x, y);
						((PatrolEnemy) sprites[spriteIdx]).setRange(args[0], args[1], args[2] == 1);
						spriteIdx++;
						break;
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						// Kinds 6 to 11 become variants 1 to 6; for example, kind 8 gives
						// PatrolSprite(3).
						sprites[spriteIdx] = new PatrolSprite(kind + 1 - 6);
						sprites[spriteIdx].setPosition(x, y);
						((PatrolSprite) sprites[spriteIdx]).setup(args[0], args[1], args[2], args[3], args[4], args[5] != 0);
						spriteIdx++;
						break;
					case 12:
						sprites[spriteIdx] = new Ghost();
						sprites[spriteIdx].setPosition(x, y);
						((Ghost) sprites[spriteIdx]).setStart(x, y);
						spriteIdx++;
						break;
					default:
						// Other kinds are skipped; their bytes have already been consumed.
						continue;
					}
				}
				// The ball starts on the start marker with all timers and counters at zero; the
				// countdown itself is set when play starts.
				ballA.reset();
				ballA.setPosition(markers[0].x, markers[0].y);
				activeMarker = markers[0];
				crashCount = 0;
				elapsedTime = 0;
				bonusTime = 0;
				timeLeft = 0;
				timeLeftSaved = 0;
			}
		}
		drawProgressBar();
		System.gc();
		if (stateTimer == 7) {
			// The camera snaps to the page that contains the ball and refills the buffer.
			updateCamera(true);
			setState(54);
		}
	}

	private static void clearScreen() {
		screen.setColor(0);
		screen.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The bar grows 6 pixels per step and fills its 48-pixel frame at stateTimer 7.
	 */
	private static void drawProgressBar() {
		screen.setClip(0, 0, screenWidth, screenHeight);
		screen.setColor(4161087);
		screen.fillRect((screenWidth - 48) / 2, screenHeight / 2, (stateTimer + 1) * 6, 4);
		screen.setColor(8322174);
		screen.drawRect((screenWidth - 48) / 2, screenHeight / 2, 48, 4);
		if (state == 0) {
			screen.drawString("Por Favor Aguarde...", screenWidth / 2, 50, 17);
		}
	}

	/**
	 * Main-menu ids in order. handleMenu maps them to new game (0), level select (1), score
	 * service (4), help (29), options (2), credits (3) and exit (5).
	 */
	private static void initMainMenu() {
		menuSelected = 0;
		menuCount = 0;
		mainMenuItems[menuCount++] = 0;
		mainMenuItems[menuCount++] = 1;
		mainMenuItems[menuCount++] = 4;
		mainMenuItems[menuCount++] = 29;
		mainMenuItems[menuCount++] = 2;
		mainMenuItems[menuCount++] = 3;
		mainMenuItems[menuCount++] = 5;
	}

	/**
	 * Pause ids: resume (6), back-to-menu confirmation (8), options (2) and exit confirmation (5).
	 */
	private static void initPauseMenu() {
		menuSelected = 0;
		menuCount = 0;
		mainMenuItems[menuCount++] = 6;
		mainMenuItems[menuCount++] = 8;
		mainMenuItems[menuCount++] = 2;
		mainMenuItems[menuCount++] = 5;
	}

	/**
	 * Input is handled before drawing, so the highlight already shows this frame's move. The
	 * chosen line is wrapped in '< >' and drawn in the highlight colour.
	 */
	private void drawRecordsMenu() {
		String[] labels = {"Minha pontuação", "Recordes Mundiais"};
		int y = screenHeight / 2 - 10;
		handleRecordsMenu();
		for (int i = 0; i < 2; i++) {
			GameCore target;
			String text;
			int cx;
			int cy;
			int size;
			boolean plain;
			if (highScoreIndex == i) {
				target = this;
				text = new StringBuffer().append("< ").append(labels[i]).append(" >").toString();
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = false;
			} else {
				target = this;
				text = labels[i];
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = true;
			}
			target.drawOutlinedText(text, cx, cy, size, plain);
			y += 18;
		}
	}

	/**
	 * Two choices: confirm returns to the main menu, and the other returns to the previous state
	 * (see handleBackConfirm).
	 */
	private void drawBackConfirm() {
		String[] labels = {"SIM", "VOLTAR"};
		int y = screenHeight / 2;
		handleBackConfirm();
		for (int i = 0; i < 2; i++) {
			GameCore target;
			String text;
			int cx;
			int cy;
			int size;
			boolean plain;
			if (quitIndex == i) {
				target = this;
				text = new StringBuffer().append("< ").append(labels[i]).append(" >").toString();
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = false;
			} else {
				target = this;
				text = labels[i];
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = true;
			}
			target.drawOutlinedText(text, cx, cy, size, plain);
			y += 18;
		}
	}

	/**
	 * Same two-line layout; handleExitConfirm decides between stopping the game and going back.
	 */
	private void drawExitConfirm() {
		String[] labels = {"SIM", "VOLTAR"};
		int y = screenHeight / 2;
		handleExitConfirm();
		for (int i = 0; i < 2; i++) {
			GameCore target;
			String text;
			int cx;
			int cy;
			int size;
			boolean plain;
			if (quitIndex == i) {
				target = this;
				text = new StringBuffer().append("< ").append(labels[i]).append(" >").toString();
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = false;
			} else {
				target = this;
				text = labels[i];
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = true;
			}
			target.drawOutlinedText(text, cx, cy, size, plain);
			y += 18;
		}
	}

	/**
	 * Option ids: sound (9), vibration (32) and back (15), also used as indices into menuLabels.
	 */
	private static void initOptionsMenu() {
		settingsIndex = 0;
		settingsCount = 0;
		settingsItems[settingsCount++] = 9;
		settingsItems[settingsCount++] = 32;
		settingsItems[settingsCount++] = 15;
	}

	/**
	 * The labels follow soundOn and vibrationOn each frame; the vibration line uses fixed text
	 * instead of menuLabels.
	 */
	private void drawOptionsMenu() {
		int y = screenHeight / 2;
		handleOptionsMenu();
		if (soundOn == 1) {
			soundLabel = "LIG.";
		} else if (soundOn == 0) {
			soundLabel = "DESLIG.";
		}
		if (vibrationOn == 1) {
			vibraLabel = "LIG.";
		} else if (vibrationOn == 0) {
			vibraLabel = "DESLIG.";
		}
		for (int i = 0; i < 3; i++) {
			GameCore target;
			String text3;
			int cx;
			int cy;
			int size;
			boolean plain;
			chosen: {
				if (i == 0) {
					if (settingsItems[i] == settingsItems[settingsIndex]) {
						target = this;
						text3 = new StringBuffer().append("< ").append(menuLabels[settingsItems[i]]).append(":").append(soundLabel).append(" >")
								.toString();
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text3 = new StringBuffer().append(menuLabels[settingsItems[i]]).append(":").append(soundLabel).toString();
				} else if (i == 1) {
					if (settingsItems[i] == settingsItems[settingsIndex]) {
						target = this;
						text3 = new StringBuffer().append("< VIBRAÇÃO:").append(vibraLabel).append(" >").toString();
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text3 = new StringBuffer().append("VIBRAÇÃO:").append(vibraLabel).toString();
				} else {
					if (settingsItems[i] == settingsItems[settingsIndex]) {
						target = this;
						text3 = new StringBuffer().append("< ").append(menuLabels[settingsItems[i]]).append(" >").toString();
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text3 = menuLabels[settingsItems[i]];
				}
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = true;
			}
			target.drawOutlinedText(text3, cx, cy, size, plain);
			y += 18;
		}
	}

	/**
	 * Bits 65 and 20 move up and down, wrapping over the three items. Confirm toggles sound or
	 * vibration and saves the settings, or returns to the screen that opened the options.
	 */
	private static void handleOptionsMenu() {
		if (isKeyPressed(65)) {
			settingsIndex--;
			if (settingsIndex < 0) {
				settingsIndex = 2;
				return;
			}
		} else if (isKeyPressed(20)) {
			settingsIndex++;
			if (settingsIndex > 2) {
				settingsIndex = 0;
				return;
			}
		} else if (isKeyPressed(131328)) {
			switch (settingsIndex) {
			case 0:
				// Turning sound on starts the menu music when MusicPlayer.claimFirstRun() allows
				// it; turning it off stops the music at once.
				if (soundLabel == "DESLIG.") {
					soundLabel = "LIG.";
					soundOn = 1;
					SettingsStore.accessSettings((byte) 1);
					if (MusicPlayer.claimFirstRun() && soundOn == 1) {
						MusicPlayer.play(0, -1);
						return;
					}
					break;
				}
				soundLabel = "DESLIG.";
				MusicPlayer.stop();
				soundOn = 0;
				SettingsStore.accessSettings((byte) 1);
				return;
			case 1:
				if (vibraLabel == "DESLIG.") {
					vibraLabel = "LIG.";
					vibrationOn = 1;
					SettingsStore.accessSettings((byte) 1);
					return;
				}
				vibraLabel = "DESLIG.";
				vibrationOn = 0;
				SettingsStore.accessSettings((byte) 1);
				return;
			case 2:
				setState(previousState);
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Seven items 18 pixels apart from y 40; handleMenu runs first, so the highlight is current.
	 */
	private void drawMainMenu() {
		int y = 40;
		handleMenu();
		if (soundOn == 1) {
			soundLabel = "LIG.";
		} else if (soundOn == 0) {
			soundLabel = "DESLIG.";
		}
		for (int i = 0; i < 7; i++) {
			// With no level done, item 1 (level select) is skipped, and the next item takes its
			// row.
			if (unlockedLevel == -1 && i == 1) {
				i++;
			}
			GameCore target;
			String text2;
			int cx;
			int cy;
			int size;
			boolean plain;
			chosen: {
				// Item 4 holds the options id, and its label is fixed text.
				if (i == 4) {
					if (mainMenuItems[i] == mainMenuItems[menuSelected]) {
						target = this;
						text2 = "< OPÇÕES >";
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text2 = "OPÇÕES";
				} else {
					if (mainMenuItems[i] == mainMenuItems[menuSelected]) {
						target = this;
						text2 = new StringBuffer().append("< ").append(menuLabels[mainMenuItems[i]]).append(" >").toString();
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text2 = menuLabels[mainMenuItems[i]];
				}
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = true;
			}
			target.drawOutlinedText(text2, cx, cy, size, plain);
			y += 18;
		}
	}

	/**
	 * Four items; item 2 is the options entry, with fixed text.
	 */
	private void drawPauseMenu() {
		int y = screenHeight / 2 - 10;
		handleMenu();
		for (int i = 0; i < 4; i++) {
			GameCore target;
			String text;
			int cx;
			int cy;
			int size;
			boolean plain;
			chosen: {
				if (i == 2) {
					if (mainMenuItems[i] == mainMenuItems[menuSelected]) {
						target = this;
						text = "< OPÇÕES >";
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text = "OPÇÕES";
				} else {
					if (mainMenuItems[i] == mainMenuItems[menuSelected]) {
						target = this;
						text = new StringBuffer().append("< ").append(menuLabels[mainMenuItems[i]]).append(" >").toString();
						cx = screenWidth / 2;
						cy = y;
						size = 17;
						plain = false;
						break chosen;
					}
					target = this;
					text = menuLabels[mainMenuItems[i]];
				}
				cx = screenWidth / 2;
				cy = y;
				size = 17;
				plain = true;
			}
			target.drawOutlinedText(text, cx, cy, size, plain);
			y += 18;
		}
	}

	/**
	 * Both arrow masks toggle between the two entries. Confirm opens own scores (106), or the
	 * world list (107) when all 12 levels are done and the message screen (109) otherwise.
	 */
	private void handleRecordsMenu() {
		if (isKeyPressed(65)) {
			if (highScoreIndex == 0) {
				highScoreIndex = 1;
				return;
			}
			if (highScoreIndex == 1) {
				highScoreIndex = 0;
				return;
			}
		} else if (isKeyPressed(20)) {
			if (highScoreIndex == 0) {
				highScoreIndex = 1;
				return;
			}
			if (highScoreIndex == 1) {
				highScoreIndex = 0;
				return;
			}
		} else if (isKeyPressed(131328)) {
			int next;
			switch (highScoreIndex) {
			case 0:
				savedState = -1;
				next = 106;
				break;
			case 1:
				if (unlockedLevel + 1 == 12) {
					isTopRecord = true;
					next = 107;
					break;
				}
				next = 109;
				break;
			default:
				return;
			}
			setState(next);
			return;
		}
	}

	/**
	 * Confirming 'SIM' leaves the level for the main menu; otherwise it returns to the screen it
	 * came from.
	 */
	private void handleBackConfirm() {
		if (isKeyPressed(65)) {
			if (quitIndex == 0) {
				quitIndex = 1;
				return;
			}
			if (quitIndex == 1) {
				quitIndex = 0;
				return;
			}
		} else if (isKeyPressed(20)) {
			if (quitIndex == 0) {
				quitIndex = 1;
				return;
			}
			if (quitIndex == 1) {
				quitIndex = 0;
				return;
			}
		} else if (isKeyPressed(131328)) {
			int next;
			switch (quitIndex) {
			case 0:
				savedState = -1;
				next = 40;
				break;
			case 1:
				next = previousState;
				break;
			default:
				return;
			}
			setState(next);
			return;
		}
	}

	/**
	 * Confirming 'SIM' goes to state 100, which stops the game; otherwise it returns to the
	 * previous screen.
	 */
	private void handleExitConfirm() {
		if (isKeyPressed(65)) {
			if (quitIndex == 0) {
				quitIndex = 1;
				return;
			}
			if (quitIndex == 1) {
				quitIndex = 0;
				return;
			}
		} else if (isKeyPressed(20)) {
			if (quitIndex == 0) {
				quitIndex = 1;
				return;
			}
			if (quitIndex == 1) {
				quitIndex = 0;
				return;
			}
		} else if (isKeyPressed(131328)) {
			int next;
			switch (quitIndex) {
			case 0:
				savedState = -1;
				next = 100;
				break;
			case 1:
				next = previousState;
				break;
			default:
				return;
			}
			setState(next);
			return;
		}
	}

	/**
	 * Shared by the main and pause menus. Moving back adds menuCount - 1, and the final modulo
	 * wraps it; in the main menu, item 1 is stepped over while no level is done. Example:
	 * menuCount 7, selection 2, back: 8 % 7 is 1, which is skipped to 14, and that wraps to 0.
	 */
	private static void handleMenu() {
		if (isKeyPressed(65)) {
			menuSelected += menuCount - 1;
			if (state == 40 && menuSelected % menuCount == 1 && unlockedLevel == -1) {
				menuSelected += menuCount - 1;
			}
		} else if (isKeyPressed(20)) {
			menuSelected++;
			if (state == 40 && menuSelected % menuCount == 1 && unlockedLevel == -1) {
				menuSelected++;
			}
		} else {
			// Confirm acts on the item's id, not its position.
			if (isKeyPressed(131328)) {
				int next;
				switch (mainMenuItems[menuSelected]) {
				case 0:
					savedState = -1;
					// With progress saved, a new game asks first (41); otherwise progress is reset
					// and level 1 loads.
					if (unlockedLevel > -1) {
						next = 41;
						break;
					}
					levelIndex = 0;
					System.arraycopy(defaultScores, 0, scores, 0, scores.length);
					unlockedLevel = -1;
					saveScores();
					next = 50;
					break;
				case 1:
					savedState = -1;
					next = 51;
					break;
				case 2:
					next = 104;
					break;
				case 3:
					next = 101;
					break;
				case 4:
					next = 102;
					break;
				case 5:
					next = 99;
					break;
				case 6:
					// Resume restores the play frame count saved at pause; setState keeps it
					// because the new state is 60.
					stateTimer = savedState;
					next = 60;
					break;
				case 8:
					savedState = -1;
					next = 110;
					break;
				case 29:
					next = 140;
					break;
				case 30:
					next = 40;
					break;
				case 31:
					next = 100;
					break;
				default:
					return;
				}
				setState(next);
				return;
			}
			// Bit 65536 opens the exit confirmation from either menu.
			if (isKeyPressed(65536)) {
				setState(99);
			}
		}
		// Reached only when no selection was made this frame.
		menuSelected %= menuCount;
	}

	/**
	 * Reads a 16-bit unsigned count and then that many UTF strings from /str.bin. The array is
	 * allocated only once, so a later call reuses it; an error keeps the labels read so far.
	 */
	private static void loadStrings() {
		try {
			DataInputStream stream = new DataInputStream("/str.bin".getClass().getResourceAsStream("/str.bin"));
			int count = stream.readUnsignedShort();
			if (menuLabels == null) {
				menuLabels = new String[count];
			}
			for (int i = 0; i < count; i++) {
				menuLabels[i] = stream.readUTF();
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Level layout: width in bytes 2-3 and height in bytes 4-5 (low byte first), tile size in
	 * bytes 6-7, one tile id per cell, the sub-tile size, then the collision grid. sub is the
	 * number of collision cells per tile side, taken from the widths alone. Example: 16-pixel
	 * tiles and 4-pixel sub-tiles give 4, so a 20 by 30 level has an 80 by 120 grid.
	 */
	private static void parseLevel(int index) {
		byte[] bs = levelData[index];
		int pos = 0;
		pos++;
		pos++;
		pos++;
		int lo = bs[2] & 0xff;
		pos++;
		levelMapWidth = levelTilesWide = lo + (bs[3] & 0xff) * 256;
		pos++;
		int lo2 = bs[4] & 0xff;
		pos++;
		levelMapHeight = levelTilesHigh = lo2 + (bs[5] & 0xff) * 256;
		pos++;
		// Tile sizes are read as signed bytes.
		tileWidth = bs[6];
		pos++;
		tileHeight = bs[7];
		tileIds = null;
		tileIds = new byte[levelMapWidth * levelMapHeight];
		for (int i = 0; i < tileIds.length; i++) {
			tileIds[i] = (byte) (bs[pos++] & 0xff);
		}
		subTileWidth = bs[pos++];
		subTileHeight = bs[pos++];
		int sub = tileWidth / subTileWidth;
		subTileIds = new byte[levelMapWidth * levelMapHeight * sub * sub];
		pixelMapWidth = levelMapWidth * sub;
		pixelMapHeight = levelMapHeight * sub;
		for (int i = 0; i < subTileIds.length; i++) {
			subTileIds[i] = (byte) (bs[pos++] & 0xff);
		}
	}

	/**
	 * Moves the camera towards its target: the intro target when lastTargetX is set, or the ball
	 * otherwise.
	 */
	private static void updateCamera(boolean immediate) {
		int targetX = lastTargetX;
		int targetY = lastTargetY;
		if (lastTargetX == -1) {
			targetX = playerBall.x;
			targetY = playerBall.y;
		}
		// Immediate: jump to the screen-sized page that contains the target. Example: targetX 300
		// and mapWidth 128 give cameraX 256.
		if (immediate) {
			cameraX = targetX - targetX % mapWidth;
			cameraY = targetY - targetY % mapHeight;
			redrawBuffer = true;
			return;
		}
		// During the intro the camera centres on the target directly and is clamped to the level
		// before the easing below.
		if (state == 59) {
			cameraX = targetX - mapWidth / 2;
			cameraY = targetY - mapHeight / 2;
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}
			if (cameraX + mapWidth >= levelTilesWide * tileWidth) {
				cameraX = levelTilesWide * tileWidth - mapWidth;
			}
			if (cameraY + mapHeight >= levelTilesHigh * tileHeight) {
				cameraY = levelTilesHigh * tileHeight - mapHeight;
			}
		}
		int maxX = levelTilesWide * tileWidth - mapWidth;
		int maxY = levelTilesHigh * tileHeight - mapHeight;
		// Distance from the view centre to the target, eased by cameraStep and then clamped to the
		// range 0 to max.
		int dxTarget = targetX - (cameraX + (mapWidth >> 1));
		int dyTarget = targetY - (cameraY + (mapHeight >> 1));
		cameraX += cameraStep(dxTarget);
		cameraY += cameraStep(dyTarget);
		int clampX;
		if (cameraX < 0) {
			clampX = 0;
			cameraX = clampX;
		} else if (cameraX > maxX) {
			clampX = maxX;
			cameraX = clampX;
		}
		int clampY;
		if (cameraY < 0) {
			clampY = 0;
		} else {
			if (cameraY <= maxY) {
				return;
			}
			clampY = maxY;
		}
		cameraY = clampY;
	}

	/**
	 * Camera step: zero stays zero, 1-3 pixels move by one, 4-63 move half the distance, and 64 or
	 * more move 64. Examples: 50 gives 25, -3 gives -1 and 100 gives 64.
	 */
	private static int cameraStep(int delta) {
		int abs;
		if ((abs = Math.abs(delta)) >= 64) {
			abs = delta < 0 ? -64 : 64;
		} else {
			int step;
			if (abs >= 4) {
				step = delta / 2;
			} else {
				if (abs <= 0) {
					return abs;
				}
				step = delta < 0 ? -1 : 1;
			}
			abs = step;
		}
		return abs;
	}

	/**
	 * Starts the intro for activeMarker and stores its position, clamped at 0, as the camera
	 * target; returns false when no marker is left.
	 */
	private static boolean startIntro() {
		if (activeMarker != null) {
			setState(59);
			startX = activeMarker.x;
			startY = activeMarker.y;
			if (startX < 0) {
				startX = 0;
			}
			if (startY < 0) {
				startY = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Frees per-level data: tile sheets, maps, non-persistent images and all sprites. The marker
	 * objects and the ball stay.
	 */
	private static void releaseLevel() {
		tileImageB = null;
		tileImageA = null;
		subTileIds = null;
		tileIds = null;
		levelLoaded = false;
		for (int i = 0; i < levelImages.length; i++) {
			if (!isPersistentImage(i)) {
				levelImages[i] = null;
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].image = null;
				sprites[i] = null;
			}
		}
	}

	/**
	 * Images kept across levels: 0, 1, 9, 10 and 11.
	 */
	private static boolean isPersistentImage(int index) {
		if (index != 0 && index != 1 && index != 11 && index != 10 && index != 9) {
			return false;
		}
		return true;
	}

	/**
	 * Next marker in the order 0, 1, 2, 3. A checkpoint left at x -1 becomes active and is passed
	 * over by recursion. Example: with no checkpoints, markers[0] leads to markers[3]; after
	 * markers[3] it returns null.
	 */
	private static Sprite nextMarker() {
		Sprite found = null;
		if (activeMarker == markers[0]) {
			found = markers[1];
		} else if (activeMarker == markers[1]) {
			found = markers[2];
		} else if (activeMarker == markers[2]) {
			found = markers[3];
		}
		if ((found == markers[1] || found == markers[2]) && found.x == -1) {
			activeMarker = found;
			found = nextMarker();
		}
		return found;
	}

	/**
	 * Full limit in tenths: 70 seconds gives 700.
	 */
	private static void resetTimer() {
		timeLeft = timeLeftSaved = levelTimeLimits[levelIndex] * 10;
	}

	/**
	 * One tenth per frame while playing; at zero the ball is blocked, which also stops the
	 * countdown.
	 */
	private static void tickTimer() {
		if (state == 60 && !ballA.blocked) {
			timeLeft--;
			if (timeLeft <= 0) {
				ballA.blocked = true;
			}
		}
	}

	private static void restoreTimer() {
		timeLeft = timeLeftSaved;
	}

	/**
	 * Draws the countdown into a cached image the size of levelImages[9], then places it at the
	 * top-right of the play area (anchor 24 is TOP | RIGHT).
	 */
	private void drawTimer(Graphics graphics) {
		if (timerImage == null) {
			timerImage = Image.createImage(levelImages[9].getWidth(), levelImages[9].getHeight());
			timerGraphics = timerImage.getGraphics();
		}
		int secs = timeLeft / 10;
		int tenths = timeLeft % 10;
		timerGraphics.drawImage(loadImage("timeter"), 0, 0, 0);
		timerGraphics.setColor(16776960);
		// Seconds and tenths are joined without a separator: 523 tenths shows as 523.
		drawBitmapText(timerGraphics, new StringBuffer().append("").append(secs).append(tenths).toString(), timerImage.getWidth() / 2, 8, 1);
		// During the first 32 frames of the start sequence the timer blinks; it is hidden while
		// stateTimer % 8 is below 4.
		if (!(state == 56 && stateTimer < 32 && stateTimer % 8 < 4)) {
			graphics.drawImage(timerImage, mapWidth, 4, 24);
		}
	}

	private void drawTimeLeft() {
		int secs = timeLeft / 10;
		int tenths = timeLeft % 10;
		drawOutlinedText(new StringBuffer().append("").append(secs).append(tenths).toString(), screenWidth / 2 + 20, screenHeight / 2 - 25, 20, false);
	}

	/**
	 * Each frame moves one second (10 tenths) of bonus into the saved and current time; once the
	 * bonus goes negative, the start sequence (56) takes over.
	 */
	private void drawBonusTime(Graphics graphics) {
		bonusTime -= 10;
		timeLeftSaved += 10;
		timeLeft = timeLeftSaved;
		if (bonusTime < 0) {
			setState(56);
			return;
		}
		int secs = bonusTime / 10;
		int tenths = bonusTime % 10;
		// The tenths digit is forced to 0 in the last second.
		if (secs == 0) {
			tenths = 0;
		}
		graphics.setColor(16776960);
		drawOutlinedText(new StringBuffer().append("").append(secs).append(tenths).toString(), screenWidth / 2 + 20, screenHeight / 2 - 25 + menuFont.getHeight() + 2,
				20, false);
	}

	/**
	 * Speed values 1 to 3 get a label over the meter; any other value shows only the image.
	 */
	private void drawSpeedMeter(Graphics graphics) {
		graphics.drawImage(loadImage("speedmeter"), screenWidth / 2, screenHeight / 2, 3);
		graphics.setColor(255);
		GameCore target;
		Graphics targetGraphics;
		String text;
		if (ballA.speed == 1) {
			target = this;
			targetGraphics = graphics;
			text = "LENTA";
		} else if (ballA.speed == 2) {
			target = this;
			targetGraphics = graphics;
			text = "MÉDIA";
		} else {
			if (ballA.speed != 3) {
				return;
			}
			target = this;
			targetGraphics = graphics;
			text = "RÁPIDA";
		}
		target.drawBitmapText(targetGraphics, text, screenWidth / 2 + 10, screenHeight / 2 - graphics.getFont().getHeight() / 2 + 3, 1);
	}

	private void drawSpeedLabel() {
		GameCore target;
		String text;
		if (ballA.speed == 1) {
			target = this;
			text = "LENTA";
		} else if (ballA.speed == 2) {
			target = this;
			text = "MÉDIA";
		} else {
			if (ballA.speed != 3) {
				return;
			}
			target = this;
			text = "RÁPIDA";
		}
		target.drawOutlinedText(text, screenWidth / 2 + 20, screenHeight / 2 - 25 + menuFont.getHeight() * 2 + 2, 20, false);
	}

	/**
	 * Defaults are copied first, so a missing store or record leaves every level at its default.
	 * Opening 'IM' without create throws when the store is absent, and that is caught. Times are
	 * read as signed bytes, and totalTime from bytes 14-15, low byte first.
	 */
	private static void loadScores() {
		System.arraycopy(defaultScores, 0, scores, 0, scores.length);
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("IM", false)) == null) {
				return;
			}
			store.getRecord(1, saveBuffer, 0);
			store.closeRecordStore();
			for (int i = 0; i < 12; i++) {
				scores[i] = saveBuffer[i];
			}
			unlockedLevel = saveBuffer[13];
			totalTime = (255 & saveBuffer[14]) + ((255 & saveBuffer[15]) << 8);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Each time is cut to one byte, and totalTime is recomputed only when all 12 levels are done.
	 * The store is deleted and recreated, so the buffer becomes the first record of a fresh store,
	 * which loadScores reads as record 1.
	 */
	private static void saveScores() {
		for (int i = 0; i < 12; i++) {
			saveBuffer[i] = (byte) scores[i];
		}
		saveBuffer[13] = (byte) unlockedLevel;
		if (unlockedLevel + 1 == 12) {
			totalTime = 0;
			for (int i = 0; i < 12; i++) {
				totalTime += scores[i];
			}
			saveBuffer[14] = (byte) totalTime;
			saveBuffer[15] = (byte) (totalTime >> 8);
		}
		try {
			RecordStore.deleteRecordStore("IM");
		} catch (Exception e) {}
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore("IM", true)).addRecord(saveBuffer, 0, 128);
			store.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Builds the world-records page: copies the service's lines, shows the user and rank when
	 * isTopRecord is set, and picks the heading by whether the line at selectedScore exists.
	 * Example: totalTime 605 shows as 10:05.
	 */
	private void drawWorldRecords() {
		int total;
		int min = (total = totalTime) / 60;
		int sec = total % 60;
		StringBuffer buffer;
		String prefix;
		if (min > 9) {
			buffer = new StringBuffer();
			prefix = "";
		} else {
			buffer = new StringBuffer();
			prefix = "0";
		}
		String minText = buffer.append(prefix).append(min).toString();
		StringBuffer buffer1;
		String prefix2;
		if (sec > 9) {
			buffer1 = new StringBuffer();
			prefix2 = "";
		} else {
			buffer1 = new StringBuffer();
			prefix2 = "0";
		}
		String secText = buffer1.append(prefix2).append(sec).toString();
		for (int i = 0; i < scoreService.scoreLines; i++) {
			scoreLines[i] = scoreService.scores[i];
		}
		if (isTopRecord) {
			drawColoredString(new StringBuffer().append("Usuário: ").append(userName).toString(), 10, 10, 160, 160, 160, 20);
			drawColoredString(new StringBuffer().append("Meu Posto: ").append(scoreService.collectedData.trim()).append(" ").append(minText).append(":").append(secText)
					.toString(), 10, 13 + menuFont.getHeight(), 255, 255, 255, 20);
		}
		GameCore target;
		String text;
		int cx;
		int cy;
		int size;
		if (scoreLines[selectedScore] == null) {
			target = this;
			text = "Falha na conexão.";
			cx = screenWidth / 2;
			cy = mapHeight / 2 - 16;
			size = 17;
		} else {
			target = this;
			text = "Lista dos 10 Melhores: ";
			cx = 10;
			cy = 16 + menuFont.getHeight() * 2;
			size = 20;
		}
		target.drawRedText(text, cx, cy, size);
	}

	/**
	 * Draws the title in a bold medium font, then switches back to menuFont for the callers.
	 */
	private static void drawTitle(Graphics graphics) {
		screen = graphics;
		screen.setColor(255, 0, 0);
		String title = "IRRITATING MAZE";
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		screen.setFont(font);
		screen.drawString(title, screenWidth / 2, 5, 17);
		screen.setFont(menuFont);
	}

	/**
	 * Draws the own-scores page and rebuilds levelLabels for the level list, one line per
	 * completed level, up to the array's size.
	 */
	private void drawMyScores(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, screenHeight - menuFont.getHeight() - menuFont.getHeight() / 2, screenWidth, menuFont.getHeight() + menuFont.getHeight() / 2);
		graphics.setColor(0, 0, 0);
		setSoftLabels("", menuLabels[10]);
		int count;
		if ((count = unlockedLevel + 1) > scores.length) {
			count = scores.length;
		}
		drawColoredString(new StringBuffer().append("Usuário: ").append(userName).toString(), 10, 20, 250, 250, 250, 20);
		String text;
		int cx;
		int cy;
		int height;
		if (unlockedLevel + 1 == 12) {
			int total;
			int min = (total = totalTime) / 60;
			int sec = total % 60;
			StringBuffer buffer;
			String prefix;
			if (min > 9) {
				buffer = new StringBuffer();
				prefix = "";
			} else {
				buffer = new StringBuffer();
				prefix = "0";
			}
			String minText = buffer.append(prefix).append(min).toString();
			StringBuffer buffer1;
			String prefix2;
			if (sec > 9) {
				buffer1 = new StringBuffer();
				prefix2 = "";
			} else {
				buffer1 = new StringBuffer();
				prefix2 = "0";
			}
			String secText = buffer1.append(prefix2).append(sec).toString();
			text = new StringBuffer().append("Melhor Tempo: ").append(minText).append(":").append(secText).toString();
			cx = 10;
			cy = 25;
			height = menuFont.getHeight();
		} else {
			drawColoredString("Melhor Tempo: nenhum", 10, 25 + menuFont.getHeight(), 250, 250, 250, 20);
			drawColoredString("Por favor termine", 10, 30 + menuFont.getHeight() * 2, 250, 250, 250, 20);
			text = "todas as fases.";
			cx = 10;
			cy = 35;
			height = menuFont.getHeight() * 3;
		}
		drawColoredString(text, cx, cy + height, 250, 250, 250, 20);
		if (unlockedLevel > -1) {
			for (int i = 0; i < count; i++) {
				int total;
				// Times are in seconds: 90 gives 01:30.
				int min = (total = scores[i]) / 60;
				int sec = total % 60;
				StringBuffer buffer;
				String prefix;
				if (min > 9) {
					buffer = new StringBuffer();
					prefix = "";
				} else {
					buffer = new StringBuffer();
					prefix = "0";
				}
				String minText = buffer.append(prefix).append(min).toString();
				StringBuffer buffer1;
				String prefix2;
				if (sec > 9) {
					buffer1 = new StringBuffer();
					prefix2 = "";
				} else {
					buffer1 = new StringBuffer();
					prefix2 = "0";
				}
				String secText = buffer1.append(prefix2).append(sec).toString();
				levelLabels[i] = new StringBuffer().append("FASE ").append(i + 1).append(" -> ").append(minText).append(":")
						.append(secText).toString();
			}
		}
	}

	/**
	 * Clip-and-offset copy of part of an image; the clip is left on the play area rather than the
	 * whole screen.
	 */
	public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int dx, int dy) {
		graphics.setClip(dx, dy, w, h);
		graphics.drawImage(image, dx - srcX, dy - srcY, 20);
		resetClip(graphics);
	}

	public static void resetClip(Graphics graphics) {
		graphics.setClip(offsetX, offsetY, mapWidth, mapHeight);
	}

	/**
	 * The first argument is drawn at the right edge and the second at the left.
	 */
	public final void setSoftLabels(String softRight, String softLeft) {
		this.softLeftText = softLeft;
		this.softRightText = softRight;
	}

	private static void drawSoftKeys(Graphics graphics, String left, String right) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, screenHeight - menuFont.getHeight(), screenWidth, screenHeight);
		graphics.setColor(0);
		if (left != null) {
			graphics.drawString(left, 3, screenHeight - 11, 20);
		}
		if (right != null) {
			// The right label's width is estimated as its character count times the font's size
			// constant (8 for SIZE_SMALL); for example, six characters start 48 pixels from the
			// edge.
			graphics.drawString(right, screenWidth - right.length() * menuFont.getSize(), screenHeight - 11, 20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Removes any commands held in the two fields; errors are ignored.
	 */
	private void removeCommands() {
		try {
			if (rightCommand != null) {
				removeCommand(rightCommand);
			}
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}
			leftCommand = null;
			rightCommand = null;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The glyph sheet is image 13 of /g.bin, split into a 16 by 16 grid.
	 */
	private void loadFont() {
		try {
			fontImage = Image.createImage(graphicsData[13], 0, graphicsData[13].length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		fontCharWidth = fontImage.getWidth() / 16;
		fontCharHeight = fontImage.getHeight() / 16;
	}

	// Draws characters from a 16x16 glyph sheet; align 1 centres, 2 right-aligns.
	private void drawBitmapChars(Graphics graphics, char[] chars, int x, int y, int align) {
		if (chars != null) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			if (align == 1) {
				x -= chars.length * fontCharWidth / 2;
			}
			if (align == 2) {
				x -= chars.length * fontCharWidth;
			}
			for (int i = 0; i < chars.length; i++) {
				graphics.setClip(x, y, fontCharWidth, fontCharHeight);
				// Character c sits at row c >> 4, column c & 15; for example, 'A' (65) is row 4,
				// column 1. Only characters below 256 fall on the sheet.
				int row = chars[i] >> 4;
				int col = fontCharWidth * (chars[i] - 16 * row);
				int rowOffset = fontCharHeight * row;
				graphics.drawImage(fontImage, x - col, y - rowOffset, 0);
				x += fontCharWidth;
			}
			// The caller's clip is restored after the per-glyph clips.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private void drawBitmapText(Graphics graphics, String text, int x, int y, int align) {
		if (text != null) {
			drawBitmapChars(graphics, text.toCharArray(), x, y, align);
		}
	}

	/**
	 * The clip is one pixel larger than the rectangle and is left set afterwards.
	 */
	public static void fillRectColor(int x, int y, int w, int h, int red, int green, int blue) {
		screen.setClip(x, y, w + 1, h + 1);
		screen.setColor(red, green, blue);
		screen.fillRect(x, y, w, h);
	}

	/**
	 * Resets the clip to the whole screen before drawing, so earlier narrow clips cannot hide the
	 * text.
	 */
	public static void drawColoredString(String text, int x, int y, int red, int green, int blue, int anchor) {
		screen.setClip(0, 0, screenWidth, screenHeight);
		screen.setColor(red, green, blue);
		screen.drawString(text, x, y, anchor);
	}

	/**
	 * Outlined text: nine black copies at offsets -1 to 1 form the outline, then the text is drawn
	 * in grey when plain or yellow when highlighted.
	 */
	public final void drawOutlinedText(String text, int x, int y, int anchor, boolean plain) {
		String shown;
		int sx;
		int sy;
		int red;
		int green;
		int blue;
		if (plain) {
			for (int dx = -1; dx < 2; dx++) {
				for (int dy = -1; dy < 2; dy++) {
					drawColoredString(text, x + dx, y + dy, 0, 0, 0, anchor);
				}
			}
			shown = text;
			sx = x;
			sy = y;
			red = 160;
			green = 160;
			blue = 160;
		} else {
			for (int dx = -1; dx < 2; dx++) {
				for (int dy = -1; dy < 2; dy++) {
					drawColoredString(text, x + dx, y + dy, 0, 0, 0, anchor);
				}
			}
			shown = text;
			sx = x;
			sy = y;
			red = 255;
			green = 255;
			blue = 0;
		}
		drawColoredString(shown, sx, sy, red, green, blue, anchor);
	}

	/**
	 * Same outline as drawOutlinedText, with the text in red.
	 */
	private void drawRedText(String text, int x, int y, int anchor) {
		for (int dx = -1; dx < 2; dx++) {
			for (int dy = -1; dy < 2; dy++) {
				drawColoredString(text, x + dx, y + dy, 0, 0, 0, anchor);
			}
		}
		drawColoredString(text, x, y, 255, 0, 0, anchor);
	}

	/**
	 * Loads /name.png; a missing resource gives null.
	 */
	private static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
		} catch (IOException e) {}
		return image;
	}
}
