/*
 * Collects the game's fixed values as interface constants with no methods: RGB colors, resource
 * file names, draw layer order, block and special element codes, sprite and animation ids,
 * timings, direction flags, queue limits and status codes. Several groups line up with each other.
 * Bubik colors keep one order (red, yellow, cyan, orange, violet, blue, green) through the block
 * codes, the repaint powerup indices, the destroy animation ids and every seven-entry per-color
 * array. The button tables also match the button element and state counts. Changing one entry of
 * such a group without its partners breaks that alignment.
 */
package ru.zalnodex.cubes;

public interface IBubikGame
{
	/** Цвета */
	static final int MINI_MAP_BORDER_COLOR = 0xfff8ad;
	/**
	 * Colors are plain 0xRRGGBB values with no alpha byte; MINI_MAP_BORDER_COLOR and
	 * POWERUP_UNSELECTED_COLOR share the same value 0xfff8ad.
	 */
	static final int MINI_MAP_BG_COLOR = 0x000000;
	static final int MINI_MAP_FRAME_COLOR = 0x97708d;
	/**
	 * The only non-color value in this block: a border size, not an RGB value.
	 */
	static final int MINI_MAP_BORDER_SIZE = 2;
	static final int MINI_MAP_YELLOW_BUBIK_COLOR = 0xf4f617;
	static final int MINI_MAP_BLUE_BUBIK_COLOR = 0x2262f9;
	static final int MINI_MAP_RED_BUBIK_COLOR = 0xf70802;
	static final int MINI_MAP_GREEN_BUBIK_COLOR = 0x0db200;
	static final int MINI_MAP_VIOLET_BUBIK_COLOR = 0xe14bfd;
	static final int MINI_MAP_CYAN_BUBIK_COLOR = 0x00d7e0;
	static final int MINI_MAP_ORANGE_BUBIK_COLOR = 0xdf6e00;
	static final int MINI_MAP_BLOCK_COLOR = 0x5d5d5d;

	static final int LOADING_STRIPE_COLOR = 0x89438b;
	
	static final int MAP_DEFAULT_BG_COLOR = 0x0f2163;
	
	static final int POWERUPS_BG_COLOR_1 = 0xe4b82c;
	static final int POWERUPS_BG_COLOR_2 = 0xebe072;
	static final int POWERUP_UNSELECTED_COLOR = 0xfff8ad;
	static final int POWERUP_SELECTED_COLOR = 0xde009c;
	static final int VIOLET_STRIPE_COLOR = 0xda009a;

	static final int LASER_SCALE_FILL_COLOR = 0x000000;

	/** Файлы */
	static final String OBJ_MAP = "map.obj";
	/**
	 * ANM_MAP and ANM_EFFECTS both name map.anm3, so renaming one constant leaves the other
	 * pointing at the old file.
	 */
	static final String ANM_MAP = "map.anm3";
	static final String OBJ_FONT1 = "font_1.obj";
	static final String IMG_MAP = "map.png";
	static final String ANM_BUBIK = "n1.anm3";
	static final String ANM_EFFECTS = "map.anm3";
	
	/**
	 * Five entries, indices 0 to 4, with n4.png at both index 0 and index 4; any part index
	 * outside 0..4 has no entry.
	 */
	static final String[] IMG_MAP_BG_FOR_PART = {"n4.png", "n1.png", "n2.png", "n3.png", "n4.png"};
	
	/** Расположение слоя (от большего к меньшему по Z) */
	static final int LAYER_POWERUPS = 4;
	static final int LAYER_CONNECTIONS = 3;
	static final int LAYER_SPECIAL = 2;
	static final int LAYER_BUBIKS = 1;
	/**
	 * Layer numbers run 0 to 4 with no gaps, five layers in all, with blocks lowest.
	 */
	static final int LAYER_BLOCKS = 0;

	/** Максимальное *общее* количество элементов на уровне */
	static final int MAX_ELEMENTS_ON_LEVEL = 50;
	
	/** Максимальное *общее* количество специальных элементов на уровне */
	static final int MAX_SPECIALS_ON_LEVEL = 8;
	
	/** Время (мс) и интервал (мс), отведенные для трясения карты после уничтожения нескольких Бубиков */
	static final int SHAKE_TIME = 500;
	static final int SHAKE_INTERVAL = 20;
	/**
	 * SHAKE_OFFSETS builds its eight x, y pairs from this value, so each component is +3, -3 or 0
	 * and changing it rescales every offset; SHAKE_TIME 500 at SHAKE_INTERVAL 20 spans 25
	 * intervals.
	 */
	static final int SHAKE_AMOUNT = 3;

