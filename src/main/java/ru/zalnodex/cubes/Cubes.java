package ru.zalnodex.cubes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ru.zalnodex.graph.PlaneRenderer;
import stub.AdService;

/**
 * The activity: builds the Midlet, the GL view with its PlaneRenderer and the game thread, and
 * forwards touches and keys to the game. Its statics serve the game thread.
 */
public class Cubes extends Activity {

	private static final String SMS_SENT = "ru.zalnodex.cubes.SMS_SENT";

	public static String appName;
	public static String version;

	/**
	 * Country and operator of the purchase, set by Game before activateDemo: 0 Russia, 1..4 the
	 * Ukrainian operators.
	 */
	public static int RU_UA_INDEX = 0;

	/**
	 * Interstitial shown after each won level while Settings.useChartboost.
	 */
	public static AdService cBoost;

	private static Cubes instance;

	private Midlet midlet;
	private GLSurfaceView glView;

	/**
	 * Hands the result of the purchase SMS to the game: dialog 100 when sent, 102 otherwise.
	 */
	private BroadcastReceiver smsSent = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Game.setSmsSent(getResultCode() == Activity.RESULT_OK);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		appName = getString(R.string.app_name);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		cBoost = new AdService();

		// Settings.save and reset need the preferences.
		Storage.init(getSharedPreferences("cubes", MODE_PRIVATE));
		registerReceiver(smsSent, new IntentFilter(SMS_SENT));

		midlet = new Midlet(this);

		glView = new GLSurfaceView(this);
		glView.setRenderer(new PlaneRenderer(this));
		// One frame per repaint() of the game loop.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (Midlet.game == null) {
					return false;
				}
				return Midlet.game.onTouchEvent(event);
			}
		});
		setContentView(glView);
	}

	/**
	 * The first call creates the game and starts its thread, later calls resume it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		midlet.startApp();
	}

	/**
	 * The view's GL context goes with the pause, so every texture is made again on resume.
	 */
	@Override
	protected void onPause() {
		midlet.pauseApp();
		glView.onPause();
		Image.needRefresh = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(smsSent);
		super.onDestroy();
	}

	/**
	 * Back and Menu are consumed: the game turns them into back, home and pause.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Midlet.game != null) {
			Midlet.game.keyPressed(keyCode);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Midlet.game != null) {
			Midlet.game.keyReleased(keyCode);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs the runnable on the GL thread (texture uploads and deletions).
	 */
	public void queueEvent(Runnable runnable) {
		glView.queueEvent(runnable);
	}

	public void vibrate(long duration) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(duration);
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * Asks for one frame; the game loop waits until PlaneRenderer.onDrawFrame has painted it.
	 */
	public static void repaint() {
		instance.glView.requestRender();
	}

	public static void showBanner() {
		if (Settings.useBanners) {
			AdService.request("banner");
		}
	}

	public static void showAMAgmg() {
		AdService.request("more games");
	}

	public static void openOmlet() {
		if (Settings.showOmlet) {
			AdService.request("publisher page");
		}
	}

	/**
	 * Sends the purchase SMS. Its sent result reaches the game through smsSent; a send that
	 * cannot start counts as not sent.
	 */
	public static void activateDemo() {
		try {
			PendingIntent sent = PendingIntent.getBroadcast(instance, 0, new Intent(SMS_SENT), 0);
			SmsManager.getDefault().sendTextMessage(IGame.DEMO_SMS_NUMBER, null,
					IGame.DEMO_SMS_CODE, sent, null);
		} catch (Exception e) {
			e.printStackTrace();
			Game.setSmsSent(false);
		}
	}
}
