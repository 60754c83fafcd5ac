package ru.zalnodex.cubes;

import android.util.Log;

public class BubikGame implements IActiveGamePart, IBubikGame {	
	private static int elemX = 0;
	private static int elemY = 0;	
	
	static int CURSOR_INIT_SPEED = 8;
	static int CURSOR_SPEED_ACCEL = 2; 
	
	static int MAP_INIT_SPEED = 5;
	static int MAP_SPEED_ACCEL = 2;	

	private int time = 0;
	private int pressedKey = 0;
	private int releasedKey = 0;
	private int focus = 0;
	
	private int cursorX = 0;
	private int cursorY = 0;
	private int cursorCenterX = 0;
	private int cursorCenterY = 0;
	
	// grid coords
	private int cursorGridX = 0;
	private int cursorGridY = 0;
	private int previousCursorGridX = 0;
	private int previousCursorGridY = 0;	
	
	// cursor and map movement
	// direction bits: 1 - left, 2 - right, 4 - up, 8 - down; 16 - aligning to the grid
	private int cursorDir = 0;
	private int cursorSpeed = 0;
	private int cursorMoveStartTime = 0;
	private int cursorMoveStartX = 0;
	private int cursorMoveStartY = 0;
	
	private int mapViewportX = 0;
	private int mapViewportY = 0;
	private int mapViewportWidth = 0;
	private int mapViewportHeight = 0;	
	private int mapX = 0;
	private int mapY = 0;	
	private int mapMoveStartTime = 0;
	private int mapMoveStartX = 0;
	private int mapMoveStartY = 0;
	private int mapSpeed = 0;
	private int blockSize = 0;
	private int blockHalfSize = 0; 
	
	private int blocksInRow = 0; 
	private int blocksInCol = 0;
	/**
	 * Indexed [row][col]. The value 100 marks an empty cell; values below 100 are indices into
	 * elements and are read as Bubik.
	 */
	private byte[][] blocksMap = null;
	
	private Element[] elements = null;	
	
	private boolean bubikUnderCursor = false;
	private Bubik selectedBubik = null;
	private int bubikMoveDir = 0;
	private boolean selectedBubikNeedToFall = false;
	private boolean selectedBubikFalling = false;
	private boolean upperBubiksNeedToFall = false;
	private boolean upperBubiksFalling = false;
	private Bubik[] firstUpperBubiks = null;
	private int firstUpperBubiksCount = 0;
	private boolean otherBubiksNeedToFall = false;
	private int fallingBubiksCount = 0;
	private int bubiksToDestroyCount = 0;

	private ParticleSystem particles = null;
	
	private int cursorSpecialHitTime = 0;
	
	private int miniMapX = 0;
	private int miniMapY = 0;
	private int miniMapBlockSize = 0;	
	private int miniMapFrameWidth = 0;
	private int miniMapFrameHeight = 0;
	private int miniMapFrameX = 0;
	private int miniMapFrameY = 0;	

	private PowerupCell[] powerupCells = null;	
	private int activatedPowerup = 0;
	private int activatedPowerupType = 0;

	private Bubik freemovingBubik = null;
	private boolean freemovingBubikFirstMoved = false;
	private boolean bubikTouched = false;
	
