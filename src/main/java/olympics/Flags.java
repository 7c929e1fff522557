package olympics;

class Flags {

	int tick = 0;

	int x = 0;

	int y;

	int type = 0;

	/**
	 * All flags start at zero. Only y is set here.
	 */
	Flags() {
		y = 0;
	}

}
