/*
 * Drives the running MIDlet through each job a player does (intro, main menu, new game setup,
 * play, pause, save and continue, score upload) by sending key codes and reading the game's static
 * fields by reflection. Every test begins with start(true), either directly or through toMenu,
 * toNewGame or play. A press returns only after the event thread has run a job queued behind the
 * key, so fields can be checked right after it. Waits are used only for timed things such as
 * falling, sliding and screen transitions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through the running MIDlet. */
public class StoneTrisJobsTest extends MidletHarness
{
  @Test
  public void startShowsTheIntroAndAKeyOpensTheMenu() throws Exception
  {
    start(true);
    // By the time start sees loadedFlags[0], both the title image and logo image 5 must already be
    // loaded.
    assertNotNull(get("titleImage"));
    assertNotNull(((Object[]) get("logoImages"))[5]);
    press('5');
    screen(1);
    assertNotNull(get("menuLabelImage"));
  }

  @Test
  public void mainMenuSkipsGreyedItemsOpensHelpAndExits() throws Exception
  {
    toMenu();
    // The selection opens on item 1. Item 0, Continue, is greyed on a fresh store, so Up cannot
    // move onto it.
    assertEquals(1, i("menuSelection"));
    press('2');
    assertEquals("Continue is greyed without a saved game", 1, i("menuSelection"));
    // Down is sent as the canvas's game-action key code rather than a digit, so both kinds of
    // input move the selection.
    press(((Canvas) game()).getKeyCode(Canvas.DOWN));
    assertEquals("item 2 is skipped", 3, i("menuSelection"));
    press('8');
    press('8');
    assertEquals(4, i("menuSelection"));
    // Up from item 4 goes to 3, then skips the greyed item 2 and lands on 1.
    press('2');
    press('2');
    assertEquals(1, i("menuSelection"));
    // One Down from 1 reaches 3, which opens screen -3; Fire on that screen returns to the menu.
    press('8');
    press('5');
    screen(-3);
    press('5');
    screen(1);
    press('8');
    set("highScore", 1234);
    // Only keyPressed is sent here, not press. The key exits, and press would then queue a
    // follow-up job on the display of the MIDlet it destroys.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed('5');
    await("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    byte[] high = record(2);
    // Record 2 keeps the high score low byte first: 1234 is 210 + (4 << 8).
    assertEquals("exit saves", 1234, (high[0] & 255) + ((high[1] & 255) << 8));
  }

  @Test
  public void newGameScreenSetsLevelAndShapesAndStarts() throws Exception
  {
    toNewGame();
    // The cursor opens on row 2, and Left then Fire there leads back to the main menu, so the test
    // enters the screen again.
    assertEquals(2, i("subCursor"));
    press('4');
    press('5');
    screen(1);
    press('5');
    screen(2);
    press('2');
    press('2');
    // Four Lefts bring the level down to 0.
    for (int n = 0; n != 4; n++)
      press('4');
    assertEquals(0, i("levelIndex"));
    // Nine Rights from 0 stop at 8, so 8 is the highest level.
    for (int n = 0; n != 9; n++)
      press('6');
    assertEquals(8, i("levelIndex"));
    // shapes 0-5 and 7 are on at first; turn off 0-4
    press('8');
    for (int shape = 0; shape != 5; shape++)
    {
      // Fire toggles the shape under the cursor, and Right then moves to the next shape.
      press('5');
      assertFalse(((boolean[]) get("unlockFlags"))[shape]);
      press('6');
    }
    assertEquals(2, i("unlockedCount"));
    press('8');
    press('6');
    // With fewer than three shapes on, Right on the button row does not move the cursor to Start.
    assertEquals("Start is refused with two shapes", 0, i("buttonIndex"));
    // Back on the shape row, Left moves to shape 4 and Fire turns it on again, which makes three
    // shapes.
    press('2');
    press('4');
    press('5');
    assertEquals(3, i("unlockedCount"));
    press('8');
    press('6');
    assertEquals(1, i("buttonIndex"));
    press('5');
    screen(3);
    assertEquals(8, i("levelIndex"));
    assertEquals(0, i("gameState"));
    // The first piece must be one of the shapes left on.
    assertTrue(((boolean[]) get("unlockFlags"))[i("shapeIndex")]);
  }

  @Test
  public void pieceFallsMovesRotatesDropsClearsLinesAndEndsTheGame() throws Exception
  {
    play(0);
    int fall = i("fallStart");
    int row = i("pieceRow");
    await("the piece to fall", () -> i("pieceRow") != row);
    // At level 0 each timed step moves the piece down by 7 and moves fallStart forward by exactly
    // 3000 ms.
    assertEquals(row + 7, i("pieceRow"));
    assertEquals("level 0 drops every 3 s", fall + 3000, i("fallStart"));
    press('8');
    press('8');
    // Each Down also moves the piece by 7, so the timed step plus two presses give 7 + 14 = 21.
    assertEquals(row + 21, i("pieceRow"));

    int col = i("restCol");
    press('4');
    // restCol, the column the piece heads for, changes at once by 7 per key. pieceCol then slides
    // after it over frames.
    assertEquals(col - 7, i("restCol"));
    press(((Canvas) game()).getKeyCode(Canvas.RIGHT));
    assertEquals(col, i("restCol"));
    await("the slide", () -> i("pieceCol") == i("restCol"));
    int dir = i("pieceDir");
    press('5');
    // Fire sets targetDir to the next direction clockwise and Up sets it back. pieceDir follows
    // over frames.
    assertEquals((dir + 1) % 4, i("targetDir"));
    await("the turn", () -> i("pieceDir") == i("targetDir"));
    press('2');
    assertEquals(dir, i("targetDir"));
    await("the turn back", () -> i("pieceDir") == dir);

    byte[] cells = (byte[]) get("boardCells");
    // Cells 170-179 form the bottom row of a 10-wide, 18-row board. They are filled on the event
    // thread so the game never sees a half-filled row.
    int shape = onEvents(() -> {
      for (int cell = 170; cell != 180; cell++)
        cells[cell] = 1;
      return i("shapeIndex");
    });
    // Down is pressed until the piece lands and the row is cleared, at most 20 times.
    for (int n = 0; n != 20 && i("score") == 0; n++)
      press('8');
    int[] shapeScores = (int[]) get("shapeScores");
    assertEquals("level 0, one line, bonus of the shapes 0-5 and 7", 1 + 5 + shapeScores[shape], i("score"));
    // After the clear, blocks of the landed piece may sit in the bottom row, but that row must no
    // longer be full.
    int filled = 0;
    for (int cell = 170; cell != 180; cell++)
      if (cells[cell] != -1)
        filled++;
    assertTrue(filled < 10);

    // Only the side columns are left empty, so the next piece cannot fit, which ends the game. A
    // lost game leaves no saved game.
    fillBoard();
    press('8');
    gameOver();
    assertFalse((Boolean) get("hasSavedGame"));
  }

  @Test
  public void pauseMenuResumesRestartsAndSavesToTheMenu() throws Exception
  {
    play(0);
    press('0');
    await("pause", () -> i("gameState") == 1);
    // Key 0 pauses, and the pause menu opens on item 0, resume.
    assertEquals(0, i("menuCursor"));
    press('5');
    await("resume", () -> i("gameState") == 0);

    set("score", 5);
    press('0');
    await("pause", () -> i("gameState") == 1);
    // Item 1 restarts the game with the score back at 0.
    press('8');
    press('5');
    assertEquals("restarted", 0, i("score"));
    assertEquals(0, i("gameState"));

    set("score", 77);
    press('0');
    await("pause", () -> i("gameState") == 1);
    // Up from item 0 lands on item 2, which saves and goes back to the main menu.
    press('2');
    assertEquals(2, i("menuCursor"));
    press('5');
    screen(1);
    assertTrue((Boolean) get("hasSavedGame"));
    assertEquals(77, i("highScore"));
    // The high score is stored low byte first, so 77 is the first byte of record 2. Record 3
    // receives the saved game.
    assertEquals(77, record(2)[0]);
    assertTrue(record(3).length > 4);
  }

  Object[] snapshot() throws Exception
  {
    // Read on the event thread so that all values come from the same moment between frames. The
    // board is cloned because the array itself keeps changing.
    return onEvents(() -> new Object[] {get("score"), get("shapeIndex"), get("pieceDir"), get("pieceCol"),
                                        get("pieceRow"), get("restCol"), ((byte[]) get("boardCells")).clone()});
  }

  @Test
  public void continueResumesTheSavedGameAlsoAfterARestart() throws Exception
  {
    play(0);
    // Two Downs move the piece, so the saved position differs from where it started.
    press('8');
    press('8');
    set("score", 42);
    press('0');
    await("pause", () -> i("gameState") == 1);
    Object[] saved = snapshot();
    press('2');
    press('5');
    screen(1);
    // With a game saved, Up from New game reaches item 0, Continue.
    press('2');
    assertEquals(0, i("menuSelection"));
    press('5');
    screen(3);
    assertArrayEquals(saved, snapshot());

    press('0');
    await("pause", () -> i("gameState") == 1);
    saved = snapshot();
    // start(false) reinitialises the MIDlet on the same record store, so Continue has to restore
    // the game from storage.
    start(false);
    press('5');
    screen(1);
    assertEquals(0, i("menuSelection"));
    press('5');
    screen(3);
    assertArrayEquals(saved, snapshot());
  }

  Object field(String name) throws Exception
  {
    // Reads a static field of the MIDlet class, such as its text boxes and commands.
    return cls("WMidletStoneTris").getField(name).get(null);
  }

  /** From the game over menu, "send score" opens the name box. */
  void openSend() throws Exception
  {
    // Up is pressed until the cursor is on item 3, at most three times, because the item it starts
    // on varies.
    for (int n = 0; n != 3 && i("menuCursor") != 3; n++)
      press('2');
    press('5');
    await("the name box", () -> field("TBName") == Display.getDisplay(midlet).getCurrent());
  }

  void command(String box, String text, String command) throws Exception
  {
    // setString and commandAction run on the event thread, where a real command would be handled.
    onEvents(() -> {
      ((TextBox) field(box)).setString(text);
      ((CommandListener) midlet).commandAction((Command) field(command), (Displayable) field(box));
      return null;
    });
  }

  String upload(String name, String note) throws Exception
  {
    openSend();
    command("TBName", name, "CNext");
    command("TBNote", note, "CSend");
    // The reply is shown on screen 4 once its transition is done, and its text stays in
    // serverReply.
    await("the answer", () -> (Boolean) get("transitionDone"));
    assertEquals(4, i("screen"));
    return (String) get("serverReply");
  }

  @Test
  public void scoreUploadGoesThroughTheNameAndNoteBoxes() throws Exception
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    play(0);
    fillBoard();
    press('8');
    gameOver();

    openSend();
    // CExit on the name box cancels, and serverReply gets this fixed text. A key then returns to
    // screen 3.
    command("TBName", "Pepa", "CExit");
    assertEquals("Zru\u0161eno u\u017eivatelem", get("serverReply"));
    press('5');
    assertEquals(3, i("screen"));
    // Nothing listens on the port yet, so this upload ends with the connection failure reply.
    assertEquals("Spojen\u00ed selhalo", upload("Pepa", "x"));
    press('5');

    // The server runs from its source file in a child JVM. A reader thread collects its output
    // line by line.
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                        "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
    BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8")))
      {
        for (String line; (line = out.readLine()) != null;)
          printed.add(line);
      }
      catch (Exception e)
      {
      }
    }).start();
    try
    {
      // The first line is printed once the server has started, so uploads after it find it
      // listening.
      assertTrue(printed.poll(60, TimeUnit.SECONDS).startsWith("score server stand-in"));
      int score = i("score");
      // With one score stored the place is 1 of 1. The server's log line must show the note
      // decoded with & and č intact.
      assertEquals("Pepa: " + score + " = 1. z 1", upload("Pepa", "a & \u010d"));
      assertEquals("upload: name=Pepa value=" + score + " language=CZ note=a & \u010d", printed.poll(10, TimeUnit.SECONDS));
      press('5');
      press('2');
      assertEquals("send is greyed after a success", 2, i("menuCursor"));

      // Up to item 1 and Fire start a new game, which is then lost at once.
      press('2');
      press('5');
      fillBoard();
      press('8');
      gameOver();
      score = i("score");
      // An empty name is sent as Anonym. Only the start of the reply is checked, since the server
      // keeps both scores.
      assertTrue(upload("", "").startsWith("Anonym: " + score + " = "));
      assertEquals("upload: name=Anonym value=" + score + " language=CZ note=", printed.poll(10, TimeUnit.SECONDS));
    }
    finally
    {
      // The child server is stopped even when an assertion fails.
      server.destroy();
    }
  }
}
