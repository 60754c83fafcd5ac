/*
 * Runs the app's main loop and top-level state machine. run() waits for the GL handle, then
 * repeatedly calls update() and asks for a repaint, waiting until paint() sets painted and
 * notifies it. update() steps through first loading, the logo sequence and second loading, then
 * hands each tick to the current dialog or the game process. Dialog clicks arrive through
 * onClick() as one pending (dialog, item) pair that processDialogRequests() resolves into the next
 * dialog or state change, while processGameRequests() turns game outcomes into dialogs. The static
 * currentDialog and gameProcess are shared by touch handling, painting, timing and pause logic;
 * key state written by the key callbacks is cleared at the end of every update.
 */
package ru.zalnodex.cubes;

import android.util.Log;
import android.view.MotionEvent;

import ru.zalnodex.cubes.gui.Dialog;

public class Game extends Canvas implements Runnable, IGame, IKeys, IScreen {

	private Midlet midlet = null;

	/**
	 * One of the ST_ constants; change it only through setState() so the per-state setup and the
	 * touch-event clearing happen.
	 */
	private int state = 0;

	/**
	 * Step counter for both loading states, raised by 10 on every update; only the values 0, 10,
	 * 20 and 100 trigger work, so each loading state takes eleven updates.
	 */
	private int loadPercent = 0;

	/**
	 * Key code from the latest key callback, or KEY_UNREAL for none; handed to the dialog or game
	 * and then reset at the end of update().
	 */
	private int pressedKey = 0;

	private int releasedKey = 0;


	/**
	 * Loop flag for run(); cleared by stop() or when the frame wait throws.
	 */
	private boolean isRunning = false;

	private boolean finished = false;

	/**
	 * Truncated millisecond clock at loop start; all the int times below are offsets from it.
	 */
	private int startTime = 0;

	private int totalTime = 0;

	/**
	 * Grows only while not paused and no dialog is open; this is the clock the game process is
	 * updated with, so game time stands still behind dialogs.
	 */
	private int activeTime = 0;

	private int pausedTime = 0;

	private boolean paused = false;

	/**
	 * Ensures resume() acts once per pause.
	 */
	private boolean resumed = false;

	/**
	 * Frame handshake: run() clears it before each repaint and paint() sets it.
	 */
	private boolean painted = false;

	private LogoSequence logos = null;

	private String loadingLabel = null;

	private int loadingLabelX = 0;

	private int loadingLabelY = 0;

	/**
	 * While true, update() skips dialog and game work and paint() draws only the landscape
	 * message.
	 */
	private boolean isInLandscapeMode = false;

	private String[] landscapeText = null;

	private int[] landscapeTextWidths = null;

	private int fps = 0;

	private int framesCount = 0;

	private int fpsTime = 0;

	private int fpsValueIndex = 0;

	/**
	 * Zero marks the first update, where frameTime stays 0.
	 */
	private long prevTime = 0;

	private long frameTime = 0;

	/**
	 * Null while only menus are shown; several dialog branches dereference it and rely on it being
	 * set.
	 */
	private static BubikGame gameProcess = null;

	/**
	 * When non-null it takes all touches and keys, is painted instead of the game, and stops
	 * activeTime.
	 */
	private static Dialog currentDialog = null;

	/**
	 * Dialog id of the previous processed request; the back fallback recreates this dialog.
	 */
	private int prevDialogId = -1;

	/**
	 * Pending request: -1 means none; the item id -1 means back, -2 home, and 0 or more an item.
	 */
	private int waitDialogId = -1;

	private int waitDialogItemId = -1;

	@SuppressWarnings("unused")
	private static Dialog lastDialog = null;

	private int memValueIndex;

	private static boolean demoActivated = false;

	public Game(Midlet midlet) {
		this.midlet = midlet;
		// setState resets loadPercent and clears touch events, so the loop starts from a clean
		// first loading step.
		setState(ST_LOADING_FIRST);
	}

	public Midlet getMidlet() {
		return this.midlet;
	}

