/*
 * Holds one sprite's region table, per-frame draw commands and animation data read from a stream,
 * and draws frames from an image in GameCanvas.images. readHeader must run before loadImage, which
 * looks up the image at index spriteId - 144. draw loads that image lazily when it is missing.
 * Each draw command places one image region relative to the anchor, with optional mirroring. For
 * most sprites, draw also clips regions to a 240 by 250 area starting at y 32.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Sprite
{
  public int spriteId = -1;
  public Image image;
  /**
   * pixelTable holds four bytes per region: x, y, width and height in the image.
   */
  public byte [] pixelTable, extraData;
  /**
   * Each frame is a list of 4-byte commands: region index, transform flags, and signed x and y
   * offsets; each animation holds 2-byte entries.
   */
  public byte [] [] drawCommands, animations;
  public int width, height;
  
  public final void release ()
  {
    image = null;
    
    for (int i = 0; (animations != null) && (i < animations.length); ++i)
      animations [i] = null;
    animations = null;
    
    extraData = null;
    pixelTable = null;
    
    for (int i = 0; (drawCommands != null) && (i < drawCommands.length); ++i)
      drawCommands [i] = null;
    drawCommands = null;
  }
  
  public final void readHeader (DataInputStream dataInputStream) throws Exception
  {
    spriteId = dataInputStream.readShort ();
    
    // read pixel table
    pixelTable = new byte [dataInputStream.readShort () * 4];
    dataInputStream.readFully (pixelTable);
    
    // read drawCommands
    int frameCount = dataInputStream.readShort ();
    // The low bit is a flag: an even count means each frame has 8 extra bytes, so 6 yields 3
    // frames with extra data and 7 yields 3 frames without.
    boolean additionalData = (frameCount & 1) == 0;
    frameCount = (frameCount >> 1);
    
    if (additionalData)
      extraData = new byte [8 * frameCount];
    
    drawCommands = new byte [frameCount] [];
    for (int i = 0; i < frameCount; ++i)
    {
      if (additionalData)
        dataInputStream.readFully (extraData, 8 * i, 8);
      
      drawCommands [i] = new byte [dataInputStream.readByte () * 4];
      dataInputStream.readFully (drawCommands [i]);
    }
    
    // read animations
    animations = new byte [dataInputStream.readUnsignedByte ()] [];
    for (int i = 0; i < animations.length; ++i)
    {
      animations [i] = new byte [dataInputStream.readByte () * 2];
      dataInputStream.readFully (animations [i]);
    }
  }

  public final void loadImage ()
  {
    image = GameCanvas.images [spriteId - 144];

    if (image != null)
    {
      width = image.getWidth ();
      height = image.getHeight ();
    }
    else if (spriteId != 169)
    {
      // Without an image the tables are released, except for sprite 169.
      pixelTable = null;
      drawCommands = null;
    }
  }
  
  public final void draw (int frame, int x, int y, boolean hFlip, boolean vFlip)
  {
    if (frame < 0)
      return;
    if (image == null)
    {
      if ((spriteId - 144 >= 0) && (GameCanvas.images [spriteId - 144] != null))
        loadImage ();
      else return;
    }
    
    byte [] dc = drawCommands [frame];
    
    int
        srcX = 0,
        srcY = 0,
        srcWidth = 0,
        srcHeight = 0,
        offset = 0,
        drawY = 0,
        drawX = 0,
        flags = 0;
    
    // draws each image region listed in the selected draw command
    for (int cmd = 0; cmd < dc.length; cmd += 4)
    {
      offset = (dc [cmd] & 0xFF) * 4;
      flags = dc [cmd + 1] & 0xFF;
      
      srcX = pixelTable [offset] & 0xff;
      srcY = pixelTable [offset + 1] & 0xff;
      srcWidth = pixelTable [offset + 2] & 0xff;
      srcHeight = pixelTable [offset + 3] & 0xff;
      
      drawX = x;
      drawY = y;
      
      // Flipping negates the offset and toggles the matching transform bit, and that bit then
      // subtracts the region size. With x 100, offset 10, width 20 and hFlip, the region spans
      // 70..90, the mirror of 110..130.
      if (hFlip)
      {
        drawX -= dc [cmd + 2];
        flags = flags ^ 2;
      }
      else
        drawX += dc [cmd + 2];
      
      if (vFlip)
      {
        drawY -= dc [cmd + 3];
        flags = flags ^ 1;
      }
      else
        drawY += dc [cmd + 3];
      
      if ((flags & 2) != 0)
        drawX -= srcWidth;
      if ((flags & 1) != 0)
        drawY -= srcHeight;
      
      int drawWidth = srcWidth;
      int drawHeight = srcHeight;
      
      // Only the source is trimmed to the image bounds; drawWidth and drawHeight keep the full
      // region size.
      if (srcX + srcWidth > width)
        srcWidth = width - srcX;
      if (srcY + srcHeight > height)
        srcHeight = height - srcY;
      
      if (drawCommandsNeedClip ())
      {
        if (drawY + drawHeight < 32 || drawY >= 282 || drawX + drawWidth < 0 || drawX >= 240)
        {
          continue;
        }
        
        // Trims rows above y 32: an unflipped source skips them, while a flipped one takes them
        // from its bottom, so only the height shrinks. drawY 20 with height 30 becomes drawY 32,
        // height 18 and srcY + 12.
        offset = 32 - drawY;
        
        if (offset > 0)
        {
          if ((flags & 1) == 0)
            srcY += offset;
          
          srcHeight -= offset;
          drawHeight -= offset;
          drawY = 32;
        }
        else if ((offset = drawY + drawHeight - 32 - 250) > 0)
        {
          // Rows past y 282 are trimmed the mirrored way, so a flipped region loses rows from its
          // source top.
          if ((flags & 1) != 0)
            srcY += offset;
          
          srcHeight -= offset;
          drawHeight -= offset;
        }
        
        // Columns left of 0 and right of 240 are trimmed by the same rules, using flag bit 2.
        if ((offset = -drawX) > 0)
        {
          if ((flags & 2) == 0)
            srcX += offset;
          
          srcWidth -= offset;
          drawWidth -= offset;
          drawX = 0;
        }
        else if ((offset = drawX + drawWidth - 240) > 0)
        {
          if ((flags & 2) != 0)
            srcX += offset;
          
          srcWidth -= offset;
          drawWidth -= offset;
        }
      }
      
      if ((srcHeight <= 0) || (srcWidth <= 0) || (drawHeight <= 0) || (drawWidth <= 0))
        continue;
      
      // The flags are MIDP Sprite transforms: 1 mirrors vertically, 2 mirrors horizontally and 3
      // rotates 180 degrees; any other value, including ones with higher bits set, becomes 0.
      switch (flags)
      {
        case 1:
          flags = 1;
          break;
        case 2:
          flags = 2;
          break;
        case 3:
          flags = 3;
          break;
        default:
          flags = 0;
      }
      
      // The clip limits drawing to the destination rectangle, so the untransformed path can draw
      // the whole image shifted to put the region at drawX, drawY; anchor 20 is TOP | LEFT.
      GameCanvas.setClip (GameCanvas.graphics, drawX, drawY, drawWidth, drawHeight);

      if (flags == 0)
        GameCanvas.graphics.drawImage (image, drawX - srcX, drawY - srcY, 20);
      else
        GameCanvas.graphics.drawRegion (image, srcX, srcY, srcWidth, srcHeight, flags, drawX, drawY, 20);
    }
  }
  
  private boolean drawCommandsNeedClip ()
  {
    // Sprites 0x94 and 0x90 are drawn without the area clipping.
    return spriteId != 0x94 && spriteId != 0x90;
  }
}