	private int shakeX = 0;
	private int shakeY = 0;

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
						cursorDir = 4;
						moveStarted = true;
						break;
					case 10:
						cursorDir = 6;
						moveStarted = true;
						break;
					case 11:
						cursorDir = 1;
						moveStarted = true;
						break;
					case 13:
						cursorDir = 2;
						moveStarted = true;
						break;
					case 14:
						cursorDir = 9;
						moveStarted = true;
						break;
					case 15:
						cursorDir = 8;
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
						blocksMap[freemovingBubik.getRow()][freemovingBubik.getCol()] = (byte) 100;
						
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
			if (releasedKey != 2147483642 && cursorDir != 16) {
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
		
		
		if (cursorDir == 16 || cursorDir == 0) {
			/*
			 * перемещение курсора к центральной позиции иди новой после переключения бубика
			 * или возвращение курсора на верную позицию в сетке
			 */
			if (cursorDir == 16) {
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
					cursorDir = 0;
					mapMoveStartTime = 0;
					cursorMoveStartTime = 0;
					checkIfBubikUnderCursor();					
				}
			} else
            if (cursorDir == 0 && bubikMoveDir == 0) {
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
			if ((cursorDir & 1) > 0) {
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
			if ((cursorDir & 2) > 0) {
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
			if ((cursorDir & 4) > 0) {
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
			if ((cursorDir & 8) > 0) {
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

		// updateMap must run first, because alignCusor and the particle position read the
		// elemX/elemY it recomputes.
		if (mapPosChanged) {
			updateMap();
			alignCusor();
			particles.setWorldPos(elemX, elemY);
			setMiniMapFrame();
		}

		if (cursorDir != 16 && cursorDir != 0) {	
			// Speed rises the longer the key is held. After 500 units the cursor runs at 8 +
			// 2*500/100 = 18 and the map at 5 + 2*500/100 = 15.
			cursorSpeed = CURSOR_INIT_SPEED + CURSOR_SPEED_ACCEL * cursorTimeDiff / 100;
			mapSpeed = MAP_INIT_SPEED + MAP_SPEED_ACCEL * cursorTimeDiff / 100;
		}
				
		if (cursorSpecialHitTime != 0) {
			Anm cursor4Anm = Anm.get("map.anm3", "cursor4");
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
	
	private void alignCusor() {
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
			if ((cursorDir & 1) > 0 && cursorGridX >= 0) {
				cursorGridX -= blockSize; 
			} else if ((cursorDir & 2) > 0 && cursorGridX <= Map.getWidth()) {
				cursorGridX += blockSize;
			}
		} else {
			// After a longer move, take the next center ahead of the cursor. Moving left in the
			// left half of a cell, or right in the right half, goes one block further.
			if (Math.abs(cursorMapX - previousCursorGridX) > blockSize) {
				if ((cursorDir & 1) > 0 && cursorGridX >= 0 && (cursorMapX % blockSize) < blockHalfSize) {
					cursorGridX -= blockSize;
				} else if ((cursorDir & 2) > 0 && cursorGridX <= Map.getWidth() && (cursorMapX % blockSize) > blockHalfSize) {
					cursorGridX += blockSize;
				}
			}
		}
		// Keep the target within the map.
		if (cursorGridX < 0) cursorGridX += blockSize;
		if (cursorGridX > Map.getWidth()) cursorGridX -= blockSize;
		
		cursorGridY = (cursorMapY / blockSize) * blockSize + blockHalfSize;
		
		if (cursorGridY == previousCursorGridY) {
			if ((cursorDir & 8) > 0 && cursorGridY <= Map.getHeight()) {
				cursorGridY += blockSize;
			} else if ((cursorDir & 4) > 0 && cursorGridY >= 0) {
				cursorGridY -= blockSize; 
			}	
		} else {
			if (Math.abs(cursorMapY - previousCursorGridY) > blockSize) {
				if ((cursorDir & 8) > 0 && cursorGridY >= 0 && (cursorMapY % blockSize) > blockHalfSize) {
					cursorGridY += blockSize;
				} else if ((cursorDir & 4) > 0 && cursorGridY <= Map.getHeight() && (cursorMapY % blockSize) < blockHalfSize) {
					cursorGridY -= blockSize; 
				}
			}		
		}
		if (cursorGridY < 0) cursorGridY += blockSize;
		if (cursorGridY > Map.getHeight()) cursorGridY -= blockSize;
	
		previousCursorGridX = cursorGridX;
		previousCursorGridY = cursorGridY;
		cursorDir = 16;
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
									cursorDir = 0;
								}
							}
						}	
					}
				} else {
					// A second press releases the selection, but only once nothing is falling or
					// moving.
					if (!selectedBubikNeedToFall && fallingBubiksCount == 0 && bubikMoveDir == 0 && cursorDir == 0) {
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
				if (blocksMap[row][col] == 100) {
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
							&& blocksMap[selectedBubik.getRow() + 1][selectedBubik.getCol()] == 100) {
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
}