	/**
	 * An open dialog receives the raw event; otherwise down, up and move go to TouchManager with
	 * rounded coordinates, and any other action reports false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		if (Game.currentDialog != null) {
			ret = Game.currentDialog.onTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(Math.round(event.getX()),
						Math.round(event.getY()));
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(Math.round(event.getX()),
						Math.round(event.getY()));
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(Math.round(event.getX()),
						Math.round(event.getY()));
				break;
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	public void run() {

		Debug.log("starting app");

		// wait for graphics loading
		try {
			// Polls every 20 ms until the renderer has set the GL handle; an interrupt abandons
			// the wait.
			while (Graphics.gl == null) {
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.isRunning = true;

		this.startTime = (int) System.currentTimeMillis();

		this.activeTime = totalTime = pausedTime = 0;

		while (this.isRunning) {
			try {
				// Exceptions from one tick are printed and swallowed so the loop keeps running.
				update();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			// Cleared before requesting the repaint so the wait below blocks until this frame is
			// drawn.
			painted = false;
			repaint();

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			synchronized (this) {
				try {
					// wait() releases the monitor so the synchronized paint() can run; each wait
					// lasts at most 10 ms, and the loop also exits when stop() clears isRunning.
					while (painted == false && this.isRunning) {
						this.wait(10);
					}
				} catch (Exception e) {
					this.isRunning = false;
				}
			}
		}

		// Set before free(), so finished() turns true while static resources are still being
		// released.
		this.finished = true;

		free();

		Debug.log("finishing app");

	}

	private void repaint() {
		Cubes.repaint();
	}

	private void free() {
		Game.currentDialog = null;
		Game.gameProcess = null;
		Menu.freeFonts();
		Menu.freeAllGraphics();
	}

	/**
	 * Clearing the released key keeps a release from an earlier frame from pairing with this
	 * press.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		pressedKey = extractKey(keyCode);
		// no key
		releasedKey = KEY_UNREAL;
	}

	protected final synchronized void keyReleased(int keyCode) {
		releasedKey = extractKey(keyCode);
	}

	/**
	 * Codes 7 to 18, KEY_SOFT1 and KEY_SOFT2 pass unchanged; KEY_SOFT2 is also the default answer.
	 * Other codes go through getGameAction, and a code it rejects is returned raw. Example: no
	 * dialog, keyCode maps to action 21, which becomes 11.
	 */
	private final int extractKey(int keyCode) {
		int key = KEY_SOFT2;
		// keys passed through unchanged
		if ((keyCode >= 7 && keyCode <= 16) || keyCode == 18
				|| keyCode == 17 || keyCode == KEY_SOFT1 || keyCode == KEY_SOFT2) {
			key = keyCode;
		}

		// system keys
		else {
			try {
				// back (4) and menu (82) keys depend on whether a dialog is
				// currently displayed
				if (Game.currentDialog != null) {
					// With a dialog open, back yields KEY_SOFT2 and menu yields KEY_SOFT1; with
					// none, both yield KEY_SOFT2.
					if (keyCode == KEY_BACKSPACE)
						return key;
					if (keyCode == KEY_MENU) {

						return KEY_SOFT1;
					}
				} else {
					if (keyCode == KEY_BACKSPACE || keyCode == KEY_MENU)
						return key;
				}
				int keyActionCode = getGameAction(keyCode);
				// d-pad directions and center are mapped to numeric keys
				switch (keyActionCode) {
				case 19:
					keyActionCode = 9;
					break;
				case 20:
					keyActionCode = 15;
					break;
				case 21:
					keyActionCode = 11;
					break;
				case 22:
					keyActionCode = 13;
					break;
				case 23:
					keyActionCode = 12;
					break;
				default:
					break;
				}
				key = keyActionCode;
			} catch (IllegalArgumentException ex) {
				key = keyCode;
			}
		}
		return key;
	}

	protected void pointerPressed(int x, int y) {
		TouchManager.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		TouchManager.pointerReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		TouchManager.pointerDragged(x, y);
	}

	public int getState() {
		return state;
	}

	/**
	 * Entering ST_GAME dereferences gameProcess, so it must be assigned first. Touch events are
	 * cleared on every change so the touch that caused it does not leak into the new state.
	 */
	public void setState(int state) {
		this.state = state;

		switch (state) {
		case ST_LOADING_FIRST:
		case ST_LOADING_SECOND:
			loadPercent = 0;
			break;

		case ST_GAME:
			Game.gameProcess.initTouch();
			SoundManager.stop();
			break;

		default:
			break;
		}
		TouchManager.clearEvents();
	}

