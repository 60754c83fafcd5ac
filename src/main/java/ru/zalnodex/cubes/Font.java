package ru.zalnodex.cubes;

import java.util.Vector;

/**
 * A bitmap font: the glyph of a character is the sprite whose index in the .obj table is the
 * character's code.
 */
public class Font {

	GraphPair gp;

	char defChar;

	private int vSpace;

	private int hSpace;

	private int height;

	public Font(String objFile, String pngFile) {
		this(objFile, pngFile, '0', 0, 0, false, false);
	}

	/**
	 * vSpace is added to the glyphs' height, hSpace to the advance after each glyph. The two
	 * flags are not read by this font.
	 */
	public Font(String objFile, String pngFile, char defChar, int vSpace, int hSpace,
			boolean flag1, boolean flag2) {
		gp = Res.loadGraphPair(objFile, pngFile);
		Res.loadGPImg(gp);
		this.defChar = defChar;
		this.vSpace = vSpace;
		this.hSpace = hSpace;
		for (int i = 0; i < gp.rects.length; i++) {
			if (gp.rects[i] != null && gp.rects[i].h > height) {
				height = gp.rects[i].h;
			}
		}
		height += vSpace;
	}

	public int getHeight() {
		return height;
	}

	public int getHSpace() {
		return hSpace;
	}

	/**
	 * The index of ch's glyph in font.gp.rects, -1 where the font has none.
	 */
	public static int getCharPicNum(char ch, Font font) {
		return ch < font.gp.rects.length && font.gp.rects[ch] != null ? ch : -1;
	}

	/**
	 * The advance of ch as G.drawString makes it; withSpace adds the spacing after a glyph.
	 */
	public static int getCharWidth(char ch, Font font, boolean withSpace) {
		int num = getCharPicNum(ch, font);
		if (num < 0) {
			return font.gp.rects[getCharPicNum(font.defChar, font)].w;
		}
		return font.gp.rects[num].w + (withSpace ? font.hSpace : 0);
	}

	public int getStringWidth(String str) {
		int w = 0;
		for (int i = 0; str != null && i < str.length(); i++) {
			w += getCharWidth(str.charAt(i), this, true);
		}
		return w;
	}

	/**
	 * Wraps text at spaces and line feeds into lines no wider than maxWidth; a word wider than
	 * maxWidth stands alone on its line.
	 */
	public String[] splitString(String text, int maxWidth) {
		Vector lines = new Vector();
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String line = "";
			String[] words = paragraphs[p].split(" ", -1);
			for (int i = 0; i < words.length; i++) {
				String next = i == 0 ? words[i] : line + " " + words[i];
				if (i > 0 && getStringWidth(next) > maxWidth) {
					lines.addElement(line);
					next = words[i];
				}
				line = next;
			}
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void clear() {
		Res.clearGPImg(gp);
	}
}
