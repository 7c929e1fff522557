/*
 * Checks that showing scores sends one platformRequest with the portal's score-page address, built
 * from PortalClient's settings, the app name and the client tag.
 */
package olympics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import portal.sdk.core.PortalClient;
import unnamed.iMidlet;

public class ShowScoresTest {

	@Test
	public void showScoresHandsThePortalsScorePageToThePhonesBrowser() throws Exception {
		MainPRG game = Phone.toMenu();
		// The list is static and kept for the whole JVM, so earlier requests are cleared first.
		Phone.platformRequests.clear();

		iMidlet.fxShowScores(game.canvas);

		assertEquals(1, Phone.platformRequests.size());
		assertEquals(PortalClient.serverUrl + "/wap/ac_showscore.jsp?app=" + iMidlet.APP_NAME + "_"
				+ PortalClient.clientTag, Phone.platformRequests.get(0));
	}

}
