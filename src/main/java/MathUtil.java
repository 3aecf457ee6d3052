import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility functions for graphics and simple math used across the game
 * (tiling, random numbers, digit conversion and fixed-point trig tables).
 *
 */
public final class MathUtil
{
  // Scratch buffer for number conversion.
  public static byte[] digits = new byte [32];

  static final public int[] sin =
  {
    0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504,
    13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550,
    25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693,
    36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525,
    46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
    54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870,
    60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856,
    64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496,
    65526, 65536
  };

  static final public int[] tan =
  {
    0, 1144, 2289, 3435, 4583, 5734, 6889, 8047, 9211, 10380, 11556, 12739,
    13931, 15131, 16340, 17561, 18793, 20037, 21294, 22566, 23854, 25157, 26479,
    27819, 29179, 30560, 31965, 33393, 34847, 36328, 37838, 39379, 40952, 42560,
    44205, 45889, 47615, 49385, 51203, 53071, 54992, 56970, 59009, 61114, 63288,
    65536, 67865, 70279, 72786, 75391, 78103, 80931, 83883, 86970, 90203, 93596,
    97162, 100917, 104880, 109071, 113512, 118231, 123256, 128622, 134369, 140543,
    147197, 154394, 162208, 170728, 180059, 190331, 201700, 214359, 228552, 244584,
    262851, 283868, 308323, 337154, 371674, 413779, 466313, 533748, 623534, 749080,
    937209, 1250502, 1876706, 3754555
  };

  // RNG instance used by convenience random method.
  public static Random rand = new Random();

  public MathUtil()
  {
  }

  /**
   * Tile the given image across the clipping rectangle described by (x,y,w,h)
   * on the provided Graphics context.
   */
  public static void tileImage(Graphics g, Image img, int x, int y, int w,
                               int h)
  {
    /* Tiles the image across the specified rectangle area */

    if (img == null || g == null)
    {
      return;
    }
    g.setClip(x, y, w, h);
    int tileW = img.getWidth();
    int tileH = img.getHeight();

    // Simple grid of image draws clipped by the supplied rectangle
    for (int x2 = x;x2 < x + w;x2 += tileW)
      for (int y2 = y;y2 < y + h;y2 += tileH)
        g.drawImage(img, x2, y2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Return a pseudo-random integer in the inclusive range [minVal,maxVal].
   * If minVal &gt;= maxVal the minVal is returned (degenerate range).
   */
  public static int randomInRange(int minVal, int maxVal)
  {
    /* Return a random number in the specified range */

    if (minVal >= maxVal)
    {
      return minVal;
    }
    int range = maxVal - minVal + 1;
    int delta = Math.abs(rand.nextInt()) % range;
    return delta + minVal;
  }

  /**
    * Convert an integer into a byte array of its decimal digits (least
    * significant digit first) padded to at least 'len' entries. Returns
    * a freshly allocated byte array.
    */
  public static byte[] intToDigits(int n, int len)
  {
    /* Convert a number to its digits (backwards, e.g. 321 becomes 1, 2, 3). */

    int numDigits = 1;

    digits[0] = (byte)(n % 10);
    // Compute digits into static buffer, then copy them into the returned array
    while ( (n /= 10) != 0)
    {
      digits[numDigits++] = (byte)(n % 10);
    }
    byte[] array = new byte [numDigits > len ? numDigits : len];
    for (int i = numDigits;i != 0;)
    {
      array[--i] = digits[i];
    }
    for (int i=numDigits;i<len;i++)
      array[i]=0;
    return array;
  }

  /**
   * Fixed point sine using a static quarter-wave lookup table.
   * Returns value scaled by `value`.
   */
  public static int sinScaled(int value, int angle)
  {
    /* Scaled sine via table lookup */

    angle = angle % 360;
    if (angle < 0)
    {
      angle += 360;
    }
    if (angle > 270)
    {
      return -( (MathUtil.sin[360 - angle] * value) >> 16);
    }
    else if (angle > 180)
    {
      return -( (MathUtil.sin[angle - 180] * value) >> 16);
    }
    else if (angle > 90)
    {
      return ( (MathUtil.sin[180 - angle] * value) >> 16);
    }
    return ( (MathUtil.sin[angle] * value) >> 16);
  }

  /**
   * Search the tangent table for the nearest index for the fixed-point
   * tangent value `value`.
   */
  public static int tanI(int value)
  {
    /* Find up the closest index to the given tangent */

    int i = 0;
    while ( (value - tan[i++]) > 0 && i != 89)
      ;
    if (value - tan[i] < Math.abs(value - tan[i - 1]))
     i--;
    return i;
  }

  /**
   * Fixed point tangent using the static lookup table; returns scaled value.
   */
  public static int tanScaled(int value, int angle)
  {
    /* Scaled tangent via table lookup */

    angle = angle % 360;
    if (angle < 0)
    {
      angle += 360;
    }
    if (angle > 270)
    {
      return -( (MathUtil.tan[360 - angle] * value) >> 16);
    }
    else if (angle == 270)
    {
      return 0;
    }
    else
    if (angle > 180)
    {
      return -( (MathUtil.tan[angle - 180] * value) >> 16);
    }
    else if (angle > 90)
    {
      return ( (MathUtil.tan[180 - angle] * value) >> 16);
    }
    else if (angle == 90)
    {
      return 0;
    }
    return ( (MathUtil.tan[angle] * value) >> 16);
  }
}
