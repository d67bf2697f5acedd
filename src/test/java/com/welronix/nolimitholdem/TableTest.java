/*
 * Plays whole games through the Host harness: each test starts at the main menu, acts through
 * commands and key presses, and looks into GameController.INSTANCE and GameCanvas through
 * Host.field and reflection. The controller is one singleton that keeps its state from test to
 * test, so tests that change settings put them back and every test ends at the main menu. The game
 * loop runs on its own, so tests wait with Host.waitFor and waitForTurn, or hold the canvas lock
 * while they arrange a turn. allInOn sets up the deck and stacks so that a showdown's result is
 * known in advance.
 */
package com.welronix.nolimitholdem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TableTest {
	/**
	 * The same controller carries over between tests, so fields set here can affect later tests.
	 */
	private final GameController game = GameController.INSTANCE;

	@Before
	public void atMainMenu() throws Exception {
		Host.start();
		Host.mainMenu();
		// amateurs never go all in before the flop, so a game's first turn offers every action
		java.util.Vector computers = GameController.loadComputerPlayers();
		for (int i = 0; i < computers.size(); i++)
			((PlayerRecord) computers.elementAt(i)).skill = 5;
		// The skills are written back with savePlayers, so the games these tests start pick up the
		// changed players.
		GameController.savePlayers(computers);
	}

	@After
	public void backToMainMenu() throws Exception {
		Host.mainMenu();
	}

	private PlayerRecord seat(int i) {
		// Seat 0 is the human player, as the restore test checks.
		return (PlayerRecord) game.players.elementAt(i);
	}

	/**
	 * Opens Statistics, reads the first form item's text and goes back. Each figure must appear
	 * after the text's first character, since indexOf must be greater than 0.
	 */
	private void assertStatisticsShow(String... figures) throws Exception {
		Host.mainMenu();
		Host.choose("Statistics");
		String text = ((StringItem) ((Form) Host.current()).get(0)).getText();
		Host.press("Back");
		for (int i = 0; i < figures.length; i++)
			assertTrue(text, text.indexOf(figures[i]) > 0);
	}

	/** Each seat's name, stack and cards. */
	private String seats() {
		StringBuffer seats = new StringBuffer();
		for (int i = 0; i < game.players.size(); i++)
			seats.append(seat(i).name + seat(i).stack + seat(i).holeCards + ";");
		return seats.toString();
	}

	private int entryLabelled(String label) {
		// Returns the index of the first action label starting with the prefix, or -1 if there is
		// none; Host.act takes this index.
		String[] labels = game.toLabels(game.getAllowedActions(game.humanPlayer));
		for (int i = 0; i < labels.length; i++)
			if (labels[i].startsWith(label))
				return i;
		return -1;
	}

	@Test
	public void newGameDealsPostsBlindsAndComputersActUntilPlayersTurn() throws Exception {
		Host.newGame();
		assertSame(TexasHoldem.canvas, Host.current());
		assertNotNull(Host.command(TexasHoldem.canvas, "Actions"));
		int bets = 0;
		for (int i = 0; i < game.players.size(); i++) {
			assertEquals(2, seat(i).holeCards.size());
			// Whatever left a stack since the buy-in is counted, including the chips of a blind
			// who later folded.
			bets += seat(i).buyIn - seat(i).stack;
		}
		// small and large blind at least, and every chip bet, a folded blind's too, is in the pot
		assertTrue(bets >= 3 * game.blind);
		assertEquals(bets, game.pot.getTotalChips());

		// the table's Pot figure draws the chips in the pot
		UiElement[] sprites = (UiElement[]) Host.field(null, GameCanvas.class, "sprites");
		UiElement potText = null;
		for (int i = 0; potText == null; i++)
			if (sprites[i] != null && sprites[i].pot != null)
				potText = sprites[i];
		// The sprite's painting is compared pixel by pixel with a plain drawString of the expected
		// amount in the sprite's own font, position and anchor.
		Image drawn = Image.createImage(128, 128), expected = Image.createImage(128, 128);
		potText.paint(drawn.getGraphics(), (byte) 0);
		Graphics g = expected.getGraphics();
		g.setFont((javax.microedition.lcdui.Font) Host.field(potText, UiElement.class, "font"));
		g.drawString(GameController.formatMoney(bets), potText.x, potText.y, potText.anchor);
		int[] a = new int[128 * 128], b = new int[128 * 128];
		drawn.getRGB(a, 0, 128, 0, 0, 128, 128);
		expected.getRGB(b, 0, 128, 0, 0, 128, 128);
		assertArrayEquals(b, a);
	}

	@Test
	public void playerRaisesCallsOrChecksGoesAllInAndFolds() throws Exception {
		Host.newGame();
		PlayerRecord human = game.humanPlayer;
		OptionList raiseBox = (OptionList) Host.field(null, GameCanvas.class, "raiseDialog");

		// Raise (or Bet): digits typed, one cleared, an amount under the minimum raised to it
		int raise = game.getAllowedActions(human)[2];
		int roundBet = human.roundBet;
		// The box value counts past the current stake, so the smallest value it accepts is the
		// player's round bet plus the raise, minus the stake.
		int minimum = roundBet + raise - game.pot.getTotalStake();
		Host.act(2);
		assertTrue(raiseBox.visible);
		// Each digit key appends to the value, so 1 then 2 gives 12.
		Host.key(Canvas.KEY_NUM1);
		Host.key(Canvas.KEY_NUM2);
		assertEquals(12, raiseBox.currentValue);
		// the amount is drawn in the value box's font, whichever font was set before
		int[][] drawn = new int[2][128 * 128];
		// Painting starts from two different fonts; matching pixels show the box sets its own
		// font.
		Font[] before = { Font.getDefaultFont(),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
		for (int i = 0; i < 2; i++) {
			Image image = Image.createImage(128, 128);
			Graphics g = image.getGraphics();
			g.setFont(before[i]);
			raiseBox.paint(g, raiseBox.layer);
			image.getRGB(drawn[i], 0, 128, 0, 0, 128, 128);
		}
		assertArrayEquals(drawn[0], drawn[1]);
		// This key takes the value from 12 back to 1 by dropping the last digit.
		Host.key(-8);
		assertEquals(1, raiseBox.currentValue);
		// The first OK raises the too-small 1 to the minimum and keeps the box open; the second OK
		// places the bet.
		Host.press("OK");
		assertEquals(minimum, raiseBox.currentValue);
		assertTrue(raiseBox.visible);
		Host.press("OK");
		assertFalse(raiseBox.visible);
		assertEquals(roundBet + raise, human.roundBet);
		assertEquals(human.roundBet, game.pot.getTotalStake());

		// Call or Check, whichever the next game's first turn offers
		Host.mainMenu();
		Host.newGame();
		human = game.humanPlayer;
		// Nothing owed gives the label "Check"; otherwise the label shows the amount to call.
		int owed = game.pot.getTotalStake() - human.roundBet;
		int stack = human.stack;
		assertEquals(owed == 0 ? "Check" : "Call (" + GameController.formatMoney(owed) + ")",
				game.toLabels(game.getAllowedActions(human))[1]);
		Host.act(1);
		assertEquals(stack - owed, human.stack);
		assertEquals(game.pot.getTotalStake(), human.roundBet);

		// All In asks first: No leaves the turn, Yes bets the whole stack
		Host.mainMenu();
		Host.newGame();
		human = game.humanPlayer;
		OptionList confirm = (OptionList) Host.field(null, GameCanvas.class, "allInDialog");
		Host.act(entryLabelled("All In"));
		assertTrue(confirm.visible);
		// DOWN moves the confirmation to its second option before Select.
		Host.gameKey(Canvas.DOWN);
		Host.press("Select");
		assertTrue(game.canActNow(human));
		Host.act(entryLabelled("All In"));
		Host.press("Select");
		assertTrue(human.allIn);
		assertEquals(0, human.stack);

		// Fold, in a new game, counts in Statistics
		Host.mainMenu();
		Host.newGame();
		// The expected count is taken before the fold, because the fold adds one.
		String folds = "Folds: " + (game.humanPlayer.folds + 1);
		Host.act(0);
		assertFalse(game.humanPlayer.inHand);
		// the next hand deals in every seat with chips, the last large blind too
		Host.waitForTurn();
		for (int i = 0; i < game.players.size(); i++)
			if (seat(i).stack > 0)
				assertEquals(seats(), 2, seat(i).holeCards.size());
		assertStatisticsShow(folds);
	}

	@Test
	public void menuSavesContinueResumesAndNewGameAsksFirst() throws Exception {
		Host.newGame();
		// The hole cards are kept as text to check that Continue brings back the same hand.
		String cards = game.humanPlayer.holeCards.toString();
		Host.press("Menu");
		Host.waitForScreen("Main Menu");
		assertEquals("Continue", Host.rows()[0]);
		// Menu saves the game, so a saved record exists and the menu's first row becomes Continue.
		assertNotNull(GameController.readSavedGame());

		Host.choose("Continue");
		Host.waitForTurn();
		assertEquals(cards, game.humanPlayer.holeCards.toString());

		Host.press("Menu");
		Host.waitForScreen("Main Menu");
		Host.choose("New Game");
		// With a saved game, New Game first shows a confirmation screen. Back returns to the menu
		// and keeps the save, and OK starts the new game.
		assertEquals("New Game", Host.current().getTitle());
		Host.press("Back");
		assertEquals("Continue", Host.rows()[0]);
		Host.choose("New Game");
		Host.press("OK");
		Host.waitForTurn();
	}

	@Test
	public void savedGameIsRestoredByLoadGameState() throws Exception {
		Host.newGame();
		Host.press("Menu");
		Host.waitForScreen("Main Menu");
		String saved = seats();
		int pot = game.pot.getTotalChips();

		// what the next start finds: no players in memory, then the saved record
		game.players = null;
		game.humanPlayer = null;
		game.pot.reset();
		game.loadGameState();
		assertEquals(saved, seats());
		assertEquals(pot, game.pot.getTotalChips());
		// The restored human must be the very record in seat 0, not a separate copy.
		assertSame(seat(0), game.humanPlayer);

		// Continuing puts the game back in play so backToMainMenu leaves it as the other tests do.
		Host.choose("Continue");
		Host.waitForTurn();
	}

	@Test
	public void showdownPaysTheBestHandEliminatesTheBustedAndLastPlayerWinsItAll() throws Exception {
		Host.newGame();
		// The expected statistics are built before the hand so they include this one win and no
		// new fold.
		String wins = "Wins: " + (game.humanPlayer.handsWon + 1);
		String folds = "Folds: " + game.humanPlayer.folds;
		// the player's ace and king of the board's suit make a royal flush
		allInOn(new int[][] { { 12, 3 }, { 11, 3 }, { 10, 3 }, { 2, 1 }, { 3, 2 } });
		seat(0).holeCards.removeAllElements();
		seat(0).addCard(new Card(1, 3));
		seat(0).addCard(new Card(13, 3));
		int pot = game.pot.getTotalChips();
		int stack = game.humanPlayer.stack;
		Host.act(1);
		// Each pause for Continue is pressed through until the message shows that only the player
		// is left.
		Host.waitFor("the winner", new Host.Condition() {
			public boolean holds() throws Exception {
				if (Host.command(TexasHoldem.canvas, "Continue") != null)
					Host.press("Continue");
				UiElement message = (UiElement) Host.field(null, GameCanvas.class, "messageBox");
				return message.text.equals("Player wins it all!!!");
			}
		});
		// The all-in computer players lost to the royal flush with no chips left and are removed.
		assertEquals(1, game.players.size());
		// the call went into the pot, and the whole pot came back
		assertEquals(stack + pot, game.humanPlayer.stack);
		assertEquals("a Royal Flush", game.humanPlayer.describeHand(true));

		// a key deals a fresh game, whose stacks survive Menu and Continue
		Host.gameKey(Canvas.FIRE);
		Host.waitForTurn();
		Host.press("Menu");
		Host.waitForScreen("Main Menu");
		Host.choose("Continue");
		Host.waitForTurn();
		for (int i = 0; i < game.players.size(); i++)
			assertTrue(seats(), seat(i).stack > 0);
		assertStatisticsShow(wins, folds);
	}

	/**
	 * Fixes the board by leaving only its five cards in the deck. Seat i holds a pair of 4 + i,
	 * and every computer player is all in with nothing left behind.
	 */
	private void allInOn(int[][] board) {
		// Every card except the five given is taken out of the deck, so the deck can only deal
		// those five to the board. Hole cards were dealt earlier, so they are replaced by hand
		// below.
		Card.shuffleDeck();
		for (int rank = 1; rank <= 13; rank++)
			for (int suit = 1; suit <= 4; suit++)
				if (!isBoard(board, rank, suit))
					Card.removeCard(new Card(rank, suit));
		for (int i = 0; i < game.players.size(); i++) {
			PlayerRecord p = seat(i);
			p.holeCards.removeAllElements();
			// Seat i gets rank 4 + i in suits 4 and 1; seat 0, for example, holds two 4s.
			p.addCard(new Card(4 + i, 4));
			p.addCard(new Card(4 + i, 1));
			// Every seat except the player's has nothing left to bet, so the player's call settles
			// the hand.
			if (i > 0) {
				p.stack = 0;
				p.allIn = true;
			}
		}
	}

	private int phase() throws Exception {
		// phase is private, so it is read through Host.field.
		return ((Integer) Host.field(game, GameController.class, "phase")).intValue();
	}

	@Test
	public void showdownResumedFromTheSaveSharesATieEvenly() throws Exception {
		Host.newGame();
		// The setting is saved here and put back at the end. While it is on, each winner's share
		// waits for Continue.
		boolean pauseForWin = GameController.getBooleanSetting("pauseForWin");
		GameController.setBooleanSetting("pauseForWin", true);
		// everyone in the hand plays the board's royal flush
		allInOn(new int[][] { { 1, 3 }, { 13, 3 }, { 12, 3 }, { 11, 3 }, { 10, 3 } });
		Host.act(1);
		final Vector winners = (Vector) Host.field(game, GameController.class, "winners");
		Host.waitFor("two hands shown", new Host.Condition() {
			public boolean holds() throws Exception {
				// Once phase 9 is reached the action delay is shortened, so the showdown reaches
				// the point where at least two winners are known.
				if (phase() == 9)
					game.actionDelay = 10;
				return phase() == 9 && winners.size() >= 2;
			}
		});
		// Menu saves the showdown; the next start loads it, and Continue goes on with it
		Host.press("Menu");
		Host.waitForScreen("Main Menu");
		// Menu pressed during the showdown saves it with its phase.
		assertEquals(9, phase());
		game.players = null;
		game.loadGameState();
		int[] stacks = new int[game.players.size()];
		for (int i = 0; i < stacks.length; i++)
			stacks[i] = seat(i).inHand ? seat(i).stack : -1;
		Host.choose("Continue");
		Host.waitFor("every share paid", new Host.Condition() {
			public boolean holds() throws Exception {
				// Each Continue pays out one waiting winner; the loop stops once Continue shows
				// with no winners left.
				if (Host.command(TexasHoldem.canvas, "Continue") == null)
					return false;
				if (winners.isEmpty())
					return true;
				Host.press("Continue");
				return false;
			}
		});
		GameController.setBooleanSetting("pauseForWin", pauseForWin);
		int least = Integer.MAX_VALUE, most = 0;
		for (int i = 0; i < stacks.length; i++) {
			// Only seats in the hand that gained are counted; gain is the stack now minus the
			// stack before payout.
			if (stacks[i] >= 0 && seat(i).stack > stacks[i]) {
				least = Math.min(least, seat(i).stack - stacks[i]);
				most = Math.max(most, seat(i).stack - stacks[i]);
			}
		}
		// each seat with chips in the pot takes one share
		assertTrue(seats(), most > 0 && most - least <= 1);
	}

	@Test
	public void potWonWithoutShowdownCountsAsAWinNotAFold() throws Exception {
		Host.newGame();
		String wins = "Wins: " + (game.humanPlayer.handsWon + 1);
		String folds = "Folds: " + game.humanPlayer.folds;
		int stack = game.humanPlayer.stack, pot = game.pot.getTotalChips();
		GameCanvas canvas = TexasHoldem.canvas;
		// the game loop waits while the player calls and everyone else then folds
		synchronized (canvas) {
			canvas.commandAction(Host.command(canvas, "Actions"), canvas);
			canvas.commandAction(Host.command(canvas, "Select"), canvas);
			for (int i = 1; i < game.players.size(); i++)
				seat(i).inHand = false;
		}
		Host.waitFor("the Continue after the pot", new Host.Condition() {
			public boolean holds() throws Exception {
				return Host.command(TexasHoldem.canvas, "Continue") != null;
			}
		});
		// With no one left the player takes the whole pot, and the statistics count a win but no
		// fold.
		assertEquals(stack + pot, game.humanPlayer.stack);
		assertStatisticsShow(wins, folds);
	}

	@Test
	public void allowedActionsFollowRestrictedRaisingAndAllInCaps() throws Exception {
		Host.newGame();
		PlayerRecord human = game.humanPlayer;
		int owed = game.pot.getTotalStake() - human.roundBet;
		// The negative codes and 0 come back unchanged. The whole stack is code 4. The amount owed
		// is code 2. Owed plus two blinds is code 3, or code 1 when nothing is owed.
		assertEquals(-2, game.classifyAction(human, -2));
		assertEquals(-1, game.classifyAction(human, -1));
		assertEquals(0, game.classifyAction(human, 0));
		assertEquals(4, game.classifyAction(human, human.stack));
		if (owed > 0)
			assertEquals(2, game.classifyAction(human, owed));
		assertEquals(owed > 0 ? 3 : 1, game.classifyAction(human, owed + 2 * game.blind));

		// the minimum raise is the large blind, or the last over-bet with restricted raising
		game.pot.overBet = 10 * game.blind;
		assertEquals(owed + 10 * game.blind, game.getAllowedActions(human)[2]);
		GameController.setBooleanSetting("restrictedRaising", false);
		assertEquals(owed + 2 * game.blind, game.getAllowedActions(human)[2]);
		GameController.setBooleanSetting("restrictedRaising", true);
		game.pot.overBet = 0;

		// no amount goes past what an opponent can still match, and that amount is all in
		int cap = 0;
		for (int i = 1; i < game.players.size(); i++) {
			seat(i).stack = 30;
			if (seat(i).inHand)
				cap = Math.max(cap, 30 + seat(i).roundBet - human.roundBet);
		}
		int[] allowed = game.getAllowedActions(human);
		assertEquals(4, allowed.length);
		assertEquals(cap, allowed[3]);
		assertEquals(4, game.classifyAction(human, cap));
		assertTrue(human.stack > cap);
	}

	private void set(String name, Object value) throws Exception {
		// Writes a private GameController field by reflection.
		java.lang.reflect.Field f = GameController.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	private boolean call(String method) throws Exception {
		java.lang.reflect.Method m = GameController.class.getDeclaredMethod(method);
		m.setAccessible(true);
		// True only when the method returns Boolean.TRUE; any other result, including null, counts
		// as false.
		return Boolean.TRUE.equals(m.invoke(game));
	}

	private int raisedFrom(int blind, int previous) throws Exception {
		// The blind and the previous blind are set, then raiseBlinds runs, and the new blind is
		// returned.
		game.blind = blind;
		set("previousBlind", new Integer(previous));
		call("raiseBlinds");
		return game.blind;
	}

	@Test
	public void blindsRiseOnTheirScheduleThroughTheLevelTable() throws Exception {
		Host.newGame();
		game.blindsType = GameController.BLIND_TIME;
		set("blindTimeoutMs", new Integer(60 * 1000));
		set("blindTimerStart", new Long(System.currentTimeMillis()));
		assertFalse(call("blindTimeExpired"));
		set("blindTimerStart", new Long(System.currentTimeMillis() - 60 * 1000));
		assertTrue(call("blindTimeExpired"));
		// a rise restarts the timer
		assertEquals(10, raisedFrom(5, 5));
		assertFalse(call("blindTimeExpired"));

		// by rounds the count drops once per orbit of the button, never on the first hand
		game.blindsType = GameController.BLIND_ROUNDS;
		set("blindRounds", new Short((short) 2));
		set("justStarted", Boolean.FALSE);
		// While first-to-act is the dealer, each check counts a round: with 2 rounds the first
		// check returns false and the second true. With first-to-act moved off the dealer, a
		// single round does not expire.
		int dealer = ((Integer) Host.field(game, GameController.class, "dealerIndex")).intValue();
		set("firstToActIndex", new Integer(dealer));
		assertFalse(call("blindTimeExpired"));
		assertTrue(call("blindTimeExpired"));
		set("firstToActIndex", new Integer(dealer + 1));
		set("blindRounds", new Short((short) 1));
		assertFalse(call("blindTimeExpired"));

		// the level table, then doubling past its end or off it
		assertEquals(1500, raisedFrom(1000, 600));
		assertEquals(3000, raisedFrom(2000, 1500));
		assertEquals(4000, raisedFrom(3000, 2000));
		assertEquals(14, raisedFrom(7, 7));
	}

	private static boolean isBoard(int[][] board, int rank, int suit) {
		// A card belongs to the board when its rank and suit match one of the pairs.
		for (int i = 0; i < board.length; i++)
			if (board[i][0] == rank && board[i][1] == suit)
				return true;
		return false;
	}
}
