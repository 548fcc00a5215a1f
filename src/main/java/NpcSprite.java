/*
 * Sets up and draws one map character whose look is chosen by a numeric state code, using
 * animation data cached in static GameState fields that are filled on first use and then shared by
 * every sprite of that group. configure reads an id, the state, and placement data: either a fixed
 * tile or a list of records keyed on GameState.instance.counters[0]. paint then culls and draws
 * the sprite only when it was placed. allowedStep and stepInDirection move the sprite: the first
 * shortens a step so the box does not overlap the active actor, the second checks tile walkability
 * along the leading edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcSprite
  extends Unit2
{
  /**
   * Points into a shared GameState cache chosen in configure. The array is shared with other
   * sprites, so changing its contents changes them all.
   */
  private Image[] frames = null;
  
  /**
   * Shared cache reference set together with frames. paint passes both to drawAnimationFrame, so
   * configure must run before paint.
   */
  private AnimationSet animation = null;
  
  /**
   * Route endpoints in pixels: row 0 is the start and row 1 is the target. configure fills them
   * only for states of 190 or more.
   */
  public int[][] waypoints = new int[2][2];
  // the waypoint, 0 or 1, that the sprite walks to
  public byte waypointIndex = 0;
  /**
   * Among the shown states, only 111 sets this to true.
   */
  public boolean engaged = false;
  
  /**
   * params layout: [0] instance id, [1] state, then placement data from [2]. When [2] and [3] are
   * both -1, [4..7] give the tile, mode and direction. Otherwise records of six shorts follow.
   * Example: {7, 128, -1, -1, 3, 5, 0, 2} loads the nvdizi set if it is not cached yet, places the
   * sprite at tile (3, 5) with mode 0 and direction 2, and marks that map tile.
   */
  public final void configure(short[] params)
  {
    this.instanceId = params[0];
    this.state = params[1];
    // boundX and boundY are half extents, since allowedStep builds a box 2*boundX wide and
    // 2*boundY high. The default 10x5 box is 20x10 pixels. Several cases assign the same values
    // again, which has no effect.
    this.dirty = false;
    this.boundX = 10;
    this.boundY = 5;
    // A state with no case keeps the previous animation and frames, which are null on a new
    // instance. The bounds and placement code below still run for it.
    switch (this.state)
    {
    case 111: 
      this.pad = 43;
      this.animation = GameState.xuAnim;this.frames = GameState.xuFrames;
      this.engaged = true;
      setFrames();
      break;
    case 150: 
      this.pad = 43;
      this.animation = GameState.monsterAnim;this.frames = GameState.monsterFrames;
      setFrames();
      break;
    case 132: 
      this.pad = 43;
      // The frame array is loaded only together with its animation, so testing the animation alone
      // is enough to tell whether the pair is cached. The same test-then-load pattern repeats in
      // each case that loads data.
      if (GameState.xuehunjiAnim == null)
      {
        GameState.xuehunjiAnim = AnimationSet.load("/xuehunji.ct");
        // Two loaders are used across the cases: loadImages with an .mpng file and index 0, and
        // loadFrames with a .pkg file and the prefix "n". A case must keep the loader that matches
        // its file type.
        GameState.xuehunjiFrames = AnimationSet.loadImages(GameState.xuehunjiAnim, "/xuehunji_0_1.mpng", 0);
      }
      this.animation = GameState.xuehunjiAnim;this.frames = GameState.xuehunjiFrames;
      setFrames();
      break;
    case 122: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.hamaAnim == null)
      {
        GameState.hamaAnim = AnimationSet.load("/hama.ct");
        GameState.hamaFrames = AnimationSet.loadImages(GameState.hamaAnim, "/hama_0_1.mpng", 0);
      }
      this.animation = GameState.hamaAnim;this.frames = GameState.hamaFrames;
      setFrames();
      break;
    case 125: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.huizhaoAnim == null)
      {
        GameState.huizhaoAnim = AnimationSet.load("/npc/huizhao.ct");
        GameState.huizhaoFrames = AnimationSet.loadFrames(GameState.huizhaoAnim, "/npc/huizhao.pkg", "n");
      }
      this.animation = GameState.huizhaoAnim;this.frames = GameState.huizhaoFrames;
      setFrames();
      break;
    case 123: 
      this.pad = 43;
      if (GameState.kuiyaoAnim == null)
      {
        GameState.kuiyaoAnim = AnimationSet.load("/kuiyao.ct");
        GameState.kuiyaoFrames = AnimationSet.loadImages(GameState.kuiyaoAnim, "/kuiyao_0_1.mpng", 0);
      }
      this.animation = GameState.kuiyaoAnim;this.frames = GameState.kuiyaoFrames;
      setFrames();
      break;
    case 147: 
      this.pad = 43;
      if (GameState.maoqiuAnim == null)
      {
        GameState.maoqiuAnim = AnimationSet.load("/maoqiu.ct");
        GameState.maoqiuFrames = AnimationSet.loadImages(GameState.maoqiuAnim, "/maoqiu_0_1.mpng", 0);
      }
      this.animation = GameState.maoqiuAnim;this.frames = GameState.maoqiuFrames;
      setFrames();
      break;
    case 135: 
      this.pad = 43;
      if (GameState.liaoriAnim == null)
      {
        GameState.liaoriAnim = AnimationSet.load("/liaori.ct");
        GameState.liaoriFrames = AnimationSet.loadImages(GameState.liaoriAnim, "/liaori_0_1.mpng", 0);
      }
      this.animation = GameState.liaoriAnim;this.frames = GameState.liaoriFrames;
      setFrames();
      break;
    case 145: 
      this.pad = 43;
      if (GameState.niaorenAnim == null)
      {
        GameState.niaorenAnim = AnimationSet.load("/niaoren.ct");
        GameState.niaorenFrames = AnimationSet.loadImages(GameState.niaorenAnim, "/niaoren_0_1.mpng", 0);
      }
      this.animation = GameState.niaorenAnim;this.frames = GameState.niaorenFrames;
      setFrames();
      break;
    case 109: 
      this.pad = 43;
      // xuAnim, monsterAnim and huiAnim are never loaded here and must already be filled
      // before these states are configured.
      this.animation = GameState.huiAnim;this.frames = GameState.huiImages;
      setFrames();
      break;
    // States 144 and 146 share the jiangshi cache, so whichever is configured first loads it for
    // both.
    case 144: 
    case 146: 
      this.pad = 43;
      if (GameState.jiangshiAnim == null)
      {
        GameState.jiangshiAnim = AnimationSet.load("/jiangshi.ct");
        GameState.jiangshiFrames = AnimationSet.loadImages(GameState.jiangshiAnim, "/jiangshi_0_1.mpng", 0);
      }
      this.animation = GameState.jiangshiAnim;this.frames = GameState.jiangshiFrames;
      setFrames();
      break;
    case 118: 
      this.pad = 43;
      if (GameState.boluodawangAnim == null)
      {
        GameState.boluodawangAnim = AnimationSet.load("/boluodawang.ct");
        GameState.boluodawangFrames = AnimationSet.loadImages(GameState.boluodawangAnim, "/boluodawang_0_1.mpng", 0);
      }
      this.animation = GameState.boluodawangAnim;this.frames = GameState.boluodawangFrames;
      setFrames();
      break;
    case 103: 
    case 121: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.huanzulaorenAnim == null)
      {
        GameState.huanzulaorenAnim = AnimationSet.load("/npc/huanzulaoren.ct");
        // The cache check and the assignment use huanzulaoren, while the package path reads
        // hanzulaoren. Both 103 and 121 use this pair.
        GameState.huanzulaorenFrames = AnimationSet.loadFrames(GameState.huanzulaorenAnim, "/npc/hanzulaoren.pkg", "n");
      }
      this.animation = GameState.huanzulaorenAnim;this.frames = GameState.huanzulaorenFrames;
      setFrames();
      break;
    case 110: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.laobanAnim == null)
      {
        GameState.laobanAnim = AnimationSet.load("/npc/laoban.ct");
        GameState.laobanFrames = AnimationSet.loadFrames(GameState.laobanAnim, "/npc/laoban.pkg", "n");
      }
      this.animation = GameState.laobanAnim;this.frames = GameState.laobanFrames;
      setFrames();
      break;
    case 119: 
      this.pad = 43;
      this.animation = GameState.xuAnim;this.frames = GameState.xuFrames;
      setFrames();
      break;
    case 108: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.hanzunvAnim == null)
      {
        GameState.hanzunvAnim = AnimationSet.load("/npc/HanZunv.ct");
        GameState.hanzunvFrames = AnimationSet.loadFrames(GameState.hanzunvAnim, "/npc/hanzunv.pkg", "n");
      }
      this.animation = GameState.hanzunvAnim;this.frames = GameState.hanzunvFrames;
      setFrames();
      break;
    case 106: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.hanzunanAnim == null)
      {
        GameState.hanzunanAnim = AnimationSet.load("/npc/hanzunan.ct");
        GameState.hanzunanFrames = AnimationSet.loadFrames(GameState.hanzunanAnim, "/npc/hanzunan.pkg", "n");
      }
      this.animation = GameState.hanzunanAnim;this.frames = GameState.hanzunanFrames;
      setFrames();
      break;
    case 104: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.shiweinanAnim == null)
      {
        GameState.shiweinanAnim = AnimationSet.load("/npc/shiweinan.ct");
        GameState.shiweinanFrames = AnimationSet.loadFrames(GameState.shiweinanAnim, "/npc/shiweinan.pkg", "n");
      }
      this.animation = GameState.shiweinanAnim;this.frames = GameState.shiweinanFrames;
      setFrames();
      break;
    case 105: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.shiweinvAnim == null)
      {
        GameState.shiweinvAnim = AnimationSet.load("/npc/shiweinv.ct");
        GameState.shiweinvFrames = AnimationSet.loadFrames(GameState.shiweinvAnim, "/npc/shiweinv.pkg", "n");
      }
      this.animation = GameState.shiweinvAnim;this.frames = GameState.shiweinvFrames;
      setFrames();
      break;
    case 116: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.qingyangAnim == null)
      {
        GameState.qingyangAnim = AnimationSet.load("/npc/qingyang.ct");
        GameState.qingyangFrames = AnimationSet.loadFrames(GameState.qingyangAnim, "/npc/qingyang.pkg", "n");
      }
      this.animation = GameState.qingyangAnim;this.frames = GameState.qingyangFrames;
      setFrames();
      break;
    case 112: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.xingqiAnim == null)
      {
        GameState.xingqiAnim = AnimationSet.load("/npc/xingqi.ct");
        GameState.xingqiFrames = AnimationSet.loadFrames(GameState.xingqiAnim, "/npc/xingqi.pkg", "n");
      }
      this.animation = GameState.xingqiAnim;this.frames = GameState.xingqiFrames;
      setFrames();
      break;
    case 115: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.nandiziAnim == null)
      {
        GameState.nandiziAnim = AnimationSet.load("/npc/nandizi.ct");
        GameState.nandiziFrames = AnimationSet.loadFrames(GameState.nandiziAnim, "/npc/nandizi.pkg", "n");
      }
      this.animation = GameState.nandiziAnim;this.frames = GameState.nandiziFrames;
      setFrames();
      break;
    case 113: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.situnanAnim == null)
      {
        GameState.situnanAnim = AnimationSet.load("/npc/situnan.ct");
        GameState.situnanFrames = AnimationSet.loadFrames(GameState.situnanAnim, "/npc/situnan.pkg", "n");
      }
      this.animation = GameState.situnanAnim;this.frames = GameState.situnanFrames;
      setFrames();
      break;
    case 127: 
    // 127 and 190 reuse the same nandizi cache as state 115. Because 190 is at least 190, a ranged
    // record for it sets up a route instead of taking a mode and direction.
    case 190: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.nandiziAnim == null)
      {
        GameState.nandiziAnim = AnimationSet.load("/npc/nandizi.ct");
        GameState.nandiziFrames = AnimationSet.loadFrames(GameState.nandiziAnim, "/npc/nandizi.pkg", "n");
      }
      this.animation = GameState.nandiziAnim;this.frames = GameState.nandiziFrames;
      setFrames();
      break;
    case 128: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.nvdiziAnim == null)
      {
        GameState.nvdiziAnim = AnimationSet.load("/npc/nvdizi.ct");
        GameState.nvdiziFrames = AnimationSet.loadFrames(GameState.nvdiziAnim, "/npc/nvdizi.pkg", "n");
      }
      this.animation = GameState.nvdiziAnim;this.frames = GameState.nvdiziFrames;
      setFrames();
      break;
    case 114: 
    case 117: 
    case 124: 
    case 126: 
    case 138: 
    // Six states share the zhanglao cache, and 120 below repeats the same body. Whichever of them
    // is configured first loads the data for all seven.
    case 191: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.zhanglaoAnim == null)
      {
        GameState.zhanglaoAnim = AnimationSet.load("/npc/Zhanglao.ct");
        GameState.zhanglaoFrames = AnimationSet.loadFrames(GameState.zhanglaoAnim, "/npc/zhanglao.pkg", "n");
      }
      this.animation = GameState.zhanglaoAnim;this.frames = GameState.zhanglaoFrames;
      setFrames();
      break;
    case 120: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.zhanglaoAnim == null)
      {
        GameState.zhanglaoAnim = AnimationSet.load("/npc/Zhanglao.ct");
        GameState.zhanglaoFrames = AnimationSet.loadFrames(GameState.zhanglaoAnim, "/npc/zhanglao.pkg", "n");
      }
      this.animation = GameState.zhanglaoAnim;this.frames = GameState.zhanglaoFrames;
      setFrames();
      break;
    case 129: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.xiaonanhaiAnim == null)
      {
        GameState.xiaonanhaiAnim = AnimationSet.load("/npc/xiaonanhai.ct");
        GameState.xiaonanhaiFrames = AnimationSet.loadFrames(GameState.xiaonanhaiAnim, "/npc/xiaonanhai.pkg", "n");
      }
      this.animation = GameState.xiaonanhaiAnim;this.frames = GameState.xiaonanhaiFrames;
      setFrames();
      break;
    case 133: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.siduanAnim == null)
      {
        GameState.siduanAnim = AnimationSet.load("/npc/siduan.ct");
        GameState.siduanFrames = AnimationSet.loadFrames(GameState.siduanAnim, "/npc/siduan.pkg", "n");
      }
      this.animation = GameState.siduanAnim;this.frames = GameState.siduanFrames;
      setFrames();
      break;
    case 131: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.dianxiaoerAnim == null)
      {
        GameState.dianxiaoerAnim = AnimationSet.load("/npc/dianxiaoer.ct");
        GameState.dianxiaoerFrames = AnimationSet.loadFrames(GameState.dianxiaoerAnim, "/npc/dianxiaoer.pkg", "n");
      }
      this.animation = GameState.dianxiaoerAnim;this.frames = GameState.dianxiaoerFrames;
      setFrames();
      break;
    case 136: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.daoshiAnim == null)
      {
        GameState.daoshiAnim = AnimationSet.load("/npc/daoshi.ct");
        GameState.daoshiFrames = AnimationSet.loadFrames(GameState.daoshiAnim, "/npc/daoshi.pkg", "n");
      }
      this.animation = GameState.daoshiAnim;this.frames = GameState.daoshiFrames;
      setFrames();
      break;
    case 137: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.xiaonvhaiAnim == null)
      {
        GameState.xiaonvhaiAnim = AnimationSet.load("/npc/xiaonvhai.ct");
        GameState.xiaonvhaiFrames = AnimationSet.loadFrames(GameState.xiaonvhaiAnim, "/npc/xiaonvhai.pkg", "n");
      }
      this.animation = GameState.xiaonvhaiAnim;this.frames = GameState.xiaonvhaiFrames;
      setFrames();
      break;
    case 141: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.hanzunv2Anim == null)
      {
        GameState.hanzunv2Anim = AnimationSet.load("/npc/hanzunv2.ct");
        GameState.hanzunv2Frames = AnimationSet.loadFrames(GameState.hanzunv2Anim, "/npc/hanzhunv2.pkg", "n");
      }
      this.animation = GameState.hanzunv2Anim;this.frames = GameState.hanzunv2Frames;
      setFrames();
      break;
    case 142: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.nanchidaoAnim == null)
      {
        GameState.nanchidaoAnim = AnimationSet.load("/npc/nanchidao.ct");
        GameState.nanchidaoFrames = AnimationSet.loadFrames(GameState.nanchidaoAnim, "/npc/nanchidao.pkg", "n");
      }
      this.animation = GameState.nanchidaoAnim;this.frames = GameState.nanchidaoFrames;
      setFrames();
      break;
    case 134: 
      this.boundX = 10;
      this.boundY = 5;
      this.pad = 43;
      if (GameState.zhouchiyanAnim == null)
      {
        GameState.zhouchiyanAnim = AnimationSet.load("/npc/zhouchiyan.ct");
        GameState.zhouchiyanFrames = AnimationSet.loadFrames(GameState.zhouchiyanAnim, "/npc/zhouchiyan.pkg", "n");
      }
      this.animation = GameState.zhouchiyanAnim;this.frames = GameState.zhouchiyanFrames;
      setFrames();
      break;
    case 139: 
      this.pad = 43;
      if (GameState.feifeiAnim == null)
      {
        GameState.feifeiAnim = AnimationSet.load("/feifei.ct");
        GameState.feifeiFrames = AnimationSet.loadImages(GameState.feifeiAnim, "/feifei_0_1.mpng", 0);
      }
      this.animation = GameState.feifeiAnim;this.frames = GameState.feifeiFrames;
      setFrames();
      break;
    case 143: 
      this.pad = 43;
      if (GameState.huohuAnim == null)
      {
        GameState.huohuAnim = AnimationSet.load("/huohu.ct");
        GameState.huohuFrames = AnimationSet.loadImages(GameState.huohuAnim, "/huohu_0_1.mpng", 0);
      }
      this.animation = GameState.huohuAnim;this.frames = GameState.huohuFrames;
      setFrames();
      break;
    // State 130 uses the same huohu cache as 143, so the data loads only once between them.
    case 130: 
      this.pad = 43;
      if (GameState.huohuAnim == null)
      {
        GameState.huohuAnim = AnimationSet.load("/huohu.ct");
        GameState.huohuFrames = AnimationSet.loadImages(GameState.huohuAnim, "/huohu_0_1.mpng", 0);
      }
      this.animation = GameState.huohuAnim;this.frames = GameState.huohuFrames;
      setFrames();
      break;
    case 140: 
      this.pad = 43;
      if (GameState.shenvAnim == null)
      {
        GameState.shenvAnim = AnimationSet.load("/shenv.ct");
        GameState.shenvFrames = AnimationSet.loadImages(GameState.shenvAnim, "/shenv_0_1.mpng", 0);
      }
      this.animation = GameState.shenvAnim;this.frames = GameState.shenvFrames;
      setFrames();
    }
    // Default speed row, set before placement. Only the route branch raises it to 3.
    this.speedRow = 2;
    // A -1 in both id-range slots means a fixed placement; otherwise params[2..] holds six-value
    // records and the first whose id range contains counters[0] places the sprite.
    if ((params[2] == -1) && (params[3] == -1))
    {
      // fixed placement: the tile is marked as occupied on the map
      this.onMap = true;
      setTile(params[4], params[5]);
      // setTile must come first because this call reads the tileX and tileY it produces. The map
      // tile is marked 1 only for fixed placements, never for ranged records.
      TileMap.getInstance().setTile(this.tileY, this.tileX, (short)1);
      setMode((byte)params[6]);
      setDirection((byte)params[7]);
    }
    else
    {
      this.onMap = false;
      // records of six values: id range, tile, and mode/direction (or route target for states >= 190)
      for (int i = 2; i < params.length; i += 6) {
        // The range is inclusive at both ends: record [lo, hi] matches when lo <= counters[0] <=
        // hi.
        if ((GameState.instance.counters[0] <= params[(i + 1)]) && (GameState.instance.counters[0] >= params[i]))
        {
          setTile(params[(i + 2)], params[(i + 3)]);
          // Below 190, the last two record values are the mode and direction. From 190 upward, the
          // same two slots are read as a target tile instead.
          if (this.state < 190)
          {
            setMode((byte)params[(i + 4)]);
            setDirection((byte)params[(i + 5)]);
          }
          else
          {
            this.speedRow = 3;
            // The route runs from the position just set by setTile to the target in waypoints[1].
            this.waypoints[0][0] = this.posX;
            this.waypoints[0][1] = this.posY;
            // The target is the pixel centre of a 24-pixel tile: 12 + 24*n. For n = 3 that gives
            // 84. The x coordinate comes from slot i+5 and the y coordinate from slot i+4, the
            // reverse of the order setTile receives.
            this.waypoints[1][0] = (12 + 24 * params[(i + 5)]);
            this.waypoints[1][1] = (12 + 24 * params[(i + 4)]);
            // Route sprites always start with routeMode 2, mode 1 and direction 2, whatever the
            // record held.
            this.routeMode = 2;
            setMode((byte)1);
            setDirection((byte)2);
          }
          // onMap doubles as the visibility flag in paint; it stays false when no record
          // matches, so the sprite is never drawn.
          this.onMap = true;
          break;
        }
      }
    }
    // This runs after placement so it sees the final mode and direction. It also runs when no
    // record matched and onMap stayed false.
    pickAnimation();
  }
  
  public final void paint(Graphics graphics)
  {
    if (!this.onMap) {
      return;
    }
    // The culling box starts boundX left of the sprite and pad pixels above it. It is 2*boundX
    // wide and 2*boundY + pad high, so the 43-pixel pad covers art drawn above the feet. Example:
    // posX 100, cameraX 40, boundX 10 gives a left edge of 50 on screen.
    if (!ImageUtil.inView(this.posX - TileMap.cameraX - this.boundX, this.posY - TileMap.cameraY - this.pad, this.boundX * 2, (this.boundY << 1) + this.pad, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
      return;
    }
    // Every listed mode draws the same frame. Modes not listed, such as 5 or 9, draw no frame but
    // still reach drawOverlay below.
    switch (getMode())
    {
    case 0: 
      drawAnimationFrame(graphics);
      break;
    case 1: 
      drawAnimationFrame(graphics);
      break;
    case 2: 
      drawAnimationFrame(graphics);
      break;
    case 3: 
      drawAnimationFrame(graphics);
      break;
    case 4: 
      drawAnimationFrame(graphics);
      break;
    case 6: 
      drawAnimationFrame(graphics);
      break;
    case 7: 
      drawAnimationFrame(graphics);
      break;
    case 8: 
      drawAnimationFrame(graphics);
      break;
    case 20: 
      drawAnimationFrame(graphics);
      break;
    case 21: 
    case 22: 
      drawAnimationFrame(graphics);
      break;
    case 27: 
      drawAnimationFrame(graphics);
      break;
    case 28: 
      drawAnimationFrame(graphics);
      break;
    case 29: 
      drawAnimationFrame(graphics);
    }
    // The overlay is drawn for any mode once the sprite is placed and in view.
    drawOverlay(graphics);
  }
  
  private void drawAnimationFrame(Graphics graphics)
  {
    drawAnimationFrame(graphics, this.animation, this.frames);
  }
  
  // Shrinks the step until the moved box no longer overlaps the player.
  short allowedStep(short distance, byte dir)
  {
    // When this check is true, the sprite gets no movement at all, whatever distance was asked
    // for.
    if (BattleCanvas.verifyCodeA()) {
      return 0;
    }
    int x = 0;int y = 0;
    // The full distance is tried first and then reduced by one each pass. Example: distance 4 with
    // an overlap at 4 and 3 but not at 2 returns 2. If every length overlaps, the loop ends at 0.
    while (distance > 0)
    {
      boolean clear = true;
      // Directions: 0 moves y down the screen axis (posY decreases), 1 increases x, 2 increases y,
      // 3 decreases x. Each case offsets only the moving axis of the box.
      switch (dir)
      {
      case 0: 
        x = this.posX - this.boundX;
        y = this.posY - distance - this.boundY;
        break;
      case 1: 
        x = this.posX + distance - this.boundX;
        y = this.posY - this.boundY;
        break;
      case 2: 
        x = this.posX - this.boundX;
        y = this.posY + distance - this.boundY;
        break;
      case 3: 
        x = this.posX - distance - this.boundX;
        y = this.posY - this.boundY;
      }
      int width = this.boundX * 2;
      int height = this.boundY * 2;
      // The active actor's box is built with the same half-extent rule, so its size comes from its
      // own boundX and boundY.
      int playerX = GameState.activeActor.posX - GameState.activeActor.boundX;
      int playerY = GameState.activeActor.posY - GameState.activeActor.boundY;
      int playerWidth = GameState.activeActor.boundX * 2;
      int playerHeight = GameState.activeActor.boundY * 2;
      
      TileMap.getInstance();
      if (TileMap.rectsOverlap(x, y, width, height, playerX, playerY, playerWidth, playerHeight)) {
        clear = false;
      }
      if (clear) {
        break;
      }
      distance = (short)(distance - 1);
    }
    return distance;
  }
  
  void stepInDirection(short step, byte dir)
  {
    // Each case probes three points on the edge the sprite moves toward, at the new position: both
    // corners and the midpoint. For a left move the x is posX - step - boundX, and y is posY -
    // boundY, posY and posY + boundY.
    boolean first = false;boolean middle = false;boolean last = false;
    switch (dir)
    {
    case 3: 
      // isWalkable must be true at all three probe points (both corners and the centre of the
      // leading edge) for the move to proceed. Otherwise the sprite snaps flush against the inner
      // edge of its current 24-pixel tile.
      first = TileMap.getInstance().isWalkable(this.posX - step - this.boundX, this.posY - this.boundY);
      middle = TileMap.getInstance().isWalkable(this.posX - step - this.boundX, this.posY);
      last = TileMap.getInstance().isWalkable(this.posX - step - this.boundX, this.posY + this.boundY);
      if ((first) && (middle) && (last))
      {
        this.posX -= step;
      }
      else
      {
        // If the move is blocked, the sprite snaps one pixel inside its current tile edge instead
        // of moving partway. Example: tileX 4 and boundX 10 give posX = 96 + 10 + 1 = 107. This
        // depends on tileX matching the current position, and this method does not update tileX or
        // tileY.
        this.posX = (this.tileX * 24 + this.boundX + 1);
        return;
      }
      break;
    case 1: 
      first = TileMap.getInstance().isWalkable(this.posX + step + this.boundX, this.posY - this.boundY);
      middle = TileMap.getInstance().isWalkable(this.posX + step + this.boundX, this.posY);
      last = TileMap.getInstance().isWalkable(this.posX + step + this.boundX, this.posY + this.boundY);
      if ((first) && (middle) && (last))
      {
        this.posX += step;
      }
      else
      {
        // Right-hand clamp: with tileX 4 and boundX 10, posX = 120 - 10 - 1 = 109. This break ends
        // the method just as the return does in the other cases.
        this.posX = ((this.tileX + 1) * 24 - this.boundX - 1);
        break;
      }
      break;
    case 0: 
      first = TileMap.getInstance().isWalkable(this.posX - this.boundX, this.posY - step - this.boundY);
      middle = TileMap.getInstance().isWalkable(this.posX, this.posY - step - this.boundY);
      last = TileMap.getInstance().isWalkable(this.posX + this.boundX, this.posY - step - this.boundY);
      if ((first) && (middle) && (last))
      {
        this.posY -= step;
      }
      else
      {
        // Clamp on the upward move to one pixel inside the tile's top edge. Example: tileY 2 and
        // boundY 5 give 48 + 5 + 1 = 54.
        this.posY = (this.tileY * 24 + this.boundY + 1);
        return;
      }
      break;
    case 2: 
      first = TileMap.getInstance().isWalkable(this.posX - this.boundX, this.posY + step + this.boundY);
      middle = TileMap.getInstance().isWalkable(this.posX, this.posY + step + this.boundY);
      last = TileMap.getInstance().isWalkable(this.posX + this.boundX, this.posY + step + this.boundY);
      if ((first) && (middle) && (last))
      {
        this.posY += step;
      }
      else
      {
        // Downward clamp: with tileY 2 and boundY 5, posY = 72 - 5 - 1 = 66.
        this.posY = ((this.tileY + 1) * 24 - this.boundY - 1);
        return;
      }
    }
  }
}