	public void update() {

		updateTime();

		if (prevTime == 0) {
			prevTime = System.currentTimeMillis();
		} else {
			// The time since the previous update, passed to TouchManager for its timing.
			frameTime = System.currentTimeMillis() - prevTime;
			prevTime = System.currentTimeMillis();
		}

		TouchManager.update(frameTime);

		switch (state) {

		// initial loading
		case ST_LOADING_FIRST:
			switch (loadPercent) {
			case 0:
				logos = new LogoSequence();
				break;
			case 10:
				Res.binLoadStrings();
				break;
			case 20:
				Menu.initFonts();
				break;
			case 100:
				setState(ST_LOGO);
				break;
			default:
				break;
			}
			// After the switch to ST_LOGO this reaches 110, but setState(ST_LOADING_SECOND) later
			// resets it to 0.
			loadPercent += 10;
			logos.update(totalTime);
			break;

		// logo sequence
		case ST_LOGO:
			logos.update(totalTime);
			if (logos.isSequenceFinished()) {
				setState(ST_LOADING_SECOND);
			}
			break;

		// settings, graphics and sounds loading
		case ST_LOADING_SECOND:
			switch (loadPercent) {
			case 0:
				TouchManager.init();
				Settings.load();
				Settings.setVersion(Cubes.version);
				break;
			case 10:
				Menu.initAllGraphics();
				Menu.initCommonData();
				break;
			case 20: {
				SoundManager.createSoundManager(SOUNDS.length);
				final byte FORMAT = ISoundManager.SOUND_TYPE_MP3;
				// the first sound is looped
				for (int i = 0; i < SOUNDS.length; ++i) {
					// Paths are prefixed with "/"; the first sound gets a loop count of -1, the
					// others 1.
					SoundManager.initSound("/" + SOUNDS[i], FORMAT, i == 0 ? -1
							: 1);
				}
				// Sound stays off until the user answers dialog 25, the initial sound choice.
				SoundManager.setSoundFlag(false);
				break;
			}
			case 100:
				// Logos are released before the first dialog, so paint() stops drawing them.
				if (this.logos != null) {
					this.logos.free();
					this.logos = null;
				}

				// Splash screen
				Cubes.showBanner();

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Dialog 25 is the first dialog shown after loading.
				Game.currentDialog = Dialog
						.createDialog(25);
				setState(ST_DIALOG);
				Debug.log("second loading finished");
				break;
			default:
				break;
			}

			loadPercent += 10;
			break;

		// dialogs
		case ST_DIALOG:
			// Landscape skips the tick, but the key reset and touch clearing at the end still run.
			if (isInLandscapeMode) {
				break;
			}

			if (Game.currentDialog != null) {
				currentDialog.setKeys(pressedKey, releasedKey);
				currentDialog.update(totalTime);
			}

			// Whatever request is pending at this point is resolved now, then the queue is
			// emptied.
			processDialogRequests(waitDialogId, waitDialogItemId);
			enqueueDialogRequest(-1, -1);

			break;

		// game process
		case ST_GAME:

			if (isInLandscapeMode) {
				break;
			}

			// The game runs on activeTime, so time spent paused or behind dialogs does not count.
			Game.gameProcess.setKeys(this.pressedKey, this.releasedKey);
			Game.gameProcess.update(activeTime);

			// Only reached when no dialog was open; its result may open a dialog and switch to
			// ST_DIALOG for the next tick.
			processGameRequests();

		default:
			break;

		}

		// no key
		this.releasedKey = KEY_UNREAL;
		this.pressedKey = KEY_UNREAL;

		// Keys and touches count for one tick only.
		TouchManager.clearEvents();
	}

	/**
	 * Holds only one pending request; a second call before the next dialog tick overwrites the
	 * first.
	 */
	public void enqueueDialogRequest(int dialogId, int componentId) {
		waitDialogId = dialogId;
		waitDialogItemId = componentId;
	}

