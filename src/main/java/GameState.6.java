/*
 * Drives a battle screen one frame at a time through a state machine keyed on the static
 * menuState. The states run in order: a closing black transition, several frames of loading and
 * placing units, an opening transition, and then play handed to BattleCanvas. Later states show
 * the victory or defeat sequence and the rewards, and a final state resets everything. State
 * passes between frames through static fields such as m_vMons, BattleCanvas.new_problem, the
 * lazily loaded animation caches and mFrameCount, so each state relies on the earlier ones having
 * run. The party's status bytes are saved when loading starts and put back during the reset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

   
    public static short screenWidth = 0;
    public static short screenHeight = 0;

    public static byte charWidth = 0;

    public static byte drawMode = 0;


    public static short cameraX = 0;

    /**
     * Enemy Unit objects that are reused when non-null: the loading step copies them into
     * BattleCanvas.new_problem instead of creating new ones, and creates new units only for slots
     * past their length.
     */
    private Unit[] m_vLandObjTypes = null;
    public static Flags[] m_vMons = null;
    public Flags self = null;
    public Flags self2 = null;

    public Flags m_pOwner = null;
    /**
     * One enemy type byte per enemy slot; its length sets how many enemies the loading step
     * builds.
     */
    public byte[] m_pOwner2 = null;

    public static Flags m_tSymbol = null;

    private short mSkillType = 0;
    private short[] mValueTable;

    private Animation[] mIcon_idx = null;

    public short[] SysQuakeCount = null;

    public boolean m_bEnableExit = false;

    public Graphics graphics = null;

    public static short menuState = 0;

    /**
     * Counts the frames of the closing transition, from 1 to 2; it is set back to 0 when the
     * screen is fully covered.
     */
    private static int mNumCheck = 0;
    public static boolean battleEnded = false;

    /**
     * Fifteen ints that the reset state zeroes only after a defeat.
     */
    public int[] random = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int animTick = 0;
    public static int frameCounter = 0;

    public static int selectedZone = -1;
    public boolean m_bSelectBack = false;
    byte mCurSelect = 0;
    /**
     * Sub-step of the loading state, from 0 to 3; it advances once per frame so the loading work
     * is spread over four frames.
     */
    private static short mNumber_of_mouse = 0;
    public static Image backgroundImage = null;
    public static Image backgroundImageB = null;
    /**
     * Animation sets and their images are loaded on first use and shared by every enemy whose type
     * maps to them; the reset state clears only the two background images, not these caches.
     */
    public static AnimationSet maoqiuAnim;
    public static Image[] maoqiuImages;
    public static AnimationSet jiangshiAnim;
    public static Image[] jiangshiImages;
    public static AnimationSet hamaAnim;
    public static Image[] hamaImages;
    public static AnimationSet unitAnim;
    public static Image[] defaultUnitImages;
    public static AnimationSet defaultUnitAnim;
    public static AnimationSet castAnim;
    public static AnimationSet huayaoAnim;
    public static AnimationSet hurtAnim;
    public static AnimationSet kuiyaoAnim;
    public static Image[] kuiyaoImages;
    private static AnimationSet skillAnim;
    public static AnimationSet huohuAnim;
    public static Image[] huohuImages;
    public static Image[] huayaoImages;
    public static AnimationSet hitAnim;
    public static AnimationSet missAnim;
    public static AnimationSet buffAnim;
    public static AnimationSet debuffAnim;
    public static AnimationSet liaoriAnim;
    public static Image[] liaoriImages;
    public static AnimationSet xuehunjiAnim;
    public static Image[] xuehunjiImages;
    public static Image[] iconImages;
    public static AnimationSet itemAnim;
    public static AnimationSet reviveAnim;
    public static AnimationSet escapeAnim;
    public static AnimationSet bossAnim;
    public static Image[] bossImages;
    public static AnimationSet trapAnim;
    public static AnimationSet boluodawangAnim;
    public static Image[] boluodawangImages;
    public static Image menu_board = null;
    public static AnimationSet feifeiAnim;
    public static Image[] feifeiImages;
    public static AnimationSet niaorenAnim;
    public static Image[] niaorenImages;
    public static AnimationSet shenvAnim;
    public static Image[] shenvImages;
    public static int show = 0;
    /**
     * Frame counter shared by the victory, defeat and reward states; most other states and the
     * reset set it back to 0.
     */
    private static short mFrameCount = 0;
    /**
     * Both values are passed to BattleCanvas.stepEffect while the opening transition runs.
     */
    private static short max_count = 130;
    private static short dw_count = 13;
    /**
     * Copy of each party member's status byte, taken when loading starts and written back in the
     * reset state, which then sets it to null.
     */
    private byte[] m_refl_hp;
    /**
     * Filled during loading with an index order that depends on the party size, e.g. {1, 0, 2} for
     * three members.
     */
    public static short[] level_num;
    /**
     * Horizontal position that slides left by 80 each victory frame until it reaches its clamp.
     */
    private int m_left_red;
    /**
     * Rightward offsets of the black boxes that cover the three defeat text lines; as an offset
     * grows, more of its line shows.
     */
    private int card_frame_y;
    private int card_frame_y2;
    private int card_frame_y3;
    /**
     * ARGB buffer of screenWidth*screenHeight pixels, used to lay a darkening overlay over the
     * defeat screen.
     */
    int[] m_prot_num;
    private short m_seat_num2;
    byte book_number;
    public static Image numimg = null;
    public static Image numimg2 = null;
    private String[] helpText;
    private String[] skillDesc;
    private String[] desc;
    private int yPos;
    private int menu_bar;
    private int selOpt;
    private int maxMenuItems;
    private int fgYPos;
    private int xPos2;

    /**
     * Called once per frame with the screen Graphics; each case draws its frame and may set
     * menuState so the next frame runs a different case, and cases that return at once skip
     * nothing after the switch because nothing follows it.
     */
    private void drawField(Graphics graphics) {
        GameState game;
        int nextValue;
        int i;
        switch (GameState.menuState) {
            case 1: {
                // close the screen from top and bottom in two steps
				graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
				++mNumCheck;
				Graphics graphics2 = graphics;
                final int halfHeight = screenHeight / 2;
                final int mark = 2;
                final int stripHeight = halfHeight / 2;
                // Each frame adds one strip of a quarter of the screen height at the top and
                // bottom; with screenHeight 320 the strip is 80, so frame 1 covers 80 rows at each
                // edge and frame 2 covers 160, which meets in the middle.
                graphics2.fillRect(0, 0, screenWidth, mNumCheck * stripHeight);
				// The height given here runs past the bottom edge, but the clip set above keeps
				// the fill on screen.
				graphics.fillRect(0, screenHeight - mNumCheck * stripHeight, screenWidth, screenHeight);
				// On the second frame the counter goes back to 0, so the next battle's transition
				// starts again from one strip.
				if(mNumCheck == mark) {
					mNumCheck = 0;
					nextValue = 1;
				} else {
					nextValue = 0;
				}
				if(nextValue != 0) {
					GameState.menuState = 2;
					return;
				}
				break;
            }
            case 2: {
				game = this;
				try {
                    // 图片资源加载
					switch (mNumber_of_mouse) {
						case 0: {
							// m_loc_state picks a background pair; values with no case, such as 2,
							// 5 or 7, leave the images as they were. Each image loads only while
							// null, and the reset state nulls both, so every battle loads its own
							// pair.
							switch (DataManager.getInstance().m_loc_state) {
								case 0: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadGrid("/Fight_beijing-1_1.mpng");
                                    }

									if (backgroundImageB == null) {
										backgroundImageB = ImageLoader.loadGrid("/Fight_beijingB-1_1.mpng");
                                    }
                                } break;

								case 1: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadGrid("/Fight_beijing-0_1.mpng");
                                    }

									if (backgroundImageB == null) {
										backgroundImageB = ImageLoader.loadGrid("/Fight_beijingB-0_1.mpng");
                                    }
                                } break;

								case 3: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadGrid("/Fight_beijing-2_1.mpng");
                                    }

									if (backgroundImageB == null) {
										backgroundImageB = ImageLoader.loadGrid("/Fight_beijingB-2_1.mpng");
                                    }
                                } break;

								case 4: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadGrid("/Fight_beijing-3_1.mpng");
                                    }

									if (backgroundImageB == null) {
										backgroundImageB = ImageLoader.loadGrid("/Fight_beijingB-3_1.mpng"); 
                                    }
                                } break;

								case 6: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadGrid("/Fight_beijing-4_1.mpng");
                                    }

									if (backgroundImageB == null) {
										backgroundImageB = ImageLoader.loadGrid("/Fight_beijingB-4_1.mpng");
									}
                                } break;

								case 8: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadGrid("/Fight_beijing-5_1.mpng");
                                    }

									if (backgroundImageB == null) {
										backgroundImageB = ImageLoader.loadGrid("/Fight_beijingB-5_1.mpng");
                                    }
                                } break;

                                default:
                                    break;
                            }

							// Snapshot of the party's status bytes, one per member, restored in
							// the reset state; the reset reads it without a null check, so this
							// sub-step must run before the reset.
							game.m_refl_hp = new byte[3];
							for (i = 0; i < GameState.m_vMons.length; ++i)
								game.m_refl_hp[i] = GameState.m_vMons[i].status;

                            // 清空所有按键
                            clearKeys();

                           BattleCanvas.getInstance().reloadText();
                            break;
                        }
                        case 1: {
							// Party members take slot indexes 0, 1 and 2; the enemies are numbered
							// from 3 further down so the two ranges never overlap.
							for (i = 0; i < GameState.m_vMons.length; ++i) {
								GameState.m_vMons[i].prepareForBattle();
								GameState.m_vMons[i].slotIndex = (short) i;
							}
							final byte[] viMap_ID = m_pOwner2;
							final GameState grabber = game;
							// The enemy array is created only when null; the reset state nulls it,
							// so each battle sizes it from m_pOwner2.
							if (BattleCanvas.new_problem == null)
								BattleCanvas.new_problem = new Unit[viMap_ID.length];
							// With no reusable units, every slot gets a new Unit. Otherwise the
							// reusable units fill the first slots and new ones fill any rest: e.g.
							// 4 types and 2 reusable units give slots 0 and 1 reused and slots 2
							// and 3 new. In both branches every slot then takes its type from
							// m_pOwner2.
							if (grabber.m_vLandObjTypes == null) {
								for (int j = 0; j < BattleCanvas.new_problem.length; ++j) {
									BattleCanvas.new_problem[j] = new Unit();
									BattleCanvas.new_problem[j].type = viMap_ID[j];
                                }
							} else {
								if (BattleCanvas.new_problem.length > grabber.m_vLandObjTypes.length) {
									for (int j = 0; j < grabber.m_vLandObjTypes.length; ++j)
										BattleCanvas.new_problem[j] = grabber.m_vLandObjTypes[j];
									for (int j = grabber.m_vLandObjTypes.length; j < BattleCanvas.new_problem.length; ++j)
										BattleCanvas.new_problem[j] = new Unit();
								} else {
									for (int j = 0; j < BattleCanvas.new_problem.length; ++j)
										BattleCanvas.new_problem[j] = grabber.m_vLandObjTypes[j];
                                }
								for (int j = 0; j < BattleCanvas.new_problem.length; ++j)
									BattleCanvas.new_problem[j].type = viMap_ID[j];
                            }
							for (int j = 0; j < BattleCanvas.new_problem.length; ++j) {
								Unit2 entry = BattleCanvas.new_problem[j];
								byte edge = 0;
                                // Maps the enemy type to a level; a type not listed, e.g. 25 or
                                // 39, leaves level 0, and type 10 gives 20.
                                switch(BattleCanvas.new_problem[j].type) {
                                    case 3: case 4: case 5: case 24: {
                                        edge = 15;
                                    } break;
                                    case 6: case 7: case 8: {
                                        edge = 17;
                                    } break;
                                    case 9: case 10: case 11: {
                                        edge = 20;
                                    } break;
                                    case 12: case 13: case 14: {
                                        edge = 24;
                                    } break;
                                    case 15: case 16: case 17: {
                                        edge = 27;
                                    } break;
                                    case 18: case 19: case 20: {
                                        edge = 30;
                                    } break;
                                    case 21: case 22: case 23: {
                                        edge = 34;
                                    } break;
                                    case 31: {
                                        edge = 15;
                                    } break;
                                    case 32: {
                                        edge = 23;
                                    } break;
                                    case 33: {
                                        edge = 28;
                                    } break;
                                    case 34: {
                                        edge = 33;
                                    } break;
                                    case 35: {
                                        edge = 28;
                                    } break;
                                    case 36: {
                                        edge = 35;
                                    } break;
                                    case 37: {
                                        edge = 32;
                                    } break;
                                    case 38: {
                                        edge = 32;
                                    } break;
                                    case 41: {
                                        edge = 17;
                                    } break;
                                    case 42: {
                                        edge = 24;
                                    } break;
                                    case 43: {
                                        edge = 27;
                                    } break;
                                    case 44: {
                                        edge = 29;
                                    } break;
                                    case 45: {
                                        edge = 33;
                                    } break;
                                }
								entry.level = edge;

								BattleCanvas.new_problem[j].slotIndex = (short)(j + 3);
								Unit unit = BattleCanvas.new_problem[j];
								// Clears the drop list to -1 and the count to 0, so no drops
								// remain from a reused unit.
								for (int k = 0; k < unit.drops.length; ++k)
									unit.drops[k] = -1;
								unit.dropCount = 0;
								// Several types share one animation set, e.g. types 3 and 9 both
								// use the hama set. The set and its images load on first use
								// through the assignment inside the call. A type with no case
								// keeps whatever animSet and images the unit already had.
								switch (unit.type) {
									case 3:
									case 9:
										if (GameState.hamaAnim == null) {
											GameState.hamaImages = AnimationSet.loadImages(GameState.hamaAnim = AnimationSet.load("/hama.ct"), "/hama_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.hamaAnim;
										unit.images = GameState.hamaImages;
										break;

									case 4:
									case 15:
									case 18:
										if (GameState.maoqiuAnim == null) {
											GameState.maoqiuImages = AnimationSet.loadImages(GameState.maoqiuAnim = AnimationSet.load("/maoqiu.ct"), "/maoqiu_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.maoqiuAnim;
										unit.images = GameState.maoqiuImages;
										break;

									case 5:
									case 14:
									case 17:
										if (GameState.niaorenAnim == null) {
											GameState.niaorenImages = AnimationSet.loadImages(GameState.niaorenAnim = AnimationSet.load("/niaoren.ct"), "/niaoren_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.niaorenAnim;
										unit.images = GameState.niaorenImages;
										break;

									case 6:
									case 13:
									case 16:
									case 22:
										if (GameState.shenvAnim == null) {
											GameState.shenvImages = AnimationSet.loadImages(GameState.shenvAnim = AnimationSet.load("/shenv.ct"), "/shenv_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.shenvAnim;
										unit.images = GameState.shenvImages;
										break;

									case 7:
									case 11:
									case 12:
										if (GameState.jiangshiAnim == null) {
											GameState.jiangshiImages = AnimationSet.loadImages(GameState.jiangshiAnim = AnimationSet.load("/jiangshi.ct"), "/jiangshi_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.jiangshiAnim;
										unit.images = GameState.jiangshiImages;
										break;

									case 8:
									case 10:
									case 20:
									case 21:
									case 24:
										if (GameState.huohuAnim == null) {
											GameState.huohuImages = AnimationSet.loadImages(GameState.huohuAnim = AnimationSet.load("/huohu.ct"), "/huohu_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.huohuAnim;
										unit.images = GameState.huohuImages;
										break;

									case 19:
									case 23:
										if (GameState.huayaoAnim == null) {
											GameState.huayaoImages = AnimationSet.loadImages(GameState.huayaoAnim = AnimationSet.load("/huayao.ct"), "/huayao_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.huayaoAnim;
										unit.images = GameState.huayaoImages;
										break;

									case 31:
										if (GameState.kuiyaoAnim == null) {
											GameState.kuiyaoImages = AnimationSet.loadImages(GameState.kuiyaoAnim = AnimationSet.load("/kuiyao.ct"), "/kuiyao_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.kuiyaoAnim;
										unit.images = GameState.kuiyaoImages;
										break;

									case 32:
										if (GameState.boluodawangAnim == null) {
											GameState.boluodawangImages = AnimationSet.loadImages(GameState.boluodawangAnim = AnimationSet.load("/boluodawang.ct"), "/boluodawang_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.boluodawangAnim;
										unit.images = GameState.boluodawangImages;
										break;

									case 33:
									case 34:
										if (GameState.xuehunjiAnim == null) {
											GameState.xuehunjiImages = AnimationSet.loadImages(GameState.xuehunjiAnim = AnimationSet.load("/xuehunji.ct"), "/xuehunji_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.xuehunjiAnim;
										unit.images = GameState.xuehunjiImages;
										break;

                                    case 35:
                                    case 36:
                                    case 37:
                                    case 38: {
                                        if (GameState.liaoriAnim == null) {
                                            GameState.liaoriImages = AnimationSet.loadImages(GameState.liaoriAnim = AnimationSet.load("/liaori.ct"), "/liaori_0_1.mpng", 0);
                                        }

                                        unit.animSet = GameState.liaoriAnim;
                                        unit.images = GameState.liaoriImages;
                                        break;
                                    }

									case 41:
									case 42:
									case 43:
									case 44:
									case 45:
										if (GameState.feifeiAnim == null) {
											GameState.feifeiImages = AnimationSet.loadImages(GameState.feifeiAnim = AnimationSet.load("/feifei.ct"), "/feifei_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.feifeiAnim;
										unit.images = GameState.feifeiImages;
										break;
                                }
								// initAnimation runs after the animation set is assigned, so it
								// works on the set just chosen.
								unit.initAnimation();
								unit.visible = true;
								unit.side = 0;
								unit.setAction((byte)4);
								unit.setDirection((byte)2);
								// Accuracy is the complement of dodge, e.g. dodge 15 gives
								// accuracy 85.
								unit.accuracy = (short)(100 - unit.getDodge());

								BattleCanvas.new_problem[j].hp = (short)BattleCanvas.new_problem[j].getMaxHp();
								BattleCanvas.new_problem[j].visible = true;
								BattleCanvas.loadEnemyData(BattleCanvas.new_problem[j].type);
								Unit unit2 = BattleCanvas.new_problem[j];
								// Column 17 of the enemy's table row, as an absolute value, picks
								// an npcDatas row, and column 3 of that row gives the timer
								// length. That value is read for every enemy, so the absolute
								// value must always be a valid npcDatas index. Only rows 3, 4, 12,
								// 13, 14 and 17 start the enemy with a status timer.
								int abs = Math.abs(BattleCanvas.enemyTable[unit2.getTypeIndex()][17]);
								short value = DataTable.npcDatas[abs][3];
								switch (abs) {
									case 4: {
										// actionIndex is set to the same timer index just before
										// each applyStatus call.
										unit2.statusTimers[Unit2.STATE_25] = value;
										BattleCanvas.actionIndex = Unit2.STATE_25;
										unit2.applyStatus();
                                    } break;

									case 3: {
										unit2.statusTimers[0] = value;
										BattleCanvas.actionIndex = 0;
										unit2.applyStatus();
                                    } break;

									case 17: {
										// This timer is set to -1 instead of the table value.
										unit2.statusTimers[Unit2.TIMER_LONG_A] = -1;
										BattleCanvas.actionIndex = Unit2.TIMER_LONG_A;
										unit2.applyStatus();
                                    } break;

									case 14: {
										unit2.statusTimers[Unit2.STATE_11] = value;
										BattleCanvas.actionIndex = Unit2.STATE_11;
										unit2.applyStatus();
                                    } break;

									case 12: {
										unit2.statusTimers[Unit2.STATE_9] = value;
										BattleCanvas.actionIndex = Unit2.STATE_9;
										unit2.applyStatus();
                                    } break;

                                    case 13: {
										unit2.statusTimers[Unit2.STATE_10] = value;
										BattleCanvas.actionIndex = Unit2.STATE_10;
										unit2.applyStatus();
                                    } break;
                                }
                            }

                            // The positions below read BattleCanvas.rowHeight, colWidth, boxWidth
                            // and related fields, so they come after these two calls.
                            BattleCanvas.getInstance().initBattle();
                           BattleCanvas.getInstance().initLayout();

                            // 调整角色位置
							switch (GameState.m_vMons.length) {
								case 1:
									GameState.m_vMons[0].setPosition(287, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									GameState.level_num = new short[1];
									GameState.level_num[0] = 0;
									break;

								case 2:
									GameState.m_vMons[0].setPosition(287, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									GameState.m_vMons[1].setPosition(307, BattleCanvas.colWidth, BattleCanvas.counter);

									GameState.level_num = new short[2];
									GameState.level_num[0] = 1;
									GameState.level_num[1] = 0;
									break;

								case 3:
									GameState.m_vMons[0].setPosition(295, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									GameState.m_vMons[1].setPosition(312, BattleCanvas.colWidth, BattleCanvas.counter);
									GameState.m_vMons[2].setPosition(280, BattleCanvas.boxWidth, BattleCanvas.boxHeight);

									GameState.level_num = new short[3];
									GameState.level_num[0] = 1;
									GameState.level_num[1] = 0;
									GameState.level_num[2] = 2;

									break;
                            }

							// Up to four enemies are placed, each on one of the three row, column
							// and box lines; a fifth enemy or more gets no start position here.
							switch (BattleCanvas.new_problem.length) {
								case 1:
									BattleCanvas.new_problem[0].setStartPosition(462, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									break;

								case 2:
									BattleCanvas.new_problem[0].setStartPosition(496, BattleCanvas.colWidth, BattleCanvas.counter);
									BattleCanvas.new_problem[1].setStartPosition(462, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									break;

								case 3:
									BattleCanvas.new_problem[2].setStartPosition(455, BattleCanvas.boxWidth, BattleCanvas.boxHeight);
									BattleCanvas.new_problem[0].setStartPosition(496, BattleCanvas.colWidth, BattleCanvas.counter);
									BattleCanvas.new_problem[1].setStartPosition(462, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									break;
		
								case 4:
									BattleCanvas.new_problem[2].setStartPosition(472, BattleCanvas.rowHeight, BattleCanvas.expLimit);
									BattleCanvas.new_problem[0].setStartPosition(510, BattleCanvas.rowHeight, BattleCanvas.expLimit);

									BattleCanvas.new_problem[1].setStartPosition(491, BattleCanvas.colWidth, BattleCanvas.counter);
									BattleCanvas.new_problem[3].setStartPosition(455, BattleCanvas.boxWidth, BattleCanvas.boxHeight);
									break;
                            }

							BattleCanvas.setState((byte) 0);
							break;
                        }
						case 2: {
							// turn order: hero, party members, then enemies
							BattleCanvas.units = null;
							BattleCanvas.units = new Unit2[1];
							BattleCanvas.units[0] = game.self2;
							for (i = 1; i < GameState.m_vMons.length; ++i)
								BattleCanvas.units = ImageUtil.append(BattleCanvas.units, (short)BattleCanvas.units.length, GameState.m_vMons[i]);
							for (i = 0; i < BattleCanvas.new_problem.length; ++i)
								BattleCanvas.units = ImageUtil.append(BattleCanvas.units, (short)BattleCanvas.units.length, BattleCanvas.new_problem[i]);

							BattleCanvas.sortUnits(BattleCanvas.units);
							BattleCanvas.activeUnitIndex = 0;
                            break;
                        }
                    }

                    // Advances after every sub-step; after sub-step 3 the counter passes 3, goes
                    // back to 0, and the opening transition starts.
                    if (++mNumber_of_mouse > 3) {
                        mNumber_of_mouse = 0;
                        GameState.menuState = 3;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                return;
			}

            case 3: {
				BattleCanvas.getInstance().drawBackground(graphics);
				BattleCanvas.getInstance();
				// While stepEffect returns false, the screen stays black except for a band in the
				// middle that widens with BattleCanvas.transitionStep, which this code only reads
				// and resets.
				if(!BattleCanvas.stepEffect(max_count, dw_count)) {
					// open the screen from the middle
					final int step = BattleCanvas.transitionStep;
					final int steps = 4;
					game = this;
					final Graphics graphics2 = graphics;
                final int current = step;
    			graphics.setClip(0, 0, screenWidth, screenHeight);
				final int halfHeight = screenHeight / 2;
				final int parts = steps;
				final int stripHeight = halfHeight / parts;
				graphics2.setColor(0);
				// With screenHeight 320 there are four strips of 40; at step 2 the top fill covers
				// rows 0 to 80 and the bottom fill starts at row 240, leaving rows 80 to 240
				// visible.
				graphics2.fillRect(0, 0, screenWidth, screenHeight / 2 - current * stripHeight);
				graphics2.fillRect(0, screenHeight / 2 + current * stripHeight, screenWidth, screenHeight);
            	} else {

            		// Sets the step back to 0 so the next opening transition starts closed.
            		BattleCanvas.transitionStep = 0;
				GameState.menuState = 4;
            	}

                return;
            }

            case 4: {
				BattleCanvas.getInstance().drawBackground(graphics);
				// Lasts one frame: it sets the BattleCanvas state and moves on to state 5, which
				// only redraws the background; code outside this method has to change menuState to
				// leave state 5.
				BattleCanvas.setState((byte)1);
				GameState.menuState = 5;

                return;
            }

            case 5: {
				BattleCanvas.getInstance().drawBackground(graphics);
                break;
            }

            case 6: {
				BattleCanvas.getInstance().drawBackground(graphics);
				BattleCanvas.delayFrames = 30;
				// Clears the selection flag of the zone the player picked, if there is one.
				if (m_vLandObjTypes != null && selectedZone >= 0) m_vLandObjTypes[selectedZone].selected = false;
				// The frame count grows only while battleEnded is false, so the reward step waits
				// until that flag clears.
				if (!GameState.battleEnded)
					GameState.mFrameCount++;
				int slide = 80;
				final Graphics graphics2 = graphics;
				final GameState grabber2 = this;
				grabber2.m_left_red -= slide;
				// The shift is applied to the difference, so on a screen 240 wide the position
				// stops at (240 - 143) / 2 = 48.
				if (grabber2.m_left_red <= screenWidth - 143 >> 1) {
					grabber2.m_left_red = screenWidth - 143 >> 1;
                }

				graphics2.setColor(16711680);
				graphics2.drawString("Chi\u1ebfn \u0111\u1ea5u Th\u1eafng L\u1ee3i", 100, 100, 0);

                // After more than 10 frames and once stepEffect finishes, the rewards are applied
                // once, the position is reset for next time, and the reward state starts with the
                // counter at 0.
                if (GameState.mFrameCount > 10 && BattleCanvas.getInstance().stepEffect(-135, 8)) {
					 grabber2.m_left_red = 240;

                    // 战斗胜利领奖
                    BattleCanvas.getInstance().applyRewards();
                    BattleCanvas.getInstance().resetBox();
                    GameState.menuState = 8;
                    GameState.mFrameCount = 0;
                }

                // Keys are cleared on every victory frame, so any input during the sequence is
                // dropped.
                clearKeys();
                break;
            }

            case 7: {
				BattleCanvas.getInstance().drawBackground(graphics);
				// gsTimer holds the count after the increment; the first frame of this state sees
				// 1.
				final short gsTimer = ++GameState.mFrameCount;
				final Graphics graphics3 = graphics;
				final GameState grabber3 = this;
				// The overlay buffer is created only during the first 17 frames; from frame 18 on,
				// after a full defeat, it is released.
				if (grabber3.m_prot_num == null && gsTimer < 18) {
					grabber3.m_prot_num = new int[screenWidth * screenHeight];
                }

				// The defeat messages appear only when every hero is dead; otherwise this state
				// only fades and counts up to its exit.
				if (gsTimer >= 2 && BattleCanvas.allHeroesDead) {
					graphics3.setColor(16711680);
					graphics3.drawString("Chi\u1ebfn \u0111\u1ea5u th\u1ea5t b\u1ea1i", 100, 100, 0);
                }

				if (BattleCanvas.allHeroesDead) {
					// From frame 18 the screen is cleared to black, and the three lines appear at
					// frames 18, 26 and 36. Each line sits under a 110×20 black box that starts 30
					// pixels left of the line's anchor and slides right by its offset.
					if (gsTimer >= 18) {
						grabber3.m_prot_num = null;
						graphics3.setColor(0);
						graphics3.fillRect(0, 0, screenWidth, screenHeight);
						graphics3.setColor(16642505);
						graphics3.drawString("Th\u01b0\u1eddng t\u1ea1i giang h\u1ed3 ", screenWidth >> 1, (screenHeight >> 1) - 50, 17);
						graphics3.setColor(0);
						graphics3.fillRect((screenWidth >> 1) - 30 + grabber3.card_frame_y, (screenHeight >> 1) - 50, 110, 20);
                    }

					if (gsTimer >= 26) {
						graphics3.setColor(16642505);
						graphics3.drawString("N\u00e0o c\u00f3 kh\u00f4ng m\u1ea5t tay", (screenWidth >> 1) + 20, (screenHeight >> 1) - 30, 17);
						graphics3.setColor(0);
						graphics3.fillRect((screenWidth >> 1) + 20 - 30 + grabber3.card_frame_y2, (screenHeight >> 1) - 30, 110, 20);
                    }

					if (gsTimer >= 36) {
						graphics3.setColor(16642505);
						graphics3.drawString("Th\u1ec9nh l\u1ea1i t\u1edbi qua", screenWidth >> 1, screenHeight >> 1, 17);
						graphics3.setColor(0);
						graphics3.fillRect((screenWidth >> 1) - 30 + grabber3.card_frame_y3, screenHeight >> 1, 110, 20);
                    }
                }

				// Sets all three offsets back to 0 once the last box has moved past the screen
				// width; at frame 52 they are set equal to screenWidth, which does not trigger
				// this.
				if (grabber3.card_frame_y3 > screenWidth) {
					grabber3.card_frame_y = 0;
					grabber3.card_frame_y2 = 0;
					grabber3.card_frame_y3 = 0;
                }

				// darken the screen step by step through the alpha channel
				if (gsTimer == 10) {
					for (int k = grabber3.m_prot_num.length - 1; k >= 0; --k)
						grabber3.m_prot_num[k] = 1073741824;
				} else if (gsTimer == 12) {
					for (int k = grabber3.m_prot_num.length - 1; k >= 0; --k)
						grabber3.m_prot_num[k] = Integer.MIN_VALUE;
				} else if (gsTimer == 14) {
					for (int k = grabber3.m_prot_num.length - 1; k >= 0; --k)
						grabber3.m_prot_num[k] = -1073741824;
				} else if (gsTimer == 16) {
					for (int k = grabber3.m_prot_num.length - 1; k >= 0; --k)
						grabber3.m_prot_num[k] = -16777216;
                }

				if (grabber3.m_prot_num != null) {
					// Draws a fixed area 240 wide and 320 high at the origin, with alpha applied,
					// using 240 as the scan length.
					graphics3.drawRGB(grabber3.m_prot_num, 0, 240,
                        0,
                        0,
                        240,
                        320,
                        true
                    );
                }

				// Each box starts sliding on even frameCounter values only, at frames 18, 30 and
				// 42, moving charWidth each step, so the lines show at half speed, one after
				// another.
				if (GameState.mFrameCount >= 18 && frameCounter % 2 == 0) {
					grabber3.card_frame_y += GameState.charWidth;
                }

				if (GameState.mFrameCount >= 30 && frameCounter % 2 == 0) {
					grabber3.card_frame_y2 += GameState.charWidth;
                }

				if (GameState.mFrameCount >= 42 && frameCounter % 2 == 0) {
					grabber3.card_frame_y3 += GameState.charWidth;
                }

				// From frame 52 all boxes sit at screenWidth, showing every line in full.
				if (GameState.mFrameCount >= 52) {
					grabber3.card_frame_y = screenWidth;
					grabber3.card_frame_y2 = screenWidth;
					grabber3.card_frame_y3 = screenWidth;
                }

				// A key press or more than 70 frames ends the defeat screen and starts the reset
				// state with all offsets at 0.
				if (hasKeyInput() || GameState.mFrameCount > 70) {
					GameState.mFrameCount = 0;
					grabber3.card_frame_y = 0;
					grabber3.card_frame_y2 = 0;
					grabber3.card_frame_y3 = 0;
					GameState.menuState = 99;
                }

				BattleCanvas.delayFrames = 30;
				break;
            }

			case 8: {
					GameState.mFrameCount++;
					// Sets the BattleCanvas state again on every frame; the reward message appears
					// only after the sixth frame.
					BattleCanvas.setState((byte)58);
					BattleCanvas.getInstance().drawBackground(graphics);
					if(GameState.mFrameCount > 6) BattleCanvas.getInstance().drawRewardMessage(graphics);
					break;
				}

            case 9: {
                GameState.mFrameCount = 0;
                BattleCanvas.getInstance().drawBackground(graphics);
                clearKeys();
                break;
            }
            case 10: {
                GameState.mFrameCount = 0;
                BattleCanvas.getInstance().drawBackground(graphics);
                BattleCanvas.getInstance().drawSkillDialog(graphics);
                break;
            }
            case 11: {
                GameState.mFrameCount = 0;
                BattleCanvas.getInstance().drawBackground(graphics);
                // The y position cycles through 230, 231 and 232 with animTick, making the image
                // bob; with anchor 0 its left edge sits at the screen centre.
                graphics.drawImage(GameState.numimg2, screenWidth >> 1, 230 + GameState.animTick % 3, 0);
				GameState.m_tSymbol.selected = true;
                break;
            }
            case 99: {
                // The reset runs once and ends in menuState 0.
                BattleCanvas.resetState();
                // 状态重置
				for (int u = 0; u < GameState.m_vMons.length; ++u) {
					GameState.m_vMons[u].setAction((byte)0);
					GameState.m_vMons[u].updateFrame();
                }
				// Puts back each member's status byte taken when loading started; this needs
				// m_refl_hp to still hold an entry for every member.
				for (int u = 0; u < GameState.m_vMons.length; ++u)
					GameState.m_vMons[u].status = this.m_refl_hp[u];
				this.m_refl_hp = null;
				for (int u = 0; u < GameState.m_vMons.length; ++u) {
					for (int k = 0; k < GameState.m_vMons[u].statusTimers.length; ++k)
						GameState.m_vMons[u].statusTimers[k] = 0;
					// A member with 0 or less HP comes back with 1.
					if (GameState.m_vMons[u].hp <= 0)
						GameState.m_vMons[u].hp = 1;
					for (int k = 0; k < GameState.m_vMons[u].buffIds.length; ++k)
						GameState.m_vMons[u].buffIds[k] = -1;
					for (int k = 0; k < GameState.m_vMons[u].debuffIds.length; ++k)
						GameState.m_vMons[u].debuffIds[k] = -1;
					GameState.m_vMons[u].hitFlag = false;
					GameState.m_vMons[u].defending = false;
					GameState.m_vMons[u].setAction((byte)0);
					GameState.m_vMons[u].updateFrame();
					// Members marked keepSelected keep their selection through the reset.
					if (!GameState.m_vMons[u].keepSelected) {
						GameState.m_vMons[u].selected = false;
                    }

					GameState.m_vMons[u].acted = false;
					GameState.m_vMons[u].targetIndex = -1;
					// Applies the HP again through setHp after the other fields are reset.
					GameState.m_vMons[u].setHp(GameState.m_vMons[u].hp);
                }

				for (int u = 0; u < BattleCanvas.new_problem.length; ++u) {
					for (int k = 0; k < BattleCanvas.new_problem[u].drops.length; ++k)
						BattleCanvas.new_problem[u].drops[k] = -1;
					for (int k = 0; k < BattleCanvas.new_problem[u].statusTimers.length; ++k)
						BattleCanvas.new_problem[u].statusTimers[k] = 0;
					final Unit unit2 = BattleCanvas.new_problem[u];
					final Unit unit3 = unit2;
					final Unit unit4 = unit3;
                    unit4.rewardExp = 0;
					for (int k = 0; k < unit3.rewardItems.length; ++k)
						unit4.rewardItems[k] = 0;
					// Returns each enemy to fixed defaults: type -1, attack 10, defense 5, speed
					// 43, the default animation, side 1 and action 1.
					unit2.type = -1;
					unit2.baseAttack = 10;
					unit2.baseDefense = 5;
					unit2.baseSpeed = 43;
					unit2.animSet = GameState.defaultUnitAnim;
					unit2.images = GameState.defaultUnitImages;
					unit2.initAnimation();
					unit2.side = 1;
					unit2.setAction((byte)1);
					unit2.setDirection((byte)2);
					unit2.updateFrame();
					// When battleResult is 1, the drop counts and the result stay as they are; any
					// other result clears both.
					if (BattleCanvas.battleResult != 1) {
						BattleCanvas.new_problem[u].dropCount = 0;
						BattleCanvas.battleResult = 0;
                    }
                }
				// Removes one member per pass until m_vMons has drawMode entries, e.g. 3 members
				// and drawMode 1 need two passes and leave 1.
				for (int u = GameState.m_vMons.length; u > GameState.drawMode; --u) {
					GameState.m_vMons = ImageUtil.resize(GameState.m_vMons, GameState.m_vMons.length - 1);
                }

				BattleCanvas.getInstance().scrollX = -300;
				BattleCanvas.turnCount = 0;
				BattleCanvas.getInstance().m_vsSceneType = null;
				BattleCanvas.sequence = false;
				BattleCanvas.getInstance().selectedIndex = -1;
				BattleCanvas.getInstance();
				BattleCanvas.firstIndex = 0;
				GameState.mFrameCount = 0;
				GameState.menuState = 0;
				BattleCanvas.battleId = -1;
				// Nulling the enemy array and the backgrounds makes the next battle rebuild them
				// in its loading state.
				BattleCanvas.new_problem = null;
				GameState.backgroundImage = null;
				GameState.backgroundImageB = null;
				BattleCanvas.units = null;
				// Only after a defeat does the reset also call setState(6), drop the hero
				// references and clear the camera, the battle flags, SysQuakeCount and random.
				if (BattleCanvas.allHeroesDead) {
					setState((byte) 6);
					this.mCurSelect = 0;
					GameState.cameraX = 0;
					this.self2 = null;
					this.self = null;
					this.m_pOwner = null;
					GameState.battleEnded = false;
					for (int u = 0; u < this.SysQuakeCount.length; ++u)
						this.SysQuakeCount[u] = 0;
					for (int u = 0; u < this.random.length; ++u) {
						this.random[u] = 0;
                    }
					BattleCanvas.allHeroesDead = false;
                }

                break;
            }
            default:
                break;
        }
    }
}
