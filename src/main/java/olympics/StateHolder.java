package olympics;

class StateHolder {

	int longValue;

	int countA;

	int countC;

	int voidValue;

	int countD;

	int countB;

	int gotoValue;

	int tryValue;

	int newValue;

	int nullValue;

	int ifValue;

	int elseValue;

	int caseValue;

	int byteValue;

	int intValue = 0;

	int charValue;

	int forValue = 0;

	int doValue;

	/**
	 * Every counter starts at zero, and fields not assigned here also default to zero, so a new
	 * holder is fully reset.
	 */
	StateHolder() {tryValue = 0;
 newValue = 0;
 caseValue = 0;
 byteValue = 0;
 countC = 0;
 countD = 0;
 ifValue = 0;
 voidValue = 0;
 countA = 0;
 charValue = 0;
 doValue = 0;
 gotoValue = 0;
 nullValue = 0;
 longValue = 0;
 elseValue = 0;
 countB = 0;
 
	}

}
