package com.welronix.nolimitholdem;

import java.util.Vector;

public final class BettingStrategy {
	public static final BettingStrategy INSTANCE = new BettingStrategy();
	private final GameController table = GameController.INSTANCE;

	boolean hasStraightFlushDraw = false;
	boolean hasFlushDraw = false;

	/**
	 * The main controlling method for the strategy.  Each Player should call
	 * this method to figure out whether to act and how.
	 * 
	 * This method generally uses a player's hole cards to come up
	 * with a suggested strength of the hand, then factors in various
	 * table situations to turn it into an actual or effective action.
	 * 
	 * @param player - the player's record with hole cards, skill, stack, etc.
	 */
	public final void decideAction(final PlayerRecord player) {
		final int stackLevel = stackLevel  (player);
		final int ownStr     = handStrength(player);
		// roll special
		final int special    = rollSpecialAction(player);
		int strength     = addRandomOffset  (ownStr, player);
				strength = adjustForActivity    (strength, player);
				strength = adjustForPlayerCount (strength, player);

		final int[] actions = table.getAllowedActions(player);
		// A first option of -2 ends the turn with no bet.
		if (actions[0] == -2) return;

		// classify action
		final int act  = classifyAction  (strength, stackLevel, special,   player);
		// A raise rating the table refuses falls through to the later branches.
		if (act >= 3 && table.canRaise(player)) {
			table.applyAction(player, computeBetSize(strength, stackLevel, special, player), false); 
		} else if (act < 2 && !meetsCallAmount(player)) {
			table.applyAction(player, actions[0], false);
		} else {
			table.applyAction(player, actions[1], false);
		}
	}

	private int adjustForPlayerCount(int strength, PlayerRecord player) {
		final int numPlayers = table.players.size();
		int ret = 0;
		if (numPlayers >= 15) { 
			ret = player.skill > 7 ? (-25) :
				  player.skill > 3 ? (-15) : 0; 
		} else if (numPlayers >= 10) { 
			ret = player.skill > 7 ? (-15) :
				  player.skill > 3 ? (-5 ) : 0; 
		} else if (numPlayers >= 5) { 
			ret = 0;
		} else if (numPlayers >= 3) { 
			ret = player.skill > 7 ? (15) :
				  player.skill > 3 ? (5 ) : 0; 
		} else if (numPlayers >= 2) { 
			// Fewer players lift strength; heads-up skill 8 gains 25.
			ret = player.skill > 7 ? (25) :
			      player.skill > 3 ? (10) : (5); 
		} else if (numPlayers >= 1) { 
			ret = player.skill > 7 ? (30) :
		          player.skill > 3 ? (20) : (10); 
		}
		return strength + ret; 
	}
	private int adjustForActivity(int strength, PlayerRecord player) {
		// Only skill above 5 reacts to the share of active players.
		if (player.skill > 5) {
			int activePercent = getActivePercent();
			if      (activePercent > 90) strength += 10;
			else if (activePercent > 75) strength +=  5;
			else if (activePercent < 10) strength -= 10;
			else if (activePercent < 30) strength -=  5;
		}
		return strength;
	}
	
