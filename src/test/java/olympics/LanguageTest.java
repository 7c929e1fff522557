/*
 * Checks the language screen through the running emulator: two languages, up and down stepping and
 * wrapping between them, and FIRE loading the chosen set of strings.
 */
package olympics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void upAndDownMoveBetweenTheLanguagesAndFireLoadsTheChosenOne() throws Exception {
		MainPRG game = Phone.start("unnamed.iMidlet");
		OlympicsCanvas canvas = game.canvas;
		// The screen starts with two languages and the first one selected.
		Phone.waitFor("the language screen", () -> canvas.langCount == 2 && canvas.currentLang == 1);

		// From the first language, UP wraps to the second.
		Phone.press(Phone.UP, "the other language", () -> canvas.currentLang == 2);
		Phone.press(Phone.DOWN, "the first language", () -> canvas.currentLang == 1);
		Phone.press(Phone.DOWN, "the other language", () -> canvas.currentLang == 2);
		Phone.press(Phone.FIRE, "its strings", () -> "Nuova partita".equals(canvas.langStrings[2]));
		Phone.waitForMenu();

		// Slot 0 holds the language's name and its number after '#', and slot 12 holds a label
		// with its trailing space.
		assertEquals("Italiano#2", canvas.langStrings[0]);
		assertEquals("Vite ", canvas.langStrings[12]);
	}

}
