package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 7: every row of levels.csv loads through the game.
 */
public class PlayLevelsLoadTest extends PlayCase {

	/**
	 * Each row loads once (Map's load count stays 1 and the loading dialog 20 gives way to the
	 * tutorial intro or to play) with the row's map file and bubiks. The tutorial rows are picked
	 * in the level grid (Back on the intro returns there); the others, selected in Settings, are
	 * loaded by the pause menu's Restart.
	 */
	@Test
	public void everyRowLoads() throws Exception {
		saved(settingsFile(0, -1, 0, 4, new int[] {11, 11, 11, 11, 11}));
		menu();
		assertEquals(60, Settings.getLevelsCount());
		open(1, 12);
		open(0, 2);
		for (int level = 0; level < Settings.getLevelsCount(); level++) {
			if (level < 12) {
				tapLevel(level);
				awaitLoad(59);
			} else {
				if (level == 12) {
					open(3, -1);
				}
				key(4, 18);
				Settings.setSelectedGamePart(level / 12);
				Settings.setSelectedLevel(level);
				open(11, 20);
				awaitLoad(-1);
				awaitPlay();
			}
			assertEquals(Settings.getLevelName(level), field(Map.class, "lastLoadName", null));
			assertTrue(i("bubiksCount") > 0);
			if (level < 11) {
				key(4, 2);
			}
		}
	}
}
