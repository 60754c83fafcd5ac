package ru.zalnodex.cubes;

import java.io.IOException;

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
  static int BUBIK_FALL_SPEED = 20;
  /** Lifting speed of bubik stuck in crane. */
  static int BUBIK_PULL_UP_SPEED = 20;
  /** Bubiks fall acceleration. */
  static int BUBIK_FALL_ACCEL = 40;
  /** Acceleration of bubik stuck in crane. */
  static int BUBIK_PULL_UP_ACCEL = 40;
  /** Interpolator for map movement. */
  private MapInterpolator mapMove;
  /** Current state of this game part. */
  private int state = 0;
  /** Current frame time. */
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
  private int focus = 0;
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
  /** Cursor absolute direction of movement. */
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
  /** Total map filled with blocks. */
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
  private int bubikMoveDir = 0;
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
  /** Time when bubiks of same group touched and changed their faces. */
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
  /** Currently devoured bubik. */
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
  private int bottomPartHeight = 0;
  private int leftStarsX = 0;
  private int rightStarsX = 0;
  private int topStripeY = 0;
  private int middleStripeY = 0;
  private int leftSoftkeyX = 0;
  private int rightSoftkeyX = 0;
  private int softkeysY = 0;
  private int softkeysHeight = 0;
  private int powerupCellWidth = 0;
  private int powerupCellHeight = 0;
  private int powerupCellSpace = 0;
  private int powerupsPanelWidth = 0;
  private int powerupsPanelX = 0;
  private int powerupsPanelY = 0;
  private int powerupCountXOffset = 0;
  private int powerupCountYOffset = 0;
  private int powerupSelectedOffset = 0;
  private int powerupPanelBgY = 0;
  private String levelLabel = null;
  private int levelLabelX = 0;
  private int levelLabelY = 0;
  private char[] timePlayedLabel = null;
  private int timePlayedLabelX = 0;
  private int timePlayedLabelY = 0;
  private int miniMapAreaWidth = 0;
  private int miniMapAreaHeight = 0;
  private int miniMapX = 0;
  private int miniMapY = 0;
  private int miniMapBlockSize = 0;
  private Image miniBlocksImage = null;
  private int miniMapWidth = 0;
  private int miniMapHeight = 0;
  private int miniMapFrameWidth = 0;
  private int miniMapFrameHeight = 0;
  private int miniMapFrameX = 0;
  private int miniMapFrameY = 0;
  private int miniMapBorderX = 0;
  private int miniMapBorderY = 0;
  private int miniMapBorderWidth = 0;
  private int miniMapBorderHeight = 0;
  private int pointsX = 0;
  private int pointsY = 0;

  private PowerupCell[] powerupCells = null;
  /** Currently used powerup. */
  private int selectedPowerup = 0;
  /** Currently activated powerup. */
  private int activatedPowerup = 0;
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
  private int lossReason = 0;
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
  
  int dragX = -1, dragY = -1;
  
  private int craneWorkX = -1, craneWorkY = -1;

  /** Constructor - setups fast or slow movements values, and initial game state. */
  public BubikGame() {
    // initial values
    state = 0;
    cursorDir = 0;
    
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
      case 2:
        loadingPercent = 0;
        break;

      // idle
      case 4:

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
        bubikMoveDir = 0;
        bubikFallEndTime = 0;

        // The working arrays are allocated once and reused for every later level, and only their
        // counts are reset. Their capacities stay fixed at 20, 30, 30, 20, 5 and 5.
        if (fallNeighbours == null) {
          fallNeighbours = new Bubik[20];
        }
        fallNeighboursCount = 0;

        if (fallingBubiks == null) {
          fallingBubiks = new Bubik[30];
        }
        fallingBubiksCount = 0;

        if (firstUpperBubiks == null) {
          firstUpperBubiks = new Bubik[30];
        }
        firstUpperBubiksCount = 0;

        lastEmotionCheckTime = time;

        if (bubiksToDestroy == null) {
          bubiksToDestroy = new Bubik[20];
        }
        bubiksToDestroyCount = 0;

        if (specialBubiks == null) {
          specialBubiks = new Bubik[5];
        }
        specialBubiksCount = 0;

        if (destroyFindingQueuedBubiks == null) {
          destroyFindingQueuedBubiks = new Bubik[5];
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
          devourerAppearInterval = 15000;
        }
        devourerLastTime = 0;
        devouredBubik = null;

        // This follows the same rule as the devourer interval: seconds times 1000, with 15000 ms
        // when the level gives 0.
        int smileInterval = Settings.getLevelBonusTime(level);
        if (smileInterval != 0) {
          smileAppearInterval = smileInterval * 1000;
        } else {
          smileAppearInterval = 15000;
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
    if (pressedKey == -6) {
      leftSoftkeyPressed = true;
    } else if (pressedKey == -7) {
      rightSoftkeyPressed = true;
    }

    // update relative to current state
    switch (state) {

      // loading
      case 2:
        updateLoading();
        break;

      // idle
      case 4:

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

        mapGp = Res.loadGraphPair("map.obj", "map.png");

        break;

      case 30:

        // load animation
        Anm.loadAnmFile("n1.anm3");
        break;

      case 40:

        // load map animation
        Anm.loadAnmFile("map.anm3");
        break;

      case 50:

        // load map animation
        Anm.loadAnmFile("map.anm3");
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
        setState(4);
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
    blockSize = Map.getLayerPrecision(0);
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
        blocksMap[i][j] = 100;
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
      devourerBlocks = new int[8][];
    }
    // The outer array is reused, but its two-int rows are replaced on every call.
    for (int i = 0; i < devourerBlocks.length; i++) {
      devourerBlocks[i] = new int[2];
    }
    devourerBlocksCount = 0;

    if (elements == null) {
      elements = new Element[50];
    }
    // Slots are nulled, not just zeroed by count, so elements from the previous level are no
    // longer referenced.
    for (int i = 0; i < elements.length; i++) {
      elements[i] = null;
    }
    elementsCount = 0;

    if (buttons == null) {
      buttons = new Button[8];
    }
    for (int i = 0; i < buttons.length; i++) {
      buttons[i] = null;
    }
    buttonsCount = 0;

    if (lasers == null) {
      lasers = new Laser[8];
    }
    for (int i = 0; i < lasers.length; i++) {
      lasers[i] = null;
    }
    lasersCount = 0;

    if (cranes == null) {
      cranes = new Crane[8];
    }
    for (int i = 0; i < cranes.length; i++) {
      cranes[i] = null;
    }
    cranesCount = 0;

    if (magnets == null) {
      magnets = new Magnet[8];
    }
    for (int i = 0; i < magnets.length; i++) {
      magnets[i] = null;
    }
    magnetsCount = 0;
    magnetStarted = false;

    if (doors == null) {
      doors = new Door[8];
    }
    for (int i = 0; i < doors.length; i++) {
      doors[i] = null;
    }
    doorsCount = 0;

    if (devourers == null) {
      devourers = new Devourer[8];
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
      armoredBubiks = new Bubik[5];
    }
    for (int i = 0; i < armoredBubiks.length; i++) {
      armoredBubiks[i] = null;
    }

    if (armorUseTimes == null) {
      armorUseTimes = new int[5];
    }
    for (int i = 0; i < armorUseTimes.length; i++) {
      armorUseTimes[i] = 0;
    }

    if (armorBlinkStates == null) {
      armorBlinkStates = new boolean[5];
    }
    for (int i = 0; i < armorBlinkStates.length; i++) {
      armorBlinkStates[i] = false;
    }

    armoredBubiksCount = 0;

    bubiksCount = 0;
  }
}
