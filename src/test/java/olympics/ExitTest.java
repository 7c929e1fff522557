/*
 * Checks that the menu's Exit entry ends the MIDlet through the exit request, which Phone's host
 * records, and that the game's thread stops.
 */
package olympics;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitEntryEndsTheMidletThroughThePortalsExitRequest() throws Exception {
		MainPRG game = Phone.toMenu();
		// Entry 6 is Exit.
		Phone.select(6);

		// Phone's host proxy only counts notifyDestroyed and does not pass it on, so the emulator
		// keeps running for the other tests while the count proves the call arrived.
		Phone.press(Phone.FIRE, "the host's notifyDestroyed", () -> Phone.destroyed > 0);
		Phone.waitFor("the game's thread to end", () -> !game.gameThread.isAlive());
	}

}