	/**
	 * itemId -1 is a back request, -2 home, and 0 or more an item of dialogId. nextDialog stays
	 * null when the current dialog should remain, except in branches that null currentDialog
	 * directly.
	 */
	public void processDialogRequests(int dialogId, int itemId) {
		if (dialogId >= 0) {

			Dialog nextDialog = null;

			// back requests
			if (itemId == -1) {
				switch (dialogId) {
				case 0:
					nextDialog = Dialog.createDialog(9);
					break;

				case 2:
					nextDialog = Dialog.createDialog(12);
					break;

				case 5:
				case 7:
					// Stepping back before section 0 goes to the pause menu if a game exists,
					// otherwise resets the section and returns to dialog 0.
					--Settings.curHelpSection;
					if (Settings.curHelpSection >= 0) {
						nextDialog = Dialog
								.createDialog(7);
					} else if (Game.gameProcess != null) {
						nextDialog = Dialog
								.createDialog(18);
					} else {
						Settings.curHelpSection = 0;
						nextDialog = Dialog.createDialog(0);
					}
					break;

				case 6:
					// A won level in part 1 of the demo leads to dialog 10 instead of the next
					// level; other cases advance the game, which must exist.
					if (Settings.isDemo() && Game.gameProcess.isWin()
							&& Settings.getSelectedGamePart() == 1) {
						nextDialog = Dialog.createDialog(10);
					} else {
						nextDialog = Dialog.createDialog(20);
						Game.gameProcess.nextLevel();
						setState(ST_GAME);
					}
					SoundManager.stop();
					break;

				case 8:
				case 9:
				case 12:
				case 96:
					// In part 0 a game is dropped and the app returns to dialog 0; in other parts
					// it keeps the game and shows dialog 20.
					if (Game.gameProcess != null) {
						if (Settings.getSelectedGamePart() == 0) {
							Game.gameProcess.free();
							Game.gameProcess = null;
							nextDialog = Dialog.createDialog(0);
						} else {
							nextDialog = Dialog.createDialog(20);
							setState(ST_DIALOG);
						}
					} else {
						nextDialog = Dialog.createDialog(0);
					}
					break;

				case 10:
					nextDialog = Dialog.createDialog(0);
					break;

				case 18:
					nextDialog = null;
					// Clearing released touches keeps the back tap from reaching the resumed game.
					TouchManager.clearReleased();
					Log.i(getClass().getSimpleName(), "GOING TO GAME");
					setState(ST_GAME);
					Game.currentDialog = null;
					break;

				case 24:
					nextDialog = Dialog.createDialog(18);
					break;

				case 25:
					try {
						midlet.destroyApp(true);
					} catch (Exception ex) {
						Debug.print("Unable to destroy app: "
								+ ex.toString() + " - " + ex.getMessage());
					}
					break;

				case 26:
					nextDialog = Dialog.createDialog(5);
					break;

				case 42:
				case 43:
					// Drops the game, reloads the menu graphics and restarts the menu sound before
					// showing dialog 0.
					Game.gameProcess.free();
					Game.gameProcess = null;
					Menu.initMenuGraphics();
					nextDialog = Dialog.createDialog(0);
					setState(ST_DIALOG);
					SoundManager.play(SND_MENU);
					break;

				case 59:
					Game.gameProcess.free();
					Game.gameProcess = null;
					nextDialog = Dialog.createDialog(2);
					break;

				case 99:
					if (Game.gameProcess != null) {
						nextDialog = Dialog.createDialog(20);
						setState(ST_DIALOG);
					} else {
						nextDialog = Dialog.createDialog(0);
					}
					// Only for the full version: finishing level 12 of part 1 unlocks and selects
					// level 13 and saves.
					if (!Settings.isDemo()
							&& (Settings.getSelectedGamePart() == 1)
							&& (Settings.getSelectedLevel() == 12)) {
						// unlock 2nd part and set selected level
						Settings.setLevelLocked(1, 1, false);
						Settings.setSelectedLevel(12 + 1);
						Settings.save();
					}
					break;

				case 107:
					nextDialog = Dialog.createDialog(0);
					break;

				case 109:
				case 110:
					nextDialog = Dialog.createDialog(10);
					break;

				case 118:
				case 119:
				case 120:
				case 121:
					nextDialog = Dialog.createDialog(110);
					break;

				default:
					if (prevDialogId >= 0) {
						nextDialog = Dialog.createDialog(prevDialogId);
					} else {
						Game.currentDialog = null;
					}
					break;
				}
			}

			// home requests
			if (itemId == -2) {
				switch (dialogId) {
				case 7:
					Settings.curHelpSection = 0;
					if (Game.gameProcess != null) {
						Game.gameProcess.free();
						Game.gameProcess = null;
					}
					nextDialog = Dialog.createDialog(0);
					break;

				default:
					break;
				}
			}

			// Recorded after back and home handling, so the back fallback above used the dialog id
			// of the request before this one.
			prevDialogId = dialogId;

			if (itemId >= 0) {
				switch (dialogId) {
				case 0:
					switch (itemId) {
					case 1: {
						nextDialog = Dialog
								.createDialog(12);
						break;
					}
					case 3:
						// The game must be assigned before setState(ST_GAME), which calls
						// initTouch on it; dialog 20 stays on screen until processGameRequests
						// sees loading finished.
						Game.gameProcess = new BubikGame();
						Game.gameProcess.setState(IBubikGame.ST_LOADING);
						nextDialog = Dialog.createDialog(20);
						TouchManager.clearReleased();
						setState(ST_GAME);
						break;

					case 4:
						if (Settings.amaGMG) {
							Cubes.showAMAgmg();
						} else {
							Cubes.openOmlet();
						}

						// Clearing events and released touches keeps the tap from acting again
						// after the external screen closes.
						TouchManager.clearEvents();
						TouchManager.clearReleased();
						break;

					case 5:
						nextDialog = Dialog
								.createDialog(5);
						break;
					case 6:
						nextDialog = Dialog
								.createDialog(6);
						break;
					case 7:
						Settings.curHelpSection = 0;
						nextDialog = Dialog
								.createDialog(7);
						break;
					case 8:
						nextDialog = Dialog.createDialog(8);
						break;
					case 9:
						nextDialog = Dialog
								.createDialog(9);
						break;
					case 10:
						nextDialog = Dialog
								.createDialog(10);
						break;

					case 106:
						Cubes.openOmlet();
						TouchManager.clearEvents();
						TouchManager.clearReleased();
						break;

					default:
						break;
					}
					break;

				// level selection
				case 2: {
					// A locked level does nothing. The stored index is the global one: item 2 in
					// part 1 becomes 2 + LEVELS_IN_PART_COUNT.
					if (!Settings.isLevelLocked(
							Settings.getSelectedGamePart(), itemId)) {
						Settings.setSelectedLevel(itemId
								+ Settings.getSelectedGamePart() * ISettings.LEVELS_IN_PART_COUNT);
						Game.gameProcess = new BubikGame();
						Game.gameProcess.setState(IBubikGame.ST_LOADING);
						nextDialog = Dialog.createDialog(20);
						setState(ST_GAME);
					}
					break;
				}

				// options
				case 5:
					// Toggles sound, rewrites the label of component 0, stores the option, and
					// either plays menu sound or stops all sound.
					if (itemId == 25) {
						SoundManager
								.setSoundFlag(!SoundManager.getSoundFlag());
						Game.currentDialog
								.getComp(0)
								.setText(
										Res.str(Strings.STR_SOUND)
												+ ": "
												+ (SoundManager.getSoundFlag() ? Res
														.str(Strings.STR_ON) : Res.str(Strings.STR_OFF)));
						Settings.setGameOptionValue(ISettings.GAME_OPTION_SOUND,
								SoundManager.getSoundFlag() ? 1 : 0);
						if (SoundManager.getSoundFlag()) {
							SoundManager.play(SND_MENU);
						} else {
							SoundManager.stop(true);
						}
					}
					if (itemId == 26) {
						nextDialog = Dialog
								.createDialog(26);
					}
					break;

				case 6:
					if (Settings.isDemo() && Game.gameProcess.isWin()
							&& Settings.getSelectedGamePart() == 1) {
						nextDialog = Dialog.createDialog(10);
					} else {
						nextDialog = Dialog.createDialog(20);
						Game.gameProcess.nextLevel();
						setState(ST_GAME);
					}
					SoundManager.stop();
					break;

				// help
				case 7:
					// Only items 3 and 24 turn the page; the early return skips the common reset
					// at the end, so the queue is cleared here.
					if ((itemId != 3) && (itemId != 24)) {
						waitDialogId = -1;
						waitDialogItemId = -1;
						return;
					}
					// Past the last section it returns to the pause menu if a game exists, else to
					// dialog 0, resetting the section either way.
					Settings.curHelpSection += 1;
					if (Settings.curHelpSection < Settings.getHelpSectionsCount()) {
						nextDialog = Dialog
								.createDialog(7);
					} else if (Game.gameProcess != null) {
						Settings.curHelpSection = 0;
						nextDialog = Dialog
								.createDialog(18);
					} else {
						Settings.curHelpSection = 0;
						nextDialog = Dialog.createDialog(0);
					}
					break;

				case 8:
					// Dialog 8 ignores item clicks and stays open.
					waitDialogId = -1;
					waitDialogItemId = -1;
					return;

				// exit dialog
				case 9:
					switch (itemId) {
					case 13:
						try {
							// Item 13 ends the app and drops the dialog; item 14 returns to dialog
							// 0.
							midlet.destroyApp(true);
						} catch (Exception ex) {
							Debug.print("Unable to destroy app: "
									+ ex.toString() + " - " + ex.getMessage());
						}
						Game.currentDialog = null;
						break;
					case 14:
						nextDialog = Dialog.createDialog(0);
						break;
					default:
						break;
					}
					break;

				case 10:
					switch (itemId) {
					case 13:
						Cubes.activateDemo();
						break;

					case 14:
						nextDialog = Dialog.createDialog(0);
						break;

					default:
						break;
					}
					break;

				// game part selection
				case 12: {
					// Locked parts are ignored; an unlocked part opens the level list for it.
					if (!Settings.isGamePartLocked(itemId)) {
						Settings.setSelectedGamePart(itemId);
						nextDialog = Dialog
								.createDialog(2);
					}
					break;
				}

				// pause menu
				case 18:
					switch (itemId) {
					case 3:
						// Resumes play by removing the dialog.
						currentDialog = null;
						setState(ST_GAME);
						break;

					case 5:
						nextDialog = Dialog.createDialog(5);
						break;

					case 7:
						Settings.curHelpSection = 0;
						nextDialog = Dialog
								.createDialog(7);
						break;

					case 11:
						nextDialog = Dialog.createDialog(20);
						Game.gameProcess.restartLevel();
						setState(ST_GAME);
						break;

					case 24:
						if (SoundManager.getSoundFlag()) {
							SoundManager.play(SND_MENU);
						}

						nextDialog = Dialog.createDialog(24);
						break;

					default:
						break;
					}
					break;

				case 24:
					switch (itemId) {
					case 13:
						nextDialog = Dialog.createDialog(0);
						Game.gameProcess.free();
						Game.gameProcess = null;
						break;

					case 14:
						nextDialog = Dialog.createDialog(18);
						break;

					default:
						break;
					}
					break;

				// initial sound choice
				case 25: {
					// Item 38 turns sound on; any other item turns it off. The choice is stored as
					// an option.
					SoundManager.setSoundFlag(itemId == 38);
					Settings.setGameOptionValue(ISettings.GAME_OPTION_SOUND, itemId == 38 ? 1 : 0);
					nextDialog = Dialog.createDialog(0);
					if (SoundManager.getSoundFlag()) {
						SoundManager.play(SND_MENU);
					}
					break;
				}

				case 26:
					// Only item 13 resets settings; both answers return to dialog 5.
					if (itemId == 13) {
						Settings.reset();
					}
					nextDialog = Dialog.createDialog(5);
					break;

				case 42:
				case 43:
					switch (itemId) {
					case 13:
						Game.gameProcess.restartLevel();
						nextDialog = Dialog.createDialog(20);
						setState(ST_GAME);
						break;

					case 14:
						Game.gameProcess.free();
						Game.gameProcess = null;
						Menu.initMenuGraphics();
						nextDialog = Dialog.createDialog(0);
						setState(ST_DIALOG);
						SoundManager.play(SND_MENU);
						break;

					default:
						break;
					}
					break;

				case 59:
					if (itemId == 3) {
						currentDialog = null;
						setState(ST_GAME);
					}
					break;

				// With a game it advances to the next level, otherwise it returns to dialog 0;
				// then the same level-13 unlock as the back request of dialog 99 applies.
				case 100:
					if (Game.gameProcess != null) {
						nextDialog = Dialog.createDialog(20);
						Game.gameProcess.nextLevel();
						setState(ST_GAME);
					} else {
						nextDialog = Dialog.createDialog(0);
					}

					if (!Settings.isDemo()
							&& (Settings.getSelectedGamePart() == 1)
							&& (Settings.getSelectedLevel() == 12)) {
						// unlock 2nd part and set selected level
						Settings.setLevelLocked(1, 1, false);

						Settings.setSelectedLevel(12 + 1);
						Settings.save();
					}
					break;

				case 102:
					nextDialog = Dialog.createDialog(0);
					break;

				// whole game win
				case 103:
					// Drops the game, resets part and level to 0 and -1, moves the last score into
					// the high scores, zeroes it and saves.
					Game.gameProcess.free();
					Game.gameProcess = null;
					Settings.setSelectedGamePart(0);
					Settings.setSelectedLevel(-1);
					Settings.addHighscore(Settings.getLastScore());
					Settings.setLastScore(0);
					Settings.save();
					nextDialog = Dialog.createDialog(0);
					break;

				case 109:
					switch (itemId) {
					case 13:
						// Dialog 109 uses index 0; dialogs 118 to 121 use dialogId - 118 + 1, so
						// 120 gives 3.
						Cubes.RU_UA_INDEX = 0;
						Cubes.activateDemo();
						break;

					case 14:
						nextDialog = Dialog.createDialog(0);
						break;

					default:
						break;
					}
					break;

				case 118:
				case 119:
				case 120:
				case 121:
					switch (itemId) {
					case 13:
						Cubes.RU_UA_INDEX = dialogId - 118 + 1;
						Cubes.activateDemo();
						break;

					case 14:
						nextDialog = Dialog.createDialog(0);
						break;

					default:
						break;
					}
					break;

				default:
					// Any other dialog treats the item id as the id of the dialog to open.
					nextDialog = Dialog.createDialog(itemId);
					break;
				}

			}

			waitDialogId = -1;
			waitDialogItemId = -1;
			// A null result leaves the current dialog in place.
			if (nextDialog != null) {
				Game.currentDialog = nextDialog;
			}
		}
	}

