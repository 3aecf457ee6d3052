/*
 * Checks the rules the game's screens rest on by calling its methods and setting its fields
 * directly, without keys: piece fitting and placement on the 10-column, 18-row board, line
 * clearing and scoring, and saving and loading state. The same is done for the helper classes for
 * URL encoding, PNG building, ray drawing, sprite banks and integer maths. Board cell n is column
 * n % 10, row n / 10. Tests that use images start the MIDlet first, so the emulator is running
 * when they create and read Image objects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class StoneTrisRulesTest extends MidletHarness
{
  byte[] clearBoard() throws Exception
  {
    // Sets every cell to -1, the empty value, in the game's own board array, and returns that
    // array so the test can edit it further.
    byte[] cells = (byte[]) get("boardCells");
    Arrays.fill(cells, (byte) -1);
    return cells;
  }

  void fits(boolean expected, int col, int row, int dir, int shape) throws Exception
  {
    assertEquals("shape " + shape + " dir " + dir + " at " + col + "," + row, expected,
                 call("canPlace", col, row, dir, shape));
  }

  @Test
  public void piecesStopAtTheWallsTheFloorAndOtherBlocks() throws Exception
  {
    toMenu();
    byte[] cells = clearBoard();
    // the 4x1 bar (shape 2) runs right in dir 0, down in 1, left in 2 and up in 3 from its first cell
    fits(true, 6, 17, 0, 2);
    fits(false, -1, 0, 0, 2);
    fits(false, 7, 0, 0, 2);
    fits(false, 0, 18, 0, 2);
    // In dir 1 it covers rows row..row+3, so row 14 is the lowest fit (14-17).
    fits(true, 9, 14, 1, 2);
    fits(false, -1, 0, 1, 2);
    fits(false, 10, 0, 1, 2);
    fits(false, 0, 15, 1, 2);
    // In dir 2 it covers col-3..col, so col 3 is the leftmost fit and col 2 would reach column -1.
    fits(true, 3, 17, 2, 2);
    fits(false, 2, 0, 2, 2);
    fits(false, 10, 0, 2, 2);
    fits(false, 3, 18, 2, 2);
    // In dir 3 it covers row-3..row, so row 0 fits with three cells above the top.
    fits(true, 0, 0, 3, 2);
    fits(false, -1, 5, 3, 2);
    fits(false, 10, 5, 3, 2);
    fits(false, 0, 18, 3, 2);

    // Cell 55 is column 5, row 5. Each pair below shows the nearest blocked and the nearest free
    // origin for one direction.
    cells[55] = 1;
    fits(false, 2, 5, 0, 2);
    fits(true, 6, 5, 0, 2);
    fits(false, 5, 2, 1, 2);
    fits(true, 5, 6, 1, 2);
    fits(false, 8, 5, 2, 2);
    fits(true, 9, 5, 2, 2);
    fits(false, 5, 8, 3, 2);
    fits(true, 5, 9, 3, 2);

    // above the top only the cells on the board count, each in its place
    clearBoard();
    cells[5] = 1;
    fits(false, 4, -1, 0, 3);
    cells[5] = -1;
    cells[14] = 1;
    // Cell 14 lies under none of the piece's cells, so blocking it must not matter.
    fits(true, 4, -1, 0, 3);
  }

  int[] placed(int col, int row, int dir) throws Exception
  {
    // Places shape 3 with the value 9 on an empty board and returns, in ascending order, the
    // indices of the cells holding 9.
    byte[] cells = clearBoard();
    call("placePiece", col, row, dir, 3, (byte) 9);
    int[] found = new int[0];
    for (int cell = 0; cell != cells.length; cell++)
      if (cells[cell] == 9)
      {
        found = Arrays.copyOf(found, found.length + 1);
        found[found.length - 1] = cell;
      }
    return found;
  }

  @Test
  public void placingTurnsTheShapeInEachDirection() throws Exception
  {
    toMenu();
    // shape 3 has the cells (0,0) (0,1) (1,1) (1,2)
    assertArrayEquals(new int[] {84, 94, 95, 105}, placed(4, 8, 0));
    // Each further direction turns the offsets a quarter: dir 1 maps (x,y) to (-y,x), dir 2 to
    // (-x,-y) and dir 3 to (y,-x).
    assertArrayEquals(new int[] {83, 84, 92, 93}, placed(4, 8, 1));
    assertArrayEquals(new int[] {63, 73, 74, 84}, placed(4, 8, 2));
    assertArrayEquals(new int[] {75, 76, 84, 85}, placed(4, 8, 3));
    // At row -1 the cell (4,-1) is dropped, leaving (4,0), (5,0) and (5,1).
    assertArrayEquals("the cell above the top is left out", new int[] {4, 5, 15}, placed(4, -1, 0));
  }

  @Test
  public void fullRowsClearAndScoreByLevelLinesAndBonus() throws Exception
  {
    toMenu();
    call("loadBackground", 0);
    set("levelIndex", 2);
    set("lineBonus", 3);
    set("score", 0);
    byte[] cells = clearBoard();
    Arrays.fill(cells, 170, 180, (byte) 1);
    // Cell 160, just above the full row, must drop one row to 170.
    cells[160] = 5;
    call("clearLines");
    // One line at level 2 with a bonus of 3 scores 3 * 1 + 3 = 6. clearCount counts the row's 10
    // cells.
    assertEquals(3 * 1 + 3, i("score"));
    assertEquals(10, i("clearCount"));
    byte[] expected = new byte[180];
    Arrays.fill(expected, (byte) -1);
    expected[170] = 5;
    assertArrayEquals(expected, cells);

    set("score", 0);
    clearBoard();
    // Rows 15 and 17 are full with row 16 between them. Two lines score 3 * 5 + 3 * 2 = 21, and
    // each remaining cell drops by the number of cleared rows below it, so 143 moves to 163.
    Arrays.fill(cells, 150, 160, (byte) 1);
    Arrays.fill(cells, 170, 180, (byte) 1);
    cells[160] = 5;
    cells[143] = 6;
    call("clearLines");
    assertEquals(3 * 5 + 3 * 2, i("score"));
    assertEquals(20, i("clearCount"));
    expected[163] = 6;
    assertArrayEquals(expected, cells);
  }

  /**
   * Each field gets a distinct value, n * 1000 - 7, so a swapped or lost field shows. The first
   * value, -7, also checks a negative.
   */
  static final String[] savedFields = {"score", "bgIndex", "pieceType", "pieceShape", "pieceRotation", "pieceDir",
    "pieceColor", "shapeIndex", "pieceAngle", "shapeRadius", "pieceCol", "pieceRow", "pieceDx", "pieceDy",
    "pieceOffsetX", "pieceOffsetY", "pieceFracX", "pieceFracY", "pieceRemX", "pieceRemY", "targetDir", "targetCol",
    "targetRow", "restCol"};

  @Test
  public void savedStateLoadsBack() throws Exception
  {
    toMenu();
    for (int n = 0; n != savedFields.length; n++)
      set(savedFields[n], n * 1000 - 7);
    byte[] cells = (byte[]) get("boardCells");
    for (int cell = 0; cell != cells.length; cell++)
      cells[cell] = (byte) (cell % 15 - 1);
    byte[] board = cells.clone();
    boolean[] flags = {true, false, false, true, true, false, true, false, true, true, false};
    set("unlockFlags", flags.clone());
    set("levelIndex", 6);
    set("scoreSent", false);
    set("highScore", 54321);
    set("hasSavedGame", true);
    call("saveGame");
    // Everything is zeroed before loading, so each value checked afterwards must come from the
    // store.
    for (String field : savedFields)
      set(field, 0);
    set("unlockFlags", new boolean[11]);
    set("levelIndex", 0);
    set("scoreSent", true);
    set("highScore", 0);
    call("loadState");
    for (int n = 0; n != savedFields.length; n++)
      assertEquals(savedFields[n], n * 1000 - 7, i(savedFields[n]));
    assertArrayEquals(board, (byte[]) get("boardCells"));
    assertArrayEquals(flags, (boolean[]) get("unlockFlags"));
    // unlockedCount is worked out again from the loaded flags, six of which are true.
    assertEquals(6, i("unlockedCount"));
    assertEquals(6, i("levelIndex"));
    assertFalse((Boolean) get("scoreSent"));
    assertEquals(54321, i("highScore"));
    assertTrue((Boolean) get("hasSavedGame"));

    set("hasSavedGame", false);
    // With hasSavedGame false, loadState restores no game, so the score stays 0.
    call("saveGame");
    set("score", 0);
    call("loadState");
    assertFalse((Boolean) get("hasSavedGame"));
    assertEquals("no game is read back", 0, i("score"));
  }

  @Test
  public void urlEncoderEscapesReservedAndCzechLetters()
  {
    // Letters, digits and _ pass through, while space and each sign listed become %XX of the
    // character's code.
    assertEquals("Ab_9%20%2E%2C%26%3D%25%2B%2D%3F%23%40", UrlEncoder.encode("Ab_9 .,&=%+-?#@"));
    // Czech letters become single windows-1250 bytes, the charset ScoreServer decodes with.
    assertEquals("%E8%9A%9E%E1%F9%C8%8A%8E", UrlEncoder.encode("\u010d\u0161\u017e\u00e1\u016f\u010c\u0160\u017d"));
    assertEquals("other characters are kept as they are", "a/b~", UrlEncoder.encode("a/b~"));
    assertEquals("", UrlEncoder.encode(null));
  }

  static int[] pixels(Image image)
  {
    int[] argb = new int[image.getWidth() * image.getHeight()];
    // getRGB fills the array row by row, with the scan length equal to the width.
    image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return argb;
  }

  @Test
  public void pngEncoderMakesTheIndexedImage() throws Exception
  {
    start(true);
    byte[] palette = {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
    byte[] indices = {0, 1, 2, 2, 1, 0};
    // The palette is RGB triples for red, green and blue. A transparent index of -1 leaves every
    // pixel opaque.
    Image image = PngEncoder.createPng(3, 2, 3, indices, palette, -1, 0, 0);
    assertEquals(3, image.getWidth());
    assertEquals(2, image.getHeight());
    assertArrayEquals(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff0000ff, 0xff00ff00, 0xffff0000}, pixels(image));

    // With transparent index 1, each pixel of index 1 gets alpha 0 while the others stay opaque.
    int[] argb = pixels(PngEncoder.createPng(3, 2, 3, indices, palette, 1, 0, 0));
    for (int n = 0; n != 6; n++)
      assertEquals("alpha of pixel " + n, indices[n] == 1 ? 0 : 255, argb[n] >>> 24);
    assertEquals(0xffff0000, argb[0]);

    // dimensions of 256 and more take both bytes of the header
    assertEquals(300, PngEncoder.createPng(300, 1, 3, new byte[300], palette, -1, 0, 0).getWidth());
    assertEquals(256, PngEncoder.createPng(1, 256, 3, new byte[256], palette, -1, 0, 0).getHeight());
  }

  @Test
  public void rayRendererDrawsInItsOwnArea() throws Exception
  {
    start(true);
    // Two renderers are made but only the first one draws. The second renderer's larger area must
    // not widen the first's, so pixel (40,40), outside 20x20, stays white.
    RayRenderer small = new RayRenderer(0, 0, 20, 20);
    small.setup(10, 10, 15, 15, 255, 255, 0, 0, 0, 0);
    new RayRenderer(0, 0, 60, 60);
    Image image = Image.createImage(60, 60);
    small.draw(image.getGraphics());
    int[] argb = pixels(image);
    assertTrue("inside its area", argb[0] != 0xffffffff);
    assertEquals("outside the first renderer's area", 0xffffffff, argb[40 * 60 + 40]);
  }

  @Test
  public void spriteBankFindsSpritesPalettesAndFrames() throws Exception
  {
    start(true);
    // The bank is a 17-byte table followed by 319 data bytes: 4 sprite pixels, 12 palette bytes,
    // and frames of 3 and 300 bytes, the frames left zero.
    byte[] bank = new byte[17 + 319];
    // Frame sizes are two bytes, low byte first: 44 + 1 * 256 = 300.
    byte[] header = {2, 2, 1, 0, 1, 2, 1, // sprites 2x1 on palette 0, 1x2 on palette 1
                     2, 2, (byte) 255, 2, 0, // palette 0 opaque, palette 1 transparent at 0
                     2, 3, 0, 44, 1, // frames of 3 and 300 bytes
                     0, 1, 1, 0, // sprite pixels
                     (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
    System.arraycopy(header, 0, bank, 0, header.length);
    try (FileOutputStream out = new FileOutputStream(new File(appDir, "bank.wa")))
    {
      // The file goes into appDir, which the MIDlet's class loader serves, so load can find it by
      // name.
      out.write(bank, 0, header.length + 303);
    }
    Class<?> sprites = cls("SpriteBank");
    sprites.getMethod("load", String.class).invoke(null, "bank.wa");
    assertArrayEquals(new int[] {0, 2}, (int[]) sprites.getField("spriteOffsets").get(null));
    // Palette 0 begins after the 4 pixels. Two colours of 3 bytes put palette 1 at 10, and palette
    // 1 ends at 16, where frame 0 begins.
    assertArrayEquals(new int[] {4, 10}, (int[]) sprites.getField("tileOffsets").get(null));
    assertArrayEquals(new int[] {16, 19}, (int[]) sprites.getField("frameOffsets").get(null));
    assertEquals(319, ((byte[]) sprites.getField("data").get(null)).length);
    Image first = (Image) sprites.getMethod("getSprite", int.class).invoke(null, 0);
    assertArrayEquals(new int[] {0xffff0000, 0xff00ff00}, pixels(first));
    int[] second = pixels((Image) sprites.getMethod("getSprite", int.class).invoke(null, 1));
    // Sprite 1 has the pixels 1, 0 on palette 1 (blue, white) with index 0 transparent, so it
    // shows white and then a clear pixel.
    assertEquals(0xffffffff, second[0]);
    assertEquals(0, second[1] >>> 24);
  }

  @Test
  public void mathUtilTrigDigitsAndRandom()
  {
    // sine by quadrant, and for angles outside 0-359
    assertEquals(32767, MathUtil.sinScaled(65536, 30));
    // The quadrants mirror 30°: 150 keeps the sign, 210 and 330 flip it, and -30 equals 330. 450
    // wraps to 90 and gives the whole scale, 7.
    assertEquals(32767, MathUtil.sinScaled(65536, 150));
    assertEquals(-32767, MathUtil.sinScaled(65536, 210));
    assertEquals(-32767, MathUtil.sinScaled(65536, 330));
    assertEquals(-32767, MathUtil.sinScaled(65536, -30));
    assertEquals(7, MathUtil.sinScaled(7, 450));
    // tangent: the sideways offset of an angle counted clockwise from straight up, zero across
    assertEquals(7, MathUtil.tanScaled(7, 45));
    assertEquals(7, MathUtil.tanScaled(7, 135));
    assertEquals(-7, MathUtil.tanScaled(7, 225));
    assertEquals(-7, MathUtil.tanScaled(7, 315));
    assertEquals(0, MathUtil.tanScaled(7, 90));
    assertEquals(0, MathUtil.tanScaled(7, 270));
    // tanI is the inverse of the table. 65536 is tan 45 at that scale, and tan[60] gives back 60.
    assertEquals(0, MathUtil.tanI(0));
    assertEquals(45, MathUtil.tanI(65536));
    assertEquals(60, MathUtil.tanI(MathUtil.tan[60]));

    // Digits come out least significant first, padded with zeros to the length. When the number
    // needs more digits the array grows, so 4567 with a length of 2 gives four digits.
    assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, MathUtil.intToDigits(321, 5));
    assertArrayEquals(new byte[] {7, 6, 5, 4}, MathUtil.intToDigits(4567, 2));
    assertArrayEquals(new byte[] {0}, MathUtil.intToDigits(0, 1));

    // When the upper bound is below the lower one, the lower bound comes back. Over 300 draws from
    // 2..4, each value must appear.
    assertEquals(9, MathUtil.randomInRange(9, 3));
    boolean[] seen = new boolean[3];
    for (int n = 0; n != 300; n++)
      seen[MathUtil.randomInRange(2, 4) - 2] = true;
    assertArrayEquals(new boolean[] {true, true, true}, seen);
  }
}
