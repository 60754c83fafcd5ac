package ru.zalnodex.cubes;

public interface ISettings {

	int LEVELS_RESERVED = 10;

	int GAME_PARTS_COUNT = 5;

	/**
	 * An index into the game options, below GAME_OPTIONS_COUNT.
	 */
	int GAME_OPTION_SOUND = 0;

	int GAME_OPTIONS_COUNT = 1;
	
	/**
	 * Twelve levels per part fill the 4 x 3 level grid in IDialog.
	 */
	int LEVELS_IN_PART_COUNT = 12;
	
	String LEVELS_FILE = "levels.csv";
	
	String RS_GAME_DATA = "data";

	int MAX_HIGHSCORES = 10;		
	
	/**
	 * Levels tutorial texts ids
	 */
	int[] TUTORIAL_TEXT_IDS = new int[]{
		62, 65, 68, 71, 74, 77, 80, 83, 86, 89, 92, 95
	};
	/**
	 * Levels tutorial titles ids
	 */
	int[] TUTORIAL_TITLES_IDS = new int[]{
		61, 64, 67, 70, 73, 76, 79, 82, 85, 88, 91, 94
	};	
	/**
	 * Help texts ids
	 */
	int[] HELP_TEXT_IDS = new int[]{
		49, 52, 55, 58
	};
	/**
	 * Help titles ids
	 */
	int[] HELP_TITLES_IDS = new int[]{
		47, 50, 53, 56
	};
}
