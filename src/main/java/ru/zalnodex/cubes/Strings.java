/*
 * Integer ids for the game's texts, numbered densely from 0 to 121 with no gaps or repeats.
 * Related entries sit in runs whose order carries meaning: touch variants follow their plain
 * counterparts, help topics and tutorial steps come in fixed triples, and prices and operators
 * come in parallel runs of four. Every value is a literal, so adding an id in the middle means
 * renumbering each later constant by hand.
 */
package ru.zalnodex.cubes;

/**
 * Переводы строк
 * 
 */
public interface Strings {
	public static final int STR_MENU = 0;
	public static final int STR_NEW_GAME = 1;
	public static final int STR_LEVEL = 2;
	public static final int STR_CONTINUE = 3;
	public static final int STR_MORE_GAMES = 4;
	public static final int STR_OPTIONS = 5;
	public static final int STR_STATS = 6;
	public static final int STR_HELP = 7;
	public static final int STR_ABOUT = 8;
	public static final int STR_EXIT = 9;
	public static final int STR_BUY = 10;
	public static final int STR_RESTART = 11;
	public static final int STR_PART = 12;
	
	public static final int STR_YES = 13;
	public static final int STR_NO = 14;
	
	public static final int STR_BACK = 15;
	public static final int STR_NEXT = 16;
	public static final int STR_OK = 17;
	
	public static final int STR_PAUSE = 18;
	public static final int STR_CANCEL = 19;
	public static final int STR_LOADING = 20;
	
	public static final int STR_ASK_SOUND = 21;
	public static final int STR_ASK_EXIT_GAME = 22;
	public static final int STR_ASK_EXIT_APP = 23;
	public static final int STR_EXIT_MENU = 24;
	
	public static final int STR_SOUND = 25;
	public static final int STR_RESET = 26;
	public static final int STR_ASK_RESET = 27;
	public static final int STR_VICTORY = 28;
	public static final int STR_DEFEAT = 29;
	public static final int STR_SCORE = 30;
	public static final int STR_TIME = 31;
	public static final int STR_BUBIKS = 32;
	public static final int STR_BONUSES = 33;
	
	/**
	 * STR_TOTAL is an ordinary id (34), not a count of entries; the last id is 121, so there are
	 * 122 in all.
	 */
	public static final int STR_TOTAL = 34;
	/**
	 * The touch wording follows its plain one directly, 35 then 36, so here the touch id is the
	 * plain id plus one.
	 */
	public static final int STR_PRESS_TO_CONTINUE = 35;
	public static final int STR_PRESS_TO_CONTINUE_TOUCH = 36;
	public static final int STR_PRESS_5 = 37;
	
	public static final int STR_ON = 38;
	public static final int STR_OFF = 39;
	/**
	 * The key prompt and the screen prompt form a pair in the same way, at 40 and 41.
	 */
	public static final int STR_PRESS_ANY_KEY = 40;
	public static final int STR_PRESS_SCREEN = 41;
	public static final int STR_LOSS_DESTROY = 42;
	public static final int STR_LOSS_NO_PAIR = 43;
	public static final int STR_ASK_REPLAY = 44;
	public static final int STR_LANDSCAPE = 45;
	
	public static final int STR_ABOUT_TEXT = 46;
	
	/**
	 * Each help topic takes three ids: title, plain text, touch text. Topic k, counting from 0,
	 * therefore starts at 47 + 3k, so POWERUPS, with k = 3, sits at 56.
	 */
	public static final int STR_HELP_CONTROLS = 47;
	public static final int STR_HELP_CONTROLS_TEXT = 48;
	public static final int STR_HELP_CONTROLS_TOUCH_TEXT = 49;
	public static final int STR_HELP_RULES = 50;
	public static final int STR_HELP_RULES_TEXT = 51;
	public static final int STR_HELP_RULES_TOUCH_TEXT = 52;
	public static final int STR_HELP_DEVICES = 53;
	public static final int STR_HELP_DEVICES_TEXT = 54;
	public static final int STR_HELP_DEVICES_TOUCH_TEXT = 55;
	public static final int STR_HELP_POWERUPS = 56;
	public static final int STR_HELP_POWERUPS_TEXT = 57;
	public static final int STR_HELP_POWERUPS_TOUCH_TEXT = 58;
	