	/**
	 * Checks run in priority order and at most one acts per tick. After loading, part 0 shows
	 * dialog 59 first; other parts remove dialog 20 so the game is drawn.
	 */
	private void processGameRequests() {
		if ((Game.gameProcess.getState() == IBubikGame.ST_LOADING)
				&& Game.gameProcess.isLoadingFinished()) {
			if (Settings.getSelectedGamePart() == 0) {
				Game.currentDialog = Dialog
						.createDialog(59);
				setState(ST_DIALOG);
			} else {
				Game.currentDialog = null;
			}
		} else if (Game.gameProcess.isRightSoftkeyPressed()) {
			currentDialog = Dialog.createDialog(18);
			setState(ST_DIALOG);
		} else if (Game.gameProcess.isLoss()) {
			// A loss reason other than the two listed keeps the current dialog but still switches
			// to ST_DIALOG and plays the loss sound.
			if (Game.gameProcess.getLossReason() == IBubikGame.LOSS_REASON_DESTROY) {
				Game.currentDialog = Dialog.createDialog(42);
			} else if (Game.gameProcess.getLossReason() == IBubikGame.LOSS_REASON_NO_PAIR) {
				Game.currentDialog = Dialog.createDialog(43);
			}

			setState(ST_DIALOG);
			SoundManager.play(SND_LOSS);
		} else if (Game.gameProcess.isWin()) {
			Game.currentDialog = Dialog.createDialog(6);
			setState(ST_DIALOG);
			SoundManager.play(SND_WIN);
			// An interstitial is shown after a win only when the settings enable it.
			if (Settings.useChartboost) {
				Cubes.cBoost.showInterstitial();
			}
		} else if (Game.gameProcess.isWholeGameWin()) {
			Game.currentDialog = Dialog.createDialog(103);
			setState(ST_DIALOG);
		}

	}

