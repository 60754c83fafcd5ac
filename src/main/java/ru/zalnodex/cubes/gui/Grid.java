package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.Font;
import ru.zalnodex.cubes.G;
import ru.zalnodex.cubes.GraphPair;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Menu;
import ru.zalnodex.cubes.Rect;

/**
 * One row of level cells, spread evenly across the width. A cell shows the lock icon if its sprite
 * is the locked one, else its level number; the pressed cell shows the selected-cell sprite.
 */
public class Grid extends Parent {
	// Dialog.createDialog puts at most 4 cells in a row.
	private int[] ids = new int[4];
	private int[] cells = new int[4];
	private int count;
	private int selected;
	private boolean pressed;

	public Grid(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public void addCell(int id, int rectId) {
		ids[count] = id;
		cells[count] = rectId;
		count++;
		Rect r = Menu.menuInterfaceGp.rects[rectId];
		height = r.h + r.h / 4;
	}

	/**
	 * The space left beside and between the cells, in equal parts.
	 */
	private int gap(Rect cell) {
		return (width - count * cell.w) / (count + 1);
	}

	/**
	 * Selects the cell nearest to x. y is a screen y, not a content one, and is not needed for a
	 * single row.
	 */
	@Override
	public void onDown(int x, int y) {
		Rect r = Menu.menuInterfaceGp.rects[Menu.ID_LOCKED_LEVEL_CELL];
		int gap = gap(r);
		int i = (x - this.x - gap / 2) / (r.w + gap);
		selected = Math.max(0, Math.min(count - 1, i));
	}

	@Override
	public int getSelectedId() {
		return ids[selected];
	}

	@Override
	public void setFocus(boolean focus) {
		pressed = focus;
	}

	@Override
	public void paint(Graphics g) {
		GraphPair gp = Menu.menuInterfaceGp;
		Rect r = gp.rects[Menu.ID_LOCKED_LEVEL_CELL];
		Rect glow = gp.rects[Menu.ID_SELECTED_LEVEL_CELL];
		Font f = Menu.getSmallFont();
		int gap = gap(r);
		int cellY = y + (height - r.h) / 2;
		for (int i = 0; i < count; i++) {
			int cellX = x + gap + i * (r.w + gap);
			if (pressed && i == selected)
				G.drawSprite(g, gp, Menu.ID_SELECTED_LEVEL_CELL, false,
						cellX - (glow.w - r.w) / 2, cellY - (glow.h - r.h) / 2 - 2);
			else
				G.drawSprite(g, gp, cells[i], false, cellX, cellY);
			if (cells[i] == Menu.ID_LOCKED_LEVEL_CELL)
				G.drawSprite(g, gp, Menu.ID_LOCK_ICON, false, cellX + (r.w - Menu.lockIconWidth) / 2,
						cellY + (r.h - Menu.lockIconHeight) / 2);
			else {
				String s = Menu.levelNumbers[ids[i]];
				G.drawString(g, cellX + (r.w - f.getStringWidth(s)) / 2, cellY + Menu.levelNumberYOffset,
						s, f);
			}
		}
	}
}
