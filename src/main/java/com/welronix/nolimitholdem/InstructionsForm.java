/*
 * Shows the game instructions as six pages of text, one Form per page, each built from its page
 * number. Next and Back build a fresh form for the neighbouring page and hand it to the display.
 * Back on page 1 and Done on page 6 return to the main menu instead. The command objects are
 * static, so every page shares them, and commandAction tells them apart by reference.
 */
package com.welronix.nolimitholdem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form that shows the game instructions, one page at a time.
 */
public final class InstructionsForm extends Form implements CommandListener
{
	/**
	 * Both commands have the same type and priority. Only one is added to a given page, so the
	 * soft key shows Next on pages below 6 and Done on page 6.
	 */
	public static final Command nextCommand = new Command("Next", Command.SCREEN, 1);
	public static final Command doneCommand = new Command("Done", Command.SCREEN, 1);
	
	// the page the form is on
	private byte page;
	
	/**
	 * Meant for page numbers 1 to 6. Any other value appends no text but still gets a command: 0
	 * gets Next (leading to page 1), and 7 gets Done.
	 */
	public InstructionsForm(int pagenum)
	{
		super("Instructions");
		
		// Kept so commandAction can build the neighbouring page; for example, Next on page 3
		// builds page 4.
		page = (byte)pagenum;
		
		// Back to the previous page
		addCommand(Commands.backCommand);
		// if not last page, then add the next command, otherwise add the done one
		if (pagenum < 6)
			addCommand(InstructionsForm.nextCommand);
		else
			addCommand(InstructionsForm.doneCommand);

		// Each page listens to its own commands, so the form that is showing always handles the
		// navigation.
		setCommandListener(this);
		
		// Exactly one branch appends text for pages 1 to 6, so each page holds a single block of
		// text.
		if (pagenum == 1)
		{
			// First page: a general description of the game.
			append("Aces Texas Hold'em - No Limit by Bluefield Games.\n\n" +
					"Aces Texas Hold'em - No Limit is a no limit Texas Hold'em " +
					"poker game where you take on virtual players of all different skill levels.  " +
					"Start with easier players and lower limit tables and then bluff, raise, and go " +
					"all-in until you're ready to take on the pros! \n\n");
		}
		else if (pagenum == 2)
		{
			// The order of a hand: blinds, dealing, the flop, the turn, the river and the
			// showdown, then the hand ranking.
			append("Aces Texas Hold'em - No Limit is played as follows:\n" +
					"  1. First 2 players left of the dealer chip pay the small and large blinds. (amounts depend on blinds settings)\n" +
					"  2. Each player is dealt two cards.\n" +
					"  3. There is a betting round starting with the player to the left of the large blind.\n" +
					"  4. 3 community cards are flipped up which anyone can use.\n" +
					"  5. Another betting round starting with the player to the left of the dealer.\n" +
					"  6. 1 more community card is flipped up.\n" +
					"  7. Another betting round.\n" +
					"  8. Final community card is flipped up.\n" +
					"  9. Final betting round.\n" +
					"  10. Player with highest poker hand wins!\n" +
					"Rank of Poker Hands: Royal Flush, Straight Flush, 4 of a Kind, Full House, Flush, Straight, 3 of a Kind, 2 Pair, Pair, High Card\n\n");			
		}
		else if (pagenum == 3)
		{
			// Describes the key mapping that the game screen uses for soft keys, navigation keys
			// and the raise widget.
			append("Game Controls:\n" +
					"  Left Soft Key or Center Select - Show Actions Menu, or when menu is shown it selects\n" +
					"  Right Soft Key - Go to the main menu (pauses and saves the game), or back out of a menu you are in\n" +
					"  Up/Down - Used in menus to select a different option\n" +
					"  Left/Right - Scroll left/right to other players\n" +
					"  Raising Widget - Use the directional stick to select on different amounts and press Center Select " +
					"to have that amount added to the total bet/raise.  If you go over the desired amount, select Clear " +
					"to start over.  Choose OK or press the Left Soft Key to bet/raise with the displayed amount.\n\n");
		}
		else if (pagenum == 4)
		{
			// The settings help is split across pages 4 and 5 so each page stays short.
			append("Game Settings:\n" +
			"  The 'Player' option allows you to change your money and your name.  The 'Other Players' option allows you to change " +
			"computer players' intelligence, name, and money and add more players.  The " +
			"'Blinds' option allows you to set the amount of money the blinds will start at and how quickly the " +
			"blinds increase.  You can have the blinds increase by a timer, number of rounds played, or stay the same.");			
		}
		else if (pagenum == 5)
		{
			append("The 'Game Settings' option allows you to set the following options:\n" +
					"  Game Speed - How fast the game is.\n" +
					"  Sound On - Whether to play sound during the game.\n" +
					"  Auto Popup Action Menu - When it is your turn, the actions menu will appear automatically.\n" +
					"  Full Table (Auto Sit In) - When a player is eliminated, another player will automatically sit down at the table.\n" +
					"  Pause at Game End - At the end of a hand, pause the game until you press the Done button.\n" +
					"  Raise at least last bet - during a betting round, it requires that the next raise be at least " +
					"as large as the last bet or raise.\n" +
					"  Go fast after I fold - after you fold, the game will go much faster.\n\n");			
		}
		else if (pagenum == 6)
		{
			// Last page, the only one where pagenum is not below 6, so it carries Done.
			append("For any issues with this game, please contact support@bluefield.example " +
					"or check us out on the web at www.bluefield.example\n");
		}
	}
	
	/**
	 * Handle command actions, paging through and back to main menu
	 */
	public final synchronized void commandAction (Command command, Displayable source)
	{
		// A new form is built on every step, so nothing carries over from the page being left.
		if (command == InstructionsForm.nextCommand)
		{
			// load next page
			TexasHoldem.display.setCurrent(new InstructionsForm(page + 1));
		}
		else if (command == InstructionsForm.doneCommand)
		{
			// show main menu
			TexasHoldem.showMainMenu(false);
		}
		else if (command == Commands.backCommand)
		{
			// go to previous page or main menu
			if (page == 1)
				TexasHoldem.showMainMenu(false);
			else
				TexasHoldem.display.setCurrent(new InstructionsForm(page - 1));
		}
	}
}
