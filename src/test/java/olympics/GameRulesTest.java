/*
 * Drives MainPRG's rules directly on a fresh iMidlet with its own 128x128 canvas, with no game
 * thread. setUp loads two sprites, fills every player-bullet and enemy slot, and spawns ship 0,
 * which every test uses. The tests cover level loading, wave spawning, collision, weapon volleys,
 * enemy stats, hits and lives, and ship limits and scrolling.
 */
package olympics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.iMidlet;

public class GameRulesTest {

	private MainPRG game;

	private StateHolder ship;

	@Before
	public void setUp() throws Exception {
		Phone.start(null);
		game = new iMidlet();
		game.canvas = new OlympicsCanvas();
		game.canvas.setScreenSize(128, 128);
		game.canvas.initTables();
		game.canvas.loadSprite(1, "/pics/acc/navetta");
		game.canvas.loadSprite(2, "/pics/acc/colpo");
		for (int i = 0; i < game.playerBulletSlots; i++) {
			game.initPlayerBullet(i);
		}
		for (int i = 0; i < game.enemySlots; i++) {
			game.initEnemy(i);
		}
		game.spawnShip(0);
		ship = game.ships[0];
	}

	private void loadRulesLevel() {
		// Slot 1 is preset so the test can show that the bad line in the level file leaves it
		// untouched, while slots 0 and 2 come from the file.
		game.spawnEntries[1] = new Flags();
		game.spawnEntries[1].type = 2;
		game.spawnEntries[1].tick = 7;
		game.loadLevel("/level_rules.txt");
	}

	@Test
	public void loadLevelSkipsHashLinesAndABadLineKeepsItsSlot() {
		loadRulesLevel();

		// The count is 3: the bad line still takes slot 1, and only lines starting with '#' are
		// skipped.
		assertEquals(3, game.spawnCount);
		Flags first = game.spawnEntries[0];
		assertEquals(1, first.type);
		assertEquals(5, first.tick);
		assertEquals(10, first.x);
		assertEquals(20, first.y);
		assertEquals(7, game.spawnEntries[1].tick);
		assertEquals(2, game.spawnEntries[1].type);
		assertEquals(3, game.spawnEntries[2].type);
		assertEquals(9, game.spawnEntries[2].tick);
		assertEquals(60, game.spawnEntries[2].y);
	}

	@Test
	public void spawnWaveSpawnsTheEntriesOfItsTickButNeverTheLast() {
		loadRulesLevel();

		// Tick 4 spawns nothing. Tick 5 spawns entry 0 into enemy slot 0, with baseX copied from
		// x, and tick 7 spawns entry 1 into slot 1. Entry 2, at tick 9, is the last and is never
		// spawned, so even tick 99 leaves two active.
		game.spawnWave(4);
		assertEquals(0, active(game.enemies));
		game.spawnWave(5);
		assertEquals(1, active(game.enemies));
		StateHolder enemy = game.enemies[0];
		assertEquals(1, enemy.type);
		assertEquals(10, enemy.x);
		assertEquals(20, enemy.y);
		assertEquals(10, enemy.baseX);
		game.spawnWave(7);
		assertEquals(2, game.enemies[1].type);
		game.spawnWave(99);
		assertEquals(2, active(game.enemies));
	}

	/**
	 * Counts the slots of a pool that are in STATE_ACTIVE.
	 */
	private static int active(StateHolder[] pool) {
		int n = 0;
		for (StateHolder holder : pool) {
			n += holder.state == MainPRG.STATE_ACTIVE ? 1 : 0;
		}
		return n;
	}

	@Test
	public void collidesWhenTheCentresAreCloserThanHalfTheSummedSizes() {
		StateHolder a = new StateHolder();
		StateHolder b = new StateHolder();
		a.width = 8;
		b.width = 4;
		a.height = b.height = 4;

		b.x = 5;
		assertTrue(game.collides(a, b));
		b.x = -5;
		assertTrue(game.collides(a, b));
		b.x = 6;
		assertFalse(game.collides(a, b));
		b.x = 0;
		b.y = 4;
		assertFalse(game.collides(a, b));
	}

