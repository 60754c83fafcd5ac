package ru.zalnodex.cubes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The rules the menu, level, progress and play jobs rest on: the settings file, the levels table,
 * the CSV reader, resource bytes and image names, the string table, M's arithmetic, the fonts'
 * advance, particles and sound. Cubes is created (not started), which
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
	 * A table whose widest row comes before two narrower ones, with empty cells and a last row
	 * without a line break: every row is read, as wide as the widest, each cell as between the
	 * commas and line ends.
	 */
	@Test
	public void csvRowsOfOtherWidths() throws Exception {
		FileCubes.file = "a,b,c,d\r\n1,,3\r\n,x\r\n\"q\",7".getBytes("UTF-8");
		new Midlet(Robolectric.buildActivity(FileCubes.class).get());
		CsvReader reader = new CsvReader();
		reader.read("rules.csv");
		String[][] cells = {{"a", "b", "c", "d"}, {"1", "", "3", null}, {"", "x", null, null}, {"q", "7", null, null}};
		assertEquals(4, reader.getRowsCount());
		assertEquals(4, reader.getColsCount());
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				assertEquals(cells[r][c], reader.getValue(r, c));
			}
		}
	}

	/**
	 * Cubes whose resources also hold rules.csv with these bytes.
	 */
	public static class FileCubes extends Cubes {
		static byte[] file;

		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public int getIdentifier(String name, String type, String pkg) {
					return name.endsWith("raw/rules_csv") ? -1 : res.getIdentifier(name, type, pkg);
				}

				@Override
				public InputStream openRawResource(int id) {
					return id == -1 ? new ByteArrayInputStream(file) : res.openRawResource(id);
				}
			};
		}
	}

	/**
	 * A stream that ends before the array is full gives the count of bytes it held; an image
	 * named with an uppercase extension, or without a dot, is the image of the lowercase name.
	 */
	@Test
	public void resourceBytesAndImageNames() throws Exception {
		assertEquals(2, Res.loadByteArray(new byte[4], new ByteArrayInputStream(new byte[] {1, 2})));
		assertEquals(Res.getImage("fon.png").getWidth(), Res.getImage("fon.PNG").getWidth());
		assertNotNull(Res.getImage("Cover"));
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

	// Particles and sound.

	/**
	 * Particle i of the system: its x and y.
	 */
	private static int[] at(ParticleSystem ps, int i) {
		Object p = ((Object[]) field(ParticleSystem.class, "particles", ps))[i];
		return new int[] {(Integer) field(p.getClass(), "curX", p), (Integer) field(p.getClass(), "curY", p)};
	}

	/**
	 * Circle particles start on their circle at their angles in degrees (0, 90, 180, 270 and
	 * 360, two at each, at +angle and -angle), the radius growing by 3 from one angle to the
	 * next; where they are at a time does not depend on how often they were updated before.
	 */
	@Test
	public void circleParticlesGoRoundTheirCircle() {
		ParticleSystem once = new ParticleSystem(), often = new ParticleSystem();
		once.createCircleParticles(100, 100, 4, 0, 20, 1, 0, 5000, null, false);
		often.createCircleParticles(100, 100, 4, 0, 20, 1, 0, 5000, null, false);
		once.update(20);
		assertArrayEquals(new int[] {120, 100}, at(once, 0));
		assertArrayEquals(new int[] {100, 123}, at(once, 2));
		assertArrayEquals(new int[] {100, 77}, at(once, 3));
		assertArrayEquals(new int[] {74, 100}, at(once, 4));
		assertArrayEquals(new int[] {100, 71}, at(once, 6));
		for (int t = 20; t <= 3000; t += 20) {
			often.update(t);
		}
		once.update(3000);
		for (int i = 0; i < 10; i++) {
			assertArrayEquals("particle " + i, at(once, i), at(often, i));
		}
	}

	/**
	 * Circle particles fade in over the first half of their time and out over the second: paint
	 * draws them at full alpha halfway and at half alpha a quarter from either end.
	 */
	@Test
	public void circleParticlesFadeInThenOut() {
		List<Float> alphas = new ArrayList<Float>();
		Graphics g = new Graphics() {
			@Override
			public void setAlpha(float alpha) {
				alphas.add(alpha);
			}
		};
		ParticleSystem ps = new ParticleSystem();
		ps.createCircleParticles(100, 100, 4, 0, 20, 1, 0, 1000, null, false);
		// The particles' own time is past their end, so paint draws only the fade.
		ps.update(2000);
		for (float want : new float[] {0.5f, 1, 0.5f}) {
			SystemClock.sleep(250);
			alphas.clear();
			ps.paint(g);
			assertEquals(want, alphas.get(0), 0.01f);
		}
	}

	/**
	 * A burst of falling particles ends after its half second and leaves the list of bursts.
	 */
	@Test
	public void fallingBurstEnds() {
		FallingParticles.addParticle(100, 100, 40, 1);
		List<?> bursts = (List<?>) field(FallingParticles.class, "particle", null);
		Object burst = bursts.get(bursts.size() - 1);
		SystemClock.sleep(600);
		FallingParticles.updateAll();
		assertFalse(bursts.contains(burst));
	}

	/**
	 * A sound plays as soon as it is realized and started, and starting it again while it plays
	 * plays it again from the start.
	 */
	@Test
	public void soundPlaysAndRestarts() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context app = RuntimeEnvironment.getApplication();
		Player player = Manager.createPlayer(app.getResources().getIdentifier("win_mp3", "raw", app.getPackageName()), "audio/mpeg");
		// As on a device, a call in a wrong state fails.
		shadowOf(player.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.realize();
		player.start();
		assertTrue(player.isPlaying());
		SystemClock.sleep(300);
		player.start();
		assertTrue(player.isPlaying());
		assertEquals(0, player.mp.getCurrentPosition());
	}
}
