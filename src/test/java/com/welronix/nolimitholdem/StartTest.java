/*
 * Starts the application through Host and checks that startup reached stage 3 and that the main
 * menu shows its eight rows, with the default $1000 player and $5-10 blinds.
 */
package com.welronix.nolimitholdem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenMainMenuWithItsRows() throws Exception {
		Host.start();
		// the splash stage ran first and the table canvas was built behind it
		assertEquals(3, GameController.startupStage);
		assertArrayEquals(new String[] { "New Game", "Player - $1000", "Other Players",
				"Blinds - $5-10", "Game Settings", "Statistics", "Instructions", "About" },
				Host.rows());
	}
}
