package ru.zalnodex.cubes;

import java.io.IOException;
import java.util.Vector;

import android.util.Log;

/**
 * Game screen logic for one level: grid map, bubiks and the buttons, lasers, cranes, magnets and
 * doors they drive, plus HUD layout. All timers count in the units of time, and a start time of 0
 * means that phase is not running.
 */
public class BubikGame
  implements IActiveGamePart, IBubikGame {

  /** Destroy effect 1 animation. */
  private static Anm destroyEffectAnm1 = null;
  /** Destroy effect 2 animation. */
  private static Anm destroyEffectAnm2 = null;
  /** Destroy effect 3 animation. */
  private static Anm destroyEffectAnm3 = null;
  /** Destroy effect 4 animation. */
  private static Anm destroyEffectAnm4 = null;
  /** Animation for soap bubble. */
  private static Anm bubbleEffectAnm1 = null;
  /** Second animation for soap bubble. */
  private static Anm bubbleEffectAnm2 = null;
  /** Graphic object for everything in game part. */
  public static GraphPair mapGp = null;
  /** Screen X offset for drawing elements (viewport X minus map X). */
  private static int elemX = 0;
  /** Screen Y offset for drawing elements (viewport Y minus map Y). */
  private static int elemY = 0;
  /** Initial speed of cursor movement. */
  static int CURSOR_INIT_SPEED = 8;
  /** Acceleration of cursor when moving. */
  static int CURSOR_SPEED_ACCEL = 2;
  /** Inital speed of map movement. */
  static int MAP_INIT_SPEED = 5;
  /** Acceleration of speed when moving map. */
  static int MAP_SPEED_ACCEL = 2;
  /** Bubiks speed on left/right movement. */
  static int BUBIK_MOVE_SPEED = 11;
  /** Speed of map movement because of bubik moving out of screen. */
  static int MAP_BY_BUBIK_SPEED = 8;
  /** Bubiks initial fall speed. */
  static int BUBIK_FALL_SPEED = 20; // Pixels per 100 ms.
  /** Lifting speed of bubik stuck in crane. */
  static int BUBIK_PULL_UP_SPEED = 20;
  /** Bubiks fall acceleration. */
  static int BUBIK_FALL_ACCEL = 40; // Speed increase per 100 ms
  /** Acceleration of bubik stuck in crane. */
  static int BUBIK_PULL_UP_ACCEL = 40;
  /** Interpolator for map movement. */
  private MapInterpolator mapMove;
  /** Current state of this game part. */
  private int state = 0;
  /**
   * Current frame time.
   * Game clock that every phase timestamp is taken from. Throughout this class a timestamp of 0
   * means the phase is not running, so a phase started while time is still 0 would look idle and
   * never advance.
   */
  private int time = 0;
  /** Last key pressed from keyboard. */
  private int pressedKey = 0;
  /** Last key released from keyboard. */
  private int releasedKey = 0;
  /** ID of key for left soft key to handle click events. */
  private int leftSoftkey = 0;
  /** ID of key for right soft key to handle click events. */
  private int rightSoftkey = 0;
  /** Flag indicating that left softkey was pressed. */
  private boolean leftSoftkeyPressed = false;
  /** Flag indicating that right softkey was pressed. */
  private boolean rightSoftkeyPressed = false;
  /** Current focus number (used to track focus for dialogs and others). */
  private int focus = 0; // {0 - Game, 1 - Powerups}
  /** Graphic pair with items for all game parts interfaces. */
  private GraphPair interfaceGp = null;
  /** Font for rendering small text. */
  private Font smallFont = null;
  /** Font for rendering big text. */
  private Font bigFont = null;
  /** Font used for drawing HUD points and time. */
  private Font hudFont = null;
  
  /** Current background image. */
  private Image levelBgImage = null;
  /**
   * This is the file name of the current background, chosen per game part at loading step 10.
   */
  private String levelBgImageFile = null;
  /** Width of level background image. */
  private int levelBgImageWidth = 0;
  /** Height of level background image. */
  private int levelBgImageHeight = 0;
  
  /** Percent of resources loading finished. */
  private int loadingPercent = 0;
  /** Cursor X coordinate in screen space. */
  private int cursorX = 0;
  /** Cursor Y coordinate in screen space. */
  private int cursorY = 0;
  /** Cursor actual center X. */
  private int cursorCenterX = 0;
  /** Cursor actual center Y. */
  private int cursorCenterY = 0;
  /** Cursor X in blocks map units. */
  private int cursorGridX = 0;
  /** Cursor Y in blocks map units. */
  private int cursorGridY = 0;
  /** Previous cursor grid X when moving. */
  private int previousCursorGridX = 0;
  /** Previous cursor grid Y when moving. */
  private int previousCursorGridY = 0;
  /**
   * Cursor absolute direction of movement.
   * direction bits: 1 - left, 2 - right, 4 - up, 8 - down; 16 - aligning to the grid
   */
  private int cursorDir = 0;
  /** Current speed of cursor moving. */
  private int cursorSpeed = 0;
  /** Time when movement by cursor started. */
  private int cursorMoveStartTime = 0;
  /** Cursor X when moving started. */
  private int cursorMoveStartX = 0;
  /** Cursor Y when moving started. */
  private int cursorMoveStartY = 0;
  /** X of area reserved for the map on screen. */
  private int mapAreaX = 0;
  /** Y of area reserved for the map on screen. */
  private int mapAreaY = 0;
  /** Width of area reserved for the map on screen. */
  private int mapAreaWidth = 0;
  /** Height of area reserved for the map on screen. */
  private int mapAreaHeight = 0;
  /** X of visible map area on screen. */
  private int mapViewportX = 0;
  /** Y of visible map area on screen. */
  private int mapViewportY = 0;
  /** Map visible width. */
  private int mapViewportWidth = 0;
  /** Map visible height. */
  private int mapViewportHeight = 0;
  /** Current map X offset (left-up corner). */
  private int mapX = 0;
  /** Current map Y offset (left-up corner). */
  private int mapY = 0;
  /** Time when map moving started. */
  private int mapMoveStartTime = 0;
  /** Start X position of map on map moves. */
  private int mapMoveStartX = 0;
  /** Start Y position of map on map moves. */
  private int mapMoveStartY = 0;
  /** Current speed of map movement. */
  private int mapSpeed = 0;
  /** Size of one block in map units. */
  private int blockSize = 0;
  /** Half of block size. */
  private int blockHalfSize = 0;
  /** Width of map measured in blocks. */
  private int blocksInRow = 0;
  /** Height of map measured in blocks. */
  private int blocksInCol = 0;
  /**
   * Total map filled with blocks, indexed [row][col].
   * Cells hold an index into elements when below 100 (always cast to Bubik), 100 for empty space
   * that rays and cranes pass through, and 115 for a door cell. Any other value stops a ray as a
   * plain block.
   */
  private byte[][] blocksMap = null;
  /** Basic blocks list, two bytes per block. */
  private byte[][] basicBlocks = null;
  /** Count of basic blocks. */
  private int basicBlocksCount = 0;
  /** Devourer blocks, two values per block. */
  private int[][] devourerBlocks = null;
  /** Devourer blocks count. */
  private int devourerBlocksCount = 0;
  /** All elements list, for shortcut to access all elements simultaneously. */
  private Element[] elements = null;
  /** Common elements count. */
  private int elementsCount = 0;
  /** Buttons list. */
  private Button[] buttons = null;
  /** Buttons list count. */
  private int buttonsCount = 0;
  /** Lasers list. */
  private Laser[] lasers = null;
  /** Lasers list count. */
  private int lasersCount = 0;
  /** Cranes list. */
  private Crane[] cranes = null;
  /** Cranes list count. */
  private int cranesCount = 0;
  /** Magnets list. */
  private Magnet[] magnets = null;
  /** Magnets list count. */
  private int magnetsCount = 0;
  /** Is magnet use started. */
  private boolean magnetStarted = false;
  /** Doors list. */
  private Door[] doors = null;
  /** Doors list count. */
  private int doorsCount = 0;
  /** Devourers list. */
  private Devourer[] devourers = null;
  /** Count of devourers. */
  private int devourersCount = 0;
  /** Smiles (bonuses) list. */
  private Smile[] smiles = null;
  /** Bonuses count. */
  private int smilesCount = 0;
  /** Bubiks count. */
  private int bubiksCount = 0;
  /** Count of bubiks in groups for scores counting. */
  private int[] countsInGroups = null;
  /** Is there a bubik under cursor. */
  private boolean bubikUnderCursor = false;
  /** Currently selected bubik. */
  private Bubik selectedBubik = null;

  /** Is bubik can reach current block to the left. */
  private boolean bubikCanMoveLeft = false;
  /** Is bubik can reach current block to the right. */
  private boolean bubikCanMoveRight = false;
  /** Left move is queued for when map target reached. */
  private boolean bubikMoveLeftQueued = false;
  /** Right move is queued for when map target reached. */
  private boolean bubikMoveRightQueued = false;
  /** Direction for bubik movement. */
  private int bubikMoveDir = 0; // 1, 2 - horizontal movement, 8 - falling
  /** Movement offset value in previous frame, used to prevent too slow bubik movement. */
  private int bubikMovePreviousOffset = 0;

  /** Flag indicating that selected bubik should be falled down now. */
  private boolean selectedBubikNeedToFall = false;
  /** Flag indicating that selected bubik is falling now. */
  private boolean selectedBubikFalling = false;
  /** Is there upper bubiks that should be falled now. */
  private boolean upperBubiksNeedToFall = false;
  /** Are upper bubiks falling now. */
  private boolean upperBubiksFalling = false;
  /** First upper falling bubiks. */
  private Bubik[] firstUpperBubiks = null;
  /** Count of first upper bubiks. */
  private int firstUpperBubiksCount = 0;
  /** Flag indicating that other bubiks should fall now. */
  private boolean otherBubiksNeedToFall = false;
  /** Are there falling bubiks now. */
  private boolean otherBubiksFalling = false;
  /** Falling bubiks. */
  private Bubik[] fallingBubiks = null;
  /** Count of falling bubiks. */
  private int fallingBubiksCount = 0;
  /** Bubiks falling speed. */
  private int bubiksFallSpeed = 0;
  /** Time when fall animation should stop and bubik should become real. */
  private int bubikFallEndTime = 0;
  /** Neighbours for destroyed or falling bubiks. */
  private Bubik[] fallNeighbours = null;
  /** Fall neigbours count. */
  private int fallNeighboursCount = 0;
  /** Time when emotions was checked last time. */
  private int lastEmotionCheckTime = 0;
  /** Bubiks to destroy. */
  private Bubik[] bubiksToDestroy = null;
  /** Count of bubiks to destroy. */
  private int bubiksToDestroyCount = 0;
  /**
   * Time when bubiks of same group touched and changed their faces.
   * This field and bubiksDestroyStartTime run destruction in two phases: the face animation
   * first, then the destroy animation. At most one of them is non-zero at a time.
   */
  private int bubiksDestroyFaceStartTime = 0;
  /** Time when bubiks started destroying. */
  private int bubiksDestroyStartTime = 0;
  /** Flag indicating that bubiks destroying finding queued (might be few bubiks at once). */
  private boolean bubikDestroyFindingQueued = false;
  /** Bubiks for destroy finding. */
  private Bubik[] destroyFindingQueuedBubiks = null;
  /** Count of queued bubiks. */
  private int destroyFindingQueuedCount = 0;
  /** Points animation X coordinate of destroyed bubik. */
  private int pointsAnmX = 0;
  /** Points animation Y coordinate of destroyed bubik. */
  private int pointsAnmY = 0;
  /** Particle system for multipurpose graphics effects. */
  private ParticleSystem particles = null;
  /** Devourer appearing interval. */
  private int devourerAppearInterval = 0;
  /** Previous moment when devourer appeared. */
  private int devourerLastTime = 0;
  /**
   * Currently devoured bubik.
   * One field shared by all devourers. It is drawn only inside a devourer's consume phase.
   */
  private Bubik devouredBubik = null;
  /** Currently devoured door. */
  private Door devouredDoor = null;

  /** Timer interval for bonus appearing. */
  private int smileAppearInterval = 0;
  /** Previous time when smile was appeared. */
  private int smileLastTime = 0;
  /** Total bonus appearings. */
  private int smileAppearings = 0;
  private int smilePointsTime = 0;
  /** Current bubiks pull up speed. */
  private int bubikPullUpSpeed = 0;

  /** Bubiks impossible to destroy by hand. */
  private Bubik[] specialBubiks = null;
  /** Count special bubiks that can't be touched. */
  private int specialBubiksCount = 0;

  /** Time when cursor hit special bubik. */
  private int cursorSpecialHitTime = 0;
  /** Cursor special hit row. */
  private int cursorSpecialHitRow = 0;
  /** Cursor special hit col. */
  private int cursorSpecialHitCol = 0;
  /** Last time when moving particle effect was created. */
  private int movingParticleLastTime = 0;

  // static screen coordinates
  // Высота нижнеей панели
  private int bottomPartHeight = 0;
  // Координата X звезд, расположенных в левой и правой части верхней полосы
  private int leftStarsX = 0;
  private int rightStarsX = 0;
  // Координата Y верхней полосы
  private int topStripeY = 0;
  // Координата Y центральной полосы
  private int middleStripeY = 0;
  private int leftSoftkeyX = 0;
  // Координата X кнопки действия
  private int rightSoftkeyX = 0;
  // Координата Y кнопок действий
  private int softkeysY = 0;
  // Высота кнопок действий
  private int softkeysHeight = 0;
  // Ширина клетки для инструмента
  private int powerupCellWidth = 0;
  // Высота клетки для инструмента
  private int powerupCellHeight = 0;
  // Расстояние между клетками для инструмента
  private int powerupCellSpace = 0;
  // Ширина панели для инструментов
  private int powerupsPanelWidth = 0;
  // Координаты панели для инструментов
  private int powerupsPanelX = 0;
  private int powerupsPanelY = 0;
  // Смещение отметки количества для инструмента относительно левого верхнего угла клетки
  private int powerupCountXOffset = 0;
  private int powerupCountYOffset = 0;
  // Смещение рамки выбранного инструмента относительно его клетки
  private int powerupSelectedOffset = 0;
  // Координата Y фона панели инструментов
  private int powerupPanelBgY = 0;
  // Текст с номером текущего уровня
  private String levelLabel = null;
  // Координаты вывода текста с номером текущего уровня
  private int levelLabelX = 0;
  private int levelLabelY = 0;
  // Текст с затраченным временем на прохождение уровня
  private char[] timePlayedLabel = null;
  // Координаты вывода текста с затраченным временем на прохождение уровня
  private int timePlayedLabelX = 0;
  private int timePlayedLabelY = 0;
  // Размеры и координаты миникарты
  private int miniMapAreaWidth = 0;
  private int miniMapAreaHeight = 0;
  private int miniMapX = 0;
  private int miniMapY = 0;
  private int miniMapBlockSize = 0;
  private Image miniBlocksImage = null; // Заполник для мини ячеек под пауэр апы.
  private int miniMapWidth = 0;
  private int miniMapHeight = 0;
  private int miniMapFrameWidth = 0;
  private int miniMapFrameHeight = 0;
  private int miniMapFrameX = 0;
  private int miniMapFrameY = 0;
  // Координаты рамки миникарты
  private int miniMapBorderX = 0;
  private int miniMapBorderY = 0;
  private int miniMapBorderWidth = 0;
  private int miniMapBorderHeight = 0;
  // Координаты очков
  private int pointsX = 0;
  private int pointsY = 0;

  /** Ячейки пауэрапов. */
  private PowerupCell[] powerupCells = null;
  /** Currently used powerup. */
  private int selectedPowerup = 0;
  /** Currently activated powerup. */
  private int activatedPowerup = 0; // если -1, то не активирован
  /** Currently activated powerup type. */
  private int activatedPowerupType = 0;
  /** Total repaints count. */
  private int totalRepaints = 0;
  /** Bubiks that are armored now. */
  private Bubik[] armoredBubiks = null;
  /** Count of such armored bubiks. */
  private int armoredBubiksCount = 0;
  /** Timers for limited armor use time. */
  private int[] armorUseTimes = null;
  /** Armor blink states. */
  private boolean[] armorBlinkStates = null;
  /** Time when repaint cycle of all objects started. */
  private int repaintStartTime = 0;
  /** Bubik to draw now (for repaint cycle). */
  private Bubik paintingBubik = null;
  /** Bubik moving freely now. */
  private Bubik freemovingBubik = null;
  private boolean freemovingBubikFirstMoved = false;

  /** Current level points. */
  private int levelPoints = 0;
  /** Points the player had before this level. */
  private int initialPoints = 0;
  /** Bubik destroying points. */
  private int bubikPoints = 0;
  /** Bonus points counter. */
  private int bonusPoints = 0;
  /** Points string for drawing. */
  private String drawPoints = null;
  /** Flying points string for drawing. */
  private String drawFlyingPoints = null;
  /** Current points for animation. */
  private String curPointsAnm = null;
  
  /** Is bubik touched mark for touch handling. */
  private boolean bubikTouched = false;
  /** Touch id for always catching it. */
  private int bubikTouchId = 0;
  /** Touch ids of powerups for properly handling. */
  private int[] powerupsTouchIds = null;
  /** Touch ids for softkeys. */
  private int leftSoftTouchId = 0;
  private int rightSoftTouchId = 0;
  /** Temporary bubik touched map moving offset. */
  private int bubikTouchMapMoveX = 0;
  /** Bubik queued touched moving offset when animation is playing now. */
  private int bubikQueuedTouchMapMoveX = 0;
  /** Is level won. */
  private boolean isWin = false;
  
  /** Is WHOLE GAME (not just a level) is winned. */
  private boolean isWholeGameWin = false;
  /** Is level lost. */
  private boolean isLoss = false;
  /** Loss reason. */
  private int lossReason = 0; // 0 - нет сбоса, 1 - нету пары у оставшегося бубика
  /** Time when level begins. */
  private int levelStartTime = 0;
  /** Time played in current level. */
  private int timePlayed = 0;
  
  /** Last time when time played was updated. */
  private int timePlayedLastUpdateTime = 0;
  /**  Time when shaking did started. */
  private int shakeStartTime = 0;
  /** Time when last shaking movement did happen. */
  private int lastShakeTime = 0;
  /** Current shake X offset. */
  private int shakeX = 0;
  /** Current shake Y offset. */
  private int shakeY = 0;
  /** Shaking movement index, shows when shaking should end. */
  private int shakeIndex = 0;
  /** Is tutorial needed or not. */
  private boolean needTutorial = true;
  /** Last moment when map was moved by bubik. */
  private int mapByBubikTime = 0;
  /** Size of map area when no further movements by bubik allowed. */
  private int mapByBubikDeathZoneSize = 0;
  /** Flag indicating that normal bubiks destroying is blocked. */
  private boolean blockNormalDestroying = false;
  
  /**
   * -1 means there is no drag anchor yet.
   */
  int dragX = -1, dragY = -1;
  
  private int craneWorkX = -1, craneWorkY = -1;

  /** Constructor - setups fast or slow movements values, and initial game state. */
  public BubikGame() {
    // initial values
    state = 0;
    cursorDir = MOVE_NONE;
    
    // These values tune per-frame speeds to screen size, with 320 pixels of height as the cut-off.
    // They are static, so every new BubikGame overwrites them for all code that reads them, and
    // the last constructor run wins. On large screens the fall and pull-up values equal the field
    // defaults. On small screens MAP_BY_BUBIK_SPEED becomes 9, not the default 8.
    if(Midlet.height <= 320) {
      CURSOR_INIT_SPEED = 8;
      CURSOR_SPEED_ACCEL = 2;
      MAP_INIT_SPEED = 5;
      MAP_SPEED_ACCEL = 2;
      BUBIK_MOVE_SPEED = 11;
      MAP_BY_BUBIK_SPEED = 9;
      BUBIK_FALL_SPEED = 10;
      BUBIK_PULL_UP_SPEED = 10;
      BUBIK_FALL_ACCEL = 20;
      BUBIK_PULL_UP_ACCEL = 20;
    }
    else {
      CURSOR_INIT_SPEED = 20;
      CURSOR_SPEED_ACCEL = 6;
      MAP_INIT_SPEED = 12;
      MAP_SPEED_ACCEL = 6;
      BUBIK_MOVE_SPEED = 30;
      MAP_BY_BUBIK_SPEED = 25;
      BUBIK_FALL_SPEED = 20;
      BUBIK_PULL_UP_SPEED = 20;
      BUBIK_FALL_ACCEL = 40;
      BUBIK_PULL_UP_ACCEL = 40;
    }
  }

  /**
   * Returns state of this game part.
   * @return state
   */
  public int getState() {
    return state;
  }

  /**
   * Sets state for this game part.
   * Function initializes state field and variables hold by different states.
   * @param state state to setup
   */
  public void setState(int state) {
    // set state field
    this.state = state;

    // initialize variables for particular state
    switch (state) {
      // loading
      case ST_LOADING:
        loadingPercent = 0;
        break;

      // idle
      case ST_PLAYING:

        // Level time is measured from the frame that entered state 4, and lastEmotionCheckTime
        // below starts from that same frame.
        levelStartTime = time;

        bonusPoints = 0;
        bubikPoints = 0;
        levelPoints = 0;
        initialPoints = Settings.getLastScore();
        // This is called with zero right after the counters and initialPoints are set, so anything
        // it derives starts from this level's totals.
        addPoints(0);

        focus = 0;
        // The cursor starts at the viewport centre. Both the position and the centre must be set
        // before setCursorInGrid runs.
        cursorX = cursorCenterX = mapViewportX + mapViewportWidth / 2;
        cursorY = cursorCenterY = mapViewportY + mapViewportHeight / 2;
        setCursorInGrid();
        selectedBubik = null;
        bubikMoveDir = MOVE_NONE;
        bubikFallEndTime = 0;

        // The working arrays are allocated once and reused for every later level, and only their
        // counts are reset. Their capacities stay fixed at 20, 30, 30, 20, 5 and 5.
        if (fallNeighbours == null) {
          fallNeighbours = new Bubik[MAX_BUBIK_FALL_NEIGHBOURS];
        }
        fallNeighboursCount = 0;

        if (fallingBubiks == null) {
          fallingBubiks = new Bubik[MAX_FALLING_BUBIKS];
        }
        fallingBubiksCount = 0;

        if (firstUpperBubiks == null) {
          firstUpperBubiks = new Bubik[MAX_FALLING_BUBIKS];
        }
        firstUpperBubiksCount = 0;

        lastEmotionCheckTime = time;

        if (bubiksToDestroy == null) {
          bubiksToDestroy = new Bubik[MAX_BUBIKS_TO_DESTROY];
        }
        bubiksToDestroyCount = 0;

        if (specialBubiks == null) {
          specialBubiks = new Bubik[MAX_SPECIAL_BUBIKS];
        }
        specialBubiksCount = 0;

        if (destroyFindingQueuedBubiks == null) {
          destroyFindingQueuedBubiks = new Bubik[MAX_DESTROY_QUEUED_BUBIKS];
        }
        destroyFindingQueuedCount = 0;

        // Created on the first entry to state 4 and only cleared after that. update reaches
        // particles.update only in state 4, and that state is set only here, so it is never null
        // at that point.
        if (particles == null) {
          particles = new ParticleSystem();
        } else {
          particles.clearAllParticles();
        }

        int level = Settings.getSelectedLevel();
        // Settings gives the interval in seconds, and 0 means "use the default". For example, 12
        // becomes 12000 ms, and 0 becomes 15000 ms.
        int devourerInterval = Settings.getLevelDevourerTime(level);
        if (devourerInterval != 0) {
          devourerAppearInterval = devourerInterval * 1000;
        } else {
          devourerAppearInterval = DEVOURER_APPEAR_INTERVAL;
        }
        devourerLastTime = 0;
        devouredBubik = null;

        // This follows the same rule as the devourer interval: seconds times 1000, with 15000 ms
        // when the level gives 0.
        int smileInterval = Settings.getLevelBonusTime(level);
        if (smileInterval != 0) {
          smileAppearInterval = smileInterval * 1000;
        } else {
          smileAppearInterval = SMILE_APPEAR_INTERVAL;
        }
        smileLastTime = 0;
        smileAppearings = 0;

        freemovingBubik = null;

        // This is a quarter of the larger viewport side. For example, a 240 x 280 viewport gives
        // 70.
        mapByBubikDeathZoneSize = Math.max(mapViewportWidth, mapViewportHeight) / 4;

        otherBubiksNeedToFall = false;
        upperBubiksNeedToFall = false;
        selectedBubikNeedToFall = false;
        otherBubiksFalling = false;
        upperBubiksFalling = false;
        selectedBubikFalling = false;

        blockNormalDestroying = false;
        bubikDestroyFindingQueued = false;

        setSoftkeys(0, 4);

        // These run last in the idle setup because they work on the elements and touch areas built
        // from the loaded level.
        initLasers();
        initDoors();

        initTouch();
        break;
    }
  }

  /**
   * Setups current pressed keys to handle them in update.
   * This function is called by game.
   * @param pressedKey A key that is pressed from keyboard now.
   * @param releasedKey A key that is released now from keyboard.
   */
  public void setKeys(int pressedKey, int releasedKey) {
    this.pressedKey = pressedKey;
    this.releasedKey = releasedKey;
  }

  /**
   * Setups IDs of keys for soft buttons.
   * @param left left soft key id
   * @param right right soft key id
   */
  public void setSoftkeys(int left, int right) {
    leftSoftkey = left;
    rightSoftkey = right;
  }

  /**
   * Returns loading state.
   * @return true if this game part is loaded
   */
  public boolean isLoadingFinished() {
    // This is an exact comparison. The counter starts at 0 and grows by 10 per loading frame, so
    // it equals 100 only after the frame that handled step 90.
    return loadingPercent == 100;
  }

  /**
   * Returns true if left softkey is pressed now.
   * @return left softkey pressing flag
   */
  public boolean isLeftSoftkeyPressed() {
    return leftSoftkeyPressed;
  }

  /**
   * Returns true if right softkey is pressed now.
   * @return right softkey pressing flag
   */
  public boolean isRightSoftkeyPressed() {
    return rightSoftkeyPressed;
  }

  /**
   * Updates state of game part.
   * @param time current time
   */
  public void update(int time) {
    
    // store time
    this.time = time;

    // reset softkeys
    rightSoftkeyPressed = false;
    leftSoftkeyPressed = false;

    // check key (-6 is left softkey, -7 is right softkey)
    if (pressedKey == IKeys.KEY_SOFT1) {
      leftSoftkeyPressed = true;
    } else if (pressedKey == IKeys.KEY_SOFT2) {
      rightSoftkeyPressed = true;
    }

    // update relative to current state
    switch (state) {

      // loading
      case ST_LOADING:
        updateLoading();
        break;

      // idle
      case ST_PLAYING:

        updateTimePlayed();

        updateFocus();

        updateIdle();

        updateCursorMovement();

        updateFreemovingBubik();

        updateBubikSelection();

        updateTouch();

        updateElements();

        // update particle system
        particles.update(time);

        FlyingScores.update();
        FallingParticles.updateAll();

        updateInterface();

        updateUsedPowerups();

        updateShaking();

        break;
    }

  }

  /**
   * Function is called when game part was pause suddenly.
   * Must turn all animations close to stop position that looks nice.
   */
  public void handlePause() {

    // restore cursor in grid
    if (selectedBubik == null) {
      setCursorInGrid();
    } else {
      // or put bubik to position on ground
      stopBubik(selectedBubik, false);
    }
  }

  /**
   * Update function for loading state.
   * Each frames desired number of resources are loaded.
   */
  private void updateLoading() {

    switch (loadingPercent) {
      case 0:

        smallFont = Menu.getSmallFont();
        bigFont = Menu.getBigFont();
        hudFont = Menu.getHudFont();

        interfaceGp = Menu.getGameInterfaceGp();

        initInterface();

        break;

      case 10:

        // The background is chosen per game part, so this array needs an entry for every game part
        // index Settings can return.
        levelBgImageFile = IMG_MAP_BG_FOR_PART[Settings.getSelectedGamePart()];
        levelBgImage = Res.getImage(levelBgImageFile);

        levelBgImageWidth = levelBgImage.getWidth();
        levelBgImageHeight = levelBgImage.getHeight();

        break;

      case 20:

        mapGp = Res.loadGraphPair(OBJ_MAP, IMG_MAP);

        break;

      case 30:

        // load animation
        Anm.loadAnmFile(ANM_BUBIK);
        break;

      case 40:

        // load map animation
        Anm.loadAnmFile(ANM_MAP);
        break;

      case 50:

        // load map animation
        Anm.loadAnmFile(ANM_EFFECTS);
        break;

      case 60:

        // load current level and init other containers

        String levelName = Settings.getLevelName(Settings.getSelectedLevel());

        try {
          Map.load(levelName);

          // setup viewports
          Map.resetTime(time);

          // Layers 1 to 4 are hidden for play, and layer 0 stays as it is. Its precision gives the
          // block size.
          for (int i = 1; i <= 4; i++) {
            Map.setLayerVisibility(i, false);
          }

          // compute viewport
          mapAreaX = 0;
          mapAreaWidth = Midlet.width;
          // A map narrower than the screen is centred, and the viewport shrinks to the map. For
          // example, a map 200 wide on a 240-wide screen gives mapViewportX = 20 and a width of
          // 200.
          if (Map.getWidth() < mapAreaWidth) {
            mapViewportWidth = Map.getWidth();
            mapViewportX = mapAreaX + (mapAreaWidth - mapViewportWidth) / 2;
          } else {
            mapViewportX = mapAreaX;
            mapViewportWidth = mapAreaWidth;
          }

          mapAreaY = 0;
          // The map area lies between the two stripes minus 2 pixels. initInterface runs at step
          // 0, on an earlier frame, before these stripe values are read here.
          mapAreaHeight = middleStripeY - topStripeY - 2;

          // This follows the same rule as the width. For example, a map 150 high in an area 200
          // high gives mapViewportY = 25 and a height of 150.
          if (Map.getHeight() < mapAreaHeight) {
            mapViewportHeight = Map.getHeight();
            mapViewportY = mapAreaY + (mapAreaHeight - mapViewportHeight) / 2;
          } else {
            mapViewportY = mapAreaY;
            mapViewportHeight = mapAreaHeight;
          }

          Map.setDirectDraw(true);
          Map.setViewport(mapViewportWidth, mapViewportHeight);
          mapY = 0;
          mapX = 0;

          // This is the offset from map coordinates to screen coordinates for elements. It must be
          // recomputed whenever mapX, mapY or the viewport changes, or elements will be drawn
          // displaced.
          elemX = mapViewportX - mapX;
          elemY = mapViewportY - mapY;

        } catch (IOException e) {
          Debug.print("Unable to load map: " + levelName);
        }

        // The order here matters. initBlocksMap sets blocksInRow, which initElementsContainers
        // uses to size basicBlocks. Both must run before makeBlocksMap and makeGroups fill them.
        // These calls still run when the try block above catches an IOException, so they then see
        // whatever Map reports at that time.
        initBlocksMap();

        initElementsContainers();

        makeBlocksMap();
        makeGroups();

        initPowerups();

        break;
        
      case 70:
        
        initMiniMap();
        
        break;

      case 100:
        
        // The loading state ends here, and the following frames run the idle update.
        setState(ST_PLAYING);
    }

    // Each update of the loading state runs one step and then moves the counter on by 10. So steps
    // 0 to 60 run on separate frames, and values with no case (80, 90) pass as empty frames. Step
    // 100 switches to state 4 before this addition runs, so the counter ends above 100.
    loadingPercent += 10;
  }

  /** Creates blocks map, setups initial values for blocks. */
  private void initBlocksMap() {

    // The block size comes from the precision of layer 0, and layers 1 to 4 are hidden below. A
    // block size of 24 gives a blockHalfSize of 12.
    blockSize = Map.getLayerPrecision(LAYER_BLOCKS);
    blockHalfSize = blockSize / 2;

    // Integer division drops any partial block at the right or bottom edge. For example, a map 250
    // wide with 24-unit blocks gives 10 blocks per row.
    blocksInRow = Map.getWidth() / blockSize;
    blocksInCol = Map.getHeight() / blockSize;

    // create map
    blocksMap = new byte[blocksInCol][];
    for (int i = 0; i < blocksInCol; i++) {
      blocksMap[i] = new byte[blocksInRow];
    }

    // setup empty blocks
    for (int i = 0; i < blocksInCol; i++) {
      for (int j = 0; j < blocksInRow; j++) {
        // The value 100 marks an empty cell. Every cell starts empty before the map is filled.
        blocksMap[i][j] = BLOCK_EMPTY;
      }
    }
  }

  /**
   * Initializes all elements containers.
   * Each container is created (if not created yet) and then element counter set as zero.
   */
  private void initElementsContainers() {

    // This is rebuilt on every load because its size depends on the level. The capacity is half
    // the square of the blocks per row. For example, 20 blocks per row gives 200 entries of two
    // bytes each.
    basicBlocks = new byte[(blocksInRow * blocksInRow) / 2][];
    for (int i = 0; i < basicBlocks.length; i++) {
      basicBlocks[i] = new byte[2];
    }
    basicBlocksCount = 0;

    if (devourerBlocks == null) {
      devourerBlocks = new int[MAX_SPECIALS_ON_LEVEL][];
    }
    // The outer array is reused, but its two-int rows are replaced on every call.
    for (int i = 0; i < devourerBlocks.length; i++) {
      devourerBlocks[i] = new int[2];
    }
    devourerBlocksCount = 0;

    if (elements == null) {
      elements = new Element[MAX_ELEMENTS_ON_LEVEL];
    }
    // Slots are nulled, not just zeroed by count, so elements from the previous level are no
    // longer referenced.
    for (int i = 0; i < elements.length; i++) {
      elements[i] = null;
    }
    elementsCount = 0;

    if (buttons == null) {
      buttons = new Button[MAX_SPECIALS_ON_LEVEL];
    }
    for (int i = 0; i < buttons.length; i++) {
      buttons[i] = null;
    }
    buttonsCount = 0;

    if (lasers == null) {
      lasers = new Laser[MAX_SPECIALS_ON_LEVEL];
    }
    for (int i = 0; i < lasers.length; i++) {
      lasers[i] = null;
    }
    lasersCount = 0;

    if (cranes == null) {
      cranes = new Crane[MAX_SPECIALS_ON_LEVEL];
    }
    for (int i = 0; i < cranes.length; i++) {
      cranes[i] = null;
    }
    cranesCount = 0;

    if (magnets == null) {
      magnets = new Magnet[MAX_SPECIALS_ON_LEVEL];
    }
    for (int i = 0; i < magnets.length; i++) {
      magnets[i] = null;
    }
    magnetsCount = 0;
    magnetStarted = false;

    if (doors == null) {
      doors = new Door[MAX_SPECIALS_ON_LEVEL];
    }
    for (int i = 0; i < doors.length; i++) {
      doors[i] = null;
    }
    doorsCount = 0;

    if (devourers == null) {
      devourers = new Devourer[MAX_SPECIALS_ON_LEVEL];
    }
    for (int i = 0; i < devourers.length; i++) {
      devourers[i] = null;
    }
    devourersCount = 0;


    if (smiles == null) {
      smiles = new Smile[8];
    }
    for (int i = 0; i < smiles.length; i++) {
      smiles[i] = null;
    }
    smilesCount = 0;

    // armoredBubiks, armorUseTimes and armorBlinkStates are parallel arrays of 5 that share the
    // index and armoredBubiksCount.
    if (armoredBubiks == null) {
      armoredBubiks = new Bubik[MAX_ARMORED_BUBIKS];
    }
    for (int i = 0; i < armoredBubiks.length; i++) {
      armoredBubiks[i] = null;
    }

    if (armorUseTimes == null) {
      armorUseTimes = new int[MAX_ARMORED_BUBIKS];
    }
    for (int i = 0; i < armorUseTimes.length; i++) {
      armorUseTimes[i] = 0;
    }

    if (armorBlinkStates == null) {
      armorBlinkStates = new boolean[MAX_ARMORED_BUBIKS];
    }
    for (int i = 0; i < armorBlinkStates.length; i++) {
      armorBlinkStates[i] = false;
    }

    armoredBubiksCount = 0;

    bubiksCount = 0;
  }

	// Map cells below 100 hold the index of a bubik in elements, cells from 100 up hold block ids
	private void makeBlocksMap() {
		Vector[] connections = new Vector[8];
		for (int i = 0; i < connections.length; i++) {
			connections[i] = new Vector();
		}
		for (int i = 0; i <= 3; i++) {
			int[][] rects = Map.getLayerRects(i);
			for (int j = 0; j < rects.length; j++) {
				int row = rects[j][1] / blockSize;
				int col = rects[j][0] / blockSize;
				if (i == 0 && rects[j][2] > 0) {
					blocksMap[row][col] = BLOCK_BASIC;
					// Once basicBlocks is full, further cells are still marked 101 in the map but
					// are not recorded in the list.
					if (basicBlocksCount < basicBlocks.length) {
						basicBlocks[basicBlocksCount][0] = (byte) row;
						basicBlocks[basicBlocksCount][1] = (byte) col;
						basicBlocksCount++;
					}
				}
				switch (rects[j][2]) {
				case ID_BLOCK_RED_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_RED_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_BUTTON:
					addElement(new Button(blockSize, row, col));
					blocksMap[row][col] = BLOCK_BUTTON;
					break;
				case ID_BLOCK_YELLOW_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_YELLOW_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_BLUE_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_BLUE_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_CYAN_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_CYAN_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_ORANGE_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_ORANGE_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_VIOLET_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_VIOLET_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_GREEN_BUBIK:
					addElement(new Bubik(blockSize, row, col, BLOCK_GREEN_BUBIK));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case ID_BLOCK_PERSISTENT_LASER_RIGHT: {
					Laser laser = new Laser(blockSize, row, col, false, true, 1);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_PERSISTENT_LASER;
					break;
				}
				case ID_BLOCK_MAGNET: {
					Magnet m = new Magnet(blockSize, row, col);
					addElement(m);
					magnets[magnetsCount++] = m;
					blocksMap[row][col] = BLOCK_MAGNET;
					break;
				}
				case ID_BLOCK_CONTROLLED_LASER_RIGHT_OFF: {
					Laser laser = new Laser(blockSize, row, col, false, false, 1);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_CONTROLLED_LASER;
					break;
				}
				case ID_BLOCK_DOOR:
				case ID_BLOCK_DOOR_CLOSED: {
					Door door = new Door(blockSize, row, col, true);
					addElement(door);
					doors[doorsCount++] = door;
					blocksMap[row][col] = BLOCK_DOOR;
					break;
				}
				case ID_BLOCK_CONTROLLED_LASER_RIGHT_ON: {
					Laser laser = new Laser(blockSize, row, col, true, false, 1);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_CONTROLLED_LASER;
					break;
				}
				case ID_BLOCK_DEVOURER:
					devourerBlocks[devourerBlocksCount][0] = row;
					devourerBlocks[devourerBlocksCount][1] = col;
					devourerBlocksCount++;
					break;
				case ID_CONNECTION_1:
				case ID_CONNECTION_2:
				case ID_CONNECTION_3:
				case ID_CONNECTION_4:
				case ID_CONNECTION_5:
				case ID_CONNECTION_6:
				case ID_CONNECTION_7:
				case ID_CONNECTION_8: {
					// Connection marks: a button takes the slot, other elements get attached to it
					Element elem = getElementByRowAndCol(row, col);
					if (elem instanceof Button) {
						// The button takes the slot given by the mark id minus 283, so marks 283
						// to 290 map to slots 0 to 7. The element must already be in elements when
						// its mark is read, so it has to come from an earlier layer or an earlier
						// rect.
						buttons[rects[j][2] - ID_CONNECTION_1] = (Button) elem;
						buttonsCount++;
					}
					else {
						connections[rects[j][2] - ID_CONNECTION_1].addElement(elem);
					}
					break;
				}
				case ID_BLOCK_DOOR_OPENED: {
					Door door = new Door(blockSize, row, col, false);
					addElement(door);
					doors[doorsCount++] = door;
					blocksMap[row][col] = BLOCK_DOOR;
					break;
				}
				case ID_BLOCK_CRANE: {
					Crane crane = new Crane(blockSize, row, col);
					addElement(crane);
					cranes[cranesCount++] = crane;
					blocksMap[row][col] = BLOCK_CRANE;
					break;
				}
				case ID_BLOCK_CONTROLLED_LASER_LEFT_OFF: {
					Laser laser = new Laser(blockSize, row, col, false, false, 0);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_CONTROLLED_LASER;
					break;
				}
				case ID_BLOCK_PERSISTENT_LASER_LEFT: {
					Laser laser = new Laser(blockSize, row, col, false, true, 0);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_PERSISTENT_LASER;
					break;
				}
				case ID_BLOCK_CONTROLLED_LASER_LEFT_ON: {
					Laser laser = new Laser(blockSize, row, col, true, false, 0);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_CONTROLLED_LASER;
					break;
				}
				case ID_BLOCK_BASIC:
					blocksMap[row][col] = BLOCK_BASIC;
					if (basicBlocksCount < basicBlocks.length) {
						basicBlocks[basicBlocksCount][0] = (byte) row;
						basicBlocks[basicBlocksCount][1] = (byte) col;
						basicBlocksCount++;
					}
					break;
				case ID_RAILS_PART:
					blocksMap[row][col] = BLOCK_CRANE_RAIL;
					break;
				case ID_BLOCK_PERSISTENT_LASER_TOP: {
					Laser laser = new Laser(blockSize, row, col, false, true, 3);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_PERSISTENT_LASER;
					break;
				}
				case ID_BLOCK_CONTROLLED_LASER_TOP_OFF: {
					Laser laser = new Laser(blockSize, row, col, false, false, 3);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_CONTROLLED_LASER;
					break;
				}
				case ID_BLOCK_CONTROLLED_LASER_TOP_ON: {
					Laser laser = new Laser(blockSize, row, col, true, false, 3);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = BLOCK_CONTROLLED_LASER;
					break;
				}
				default:
					break;
				}
			}
		}
		// Connections are linked only after every rect is read, because a mark may come before the
		// button that owns its slot.
		assignElementsToButtons(connections);
		assignRailsToCranes();
	}

	/**
	 * Groups are built in one pass in element order. A bubik with no group opens a new one, and it
	 * pulls in only neighbours of the same type that have no group yet. A neighbour that already
	 * has a group keeps it, so two groups are never merged.
	 */
	private void makeGroups() {
		int curGroup = 0;
		Bubik b2 = null;
		for (int i = 0; i < elementsCount; i++) {
			if (elements[i] instanceof Bubik) {
				Bubik b1 = (Bubik) elements[i];
				int row = b1.getRow();
				int col = b1.getCol();
				if (b1.getGroupId() == -1) {
					b1.setGroupId(curGroup++);
				}
				boolean hasEqualLeftNeighbour = false;
				boolean hasEqualRightNeighbour = false;
				boolean hasEqualTopNeighbour = false;
				boolean hasEqualBottomNeighbour = false;
				if (col-1 >= 0 && blocksMap[row][col-1] < 100) {
					b2 = (Bubik) elements[blocksMap[row][col-1]];
					if (b1.getType() == b2.getType() && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
						hasEqualLeftNeighbour = true;
					}
				}
				if (col+1 < blocksInRow && blocksMap[row][col+1] < 100) {
					b2 = (Bubik) elements[blocksMap[row][col+1]];
					if (b1.getType() == b2.getType() && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
						hasEqualRightNeighbour = true;
					}
				}
				if (row-1 >= 0 && blocksMap[row-1][col] < 100) {
					b2 = (Bubik) elements[blocksMap[row-1][col]];
					if (b1.getType() == b2.getType() && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
						hasEqualTopNeighbour = true;
					}
				}
				if (row+1 < blocksInCol && blocksMap[row+1][col] < 100) {
					b2 = (Bubik) elements[blocksMap[row+1][col]];
					if (b1.getType() == b2.getType() && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
						hasEqualBottomNeighbour = true;
					}
				}
				// Diagonal neighbours join only through an equal side neighbour
				if (row-1 >= 0 && col-1 >= 0 && blocksMap[row-1][col-1] < 100) {
					b2 = (Bubik) elements[blocksMap[row-1][col-1]];
					if (b1.getType() == b2.getType() && (hasEqualLeftNeighbour || hasEqualTopNeighbour) && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
					}
				}
				if (row-1 >= 0 && col+1 < blocksInRow && blocksMap[row-1][col+1] < 100) {
					b2 = (Bubik) elements[blocksMap[row-1][col+1]];
					if (b1.getType() == b2.getType() && (hasEqualRightNeighbour || hasEqualTopNeighbour) && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
					}
				}
				if (row+1 < blocksInCol && col-1 >= 0 && blocksMap[row+1][col-1] < 100) {
					b2 = (Bubik) elements[blocksMap[row+1][col-1]];
					if (b1.getType() == b2.getType() && (hasEqualLeftNeighbour || hasEqualBottomNeighbour) && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
					}
				}
				if (row+1 < blocksInCol && col+1 < blocksInRow && blocksMap[row+1][col+1] < 100) {
					b2 = (Bubik) elements[blocksMap[row+1][col+1]];
					if (b1.getType() == b2.getType() && (hasEqualRightNeighbour || hasEqualBottomNeighbour) && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
					}
				}
			}
		}
		// The array is sized by the number of groups opened, so every group id in use is a valid
		// index.
		countsInGroups = new int[curGroup];
		for (int i = 0; i < elementsCount; i++) {
			if (elements[i] instanceof Bubik) {
				Bubik b = (Bubik) elements[i];
				if (b.getGroupId() != -1) {
					countsInGroups[b.getGroupId()]++;
				}
			}
		}
	}

	private void assignElementsToButtons(Vector[] connections) {
		// Buttons are stored by slot but walked from 0 to buttonsCount-1, so slots must be filled
		// from 0 with no gaps.
		for (int i = 0; i < buttonsCount; i++) {
			for (int j = 0; j < connections[i].size(); j++) {
				buttons[i].addConnectedElement((Element)connections[i].elementAt(j));
			}
		}
	}

	/**
	 * Walks the unbroken run of rail cells (113) on each side of the crane and turns them into
	 * 100. The rails end at the centre of the last rail cell. For example, with blockSize 16 and
	 * rails at cols 4 and 3 left of a crane at col 5, the walk stops at col 2, so the end is
	 * 3*16+8 = 56.
	 */
	private void assignRailsToCranes() {
		for (int i = 0; i < cranesCount; i++) {
			Crane c = cranes[i];
			int row = c.getRow();
			int col = c.getCol() - 1;
			if (col >= 0 && blocksMap[row][col] == BLOCK_CRANE_RAIL) {
				while (col >= 0 && blocksMap[row][col] == BLOCK_CRANE_RAIL) {
					blocksMap[row][col] = BLOCK_EMPTY;
					col--;
				}
				cranes[i].setRailsEndX((col + 1) * blockSize + blockHalfSize);
				cranes[i].setOrientation(0);
			}
			// If there are rails on both sides, the right side overwrites the end and sets
			// orientation 1.
			col = c.getCol() + 1;
			if (col < blocksInRow && blocksMap[row][col] == BLOCK_CRANE_RAIL) {
				while (col < blocksInRow && blocksMap[row][col] == BLOCK_CRANE_RAIL) {
					blocksMap[row][col] = BLOCK_EMPTY;
					col++;
				}
				cranes[i].setRailsEndX((col - 1) * blockSize + blockHalfSize);
				cranes[i].setOrientation(1);
			}
		}
	}

	private void updateElements() {
		updateBubikMovement();
		updateBubikFalling();
		updateBubikDestroying();
		updateEyesWatching();
		updateButtons();
		updateLasers();
		updateCranes();
		updateMagnets();
		updateDoors();
		updateDevourers();
		updateSmiles();
		// The map is updated only after every element has run its step for this tick.
		updateMapByBubikMove();
	}

	private void addElement(Element element) {
		elements[elementsCount++] = element;
	}

	private void removeElement(Element element) {
		int index = getIndexOf(element);
		if (index != -1) {
			removeElement(index);
		}
	}

	/**
	 * Later elements shift down one index, so any stored index past the removed one now points one
	 * slot too far. The freed tail slot is set to null.
	 */
	private void removeElement(int index) {
		if (index == elementsCount - 1) {
			elements[elementsCount - 1] = null;
			elementsCount--;
		}
		else {
			for (int i = index; i < elementsCount - 1; i++) {
				elements[i] = elements[i + 1];
			}
			elements[elementsCount - 1] = null;
			elementsCount--;
		}
	}

	private int getIndexOf(Element elem) {
		for (int i = 0; i < elementsCount; i++) {
			if (elements[i] == elem) {
				return i;
			}
		}
		return -1;
	}

	private Element getElementByRowAndCol(int row, int col) {
		for (int i = 0; i < elementsCount; i++) {
			if (row == elements[i].getRow() && col == elements[i].getCol()) {
				return elements[i];
			}
		}
		return null;
	}

	private Crane getCraneHoldingBubik(Bubik b) {
		for (int i = 0; i < cranesCount; i++) {
			Crane c = cranes[i];
			if (b == c.getGrabbedBubik()) {
				return c;
			}
		}
		return null;
	}

	private Magnet getMagnetHoldingBubik(Bubik b) {
		// Magnets are searched only when the cell directly above the bubik is a magnet (114).
		if (b.getRow() > 0 && blocksMap[b.getRow() - 1][b.getCol()] == BLOCK_MAGNET) {
			for (int i = 0; i < magnetsCount; i++) {
				Magnet magnet = magnets[i];
				if (b == magnet.getPulledUpBubik()) {
					return magnet;
				}
			}
		}
		return null;
	}

	private void updateTimePlayed() {
		timePlayed = time - levelStartTime;
		// timePlayed updates every call, but the label is reformatted at most once per 1000 ms of
		// game time.
		if (time - timePlayedLastUpdateTime > 1000) {
			Tools.formatTime(timePlayed, timePlayedLabel);
			timePlayedLastUpdateTime = time;
		}
	}
	
	private void updateFocus() {
		// Key 18 does nothing once a free-moving bubik has made its first move. Otherwise it first
		// cancels an active powerup, then cancels an unmoved free move, and only then moves focus
		// to the powerups, and only if a first powerup cell exists.
		if (pressedKey == 18 && (freemovingBubik == null || (freemovingBubik != null && !freemovingBubikFirstMoved))) {
			if (focus == 0) {
				if (activatedPowerup != -1) {
					activatedPowerup = -1;
					activatedPowerupType = -1;
				}
				else if (freemovingBubik != null && !freemovingBubikFirstMoved) {
					activatedPowerup = -1;
					activatedPowerupType = -1;
					freemovingBubik.setInCommonDraw(true);
					freemovingBubik = null;
					freemovingBubikFirstMoved = false;
				}
				else if (powerupCells[0] != null) {
					focus = 1;
					releaseBubikSelection();
				}
			}
			else if (focus == 1) {
				focus = 0;
			}
		}
	}

	private void updateIdle() {
		boolean checkEmotionStart = false;
		if (time - lastEmotionCheckTime > EMOTION_CHECK_INTERVAL) {
			checkEmotionStart = true;
		}
		for (int i = 0; i < elementsCount; i++) {
			if (elements[i] instanceof Bubik) {
				Bubik bubik = (Bubik) elements[i];
				// On a check tick each bubik with no emotion starts one on a roll below 3 from
				// M.random(100). Running emotions are only expired on the other ticks.
				if (checkEmotionStart) {
					int chance = M.random(100);
					if (bubik.getEmotionStartTime() == 0 && chance < EMOTION_CHANCE) {
						bubik.setEmotionStartTime(time + M.random(500));
					}
				}
				else if (bubik.getEmotionStartTime() != 0) {
					if (time - bubik.getEmotionStartTime() > bubik.getIdleEmotionAnm().getDur()) {
						bubik.setEmotionStartTime(0);
					}
				}
			}
		}
		if (checkEmotionStart) {
			lastEmotionCheckTime = time;
		}
		// The search for bubiks to destroy is queued and runs here at idle, at most once per idle
		// call.
		if (bubikDestroyFindingQueued) {
			findBubiksToDestroy();
			bubikDestroyFindingQueued = false;
		}
	}

	private void handleWin() {
		isWin = true;
		Settings.setLastBubikScore(bubikPoints);
		Settings.setLastBonusScore(bonusPoints);
		Settings.setLastTimePlayed(timePlayed);
	}

	public boolean isWin() {
		return isWin;
	}

	public boolean isWholeGameWin() {
		return isWholeGameWin;
	}

	public boolean isLoss() {
		return isLoss;
	}

	public int getLossReason() {
		return lossReason;
	}

	public void restartLevel() {
		synchronized (this) {
			isWin = false;
			isLoss = false;
			lossReason = LOSS_REASON_NONE;
			free();
			setState(ST_LOADING);
		}
	}

	public void nextLevel() {
		// The lock keeps state from being reset while other synchronized code on this game is
		// running.
		synchronized (this) {
			isWholeGameWin = false;
			isWin = false;
			isLoss = false;
			lossReason = LOSS_REASON_NONE;
			free();
			int level = Settings.getSelectedLevel();
			int part = Settings.getSelectedGamePart();
			// 12 levels per game part
			if (!Settings.isLevelPassed(part, level % ISettings.LEVELS_IN_PART_COUNT)) {
				Settings.setLastScore(initialPoints + levelPoints);
			}
			Settings.setLevelPassed(part, level % ISettings.LEVELS_IN_PART_COUNT, true);
			// The final level sets the whole-game win and unlocks nothing.
			if (level == Settings.getLevelsCount()-1) {
				isWholeGameWin = true;
			}
			else {
				// The last level of a part unlocks and selects the next part. For example, level
				// 11 goes to level 12 in part + 1, and slot 12 % 12 = 0 is unlocked there.
				if (level % ISettings.LEVELS_IN_PART_COUNT == ISettings.LEVELS_IN_PART_COUNT - 1) {
					part++;
					Settings.setGamePartLocked(part, false);
					Settings.setSelectedGamePart(part);
				}
				level++;
				Settings.setLevelLocked(part, level % ISettings.LEVELS_IN_PART_COUNT, false);
				Settings.setSelectedLevel(level);
			}
			Settings.save();
			setState(ST_LOADING);
		}
	}

	private void updateCursorMovement() {
		boolean mapPosChanged = false;
		if (selectedBubik == null) {
			if (focus == 0) {
				boolean moveStarted = false;
				
				// Keys 8 to 16 (except 12) map to direction bits: 8 is left+up (5), 10 is right+up
				// (6), 14 is left+down (9), 16 is right+down (10). Key 12 is handled in
				// updateBubikSelection.
				switch (pressedKey) {
					case 8:
						cursorDir = 5;
						moveStarted = true;
						break;
					case 9:
						cursorDir = MOVE_UP;
						moveStarted = true;
						break;
					case 10:
						cursorDir = 6;
						moveStarted = true;
						break;
					case 11:
						cursorDir = MOVE_LEFT;
						moveStarted = true;
						break;
					case 13:
						cursorDir = MOVE_RIGHT;
						moveStarted = true;
						break;
					case 14:
						cursorDir = 9;
						moveStarted = true;
						break;
					case 15:
						cursorDir = MOVE_DOWN;
						moveStarted = true;
						break;
					case 16:
						cursorDir = 10;
						moveStarted = true;
						break;
					default:
						break;
				}
				
				if (moveStarted) {
					// Zero speeds make the init methods restart from the initial speeds.
					// mapMoveStartTime 0 lets the map start scrolling again once the cursor passes
					// the center.
					mapSpeed = 0;
					cursorSpeed = 0;
					initCursorMovement();
					mapMoveStartTime = 0;
					bubikUnderCursor = false;
					
					// сразу освобождаем клетку перемещаемого бублика
					if (freemovingBubik != null && !freemovingBubikFirstMoved) {
						freemovingBubikFirstMoved = true;
						blocksMap[freemovingBubik.getRow()][freemovingBubik.getCol()] = BLOCK_EMPTY;
						
						// Only one upper fall is queued at a time. The bubik directly above the
						// freed cell falls unless something holds it.
						if (!upperBubiksNeedToFall && !upperBubiksFalling && freemovingBubik.getRow() > 0) {
							if (blocksMap[freemovingBubik.getRow() - 1][freemovingBubik.getCol()] < 100) {
								Bubik upperBubik = (Bubik)elements[blocksMap[freemovingBubik.getRow() - 1][freemovingBubik.getCol()]];
								if (upperBubik.getHolder() == null) {
									upperBubiksNeedToFall = true;
									firstUpperBubiks[firstUpperBubiksCount++] = upperBubik;
								}
							}
						}						
					}
				}
			}			
			// setCursorInGrid sets cursorDir to 16, so the snap happens once per move and not
			// again while alignment runs.
			if (releasedKey != IKeys.KEY_UNREAL && cursorDir != MOVE_ALIGN) {
				setCursorInGrid();				
			}
		}
		
		int cursorTimeDiff = 0;
		int cursorOffset = 0;
		// A start time of 0 means no movement is running. The offset is the current speed times
		// the whole elapsed time: speed 8 after 250 units gives 8*250/100 = 20 pixels.
		if (cursorMoveStartTime != 0) {
			cursorTimeDiff = time - cursorMoveStartTime;
			cursorOffset = cursorSpeed * cursorTimeDiff / 100;
		}
		
		int mapOffset = 0;
		if (mapMoveStartTime != 0) {
			int mapTimeDiff = time - mapMoveStartTime;
			mapOffset = mapSpeed * mapTimeDiff / 100;
		}
		
		
		if (cursorDir == MOVE_ALIGN || cursorDir == MOVE_NONE) {
			/*
			 * перемещение курсора к центральной позиции иди новой после переключения бубика
			 * или возвращение курсора на верную позицию в сетке
			 */
			if (cursorDir == MOVE_ALIGN) {
				// Cursor position in map coordinates, compared with the target cell center
				// cursorGridX/Y.
				int curCursorGridX = mapX + cursorX - mapViewportX;
				int curCursorGridY = mapY + cursorY - mapViewportY;
				
				// X dir
				if (curCursorGridX < cursorGridX) {
					// The map scrolls only while it is strictly inside its bounds. At an edge the
					// cursor itself moves toward the target instead.
					if (mapX > 0 && mapX + mapViewportWidth < Map.getWidth()) {
						if (mapMoveStartTime == 0) {
							initMapMovement();
						} else {
							// If this step would pass the target, land exactly on it instead.
							if (mapMoveStartX + mapOffset > cursorGridX - cursorX + mapViewportX) { 
								mapX += cursorGridX - curCursorGridX; 
							} else {
								mapX = mapMoveStartX + mapOffset;
							}
							mapPosChanged = true;
						}
					} else {
						if (cursorMoveStartTime == 0) {
							initCursorMovement();
						} else {
							if (cursorMoveStartX + cursorOffset > cursorGridX - mapX + mapViewportX) {
								cursorX += cursorGridX - curCursorGridX;
							} else {
								cursorX = cursorMoveStartX + cursorOffset;
							}
						}
					}
				} else
				if (curCursorGridX > cursorGridX) {
					if (mapX > 0 && mapX + mapViewportWidth < Map.getWidth()) {
						if (mapMoveStartTime == 0) {
							initMapMovement();
						} else {
							if (mapMoveStartX - mapOffset < cursorGridX - cursorX + mapViewportX) {
								mapX -= curCursorGridX - cursorGridX; 
							} else {								
								mapX = mapMoveStartX - mapOffset;
							}
							mapPosChanged = true;
						}
					} else {
						if (cursorMoveStartTime == 0) {
							initCursorMovement();
						} else {
							if (cursorMoveStartX - cursorOffset < cursorGridX - mapX + mapViewportX) {
								cursorX -= curCursorGridX - cursorGridX;
							} else {
								cursorX = cursorMoveStartX - cursorOffset;
							}
						}
					}				
				}
				// Y dir
				if (curCursorGridY < cursorGridY) {
					if (mapY > 0 && mapY + mapViewportHeight < Map.getHeight()) {
						if (mapMoveStartTime == 0) {
							initMapMovement();
						} else {
							if (mapMoveStartY + mapOffset > cursorGridY - cursorY + mapViewportY) {
								mapY += cursorGridY - curCursorGridY;
							} else {
								mapY = mapMoveStartY + mapOffset;
							}
							mapPosChanged = true;
						}
					} else {
						if (cursorMoveStartTime == 0) {
							initCursorMovement();
						} else {
							if (cursorMoveStartY + cursorOffset > cursorGridY - mapY + mapViewportY) {
								cursorY += cursorGridY - curCursorGridY;
							} else {
								cursorY = cursorMoveStartY + cursorOffset;
							}
						}
					}
				} else
				if (curCursorGridY > cursorGridY) {
					if (mapY > 0 && mapY + mapViewportHeight < Map.getHeight()) {
						if (mapMoveStartTime == 0) {
							initMapMovement();
						} else {
							if (mapMoveStartY - mapOffset < cursorGridY - cursorY + mapViewportY) {
								mapY -= curCursorGridY - cursorGridY;
							} else {										
								mapY = mapMoveStartY - mapOffset;
							}
							mapPosChanged = true;
						}
					} else {
						if (cursorMoveStartTime == 0) {
							initCursorMovement();
						} else {
							if (cursorMoveStartY - cursorOffset < cursorGridY - mapY + mapViewportY) {
								cursorY -= curCursorGridY - cursorGridY;
							} else {										
								cursorY = cursorMoveStartY - cursorOffset;
							}
						}
					}
				}
				// курсор и сетка совпадают?			
				if (curCursorGridX == cursorGridX && curCursorGridY == cursorGridY) {
					// These positions were taken before this frame's step, so completion is seen
					// one frame after the target is reached.
					cursorDir = MOVE_NONE;
					mapMoveStartTime = 0;
					cursorMoveStartTime = 0;
					checkIfBubikUnderCursor();					
				}
			} else
            if (cursorDir == MOVE_NONE && bubikMoveDir == MOVE_NONE) {
                boolean needCenterX = needCursorCenterX();
				boolean needCenterY = needCursorCenterY();
				
				// Movement starts only if recentering is due and a timer is not already running.
				if (cursorMoveStartTime == 0 || mapMoveStartTime == 0) {
					if (needCenterX || needCenterY) {
						initCursorMovement();
						initMapMovement();
					}	
				}

            }
		} else {
			/* обычное перемещение курсора и карты */

			// x
			if ((cursorDir & MOVE_LEFT) > 0) {
				cursorX = cursorMoveStartX - cursorOffset;
				
				// The cursor stays at least half a block inside the viewport.
				if (cursorX < mapViewportX + blockHalfSize) {
					cursorX = mapViewportX + blockHalfSize;
				}
				
				// Past the viewport center the map scrolls too. The first frame only starts the
				// map timer, so scrolling shows from the next frame.
				if (cursorX < cursorCenterX) {
					if (mapMoveStartTime == 0) {
						initMapMovement();
					} else {
						mapX = mapMoveStartX - mapOffset;
						mapPosChanged = true;
					}					
				}
			}
			if ((cursorDir & MOVE_RIGHT) > 0) {
				cursorX = cursorMoveStartX + cursorOffset;
				
				if (cursorX > mapViewportX + mapViewportWidth - blockHalfSize) {
					cursorX = mapViewportX + mapViewportWidth - blockHalfSize;
				}	
				
				if (cursorX > cursorCenterX) {	
					if (mapMoveStartTime == 0) {
						initMapMovement();
					} else {
						mapX = mapMoveStartX + mapOffset;
						mapPosChanged = true;
					}
				}
			}

			// y
			if ((cursorDir & MOVE_UP) > 0) {
				cursorY = cursorMoveStartY - cursorOffset;
				
				if (cursorY < mapViewportY + blockHalfSize) {
					cursorY = mapViewportY + blockHalfSize;					
				}
				if (cursorY < cursorCenterY) {
					if (mapMoveStartTime == 0) {
						initMapMovement();
					} else {
						mapY = mapMoveStartY - mapOffset;
						mapPosChanged = true;
					}
				}
			}
			if ((cursorDir & MOVE_DOWN) > 0) {
				cursorY = cursorMoveStartY + cursorOffset;
				
				if (cursorY > mapViewportY + mapViewportHeight - blockHalfSize) {
					cursorY = mapViewportY + mapViewportHeight - blockHalfSize;
				}

				if (cursorY > cursorCenterY) {
					if (mapMoveStartTime == 0) {
						initMapMovement();
					} else {
						mapY = mapMoveStartY + mapOffset;
						mapPosChanged = true;
					}
				}				
			}	
		}		

		// updateMap must run first, because alignCursor and the particle position read the
		// elemX/elemY it recomputes.
		if (mapPosChanged) {
			updateMap();
			alignCursor();
			particles.setWorldPos(elemX, elemY);
			setMiniMapFrame();
		}

		if (cursorDir != MOVE_ALIGN && cursorDir != MOVE_NONE) {	
			// Speed rises the longer the key is held. After 500 units the cursor runs at 8 +
			// 2*500/100 = 18 and the map at 5 + 2*500/100 = 15.
			cursorSpeed = CURSOR_INIT_SPEED + CURSOR_SPEED_ACCEL * cursorTimeDiff / 100;
			mapSpeed = MAP_INIT_SPEED + MAP_SPEED_ACCEL * cursorTimeDiff / 100;
		}
				
		if (cursorSpecialHitTime != 0) {
			Anm cursor4Anm = Anm.get(ANM_MAP, ID_CURSOR_SPECIAL_HIT);
			// Clear the hit marker once the cursor4 animation has played through.
			if (time - cursorSpecialHitTime > cursor4Anm.getDur()) {
				cursorSpecialHitTime = 0;
			}
		}		
	}

	private void initCursorMovement() {
		// An accelerated speed is kept; only a zero speed restarts at CURSOR_INIT_SPEED.
		if (cursorSpeed == 0) {
			cursorSpeed = CURSOR_INIT_SPEED;
		}
		
		cursorMoveStartTime = time;
		cursorMoveStartX = cursorX;
		cursorMoveStartY = cursorY;
	}
	
	private void initMapMovement() {
		if (mapSpeed == 0) {
			mapSpeed = MAP_INIT_SPEED;
		} 
		
		mapMoveStartTime = time;
		mapMoveStartX = mapX;
		mapMoveStartY = mapY;
	}	

	private void updateMap() {
		Map.setWorldPos(mapX + shakeX, mapY + shakeY);
		// mapX/mapY take whatever Map reports after the set. elemX/elemY convert map coordinates
		// to screen ones: viewportX 10 and mapX 200 give -190, so map x 250 is drawn at 60.
		mapX = Map.getWorldX();
		mapY = Map.getWorldY();

		elemX = mapViewportX - mapX; 
		elemY = mapViewportY - mapY;
	}
	
	private void alignCursor() {
		int cursorMapX = mapX + cursorX - mapViewportX;
		int cursorMapY = mapY + cursorY - mapViewportY;
		// Snap to the center of the block under the cursor. With blockSize 32, map x 70 becomes 64
		// + 16 = 80, then elemX shifts it to the screen.
		cursorX = cursorMapX / blockSize * blockSize + blockHalfSize + elemX;
		cursorY = cursorMapY / blockSize * blockSize + blockHalfSize + elemY;
	}
	
	/**
	 * Picks the target cell center and starts alignment toward it (cursorDir 16, timers reset). It
	 * reads cursorX/Y, so callers must place the cursor first.
	 */
	private void setCursorInGrid() {
		int cursorMapX = mapX + cursorX - mapViewportX;
		int cursorMapY = mapY + cursorY - mapViewportY;
		
		cursorGridX = (cursorMapX / blockSize) * blockSize + blockHalfSize;
		// The same target as last time means the cursor barely moved. Step one block in the move
		// direction so a short press still changes cell.
		if (cursorGridX == previousCursorGridX) {		
			if ((cursorDir & MOVE_LEFT) > 0 && cursorGridX >= 0) {
				cursorGridX -= blockSize; 
			} else if ((cursorDir & MOVE_RIGHT) > 0 && cursorGridX <= Map.getWidth()) {
				cursorGridX += blockSize;
			}
		} else {
			// After a longer move, take the next center ahead of the cursor. Moving left in the
			// left half of a cell, or right in the right half, goes one block further.
			if (Math.abs(cursorMapX - previousCursorGridX) > blockSize) {
				if ((cursorDir & MOVE_LEFT) > 0 && cursorGridX >= 0 && (cursorMapX % blockSize) < blockHalfSize) {
					cursorGridX -= blockSize;
				} else if ((cursorDir & MOVE_RIGHT) > 0 && cursorGridX <= Map.getWidth() && (cursorMapX % blockSize) > blockHalfSize) {
					cursorGridX += blockSize;
				}
			}
		}
		// Keep the target within the map.
		if (cursorGridX < 0) cursorGridX += blockSize;
		if (cursorGridX > Map.getWidth()) cursorGridX -= blockSize;
		
		cursorGridY = (cursorMapY / blockSize) * blockSize + blockHalfSize;
		
		if (cursorGridY == previousCursorGridY) {
			if ((cursorDir & MOVE_DOWN) > 0 && cursorGridY <= Map.getHeight()) {
				cursorGridY += blockSize;
			} else if ((cursorDir & MOVE_UP) > 0 && cursorGridY >= 0) {
				cursorGridY -= blockSize; 
			}	
		} else {
			if (Math.abs(cursorMapY - previousCursorGridY) > blockSize) {
				if ((cursorDir & MOVE_DOWN) > 0 && cursorGridY >= 0 && (cursorMapY % blockSize) > blockHalfSize) {
					cursorGridY += blockSize;
				} else if ((cursorDir & MOVE_UP) > 0 && cursorGridY <= Map.getHeight() && (cursorMapY % blockSize) < blockHalfSize) {
					cursorGridY -= blockSize; 
				}
			}		
		}
		if (cursorGridY < 0) cursorGridY += blockSize;
		if (cursorGridY > Map.getHeight()) cursorGridY -= blockSize;
	
		previousCursorGridX = cursorGridX;
		previousCursorGridY = cursorGridY;
		cursorDir = MOVE_ALIGN;
		mapMoveStartTime = 0;
		cursorMoveStartTime = 0;
	}	
	
	private void setMiniMapFrame() {
		// Each minimap block takes miniMapBlockSize + 1 pixels, and the frame ends at the block
		// holding the viewport edge. mapX 64, width 320, blockSize 32 give block 12; with size 3
		// that is 48 pixels, minus the frame width.
		miniMapFrameX = miniMapX + (mapX + mapViewportWidth) / blockSize * (miniMapBlockSize + 1) - miniMapFrameWidth;
		miniMapFrameY = miniMapY + (mapY + mapViewportHeight) / blockSize * (miniMapBlockSize + 1) - miniMapFrameHeight;
	}	
	
	private void checkIfBubikUnderCursor() {
		// While a free-moving bubik exists the flag is left unchanged. Only upper bounds are
		// checked, and a held bubik does not count.
		if (freemovingBubik == null) {
			int row = (mapY + cursorY - mapViewportY) / blockSize;
			int col = (mapX + cursorX - mapViewportX) / blockSize;
			if (row < blocksInCol && col < blocksInRow) {
				if (blocksMap[row][col] < 100) {
					bubikUnderCursor = true;
					Bubik b = (Bubik)getElementByRowAndCol(row, col);
					if (b.getHolder() != null) {
						bubikUnderCursor =false;
					}
				} else {
					bubikUnderCursor = false;
				}		
			} else {
				bubikUnderCursor = false;
			}
		}
	}
	
	private void updateBubikSelection() {
		if (focus == 0) {
			if (pressedKey == 12 || bubikTouched) {
				if (selectedBubik == null) {
					checkIfBubikUnderCursor();
					
					if (bubikUnderCursor) {
						// No selection while anything is waiting to be destroyed, falling or being
						// placed.
						if (bubiksToDestroyCount != 0 || fallingBubiksCount != 0 || freemovingBubik != null
								|| selectedBubikNeedToFall || upperBubiksNeedToFall 
								|| otherBubiksNeedToFall) {
							return;
						}
					
						int row = (mapY + cursorY - mapViewportY) / blockSize;
						int col = (mapX + cursorX - mapViewportX) / blockSize;
						
						if (blocksMap[row][col] < 100) {
							Bubik b = (Bubik)elements[blocksMap[row][col]];
							if (b != null && b.getHolder() == null) {
								// -1 means no powerup is active. Otherwise the press applies the
								// powerup to this bubik instead of selecting it.
								if (activatedPowerup != -1) {
									handlePowerupUsage(b);
								} else {
									selectedBubik = (Bubik)elements[blocksMap[row][col]];
									checkWhereBubikCanMove();
									cursorX = selectedBubik.getX() + elemX;
									cursorY = selectedBubik.getY() + elemY;
									cursorDir = MOVE_NONE;
								}
							}
						}	
					}
				} else {
					// A second press releases the selection, but only once nothing is falling or
					// moving.
					if (!selectedBubikNeedToFall && fallingBubiksCount == 0 && bubikMoveDir == MOVE_NONE && cursorDir == MOVE_NONE) {
						releaseBubikSelection();
					}
				}
			}
		}
	}
	
	private void releaseBubikSelection() {
		if (selectedBubik != null) {
			// The cursor goes onto the bubik before setCursorInGrid reads it. cursorDir is 0 when
			// this is called from updateBubikSelection, so no extra step is taken.
			cursorX = selectedBubik.getX() + elemX;
			cursorY = selectedBubik.getY() + elemY;
		}
		setCursorInGrid();
		selectedBubik = null;
	}	
	
	private void updateFreemovingBubik() {
		if (freemovingBubik != null) {
			int touchX = TouchManager.getPressedX();
			int touchY = TouchManager.getPressedY();
			boolean cursorTouched = false;
			
			// A touch inside the cursor square (edges included) acts like key 12. Events are
			// cleared so the same touch is not handled again.
			if (touchX >= cursorX - blockHalfSize && touchX <= cursorX + blockHalfSize
				&& touchY >= cursorY - blockHalfSize && touchY <= cursorY + blockHalfSize) {
				cursorTouched = true;
				TouchManager.clearEvents();	
			}

			if (pressedKey == 12 || cursorTouched) {
				if (bubiksToDestroyCount != 0 || fallingBubiksCount != 0
					|| selectedBubikNeedToFall || upperBubiksNeedToFall 
					|| otherBubiksNeedToFall) {
					
					return;
				}				
				
				int row = (mapY + cursorY - mapViewportY) / blockSize;
				int col = (mapX + cursorX - mapViewportX) / blockSize;
				
				// A free-moving bubik can only be dropped into an empty cell.
				if (blocksMap[row][col] == BLOCK_EMPTY) {
					powerupCells[activatedPowerup].remove();
					
					// When a powerup cell is used up, later cells shift down one slot and the last
					// slot becomes null.
					if (powerupCells[activatedPowerup].getCount() == 0) {
						int i = 0;
						for (i = activatedPowerup; i < powerupCells.length - 1; i++) {
							powerupCells[i] = powerupCells[i+1];
						}
						powerupCells[i] = null;
					}
					
					activatedPowerupType = -1;
					activatedPowerup = -1;
					
					freemovingBubik.setX(col*blockSize + blockHalfSize);
					freemovingBubik.setY(row*blockSize + blockHalfSize);
					updateBubikInMap(freemovingBubik);
					freemovingBubik.setInCommonDraw(true);
					
					selectedBubik = freemovingBubik;
					checkWhereBubikCanMove();
					freemovingBubik = null;
					updateBubikIndicesInMap();
					
					// With an empty cell below (the row check keeps row + 1 in range) the bubik
					// falls. If the bubik above is held, matches are checked instead. With no
					// empty cell below, matches are checked at once.
					if (!selectedBubikNeedToFall && !selectedBubikFalling
							&& selectedBubik.getAlignX() == -1
							&& selectedBubik.getRow() < blocksInCol - 1
							&& blocksMap[selectedBubik.getRow() + 1][selectedBubik.getCol()] == BLOCK_EMPTY) {
						if (selectedBubik.getRow() > 0
								&& blocksMap[selectedBubik.getRow() - 1][selectedBubik.getCol()] < 100) {
							Bubik upperBubik = (Bubik)elements[blocksMap[selectedBubik.getRow() - 1][selectedBubik.getCol()]];
							if (upperBubik.getHolder() == null) {
								Log.d("BubikGame", "111111111111");
								selectedBubikNeedToFall = true;										
							} else {
								findBubiksToDestroy();
							}
						} else {
							Log.d("BubikGame", "22222222222222");
							selectedBubikNeedToFall = true;
						}
					} else {
						findBubiksToDestroy();
					}
				}
			}			
		}
	}
	
	public void moveMap(int dx, int dy) {
		int oldMapX = mapX;
		int oldMapY = mapY;
		
		// Dragging moves the content with the finger, so the map origin moves opposite to dx/dy.
		mapX -= dx;
		mapY -= dy;
		
		updateMap();
		
		// Shift the cursor by the change Map actually accepted, so it stays on the same map point.
		cursorX += oldMapX - mapX;
		cursorY += oldMapY - mapY;
	}

    private void updateTouch() {
        int pressedId = TouchManager.getPressedAreaId();
        int x = TouchManager.getPressedX();
        int y = TouchManager.getPressedY();
        int rx = TouchManager.getReleasedX();
        int ry = TouchManager.getReleasedY();
        int dx = TouchManager.getDraggedX();
        int dy = TouchManager.getDraggedY();
        // Any release clears the drag anchor, so the next drag starts from its own first point and
        // does not jump.
        if (rx >= 0 || ry >= 0) {
            dragX = dragY = -1;
        }
        if (TouchManager.isPushed()) {
            moveMap(TouchManager.getAnimX(), TouchManager.getAnimY());
            // Particles are repositioned after every map move so they stay aligned with elemX and
            // elemY.
            particles.setWorldPos(elemX, elemY);
        } else if ((dx >= 0 || dy >= 0) && dragX >= 0 && dragY >= 0) {
            int mx = dx - dragX;
            int my = dy - dragY;
            moveMap(mx, my);
            particles.setWorldPos(elemX, elemY);
            dragX = dx;
            dragY = dy;
        } else if (dx >= 0 || dy >= 0) {
            dragX = dx;
            dragY = dy;
        } else if (x >= 0 || y >= 0) {
            dragX = x;
            dragY = y;
        }
        if(selectedBubik == null) {
            // A drag that ends inside the viewport does not count as a tap on the map.
            if (x >= mapViewportX && x <= mapViewportX + mapViewportWidth
                    && y >= mapViewportY && y <= mapViewportY + mapViewportHeight && !TouchManager.wasDragged())
                handleMapTouch(x, y);
        } else if(pressedId == bubikTouchId) {
            // Tapping the selected bubik deselects it when idle and stops it when moving.
            if(bubikMoveDir == MOVE_NONE)
                releaseBubikSelection();
            else
                stopBubik(selectedBubik, false);
        } else if(bubikQueuedTouchMapMoveX != -1
                || x >= mapViewportX && x <= mapViewportX + mapViewportWidth
                && y >= selectedBubik.getY() + elemY - blockHalfSize
                && y <= selectedBubik.getY() + elemY + blockHalfSize) {
            // touch on the selected bubik's row: move it to the touched column
            int mapTouchX = (mapX + x - mapViewportX) / blockSize * blockSize + blockHalfSize;
            if(bubikMoveDir == MOVE_NONE) {
                if(!isMovePointedOnBubik(mapTouchX)) {
                    // A queued target, -1 when none, is used only once and then cleared.
                    if(bubikQueuedTouchMapMoveX != -1) {
                        bubikTouchMapMoveX = bubikQueuedTouchMapMoveX;
                        bubikQueuedTouchMapMoveX = -1;
                    } else
                        bubikTouchMapMoveX = mapTouchX;
                    // 11 and 13 are picked up by updateBubikMovement as left and right. A target
                    // equal to the current X sets neither.
                    if(bubikTouchMapMoveX < selectedBubik.getX()) {
                        pressedKey = 11;
                    } else if(bubikTouchMapMoveX > selectedBubik.getX()) {
                        pressedKey = 13;
                    }
                    Flare.addFlare(new Flare(bubikTouchMapMoveX, selectedBubik.getY(),
                            1.2f, 2.0f, 1.0f, 0.3f,
                            new Anm[] {destroyEffectAnm3, destroyEffectAnm4}));
                } else {
                    releaseBubikSelection();
                    handleMapTouch(x, y);
                    setCursorInGrid();
                }
            } else if(bubikQueuedTouchMapMoveX == -1) {
                bubikQueuedTouchMapMoveX = mapTouchX;
                stopBubik(selectedBubik, false);
            }
        } else if(x >= mapViewportX && x <= mapViewportX + mapViewportWidth
                && y >= mapViewportY && y <= mapViewportY + mapViewportHeight
                && bubikMoveDir == MOVE_NONE) {
            releaseBubikSelection();
            handleMapTouch(x, y);
            setCursorInGrid();
        }
        // Powerup taps are ignored while anything is falling or moving.
        if(pressedId >= 0 && !selectedBubikNeedToFall && fallingBubiksCount == 0
                && bubikMoveDir == MOVE_NONE && cursorDir == MOVE_NONE) {
            for(int i = 0; i < powerupsTouchIds.length; i ++) {
                if(pressedId == powerupsTouchIds[i]) {
                    if(selectedBubik != null)
                        releaseBubikSelection();
                    // Tapping any powerup before the free-moving bubik has moved cancels the free
                    // move and returns the bubik to common drawing.
                    if(freemovingBubik != null && !freemovingBubikFirstMoved) {
                        activatedPowerup = -1;
                        activatedPowerupType = -1;
                        freemovingBubik.setInCommonDraw(true);
                        freemovingBubik = null;
                        freemovingBubikFirstMoved = false;
                    } else if(freemovingBubik == null  && activatedPowerup != -1) {
                        activatedPowerup = -1;
                        activatedPowerupType = -1;
                    } else {
                        // This assumes the powerup touch ids are consecutive, starting at
                        // powerupsTouchIds[0].
                        int relativeIndex = pressedId - powerupsTouchIds[0];
                        if(powerupCells[relativeIndex] != null)
                            activatedPowerup = relativeIndex;
                        break;
                    }
                }
            }
        }
        if(pressedId == leftSoftTouchId) {
            leftSoftkeyPressed = true;
        } else if(pressedId == rightSoftTouchId) {
            rightSoftkeyPressed = true;
        }
    }



    /**
     * The cursor is moved to the target cell only long enough to test it and is then restored.
     * bubikUnderCursor keeps the result.
     */
    private boolean isMovePointedOnBubik(int mapTouchX) {
        int tmpCursorX = this.cursorX;
        int tmpCursorY = this.cursorY;
        this.cursorX = mapTouchX / blockSize * blockSize + blockHalfSize + elemX;
        this.cursorY = selectedBubik.getY() / blockSize * blockSize + blockHalfSize + elemY;
        checkIfBubikUnderCursor();
        this.cursorX = tmpCursorX;
        this.cursorY = tmpCursorY;
        return bubikUnderCursor;
    }

    private void handleMapTouch(int x, int y) {
        int cursorMapX = mapX + x - mapViewportX;
        int cursorMapY = mapY + y - mapViewportY;
        this.cursorX = cursorMapX / blockSize * blockSize + blockHalfSize + elemX;
        this.cursorY = cursorMapY / blockSize * blockSize + blockHalfSize + elemY;
        mapMoveStartTime = 0;
        cursorMoveStartTime = 0;

        if (freemovingBubik != null && !freemovingBubikFirstMoved) {
            freemovingBubikFirstMoved = true;
            // 100 marks an empty cell, and values below 100 index into elements. On its first move
            // the free-moving bubik leaves its cell. The bubik above it then falls unless it has a
            // holder, and only when no upper fall is already pending.
            blocksMap[freemovingBubik.getRow()][freemovingBubik.getCol()] = BLOCK_EMPTY;
            if (!upperBubiksNeedToFall && !upperBubiksFalling && freemovingBubik.getRow() > 0 &&
                    blocksMap[freemovingBubik.getRow() - 1][freemovingBubik.getCol()] < 100) {
                Bubik upperBubik = (Bubik) elements[blocksMap[freemovingBubik.getRow() - 1][freemovingBubik.getCol()]];
                if (upperBubik.getHolder() == null) {
                    upperBubiksNeedToFall = true;
                    firstUpperBubiks[firstUpperBubiksCount ++] = upperBubik;
                }
            }
        }
        checkIfBubikUnderCursor();
        if (bubikUnderCursor) {
            bubikTouched = true;
            updateBubikSelection();
            // bubikTouched is true only for the duration of this call.
            bubikTouched = false;
            int areaX = this.cursorX - blockHalfSize;
            int areaY = this.cursorY - blockHalfSize;
            // The bubik's touch area follows the selected cell, so the next press on it reports
            // bubikTouchId.
            TouchManager.changeAreaPos(bubikTouchId, areaX, areaY);
        } else {
            pressedKey = 12;
        }
    }

    private void handlePowerupUsage(Bubik bubikUsedOn) {
        // A powerup is applied only when no repaint is running. Types 0 to 6 start a repaint and
        // use up one of totalRepaints. Type 7 arms the bubik and records when. Type 8 starts a
        // free move.
        if (repaintStartTime == 0) {
            activatedPowerupType = powerupCells[activatedPowerup].getType();
            if (activatedPowerupType >= POWERUP_REPAINT_RED && activatedPowerupType <= POWERUP_REPAINT_GREEN) {
                repaintStartTime = time;
                paintingBubik = bubikUsedOn;
                totalRepaints --;
            } else if (activatedPowerupType == POWERUP_ARMOR) {
                armorUseTimes[armoredBubiksCount] = time;
                armorBlinkStates[armoredBubiksCount] = false;
                armoredBubiks[armoredBubiksCount] = bubikUsedOn;
                armoredBubiks[armoredBubiksCount].setArmored(true);
                armoredBubiksCount ++;
            } else if (activatedPowerupType == POWERUP_FREEMOVE) {
                bubikUsedOn.setInCommonDraw(false);
                freemovingBubik = bubikUsedOn;
                freemovingBubikFirstMoved = false;
            }
            // A type 8 powerup is not taken from its cell here.
            if (activatedPowerupType != POWERUP_FREEMOVE) {
                powerupCells[activatedPowerup].remove();
                if (powerupCells[activatedPowerup].getCount() == 0) {
                    // shift the remaining cells left over the emptied one
                    int i = activatedPowerup;
                    for (; i < powerupCells.length - 1; i ++)
                        powerupCells[i] = powerupCells[i + 1];
                    powerupCells[i] = null;
                }
            }
        }
    }

    private void updateBubikMovement() {
        // When idle, any of these keys drops the selection and hands the key to cursor movement.
        if(selectedBubik != null && (pressedKey == 9 || pressedKey == 15
                || pressedKey == 8 || pressedKey == 10
                || pressedKey == 14 || pressedKey == 16) && !selectedBubikNeedToFall
                && fallingBubiksCount == 0 && bubikMoveDir == MOVE_NONE && cursorDir == MOVE_NONE) {
            releaseBubikSelection();
            updateCursorMovement();
        } else if(selectedBubik != null && fallingBubiksCount == 0
                && bubiksToDestroyCount == 0 && !magnetStarted) {
            if (focus == 0) {
                if(pressedKey == 11 && bubikMoveDir == MOVE_NONE
                        && bubikCanMoveLeft && !selectedBubikNeedToFall
                        && !upperBubiksNeedToFall) {
                    bubikMoveDir = MOVE_LEFT;
                    selectedBubik.setGroupId(-1);
                    selectedBubik.setAlignX(-1);
                    // The bubik is nudged one pixel at once, and its group and alignment are
                    // cleared to -1 so it is treated as moving.
                    selectedBubik.setX(selectedBubik.getX() - 1);
                    selectedBubik.setMoveStartTime(time);
                    selectedBubik.setMoveStartX(selectedBubik.getX());
                    mapMoveStartTime = 0;
                    cursorMoveStartTime = 0;
                    selectedBubik.setEmotionStartTime(0);
                    bubikMovePreviousOffset = 0;
                } else if(pressedKey == 13 && bubikMoveDir == MOVE_NONE
                        && bubikCanMoveRight && !selectedBubikNeedToFall
                        && !upperBubiksNeedToFall) {
                    bubikMoveDir = MOVE_RIGHT;
                    selectedBubik.setGroupId(-1);
                    selectedBubik.setAlignX(-1);
                    selectedBubik.setX(selectedBubik.getX() + 1);
                    selectedBubik.setMoveStartX(selectedBubik.getX());
                    selectedBubik.setMoveStartTime(time);
                    mapMoveStartTime = 0;
                    cursorMoveStartTime = 0;
                    selectedBubik.setEmotionStartTime(0);
                    bubikMovePreviousOffset = 0;
                }
            }
            if((releasedKey == 11 || releasedKey == 13)
                    && bubikMoveDir != MOVE_NONE) {
                stopBubik(selectedBubik, false);
            }

            int timeDiff = time - selectedBubik.getMoveStartTime();
            // BUBIK_MOVE_SPEED is in pixels per 100 time units, so 200 units after the move starts
            // the offset is 11 * 200 / 100 = 22.
            int bubikOffset = BUBIK_MOVE_SPEED * timeDiff / 100;
            // never advance by a whole block in one step
            if (bubikOffset - bubikMovePreviousOffset >= blockSize)
                bubikOffset = bubikMovePreviousOffset + blockSize - 1;
            bubikMovePreviousOffset = bubikOffset;

            switch(bubikMoveDir) {
                case MOVE_LEFT:
                    tryToMoveBubik(selectedBubik, bubikOffset, MOVE_LEFT);
                    // The move ends on reaching alignX when that is set, or on reaching the
                    // touched column. A destroy search runs only if nothing is waiting to fall.
                    if (selectedBubik != null &&
                            ((selectedBubik.getAlignX() != -1 &&
                                    selectedBubik.getX() <= selectedBubik.getAlignX()) ||
                                    (bubikTouchMapMoveX != -1 && selectedBubik.getX() <=
                                    bubikTouchMapMoveX))) {
                        finishBubikMove(selectedBubik);
                        if (!selectedBubikNeedToFall && !upperBubiksNeedToFall
                                && !otherBubiksNeedToFall) {
                            findBubiksToDestroy();
                        }
                    }
                    break;
                case MOVE_RIGHT:
                    tryToMoveBubik(selectedBubik, bubikOffset, MOVE_RIGHT);

                    if (selectedBubik != null &&
                            ((selectedBubik.getAlignX() != -1 &&
                                    selectedBubik.getX() >= selectedBubik.getAlignX()) ||
                                    (bubikTouchMapMoveX != -1 && selectedBubik.getX() >=
                                    bubikTouchMapMoveX))) {
                        finishBubikMove(selectedBubik);
                        if (!selectedBubikNeedToFall && !upperBubiksNeedToFall
                                && !otherBubiksNeedToFall) {
                            findBubiksToDestroy();
                        }
                    }
                    break;
            }
            if (selectedBubik != null) {
                // The touch area is moved to follow the bubik every update.
                int areaX = selectedBubik.getX() + elemX - blockHalfSize;
                int areaY = selectedBubik.getY() + elemY - blockHalfSize;
                TouchManager.changeAreaPos(bubikTouchId, areaX, areaY);
            }
        }
    }

    // true when the cell is empty or holds a bubik hanging on a crane
    private boolean fallThrough(int row, int col) {
        boolean result = true;
        Element element = getElementByRowAndCol(row, col);
        if (element != null && element instanceof Bubik) {
            Bubik bubik = (Bubik) element;
            // A bubik blocks the fall unless a Crane holds it. Any other cell is passable only
            // when it is marked 100.
            if (bubik.holder == null || !(bubik.holder instanceof Crane))
                result = false;
        } else if (blocksMap[row][col] != BLOCK_EMPTY)
            result = false;
        return result;
    }

	// Falling bubiks:
	
	
	private void updateBubikFalling() {
		// Falls are only animated once no new fall request is pending. New requests are set up in
		// the final else branch first.
		if( !selectedBubikNeedToFall && !upperBubiksNeedToFall && !otherBubiksNeedToFall ) {
			if( fallingBubiksCount != 0 && bubikFallEndTime == 0 ) {
				Bubik bubik;
				int bubikOffset;
				int timeDiff = 0;				
				boolean allFlightsFinished = true;
				int i;
				for( i = 0; i < fallingBubiksCount; i++ ) {
					bubik = fallingBubiks[i];
					timeDiff = time - bubik.getMoveStartTime();
					// The offset is measured from the move start, not from the last frame. At
					// speed 20 and timeDiff 250 it is 20 * 250 / 100 = 50 px.
					bubikOffset = bubiksFallSpeed * timeDiff / 100;
					int newY = bubik.getMoveStartY() + bubikOffset;
					// Move bubik until it reaches its stop position:
					if( newY < bubik.getFallStopY() ) {
						bubik.setY( newY );																		
						updateBubikInMap( bubik );
						allFlightsFinished = false;
					}
					if( bubik == selectedBubik ) {
						cursorY = bubik.getY() + elemY;
					}
				}
				bubik = fallingBubiks[0];				
				if( allFlightsFinished ) {
					// Shake when three or more bubiks land together.
					if( fallingBubiksCount >= MIN_BUBIKS_FALLEN_TO_SHAKE ) {						
						initShake();
					}
					// Set bubiks to stop positions:
					for( i = 0; i < fallingBubiksCount; i++ ) {
						bubik = fallingBubiks[i];
						// Shake on long falls:
						if( shakeStartTime == 0 ) {
							// Shake on falls of at least three blocks, unless a shake has already
							// started.
							if( bubik.getFallStopY() - bubik.getFallStartY() >= blockSize * MIN_FLOWN_BLOCKS_TO_SHAKE ) {					
								initShake();
							}
						}
						bubik.setY( bubik.getFallStopY() );
						updateBubikInMap( bubik );
						bubik.setAlignX( bubik.getX() );
						finishBubikMove( bubik );
					}
					bubik = fallingBubiks[0];
					bubikFallEndTime = time;
					otherBubiksFalling = false;
					upperBubiksFalling = false;
					selectedBubikFalling = false;					
					// Check for bubik on bottom surface:
					if( blocksMap[bubik.getRow() + 1][bubik.getCol()] == BLOCK_BASIC ) {
						FallingParticles.addParticle( bubik.getX(), bubik.getY(), blockSize, Settings.getSelectedGamePart() );
					}					
					collectFallNeighbours();	
					if( SoundManager.getSoundFlag() ) {
						SoundManager.play( IGame.SND_FALL );
					}
					Midlet.vibrate( 50L );
				}				
				if( bubik == selectedBubik ) {
					cursorY = bubik.getY() + elemY;
				}				
				// Speed for the next frame grows with the time of the last bubik in the loop. With
				// timeDiff 250 it is 20 + 40 * 250 / 100 = 120 px per 100 ms.
				bubiksFallSpeed = BUBIK_FALL_SPEED + (BUBIK_FALL_ACCEL * timeDiff) / 100;
			}
			else if( bubikFallEndTime != 0 && (time - bubikFallEndTime) > fallingBubiks[0].getSimpleFallAnm().getDur() ) {
				bubikFallEndTime = 0;				
				// Return bubiks to common draw:
				int i;
				for( i = 0; i < fallingBubiksCount; i++ ) {
					fallingBubiks[i].setFallen( false );					
					fallingBubiks[i].setInCommonDraw( true );
				}
				for( i = 0; i < fallNeighboursCount; i++ ) {
					fallNeighbours[i].setInCommonDraw( true );
				}
				// Try to check bubiks for destroying:
				findBubiksToDestroy();
				// Reset all group-related arrays:
				fallingBubiksCount = 0;
				fallNeighboursCount = 0;
				firstUpperBubiksCount = 0;
				// releaseBubikSelection may have cleared the selection during the search above.
				if( selectedBubik != null ) {
					bubikMoveDir = MOVE_NONE;
				}				
			}	
		}
		else if( (bubikMoveDir == MOVE_LEFT || bubikMoveDir == MOVE_RIGHT) && !otherBubiksNeedToFall ) {
			// Don't check falls during movement
		}
		// Try to make bubiks fall:
		else {
			bubiksFallSpeed = BUBIK_FALL_SPEED;			
			if( selectedBubikNeedToFall && selectedBubik != null ) {
				selectedBubik.setFallen( true );
				if( !selectedBubik.isArmored() ) {
					selectedBubik.setInCommonDraw( false );
				}
				fallingBubiks[fallingBubiksCount++] = selectedBubik;
				// The selected bubik scans from two rows below its own row. Other bubiks scan from
				// one row below.
				int row = selectedBubik.getRow() + 2;
				int col = selectedBubik.getCol();
				// Find the first non-empty row below:
				while( row < blocksInCol - 1 && blocksMap[row][col] == BLOCK_EMPTY ) {
					row++;
				}
				selectedBubik.setMoveStartY( selectedBubik.getY() );
				selectedBubik.setMoveStartTime( time );
				selectedBubik.setFallStartY( selectedBubik.getY() );
				// Stop at the centre of the last empty row. With blockSize 40 and the first filled
				// row 7, this gives 6 * 40 + 20 = 260.
				selectedBubik.setFallStopY( (row - 1) * blockSize + blockHalfSize );
				selectedBubikFalling = true;
				selectedBubikNeedToFall = false;
				bubikMoveDir = MOVE_DOWN;	
				bubikFallEndTime = 0;
			}
			if( upperBubiksNeedToFall ) {
				// Collect falling bubiks to calculate number of blocks in group later:
				int rowOffset;
				for( int i = 0; i < firstUpperBubiksCount; i++ ) {
					Bubik b = firstUpperBubiks[i];
					rowOffset = 0;
					int row = b.getRow();
					int col = b.getCol();
					// Count empty rows below:
					int newRow = row + 1;
					while( newRow < blocksInCol - 1 && blocksMap[newRow][col] == BLOCK_EMPTY ) {
						newRow++;
						rowOffset++;	// For valid fall stop row
					}
					// If the cell below the gap holds a bubik that is already falling, stack this
					// one one block above that bubik's stop.
					if( blocksMap[newRow][col] < 100 ) {
						Bubik fallingBubik = (Bubik)elements[blocksMap[newRow][col]];
						if( fallingBubik.isFallen() ) {
							// Setup our upper falling bubik using the falling bubik under it:
							setupBubikForFalling( b, fallingBubik.getFallStopY() - blockSize );
						}
					}
					// Go up through the column and set up bubiks above for falling:
					while( row >= 0 && blocksMap[row][col] < 100 ) {
						b = (Bubik)elements[blocksMap[row][col]];
						if( !b.isFallen() ) {
							if( b.getHolder() == null ) {
								setupBubikForFalling( b, (row + rowOffset) * blockSize + blockHalfSize );
							}
						}
						row--;
					}
				}
				checkFallingBubiksForGroupBreaking();
				upperBubiksFalling = true;
				upperBubiksNeedToFall = false;
				bubikFallEndTime = 0;
			}
			if( otherBubiksNeedToFall ) {				
				int previousCount = fallingBubiksCount;				
				if( specialBubiksCount > 0 ) {
					// Make special bubiks fall first:
					for( int i = 0; i < specialBubiksCount; i++ ) {
						if( !specialBubiks[i].isMarkedForDestroy() ) {
							fallingBubiks[fallingBubiksCount++] = specialBubiks[i];
						}
					}
				}
				// Only entries added in this pass are set up. Special bubiks marked for destroy
				// are not added.
				for( int i = previousCount; i < fallingBubiksCount; i++ ) {
					Bubik b = fallingBubiks[i];
					b.setFallen( true );
					if( !b.isArmored() ) {
						b.setInCommonDraw( false );
					}
					int row = b.getRow() + 1;
					int col = b.getCol();
					// Find the first non-empty row below:
					while( row < blocksInCol - 1 && blocksMap[row][col] == BLOCK_EMPTY ) {
						row++;
					}
					b.setMoveStartY( b.getY() );
					b.setMoveStartTime( time );
					b.setFallStartY( b.getY() );
					b.setFallStopY( (row - 1) * blockSize + blockHalfSize );				
				}				
				otherBubiksFalling = true;
				otherBubiksNeedToFall = false;
				bubikFallEndTime = 0;
			}			
		}
	}
	
	
	// Setup bubik for falling:
	
	
	private void setupBubikForFalling( Bubik bubik, int fallStopY ) {
		bubik.setFallen( true );
		if( !bubik.isArmored() ) {
			bubik.setInCommonDraw( false );
		}
		fallingBubiks[fallingBubiksCount++] = bubik;
		bubik.setMoveStartY( bubik.getY() );
		bubik.setMoveStartTime( time );
		bubik.setFallStartY( bubik.getY() );
		bubik.setFallStopY( fallStopY );
	}
	
	
	private void checkFallingBubiksForGroupBreaking() {
		int[] fallingGroups = new int[countsInGroups.length];
		int i;
		for( i = 0; i < fallingBubiksCount; i++ ) {
			Bubik b = fallingBubiks[i];
			if( b.getGroupId() != -1 ) {
				fallingGroups[b.getGroupId()]++;
			}
		}
		// Check if falling bubiks broke groups:
		for( i = 0; i < fallingGroups.length; i++ ) {
			// A group is broken only when some, but not all, of its members fall. Only the falling
			// members lose their group id (-1).
			if( fallingGroups[i] != 0 && fallingGroups[i] < countsInGroups[i] ) {
				// Group is broken, we should remove bubiks from it:
				for( int j = 0; j < fallingBubiksCount; j++ ) {
					if( fallingBubiks[j].getGroupId() == i ) {
						fallingBubiks[j].setGroupId( -1 );
					}
				}
			}
		}
	}
	
	
	// Collect neighbours of bubiks after stop of their falling:
	
		
	private void collectFallNeighbours() {
		// Collect neighbour bubiks to start anim on them. Neighbours are:
		// - Close and far left-right bubiks of each falling bubik;
		// - Bubik under the first falling one and its left-right bubiks.
		Bubik b;
		int row;
		int col;
		// Check neighbours of falling bubiks:
		for( int i = 0; i < fallingBubiksCount; i++ ) {
			b = fallingBubiks[i];
			row = b.getRow();
			col = b.getCol();
			checkLeftAndRightBubiks( row, col );
		}
		// Check bottom bubik for first falling block:
		b = fallingBubiks[0];
		row = b.getRow();
		col = b.getCol();
		checkBottomBubik( row, col );
		if( row + 1 < blocksInCol ) {
			if( blocksMap[row + 1][col] < 100 ) {
				// Check siblings of bottom neighbour:
				checkLeftAndRightBubiks( row + 1, col );
			}	
		}		
	}
	
	
	// Collect left-right neighbours for fall-close animation (firstly collect close neighbours, far - after):
	
	
	private void checkLeftAndRightBubiks( int row, int col ) {
		// Left:
		if( col - 1 >= 0 ) {
			// Far neighbours are only collected when the close neighbour is a bubik that is not
			// falling. Left neighbours play their animation normally and right ones inverted.
			if( blocksMap[row][col - 1] < 100 ) {
				Bubik neighbour = (Bubik)elements[blocksMap[row][col - 1]];	
				if( !neighbour.isFallen() ) {
					neighbour.setFallNeighbourAnm( neighbour.getCloseNeighbourAnm(), neighbour.getCloseNeighbourFaceAnm() );
					neighbour.setInvertAnm( false );
					if( !neighbour.isArmored()  ) {
						neighbour.setInCommonDraw( false );
					}
					fallNeighbours[fallNeighboursCount++] = neighbour;
					// Check sibling neighbour (far):
					if( col - 2 >= 0 ) {
						if( blocksMap[row][col - 2] < 100 ) {
							Bubik neighbour1 = (Bubik)elements[blocksMap[row][col - 2]];
							if( !neighbour1.isFallen() ) {								
								neighbour1.setFallNeighbourAnm( neighbour1.getFarNeighbourAnm(), neighbour1.getFarNeighbourFaceAnm() );
								neighbour1.setInvertAnm( false );
								if( !neighbour1.isArmored() ) {
									neighbour1.setInCommonDraw( false );
								}
								fallNeighbours[fallNeighboursCount++] = neighbour1;			
							}
						}
					}					
				}				
			}			
		}
		// Right:
		if( col + 1 < blocksInRow ) {
			if( blocksMap[row][col + 1] < 100 ) {
				Bubik neighbour = (Bubik)elements[blocksMap[row][col + 1]];	
				if( !neighbour.isFallen() ) {
					neighbour.setFallNeighbourAnm( neighbour.getCloseNeighbourAnm(), neighbour.getCloseNeighbourFaceAnm() );
					neighbour.setInvertAnm( true );
					if( !neighbour.isArmored() ) {
						neighbour.setInCommonDraw( false );
					}
					fallNeighbours[fallNeighboursCount++] = neighbour;
					// Check sibling neighbour (far):
					if( col + 2 < blocksInRow ) {
						if( blocksMap[row][col + 2] < 100 ) {
							Bubik neighbour1 = (Bubik)elements[blocksMap[row][col + 2]];
							if( !neighbour1.isFallen() ) {
								neighbour1.setFallNeighbourAnm( neighbour1.getFarNeighbourAnm(), neighbour1.getFarNeighbourFaceAnm() );
								neighbour1.setInvertAnm( true );
								if( !neighbour1.isArmored() ) {
									neighbour1.setInCommonDraw( false );
								}
								fallNeighbours[fallNeighboursCount++] = neighbour1;
							}
						}
					}	
				}
			}
		}
	}
	
	
	// Collect bottom neighbour - bubik under the falling one:

	
	private void checkBottomBubik( int row, int col ) {
		if( row + 1 < blocksInCol ) {
			if( blocksMap[row + 1][col] < 100 ) {
				// Unlike side neighbours, the bubik below is taken even if it is marked fallen.
				Bubik neighbour = (Bubik)elements[blocksMap[row + 1][col]];
				neighbour.setFallNeighbourAnm( neighbour.getUnderFallenAnm(), neighbour.getUnderFallenFaceAnm() );
				neighbour.setInvertAnm( false );
				if( !neighbour.isArmored() ) {
					neighbour.setInCommonDraw( false );
				}
				fallNeighbours[fallNeighboursCount++] = neighbour;
				Log.i( "BubikGame", "checkBottomBubik - fallNeighboursCount = " + fallNeighboursCount );
			}
		}		
	}
	
	
	private void findBubiksToDestroy() {
		if( !blockNormalDestroying ) {			
			boolean queuedHandled = false;
			// While a destruction is still running, only the first falling bubik is queued, and
			// only once. The search runs again after the running one clears.
			if( bubiksToDestroyCount != 0 ) {
				if( !bubikDestroyFindingQueued ) {
					bubikDestroyFindingQueued = true;
					// Queue the first falling bubik:
					if( fallingBubiksCount > 0 ) {
						destroyFindingQueuedBubiks[destroyFindingQueuedCount++] = fallingBubiks[0];
					}
				}
				return;
			}
			else if( bubikDestroyFindingQueued && destroyFindingQueuedCount == 0 ) {
				bubikDestroyFindingQueued = false;
				return;
			}			
			
			// Sources are tried in this order: special bubiks, the selected bubik, falling bubiks,
			// then the queue. Only one source is used per call.
			Bubik[] bubiksToProcess = null;			
			if( specialBubiksCount > 0 ) {
				bubiksToProcess = new Bubik[specialBubiksCount];
				int i;
				for( i = 0; i < specialBubiksCount; i++ ) {
					bubiksToProcess[i] = specialBubiks[i];
				}
				if( fallingBubiksCount > specialBubiksCount ) {
					// Queue upper falling bubiks for processing after special bubiks:					
					bubikDestroyFindingQueued = true;
					if( firstUpperBubiksCount > 0 ) {
						for( i = 0; i < firstUpperBubiksCount; i++ ) {
							destroyFindingQueuedBubiks[destroyFindingQueuedCount++] = firstUpperBubiks[i];
						}
					}
					else {
						destroyFindingQueuedBubiks[destroyFindingQueuedCount++] = fallingBubiks[0];
					}					
				}
				specialBubiksCount = 0;
			}			
			else if( selectedBubik != null ) {
				bubiksToProcess = new Bubik[] { selectedBubik };
			}			
			else if( fallingBubiksCount > 0 ) {
				// Start finding bubiks to destroy:				
				if( firstUpperBubiksCount > 0 ) {
					// Collect all upper falling to separate them into different groups before calculation:
					bubiksToProcess = new Bubik[firstUpperBubiksCount];
					for( int i = 0; i < firstUpperBubiksCount; i++ ) {
						bubiksToProcess[i] = firstUpperBubiks[i];
					}
				}
				else {
					bubiksToProcess = new Bubik[] { fallingBubiks[0] };
				}
			}
			else if( destroyFindingQueuedCount > 0 ) {
				bubiksToProcess = new Bubik[destroyFindingQueuedCount];
				for( int i = 0; i < destroyFindingQueuedCount; i++ ) {
					bubiksToProcess[i] = destroyFindingQueuedBubiks[i];
				}
				queuedHandled = true;
			}
			
			if( bubiksToProcess != null ) {
				// Collect bubiks for destroying using neighbours of falling:
				for( int i = 0; i < bubiksToProcess.length; i++ ) {
					Bubik b = bubiksToProcess[i];
					// Check bubiks for destroying:
					int previousCount = bubiksToDestroyCount;
					collectBubiksToDestroy( b.getRow(), b.getCol(), b.getType(), CHECK_ALL );
					// A chain counts only if it has at least 2 bubiks and not all of them are from
					// one group. Otherwise the count is rolled back.
					if( bubiksToDestroyCount - previousCount < MIN_BUBIKS_TO_DESTROY || isInSameGroup( previousCount ) ) {
						// Too few bubiks or all of them are from one group:
						bubiksToDestroyCount = previousCount;							
					}	
					if( fallingBubiksCount > 0 || destroyFindingQueuedCount > 0 ) {
						// Check falling bubik neighbours too:
						previousCount = bubiksToDestroyCount;
						collectFallNeighboursToDestroy( b );						
						if( bubiksToDestroyCount - previousCount < MIN_BUBIKS_TO_DESTROY ) {
							bubiksToDestroyCount = previousCount;
						}
					}
				}	
				if( bubiksToDestroyCount >= MIN_BUBIKS_TO_DESTROY ) {
					// Clear blocks in map and start destroy animation:
					for( int j = 0; j < bubiksToDestroyCount; j++ ) {
						// Cells are emptied before updateBubikIndicesInMap renumbers the map at
						// the end of the method.
						blocksMap[bubiksToDestroy[j].getRow()][bubiksToDestroy[j].getCol()] = BLOCK_EMPTY;	// mark as empty
						// Remove old bubiks:
						removeElement( bubiksToDestroy[j] );
						if( selectedBubik == bubiksToDestroy[j] ) {
							releaseBubikSelection();
						}
					}	
					// For first face animation:
					bubiksDestroyStartTime = 0;
					// Start time is 0, so the face animation plays first.
					bubiksDestroyFaceStartTime = time;
					// Add points:
					addPoints( bubiksToDestroyCount );
					calcPointsCoords();
					if( SoundManager.getSoundFlag() ) {
						SoundManager.play( IGame.SND_DESTROY );
					}
				}
			}
			else {
				queuedHandled = true;
			}		
			if( queuedHandled ) {
				bubikDestroyFindingQueued = false;
				destroyFindingQueuedCount = 0;
			}
			updateBubikIndicesInMap();	// Set indices for destroyed bubiks
		}	
	}
	
	
	// Recursively collect connected bubiks of the given type; checkDir bits: 1 - left, 2 - up, 4 - right, 8 - down.
	
	
	private void collectBubiksToDestroy( int row, int col, int type, int checkDir ) {
		if( blocksMap[row][col] < 100 ) {
			Bubik bubik = (Bubik)elements[blocksMap[row][col]];
			if( type == bubik.getType() ) {
	  			if( !bubik.isMarkedForDestroy() ) {
	  				if( bubik.getHolder() == null || (bubik.getHolder() != null && !(bubik.getHolder() instanceof Crane)) ) {
	  					bubiksToDestroy[bubiksToDestroyCount++] = bubik;
	  					bubik.setMarkedForDestroy( true );
					  	if( (checkDir & CHECK_LEFT) > 0 ) {
							if( col - 1 >= 0 ) {
								collectBubiksToDestroy( row, col - 1, type, 11 );						  		
							}
						}
						if( (checkDir & CHECK_UP) > 0 ) {
							if( row - 1 >= 0 ) {
								if( checkDir == CHECK_ALL ) {
									collectBubiksToDestroy( row - 1, col, type, 7 );
								}
								else {
									collectBubiksToDestroy( row - 1, col, type, 2 );
								}
							}
						}
						if( (checkDir & CHECK_RIGHT) > 0 ) {
							if( col + 1 < blocksInRow ) {
								collectBubiksToDestroy( row, col + 1, type, 14 );	
							}
						}
						if( (checkDir & CHECK_DOWN) > 0 ) {
							if( row + 1 < blocksInCol ) {
								if( checkDir == CHECK_ALL ) {
									collectBubiksToDestroy( row + 1, col, type, 13 );		
								}
								else {
									collectBubiksToDestroy( row + 1, col, type, 8 );
								}
							}
						}
	  				}
				}
			}
		}
	}
	
	
	// We should call this method after setting of falling. Parameters of given bubik are falling edges.
	
	
	private void collectFallNeighboursToDestroy( Bubik bubik ) {
		// Checks the column left of the bubik (j == 0), then the one right of it (j == 1). The
		// first chain found ends the search, so at most one chain is added per call.
		int initCount = bubiksToDestroyCount;
		int col = bubik.getCol() - 1;
		for( int j = 0; j < 2; j++ ) {
			// Iterate over two possible (left, right) columns, check for column offsets:
			if( (j == 0 && col >= 0) || (j == 1 && col < blocksInRow) ) {
				boolean wasBubikInCol = false;
				// Find the lowest bubik of the run that starts at the bubik's row, then walk up.
				// The walk stops at the first empty cell after a bubik.
				int startRow = bubik.getRow();
				for( int i = bubik.getRow(); i <= blocksInCol; i++ ) {
					if( blocksMap[i][col] >= 100 ) {	// Not a bubik
						break;
					}
					startRow = i;
				}
				int row = startRow;
				Bubik neighbour;
				while( row >= 0 ) {
					if( blocksMap[row][col] < 100 ) {
						wasBubikInCol = true;
						neighbour = (Bubik)elements[blocksMap[row][col]];
						// Check each element in column - probably, not all will be checked:
						collectBubiksToDestroy( row, col, neighbour.getType(), CHECK_ALL );
						if( bubiksToDestroyCount - initCount < MIN_BUBIKS_TO_DESTROY || isInSameGroup( initCount ) ) {
							// This column failed checking:
							bubiksToDestroyCount = initCount;
						}
						else {
							// Found chain of at least 2 bubiks:
							return;
						}
					}
					else if( wasBubikInCol ) {
						// Bubik was in this line, but now line is empty
						break;
					}
					row--;
				} // Loop for column
			} // Border checks
			col += 2;
		}
	}
	
	
	/**
	 * True only if the first entry has a group and every later entry has that same group. A single
	 * grouped entry also returns true.
	 */
	private boolean isInSameGroup( int startIndex ) {
		int groupId = bubiksToDestroy[startIndex].getGroupId();
		if( groupId != -1 ) {
			for( int i = startIndex + 1; i < bubiksToDestroyCount; i++ ) {
				if( bubiksToDestroy[i].getGroupId() == groupId ) {
					continue;
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	
	private void addPoints( int count ) {
		// The count indexes the points table and is clamped to its last entry. If that clamped
		// index is 5, the points go to bonusPoints.
		int pointsIndex = count;
		if( pointsIndex > POINTS_FOR_DESTROYED_BUBIKS.length - 1 ) {
			pointsIndex = POINTS_FOR_DESTROYED_BUBIKS.length - 1;
		}
		int points = POINTS_FOR_DESTROYED_BUBIKS[pointsIndex];
		levelPoints += points;
		if( pointsIndex == POINTS_INDEX_FOR_SMILE ) {
			// Count bonuses into own points:
			bonusPoints += points;
		}
		else {
			bubikPoints += points;
		}
		drawPoints = String.valueOf( initialPoints + levelPoints );
		// Flying text depends only on the count: 2 gives "100", 3 gives "200", and any other count
		// gives "500".
		drawFlyingPoints = count == 2 ? "100" : count == 3 ? "200" : "500";		
		curPointsAnm = ID_POINTS_ANM_FOR_DESTROYED_BUBIKS[pointsIndex];
		// Centres the total score text across the screen width.
		pointsX = (Midlet.width - smallFont.getStringWidth( drawPoints )) / 2;		
	}		

  /**
   * Finds the centre of the bounding box of the bubiks to destroy, where flares and flying points
   * appear. It expects at least one entry, because with none the sentinels are left in place.
   */
  private void calcPointsCoords()
  {
   int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;
   for (int i = 0; i < bubiksToDestroyCount; i++)
   {
    minX = Math.min(minX, bubiksToDestroy[i].getX());
    maxX = Math.max(maxX, bubiksToDestroy[i].getX());
    minY = Math.min(minY, bubiksToDestroy[i].getY());
    maxY = Math.max(maxY, bubiksToDestroy[i].getY());
   }
   // For example, X values 40, 120 and 80 give (120 - 40) / 2 + 40 = 80.
   pointsAnmX = (maxX - minX) / 2 + minX;
   pointsAnmY = (maxY - minY) / 2 + minY;
  }

  /**
   * Advances the two-phase destruction. Both durations are read from the first bubik in the list,
   * so all bubiks destroyed together share that timing.
   */
  private void updateBubikDestroying()
  {
   if (bubiksToDestroyCount != 0)
    if (bubiksDestroyFaceStartTime != 0 && time - bubiksDestroyFaceStartTime > bubiksToDestroy[0].getDestroyFaceAnm().getDur())
    {
     bubiksDestroyFaceStartTime = 0;
     // Ending the face phase starts the destroy phase in the same step, so the else-if branch
     // begins on a later step.
     bubiksDestroyStartTime = time;
      
     Flare.addFlare(new Flare(pointsAnmX, pointsAnmY, 7.5f, 10.0f, 1.0f, 0.3f, new Anm[]{destroyEffectAnm1, destroyEffectAnm2}));
     // The side flares sit one block left and right of the centre.
     Flare.addFlare(new Flare(pointsAnmX - blockSize, pointsAnmY, 4.9f, 8.5f, 1.0f, 0.3f, new Anm[]{destroyEffectAnm1, destroyEffectAnm3}, 300L, 150L));
     Flare.addFlare(new Flare(pointsAnmX + blockSize, pointsAnmY, 4.9f, 8.5f, 1.0f, 0.3f, new Anm[]{destroyEffectAnm1, destroyEffectAnm3}, 300L, 250L));

     FlyingScores.fire(drawFlyingPoints, Menu.font1, pointsAnmX, pointsAnmY, pointsAnmX, pointsAnmY - 70, 800L);
    }
    else if (bubiksDestroyStartTime != 0 && time - bubiksDestroyStartTime > bubiksToDestroy[0].getDestroyAnm().getDur())
    {
     for (int i = 0; i < bubiksToDestroyCount; i++)
     {
      Bubik bubik = bubiksToDestroy[i];
      Element elem = bubik.getHolder();
      if (elem != null)
       if (elem instanceof Magnet)
       {
        Magnet m = (Magnet)elem;
        m.setPullUpStartTime(0);
        m.setCatchStartTime(0);
        m.setHoldStartTime(0);
        m.setTurnOnStartTime(time);
        magnetStarted = true;
        if (selectedBubik != null && (bubikMoveDir == MOVE_LEFT || bubikMoveDir == MOVE_RIGHT))
         if (selectedBubik.getAlignX() == -1)
         {
          selectedBubik.calcCoords();
          stopBubik(selectedBubik, true);
         }
        // The magnet now governs motion, so a fall queued for the selected bubik is dropped.
        selectedBubikNeedToFall = false;
        m.setPulledUpBubik(null);
        bubik.setHolder(null);
       }

      // Если есть бубки над уничтожаемым бубиком
      if ((bubik.getRow() - 1) >= 0)
       if (blocksMap[bubik.getRow() - 1][bubik.getCol()] < 100)
       {
        // Добавляем их в список бубиков, которым, возможно, необходимо упасть
        Bubik upperBubik = (Bubik)(elements[blocksMap[bubik.getRow() - 1][bubik.getCol()]]);
        // Bubiks hanging from a holder are not queued to fall.
        if (upperBubik.getHolder() == null) firstUpperBubiks[firstUpperBubiksCount++] = upperBubik;
       }

      // A new fall is requested only when none is in progress. Otherwise the added entries wait in
      // the list.
      if (firstUpperBubiksCount > 0 && !upperBubiksFalling)
       upperBubiksNeedToFall = true;
     }

     // The list is reset only after the whole loop, because firstUpperBubiks was filled from it.
     // The win or loss check uses the reduced count.
     bubiksCount -= bubiksToDestroyCount;
     bubiksToDestroyCount = 0;
     bubiksDestroyStartTime = 0;

     if (selectedBubik != null) checkWhereBubikCanMove();
     if (bubiksCount == 0) handleWin(); else checkForNoPairBubiks();
    }
  }

  private void checkForNoPairBubiks()
  {
   // While repaint tools remain, a lone colour may still be paired, so no loss is declared.
   if (totalRepaints != 0) return;

   int colorsCount = 7;
   int[] bubiksCounts = new int[colorsCount];
   int i;
   for (i = 0; i < elementsCount; i++)
    if (elements[i] instanceof Bubik)
    {
     Bubik b = (Bubik)(elements[i]);
     // Bubik types run from 102 to 108, one slot per colour. Any other type goes outside the
     // array.
     bubiksCounts[b.getType() - BLOCK_RED_BUBIK]++;
    }

   for (i = 0; i < bubiksCounts.length; i++)
    if (bubiksCounts[i] == 1)
    {
     isLoss = true;
     lossReason = LOSS_REASON_NO_PAIR;
     return;
    }
  }

  /**
   * Turns the pupils of every visible bubik except the selected one toward the cursor.
   */
  private void updateEyesWatching()
  {
   for (int i = 0; i < elementsCount; i++)
    if (isBlockInViewport(elements[i].getX(), elements[i].getY()))
     if (elements[i] instanceof Bubik)
      {
       Bubik bubik = (Bubik)(elements[i]);
       if (bubik != selectedBubik)
       {
        // This converts screen coordinates to map pixels: the map offset plus the cursor's offset
        // inside the viewport.
        int cursorMapX = mapX + cursorX - mapViewportX;
        int cursorMapY = mapY + cursorY - mapViewportY;
        
        int vx, vy;
        int mod;

         vx = cursorMapX - bubik.getLeftEyeCenterX();
         vy = cursorMapY - bubik.getEyesCenterY();
         mod = M.sqrtFast(vx * vx + vy * vy);
         if (mod != 0)
         {
          // The vector is scaled to eye size in integers. Multiplying by 100 before dividing keeps
          // precision. For example, vx = 30, mod = 50 and eyeSize 4 give 3000 / 50 = 60, then 60 *
          // 4 / 100 = 2.
          vx = vx * 100 / mod * bubik.getEyeSize() / 100; 
          vy = vy * 100 / mod * bubik.getEyeSize() / 100; 
         }
         else vx = vy = 0;
         
        bubik.setLeftPupilX(vx);
        bubik.setLeftPupilY(vy);
        
         vx = cursorMapX - bubik.getRightEyeCenterX();
         vy = cursorMapY - bubik.getEyesCenterY();
         mod = M.sqrtFast(vx * vx + vy * vy);
         if (mod != 0)
         {
          vx = vx * 100 / mod * bubik.getEyeSize() / 100; 
          vy = vy * 100 / mod * bubik.getEyeSize() / 100; 
         }
         else vx = vy = 0;
         
        bubik.setRightPupilX(vx);
        bubik.setRightPupilY(vy);
       }
      }
  }

  /**
   * Settles press and release animations, then links a bubik to each button or unlinks it.
   */
  private void updateButtons()
  {
   // Если нет кнопок, возвращаемся
   if (buttonsCount == 0) return;
   
   for (int i = 0; i < buttonsCount; i++)
   {
    Button b = buttons[i];
    
    // Опрделяем состояние кнопки
     // Если запущена анимация нажатия кнопки
     if (b.getPressStartTime() != 0 && time - b.getPressStartTime() > b.getSwitchOnAnm().getDur())
     {
      b.setPressed(true);
      updateButtonState(b);
      b.setPressStartTime(0);
     }
      else
       // Если запущена анимация отпускания кнопки
       if (b.getReleaseStartTime() != 0 && time - b.getReleaseStartTime() > b.getSwitchOffAnm().getDur())
       {
        b.setPressed(false);
        updateButtonState(b);
        b.setReleaseStartTime(0);
       }
    
      int upperX = b.getX();
      int upperY = b.getY() - blockSize;
      
      // Если в данный момент к кнопке не привязан бубик, то ищем его
      if (b.getUpperBubik() == null)
      {
       for (int j = 0; j < elementsCount; j++)
        if (elements[j] instanceof Bubik)
        {
         Bubik upper = (Bubik)(elements[j]);
         // Ищем бубик, стоящий на кнопке: по горизонтали допускается отклонение до половины блока
         if (Math.abs(upperX - upper.getX()) <= blockHalfSize && upperY == upper.getY())
         {
          b.setUpperBubik(upper);
          b.setPressStartTime(time);
         }
        }
      }
      else
      {
       // Если бубик сместился с кнопки или клетка над кнопкой пуста, то отпускаем кнопку
       if (Math.abs(upperX - b.getUpperBubik().getX()) >= blockHalfSize || blocksMap[b.getRow() - 1][b.getCol()] == BLOCK_EMPTY)
       {
        b.setReleaseStartTime(time);
        b.setUpperBubik(null);
       }
      }
   }
  }

  /**
   * Applies the button's new state to every element connected to it. Each element type reacts
   * relative to its default state.
   */
  private void updateButtonState(Button b)
  {
   for (int i = 0; i < b.getConnectedCount(); i++)
    if (b.getConnectedElement(i) instanceof Laser)
    {
     Laser l = (Laser)(b.getConnectedElement(i));
     if (b.isPressed())
     {
      // При нажатии кнопки
      // Если лазер активен при отсутсвии нажатия, то выключаем его
      if (l.isActiveByDefault())
      {
       l.setRayStartTime(0);
       l.setRayFullStartTime(0);
       l.setRayFinishTime(time);
       if (l.getRayEndDoor() != null) l.getRayEndDoor().setBlocksDisappearStartTime(0);
      }
       // Если лазер неактивен при отсутсвии нажатия, то включаем его
       else
       {
        l.setActive(true);
        l.setCloseStartTime(0);
        l.setRayFinishTime(0);
        l.setOpenStartTime(time);
       }
     }
      else
      {
       // При отпускании кнопки
       // Если лазер активен при отсутсвии нажатия, то включаем его
       if (l.isActiveByDefault())
       {
        l.setActive(true);
        l.setCloseStartTime(0);
        l.setRayFinishTime(0);
        l.setOpenStartTime(time);
       }
        // Если лазер неактивен при отсутсвии нажатия, то выключаем его
        else
        {
         l.setRayStartTime(0);
         l.setRayFullStartTime(0);
         l.setRayFinishTime(time);
         if (l.getRayEndDoor() != null) l.getRayEndDoor().setBlocksDisappearStartTime(0);
        }
      }
    }
     // Если привязан кран
     else if (b.getConnectedElement(i) instanceof Crane)
     {
      Crane c = (Crane)(b.getConnectedElement(i));
      if (b.isPressed())
      {
       // При нажатии кнопки
        // Если кран неактивен, то начинаем опускание
        if (!c.isActive())
        {
         c.setActive(true);
         c.setMoveDownStartTime(time);
         c.setMoveStartTime(time);
         c.setMoveStartY(c.getMoveY());
         // The crane starts its descent from its current height, so a crane still rising turns
         // around smoothly.
         calcCraneMoveDownEndY(c);
        }
      }
       // При отжатии кнопки
       else
       {
         // Если кран активен
         if (c.isActive())
         {
          // Если кран не держит груз
          if (c.getGrabbedBubik() == null)
           // Если кран не движется по рельсам, то начинаем подьем
           if (c.getMoveOnRailsForwardStartTime() == 0 && c.getMoveOnRailsBackwardStartTime() == 0)
           {
            c.setMoveDownStartTime(0);
            c.setMoveUpStartTime(time);
            c.setMoveStartTime(time);
            c.setMoveStartY(c.getMoveY());
           }
         }
       }
     }
     // Если магнит
     else if (b.getConnectedElement(i) instanceof Magnet)
     {
      Magnet m = (Magnet)(b.getConnectedElement(i));
      if (b.isPressed())
      {
       // При нажатии кнопки
       m.setActive(true);
       m.setTurnOnStartTime(time);
       magnetStarted = true;
       if (selectedBubik != null && (bubikMoveDir == MOVE_LEFT || bubikMoveDir == MOVE_RIGHT))
       {
        // Snapping the moving bubik to the grid before stopping keeps its map cell consistent
        // while the magnet works.
        selectedBubik.calcCoords(); // Выравниваем активного бубика
        stopBubik(selectedBubik, true);
       }
       selectedBubikNeedToFall = false;
      }
       // При отжатии кнопки
       else
       {
        Bubik bubik = m.getPulledUpBubik();
        // Если магнит держит бубик и
        // бубик не помечен для уничтожения и
        // не падают другие бубики, снятые с магнита
        if (bubik != null && !bubik.isMarkedForDestroy() && !otherBubiksFalling)
        {
         otherBubiksNeedToFall = true;
         specialBubiks[specialBubiksCount++] = bubik;
         // The bubik is placed under the magnet and written into the map before the holder link is
         // cleared.
         bubik.setX(m.getX());
         bubik.calcRowAndCol();
         updateBubikInMap(bubik);

         bubik.setHolder(null);
         m.setPulledUpBubik(null);

         if (selectedBubik != null && bubikMoveDir != MOVE_NONE)
         {
          stopBubik(selectedBubik, true);
         }

         m.setTurnOnStartTime(0);
         magnetStarted = false;
         m.setPullUpStartTime(0);
         m.setCatchStartTime(0);
         m.setHoldStartTime(0);
         m.setReleaseStartTime(time);
        }
         else
         {
          m.setTurnOnStartTime(0);
          magnetStarted = false;
          m.setPullUpStartTime(0);
          m.setActive(false);
         }
       }
     }
     // Если дверь
     else if (b.getConnectedElement(i) instanceof Door)
     {
      Door d = (Door)(b.getConnectedElement(i));
       
      if (b.isPressed())
      {
       // При нажатии кнопки
       
       // Если дверь закрыта при отсутсвии нажатия,
       // то запускаем исчезновение блоков двери
       if (d.isClosedByDefault())
       {
        d.setBlocksAppearStartTime(0);
        d.setBlocksDisappearStartTime(time);
        d.setBlockAddRemoveLimit(DOOR_MAX_BLOCKS);
       }
       // Если дверь открыта при отсутсвии нажатия,
       // то закрываем дверь
       else
       {
        d.setClosed(true);
        // The door cell is written with 115, which is neither 100 (empty) nor a bubik index, so
        // the cell blocks movement. The allowed moves are recomputed at once.
        blocksMap[d.getRow()][d.getCol()] = BLOCK_DOOR;
        checkWhereBubikCanMove();

        // Если идет анимация исчезновения блоков, то запускаем анимацию их появления,
        // иначе запускаем анимацию закрытия
        if (d.getBlocksDisappearStartTime() != 0)
        {
         d.setBlocksDisappearStartTime(0);
         d.setBlocksAppearStartTime(time);
        }
         else d.setClosingStartTime(time);
       }
      }
       else
       {
        // При отпускании кнопки

        // Если дверь закрыта при отсутсвии нажатия,
        // то закрываем дверь
        if (d.isClosedByDefault())
        {
         d.setClosed(true);
         blocksMap[d.getRow()][d.getCol()] = BLOCK_DOOR;
         checkWhereBubikCanMove();

         // Если идет анимация исчезновения блоков, то запускаем анимацию их появления,
         // иначе запускаем анимацию закрытия
         if (d.getBlocksDisappearStartTime() != 0)
         {
          d.setBlocksDisappearStartTime(0);
          d.setBlocksAppearStartTime(time);
         }
          else d.setClosingStartTime(time);
        }
        // Если дверь открыта при отсутсвии нажатия,
        // то запускаем исчезновение блоков двери
        else
        {
         d.setBlocksAppearStartTime(0);
         d.setBlocksDisappearStartTime(time);
         d.setBlockAddRemoveLimit(DOOR_MAX_BLOCKS);
        }
       }
     }
  }

  private void initLasers()
  {
   for (int i = 0; i < lasersCount; i++)
   {
    Laser l = lasers[i];
    if (l.isActiveByDefault())
    {
     l.setActive(true);
     l.setOpenStartTime(time);
    }
    
    // Если луч лазера постоянный
    if (l.isPersistent())
     l.setFillStartTime(time);
   }
  }

  private void initDoors()
  {
   for (int i = 0; i < doorsCount; i++)
   {
    Door d = doors[i];
    if (d.isClosedByDefault())
    {
     d.setClosed(true);

     d.setClosingStartTime(time);
    }
     else blocksMap[d.getRow()][d.getCol()] = BLOCK_EMPTY;
   }
  }

  private void initInterface()
  {
   // Each cell is the tool icon plus 12 px. For example, a 40 px icon gives a 52 px cell, a 13 px
   // gap, and a panel of (52 + 13) * 3 = 195 px.
   powerupCellWidth = interfaceGp.rects[80].w + 12;
   powerupCellHeight = interfaceGp.rects[80].h + 12;
   powerupCellSpace = powerupCellWidth / 4;
   powerupsPanelWidth = (powerupCellWidth + powerupCellSpace) * POWERUPS_COUNT;
   powerupSelectedOffset = powerupCellSpace;
   bottomPartHeight = interfaceGp.rects[100].h;
   leftStarsX = 0;
   rightStarsX = Midlet.width - interfaceGp.rects[99].w;
   topStripeY = interfaceGp.rects[99].h;
   middleStripeY = Midlet.height - bottomPartHeight - 2;
   // Levels are numbered within a part, 12 per part. For example, a selected level of 13 shows as
   // "<part>-2".
   levelLabel = String.valueOf(Settings.getSelectedGamePart()) + "-" + String.valueOf(Settings.getSelectedLevel() % ISettings.LEVELS_IN_PART_COUNT + 1);
   levelLabelX = 1;
   levelLabelY = (topStripeY - hudFont.getHeight()) / 2;
   // There are five characters for "mm:ss". The X position reserves the width of "00:00", so the
   // label does not shift as digits change.
   timePlayedLabel = new char[5];
   Tools.formatTime(0, timePlayedLabel);
   timePlayedLabelX = Midlet.width - hudFont.getStringWidth("00:00") - 2;
   timePlayedLabelY = (topStripeY - hudFont.getHeight()) / 2;
   softkeysHeight = 0;
   // Softkeys have zero height here, so softkeysY is the last pixel row.
   softkeysY = Midlet.height - softkeysHeight - 1;
   rightSoftkeyX = Midlet.width - interfaceGp.rects[12].w - 1;
   powerupsPanelX = interfaceGp.rects[101].w;
   powerupsPanelY = middleStripeY + 2 + (bottomPartHeight - powerupCellHeight) / 2;
   powerupPanelBgY = softkeysY - powerupCellHeight;
   powerupCountXOffset = smallFont.getStringWidth(" ") / 2;
   powerupCountYOffset = smallFont.getHeight() / 2;
   pointsY = (topStripeY - smallFont.getHeight()) / 2;
   activatedPowerup = -1;
  }

  private void initPowerups()
  {
   powerupCells = new PowerupCell[POWERUPS_COUNT];

   int[][] layerData = Map.getLayerRects(LAYER_POWERUPS);
   int type = 0;

   totalRepaints = 0;
   
   for (int i = 0; i < layerData.length; i++)
   {
    // Определяем тип инструмента по идентификатору на слое карты
    switch(layerData[i][2])
    {
     // Ids 79 to 85 are all repaint tools. Each one counts toward totalRepaints, which
     // checkForNoPairBubiks relies on.
     case ID_POWERUP_COLOR_RED: type = POWERUP_REPAINT_RED; totalRepaints++; break;
     case ID_POWERUP_COLOR_GREEN: type = POWERUP_REPAINT_GREEN; totalRepaints++; break;
     case ID_POWERUP_COLOR_ORANGE: type = POWERUP_REPAINT_ORANGE; totalRepaints++; break;
     case ID_POWERUP_COLOR_VIOLET: type = POWERUP_REPAINT_VIOLET; totalRepaints++; break;
     case ID_POWERUP_COLOR_BLUE: type = POWERUP_REPAINT_BLUE; totalRepaints++; break;
     case ID_POWERUP_COLOR_YELLOW: type = POWERUP_REPAINT_YELLOW; totalRepaints++; break;
     case ID_POWERUP_COLOR_CYAN: type = POWERUP_REPAINT_CYAN; totalRepaints++; break;
     
     case ID_POWERUP_ARMOR: type = POWERUP_ARMOR; break;
     case ID_POWERUP_FREEMOVE: type = POWERUP_FREEMOVE; break;
     default: break;
    } 

    // There are at most three distinct tool types. A repeated type adds to its existing cell, and
    // a fourth distinct type gets no cell.
    for (int j = 0; j < powerupCells.length; j++)
     if (powerupCells[j] == null)
     {
      powerupCells[j] = new PowerupCell(type);
      break;
     }
      else if (type == powerupCells[j].getType())
      {
       powerupCells[j].add();
       break;
      }
   }
   
   repaintStartTime = 0;
  }

  private void initMiniMap()
  {
   miniMapAreaWidth = interfaceGp.rects[101].w - 20;
   miniMapAreaHeight = interfaceGp.rects[101].h - 8;
   // Every minimap block takes blockSize + 1 px, plus a 1 px closing border. 24 px of height are
   // held back. Both blocksInRow and blocksInCol must be non-zero.
   miniMapBlockSize = Math.min(miniMapAreaWidth / blocksInRow, (miniMapAreaHeight - 24) / blocksInCol);
   miniMapWidth = (miniMapBlockSize + 1) * blocksInRow + 1;
   miniMapHeight = (miniMapBlockSize + 1) * blocksInCol + 1;
   if (miniMapWidth >= miniMapAreaWidth || miniMapHeight >= miniMapAreaHeight)
   {
    // This shrinks the blocks by one step. For example, a 100 px area with 9 blocks gives size 11
    // and width 109, then size 10 and width 100.
    miniMapBlockSize--;
    miniMapWidth = (miniMapBlockSize + 1) * blocksInRow + 1;
    miniMapHeight = (miniMapBlockSize + 1) * blocksInCol + 1;
   }
   miniMapX = (miniMapAreaWidth - miniMapWidth) / 2 + 10;
   miniMapY = Midlet.height - interfaceGp.rects[101].h + miniMapBlockSize / 2 + (miniMapAreaHeight - miniMapHeight) / 2;
   miniMapBorderWidth = miniMapWidth + 12;
   miniMapBorderHeight = miniMapHeight + 12;
   miniMapBorderX = miniMapX - 6;
   miniMapBorderY = miniMapY - 6;
   // The frame spans only whole blocks visible in the viewport, measured at the minimap step.
   // blockSize must be non-zero.
   miniMapFrameWidth = mapViewportWidth / blockSize * (miniMapBlockSize + 1);
   miniMapFrameHeight = mapViewportHeight / blockSize * (miniMapBlockSize + 1);

   setMiniMapFrame();
  }

    public void initTouch() {
        // All areas are cleared first, so calling this again does not leave stale touch ids.
        TouchManager.clearAllAreas();

        bubikTouchId = TouchManager.addArea(0, 0, blockSize, blockSize);
        // -1 marks no pending or queued touch move.
        bubikTouchMapMoveX = bubikQueuedTouchMapMoveX = -1;

        powerupsTouchIds = new int[POWERUPS_COUNT];
        int x = powerupsPanelX;
        int y = powerupsPanelY;
        for (int i = 0; i < powerupsTouchIds.length; ++i) {
            // Three powerup cells are laid out left to right. For example, with width 30 and space
            // 4, they start at panel x, x+34 and x+68.
            powerupsTouchIds[i] = TouchManager.addArea(x, y, powerupCellWidth, powerupCellHeight);
            x += (powerupCellWidth + powerupCellSpace);
        }

        // soft key areas cover a quarter of the screen width on each side
        int areaWidth = Midlet.width / 4;
        x = 0;
        // The soft key areas are centred on softkeysY and extend softkeysHeight above and below
        // it.
        y = softkeysY - softkeysHeight;
        int h = softkeysHeight * 2;
        leftSoftTouchId = TouchManager.addArea(x, y, areaWidth, h);

        x = Midlet.width - areaWidth;
        rightSoftTouchId = TouchManager.addArea(x, y, areaWidth, h);
    }

    /**
     * Steps each laser through open, ray start, full ray, ray finish, close and inactive. Each
     * branch ends one phase and stamps the next, and the else-if chain advances at most one phase
     * per frame. Persistent lasers then refill a gauge and reopen.
     */
    private void updateLasers() {
        for (int i = 0; i < lasersCount; ++i) {
            Laser l = lasers[i];
            if (l.isActive()) {
                calcLaserRayLength(l);
                if (l.getOpenStartTime() != 0 && time - l.getOpenStartTime() > l.getOpenAnm().getDur()) {
                    l.setOpenStartTime(0);
                    l.setFireStartTime(time);
                    l.setRayStartTime(time);
                } else if (l.getFireStartTime() != 0) {
                    if (l.getRayStartTime() != 0 && time - l.getRayStartTime() > l.getRayStartAnm().getDur()) {
                        l.setRayStartTime(0);
                        l.setRayFullStartTime(time);
                        Door d = l.getRayEndDoor();
                        // A door whose blocks are already disappearing is left alone until that
                        // animation finishes. The check near the end of the loop clears its
                        // timestamp so it can be hit again. A door with no blocks left is dropped.
                        if (d != null && d.getBlocksDisappearStartTime() == 0) {
                            if (d.getBlocksCount() == 0) {
                                l.setRayEndDoor(null);
                            } else {
                                d.setBlocksAppearStartTime(0);
                                d.setBlocksDisappearStartTime(time);
                                // Doors lose blocks one at a time per hit.
                                d.setBlockAddRemoveLimit(1);
                            }
                        }
                    } else if (l.getRayFullStartTime() != 0) {
                        if (l.isBlockAtRayEnd()) {
                            // Sparkles at the ray end are spawned at most once every 200 time
                            // units. Each is offset by the ray length in the firing direction.
                            if (time - l.getLastSparklesTime() > LASER_SPARKLES_INTERVAL) {
                                if (l.getOrientation() == 0) {
                                    Flare.addFlare(new Flare(
                                            l.getFireX() - l.getRayLength(), l.getFireY(),
                                            0.8f, 1.6f, 0.5f, 0.8f,
                                            new Anm[]{destroyEffectAnm4, destroyEffectAnm1},
                                            200L, 0L));
                                } else if (l.getOrientation() == 1) {
                                    Flare.addFlare(new Flare(
                                            l.getFireX() + l.getRayLength(), l.getFireY(),
                                            0.8f, 1.6f, 0.5f, 0.8f,
                                            new Anm[]{destroyEffectAnm4, destroyEffectAnm1},
                                            200L, 0L));
                                } else if (l.getOrientation() == 3) {
                                    Flare.addFlare(new Flare(
                                            l.getFireX(), l.getFireY() + l.getRayLength(),
                                            0.8f, 1.6f, 0.5f, 0.8f,
                                            new Anm[]{destroyEffectAnm4, destroyEffectAnm1},
                                            200L, 0L));
                                }
                                l.setLastSparklesTime(time);
                            }

                            // Non-persistent lasers keep eating door blocks for as long as the
                            // full ray touches a block. Persistent lasers hit a door only when the
                            // ray start ends.
                            if (!l.isPersistent()) {
                                Door d = l.getRayEndDoor();
                                if (d != null && d.getBlocksDisappearStartTime() == 0) {
                                    if (d.getBlocksCount() == 0) {
                                        l.setRayEndDoor(null);
                                    } else {
                                        d.setBlocksAppearStartTime(0);
                                        d.setBlocksDisappearStartTime(time);
                                        d.setBlockAddRemoveLimit(1);
                                    }
                                }
                            }
                        }
                    } else if (l.getRayFinishTime() != 0 && time - l.getRayFinishTime() > l.getRayFinishAnm().getDur()) {
                        l.setFireStartTime(0);
                        l.setRayFinishTime(0);
                        l.setCloseStartTime(time);
                    }
                } else if (l.getCloseStartTime() != 0 && time - l.getCloseStartTime() > l.getCloseAnm().getDur()) {
                    l.setCloseStartTime(0);
                    l.setActive(false);
                    if (l.isPersistent()) {
                        l.setFillStartTime(time);
                    }
                }
            }

            // This runs even for inactive lasers, so a destruction already in progress still
            // completes after the laser closes.
            if (l.getRayEndBubik() != null) {
                updateLaserDestroyedBubik(l, l.getRayEndBubik());
            }

            Door d = l.getRayEndDoor();
            if (d != null && d.getBlocksDisappearStartTime() != 0) {
                if (time - d.getBlocksDisappearStartTime() > d.getBlockDisappearAnm().getDur()) {
                    d.setBlocksDisappearStartTime(0);
                }
            }

            if (l.isPersistent()) {
                if (l.getFillStartTime() != 0) {
                    // The refill takes 5000 time units. For example, 2500 elapsed gives 50%.
                    int percent = (time - l.getFillStartTime()) * 100 / PERSISTENT_LASER_RECHARGE_TIME;
                    if (percent > 100) {
                        percent = 100;
                    }
                    if (l.getOrientation() == 0 || l.getOrientation() == 1) {
                        l.setScaleFillX(l.getScaleX());
                        // Horizontal lasers have a vertical gauge that fills from the bottom. With
                        // a height of 40 at 50%, fillY is scaleY + 20.
                        int y = l.getScaleY() + l.getScaleHeight() - l.getScaleHeight() * percent / 100;
                        l.setScaleFillY(y);
                    } else if (l.getOrientation() == 3) {
                        l.setScaleFillY(l.getScaleY());
                        int x = l.getScaleX() + l.getScaleWidth() * percent / 100;
                        l.setScaleFillX(x);
                    }

                    // A full gauge reactivates the laser and starts it opening again. The stale
                    // close and finish stamps are cleared so the fire branch does not jump ahead.
                    if (percent == 100) {
                        l.setActive(true);
                        l.setFillStartTime(0);

                        l.setCloseStartTime(0);
                        l.setRayFinishTime(0);

                        l.setOpenStartTime(time);
                    }
                } else {
                    if (l.getRayFullStartTime() != 0) {
                        // While the ray is full, the gauge drains over 1000 time units. Draining
                        // mirrors filling: down for the vertical gauge, leftward for the
                        // horizontal one.
                        int percent = (time - l.getRayFullStartTime()) * 100 / PERSISTENT_LASER_FIRE_TIME;
                        if (percent > 100) {
                            percent = 100;
                        }
                        if (l.getOrientation() == 0 || l.getOrientation() == 1) {
                            l.setScaleFillX(l.getScaleX());
                            int y = l.getScaleY() + l.getScaleHeight() * percent / 100;
                            l.setScaleFillY(y);
                        } else if (l.getOrientation() == 3) {
                            l.setScaleFillY(l.getScaleY());
                            int x = l.getScaleX() + l.getScaleWidth() - l.getScaleWidth() * percent / 100;
                            l.setScaleFillX(x);
                        }

                        // An empty gauge ends the full ray and starts the finish animation.
                        if (percent == 100) {
                            l.setRayFullStartTime(0);

                            l.setRayFinishTime(time);
                        }
                    }
                }
            }
        }
    }

    private void calcLaserRayLength(Laser l) {
        int row = l.getRow();
        int col = l.getCol();
        if (l.getOrientation() == 0) {
            // Orientation 0 fires left. The scan stops on the first non-empty cell, or at -1 when
            // the row is empty up to the edge.
            do {
                col--;
            } while (col >= 0 && blocksMap[row][col] == BLOCK_EMPTY);

            // A bubik that this laser is already destroying fails the null check and drops to the
            // plain-block branch below, so the ray stops at it.
            if (col >= 0 && blocksMap[row][col] < 100 && l.getRayEndBubik() == null) {
                destroyBubikByLaser(l, row, col);
            } else if (col >= 0 && blocksMap[row][col] == BLOCK_DOOR) {
                for (int i = 0; i < doorsCount; i++) {
                    Door d = doors[i];
                    // Only a different door that still has blocks is taken. When the stored door
                    // is hit again nothing is changed, so the previous end-of-ray flag stays.
                    if (l.getRayEndDoor() != d && d.getRow() == row && d.getCol() == col && d.getBlocksCount() > 0) {
                        l.setRayEndDoor(d);
                        l.setBlockAtRayEnd(true);
                        break;
                    }
                }
            } else if (col >= 0 && blocksMap[row][col] != BLOCK_DOOR) {
                l.setRayEndDoor(null);
                l.setBlockAtRayEnd(true);
            } else if (col < 0) {
                l.setBlockAtRayEnd(false);
            }

            // Step back onto the last empty cell. For example, a laser at col 5 with cols 4 and 3
            // empty and col 2 blocked gives col 3 and a length of (5-3)*blockSize. A wall right
            // next to the laser gives a length of 0.
            col++;
            l.setRayLength((l.getCol() - col) * blockSize);
        } else if (l.getOrientation() == 1) {
            do {
                col++;
            } while (col < blocksInRow && blocksMap[row][col] == BLOCK_EMPTY);

            if (col < blocksInRow && blocksMap[row][col] < 100 && l.getRayEndBubik() == null) {
                destroyBubikByLaser(l, row, col);
            } else if (col < blocksInRow && blocksMap[row][col] == BLOCK_DOOR) {
                for (int i = 0; i < doorsCount; i++) {
                    Door d = doors[i];
                    if (l.getRayEndDoor() != d && d.getRow() == row && d.getCol() == col && d.getBlocksCount() > 0) {
                        l.setRayEndDoor(d);
                        l.setBlockAtRayEnd(true);
                        break;
                    }
                }
            } else if (col < blocksInRow && blocksMap[row][col] != BLOCK_DOOR) {
                l.setRayEndDoor(null);
                l.setBlockAtRayEnd(true);
            } else if (col >= blocksInRow) {
                l.setBlockAtRayEnd(false);
            }

            col--;
            l.setRayLength((col - l.getCol()) * blockSize);
        } else if (l.getOrientation() == 3) {
            do {
                row++;
            } while (row < blocksInCol && blocksMap[row][col] == BLOCK_EMPTY);

            if (row < blocksInCol && blocksMap[row][col] < 100 && l.getRayEndBubik() == null) {
                destroyBubikByLaser(l, row, col);
            } else if (row < blocksInCol && blocksMap[row][col] == BLOCK_DOOR) {
                for (int i = 0; i < doorsCount; i++) {
                    Door d = doors[i];
                    if (l.getRayEndDoor() != d && d.getRow() == row && d.getCol() == col && d.getBlocksCount() > 0) {
                        l.setRayEndDoor(d);
                        l.setBlockAtRayEnd(true);
                        break;
                    }
                }
            } else if (row < blocksInCol && blocksMap[row][col] != BLOCK_DOOR) {
                l.setRayEndDoor(null);
                l.setBlockAtRayEnd(true);
            } else if (row >= blocksInCol) {
                l.setBlockAtRayEnd(false);
            }

            row--;
            l.setRayLength((row - l.getRow()) * blockSize);
        }
    }

    private void destroyBubikByLaser(Laser l, int row, int col) {
        int index = blocksMap[row][col];
        Bubik b = (Bubik) elements[index];
        // An armored bubik, or a laser that is only opening or closing with no ray phase running,
        // just stops the ray.
        if (b.isArmored() || (l.getRayFullStartTime() == 0 && l.getRayStartTime() == 0 && l.getRayFinishTime() == 0)) {
            l.setBlockAtRayEnd(true);
        } else {
            l.setRayEndBubik(b);
            blockNormalDestroying = true;
            // The full-ray phase restarts now, so the wave animation measured in
            // updateLaserDestroyedBubik is timed from the hit.
            l.setRayFullStartTime(time);
            if (b == selectedBubik) {
                stopBubik(b, false);
            }
            l.setBlockAtRayEnd(false);
        }
    }

    private void updateLaserDestroyedBubik(Laser l, Bubik b) {
        if (l.getBubikDestroyStartTime() == 0 && time - l.getRayFullStartTime() > l.getRayWaveAnm().getDur()) {
            if (b == selectedBubik) {
                releaseBubikSelection();
            }
            // The map holds indices into elements, so the cell is cleared and the indices
            // refreshed when the bubik is removed.
            blocksMap[b.getRow()][b.getCol()] = BLOCK_EMPTY;
            removeElement(b);
            updateBubikIndicesInMap();
            l.setBubikDestroyStartTime(time);
        } else if (l.getBubikDestroyStartTime() != 0 && time - l.getBubikDestroyStartTime() > b.getDestroyAnm().getDur()) {
            l.setRayEndBubik(null);
            l.setBubikDestroyStartTime(0);
            // A bubik destroyed by a laser ends the level as a loss (reason 2), but only once its
            // destroy animation has finished.
            isLoss = true;
            lossReason = LOSS_REASON_DESTROY;
        }
    }

    private void updateCranes() {
        for (int i = 0; i < cranesCount; i++) {
            Crane c = cranes[i];
            if (c.isActive()) {
                if (c.getMoveDownStartTime() != 0) {
                    int timeDiff = time - c.getMoveStartTime();
                    // Cranes move 20 pixels per 100 time units. For example, 500 elapsed gives a
                    // 100 pixel offset.
                    int craneOffset = timeDiff * CRANE_MOVE_SPEED / 100;
                    c.setMoveY(c.getMoveStartY() + craneOffset);

                    // The work position is written by every crane in turn, and inactive cranes
                    // reset it to -1. It ends each frame holding the state of the last crane in
                    // the array.
                    craneWorkX = c.getMoveX();
                    craneWorkY = c.getMoveY();

                    calcCraneMoveDownEndY(c);

                    if (c.getMoveY() > c.getMoveDownEndY()) {
                        if (selectedBubikNeedToFall) {
                        } else {
                            c.setMoveY(c.getMoveDownEndY());
                            c.setMoveDownStartTime(0);

                            // The end Y is a row centre, so integer division lands back on the
                            // target row.
                            int row = c.getMoveDownEndY() / blockSize;
                            if (blocksMap[row][c.getCol()] < 100) {
                                Bubik b = (Bubik) elements[blocksMap[row][c.getCol()]];
                                if (b == selectedBubik) {
                                    b.calcCoords();
                                    stopBubik(b, true);
                                    releaseBubikSelection();
                                }
                                // The grabbed bubik leaves its group and common drawing, and
                                // follows the crane from now on.
                                b.setGroupId(-1);
                                b.setInCommonDraw(false);
                                c.setGrabbedBubik(b);
                                b.setHolder(c);

                                c.setGrabStartTime(time);
                            } else {
                                c.setMoveUpStartTime(time);
                                c.setMoveStartTime(time);
                                c.setMoveStartY(c.getMoveY());
                            }
                        }
                    }
                } else if (c.getGrabStartTime() != 0 && time - c.getGrabStartTime() > c.getClawGrabAnm().getDur()) {
                    c.setGrabStartTime(0);
                    c.setMoveUpStartTime(time);
                    c.setMoveStartTime(time);
                    c.setMoveStartY(c.getMoveY());
                } else if (c.getMoveUpStartTime() != 0) {
                    int timeDiff = time - c.getMoveStartTime();
                    int craneOffset = timeDiff * CRANE_MOVE_SPEED / 100;
                    c.setMoveY(c.getMoveStartY() - craneOffset);

                    craneWorkX = c.getMoveX();
                    craneWorkY = c.getMoveY();

                    // The crane stops at idleY. It moves along the rails only when it carries a
                    // bubik, and otherwise goes idle.
                    if (c.getMoveY() < c.getIdleY()) {
                        c.setMoveY(c.getIdleY());
                        c.setMoveUpStartTime(0);
                        if (c.getGrabbedBubik() != null) {
                            c.setMoveOnRailsForwardStartTime(time);
                            c.setMoveStartTime(time);
                            c.setMoveStartX(c.getMoveX());
                        } else {
                            c.setActive(false);
                        }
                    }
                    if (c.getGrabbedBubik() != null) {
                        c.getGrabbedBubik().setY(c.getMoveY());
                        updateBubikInMap(c.getGrabbedBubik());
                    }
                } else if (c.getMoveOnRailsForwardStartTime() != 0) {
                    int timeDiff = time - c.getMoveStartTime();
                    int craneOffset = timeDiff * CRANE_MOVE_SPEED / 100;

                    Bubik b = c.getGrabbedBubik();

                    if (c.getOrientation() == 0) {
                        c.setMoveX(c.getMoveStartX() - craneOffset);
                        if (c.getMoveX() < c.getRailsEndX()) {
                            c.setMoveX(c.getRailsEndX());

                            b.setX(c.getMoveX());
                            updateBubikInMap(b);

                            // The bubik is dropped only when nothing on the board is moving,
                            // falling or being destroyed. Until then the crane waits at the rails
                            // end, and this check is repeated every frame.
                            if ((bubikMoveDir == MOVE_NONE) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
                                    && (!selectedBubikNeedToFall) && (!upperBubiksNeedToFall) && (!otherBubiksFalling)) {
                                releaseBubikHoldByCrane(c, b);

                                startCraneBackwardMoving(c);
                            }
                        }
                    } else if (c.getOrientation() == 1) {
                        c.setMoveX(c.getMoveStartX() + craneOffset);
                        if (c.getMoveX() > c.getRailsEndX()) {
                            c.setMoveX(c.getRailsEndX());

                            b.setX(c.getMoveX());
                            updateBubikInMap(b);

                            if ((bubikMoveDir == MOVE_NONE) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
                                    && (!selectedBubikNeedToFall) && (!upperBubiksNeedToFall) && (!otherBubiksFalling)) {
                                releaseBubikHoldByCrane(c, b);

                                startCraneBackwardMoving(c);
                            }
                        }
                    }

                    // The carried bubik tracks the crane. If updateBubikInMap reports false, the
                    // crane turns back with the bubik still attached.
                    b.setX(c.getMoveX());
                    if (!updateBubikInMap(b)) {
                        startCraneBackwardMoving(c);
                    }
                } else if (c.getMoveOnRailsBackwardStartTime() != 0) {
                    int timeDiff = time - c.getMoveStartTime();
                    int craneOffset = timeDiff * CRANE_MOVE_SPEED / 100;

                    if (c.getOrientation() == 0) {
                        c.setMoveX(c.getMoveStartX() + craneOffset);
                        // Moving back toward the crane's home X. A bubik still held there is
                        // dropped under the same settled-board rule before the crane deactivates.
                        if (c.getMoveX() > c.getX()) {
                            c.setMoveX(c.getX());

                            Bubik b = c.getGrabbedBubik();
                            if (b != null) {
                                b.setX(c.getMoveX());
                                updateBubikInMap(b);

                                if ((bubikMoveDir == MOVE_NONE) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
                                        && (!selectedBubikNeedToFall) && (!upperBubiksNeedToFall) && (!otherBubiksFalling)) {
                                    releaseBubikHoldByCrane(c, b);

                                    c.setMoveOnRailsBackwardStartTime(0);
                                    c.setActive(false);
                                }
                            } else {
                                c.setMoveOnRailsBackwardStartTime(0);
                                c.setActive(false);
                            }
                        }
                    } else if (c.getOrientation() == 1) {
                        c.setMoveX(c.getMoveStartX() - craneOffset);
                        if (c.getMoveX() < c.getX()) {
                            c.setMoveX(c.getX());

                            Bubik b = c.getGrabbedBubik();
                            if (b != null) {
                                b.setX(c.getMoveX());
                                updateBubikInMap(b);

                                if ((bubikMoveDir == MOVE_NONE) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
                                        && (!selectedBubikNeedToFall) && (!upperBubiksNeedToFall) && (!otherBubiksFalling)) {
                                    releaseBubikHoldByCrane(c, b);

                                    c.setMoveOnRailsBackwardStartTime(0);
                                    c.setActive(false);
                                }
                            } else {
                                c.setMoveOnRailsBackwardStartTime(0);
                                c.setActive(false);
                            }
                        }
                    }
                    if (c.getGrabbedBubik() != null) {
                        c.getGrabbedBubik().setX(c.getMoveX());
                        updateBubikInMap(c.getGrabbedBubik());
                    }
                }
            } else {
                craneWorkX = -1;
                craneWorkY = -1;
            }
        }
    }

    /**
     * Scans down from the row below the crane through empty cells. The target is the centre of the
     * first non-empty row. For example, with blockSize 20, crane row 1, rows 2 to 4 empty and row
     * 5 filled, the result is 5*20+10 = 110.
     */
    private void calcCraneMoveDownEndY(Crane c) {
        int row = c.getRow() + 1;
        int col = c.getCol();

        while (row < blocksInCol && blocksMap[row][col] == BLOCK_EMPTY) {
            row++;
        }

        c.setMoveDownEndY(blockSize * row + blockHalfSize);
    }

    private void releaseBubikHoldByCrane(Crane c, Bubik b) {
        b.setInCommonDraw(true);

        // Releasing a bubik can leave gaps, so other bubiks are flagged to fall. The dropped bubik
        // is recorded among the special bubiks.
        otherBubiksNeedToFall = true;
        selectedBubikNeedToFall = false;

        specialBubiks[specialBubiksCount++] = b;

        c.setGrabbedBubik(null);
        b.setHolder(null);

        // A selected bubik that is still moving is stopped so that it does not slide into the
        // dropped one.
        if (selectedBubik != null && bubikMoveDir != MOVE_NONE) {
            stopBubik(selectedBubik, true);
        }
    }

    private void startCraneBackwardMoving(Crane c) {
        c.setMoveOnRailsForwardStartTime(0);
        c.setMoveOnRailsBackwardStartTime(time);
        c.setMoveStartTime(time);
        c.setMoveStartX(c.getMoveX());
    }

    private void updateMagnets() {
        for (int i = 0; i < magnetsCount; i++) {
            Magnet m = magnets[i];
            if (m.getTurnOnStartTime() != 0) {
                // Once the turn-on animation ends, pulling starts and magnetStarted is cleared.
                // This check runs before the isActive test.
                if (time - m.getTurnOnStartTime() > m.getTurnOnAnm().getDur()) {
                    m.setTurnOnStartTime(0);
                    magnetStarted = false;

                    m.setPullUpStartTime(time);
                }
            }
            if (m.isActive()) {
                if (m.getPullUpStartTime() != 0) {
                    if (m.getPulledUpBubik() == null) {
                        findBubikToPullUpByMagnet(m);
                    } else {
                        pullUpBubik(m, m.getPulledUpBubik());
                    }
                } else if (m.getCatchStartTime() != 0 && m.getHoldStartTime() == 0
                        && time - m.getCatchStartTime() > m.getCatchAnm().getDur()) {
                    m.setHoldStartTime(time);
                } else if (m.getHoldStartTime() != 0
                        && time - m.getCatchStartTime() > m.getPulledUpBubik().getSimpleFallAnm().getDur()) {
                    m.setCatchStartTime(0);

                    m.getPulledUpBubik().setInCommonDraw(true);

                    checkWhereBubikCanMove();
                } else if (m.getReleaseStartTime() != 0 && time - m.getReleaseStartTime() > 0) {
                    m.setReleaseStartTime(0);
                    m.setActive(false);
                }
            }
        }
    }

	private void updateDoors() {
		for (int i = 0; i < doorsCount; i++) {
			Door d = doors[i];
			
			if (d.getClosingStartTime() != 0) {
				if (time - d.getClosingStartTime() > d.getCloseStartAnm().getDur()) {
					d.setClosingStartTime(0);
					d.setBlocksAppearStartTime(time);
					d.setLastBlockTime(time);
				}
				continue;
			}
			
			// Each door runs one phase per frame: closing, then blocks appearing up to 5, then
			// blocks disappearing. The continue statements keep the phases exclusive.
			if (d.getBlocksAppearStartTime() != 0) {
				if (time - d.getLastBlockTime() > d.getBlockAppearAnm().getDur()) {
					if (d.getBlocksCount() < DOOR_MAX_BLOCKS) {
						d.setBlocksCount(d.getBlocksCount() + 1);
						d.setLastBlockTime(time);
					} else {
						d.setBlocksAppearStartTime(0);
					}
				}
				continue;
			}

			if (d.getBlocksDisappearStartTime() != 0) {
				if (time - d.getLastBlockTime() > d.getBlockAppearAnm().getDur()) {
					if (d.getBlocksCount() > 0) {
						// Removal waits while the limit is 0. That way a devourer's limit of 1
						// removes a single block.
						if (d.getBlockAddRemoveLimit() > 0) {
							d.setBlocksCount(d.getBlocksCount() - 1);
							d.setBlockAddRemoveLimit(d.getBlockAddRemoveLimit() - 1);
							d.setLastBlockTime(time);
						}
					} else if (d.getBlocksCount() == 0) {
						d.setBlocksDisappearStartTime(0);
						d.setClosed(false);
						blocksMap[d.getRow()][d.getCol()] = BLOCK_EMPTY;
						checkWhereBubikCanMove();
					}
				}
				continue;
			}

			if (d.isClosed() && d.getBlocksCount() == 0) {
				d.setBlocksDisappearStartTime(0);
				d.setClosed(false);
				blocksMap[d.getRow()][d.getCol()] = BLOCK_EMPTY;
				checkWhereBubikCanMove();
			}
		}
	}
	
	private void findBubikToPullUpByMagnet(Magnet m) {
		int row, col;
		row = m.getRow();
		col = m.getCol();
		// Scans downward from the magnet past empty cells, where 100 marks an empty cell.
		do row++; while (row < blocksInCol && blocksMap[row][col] == BLOCK_EMPTY);
		int index = row < blocksInCol ? blocksMap[row][col] : BLOCK_EMPTY;
		// Values below 100 are element indices. Here such an element is assumed to be a Bubik.
		if (index < 100) {
			Bubik b = (Bubik) elements[index];
			if (selectedBubik == b) {
				selectedBubikNeedToFall = false;
				if (bubikMoveDir != MOVE_NONE) {
					selectedBubik.calcCoords();
					stopBubik(b, false);
				}
			}
			// 4: the bubik is being pulled up by a magnet
			bubikMoveDir = MOVE_UP;
			b.setGroupId(-1);
			m.setPulledUpBubik(b);
			b.setHolder(m);
			b.setMoveStartX(b.getX());
			b.setMoveStartY(b.getY());
			b.setMoveStartTime(time);
			if (!b.isArmored()) {
				b.setInCommonDraw(false);
			}
			bubikPullUpSpeed = BUBIK_PULL_UP_SPEED;
		}
	}

	private void pullUpBubik(Magnet m, Bubik b) {
		int timeDiff = time - b.getMoveStartTime();
		int bubikOffset = bubikPullUpSpeed * timeDiff / 100;
		int newY = b.getMoveStartY() - bubikOffset;

		// The pull stops once the bubik is one block below the magnet. It then snaps to that
		// position and is registered as special before the destroy check runs.
		if (newY > m.getY() + blockSize) {
			b.setY(newY);
			updateBubikInMap(b);
		} else {
			b.setY(m.getY() + blockSize);
			updateBubikInMap(b);

			specialBubiks[specialBubiksCount++] = b;
			
			findBubiksToDestroy();
			if (selectedBubik == b) {
				releaseBubikSelection();
			}
			bubikMoveDir = MOVE_NONE;
			m.setPullUpStartTime(0);
			m.setCatchStartTime(time);
			
			particles.createSaluteParticles(m.getSparkles1X(), m.getSparkles1Y(), MAGNET_SPARKLES_COUNT, 
					0, MAGNET_SPARKLES_H_SPEED, MAGNET_SPARKLES_V_SPEED, MAGNET_SPARKLES_ACCEL, MAGNET_SPARKLES_TIME, IParticleSystem.DIR_UP,
					Anm.get(ANM_EFFECTS, ID_SPARKLE), false);
			particles.createSaluteParticles(m.getSparkles2X(), m.getSparkles2Y(), MAGNET_SPARKLES_COUNT, 
					0, MAGNET_SPARKLES_H_SPEED, MAGNET_SPARKLES_V_SPEED, MAGNET_SPARKLES_ACCEL, MAGNET_SPARKLES_TIME, IParticleSystem.DIR_UP, 
					Anm.get(ANM_EFFECTS, ID_SPARKLE), false);
		}

		bubikPullUpSpeed = BUBIK_PULL_UP_SPEED + BUBIK_PULL_UP_ACCEL * timeDiff / 100; 
	}
	
	private void updateDevourers() {
		if (devourerLastTime == 0) {
			devourerLastTime = time;
		}
		
		// At most one devourer exists at a time, so only devourers[0] is hit-tested.
		if (devourersCount == 0 &&
				devourerBlocksCount > 0 &&
					time - devourerLastTime > devourerAppearInterval) {
			
			int blockIndex = M.random(devourerBlocksCount);
			int row = devourerBlocks[blockIndex][0];
			int col = devourerBlocks[blockIndex][1];
			
			Devourer d = new Devourer(blockSize, row, col);
			d.setAppearStartTime(time);
			devourers[devourersCount++] = d;
		}
		
		if (devourersCount > 0) {
			if (focus == 0) {
				// Converts the cursor from viewport to map pixels, then into a cell.
				int cursorRow = (mapY + cursorY - mapViewportY) / blockSize;
				int cursorCol = (mapX + cursorX - mapViewportX) / blockSize;
				if (pressedKey == 12 &&
						cursorRow == devourers[0].getRow() &&
							cursorCol == devourers[0].getCol() &&
								(devourers[0].getAppearStartTime() != 0 ||
										devourers[0].getIdleStartTime() != 0) &&
											devourers[0].getConsumeStartTime() == 0) {
					cursorSpecialHitTime = time;
					cursorSpecialHitRow = cursorRow;
					cursorSpecialHitCol = cursorCol;
					Flare.addFlare(new Flare(cursorX - elemX, cursorY - elemY,
							3.5f, 8.0f, 1.0f, 0.3f,
							new Anm[] {destroyEffectAnm1, destroyEffectAnm2}));

					devourers[0].setAppearStartTime(0);
					devourers[0].setIdleStartTime(0);
					devouredBubik = null;
					devourersCount = 0;
					// Sets the reference time for the next appearance so the interval is shifted
					// by the random term minus a quarter of the interval.
					devourerLastTime = time + M.random(devourerAppearInterval / 2) -
							devourerAppearInterval / 4;
					
					
					if (devouredDoor != null) {
						devouredDoor.setBlocksDisappearStartTime(0);
					}
				}
			}
			
			for (int i = 0; i < devourersCount; i++) {
				Devourer d = devourers[i];
				if (d.getAppearStartTime() != 0 &&
						time - d.getAppearStartTime() > d.getAppearAnm().getDur()) {
					d.setAppearStartTime(0);
					d.setIdleStartTime(time);
				} else if (d.getIdleStartTime() != 0 &&
						time - d.getIdleStartTime() > DEVOURER_IDLE_TIME) {
					d.setIdleStartTime(0);
					
					
					int row = d.getRow() - 1;
					int col = d.getCol();
					
					// A devourer below a cell holding 115 removes exactly one block from the
					// matching door.
					if (row >= 0 && blocksMap[row][col] == BLOCK_DOOR) {
						for (int j = 0; j < doorsCount; j++) {
							if (row == doors[j].getRow() && col == doors[j].getCol()) {
								devouredDoor = doors[j];
								devouredDoor.setBlocksDisappearStartTime(time);
								devouredDoor.setBlockAddRemoveLimit(1);
							}
						}
					}
					
					d.setConsumeStartTime(time);
				} else if (d.getConsumeStartTime() != 0 &&
						devouredBubik == null &&
								time - d.getConsumeStartTime() <= d.getConsumeAnm().getDur()) {
					int row = d.getRow() - 1;
					int col = d.getCol();
					if (row >= 0 && blocksMap[row][col] < 100) {
						int bubikIndex = blocksMap[row][col];
						Bubik b = (Bubik) elements[bubikIndex];
						if (!b.isArmored() && !b.isMarkedForDestroy()) {
							devouredBubik = b;
							if (devouredBubik == selectedBubik) {
								if (bubikMoveDir != MOVE_NONE) {
									stopBubik(devouredBubik, false);
									devouredBubik.setX(d.getX());
								}
								releaseBubikSelection();
							}
							// The cell is cleared before removal. Every bubik's index is then
							// written back into the map, which also clears all destroy marks.
							blocksMap[devouredBubik.getRow()][devouredBubik.getCol()] = BLOCK_EMPTY;
							removeElement(bubikIndex);
							updateBubikIndicesInMap();
							d.setConsumeStartTime(time);
						}
					}
				} else if (d.getConsumeStartTime() != 0 &&
						time - d.getConsumeStartTime() > d.getConsumeAnm().getDur()) {
					d.setConsumeStartTime(0);
					d.setDisappearStartTime(time);
					
					if (devouredDoor != null) {
						devouredDoor.setBlocksDisappearStartTime(0);
					}
				} else if (d.getDisappearStartTime() != 0 &&
						time - d.getDisappearStartTime() > d.getDisappearAnm().getDur()) {
					// Once a devourer has swallowed a bubik, the loss cannot be avoided. A hit is
					// only accepted before consuming starts.
					if (devouredBubik != null) {
						isLoss = true;
						// 2: a bubik was eaten by a devourer
						lossReason = LOSS_REASON_DESTROY;
					}
					devouredBubik = null;
					devourersCount = 0;
					devourerLastTime = time + M.random(devourerAppearInterval / 2) -
							devourerAppearInterval / 4;
				}
			}
		}
	}

	private void updateSmiles() {
		if (smileLastTime == 0) {
			smileLastTime = time;
		}
		
		// Smiles appear at most 8 times per game. The retry loop needs at least one basic block
		// that is neither a devourer block nor a button; otherwise it never ends.
		if (smileAppearings < SMILE_MAX_APPEARINGS &&
					smilesCount == 0 &&
						time - smileLastTime > smileAppearInterval) {
			int row, col;
			boolean blockUsed;
			do {
				int blockIndex = M.random(basicBlocksCount);
				row = basicBlocks[blockIndex][0];
				col = basicBlocks[blockIndex][1];
				blockUsed = false;
				
				for (int i = 0; i < devourerBlocksCount; i++) {
					if (row == devourerBlocks[i][0] && col == devourerBlocks[i][1]) {
						blockUsed = true;
					}
				}
				
				if (!blockUsed) {
					for (int i = 0; i < buttonsCount; i++) {
						if (row == buttons[i].getRow() && col == buttons[i].getCol()) {
							blockUsed = true;
						}
					}
				}

			} while (blockUsed);
			
			Smile s = new Smile(blockSize, row, col);
			s.setAppearStartTime(time);
			smiles[smilesCount++] = s;
			smileAppearings++;
		}
		
		if (smilesCount > 0) {
			if (focus == 0) {
				int cursorRow = (mapY + cursorY - mapViewportY) / blockSize;
				int cursorCol = (mapX + cursorX - mapViewportX) / blockSize;
				if (pressedKey == 12 &&
						cursorRow == smiles[0].getRow() &&
							cursorCol == smiles[0].getCol() &&
								(smiles[0].getAppearStartTime() != 0 ||
										smiles[0].getIdleStartTime() != 0)) {
					cursorSpecialHitTime = time;
					cursorSpecialHitRow = cursorRow;
					cursorSpecialHitCol = cursorCol;
				}
				// Points are given half a cursor4 animation after the hit. smiles[0] can still be
				// read after the count is reset to 0.
				if (cursorSpecialHitTime != 0 &&
						cursorSpecialHitRow == smiles[0].getRow() &&
							cursorSpecialHitCol == smiles[0].getCol() &&
								time - cursorSpecialHitTime >
										Anm.get(ANM_MAP, ID_CURSOR_SPECIAL_HIT).getDur() / 2) {
					smilesCount = 0;
					smileLastTime = time + M.random(smileAppearInterval / 2) -
							smileAppearInterval / 4;
					Flare.addFlare(new Flare(smiles[0].getX(), smiles[0].getY(),
							2.5f, 6.0f, 1.0f, 0.3f,
							new Anm[] {destroyEffectAnm1, destroyEffectAnm2}));
					FlyingScores.fire("" + 500, Menu.font1,
							smiles[0].getX(), smiles[0].getY(), smiles[0].getX(),
							smiles[0].getY() - 50, 900L);
					addPoints(POINTS_INDEX_FOR_SMILE);
					pointsAnmX = smiles[0].getX();
					pointsAnmY = smiles[0].getY();
					smilePointsTime = time;
				}
			}
			
			for (int i = 0; i < smilesCount; i++) {
				Smile s = smiles[i];
				if (s.getAppearStartTime() != 0 &&
						time - s.getAppearStartTime() > s.getAppearAnm().getDur()) {
					s.setAppearStartTime(0);
					s.setIdleStartTime(time);
				} else if (s.getIdleStartTime() != 0 &&
						time - s.getIdleStartTime() > SMILE_IDLE_TIME) {
					s.setIdleStartTime(0);
					s.setDisappearStartTime(time);
				} else if (s.getHitStartTime() != 0 &&
						time - s.getHitStartTime() > s.getHitAnm().getDur()) {
					s.setHitStartTime(0);
					s.setDisappearStartTime(time);
				} else if (s.getDisappearStartTime() != 0 &&
						time - s.getDisappearStartTime() > s.getDisappearAnm().getDur()) {
					smilesCount = 0;
					smileLastTime = time + M.random(smileAppearInterval / 2) -
							smileAppearInterval / 4;
				}
			}
		}
		
		if (smilePointsTime != 0 &&
				time - smilePointsTime > Anm.get(ANM_MAP, ID_POINTS_FOR_SMILE).getDur()) {
			smilePointsTime = 0;
		}
	}
	
	private void checkWhereBubikCanMove() {
		if (selectedBubik != null) {
			int crow = craneWorkY / blockSize;
			int ccol = craneWorkX / blockSize;
			boolean left = true;
			boolean right = true;
			// a working crane next to the bubik blocks that side
			if (craneWorkX >= 0) {
				// A working crane blocks the neighbouring side only if its row is level with or
				// below the bubik. A craneWorkX of -1 means no crane is working.
				if (crow >= selectedBubik.getRow()) {
					if (ccol == selectedBubik.getCol() + 1) {
						right = false;
					}
					if (ccol == selectedBubik.getCol() - 1) {
						left = false;
					}
				}
			}
			bubikCanMoveLeft = left && selectedBubik.getCol() > 0 &&
					(blocksMap[selectedBubik.getRow()][selectedBubik.getCol() - 1] == BLOCK_EMPTY);
			bubikCanMoveRight = right && 
					selectedBubik.getCol() + 1 < blocksInRow &&
					(blocksMap[selectedBubik.getRow()][selectedBubik.getCol() + 1] == BLOCK_EMPTY);
		}
	}

	private void stopBubik(Bubik bubik, boolean collision) {
		// Computes the centre of the column under the bubik. With blockSize 20, x = 47 gives 47 /
		// 20 * 20 + 10 = 50.
		bubik.setAlignX(bubik.getX() / blockSize * blockSize + blockHalfSize);
		if (bubik.getAlignX() == bubik.getX()) {
			finishBubikMove(bubik);

			if (!selectedBubikNeedToFall &&
					!upperBubiksNeedToFall &&
							!otherBubiksNeedToFall) {
				findBubiksToDestroy();
			}
		} else if (bubikMoveDir == MOVE_LEFT) {
			// moving left: align to the next column on the left unless stopped by a collision
			if (bubik.getX() < bubik.getAlignX() && !collision) {
				bubik.setAlignX(bubik.getAlignX() - blockSize);
			}
		} else if (bubikMoveDir == MOVE_RIGHT) {
			// moving right: align to the next column on the right unless stopped by a collision
			if (bubik.getX() > bubik.getAlignX() && !collision) {
				bubik.setAlignX(bubik.getAlignX() + blockSize);
			}
		}
	}
	
	private void finishBubikMove(Bubik bubik) {
		// An alignX of -1 means there is no pending alignment, so the position is recomputed from
		// the current coordinates instead.
		if (bubik.getAlignX() != -1) {
			bubik.setX(bubik.getAlignX());
			updateBubikInMap(bubik);
			bubik.setAlignX(-1);
		} else {
			bubik.setAlignX(-1);
			bubik.calcCoords();
		}
		checkWhereBubikCanMove();
		
		// Keeps the magnet state so a pull in progress is not cancelled by a stop.
		if (bubikMoveDir != MOVE_UP)
			bubikMoveDir = MOVE_NONE;
		
		bubikTouchMapMoveX = -1;
		
		checkForFalling(bubik, bubik.getCol());
	}
	
	private boolean updateBubikInMap(Bubik b) {
		boolean placed = true;
		int oldRow = b.getRow();
		int oldCol = b.getCol();
		
		b.calcRowAndCol();
		if (b.getRow() != oldRow || b.getCol() != oldCol) {
			// The map cell always follows the bubik's index. If the new cell is taken, the bubik
			// is pushed back to the centre of its old column and false is returned.
			if (blocksMap[b.getRow()][b.getCol()] == BLOCK_EMPTY) {
				int index = blocksMap[oldRow][oldCol];
				blocksMap[oldRow][oldCol] = BLOCK_EMPTY;
				blocksMap[b.getRow()][b.getCol()] = (byte) index;
			} else {
				// target cell is occupied: snap back to the old column
				b.setX(blockSize * oldCol + blockHalfSize);
				b.calcRowAndCol();
				int index = blocksMap[oldRow][oldCol];
				blocksMap[oldRow][oldCol] = BLOCK_EMPTY;
				blocksMap[b.getRow()][b.getCol()] = (byte) index;
				placed = false;
			}
		}

		return placed;
	}
	
	private void updateBubikIndicesInMap() {
		for (int i = 0; i < elementsCount; i++) {
			if (elements[i] != freemovingBubik && elements[i] instanceof Bubik) {
				int row = elements[i].getRow();
				int col = elements[i].getCol();
				blocksMap[row][col] = (byte) i;
				((Bubik) elements[i]).setMarkedForDestroy(false);
			}
		}
	}
	
	private void tryToMoveBubik(Bubik bubik, int offset, int dir) {
		if (dir == MOVE_LEFT) {
			int newX = bubik.getMoveStartX() - offset;
			
			// A value other than -1 is the drag target. The bubik must not pass it.
			if (bubikTouchMapMoveX != -1 && newX < bubikTouchMapMoveX) {
				newX = bubikTouchMapMoveX;
			}
			
			// This is the column under the left edge, with one pixel of slack. With blockSize 20,
			// a bubik at x = 49 stays in column 2 and moves into column 1 at x = 48.
			int newCol = (newX + 1 - blockHalfSize) / blockSize;
			if (newX - blockHalfSize >= 0 &&
					(newCol == bubik.getCol() || blocksMap[bubik.getRow()][newCol] == BLOCK_EMPTY) &&
					(craneWorkX < 0 || craneWorkY / blockSize < bubik.getRow()
							|| newCol != craneWorkX / blockSize)) {
				bubik.setX(newX);
				updateBubikInMap(bubik);
				// The cursor follows the bubik horizontally.
				cursorX = bubik.getX() - mapX;
				checkForFalling(bubik, newCol);
				checkForButton(bubik, newCol);
				if (!selectedBubikNeedToFall &&
						!upperBubiksNeedToFall &&
									isNeedToDestroyByMoving(bubik)) {
					// When something needs destroying, the move is cut short, but only after more
					// than half a block.
					if (offset > blockHalfSize) {
						stopBubik(bubik, true);
					}
				}
			} else {
				// When the bubik is blocked, it aligns to a column if it has not already chosen
				// one. Otherwise it finishes on the chosen column.
				if (bubik.getAlignX() == -1) {
					stopBubik(bubik, true);
				} else {
					finishBubikMove(bubik);

					if (!selectedBubikNeedToFall &&
							!upperBubiksNeedToFall &&
									!otherBubiksNeedToFall) {
						findBubiksToDestroy();
					}
				}
			}
		}
		if (dir == MOVE_RIGHT) {
			int newX = bubik.getMoveStartX() + offset;
			
			if (bubikTouchMapMoveX != -1 && newX > bubikTouchMapMoveX) {
				newX = bubikTouchMapMoveX;
			}
			
			// This is the column under the right edge, with two pixels of slack. With blockSize
			// 20, a bubik at x = 50 stays in column 2 and moves into column 3 at x = 52.
			int newCol = (newX - 2 + blockHalfSize) / blockSize;
			// The right edge must stay inside the map width.
			if (blockHalfSize + newX <= Map.getWidth() &&
					(newCol == bubik.getCol() || blocksMap[bubik.getRow()][newCol] == BLOCK_EMPTY) &&
					(craneWorkX < 0 || craneWorkY / blockSize < bubik.getRow()
							|| newCol != craneWorkX / blockSize)) {
				bubik.setX(newX);
				updateBubikInMap(bubik);
				cursorX = bubik.getX() - mapX;
				checkForFalling(bubik, newCol);
				checkForButton(bubik, newCol);
				if (!selectedBubikNeedToFall &&
						!upperBubiksNeedToFall &&
									isNeedToDestroyByMoving(bubik)) {
					if (offset > blockHalfSize) {
						stopBubik(bubik, true);
					}
				}
			} else {
				if (bubik.getAlignX() == -1) {
					stopBubik(bubik, true);
				} else {
					finishBubikMove(bubik);

					if (!selectedBubikNeedToFall &&
							!upperBubiksNeedToFall &&
									!otherBubiksNeedToFall) {
						findBubiksToDestroy();
					}
				}
			}
		}
	}

	private void checkForFalling(final Bubik bubik, final int newCol)
	{
		// The cell below is checked in newCol, the column being moved into. 100 marks an empty
		// cell, and values below 100 are indices into elements. Only an aligned, unheld selected
		// bubik that is not already falling is stopped.
		if (selectedBubik != null && !selectedBubikNeedToFall && !selectedBubikFalling && selectedBubik.getAlignX() == -1
				&& selectedBubik.getRow() < blocksInCol - 1 && blocksMap[bubik.getRow() + 1][newCol] == BLOCK_EMPTY
				&& selectedBubik.getHolder() == null)
		{
			// Под выбранным бубиком пусто, он должен упасть
			selectedBubikNeedToFall = true;
			Log.d("BubikGame", "checkForFalling 0000000");
			stopBubik(selectedBubik, false);
		}

		// This check uses the bubik's own column, not newCol. Once upperBubiksNeedToFall is set,
		// the next check cannot fire in the same call.
		if (!upperBubiksNeedToFall && !upperBubiksFalling && bubik.getRow() < blocksInCol - 1
				&& blocksMap[bubik.getRow() + 1][bubik.getCol()] == BLOCK_EMPTY
				&& bubik.getHolder() == null)
		{
			upperBubiksNeedToFall = true;
			Log.d("BubikGame", "checkForFalling 111");
			// Под бубиком пусто, он начинает падение
			firstUpperBubiks[firstUpperBubiksCount++] = bubik;
			stopBubik(bubik, false);
		}

		if (!upperBubiksNeedToFall && !upperBubiksFalling && bubik.getRow() > 0
				&& blocksMap[bubik.getRow() - 1][bubik.getCol()] < 100)
		{

			// Any map value below 100 is cast to Bubik here, so only bubiks may sit in a cell that
			// has another bubik under it.
			Bubik upperBubik = (Bubik) elements[blocksMap[bubik.getRow() - 1][bubik.getCol()]];

			// Над бубиком стоит бубик, которого никто не держит
			if (upperBubik.getHolder() == null)
			{
				upperBubiksNeedToFall = true;
				Log.d("BubikGame", "checkForFalling 222");

				// The add happens only while the count is below length - 1, so the last slot is
				// never filled here.
				if (firstUpperBubiksCount < firstUpperBubiks.length - 1)
				{
					firstUpperBubiks[firstUpperBubiksCount++] = upperBubik;
				}

				stopBubik(bubik, false);
			}
		}
	}

	private void checkForButton(final Bubik bubik, final int newCol)
	{
		// Pixel start converted to a column, for example moveStartX 130 with blockSize 40 gives
		// column 3.
		int startCol = selectedBubik.getMoveStartX() / blockSize;

		// Маченный бубик встал на кнопку
		if (selectedBubik.getAlignX() == -1 && newCol != startCol && 
				selectedBubik.getRow() < blocksInCol - 1 && blocksMap[bubik.getRow() + 1][newCol] == BLOCK_BUTTON)
		{
			stopBubik(bubik, false);
		}
	}

	/**
	 * Проверяет, нужно ли разрушить бубика перемещением.
	 * 
	 * @param b
	 *            Проверяемый бубик.
	 * @return true, если соседний сверху (а если сверху бубика нет, то снизу) бубик того же типа
	 *         и может быть разрушен вместе с ним.
	 */
	private boolean isNeedToDestroyByMoving(Bubik b) {
		// A bubik above is checked first. The bubik below is checked only when there is none
		// above, so a mismatching upper neighbour gives false without looking below.
		boolean needToDestroy = true;
		int row = b.getRow();
		int newCol = b.getCol();

		if (--row >= 0 && blocksMap[row][newCol] < 100) {
			// Сверху стоит бубик
			final Bubik upper = (Bubik) elements[blocksMap[row][newCol]];

			// Same type is required. A shared group id other than -1 disqualifies, as does an
			// upper neighbour held by a Crane.
			if (b.getType() != upper.getType() || (b.getGroupId() != -1 && b.getGroupId() == upper.getGroupId())
					|| (upper.getHolder() != null && (upper.getHolder() == null || upper.getHolder() instanceof Crane))) {
				needToDestroy = false;
			}
			
		} else {
			// row was already decremented, so adding 2 lands on the row just below b.
			row += 2;
			if (row < blocksInCol && blocksMap[row][newCol] < 100) {
				// Снизу стоит бубик
				final Bubik lower = (Bubik) elements[blocksMap[row][newCol]];
				if (b.getType() != lower.getType() || (b.getGroupId() != -1 && b.getGroupId() == lower.getGroupId())
						|| (lower.getHolder() != null && (lower.getHolder() == null || lower.getHolder() instanceof Crane))) {
					needToDestroy = false;
				}
			} else {
				needToDestroy = false;
			}
		}

		return needToDestroy;
	}
	
	private boolean needCursorCenterX()
	{
		// Centring is wanted only if the map can still scroll toward the cursor side, and is never
		// wanted past either edge of the map.
		return cursorX < cursorCenterX && mapX > 0 || cursorX > cursorCenterX && mapX + mapViewportWidth < Map.getWidth();
	}

	private boolean needCursorCenterY()
	{
		return cursorY < cursorCenterY && mapY > 0 || cursorY > cursorCenterY && mapY + mapViewportHeight < Map.getHeight();
	}

	private void updateMapByBubikMove()
	{
		final int timeDiff = time - mapByBubikTime;

		// Движение карты
		if (selectedBubik != null && bubikMoveDir != MOVE_NONE && (Math.abs(cursorX - cursorCenterX) > mapByBubikDeathZoneSize || Math.abs(cursorY
				- cursorCenterY) > mapByBubikDeathZoneSize))
		{

			// Speed is per 100 ms, for example 8 * 50 ms / 100 = 4, and never less than 1.
			// Multiplying by 100 before dividing keeps the fraction in integer math.
			final int baseOffset = MAP_BY_BUBIK_SPEED * timeDiff / 100;

			int offsetX = baseOffset == 0 ? 1 : baseOffset;
			// Scaled by cursor distance over the dead zone. Cursor 60 px right with a dead zone of
			// 30 gives 4 * 200 / 100 = 8. mapByBubikDeathZoneSize must not be zero.
			offsetX *= (cursorX - cursorCenterX) * 100 / mapByBubikDeathZoneSize;
			offsetX /= 100;

			// Смещение по вертикали считается, но к карте не применяется.
			final int speedY = BUBIK_FALL_SPEED * timeDiff / 100;
			int offsetY = (speedY == 0 ? 1 : speedY) * (cursorY - cursorCenterY) * 100 / mapByBubikDeathZoneSize / 100;

			mapX += offsetX;

			updateMap();
			particles.setWorldPos(elemX, elemY);
			setMiniMapFrame();

		}

		// Updated on every call, so the next move measures time from the last frame and not from
		// when movement began.
		mapByBubikTime = time;
	}

	private void updateInterface()
	{
		if (focus == 1)
		{
			if (pressedKey == 11)
			{
				if (selectedPowerup > 0)
				{
					selectedPowerup--;
				}
			}
			else if (pressedKey == 13)
			{
				// Selection moves right only into a filled cell, so the index stays within the
				// non-null prefix of powerupCells.
				if (selectedPowerup < powerupCells.length - 1 && powerupCells[selectedPowerup + 1] != null)
				{
					selectedPowerup++;
				}
			}
			else if (pressedKey == 12)
			{
				// Активируем выбранный пауэрап и возвращаем фокус карте
				activatedPowerup = selectedPowerup;
				// Reset so the next time the interface gets focus it starts from the first cell.
				selectedPowerup = 0;
				focus = 0;
			}
		}
	}

	private void updateUsedPowerups()
	{

		// The repaint appears 500 ms after it starts. The old bubik is cleared from the map before
		// removal, so no cell keeps its index.
		if (repaintStartTime != 0 && time - repaintStartTime > REPAINT_DURATION)
		{

			// Перекрашиваемый бубик ушел в мир иной
			blocksMap[paintingBubik.getRow()][paintingBubik.getCol()] = BLOCK_EMPTY;
			removeElement(paintingBubik);

			// Перекрашиваемый бубик меняет свою физиономию
			final Bubik secondBubik = new Bubik(blockSize, paintingBubik.getRow(), paintingBubik.getCol(), activatedPowerupType + BLOCK_RED_BUBIK);
			addElement(secondBubik);

			// blocksMap holds indices into elements. They are refreshed after the remove and add,
			// before the destroy search reads the map.
			updateBubikIndicesInMap();

			repaintStartTime = 0;
			activatedPowerup = -1;

			specialBubiks[specialBubiksCount++] = secondBubik;

			findBubiksToDestroy();
			checkForNoPairBubiks();
		}
		else if (activatedPowerupType == POWERUP_ARMOR)
		{
			activatedPowerupType = -1;
			activatedPowerup = -1;
		}
		else if (armoredBubiksCount != 0)
		{
			for (int i = 0; i < armoredBubiksCount; i++)
			{
				// Armor lasts 15000 ms and blinks during its last 3000 ms.
				if (time - armorUseTimes[i] < ARMOR_TIME)
				{
					// Броня действует, проверяем нужно ли заставить ее мигать
					if (time - armorUseTimes[i] > ARMOR_TIME - ARMOR_BLINK_TIME)
					{
						armorBlinkStates[i] = true;
					}

				}
				else
				{
					// Броня закончилась
					armoredBubiks[i].setArmored(false);

					// Удалим из массива отработавшего
					if (i == armoredBubiksCount - 1)
					{
						// Это последний бронированный бубик
						armoredBubiksCount--;
					}
					else
					{
						// Later entries are shifted down across all three parallel arrays
						// together. The entry moved into slot i is not rechecked until the next
						// call.
						for (int j = i; j < armoredBubiksCount - 1; j++)
						{
							armoredBubiks[j] = armoredBubiks[j + 1];
							armorUseTimes[j] = armorUseTimes[j + 1];
							armorBlinkStates[j] = armorBlinkStates[j + 1];
						}

						armoredBubiksCount--;
					}
				}
			}
		}
	}

	/**
	 * Запускает тряску карты.
	 */
	private void initShake()
	{
		shakeStartTime = time;
		// Starts at a random offset so repeated shakes do not look identical.
		shakeIndex = M.random(SHAKE_OFFSETS.length);
	}

	/**
	 * Осуществляет тряску карты по смещениям из SHAKE_OFFSETS.
	 */
	private void updateShaking()
	{
		if (shakeStartTime != 0)
		{
			if (time - shakeStartTime <= SHAKE_TIME)
			{
				// A new offset is taken at most every 20 ms, cycling through SHAKE_OFFSETS for 500
				// ms.
				if (time - lastShakeTime > SHAKE_INTERVAL)
				{
					shakeX = SHAKE_OFFSETS[shakeIndex][0];
					shakeY = SHAKE_OFFSETS[shakeIndex][1];
					shakeIndex++;
					shakeIndex %= SHAKE_OFFSETS.length;
					lastShakeTime = time;

					updateMap();
					alignCursor();
				}
			}
			else
			{
				// Zeroing the offsets and times lets shakeStartTime == 0 mean no shake is running.
				shakeY = 0;
				shakeX = 0;
				lastShakeTime = 0;
				shakeStartTime = 0;
			}
		}
	}

	/**
	 * Освобождает все ресурсы
	 */
	public void free()
	{

		Res.clearImage(levelBgImageFile);
		levelBgImage = null;

		Map.clear();

		miniBlocksImage = null;

		blocksMap = null;
		basicBlocks = null;

		// Requests collection after dropping the large map and image references.
		System.gc();

	}

	@Override
	public void paint(final Graphics g)
	{
		// Painting holds the same lock as this object's synchronized code and draws nothing until
		// state is 4.
		synchronized (this)
		{
			if (state != ST_PLAYING)
			{
				return;
			}

			Rect oldClip = G.getGlobClip();
			// The clip confines map, elements and particles to the map area. It is restored before
			// the interface so the interface can draw outside it.
			G.setGlobClip(mapAreaX, 0, mapAreaWidth, Midlet.height);

			// Screens at least 800 px high get the background stretched to the full screen.
			// Smaller ones draw it unscaled.
			if (Midlet.height >= 800)
			{
				g.stretchImage(levelBgImage, 0, 0, Midlet.width, Midlet.height);
			}
			else
			{
				g.drawImage(levelBgImage, 0, 0, 20);
			}

			FallingParticles.paintAll(g, elemX, elemY);

			drawMap(g);

			drawElements(g);

			if (particles != null)
				particles.paint(g);

			drawBlocksMap(g);

			drawCursor(g);

			Flare.paintAll(g, elemX, elemY);

			G.setGlobClip(oldClip);

			drawInterface(g);

			drawUsedPowerups(g);

			FlyingScores.paintScores(g);

		}
	}

	/**
	 * Выполняет рисовку карты.
	 * 
	 * @param g
	 *            графический контекст.
	 */
	private void drawMap(Graphics g) {
		Map.draw(g, mapViewportX, mapViewportY, time);
	}

	/**
	 * Draw order sets layering, and later calls appear on top.
	 */
	private void drawElements(Graphics g)
	{
		drawIdleBubiks(g);
		drawFallingBubiks(g);
		drawFallNeighbours(g);
		drawBubikDestroying(g);
		drawButtons(g);
		drawCranes(g);
		drawMagnets(g);

		drawDoors(g);

		drawLasers(g);
		drawDevourers(g);
		drawSmiles(g);
	}

	private void drawIdleBubiks(Graphics g)
	{

		Bubik bubik;

		for (int i = 0; i < elementsCount; i++)
		{

			if ((elements[i] instanceof Bubik))
			{
				bubik = (Bubik) elements[i];

				if (bubik.inCommonDraw())
				{
					// Бронированного бубика рисуем отдельно
					if (bubik.isArmored())
					{
						drawArmoredBubik(g, bubik);
					}
					else
					{
						// A moving selected bubik shows dust, mirrored when the direction is 2,
						// unless the magnet is on.
						if (bubik == selectedBubik && (bubikMoveDir == MOVE_LEFT || bubikMoveDir == MOVE_RIGHT) && !magnetStarted)
						{
							// Бубик хочет уехать
							Anm.play(g, bubik.getMovingDustAnm(), bubikMoveDir == MOVE_RIGHT, elemX + bubik.getX(), elemY + bubik.getY(),
									time, -1, true, false);

						}
						else
						{
							// Бубик находится в состоянии покоя.
							Anm.play(g, bubik.getIdleAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true, false);

							// An emotion replaces the eyes only once its start time has been
							// reached.
							if (bubik.getEmotionStartTime() != 0 && time >= bubik.getEmotionStartTime())
							{
								// Рисуем эмоцию бубика
								Anm.play(g, bubik.getIdleEmotionAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time,
										bubik.getEmotionStartTime(), false, false);

							}
							else
							{
								// Other bubiks get shared eyes with pupils offset per eye. The
								// selected one uses its own face animation.
								if (bubik != selectedBubik)
								{
									// Рисуем глаза.
									Anm.play(g, ID_BUBIK_EYES, ANM_BUBIK, false, elemX + bubik.getX(), elemY
											+ bubik.getY(), time, -1, true, false);

									// Левый зрачок
									Anm.play(g, ID_BUBIK_EYE_PUPIL, ANM_BUBIK, false, elemX
											+ bubik.getLeftEyeCenterX() + bubik.getLeftPupilX(), elemY + bubik.getEyesCenterY()
											+ bubik.getLeftPupilY(), time, -1, true, false);
									// Правый зрачок
									Anm.play(g, ID_BUBIK_EYE_PUPIL, ANM_BUBIK, false, elemX
											+ bubik.getRightEyeCenterX() + bubik.getRightPupilX(), elemY + bubik.getEyesCenterY()
											+ bubik.getRightPupilY(), time, -1, true, false);
								}
								else
								{
									Anm.play(g, bubik.getIdleFaceAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true,
											false);
								}
							}
						}
					}
				}
			}
		}
	}

	private void drawArmoredBubik(Graphics g, Bubik bubik)
	{

		Anm.play(g, bubik.getIdleAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true, false);

		for (int j = 0; j < armoredBubiksCount; j++)
		{
			if (bubik == armoredBubiks[j])
			{
				// While blinking, the plain face shows for 250 ms of every 500 ms and the armor
				// for the other 250.
				if (armorBlinkStates[j] && time % ARMOR_BLINK_INTERVAL >= ARMOR_BLINK_INTERVAL / 2)
				{
					Anm.play(g, bubik.getIdleFaceAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true, false);
				}
				else
				{
					Anm.play(g, bubik.getArmoredAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true, false);
				}
			}
		}
	}

	/**
	 * Проверяет, попадает ли блок в видимую область карты.
	 * 
	 * @param x
	 *            координата х проверяемого блока.
	 * @param y
	 *            координата у проверяемого блока.
	 * @return принадлежит ли блок отображению на окне игры в данный момент.
	 */
	private boolean isBlockInViewport(final int x, final int y)
	{
		// A block counts as visible if any part within half a block of its centre overlaps the
		// viewport.
		return elemX + x + blockHalfSize >= mapViewportX && elemX + x - blockHalfSize <= mapViewportX + mapViewportWidth && elemY + y
				+ blockHalfSize >= mapViewportY && elemY + y - blockHalfSize <= mapViewportY + mapViewportHeight;
	}

	/**
	 * Рисует разрушение бубиков.
	 * 
	 * @param g
	 *            графический контекст.
	 */
	private void drawBubikDestroying(Graphics g)
	{

		if (bubiksToDestroyCount != 0)
		{
			for (int i = 0; i < bubiksToDestroyCount; i++)
			{
				Bubik bubik = bubiksToDestroy[i];

				// Рисуем анимку разрушения бубика.
				if (bubiksDestroyFaceStartTime != 0)
				{
					// Тело и лицо перед разрушением
					Anm.play(g, bubik.getIdleAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubiksDestroyFaceStartTime,
							false, false);
					Anm.play(g, bubik.getDestroyFaceAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time,
							bubiksDestroyFaceStartTime, false, false);
				}
				else if (bubiksDestroyStartTime != 0)
				{
					// Само разрушение
					Anm.play(g, bubik.getDestroyAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubiksDestroyStartTime,
							false, false);
				}

			}
		}
	}

	/**
	 * Рисует падающих бубиков.
	 * 
	 * @param g
	 *            графический контекст.
	 */
	private void drawFallingBubiks(Graphics g)
	{

		if (fallingBubiksCount != 0)
		{
			for (int i = 0; i < fallingBubiksCount; i++)
			{
				Bubik bubik = fallingBubiks[i];

				if(!bubik.isArmored())
				{
					// Бубик еще летит
					if (bubikFallEndTime == 0)
					{
						// Пролетел больше одного блока
						if (bubik.getY() - bubik.getFallStartY() >= blockSize) {
							Anm.play(g, ID_BUBIK_FALL_TRACK, ANM_BUBIK, false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true, false);
						}
						
						Anm
								.play(g, bubik.getFlyingAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubikFallEndTime, true, false);
						Anm.play(g, bubik.getFlyingFaceAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubikFallEndTime, true, false);
	
					}
					else
					{
						// Only the first falling bubik can show landing on another bubik. The row
						// bound keeps the lookup inside the map.
						if (i == 0	&& bubik.getRow() + 1 < blocksInCol && blocksMap[bubik.getRow() + 1][bubik.getCol()] < 100)
						{
							// Первый из упавших бубиков приземлился на другого бубика
							Anm.play(g, bubik.getFallOnBubikAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubikFallEndTime,
									false, false);
							Anm.play(g, bubik.getFallOnBubikFaceAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubikFallEndTime,
									false, false);
						}
						else
						{
							// Простое приземление
							Anm.play(g, bubik.getSimpleFallAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubikFallEndTime,
									false, false);
							Anm.play(g, bubik.getSimpleFallFaceAnm(), false, elemX + bubik.getX(), elemY + bubik.getY(), time, bubikFallEndTime,
									false, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Рисует соседей упавших бубиков.
	 * 
	 * @param g
	 *            графический контекст.
	 */
	private void drawFallNeighbours(Graphics g)
	{

		Bubik b;
		if (fallNeighbours != null && fallNeighbours.length > 0)
		{
			for (int i = 0; i < fallNeighboursCount; i++)
			{
				b = fallNeighbours[i];

				if (!b.isArmored())
				{

					Anm.play(g, b.getFallNeighbourAnm(), b.isInvertAnm(), elemX + b.getX(), elemY + b.getY(), time, bubikFallEndTime, false,
							false);
					Anm.play(g, b.getFallNeighbourFaceAnm(), b.isInvertAnm(), elemX + b.getX(), elemY + b.getY(), time, bubikFallEndTime, false,
							false);
				}
			}
		}
	}

	/**
	 * Phases are checked in the order appear, idle, consume, disappear. The first nonzero start
	 * time wins, so only one phase is drawn per devourer per frame.
	 */
	private void drawDevourers(Graphics g) {
		for(int i = 0; i < devourersCount; i++) {
			Devourer d = devourers[i];

			if (d.getAppearStartTime() != 0) {
				Anm.play(g, d.getAppearAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getAppearStartTime(), false, false);

			} else if (d.getIdleStartTime() != 0) {
				Anm.play(g, d.getIdleAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getIdleStartTime(), true, false);

			} else if (d.getConsumeStartTime() != 0) {
				Anm.play(g, d.getConsumeAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getConsumeStartTime(), false, false);
				if (devouredBubik != null) {
					// Uses the devourer's consume start time so the eaten bubik's animation stays
					// in step with the devourer's.
					Anm.play(g, devouredBubik.getDevouredAnm(), false, elemX + devouredBubik.getX(), elemY + devouredBubik.getY(), time, d.getConsumeStartTime(), false, false);
				}

			} else if (d.getDisappearStartTime() != 0) {
				Anm.play(g, d.getDisappearAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getDisappearStartTime(), false, false);
			}
		}
	}

	/**
	 * Same phase priority as devourers: appear, idle, hit, disappear.
	 */
	private void drawSmiles(Graphics g) {
		for(int i = 0; i < smilesCount; i++) {
			Smile s = smiles[i];

			if (s.getAppearStartTime() != 0) {
				Anm.play(g, s.getAppearAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getAppearStartTime(), false, false);

			} else if (s.getIdleStartTime() != 0) {
				Anm.play(g, s.getIdleAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getIdleStartTime(), true, false);

			} else if (s.getHitStartTime() != 0) {
				Anm.play(g, s.getHitAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getHitStartTime(), false, false);

			} else if (s.getDisappearStartTime() != 0) {
				Anm.play(g, s.getDisappearAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getDisappearStartTime(), false, false);
			}
		} 

		if (smilePointsTime != 0) {
		}
	}

	/**
	 * Pressed with no release time shows the steady on state, and pressed with a release time
	 * plays the switch-off animation. The unpressed branch mirrors this.
	 */
	private void drawButtons(Graphics g) {
		for(int i = 0; i < buttonsCount; i++) {
			Button b = buttons[i];

			if (b.isPressed()) {
				if (b.getReleaseStartTime() == 0) {
					Anm.play(g, b.getOnAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);
				} else {
					Anm.play(g, b.getSwitchOffAnm(), false, elemX + b.getX(), elemY + b.getY(), time, b.getReleaseStartTime(), false, false);
				}
			} else {
				if (b.getPressStartTime() == 0) {
					Anm.play(g, b.getOffAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);	
				} else {
					Anm.play(g, b.getSwitchOnAnm(), false, elemX + b.getX(), elemY + b.getY(), time, b.getPressStartTime(), false, false);
				}
			}
		} 
	}

	private void drawLasers(Graphics g) {
		for(int i = 0; i < lasersCount; i++) {
			Laser l = lasers[i];

			if (l.isActive()) {
				if (l.getOpenStartTime() != 0) {
					Anm.play(g, l.getOpenAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, l.getOpenStartTime(), false, false);

				} else if (l.getFireStartTime() != 0) { 
					// Рисуем луч и пушку
					drawLaserRay(g, l);
					Anm.play(g, l.getFireAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, l.getFireStartTime(), true, false);

				} else if (l.getCloseStartTime() != 0) {
					Anm.play(g, l.getCloseAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, l.getCloseStartTime(), true, false);
				}
			} else {
				Anm.play(g, l.getIdleAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, -1, true, false);
			}
			
			// Рисуем шкалу лазера
			if (l.isPersistent()) {
				// The clip is limited to the scale rectangle so the fill animation is cropped to
				// the gauge. It is restored right after.
				Rect oldClip = G.getGlobClip();
    			G.setGlobClip(elemX + (l.getScaleX()), elemY + l.getScaleY(), l.getScaleWidth(), l.getScaleHeight());
    			
    			// Рисуем чёрный фон 
    			g.setColor(LASER_SCALE_FILL_COLOR);
    			g.fillRect(elemX + l.getScaleX(), elemY + l.getScaleY(), l.getScaleWidth(), l.getScaleHeight());
    			
    			// Рисуем заполнитель шкалы
    			Anm.play(g, l.getScaleFillAnm(), false, elemX + l.getScaleFillX(), elemY + l.getScaleFillY(), time, -1, false, false);

    			G.setGlobClip(oldClip);
    			
			}
			
			// Показ уничтожения Бубика, в которого упёрся луч
			if ((l.getRayEndBubik() != null) && (l.getBubikDestroyStartTime() != 0)) {
				Bubik b = l.getRayEndBubik();
				Anm.play(g, b.getDestroyAnm(), l.isInvert(), elemX + b.getX(), elemY + b.getY(), time, l.getBubikDestroyStartTime(), false, false);
			}
		}
	}

	/**
	 * Orientation 0 fires left, 1 fires right and 3 fires down. Ray tiles are drawn with particle
	 * blending, and normal blending is restored at the end.
	 */
	private void drawLaserRay(Graphics g, Laser l) {
		int startX = (elemX + l.getFireX()); 
		int startY = (elemY + l.getFireY()); 

		int endX = 0; 
		int endY = 0; 
		int inc = 0;
		
		Rect oldClip = G.getGlobClip();
		g.setParticleBlending();
		if (l.getOrientation() == 0) {
			endX = (elemX + l.getFireX() - l.getRayLength());
			inc = l.getRayTileSize();
			int endingSize = mapGp.rects[ID_HOR_LASER_ENDING_RECT].w/2;
			// The clip spans from half the ending's width past endX up to startX. For example,
			// startX=200, ray length 100 and endingSize 8 give endX=100 and a clip of x 92, width
			// 108.
			G.setGlobClip(endX - endingSize, 0, startX - endX + endingSize, Midlet.height);
		} else if (l.getOrientation() == 1) {
			endX = (elemX + l.getFireX() + l.getRayLength());
			inc = l.getRayTileSize();
			int endingSize = mapGp.rects[ID_HOR_LASER_ENDING_RECT].w/2;
			G.setGlobClip(startX, 0, endX - startX + endingSize, Midlet.height);
		} else if (l.getOrientation() == 3) {
			endY = (elemY + l.getFireY() + l.getRayLength());
			inc = l.getRayTileSize();
			int endingSize = mapGp.rects[ID_VER_LASER_ENDING_RECT].h/2;
			G.setGlobClip(0, startY, Midlet.width, endY - startY + endingSize);
		}
		
		if (l.getRayStartTime() != 0) {
			if (l.getOrientation() == 0) {
				// Runs one tile past endX to leave no gap at the far end. The clip trims the
				// overflow.
				for(int x = startX; x >= endX - inc; x-=inc) {
					Anm.play(g, l.getRayStartAnm(), false, x, startY, time, l.getRayStartTime(), false, false);
				}
			} else if (l.getOrientation() == 1) {
				// The last tile may start at endX and spill past it. The clip, extended by
				// endingSize, crops it.
				for(int x = startX; x <= endX; x+=inc) {
					Anm.play(g, l.getRayStartAnm(), false, x, startY, time, l.getRayStartTime(), false, false);
				}
			} else if (l.getOrientation() == 3) {
				for(int y = startY; y <= endY; y+=inc) {
					Anm.play(g, l.getRayStartAnm(), false, startX, y, time, l.getRayStartTime(), false, false);
				}
			}
		} else if (l.getRayFullStartTime() != 0) {
			if (l.getOrientation() == 0) {
				for(int x = startX; x >= endX - inc; x-=inc) {
					Anm.play(g, l.getRayFullAnm(), false, x, startY, time, l.getRayFullStartTime(), true, false);
				}
				// The ending is mirrored for leftward rays.
				Anm.play(g, l.getRayEndingAnm(), true, endX, startY, time, l.getRayFullStartTime(), true, false);
			} else if (l.getOrientation() == 1) {
				for(int x = startX; x <= endX; x+=inc) {
					Anm.play(g, l.getRayFullAnm(), false, x, startY, time, l.getRayFullStartTime(), true, false);
				}
				Anm.play(g, l.getRayEndingAnm(), false, endX, startY, time, l.getRayFullStartTime(), true, false);
			} else if (l.getOrientation() == 3) {
				for(int y = startY; y <= endY; y+=inc) {
					Anm.play(g, l.getRayFullAnm(), false, startX, y, time, l.getRayFullStartTime(), true, false);
				}
				Anm.play(g, l.getRayEndingAnm(), false, startX, endY, time, l.getRayFullStartTime(), true, false);
			}
			
			// The clip is restored before the wave animations so they are not cut to the ray's
			// band.
			G.setGlobClip(oldClip);

			if (l.getRayEndBubik() != null) {
				Bubik b = l.getRayEndBubik();
				Anm.play(g, l.getRayWaveAnm(), false, b.getX() + elemX, b.getY() + elemY, time, l.getRayFullStartTime(), false, false);
			}
			Door d = l.getRayEndDoor();
			if ((d != null) && (d.getBlocksDisappearStartTime() != 0)) {
				Anm.play(g, l.getRayWaveAnm(), false, d.getX() + elemX, d.getY() + elemY, time, d.getBlocksDisappearStartTime(), false, false);
			}

		} else if (l.getRayFinishTime() != 0) {
			if (l.getOrientation() == 0) {
				for(int x = startX; x >= endX - inc; x-=inc) {
					Anm.play(g, l.getRayFinishAnm(), false, x, startY, time, l.getRayFinishTime(), false, false);
				}
			} else if (l.getOrientation() == 1) {
				for(int x = startX; x <= endX; x+=inc) {
					Anm.play(g, l.getRayFinishAnm(), false, x, startY, time, l.getRayFinishTime(), false, false);
				}
			} else if (l.getOrientation() == 3) {
				for(int y = startY; y <= endY; y+=inc) {
					Anm.play(g, l.getRayFinishAnm(), false, startX, y, time, l.getRayFinishTime(), false, false);
				}
			}
		}
		
		g.setNormalBlending();
		G.setGlobClip(oldClip);
	}

	/**
	 * The rope is drawn first so the slider, claw and grabbed bubik cover it.
	 */
	private void drawCranes(Graphics g) {
		for(int i = 0; i < cranesCount; i++) {
			Crane c = cranes[i];

			// Рисуем трос
			Rect oldClip = G.getGlobClip();
			// Clips the rope to its start..end band so the last tile does not hang below the end.
			// For example, start 10, end 50 and height 16 give tiles at 10, 26 and 42, and the
			// tile at 42 is cut at 50.
			G.setGlobClip(0, elemY + c.getRopeStartY(), Midlet.width, c.getRopeEndY() - c.getRopeStartY());
			for(int y = c.getRopeStartY(); y <= c.getRopeEndY(); y+=c.getRopeHeight()) {
				Anm.play(g, c.getRopeAnm(), false, elemX + c.getMoveX(), y + elemY, time, -1, true, false);
			}
			G.setGlobClip(oldClip);


			if (c.isActive()) {
				// Рисуем рельсы
				if (c.getOrientation() == 0) { // *-(O) 
					// Rails run leftward from one block beside the crane down to railsEndX, drawn
					// mirrored. The end cap goes on top afterwards.
					for(int x = c.getX() - blockSize; x >= c.getRailsEndX(); x-=blockSize) {
						// Rails animate only while the crane moves along them.
						if ((c.getMoveOnRailsForwardStartTime() == 0) && (c.getMoveOnRailsBackwardStartTime() == 0)) {
							Anm.play(g, c.getRailIdleAnm(), true, x + elemX, elemY + c.getY(), time, -1, true, false);
						} else {
							Anm.play(g, c.getRailMoveAnm(), true, x + elemX, elemY + c.getY(), time, -1, true, false);
						}
					}
					Anm.play(g, c.getRailEndAnm(), true, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);

				} else if (c.getOrientation() == 1) { // (O)-* 
					for(int x = c.getX() + blockSize; x <= c.getRailsEndX(); x+=blockSize) {
						if ((c.getMoveOnRailsForwardStartTime() == 0) && (c.getMoveOnRailsBackwardStartTime() == 0)) {
							Anm.play(g, c.getRailIdleAnm(), false, x + elemX, elemY + c.getY(), time, -1, true, false);
						} else {
							Anm.play(g, c.getRailMoveAnm(), false, x + elemX, elemY + c.getY(), time, -1, true, false);
						}	
					}
					Anm.play(g, c.getRailEndAnm(), false, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);
				}

				// Рисуем суппорт
				if ((c.getMoveDownStartTime() == 0) && (c.getMoveUpStartTime() == 0) && 
					(c.getMoveOnRailsForwardStartTime() == 0) && (c.getMoveOnRailsBackwardStartTime() == 0)) {
					Anm.play(g, c.getSliderIdleAnm(), c.isInvert(), elemX + c.getX(), elemY + c.getY(), time, -1, true, false);

				} else {
					Anm.play(g, c.getSliderWorkingAnm(), c.isInvert(), elemX + c.getX(), elemY + c.getY(), time, -1, true, false);	
				}

				// Рисуем крюк
				if (c.getGrabStartTime() != 0) {
					Anm.play(g, c.getClawGrabAnm(), false, elemX + c.getMoveX(), elemY + c.getMoveY(), time, c.getGrabStartTime(), false, false);
				} else if (c.getGrabbedBubik() != null) {
					Anm.play(g, c.getClawHoldAnm(), false, elemX + c.getMoveX(), elemY + c.getMoveY(), time, -1, true, false);
				} else {
					Anm.play(g, c.getClawIdleAnm(), false, elemX + c.getMoveX(), elemY + c.getMoveY(), time, -1, true, false);
				}

				// Рисуем Бубика на крюке
				if (c.getGrabbedBubik() != null) {
					Bubik b = c.getGrabbedBubik();
					if (b.isArmored()) {
						// Armored bubiks have their own drawing routine. Other bubiks are drawn as
						// a body with a face layered on top.
						drawArmoredBubik(g, b);
					} else {
						Anm.play(g, b.getIdleAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);
						Anm.play(g, b.getIdleFaceAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);
					}
				}

			} else {
				// Рисуем рельсы
				if (c.getOrientation() == 0) { // *-(O) 
					for(int x = c.getX() - blockSize; x >= c.getRailsEndX(); x-=blockSize) {
						Anm.play(g, c.getRailIdleAnm(), true, x + elemX, elemY + c.getY(), time, -1, true, false);
					}
					Anm.play(g, c.getRailEndAnm(), true, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);
				}
				if (c.getOrientation() == 1) { // (O)-* 
					for(int x = c.getX() + blockSize; x <= c.getRailsEndX(); x+=blockSize) {
						Anm.play(g, c.getRailIdleAnm(), false, x + elemX, elemY + c.getY(), time, -1, true, false);	
					}
					Anm.play(g, c.getRailEndAnm(), false, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);
				}
				// Рисуем суппорт с крюком
				Anm.play(g, c.getSliderIdleAnm(), c.isInvert(), elemX + c.getX(), elemY + c.getY(), time, -1, true, false);
				// An inactive crane's claw is drawn at the slider's x rather than getMoveX.
				Anm.play(g, c.getClawIdleAnm(), false, elemX + c.getX(), elemY + c.getMoveY(), time, -1, true, false);
			}
		}
	}

	/*========== private methods ==========*/
	
	private void drawSoftkeys(Graphics g)
	{
		// Softkey codes 1 to 4 pick a sprite. Any other value, including 0, draws nothing on that
		// side.
		switch (leftSoftkey)
		{
			case 1:
				G.drawSprite(g, interfaceGp, 12, false, leftSoftkeyX, softkeysY);
				break;
			case 2:
				G.drawSprite(g, interfaceGp, 13, false, leftSoftkeyX, softkeysY);
				break;
			case 3:
				G.drawSprite(g, interfaceGp, 12, false, leftSoftkeyX, softkeysY);
				break;
			case 4:
				G.drawSprite(g, interfaceGp, 11, false, leftSoftkeyX, softkeysY);
				break;
			default:
				break;
		}
		switch (rightSoftkey)
		{
			case 1:
				G.drawSprite(g, interfaceGp, 12, false, rightSoftkeyX, softkeysY);
				break;
			case 2:
				G.drawSprite(g, interfaceGp, 13, false, rightSoftkeyX, softkeysY);
				break;
			case 3:
				G.drawSprite(g, interfaceGp, 12, false, rightSoftkeyX, softkeysY);
				break;
			case 4:
				G.drawSprite(g, interfaceGp, 11, false, rightSoftkeyX, softkeysY);
				break;
			default:
				break;
		}
	}
	
	private void drawMagnets(Graphics g)
	{
		Magnet m = null;
		Anm a = null;
		
		// For each active magnet only one phase animation is played. The checks run in order:
		// turn-on, pull-up, catch, hold, release. Reordering them changes which phase wins when
		// several start times are non-zero.
		for (int i = 0; i < magnetsCount; i++)
		{
			m = magnets[i];
			if (m.isActive())
			{
				if (m.getTurnOnStartTime() != 0)
				{
					a = m.getTurnOnAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getTurnOnStartTime(), false, false);
				}
				else if (m.getPullUpStartTime() != 0)
				{
					a = m.getPullUpAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getPullUpStartTime(), true, false);
				}
				else if (m.getCatchStartTime() != 0 && m.getHoldStartTime() == 0)
				{
					a = m.getCatchAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getCatchStartTime(), false, false);
				}
				else if (m.getHoldStartTime() != 0)
				{
					a = m.getHoldAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getHoldStartTime(), true, false);
					// The second hold layer is drawn with particle blending. Normal blending is
					// restored right after, so later sprites in this frame are not blended.
					g.setParticleBlending();
					a = m.getHoldAnm2();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getHoldStartTime(), true, false);
					g.setNormalBlending();
				}
				else if (m.getReleaseStartTime() != 0)
				{
					a = m.getReleaseAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getReleaseStartTime(), false, false);
				}
				
				// The pulled-up bubik is drawn after the magnet animation so it appears on top of
				// it.
				if (m.getPulledUpBubik() != null)
					drawPulledUpBubik(g, m, m.getPulledUpBubik());
			}
			else
			{
				a = m.getIdleAnm();
				// An idle animation plays with start time -1 and looping on, so it does not depend
				// on any phase time.
				Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, -1L, true, false);
			}
			
		}
	}
	
	private void drawPulledUpBubik(Graphics g, Magnet m, Bubik b)
	{
		Anm a = null;
		if (m.getPullUpStartTime() != 0)
		{
			a = b.getFlyingAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getPullUpStartTime(), true, false); 
			a = b.getFlyingFaceAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getPullUpStartTime(), true, false);
		}
		else if ( (m.getCatchStartTime() != 0 || m.getHoldStartTime() != 0) && !b.inCommonDraw())
		{
			a = b.getSimpleFallAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getCatchStartTime(), false, false);
			a = b.getSimpleFallFaceAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getCatchStartTime(), false, false);
		}
	}
	
	private void drawDoors(Graphics g)
	{
		int blockY = 0;
		int blocksCount = 0;
		Door d = null;
		Anm a = null;
		
		for (int i = 0; i < doorsCount; i++)
		{
			d = doors[i];
			
			if (d.isClosed())
			{
				if (d.getClosingStartTime() != 0)
				{
					a = d.getCloseStartAnm();
					Anm.play(g, a, false, elemX + d.getX(), elemY + d.getY(), time, d.getClosingStartTime(), false, false); 
				}
				else
				{
					a = d.getClosedIdleAnm();
					Anm.play(g, a, false, elemX + d.getX(), elemY + d.getY(), time, -1L, true, false); 
				}
				
				// a closed door holds up to 5 blocks
				blockY = d.getBlocksStartY() + elemY;
				blocksCount = d.getBlocksCount();
				for (int j = 0; j < DOOR_MAX_BLOCKS; j++)
				{
					if (j < blocksCount)
					{
						a = d.getBlockIdleAnm();
						Anm.play(g, a, false, elemX + d.getX(), blockY, time, -1L, true, false);
					}
					else
					{
						// Empty slots show a fixed appear frame (time 150 from start 0), but only
						// once the close animation has run longer than its duration.
						if (time - d.getClosingStartTime() > d.getCloseStartAnm().getDur())
						{
							a = d.getBlockAppearAnm();
							Anm.play(g, a, false, elemX + d.getX(), blockY, 150L, 0L, true, false);
						}
					}
					blockY -= d.getBlockYOffset();
				}
				if (blocksCount < DOOR_MAX_BLOCKS)
				{
					// This is the slot just above the existing blocks, where the next block
					// appears or the top one disappears. For example, startY 200, offset 20 and 2
					// blocks give 200 - 40 = 160, before elemY is added.
					blockY = d.getBlocksStartY() - d.getBlockYOffset() * blocksCount + elemY;
					
					if (d.getBlocksAppearStartTime() != 0)
					{
						a = d.getBlockAppearAnm();
						Anm.play(g, a, false, elemX + d.getX(), blockY, time, d.getLastBlockTime(), false, false);
					}
					if (d.getBlocksDisappearStartTime() != 0)
					{
						a = d.getBlockDisappearAnm();
						Anm.play(g, a, false, elemX + d.getX(), blockY, time, d.getLastBlockTime(), false, false);
					}
				}
			}
			else
			{
				a = d.getOpenedIdleAnm();
				Anm.play(g, a, false, elemX + d.getX(), elemY + d.getY(), time, -1L, true, false);
			}
		}
	}
	
	private void drawCursor(Graphics g)
	{
		// The cursor is hidden while another part has focus or while bubiks are waiting to be
		// destroyed.
		if (focus == 0 && bubiksToDestroyCount == 0)
		{
			Anm a = null;
			if (freemovingBubik != null)
			{
				// blinking bubik under the cursor
				if (time % FREEMOVING_BUBIK_BLINK_INTERVAL < FREEMOVING_BUBIK_BLINK_INTERVAL / 2)
				{
					a = freemovingBubik.getIdleAnm();
					Anm.play(g, a, false, cursorX, cursorY, time, -1L, true, false);
					a = freemovingBubik.getIdleFaceAnm();
					Anm.play(g, a, false, cursorX, cursorY, time, -1L, true, false);
				}
				Anm.play(g, ID_CURSOR_NAV, ANM_MAP, false, cursorX, cursorY, time, -1L, true, false);
			}
			else
			{
				if (selectedBubik == null)
				{
					if (bubikUnderCursor)
					{
						Anm.play(g, ID_CURSOR_OVER_BUBIK, ANM_MAP, false, cursorX, cursorY, time, -1L, true, false);
					}
					else
					{
						Anm.play(g, ID_CURSOR_NAV, ANM_MAP, false, cursorX, cursorY, time, -1L, true, false);
					}
				}
				else
				{
					// Arrows around the selected bubik are hidden while any bubik is falling or
					// while it moves in direction 1 or 2.
					if (!(fallingBubiksCount != 0 || (selectedBubik != null && (bubikMoveDir == MOVE_LEFT || bubikMoveDir == MOVE_RIGHT))))
					{
						int x = selectedBubik.getX() + elemX;
						int y = selectedBubik.getY() + elemY;
						Anm.play(g, ID_CURSOR_SELECTED, ANM_MAP, false, x, y, time, -1L, true, false);
						
						if (bubikCanMoveLeft)
						{
							// The left arrow is the same "cursorR" animation mirrored (flag true).
							Anm.play(g, ID_CURSOR_RIGHT, ANM_MAP, true, x, y, time, -1L, true, false);
						}
						if (bubikCanMoveRight)
						{
							Anm.play(g, ID_CURSOR_RIGHT, ANM_MAP, false, x, y, time, -1L, true, false);
						}
					}
				}
				if (cursorSpecialHitTime != 0)
				{
				}
			}
		}
	}
	
	private void drawInterface(Graphics g)
	{
		// top border
		G.drawSprite(g, interfaceGp, 99, false, 0, 0);
		// When the border sprite is narrower than the screen, a second sprite is drawn from its
		// right edge.
		if (interfaceGp.rects[99].w < Midlet.width)
		{
			G.drawSprite(g, interfaceGp, 128, false, interfaceGp.rects[99].w, 0);
		}
		int bottomHeight = interfaceGp.rects[100].h;

		// bottom border
		G.drawSprite(g, interfaceGp, 100, false, 0, Midlet.height - bottomHeight);
		if (interfaceGp.rects[100].w < Midlet.width)
		{
			
			G.drawSprite(g, interfaceGp, 129, false, interfaceGp.rects[100].w, Midlet.height - bottomHeight);
		}
		
		// minimap
		drawMiniMap(g);
		
		// powerup background
		G.drawSprite(g, interfaceGp, 101, false, 0, Midlet.height - interfaceGp.rects[101].h);
		int frameX = interfaceGp.rects[101].w;
		// Frame sprites are indexed 102 + i, so the interface sheet needs one rect per powerup
		// cell.
		for (int i = 0; i < powerupCells.length; i++)
		{
			int frameW = interfaceGp.rects[102 + i].w;
			int frameH = interfaceGp.rects[102 + i].h;
			int frameY = Midlet.height - frameH;
			
			// dim the powerups other than the activated one
			float alpha = g.getAlpha();
			if (activatedPowerup != -1 && i != activatedPowerup)
			{
				g.setAlpha(0.3f);
			}
			
			// powerup frame
			G.drawSprite(g, interfaceGp, 102 + i, false, frameX, frameY);
			
			if (powerupCells[i] != null)
			{
				// powerup sprites
				int[] rects = powerupCells[i].getDrawRects();
				for (int j = 0; j < rects.length; j++)
				{
					// A zero rect index means the slot is empty and is skipped.
					if (rects[j] != 0)
					{
						// The sprite is centred in the frame and then shifted by 6 px. For
						// example, a 40 px frame and a 20 px sprite give an offset of 10, so the
						// sprite is drawn at frameX + 16.
						int yOffset = (frameH - interfaceGp.rects[rects[j]].h) / 2;
						int xOffset = (frameW - interfaceGp.rects[rects[j]].w) / 2;
						
						G.drawSprite(g, interfaceGp, rects[j], false, frameX + xOffset + 6, frameY + yOffset + 6);
					}
				}
				
				// powerup count
				if (powerupCells[i].getCount() > 1)
				{
					G.drawString(g, frameX + 6 - powerupCountXOffset + frameW - Font.getCharWidth('0', hudFont, true) * 3 / 2, Midlet.height - hudFont.getHeight() * 3 / 2, powerupCells[i].getDrawCount(), hudFont);
				}
			}
			
			// reset
			g.setAlpha(alpha);
			
			// next x
			frameX += interfaceGp.rects[102 + i].w;
		}
		
		// level label
		G.drawString(g, levelLabelX + 4, levelLabelY, levelLabel, hudFont);
		
		// points
		G.drawString(g, pointsX, pointsY, drawPoints, smallFont);
		
		// time played
		G.drawChars(g, timePlayedLabelX, timePlayedLabelY, timePlayedLabel, hudFont);
	}

	private void drawUsedPowerups(Graphics g)
	{
		Anm a = null;
		
		// paintingBubik must be set whenever repaintStartTime is non-zero.
		if (repaintStartTime != 0)
		{
			a = paintingBubik.getPaintingAnm(activatedPowerupType); 
			Anm.play(g, a, false, elemX + paintingBubik.getX(), elemY + paintingBubik.getY(), time, repaintStartTime, true, false);
			
			a = paintingBubik.getPaintingFaceAnm(activatedPowerupType); 
			Anm.play(g, a, false, elemX + paintingBubik.getX(), elemY + paintingBubik.getY(), time, repaintStartTime, true, false);
		}
	}

	private void drawMiniMap(Graphics g)
	{
		g.setColor(MINI_MAP_BG_COLOR);
		g.fillRect(miniMapBorderX, miniMapBorderY, miniMapBorderWidth, miniMapBorderHeight);
		
		drawBlocksMiniMap(g);
		
		g.setColor(MINI_MAP_FRAME_COLOR);
		int i = 0;
		int x = 0;
		int y = 0;
		for (i = 0; i < elementsCount; i++)
		{
			// Each minimap cell takes blockSize + 1 px, so cells are separated by a 1 px gap, plus
			// a 1 px margin. With blockSize 3 and column 4, x = miniMapX + 4*4 + 1 = miniMapX +
			// 17.
			x = miniMapX + elements[i].getCol() * (miniMapBlockSize + 1) + 1;
			y = miniMapY + elements[i].getRow() * (miniMapBlockSize + 1) + 1;
			
			// Elements are filled after the blocks, so they cover block cells at the same
			// position.
			g.setColor(elements[i].getMiniMapColor());
			g.fillRect(x, y, miniMapBlockSize, miniMapBlockSize);
		}
	}
	
	private void drawBlocksMiniMap(Graphics g)
	{
		g.setColor(MINI_MAP_BG_COLOR);
		g.fillRect(miniMapX, miniMapY, miniMapWidth, miniMapHeight);
		
		g.setColor(MINI_MAP_BLOCK_COLOR);
		
		int x = miniMapX + 1;
		int y = miniMapY + 1;
		// blocksMap is indexed [row][column]. There are blocksInCol rows and blocksInRow columns.
		for (int i = 0; i < blocksInCol; i++)
		{
			x = miniMapX + 1;
			for (int j = 0; j < blocksInRow; j++)
			{
				// basic block
				if (blocksMap[i][j] == BLOCK_BASIC)
				{ g.fillRect(x, y, miniMapBlockSize, miniMapBlockSize);
				}
				
				x += miniMapBlockSize + 1;
			}
			y += miniMapBlockSize + 1;
		}
	}
	
	private void drawBlocksMap(Graphics g)
	{
		
	}
	
	private class PowerupCell
	{
		private int type = 0;
		private int count = 0;
		private int[] drawRects = null;
		private String drawCount = null;
		
		/**
		 * A new cell holds one powerup. drawRects[1] of 0 means a single sprite (types 7 and 8).
		 * An unknown type leaves both entries 0, so nothing is drawn inside the frame.
		 */
		PowerupCell(int type)
		{
			this.type = type;
			count = 1;
			drawCount = String.valueOf(count);
			drawRects = new int[2];
			
			switch (type)
			{
				case 0:
					drawRects[0] = 80;
					drawRects[1] = 79;
					break;
				case 1:
					drawRects[0] = 80;
					drawRects[1] = 84;
					break;
				case 2:
					drawRects[0] = 80;
					drawRects[1] = 85;
					break;
				case 3:
					drawRects[0] = 80;
					drawRects[1] = 81;
					break;
				case 4:
					drawRects[0] = 80;
					drawRects[1] = 82;
					break;
				case 5:
					drawRects[0] = 80;
					drawRects[1] = 83;
					break;
				case 6:
					drawRects[0] = 80;
					drawRects[1] = 80;
					break;
				case 7:
					drawRects[0] = 87;
					drawRects[1] = 0;
					break;
				case 8:
					drawRects[0] = 95;
					drawRects[1] = 0;
					break;
				default:
					break;
			}
		}
		
		public int getType()
		{
			return type;
		}
		
		public void add()
		{
			count++;
			// At a count of 1 the text is a blank. drawInterface shows the text only when the
			// count is above 1.
			if (count == 1)
			{
				drawCount = " ";
			}
			else
			{
				drawCount = String.valueOf(count);
			}
		}
		
		public void remove()
		{
			count--;
			if (count == 1)
			{
				drawCount = " ";
			}
			else
			{
				drawCount = String.valueOf(count);
			}
		}
		
		public int getCount()
		{
			return count;
		}
		
		public String getDrawCount()
		{
			return drawCount;
		}
		
		/**
		 * This does not refresh drawCount. The text changes only through add and remove.
		 */
		public void setCount(int value)
		{
			count = value;
		}
		
		public int[] getDrawRects()
		{
			return drawRects;
		}
	}
	
	private class WavePart
	{
		private int x = 0;
		private int y = 0;
		
		private int startTime = 0;
		
		private Anm anm = null;
		
		private boolean drawing = false;
		
		public WavePart(int x, int y, int time, Anm a)
		{
			this.x = x;
			this.y = y;
			startTime = time;
			anm = a;
		}
		
		public int getX()
		{
			return x;
		}
		
		public void setX(int value)
		{
			x = value;
		}
		
		public int getY()
		{
			return y;
		}
		
		public void setY(int value)
		{
			y = value;
		}
		
		public int getStartTime()
		{
			return startTime;
		}
		
		public void setStartTime(int value)
		{
			startTime = value;
		}
		
		public Anm getAnm()
		{
			return anm;
		}
		
		public boolean isDrawing()
		{
			return drawing;
		}
		
		public void setDrawing(boolean value)
		{
			drawing = value;
		}
	}
	
	private class Devourer extends Element
	{
		private int appearStartTime = 0;
		private int idleStartTime = 0;
		private int consumeStartTime = 0;
		private int disappearStartTime = 0;
		
		private Anm appearAnm = null;
		private Anm idleAnm = null;
		private Anm consumeAnm = null;
		private Anm disappearAnm = null;
		
		/**
		 * All four animations come from "map.anm3" and are looked up once per instance.
		 */
		public Devourer(int size, int rowI, int colI)
		{
			super(size, rowI, colI);
			
			appearAnm = Anm.get(ANM_MAP, ID_DEVOURER_APPEAR);
			idleAnm = Anm.get(ANM_MAP, ID_DEVOURER_IDLE);
			consumeAnm = Anm.get(ANM_MAP, ID_DEVOURER_CONSUME);
			disappearAnm = Anm.get(ANM_MAP, ID_DEVOURER_DISAPPEAR);
		}
		
		public int getAppearStartTime()
		{
			return appearStartTime;
		}
		
		public void setAppearStartTime(int time)
		{
			appearStartTime = time;
		}
		
		public int getIdleStartTime()
		{
			return idleStartTime;
		}
		
		public void setIdleStartTime(int time)
		{
			idleStartTime = time;
		}
		
		public int getConsumeStartTime()
		{
			return consumeStartTime;
		}
		
		public void setConsumeStartTime(int time)
		{
			consumeStartTime = time;
		}
		
		public int getDisappearStartTime()
		{
			return disappearStartTime;
		}
		
		public void setDisappearStartTime(int time)
		{
			disappearStartTime = time;
		}
		
		public Anm getAppearAnm()
		{
			return appearAnm;
		}
		
		public Anm getIdleAnm()
		{
			return idleAnm;
		}
		
		public Anm getConsumeAnm()
		{
			return consumeAnm;
		}
		
		public Anm getDisappearAnm()
		{
			return disappearAnm;
		}
	}
	
	private class Smile extends Element
	{
		private int appearStartTime = 0;
		private int idleStartTime = 0;
		private int hitStartTime = 0;
		private int disappearStartTime = 0;
		
		private Anm appearAnm = null;
		private Anm idleAnm = null;
		private Anm hitAnm = null;
		private Anm disappearAnm = null;
		
		/**
		 * All four animations come from "map.anm3" and are looked up once per instance.
		 */
		public Smile(int size, int rowI, int colI)
		{
			super(size, rowI, colI);
			
			appearAnm = Anm.get(ANM_MAP, ID_SMILE_APPEAR);
			idleAnm = Anm.get(ANM_MAP, ID_SMILE_IDLE);
			hitAnm = Anm.get(ANM_MAP, ID_SMILE_HIT);
			disappearAnm = Anm.get(ANM_MAP, ID_SMILE_DISAPPEAR);
		}
		
		public int getAppearStartTime()
		{
			return appearStartTime;
		}
		
		public void setAppearStartTime(int time)
		{
			appearStartTime = time;
		}
		
		public int getIdleStartTime()
		{
			return idleStartTime;
		}
		
		public void setIdleStartTime(int time)
		{
			idleStartTime = time;
		}
		
		public int getHitStartTime()
		{
			return hitStartTime;
		}
		
		public void setHitStartTime(int time)
		{
			hitStartTime = time;
		}
		
		public int getDisappearStartTime()
		{
			return disappearStartTime;
		}
		
		public void setDisappearStartTime(int time)
		{
			disappearStartTime = time;
		}
		
		public Anm getAppearAnm()
		{
			return appearAnm;
		}
		
		public Anm getIdleAnm()
		{
			return idleAnm;
		}
		
		public Anm getHitAnm()
		{
			return hitAnm;
		}
		
		public Anm getDisappearAnm()
		{
			return disappearAnm;
		}
	}
	
	public static int getElemX()
	{
		return elemX;
	}
	
	public static int getElemY()
	{
		return elemY;
	}

	/**
	 * Magnet element. It holds animations, a pulled-up Bubik and the start time of each phase.
	 * Nothing in this class advances a phase; the caller sets the times and the state.
	 */
	private class Magnet extends Element {
		private boolean active = false;
		private int turnOnStartTime = 0;
		private int pullUpStartTime = 0;
		private int catchStartTime = 0;
		private int holdStartTime = 0;
		private int releaseStartTime = 0;
		private Anm idleAnm = null;
		private Anm turnOnAnm = null;
		private Anm turnOnAnm2 = null;
		private Anm pullUpAnm = null;
		private Anm catchAnm = null;
		private Anm holdAnm = null;
		private Anm holdAnm2 = null;
		private Anm releaseAnm = null;
		private Bubik pulledUpBubik = null;

		private int sparkles1X = 0;
		private int sparkles1Y = 0;
		private int sparkles2X = 0;
		private int sparkles2Y = 0;

		public Magnet(int size, int row, int col) {
			super(size, row, col);

			idleAnm = Anm.get(ANM_MAP, ID_MAGNET_IDLE);
			turnOnAnm = Anm.get(ANM_MAP, ID_MAGNET_TURN_ON);
			turnOnAnm2 = Anm.get(ANM_MAP, ID_MAGNET_TURN_ON2);
			pullUpAnm = Anm.get(ANM_MAP, ID_MAGNET_PULL_UP);
			catchAnm = Anm.get(ANM_MAP, ID_MAGNET_CATCH_BUBIK);
			holdAnm = Anm.get(ANM_MAP, ID_MAGNET_HOLD_BUBIK);
			holdAnm2 = Anm.get(ANM_MAP, ID_MAGNET_HOLD_BUBIK2);
			releaseAnm = Anm.get(ANM_MAP, ID_MAGNET_RELEASE_BUBIK);

			// Sparkle points are kept relative to the idle animation. The getters add x/y on every
			// call, so they follow the element if it moves.
			sparkles1X = Anm.getLocatorX(idleAnm, ID_MAGNET_SPARKLES_LOC1);
			sparkles1Y = Anm.getLocatorY(idleAnm, ID_MAGNET_SPARKLES_LOC1);
			sparkles2X = Anm.getLocatorX(idleAnm, ID_MAGNET_SPARKLES_LOC2);
			sparkles2Y = Anm.getLocatorY(idleAnm, ID_MAGNET_SPARKLES_LOC2);
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public int getTurnOnStartTime() {
			return turnOnStartTime;
		}

		public void setTurnOnStartTime(int turnOnStartTime) {
			this.turnOnStartTime = turnOnStartTime;
		}

		public int getPullUpStartTime() {
			return pullUpStartTime;
		}

		public void setPullUpStartTime(int pullUpStartTime) {
			this.pullUpStartTime = pullUpStartTime;
		}

		public int getCatchStartTime() {
			return catchStartTime;
		}

		public void setCatchStartTime(int catchStartTime) {
			this.catchStartTime = catchStartTime;
		}

		public int getHoldStartTime() {
			return holdStartTime;
		}

		public void setHoldStartTime(int holdStartTime) {
			this.holdStartTime = holdStartTime;
		}

		public int getReleaseStartTime() {
			return releaseStartTime;
		}

		public void setReleaseStartTime(int releaseStartTime) {
			this.releaseStartTime = releaseStartTime;
		}

		public Anm getIdleAnm() {
			return idleAnm;
		}

		public Anm getTurnOnAnm() {
			return turnOnAnm;
		}

		public Anm getPullUpAnm() {
			return pullUpAnm;
		}

		public Anm getCatchAnm() {
			return catchAnm;
		}

		public Anm getHoldAnm() {
			return holdAnm;
		}

		public Anm getHoldAnm2() {
			return holdAnm2;
		}

		public Anm getReleaseAnm() {
			return releaseAnm;
		}

		public Bubik getPulledUpBubik() {
			return pulledUpBubik;
		}

		public void setPulledUpBubik(Bubik pulledUpBubik) {
			this.pulledUpBubik = pulledUpBubik;
		}

		/**
		 * This returns an absolute position, computed fresh from x on each call.
		 */
		public int getSparkles1X() {
			return x + sparkles1X;
		}

		public int getSparkles1Y() {
			return y + sparkles1Y;
		}

		public int getSparkles2X() {
			return x + sparkles2X;
		}

		public int getSparkles2Y() {
			return y + sparkles2Y;
		}
	}

	/**
	 * Door element. It holds open/closed state, its default, a block count with its limit, and
	 * start times for closing and for blocks appearing and disappearing. Block positions come from
	 * the closed-idle animation's "L1" and "L2" locators.
	 */
	private class Door extends Element {
		private boolean closed = false;
		private boolean closedByDefault = false;
		private int blocksCount = 0;
		private int blockAddRemoveLimit = 0;
		private int closingStartTime = 0;
		private int blocksAppearStartTime = 0;
		private int blocksDisappearStartTime = 0;
		private int lastBlockTime = 0;
		private Anm closedIdleAnm = null;
		private Anm closeStartAnm = null;
		private Anm openedIdleAnm = null;
		private Anm blockIdleAnm = null;
		private Anm blockAppearAnm = null;
		private Anm blockDisappearAnm = null;

		private int blocksStartY = 0;
		private int blockYOffset = 0;

		public Door(int size, int row, int col, boolean closedByDefault) {
			super(size, row, col);
			this.closedByDefault = closedByDefault;
			closedIdleAnm = Anm.get(ANM_MAP, ID_DOOR_CLOSED_IDLE);
			closeStartAnm = Anm.get(ANM_MAP, ID_DOOR_CLOSE_START);
			openedIdleAnm = Anm.get(ANM_MAP, ID_DOOR_OPENED_IDLE);
			blockIdleAnm = Anm.get(ANM_MAP, ID_DOOR_BLOCK_IDLE);
			blockAppearAnm = Anm.get(ANM_MAP, ID_DOOR_BLOCK_APPEAR);
			blockDisappearAnm = Anm.get(ANM_MAP, ID_DOOR_BLOCK_DISAPPEAR);

			blocksStartY = Anm.getLocatorY(closedIdleAnm, ID_DOOR_BLOCKS_START_LOC);
			// This must run before y is added to blocksStartY. The offset is the gap between the
			// two local locators, for example L1 at 40 and L2 at 25 gives 15. With y added first,
			// the offset would be off by y.
			blockYOffset = blocksStartY - Anm.getLocatorY(closedIdleAnm, ID_DOOR_BLOCKS_OFFSET_LOC);
			// blocksStartY is stored as an absolute position using y as it is now. Unlike the
			// magnet's sparkle points, it does not follow later changes to y.
			blocksStartY += y;
		}

		public boolean isClosed() {
			return closed;
		}

		public boolean isClosedByDefault() {
			return closedByDefault;
		}

		public void setClosed(boolean closed) {
			this.closed = closed;
		}

		public int getBlocksCount() {
			return blocksCount;
		}

		public void setBlocksCount(int blocksCount) {
			this.blocksCount = blocksCount;
		}

		public int getBlockAddRemoveLimit() {
			return blockAddRemoveLimit;
		}

		public void setBlockAddRemoveLimit(int blockAddRemoveLimit) {
			this.blockAddRemoveLimit = blockAddRemoveLimit;
		}

		public int getClosingStartTime() {
			return closingStartTime;
		}

		public void setClosingStartTime(int closingStartTime) {
			this.closingStartTime = closingStartTime;
		}

		public int getBlocksAppearStartTime() {
			return blocksAppearStartTime;
		}

		public void setBlocksAppearStartTime(int blocksAppearStartTime) {
			this.blocksAppearStartTime = blocksAppearStartTime;
		}

		public int getBlocksDisappearStartTime() {
			return blocksDisappearStartTime;
		}

		public void setBlocksDisappearStartTime(int blocksDisappearStartTime) {
			this.blocksDisappearStartTime = blocksDisappearStartTime;
		}

		public int getLastBlockTime() {
			return lastBlockTime;
		}

		public void setLastBlockTime(int lastBlockTime) {
			this.lastBlockTime = lastBlockTime;
		}

		public Anm getClosedIdleAnm() {
			return closedIdleAnm;
		}

		public Anm getCloseStartAnm() {
			return closeStartAnm;
		}

		public Anm getOpenedIdleAnm() {
			return openedIdleAnm;
		}

		public Anm getBlockIdleAnm() {
			return blockIdleAnm;
		}

		public Anm getBlockAppearAnm() {
			return blockAppearAnm;
		}

		public Anm getBlockDisappearAnm() {
			return blockDisappearAnm;
		}

		public int getBlocksStartY() {
			return blocksStartY;
		}

		public int getBlockYOffset() {
			return blockYOffset;
		}
	}

	/**
	 * Crane element. It holds the claw position (moveX/moveY), the rope geometry, rail bounds, the
	 * grabbed Bubik and a start time for each phase of its motion.
	 */
	private class Crane extends Element {
		private boolean active = false;
		private int orientation = 0;
		private int clawOffsetY = 0;
		private int railsEndX = 0;
		private int moveDownStartTime = 0;
		private int grabStartTime = 0;
		private int moveUpStartTime = 0;
		private int moveOnRailsForwardStartTime = 0;
		private int moveOnRailsBackwardStartTime = 0;
		private int moveStartTime = 0;
		private int moveStartX = 0;
		private int moveStartY = 0;
		private int moveX = 0;
		private int moveY = 0;
		private int idleY = 0;
		private int moveDownEndY = 0;
		private int ropeHeight = 0;
		private int ropeSliderOffsetY = 0;
		private int ropeCraneOffsetY = 0;
		private int ropeStartY = 0;

		private Anm clawIdleAnm = null;
		private Anm clawGrabAnm = null;
		private Anm clawHoldAnm = null;
		private Anm sliderIdleAnm = null;
		private Anm sliderWorkingAnm = null;
		private Anm railIdleAnm = null;
		private Anm railMoveAnm = null;
		private Anm railEndAnm = null;
		private Anm ropeAnm = null;

		private boolean invert = false;
		private Bubik grabbedBubik = null;

		public Crane(int size, int row, int col) {
			super(size, row, col);
			clawIdleAnm = Anm.get(ANM_MAP, ID_CRANE_CLAW_IDLE);
			clawGrabAnm = Anm.get(ANM_MAP, ID_CRANE_CLAW_GRAB);
			clawHoldAnm = Anm.get(ANM_MAP, ID_CRANE_CLAW_HOLD);
			sliderIdleAnm = Anm.get(ANM_MAP, ID_CRANE_SLIDER_IDLE);
			sliderWorkingAnm = Anm.get(ANM_MAP, ID_CRANE_SLIDER_WORK);
			railIdleAnm = Anm.get(ANM_MAP, ID_CRANE_RAIL_IDLE);
			railMoveAnm = Anm.get(ANM_MAP, ID_CRANE_RAIL_MOVE);
			railEndAnm = Anm.get(ANM_MAP, ID_CRANE_RAIL_END);
			ropeAnm = Anm.get(ANM_MAP, ID_CRANE_ROPE);

			clawOffsetY = Anm.getLocatorY(clawIdleAnm, ID_CRANE_ROPE_ATTACH_LOC);
			ropeHeight = Anm.getLocatorY(ropeAnm, ID_CRANE_ROPE_TILE_LOC);
			// This reads the same claw locator "T" as clawOffsetY, so the two offsets are equal.
			// At rest, getRopeEndY() = idleY + T = y. For example, y=200 and T=30 give idleY=170
			// and a rope end of 200.
			ropeCraneOffsetY = Anm.getLocatorY(clawIdleAnm, ID_CRANE_ROPE_ATTACH_LOC);
			ropeSliderOffsetY = Anm.getLocatorY(sliderIdleAnm, ID_CRANE_ROPE_ATTACH_LOC);
			// The claw's rest position puts its "T" locator on the element's y. moveX/moveY start
			// here, so the crane draws at rest before any move is set.
			idleY = y - clawOffsetY;
			// ropeStartY is fixed at construction. Only the rope's lower end follows moveY.
			ropeStartY = y + ropeSliderOffsetY;
			moveX = x;
			moveY = idleY;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public int getOrientation() {
			return orientation;
		}

		public void setOrientation(int orientation) {
			this.orientation = orientation;
			// invert changes only here. The field default is orientation 0 with invert false, so
			// call this setter even when the orientation is 0.
			this.invert = orientation == 0;
		}

		public int getRailsEndX() {
			return railsEndX;
		}

		public void setRailsEndX(int railsEndX) {
			this.railsEndX = railsEndX;
		}

		public int getMoveDownStartTime() {
			return moveDownStartTime;
		}

		public void setMoveDownStartTime(int moveDownStartTime) {
			this.moveDownStartTime = moveDownStartTime;
		}

		public int getGrabStartTime() {
			return grabStartTime;
		}

		public void setGrabStartTime(int grabStartTime) {
			this.grabStartTime = grabStartTime;
		}

		public int getMoveUpStartTime() {
			return moveUpStartTime;
		}

		public void setMoveUpStartTime(int moveUpStartTime) {
			this.moveUpStartTime = moveUpStartTime;
		}

		public int getMoveOnRailsForwardStartTime() {
			return moveOnRailsForwardStartTime;
		}

		public void setMoveOnRailsForwardStartTime(int moveOnRailsForwardStartTime) {
			this.moveOnRailsForwardStartTime = moveOnRailsForwardStartTime;
		}

		public int getMoveOnRailsBackwardStartTime() {
			return moveOnRailsBackwardStartTime;
		}

		public void setMoveOnRailsBackwardStartTime(int moveOnRailsBackwardStartTime) {
			this.moveOnRailsBackwardStartTime = moveOnRailsBackwardStartTime;
		}

		public int getMoveStartTime() {
			return moveStartTime;
		}

		public void setMoveStartTime(int moveStartTime) {
			this.moveStartTime = moveStartTime;
		}

		public int getMoveStartX() {
			return moveStartX;
		}

		public void setMoveStartX(int moveStartX) {
			this.moveStartX = moveStartX;
		}

		public int getMoveStartY() {
			return moveStartY;
		}

		public void setMoveStartY(int moveStartY) {
			this.moveStartY = moveStartY;
		}

		public int getMoveX() {
			return moveX;
		}

		public void setMoveX(int moveX) {
			this.moveX = moveX;
		}

		public int getMoveY() {
			return moveY;
		}

		public void setMoveY(int moveY) {
			this.moveY = moveY;
		}

		public int getIdleY() {
			return idleY;
		}

		public int getMoveDownEndY() {
			return moveDownEndY;
		}

		public void setMoveDownEndY(int moveDownEndY) {
			this.moveDownEndY = moveDownEndY;
		}

		public int getRopeHeight() {
			return ropeHeight;
		}

		public int getRopeStartY() {
			return ropeStartY;
		}

		/**
		 * This must use the same offset as idleY so the rope ends on the claw wherever the claw
		 * moves.
		 */
		public int getRopeEndY() {
			return moveY + ropeCraneOffsetY;
		}

		public Anm getClawIdleAnm() {
			return clawIdleAnm;
		}

		public Anm getClawGrabAnm() {
			return clawGrabAnm;
		}

		public Anm getClawHoldAnm() {
			return clawHoldAnm;
		}

		public Anm getSliderIdleAnm() {
			return sliderIdleAnm;
		}

		public Anm getSliderWorkingAnm() {
			return sliderWorkingAnm;
		}

		public Anm getRailIdleAnm() {
			return railIdleAnm;
		}

		public Anm getRailMoveAnm() {
			return railMoveAnm;
		}

		public Anm getRailEndAnm() {
			return railEndAnm;
		}

		public Anm getRopeAnm() {
			return ropeAnm;
		}

		public boolean isInvert() {
			return invert;
		}

		public Bubik getGrabbedBubik() {
			return grabbedBubik;
		}

		public void setGrabbedBubik(Bubik grabbedBubik) {
			this.grabbedBubik = grabbedBubik;
		}
	}

	/**
	 * Laser element. Its animations and mirroring depend on the orientation given at construction.
	 * It holds the ray's length and end target (a Bubik, a block or a Door), the scale-bar
	 * geometry for persistent lasers and the start time of each phase.
	 */
	private class Laser extends Element {
		private boolean active = false;
		private boolean activeByDefault = false;
		private boolean persistent = false;
		private int orientation = 0;
		private int fillStartTime = 0;
		private int openStartTime = 0;
		private int fireStartTime = 0;
		private int closeStartTime = 0;
		private int rayStartTime = 0;
		private int rayFullStartTime = 0;
		private int rayFinishTime = 0;
		private int lastSparklesTime = 0;
		private Anm idleAnm = null;
		private Anm openAnm = null;
		private Anm fireAnm = null;
		private Anm closeAnm = null;
		private Anm rayStartAnm = null;
		private Anm rayFullAnm = null;
		private Anm rayFinishAnm = null;
		private Anm rayEndingAnm = null;
		private Anm rayWaveAnm = null;
		private Anm scaleFillAnm = null;
		private boolean invert = false;

		private int fireOffsetX = 0;
		private int fireOffsetY = 0;
		private int rayTileSize = 0;
		private int rayLength = 0;
		/**
		 * This is the Bubik the ray currently ends on. It is null when the ray ends elsewhere.
		 */
		private Bubik rayEndBubik = null;
		private int bubikDestroyStartTime = 0;

		private int scaleOffsetX = 0, scaleOffsetY = 0, scaleWidth = 0, scaleHeight = 0;
		private int scaleFillX = 0, scaleFillY = 0;

		private boolean isBlockAtRayEnd = false;
		private Door rayEndDoor = null;

		public Laser(int size, int row, int col, boolean activeByDefault, boolean persistent, int orientation) {
			super(size, row, col);
			this.activeByDefault = activeByDefault;
			this.persistent = persistent;
			this.orientation = orientation;
			// Orientations 0 and 1 share one set of animations and measure the ray tile along X.
			// Orientation 3 uses its own set and measures along Y. Any other value matches no case
			// and leaves every animation and rayTileSize unset.
			switch (orientation) {
				case 0:
				case 1:
					idleAnm = Anm.get(ANM_MAP, ID_HOR_LASER_IDLE);
					openAnm = Anm.get(ANM_MAP, ID_HOR_LASER_OPEN);
					fireAnm = Anm.get(ANM_MAP, ID_HOR_LASER_FIRE);
					closeAnm = Anm.get(ANM_MAP, ID_HOR_LASER_CLOSE);
					rayStartAnm = Anm.get(ANM_MAP, ID_HOR_LASER_RAY_START);
					rayFullAnm = Anm.get(ANM_MAP, ID_HOR_LASER_RAY_FULL);
					rayFinishAnm = Anm.get(ANM_MAP, ID_HOR_LASER_RAY_FINISH);
					rayEndingAnm = Anm.get(ANM_MAP, ID_HOR_LASER_RAY_ENDING);
					rayWaveAnm = Anm.get(ANM_MAP, ID_HOR_LASER_RAY_WAVE);
					rayTileSize = Anm.getLocatorX(rayFullAnm, ID_LASER_RAY_TILE_LOC);
					scaleFillAnm = Anm.get(ANM_MAP, ID_HOR_LASER_SCALE_FILL);
					// Only orientation 0 is mirrored. Orientation 3 always keeps invert false.
					invert = orientation == 0;
					break;
				case 3:
					idleAnm = Anm.get(ANM_MAP, ID_VER_LASER_IDLE);
					openAnm = Anm.get(ANM_MAP, ID_VER_LASER_OPEN);
					fireAnm = Anm.get(ANM_MAP, ID_VER_LASER_FIRE);
					closeAnm = Anm.get(ANM_MAP, ID_VER_LASER_CLOSE);
					rayStartAnm = Anm.get(ANM_MAP, ID_VER_LASER_RAY_START);
					rayFullAnm = Anm.get(ANM_MAP, ID_VER_LASER_RAY_FULL);
					rayFinishAnm = Anm.get(ANM_MAP, ID_VER_LASER_RAY_FINISH);
					rayEndingAnm = Anm.get(ANM_MAP, ID_VER_LASER_RAY_ENDING);
					rayWaveAnm = Anm.get(ANM_MAP, ID_VER_LASER_RAY_WAVE);
					// For orientation 3, the tile size comes from the Y coordinate of "K", while
					// orientations 0 and 1 use X. Code that steps along the ray with this value
					// has to step along the matching axis.
					rayTileSize = Anm.getLocatorY(rayFullAnm, ID_LASER_RAY_TILE_LOC);
					scaleFillAnm = Anm.get(ANM_MAP, ID_VER_LASER_SCALE_FILL);
					break;
			}
			// The fire point is relative to the element. In mirrored lasers it is flipped to the
			// other side of x, and getFireX/getFireY add the current x/y.
			fireOffsetX = Anm.getLocatorX(fireAnm, ID_LASER_FIRE_LOC);
			if (invert) {
				fireOffsetX = -fireOffsetX;
			}
			fireOffsetY = Anm.getLocatorY(fireAnm, ID_LASER_FIRE_LOC);

			// Scale geometry is read only for persistent lasers. For others, all four values stay
			// 0, so getScaleX/getScaleY return just x/y.
			if (persistent) {
				scaleOffsetX = Anm.getLocatorX(idleAnm, ID_LASER_SCALE1_LOC);
				scaleOffsetY = Anm.getLocatorY(idleAnm, ID_LASER_SCALE1_LOC);
				scaleWidth = Anm.getLocatorX(idleAnm, ID_LASER_SCALE2_LOC) - scaleOffsetX;
				if (invert) {
					// The mirrored offset is measured from the far edge, so the scale bar stays
					// mirrored across x. For example, if S1 is at 10 and S2 at 30, the width is
					// 20, the offset becomes -10 - 20 = -30, and the bar spans x-30..x-10 instead
					// of x+10..x+30.
					scaleOffsetX = -scaleOffsetX - scaleWidth;
				}
				// Height is taken from the unmirrored Y locators. Mirroring affects X only.
				scaleHeight = Anm.getLocatorY(idleAnm, ID_LASER_SCALE2_LOC) - scaleOffsetY;
			}
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isActiveByDefault() {
			return activeByDefault;
		}

		public boolean isPersistent() {
			return persistent;
		}

		public int getOrientation() {
			return orientation;
		}

		public int getFillStartTime() {
			return fillStartTime;
		}

		public void setFillStartTime(int fillStartTime) {
			this.fillStartTime = fillStartTime;
		}

		public int getOpenStartTime() {
			return openStartTime;
		}

		public void setOpenStartTime(int openStartTime) {
			this.openStartTime = openStartTime;
		}

		public int getFireStartTime() {
			return fireStartTime;
		}

		public void setFireStartTime(int fireStartTime) {
			this.fireStartTime = fireStartTime;
		}

		public int getCloseStartTime() {
			return closeStartTime;
		}

		public void setCloseStartTime(int closeStartTime) {
			this.closeStartTime = closeStartTime;
		}

		public int getRayStartTime() {
			return rayStartTime;
		}

		public void setRayStartTime(int rayStartTime) {
			this.rayStartTime = rayStartTime;
		}

		public int getRayFullStartTime() {
			return rayFullStartTime;
		}

		public void setRayFullStartTime(int rayFullStartTime) {
			this.rayFullStartTime = rayFullStartTime;
		}

		public int getRayFinishTime() {
			return rayFinishTime;
		}

		public void setRayFinishTime(int rayFinishTime) {
			this.rayFinishTime = rayFinishTime;
		}

		public int getLastSparklesTime() {
			return lastSparklesTime;
		}

		public void setLastSparklesTime(int lastSparklesTime) {
			this.lastSparklesTime = lastSparklesTime;
		}

		public Anm getIdleAnm() {
			return idleAnm;
		}

		public Anm getOpenAnm() {
			return openAnm;
		}

		public Anm getFireAnm() {
			return fireAnm;
		}

		public Anm getCloseAnm() {
			return closeAnm;
		}

		public Anm getRayStartAnm() {
			return rayStartAnm;
		}

		public Anm getRayFullAnm() {
			return rayFullAnm;
		}

		public Anm getRayFinishAnm() {
			return rayFinishAnm;
		}

		public Anm getRayEndingAnm() {
			return rayEndingAnm;
		}

		public Anm getRayWaveAnm() {
			return rayWaveAnm;
		}

		public Anm getScaleFillAnm() {
			return scaleFillAnm;
		}

		public boolean isInvert() {
			return invert;
		}

		public int getFireX() {
			return x + fireOffsetX;
		}

		public int getFireY() {
			return y + fireOffsetY;
		}

		public int getRayLength() {
			return rayLength;
		}

		public void setRayLength(int rayLength) {
			this.rayLength = rayLength;
		}

		public int getRayTileSize() {
			return rayTileSize;
		}

		public Bubik getRayEndBubik() {
			return rayEndBubik;
		}

		public void setRayEndBubik(Bubik rayEndBubik) {
			this.rayEndBubik = rayEndBubik;
		}

		public int getBubikDestroyStartTime() {
			return bubikDestroyStartTime;
		}

		public void setBubikDestroyStartTime(int bubikDestroyStartTime) {
			this.bubikDestroyStartTime = bubikDestroyStartTime;
		}

		/**
		 * This is an absolute X. In mirrored lasers it is already shifted so that the bar spans
		 * getScaleX()..getScaleX()+getScaleWidth().
		 */
		public int getScaleX() {
			return x + scaleOffsetX;
		}

		public int getScaleY() {
			return y + scaleOffsetY;
		}

		public int getScaleWidth() {
			return scaleWidth;
		}

		public int getScaleHeight() {
			return scaleHeight;
		}

		public int getScaleFillX() {
			return scaleFillX;
		}

		public void setScaleFillX(int scaleFillX) {
			this.scaleFillX = scaleFillX;
		}

		public int getScaleFillY() {
			return scaleFillY;
		}

		public void setScaleFillY(int scaleFillY) {
			this.scaleFillY = scaleFillY;
		}

		public boolean isBlockAtRayEnd() {
			return isBlockAtRayEnd;
		}

		public void setBlockAtRayEnd(boolean blockAtRayEnd) {
			this.isBlockAtRayEnd = blockAtRayEnd;
		}

		public Door getRayEndDoor() {
			return rayEndDoor;
		}

		public void setRayEndDoor(Door rayEndDoor) {
			this.rayEndDoor = rayEndDoor;
		}
	}

	/**
	 * Holds up to four connected elements, the press and release times, and the animation set
	 * chosen by addConnectedElement.
	 */
	private class Button extends Element {
		private Element[] connectedElements = null;

		private int connectedCount = 0;

		private boolean pressed = false;

		private int pressStartTime = 0;

		private int releaseStartTime = 0;

		private Bubik upperBubik = null;

		private Anm offAnm = null;

		private Anm onAnm = null;

		private Anm switchOffAnm = null;

		private Anm switchOnAnm = null;

		public Button(int size, int row, int col) {
			super(size, row, col);
			connectedElements = new Element[4];
		}

		public boolean isPressed() {
			return pressed;
		}

		public void setPressed(boolean pressed) {
			this.pressed = pressed;
		}

		public void addConnectedElement(Element elem) {
			// Holds at most four elements, and a fifth call throws ArrayIndexOutOfBoundsException.
			// Each call also replaces the button's animations, so the last Laser, Crane, Magnet or
			// Door added decides how the button is drawn.
			connectedElements[connectedCount++] = elem;
			if (elem instanceof Laser) {
				Laser l = (Laser) elem;
				if (l.getOrientation() == 0
						|| l.getOrientation() == 1) {
					// In each ID_BUTTON_CONTROLS row, column 0 is off, 1 is switching on, 2 is on
					// and 3 is switching off.
					offAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[0][0]);
					onAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[0][2]);
					switchOffAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[0][3]);
					switchOnAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[0][1]);
				} else if (l.getOrientation() == 3) {
					offAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[1][0]);
					onAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[1][2]);
					switchOffAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[1][3]);
					switchOnAnm = Anm.get(ANM_MAP,
							ID_BUTTON_CONTROLS[1][1]);
				}
			} else if (elem instanceof Crane) {
				offAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[2][0]);
				onAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[2][2]);
				switchOffAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[2][3]);
				switchOnAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[2][1]);
			} else if (elem instanceof Magnet) {
				offAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[3][0]);
				onAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[3][2]);
				switchOffAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[3][3]);
				switchOnAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[3][1]);
			} else if (elem instanceof Door) {
				offAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[4][0]);
				onAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[4][2]);
				switchOffAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[4][3]);
				switchOnAnm = Anm.get(ANM_MAP,
						ID_BUTTON_CONTROLS[4][1]);
			}
		}

		/**
		 * Valid indices run from 0 to getConnectedCount() - 1. Slots past the count hold null, and
		 * an index of 4 or more throws.
		 */
		public Element getConnectedElement(int index) {
			return connectedElements[index];
		}

		public int getConnectedCount() {
			return connectedCount;
		}

		public int getPressStartTime() {
			return pressStartTime;
		}

		public void setPressStartTime(int time) {
			pressStartTime = time;
		}

		public int getReleaseStartTime() {
			return releaseStartTime;
		}

		public void setReleaseStartTime(int time) {
			releaseStartTime = time;
		}

		public Bubik getUpperBubik() {
			return upperBubik;
		}

		public void setUpperBubik(Bubik bubik) {
			upperBubik = bubik;
		}

		public Anm getOffAnm() {
			return offAnm;
		}

		public Anm getOnAnm() {
			return onAnm;
		}

		public Anm getSwitchOffAnm() {
			return switchOffAnm;
		}

		public Anm getSwitchOnAnm() {
			return switchOnAnm;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Дочерние классы объектов
	// //////////////////////////////////////////////////////////////////////////////
	private class Bubik extends Element {
		private int type = 0;

		private int moveStartX = 0;

		private int moveStartY = 0;

		private int moveStartTime = 0;

		private int alignX = 0;

		private Anm idleAnm = null;

		/** Бабиковская анимация при взрыве Красный */
		private Anm destroyAnmRed = null;

		/** Бабиковская анимация при взрыве Желтый */
		private Anm destroyAnmYellow = null;

		/** Бабиковская анимация при взрыве Циан */
		private Anm destroyAnmCyan = null;

		/** Бабиковская анимация при взрыве Оранжевый */
		private Anm destroyAnmOrange = null;

		/** Бабиковская анимация при взрыве Фиолетовый */
		private Anm destroyAnmViolet = null;

		/** Бабиковская анимация при взрыве Синий */
		private Anm destroyAnmBlue = null;

		/** Бабиковская анимация при взрыве Зеленый */
		private Anm destroyAnmGreen = null;

		private Anm flyingAnm = null;

		private Anm simpleFallAnm = null;

		private Anm devouredAnm = null;

		private Anm armoredAnm = null;

		private Anm idleFaceAnm = null;

		private Anm idleEmotionAnm = null;

		private Anm destroyFaceAnm = null;

		private Anm movingFaceAnm = null;

		private Anm moveStartFaceAnm = null;

		private Anm movingDustAnm = null;

		private Anm stoppingDustAnm = null;

		private Anm flyingFaceAnm = null;

		private Anm simpleFallFaceAnm = null;

		private Anm fallOnBubikAnm = null;

		private Anm fallOnBubikFaceAnm = null;

		private Anm underFallenAnm = null;

		private Anm underFallenFaceAnm = null;

		/** Анимация движка при близости <b>другого</b> бабика */
		private Anm closeNeighbourAnm = null;

		/** Анимация лица при близости <b>другого</b> бабика */
		private Anm closeNeighbourFaceAnm = null;

		/** Анимация движка при удаленности <b>другого</b> бабика */
		private Anm farNeighbourAnm = null;

		/** Анимация лица при удаленности <b>другого</b> бабика */
		private Anm farNeighbourFaceAnm = null;

		/**
		 * Анимация движка при близости <b>текущего</b> бабика к <b>другому</b>
		 * бабику при вращении платформы
		 */
		private Anm currentFallNeighbourAnm = null;

		/**
		 * Анимация лица при близости <b>текущего</b> бабика к <b>другому</b>
		 * бабику при вращении платформы
		 */
		private Anm currentFallNeighbourFaceAnm = null;

		/**
		 * Флаг упал ли бабик.
		 */
		private boolean fallen = false;

		/**
		 * Координаты начала/конца падения бабика. Используются для
		 * отрисовки анимации <b>простого</b> падения бабика
		 */
		private int fallStartY = 0;

		private int fallStopY = 0;

		private boolean invertAnm = false;

		private int emotionStartTime = 0;

		private boolean eyesWatching = false;

		private int leftEyeXOffset = 0;

		private int rightEyeXOffset = 0;

		private int eyesYOffset = 0;

		private int leftPupilX = 0;

		private int rightPupilX = 0;

		private int leftPupilY = 0;

		private int rightPupilY = 0;

		private int eyeSize = 0;

		private boolean armored = false;

		private boolean markedForDestroy = false;

		private Element holder = null;

		/**
		 * type must be 102 to 108. It selects the minimap colour and every per-type animation. The
		 * explosion and bubble effects are static, so only the first Bubik loads them.
		 */
		public Bubik(int size, int row, int col, int type) {
			super(size, row, col);
			this.type = type;
			switch (type) {
			// Types outside 102 to 108 keep the grey minimap colour that Element's constructor
			// sets before this runs.
			case BLOCK_RED_BUBIK:
				miniMapColor = MINI_MAP_RED_BUBIK_COLOR;
				break;
			case BLOCK_YELLOW_BUBIK:
				miniMapColor = MINI_MAP_YELLOW_BUBIK_COLOR;
				break;
			case BLOCK_CYAN_BUBIK:
				miniMapColor = MINI_MAP_CYAN_BUBIK_COLOR;
				break;
			case BLOCK_ORANGE_BUBIK:
				miniMapColor = MINI_MAP_ORANGE_BUBIK_COLOR;
				break;
			case BLOCK_VIOLET_BUBIK:
				miniMapColor = MINI_MAP_VIOLET_BUBIK_COLOR;
				break;
			case BLOCK_BLUE_BUBIK:
				miniMapColor = MINI_MAP_BLUE_BUBIK_COLOR;
				break;
			case BLOCK_GREEN_BUBIK:
				miniMapColor = MINI_MAP_GREEN_BUBIK_COLOR;
				break;
			}
			// Subtracting 102 turns the type code into a table index, so 102 reads entry 0 and 104
			// reads entry 2. A type below 102 gives a negative index and throws.
			idleAnm = Anm.get(ANM_BUBIK, ID_BUBIK_IDLE_ANM[type
					- BLOCK_RED_BUBIK]);
			destroyAnmRed = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_RED);
			destroyAnmYellow = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_YELLOW);
			destroyAnmCyan = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_CYAN);
			destroyAnmOrange = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_ORANGE);
			destroyAnmViolet = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_VIOLET);
			destroyAnmBlue = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_BLUE);
			destroyAnmGreen = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_ANM_GREEN);
			// Эффекты взрыва общие для всех бабиков и загружаются один раз
			if (destroyEffectAnm1 == null) {
				destroyEffectAnm1 = Anm.get(ANM_EFFECTS, ID_BUBIK_DESTROY_EFFECT_ANM1);
			}
			if (destroyEffectAnm2 == null) {
				destroyEffectAnm2 = Anm.get(ANM_EFFECTS, ID_BUBIK_DESTROY_EFFECT_ANM2);
			}
			if (destroyEffectAnm3 == null) {
				destroyEffectAnm3 = Anm.get(ANM_EFFECTS, ID_BUBIK_DESTROY_EFFECT_ANM3);
			}
			if (destroyEffectAnm4 == null) {
				destroyEffectAnm4 = Anm.get(ANM_EFFECTS, ID_BUBIK_DESTROY_EFFECT_ANM4);
			}
			if (bubbleEffectAnm1 == null) {
				bubbleEffectAnm1 = Anm.get(ANM_EFFECTS, ID_BUBIK_BUBBLE_ANM1);
			}
			if (bubbleEffectAnm2 == null) {
				bubbleEffectAnm2 = Anm.get(ANM_EFFECTS, ID_BUBIK_BUBBLE_ANM2);
			}
			flyingAnm = Anm.get(ANM_BUBIK, ID_BUBIK_FLYING_ANM[type
					- BLOCK_RED_BUBIK]);
			simpleFallAnm = Anm.get(ANM_BUBIK, ID_BUBIK_SIMPLE_FALL_ANM[type
					- BLOCK_RED_BUBIK]);
			devouredAnm = Anm.get(ANM_BUBIK, ID_BUBIK_DEVOURED_ANM);
			armoredAnm = Anm.get(ANM_BUBIK, ID_BUBIK_ARMORED_ANM);
			idleFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_IDLE_FACES[type
					- BLOCK_RED_BUBIK]);
			idleEmotionAnm = Anm.get(ANM_BUBIK, ID_BUBIK_IDLE_EMOTIONS_ANM[type
					- BLOCK_RED_BUBIK]);
			movingFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_MOVING_FACES_ANM);
			moveStartFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_MOVE_START_FACES_ANM);
			movingDustAnm = Anm.get(ANM_BUBIK, ID_BUBIK_MOVING_ANM[type
					- BLOCK_RED_BUBIK]);
			stoppingDustAnm = Anm.get(ANM_BUBIK, ID_BUBIK_STOPPING_ANM[type
					- BLOCK_RED_BUBIK]);
			destroyFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_FACES_ANM[type
					- BLOCK_RED_BUBIK]);
			flyingFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_FLYING_FACES_ANM);
			fallOnBubikAnm = Anm.get(ANM_BUBIK, ID_BUBIK_FALL_ON_BUBIK_ANM[type
					- BLOCK_RED_BUBIK]);
			fallOnBubikFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_FALL_ON_BUBIK_FACES_ANM);
			underFallenAnm = Anm.get(ANM_BUBIK, ID_BUBIK_UNDER_FALLEN_ANM[type
					- BLOCK_RED_BUBIK]);
			underFallenFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_UNDER_FALLEN_FACES_ANM);
			simpleFallFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_SIMPLE_FALL_FACES_ANM);
			closeNeighbourAnm = Anm.get(ANM_BUBIK,
					ID_BUBIK_CLOSE_NEIGHBOUR_ANM[type - BLOCK_RED_BUBIK]);
			closeNeighbourFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_CLOSE_NEIGHBOUR_FACES_ANM);
			farNeighbourAnm = Anm.get(ANM_BUBIK,
					ID_BUBIK_FAR_NEIGHBOUR_ANM[type - BLOCK_RED_BUBIK]);
			farNeighbourFaceAnm = Anm.get(ANM_BUBIK, ID_BUBIK_FAR_NEIGHBOUR_FACES_ANM);
			alignX = -1;
			emotionStartTime = 0;
			eyesWatching = true;
			Anm anm = Anm.get(ANM_BUBIK, ID_BUBIK_EYES);
			leftEyeXOffset = Anm.getLocatorX(anm, ID_LEFT_PUPIL_LOC);
			rightEyeXOffset = Anm.getLocatorX(anm, ID_RIGHT_PUPIL_LOC);
			eyesYOffset = Anm.getLocatorY(anm, ID_LEFT_PUPIL_LOC);
			// Half the distance from LOCATOR to the right eye locator, truncated by integer
			// division. With the right eye at 21 and LOCATOR at 4, this gives 8.
			eyeSize = (rightEyeXOffset - Anm
					.getLocatorX(anm, "LOCATOR")) / 2;
		}

		public int getType() {
			return type;
		}

		/**
		 * Unlike the constructor, this takes a table index rather than a type code, so callers
		 * pass type - 102. The parameter hides the type field.
		 */
		public Anm getPaintingAnm(int type) {
			return Anm.get(ANM_BUBIK, ID_BUBIK_IDLE_ANM[type]);
		}

		/**
		 * Takes a table index, not a type code, in the same way as getPaintingAnm.
		 */
		public Anm getPaintingFaceAnm(int type) {
			return Anm.get(ANM_BUBIK, ID_BUBIK_DESTROY_FACES_ANM[type]);
		}

		public int getMoveStartX() {
			return moveStartX;
		}

		public void setMoveStartX(int x) {
			moveStartX = x;
		}

		public int getMoveStartY() {
			return moveStartY;
		}

		public void setMoveStartY(int y) {
			moveStartY = y;
		}

		public int getMoveStartTime() {
			return moveStartTime;
		}

		public void setMoveStartTime(int time) {
			moveStartTime = time;
		}

		public int getAlignX() {
			return alignX;
		}

		public void setAlignX(int x) {
			alignX = x;
		}

		public Anm getIdleAnm() {
			return idleAnm;
		}

		public Anm getDestroyAnm() {
			// Red is the fallback, so a type outside the switch still gets a destroy animation.
			Anm destroyAnm = destroyAnmRed;
			switch (type) {
			case BLOCK_RED_BUBIK:
				destroyAnm = destroyAnmRed;
				break;
			case BLOCK_YELLOW_BUBIK:
				destroyAnm = destroyAnmYellow;
				break;
			case BLOCK_CYAN_BUBIK:
				destroyAnm = destroyAnmCyan;
				break;
			case BLOCK_ORANGE_BUBIK:
				destroyAnm = destroyAnmOrange;
				break;
			case BLOCK_VIOLET_BUBIK:
				destroyAnm = destroyAnmViolet;
				break;
			case BLOCK_BLUE_BUBIK:
				destroyAnm = destroyAnmBlue;
				break;
			case BLOCK_GREEN_BUBIK:
				destroyAnm = destroyAnmGreen;
				break;
			}
			return destroyAnm;
		}

		public Anm getFlyingAnm() {
			return flyingAnm;
		}

		public Anm getSimpleFallAnm() {
			return simpleFallAnm;
		}

		public Anm getDevouredAnm() {
			return devouredAnm;
		}

		public Anm getArmoredAnm() {
			return armoredAnm;
		}

		public Anm getIdleFaceAnm() {
			return idleFaceAnm;
		}

		public Anm getIdleEmotionAnm() {
			return idleEmotionAnm;
		}

		public Anm getDestroyFaceAnm() {
			return destroyFaceAnm;
		}

		public Anm getMovingFaceAnm() {
			return movingFaceAnm;
		}

		public Anm getMoveStartFaceAnm() {
			return moveStartFaceAnm;
		}

		public Anm getMovingDustAnm() {
			return movingDustAnm;
		}

		public Anm getStoppingDustAnm() {
			return stoppingDustAnm;
		}

		public Anm getFlyingFaceAnm() {
			return flyingFaceAnm;
		}

		public Anm getSimpleFallFaceAnm() {
			return simpleFallFaceAnm;
		}

		public Anm getFallOnBubikAnm() {
			return fallOnBubikAnm;
		}

		public Anm getFallOnBubikFaceAnm() {
			return fallOnBubikFaceAnm;
		}

		public Anm getUnderFallenAnm() {
			return underFallenAnm;
		}

		public Anm getUnderFallenFaceAnm() {
			return underFallenFaceAnm;
		}

		public Anm getCloseNeighbourAnm() {
			return closeNeighbourAnm;
		}

		public Anm getCloseNeighbourFaceAnm() {
			return closeNeighbourFaceAnm;
		}

		public Anm getFarNeighbourAnm() {
			return farNeighbourAnm;
		}

		public Anm getFarNeighbourFaceAnm() {
			return farNeighbourFaceAnm;
		}

		public Anm getFallNeighbourAnm() {
			return currentFallNeighbourAnm;
		}

		public Anm getFallNeighbourFaceAnm() {
			return currentFallNeighbourFaceAnm;
		}

		public void setFallNeighbourAnm(Anm neighbourAnm, Anm neighbourFaceAnm) {
			currentFallNeighbourAnm = neighbourAnm;
			currentFallNeighbourFaceAnm = neighbourFaceAnm;
		}

		public boolean isFallen() {
			return fallen;
		}

		public void setFallen(boolean fallen) {
			this.fallen = fallen;
		}

		public int getFallStartY() {
			return fallStartY;
		}

		public void setFallStartY(int y) {
			fallStartY = y;
		}

		public int getFallStopY() {
			return fallStopY;
		}

		public void setFallStopY(int y) {
			fallStopY = y;
		}

		public boolean isInvertAnm() {
			return invertAnm;
		}

		public void setInvertAnm(boolean value) {
			invertAnm = value;
		}

		public int getEmotionStartTime() {
			return emotionStartTime;
		}

		public void setEmotionStartTime(int time) {
			emotionStartTime = time;
		}

		public boolean isEyesWatching() {
			return eyesWatching;
		}

		public void setEyesWatching(boolean watching) {
			eyesWatching = watching;
		}

		/**
		 * The eye offsets are read once from the locators of animation "400", so the eye centres
		 * follow x and y without being recomputed.
		 */
		public int getLeftEyeCenterX() {
			return x + leftEyeXOffset;
		}

		public int getRightEyeCenterX() {
			return x + rightEyeXOffset;
		}

		public int getEyesCenterY() {
			return y + eyesYOffset;
		}

		public int getLeftPupilX() {
			return leftPupilX;
		}

		public void setLeftPupilX(int x) {
			leftPupilX = x;
		}

		public int getRightPupilX() {
			return rightPupilX;
		}

		public void setRightPupilX(int x) {
			rightPupilX = x;
		}

		public int getLeftPupilY() {
			return leftPupilY;
		}

		public void setLeftPupilY(int y) {
			leftPupilY = y;
		}

		public int getRightPupilY() {
			return rightPupilY;
		}

		public void setRightPupilY(int y) {
			rightPupilY = y;
		}

		public int getEyeSize() {
			return eyeSize;
		}

		public boolean isArmored() {
			return armored;
		}

		public void setArmored(boolean armored) {
			this.armored = armored;
		}

		public boolean isMarkedForDestroy() {
			return markedForDestroy;
		}

		public void setMarkedForDestroy(boolean value) {
			markedForDestroy = value;
		}

		public Element getHolder() {
			return holder;
		}

		public void setHolder(Element holder) {
			this.holder = holder;
		}
	}

	/**
	 * A grid object with a cell (row, col) and a pixel position (x, y) stored separately. size is
	 * the cell edge in pixels, and calcCoords and calcRowAndCol convert between the two.
	 */
	private abstract class Element {
		private int size = 0;

		private int col = 0;

		private int row = 0;

		protected int x = 0;

		protected int y = 0;

		private boolean inCommonDraw = true;

		/** Цвет элемента на миникарте */
		protected int miniMapColor = 0;

		/**
		 * Идентификатор группы, в которую входит элемент.
		 */
		private int groupId = 0;

		public Element(int size, int row, int col) {
			this.size = size;
			this.row = row;
			this.col = col;
			// This runs inside the superclass constructor, before subclass fields are initialised.
			// It only uses size, row and col, which are assigned just above.
			calcCoords();
			// Subclass constructors run after this and may replace the colour, as Bubik does.
			miniMapColor = MINI_MAP_BLOCK_COLOR;
			// Stays -1 until setGroupId is called.
			groupId = -1;
		}

		public int getCol() {
			return col;
		}

		public void setCol(int col) {
			this.col = col;
		}

		public int getRow() {
			return row;
		}

		public void setRow(int row) {
			this.row = row;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public boolean inCommonDraw() {
			return inCommonDraw;
		}

		public void setInCommonDraw(boolean value) {
			inCommonDraw = value;
		}

		public int getMiniMapColor() {
			return miniMapColor;
		}

		/**
		 * Places the point at the centre of the cell: with size 32 and col 2, x = 64 + 16 = 80.
		 * setRow and setCol do not call this, so x and y are stale until it runs.
		 */
		public void calcCoords() {
			x = size * col + size / 2;
			y = size * row + size / 2;
		}

		/**
		 * Inverse of calcCoords, so x = 80 with size 32 gives col 2. Division truncates toward
		 * zero, so x from -31 to -1 still maps to col 0. setX and setY do not call this.
		 */
		public void calcRowAndCol() {
			row = y / size;
			col = x / size;
		}

		public int getGroupId() {
			return groupId;
		}

		public void setGroupId(int id) {
			groupId = id;
		}
	}
}
