package ru.zalnodex.cubes;

/**
 * Game screen logic for one level: grid map, bubiks and the buttons, lasers, cranes, magnets and
 * doors they drive, plus HUD layout. All timers count in the units of time, and a start time of 0
 * means that phase is not running.
 */
public class BubikGame implements IActiveGamePart, IBubikGame
{
  private static Anm destroyEffectAnm1 = null;
  private static Anm destroyEffectAnm2 = null;
  private static Anm destroyEffectAnm3 = null;
    
  private int time = 0;
  
  private GraphPair interfaceGp = null;
  
  private Font smallFont = null;
  private Font hudFont = null;
  
  // Координаты курсора (экранные)
  private int cursorX = 0;
  private int cursorY = 0;
  
  // Координаты верхнего левого угла вьюпорта карты (экранные)
  private int mapViewportX = 0;
  private int mapViewportY = 0;
  // Ширина вьюпорта карты
  private int mapViewportWidth = 0;
  // Высота вьюпорта карты
  private int mapViewportHeight = 0;
  // Текущие координаты верхнего левого угла карты (в пикселях)
  private int mapX = 0;
  private int mapY = 0;
  // Размер блока на игровой карте
  private int blockSize = 0;
  private int blockHalfSize = 0;
  // Кол-во блоков игровой карты в столбце и в строке
  private int blocksInRow = 0;
  private int blocksInCol = 0;
  // Массив для хранения блоков и бубиков, расположенных на игровой карте
  // Значения меньше 100 - индексы бубиков в массиве элементов, 100 - пустая клетка
  private byte[][] blocksMap = null;
  // Массив для хранения игровых элементов на карте
  private Element[] elements = null;
  // Кол-во элементов в массиве
  private int elementsCount = 0;
  // Массив для хранения кнопок
  private Button[] buttons = null;
  // Кол-во кнопок в массиве
  private int buttonsCount = 0;
  // Массив для хранения лазеров
  private Laser[] lasers = null;
  // Кол-во лазеров в массиве
  private int lasersCount = 0;
  // Признак запуска магнита
  private boolean magnetStarted = false;
  // Массив для хранения дверей
  private Door[] doors = null;
  // Кол-во дверей в массиве
  private int doorsCount = 0;
  // Количество оставшихся бубиков
  private int bubiksCount = 0;
  // Выделенный текущий бубик
  private Bubik selectedBubik = null;
  // Направление перемещения выделенного бубика (0 - бубик не перемещается)
  private int bubikMoveDir = 0;
  // Признак необходимости падения выделенного бубика после остановки
  private boolean selectedBubikNeedToFall = false;
  // Признак необходимости падения бубиков, стоявших над уничтоженными бубиками, на текущем шаге
  private boolean upperBubiksNeedToFall = false;
  // Признак падения бубиков, стоявших над уничтоженными бубиками (для отслеживания окончания падения)
  private boolean upperBubiksFalling = false;
  // Массив для хранения списка бубиков, стоящих сразу над уничтоженными бубиками
  private Bubik[] firstUpperBubiks = null;
  // Кол-во бубиков, стоящих сразу над уничтоженными бубиками
  private int firstUpperBubiksCount = 0;
  // Признак отпускания магнита на текущем шаге
  private boolean otherBubiksNeedToFall = false;
  // Признак падения бубиков, снятых с магнита (для отслеживания окончания падения)
  private boolean otherBubiksFalling = false;
  // Массив для хранения списка бубиков, попавших под уничтожение
  private Bubik[] bubiksToDestroy = null;
  // Кол-во бубиков, попавших под уничтожение
  private int bubiksToDestroyCount = 0;
  /**
   * These two fields run destruction in two phases: the face animation first, then the destroy
   * animation. At most one of them is non-zero at a time.
   */
  private int bubiksDestroyFaceStartTime = 0;
  private int bubiksDestroyStartTime = 0;
  // Координата X для начисления очков
  private int pointsAnmX = 0;
  // Координата Y для начисления очков
  private int pointsAnmY = 0;
  // Массив для хранения бубиков, снятых с магнита
  private Bubik[] specialBubiks = null;
  // Кол-во бубиков, снятых с магнита
  private int specialBubiksCount = 0;
  // Высота нижнеей панели
  private int bottomPartHeight = 0;
  // Координата X звезд, расположенных в левой и правой части верхней полосы
  private int leftStarsX = 0;
  private int rightStarsX = 0;
  // Координата Y верхней полосы
  private int topStripeY = 0;
  // Координата Y центральной полосы
  private int middleStripeY = 0;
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
  private int miniMapWidth = 0;
  private int miniMapHeight = 0;
  private int miniMapFrameWidth = 0;
  private int miniMapFrameHeight = 0;
  // Координаты рамки миникарты
  private int miniMapBorderX = 0;
  private int miniMapBorderY = 0;
  private int miniMapBorderWidth = 0;
  private int miniMapBorderHeight = 0;
  // Координаты очков
  private int pointsY = 0;
  // Клетки инструментов
  private PowerupCell[] powerupCells = null;
  // Активированный инструмент (если -1, то не активирован)
  private int activatedPowerup = 0;
  // Количество инструментов перекраски
  private int totalRepaints = 0;
  private int repaintStartTime = 0;
  private String drawFlyingPoints = null;
  private boolean isLoss = false;
  /**
   * The only value set in this class is 1, when some colour has exactly one bubik left.
   */
  private int lossReason = 0; // 0 - нет сбоса, 1 - нету пары у оставшегося бубика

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
        if (selectedBubik != null && (bubikMoveDir == 1 || bubikMoveDir == 2))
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
     bubiksCounts[b.getType() - 102]++;
    }

   for (i = 0; i < bubiksCounts.length; i++)
    if (bubiksCounts[i] == 1)
    {
     isLoss = true;
     lossReason = 1;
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
       if (Math.abs(upperX - b.getUpperBubik().getX()) >= blockHalfSize || blocksMap[b.getRow() - 1][b.getCol()] == 100)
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
       if (selectedBubik != null && (bubikMoveDir == 1 || bubikMoveDir == 2))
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

         if (selectedBubik != null && bubikMoveDir != 0)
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
        d.setBlockAddRemoveLimit(5);
       }
       // Если дверь открыта при отсутсвии нажатия,
       // то закрываем дверь
       else
       {
        d.setClosed(true);
        // The door cell is written with 115, which is neither 100 (empty) nor a bubik index, so
        // the cell blocks movement. The allowed moves are recomputed at once.
        blocksMap[d.getRow()][d.getCol()] = 115;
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
         blocksMap[d.getRow()][d.getCol()] = 115;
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
         d.setBlockAddRemoveLimit(5);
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
     else blocksMap[d.getRow()][d.getCol()] = 100;
   }
  }

  private void initInterface()
  {
   // Each cell is the tool icon plus 12 px. For example, a 40 px icon gives a 52 px cell, a 13 px
   // gap, and a panel of (52 + 13) * 3 = 195 px.
   powerupCellWidth = interfaceGp.rects[80].w + 12;
   powerupCellHeight = interfaceGp.rects[80].h + 12;
   powerupCellSpace = powerupCellWidth / 4;
   powerupsPanelWidth = (powerupCellWidth + powerupCellSpace) * 3;
   powerupSelectedOffset = powerupCellSpace;
   bottomPartHeight = interfaceGp.rects[100].h;
   leftStarsX = 0;
   rightStarsX = Midlet.width - interfaceGp.rects[99].w;
   topStripeY = interfaceGp.rects[99].h;
   middleStripeY = Midlet.height - bottomPartHeight - 2;
   // Levels are numbered within a part, 12 per part. For example, a selected level of 13 shows as
   // "<part>-2".
   levelLabel = String.valueOf(Settings.getSelectedGamePart()) + "-" + String.valueOf(Settings.getSelectedLevel() % 12 + 1);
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
   powerupCells = new PowerupCell[3];

   int[][] layerData = Map.getLayerRects(4);
   int type = 0;

   totalRepaints = 0;
   
   for (int i = 0; i < layerData.length; i++)
   {
    // Определяем тип инструмента по идентификатору на слое карты
    switch(layerData[i][2])
    {
     // Ids 79 to 85 are all repaint tools. Each one counts toward totalRepaints, which
     // checkForNoPairBubiks relies on.
     case 79: type = 0; totalRepaints++; break;
     case 80: type = 6; totalRepaints++; break;
     case 81: type = 3; totalRepaints++; break;
     case 82: type = 4; totalRepaints++; break;
     case 83: type = 5; totalRepaints++; break;
     case 84: type = 1; totalRepaints++; break;
     case 85: type = 2; totalRepaints++; break;
     
     case 87: type = 7; break;
     case 95: type = 8; break;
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
}
