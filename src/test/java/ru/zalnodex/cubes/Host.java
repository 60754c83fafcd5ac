package ru.zalnodex.cubes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import ru.zalnodex.cubes.gui.Comp;
import ru.zalnodex.cubes.gui.Dialog;
import stub.NullGL;

/**
 * The host's part of a run under Robolectric, the device's side of Cubes: it builds and resumes
 * Cubes, acts as the GL thread (on the calling test thread), gives the media player the sounds'
 * media info and answers purchase SMS unpaid as the operator's stand-in. The game itself runs
 * on its own thread. A test class using it needs {@code @Config(shadows = Host.GLView.class)}.
 */
public class Host {

	static final String[] SOUNDS = {"menu_mp3", "win_mp3", "lose_mp3", "destroy_mp3", "fall_mp3"};

	public final ActivityController<Cubes> controller;
	public final Cubes activity;
	/** "number: text" of every purchase SMS answered. */
	public final List<String> sms = new ArrayList<String>();
	/** Whether the operator's stand-in answers purchase SMS; a test that answers them itself clears it. */
	public boolean operator = true;

	private final GLSurfaceView view;
	private final GLView glThread;
	private final GL10 gl = NullGL.create();
	private long lastStep = System.currentTimeMillis();
	private String shown = "";

	/**
	 * Without a GL thread under Robolectric: keeps the renderer, the render requests and the
	 * queued events for the host, which runs them.
	 */
	@Implements(GLSurfaceView.class)
	public static class GLView extends ShadowSurfaceView {
		GLSurfaceView.Renderer renderer;
		final List<Runnable> events = new ArrayList<Runnable>();
		boolean renderRequested, paused;
		volatile Thread game;

		@Implementation
		protected void setRenderer(GLSurfaceView.Renderer renderer) {
			this.renderer = renderer;
		}

		@Implementation
		protected void setRenderMode(int renderMode) {
		}

		@Implementation
		protected synchronized void requestRender() {
			game = Thread.currentThread();
			renderRequested = true;
			notifyAll();
		}

		/**
		 * Queued on the host's GL thread itself (the main thread, where a broadcast receiver
		 * builds a dialog and waits for its labels), the queue runs at once: nothing else would
		 * run it while that code waits.
		 */
		@Implementation
		protected void queueEvent(Runnable r) {
			synchronized (this) {
				events.add(r);
				notifyAll();
			}
			if (Looper.myLooper() == Looper.getMainLooper()) {
				runEvents();
			}
		}

		void runEvents() {
			Runnable[] run;
			synchronized (this) {
				run = events.toArray(new Runnable[0]);
				events.clear();
			}
			for (Runnable r : run) {
				r.run();
			}
		}

		@Implementation
		protected synchronized void onPause() {
			paused = true;
		}

		@Implementation
		protected synchronized void onResume() {
			paused = false;
		}
	}

