/*
 * Creates the shared static GameCanvas only on the first startApp call; later restarts after a
 * pause reuse it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftBRAR extends MIDlet
{
  public static GameCanvas game ;
  
  protected final void destroyApp (boolean unconditional)
  {
    notifyDestroyed ();
  }
  
  protected final void pauseApp ()
  {
    notifyPaused ();
  }
  
  protected final void startApp ()
  {
    if (game == null)
      game = new GameCanvas (this);
  }
}
