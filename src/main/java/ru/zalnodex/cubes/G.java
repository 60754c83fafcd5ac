package ru.zalnodex.cubes;

// Graphics 2D

public final class G {

	public static final int ANCHOR_LV = 6;

	public static final int ANCHOR_LT = 20;

	public static final int ANCHOR_HCVC = 3;

	public static final int ANCHOR_HCT = 17;

	public final static String EXT_JPG = ".jpg";
	public final static String EXT_PNG = ".png";

	/**
	 * Static state shared by every drawing call, and only one global clip exists at a time. Save
	 * it with getGlobClip and restore it with setGlobClip.
	 */
	private static int m_globClipX;

	private static int m_globClipY;

	private static int m_globClipWidth;

	private static int m_globClipHeight;

	private static boolean m_isGlobalClipSet = false;

	/////////////////
	// draw string //
	/////////////////
	public final static void drawString(Graphics g, int xScreen, int yScreen,
			String str, Font font) {

		// A null string draws nothing.
		if (null == str) {
			return;
		}

		Rect[] rects = font.gp.rects;

		int fontH = font.getHeight();
		int currX = xScreen;

		// If defChar has no glyph index, this lookup throws. Characters without a glyph advance by
		// defW, and no horizontal spacing is added for them.
		int defW = rects[Font.getCharPicNum(font.defChar, font)].w;

		for (int i = 0; i != str.length(); i++) {
			char ch = str.charAt(i);
			int picNumTmp = Font.getCharPicNum(ch, font);
			if (picNumTmp >= 0 && rects[picNumTmp] != null) {
				Rect tmpRect = rects[picNumTmp];

				// Subtraction binds tighter than >>, so this is (fontH - h) / 2. Example: fontH 12
				// and h 8 give 2, which centres the glyph vertically.
				int yScr = fontH - tmpRect.h >> 1;

				drawSprite(g, font.gp, picNumTmp, false, currX, yScreen + yScr);
				currX += font.getHSpace();
				currX += tmpRect.w;
			} else {
				currX += defW;
			}

		}

	}

	public final static void drawString(Graphics g, int xScreen, int yScreen,
			int clipX, int clipY, int clipW, int clipH, String str, Font font) {

		// Unlike the overload above, this one has no null check, so str must not be null.
		Rect[] rects = font.gp.rects;

		int fontH = font.getHeight();
		int currX = xScreen;

		int defW = rects[Font.getCharPicNum(font.defChar, font)].w;

		for (int i = 0; i != str.length(); i++) {
			char ch = str.charAt(i);
			int picNumTmp = Font.getCharPicNum(ch, font);
			if (picNumTmp >= 0 && rects[picNumTmp] != null) {
				Rect tmpRect = rects[picNumTmp];

				int yScr = fontH - tmpRect.h >> 1;

				drawSprite(g,
						font.gp,
						picNumTmp,
						false,
						currX,
						yScreen + yScr,
						clipX,
						clipY,
						clipW,
						clipH);
				currX += font.getHSpace();
				currX += tmpRect.w;
			} else {
				currX += defW;
			}

		}

	}

	public final static void drawChars(Graphics g, int xScreen, int yScreen,
			char[] chars, Font font) {

		if (null != chars) {
			Rect[] rects = font.gp.rects;

			int fontH = font.getHeight();
			int currX = xScreen;

			int defW = rects[Font.getCharPicNum(font.defChar, font)].w;

			for (int i = 0; i != chars.length; i++) {
				// A zero char ends the text, so the rest of the buffer is ignored. A null array
				// draws nothing.
				if (chars[i] == 0) {
					break;
				}
				char ch = chars[i];
				int picNumTmp = Font.getCharPicNum(ch, font);
				if (picNumTmp >= 0 && rects[picNumTmp] != null) {
					Rect tmpRect = rects[picNumTmp];

					int yScr = fontH - tmpRect.h >> 1;

					drawSprite(g,
							font.gp,
							picNumTmp,
							false,
							currX,
							yScreen + yScr);
					currX += font.getHSpace();
					currX += tmpRect.w;
				} else {
					currX += defW;
				}

			}
		}

	}

