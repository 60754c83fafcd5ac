/*
 * Builds and drives the game's menu dialogs. Static methods load fonts and sprite sheets and cache
 * sprite sizes. Each instance works out its own layout, turns key codes and touch-area ids into
 * selection and scroll changes, and draws menus, level grids, option rows, tables and text. The
 * static setup must run before any instance is built: fonts, then graphics, then initCommonData.
 * The constructor's geometry step reads those fonts and sizes. The caller passes key codes through
 * setKeys and the clock through update. The private update methods read these values, plus
 * TouchManager's pressed and released area ids, and set flags such as menuItemPressed that callers
 * read back through the getters.
 */
package ru.zalnodex.cubes;

import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.Locale;

/**
 * Static fields hold fonts, sprite sheets and sprite sizes shared by every dialog, while instance
 * fields hold one dialog's layout, selection, scroll window and animation phases.
 */
public class Menu implements IDialog, IActiveGamePart
{
	private Game game = null;
	private int type = 0;
	private int state = 0;
	
	private int time = 0;
	private int pressedKey = 0;
	private int releasedKey = 0;
	private int leftSoftkey = 0;
	private int rightSoftkey = 0;
	private int leftSoftTouchId = 0;
	private int rightSoftTouchId = 0;
	/**
	 * Last touch position used as the drag anchor for text scrolling; -1 in both means no anchor,
	 * and a release resets both to -1.
	 */
	int dragX = -1;
	int dragY = -1;
	
	// overall dialog geometry
	private int dialogX = 0, dialogY = 0;
	/**
	 * Set only by their initializers here, so the geometry derived from them starts from a
	 * zero-sized dialog at the origin.
	 */
	private int dialogWidth = 0, dialogHeight = 0; 
	private String loadingLabel = null;
	private int loadingButtonWidth = 0, loadingButtonX = 0, loadingButtonY = 0;
	private int loadingLabelXOffset = 0, loadingLabelYOffset = 0;
	private int softkeyPanelY = 0;
	private int leftSoftkeyX = 0, rightSoftkeyX = 0;
	private int softkeysY = 0;
	private String title = null;
	private int titleWidth = 0;
	private int titleX = 0, titleY = 0;
	private int contentAreaWidth = 0, contentAreaHeight = 0;
	private int contentAreaX = 0, contentAreaY = 0;
	
	private int menuItemWidth = 0;
	private int menuItemHeight = 0;
	private int menuItemSpace = 0;
	private int menuArrowOffset = 0;
	private int largeMenuItemHeight = 0;
	private int largeMenuItemSpace = 0;
	private int menuItemsY = 0, menuItemsX = 0;
	private int menuItemYOffset = 0, largeMenuItemYOffset = 0;
	/**
	 * Resource string ids of the menu items, indexed by absolute item index; getSelectedMenuItemId
	 * reads the entry at selectedMenuItem.
	 */
	private int[] menuItemsIds = null;
	private int[] menuItemsWidths = null;
	private int[] menuItemsFlowOffsets = null;
	/**
	 * Touch-area ids of the visible item rows; updateMenu subtracts the first entry from a touch
	 * id, so the ids must be consecutive for that mapping to hold.
	 */
	private int[] menuItemsTouchIds = null;
	/**
	 * Touch-area ids of the level cells; like menuItemsTouchIds, the first entry is subtracted
	 * from a touch id, so the ids must be consecutive, one per level index.
	 */
	private int[] levelSelectAreas = null;
	private int[] optionLeftArrowTouchIds = null;
	private int[] optionRightArrowTouchIds = null;
	private int selectedMenuItem = 0;

	private boolean menuItemPressed = false;
	private boolean leftSoftPressed = false;
	private boolean rightSoftPressed = false;
	private int leftMenuItemMarkerX = 0, rightMenuItemMarkerX = 0;
	private int menuItemMarkerY = 0;
	private int largeSelectionY = 0;
	
	/**
	 * Bounce animation started when a menu item is touched; drawMenuItems applies it to the
	 * selected row and sets it back to null once it has ended.
	 */
	AnimationSet set;
	/**
	 * Wall-clock millis of the last touch press on a menu item, and set back to zero when a touch
	 * is released over an item row.
	 */
	private long touchPressedTime = 0;
	
	private String[] text = null;
	private int[] textWidths = null;
	private int textY = 0;
	private String[] tableLabels = null;
	private int[] tableLabelsWidths = null;
	private String[] tableValues = null;
	private int[] tableValuesWidths = null;
	private int tableLabelMaxWidth = 0, tableValueMaxWidth = 0;
	private String tableColumnSpace = null;
	private int tableX = 0, tableY = 0;
	private int tableWidth = 0;

	/**
	 * Touch-area id that counts as confirming the level statistics screen in updateLevelStats.
	 */
	private int pressToContinueTouchArea = 0;
	
	/**
	 * Scroll window: scrollStart is the first visible row, scrollVisible the row count shown and
	 * scrollTotal the row count; the update methods keep scrollStart within 0 to scrollTotal minus
	 * scrollVisible.
	 */
	private int scrollStart = 0, scrollVisible = 0, scrollTotal = 0;
	private int scrollPanelX = 0, scrollPanelY = 0;
	private int downScrollArrowsX = 0, upScrollArrowsX = 0, scrollArrowsY = 0;
	
	private int align = 0;
	private int[] optionsXOffsets = null;
	private int resetOptionTouchId = 0;

	// GUI constants
	public static int dialogBgColor = 0xFFFFFFFF;
	
	// common
	public static Font bigFont = null;
	/**
	 * Loaded by initFonts, and assumed non-null by initCommonData, which measures the yes, no and
	 * score labels with it.
	 */
	public static Font smallFont = null;
	public static Font textFont = null;
	private static Font numbersFont = null;
	private static Font hudFont = null;
	static Font font1 = null;
	/**
	 * Both sprite sheets are null until loaded and set back to null when freed; the
	 * isXGraphicsLoaded checks test exactly this.
	 */
	public static GraphPair menuInterfaceGp = null;
	public static GraphPair gameInterfaceGp = null;
	public static Image bgTileImage = null;
	private static Image gameTitleImage = null;
	public static int titleCornerWidth = 0;
	private static int titleCornerHeight = 0;
	private static int titleTileWidth = 0;
	private static int titleTileHeight = 0;
	private static int topEmbossCornerWidth = 0, topEmbossCornerHeight = 0;
	private static int bottomEmbossCornerWidth = 0, bottomEmbossCornerHeight = 0;
	private static int topEmbossTileWidth = 0;
	private static int bottomEmbossTileWidth = 0;
	public static int bottomEmbossTileHeight = 0;
	private static int leftEmbossTileWidth = 0, leftEmbossTileHeight = 0;
	private static int smallFontHeight = 0;
	private static int textFontHeight = 0;
	private static int numbersFontHeight = 0;
	private static int scrollPanelWidth = 0, scrollPanelHeight = 0;
	private static int scrollArrowWidth = 0, scrollArrowHeight = 0; 
	private static int leftArrowWidth = 0, leftArrowHeight = 0; 
	private static int arrowsSpace = 0; 
	private static int moreArrowWidth = 0, moreArrowHeight = 0;
	private static int menuMarkerWidth = 0, menuMarkerHeight = 0;
	public static int menuItemCornerWidth = 0;
	private static int menuItemTileWidth = 0;
	private static int menuItemTileHeight = 0;
	private static int largeMenuTitle = 0;
	public static int largeMenuItemTileHeight = 0;
	private static int largeMenuItemTileWidth = 0;
	private static int largeSelectionCornerWidth = 0, largeSelectionCornerHeight = 0;
	private static int largeSelectionTileWidth = 0, largeSelectionTileHeight = 0;
	private static int largeSelectionXOffset = 0;
	private static int largeSelectionYOffset = 0;
	/**
	 * Per-option label widths and per-option, per-value widths and scroll offsets, indexed as
	 * [option] and [option][value] by drawOptions.
	 */
	private static int optionsWidths[] = null;
	private static int optionsValuesWidths[][] = null;
	private static int optionsValuesOffsets[][] = null;
	/**
	 * Width of the slot in which an option value is shown; wider values are clipped to it and
	 * scrolled.
	 */
	private static int valueBaseWidth = 0;
	private static int soundIconWidth = 0;
	private static int soundIconHeight = 0;
	/**
	 * Icon width and height per game part, indexed by part number; entry 0 stays null, and
	 * drawInnerDialog only reads entries for parts above 0.
	 */
	public static int[][] gamePartsIconsSizes = null;
	private static int[][] gamePartsTilesSizes = null;
	public static int frameTopCornerWidth = 0, frameTopCornerHeight = 0;
	public static int frameBorderTileWidth = 0, frameBorderTileHeight = 0;
	public static int frameBottomCornerWidth = 0, frameBottomCornerHeight = 0;
	public static int frameBottomBorderTileWidth = 0, frameBottomBorderTileHeight = 0;
	public static int frameLeftBorderTileWidth = 0, frameLeftBorderTileHeight = 0;
	private static int levelCellWidth = 0, levelCellHeight = 0;
	public static int levelNumberYOffset = 0;
	/**
	 * Labels "1" to "12", one for each cell of the 3-by-4 level grid, built in initCommonData.
	 */
	public static String[] levelNumbers = null;
	private static int innerDialogSeparatorWidth = 0, innerDialogSeparatorHeight = 0;
	private static int scoreStripeCornerWidth = 0, scoreStripeCornerHeight = 0;
	private static int scoreStripeTileWidth = 0, scoreStripeTileHeight = 0;
	private static int bubikWithCrownWidth = 0, bubikWithCrownHeight = 0;
	private static int cupWidth = 0, cupHeight = 0;
	public static int lockIconWidth = 0, lockIconHeight = 0;
	private static int softkeysPanelHeight = 0;
	private static int yesLabelWidth = 0, noLabelWidth = 0;
	private static String scoreSubtitle = null;
	private static int scoreSubtitleWidth = 0;
	