	private void checkForLandscape() {
		if (getWidth() != Midlet.width) {
			isInLandscapeMode = true;
			// The message is built once, and only after the text font exists; lines wrap to three
			// quarters of the width, with their widths cached.
			if (this.landscapeText == null && Menu.getTextFont() != null) {
				landscapeText = Menu.getTextFont().splitString(
						Res.str(Strings.STR_LANDSCAPE), (getWidth() * 3) / 4);
				landscapeTextWidths = new int[landscapeText.length];
				for (int i = 0; i < landscapeText.length; ++i) {
					landscapeTextWidths[i] = Menu.getTextFont().getStringWidth(
							landscapeText[i]);
				}
			}
			pause();
		} else {
			isInLandscapeMode = false;
			resume();
		}
	}

	/**
	 * Synchronized with the wait in run(). The dialog is drawn in preference to the game, and
	 * leftover logos are drawn underneath in any state.
	 */
	public synchronized void paint(Graphics g) {

		g.elementsDrawn = 0;
		g.texturesDrawn = 0;

		if (!isInLandscapeMode) {
			G.resetGlobalClip();
			if ((state == ST_LOADING_FIRST) && (logos != null)) {
				logos.paint(g);
			}

			else if (state == ST_LOADING_SECOND) {
				if (this.logos != null) {
					logos.paint(g);
				}
			} else {
				if (this.logos != null) {
					logos.paint(g);
				}
				if (currentDialog != null) {
					currentDialog.paint(g);
				} else if (Game.gameProcess != null) {
					Game.gameProcess.paint(g);
				}
			}

		} else {
			if (landscapeText != null) {
				int w = getWidth();
				int h = getHeight();
				final Font f = Menu.getTextFont();

				g.setClip(0, 0, w, h);
				g.setColor(0x000000);
				g.fillRect(0, 0, w, h);

				// Lines are centred as a block: with h 480 and three lines of height 20, drawing
				// starts at y 210.
				int y = (h - (landscapeText.length * f.getHeight())) / 2;
				for (int i = 0; i < landscapeText.length; ++i) {
					int x = (w - f.getStringWidth(landscapeText[i])) / 2;
					G.drawString(g, x, y, 0, 0, w, h, landscapeText[i], f);
					y += f.getHeight();
				}
			}
		}

		// fpsTime 0 marks the first frame; after that, every ONE_SECOND of totalTime the frame
		// count becomes fps and restarts.
		if (fpsTime != 0) {
			if (totalTime - fpsTime >= ONE_SECOND) {
				fps = framesCount;
				framesCount = 0;
				fpsTime = totalTime;
			}
		} else {
			fpsTime = totalTime;
		}
		++framesCount;

		painted = true;
		// Wakes run(), which waits on this monitor for painted.
		this.notifyAll();
	}