	/**
	 * Rates the action from 1 (passive) to 3 (raise).
	 */
	private int classifyAction(int strength, int stackLevel, final int special, final PlayerRecord player) {
		if (special > 0) return 3;

		int actionMod = 0;
		int stackMod  = 0;

		// -1 when no bet is open, which matches none of the pot ratio steps below.
		int potRatio = getPotRatio();
		if (player.skill >= 7) {
			if      (potRatio > 35) stackMod -= 50;
			else if (potRatio > 20) stackMod -= 30;
			else if (potRatio > 10) stackMod -= 20;
			else if (potRatio >  5) stackMod -= 10;
			else if (potRatio >  2) stackMod -=  5;
			if      (player.skill == 7) stackMod += 5;
		}
		if (player.skill == 5) {
			if      (potRatio > 35) stackMod -=  20;
			else if (potRatio > 20) stackMod -=  15;
			else if (potRatio >  8) stackMod -=   5;
		}
		// Stack in multiples of the current bet; 100 when there is no bet or no stack. A stack of
		// 450 facing 100 gives 4.
		int stackRatio   = table.pot.getTotalStake() == 0 || player.stack == 0 ? 100 : (player.stack / table.pot.getTotalStake());
		if (stackLevel == 0) {
			if (stackRatio < 3) {
				// For skill above 5 this sets the call bar near 85 before other changes; skill 7
				// gets 90 - 40 - 5 = 45 added to its base of 40.
				if (player.skill > 5) stackMod += (90 - baseThreshold(player) - 5);
				else                  stackMod +=  35; 
				actionMod += 5;
			} else if (stackRatio < 5) {
				actionMod +=  3;
				stackMod  += 30;
			} else if (stackRatio <  10   )  { stackMod += 25;
			} else if (stackRatio <  20   )  { stackMod += 20;
			} else if (stackRatio > 100   )  { stackMod -= 35;
			} else if (stackRatio >  90   )  { stackMod -= 25;
			} else if (stackRatio >  50   )  { stackMod -= 15;
			}
		} else if (stackLevel == 1) {
			actionMod -= 20;
		} else if (stackLevel == 2) {
			actionMod -= 50;
		}

		if      (table.pot.getRaiseCount() == 2 && stackLevel == 0) actionMod += 10;
		else if (table.pot.getRaiseCount() > 2 && stackLevel == 0) actionMod += 20;
		else if (table.pot.getRaiseCount() > 3              ) actionMod += 40;

		if (table.players.size() <= 3 ) {
			stackMod -= 10;
		}

		// Raise above 90 plus actionMod, call above base threshold plus stackMod, else passive.
		if (strength > (90 + actionMod)) return 3;
		if (strength > (baseThreshold(player) + stackMod)) return 2;
		return 1;
	}
	private int getPotRatio() {
		return table.pot.getTotalStake() > 0 ? (table.pot.getTotalChips() / table.pot.getTotalStake()) : -1;
	}
	private int getActivePercent() {
		// A dealer value of 0 counts every player as active; 6 players with dealer 3 gives 50.
		int numAct = table.getSeatsToDealer() == 0 ? table.players.size() : table.getSeatsToDealer();
		return (numAct * 100 / table.players.size());
	}
	private int stackLevel(PlayerRecord player) {
		// Stack in units of twice the blind, so blind must not be 0. Blind 10 and stack 150 give 7
		// units, level 1.
		int units = player.stack / (table.blind * 2) ;
		return units <=  5 ? 2 : units <= 10 ? 1 : 0;
	}

	private int computeBetSize(int strength, int stackLevel, final int special, final PlayerRecord player) {
		int bet = table.blind * 2 * (GameController.random.nextInt() > 0 ? 3 : 4);
		// A short-stacked player with skill above 5 bets the whole stack.
		if (stackLevel > 0 && player.skill > 5) {
			bet = player.stack;
		} else switch (player.skill) {
			// Blind 10 and strength 72 give 20 * 7 = 140.
			case  1: bet = strength > (85 + 14)                         ? player.stack :  table.blind * 2 * (strength / 10); break;
			case  3: bet = strength > (85 + 18)                         ? player.stack :  table.blind * 2 * (strength / 15); break;
			case  5: bet = strength > (85 + 24)                         ? player.stack :  table.blind * 2 * (strength / 20); break;
			case  7: bet = strength > (85 + 30)                         ? player.stack : (table.blind * 2 * (strength > 85 + 0 ? 4 : 3)); break;
			// Skill 10 sizes by pot: at least 35 blinds bets 32 blinds or all-in, at least 24 bets
			// 16, else 8.
			case 10: bet = table.pot.getTotalChips() >= table.blind * 35            ?
					          (strength > (85 + 25) && special == 0     ? player.stack : table.blind * 32) 
					       : table.pot.getTotalChips() >= table.blind * 24 ?  
						   	  table.blind * 16 : table.blind * 8;
			break;
		}

		// The bet is raised to at least the current bet, then capped at the stack.
		if (bet < table.pot.getTotalStake()) bet = table.pot.getTotalStake();
		return bet > player.stack ? player.stack : bet;
	}


	@SuppressWarnings("boxing")
	private int addRandomOffset(int strength, final PlayerRecord player) {
		int random = Math.abs(GameController.random.nextInt());
		int offset = 1;
		switch (player.skill) {
			// Skill values outside 1, 3, 5, 7 and 10 always add 1.
			case  1: offset = random % 25; break;
			case  3: offset = random % 15; break;
			case  5: offset = random % 10; break;
			case  7: offset = random % 5 ; break;
			case 10: offset = random % 2 ; break;
		}
		return strength + offset;
	}

