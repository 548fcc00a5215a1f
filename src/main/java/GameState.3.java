/*
 * Drives one fixed-rate game tick on a MIDP Canvas: it reads keys, updates the world for the
 * current mode, then repaints and sleeps so that each tick lasts at least 80 ms. Input goes to the
 * first open layer in order: the help overlay, then the battle-end menu, then, while active is
 * false and state is 7, world play. World play dispatches on actionMode to BattleCanvas steps, or
 * else walks enemy units and allies along their routes, advances trigger scripts in animations and
 * checks mapGrid portals. Most shared state is static (actors, activeActor, actionMode, busy,
 * battleEnded), so other classes drive this loop by setting those fields between ticks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
	/**
	 * Static handle to the running canvas; the enemy chase code reaches inputHandler.findPath
	 * through it rather than through this.
	 */
	public static GameState instance = null;

	private long frameTime = 0;

	/**
	 * run keeps looping only while this field refers to the thread executing it, so assigning
	 * another thread or null ends the loop after the current tick.
	 */
	private Thread gameThread = null;

	/**
	 * Only the value 7 gets per-tick work in run; portal hits change it through setState(9), which
	 * stops world updates until it is set back to 7.
	 */
	private static byte state = 0;

	public static short cameraX = 0;

	/**
	 * Indexed from fixedCount-1 down to 0 for updates; the script visibility check instead
	 * searches the whole array by state and slot.
	 */
	public Layer[] fixedSprites = null;
	private Unit[] actorList = null;
	public NpcSprite[] allies = null;
	/**
	 * The party; activeActor is the member under player control and must be one of these for party
	 * switching to find its successor.
	 */
	public static Flags[] actors = null;
	public static Flags activeActor = null;
	private short fixedCount = 0;
	private short dynamicCount = 0;
	public short allyCount = 0;
	private Animation[] animations = null;
	/**
	 * Script counters: the gate row of each animation script and the counter-range conditions
	 * index into this array, and counters[0] must be below 38 for key 18 to start the busy
	 * sequence.
	 */
	public short[] counters = null;
	public short currentIndex = 0;
	private short auxCount = 0;
	/**
	 * Set when a script fires; while true, world play only re-sorts drawables, so movement,
	 * scripts and portals are frozen until other code clears it.
	 */
	public boolean byteReady = false;
	/**
	 * Widens the next script pass to the animations from auxCount up to the end, and blocks
	 * portals for that tick; run clears it at the end of every world tick, so it lasts a single
	 * pass.
	 */
	public boolean isRunning = false;
	/**
	 * Each row describes a portal: three entry tiles as tileY/tileX pairs at columns 0-5, a camera
	 * value at 6, a destination tile at 7 and 8, a facing at 9 and a cooldown at 10 that must
	 * reach 0 before the row can fire.
	 */
	public short[][] mapGrid = null;
	public Graphics graphics = null;
	public InputState inputHandler = new InputState();
	/**
	 * Nonzero values hand the tick to a battle step (5, 6 or 9) instead of world play; the chase
	 * code sets it to 1 when an enemy touches the active actor.
	 */
	public static short actionMode = 0;
	public static boolean busy = false;
	public static boolean dialogOpen = false;
	public static boolean battleEnded = false;
	public static boolean hideHud = false;
	/**
	 * While true, the direction keys pan the TileMap camera and the rest of world play is skipped.
	 */
	private boolean commandMode = false;
	public static int bannerX = 0;
	public static int frameTick2 = 0;
	public MathUtil hud = null;
	/**
	 * Index in actorList of the enemy that set actionMode to 1 in the current tick; it stays -1
	 * until an enemy does so.
	 */
	public static int selectedIndex = -1;
	public boolean active = false;
	public boolean battleStarted = false;
	byte  menuCursor = 0;
	public int cursorX,cursorY;
	public static AnimationSet explosionAnim;
	public static Image attackFrames[];
	public static Image digitImages[] ;
	public static AnimationSet birdSpriteSheet;
	public static Image bloodFrames[];
	public static Image bossFrames[];
	public static AnimationSet beamAnim;
	public static Image deathFrames[];
	public static AnimationSet hitAnim;
	public static AnimationSet biantaoAnim;
	public static AnimationSet effectAnim;
	public static Image effectImages[];
	public static AnimationSet boneAnim;
	public static AnimationSet needsRedraw;
	public static Image bannerFrames[];
	public static Image buttonImages2[];
	public static AnimationSet hamaImages;
	public static Image cursorImages[];
	public static Image effectFrames[];
	public static Image altarFrames[];
	
	private byte[] saveData;
	private short frameTick=0;
	private boolean drawingOverlay=false;
	private byte animState=0;
	private Image backBuffer=null;
	private Image backgroundImage2=null;
	private int listOffset=0;
	private String []menuItems=null;
	private String []controlTexts=null;
	private int visibleRows=0;
	private String []helpLines=null;
	private String []endingTexts=null;
	private int pageIndex=0;
	private int frameDelay=0;
	private int fadeTimer=0;
	private String []creditsLines=null;
	private boolean isDialog=false;
	private int cellSpacing=0;
	private int counter=0;

	// Key codes passed to consumeKey/consumeKeyAndClear are the game's own codes.
	public final void run() {
		// Each pass is one tick; the time taken at its start is used at the end to work out how
		// long to sleep.
		while (this.gameThread == Thread.currentThread()) {
			GameState lz = null;
			Unit an = null;
			long now = BattleCanvas.currentTime();
			// dropCount counts down one per tick to 0, and enemies can only start an encounter
			// once it has reached 0.
			if (BattleCanvas.dropCount > 0)
				BattleCanvas.dropCount--;
			// Wraps at 10000 so that the counter stays small; it counts ticks across every mode,
			// including paused ones.
			if (++bannerX >= 10000)
				bannerX = 0;
			lz = this;
			if (drawingOverlay) {
				lz = this;
				// Codes 10 and 4 are treated as the same key; the page index animState steps back,
				// wrapping from 0 to 2, and the scroll position restarts at the top of the new
				// page.
				if (consumeKeyAndClear(10)||consumeKeyAndClear(4)) {
					lz.listOffset = 0;
					lz.animState--;
					if (lz.animState < 0)
						lz.animState = 2;
				}
				// Steps the page forward with a wrap from 2 back to 0, so the overlay always shows
				// one of three pages.
				if (consumeKeyAndClear(12)||consumeKeyAndClear(6)) {
					lz.listOffset = 0;
					lz.animState++;
					if (lz.animState > 2)
						lz.animState = 0;
				}
				// Scrolls up by one row, never above row 0.
				if (consumeKeyAndClear(11)||consumeKeyAndClear(2)) {
					lz.listOffset--;
					if (lz.listOffset < 0)
						lz.listOffset = 0;
				}
				// Scrolls down by one row; the limit is set so the last page of visibleRows rows
				// still fills the view.
				if (consumeKeyAndClear(13)||consumeKeyAndClear(8)) {
					lz.listOffset++;
					if (lz.listOffset > lz.controlTexts.length - lz.visibleRows)
						lz.listOffset = lz.controlTexts.length - lz.visibleRows;
				}

				// Closing the overlay resets its page and scroll position and leaves the
				// battle-end menu cursor on entry 1.
				if (consumeKeyAndClear(18)) {
					lz.drawingOverlay = false;
					lz.animState = 0;
					lz.menuCursor=1;
					lz.listOffset = 0;
				}
			} 
			else if (battleEnded) {
				lz = this;
				// Confirm applies the highlighted entry through updateState; code 18 instead
				// forces entry 0 before applying it, and each handled key clears the buffered keys
				// so a single press counts once.
				if(consumeKeyAndClear(17)||isConfirmPressed())
				{
					lz.updateState();
					clearKeys();
				}
				else if(consumeKeyAndClear(18))
				{
					lz.menuCursor = 0;
					lz.updateState();
					clearKeys();
				}
				else if(consumeKeyAndClear(11)||consumeKeyAndClear(2))
				{
					// The menu has three entries, 0 to 2, and the cursor wraps at both ends.
					lz.menuCursor--;
					if(lz.menuCursor<0)
						lz.menuCursor=2;
					clearKeys();
				}
				else if(consumeKeyAndClear(13)||consumeKeyAndClear(8))
				{
					lz.menuCursor++;
					if(lz.menuCursor>2)
						lz.menuCursor=0;
					clearKeys();
				}
			} 
			else if (!active) {
				// Only state 7 runs world logic; in every other state the tick still repaints and
				// sleeps.
				switch (state) {

				// isDialog blocks all world play while it is set.
				case 7: {
					if (!isDialog) {
						if (actionMode > 0) {
							switch (actionMode) {
							// averageLevel at -1 marks that it has not been computed yet, so the
							// average and the saved display stats are worked out only once per
							// battle rather than on every tick.
							case 6: {
								if (BattleCanvas.getInstance().averageLevel == -1) {

									BattleCanvas.getInstance().computeAverageLevel();
									BattleCanvas.getInstance().saveDisplayStats();

								}
								break;
							}
							// Battle tick: every party member gets battleTick, then each active
							// unit's stun, hit and cast timers and its skill cooldowns drop by one
							// and stop at 0, before BattleCanvas.updateState runs for the tick.
							case 5: {
								int cl = 0, cl2 = 0;
								for (cl = 0; cl < actors.length; cl++)
									actors[cl].battleTick();
								for (cl = 0; cl < BattleCanvas.units2.length; cl++) {
									if ((an = BattleCanvas.units2[cl]).active) {
										if (an.stunTimer > 0)
											an.stunTimer--;
										if (an.hitTimer > 0)
											an.hitTimer--;
										if (an.castTimer > 0)
											an.castTimer--;
										for (cl2 = 0; cl2 < an.skillCooldowns.length; cl2++)
											if (an.skillCooldowns[cl2] > 0)
												an.skillCooldowns[cl2]--;
										switch (an.getMode()) {
										// A ready unit in mode 7 moves to mode 4; a status value
										// of -1 is turned into 0 first, so mode 4 never starts
										// with that value at -1.
										case 7: {
											if (an.ready) {
												if (an.statusValues[Entity.STATE_6] == -1)
													an.statusValues[Entity.STATE_6] = 0;
												an.setMode((byte) 4);
											}
											break;
										}
										// A ready unit in mode 13 is dropped from later battle
										// ticks by clearing active.
										case 13: {
											if (an.ready)
												an.active = false;
											break;
										}
										default:
											break;
										}
									}
								}
								BattleCanvas.getInstance().updateState();
								break;
							}
							case 9: {
								BattleCanvas.getInstance().updateStage();
								break;
							}
							default: {
							}
							}
						} 
						else if (dialogOpen) {
							// While a dialog is open the HUD handles the tick and nothing in the
							// world moves.
							hud.refresh();
						} 
						else {
							// Key 18 starts the busy sequence only when no sequence, camera
							// panning or fired script is in progress and counters[0] is below 38;
							// it resets the HUD timer, plays sound 99 and puts every party member
							// into mode 4.
							if (!busy && !commandMode && !byteReady && state==7 &&counters[0]<(38)&&consumeKeyAndClear(18)) {
								busy = true;
								hud.timer = 0;
								MathUtil.playSound((byte) 99);
								short cl2 = 0;
								for (cl2 = 0; cl2 < actors.length; cl2++) {
									actors[cl2].setMode((byte) 4);
									actors[cl2].pickAnimation();
								}
							}
							// Once busy, the HUD renders every tick and world play stays suspended
							// until other code clears busy.
							if (busy) {
								hud.render();
							} 
							else {
								lz = this;
								// Code 17 opens the battle-end menu at entry 0 unless hideHud is
								// set.
								if(consumeKeyAndClear(17)&&!hideHud)
								{
									lz.menuCursor=0;
									battleEnded = true;
									clearKeys();
								}
								else 
								{
									if(lz.commandMode)
									{
										// Each press of these codes pans the camera 13 units; the
										// axis and sign follow the same key pairs the overlay
										// uses.
										if(consumeKey(11)||consumeKey(2))TileMap.getInstance().moveCamera(0, -13);
										else if(consumeKey(13)||consumeKey(8))TileMap.getInstance().moveCamera(0, 13);
										else if(consumeKey(10)||consumeKey(4))TileMap.getInstance().moveCamera(-13, 0);
										else if(consumeKey(12)||consumeKey(6))TileMap.getInstance().moveCamera(13, 0);
										else if(consumeKeyAndClear(18)||consumeKeyAndClear(16)||isConfirmPressed())
										{
											lz.commandMode=false;
											clearKeys();
										}
										
									}
									else
									{
										// A fired script freezes the world: the tick only keeps
										// the draw order up to date.
										if (lz.byteReady) {
											lz.sortDrawables();
										} 
										else {
											// Enemies are scanned from the last index down, and
											// the scan stops as soon as one of them starts an
											// encounter, so at most one enemy can trigger it per
											// tick.
											if (lz.dynamicCount > 0) {
												for (int cl2 = lz.dynamicCount
														- 1; cl2 >= 0; cl2--) {
													Unit an2 = null;
													// Only units flagged blocked and in mode 1 move or
													// react.
													if ((an2 = lz.actorList[cl2]).blocked) {
														switch (an2.getMode()) {
														case 1: {
															Unit an3 = an2;
															
															// turnSlot is a per-unit delay; the unit checks the
															// player's distance only when it is already 0, so
															// after a reset it waits 30 ticks.
															if(an3.turnSlot>0)an3.turnSlot--;
															else
															{
																// An encounter needs the unit within 24 px
																// horizontally and 14 px vertically of the active
																// actor and no drop delay left; otherwise, within 50
																// px on both axes, a unit that is not already
																// chasing or returning starts chasing with a new
																// step count.
																int posX=activeActor.posX,posY=activeActor.posY;
																if (Math.abs(posX - an3.posX) <= 24
																		&& Math.abs((posY) - (an3.posY)) <= 14 && BattleCanvas.dropCount==0) {
																	an3
																			.setMode((byte) 100);
																	actionMode = 1;
																} 
																else if(an3.routeMode!=4&&an3.routeMode!=3&&Math.abs(posX-an3.posX)<=50&&Math.abs(posY-an3.posY)<=50)
																{
																	an3.routeMode=3;
																	an3.stepCount=0;
																	an3.pickAnimation();
																}
															}
															// If getMode no longer reports 1 (for example after
															// the encounter switch to mode 100), the unit gets
															// turnSlot 30 and mode 1 back and skips movement for
															// this tick.
															if(an3.getMode()!=1)
															{
																an3.turnSlot=30;
																an3.setMode((byte) 1);
																break;
															}
															// routeMode is the patrol cycle: 1 waits, 2 walks
															// straight to a route point, 3 chases the active
															// actor along a path, 4 walks back along a path to
															// the route point.
															switch(an3.routeMode)
															{
																case 1:
																{
																	// After 3 waiting ticks the unit picks one of its
																	// three route points at random and starts walking;
																	// it only picks a new animation when the chosen slot
																	// changed.
																	an3.waitCount++;
																	if(an3.waitCount>=3)
																	{
																		an3.waitCount=0;
																		an3.routeMode=2;
																		byte cf1 = an3.pathSlot;
																		an3.pathSlot=(byte) (ImageUtil.nextRandom()%3);
																		if(cf1!=an3.pathSlot)
																		{
																			an3.pickAnimation();
																		}
																	}
																	break;
																}
																case 2:
																{
																	// Reaching the route point exactly ends the walk;
																	// this exact test relies on the one-pixel snap
																	// further down, because truncated steps can stop
																	// just short of the target.
																	if(an3.posX==an3.route[an3.pathSlot][0]&&an3.posY==an3.route[an3.pathSlot][1])
																	{
																		an3.routeMode=1;
																		an3.waitCount=0;
																		an3.pickAnimation();
																	}
																	else
																	{
																		// The step length is the remaining distance capped
																		// at tileScale[tableRow][0], so the unit never
																		// overshoots; MathTable.angle takes the y difference
																		// first, and each trig value is multiplied by that
																		// length and divided by 4096.
																		int distance=(int) MathTable.sqrt((an3.route[an3.pathSlot][0]-an3.posX)*(an3.route[an3.pathSlot][0]-an3.posX)+(an3.route[an3.pathSlot][1]-an3.posY)*(an3.route[an3.pathSlot][1]-an3.posY));
																		if(distance>Entity.tileScale[an3.tableRow][0])	distance=Entity.tileScale[an3.tableRow][0];	
																		int rad=MathTable.angle(an3.route[an3.pathSlot][1]-an3.posY, an3.route[an3.pathSlot][0]-an3.posX);
																		int movx=distance*MathTable.cos(rad*25736/360)/4096;
																		// The y step takes the opposite sign of the sine
																		// term, unlike the x step.
																		int movy=-distance*MathTable.sin(rad*25736/360)/4096;
																		byte cf1=an3.dir;
																		// steerToward may change the facing, and the
																		// animation is replaced only when it actually did.
																		an3.steerToward(movx, movy);
																		if(cf1!=an3.dir)
																		{
																			an3.pickAnimation();
																		}
																		an3.moveStep((short)movx, (short) movy);
																		// Within one pixel on both axes the position snaps
																		// onto the target so the equality test above can
																		// succeed; for example 99,50 against a target of
																		// 100,50 becomes 100,50.
																		if(Math.abs(an3.posX-an3.route[an3.pathSlot][0])<=1&&Math.abs(an3.posY-an3.route[an3.pathSlot][1])<=1)
																		{
																			an3.posX=an3.route[an3.pathSlot][0];
																			an3.posY=an3.route[an3.pathSlot][1];
																		}
																		// Keeps the unit's tile coordinates in step with its
																		// new pixel position, which later path searches and
																		// checks read.
																		an3.syncTile();
																	}
																	break;
																}
																case 3:
																{
																	// A chase lasts 50 steps and then the unit switches
																	// to returning to its route point (mode 4) with a
																	// fresh step count.
																	if(an3.stepCount>=50)
																	{
																		an3.stepCount=0;
																		an3.routeMode=4;
																	}
																	else
																	{
																		// The path to the active actor is re-planned every
																		// 10 steps, and also when the current path has been
																		// walked to its end, so the chase follows a moving
																		// target.
																		if(an3.stepCount%10==0||an3.pathIndex>=an3.pathTable.length)
																		{
																			an3.pathTable=instance.inputHandler.findPath(an3.tileX, an3.tileY,activeActor.tileX, activeActor.tileY);
																			an3.pathIndex=0;
																		}
																			an3.stepCount++;
																		// An empty path means no route was found; the unit
																		// stays in place but keeps counting steps, so it
																		// still gives up after 50.
																		if(an3.pathTable.length==0)
																		{
																			an3.pathIndex=0;
																		}
																		else
																		{
																			// Path nodes are tile coordinates; times 24 plus 12
																			// aims at the centre of a 24-pixel tile, so tile 3,5
																			// becomes pixel 84,132.
																			int nextX=an3.pathTable[an3.pathIndex][0]*24+12;
																			int nextY=an3.pathTable[an3.pathIndex][1]*24+12;
																			int distance=(int) MathTable.sqrt((nextX-an3.posX)*(nextX-an3.posX)+(nextY-an3.posY)*(nextY-an3.posY));
																			if(distance>Entity.tileScale[an3.tableRow][0])	distance=Entity.tileScale[an3.tableRow][0];	
																			int rad=MathTable.angle(nextY-an3.posY, nextX-an3.posX);
																			int movx=distance*MathTable.cos(rad*25736/360)/4096;
																			int movy=-distance*MathTable.sin(rad*25736/360)/4096;
																			byte cf1=an3.dir;
																			an3.steerToward(movx, movy);
																			if(cf1!=an3.dir)
																			{
																				an3.pickAnimation();
																			}
																			an3.moveStep((short)movx, (short) movy);
																			// Landing on a node moves the unit on to the next
																			// one; running past the end triggers a re-plan at
																			// the next tick.
																			if(Math.abs(an3.posX-nextX)<=1&&Math.abs(an3.posY-nextY)<=1)
																			{
																				an3.posX=nextX;
																				an3.posY=nextY;
																				an3.pathIndex+=1;
																			}
																			an3.syncTile();
																		}
																	}
																	break;
																}
																case 4:
																{
																	// The return path is planned only once, when
																	// stepCount is 0; stepCount then goes to 1 so later
																	// ticks follow the stored path.
																	if(an3.stepCount==0)
																	{
																		an3.stepCount++;
																		InputState finder=instance.inputHandler;
																		int fromX=an3.tileX;
																		int fromY=an3.tileY;
																		TileMap.getInstance();
																		// The route point is given in pixels, so it goes
																		// through pixelToTile for x and pixelToCell for y
																		// before the path search.
																		int targetX=TileMap.pixelToTile(an3.route[an3.pathSlot][0]);
																		TileMap.getInstance();
																		an3.pathTable=finder.findPath(fromX, fromY,targetX, TileMap.pixelToCell(an3.route[an3.pathSlot][1]));
																		an3.pathIndex=0;
																	}
																	// No route home resets stepCount to 0, so the path
																	// search runs again on the next tick.
																	if(an3.pathTable.length==0)
																	{
																		an3.pathIndex=0;
																		an3.stepCount=0;
																	}
																	else
																	{
																		int nextX=an3.pathTable[an3.pathIndex][0]*24+12;
																		int nextY=an3.pathTable[an3.pathIndex][1]*24+12;
																		int distance=(int) MathTable.sqrt((nextX-an3.posX)*(nextX-an3.posX)+(nextY-an3.posY)*(nextY-an3.posY));
																		if(distance>Entity.tileScale[an3.tableRow][0])	distance=Entity.tileScale[an3.tableRow][0];	
																		int rad=MathTable.angle(nextY-an3.posY, nextX-an3.posX);
																		int movx=distance*MathTable.cos(rad*25736/360)/4096;
																		int movy=-distance*MathTable.sin(rad*25736/360)/4096;
																		byte cf1=an3.dir;
																		an3.steerToward(movx, movy);
																		if(cf1!=an3.dir)
																		{
																			an3.pickAnimation();
																		}
																		an3.moveStep((short)movx, (short) movy);
																		if(Math.abs(an3.posX-nextX)<=1&&Math.abs(an3.posY-nextY)<=1)
																		{
																			an3.posX=nextX;
																			an3.posY=nextY;
																			an3.pathIndex+=1;
																			// Reaching the last node ends the return, and the
																			// unit goes back to waiting at its route point (mode
																			// 1).
																			if(an3.pathIndex>=an3.pathTable.length)
																			{
																				an3.pathIndex=0;
																				an3.stepCount=0;
																				an3.routeMode=1;
																				an3.waitCount=0;
																				an3.pickAnimation();
																			}
																		}
																		an3.syncTile();
																	}
																	break;
																}
																default:
																	break;
															}
															
															break;
														}
														default:
															break;
														}
													}
													// The encounter hands the tick to battle setup:
													// selectedIndex records which unit triggered it, and
													// the remaining enemies are not processed.
													if(actionMode==1)
													{
														selectedIndex=cl2;

														break;
													}
												}
											}
											// Allies patrol between two waypoints and, unlike
											// enemies, never chase or start encounters.
											if (lz.allyCount > 0) {
												for (int cl2 = lz.allyCount
														- 1; cl2 >= 0; cl2--) {
													NpcSprite an2 = null;
													if ((an2 = lz.allies[cl2]).blocked) {
														switch (an2.getMode()) {
														case 1: {
															NpcSprite an3 = an2;
															switch(an3.routeMode)
															{
																case 1:
																{
																	an3.waitCount++;
																	if(an3.waitCount>=3)
																	{
																		an3.waitCount=0;
																		an3.routeMode=2;
																		byte cf1 = an3.moveRange;
																		// After 3 waiting ticks the ally picks waypoint 0 or
																		// 1 at random; the animation only changes when the
																		// choice differs from the previous one.
																		an3.moveRange=(byte) (ImageUtil.nextRandom()%2);
																		if(cf1!=an3.moveRange)
																		{
																			an3.pickAnimation();
																		}
																	}
																	break;
																}
																case 2:
																{
																	if(an3.posX==an3.waypoints[an3.moveRange][0]&&an3.posY==an3.waypoints[an3.moveRange][1])
																	{
																		an3.routeMode=1;
																		an3.waitCount=0;
																		an3.pickAnimation();
																	}
																	else
																	{
																		int distance=(int) MathTable.sqrt((an3.waypoints[an3.moveRange][0]-an3.posX)*(an3.waypoints[an3.moveRange][0]-an3.posX)+(an3.waypoints[an3.moveRange][1]-an3.posY)*(an3.waypoints[an3.moveRange][1]-an3.posY));
																		if(distance>Entity.tileScale[an3.tableRow][0])	distance=Entity.tileScale[an3.tableRow][0];	
																		int rad=MathTable.angle(an3.waypoints[an3.moveRange][1]-an3.posY, an3.waypoints[an3.moveRange][0]-an3.posX);
																		int movx=distance*MathTable.cos(rad*25736/360)/4096;
																		int movy=-distance*MathTable.sin(rad*25736/360)/4096;
																		byte cf1=an3.dir;
																		an3.steerToward(movx, movy);
																		if(cf1!=an3.dir)
																		{
																			an3.pickAnimation();
																		}
																		// The float-free step is cut to shorts because
																		// allowedStep and stepInDirection take short
																		// amounts.
																		short stepY=(short) movy;
																		short stepX=(short) movx;
																		// how far the sprite may actually move along each axis
																		short[] allowed={0, 0};
																		// Direction codes as the code passes them: 2 for
																		// positive y, 0 for negative y, 1 for positive x, 3
																		// for negative x, each with a positive magnitude and
																		// the sign put back on the result.
																		if(stepX==0)
																		{
																			if(stepY>0)allowed[1]=an3.allowedStep(stepY, (byte) 2);
																			else if(stepY<0)allowed[1]=(short) -an3.allowedStep((short) -stepY, (byte) 0);
																		}
																		else if(stepY==0)
																		{
																			if(stepX>0)allowed[0]=an3.allowedStep(stepX, (byte) 1);
																			else if(stepX<0)allowed[0]=(short) -an3.allowedStep((short) -stepX, (byte) 3);
																		}
																		else if(Math.abs(stepX)<=Math.abs(stepY))
																		{
																			// With both axes moving, the smaller one is tried
																			// first; for stepX 3 and stepY -5, x is checked with
																			// code 1 for 3, then y with code 0 for 5.
																			if(stepX>0)allowed[0]=an3.allowedStep(stepX, (byte) 1);
																			else if(stepX<0)allowed[0]=(short) -an3.allowedStep((short) -stepX, (byte) 3);
																			if(stepY>0)allowed[1]=an3.allowedStep(stepY, (byte) 2);
																			else if(stepY<0)allowed[1]=(short) -an3.allowedStep((short) -stepY, (byte) 0);
																		}
																		else
																		{
																			if(stepY>0)allowed[1]=an3.allowedStep(stepY, (byte) 2);
																			else if(stepY<0)allowed[1]=(short) -an3.allowedStep((short) -stepY, (byte) 0);
																			if(stepX>0)allowed[0]=an3.allowedStep(stepX, (byte) 1);
																			else if(stepX<0)allowed[0]=(short) -an3.allowedStep((short) -stepX, (byte) 3);
																		}
																		// Only when both axes are allowed in full does the
																		// move go through stepInDirection, in the same axis
																		// order as the check.
																		if(allowed[0]==stepX&&allowed[1]==stepY)
																		{
																			if(stepX==0)
																			{
																				if(stepY>0)an3.stepInDirection(stepY, (byte) 2);
																				else if(stepY<0)an3.stepInDirection((short) -stepY, (byte) 0);
																			}
																			else if(stepY==0)
																			{
																				if(stepX>0)an3.stepInDirection(stepX, (byte) 1);
																				else if(stepX<0)an3.stepInDirection((short) -stepX, (byte) 3);
																			}
																			else if(Math.abs(stepX)<=Math.abs(stepY))
																			{
																				if(stepX>0)an3.stepInDirection(stepX, (byte) 1);
																				else if(stepX<0)an3.stepInDirection((short) -stepX, (byte) 3);
																				if(stepY>0)an3.stepInDirection(stepY, (byte) 2);
																				else if(stepY<0)an3.stepInDirection((short) -stepY, (byte) 0);
																			}
																			else
																			{
																				if(stepY>0)an3.stepInDirection(stepY, (byte) 2);
																				else if(stepY<0)an3.stepInDirection((short) -stepY, (byte) 0);
																				if(stepX>0)an3.stepInDirection(stepX, (byte) 1);
																				else if(stepX<0)an3.stepInDirection((short) -stepX, (byte) 3);
																			}
																		}
																		else
																		{
																			// A partly blocked move adds just the allowed
																			// amounts straight to the position, so the ally
																			// slides along whatever stopped it.
																			an3.posX+=allowed[0];
																			an3.posY+=allowed[1];
																		}
																		// The same one-pixel snap as for enemies, so the
																		// exact waypoint test can end the walk.
																		if(Math.abs(an3.posX-an3.waypoints[an3.moveRange][0])<=1&&Math.abs(an3.posY-an3.waypoints[an3.moveRange][1])<=1)
																		{
																			an3.posX=an3.waypoints[an3.moveRange][0];
																			an3.posY=an3.waypoints[an3.moveRange][1];
																		}
																		an3.syncTile();
																	}
																	break;
																}
																default:
																	break;
															}
															break;
														}
														default:
															break;
														}
													}
												}
											}
											// Every party member updates each tick, not only the
											// active one.
											for (int cl2 = actors.length - 1; cl2 >= 0; cl2--) {
												if (actors[cl2] != null) {
													actors[cl2].update();
												}
											}
											// The cursor follows the active actor after it has
											// moved this tick.
											lz.cursorX=activeActor.posX;
											lz.cursorY=activeActor.posY;
											if (lz.fixedCount > 0) {
												for (int cl2 = lz.fixedCount
														- 1; cl2 >= 0; cl2--)
													lz.fixedSprites[cl2].update();
											}
											// Trigger scripts run only while no script has fired;
											// normally the pass covers animations auxCount-1 down
											// to 0, and when isRunning is set it covers the rest
											// of the array instead.
											if (lz.animations != null
													&& !lz.byteReady) {
												int startIdx = lz.auxCount - 1;
												short endIdx = 0;
												if (lz.isRunning) {
													startIdx = lz.animations.length - 1;
													endIdx = lz.auxCount;
												}
												for (int cl2 = startIdx; cl2 >= endIdx; cl2--)
													if (lz.animations[cl2].script[0][0] < 0
															|| lz.counters[lz.animations[cl2].script[0][0]] == lz.animations[cl2].script[0][1]) {
														lz.animations[cl2]
																.advance();
														boolean flag1 = false;
														// A row whose column 2 is 2 fires straight away,
														// with the position moved two rows on and no area
														// check.
														switch (lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]) {
														case 2:
															lz.animations[cl2].scriptPos += 2;
															flag1 = true;
															break;
														default:
															// Otherwise the next row holds a trigger area, its
															// type in column 0.
															lz.animations[cl2].scriptPos++;
															boolean flag = false;
															// trigger area check against the active actor
															switch (lz.animations[cl2].script[lz.animations[cl2].scriptPos][0]) {
															// Type 0 matches wherever the active actor stands.
															case 0:
																flag = true;
																break;
															case 1:
																// Type 1 holds groups of four values read from the
																// end of the row: start row, start column, row span
																// and column span in tiles; any group containing the
																// actor's tile matches, so a row of length 5 has
																// exactly one group.
																for (int i = lz.animations[cl2].script[lz.animations[cl2].scriptPos].length - 1; i >= 2; i -= 4)
																	if (activeActor.tileY >= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i - 3]
																			&& activeActor.tileY <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																					- 3]
																					+ lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																							- 1]
																			&& activeActor.tileX >= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																					- 2]
																			&& activeActor.tileX <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																					- 2]
																					+ lz.animations[cl2].script[lz.animations[cl2].scriptPos][i]) {
																		flag = true;
																		break;
																	}
																break;
															case 2:
																// Type 2 is a circle in pixels: centre at columns 1
																// and 2 and radius at column 3, measured to the
																// actor's pixel position.
																int dis2 = (int) MathTable
																		.sqrt(
																				(activeActor.posX - lz.animations[cl2].script[lz.animations[cl2].scriptPos][1])
																						* (activeActor.posX - lz.animations[cl2].script[lz.animations[cl2].scriptPos][1])
																						+ (activeActor.posY - lz.animations[cl2].script[lz.animations[cl2].scriptPos][2])
																						* (activeActor.posY - lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]));
																if (dis2 <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][3])
																	flag = true;
																break;
															case 3:
																// Type 3 lists exact tiles as tileY/tileX pairs read
																// from the end of the row.
																for (int i = lz.animations[cl2].script[lz.animations[cl2].scriptPos].length - 1; i >= 2; i -= 2)
																	if (activeActor.tileY == lz.animations[cl2].script[lz.animations[cl2].scriptPos][i - 1]
																			&& activeActor.tileX == lz.animations[cl2].script[lz.animations[cl2].scriptPos][i]) {
																		flag = true;
																		break;
																	}
																break;
															case 4:
																// Type 4 is the pixel version of type 1, except that
																// x comes before y: start x, start y, width and
																// height.
																for (int i = lz.animations[cl2].script[lz.animations[cl2].scriptPos].length - 1; i >= 2; i -= 4)
																	if (activeActor.posX >= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i - 3]
																			&& activeActor.posX <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																					- 3]
																					+ lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																							- 1]
																			&& activeActor.posY >= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																					- 2]
																			&& activeActor.posY <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][i
																					- 2]
																					+ lz.animations[cl2].script[lz.animations[cl2].scriptPos][i]) {
																		flag = true;
																		break;
																	}
																break;
															default:
																break;
															}
															if (flag) {
																lz.animations[cl2].scriptPos++;
																// After a matching area, a row starting with -100
																// fires the script without conditions.
																if (lz.animations[cl2].script[lz.animations[cl2].scriptPos][0] == -100) {
																	lz.animations[cl2].scriptPos++;
																	flag1 = true;
																	break;
																}
																// Otherwise that row's first value is the number of
																// condition rows that follow; they are checked in
																// order and checking stops at the first failure.
																int count = lz.animations[cl2].script[lz.animations[cl2].scriptPos][0];
																boolean flag2 = true;
																lz.animations[cl2].scriptPos++;
																
																// every listed condition must hold
																for (int qb2 = 0; qb2 < count; qb2++) {
																	switch (lz.animations[cl2]
																			.script[lz.animations[cl2].scriptPos][0]) {
																	case 0: {
																		// Condition 0: the party member whose state equals
																		// column 1 must be in mode 20; a negative value
																		// checks the active actor instead, and when no
																		// member matches, the condition passes.
																		if (lz.animations[cl2].script[lz.animations[cl2].scriptPos][1] < 0 && activeActor.getMode() != 20) {
																			flag2 = false;
																			break;
																		}
																		for (int ib2 = actors.length - 1; ib2 >= 0; ib2--)
																			if (actors[ib2].state == lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]) {
																				if (actors[ib2].getMode() != 20)
																					flag2 = false;
																				break;
																			}
																		break;
																	}
																	case 1: {
																		// Condition 1: counters[column 1] must lie inside at
																		// least one inclusive low/high pair from column 2
																		// on; for pairs 0,2 and 5,9 a counter of 6 passes
																		// and 3 fails.
																		short ap2 = instance.counters[lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]];
																		boolean tf2 = false;
																		for (int ib2 = 2; ib2 < lz.animations[cl2].script[lz.animations[cl2].scriptPos].length; ib2 += 2)
																			if (ap2 >= lz.animations[cl2].script[lz.animations[cl2].scriptPos][ib2] && ap2 <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][ib2 + 1]) {
																				tf2 = true;
																				break;
																			}
																		if (!tf2)
																			flag2 = false;
																		break;
																	}
																	case 2: {
																		// Condition 2 compares Layer.getLayerValue(column 1,
																		// column 2) with column 3 and may also require a
																		// visible fixed sprite; kinds 0, 4 and 6 skip the
																		// value and always need visibility, while kinds 1
																		// and 9 need the value and visibility only when
																		// column 4 is 1.
																		int chtima2 = 0;
																		switch (lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]) {
																		case 0:
																		case 4:
																		case 6:
																			chtima2 = 1;
																			break;
																		case 1:
																		case 9:
																			if (Layer.getLayerValue(
																					lz.animations[cl2].script[lz.animations[cl2].scriptPos][1],
																							lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]) != lz.animations[cl2].script[lz.animations[cl2].scriptPos][3]) {
																				flag2 = false;
																				break;
																			} else if (lz.animations[cl2].script[lz.animations[cl2].scriptPos][4] == 1)
																				chtima2 = 1;
																			break;
																		case 7:
																			// Kind 7 checks the layer value when column 4 is 0
																			// and otherwise only visibility.
																			if (lz.animations[cl2].script[lz.animations[cl2].scriptPos][4] == 0) {
																				if (Layer.getLayerValue(
																						lz.animations[cl2].script[lz.animations[cl2].scriptPos][1],
																						lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]) != lz.animations[cl2].script[lz.animations[cl2].scriptPos][3]) {
																					flag2 = false;
																					break;
																				}
																			} else
																				chtima2 = 1;
																			break;
																		default:if (Layer
																				.getLayerValue(
																				lz.animations[cl2].script[lz.animations[cl2].scriptPos][1],
																						lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]) != lz.animations[cl2].script[lz.animations[cl2].scriptPos][3]) {
																			flag2 = false;
																			break;
																		}
																		}
																		if (flag2) {
																			// The visibility check stops at the first fixed
																			// sprite whose state and slot match columns 1 and 2;
																			// if none matches, the condition passes.
																			if (chtima2 == 1)
																				for (int ib2 = instance.fixedSprites.length - 1; ib2 >= 0; ib2--)
																					if (instance.fixedSprites[ib2].state == lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]
																							&& instance.fixedSprites[ib2].slot == lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]) {
																						if (!instance.fixedSprites[ib2]
																								.isVisible())
																							flag2 = false;
																						break;
																					}
																		}
																		break;
																	}
																	case 3:
																		// Condition 3 passes only when the portal row given
																		// in column 1 has cooldown 0.
																		if (instance.mapGrid[lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]][10] > 0)
																			flag2 = false;
																		break;
																	case 4:
																		// Condition 4 reads DataTable.getCount(column 1):
																		// with column 2 at 0 the count must be 0, otherwise
																		// it must be at least column 2, so a required 3
																		// passes with a count of 3 or more.
																		if (lz.animations[cl2].script[lz.animations[cl2].scriptPos][2] == 0
																				&& DataTable
																						.getInstance()
																						.getCount(
																								lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]) != 0)
																			flag2 = false;
																		else if (lz.animations[cl2]
																				.script[lz.animations[cl2].scriptPos][2] > DataTable
																				.getInstance()
																				.getCount(
																						lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]))
																			flag2 = false;
																		break;
																	case 5: {
																		// Condition 5 looks up an entity by columns 1 and 2;
																		// the value -99 requires it not blocked, 99 requires
																		// it blocked, and any other value does not check it.
																		Entity target = findEntity(
																				lz.animations[cl2].script[lz.animations[cl2].scriptPos][1],
																				lz.animations[cl2].script[lz.animations[cl2].scriptPos][2]);
																		switch (lz.animations[cl2].script[lz.animations[cl2].scriptPos][3]) {
																		case -99:
																			if (target.blocked)
																				flag2 = false;
																			break;
																		case 99:
																			if (!target.blocked)
																				flag2 = false;
																			break;
																		default:
																			break;
																		}
																		break;
																	}
																	case 6:
																		// Condition 6 requires the active actor's state to
																		// equal column 1.
																		if (lz.animations[cl2]
																				.script[lz.animations[cl2].scriptPos][1] != activeActor.state)
																			flag2 = false;
																		break;
																	case 7: {
																		// Condition 7 is the inverse of condition 1: the
																		// counter must fall outside every pair.
																		short ap2 = instance.counters[lz.animations[cl2].script[lz.animations[cl2].scriptPos][1]];
																		boolean tf2 = true;
																		for (int ib2 = 2; ib2 < lz.animations[cl2].script[lz.animations[cl2].scriptPos].length; ib2 += 2)
																			if (ap2 >= lz.animations[cl2].script[lz.animations[cl2].scriptPos][ib2] && ap2 <= lz.animations[cl2].script[lz.animations[cl2].scriptPos][ib2 + 1]) {
																				tf2 = false;
																				break;
																			}
																		if (!tf2)
																			flag2 = false;
																		break;
																	}
																	default:
																		break;
																	}
																	// A failed condition leaves flag2 false, so the
																	// script does not fire on this tick.
																	if (!flag2)
																		break;
																	lz.animations[cl2].scriptPos++;
																}

																// All conditions held, so the position moves past
																// the last condition row to the script's actions.
																if (flag2) {
																	lz.animations[cl2]
																			.scriptPos++;
																	flag1 = true;
																}
															}
														}
														// Firing freezes the world for the following ticks,
														// records which animation fired in currentIndex and
														// clears the active actor's needsDraw and flagged
														// marks; only one script can fire per tick.
														if (flag1) {
															lz.byteReady = true;
															lz.currentIndex = (short) cl2;
															activeActor.needsDraw = false;
															activeActor.flagged = false;
															break;
														}
													}
											}
											// Portals are checked only when no script fired and
											// isRunning was not set.
											if (!lz.byteReady && !lz.isRunning) {
												if (lz.mapGrid != null)
													for (int cl2 = lz.mapGrid.length
															- 1; cl2 >= 0; cl2--) {
														// A portal in cooldown loses one tick and cannot
														// fire in the same pass.
														if (lz.mapGrid[cl2][10] > 0)
															lz.mapGrid[cl2][10]--;
														else {
															// Standing on any of the row's three entry tiles
															// moves the actor to the destination tile at columns
															// 7 and 8 in mode 0, facing column 9, and sets
															// cameraX from column 6; the break means only one
															// portal fires per tick.
															if (activeActor.tileY == lz.mapGrid[cl2][0]
																	&& activeActor.tileX == lz.mapGrid[cl2][1]) {
																// State 9 is not handled in run, so world play
																// pauses until other code sets the state back to 7.
																setState((byte) 9);
																activeActor.tileY = lz.mapGrid[cl2][7];
																activeActor.tileX = lz.mapGrid[cl2][8];
																activeActor
																		.setMode((byte) 0);
																activeActor
																		.setDirection((byte) lz.mapGrid[cl2][9]);
																activeActor
																		.pickAnimation();
																activeActor
																		.setTile(
																				activeActor.tileY,
																				activeActor.tileX);
																cameraX = lz.mapGrid[cl2][6];
																break;
															} else if (activeActor.tileY == lz.mapGrid[cl2][2]
																	&& activeActor.tileX == lz.mapGrid[cl2][3]) {
																setState((byte) 9);
																activeActor.tileY = lz.mapGrid[cl2][7];
																activeActor.tileX = lz.mapGrid[cl2][8];
																activeActor
																		.setMode((byte) 0);
																activeActor
																		.setDirection((byte) lz.mapGrid[cl2][9]);
																activeActor
																		.pickAnimation();
																activeActor
																		.setTile(
																				activeActor.tileY,
																				activeActor.tileX);
																cameraX = lz.mapGrid[cl2][6];
																break;
															} else if (activeActor.tileY == lz.mapGrid[cl2][4]
																	&& activeActor.tileX == lz.mapGrid[cl2][5]) {
																setState((byte) 9);
																activeActor.tileY = lz.mapGrid[cl2][7];
																activeActor.tileX = lz.mapGrid[cl2][8];
																activeActor
																		.setMode((byte) 0);
																activeActor
																		.setDirection((byte) lz.mapGrid[cl2][9]);
																activeActor
																		.pickAnimation();
																activeActor
																		.setTile(
																				activeActor.tileY,
																				activeActor.tileX);
																cameraX = lz.mapGrid[cl2][6];
																break;
															}
														}
													}
											}
											 
											// Limits the widened script pass to a single tick.
											lz.isRunning = false;
											// The view sync runs before sorting, after all
											// positions for this tick are final.
											lz.syncView();
											lz.sortDrawables();
											
											// Code 16 enters camera panning, starting the focus at
											// half the active actor's pixel position and clamped
											// by clampCamera.
											if(consumeKeyAndClear(16))
											{
												lz.commandMode=true;
												TileMap.getInstance().focusX=activeActor.posX>>1;
												TileMap.getInstance().focusY=activeActor.posY>>1;
												TileMap.getInstance().clampCamera();
												clearKeys();
											}
											// switch control to the next party member
											if(consumeKeyAndClear(0))
											{
												clearKeys();									
												// Switching needs more than one party member and an
												// active actor in mode 0, so it cannot interrupt
												// another mode.
												if(actors.length!=1&&activeActor.getMode()==0)
												{
													int cl2=0;
													// cl2 ends as one past the active actor's index and
													// wraps to 0 past the end; with 3 members and the
													// active one at index 2, cl2 goes to 3 and wraps to
													// 0. If no member matches, cl2 equals the length, no
													// index equals it and no switch happens.
													for (int cl = 0; cl < actors.length; cl++) {
														cl2++;
														if (activeActor.state==actors[cl].state) {
															if (cl2 > actors.length - 1)
																cl2 = 0;
															break;
														}
													}
													// The next member takes over the old actor's
													// position, tile and facing in mode 0.
													for (int cl = actors.length-1; cl>=0; cl--)
													{
														if(cl==cl2)
														{
															actors[cl].posX=activeActor.posX;
															actors[cl].posY=activeActor.posY;
															actors[cl].tileX=activeActor.tileX;
															actors[cl].tileY=activeActor.tileY;
															actors[cl].setDirection(activeActor.dir);
															actors[cl].setMode((byte) 0);
															actors[cl].pickAnimation();
															// dirty and blocked move from the old actor to the
															// new one, so only the controlled member carries
															// them.
															actors[cl].dirty=true;
															actors[cl].blocked=true;
															activeActor.dirty=false;
															activeActor.blocked=false;
															// The static activeActor changes here, so later
															// checks in this tick and the next tick's chase and
															// script checks use the new member.
															activeActor=actors[cl];
															lz.cursorX=activeActor.posX;
															lz.cursorY=activeActor.posY;
															lz.syncView();
															break;
														}
													}
												}
											}
										}																						
									}
								}
	
							}
						}
					}
					break;
				}
				default:
					break;
				}
			}
			// serviceRepaints blocks until the queued paint has run, so drawing time counts toward
			// the tick measured below.
			repaint();
			serviceRepaints();
			
			frameTime = BattleCanvas.currentTime() - now;
			try {
				// The tick lasts at least 80 ms: 30 ms of work leads to a 50 ms sleep, and 80 ms
				// or more means no sleep.
				if (frameTime < 80) {
					Thread.sleep(80 - frameTime);
				}
				// The post-increment means frameTick2 counts 0 up to 7 and then resets: an old
				// value of 6 becomes 7, and an old value of 7 becomes 0.
				frameTick2 = (frameTick2++) > 6 ? 0 : frameTick2;
			} catch (Exception ce) {
			}
		}
	}

}
