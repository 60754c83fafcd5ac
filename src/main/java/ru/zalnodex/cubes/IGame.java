/*
 * Top-level game states, sound names and indexes, timing values and a default background color.
 */
package ru.zalnodex.cubes;

public interface IGame {

	int ST_NONE = 0;
	int ST_LOADING_FIRST = 2;
	int ST_LOGO = 4;
	int ST_LOADING_SECOND = 6;
	int ST_DIALOG = 8;
	int ST_GAME = 10;
	
	String[] SOUNDS = {
		"menu",
		"win",
		"lose",
		"destroy",
		"fall"		
	};

	int ONE_SECOND = 1000;

	int SPEED_DIVISOR = 100;
	int PAINT_WAIT_TIME = 25;

	/**
	 * Each SND_ value indexes SOUNDS: SND_FALL is 4, giving "fall".
	 */
	int SND_MENU = 0;
	int SND_WIN = 1;
	int SND_LOSS = 2;
	int SND_DESTROY = 3;
	int SND_FALL = 4;

	String DEMO_SMS_NUMBER = "2333";
	String DEMO_SMS_CODE = "flyiq446lc+";
	
	int DEFAULT_BG_COLOR = 0x000000;
}