	/**
	 * Occasionally rolls a special action at random; any non-zero
	 * result makes the player raise.
	 */
	@SuppressWarnings("boxing")
	private int rollSpecialAction(final PlayerRecord player) {
		// Java's % keeps the sign of a negative roll, so only non-negative rolls can give 1; for
		// skill 3 that is about one chance in 30.
		int roll = GameController.random.nextInt();
		switch (player.skill) {
		case 3: return (roll % 15) == 1 ? 1 : 0;
		case 5: return (roll % 30) == 1 ? 1 : 0;
		case 7: return (roll % 40) == 1 ? 1 : 0;
		case 10:
			// These flags are fields of the shared INSTANCE, cleared by handStrength and set by
			// postflopStrength for the player being decided.
			if (hasFlushDraw || hasStraightFlushDraw) 
				if (meetsCallAmount(player))
					return (roll % 6) == 1 ? 2 : 0;

			// The extra nextInt() % 2 == 1 holds for about one roll in four, again because
			// negative rolls give 0 or -1.
			if (player.skill == 10 && getActivePercent() == 100 && meetsCallAmount(player))
				if ((GameController.random.nextInt() % 2) == 1)
					return 3;
			return 0;
		default: return 0;
		}
	}

	/**
	 * Simple table of bases for the threshold for AGGRESION 
	 * for each skill level.
	 */
	private int baseThreshold(final PlayerRecord player) {
		switch (player.skill) {
		case  1: return 15;
		case  3: return 30;
		case  5: return 35;
		case  7: return 40;
		case 10: return 50;
		}
		return 0;
	}

	/**
	 * Simple check of whether the player's bet this round already
	 * matches the table bet.
	 */
	private boolean meetsCallAmount(final PlayerRecord player) {
		return player.roundBet >= table.pot.getTotalStake();
	}
	

	/**
	 * Simple hand strength calculation: hole cards before the flop,
	 * best hand compared to the board after it.
	 */
	private int handStrength(final PlayerRecord player) {
		hasStraightFlushDraw = hasFlushDraw = false;
		player.evaluate();
		// Fewer than two hole cards rate -1; exactly two cards in all means before the flop.
		return (player.holeCards.size() < 2)
				? -1 :
					(player.allCards.size() == 2 ? preflopHoleStrength(player) :
					(player.allCards.size()  > 2 ? postflopStrength   (player) :
						0));
	}

	/**
	 * Strength for starting hole cards with ranks as the name 
	 * assumes they are, rather than true values.  J = 11, Q = 12, etc.
	 */
	private static int preflopHoleStrength(final PlayerRecord player) {
		final Card cA = player.getCard(0);
		final Card cB = player.getCard(1);
		final int vA = cA.rank;
		final int vB = cB.rank;
		final int sep = Math.abs(vA - vB);

		int ret = 0;

		// Pairs of 8 to 10 rate 90, lower pairs 65 and aces or face pairs 100.
		if (cA.compareRank(cB, true) == 0) {
			ret = vA > 13 ? 105 :
				  vA < 11 && vA != 1 ? (vA > 7 ? 90 : 65)
						  : 100;
		} else {
			if ((vA > 11 || vA == 1)
					&& (vB > 11 || vB == 1)) {
				ret = 93;
			} else if ((vA > 7 || vA == 1) && (vB > 7 || vB == 1)){
				/*
				 * both cards above seven, an ace counting high
				 */
				if (vA == 1 || vB == 1) {
					ret = 75;
				} else {
					ret = sep < 3 ? 65 : 55;
				}
			} else if (vA == 1 || vB == 1) {
				ret = 60;
			} else if (sep == 1 && (cA.suit == cB.suit)) {
				ret = 55;
			} else { // non-paired
				ret = sep < 3 ? 25 : (sep < 4 ? 15 : (vA > 10 || vB > 10 ? 20 : 0));
			}
		}

		// Suiting adds 15 to weaker hands and 5 above 80; suited 65 becomes 80.
		if (cA.suit == cB.suit) 
			ret += ret > 80 ? 5 : 15;
		return ret;
	}

