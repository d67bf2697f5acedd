/*
 * Test support that runs the game MIDlet inside MicroEmulator's headless launcher and operates it
 * from test code. start launches the emulator on a daemon thread only once per JVM and blocks
 * until the main menu shows. Commands and their listener are reached through reflection on
 * Displayable's non-public methods, and commandAction is called directly; sync then waits for the
 * display's serial queue so the test sees the resulting screen. waitFor polls every 20 ms for up
 * to 60 seconds and underlies the screen, turn and new-game helpers.
 */
package com.welronix.nolimitholdem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless mode, RMS in memory, and drives
 * its screens as a player would: the screen's own commands, list rows and canvas keys.
 */
final class Host {
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Set before the thread starts, and start is synchronized, so concurrent or repeated callers
	 * never launch a second emulator.
	 */
	private static boolean started = false;

	static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						TexasHoldem.class.getName() });
			}
		});
		// A daemon thread lets the JVM exit when the tests finish, even though the emulator never
		// returns.
		host.setDaemon(true);
		host.start();
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return current() instanceof List && "Main Menu".equals(current().getTitle());
			}
		});
	}

	static Displayable current() {
		return TexasHoldem.display == null ? null : TexasHoldem.display.getCurrent();
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60 * 1000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; showing " + current());
			Thread.sleep(20);
		}
	}

	static void waitForScreen(final String title) throws Exception {
		waitFor("screen " + title, new Condition() {
			public boolean holds() {
				// An Alert shown over a screen is not counted as that screen, even if its title
				// matches.
				return current() != null && !(current() instanceof javax.microedition.lcdui.Alert)
						&& title.equals(current().getTitle());
			}
		});
	}

	/** Waits until the host has handled every screen change asked for so far. */
	static void sync() throws Exception {
		// done is locked before the runnable is queued, so its notify cannot happen before wait
		// starts; the 5-second timeout only re-checks the flag.
		final Object done = new Object();
		final boolean[] ran = { false };
		synchronized (done) {
			TexasHoldem.display.callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notify();
					}
				}
			});
			while (!ran[0])
				done.wait(5000);
		}
	}

	static Command command(Displayable d, String label) throws Exception {
		// getCommands is not public on Displayable, so reflection is needed to list a screen's
		// commands.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label))
				return c;
		}
		return null;
	}

	private static CommandListener listener(Displayable d) throws Exception {
		Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
		getListener.setAccessible(true);
		return (CommandListener) getListener.invoke(d);
	}

	/** Presses the current screen's command with this label. */
	static void press(String label) throws Exception {
		Displayable d = current();
		Command c = command(d, label);
		if (c == null)
			throw new AssertionError("no " + label + " command on " + d.getTitle());
		// Calls the listener as the emulator would on a soft-key press, then waits for any screen
		// change to be handled.
		listener(d).commandAction(c, d);
		sync();
	}

	/** Backs out of whatever is showing to the main menu. */
	static void mainMenu() throws Exception {
		// Alerts are waited out. Other screens are left by Back when they have it and Menu
		// otherwise, and press throws if neither exists.
		while (!"Main Menu".equals(current().getTitle())) {
			if (current() instanceof javax.microedition.lcdui.Alert)
				Thread.sleep(50);
			else if (command(current(), "Back") != null)
				press("Back");
			else
				press("Menu");
		}
	}

	static String[] rows() {
		List list = (List) current();
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getString(i);
		return rows;
	}

	/** Selects the first row of the current list that starts with the text. */
	static void choose(String row) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(row)) {
				// Selecting the row first matters because listeners read the selection when
				// SELECT_COMMAND arrives.
				list.setSelectedIndex(i, true);
				listener(list).commandAction(List.SELECT_COMMAND, list);
				sync();
				return;
			}
		}
		throw new AssertionError("no row " + row + " on " + list.getTitle());
	}

	/** A key on the table; game actions are given as Canvas.UP and so on. */
	static void key(int keyCode) {
		GameCanvas canvas = TexasHoldem.canvas;
		// Press and release are both sent on the test thread.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static void gameKey(int gameAction) {
		key(TexasHoldem.canvas.getKeyCode(gameAction));
	}

	static Object field(Object owner, Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static boolean humansTurn() throws Exception {
		GameController game = GameController.INSTANCE;
		return current() == TexasHoldem.canvas && game.players != null
				&& game.canActNow(game.humanPlayer) && command(TexasHoldem.canvas, "Actions") != null;
	}

	/** Waits for the player's turn, answering Continue when a hand ends. */
	static void waitForTurn() throws Exception {
		waitFor("the player's turn", new Condition() {
			public boolean holds() throws Exception {
				// Pressing Continue inside the condition keeps dealing new hands until the human
				// may act.
				if (command(TexasHoldem.canvas, "Continue") != null)
					press("Continue");
				return humansTurn();
			}
		});
	}

	/** From the main menu, at the fastest speed, starts a new game up to the player's turn. */
	static void newGame() throws Exception {
		// Speed 0 is also the case in which startScroll gives the card row a fixed speed.
		GameController.setGameSpeed(0);
		choose("New Game");
		waitFor("the table or its confirmation", new Condition() {
			public boolean holds() {
				return current() == TexasHoldem.canvas || "New Game".equals(current().getTitle());
			}
		});
		// A confirmation screen titled New Game appears instead of the table when it must be
		// accepted with OK.
		if (current() != TexasHoldem.canvas)
			press("OK");
		waitForTurn();
	}

	/** Opens the Actions menu and picks the entry, counted from the top. */
	static void act(int entry) throws Exception {
		// after a popup is cancelled the soft key that opens the menu reads Select
		press(command(current(), "Actions") != null ? "Actions" : "Select");
		// Four UP presses are relied on to reach the top entry, and the DOWN presses then count
		// from there.
		for (int i = 0; i < 4; i++)
			gameKey(Canvas.UP);
		for (int i = 0; i < entry; i++)
			gameKey(Canvas.DOWN);
		press("Select");
	}
}