	// overall dialog geometry
	public static int leftTitleCornerX = 0, rightTitleCornerX = 0;
	/**
	 * Static layout offsets recomputed by updateGeometry each time any instance updates its
	 * geometry, so all dialogs share the most recent values.
	 */
	public static int leftTopEmbossCornerX = 0, rightTopEmbossCornerX = 0;
	public static int leftBottomEmbossCornerX = 0, rightBottomEmbossCornerX = 0;
	public static int topEmbossCornersY = 0, bottomEmbossCornersY = 0;
	public static int bottomEmbossTileY = 0;
	
	// inner dialog geometry
	public static int innerDialogWidth = 0, innerDialogHeight = 0;
	/**
	 * Inner panel origin, read by the level, score and sound-question drawing code.
	 */
	private int innerDialogX = 0, innerDialogY = 0;
	private String innerDialogTitle = null;
	private int innerDialogTitleWidth = 0;
	
	// level cells
	private int levelCellsMargin = 0, levelCellsSpace = 0;
	/**
	 * Level grid metrics; cells sit at levelCellsX and levelCellsY, and each step adds one cell
	 * size plus levelCellsSpace.
	 */
	private int levelCellsTotalWidth = 0, levelCellsTotalHeight = 0;
	private int levelCellsAreaY = 0, levelCellsAreaHeight = 0;
	private int levelCellsX = 0, levelCellsY = 0;
	private int levelsPassedPanelHeight = 0;
	private int levelsPassedPanelY = 0;
	private int levelArrowsX = 0, levelArrowsY = 0;
	/**
	 * Level grid cursor: rows 0 to 2 and columns 0 to 3, with selectedLevelIndex equal to row
	 * times 4 plus column.
	 */
	private int selectedLevelRow = 0, selectedLevelCol = 0, selectedLevelIndex = 0;
	private String levelsPassedLabel = null;
	private int levelsPassedLabelX = 0, levelsPassedLabelY = 0;
	private String scoreLabel = null;
	private int scoreLabelX = 0, scoreLabelY = 0;
	private int scoreStripeXOffset = 0;
	private int scoreStripeY = 0;
	private int soundQuestionYOffset = 0;
	
	// scrolling
	private boolean upPressed = false, downPressed = false;
	/**
	 * Time of the last scroll step that a held arrow caused in updateText; it limits repeats to
	 * one step per 50 time units.
	 */
	private int lastScrollTime = 0;
	private int upArrowTouchId = 0;
	/**
	 * Set to -1 by initContent so updateGeometry registers the two scroll-arrow areas again after
	 * all areas are cleared.
	 */
	int downArrowTouchId = 0;
	int moreButtonTouchId = 0;
	
	// help
	private int curHelpSection = 0;
	/**
	 * Current help section index, kept within 0 to the section count minus one, plus the subtitle
	 * lines and arrow touch ids for that section.
	 */
	private int helpSubtitleAreaWidth = 0, helpSubtitleAreaX = 0;
	private String[] helpSubtitleText = null;
	private int[] helpSubtitleTextWidths = null;
	private int helpLeftArrowTouchId = 0, helpRightArrowTouchId = 0;
	
	// flowing
	private int menuFlowingInitStartTime = 0;
	/**
	 * Each of the three flowing cycles uses three timestamps, and a timestamp of zero marks its
	 * phase as inactive. The percent runs from 0 to 100 during the middle phase and scales the
	 * offset by which over-wide text is shifted.
	 */
	private int menuFlowingStartTime = 0;
	private int menuFlowingFinishStartTime = 0;
	private int menuFlowingPercent = 0;
	private int titleFlowingInitStartTime = 0;
	private int titleFlowingStartTime = 0;
	private int titleFlowingFinishStartTime = 0;
	private int titleFlowingPercent = 0;
	private int titleFlowingOffset = 0;
	private int textFlowingInitStartTime = 0;
	private int textFlowingStartTime = 0;
	private int textFlowingFinishStartTime = 0;
	private int textFlowingPercent = 0;
	private int textFlowingOffset = 0;
	
	/**
	 * Sets the initial state, computes geometry, then fills content, which clears the touch areas
	 * and registers the scroll arrows again. Last, it calls TouchManager.clearReleased.
	 */
	public Menu(Game game, int type)
	{
		this.game = game;
		
		this.type = type;
		setState(4);
		
		initGeometry();
		initContent();
		TouchManager.clearReleased();
	}
	
	public int getType()
	{
		return type;
	}
	
	/**
	 * Only updateGeometry runs here, so the content-dependent values stay as they are until
	 * initContent runs.
	 */
	public void initGeometry()
	{
		updateGeometry();
	}
	
	/**
	 * Clears every touch area and rebuilds content. updateContent runs before and after
	 * updateGeometry because it computes contentAreaHeight from contentAreaY, which only
	 * updateGeometry sets. The second call therefore picks up the fresh offset. Setting
	 * downArrowTouchId to -1 first makes updateGeometry register the scroll-arrow areas again.
	 */
	public void initContent()
	{
			downArrowTouchId = -1;
			TouchManager.clearAllAreas();
			dialogBgColor = 0xFFFFFFFF;
			updateContent();
			updateGeometry();
			updateContent();
			setSelectedMenuItem(0);
		
	}
	
	/**
	 * Loads fonts.
	 */
	public static void initFonts()
	{
		// The fallback character depends on the device language: for a Russian locale it is the
		// Cyrillic capital A, and otherwise the Latin 'A'.
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage();
		Log.d("LivelyCubes", "Locale: " + loc + " lang: " + lang);
		char defChar = 'A';
		if (lang != null && lang.equals("ru"))
		{
			defChar = '\u0410';
		}
		// bigFont and textFont are not assigned here, so this method alone does not make them
		// available.
		smallFont = new Font(OBJ_FONT_SMALL, IMG_FONT_SMALL, defChar, 0, -2, false, true);
		numbersFont = new Font(OBJ_FONT_NUMBERS, IMG_FONT_NUMBERS);
		hudFont = new Font(OBJ_FONT_HUD, IMG_FONT_HUD, '0', 0, -4, false, false);
		font1 = new Font(OBJ_FONT_1, IMG_FONT_1);
	}

	/**
	 * Loads the shared background tile, then both sprite sheets; freeAllGraphics undoes all of
	 * this.
	 */
	public static void initAllGraphics()
	{
		bgTileImage = Res.getImage(IMG_MENU_BG_TILE);
		initMenuGraphics();
		initGameGraphics();
	}
	
	public static void initMenuGraphics()
	{
		menuInterfaceGp = Res.loadGraphPair(OBJ_MAIN_INTERFACE, IMG_MAIN_INTERFACE);
		Res.loadGPImg(menuInterfaceGp);
	}
	
	public static boolean isMenuGraphicsLoaded()
	{
		return menuInterfaceGp != null;
	}
	
	/**
	 * Loads the background tile only if it is absent, so this also works when called on its own
	 * without initAllGraphics.
	 */
	public static void initGameGraphics()
	{
		if (Menu.bgTileImage == null)
			Menu.bgTileImage = Res.getImage(IMG_MENU_BG_TILE);
		
		Menu.gameTitleImage = Res.getImage(IMG_GAME_TITLE);
		Menu.gameInterfaceGp = Res.loadGraphPair(OBJ_GAME_INTERFACE, IMG_GAME_INTERFACE);
		Res.loadGPImg(Menu.gameInterfaceGp);
	}
	