	/**
	 * Hand strength when cards are on the board, including hole cards.
	 */
	private int postflopStrength(final PlayerRecord player) {
		final Card cA = player.getCard(0);
		final Card cB = player.getCard(1);
		final int vA = cA.rank;
		final int vB = cB.rank;

		PlayerRecord board = GameController.INSTANCE.board;
		board.evaluate();

		int rank  = player.rank;
		int strength = 0;
		// True when the player's rank equals the board's own holeRank, so the made hand comes from
		// the board alone.
		boolean fromBoard = player.rank == board.holeRank;

		/*
		 * Monsters
		 */
		if      (rank == 10) strength = 150; 
		else if (rank ==  9) strength = 100;
		else if (rank ==  8) {
			if (!fromBoard) strength = 150; // obvious
			else if (vA == 1 || vB == 1) strength = 150;
			else strength = vA <= 11 && vB <= 11 ? 40 : 70;
		} else if (rank ==  7) {
			strength = fromBoard ? 70 : 100;
		} else if (rank == 6 ){
			strength = 90;
		} else if (rank == 5) {
			strength = 88;
		} else if (rank == 4) {
			strength = fromBoard ? 30 : 93;
		} else if (rank == 3) {
			if (fromBoard) strength = 20; 
			else {
				if (board.holeRank == 2) {
					Card c = (Card) board.bestCards.elementAt(0);
					if (((Card) player.bestCombo.elementAt(0)).compareRank(c, true) == 0) {
						strength = 60;
					} else
						strength = 75;
				} else  {
					strength = 90;
				}
			}
		} else if (rank == 2) {
			final Vector v = board.bestCards;
			final Card cA1 = (Card) v.elementAt(0);
			final Card cA2 = (Card) v.elementAt(1);

			final Card cB1 = (Card) player.bestCombo.elementAt(0);
			final int vB1 = cB1.compareRank(cA1, true);
			final int vB2 = cB1.compareRank(cA2, true);

			strength = fromBoard ? 0 : (vB1 > 0 ? 92 : (vB1 == 0 ? 85 :
				     (vB2 > 0 ? 75 : (vB2 == 0 ? 65 : 40))));
		} else if (rank == 1) {
			strength = vA == 1 || vB == 1 ?
					35
						: vA > 10 && vB > 10 ? 30 :
							0 ;
		}
 
		// check for a flush draw
		final int cardCount = player.allCards.size();
		final Vector suited = new Vector(5);
		final Vector sorted = new Vector(cardCount);
		PlayerRecord.sortInto(sorted, player.allCards);

		// This loop runs once per start index (three passes for seven cards), so the rank 6 and
		// suit-count bonuses can add up more than once.
		for (int startI = 0; startI <= cardCount - 5; startI++) {
			suited.removeAllElements();

			Card card  = (Card) sorted.elementAt(startI);
			suited.addElement(card);
			int suit = card.suit;
			int next = startI + 1;
			while (next < cardCount && suited.size() < 5) {
				card = (Card) sorted.elementAt(next);
				if (card.suit == suit)
					suited.addElement(card);
				next++; 
			}
			// For rank 6 a hole card of the collected suit adds twice its value minus 12; a 10
			// adds 8 and an ace, valued 14, adds 16, while neither card matching takes off 20.
			if (rank == 6) {
				final int flushSuit = ((Card)suited.firstElement()).suit;
				if (cA.suit == cB.suit) {
					if (cB.suit == flushSuit) {
						strength += 10;
					} else {
						strength -= 20;
					}
				} else {
					if (cA.suit == flushSuit || cB.suit == flushSuit) {
						final int own = (cA.suit == flushSuit ? cA : cB).rank;
						strength += ((own == 1 ? 14 : own) * 2) - 12;
					} else {
						strength -= 20;
					}
				}
			} else {
				// Four cards of one suit set hasFlushDraw, which later lets skill 10 roll a special
				// raise.
				if (suited.size() == 4) {
					hasFlushDraw = true;
					if (cardCount == 5) strength += 35;
					else if (cardCount == 6) strength += 20;
				} else if (suited.size() == 3) {
					if (cardCount == 5) strength += 5;
				}
			}
		}

		// check for a straight flush draw
		for (int startI = 0; startI <= cardCount - 4; startI++) {
			// Stops at the first start card valued 2 or 3; a run from 4 is tried, as an ace can
			// wrap low below it.
			if (((Card)sorted.elementAt(startI)).rank < 4
					&& ((Card)sorted.elementAt(startI)).rank != 1)
				break;
			
			if (hasStraightFlushDrawFrom(startI, sorted)) {
				hasStraightFlushDraw = true;
				strength += 25;
			}
		}

		// Flop hands gain 14 and turn hands 5, as more cards remain to come.
		strength += cardCount == 5 ? 14 : (cardCount == 6 ? 5 : 0);
		return strength;
	}

	private static boolean hasStraightFlushDrawFrom(final int startI, final Vector cards) {
		final Vector run = new Vector(4);
		Card card  = (Card) cards.elementAt(startI);
		run.addElement(card);
		int suit = card.suit;
		int top  = card.rank;
		if (top == 1) top = 14;
		int next = startI + 1;
		while (next < cards.size() && run.size() < 4) {
			card = (Card) cards.elementAt(next);
			if (card.suit == suit && card.rank == (top - run.size())) {
				run.addElement(card);
			}
			next++; 
		}
		// an ace can complete the low end
		if (top == 4 && run.size() == 3) {
			if (((Card)cards.elementAt(0)).rank == 1) {
				run.addElement(cards.elementAt(0));
				return true;
			}
		} 
		if (run.size() == 4)
			return true;
		return false;
	}
}
