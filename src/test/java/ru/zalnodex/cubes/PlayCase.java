package ru.zalnodex.cubes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Base of the tests that play levels: a level is started as a saved game is continued, its
 * moves are taps on its cells, and the running level is read for the checks.
 */
public abstract class PlayCase extends HostCase {

	/**
	 * Starts Cubes with this level saved (it and the levels before it open), continues it,
	 * closes a tutorial level's intro and waits until it is played.
	 */
	void level(int level) throws IOException {
		int part = level / 12;
		int[] open = {-1, -1, -1, -1, -1};
		for (int p = 0; p <= part; p++) {
			open[p] = p < part ? 11 : level % 12;
		}
		saved(settingsFile(part, level, 0, part, open));
		menu();
		open(3, 20);
		playing();
	}

	/**
	 * Continue on the results (dialog 6) once they show: the next level loads and is played.
	 */
	void nextLevel() {
		assertTrue("level not won", host.waitForDialog(6, WAIT));
		open(3, 20);
		playing();
	}

	/**
	 * Waits until the level has loaded, closes a tutorial level's intro (dialog 59) and waits
	 * until it is played.
	 */
	void playing() {
		assertTrue(host.runUntil(() -> Host.dialogId() == 59 || Host.dialogId() == -1, WAIT));
		if (Host.dialogId() == 59) {
			host.frames(300);
			open(3, -1);
		}
		awaitPlay();
		host.frames(300);
	}

	/**
	 * A field of the running level.
	 */
	int i(String name) {
		return (Integer) field(BubikGame.class, name, gameProcess());
	}

	Object o(String name) {
		return field(BubikGame.class, name, gameProcess());
	}

	/**
	 * The element in the cell (a bubik or a device), null if the cell holds none.
	 */
	Object bubik(int row, int col) {
		int i = ((byte[][]) o("blocksMap"))[row][col];
		return i < 100 ? ((Object[]) o("elements"))[i] : null;
	}

	/**
	 * Calls an element's method without arguments.
	 */
	static Object call(Object element, String method) {
		try {
			Method m = element.getClass().getMethod(method);
			m.setAccessible(true);
			return m.invoke(element);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses a key and lets the game see it.
	 */
	void key(int code) {
		host.key(code);
		host.frames(100);
	}

	/**
	 * Taps a cell of the powerup panel once nothing moves.
	 */
	void tapPowerup(int index) {
		assertTrue(host.runUntil(() -> settled() && i("cursorDir") == 0, WAIT));
		host.tap(i("powerupsPanelX") + index * (i("powerupCellWidth") + i("powerupCellSpace")) + i("powerupCellWidth") / 2,
				i("powerupsPanelY") + i("powerupCellHeight") / 2);
		host.frames(100);
	}

	/**
	 * Selects the bubik by a tap (unless it is selected) and slides it by a tap on the target
	 * column in its row; returns once all has settled or a dialog (won, lost) shows.
	 */
	void slide(int row, int col, int toCol) {
		assertTrue(host.runUntil(this::settled, WAIT));
		Object b = bubik(row, col);
		assertNotNull(b);
		if (o("selectedBubik") != b) {
			tapCell(row, col);
		}
		assertSame(b, o("selectedBubik"));
		tapCell(row, toCol);
		host.frames(300);
		assertTrue(host.runUntil(() -> Host.dialogId() != -1 || settled(), WAIT));
	}

	/**
	 * Slides in turn, each given as "row col toCol", separated by ';'.
	 */
	void slides(String moves) {
		for (String move : moves.split(";")) {
			String[] v = move.trim().split(" ");
			slide(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
		}
	}

	/**
	 * Nothing moves, falls or is destroyed, and no button, door, switched laser, magnet or crane
	 * is between states.
	 */
	boolean settled() {
		return i("bubikMoveDir") == 0 && i("fallingBubiksCount") == 0 && i("bubiksToDestroyCount") == 0
				&& !(Boolean) o("selectedBubikNeedToFall") && !(Boolean) o("upperBubiksNeedToFall")
				&& !(Boolean) o("otherBubiksNeedToFall") && i("repaintStartTime") == 0 && !(Boolean) o("magnetStarted")
				&& !busy("buttons", "getPressStartTime", "getReleaseStartTime")
				&& !busy("doors", "getClosingStartTime", "getBlocksAppearStartTime", "getBlocksDisappearStartTime")
				&& !busy("lasers", "getOpenStartTime", "getCloseStartTime", "getRayStartTime", "getRayFinishTime")
				&& !busy("magnets", "getTurnOnStartTime", "getCatchStartTime", "getReleaseStartTime")
				&& !busy("cranes", "isActive");
	}

	/**
	 * Some element of the array (persistent lasers aside) has one of these timers running or is
	 * active.
	 */
	private boolean busy(String array, String... timers) {
		Object[] elements = (Object[]) o(array);
		for (int k = 0; k < i(array + "Count"); k++) {
			for (String t : timers) {
				Object v = call(elements[k], t);
				if (!v.equals(0) && !v.equals(false)
						&& !(array.equals("lasers") && (Boolean) call(elements[k], "isPersistent"))) {
					return true;
				}
			}
		}
		return false;
	}
}
