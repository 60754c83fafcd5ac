package ru.zalnodex.cubes;

/**
 * Particle limit, motion function codes, direction codes and update interval.
 */
public interface IParticleSystem {

	int MAX_PARTICLES = 200;

	int FUNC_CONST_ACCEL = 0;
	int FUNC_CENTER_ACCEL = 1;

	int DIR_UP = 0;
	int DIR_LEFT = 1;
	int DIR_RIGHT = 2;
	int PARTICLES_UPDATE_INTERVAL = 20;

}
