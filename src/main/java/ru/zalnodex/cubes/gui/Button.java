package ru.zalnodex.cubes.gui;

import android.graphics.Matrix;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import ru.zalnodex.cubes.G;
import ru.zalnodex.cubes.GraphPair;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Menu;
import ru.zalnodex.cubes.Midlet;
import ru.zalnodex.cubes.Rect;
import ru.zalnodex.cubes.Res;

/**
 * A menu item: the item sprite centred on the screen with its label centred on it. A press plays a
 * short bounce of the item, and Dialog delivers the click once animationFinished() is true.
 */
public class Button extends Comp {
	final static int PRESS_TIME = 250;

	// Scales about the origin; paint moves the origin to the item's centre.
	private final ScaleAnimation press = new ScaleAnimation(1.05f, 1f, 0.8f, 1f);
	private GraphPair iconGp;
	private int iconId;

	public Button(int id, int x, int y, int width, int height) {
		this(id, Res.str(id), x, y, width, height);
	}

	public Button(int id, String text, int x, int y, int width, int height) {
		super(x, y, width, height);
		this.id = id;
		this.text = text;
		Rect r = Menu.gameInterfaceGp.rects[Menu.ID_MENU_ITEM_TILE];
		// The item is as wide as its sprite, with a quarter of the sprite height as the gap
		// to the next component.
		this.x = (Midlet.width - r.w) / 2;
		this.width = r.w;
		this.height = r.h + r.h / 4;
		label = newLabel(text, r.w, true, false);
		press.setDuration(PRESS_TIME);
		press.setInterpolator(new BounceInterpolator());
	}

	/**
	 * The icon is drawn at the left end of the item and mirrored at the right end.
	 */
	public void setIcon(GraphPair gp, int rectId) {
		iconGp = gp;
		iconId = rectId;
	}

	/**
	 * Times are taken from System.currentTimeMillis, so the press ends on time even when nothing
	 * is painted.
	 */
	@Override
	public void setFocus(boolean focus) {
		if (focus)
			press.setStartTime(System.currentTimeMillis());
	}

	public boolean animationFinished() {
		// The start time is -1 until the first press.
		return System.currentTimeMillis() - press.getStartTime() >= PRESS_TIME;
	}

	@Override
	public void paint(Graphics g) {
		if (!animationFinished()) {
			Transformation t = new Transformation();
			press.getTransformation(System.currentTimeMillis(), t);
			Matrix m = t.getMatrix();
			m.preTranslate(-x - width / 2, -y - height / 2);
			m.postTranslate(x + width / 2, y + height / 2);
			g.setMatrix(m);
		}
		draw(g);
		g.setMatrix(null);
	}

	void draw(Graphics g) {
		Rect r = Menu.gameInterfaceGp.rects[Menu.ID_MENU_ITEM_TILE];
		int itemY = y + (height - r.h) / 2;
		G.drawSprite(g, Menu.gameInterfaceGp, Menu.ID_MENU_ITEM_TILE, false, x, itemY);
		if (iconGp != null) {
			Rect ir = iconGp.rects[iconId];
			int iy = itemY + (r.h - ir.h) / 2;
			G.drawSprite(g, iconGp, iconId, false, x, iy);
			G.drawSprite(g, iconGp, iconId, true, x + width - ir.w, iy);
		}
		label.paint(g, x, itemY + (r.h - label.getHeight()) / 2);
	}
}
