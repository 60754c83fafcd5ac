package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.G;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Menu;
import ru.zalnodex.cubes.Rect;

/**
 * A choice of the sound question: the sound-on icon for id 38 ("On"), else the sound-off icon,
 * with the label below it. Pressed and clicked like a Button.
 */
public class PicButton extends Button {
	private final int icon;

	public PicButton(int id, int x, int y, int width, int height) {
		super(id, x, y, width, height);
		icon = id == 38 ? Menu.ID_SOUND_ON : Menu.ID_SOUND_OFF;
		Rect r = Menu.menuInterfaceGp.rects[icon];
		this.height = r.h + label.getHeight() + r.h / 4;
	}

	@Override
	void draw(Graphics g) {
		Rect r = Menu.menuInterfaceGp.rects[icon];
		int iconY = y + r.h / 8;
		G.drawSprite(g, Menu.menuInterfaceGp, icon, false, x + (width - r.w) / 2, iconY);
		label.paint(g, x, iconY + r.h);
	}
}
