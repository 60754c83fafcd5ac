package ru.zalnodex.cubes;

/**
 * Parallel arrays for the splash logos in order: base name, show time, extension and fill color
 * share one index.
 */
public interface ILogoSequence {

	public static final String[] LOGO_IMAGES = new String[]{
		"omlet", "logo_shamrock", "cover"
	};
	
	public static final int[] LOGO_SHOW_TIMES = new int[]{
		500, 1500, 1500
	};
	
	public static final String[] LOGO_FILE_TYPES = new String[]{
		".png", ".png", ".jpg"
	};
	
	/**
	 * The mask gives 0xFFFFF1 for the first two fills.
	 */
	public static final int[] LOGO_BG_FILL_COLORS = new int[]{
		0xFFFFFF & 0xFFFFF1, 0xFFFFFF & 0xFFFFF1, 0xFFFFFF
	};
}
