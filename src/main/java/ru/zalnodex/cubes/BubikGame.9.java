package ru.zalnodex.cubes;

import android.util.Log;

/**
 * Игра Кубы.
 * 
 */
public class BubikGame implements IActiveGamePart, IBubikGame
{
	static int MAP_BY_BUBIK_SPEED = 8;
	static int BUBIK_FALL_SPEED = 20;
	/**
	 * Static offsets added to every element's coordinates when drawing, shared by all instances.
	 */
	private static int elemX = 0;
	private static int elemY = 0;

	private int state = 0;
	private int time = 0;
	private int pressedKey = 0;
	/**
	 * Фича (компонент) у которого в данный момент есть фокус ввода. (0 - карта, 1 - интерфейс).
	 */
	private int focus = 0;

	private Image levelBgImage = null;
	private String levelBgImageFile = null;

	private int cursorX = 0;
	private int cursorY = 0;
	private int cursorCenterX = 0;
	private int cursorCenterY = 0;

	private int mapAreaX = 0;
	private int mapAreaWidth = 0;
	private int mapViewportX = 0;
	private int mapViewportY = 0;
	private int mapViewportWidth = 0;
	private int mapViewportHeight = 0;
	private int mapX = 0;
	private int mapY = 0;
	private int blockSize = 0;
	private int blockHalfSize = 0;
	private int blocksInCol = 0;

	private byte[][] blocksMap = null;
	private byte[][] basicBlocks = null;

	private Element elements[] = null;
	private int elementsCount = 0;

	// Включился ли магнит.
	private boolean magnetStarted = false;

	// Текущий выбранный бубик.
	private Bubik selectedBubik = null;
	// Направление передвижения выбранного бубика (0 - нет движения).
	private int bubikMoveDir = 0;
	// Флаг указывающий, что выбранный бубик должен начать падать.
	private boolean selectedBubikNeedToFall = false;
	// Флаг указывающий, что выбранный бубик сейчас падает.
	private boolean selectedBubikFalling = false;
	// Флаг указывающий, что выше стоящие бубики должны начать падать.
	private boolean upperBubiksNeedToFall = false;
	// Флаг указывающий, что выше стоящие бубики сейчас падают.
	private boolean upperBubiksFalling = false;
	// Первые из бубиков, которые должны упасть.
	private Bubik firstUpperBubiks[] = null;
	// Количество элементов в firstUpperBubiks.
	private int firstUpperBubiksCount = 0;
	// Падающие бубики.
	private Bubik fallingBubiks[] = null;
	// Количество элементов в fallingBubiks.
	private int fallingBubiksCount = 0;
	// Время окончания падения бубиков.
	private int bubikFallEndTime = 0;
	// Соседи упавших бубиков.
	private Bubik fallNeighbours[] = null;
	// Количество элементов в fallNeighbours.
	private int fallNeighboursCount = 0;
	// Бубики, которые будут разрушены.
	private Bubik[] bubiksToDestroy = null;
	// Количество всех бубиков, которые будут разрушены.
	private int bubiksToDestroyCount = 0;
	// Время начала анимации лиц разрушаемых бубиков. Не ноль, пока она идет.
	private int bubiksDestroyFaceStartTime = 0;
	// Стартовое время для анимков разрушения, когда бубики бурно расчленяются и разлетаются.
	private int bubiksDestroyStartTime = 0;
	// Система частиц.
	private ParticleSystem particles = null;

	//
	// Кластер различного.
	//
	// Особые (перекрашенные) бубики.
	private Bubik[] specialBubiks = null;
	// Количество элементов в specialBubiks.
	private int specialBubiksCount = 0;

	//
	// Кластер для интерфейса.
	//
	// Заполник для мини ячеек под пауэр апы.
	private Image miniBlocksImage = null;
	/** Ячейки пауэрапов. */
	private PowerupCell powerupCells[] = null;
	/** Индекс выбранного пауэрапа в powerupCells. */
	private int selectedPowerup = 0;
	/** Какой в данный момент пауэр ап активирован для использования. (-1 если режим отключен). */
	private int activatedPowerup = 0;
	/** Тип активированного пауэрапа. */
	private int activatedPowerupType = 0;
	/** Набор фишек одетых в броню. */
	private Bubik[] armoredBubiks = null;
	/** Количество элементов в armoredBubiks. */
	private int armoredBubiksCount = 0;
	/** Время включения брони бубиков. */
	private int[] armorUseTimes = null;
	/** Состояние бронированных бубиков (мигают ли лица). */
	private boolean[] armorBlinkStates = null;
	/** Для отсчета времени перед появлением в нужной ячейке перекрашенного бубика. */
	private int repaintStartTime = 0;
	/** Перекрашиваемый бубик. */
	private Bubik paintingBubik = null;
	/** Для отсчета времени эффекта тряски карты. */
	private int shakeStartTime = 0;
	private int lastShakeTime = 0;
	private int shakeX = 0;
	private int shakeY = 0;
	private int shakeIndex = 0;
	/** Для отсчета времени для смены текущих координат карты. */
	private int mapByBubikTime = 0;
	private int mapByBubikDeathZoneSize = 0;

