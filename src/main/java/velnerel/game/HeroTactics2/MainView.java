/*
 * Runs the game's drawing loop on its own thread over a SurfaceView and holds the shared game
 * state. The constructor loads tuning rules, sound settings and saved progress before the first
 * frame. Touches go first to a stack of widgets, then to the current scene, and popup results come
 * back through handleInput. A scene change is only requested by changeScene; the loop thread
 * builds the new scene on a later frame and draws nothing until that finishes. Touch handling and
 * each frame both lock the surface holder, and progress is stored in one record whose field order
 * loadProgress and saveProgress must share.
 */
package velnerel.game.HeroTactics2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.metaps.Exchanger;

import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.ImageButton;
import velnerel.core.NumberSprite;
import velnerel.core.Point;
import velnerel.core.PopupDialog;
import velnerel.core.RankingClient;
import velnerel.core.RecordStore;
import velnerel.core.SoundPlayer;
import velnerel.core.SpriteList;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;
import velnerel.core.Trig;
import velnerel.core.Widget;

public class MainView
  extends SurfaceView
  implements SurfaceHolder.Callback, Runnable
{
  /**
   * Volatile so that pause(), called on another thread, is seen by the loop in run() on its next
   * check.
   */
  static volatile boolean running = true;
  static int lastKeyCode = 0;
  /**
   * Must be assigned before sendToHandler, requestExit, a Back key press or handleInput cases 51
   * and 52 run, since each of those dereferences it.
   */
  public static Handler handler;
  private Thread thread;
  public static boolean paused;
  public static boolean soundOn = true;
  static GameCanvas graphics;
  public static int designWidth;
  public static int designHeight;
  public static int halfWidth;
  public static int halfHeight;
  static int sceneType;
  static int sceneIndex;
  // picks the prefix of the scene script files: 3 reads scene<N>
  static int platform = 3;
  /**
   * Widgets drawn over the current scene in insertion order and given touches from last to first;
   * cleared on every scene change.
   */
  static SpriteList sceneStack = new SpriteList();
  static RankingClient rankingClient = null;
  public static NumberSprite[] textLabels;
  /**
   * One entry per slot, set to -1 when no saved progress exists.
   */
  int[] skillSlots = new int[4];
  public String[] labelTexts = new String[3];
  /**
   * Filled only by loadProgress; saveProgress reads all 64 entries, so loadProgress must run
   * first.
   */
  SpriteData[] tokens = new SpriteData[64];
  /**
   * Each row is sized by the record count of its skill file in the constructor; row i also indexes
   * skillBase[i].
   */
  int[][] skillCounts = new int[4][];
  int[][] skillBase = new int[4][];
  /**
   * Three rows of 65 cells; a fresh game sets every cell to -1, and handleInput indexes a cell by
   * sceneIndex and selectedIndex.
   */
  short[][] cellStates = new short[3][65];
  int selectedIndex;
  int stageNo;
  int stageSub;
  // score is stored multiplied by 135
  static long scoreTicks;
  /**
   * Eases toward getScore() in steps, so the shown number counts up or down instead of jumping.
   */
  int displayedScore;
  static SkillPanel skillManager;
  int pendingReward;
  long lastFrameTime;
  int frameTime;
  int lastScene;
  ImageButton overlayButton;
  /**
   * 0 means no change is pending, 1 means the next frame runs the first transition step, and 2
   * means the next frame builds the scene.
   */
  int transitionStep;
  long frameDelta;
  boolean pendingFlag;
  private SurfaceHolder holder;
  GameObject currentScene;
  float zoom;
  float offsetY;
  boolean firstRun;
  Point fader;
  public Context context;
  Bitmap[] loadingImages = new Bitmap[3];
  public static SoundPlayer soundManager = new SoundPlayer();
  Sprite clickEffect;
  SlotGrid gameState;
  
  public MainView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    holder = getHolder();
    holder.addCallback(this);
    graphics = new GameCanvas();
    GameCanvas.setContext(context);
    // Fixed design resolution; touch input is divided by the canvas scale so coordinates stay in
    // this 816 by 480 space.
    designWidth = 816;
    designHeight = 480;
    halfWidth = designWidth / 2;
    halfHeight = designHeight / 2;
    setFocusable(true);
    
    currentScene = null;
    zoom = 1.0F;
    offsetY = 0.0F;
    
    Widget.mainView = this;
    GameObject.mainView = this;
    
    textLabels = new NumberSprite[8];
    textLabels[0] = new NumberSprite("0", 12);
    textLabels[1] = new NumberSprite("1", 20);
    textLabels[2] = new NumberSprite("2", 28);
    textLabels[3] = new NumberSprite("3", 12);
    textLabels[4] = new NumberSprite("4", 0);
    textLabels[5] = new NumberSprite("5", 0);
    textLabels[6] = new NumberSprite("6", 22);
    textLabels[7] = new NumberSprite("7", 28);
    
    firstRun = false;
    fader = new Point();
    skillManager = new SkillPanel();
    
    sceneIndex = 0;
    
    clickEffect = new Sprite("eff/click", -1, 0);
    fader.posX = -1;
    
    // Each of the four skill files sizes both rows; for each record the first byte is skipped and
    // the next short becomes the base value that countActiveSkills compares with 60.
    for (int i = 0; i < 4; i++)
    {
      DataFile skillFile = new DataFile("skill" + i);
      skillCounts[i] = new int[skillFile.count];
      skillBase[i] = new int[skillFile.count];
      for (int j = 0; j < skillBase[i].length; j++)
      {
        skillFile.loadRecord(j);
        skillFile.readByte();
        skillBase[i][j] = skillFile.readShort();
      }
    }
    // Must exist before loadProgress, which writes unlockedCount.
    gameState = new SlotGrid();
    gameState.initSlots();
    
    for (int i = 0; i < 3; i++) {
      loadingImages[i] = GameCanvas.loadBitmap("img/load" + i + ".png");
    }
    Battle.view = this;
    
    // Records map by position to tuning values; records after the sixth are still read, and their
    // values are dropped.
    DataFile rules = new DataFile("rule");
    for (int i = 0; i < rules.count; i++)
    {
      rules.loadRecord(i);
      switch (i)
      {
      case 0: 
        Unit.defaultAttackTicks = rules.readInt();
        break;
      case 1: 
        Unit.defaultCastTicks = rules.readInt();
        break;
      case 2: 
        Battle.costBase = rules.readInt();
        break;
      case 3: 
        Battle.cooldownTicks = rules.readInt();
        break;
      case 4: 
        Battle.costStep = rules.readInt();
        break;
      case 5: 
        Battle.bonusScale = rules.readInt();
        break;
      default: 
        rules.readInt();
      }
    }
    // The config record holds a boolean then an int, the same order saveConfig writes; with no
    // record, sound is on and the volume is 2.
    RecordStore store = new RecordStore();
    if (store.open("ht2o_cfg", false))
    {
      soundOn = store.readBoolean();
      int j = store.readInt();
      store.close();
      SoundPlayer.setVolume(j);
    }
    else
    {
      soundOn = true;
      store.close();
      SoundPlayer.setVolume(2);
    }
    // Needs skillCounts, gameState and skillManager, all created above, because it writes into
    // them.
    loadProgress();
    
    // The first frame of the loop builds the splash screen through the usual transition.
    changeScene(5);
  }
  
  /**
   * The loop in run() disconnects this client and clears the field once its state becomes -1 or 4.
   */
  public static void showCashPopup(int amount)
  {
    rankingClient = new RankingClient();
    rankingClient.buildUrl("cash", amount + "");
    rankingClient.start();
  }
  
  public static void sendToHandler(Object paramObject)
  {
    handler.sendMessage(Message.obtain(handler, 1, paramObject));
  }
  
  /**
   * Holds a single int; loadTempCounter reads it once and then deletes the record, so each stored
   * value is consumed once and a missing record yields 0.
   */
  static void saveTempCounter(int count)
  {
    RecordStore store = new RecordStore();
    store.open("ht2o_temp", true);
    store.writeInt(count);
    store.close();
  }
  
  static int loadTempCounter()
  {
    RecordStore store = new RecordStore();
    int count = 0;
    if (store.open("ht2o_temp", false))
    {
      count = store.readInt();
      store.close();
      RecordStore.deleteRecord("ht2o_temp");
    }
    else
    {
      store.close();
    }
    return count;
  }
  
  /**
   * handleInput treats widget id 1 as the popup, so the current popup is removed by that id before
   * the new dialog is added.
   */
  public static void pushScene(int popupId)
  {
    sceneStack.removeById(1);
    PopupDialog popupDialog = new PopupDialog(popupId);
    sceneStack.add(popupDialog);
  }
  
  public static void saveConfig()
  {
    RecordStore store = new RecordStore();
    store.open("ht2o_cfg", true);
    store.writeBoolean(soundOn);
    store.writeInt(SoundPlayer.getVolume());
    store.close();
  }
  
  /**
   * The result is 4 after a widget is dismissed, 1 after a ScoreMenu is added, -1 after a new
   * popup is pushed or an unhandled event reaches id 6 or 8, and 0 otherwise. For id 1, event is
   * the popup id and value 0 is the choice that acts.
   */
  public final int handleInput(int widgetId, int event, int value)
  {
    int result = 0;
    switch (widgetId)
    {
    case 1: 
      switch (event)
      {
      case 1: 
        if (value == 0) {
          changeScene(3);
        }
        break;
      case 2: 
        if (value == 0) {
          changeScene(2);
        }
        break;
      case 6: 
        if (value == 0)
        {
          // Each level the lab shows above the stored count for skill [0][6] adds one to
          // unlockedCount; for example a lab level of 3 over a stored 1 adds 2.
          SkillLabScene labScene = (SkillLabScene)currentScene;
          while (labScene.levels[0][6] - skillCounts[0][6] > 0)
          {
            gameState.unlockedCount++;
            skillCounts[0][6]++;
          }
          for (int j = 0; j < 4; j++) {
            System.arraycopy(labScene.levels[j], 0, skillCounts[j], 0, skillCounts[j].length);
          }
          saveProgress();
          // Called after saveProgress so the temp record is discarded without being added to the
          // score again.
          loadTempCounter();
          changeScene(3);
        }
        else
        {
          // Reloading the saved record throws away any changes made in the lab.
          loadProgress();
          changeScene(3);
        }
        break;
      case 12: 
        if (value == 0)
        {
          // Resetting the selected cell to 0 costs 100 points; with fewer points, popup 7 is shown
          // instead.
          if (getScore() >= 100)
          {
            cellStates[sceneIndex][selectedIndex] = 0;
            addScore(-100);
            saveProgress();
            break;
          }
          pushScene(7);
          // Returning here skips the removal below, which would otherwise drop the popup that
          // pushScene just added.
          return -1;
        }
        break;
      case 13: 
        if (value == 0)
        {
          ((ScoreMenu)sceneStack.findById(13)).phase = 2;
          pushScene(15);
          return -1;
        }
        break;
      case 14: 
        if (value == 0)
        {
          ((ScoreMenu)sceneStack.findById(13)).phase = 10;
          pushScene(16);
          return -1;
        }
        sceneStack.removeById(13);
        break;
      case 17: 
      case 18: 
      case 19: 
        sceneStack.removeById(13);
        break;
      case 24: 
        if (value == 0)
        {
          sceneStack.removeById(1);
          pushScene(25);
          return -1;
        }
        break;
      case 33: 
      case 36: 
        changeScene(0);
        break;
      case 37: 
        if (value == 0) {
          ((WagerMenu)sceneStack.findById(12)).state = 1;
        }
        break;
      case 42: 
        if (value == 0)
        {
          // Credits 80% of the reward with integer division; for example 250 gives 250*80/100 =
          // 200.
          addScore(pendingReward * 80 / 100);
          pendingReward = 0;
          
          for (int j = 0; j < 4; j++) {
            for (int k = 0; k < skillCounts[j].length; k++) {
              skillCounts[j][k] = 0;
            }
          }
          // Same starting skill set a fresh save gets in loadProgress.
          skillCounts[0][0] = 1;
          skillCounts[1][1] = 1;
          skillCounts[2][1] = 1;
          skillCounts[3][1] = 1;
          
          gameState.unlockedCount = 2;
          skillManager.activateSkill(24);
          saveProgress();
          changeScene(6);
        }
        break;
      case 46: 
        if (value == 0)
        {
          pushScene(42);
          return -1;
        }
        break;
      case 51: 
        if (value == 0) {
          handler.sendMessage(Message.obtain(handler, 3, PurchaseScreen.productId));
        }
        break;
      case 52: 
        if (value == 0)
        {
          // With both records gone, loadProgress takes its fresh-game branch, and play restarts at
          // the splash screen.
          RecordStore.deleteRecord("ht2o_temp");
          RecordStore.deleteRecord("ht2o_user");
          loadProgress();
          changeScene(5);
        }
        break;
      default: 
        break;
      }
      sceneStack.removeById(1);
      result = 4;
      break;
    case 6: 
      switch (event)
      {
      case 4: 
        ((WorldMapScreen)currentScene).panelMode = 0;
        sceneStack.removeById(widgetId);
        result = 4;
        break;
      default: 
        result = -1;
      }
      break;
    case 8: 
      switch (event)
      {
      case 1: 
        if (value == 0)
        {
          // value 0 or 1 picks the ScoreMenu flag; any other value closes this widget.
          sceneStack.add(new ScoreMenu(true));
          result = 1;
        }
        else if (value == 1)
        {
          sceneStack.add(new ScoreMenu(false));
          result = 1;
        }
        else
        {
          sceneStack.removeById(widgetId);
          result = 4;
        }
        break;
      case 4: 
        sceneStack.removeById(widgetId);
        result = 4;
        break;
      default: 
        result = -1;
      }
      break;
    case 9: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
      switch (event)
      {
      case 4: 
        sceneStack.removeById(widgetId);
        result = 4;
        break;
      default: 
        break;
      }
      break;
    case 10: 
      switch (event)
      {
      case 4: 
        // Plays sound 1 when the scene last built was 0 or 4, both of which construct a TitleMenu.
        if ((lastScene == 0) || (lastScene == 4)) {
          SoundPlayer.play(1);
        }
        sceneStack.removeById(widgetId);
        result = 4;
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
    return result;
  }
  
  public final void setOverlay(boolean show)
  {
    if (show)
    {
      if (overlayButton == null) {
        // Built lazily in the top-right corner at x = 816 - 93 = 723; changeScene always hides it
        // again.
        overlayButton = new ImageButton(designWidth - 93, -10, "img/x0.png", "img/x1.png", 93, 74);
      }
    }
    else {
      overlayButton = null;
    }
  }
  
  /**
   * Returns true when a saved record exists. The read order must match saveProgress field for
   * field, or every later value shifts.
   */
  final boolean loadProgress()
  {
    RecordStore store = new RecordStore();
    if (store.open("ht2o_user", false))
    {
      stageNo = store.readInt();
      stageSub = store.readInt();
      
      scoreTicks = 0L;
      // The score restarts from 0 and then takes the saved score plus any pending temp counter,
      // which this read consumes.
      addScore(store.readInt() + loadTempCounter());
      gameState.unlockedCount = store.readInt();
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < cellStates[i].length; j++) {
          cellStates[i][j] = ((short)store.readInt());
        }
      }
      for (int i = 0; i < 4; i++) {
        skillSlots[i] = store.readInt();
      }
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < skillCounts[i].length; j++)
        {
          int k = store.readInt();
          // Zero or negative saved counts leave the current value in place.
          if (k > 0) {
            skillCounts[i][j] = k;
          }
        }
      }
      for (int i = 0; i < 64; i++)
      {
        tokens[i] = new SpriteData();
        tokens[i].offsetX = store.readInt();
        tokens[i].offsetY = store.readInt();
        tokens[i].visible = store.readBoolean();
      }
      for (int i = 0; i < skillManager.skillData.count; i++) {
        skillManager.skillStates[i] = store.readByte();
      }
      pendingReward = store.readInt();
      store.close();
      // Writes the record straight back so the consumed temp counter is kept in the stored score.
      saveProgress();
      return true;
    }
    for (int j = 0; j < 4; j++) {
      skillSlots[j] = -1;
    }
    stageNo = 0;
    stageSub = 0;
    
    gameState.unlockedCount = 2;
    for (int j = 0; j < 64; j++)
    {
      tokens[j] = new SpriteData();
      // A fresh game scatters the tokens at random offsets drawn with bounds 200 and 700, all
      // hidden.
      tokens[j].offsetX = Trig.randomRange(200, 700);
      tokens[j].offsetY = Trig.randomRange(200, 700);
      tokens[j].visible = false;
    }
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < skillCounts[j].length; i++) {
        skillCounts[j][i] = 0;
      }
    }
    skillCounts[0][0] = 1;
    skillCounts[1][1] = 1;
    skillCounts[2][1] = 1;
    skillCounts[3][1] = 1;
    for (int j = 0; j < 3; j++) {
      for (int i = 0; i < cellStates[j].length; i++) {
        cellStates[j][i] = -1;
      }
    }
    // Brings the score to 0; scoreTicks only changes in whole multiples of 135, so subtracting
    // getScore() removes all of it.
    addScore(-getScore());
    
    displayedScore = 0;
    pendingReward = 0;
    for (int j = 0; j < skillManager.skillData.count; j++) {
      skillManager.skillStates[j] = 0;
    }
    store.close();
    return false;
  }
  
  /**
   * Counts entries with a nonzero count whose base value from the skill files is below 60.
   */
  final int countActiveSkills()
  {
    int j = 0;
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < skillCounts[i].length; k++) {
        if ((skillCounts[i][k] != 0) && (skillBase[i][k] < 60)) {
          j++;
        }
      }
    }
    return j;
  }
  
  /**
   * Overwrites the whole record in the order loadProgress reads it; needs tokens to be filled.
   */
  final void saveProgress()
  {
    RecordStore store = new RecordStore();
    store.open("ht2o_user", true);
    store.writeInt(stageNo);
    store.writeInt(stageSub);
    store.writeInt(getScore());
    store.writeInt(gameState.unlockedCount);
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < cellStates[i].length; j++) {
        store.writeInt(cellStates[i][j]);
      }
    }
    for (int i = 0; i < 4; i++) {
      store.writeInt(skillSlots[i]);
    }
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < skillCounts[i].length; j++) {
        store.writeInt(skillCounts[i][j]);
      }
    }
    for (int i = 0; i < 64; i++)
    {
      store.writeInt(tokens[i].offsetX);
      store.writeInt(tokens[i].offsetY);
      store.writeBoolean(tokens[i].visible);
    }
    for (int i = 0; i < skillManager.skillData.count; i++) {
      store.writeByte(skillManager.skillStates[i]);
    }
    store.writeInt(pendingReward);
    store.close();
  }
  
  /**
   * Only records the request; the loop thread reads sceneType when it reaches step 2, so a second
   * call before then replaces the target.
   */
  final void changeScene(int scene)
  {
    setOverlay(false);
    transitionStep = 1;
    sceneType = scene;
  }
  
  /**
   * Each point is stored as 135 ticks; addScore(100) adds 13500.
   */
  public static void addScore(int points)
  {
    scoreTicks += points * 135;
  }
  
  /**
   * Each call covers half the remaining gap, and snaps once the gap is under 2. Going from 0 to
   * 100 shows 50, 75, 87, 93, 96, 98, 99, then 100.
   */
  public final int getDisplayedScore()
  {
    if (displayedScore != scoreTicks / 135L) {
      if (Math.abs(displayedScore - scoreTicks / 135L) < 2L) {
        displayedScore = ((int)(scoreTicks / 135L));
      } else if (displayedScore < scoreTicks / 135L) {
        displayedScore = ((int)(displayedScore + (scoreTicks / 135L - displayedScore >> 1)));
      } else {
        displayedScore = ((int)(displayedScore - (displayedScore - scoreTicks / 135L >> 1)));
      }
    }
    return displayedScore;
  }
  
  /**
   * Returns the first string of record 0 of the text file.
   */
  static String loadText()
  {
    DataFile textFile = new DataFile("text");
    textFile.loadRecord(0);
    return textFile.readString();
  }
  
  public static void doNothing() {}
  
  public static int getScore()
  {
    return (int)(scoreTicks / 135L);
  }
  
  /**
   * Sends the same message code the Back key sends.
   */
  public static boolean requestExit()
  {
    handler.sendMessage(Message.obtain(handler, 5, null));
    return true;
  }
  
  public final void pause()
  {
    running = false;
    Thread old = thread;
    if (old != null) {
      try
      {
        old.join();   // its loop ends before resume() starts the next one
      }
      catch (InterruptedException e) {}
    }
    // In scene 2 the scene gets setDepth(-1), just as when Back is pressed there.
    SoundPlayer.pause();
    if (sceneType == 2) {
      currentScene.setDepth(-1);
    }
  }
  
  public final void resume()
  {
    running = true;
    // A new thread each time; pause() joins the old one, so two loops never draw at once.
    thread = new Thread(this);
    thread.start();
    SoundPlayer.resume();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = false;
    switch (lastKeyCode = event.getKeyCode())
    {
    // In scene 2 the scene gets setDepth(-1) before message 5 is sent; the key is always consumed.
    case KeyEvent.KEYCODE_BACK: 
      if (sceneType == 2) {
        currentScene.setDepth(-1);
      }
      handler.sendMessage(Message.obtain(handler, 5, null));
      handled = true;
      break;
    default: 
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }
  
  /**
   * Multiple-key and key-up events are all consumed and ignored.
   */
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
  {
    return true;
  }
  
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    return true;
  }
  
  public boolean onTouchEvent(MotionEvent event)
  {
    // the game's thread draws a frame, and changes scenes, holding the holder
    synchronized (holder) {
    try
    {
      if (currentScene != null)
      {
        int action = event.getAction();
        // Divides by the canvas scale to map screen pixels into the design space.
        float x = event.getX() / GameCanvas.scaleX;
        float y = event.getY() / GameCanvas.scaleY;
        // Bits 8 to 11 give the pointer index; a secondary pointer going down or up is remapped to
        // a plain DOWN or UP at that pointer's position, so widgets treat any finger alike.
        if ((action & 0xF00) != 0) {
          if ((action & 0xF) == MotionEvent.ACTION_POINTER_DOWN)
          {
            x = event.getX(action >> 8 & 0xF) / GameCanvas.scaleX;
            y = event.getY(action >> 8 & 0xF) / GameCanvas.scaleY;
            action = MotionEvent.ACTION_DOWN;
          }
          else if ((action & 0xF) == MotionEvent.ACTION_POINTER_UP)
          {
            x = event.getX(action >> 8 & 0xF) / GameCanvas.scaleX;
            y = event.getY(action >> 8 & 0xF) / GameCanvas.scaleY;
            action = MotionEvent.ACTION_UP;
          }
        }
        Widget widget;
        // Topmost widget first; the first widget that returns nonzero takes the touch, and a null
        // entry ends the search.
        for (int j = sceneStack.size() - 1; j >= 0; j--)
        {
          widget = sceneStack.get(j);
          if (widget == null) {
            break;
          }
          if (widget.onTouch(action, (int)x, (int)y) != 0) {
            return true;
          }
        }
        if (overlayButton != null) {
          overlayButton.onTouch(action, (int)x, (int)y);
        }
        // The overlay's result is ignored, so the scene gets the touch as well.
        currentScene.onTouch(action, (int)x, (int)y);
        if (action == MotionEvent.ACTION_UP)
        {
          // Each release restarts the click animation at the touch point.
          clickEffect.setOrigin((int)x, (int)y);
          clickEffect.seekFrame(0);
        }
        return true;
      }
    }
    catch (Exception e) {}
    }
    return true;
  }
  
  public void run()
  {
    // Each pass sleeps 20 ms and then draws one frame with the holder locked, so touch handling
    // waits for the frame.
    while (running)
    {
      frameDelta = (System.currentTimeMillis() - lastFrameTime);
      lastFrameTime = System.currentTimeMillis();
      try
      {
        Thread.sleep(20L);
      }
      catch (InterruptedException e) {}
      Canvas canvas = null;
      try
      {
        // If lockCanvas returns null, getWidth below throws, the catch swallows it and the finally
        // skips the unlock, so the frame is skipped.
        canvas = holder.lockCanvas(null);
        synchronized (holder)
        {
          GameCanvas.setScreenSize(canvas.getWidth(), canvas.getHeight());
          canvas.scale(GameCanvas.scaleX, GameCanvas.scaleY);
          if (rankingClient != null) {
            switch (rankingClient.state)
            {
            case -1: 
            case 4: 
              rankingClient.disconnect();
              rankingClient = null;
              break;
            default: 
              break;
            }
          }
          // Step 1 calls fillScreenAlpha and advances, and nothing is drawn until the step returns
          // to 0; step 2 on the next pass builds the scene.
          if (transitionStep != 0) {
            if (transitionStep == 1)
            {
              graphics.fillScreenAlpha(0, 150);
              
              transitionStep += 1;
              Exchanger.dismissPrelude();
            }
            else if (transitionStep == 2)
            {
              // The old scene and all stacked widgets are dropped before the new scene is built,
              // so nothing from the old scene gets touches.
              currentScene = null;
              sceneStack.clear();
              System.gc();
              switch (sceneType)
              {
              case 0: 
                currentScene = new TitleMenu();
                
                break;
              case 1: 
                currentScene = new FormationScene();
                
                break;
              case 2: 
                currentScene = new HeroTacticsScreen();
                
                break;
              case 3: 
                currentScene = new WorldMapScreen();
                
                break;
              case 4: 
                currentScene = new TitleMenu();
                currentScene.setDepth(512);
                SoundPlayer.play(1);
                break;
              case 5: 
                currentScene = new SplashScreen();
                
                break;
              case 6: 
                currentScene = new SkillLabScene();
                
                break;
              case 1000: 
                currentScene = new PurchaseScreen();
              }
              // The 300 ms sleep runs with the holder locked, so touches wait until the new scene
              // is in place.
              Thread.sleep(300L);
              System.gc();
              transitionStep = 0;
              // Kept for handleInput, which checks which scene was built last.
              lastScene = sceneType;
            }
          }
          if ((transitionStep == 0) && (!paused))
          {
            // Draw order: scene, stacked widgets, overlay, click effect, skill banner, then the
            // whole buffer to the canvas.
            currentScene.onDraw(graphics);
            int count = sceneStack.size();
            for (int j = 0; j < count; j++) {
              sceneStack.get(j).draw(graphics);
            }
            if (overlayButton != null) {
              overlayButton.draw(graphics);
            }
            // An originX above 0 marks the effect as active; when draw reports it has finished,
            // the origin is reset to -1.
            if (clickEffect.originX > 0) {
              if (clickEffect.draw(graphics)) {
                clickEffect.setOrigin(-1, 0);
              }
            }
            if (skillManager.pendingIndex >= 0)
            {
              // On the banner's first frame its record is read as an icon byte, a title string and
              // a short bonus that is added to the score once.
              if (skillManager.ticker == null)
              {
                skillManager.skillData.loadRecord(skillManager.pendingIndex);
                skillManager.ticker = new TickTimer(120);
                
                skillManager.icon = GameCanvas.loadBitmap("img/skill/" + skillManager.skillData.readByte() + ".png");
                skillManager.title = skillManager.skillData.readString();
                addScore(skillManager.skillData.readShort());
              }
              // After 13 ticks the next skill whose state has its low bit set is marked 16 and
              // queued, or the banner stops if none is found.
              if (skillManager.ticker.getTicks() >= 13)
              {
                skillManager.pendingIndex = -1;
                for (int j = 0; j < skillManager.skillData.count; j++) {
                  if ((skillManager.skillStates[j] & 0x1) == 1)
                  {
                    skillManager.pendingIndex = j;
                    skillManager.skillStates[j] = 16;
                    break;
                  }
                }
                skillManager.ticker = null;
                skillManager.icon = null;
              }
              else
              {
                graphics.drawBitmapAt(skillManager.buttonFrames[1], halfWidth - 180, designHeight - 140);
                GameCanvas.setTextSize(20.0F);
                graphics.drawString(skillManager.title, halfWidth - 60, designHeight - 114);
                graphics.drawBitmapAt(skillManager.icon, halfWidth - 150, designHeight - 136);
                // On ticks 1 and 3 the frame is drawn again tinted, which makes the banner flash.
                if ((skillManager.ticker.getTicks() == 1) || (skillManager.ticker.getTicks() == 3)) {
                  graphics.drawBitmapTinted(skillManager.buttonFrames[1], halfWidth - 180, designHeight - 140, -1);
                }
              }
            }
            graphics.drawBuffer(canvas);
          }
          // Measured from before the 20 ms sleep, so it includes the sleep and the wait for the
          // canvas.
          frameTime = ((int)(System.currentTimeMillis() - lastFrameTime));
        }
      }
      catch (Exception e) {}
      finally
      {
        if (canvas != null) {
          holder.unlockCanvasAndPost(canvas);
        }
      }
    }
    thread = null;
  }
  
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
  {
    // Taking the lock waits until any frame or touch in progress has finished.
    synchronized (holder) {}
  }
  
  public void surfaceCreated(SurfaceHolder surfaceHolder) {}
  
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
}
