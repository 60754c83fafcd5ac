/*
 * Tracks a single pointer for a touch interface. Press, drag and release callbacks record
 * coordinates in static fields, and update, run once per frame, maps the stored press and release
 * positions to rectangular hit areas registered with addArea. The area rows are allocated by init,
 * so it must run before addArea. A quick release after a drag starts a short fling:
 * pointerReleased derives a speed from the recent drag points, update moves that speed one step
 * toward zero each frame, and getAnimX and getAnimY report it. All state is static and shared by
 * every caller.
 */
package ru.zalnodex.cubes;


public class TouchManager implements ITouchManager {

	private static int mTransX;
	private static int mTransY;
	private static int mDownX, mDownY;
	private static int mCurX, mCurY;
	private static long animStartTime;
	
    /**
     * Each row holds x, y, width and height, and only the first areasCount rows are live.
     */
    private static int[][] areas = null;
    private static int areasCount = 0;
    private static int pressedAreaId = 0;
    private static int releasedAreaId = 0;

    private static int pointerPressedX = 0;
    private static int pointerPressedY = 0;
    private static int pointerPrevPressedX = 0;
    private static int pointerPrevPressedY = 0;
    private static int pointerReleasedX = 0;
    private static int pointerReleasedY = 0;

    private static int pointerDraggedX = 0;
    private static int pointerDraggedY = 0;

    private static boolean wasDragged = false;

    private static boolean pressed = false;

    /**
     * The drag threshold is a fortieth of the screen width, so a 240 pixel wide screen gives 6
     * pixels.
     */
    private static final int dragTreshold = Midlet.width / 40;
    
    private static long prevDragTime = 0;
    private static long lastDragTime = 0;
    private static long dragTime = 0;
    private static boolean pushed = false;
    
    /**
     * Indices 0 and 1 hold the previous drag point and indices 2 and 3 hold the one before it,
     * with -1 meaning no point yet.
     */
    private static int[] dragArray = { 0, 0, 0, 0 };
    private static int moveVectorX = 0;
    private static int moveVectorY = 0;
    
    private static int speedX = 0;
    private static int speedY = 0;
    private static int animX, animY;
    private static long animDuration = 400;
    private static boolean animating = false;

    public static void init() {
        areas = new int[MAX_TOUCH_AREAS][];
        for (int i = 0; i < areas.length; i++) {
            areas[i] = new int[4];
        }
    }

    /**
     * The returned index is the id used by changeAreaPos and reported by the pressed and released
     * area getters, and ids restart from 0 after clearAllAreas.
     */
    public static int addArea(int x, int y, int width, int height) {
        areas[areasCount][0] = x;
        areas[areasCount][1] = y;
        areas[areasCount][2] = width;
        areas[areasCount][3] = height;
        ++areasCount;

        return areasCount - 1;
    }
    
    public static void changeAreaPos(int id, int x, int y){
    	areas[id][0] = x;
    	areas[id][1] = y;
    }

    public static int getPressedAreaId() {
        return pressedAreaId;
    }

    public static int getReleasedAreaId() {
        return releasedAreaId;
    }

    public static void clearAllAreas() {
        // Only the count is reset, so the existing rows are overwritten by the next addArea calls.
        areasCount = 0;
    }

    public static int getPressedX() {
        return pointerPressedX;
    }

    public static int getPressedY() {
        return pointerPressedY;
    }

    public static int getPrevPressedX() {
        return pointerPrevPressedX;
    }

    public static int getPrevPressedY() {
        return pointerPrevPressedY;
    }

    public static int getReleasedX() {
        return pointerReleasedX;
    }

    public static int getReleasedY() {
        return pointerReleasedY;
    }

    public static int getDraggedX() {
        return pointerDraggedX;
    }

    public static int getDraggedY() {
        return pointerDraggedY;
    }

    public static void clearEvents() {
        // The value -1 means no event, and update skips hit testing when both the pressed and the
        // released X are -1.
        pointerPressedX = pointerPressedY
                = pressedAreaId = releasedAreaId = -1;
    }

    public static void clearReleased() {
        pointerReleasedX = pointerReleasedY
                = pointerDraggedX = pointerDraggedY = -1;
    }

    public static void pointerPressed(int x, int y) {
    	// Resetting the drag history means a push needs several drag events after this press
    	// before a release can count as a fling.
    	dragArray[0] = dragArray[1] = dragArray[2] = dragArray[3] = -1;
    	mDownX = mCurX = x;
    	mDownY = mCurY = y;
    	pushed = false;
    	animating = false;
    	
        // While an earlier press has not been released, its coordinates are kept.
        if (!pressed) {
        	m_ifUpdated = false;
            pressed = true;
            pointerPrevPressedX = pointerPressedX;
            pointerPrevPressedY = pointerPressedY;
            pointerPressedX = x;
            pointerPressedY = y;
            pointerReleasedX = pointerReleasedY = -1;
            wasDragged = false;
        }
    }