	@Test
	public void fireWeaponVolleysGrowWithTheWeaponLevelAndTheRingWraps() {
		// Each pair is a weapon level and the bullets it fires, starting from slot 0.
		// nextPlayerBullet then equals the count, since the volley takes consecutive slots.
		int[][] volleys = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 5, 3 }, { 8, 5 }, { 10, 5 }, { 14, 5 } };
		for (int[] volley : volleys) {
			assertEquals("weapon " + volley[0], volley[1], fire(volley[0], 0));
			assertEquals(volley[1], game.nextPlayerBullet);
		}
		fire(8, 0);
		assertEquals(10, game.playerBullets[0].dx);
		assertEquals(0, game.playerBullets[0].dy);
		// In round 2, even weapon level 1 fires three bullets.
		game.powerLevel = 2;
		assertEquals(3, fire(1, 0));

		game.powerLevel = 0;
		// Starting at slot 17, the volley fills 17 and then wraps to the start of the ring,
		// leaving nextPlayerBullet at 2.
		assertEquals(3, fire(3, 17));
		assertEquals(MainPRG.STATE_ACTIVE, game.playerBullets[17].state);
		assertEquals(MainPRG.STATE_ACTIVE, game.playerBullets[1].state);
		assertEquals(2, game.nextPlayerBullet);
	}

	/**
	 * Every bullet is first set to state 2, which is not active, so the count that follows sees
	 * only this volley.
	 */
	private int fire(int weapon, int from) {
		for (StateHolder bullet : game.playerBullets) {
			bullet.state = 2;
		}
		game.nextPlayerBullet = from;
		game.fireWeapon(0, weapon);
		return active(game.playerBullets);
	}

	@Test
	public void initEnemyGivesHitsAndPointsByTypeDoubledInRoundsTwoAndThree() {
		// A known string goes in slot 10 so the banner text can be checked.
		game.canvas.langStrings[10] = "BOSS";
		// Each pair is an enemy type and its hits in round 1. Rounds 2 and 3 double them, so type
		// 11 in round 3 needs 100 hits. Points stay 100 and state is 0 after init. Types 6 and up
		// set a 15-tick banner.
		int[][] hits = { { 1, 1 }, { 5, 1 }, { 6, 25 }, { 8, 30 }, { 9, 35 }, { 10, 40 }, { 11, 50 } };
		int[] rounds = { 1, 2, 3 };
		for (int round : rounds) {
			game.powerLevel = round;
			for (int[] hit : hits) {
				StateHolder enemy = game.enemies[0];
				enemy.type = hit[0];
				game.bannerTimer = 0;
				game.initEnemy(0);
				assertEquals("type " + hit[0] + " round " + round, round == 1 ? hit[1] : 2 * hit[1], enemy.hitsLeft);
				assertEquals(100, enemy.points);
				assertEquals(0, enemy.state);
				assertEquals(hit[0] >= 6 ? 15 : 0, game.bannerTimer);
			}
		}
		assertEquals("BOSS", game.bannerText);
	}

	@Test
	public void checkHitsPowerUpRaisesTheWeaponAndContactCostsALife() {
		// A type-7 contact raises the weapon to 2 and clears the enemy, but in round 2 it does not
		// raise it again. A type-4 contact costs a life, drops the weapon to 1 and starts both
		// explosions at 6. At zero lives, running is cleared only on the next check after the
		// ship's explosion has ended.
		game.lives = 2;
		game.running = 1;
		ship.state = MainPRG.STATE_ACTIVE;
		StateHolder enemy = game.enemies[0];
		touch(enemy, 7);
		game.checkHits(0);
		assertEquals(2, game.weaponLevel);
		assertEquals(0, enemy.state);
		game.powerLevel = 2;
		touch(enemy, 7);
		game.checkHits(0);
		assertEquals(2, game.weaponLevel);

		touch(enemy, 4);
		game.checkHits(0);
		assertEquals(1, game.lives);
		assertEquals(1, game.weaponLevel);
		assertEquals(6, ship.explosionTimer);
		assertEquals(6, enemy.explosionTimer);

		ship.explosionTimer = 0;
		touch(enemy, 4);
		game.checkHits(0);
		assertEquals(0, game.lives);
		assertEquals(1, game.running);
		ship.explosionTimer = 0;
		game.checkHits(0);
		assertEquals(0, game.running);
	}

	@Test
	public void anEnemyShotCostsALifeOnlyWhileInFlight() {
		game.lives = 3;
		game.weaponLevel = 3;
		ship.state = MainPRG.STATE_ACTIVE;
		game.resetEnemyBullet(0);
		StateHolder shot = game.enemyBullets[0];
		shot.x = ship.x;
		shot.y = ship.y;

		game.updateEnemyBullet(0);
		assertEquals(3, game.lives);
		shot.state = MainPRG.STATE_ACTIVE;
		game.updateEnemyBullet(0);
		assertEquals(2, game.lives);
		assertEquals(2, shot.state);
		assertEquals(1, game.weaponLevel);
	}

	/**
	 * Puts an active 8x8 enemy of the given type on the ship's centre with no explosion running.
	 */
	private void touch(StateHolder enemy, int type) {
		enemy.type = type;
		enemy.state = MainPRG.STATE_ACTIVE;
		enemy.explosionTimer = 0;
		enemy.x = ship.x;
		enemy.y = ship.y;
		enemy.width = enemy.height = 8;
	}

	@Test
	public void updateShipKeepsTheShipInTheLowerScreenAndScrollsFasterHigherUp() {
		// On a 128 screen the ship is kept within x 6..122 and y 84..122. Scroll speed is 3 at the
		// top of that band and 0 at the bottom, or 9 in fast mode. In round 4, x is left unclamped
		// and the speed is 24.
		ship.x = -50;
		ship.y = 0;
		game.updateShip(0);
		assertEquals(6, ship.x);
		assertEquals(84, ship.y);
		assertEquals(3, game.scrollSpeed);

		ship.x = 500;
		ship.y = 500;
		game.updateShip(0);
		assertEquals(122, ship.x);
		assertEquals(122, ship.y);
		assertEquals(0, game.scrollSpeed);
		game.fastMode = true;
		game.updateShip(0);
		assertEquals(9, game.scrollSpeed);

		game.powerLevel = 4;
		ship.x = -50;
		ship.y = 0;
		game.updateShip(0);
		assertEquals(-50, ship.x);
		assertEquals(24, game.scrollSpeed);
	}

}
