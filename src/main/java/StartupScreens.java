/*
 * Draws the startup splash sequence, the main logo and the two exit screens, one frame per call,
 * and switches GameState to the next state when each is done. One instance is reached through
 * getInstance. Timing uses a single timestamp slot compared with BattleCanvas.currentTime through
 * isTimeUp and resetTimer. drawExitPrompt draws an image that only drawExitMenu loads, so the menu
 * must be drawn before the prompt.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartupScreens
{
  /**
   * Index 0 is the full-screen background. Indexes 1 to 4 are overlays centred on the screen.
   */
  private Image[] splashImages = new Image[5];
  private byte mode = 0;
  private Image exitImage1;
  private Image exitImage2;
  private Image logoImage;
  /**
   * Splash step from 0 to 9. Each call draws the current step and moves on only when that step's
   * delay has passed.
   */
  private int stage = 0;
  /**
   * Only timer id 0 is used in this class.
   */
  private long[] timestamps = new long[1];
  /**
   * Counts drawLogo calls. It is static and is not reset in this class.
   */
  private static byte logoFrames = 0;
  private static StartupScreens instance = null;
  
  public final void drawSplash(Graphics graphics)
  {
    for (int i = 0; i < 5; i++) {
      if (this.splashImages[i] == null) {
        this.splashImages[i] = ImageUtil.loadImage("/splashImage" + i + ".png");
      }
    }
    // 16777215 is 0xFFFFFF, so each frame starts from a white screen.
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    switch (stage)
    {
    case 0: 
      if (isTimeUp(3000, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 1: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      if (isTimeUp(1000, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 2: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      // Anchor 3 is HCENTER | VCENTER in MIDP Graphics, so the overlay is centred 1 pixel left of
      // and 6 pixels above the screen centre. Steps 2 to 7 show overlays 1, 2, 3, 1, 2, 3 for 80
      // ms each.
      graphics.drawImage(this.splashImages[1], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      if (isTimeUp(80, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 3: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[2], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      if (isTimeUp(80, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 4: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[3], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      if (isTimeUp(80, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 5: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[1], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      if (isTimeUp(80, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 6: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[2], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      if (isTimeUp(80, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 7: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[3], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      if (isTimeUp(80, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 8: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[4], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // The final overlay stays up for 2000 ms before step 9 hands control on.
      if (isTimeUp(2000, (byte)0))
      {
        resetTimer((byte)0);
        stage += 1;
      }
      break;
    case 9: 
      graphics.drawImage(this.splashImages[0], 0, 0, 0);
      graphics.drawImage(this.splashImages[4], (GameState.screenWidth >> 1) - 1, (GameState.screenHeight >> 1) - 6, 3);
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // Leaves the splash for state 15, then drops the image references. Keys are cleared so that
      // no press from the splash carries into the next state.
      GameState.setState((byte)15);
      
      this.splashImages = null;
      this.logoImage = null;
      GameState.clearKeys();
    }
  }
  
  private boolean isTimeUp(int delay, byte timerId)
  {
    // Example: timestamp 5000 and delay 80. A time of 5079 returns false, while 5080 returns true
    // and clears the slot.
    long dueTime = this.timestamps[timerId] + delay;
    // A due check clears the timestamp to 0, so callers must call resetTimer before the next wait.
    // Otherwise the next check compares against 0 + delay.
    if (dueTime > BattleCanvas.currentTime()) {
      return false;
    }
    this.timestamps[timerId] = 0L;
    return true;
  }
  
  private final void resetTimer(byte timerId)
  {
    this.timestamps[timerId] = BattleCanvas.currentTime();
  }
  
  public final void drawLogo(Graphics graphics)
  {
    if (this.logoImage == null) {
      this.logoImage = ImageUtil.loadImage("/mainlogo.png");
    }
    logoFrames = (byte)(logoFrames + 1);
    // Anchor 20 is TOP | LEFT. The black fill below starts at y 240 and is 320 pixels high.
    graphics.drawImage(this.logoImage, 0, 0, 20);
    graphics.setColor(0);
    graphics.fillRect(0, 240, 240, 320);
    // The state switches on the 21st call, since the counter is incremented before this test.
    if (logoFrames > 20) {
      GameState.setState((byte)50);
    }
  }
  
  public static StartupScreens getInstance()
  {
    if (instance == null) {
      instance = new StartupScreens();
    }
    return instance;
  }
  
  public final void drawExitMenu(Graphics graphics)
  {
    // Both images are loaded when exitImage2 is null. Key 17 leads to state 6 and key 18 to state
    // 53.
    if (this.exitImage2 == null)
    {
      this.exitImage1 = ImageUtil.loadImage("/exit1.png");
      this.exitImage2 = ImageUtil.loadImage("/exit2.png");
    }
    graphics.drawImage(this.exitImage1, 0, 0, 20);
    if (GameState.consumeKeyAndClear(17))
    {
      GameState.setState((byte)6);
      GameState.clearKeys();
    }
    else if (GameState.consumeKeyAndClear(18))
    {
      GameState.setState((byte)53);
      GameState.clearKeys();
    }
  }
  
  public final void drawExitPrompt(Graphics graphics)
  {
    graphics.drawImage(this.exitImage2, 0, 0, 20);
    if (GameState.consumeKeyAndClear(17))
    {
      // Either key ends the game; this one then asks the phone to open the address.
      GameState.instance.exitGame();
      try
      {
        GameState.midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
      }
      catch (ConnectionNotFoundException e) {}
      GameState.clearKeys();
    }
    else if (GameState.consumeKeyAndClear(18))
    {
      GameState.instance.exitGame();
      GameState.clearKeys();
    }
  }
}
