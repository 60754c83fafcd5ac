package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.G;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Menu;
import ru.zalnodex.cubes.Rect;

/**
 * An empty gap of the given height, or with separator set the inner-dialog separator sprite
 * centred in it.
 */
public class Spacer extends Comp {
	private boolean separator;

	public Spacer(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public Spacer(int x, int y, int width, int height, boolean separator) {
		this(x, y, width, height);
		this.separator = separator;
	}

	@Override
	public void paint(Graphics g) {
		if (separator) {
			Rect r = Menu.menuInterfaceGp.rects[Menu.ID_INNER_DIALOG_SEPARATOR_TILE];
			G.drawSprite(g, Menu.menuInterfaceGp, Menu.ID_INNER_DIALOG_SEPARATOR_TILE, false,
					x + (width - r.w) / 2, y + (height - r.h) / 2);
		}
	}
}
