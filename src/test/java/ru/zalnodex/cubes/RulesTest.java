package ru.zalnodex.cubes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the menu, level and progress jobs rest on: the settings file, the levels table, the
 * string table, M's arithmetic and the fonts' advance. Cubes is created (not started), which
 * gives the game its context and resources.
 */
public class RulesTest extends HostCase {

	@Before
	public void created() {
		Robolectric.buildActivity(Cubes.class).create();
		Res.binLoadStrings();
	}

	/**
	 * What save writes, load reads back: the selected part, level and score, the locks, the
	 * passed levels and the highscores in descending order.
	 */
	@Test
	public void settingsSaveAndLoad() {
		Settings.load();
		Settings.setSelectedGamePart(2);
		Settings.setSelectedLevel(27);
		Settings.setLastScore(900);
		Settings.setGamePartLocked(2, false);
		Settings.setLevelLocked(2, 3, false);
		Settings.setLevelPassed(1, 11, true);
		Settings.addHighscore(300);
		Settings.addHighscore(500);
		Settings.addHighscore(300);
		Settings.addHighscore(400);
		Settings.save();
		Settings.setSelectedGamePart(0);
		Settings.setSelectedLevel(-1);
		Settings.setLastScore(0);
		Settings.load();
		assertEquals(2, Settings.getSelectedGamePart());
		assertEquals(27, Settings.getSelectedLevel());
		assertEquals(900, Settings.getLastScore());
		assertFalse(Settings.isGamePartLocked(2));
		assertTrue(Settings.isGamePartLocked(3));
		assertFalse(Settings.isLevelLocked(2, 3));
		assertTrue(Settings.isLevelLocked(2, 4));
		assertTrue(Settings.isLevelPassed(1, 11));
		assertFalse(Settings.isLevelPassed(1, 10));
		assertArrayEquals(new int[] {500, 400, 300, 300, 0, 0, 0, 0, 0, 0}, Settings.getHighscores());
	}

	/**
	 * Save opens its file in the mode that platforms from Android 7 (N) on still accept for an
	 * app that targets them, so the level saved there is read back.
	 */
	@Test
	public void settingsSaveOnNewerPlatforms() {
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		Settings.load();
		Settings.setSelectedLevel(27);
		Settings.save();
		Settings.setSelectedLevel(-1);
		Settings.load();
		assertEquals(27, Settings.getSelectedLevel());
	}

	/**
	 * A short file gives what it holds and defaults for the rest; parts 0 and 1 and their first
	 * levels are open whatever the file says.
	 */
	@Test
	public void shortSettingsFileKeepsDefaults() throws Exception {
		byte[] all = settingsFile(3, 40, 700, -1, new int[] {-1, -1, -1, -1, -1}, 100);
		byte[] part = new byte[12 + 5 + 60];
		System.arraycopy(all, 0, part, 0, part.length);
		saved(part);
		Settings.load();
		assertEquals(3, Settings.getSelectedGamePart());
		assertEquals(40, Settings.getSelectedLevel());
		assertEquals(700, Settings.getLastScore());
		assertFalse(Settings.isGamePartLocked(0));
		assertFalse(Settings.isGamePartLocked(1));
		assertTrue(Settings.isGamePartLocked(2));
		assertFalse(Settings.isLevelLocked(0, 0));
		assertFalse(Settings.isLevelLocked(1, 0));
		assertTrue(Settings.isLevelLocked(1, 1));
		assertFalse(Settings.isLevelPassed(0, 0));
		assertArrayEquals(new int[10], Settings.getHighscores());
	}

	/**
	 * levels.csv through CsvReader: a header, then one row per level with its file name and
	 * devourer and bonus seconds; every cell as between the commas and line ends.
	 */
	@Test
	public void levelsTable() throws Exception {
		Settings.load();
		String[] rows = new String(Res.getResourceAsBytes("levels.csv"), "UTF-8").split("\r\n");
		assertEquals(rows.length - 1, Settings.getLevelsCount());
		assertEquals(60, Settings.getLevelsCount());
		for (int i = 1; i < rows.length; i++) {
			String[] cells = rows[i].split(",");
			assertEquals(cells[0], Settings.getLevelName(i - 1));
			assertEquals(Integer.parseInt(cells[1]), Settings.getLevelDevourerTime(i - 1));
			assertEquals(Integer.parseInt(cells[2]), Settings.getLevelBonusTime(i - 1));
		}
	}

	/**
	 * Without a table for the language, lang.str is read: every id up to 121, the highest a
	 * dialog uses, has its text.
	 */
	@Test
	public void stringTableFallsBackToDefault() {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("xx"));
			Res.binLoadStrings();
			for (int id = 0; id <= 121; id++) {
				assertFalse("string " + id, Res.str(id).isEmpty());
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * M as its callers use it: random of a spawn interval of 0 (tutorial levels) or 1 is 0 and a
	 * value stays in [0, n); sqrtFast of a speed; a running string's offset of ms at speed s is
	 * ms * s / 1000; a percentage of a value and back.
	 */
	@Test
	public void arithmetic() {
		assertEquals(0, M.random(0));
		assertEquals(0, M.random(1));
		for (int i = 0; i < 1000; i++) {
			int r = M.random(7);
			assertTrue(r >= 0 && r < 7);
		}
		assertEquals(5, M.sqrtFast(3 * 3 + 4 * 4));
		assertEquals(4, M.sqrtFast(24));
		assertEquals(0, M.sqrtFast(0));
		assertEquals(1234 * 7 / 1000, M.multToInt(M.makeFloat_1000(1234), M.makeFloat(7)));
		assertEquals(90_000 * 30 / 1000, M.multToInt(M.makeFloat_1000(90_000), M.makeFloat(30)));
		assertEquals(25, M.getRatioPercent(50, 200));
		assertEquals(50, M.getRatioValue(200, M.getRatioPercent(50, 200)));
	}

	/**
	 * A font's string width is where G.drawString puts the next glyph, also past a space and a
	 * character the font lacks (drawn as the default character's width).
	 */
	@Test
	public void fontWidthIsDrawStringAdvance() {
		Menu.initFonts();
		for (Font font : new Font[] {Menu.getSmallFont(), Menu.getHudFont()}) {
			List<Integer> xs = new ArrayList<Integer>();
			Graphics g = new Graphics() {
				@Override
				public void drawImage(Image img, int x, int y, int anchor, boolean mirror, float angle) {
					xs.add(x);
				}
			};
			String s = "12 0\u2603" + (char) 1 + "9";
			G.resetGlobalClip();
			G.drawString(g, 0, 0, s + "0", font);
			int last = xs.get(xs.size() - 1) + font.gp.rects['0'].x;
			assertEquals(font.getStringWidth(s), last);
		}
	}
}
