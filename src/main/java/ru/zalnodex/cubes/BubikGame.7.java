package ru.zalnodex.cubes;

public class BubikGame implements IActiveGamePart, IBubikGame {
    /**
     * Game clock that every phase timestamp is taken from. Throughout this class a timestamp of 0
     * means the phase is not running, so a phase started while time is still 0 would look idle and
     * never advance.
     */
    private int time = 0;

    private boolean blockNormalDestroying = false;
    private int craneWorkX = -1;
    private int craneWorkY = -1;

    private static Anm destroyEffectAnm1 = null;
    private static Anm destroyEffectAnm4 = null;

    private int blockSize = 0;
    private int blockHalfSize = 0;

    private int blocksInRow = 0;
    private int blocksInCol = 0;
    /**
     * Cells hold an index into elements when below 100 (always cast to Bubik), 100 for empty space
     * that rays and cranes pass through, and 115 for a door cell. Any other value stops a ray as a
     * plain block.
     */
    private byte[][] blocksMap = null;

    private Element[] elements = null;

    private Laser[] lasers = null;
    private int lasersCount = 0;

    private Crane[] cranes = null;
    private int cranesCount = 0;

    private Magnet[] magnets = null;
    private int magnetsCount = 0;
    private boolean magnetStarted = false;

    private Door[] doors = null;
    private int doorsCount = 0;

    private Bubik selectedBubik = null;

    private int bubikMoveDir = 0;

    private boolean selectedBubikNeedToFall = false;

    private boolean upperBubiksNeedToFall = false;

    private boolean otherBubiksNeedToFall = false;
    private boolean otherBubiksFalling = false;

    private int fallingBubiksCount = 0;

    private int bubiksToDestroyCount = 0;

    private Bubik[] specialBubiks = null;
    private int specialBubiksCount = 0;

    private int softkeysY = 0;
    private int softkeysHeight = 0;

    private int powerupCellWidth = 0;
    private int powerupCellHeight = 0;
    private int powerupCellSpace = 0;
    private int powerupsPanelX = 0;
    private int powerupsPanelY = 0;

    private int bubikTouchId = 0;

    private int[] powerupsTouchIds = null;

    private int leftSoftTouchId = 0;
    private int rightSoftTouchId = 0;

    private int bubikTouchMapMoveX = 0;

    private int bubikQueuedTouchMapMoveX = 0;

    private boolean isLoss = false;
    private int lossReason = 0;

    public void initTouch() {
        // All areas are cleared first, so calling this again does not leave stale touch ids.
        TouchManager.clearAllAreas();

        bubikTouchId = TouchManager.addArea(0, 0, blockSize, blockSize);
        // -1 marks no pending or queued touch move.
        bubikTouchMapMoveX = bubikQueuedTouchMapMoveX = -1;

        int count = 3;
        powerupsTouchIds = new int[count];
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
                            if (time - l.getLastSparklesTime() > 200) {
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
                    int percent = (time - l.getFillStartTime()) * 100 / 5000;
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
                        int percent = (time - l.getRayFullStartTime()) * 100 / 1000;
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
            } while (col >= 0 && blocksMap[row][col] == 100);

            // A bubik that this laser is already destroying fails the null check and drops to the
            // plain-block branch below, so the ray stops at it.
            if (col >= 0 && blocksMap[row][col] < 100 && l.getRayEndBubik() == null) {
                destroyBubikByLaser(l, row, col);
            } else if (col >= 0 && blocksMap[row][col] == 115) {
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
            } else if (col >= 0 && blocksMap[row][col] != 115) {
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
            } while (col < blocksInRow && blocksMap[row][col] == 100);

            if (col < blocksInRow && blocksMap[row][col] < 100 && l.getRayEndBubik() == null) {
                destroyBubikByLaser(l, row, col);
            } else if (col < blocksInRow && blocksMap[row][col] == 115) {
                for (int i = 0; i < doorsCount; i++) {
                    Door d = doors[i];
                    if (l.getRayEndDoor() != d && d.getRow() == row && d.getCol() == col && d.getBlocksCount() > 0) {
                        l.setRayEndDoor(d);
                        l.setBlockAtRayEnd(true);
                        break;
                    }
                }
            } else if (col < blocksInRow && blocksMap[row][col] != 115) {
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
            } while (row < blocksInCol && blocksMap[row][col] == 100);

            if (row < blocksInCol && blocksMap[row][col] < 100 && l.getRayEndBubik() == null) {
                destroyBubikByLaser(l, row, col);
            } else if (row < blocksInCol && blocksMap[row][col] == 115) {
                for (int i = 0; i < doorsCount; i++) {
                    Door d = doors[i];
                    if (l.getRayEndDoor() != d && d.getRow() == row && d.getCol() == col && d.getBlocksCount() > 0) {
                        l.setRayEndDoor(d);
                        l.setBlockAtRayEnd(true);
                        break;
                    }
                }
            } else if (row < blocksInCol && blocksMap[row][col] != 115) {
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
            blocksMap[b.getRow()][b.getCol()] = 100;
            removeElement(b);
            updateBubikIndicesInMap();
            l.setBubikDestroyStartTime(time);
        } else if (l.getBubikDestroyStartTime() != 0 && time - l.getBubikDestroyStartTime() > b.getDestroyAnm().getDur()) {
            l.setRayEndBubik(null);
            l.setBubikDestroyStartTime(0);
            // A bubik destroyed by a laser ends the level as a loss (reason 2), but only once its
            // destroy animation has finished.
            isLoss = true;
            lossReason = 2;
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
                    int craneOffset = timeDiff * 20 / 100;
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
                    int craneOffset = timeDiff * 20 / 100;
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
                    int craneOffset = timeDiff * 20 / 100;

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
                            if ((bubikMoveDir == 0) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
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

                            if ((bubikMoveDir == 0) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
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
                    int craneOffset = timeDiff * 20 / 100;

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

                                if ((bubikMoveDir == 0) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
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

                                if ((bubikMoveDir == 0) && (fallingBubiksCount == 0) && (bubiksToDestroyCount == 0)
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

        while (row < blocksInCol && blocksMap[row][col] == 100) {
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
        if (selectedBubik != null && bubikMoveDir != 0) {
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

}
