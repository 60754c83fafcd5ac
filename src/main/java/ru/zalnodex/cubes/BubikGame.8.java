package ru.zalnodex.cubes;

public class BubikGame implements IActiveGamePart, IBubikGame{
	private static Anm destroyEffectAnm1 = null;
	private static Anm destroyEffectAnm2 = null;
	private static int elemX = 0;
	private static int elemY = 0;

	private int time;
	private int pressedKey;
	private int focus;
	private int cursorX;
	private int cursorY;
	private int mapViewportX;
	private int mapViewportY;
	private int mapX;
	private int mapY;
	private int blockSize;
	private int blockHalfSize;
	private int blocksInRow;
	private int blocksInCol;

	private byte[][] blocksMap;
	private byte[][] basicBlocks;
	private int basicBlocksCount;
	private int[][] devourerBlocks;
	private int devourerBlocksCount;
	private Element[] elements;
	private int elementsCount;
	private Button[] buttons;
	private int buttonsCount;
	private Door[] doors;
	private int doorsCount;

	private Devourer[] devourers;
	private int devourersCount;
	private Smile[] smiles;
	private int smilesCount;
	private Bubik selectedBubik;
	private boolean bubikCanMoveLeft;
	private boolean bubikCanMoveRight;
	private int bubikMoveDir;
	private boolean selectedBubikNeedToFall;
	private boolean upperBubiksNeedToFall;
	private boolean otherBubiksNeedToFall;

	private int pointsAnmX;
	private int pointsAnmY;

	private ParticleSystem particles;
	private int devourerAppearInterval;
	private int devourerLastTime;
	
	private Bubik devouredBubik;
	private Door devouredDoor;
	
	private int smileAppearInterval;
	private int smileLastTime;
	private int smileAppearings;
	private int smilePointsTime;

	private Bubik[] specialBubiks;
	private int specialBubiksCount;

	private int cursorSpecialHitTime;
	private int cursorSpecialHitRow;
	private int cursorSpecialHitCol;
	
	private Bubik freemovingBubik;
	private int bubikTouchMapMoveX;
	
	private boolean isLoss;
	private int lossReason;
	
