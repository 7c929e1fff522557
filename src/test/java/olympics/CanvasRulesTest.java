/*
 * Checks the canvas's text, resource, sprite, angle and code helpers by calling them directly,
 * with no game thread running. setUp starts only the emulator's device, then gives each test a
 * fresh 128x128 canvas with its tables filled. The resource tests are run twice, once as normal
 * and once through streams that return at most three bytes per read. This proves that the loaders
 * keep reading until they have what they need.
 */
package olympics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class CanvasRulesTest {

	private OlympicsCanvas canvas;

	@Before
	public void setUp() throws Exception {
		// With no MIDlet named, Phone.start boots just the emulator's device, and only if none is
		// running yet in this JVM.
		Phone.start(null);
		canvas = new OlympicsCanvas();
		canvas.setScreenSize(128, 128);
		canvas.initTables();
	}

	@Test
	public void getFieldCountsFromOneAtHashesAndCommas() {
		// Fields are counted from 1 and split at both '#' and ','. For "4#12,64#-10", field 2 is
		// "12" and field 4 is "-10". Field 5, past the end, gives "", and -1 gives the whole
		// string back.
		assertEquals("4", canvas.getField("4#12,64#-10", 1));
		assertEquals("12", canvas.getField("4#12,64#-10", 2));
		assertEquals("-10", canvas.getField("4#12,64#-10", 4));
		assertEquals("", canvas.getField("4#12,64#-10", 5));
		assertEquals("4#12,64#-10", canvas.getField("4#12,64#-10", -1));
	}

	@Test
	public void readLineTakesCrLfBreaksAndSetsEofOnALastLineWithoutOne() {
		assertTrue(canvas.openResource("/rules.txt"));
		readsRules();

		// A resource that does not exist makes openResource return false instead of throwing.
		assertFalse(canvas.openResource("/missing.txt"));

		// a stream may return fewer bytes than asked for, in mid-file too
		assertTrue(canvas.openResource("/rules.txt"));
		// The stream is swapped after opening, so the same four lines must come out even when
		// every read call is cut to three bytes.
		canvas.stream = new ShortReads(canvas.stream);
		readsRules();
	}

	/**
	 * Expects rules.txt as four lines: "Ab#cd", an empty line, a long line and "last". eof is
	 * still false after the third line and turns true only once "last", which has no line break,
	 * has been returned. resetLoader ends each pass before the next openResource.
	 */
	private void readsRules() {
		assertEquals("Ab#cd", canvas.readLine());
		assertEquals("", canvas.readLine());
		assertEquals("aaaa bbbb cccc dddd", canvas.readLine());
		assertFalse(canvas.eof);
		assertEquals("last", canvas.readLine());
		assertTrue(canvas.eof);
		canvas.resetLoader();
	}

	/** A stream that returns at most three bytes a read. */
	static class ShortReads extends FilterInputStream {

		ShortReads(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// The caller's offset is kept and only the length is capped, so a request for 16 bytes
			// gets at most 3 and the reader must loop.
			return super.read(b, off, Math.min(len, 3));
		}

	}

	@Test
	public void aMapSpriteGetsEveryTileOfItsMapEvenFromAStreamThatReadsShort() throws Exception {
		// the canvas class again, from a loader whose resource streams read short
		ClassLoader shortReads = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only OlympicsCanvas is defined again. Every other class, and any later request
				// for the canvas, goes to the parent, so Image and the rest stay shared with the
				// test. findLoadedClass stops a second defineClass, which would fail.
				if (!name.equals("olympics.OlympicsCanvas") || findLoadedClass(name) != null) {
					return super.loadClass(name, resolve);
				}
				try {
					// The compiled class bytes come from the parent's resource. Paths.get on its
					// URI works only while classes sit in a directory, not in a jar.
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("olympics/OlympicsCanvas.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				InputStream in = super.getResourceAsStream(name);
				// A missing resource stays null so that not-found cases still behave as before.
				// Every found stream is wrapped to read short.
				return in == null ? null : new ShortReads(in);
			}
		};
		// This class differs from the test's own OlympicsCanvas, so the instance cannot be cast
		// and its members are reached by reflection, with setAccessible for those that are not
		// public.
		Class<?> type = shortReads.loadClass("olympics.OlympicsCanvas");
		Constructor<?> make = type.getDeclaredConstructor();
		make.setAccessible(true);
		Object canvas = make.newInstance();
		Method setScreenSize = type.getDeclaredMethod("setScreenSize", int.class, int.class);
		setScreenSize.setAccessible(true);
		setScreenSize.invoke(canvas, 128, 128);
		Method loadSprite = type.getDeclaredMethod("loadSprite", int.class, String.class);
		loadSprite.setAccessible(true);
		loadSprite.invoke(canvas, 20, "/map_rules");

		Field sprites = type.getDeclaredField("sprites");
		sprites.setAccessible(true);
		Image sprite = ((Image[]) sprites.get(canvas))[20];
		assertEquals(24, sprite.getWidth());
		assertEquals(16, sprite.getHeight());
		// the map's last tile is the sheet's second, the blue one
		int[] pixel = new int[1];
		// A scan length of 1 reads the single ARGB pixel at the bottom-right corner, (23, 15), of
		// the 24x16 image.
		sprite.getRGB(pixel, 0, 1, 23, 15, 1, 1);
		assertEquals(0xff0000ff, pixel[0]);
	}

	@Test
	public void wrapParagraphCutsLongLinesAfterTheLastBreakThatFitsAndDropsAnUnendedLastLine() {
		// The width of ten 'a's in the canvas's font is the wrap limit.
		int ten = canvas.stringWidth("aaaaaaaaaa");
		String[] lines = new String[10];

		// The long line is cut after "aaaa bbbb ", keeping the space, because adding "cccc" would
		// pass ten 'a's. lastIndex 4 is one past the filled slots 0 to 3. "last", which has no
		// line break, is dropped.
		assertEquals("", canvas.wrapParagraph("/rules.txt", -1, -1, lines, 0, ten));
		assertEquals("Ab#cd", lines[0]);
		assertEquals("", lines[1]);
		assertEquals("aaaa bbbb ", lines[2]);
		assertEquals("cccc dddd", lines[3]);
		assertEquals(4, canvas.lastIndex);

		// Returns "cd", which is also what getField gives as field 2 of the first line, "Ab#cd".
		assertEquals("cd", canvas.wrapParagraph("/rules.txt", 0, 2, lines, 0, ten));
		// With no break inside the width of "abc", the cut still gives "a". A line that already
		// fits comes back whole.
		assertEquals("a", canvas.cutLine("abcdefghijklmno p", canvas.stringWidth("abc")));
		assertEquals("short", canvas.cutLine("short", ten));
	}

	@Test
	public void modAndTheAngleTablesWrapAnyAngle() {
		// The result is always in 0..359 here: -30 gives 330 and 370 gives 10.
		assertEquals(330, canvas.mod(-30, 360));
		assertEquals(10, canvas.mod(370, 360));
		// The table values are fixed point, with 128 standing for 1, as cosAt(360) and sinAt(90)
		// show. Any angle, negative or past 360, reads the same entry as its mod-360 value.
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
		// The three added digits can differ from call to call, so the code's shape is checked
		// twenty times.
		for (int i = 0; i < 20; i++) {
			String code = canvas.makeCode("017");
			assertEquals(7, code.length());
			assertTrue(code.startsWith("017"));
			int sum = 0;
			for (int d = 0; d < 6; d++) {
				sum += code.charAt(d) - '0';
			}
			// The check digit is the sum of the first six digits mod 10. For example, "017123"
			// sums to 14, so the digit is 4.
			assertEquals(sum % 10, code.charAt(6) - '0');
		}
		// A prefix of four digits gives "" instead of a code.
		assertEquals("", canvas.makeCode("0170"));
	}

	@Test
	public void encodeCodeMixesTheBoxCodeWithTheAppCodesDigits() {
		assertEquals("99409392", canvas.encodeCode("000000000000", "0000000"));
		assertEquals("90419493", canvas.encodeCode("000000000000", "0001111"));
		// The box code must be 12 characters and the app code 7. Either length being off gives
		// "NULL".
		assertEquals("NULL", canvas.encodeCode("00000000000", "0001111"));
		assertEquals("NULL", canvas.encodeCode("000000000000", "000111"));
	}

}
