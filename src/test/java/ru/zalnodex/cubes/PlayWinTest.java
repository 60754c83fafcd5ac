package ru.zalnodex.cubes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.AdService;

/**
 * Issue 8, job 8: winning a level.
 */
public class PlayWinTest extends PlayCase {

	/**
	 * Winning tutorial 1 shows dialog 6 with the rows bubiks 100, bonuses 0, total 100 and the
	 * time played, and asks for the interstitial. Continue passes the level, adds its points to
	 * the score, opens, selects and saves tutorial 2 and loads it. Won again (from the level
	 * grid), the passed level adds nothing to the score.
	 */
	@Test
	public void winShowsScoresAndOpensNextLevel() throws Exception {
		level(0);
		AdService.requests.clear();
		slide(3, 1, 5);
		assertTrue(host.waitForDialog(6, WAIT));
		assertTrue(Settings.getLastTimePlayed() > 0);
		assertArrayEquals(new String[] {"100", "0", "100", Tools.formatTime(Settings.getLastTimePlayed())},
				new String[] {text(2), text(3), text(4), text(5)});
		assertEquals(Arrays.asList("interstitial"), AdService.requests);

		open(3, 20);
		assertTrue(host.waitForDialog(59, WAIT));
		assertEquals(1, Settings.getSelectedLevel());
		assertFalse(Settings.isLevelLocked(0, 1));
		assertTrue(Settings.isLevelPassed(0, 0));
		assertEquals(100, Settings.getLastScore());
		try (DataInputStream saved = new DataInputStream(
				RuntimeEnvironment.getApplication().openFileInput("settings.dat"))) {
			assertEquals(0, saved.readInt());
			assertEquals(1, saved.readInt());
			assertEquals(100, saved.readInt());
			saved.skipBytes(5 + 1);
			assertFalse(saved.readBoolean());
			saved.skipBytes(58);
			assertTrue(saved.readBoolean());
		}

		host.frames(300);
		key(4, 2);
		tapLevel(0);
		playing();
		slide(3, 1, 5);
		nextLevel();
		assertEquals(100, Settings.getLastScore());
	}

	/**
	 * Winning the last level of part 1 opens part 2 and selects its first level.
	 */
	@Test
	public void lastLevelOfPartOpensNextPart() throws Exception {
		level(23);
		slides("1 6 2;1 7 2;3 2 4;3 1 4;5 4 5;5 4 6");
		nextLevel();
		assertFalse(Settings.isGamePartLocked(2));
		assertEquals(2, Settings.getSelectedGamePart());
		assertEquals(24, Settings.getSelectedLevel());
		assertFalse(Settings.isLevelLocked(2, 0));
		assertEquals(Settings.getLevelName(24), field(Map.class, "lastLoadName", null));
	}
}
