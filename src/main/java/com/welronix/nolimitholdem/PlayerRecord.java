package com.welronix.nolimitholdem;

import java.util.Vector;

/**
 * One seat's chips, betting flags, cards and cached hand evaluation, plus running statistics that
 * are serialized with it.
 */
public class PlayerRecord {
	public static final byte [] DEFAULT_SCORES = { 10, 7, 5, 3, 1 };

	//	id is a unique ID for this player.
	public int id;

	public String name;

	//  stack is the amount of chips this player currently has.
	public int stack;

	//  buyIn is the amount of chips this player bought in with.
	public int buyIn;

	//  roundBet is the total chips that this player has bet in the current round.
	public int roundBet;

	//  This is the player type
	public byte type;

	//  This flag is set when the player has committed all of their chips.
	public boolean allIn;

	//  inHand is cleared when the player has no chips or has folded.
	public boolean inHand;

	public boolean owesSmallBlind;

	//  seat is the index of this player on the table.
	public int seat;

	//  skill is the skill level of this player.
	public int skill;

	//  owesBigBlind tells that this player posts a big blind, and owesSmallBlind
	//  a small blind, before the cards are dealt.
	public boolean owesBigBlind;

	//  respawning tells that this eliminated player sits down again as a new player
	public boolean respawning;

	public boolean deleted;

	public boolean cardsShown;

	//  holeCards contains the hole cards dealt to this player.
	public Vector holeCards;

	//  holeRank contains the best hand rank that can be made using
	//  the hole cards.
	public byte holeRank;

	//	bestCards contains the best hand that can be made using the
	//	hole cards (this player's only cards).
	public Vector bestCards;

	//  rank contains the best hand rank that can be made using the
	//  hole cards and the board cards.
	public byte rank;

	//  allCards contains the player's hole cards and all
	//  cards on the board, with the hole cards first.
	public Vector allCards;

	//  bestCombo contains the best hand that can be made
	//  using the hole cards and the board cards.
	public Vector bestCombo;

	//	inShowdown determines whether the hand rank is compared
	//	with the board when the player's action is recorded.
	private boolean inShowdown;

	//  waitingToRejoin indicates that the player is out of chips and
	//  waiting to buy back in.
	public boolean waitingToRejoin;

	/**
	 * The player's row in the Other Players list. Not written by writeTo or read by readFrom.
	 */
	public transient int listRow;

	//  These fields keep track of what the player does in the hand
	public int actions;			//	Number of actions recorded
	public int decisions;		//	Number of decisions recorded
	public int handsWon;
	public int showdownWins;	//	Number of showdowns counted as won
	public int folds;			//	Number of folds
	public int overBets;		//	Number of bets over the pot's total stake

	public PlayerRecord() {
		//  Initialize the fields
		id = -1;
		name = "";
		stack = 1000;
		buyIn = 1000;
		roundBet = 0;
		type = 2;
		allIn = false;
		inHand = true;
		owesSmallBlind = false;
		seat = 0;
		skill = 5;
		owesBigBlind = false;
		respawning = false;
		deleted = false;
		cardsShown = false;
		holeCards = new Vector();
		holeRank = 0;
		bestCards = new Vector();
		allCards = new Vector();
		bestCombo = new Vector();
		rank = 0;
		inShowdown = false;
		waitingToRejoin = false;
		listRow = 0;
		actions = 0;
		decisions = 0;
		handsWon = 0;
		showdownWins = 0;
		folds = 0;
		overBets = 0;
	}

	public PlayerRecord(int theSeat, String theName, int theType, int theSkill, int theBuyIn) {
		this();
		seat = theSeat;
		name = theName;
		type = (byte)theType;
		skill = theSkill;
		buyIn = theBuyIn;
		stack = theBuyIn;
		//  The cards of the human (type 1) and of the board (type 3) are shown
		cardsShown = ((theType == 1) || (theType == 3));
	}

