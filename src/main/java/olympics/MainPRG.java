/*
 * Runs a vertical shooter on a MIDlet canvas from one game thread: run goes to runMainMenu and
 * runMenu, and the start entry calls playGame. Each frame of playGame calls handleInput,
 * updateShip (which also moves player shots), updateEnemy, updateEnemyBullet, spawnWave, checkHits
 * and drawHud, in that order. Ships, enemies, both kinds of shot and scroll effects live in fixed
 * StateHolder pools that are reused by their state codes, not reallocated. loadWave reads a wave
 * file into spawnEntries, which spawnWave replays as the spawn tick advances. initDisplay has to
 * run first, since it creates the canvas that every method draws on and starts the thread.
 */
package olympics;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

/**
 * Holds all game state as package fields that every method shares. The class is left abstract, and
 * MIDlet's abstract startApp is not defined here, so a subclass has to supply it.
 */
public abstract class MainPRG extends MIDlet implements Runnable {
    /**
     * Created in initDisplay. Every draw, sound, input and resource call goes through it, so
     * nothing that touches the game may run before initDisplay.
     */
    OlympicsCanvas canvas;
    private Display display;

    /**
     * Created in the constructor with this MIDlet as its Runnable and started once in initDisplay.
     * Starting the same Thread a second time would throw IllegalThreadStateException.
     */
    Thread gameThread; 
    
    // Stats
    int lives = 0;
    int score = 0;
    /**
     * Score that earns the next extra life. playGame adds a life once score is above it and raises
     * it by 50000, so lives come above 5000, then above 55000, then above 105000 points.
     */
    int nextBonusScore = 0;
    /**
     * Round counter that rises by one for each type 11 boss kill. Rounds 2 and 3 double enemy hit
     * points, add three extra player shots and let enemy types 1, 2 and 5 fire. At 4 the ship is
     * no longer clamped, takes no input and cannot be hit by shots, and playGame runs the ending.
     */
    int powerLevel = 0;
    
    String statusText = "0";
    
    /**
     * Weapon pattern that fireWeapon picks, capped there at 10. Powerups raise it only in rounds 0
     * and 1, and any hit on the ship resets it to 1.
     */
    int weaponLevel = 1;
    
    
    // for drawing text on the game-screen
    int bannerTimer, blinkCounter;
    /**
     * bannerText is shown centred by drawHud while bannerTimer is above 0. blinkCounter drives the
     * blinking of the menu arrows.
     */
    String bannerText;
    
    // Ships
    int shipCount = 1;
    /**
     * Pool of a single ship. spawnShip creates ships[0], and most of the code addresses index 0
     * directly.
     */
    StateHolder[] ships;
    static final int SPRITE_SHIP_BASE = 2;
    
    // Enemies
    int enemySlots = 15;
    /**
     * Enemy pool. State 0 marks a free slot that findFreeEnemy may hand out, STATE_ACTIVE marks a
     * live enemy, and 2 marks one that is exploding.
     */
    StateHolder[] enemies;
    
    /**
     * Base sprite slot for enemies. Type n is drawn from SPRITE_ENEMIES + 4n, so type 7 uses slot
     * 58; loadSprite(int, String) fills the same slots.
     */
    static final int SPRITE_ENEMIES = 30;
    static final int SPRITE_EXPLOSION = 9;
    
    // Player bullets
    int playerBulletSlots = 18;
    /**
     * Ring of shot slots, written in turn from nextPlayerBullet. When more than 18 shots are
     * needed, the oldest slots are overwritten even if those shots are still in flight.
     */
    StateHolder[] playerBullets;
    static final int STATE_DEAD = 6;
    /**
     * State codes shared by the pools: 0 free, STATE_ACTIVE live, 2 spent or exploding, 3 a ship
     * waiting out respawnDelay.
     */
    static final int STATE_ACTIVE = 1;
    int nextPlayerBullet = 0;
    
    // Enemy bullets
    int enemyBulletCapacity = 10;
    /**
     * Enemy shots use the same ring scheme as player shots, with ten slots written from
     * nextEnemyBullet.
     */
    StateHolder[] enemyBullets;
    /**
     * Slot 16 is only cleared when a game ends. Powerups are drawn from the type 7 enemy slot
     * instead.
     */
    static final int SPRITE_POWERUP = 16;
    static final int SPRITE_MISSILE = 15;
    int nextEnemyBullet = 0;
    
    // The background
    static final int BACKGROUND_SPRITE = 4;
    /**
     * Two scroll layers: moveEffect moves effects[0], and effects[1] only carries the background
     * sprite slot that playGame tiles.
     */
    StateHolder[] effects;
    int effectCount = 2;
    
    // Level, score ., info
    int level;
    /**
     * Counts frames since running dropped to 0. checkGameOver ends the game on the 31st of them.
     */
    int gameOverTimer = 0;
    /**
     * scrollSpeed is worked out each frame in updateShip from the ship's height. It feeds enemy
     * fall speed, spawn timing and moveEffect. shipSprite is the sprite slot drawn for the ship.
     */
    int scrollSpeed, shipSprite;
    /**
     * levelFrames and stageTicks both count frames after bossKilled. playGame ends a level after
     * 101 of them and the ending after 221.
     */
    int levelFrames;
    int stageTicks;
    /**
     * spawnIndex is the wave tick that spawnWave replays and also the background scroll offset.
     * spawnTimer builds up toward the next tick, and spawnCount bounds the entries read from
     * spawnEntries.
     */
    int spawnTimer, spawnCount, spawnIndex;
    // Flags
    boolean gameOver, finished, hasScrollbar, levelDone, bossKilled, fastMode;
    
    /**
     * Spawn entries from the current wave file, kept in ascending tick order. The slots are reused
     * between levels and only allocated on first use.
     */
    Flags[] spawnEntries;
    int spawnSlots = 250;
    
    /**
     * Java runs every field initializer first, including ones declared below such as menuIndex =
     * 0, so the values set in this body are the ones in effect. Only the pool arrays are allocated
     * here; their elements stay null until spawnShip, initEnemy, initPlayerBullet,
     * resetEnemyBullet and initEffect fill them.
     */
    public MainPRG() {
        // Object pools
        playerBullets = new StateHolder[playerBulletSlots];
        effects = new StateHolder[effectCount];
        enemies = new StateHolder[enemySlots];
        ships = new StateHolder[shipCount];
        enemyBullets = new StateHolder[enemyBulletCapacity];

        // Sprites
        shipSprite = 1; 
        scrollSpeed = 0;
        // notifications for level change
        bannerTimer = 0; 
        spawnCount = 0;
        spawnEntries = new Flags[spawnSlots];
        hasScrollbar = true;
        finished = levelDone = gameOver = bossKilled = fastMode = false;
        spawnIndex = spawnTimer = 0;

        // Init instance-vars with defaults
        running = 0;
        respawnDelay = 0;
        lives = 0;
        weaponLevel = 1;
        nextBonusScore = 5000;
        
        menuIndex = 2;
        
        level = 1;
        levelFrames = 1;
        stageTicks = 0;

        powerLevel = blinkCounter = soundOff = autoFire = 0;
        statusText = "0";
        // thread-init
        gameThread = new Thread(this);
    }
    
    /**
     * running is 1 while a game is being played and 0 once the last life is gone. respawnDelay
     * counts down the frames a new ship spends in state 3. autoFire is toggled by key '7'.
     */
    int running, respawnDelay, autoFire;
    /**
     * While non-zero, each sound call in this class is skipped. It is toggled from the menu.
     */
    int soundOff;
    
    /**
     * Selected menu entry, kept within 2 to 6 by runMenu. It is also the langStrings index of that
     * entry's label.
     */
    int menuIndex = 0;