	/** Анимационные блоки */
	static final byte BLOCK_EMPTY = 100;
	/**
	 * Block codes are bytes from 100 to 108; the seven bubik colors take 102 to 108 in the color
	 * order that recurs in the powerup repaint indices and the per-color animation tables below.
	 */
	static final byte BLOCK_BASIC = 101;
	static final byte BLOCK_RED_BUBIK = 102;
	static final byte BLOCK_YELLOW_BUBIK = 103;
	static final byte BLOCK_CYAN_BUBIK = 104;
	static final byte BLOCK_ORANGE_BUBIK = 105;
	static final byte BLOCK_VIOLET_BUBIK = 106;
	static final byte BLOCK_BLUE_BUBIK = 107;
	static final byte BLOCK_GREEN_BUBIK = 108;

	/** Специальные элементы */
	static final int BLOCK_BUTTON = 109;
	/**
	 * Special elements continue the numbering after BLOCK_GREEN_BUBIK 108, taking 109 to 115, so
	 * no special code collides with a block code; they are int, not byte, but all stay below 127.
	 */
	static final int BLOCK_CONTROLLED_LASER = 110; // лазер с перезарядкой
	static final int BLOCK_PERSISTENT_LASER = 111; // постоянно горящий лазер
	static final int BLOCK_CRANE = 112;	// кран
	static final int BLOCK_CRANE_RAIL = 113;
	static final int BLOCK_MAGNET = 114; // магнит крана
	static final int BLOCK_DOOR = 115; // дверь

	/** Элементы, управляемые кнопкой */
	static final int BUTTON_H_LASER = 0;
	/**
	 * Five element indices 0 to 4, the same count as the rows of ID_BUTTON_CONTROLS.
	 */
	static final int BUTTON_V_LASER = 1;
	static final int BUTTON_CRANE = 2;
	static final int BUTTON_MAGNET = 3;
	static final int BUTTON_DOOR = 4;
	/**
	 * Holds 4, equal to BUTTON_DOOR, the highest element index, not the element count, which is
	 * five including index 0.
	 */
	static final int BUTTON_MAX_ELEMENTS = 4;

	/** Состояния кнопки */
	static final int BUTTON_ST_OFF = 0;
	/**
	 * States run off, switching on, on, switching off as 0 to 3; the steady states are the even
	 * values 0 and 2, and the four states match the four ids in each row of ID_BUTTON_CONTROLS.
	 */
	static final int BUTTON_ST_SWITCH_ON = 1;
	static final int BUTTON_ST_ON = 2;
	static final int BUTTON_ST_SWITCH_OFF = 3;

	/** Парные "анимационные" и графические id'ы блоков */
	static final int ID_BLOCK_BASIC = 300;
	static final int ID_BLOCK_RED_BUBIK = 1;
	static final int ID_BLOCK_YELLOW_BUBIK = 32;
	static final int ID_BLOCK_BLUE_BUBIK = 68;
	static final int ID_BLOCK_BUTTON = 29;
	static final int ID_BLOCK_VIOLET_BUBIK = 125;
	static final int ID_BLOCK_GREEN_BUBIK = 131;
	static final int ID_BLOCK_CYAN_BUBIK = 117;
	static final int ID_BLOCK_ORANGE_BUBIK = 121;
	static final int ID_BLOCK_PERSISTENT_LASER_LEFT = 297; // горит лазер на левой перегородке
	static final int ID_BLOCK_PERSISTENT_LASER_RIGHT = 152; // горит лазер на правой перегородке
	static final int ID_BLOCK_CONTROLLED_LASER_LEFT_OFF = 296; // лазер на левой перегородке выключен
	static final int ID_BLOCK_CONTROLLED_LASER_LEFT_ON = 298; // лазер на левой перегородке включен
	static final int ID_BLOCK_CONTROLLED_LASER_RIGHT_OFF = 154; // лазер на правой перегородке выключен
	static final int ID_BLOCK_CONTROLLED_LASER_RIGHT_ON = 203; // лазер на правой перегородке включен
	static final int ID_BLOCK_CONTROLLED_LASER_TOP_ON = 305; // лазер на верхней перегородке включен
	static final int ID_BLOCK_CONTROLLED_LASER_TOP_OFF = 304; // лазер на верхней перегородке выключен
	static final int ID_BLOCK_CRANE = 295; // кран
	static final int ID_CONNECTION_8 = 290;
	static final int ID_BLOCK_DOOR = 157;
	static final int ID_CONNECTION_7 = 289;
	static final int ID_CONNECTION_6 = 288;
	static final int ID_CONNECTION_5 = 287;
	static final int ID_BLOCK_MAGNET = 153;
	static final int ID_CONNECTION_4 = 286;

