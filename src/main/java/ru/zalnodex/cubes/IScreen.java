package ru.zalnodex.cubes;

/**
 * Empty interface; IPassiveGamePart extends it.
 */
public interface IScreen {
	
}
