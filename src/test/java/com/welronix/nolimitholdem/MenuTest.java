/*
 * End-to-end tests of the main menu screens, run through Host against the running MIDlet. Each
 * test starts and ends at the main menu, acts only through commands and list rows, and then checks
 * both the screen text and what GameController loads back from storage. Storage is the in-memory
 * record store of the one emulator per JVM, so saved changes carry over from one test to the next.
 */
package com.welronix.nolimitholdem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void atMainMenu() throws Exception {
		Host.start();
		Host.mainMenu();
	}

	@After
	public void backToMainMenu() throws Exception {
		Host.mainMenu();
	}

	private static Form form() {
		return (Form) Host.current();
	}

	private static String text() {
		return ((StringItem) form().get(0)).getText();
	}

	/**
	 * Checks the shown Alert's message, then waits for the alert to close before the test
	 * continues.
	 */
	private static void expectError(String message) throws Exception {
		assertTrue(Host.current() instanceof Alert);
		assertEquals(message, ((Alert) Host.current()).getString());
		Host.waitFor("the alert to close", new Host.Condition() {
			public boolean holds() {
				return !(Host.current() instanceof Alert);
			}
		});
	}

	@Test
	public void playerEditorSavesNameAndMoneyResetsAndRefusesBadEntries() throws Exception {
		// The player's row is found by the saved name followed by " - ", because the money amount
		// follows it.
		Host.choose(GameController.loadHumanPlayer().name + " - ");
		assertEquals("Current Player", Host.current().getTitle());
		TextField name = (TextField) form().get(0), money = (TextField) form().get(1);
		name.setString("  ");
		Host.press("Back");
		expectError("The player must have a name.");
		name.setString("Ann");
		money.setString("");
		Host.press("Back");
		expectError("Invalid money number.");
		// Neither refused entry was saved, so the stored name is still Player.
		assertEquals("Player", GameController.loadHumanPlayer().name);

		money.setString("2500");
		Host.press("Back");
		assertEquals("Ann - $2500", Host.rows()[1]);
		PlayerRecord human = GameController.loadHumanPlayer();
		assertEquals(2500, human.buyIn);

		// Reset puts the stack back to the buy-in
		human.stack = 40;
		GameController.savePlayer(human);
		// Opening Statistics and backing out returns to the main menu, whose player row is then
		// expected to read $40.
		Host.choose("Statistics");
		Host.press("Back");
		Host.choose("Ann - $40");
		Host.press("Reset");
		assertEquals("2500", ((TextField) form().get(1)).getString());
		assertEquals(2500, GameController.loadHumanPlayer().stack);
	}

	private static String[] names(Vector players) {
		String[] names = new String[players.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((PlayerRecord) players.elementAt(i)).name;
		return names;
	}

	/**
	 * Fills only the name field; the new player gets the defaults the list then shows, such as
	 * $1000.
	 */
	private static void addPlayer(String name) throws Exception {
		Host.press("Add");
		assertEquals("New Player", Host.current().getTitle());
		((TextField) form().get(0)).setString(name);
		Host.press("OK");
	}

	@Test
	public void otherPlayersAddEditMoveDeleteResetAndAtMost22() throws Exception {
		Host.choose("Other Players");
		// the one-time notice comes first
		assertTrue(text().startsWith("Note: Some player changes"));
		Host.press("OK");
		assertEquals("Other Players", Host.current().getTitle());
		assertArrayEquals(new String[] { "Slick - $1000", "Rick - $1000", "Tex - $1000",
				"Slim - $1000", "Alex - $1000" }, Host.rows());

		addPlayer("Zed");
		assertEquals("Zed - $1000", Host.rows()[5]);
		Host.choose("Zed");
		((ChoiceGroup) form().get(2)).setSelectedIndex(4, true);
		Host.press("Back");
		PlayerRecord zed = (PlayerRecord) GameController.loadComputerPlayers().elementAt(5);
		assertEquals(1, zed.skill);

		Host.choose("Zed");
		Host.press("Move Up");
		assertArrayEquals(new String[] { "Slick", "Rick", "Tex", "Slim", "Zed", "Alex" },
				names(GameController.loadComputerPlayers()));
		Host.choose("Zed");
		Host.press("Move Down");
		assertEquals("Zed - $1000", Host.rows()[5]);
		Host.choose("Zed");
		Host.press("Delete");
		assertEquals(5, Host.rows().length);

		Vector players = GameController.loadComputerPlayers();
		((PlayerRecord) players.elementAt(0)).stack = 10;
		GameController.savePlayers(players);
		Host.mainMenu();
		Host.choose("Other Players");
		assertEquals("Slick - $10", Host.rows()[0]);
		Host.press("Reset All");
		assertEquals("Slick - $1000", Host.rows()[0]);

		// Five default players plus P5 to P21 make 22, the stated limit.
		for (int i = 5; i < 22; i++)
			addPlayer("P" + i);
		assertEquals(22, Host.rows().length);
		Host.press("Add");
		expectError("You can not have more than 22 computer players.");
		assertEquals(22, GameController.loadComputerPlayers().size());
	}

	@Test
	public void blindsScheduleAndStartingBlindAreSavedAndShown() throws Exception {
		// the timer schedule is the default, so its summary shows first
		Host.choose("Blinds - $5-10");
		assertEquals("Increase every 2 minutes, starting at $5-10", text());
		Host.press("Edit");
		Host.choose("Stay the Same");
		assertEquals("Blind Amounts", Host.current().getTitle());
		Host.choose("$25-50");
		assertEquals("Blinds - $25-50", Host.rows()[3]);
		assertEquals(GameController.BLIND_FIXED, GameController.getBlindsType());

		Host.choose("Blinds");
		Host.choose("Increase on a Timer");
		Host.choose("5 minutes");
		// Choosing a timer interval shows a note first, then the Starting Blinds list.
		assertTrue(text().startsWith("Note: Starting blinds"));
		Host.press("OK");
		assertEquals("Starting Blinds", Host.current().getTitle());
		Host.choose("$50-100");
		Host.choose("Blinds");
		assertEquals("Increase every 5 minutes, starting at $50-100", text());

		Host.press("Edit");
		Host.choose("Increase by Rounds");
		Host.choose("3");
		Host.choose("$10-20");
		Host.choose("Blinds");
		assertEquals("Increase every 3 rounds, starting at $10-20", text());
		assertEquals(3, GameController.getBlindIncreaseRounds());
		assertEquals(10, GameController.getStartingSmallBlind());
	}

	@Test
	public void gameSettingsAreSavedAndShownAgain() throws Exception {
		Host.choose("Game Settings");
		// speed, then sound, auto-popup, full table, pause, restricted raising, go fast
		assertEquals(7, form().size());
		assertEquals(2, ((ChoiceGroup) form().get(0)).getSelectedIndex());
		boolean[] before = new boolean[6];
		for (int i = 1; i < 7; i++) {
			ChoiceGroup group = (ChoiceGroup) form().get(i);
			// Each yes/no group is flipped from its current choice, so the test works whatever
			// earlier runs saved.
			before[i - 1] = group.getSelectedIndex() == 0;
			group.setSelectedIndex(before[i - 1] ? 1 : 0, true);
		}
		((ChoiceGroup) form().get(0)).setSelectedIndex(3, true);
		Host.press("Back");
		// The test expects speed choice index 3 to be stored as game speed 10.
		assertEquals(10, GameController.getGameSpeed());
		assertEquals(!before[0], GameController.getBooleanSetting("soundOn"));
		// The third yes/no group is expected to control playerRespawn.
		assertEquals(!before[2], GameController.getBooleanSetting("playerRespawn"));
		assertEquals(!before[5], GameController.getBooleanSetting("fastAfterHumanFold"));

		Host.choose("Game Settings");
		assertEquals(3, ((ChoiceGroup) form().get(0)).getSelectedIndex());
		for (int i = 1; i < 7; i++)
			assertEquals(before[i - 1] ? 1 : 0, ((ChoiceGroup) form().get(i)).getSelectedIndex());
	}

	@Test
	public void statisticsShowThePlayersFiguresAndResetClearsThem() throws Exception {
		PlayerRecord human = GameController.loadHumanPlayer();
		human.actions = 9;
		human.handsWon = 4;
		human.folds = 3;
		human.overBets = 2;
		GameController.savePlayer(human);
		Host.choose("Statistics");
		// The figures come from actions, handsWon, folds and overBets, in that order.
		assertEquals("Statistics for " + human.name + ":\nHands: 9\nWins: 4\nFolds: 3\nRaises: 2",
				text());
		Host.press("Reset");
		assertEquals("Statistics for " + human.name + ":\nHands: 0\nWins: 0\nFolds: 0\nRaises: 0",
				text());
		assertEquals(0, GameController.loadHumanPlayer().handsWon);
	}

	@Test
	public void instructionsPageThroughAndAboutOpens() throws Exception {
		Host.choose("Instructions");
		// Five Next presses reach the last page, which offers no Next.
		for (int page = 1; page < 6; page++) {
			assertTrue(Host.current() instanceof InstructionsForm);
			Host.press("Next");
		}
		assertEquals(null, Host.command(Host.current(), "Next"));
		assertTrue(text().startsWith("For any issues"));
		Host.press("Back");
		assertTrue(text().startsWith("The 'Game Settings' option"));
		Host.press("Next");
		Host.press("Done");
		assertEquals("Main Menu", Host.current().getTitle());

		Host.choose("About");
		assertEquals("About", Host.current().getTitle());
		// About shows its text as the first item of a form.
		assertEquals("Aces Texas Hold'em - No Limit\n", text());
	}
}