	static final int ID_CONNECTION_3 = 285;
	static final int ID_CONNECTION_2 = 284;
	/**
	 * Connection ids 1 to 8 are 283 to 290 in sequence, though declared in reverse, so connection
	 * n is ID_CONNECTION_1 + n - 1, e.g. n = 5 gives 287.
	 */
	static final int ID_CONNECTION_1 = 283; 
	static final int ID_BLOCK_DEVOURER = 229; // пожиратель
	static final int ID_INTERFACE_TITLE1 = 128;
	static final int ID_POWERUP_BOTTOM_FRAME1 = 129;

	/**
	 * Door ids continue the connection run: closed 291, opened 292.
	 */
	static final int ID_BLOCK_DOOR_OPENED = 292;
	static final int ID_BLOCK_DOOR_CLOSED = 291;
	
	static final int ID_BLOCK_PERSISTENT_LASER_TOP = 303;
	static final int ID_RAILS_PART = 301;

	static final int ID_POWERUP_MAP = 101;

	/**
	 * Color powerup ids cover 79 to 85 in a different color order from the block codes, so they
	 * cannot be found from BLOCK_*_BUBIK by a fixed offset; ID_POWERUP_BRUSH below shares 80 with
	 * ID_POWERUP_COLOR_GREEN.
	 */
	static final int ID_POWERUP_COLOR_RED = 79;
	static final int ID_POWERUP_COLOR_BLUE = 83;
	static final int ID_POWERUP_COLOR_ORANGE = 81;
	static final int ID_POWERUP_COLOR_CYAN = 85;
	static final int ID_POWERUP_COLOR_VIOLET = 82;
	static final int ID_POWERUP_COLOR_YELLOW = 84;
	static final int ID_POWERUP_COLOR_GREEN = 80;

	/** ID элементов панели паверапов */
	static final int ID_INTERFACE_TITLE = 99;
	static final int ID_POWERUP_BOTTOM_FRAME = 100;
	static final int ID_POWERUP_FREEMOVE = 95;
	static final int ID_POWERUP_BRUSH = 80;
	static final int ID_POWERUP_ARMOR = 87;
	/**
	 * POWERUPS_COUNT is 3, matching the three ids listed above it (freemove, brush, armor);
	 * POWERUPS_DRAW_RECTS is a separate count of 2.
	 */
	static final int POWERUPS_COUNT = 3;
	static final int POWERUPS_DRAW_RECTS = 2;
	
	/** Концы лазерных лучей */
	static final int ID_HOR_LASER_ENDING_RECT = 95;
	static final int ID_VER_LASER_ENDING_RECT = 209;

	/** Длительность перекраски и волны на уровне */
	static final int REPAINT_DURATION = 500;
	/**
	 * The level wave and the fall wave both use a front size of 3 and an offset interval of 150,
	 * but through separate constants, so each can be tuned without touching the other.
	 */
	static final int LEVEL_WAVE_INTERVAL = 10000;
	static final int LEVEL_WAVE_FRONT_SIZE = 3;
	static final int LEVEL_WAVE_OFFSET_INTERVAL = 150;
	
	static final int FALL_WAVE_FRONT_SIZE = 3;
	static final int FALL_WAVE_OFFSET_INTERVAL = 150;
	
	static final int MOVE_ALIGN = 16;
	
	static final int MAP_MOVE_DELAY = 500;
	
	/** Интервалы появления смайлов и пожирателя */
	static final int SMILE_APPEAR_INTERVAL = 15000;
	/**
	 * Smile and devourer share an appear interval of 15000 and, further down, an idle time of 3000
	 * each.
	 */
	static final int DEVOURER_APPEAR_INTERVAL = 15000;