	/**
	 * allIn is set only when the stack lands exactly on zero. Only resetRound, readFrom or a
	 * direct assignment clears it.
	 */
	public void commitChips(int amount) {
		stack -= amount;
		roundBet += amount;
		if (stack == 0) {
			allIn = true;
		}
	}

	//  This method resets the player's betting values and cards.
	public void resetRound() {
		// owesSmallBlind is not cleared here, so a player who still owes it is not dealt in.
		// cardsShown is rebuilt from type, replacing any value restored from the flags.
		roundBet = 0;
		allIn = false;
		inHand = ((stack > 0) && !owesSmallBlind);
		inShowdown = false;
		cardsShown = ((type == 1) || (type == 3));
		holeCards.removeAllElements();
		bestCards.removeAllElements();
		holeRank = 0;
		bestCombo.removeAllElements();
		rank = 0;
	}

	public void addCard(Card card) {
		// Zeroing both ranks makes the next evaluate recompute instead of reusing a result from
		// fewer cards.
		holeRank = 0;
		rank = 0;
		holeCards.addElement(card);
	}

	public Card getCard(int index) {
		return (Card)holeCards.elementAt(index);
	}

	/**
	 * A holeRank of 0 means not yet evaluated, so hole cards are ranked once per change. For type
	 * 3, rank, allCards and bestCombo are not touched here.
	 */
	public void evaluate() {
		if (holeRank == 0) {
			//  Sort the cards into another vector then evaluate their rank
			Vector cards = new Vector(holeCards.size());
			sortInto(cards, holeCards);
			holeRank = bestHandType(cards, bestCards);
		}
		Vector communityCards = GameController.INSTANCE.board.holeCards;
		// rank is also rebuilt whenever the board has grown since the last pass, detected by
		// allCards being shorter than hole plus board cards.
		if ((type != 3) && ((rank == 0) || (allCards.size() < (holeCards.size() + communityCards.size())))) {
			//  We don't have all of the cards, so add them on.
			allCards.removeAllElements();
			for (int i = 0; i < holeCards.size(); i++) {
				allCards.addElement(holeCards.elementAt(i));
			}
			for (int i = 0; i < communityCards.size(); i++) {
				allCards.addElement(communityCards.elementAt(i));
			}
			Vector cards = new Vector(allCards.size());
			sortInto(cards, allCards);
			rank = bestHandType(cards, bestCombo);
		}
	}

    //  This method copies the changeable fields of the passed player into this one
    public void copyFrom(PlayerRecord that) {

		//	Copy fields that can change with this player record
		name = that.name;
		skill = that.skill;
		stack = that.stack;
		buyIn = that.buyIn;

		//	If the player has chips again, then they can make their own choice to rebuy
		if (stack > 0) {
			// waitingToRejoin is only cleared here and never set, so a player still without chips
			// keeps the value they had.
			waitingToRejoin = false;
		}
    }

	/**
	 * Layout: version int, fixed fields, then round state only when includeRoundState is set.
	 * Nothing in the data records that choice, so readFrom must be given the same value.
	 */
	public int writeTo(byte [][] data, int offset, boolean includeRoundState) {
		//	Write the serialized version number
		offset += GameController.writeInt(1, data, offset);

		//	Write the fields
		offset += GameController.writeInt(seat, data, offset);
		offset += GameController.writeInt(type, data, offset);
		offset += GameController.writeString(name, data, offset);
		offset += GameController.writeInt(skill, data, offset);
		offset += GameController.writeInt(stack, data, offset);
		offset += GameController.writeInt(buyIn, data, offset);
		offset += GameController.writeInt(actions, data, offset);
		offset += GameController.writeInt(decisions, data, offset);
		offset += GameController.writeInt(handsWon, data, offset);
		offset += GameController.writeInt(showdownWins, data, offset);
		offset += GameController.writeInt(folds, data, offset);
		offset += GameController.writeInt(overBets, data, offset);

		//	If this is supposed to include round state, then add that on
		if (includeRoundState) {
			//	Round state
			offset += GameController.writeInt(id, data, offset);
			offset += GameController.writeInt(roundBet, data, offset);
			// Bits 1 to 256 must stay in step with the masks in readFrom.
			int flags = 0;
			if (allIn) { flags |= 1; }
			if (inHand) { flags |= 2; }
			if (respawning) { flags |= 4; }
			if (owesBigBlind) { flags |= 8; }
			if (inShowdown) { flags |= 16; }
			if (deleted) { flags |= 32; }
			if (cardsShown) { flags |= 64; }
			if (owesSmallBlind) { flags |= 128; }
			if (waitingToRejoin) { flags |= 256; }
			offset += GameController.writeInt(flags, data, offset);

			//	We need to grab the cards
			offset = writeCards(data, offset);
		}
		return offset;
	}

