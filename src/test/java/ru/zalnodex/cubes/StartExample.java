package ru.zalnodex.cubes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Cubes in its host for start.seconds seconds, printing the game's log and the
 * host's "[host] state S, dialog D" lines. Run it with
 * mvn -q test -Dtest=StartExample -Dstart.seconds=20 -Dredirect=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GLView.class)
public class StartExample {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
		Host host = Host.start();
		// The user's one step: once the sound question (dialog 25) shows, answer it "Off" (39).
		if (host.waitForDialog(25, end - System.currentTimeMillis())) {
			host.frames(1000);
			host.tapItem(39);
		}
		host.frames(end - System.currentTimeMillis());
		host.stop();
	}
}