	/** Направления смотрения лица бубика */
	static final int LOOK_LEFT = 0;
	/**
	 * Look directions are plain indices 0 to 3, not bit flags, so unlike MOVE_ values they cannot
	 * be combined.
	 */
	static final int LOOK_RIGHT = 1;
	static final int LOOK_UP = 2;
	static final int LOOK_DOWN = 3;
	
	/** Направления движения бубика */
	static final int MOVE_NONE = 0;
	/**
	 * Each move direction is a single bit, so directions combine with |, e.g. MOVE_LEFT | MOVE_UP
	 * is 1 + 4 = 5; MOVE_NONE, 0, has no bit set.
	 */
	static final int MOVE_LEFT = 1;
	static final int MOVE_RIGHT = 1 << 1;
	static final int MOVE_UP = 1 << 2;
	static final int MOVE_DOWN = 1 << 3;
	
	/** Таймаути частоты мигания освобожденного бубика */
	static final int FREEMOVING_BUBIK_BLINK_INTERVAL = 500;

	/** Проверка уничтожения в определенном направлении */
	static final int CHECK_LEFT = 1;
	/**
	 * Check bits put up at 2 and right at 4, the reverse of MOVE_RIGHT 2 and MOVE_UP 4, so a MOVE_
	 * value cannot be passed where a CHECK_ value is expected without mapping it.
	 */
	static final int CHECK_RIGHT = 1 << 2;
	static final int CHECK_UP = 1 << 1;
	static final int CHECK_DOWN = 1 << 3;
	/**
	 * Equals 1 | 4 | 2 | 8 = 15, every check bit set.
	 */
	static final int CHECK_ALL = CHECK_LEFT | CHECK_RIGHT | CHECK_UP | CHECK_DOWN;

	/** Звездочки */
	static final String ID_BIG_STAR = "109";
	/**
	 * Big and medium stars share animation id 109.
	 */
	static final String ID_MEDIUM_STAR = "109";
	static final String ID_SMALL_STAR = "110";
	static final int BIG_STARS_H_SPEED = 30;
	static final int BIG_STARS_V_SPEED = 20;
	static final int BIG_STARS_ACCEL = 30;
	static final int BIG_STARS_COUNT = 3;
	static final int BIG_STARS_TIME = 500;
	static final int SMALL_STARS_H_SPEED = 40;
	static final int SMALL_STARS_V_SPEED = 30;
	static final int SMALL_STARS_ACCEL = 24;
	static final int SMALL_STARS_COUNT = 5;
	static final int SMALL_STARS_TIME = 500;
	static final int STARS_RANDOM = 1;

	/**
	 * Spiral stars last 1200, longer than the 500 of big and small stars.
	 */
	static final int SPIRAL_STARS_COUNT = 10;
	static final int SPIRAL_STARS_TIME = 1200;
	static final int SPIRAL_STARS_SPEED = 40;
	static final int SPIRAL_STARS_ACCEL = 14;
	static final int SPIRAL_STARS_RADIUS = 20;
	
	/** Порог для появления смайла (
	 * <= POINTS_INDEX_FOR_SMILE-ого значения в POINTS_FOR_DESTROYED_BUBIKS[] -
	 * при уничтожении некоторого количества бубиков
	 * будет вывалиться смайл) */
	static final int POINTS_INDEX_FOR_SMILE = 5;
	/**
	 * Same string as ID_SMILE_IDLE, 106.
	 */
	final static String ID_POINTS_FOR_SMILE = "106";

	/** Очки, получаемые за уничтожение различного количества бубиков */
	static final int[] POINTS_FOR_DESTROYED_BUBIKS = {0, 0, 100, 200, 500, 500};
	
	/** Анимация лопания смайлов на конкретном значении */
	final static String ID_SMILE_BLOW = "17";
	/** Анимация, рисуемая во время появления смайла */
	static final String ID_SMILE_APPEAR = "105";
	/** Анимация, рисуемая во время удержания смайла */
	static final String ID_SMILE_IDLE = "106";
	/** Анимация, рисуемая при попадании по смайлу */
	static final String ID_SMILE_HIT = "108";
	/** Анимация, рисуемая во время исчезновения смайла */
	static final String ID_SMILE_DISAPPEAR = "107";

	static final String ID_DEVOURER_IDLE = "100";
	static final String ID_DEVOURER_APPEAR = "101";
	static final String ID_DEVOURER_DISAPPEAR = "102";
	static final String ID_DEVOURER_CONSUME = "103";

