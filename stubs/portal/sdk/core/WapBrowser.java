// Stand-in for the game portal's client SDK (not published): opens a page in the phone's browser.
package portal.sdk.core;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class WapBrowser {

	public static void open(String url, MIDlet midlet, Canvas canvas, int target, Object extra) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

}
