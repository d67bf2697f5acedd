package com.welronix.nolimitholdem;

import java.util.Vector;

/**
 * A pot is a chain: this pot plus an optional sidePot, each later pot holding only the chips bet
 * above the level at which some player went all-in. The getTotal methods sum over the whole chain.
 */
public class Pot {
    private Pot sidePot;

    public int overBet;

    private int chips;
    private int betLevel;
    private int raiseCount;
    private Vector players;

    public int stake;

    public Pot() {
        chips = 0;
        betLevel = 0;
        raiseCount = 0;
        players = new Vector();
        stake = 0;
        overBet = 0;
        sidePot = null;
    }

    /**
     * priorBet + amount is the player's total at this pot's level once the bet is in. It is
     * compared with betLevel to choose between an all-in for less, a bet above the level and a
     * call.
     */
    public boolean placeBet(PlayerRecord player, int priorBet, int amount, boolean raise) {
        //  Players can't bet if they are already all-in
        if (player.allIn) {
            throw new RuntimeException("Player " + player + " is already all-in");
        }

        //  If this player has never bet to this pot before, then add them
        //  to the list of players in the pot.
        if (!players.contains(player)) {
            players.addElement(player);
        }

        // Example: betLevel 100 with one player already in for 100, and a player with priorBet 0
        // going all-in for 40. The remainder gets the first player, 60 chips and betLevel 60; this
        // pot drops to betLevel 40 and then takes the new 40.
        if (((priorBet + amount) < betLevel) && (amount >= player.stack)) {
            //  A player is going all-in for less than the current betLevel
            //  so we need to create a side pot for the remainder.
            Pot remainder = new Pot();
            remainder.stake = stake - (priorBet + amount);
            remainder.betLevel = betLevel - (priorBet + amount);
            remainder.raiseCount = raiseCount;

            //  Split the chips correctly, and create a new list of
            //  players for the remainder.  All players who have bet
            //  more than (priorBet + amount) go to the remainder and the
            //  players who have only bet less than (priorBet + amount)
            //  stay in the current pot.
            for (int i = 0; i < players.size(); i++) {
                PlayerRecord inPot = (PlayerRecord)players.elementAt(i);

                if (inPot.roundBet > (priorBet + amount)) {
                    remainder.players.addElement(inPot);
                    remainder.chips += (inPot.roundBet - (priorBet + amount));
                }
            }
            chips -= remainder.chips;
            betLevel = priorBet + amount;
            // Capping stake here while the remainder takes stake minus the all-in total leaves
            // getTotalStake unchanged.
            stake = betLevel;

            //  Now adjust the pot list to have this remainder as the
            //  secondary pot.  For example:
            //  MainPot -> TertiaryPot -> SecondaryPot
            remainder.sidePot = sidePot;
            sidePot = remainder;

            //  Now place the new bet into this pot
            chips += amount;
            player.commitChips(amount);

            //  If the amount was the player's entire stack then they just went all-in
            player.allIn = true;
        } else if (priorBet + amount > betLevel) {
            //  The player is either going all-in for a new higher bet or is
            //  making a new bet that is higher than the current bet level.

            //  Remember how much the bet goes over the current bet level.
            overBet = ((priorBet + amount) - betLevel);

            //  If there is a side pot then we could have all sorts of special cases
            //  to handle so just pass the bet off to the secondary pot and let it
            //  handle the messy details.
            if (sidePot != null) {
                //  New bet level higher than the side pot...
                if (priorBet < betLevel) {
                    //  Any amount up to the betLevel is added to the main pot and
                    //  any amount greater than the bet level goes to the side pot.
                    int mainPot = betLevel - priorBet;

                    //  The main pot can only accept up to the amount needed to cover
                    //  the previous bet level.
                    chips += mainPot;
                    // Example: betLevel 40, priorBet 10, amount 100 puts 30 here and forwards 70
                    // with priorBet 0. With priorBet 50 instead, nothing stays here and the whole
                    // bet goes on with priorBet 10.
                    player.commitChips(mainPot);

                    //  Forward the rest of the bet onto the side pot.
                    return sidePot.placeBet(player, 0, amount - mainPot, raise);
                } else {
                    //  Just pass the bet onto the side pot.
                    return sidePot.placeBet(player, priorBet - betLevel, amount, raise);
                }
            } else {
                //  Add the chips into the current pot
                chips += amount;
                player.commitChips(amount);
                // stake only rises in this branch; it is never lowered below the new betLevel.
                betLevel = priorBet + amount;
                if (betLevel > stake) {
                    //  We need to top off the stake
                    stake = betLevel;
                }

                //  Only count the bet as a raise when the caller says it is one.
                if (raise) {
                    ++raiseCount;
                }
                // commitChips sets allIn when the stack reaches zero. The new side pot takes the
                // stake above this level, so later bets above it are forwarded there instead of
                // landing here.
                if (player.allIn) {
                    //  Create a new side pot to sub-divide the betting
                    sidePot = new Pot();
                    // This split keeps getTotalStake unchanged; the side pot's stake is 0 when
                    // this bet set the stake.
                    sidePot.stake = stake - betLevel;
                    stake = betLevel;
                }
                return true;
            }
        } else {
            //  The bet does not go over the betLevel, so the player is
            //  calling the current bet.
            chips += amount;
            player.commitChips(amount);
            if (player.allIn) {
                if (sidePot == null) {
                    //  This is an all-in call so create a side pot so that the player's
                    //  winnings will be computed correctly.  In the end a player can't win
                    //  more than the pots they are eligible for.  Therefore, if a player's
                    //  raw hand rank is higher than all of the other players, but they
                    //  are only eligible for 1 out of 3 pots.  Then they would only
                    //  win 1 of the 3 pots.
                    sidePot = new Pot();
                    // Same split as for an all-in bet. An existing side pot is left as it is.
                    sidePot.stake = stake - betLevel;
                    stake = betLevel;
                }
            }
        }
        return false;
    }

