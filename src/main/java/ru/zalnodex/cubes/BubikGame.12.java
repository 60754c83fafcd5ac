package ru.zalnodex.cubes;

public class BubikGame implements IActiveGamePart, IBubikGame {
	private int time = 0;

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

			idleAnm = Anm.get("map.anm3", "50");
			turnOnAnm = Anm.get("map.anm3", "51");
			turnOnAnm2 = Anm.get("map.anm3", "510");
			pullUpAnm = Anm.get("map.anm3", "52");
			catchAnm = Anm.get("map.anm3", "53");
			holdAnm = Anm.get("map.anm3", "54");
			holdAnm2 = Anm.get("map.anm3", "540");
			releaseAnm = Anm.get("map.anm3", "55");

			// Sparkle points are kept relative to the idle animation. The getters add x/y on every
			// call, so they follow the element if it moves.
			sparkles1X = Anm.getLocatorX(idleAnm, "L1");
			sparkles1Y = Anm.getLocatorY(idleAnm, "L1");
			sparkles2X = Anm.getLocatorX(idleAnm, "L2");
			sparkles2Y = Anm.getLocatorY(idleAnm, "L2");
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
			closedIdleAnm = Anm.get("map.anm3", "64");
			closeStartAnm = Anm.get("map.anm3", "66");
			openedIdleAnm = Anm.get("map.anm3", "65");
			blockIdleAnm = Anm.get("map.anm3", "63");
			blockAppearAnm = Anm.get("map.anm3", "62");
			blockDisappearAnm = Anm.get("map.anm3", "61");

			blocksStartY = Anm.getLocatorY(closedIdleAnm, "L1");
			// This must run before y is added to blocksStartY. The offset is the gap between the
			// two local locators, for example L1 at 40 and L2 at 25 gives 15. With y added first,
			// the offset would be off by y.
			blockYOffset = blocksStartY - Anm.getLocatorY(closedIdleAnm, "L2");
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
			clawIdleAnm = Anm.get("map.anm3", "1");
			clawGrabAnm = Anm.get("map.anm3", "15");
			clawHoldAnm = Anm.get("map.anm3", "16");
			sliderIdleAnm = Anm.get("map.anm3", "14");
			sliderWorkingAnm = Anm.get("map.anm3", "17");
			railIdleAnm = Anm.get("map.anm3", "181");
			railMoveAnm = Anm.get("map.anm3", "182");
			railEndAnm = Anm.get("map.anm3", "19");
			ropeAnm = Anm.get("map.anm3", "13");

			clawOffsetY = Anm.getLocatorY(clawIdleAnm, "T");
			ropeHeight = Anm.getLocatorY(ropeAnm, "K");
			// This reads the same claw locator "T" as clawOffsetY, so the two offsets are equal.
			// At rest, getRopeEndY() = idleY + T = y. For example, y=200 and T=30 give idleY=170
			// and a rope end of 200.
			ropeCraneOffsetY = Anm.getLocatorY(clawIdleAnm, "T");
			ropeSliderOffsetY = Anm.getLocatorY(sliderIdleAnm, "T");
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
		private int scaleFillX = 0, sacleFillY = 0;

		private boolean isBlockAtRayEnd = false;
		private Door rayEndDoor = null;

		/**
		 * The super call passes id and level as they are named here.
		 */
		public Laser(int size, int id, int level, boolean activeByDefault, boolean persistent, int orientation) {
			super(size, id, level);
			this.activeByDefault = activeByDefault;
			this.persistent = persistent;
			this.orientation = orientation;
			// Orientations 0 and 1 share one set of animations and measure the ray tile along X.
			// Orientation 3 uses its own set and measures along Y. Any other value matches no case
			// and leaves every animation and rayTileSize unset.
			switch (orientation) {
				case 0:
				case 1:
					idleAnm = Anm.get("map.anm3", "20");
					openAnm = Anm.get("map.anm3", "21");
					fireAnm = Anm.get("map.anm3", "22");
					closeAnm = Anm.get("map.anm3", "29");
					rayStartAnm = Anm.get("map.anm3", "28");
					rayFullAnm = Anm.get("map.anm3", "24");
					rayFinishAnm = Anm.get("map.anm3", "26");
					rayEndingAnm = Anm.get("map.anm3", "25");
					rayWaveAnm = Anm.get("map.anm3", "27");
					rayTileSize = Anm.getLocatorX(rayFullAnm, "K");
					scaleFillAnm = Anm.get("map.anm3", "34");
					// Only orientation 0 is mirrored. Orientation 3 always keeps invert false.
					invert = orientation == 0;
					break;
				case 3:
					idleAnm = Anm.get("map.anm3", "36");
					openAnm = Anm.get("map.anm3", "37");
					fireAnm = Anm.get("map.anm3", "38");
					closeAnm = Anm.get("map.anm3", "39");
					rayStartAnm = Anm.get("map.anm3", "40");
					rayFullAnm = Anm.get("map.anm3", "41");
					rayFinishAnm = Anm.get("map.anm3", "42");
					rayEndingAnm = Anm.get("map.anm3", "43");
					rayWaveAnm = Anm.get("map.anm3", "44");
					// For orientation 3, the tile size comes from the Y coordinate of "K", while
					// orientations 0 and 1 use X. Code that steps along the ray with this value
					// has to step along the matching axis.
					rayTileSize = Anm.getLocatorY(rayFullAnm, "K");
					scaleFillAnm = Anm.get("map.anm3", "45");
					break;
			}
			// The fire point is relative to the element. In mirrored lasers it is flipped to the
			// other side of x, and getFireX/getFireY add the current x/y.
			fireOffsetX = Anm.getLocatorX(fireAnm, "F");
			if (invert) {
				fireOffsetX = -fireOffsetX;
			}
			fireOffsetY = Anm.getLocatorY(fireAnm, "F");

			// Scale geometry is read only for persistent lasers. For others, all four values stay
			// 0, so getScaleX/getScaleY return just x/y.
			if (persistent) {
				scaleOffsetX = Anm.getLocatorX(idleAnm, "S1");
				scaleOffsetY = Anm.getLocatorY(idleAnm, "S1");
				scaleWidth = Anm.getLocatorX(idleAnm, "S2") - scaleOffsetX;
				if (invert) {
					// The mirrored offset is measured from the far edge, so the scale bar stays
					// mirrored across x. For example, if S1 is at 10 and S2 at 30, the width is
					// 20, the offset becomes -10 - 20 = -30, and the bar spans x-30..x-10 instead
					// of x+10..x+30.
					scaleOffsetX = -scaleOffsetX - scaleWidth;
				}
				// Height is taken from the unmirrored Y locators. Mirroring affects X only.
				scaleHeight = Anm.getLocatorY(idleAnm, "S2") - scaleOffsetY;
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
			return sacleFillY;
		}

		public void setScaleFillY(int sacleFillY) {
			this.sacleFillY = sacleFillY;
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

}
