/*
 * Drives every screen from one MIDP Canvas. paint dispatches on the static screen id state, and
 * each branch both draws and polls keys, so most input handling and screen changes happen during
 * drawing. Startup runs timed logos (3), a prompt with music icons (4), then an incremental loader
 * (15) that fills one group of static images, animation sets and data tables per frame, shared
 * with BattleCanvas, MathUtil and DataTable, before it hands over to the title screen (6).
 * Gameplay (7) layers battle, HUD and dialog drawing by flags. After the switch, either an overlay
 * dialog or the battleEnded menu is drawn on top.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
	private Thread gameThread = null;
	// 游戏显示区域的宽度
	public static short screenWidth = 0;
	// 游戏显示区域的高度
	public static short screenHeight = 0;
	public static Font font = null;
	public static byte charWidth = 0;
	public static byte lineHeight = 0;
	/**
	 * Current screen id read by the switch in paint; branches change it through setState, and an
	 * id with no case draws only the background and the trailing overlays.
	 */
	private static byte state = 0;
	public static short savedIndex = -1;
	public MapObject[] mapObjects = null;
	public MapLayer mapLayer = null;
	public static MapLayer currentLayer = null;
	private PartyMember[] members = null;
	/**
	 * Set in loading step 5 to ten entries; state 7 draws keyImage only while counters[0] is below
	 * 38.
	 */
	public short[] counters = null;
	public boolean byteReady = false;
	public Vector effects = null;
	public TextLoader team = null;
	public Graphics graphics = null;
	public static short actionMode = 0;
	public static boolean busy = false;
	public static boolean dialogOpen = false;
	/**
	 * When set, paint ends by drawing the three-item menu over a tiled dimming layer, and state 7
	 * stops drawing its corner icons.
	 */
	public static boolean battleEnded = false;
	public static boolean hideHud = false;
	private boolean commandMode = false;
	/**
	 * Read by the ID entry screen to blink the caret: an underscore shows on frames where
	 * frameCount % 4 is not 0.
	 */
	public static int frameCount = 0;
	public MathUtil hud = null;
	public boolean battleStarted = false;
	public boolean suspended = false;
	/**
	 * Set to each value 0 through 4 right before each ImageUtil.preloadSlot call in this class,
	 * and set back to 0 afterwards in most places.
	 */
	public static int slotIndex = 0;
	/**
	 * Row of the three-item menu drawn in the highlight colour; paint indexes a three-element
	 * array with it, so it must stay within 0 to 2. Reset to 0 when loading completes.
	 */
	byte menuCursor = 0;
	/**
	 * Step number of the loader in state 15: each frame runs the case equal to it and sets the
	 * next step, 62 marks completion, and the progress bar is scaled from it.
	 */
	private static short lastSoundId = 0;
	public int selectedIndex;
	private static Image activeMarkImage = null;
	public static Image backdropImage = null;
	public static Image[] guardFrames;
	public static AnimationSet skillBingAnim;
	public static Image[] skillBingImages;
	public static AnimationSet wingAnim;
	public static Image[] wingFrames;
	public static AnimationSet huoEffectAnim;
	public static Image[] huoEffectFrames;
	public static Image[] iconImages;
	public static AnimationSet defaultSheet;
	public static AnimationSet fontA;
	public static AnimationSet birdSpriteSheet;
	public static Image[] bloodFrames;
	private static AnimationSet animSet;
	private static Image[] animFrames;
	public static AnimationSet huiAnim;
	public static Image[] huiImages;
	public static Image[] haloFrames;
	public static Image[] chargeFrames;
	public static AnimationSet bubbleAnim;
	public static Image[] bubbleFrames;
	public static AnimationSet arrowAnim;
	public static Image[] boluoFrames;
	public static AnimationSet auraAnim;
	public static Image[] auraFrames;
	public static AnimationSet bladeAnim;
	public static Image[] bladeFrames;
	public static AnimationSet orbAnim;
	public static Image[] orbFrames;
	public static AnimationSet hitAnim;
	public static AnimationSet juqiAnim;
	public static Image[] juqiImages;
	public static AnimationSet coinAnim;
	public static Image[] coinFrames;
	public static AnimationSet biantaoAnim;
	public static Image[] biantaoImages;
	public static AnimationSet fireAnim;
	public static Image[] fireFrames;
	public static AnimationSet anqiAnim;
	public static Image[] anqiImages;
	public static AnimationSet chargeAnim;
	public static AnimationSet healAnim;
	public static Image[] healFrames;
	public static Image[] buffFrames;
	public static AnimationSet buffAnim;
	public static AnimationSet smokeAnim;
	public static AnimationSet dustAnim;
	public static Image[] dustFrames;
	public static Image[] smokeFrames;
	public static AnimationSet sparkAnim;
	public static AnimationSet flashAnim;
	public static Image[] sparkFrames;
	public static AnimationSet windAnim;
	public static Image[] flashFrames;
	public static Image[] windFrames;
	public static AnimationSet boneAnim;
	public static Image[] attackFrames;
	public static AnimationSet starAnim;
	public static Image[] arrowFrames;
	public static Image cursorImage = null;
	/**
	 * When true, paint draws the dialog panel after the switch and returns, so the battleEnded
	 * menu is not drawn.
	 */
	private boolean drawingOverlay;
	/**
	 * Tab index on screen 11, cycled through 0 to 2 with wrap-around in both directions.
	 */
	private byte animState;
	private Image helpImage;
	private Image buttonImage;
	private Image musicToggleImage;
	public static Image cardImage = null;
	public static Image frameImage = null;
	public static Image cursorImage2 = null;
	public static Image coinImage = null;
	private static Image keyImage = null;
	public static Image chestImage = null;
	/**
	 * First visible row of controlTexts on screen 11; it goes back to 0 on every tab change and
	 * when the screen is left.
	 */
	private int listOffset;
	private String[] helpLines;
	private String[] controlTexts;
	private int visibleRows;
	private Session session;
	/**
	 * Polled by states 27 and 33: 0 keeps the waiting text, 1 and any other value lead to
	 * different next screens. Cleared to 0 just before a Session is started.
	 */
	public static int fadeLevel = 0;
	private String[] tipStrings;
	private String[] dataLines;
	private int pageIndex;
	private int pageCount;
	private Image logoImage;
	/**
	 * Which logo the timer in state 3 is waiting on; it counts up to 2, then is reset to 0 on
	 * leaving.
	 */
	private int logoIndex;
	/**
	 * timers[0] holds the time the current logo started showing and is zeroed once that logo's
	 * delay has passed.
	 */
	private long[] timers;
	/**
	 * ID typed on screen 32, held to at most 10 characters by the keypad logic.
	 */
	private StringBuffer idBuffer;
	/**
	 * Vertical pixel step between keypad rows, used to place the selector image.
	 */
	private int cellSpacing;
	/**
	 * Horizontal pixel step between keypad columns, used to place the selector image.
	 */
	private int counter;
	/**
	 * Keypad row on screen 32, kept within 0 to 3.
	 */
	private int currentChoice;
	/**
	 * Keypad column on screen 32, kept within 0 to 9; in row 3, columns 1 and 9 are skipped.
	 */
	private int choiceCount;
	public static boolean debugMode = false;
	/**
	 * Labels appended to idBuffer, indexed by column + row * 10; the highest index that can be
	 * appended is 37, because 38 submits and 39 is never selectable.
	 */
	private String[] hexDigits;

	/**
	 * Runs once per repaint. It stores the Graphics in the graphics field for helper methods, sets
	 * the shared font and fills the background before dispatching on state. Because branches read
	 * and clear keys here, input only advances as repaints arrive.
	 */
	protected final void paint(Graphics graphics) {
		this.graphics = graphics;
		graphics.setFont(font);
		fillBackground(graphics);
		switch (state) {
		// 启动Logo
		case 3: {
			// Logo screen: a white fill with whatever logoImage holds centred on it.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (logoImage != null) {
				graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
			}
			// Delay for the current index: 0 and 1 wait 1000 ms and 2 waits 3000 ms. After logo_1
			// loads, logoIndex is 2, so it stays 3 seconds unless a key skips it.
			int logoDelay = logoIndex == 0 ? 1000 : logoIndex == 1 ? 1000 : 3000;
			boolean elapsed;
			// Elapsed becomes true once timers[0] + delay is reached. Zeroing timers[0] keeps
			// every later check elapsed until a new start time is stored.
			if (timers[0] + logoDelay > System.currentTimeMillis()) {
				elapsed = false;
			} else {
				timers[0] = 0L;
				elapsed = true;
			}
			// A key press ends the wait the same way as the delay running out.
			if (!elapsed && !anyKeyPressed()) {
				break;
			}
			// Loads logo_0 and then logo_1, restarting the timer for each. After the last logo's
			// delay, control moves to the loader state 15.
			if (logoIndex < 2) {
				timers[0] = System.currentTimeMillis();
				logoImage = ImageUtil.createImage("/logo_" + logoIndex + ".png");
				logoIndex++;
				// Only on the first change, when logoIndex has just become 1, are slots 0 to 4
				// preloaded through slotIndex.
				if (logoIndex == 1) {
					slotIndex = 0;
					ImageUtil.preloadSlot();
					slotIndex = 1;
					ImageUtil.preloadSlot();
					slotIndex = 2;
					ImageUtil.preloadSlot();
					slotIndex = 3;
					ImageUtil.preloadSlot();
					slotIndex = 4;
					ImageUtil.preloadSlot();
					slotIndex = 0;
				}
				break;
			}
			// Drops the logo image and resets the index before leaving, so the sequence starts
			// over from index 0 if this state is entered again.
			logoImage = null;
			logoIndex = 0;
			setState((byte) 15);
			break;
		}
		case 4:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Each image is loaded on the first frame that finds it null and drawn from the next
			// frame on, so the first frame shows only the black fill.
			if (buttonImage != null) {
				graphics.drawImage(buttonImage, screenWidth >> 1, (screenHeight >> 1) - buttonImage.getHeight(), 17);
				graphics.setColor(14978141);
				graphics.drawString("Mở âm thanh?", screenWidth >> 1, (screenHeight >> 1) + 10, 17);
			} else {
				buttonImage = ImageLoader.loadImage("/music-ico_1.mpng");
			}

			if (musicToggleImage != null) {
				// Draws the left and right 13 x 9 halves of musicToggleImage at the two bottom
				// corners.
				ImageUtil.drawClippedImage(graphics, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, 0);
				ImageUtil.drawClippedImage(graphics, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, 0);
			} else {
				musicToggleImage = ImageLoader.loadImage("/music_on-off_1.mpng");
			}

			// Both answers lead to the loader state 15; only key 18 also clears all pending keys.
			if (consumeKeyAndClear(17) || isConfirmPressed()) {
				setState((byte) 15);
			}
			if (consumeKeyAndClear(18)) {
				setState((byte) 15);
				clearKeys();
			}
			break;
		case 6:
			drawTitleScreen(graphics);
			break;
		// 游戏状态
		case 7:
			// Battle rendering and the busy overlay return at once, which also skips the
			// drawingOverlay and battleEnded drawing at the end of paint.
			if (battleStarted) {
				BattleScene.getInstance().render(graphics);
				return;
			}
			if (busy) {
				hud.drawBusyOverlay(graphics);
				return;
			}
			// actionMode 0 and 1 draw the HUD, and any non-zero mode also calls drawState, so mode
			// 1 gets both layers.
			if (actionMode < 2) {
				drawHud(graphics);
			}

			if (actionMode != 0) {
				drawState(graphics);
			}

			if (dialogOpen) {
				hud.drawDialogOverlay(graphics);
			}
			// Corner icons show only with no menu, no busy state, no dialog, actionMode below 1
			// and hideHud clear. coinImage is then always drawn, while keyImage also needs
			// commandMode and byteReady false and counters[0] below 38.
			if (!battleEnded && !busy && !dialogOpen && actionMode < 1) {
				if (!hideHud) {
					graphics.drawImage(coinImage, 0, screenHeight - coinImage.getHeight(), 0);
					if (!commandMode && !byteReady && counters[0] < 38) {
						graphics.drawImage(keyImage, screenWidth - keyImage.getWidth(), screenHeight - keyImage.getHeight(), 0);
					}
				}
			}
			break;
		case 9:
			drawSaveScreen(graphics);
			break;
		case 11:
			drawDialogPanel(graphics);
			// Each key pair acts alike: 10/4 and 12/6 step the tab back or forward with wrap and
			// reset the scroll, 11/2 and 13/8 scroll between 0 and controlTexts.length -
			// visibleRows, and 18 resets both and returns to state 6.
			if (consumeKeyAndClear(10) || consumeKeyAndClear(4)) {
				listOffset = 0;
				animState--;
				if (animState < 0) {
					animState = 2;
				}
			}

			if (consumeKeyAndClear(12) || consumeKeyAndClear(6)) {
				listOffset = 0;
				animState++;
				if (animState > 2) {
					animState = 0;
				}
			}

			if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {
				listOffset--;
				if (listOffset < 0) {
					listOffset = 0;
				}
			}

			if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {
				listOffset++;
				if (listOffset > controlTexts.length - visibleRows) {
					listOffset = (controlTexts.length - visibleRows);
				}
			}

			if (consumeKeyAndClear(18)) {
				animState = 0;
				listOffset = 0;
				setState((byte) 6);
			}
			break;
		case 12:
			drawLoading(graphics);
			break;
		case 14:
			drawTextPanel(graphics, null, 60, 10, (byte) 24);
			graphics.drawImage(coinImage, 0, screenHeight - coinImage.getHeight(), 0);
			break;
		case 15:
			try {
				fillBackground(graphics);
				graphics.setColor(14594641);
				graphics.drawRect(18, screenHeight - 40, 203, 8);
				graphics.setColor(0xff << 16);
				// Bar width is lastSoundId * 200 / 62, capped at the 200-pixel inner width. For
				// example, step 30 gives 6000 / 62 = 96 pixels, and the label shows 3000 / 62 = 48
				// percent.
				if (lastSoundId * 200 / 62 < 200) {
					graphics.fillRect(20, screenHeight - 38, lastSoundId * 200 / 62, 5);
				} else {
					graphics.fillRect(20, screenHeight - 38, 200, 5);
				}

				graphics.setColor(14059336);
				if (lastSoundId * 100 / 62 < 100) {
					graphics.drawString("Việt Hóa By Tran - " + lastSoundId * 100 / 62 + "%", screenWidth >> 1,
							screenHeight - 3 - lineHeight - 40, 17);
				} else {
					graphics.drawString("Đang load 100%", screenWidth >> 1, screenHeight - 3 - lineHeight - 40, 17);
				}

				// 每帧加载一部分资源
				switch (lastSoundId) {
				// Step numbers skip values (3 goes to 5, 16 to 20, and so on), so the bar jumps
				// unevenly; steps 6, 22 and 42 only advance. If a step throws before it sets
				// lastSoundId, the catch leaves the step unchanged and it runs again next frame.
				// Images are loaded only while their field is null, so a rerun keeps images
				// already loaded.
				case 0:
					if (cursorImage2 == null)
						cursorImage2 = ImageLoader.loadImage("/5key_1.mpng");
					if (coinImage == null)
						coinImage = ImageLoader.loadImage("/sanjiao_1.mpng");
					if (keyImage == null)
						keyImage = ImageLoader.loadImage("/youjian_1.mpng");
					if (chestImage == null)
						chestImage = ImageLoader.loadImage("/fire/zuojian_1.mpng");
					if (MathUtil.avatarImage == null)
						MathUtil.avatarImage = ImageLoader.loadImage("/xuetiao-touxiang_1.mpng");
					if (cardImage == null)
						cardImage = ImageLoader.loadImage("/map_07_1.mpng");
					if (frameImage == null)
						frameImage = ImageLoader.loadImage("/map_08_1.mpng");
					if (BattleCanvas.tileImageA == null)
						BattleCanvas.tileImageA = ImageLoader.loadImage("/yingzi_1.mpng");
					lastSoundId = 1;
					break;
				case 1:
					// Preloads slots 0 to 4 again, then loads the dialog corner images that the
					// battleEnded menu at the end of paint draws.
					slotIndex = 0;
					ImageUtil.preloadSlot();
					slotIndex = 1;
					ImageUtil.preloadSlot();
					slotIndex = 2;
					ImageUtil.preloadSlot();
					slotIndex = 3;
					ImageUtil.preloadSlot();
					slotIndex = 4;
					ImageUtil.preloadSlot();
					slotIndex = 0;
					if (MathUtil.dialogCornerA == null)
						MathUtil.dialogCornerA = ImageLoader.loadImage("/duihuajiao_A_1.mpng");
					if (MathUtil.dialogCornerB == null)
						MathUtil.dialogCornerB = ImageLoader.loadImage("/duihuajiao_B_1.mpng");
					lastSoundId = 2;
					break;
				case 2:
					if (BattleCanvas.monsterImage == null)
						BattleCanvas.monsterImage = ImageLoader.loadImage("/fire/select_1.mpng");
					// Equipment and item tables and their strings are stored on the DataTable
					// instance, while skill, magic and effect tables go into static fields.
					DataTable.getInstance().equipData = ImageUtil.loadData("/roledata/zhuangbei.dat");
					DataTable.getInstance().itemData = ImageUtil.loadData("/roledata/daoju.dat");
					DataTable.getInstance().equipStrings = DataTable.loadStrings("/roledata/zhuangbei_string.dat");
					DataTable.getInstance().itemStrings = DataTable.loadStrings("/roledata/daoju_string.dat");
					DataTable.mofaStrings = DataTable.loadStrings("/roledata/RoleMoFa_string.dat");
					DataTable.skillStrings = DataTable.loadStrings("/roledata/RoleSkill_string.dat");
					DataTable.effectData = ImageUtil.loadData("/roledata/xiaoguo.dat");
					lastSoundId = 3;
					break;
				case 3:
					if (BattleCanvas.backdrop == null)
						BattleCanvas.backdrop = ImageLoader.loadImage("/fire/mianyi_1.mpng");
					// This pass preloads slots 0 to 4 but does not set slotIndex back afterwards,
					// so slotIndex stays 4 after this step.
					slotIndex = 0;
					ImageUtil.preloadSlot();
					slotIndex = 1;
					ImageUtil.preloadSlot();
					slotIndex = 2;
					ImageUtil.preloadSlot();
					slotIndex = 3;
					ImageUtil.preloadSlot();
					slotIndex = 4;
					ImageUtil.preloadSlot();
					lastSoundId = 5;
					break;
				case 5:
					if (BattleCanvas.levelMap == null)
						BattleCanvas.levelMap = ImageLoader.loadImage("/fire/xiaoshuzi_1.mpng");
					// Creates the counters array, the effects list and the team loader that
					// gameplay reads later.
					counters = new short[10];
					effects = new Vector<Object>();
					team = new TextLoader();
					lastSoundId = 6;
					break;
				case 6:
					lastSoundId = 7;
					break;
				case 7:
					if (BattleCanvas.portraitImage == null)
						BattleCanvas.portraitImage = ImageLoader.loadImage("/fire/shuzi_2_1.mpng");
					lastSoundId = 8;
					break;
				case 8:
					if (BattleCanvas.backgroundImage2 == null)
						BattleCanvas.backgroundImage2 = ImageLoader.loadImage("/fire/shuxing_bing_1.mpng");
					if (BattleCanvas.fontImage == null)
						BattleCanvas.fontImage = ImageLoader.loadImage("/fire/wenzi_4_1.mpng");
					if (BattleCanvas.bossImage == null)
						BattleCanvas.bossImage = ImageLoader.loadImage("/fire/shuxing_huo_1.mpng");
					if (BattleCanvas.spriteFlagA == null)
						BattleCanvas.spriteFlagA = ImageLoader.loadImage("/fire/shuxing_lei_1.mpng");
					if (BattleCanvas.cursorImage2 == null)
						BattleCanvas.cursorImage2 = ImageLoader.loadImage("/fire/shuxing_wu_1.mpng");
					lastSoundId = 9;
					break;
				case 9:
					if (activeMarkImage == null)
						activeMarkImage = ImageLoader.loadImage("/jihuobiaozhi_1.mpng");
					if (backdropImage == null)
						backdropImage = ImageLoader.loadImage("/xuanzhemobiao_1.mpng");
					if (cursorImage == null)
						cursorImage = ImageLoader.loadImage("/fire/zhandouui1_1.mpng");

					BattleCanvas.initialize();
					BattleCanvas.loadImages();

					lastSoundId = 10;
					break;
				case 10:
					// These two images come out of the /ui.pkg package through loadPackedImage
					// instead of from separate files.
					if (BattleCanvas.groundImage == null)
						BattleCanvas.groundImage = ImageLoader.loadPackedImage("/ui.pkg", "duihao_1.mpng");
					if (BattleCanvas.cloudImage == null)
						BattleCanvas.cloudImage = ImageLoader.loadPackedImage("/ui.pkg", "fanhui_1.mpng");
					lastSoundId = 11;
					break;
				case 11:
					if (BattleCanvas.progressBarSprite == null)
						BattleCanvas.progressBarSprite = ImageLoader.loadImage("/fire/UI016_1.mpng");
					if (BattleCanvas.iconImage == null)
						BattleCanvas.iconImage = ImageLoader.loadImage("/fire/anjian_1.mpng");
					lastSoundId = 12;
					break;
				case 12:
					if (BattleCanvas.bgImageB == null)
						BattleCanvas.bgImageB = ImageLoader.loadImage("/head/huayao_1.mpng");
					if (BattleCanvas.effectImageB == null)
						BattleCanvas.effectImageB = ImageLoader.loadImage("/head/feifei_1.mpng");
					if (BattleCanvas.buttonImage == null)
						BattleCanvas.buttonImage = ImageLoader.loadImage("/head/hama_1.mpng");
					if (BattleCanvas.menuImageA == null)
						BattleCanvas.menuImageA = ImageLoader.loadImage("/fire/UI_Fight_HeadATB_huang_1.mpng");
					if (BattleCanvas.cursorImage3 == null)
						BattleCanvas.cursorImage3 = ImageLoader.loadImage("/fire/UI_Fight_HeadATB_wenhui_1.mpng");
					if (BattleCanvas.panelImage == null)
						BattleCanvas.panelImage = ImageLoader.loadImage("/fire/UI_Fight_HeadATB_xu_1.mpng");
					if (BattleCanvas.frameImage == null)
						BattleCanvas.frameImage = ImageLoader.loadImage("/fire/kuang_1.mpng");
					lastSoundId = 13;
					break;
				case 13:
					if (BattleCanvas.selectImage == null)
						BattleCanvas.selectImage = ImageLoader.loadImage("/fire/jiao_1.mpng");
					if (BattleCanvas.lockImage == null)
						BattleCanvas.lockImage = ImageLoader.loadImage("/fire/jihuo_1.mpng");
					lastSoundId = 14;
					break;
				case 14:
					if (BattleCanvas.healthBar == null)
						BattleCanvas.healthBar = ImageLoader.loadImage("/fire/hpTiaoEnemy_1.mpng");
					if (BattleCanvas.hpBarFill == null)
						BattleCanvas.hpBarFill = ImageLoader.loadImage("/fire/hpTiao_1.mpng");
					if (BattleCanvas.coinImage == null)
						BattleCanvas.coinImage = ImageLoader.loadImage("/fire/mpTiao_1.mpng");
					if (BattleCanvas.arrowImage == null)
						BattleCanvas.arrowImage = ImageLoader.loadImage("/fire/xpTiao_1.mpng");
					if (BattleCanvas.dialogImage == null)
						BattleCanvas.dialogImage = ImageLoader.loadImage("/fire/black30_1.mpng");
					if (BattleCanvas.hitEffectC == null)
						BattleCanvas.hitEffectC = ImageLoader.loadImage("/fire/black50_1.mpng");
					if (BattleCanvas.bgImageA == null)
						BattleCanvas.bgImageA = ImageLoader.loadImage("/fire/white50_1.mpng");
					lastSoundId = 15;
					break;
				case 15:
					BattleCanvas.roleStats = ImageUtil.loadData("/roledata/RoleProperties.dat");
					BattleCanvas.unitStats = ImageUtil.loadData("/roledata/EnemyProperties.dat");
					BattleCanvas.dropTable = ImageUtil.loadData("/roledata/diaobao.dat");
					lastSoundId = 16;
					break;
				case 16:
					DataTable.roleSkill = ImageUtil.loadData("/roledata/RoleSkill.dat");
					DataTable.fashuData = ImageUtil.loadData("/roledata/RoleFashu.dat");
					lastSoundId = 20;
					break;
				case 20:
					// The HUD helper is built from the measured screen and font sizes. State 7
					// calls drawBusyOverlay and drawDialogOverlay on it, so gameplay needs this
					// step to have run.
					hud = new MathUtil(screenWidth, screenHeight, charWidth, lineHeight);
					hud.init();
					lastSoundId = 21;
					break;
				case 21:
					// Each effect pairs an animation set loaded from a .ct file with its frame
					// images, and loadFrames receives the set the frames belong to.
					fontA = AnimationSet.load("/huang.ct");
					haloFrames = AnimationSet.loadFrames(fontA, "/huang_0_1.mpng", 0);
					bubbleAnim = AnimationSet.load("/xu.ct");
					bubbleFrames = AnimationSet.loadFrames(bubbleAnim, "/xu_0_1.mpng", 0);
					lastSoundId = 22;
					break;
				case 22:
					lastSoundId = 28;
					break;
				case 28:
					huiAnim = AnimationSet.load("/hui.ct");
					huiImages = AnimationSet.loadFrames(huiAnim, "/hui_0_1.mpng", 0);
					lastSoundId = 30;
					break;
				case 30:
					wingAnim = AnimationSet.load("/effect_wounded.ct");
					wingFrames = AnimationSet.loadFrames(wingAnim, "/effect_wounded_1.mpng", 0);
					lastSoundId = 32;
					break;
				case 32:
					arrowAnim = AnimationSet.load("/xuanbing.ct");
					boluoFrames = AnimationSet.loadFrames(arrowAnim, "/xuanbing_1.mpng", 0);
					auraAnim = AnimationSet.load("/huayuzhen.ct");
					auraFrames = AnimationSet.loadFrames(auraAnim, "/huayuzhen_1.mpng", 0);
					lastSoundId = 36;
					break;
				case 36:
					bladeAnim = AnimationSet.load("/lei.ct");
					bladeFrames = AnimationSet.loadFrames(bladeAnim, "/lei_1.mpng", 0);
					orbAnim = AnimationSet.load("/yujiandan.ct");
					orbFrames = AnimationSet.loadFrames(orbAnim, "/yujian_1.mpng", 0);
					lastSoundId = 38;
					break;
				case 38:
					hitAnim = AnimationSet.load("/yujianqun.ct");
					// hitAnim reuses orbFrames instead of loading its own, so step 36, which loads
					// orbFrames, must come before this step.
					AnimationSet.bindFrames(hitAnim, orbFrames, null);
					huoEffectAnim = AnimationSet.load("/effect_huo.ct");
					huoEffectFrames = AnimationSet.loadFrames(huoEffectAnim, "/effect_huo_1.mpng", 0);
					lastSoundId = 40;
					break;
				case 40:
					juqiAnim = AnimationSet.load("/juqi.ct");
					juqiImages = AnimationSet.loadFrames(juqiAnim, "/juqi_1.mpng", 0);
					coinAnim = AnimationSet.load("/shuiliao.ct");
					coinFrames = AnimationSet.loadFrames(coinAnim, "/shuiliao_1.mpng", 0);
					lastSoundId = 42;
					break;
				case 42:
					lastSoundId = 44;
					break;
				case 44:
					biantaoAnim = AnimationSet.load("/biantao.ct");
					biantaoImages = AnimationSet.loadFrames(biantaoAnim, "/biantao_1.mpng", 0);
					fireAnim = AnimationSet.load("/huo.ct");
					fireFrames = AnimationSet.loadFrames(fireAnim, "/huo_1.mpng", 0);
					lastSoundId = 48;
					break;
				case 48:
					anqiAnim = AnimationSet.load("/anqi.ct");
					anqiImages = AnimationSet.loadFrames(anqiAnim, "/anqi_1.mpng", 0);
					lastSoundId = 52;
					break;
				case 52:
					animSet = AnimationSet.load("/MapCompass.ct");
					// The compass frames are read from a package with loadPackFrames rather than
					// from a single image file.
					animFrames = AnimationSet.loadPackFrames(animSet, "/MapCompass.pkg", "f");
					boneAnim = AnimationSet.load("/boluodawang.ct");
					attackFrames = AnimationSet.loadFrames(boneAnim, "/boluodawang_0_1.mpng", 0);
					skillBingAnim = AnimationSet.load("/skillbing.ct");
					skillBingImages = AnimationSet.loadFrames(skillBingAnim, "/skillbing_1_1.mpng", 0);
					lastSoundId = 56;
					break;
				case 56:
					defaultSheet = AnimationSet.load("/YD1.ct");
					iconImages = AnimationSet.loadFrames(defaultSheet, "/guaiwu_0_1.mpng", 0);// 怪物
					birdSpriteSheet = AnimationSet.load("/effect_biaoqing.ct");
					bloodFrames = AnimationSet.loadFrames(birdSpriteSheet, "/biaoqing_0_1.mpng", 0);
					lastSoundId = 60;
					break;
				case 60:
					starAnim = AnimationSet.load("/xing.ct");
					arrowFrames = AnimationSet.loadFrames(starAnim, "/xing_0_1.mpng", 0);
					lastSoundId = (short) 62;
					break;
				default:
					break;
				}

				// After the last step sets 62, memory is collected, the step counter and menu
				// cursor are reset, and the title screen state 6 takes over. The counter is 0
				// again for any later loader run.
				if (lastSoundId == 62) {
					System.gc();
					lastSoundId = 0;
					menuCursor = 0;
					setState((byte) 6);
				}
				// Discards any keys pressed during loading so they do not carry into the next
				// screen.
				clearKeys();
			} catch (Exception e) {
				// A failed step is printed but does not leave the loader state.
				e.printStackTrace();
			}
			break;
		case 23:
			drawMenuPanel(graphics);
			break;
		case 24:
			drawTextBox(graphics, tipStrings, 0, 20, screenWidth, screenHeight - 40, (byte) 6);
			break;
		case 25:
			drawTextList(graphics, dataLines, 60, (byte) 26);
			break;
		case 26:
			drawTextPage(graphics);
			break;
		// Polls fadeLevel every frame: 0 shows a waiting message, 1 goes to state 28 and any other
		// value goes to state 29.
		case 27:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			if (fadeLevel == 0) {
				graphics.drawString("\u6570\u636e\u4e0a\u4f20\u4e2d", 120, 100, 17);
			} else if (fadeLevel == 1) {
				setState((byte) 28);
			} else {
				setState((byte) 29);
			}
			break;
		case 28:
			drawUploadScreen(graphics);
			break;
		case 29:
			drawResultScreen(graphics);
			break;
		case 30:
			drawLoading(graphics);
			break;
		case 31:
			drawRecordId(graphics);
			break;
		// 输入id总体画面
		case 32:
			// ID entry screen: a 4 x 10 grid of cells where the selected cell index is column +
			// row * 10.
			MathUtil.drawBackdrop(graphics);
			MathUtil.drawPanel(graphics, 14, screenHeight / 4 - 5, screenWidth - 29, 30);
			MathUtil.drawPanel(graphics, 4, (screenHeight >> 1) - 5, screenWidth - 9, 96);
			graphics.setColor(16767884);
			graphics.drawString("\u8bf7\u8f93\u5165\u4e0a\u90e8\u8bb0\u5f55ID\u53f7", screenWidth >> 1, 40, 17);
			graphics.setColor(0);
			// While fewer than 10 characters are typed, a caret blinks after the ID; a full ID is
			// shown without it.
			if (idBuffer.length() < 10) {
				if (frameCount % 4 != 0) {
					graphics.drawString("ID: " + idBuffer + "_", 40, screenHeight / 4, 0);
				} else {
					graphics.drawString("ID: " + idBuffer, 40, screenHeight / 4, 0);
				}
			} else {
				graphics.drawString("ID: " + idBuffer, 40, screenHeight / 4, 0);
			}
			drawKeypad(graphics);
			// The selector sits at x = 20 + column * counter and y = half the screen height + row
			// * cellSpacing - 8. For example, column 3 and row 1 with counter 20 and cellSpacing
			// 24 put it at (80, half + 16).
			graphics.drawImage(MathUtil.selectorImage, 20 + choiceCount * counter, (screenHeight >> 1) + currentChoice * cellSpacing - 8, 0);
			// Left wraps across rows. From column 0 of row 0 it goes to column 9 of row 3, which
			// then shifts to 8 because row 3 has no cells at columns 1 and 9.
			if (consumeKeyAndClear(10) || consumeKeyAndClear(4)) {
				choiceCount--;
				if (currentChoice == 3 && (choiceCount == 1 || choiceCount == 9)) {
					choiceCount--;
				}

				if (choiceCount < 0) {
					choiceCount = 9;
					currentChoice--;
					if (currentChoice < 0) {
						currentChoice = 3;
					}
					if (currentChoice == 3 && (choiceCount == 1 || choiceCount == 9)) {
						choiceCount--;
					}
				}
			}
			// Right from row 3, column 8 skips 9, overflows to 10 and wraps to column 0 of the
			// next row, which is row 0.
			if (consumeKeyAndClear(12) || consumeKeyAndClear(6)) {
				choiceCount++;
				if (currentChoice == 3 && (choiceCount == 1 || choiceCount == 9)) {
					choiceCount++;
				}

				if (choiceCount > 9) {
					choiceCount = 0;
					currentChoice++;
					if (currentChoice > 3) {
						currentChoice = 0;
					}
					if (currentChoice == 3 && (choiceCount == 1 || choiceCount == 9)) {
						choiceCount--;
					}
				}
			}
			// Moving up or down into row 3 at column 1 or 9 shifts the selection left, to 0 or 8.
			if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {
				currentChoice--;
				if (currentChoice < 0) {
					currentChoice = 3;
				}
				if (currentChoice == 3 && (choiceCount == 1 || choiceCount == 9)) {
					choiceCount--;
				}
			}
			if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {
				currentChoice++;
				if (currentChoice > 3) {
					currentChoice = 0;
				}
				if (currentChoice == 3 && (choiceCount == 1 || choiceCount == 9)) {
					choiceCount--;
				}
			}
			if (isConfirmPressed() || consumeKeyAndClear(17)) {
				// Cell 30 deletes the last character, cell 38 submits, and any other cell appends
				// hexDigits at its index while fewer than 10 characters are held.
				if (choiceCount + currentChoice * 10 == 30) {
					if (idBuffer != null && idBuffer.length() > 0) {
						idBuffer.deleteCharAt(idBuffer.length() - 1);
					}
				} else if (choiceCount + currentChoice * 10 == 38) {
					// Submitting needs exactly 10 characters. This break leaves the switch, so the
					// key 18 check below is skipped for this frame.
					if (idBuffer.length() < 10) {
						break;
					}
					// fadeLevel is cleared before the session starts, so state 33 begins with its
					// waiting text; the typed ID is stored in Session.recordId as a String.
					fadeLevel = 0;
					Session.recordId = idBuffer + "";
					session = new Session();
					session.start();
					setState((byte) 33);
				} else if (idBuffer.length() < 10) {
					idBuffer.append((hexDigits[choiceCount + currentChoice * 10]));
				}
			}
			// Key 18 returns to state 31.
			if (consumeKeyAndClear(18)) {
				setState((byte) 31);
			}
			break;
		// 载入数据
		case 33:
			// Same polling as state 27: value 1 sets debugMode and goes to state 34, and any other
			// non-zero value clears debugMode and goes to state 35.
			MathUtil.drawBackdrop(graphics);
			if (fadeLevel == 0) {
				graphics.setColor(16767884);
				graphics.drawString("\u6570\u636e\u4e0b\u8f7d\u4e2d\u2026\u2026", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
			} else if (fadeLevel == 1) {
				debugMode = true;
				setState((byte) 34);
			} else {
				debugMode = false;
				setState((byte) 35);
			}
			break;
		case 34:
			drawDownload(graphics);
			break;
		case 35:
			drawEndScreen(graphics);
			break;
		// States 50 to 53 hand their drawing to StartupScreens.
		case 50:
			StartupScreens.getInstance().drawSplash(graphics);
			break;
		case 51:
			StartupScreens.getInstance().drawLogo(graphics);
			break;
		case 52:
			StartupScreens.getInstance().drawExitMenu(graphics);
			break;
		case 53:
			StartupScreens.getInstance().drawExitPrompt(graphics);
			break;
		default:
			break;
		}

		// When both are set, the overlay dialog is drawn instead of the battleEnded menu.
		if (drawingOverlay) {
			drawDialogPanel(graphics);
			return;
		}
		if (battleEnded) {
			int texOffset;
			int row;

			Graphics g = graphics;

			// 遮罩
			for (texOffset = 0; texOffset < 13; texOffset++) {
				// Covers the screen with a 13 x 17 grid of 19-pixel tiles of
				// BattleCanvas.hitEffectC, which is 247 x 323 pixels in total, before the menu box
				// is drawn.
				for (row = 0; row < 17; row++) {
					graphics.drawImage(BattleCanvas.hitEffectC, texOffset * 19, row * 19, 0);
				}
			}

			int yBase;
			int width;
			int height;

			// The box is six characters wide and three lines plus 20 pixels tall, centred on
			// screen. For example, charWidth 12 and lineHeight 16 on a 240 x 320 screen give a 72
			// x 68 box at (84, 126).
			width = charWidth * 6;
			height = lineHeight * 3 + 10 + 10;
			int x = (screenWidth - width) / 2;
			int y = (screenHeight - height) / 2;

			// 外框
			g.setClip(x, y, width, height);
			// Four nested fills, each clipped to its own rectangle and inset by one to four
			// pixels, build the frame layers from the outside in.
			g.setColor(10975288);
			g.fillRect(x, y, width, height);

			// 内框
			g.setClip(x + 1, y + 1, width - 2, height - 2);
			g.setColor(16767884);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);

			// 内框
			g.setClip(x + 2, y + 3, width - 4, height - 5);
			g.setColor(2);
			g.fillRect(x + 2, y + 3, width - 4, height - 5);

			g.setClip(x + 3, y + 4, width - 6, height - 7);
			g.setColor(5061169);
			g.fillRect(x + 3, y + 4, width - 6, height - 7);

			g.setClip(0, 0, screenWidth, screenHeight);
			// dialogCornerA goes on the top-left corner and dialogCornerB, anchored bottom-left,
			// on the bottom-left corner; the right-hand corners are drawn through drawClippedImage
			// with ImageUtil.anchorFlags.
			g.drawImage(MathUtil.dialogCornerA, x, y, 0);
			g.drawImage(MathUtil.dialogCornerB, x, y + height, 36);

			ImageUtil.drawClippedImage(g, MathUtil.dialogCornerA, 0, 0, MathUtil.dialogCornerA.getWidth(),
					MathUtil.dialogCornerB.getHeight(), x + width - MathUtil.dialogCornerA.getWidth(), y,
					ImageUtil.anchorFlags);
			ImageUtil.drawClippedImage(g, MathUtil.dialogCornerB, 0, 0, MathUtil.dialogCornerB.getWidth(),
					MathUtil.dialogCornerB.getHeight(), x + width - MathUtil.dialogCornerB.getWidth(),
					y + height - MathUtil.dialogCornerB.getHeight(), ImageUtil.anchorFlags);

			// The clip is reset to the whole screen so the menu text and corner icons are not cut
			// off by the last frame clip.
			g.setClip(0, 0, screenWidth, screenHeight);

			yBase = y;
			// The three rows are spaced one lineHeight apart, starting 10 pixels below the top of
			// the box.
			String[] menuItems = { "Tiếp tục", "Trợ giúp", "Menu chính" };

			g.setColor(10916732);
			g.drawString(menuItems[0], screenWidth >> 1, yBase + 10, 17);
			g.drawString(menuItems[1], screenWidth >> 1, yBase + 10 + lineHeight, 17);
			g.drawString(menuItems[2], screenWidth >> 1, yBase + 10 + (lineHeight << 1), 17);

			// The entry at menuCursor is drawn again in the highlight colour over its normal text.
			g.setColor(13359316);
			g.drawString(menuItems[menuCursor], screenWidth >> 1, yBase + 10 + lineHeight * menuCursor, 17);
			// The corner images are drawn last so they sit above the dimming layer.
			graphics.drawImage(MathUtil.cornerLeftImage, 0, screenHeight - MathUtil.cornerLeftImage.getHeight(), 0);
			graphics.drawImage(MathUtil.cornerRightImage, screenWidth - MathUtil.cornerRightImage.getWidth(),
					screenHeight - MathUtil.cornerRightImage.getHeight(), 0);
		}

	}
}
