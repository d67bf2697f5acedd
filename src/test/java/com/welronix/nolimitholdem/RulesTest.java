/*
 * Checks the poker rules directly on PlayerRecord, Pot, BettingStrategy and GameController, with
 * no screens involved. hand() builds a player from short card codes, and board() loads them onto
 * the shared GameController.INSTANCE board. That board and the controller's roundNumber are shared
 * by every test, so a test that changes them sets them back (board("") and roundNumber 0) before
 * it ends. The tests cover hand ranking and comparison, a computer player's own hand rating (read
 * through reflection), side pots and split shares, message formatting, and a save and load round
 * trip through one growing byte buffer.
 */
package com.welronix.nolimitholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on, without the host. */
public class RulesTest {
	/** "As Td 2c": ranks A 2-9 T J Q K, suits h d (red) s c. */
	private static PlayerRecord hand(int type, String cards) {
		// Every hand starts with 1000 chips, which the pot tests rely on: 800 left after a 200
		// bet, and 3000 across three seats.
		PlayerRecord p = new PlayerRecord(0, "p", type, 5, 1000);
		String[] names = cards.split(" ");
		// Rank is the index in "A23456789TJQK" plus one, and suit the index in "hdsc" plus one, so
		// "Td" becomes rank 10, suit 2 and "As" rank 1, suit 3. The length check gives a hand with
		// no cards for an empty string, because splitting it still yields one empty name.
		for (int i = 0; i < names.length && cards.length() > 0; i++)
			p.addCard(new Card("A23456789TJQK".indexOf(names[i].charAt(0)) + 1,
					"hdsc".indexOf(names[i].charAt(1)) + 1));
		return p;
	}

	/** Deals these cards to the table's board. */
	private static void board(String cards) {
		// The cards are parsed into a throwaway record and then copied, so the board keeps its own
		// record.
		PlayerRecord board = GameController.INSTANCE.board, dealt = hand(3, cards);
		// board("") relies on this to take the previous test's cards off the table.
		board.resetRound();
		for (int i = 0; i < dealt.holeCards.size(); i++)
			board.addCard(dealt.getCard(i));
	}

	/** What a computer player makes of its cards. */
	private static int strength(PlayerRecord player) throws Exception {
		// handStrength is not reachable from the test, so it is looked up as a declared method and
		// opened with setAccessible.
		Method handStrength = BettingStrategy.class.getDeclaredMethod("handStrength",
				PlayerRecord.class);
		handStrength.setAccessible(true);
		// Besides its result, the call sets flags on the BettingStrategy singleton, such as
		// hasFlushDraw, which the tests read afterwards.
		return ((Integer) handStrength.invoke(BettingStrategy.INSTANCE, player)).intValue();
	}

	private static int compare(String a, String b) {
		// Without board cards compareHands returns 1 when the first hand wins, -1 when it loses
		// and 0 on a tie.
		return hand(3, a).compareHands(false, hand(3, b), false);
	}

	@Test
	public void everyHandRankFromRoyalFlushToHighCard() {
		// Each row holds the cards, the expected holeRank and the description, ordered from best
		// to worst, and some rows have more than five cards.
		String[][] hands = {
			{ "As Ks Qs Js Ts 2d 3c", "10", "a Royal Flush" },
			{ "9h 8h 7h 6h 5h Kd", "9", "a Straight Flush" },
			{ "Qs Qh Qd Qc 2s", "8", "four Queens" },
			{ "Ks Kh Kd 2c 2s", "7", "a Full House" },
			{ "As 9s 7s 4s 2s Kh", "6", "a Ace high flush" },
			{ "Td 9h 8d 7c 6s 6h", "5", "a 10 high straight" },
			{ "5d 4s 3h 2c As", "5", "a 5 high straight" },
			{ "7s 7h 7d Kc 2s", "4", "three 7s" },
			{ "Js Jh 4d 4c As", "3", "Jacks and 4s" },
			{ "Ts Th 2d 5c 9s", "2", "a pair of 10s" },
			{ "As Jh 9d 5c 3s", "1", "Ace high" },
		};
		for (int i = 0; i < hands.length; i++) {
			PlayerRecord p = hand(3, hands[i][0]);
			assertEquals(hands[i][0], hands[i][2], p.describeHand(false));
			assertEquals(hands[i][0], Integer.parseInt(hands[i][1]), p.holeRank);
			// Only a row whose rank differs from the row above must lose to it, so the two
			// straights, both rank 5, are not compared here.
			if (i > 0 && !hands[i][1].equals(hands[i - 1][1]))
				assertEquals(hands[i][0], -1, compare(hands[i][0], hands[i - 1][0]));
		}
	}