    /**
     * Per-frame ship step. It moves every player shot first, then damps, moves and clamps the
     * ship, draws the ship or its explosion, and finally works out scrollSpeed from ships[0].y.
     * playGame calls it only while running is non-zero, so shots freeze once the game is lost.
     */
    void updateShip(int shipIndex) {
        for (int j = 0; j < playerBulletSlots; j++) {
            updatePlayerBullets(j);
        }

        // Bullets, Collisions, Movements
        ships[shipIndex].dx = ships[shipIndex].dx
                - (ships[shipIndex].dx >> 1) - canvas.sign(ships[shipIndex].dx);
        // Together with the dx line above, each frame subtracts half the velocity plus canvas.sign
        // of it. Where sign(15) is 1, a single 15 from handleInput becomes 7, 3, 1 and then 0 on
        // successive frames.
        ships[shipIndex].dy = ships[shipIndex].dy
                - (ships[shipIndex].dy >> 1) - canvas.sign(ships[shipIndex].dy);
        ships[shipIndex].x += ships[shipIndex].dx;
        ships[shipIndex].y += ships[shipIndex].dy;

        // Clamping is skipped at powerLevel 4 so that the ending can fly the ship off the top. The
        // top limit keeps the ship at least 20 px below centerY, and the other limits keep half of
        // sprite 1 on screen.
        if (powerLevel != 4) {
            if (ships[shipIndex].x <= (canvas.spriteWidth(1) >> 1)) {
                ships[shipIndex].x = (canvas.spriteWidth(1) >> 1);
                ships[shipIndex].dx = 0;
            }
            if (ships[shipIndex].x > (canvas.screenWidth - (canvas.spriteWidth(1) >> 1))) {
                ships[shipIndex].x = (canvas.screenWidth - (canvas.spriteWidth(1) >> 1));
                ships[shipIndex].dx = 0;
            }

            if (ships[shipIndex].y < (canvas.centerY + 20)) {
                ships[shipIndex].y = (canvas.centerY + 20);
                ships[shipIndex].dy = 0;
            }

            if (ships[shipIndex].y >= (canvas.screenHeight - (canvas.spriteHeight(1) >> 1))) {
                ships[shipIndex].y = canvas.screenHeight - (canvas.spriteHeight(1) >> 1);
                ships[shipIndex].dy = 0;
            }
        }

        // The ship is drawn normally unless it is exploding. Once gameOver is set, it stays drawn
        // even while explosionTimer is non-zero.
        if (ships[shipIndex].explosionTimer == 0 | gameOver) {
            // Blink while respawning
            if ((ships[shipIndex].state != 3) | (ships[shipIndex].state == 3 & canvas.mod(respawnDelay, 5) < 2)) {
                // Rounds 1 to 3 draw an extra sprite, offset by a few pixels, before the ship, so
                // the ship is drawn over it.
                if (powerLevel == 1) {
                    canvas.drawSprite(50 + 4, ships[shipIndex].x, ships[shipIndex].y - 3, 1);
                }
                if (powerLevel == 2) {
                    canvas.drawSprite((58 + 4), ships[shipIndex].x - 1, ships[shipIndex].y - 3, 1);
                }
                if (powerLevel == 3) {
                    canvas.drawSprite((62 + 4), ships[shipIndex].x - 1, ships[shipIndex].y - 2, 1);
                }
                canvas.drawSprite(shipSprite, ships[shipIndex].x, ships[shipIndex].y, 1);
            }
        } else {
            // Explosion
            if ((ships[shipIndex].explosionTimer == 3) && soundOff == 0) {
                // The sound plays on the frame the six-frame countdown reads 3, halfway through
                // the explosion.
                canvas.loadSound(2, "/sound/esplosione.ott", 1);
                canvas.stopSound(2);
                canvas.playSound(2, 0, 0, 1);
            }
            // Explosion frame follows the countdown. explosionTimer 6 draws SPRITE_EXPLOSION + 3
            // and explosionTimer 1 draws SPRITE_EXPLOSION + 0. This needs the four esplo sprites
            // loaded at SPRITE_EXPLOSION to SPRITE_EXPLOSION + 3.
            canvas.drawSprite(SPRITE_EXPLOSION + (ships[shipIndex].explosionTimer >> 1),
                    ships[shipIndex].x, ships[shipIndex].y, 1);
            ships[shipIndex].explosionTimer--;

            // Dead
            if (ships[shipIndex].explosionTimer <= 0) {
                // At 0 the ship respawns at once through spawnShip, even on the last life.
                // checkHits, later in the same frame, then sees lives at 0 and ends the run.
                spawnShip(0);
            }
        }

        // Unary minus binds before >>, so scrollSpeed is a quarter of how far ships[0] sits above
        // the line screenHeight - centerY / 2. With that line at 96 and the ship at y 80, -(80 -
        // 96) >> 2 gives 4; a ship below the line gives a negative value, which is clamped to 0.
        scrollSpeed = -(ships[0].y - ((canvas.screenHeight - (canvas.centerY >> 1)))) >> 2;
        if (scrollSpeed < 0) {
            scrollSpeed = 0;
        }

        // updateEnemyAnim sets fastMode while a boss is on screen, which forces a scroll speed of
        // at least 9.
        if (fastMode) {
            if (scrollSpeed < (9)) {
                scrollSpeed = (9);
            }
        }
    }