	public int readFrom(byte [] data, int offset, boolean includeRoundState) {
		//	Skip the serialized version number
		GameController.readInt(data, offset);
		offset += 4;

		//	Read the fields
		seat = GameController.readInt(data, offset);
		offset += 4;
		type = (byte)GameController.readInt(data, offset);
		offset += 4;

		// The offset advances by getStringEnd, which must equal the byte count writeString
		// returned.
		int nameLength = GameController.getStringEnd(data, offset);
		name = GameController.readString(data, offset);
		offset += nameLength;

		skill = GameController.readInt(data, offset);
		offset += 4;
		stack = GameController.readInt(data, offset);
		offset += 4;
		buyIn = GameController.readInt(data, offset);
		offset += 4;
		actions = GameController.readInt(data, offset);
		offset += 4;
		decisions = GameController.readInt(data, offset);
		offset += 4;
		handsWon = GameController.readInt(data, offset);
		offset += 4;
		showdownWins = GameController.readInt(data, offset);
		offset += 4;
		folds = GameController.readInt(data, offset);
		offset += 4;
		overBets = GameController.readInt(data, offset);
		offset += 4;

		//	If this also includes round state, then read it too
		if (includeRoundState) {
			//	Round state
			id = GameController.readInt(data, offset);
			offset += 4;
			roundBet = GameController.readInt(data, offset);
			offset += 4;
			int flags = GameController.readInt(data, offset);
			offset += 4;
			allIn = ((flags & 1) != 0);
			inHand = ((flags & 2) != 0);
			respawning = ((flags & 4) != 0);
			owesBigBlind = ((flags & 8) != 0);
			inShowdown = ((flags & 16) != 0);
			deleted = ((flags & 32) != 0);
			cardsShown = ((flags & 64) != 0);
			owesSmallBlind = ((flags & 128) != 0);
			waitingToRejoin = ((flags & 256) != 0);

			//	Now we need to get the cards
			offset = readCards(data, offset);
		}

		return offset;
	}

	/**
	 * Layout: the card count, then rank and suit as one int each per card, which is what readCards
	 * expects.
	 */
	public int writeCards(byte [][] data, int offset) {
		offset += GameController.writeInt(holeCards.size(), data, offset);
		for (int i = 0; i < holeCards.size(); i++) {
			Card card = (Card)holeCards.elementAt(i);
			offset += GameController.writeInt(card.rank, data, offset);
			offset += GameController.writeInt(card.suit, data, offset);
		}
		return offset;
	}

	public int readCards(byte [] data, int offset) {
		holeRank = 0;
		rank = 0;

		int count = GameController.readInt(data, offset);
		offset += 4;

		holeCards.removeAllElements();
		for (int i = 0; i < count; i++) {
			// This local shadows the field rank. The field was already zeroed above, so evaluate
			// will rebuild it.
			int rank = GameController.readInt(data, offset);
			offset += 4;
			int suit = GameController.readInt(data, offset);
			offset += 4;
			Card card = new Card(rank, suit);
			holeCards.addElement(card);
		}
		return offset;
	}