	@Test
	public void kickersBreakTiesAndEqualHandsSplit() {
		// Both hands are a pair of aces, and the king kicker beats the queen.
		assertEquals(1, compare("Ah Ad Kc 9s 3h", "As Ac Qh 9d 3c"));
		// Kings and sevens on both sides, so the last kicker decides: 2 loses to 3.
		assertEquals(-1, compare("Kh Kd 7c 7s 2h", "Kc Ks 7h 7d 3c"));
		assertEquals(0, compare("Ah Kd 9c 7s 3h", "As Kc 9h 7d 3c"));
		// In the 5-high straight the ace counts low, so it loses to a 6-high straight.
		assertEquals(-1, compare("5d 4s 3h 2c As", "6d 5s 4h 3c 2s"));

		// with the board: the better hole card plays, and a board that plays for both ties
		board("Ts Td 7c 4h 2s");
		// With the board's pair of tens both players use one hole card, and the ace kicker beats
		// the king.
		assertEquals(1, hand(2, "Ac 3d").compareHands(true, hand(2, "Kc 3h"), true));
		// Neither hole card beats the board's T 7 4, so both play the board and tie.
		assertEquals(0, hand(2, "2c 3d").compareHands(true, hand(2, "2h 3h"), true));
		assertEquals("a pair of 10s", hand(2, "Ac 3d").describeHand(true));

		// a showdown after a river bet counts as won only with a hand better than the board's
		PlayerRecord better = hand(2, "Ac Ad"), plain = hand(2, "3c 5d");
		// This sets the round the showdown count depends on, and it is put back to 0 after the
		// check.
		GameController.INSTANCE.roundNumber = 4;
		// Each player bets the whole stack before the action is recorded. Aces up beats the
		// board's pair of tens, while 3 and 5 make nothing more than the board, so only the first
		// counts a win.
		better.recordBet(better.stack);
		plain.recordBet(plain.stack);
		better.recordAction();
		plain.recordAction();
		assertEquals(1, better.showdownWins);
		assertEquals(0, plain.showdownWins);
		GameController.INSTANCE.roundNumber = 0;
		board("");
	}

	@Test
	public void computerPlayersRateTheirOwnCards() throws Exception {
		// a four-card flush draw is flagged for the player holding it, not for the next one
		board("7h 2h Qs");
		// The returned rating is ignored; only the flag left on the singleton is checked.
		strength(hand(2, "Ah Kh"));
		assertTrue(BettingStrategy.INSTANCE.hasFlushDraw);
		strength(hand(2, "3c 4d"));
		assertFalse(BettingStrategy.INSTANCE.hasFlushDraw);

		// the ace of the flush suit rates above a low card of it
		board("Qh 9h 6h 2h");
		// Both hands make a flush with the four-heart board, so only the hole heart tells them
		// apart.
		assertTrue(strength(hand(2, "Ah 4c")) > strength(hand(2, "3h 4c")));
		board("");
	}

	@Test
	public void allInForLessMakesASidePotAndSharesFollowIt() {
		// Empty hands, because only chips matter here; each record starts with 1000 chips before
		// the stacks are set.
		PlayerRecord a = hand(2, ""), b = hand(2, ""), c = hand(2, "");
		a.stack = 100;
		b.stack = c.stack = 300;
		Pot pot = new Pot();
		pot.placeBet(b, 0, 200, true);
		pot.placeBet(c, 0, 200, false);
		// a has only 100, so the bet puts a all in. The pot then holds 200 + 200 + 100 = 500 while
		// the stake stays at 200.
		pot.placeBet(a, 0, 100, false);
		assertTrue(a.allIn);
		assertEquals(500, pot.getTotalChips());
		assertEquals(200, pot.getTotalStake());

		// the short stack wins only the main pot; the rest goes to those in the side pot
		Vector winners = new Vector();
		winners.addElement(a);
		// a's share is 100 from each of the three players. distribute() returns the 200 side pot:
		// b and c each get 100 back, ending at 300 - 200 + 100 = 200.
		assertEquals(300, pot.takeShare(a, winners));
		pot.distribute();
		assertEquals(300, a.stack);
		assertEquals(200, b.stack);
		assertEquals(200, c.stack);

		// a split pot halves, and what is left is shared out with nothing lost
		PlayerRecord d = hand(2, ""), e = hand(2, ""), f = hand(2, "");
		pot.reset();
		pot.placeBet(d, 0, 50, true);
		pot.placeBet(e, 0, 50, false);
		pot.placeBet(f, 0, 50, false);
		winners.addElement(d);
		winners.addElement(e);
		// Three bets of 50 make 150, and two winners take 75 each, which empties the pot.
		assertEquals(75, pot.takeShare(d, winners));
		assertEquals(75, pot.takeShare(e, winners));
		assertEquals(0, pot.getTotalChips());
		pot.reset();
		// 34 + 33 + 33 = 100 does not split evenly three ways. The check is that distribute leaves
		// no chip behind: the three stacks still add up to the 3000 they started with.
		pot.placeBet(d, 0, 34, true);
		pot.placeBet(e, 0, 33, false);
		pot.placeBet(f, 0, 33, true);
		pot.distribute();
		assertEquals(0, pot.getTotalChips());
		assertEquals(3000, d.stack + e.stack + f.stack);
	}

