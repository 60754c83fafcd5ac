package ru.zalnodex.cubes;

/**
 * A screen part that is painted and advanced with a time value.
 */
public interface IPassiveGamePart extends IScreen {
	void paint(Graphics g);
	void update(int time);
}