	/**
	 * A bet above the pot's total stake counts as an over-bet. A fold (action -1) is counted only
	 * when the bet is not an over-bet. classifyAction runs in every case.
	 */
	public final void recordBet(int amount) {
		int action = GameController.INSTANCE.classifyAction(this, amount);
		if ((roundBet + amount) > GameController.INSTANCE.pot.getTotalStake()) {
			++overBets;

			//	A bet over the stake in betting round 4 puts the player
			//	in the showdown.
			if (GameController.INSTANCE.roundNumber == 4) {
				inShowdown = true;
			}
		} else if (action == -1) {
			//	A fold counts as an action and as a fold.
			++actions;
			++folds;
		}
	}

	public final void recordAction() {
		//	Every recorded action counts as both an action and a decision.
		++actions;
		++decisions;

		//	If this player is going to the showdown then calculate
		//	the hand rank now.
		if (inShowdown) {
			evaluate();
			// The board is evaluated first so its holeRank reflects the current cards before the
			// comparison.
			GameController.INSTANCE.board.evaluate();
			if (rank > GameController.INSTANCE.board.holeRank) {
				++showdownWins;
			}
		}
	}

	public String toString() {
		return ("player " + name);
	}

	//  This method compares the hand of this player with the hand of
	//  the passed player.
	public int compareHands(boolean includeBoard, PlayerRecord that, boolean thatIncludeBoard) {
		// Returns 1, -1 or 0. Ranks are compared first. On equal rank the best cards are compared
		// pairwise over the shorter list, so the padding that matchGroup adds acts as kickers. A
		// type 3 player is always judged on hole cards alone.
		this.evaluate();
		that.evaluate();

		byte thisRank = this.holeRank;
		byte thatRank = that.holeRank;
		Vector bestThisCards = this.bestCards;
		Vector bestThatCards = that.bestCards;

		if (includeBoard && (this.type != 3)) {
			thisRank = this.rank;
			bestThisCards = this.bestCombo;
		}
		if (thatIncludeBoard && (that.type != 3)) {
			thatRank = that.rank;
			bestThatCards = that.bestCombo;
		}

		if (thisRank > thatRank) {
			return 1;
		}
		if (thisRank < thatRank) {
			return -1;
		}
		for (int i = 0; (i < bestThisCards.size()) && (i < bestThatCards.size()); i++) {
			int result = ((Card)bestThisCards.elementAt(i)).compareRank((Card)bestThatCards.elementAt(i), true);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	//  This method returns a string that describes the player's hand rank.
	public String describeHand(boolean includeBoard) {
		this.evaluate();

		byte handRank = holeRank;
		Vector bestCardsToUse = bestCards;
		if (includeBoard && (this.type != 3)) {
			handRank = rank;
			bestCardsToUse = bestCombo;
		}

		// Codes follow bestHandType, from 10 down to 1; 0 (no cards) falls through to "Unknown".
		if (handRank == 10) {
			return "a Royal Flush";
		}
		if (handRank == 9) {
			return "a Straight Flush";
		}
		if (handRank == 8) {
			return GameController.formatMessage("four &1", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)2), null);
		}
		if (handRank == 7) {
			return "a Full House";
		}
		if (handRank == 6) {
			return GameController.formatMessage("a &1 high flush", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)1), null);
		}
		if (handRank == 5) {
			return GameController.formatMessage("a &1 high straight", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)1), null);
		}
		if (handRank == 4) {
			return GameController.formatMessage("three &1", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)2), null);
		}
		if (handRank == 3) {
			// Two pair relies on matchGroup placing the first pair at 0 and 1 and the second at 2
			// and 3.
			return GameController.formatMessage("&1 and &2", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)2), ((Card)bestCardsToUse.elementAt(2)).rankName((byte)2));
		}
		if (handRank == 2) {
			return GameController.formatMessage("a pair of &1", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)2), null);
		}
		if (handRank == 1) {
			return GameController.formatMessage("&1 high", ((Card)bestCardsToUse.elementAt(0)).rankName((byte)1), null);
		}
		return "Unknown";
	}

	//  This static method is used to sort a vector of cards into another
	//  vector that is ordered in descending value.
	public static void sortInto(Vector sorted, Vector cards) {
		// Insertion sort: a card goes before the first card it strictly outranks, so equal cards
		// keep their input order. Cards are added to whatever sorted already holds; evaluate
		// always passes a new empty vector.
		for (int i = 0; i < cards.size(); i++) {
			Card first = (Card)cards.elementAt(i);
			boolean inserted = false;

			//  Try to insert the card in the right spot
			for (int j = 0; (j < sorted.size()) && !inserted; j++) {
				Card second = (Card)sorted.elementAt(j);
				if (first.compareRank(second, true) > 0) {
					sorted.insertElementAt(first, j);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				sorted.addElement(first);
			}
		}
	}

	//  This private method determines the best possible hand rank of the
	//  sorted cards (10 = royal flush down to 1 = high card, 0 = no cards).
	private static byte bestHandType(Vector cards, Vector bestCards) {
		// Checks run from best to worst and the first hit wins, leaving its cards in bestCards.
		// Each failed check overwrites bestCards. The loops that stop early rely on sortInto
		// order, with aces first and ranks descending.
		int i, j;

		//  First loop through and check for a royal flush
		for (i = 0; i < cards.size(); i++) {
			//  Only an ace can start a royal flush
			if (cardAt(cards, i).rank != 1) {
				break;
			}
			if (isStraight(i, true, cards, bestCards)) {
				return 10;
			}
		}

		//  Check for a straight flush
		for (i = 0; i <= (cards.size() - 4); i++) {
			// A straight's top card is an ace or at least a 5, so once a lower card is reached no
			// later start can work. Only 4 cards are needed from i, because a 5-high straight
			// takes its ace from the front.
			if ((cardAt(cards, i).rank == 1) || (cardAt(cards, i).rank >= 5)) {
				if (isStraight(i, true, cards, bestCards)) {
					return 9;
				}
			} else {
				break;
			}
		}

		//  Check for 4 of a kind
		for (i = 0; i <= (cards.size() - 4); i++) {
			if (matchGroup(i, 4, 0, cards, bestCards)) {
				return 8;
			}
		}

		//  Check for a full house
		for (i = 0; i <= (cards.size() - 3); i++) {
			if (matchGroup(i, 3, 2, cards, bestCards)) {
				return 7;
			}
		}

		//  Check for a flush
		for (i = 0; i <= (cards.size() - 5); i++) {
			// Starting from each card, the first five of its suit found are its highest, since the
			// list is sorted.
			bestCards.removeAllElements();
			Card first = cardAt(cards, i);
			bestCards.addElement(first);
			int suit = first.suit;
			for (j = i + 1; (j < cards.size()) && (bestCards.size() < 5); j++) {
				Card card = cardAt(cards, j);
				if (card.suit == suit) {
					bestCards.addElement(card);
				}
			}

			if (bestCards.size() == 5) {
				return 6;
			}
		}

		//  Check for a straight
		for (i = 0; i <= (cards.size() - 4); i++) {
			if ((cardAt(cards, i).rank == 1) || (cardAt(cards, i).rank >= 5)) {
				if (isStraight(i, false, cards, bestCards)) {
					return 5;
				}
			} else {
				break;
			}
		}

		//  Check for 3 a kind
		for (i = 0; i <= (cards.size() - 3); i++) {
			if (matchGroup(i, 3, 0, cards, bestCards)) {
				return 4;
			}
		}

		//  Check for 2 pair
		for (i = 0; i <= (cards.size() - 4); i++) {
			if (matchGroup(i, 2, 2, cards, bestCards)) {
				return 3;
			}
		}

		//  Check for a pair
		for (i = 0; i <= (cards.size() - 2); i++) {
			if (matchGroup(i, 2, 0, cards, bestCards)) {
				return 2;
			}
		}

		//  At this point we just have the high card.  Pick the highest 5
		//  and return them as our best cards.
		if (cards.size() > 0) {
			// At most the top five are kept; fewer cards give a shorter list.
			bestCards.removeAllElements();
			for (i = 0; (i < 5) && (i < cards.size()); i++) {
				bestCards.addElement(cardAt(cards, i));
			}
			return 1;
		}
		return 0;
	}

	//  These private methods check for various types of combinations.
	private static Card cardAt(Vector cards, int index) {
		return ((Card)cards.elementAt(index));
	}

	private static boolean isStraight(int index, boolean flush, Vector cards, Vector bestCards) {
		bestCards.removeAllElements();
		Card first = cardAt(cards, index);
		bestCards.addElement(first);
		int suit = first.suit;
		int rank = first.rank;
		if (rank == 1) {
			rank = 14;
		}
		// An ace start counts as 14, and the next card needed has rank top minus cards found, so
		// duplicate ranks are skipped. Example: A K Q J 10 needs 13, 12, 11 and 10 after the ace.
		for (int i = index + 1; (i < cards.size()) && (bestCards.size() < 5); i++) {
			Card card = cardAt(cards, i);
			if ((!flush || (card.suit == suit)) && (card.rank == (rank - bestCards.size()))) {
				//  We have found the next card in the straight
				bestCards.addElement(card);
			}
		}

		//  If the top is a 5 then we need to see if we have
		//  to add in an ace
		if ((rank == 5) && (bestCards.size() == 4)) {
			// For 5 4 3 2 the leading aces are searched, and when flush is set the ace's suit must
			// match.
			for (int i = 0; i < cards.size(); i++) {
				if (cardAt(cards, i).rank != 1) {
					break;
				}
				Card card = cardAt(cards, i);
				if (!flush || (card.suit == suit)) {
					bestCards.addElement(card);
					return true;
				}
			}
		}
		if (bestCards.size() == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Succeeds only if the equal-rank run starting at index reaches count. A non-zero extra then
	 * needs a second group of that many cards of another rank. Matches are padded to five with the
	 * highest unused cards.
	 */
	private static boolean matchGroup(int index, int count, int extra, Vector cards, Vector bestCards) {
		bestCards.removeAllElements();
		Card first = cardAt(cards, index);
		bestCards.addElement(first);
		int rank = first.rank;
		// Only consecutive cards are examined, which relies on sorted input.
		for (int i = index + 1; (i < cards.size()) && (cardAt(cards, i).rank == rank) && (bestCards.size() < count); i++) {
			bestCards.addElement(cardAt(cards, i));
		}

		if (bestCards.size() == count) {
			boolean success = true;
			if (extra > 0) {
				// The scan restarts a group at each card of a different rank until one fills to
				// extra. Failure leaves a partial group in bestCards.
				for (int i = 0; (i <= (cards.size() - extra)) && (bestCards.size() < (count + extra)); i++) {
					Card card = cardAt(cards, i);
					if (card.rank != rank) {
						//  Clear out all of the cards other than
						//  the current group we are trying to find
						//  and then start a new group with this
						//  card.
						while (count < bestCards.size()) {
							bestCards.removeElementAt(count);
						}
						bestCards.addElement(card);
						int secondaryRank = card.rank;

						//  Add all of the remaining cards of the
						//  same rank.
						for (int j = i + 1; (j < cards.size()) && (cardAt(cards, j).rank == secondaryRank) && (bestCards.size() < (count + extra)); j++) {
							bestCards.addElement(cardAt(cards, j));
						}
					}
				}
				if (bestCards.size() < (count + extra)) {
					success = false;
				}
			}
			if (success) {
				//  Now pad the best cards out with the extra top
				//  cards.  This will help identify the next player's
				//  hand if this player's hand is not better.
				for (int i = 0; (i < cards.size()) && (bestCards.size() < 5); i++) {
					Card card = cardAt(cards, i);
					if (!bestCards.contains(card)) {
						bestCards.addElement(card);
					}
				}
				return true;
			}
		}
		return false;
	}
}