	public static boolean isGameGraphicsLoaded()
	{
		return Menu.gameInterfaceGp != null;
	}

	
	/**
	 * Caches sprite sizes from whichever sheets are loaded. Each sheet block is skipped while its
	 * sheet is null, so sizes from an unloaded sheet keep their old values. The code after both
	 * blocks needs smallFont, and the game-sheet block needs numbersFont. initFonts must therefore
	 * have run first.
	 */
	public static void initCommonData()
	{
		if (menuInterfaceGp != null) {
			largeMenuTitle = menuInterfaceGp.rects[45].w;
	         largeMenuItemTileWidth = menuInterfaceGp.rects[55].w;
	         largeMenuItemTileHeight = menuInterfaceGp.rects[55].h;

			soundIconWidth = menuInterfaceGp.rects[93].w;
			soundIconHeight = menuInterfaceGp.rects[93].h;
			frameTopCornerWidth = menuInterfaceGp.rects[7].w;
	         frameTopCornerHeight = menuInterfaceGp.rects[7].h;
	         frameBorderTileWidth = menuInterfaceGp.rects[97].w;
	         frameBorderTileHeight = menuInterfaceGp.rects[97].h;
	         frameBottomCornerWidth = menuInterfaceGp.rects[56].w;
	         frameBottomCornerHeight = menuInterfaceGp.rects[56].h;
	         frameLeftBorderTileHeight = menuInterfaceGp.rects[17].h;
			
			gamePartsIconsSizes = new int[5][];
			// Starts at 1 and leaves entry 0 null; parts 1 to 4 each get their icon's width and
			// height.
			for (int i = 1; i < 5; i++)
			{
				int rect = ID_GAME_PARTS_ACTIVE_ICONS[i];
				gamePartsIconsSizes[i] = new int[] { menuInterfaceGp.rects[rect].w, menuInterfaceGp.rects[rect].h };
			}
			levelCellWidth = menuInterfaceGp.rects[18].w;
			levelCellHeight = menuInterfaceGp.rects[18].h;
			scoreStripeTileHeight = menuInterfaceGp.rects[10].h;
			cupWidth = menuInterfaceGp.rects[94].w;
			cupHeight = menuInterfaceGp.rects[94].h;
			bubikWithCrownWidth = menuInterfaceGp.rects[113].w;
			bubikWithCrownHeight = menuInterfaceGp.rects[113].h;
			lockIconWidth = menuInterfaceGp.rects[106].w;
			lockIconHeight = menuInterfaceGp.rects[106].h;
			moreArrowWidth = menuInterfaceGp.rects[114].w;
			moreArrowHeight = menuInterfaceGp.rects[114].h;
		}
		if (gameInterfaceGp != null) {
			titleCornerWidth = gameInterfaceGp.rects[4].w;
			titleCornerHeight = gameInterfaceGp.rects[4].h;
			
			titleTileHeight = gameInterfaceGp.rects[4].h;
			
			topEmbossCornerWidth = gameInterfaceGp.rects[112].w;
			topEmbossCornerHeight = gameInterfaceGp.rects[112].h;
			bottomEmbossCornerWidth = gameInterfaceGp.rects[18].w;
			bottomEmbossCornerHeight = gameInterfaceGp.rects[18].h;
			
			topEmbossTileWidth = gameInterfaceGp.rects[7].w;
			bottomEmbossTileWidth = gameInterfaceGp.rects[98].w;
			bottomEmbossTileHeight = gameInterfaceGp.rects[98].h;
			
			leftEmbossTileWidth = gameInterfaceGp.rects[15].w;
			leftEmbossTileHeight = gameInterfaceGp.rects[15].h;
			
			scrollPanelWidth = gameInterfaceGp.rects[58].w;
			scrollPanelHeight = gameInterfaceGp.rects[58].h;
			scrollArrowWidth = gameInterfaceGp.rects[25].w;
			scrollArrowHeight = gameInterfaceGp.rects[25].h;
			softkeysPanelHeight = 0;
			numbersFontHeight = numbersFont.getHeight();
			
			menuMarkerWidth = gameInterfaceGp.rects[19].w;
			menuMarkerHeight = gameInterfaceGp.rects[19].h;
			menuItemCornerWidth = gameInterfaceGp.rects[55].w;
			menuItemTileWidth = gameInterfaceGp.rects[55].w;
			menuItemTileHeight = gameInterfaceGp.rects[55].h;
	
			leftArrowWidth = gameInterfaceGp.rects[96].w;
			leftArrowHeight = gameInterfaceGp.rects[96].h;
			// The gap between option arrows and text is a quarter of the arrow width, for example
			// 6 for a 24-pixel arrow.
			arrowsSpace = leftArrowWidth / 4;

			
		}
		// Centres the level number vertically in a cell; for a cell 40 high and a font 16 high the
		// offset is 12.
		levelNumberYOffset = (levelCellHeight - smallFont.getHeight()) / 2;
		levelNumbers = new String[12];
		for (int i = 0; i < levelNumbers.length; i++)
			levelNumbers[i] = String.valueOf(i + 1);
		yesLabelWidth = smallFont.getStringWidth(Res.str(Strings.STR_YES));
		noLabelWidth = smallFont.getStringWidth(Res.str(Strings.STR_NO));
		scoreSubtitle = Res.str(Strings.STR_SCORE);
		scoreSubtitleWidth = smallFont.getStringWidth(scoreSubtitle);
	}
	
	/**
	 * Each font is cleared only when non-null, so calling this before initFonts, or twice, does
	 * not dereference null.
	 */
	public static void freeFonts()
	{
		if (bigFont != null)
			bigFont.clear();
		if (smallFont != null)
			smallFont.clear();
		if (textFont != null)
			textFont.clear();
		if (numbersFont != null)
			numbersFont.clear();
		if (hudFont != null)
			hudFont.clear();
		if (font1 != null)
			font1.clear();
	}

	/**
	 * Clears both shared images and nulls their references, then frees both sprite sheets; the
	 * isXGraphicsLoaded checks then report false.
	 */
	public static void freeAllGraphics()
	{
		Res.clearImage(IMG_MENU_BG_TILE);
		bgTileImage = null;
		Res.clearImage(IMG_GAME_TITLE);
		gameTitleImage = null;
		freeMainGraphics();
		freeGameGraphics();
	}
	
	public static void freeMainGraphics()
	{
		if (menuInterfaceGp != null)
			Res.clearGPImg(menuInterfaceGp);
		menuInterfaceGp = null;
	}
	
	public static void freeGameGraphics()
	{
		if (gameInterfaceGp != null)
			Res.clearGPImg(gameInterfaceGp);
		gameInterfaceGp = null;
	}
	
	public static Font getBigFont()
	{
		return bigFont;
	}
	
	public static Font getSmallFont()
	{
		return smallFont;
	}
	
	public static Font getTextFont()
	{
		return textFont;
	}
	
	public static Font getHudFont()
	{
		return hudFont;
	}
	
	public static GraphPair getMainInterfaceGp()
	{
		return menuInterfaceGp;
	}
	
	public static GraphPair getGameInterfaceGp()
	{
		return gameInterfaceGp;
	}
	
