package olympics;

class Flags {

	int forValue = 0;

	int doValue = 0;

	int ifValue;

	int level = 0;

	/**
	 * All flags start at zero. Only ifValue is set here.
	 */
	Flags() {
		ifValue = 0;
	}

}