	/**
	 * Builds and resumes Cubes and creates its GL surface.
	 */
	public static Host start() {
		Context app = RuntimeEnvironment.getApplication();
		for (String s : SOUNDS) {
			int id = app.getResources().getIdentifier(s, "raw", app.getPackageName());
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return new Host(Robolectric.buildActivity(Cubes.class).setup());
	}

	private Host(ActivityController<Cubes> controller) {
		this.controller = controller;
		activity = controller.get();
		view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		glThread = Shadow.extract(view);
		surface();
	}

	private void surface() {
		glThread.renderer.onSurfaceCreated(gl, null);
		glThread.renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
	}

	/**
	 * One turn of the GL thread: the queued events, then a frame if one was asked for; then the
	 * main looper and the operator.
	 */
	private void step() {
		boolean draw;
		synchronized (glThread) {
			if (glThread.events.isEmpty() && !glThread.renderRequested) {
				try {
					glThread.wait(10);
				} catch (InterruptedException e) {
				}
			}
			draw = glThread.renderRequested && !glThread.paused;
			if (draw) {
				glThread.renderRequested = false;
			}
		}
		glThread.runEvents();
		if (draw) {
			glThread.renderer.onDrawFrame(gl);
		}
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
		lastStep = now;
		answerSms();
		String s = Midlet.game == null ? "no game" : "state " + Midlet.game.getState() + ", dialog " + dialogId();
		if (!s.equals(shown)) {
			shown = s;
			System.out.println("[host] " + s);
		}
	}

	/**
	 * The operator's stand-in: every purchase SMS is answered unpaid, unless operator is cleared.
	 */
	private void answerSms() {
		ShadowSmsManager shadow = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams p = shadow.getLastSentTextMessageParams();
		if (p != null && operator) {
			shadow.clearLastSentTextMessageParams();
			sms.add(p.getDestinationAddress() + ": " + p.getText());
			System.out.println("[host] operator: SMS to " + p.getDestinationAddress() + " not sent");
			try {
				p.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs for the given time.
	 */
	public void frames(long millis) {
		runUntil(() -> false, millis);
	}

	/**
	 * Runs until the condition holds (true) or the time is up (false).
	 */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	public boolean waitForDialog(int id, long millis) {
		return runUntil(() -> dialogId() == id, millis);
	}

	/**
	 * The title id of Game.currentDialog, -1 when none is shown.
	 */
	public static int dialogId() {
		Object dialog = field(Game.class, "currentDialog", null);
		return dialog == null ? -1 : (Integer) field(Dialog.class, "titleId", dialog);
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(50);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Gives the touches (action, x, y for each) between the same two frames, as a quick finger
	 * does.
	 */
	public void touchesAtOnce(int... events) {
		long t = SystemClock.uptimeMillis();
		betweenFrames(() -> {
			for (int i = 0; i < events.length; i += 3) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, events[i], events[i + 1], events[i + 2], 0));
			}
		});
	}

	/**
	 * Presses at the first point, moves in steps to the second and releases there.
	 */
	public void drag(int x0, int y0, int x1, int y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		frames(50);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			frames(50);
		}
		frames(200);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		betweenFrames(() -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)));
	}

	/**
	 * Runs the input while the game thread waits for its frame to be drawn: Game.update clears
	 * the keys and touches at its end, so input arriving during an update would be lost.
	 */
	private void betweenFrames(Runnable input) {
		long end = System.currentTimeMillis() + 1000;
		synchronized (glThread) {
			while (!glThread.renderRequested && System.currentTimeMillis() < end) {
				try {
					glThread.wait(10);
				} catch (InterruptedException e) {
				}
			}
			input.run();
		}
	}

	/**
	 * Taps the middle of the current dialog's component with this id; false if there is none.
	 */
	public boolean tapItem(int id) {
		Object dialog = field(Game.class, "currentDialog", null);
		for (int i = 0; dialog != null && i < ((Dialog) dialog).getChildCount(); i++) {
			Comp c = ((Dialog) dialog).getComp(i);
			if ((Integer) field(Comp.class, "id", c) == id) {
				int scrollY = (Integer) field(Dialog.class, "mScrollY", dialog);
				tap((Integer) field(Comp.class, "x", c) + (Integer) field(Comp.class, "width", c) / 2,
						(Integer) field(Comp.class, "y", c) + (Integer) field(Comp.class, "height", c) / 2 - scrollY);
				return true;
			}
		}
		return false;
	}

	public void key(int keyCode) {
		keyDown(keyCode);
		keyUp(keyCode);
	}

	public void keyDown(int keyCode) {
		betweenFrames(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
	}

	public void keyUp(int keyCode) {
		betweenFrames(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
	}

	public void pause() {
		controller.pause();
	}

	/**
	 * Resumes Cubes; as on a device, its GL surface is created again.
	 */
	public void resume() {
		controller.resume();
		surface();
	}

	/**
	 * Stops the game thread (never through Midlet.destroyApp, which exits the process), then
	 * pauses and destroys Cubes and clears what a next start must not find.
	 */
	public void stop() {
		if (Midlet.game != null) {
			Midlet.game.stop();
			runUntil(() -> glThread.game == null || !glThread.game.isAlive(), 5000);
		}
		controller.pause().stop().destroy();
		Midlet.game = null;
		Graphics.gl = null;
		Image.clearAll();
	}

	static Object field(Class<?> c, String name, Object o) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
