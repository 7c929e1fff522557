/*
 * Runs a full-screen game canvas for a MIDP phone. Each frame is drawn into an off-screen image at
 * a logical screen size, and paint() copies that image centred on the real canvas; in reduced
 * mode, queued text is drawn over it afterwards. keyPressed and keyReleased set flags in two
 * boolean arrays that the game loops poll and clear. frameDelay paces those loops and turns
 * canDraw off to skip drawing when they run late. Text resources are read through one shared
 * buffer and reader state: openResource, then readByte or readLine, then resetLoader. Sprite,
 * sound, trig-table, language-picker and record-store registration helpers share the same fields.
 */
package olympics;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class OlympicsCanvas extends FullCanvas {
 static final int MAX_SOUNDS = 10;
 /**
  * Shared scratch buffer. loadResourceSize, openResource and readByte use it at bufferSize bytes,
  * while loadMapSprite and loadSound replace it with a whole-file array, so those loads must not
  * run while a resource is being read line by line.
  */
 byte[] buffer;
 /**
  * Cosine and sine for whole degrees 0..360, scaled so that 1.0 is 128. initTables fills them, and
  * they read as zeros before that.
  */
 int[] cosTable;
 int[] sinTable;
 /**
  * Fixed sizes for ids 1..29, set by initSpriteSizes. Unlike spriteWidth and spriteHeight, they
  * don't need the image to be loaded.
  */
 int[] spriteW;
 int[] spriteH;
 int maxSpriteId;
 // volatile, so that the busy-waits on keys see what the event thread's keyReleased writes
 volatile boolean[] keyDown;
 volatile boolean[] softKeyDown;
 Image[] sprites;
 int spriteCount;
 InputStream stream;
 /**
  * For each queued text entry, the clip rectangle in canvas coordinates that flushText restores
  * before drawing that entry.
  */
 int[] clearXs;
 int[] clearYs;
 int[] clearWidths;
 int[] clearHeights;
 /**
  * 1 draws a black copy one pixel down and right before the text; any other value draws the text
  * alone.
  */
 int[] clearModes;
 /**
  * Number of queued text entries, at most 20. It is reset after each paint, by showMessage and by
  * setScreenSize.
  */
 int textCount;
 /**
  * Logical drawing size, which is also the back buffer size; canvasWidth and canvasHeight hold the
  * real canvas size that it is centred in.
  */
 int screenWidth;
 int screenHeight;
 /**
  * Selects one of the six sizes in cycleScreenSize, 0..5.
  */
 int screenMode;
 int centerX;
 int centerY;
 int canvasWidth;
 int canvasHeight;
 Graphics graphics;
 Font font = null;
 /**
  * Vertical nudge added to each text y, so that a font shorter than 14 pixels sits centred in a
  * 14-pixel line.
  */
 int textBaseline;
 /**
  * Fill and outline colours for drawPrimitiveBox, packed as 0xRRGGBB; callers set both before each
  * box.
  */
 int shadowColor;
 int fillColor;
 /**
  * 0 makes drawPrimitiveBox draw square corners whatever radii it is given.
  */
 int shadowOn = 1;
 int textYs[];
 String textStrings[];
 int textAnchor[];
 int savedColors[];
 int textXs[];
 /**
  * Horizontal shift applied to the loading bar; bottomY is the bar's reference bottom.
  * setScreenSize resets both.
  */
 int scrollX;
 int scrollY;
 int imageW;
 int bottomY;
 /**
  * Top-left of the logical screen inside the canvas. It is used both to blit the back buffer and
  * to shift queued text into canvas coordinates.
  */
 int offsetX;
 int offsetY;
 /**
  * When true, drawText queues strings for paint() instead of drawing them into the back buffer.
  */
 boolean reducedSize;
 /**
  * Clip save stack for pushClip and popClip, with maxDepth + 1 slots.
  */
 int clipXStack[];
 int clipYStack[];
 int clipWStack[];
 int clipHStack[];
 int clipDepth;
 int maxDepth;
 int lineHeight;
 Image backBuffer;
 /**
  * frameDelay clears this when the loop runs late. Every draw helper and flush return early while
  * it is false, so frames are computed but not shown.
  */
 boolean canDraw;
 /**
  * Denominator and numerator of the loading bar; loadCount never passes totalLoadSteps.
  */
 int totalLoadSteps;
 int loadCount;
 boolean cursorVisible;
 boolean showLoading;
 /**
  * Set by hideNotify; the next flush shows the pause message and waits for the star key.
  */
 boolean suspended;
 /**
  * When true, each flush lets the star key switch to the next screen size.
  */
 boolean resizeCycling;
 String pauseMessage;
 boolean eof;
 /**
  * Reader state for readByte. readPos counts bytes requested since openResource, bufferEnd counts
  * bytes fetched, and bufferBase maps readPos into the current chunk.
  */
 int readPos;
 int bytesRead;
 int fileSize;
 int mapState;
 int bufferSize;
 int bufferBase;
 int bufferEnd;
 /**
  * Slot of the sound most recently started by playSound. 0 means none, so slot 0 is never treated
  * as the playing sound when another starts.
  */
 int playingSound;
 int level;
 int menuIndex;
 /**
  * Frame pacing: timerBase is when the current frame began, and timerDiff is the time budget
  * carried over between frames by frameDelay.
  */
 long timerBase;
 long timerDiff;
 int frameTime;
 /**
  * Eased position that drawTarget moves towards its target a little each call.
  */
 int smoothX;
 int smoothY;
 boolean soundEnabled;
 int currentLang;
 int langCount;
 String langStrings[];
 /**
  * Slot reached by the last wrapParagraph call.
  */
 int lastIndex;
 int animFrame;
 boolean itemHasItem;
 boolean tiled;
 int lastWidth;
 Random random;
 int soundIds[];
 short soundPlayTime[];
 Sound sounds[];
 int soundLoopCount[];
 /**
  * Set to the slot index by loadSound; in playSound a higher value wins over a lower one.
  */
 int soundPriority[];
 /**
  * needsRedraw asks paint for the start-up size screen; dirty marks that a new frame waits to be
  * copied to the canvas.
  */
 boolean needsRedraw;
 boolean dirty;
 /**
  * Suffix of the record-store names built from "PR" and "PAC". It needs exactly 3 characters for
  * makeCode to produce an app code.
  */
 String regCode;
 /**
  * Store used by saveRecord, saveRecordAt, readRecord, deleteRecord and closeStore; openStore sets
  * it.
  */
 RecordStore record;

 /**
  * Only allocates arrays and sets defaults. graphics, font and the back buffer stay null until
  * setScreenSize runs, and the trig tables hold zeros until initTables runs.
  */
 OlympicsCanvas() {
  lineHeight = 8;
  textBaseline = 4;
  frameTime = 100;
  reducedSize = false;
  showLoading = false;
  resizeCycling = false;
  suspended = false;
  pauseMessage = "Pause - Resume with *";
  totalLoadSteps = 0;
  loadCount = 0;
  clipDepth = 0;
  maxDepth = 5;
  // One slot more than maxDepth, because pushClip caps clipDepth at maxDepth and then writes slot
  // maxDepth again on further pushes.
  clipXStack = new int[maxDepth + 1];
  clipYStack = new int[maxDepth + 1];
  clipWStack = new int[maxDepth + 1];
  clipHStack = new int[maxDepth + 1];
  smoothX = 0;
  smoothY = 0;
  buffer = null;
  bufferSize = 1024;
  screenMode = 0;
  eof = false;
  bytesRead = 0;
  mapState = 0;
  readPos = 0;
  fileSize = 0;
  bufferEnd = 0;
  bufferBase = 0;
  // Holds up to 100 wrapped lines of the chosen language file, filled by wrapParagraph.
  langStrings = new String[100];
  langCount = 0;
  currentLang = 0;
  needsRedraw = true;
  dirty = true;
  cursorVisible = true;
  animFrame = 0;
  regCode = "000";
  textStrings = new String[20];
  textAnchor = new int[20];
  savedColors = new int[20];
  textXs = new int[20];
  textYs = new int[20];
  clearModes = new int[20];
  clearXs = new int[20];
  clearYs = new int[20];
  clearWidths = new int[20];
  clearHeights = new int[20];
  textCount = 0;
  itemHasItem = false;
  tiled = false;
  random = new Random();
  cosTable = new int[361];
  sinTable = new int[361];
  spriteW = new int[30];
  spriteH = new int[30];
  maxSpriteId = 0;
  // 150 slots match the -149..149 code range that keyPressed accepts.
  keyDown = new boolean[150];
  softKeyDown = new boolean[150];
  // Images indexed by sprite id; an empty slot makes the size getters return 0 and drawSprite
  // print a message.
  sprites = new Image[128];
  spriteCount = 0;
  soundPriority = new int[10];
  soundIds = new int[10];
  soundPlayTime = new short[10];
  soundLoopCount = new int[10];
  sounds = new Sound[10];
  soundEnabled = true;
  menuIndex = 0;
  playingSound = 0;
  level = 1;
 }
 // Integer square root by Newton iteration on l - 1.
 static int isqrt(long l) {
  // Below 0 gives 0, and 0..2 give 1. For l = 10: n = 9, x goes 9, 5, 3, 3 and stops, returning 3.
  // For l = 17 it goes 16, 9, 5, 4, 4 and returns 4.
  if (l < 0)
   return (0);
  if (l < 3) {
   return (1);
  }
  long n = l - 1;
  long x = n;
  long y = 0;
  while (x != y) {
   y = x;
   x = y + 1 + (n / y);
   x >>= 1;
  }
  return ((int) x);
 }
 int abs(int i) {
  return (i > 0) ? i : (-i);
 }
 /**
  * Appends str's bytes, in the platform default encoding, as a new record in the store opened by
  * openStore. Any failure, including a null store, is silently ignored.
  */
 void saveRecord(String str) {
  byte buf[] = str.getBytes();
  try {
   record.addRecord(buf, 0, buf.length);
  } catch (Exception e) {
  }
 }

 // Code of the first pressed key, normal keys first, then negative key codes.
 int getLastKey() {
  for (int i = 0; i < keyDown.length; i++) {
   if (keyDown[i]) {
    return (i);
   }
  }
  for (int i = 0; i < softKeyDown.length; i++) {
   if (softKeyDown[i]) {
    return ( -i);
   }
  }
  // 0 also comes back when nothing is held, the same value as key code 0.
  return (0);
 }
 boolean checkSoundLength() {
  // True only while the sound last started by playSound is still playing; false when no sound is
  // recorded.
  if (playingSound != 0) {

   return (sounds[playingSound].getState() == Sound.SOUND_PLAYING);

  }
  return (false);

 }

 /**
  * Unlike saveRecord, it writes to the given store and passes failures on to the caller.
  */
 void writeRecord(String str, RecordStore rs) throws Exception {
  byte buf[] = new byte[str.length()];
  buf = str.getBytes();
  rs.addRecord(buf, 0, buf.length);
 }
 /**
  * Scans 0..180 degrees for the first angle where objpos crosses the cosine, then uses the sign of
  * bob2pos against the sine to pick the upper or lower half. For example, objpos 0 and bob2pos -5
  * cross at 90, where sin is positive, so it returns mod(-90, 360) = 270. It returns -1 when no
  * crossing is found.
  */
 int findAngle(int objpos, int bob2pos) {
  int sgn = sign(objpos - cosAt(0));
  int i;
  for (i = 0; i <= 180; i++) {
   if (sign(objpos - cosAt(i)) != sgn) {
    if (sign(bob2pos) == sign(sinAt(i)))
     return (i);
    else
     return (mod(-i, 360));
   }
  }
  return (-1);
 }

 /**
  * Returns 0 and logs when the slot is empty; the height is cast to short.
  */
 short spriteHeight(int i) {
  if (sprites[i] != null) {
   return ((short) (sprites[i].getHeight()));
  }
  System.out.println("BobH [" + i + "] not avail");
  return (0);
 }
 short spriteWidth(int i) {
  if (sprites[i] != null) {
   return ((short) (sprites[i].getWidth()));
  }
  System.out.println("BobW [" + i + "] not avail");
  return (0);
 }

 /**
  * Characters '0'..'9' give 0..9; anything else gives -1.
  */
 byte digitValue(char digit) {
  byte b = (byte) digit;
  if (b >= (byte) '0' && b <= (byte) '9')
   return ((byte) (b - ((byte) '0')));

  return (-1);
 }

 /**
  * Paints the whole back buffer black and leaves the clip open to the full logical screen. It does
  * nothing while canDraw is false.
  */
 void clearScreen() {
  if (canDraw) {
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setColor(0, 0, 0);
   graphics.fillRect(0, 0, screenWidth, screenHeight);

  }
 }

 /**
  * Closes the store opened by openStore and ignores errors.
  */
 void closeStore(String collection) {
  try {
   record.closeRecordStore();
  } catch (Exception e) {
  }
 }
 /**
  * Ends a read begun by openResource. It closes the stream and zeroes the reader state and buffer,
  * so the next openResource starts at byte 0. The fields are reset even when close throws an
  * IOException.
  */
 void resetLoader() {
  try {
   stream.close();
   eof = false;
  } catch (IOException e) {
  }
  eof = false;
  buffer = null;

  bytesRead = 0;
  mapState = 0;
  readPos = 0;
  bufferEnd = 0;
  bufferBase = 0;

  System.gc();
 }
 /**
  * Builds an 8-digit code from a box code of at least 12 characters and an app code of at least 7,
  * or returns "NULL" when either is shorter. checkRegCode compares the result with the
  * registration code the user types.
  */
 String encodeCode(String code, String str2) {
  byte seed1[] = new byte[code.length()];
  byte seed2[] = new byte[str2.length()];
  byte digits[] = new byte[16];
  String seedString = new String("2754318209768193");
  byte temp[] = new byte[16];
  if (code.length() >= 12 && str2.length() >= 7) {

   byte seed1Bytes[] = code.toUpperCase().getBytes();
   byte seed2Bytes[] = str2.getBytes();
   byte seedStringBytes[] = seedString.getBytes();

   // Interleaves 16 digits. Slots 4i..4i+2 take characters 3i..3i+2 of the upper-cased box code,
   // and slot 4i+3 takes character i+3 of the app code; for a makeCode result those are its three
   // random digits and its check digit.
   for (int i = 0; i < 4; i++) {
    digits[(i * 4)] = digitValue((char) seed1Bytes[(i * 3)]);
    digits[(i * 4) + 1] = digitValue((char) seed1Bytes[(i * 3) + 1]);
    digits[(i * 4) + 2] = digitValue((char) seed1Bytes[(i * 3) + 2]);
    digits[(i * 4) + 3] = digitValue((char) seed2Bytes[i + 3]);
   }

   // Adds the digit of the fixed seed string at the same position and keeps the units digit.
   for (int i = 0; i < 16; i++) {
    digits[i] = (byte) ((digits[i] + digitValue((char) seedStringBytes[i])) % 10);
   }

   String result = new String();
   // Each output digit is the units digit of the sum of one pair, so 16 digits become 8; for
   // example, 7 and 8 give 5.
   for (int i = 0; i < 8; i++) {
    result = result + digitChar((byte) ((digits[i * 2] + digits[(i * 2) + 1]) % 10));
   }

   return (result);

  } else
   return ("NULL");
 }
 // Maps sign-extended Latin-1 bytes read from the text files back to characters.
 char decodeChar(char ch) {
  byte b = (byte) ch;
  // Positive bytes pass through. Each listed negative value b returns the character 256 + b, so
  // -23 gives 233. The values 0, -1, -8, -9 and anything below -33 reach the last return
  // unchanged.
  if (b > 0)
   return (ch);
  else {
   if (b == -2) {
    return ((char) 254);
   }
   if (b == -3) {
    return ((char) 253);
   }
   if (b == -4) {
    return ((char) 252);
   }
   if (b == -5) {
    return ((char) 251);
   }
   if (b == -6) {
    return ((char) 250);
   }
   if (b == -7) {
    return ((char) 249);
   }
   if (b == -10) {
    return ((char) 246);
   }
   if (b == -11) {
    return ((char) 245);
   }
   if (b == -12) {
    return ((char) 244);
   }
   if (b == -13) {
    return ((char) 243);
   }
   if (b == -14) {
    return ((char) 242);
   }
   if (b == -15) {
    return ((char) 241);
   }
   if (b == -16) {
    return ((char) 240);
   }
   if (b == -17) {
    return ((char) 239);
   }
   if (b == -18) {
    return ((char) 238);
   }
   if (b == -19) {
    return ((char) 237);
   }
   if (b == -20) {
    return ((char) 236);
   }
   if (b == -21) {
    return ((char) 235);
   }
   if (b == -22) {
    return ((char) 234);
   }
   if (b == -23) {
    return ((char) 233);
   }
   if (b == -24) {
    return ((char) 232);
   }
   if (b == -25) {
    return ((char) 231);
   }
   if (b == -26) {
    return ((char) 230);
   }
   if (b == -27) {
    return ((char) 229);
   }
   if (b == -28) {
    return ((char) 228);
   }
   if (b == -29) {
    return ((char) 227);
   }
   if (b == -30) {
    return ((char) 226);
   }
   if (b == -31) {
    return ((char) 225);
   }
   if (b == -32) {
    return ((char) 224);
   }
   if (b == -33) {
    return ((char) 223);
   }
   return (ch);
  }
 }
 /**
  * Runs decodeChar over each character into a new string; empty input gives "".
  */
 String decodeString(String orig) {
  int i = 0;
  String dest = new String();
  for (i = 0; i <= orig.length() - 1; i++) {
   dest = dest + decodeChar(orig.charAt(i));
  }
  return (dest);
 }
 /**
  * Brings any degree value into 0..360 before the lookup. Values above 360 take the remainder,
  * negatives go through mod, and exactly 360 stays 360, which the 361-entry table holds. For
  * example, -30 reads index 330 and 725 reads index 5.
  */
 int cosAt(int i) {
  if (i > 360)
   i %= 360;
  else {
   if (i < 0)
    i = mod(i, 360);
  }
  return (cosTable[i]);
 }
 /**
  * Removes the named store and ignores any error, such as the store being missing.
  */
 void deleteStore(String collection) {
  try {
   RecordStore.deleteRecordStore(collection);
  } catch (Exception e) {
  }
 }
 void deleteRecord(int index) {
  try {
   record.deleteRecord(index);
  } catch (Exception e) {
  }
 }
 /**
  * Spins until keyReleased on the event thread clears the flag; it never returns while the key
  * stays held.
  */
 void drainKey(int key) {
  while (isKeyDown(key)) {
  }
 }
 /**
  * Waits on each code from -149 up to 149 in turn; codes 0 and up use keyDown, and the rest use
  * softKeyDown at their absolute value.
  */
 void drainAllKeys() {
  for (int k = - softKeyDown.length + 1; k < keyDown.length; k++) {
   while (isKeyDown(k)) {
   }
  }
 }
 /**
  * True if code 2, 11 or 60 is held, either as a positive or as a negative key code.
  */
 boolean anyDownKey() {
  return (isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60) | isKeyDown(2) |
    isKeyDown (11) | isKeyDown (60));
 }

 /**
  * Blocking screen effect chosen by style. Styles 0 and 1 wipe to the colour (arg1, arg2, arg3),
  * and style 2 reveals sprite slot arg1 loaded from resource arg4. Any other style only resets the
  * frame timer, which is reset both before and after so the caller's pacing starts fresh.
  */
 void playTransition(int style, int arg1, int arg2, int arg3, String arg4) {
  int i = 0;
  int j = 0;
  canDraw = true;
  timer_init();
  if (style == 0) {
   graphics.setColor(arg1, arg2, arg3);
   // Each of four passes draws every fourth row, shifted one row further per pass, and each pass
   // is shown for 125 ms before a final full fill.
   for (j = 0; j <= 3; j++) {
    // Forced on before each pass because frameDelay may have cleared it, which would make flush
    // and every draw call skip the pass.
    canDraw = true;
    for (i = j; i <= screenHeight; i += 4) {
     graphics.drawRect(0, i, screenWidth, 1);
    }
    flush();
    frameDelay(125);
   }
   canDraw = true;
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   flush();
   frameDelay(125);
  }
  if (style == 1) {
   graphics.setColor(arg1, arg2, arg3);
   for (j = 0; j <= 3; j++) {
    canDraw = true;
    for (i = j; i <= screenHeight; i += 4) {
     graphics.drawRect(0, i, screenWidth, 1);
    }
    // Style 1 repeats the pattern in columns, so a grid closes in.
    for (i = j; i <= screenWidth; i += 4) {
     graphics.drawRect(i, 0, 1, screenHeight);
    }
    flush();
    frameDelay(125);
   }
   canDraw = true;
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   flush();
   frameDelay(125);
  }
  if (style == 2) {
   int loadTime = 1500;
   loadSprite(arg1, arg4);
   long renderStart = System.currentTimeMillis();
   int tm = 0;
   int x = centerX - (spriteWidth(arg1) >> 1);
   int y = centerY - (spriteHeight(arg1) >> 1);
   graphics.setColor(0, 0, 0);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   // Wavy line-by-line reveal of the sprite over loadTime milliseconds.
   do {
    pushClip();
    graphics.fillRect(0, y - 1, screenWidth,
        spriteHeight (arg1) + 2);
    // tm is the elapsed time in thousandths of loadTime: 0 at the start and 1000 after 1500 ms.
    tm = ( (int) (System.currentTimeMillis() - renderStart) * 1000) / loadTime;
    for (i = 0; i < spriteHeight(arg1); i++) {
     graphics.setClip(0, y + i, screenWidth, 1);
     // Each sprite row is drawn through a one-row clip, shifted sideways by an amount that fades
     // as tm grows. At tm = 0 with cosine 128 the shift is (1000 * 128 >> 7) / 20 = 50 pixels, and
     // at tm = 1000 it is 0. arg3 is how many degrees the wave advances per row.
     drawSprite(arg1,
         x + (( (1000 - tm) * cosAt((( tm * 360) / 1000 + i * arg3) % 360))
        >> ( (7))) / 20, y, 0);
    }
    flush();
    popClip();
   } while (tm < 1000);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   drawSprite(arg1, x, y, 0);
   flush();
   renderStart = System.currentTimeMillis();
   // Holds the finished picture for arg2 minus loadTime, so the whole reveal lasts about arg2 ms;
   // an arg2 of 1500 or less ends at once.
   do {
   } while (System.currentTimeMillis() - renderStart < arg2 - loadTime);
   // Frees the slot, so any later use of sprite arg1 must load it again.
   sprites[arg1] = null;
   System.gc();
  }
  timer_init();
 }
 /**
  * Passes an empty name, which suits styles 0 and 1 because they don't load a sprite.
  */
 void playTransition(int style, int arg1, int arg2, int arg3) {
  playTransition(style, arg1, arg2, arg3, "");
 }
 // Builds a sprite from a tile map (.map) and an 8x8 tile sheet (.png).
 void loadMapSprite(int spriteId, String sheetName, String mapName) {
  stream = null;
  // Sizes the buffer by reading the file once, then opens it again for readFully, because the
  // counting pass has used up the first stream.
  int sz = loadResourceSize(mapName.toLowerCase() + ".map");
  buffer = null;
  buffer = new byte[sz];
  try {
   stream = getClass().getResourceAsStream(
     mapName.toLowerCase() +
     ".map");
   new DataInputStream(stream).readFully(buffer);
   stream.close();
  } catch (IOException e) {
  }
  // Header: width, then height, in tiles, two bytes each with the high byte first. The tile
  // numbers follow row by row from offset 4.
  int w = (buffer[0] << 8) + buffer[1];
  int h = (buffer[2] << 8) + buffer[3];
  // Each tile is 8 pixels square, so a 20x12 map gives a 160x96 image.
  sprites[spriteId] = Image.createImage(w << 3, h << 3);
  Image sheet = null;
  try {
   sheet = Image.createImage(sheetName.toLowerCase() + ".png");
  } catch (IOException e) {
  }
  Graphics tileGfx;
  tileGfx = sprites[spriteId].getGraphics();
  // Number of 8-pixel tiles per row and per column of the sheet.
  int numCols = sheet.getWidth() >> 3;
  int numRows = sheet.getHeight() >> 3;
  int i = 0;
  int j = 0;
  int k = 0;
  pushClip();
  for (i = 0; i < h; i++) {
   for (j = 0; j < w; j++) {
    tileGfx.setClip(j << 3, i << 3, 8, 8);
    // Bytes are signed, so 256 is added back to give tile numbers 0..255.
    k = buffer[4 + j + i * w];
    if (k < 0)
     k = 256 + k;
    // The clip exposes only the 8x8 cell, and the sheet is shifted so that tile k, at column k %
    // numCols and row k / numCols, lands in it. With numCols 16, tile 35 is at column 3, row 2, so
    // the sheet is drawn 24 pixels left of and 16 above the cell.
    tileGfx.drawImage(sheet, (j << 3) - ( (k - numCols * (k / numCols)) << 3),
          (i << 3) - ( (k / numCols) << 3),
          Graphics.TOP | Graphics.LEFT);
   }
  }
  popClip();
  // Each loaded sprite advances the loading bar when showLoading is set.
  if (showLoading)
   drawLoadingBar();
 }
 /**
  * Counts a resource's bytes by reading it to the end in bufferSize chunks, and returns 0 when it
  * is missing or unreadable. It replaces buffer and leaves a closed stream in the field, so
  * callers must reopen the resource to read its contents.
  */
 int loadResourceSize(String resourceName) {
  int ptr = 0;
  int i;
  buffer = null;
  buffer = new byte[bufferSize];
  try {
   stream = getClass().getResourceAsStream(resourceName.toLowerCase());
   if (stream == null)
    return (0);
   // read returns -1 at the end, which is 0xffff once cast to char; that, or a zero-length read,
   // stops the loop.
   for (i = -1; (i != 0xffff) & (i != 0); ) {
    i = (char) stream.read(buffer);
    if (i != 0xffff)
     ptr += i;
   }
   stream.close();
  } catch (Exception e) {
   return (0);
  }
  return (ptr);
 }

 /**
  * anchor 1 aligns left, 0 centres and -1 aligns right on x, all measured from the top; any other
  * value passes no anchor flags. Nothing happens while canDraw is false.
  */
 void drawText(int shadow, int x, int y, String text, int anchor) {
  if (!canDraw)
   return;
  int anchorFlags = 0;
  if (anchor == 1) {
   anchorFlags = Graphics.LEFT | Graphics.TOP;
  }
  if (anchor == 0) {
   anchorFlags = Graphics.HCENTER | Graphics.TOP;
  }
  if (anchor == -1) {
   anchorFlags = Graphics.RIGHT | Graphics.TOP;
  }
  if (!reducedSize)
   graphics.drawString(text, x, y + textBaseline, anchorFlags);
  else if (y < screenHeight & y > -15) {
   // Queued text is drawn directly on the screen in paint().
   clearModes[textCount] = shadow;
   textXs[textCount] = x + offsetX;
   textYs[textCount] = y + offsetY + textBaseline;
   textStrings[textCount] = text;
   textAnchor[textCount] = anchorFlags;
   savedColors[textCount] = graphics.getColor();
   clearXs[textCount] = graphics.getClipX() + offsetX;
   clearYs[textCount] = graphics.getClipY() + offsetY;
   clearWidths[textCount] = graphics.getClipWidth();
   clearHeights[textCount] = graphics.getClipHeight();
   textCount++;
   // The queue holds 20 entries; once it is full, each new entry overwrites slot 19.
   if (textCount > 19) {
    textCount = 19;
   }
  }
 }

 /**
  * Returns "" unless macString has exactly 3 characters. Otherwise it appends three random digits
  * and a check digit, which is the units digit of the sum of those digits and the digit values of
  * macString. For example, "123" with random 4, 5, 6 gives 4+5+6+1+2+3 = 21 and the result
  * "1234561".
  */
 String makeCode(String macString) {
  int i = 0;
  int total = 0;
  String result = "";
  String str2 = "";
  if (macString.length() != 3)
   return ("");
  str2 = macString;
  for (i = 0; i < 3; i++) {
   byte digit = (byte) randomInt(10);
   total += digit;
   str2 = str2 + digitChar(digit);
  }
  char str[] = new char[macString.length()];
  str = macString.toCharArray();
  for (i = 0; i < str.length; i++) {
   total += digitValue(str[i]);
  }
  byte checkDigit = (byte) (total % 10);
  return (str2 + digitChar(checkDigit));
 }
 /**
  * Fills the entries strictly between start and end on the straight line joining them. Between 0
  * (cos 128) and 22 (cos 117), index 11 gets 128 + (-11 * 11) / 22 = 128 - 5 = 123, with integer
  * division rounding towards zero.
  */
 void interpolateAngles(int start, int end) {
  int i = 0;
  int x1 = cosTable[start];
  int x2 = cosTable[end];
  int y1 = sinTable[start];
  int y2 = sinTable[end];
  int steps = end - start;
  for (i = start + 1; i < end; i++) {
   cosTable[i] = x1 + ( (x2 - x1) * (i - start)) / steps;
   sinTable[i] = y1 + ( (y2 - y1) * (i - start)) / steps;
  }
 }
 /**
  * Opens promptInput in entry mode and returns the digits typed, possibly "".
  */
 String showDialog(String title) {

  return (promptInput(title, "", true));
 }
 String getField(String orig, int fieldIndex) {
  int i = 0;
  int pos2 = 0;
  int pos1 = 0;
  // Fields are separated by '#' or ',' and counted from 1. fieldIndex -1 returns the whole string,
  // and an index past the last field returns "".
  if (fieldIndex == -1)
   return (orig);
  // For "English#3", field 1 stops at the '#' at index 7 and gives "English". Field 2 ends on the
  // last character, so the substring includes it and gives "3".
  for (i = 0; i < orig.length(); i++) {
   if (orig.charAt(i) == '#' | orig.charAt(i) == ',' |
     (i == orig.length() - 1)) {
    pos2++;
    if (fieldIndex == pos2) {
     if (i == orig.length() - 1)
      return (orig.substring(pos1, i + 1));
     else
      return (orig.substring(pos1, i));
    } else {
     pos1 = i + 1;
    }
   }
  }
  return ("");
 }
 /**
  * Replays the text queued by drawText onto the canvas Graphics that paint passes in, always in
  * the small monospace font, and then opens the clip to the whole canvas. Only each entry's colour
  * and clip are restored.
  */
 void flushText(Graphics graphics) {
  int i = 0;
  graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
           Font.SIZE_SMALL));
  for (i = 0; i < textCount; i++) {
   graphics.setClip(clearXs[i], clearYs[i], clearWidths[i], clearHeights[i]);
   if (clearModes[i] == 1) {
    graphics.setColor(0);
    graphics.drawString(textStrings[i], textXs[i] + 1, textYs[i] + 1,
          textAnchor[i]);
   }
   graphics.setColor(savedColors[i]);
   graphics.drawString(textStrings[i], textXs[i], textYs[i], textAnchor[i]);
  }
  graphics.setClip(0, 0, canvasWidth, canvasHeight);
 }

 /**
  * Fills the size tables for ids 1..29; slot 0 stays 0.
  */
 void initSpriteSizes() {
  spriteW[1] = 23;
  spriteH[1] = 20;
  spriteW[2] = 53;
  spriteH[2] = 22;
  spriteW[3] = 60;
  spriteH[3] = 20;
  spriteW[4] = 22;
  spriteH[4] = 25;
  spriteW[5] = 52;
  spriteH[5] = 15;
  spriteW[6] = 51;
  spriteH[6] = 17;
  spriteW[7] = 88;
  spriteH[7] = 21;
  spriteW[8] = 56;
  spriteH[8] = 11;
  spriteW[9] = 47;
  spriteH[9] = 16;
  spriteW[10] = 54;
  spriteH[10] = 11;
  spriteW[11] = 53;
  spriteH[11] = 16;
  spriteW[12] = 55;
  spriteH[12] = 11;
  spriteW[13] = 48;
  spriteH[13] = 20;
  spriteW[14] = 54;
  spriteH[14] = 19;
  spriteW[15] = 64;
  spriteH[15] = 13;
  spriteW[16] = 49;
  spriteH[16] = 14;
  spriteW[17] = 56;
  spriteH[17] = 20;
  spriteW[18] = 51;
  spriteH[18] = 17;
  spriteW[19] = 19;
  spriteH[19] = 11;
  spriteW[20] = 51;
  spriteH[20] = 18;
  spriteW[21] = 80;
  spriteH[21] = 32;
  spriteW[22] = 50;
  spriteH[22] = 17;
  spriteW[23] = 56;
  spriteH[23] = 37;
  spriteW[24] = 52;
  spriteH[24] = 16;
  spriteW[25] = 60;
  spriteH[25] = 15;
  spriteW[26] = 61;
  spriteH[26] = 14;
  spriteW[27] = 58;
  spriteH[27] = 33;
  spriteW[28] = 56;
  spriteH[28] = 32;
  spriteW[29] = 26;
  spriteH[29] = 25;
  maxSpriteId = 29;
 }
 /**
  * Sets the logical size, clamped to the canvas, and builds a new back buffer and Graphics. It
  * must therefore run before any drawing, and it discards whatever was drawn before. offsetX and
  * offsetY centre the buffer: a 101x80 screen on a 176x208 canvas gives offsets 37 and 64.
  */
 void setScreenSize(int w, int h) {
  screenWidth = w;
  screenHeight = h;
  canvasWidth = getWidth();
  canvasHeight = getHeight();
  // Set for canvas widths 176 or 208 and never cleared here.
  if (canvasWidth == 176 | canvasWidth == 208) {
   reducedSize = true;
  }
  // A canvas height of 146 is treated as 160 for clamping and centring.
  if (canvasHeight == 146) {
   canvasHeight = 160;
  }
  if (canvasWidth <= screenWidth)
   screenWidth = (short) canvasWidth;
  if (canvasHeight <= screenHeight)
   screenHeight = (short) canvasHeight;
  offsetX = (canvasWidth - screenWidth) >> 1;
  offsetY = (canvasHeight - screenHeight) >> 1;

  scrollX = 0;
  imageW = screenWidth;
  scrollY = 0;
  bottomY = screenHeight;
  backBuffer = null;
  backBuffer = Image.createImage(screenWidth,
            screenHeight);
  graphics = backBuffer.getGraphics();
  setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  random.setSeed(System.currentTimeMillis());
  centerX = screenWidth >> 1;
  centerY = screenHeight >> 1;
  // Makes the next paint show the new size once before frames resume.
  needsRedraw = true;
  dirty = true;
  textCount = 0;
  lineHeight = getFontHeight();
  // The shift binds more loosely than the minus, so this is (14 - lineHeight) / 2; a 10-pixel font
  // gives 2.
  textBaseline = 14 - lineHeight >> 1;

 }

 /**
  * Sets 17 anchor values, 22 or 23 degrees apart, and fills the gaps by straight-line
  * interpolation. cosAt and sinAt read zeros until this runs.
  */
 void initTables() {
  cosTable[0] = 128;
  cosTable[22] = 117;
  cosTable[45] = 89;
  cosTable[68] = 47;
  cosTable[90] = 0;
  cosTable[112] = -47;
  cosTable[135] = -89;
  cosTable[158] = -117;
  cosTable[180] = -128;
  cosTable[202] = -117;
  cosTable[225] = -89;
  cosTable[248] = -47;
  cosTable[270] = 0;
  cosTable[292] = 47;
  cosTable[315] = 89;
  cosTable[338] = 117;
  cosTable[360] = 128;
  sinTable[0] = 0;
  sinTable[22] = 47;
  sinTable[45] = 89;
  sinTable[68] = 117;
  sinTable[90] = 128;
  sinTable[112] = 117;

  sinTable[135] = 89;
  sinTable[158] = 47;
  sinTable[180] = 0;
  sinTable[202] = -47;
  sinTable[225] = -89;
  sinTable[248] = -117;
  sinTable[270] = -128;
  sinTable[292] = -117;
  sinTable[315] = -89;
  sinTable[338] = -47;
  sinTable[360] = 0;
  interpolateAngles(0, 22);
  interpolateAngles(22, 45);
  interpolateAngles(45, 68);
  interpolateAngles(68, 90);
  interpolateAngles(90, 112);
  interpolateAngles(112, 135);
  interpolateAngles(135, 158);
  interpolateAngles(158, 180);
  interpolateAngles(180, 202);
  interpolateAngles(202, 225);
  interpolateAngles(225, 248);
  interpolateAngles(248, 270);
  interpolateAngles(270, 292);
  interpolateAngles(292, 315);
  interpolateAngles(315, 338);
  interpolateAngles(338, 360);


 }
 // Reads a text resource into lines wrapped to maxWidth, starting at lines[firstLine].
 // Returns field fieldIndex of line lineIndex, or "" when that line is not reached.
 String wrapParagraph(String resourceName, int lineIndex, int fieldIndex,
       String lines[], int firstLine, int maxWidth) {
  int wrapped = firstLine;
  String temp = "";
  openResource(resourceName);
  while (!eof) {
   temp = readLine();
   if (eof) {
    break;
   }
   temp = decodeString(temp);
   // Long lines are split with cutLine, and each piece takes the next slot, so lineIndex counts
   // wrapped slots rather than lines of the file.
   while (stringWidth(temp) > maxWidth) {
    lines[wrapped] = cutLine(temp, maxWidth);
    temp = temp.substring(lines[wrapped].length(), temp.length());
    wrapped++;
   }
   lines[wrapped] = temp;
   // A lineIndex of -1 never matches, so the whole file is stored and lastIndex ends one past the
   // last slot filled.
   if (lineIndex == wrapped) {
    resetLoader();
    // On a match, reading stops, so the lines after it are not stored.
    lastIndex = wrapped;
    return (getField(lines[wrapped], fieldIndex));
   }
   wrapped++;
  }
  resetLoader();
  lastIndex = wrapped;
  return ("");
 }
 /**
  * Starts a new pacing interval from now and drops any carried surplus or deficit.
  */
 void timer_init() {
  timerBase = System.currentTimeMillis();
  timerDiff = 0L;
  canDraw = true;
 }
 /**
  * key must lie in -149..149, the same range that keyPressed stores.
  */
 boolean isKeyDown(int key) {
  if (key >= 0)
   return (keyDown[key]);
  else
   return (softKeyDown[ -key]);
 }

 /**
  * Clears the flag so the next poll sees the key as up even while it is held, which makes one
  * press count as one action in the menu loops.
  */
 void releaseKey(int key) {
  if (key >= 0)
   keyDown[key] = false;
  else
   softKeyDown[ -key] = false;
 }

 void releaseAllKeys() {
  for (int i = 0; i < keyDown.length; i++) {
   keyDown[i] = false;
  }
  for (int i = 0; i < softKeyDown.length; i++) {
   softKeyDown[i] = false;
  }
 }

 /**
  * True if code 3, 12 or 61 is held as a positive or negative code.
  */
 boolean anyLeftKey() {
  return (isKeyDown( -3) | isKeyDown( -12) | isKeyDown( -61) | isKeyDown(3) |
    isKeyDown (12) | isKeyDown (61));
 }

 void releaseLeftKeys() {
  releaseKey( -3);
  releaseKey( -12);
  releaseKey( -61);
  releaseKey(12);
  releaseKey(61);
 }

 /**
  * Collects bytes from readByte until CR, LF or the end, where 65535 or 0 also sets eof. Each byte
  * goes through a cast to byte and then to char, so bytes above 127 become sign-extended
  * characters that decodeChar later maps.
  */
 String readLine() {

  String datastring = "";
  char byte_read = 0;
  int count = -1;
  while ( (byte_read != '\n') && ( (byte_read != '\r')) && count != 65535 &&
    count != 0) {
   count = readByte();
   if (count == 65535 | count == 0)
    eof = true;

   byte_read = (char) (byte) count;
   if (byte_read != '\n' && byte_read != '\r' && count != 65535 && count != 0)
    datastring = datastring + byte_read;
  }
  // skip the second character of the line break
  readByte();
  return (datastring);
 }

 /**
  * Prefers a tile map: when name.map exists, the sprite is built by loadMapSprite with name.png as
  * the tile sheet. Otherwise name.png is loaded directly, and a missing image leaves the slot as
  * it was.
  */
 void loadSprite(int spriteId, String spriteName) {
  if (loadResourceSize(spriteName.toLowerCase() + ".map") != 0) {
   loadMapSprite(spriteId, spriteName.toLowerCase(),
        spriteName.toLowerCase());
  } else {

   try {
    sprites[spriteId] = Image.createImage(spriteName.toLowerCase() +
              ".png");
   } catch (IOException e) {
   }
  }
  if (showLoading)
   drawLoadingBar();
 }
 /**
  * Releases any sound already in the slot, reads the whole resource into a new buffer and wraps it
  * as a Sound of the given type. An IOException leaves the slot empty.
  */
 void loadSound(int soundIndex, String soundName, int soundType) {
  stream = null;
  if (sounds[soundIndex] != null) {
   sounds[soundIndex].release();
   sounds[soundIndex] = null;
  }
  int sz = loadResourceSize(soundName.toLowerCase());
  buffer = null;
  buffer = new byte[sz];
  try {
   stream = getClass().getResourceAsStream(soundName.toLowerCase());
   new DataInputStream(stream).readFully(buffer);
   stream.close();

   soundPriority[soundIndex] = soundIndex;
   sounds[soundIndex] = new Sound(buffer, soundType);
  } catch (IOException e) {
  }
 }
 /**
  * The remainder is moved into 0..b-1 for a positive b; mod(-30, 360) gives -30 + 360 = 330.
  */
 int mod(int a, int b) {
  int tmpInt = (a) - (a / b) * b;
  if (tmpInt < 0)
   tmpInt = tmpInt + b;
  return (tmpInt);
 }

 /**
  * Overwrites record index; if that fails, for example because no such id exists, it appends
  * instead, so the text may land under a new id.
  */
 void saveRecordAt(String str, int index) {
  byte buf[] = str.getBytes();
  try {
   record.setRecord(index, buf, 0, buf.length);
  } catch (Exception e) {
   saveRecord(str);
  }
 }

 /**
  * Blocks until key is pressed, or any key when key is 0, then clears every key flag. needsRedraw
  * is cleared so that paint doesn't show the size screen over the message.
  */
 void showMessage(String msg, int key) {
  timer_init();
  textCount = 0;
  canDraw = true;
  needsRedraw = false;
  clearScreen();
  graphics.setColor(255, 255, 255);
  graphics.fillRect(0, 0, screenWidth, screenHeight);
  graphics.setColor(0, 0, 0);
  shadowColor = packColor(100, 100, 100);
  fillColor = packColor(190, 190, 190);
  drawPrimitiveBox(5, centerY - 5, screenWidth - 10, 20, 8, 8);
  drawText(0, centerX, centerY, msg, 0);
  flush();
  findKey(key);
  releaseAllKeys();
 }
 /**
  * 0..9 give '0'..'9', and values above 9 give '?'.
  */
 char digitChar(byte digit) {
  if (digit <= 9)
   return ( (char) (digit + (byte) '0'));
  return ('?');
 }
 /**
  * Returns -1 when the count can't be read.
  */
 int countRecords(RecordStore rs) {
  int count = -1;
  try {
   count = rs.getNumRecords();
  } catch (Exception e) {
  }
  return (count);
 }
 /**
  * Fire group: codes -6, -5, 13, 32 and -32.
  */
 boolean anyFireKey() {
  return (isKeyDown( -6) | isKeyDown( -5) | isKeyDown(13) | isKeyDown(32) |
    isKeyDown ( -32));
 }
 /**
  * Opens the store, creating it if needed; on failure record keeps its old value.
  */
 void openStore(String collection) {
  try {
   record = RecordStore.openRecordStore(collection, true);
  } catch (Exception e) {
  }
 }
 /**
  * Resets the reader state, stores the resource's size in fileSize and opens a fresh stream with a
  * new bufferSize buffer for readByte. Returns false when the resource is missing or empty; call
  * resetLoader when done.
  */
 boolean openResource(String resourceName) {
  eof = false;
  bytesRead = 0;
  mapState = 0;
  bufferEnd = 0;
  readPos = 0;
  bufferBase = 0;
  stream = null;
  fileSize = loadResourceSize(resourceName.toLowerCase());
  if (fileSize == 0)
   return (false);
  stream = getClass().getResourceAsStream(resourceName.toLowerCase());
  buffer = null;
  buffer = new byte[bufferSize];

  if (stream == null)
   return (false);
  else
   return (true);
 }
 boolean playSound(int soundIndex, int param2, int param3, int loop) {
  if (sounds[soundIndex] == null) {
   return (false);
  }
  // With sound off, the requested slot is stopped and false is returned.
  if (!soundEnabled) {
   stopSound(soundIndex);
   return (false);
  }
  // If a different slot is playing, a higher-numbered slot stops it, while a lower one is refused.
  // For example, while 5 plays a request for 3 returns false, and a request for 7 stops 5 and
  // plays 7.
  if (playingSound > 0 && playingSound != soundIndex &&
    sounds[playingSound].getState() == Sound.SOUND_PLAYING) {
   if (soundPriority[playingSound] > soundPriority[soundIndex])
    return (false);
   else {
    sounds[playingSound].stop();
    playingSound = 0;
   }
  }
  try {
   // Stops this slot first if it is already playing, so play restarts it.
   if (sounds[soundIndex] != null &&
     sounds[soundIndex].getState() == Sound.SOUND_PLAYING) {
    sounds[soundIndex].stop();
   }
   sounds[soundIndex].play(loop);
   playingSound = soundIndex;
   return (true);
  } catch (Exception e) {
   return (false);
  }
 }

 /**
  * False for an empty slot.
  */
 boolean isSoundPlayingAt(int soundIndex) {
  if (sounds[soundIndex] != null)
   return (sounds[soundIndex].getState() == Sound.SOUND_PLAYING);
  else
   return (false);
 }

 /**
  * Stores registrationCode in regCode and makes sure two stores exist: "PR" + regCode, left empty
  * here, and "PAC" + regCode, which gets one makeCode result when it is empty. Later calls keep
  * the existing app code, and any open failure returns quietly.
  */
 void initRecords(String registrationCode) {
  String code = "";
  regCode = registrationCode;
  RecordStore rs;
  try {
   rs = RecordStore.openRecordStore("PR" + regCode, true);
  } catch (Exception e) {
   return;
  }
  try {
   rs.closeRecordStore();
  } catch (Exception e) {
  }
  RecordStore codeStore;
  try {
   codeStore = RecordStore.openRecordStore("PAC" + regCode, true);
  } catch (Exception e) {
   return;
  }
  if (countRecords(codeStore) == 0) {
   code = makeCode(regCode);
   try {
    writeRecord(code, codeStore);
   } catch (Exception e) {
    return;
   }
  }
  try {
   codeStore.closeRecordStore();
  } catch (Exception e) {
  }
 }

 /**
  * mode 1 centres the image on (x, y), and any other mode puts its top-left there. A missing
  * sprite only prints a message.
  */
 void drawSprite(int i, int x, int y, int mode) {
  if (canDraw) {
   try {
    if (mode == 1)
     graphics.drawImage(sprites[i], x, y, Graphics.HCENTER | Graphics.VCENTER);
    else
     graphics.drawImage(sprites[i], x, y, Graphics.TOP | Graphics.LEFT);
   } catch (Exception e) {
    System.out.println(i + "Bob Null");
   }
  }
 }
 /**
  * Paints a 15x10 emblem chosen by iconId at (x, y), using filled rectangles, lines and one filled
  * circle, and restores the caller's colour at the end. A non-zero shadow first draws a 15x10
  * block in the current colour, offset by shadow pixels. Ids outside 1..29 draw only that shadow.
  */
 void drawIcon(int iconId, int x, int y, int shadow) {
  int i = 0;
  int col = 0;
  if (!canDraw)
   return;
  if (shadow != 0) {
   drawPrimitive(2, x + shadow, y + shadow, 15, 10);
  }
  col = graphics.getColor();
  if (iconId == 1) {
   graphics.setColor(225, 0, 0);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(230, 230, 230);
   for (i = 0; i < 10; i += 2) {
    drawPrimitive(0, x, y + i, x + 15, y + i);
   }
   graphics.setColor(0, 0, 225);
   drawPrimitive(2, x, y, 5, 5);

  } else if (iconId == 2) {
   graphics.setColor(0, 190, 0);
   drawPrimitive(2, x, y, 5, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x + 5, y, 5, 10);
   graphics.setColor(255, 0, 0);
   drawPrimitive(2, x + 10, y, 5, 10);
  } else if (iconId == 3) {
   graphics.setColor(250, 250, 250);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(0, 0, 225);
   drawPrimitive(2, x, y + 1, 15, 2);
   drawPrimitive(2, x, y + 7, 15, 2);
   drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
   drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
   drawPrimitive(0, x + 5, y + 5, x + 9, y + 5);
  } else if (iconId == 4) {
   graphics.setColor(0, 225, 0);
   drawPrimitive(2, x, y, 5, 10);
   graphics.setColor(250, 250, 250);
   drawPrimitive(2, x + 5, y, 5, 10);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x + 10, y, 5, 10);
   graphics.setColor(190, 190, 0);
   drawPrimitive(2, x + 6, y + 3, 3, 4);

  } else if (iconId == 5) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x + 5, y, 2, 10);
   drawPrimitive(2, x, y + 4, 15, 2);

  } else if (iconId == 6) {
   graphics.setColor(0, 0, 0);
   drawPrimitive(2, x, y, 5, 10);
   graphics.setColor(190, 190, 0);
   drawPrimitive(2, x + 5, y, 5, 10);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x + 10, y, 5, 10);
  } else if (iconId == 7) {
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(190, 0, 0);
   graphics.fillArc(x + 5, y + 3, 5, 5, 0, 360);

  } else if (iconId == 8) {
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x + 5, y, 2, 10);
   drawPrimitive(2, x, y + 4, 15, 2);

  } else if (iconId == 9) {
   graphics.setColor(0, 190, 0);
   drawPrimitive(2, x, y, 5, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x + 5, y, 5, 10);
   graphics.setColor(190, 100, 0);
   drawPrimitive(2, x + 10, y, 5, 10);
  } else if (iconId == 10) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(0, 0, 230);
   drawPrimitive(2, x + 5, y, 2, 10);
   drawPrimitive(2, x, y + 4, 15, 2);

  } else if (iconId == 11) {
   graphics.setColor(0, 0, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(190, 190, 0);
   drawPrimitive(2, x, y + 7, 15, 3);

  } else if (iconId == 12) {
   graphics.setColor(50, 50, 190);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(190, 190, 0);
   drawPrimitive(2, x + 5, y, 2, 10);
   drawPrimitive(2, x, y + 4, 15, 2);

  } else if (iconId == 13) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(230, 230, 0);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 7, 15, 3);

  } else if (iconId == 14) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x, y + 7, 15, 3);

  } else if (iconId == 15) {
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 7, 15, 3);

  } else if (iconId == 16) {
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(0, x + 1, y, x + 15, y + 9);
   drawPrimitive(0, x + 14, y, x, y + 9);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x + 7, y, 2, 10);
   drawPrimitive(2, x, y + 4, 15, 2);

  } else if (iconId == 17) {
   graphics.setColor(100, 100, 190);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(230, 230, 230);
   for (i = 0; i < 10; i += 2) {
    drawPrimitive(0, x, y + i, x + 15, y + i);
   }
   graphics.setColor(100, 100, 190);
   drawPrimitive(2, x, y, 5, 5);
   graphics.setColor(230, 230, 230);
   drawPrimitive(0, x + 2, y + 1, x + 2, y + 5);
   drawPrimitive(0, x, y + 3, x + 4, y + 3);

  } else if (iconId == 18) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x + 7, y + 2, 2, 6);
   drawPrimitive(2, x + 5, y + 4, 6, 2);

  } else if (iconId == 19) {
   graphics.setColor(250, 250, 250);
   drawPrimitive(2, x + 5, y, 5, 10);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 5, 10);
   drawPrimitive(2, x + 10, y, 5, 10);
   drawPrimitive(2, x + 6, y + 3, 3, 3);
   drawPrimitive(0, x + 7, y + 2, x + 7, y + 7);

  } else if (iconId == 20) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 7, 15, 3);

   graphics.setColor(0, 0, 0);
   drawPrimitive(0, x + 6, y + 5, x + 8, y + 5);
   drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
   drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
  } else if (iconId == 21) {
   graphics.setColor(50, 50, 190);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(0, x + 10, y + 2, x + 10, y + 2);
   drawPrimitive(0, x + 3, y + 7, x + 3, y + 7);
   drawPrimitive(0, x + 13, y + 4, x + 13, y + 4);
   graphics.setColor(50, 50, 190);
   drawPrimitive(2, x, y, 7, 5);
   graphics.setColor(230, 230, 230);
   drawPrimitive(0, x, y, x + 7, y + 5);
   drawPrimitive(0, x + 7, y, x, y + 5);
   graphics.setColor(190, 0, 0);
   drawPrimitive(0, x + 4, y, x + 4, y + 5);
   drawPrimitive(0, x, y + 3, x + 7, y + 3);

  } else if (iconId == 22) {
   graphics.setColor(0, 0, 230);
   drawPrimitive(2, x, y, 5, 10);
   graphics.setColor(230, 230, 230);
   drawPrimitive(2, x + 5, y, 5, 10);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x + 10, y, 5, 10);
  } else if (iconId == 23) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 5);
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x, y + 5, 15, 5);
   graphics.setColor(0, 0, 0);
   drawPrimitive(2, x, y + 1, 2, 8);
   drawPrimitive(2, x + 2, y + 3, 2, 4);

   graphics.setColor(0, 190, 0);
   drawPrimitive(0, x, y, x + 5, y + 5);
   drawPrimitive(0, x, y + 9, x + 4, y + 5);
   drawPrimitive(2, x + 5, y + 4, 10, 2);

  } else if (iconId == 24) {
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(250, 250, 250);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x, y + 7, 15, 3);
  } else if (iconId == 25) {
   graphics.setColor(255, 255, 255);
   drawPrimitive(2, x, y, 15, 5);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 5, 15, 5);
   graphics.setColor(0, 0, 190);
   drawPrimitive(2, x, y + 2, 3, 6);

   drawPrimitive(0, x, y, x + 5, y + 5);
   drawPrimitive(0, x, y + 9, x + 4, y + 5);
   drawPrimitive(0, x, y + 1, x + 4, y + 5);
   drawPrimitive(0, x, y + 8, x + 3, y + 5);

  } else if (iconId == 26) {
   graphics.setColor(240, 240, 0);
   drawPrimitive(2, x, y, 15, 4);
   graphics.setColor(0, 190, 190);
   drawPrimitive(2, x, y + 5, 15, 4);
   graphics.setColor(120, 215, 85);
   drawPrimitive(2, x, y + 4, 15, 1);

  } else if (iconId == 27) {
   graphics.setColor(0, 0, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(250, 0, 0);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(0, 190, 0);
   drawPrimitive(2, x, y + 7, 15, 3);
  } else if (iconId == 28) {
   graphics.setColor(0, 190, 0);
   drawPrimitive(2, x, y, 15, 3);
   graphics.setColor(190, 190, 0);
   drawPrimitive(2, x, y + 3, 15, 4);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 7, 15, 3);
  } else if (iconId == 29) {
   graphics.setColor(50, 50, 250);
   drawPrimitive(2, x, y, 15, 10);
   graphics.setColor(225, 225, 225);
   drawPrimitive(2, x, y + 2, 15, 2);
   drawPrimitive(2, x, y + 6, 15, 2);
   graphics.setColor(190, 0, 0);
   drawPrimitive(2, x, y + 2, 3, 6);
   drawPrimitive(0, x, y, x + 5, y + 5);
   drawPrimitive(0, x, y + 9, x + 4, y + 5);
   drawPrimitive(0, x, y + 1, x + 4, y + 5);
   drawPrimitive(0, x, y + 8, x + 3, y + 5);
  }

  graphics.setColor(col);
 }
 /**
  * Type 0 draws a line, with w and h used as its end point; 1 draws an outline and 2 a filled
  * rectangle. Other types draw nothing.
  */
 void drawPrimitive(int type, int x, int y, int w, int h) {
  if (!canDraw)
   return;
  if (type == 0)
   graphics.drawLine(x, y, w, h);
  if (type == 1)
   graphics.drawRect(x, y, w, h);
  if (type == 2)
   graphics.fillRect(x, y, w, h);
 }
 /**
  * Type 3 outlines and type 4 fills a rounded rectangle; other types draw nothing.
  */
 void drawRoundPrimitive(int type, int x, int y, int w, int h, int angle1,
       int angle2) {
  if (!canDraw)
   return;
  if (type == 3)
   graphics.drawRoundRect(x, y, w, h, angle1, angle2);
  if (type == 4)
   graphics.fillRoundRect(x, y, w, h, angle1, angle2);
 }
 // Draws the scrolling map (sprite 1) clipped to the mask (sprite 2) around (cropX, cropY).
 void drawTarget(int cropX, int cropY, int targetX, int targetY,
   boolean debug) {
  if (sprites[2] != null) {
   // Moves a quarter of the remaining distance plus one pixel, so the last few pixels are still
   // covered. From 0 towards 100 it goes 26, then 45.
   smoothX += ( (targetX - smoothX) >> 2) + sign(targetX - smoothX);
   smoothY += ( (targetY - smoothY) >> 2) + sign(targetY - smoothY);
   // Wraps the scroll into one image width; with width 200 and smoothX -10 it gives 10.
   int s = (-smoothX + spriteWidth(1)) % spriteWidth(1);
   if (canDraw) {
    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipWidth = graphics.getClipWidth();
    int oldClipHeight = graphics.getClipHeight();
    // Mask-sized clip centred on the crop point, trimmed so it doesn't start left of or above the
    // current clip and is no wider or taller than it.
    int clipX = cropX - (spriteWidth(2) >> 1);
    int clipY = cropY - (spriteHeight(2) >> 1);
    int clipWidth = spriteWidth(2);
    int clipHeight = spriteHeight(2);
    if (oldClipX > clipX) {
     clipWidth -= (oldClipX - clipX);
     clipX = oldClipX;
    }
    if (oldClipY > clipY) {
     clipHeight -= (oldClipY - clipY);
     clipY = oldClipY;
    }
    if (oldClipWidth < clipWidth)
     clipWidth = oldClipWidth;
    if (oldClipHeight < clipHeight)
     clipHeight = oldClipHeight;
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    // Three copies, one image width apart, so the scrolled picture fills the window with no gap at
    // any offset.
    drawSprite(1, cropX + s + (spriteWidth(1) >> 1), cropY, 1);
    drawSprite(1, cropX + s - (spriteWidth(1) >> 1), cropY, 1);
    drawSprite(1, cropX + s - (spriteWidth(1) >> 1) -
          spriteWidth (1), cropY, 1);
    if (sprites[2] != null) {
     drawSprite(2, cropX, cropY, 1);
    }
    // Debug mode marks the eased y position with a small red dot.
    if (canDraw & debug) {
     graphics.setColor(255, 0, 0);
     drawRoundPrimitive(4, cropX - 2, cropY + smoothY - 2 -
           (spriteHeight(2) >> 1), 4, 4, 4, 4);
    }
    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }
  }
 }
 /**
  * Packs the colour as 0xRRGGBB; packColor(190, 190, 190) is 0xBEBEBE.
  */
 int packColor(int red, int green, int blue) {
  return (blue + (green << 8) + (red << 16));
 }
 /**
  * Scales the absolute value of a random int by n / 2147483647. With n = 10, a draw of 1073741823
  * gives 4.
  */
 int randomInt(int n) {
  long numerator = 0;
  long denominator = 2147483647;
  numerator = random.nextInt();
  if (numerator < 0)
   numerator = -numerator;
  return ((int) ( (n * numerator) / denominator));
 }

 /**
  * Reads the record with the last id the store handed out and turns each byte into a char
  * directly. If that record was deleted, getRecord throws to the caller.
  */
 String readLastRecord(RecordStore rs) throws Exception {
  String str = "";
  byte buf[] = new byte[150];
  byte tempBuf[] = rs.getRecord(rs.getNextRecordID() - 1);
  int i = 0;
  for (i = 0; i < tempBuf.length; i++) {
   str = str + (char) tempBuf[i];
  }
  return (str);
 }

 /**
  * Sign of i as -1, 0 or 1, for long values.
  */
 int sign(long i) {
  if (i < 0)
   return (-1);
  if (i > 0)
   return (1);
  return (0);
 }
 int sign(int i) {
  if (i > 0)
   return (1);
  if (i < 0)
   return (-1);
  return (0);
 }
 // Next byte of the open resource, refilling the buffer as needed; 65535 at end of stream.
 int readByte() {
  // The byte comes back sign-extended as -128..127. Only 65535 and 0 signal the end, so a zero
  // byte in the data also reads as the end in readLine.
  int bytes_read = 0;
  readPos++;
  if (readPos > bufferEnd) {
   bytes_read = 0;
   try {
    // Same end test as loadResourceSize: -1 cast to char is 0xffff.
    bytes_read = (char) stream.read(buffer);
    if (bytes_read == 0xffff | bytes_read == 0)
     return (65535);
   } catch (Exception e) {
    System.out.println("Can't read");
    // Returns 0 on a read error, which readLine also treats as the end.
    return (0);
   }
   // bufferEnd counts every byte read so far. bufferBase is the count before this chunk plus
   // bufferSize, so a short read moves it only by the bytes that chunk held.
   bufferBase = bufferEnd + bufferSize;
   bufferEnd += bytes_read;
  }
  // Maps the running position into the current chunk. After the first refill bufferBase equals
  // bufferSize, so readPos 1 reads index 0. After a second refill that follows a full first chunk,
  // readPos 1025 with bufferBase 2048 (bufferSize 1024) also reads index 0.
  return (buffer[readPos - bufferBase + bufferSize - 1]);
 }
 /**
  * Busy-waits until key is held and returns it. With key 0 it scans every code from -149 to 149,
  * and the highest one held wins.
  */
 int findKey(int key) {
  int foundKey = 0;
  int i = 0;
  while (foundKey == 0) {
   if (key == 0) {
    for (i = - softKeyDown.length + 1; i < keyDown.length; i++) {
     if (isKeyDown(i))
      foundKey = i;
    }
   } else {
    if (isKeyDown(key))
     foundKey = key;
   }
  }
  return (foundKey);
 }
 /**
  * Returns record index from the open store as one char per byte, or "" when it can't be read.
  */
 String readRecord(int index) {
  String str = "";
  int i = 0;
  try {
   byte buf[] = record.getRecord(index);

   for (i = 0; i < buf.length; i++) {
    str = str + (char) buf[i];
   }

   return (str);
  } catch (Exception e) {
  }
  return (str);
 }
 /**
  * Clears codes -2, -11, -60, 11 and 60.
  */
 void releaseDownKeys() {
  releaseKey( -2);
  releaseKey( -11);
  releaseKey( -60);
  releaseKey(11);
  releaseKey(60);
 }

 void releaseRightKeys() {
  releaseKey( -4);
  releaseKey( -13);
  releaseKey( -62);
  releaseKey(13);
  releaseKey(62);
 }

 void releaseUpKeys() {
  releaseKey( -1);
  releaseKey( -10);
  releaseKey( -59);
  releaseKey(10);
  releaseKey(59);
 }

 void releaseFireKeys() {
  releaseKey( -5);
  releaseKey( -6);
  releaseKey( -13);
  releaseKey( -32);
  releaseKey(5);
  releaseKey(6);
  releaseKey(13);
  releaseKey(32);
 }

 /**
  * Opens "PAC" + regCode without creating it, so it throws until initRecords has made it, and
  * returns the last record added.
  */
 String readCode() throws Exception {
  String str = "";
  RecordStore rs = RecordStore.openRecordStore("PAC" + regCode, false);
  rs.getNextRecordID();
  str = readLastRecord(rs);
  rs.closeRecordStore();
  return (str);
 }
 boolean anyRightKey() {
  return (isKeyDown( -4) | isKeyDown( -13) | isKeyDown( -62) | isKeyDown(4) |
    isKeyDown (13) | isKeyDown (62));
 }

 /**
  * Saves the current clip for popClip. Depth is capped at maxDepth, so pushes should stay within
  * five levels to be matched by pops.
  */
 void pushClip() {
  clipXStack[clipDepth] = graphics.getClipX();
  clipYStack[clipDepth] = graphics.getClipY();
  clipWStack[clipDepth] = graphics.getClipWidth();
  clipHStack[clipDepth] = graphics.getClipHeight();
  clipDepth++;
  if (clipDepth > maxDepth) {
   clipDepth = maxDepth;
  }
 }
 /**
  * Popping an empty stack restores slot 0.
  */
 void popClip() {
  clipDepth--;
  if (clipDepth < 0) {
   clipDepth = 0;
  }
  graphics.setClip(clipXStack[clipDepth], clipYStack[clipDepth],
       clipWStack[clipDepth], clipHStack[clipDepth]);
 }
 /**
  * Shows a language picker and returns the chosen number, 1..langCount, after loading that file's
  * lines into langStrings. Language icons circle a scrolling picture, the chosen one rotating to
  * the bottom. Returns 0 when no language file exists.
  */
 int runLanguageMenu() {
  int keyCode = 0;
  int i = 0;
  int lang = 0;
  int angle = 0;
  int targetAngle = 0;
  int iconX = 0;
  int iconY = 0;
  boolean done = false;
  int radius = 0;
  int panelY = 0;
  done = true;
  langCount = 1;
  // Count the available /lang0N.txt files.
  while (done) {
   done = openResource("/lang0" + langCount + ".txt");
   if (done) {
    resetLoader();
    langCount++;
   }
  }
  // The probe stops one past the last file found; with no /lang01.txt, langCount becomes 0 and is
  // returned.
  langCount--;
  if (langCount < 1)
   return (langCount);
  int iconIds[] = new int[langCount + 1];
  String langNames[] = new String[langCount + 1];
  timer_init();
  canDraw = true;
  currentLang = 1;
  // Field 1 of each file's first line is the language name, and field 2 is its icon id, or -1 when
  // that field is not a number.
  for (i = 1; i <= langCount; i++) {
   langNames[i] = wrapParagraph("/lang0" + i + ".txt", 0, 1,
              langStrings, 0, 176);
   iconIds[i] = parseIntOr(wrapParagraph("/lang0" + i + ".txt", 0, 2,
               langStrings, 0, 176));
  }
  // Sprites 1 and 2 are the scrolling picture and its mask, which drawTarget needs in those slots.
  loadSprite(1, "/pics/acc/planisfero");
  loadSprite(2, "/pics/acc/planimask");
  int currentAngle = 0;
  i = 0;
  int s = 0;
  while (keyCode == 0) {
   radius = screenWidth;
   panelY = screenHeight - (screenHeight >> 2) + 1;


   if (screenHeight < screenWidth)
    radius = screenHeight;

   animFrame++;
   if (animFrame > 10) {
    animFrame = 0;
   }

   fillColor = packColor(255, 255, 255);
   shadowColor = packColor(190, 190, 190);
   drawPrimitiveBox(0, 0, screenWidth - 1, screenHeight - 1, 8, 8);

   // The target moves 2 pixels left each frame, and drawTarget eases towards it, so the picture
   // scrolls steadily.
   s -= 2;
   drawTarget(centerX, centerY, s, 0, false);

   fillColor = packColor(190, 190, 190);
   shadowColor = packColor(150, 150, 150);
   drawPrimitiveBox(5, panelY - 3,
        screenWidth - 11,
        screenHeight - (panelY - 3) - 6, 8, 8);
   // Angle that brings the current language to 90 degrees. With 4 languages and language 1 chosen
   // it is mod(-90, 360) = 270, and then language 1's angle is (-270 + 0) mod 360 = 90.
   targetAngle = mod(360 * (currentLang - 1) / langCount - 90, 360);
   // Steps 10, 5 or 1 degrees depending on the gap, always downwards and wrapping below 0 to 360,
   // so the ring turns one way until it lines up.
   if (abs(currentAngle - targetAngle) > 20)
    currentAngle -= 10;
   else {
    if (abs(currentAngle - targetAngle) > 10)
     currentAngle -= 5;
    else {
     if (abs(currentAngle - targetAngle) > 0)
      currentAngle--;
    }
   }
   if (currentAngle < 0)
    currentAngle = currentAngle + 360;

   // Spins a small 30-degree-per-frame wobble of up to 2 pixels that only the selected icon gets.
   i += 30;
   i = mod(i, 360);
   iconX = cosAt(i) >> 6;
   iconY = sinAt(i) >> 6;
   for (lang = 1; lang <= langCount; lang++) {
    // Spreads the languages evenly round the ring; the selected one ends at 90 degrees, below the
    // centre, because y grows downwards.
    angle = mod( - (currentAngle) + 360 * (lang - 1) / langCount, 360);
    graphics.setColor(140, 140, 140);
    if (lang == currentLang) {

     // The ring radius is 128/300 of the smaller screen side, since the tables are scaled by 128.
     drawIcon(iconIds[lang],
        centerX + (cosAt(angle) * radius) / 300 - 7 +
        iconX,
        centerY + (sinAt(angle) * radius) / 300 +
        iconY - 3, 3 + (iconX >> 1));
    } else
     drawIcon(iconIds[lang],
        centerX + (cosAt(angle) * radius) / 300 - 7,
        centerY + (sinAt(angle) * radius) / 300 - 3, 3);
   }
   graphics.setColor(50, 50, 50);
   drawText(0, centerX, panelY - 1, langNames[currentLang], 0);
   // Both up and down step to the previous language, wrapping from 1 to langCount.
   if (anyUpKey() | anyDownKey()) {
    canDraw = true;
    releaseUpKeys();
    releaseDownKeys();
    currentLang--;
    if (currentLang < 1) {
     currentLang = langCount;
    }


   }
   // Fire, or code 53 (the 5 key), confirms the choice.
   if (anyFireKey() | isKeyDown(53)) {
    canDraw = true;
    releaseFireKeys();
    keyCode = 1;
   }
   flush();

   frameDelay(100);
  }
  // lineIndex -1 never matches, so the whole chosen file is loaded into langStrings.
  wrapParagraph("/lang0" + currentLang + ".txt", -1, -1, langStrings, 0, 176);
  return (currentLang);
 }
 /**
  * Shows the stored app code until fire or star is pressed; when there is no app-code store it
  * returns without showing anything.
  */
 void showAppCode() {
  String appCode = "";
  try {
   appCode = readCode();
  } catch (Exception e) {
   return;
  }
  showTwoLines("APP.CODE " + appCode, "PRESS *");
 }
 /**
  * Message mode of promptInput; its typed result is discarded.
  */
 void showTwoLines(String line1, String line2) {
  promptInput(line1, line2, false);
 }
 /**
  * Shows the app code and asks for the box code and the registration code. The registration code
  * is valid when encodeCode of the box code and the app code equals it upper-cased; a valid code
  * adds the record that hasRecords looks for.
  */
 void checkRegCode() {
  String appCode = "????";
  try {
   appCode = readCode();
  } catch (Exception e) {
   return;
  }
  showTwoLines("YOUR APP.CODE IS", appCode);
  String boxCode = showDialog("ENTER BOX.CODE");
  String regCode2 = showDialog("ENTER REG.CODE");
  boolean isValid = encodeCode(boxCode, appCode).equals(regCode2.toUpperCase());
  if (isValid) {
   initRegistration();
   showTwoLines("APPLICATION", "REGISTERED");
  } else {
   showTwoLines("INVALID", "REGISTRATION");
  }
 }
 /**
  * Redraws and polls in a loop until fire or star (code 42). Digit keys 48..57 append their digit
  * and # (code 35) removes the last one, each flag being released so one press adds one character.
  * With showTitleOnly true the title blinks every 400 ms and the typed text is shown; otherwise
  * the two lines are shown as a message.
  */
 String promptInput(String title, String prompt, boolean showTitleOnly) {
  int blinkCounter = 0;
  String temp = "";
  canDraw = true;
  while (true) {
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setColor(0, 0, 0);
   graphics.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
   graphics.setColor(255, 190, 51);
   graphics.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10,
           10);
   if (showTitleOnly) {

    graphics.setColor(190, 190, 190);
    graphics.fillRoundRect(0, 0, screenWidth - 1, 20, 10,
            10);
    graphics.setColor(255, 255, 255);
    graphics.drawLine(0, 20, screenWidth, 20);
    graphics.drawLine(0, 21, screenWidth, 21);
    // After 100 visible frames blinkCounter keeps the title on.
    if ( ( (System.currentTimeMillis() / 400L) % 2L > (long) 0) |
        (blinkCounter > 100)) {
     blinkCounter++;
     graphics.setColor(255, 255, 255);
     drawText(1, centerX, 6, title, 0);
    }
    graphics.drawLine(0, 20, screenWidth, 20);
    graphics.drawLine(0, 22, screenWidth, 22);
    graphics.setColor(255, 255, 255);
    drawText(1, centerX, centerY - (screenHeight >> 2) + 7, "#  TO DELETE", 0);
    drawText(1, centerX, centerY + 4, "*  TO CONFIRM", 0);
    drawText(1, centerX, centerY + (screenHeight >> 2), temp + "-", 0);

   } else {
    graphics.setColor(255, 255, 255);
    drawText(1, centerX, centerY - (screenHeight >> 2), title, 0);
    drawText(1, centerX, centerY + (screenHeight >> 2), prompt, 0);
   }
   graphics.setColor(255, 255, 255);
   graphics.drawRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);
   flush();
   if (isKeyDown(48)) {
    releaseKey(48);
    temp = temp + "0";
   }
   if (isKeyDown(49)) {
    releaseKey(49);
    temp = temp + "1";
   }
   if (isKeyDown(50)) {
    releaseKey(50);
    temp = temp + "2";
   }
   if (isKeyDown(51)) {
    releaseKey(51);
    temp = temp + "3";
   }
   if (isKeyDown(52)) {
    releaseKey(52);
    temp = temp + "4";
   }
   if (isKeyDown(53)) {
    releaseKey(53);
    temp = temp + "5";
   }
   if (isKeyDown(54)) {
    releaseKey(54);
    temp = temp + "6";
   }
   if (isKeyDown(55)) {
    releaseKey(55);
    temp = temp + "7";
   }
   if (isKeyDown(56)) {
    releaseKey(56);
    temp = temp + "8";
   }
   if (isKeyDown(57)) {
    releaseKey(57);
    temp = temp + "9";
   }
   if (anyFireKey() || isKeyDown(42)) {
    releaseKey(42);
    break;
   } else if (isKeyDown(35)) {
    releaseKey(35);
    if (temp.length() > 0)
     temp = temp.substring(0, temp.length() - 1);
   }
  }
  return (temp);
 }
 /**
  * Same normalisation as cosAt before reading the sine table.
  */
 int sinAt(int i) {
  if (i > 360)
   i %= 360;
  else {
   if (i < 0)
    i = mod(i, 360);
  }
  return (sinTable[i]);
 }

 /**
  * Resets playingSound to 0 whenever this slot is in the playing state, then stops it.
  */
 void stopSound(int soundIndex) {
  if (sounds[soundIndex] != null) {
   if (isSoundPlayingAt(soundIndex)) {
    playingSound = 0;
   }
   sounds[soundIndex].stop();
  }
 }
 /**
  * Returns the prefix up to and including the last space or period whose preceding text fits
  * maxWidth, or the whole string when no prefix is too wide. With 6-pixel characters and maxWidth
  * 40, "Hello world again" fits "Hello" (30) but not "Hello world" (66), so it returns "Hello ".
  */
 String cutLine(String orig, int maxWidth) {
  int i = 0;
  int spacePos = 0;
  for (i = 0; i < orig.length(); i++) {
   if (orig.charAt(i) == ' ' | orig.charAt(i) == '.' |
     (i == orig.length() - 1)) {
    if (stringWidth(orig.substring(0, i)) > maxWidth) {
     return (orig.substring(0, spacePos + 1));
    } else {
     spacePos = i;
    }
   }
  }
  return (orig);
 }
 /**
  * Each press of star (code 42) moves to the next of six sizes, wrapping from the last back to
  * 176x208, and rebuilds the buffer through setScreenSize.
  */
 void cycleScreenSize() {
  if (isKeyDown(42)) {
   releaseKey(42);
   int w = 0;
   int h = 0;
   screenMode++;
   if (screenMode == 6) {
    screenMode = 0;
   }
   if (screenMode == 0) {
    w = 176;
    h = 208;
   }
   if (screenMode == 1) {
    w = 120;
    h = 160;
   }
   if (screenMode == 2) {
    w = 128;
    h = 128;
   }
   if (screenMode == 3) {
    w = 128;
    h = 127;
   }
   if (screenMode == 4) {
    w = 101;
    h = 80;
   }
   if (screenMode == 5) {
    w = 96;
    h = 65;
   }
   setScreenSize(w, h);
  }
 }
 // Keeps a steady frame rate; skips drawing of frames when running too far behind.
 void frameDelay(int delay) {
  long tm = System.currentTimeMillis();
  long initialTm = tm - timerBase;
  // timerDiff is the running budget: delay minus the time spent since timerBase. At delay 100, a
  // 60 ms frame adds 40, which the busy-wait uses up. A 250 ms frame leaves -150, so drawing turns
  // off until later frames earn the time back. A deficit beyond 8 times the delay (800 ms here) is
  // dropped and drawing resumes.
  timerDiff += delay - initialTm;
  if (timerDiff > 0L) {
   if (canDraw) {
    long waited = 0;
    while (timerDiff - waited > 0)
     waited = System.currentTimeMillis() - tm;
    timerDiff -= waited;
   }
   canDraw = true;
  } else {
   canDraw = false;
   if (timerDiff < (-delay << 3)) {
    canDraw = true;
    timerDiff = 0;
   }
  }
  timerBase = System.currentTimeMillis();
 }
 /**
  * font is set by setScreenSize, so this must not run before it.
  */
 int getFontHeight() {
  return (font.getHeight());
 }
 int stringWidth(String str) {
  return (font.stringWidth(str));
 }
 /**
  * Returns -1 for text that is not an integer.
  */
 int parseIntOr(String str) {
  try {
   return (Integer.parseInt(str));
  } catch (NumberFormatException e) {
   return ( -1);
  }
 }
 /**
  * Adds a fixed record to the "PR" store when it is empty, which makes hasRecords return true. The
  * store must already exist, since it is opened without creating it.
  */
 void initRegistration() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("PR" + regCode, false);
  } catch (Exception e) {
   return;
  }
  if (countRecords(rs) == 0) {
   try {
    writeRecord("Ottilie", rs);
   } catch (Exception e) {
    return;
   }
  } else {
   try {
    rs.closeRecordStore();
   } catch (Exception e) {
   }
  }
 }
 /**
  * True if code 1, 10 or 59 is held as a positive or negative code.
  */
 boolean anyUpKey() {
  return (isKeyDown( -1) | isKeyDown( -10) | isKeyDown( -59) | isKeyDown(1) |
    isKeyDown (10) | isKeyDown (59));
 }
 /**
  * Shows the pause message first when hideNotify has set suspended. The flag is cleared before
  * showMessage because showMessage calls flush itself. With canDraw false the frame is dropped.
  * Otherwise it repaints only the logical screen area, and serviceRepaints makes paint finish
  * before returning.
  */
 void flush() {
  if (suspended) {
   suspended = false;
   showMessage(pauseMessage, Canvas.KEY_STAR);
   timer_init();
  }
  if (!canDraw)
   return;
  dirty = true;
  repaint(offsetX, offsetY, screenWidth, screenHeight);
  serviceRepaints();
  if (resizeCycling) {
   cycleScreenSize();
  }
 }

 /**
  * Draws a full-screen panel with sprite 3 centred and a bar filled in proportion to loadCount.
  * totalLoadSteps must be positive because it divides. On a 176-wide screen, step 3 of 12 fills
  * (156 * 3) / 12 = 39 pixels, and the clip cuts the rounded fill to that width.
  */
 void drawLoadingBar() {
  canDraw = true;
  clearScreen();
  fillColor = packColor(190, 190, 190);
  shadowColor = packColor(250, 250, 250);
  drawPrimitiveBox(0, 0, screenWidth - 1, screenHeight - 1, 8, 8);
  drawSprite(3, centerX, centerY, 1);
  loadCount++;
  if (loadCount > totalLoadSteps) {
   loadCount = totalLoadSteps;
  }
  pushClip();
  graphics.setClip(10, bottomY - 25,
      ( (screenWidth - 20) * loadCount) / totalLoadSteps,
      15);
  graphics.setColor(150, 10, 10);
  drawRoundPrimitive(4, 10 + scrollX, bottomY - 25,
           ( (screenWidth - 20) * loadCount) / totalLoadSteps, 15,
           8, 8);
  popClip();
  graphics.setColor(255, 255, 255);
  drawRoundPrimitive(3, 10 + scrollX, bottomY - 25, screenWidth - 20, 15, 8,
       8);
  drawText(1, centerX, bottomY - 23, "Loading...", 0);
  flush();

 }
 /**
  * Fills in fillColor, then outlines in shadowColor, rounded by r1 and r2 unless shadowOn is 0 or
  * both radii are 0.
  */
 void drawPrimitiveBox(int x, int y, int w, int h, int r1, int r2) {
  if (!canDraw)
   return;
  if (shadowOn == 0) {
   r1 = 0;
   r2 = 0;
  }
  if (r1 != 0 | r2 != 0) {
   graphics.setColor(fillColor);
   drawRoundPrimitive(4, x, y, w, h, r1, r2);
   graphics.setColor(shadowColor);
   drawRoundPrimitive(3, x, y, w, h, r1, r2);
  } else {
   graphics.setColor(fillColor);
   drawPrimitive(2, x, y, w, h);
   graphics.setColor(shadowColor);
   drawRoundPrimitive(3, x, y, w, h, 0, 0);
  }
 }
 /**
  * Only raises a flag; the pause itself happens in the next flush, on the game's own thread.
  */
 protected void hideNotify() {
  suspended = true;
 }

 /**
  * True only when the "PR" store exists and holds at least one record.
  */
 boolean hasRecords() {
  RecordStore rs = null;
  boolean isValid = true;
  try {
   rs = RecordStore.openRecordStore("PR" + regCode, false);
  } catch (Exception e) {
   return (false);
  }
  if (countRecords(rs) == 0)
   isValid = false;
  try {
   rs.closeRecordStore();
  } catch (Exception e) {
  }
  return (isValid);
 }
 protected void keyPressed(int key) {
  // Codes above 149 or below -149 are dropped. Negative codes go to softKeyDown at their absolute
  // value.
  if (key > 149 | key < -149)
   return;
  if (key >= 0)
   keyDown[key] = true;
  else
   softKeyDown[ -key] = true;
 }
 /**
  * Uses the same code range and array split as keyPressed.
  */
 protected void keyReleased(int key) {
  if (key > 149 | key < -149)
   return;
  if (key >= 0)
   keyDown[key] = false;
  else
   softKeyDown[ -key] = false;
 }
 /**
  * The first paint after start-up or a resize, when needsRedraw and dirty are both set, fills the
  * canvas black, prints the logical size (or a start-up text while it is 0x0) and schedules
  * another repaint. Then, when a frame is pending and drawing is on, it copies the back buffer at
  * the offset, draws the queued text over it and empties the queue.
  */
 protected void paint(Graphics g) {
  if (needsRedraw & dirty) {
   g.setClip(0, 0, getWidth(), getHeight());
   g.setColor(0, 0, 0);
   clearScreen();
   g.fillRect(0, 0, getWidth(), getHeight());
   g.setColor(255, 255, 255);
   if ( (screenWidth == 0) & (screenHeight == 0))
    g.drawString("Initializing MFI_System_1.6 .... ", 0, 0,
           Graphics.TOP | Graphics.LEFT);
   else
    g.drawString(screenWidth + "x" + screenHeight, 0, 0,
           Graphics.TOP | Graphics.LEFT);
   repaint();
   needsRedraw = false;
  }
  if (canDraw && dirty) {
   dirty = false;
   g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
   flushText(g);
   textCount = 0;
  }
 }
 /**
  * Needs graphics, so it can only be used after setScreenSize has built the back buffer.
  */
 void setFont(int faceConstant, int style, int sizeConstant) {
  font = Font.getFont(faceConstant, style, sizeConstant);
  graphics.setFont(font);
 }

 /**
  * Nothing is needed on return, because flush handles the pause that hideNotify flagged.
  */
 protected void showNotify() {
 }
}
