package olympics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CanvasRulesTest {

	private OlympicsCanvas canvas;

	@Before
	public void setUp() throws Exception {
		Phone.start(null);
		canvas = new OlympicsCanvas();
		canvas.setScreenSize(128, 128);
		canvas.initTables();
	}

	@Test
	public void getLineCountsFieldsFromOneAtHashesAndCommas() {
		assertEquals("4", canvas.getLine("4#12,64#-10", 1));
		assertEquals("12", canvas.getLine("4#12,64#-10", 2));
		assertEquals("-10", canvas.getLine("4#12,64#-10", 4));
		assertEquals("", canvas.getLine("4#12,64#-10", 5));
		assertEquals("4#12,64#-10", canvas.getLine("4#12,64#-10", -1));
	}

	@Test
	public void readLineTakesCrLfBreaksAndSetsEofOnALastLineWithoutOne() {
		assertTrue(canvas.openResource("/rules.txt"));
		assertEquals("Ab#cd", canvas.readLine());
		assertEquals("", canvas.readLine());
		assertEquals("aaaa bbbb cccc dddd", canvas.readLine());
		assertFalse(canvas.eof);
		assertEquals("last", canvas.readLine());
		assertTrue(canvas.eof);
		canvas.resetLoader();

		assertFalse(canvas.openResource("/missing.txt"));
	}

	@Test
	public void wrapParagraphCutsLongLinesAfterTheLastBreakThatFitsAndDropsAnUnendedLastLine() {
		int ten = canvas.stringWidth("aaaaaaaaaa");
		String[] lines = new String[10];

		assertEquals("", canvas.wrapParagraph("/rules.txt", -1, -1, lines, 0, ten));
		assertEquals("Ab#cd", lines[0]);
		assertEquals("", lines[1]);
		assertEquals("aaaa bbbb ", lines[2]);
		assertEquals("cccc dddd", lines[3]);
		assertEquals(4, canvas.lastIndex);

		assertEquals("cd", canvas.wrapParagraph("/rules.txt", 0, 2, lines, 0, ten));
		assertEquals("a", canvas.cutLine("abcdefghijklmno p", canvas.stringWidth("abc")));
		assertEquals("short", canvas.cutLine("short", ten));
	}

	@Test
	public void modAndTheAngleTablesWrapAnyAngle() {
		assertEquals(330, canvas.mod(-30, 360));
		assertEquals(10, canvas.mod(370, 360));
		assertEquals(128, canvas.cosAt(360));
		assertEquals(canvas.cosAt(10), canvas.cosAt(370));
		assertEquals(canvas.cosAt(330), canvas.cosAt(-30));
		assertEquals(123, canvas.cosAt(11));
		assertEquals(128, canvas.sinAt(90));
		assertEquals(-128, canvas.sinAt(-90));
		assertEquals(canvas.sinAt(100), canvas.sinAt(460));
	}

	@Test
	public void makeCodeAddsThreeDigitsAndACheckDigit() {
		for (int i = 0; i < 20; i++) {
			String code = canvas.makeCode("017");
			assertEquals(7, code.length());
			assertTrue(code.startsWith("017"));
			int sum = 0;
			for (int d = 0; d < 6; d++) {
				sum += code.charAt(d) - '0';
			}
			assertEquals(sum % 10, code.charAt(6) - '0');
		}
		assertEquals("", canvas.makeCode("0170"));
	}

	@Test
	public void encodeCodeMixesTheBoxCodeWithTheAppCodesDigits() {
		assertEquals("99409392", canvas.encodeCode("000000000000", "0000000"));
		assertEquals("90419493", canvas.encodeCode("000000000000", "0001111"));
		assertEquals("NULL", canvas.encodeCode("00000000000", "0001111"));
		assertEquals("NULL", canvas.encodeCode("000000000000", "000111"));
	}

}
