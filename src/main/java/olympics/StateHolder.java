/*
 * A plain mutable holder of integer fields with no behaviour; every field is zero after
 * construction, width and baseX through their initializers and the rest in the constructor.
 */
package olympics;

class StateHolder {

	int x;

	int explosionTimer;

	int countC;

	int y;

	int sprite;

	int countB;

	int dx;

	int dy;

	int type;

	int state;

	int cooldown;

	int phase;

	int hitsLeft;

	int points;

	int width = 0;

	int height;

	int baseX = 0;

	int baseY;

	StateHolder() {dy = 0;
 type = 0;
 hitsLeft = 0;
 points = 0;
 countC = 0;
 sprite = 0;
 cooldown = 0;
 y = 0;
 explosionTimer = 0;
 height = 0;
 baseY = 0;
 dx = 0;
 state = 0;
 x = 0;
 phase = 0;
 countB = 0;
 
	}

}
