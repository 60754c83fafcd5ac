/*
 * Plays sprite animations with a fade and a scale around a point, as short-lived effects held in a
 * static list. addFlare queues a flare, and paintAll paints each in insertion order, dropping it
 * once both its fade and scale have ended. The list has no timer of its own, so flares only
 * advance and expire while they are being painted.
 */
package ru.zalnodex.cubes;

import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.ArrayList;

public class Flare
{
	private static ArrayList<Flare> items = new ArrayList<Flare>();
	
	int x,y;
	float startScale, endScale, startAlpha, endAlpha;
	Anm[] anm;
	AnimationSet alphaSet;
	AlphaAnimation alpha;
	ScaleAnimation scale;
	long startTime;
	
	public Flare(int x, int y, 
				float startScale, float endScale, 
				float startAlpha, float endAlpha, 
				Anm[] anm,
				long time, long offset)
	{
		this.x = x; this.y = y;
		this.startScale = startScale;
		this.startAlpha = startAlpha;
		this.endScale = endScale;
		this.endAlpha = endAlpha;
		this.anm = anm;
		
		alphaSet = new AnimationSet(true);
        alpha = new AlphaAnimation(startAlpha, startAlpha - 0.2f);
        alpha.setDuration(6 * time / 10);        
        alphaSet.addAnimation(alpha);
        
        // The field now holds this second fade, which is the one hasEnded checks. Neither fade has
        // an offset of its own, so both start together after the set's offset; for time 500 they
        // last 300 and 200 ms.
        alpha = new AlphaAnimation(startAlpha, endAlpha);
        alpha.setDuration(4 * time / 10);
        alphaSet.addAnimation(alpha);
        alphaSet.setStartOffset(offset);
        alphaSet.start();
        
		scale = new ScaleAnimation(
						startScale, endScale, startScale, endScale, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The scale always lasts 500 ms, whatever time is passed.
		scale.setDuration(500);
		scale.setInterpolator(new AccelerateInterpolator(0.5f));
		scale.setStartOffset(offset);
		scale.start();
		startTime = System.currentTimeMillis();
	}
	
	public Flare(int x, int y, 
			float startScale, float endScale, 
			float startAlpha, float endAlpha, 
			Anm[] anm )
	{
		// Defaults to a 500 ms fade with no start delay.
		this(x, y, startScale, endScale, startAlpha, endAlpha, anm, 500, 0);
	}

	public void paint(Graphics g, int elemX, int elemY)
	{
		g.setParticleBlending();
		long time = System.currentTimeMillis();
		float alphaStamp = g.getAlpha();
		Matrix matrixStamp = g.getMatrix();
		Transformation t = new Transformation();
		alphaSet.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		g.setAlpha(t.getAlpha());
		// This call reuses t, so the alpha must be read before it is overwritten here.
		scale.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		Matrix m = t.getMatrix();
		// Scale around the flare's own position
		m.preTranslate(-(x+elemX), -(y+elemY));
		m.postTranslate((x+elemX), (y+elemY));
		g.setMatrix(m);
		for(int an = 0; an < anm.length; an++){
			Anm.play(g, anm[an], false, x+elemX, y+elemY, time, startTime, false, false);
		}
		// Restores the saved alpha, matrix and blending so later drawing is unaffected.
		g.setAlpha(alphaStamp);
		g.setMatrix(matrixStamp);
		g.setNormalBlending();
	}
	
	public boolean hasEnded()
	{
		return alpha.hasEnded() && scale.hasEnded();
	}
	
	public static void addFlare(Flare flare)
	{
		items.add(flare);
	}
	
	public static void paintAll(Graphics g, int elemX, int elemY)
	{
		for(int j = 0; j < items.size(); ) {
			Flare flare = items.get(j);
			flare.paint(g, elemX, elemY);
			// j advances only when nothing was removed, since the next flare slides into index j.
			if(flare.hasEnded())
				items.remove(j);
			else
				j++;
		}
	}
}
