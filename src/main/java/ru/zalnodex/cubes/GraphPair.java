/*
 * Pairs a sprite-sheet image with the rectangles that G's drawing methods index to cut single
 * sprites or font glyphs from it.
 */
package ru.zalnodex.cubes;

public final class GraphPair {

	public Rect[] rects;

	Image img;

	String gfx;

	String png;

	private GraphPair() {
	}

	GraphPair(Rect[] rects, String gfx, String png) {

		this.gfx = gfx;
		this.png = png;

		this.rects = rects;

	}

	final String getPng() {
		return png;
	}

	final String getGfx() {
		return gfx;
	}

}
