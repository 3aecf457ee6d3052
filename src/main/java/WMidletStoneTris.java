/*
 * Builds the StoneTris game screen and two text boxes, then routes their commands. Next on the
 * name box opens the note box, and Send on the note box stores the note and starts score
 * submission on its own thread. Exit from either box returns to the game. startWGame must run
 * before any command arrives, because commandAction compares against the static boxes and commands
 * it creates.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * MIDlet entry point for StoneTris; constructs the {@link WGameStoneTris}
 * and handles the name and note {@link TextBox} inputs.
 */
public class WMidletStoneTris extends WMidlet implements CommandListener
{
  public static TextBox TBName, TBNote;
  public static Command CNext, CExit, CSend, CBack;
  public static WGameStoneTris child;

  public WMidletStoneTris()
  {
    super();
  }

  public void startWGame()
  {
     game = new WGameStoneTris(this, 128, 128, "WStoneTrisD");
     // Keeps a typed reference so commandAction can reach scoreSubmitter without a cast.
     child=(WGameStoneTris)game;

     TBName=new TextBox(WGameStoneTris.messages[2],"",24,0);
     TBNote=new TextBox(WGameStoneTris.messages[3],"",64,0);

     // CNext and CSend share type OK and priority 1 but sit on different boxes, so commandAction
     // tells them apart by checking Disp first.
     CNext=new Command(WGameStoneTris.messages[4], Command.OK, 1);
     CBack=new Command(WGameStoneTris.messages[5], Command.BACK, 1);
     CExit=new Command(WGameStoneTris.messages[6], Command.CANCEL, 1);
     CSend=new Command(WGameStoneTris.messages[7], Command.OK, 1);

     TBName.setCommandListener(this);
     TBNote.setCommandListener(this);

     TBName.addCommand(CNext);
     TBName.addCommand(CExit);
     TBNote.addCommand(CSend);
     TBNote.addCommand(CBack);
     TBNote.addCommand(CExit);
  }

  public void commandAction(Command cmd, Displayable Disp)
  {
     if(Disp==TBName)
     {
       if(cmd==CNext)
       {
         display.setCurrent(TBNote);
         /* Store name */
         if(TBName.getString().length()!=0)
           WGameStoneTris.playerName=TBName.getString();
         else
           WGameStoneTris.playerName=WGameStoneTris.messages[9];
       }
       else
       {
         // Only CExit reaches here; the game is left with messages[8] as the reply and
         // transitionDone set.
         GameScreen.needsRedraw=true;
         display.setCurrent(game);
         WGameStoneTris.serverReply=WGameStoneTris.messages[8];
         WGameStoneTris.transitionDone=true;
         GameScreen.clearKeyStates();
       }
     }
     else
     if(Disp==TBNote)
     {
       if(cmd==CSend)
       {
         GameScreen.needsRedraw=true;
         display.setCurrent(game);
         /* Store note */
         WGameStoneTris.playerNote=TBNote.getString();
         WGameStoneTris.serverReply=WGameStoneTris.messages[0];
         GameScreen.clearKeyStates();
         // Submit score
         try
         {
           // Submission runs off the command thread; if starting it throws, the exception is
           // ignored and serverReply stays messages[0].
           Thread t=new Thread(child.scoreSubmitter);
           t.setPriority(Thread.MIN_PRIORITY);
           t.start();
         }
         catch(Exception e)
         {
         }
       }
       else if(cmd==CBack)
       {
         // The name stored on Next is kept and overwritten only when Next is pressed again.
         display.setCurrent(TBName);
       }
       else
       {
         // Exit from the note box does the same as exit from the name box.
         display.setCurrent(game);
         GameScreen.needsRedraw=true;
         WGameStoneTris.serverReply=WGameStoneTris.messages[8];
         WGameStoneTris.transitionDone=true;
         GameScreen.clearKeyStates();
       }
     }
  }
}
