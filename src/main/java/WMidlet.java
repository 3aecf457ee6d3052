import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class that creates and starts a single {@link GameScreen} instance.
 * Subclasses must implement {@link #startWGame()} to populate {@code game}
 * before this class switches the display to it and launches its thread.
 */
public abstract class WMidlet extends MIDlet
{
  // The display used to show the current Displayable for this MIDlet.
  public Display display;

  // The game object that performs all logic and rendering for this app.
  public GameScreen game;

  // Worker thread that executes the game's run() loop.
  public Thread thread;

  // Ensures startWGame() runs only once per MIDlet lifecycle.
  private boolean started = false;


  public WMidlet()
  {
  }

  /**
   * Subclasses create and assign their {@link GameScreen} instance here,
   * including any additional forms such as a TextBox.
   */
  abstract public void startWGame();

  /**
   * Called by the platform to begin execution.
   * Safely no-ops on repeated invocations after the first.
   */
  public void startApp()
  {
    if (!started)
    {
      display = Display.getDisplay(this);
      startWGame();
      display.setCurrent(game);
      thread = new Thread(game);
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
      started = true;
    }
  }

  /**
   * Pause hook intentionally left empty.
   */
  public void pauseApp()
  {
  }

  /**
   * Called when the platform destroys the app for any reason.
   */
  public void destroyApp(boolean unconditional)
  {
     game.onHide();
  }
}