	private void updateTime() {
		// The difference between elapsed time and totalTime: start 1000, totalTime 500, clock 1520
		// gives dt 20.
		int dt = (int) System.currentTimeMillis() - this.startTime - totalTime;
		totalTime += dt;
		if (this.paused) {
			this.pausedTime += dt;
		} else if (Game.currentDialog == null) {
			this.activeTime += dt;
		}
	}

	public void stop() {
		this.isRunning = false;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	public boolean hasMoreGames() {
		return false;
	}

	public boolean finished() {
		return finished;
	}

	/**
	 * Stops the loop and destroys the app only when the platform accepts the request; failures are
	 * only printed.
	 */
	public void openMoreGames(String url) {
		try {
			if (this.midlet.platformRequest(url)) {
				stop();
				this.midlet.destroyApp(true);
			}
		} catch (Exception ex) {
			Debug.print(ex.getMessage());
		}
	}

	private static boolean smsSent = false;

	/**
	 * A true value marks the demo activated, shows dialog 100 and turns demo mode off; false shows
	 * dialog 102 and keeps demo mode. Both are stored through Storage.
	 */
	public static void setSmsSent(boolean sent) {
		demoActivated = sent;
		currentDialog = Dialog.createDialog(demoActivated ? 100 : 102);
		Settings.setDemo(!demoActivated);
		Storage.writeDemo(!demoActivated);
	}

	public boolean isDemoActivated() {
		return demoActivated;
	}

	/**
	 * Acts only while running. A game in play gets its pause handler and the pause menu, so the
	 * player returns to dialog 18; sound stops and settings are saved.
	 */
	public void pause() {
		if (this.isRunning) {
			this.paused = true;
			this.resumed = false;
			this.pausedTime = 0;
			if (Game.gameProcess != null && currentDialog == null) {
				Game.gameProcess.handlePause();
				currentDialog = Dialog.createDialog(18);
				setState(ST_DIALOG);
			}

			if (currentDialog != null) {
				currentDialog.pause();
			}
			SoundManager.stop();
			Settings.save();
		}
	}

	public void resume() {
		// Menu sound restarts only when no game exists and a dialog is open.
		if (this.isRunning && this.paused && !resumed) {
			this.paused = false;
			this.resumed = true;
			if (Game.gameProcess == null && currentDialog != null
					&& SoundManager.getSoundFlag()) {
				SoundManager.play(SND_MENU);
			}
		}
	}

	protected void showNotify() {
		resume();
	}

	protected void hideNotify() {
		pause();
	}

	public int getWidth() {
		return Midlet.width;
	}

	public int getHeight() {
		return Midlet.height;
	}

	/**
	 * Static entry point for dialogs: the click is queued and resolved on the next ST_DIALOG tick.
	 */
	public static void onClick(int screenId, int itemId) {
		Midlet.game.enqueueDialogRequest(screenId, itemId);
	}

	public static boolean hasGameProcess() {
		return Game.gameProcess != null;
	}

}
