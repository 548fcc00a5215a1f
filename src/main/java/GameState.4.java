/*
 * Runs the game's main canvas. Key events become bits in an input mask that the rest of the code
 * polls, numbered screen states switch through setState, and the hud path paints the location
 * banner and plays scripted animation effects. A level loads a little at a time: each drawLoading
 * call runs one step and paints a progress bar. keyPressed and keyReleased set and clear bits in
 * frameCount, and keyPressed also copies the mask into keyPressedBits. The consumeKey family reads
 * both masks. Most state is static and shared with TileMap, ImageUtil and BattleCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {

	public static MIDlet midlet = null;
	public static GameState instance = null;
	/**
	 * Set once by start. stop only clears this reference.
	 */
	private Thread gameThread = null;
	public static short screenWidth = 0;
	public static short screenHeight = 0;
	/**
	 * Used with lineHeight for text wrapping and layout. For example, the help text in state 9 is
	 * wrapped to screenWidth minus two character widths.
	 */
	public static byte charWidth = 0;
	public static byte lineHeight = 0;
	public static byte drawMode = 0;
	private static byte state = 0;
	private static int frameCount = 0;
	/**
	 * Latched copy of frameCount, taken on each key press and never updated on release. A short
	 * tap therefore stays visible until consumeKey or clearKeys removes it.
	 */
	private static int keyPressedBits = 0;
	public static short cameraX = 0;
	public static short selectedIndex2 = -1;
	/**
	 * Every party member, ally, dynamic and fixed sprite, in one array. buildDrawList fills it and
	 * sortDrawables orders it.
	 */
	public Unit2[] drawables = null;
	public Layer[] fixedSprites = null;
	private Unit[] actorList = null;
	public NpcSprite[] allies = null;
	/**
	 * Always three party members once loading step 70 has run. Slot 0 becomes activeActor.
	 */
	public static Flags[] actors = null;
	public Flags idleFrame = null;
	public Flags attackFrame = null;
	public Flags extraActor = null;
	public static Flags activeActor = null;
	private short fixedCount = 0;
	private short dynamicCount = 0;
	public short allyCount = 0;
	private Animation[] animations = null;
	/**
	 * Script variables. Animation end rows write into them, and counters[0] has special values: 32
	 * leaves the map through state 24, and -1 places the cursor at 200,208 after loading.
	 */
	public short[] counters = null;
	public short currentIndex = 0;
	/**
	 * True while the animation at animations[currentIndex] is being played by drawHud.
	 */
	public boolean byteReady = false;
	/**
	 * Height of the black bars at the top and bottom of the hud, at three pixels per unit.
	 */
	public byte menuIndex = 0;
	public boolean flash = false;
	public Vector effects = null;
	public short[][] mapGrid = null;
	public Graphics graphics = null;
	public InputState inputHandler = new InputState();
	public static boolean battleEnded = false;
	private boolean commandMode = false;
	public MathUtil hud = null;
	public boolean battleStarted = false;
	byte menuCursor = 0;
	private static short lastSoundId = 0;
	private static String[] loadingText = null;
	/**
	 * Zero loads the level in cameraX. Any other value loads selectedIndex2, reloads the shared
	 * image sets, then copies selectedIndex2 into cameraX.
	 */
	public byte nextState;
	public int cursorX;
	public int cursorY;
	public static Image[] attackFrames;
	public static Image[] digitImages;
	public static Image[] iconImages;
	public static AnimationSet fontA;
	public static AnimationSet birdSpriteSheet;
	public static AnimationSet beamAnim;
	public static Image[] frames2;
	public static AnimationSet boneAnim;
	public static Image[] arrowImages;
	public static Image[] buttonImages2;
	public static Image[] cursorImages;
	public static Image[] altarFrames;
	private byte animState;
	private Image backBuffer;
	private Image backgroundImage2;
	byte introFlag;
	private String[] creditTexts;
	private String[] currentMenu;
	private String[] menuItems;
	private String[] helpLines;
	private String[] labels;
	private int pageIndex;
	private String[] chapterTexts;
	private boolean isDialog;
	private String chapterTitle;
	private int counter;
	public static boolean debugMode = false;

	/**
	 * Digit keys 0 to 9 (codes 48 to 57) set bits 0 to 9, '*' sets bit 15, '#' sets bit 16, and
	 * codes -6, -7 and -8 set bits 17, 18 and 20. Code -10 is ignored. For example, pressing '3'
	 * (51) sets 0x08, which is bit 3.
	 */
	protected final void keyPressed(int keyCode) {
		if (activeActor != null) {
			activeActor.hovered = false;
		}
		// Returning here also skips the game-action mapping and the copy into keyPressedBits.
		if (keyCode == -10) {
			return;
		} else {
			switch (keyCode) {
			case -8:
				frameCount |= 0x100000;
				break;
			case -7:
				frameCount |= 0x40000;
				break;
			case -6:
				frameCount |= 0x20000;
				break;
			case 35:
				frameCount |= 0x10000;
				break;
			case 42:
				frameCount |= 0x8000;
				break;
			case 48:
				frameCount |= 0x01;
				break;
			case 49:
				frameCount |= 0x02;
				break;
			case 50:
				frameCount |= 0x04;
				break;
			case 51:
				frameCount |= 0x08;
				break;
			case 52:
				frameCount |= 0x10;
				break;
			case 53:
				frameCount |= 0x20;
				break;
			case 54:
				frameCount |= 0x40;
				break;
			case 55:
				frameCount |= 0x80;
				break;
			case 56:
				frameCount |= 0x100;
				break;
			case 57:
				frameCount |= 0x200;
				break;
			default:
				break;
			}
		}
		// the soft keys and the digit keys 2, 4, 5, 6, 8 are not mapped to game actions here
		if (keyCode != -6 && keyCode != -7 && keyCode != 50 && keyCode != 52
				&& keyCode != 54 && keyCode != 56 && keyCode != 53)
			switch (getGameAction(keyCode)) {
			case 1:
				frameCount |= 0x800;
				break;

			case 2:
				frameCount |= 0x400;
				break;

			case 5:
				frameCount |= 0x1000;
				break;

			case 6:
				frameCount |= 0x2000;
				break;

			case 8:
				frameCount |= 0x4000;
				break;

			default:
				break;
			}
		// Copying the whole mask means every key still held is latched again, not only the new
		// one.
		keyPressedBits = frameCount;
	}

	/**
	 * Clears the same bits keyPressed set, in frameCount only, so a latched press survives its
	 * release. Unlike keyPressed, the game-action bits are cleared for every key code, so
	 * releasing any key mapped to that action clears the bit.
	 */
	protected final void keyReleased(int keyCode) {
		if (activeActor != null) {
			activeActor.hovered = false;
		}
		if (keyCode == -10) {
			return;
		} else {
			switch (keyCode) {
			case -8:
				frameCount &= 0xffefffff;
				break;
			case -7:
				frameCount &= 0xfffbffff;
				break;
			case -6:
				frameCount &= 0xfffdffff;
				break;
			case 35:
				frameCount &= 0xfffeffff;
				break;
			case 42:
				frameCount &= 0xffff7fff;
				break;
			case 48:
				frameCount &= 0xfffffffe;
				break;
			case 49:
				frameCount &= 0xfffffffd;
				break;
			case 50:
				frameCount &= 0xfffffffb;
				break;
			case 51:
				frameCount &= 0xfffffff7;
				break;
			case 52:
				frameCount &= 0xffffffef;
				break;
			case 53:
				frameCount &= 0xffffffdf;
				break;
			case 54:
				frameCount &= 0xffffffbf;
				break;
			case 55:
				frameCount &= 0xffffff7f;
				break;
			case 56:
				frameCount &= 0xfffffeff;
				break;
			case 57:
				frameCount &= 0xfffffdff;
				break;
			default:
				break;
			}
		}
		switch (getGameAction(keyCode)) {
		case 1:
			frameCount &= 0xfffff7ff;
			break;

		case 2:
			frameCount &= 0xfffffbff;
			break;

		case 5:
			frameCount &= 0xffffefff;
			break;

		case 6:
			frameCount &= 0xffffdfff;
			break;

		case 8:
			frameCount &= 0xffffbfff;
			break;

		default:
			break;
		}
	}

	/**
	 * Only creates a thread when none is referenced, so calling start twice does not start a
	 * second thread.
	 */
	public final void start() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final synchronized void stop() {
		gameThread = null;
	}

	private static void fillBackground(Graphics graphics1) {
		graphics1.setClip(0, 0, screenWidth, screenHeight);
		graphics1.setColor(0);
		graphics1.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The state byte is stored before the side effects run. State 6 drops the map buffers and
	 * lighting images and resets the location, tint and overlay. State 9 picks a random help text
	 * for the loading screen.
	 */
	public static void setState(byte newState) {
		state = newState;
		switch (newState) {
		case 6:
			TileMap.getInstance();
			TileMap.mapBuffer = null;
			SceneBuffer.current = null;
			releaseImages();
			cameraX = 0;
			TileMap.lightImages = null;
			selectedIndex2 = -1;
			cameraX = 0;
			TileMap.tint = 0;
			TileMap.getInstance().overlayMode = 0;
			return;
		case 7:
		default:
			return;
		case 9:
			// randomBetween is given the inclusive range 0 to length-1 of helpTexts.
			int index = ImageUtil.randomBetween(0, helpTexts.length - 1);
			loadingText = ImageUtil.wrapText(GameState.helpTexts[index],
					screenWidth - (charWidth << 1), 0);
			break;
		}
	}

	public static byte getState() {
		return state;
	}

	public final void exitGame() {
		stop();
		midlet.notifyDestroyed();
	}

	public static void clearKeys() {
		keyPressedBits = 0;
		frameCount = 0;
	}

	/**
	 * Checks the latched mask first and clears only that bit there. If the key is still held in
	 * frameCount, it keeps returning true without clearing, so a held key repeats on every call.
	 */
	public static boolean consumeKey(int bit) {
		if ((keyPressedBits >>> bit & 1) == 1) {
			keyPressedBits &= ~(1 << bit);
			return true;
		}
		if ((frameCount >>> bit & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as consumeKey, but any hit wipes both masks. One confirmation therefore cannot
	 * trigger a second check in the same frame.
	 */
	public static boolean consumeKeyAndClear(int bit) {
		if ((keyPressedBits >>> bit & 1) == 1) {
			keyPressedBits &= ~(1 << bit);
			clearKeys();
			return true;
		}
		if ((frameCount >>> bit & 1) == 1) {
			clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Reports any pending or held key and discards all input when it does.
	 */
	public static boolean hasKeyInput() {
		if (keyPressedBits == 0 && frameCount == 0) {
			return false;
		}
		clearKeys();
		return true;
	}

	/**
	 * Accepts fire (bit 14) or the '5' key (bit 5).
	 */
	public static boolean isConfirmPressed() {
		if (!consumeKeyAndClear(14) && !consumeKeyAndClear(5)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the scene with its location banner and overlays. While a script is running it advances
	 * that script and swallows all key input.
	 */
	private void drawHud(Graphics g) {
		if (isDialog) {
			drawTextPanel(g, chapterTexts, 0, 20, screenWidth,
					screenHeight - 40, (byte) 7);
			return;
		}
		TileMap.getInstance().paintScene(g);
		if (commandMode) {
			TileMap.getInstance().paintMap(g);
		}
		// The banner width follows the location name. For example, with charWidth 6 and a
		// five-letter name, textWidth is 40, so the border lines run from x 33 to 70 and the right
		// edge sits at x 75 to 77.
		int textWidth = charWidth * getLocationName(cameraX).length() + 10;
		g.setColor(0x0);
		g.drawLine(33, 9, textWidth + 30, 9);
		g.drawLine(33, 33, textWidth + 30, 33);
		g.drawLine(textWidth + 35 + 2, 12, textWidth + 35 + 2, 30);
		g.setColor(0xfeb74f);
		g.drawLine(33, 10, textWidth + 30, 10);
		g.drawLine(33, 32, textWidth + 30, 32);
		g.drawLine(textWidth + 35 + 1, 12, textWidth + 35 + 1, 30);
		g.setColor(0x492400);
		g.drawLine(33, 11, textWidth + 30, 11);
		g.drawLine(33, 31, textWidth + 30, 31);
		g.drawLine(textWidth + 35, 12, textWidth + 35, 30);
		g.setColor(0x4d3a31);
		g.fillRect(35, 12, textWidth, 19);
		drawAnimFrame(g, 0, 0, 0, false);
		ImageUtil.drawClippedImage(
				g,
				MathUtil.icon,
				0,
				0,
				MathUtil.icon.getWidth(),
				MathUtil.icon.getHeight(),
				textWidth + 38 - MathUtil.icon.getWidth(),
				9,
				ImageUtil.titleAnchor);
		ImageUtil.drawClippedImage(g, MathUtil.icon, 0, 0, MathUtil.icon
				.getWidth(), MathUtil.icon.getHeight(), textWidth + 38
				- MathUtil.icon.getWidth(), 34 - MathUtil.icon.getHeight(),
				ImageUtil.bottomAnchor);
		g.setColor(0xffdb8c);
		g.drawString(GameState.getLocationName(cameraX),
				35 + textWidth / 2, 13, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (menuIndex > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, menuIndex * 3);
			g.fillRect(0, screenHeight - menuIndex * 3, screenWidth,
					menuIndex * 3);
		}
		if (flash) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (byteReady) {
			Effect effect1;
			// The loop runs backwards so removeElementAt does not skip the element that slides
			// into the freed index.
			for (int i = effects.size() - 1; i >= 0; i--) {
				(effect1 = (Effect) effects.elementAt(i))
						.update(battleEnded);
				if (effect1.finished) {
					effects.removeElementAt(i);
				}
			}
			if (!battleEnded) {
				Animation animation;
				Effect effect2;
				// A row starting with -100 ends the script. If frames[0][0] is non-negative, it
				// names the counter that receives the value at animation.column of the row after
				// the end marker.
				if ((animation = animations[currentIndex]).frames[animation.index][0] == -100) {
					animation.index++;
					if (animation.frames[0][0] >= 0) {
						try {
							instance.counters[animation.frames[0][0]] = animation.frames[animation.index][animation.column];
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
					instance.byteReady = false;
					instance.currentIndex = 0;
				} else if (!animation.started) {
					// The loop ends only once a row with a non-zero first value starts the
					// animation. Rows starting with 0 each add an effect and rely on stepFrame to
					// move forward.
					while (!animation.started) {
						if (animation.frames[animation.index][0] < 0) {
							if (!animation.started) {
								animation.started = true;
								(effect2 = new Effect())
										.setData(animation.frames[animation.index]);
								instance.effects.addElement(effect2);
							}
						} else if (animation.frames[animation.index][0] == 0) {
							(effect2 = new Effect())
									.setData(animation.frames[animation.index]);
							instance.effects.addElement(effect2);
							animation.stepFrame();
						} else if (!animation.started) {
							animation.started = true;
							(effect2 = new Effect())
									.setData(animation.frames[animation.index]);
							instance.effects.addElement(effect2);
						}
					}
				}
				// The effects are cleared only when the script has just finished, so none from it
				// carry over.
				if (!byteReady) {
					effects.removeAllElements();
				}
				clearKeys();
			}
			return;
		}
		// When the script has set counters[0] to 32, the map buffers are dropped before switching
		// to state 24.
		if (counters[0] == 32) {
			TileMap.getInstance();
			TileMap.mapBuffer = null;
			SceneBuffer.current = null;
			GameState.setState((byte) 24);
		}
	}

	/**
	 * A selection-style sort that leaves the smallest (posY, posX) at the end. The array ends up
	 * in descending posY order, with ties broken by descending posX. For example, posY 5, 9, 7
	 * becomes 9, 7, 5.
	 */
	private void sortDrawables() {
		Unit2 sprite = null;
		for (int i = drawables.length - 1; i > 0; i--) {
			if ((sprite = drawables[i]) != null) {
				for (int j = i - 1; j >= 0; j--) {
					if (sprite.posY > drawables[j].posY || sprite.posY == drawables[j].posY
							&& sprite.posX > drawables[j].posX) {
						sprite = drawables[j];
						drawables[j] = drawables[i];
						drawables[i] = sprite;
					}
				}
			}
		}
	}

	public final Animation getCurrentTrack() {
		// Returns null whenever BattleCanvas.verifyCodeB returns true.
		if (BattleCanvas.verifyCodeB()) {
			return null;
		}
		return animations[currentIndex];
	}

	/**
	 * Runs the menu entry chosen by menuCursor. Entry 0 discards the party and the hud before
	 * state 31, so the next level load builds a new party in step 70.
	 */
	private void handleMenuAction() {
		switch (menuCursor) {
		case 0:
			actors = null;
			idleFrame = null;
			extraActor = null;
			attackFrame = null;
			hud.clear();
			GameState.debugMode = false;
			GameState.setState((byte) 31);
			return;
		case 1:
			introFlag = 0;
			MathUtil.tickCount = 0;
			MathUtil.tickIndex = 0;
			GameState.setState((byte) 23);
			return;
		case 2:
			try {
				// The game is stopped and destroyed before the platform request is made. A
				// ConnectionNotFoundException is ignored.
				exitGame();
				midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			}
			catch (ConnectionNotFoundException connectionNotFoundException) {
			}
			break;
		case 3:
			GameState.setState((byte) 11);
			animState = 0;
			return;
		case 4:
			currentMenu = creditTexts;
			GameState.setState((byte) 12);
			return;
		case 5:
			// The chapter title is wrapped to ten character widths for state 30.
			currentMenu = ImageUtil.wrapText(chapterTitle, charWidth * 10, 0);
			GameState.setState((byte) 30);
			return;
		case 6:
			GameState.setState((byte) 52);
			return;
		default:
		}
	}

	// Loads a level step by step, one step per call, while drawing the progress bar.
	private void drawLoading(Graphics g) {
		// lastSoundId is both the step number and the percentage shown. Any exception thrown
		// before a step updates it leaves the value unchanged, so that step runs again on the next
		// call.
		try {
			GameState.fillBackground(g);
			g.setColor(14594641);
			g.drawRect(18, GameState.screenHeight - 40, 203, 8);
			g.setColor(16711680);
			// The bar is two pixels per percent, capped at 200. For example, step 40 draws an
			// 80-pixel bar.
			if (GameState.lastSoundId * 200 / 100 < 200) {
				g.fillRect(20, GameState.screenHeight - 38, GameState.lastSoundId * 200 / 100, 5);
			} else {
				g.fillRect(20, GameState.screenHeight - 38, 200, 5);
			}
			g.setColor(14059336);
			if (GameState.lastSoundId * 100 / 100 < 100) {
				g.drawString("Việt Hóa By Minh - " + GameState.lastSoundId * 100 / 100 + "%", GameState.screenWidth >> 1,
						GameState.screenHeight - 43 - GameState.lineHeight, 17);
			} else {
				g.drawString("Đang load 100%", GameState.screenWidth >> 1, GameState.screenHeight - 43 - GameState.lineHeight, 17);
			}
			if (GameState.loadingText != null) {
				for (int i = 0; i < GameState.loadingText.length; i++) {
					g.drawString(GameState.loadingText[i], GameState.charWidth, 40 + i * GameState.lineHeight,
							20);
				}
			}
			GameState.releaseImages();
			if (nextState == 0) {
				switch (GameState.lastSoundId) {
				case 0:
					if (TileMap.instance != null) {
						TileMap.getInstance();
						TileMap.markDirty();
					}
					TileMap.mapReady = false;
					TileMap.tint = 0;
					// Locations 10, 11 and 12 use tint 4 and are marked ready straight away.
					if (cameraX == 10 || cameraX == 11 || cameraX == 12) {
						TileMap.tint = 4;
						TileMap.mapReady = true;
					}
					GameState.lastSoundId = 1;
					break;
				case 1:
					GameState.clearScene();
					reset();
					GameState.lastSoundId = 10;
					break;
				case 10:
					animations = null;
					loadStoryData(cameraX);
					backBuffer = null;
					backgroundImage2 = null;
					GameState.lastSoundId = 20;
					break;
				case 20:
					actorList = null;
					allies = null;
					GameState.loadMap(cameraX);
					mapGrid = null;
					// Locations 11, 12 and 26 load no exit grid.
					if (cameraX != 11 && cameraX != 12 && cameraX != 26) {
						TileMap.getInstance();
						TileMap.loadGrid("/exit_" + cameraX + ".dat");
					}
					GameState.lastSoundId = 30;
					break;
				case 30:
					TileMap.getInstance().buildMainEntries();
					TileMap.getInstance().buildSecondaryEntries();
					GameState.lastSoundId = 40;
					break;
				case 40:
					short oldId = TileMap.getInstance().mapId;
					TileMap.getInstance().setMapId(cameraX);
					TileMap.getInstance().loadFloorImages();
					// Tile images and lighting are reloaded only when the map id actually changes.
					// Floor images are loaded every time on this path.
					if (oldId != TileMap.getInstance().mapId) {
						TileMap.getInstance().loadTileImages();
						TileMap.getInstance().updateLight();
					}
					GameState.lastSoundId = 50;
					break;
				case 50:
					TileMap.getInstance().loadOverlayImages();
					TileMap.getInstance();
					TileMap.getInstance().initSprites();
					GameState.lastSoundId = 60;
					break;
				case 60:
					allyCount = 0;
					allies = null;
					dynamicCount = 0;
					loadEnemyData(cameraX);
					loadNpcData(cameraX);
					fixedSprites = null;
					fixedCount = 0;
					loadThingData(cameraX);
					GameState.lastSoundId = 70;
					break;
				case 70:
					// The party is built only once. Later loads keep the existing members and
					// their state.
					if (idleFrame == null) {
						actors = new Flags[3];
						drawMode = 3;
						idleFrame = new Flags();
						idleFrame.slot = 0;
						attackFrame = new Flags();
						attackFrame.kind = 1;
						extraActor = new Flags();
						extraActor.kind = 2;
						idleFrame.setBounds((short) 0, 5, 8, 15,
								(byte) 3);
						attackFrame.setBounds((short) 1, 5, 8,
								15, (byte) 3);
						extraActor.setBounds((short) 2, 5, 8, 15,
								(byte) 3);
						activeActor = idleFrame;
						idleFrame.active = true;
						actors[0] = idleFrame;
						actors[1] = attackFrame;
						actors[2] = extraActor;
					}
					GameState.lastSoundId = 80;
					break;
				case 80:
					buildDrawList();
					effects.removeAllElements();
					GameState.lastSoundId = 90;
					break;
				case 90:
					// A counters[0] of -1 puts the cursor at a fixed point. Otherwise the cursor
					// follows the active member, which must already exist.
					if (counters[0] == -1) {
						cursorX = 200;
						cursorY = 208;
					} else {
						cursorX = activeActor.posX;
						cursorY = activeActor.posY;
						activeActor.updateState();
					}
					syncView();
					GameState.lastSoundId = 100;
					break;
				case 100:
					if (cameraX == 0) {
						TileMap.mapReady = true;
					}
					System.gc();
					BattleCanvas.units = null;
					activeActor.enabled = false;
					activeActor.hovered = false;
					clearKeys();
					GameState.setState((byte) 7);
					// Resetting to 0 lets the next load start from the beginning.
					GameState.lastSoundId = 0;
					clearKeys();
					return;
				}
			} else {
				switch (GameState.lastSoundId) {
				case 0:
					flash = false;
					TileMap.getInstance();
					TileMap.markDirty();
					GameState.lastSoundId = 1;
					return;
				case 1:
					GameState.clearScene();
					TileMap.getInstance().overlayMode = 0;
					reset();
					GameState.lastSoundId = 10;
					return;
				case 10:
					backBuffer = null;
					backgroundImage2 = null;
					ImageUtil.loadBaseImages();
					ImageUtil.loadSkinImages();
					ImageUtil.loadIconImages();
					ImageUtil.loadBorderImages();
					ImageUtil.loadPanelImages();
					GameState.lastSoundId = 20;
					return;
				case 20:
					ImageUtil.loadBattleImages();
					ImageUtil.loadCursorImages();
					ImageUtil.loadFontImages();
					GameState.lastSoundId = 30;
					return;
				case 30:
					TileMap.tint = 0;
					TileMap.mapReady = false;
					// Same tint rule as the other path, applied to the destination selectedIndex2.
					if (selectedIndex2 == 10 || selectedIndex2 == 11 || selectedIndex2 == 12) {
						TileMap.tint = 4;
						TileMap.mapReady = true;
					}
					animations = null;
					effects.removeAllElements();
					GameState.lastSoundId = 40;
					return;
				case 40:
					loadStoryData(selectedIndex2);
					actorList = null;
					allies = null;
					GameState.lastSoundId = 50;
					return;
				case 50:
					GameState.loadMap(selectedIndex2);
					mapGrid = null;
					if (selectedIndex2 != 11 && selectedIndex2 != 12 && selectedIndex2 != 26) {
						TileMap.getInstance();
						TileMap.loadGrid("/exit_" + selectedIndex2 + ".dat");
					}
					GameState.lastSoundId = 60;
					return;
				case 60:
					TileMap.getInstance().buildMainEntries();
					TileMap.getInstance().buildSecondaryEntries();
					GameState.lastSoundId = 65;
					return;
				case 65:
					short oldId = TileMap.getInstance().mapId;
					TileMap.getInstance().setMapId(selectedIndex2);
					if (oldId != TileMap.getInstance().mapId) {
						TileMap.getInstance().loadFloorImages();
						TileMap.getInstance().loadTileImages();
					}
					GameState.lastSoundId = 70;
					return;
				case 70:
					TileMap.getInstance().updateLight();
					TileMap.getInstance().loadOverlayImages();
					TileMap.getInstance();
					TileMap.getInstance().initSprites();
					GameState.lastSoundId = 75;
					return;
				case 75:
					allyCount = 0;
					allies = null;
					dynamicCount = 0;
					loadEnemyData(selectedIndex2);
					loadNpcData(selectedIndex2);
					GameState.lastSoundId = 80;
					return;
				case 80:
					fixedSprites = null;
					fixedCount = 0;
					ImageUtil.loadThingImages();
					loadThingData(selectedIndex2);
					GameState.lastSoundId = 85;
					return;
				case 85:
					buildDrawList();
					// activeActor must already be set by an earlier load that took the nextState 0
					// path. This path never creates the party.
					cursorX = activeActor.posX;
					cursorY = activeActor.posY;
					activeActor.updateState();
					syncView();
					GameState.lastSoundId = 90;
					return;
				case 90:
					// From here on the loaded level counts as the current location, and later
					// loads take the nextState 0 path again.
					cameraX = selectedIndex2;
					nextState = 0;
					GameState.lastSoundId = 100;
					return;
				case 100:
					System.gc();
					BattleCanvas.units = null;
					activeActor.enabled = false;
					activeActor.hovered = false;
					clearKeys();
					GameState.setState((byte) 7);
					GameState.lastSoundId = 0;
					clearKeys();
				default:
					return;
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Slots are filled as fixed sprites, then dynamic actors, then allies, then the party, and the
	 * whole array is sorted afterwards. actors must be non-null, and each list must hold at least
	 * as many entries as its count.
	 */
	public final void buildDrawList() {
		int index = 0;
		drawables = new Unit2[fixedCount + dynamicCount
				+ allyCount + actors.length];
		if (fixedCount > 0) {
			for (int i = 0; i < fixedCount; i++) {
				drawables[index] = fixedSprites[i];
				index++;
			}
		}
		if (dynamicCount > 0) {
			for (int i = 0; i < dynamicCount; i++) {
				drawables[index] = actorList[i];
				index++;
			}
		}
		if (allyCount > 0) {
			for (int i = 0; i < allyCount; i++) {
				drawables[index] = allies[i];
				index++;
			}
		}
		for (int i = 0; i < actors.length; i++) {
			drawables[index] = actors[i];
			index++;
		}
		sortDrawables();
	}

	/**
	 * Reads a short count, then for each ally a short length followed by that many shorts, which
	 * become the data passed to configure. allyCount is assigned before anything else is read. An
	 * IOException partway through therefore leaves the new count with whatever allies held before.
	 */
	private void loadFrames(String path) {
		try {
			Class clazz = new Object().getClass();
			InputStream inputStream = BattleCanvas.getResourceStream(clazz, path);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			allyCount = dataInputStream.readShort();
			short[][] allyPackedData = new short[allyCount][];
			for (int i = 0; i < allyCount; i++) {
				short size = dataInputStream.readShort();
				allyPackedData[i] = new short[size];
				for (int j = 0; j < size; j++) {
					allyPackedData[i][j] = dataInputStream.readShort();
				}
			}
			allies = new NpcSprite[allyCount];
			for (int i = 0; i < allyCount; i++) {
				allies[i] = new NpcSprite();
				allies[i].configure(allyPackedData[i]);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
