package ru.zalnodex.cubes;
import java.util.Vector;

public class BubikGame implements IActiveGamePart, IBubikGame {
	//Time info
	private int		time					= 0;
	//Input info
	private int		pressedKey				= 0;
	private int		focus					= 0; // {0 - Game, 1 - Powerups}
	//Level map info
	private int		blockSize	 			= 0;
	private int		blockHalfSize 			= 0;
	private int		blocksInRow				= 0;
	private int		blocksInCol				= 0;
	private byte[][]blocksMap 				= null;
	private byte[][]basicBlocks				= null;
	private int		basicBlocksCount		= 0;
	private int[][]	devourerBlocks			= null;
	private int		devourerBlocksCount		= 0;
	//Elements
	private Element[] elements				= null;
	private int		elementsCount			= 0;
	private Button[] buttons				= null;
	private int		buttonsCount			= 0;
	private Laser[] lasers					= null;
	private int		lasersCount				= 0;
	private Crane[] cranes					= null;
	private int		cranesCount				= 0;
	private Magnet[] magnets				= null;
	private int		magnetsCount			= 0;
	private Door[] doors					= null;
	private int		doorsCount				= 0;
	//Bubiks related
	private int		bubiksCount				= 0;
	private int[]	countsInGroups			= null;
	private int		lastEmotionCheckTime	= 0;
	private boolean	bubikDestroyFindingQueued = false;
	private char[]	timePlayedLabel			= null;
	//Powerups
	private PowerupCell[] powerupCells		= null;
	private int		activatedPowerup		= 0;
	private int		activatedPowerupType	= 0;
	//Free move
	private Bubik	freemovingBubik			= null;
	private boolean freemovingBubikFirstMoved = false;
	//Level state
	private int		levelPoints				= 0;
	private int		initialPoints			= 0;
	private int		bubikPoints				= 0;
	private int		bonusPoints				= 0;
	private boolean	isWin					= false;
	private boolean	isWholeGameWin			= false;
	private boolean	isLoss					= false;
	private int		lossReason				= 0;
	private int		levelStartTime			= 0;
	private int		timePlayed				= 0;
	private int		timePlayedLastUpdateTime = 0;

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
					blocksMap[row][col] = 101;
					// Once basicBlocks is full, further cells are still marked 101 in the map but
					// are not recorded in the list.
					if (basicBlocksCount < basicBlocks.length) {
						basicBlocks[basicBlocksCount][0] = (byte) row;
						basicBlocks[basicBlocksCount][1] = (byte) col;
						basicBlocksCount++;
					}
				}
				switch (rects[j][2]) {
				case 1:
					addElement(new Bubik(blockSize, row, col, 102));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 29:
					addElement(new Button(blockSize, row, col));
					blocksMap[row][col] = 109;
					break;
				case 32:
					addElement(new Bubik(blockSize, row, col, 103));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 68:
					addElement(new Bubik(blockSize, row, col, 107));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 117:
					addElement(new Bubik(blockSize, row, col, 104));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 121:
					addElement(new Bubik(blockSize, row, col, 105));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 125:
					addElement(new Bubik(blockSize, row, col, 106));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 131:
					addElement(new Bubik(blockSize, row, col, 108));
					blocksMap[row][col] = (byte) (elementsCount-1);
					bubiksCount++;
					break;
				case 152: {
					Laser laser = new Laser(blockSize, row, col, false, true, 1);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 111;
					break;
				}
				case 153: {
					Magnet m = new Magnet(blockSize, row, col);
					addElement(m);
					magnets[magnetsCount++] = m;
					blocksMap[row][col] = 114;
					break;
				}
				case 154: {
					Laser laser = new Laser(blockSize, row, col, false, false, 1);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 110;
					break;
				}
				case 157:
				case 291: {
					Door door = new Door(blockSize, row, col, true);
					addElement(door);
					doors[doorsCount++] = door;
					blocksMap[row][col] = 115;
					break;
				}
				case 203: {
					Laser laser = new Laser(blockSize, row, col, true, false, 1);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 110;
					break;
				}
				case 229:
					devourerBlocks[devourerBlocksCount][0] = row;
					devourerBlocks[devourerBlocksCount][1] = col;
					devourerBlocksCount++;
					break;
				case 283:
				case 284:
				case 285:
				case 286:
				case 287:
				case 288:
				case 289:
				case 290: {
					// Connection marks: a button takes the slot, other elements get attached to it
					Element elem = getElementByRowAndCol(row, col);
					if (elem instanceof Button) {
						// The button takes the slot given by the mark id minus 283, so marks 283
						// to 290 map to slots 0 to 7. The element must already be in elements when
						// its mark is read, so it has to come from an earlier layer or an earlier
						// rect.
						buttons[rects[j][2] - 283] = (Button) elem;
						buttonsCount++;
					}
					else {
						connections[rects[j][2] - 283].addElement(elem);
					}
					break;
				}
				case 292: {
					Door door = new Door(blockSize, row, col, false);
					addElement(door);
					doors[doorsCount++] = door;
					blocksMap[row][col] = 115;
					break;
				}
				case 295: {
					Crane crane = new Crane(blockSize, row, col);
					addElement(crane);
					cranes[cranesCount++] = crane;
					blocksMap[row][col] = 112;
					break;
				}
				case 296: {
					Laser laser = new Laser(blockSize, row, col, false, false, 0);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 110;
					break;
				}
				case 297: {
					Laser laser = new Laser(blockSize, row, col, false, true, 0);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 111;
					break;
				}
				case 298: {
					Laser laser = new Laser(blockSize, row, col, true, false, 0);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 110;
					break;
				}
				case 300:
					blocksMap[row][col] = 101;
					if (basicBlocksCount < basicBlocks.length) {
						basicBlocks[basicBlocksCount][0] = (byte) row;
						basicBlocks[basicBlocksCount][1] = (byte) col;
						basicBlocksCount++;
					}
					break;
				case 301:
					blocksMap[row][col] = 113;
					break;
				case 303: {
					Laser laser = new Laser(blockSize, row, col, false, true, 3);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 111;
					break;
				}
				case 304: {
					Laser laser = new Laser(blockSize, row, col, false, false, 3);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 110;
					break;
				}
				case 305: {
					Laser laser = new Laser(blockSize, row, col, true, false, 3);
					addElement(laser);
					lasers[lasersCount++] = laser;
					blocksMap[row][col] = 110;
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
				if (col-1 > 0 && blocksMap[row][col-1] < 100) {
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
				if (row-1 > 0 && blocksMap[row-1][col] < 100) {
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
				if (row-1 > 0 && col-1 > 0 && blocksMap[row-1][col-1] < 100) {
					b2 = (Bubik) elements[blocksMap[row-1][col-1]];
					if (b1.getType() == b2.getType() && (hasEqualLeftNeighbour || hasEqualTopNeighbour) && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
					}
				}
				if (row-1 > 0 && col+1 < blocksInRow && blocksMap[row-1][col+1] < 100) {
					b2 = (Bubik) elements[blocksMap[row-1][col+1]];
					if (b1.getType() == b2.getType() && (hasEqualRightNeighbour || hasEqualTopNeighbour) && b2.getGroupId() == -1) {
						b2.setGroupId(b1.getGroupId());
					}
				}
				if (row+1 < blocksInCol && col-1 > 0 && blocksMap[row+1][col-1] < 100) {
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
			if (col >= 0 && blocksMap[row][col] == 113) {
				while (col >= 0 && blocksMap[row][col] == 113) {
					blocksMap[row][col] = 100;
					col--;
				}
				cranes[i].setRailsEndX((col + 1) * blockSize + blockHalfSize);
				cranes[i].setOrientation(0);
			}
			// If there are rails on both sides, the right side overwrites the end and sets
			// orientation 1.
			col = c.getCol() + 1;
			if (col < blocksInRow && blocksMap[row][col] == 113) {
				while (col < blocksInRow && blocksMap[row][col] == 113) {
					blocksMap[row][col] = 100;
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
		if (b.getRow() > 0 && blocksMap[b.getRow() - 1][b.getCol()] == 114) {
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
		if (time - lastEmotionCheckTime > 1000) {
			checkEmotionStart = true;
		}
		for (int i = 0; i < elementsCount; i++) {
			if (elements[i] instanceof Bubik) {
				Bubik bubik = (Bubik) elements[i];
				// On a check tick each bubik with no emotion starts one on a roll below 3 from
				// M.random(100). Running emotions are only expired on the other ticks.
				if (checkEmotionStart) {
					int chance = M.random(100);
					if (bubik.getEmotionStartTime() == 0 && chance < 3) {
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
			lossReason = 0;
			free();
			setState(2);
		}
	}

	public void nextLevel() {
		// The lock keeps state from being reset while other synchronized code on this game is
		// running.
		synchronized (this) {
			isWholeGameWin = false;
			isWin = false;
			isLoss = false;
			lossReason = 0;
			free();
			int level = Settings.getSelectedLevel();
			int part = Settings.getSelectedGamePart();
			// 12 levels per game part
			if (!Settings.isLevelPassed(part, level % 12)) {
				Settings.setLastScore(initialPoints + levelPoints);
			}
			Settings.setLevelPassed(part, level % 12, true);
			// The final level sets the whole-game win and unlocks nothing.
			if (level == Settings.getLevelsCount()-1) {
				isWholeGameWin = true;
			}
			else {
				// The last level of a part unlocks and selects the next part. For example, level
				// 11 goes to level 12 in part + 1, and slot 12 % 12 = 0 is unlocked there.
				if (level % 12 == 11) {
					part++;
					Settings.setGamePartLocked(part, false);
					Settings.setSelectedGamePart(part);
				}
				level++;
				Settings.setLevelLocked(part, level % 12, false);
				Settings.setSelectedLevel(level);
			}
			Settings.save();
			setState(2);
		}
	}

}