	/**
	 * @param g
	 *            - контекст графики
	 * @param str -
	 *            выводимая строка
	 * @param font -
	 *            шрифт
	 * @param x -
	 *            экранная координата строки
	 * @param y -
	 *            экранная координата строки
	 * @param w -
	 *            ширина срезки строки
	 * @param dur_1000 -
	 *            время бега строки в милисекундах
	 * @param spd -
	 *            скорость бега , в десятых пикселов 
	 */
	public final static void drawStrLine(Graphics g, String str, Font font,
			int x, int y, int w, int dur_1000, int spd) {

		Rect gClip = getGlobClip();

		// Adding w lets the text enter fully from the right edge and leave fully past the left
		// edge before it repeats.
		int strLen = font.getStringWidth(str) + w;

		int curX = -M.multToInt(M.makeFloat_1000(dur_1000), M.makeFloat(spd));
		// Java's % keeps the sign of the dividend, so curX stays in (-strLen, 0]. Example: w 100
		// and text 60 give strLen 160, and the drawing x runs from x+100 down to x-59.
		curX %= strLen;

		// The window is applied through the shared global clip, and the caller's clip is restored
		// afterwards.
		setGlobClip(x, y, w, font.getHeight());

		drawString(g, x + w + curX, y, str, font);

		setGlobClip(gClip);

	}

	/**
	 * @param g
	 *            - контекст графики
	 * @param str -
	 *            выводимая строка
	 * @param font -
	 *            шрифт
	 * @param r -
	 *            прямоугольник в котором бежит строка
	 * @param time -
	 *            время анимации (мсек)
	 * @param spd -
	 *            максимальная скорость конвеера (пикслы в милисекунду)
	 * @param centerH -
	 *            центрировать ли по Y
	 * @param centerW -
	 *            центрировать ли по X
	 */
	public final static void drawFlowingStr(Graphics g, String str, Font font,
			Rect r, int time, int spd, boolean centerH, boolean centerW) {

		int strLen = font.getStringWidth(str);

		drawFlowingStr(g, str, font, strLen, r, time, spd, centerH, centerW);

	}

	/**
	 * @param g
	 *            - контекст графики
	 * @param str -
	 *            выводимая строка
	 * @param font -
	 *            шрифт
	 * @param time -
	 *            время анимации (мсек)
	 * @param spd -
	 *            максимальная скорость конвеера (пикслы в милисекунду)
	 * @param centerH -
	 *            центрировать ли по Y
	 * @param centerW -
	 *            центрировать ли по X
	 * @param x -
	 *            экранная координата строки
	 * @param y -
	 *            экранная координата строки
	 * @param w -
	 *            ширина - для устр-ва с фикс размерами = Midlet.width, для
	 *            остальных,  = getStringWidth
	 * @param h -
	 *            высота строки
	 */
	public final static void drawFlowingStr(Graphics g, String str, Font font,
			int time, int spd, boolean centerH, boolean centerW, int x, int y,
			int w, int h) {

		int strLen = font.getStringWidth(str);

		Rect r = new Rect(x, y, w, h);

		drawFlowingStr(g, str, font, strLen, r, time, spd, centerH, centerW);

	}

	/**
	 * @param g
	 *            - контекст графики
	 * @param str -
	 *            выводимая строка
	 * @param font -
	 *            шрифт
	 * @param strLen -
	 *            ширина - для устр-ва с фикс размерами = Midlet.width, для
	 *            остальных,  = getStringWidth
	 * @param time -
	 *            время анимации (мсек)
	 * @param spd -
	 *            максимальная скорость конвеера (пикслы в милисекунду)
	 * @param centerH -
	 *            центрировать ли по Y
	 * @param centerW -
	 *            центрировать ли по X
	 * @param x -
	 *            экранная координата строки
	 * @param y -
	 *            экранная координата строки
	 * @param w -
	 *            ширина зоны вывода
	 * @param h -
	 *            высота
	 */
	public final static void drawFlowingStr(Graphics g, String str, Font font,
			int strLen, int time, int spd, boolean centerH, boolean centerW,
			int x, int y, int w, int h) {

		Rect r = new Rect(x, y, w, h);

		drawFlowingStr(g, str, font, strLen, r, time, spd, centerH, centerW);

	}

