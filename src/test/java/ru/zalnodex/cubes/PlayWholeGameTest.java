package ru.zalnodex.cubes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 8, job 10: winning the whole game.
 */
public class PlayWholeGameTest extends PlayCase {

	/**
	 * With a score of 1000 saved and highscores 90000 and 500, winning the last level and
	 * Continue show dialog 103; its button puts the score (1000 plus the level's points) between
	 * them, clears the score and the selected level, saves, and the menu offers no Continue.
	 */
	@Test
	public void lastLevelWinEntersHighscore() throws Exception {
		saved(settingsFile(4, 59, 1000, 4, new int[] {11, 11, 11, 11, 11}, 90000, 500));
		menu();
		open(3, 20);
		playing();
		slides("2 2 1;2 3 2;2 3 4;2 2 4;5 7 8;5 4 6;3 5 4;5 4 7;5 8 7;6 4 3;5 1 2");
		assertTrue(host.waitForDialog(6, WAIT));
		int score = 1000 + i("levelPoints");
		open(3, 103);
		host.frames(300);
		open(24, 0);
		assertArrayEquals(new int[] {90000, score, 500, 0, 0, 0, 0, 0, 0, 0}, Settings.getHighscores());
		assertEquals(0, Settings.getLastScore());
		assertItems(1, 5, 7, 8, 9);
		try (DataInputStream saved = new DataInputStream(
				RuntimeEnvironment.getApplication().openFileInput("settings.dat"))) {
			assertEquals(0, saved.readInt());
			assertEquals(-1, saved.readInt());
			assertEquals(0, saved.readInt());
			saved.skipBytes(5 + 60 + 60);
			assertEquals(90000, saved.readInt());
			assertEquals(score, saved.readInt());
		}
	}
}
