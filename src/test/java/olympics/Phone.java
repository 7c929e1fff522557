package olympics;

import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator with no window, as the phone does, once per test JVM,
 * and gives the keys to its canvas. Records what the MIDlet asks of the host: platformRequest and
 * notifyDestroyed.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	/**
	 * The MIDlet's threads write these while the tests read them, hence the Vector and the
	 * volatile.
	 */
	static final List<String> platformRequests = new Vector<String>();

	static volatile int destroyed;

	static MainPRG game;

	static OlympicsCanvas canvas;

	/** Starts unnamed.iMidlet (or, with no class, only the emulator's device) and returns it. */
	static synchronized MainPRG start(String midlet) throws Exception {
		// One MIDlet per JVM: later calls return the running game, and with no class and a device
		// already up they do nothing.
		if (game != null || (midlet == null && MIDletBridge.getMicroEmulator() != null)) {
			return game;
		}
		// The system class loader makes the MIDlet's classes the tests' own, so the cast to
		// MainPRG and the field reads work.
		Headless.main(midlet == null ? new String[] { "--usesystemclassloader" }
				: new String[] { "--usesystemclassloader", midlet });
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					// Returning false tells the MIDlet it need not exit for the request.
					if (method.getName().equals("platformRequest")) {
						platformRequests.add((String) args[0]);
						return false;
					}
					if (method.getName().equals("notifyDestroyed")) {
						// The call is not passed on, so the emulator keeps running for the other
						// tests.
						destroyed++;
						return null;
					}
					return method.invoke(host, args);
				}));
		if (midlet != null) {
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			game = (MainPRG) current;
			// The canvas may not exist yet when the MIDlet has started.
			waitFor("the canvas", () -> game.canvas != null);
			canvas = game.canvas;
		}
		return game;
	}

	/** Starts the game and chooses the language shown first, which leads to the main menu. */
	static MainPRG toMenu() throws Exception {
		start("unnamed.iMidlet");
		// Set means a language was already chosen in this JVM, so the language screen is skipped.
		if (canvas.langStrings[2] == null) {
			waitFor("the language screen", () -> canvas.langCount > 0);
			press(FIRE, "the main menu", () -> canvas.langStrings[2] != null);
		}
		waitForMenu();
		return game;
	}

	/** Waits until the main menu's loop runs: it alone counts blinkCounter on. */
	static void waitForMenu() throws Exception {
		waitFor("the menu's loop", () -> {
			int before = game.blinkCounter;
			// The counter must move within 450 ms.
			Thread.sleep(450);
			return game.blinkCounter != before;
		});
	}

	/** Presses a key, holds it until the game shows the result, then releases it. */
	static void press(int key, String what, Callable<Boolean> until) throws Exception {
		// The key is held until the condition holds, so the game's loop sees it however slowly it
		// polls.
		canvas.keyPressed(key);
		try {
			waitFor(what, until);
		} finally {
			canvas.keyReleased(key);
		}
	}

	/** Moves through the menu with the down key until the entry is selected. */
	static void select(int entry) throws Exception {
		while (game.menuIndex != entry) {
			final int before = game.menuIndex;
			press(DOWN, "the next menu entry", () -> game.menuIndex != before);
			// the menu waits for the release before its next frame: the next press comes after it
			final int frame = game.blinkCounter;
			waitFor("the menu's next frame", () -> game.blinkCounter != frame);
		}
	}

	/** Where the line is on screen, from the text the canvas queued for its last frame; -1 if absent. */
	static int lineY(String line) {
		for (int i = 0; i < canvas.textStrings.length; i++) {
			if (line.equals(canvas.textStrings[i])) {
				return canvas.textYs[i];
			}
		}
		return -1;
	}

	/** Starts a game from the main menu and waits until its loop runs. */
	static void play() throws Exception {
		select(2);
		// both keep the last game's values in the menu: cleared, they tell when the new game runs
		game.running = 0;
		game.spawnIndex = 0;
		press(FIRE, "the game to start", () -> game.running == 1);
		waitFor("the play's loop", () -> game.spawnIndex > 0);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each wait fails after a minute and polls every 5 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

}
