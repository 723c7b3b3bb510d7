/*
 * Runs the game's screens on a 128x128 Nokia full-screen canvas. run() repaints about every 66 ms
 * until state becomes 3, and each paint() first samples the keys, then draws and advances
 * whichever numbered state is active. setState() switches states, resets the per-state counters
 * and does one-time loading for some states. Key events build the keyState bitmask, which paint
 * turns into newly pressed bits for menus, dialogs and play. Sprites are decoded from packed
 * palette data into cached ARGB4444 short arrays that carry their width and height in the last two
 * entries. Sounds are preloaded chunks played through one reused Sound object.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so the paint path and the static helpers share it
 * directly; the instance only supplies the canvas callbacks and the run loop.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	static WorldMap gameData;
	/**
	 * Holds the Graphics passed to paint for one paint call and is reset to null after it, so
	 * helpers that use it, such as clearScreen, drawHud and drawScrollingText, must run inside
	 * paint.
	 */
	static Graphics screen;
	/**
	 * Snapshot of keyState taken at the start of each frame by updateKeys.
	 */
	public static int prevKeys = 0;
	/**
	 * Bitmask of held keys kept by keyPressed and keyReleased: 1 left, 2 right, 4 up, 8 down,
	 * 0x100 select or 5, 0x1000 left soft key, 0x400 right soft key, plus bits for 1, 3, 7, 9,
	 * star and pound.
	 */
	public static int keyState = 0;
	/**
	 * Bits that became set since the previous frame. Menus compare it with exact values, so two
	 * keys newly pressed in one frame match neither single-key test.
	 */
	public static int keysPressed = 0;
	//Game States
	static int previousState = -1;
	/**
	 * Screen number dispatched by paint; the value 3 ends the run loop.
	 */
	static int state = -1;
	/**
	 * Frames, or scroll pixels, spent in the current state; setState resets it to 0.
	 */
	static int stateTick = 0;
	/**
	 * Index into whichever menu array handleMenu is given; the main and pause menus share it.
	 */
	static int menuIndex = 0;
	//Main menu
	public static final int[] mainMenuItems = {
		9, 10, 13, 14, 11, 12
	};
	//Pause menu
	public static final int[] pauseMenuItems = {
		15, 10, 8, 13, 14, 12
	};
	static Unit hud = null;
	static Unit iconSprites = null;
	/**
	 * Toggled between 0 and 1 on screen 6. In state 2 a value other than 0 rotates the direction
	 * keys, and on screen 6 it selects which half of the help text is shown.
	 */
	static byte mode = 0;
	static int page;
	/**
	 * State 2 draws the HUD strip only while this is true, then clears it.
	 */
	static boolean needsRedraw = true;
	public static boolean paused = false;
	/**
	 * Text for both the message box and the paged dialog in state 2, split on '|' into lines.
	 */
	static String message = "";
	static final Random random = new Random();
	/**
	 * While true, state 2 draws the scene without calling WorldMap.updateEntities.
	 */
	public static boolean entitiesFrozen = false;
	public static boolean soundOn = true;
	public static boolean centerText = false;
	static boolean showingMessage = false;
	static boolean showingDialog = false;
	/**
	 * Index of the two-line page the dialog is showing.
	 */
	static int dialogLine = 0;
	static boolean showingToast = false;
	static String toastText = "";
	/**
	 * Frame countdown shared by the toast and the self-closing dialog; it is reset to 20 whenever
	 * either one ends.
	 */
	static int toastTimer = 20;
	static Unit logoSprite = null;
	/**
	 * Sprite cache indexed by sprite id. Each entry holds width*height ARGB4444 pixels followed by
	 * the width and the height.
	 */
	static short[][] images;
	/**
	 * DirectGraphics wrapper of the paint Graphics, refreshed every frame.
	 */
	static DirectGraphics directScreen = null;
	/**
	 * Target of drawSpriteAt and drawSpriteClipped, set by setDirectTarget.
	 */
	static DirectGraphics directGraphics = null;
	/**
	 * 8x8 work image that drawSpriteClipped draws into before copying it to the target.
	 */
	static Image scratchImage = Image.createImage(8, 8);
	static DirectGraphics scratchGraphics;
	/**
	 * Header fields of the sprite most recently passed to decodeSprite; each decode overwrites
	 * them.
	 */
	static int imageWidth = 0;
	static int imageHeight = 0;
	static int bitsPerPixel = 0;
	static int paletteSize = 0;
	static int transparentFlag = 0;
	/**
	 * One byte array per sound id, filled by loadSounds; null until loadSounds assigns it.
	 */
	static byte[][] soundData = null;
	/**
	 * A single Sound is reused for every effect, so starting one effect replaces the one that is
	 * playing.
	 */
	static Sound sound = null;

	static {
		// Obtained once, so every drawSpriteClipped call draws into the same scratch image.
		scratchGraphics = DirectUtils.getDirectGraphics(scratchImage.getGraphics());
	}

	public GameCanvas() {
		// State 0 creates the WorldMap, loads the game data and loads the sprite shown on the
		// first screen.
		setState(0);
	}

	protected final void hideNotify() {
		// Stops the run loop from painting until showNotify clears the flag. During play, state 2
		// is switched to the pause menu.
		paused = true;
		if (state == 2) {
			setState(15);
		}
	}

	protected final void showNotify() {
		paused = false;
		if (state == 2) {
			setState(15);
		}
		// Keys held when the canvas was hidden may get no release event, so all masks are wiped to
		// keep them from sticking.
		clearKeys();
		// Makes state 2 redraw the HUD strip the next time it paints.
		needsRedraw = true;
	}

	static final void updateKeys(int param_keys) {
		// Only bits that were off last frame and are on now survive. For example, prevKeys 0x100
		// and keys 0x101 give keysPressed 1.
		keysPressed = ~prevKeys & param_keys;
		prevKeys = param_keys;
	}

	static final void clearKeys() {	
		// Clearing all three masks treats held keys as released, so a key must be pressed again to
		// register.
		keysPressed = 0;
		prevKeys = 0;
		keyState = 0;
	}

	protected final void keyPressed(int key) {
		// Outside state 2, the arrow codes -1 to -4 and the keys 2, 4, 6, 8 map to up 4, left 1,
		// right 2 and down 8.
		if(state != 2){
			switch(key){
				case -4:
				case Canvas.KEY_NUM6:
					keyState |= 2;
					break;
				case -3:
				case Canvas.KEY_NUM4:
					keyState |= 1;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					keyState |= 8;
					break;
				case -1:
				case Canvas.KEY_NUM2:
					keyState |= 4;
					break;
			}
		} else{
			if(mode == 0){
				switch(key){
					case -4:
					case Canvas.KEY_NUM6:
						keyState |= 2;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						keyState |= 1;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						keyState |= 8;
						break;
					case -1:
					case Canvas.KEY_NUM2:
						keyState |= 4;
						break;
				}
			} else{
				//rotated directions
				switch(key){
					// With mode set, every direction turns a quarter: the right key gives up, left
					// gives down, down gives right and up gives left.
					case -4:
					case Canvas.KEY_NUM6:
						keyState |= 4;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						keyState |= 8;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						keyState |= 2;
						break;
					case -1:
					case Canvas.KEY_NUM2:
						keyState |= 1;
						break;
				}
			}
		}
		// The remaining keys set the same bits in every state.
		switch(key){
			case -5://needs to explicitly check for Select key
			case Canvas.KEY_NUM5:
				keyState |=0x100;
				break;
			case Canvas.KEY_NUM1:
				keyState |=0x10;
				break;
			case Canvas.KEY_NUM3:
				keyState |=0x40;
				break;
			case Canvas.KEY_NUM7:
				keyState |=0x20;
				break;
			case Canvas.KEY_NUM9:
				keyState |=0x80;
				break;
			case -6://needs to explicitly check for Left Soft key
				keyState |=0x1000;
				break;
			case KEY_STAR:
				keyState |=0x200;
				break;
			case -7://needs to explicitly check for Right Soft key
				keyState |=0x400;
				break;
			case KEY_POUND:
				keyState |=0x800;
				break;
		}
	}

	protected final void keyReleased(int key) {
		// A release must clear the bit its press set, so it repeats the same state and mode choice
		// as keyPressed.
		if(state != 2){
			switch(key){
				case -4:
				case Canvas.KEY_NUM6:
					keyState &=~2;
					break;
				case -3:
				case Canvas.KEY_NUM4:
					keyState &=~1;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					keyState &=~8;
					break;
				case -1:
				case Canvas.KEY_NUM2:
					keyState &=~4;
					break;
			}
		} else{
			if(mode == 0){
				switch(key){
					case -4:
					case Canvas.KEY_NUM6:
						keyState &=~2;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						keyState &=~1;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						keyState &=~8;
						break;
					case -1:
					case Canvas.KEY_NUM2:
						keyState &=~4;
						break;
				}
			} else{
				//rotated directions
				switch(key){
					case -4:
					case Canvas.KEY_NUM6:
						keyState &=~4;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						keyState &=~8;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						keyState &=~2;
						break;
					case -1:
					case Canvas.KEY_NUM2:
						keyState &=~1;
						break;
				}
			}
		}
		switch(key){
			case -5://needs to explicitly check for Select key
			case Canvas.KEY_NUM5:
				keyState &=~0x100;
				// Releasing select or 5 also clears Unit.holdPosition.
				Unit.holdPosition = false;
				break;
			case Canvas.KEY_NUM1:
				keyState &=~0x10;
				break;
			case Canvas.KEY_NUM3:
				keyState &=~0x40;
				break;
			case Canvas.KEY_NUM7:
				keyState &=~0x20;
				break;
			case Canvas.KEY_NUM9:
				keyState &=~0x80;
				break;
			case -6://needs to explicitly check for Left Soft key
				keyState &=~0x1000;
				break;
			case KEY_STAR:
				keyState &=~0x200;
				break;
			case -7://needs to explicitly check for Right Soft key
				keyState &=~0x400;
				break;
			case KEY_POUND:
				keyState &=~0x800;
				break;
		}
	}

	static final void restart() {
		// Reloads the saved game into WorldMap; state 1 then loads the level over ten frames.
		WorldMap.loadGame();
		setState(1);
	}

	public final void run() {
		// Each pass requests a repaint, waits for paint to finish, then yields until 66 ms have
		// passed since the pass began, giving about 15 frames a second. A slower frame starts the
		// next one at once.
		while(state != 3) {
			if(paused){
				// While hidden, no frame is painted and the loop only yields.
				Thread.yield();
				continue;
			}
			long frameEnd = System.currentTimeMillis() + 66L;
			repaint();
			serviceRepaints();
			while(frameEnd > System.currentTimeMillis()){
				Thread.yield();
			}
		}
		// Reaching state 3, which exit screen 19 selects, ends the loop and destroys the MIDlet.
		GameMidlet.game.destroyApp(true);
	}

	static final void clearScreen() {
		screen.setClip(0, 0, 128, 128);
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 128);
	}

	static final boolean consumeSelect() {
		// Select, 5 or the right soft key confirm. A confirmation clears the key masks, so the
		// same press cannot act again in the next state.
		if((keysPressed & 0x100) == 0 && (keysPressed & 0x400) == 0) {
			return false;
		}
		clearKeys();
		return true;
	}

	public final void paint(Graphics param_screen) {
		try{
			// Key edges are computed once per frame, so every state sees the same keysPressed for
			// the whole paint.
			updateKeys(keyState);
			screen = param_screen;
			directScreen = DirectUtils.getDirectGraphics(param_screen);
			switch(state) {
				//Load screen
				case 0:
					clearScreen();
					// Sprite 14 stays centred for 40 frames, then state 5 does the rest of the
					// start-up.
					if(stateTick < 40){
						drawSprite(14, 64 - getSpriteWidth(14) / 2, 64 - getSpriteHeight(14) / 2);
					} else{
						setState(5);
					}
					stateTick++;
					break;
				case 1:
					// Ticks run from 1 to 10, so the bar grows 10 pixels a frame and fills the
					// 100-pixel inside of the outline at tick 10.
					stateTick++;
					clearScreen();
					logoSprite.stepFrame(-64, -64);
					drawOutlinedText(param_screen, WorldMap.strings[18], 64, 96, 17);
					//draw progress bar outline
					param_screen.setColor(16711680);
					param_screen.drawRect(13, 112, 102, 10);
					//draw progress bar fill
					param_screen.fillRect(14, 113, stateTick * 10, 9);
					//Load level
					WorldMap.handleLoadStep(stateTick);
					// After the tenth step, the pool is reset, focus cleared, flagged units
					// respawned and the game saved, and play begins with entities running.
					if(stateTick >= 10) {
						//Reset array
						WorldMap.resetPool();
						WorldMap.setFocus(null);
						WorldMap.respawnFlagged();
						//Force redraw
						needsRedraw = true;
						entitiesFrozen = false;
						WorldMap.saveGame();
						setState(2);
					}
					break;
				case 2: {
					// prevKeys equals 1024 only when the right soft key is the sole key held; that
					// opens the pause menu.
					if(prevKeys == 1024) {
						setState(15);
						break;
					}
					stateTick++;
					// The play area is drawn 24 pixels down, below the HUD strip. The translation
					// is undone before the HUD and the overlays.
					param_screen.translate(0, 24);
					// entitiesFrozen is set by the pause screen, so entities stay frozen until a
					// menu choice or a reload clears it.
					if(entitiesFrozen == false){
						WorldMap.updateEntities();
					}
					//draw screen
					WorldMap.renderView();
					WorldMap.sortForRender();
					if(showingToast){
						screen.setClip(0, 0, 128, 128);
						// The toast colour depends on which tile sheet is loaded.
						if(WorldMap.tileSheet == 16){
							screen.setColor(16777215);
						} else{
							screen.setColor(5037055);
						}
						String[] lines = splitLines(toastText);
						//set font
						screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						for(int i = 0; i < lines.length; ++i) {
							if(lines[i] != null) {
								param_screen.drawString(lines[i], 64, 80 + i * 12, 17);
							}
						}
						// The toast stays up for 21 frames, while the timer runs from 20 down past
						// 0, then it hides and the timer resets.
						--toastTimer;
						if(toastTimer < 0) {
							toastTimer = 20;
							showingToast = false;
						}
					}
					param_screen.translate(0, -24);
					screen.setClip(0, 0, 128, 128);
					//draw arrow
					directScreen.fillTriangle(121, 124, 127, 124, 124, 127, -65536);
					if(needsRedraw) {
						drawHud();
						needsRedraw = false;
					}
					if(showingMessage){
						param_screen.setColor(0);
						param_screen.setClip(0, 0, 128, 128);
						//top message box
						param_screen.fillRect(0, 24, 128, 10);
						//bottom message box
						param_screen.fillRect(0, 103, 128, 25);
						param_screen.setColor(16777215);
						// Lines are drawn 12 pixels apart from y 106. Null entries from a trailing
						// '|' are skipped.
						String[] lines = splitLines(message);
						//set font
						screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						for(int i = 0; i < lines.length; ++i) {
							if(lines[i] != null) {
								param_screen.drawString(lines[i], 64, 106 + i * 12, 17);
							}
						}
					}
					if(showingDialog) {
						param_screen.setClip(0, 0, 128, 128);
						param_screen.setColor(13399876);
						param_screen.fillRoundRect(8, 100, 113, 28, 10, 10);
						param_screen.setColor(9191185);
						param_screen.drawRoundRect(7, 99, 111, 26, 10, 10);
						param_screen.setColor(16763955);
						param_screen.drawRoundRect(6, 98, 113, 28, 10, 10);
						String[] lines = splitLines(message);
						param_screen.setColor(15654297);
						//set font
						screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						//two lines per dialog page
						for(int i = 0; i < 2; ++i) {
							if(i + dialogLine * 2 < lines.length) {
								if(lines[i + dialogLine * 2] != null) {
									if(centerText) {
										param_screen.drawString(lines[i + dialogLine * 2], 64, 101 + i * 12, 17);
									} else {
										param_screen.drawString(lines[i + dialogLine * 2], 12, 101 + i * 12, 20);
									}
								}
							}
						}
						//draw triangle and arrow
						screen.setClip(0, 0, 128, 128);
						screen.setColor(0);
						screen.drawLine(3, 120, 11, 120);
						screen.drawLine(3, 120, 7, 125);
						screen.drawLine(11, 120, 7, 125);
						directScreen.fillTriangle(4, 121, 10, 121, 7, 124, -22016);
						// A dialog showing strings[5] also closes by itself once toastTimer runs
						// out, without any key.
						if(message.equals(WorldMap.strings[5])) {
							toastTimer--;
							if(toastTimer < 0) {
								toastTimer = 20;
								showingDialog = false;
								centerText = false;
							}
						}
						// Select, 5 or either soft key turns the page; consumeSelect clears the
						// keys when it fires.
						if(!consumeSelect() && (keysPressed & 0x1000) == 0) {
							//dialog is continuing
							break;
						}
						dialogLine++;
						// With 5 lines, after page 2 dialogLine becomes 3 and 6 is not below 5, so
						// the dialog closes and its page resets.
						if(dialogLine * 2 >= lines.length) {
							//dialog has ended
							dialogLine = 0;
							showingDialog = false;
							centerText = false;
						}
						clearKeys();
					}
					break;
				}
				case 4: {
					clearScreen();
					screen.setColor(57052);
					String[] lines = splitLines(WorldMap.strings[24]);
					for(int i = 0; i < lines.length; ++i) {
						param_screen.drawString(lines[i], 64, 30 + i * 12, 17);
					}
					//setup buttons
					screen.drawString(WorldMap.strings[21], 4, 108, 20);
					screen.drawString(WorldMap.strings[20], 124, 108, 24);
					// On this screen the left soft key returns to the main menu and the right soft
					// key reloads the save and starts loading.
					if((keysPressed & 0x1000) != 0) {
						setState(8);
						break;
					}
					if((keysPressed & 0x400) != 0) {
						restart();
					}
					break;
				}
				case 6: {
					String[] lines = splitLines(WorldMap.strings[4]);
					if((keysPressed & 8) != 0) {
						page++;
						// The page count is the number of lines after index 7 divided by 6,
						// rounded up. With 20 lines, 12 remain, giving pages 0 and 1, so moving
						// down from page 1 wraps to 0.
						if(page >= (lines.length - 1 - 7) / 6 + ((lines.length - 1 - 7) % 6 == 0 ? 0 : 1)) {
							page = 0;
						}
					} else if((keysPressed & 4) != 0) {
						page--;
						if(page < 0) {
							page = (lines.length - 1 - 7) / 6 + ((lines.length - 1 - 7) % 6 == 0 ? 0 : 1) - 1;
						}
					} else if(keysPressed == 1 || keysPressed == 2) {
						mode ^= 1;
						page = 0;
					} else if((keysPressed & 0x1000) != 0 || consumeSelect()) {
						page = 0;
						// When screen 6 was opened from screen 25, leaving it goes to the pause
						// menu instead of back to 25.
						if(previousState == 25) {
							setState(15);
						} else {
							//original screen
							setState(previousState);
						}
						clearKeys();
					}
					clearScreen();
					screen.setColor(12161075);
					screen.fillRect(0, 0, 128, 128);
					screen.setColor(9135151);
					screen.fillRect(3, 3, 122, 122);
					//text area
					screen.setColor(16705466);
					screen.fillRect(10, 23, 108, 88);
					screen.setColor(16762455);
					//page title
					screen.drawString(lines[mode * 7], 64, 3, 17);
					//left arrow
					directScreen.fillTriangle(5, 9, 10, 5, 10, 13, -71750);
					//right arrow
					directScreen.fillTriangle(123, 9, 118, 5, 118, 13, -71750);
					//up arrow
					directScreen.fillTriangle(64, 17, 62, 19, 66, 19, -71750);
					//down arrow
					directScreen.fillTriangle(64, 115, 62, 113, 66, 113, -71750);
					param_screen.setColor(0);
					screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					//get up to 6 lines of text
					for(int line = 1; line < 7; ++line) {
						int lineIndex;
						if(mode == 1) {
							lineIndex = line + page * 6 + 7;
						} else if((lineIndex = line + page * 6) >= 7) {
							lineIndex = line + page * 6 + 7;
						}
						//line does not exist
						if(lineIndex >= lines.length) {
							// Stops at the end of the text, so the last page can hold fewer than
							// six lines.
							break;
						}
						param_screen.drawString(lines[lineIndex], 15, 12 * (2 + line), 20);
					}
					screen.setClip(0, 0, 128, 128);
					screen.setColor(16762455);
					screen.drawString(WorldMap.strings[22], 113, 115, 20);
					break;
				}
				case 7:
					clearScreen();
					screen.setClip(0, 0, 128, 128);
					directScreen.fillTriangle(121, 124, 127, 124, 124, 127, -65536);
					// Scrolls strings[1], which holds the MIDlet version spliced in by
					// setState(5), two pixels a frame until the text passes the top or a key skips
					// it.
					if(consumeSelect() || (keysPressed & 0x1000) != 0 || drawScrollingText(WorldMap.strings[1])) {
						setState(8);
						clearKeys();
					}
					stateTick += 2;
					break;
				case 8: {
					param_screen.setClip(0, 0, 128, 128);
					param_screen.setColor(0);
					param_screen.fillRect(0, 0, 128, 128);
					drawSprite(11, 9, 27);
					param_screen.setColor(47844);
					//set font
					param_screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					param_screen.drawString(WorldMap.strings[2], 64, 118, 17);
					//Main menu item
					String text = WorldMap.strings[mainMenuItems[menuIndex]];
					if(mainMenuItems[menuIndex] == 13) {
						if(soundOn) {
							//append on
							text = text + WorldMap.strings[16];
						} else {
							text = text + WorldMap.strings[17];
						}
					}
					param_screen.setClip(0, 0, 128, 128);
					drawOutlinedText(param_screen, text, 64, 96, 17);
					//left arrow
					directScreen.fillTriangle(1, 103, 7, 97, 7, 109, -8409859);
					//right arrow
					directScreen.fillTriangle(121, 97, 121, 109, 127, 103, -8409859);
					screen.setClip(0, 0, 128, 128);
					//arrow
					directScreen.fillTriangle(121, 124, 127, 124, 124, 127, -65536);
					// handleMenu moves or activates the entry and clears the keys on every call.
					handleMenu(mainMenuItems);
					break;
				}
				case 12:
					clearScreen();
					screen.setClip(0, 0, 128, 128);
					//arrow
					directScreen.fillTriangle(121, 124, 127, 124, 124, 127, -65536);
					// When the text finishes or is skipped, play starts from level 0 through the
					// loading state.
					if(consumeSelect() || drawScrollingText(WorldMap.strings[0])) {
						WorldMap.levelIndex = 0;
						setState(1);
					} else {
						stateTick += 2;
					}
					break;
				case 14:
					clearScreen();
					screen.setClip(0, 0, 128, 128);
					directScreen.fillTriangle(121, 124, 127, 124, 124, 127, -65536);
					// Scrolls strings[26], then moves on to screen 7.
					if(consumeSelect() || drawScrollingText(WorldMap.strings[26])) {
						setState(7);
						clearKeys();
					}
					stateTick += 2;
					break;
				case 15: {
					// The pause screen keeps drawing the scene but stops entity updates; choosing
					// an entry in handleMenu sets entitiesFrozen false again.
					entitiesFrozen = true;
					param_screen.translate(0, 24);
					WorldMap.renderView();
					WorldMap.sortForRender();
					param_screen.translate(0, -24);
					drawHud();
					param_screen.setColor(16777215);
					param_screen.setClip(0, 0, 128, 128);
					//Pause menu item
					String text = WorldMap.strings[pauseMenuItems[menuIndex]];
					if(pauseMenuItems[menuIndex] == 13) {
						if(soundOn) {
							//append on
							text = text + WorldMap.strings[16];
						} else {
							text = text + WorldMap.strings[17];
						}
					}
					param_screen.setClip(0, 0, 128, 128);
					drawOutlinedText(param_screen, text, 64, 106, 17);
					//left arrow
					directScreen.fillTriangle(1, 115, 7, 109, 7, 121, -8409859);
					//right arrow
					directScreen.fillTriangle(121, 109, 121, 121, 127, 115, -8409859);
					handleMenu(pauseMenuItems);
					//arrow
					screen.setClip(0, 0, 128, 128);
					directScreen.fillTriangle(121, 124, 127, 124, 124, 127, -65536);
					break;
				}
				case 16:
					param_screen.translate(0, 24);
					// On the first frame of this state, a leader with no energy triggers sound 3.
					if(Unit.leader.energy <= 0 && stateTick == 0) {
						playSound(3);
					}
					param_screen.setClip(0, 0, 128, 128);
					param_screen.setColor(0);
					//black borders close in
					//top
					param_screen.fillRect(0, 0, 128, stateTick);
					//left
					param_screen.fillRect(0, 0, stateTick, 104);
					//bottom
					param_screen.fillRect(0, 104 - stateTick, 128, stateTick);
					//right
					param_screen.fillRect(128 - stateTick, 0, stateTick, 104);
					// The borders grow 10 pixels a frame, so after ten frames stateTick reaches
					// 100 and the outcome is decided.
					if(stateTick > 90) {
						if(Unit.leader.energy <= 0) {
							setState(4);
						} else if(Unit.stance < 0) {
							Unit.leader.energy--;
							Unit.stance = Unit.leader.energy;
							if(Unit.leader.energy <= 0) {
								setState(4);
							} else {
								//respawn the leader at the marked cell
								Unit.leader.cellX = Unit.lastSafeCell >> 16;
								Unit.leader.cellY = Unit.lastSafeCell & 65535;
								Unit.leader.placeAt(Unit.leader.cellX, Unit.leader.cellY);
								Unit.leader.posY = Unit.leader.depthY;
								Unit.leader.setPhase(0);
								setState(2);
								needsRedraw = true;
							}
						}
					} else {
						stateTick += 10;
					}
					param_screen.translate(0, -24);
					drawHud();
					break;
				case 19: {
					clearScreen();
					screen.setColor(57052);
					String[] lines = splitLines(WorldMap.strings[25]);
					for(int i = 0; i < lines.length; ++i) {
						param_screen.drawString(lines[i], 64, 30 + i * 12, 17);
					}
					screen.drawString(WorldMap.strings[21], 4, 108, 20);
					screen.drawString(WorldMap.strings[20], 124, 108, 24);
					// The left soft key returns to the screen that opened this prompt; the right
					// soft key enters state 3, which ends the run loop.
					if((keysPressed & 0x1000) != 0) {
						setState(previousState);
						break;
					}
					if((keysPressed & 0x400) != 0) {
						setState(3);
					}
					break;
				}
				case 20: {
					clearScreen();
					screen.setColor(57052);
					String[] lines = splitLines(WorldMap.strings[19]);
					for(int i = 0; i < lines.length; ++i) {
						param_screen.drawString(lines[i], 64, 30 + i * 14, 17);
					}
					screen.drawString(WorldMap.strings[21], 4, 108, 20);
					screen.drawString(WorldMap.strings[20], 124, 108, 24);
					if((keysPressed & 0x1000) != 0) {
						setState(8);
						break;
					}
					// Confirming a new game clears the selected item, the item counts and every
					// saveData entry, then shows intro screen 12.
					if((keysPressed & 0x400) != 0) {
						Unit.selectedKind = -1;
						Unit.itemCounts = new int[4];
						setState(12);
						for(int i = 0; i < WorldMap.saveData.length; ++i) {
							WorldMap.saveData[i] = 0;
						}
					}
					break;
				}
				case 21: {
					clearScreen();
					param_screen.setColor(0, 222, 220);
					String[] lines = splitLines(WorldMap.strings[7]);
					for(int i = 0; i < lines.length; ++i) {
						param_screen.drawString(lines[i], 64, 30 + i * 14, 17);
					}
					//set buttons
					screen.drawString(WorldMap.strings[21], 4, 108, 20);
					screen.drawString(WorldMap.strings[20], 124, 108, 24);
					// The left soft key turns sound off and the right soft key turns it on; both
					// continue to the main menu.
					if((keysPressed & 0x1000) != 0) {
						soundOn = false;
						setState(8);
						break;
					}
					if((keysPressed & 0x400) != 0) {
						soundOn = true;
						setState(8);
					}
					break;
				}
				case 22:
					clearScreen();
					// Reached once after start-up; it leads to sound prompt 21.
					if(consumeSelect() || drawScrollingText(WorldMap.strings[6])) {
						setState(21);
						clearKeys();
					}
					stateTick++;
					break;
				case 25: {
					param_screen.translate(0, 24);
					WorldMap.renderView();
					// entitiesFrozen is true only for the sortForRender call, then set back to
					// false.
					entitiesFrozen = true;
					WorldMap.sortForRender();
					entitiesFrozen = false;
					param_screen.translate(0, -24);
					drawHud();
					param_screen.setClip(0, 0, 128, 128);
					param_screen.setColor(16777215);
					String[] lines = splitLines(WorldMap.strings[3]);
					for(int i = 0; i < lines.length; ++i) {
						param_screen.drawString(lines[i], 64, 30 + i * 12, 17);
					}
					//setup buttons
					screen.drawString(WorldMap.strings[21], 4, 108, 20);
					screen.drawString(WorldMap.strings[20], 124, 108, 24);
					// The left soft key returns to the previous screen; the right soft key opens
					// screen 6.
					if((keysPressed & 0x1000) != 0) {
						setState(previousState);
						break;
					}
					if((keysPressed & 0x400) != 0) {
						setState(6);
					}
					break;
				}
				default:
					break;
			}
			screen = null;
			return;
		}
		catch(Exception ex) {
			// An exception ends that frame silently, and the next repaint tries again.
			return;
		}
	}

	static final void handleMenu(int[] param_menuItems) {
		// Only a single new key counts: up or left moves back, down or right moves forward, and
		// both wrap around.
		if(keysPressed == 4 || keysPressed == 1) {
			--menuIndex;
			if(menuIndex < 0) {
				menuIndex = param_menuItems.length - 1;
			}
			// Without a save, entry 10 is stepped over once. In both menu arrays it sits at index
			// 1, so the extra step stays in range.
			if(!WorldMap.hasSave()) {
				if(param_menuItems[menuIndex] == 10) {
					--menuIndex;
				}
			}
			playSound(7);
		} else if(keysPressed == 8 || keysPressed == 2) {
			++menuIndex;
			if(menuIndex > param_menuItems.length - 1) {
				menuIndex = 0;
			}
			if(!WorldMap.hasSave()) {
				if(param_menuItems[menuIndex] == 10) {
					++menuIndex;
				}
			}
			playSound(7);
		} else if(consumeSelect()) {
			// Choosing any entry unfreezes the entities.
			entitiesFrozen = false;
			switch(param_menuItems[menuIndex]) {
			case 8:
				menuIndex = 0;
				showingDialog = false;
				showingMessage = false;
				showingToast = false;
				setState(8);
				break;
			case 9:
				// With a save present, a new game first asks for confirmation on screen 20;
				// otherwise intro screen 12 starts directly.
				if(WorldMap.hasSave()) {
					setState(20);
				} else {
					setState(12);
				}
				break;
			case 10:
				// Overlays from the running game are hidden before the save is reloaded.
				showingDialog = false;
				showingMessage = false;
				showingToast = false;
				menuIndex = 0;
				restart();
				break;
			case 11:
				setState(7);
				break;
			case 12:
				setState(19);
				break;
			case 13:
				// The toggle happens before playSound(1), so turning sound off plays no
				// confirmation.
				soundOn = !soundOn;
				break;
			case 14:
				setState(6);
				break;
			case 15:
				setState(2);
			}
			playSound(1);
		}
		// Keys are cleared on every call, so a held key acts once and must be pressed again.
		clearKeys();
	}

	static final void setState(int param_state) {
		//Set state data
		previousState = state;
		state = param_state;
		//Variables should reset to 0 during a state change
		stateTick = 0;
		page = 0;
		switch(state) {
		case 0:
			gameData = new WorldMap();
			WorldMap.loadGameData();
			// Sprite 14 is the one state 0 draws centred.
			loadSprite(14, 0);
			return;
		case 1:
			loadSprite(8, 0);
			return;
		case 2:
			clearKeys();
			break;
		case 5: {
			// The text between "|VERSION " and the next '|' in strings[1] is replaced by the
			// MIDlet-Version property; for example, "a|VERSION x|b" with version 1.0 becomes
			// "a|VERSION 1.0|b".
			String version = GameMidlet.game.getAppProperty("MIDlet-Version");
			String text = WorldMap.strings[1];
			int versionStart = text.indexOf("|VERSION ");
			int versionEnd = text.indexOf('|', versionStart + 1);
			//insert the MIDlet version into the text
			WorldMap.strings[1] = text.substring(0, versionStart + 9) + version + text.substring(versionEnd);
			// The HUD, icon and logo units each load their sprite and set their kind once here;
			// drawHud and state 1 then reuse them.
			hud = new Unit();//set up Hud
			WorldMap.loadSprite(11);
			hud.setKind(11);
			iconSprites = new Unit();
			WorldMap.loadSprite(18);
			iconSprites.setKind(18);
			logoSprite = new Unit();
			WorldMap.loadSprite(27);
			logoSprite.setKind(27);
			// The nested setState(22) makes previousState 5 for the next screen.
			setState(22);
			break;
		}
		case 8:
			// Returning to the main menu unloads the current stage and loads menu sprite 11.
			WorldMap.unloadStage();
			loadSprite(11, 0);
			playSound(10);
			break;
		default:
			return;
		}
	}

	static final void drawHud() {
		// The HUD occupies the top 24 rows, which state 2 leaves free by translating the play area
		// down by 24.
		screen.setClip(0, 0, 128, 24);
		screen.setColor(12161115);
		screen.drawLine(0, 0, 128, 0);
		screen.drawLine(0, 23, 128, 23);
		screen.setColor(16703644);
		screen.fillRect(0, 1, 128, 22);
		screen.setColor(0);
		screen.drawLine(0, 2, 128, 2);
		screen.drawLine(0, 21, 128, 21);
		hud.setAction(0, true);
		hud.stepFrame(0, 0);
		byte energy = Unit.leader.energy;
		// Each full icon stands for two energy points, and an odd point adds one half icon after
		// them; energy 5 draws full icons at offsets -28 and -37 and a half icon at -46.
		int fullIcons = energy / 2;
		int i;
		for(i = 0; i < fullIcons; ++i) {
			hud.setAction(1, false);
			hud.stepFrame(-28 - i * 9, -8);
		}
		if(energy % 2 != 0) {
			hud.setAction(2, false);
			hud.stepFrame(-28 - i * 9, -8);
		}
		// -1 means no item is selected. Kind 3 is drawn further left, with its count from
		// itemCounts beside it.
		if(Unit.selectedKind != -1) {
			if(Unit.selectedKind != 3) {
				iconSprites.setAction(Unit.selectedKind, true);
				iconSprites.stepFrame(-105, -17);
			} else {
				iconSprites.setAction(Unit.selectedKind, true);
				iconSprites.stepFrame(-96, -17);
				screen.setColor(16711680);
				//set font
				screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				screen.setClip(0, 0, 128, 24);
				//item count
				screen.drawString("\u00a1\u00c1" + Unit.itemCounts[Unit.selectedKind], 105, 7, 20);
			}
		}
	}

	static final boolean drawScrollingText(String param_text) {
		String[] lines = splitLines(param_text);
		//set font
		screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		screen.setClip(0, 0, 128, 128);
		screen.setColor(8957181);
		// Line i sits at y = 128 - stateTick + 12*i, so the text rises as stateTick grows.
		// Scrolling is done once even the row below the last line is above the top; for example, 3
		// lines finish when stateTick exceeds 164.
		if(128 - stateTick + lines.length * 12 < 0) {
			//text has scrolled past the top
			return true;
		} else {
			for(int i = 0; i < lines.length; ++i) {
				// Only lines strictly inside the screen are drawn.
				if(128 - stateTick + i * 12 > 0 && 128 - stateTick + i * 12 < 128) {
					screen.drawString(lines[i], 64, 128 - stateTick + i * 12, 17);
				}
			}
			//text is still scrolling
			return false;
		}
	}

	static final String[] splitLines(String param_text) {
		int start = 0;
		// The array size is one more than the number of '|' separators.
		int count = 1;
		int pos;
		for(pos = 0; pos < param_text.length(); ++pos) {
			if(param_text.charAt(pos) == '|') {
				++count;
			}
		}
		String[] lines = new String[count];
		count = 0;
		// Each pass copies the text up to the next '|' or the end. A trailing '|' or an empty
		// string leaves the last entry null, so "ab|" gives "ab" and null, and several callers
		// skip null entries.
		for(pos = 0; pos < param_text.length(); ++count) {
			while(pos < param_text.length() && param_text.charAt(pos) != '|') {
				++pos;
			}
			lines[count] = param_text.substring(start, pos);
			start = pos + 1;
			pos = start;
		}
		return lines;
	}

	/**
	 * Draws the text four times, offset by one pixel, in the outline colour, then once on top in
	 * the fill colour.
	 */
	static final void drawOutlinedText(Graphics param_screen, String param_text, int param_x, int param_y, int param_anchor) {
		param_screen.setClip(0, 0, 128, 128);
		param_screen.setColor(76222);
		//set font
		param_screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		param_screen.drawString(param_text, param_x - 1, param_y, param_anchor);
		param_screen.drawString(param_text, param_x + 1, param_y, param_anchor);
		param_screen.drawString(param_text, param_x, param_y - 1, param_anchor);
		param_screen.drawString(param_text, param_x, param_y + 1, param_anchor);
		param_screen.setColor(8367357);
		param_screen.drawString(param_text, param_x, param_y, param_anchor);
	}

	/**
	 * Combines the DirectGraphics flip flags into one manipulation value for drawPixels or
	 * drawImage.
	 */
	static final int getFlipFlags(boolean param_flipH, boolean param_flipV) {
		return (param_flipH ? DirectGraphics.FLIP_HORIZONTAL : 0) | (param_flipV ? DirectGraphics.FLIP_VERTICAL : 0);
	}

	static final void drawSprite(int param_spriteId, int param_x, int param_y) {
		// The sprite's own width is the scan length, so the cached array is read row by row, with
		// transparency on.
		directScreen.drawPixels(images[param_spriteId],
				true,
				0,
				//scanlength is always the full width
				getSpriteWidth(param_spriteId),
				//x,y is the location to place the pixel data
				param_x, param_y,
				getSpriteWidth(param_spriteId), getSpriteHeight(param_spriteId),
				0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Places the whole image so the chosen region lands at (x, y), allowing for the flip; the
	 * region size only matters on flipped axes.
	 */
	static final void drawSpriteFlipped(int param_spriteId, int param_regionX, int param_regionY, int param_regionWidth, int param_regionHeight, int param_transform, int param_x, int param_y) {
		int drawX;//Where to render in X
		// When the horizontal flip bit is set, the region is measured from the opposite edge of
		// the image. Without the flag only the region's x is subtracted.
		if((param_transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
			// Example: image width 32, region x 8, width 8, target x 50. Flipped gives 50 - 16 =
			// 34, and the region, now at 16 to 24 in the mirrored image, lands at 50. Unflipped
			// gives 42.
			drawX = param_x - (getSpriteWidth(param_spriteId) - param_regionX - param_regionWidth);
		} else {
			drawX = param_x - param_regionX;
		}
		int drawY;//Where to render in Y
		if((param_transform & DirectGraphics.FLIP_VERTICAL) != 0) {
			drawY = param_y - (getSpriteHeight(param_spriteId) - param_regionY - param_regionHeight);
		} else {
			drawY = param_y - param_regionY;
		}
		// Draw the full image, from the computed offset
		directScreen.drawPixels(images[param_spriteId],
				true,
				0,
				//scanlength is always the full width
				getSpriteWidth(param_spriteId),
				//x,y is the location to place the pixel data
				drawX, drawY,
				getSpriteWidth(param_spriteId), getSpriteHeight(param_spriteId),
				param_transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	static final void drawSpriteAt(Graphics param_screen, int param_spriteId, int param_x, int param_y) {
		// Draws through directGraphics, so setDirectTarget must already have been called with the
		// intended Graphics.
		directGraphics.drawPixels(images[param_spriteId],
				true,
				0,
				//scanlength is always the full width
				getSpriteWidth(param_spriteId),
				//x,y is the location to place the pixel data
				param_x, param_y,
				getSpriteWidth(param_spriteId), getSpriteHeight(param_spriteId),
				0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Only an 8x8 window of the image fits. The image is drawn shifted by minus (srcX, srcY) into
	 * the scratch image, which is then drawn at (x, y), top-left, with the transform as the
	 * manipulation.
	 */
	static final void drawSpriteClipped(Graphics param_screen, int param_spriteId, int param_srcX, int param_srcY, int param_transform, int param_x, int param_y) {
		// Draw the sprite into the scratch image, shifted by the given offset
		scratchGraphics.drawPixels(images[param_spriteId],
				true,
				0,
				//scanlength is always the full width
				getSpriteWidth(param_spriteId),
				-param_srcX, -param_srcY,
				getSpriteWidth(param_spriteId), getSpriteHeight(param_spriteId),
				0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		//Copy the scratch image to the target
		directGraphics.drawImage(scratchImage, param_x, param_y, Graphics.TOP | Graphics.LEFT, param_transform);
	}

	static final void setDirectTarget(Graphics param_screen) {
		directGraphics = DirectUtils.getDirectGraphics(param_screen);
	}

	static final int loadSprite(int param_spriteId, int param_paletteId) {
		try{
			// Images are decoded once and cached, and id 6 is never loaded here. A failed load
			// leaves the entry null.
			if(images[param_spriteId] != null || param_spriteId == 6) {
				return param_spriteId;
			} else{
				// The byte size of the sprite comes from WorldMap's chunk table before the whole
				// chunk is read.
				DataInputStream stream = WorldMap.openResourceStream("/g", param_spriteId);
				byte[] data = new byte[WorldMap.getChunkSize(param_spriteId)];
				stream.readFully(data);
				WorldMap.closeStream(stream);
				images[param_spriteId] = decodeSprite(data, param_paletteId);
			}
		} catch(Exception ex){
		}
		// The id is returned whether or not loading worked.
		return param_spriteId;
	}

	static final int getSpriteWidth(int param_spriteId) {
		// Width and height live in the last two entries, which decodeSprite appends.
		return images[param_spriteId][images[param_spriteId].length - 2];
	}

	static final int getSpriteHeight(int param_spriteId) {
		return images[param_spriteId][images[param_spriteId].length - 1];
	}

	static final short[] decodeSprite(byte[] data, int param_paletteId) throws Exception {
		DataInputStream stream = WorldMap.openByteStream(data, 0);
		int chunkSize;
		// Only the first getChunkSize(0) bytes are read into chunk, and the header, palette and
		// pixels are all taken from that buffer.
		byte[] chunk = new byte[chunkSize = WorldMap.getChunkSize(0)];
		stream.read(chunk);
		// Assembles the first four bytes as a big-endian 32-bit header.
		int header = (chunk[0] & 255) << 24 | (chunk[1] & 255) << 16 | (chunk[2] & 255) << 8 | chunk[3] & 255;
		//bit 30
		transparentFlag = header >> 30 & 0x1;
		//26-29, 4 bits wide
		bitsPerPixel = header >> 26 & 0xf;
		//3 bytes per palette entry
		paletteSize = ((header & 255) + 1) * 3;
		// Height is 9 bits from bit 8 and width is 9 bits from bit 17, so each is at most 511.
		imageHeight = header >> 8 & 511;
		imageWidth = header >> 17 & 511;
		// The low header byte is the entry count minus one, so 15 gives 16 entries and a 48-byte
		// palette.
		byte[] paletteLUT = new byte[paletteSize];
		// With a nonzero paletteId the palette comes from that entry in the offset table.
		// That offset counts from the start of the data, so the chunk already read is subtracted
		// from the skip.
		if(param_paletteId != 0) {
			//palette is stored further on in the stream
			stream.skip(WorldMap.readUnsignedShort(WorldMap.chunkOffsets, 4 * (param_paletteId - 1) + 2) - chunkSize);
			stream.read(paletteLUT);
		} else {
			System.arraycopy(chunk, 4, paletteLUT, 0, paletteSize);
		}
		WorldMap.closeStream(stream);
		//pixels plus width and height
		short[] pixels = new short[imageWidth * imageHeight + 2];
		//pixel data follows the header and palette
		int dataIndex = 4 + paletteSize;
		// Mask for one palette index; with 4 bits per pixel it is 15 and each byte holds two
		// pixels.
		int indexMask = (1 << bitsPerPixel) - 1;
		for(int row = 0; row < imageHeight; ++row) {
			//skip the leading byte of each row
			dataIndex++;
			int col = 0;
			//Decoding a horizontal line
			while(col < imageWidth) {
				// A row never shares a byte with the next one. Leftover bits of its last byte are
				// dropped because the inner loop stops at imageWidth.
				byte packed = chunk[dataIndex++];
				//unpack the palette indexes held in one byte
				for(int sub = 0; sub < 8 / bitsPerPixel && col < imageWidth; ++col, ++sub) {
					// Indices come from the high bits first. With 4 bits per pixel and byte 0xA3,
					// sub 0 shifts by 4 to give index 10, offset 30, and sub 1 shifts by 0 to give
					// index 3, offset 9. The mask drops the byte's sign bits.
					int paletteOffset = 3 * (packed >> 8 - bitsPerPixel * (sub + 1) & indexMask);
					// -4096 is 0xF000 as a short, an opaque ARGB4444 pixel. The top four bits of
					// each palette byte then fill red, green and blue, so palette bytes 0xFF,
					// 0x80, 0x10 give 0xFF81.
					pixels[col + row * imageWidth] = -4096;
					//red
					pixels[col + row * imageWidth] += (short) ((paletteLUT[paletteOffset] & 240) << 4);
					//green
					pixels[col + row * imageWidth] += (short) (paletteLUT[paletteOffset + 1] & 240);
					//blue
					pixels[col + row * imageWidth] += (short) ((paletteLUT[paletteOffset + 2] & 240) >> 4);
					//if transparent palette and first palette index
					if(transparentFlag == 1 && paletteOffset == 0) {
						//clear the alpha bits
						pixels[col + row * imageWidth] &= 4095;
					}
				}
			}
		}
		//Write size to the last two array entries
		pixels[pixels.length - 2] = (short) imageWidth;
		pixels[pixels.length - 1] = (short) imageHeight;
		return pixels;
	}

	static final void loadSounds() {
		try{
			// All sound data is one chunk of resource /o. It is read whole, then cut in order into
			// tableCount pieces, each sized by getChunkSize(i).
			DataInputStream stream = WorldMap.openResourceStream("/o", 2);
			byte[] data = new byte[WorldMap.getChunkSize(2)];
			stream.readFully(data);
			WorldMap.closeStream(stream);
			DataInputStream soundStream = WorldMap.openByteStream(data, 0);
			// soundData is assigned before the pieces are read, so a failure partway leaves the
			// later entries null, and playSound skips those.
			soundData = new byte[WorldMap.tableCount][];
			for(int i = 0; i < WorldMap.tableCount; ++i) {
				soundData[i] = new byte[WorldMap.getChunkSize(i)];
				soundStream.readFully(soundData[i]);
			}
			WorldMap.closeStream(soundStream);
		} catch(Exception ex){
		}
	}

	/**
	 * Stops the Sound that playSound started; WorkerLoop passes its active slot and offset.
	 */
	static final void stopSound(int param_slot, int param_offset) {
		if(sound != null) {
			sound.stop();
		}
	}

	static final int readUShort(InputStream param_stream) throws Exception {
		// Reads big-endian, so bytes 0x01, 0x02 give 258; end of stream is not checked.
		return param_stream.read() << 8 | param_stream.read();
	}

	static final int readUByte(InputStream param_stream) throws Exception {
		// Returns -1 at end of stream, as InputStream.read does.
		return param_stream.read();
	}

	static final void playSound(int param_soundId) {
		// Nothing plays while sound is off, including menu feedback.
		if(!soundOn) {
			return;
		}
		if(soundData != null) {
			if(soundData[param_soundId] != null) {
				try {
					// The first effect creates the Sound and sets its gain. Later effects
					// re-initialise the same object with new data, after stopping it when getState
					// returns 0.
					if(sound == null) {
						sound = new Sound(soundData[param_soundId], 1);
						sound.setGain(255);
						sound.play(1);
					} else {
						if(sound.getState() == 0) {
							sound.stop();
						}
						sound.init(soundData[param_soundId], 1);
						sound.play(1);
					}
				} catch(Exception ex) {
					// Playback errors are ignored, so a failed sound never interrupts the frame.
					return;
				}
			}
		}
	}

}