	/**
	 * @param g
	 *            - контекст графики
	 * @param str -
	 *            выводимая строка
	 * @param font -
	 *            шрифт
	 * @param strLen -
	 *            ширина - для устр-ва с фикс размерами = Midlet.width, для
	 *            остальных,  = getStringWidth
	 * @param r -
	 *            прямоугольник в котором бежит строка
	 * @param time -
	 *            время анимации (мсек)
	 * @param spd -
	 *            максимальная скорость конвеера (пикслы в милисекунду)
	 * @param centerH -
	 *            центрировать ли по Y
	 * @param centerW -
	 *            центрировать ли по X
	 */
	public final static void drawFlowingStr(Graphics g, String str, Font font,
			int strLen, Rect r, int time, int spd, boolean centerH,
			boolean centerW) {

		int y = r.y;
		if (centerH) {
			y = r.h;
			y = y - font.getHeight() >> 1;
			y += r.y;
		}
		int x = r.x;
		// The width of defChar is used as a margin on both sides of text that moves.
		int offset = font.getStringWidth("" + font.defChar);
		int dx = r.w;

		dx -= strLen;
		if (dx < 0) {
			dx -= (offset << 1);
			x += offset;

			// The text is wider than r, so it moves back and forth. Example: r.w 100, strLen 150,
			// offset 6: dx = -62, scaled to -61500; with spd 30 the period is 2050 ms, and dx /=
			// 1000 gives -61. spd must not be zero.
			dx = dx * 1000 + 500; // нам не важно что станет правый, 
							// поэтому можно считать абстрактно от 0, хоть с 
							// знаком мин
			int period = -dx / Math.abs(spd);
			// The direction flips on every period.
			boolean forward = (1 == ((time / period) & 1));

			//percent
			int ratioPercent = M.getRatioPercent((time % period), period);
			dx /= 1000;

			if (forward) {
				x += dx;
				dx = M.getRatioValue(dx, ratioPercent);
				x -= dx;
			} else {
				dx = M.getRatioValue(dx, ratioPercent);
				x += dx;
			}
		} else if (centerW) {
			x += (dx >> 1);
		}

		Rect gClip = getGlobClip();
		setGlobClip(r);
		drawString(g, x, y, str, font);
		setGlobClip(gClip);

	}

	///////////////////
	// draw formated //
	///////////////////

	/**
	 * Сколько строк вмещается по высоте
	 */
	public final static int getTextRowsCntInArea(int h, Font font) {
		// Integer division floors. Example: h 50 and font height 12 give 4 rows.
		return h / font.getHeight();
	}

	/**
	 * Вывести текст с координаты x, y, шириной в w пикселей.
	 * 
	 * @param g
	 *            контекст отрисовки
	 * @param text
	 *            массив строк текста
	 * @param x
	 *            начальная точка X
	 * @param y
	 *            начальная точка Y
	 * @param w
	 *            ширина текста
	 * @param h
	 *            высота текста
	 * @param font
	 *            шрифт
	 * @param firstRow
	 *            индекс первой отображаемой строки
	 * @param centerText
	 *            центрировать строки текста?
	 * @return Индекс последней выведенной строки
	 */
	public final static int drawText(Graphics g, String[] text, int x, int y,
			int w, int h, Font font, int firstRow, boolean centerText,
			int[] widths) {
		int textH = font.getHeight();
		int drawX = x;
		int drawY = y;
		// A row is drawn only if it fits completely within h. The return value is the index after
		// the last drawn row, so it is ready to use as the next firstRow.
		for (; firstRow < text.length && (drawY + textH) <= y + h; firstRow++, drawY += textH) {

			if (centerText) {
				if (null != widths) {
					// When given, widths is indexed like text and saves measuring each row again.
					drawX = x + ((w - widths[firstRow]) >> 1); // w / 2 == w >> 1;				
				} else {
					drawX = x + ((w - font.getStringWidth(text[firstRow])) >> 1);
				}

			}
			drawString(g, drawX, drawY, text[firstRow], font);
		}
		return firstRow;
	}

	/**
	 * Вывести таблицу, содержащую две колонки, каждая из которых
	 * 
	 * @param g
	 *            контекст отрисовки
	 * @param leftSuite
	 *            массив строк левой суты
	 * @param rightSuite
	 *            массив строк правой суты
	 * @param x
	 *            начальная точка X
	 * @param y
	 *            начальная точка Y
	 * @param w
	 *            ширина области вывода текста
	 * @param h
	 *            высота области вывода текста
	 * @param font
	 *            шрифт
	 * @param firstRow
	 *            индекс первой отображаемой строки
	 * @return Индекс последней выведенной строки
	 */
	public final static int drawTable(Graphics g, String[] leftSuite,
			String[] rightSuite, int x, int y, int w, int h, Font font,
			int firstRow) {
		int textH = font.getHeight();
		int drawY = y;

		// rightSuite needs at least as many rows as leftSuite. The right column is aligned to end
		// at x + w.
		for (; firstRow < leftSuite.length && (drawY + textH) <= y + h; firstRow++, drawY += textH) {
			drawString(g, x, drawY, leftSuite[firstRow], font);
			drawString(g, x + w - font.getStringWidth(rightSuite[firstRow]),
					drawY,
					rightSuite[firstRow],
					font);
		}

		return firstRow;
	}