	@Test
	public void formatMessageFillsItsTokens() {
		// &1 and &2 take the two arguments. The second line shows that surrounding spaces are
		// trimmed and a null argument leaves its token in place, and the third that &3 and a bare
		// & stay as written.
		assertEquals("Tex wins $50", GameController.formatMessage("&1 wins &2", "Tex", "$50"));
		assertEquals("Tex &2", GameController.formatMessage("  &1 &2 ", "Tex", null));
		assertEquals("&3 and &", GameController.formatMessage("&3 and &", "x", "y"));
		// The large blind is double the small one, so 25 shows as "$25-50".
		assertEquals("$25-50", GameController.formatBlindLevel(25));
	}

	@Test
	public void playersPotAndBoardSurviveTheSaveLayout() {
		PlayerRecord a = hand(1, "As Td"), b = hand(2, "2c 9h");
		a.id = 7;
		b.id = 9;
		a.name = "Ann";
		a.handsWon = 3;
		a.folds = 2;
		b.waitingToRejoin = true;
		Pot pot = new Pot();
		// With only 50 chips b goes all in against a's 200, leaving 150 that only a is in.
		b.stack = 50;
		pot.placeBet(a, 0, 200, true);
		pot.placeBet(b, 0, 50, false);

		// a tiny buffer has to grow on the way
		byte[][] buffer = new byte[][] { new byte[4] };
		int end = a.writeTo(buffer, 0, true);
		end = b.writeTo(buffer, end, true);
		end = pot.writeTo(buffer, end);
		end = GameController.INSTANCE.board.writeCards(buffer, end);

		PlayerRecord a2 = new PlayerRecord(), b2 = new PlayerRecord();
		// The reads follow the order of the writes and use buffer[0] as it was after all the
		// growing.
		int offset = a2.readFrom(buffer[0], 0, true);
		offset = b2.readFrom(buffer[0], offset, true);
		Vector players = new Vector();
		players.addElement(a2);
		players.addElement(b2);
		Pot pot2 = new Pot();
		// The pot is read against the restored players so its bets refer to the new records, not
		// the originals.
		offset = pot2.readFrom(buffer[0], offset, players);
		PlayerRecord board = new PlayerRecord(0, null, 3, 0, 0);
		offset = board.readCards(buffer[0], offset);
		// The readers use exactly as many bytes as the writers produced.
		assertEquals(end, offset);

		assertEquals("Ann", a2.name);
		assertEquals(7, a2.id);
		assertEquals(800, a2.stack);
		assertEquals(200, a2.roundBet);
		assertEquals(3, a2.handsWon);
		assertEquals(2, a2.folds);
		assertEquals(a.holeCards, a2.holeCards);
		assertTrue(b2.allIn && b2.waitingToRejoin);
		assertEquals(b.holeCards, b2.holeCards);
		assertEquals(pot.getTotalChips(), pot2.getTotalChips());
		assertEquals(pot.getTotalStake(), pot2.getTotalStake());
		// the side pot still knows who is in it
		Vector winners = new Vector();
		winners.addElement(b2);
		// b2 wins only the main pot, 50 from each player. a's other 150 is not part of b2's share,
		// which shows the side pot kept its members after loading.
		assertEquals(100, pot2.takeShare(b2, winners));
		assertEquals(GameController.INSTANCE.board.holeCards, board.holeCards);
	}
}
