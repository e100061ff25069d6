/*
 * Loads a paletted, run-length encoded frame set from a resource and draws its frames with
 * drawRGB. loadResource reads the header, the palettes and the pixel data, then the size table and
 * the data offset of each frame. Palettes are held as 32-bit ARGB. selectPalette builds, once per
 * palette, a table of pre-filled runs, so decodeFrame can expand each run with one arraycopy.
 * drawFrame loads the frame's size into static fields, decodes into a shared static buffer and
 * draws only frames lying fully inside the clip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PaletteImage
{
  /**
   * Reused as the decode target for frames of at most 63 pixels, while larger frames get a fresh
   * array; both buffers are static, so all instances share them.
   */
  private static int [] smallBuffer = new int [63];
  private static int [] rowBuffer;
  
  int palettes [] [];
  /**
   * For each palette and color, an array of (255 >> depthShift) + 1 copies of that color, which is
   * the longest run one data byte can encode.
   */
  int paletteCache [] [] [];
  int activePalette [] [];
  byte pixelData [];
  
  int offsets [];
    
  int paletteIndex, depthShift, indexMask;
  int frameCount;
  // width, height, x offset and y offset of each frame
  byte frameInfo [];
  
  /**
   * Static, so each loadFrameInfo call overwrites these values for every instance.
   */
  static int frameWidth, frameHeight, frameOffsetX, frameOffsetY;
  
  public final void loadResource (String resourceName)
  {
    DataInputStream dataInputStream;
    try
    {
      dataInputStream = new DataInputStream (getClass ().getResourceAsStream (resourceName));
      dataInputStream.readInt ();
      
      readHeader (dataInputStream);
      
      try
      {
        frameCount = dataInputStream.readUnsignedShort ();
        frameInfo = new byte [frameCount * 4];
        dataInputStream.readFully (frameInfo);
      }
      catch (Exception e) {}
      
      offsets = new int [frameCount];
      for (int i = 0; i < frameCount; ++i)
        offsets [i] = dataInputStream.readInt ();
      
      selectPalette (0);
      
      dataInputStream.close ();
    }
    catch (Exception e) {}
  }
  
  private final void readHeader (DataInputStream dataInputStream)
  {
    try
    {
      depthShift = dataInputStream.read () & 0xFF;
      int pixelDataSize = dataInputStream.readInt ();
      // With depthShift 4 the mask is 15, so the low four bits of a data byte are the color index
      // and the high four bits the run field.
      indexMask = 255 >> (8 - depthShift);
      
      palettes = new int [dataInputStream.read () & 0xFF] [];
      
      int colorCount = dataInputStream.read () & 0xFF;
      int packedColor, alpha, red;
      
      for (int i = 0; i < palettes.length; ++i)
      {
        palettes [i] = new int [colorCount];
        for (int c = 0; c < colorCount; ++c)
        {
          packedColor = dataInputStream.readUnsignedShort ();
          alpha = (packedColor & 0xF000) >>> 12;
          red = (packedColor & 0x0F00) >>> 8;
          
          // Multiplying a nibble by 0x11 repeats it, so packed 0xF80C becomes 0xFF8800CC.
          palettes [i] [c] =
              // expand each 4-bit channel of the ARGB4444 value to 8 bits
              (alpha * 0x11000000 & 0xFF000000) |
              (red * 0x00110000 & 0x00FF0000) |
              (((packedColor & 0x00F0) >>> 4) * 0x00001100 & 0x0000FF00) |
              (packedColor & 0x000F) * 0x00000011;
        }
      }
      
      paletteCache = new int [palettes.length] [] [];
      
      selectPalette (0);
      
      pixelData = new byte [pixelDataSize];
      dataInputStream.readFully (pixelData);
    }
    catch (Exception e) {}
  }
  
  public final void selectPalette (int paletteIndex)
  {
    // Out-of-range indices fall back to palette 0.
    if (paletteIndex >= palettes.length)
      paletteIndex = 0;
    
    this.paletteIndex = paletteIndex;
    
    if (paletteCache [paletteIndex] == null)
    {
      paletteCache [paletteIndex] = new int [palettes [paletteIndex].length] [];
      for (int i = 0; i < paletteCache [paletteIndex].length; i++)
      {
        paletteCache [paletteIndex] [i] = new int [(255 >> depthShift) + 1];
        for (int j = 0; j <= (255 >> depthShift); j++)
          paletteCache [paletteIndex] [i] [j] = palettes [paletteIndex] [i];
      }
    }
    
    activePalette = paletteCache [paletteIndex];
  }
  
  public final void loadFrameInfo (int frame)
  {
    frame *= 4;
    
    // Width and height are read unsigned, 0..255, while the two offsets stay signed, -128..127.
    frameWidth = frameInfo [frame] & 255;
    frameHeight = frameInfo [frame + 1] & 255;
    frameOffsetX = frameInfo [frame + 2];
    frameOffsetY = frameInfo [frame + 3];
  }
  
  private final void decodeFrame (int frame, int pixelCount)
  {
    int index = 0;
    int pixelInfo;
    
    if (pixelCount > smallBuffer.length)
      rowBuffer = new int [pixelCount];
    else
      rowBuffer = smallBuffer;
    
    int [] palette = palettes [paletteIndex];
    
    int pixelDataIndex = offsets [frame];
    
    while (index < pixelCount)
    {
      // upper bits hold the run length, lower bits the color index
      pixelInfo = (pixelData [pixelDataIndex] & 255) >> depthShift;
      
      // A zero run field means a single pixel of that color, read straight from the palette.
      if (pixelInfo == 0)
      {
        rowBuffer [index++] = palette [pixelData [pixelDataIndex++] & indexMask];
        continue;
      }
      
      // Otherwise the run field plus one pixels are copied; with depthShift 4, byte 0x35 writes 4
      // pixels of color 5.
      System.arraycopy (activePalette [pixelData [pixelDataIndex++] & indexMask], 0, rowBuffer, index, ++pixelInfo);
      index += pixelInfo;
    }
  }
  
  public final void drawFrame (int frame, int x, int y, Graphics graphics)
  {
    if ((frame >= frameCount) || (paletteIndex < 0))
      return;
    
    loadFrameInfo (frame);
    
    if ((frameWidth <= 0) || (frameHeight <= 0))
      return;
    
    // The whole frame decodes as one row-major block of width * height pixels, which drawRGB reads
    // with scanlength frameWidth.
    decodeFrame (frame, frameWidth * frameHeight);
    
    int drawX = x + frameOffsetX;
    int drawY = y + frameOffsetY;
    
    // the emulator's drawRGB ignores the clip, so frames reaching outside it are left out
    if ((drawX < graphics.getClipX ()) || (drawY < graphics.getClipY ()) ||
        (drawX + frameWidth > graphics.getClipX () + graphics.getClipWidth ()) || (drawY + frameHeight > graphics.getClipY () + graphics.getClipHeight ()))
      return;
    
    graphics.drawRGB (rowBuffer, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, true);
    
    // Drops the reference so a large per-frame array can be collected, while smallBuffer itself
    // stays.
    rowBuffer = null;
  }
}
