package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.zalnodex.cubes.gui.Comp;
import ru.zalnodex.cubes.gui.Dialog;
import ru.zalnodex.cubes.gui.Grid;

/**
 * Base of the tests that run Cubes in its host: each test starts as a new process would, reaches
 * the main menu and goes on through the dialogs on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GLView.class)
public abstract class HostCase {

	static final int WAIT = 15000;

	Host host;

	/**
	 * A test before this one, in the same JVM, leaves these in the game's statics.
	 */
	@Before
	public void freshProcess() throws Exception {
		Settings.setSelectedGamePart(0);
		Settings.setSelectedLevel(-1);
		Settings.setLastScore(0);
		Settings.setDemo(false);
		Settings.curHelpSection = 0;
		while ((Byte) field(Map.class, "loaded", null) != 0) {
			Map.clear();
		}
		// Animations kept loaded keep start times of an earlier game's clock.
		Hashtable<?, ?> anms = (Hashtable<?, ?>) field(Anm.class, "ms_arrMap", null);
		for (Object file : anms == null ? Collections.emptySet() : anms.keySet()) {
			Anm.resetAllAnmInFile((String) file, -1);
		}
	}

	@After
	public void stopHost() {
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * Starts Cubes, answers the sound question Off and waits for the main menu.
	 */
	void menu() {
		host = Host.start();
		assertTrue(host.waitForDialog(25, WAIT));
		open(39, 0);
	}

	/**
	 * Taps the item and waits for the dialog it opens.
	 */
	void open(int item, int dialog) {
		assertTrue("no item " + item + " in dialog " + Host.dialogId(), host.tapItem(item));
		assertTrue("dialog " + dialog + " after item " + item, host.waitForDialog(dialog, WAIT));
	}

	/**
	 * Presses the key and waits for the dialog it opens.
	 */
	void key(int code, int dialog) {
		host.key(code);
		assertTrue("dialog " + dialog + " after key " + code, host.waitForDialog(dialog, WAIT));
	}

	/**
	 * Taps the cell of the level (0..11) in the level grid, dialog 2.
	 */
	void tapLevel(int level) {
		Dialog d = dialog();
		int cols = Midlet.width >= 240 ? 4 : 3;
		Grid row = (Grid) d.getComp(level / cols);
		Rect cell = Menu.menuInterfaceGp.rects[Menu.ID_LOCKED_LEVEL_CELL];
		int x = (Integer) field(Comp.class, "x", row);
		int gap = ((Integer) field(Comp.class, "width", row) - cols * cell.w) / (cols + 1);
		host.tap(x + gap + (level % cols) * (cell.w + gap) + cell.w / 2,
				(Integer) field(Comp.class, "y", row) + (Integer) field(Comp.class, "height", row) / 2
						- (Integer) field(Dialog.class, "mScrollY", d));
	}

	/**
	 * Whether the level grid, dialog 2, shows the level (0..11) open.
	 */
	static boolean levelOpen(int level) {
		int cols = Midlet.width >= 240 ? 4 : 3;
		int[] cells = (int[]) field(Grid.class, "cells", dialog().getComp(level / cols));
		return cells[level % cols] != Menu.ID_LOCKED_LEVEL_CELL;
	}

	static Dialog dialog() {
		return (Dialog) field(Game.class, "currentDialog", null);
	}

	static BubikGame gameProcess() {
		return (BubikGame) field(Game.class, "gameProcess", null);
	}

	/**
	 * Waits until a level has loaded and is being played: no dialog, Game in state 10 and the
	 * level in its playing state 4.
	 */
	void awaitPlay() {
		assertTrue("level not played", host.runUntil(() -> Midlet.game.getState() == 10
				&& Host.dialogId() == -1 && gameProcess() != null && gameProcess().getState() == 4,
				WAIT));
	}

	/**
	 * Waits for the dialog that follows the loading of a level. Only one level is ever loaded:
	 * Map's count of loads stays at most 1 (a load over another level fails, under the Loading
	 * dialog, frame after frame until the byte count wraps).
	 */
	void awaitLoad(int dialog) {
		boolean[] over = {false};
		assertTrue("dialog " + dialog + " after loading", host.runUntil(() -> {
			over[0] |= (Byte) field(Map.class, "loaded", null) > 1;
			return Host.dialogId() == dialog;
		}, WAIT));
		assertFalse("a level loaded over another", over[0]);
	}

	/**
	 * The screen x of the middle of the level's column.
	 */
	int cellX(int col) {
		int size = (Integer) field(BubikGame.class, "blockSize", gameProcess());
		return (Integer) field(BubikGame.class, "elemX", null) + col * size + size / 2;
	}

	/**
	 * The screen y of the middle of the level's row.
	 */
	int cellY(int row) {
		int size = (Integer) field(BubikGame.class, "blockSize", gameProcess());
		return (Integer) field(BubikGame.class, "elemY", null) + row * size + size / 2;
	}

	/**
	 * Taps the middle of the level's cell.
	 */
	void tapCell(int row, int col) {
		host.tap(cellX(col), cellY(row));
	}

	/**
	 * Wins a level that holds two bubiks in one row (the first tutorial level): selects the left
	 * one and slides it to the other, then waits for the results, dialog 6.
	 */
	void joinPair() {
		byte[][] map = (byte[][]) field(BubikGame.class, "blocksMap", gameProcess());
		List<int[]> bubiks = new ArrayList<int[]>();
		for (int r = 0; r < map.length; r++) {
			for (int c = 0; c < map[r].length; c++) {
				if (map[r][c] < 100) {
					bubiks.add(new int[] {r, c});
				}
			}
		}
		assertEquals(2, bubiks.size());
		assertEquals(bubiks.get(0)[0], bubiks.get(1)[0]);
		tapCell(bubiks.get(0)[0], bubiks.get(0)[1]);
		host.frames(200);
		tapCell(bubiks.get(0)[0], bubiks.get(1)[1] - 1);
		assertTrue("level not won", host.waitForDialog(6, WAIT));
	}

	/**
	 * The text of the current dialog's component at this index.
	 */
	static String text(int index) {
		return (String) field(Comp.class, "text", dialog().getComp(index));
	}

	/**
	 * Waits until the dialog shown has this text at this index.
	 */
	void awaitText(int index, String text) {
		assertTrue("no text " + text, host.runUntil(() -> Host.dialogId() != -1 && text.equals(text(index)), WAIT));
	}

	/**
	 * Asserts the ids of the current dialog's components that send items, in order.
	 */
	static void assertItems(int... ids) {
		Dialog d = dialog();
		StringBuilder want = new StringBuilder(), got = new StringBuilder();
		for (int id : ids) {
			want.append(id).append(' ');
		}
		for (int i = 0; i < d.getChildCount(); i++) {
			int id = (Integer) field(Comp.class, "id", d.getComp(i));
			if (id != -1) {
				got.append(id).append(' ');
			}
		}
		assertEquals(want.toString(), got.toString());
	}

	/**
	 * settings.dat as Settings.save writes it: the selected part and level, the score, the locks
	 * of parts and levels (part p is open up to openParts, its levels up to openLevels[p]), no
	 * level passed and the highscores.
	 */
	static byte[] settingsFile(int part, int level, int score, int openParts, int[] openLevels,
			int... highscores) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(part);
		out.writeInt(level);
		out.writeInt(score);
		for (int p = 0; p < 5; p++) {
			out.writeBoolean(p > openParts);
		}
		for (int p = 0; p < 5; p++) {
			for (int l = 0; l < 12; l++) {
				out.writeBoolean(l > openLevels[p]);
			}
		}
		out.write(new byte[60]);
		for (int i = 0; i < 10; i++) {
			out.writeInt(i < highscores.length ? highscores[i] : 0);
		}
		return bytes.toByteArray();
	}

	/**
	 * Puts settings.dat in the app's files, as an earlier run saved it.
	 */
	static void saved(byte[] settings) throws IOException {
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings.dat", 0)) {
			out.write(settings);
		}
	}

	static Object field(Class<?> c, String name, Object o) {
		return Host.field(c, name, o);
	}
}
