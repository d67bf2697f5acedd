/*
 * Builds and drives the game's menu and settings screens, with one Commands instance per screen
 * kind chosen by menuType: types below 10 are implicit Lists and types from 10 up are Forms. The
 * constructor sets up the fixed parts of a screen: title, commands, icons and the option groups.
 * populate then fills in the current values from GameController, and commandAction, running as the
 * screen's listener, writes choices back and moves to the next screen through TexasHoldem. Static
 * fields hold state shared by all instances: the loaded player Vector, the player being edited,
 * row positions of main-menu entries, the option groups and the blinds mode and limit chosen on
 * earlier blind screens. A screen must be populated before its commands are handled.
 */
package com.welronix.nolimitholdem;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Commands CommandListener implementation
 */
public final class Commands implements CommandListener {

	/**
	 * Priorities order commands of the same type within a menu, lower numbers first, so Add (1)
	 * and Edit (2) come before Options (8).
	 */
	private static final Command addCommand = new Command("Add", Command.SCREEN, 1);
	private static final Command editCommand = new Command("Edit", Command.SCREEN, 2);
	public static final Command moveUpCommand = new Command("Move Up", Command.SCREEN, 4);
	public static final Command moveDownCommand = new Command("Move Down", Command.SCREEN, 5);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 6);
	public static final Command optionsCommand = new Command("Options", Command.SCREEN, 8);
	private static final Command resetAllCommand = new Command("Reset All", Command.SCREEN, 7);
	private static final Command resetCommand = new Command("Reset", Command.SCREEN, 2);
	public static final Command backCommand = new Command("Back", Command.BACK, 1);
	public static final Command selectCommand = new Command("Select", Command.OK, 1);
	public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	/**
	 * Added to the About and Game Settings forms; commandAction has no branch for it, so choosing
	 * it does nothing.
	 */
	private static final Command blankCommand = new Command("", Command.SCREEN, 1);

	/**
	 * Small-blind choices for the blind amounts list: row i selects blindAmounts[i], and a row
	 * past the end marks a custom amount not in this table.
	 */
	private static final short[] blindAmounts = { 5, 10, 15, 25, 50, 75, 100, 150, 200, 300, 400, 600, 1000 };
	/**
	 * Minute choices for the blinds timer; they are converted to seconds (times 60) when one is
	 * picked.
	 */
	private static final short[] timeLimitValues = { 1, 2, 5, 10, 15, 20, 30, 60, 90, 120 };
	private static final short[] roundLimitValues = { 1, 2, 3, 4, 5, 10 };

	/**
	 * Yes sits at index 0, so every yes/no group is read as true when index 0 is selected.
	 */
	private static final String[] yesNoLabels = { "Yes", "No" };

	/**
	 * Computer players loaded when the Other Players list is populated; the editor, movePlayer and
	 * showOptionsMenu all find the current player's position in this Vector.
	 */
	public static Vector players = null;

	/**
	 * Selects which screen this instance builds and which branch of populate and commandAction
	 * applies.
	 */
	private byte menuType;
	/**
	 * Icons are static and loaded once, on the first main menu built.
	 */
	private static Image continueIcon = null;
	private static Image newGameIcon = null;
	private static Image playerIcon = null;
	private static Image playersIcon = null;
	private static Image blindsIcon = null;
	private static Image settingsIcon = null;
	private static Image statisticsIcon = null;
	private static Image instructionsIcon = null;
	private static Image aboutIcon = null;

	/**
	 * The player being edited or shown, shared between the players list, the player editor, the
	 * options menu and the statistics screen.
	 */
	private static PlayerRecord currentPlayer = null;

	/**
	 * Row positions of main-menu entries, recorded when appended because rows shift by one when
	 * the Continue row is left out; -1 means no Continue row.
	 */
	private static int continueIndex = -1;
	private static int newGameIndex = 0;
	private static int currentPlayerIndex = 0;
	private static int otherPlayersIndex = 0;
	private static int blindsIndex = 0;
	private static int settingsIndex = 0;
	private static int statisticsIndex = 0;
	private static int instructionsIndex = 0;
	private static int aboutIndex = 0;

	/**
	 * Popup of per-player actions shared by the players list and the editor; the four indexes are
	 * its rows, each -1 when that row is not offered.
	 */
	private static List optionsList = null;
	private static int resetIndex = -1;
	private static int moveUpIndex = -1;
	private static int moveDownIndex = -1;
	private static int deleteIndex = -1;

	/**
	 * Blinds mode and limit handed to the blind amounts screen by populate; commandAction saves
	 * them only when an amount is finally chosen.
	 */
	private static byte blindsMode = 0;
	private static int limitValue = 0;

	public List list;
	public Form form;
	public Screen screen;
	/**
	 * Screen that was current when this one was populated, restored when a blind or note screen is
	 * closed.
	 */
	private Displayable returnDisplayable = null;
	/**
	 * Where OK on the note dialog returns to, unless it is the game canvas.
	 */
	public Displayable returnTo;
	/**
	 * Text shown by the note dialog; it must be set before populate is called for type 16.
	 */
	public String note;
	/**
	 * Editor and settings widgets are static, so building a new editor or settings form replaces
	 * the ones a commandAction call reads.
	 */
	private static TextField nameField = null;
	private static TextField moneyField = null;
	private static ChoiceGroup intelligenceGroup = null;
	private static ChoiceGroup speedGroup = null;
	private static ChoiceGroup optionGroup = null;

	/**
	 * Yes/no setting groups in display order; positions depend on which optional groups were
	 * created.
	 */
	private static Vector optionGroups = null;
	private static boolean soundAvailable = false;
	
	/**
	 * Creates the screen for menuType and registers this instance as its listener, so every
	 * command on it reaches commandAction.
	 */
	public Commands(byte menuType) {
		this.menuType = menuType;
		// Menu types from 10 up are forms, the rest are lists
		if (menuType >= 10) {
			// screen aliases the Form, and list stays null, which commandAction and
			// showOptionsMenu use to tell forms from lists.
			screen = form = new Form(null);
			screen.addCommand(backCommand);
		} else {
			// In an IMPLICIT list, selecting a row fires List.SELECT_COMMAND, which commandAction
			// treats the same as selectCommand.
			screen = list = new List("", List.IMPLICIT);
		}
		screen.setCommandListener(this);

		if (optionsList == null) {
		}

		// 1: blinds, 2: blind amounts, 3: time limit, 4: round limit
		if (menuType == 1 || menuType == 2
				|| menuType == 3 || menuType == 4) {
			// These three rows are added only here, so populate skips clearing type 1, and their
			// order 0, 1, 2 must match both getBlindsType and the branch in commandAction.
			if (menuType == 1) {
				screen.setTitle("Blinds");
				list.append("Stay the Same", null);
				list.append("Increase on a Timer", null);
				list.append("Increase by Rounds", null);
			} else if (menuType == 3)
				screen.setTitle("Time Limit");
			else if (menuType == 4)
				screen.setTitle("Number of Rounds");
			screen.addCommand(backCommand);
		} else if (menuType == 5) {
			screen.setTitle("Other Players");
			// The ticker warns that edits saved here may not apply to a game already in progress.
			screen.setTicker(new Ticker(
					"Some player changes will not take effect until you start a new game."));
			screen.addCommand(backCommand);
			screen.addCommand(addCommand);
			screen.addCommand(editCommand);
			screen.addCommand(moveUpCommand);
			screen.addCommand(moveDownCommand);
			screen.addCommand(deleteCommand);
			screen.addCommand(resetAllCommand);
		} else if (menuType == 6) {
			// newGameIcon guards the whole batch: once it is loaded, later main menus reuse every
			// icon.
			if (newGameIcon == null) {
				newGameIcon = GameController
						.loadImage("/images/new_game.png");
				playerIcon = GameController
						.loadImage("/images/player.png");
				playersIcon = GameController
						.loadImage("/images/players.png");
				blindsIcon = GameController
						.loadImage("/images/blinds.png");
				settingsIcon = GameController
						.loadImage("/images/gameSettings.png");
				statisticsIcon = GameController
						.loadImage("/images/statistics.png");
				instructionsIcon = GameController
						.loadImage("/images/instructions.png");
				aboutIcon = GameController.loadImage("/images/about.png");
				continueIcon = GameController
						.loadImage("/images/continue.png");
			}

			screen.setTitle("Main Menu");
			screen.addCommand(exitCommand);
		} else if (menuType == 10) {
			screen.setTitle("Instructions");
			((Form)screen).append("Aces Texas Hold'em - No Limit by Example Studio.\n" +
			"\n" +
			"Aces Texas Hold'em - No Limit is a no limit Texas Hold'em " +
			"poker game where you take on virtual players of all different " +
			"skill levels.  Start with easier players and lower limit tables " +
			"and then bluff, raise, and go all-in until you're ready to take " +
			"on the pros! \n" +
			"\n" +
			"Aces Texas Hold'em - No Limit is played as follows:\n" +
			"  1. First 2 players left of the dealer chip pay the small and large blinds. " +
			"(amounts depend on blinds settings)\n" +
			"  2. Each player is dealt two cards.\n" +
			"  3. There is a betting round starting with the player to the left of the " +
			"large blind.\n" +
			"  4. 3 community cards are flipped up which anyone can use.\n" +
			"  5. Another betting round starting with the player to the left of the dealer.\n" +
			"  6. 1 more community card is flipped up.\n" +
			"  7. Another betting round.\n" +
			"  8. Final community card is flipped up.\n" +
			"  9. Final betting round.\n" +
			"  10. Player with highest poker hand wins!\n" +
			"Rank of Poker Hands: Royal Flush, Straight Flush, 4 of a Kind, Full House, " +
			"Flush, Straight, 3 of a Kind, 2 Pair, Pair, High Card\n" +
			"\n" +
			"Game Controls:\n" +
			"  Left Soft Key or Center Select - Show Actions Menu, or when menu " +
			"is shown it selects\n" +
			"  Right Soft Key - Go to the main menu (pauses and saves the game), or " +
			"back out of a menu you are in\n" +
			"  Up/Down - Used in menus to select a different option\n" +
			"  Left/Right - Scroll left/right to other players\n" +
			"  Raising Widget - Use the directional stick to select on different " +
			"amounts and press Center Select to have that amount added to the total bet/" +
			"raise.  If you go over the desired amount, select Clear to start over.  Choose " +
			"OK or press the Left Soft Key to bet/raise with the displayed amount.\n" +
			"\n" +
			"Game Settings:\n" +
			"  The 'Player' option allows you to change your money and your name.  The " +
			"'Other Players' option allows you to change computer players' intelligence, " +
			"name, and money and add more players.  The 'Blinds' option allows you to set " +
			"the amount of money the blinds will start at and how quickly the blinds " +
			"increase.  You can have the blinds increase by a timer, number of rounds " +
			"played, or stay the same.The 'Game Settings' option allows you to set the " +
			"following options:\n" +
			"  Game Speed - How fast the game is.\n" +
			"  Sound On - Whether to play sound during the game.\n" +
			"  Auto Popup Action Menu - When it is your turn, the actions menu will " +
			"appear automatically.\n" +
			"  Full Table (Auto Sit In) - When a player is eliminated, another player " +
			"will automatically sit down at the table.\n" +
			"  Pause at Game End - At the end of a hand, pause the game until you press " +
			"the Done button.\n" +
			"  Raise at least last bet - during a betting round, it requires that the " +
			"next raise be at least as large as the last bet or raise.\n" +
			"  Go fast after I fold - after you fold, the game will go much faster.\n" +
			"\n" +
			"For any issues with this game, please contact support@examplestudio.example " +
			"or check us out on the web at www.examplestudio.example\n");
		} else if (menuType == 13) {
			// Game Settings has Back from the form setup plus this empty command.
			screen.addCommand(blankCommand);
			screen.setTitle("Game Settings");
			speedGroup = new ChoiceGroup("Speed", ChoiceGroup.EXCLUSIVE,
					new String[] { "Fastest", "Fast", "Normal", "Slow" },
					null);
			((Form) screen).append(speedGroup);

			// The Sound group exists only when MIDI is supported; populate and commandAction test
			// the same flag to keep their index counter aligned.
			soundAvailable = GameCanvas.hasMidiSupport();
			// Groups are appended in this order, and populate and commandAction walk optionGroups
			// with a counter under the same two conditions, so adding, removing or reordering a
			// group needs the same change in all three places.
			optionGroups = new Vector();
			if (soundAvailable)
				optionGroups.addElement(new ChoiceGroup("Sound On",
						ChoiceGroup.EXCLUSIVE, yesNoLabels, null));
			optionGroups.addElement(new ChoiceGroup("Auto-popup Actions Menu",
					ChoiceGroup.EXCLUSIVE, yesNoLabels, null));
			optionGroups.addElement(new ChoiceGroup(
					"Full Table (Auto Sit In)", ChoiceGroup.EXCLUSIVE,
					yesNoLabels, null));
			optionGroups.addElement(new ChoiceGroup("Pause at Game End",
					ChoiceGroup.EXCLUSIVE, yesNoLabels, null));
			optionGroups.addElement(new ChoiceGroup("Raise at least last bet", ChoiceGroup.EXCLUSIVE,
					yesNoLabels, null));
			// Large Cards is offered only when the large card image is present, which shifts the
			// position of every group after it.
			if(Card.largeImage != null)
				optionGroups.addElement(new ChoiceGroup("Large Cards",
									ChoiceGroup.EXCLUSIVE, yesNoLabels, null));
			optionGroups.addElement(new ChoiceGroup("Go fast after I fold", ChoiceGroup.EXCLUSIVE,
					yesNoLabels, null));

			for (int index = 0; index < optionGroups.size(); index++)
				((Form) screen).append((ChoiceGroup) (optionGroups
						.elementAt(index)));
		} else if (menuType == 14) {
			screen.setTitle("Statistics");
			screen.addCommand(backCommand);
			screen.addCommand(resetCommand);
		} else if (menuType == 15) {
			screen.setTitle("Blinds");
			screen.addCommand(editCommand);
		} else if (menuType == 11) {
			screen.addCommand(blankCommand);
			screen.setTitle("About");

			// The logo is loaded each time an About form is built rather than cached like the menu
			// icons.
			Image splashLogo = GameController
					.loadImage("/images/splash_logo.png");

			((Form) screen).append("Aces Texas Hold'em - No Limit\n");
			((Form) screen).append("Version 1.1\n\ncreated by\n");
			((Form) screen).append(splashLogo);
			((Form) screen).append("\nwww.examplestudio.example\n");
		} else if (menuType == 16) {
			// The note dialog gets OK beside the Back every form receives.
			screen.addCommand(okCommand);
		}
	}

	/**
	 * Refreshes this screen's content from current settings and player data; selectedIndex
	 * restores a row in lists, player is the record for the editor or statistics, and the blinds
	 * arguments are used only by types 2 to 4.
	 */
	public void populate(PlayerRecord player, int selectedIndex, int blindsSchedule,
			int blindsLimit) {
		// Clears old rows so repeated populate calls don't duplicate entries; type 1 keeps its
		// rows from the constructor.
		if ((list != null) && (menuType != 1))
			for (int index = list.size() - 1; index >= 0; index--)
				list.delete(index);
		if ((menuType == 2)
				|| (menuType == 3)
				|| (menuType == 4)) {
			// Remembers the screen to go back to and stores the mode and limit picked so far, so
			// the chosen amount can be saved with them later.
			returnDisplayable = TexasHoldem.display.getCurrent();
			blindsMode = (byte) blindsSchedule;
			limitValue = blindsLimit;
		}

		// Selects the row matching the saved blinds type, relying on types 0 to 2 matching rows 0
		// to 2.
		if (menuType == 1)
			list.setSelectedIndex(GameController.getBlindsType(), true);
		else if (menuType == 2) {
			// Blinds mode 0 keeps the blinds constant
			if (blindsMode == GameController.BLIND_FIXED) {
				screen.setTitle("Blind Amounts");
				screen.setTicker(null);
			} else {
				screen.setTitle("Starting Blinds");
				screen.setTicker(new Ticker("Starting blinds will not take effect "
						+ "until you start a new game."));
			}
			for (int index = 0; index < blindAmounts.length; index++)
				list.append(GameController.formatBlindLevel(blindAmounts[index]),
						null);
			// A starting blind missing from the table, for example 125, gets an extra row at index
			// 13 (blindAmounts.length), which commandAction treats as keep-current.
			int startingBlind = GameController.getStartingSmallBlind();
			int found = indexOfValue(blindAmounts, startingBlind);
			if (found >= 0)
				list.setSelectedIndex(found, true);
			else {
				// It's a custom amount
				list.append(GameController.formatBlindLevel(startingBlind), null);
				list.setSelectedIndex(blindAmounts.length, true);
			}
		} else if (menuType == 3) {
			for (int index = 0; index < timeLimitValues.length; index++) {
				short minutes = timeLimitValues[index];
				if (minutes == 1)
					list.append("1 minute", null);
				else
					list.append(GameController.formatMessage("&1 minutes",
							Integer.toString(minutes), null), null);
			}
			// Seconds are shown as whole minutes: 450 seconds gives 7, which is not in the table,
			// so a "7 minutes" row is added at index 10.
			int currentMinutes = GameController.getBlindIncreaseSeconds() / 60;
			int found = indexOfValue(timeLimitValues, currentMinutes);
			if (found >= 0)
				list.setSelectedIndex(found, true);
			else {
				list.append(GameController.formatMessage("&1 minutes", Integer
						.toString(currentMinutes), null), null);
				list.setSelectedIndex(timeLimitValues.length, true);
			}
		} else if (menuType == 4) {
			for (int index = 0; index < roundLimitValues.length; index++)
				list.append(Integer.toString(roundLimitValues[index]), null);
			// A round count not in the table, such as 7, is added as row 6 and selected.
			short rounds = GameController.getBlindIncreaseRounds();
			int found = indexOfValue(roundLimitValues, rounds);
			if (found >= 0)
				list.setSelectedIndex(found, true);
			else {
				list.append(Integer.toString(rounds), null);
				list.setSelectedIndex(roundLimitValues.length, true);
			}
		} else if (menuType == 5) {
			// Reloads the players on every populate, replacing the shared Vector so row i matches
			// players element i.
			players = GameController.loadComputerPlayers();
			for (int index = 0; index < players.size(); index++) {
				PlayerRecord computerPlayer = (PlayerRecord) players.elementAt(index);
				list.append(computerPlayer.name + " - "
						+ GameController.formatMoney(computerPlayer.stack), null);
			}
			// An out-of-range selectedIndex, for example after the last player was deleted, leaves
			// the default selection.
			if ((selectedIndex >= 0) && (selectedIndex < list.size()))
				list.setSelectedIndex(selectedIndex, true);
		} else if (menuType == 6) {
			currentPlayer = GameController.loadHumanPlayer();

			// Continue is offered only while a hand is unfinished; continueIndex -1 stops
			// commandAction from matching it.
			if(GameController.INSTANCE.handOver) {
				continueIndex = -1;
			} else {
				continueIndex = list.append("Continue", continueIcon);
			}
			newGameIndex = list.append("New Game", newGameIcon);
			currentPlayerIndex = list.append(currentPlayer.name + " - "
					+ GameController.formatMoney(currentPlayer.stack) + "",
					playerIcon);
			otherPlayersIndex = list.append("Other Players", playersIcon);
			// Shows the blind in play, falling back to the saved starting small blind when it is
			// 0, as before any hand.
			int blindAmount = GameController.INSTANCE.blind;
			if(blindAmount == 0) blindAmount = GameController.getStartingSmallBlind();
			blindsIndex = list.append("Blinds - "
					+ GameController.formatBlindLevel(blindAmount) + "",
					blindsIcon);
			settingsIndex = list.append("Game Settings", settingsIcon);
			statisticsIndex = list.append("Statistics", statisticsIcon);
			instructionsIndex = list.append("Instructions", instructionsIcon);
			aboutIndex = list.append("About", aboutIcon);

			// Row numbers shift by one with Continue: with it, New Game is row 1 and About row 8;
			// without it, they are rows 0 and 7.
			list.setSelectedIndex(selectedIndex, true);
		} else if (menuType == 12) {
			// Type 2 marks a computer player and id -1 one not yet saved, which decides the title
			// and the commands below.
			currentPlayer = player;
			// Player type 2 is a computer player
			screen
					.setTitle(currentPlayer.type == 2 ? (currentPlayer.id == -1 ? "New Player"
							: currentPlayer.name) : "Current Player");

			// The editor is reused for different players, so its items and all commands are
			// removed before being rebuilt for this one.
			for (int i = form.size() - 1; i >= 0; i--)
				form.delete(i);
			screen.removeCommand(resetCommand);
			screen.removeCommand(optionsCommand);
			screen.removeCommand(moveUpCommand);
			screen.removeCommand(moveDownCommand);
			screen.removeCommand(deleteCommand);
			screen.removeCommand(backCommand);
			screen.removeCommand(okCommand);
			screen.removeCommand(cancelCommand);

			// Names are limited to 6 characters by the field's maximum size.
			nameField = new TextField("Name", currentPlayer.name, 6,
					TextField.ANY);
			form.append(nameField);
			String stackText = Integer.toString(currentPlayer.stack);
			String buyInText = Integer.toString(currentPlayer.buyIn);
			// The money field is wide enough for the longer of stack and buy-in, at least 4: stack
			// 12000 and buy-in 500 give 5.
			moneyField = new TextField("Money", stackText, Math.max(4, Math.max(
					stackText.length(), buyInText.length())), TextField.NUMERIC);
			form.append(moneyField);

			// Cleared for the human player, so the save code in commandAction skips the
			// intelligence step.
			intelligenceGroup = null;
			if (currentPlayer.type == 2) {
				returnDisplayable = TexasHoldem.display.getCurrent();
				intelligenceGroup = new ChoiceGroup("Intelligence",
						ChoiceGroup.EXCLUSIVE, new String[] { "Hold'em Pro",
								"Smart", "Amateur", "Below Average",
								"Dead Money" }, null);
				// Skill levels 10, 7, 5, 3 and 1 map to rows 0 to 4; any other value gets no
				// explicit selection here.
				switch (currentPlayer.skill) {
				case 10:
					intelligenceGroup.setSelectedIndex(0, true);
					break;
				case 7:
					intelligenceGroup.setSelectedIndex(1, true);
					break;
				case 5:
					intelligenceGroup.setSelectedIndex(2, true);
					break;
				case 3:
					intelligenceGroup.setSelectedIndex(3, true);
					break;
				case 1:
					intelligenceGroup.setSelectedIndex(4, true);
					break;
				}
				form.append(intelligenceGroup);

				// An unsaved player gets Cancel and OK; a saved one gets Back, Reset, and Move Up
				// or Move Down only when not already first or last, plus Delete.
				if (currentPlayer.id == -1) {
					screen.addCommand(cancelCommand);
					screen.addCommand(okCommand);
				} else {
					screen.addCommand(backCommand);
					screen.addCommand(resetCommand);
					int indexOf = players.indexOf(currentPlayer);
					if ((indexOf > 0) && (players.size() > 1))
						screen.addCommand(moveUpCommand);
					if ((indexOf < players.size() - 1) && (players.size() > 1))
						screen.addCommand(moveDownCommand);
					screen.addCommand(deleteCommand);
				}
			} else {
				screen.addCommand(backCommand);
				screen.addCommand(resetCommand);
			}
		} else if (menuType == 13) {
			// Speeds 0, 3, 6 and 10 map to rows 0 to 3, the reverse of the mapping in
			// commandAction.
			switch (GameController.getGameSpeed()) {
			case 0:
				speedGroup.setSelectedIndex(0, true);
				break;
			case 3:
				speedGroup.setSelectedIndex(1, true);
				break;
			case 6:
				speedGroup.setSelectedIndex(2, true);
				break;
			case 10:
				speedGroup.setSelectedIndex(3, true);
				break;
			}

			// Walks optionGroups in construction order, skipping Sound and Large Cards under the
			// same conditions used when they were created.
			int index = 0;
			if (soundAvailable) {
				boolean soundOn = GameController
						.getBooleanSetting("soundOn");
				((ChoiceGroup) (optionGroups.elementAt(index++)))
						.setSelectedIndex((soundOn ? 0 : 1), true);
			}
			boolean autoPopup = GameController
					.getBooleanSetting("autoPopup");
			((ChoiceGroup) (optionGroups.elementAt(index++))).setSelectedIndex(
					(autoPopup ? 0 : 1), true);
			boolean playerRespawn = GameController
					.getBooleanSetting("playerRespawn");
			((ChoiceGroup) (optionGroups.elementAt(index++)))
					.setSelectedIndex((playerRespawn ? 0 : 1), true);
			boolean pauseForWin = GameController
					.getBooleanSetting("pauseForWin");
			((ChoiceGroup) (optionGroups.elementAt(index++))).setSelectedIndex(
					(pauseForWin ? 0 : 1), true);
			boolean restrictedRaising = GameController
					.getBooleanSetting("restrictedRaising");
			((ChoiceGroup) (optionGroups.elementAt(index++)))
					.setSelectedIndex((restrictedRaising ? 0 : 1), true);
			if (Card.largeImage != null) {
				boolean largeCards = GameController
						.getBooleanSetting("largeCards");
				((ChoiceGroup) (optionGroups.elementAt(index++)))
						.setSelectedIndex((largeCards ? 0 : 1), true);
			}
			boolean fastAfterHumanFold = GameController
					.getBooleanSetting("fastAfterHumanFold");
			((ChoiceGroup) (optionGroups.elementAt(index++)))
					.setSelectedIndex((fastAfterHumanFold ? 0 : 1), true);
		} else if (menuType == 14) {
			// Clears earlier text so a reset and repopulate shows fresh numbers.
			for (int i = form.size() - 1; i >= 0; i--)
				form.delete(i);

			// With no player passed, statistics show the human player.
			if (player == null)
				player = GameController.loadHumanPlayer();
			currentPlayer = player;

			String message = GameController.formatMessage(
					"Statistics for &1:", currentPlayer.name, null)
					+ "\nHands: "
					+ currentPlayer.actions
					+ "\nWins: "
					+ currentPlayer.handsWon
					+ "\nFolds: "
					+ currentPlayer.folds
					+ "\nRaises: " + currentPlayer.overBets;
			form.append(message);
		} else if (menuType == 15) {
			// Only one text item is expected, so deleting item 0 clears earlier content.
			if (form.size() > 0)
				form.delete(0);

			// Fixed blinds leave timeText null, so only the starting amount is shown.
			byte blindsType = GameController.getBlindsType();
			String timeText = null;
			// Blinds type 1 increases by time, 2 by rounds
			if (blindsType == GameController.BLIND_TIME) {
				int minutes = GameController.getBlindIncreaseSeconds() / 60;
				if (minutes == 1)
					timeText = "1 minute";
				else
					timeText = GameController.formatMessage("&1 minutes",
							Integer.toString(minutes), null);
			} else if (blindsType == GameController.BLIND_ROUNDS) {
				short roundCount = GameController.getBlindIncreaseRounds();
				if (roundCount == 1)
					timeText = "1 round";
				else
					timeText = GameController.formatMessage("&1 rounds",
							Integer.toString(roundCount), null);
			}

			String startingText = GameController
					.formatBlindLevel(GameController.getStartingSmallBlind());
			// With a timer of 600 seconds this reads "Increase every 10 minutes, starting at" the
			// formatted starting blind.
			String text = (timeText != null) ? GameController.formatMessage(
					"Increase every &1, starting at &2", timeText, startingText)
					: startingText;
			form.append(text);
		} else if (menuType == 16) {
			// Back on the note dialog returns to the screen current at this point.
			returnDisplayable = TexasHoldem.display.getCurrent();
			form.append(GameController.formatMessage("Note: &1", note, null));
		}
	}

	/**
	 * Handles a command from this screen, or from the shared options list when this instance
	 * opened it; synchronized so command events are handled one at a time per instance.
	 */
	public final synchronized void commandAction(Command c, Displayable d) {
		// Forms have no list, so selected is 0 for them and unused.
		int selected = (list != null) ? list.getSelectedIndex() : 0;
		// Back and Cancel close the screen after the branch below; a branch can also set this
		// after saving, or return early to keep the screen open.
		int closeDialog = 0;
		if ((c == backCommand) || (c == cancelCommand))
			closeDialog = 1;

		if (menuType == 1) {
			if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
				if (selected == 0)
					TexasHoldem.showBlindsSettings(selected, 0);
				else if (selected == 1)
					TexasHoldem.showTimeLimits();
				else if (selected == 2)
					TexasHoldem.showRoundLimits();
			}
		} else if (menuType == 2) {
			if (((c == selectCommand) || (c == List.SELECT_COMMAND))
					&& (selected >= 0)) {
				// The mode and limit carried from earlier screens are saved only now, together
				// with the amount.
				GameController.setBlindsType(blindsMode);
				if (blindsMode == GameController.BLIND_TIME)
					GameController.setBlindIncreaseSeconds(limitValue);
				else if (blindsMode == GameController.BLIND_ROUNDS)
					GameController.setBlindIncreaseRounds(limitValue);

				// The custom row past the table keeps the current starting blind.
				if (selected < blindAmounts.length) {
					short amount = blindAmounts[selected];
					GameController.setStartingSmallBlind(amount);
					// With fixed blinds the blind in play changes at once too.
					if (blindsMode == GameController.BLIND_FIXED)
						GameController.INSTANCE.blind = amount;
				}

				GameController.saveSettings();
				TexasHoldem.showHomeScreen();
			}
		} else if (menuType == 3) {
			if (((c == selectCommand) || (c == List.SELECT_COMMAND))
					&& (selected >= 0)) {
				// A table row gives minutes times 60, so row 3 gives 600; the custom row rounds
				// the saved value down to whole minutes, so 450 becomes 420.
				int seconds = selected < timeLimitValues.length ? timeLimitValues[selected] * 60
						: (GameController.getBlindIncreaseSeconds() / 60) * 60;
				TexasHoldem.showBlindsSettings(blindsMode, seconds);
			}
		} else if (menuType == 4) {
			if (((c == selectCommand) || (c == List.SELECT_COMMAND))
					&& (selected >= 0)) {
				// The custom row keeps the saved round count.
				short rounds = selected < roundLimitValues.length ? roundLimitValues[selected]
						: GameController.getBlindIncreaseRounds();
				TexasHoldem.showBlindsSettings(blindsMode, rounds);
			}
		} else if (menuType == 5) {
			// Add never uses the selected row, so currentPlayer stays null for it.
			boolean addMode = (c == addCommand);
			currentPlayer = null;
			if ((selected >= 0) && (selected < players.size()) && (!addMode))
				currentPlayer = (PlayerRecord) players
						.elementAt(selected);

			// When the shared options list is showing, the command came from it and acts on the
			// player stored when it was opened.
			if (TexasHoldem.display.getCurrent() == optionsList) {
				if ((c == List.SELECT_COMMAND) || (c == selectCommand)) {
					if ((moveUpIndex >= 0)
							&& (optionsList.getSelectedIndex() == moveUpIndex))
						movePlayer(currentPlayer.listRow, true /*up*/);
					else if ((moveDownIndex >= 0)
							&& (optionsList.getSelectedIndex() == moveDownIndex))
						movePlayer(currentPlayer.listRow, false /*down*/);
					else if ((deleteIndex >= 0)
							&& (optionsList.getSelectedIndex() == deleteIndex))
						deletePlayer(currentPlayer.listRow);

					TexasHoldem.display.setCurrent(screen);
				}
			} else {
				if ((c == editCommand) || (c == addCommand)
						|| (c == List.SELECT_COMMAND)) {
					if (addMode) {
						PlayerRecord player = new PlayerRecord();
						// A limit of 22 computer players is enforced before the editor is opened.
						if (players.size() >= 22) {
							TexasHoldem
									.showError("New Player",
											"You can not have more than 22 computer players.");
							return;
						}

						// A new player takes the seat after the last one. listRow records
						// the row it will occupy, so the list can reselect it later.
						if (players.size() > 0) {
							// The new seat follows the last player's seat; with no players, seat
							// and listRow keep their defaults.
							player.seat = ((PlayerRecord) players
									.elementAt(players.size() - 1)).seat + 1;
							player.listRow = list.size();
						}
						
						TexasHoldem.showPlayerEditor(player);
					} else if (currentPlayer != null) {
						// listRow carries the list row into the editor so closing it can
						// reselect the same row.
						currentPlayer.listRow = selected;
						TexasHoldem.showPlayerEditor(currentPlayer);
					}
				} else if ((c == moveUpCommand) && (currentPlayer != null)
						&& (selected >= 1)) {
					movePlayer(selected, true /*up*/);
				} else if ((c == moveDownCommand) && (currentPlayer != null)
						&& (selected <= players.size() - 2)) {
					movePlayer(selected, false /*down*/);
				} else if ((c == deleteCommand) && (currentPlayer != null)) {
					deletePlayer(selected);
				} else if (c == resetAllCommand) {
					// Stacks are reset in stored data, so the list is repopulated at the same row
					// to show the new amounts.
					GameController.resetPlayerStacks(false);
					TexasHoldem.showPlayerSettings(selected);
				} else if(c == optionsCommand) {
					// With no current player, including Add mode, there is nothing for the options
					// to act on.
					if(currentPlayer == null) {
						TexasHoldem.showError("Options", "There are no options for a NEW player.");
						return;
					}
					currentPlayer.listRow = selected;
					showOptionsMenu();
				}
			}
		} else if (menuType == 6) {
			if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
				int selectedIndex = list.getSelectedIndex();
				// Continue and New Game rows differ, so at most one of these first two checks
				// matches.
				if((continueIndex >= 0) && (selectedIndex == continueIndex))
					TexasHoldem.confirmNewGame(false);
				if (selectedIndex == newGameIndex)
					TexasHoldem.confirmNewGame(true);
				else if (selectedIndex == currentPlayerIndex)
					TexasHoldem.showPlayerEditor(currentPlayer);
				else if (selectedIndex == otherPlayersIndex)
					TexasHoldem.showPlayerSettings(0);
				else if (selectedIndex == blindsIndex) {
					if (GameController.getBlindsType() == GameController.BLIND_FIXED)
						TexasHoldem.showBlindsSchedule();
					else
						TexasHoldem.showBlindsSummary();
				} else if (selectedIndex == settingsIndex)
					TexasHoldem.showGameSettings();
				else if (selectedIndex == statisticsIndex)
					TexasHoldem.showStatistics();
				else if (selectedIndex == instructionsIndex)
					TexasHoldem.showInstructions();
				else if (selectedIndex == aboutIndex)
					TexasHoldem.showAbout();
			} else if (c == exitCommand)
				TexasHoldem.instance.destroyApp(true);
		} else if (menuType == 12) {
			// Reset appears in the options list only for the editor, since that list is built with
			// a Reset row only when list is null.
			if (TexasHoldem.display.getCurrent() == optionsList) {
				if ((c == List.SELECT_COMMAND) || (c == selectCommand)) {
					if ((resetIndex >= 0)
							&& (optionsList.getSelectedIndex() == resetIndex)) {
						currentPlayer.stack = currentPlayer.buyIn;
						GameController.savePlayer(currentPlayer);
						moneyField.setString(Integer
								.toString(currentPlayer.stack));
						TexasHoldem.display.setCurrent(screen);
					} else if ((moveUpIndex >= 0)
							&& (optionsList.getSelectedIndex() == moveUpIndex))
						movePlayer(currentPlayer.listRow, true /*up*/);
					else if ((moveDownIndex >= 0)
							&& (optionsList.getSelectedIndex() == moveDownIndex))
						movePlayer(currentPlayer.listRow, false /*down*/);
					else if ((deleteIndex >= 0)
							&& (optionsList.getSelectedIndex() == deleteIndex))
						deletePlayer(currentPlayer.listRow);
				}
			} else if ((c == backCommand) || (c == okCommand)) {
				// An empty or blank name stops the save and keeps the editor open, because the
				// return skips the closing code.
				if ((nameField.getString() == null)
						|| (nameField.getString().trim().length() == 0)) {
					TexasHoldem.showError("Save Player",
							"The player must have a name.");
					return;
				}

				boolean changed = false;
				if (moneyField != null) {
					try {
						// An empty or non-numeric money field throws and is reported without
						// saving anything.
						int money = Integer.parseInt(moneyField.getString());
						if (money != currentPlayer.stack) {
							// A new amount replaces both stack and buy-in, so a later Reset
							// restores this amount.
							currentPlayer.buyIn = currentPlayer.stack = money;
							changed = true;
						}
					} catch (NumberFormatException nfe) {
						TexasHoldem.showError("Save Player",
								"Invalid money number.");
						return;
					}
				}

				if (!currentPlayer.name.equals(nameField.getString().trim())) {
					currentPlayer.name = nameField.getString().trim();
					changed = true;
				}
				if (intelligenceGroup != null) {
					// Row 0, or no selection, means skill 10; rows 1 to 4 give 7, 5, 3 and 1.
					int intelligence = 10;
					switch (intelligenceGroup.getSelectedIndex()) {
					case 1:
						intelligence = 7;
						break;
					case 2:
						intelligence = 5;
						break;
					case 3:
						intelligence = 3;
						break;
					case 4:
						intelligence = 1;
						break;
					}
					if (intelligence != currentPlayer.skill) {
						currentPlayer.skill = intelligence;
						changed = true;
					}
				}
				// The player is written only when some field differs; the editor closes either
				// way.
				if (changed)
					GameController.savePlayer(currentPlayer);
				closeDialog = 1;
			} else if (c == resetCommand) {
				currentPlayer.stack = currentPlayer.buyIn;
				GameController.savePlayer(currentPlayer);
				moneyField.setString(Integer.toString(currentPlayer.stack));
			} else if (c == moveUpCommand)
				movePlayer(currentPlayer.listRow, true /*up*/);
			else if (c == moveDownCommand)
				movePlayer(currentPlayer.listRow, false /*down*/);
			else if (c == deleteCommand)
				deletePlayer(currentPlayer.listRow);
			else if (c == optionsCommand)
				showOptionsMenu();
		} else if (menuType == 13) {
			if (c == backCommand) {
				// Rows 0 to 3 map back to speeds 0, 3, 6 and 10.
				switch (speedGroup.getSelectedIndex()) {
				case 0:
					GameController
							.setGameSpeed(0);
					break;
				case 1:
					GameController.setGameSpeed(3);
					break;
				case 2:
					GameController.setGameSpeed(6);
					break;
				case 3:
					GameController.setGameSpeed(10);
					break;
				}

				// Reads the groups in the same order and under the same conditions used when they
				// were built, so each setting gets its own group.
				int index = 0;
				if (soundAvailable) {
					GameController.setBooleanSetting(
							"soundOn",
							(((ChoiceGroup) (optionGroups.elementAt(index++)))
									.getSelectedIndex() == 0));
				}
				GameController.setBooleanSetting(
						"autoPopup",
						(((ChoiceGroup) (optionGroups.elementAt(index++)))
								.getSelectedIndex() == 0));
				GameController
						.setBooleanSetting(
								"playerRespawn",
								(((ChoiceGroup) (optionGroups.elementAt(index++)))
										.getSelectedIndex() == 0));
				GameController
						.setBooleanSetting(
								"pauseForWin",
								(((ChoiceGroup) (optionGroups.elementAt(index++)))
										.getSelectedIndex() == 0));
				GameController
						.setBooleanSetting(
								"restrictedRaising",
								(((ChoiceGroup) (optionGroups.elementAt(index++)))
										.getSelectedIndex() == 0));
				if(Card.largeImage != null)
					GameController.setBooleanSetting("largeCards",
							(((ChoiceGroup) (optionGroups.elementAt(index++)))
									.getSelectedIndex() == 0));
				GameController
						.setBooleanSetting(
								"fastAfterHumanFold",
								(((ChoiceGroup) (optionGroups.elementAt(index++)))
										.getSelectedIndex() == 0));

				GameController.saveSettings();
				closeDialog = 1;
			}
		} else if (menuType == 14) {
			if (c == resetCommand) {
				// Clears every counter the statistics track, then saves so the reset persists.
				currentPlayer.actions = currentPlayer.decisions = currentPlayer.handsWon = currentPlayer.showdownWins = currentPlayer.folds = currentPlayer.overBets = 0;
				GameController.savePlayer(currentPlayer);
				// Repopulating rebuilds the text from the zeroed counters.
				populate(currentPlayer, 0, 0, 0);
			}
		} else if (menuType == 15) {
			if (c == editCommand) {
				TexasHoldem.showBlindsSchedule();
			}
		} else if (menuType == 16) {
			if (c == okCommand) {
				// Returning to the game canvas goes through confirmNewGame(true) instead of
				// showing it directly.
				if(returnTo instanceof GameCanvas) {
					TexasHoldem.confirmNewGame(true);
				} else {
					TexasHoldem.display.setCurrent(returnTo);
				}
			}
		}
		// Leaving the options list goes back to this screen first; otherwise the screen's stored
		// return target or a list refresh decides where to go.
		if (closeDialog != 0) {
			if (TexasHoldem.display.getCurrent() == optionsList)
				TexasHoldem.display.setCurrent(screen);
			else if ((menuType == 2)
					|| (menuType == 3)
					|| (menuType == 4)
					|| (menuType == 16))
				TexasHoldem.display.setCurrent(returnDisplayable);
			else if ((menuType == 12)
					&& (currentPlayer.type == 2))
				TexasHoldem.showPlayerSettings((currentPlayer.id >= 0) ? currentPlayer.listRow
						: 0);
			else
				TexasHoldem.showHomeScreen();
		}
	}

	/**
	 * Moves currentPlayer one place in players, renumbers seats, saves, and reopens the list with
	 * the selection following the player: a player at index 2 moved up goes to index 1 and row 1.
	 * Callers must ensure the player is in players and not already at that end.
	 */
	private void movePlayer(int selectedIndex, boolean up) {
		int indexOf = players.indexOf(currentPlayer);
		players.removeElementAt(indexOf);
		players.insertElementAt(currentPlayer, indexOf + (up ? -1 : 1));
		renumberPlayers();
		GameController.savePlayers(players);
		TexasHoldem.showPlayerSettings(selectedIndex + (up ? -1 : 1));
	}

	/**
	 * Deletion goes through GameController; the list reopens at the same row, which populate
	 * ignores if it is now past the end.
	 */
	private void deletePlayer(int selectedIndex) {
		GameController.deletePlayer(currentPlayer);
		TexasHoldem.showPlayerSettings(selectedIndex);
	}

	/**
	 * Seats become the player's position, 0 to n-1, so seat order matches list order after a move.
	 */
	private void renumberPlayers() {
		for (int index = 0; index < players.size(); index++) {
			((PlayerRecord) players.elementAt(index)).seat = index;
		}
	}

	/**
	 * Linear search returning the first matching index or -1: 25 in blindAmounts gives 3, and 125
	 * gives -1.
	 */
	private static int indexOfValue(short[] values, int value) {
		for (int index = 0; index < values.length; index++) {
			if (values[index] == value)
				return index;
		}
		return -1;
	}
	
	/**
	 * Rebuilds the shared options list for currentPlayer, resetting all four row indexes to -1
	 * first so a row not offered this time can't match an old position.
	 */
	private void showOptionsMenu() {
		for(int index = optionsList.size() - 1; index >= 0; index--)
			optionsList.delete(index);

		deleteIndex = moveDownIndex = moveUpIndex = resetIndex = -1;
		// Reset is offered only from the editor, which has no list.
		if(list == null)
			resetIndex = optionsList.append("Reset", null);
		int indexOf = players.indexOf(currentPlayer);
		if((indexOf > 0) && (players.size() > 1))
			moveUpIndex = optionsList.append("Move Up", null);
		if((indexOf < players.size() - 1) && (players.size() > 1))
			moveDownIndex = optionsList.append("Move Down", null);
		deleteIndex = optionsList.append("Delete", null);
		
		// The options list is shared, so its listener is reset each time to send its commands to
		// the instance that opened it.
		optionsList.setCommandListener(this);
		TexasHoldem.display.setCurrent(optionsList);
	}
}
