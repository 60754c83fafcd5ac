package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 8, job 7: the level elements of tutorials 8 to 12, played in turn.
 */
public class PlayElementsTest extends PlayCase {

	private Object first(String array) {
		return ((Object[]) o(array))[0];
	}

	private boolean is(Object element, String method) {
		return (Boolean) call(element, method);
	}

	private boolean showing(Object e) {
		return (Integer) call(e, "getAppearStartTime") != 0 || (Integer) call(e, "getIdleStartTime") != 0;
	}

	private void tapElement(Object e) {
		tapCell((Integer) call(e, "getRow"), (Integer) call(e, "getCol"));
	}

	/**
	 * A bubik resting on the button switches the laser off (tutorial 8), opens the door
	 * (tutorial 9), turns the magnet on, which pulls the red below it up to its pair (tutorial
	 * 10), and starts the crane, which carries it to the other red (tutorial 11); each level is
	 * won. In tutorial 12 a tapped smile gives 500 bonus points and a tapped devourer vanishes;
	 * with a bubik over every devourer spot the next devourer eats one: dialog 42.
	 */
	@Test
	public void buttonLaserDoorMagnetCraneSmileDevourer() throws Exception {
		level(7);
		Object laser = first("lasers");
		assertTrue(is(laser, "isActive"));
		slide(4, 1, 2);
		assertTrue(host.runUntil(() -> !is(laser, "isActive"), WAIT));
		slides("4 4 7;2 3 2");
		nextLevel();

		Object door = first("doors");
		assertTrue(is(door, "isClosed"));
		slide(4, 1, 2);
		assertTrue(host.runUntil(() -> !is(door, "isClosed"), WAIT));
		slides("4 6 3;4 1 2;4 8 3");
		nextLevel();

		slide(4, 5, 3);
		assertTrue(is(first("magnets"), "isActive"));
		assertTrue(host.runUntil(() -> bubik(4, 7) == null && bubik(2, 6) == null && settled(), WAIT));
		slide(4, 3, 2);
		nextLevel();

		Object crane = first("cranes");
		tapCell(4, 1);
		tapCell(4, 2);
		assertTrue(host.runUntil(() -> is(crane, "isActive"), WAIT));
		nextLevel();

		assertTrue(host.runUntil(() -> i("smilesCount") > 0 && showing(first("smiles")), WAIT));
		tapElement(first("smiles"));
		assertTrue(host.runUntil(() -> i("bonusPoints") == 500, WAIT));
		assertTrue(host.runUntil(() -> i("devourersCount") > 0 && showing(first("devourers")), WAIT));
		tapElement(first("devourers"));
		assertEquals(0, i("devourersCount"));
		slides("2 2 4;2 7 5");
		assertTrue(host.waitForDialog(42, 30000));
		assertEquals(2, gameProcess().getLossReason());
		assertFalse(bubik(4, 1) != null && bubik(4, 4) != null && bubik(4, 5) != null && bubik(4, 8) != null);
	}
}