    /**
     * Pays this player a share of this pot and then of each later pot, returning the total. It
     * removes the player from otherPlayers and from this pot's list, so both vectors change for
     * the caller and distribute() will not pay them here again. A player not in this pot gets 0,
     * and later pots are not visited.
     */
    public int takeShare(PlayerRecord player, Vector otherPlayers) {
        //  We don't need to get a share if we aren't in the player list.
        otherPlayers.removeElement(player);
        if (players.contains(player)) {
            //  Remove this player from the list and then we will compute how
            //  many other players are eligible for this pot.
            players.removeElement(player);
            int count = 1;
            for (int i = 0; i < otherPlayers.size(); i++) {
                PlayerRecord other = (PlayerRecord)otherPlayers.elementAt(i);
                if (players.contains(other)) {
                    ++count;
                }
            }

            //  Distribute the winnings evenly, but if they don't divide
            //  evenly the extra chips stay in the pot (and they could even
            //  be lost forever).
            int winnings = chips / count;
            player.stack += winnings;
            chips -= winnings;
            if (sidePot != null) {
                winnings += sidePot.takeShare(player, otherPlayers);
            }
            return winnings;
        }
        return 0;
    }

    /**
     * Splits what is left among those still listed each time. For example, 100 chips and three
     * players give 33, 33 and 34, so nothing remains. With no players the chips stay. Later pots
     * are distributed even when this one is empty.
     */
    public void distribute() {
        if (chips > 0) {
            while (!players.isEmpty()) {
                PlayerRecord first = (PlayerRecord)players.elementAt(0);
                int share = chips / players.size();
                first.stack += share;
                chips -= share;
                players.removeElementAt(0);
            }
        }
        if (sidePot != null) {
            sidePot.distribute();
        }
    }

    /**
     * reset drops the whole side-pot chain. clearBets keeps chips, players and the chain and only
     * zeroes the betting fields of every pot in it.
     */
    public void reset() {
        players.removeAllElements();
        chips = 0;
        sidePot = null;
        clearBets();
    }

    public void clearBets() {
        overBet = 0;
        raiseCount = 0;
        betLevel = 0;
        stake = 0;
        if (sidePot != null) {
            sidePot.clearBets();
        }
    }

    /**
     * Only the last pot in the chain reports, since new bets above every all-in level land there.
     * A remainder pot copies the count, but a side pot made for an all-in bet or call starts at 0.
     */
    public int getRaiseCount() {
        if (sidePot != null) {
            return sidePot.getRaiseCount();
        } else {
            return raiseCount;
        }
    }

    public int getTotalStake() {
        return (stake + ((sidePot != null) ? sidePot.getTotalStake() : 0));
    }

    public int getTotalLevel() {
        return (betLevel + ((sidePot != null) ? sidePot.getTotalLevel() : 0));
    }

    public int getTotalChips() {
        return (chips + ((sidePot != null) ? sidePot.getTotalChips() : 0));
    }

	/**
	 * Field order must match readFrom exactly. Players are stored by id, followed by a 1/0 flag
	 * and, if 1, the side pot in the same layout.
	 */
	public int writeTo(byte [][] data, int offset) {
		//	Write the fields
		offset += GameController.writeInt(chips, data, offset);
		offset += GameController.writeInt(betLevel, data, offset);
		offset += GameController.writeInt(stake, data, offset);
		offset += GameController.writeInt(raiseCount, data, offset);
		offset += GameController.writeInt(overBet, data, offset);
		offset += GameController.writeInt(players.size(), data, offset);
		for (int i = 0; i < players.size(); i++) {
			PlayerRecord player = (PlayerRecord)players.elementAt(i);
			offset += GameController.writeInt(player.id, data, offset);
		}
		offset += GameController.writeInt((sidePot != null) ? 1 : 0, data, offset);
		if (sidePot != null) {
			// The recursive call returns an absolute offset, so it is assigned rather than added.
			offset = sidePot.writeTo(data, offset);
		}
		return offset;
	}

	public int readFrom(byte [] data, int offset, Vector allPlayers) {
		//	Read the fields
		chips = GameController.readInt(data, offset);
		// The reader advances 4 bytes per int, so each writeInt must have written exactly 4.
		offset += 4;
		betLevel = GameController.readInt(data, offset);
		offset += 4;
		stake = GameController.readInt(data, offset);
		offset += 4;
		raiseCount = GameController.readInt(data, offset);
		offset += 4;
		overBet = GameController.readInt(data, offset);
		offset += 4;

		int count = GameController.readInt(data, offset);
		offset += 4;

		//	Read the IDs of the players and match them to the passed list of
		//	PlayerRecord objects.
		players.removeAllElements();
		for (int i = 0; i < count; i++) {
			int id = GameController.readInt(data, offset);
			offset += 4;
			PlayerRecord player = GameController.findPlayerById(id, allPlayers);
			players.addElement(player);
		}

		//	Create a secondary side pot if necessary.
		sidePot = null;
		boolean hasSide = (GameController.readInt(data, offset) == 1);
		offset += 4;
		if (hasSide) {
			sidePot = new Pot();
			// A side pot resolves its ids against this pot's players rather than allPlayers, so
			// all of its players must also be listed here.
			offset = sidePot.readFrom(data, offset, players);
		}
		return offset;
	}
}
