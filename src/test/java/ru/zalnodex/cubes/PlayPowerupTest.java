package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * Issue 8, job 6: the powerups of tutorials 5 to 7, played in turn.
 */
public class PlayPowerupTest extends PlayCase {

	private static final int RED = 102;

	private Object cell(int index) {
		return ((Object[]) o("powerupCells"))[index];
	}

	/**
	 * Tutorial 5: the red brush, chosen by a tap, turns the tapped blue (3,5) red and its used-up
	 * cell goes; the level is then won by two slides. Tutorial 6: the armor, chosen by # and 5
	 * (a second # cancels it), shields the tapped red, dropped into the laser's ray, from a full
	 * ray; the level is won. Tutorial 7: the free move lifts the walled-in red (4,1); a tap on
	 * (4,4) moves it there, a second drops it by its pair, which uses the powerup up and wins.
	 */
	@Test
	public void repaintArmorAndFreeMove() throws Exception {
		level(4);
		tapPowerup(0);
		assertEquals(0, i("activatedPowerup"));
		tapCell(3, 5);
		assertTrue(host.runUntil(() -> i("repaintStartTime") == 0, WAIT));
		assertEquals(RED, call(bubik(3, 5), "getType"));
		assertNull(cell(0));
		assertEquals(0, i("totalRepaints"));
		slides("3 3 4;3 1 6");
		nextLevel();

		key(KeyEvent.KEYCODE_POUND);
		key(KeyEvent.KEYCODE_5);
		assertEquals(0, i("activatedPowerup"));
		key(KeyEvent.KEYCODE_POUND);
		assertEquals(-1, i("activatedPowerup"));
		key(KeyEvent.KEYCODE_POUND);
		key(KeyEvent.KEYCODE_5);
		Object red = bubik(2, 2);
		tapCell(2, 2);
		assertEquals(true, call(red, "isArmored"));
		assertNull(cell(0));
		slide(2, 2, 1);
		assertSame(red, bubik(4, 1));
		Object laser = ((Object[]) o("lasers"))[0];
		assertTrue(host.runUntil(() -> (Integer) call(laser, "getRayFullStartTime") != 0, WAIT));
		host.frames(1500);
		assertSame(red, bubik(4, 1));
		slides("2 7 6;4 1 5");
		nextLevel();

		tapPowerup(0);
		red = bubik(4, 1);
		tapCell(4, 1);
		assertSame(red, o("freemovingBubik"));
		tapCell(4, 4);
		assertNotNull(cell(0));
		tapCell(4, 4);
		assertNull(o("freemovingBubik"));
		assertNull(cell(0));
		assertNull(bubik(4, 1));
		assertTrue(host.waitForDialog(6, WAIT));
	}
}
