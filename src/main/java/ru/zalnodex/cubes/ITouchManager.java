package ru.zalnodex.cubes;

/**
 * Touch area capacity and the red value 0xFF0000 for areas.
 */
public interface ITouchManager {

	int MAX_TOUCH_AREAS = 30;
	int AREAS_COLOR = 0xFF0000;
	
}
