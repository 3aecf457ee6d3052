import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * SpriteBank loads and decodes indexed/palette image resources packed in a
 * compact format and converts them to {@link Image} objects on demand.
 * <p>
 * Format notes (resource file layout):
 * - One byte: spriteCount
 * - spriteCount * 3 bytes: for each sprite [width, height, tileIndex]
 * - One byte: tileCount
 * - tileCount * 2 bytes: for each tile (palette) [colorCount, transparentIndex]
 * - One byte: frameCount
 * - frameCount * 2 bytes: for each frame [lenLSB, lenMSB]
 * - all sprite index data, then all palettes (3 bytes per color), then
 *   the frame data
 * <p>
 * The bank stores raw palette bytes and sprite index bytes. Sprites are
 * decoded lazily to Image objects via helper methods which then use
 * {@link PngEncoder} to construct an image from the indexed data.
 */
public final class SpriteBank
{
  // Input stream used during loading
  public static DataInputStream stream;

  // Metadata sizes and offsets
  public static byte[]         data, spriteSizes, tileSizes, frameSizes;
  public static int            spriteCount, tileCount, frameCount;
  public static int[]          spriteOffsets, tileOffsets, frameOffsets;
  public static final Class resourceClass = Runtime.getRuntime().getClass();

  /**
   * Clear all internal data buffers and force garbage collection.
   * Call when the bank is no longer needed to free memory.
   */
  public static void release()
  {
    /* Clear all data */

    data=null;
    // After release every table is null, so load must run again before getSprite.
    spriteOffsets=tileOffsets=frameOffsets=null;
    spriteSizes=tileSizes=frameSizes=null;
    // Encourage GC to free large buffers
    System.gc();
  }

  /**
   * Load a packed sprite bank resource from the classpath.
   * @param file resource path (relative to classpath root)
   */
  public static void load(String file)
  {
    /* Load a sprite bank */

    // Read the packed file: header tables first, then everything into `data`
    int off=0, c=0;
    byte[] b=new byte[1];

    try
    {
      // The leading slash makes the path absolute: it resolves from the classpath root, not from
      // the package of resourceClass.
      stream = new DataInputStream(resourceClass.getResourceAsStream("/" + file));
      // Read sprite count
      stream.read(b,0,1);
      // Each count is one unsigned byte, so there are at most 255 sprites, palettes or frames.
      // Width and height are likewise limited to 255.
      spriteCount=b[0]&255;
      spriteSizes=new byte[spriteCount*3];   // width, height, tileIndex per sprite
      spriteOffsets=new int[spriteCount];
      stream.readFully(spriteSizes, 0, spriteSizes.length);
      // Read tile count
      stream.read(b,0,1);
      tileCount=b[0]&255;
      tileSizes=new byte[tileCount<<1];  // [colorCount,transparentIndex]
      tileOffsets=new int[tileCount];
      stream.readFully(tileSizes, 0, tileSizes.length);
      // Read frame count
      stream.read(b,0,1);
      frameCount=b[0]&255;
      frameSizes=new byte[frameCount<<1]; // [lenLSB,lenMSB]
      frameOffsets=new int[frameCount];
      stream.readFully(frameSizes, 0, frameSizes.length);

      // Compute total data size and assign offsets for each resource
      for (c = 0;c != spriteCount;c++)
      {
        spriteOffsets[c] = off;
        // Offsets follow the data order: sprite index bytes (width*height each), then palettes (3
        // bytes per colour), then frames. Sprites of 16x16 and 8x4 start at 0 and 256, and the
        // first palette at 288.
        off+= (spriteSizes[c * 3] & 255) *
              (spriteSizes[c * 3 + 1] & 255);
      }
      for (c = 0;c != tileCount;c++)
      {
        tileOffsets[c] = off;
        off += (tileSizes[c << 1] & 255) * 3;
      }
      for (c = 0;c != frameCount;c++)
      {
        frameOffsets[c] = off;
        // Frame lengths are little-endian: bytes 0x10, 0x02 give 16 + 512 = 528.
        off += (frameSizes[c << 1] & 255) + ((frameSizes[(c << 1) + 1] & 255)<<8);
      }
      data=new byte[off];

      // A missing or short resource throws into the empty catch below. Fields assigned before the
      // failure keep their new values, and data keeps its previous contents if reading stops
      // before it is reallocated.
      stream.readFully(data, 0, off);
      stream.close();
    }
    catch (Exception e) {}
  }

  /**
   * Unpack palette bytes for a given tile/palette index.
   * The palette is copied out of the shared data buffer.
   */
  private static byte[] unpackTile(int tileIndex)
  {
    /* Unpack a palette */

    byte[] pal = new byte [(tileSizes[tileIndex << 1] & 255) * 3];
    // Starts one past the palette's last byte because the copy runs backwards.
    int pos = tileOffsets[tileIndex] + pal.length;

    // Copy palette bytes, starting from the end
    for (int i=pal.length;i!=0;)
      pal[--i] = data[--pos];
    return pal;
  }

  /**
   * Unpack per-pixel index data for the given sprite number.
   */
  private static byte[] unpackSprite(int spriteNdx)
  {
    /* Unpack a sprite */

    byte[] sprite = new byte [(spriteSizes[spriteNdx * 3] & 255) *
                              (spriteSizes[spriteNdx * 3 + 1] & 255)];
    int pos = spriteOffsets[spriteNdx] + sprite.length;

    // Copy index bytes, starting from the end
    for (int i = sprite.length;i != 0;)
      sprite[--i] = data[--pos];
    return sprite;
  }

  /**
   * Construct and return an Image for the sprite at the given index.
   */
  public static Image getSprite(int spriteNdx)
  {
    /* Return a sprite */

    int tileNdx = spriteSizes[spriteNdx * 3 + 2] & 255;
    // A stored transparent index of 255 is passed on as -1.
    int transpByte = tileSizes[(tileNdx << 1) + 1] & 255;
    byte[] palette = unpackTile(tileNdx);
    byte[] indexData = unpackSprite(spriteNdx);
    return PngEncoder.createPng(spriteSizes[spriteNdx * 3] & 255,
                                spriteSizes[spriteNdx * 3 + 1] & 255,
                                tileSizes[tileNdx << 1] & 255,
                                indexData, palette,
                                transpByte == 255 ? -1 : transpByte,0,0);
  }
}