	/** Искра */
	static final String ID_SPARKLE = "47";
	
	/** Анимация перекраски */
	static final String ID_REPAINT = "500";

	/**
	 * Vertical laser ids run 36 to 45 consecutively in declaration order; the horizontal set below
	 * does not (CLOSE is 29 and RAY_START is 28), so its ids cannot be computed from a base by
	 * offset.
	 */
	final static String ID_VER_LASER_IDLE = "36";
	final static String ID_VER_LASER_OPEN = "37";
	final static String ID_VER_LASER_FIRE = "38";
	final static String ID_VER_LASER_CLOSE = "39";
	final static String ID_VER_LASER_RAY_START = "40";
	final static String ID_VER_LASER_RAY_FULL = "41";
	final static String ID_VER_LASER_RAY_FINISH = "42";
	final static String ID_VER_LASER_RAY_ENDING = "43";
	final static String ID_VER_LASER_RAY_WAVE = "44";
	final static String ID_VER_LASER_SCALE_FILL = "45";

	final static String ID_HOR_LASER_IDLE = "20";
	final static String ID_HOR_LASER_OPEN = "21";
	final static String ID_HOR_LASER_FIRE = "22";
	final static String ID_HOR_LASER_CLOSE = "29";
	final static String ID_HOR_LASER_RAY_START = "28";
	final static String ID_HOR_LASER_RAY_FULL = "24";
	final static String ID_HOR_LASER_RAY_FINISH = "26";
	final static String ID_HOR_LASER_RAY_ENDING = "25";
	final static String ID_HOR_LASER_RAY_WAVE = "27";
	final static String ID_HOR_LASER_SCALE_FILL = "34";

	final static String ID_CRANE_CLAW_GRAB = "15";
	final static String ID_CRANE_CLAW_HOLD = "16";
	final static String ID_CRANE_CLAW_IDLE = "1";

	final static String ID_CRANE_SLIDER_WORK = "17";
	final static String ID_CRANE_SLIDER_IDLE = "14";
	final static String ID_CRANE_ROPE = "13";

	/**
	 * These are locator names inside an animation, not animation ids; K and T reappear below as
	 * the laser ray tile and left pupil locators.
	 */
	final static String ID_CRANE_ROPE_TILE_LOC = "K";
	final static String ID_CRANE_ROPE_ATTACH_LOC = "T";
	
	final static String ID_CRANE_RAIL_IDLE = "181";
	final static String ID_CRANE_RAIL_MOVE = "182";
	final static String ID_CRANE_RAIL_END = "19";

	final static String ID_MAGNET_IDLE = "50";
	final static String ID_MAGNET_TURN_ON = "51";
	final static String ID_MAGNET_PULL_UP = "52";
	final static String ID_MAGNET_CATCH_BUBIK = "53";
	final static String ID_MAGNET_HOLD_BUBIK = "54";
	final static String ID_MAGNET_RELEASE_BUBIK = "55";
	final static String ID_MAGNET_TURN_ON2 = "510";
	final static String ID_MAGNET_HOLD_BUBIK2 = "540";

	final static String ID_DOOR_BLOCK_DISAPPEAR = "61";
	final static String ID_DOOR_BLOCK_APPEAR = "62";
	final static String ID_DOOR_BLOCK_IDLE = "63";
	final static String ID_DOOR_CLOSED_IDLE = "64";
	final static String ID_DOOR_OPENED_IDLE = "65";
	final static String ID_DOOR_CLOSE_START = "66";
	
	/**
	 * Locator strings repeat across elements: L1 and L2 serve both the magnet sparkles and the
	 * door blocks, so the same name means different points depending on which animation it is
	 * looked up in.
	 */
	final static String ID_MAGNET_SPARKLES_LOC1 = "L1";
	final static String ID_MAGNET_SPARKLES_LOC2 = "L2";
	final static String ID_DOOR_BLOCKS_START_LOC = "L1";
	final static String ID_DOOR_BLOCKS_OFFSET_LOC = "L2";
	final static String ID_LASER_FIRE_LOC = "F";
	final static String ID_LASER_RAY_TILE_LOC = "K";
	final static String ID_LEFT_PUPIL_LOC = "T";
	final static String ID_RIGHT_PUPIL_LOC = "T_2";
	final static String ID_LASER_SCALE1_LOC = "S1";
	final static String ID_LASER_SCALE2_LOC = "S2";
	
