package olympics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

	@Test
	public void playsTheLevelsLosesTheLastLifeAndLeavesOnPound() throws Exception {
		MainPRG game = Phone.toMenu();
		Phone.play();
		StateHolder ship = game.ships[0];
		Phone.waitFor("the wave to spawn", () -> enemy(game, 4) != null);

		// the ship fires at the enemy that falls onto it; the hit scores and passes nextBonusScore
		game.nextBonusScore = 50;
		// '5' fires.
		Phone.press('5', "a hit", () -> game.score > 0);
		Phone.waitFor("the bonus life", () -> game.lives == 4);
		assertEquals(50050, game.nextBonusScore);

		// the next one is not shot and collides
		Phone.waitFor("a collision", () -> game.lives == 3);
		// After its explosion the ship comes back at centerX.
		Phone.waitFor("the ship back", () -> ship.explosionTimer == 0 && ship.x == game.canvas.centerX);
		Phone.press(Phone.RIGHT, "the ship to move", () -> ship.x > game.canvas.centerX + 16);

		// the boss, once it takes only one more hit, ends the level and the next one loads
		Phone.waitFor("the boss", () -> enemy(game, 6) != null);
		// One more shot now ends the boss.
		enemy(game, 6).hitsLeft = 1;
		Phone.press(Phone.LEFT, "the ship under the boss", () -> ship.x < game.canvas.centerX + 8);
		Phone.press('5', "the boss's end", () -> game.bossKilled);
		Phone.waitFor("level 2", () -> game.level == 2 && game.spawnIndex > 0);

		// the last life lost, in round 2, shows game over, then the menu
		game.lives = 1;
		game.powerLevel = 2;
		Phone.waitFor("game over", () -> game.gameOver && Phone.lineY("GAME OVER") >= 0);
		Phone.waitForMenu();

		// the next game starts back in round 0; # leaves it for the menu
		Phone.play();
		assertEquals(0, game.powerLevel);
		// '#' leaves the play, and the game clears its down state.
		Phone.press('#', "the play to end", () -> !game.canvas.isKeyDown('#'));
		Phone.waitForMenu();
	}

	@Test
	public void softKeyPausesThePlayAndStarResumesIt() throws Exception {
		MainPRG game = Phone.toMenu();
		Phone.play();

		Phone.press(Phone.SOFT, "the pause message", () -> Phone.lineY(game.canvas.pauseMessage) >= 0);
		// spawnIndex stands still while paused.
		int ticks = game.spawnIndex;
		Thread.sleep(1500);
		assertEquals(ticks, game.spawnIndex);
		Phone.press('*', "the play to go on", () -> game.spawnIndex > ticks);

		Phone.press('#', "the play to end", () -> !game.canvas.isKeyDown('#'));
		Phone.waitForMenu();
	}

	private static StateHolder enemy(MainPRG game, int type) {
		for (StateHolder enemy : game.enemies) {
			// Exploding enemies are skipped.
			if (enemy.state == MainPRG.STATE_ACTIVE && enemy.explosionTimer == 0 && enemy.type == type) {
				return enemy;
			}
		}
		return null;
	}

}
