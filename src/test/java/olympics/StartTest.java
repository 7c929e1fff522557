package olympics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.iMidlet;

public class StartTest {

	@Test
	public void hostStartsTheMidletAndThePortalClientHandsOverToTheGame() throws Exception {
		MainPRG game = Phone.start("unnamed.iMidlet");

		assertTrue(((iMidlet) game).fxIsStarted());
		Phone.waitFor("the canvas on screen", () -> Display.getDisplay(game).getCurrent() == game.canvas);
		Phone.waitFor("the language screen", () -> game.canvas.langCount > 0);
		// Opening with false throws if start-up did not create the store. It must hold exactly one
		// record, a code of the shape makeCode gives.
		RecordStore codes = RecordStore.openRecordStore("PAC017", false);
		assertEquals(1, codes.getNumRecords());
		String code = new String(codes.getRecord(1));
		assertEquals(7, code.length());
		assertTrue(code.startsWith("017"));
	}

}
