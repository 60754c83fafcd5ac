/*
 * Shared dialog and menu constants: sprite ids for frames, menus, level cells, scroll arrows and
 * softkeys, alignment flags, dialog state codes, menu item counts, resource file names, colors and
 * timings. Several ids share one value, so different names can draw the same sprite.
 */
package ru.zalnodex.cubes;

public interface IDialog {

	int ALIGN_NONE 			= 0;
	/**
	 * The two flags are distinct bits, so ALIGN_HCENTER | ALIGN_VCENTER gives 3 for centering both
	 * ways.
	 */
	int ALIGN_HCENTER 		= 1;
	int ALIGN_VCENTER 		= 2;

	int ID_FRAME_TOP_CORNER = 7;
	int ID_FRAME_TILE = 97;
	int ID_EMBOSS_TOP_CORNER = 17;
	int ID_EMBOSS_TOP_TILE = 7;
	int ID_EMBOSS_LEFT_TILE = 15;
	int ID_EMBOSS_BOTTOM_CORNER = 18;
	//menu items are identical
	int ID_LARGE_MENU_ITEM = 55;
	int ID_MENU_ITEM_LEFT_CORNER = 55;
	int ID_MENU_ITEM_TILE = 55;
	int ID_LOCK_ICON = 106;
	int ID_FRAME_BORDER_TILE = 17;
	int ID_INNER_DIALOG_SEPARATOR_TILE = 9;
	int ID_SCORE_STRIPE_CORNER = 10;
	int ID_SCORE_STRIPE_TILE = 10;
	int ID_LOCKED_LEVEL_CELL = 18;
	int ID_UNLOCKED_LEVEL_CELL = 0x1a;
	int ID_SELECTED_LEVEL_CELL = 0x56;
	int ID_LARGE_SELECTION_BOTTOM_TILE = 37;
	int ID_LARGE_SELECTION_TOP_TILE = 38;
	int ID_EMBOSS_BOTTOM_TILE = 98;
	int ID_EMBOSS_BOTTOM_SLICE = 115;
	int ID_FRAME_BORDER_BOTTOM = 98;
	int ID_FRAME_BOTTOM_CORNER = 56;
	int ID_CUP = 94;
	int ID_BUBIK_WITH_CROWN = 113;
	int ID_MORE_BUTTON = 114;
	int ID_ARROW_LEFT = 96;
	int ID_LARGE_MENU_TITLE = 45;
	int ID_MENU_TITLE_CORNER = 4;
	int ID_MENU_TITLE_TILE = 125;
	int ID_LARGE_MENU_ITEM_INACTIVE_LEFT_CORNER = 88;
	int ID_LARGE_MENU_ITEM_INACTIVE_TILE = 89;
	int ID_LARGE_SELECTION_CORNER = 0x29;
	int ID_SCROLL_ARROWS_PANEL = 58;
	/**
	 * All three down-arrow states use 24 and all three up-arrow states use 25, so a change of
	 * state alone does not change the sprite.
	 */
	int ID_SCROLL_ARROW_DOWN_INACTIVE = 24;
	int ID_SCROLL_ARROW_DOWN_ACTIVE = 24;
	int ID_SCROLL_ARROW_DOWN_HIGHLIGHT = 24;
	int ID_SCROLL_ARROW_UP_ACTIVE = 25;
	int ID_SCROLL_ARROW_UP_INACTIVE = 25;
	int ID_SCROLL_ARROW_UP_HIGHLIGHT = 25;
	int ID_MENU_FRAME_UP_TILE = 126;
	int ID_MENU_FRAME_DOWN_TILE = 127;
	int ID_MENU_FRAME_UP = 112;
	/**
	 * Each of the four game-part arrays has five entries, matching GAME_PARTS_COUNT in ISettings,
	 * and entry 0 is 0 in all of them.
	 */
	int[] ID_GAME_PARTS_INACTIVE_ICONS = new int[]{ 0, 13, 27, 107, 110 };
	int[] ID_GAME_PARTS_ACTIVE_ICONS = new int[]{ 0, 11, 15, 108, 109 };
	int ID_LARGE_SELECTION_BORDER_SIZE = 90;
	int[] ID_GAME_PARTS_INACTIVE_TILES = new int[]{ 0, 75, 76, 77, 78 };
	int[] ID_GAME_PARTS_ACTIVE_TILES = new int[]{ 0, 40, 21, 22, 23 };
	/**
	 * NEXT and OK share 0x0C, so they draw the same softkey sprite.
	 */
	int ID_SOFTKEY_NEXT = 0x0C;
	int ID_SOFTKEY_OK = 0x0C;
	int ID_SOFTKEY_BACK = 0x0B;
	int ID_SOFTKEY_CANCEL = 0x0D;
	int ID_MENU_MARKER = 19;
	int ID_SOUND_OFF = 12;
	int ID_SOUND_ON = 93;

	/**
	 * 4 cells by 3 rows gives 12, the same as LEVELS_IN_PART_COUNT in ISettings.
	 */
	int LEVEL_CELLS_PER_ROW = 4;
	int LEVEL_CELLS_PER_COL = 3;

	int ST_NONE 	= 0;
	int ST_OPENING 	= 2;
	int ST_IDLE 	= 4;
	int ST_CLOSING 	= 6;

	int MENU_MAIN_ITEMS_COUNT = 6;
	int MENU_OPTIONS_ITEMS_COUNT = 2;
	int MENU_QUESTION_ITEMS_COUNT = 2;
	int MENU_PAUSE_ITEMS_COUNT = 5;

	String IMG_MAIN_INTERFACE = "interface2.png";
	String OBJ_MAIN_INTERFACE = "interface2.obj";

	/**
	 * The game interface names the same image and object files as the main interface.
	 */
	String IMG_GAME_INTERFACE = "interface2.png";
	String OBJ_GAME_INTERFACE = "interface2.obj";

	String IMG_FONT_1 = "font_1.png";
	String OBJ_FONT_1 = "font_1.obj";

	String IMG_FONT_BIG = "font_big.png";
	String OBJ_FONT_BIG = "font_big.obj";

	String IMG_FONT_SMALL = "font_small.png";
	String OBJ_FONT_SMALL = "font_small.obj";

	String IMG_FONT_TEXT = "font.png";
	String OBJ_FONT_TEXT = "font.obj";

	String IMG_FONT_NUMBERS = "namber.png";
	String OBJ_FONT_NUMBERS = "namber.obj";

	String IMG_FONT_HUD = "namber1.png";
	String OBJ_FONT_HUD = "namber1.obj";	

	String IMG_MENU_BG_TILE = "fon.jpg";
	String IMG_GAME_TITLE = "game_title.png";
	
	int GAME_STATS_VALUES = 4;
	
	int FLOWING_IDLE_TIME = 500;
	String LEVELS_STATS_SPACE = "  "; 
	String HIGHSCORES_SPACE = "     ";
	
	/**
	 * Colors are written with six hex digits, so the top byte is zero.
	 */
	int SOFTKEY_PANEL_COLOR = 0x850077;
	int DIALOG_BG_COLOR = 0x94289C;
	int INNER_DIALOG_FILL_COLOR = 0xA848AD;
	int SCROLL_INTERVAL = 50;
	int FLOWING_TIME = 1000;
}
