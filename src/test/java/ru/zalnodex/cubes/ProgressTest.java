package ru.zalnodex.cubes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Progress across restarts and its reset (job 16 and issue 9's reset).
 */
public class ProgressTest extends HostCase {

	static File settings() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.dat");
	}

	/**
	 * Job 16: what one run of Cubes won (the first tutorial level, in demo mode) is there after a
	 * restart: the next level open, the one after it locked, and still demo (Buy in the menu).
	 */
	@Test
	public void progressSurvivesRestart() {
		Settings.setDemo(true);
		menu();
		open(1, 12);
		open(0, 2);
		tapLevel(0);
		assertTrue(host.waitForDialog(59, WAIT));
		open(3, -1);
		awaitPlay();
		joinPair();
		open(3, 20);
		assertTrue(host.waitForDialog(59, WAIT));
		host.stop();
		menu();
		assertItems(1, 10, 5, 7, 8, 9);
		open(1, 12);
		open(0, 2);
		assertTrue(levelOpen(1));
		assertFalse(levelOpen(2));
	}

	/**
	 * Issue 9: Options, Reset progress, Yes leaves parts, levels, score and highscores as on a
	 * first start (no Continue), and the next save writes the file anew with them.
	 */
	@Test
	public void resetProgressStartsOver() throws Exception {
		saved(settingsFile(2, 27, 900, 2, new int[] {11, 11, 3, -1, -1}, 500, 300));
		menu();
		assertItems(3, 1, 5, 7, 8, 9);
		open(5, 5);
		open(26, 26);
		open(13, 5);
		assertFalse(settings().exists());
		key(4, 0);
		assertItems(1, 5, 7, 8, 9);
		assertTrue(Settings.isGamePartLocked(2));
		assertTrue(Settings.isLevelLocked(0, 1));
		assertArrayEquals(new int[10], Settings.getHighscores());
		host.pause();
		assertArrayEquals(settingsFile(0, -1, 0, 1, new int[] {0, 0, -1, -1, -1}),
				Files.readAllBytes(settings().toPath()));
	}
}