    public static final void pointerReleased(int x, int y) {
    	// prevDragTime lags lastDragTime by one drag, so this measures from the second-to-last
    	// drag event.
    	dragTime = System.currentTimeMillis() - prevDragTime;
    	pushed = dragTime < 200 && dragArray[2] >= 0 && dragArray[3] >= 0;
    	
    	if(pushed){
    		moveVectorX = x - dragArray[2];
    		moveVectorY = y - dragArray[3];
    		// Speed is distance times elapsed time over 100. A 20 pixel move over 50 ms gives 10,
    		// which is under 15, so the fling starts. A 40 pixel move gives 20, so no animation
    		// starts, although pushed stays true.
    		speedX = (int) (moveVectorX * dragTime / 100);
    		speedY = (int) (moveVectorY * dragTime / 100);
    		if(Math.abs(speedX) < 15 && Math.abs(speedY) < 15){
	    		animX = x;
	    		animY = y;
	    		animStartTime = System.currentTimeMillis(); 
	    		animating = true;
    		}
    	}
    	
        // The press position is kept, so a release that comes before update has run since the
        // press still lets update match the press position.
        if (pressed) {
            pressed = false;
            pointerReleasedX = x;
            pointerReleasedY = y;
            pointerDraggedY = pointerDraggedX = -1;
            pointerPrevPressedX = pointerPrevPressedY = -1;
            wasDragged = false;
        }
    }

    public static final void pointerDragged(int x, int y) {
    	mCurX = x;
    	mCurY = y;
    	// The history shifts one step before the new point replaces pointerDraggedX and
    	// pointerDraggedY.
    	dragArray[2] = dragArray[0];
    	dragArray[0] = pointerDraggedX;
    	dragArray[3] = dragArray[1];
    	dragArray[1] = pointerDraggedY;

    	pointerDraggedX = x;
        pointerDraggedY = y;
        int distX = Math.abs(mDownX - x);
        int distY = Math.abs(mDownY - y);

        if (pressed) {
            // Distance is measured from the press point, not the last drag point, so moving back
            // inside the threshold clears the flag again.
            wasDragged = distX > dragTreshold || distY > dragTreshold;
        }
    	
    	prevDragTime = lastDragTime;
    	lastDragTime = System.currentTimeMillis();
    }

    public static boolean isPressed() {
        return pressed;
    }

    /**
     * Set by update and cleared by a new press.
     */
    static boolean m_ifUpdated = false;
	
    public static final void update(long frameTime) {
    	m_ifUpdated = true;
        // Both ids are recomputed each frame from the stored coordinates, so an id keeps being
        // reported until clearEvents or clearReleased sets those coordinates to -1.
        releasedAreaId = pressedAreaId = -1; // checking last pressed & released

        if (pointerPressedX != -1 || pointerReleasedX != -1) {
            for (int i = 0; i < areasCount; i++) {
                int[] area = areas[i];

                // Edges are inclusive, and when areas overlap the highest index wins because later
                // matches overwrite earlier ones.
                if (pointerPressedX >= area[0]
                        && pointerPressedX <= area[0] + area[2]
                        && pointerPressedY >= area[1]
                        && pointerPressedY <= area[1] + area[3]) {

                    pressedAreaId = i;
                }

                if (pointerReleasedX >= area[0]
                        && pointerReleasedX <= area[0] + area[2]
                        && pointerReleasedY >= area[1]
                        && pointerReleasedY <= area[1] + area[3]) {

                    releasedAreaId = i;
                }
            }
        }
        
        // Each frame moves both speeds one step toward zero and shrinks the move vectors by 2, so
        // a speed of 10 ends the animation after 10 updates.
        if(animating){
	        if(speedX != 0){
	        	speedX = speedX + (speedX > 0 ? -1 : 1);
	        	animX =  (int) (moveVectorX * frameTime / animDuration);
	        	moveVectorX = moveVectorX + (moveVectorX > 0 ? -1 : 1)*2;
	        }
	        if(speedY != 0){
	        	speedY = speedY + (speedY > 0 ? -1 : 1);
	        	animY = (int) (moveVectorY * frameTime / animDuration);
	        	moveVectorY = moveVectorY + (moveVectorY > 0 ? -1 : 1)*2;
	        }
	        if(speedX == 0 && speedY == 0){
	        	pushed = false;
	        	animating = false;
	        }
        }
    }
    
    public static int getAnimX(){
    	long curTime = System.currentTimeMillis();
    	// The decayed speed is returned only while pushed is set and less than animDuration
    	// milliseconds have passed since animStartTime. Otherwise the result is 0.
    	return pushed && curTime - animStartTime < animDuration ? speedX : 0;
    }
    
    public static int getAnimY(){
    	long curTime = System.currentTimeMillis();
    	return pushed && curTime - animStartTime < animDuration ? speedY : 0;
    }
    
    public static void paint(Graphics g){
    	// Each live area is drawn as an outline using its stored x, y, width and height.
    	g.setColor(AREAS_COLOR);
        for (int i = 0; i < areasCount; i++) {
         	g.drawRect(areas[i][0], areas[i][1], areas[i][2], areas[i][3]);
        }
    }

	public static boolean wasDragged() {
		return wasDragged;
	}
	
	public static boolean isPushed(){
		return pushed;
	}


}
