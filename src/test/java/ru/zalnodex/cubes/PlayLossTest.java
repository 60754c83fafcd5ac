package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 8, job 9: losing a level.
 */
public class PlayLossTest extends PlayCase {

	/**
	 * In tutorial 4 the red (5,7) slid into the red pair leaves the red (2,4) alone: dialog 43;
	 * No frees the level and returns to the menu. In tutorial 6, picked in the level grid, a red
	 * dropped into the laser's ray burns: dialog 42; Yes loads the level again with both reds.
	 */
	@Test
	public void lonelyBubikAndBurntBubik() throws Exception {
		saved(settingsFile(0, 3, 0, 1, new int[] {5, 0, -1, -1, -1}));
		menu();
		open(3, 20);
		playing();
		tapCell(5, 7);
		tapCell(5, 4);
		assertTrue(host.waitForDialog(43, WAIT));
		assertEquals(1, gameProcess().getLossReason());
		assertEquals(3, i("bubiksCount"));
		open(14, 0);
		assertNull(gameProcess());

		open(1, 12);
		open(0, 2);
		tapLevel(5);
		playing();
		int elements = i("elementsCount");
		tapCell(2, 2);
		tapCell(2, 1);
		assertTrue(host.waitForDialog(42, WAIT));
		assertEquals(2, gameProcess().getLossReason());
		assertEquals(elements - 1, i("elementsCount"));
		assertNull(bubik(4, 1));

		open(13, 20);
		playing();
		assertFalse(gameProcess().isLoss());
		assertEquals(elements, i("elementsCount"));
		assertNotNull(bubik(2, 2));
	}
}