	private void checkForFalling(final Bubik bubik, final int newCol)
	{
		// The cell below is checked in newCol, the column being moved into. 100 marks an empty
		// cell, and values below 100 are indices into elements. Only an aligned, unheld selected
		// bubik that is not already falling is stopped.
		if (selectedBubik != null && !selectedBubikNeedToFall && !selectedBubikFalling && selectedBubik.getAlignX() == -1
				&& selectedBubik.getRow() < blocksInCol - 1 && blocksMap[bubik.getRow() + 1][newCol] == 100
				&& selectedBubik.getHolder() == null)
		{
			// Под выбранным бубиком пусто, он должен упасть
			selectedBubikNeedToFall = true;
			Log.d("BubikGame", "checkForFalling 0000000");
			stopBubik(selectedBubik, false);
		}

		// This check uses the bubik's own column, not newCol. Once upperBubiksNeedToFall is set,
		// the next check cannot fire in the same call.
		if (!upperBubiksNeedToFall && !upperBubiksFalling && blocksMap[bubik.getRow() + 1][bubik.getCol()] == 100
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
				selectedBubik.getRow() < blocksInCol - 1 && blocksMap[bubik.getRow() + 1][newCol] == 109)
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
		boolean Return = true;
		int row = b.getRow();
		int newCol = b.getCol();

		if (--row >= 0 && blocksMap[row][newCol] < 100) {
			// Сверху стоит бубик
			final Bubik upper = (Bubik) elements[blocksMap[row][newCol]];

			// Same type is required. A shared group id other than -1 disqualifies, as does an
			// upper neighbour held by a Crane.
			if (b.getType() != upper.getType() || (b.getGroupId() != -1 && b.getGroupId() == upper.getGroupId())
					|| (upper.getHolder() != null && (upper.getHolder() == null || upper.getHolder() instanceof Crane))) {
				Return = false;
			}
			
		} else {
			// row was already decremented, so adding 2 lands on the row just below b.
			row += 2;
			if (row < blocksInCol && blocksMap[row][newCol] < 100) {
				// Снизу стоит бубик
				final Bubik lower = (Bubik) elements[blocksMap[row][newCol]];
				if (b.getType() != lower.getType() || (b.getGroupId() != -1 && b.getGroupId() == lower.getGroupId())
						|| (lower.getHolder() != null && (lower.getHolder() == null || lower.getHolder() instanceof Crane))) {
					Return = false;
				}
			} else {
				Return = false;
			}
		}

		return Return;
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
		if (selectedBubik != null && bubikMoveDir != 0 && (Math.abs(cursorX - cursorCenterX) > mapByBubikDeathZoneSize || Math.abs(cursorY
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
		if (repaintStartTime != 0 && time - repaintStartTime > 500)
		{

			// Перекрашиваемый бубик ушел в мир иной
			blocksMap[paintingBubik.getRow()][paintingBubik.getCol()] = 100;
			removeElement(paintingBubik);

			// Перекрашиваемый бубик меняет свою физиономию
			final Bubik secondBubik = new Bubik(blockSize, paintingBubik.getRow(), paintingBubik.getCol(), activatedPowerupType + 102);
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
		else if (activatedPowerupType == 7)
		{
			activatedPowerupType = -1;
			activatedPowerup = -1;
		}
		else if (armoredBubiksCount != 0)
		{
			for (int i = 0; i < armoredBubiksCount; i++)
			{
				// Armor lasts 15000 ms and blinks during its last 3000 ms.
				if (time - armorUseTimes[i] < 15000)
				{
					// Броня действует, проверяем нужно ли заставить ее мигать
					if (time - armorUseTimes[i] > 12000)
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
			if (time - shakeStartTime <= 500)
			{
				// A new offset is taken at most every 20 ms, cycling through SHAKE_OFFSETS for 500
				// ms.
				if (time - lastShakeTime > 20)
				{
					shakeX = SHAKE_OFFSETS[shakeIndex][0];
					shakeY = SHAKE_OFFSETS[shakeIndex][1];
					shakeIndex++;
					shakeIndex %= SHAKE_OFFSETS.length;
					lastShakeTime = time;

					updateMap();
					alignCusor();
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
			if (state != 4)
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
						if (bubik == selectedBubik && (bubikMoveDir == 1 || bubikMoveDir == 2) && !magnetStarted)
						{
							// Бубик хочет уехать
							Anm.play(g, bubik.getMovingDustAnm(), bubikMoveDir == 2, elemX + bubik.getX(), elemY + bubik.getY(),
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
									Anm.play(g, "400", "n1.anm3", false, elemX + bubik.getX(), elemY
											+ bubik.getY(), time, -1, true, false);

									// Левый зрачок
									Anm.play(g, "401", "n1.anm3", false, elemX
											+ bubik.getLeftEyeCenterX() + bubik.getLeftPupilX(), elemY + bubik.getEyesCenterY()
											+ bubik.getLeftPupilY(), time, -1, true, false);
									// Правый зрачок
									Anm.play(g, "401", "n1.anm3", false, elemX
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
				if (armorBlinkStates[j] && time % 500 >= 250)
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
							Anm.play(g, "300", "n1.anm3", false, elemX + bubik.getX(), elemY + bubik.getY(), time, -1, true, false);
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

}
