package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.Font;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Midlet;

/**
 * Base of the dialog components. Dialog.add overwrites y and stacks components by height, and
 * paint shifts y while scrolling, so paint and hit always use the current x and y. An id of -1
 * sends no click.
 */
public class Comp {
	int x, y, width, height;
	int id = -1;
	String text;
	Font font;
	Dialog parent;
	// The text label of Text and Button; other components have none.
	TextLabel label;

	Comp(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * A white label with the dialog title's shadow, its upload queued at once so that
	 * Dialog.createDialog can wait for it.
	 */
	static TextLabel newLabel(String text, int width, boolean center, boolean fakeBold) {
		TextLabel l = new TextLabel(width, 0, Midlet.width / 18, 0xffffff, 0xff, center);
		// The shadow copies the bold flag, so it is set second.
		l.setFakeBold(fakeBold);
		l.setShadow(0x691969);
		l.setText(text);
		l.generate(false);
		return l;
	}

	public void paint(Graphics g) {
	}

	public void regenerate() {
		if (label != null)
			label.regenerate();
	}

	public void setFocus(boolean focus) {
	}

	/**
	 * All four edges are inclusive, as in Tools.rectContains.
	 */
	public boolean hit(int x, int y) {
		return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
	}

	public void free() {
		if (label != null)
			label.free();
	}

	public void freeBitmap() {
		if (label != null)
			label.freeBitmap();
	}

	/**
	 * The label drops its bitmap, and the next paint draws the new text.
	 */
	public void setText(String text) {
		this.text = text;
		if (label != null)
			label.setText(text);
	}
}
