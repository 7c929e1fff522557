/*
 * Wraps the game MIDlet in a portal client lifecycle. startApp creates and starts a PortalClient
 * once and saves the screen that was showing, fxStart marks the game started and sets up the game
 * display, and fxContinueGame brings the saved screen back. Exit runs through destroyApp, where
 * bDestroyAdvShowed picks between handing control to the portal client and releasing everything.
 * The static instance lets fxEnd and fxShowScores reach this object.
 */
package unnamed;

import portal.sdk.core.PortalClient;
import portal.sdk.core.WapBrowser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import olympics.MainPRG;

public class iMidlet extends MainPRG {

	public static int APP_ID;

	public static String APP_NAME = "MegaBlaster";

	public static String APP_IDS = "0";

	static iMidlet instance;

	public boolean qStarted = false;

	public boolean gameMidletStarted = false;

	public static PortalClient wb = null;

	private static Displayable lastView;

	private static Display myDisplay;

	boolean bDestroyAdvShowed = false;

	public boolean fxIsStarted() {
		return gameMidletStarted;
	}

	public String fxGetAppName() {
		return APP_NAME;
	}

	public long fxGetAppID() {
		return APP_ID;
	}

	public int fxGetScore() {
		return 0;
	}

	public iMidlet() {
		// A non-numeric APP_IDS would throw NumberFormatException here, during construction.
		APP_ID = Integer.parseInt(APP_IDS);
		instance = this;
	}

	public void fxContinueGame() {
		// Clearing the saved screen means a later fxStart no longer switches back to it.
		myDisplay.setCurrent(lastView);
		lastView = null;
	}

	public void pauseApp() {
	}

	public void fxStart() {
		try {
			gameMidletStarted = true;
			if (lastView != null)
				myDisplay.setCurrent(lastView);
			super.initDisplay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fxDestroy() {
		try {
			bDestroyAdvShowed = true;
			destroyApp(true);
		} catch (Throwable t) {
		}
		super.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (!bDestroyAdvShowed & !unconditional) {
			// first exit request: hand over to the portal client and refuse to quit yet
			bDestroyAdvShowed = true;
			wb.setScreens(new int[] { 5 });
			wb.setMode((byte) 0x10);
			throw new MIDletStateChangeException("");
		} else {
			// A forced destroy (unconditional) cannot be refused: it releases at once, and the flag
			// keeps fxEnd from starting the exit flow.
			bDestroyAdvShowed = true;
			PortalClient.release();
			super.destroyApp(true);
			super.notifyDestroyed();
		}
	}

	public void startApp() {
		if (!qStarted) {
			qStarted = true;
			myDisplay = Display.getDisplay(this);
			// The screen is saved before the portal client starts, so fxStart and fxContinueGame
			// can return to it.
			lastView = myDisplay.getCurrent();
			wb = new PortalClient(this);
			wb.start();

		}
	}

	public static void fxShowScores(Canvas canvas) {
		WapBrowser.open(PortalClient.serverUrl + "/wap/ac_showscore.jsp?app=" + APP_NAME + "_" + PortalClient.clientTag,
				instance, canvas, wb.browserTarget, null);
	}

	public static void fxEnd() {
		// Once the flag is set, further calls do nothing; the MIDletStateChangeException from the
		// first exit request is expected and swallowed.
		if (!instance.bDestroyAdvShowed) {
			try {
				instance.destroyApp(false);
			} catch (Exception e) {
			}
		}
	}

}