	/** Курсоры */
	static final String ID_CURSOR_SELECTED = "cursor2";
	static final String ID_CURSOR_OVER_BUBIK = "cursor11";
	static final String ID_CURSOR_NAV = "cursor1";
	static final String ID_CURSOR_SPECIAL_HIT = "cursor4";
	final static String ID_CURSOR_RIGHT = "cursorR";

	/**
	 * Destroy effect ids 82 to 85 are consecutive, and the two bubble ids continue at 86 and 87.
	 */
	static final String ID_BUBIK_DESTROY_EFFECT_ANM1 = "82";
	static final String ID_BUBIK_DESTROY_EFFECT_ANM2 = "83";
	static final String ID_BUBIK_DESTROY_EFFECT_ANM3 = "84";
	static final String ID_BUBIK_DESTROY_EFFECT_ANM4 = "85";

	static final String ID_BUBIK_BUBBLE_ANM1 = "86";
	static final String ID_BUBIK_BUBBLE_ANM2 = "87";
	
	/**
	 * Each id is the color digit, 1 for red through 7 for green in block code order, followed by
	 * 6; cyan is 36 because BLOCK_CYAN_BUBIK is the third color code, 104.
	 */
	static final String ID_BUBIK_DESTROY_ANM_RED = "16";
	static final String ID_BUBIK_DESTROY_ANM_YELLOW = "26";
	static final String ID_BUBIK_DESTROY_ANM_ORANGE = "46";
	static final String ID_BUBIK_DESTROY_ANM_GREEN = "76";
	static final String ID_BUBIK_DESTROY_ANM_BLUE = "66";
	static final String ID_BUBIK_DESTROY_ANM_VIOLET = "56";
	static final String ID_BUBIK_DESTROY_ANM_CYAN = "36";
	
	static final String ID_BUBIK_DEVOURED_ANM = "17";
	
	static final String ID_BUBIK_EYES = "400";
	static final String ID_BUBIK_EYE_PUPIL = "401";

	/** Пыль и след падения */
	static final String ID_FALLING_DUST = "3";
	static final String ID_BUBIK_FALL_TRACK = "300";
	
	/**
	 * Same string, 94, as ID_BUBIK_CLOSE_NEIGHBOUR_FACES_ANM.
	 */
	static final String ID_BUBIK_MOVING_DUST_ANM = "94";

	/** Пыль при движении бубика */
	static final int MOVING_DUST_INTERVAL = 50;
	static final int MOVING_DUST_TIME = 450;
	/**
	 * Dust starts with negative vertical speed and an acceleration of 10; MOVING_DUST_INTERVAL 50
	 * within MOVING_DUST_TIME 450 gives 9 intervals.
	 */
	static final int MOVING_DUST_V_SPEED = -10;
	static final int MOVING_DUST_V_ACCEL = 10;
	
	/** Анимации бубика */
	static final String ID_BUBIK_ARMORED_ANM = "600";
	static final String ID_BUBIK_MOVING_FACES_ANM = "9";
	static final String ID_BUBIK_MOVE_START_FACES_ANM = "91";
	static final String ID_BUBIK_SIMPLE_FALL_FACES_ANM = "92";
	static final String ID_BUBIK_FLYING_FACES_ANM = "93";
	static final String ID_BUBIK_FALL_ON_BUBIK_FACES_ANM = "95";
	static final String ID_BUBIK_UNDER_FALLEN_FACES_ANM = "951";
	static final String ID_BUBIK_CLOSE_NEIGHBOUR_FACES_ANM = "94";
	static final String ID_BUBIK_FAR_NEIGHBOUR_FACES_ANM = "941";

