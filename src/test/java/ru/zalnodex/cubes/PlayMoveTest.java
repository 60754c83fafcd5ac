package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Issue 8, job 5: playing a level. On a 240x320 screen the tutorial maps are wider than the
 * viewport, so the map scrolls.
 */
@Config(qualifiers = "w240dp-h320dp")
public class PlayMoveTest extends PlayCase {

	private int cursorRow() {
		return (i("mapY") + i("cursorY") - i("mapViewportY")) / i("blockSize");
	}

	private int cursorCol() {
		return (i("mapX") + i("cursorX") - i("mapViewportX")) / i("blockSize");
	}

	/**
	 * Presses a key and waits until the cursor rests on a cell.
	 */
	private void cursorKey(int code) {
		key(code);
		assertTrue(host.runUntil(() -> i("cursorDir") == 0, WAIT));
	}

	/**
	 * Tutorial 1 by keys: holding right moves the cursor and, past the middle, scrolls the map;
	 * d-pad presses move the cursor a cell each; keypad 5 selects the red at (3,1); holding 6
	 * slides it right until it meets the red at (3,6); both vanish for 100 bubik points and the
	 * level is won.
	 */
	@Test
	public void keysMoveCursorAndMapSelectAndSlide() throws Exception {
		level(0);
		assertEquals(0, i("mapX"));
		int col = cursorCol();
		host.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(host.runUntil(() -> i("mapX") > 0, WAIT));
		host.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(host.runUntil(() -> i("cursorDir") == 0, WAIT));
		assertTrue(cursorCol() > col);
		int x = i("cursorX");
		assertTrue(x >= i("mapViewportX") && x <= i("mapViewportX") + i("mapViewportWidth"));

		while (cursorRow() < 3) {
			cursorKey(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		while (cursorCol() > 1) {
			int c = cursorCol();
			cursorKey(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(c - 1, cursorCol());
		}
		assertEquals(3, cursorRow());
		key(KeyEvent.KEYCODE_5);
		assertSame(bubik(3, 1), o("selectedBubik"));

		host.keyDown(KeyEvent.KEYCODE_6);
		assertTrue(host.runUntil(() -> i("bubiksToDestroyCount") == 2, WAIT));
		host.keyUp(KeyEvent.KEYCODE_6);
		assertEquals(100, i("levelPoints"));
		assertEquals(100, i("bubikPoints"));
		assertTrue(host.waitForDialog(6, WAIT));
	}

	/**
	 * Presses and releases on the cell between the same two frames.
	 */
	private void quickTap(int row, int col) {
		host.touchesAtOnce(MotionEvent.ACTION_DOWN, cellX(col), cellY(row), MotionEvent.ACTION_UP, cellX(col), cellY(row));
		host.frames(100);
	}

	/**
	 * Tutorial 1 by touches that each come between two frames: a press on the red at (3,1) that
	 * moves two cells before the frame is a drag and selects nothing; a quick tap on the red
	 * selects it and a quick tap two cells right slides it there.
	 */
	@Test
	public void quickTouches() throws Exception {
		level(0);
		int x = cellX(1);
		int y = cellY(3);
		host.touchesAtOnce(MotionEvent.ACTION_DOWN, x, y, MotionEvent.ACTION_MOVE, x + 2 * i("blockSize"), y);
		host.frames(100);
		assertNull(o("selectedBubik"));
		host.touchesAtOnce(MotionEvent.ACTION_UP, x + 2 * i("blockSize"), y);
		host.frames(300);

		Object red = bubik(3, 1);
		quickTap(3, 1);
		assertSame(red, o("selectedBubik"));
		quickTap(3, 3);
		assertTrue(host.runUntil(() -> bubik(3, 3) == red, WAIT));
	}

	/**
	 * Tutorial 2 by touch: a drag moves the map (as far as its edge) with the cursor on the
	 * pressed cell and selects nothing; a tap selects the red on the ledge and a tap two cells
	 * right slides it off, so it falls onto the red below and both vanish. Continue opens
	 * tutorial 3, where the three reds that touch from the start stay until the fourth slides to
	 * them; then all four vanish for 500 points.
	 */
	@Test
	public void touchDragSelectSlideFallAndGroup() throws Exception {
		level(1);
		int x = cellX(6);
		int y = cellY(4);
		host.drag(x, y, x - 80, y - 50);
		host.frames(300);
		assertEquals(Map.getWidth() - i("mapViewportWidth"), i("mapX"));
		assertEquals(Map.getHeight() - i("mapViewportHeight"), i("mapY"));
		assertEquals(4, cursorRow());
		assertEquals(6, cursorCol());
		assertNull(o("selectedBubik"));

		tapCell(2, 1);
		assertNotNull(o("selectedBubik"));
		tapCell(2, 3);
		assertTrue(host.runUntil(() -> i("fallingBubiksCount") > 0 || (Boolean) o("selectedBubikFalling"), WAIT));
		assertTrue(host.waitForDialog(6, WAIT));
		assertEquals(100, Settings.getLastBubikScore());

		nextLevel();
		assertEquals(4, i("bubiksCount"));
		host.frames(1000);
		assertEquals(4, i("bubiksCount"));
		slide(3, 6, 4);
		assertTrue(host.waitForDialog(6, WAIT));
		assertEquals(500, Settings.getLastBubikScore());
	}
}
