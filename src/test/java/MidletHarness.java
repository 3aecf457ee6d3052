import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs WMidletStoneTris in MicroEmulator's headless runner inside the test JVM.
 * The MIDlet's classes live in MicroEmulator's class loader, so they are reached by reflection.
 */
public abstract class MidletHarness
{
  // a class path root that the MIDlet's class loader serves besides target/classes (test data)
  static File appDir;
  MIDlet midlet;

  /** Starts the MIDlet, on a new empty record store when fresh, and waits for its intro. */
  void start(boolean fresh) throws Exception
  {
    // Headless.main boots the emulator once per JVM; later starts re-run the MIDlet in it, so
    // fresh only takes effect from the second start on.
    if (appDir == null)
    {
      // Set before the emulator loads any AWT class, so no window or display is needed.
      System.setProperty("java.awt.headless", "true");
      appDir = Files.createTempDirectory("stonetris").toFile();
      Headless.main(new String[] {"--quiet", "--appclasspath", appDir.getPath(), "WMidletStoneTris"});
    }
    else
    {
      Common emulator = (Common) MIDletBridge.getMicroEmulator();
      // A new in-memory manager gives empty record stores; without fresh the records of the last
      // run, such as a saved game, stay.
      if (fresh)
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
      emulator.initMIDlet(true);
    }
    midlet = MIDletBridge.getCurrentMIDlet();
    // The intro counts as shown once screen 0 is up and the first load flag is set.
    await("intro", () -> i("screen") == 0 && ((boolean[]) get("loadedFlags"))[0]);
  }

  /** From the intro, a key opens the main menu. */
  void toMenu() throws Exception
  {
    start(true);
    press('5');
    screen(1);
  }

  /** From the main menu, New game opens the new game screen. */
  void toNewGame() throws Exception
  {
    toMenu();
    press('5');
    screen(2);
  }

  /** Starts a game at the given level from the new game screen. */
  void play(int level) throws Exception
  {
    toNewGame();
    set("levelIndex", level);
    press('5');
    screen(3);
  }

  Object game() throws Exception
  {
    return midlet.getClass().getField("game").get(midlet);
  }

  Class<?> cls(String name) throws Exception
  {
    return midlet.getClass().getClassLoader().loadClass(name);
  }

  /** A static field of WGameStoneTris (or of GameScreen above it). */
  Object get(String field) throws Exception
  {
    // getField also finds public fields declared in superclasses, so the field must be public and
    // static.
    return cls("WGameStoneTris").getField(field).get(null);
  }

  int i(String field) throws Exception
  {
    return ((Number) get(field)).intValue();
  }

  void set(String field, Object value) throws Exception
  {
    cls("WGameStoneTris").getField(field).set(null, value);
  }

  /** Calls a method of the game's class (static or on the running game) by name. */
  Object call(String method, Object... args) throws Exception
  {
    // The first public method with that name and argument count wins; reflection ignores the
    // target for static methods and unboxes the arguments.
    for (Method m : cls("WGameStoneTris").getMethods())
      if (m.getName().equals(method) && m.getParameterCount() == args.length)
        return m.invoke(game(), args);
    throw new NoSuchMethodException(method);
  }

  /** Runs on the MIDlet's event thread, between its frames, and returns the result. */
  <T> T onEvents(Callable<T> job) throws Exception
  {
    // Slot 0 holds the result and slot 1 anything thrown, which is rethrown on the test thread.
    Object[] result = new Object[2];
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(midlet).callSerially(() -> {
      try
      {
        result[0] = job.call();
      }
      catch (Throwable e)
      {
        result[1] = e;
      }
      done.countDown();
    });
    // The wait is bounded, so a stalled event thread fails the test instead of hanging it.
    if (!done.await(10, TimeUnit.SECONDS))
      throw new AssertionError("event thread did not answer");
    if (result[1] instanceof Exception)
      throw (Exception) result[1];
    if (result[1] != null)
      throw (Error) result[1];
    @SuppressWarnings("unchecked") T value = (T) result[0];
    return value;
  }

  /** Presses and releases a key as the phone's keypad does, then waits until the game has seen it. */
  void press(int keyCode) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    onEvents(() -> null);
  }

  interface Check
  {
    boolean holds() throws Exception;
  }

  void await(String what, Check check) throws Exception
  {
    // Checks run on the test thread every 5 ms, for up to 20 s.
    long end = System.currentTimeMillis() + 20000;
    while (!check.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(5);
    }
  }

  /** Waits until the running transition has ended on the screen with that number. */
  void screen(int number) throws Exception
  {
    await("screen " + number, () -> i("screen") == number && (Boolean) get("transitionDone"));
  }

  /** Waits for the game over menu. */
  void gameOver() throws Exception
  {
    await("game over", () -> i("gameState") == 2);
  }

  /** Fills the board but for its side columns, so that the next piece can't be placed. */
  void fillBoard() throws Exception
  {
    // The array is the game's own, so it is changed on the event thread between frames. With 10
    // columns, cells where cell % 10 is 0 or 9 stay -1, the empty value, and every other cell is
    // 1.
    byte[] cells = (byte[]) get("boardCells");
    onEvents(() -> {
      for (int cell = 0; cell != cells.length; cell++)
        cells[cell] = (byte) (cell % 10 == 0 || cell % 10 == 9 ? -1 : 1);
      return null;
    });
  }

  /** A record of the game's record store. */
  byte[] record(int id) throws Exception
  {
    return ((RecordStore) get("recordStore")).getRecord(id);
  }
}