	/**
	 * Every per-color array has seven entries, and entry k carries color digit k + 1, the same
	 * digit that ID_BUBIK_DESTROY_ANM_* gives the color with block code BLOCK_RED_BUBIK + k; for
	 * yellow, k = 103 - 102 = 1 gives "2" here and "22" in ID_BUBIK_SIMPLE_FALL_ANM, where the
	 * trailing 2 marks the action.
	 */
	final static String[] ID_BUBIK_IDLE_ANM = 			{ "1", "2", "3", "4", "5", "6", "7" };
	final static String[] ID_BUBIK_SIMPLE_FALL_ANM = 	{ "12", "22", "32", "42", "52", "62", "72" };
	final static String[] ID_BUBIK_FLYING_ANM = 		{ "13", "23", "33", "43", "53", "63", "73" };
	final static String[] ID_BUBIK_FALL_ON_BUBIK_ANM = 	{ "15", "25", "35", "45", "55", "65", "75" };
	final static String[] ID_BUBIK_UNDER_FALLEN_ANM = 	{ "151", "251", "351", "451", "551", "651", "751" };
	final static String[] ID_BUBIK_CLOSE_NEIGHBOUR_ANM = { "14", "24", "34", "44", "54", "64", "74" };
	final static String[] ID_BUBIK_FAR_NEIGHBOUR_ANM = 	 { "141", "241", "341", "441", "541", "641", "741" };
	final static String[] ID_BUBIK_MOVING_ANM = 		{ "18", "28", "38", "48", "58", "68", "78" };
	final static String[] ID_BUBIK_STOPPING_ANM = 		{ "19", "29", "39", "49", "59", "69", "79" };

	/**
	 * Face ids are 8, then the color digit, then an action digit: 3 here, 2 in
	 * ID_BUBIK_IDLE_EMOTIONS_ANM, none in ID_BUBIK_IDLE_FACES.
	 */
	final static String[] ID_BUBIK_DESTROY_FACES_ANM = 	{ "813", "823", "833", "843", "853", "863", "873" };
	/** Анимация Бубика как при IDLE, так и в полете */
	final static String[] ID_BUBIK_IDLE_FACES = {"81", "82", "83", "84", "85", "86", "87"};
	final static String[] ID_BUBIK_IDLE_EMOTIONS_ANM = {"812", "822", "832", "842", "852", "862", "872"};

	/**
	 * Five rows, matching the five BUTTON_ element indices 0 to 4, each with four ids, matching
	 * the four BUTTON_ST_ states 0 to 3; the row for index 2 lists 71, 73, 72, 74, not ascending.
	 */
	final static String[][] ID_BUTTON_CONTROLS = { { "30", "31", "32", "33" }, { "301", "311", "321", "331"}, { "71", "73", "72", "74" }, { "67", "68", "69", "70" }, { "75", "77", "76", "78"} };
	/**
	 * Same length and index as POINTS_FOR_DESTROYED_BUBIKS, valid indices 0 to 5; the null entries
	 * at 0 and 1 sit where the points are 0, and indices 4 and 5 share 500 points while their ids
	 * are 32 and 32.
	 */
	final static String[] ID_POINTS_ANM_FOR_DESTROYED_BUBIKS = {null, null, "3", "31", "32", "32"};


	static final int BG_COLOR = 0x6b0050;
	static final int TOP_STRIPE_HEIGHT = 2;
	static final int MIDDLE_STRIPE_HEIGHT = 2;

	/** Тайминг паверапов */
	static final int POWERUP_ACTIVATED_BLINK_INTERVAL = 500;
	static final int POWERUP_FRAME_THICKNESS = 6;

	static final int EMOTION_CHANCE = 3; // 1d3
	static final int EMOTION_CHECK_INTERVAL = 1000;

	/**
	 * Armor and freemove continue after the seven repaint indices 0 to 6 as 7 and 8, so all nine
	 * powerup kinds share the range 0 to 8 without clashing.
	 */
	static final int POWERUP_ARMOR = 7;
	static final int ARMOR_BLINK_INTERVAL = 500;
	static final int ARMOR_TIME = 15000;
	/**
	 * ARMOR_BLINK_TIME 3000 at ARMOR_BLINK_INTERVAL 500 is 6 intervals, and it is shorter than
	 * ARMOR_TIME 15000.
	 */
	static final int ARMOR_BLINK_TIME = 3000;
	/**
	 * Repaint indices equal block code minus BLOCK_RED_BUBIK, e.g. BLOCK_VIOLET_BUBIK 106 - 102 =
	 * 4 = POWERUP_REPAINT_VIOLET.
	 */
	static final int POWERUP_REPAINT_RED = 0;
	static final int POWERUP_REPAINT_BLUE = 5;
	static final int POWERUP_REPAINT_ORANGE = 3;
	static final int POWERUP_REPAINT_CYAN = 2;
	static final int POWERUP_REPAINT_VIOLET = 4;
	static final int POWERUP_REPAINT_YELLOW = 1;
	static final int POWERUP_REPAINT_GREEN = 6;

	static final int POWERUP_FREEMOVE = 8;

