package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.Font;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Res;

/**
 * Text wrapped to the width and drawn through a TextLabel; the font passed is kept but not used
 * (Menu's big and text fonts are never loaded). The height is that of the wrapped text, and the id
 * stays -1.
 */
public class Text extends Comp {
	public Text(int strId, Font font, int x, int y, int width, int height) {
		this(Res.str(strId), font, x, y, width, height, false, false);
	}

	public Text(int strId, Font font, int x, int y, int width, int height, boolean center) {
		this(Res.str(strId), font, x, y, width, height, center, false);
	}

	/**
	 * bold draws the text fake bold (only dialog 6's heading sets it).
	 */
	public Text(int strId, Font font, int x, int y, int width, int height, boolean center,
			boolean bold) {
		this(Res.str(strId), font, x, y, width, height, center, bold);
	}

	public Text(String text, Font font, int x, int y, int width, int height) {
		this(text, font, x, y, width, height, false, false);
	}

	public Text(String text, Font font, int x, int y, int width, int height, boolean center) {
		this(text, font, x, y, width, height, center, false);
	}

	private Text(String text, Font font, int x, int y, int width, int height, boolean center,
			boolean bold) {
		super(x, y, width, height);
		this.text = text;
		this.font = font;
		label = newLabel(text, width, center, bold);
		this.height = label.getHeight();
	}

	@Override
	public void paint(Graphics g) {
		label.paint(g, x, y);
	}
}
