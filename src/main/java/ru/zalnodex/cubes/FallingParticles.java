/*
 * Draws short bursts of falling sprite particles, kept in one static list shared by all bursts.
 * addParticle creates a burst of eight particles at a block position. updateAll moves every
 * burst's particles down and drops a burst once its half-second fade has ended. paintAll draws
 * what remains at an element offset. Both walk the list from the end, so a removal does not skip
 * the entry after it.
 */
package ru.zalnodex.cubes;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Random;

public class FallingParticles {
	
	private static final long DURATION = 500;
	private static final int[] PARTICLES1 = {69, 196, 60, 61, 68};
	private static final int[] PARTICLES2 = {353, 354, 357, 351, 352, 355, 356};
	private static final int[] PARTICLES3 = {343, 339, 340, 344, 341, 342};
	private static final int[] PARTICLES4 = {348, 346, 350, 345, 347, 349};
	/**
	 * Indexed by type, which must be 0 to 4. Each row lists sprite frames, and particles holds
	 * indexes into that row.
	 */
	private static final int[][] PARTICLES = {PARTICLES2, PARTICLES1, PARTICLES3, PARTICLES4, PARTICLES2};
	private int[] particles = new int[8];
	private int[] particlesX = new int[8];
	private int[] particlesY = new int[8];
	private int x, y;
	private int type = 0;
	private long startTime;
	private AlphaAnimation alpha;
	Transformation t = new Transformation();
	
	private static ArrayList<FallingParticles> particle;
	
	private FallingParticles(int x, int y, int blockSize, int type) {
		this.x = x;
		// The stored y is the block's middle, while particles start between the given y and this
		// line. paint therefore keeps each particle hidden until it falls below the middle.
		// blockSize must be at least 2, or nextInt gets a zero bound.
		this.y = y + blockSize/2;
		this.type = type;
		startTime = System.currentTimeMillis();
		Random random = new Random();
	    alpha = new AlphaAnimation(1, 0);
        alpha.setInterpolator(new LinearInterpolator());
        alpha.setDuration(DURATION);
		
		for(int i = 0; i < particles.length; i++) {
			particles[i] = Math.abs(random.nextInt(PARTICLES[type].length));
			particlesX[i] = random.nextInt(blockSize) - blockSize/2 + x;
			particlesY[i] = random.nextInt(blockSize/2) + y;
		}
		alpha.startNow();
	}
	
	public static void addParticle(int x, int y, int blockSize, int type) {
		if(particle == null)
			particle = new ArrayList<FallingParticles>(3);
		particle.add(new FallingParticles(x, y, blockSize, type));
	}
	
	public void update(long time) {
		int speed = 0;
		long offsetTime = time - startTime;
		for(int i = 0; i < particles.length; i++) {
			// Only the sprite index picks the speed. An index with no case keeps the speed set for
			// the previous particle, or 0 for the first.
			switch (particles[i]) {
			case 0:
			case 1:
				speed = 40;
				break;
			case 2:
			case 3:
				speed = 20;
				break;
			case 5:
				speed = 10;
				break;
			default:
				break;
			}
			// This adds to the position on every call, so the step grows with elapsed time: speed
			// 40 after 250 ms moves a particle 20 pixels in that call.
			particlesY[i] += speed * offsetTime / DURATION;
		}
		// Advances the fade, which ends the burst once DURATION has passed.
		alpha.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
	}
	
	public void paint(Graphics g, int elemX, int elemY) {
		for(int i = 0; i < particles.length; i++) {
			if(particlesY[i] > y)
				G.drawSprite(g, BubikGame.mapGp, PARTICLES[type][particles[i]], false, particlesX[i] + elemX, particlesY[i] + elemY);
		}		
	}
	
	public static void updateAll() {
		if(particle != null)
			for(int f = particle.size() - 1; f >= 0; f--) {
				FallingParticles ps = particle.get(f);
				if(ps != null) {
					ps.update(System.currentTimeMillis());
					if(ps.alpha.hasEnded())
						particle.remove(f);
				}
			}
	}
	
	public static void paintAll(Graphics g, int elemX, int elemY) {
		if(particle != null)
			for(int f = particle.size() - 1; f >= 0; f--) {
				FallingParticles ps = particle.get(f);
				if(ps != null)
					ps.paint(g, elemX, elemY);
			}
	}
	
}
