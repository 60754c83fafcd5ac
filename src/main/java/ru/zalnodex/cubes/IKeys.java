package ru.zalnodex.cubes;

/**
 * Key code constants for soft keys, clear, back, menu and KEY_UNREAL.
 */
public interface IKeys {
	public static final int KEY_SOFT1 = -6;
	public static final int KEY_SOFT2 = -7;
	public static final int KEY_CLEAR = -8;
	public static final int KEY_BACKSPACE = 4;	//android back button
	public static final int KEY_UNREAL = 0x7FFFFFFA;

	int KEY_MENU = 82;
}