	public static final int STR_TUTORIAL = 59;
	/**
	 * Each tutorial step n takes three ids in the order TEXT, TOUCH_TITLE, TOUCH_TEXT, so step n's
	 * TEXT is 60 + 3(n - 1). For example, step 05 gives 60 + 12 = 72, and its touch text is 72 + 2
	 * = 74. The last step, 12, ends at 95.
	 */
	public static final int STR_TUTORIAL_TEXT_01 = 60;
	public static final int STR_TUTORIAL_TOUCH_TITLE_01 = 61;
	public static final int STR_TUTORIAL_TOUCH_TEXT_01 = 62;
	public static final int STR_TUTORIAL_TEXT_02 = 63;
	public static final int STR_TUTORIAL_TOUCH_TITLE_02 = 64;
	public static final int STR_TUTORIAL_TOUCH_TEXT_02 = 65;
	public static final int STR_TUTORIAL_TEXT_03 = 66;
	public static final int STR_TUTORIAL_TOUCH_TITLE_03 = 67;
	public static final int STR_TUTORIAL_TOUCH_TEXT_03 = 68;
	public static final int STR_TUTORIAL_TEXT_04 = 69;
	public static final int STR_TUTORIAL_TOUCH_TITLE_04 = 70;
	public static final int STR_TUTORIAL_TOUCH_TEXT_04 = 71;
	public static final int STR_TUTORIAL_TEXT_05 = 72;
	public static final int STR_TUTORIAL_TOUCH_TITLE_05 = 73;
	public static final int STR_TUTORIAL_TOUCH_TEXT_05 = 74;
	public static final int STR_TUTORIAL_TEXT_06 = 75;
	public static final int STR_TUTORIAL_TOUCH_TITLE_06 = 76;
	public static final int STR_TUTORIAL_TOUCH_TEXT_06 = 77;
	public static final int STR_TUTORIAL_TEXT_07 = 78;
	public static final int STR_TUTORIAL_TOUCH_TITLE_07 = 79;
	public static final int STR_TUTORIAL_TOUCH_TEXT_07 = 80;
	public static final int STR_TUTORIAL_TEXT_08 = 81;
	public static final int STR_TUTORIAL_TOUCH_TITLE_08 = 82;
	public static final int STR_TUTORIAL_TOUCH_TEXT_08 = 83;
	public static final int STR_TUTORIAL_TEXT_09 = 84;
	public static final int STR_TUTORIAL_TOUCH_TITLE_09 = 85;
	public static final int STR_TUTORIAL_TOUCH_TEXT_09 = 86;
	public static final int STR_TUTORIAL_TEXT_10 = 87;
	public static final int STR_TUTORIAL_TOUCH_TITLE_10 = 88;
	public static final int STR_TUTORIAL_TOUCH_TEXT_10 = 89;
	public static final int STR_TUTORIAL_TEXT_11 = 90;
	public static final int STR_TUTORIAL_TOUCH_TITLE_11 = 91;
	public static final int STR_TUTORIAL_TOUCH_TEXT_11 = 92;
	public static final int STR_TUTORIAL_TEXT_12 = 93;
	public static final int STR_TUTORIAL_TOUCH_TITLE_12 = 94;
	public static final int STR_TUTORIAL_TOUCH_TEXT_12 = 95;
	
	/**
	 * The demo and purchase texts begin here, right after the tutorial block ends at 95.
	 */
	public static final int STR_DEMO = 96;
	public static final int STR_ASK_BUY_FULL = 97;
	public static final int STR_ASK_BUY_UNLOCK = 98;
	public static final int STR_BUY_FULL_PASSED = 99;
	public static final int STR_BUY_UNLOCK_PASSED = 100;
	public static final int STR_BUY_PRICE_MTS = 101;
	public static final int STR_BUY_FAILED = 102;
	public static final int STR_WIN_ALL = 103;
	public static final int STR_HISTORY = 104;
	public static final int STR_PROMO = 105;
	
	/**
	 * Ids 106 to 121 close the list, so any new entry added after them must take 122 onward.
	 */
	public static final int STR_OMLET = 106;
	public static final int STR_THIS_IS_DEMO = 107;
	public static final int STR_DEMO_CHOOSE_COUNTRY = 108;
	public static final int STR_RUSSIA = 109;
	public static final int STR_UKRAINE = 110;
	public static final int STR_WANT_TO_ACTIVATE = 111;
	public static final int STR_PRICE_RUSSIA = 112;
	/**
	 * The four price ids, 113 to 116, run in the same order as the four operator ids, 118 to 121,
	 * so operator k sits five ids above price k.
	 */
	public static final int STR_PRICE_UKRAINE1 = 113;
	public static final int STR_PRICE_UKRAINE2 = 114;
	public static final int STR_PRICE_UKRAINE3 = 115;
	public static final int STR_PRICE_UKRAINE4 = 116;
	public static final int STR_CHOOSE_OPERATOR = 117;
	
	/**
	 * Operator k, numbered 1 to 4, has id 117 + k; for example, operator 3 is 120.
	 */
	public static final int STR_UKRAINE_OPERATOR1 = 118;
	public static final int STR_UKRAINE_OPERATOR2 = 119;
	public static final int STR_UKRAINE_OPERATOR3 = 120;
	public static final int STR_UKRAINE_OPERATOR4 = 121;
}