	/////////////////
	// draw Sprite //
	/////////////////
	public final static void drawSprite(Graphics g, GraphPair gp, int idRect,
			boolean mirror, int xScreen, int yScreen, int clipX, int clipY,
			int clipW, int clipH) {
		drawSpriteAdv(g,
				gp.img,
				mirror,
				xScreen,
				yScreen,
				gp.rects[idRect],
				clipX,
				clipY,
				clipW,
				clipH,
				0);
	}

	/**
	 * Отрисовать спрайт.
	 * 
	 * @param g
	 *            контекст отрисовки для устройства
	 * @param gp
	 *            пара изображение + прямоугольники
	 * @param idRect
	 *            id спрайта в прямоугольниках
	 * @param mirror
	 *            зеркально отобразить?
	 * @param xScreen
	 *            экранная X координата
	 * @param yScreen
	 *            экранная Y координата
	 */
	public final static void drawSprite(Graphics g, GraphPair gp, int idRect,
			boolean mirror, int xScreen, int yScreen) {
		Rect r = gp.rects[idRect];
		// Without explicit clip values, the whole screen is the clip.
		drawSpriteAdv(g,
				gp.img,
				mirror,
				xScreen,
				yScreen,
				r,
				0,
				0,
				Midlet.width,
				Midlet.height,
				0);
	}

	/**
	 * Отрисовать спрайт с поворотом.
	 * 
	 * @param g
	 *            контекст отрисовки для устройства
	 * @param gp
	 *            пара изображение + прямоугольники
	 * @param idRect
	 *            id спрайта в прямоугольниках
	 * @param mirror
	 *            зеркально отобразить?
	 * @param xScreen
	 *            экранная X координата
	 * @param yScreen
	 *            экранная Y координата
	 * @param angle
	 *            угол поворота
	 */
	public final static void drawSprite(Graphics g, GraphPair gp, int idRect,
			boolean mirror, int xScreen, int yScreen, float angle) {
		Rect r = gp.rects[idRect];
		drawSpriteAdv(g,
				gp.img,
				mirror,
				xScreen,
				yScreen,
				r,
				0,
				0,
				Midlet.width,
				Midlet.height,
				angle);
	}

