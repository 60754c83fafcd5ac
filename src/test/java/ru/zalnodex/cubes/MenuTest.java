package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The jobs of the start and the main menu: the licence gate, the start-up to the sound question,
 * options, help, about and exit.
 */
public class MenuTest extends HostCase {

	static boolean musicPlaying() {
		return ((MediaPlayer) field(SoundManager.class, "music", null)).isPlaying();
	}

	/**
	 * Job 1: the launcher activity's licence stand-in refuses, so Cubes is not started.
	 */
	@Test
	public void licenceRefusedStartsNothing() {
		LicenceCheck check = Robolectric.buildActivity(LicenceCheck.class).setup().get();
		assertTrue(check.isFinishing());
		assertNull(shadowOf(check).getNextStartedActivity());
		assertNull(Midlet.game);
	}

	/**
	 * Job 2: loading, the logos and the second loading lead to the sound question; "On" turns
	 * the sound and the menu music on and opens the main menu, with New game but no Continue.
	 */
	@Test
	public void startAsksForSoundThenMenu() {
		host = Host.start();
		assertTrue(host.runUntil(() -> Midlet.game.getState() == 4, WAIT));
		assertTrue(host.runUntil(() -> Midlet.game.getState() == 6, WAIT));
		assertTrue(host.waitForDialog(25, WAIT));
		assertEquals(8, Midlet.game.getState());
		assertFalse(SoundManager.getSoundFlag());
		open(38, 0);
		assertTrue(SoundManager.getSoundFlag());
		assertTrue(musicPlaying());
		assertItems(1, 5, 7, 8, 9);
	}

	/**
	 * Job 12: the sound button of the options turns the sound off and on and relabels itself;
	 * reset progress asks first, and No keeps the progress.
	 */
	@Test
	public void optionsToggleSoundAndAskBeforeReset() throws Exception {
		saved(settingsFile(1, 13, 0, 1, new int[] {0, 1, -1, -1, -1}));
		menu();
		open(5, 5);
		assertEquals(Res.str(25) + ": " + Res.str(39), text(0));
		host.tapItem(25);
		assertTrue(host.runUntil(() -> musicPlaying(), WAIT));
		assertTrue(SoundManager.getSoundFlag());
		assertEquals(Res.str(25) + ": " + Res.str(38), text(0));
		host.tapItem(25);
		assertTrue(host.runUntil(() -> !musicPlaying(), WAIT));
		assertFalse(SoundManager.getSoundFlag());
		assertEquals(Res.str(25) + ": " + Res.str(39), text(0));

		open(26, 26);
		assertItems(13, 14);
		open(14, 5);
		key(4, 0);
		assertItems(3, 1, 5, 7, 8, 9);
		assertFalse(Settings.isLevelLocked(1, 1));
	}

	/**
	 * Job 13: help shows its four sections in turn, Continue on each but the last, which has
	 * Exit menu back to the menu; Back goes one section back, Menu (home) to the menu.
	 */
	@Test
	public void helpSectionsInTurn() {
		menu();
		open(7, 7);
		for (int s = 0; s < 4; s++) {
			if (s > 0) {
				host.tapItem(3);
			}
			awaitText(0, Res.str(Settings.HELP_TITLES_IDS[s]));
			assertEquals(Res.str(Settings.HELP_TEXT_IDS[s]), text(2));
			assertItems(s < 3 ? 3 : 24);
		}
		host.key(4);
		awaitText(0, Res.str(Settings.HELP_TITLES_IDS[2]));
		key(82, 0);
		open(7, 7);
		for (int s = 1; s < 4; s++) {
			host.tapItem(3);
			awaitText(0, Res.str(Settings.HELP_TITLES_IDS[s]));
		}
		open(24, 0);
		open(7, 7);
		assertEquals(Res.str(Settings.HELP_TITLES_IDS[0]), text(0));
	}

	/**
	 * Job 14: About shows the name and the version and Back leaves it; Exit asks first, and No
	 * (or Back) returns to the menu. Yes is never pressed: it ends the process.
	 */
	@Test
	public void aboutAndExitAsks() {
		menu();
		open(8, 8);
		assertEquals("Cubes", text(1));
		assertEquals(Res.str(46), text(2));
		assertEquals("1.0", text(3));
		key(4, 0);
		open(9, 9);
		assertItems(13, 14);
		open(14, 0);
		key(4, 9);
		key(4, 0);
		assertTrue(Midlet.game.isRunning());
	}
}
