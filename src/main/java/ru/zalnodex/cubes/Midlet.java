/*
 * Holds the screen metrics and the running Game as statics, and drives the game thread through an
 * activity's lifecycle. startApp creates and starts the thread once and resumes the game on later
 * calls, pauseApp pauses it, and destroyApp stops it, waits for it, clears images, finishes the
 * activity and exits the process. getResources, queueEvent, getActivity, vibrate and
 * getMainPackage dereference the instance the constructor sets, so one must exist before they are
 * called.
 */
package ru.zalnodex.cubes;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

import ru.zalnodex.cubes.gui.Dialog;

public class Midlet {

	public static Game game;
	/**
	 * Экранная ширина 
	 */
	public static int width;
	/**
	 * Экранная высота
	 */
	public static int height;
	
	/**
	 * Плотность разрешения экрана
	 */
	public static int density;
	 
	private Thread thread;
	
	private Cubes activity;
	private static Midlet instance;
	
	public Midlet(Cubes main) {
		instance = this;
		activity = main;
        Display display = activity.getWindowManager().getDefaultDisplay(); 
        DisplayMetrics outMetrics = new DisplayMetrics (); 
        display.getMetrics(outMetrics);
        width = outMetrics.widthPixels;
        height = outMetrics.heightPixels;
        density = outMetrics.densityDpi;
	}
	
	public static int getDensity() {
		return density;
	}
	
	public void startApp() {
		// The thread field is the only marker of a first start; a later call resumes the existing
		// Game instead of creating another.
		if (thread == null) {
			game = new Game(this);
			Dialog.setContext(this.activity);
			thread = new Thread(game);
			thread.start();
		} else {
			game.resume();
		}
	}
	
	public void pauseApp() {
		if(thread != null && game != null) {
			game.pause();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (thread != null) {
			try {
				game.stop();
				// Polls every 200 ms until the game reports it is no longer running, so the fields
				// are cleared only after the loop has ended.
				while(game.isRunning()) {
					Thread.sleep(200);
				}
				thread = null;
				game = null;				
			} catch (Exception e) {
				// silence
			}
		}
		Image.clearAll();
		activity.finish();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
		System.exit(0);
	}
	
	public String getAppProperty(String propName) {
		return null;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}
	
	public static Resources getResources() {
		return instance.activity.getResources();
	}

	public boolean platformRequest(String string) {
		return false;
	}

	public static String getMainPackage() {
		return instance.getClass().getPackage().getName();
	}

	public static void paintGame(Graphics graphics) {
		if (instance != null && game != null) {
			try {
				game.paint(graphics);
			} catch(Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void queueEvent(Runnable runnable) {
		instance.activity.queueEvent(runnable);
	}
	
	public static Context getActivity() {
		return instance.activity;
	}

	public static void vibrate(long duration) {
		instance.activity.vibrate(duration);
	}
}
