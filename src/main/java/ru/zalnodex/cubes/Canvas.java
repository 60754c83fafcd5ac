package ru.zalnodex.cubes;

/**
 * The J2ME-style base of Game. Android's d-pad codes are the game actions themselves.
 */
public abstract class Canvas {

	public int getGameAction(int keyCode) {
		return keyCode;
	}
}