	/**
	 * Clips the sprite box against the clip rect, then the global clip, and returns early once
	 * nothing is left. xScr and yScr keep the unclipped position because the image is still drawn
	 * there and setClip trims it.
	 */
	static final void drawSpriteAdv(Graphics g, Image img, boolean mirror,
			int xScreen, int yScreen, Rect r, int clipX, int clipY, int clipW,
			int clipH, float angle) {
		int yScr = yScreen;
		int xScr = xScreen;

		int yClipH = r.h;
		int xClipW = r.w;

		// Cuts off the part left of clipX. Example: xScreen 4, r.w 20, clipX 10 gives width 24 -
		// 10 = 14 starting at x 10.
		if (xScreen < clipX) {
			xClipW += xScreen;
			if (xClipW <= clipX) {
				return;
			}
			xClipW -= clipX;

			xScreen = clipX;
		}

		if (yScreen < clipY) {
			yClipH += yScreen;
			if (yClipH <= clipY) {
				return;
			}
			yClipH -= clipY;

			yScreen = clipY;
		}

		// Trims the right or bottom edge so the box ends exactly at the clip edge.
		if (yClipH + yScreen >= clipY + clipH) {
			yClipH = clipH + clipY - yScreen;
		}

		if (xClipW + xScreen >= clipX + clipW) {
			xClipW = clipW + clipX - xScreen;
		}

		// The box starts right of or below the clip area, so nothing is visible.
		if (xScreen >= clipX + clipW || yScreen >= clipY + clipH) {
			return;
		}

		if (xScreen < clipX) {
			xClipW = xClipW - clipX - xScreen;
			xScreen = clipX;
		}

		if (xScreen + xClipW > clipX + clipW)
		{
			xClipW -= xScreen;
			xClipW = xClipW - xClipW + clipX - clipW;
		}

		if (xClipW <= 0) {
			return;
		}

		if (yScreen < clipY) {
			yClipH = yClipH - clipY + yScreen;
			yScreen = clipY;
		}

		if (yScreen + yClipH > clipY + clipH) {
			yClipH -= yScreen;
			yClipH = yClipH - yClipH + clipY - clipH;
		}

		if (yClipH <= 0) {
			return;
		}

		// narrow the visible area further by the global clip, if one is set
		if (m_isGlobalClipSet) {

			if (xScreen < m_globClipX) {
				xClipW = xClipW - m_globClipX + xScreen;
				xScreen = m_globClipX;
			}

			if (yScreen < m_globClipY) {
				yClipH = yClipH - m_globClipY + yScreen;
				yScreen = m_globClipY;
			}

			if (xScreen + xClipW > m_globClipX + m_globClipWidth) {
				xClipW = m_globClipX + m_globClipWidth - xScreen;
			}

			if (yScreen + yClipH > m_globClipY + m_globClipHeight) {
				yClipH = m_globClipY + m_globClipHeight - yScreen;
			}
		}

		// The global clip can shrink the box to nothing even when the clip rect left some of it.
		if (xClipW <= 0 || yClipH <= 0) {
			return;
		}

		if (mirror) {
			g.setClip(xScreen, yScreen, xClipW, yClipH);
			g.drawRegion(img, r.x, r.y, r.w, r.h, 2, xScr, yScr, ANCHOR_LT);

		} else {
			g.setClip(xScreen, yScreen, xClipW, yClipH);

			// The whole image is shifted by (r.x, r.y) so that the sub-rect r lands at (xScr,
			// yScr). The clip set above hides the rest of the image.
			g.drawImage(img, xScr - r.x, yScr - r.y, ANCHOR_LT, false, angle);
		}

		// Leaves the Graphics clip set to the clip passed in, not to whatever clip was active
		// before the call.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final static Rect getGlobClip() {
		// Returns a new Rect each time, or null when no global clip is set. setGlobClip(Rect)
		// accepts that null as "unset".
		return m_isGlobalClipSet ? new Rect(m_globClipX,
				m_globClipY,
				m_globClipWidth,
				m_globClipHeight) : null;
	}

	public final static Rect setGlobClip(Rect clip) {
		if (null == clip) {
			// Gets the previous clip back before clearing the flag.
			Rect rect = setGlobClip(0, 0, 0, 0);
			resetGlobalClip();
			return rect;
		}
		return setGlobClip(clip.x, clip.y, clip.w, clip.h);

	}

	public final static Rect setGlobClip(int x, int y, int width, int height) {
		// Returns the previous clip, or null if none was set.
		Rect rect = m_isGlobalClipSet ? new Rect(m_globClipX,
				m_globClipY,
				m_globClipWidth,
				m_globClipHeight) : null;

		m_globClipX = x;
		m_globClipY = y;
		m_globClipWidth = width;
		m_globClipHeight = height;
		m_isGlobalClipSet = true;

		return rect;
	}

	public final static void resetGlobalClip() {
		m_isGlobalClipSet = false;
	}

	public final static void fillWithRect(Graphics g, GraphPair gp, int rect,
			int x, int w, int y) {
		int x2 = x + w;
		int dx = gp.rects[rect].w;
		int clipH = gp.rects[rect].h;

		// The last tile is clipped to the width that remains, so it never goes past x + w. The
		// sprite width must be positive, or the loop never ends.
		for (; x < x2; x += dx) {
			G.drawSprite(g, gp, rect, false, x, y, x, y, x2 - x, clipH);
		}
	}

	/**
	 * Рисовать нужное количество тайлов.
	 * 
	 * @param g
	 *            - контекст графики
	 * @param img -
	 *            тайл
	 * @param x -
	 *            
	 * @param y
	 * @param w
	 * @param h
	 * @param tileW
	 * @param tileH
	 */

	public final static void drawTiledImage(Graphics g, Image img, int x, int y,
			int w, int h, int tileW, int tileH) {

		final int tileEndX = x + w;
		final int tileEndY = y + h;

		// No clip is set, so the last row and column can go past x + w and y + h. tileW and tileH
		// must be positive.
		for (int tileY = y; tileY < tileEndY; tileY += tileH) {
			for (int tileX = x; tileX < tileEndX; tileX += tileW) {
				g.drawImage(img, tileX, tileY, 0);
			}
		}
	}

}
