/*
 * Runs one table of no-limit hold'em as a singleton state machine that the UI steps by calling
 * advanceState repeatedly, each call doing at most one visible step. The phase and roundNumber
 * fields choose the step: seating, blinds, hole cards, betting, community cards, showdown, pot
 * award, elimination and game end. Seat indexes, pot, pause counters and flags are shared between
 * those steps. During PHASE_BETTING, applyAction takes a player's move, checked against
 * classifyAction and getAllowedActions. startOrResume binds the canvas and reads settings before
 * stepping starts. Players, the running game and settings persist in the MIDP record stores
 * "Player", "Game" and "Settings", using big-endian ints and length-prefixed strings.
 */
package com.welronix.nolimitholdem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameController {
  /**
   * Seeded from the clock and shared by the dealer draw in setUpNewGame and the name pick in
   * initNewPlayer.
   */
  public static final Random random = new Random(System.currentTimeMillis());
  /**
   * Index i of this table pairs with intelligencePool[i], and the constructor rejects tables of
   * different length.
   */
  private static final String[] playerNames = {
    "Slick", "Rick", "Tex", "Slim", "Alex", "Lucky", "Viper", "DRail", "Munson", "Nick",
    "Verbal", "Harley", "Pat", "Mick", "Sam", "Tank", "Ron", "Hooks", "Joe", "Cowboy"
  };
  /**
   * Skill value for each name at the same index, given to default players and to new players in
   * initNewPlayer.
   */
  private static final byte[] intelligencePool =
      new byte[] {10, 7, 3, 7, 5, 5, 3, 7, 1, 10, 10, 3, 7, 7, 1, 3, 10, 10, 10, 5};

  /**
   * Created eagerly, so the deck is initialised when the class is first used.
   */
  public static final GameController INSTANCE = new GameController();

  private GameCanvas table;
  public Vector players;

  public PlayerRecord humanPlayer;
  /**
   * All four are indexes into players. The seat search returns -1 on reaching lastAggressorIndex,
   * which ends a betting round or a showdown. isRoundComplete compares firstToActIndex with
   * dealerIndex to count orbits for round-based blinds.
   */
  private int currentIndex, dealerIndex, lastAggressorIndex, firstToActIndex;
  public final Pot pot = new Pot();
  /**
   * Set after every action and every computer turn, so a human's turn plays its sound and opens
   * the popup only on its first step.
   */
  private boolean freshBettingRound = true;
  /**
   * Busted computer players taken off the table, saved and then cleared by endGame.
   */
  private Vector eliminatedPlayers = new Vector();
  /**
   * 0 covers blinds and hole cards, 1 is preflop betting, 2 to 4 are flop, turn and river, and
   * advanceRound moves 5 into the showdown.
   */
  public byte roundNumber = 0;

  private static final int PHASE_NEW_HAND = 1;
  private static final int PHASE_COUNT_PLAYERS = 2;
  private static final int PHASE_SEATING = 3;
  private static final int PHASE_SET_BLINDS = 4;
  private static final int PHASE_POST_BLINDS = 5;
  private static final int PHASE_DEAL = 6;
  private static final int PHASE_PAUSE = 7;
  private static final int PHASE_BETTING = 8;
  private static final int PHASE_SHOWDOWN = 9;
  private static final int PHASE_AWARD_POT = 10;
  private static final int PHASE_ELIMINATE = 11;
  private static final int PHASE_GAME_WON = 12;
  /**
   * 0 is a halted state where advanceState does nothing. In round 0, PHASE_DEAL means hole cards;
   * in later rounds it means community cards.
   */
  private int phase = PHASE_NEW_HAND;

  // eliminationState values
  private static final int STATE_NEED_MESSAGE = 0;
  private static final int STATE_MESSAGE_SHOWN = 1;
  /**
   * Tracks whether the current busted player's elimination message has been shown, so each message
   * appears once across steps.
   */
  private int eliminationState = STATE_NEED_MESSAGE;

  /**
   * Pause length in steps: a computer that opens a betting round waits 2 * actionDelay steps, and
   * showdown reveals are spaced actionDelay steps apart.
   */
  public byte actionDelay = 0;
  /**
   * Also the seat that gets the next hole card; it moves one seat in the hand after each card is
   * dealt.
   */
  private int smallBlindIndex;
  /**
   * Each advanceState call with a positive counter only decrements it and returns false, so the
   * counters measure steps, not time.
   */
  private int pauseCounter = 0, winnerPauseCounter = 0;
  /**
   * Players holding the best hand seen so far at showdown, or the one player left. Pot awards are
   * taken from the front of this list.
   */
  private final Vector winners = new Vector();
  /**
   * Kept so that an award retried through PHASE_AWARD_POT passes the same showdown value again.
   */
  private boolean showdown = false;
  /**
   * Set after an action so the next step moves to the next seat. While it is set, applyAction
   * throws and getAllowedActions returns only -2.
   */
  private boolean advanceTurn = false;
  /**
   * continueHand moves the button when this is set. Elimination clears it when the button has
   * already been moved or the dealer seat was vacated.
   */
  private boolean dealerNeedsMove = true;
  /**
   * Keeps isRoundComplete false until continueHand runs without startOfHand, so the first hand of
   * a game never counts an orbit.
   */
  private boolean justStarted = true;
  /**
   * Result of the last isPlayerBlocked call. The blind-posting loop uses it to keep the same
   * player current while blocked.
   */
  private boolean lastCallBlocked = false;
  /**
   * Holds the community cards in its holeCards list, so card drawing and saving reuse the player
   * code.
   */
  public final PlayerRecord board = new PlayerRecord(0, null, 3, 0, 0);
  /**
   * handOver means no hand is running: advanceState does nothing and startOrResume starts a new
   * game. waitingForUi also pauses advanceState.
   */
  public boolean handOver = true, waitingForUi = false;
  /**
   * redeal makes continueHand set up a whole new game first. startOfHand sends the first hand of a
   * game straight to the blinds, without seating.
   */
  private boolean redeal = false, startOfHand = false;
  public boolean soundOn = true;
  private boolean autoPopup = true;
  /**
   * One-shot request to open the action menu on the human's next turn even when autoPopup is off.
   */
  public boolean popupPending = false;

  /**
   * Small blind; the big blind and pot.stake at the start of a hand are blind * 2.
   */
  public int blind = 0;
  /**
   * raiseBlinds doubles this when blind is not on the schedule. For example, at the last level
   * 3000 with previousBlind 2000, the new blind is 4000.
   */
  private int previousBlind;
  private static final short[] blindLevels =
      new short[] {
        5, 10, 15, 25, 50, 75, 100, 150, 200, 300, 400, 600, 1000, 1500, 2000, 3000
      };
  // Blind schedule
  static final byte BLIND_FIXED = 0;
  static final byte BLIND_TIME = 1;
  static final byte BLIND_ROUNDS = 2;

  /**
   * The schedule in effect. updateBlindSchedule compares it with the stored setting to detect that
   * the schedule type changed.
   */
  public byte blindsType;
  private long blindTimerStart;
  /**
   * Interval for time-based blinds, counted from blindTimerStart.
   */
  private int blindTimeoutMs;
  /**
   * Remaining completed orbits before round-based blinds rise.
   */
  private short blindRounds;

  /**
   * Both compare two different literals, so both are false: the terse messages and the platform
   * default string encoding are used.
   */
  public static final boolean VERBOSE = "false".equals("true");
  public static final boolean USE_UTF = "false".equals("true");
  /**
   * -1 before nextStartupStage is first called.
   */
  public static byte startupStage = -1;

  private GameController() {
    // Sets up the card deck once, at construction of the singleton.
    Card.initDeck();
    if (playerNames.length != intelligencePool.length)
      throw new RuntimeException("playerNames and intelligencePool don't match");
  }

  /** Starts a new game or resumes a saved one. */
  public final boolean startOrResume(boolean newGame) {
    // The canvas must be bound before continueHand plays sounds or shows messages.
    table = TexasHoldem.canvas;
    // Settings come from the in-memory table, so values stored on the device are only seen if
    // loadSettings ran earlier; otherwise the defaults in getBooleanSetting apply.
    soundOn = getBooleanSetting("soundOn");
    autoPopup = getBooleanSetting("autoPopup");

    // If the human has already folded and fastAfterHumanFold is on, the delay drops by 3 with a
    // floor of 0: speed 6 becomes 3, speed 3 becomes 0.
    actionDelay = (byte) getGameSpeed();
    if (humanPlayer != null && !humanPlayer.inHand && getBooleanSetting("fastAfterHumanFold"))
      actionDelay = (byte) Math.max(actionDelay - 3, 0);

    // The return value is continueHand's, which is false when the hand cannot start.
    if (newGame || handOver) {
      handOver = false;
      setUpNewGame();
      return continueHand();
    } else {
      // Resuming keeps the blind interval or round countdown unless the schedule type changed, but
      // a time-based clock restarts from now.
      updateBlindSchedule(false);
      // Picks up edits made to stored players while the game was paused, matched by record id.
      syncPlayersFromStore();
      GameCanvas.mainPanel.reset();
      waitingForUi = false;
      return true;
    }
  }

  /**
   * Stacks are reset in the store before the players are loaded, so each loaded player starts at
   * their buy-in.
   */
  private void setUpNewGame() {
    resetPlayerStacks(true);
    humanPlayer = loadHumanPlayer();

    players = loadComputerPlayers();
    // The finished game's busted players are not saved over the new game's seats.
    eliminatedPlayers.removeAllElements();
    // Removes stored computer players whose stack is still zero after the reset.
    for (int i = players.size() - 1; i >= 0; i--)
      if (((PlayerRecord) players.elementAt(i)).stack == 0) players.removeElementAt(i);
    // The human sits at index 0, which the elimination code relies on when it wraps indexes to 0,
    // or to 1 while the human sits out.
    players.insertElementAt(humanPlayer, 0);

    resetPlayerFlags();
    // Random button. If it lands on an empty stack it moves one seat on, but never past the last
    // index.
    dealerIndex = Math.abs(random.nextInt()) % players.size();
    if (getDealer().stack == 0 && dealerIndex < players.size() - 1) dealerIndex += 1;
    firstToActIndex = dealerIndex;
    lastAggressorIndex = dealerIndex;
    currentIndex = dealerIndex;
    justStarted = true;

    // Cleared so the first continueHand keeps the button drawn here instead of moving it.
    dealerNeedsMove = false;
    updateBlindSchedule(true);
    // Every new game restarts at the starting blind, whatever the schedule.
    blind = previousBlind = getStartingSmallBlind();
    table.onIdle();
    // Lets continueHand go straight to PHASE_SET_BLINDS when two or more players are in the hand.
    startOfHand = true;
  }

  /**
   * With a fixed schedule this resets the blind to the setting on every call. With time-based
   * blinds the clock restarts on every call, and the interval is reloaded only on a reset or a
   * schedule change. The round countdown is reloaded on the same terms.
   */
  private void updateBlindSchedule(boolean resetTimers) {
    byte scheduleType = getBlindsType();

    if (scheduleType == BLIND_FIXED) {
      blind = getStartingSmallBlind();
      previousBlind = blind;
      blindTimeoutMs = 0;
      blindTimerStart = 0;
      blindRounds = 0;
    } else if (scheduleType == BLIND_TIME) {
      blindTimerStart = System.currentTimeMillis();
      if (resetTimers || blindsType != scheduleType)
        blindTimeoutMs = getBlindIncreaseSeconds() * 1000;
    } else if (scheduleType == BLIND_ROUNDS) {
      if (resetTimers || blindsType != scheduleType) blindRounds = getBlindIncreaseRounds();
    }

    // Assigned last, so the checks above still see the previous type.
    blindsType = scheduleType;
  }

  /** Load players fresh and synchronize with players in game. */
  private void syncPlayersFromStore() {
    // The human is added at index 0 so it is matched the same way as the computer players.
    Vector storedPlayers = loadComputerPlayers();
    storedPlayers.insertElementAt(loadHumanPlayer(), 0);
    for (int i = 0; i < players.size(); i++) {
      PlayerRecord current = (PlayerRecord) players.elementAt(i);
      boolean updated = false;
      for (int j = 0; j < storedPlayers.size() && !updated; j++) {
        PlayerRecord updatedPlayer = (PlayerRecord) storedPlayers.elementAt(j);
        if (updatedPlayer.id == current.id) {
          // copyFrom overwrites the seated player's record with the stored one; one match per
          // player is enough.
          current.copyFrom(updatedPlayer);
          updated = true;
        }
      }
      // Players no longer in the store are marked deleted, which stops later saves and deletes for
      // them.
      if (!updated) current.deleted = true;
    }
  }

  // Returns true if game can continue after loading the player.
  private boolean continueHand() {
    // Set after a game is won, so the next hand belongs to a new game.
    if (redeal) setUpNewGame();
    for (int i = 0; i < players.size(); i++) ((PlayerRecord) players.elementAt(i)).resetRound();
    // Saves stacks after every hand, so a resumed or new game loads current chip counts.
    savePlayers(players);
    if (dealerNeedsMove) {
      // Moves to the next seat, skipping busted players who sit out. If that seat has no chips and
      // is not respawning, it moves one more seat, unless it is already the last index.
      dealerIndex = nextSeatAfter(dealerIndex);
      PlayerRecord currentDealer = getDealer();
      if (currentDealer.stack == 0 && !currentDealer.respawning && dealerIndex < players.size() - 1)
        dealerIndex += 1;
    }

    roundNumber = 0;
    // Seating runs first except at the start of a game with two or more players in the hand.
    if (startOfHand && countActivePlayers() > 1) phase = PHASE_SET_BLINDS;
    else phase = PHASE_SEATING;
    if (!startOfHand) {
      justStarted = false;
      lastAggressorIndex = dealerIndex;
      // Seating walks the table from the first index.
      currentIndex = 0;
    }
    startOfHand = false;
    actionDelay = (byte) getGameSpeed();
    board.resetRound();
    // A fresh shuffle for each hand; loadGameState shuffles again and removes the cards already in
    // play.
    Card.shuffleDeck();
    pot.reset();
    pauseCounter = winnerPauseCounter = 0;
    winners.removeAllElements();
    advanceTurn = false;
    freshBettingRound = true;
    popupPending = false;
    redeal = lastCallBlocked = showdown = false;
    eliminationState = STATE_NEED_MESSAGE;
    // Reset to move the button next hand; elimination may clear it again.
    dealerNeedsMove = true;

    // On false, the hand is marked over and advanceState turns the false result into
    // cancelNewGame.
    if (!GameController.isEnabled()) {
      handOver = true;
      return false;
    }

    table.playSound((byte) 1);
    // Only the human's cards start face up; showdown and all-in run-outs reveal the others.
    showHumanCards();
    GameCanvas.mainPanel.reset();
    waitingForUi = false;
    return true;
  }

  public final PlayerRecord getCurrentPlayer() {
    return (PlayerRecord) players.elementAt(currentIndex);
  }

  public final PlayerRecord getDealer() {
    return (PlayerRecord) players.elementAt(dealerIndex);
  }

  public final void endGame() {
    // Saves the running hand first, then the seated and eliminated players, so busted players'
    // records are written before the list is cleared.
    saveGameState();
    savePlayers(players);
    savePlayers(eliminatedPlayers);
    eliminatedPlayers.removeAllElements();
    // Stops advanceState until startOrResume clears the flag.
    waitingForUi = true;

    TexasHoldem.showHomeScreen();
  }

  /*---------- GAME PROGRESS ----------*/

  /** Progress through a single step of game logic. */
  public final boolean advanceState() {
    if (handOver || waitingForUi) return false;

    if (roundNumber == 0) {
      // before flop
      DEAL:
      {
        // In round 0 the phase numbers drive three stages in this order. PHASE_SET_BLINDS sets up
        // the blinds, PHASE_POST_BLINDS loops over blind posting, and PHASE_DEAL deals hole cards.
        // Breaking BLIND_POST skips the setup; breaking DEAL skips straight to dealing.
        BLIND_POST:
        {
          switch (phase) {
            case 0:
              return false;
            case PHASE_NEW_HAND:
              // A hand that cannot start halts the state machine in phase 0 and tells the app to
              // cancel the new game.
              if (!continueHand()) {
                TexasHoldem.cancelNewGame();
                phase = 0;
                return false;
              }
              return true;
            case PHASE_COUNT_PLAYERS:
              // Reached when blinds find fewer than two players in the hand. The hand stays over
              // until startOrResume begins another game.
              if (countActivePlayers() > 1) {
                phase = PHASE_SEATING;
                return true;
              }
              table.showMessage("Not enough players");
              handOver = true;
              return true;
            case PHASE_SEATING:
              // Seat respawned players and players who return to the table.
              while (true) {
                if (advanceTurn) {
                  advanceTurn = false;
                  if (currentIndex < players.size() - 1) ++currentIndex;
                  else {
                    currentIndex = dealerIndex;
                    ++phase;
                    break;
                  }
                }

                PlayerRecord current = getCurrentPlayer();
                // A player with chips who is not respawning and was sitting out rejoins. Setting
                // owesBigBlind makes actPreflop charge that player a big blind.
                if (!current.respawning) {
                  if (current.stack > 0 && current.waitingToRejoin) {
                    current.waitingToRejoin = false;
                    current.owesBigBlind = true;
                  }
                  advanceTurn = true;
                  continue;
                }

                // respawning is set during elimination for players who sit down again. They get a
                // fresh name and stack here.
                if (current.stack == 0) initNewPlayer(current);
                // Returns before clearing respawning, so the same player is retried next step.
                if (isPlayerBlocked(current)) return true;
                current.respawning = false;
                // After the message the step ends, so each seated player's announcement gets its
                // own step.
                table.showMessage(GameController.formatMessage("&1 sits down!", current.name, null));
                advanceTurn = true;
                return true;
              }
              break;
            // Falls out of the switch into the blind setup below.
            case PHASE_SET_BLINDS:
              break;
            case PHASE_POST_BLINDS:
              break BLIND_POST;
            case PHASE_DEAL:
              break DEAL;
            case PHASE_PAUSE:
              // Pause before a computer opens preflop betting. It ends with roundNumber 1 and
              // PHASE_BETTING.
              if (isPlayerBlocked(getCurrentPlayer())) return true;
              if (pauseCounter > 0) {
                --pauseCounter;
                return false;
              }
              ++roundNumber;
              phase = PHASE_BETTING;
              return true;
            // Phases that belong to later rounds do nothing while roundNumber is 0.
            default:
              return true;
          }

          // Too few players in the hand goes back to the count, which either seats again or ends
          // the hand.
          if (countActivePlayers() < 2) {
            phase = PHASE_COUNT_PLAYERS;
            return false;
          }
          // Moves on to PHASE_POST_BLINDS.
          ++phase;

          /*---------- POST BLINDS ----------*/
          smallBlindIndex = nextSeatInHand(dealerIndex);
          // A blind increase is announced in its own step. The next step is already in
          // PHASE_POST_BLINDS and skips this setup, so the check runs once per hand.
          if (blindTimeExpired()) {
            raiseBlinds();
            // The stake opens at the big blind, so players who have only posted small amounts
            // still have to call up to it.
            pot.stake = blind * 2;
            table.showMessage(
                GameController.formatMessage("Blinds: &1", formatBlindLevel(blind), null));
            return true;
          }
          pot.stake = blind * 2;
        }
        // The dealer button moves on if the dealer is no longer in the hand.
        if (!getDealer().inHand) {
          dealerIndex = nextSeatInHand(dealerIndex);
          smallBlindIndex = nextSeatInHand(dealerIndex);
        }
        // After a successful post, move to the next seat in the hand. Returning to the dealer
        // means every seat has had its turn, and dealing begins.
        if (advanceTurn) {
          advanceTurn = false;
          currentIndex = nextSeatInHand(currentIndex);
          if (currentIndex == dealerIndex) ++phase;
        }
        // Seats that owe nothing are skipped within one step. A blocked poster leaves advanceTurn
        // unset, so the same seat is retried next step.
        while (phase == PHASE_POST_BLINDS) {
          if (actPreflop()) {
            if (!lastCallBlocked) advanceTurn = true;
            return true;
          } else {
            currentIndex = nextSeatInHand(currentIndex);
            if (currentIndex == dealerIndex) ++phase;
          }
        }
        // Dealing starts from the small blind seat, so the dealer receives the last card of each
        // lap.
        currentIndex = dealerIndex;
      }

      PlayerRecord receiver = getCardReceiver();

      /*---------- DEAL ----------*/
      if (pauseCounter > 0) {
        --pauseCounter;
        return false;
      }
      table.playSound((byte) 2);
      receiver.addCard(Card.drawCard());

      // Dealing is over when the dealer, who receives last in each lap, holds two cards.
      if (smallBlindIndex == dealerIndex && receiver.holeCards.size() == 2) {
        // Preflop action starts three seats in the hand after the button, just after the big
        // blind, for example seat 3 when seats 0 to 3 are in the hand with seat 0 on the button.
        // Setting lastAggressorIndex there lets the big blind act before the round closes.
        if (countActivePlayers() == 2)
          currentIndex = lastAggressorIndex = dealerIndex; // Heads up: dealer first
        else
          currentIndex = lastAggressorIndex = nextSeatInHand(nextSeatInHand(nextSeatInHand(dealerIndex)));

        // A human acts at once. A computer is preceded by a pause of 2 * actionDelay steps, and
        // the PHASE_PAUSE case above raises roundNumber to 1 afterwards. Both paths reach
        // round 1 betting.
        if (getCurrentPlayer().type == 1) {
          ++roundNumber;
          phase = PHASE_BETTING;
        } else {
          phase = PHASE_PAUSE;
          pauseCounter = 2 * actionDelay;
        }
      } else {
        // Passes the next card to the following seat in the hand.
        smallBlindIndex = nextSeatInHand(smallBlindIndex);
        pauseCounter = 2;
      }
    }
    // Betting.
    else if (phase == PHASE_BETTING) {
      // An all-in player has no decision, so the search below moves past them.
      if (getCurrentPlayer().allIn) {
        advanceTurn = true;
      }

      while (advanceTurn) {
        advanceTurn = false;
        // When everyone else has folded, the last player wins without a showdown.
        int singleActivePlayerIndex = findOnlyEnabledIndex();
        /*---------- ONLY ONE PLAYER LEFT ----------*/
        if (singleActivePlayerIndex >= 0) {
          currentIndex = singleActivePlayerIndex;
          winners.addElement(getCurrentPlayer());
          awardPot(false);
          return true;
        }
        // Find a player who needs to make a decision.
        int index = findNextActorIndex();
        if (index >= 0) {
          if (getCurrentPlayer().allIn) advanceTurn = true;
          else break;
        } else {
          advanceRound();
          return true;
        }
      }
      PlayerRecord cPlayer = getCurrentPlayer();

      /*---------- ALL BUT ONE PLAYER ALL IN ----------*/
      if (countPlayersWhoCanAct() < 2 && (cPlayer.allIn || cPlayer.roundBet == pot.getTotalLevel())) {
        advanceRound();
        return true;
      }

      // The human's turn repeats this branch every step until applyAction is called. Sound and the
      // popup happen only on the first step.
      if (cPlayer.type == 1) {
        table.showYourTurn();
        if (freshBettingRound) {
          table.playSound((byte) 5);
          if (autoPopup || popupPending) {
            table.showActionMenu();
            popupPending = false;
          }
        }
        freshBettingRound = false;
      } else {
        // A computer waits while the view is busy with it. Otherwise the betting strategy makes
        // its decision.
        if (isPlayerBlocked(cPlayer)) return true;
        table.playSound((byte) 6);
        freshBettingRound = true;
        BettingStrategy.INSTANCE.decideAction(cPlayer);
      }
    }
    // Deal the community cards.
    else if (phase == PHASE_DEAL) {
      if (pauseCounter > 0) {
        --pauseCounter;
        return false;
      }

      // Deals one card per step until the board holds 3 cards in round 2, 4 in round 3 and 5 in
      // round 4. The flop therefore takes three steps, each followed by a two-step pause.
      if ((roundNumber != 2 || board.holeCards.size() != 3)
          && (roundNumber != 3 || board.holeCards.size() != 4)
          && (roundNumber != 4 || board.holeCards.size() != 5)) {
        board.addCard(Card.drawCard());
        pauseCounter = 2;
      } else {
        // The first actor, set in advanceRound, bets at once if human, or after a 2 * actionDelay
        // pause if a computer.
        if (getCurrentPlayer().type == 1) phase = PHASE_BETTING;
        else {
          phase = PHASE_PAUSE;
          pauseCounter = 2 * actionDelay;
        }
        return false;
      }
    }
    // Pause before the next betting round.
    else if (phase == PHASE_PAUSE) {
      // A computer whose seat is blocked in the view holds the pause until it is let through.
      if (isPlayerBlocked(getCurrentPlayer())) return true;
      if (pauseCounter > 0) {
        --pauseCounter;
        return false;
      }

      phase = PHASE_BETTING;

      return false;
    }
    // Showdown.
    else if (phase == PHASE_SHOWDOWN) {
      // Spaces the reveals so each hand stays readable.
      if (winnerPauseCounter > 0) {
        --winnerPauseCounter;
        return false;
      }

      if (advanceTurn) {
        advanceTurn = false;
        // Reveals start at the last aggressor and go round the seats in the hand. Getting back to
        // the last aggressor means everyone has shown, and the first winner is paid.
        if (findNextActorIndex() < 0) { // Final player has spoken
          currentIndex = players.indexOf(winners.elementAt(0));
          awardPot(true);
          return true;
        }
      }
      PlayerRecord checkedDown = getCurrentPlayer();
      if (isPlayerBlocked(checkedDown)) return true;
      // The hand is evaluated before the message and the comparison below so its description and
      // rank are ready.
      checkedDown.cardsShown = true;
      checkedDown.evaluate();
      checkedDown.recordAction();

      if (VERBOSE) {
        table.showLongMessage(
            GameController.formatMessage(
                "&1 has &2",
                checkedDown.name,
                checkedDown.describeHand(true)));
      } else {
        // The description's first letter is capitalised because it opens the message.
        String showdownMessage = checkedDown.describeHand(true);
        char first = showdownMessage.charAt(0);
        if (Character.isLowerCase(first))
          showdownMessage = Character.toUpperCase(first) + showdownMessage.substring(1);
        table.showLongMessage(showdownMessage);
      }

      // A better hand empties the list and a tie joins it. For example, a pair of kings after a
      // pair of tens replaces it, and a second pair of kings is added.
      if (winners.isEmpty()) winners.addElement(checkedDown);
      else {
        int comparison =
            checkedDown.compareHands(true, (PlayerRecord) winners.elementAt(0), true);
        // A showdown resumed from a save reveals again players already in the reloaded winners.
        if (comparison >= 0 && !winners.contains(checkedDown)) {
          if (comparison > 0) winners.removeAllElements();
          winners.addElement(checkedDown);
        }
      }
      advanceTurn = true;
      winnerPauseCounter = actionDelay;
    }
    // Award the pot.
    else if (phase == PHASE_AWARD_POT) {
      // Retries the award after a block, or pays the next winner still in the list.
      currentIndex = players.indexOf(winners.elementAt(0));
      awardPot(showdown);
    }
    // Eliminate players with no money.
    else if (phase == PHASE_ELIMINATE) {
      // Where the button will sit next hand. It is shifted in step with removals so blind duties
      // land on the right seats.
      int postEliminationDealer = dealerIndex; // saved dealer
      if (dealerNeedsMove) postEliminationDealer = nextSeatAfter(postEliminationDealer);
      while (true) {
        if (advanceTurn) {
          advanceTurn = false;
          if (currentIndex < players.size() - 1) {
            eliminationState =
                STATE_NEED_MESSAGE; // Prepare to show eliminated message for
                                    // the next player
            ++currentIndex;
          } else break;
        }
        PlayerRecord player = getCurrentPlayer();
        if (player.stack == 0) {
          if (isPlayerBlocked(player)) return true;
          // Players already sitting out are not announced again.
          if ((eliminationState == STATE_NEED_MESSAGE) && !player.waitingToRejoin) {
            table.showMessage(GameController.formatMessage("&1 is eliminated!", player.name, null));
            eliminationState = STATE_MESSAGE_SHOWN;
            return true;
          }
          if ((eliminationState != STATE_NEED_MESSAGE)
              && (eliminationState != STATE_MESSAGE_SHOWN)) continue;
          // Respawn
          if (getBooleanSetting("playerRespawn")
              && player.type == 2
              && player.id >= 0) {
            player.respawning = true;
            table.showBriefMessage("");
            advanceTurn = true;
            return true;
          }
          // The seat that will post the small blind next hand.
          int postEliminationSmallBlind = nextSeatAfter(postEliminationDealer);

          // If the busted player would have held the button or small blind, the seat after the
          // next small blind is marked to owe a big blind.
          if ((currentIndex == postEliminationDealer) || (currentIndex == postEliminationSmallBlind))
            ((PlayerRecord) players.elementAt(nextSeatAfter(postEliminationSmallBlind))).owesBigBlind = true;

          // A busted computer player leaves the table view and joins the eliminated list, which
          // endGame saves.
          if (player.type == 2) {
            GameCanvas.mainPanel.removeHand(player);
            eliminatedPlayers.addElement(player);

            // If the dealer is removed the button keeps its index, which then refers to the next
            // seat. Removals before the dealer shift it and the post-elimination dealer down by
            // one.
            if (currentIndex == dealerIndex) {
              dealerNeedsMove = false;
              postEliminationDealer = dealerIndex;
            } else if (currentIndex < dealerIndex) {
              --dealerIndex;
              if (currentIndex < postEliminationDealer) --postEliminationDealer;
            }
            if (currentIndex < firstToActIndex) --firstToActIndex;
            // Wrap indexes that ran past the end of the table.
            if (dealerIndex >= players.size()) dealerIndex = humanPlayer.waitingToRejoin ? 1 : 0;
            if (postEliminationDealer >= players.size()) {
              postEliminationDealer = humanPlayer.waitingToRejoin ? 1 : 0;
            }
            if (firstToActIndex >= players.size()) {
              firstToActIndex = humanPlayer.waitingToRejoin ? 1 : 0;
            }

            if (currentIndex < players.size()) {
              eliminationState = STATE_NEED_MESSAGE;
              player.waitingToRejoin = true;
              // The player will have moved out of this position, so get the
              // next player.
              return true;
            }
            // The removed player was at the end of the table, so the walk restarts at the first
            // seat.
            currentIndex = 0;
          } else {
            // A busted human stays seated and sits out. The first-to-act index, the next dealer
            // and the button move past that seat.
            if (currentIndex == firstToActIndex) firstToActIndex = nextSeatAfter(firstToActIndex);

            if (currentIndex == postEliminationDealer)
              postEliminationDealer = nextSeatAfter(postEliminationDealer);

            if (currentIndex == dealerIndex) {
              dealerIndex = nextSeatAfter(dealerIndex);
              dealerNeedsMove = false;
              postEliminationDealer = dealerIndex;
            }
            if (currentIndex < players.size() - 1) {
              advanceTurn = true;
              eliminationState = STATE_NEED_MESSAGE;
              player.waitingToRejoin = true;
              continue;
            }
          }
        } else if (currentIndex < players.size() - 1) {
          advanceTurn = true;
          continue;
        }
        break;
      }

      // The table keeps dealing while respawn is on or while two or more players have chips.
      // findLastActivePlayer returns null in both the many-player and the no-player case.
      if (getBooleanSetting("playerRespawn") || findLastActivePlayer() == null) {
        roundNumber = 0;
        phase = PHASE_NEW_HAND;
      } else phase = PHASE_GAME_WON;
      return true;
    }
    // Player victorious; human left program open.
    else if (phase == PHASE_GAME_WON) {
      // Shows the player left with chips as the game's winner.
      table.setWinner(findLastActivePlayer());
      // redeal makes continueHand deal a fresh game with stacks reset. The players are saved
      // first, so the statistics keep the last hand.
      savePlayers(players);
      redeal = true;
      roundNumber = 0;
      phase = PHASE_NEW_HAND;
    }
    return true;
  }

  public final void applyAction(PlayerRecord player, int action, boolean showdown) {
    // -2 means the player cannot act, and the call is ignored before any turn checks.
    int actionType = classifyAction(player, action);
    if (actionType == -2) return;

    // Moves out of turn, during a pending seat change or outside betting are errors, not ignored.
    if (player != getCurrentPlayer() || advanceTurn || phase != PHASE_BETTING)
      throw new RuntimeException("Player " + player + " can not make a move now.");

    // A computer bet or raise is at least the minimum raise.
    if (player.type == 2 && (actionType == 1 || actionType == 3)) {
      // Index 2 of the allowed actions is the minimum raise amount, so a short computer raise is
      // lifted to it and classified again.
      int allowed[] = getAllowedActions(player);
      if (allowed.length > 2 && action < allowed[2]) {
        action = allowed[2];
        actionType = classifyAction(player, action);
      }
    }
    // The next human turn counts as fresh, so its sound and popup come again.
    freshBettingRound = true;

    /* FOLD */
    if (actionType == -1) {
      table.playSound((byte) 3);
      // A fold is recorded as -1 for the player's stats before the player leaves the hand.
      player.recordBet(-1);
      player.roundBet = 0;
      player.inHand = false;
      advanceTurn = true;

      if (player.type == 1 && getBooleanSetting("fastAfterHumanFold"))
        actionDelay = (byte) Math.max(actionDelay - 3, 0);

      table.showMessage(
          GameController.formatMessage(VERBOSE ? "&1 folds" : "&1 folds", player.name, null));
    }
    /* CHECK */
    else if (actionType == 0) {
      // A check is only valid when the player has already matched the stake.
      if (player.roundBet < pot.getTotalStake())
        throw new RuntimeException("Player " + player.name + " can not check.");
      player.recordBet(0);
      advanceTurn = true;
      table.showMessage(
          GameController.formatMessage(VERBOSE ? "&1 checks" : "&1 checks", player.name, null));
    } else {
      /* VALIDATE BET */
      if ((actionType == 4
              || actionType == 2
              || player.roundBet + action >= pot.getTotalStake())
          == false) {
        throw new RuntimeException("Player " + player.name + " did not bet enough.");
      }
      // A call can never put in more than the stake requires.
      if (actionType == 2 && player.roundBet + action > pot.getTotalStake()) {
        throw new RuntimeException("Player " + player.name + " can not call with more.");
      }
      player.recordBet(action);

      // These are computed before commitBet, from the state before the chips go in.
      // wouldHaveCalled is true when there was nothing to call.
      int totalRaise = getTotalBetAfter(player, action);
      int startingStack = player.stack;
      boolean wouldHaveCalled = (player.roundBet == pot.getTotalStake());

      commitBet(action, true);

      if (actionType == 2) {
        table.showMessage(
            GameController.formatMessage(VERBOSE ? "&1 calls" : "&1 calls", player.name, null));
      }
      // An all-in below the player's stack is announced as a bet or a raise.
      else if (actionType == 1
          || (actionType == 4
              && !showdown
              && action < startingStack
              && wouldHaveCalled)) {
        table.playSound((byte) 4);
        table.showMessage(
            GameController.formatMessage(
                VERBOSE ? "&1 bets &2" : "&1 bets &2",
                player.name,
                GameController.formatMoney(action)));
      } else if (actionType == 3
          || (actionType == 4 && !showdown && action < startingStack)) {
        table.playSound((byte) 4);
        table.showMessage(
            GameController.formatMessage(
                VERBOSE ? "&1 raises &2" : "&1 raises &2",
                player.name,
                GameController.formatMoney(totalRaise)));
      } else if (actionType == 4) {
        table.playSound((byte) 4);
        table.showMessage(GameController.formatMessage("&1 is all in", player.name, null));
      }

      advanceTurn = true;
    }
  }

  /**
   * How far the player's total goes past the stake. For example, roundBet 20, amount 80 and stake
   * 50 give 50.
   */
  public int getTotalBetAfter(PlayerRecord player, int amountToBet) {
    return player.roundBet + amountToBet - pot.getTotalStake();
  }

  /**
   * Inverse of getTotalBetAfter: raising to 50 over a stake of 50 with roundBet 20 needs 80 more
   * chips.
   */
  public int getAmountForBetTo(PlayerRecord player, int totalBetAfterAction) {
    return totalBetAfterAction - player.roundBet + pot.getTotalStake();
  }

  /**
   * Classify an action.
   *
   * @param player who will act.
   * @param action the action to classify.
   * @return -2 not allowed, -1 fold, 0 check, 1 bet, 2 call, 3 raise or 4 all in.
   */
  public final int classifyAction(PlayerRecord player, int action) {
    // Order matters. An amount that uses the whole stack is all-in first, so with stack 0 even 0
    // is all-in. An amount equal to maxCallFor is a call before the opponents' cap is tested. A
    // non-call below the stake throws.
    int actionType;
    if (action == -2) actionType = -2;
    else if (action == -1) actionType = -1;
    else if (player.stack - action <= 0) actionType = 4;
    else if (action == 0) actionType = 0;
    else if (action == maxCallFor(player)) actionType = 2;
    else if (maxCallableAmount(player) - action <= 0) actionType = 4;
    else if (player.roundBet == pot.getTotalStake() && action > 0) actionType = 1;
    else if (player.roundBet + action > pot.getTotalStake()) actionType = 3;
    else
      throw new RuntimeException(
          "Unknown action for player " + player + " and amount " + action);
    return actionType;
  }

  /**
   * Get a list of allowed actions for the player: fold (-1), the amount to call or check, and
   * when raising is possible the minimum raise and the all-in amount.
   *
   * @param player the Player
   * @return The list of allowed actions. If the player can not act, returns only -2.
   */
  public final int[] getAllowedActions(PlayerRecord player) {
    // Only the current player in the hand during betting, with no seat change pending, gets real
    // actions.
    if (player != getCurrentPlayer() || advanceTurn || !player.inHand || phase != PHASE_BETTING)
      return new int[] {-2};

    /* APPLY RESTRICTED RAISING */
    int minimumRaise = blind * 2;
    // The minimum raise is the big blind, or pot.overBet if that is larger and restricted raising
    // is on.
    if (minimumRaise < pot.overBet && getBooleanSetting("restrictedRaising")) {
      minimumRaise = pot.overBet;
    }

    /*
     * If a player can raise, they can also can all in, so they could have a
     * total of four actions; else they can have two actions
     */
    int totalPossibleActions;
    if (canRaise(player)) {
      // Does the player have enough to all-in? Does anyone else have enough to
      // match?
      if (player.stack <= pot.getTotalStake() - player.roundBet + minimumRaise
          || maxCallableAmount(player) <= pot.getTotalStake() - player.roundBet + minimumRaise) {
        totalPossibleActions = 3; // fold/check, call, raise
      } else {
        totalPossibleActions = 4; // fold/check, call, raise, all in
      }
    } else {
      totalPossibleActions = 2;
    }

    int[] actions = new int[totalPossibleActions];
    actions[0] = -1;
    // A value of 0 here means check; the call is capped at the stack.
    actions[1] = Math.min(maxCallFor(player), player.stack);
    if (totalPossibleActions >= 3) {
      // The minimum raise amount, capped at the stack and at what opponents can match.
      actions[2] = Math.min(actions[1] + minimumRaise, Math.min(maxCallableAmount(player), player.stack));
    }
    if (totalPossibleActions >= 4) {
      actions[3] = Math.min(player.stack, maxCallableAmount(player));
    }
    return actions;
  }

  public boolean canActNow(PlayerRecord player) {
    return (player == getCurrentPlayer() && !advanceTurn && player.inHand && phase == PHASE_BETTING);
  }

  /*
   * Returns whether a player can raise/bet. If false, the moves are
   * fold or check, and call.
   */
  public final boolean canRaise(PlayerRecord player) {
    // A raise needs chips beyond the call, an opponent able to match more than the call, and at
    // least two players still able to act.
    return (player.stack > (pot.getTotalStake() - player.roundBet)
        && maxCallableAmount(player) > (pot.getTotalStake() - player.roundBet)
        && countPlayersWhoCanAct() > 1);
  }

  private int maxCallFor(PlayerRecord player) {
    // The amount needed to match the stake, capped at what opponents can still match.
    return Math.min(maxCallableAmount(player), pot.getTotalStake() - player.roundBet);
  }

  /*---------- BLINDS ----------*/

  /** Distance to the dealer starting with the current player. */
  public final int getSeatsToDealer() {
    // For example, with 6 seats and the dealer at 4, current seat 1 gives 6 - 4 + 1 = 3. The
    // current seat equal to the dealer gives the full table size.
    int result = 0;
    if (currentIndex > dealerIndex) result = currentIndex - dealerIndex;
    else result = players.size() - dealerIndex + currentIndex;
    return result;
  }

  private boolean blindTimeExpired() {
    // The time check compares wall-clock time, so time-based blinds keep counting between steps.
    if (blindsType == BLIND_TIME) {
      if (System.currentTimeMillis() - blindTimerStart >= blindTimeoutMs) return true;
    }
    // Each call made when an orbit is complete uses up one round. It is called once per hand
    // during blind setup.
    if (blindsType == BLIND_ROUNDS && isRoundComplete()) {
      --blindRounds;
      if (blindRounds <= 0) return true;
    }
    return false;
  }

  /**
   * Restarts the time or round countdown before the level changes.
   */
  private void raiseBlinds() {
    if (blindsType == BLIND_TIME) {
      blindTimeoutMs = getBlindIncreaseSeconds() * 1000;
      blindTimerStart = System.currentTimeMillis();
    } else if (blindsType == BLIND_ROUNDS) {
      blindRounds = getBlindIncreaseRounds();
    }

    // The next level follows the current blind on the schedule. The last level and blinds that are
    // not on the schedule fall back to doubling previousBlind.
    int newBlind = previousBlind * 2;
    for (int i = 0; i < blindLevels.length - 1; i++) {
      if (blindLevels[i] == blind) {
        newBlind = blindLevels[i + 1];
        break;
      }
    }

    previousBlind = blind;
    blind = newBlind;
    table.onIdle();
  }

  private boolean isRoundComplete() {
    // firstToActIndex moves only when seats are removed, so this holds each time the button comes
    // back to that seat.
    return dealerIndex == firstToActIndex && !justStarted;
  }

  /** Posts the blinds the current player owes before the cards are dealt. */
  private boolean actPreflop() {
    // Returns true when the current seat owed a blind and tried to post it, blocked or not.
    // Returns false when the seat owes nothing, so the caller moves on.
    PlayerRecord cPlayer = getCurrentPlayer();

    /*---------- HEADS UP ----------*/
    if (countActivePlayers() == 2) {
      // Heads up, the dealer posts the small blind. Only the other player's big blind counts as a
      // raise that moves the last aggressor.
      cPlayer.owesSmallBlind = false;
      cPlayer.owesBigBlind = false;

      if (currentIndex == dealerIndex) {
        // Dealer: small blind
        postBlind(true, false, false);
        return true;
      } else {
        // Other player: big blind
        postBlind(false, true, true);
        return true;
      }
    }

    /*---------- NORMAL BLINDS ----------*/
    boolean bigBlindChecks = false;

    // The seat after the button owes the small blind unless it already owes a big blind as a
    // returning player.
    if (currentIndex == nextSeatInHand(dealerIndex) && !cPlayer.owesBigBlind) {
      cPlayer.owesSmallBlind = true;
    }
    if (currentIndex == nextSeatInHand(nextSeatInHand(dealerIndex))) {
      /*---------- BIG BLIND ----------*/
      cPlayer.owesBigBlind = true;
      // Only the big blind at its normal seat is posted as a raise. A returning player's big blind
      // elsewhere is posted as a plain blind.
      bigBlindChecks = true;
    }

    // Players flagged owesBigBlind post the big blind, plus the small blind if owesSmallBlind is
    // also set.
    // Returning true while blocked keeps the same player current.
    if (cPlayer.owesBigBlind) {
      if (postBlind(cPlayer.owesSmallBlind, true, bigBlindChecks)) {
        cPlayer.owesSmallBlind = false;
        cPlayer.owesBigBlind = false;
      }
      return true;
    }

    if (cPlayer.owesSmallBlind) {
      if (postBlind(true, false, false)) cPlayer.owesSmallBlind = false;
      return true;
    } else return false;
  }

  /*
   * Posts blinds for the current player.
   *
   * @return false if the player is blocked.
   */
  private boolean postBlind(boolean smallBlind, boolean bigBlind, boolean raise) {
    // Returns false without posting while the seat is blocked, so the owed flags stay set for the
    // retry.
    PlayerRecord cPlayer = getCurrentPlayer();
    if (isPlayerBlocked(cPlayer)) return false;
    // smallBlind adds one small blind and bigBlind adds a big blind. For example, blind 25 with
    // both set is 75.
    int amount = (smallBlind ? blind : 0) + (bigBlind ? blind * 2 : 0);
    // A blind is capped at what any opponent could still match.
    int absoluteCap = maxCallableAmount(cPlayer);
    int actualAmount = Math.min(amount, absoluteCap);

    // A stack short of the blind goes in whole. For example, big blind 50 with stack 30 puts in 30
    // and announces all in; stack 40 with an opponent cap of 20 posts 20 as a normal blind.
    if (cPlayer.stack < amount && cPlayer.stack <= actualAmount) {
      commitBet(cPlayer.stack, raise);
      table.showMessage(GameController.formatMessage("&1 is all in", cPlayer.name, null));
    } else {
      commitBet(actualAmount, raise);
      if (smallBlind && bigBlind) {
        table.showBriefMessage(
            GameController.formatMessage(
                VERBOSE ? "&1 posts both blinds" : "Both blinds", cPlayer.name, null));
      } else if (smallBlind) {
        table.showBriefMessage(
            GameController.formatMessage(
                VERBOSE ? "&1 posts the small blind" : "Small blind", cPlayer.name, null));
      } else if (bigBlind) {
        table.showBriefMessage(
            GameController.formatMessage(
                VERBOSE ? "&1 posts the large blind" : "Large blind", cPlayer.name, null));
      }
    }
    return true;
  }

  /** Reset pre-round player flags for blind betting. */
  private void resetPlayerFlags() {
    // Busted players start the new game sitting out, and all owed blinds and respawns are cleared.
    for (int i = 0; i < players.size(); ++i) {
      PlayerRecord cPlayer = (PlayerRecord) players.elementAt(i);
      cPlayer.owesBigBlind = false;
      cPlayer.owesSmallBlind = false;
      cPlayer.waitingToRejoin = cPlayer.stack == 0;
      cPlayer.respawning = false;
    }
  }

  /** Advance to the next betting round after the pot is complete. */
  private void advanceRound() {
    ++roundNumber;
    if (roundNumber == 1) {
      phase = PHASE_BETTING;
    } else if (roundNumber == 5) {
      /*---------- MOVE TO SHOWDOWN ----------*/
      currentIndex = lastAggressorIndex;
      phase = PHASE_SHOWDOWN;
      for (int i = 0; i < players.size(); i++) ((PlayerRecord) players.elementAt(i)).roundBet = 0;
    } else {
      phase = PHASE_DEAL;
      // Post-flop action starts at the first seat in the hand after the button. It is also the
      // last aggressor, so the round closes after a full lap if nobody bets.
      currentIndex = lastAggressorIndex = nextSeatInHand(dealerIndex);
      pot.clearBets();
      for (int i = 0; i < players.size(); ++i) ((PlayerRecord) players.elementAt(i)).roundBet = 0;
      pauseCounter = 0;
      // With at most one player able to bet, the rest of the board is dealt with every remaining
      // hand face up.
      if (countPlayersWhoCanAct() < 2) {
        for (int i = 0; i < players.size(); ++i) {
          PlayerRecord cPlayer = (PlayerRecord) players.elementAt(i);
          if (cPlayer.inHand) cPlayer.cardsShown = true;
        }
      }
    }
  }

  private boolean awardPot(boolean showdown) {
    // Pays the winner at currentIndex one share.
    PlayerRecord cPlayer = getCurrentPlayer();

    this.showdown = showdown;
    phase = PHASE_AWARD_POT;
    // The phase is set first, so a blocked award is retried through the PHASE_AWARD_POT branch.
    if (isPlayerBlocked(cPlayer)) return false;

    // One share per call. While winners still has entries the phase stays PHASE_AWARD_POT, and the
    // next step pays the new front entry.
    int earnings = pot.takeShare(cPlayer, winners);
    ++cPlayer.handsWon;

    // Without a showdown the announced amount excludes pot.overBet.
    if (!showdown) earnings -= pot.overBet;

    table.showLongMessage(
        GameController.formatMessage(
            VERBOSE ? "&1 wins &2" : "&1 wins &2", cPlayer.name, GameController.formatMoney(earnings)));

    if (showdown) cPlayer.cardsShown = true;
    if (getBooleanSetting("pauseForWin")) table.showContinue();

    if (cPlayer.type == 1) table.playSound((byte) 7);

    // After the last share the pot is distributed and elimination walks the table from seat 0.
    if (winners.isEmpty()) {
      pot.distribute();
      phase = PHASE_ELIMINATE;
      currentIndex = 0;
      eliminationState = STATE_NEED_MESSAGE;
    }
    return true;
  }

  /** Places a bet for the current player. */
  private void commitBet(int amount, boolean raise) {
    PlayerRecord cPlayer = getCurrentPlayer();
    // Taken before the bet is placed: the bet uses the whole stack, or reaches the most any
    // opponent can match.
    boolean callingAllIn = cPlayer.stack <= amount || maxCallableAmount(cPlayer) <= amount;

    // Only bets placed with raise set can mark all-in or move the last aggressor. Blind posts
    // without it leave both unchanged.
    if (pot.placeBet(cPlayer, cPlayer.roundBet, amount, raise) && raise) {
      if (callingAllIn) cPlayer.allIn = true;
      lastAggressorIndex = currentIndex;
    }
  }

  /*---------- GAME STATUS INFORMATION ----------*/

  private PlayerRecord findLastActivePlayer() {
    // Returns the only player with chips, or null when none or several have chips.
    PlayerRecord lastActivePlayer = null;
    for (int i = 0; i < players.size(); i++) {
      PlayerRecord player = (PlayerRecord) players.elementAt(i);
      if (player.stack > 0) {
        if (lastActivePlayer != null) return null;
        lastActivePlayer = player;
      }
    }
    return lastActivePlayer;
  }

  private int findOnlyEnabledIndex() {
    // -1 when no player or more than one player is still in the hand.
    int indexOfOnlyEnabledPlayer = -1;
    for (int index = 0; index < players.size(); ++index) {
      if (((PlayerRecord) players.elementAt(index)).inHand) {
        if (indexOfOnlyEnabledPlayer != -1) // More than one player is still in the hand.
        {
          indexOfOnlyEnabledPlayer = -1;
          break;
        }
        indexOfOnlyEnabledPlayer = index;
      }
    }
    return indexOfOnlyEnabledPlayer;
  }

  /** Largest possible bet by another player for participating in the pot. */
  private int maxCallableAmount(PlayerRecord cPlayer) {
    // For each other player in the hand: their stack plus how far their roundBet exceeds
    // cPlayer's. For example, stack 300 and roundBet 100 against cPlayer's 40 gives 360. With a
    // null cPlayer only stacks count.
    int max = 0;
    for (int i = 0; i < players.size(); i++) {
      PlayerRecord p = (PlayerRecord) players.elementAt(i);
      if (p != cPlayer && p.inHand) {
        int stack = p.stack + ((cPlayer != null) ? p.roundBet - cPlayer.roundBet : 0);
        if (stack > max) max = stack;
      }
    }
    return max;
  }

  /** Number of players still in the hand. */
  private int countActivePlayers() {
    int activePlayers = 0;
    for (int i = 0; i < players.size(); i++)
      if (((PlayerRecord) players.elementAt(i)).inHand) activePlayers++;
    return activePlayers;
  }

  private int countPlayersWhoCanAct() {
    // All-in players are in the hand but cannot act.
    int activePlayers = 0;
    for (int i = 0; i < players.size(); i++) {
      PlayerRecord player = (PlayerRecord) players.elementAt(i);
      if (player.inHand && !player.allIn) activePlayers++;
    }
    return activePlayers;
  }

  /*---------- PLAYER POSITION INFORMATION ----------*/

  /** Finds the next seat after the given one, skipping busted players who sit out. */
  private int nextSeatAfter(int anchor) {
    // Seats out of the hand count here; only busted players who sit out are skipped.
    return findNextSeat(anchor, anchor, false, true);
  }

  private int nextSeatInHand(int anchor) {
    // Skips players who are not in the hand.
    return findNextSeat(anchor, anchor, false, false);
  }

  /**
   * Finds the next player who can act. If the last player who bet is encountered, -1 will be
   * returned to indicate the round is over.
   *
   * @return next player among enabled players.
   */
  private int findNextActorIndex() {
    // currentIndex changes only when a seat is found.
    int next = findNextSeat(currentIndex, currentIndex, true, false);
    if (next >= 0) currentIndex = next;
    return next;
  }

  /**
   * @param anchor The search starts after this index.
   * @param end The search stops at this index.
   * @param noLoops Whether to return -1 if the last aggressor is encountered.
   * @param bustedAllowed Whether players out of the hand may be returned; then only busted
   *     players who sit out are skipped.
   * @return the next matching seat.
   */
  private int findNextSeat(int anchor, int end, boolean noLoops, boolean bustedAllowed) {
    // Wraps from the last index to 0. The noLoops test comes before any other check, so reaching
    // the last aggressor ends the search even if that seat has folded. If nothing matches before
    // end, end itself is returned, for example the anchor when every other seat is out.
    int seat = anchor >= players.size() - 1 ? 0 : anchor + 1;              // next seat
    if (noLoops && seat == lastAggressorIndex) return -1;                  // last actor spoken
    PlayerRecord candidate = (PlayerRecord) players.elementAt(seat);       // next player

    if (seat != end
        && (bustedAllowed || !candidate.inHand)
        && (!bustedAllowed || (candidate.waitingToRejoin && candidate.stack <= 0)))
      return findNextSeat(seat, end, noLoops, bustedAllowed);
    return seat;
  }

  /** Get the player who receives the next hole card. */
  private PlayerRecord getCardReceiver() {
    // smallBlindIndex moves one seat per card while dealing.
    return (PlayerRecord) players.elementAt(smallBlindIndex);
  }

  private void showHumanCards() {
    for (int i = 0; i < players.size(); i++) {
      PlayerRecord p = (PlayerRecord) players.elementAt(i);
      p.cardsShown = (p.type == 1);
    }
  }

  /** Converts the given moves to display labels. */
  public String[] toLabels(int moves[]) {
    // Entries for -2 become null, as labelFor returns.
    String strings[] = new String[moves.length];
    for (int i = 0; i < moves.length; i++) {
      strings[i] = labelFor(moves[i]);
    }
    return strings;
  }

  /** Converts the given move of the human player to a display label. */
  public String labelFor(int move) {
    // Labels follow the human's own stack and roundBet, and only a call shows its amount.
    int cType = classifyAction(humanPlayer, move);
    if (cType == -2) return null;
    else if (cType == -1) return "Fold";
    else if (cType == 0) return "Check";
    else if (cType == 2) {
      return GameController.formatMessage("Call (&1)", GameController.formatMoney(move), null);
    } else if (cType == 1) return "Bet";
    else if (cType == 3) return "Raise";
    else if (cType == 4) return "All In";
    else throw new RuntimeException("Invalid action " + cType);
  }

  /*
   * 0 for the seat at index 1, 2 for the last seat, 1 otherwise
   * and whenever at most two players are seated.
   */
  public byte getSeatPosition(PlayerRecord player) {
    // Two or fewer seats always give the middle value 1.
    if (players.size() <= 2) {
      return 1;
    }

    int pos = players.indexOf(player);
    if (pos == 1) {
      return 0;
    } else if (pos == players.size() - 1) {
      return 2;
    } else {
      return 1;
    }
  }

  /*---------- GAME STATE SAVE ----------*/

  public void saveGameState() {
    try {
      // The buffer is wrapped in an outer array so writeInt and the records' writeTo can swap in a
      // larger array. writeInt returns 4, which is added, while writeTo and writeCards return the
      // new offset, which is assigned.
      byte buffer[][] = new byte[][] {new byte[1024]};
      int numBytes = 0;
      int flags = 0;
      // Starts with a format value of 1, then the hand-over flag. The rest is written only while a
      // hand is running, and the pot and later fields only with two or more players; loadGameState
      // reads in the same order.
      numBytes += writeInt(1, buffer, numBytes);
      numBytes += writeInt(handOver ? 1 : 0, buffer, numBytes);
      if (!handOver) {
        numBytes += writeInt(currentIndex, buffer, numBytes);
        numBytes += writeInt(dealerIndex, buffer, numBytes);
        numBytes += writeInt(lastAggressorIndex, buffer, numBytes);
        numBytes += writeInt(smallBlindIndex, buffer, numBytes);
        numBytes += writeInt((players != null ? players.size() : 0), buffer, numBytes);
        for (int i = 0; i < (players != null ? players.size() : 0); i++)
          numBytes = ((PlayerRecord) players.elementAt(i)).writeTo(buffer, numBytes, true);
        if (players.size() >= 2) {
          numBytes = pot.writeTo(buffer, numBytes);

          // Seven booleans packed into bits 1 through 64 of one int.
          flags = 0;
          if (freshBettingRound) flags |= 1;
          if (advanceTurn) flags |= 2;
          if (waitingForUi) flags |= 4;
          if (redeal) flags |= 8;
          if (justStarted) flags |= 16;
          if (showdown) flags |= 32;
          if (dealerNeedsMove) flags |= 64;
          numBytes += writeInt(flags, buffer, numBytes);

          numBytes += writeInt(roundNumber, buffer, numBytes);
          numBytes += writeInt(phase, buffer, numBytes);
          numBytes += writeInt(eliminationState, buffer, numBytes);
          numBytes += writeInt(winners.size(), buffer, numBytes);
          // Winners are stored by player id and matched back to the loaded players.
          for (int i = 0; i < winners.size(); i++)
            numBytes += writeInt(((PlayerRecord) winners.elementAt(i)).id, buffer, numBytes);
          numBytes = board.writeCards(buffer, numBytes);

          numBytes += writeInt(blind, buffer, numBytes);
          numBytes += writeInt(previousBlind, buffer, numBytes);
          numBytes += writeInt(blindsType, buffer, numBytes);
          numBytes += writeInt(blindTimeoutMs, buffer, numBytes);
          numBytes += writeInt(blindRounds, buffer, numBytes);
          numBytes += writeInt(actionDelay, buffer, numBytes);
        }
      }
      // Replaces the whole "Game" store with this one record.
      writeSavedGame(buffer[0], numBytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Reload the game, assuming the first record is valid.
  public void loadGameState() {
    try {
      int offset = 0;
      byte[] record = readSavedGame();
      if (record == null) return;

      // The format value is read past without a check.
      readInt(record, offset);
      offset += 4;
      handOver = (readInt(record, offset) == 1);
      offset += 4;
      if (handOver) return;
      currentIndex = readInt(record, offset);
      offset += 4;
      dealerIndex = readInt(record, offset);
      offset += 4;
      lastAggressorIndex = readInt(record, offset);
      offset += 4;
      smallBlindIndex = readInt(record, offset);
      offset += 4;

      // Load players
      int count = readInt(record, offset);
      offset += 4;
      players = new Vector();
      for (int i = 0; i < count; i++) {
        PlayerRecord loadedPlayer = new PlayerRecord();
        offset = loadedPlayer.readFrom(record, offset, true);
        players.addElement(loadedPlayer);
        if (loadedPlayer.type == 1) humanPlayer = loadedPlayer;
      }
      // Fewer than two players cannot continue a hand, so it is treated as over.
      if (players.size() < 2) {
        handOver = true;
        return;
      }
      offset = pot.readFrom(record, offset, players);

      int flags = readInt(record, offset);
      offset += 4;
      freshBettingRound = ((flags & 1) != 0);
      advanceTurn = ((flags & 2) != 0);
      waitingForUi = ((flags & 4) != 0);
      redeal = ((flags & 8) != 0);
      justStarted = ((flags & 16) != 0);
      showdown = ((flags & 32) != 0);
      dealerNeedsMove = ((flags & 64) != 0);

      roundNumber = (byte) readInt(record, offset);
      offset += 4;
      phase = readInt(record, offset);
      offset += 4;
      eliminationState = readInt(record, offset);
      offset += 4;
      // A game that was already won resumes as a finished hand.
      if (phase == PHASE_GAME_WON) {
        handOver = true;
        return;
      }
      // A showdown restarts its reveals from the last aggressor.
      if (phase == PHASE_SHOWDOWN) currentIndex = lastAggressorIndex;

      // Pause counters are not stored, so a loaded game resumes without a pause.
      pauseCounter = winnerPauseCounter = 0;
      winners.removeAllElements();
      count = readInt(record, offset);
      offset += 4;
      for (int i = 0; i < count; i++) {
        // A stored id with no matching player adds null.
        winners.addElement(findPlayerById(readInt(record, offset), players));
        offset += 4;
      }
      offset = board.readCards(record, offset);

      blind = readInt(record, offset);
      offset += 4;
      previousBlind = readInt(record, offset);
      offset += 4;
      blindsType = (byte) readInt(record, offset);
      offset += 4;
      blindTimeoutMs = readInt(record, offset);
      offset += 4;
      blindRounds = (short) readInt(record, offset);
      offset += 4;
      actionDelay = (byte) readInt(record, offset);
      offset += 4;

      // The deck is shuffled fresh and the cards already on the board and in hands are removed, so
      // they cannot be drawn again.
      Card.shuffleDeck();

      for (int i = 0; i < board.holeCards.size(); i++) Card.removeCard(board.getCard(i));

      for (int i = 0; i < players.size(); i++) {
        PlayerRecord loadedPlayer = (PlayerRecord) players.elementAt(i);
        for (int j = 0; j < loadedPlayer.holeCards.size(); j++)
          Card.removeCard(loadedPlayer.getCard(j));
      }
    } catch (Exception e) {
      System.err.println("Error loading game");
      e.printStackTrace();
    }
  }

  /**
   * Asks the main panel whether the player is held up. A call right after a blocked one lets the
   * player through.
   *
   * @return whether the player is blocked
   */
  private boolean isPlayerBlocked(PlayerRecord player) {
    // Each blocked answer is followed by a let-through: after scrollTo reports a block once, the
    // next call returns false without asking.
    lastCallBlocked = !lastCallBlocked && GameCanvas.mainPanel.scrollTo(player);
    return lastCallBlocked;
  }

  /*----------------------------------------------------------------------------
   STORE METHODS
  ----------------------------------------------------------------------------*/

  public static void savePlayer(PlayerRecord player) {
    // Opens and closes the store for this one write.
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Player", true);
      byte[][] buffer = new byte[][] {new byte[256]};
      // Writes the record without game state, so only the stored profile is saved.
      int numBytes = player.writeTo(buffer, 0, false);

      // id -1 means unsaved, and the record id becomes the player id. Players marked deleted are
      // never written.
      if (player.id == -1) player.id = store.addRecord(buffer[0], 0, numBytes);
      else if (player.id >= 0 && !player.deleted) store.setRecord(player.id, buffer[0], 0, numBytes);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  public static void savePlayers(Vector players) {
    // One open of the store covers all the writes; failures are printed and the store is still
    // closed.
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Player", true);
      byte[][] buffer = new byte[][] {new byte[256]};
      for (int i = 0; i < players.size(); i++) {
        PlayerRecord player = (PlayerRecord) players.elementAt(i);
        int numBytes = player.writeTo(buffer, 0, false);

        if (player.id == -1) player.id = store.addRecord(buffer[0], 0, numBytes);
        else if (player.id >= 0 && !player.deleted) store.setRecord(player.id, buffer[0], 0, numBytes);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  public static void deletePlayer(PlayerRecord player) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Player", true);
      // Only saved players not already deleted are removed, and marking them deleted stops later
      // saves.
      if (player.id >= 0 && !player.deleted) {
        store.deleteRecord(player.id);
        player.deleted = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  public static Vector loadComputerPlayers() {
    Vector players = null;
    try {
      // A failed load is printed and treated as an empty list.
      players = loadPlayersOfType(2);
    } catch (Exception e) {
      System.err.println("Error loading computer players: " + e);
      e.printStackTrace();
      players = new Vector();
    }
    // With no stored computer players, the first five names and skills are saved with 1000 chips
    // each and become the default roster.
    if (players.isEmpty()) {
      int index = 0;
      players.addElement(
          new PlayerRecord(index++, playerNames[0], 2, intelligencePool[0], 1000));
      players.addElement(
          new PlayerRecord(index++, playerNames[1], 2, intelligencePool[1], 1000));
      players.addElement(
          new PlayerRecord(index++, playerNames[2], 2, intelligencePool[2], 1000));
      players.addElement(
          new PlayerRecord(index++, playerNames[3], 2, intelligencePool[3], 1000));
      players.addElement(
          new PlayerRecord(index++, playerNames[4], 2, intelligencePool[4], 1000));
      savePlayers(players);
    }
    return players;
  }

  public static PlayerRecord loadHumanPlayer() {
    Vector players = null;
    try {
      players = loadPlayersOfType(1);
    } catch (Exception e) {
      System.err.println("Error loading human player: " + e);
      e.printStackTrace();
      players = new Vector();
    }
    if (players.isEmpty()) {
      // With no stored human, a default with 1000 chips is created and saved at once.
      PlayerRecord player = new PlayerRecord(1, "Player", 1, 5, 1000);
      savePlayer(player);
      return player;
    } else return (PlayerRecord) players.elementAt(0);
  }

  /**
   * Reads every "Player" record, sets each id to its record id, and keeps those of the given type
   * in ascending seat order. Equal seats keep the order they were read in.
   */
  private static Vector loadPlayersOfType(int typeId) {
    Vector players = new Vector(16);
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Player", true);
      if (store.getNumRecords() > 0) {
        RecordEnumeration recordEnum = store.enumerateRecords(null, null, true);
        while (recordEnum.hasNextElement()) {
          PlayerRecord player = new PlayerRecord();
          player.id = recordEnum.nextRecordId();
          player.readFrom(store.getRecord(player.id), 0, false);
          if (player.type == typeId) {
            boolean found = false;
            for (int i = 0; !found; i++) {
              if (i >= players.size() || player.seat < ((PlayerRecord) players.elementAt(i)).seat) {
                found = true;
                players.insertElementAt(player, i);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
    return players;
  }

  public static byte[] readSavedGame() {
    RecordStore store = null;
    try {
      // The store is not created here: a missing store gives null and its exception is ignored.
      store = RecordStore.openRecordStore("Game", false);
      if (store != null && store.getNumRecords() > 0) {
        RecordEnumeration recordEnum = store.enumerateRecords(null, null, true);
        // Only the first record is read; writeSavedGame keeps a single record.
        if (recordEnum.hasNextElement()) return recordEnum.nextRecord();
      }
    } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
    return null;
  }

  public static void writeSavedGame(byte buffer[], int size) {
    try {
      // Deleting the store first leaves exactly one game record afterwards.
      RecordStore.deleteRecordStore("Game");
    } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {
      e.printStackTrace();
    }

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Game", true);
      store.addRecord(buffer, 0, size);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  /**
   * Values are kept as strings keyed by setting name; the getters parse them and fall back to
   * defaults.
   */
  private static final Hashtable settings = new Hashtable();

  /** Loads all the settings from the record store. */
  public static void loadSettings() {
    RecordStore store = null;
    try {
      // Each record is a length-prefixed name followed by a length-prefixed value. A missing store
      // leaves the table as it is.
      store = RecordStore.openRecordStore("Settings", false);
      if (store.getNumRecords() > 0) {
        RecordEnumeration recordEnum = store.enumerateRecords(null, null, true);
        while (recordEnum.hasNextElement()) {
          byte[] item = recordEnum.nextRecord();

          int offset = 0;
          // The name's byte length plus its 4-byte prefix gives the offset of the value.
          int nameEnd = getStringEnd(item, offset);
          String name = readString(item, offset);
          offset += nameEnd;
          String value = readString(item, offset);
          settings.put(name, value);
        }
      }
    } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  public static byte getBlindsType() {
    // Without a stored value, blinds rise by time.
    return (byte) parseIntOr((String) settings.get("blindsType"), BLIND_TIME);
  }

  public static void setBlindsType(int value) {
    settings.put("blindsType", Integer.toString(value));
  }

  public static int getStartingSmallBlind() {
    // Default small blind 5.
    return parseIntOr((String) settings.get("startingSmallBlind"), 5);
  }

  public static void setStartingSmallBlind(int value) {
    settings.put("startingSmallBlind", Integer.toString(value));
  }

  public static short getBlindIncreaseSeconds() {
    // Default interval 120 seconds.
    return (short) parseIntOr((String) settings.get("blindIncreaseSeconds"), 2 * 60);
  }

  public static void setBlindIncreaseSeconds(int value) {
    settings.put("blindIncreaseSeconds", Integer.toString(value));
  }

  public static short getBlindIncreaseRounds() {
    // Default of two completed orbits.
    return (short) parseIntOr((String) settings.get("blindIncreaseRounds"), 2);
  }

  public static void setBlindIncreaseRounds(int value) {
    settings.put("blindIncreaseRounds", Integer.toString(value));
  }

  public static int getGameSpeed() {
    // Only 0, 3, 6 and 10 are accepted; anything else becomes 6.
    int result = parseIntOr((String) settings.get("gameSpeed"), 6);
    if (result != 0
        && result != 3
        && result != 6
        && result != 10)
      result = 6;
    return result;
  }

  public static void setGameSpeed(int value) {
    settings.put("gameSpeed", Integer.toString(value));
  }

  /** Gives a player a free name from the pool, a new stack and the matching intelligence. */
  public static void initNewPlayer(PlayerRecord player) {
    // Names of stored computer players count as taken. The search starts at a random name and goes
    // round the pool once.
    Vector computerPlayers = loadComputerPlayers();
    int nameIndex;
    int startIndex = nameIndex = Math.abs(random.nextInt()) % playerNames.length;
    boolean firstPass = true;
    while (true) {
      String name = playerNames[nameIndex];
      // Every name is taken: use the one we started with.
      if (!firstPass && nameIndex == startIndex) {
        player.name = name;
        break;
      }
      boolean taken = false;
      for (int i = 0; i < computerPlayers.size() && !taken; i++) {
        if (((PlayerRecord) computerPlayers.elementAt(i)).name.equals(name)) taken = true;
      }
      if (!taken) {
        player.name = name;
        break;
      }
      firstPass = false;
      nameIndex++;
      if (nameIndex >= playerNames.length) nameIndex = 0;
    }
    // The stack is a random whole multiple of 1000 from 1000 to 5000, also stored as the buy-in.
    player.buyIn = player.stack = (Math.abs(random.nextInt() % 5) + 1) * 1000;
    // Skill follows the chosen name's index, including the fallback name.
    player.skill = intelligencePool[nameIndex];
    player.waitingToRejoin = false;
    // owesBigBlind makes actPreflop charge a big blind when this player enters.
    player.owesBigBlind = true;
    player.owesSmallBlind = false;
    player.inHand = true;
    // Saved at once, which gives an unsaved player a record id.
    savePlayer(player);
  }

  /** Restores the starting stacks of the stored players. */
  public static void resetPlayerStacks(boolean includeHuman) {
    // Rewrites every stored player's stack to their buy-in, the human included if asked.
    Vector storedPlayers = loadComputerPlayers();
    if (includeHuman) storedPlayers.addElement(loadHumanPlayer());
    for (int i = 0; i < storedPlayers.size(); i++) {
      PlayerRecord player = (PlayerRecord) storedPlayers.elementAt(i);
      player.stack = player.buyIn;
    }
    savePlayers(storedPlayers);
  }

  public static void setBooleanSetting(String key, boolean value) {
    settings.put(key, value ? "true" : "false");
  }

  public static boolean isLargeCards() {
    String value = (String) settings.get("largeCards");
    if (value != null) return value.equals("true");
    else return false;
  }

  public static boolean getBooleanSetting(String key) {
    // Stored "true" is true. Missing keys default to true for soundOn, restrictedRaising,
    // pauseForWin and fastAfterHumanFold, and to false otherwise.
    String value = (String) settings.get(key);
    if (value != null) return value.equals("true");
    else {
      if (key.equals("soundOn")
          || key.equals("restrictedRaising")
          || key.equals("pauseForWin")
          || key.equals("fastAfterHumanFold")) return true;
      else return false;
    }
  }

  public static boolean isEnabled() {
    // Returns true as written, so continueHand's early stop is not taken.
    return true;
  }

  public static void saveSettings() {
    try {
      // The store is rebuilt from the in-memory table, one record per setting.
      RecordStore.deleteRecordStore("Settings");
    } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {
      e.printStackTrace();
    }

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Settings", true);
      for (Enumeration e = settings.keys(); e.hasMoreElements(); ) {
        String name = (String) e.nextElement();
        String value = (String) settings.get(name);
        byte[][] buffer = new byte[][] {new byte[256]};

        int numBytes = 0;
        numBytes += writeString(name, buffer, numBytes);
        numBytes += writeString(value, buffer, numBytes);

        store.addRecord(buffer[0], 0, numBytes);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore(store);
    }
  }

  /**
   * Close failures are only printed, so a finally block calling it does not throw.
   */
  private static void closeStore(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static byte nextStartupStage() {
    // From -1 the first call skips 0 and 1 and returns 2, the next returns 3, and later calls stay
    // at 3.
    if (startupStage == 3) {
      return startupStage;
    } else {
      ++startupStage;
      if (startupStage == 0) return nextStartupStage();
      if (startupStage == 1) return nextStartupStage();
    }
    return startupStage;
  }

  public static String formatMoney(int number) {
    return "$" + number;
  }

  public static String formatBlindLevel(int blind) {
    // For example, a blind of 25 gives "$25-50".
    return GameController.formatMessage(
        "$&1-&2",
        Integer.toString(blind),
        Integer.toString(blind * 2));
  }

  /**
   * A missing image is printed and rethrown as an unchecked exception.
   */
  public static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (IOException ioe) {
      System.err.println("Error getting image " + name);
      ioe.printStackTrace();
      throw new RuntimeException(ioe.getMessage());
    }
  }

  /**
   * Generates a string from the trimmed message where "&1" and "&2" are replaced with first and
   * second if those are non-null. Any other token stays as it is.
   */
  public static String formatMessage(String message, String first, String second) {
    // For example, "&1 wins &2" with "Tex" and "$40" gives "Tex wins $40". A null argument or any
    // other digit leaves the token as written, and a trailing "&" is copied unchanged.
    message = message.trim();
    StringBuffer result = new StringBuffer(message.length() + 30);

    int start;
    int end;
    for (start = 0; start >= 0 && start < message.length() - 1; start = end + 2) {
      end = message.indexOf('&', start);
      if (end < 0 || end >= message.length() - 1) {
        break;
      }
      if (end != start) {
        result.append(message.substring(start, end));
      }
      char c = message.charAt(end + 1);
      if (c == '1' && first != null) {
        result.append(first);
      } else if (c == '2' && second != null) {
        result.append(second);
      } else {
        result.append(message.substring(end, end + 2));
      }
    }
    if (start < message.length()) {
      result.append(message.substring(start));
    }
    return result.toString();
  }

  /** Finds a player in a Vector or returns null if not present. */
  public static PlayerRecord findPlayerById(int ID, Vector vector) {
    // A null vector gives null.
    if (vector != null) {
      for (int i = 0; i < vector.size(); i++) {
        PlayerRecord cPlayer = (PlayerRecord) vector.elementAt(i);
        if (cPlayer.id == ID) return cPlayer;
      }
    }
    return null;
  }

  /*---------- SHARED METHODS ----------*/

  public static int readInt(byte[] src, int offset) {
    // Big-endian: the first byte is the most significant.
    return (src[offset++] & 0xff) << 24
        | (src[offset++] & 0xff) << 16
        | (src[offset++] & 0xff) << 8
        | (src[offset++] & 0xff) << 0;
  }

  public static int getStringEnd(byte[] src, int offset) {
    // Returns the size of a length-prefixed string in bytes, prefix included.
    return readInt(src, offset) + 4;
  }

  public static String readString(byte[] src, int offset) {
    // Reads the 4-byte length, then that many bytes; with USE_UTF off they are decoded with the
    // platform default charset.
    int length = readInt(src, offset);
    offset += 4;
    if (USE_UTF) {
      String str = null;
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(src, offset, length);
        DataInputStream dis = new DataInputStream(bis);
        str = dis.readUTF();
        dis.close();
        bis.close();
      } catch (Exception ex) {
      }
      return str;
    } else {
      return new String(src, offset, length);
    }
  }

  public static int writeInt(int value, byte[][] buffer, int offset) {
    // Returns the 4 bytes written, not the new offset, and may replace buffer[0] with a larger
    // array.
    ensureCapacity(buffer, offset, 4);
    buffer[0][offset++] = (byte) (value >>> 24 & 0xff);
    buffer[0][offset++] = (byte) (value >>> 16 & 0xff);
    buffer[0][offset++] = (byte) (value >>> 8 & 0xff);
    buffer[0][offset] = (byte) (value >>> 0 & 0xff);
    return 4;
  }

  public static int writeString(String value, byte[][] buffer, int offset) {
    byte[] bytes = null;
    if (USE_UTF) {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(value);
        bytes = bos.toByteArray();
        dos.close();
        bos.close();
      } catch (Exception ex) {
      }
    } else {
      // The length prefix counts bytes, not characters, and readString uses the same count.
      bytes = value.getBytes();
    }

    offset += writeInt(bytes.length, buffer, offset);
    ensureCapacity(buffer, offset, bytes.length);
    for (int i = 0; i < bytes.length; i++) buffer[0][offset++] = bytes[i];
    return bytes.length + 4;
  }

  private static void ensureCapacity(byte[][] buffer, int offset, int required) {
    // Grows to twice the needed size and copies the bytes already written. For example, offset
    // 1022 needing 4 gives 2052 bytes.
    if (buffer[0].length < offset + required) {
      byte[] newBuffer = new byte[(offset + required) * 2];
      if (offset > 0) System.arraycopy(buffer[0], 0, newBuffer, 0, offset);
      buffer[0] = newBuffer;
    }
  }

  private static int parseIntOr(String s, int fallback) {
    // Null or unparsable text gives the fallback; parse failures are printed.
    if (s != null) {
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return fallback;
      }
    } else return fallback;
  }
}
