/*
 * Drives the main menu through the emulator with held key presses. It covers wrapping over the
 * five entries, 2 to 6, keys the phone does not have, the help and about screens, and the sound
 * toggle. Each test first reaches the menu through Phone.toMenu, so the tests share one running
 * MIDlet.
 */
package olympics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MenuTest {

	@Test
	public void downAndUpMoveThroughTheFiveEntriesAndWrapAtBothEnds() throws Exception {
		MainPRG game = Phone.toMenu();
		Phone.select(6);

		// From Exit, DOWN wraps to entry 2. The key is held until the index changes, and the final
		// value is checked after release. Each menuIndex is also the index of its entry's text.
		Phone.press(Phone.DOWN, "a step down", () -> game.menuIndex != 6);
		Phone.waitFor("the first entry", () -> game.menuIndex == 2);
		assertEquals("Start game", game.canvas.langStrings[game.menuIndex]);
		Phone.press(Phone.UP, "a step up", () -> game.menuIndex != 2);
		Phone.waitFor("the last entry", () -> game.menuIndex == 6);
		assertEquals("Exit", game.canvas.langStrings[game.menuIndex]);
		// UP from Exit moves to entry 5.
		Phone.press(Phone.UP, "the entry above", () -> game.menuIndex == 5);
	}

	@Test
	public void keysBeyondThePhonesOwnAreHeldOrDroppedAndTheMenuRunsOn() throws Exception {
		MainPRG game = Phone.toMenu();
		// 'x' typed on a computer's keyboard, say
		game.canvas.keyPressed('x');
		game.canvas.keyPressed(-120);
		assertTrue(game.canvas.isKeyDown('x') & game.canvas.isKeyDown(-120));
		game.canvas.keyReleased('x');
		game.canvas.keyReleased(-120);
		game.canvas.keyPressed(-150);
		game.canvas.keyReleased(-150);
		Phone.waitForMenu();
	}

	@Test
	public void helpAndAboutShowTheirTextScrollAndCloseOnFire() throws Exception {
		showsAndScrolls(3, "HELP");
		showsAndScrolls(4, "ABOUT");
	}

	/**
	 * FIRE opens the entry's screen, which shows when its title is queued with y > 0. The title's
	 * y then falls as the text scrolls.
	 */
	private void showsAndScrolls(int entry, String title) throws Exception {
		MainPRG game = Phone.toMenu();
		Phone.select(entry);
		Phone.press(Phone.FIRE, title, () -> Phone.lineY(title) > 0);

		int y = Phone.lineY(title);
		Phone.waitFor("the text to scroll up", () -> Phone.lineY(title) < y);
		// The text screen takes FIRE, so isKeyDown turns false while the key is still held.
		Phone.press(Phone.FIRE, "the text to close", () -> !game.canvas.isKeyDown(Phone.FIRE));
		Phone.waitForMenu();
	}

	@Test
	public void soundEntryStopsAndRestartsTheMenuMusic() throws Exception {
		MainPRG game = Phone.toMenu();
		Phone.select(5);
		Callable<Boolean> playing = () -> game.canvas.isSoundPlayingAt(1);
		assertTrue(playing.call());

		Phone.press(Phone.FIRE, "sound off", () -> game.soundOff == 1);
		assertFalse(playing.call());
		Phone.press(Phone.FIRE, "sound on", () -> game.soundOff == 0);
		assertTrue(playing.call());
	}

}
