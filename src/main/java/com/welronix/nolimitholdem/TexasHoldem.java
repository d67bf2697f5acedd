/*
 * Starts the app through timed startup stages, then switches the Display between the game canvas
 * and the menu, settings and notice screens built by Commands. startApp shows the first stage's
 * canvas only once. Each run call performs one stage: at stage 2 it loads settings and the saved
 * game. It then waits out that stage's minimum time, and either opens the main menu or shows the
 * next stage's canvas and starts a new thread to run again. Some settings screens first show a
 * one-time notice, tracked by a saved boolean setting.
 */
package com.welronix.nolimitholdem;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. run() performs one startup stage per call and starts a fresh thread for
 * the next stage until GameController.nextStartupStage() returns 3.
 */
public class TexasHoldem extends MIDlet implements Runnable {

	public static GameCanvas canvas;
	/**
	 * Set during stage 2 to the shared GameController instance once its saved state is loaded.
	 */
	private static GameController activeGame = null;
	public static TexasHoldem instance = null;
	// minimum duration of each startup stage, in milliseconds
	private static long[] stageDelays = new long[] {
		1 * 1000,
		1 * 1000,
		4 * 1000
	};
	public static Display display = null;

	public TexasHoldem() {
		instance = this;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() {
		// MIDP may call startApp again after a pause; the null check keeps the startup canvas from
		// being recreated on resume.
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(new GameCanvas(GameController.nextStartupStage()));
		}
	}

	public void run() {
		try {
			long startTime = System.currentTimeMillis();
			// Stage 2 builds the game canvas in mode 3 and stores it in the static canvas field
			// that the other screens return to.
			if (GameController.startupStage == 2) {
				// game canvas initializing: load game data
				GameController.loadSettings();
				activeGame = GameController.INSTANCE;
				activeGame.loadGameState();
				canvas = new GameCanvas((byte) 3);
			}
			// The remaining wait is the stage minimum minus the time already spent. For example,
			// stage 2 with 4000 ms and a 1500 ms load sleeps 2500 ms. A load longer than the
			// minimum gives delay <= 0, so there is no sleep. startupStage must be 0-2 here.
			long delay = stageDelays[GameController.startupStage] - (System.currentTimeMillis() - startTime);
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (Exception ex) {
					// ignore
				}
			}
			byte mode = GameController.nextStartupStage();
			// Mode 3 ends startup; any other mode gets its own canvas and a new thread that
			// repeats run for that stage.
			if (mode == 3) {
				showHomeScreen();
			} else {
				display.setCurrent(new GameCanvas(mode));
				(new Thread(this)).start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void showHomeScreen() {
		showMainMenu(true);
	}

	public static final void showMainMenu(boolean show) {
		Commands cmd = new Commands((byte) 6);
		cmd.populate(null, 0, 0, 0);
		display.setCurrent(cmd.screen);
	}

	public static void confirmNewGame(boolean newGame) {
		// A confirmation is asked first only for a new game requested from a List screen while a
		// hand is still in progress, and that notice returns to the game canvas; otherwise the
		// hand starts at once and the canvas is shown only if startHand returns true.
		if (newGame && !GameController.INSTANCE.handOver && display.getCurrent() instanceof List) {
			Commands cmd = new Commands((byte) 16);
			cmd.note = "Starting a new game will erase the current game in progress.";
			cmd.returnTo = canvas;
			cmd.populate(null, 0, 0, 0);
			cmd.screen.setTitle("New Game");
			display.setCurrent(cmd.screen);
		} else {
			if (canvas.startHand(newGame)) {
				display.setCurrent(canvas);
			} else {
				cancelNewGame();
			}
		}
	}

	public static void cancelNewGame() {
	}

	public static final void showPlayerEditor(final PlayerRecord player) {
		Commands cmd = new Commands((byte) 12);
		cmd.populate(player, 0, 0, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showPlayerSettings(int selectedRow) {
		Commands cmd = new Commands((byte) 5);
		cmd.populate(null, selectedRow, 0, 0);
		// The flag is saved before the notice is shown, so it appears only the first time; it then
		// leads on to the settings screen.
		if (!GameController.getBooleanSetting("otherPlayersDisplayed")) {
			GameController.setBooleanSetting("otherPlayersDisplayed", true);
			GameController.saveSettings();
			Commands notice = new Commands((byte) 16);
			notice.note = "Some player changes will not take effect until you start a new game.";
			notice.returnTo = cmd.screen;
			notice.populate(null, 0, 0, 0);
			display.setCurrent(notice.screen);
		} else {
			display.setCurrent(cmd.screen);
		}
	}

	public static final void showBlindsSchedule() {
		Commands cmd = new Commands((byte) 1);
		cmd.populate(null, 0, 0, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showBlindsSummary() {
		Commands cmd = new Commands((byte) 15);
		cmd.populate(null, 0, 0, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showBlindsSettings(int blindsType, int blindsLimit) {
		Commands cmd = new Commands((byte) 2);
		cmd.populate(null, 0, blindsType, blindsLimit);
		// Fixed blinds skip the notice; other blind types show it once, as player settings do.
		if (blindsType != GameController.BLIND_FIXED && !GameController.getBooleanSetting("startingBlindsDisplayed")) {
			GameController.setBooleanSetting("startingBlindsDisplayed", true);
			GameController.saveSettings();
			Commands notice = new Commands((byte) 16);
			notice.returnTo = cmd.screen;
			notice.note = "Starting blinds will not take effect until you start a new game.";
			notice.populate(null, 0, 0, 0);
			display.setCurrent(notice.screen);
		} else {
			display.setCurrent(cmd.screen);
		}
	}

	public static final void showTimeLimits() {
		Commands cmd = new Commands((byte) 3);
		cmd.populate(null, 0, 1, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showRoundLimits() {
		Commands cmd = new Commands((byte) 4);
		cmd.populate(null, 0, 2, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showGameSettings() {
		Commands cmd = new Commands((byte) 13);
		cmd.populate(null, 0, 0, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showStatistics() {
		Commands cmd = new Commands((byte) 14);
		cmd.populate(null, 0, 0, 0);
		display.setCurrent(cmd.screen);
	}

	public static final void showInstructions() {
		display.setCurrent(new InstructionsForm(1));
	}

	public static final void showAbout() {
		display.setCurrent((new Commands((byte) 11)).screen);
	}

	public static final void showError(String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.ERROR);
		// The alert closes itself after three seconds.
		alert.setTimeout(3 * 1000);
		display.setCurrent(alert);
	}
}
