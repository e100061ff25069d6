import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Sprite
{
  public int spriteId = -1;
  public Image image;
  public byte [] pixelTable, extraData;
  public byte [] [] drawCommands, auxData;
  public int width, height;
  
  public final void release ()
  {
    image = null;
    
    for (int i = 0; (auxData != null) && (i < auxData.length); ++i)
      auxData [i] = null;
    auxData = null;
    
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
    int isHead = dataInputStream.readShort ();
    boolean additionalData = (isHead & 1) == 0;
    isHead = (isHead >> 1);
    
    if (additionalData)
      extraData = new byte [8 * isHead];
    
    drawCommands = new byte [isHead] [];
    for (int i = 0; i < isHead; ++i)
    {
      if (additionalData)
        dataInputStream.readFully (extraData, 8 * i, 8);
      
      drawCommands [i] = new byte [dataInputStream.readByte () * 4];
      dataInputStream.readFully (drawCommands [i]);
    }
    
    // read auxData
    auxData = new byte [dataInputStream.readUnsignedByte ()] [];
    for (int i = 0; i < auxData.length; ++i)
    {
      auxData [i] = new byte [dataInputStream.readByte () * 2];
      dataInputStream.readFully (auxData [i]);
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
      pixelTable = null;
      drawCommands = null;
    }
  }
  
  public final void draw (int spriteSubId, int x, int y, boolean hFlip, boolean vFlip)
  {
    if (spriteSubId < 0)
      return;
    if (image == null)
    {
      if ((spriteId - 144 >= 0) && (GameCanvas.images [spriteId - 144] != null))
        loadImage ();
      else return;
    }
    
    byte [] dc = drawCommands [spriteSubId];
    
    int
        i = 0,
        j = 0,
        k = 0,
        l = 0,
        m = 0,
        n = 0,
        drawX = 0,
        flags = 0;
    
    // draws each image region listed in the selected draw command
    for (int cmd = 0; cmd < dc.length; cmd += 4)
    {
      m = (dc [cmd] & 0xFF) * 4;
      flags = dc [cmd + 1] & 0xFF;
      
      i = pixelTable [m] & 0xff;
      j = pixelTable [m + 1] & 0xff;
      k = pixelTable [m + 2] & 0xff;
      l = pixelTable [m + 3] & 0xff;
      
      drawX = x;
      n = y;
      
      if (hFlip)
      {
        drawX -= dc [cmd + 2];
        flags = flags ^ 2;
      }
      else
        drawX += dc [cmd + 2];
      
      if (vFlip)
      {
        n -= dc [cmd + 3];
        flags = flags ^ 1;
      }
      else
        n += dc [cmd + 3];
      
      if ((flags & 2) != 0)
        drawX -= k;
      if ((flags & 1) != 0)
        n -= l;
      
      int o = k;
      int p = l;
      
      if (i + k > width)
        k = width - i;
      if (j + l > height)
        l = height - j;
      
      if (drawCommandsNeedClip ())
      {
        if (n + p < 32 || n >= 282 || drawX + o < 0 || drawX >= 240)
        {
          continue;
        }
        
        m = 32 - n;
        
        if (m > 0)
        {
          if ((flags & 1) == 0)
            j += m;
          
          l -= m;
          p -= m;
          n = 32;
        }
        else if ((m = n + p - 32 - 250) > 0)
        {
          if ((flags & 1) != 0)
            j += m;
          
          l -= m;
          p -= m;
        }
        
        if ((m = 0 - drawX) > 0)
        {
          if ((flags & 2) == 0)
            i += m;
          
          k -= m;
          o -= m;
          drawX = 0;
        }
        else if ((m = drawX + o - 0 - 240) > 0)
        {
          if ((flags & 2) != 0)
            i += m;
          
          k -= m;
          o -= m;
        }
      }
      
      if ((l <= 0) || (k <= 0) || (p <= 0) || (o <= 0))
        continue;
      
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
      
      GameCanvas.setClip (GameCanvas.graphics, drawX, n, o, p);

      int a = drawX - i;
      int b = n - j;
      
      if (flags == 0)
        GameCanvas.graphics.drawImage (image, a, b, 20);
      else
        GameCanvas.graphics.drawRegion (image, i, j, k, l, flags, drawX, n, 20);
    }
  }
  
  private boolean drawCommandsNeedClip ()
  {
    return spriteId != 0x94 && spriteId != 0x90;
  }
}
