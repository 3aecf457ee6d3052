import javax.microedition.lcdui.Image;

public final class PngEncoder
{
    // the CRC lookup table
    public static int[] crcTable = new int[256];

    public static int pos = 0; // position to write
    public static int bufIndex = 0;  // some-purposes position to write
    public static int crc = 0;       // crc value 
    public static int chunkStart = 0; // start of calculating crc of one chunk
    
    public static byte[] buffer;
    
    // part of PNG-file
    public final static byte[] pngHeader = 
        {   (byte)0x89,(byte)'P',(byte)'N',(byte)'G',13,10,(byte)0x1A,10, // PNG signature
            0,0,0,13, // IHDR chunk - size 13
            'I','H','D','R', // type of chunk
            0,0,0,0,  // width
            0,0,0,0,  // height
            8,3,0,0,0 // 8-bit data, 3=indexed image, 0=zip as usual,
	};
    
    public final static byte[] iendChunk = 
        {   0,0,0,0, // chunk size 0
            'I','E','N','D',
            (byte)0xAE,(byte)'B',(byte)'`',(byte)0x82 // IEND chunk without data
	};

    // theory of vars
    // a == low 16 bits from adLer
    // b == high 16 bits from adler
    public static int adlerA;
    public static int adlerB;
    public static int adlerPos; // temp position when writing adler alg
    
    public static int scanlineBytes; // size of the raw scan-line data

    /**
     * All state is static, so only one image can be built at a time. scanlineBytes must fit the
     * 16-bit stored-block length. For example, 100x100 gives 10100.
     */
    public static Image createPng(int width, int height, int colors, byte[] pixels, byte[] palette, int transColor, int paletteOffset, int imageOffset)
    {
		scanlineBytes = (width+1)*height; // number of bytes for scan-lines (+1 for the filter byte of each line)
		
		// The 80 bytes cover the fixed chunks and headers, and tRNS needs 12 bytes of overhead
		// plus transColor+1 entries.
		bufIndex = colors*3+scanlineBytes + 80; // buffer size
		if (transColor > -1)
		{  bufIndex += 13+transColor; }
		buffer = new byte[bufIndex];
		
		// create the CRC lookup table
		for (bufIndex = 256; bufIndex != 0; )
		{
			crc = --bufIndex;
			// adlerA serves as a counter for 8 rounds here and is reset to 1 before the Adler sum.
			for (adlerA = 9; --adlerA != 0; )
			{
				if ((crc & 1) != 0)
				{ crc = 0xedb88320 ^ (crc >>> 1); }
				else  
				{ crc = crc >>> 1; }
			}
			crcTable[bufIndex] = crc;
		}
		
		// create header - simply copy from some sort of template
		for (bufIndex = 25+4; bufIndex != 0;)
		{  buffer[--bufIndex] = pngHeader[bufIndex]; }
		
		// write image size into IHDR
		buffer[18] = (byte)(width >> 8);
		buffer[19] = (byte)width;
		buffer[22] = (byte)(height >> 8);
		buffer[23] = (byte)height;
		
		// finish IHDR with its crc, then write palette into PLTE
		pos = 25+4;
		// The CRC covers the chunk type and data, starting at the IHDR type at offset 12.
		chunkStart = 12;
		writeCrc();
		writeBigEndian(colors*3);  // length of following chunk
		
		chunkStart = pos;  
		writeBigEndian(0x504C5445); // PLTE - tag
		
		for (bufIndex = 0; bufIndex < colors*3; bufIndex++)
		{
			buffer[pos++] = palette[bufIndex+paletteOffset];
		}
		writeCrc();
		
		if(transColor>-1)
		{
			writeBigEndian(transColor + 1);  // length of following chunk
			
			chunkStart = pos;  
			writeBigEndian(0x74524e53); // tRNS - tag
			for (bufIndex = transColor; bufIndex != 0; )
			{ buffer[pos++] = (byte)0xff; bufIndex--; }
			buffer[pos++] = 0; // the entry for index transColor is transparent
			writeCrc();
		}
		
		// calculate real size of IDAT chunk (especially size of scanlineBytes)
		writeBigEndian(scanlineBytes + 11);  // length of following chunk
		
		chunkStart = pos;  
		writeBigEndian(0x49444154); // IDAT 
		
		// writing IDAT
		buffer[pos++] = 0x78; // zlib flags 
		buffer[pos++] = (byte)0xda;  
		// 0x01 marks the final stored block. LEN follows little-endian, then NLEN, which is its
		// ones' complement.
		buffer[pos++] = 0x01;     // stored, 
		
		buffer[pos++] = (byte)(scanlineBytes&0xff);
		buffer[pos++] = (byte)(scanlineBytes>>>8&0xff);
		buffer[pos] = (byte)~(buffer[pos-2] & 0xFF);    
		pos++;
		buffer[pos] = (byte)~(buffer[pos-2] & 0xFF);
		pos++;
		
		adlerPos = pos; // remember where to work with adler alg
		
		// write RAW data
		for (adlerB = height; adlerB != 0;)
		{
			buffer[pos++] = 0; // every scan-line begins without filter
			for (bufIndex = width; bufIndex != 0;)
			{ buffer[pos++] = pixels[imageOffset++]; --bufIndex; }
			--adlerB;
		}
		
		// write ADLER32 checksum
		adlerA = 1;
		for (; scanlineBytes != 0; --scanlineBytes)
		{
			adlerA = adlerA + (buffer[adlerPos++] & 0xFF);
			adlerB = adlerB + adlerA;
			adlerA = adlerA % 65521;
			adlerB = adlerB % 65521;
		}
		
		buffer[pos++] = (byte)(adlerB >> 8 & 0xFF);
		buffer[pos++] = (byte)(adlerB & 0xFF);
		buffer[pos++] = (byte)(adlerA >> 8 & 0xFF);
		buffer[pos++] = (byte)(adlerA & 0xFF);
		writeCrc();
		
		// write IEND 
		for (bufIndex = 0; bufIndex != 12; )
		{  buffer[pos++] = iendChunk[bufIndex]; bufIndex++; }

		// make image
		return Image.createImage(buffer, 0, pos);
   }

   private static void writeBigEndian(long value)
   {
		for (bufIndex = 4; bufIndex != 0; )
		{
			--bufIndex; buffer[pos++] = (byte)((value >>> (8*bufIndex))&0xff);
		}
   }

   // compute the crc of the current chunk and write it
   private static void writeCrc()
   {
		for (crc = 0xffffffff; chunkStart != pos; )
		{
			crc = crcTable[(crc ^ buffer[chunkStart++]) & 0xff] ^ (crc >>> 8);
		}
		writeBigEndian(~crc & 0xffffffffL);
   }
}
