/*
 * Linearly interpolates an offset from a start point toward a stop point over a duration, measured
 * from the time start() records, so start() must be called before getShift or hasFinished.
 */
package ru.zalnodex.cubes;

public class MapInterpolator {
	private int startX;
	private int startY;
	private int stopX;
	private int stopY;
	private long startTime;
	private long duration;

	public MapInterpolator(int startX, int startY, int stopX, int stopY,
			long duration) {
		this.startX = startX;
		this.startY = startY;
		this.stopX = stopX;
		this.stopY = stopY;
		Debug.log("animating "+startX+" "+startY+" "+stopX+" "+stopY);
		this.duration = duration;
	}
	
	public void start() {
		startTime = System.currentTimeMillis();
	}
	
	public int[] getShift(long currentTime) {
		int res[] = new int[2];
		float k = (float) (currentTime - startTime) / duration;
		// Past the duration, k is clamped to 1, so the shift stops at the full delta; for example,
		// a 100-pixel delta over 400 ms gives 25 at 100 ms.
		if ((currentTime - startTime) > duration) {
			k = 1;
		}
		res[0] = Math.round((stopX - startX) * k);
		res[1] = Math.round((stopY - startY) * k);
		return res;
		
	}
	
	public boolean hasFinished(long currentTime) {
		return currentTime >= startTime + duration;
	}

}
