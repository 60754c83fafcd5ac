package ru.zalnodex.cubes;

public class BubikGame implements IActiveGamePart, IBubikGame {

    private static Anm destroyEffectAnm3 = null;
    private static Anm destroyEffectAnm4 = null;

    private static int elemX = 0;
    private static int elemY = 0;

    static int BUBIK_MOVE_SPEED = 11;

    private int time = 0;
    private int pressedKey = 0;
    private int releasedKey = 0;
    private boolean leftSoftkeyPressed = false;
    private boolean rightSoftkeyPressed = false;

    private int focus = 0;

    private int cursorX = 0;
    private int cursorY = 0;
    private int cursorDir = 0;
    private int cursorMoveStartTime = 0;

    private int mapViewportX = 0;
    private int mapViewportY = 0;
    private int mapViewportWidth = 0;
    private int mapViewportHeight = 0;

    private int mapX = 0;
    private int mapY = 0;
    private int mapMoveStartTime = 0;

    private int blockSize = 0;
    private int blockHalfSize = 0;
    private byte[][] blocksMap = null;
    private Element[] elements = null;

    private boolean magnetStarted = false;
    private boolean bubikUnderCursor = false;
    private Bubik selectedBubik = null;
    private boolean bubikCanMoveLeft = false;
    private boolean bubikCanMoveRight = false;
    private int bubikMoveDir = 0;
    private int bubikMovePreviousOffset = 0;

    private boolean selectedBubikNeedToFall = false;
    private boolean upperBubiksNeedToFall = false;
    private boolean upperBubiksFalling = false;
    private Bubik[] firstUpperBubiks = null;
    private int firstUpperBubiksCount = 0;
    private boolean otherBubiksNeedToFall = false;
    private int fallingBubiksCount = 0;
    private int bubiksToDestroyCount = 0;

    private ParticleSystem particles = null;

    private PowerupCell[] powerupCells = null;
    private int activatedPowerup = 0;
    private int activatedPowerupType = 0;

    private int totalRepaints = 0;
    private Bubik[] armoredBubiks = null;
    private int armoredBubiksCount = 0;
    private int[] armorUseTimes = null;
    private boolean[] armorBlinkStates = null;
    private int repaintStartTime = 0;
    private Bubik paintingBubik = null;
    private Bubik freemovingBubik = null;
    private boolean freemovingBubikFirstMoved = false;
    private boolean bubikTouched = false;
    private int bubikTouchId = 0;
    private int[] powerupsTouchIds = null;
    private int leftSoftTouchId = 0;
    private int rightSoftTouchId = 0;
    private int bubikTouchMapMoveX = 0;
    private int bubikQueuedTouchMapMoveX = 0;


    /**
     * -1 means there is no drag anchor yet.
     */
    int dragX = -1, dragY = -1;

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
            if(bubikMoveDir == 0)
                releaseBubikSelection();
            else
                stopBubik(selectedBubik, false);
        } else if(bubikQueuedTouchMapMoveX != -1
                || x >= mapViewportX && x <= mapViewportX + mapViewportWidth
                && y >= selectedBubik.getY() + elemY - blockHalfSize
                && y <= selectedBubik.getY() + elemY + blockHalfSize) {
            // touch on the selected bubik's row: move it to the touched column
            int mapTouchX = (mapX + x - mapViewportX) / blockSize * blockSize + blockHalfSize;
            if(bubikMoveDir == 0) {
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
                && bubikMoveDir == 0) {
            releaseBubikSelection();
            handleMapTouch(x, y);
            setCursorInGrid();
        }
        // Powerup taps are ignored while anything is falling or moving.
        if(pressedId >= 0 && !selectedBubikNeedToFall && fallingBubiksCount == 0
                && bubikMoveDir == 0 && cursorDir == 0) {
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
            blocksMap[freemovingBubik.getRow()][freemovingBubik.getCol()] = 100;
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
            if (activatedPowerupType >= 0 && activatedPowerupType <= 6) {
                repaintStartTime = time;
                paintingBubik = bubikUsedOn;
                totalRepaints --;
            } else if (activatedPowerupType == 7) {
                armorUseTimes[armoredBubiksCount] = time;
                armorBlinkStates[armoredBubiksCount] = false;
                armoredBubiks[armoredBubiksCount] = bubikUsedOn;
                armoredBubiks[armoredBubiksCount].setArmored(true);
                armoredBubiksCount ++;
            } else if (activatedPowerupType == 8) {
                bubikUsedOn.setInCommonDraw(false);
                freemovingBubik = bubikUsedOn;
                freemovingBubikFirstMoved = false;
            }
            // A type 8 powerup is not taken from its cell here.
            if (activatedPowerupType != 8) {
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
                && fallingBubiksCount == 0 && bubikMoveDir == 0 && cursorDir == 0) {
            releaseBubikSelection();
            updateCursorMovement();
        } else if(selectedBubik != null && fallingBubiksCount == 0
                && bubiksToDestroyCount == 0 && !magnetStarted) {
            if (focus == 0) {
                if(pressedKey == 11 && bubikMoveDir == 0
                        && bubikCanMoveLeft && !selectedBubikNeedToFall
                        && !upperBubiksNeedToFall) {
                    bubikMoveDir = 1;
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
                } else if(pressedKey == 13 && bubikMoveDir == 0
                        && bubikCanMoveRight && !selectedBubikNeedToFall
                        && !upperBubiksNeedToFall) {
                    bubikMoveDir = 2;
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
                    && bubikMoveDir != 0) {
                stopBubik(selectedBubik, false);
            }

            int timeDiff = time - selectedBubik.getMoveStartTime();
            // BUBIK_MOVE_SPEED is in pixels per 100 time units, so 200 units after the move starts
            // the offset is 11 * 200 / 100 = 22.
            int bubikOffset = BUBIK_MOVE_SPEED * timeDiff / 100;
            // never advance by a whole block in one step
            if (bubikOffset - bubikMovePreviousOffset > blockSize)
                bubikOffset = bubikMovePreviousOffset + blockSize - 1;
            bubikMovePreviousOffset = bubikOffset;

            switch(bubikMoveDir) {
                case 1:
                    tryToMoveBubik(selectedBubik, bubikOffset, 1);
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
                case 2:
                    tryToMoveBubik(selectedBubik, bubikOffset, 2);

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
        } else if (blocksMap[row][col] != 100)
            result = false;
        return result;
    }
}