	public int getState()
	{
		return 0;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	/**
	 * Stores the key codes that the private update methods compare against, such as 9 for up, 12
	 * for fire and 15 for down.
	 */
	public void setKeys(int pressedKey, int releasedKey)
	{
		this.pressedKey = pressedKey;
		this.releasedKey = releasedKey;
	}
	
	// Set left and right soft commands
	public void setSoftkeys(int left, int right)
	{
		// Softkey codes 1 to 4 choose which sprite drawSoftkeys shows; other values draw nothing.
		leftSoftkey = left;
		rightSoftkey = right;
		
		// add touch areas for softkeys
		int width = Midlet.width / 4;
		// Each touch area is a quarter of the screen wide and twice the panel height, centred
		// vertically on the top of the softkey panel. On a 480-wide screen each area is 120 wide,
		// one at x 0 and one at x 360.
		int y = softkeyPanelY - softkeysPanelHeight;
		int height = softkeysPanelHeight * 2;
		leftSoftTouchId = TouchManager.addArea(0, y, width, height);
		rightSoftTouchId = TouchManager.addArea(Midlet.width - width, y, width, height);
	}
	
	public int getSelectedMenuItemIndex()
	{
		return selectedMenuItem;
	}
	
	public int getSelectedMenuItemId()
	{
		// Indexes menuItemsIds directly, so menuItemsIds must be non-null and selectedMenuItem in
		// range.
		return menuItemsIds[selectedMenuItem];
	}
	
	public void setSelectedMenuItem(int item)
	{
	}
	
	public int getSelectedLevel()
	{
		return selectedLevelIndex;
	}
	
	public boolean isMenuItemPressed()
	{
		return menuItemPressed;
	}
	
	public boolean isLeftSoftPressed()
	{
		return leftSoftPressed;
	}
	
	public boolean isRightSoftPressed()
	{
		return rightSoftPressed;
	}
	
	public void handlePause()
	{
		// Feeds the pause as released key code 7 into updateText. The touch branch there runs only
		// when KEY_UNREAL equals 7; otherwise the held up and down flags are cleared.
		releasedKey = 7;
		updateText();
	}
	
	public void update(int time)
	{
		this.time = time;
	}
	
	/**
	 * Resets menuItemPressed, then applies key codes, then touch areas. A touch confirms an item
	 * only when it is released over the row that is already selected, so pressing one row and
	 * releasing on another does not activate anything.
	 */
	private void updateMenu()
	{
		menuItemPressed = false;
		// check keys
		switch (pressedKey)
		{
			case 9: // up
				setSelectedMenuItem(selectedMenuItem - 1);
				upPressed = true;
				break;
			case 12: // fire
				menuItemPressed = true;
				break;
			case 15: // down
				setSelectedMenuItem(selectedMenuItem + 1);
				downPressed = true;
				break;
		}
		switch (releasedKey)
		{
			case 9:
				upPressed = false;
				break;
			case 15:
				downPressed = false;
				break;
		}
		// check menu items
		if (menuItemsTouchIds != null)
		{
			int pressedId = TouchManager.getPressedAreaId();
			// Maps absolute touch ids to row offsets within the visible window; ids outside the
			// item range give values below 0 or at least the array length and fall to the arrow
			// checks.
			int relativePressedId = pressedId - menuItemsTouchIds[0];
			int releasedId = TouchManager.getReleasedAreaId();
			int relativeReleasedId = releasedId - menuItemsTouchIds[0]; 
			
			if(relativePressedId >=0 &&  relativePressedId < menuItemsTouchIds.length ){
				
				// The row offset is relative to the visible window, so scrollStart is added to get
				// the absolute item index; for example row 1 with scrollStart 3 selects item 4.
				setSelectedMenuItem(scrollStart + relativePressedId);
				set = new AnimationSet(true);
		        // Scales from 105 percent width and 80 percent height back to full size about the
		        // row's centre over 1250 ms; the bounce interpolator makes it overshoot and
		        // settle.
		        ScaleAnimation anim = new ScaleAnimation(1.05f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);                       
		        anim.setDuration(1250);                
		        anim.setFillAfter(false);               
		        anim.setInterpolator(new BounceInterpolator());
		        set.addAnimation(anim);
		        set.startNow();
			        touchPressedTime = System.currentTimeMillis();
				
			}else{
				
				if (pressedId ==  upArrowTouchId)
				{
					setSelectedMenuItem(selectedMenuItem - 1);
					upPressed = true;
				}
				else if (pressedId ==  downArrowTouchId)
				{
					setSelectedMenuItem(selectedMenuItem + 1);
					downPressed = true;
				}
				
			}
			
	  
			
			// Fires only if the released row is the one now selected, and clears touchPressedTime
			// for any release over an item row.
			if(relativeReleasedId >= 0 &&  relativeReleasedId < menuItemsTouchIds.length  ){
				if (scrollStart + relativeReleasedId == selectedMenuItem){
					
					menuItemPressed = true;
					
				}
				touchPressedTime = 0;
			}
			if (releasedId == upArrowTouchId)
				upPressed = false;
			else if (releasedId == downArrowTouchId)
				downPressed = false;
		}
	}
	
	/**
	 * Runs the same three-phase cycle for menu, title and text. It waits more than 500 time units,
	 * then counts the percent from 0 to 100 over 1000 units, then holds at 100 for more than 500
	 * units before resetting to 0 and waiting again. Each cycle stays idle until its first start
	 * time is set. Only the text cycle has a branch that starts it, once textFlowingOffset is
	 * non-zero.
	 */
	private void updateFlowing()
	{
		if (menuFlowingInitStartTime != 0 && time - menuFlowingInitStartTime > 500)
		{
			menuFlowingInitStartTime = 0;
			menuFlowingStartTime = time;
		}
		else if (menuFlowingStartTime != 0)
		{
			if (time - menuFlowingStartTime <= 1000)
			{
				// Linear progress; 250 units into the phase gives 250 * 100 / 1000 = 25 percent.
				menuFlowingPercent = (time - menuFlowingStartTime) * 100 / 1000;
				if (menuFlowingPercent > 100)
					menuFlowingPercent = 100;
			}
			else
			{
				menuFlowingPercent = 100;
				menuFlowingStartTime = 0;
				menuFlowingFinishStartTime = time;
			}
		}
		else if (menuFlowingFinishStartTime != 0 && time - menuFlowingFinishStartTime > 500)
		{
			menuFlowingPercent = 0;
			menuFlowingFinishStartTime = 0;
			menuFlowingInitStartTime = time;
		}
		
		if (titleFlowingInitStartTime != 0 && time - titleFlowingInitStartTime > 500)
		{
			titleFlowingInitStartTime = 0;
			titleFlowingStartTime = time;
		}
		else if (titleFlowingStartTime != 0)
		{
			if (time - titleFlowingStartTime <= 1000)
			{
				titleFlowingPercent = (time - titleFlowingStartTime) * 100 / 1000;
				if (titleFlowingPercent > 100)
					titleFlowingPercent = 100;
			}
			else
			{
				titleFlowingPercent = 100;
				titleFlowingStartTime = 0;
				titleFlowingFinishStartTime = time;
			}
		}
		else if (titleFlowingFinishStartTime != 0 && time - titleFlowingFinishStartTime > 500)
		{
			titleFlowingPercent = 0;
			titleFlowingFinishStartTime = 0;
			titleFlowingInitStartTime = time;
		}
		
		if (textFlowingInitStartTime != 0 && time - textFlowingInitStartTime > 500)
		{
			textFlowingInitStartTime = 0;
			textFlowingStartTime = time;
		}
		else if (textFlowingStartTime != 0)
		{
			if (time - textFlowingStartTime <= 1000)
			{
				textFlowingPercent = (time - textFlowingStartTime) * 100 / 1000;
				if (textFlowingPercent > 100)
					textFlowingPercent = 100;
			}
			else
			{
				textFlowingPercent = 100;
				textFlowingStartTime = 0;
				textFlowingFinishStartTime = time;
			}
		}
		else if (textFlowingFinishStartTime != 0 && time - textFlowingFinishStartTime > 500)
		{
			textFlowingPercent = 0;
			textFlowingFinishStartTime = 0;
			textFlowingInitStartTime = time;
		}
		else if (textFlowingInitStartTime == 0 && textFlowingOffset != 0)
		{
			// Starts the text cycle from idle when the text has an offset to scroll through.
			textFlowingInitStartTime = time;
		}
	}
	
	/**
	 * Moves the 3-by-4 level cursor with wrap-around. When the whole grid is visible, wrapping
	 * skips locked cells, and stepping into a locked cell wraps back to row 0 or column 0. Then
	 * touch on a level cell overrides the key result. A press only selects the cell, while a
	 * release selects it and sets menuItemPressed.
	 */
	private void updateLevelSelect()
	{
		menuItemPressed = false;
		int part = Settings.getSelectedGamePart();
		// check keys
		switch (pressedKey)
		{
			case 9: // up
				if (selectedLevelRow == 0)
				{
					selectedLevelRow = 2;
					// Wrapping up from row 0 lands on row 2; if that cell is locked the loop walks
					// up a row at a time, for example index 9 then 5 then 1, until it finds an
					// unlocked cell.
					int index = selectedLevelRow * 4 + selectedLevelCol;
					if (scrollVisible == scrollTotal && Settings.isLevelLocked(part, index))
					{
						do 
						{
							index -= 4;
							selectedLevelRow--;
						} while (Settings.isLevelLocked(part, index));
					}
				}
				else
				{
					selectedLevelRow--;
				}
				// When not every row fits, the window is moved so the new row is visible. With 2
				// visible rows of 3, scrollStart 0 and a move to row 2, the check 2 + 2 >= 3
				// holds, so scrollStart becomes 3 - 2 = 1.
				if (scrollVisible != scrollTotal && 
						(selectedLevelRow >= scrollStart + scrollVisible || selectedLevelRow < scrollStart))
				{
					if (selectedLevelRow + scrollVisible >= scrollTotal && selectedLevelRow >= scrollStart)
						scrollStart = scrollTotal - scrollVisible; 
					else
						scrollStart = selectedLevelRow;
				}
				upPressed = true;
				break;
			case 11: // left
				if (selectedLevelCol == 0)
				{
					selectedLevelCol = 3;
					int index = selectedLevelRow * 4 + selectedLevelCol;
					if (scrollVisible == scrollTotal && Settings.isLevelLocked(part, index))
					{
						do 
						{
							index--;
							selectedLevelCol--;
						} while (Settings.isLevelLocked(part, index));
					}
				}
				else
				{
					selectedLevelCol--;
				}
				break;
			case 12: // fire
				menuItemPressed = true;
				break;
			case 13: // right
				if (selectedLevelCol == 3)
				{
					selectedLevelCol = 0;
				}
				else
				{
					selectedLevelCol++;
					int index = selectedLevelRow * 4 + selectedLevelCol;
					if (scrollVisible == scrollTotal && Settings.isLevelLocked(part, index))
						selectedLevelCol = 0;
				}
				break;
			case 15: // down
				if (selectedLevelRow == 2)
				{
					selectedLevelRow = 0;
				}
				else
				{
					selectedLevelRow++;
					int index = selectedLevelRow * 4 + selectedLevelCol;
					if (scrollVisible == scrollTotal && Settings.isLevelLocked(part, index))
						selectedLevelRow = 0;
				}
				if (scrollVisible != scrollTotal && 
						(selectedLevelRow >= scrollStart + scrollVisible || selectedLevelRow < scrollStart))
				{
					if (selectedLevelRow + scrollVisible >= scrollTotal && selectedLevelRow >= scrollStart)
						scrollStart = scrollTotal - scrollVisible; 
					else
						scrollStart = selectedLevelRow;
				}
				downPressed = true;
				break;
		}
		// Recomputed from row and column after any key move, before touch may replace it.
		selectedLevelIndex = selectedLevelRow * 4 + selectedLevelCol;
		switch (releasedKey)
		{
			case 9:
				upPressed = false;
				break;
			case 15:
				downPressed = false;
				break;
		}
		// check level cells
		int relativePressedId = TouchManager.getPressedAreaId() - levelSelectAreas[0]; 
		// A cell's relative id is its level index, so index 6 gives row 6 / 4 = 1 and column 6 - 4
		// = 2.
		if (relativePressedId >= 0 && relativePressedId < levelSelectAreas.length)
		{
			selectedLevelIndex = relativePressedId;
			selectedLevelRow = selectedLevelIndex / 4;
			selectedLevelCol = selectedLevelIndex - selectedLevelRow * 4;
		}
		int relativeReleasedId = TouchManager.getReleasedAreaId() - levelSelectAreas[0]; 
		if (relativeReleasedId >= 0 && relativeReleasedId < levelSelectAreas.length)
		{
			selectedLevelIndex = relativeReleasedId;
			selectedLevelRow = selectedLevelIndex / 4;
			selectedLevelCol = selectedLevelIndex - selectedLevelRow * 4;
			menuItemPressed = true;
		}
	}
	
	/**
	 * Up and down move between option rows. Fire confirms only on row 1, and pressing the reset
	 * touch area also confirms. On row 0, left, right or either arrow area toggles the sound
	 * option.
	 */
	private void updateOptions()
	{
	
		switch (pressedKey)
		{
			case 9: // up
				setSelectedMenuItem(selectedMenuItem - 1);
				
				break;
			case 12: // fire
				if (selectedMenuItem == 1 )
				{
					menuItemPressed = true;
				}
				break;
			case 15: // down
				setSelectedMenuItem(selectedMenuItem + 1);
				
				break;
		}
		
		if (resetOptionTouchId == TouchManager.getPressedAreaId())
		{
			menuItemPressed = true;
		}
		
		switch (selectedMenuItem)
		{

			case 0:
				boolean sound = false;
				if (pressedKey == 11 || pressedKey == 13)
					sound = true;
				else
				{
					int pressedId = TouchManager.getPressedAreaId();
					if (pressedId == optionLeftArrowTouchIds[selectedMenuItem] ||
						pressedId == optionRightArrowTouchIds[selectedMenuItem])
						sound = true;
				}
				if (sound)
				{
					// toggle sound option, value 0 means sound is on
					int val = Settings.getGameOptionValue(0) == 0 ? 1 : 0;
					// Reads option 0 and writes option selectedMenuItem; this case is reached only
					// when selectedMenuItem is 0, so both refer to the same option.
					Settings.setGameOptionValue(selectedMenuItem, val);
					
					if (val == 0)
					{
						// When turning sound on, the flag is set before play(0) is called. When
						// turning it off, playback stops. The flag is then set again to match the
						// new value in both cases.
						SoundManager.setSoundFlag(val == 0);
						SoundManager.play(0);
					}
					else
					{
						SoundManager.stop();
					}
				
					SoundManager.setSoundFlag(val == 0);
				}
				break;
			case 1:
				break;
		}
		
	}
	
	/**
	 * Either the fire key or a press on the continue area confirms the screen; the flag is not
	 * cleared here, so a caller sees it stay set until another method resets it.
	 */
	private void updateLevelStats()
	{
		if (pressedKey == 12)
		{
			menuItemPressed = true;
		}
		if (pressToContinueTouchArea == TouchManager.getPressedAreaId())
		{
			menuItemPressed = true;
		}
	}
	
	private void updateMoreButton()
	{
		if (pressedKey == 12)
		{
			menuItemPressed = true;
		}
		if (moreButtonTouchId == TouchManager.getPressedAreaId())
		{
			menuItemPressed = true;
		}
	}
	
	/**
	 * Scrolls one row per up or down key press or arrow touch. scrollStart stays between 0 and
	 * scrollTotal minus scrollVisible. The held flags are cleared when the key or the touch on
	 * that arrow is released.
	 */
	private void updateTable()
	{
		// check keys
		switch (pressedKey)
		{
			case 9: // up
				if (scrollStart > 0)
					scrollStart--;
				upPressed = true;
				break;
			case 15: // down
				if (scrollStart + scrollVisible < scrollTotal)
					scrollStart++;
				downPressed = true;
				break;
		}
		switch (releasedKey)
		{
			case 9:
				upPressed = false;
				break;
			case 15:
				downPressed = false;
				break;
		}
		int pressedId = TouchManager.getPressedAreaId();
		if (pressedId == upArrowTouchId && scrollStart > 0)
		{
			scrollStart--;
			upPressed = true;
		}
		else if (pressedId == downArrowTouchId && scrollStart + scrollVisible < scrollTotal)
		{
			scrollStart++;
			downPressed = true;
		}
		int releasedId = TouchManager.getReleasedAreaId();
		if (releasedId == upArrowTouchId)
			upPressed = false;
		else if (releasedId == downArrowTouchId)
			downPressed = false;
	}
	
	/**
	 * Changes the help section by key or arrow touch, staying within the section count. A change
	 * calls initContent, which clears and rebuilds every touch area. Text scrolling then runs on
	 * the same input.
	 */
	private void updateHelp()
	{
		int prevHelpSection = curHelpSection;
		switch (pressedKey)
		{
		case 11: // left
			if (curHelpSection > 0)
				curHelpSection--;
			break;
		case 13: // right
			if (curHelpSection < Settings.getHelpSectionsCount() - 1)
				curHelpSection++;
			break;
		}
		int pressedId = TouchManager.getPressedAreaId();
		if (pressedId == helpLeftArrowTouchId)
		{
			if (curHelpSection > 0)
				curHelpSection--;
		}
		else if (pressedId == helpRightArrowTouchId)
		{
			if (curHelpSection < Settings.getHelpSectionsCount() - 1)
				curHelpSection++;
		}
		if (prevHelpSection != curHelpSection)
			initContent();
		updateText();
	
	}

	/**
	 * Holding an arrow key or arrow touch scrolls one line every more than 50 time units. Dragging
	 * scrolls by whole text lines. Touch is ignored, and the held flags are cleared, whenever a
	 * key release is pending.
	 */
	private void updateText()
	{
		switch (pressedKey)
		{
			case 9: // up
				upPressed = true;
				break;
			case 12: // fire
				menuItemPressed = true;
				break;
			case 15: // down
				downPressed = true;
				break;
		}
		// touch handling is done only when no key was released
		if (releasedKey == KEY_UNREAL) 
		{
			// The up and down flags set here stay set across calls until the matching area is
			// released, which gives continuous scrolling while held.
			int pressedId = TouchManager.getPressedAreaId();
			if (pressedId == upArrowTouchId)
				upPressed = true;
			else if (pressedId == downArrowTouchId)
				downPressed = true;
			int releasedId = TouchManager.getReleasedAreaId();
			if (releasedId == upArrowTouchId)
				upPressed = false;
			else if (releasedId == downArrowTouchId)
				downPressed = false;
			//scroll with touch:
			// time delay between scrolls
			if (time - lastScrollTime > 50)
			{
				if (upPressed && scrollStart > 0)
				{
					scrollStart--;
				}
				else if (downPressed && scrollStart + scrollVisible < scrollTotal)
				{
					scrollStart++;
				}
				lastScrollTime = time;
			}
			int x = TouchManager.getPressedX();
			int y = TouchManager.getPressedY();
			int rx = TouchManager.getReleasedX();
			int ry = TouchManager.getReleasedY();
			int dx = TouchManager.getDraggedX();
			int dy = TouchManager.getDraggedY();
			// Any release clears the anchor, so the next press starts a new drag instead of
			// continuing from the old position.
			if (rx >= 0 || ry >= 0)
			{
				dragX = dragY = -1;
			}
			if ((dx >= 0 || dy >= 0) && dragX >= 0 && dragY >= 0)
			{
				// Only vertical movement scrolls; mx is computed but the horizontal distance has
				// no effect.
				int mx = dx - dragX;
				int my = dy - dragY;
				if(my > 0)
				{
					// Dragging down by my pixels moves the view up by whole lines. With a 20-pixel
					// font and a 45-pixel drag the step is 2, and scrollStart is clamped at 0.
					// Drags shorter than one line give a step of 0 but still move the anchor.
					int step = my / textFont.getHeight();
		
					if (scrollStart - (step ) >= 0)
					{
						scrollStart -= (step );
					}
					else
					{
						scrollStart = 0;
					}
				} 
				else if (my < 0)
				{
					// Dragging up moves the view down by whole lines, clamped so the last window
					// ends at scrollTotal.
					int step = -my / textFont.getHeight();
					if (scrollStart + (step) + scrollVisible <= scrollTotal)
					{
						scrollStart += step;
					}
					else
					{
						scrollStart = scrollTotal - scrollVisible;
					}
				}	
				dragX = dx;
				dragY = dy;
			}
			else
			{
				// With no usable anchor, the current drag or press position becomes the anchor for
				// the next call.
				if (dx >= 0 || dy >= 0)
				{
					dragX = dx;
					dragY = dy;
				}
				else if (x >= 0 || y >= 0)
				{
					dragX = x;
					dragY = y;
				}
			}
		}
		else
		{
			upPressed = false;
			downPressed = false;
		}
	}
	
	/**
	 * Both flags are cleared first, so each is true only for the call in which its key or touch
	 * area is pressed.
	 */
	private void updateSoftkeys()
	{
		// first reset flag
		leftSoftPressed = false;
		rightSoftPressed = false;
		// check keys
		switch (pressedKey)
		{
			case KEY_SOFT1:
				leftSoftPressed = true;
				break;
			case KEY_SOFT2:
				rightSoftPressed = true;
				break;
		}
		// check touch areas
		if (TouchManager.getPressedAreaId() == leftSoftTouchId)
			leftSoftPressed = true;
		else if (TouchManager.getPressedAreaId() == rightSoftTouchId)
			rightSoftPressed = true;	
	}

	
	/**
	 * Derives layout offsets from the dialog size and the cached sprite sizes. bigFont and
	 * gameInterfaceGp are read without null checks, so both must be set first. The scroll-arrow
	 * touch areas are added only when downArrowTouchId is -1, which avoids registering them twice.
	 */
	private void updateGeometry()
	{
		// The softkey panel sits at the bottom of the dialog, and the bottom emboss and scroll
		// panel are placed just above it.
		softkeyPanelY = dialogHeight - softkeysPanelHeight;
		softkeysY = softkeyPanelY + 1;
		
		leftTitleCornerX = 0;
		rightTitleCornerX = dialogWidth - titleCornerWidth;
		
		leftTopEmbossCornerX = 0;
		rightTopEmbossCornerX = dialogWidth - topEmbossCornerWidth;
		leftBottomEmbossCornerX = 0;
		rightBottomEmbossCornerX = dialogWidth - bottomEmbossCornerWidth;
		
		topEmbossCornersY = titleCornerHeight;
		bottomEmbossCornersY = softkeyPanelY - bottomEmbossCornerHeight; 
		bottomEmbossTileY = softkeyPanelY - bottomEmbossTileHeight;
		
		titleX = (dialogWidth - titleWidth) / 2;
		titleY = (titleTileHeight - bigFont.getHeight()) / 2;
		scrollPanelX = (dialogWidth - scrollPanelWidth) / 2;
		scrollPanelY = softkeyPanelY - scrollPanelHeight;
		// The down arrow sits one and a half arrow widths left of the panel centre, and the up
		// arrow half a width right of it. For a 200-wide panel at x 100 with 20-wide arrows, they
		// land at 170 and 210.
		downScrollArrowsX = scrollPanelX + scrollPanelWidth / 2 - scrollArrowWidth * 3 / 2;
		upScrollArrowsX = scrollPanelX + scrollPanelWidth / 2 + scrollArrowWidth / 2;
		scrollArrowsY = scrollPanelY + (scrollPanelHeight - scrollArrowHeight) / 2;
		if (downArrowTouchId == -1)
		{
			// The left half of the scroll panel is the down area and the right half is the up
			// area, matching where the arrows are drawn.
			downArrowTouchId = TouchManager.addArea(scrollPanelX, scrollPanelY, scrollPanelWidth / 2, scrollPanelHeight);
			upArrowTouchId = TouchManager.addArea(scrollPanelX + scrollPanelWidth / 2, scrollPanelY, scrollPanelWidth / 2, scrollPanelHeight);
		}
		
		// The content area is inset by a quarter of the bottom emboss corner width on each side; a
		// 40-wide corner gives x 10 and width dialogWidth - 20.
		contentAreaX = bottomEmbossCornerWidth / 4;
		contentAreaWidth = dialogWidth - bottomEmbossCornerWidth / 2;
		contentAreaY = topEmbossCornersY + topEmbossCornerHeight / 2;
		contentAreaHeight = Midlet.height - contentAreaY - bottomEmbossTileHeight / 2;
		
		leftSoftkeyX = 1;
		// The right softkey is aligned so its sprite, sprite 12's width, ends one pixel from the
		// right screen edge.
		rightSoftkeyX = Midlet.width - gameInterfaceGp.rects[12].w - 1;
	}
	
	/**
	 * Returns the view to the top and recomputes the content height from the current contentAreaY.
	 * It also caps scrollVisible at scrollTotal so short content never reports more visible rows
	 * than exist.
	 */
	private void updateContent()
	{
			scrollStart = 0;
			contentAreaHeight = Midlet.height - contentAreaY - bottomEmbossTileHeight / 2;
			if (scrollVisible > scrollTotal)
				scrollVisible = scrollTotal;
	}
	
	
	
	public void paint(Graphics g)
	{
	}
	
	/**
	 * Passes corner, emboss and border-tile positions to G. The border tiles are repeated from
	 * below the top emboss corner down to the screen bottom, within a clip that stops above the
	 * bottom emboss tile. Afterwards the clip is set back to the full screen, not to any earlier
	 * clip.
	 */
	private void drawDialogFrame(Graphics g)
	{
		// draw title corners
		G.drawSprite(g, gameInterfaceGp, 4,
				false, dialogX + leftTitleCornerX, dialogY);
		// draw top emboss corners
		G.drawSprite(g, gameInterfaceGp, 112,
				false, dialogX + leftTopEmbossCornerX, dialogY + topEmbossCornersY);
		// draw emboss tiles
		G.setGlobClip(0, 0, Midlet.width, Midlet.height - bottomEmbossTileHeight);
		for (int y = dialogY + topEmbossCornersY + gameInterfaceGp.rects[112].h; y < Midlet.height; y += frameBorderTileHeight)
			G.drawSprite(g, gameInterfaceGp, 97, false, 0, y);
		G.setGlobClip(0, 0, Midlet.width, Midlet.height);
		// draw emboss tile
		G.drawSprite(g, gameInterfaceGp, 98,
				false, dialogX + leftBottomEmbossCornerX, Midlet.height - bottomEmbossTileHeight);
	}
	
	/**
	 * 0xFFFFFFFF works as a marker meaning "use the tiled background", so opaque white can never
	 * be a solid fill colour; initContent sets this marker again.
	 */
	private void drawBackground(Graphics g)
	{
		if (dialogBgColor != 0xFFFFFFFF)
		{
			g.setColor(dialogBgColor);
			g.fillRect(0, 0, Midlet.width, Midlet.height);
		}
		else
		{
			G.drawTiledImage(g, bgTileImage, 0, 0, Midlet.width, Midlet.height, 
					bgTileImage.getWidth(), bgTileImage.getHeight());
		}
	}
	
	private void drawLoading(Graphics g)
	{
		// The button is centred from the tile width, while the label uses loadingButtonX plus
		// offsets.
		G.drawSprite(g, gameInterfaceGp, 55, false, (Midlet.width - menuItemTileWidth) / 2 - 1, loadingButtonY);
		G.drawString(g, loadingButtonX + loadingLabelXOffset, loadingButtonY + loadingLabelYOffset,
				loadingLabel, smallFont);
	}

	
	
	/**
	 * Draws the title centred when it has no flow offset. Otherwise it clips the title from a
	 * fifth of the corner width inward and shifts it left by percent times offset over 100. At 50
	 * percent with an 80-pixel offset, the shift is 40.
	 */
	private void drawDialogCommon(Graphics g)
	{
		// draw title
		if (titleFlowingOffset == 0)
		{
			G.drawString(g, dialogX + titleX, dialogY + titleY, title, bigFont);
		}
		else
		{
			Rect oldClip = G.getGlobClip();
			int titleClipX = dialogX + titleCornerWidth / 5;
			G.setGlobClip(titleClipX, 0, Midlet.width - titleCornerWidth / 5, Midlet.height);
			int offset = titleFlowingPercent * titleFlowingOffset / 100;
			G.drawString(g, titleClipX - offset, dialogY + titleY, 
					title, bigFont);
			G.setGlobClip(oldClip);
		}
	}
	
	private void drawConcreteDialog(Graphics g)
	{
		
		
	}
	
	
	/**
	 * Stacks the subtitle lines from the top of the content area, one small-font line apart, each
	 * centred within the subtitle area.
	 */
	private void drawTitle(Graphics g)
	{
		int y = contentAreaY;
		for (int i = 0; i < helpSubtitleText.length; i++)
		{
			int titleX = dialogX + helpSubtitleAreaX + (helpSubtitleAreaWidth - helpSubtitleTextWidths[i]) /2;
			G.drawString(g, titleX, y, helpSubtitleText[i], smallFont);
			y += smallFontHeight;
		}
	}
	
	/**
	 * The up arrow is drawn right of the panel centre and the down arrow left of it, at the
	 * positions updateGeometry worked out.
	 */
	private void drawScrollArrows(Graphics g)
	{
		// draw scroll panel
		G.drawSprite(g, gameInterfaceGp, 
				58, false, 
				dialogX + scrollPanelX, dialogY + scrollPanelY);
		// draw arrows
		int pressed = text != null && scrollStart <= 0 ? 25 : (upPressed ? 25 : 25);
		G.drawSprite(g, gameInterfaceGp, pressed, false, dialogX + upScrollArrowsX, dialogY + scrollArrowsY);
		
		pressed = text != null && scrollStart + scrollVisible >= scrollTotal ? 24
				: (downPressed ? 24 : 24);
		G.drawSprite(g, gameInterfaceGp, pressed, false, dialogX + downScrollArrowsX, dialogY + scrollArrowsY);
		
	}
	
	/**
	 * Maps each softkey code to a sprite: 1 and 3 to sprite 12, 2 to 13 and 4 to 11, at the left
	 * or right softkey position.
	 */
	private void drawSoftkeys(Graphics g)
	{
		switch (leftSoftkey)
		{
			case 1:
				G.drawSprite(g, gameInterfaceGp, 
						12, false, 
							leftSoftkeyX, softkeysY);
				break;
			case 2:
				G.drawSprite(g, gameInterfaceGp, 
								13, false, 
								    leftSoftkeyX, softkeysY);
				break;
			case 3:
				G.drawSprite(g, gameInterfaceGp, 
								12, false, 
									leftSoftkeyX, softkeysY);
				break;
			case 4:
				G.drawSprite(g, gameInterfaceGp, 
								11, false, 
									leftSoftkeyX, softkeysY);
				break;
			
		}
		switch (rightSoftkey)
		{
			case 1:
				G.drawSprite(g, gameInterfaceGp, 
						12, false, 
							rightSoftkeyX, softkeysY);
				break;
			case 2:
				G.drawSprite(g, gameInterfaceGp, 
								13, false, 
									rightSoftkeyX, softkeysY);
				break;
			case 3:
				G.drawSprite(g, gameInterfaceGp, 
								12, false, 
									rightSoftkeyX, softkeysY);
				break;
			case 4:
				G.drawSprite(g, gameInterfaceGp, 
								11, false, 
									rightSoftkeyX, softkeysY);
				break;
		}
	}	
	
	/**
	 * Draws only the rows in the scroll window. Text that fits is centred on the row. Wider text
	 * is clipped between the row's corners and scrolled only when its row is selected. The
	 * selected row gets the touch animation's matrix, and the matrix is reset to null after that
	 * row.
	 */
	private void drawMenuItems(Graphics g)
	{
		int x = dialogX + menuItemsX;
		int y = dialogY + menuItemsY;
		int itemEndX = dialogX + menuItemsX + menuItemWidth - menuItemCornerWidth;
		for (int i = scrollStart; i < scrollTotal && i < scrollStart + scrollVisible; ++i)
		{
			// apply touch animation to the selected item
			if( i == selectedMenuItem && set!=null){
			
				Transformation t = new Transformation();
				set.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
				Matrix m = t.getMatrix();
				// Moves the row's centre to the origin before the animation transform and back
				// afterwards, so the scaling is about the row's centre.
				m.preTranslate(-x - menuItemWidth / 2, -y - menuItemHeight / 2);
				m.postTranslate(menuItemWidth / 2 + x, menuItemHeight / 2 + y);
				g.setMatrix(m);
				if(set.hasEnded()){
					set = null;
				}
			}
			
			x = dialogX + menuItemsX;
			G.drawSprite(g, gameInterfaceGp, 55, false, x, y);
			if (menuItemsFlowOffsets[i] == 0)
				G.drawString(g, x + (menuItemWidth - menuItemsWidths[i]) / 2, y + menuItemYOffset, 
						Res.str(menuItemsIds[i]), smallFont);
			else
			{
				Rect oldClip = G.getGlobClip();
				G.setGlobClip(x + menuItemCornerWidth / 2, 0, itemEndX - x, Midlet.height);
				int offset = 0;
				if (i == selectedMenuItem)
					offset = menuFlowingPercent * menuItemsFlowOffsets[i] / 100;
				G.drawString(g, x - offset + menuItemCornerWidth / 2, y + menuItemYOffset, 
						Res.str(menuItemsIds[i]), smallFont);
				G.setGlobClip(oldClip);
			}
			
			y += menuItemHeight + menuItemSpace;
			
			if(i == selectedMenuItem){
				g.setMatrix(null);
			}
		}
		
	
	}
	
	/**
	 * Loops over the visible rows, working out their positions with the large row height and
	 * spacing.
	 */
	private void drawLargeMenuItems(Graphics g)
	{
		int y = dialogY + menuItemsY;
		for (int i = scrollStart; i < scrollTotal && i < scrollStart + scrollVisible; ++i)
		{
			int	 x = (Midlet.width - menuItemWidth) / 2;
			y += largeMenuItemHeight + largeMenuItemSpace;
		}
	}
	
	/**
	 * Row 0 is the sound option. It shows its label, an arrow, the current value in a fixed-width
	 * slot and a second arrow. Every later row shows the reset label, centred. Each row's
	 * background is tiled between its corners under a clip.
	 */
	private void drawOptions(Graphics g)
	{
		int y = dialogY + menuItemsY;
		int menuItemCornerEndX = dialogX + menuItemsX + menuItemWidth - menuItemCornerWidth;
		for (int i = scrollStart; i < scrollTotal && i < scrollStart + scrollVisible; ++i)
		{
			int	x = dialogX + menuItemsX;
			int startX = x;
			// draw wide menu item tile
			Rect oldClip = G.getGlobClip();
			G.setGlobClip(startX, 0, menuItemCornerEndX - startX, Midlet.height);
			G.drawSprite(g, gameInterfaceGp, 55, false, startX, y);
			for (x = startX + menuItemCornerWidth; x < menuItemCornerEndX; x += menuItemTileWidth)
			{
				G.drawSprite(g, gameInterfaceGp, 55, false, x, y);
			}
			G.setGlobClip(oldClip);
			G.drawSprite(g, gameInterfaceGp, 55,
					true, menuItemCornerEndX, y);
			// draw menu item label
			if (i < 1)
			{
				// Laid out left to right: label, gap, arrow, gap, value slot of valueBaseWidth,
				// gap, arrow; each gap is arrowsSpace.
				int curX = startX + optionsXOffsets[i];
				G.drawString(g, curX, 
						y + menuItemYOffset, 
						Res.str(Settings.getGameOptionId(0)), smallFont);
				curX += optionsWidths[i] + arrowsSpace;
				G.drawSprite(g, gameInterfaceGp, 96, false, curX,
						y + menuArrowOffset);
				curX += leftArrowWidth + arrowsSpace;
				switch (i)
				{
					case 0:
						int val = Settings.getGameOptionValue(0);
						String s = Res.str(Settings.getGameOptionValueId(i, val));
						oldClip = G.getGlobClip();
						int offset = 0;
						// A value that fits is centred in the slot; with a 60-wide slot and a
						// 40-wide value it starts 10 in. A wider value is clipped to the slot and
						// shifted by the flowing percent.
						if (optionsValuesWidths[i][val] <= valueBaseWidth)
						{
							x = curX + (valueBaseWidth - optionsValuesWidths[i][val]) / 2;
						}
						else
						{
							x = curX;
							offset = menuFlowingPercent * optionsValuesOffsets[i][val] / 100;
							G.setGlobClip(x, 0, valueBaseWidth, Midlet.height);
						}
						G.drawString(g, x - offset, y + menuItemYOffset, s, 
								smallFont);
						G.setGlobClip(oldClip);
				
						break;
				}
				curX += valueBaseWidth + arrowsSpace;
				G.drawSprite(g, gameInterfaceGp, 96, true, curX,
						y + menuArrowOffset);
			}
			else
			{
				G.drawString(g, startX + (menuItemWidth - optionsWidths[i]) / 2,
						y + menuItemYOffset, Res.str(Strings.STR_RESET), smallFont);
			}
			y += menuItemHeight + menuItemSpace;
		}
	}

	private void drawLevelDialog(Graphics g)
	{
		drawInnerDialog(g, true);
		drawLevelsCells(g);
		drawScorePanel(g);
	}
	
	/**
	 * Tiles the left border between the top corner and the bottom corner under a clip, then draws
	 * the bottom corner. With drawTitle it also draws the title tile, the centred title text and
	 * the active game part's icon. Without it, the plain top corner is drawn instead.
	 */
	private void drawInnerDialog(Graphics g, boolean drawTitle)
	{
		int tileStartY = innerDialogY, tileEndX = innerDialogWidth - frameLeftBorderTileWidth * 2, tileEndY = 0, bottomActualHeight = innerDialogHeight - frameBottomBorderTileHeight;
		if (drawTitle)
		{
			tileEndY = innerDialogHeight - largeMenuItemTileHeight / 2 - frameBottomBorderTileHeight;
		}
		else
		{
			tileEndY = innerDialogHeight - frameBorderTileHeight - frameBottomBorderTileHeight;
		}
		int leftBorderEndY = innerDialogY + innerDialogHeight - frameBottomCornerHeight, rightBorderEndX = innerDialogX + innerDialogWidth - frameLeftBorderTileWidth;
		// draw left border
		Rect oldClip = G.getGlobClip();
		G.setGlobClip(0, tileStartY, Midlet.width, leftBorderEndY - tileStartY);
		for (int y = tileStartY + menuInterfaceGp.rects[7].h; y < leftBorderEndY; y += frameLeftBorderTileHeight)
			G.drawSprite(g, menuInterfaceGp, 17, false, innerDialogX, y);
		G.setGlobClip(oldClip);
	
		// draw bottom corner
		G.drawSprite(g, menuInterfaceGp, 56, false, innerDialogX, leftBorderEndY);
		int bottomBorderY = innerDialogY + innerDialogHeight - frameBottomBorderTileHeight;
		int bottomBorderStartX = innerDialogX + frameBottomCornerWidth, bottomBorderEndX = innerDialogX + innerDialogWidth - frameBottomCornerWidth;
		oldClip = G.getGlobClip();
		G.setGlobClip(bottomBorderStartX, 0, bottomBorderEndX - bottomBorderStartX, Midlet.height);
		G.setGlobClip(oldClip);
		if (drawTitle)
		{
			// draw title
			G.drawSprite(g, menuInterfaceGp, 45, false, innerDialogX, innerDialogY);
			G.drawString(g, 
					innerDialogX + (innerDialogWidth - innerDialogTitleWidth) / 2, 
					innerDialogY + (largeMenuItemTileHeight - smallFontHeight) / 2, 
					innerDialogTitle, smallFont);
			// draw active game part icons near title corners
			int part = Settings.getSelectedGamePart();
			// Part 0 has no icon entry, so icons are drawn only for parts above 0. The second
			// copy's x is offset by the icon's own width so that it ends at the panel's right
			// edge.
			if (part > 0)
			{
				int cx = largeMenuTitle / 4;
				int cy1 = (largeMenuItemTileHeight - gamePartsIconsSizes[part][1]) / 2;
				G.drawSprite(g, menuInterfaceGp, ID_GAME_PARTS_ACTIVE_ICONS[part], 
						false, innerDialogX, innerDialogY + cy1);
				G.drawSprite(g, menuInterfaceGp, ID_GAME_PARTS_ACTIVE_ICONS[part], 
						true, innerDialogX + innerDialogWidth - menuInterfaceGp.rects[ID_GAME_PARTS_ACTIVE_ICONS[part]].w, innerDialogY + cy1);
			}
		}
		else
		{
			// draw top corner
			G.drawSprite(g, menuInterfaceGp, 7, false, innerDialogX, innerDialogY);
		}
	}
	
	/**
	 * The highlighted cell is drawn only while a touch is held, and that cell's normal sprite is
	 * skipped. Every other cell shows a lock when its level is locked and its number otherwise.
	 * Levels are indexed as row times 4 plus column.
	 */
	private void drawLevelsCells(Graphics g)
	{
		int x = levelCellsX, y = levelCellsY;
		int levelIndex = 0;
		boolean levelLocked = false;
		// find offset for active menu item relative to other menu items
		// (glow effect)
		int activeRectOffsetX = (menuInterfaceGp.rects[86].w - menuInterfaceGp.rects[26].w) / 2;
		// Centres the larger highlight sprite over a normal cell; if it is 60 wide against 50, the
		// x offset is 5, and y gets 2 extra pixels.
		int activeRectOffsetY = (menuInterfaceGp.rects[86].h - menuInterfaceGp.rects[26].h) / 2 + 2;
 		if (TouchManager.isPressed())
		{
			int selectedCellX = levelCellsX + selectedLevelCol * (levelCellWidth + levelCellsSpace);
			int selectedCellY = levelCellsY + selectedLevelRow * (levelCellHeight + levelCellsSpace);
			
			G.drawSprite(g, menuInterfaceGp, 86, false, selectedCellX - activeRectOffsetX, selectedCellY - activeRectOffsetY);
		}
		// Rows come from the scroll window and columns are always 0 to 3, so levelNumbers needs an
		// entry for every index up to scrollTotal times 4 minus 1.
		for (int i = scrollStart; i < scrollTotal && i < scrollStart + scrollVisible; ++i)
		{
			x = levelCellsX;
			for (int j = 0; j < 4; ++j)
			{
				levelIndex = i * 4 + j;
				levelLocked = Settings.isLevelLocked(Settings.getSelectedGamePart(),
						levelIndex);
				int cellRect;
				if (TouchManager.isPressed() && 
						i == selectedLevelRow && 
							j == selectedLevelCol)
					cellRect = 86;
				else if (levelLocked)
					cellRect = 18;
				else
					cellRect = 26;
				if (cellRect != 86)
					G.drawSprite(g, menuInterfaceGp, cellRect, false, x, y);
				// draw cell number if level not locked
				// draw lock if level locked
				if (levelLocked)
				{
					G.drawSprite(g, menuInterfaceGp, 106, false, x + 
											(levelCellWidth - lockIconWidth) / 2, 
												y + (levelCellHeight - lockIconHeight) / 2);
				}
				else
				{
					// center level number in cell
					int labelX = x + (levelCellWidth -
								smallFont.getStringWidth(levelNumbers[levelIndex])) / 2;
					G.drawString(g, labelX, y + levelNumberYOffset, levelNumbers[levelIndex], 
							smallFont);
				}
				x += levelCellWidth + levelCellsSpace;
			}
			y += levelCellHeight + levelCellsSpace;
		}
		// draw passed panel
		int panelStartX = dialogX + innerDialogX + frameBottomBorderTileHeight, panelEndX = dialogX + innerDialogX + innerDialogWidth - frameBottomBorderTileHeight;
		// Clips the passed-levels panel horizontally to the inner dialog, inset by the bottom
		// border height on each side.
		Rect oldClip = G.getGlobClip();
		G.setGlobClip(panelStartX, 0, panelEndX - panelStartX, Midlet.height);
		G.drawSprite(g, menuInterfaceGp, 9, false, (Midlet.width - menuInterfaceGp.rects[9].w) / 2, levelsPassedPanelY);
		G.setGlobClip(oldClip);
		G.drawString(g, dialogX + levelsPassedLabelX, dialogY + levelsPassedLabelY, levelsPassedLabel, 
				textFont);
	}
	
	private void drawScorePanel(Graphics g)
	{
		// draw score stripe
		G.drawSprite(g, menuInterfaceGp, 10, false, (Midlet.width - menuInterfaceGp.rects[10].w) / 2, scoreStripeY);
		// draw bublik with crown icon
		G.drawSprite(g, menuInterfaceGp, 
				113, false, innerDialogX + bubikWithCrownWidth / 3, 
					innerDialogY + innerDialogHeight - bubikWithCrownHeight / 4);
		// draw winner's cup icon
		G.drawSprite(g, menuInterfaceGp, 
				94, false, innerDialogX + innerDialogWidth - cupWidth, 
					innerDialogY + innerDialogHeight - cupHeight / 2);
		// The score label is moved left by the cup's width from its stored position.
		G.drawString(g, dialogX + scoreLabelX - cupWidth, dialogY + scoreLabelY, scoreLabel, hudFont);
		
		// The level arrows are drawn only when not every row fits, which matches when
		// updateLevelSelect scrolls.
		if (scrollVisible != scrollTotal)
		{
			int pressed = upPressed ? 25 : 25;
				
			G.drawSprite(g, gameInterfaceGp, pressed, false, levelArrowsX, levelArrowsY);
			pressed = downPressed ? 24 : 24;
			G.drawSprite(g, gameInterfaceGp, pressed, false, levelArrowsX + scrollArrowWidth, levelArrowsY);
		}
	}
	
	/**
	 * Draws the centred score subtitle, the label and value table, then the lines of text centred
	 * in the content area from textY.
	 */
	private void drawLevelStats(Graphics g)
	{
		G.drawString(g, dialogX + (dialogWidth - scoreSubtitleWidth) / 2, contentAreaY, scoreSubtitle, smallFont);
		drawTable(g);
		int y = textY;
		for (int i = 0; i < text.length; ++i)
		{
			G.drawString(g, contentAreaX + (contentAreaWidth - textWidths[i]) / 2, 
					y, text[i], textFont);
			y += textFont.getHeight();
		}
	}
	
	/**
	 * Labels are left-aligned at the table's x and values right-aligned to its width, so a 30-wide
	 * value in a 200-wide table starts at x + 170. Rows are one and a half small-font heights
	 * apart.
	 */
	private void drawTable(Graphics g)
	{
		int x = dialogX + tableX;
		int y = tableY;
		for (int i = scrollStart; i < scrollTotal && i < scrollStart + scrollVisible; ++i)
		{
			G.drawString(g, x, y, tableLabels[i], smallFont);
			G.drawString(g, x + tableWidth - tableValuesWidths[i], y, tableValues[i], smallFont);
			if (Midlet.height <= 320)
				y += smallFontHeight * 3 / 2;
			else
				y += smallFontHeight * 3 / 2;
		}
	}
	
	/**
	 * The section arrows are vertically centred on the subtitle block. The left arrow appears only
	 * after the first section and the right arrow only before the last, matching the limits in
	 * updateHelp.
	 */
	private void drawHelp(Graphics g)
	{
		// draw section arrows
		int helpArrowsY = dialogY + contentAreaY + (helpSubtitleText.length * smallFontHeight - leftArrowHeight) / 2;
		if (curHelpSection > 0)
		{
			G.drawSprite(g, gameInterfaceGp, 96, false, 
					dialogX + helpSubtitleAreaX - leftArrowWidth * 3 / 2, helpArrowsY);
		}
		if (curHelpSection < Settings.getHelpSectionsCount() - 1)
		{
			G.drawSprite(g, gameInterfaceGp, 96, true, 
					dialogX + helpSubtitleAreaX + helpSubtitleAreaWidth + leftArrowWidth / 2, helpArrowsY);
		}
		// draw section subtitle
		int y = contentAreaY;
		for (int i = 0; i < helpSubtitleText.length; i++)
		{
			int titleX = dialogX + helpSubtitleAreaX + (helpSubtitleAreaWidth - helpSubtitleTextWidths[i]) /2;
			G.drawString(g, titleX, y, helpSubtitleText[i], smallFont);
			y += smallFontHeight;
		}
		drawText(g);
	}
	
	/**
	 * The title image is shown only when the view is scrolled to the top, above the text that
	 * starts at textY.
	 */
	private void drawAbout(Graphics g)
	{
		if (gameTitleImage != null && scrollStart == 0)
		{
			g.drawImage(gameTitleImage, contentAreaX + bottomEmbossCornerWidth / 2, textY, 0);
		}
		drawText(g);
	}
	
	/**
	 * Draws only the lines inside the scroll window, one text-font height apart, starting at
	 * textY, whatever scrollStart is.
	 */
	private void drawText(Graphics g)
	{
		int x = contentAreaX + bottomEmbossCornerWidth / 2;
		int y = textY;
		for (int i = scrollStart; i < scrollTotal && i < scrollStart + scrollVisible; ++i)
		{
			G.drawString(g, x, y, text[i], textFont);
			y += textFont.getHeight();
		}
	}
	
	/**
	 * Stacks icon, question, separator, second icon and second label down the inner dialog. Gaps
	 * are tighter on screens 320 pixels high or less. menuItemsIds and menuItemsWidths must hold
	 * at least two entries.
	 */
	private void drawSoundQuestion(Graphics g)
	{
		drawInnerDialog(g, false);
		// draw sound icon
		int cursX = innerDialogX + (innerDialogWidth - soundIconWidth) / 2;
		int cursY = innerDialogY + soundQuestionYOffset;
		G.drawSprite(g, menuInterfaceGp, 93, false, cursX, cursY);
		// draw question label
		cursX = innerDialogX + (innerDialogWidth - menuItemsWidths[0]) / 2;
		// On a screen 320 or less the label sits right under the icon; on taller screens one extra
		// small-font line is added.
		cursY = Midlet.height <= 320 ? cursY + soundIconHeight : cursY + (soundIconHeight + smallFontHeight);
		G.drawString(g, cursX, cursY, Res.str(menuItemsIds[0]), smallFont);
		cursY = Midlet.height <= 320 ? cursY + smallFontHeight * 3 / 2 : cursY + (smallFontHeight * 2);
		int bottomBorderStartX = innerDialogX + frameBottomBorderTileHeight, bottomBorderEndX = innerDialogX + innerDialogWidth - frameBottomBorderTileHeight;

		// draw separator
		Rect oldClip = G.getGlobClip();
		G.setGlobClip(bottomBorderStartX, 0, bottomBorderEndX - bottomBorderStartX, Midlet.height);
		G.drawSprite(g, menuInterfaceGp, 9, false, ((dialogWidth - menuInterfaceGp.rects[9].w) >> 1) - 1, cursY);
		G.setGlobClip(oldClip);
		cursY += innerDialogSeparatorHeight;
		cursX = innerDialogX + (innerDialogWidth - soundIconWidth) / 2;
		cursY = Midlet.height <= 320 ? cursY + (smallFontHeight / 2) : cursY + (smallFontHeight);
		G.drawSprite(g, menuInterfaceGp, 12, false, cursX, cursY);
		// draw second label
		cursX = innerDialogX + (innerDialogWidth - menuItemsWidths[1]) / 2;
		cursY = Midlet.height <= 320 ? cursY + (soundIconHeight) : cursY + (soundIconHeight + smallFontHeight);
		G.drawString(g, cursX, cursY, Res.str(menuItemsIds[1]), smallFont);
	}

	/**
	 * Clips the question text to the content area and shifts it up by the text flowing offset, so
	 * long questions scroll through the clip. It then draws the answer items below with
	 * drawMenuItems.
	 */
	private void drawQuestion(Graphics g)
	{
	
			Rect oldClip = G.getGlobClip();
			G.setGlobClip(0, textY, Midlet.width, contentAreaHeight);
			// At 25 percent of a 60-pixel offset the text moves up by 15.
			int offset = textFlowingPercent * textFlowingOffset / 100;
			int curY = textY - offset;
		
			for (int i = 0; i < text.length; ++i)
			{
				G.drawString(g, contentAreaX + (contentAreaWidth - textWidths[i]) / 2, 
						curY, text[i], textFont);
				curY += textFont.getHeight();
			}
			G.setGlobClip(oldClip);
			drawMenuItems(g);
	
	}
	
}
