import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Canvas implements Runnable
{

	static public WMidlet midlet;
	static public int screenWidth;
	static public int screenHeight;
	static public int screen = 0;
	static public RecordStore recordStore = null;
	static public boolean drawing = true;
	static public int lightRed, lightGreen;
	static public int bgRed, bgGreen, bgBlue;
	static public String storeName;  
	static public boolean paused = false;  // flag that game is paused. canvas is not updated when paused
	static public boolean needsRedraw = true;  // flag for repainting all (whole gameScreen) (no restriction on cutting screen)
	static public boolean clearBeforeDraw = false;  // flag whether to automatically clear screen before drawFrame() (and drawInitial())
	
	static public Displayable currentDisplayable;
	static public boolean wasHidden = false; // flag to say that gameScreen had lost focus (shown or hidden). just internal info
	static public boolean checkVisibility = false;
	
	static public int[] keyCodes = new int[5];
	static public boolean[] keyDown = new boolean[5];
	static public boolean[] digitDown = new boolean[10];
	
	static public long lastTime;
	static public int frameElapsed;
	static public long elapsedTime;
	
	// methods you should override
	abstract public void drawInitial(Graphics graphics);  // will be called only if needsRedraw is true
	abstract public void drawFrame(Graphics graphics);    // will be called if drawing is true 
	public void update() { }   // called on each run() for updating stuff
	public void loadState() throws Exception { } // called when gameState was already saved. should load the gameState to memory
	public void resetState() throws Exception { } // called when there is no saved state or the recordStore could not be used
	public void onKeyDown() { } // called when any key is pressed (pressed, not released)
	public void onLag(int howLong) { }  // called when painting (drawInitial + drawFrame) took too much time
	public void onShown() { }  // called when gameScreen is getting active again (focus)
	public void onHide() { }  // hook for losing focus; not called by GameScreen itself
	public void handleFailure() { }  // called when resetState() fails after the recordStore could not be used
	
	// Set background
	static public void setBackground(int red, int green, int blue)
	{
		bgRed = red & 0xff;
		bgGreen = green & 0xff;
		bgBlue = blue & 0xff;
		lightRed = (bgRed+196) & 0xff;
		lightGreen = (bgGreen+128) & 0xff;
	}
		
	// constructor
	public GameScreen(WMidlet midlet, String storeName)
	{
		// The fields are static, so the last GameScreen constructed sets them for every user of
		// the class.
		this.midlet = midlet;
		this.storeName = storeName;
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		
		// White gives lightRed 195 and lightGreen 127, because both sums wrap.
		setBackground(255,255,255);
		
		try
		{
			// try to get recordStore
			recordStore = RecordStore.openRecordStore(storeName, true);
			
			// An exception from loadState() also lands in the catch, so a bad saved state falls
			// back to resetState(). If resetState() fails in the try, it is run a second time
			// there.
			if (recordStore.getNumRecords() > 0)
			{ loadState(); }
			else
			{ resetState(); }
		}
		catch (Exception e)
		{ 
			// fall back to a fresh state
			System.out.println(e);
			try
			{ resetState(); }
			catch (Exception e1)
			{ handleFailure(); }
		}
		
		// Keys are mapped after the state is set up, whichever branch ran.
		mapKeys();
	}
	
	// paint redrawing/moving parts of game to screen
	public void paint(Graphics graphics)
	{
		// Storing the negated start and then adding the end time gives the duration. Int
		// truncation cancels out as long as the frame is shorter than about 24 days.
		frameElapsed = - (int)System.currentTimeMillis();
		
		if (needsRedraw) 
		{
			if (clearBeforeDraw)
			{
				graphics.setColor(bgRed, bgGreen, bgBlue);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			// The flag is cleared before drawInitial(), so drawInitial() can set it again to
			// request another full redraw.
			needsRedraw = false; // draw after that
			drawInitial(graphics);
		}
		
		if (drawing)
		{  	
			// When both needsRedraw and drawing are true, the screen is cleared twice in one
			// paint.
			if (clearBeforeDraw)
			{   
				graphics.setColor(bgRed, bgGreen, bgBlue);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawFrame(graphics); 
		}
		
		frameElapsed += (int)System.currentTimeMillis();
		if (frameElapsed >= 130)   // handle lagging if all takes too much time - 7-8fps
		{   onLag(frameElapsed); }
	}
			
	// run cycle of game
	public void run()
	{
		if (!paused) 
		{  
			if (!wasHidden)  // do not count time if was not shown
			{   
				// Adding the new lastTime and subtracting the old one adds only the time since the
				// last run to elapsedTime.
				elapsedTime -= lastTime;
				lastTime = System.currentTimeMillis();
				elapsedTime += lastTime;
			}
			else
			{   lastTime = System.currentTimeMillis(); }
			update(); 
			repaint();
			if (checkVisibility)
			{
				currentDisplayable = midlet.display.getCurrent();
				if (currentDisplayable != null && currentDisplayable.isShown())
				{ 
					onShown();
					wasHidden = false;
					checkVisibility = false;
				}
			}
			if (!wasHidden && !this.isShown())
			{ 
				// remember losing focus; onShown() is called once visible again
				wasHidden = true;
				checkVisibility = true;
			}
			// Each run schedules the next one. Once paused, the chain stops and run() must be
			// scheduled again to resume.
			midlet.display.callSerially(this);
		}
	}
	
	// ========== keyboard handling ==========

	public final void mapKeys()
	{
		int key = 0;
		boolean success = false;
		int gameAction;
		// Indices 0 to 4 are UP, DOWN, LEFT, RIGHT and FIRE, matching keyDown.
		for (int index = 0; index != 5; index++)
		{
			success = false;
			gameAction = index==0 ? Canvas.UP : 
				(index==1 ? Canvas.DOWN :
					(index==2 ? Canvas.LEFT : 
						(index==3 ? Canvas.RIGHT : 
							Canvas.FIRE)));
			keyCodes[index] = this.getKeyCode(gameAction);
			// MIDP digit key codes equal '0' to '9'. A game action mapped to a digit is moved to
			// another code so that the digit stays free for digitDown. Codes are searched from -1
			// to -255, then 1 to 47, then 58 to 255, and the digit is kept if none match.
			if (keyCodes[index]>'0'-1 && keyCodes[index]<'9'+1)
			{   // the key is a digit: look for another code with the same game action
				for (int tryCode = -1; tryCode != -256; tryCode--)
				{
					try
					{
						if (this.getGameAction(tryCode) == gameAction)
						{
							success = true;
							keyCodes[index] = tryCode;
							break;
						}
					}
					catch (Exception e) { } // from getGameAction()
				}
				if (!success)
				{
					for (int tryCode = 1; tryCode != '0'; tryCode++)
					{
						try
						{
							if (this.getGameAction(tryCode) == gameAction)
							{
								success = true;
								keyCodes[index] = tryCode;
								break;
							}
						}
						catch (Exception e) { } // from getGameAction()
					}
				}
				if (!success)
				{
					for (int tryCode = '9'+1; tryCode != 256; tryCode++)
					{
						try
						{
							if (this.getGameAction(tryCode) == gameAction)
							{
								success = true;
								keyCodes[index] = tryCode;
								break;
							}
						}
						catch (Exception e) { } // from getGameAction()
					}
				}
			}
		}
	}
	
	public void keyPressed(int keyCode)
	{
		int index;
		index = 0;
		while (index != 5)
		{
			// Only the first matching action is set, and a digit code also sets digitDown.
			if (keyCodes[index] == keyCode)
			{  keyDown[index] = true; break; }
			index++;
		}
		if (keyCode>'0'-1 && keyCode<'9'+1)
		{ digitDown[keyCode - '0'] = true; }
		
		// Key states are already updated when onKeyDown() runs.
		onKeyDown();
	}
	
	public void keyReleased(int keyCode)
	{
		int index;
		index = 0;
		while (index != 5)
		{
			if (keyCodes[index] == keyCode)
			{ keyDown[index] = false; break; }
			index++;
		}
		if (keyCode>'0'-1 && keyCode<'9'+1)
		{ digitDown[keyCode - '0'] = false; }
	}
	
	public static void clearKeyStates()
	{
		// keyCodes is left as mapped.
		int index = 5;
		while (index != 0)
		{ keyDown[--index] = false; }
		index = 10;
		while (index != 0)
		{ digitDown[--index] = false; }
	}
	
}
