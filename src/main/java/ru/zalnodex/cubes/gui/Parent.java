package ru.zalnodex.cubes.gui;

/**
 * A component with selectable cells. Dialog calls onDown on a press and sends getSelectedId() as
 * the clicked item on release; Game reads -1 as Back and -2 as Home, so it never returns those.
 */
public abstract class Parent extends Comp {
	Parent(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public abstract void onDown(int x, int y);

	public abstract int getSelectedId();
}
