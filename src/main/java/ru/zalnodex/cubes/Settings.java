/*
 * Keeps game progress and configuration in static state: option choices, lock and pass flags per
 * game part and level, the last score, a highscore table and per-level times read from a CSV file.
 * load must run before any getter, because it allocates every array. It sets defaults, reads the
 * level table, then overlays values from the private file settings.dat in a fixed order. save
 * writes those same fields in that same order, so the two methods must change together. reset
 * removes the file and reloads the defaults.
 */
package ru.zalnodex.cubes;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Settings implements ISettings {
	public static final boolean hasMoreGames = false;

	public static final boolean useBanners = false;
	public static final boolean useInApp = false;
	public static final boolean useLVL = false;
	public static final boolean showOmlet = false;

	/**
	 * Parallel tables indexed by option: the stored value is a position in that option's row of
	 * value ids, so option 0 with value 1 maps to id 39.
	 */
	private static int[] gameOptionsIds = null;
	private static int[] gameOptionsValues = null;
	private static int[][] gameOptionsValuesIds = null;

	private static String[] gamePartsNames = null;
	private static boolean[] gamePartsLocked = null;
	private static int selectedGamePart = 0;

	/**
	 * Indexed [part][level], sized GAME_PARTS_COUNT by LEVELS_IN_PART_COUNT once load has run.
	 */
	private static boolean[][] levelsLocked = null;
	private static boolean[][] levelsPassed = null;
	private static int selectedLevel = -1;
	private static String[] levelNames = null;
	private static int[] devourerTimes = null;
	private static int[] bonusTimes = null;

	private static int lastScore = 0;
	private static int[] highscores = null;

	private static int lastBubikScore = 0;
	private static int lastBonusScore = 0;
	private static int lastTimePlayed = 0;

	/**
	 * When unlocked is true, load clears every lock flag and forces demo off.
	 */
	private static boolean demo = false;
	private static boolean unlocked = false;

	/**
	 * Public flags such as these are not written by save.
	 */
	public static boolean canBuyInApp = false;
	public static boolean useChartboost = true;

	private static String version = null;

	public static boolean amaGMG = false;
	public static String moreGamesUrl = null;
	
	public static boolean RU_UA = true;

	static public void load() {
		gameOptionsIds = new int[] { 25 };
		gameOptionsValues = new int[gameOptionsIds.length];
		gameOptionsValues[0] = 0;
		gameOptionsValuesIds = new int[gameOptionsIds.length][];
		gameOptionsValuesIds[0] = new int[] { 38, 39 };

		gamePartsNames = new String[GAME_PARTS_COUNT];
		gamePartsNames[0] = Res.str(Strings.STR_TUTORIAL);
		// Parts after the tutorial get the part word plus their index, so index 2 becomes that
		// word followed by "-2".
		for (int i = 1; i < gamePartsNames.length; i++) {
			gamePartsNames[i] = Res.str(Strings.STR_PART) + "-" + i;
		}
		gamePartsLocked = new boolean[GAME_PARTS_COUNT];
		levelsLocked = new boolean[GAME_PARTS_COUNT][];
		levelsPassed = new boolean[GAME_PARTS_COUNT][];
		for (int i = 0; i < levelsLocked.length; i++) {
			levelsLocked[i] = new boolean[LEVELS_IN_PART_COUNT];
			levelsPassed[i] = new boolean[LEVELS_IN_PART_COUNT];
		}

		// Defaults are set before the file is read, so a missing file leaves exactly these values
		// in place.
		for (int i = 0; i < gamePartsLocked.length; i++) {
			gamePartsLocked[i] = !unlocked;
		}
		// the first two game parts and their first levels are always open
		gamePartsLocked[0] = gamePartsLocked[1] = false;
		for (int i = 0; i < levelsLocked.length; i++) {
			for (int j = 0; j < levelsLocked[i].length; j++) {
				levelsLocked[i][j] = !unlocked;
			}
		}
		levelsLocked[0][0] = false;
		levelsLocked[1][0] = false;
		for (int i = 0; i < levelsPassed.length; i++) {
			for (int j = 0; j < levelsPassed[i].length; j++) {
				levelsPassed[i][j] = false;
			}
		}

		loadLevels();

		highscores = new int[MAX_HIGHSCORES];

		Storage.reset();

		Context context = Cubes.getContext();
		FileInputStream fIn = null;
		try {
			fIn = context.openFileInput("settings.dat");
			DataInputStream dis = new DataInputStream(fIn);
			// Read order must match the write order in save exactly; any shift misreads every
			// later field.
			selectedGamePart = dis.readInt();

			selectedLevel = dis.readInt();
			lastScore = dis.readInt();

			// The unlocked rule and the always-open parts are applied again after reading, so
			// saved flags cannot lock them.
			for (int i = 0; i < gamePartsLocked.length; i++) {
				gamePartsLocked[i] = dis.readBoolean();
				if (unlocked) {
					gamePartsLocked[i] = false;
				}
			}
			gamePartsLocked[0] = gamePartsLocked[1] = false;
			for (int i = 0; i < levelsLocked.length; i++) {
				for (int j = 0; j < levelsLocked[i].length; j++) {
					levelsLocked[i][j] = dis.readBoolean();
					if (unlocked) {
						levelsLocked[i][j] = false;
					}
				}
			}
			levelsLocked[0][0] = false;
			levelsLocked[1][0] = false;
			// Passed flags are restored as saved; unlocked does not change them.
			for (int i = 0; i < levelsPassed.length; i++) {
				for (int j = 0; j < levelsPassed[i].length; j++) {
					levelsPassed[i][j] = dis.readBoolean();
				}
			}

			for (int i = 0; i < highscores.length; i++) {
				highscores[i] = dis.readInt();
			}
		} catch (IOException ex) {
			Log.d("LivelyCubes", "Error reading settings");
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
					Log.d("LivelyCubes", "Error closing file");
				}
			}
		}

		// The demo flag is re-read from Storage only when it is already set and the game is not
		// unlocked.
		if (!unlocked && demo) {
			demo = Storage.readDemo(true);
		}
		if (unlocked) {
			demo = false;
		}
	}

	/**
	 * Row 0 of the CSV is skipped as a header; column 0 is the name, column 1 the devourer time
	 * and column 2 the bonus time, so a file of 11 rows yields 10 levels. An empty file gives a
	 * length of -1 and throws, and a non-numeric time throws NumberFormatException; neither is
	 * caught here.
	 */
	static private void loadLevels() {
		CsvReader reader = new CsvReader();
		reader.read(LEVELS_FILE);

		levelNames = new String[reader.getRowsCount() - 1];
		for (int i = 0; i < levelNames.length; i++) {
			levelNames[i] = reader.getValue(i + 1, 0);
		}

		devourerTimes = new int[reader.getRowsCount() - 1];
		for (int i = 0; i < devourerTimes.length; i++) {
			devourerTimes[i] = Integer.parseInt(reader.getValue(i + 1, 1));
		}

		bonusTimes = new int[reader.getRowsCount() - 1];
		for (int i = 0; i < bonusTimes.length; i++) {
			bonusTimes[i] = Integer.parseInt(reader.getValue(i + 1, 2));
		}
	}

	/**
	 * Writes three ints, one boolean per part, two booleans per level and one int per highscore;
	 * for example, 3 parts of 10 levels with 10 highscores take 12 + 3 + 60 + 40 = 115 bytes.
	 * Option values are not saved. Any exception is only logged, which can leave a partly written
	 * file.
	 */
	static public void save() {
		delete();

		try {
			FileOutputStream fOut = Cubes.getContext().openFileOutput(
					"settings.dat", Context.MODE_PRIVATE);

			DataOutputStream dos = new DataOutputStream(fOut);
			dos.writeInt(selectedGamePart);

			dos.writeInt(selectedLevel);
			dos.writeInt(lastScore);

			for (int i = 0; i < gamePartsLocked.length; i++) {
				dos.writeBoolean(gamePartsLocked[i]);
			}
			for (int i = 0; i < levelsLocked.length; i++) {
				for (int j = 0; j < levelsLocked[i].length; j++) {
					dos.writeBoolean(levelsLocked[i][j]);
				}
			}
			for (int i = 0; i < levelsPassed.length; i++) {
				for (int j = 0; j < levelsPassed[i].length; j++) {
					dos.writeBoolean(levelsPassed[i][j]);
				}
			}

			for (int i = 0; i < highscores.length; i++) {
				dos.writeInt(highscores[i]);
			}

			dos.flush();
			dos.close();
			fOut.close();

			Thread.sleep(200);
			Storage.writeDemo(demo);
		} catch (Exception ex) {
			Debug.print("Unable to write data: " + ex.toString() + " - "
					+ ex.getMessage());
		}
	}

	static public void delete() {
		Storage.delete();
	}

	/**
	 * The file is deleted before load runs, so load falls back to defaults; lastBubikScore,
	 * lastBonusScore and lastTimePlayed are not cleared.
	 */
	static public void reset() {
		delete();
		Cubes.getContext().deleteFile("settings.dat");
		selectedGamePart = 0;
		selectedLevel = -1;
		lastScore = 0;
		load();
	}

	static public int getGameOptionId(int option) {
		return gameOptionsIds[option];
	}

	static public int getGameOptionValue(int option) {
		return gameOptionsValues[option];
	}

	/**
	 * Not persisted: the next load resets every option value to 0.
	 */
	static public void setGameOptionValue(int option, int value) {
		gameOptionsValues[option] = value;
	}

	static public int getGameOptionValuesCount(int option) {
		return gameOptionsValuesIds[option].length;
	}

	static public int getGameOptionValueId(int option, int value) {
		return gameOptionsValuesIds[option][value];
	}

	static public String getGamePartName(int index) {
		return gamePartsNames[index];
	}

	static public int getSelectedGamePart() {
		return selectedGamePart;
	}

	static public void setSelectedGamePart(int part) {
		selectedGamePart = part;
	}

	static public boolean isGamePartLocked(int part) {
		return gamePartsLocked[part];
	}

	static public void setGamePartLocked(int part, boolean locked) {
		gamePartsLocked[part] = locked;
	}

	static public int getSelectedLevel() {
		return selectedLevel;
	}

	static public void setSelectedLevel(int level) {
		selectedLevel = level;
	}

	static public int getLevelsCount() {
		return levelNames.length;
	}

	static public String getLevelName(int level) {
		return levelNames[level];
	}

	static public int getLevelDevourerTime(int level) {
		return devourerTimes[level];
	}

	static public int getLevelBonusTime(int level) {
		return bonusTimes[level];
	}

	static public boolean isLevelLocked(int part, int level) {
		return levelsLocked[part][level];
	}

	static public void setLevelLocked(int part, int level, boolean locked) {
		levelsLocked[part][level] = locked;
	}

	static public boolean isLevelPassed(int part, int level) {
		return levelsPassed[part][level];
	}

	static public void setLevelPassed(int part, int level, boolean passed) {
		levelsPassed[part][level] = passed;
	}

	static public int getLastScore() {
		return lastScore;
	}

	static public void setLastScore(int score) {
		lastScore = score;
	}

	static public int getLastBubikScore() {
		return lastBubikScore;
	}

	static public void setLastBubikScore(int score) {
		lastBubikScore = score;
	}

	static public int getLastBonusScore() {
		return lastBonusScore;
	}

	static public void setLastBonusScore(int score) {
		lastBonusScore = score;
	}

	static public int getLastTimePlayed() {
		return lastTimePlayed;
	}

	static public void setLastTimePlayed(int time) {
		lastTimePlayed = time;
	}

	/**
	 * Keeps the table in descending order by inserting at the first slot whose score is not
	 * higher. For example, adding 30 to [50, 30, 10] stops at index 1, shifts the old 30 down and
	 * drops 10, giving [50, 30, 30]. A score below every entry is ignored, and because the table
	 * starts filled with zeros, so is a negative one.
	 */
	static public void addHighscore(int score) {
		for (int i = 0; i < highscores.length; i++) {
			if (score < highscores[i]) {
				continue;
			}
			// shift lower scores down one place to make room
			for (int j = highscores.length - 1; j > i; j--) {
				highscores[j] = highscores[j - 1];
			}
			highscores[i] = score;
			break;
		}
	}

	/**
	 * Returns the live array, so a caller's changes alter the table that save writes.
	 */
	static public int[] getHighscores() {
		return highscores;
	}

	static public String getVersion() {
		return version;
	}

	static public void setVersion(String value) {
		version = value;
	}

	static public String getTutorialText(int level) {
		return Res.str(TUTORIAL_TEXT_IDS[level]);
	}

	/**
	 * HELP_TEXT_IDS is indexed by the same section numbers, so it must be at least as long as
	 * HELP_TITLES_IDS.
	 */
	static public int getHelpSectionsCount() {
		return HELP_TITLES_IDS.length;
	}

	static public String getHelpSectionTitle(int section) {
		return Res.str(HELP_TITLES_IDS[section]);
	}

	static public int getHelpSectionTitleId(int section) {
		return HELP_TITLES_IDS[section];
	}

	static public String getTutorialTitle(int level) {
		return Res.str(TUTORIAL_TITLES_IDS[level]);
	}

	static public String getHelpSectionText(int section) {
		return Res.str(HELP_TEXT_IDS[section]);
	}

	static public int getHelpSectionTextId(int section) {
		return HELP_TEXT_IDS[section];
	}

	static public boolean isDemo() {
		return demo;
	}

	static public void setDemo(boolean value) {
		demo = value;
	}

	/**
	 * Public mutable state that neither save nor load touches.
	 */
	static public int curHelpSection = 0;

	static public int cacheBitmaps = 0;
}
