/*
 * Shows one text at a time that slides vertically while fading in and out. fire replaces any
 * current text. paintScores draws it each frame at the game's element offset, and update clears it
 * once the fade has ended and the duration has passed.
 */
package ru.zalnodex.cubes;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class FlyingScores
{
	static private FlyingScores score;
	
	private int x1, y1, x2, y2;
	private Font font;
	private String text;
	private long startTime, duration;
	private AnimationSet alpha;

	private FlyingScores(String text, Font font, int x1, int y1, int x2, int y2, long duration) {
		// Subtracting half the text size makes the given points the centre of the text.
		int w = font.getStringWidth(text) / 2;
		int h = font.getHeight() / 2;
		this.x1 = x1 - w;
		this.y1 = y1 - h;
		this.x2 = x2 - w;
		this.y2 = y2 - h;
		this.font = font;
		this.text = text;
		this.duration = duration;
		alpha = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        // The fades run in turn and split duration 1:6:1. For 800 ms that is 100, 600 and 100 ms.
        alphaAnim.setDuration(duration/8);
        alpha.addAnimation(alphaAnim);
        alphaAnim = new AlphaAnimation(1, 1);
        alphaAnim.setDuration(6*duration/8);
        alphaAnim.setStartOffset(duration/8);
        alpha.addAnimation(alphaAnim);
        alphaAnim = new AlphaAnimation(1, 0.5f);
        alphaAnim.setDuration(duration/8);
        alphaAnim.setStartOffset(7*duration/8);
        alpha.addAnimation(alphaAnim);
        alpha.setDuration(duration);
        // The fade starts 300 ms after fire, while the slide starts at once.
        alpha.setStartOffset(300);
	    alpha.start();
	    startTime = System.currentTimeMillis();
	}
	
	private void paint(Graphics g) {
		Transformation t = new Transformation();
		alpha.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float alphaStamp = g.getAlpha();
		g.setAlpha(t.getAlpha());
		long currTime = System.currentTimeMillis();
		// Slides linearly from y1 toward y2. With y1 100, y2 40 and 400 ms of 800 elapsed, the
		// offset is -30.
		int offset = (int) (((y2 - y1) * (currTime - startTime)) / duration);
		G.drawString(g, x1 + BubikGame.getElemX(), y1 + offset + BubikGame.getElemY(), text, font);
		g.setAlpha(alphaStamp);
	}

	public static void fire(String text, Font font, int x1, int y1, int x2, int y2, long duration) {
		score = new FlyingScores(text, font, x1, y1, x2, y2, duration);
	}
	
	public static void update() {
		// Until update clears the text, paint keeps drawing it, and the offset keeps growing past
		// y2 - y1.
		if(score != null && score.alpha.hasEnded() 
									&& System.currentTimeMillis() > score.startTime + score.duration)
			score = null;
	}
	
	public static void paintScores(Graphics g) {
		if(score != null)
			score.paint(g);
	}
}
