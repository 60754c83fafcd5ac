package ru.zalnodex.cubes;

import android.util.Log;

public class BubikGame implements IActiveGamePart, IBubikGame {
	
	private static int elemY = 0;	

	// Flying of bubiks:
	
	static int BUBIK_FALL_SPEED = 20;							// Pixels per 100 ms.
	static int BUBIK_FALL_ACCEL = 40;							// Speed increase per 100 ms
	
	
	private int time = 0;
	
	private Font smallFont = null;
		
	// Bubiks:	
	
	private int cursorY = 0;
	
	private int blockSize = 0;
	private int blockHalfSize = 0;
	
	private int blocksInRow = 0;	
	private int blocksInCol = 0;	
	
	private byte[][] blocksMap = null;	
	private Element[] elements = null;
	
	private int[] countsInGroups = null;
	
	// Falling bubiks:
	
 	private Bubik selectedBubik = null;
	private int bubikMoveDir = 0;                               // 1, 2 - horizontal movement, 8 - falling
	
 	private boolean selectedBubikNeedToFall = false;
 	private boolean selectedBubikFalling = false;
 	
	private boolean upperBubiksNeedToFall = false;
 	private boolean upperBubiksFalling = false;
 	private Bubik[] firstUpperBubiks = null;   
 	private int firstUpperBubiksCount = 0;
	
	private boolean otherBubiksNeedToFall = false;
 	private boolean otherBubiksFalling = false;
 	
	private Bubik[] fallingBubiks = null;
 	private int fallingBubiksCount = 0;	
 	private int bubiksFallSpeed = 0;	
 	private int bubikFallEndTime = 0;
 	
 	private Bubik[] fallNeighbours = null;
 	private int fallNeighboursCount = 0;
 	
 	// Cleaning bubiks:
 	
 	private Bubik[] bubiksToDestroy = null;
	private int bubiksToDestroyCount = 0;	
	private int bubiksDestroyFaceStartTime = 0;
	private int bubiksDestroyStartTime = 0;
	
	// Queued cleaning:
	
	private boolean bubikDestroyFindingQueued = false;
	private Bubik[] destroyFindingQueuedBubiks = null;
	private int destroyFindingQueuedCount = 0;
	
	// Special bubiks:
 	
 	private Bubik[] specialBubiks = null;
 	private int specialBubiksCount = 0;
 	
 	// Points:
 	
	private int pointsX = 0;
	
 	private int levelPoints = 0;
 	private int initialPoints = 0;
 	
 	private int bubikPoints = 0;
 	private int bonusPoints = 0;
 	
 	private String drawPoints = null;
 	private String drawFlyingPoints = null;
 	private String curPointsAnm = null;
 	
 	// Bubiks shake:
 	
 	private int shakeStartTime = 0;
 		
 	// Flag to block cleaning bubiks:
 	
 	private boolean blockNormalDestroying = false;
	
	
	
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
					if( fallingBubiksCount >= 3 ) {						
						initShake();
					}
					// Set bubiks to stop positions:
					for( i = 0; i < fallingBubiksCount; i++ ) {
						bubik = fallingBubiks[i];
						// Shake on long falls:
						if( shakeStartTime == 0 ) {
							// Shake on falls of at least three blocks, unless a shake has already
							// started.
							if( bubik.getFallStopY() - bubik.getFallStartY() >= blockSize * 3 ) {					
								initShake();
							}
						}
						bubik.setY( bubik.getFallStopY() );
						updateBubikInMap( bubik );
						bubik.setAlignX( bubik.getX() );
						finishBubikMove( bubik );
					}
					bubikFallEndTime = time;
					otherBubiksFalling = false;
					upperBubiksFalling = false;
					selectedBubikFalling = false;					
					// Check for bubik on bottom surface:
					if( blocksMap[bubik.getRow() + 1][bubik.getCol()] == 101 ) {
						FallingParticles.addParticle( bubik.getX(), bubik.getY(), blockSize, Settings.getSelectedGamePart() );
					}					
					collectFallNeighbours();	
					if( SoundManager.getSoundFlag() ) {
						SoundManager.play( 4 );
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
					bubikMoveDir = 0;
				}				
			}	
		}
		else if( (bubikMoveDir == 1 || bubikMoveDir == 2) && !otherBubiksNeedToFall ) {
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
				while( row < blocksInCol - 1 && blocksMap[row][col] == 100 ) {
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
				bubikMoveDir = 8;	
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
					while( newRow < blocksInCol - 1 && blocksMap[newRow][col] == 100 ) {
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
					while( row < blocksInCol - 1 && blocksMap[row][col] == 100 ) {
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
					collectBubiksToDestroy( b.getRow(), b.getCol(), b.getType(), 15 );
					// A chain counts only if it has at least 2 bubiks and not all of them are from
					// one group. Otherwise the count is rolled back.
					if( bubiksToDestroyCount - previousCount < 2 || isInSameGroup( previousCount ) ) {
						// Too few bubiks or all of them are from one group:
						bubiksToDestroyCount = previousCount;							
					}	
					if( fallingBubiksCount > 0 || destroyFindingQueuedCount > 0 ) {
						// Check falling bubik neighbours too:
						previousCount = bubiksToDestroyCount;
						collectFallNeighboursToDestroy( b );						
						if( bubiksToDestroyCount - previousCount < 2 ) {
							bubiksToDestroyCount = previousCount;
						}
					}
				}	
				if( bubiksToDestroyCount >= 2 ) {
					// Clear blocks in map and start destroy animation:
					for( int j = 0; j < bubiksToDestroyCount; j++ ) {
						// Cells are emptied before updateBubikIndicesInMap renumbers the map at
						// the end of the method.
						blocksMap[bubiksToDestroy[j].getRow()][bubiksToDestroy[j].getCol()] = 100;	// mark as empty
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
						SoundManager.play( 3 );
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
					  	if( (checkDir & 1) > 0 ) {
							if( col - 1 >= 0 ) {
								collectBubiksToDestroy( row, col - 1, type, 11 );						  		
							}
						}
						if( (checkDir & 2) > 0 ) {
							if( row - 1 >= 0 ) {
								if( checkDir == 15 ) {
									collectBubiksToDestroy( row - 1, col, type, 7 );
								}
								else {
									collectBubiksToDestroy( row - 1, col, type, 2 );
								}
							}
						}
						if( (checkDir & 4) > 0 ) {
							if( col + 1 < blocksInRow ) {
								collectBubiksToDestroy( row, col + 1, type, 14 );	
							}
						}
						if( (checkDir & 8) > 0 ) {
							if( row + 1 < blocksInCol ) {
								if( checkDir == 15 ) {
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
						collectBubiksToDestroy( row, col, neighbour.getType(), 15 );
						if( bubiksToDestroyCount - initCount < 2 || isInSameGroup( initCount ) ) {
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
		if( pointsIndex == 5 ) {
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
}