	private int craneWorkX = -1;
	private int craneWorkY = -1;
	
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
					if (d.getBlocksCount() < 5) {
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
						blocksMap[d.getRow()][d.getCol()] = 100;
						checkWhereBubikCanMove();
					}
				}
				continue;
			}

			if (d.isClosed() && d.getBlocksCount() == 0) {
				d.setBlocksDisappearStartTime(0);
				d.setClosed(false);
				blocksMap[d.getRow()][d.getCol()] = 100;
				checkWhereBubikCanMove();
			}
		}
	}
	
	private void findBubikToPullUpByMagnet(Magnet m) {
		int row, col;
		row = m.getRow();
		col = m.getCol();
		// Scans downward from the magnet past empty cells, where 100 marks an empty cell.
		do row++; while (row < blocksInCol && blocksMap[row][col] == 100);
		int index = blocksMap[row][col];
		// Values below 100 are element indices. Here such an element is assumed to be a Bubik.
		if (index < 100) {
			Bubik b = (Bubik) elements[index];
			if (selectedBubik == b) {
				selectedBubikNeedToFall = false;
				if (bubikMoveDir != 0) {
					selectedBubik.calcCoords();
					stopBubik(b, false);
				}
			}
			// 4: the bubik is being pulled up by a magnet
			bubikMoveDir = 4;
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

	static int BUBIK_PULL_UP_SPEED = 20;
	static int BUBIK_PULL_UP_ACCEL = 40;
	private int bubikPullUpSpeed;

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
			bubikMoveDir = 0;
			m.setPullUpStartTime(0);
			m.setCatchStartTime(time);
			
			particles.createSaluteParticles(m.getSparkles1X(), m.getSparkles1Y(), 3, 
					0, 40, 40, 30, 450, 0,
					Anm.get("map.anm3", "47"), false);
			particles.createSaluteParticles(m.getSparkles2X(), m.getSparkles2Y(), 3, 
					0, 40, 40, 30, 450, 0, 
					Anm.get("map.anm3", "47"), false);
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
						time - d.getIdleStartTime() > 3000) {
					d.setIdleStartTime(0);
					
					
					int row = d.getRow() - 1;
					int col = d.getCol();
					
					// A devourer below a cell holding 115 removes exactly one block from the
					// matching door.
					if (row >= 0 && blocksMap[row][col] == 115) {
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
								if (bubikMoveDir != 0) {
									stopBubik(devouredBubik, false);
									devouredBubik.setX(d.getX());
								}
								releaseBubikSelection();
							}
							// The cell is cleared before removal. Every bubik's index is then
							// written back into the map, which also clears all destroy marks.
							blocksMap[devouredBubik.getRow()][devouredBubik.getCol()] = 100;
							removeElement(bubikIndex);
							updateBubikIndicesInMap();
							d.setConsumeStartTime(time);
						}
					}
				} else if (d.getConsumeStartTime() != 0 &&
						time - d.getConsumeStartTime() > d.getConsumeAnm().getDur()) {
					d.setConsumeStartTime(0);
					d.setDisapperStartTime(time);
					
					if (devouredDoor != null) {
						devouredDoor.setBlocksDisappearStartTime(0);
					}
				} else if (d.getDisapperStartTime() != 0 &&
						time - d.getDisapperStartTime() > d.getDisappearAnm().getDur()) {
					// Once a devourer has swallowed a bubik, the loss cannot be avoided. A hit is
					// only accepted before consuming starts.
					if (devouredBubik != null) {
						isLoss = true;
						// 2: a bubik was eaten by a devourer
						lossReason = 2;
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
		if (smileAppearings < 8 &&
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
										Anm.get("map.anm3", "cursor4").getDur() / 2) {
					smilesCount = 0;
					smileLastTime = time + M.random(smileAppearInterval / 2) -
							smileAppearInterval / 4;
					Flare.addFlare(new Flare(smiles[0].getX(), smiles[0].getY(),
							2.5f, 6.0f, 1.0f, 0.3f,
							new Anm[] {destroyEffectAnm1, destroyEffectAnm2}));
					FlyingScores.fire("" + 500, Menu.font1,
							smiles[0].getX(), smiles[0].getY(), smiles[0].getX(),
							smiles[0].getY() - 50, 900L);
					addPoints(5);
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
						time - s.getIdleStartTime() > 3000) {
					s.setIdleStartTime(0);
					s.setDisapperStartTime(time);
				} else if (s.getHitStartTime() != 0 &&
						time - s.getHitStartTime() > s.getHitAnm().getDur()) {
					s.setHitStartTime(0);
					s.setDisapperStartTime(time);
				} else if (s.getDisapperStartTime() != 0 &&
						time - s.getDisapperStartTime() > s.getDisappearAnm().getDur()) {
					smilesCount = 0;
					smileLastTime = time + M.random(smileAppearInterval / 2) -
							smileAppearInterval / 4;
				}
			}
		}
		
		if (smilePointsTime != 0 &&
				time - smilePointsTime > Anm.get("map.anm3", "106").getDur()) {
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
					(blocksMap[selectedBubik.getRow()][selectedBubik.getCol() - 1] == 100);
			bubikCanMoveRight = right && 
					selectedBubik.getCol() + 1 < blocksInRow &&
					(blocksMap[selectedBubik.getRow()][selectedBubik.getCol() + 1] == 100);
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
		} else if (bubikMoveDir == 1) {
			// moving left: align to the next column on the left unless stopped by a collision
			if (bubik.getX() < bubik.getAlignX() && !collision) {
				bubik.setAlignX(bubik.getAlignX() - blockSize);
			}
		} else if (bubikMoveDir == 2) {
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
		if (bubikMoveDir != 4)
			bubikMoveDir = 0;
		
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
			if (blocksMap[b.getRow()][b.getCol()] == 100) {
				int index = blocksMap[oldRow][oldCol];
				blocksMap[oldRow][oldCol] = 100;
				blocksMap[b.getRow()][b.getCol()] = (byte) index;
			} else {
				// target cell is occupied: snap back to the old column
				b.setX(blockSize * oldCol + blockHalfSize);
				b.calcRowAndCol();
				int index = blocksMap[oldRow][oldCol];
				blocksMap[oldRow][oldCol] = 100;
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
		if (dir == 1) {
			int newX = bubik.getMoveStartX() - offset;
			
			// A value other than -1 is the drag target. The bubik must not pass it.
			if (bubikTouchMapMoveX != -1 && newX < bubikTouchMapMoveX) {
				newX = bubikTouchMapMoveX;
			}
			
			// This is the column under the left edge, with one pixel of slack. With blockSize 20,
			// a bubik at x = 49 stays in column 2 and moves into column 1 at x = 48.
			int newCol = (newX + 1 - blockHalfSize) / blockSize;
			if (newX - blockHalfSize >= 0 &&
					(newCol == bubik.getCol() || blocksMap[bubik.getRow()][newCol] == 100) &&
					newCol != craneWorkX) {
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
		if (dir == 2) {
			int newX = bubik.getMoveStartX() + offset;
			
			if (bubikTouchMapMoveX != -1 && newX > bubikTouchMapMoveX) {
				newX = bubikTouchMapMoveX;
			}
			
			// This is the column under the right edge, with two pixels of slack. With blockSize
			// 20, a bubik at x = 50 stays in column 2 and moves into column 3 at x = 52.
			int newCol = (newX - 2 + blockHalfSize) / blockSize;
			// The right edge must stay inside the map width.
			if (blockHalfSize + newX <= Map.getWidth() &&
					(newCol == bubik.getCol() || blocksMap[bubik.getRow()][newCol] == 100) &&
					newCol != craneWorkX) {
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
}
