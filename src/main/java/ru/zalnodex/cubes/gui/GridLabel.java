package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.Graphics;

/**
 * One line with a name on the left and a value on the right of the width, made of two TextLabels
 * with TextLabel's constructor arguments.
 */
public class GridLabel {
	private TextLabel name, value;
	private int width;

	public GridLabel(int width, int height, int size, int color, int alpha) {
		this.width = width;
		name = new TextLabel(width, height, size, color, alpha);
		value = new TextLabel(width, height, size, color, alpha);
	}

	public void setFakeBold(boolean fakeBold) {
		name.setFakeBold(fakeBold);
		value.setFakeBold(fakeBold);
	}

	public void setShadow(int shadowColor) {
		name.setShadow(shadowColor);
		value.setShadow(shadowColor);
	}

	/**
	 * Each label shrinks to its text's width, which places the value against the right edge. The
	 * uploads are queued at once, as for Text.
	 */
	public void setTexts(String nameText, String valueText) {
		name.setText(nameText);
		value.setText(valueText);
		name.generate(false);
		value.generate(false);
	}

	public int getHeight() {
		return Math.max(name.getHeight(), value.getHeight());
	}

	public void regenerate() {
		name.regenerate();
		value.regenerate();
	}

	public void paint(Graphics g, int x, int y) {
		name.paint(g, x, y);
		value.paint(g, x + width - value.getWidth(), y);
	}
}