    /**
     * Moves, tests and draws one player shot. A shot that has left the screen is marked spent
     * before it moves, yet it still moves, tests for hits and is drawn once more this frame.
     */
    void updatePlayerBullets(int index) {
        // Only bullets in flight
        if ((playerBullets[index].state == STATE_ACTIVE)) {
            // Check
            if ((playerBullets[index].x < 0) | (playerBullets[index].x > canvas.screenWidth) | (playerBullets[index].y < 0)
                    | (playerBullets[index].y > canvas.screenHeight)) {
                playerBullets[index].state = 2;
            }

            // Move the bullet (coordinates)
            playerBullets[index].x += playerBullets[index].dx;
            playerBullets[index].y += playerBullets[index].dy;

            // Check for collision
            for (int x = 0; x < enemySlots; x++) {
                // Powerups (type 7) and exploding enemies (explosionTimer non-zero) cannot be shot.
                if (enemies[x].type != 7) {
                    if ((enemies[x].state == STATE_ACTIVE) && (enemies[x].explosionTimer == 0)) {
                        // Each hit adds the enemy's points, so a boss pays its 100 points per hit
                        // as well as the kill bonus.
                        if (collides(playerBullets[index], enemies[x])) {
                            enemies[x].hitsLeft--;
                            // The loop keeps going after a hit, so the spent shot is first moved
                            // above the screen, where the remaining enemies are tested against it
                            // and where it is drawn this frame.
                            playerBullets[index].y = -10;
                            playerBullets[index].state = 2;
                            score += enemies[x].points;

                            // Explosion
                            if (enemies[x].hitsLeft == 0) {
                                enemies[x].explosionTimer = 6;
                                enemies[x].state = 2;
                                // Type 1 turns into a powerup when destroyed
                                if (enemies[x].type == 1) {
                                    // Clearing explosionTimer and going back to STATE_ACTIVE keeps
                                    // the slot live. updateEnemy then draws it from the type 7
                                    // sprite slot and moves it as a powerup.
                                    enemies[x].explosionTimer = 0;
                                    enemies[x].state = STATE_ACTIVE;
                                    enemies[x].type = 7;
                                }
                                // The boss types 6 and 8 to 11 give a 5000 bonus and set
                                // bossKilled, which starts the end-of-level countdown in playGame.
                                if ((enemies[x].type == 6) | (enemies[x].type == 8) | (enemies[x].type == 9) | (enemies[x].type == 10)
                                        | (enemies[x].type == 11)) {
                                    // Points for end-boss-kill
                                    score += 5000;
                                    if (soundOff == 0) {
                                        canvas.loadSound(4, "/sound/cambio.ott", 1);
                                        canvas.stopSound(4);
                                        canvas.playSound(4, 0, 0, 1);
                                    }

                                    bossKilled = true;

                                    // Only type 11 advances the round, and four such kills reach
                                    // powerLevel 4 and the ending.
                                    if (enemies[x].type == 11) {
                                        powerLevel++;
                                    }

                                    // Reset player's position
                                    if (powerLevel == 4) {
                                        // Entering the ending puts the ship back below the centre,
                                        // and playGame then lifts it off the top.
                                        ships[0].x = canvas.centerX;
                                        ships[0].y = (canvas.centerY + 45);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Draw the bullet
            canvas.drawSprite(2, playerBullets[index].x, playerBullets[index].y, 1);
            return;
        }
    }

    /**
     * Reads the keypad for one ship each frame. Direction keys add 15 to dx or dy for every frame
     * they are held, and updateShip then damps that speed. A shot waits for cooldown to reach 0,
     * and cooldown drops by one at the end, so a weapon that sets cooldown 5 fires on every fifth
     * frame while '5' is held.
     */
    void handleInput(int index) {
        shipSprite = 1;

        // ------------Keys----------------
        // DOWN
        if (canvas.isKeyDown('8') | canvas.isKeyDown(-2)) {
            ships[index].dy += 15;
        }

        // UP
        if (canvas.isKeyDown('2') | canvas.isKeyDown(-1)) {
            ships[index].dy -= 15;
        }
        // RIGHT
        if (canvas.isKeyDown('6') | canvas.isKeyDown(-4)) {
            ships[index].dx += 15;
        }

        // LEFT
        if (canvas.isKeyDown('4') | canvas.isKeyDown(-3)) {
            ships[index].dx -= 15;
        }

        // Fire Button
        if ((canvas.isKeyDown('5')) & (ships[index].cooldown <= 0)) {
                fireWeapon(index, weaponLevel);
        }

        // '7' toggles auto-fire
        if (autoFire == 0) {
            // In auto mode a shot is fired whenever cooldown allows, with no key needed. The
            // toggle is read every frame, so holding '7' flips the mode on each frame it stays
            // down.
            if ((canvas.isKeyDown('5')) & (ships[index].cooldown <= 0)) {
                fireWeapon(index, weaponLevel);
            }
            if (canvas.isKeyDown('7')) {
                autoFire = 1;
            }
        } else {
            if (ships[index].cooldown <= 0) {
                fireWeapon(index, weaponLevel);
            }
            if (canvas.isKeyDown('7')) {
                autoFire = 0;
            }
        }

        if (canvas.isKeyDown(-6) | canvas.isKeyDown('0')) {
            canvas.suspended = true;
        }

        if (ships[index].cooldown > 0) {
            ships[index].cooldown--;
        }
    }

    /**
     * Writes one volley into the player shot ring, starting at nextPlayerBullet. Each pattern
     * advances and wraps the index between its shots, leaves its last shot at the current index
     * and sets the ship's cooldown; the step at the end then moves past that last shot.
     * weaponLevel 1 gives a single shot, 2 a double, 3 and 4 a triple, 5 to 7 a crossing triple,
     * and 8 to 10 five shots.
     */
    void fireWeapon(int index, int type) {
        // Weapon levels above 10 keep the five-shot pattern of level 10.
        if (type > 10) {
            type = 10;
        }

        // Single shot
        if (((powerLevel == 0) | (powerLevel == 1)) && (type == 1)) {
            // Start shooting
            playerBullets[nextPlayerBullet].type = type;
            // From where
            playerBullets[nextPlayerBullet].x = ships[index].x;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            // Direction
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            // Update state to active
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            // Type 1 fires this single shot only in rounds 0 and 1. In rounds 2 and 3 it gets just
            // the three shots of the extra block below.
            ships[index].cooldown = 5;
        }

        // Two shots
        if (type == 2) {
            playerBullets[nextPlayerBullet].type = type;
            // The two shots start 5 px either side of the ship and drift apart by 1 px per frame.
            playerBullets[nextPlayerBullet].x = ships[index].x + 5;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 1;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x - 5;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -1;
            playerBullets[nextPlayerBullet].dy = -10;
            ships[index].cooldown = 6;
        }

        // Three shots
        if ((type == 3) | (type == 4)) {
            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 5;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 1;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x - 5;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -1;
            playerBullets[nextPlayerBullet].dy = -10;
            ships[index].cooldown = 6;
        }

        // Three wide shots
        if ((type == 5) | (type == 6) | (type == 7)) {
            playerBullets[nextPlayerBullet].type = type;
            // The outer shots start 9 px out and drift inward by 2 px per frame, so they cross
            // between the fourth and fifth frame, some 40 to 50 px above the ship.
            playerBullets[nextPlayerBullet].x = ships[index].x - 9;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 2;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 9;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -2;
            playerBullets[nextPlayerBullet].dy = -10;
            ships[index].cooldown = 5;
        }

        // Five shots
        if (type == 10) {
            // The five shots fan out sideways at -2 to 2 px per frame, with the longest cooldown
            // of 7.
            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 7;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 2;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 3;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 1;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x - 3;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -1;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x - 7;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -2;
            playerBullets[nextPlayerBullet].dy = -10;
            ships[index].cooldown = 7;
        }

        // Five shots, the outer ones sideways
        if ((type == 8) | (type == 9)) {
            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 7;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            // The two outer shots of types 8 and 9 fly straight sideways at 10 px per frame, with
            // no vertical speed.
            playerBullets[nextPlayerBullet].dx = 10;
            playerBullets[nextPlayerBullet].dy = 0;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 3;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 2;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x - 3;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -2;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x - 7;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = -10;
            playerBullets[nextPlayerBullet].dy = 0;
            ships[index].cooldown = 7;
        }

        // Later rounds: 3 extra shots
        if ((powerLevel == 2) | (powerLevel == 3)) {
            // Weapons 2 to 10 have just written their last bullet at nextPlayerBullet, so the
            // extra shots start on the slot after it.
            if (type > 1) {
                nextPlayerBullet++;
                if (nextPlayerBullet >= playerBulletSlots) {
                    nextPlayerBullet = 0;
                }
            }
            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            nextPlayerBullet++;

            // Additional bullet on the left
            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }
            playerBullets[nextPlayerBullet].type = type;
            // The side shots, 24 px either way, fly straight up. With type 10, one volley in round
            // 2 takes 8 of the 18 slots.
            playerBullets[nextPlayerBullet].x = ships[index].x - 24;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            nextPlayerBullet++;

            // Additional bullet on right
            if (nextPlayerBullet >= playerBulletSlots) {
                nextPlayerBullet = 0;
            }

            playerBullets[nextPlayerBullet].type = type;
            playerBullets[nextPlayerBullet].x = ships[index].x + 24;
            playerBullets[nextPlayerBullet].y = ships[index].y;
            playerBullets[nextPlayerBullet].state = STATE_ACTIVE;
            playerBullets[nextPlayerBullet].dx = 0;
            playerBullets[nextPlayerBullet].dy = -10;
            ships[index].cooldown = 6;
        }

        // Steps past the last shot written, so the next volley starts on the slot after this one's
        // last shot.
        nextPlayerBullet++;
        if (nextPlayerBullet >= (playerBulletSlots)) {
            nextPlayerBullet = 0;
        }
    }

    /**
     * Moves, tests and draws one enemy shot. The ship is only hit while it is STATE_ACTIVE, is not
     * exploding and is outside the ending, so a respawned ship is immune for the roughly 30 frames
     * it spends in state 3.
     */
    void updateEnemyBullet(int index) {
        if (enemyBullets[index].state != STATE_ACTIVE) {
            return;
        }

        // Check
        if ((enemyBullets[index].x < 0) | (enemyBullets[index].x > canvas.screenWidth) | (enemyBullets[index].y < 0)
                | (enemyBullets[index].y > canvas.screenHeight)) {
            enemyBullets[index].state = 2;
        }

        // Move the bullet
        enemyBullets[index].x += enemyBullets[index].dx;
        enemyBullets[index].y += enemyBullets[index].dy;

        // Got hit?
        if (ships[0].state == STATE_ACTIVE) {
            if (ships[0].explosionTimer == 0 && powerLevel != 4) {
                if (collides(enemyBullets[index], ships[0])) {
                    loseLife(0);
                    enemyBullets[index].state = 2;
                    // reset basic weapon
                    weaponLevel = 1;
                }
            }
        }

        // Draw the bullet
        canvas.drawSprite(SPRITE_MISSILE, enemyBullets[index].x, enemyBullets[index].y, 1);
    }
    
    // Init once
    public void initDisplay() {
        // It makes a new OlympicsCanvas current and only then starts gameThread, whose run uses
        // that canvas. An exception from setCurrent is dropped, and the thread starts anyway.
        display = Display.getDisplay(this);
        canvas = new OlympicsCanvas();
        try {
            display.setCurrent(canvas);
        } catch (Exception e) { }
        
        gameThread.start();
    }

    /**
     * Hands shutdown to iMidlet.fxEnd, the same call runMainMenu makes after the menu closes.
     * bForced is not used.
     */
    public void destroyApp(boolean bForced) throws MIDletStateChangeException {
        iMidlet.fxEnd();
    }

    /**
     * Clears the current displayable while the MIDlet is paused.
     */
    public void pauseApp() {
        display.setCurrent(null);
    }

    /**
     * Entry point of gameThread. The whole program then runs inside the menu loop started here.
     */
    public void run() {
        runMainMenu();
    }

    /**
     * Per-frame step for one enemy slot. It moves the enemy by its type, lets the shooting types
     * fire through their cooldown, frees the slot once it is off screen, and draws the enemy or
     * its explosion. The sprite is recomputed from type each frame, so a type 1 that becomes type
     * 7 switches to the powerup sprite at once. Exploding enemies keep a non-zero state, so they
     * keep moving while the explosion plays.
     */
    void updateEnemy(int enemyIndex) {
        if (enemies[enemyIndex] == null) {
            return;
        }

        if (enemies[enemyIndex].state == 0) {
            return;
        }

        int sprite = SPRITE_ENEMIES + (enemies[enemyIndex].type << 2);

        // Movement of the enemy
        // --------------------------------------
        if (enemies[enemyIndex].type == 1) {
            enemies[enemyIndex].y += (3) + (scrollSpeed);
            // Type 1 sways around baseX. The angle is y * 10 taken mod 360, so the sway repeats
            // every 36 px of descent, and canvas.cosAt of that angle is divided by 4.
            enemies[enemyIndex].x = (enemies[enemyIndex].baseX + (canvas.cosAt(canvas.mod(enemies[enemyIndex].y * 10, 360)) / (4)));
            // Shooting
            if ((powerLevel == 2) | (powerLevel == 3)) {
                // A shooter fires once cooldown goes below 0. After fireEnemyShots sets 16, the
                // enemy counts down from 16 to -1 and fires again on the 18th frame.
                if (enemies[enemyIndex].cooldown < 0) {
                    fireEnemyShots(enemyIndex, 1);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }
        }

        if (enemies[enemyIndex].type == 2) {
            // Movement
            enemies[enemyIndex].y += (3) + (scrollSpeed);
            enemies[enemyIndex].x = (enemies[enemyIndex].x + 3);
            //Shooting
            if ((powerLevel == 2) | (powerLevel == 3)) {
                if (enemies[enemyIndex].cooldown < 0) {
                    fireEnemyShots(enemyIndex, 1);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }
        }

        if (enemies[enemyIndex].type == 3) {

            enemies[enemyIndex].y += (3) + (scrollSpeed);
            enemies[enemyIndex].x = (enemies[enemyIndex].x - 3);

            // Type 3 shoots in every round, while types 1, 2 and 5 shoot only in rounds 2 and 3.
            if (enemies[enemyIndex].cooldown < 0) {
                fireEnemyShots(enemyIndex, 1);
            } else {
                enemies[enemyIndex].cooldown--;
            }
        }

        // Type 4 and powerups (type 7) fall straight down at 5 px per frame plus the scroll.
        if ((enemies[enemyIndex].type == 4) | (enemies[enemyIndex].type == 7)) {
            enemies[enemyIndex].y = enemies[enemyIndex].y + 5 + (scrollSpeed);
        }

        if (enemies[enemyIndex].type == 5) {
            enemies[enemyIndex].y = enemies[enemyIndex].y + (scrollSpeed);
            enemies[enemyIndex].x = enemies[enemyIndex].x + 4;

            if ((powerLevel == 2) | (powerLevel == 3)) {
                if (enemies[enemyIndex].cooldown < 0) {
                    fireEnemyShots(enemyIndex, 1);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }

        }

        // Boss types hand movement and shooting to updateEnemyAnim, one pattern per type.
        if (enemies[enemyIndex].type == 6) {
            updateEnemyAnim(1, enemyIndex);
        }

        if (enemies[enemyIndex].type == 8) {
            updateEnemyAnim(2, enemyIndex);
        }

        if (enemies[enemyIndex].type == 9) {
            updateEnemyAnim(3, enemyIndex);
        }

        if (enemies[enemyIndex].type == 10) {
            updateEnemyAnim(4, enemyIndex);
        }

        if (enemies[enemyIndex].type == 11) {
            updateEnemyAnim(5, enemyIndex);
        }

        // Enemies that leave the bottom, or the right edge as type 5 does at scroll speed 0, are
        // parked far off screen and freed. Their slot can then be taken again by findFreeEnemy.
        if ((enemies[enemyIndex].y > canvas.screenHeight)
                | (enemies[enemyIndex].x > canvas.screenWidth + enemies[enemyIndex].width)) {
            enemies[enemyIndex].y = -1000;
            enemies[enemyIndex].x = -1000;
            enemies[enemyIndex].explosionTimer = 0;
            enemies[enemyIndex].state = 0;
        }
        
        // Draw enemies or destroyed ones
        if (enemies[enemyIndex].explosionTimer == 0) {
            canvas.drawSprite(sprite, enemies[enemyIndex].x, enemies[enemyIndex].y, 1);
        } else {
            canvas.drawSprite(SPRITE_EXPLOSION + (enemies[enemyIndex].explosionTimer >> 1),
                    enemies[enemyIndex].x, enemies[enemyIndex].y, 1);
            // The explosion counts down from 6 to 1 over six frames, and the slot is freed when
            // the count reaches 0.
            enemies[enemyIndex].explosionTimer--;

            if (enemies[enemyIndex].explosionTimer <= 0) {
                enemies[enemyIndex].state = 0;
            }
        }
    }

    /**
     * Writes enemy shots into the enemy ring at nextEnemyBullet, with the same advance-and-wrap
     * scheme as fireWeapon, and resets the shooter's cooldown. Type 1 is one shot angled 1 px to
     * the right; type 2 is a five-shot fan. All shots fall at 6 px per frame. When more shots are
     * in flight than the ten slots hold, new shots overwrite the oldest.
     */
    void fireEnemyShots(int enemyIndex, int type) {
        // Single shot
        if (type == 1) {
            enemyBullets[nextEnemyBullet].type = type;
            enemyBullets[nextEnemyBullet].x = enemies[enemyIndex].x;
            enemyBullets[nextEnemyBullet].y = enemies[enemyIndex].y;
            enemyBullets[nextEnemyBullet].dx = 1;
            enemyBullets[nextEnemyBullet].dy = 6;
            enemyBullets[nextEnemyBullet].state = STATE_ACTIVE;

            // Fire rate rises with the round
            if ((powerLevel == 0) | (powerLevel == 1)) {
                enemies[enemyIndex].cooldown = 16;
            }
            if (powerLevel == 2) {
                enemies[enemyIndex].cooldown = 14;
            }
            // The checks run in order, so fastMode wins. During a boss every single shot sets
            // cooldown 10, which means a shot every 12 frames.
            if ((powerLevel == 3) | fastMode) {
                enemies[enemyIndex].cooldown = 10;
            }
        }

        // Spread of five shots
        if (type == 2) {
            enemyBullets[nextEnemyBullet].type = type;
            enemyBullets[nextEnemyBullet].x = enemies[enemyIndex].x + 5;
            enemyBullets[nextEnemyBullet].y = enemies[enemyIndex].y;
            enemyBullets[nextEnemyBullet].dx = 2;
            enemyBullets[nextEnemyBullet].dy = 6;
            enemyBullets[nextEnemyBullet].state = STATE_ACTIVE;
            // Type 2 always sets cooldown 10, whatever the round.
            enemies[enemyIndex].cooldown = 10;
            nextEnemyBullet++;

            if (nextEnemyBullet >= enemyBulletCapacity) {
                nextEnemyBullet = 0;
            }

            enemyBullets[nextEnemyBullet].type = type;
            enemyBullets[nextEnemyBullet].x = enemies[enemyIndex].x + 3;
            enemyBullets[nextEnemyBullet].y = enemies[enemyIndex].y;
            enemyBullets[nextEnemyBullet].dx = 1;
            enemyBullets[nextEnemyBullet].dy = 6;
            enemyBullets[nextEnemyBullet].state = STATE_ACTIVE;
            enemies[enemyIndex].cooldown = 10;
            nextEnemyBullet++;

            if (nextEnemyBullet >= enemyBulletCapacity) {
                nextEnemyBullet = 0;
            }

            enemyBullets[nextEnemyBullet].type = type;
            enemyBullets[nextEnemyBullet].x = enemies[enemyIndex].x;
            enemyBullets[nextEnemyBullet].y = enemies[enemyIndex].y;
            enemyBullets[nextEnemyBullet].dx = 0;
            enemyBullets[nextEnemyBullet].dy = 6;
            enemyBullets[nextEnemyBullet].state = STATE_ACTIVE;
            enemies[enemyIndex].cooldown = 10;
            nextEnemyBullet++;

            if (nextEnemyBullet >= enemyBulletCapacity) {
                nextEnemyBullet = 0;
            }

            enemyBullets[nextEnemyBullet].type = type;
            enemyBullets[nextEnemyBullet].x = enemies[enemyIndex].x - 3;
            enemyBullets[nextEnemyBullet].y = enemies[enemyIndex].y;
            enemyBullets[nextEnemyBullet].dx = -1;
            enemyBullets[nextEnemyBullet].dy = 6;
            enemyBullets[nextEnemyBullet].state = STATE_ACTIVE;
            enemies[enemyIndex].cooldown = 10;
            nextEnemyBullet++;

            if (nextEnemyBullet >= enemyBulletCapacity) {
                nextEnemyBullet = 0;
            }

            enemyBullets[nextEnemyBullet].type = type;
            enemyBullets[nextEnemyBullet].x = enemies[enemyIndex].x - 5;
            enemyBullets[nextEnemyBullet].y = enemies[enemyIndex].y;
            enemyBullets[nextEnemyBullet].dx = -2;
            enemyBullets[nextEnemyBullet].dy = 6;
            enemyBullets[nextEnemyBullet].state = STATE_ACTIVE;
            enemies[enemyIndex].cooldown = 10;
        }

        nextEnemyBullet++;
        if (nextEnemyBullet >= (enemyBulletCapacity)) {
            nextEnemyBullet = 0;
        }
    }

    /**
     * Tests the ship against each enemy by bounding boxes. Contact only counts when neither is
     * exploding and both are STATE_ACTIVE, so a ship in its respawn state 3 passes through
     * enemies. A powerup is collected and freed; any other enemy costs a life, explodes and resets
     * the weapon.
     */
    void checkHits(int shipIndex) {
        for (int i = 0; i < enemySlots; i++) {
            if ((ships[shipIndex].explosionTimer == 0) & (enemies[i].explosionTimer == 0)) {
                if ((enemies[i].state == STATE_ACTIVE) && (ships[shipIndex].state == STATE_ACTIVE)) {
                    if (collides(enemies[i], ships[shipIndex])) {
                        // Powerup!
                        if (enemies[i].type == 7) {
                            if (((powerLevel == 0) | (powerLevel == 1))) {
                                weaponLevel = weaponLevel + 1;

                                if (soundOff == 0) {
                                    canvas.loadSound(3, "/sound/vita.ott", 1);
                                    canvas.stopSound(3);
                                    canvas.playSound(3, 0, 0, 1);
                                }
                            }
                            // The powerup slot is freed in every round, even in rounds where the
                            // weapon cannot rise.
                            enemies[i].state = 0;
                        } // Enemy hit
                        else {
                            loseLife(shipIndex);
                            enemies[i].explosionTimer = 6;
                            enemies[i].state = 2;
                            weaponLevel = 1;
                        }
                    }
                }
            }
        }

        // The run ends only after the last life's explosion is over. loseLife sets explosionTimer
        // to 6, so with lives at 0, running drops on the frame updateShip brings the timer back to
        // 0, and checkGameOver takes over from there.
        if ((lives == 0) & (ships[shipIndex].explosionTimer == 0)) {
            running = 0;
        }
    }

    /**
     * Drives the five boss patterns as a phase machine. Phase 1 descends 5 px per frame to centerY
     * - 40. Phases 2 to 6 sway across centerX and advance one phase per shot. Phase 7 climbs back
     * until y is below 4, fires a five-shot fan and starts over at phase 1. Setting fastMode here
     * keeps the scroll at 9 or more and enemy fire fast while a boss is on screen; loadWave clears
     * it.
     */
    void updateEnemyAnim(int pattern, int enemyIndex) {
        fastMode = true;
        // FIRST TYPE OF ANIM
        if (pattern == 1) {
            // MOVE
            if (enemies[enemyIndex].phase == 1) {
                // The checks run in sequence, so the frame that reaches phase 2 already starts to
                // sway.
                if (enemies[enemyIndex].y < canvas.centerY - 40) {
                    enemies[enemyIndex].y += 5;
                } else {
                    enemies[enemyIndex].phase = 2;
                }
            }

            // Appeared?
            if ((enemies[enemyIndex].phase >= 2) & (enemies[enemyIndex].phase < 7)) {
                // dx works as a spring toward centerX. Each frame it loses the offset x - centerX,
                // while x moves by dx >> 3, so the boss swings back and forth across the centre.
                enemies[enemyIndex].x = enemies[enemyIndex].x + (enemies[enemyIndex].dx >> 3);

                // Change direction
                enemies[enemyIndex].dx = enemies[enemyIndex].dx
                        - (enemies[enemyIndex].x - canvas.centerX);

                // Shoot
                if (enemies[enemyIndex].cooldown < 0) {
                    // Five shots carry the boss from phase 2 to phase 7. At the cooldown of 10 set
                    // under fastMode that is one shot every 12 frames, about 60 frames of swaying.
                    enemies[enemyIndex].phase++;
                    fireEnemyShots(enemyIndex, 1);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }

            // Moving back
            if (enemies[enemyIndex].phase >= 7) {
                if (enemies[enemyIndex].y >= 4) {
                    enemies[enemyIndex].y -= 5;
                } else {
                    enemies[enemyIndex].phase = 1;
                    fireEnemyShots(enemyIndex, 2);
                }
            }
        }

        // SECOND TYPE OF ANIM
        if (pattern == 2) {
            // Move
            if (enemies[enemyIndex].phase == 1) {
                // Pattern 2 repeats pattern 1 step for step.
                if (enemies[enemyIndex].y < canvas.centerY - 40) {
                    enemies[enemyIndex].y += 5;
                } else {
                    enemies[enemyIndex].phase = 2;
                }
            }

            // Appeared?
            if ((enemies[enemyIndex].phase >= 2) & (enemies[enemyIndex].phase < 7)) {
                enemies[enemyIndex].x = enemies[enemyIndex].x + (enemies[enemyIndex].dx >> 3);

                // Change direction
                enemies[enemyIndex].dx = enemies[enemyIndex].dx
                        - (enemies[enemyIndex].x - canvas.centerX);

                // Shoot
                if (enemies[enemyIndex].cooldown < 0) {
                    enemies[enemyIndex].phase++;
                    fireEnemyShots(enemyIndex, 1);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }

            // Moving back
            if (enemies[enemyIndex].phase >= 7) {
                if (enemies[enemyIndex].y >= 4) {
                    enemies[enemyIndex].y -= 5;
                } else {
                    enemies[enemyIndex].phase = 1;
                    fireEnemyShots(enemyIndex, 2);
                }
            }
        }

        // THIRD TYPE OF ANIM
        if (pattern == 3) {
            // Move
            if (enemies[enemyIndex].phase == 1) {
                if (enemies[enemyIndex].y < canvas.centerY - 40) {
                    enemies[enemyIndex].y += 5;
                } else {
                    enemies[enemyIndex].phase = 2;
                }
            }

            // Appeared?
            if ((enemies[enemyIndex].phase >= 2) & (enemies[enemyIndex].phase < 7)) {
                // Patterns 3 to 5 move x by dx >> 2 and pull dx by half the offset instead.
                enemies[enemyIndex].x = enemies[enemyIndex].x + (enemies[enemyIndex].dx >> 2);
                enemies[enemyIndex].dx = enemies[enemyIndex].dx
                        - ((enemies[enemyIndex].x - canvas.centerX) >> 1);

                if (enemies[enemyIndex].cooldown < 0) {
                    enemies[enemyIndex].phase++;
                    fireEnemyShots(enemyIndex, 1);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }

            // Moving back
            if (enemies[enemyIndex].phase >= 7) {
                if (enemies[enemyIndex].y >= 4) {
                    enemies[enemyIndex].y -= 5;
                } else {
                    enemies[enemyIndex].phase = 1;
                    fireEnemyShots(enemyIndex, 2);
                }
            }
        }

        // FOURTH TYPE OF ANIM
        if (pattern == 4) {
            // Move
            if (enemies[enemyIndex].phase == 1) {
                if (enemies[enemyIndex].y < canvas.centerY - 40) {
                    enemies[enemyIndex].y += 5;
                } else {
                    enemies[enemyIndex].phase = 2;
                }
            }

            // Appeared?
            if ((enemies[enemyIndex].phase >= 2) & (enemies[enemyIndex].phase < 7)) {
                enemies[enemyIndex].x = enemies[enemyIndex].x + (enemies[enemyIndex].dx >> 2);
                enemies[enemyIndex].dx = enemies[enemyIndex].dx
                        - ((enemies[enemyIndex].x - canvas.centerX) >> 1);

                // Pattern 4 fires the five-shot fan on every sway shot, not only when it turns
                // back.
                if (enemies[enemyIndex].cooldown < 0) {
                    enemies[enemyIndex].phase++;
                    fireEnemyShots(enemyIndex, 2);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }

            // Moving back
            if (enemies[enemyIndex].phase >= 7) {
                if (enemies[enemyIndex].y >= 4) {
                    enemies[enemyIndex].y -= 5;
                } else {
                    enemies[enemyIndex].phase = 1;
                    fireEnemyShots(enemyIndex, 2);
                }
            }
        }

        // FIFTH TYPE OF ANIM
        if (pattern == 5) {
            // move
            if (enemies[enemyIndex].phase == 1) {
                // Pattern 5 repeats pattern 4 step for step.
                if (enemies[enemyIndex].y < canvas.centerY - 40) {
                    enemies[enemyIndex].y += 5;
                } else {
                    enemies[enemyIndex].phase = 2;
                }
            }

            // appeared?
            if ((enemies[enemyIndex].phase >= 2) & (enemies[enemyIndex].phase < 7))
            {
                enemies[enemyIndex].x = enemies[enemyIndex].x + (enemies[enemyIndex].dx >> 2);

                // change direction
                enemies[enemyIndex].dx = enemies[enemyIndex].dx
                        - ((enemies[enemyIndex].x - canvas.centerX) >> 1);

                // shoot
                if (enemies[enemyIndex].cooldown < 0) {
                    enemies[enemyIndex].phase++;

                    fireEnemyShots(enemyIndex, 2);
                } else {
                    enemies[enemyIndex].cooldown--;
                }
            }

            // moving back
            if (enemies[enemyIndex].phase >= 7) {
                if (enemies[enemyIndex].y >= 4) {
                    enemies[enemyIndex].y -= 5;
                } else {
                    enemies[enemyIndex].phase = 1;
                    fireEnemyShots(enemyIndex, 2);
                }
            }
        }
    }

    /**
     * Spawns every entry whose tick equals the given tick. Entries must be sorted by tick, because
     * the loop stops at the first entry past tick. Both operands of & are evaluated, so
     * spawnEntries[cnt] is read even at cnt == spawnCount. type is stored before initEnemy because
     * initEnemy takes sprite, size and hit points from it, and the entry's x and y then replace
     * the random start that initEnemy chose.
     */
    void spawnWave(int tick) {
        // Spawn every entry scheduled for this tick
        for (int cnt = 0; (spawnEntries[cnt].tick <= tick) & (cnt < spawnCount); cnt++) {
            if (spawnEntries[cnt].tick == tick) {
                int slot = findFreeEnemy();
                enemies[slot].type = spawnEntries[cnt].type;
                initEnemy(slot);
                enemies[slot].state = STATE_ACTIVE;
                enemies[slot].x = spawnEntries[cnt].x;
                enemies[slot].y = spawnEntries[cnt].y;
                enemies[slot].baseX = spawnEntries[cnt].x;
                enemies[slot].baseY = spawnEntries[cnt].y;
            }
        }
    }

    // used in spawnWave()
    int findFreeEnemy() {
        // Returns the first free slot. When all 15 slots are in use it falls back to slot 0, which
        // overwrites the enemy there.
        for (int i = 0; i < enemySlots; i++) {
            if (enemies[i].state == 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Loads the sprite for enemy type offset into slot SPRITE_ENEMIES + 4 * offset, the same slot
     * updateEnemy and initEnemy compute from the type. Offset 11 lands in slot 74.
     */
    void loadSprite(int offset, String res) {
        canvas.loadSprite(((offset) << 2) + SPRITE_ENEMIES, res);
    }

    // Bounding-box overlap test
    boolean collides(StateHolder checkState, StateHolder baseState) {
        // The centres must be closer than half the summed sizes on both axes, with integer
        // division. Widths 8 and 13 give a limit of 10, so centres 9 apart overlap and centres 10
        // apart do not.
        if ((canvas.abs(checkState.x - baseState.x) < (checkState.width + baseState.width) / 2)
                && (canvas.abs(checkState.y - baseState.y) < (checkState.height + baseState.height) / 2)) {
            return true;
        } else {
            return false;
        }
    }

    void loseLife(int index) {
        lives--;
        // explosionTimer 6 starts the ship explosion. updateShip counts it down and respawns the
        // ship at 0.
        ships[index].explosionTimer = 6;
    }

    /**
     * Runs one game from setup to exit. It loads the shared sprites and resets the shot pools and
     * the ship, then loops over levels with loadWave and over frames in a fixed per-frame order.
     * It returns once finished is set by the ending, by game over or by the pound key, and it
     * clears finished on the way out so that runMenu keeps looping.
     */
    void playGame() {
        canvas.releaseAllKeys();

        levelDone = finished = gameOver = false;
        score = 0;
        nextBonusScore = 5000;

        // A new game starts back at round 0, whether the last one ended in a later round or at
        // powerLevel 4, the ending reached through boss type 11 kills.
        powerLevel = 0;

        running = 1;
        lives = 3;
        weaponLevel = 1;
        level = 1;
        canvas.showLoading = true;

        canvas.totalLoadSteps = 21;
        canvas.loadCount = 0;

        // Sprites 1 and 2 must be loaded before spawnShip and initPlayerBullet, which copy their
        // sizes into the ship and the shots.
        canvas.loadSprite(1, "/pics/acc/navetta");
        canvas.loadSprite(2, "/pics/acc/colpo");
        canvas.loadSprite(SPRITE_MISSILE, "/pics/acc/cmostro");
        // Enemy shots take their size from SPRITE_MISSILE, so they are reset after it is loaded.
        for (int i = 0; i < enemyBulletCapacity; i++) {
            resetEnemyBullet(i);
        }

        canvas.loadSprite(SPRITE_EXPLOSION, "/pics/acc/esplo01");
        canvas.loadSprite(SPRITE_EXPLOSION + 1, "/pics/acc/esplo02");
        canvas.loadSprite(SPRITE_EXPLOSION + 2, "/pics/acc/esplo03");
        canvas.loadSprite(SPRITE_EXPLOSION + 3, "/pics/acc/esplo04");

        loadSprite(1, "/pics/acc/mostro");
        loadSprite(2, "/pics/acc/tipo2");
        loadSprite(3, "/pics/acc/tipo2");
        loadSprite(4, "/pics/acc/tipo1");
        loadSprite(5, "/pics/acc/tipo4");
        loadSprite(6, "/pics/acc/boss1");
        loadSprite(7, "/pics/acc/upgrade");
        loadSprite(8, "/pics/acc/boss2");
        loadSprite(9, "/pics/acc/boss3");
        loadSprite(10, "/pics/acc/boss4");
        loadSprite(11, "/pics/acc/boss5");

        for (int x = 0; x < playerBulletSlots; x++) {
            initPlayerBullet(x);
        }

        if (gameOver == false) {
            spawnShip(0);
        }

        // The outer loop runs once per level. level counts from 1 to 5 and then wraps to 1, while
        // powerLevel carries the round across the wrap.
        while (!(finished) & (running == 1)) {
            loadWave(level);
            levelFrames = 0;
            stageTicks = 0;
            bossKilled = false;
            gameOverTimer = 0;
            levelDone = false;

            // Frame loop, where order matters. Input comes before updateShip so the damping sees
            // this frame's push. Shots move inside updateShip before enemies move. checkHits runs
            // after all movement, so it tests this frame's positions.
            while (!levelDone & !finished) {
                // Level Stuff
                if (powerLevel != 4) {
                    handleInput(0);
                }

                // The background tile is drawn twice, one tile height apart, and shifted down by
                // spawnIndex modulo its height. It therefore scrolls one pixel per spawn tick and
                // wraps without a gap.
                int scroll = spawnIndex % canvas.spriteHeight(effects[1].sprite);
                canvas.drawSprite(effects[1].sprite, canvas.centerX, canvas.centerY + (scroll), 1);
                canvas.drawSprite(effects[1].sprite, canvas.centerX, (canvas.centerY + scroll) - canvas.spriteHeight(effects[1].sprite), 1);

                moveEffect(0);

                // Next Level
                if (bossKilled) {
                    levelFrames++;
                    stageTicks++;

                    // In the ending, texts 16 to 18 show for 220 frames. After a level 5 boss in
                    // rounds 0 to 3, texts 13 to 15 show; after other bosses, texts 8 and 9.
                    if ((powerLevel == 4) & (stageTicks <= 220)) {
                        canvas.drawText(1, canvas.centerX, canvas.centerY - 2, canvas.langStrings[16], 0);
                        canvas.drawText(1, canvas.centerX, canvas.centerY + 10, canvas.langStrings[17], 0);
                        canvas.drawText(1, canvas.centerX, canvas.centerY + 22, canvas.langStrings[18], 0);
                    } else if ((level == 5) & (powerLevel <= 3)) {
                        canvas.drawText(1, canvas.centerX, canvas.centerY - 2, canvas.langStrings[13], 0);
                        canvas.drawText(1, canvas.centerX, canvas.centerY + 10, canvas.langStrings[14], 0);
                        canvas.drawText(1, canvas.centerX, canvas.centerY + 22, canvas.langStrings[15], 0);
                    } else if (powerLevel != 4) {
                        canvas.drawText(1, canvas.centerX, canvas.centerY - 2, canvas.langStrings[8], 0);
                        canvas.drawText(1, canvas.centerX, canvas.centerY + 10, canvas.langStrings[9], 0);
                    }

                    // The ending lifts the ship 2 px per frame from frame 101 to frame 220, 240 px
                    // in all, and then finishes the game. A normal level ends after 101 frames of
                    // its message.
                    if (powerLevel == 4) {
                        if ((stageTicks > 100) & (stageTicks <= 220)) {
                            ships[0].y = ships[0].y - 2;
                        }

                        if (stageTicks > 220) {
                            finished = true;
                        }
                    } else {
                        // Load the next level
                        if (levelFrames > 100) {
                            levelDone = true;
                        }
                    }
                }

                // SHIP-Control
                if (respawnDelay == 0) {
                    // A fresh ship stays in state 3 until respawnDelay has counted down from 30.
                    // Only then does it become STATE_ACTIVE and can be hit.
                    ships[0].state = STATE_ACTIVE;
                } else {
                    respawnDelay--;
                }

                if (running != 0) {
                    updateShip(0);
                }

                for (int i = 0; i < enemySlots; i++) {
                    updateEnemy(i);
                }

                for (int i = 0; i < enemyBulletCapacity; i++) {
                    updateEnemyBullet(i);
                }

                // Wave of enemies
                spawnTimer += (1) + (scrollSpeed >> 2);

                // spawnTimer gains 1 plus scrollSpeed >> 2 each frame, and a tick is spent once it
                // passes 5. At scroll 0 a tick comes every 6 frames, and at the boss minimum of 9
                // every 2, so pushing the ship upward brings the wave on faster.
                if (spawnTimer > 5) {
                    spawnWave(spawnIndex);
                    spawnIndex++;
                    spawnTimer = 0;
                }

                checkHits(0);
                drawHud();

                // Create new live
                if (score > nextBonusScore) {
                    lives++;
                    nextBonusScore += 50000;
                }

                checkGameOver();

                // ---ESC---
                if (canvas.isKeyDown(canvas.KEY_POUND)) {
                    // Clear / Compact
                    canvas.sprites[SPRITE_ENEMIES] = null;
                    canvas.sprites[SPRITE_POWERUP] = null;
                    canvas.sprites[SPRITE_MISSILE] = null;

                    canvas.sprites[1] = null;
                    canvas.sprites[2] = null;
                    canvas.sprites[SPRITE_EXPLOSION] = null;

                    // Pound ends the game at once. Only some sprite slots are cleared here; the
                    // next playGame reloads all of them.
                    System.gc();
                    finished = true;
                }

                canvas.flush();
                canvas.frameDelay(200);
            }

            // Increase level
            if (running == 1) {
                // A lost game leaves level unchanged; only a run that is still going moves to the
                // next level.
                level++;
            }

            if (level > 5) {
                level = 1;
            }

            if (!(finished)) {
                loadWave(level);
            }
        }

        // clear
        finished = levelDone = false;
        canvas.releaseAllKeys();
        canvas.playTransition(1, 0, 0, 0, "");
    }

    /**
     * Once running is 0, this shows GAME OVER every frame and sets finished on the 31st frame;
     * gameOverTimer is reset at each level start. It also frees the enemy, missile and powerup
     * sprite slots and the first explosion slot, which the next playGame reloads.
     */
    void checkGameOver() {
        if (running == 0) {
            gameOver = true;
            // clear / compact
            canvas.sprites[SPRITE_ENEMIES] = null;
            canvas.sprites[SPRITE_POWERUP] = null;
            canvas.sprites[SPRITE_MISSILE] = null;
            canvas.sprites[SPRITE_EXPLOSION] = null;

            System.gc();
            canvas.drawText(1, canvas.centerX, canvas.centerY, "GAME OVER", 0);

            gameOverTimer++;

            if (gameOverTimer > 30) {
                finished = true;
            }
        }
    }

    /**
     * Draws the score at the top left and the lives right-aligned 3 px from the right edge, each
     * after its langStrings label. bannerText is shown centred while bannerTimer, set to 15 when a
     * boss is set up, counts down.
     */
    void drawHud() {
        canvas.graphics.setColor(255, 255, 255);
        canvas.drawText(0, 0, 0, canvas.langStrings[11] + score, 1);
        canvas.drawText(0, canvas.screenWidth - 3, 0, canvas.langStrings[12] + lives, -1);

        if (bannerTimer > 0) {
            bannerTimer--;
            canvas.drawText(0, canvas.centerX, canvas.centerY, bannerText, 0);
        }
    }

    /**
     * Scrolls a 5 by 5 grid of one effect's sprite. y wraps back to minus half a tile once it
     * reaches half a tile and then moves by dy, and the grid is drawn from x, y with one sprite
     * size between tiles.
     */
    void drawEffect(int effectIndex) {
        if ((effects[effectIndex].y >= (canvas.spriteHeight(effects[effectIndex].sprite) >> 1))) {
            effects[effectIndex].y = -(canvas.spriteHeight(effects[effectIndex].sprite) >> 1);
        }

        effects[effectIndex].y = effects[effectIndex].y + effects[effectIndex].dy;

        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                canvas.drawSprite(
                        effects[effectIndex].sprite,
                        effects[effectIndex].x + (x * canvas.spriteWidth(effects[effectIndex].sprite)),
                        effects[effectIndex].y + (y * canvas.spriteHeight(effects[effectIndex].sprite)), 1);
            }
        }
    }

    /**
     * Moves one effect down by its dy plus scrollSpeed, held at centerX, until it is a full sprite
     * height below the screen. At that point it restarts one height above the top with a random x
     * and dy 2, and is then drawn.
     */
    void moveEffect(int effectIndex) {
        if (effects[effectIndex].y < (canvas.screenHeight + canvas.spriteHeight(effects[effectIndex].sprite))) {
            int speed = effects[effectIndex].dy + scrollSpeed;
            effects[effectIndex].x = canvas.centerX;
            effects[effectIndex].y = effects[effectIndex].y + speed;
        } else {
            effects[effectIndex].y = -canvas.spriteHeight(effects[effectIndex].sprite);
            effects[effectIndex].x = canvas.randomInt(canvas.screenWidth << 1) - canvas.centerX;
            effects[effectIndex].dy = 2;
        }

        canvas.drawSprite(effects[effectIndex].sprite, effects[effectIndex].x,
                effects[effectIndex].y, 1);
    }

    // used in playGame()
    void spawnShip(int i) {
        // Also called from updateShip when an explosion ends. It creates ships[0] on first use and
        // puts it at the bottom centre, where updateShip clamps it back up. It copies the size of
        // sprite 1 and starts 30 frames in state 3, the blinking respawn during which nothing can
        // hit the ship.
        if (ships[i] == null) {
            ships[i] = new StateHolder();
        }

        ships[i].x = canvas.centerX;
        ships[i].y = canvas.screenHeight;
        ships[i].width = canvas.spriteWidth(1);
        ships[i].height = canvas.spriteHeight(1);
        ships[i].state = 3;

        respawnDelay = 30;
    }

    // used in loadWave()
    void loadLevel(String path) {
        // Reads one wave file line by line through the canvas loader. Lines equal to "#" are
        // skipped, and each other line is parsed from fields 1 to 4 as type, tick, x and y. A
        // field that does not parse leaves that entry's earlier values but still uses up a slot. A
        // file may hold at most spawnSlots (250) data lines. spawnCount ends one below the number
        // of lines stored.
        int index = 0;
        String currentLine = "";
        canvas.openResource(path);
        while (!(canvas.eof)) {
            currentLine = canvas.readLine();

            if ((canvas.eof == false) & (currentLine.compareTo("#") != 0)) {
                try {
                    if (spawnEntries[index] == null) {
                        spawnEntries[index] = new Flags();
                    }

                    spawnEntries[index].type = Integer.parseInt(canvas.getField(currentLine, 1));
                    spawnEntries[index].tick = Integer.parseInt(canvas.getField(currentLine, 2));
                    spawnEntries[index].x = Integer.parseInt(canvas.getField(currentLine, 3));
                    spawnEntries[index].y = Integer.parseInt(canvas.getField(currentLine, 4));

                } catch (NumberFormatException num) {}

                index++;
            }
        }
        canvas.resetLoader();
        spawnCount = index - 1;
    }

    /**
     * Shows a wrapped text file in a framed box that scrolls up by itself, one pixel per frame. It
     * closes when the last line has passed or an exit key is pressed. alignment 1 draws lines from
     * the left margin; any other value centres them.
     */
    void showTextScreen(String textPath, int alignment) {
        int visibleLines = 0;
        String[] textScreen = new String[100];
        int topLine, lineOffset;
        boolean done = false;

        canvas.playTransition(1, 0, 0, 0, "");
        canvas.releaseAllKeys();
        canvas.timer_init();

        // textScreen is filled with wrapped lines, which the loop below reads at indexes below
        // canvas.lastIndex.
        canvas.wrapParagraph(textPath, -1, -1, textScreen, 0, canvas.screenWidth - 12);

        // Starting 5 lines before the text means the first line begins 5 rows down and scrolls up
        // into view.
        topLine = -5;

        lineOffset = 0;

        do {
            canvas.graphics.setColor(0, 0, 0);
            canvas.drawPrimitive(2, 0, 0, canvas.screenWidth, canvas.screenHeight);
            // Counts the rows that fit below the 40 px taken by the frame. A 128 px tall screen
            // gives (128 - 40) / 13 = 6.
            visibleLines = (canvas.screenHeight - 40) / 13;

            if (visibleLines > 2) {
                hasScrollbar = true;
            } else {
                hasScrollbar = false;
            }

            if (visibleLines < 3) {
                visibleLines = 3;
            }

            //cleaner
            canvas.fillColor = canvas.packColor(50, 50, 50);
            canvas.shadowColor = canvas.packColor(250, 250, 250);

            if (hasScrollbar) {
                canvas.drawPrimitiveBox(5, 20, canvas.screenWidth - 10, canvas.screenHeight - 35, 8, 8);
            } else {
                canvas.drawPrimitiveBox(5, 20, canvas.screenWidth - 10, canvas.screenHeight - 25, 8, 8);
            }

            canvas.graphics.setColor(255, 255, 255);

            canvas.pushClip();
            if (hasScrollbar) {
                canvas.graphics.setClip(5, 22, canvas.screenWidth - 10, canvas.screenHeight - 38);
            } else {
                canvas.graphics.setClip(5, 22, canvas.screenWidth - 10, canvas.screenHeight - 28);
            }
            
            // Shows visibleLines + 2 lines starting from line topLine. Each line is 13 px tall and
            // shifted up by lineOffset for smooth scrolling.
            for (int i = topLine, i2 = 1; i < topLine + visibleLines + 2; i2++, i++) {
                // Row i2 is drawn at 10 + 13 * i2 - lineOffset, so the first row starts at y 23
                // and slides up to 10 before the next line takes its place.
                if (i >= 0 && i < canvas.lastIndex) {
                    if (alignment == 1) {
                        canvas.drawText(canvas.shadowOn, 8, 10 + (i2 * 13) - lineOffset, textScreen[i], 1);
                    } else {
                        canvas.drawText(canvas.shadowOn, canvas.centerX, 10 + (i2 * 13) - lineOffset, textScreen[i], 0);
                    }
                }
            }

            lineOffset++;

            // After 14 one-pixel steps the view advances a whole line. The screen closes once
            // topLine reaches lastIndex - visibleLines + 2.
            if (lineOffset > 13) {
                lineOffset = 0;
                topLine++;

                if (topLine >= canvas.lastIndex - visibleLines + 2) {
                    done = true;
                }
            }
            
            canvas.popClip();
            
            //handle input
            if (canvas.anyDownKey()) {
                // Setting lineOffset to 13 makes the next frame step a line at once, so a held key
                // scrolls faster.
                lineOffset = 13;
                canvas.releaseDownKeys();

                if (topLine < canvas.lastIndex - visibleLines) {
                    topLine++;
                }
            }

            if (canvas.anyUpKey()) {
                lineOffset = 0;

                canvas.releaseUpKeys();

                if (topLine > 0) {
                    topLine--;
                }
            }

            // exit
            if (canvas.isKeyDown(canvas.KEY_POUND) | canvas.isKeyDown('5') | canvas.isKeyDown(-5) | canvas.isKeyDown(32) | canvas.isKeyDown(-32) | canvas.isKeyDown(13)) {
                done = true;
                canvas.releaseAllKeys();
            }

            canvas.flush();
            canvas.frameDelay(200);
        } while (!(done));

        canvas.releaseAllKeys();
        canvas.playTransition(1, 0, 0, 0, "");
    }

    /**
     * Creates a shot slot on first use and sizes it from sprite 2, which must already be loaded.
     * Position and state are left untouched.
     */
    void initPlayerBullet(int i) {
        if (playerBullets[i] == null) {
            playerBullets[i] = new StateHolder();
        }

        playerBullets[i].width = canvas.spriteWidth(2);
        playerBullets[i].height = canvas.spriteHeight(2);
    }
    
    /**
     * Creates or resets an enemy shot slot. It is sized from SPRITE_MISSILE, parked at -100, -100
     * and marked spent (2), so updateEnemyBullet skips it until fireEnemyShots reuses it.
     */
    void resetEnemyBullet(int i) {
        if (enemyBullets[i] == null) {
            enemyBullets[i] = new StateHolder();
        }

        enemyBullets[i].width = canvas.spriteWidth(SPRITE_MISSILE);
        enemyBullets[i].height = canvas.spriteHeight(SPRITE_MISSILE);
        enemyBullets[i].x = -100;
        enemyBullets[i].y = -100;
        enemyBullets[i].state = 2;
    }
    
    /**
     * Prepares a slot from its current type, which the caller must set first, because sprite,
     * size, hit points and points all follow from it. The slot is left free (state 0) at a random
     * x just above the screen. spawnWave then activates it, and loadWave calls this for every
     * slot, which empties the field between levels.
     */
    void initEnemy(int i) {
        if (enemies[i] == null) {
            enemies[i] = new StateHolder();
        }

        // Sprite of this enemy type
        int sprite = SPRITE_ENEMIES + (enemies[i].type << 2);

        enemies[i].explosionTimer = 0;
        enemies[i].y = -canvas.spriteHeight(sprite);
        enemies[i].x = canvas.randomInt(canvas.screenWidth);
        enemies[i].sprite = sprite;
        enemies[i].width = canvas.spriteWidth(sprite);
        enemies[i].height = canvas.spriteHeight(sprite);
        enemies[i].state = 0;
        enemies[i].phase = 1;

        if (enemies[i].type == 1) {
            enemies[i].hitsLeft = 1;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 2) {
            enemies[i].hitsLeft = 1;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 3) {
            enemies[i].hitsLeft = 1;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 4) {
            enemies[i].hitsLeft = 1;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 5) {
            enemies[i].hitsLeft = 1;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 6) {
            // Bosses need 25 to 50 hits depending on type, and each one puts langStrings[10] in
            // the banner for 15 frames.
            enemies[i].hitsLeft = 25;
            bannerText = canvas.langStrings[10];
            bannerTimer = 15;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 8) {
            enemies[i].hitsLeft = 30;
            bannerText = canvas.langStrings[10];
            bannerTimer = 15;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 9) {
            enemies[i].hitsLeft = 35;
            bannerText = canvas.langStrings[10];
            bannerTimer = 15;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 10) {
            enemies[i].hitsLeft = 40;
            bannerText = canvas.langStrings[10];
            bannerTimer = 15;
            enemies[i].points = 100;
        }

        if (enemies[i].type == 11) {
            enemies[i].hitsLeft = 50;
            bannerText = canvas.langStrings[10];
            bannerTimer = 15;
            enemies[i].points = 100;
        }

        // Rounds 2 and 3 double the hits, so type 11 then takes 100.
        if ((powerLevel == 2) | (powerLevel == 3)) {
            enemies[i].hitsLeft = (enemies[i].hitsLeft << 1);
        }
    }

    // used in loadWave()
    void initEffect(int i) {
        // Places an effect at x 0, one sprite height above the top, with dy 1, using whatever
        // sprite slot it already holds.
        if (effects[i] == null) {
            effects[i] = new StateHolder();
        }

        effects[i].x = 0;
        effects[i].y = -canvas.spriteHeight(effects[i].sprite);
        effects[i].dy = 1;
    }

    /**
     * Prepares a level. It clears boss mode, the banner and auto-fire, and replaces the background
     * in slot 4 according to the level; levels 1 and 5 share a background, as do 2 and 4. It reads
     * "/wave_0" + lvl + ".txt", so level 3 reads /wave_03.txt, and then resets the effects, the
     * spawn clock and every enemy slot.
     */
    void loadWave(int lvl) {
        canvas.releaseAllKeys();
        canvas.timer_init();

        fastMode = false;
        bannerTimer = 0;
        autoFire = 0;

        //clear
        canvas.sprites[BACKGROUND_SPRITE] = null;
        System.gc();

        if ((lvl == 1) | (lvl == 5) | (lvl == 6)) {
            canvas.loadSprite(BACKGROUND_SPRITE, "/pics/acc/fondo_01a");
        }

        if (lvl == 2) {
            canvas.loadSprite(BACKGROUND_SPRITE, "/pics/acc/fondo_02a");
        }

        if (lvl == 3) {
            canvas.loadSprite(BACKGROUND_SPRITE, "/pics/acc/fondo_03a");
        }

        if (lvl == 4) {
            canvas.loadSprite(BACKGROUND_SPRITE, "/pics/acc/fondo_02a");
        }

        if (lvl != 6) {
            loadLevel("/wave_0" + lvl + ".txt");

            for (int i = 0; i < effectCount; i++) {
                initEffect(i);
            }
        }

        effects[1].sprite = BACKGROUND_SPRITE;

        if (lvl != 6) {

            spawnTimer = spawnIndex = 0;

            // The weapon is reset only on the first level of round 0; later levels keep what was
            // collected.
            if ((lvl == 1) & (powerLevel == 0)) {
                weaponLevel = 1;
            }

            for (int i = 0; i < enemySlots; i++) {
                initEnemy(i);
            }
            return;
        }
    }

    // used in run()
    // just starts the menu
    void runMainMenu() {
    	// One-time setup on the game thread before the menu: initRecords, a 128 by 128
    	// setScreenSize, initTables, timer_init and the language menu. It then loads the menu
    	// arrows into sprite slot 6 and the menu music into sound slot 1. When runMenu returns,
    	// the music stops and iMidlet.fxEnd runs.
    	canvas.initRecords("017");

        canvas.setScreenSize(128, 128);
        canvas.initTables();
        canvas.timer_init();
        canvas.clearScreen();
        canvas.runLanguageMenu();
        canvas.loadSprite(6, "/pics/acc/arrows");
        canvas.loadSound(1, "/sound/megablaster.ott", 1);

        runMenu();

        if (canvas.isSoundPlayingAt(1)) {
            canvas.stopSound(1);
        }
        iMidlet.fxEnd();
    }


    /**
     * Menu loop that runs until finished is set. It shows one entry at a time, langStrings[2] to
     * [6], wrapping at both ends. Up or right goes back and down or left goes forward, and
     * drainAllKeys makes each press move only one step. Fire on entry 2 starts playGame, on 3 and
     * 4 opens the help and about texts, on 5 toggles sound, and on 6 quits.
     */
    void runMenu() {
        while (!finished) {
            canvas.clearScreen();
            canvas.graphics.setColor(250, 250, 250);

            // The music restarts whenever it has stopped, for instance after playGame stops it,
            // unless sound is off.
            if ((soundOff == 0) && !(canvas.isSoundPlayingAt(1))) {
                canvas.playSound(1, 0, 0, 250);
            }

            if (menuIndex < 2) {
                menuIndex = 6;
            }

            if (menuIndex > 6) {
                menuIndex = 2;
            }

            // Clean
            canvas.fillColor = canvas.packColor(50, 50, 50);
            canvas.shadowColor = canvas.packColor(250, 250, 250);

            // Arrows
            if (blinkCounter < 10) {
                // The arrows show while blinkCounter is 0 to 9 of its 0 to 20 cycle, that is 10
                // frames out of every 21.
                canvas.drawSprite(6, canvas.centerX, canvas.centerY - 9, 0);
            }

            blinkCounter++;

            if (blinkCounter > 20) {
                blinkCounter = 0;
            }

            // Rectangle
            canvas.drawPrimitiveBox(canvas.centerX - 32, canvas.centerY - 2, 65, 15, 8, 8);
            canvas.drawText(1, canvas.centerX, canvas.centerY, canvas.langStrings[menuIndex], 0);

            // Buttons
            if (canvas.anyUpKey() | canvas.anyRightKey()) {
                menuIndex--;
                canvas.drainAllKeys();
            }

            if (canvas.anyDownKey() | canvas.anyLeftKey()) {
                menuIndex++;
                canvas.drainAllKeys();
            }

            // Fire
            if (canvas.anyFireKey() | canvas.isKeyDown('5')) {
                // Start Game
                if (menuIndex == 2) {
                    canvas.releaseAllKeys();
                    canvas.playTransition(1, 0, 0, 0, "");
                    canvas.stopSound(1);
                    playGame();
                }

                // Help Screen
                if (menuIndex == 3) {
                    // The file name uses the first three letters of langStrings[0], lower-cased,
                    // so a language string beginning "Eng" would open /help_eng.txt.
                    // langStrings[0] needs at least three characters, or substring throws.
                    showTextScreen("/help_" + (canvas.langStrings[0].substring(0, 3)).toLowerCase() + ".txt", 1);
                }

                // About Screen
                if (menuIndex == 4) {
                    showTextScreen("/about_" + (canvas.langStrings[0].substring(0, 3)).toLowerCase() + ".txt", 0);
                }

                // Switch Sound on/off, once a press
                if (menuIndex == 5) {
                    canvas.releaseAllKeys();
                    if (soundOff == 0) {
                        soundOff = 1;
                        canvas.stopSound(1);
                    } else {
                        soundOff = 0;

                        if (!canvas.isSoundPlayingAt(1)) {
                            canvas.playSound(1, 0, 0, 200);
                        }
                    }
                }

                // End Game
                if (menuIndex == 6) {
                    // Setting finished also ends this loop. playGame clears finished when it
                    // returns, so only this entry leaves the menu.
                    finished = true;
                    canvas.releaseAllKeys();
                }
            }

            canvas.flush();
            canvas.frameDelay(200);
        }

        canvas.playTransition(1, 0, 0, 0, "");
    }

}
