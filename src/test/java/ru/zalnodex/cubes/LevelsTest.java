package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs that reach a level: new game, continue, the pause menu and leaving the app.
 */
public class LevelsTest extends HostCase {

	/**
	 * Job 3: New game lists the parts; a locked part opens nothing, an open one its level grid,
	 * where a locked level opens nothing and an open one loads and is played.
	 */
	@Test
	public void newGameStartsChosenLevel() {
		menu();
		open(1, 12);
		assertItems(0, 1, 2, 3, 4);
		host.tapItem(2);
		host.frames(1000);
		assertEquals(12, Host.dialogId());
		open(1, 2);
		tapLevel(1);
		host.frames(1000);
		assertEquals(2, Host.dialogId());
		tapLevel(0);
		assertTrue(host.waitForDialog(20, WAIT));
		awaitPlay();
		assertEquals(12, Settings.getSelectedLevel());
		assertEquals(Settings.getLevelName(12), field(Map.class, "lastLoadName", null));
	}

	/**
	 * Job 4: Continue loads the saved part's saved level.
	 */
	@Test
	public void continueLoadsSavedLevel() throws Exception {
		saved(settingsFile(2, 27, 0, 2, new int[] {0, 11, 3, -1, -1}));
		menu();
		assertItems(3, 1, 5, 7, 8, 9);
		open(3, 20);
		awaitPlay();
		assertEquals(2, Settings.getSelectedGamePart());
		assertEquals(Settings.getLevelName(27), field(Map.class, "lastLoadName", null));
	}

	/**
	 * Job 11: Back in play opens the pause menu: Continue plays on, Restart loads the level
	 * again, Help returns to the pause menu, Exit menu asks first (No returns) and Yes ends the
	 * game at the main menu.
	 */
	@Test
	public void pauseMenu() {
		pauseFirstLevel();
		assertItems(3, 11, 7, 24);
		host.tapItem(3);
		awaitPlay();
		key(4, 18);
		BubikGame level = gameProcess();
		open(11, 20);
		awaitPlay();
		assertTrue(level == gameProcess());
		key(4, 18);
		open(7, 7);
		key(4, 18);
		open(24, 24);
		assertItems(13, 14);
		open(14, 18);
		open(24, 24);
		open(13, 0);
		assertFalse(Game.hasGameProcess());
	}

	/**
	 * Plays the first level of part 1 and opens its pause menu.
	 */
	private void pauseFirstLevel() {
		menu();
		open(1, 12);
		open(1, 2);
		tapLevel(0);
		awaitPlay();
		key(4, 18);
	}

	/**
	 * Home (the menu key) in help opened from the pause menu ends the game at the main menu,
	 * as Exit menu does: About and Back then return to the main menu.
	 */
	@Test
	public void homeFromHelpInLevelEndsIt() {
		pauseFirstLevel();
		open(7, 7);
		key(KeyEvent.KEYCODE_MENU, 0);
		assertFalse(Game.hasGameProcess());
		open(8, 8);
		key(4, 0);
	}

	/**
	 * Job 17: leaving the app pauses a running level into the pause menu and saves the selected
	 * level; on return the level stays paused until Continue.
	 */
	@Test
	public void leavingPausesAndSaves() throws Exception {
		menu();
		open(1, 12);
		open(1, 2);
		tapLevel(0);
		awaitPlay();
		host.pause();
		assertTrue(host.waitForDialog(18, WAIT));
		try (DataInputStream in = new DataInputStream(
				RuntimeEnvironment.getApplication().openFileInput("settings.dat"))) {
			assertEquals(1, in.readInt());
			assertEquals(12, in.readInt());
		}
		host.resume();
		host.frames(500);
		assertEquals(18, Host.dialogId());
		host.tapItem(3);
		awaitPlay();
	}

	/**
	 * Issue 9: leaving a level by the pause menu's Exit menu, Yes, frees it: Continue plays it
	 * again and, once won, the next level loads (no Loading dialog left up).
	 */
	@Test
	public void exitToMenuThenNextLevelLoads() throws Exception {
		saved(settingsFile(0, 0, 0, 1, new int[] {0, 0, -1, -1, -1}));
		menu();
		open(3, 59);
		open(3, -1);
		key(4, 18);
		open(24, 24);
		open(13, 0);
		open(3, 59);
		open(3, -1);
		awaitPlay();
		joinPair();
		open(3, 20);
		awaitLoad(59);
		assertEquals(1, Settings.getSelectedLevel());
		assertEquals(Settings.getLevelName(1), field(Map.class, "lastLoadName", null));
	}

	/**
	 * Issue 9: Back on the tutorial's dialog 59 returns to the level grid, where another level
	 * then loads.
	 */
	@Test
	public void tutorialBackThenOtherLevelLoads() throws Exception {
		saved(settingsFile(0, -1, 0, 1, new int[] {1, 0, -1, -1, -1}));
		menu();
		open(1, 12);
		open(0, 2);
		tapLevel(0);
		assertTrue(host.waitForDialog(59, WAIT));
		key(4, 2);
		tapLevel(1);
		awaitLoad(59);
		assertEquals(Res.str(Settings.TUTORIAL_TITLES_IDS[1]), text(1));
		assertEquals(Settings.getLevelName(1), field(Map.class, "lastLoadName", null));
	}
}
