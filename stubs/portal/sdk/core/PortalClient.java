// Stand-in for the game portal's client SDK (an ad service that is not published). It shows no
// screens of its own: start() hands over to the game, and the exit request ends the MIDlet.
package portal.sdk.core;

import unnamed.iMidlet;

public class PortalClient {

	/** Settings: the portal's address and this client's tag, pointing at this machine. */
	public static String serverUrl = "http://localhost:8080";

	public static String clientTag = "local";

	static final int MODE_EXIT = 0x10;

	public int browserTarget = 0;

	private final iMidlet midlet;

	public PortalClient(iMidlet midlet) {
		this.midlet = midlet;
	}

	public void start() {
		midlet.fxStart();
	}

	public void setScreens(int[] screens) {
		// the portal's exit screens; the stand-in has none to show
	}

	public void setMode(int mode) {
		if (mode == MODE_EXIT) {
			midlet.fxDestroy();
		}
	}

	public static void release() {
	}

}