	static final int MAGNET_SPARKLES_ACCEL = 30;
	static final int MAGNET_SPARKLES_COUNT = 3;
	static final int MAGNET_SPARKLES_H_SPEED = 40;
	static final int MAGNET_SPARKLES_TIME = 450;
	static final int MAGNET_SPARKLES_V_SPEED = 40;

	/** Искры лазера */
	static final int LASER_SPARKLES_ACCEL = 20;
	static final int LASER_SPARKLES_COUNT = 3;
	static final int LASER_SPARKLES_COUNT_RANDOM = 1;
	static final int LASER_SPARKLES_H_SPEED = 20;
	static final int LASER_SPARKLES_INTERVAL = 200;
	static final int LASER_SPARKLES_TIME = 450;
	static final int LASER_SPARKLES_V_SPEED = 30;

	// время в течении которого лазер-фейзер будет работать
	static final int PERSISTENT_LASER_FIRE_TIME = 1000;
	/**
	 * Recharge takes five times as long as firing, 5000 against 1000.
	 */
	static final int PERSISTENT_LASER_RECHARGE_TIME = 5000;

	static final int SMILE_IDLE_TIME = 3000;
	static final int DEVOURER_IDLE_TIME = 3000;

	static final int TOUCH_SPARKLES_TIME = 500;
	static final int TOUCH_SPARKLES_SPEED = 20;
	static final int TOUCH_SPARKLES_COUNT = 12;

	static final int SMILE_BLOWS_COUNT = 8;
	static final int SMILE_BLOWS_TIME = 500;
	static final int SMILE_BLOWS_SPEED = 40;
	
	/** Максимальное количество блоков на двери */
	static final int DOOR_MAX_BLOCKS = 5;

	static final int MAX_UPPER_BUBIKS = 10;
	static final int MIN_FLOWN_BLOCKS_TO_SHAKE = 3;
	static final int CRANE_MOVE_SPEED = 20;
	
	/** Время анимации решетки двери */
	static final int DOOR_LATTICE_ANM_TIME = 150;

	/** Размеры очередей бубиков */
	final static int MAX_FALLING_BUBIKS = 30;
	final static int MAX_DESTROY_QUEUED_BUBIKS = 5;
	final static int MAX_ARMORED_BUBIKS = 5;

	final static int MAX_SPECIAL_BUBIKS = 5;
	final static int MAX_BUBIK_FALL_NEIGHBOURS = 20;
	final static int MAX_BUBIKS_TO_DESTROY = 20;
	/**
	 * 2 is the first index whose entry in POINTS_FOR_DESTROYED_BUBIKS is above zero (100).
	 */
	final static int MIN_BUBIKS_TO_DESTROY = 2;
	final static int MIN_BUBIKS_FALLEN_TO_SHAKE = 3;
	
	/** Максимальное колво смайлов, появляющихся с 1 задержкой */
	final static int SMILE_MAX_APPEARINGS = 8;

	/**
	 * Focus targets are 0 map, 1 powerups, 2 dialog: plain values, not bit flags, so they do not
	 * combine.
	 */
	static final int FOCUS_DIALOG = 2;

	static final int FOCUS_POWERUPS = 1;
	static final int FOCUS_MAP = 0;

	/** Статус игры и проигрыша */
	final static int ST_NONE = 0;
	/**
	 * Status codes are the even numbers 0, 2, 4 and 6, so no odd value names a status.
	 */
	final static int ST_LOADING = 2;
	final static int ST_PLAYING = 4;
	final static int ST_STOP = 6;

	/**
	 * Loss reasons run 0 to 2, with 0 for no loss.
	 */
	final static int LOSS_REASON_NONE = 0;
	final static int LOSS_REASON_NO_PAIR = 1;
	final static int LOSS_REASON_DESTROY = 2;
	
	// смещения карты при тряске
	static final int[][] SHAKE_OFFSETS = 
	{
		{SHAKE_AMOUNT, SHAKE_AMOUNT},
		{-SHAKE_AMOUNT, -SHAKE_AMOUNT},
		{-SHAKE_AMOUNT, SHAKE_AMOUNT},
		{SHAKE_AMOUNT, -SHAKE_AMOUNT},
		{-SHAKE_AMOUNT, 0},
		{SHAKE_AMOUNT, 0},
		{0, -SHAKE_AMOUNT},
		{0, SHAKE_AMOUNT}
	};
}
