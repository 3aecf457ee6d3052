/*
 * Runs a falling-block game on a 10-by-18 grid of 7-pixel cells, along with its title animation,
 * main menu, options, help and score-upload screens, all chosen by the inherited screen code.
 * drawInitial paints each screen's static layer and switches to the target of a finished
 * transition. drawFrame paints the moving parts: pulsing menu items, the sliding or rotating
 * piece, line-clear particles, curtains and the circular transition. update advances the falling
 * piece on timers, and onKeyDown turns key state into moves, menu changes and transitions. Almost
 * all state is static and shared between these calls. Settings, high score and an optional saved
 * game go to three record-store records, and image groups are loaded or freed as a group.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen for Stone Tris.
 *
 * Responsible for menus, the 10x18 board, falling pieces,
 * animation, score and record store persistence.
 */
public class WGameStoneTris extends GameScreen {
	/**
	 * Base-class midlet cast to the concrete type, so the game-over menu can switch the display to
	 * the name entry form.
	 */
	public static WMidletStoneTris gameMidlet;
	public static int transitionType;	//	Target screen of the pending transition
	public static int transitionSpeed;	//	Speed of the current transition animation
	public static int transitionStartTime;	//	Timestamp when the current transition started
	public static int colorFrom;	//	Color index to transition from
	public static int colorTo;	//	Color index to transition to
	public static int transitionStep;	//	Step size of the active screen transition
	public static int transitionRatio;	//	Ratio of the screen height at which the transition ends
	public static int transitionLevel;	//	Color blend step between the transition rings
	public static int transitionAngle;	//	Angle used to test when the transition circle covers the screen
	public static boolean transitionActive;	//	True while a screen transition animation is active
	public static boolean screenSwitchPending;	//	True when a finished transition should switch to its target screen
	public static boolean showHourglass;	//	True when the hourglass image is drawn while switching screens
	public static int wipeDirection;	//	Pending fullscreen wipe target
	public static int wipeLength;	//	Length of the active fullscreen wipe animation
	public static int wipeStart;	//	Timestamp when the active fullscreen wipe started
	public static int wipeColor;	//	Color index used by the fullscreen wipe animation
	public static boolean wipeActive;	//	True while a fullscreen wipe animation is active
	public static boolean wipeClearPending;	//	Set when a fullscreen wipe has finished
	public static int lastTick;	//	Time of the last soft-drop step in milliseconds
	/**
	 * update compares against this before repeating a held drop, so repeats begin only once 300 ms
	 * have passed since the last key press reset lastTick.
	 */
	public static int tickInterval = 300;	//	Delay before repeated soft-drop steps begin while holding down
	public static int tickStep = 50;	//	Time step used for repeated soft-drop processing while holding down
	// resource group handling
	public static boolean[] loadedFlags = new boolean[5];
	/**
	 * Groups that refreshResources should keep resident. loadGroup sets exactly one, so in
	 * low-memory mode only one group stays loaded.
	 */
	public static boolean[] wantedFlags = new boolean[5];
	/**
	 * Set by openMenu when at least 150000 bytes are free. When true, every group is loaded once,
	 * and applyTransition never swaps groups.
	 */
	public static boolean ramEnough;
	// screen 0 - start
	public static Image hourglassImage;
	public static Image titleImage;
	public static Image[] logoImages = new Image[6];
	// used for start
	public static int scrollStart;
	// screen 1 - menu
	public static Image menuLabelImage, menuScoreImage;
	public static Image[] menuButtonImages = new Image[5];
	public static Image[] numberImages = new Image[10];
	/**
	 * Four bytes per menu item (x, y, width, height), relative to menuX/menuY, for five items.
	 * drawFrame fills each rectangle with the item's colour and then draws the button image at the
	 * same origin.
	 */
	public static final byte[] menuRects = {86, 13, 22, 15, 56, 20, 22, 20, 31, 38, 18, 19, 18, 64, 15, 26, 36, 89, 16, 18};
	// menu
	public static int menuSelection;
	public static int menuX, menuY;
	public static RayRenderer rayRenderer;
	// options screen background
	public static Image optionsImage;
	// screen 2 - level selection
	public static boolean[] unlockFlags;	// - unlockFlags for shapes
	public static int levelIndex;	// current level
	// used for level selection
	public static int optionsX, optionsY;
	public static int subCursor;	// selected row: 0 level, 1 shapes, 2 buttons
	public static int cursorIndex;	// selected shape
	public static int buttonIndex;	// selected button
	public static Image[] levelImages = new Image[9];
	public static int unlockedCount;
	public static Image[] optionButtonImages = new Image[2];
	/**
	 * Four bytes (x, y, width, height) per level, nine levels, relative to optionsX/optionsY. The
	 * index matches levelIndex.
	 */
	public static final byte[] levelRects = {12, 37, 5, 7, 22, 31, 6, 8, 31, 26, 6, 10, 41, 21, 7, 10, 51, 18, 8, 12, 62, 15, 7, 10, 73, 11, 6, 11, 80, 11, 9, 14, 92, 13, 10, 13};
	/**
	 * Four-byte rectangles for the eleven shapes on the options screen. The index matches the
	 * shape index used by unlockFlags and shapeFill.
	 */
	public static final byte[] shapeRects = {14, 57, 6, 6, 23, 48, 6, 10, 32, 43, 2, 14, 37, 44, 6, 10, 43, 38, 10, 6, 49, 44, 10, 6, 58, 33, 6, 6, 62, 44, 10, 6, 69, 31, 10, 10, 77, 44, 7, 2, 84, 31, 6, 10};
	/**
	 * Pairs of x and y where each shape icon is drawn. Eight pairs, so shapeImageCount is 8.
	 */
	public static final byte[] shapeImagePoints = {23, 48, 37, 44, 43, 38, 49, 44, 58, 33, 64, 44, 69, 31, 84, 33};
	public static final int shapeImageCount = shapeImagePoints.length >> 1;
	/**
	 * Maps each of the eleven shapes to its icon slot in shapeImages. A value of -1 means the
	 * shape is shown only as its filled rectangle.
	 */
	public static final byte[] shapeImageIndex = {-1, 0, -1, 1, 2, 3, 4, 5, 6, -1, 7};
	/**
	 * Two button rectangles on the options screen. Button 0 returns to the menu and button 1
	 * starts a game.
	 */
	public static final byte[] optionButtonRects = {20, 71, 22, 19, 49, 61, 23, 32};
	public static Image[] shapeImages = new Image[shapeImageCount];
	// screen -3 - help
	public static Image helpFullImage;
	// screen 3 - game
	public static Image boardImage;
	// digit strip used for the score
	public static Image digitStripImage;
	/**
	 * Fourteen block images. Index 0 also tiles the curtains and menu backgrounds over the field,
	 * and each board cell stores one of these indices.
	 */
	public static Image[] blockImages = new Image[14];
	public static int bgIndex;
	public static Image backgroundImage;
	/**
	 * Off-screen 70x126 image holding the background and all settled blocks. Pieces are stamped
	 * into it, so each frame needs only one drawImage for the settled board.
	 */
	public static Image boardBuffer;
	/**
	 * Side panel origin. It holds the score strip, the next-piece preview and the pause and
	 * game-over buttons.
	 */
	public static int boardX, boardY;
	public static int panelX, panelY;
	/**
	 * Top-left pixel of the playing field, which is 70 wide and 126 high, i.e. 10 by 18 cells of 7
	 * pixels.
	 */
	public static int fieldX, fieldY;
	public static byte[] scoreDigits;
	public static byte[] boardCells;	// - board array 10x18 bytes (block image index, -1 for empty)

	/**
	 * The next piece, chosen by randomizePiece and shown in the preview. spawnPiece copies it into
	 * the current piece and then draws a new one.
	 */
	public static int pieceType;
	public static int pieceShape;
	public static int pieceRotation;

	public static int pieceColor; // copy of pieceType

	public static int shapeIndex; // copy of pieceShape, index of shapes
	/**
	 * Angle in degrees of the vector from the shape's centre to its first cell. It always equals
	 * pieceDir*90 plus the shape's entry in shapeAngleOffsets.
	 */
	public static int pieceAngle;
	/**
	 * Length of that centre-to-first-cell vector in 1/1024 pixel, since results of sinScaled with
	 * it are shifted right by 10. For the 2x2 shape, 5069/1024 is about 4.95, the diagonal from
	 * the centre to a cell centre 3.5 pixels away on each axis.
	 */
	public static int shapeRadius;
	public static int pieceCol, pieceRow;	// reference point - item 0,0 of shape matrix
	/**
	 * Pixel step from one cell to the next along a shape row in the current direction. spawnPiece,
	 * rotatePiece and drawFrame derive it from pieceDir.
	 */
	public static int pieceDx, pieceDy;
	/**
	 * Pixel jump from the end of one shape row to the start of the next. It is computed as minus
	 * the row step times the width plus the perpendicular step.
	 */
	public static int pieceOffsetX, pieceOffsetY;
	public static int pieceDir;	//	Current rotation of the piece (0..3)
	public static int pieceFracX, pieceFracY; // sub-pixel remainder while moving/rotating
	public static int pieceRemX, pieceRemY; // available sub-pixel adjustment
	// rotation/drop target states
	public static int targetDir;
	/**
	 * Pixel position of the first cell after the running rotation. It is kept on the 7-pixel grid
	 * by rotatePiece and shifted down together with pieceRow by dropPiece.
	 */
	public static int targetCol, targetRow;
	/**
	 * Start time of the 250 ms rotation animation.
	 */
	public static int dropStart;
	/**
	 * Pixel column the piece is sliding to. It equals pieceCol when no slide is running, and
	 * dropPiece and the rotate keys test that equality.
	 */
	public static int restCol;
	/** Time when the last sideways move started. */
	public static int moveStart;
	/**
	 * Time of the last automatic drop step. It is reset on spawn and resume and shifted by onLag.
	 */
	public static int fallStart;

	/** Ms before each automatic drop step. Indexed by level. */
	public static final int[] dropDelays = {3000, 2000, 1500, 1200, 1000, 800, 650, 450, 350};

	/** Score multipliers for one to four cleared lines. */
	public static final int[] lineScores = {1, 5, 15, 50};
	// particles of cleared lines
	public static int[] particleX = new int[40];
	/**
	 * Particle state for up to 40 cells, four full rows of ten. Velocities are in 1/1048576 pixel
	 * per millisecond, and each axis keeps its own time of last integration.
	 */
	public static int[] particleY = new int[40];
	public static int[] particleVelX = new int[40];
	public static int[] particleVelY = new int[40];
	public static int[] particleTimeX = new int[40];
	public static int[] particleTimeY = new int[40];
	public static byte[] particleType = new byte[40];
	public static int clearCount;	//	Number of particles still alive from cleared lines
	public static int clearStart;	//	Time of the last gravity step of the particles
	/**
	 * Four-byte rectangles relative to boardX/boardY. The pause menu shows items 0 to 2 and the
	 * game-over menu items 1 to 3.
	 */
	public static final byte[] pauseRects = {6, 38, 20, 15, 5, 59, 20, 19, 7, 82, 18, 20, 5, 36, 21, 15};
	// used when pause or gameOver
	public static int menuCursor;
	// animation used in splash screen and countDown before start
	public static int countdownIndex, countdownStep;
	/**
	 * Reference time of the curtain animations. It advances in animInterval steps, so frames that
	 * arrive late still count every step.
	 */
	public static int animStart;
	public static int animInterval = 100;	// animation speed for animStart
	/**
	 * 0 while playing, 1 in the pause menu, 2 in the game-over menu. Negative values mark curtain
	 * animations: the closing curtain adds 5, turning -4 into 1 and -3 into 2. -5 is the opening
	 * curtain after a pause.
	 */
	public static int gameState;
	// used at gameOver
	public static Image[] buttonImages = new Image[4];
	/**
	 * Digits drawn on the game-over band, separate from the small digit strip used during play.
	 */
	public static Image[] scoreDigitImages = new Image[10];
	public static Image gameOverImage, newHighScoreImage;
	/**
	 * Chooses the new-high-score label instead of the game-over label on the result band.
	 */
	public static boolean newHighScore;
	// all chains of tiles - use "true" where there is at least one tile
	public static final boolean[][] shapeFill = new boolean[][]{
		{true, true, true, true},
		{false, true, true, true, true, false},
		{true, true, true, true},
		{true, false, true, true, false, true},
		{false, true, false, true, true, true},
		{false, false, true, true, true, true},
		{false, true, true, true},
		{true, false, false, true, true, true},
		{false, true, false, true, true, true, false, true, false},
		{true, true},
		{true, true, false, true, true, true}
	};
	// dimensions of pieces,
	// regarding the inital state (before any rotation)
	public static final int[] shapeWidths  = new int[]{2, 2, 4, 2, 3, 3, 2, 3, 3, 2, 2};
	/**
	 * Shape sizes in cells for direction 0. shapeFill holds width*height entries in row order, so
	 * shape 8 is 3 by 3 with nine entries and shape 2 is one row of four.
	 */
	public static final int[] shapeHeights = new int[]{2, 3, 1, 3, 2, 2, 2, 2, 3, 1, 3};

	/** Starting angle offset for each shape to keep rotation visually stable. */
	public static final int[] shapeAngleOffsets = new int[]{-45, -27, -90, -27, -63, -63, -45, -63, -45, -90, -27};

	/** Rotation radius used by each shape during landing rotation. */
	public static final int[] shapeRadii = new int[]{ 5069,  8015, 10753,  8015,  8015,  8015,  5069,  8015, 10138,  3585,  8015 };

	/** Base score per placed piece. Indexed by shape index. */
	public static final int[] shapeScores = {0, 1, 0, 1, 1, 1, 0, 1, 3, 0, 2};
	/**
	 * Sum of the shapeScores of all enabled shapes. clearLines adds it once per cleared line, so
	 * enabling harder shapes raises the reward per line.
	 */
	public static int lineBonus;
	/**
	 * Persisted as two little-endian bytes in record 2.
	 */
	public static int highScore;
	public static int score;
	/**
	 * True when there is no score to upload. It greys out game-over item 3, and the menu cursor
	 * skips that item.
	 */
	public static boolean scoreSent;
	/**
	 * True when record 3 holds a game to resume. It enables main-menu item 0 and makes saveGame
	 * write the full game state.
	 */
	public static boolean hasSavedGame;
	// Built-in palette used by transitions and menu recoloring.
	public static final int[] colorTable = {128, 0, 0, 0, 128, 64, 255, 0, 0, 255, 255, 0, 0, 0, 160, 128, 0, 0, 128, 128, 128,
		0, 255, 0, 0, 0, 255, 255, 255, 255, 160, 160, 160, 255, 0, 0, 245, 245, 0,
		0, 240, 0, 0, 210, 230, 255, 0, 255, 255, 175, 95, 235, 0, 255, 255, 0, 0};
	// used by EventScheduler.fireDue
	public EventScheduler tickHandler = new EventScheduler() {
		public final void onEvent(int eventId) {
			// Event -13 saves the state and ends the midlet.
			if (eventId == -13) {
				onHide();
				GameScreen.midlet.notifyDestroyed();
			}
		}
	};
	// true when input is accepted
	public static boolean transitionDone;
	// score uploaded to internet
	public static String playerName;
	public static String playerNote;
	/**
	 * Fixed texts. Index 1 replaces the server reply when the upload fails.
	 */
	public static final String[] messages = new String[]{"Odes\u00edl\u00e1m score",
		"Spojen\u00ed selhalo", "Jmeno", "Vzkaz", "Pokracovat", "Zpet",
		"Zrusit", "Odeslat", "Zru\u0161eno u\u017eivatelem", "Anonym"};
	/**
	 * Text shown in the middle of screen 4. It is either the server's answer or the failure
	 * message.
	 */
	public static String serverReply = "";
	public Runnable scoreSubmitter = new Runnable() {
		public final synchronized void run() {
			try {
				// Sends the score as a GET query and reads the whole reply into serverReply one
				// byte at a time. Each byte becomes one char, so multi-byte text is not decoded.
				StreamConnection connection = (StreamConnection) Connector.open("http://www.scores.example/stscore.php?name="
					+ UrlEncoder.encode(playerName) + "&value=" + score + "&language=CZ&note=" + UrlEncoder.encode(playerNote));
				InputStream in = connection.openInputStream();
				serverReply = "";
				int b;
				while ((b = in.read()) != -1) {
					serverReply += (char) b;
				}
				in.close();
				connection.close();
				scoreSent = true;
			} catch (Exception exception) {
				// Any exception on connect or read shows the failure text and leaves scoreSent
				// false, so the upload item stays selectable.
				serverReply = messages[1];
				scoreSent = false;
			}
			// Re-enables input whatever the outcome. Screen 4 ignores keys until then, because
			// onKeyDown returns while transitionDone is false.
			transitionDone = true;
			GameScreen.needsRedraw = true;
		}
	};

	/**
	 * Values for a first run. Shapes 0 to 5 and 7 are enabled, which gives the seven counted in
	 * unlockedCount, level index 3 is selected, and there is nothing to upload.
	 */
	public final void setDefaults() {
		boardCells = new byte[180];
		scoreSent = true;
		highScore = 0;
		levelIndex = 3;
		unlockFlags = new boolean[]{true, true, true, true, true, true, false, true, false, false, false};
		unlockedCount = 7;
	}

	/**
	 * Reads the state written by saveGame. Record 1 holds the upload flag in byte 1 and the level
	 * in byte 2, and bytes 3 to 13 hold the shape flags with 0 meaning enabled. Record 2 holds the
	 * high score, and record 3 the optional game.
	 */
	public final void loadState() throws Exception {
		boardCells = new byte[180];
		byte[] byArray = GameScreen.recordStore.getRecord(1);
		scoreSent = byArray[1] == 0;
		levelIndex = byArray[2];
		unlockFlags = new boolean[11];
		int index = 3;
		unlockedCount = 0;
		int flag = 11;
		// Flags are stored from shape 10 down to shape 0, the same reverse order saveGame writes.
		// The assignment inside the if both sets the flag and counts enabled shapes.
		while (flag != 0) {
			flag--;
			if (unlockFlags[flag] = byArray[index++] == 0) {
				unlockedCount++;
			}
		}
		byArray = GameScreen.recordStore.getRecord(2);
		// Little-endian, unsigned per byte. For example, bytes 16 and 39 give 16 + 39*256 = 10000.
		highScore = (byArray[0] & 255) + ((byArray[1] & 255) << 8);
		// saveGame shrinks record 3 to one byte when there is no game, so any size above 4 means
		// the full state is present.
		if (hasSavedGame = GameScreen.recordStore.getRecordSize(3) > 4) {
			byArray = GameScreen.recordStore.getRecord(3);
			ByteArrayInputStream byArrayIn = new ByteArrayInputStream(byArray);
			DataInputStream datIn = new DataInputStream(byArrayIn);
			// Twenty-four ints followed by the 180 board bytes, in exactly the order saveGame
			// writes them. Changing one side without the other shifts every later field.
			score = datIn.readInt();
			bgIndex = datIn.readInt();
			pieceType = datIn.readInt();
			pieceShape = datIn.readInt();
			pieceRotation = datIn.readInt();
			pieceDir = datIn.readInt();
			pieceColor = datIn.readInt();
			shapeIndex = datIn.readInt();
			pieceAngle = datIn.readInt();
			shapeRadius = datIn.readInt();
			pieceCol = datIn.readInt();
			pieceRow = datIn.readInt();
			pieceDx = datIn.readInt();
			pieceDy = datIn.readInt();
			pieceOffsetX = datIn.readInt();
			pieceOffsetY = datIn.readInt();
			pieceFracX = datIn.readInt();
			pieceFracY = datIn.readInt();
			pieceRemX = datIn.readInt();
			pieceRemY = datIn.readInt();
			targetDir = datIn.readInt();
			targetCol = datIn.readInt();
			targetRow = datIn.readInt();
			restCol = datIn.readInt();
			datIn.read(boardCells, 0, boardCells.length);
			byArrayIn.close();
		}
	}

	/**
	 * Creates three one-byte records, so that records 1 to 3 exist for setRecord, and then
	 * overwrites them with the defaults.
	 */
	public final void resetState() throws Exception {
		setDefaults();
		byte[] byArray = new byte[1];
		for (int n = 3; n != 0; n--) {
			GameScreen.recordStore.addRecord(byArray, 0, 1);
		}
		saveGame();
	}

	/**
	 * Writes settings and high score every time, and either the full game state or a one-byte
	 * placeholder into record 3. Any store or stream error is swallowed, and the method simply
	 * returns.
	 */
	public static void saveGame() {
		try {
			byte[] byArray = new byte[14];
			// Byte 0 of the 14-byte record is never set and stays zero. Byte 1 is 0 when there is
			// nothing to upload, matching the test in loadState.
			byArray[1] = (byte)(scoreSent ? 0 : 1);
			byArray[2] = (byte)levelIndex;
			int index = 3;
			int flag = 11;
			while (flag != 0) {
				byArray[index++] = unlockFlags[--flag] ? (byte)0 : (byte)1;
			}
			GameScreen.recordStore.setRecord(1, byArray, 0, 14);
			// Reuses the same buffer, but only its first two bytes are written to record 2.
			byArray[0] = (byte)(highScore & 255);
			byArray[1] = (byte)(highScore >> 8);
			GameScreen.recordStore.setRecord(2, byArray, 0, 2);
			if (hasSavedGame) {
				ByteArrayOutputStream byArrayOut = new ByteArrayOutputStream();
				DataOutputStream datOut = new DataOutputStream(byArrayOut);
				datOut.writeInt(score);
				datOut.writeInt(bgIndex);
				datOut.writeInt(pieceType);
				datOut.writeInt(pieceShape);
				datOut.writeInt(pieceRotation);
				datOut.writeInt(pieceDir);
				datOut.writeInt(pieceColor);
				datOut.writeInt(shapeIndex);
				datOut.writeInt(pieceAngle);
				datOut.writeInt(shapeRadius);
				datOut.writeInt(pieceCol);
				datOut.writeInt(pieceRow);
				datOut.writeInt(pieceDx);
				datOut.writeInt(pieceDy);
				datOut.writeInt(pieceOffsetX);
				datOut.writeInt(pieceOffsetY);
				datOut.writeInt(pieceFracX);
				datOut.writeInt(pieceFracY);
				datOut.writeInt(pieceRemX);
				datOut.writeInt(pieceRemY);
				datOut.writeInt(targetDir);
				datOut.writeInt(targetCol);
				datOut.writeInt(targetRow);
				datOut.writeInt(restCol);
				datOut.write(boardCells, 0, boardCells.length);
				byte[] byArr = byArrayOut.toByteArray();
				GameScreen.recordStore.setRecord(3, byArr, 0, byArr.length);
				byArrayOut.close();
				return;
			}
			// without a saved game record 3 shrinks to one byte
			GameScreen.recordStore.setRecord(3, byArray, 0, 1);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public final void drawInitial(Graphics gx) {
		// A transition that finished in drawFrame sets screenSwitchPending. Switching here, before
		// the screen checks below, makes this same pass paint the new screen's background.
		if (screenSwitchPending) {
			if (showHourglass) {
				gx.drawImage(hourglassImage, 2, 2, 0);
			}
			applyTransition();
			screenSwitchPending = false;
		}
		if (wipeClearPending) {
			wipeClearPending = false;
		}
		// The boot screen and the title screen share the same background and centred 95x128 title
		// image.
		if (screen == -333 || screen == 0) {
			gx.setColor(65, 65, 150);
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.fillRect(0, 0, screenWidth, screenHeight);
			gx.setColor(0, 0, 255);
			gx.drawRect((screenWidth - 95 >> 1) - 1, (screenHeight - 128 >> 1) - 1, 97, 130);
			gx.drawImage(titleImage, screenWidth - 95 >> 1, screenHeight - 128 >> 1, 0);
		}
		// Boot step: the hourglass is painted first, and the screen moves to 333 with a redraw
		// requested. The slow image loading in openMenu therefore happens on the next pass, after
		// the hourglass is visible.
		if (screen == -333) {
			gx.drawImage(hourglassImage, 2, 2, 0);
			needsRedraw = true;
			screen = 333;
			return;
		}
		if (screen == 333) {
			openMenu();
			return;
		}
		if (screen == 0) {
			// Marks the start of the logo animation that drawFrame plays on the title screen.
			scrollStart = (int)elapsedTime;
			return;
		}
		if (screen == 1) {
			gx.setClip(0, 0, screenWidth, screenHeight);
			rayRenderer.setup(menuX + 86, menuY + 90, 15, 15, 246, 222, 116, 211, 185, 0);
			rayRenderer.draw(gx);
			gx.drawImage(menuLabelImage, menuX, menuY, 0);
			gx.drawImage(menuScoreImage, menuX + 68, menuY + 43, 0);
			// Digits are placed from the right edge leftwards, each shifted by its own image width
			// plus one pixel.
			byte[] digits = MathUtil.intToDigits(highScore, 1);
			int x = menuX + 98;
			int y = menuY + 54;
			for (int i = 0; i != digits.length; i++) {
				gx.drawImage(numberImages[digits[i]], x, y, Graphics.TOP | Graphics.RIGHT);
				x -= numberImages[digits[i]].getWidth() + 1;
			}
			return;
		}
		if (screen == 2) {
			gx.setClip(0, 0, screenWidth, screenHeight);
			rayRenderer.setup(optionsX + 86, optionsY + 90, 15, 15, 246, 222, 116, 211, 185, 0);
			rayRenderer.draw(gx);
			gx.drawImage(optionsImage, optionsX, optionsY, 0);
			return;
		}
		if (screen == -3) {
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.setColor(255, 255, 255);
			gx.fillRect(0, 0, screenWidth, screenHeight);
			gx.drawImage(helpFullImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (screen == -13) {
			return;
		}
		if (screen == 3) {
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.setColor(128, 128, 128);
			gx.fillRect(0, 0, screenWidth, screenHeight);
			gx.setColor(0);
			gx.fillRect(panelX - 1, panelY - 1, 129, 129);
			gx.drawImage(boardImage, boardX, boardY, 0);
			gx.drawImage(backgroundImage, panelX, panelY, 0);
			// score digits cut out of the digit strip
			int digitX = boardX + (15 - (scoreDigits.length << 1));
			int digitY = boardY + 15;
			int digit = scoreDigits.length;
			while (digit != 0) {
				digit--;
				gx.setClip(digitX, digitY, 4, 6);
				gx.drawImage(digitStripImage, digitX - (scoreDigits[digit] << 2), digitY, 0);
				digitX += 4;
			}
			gx.setClip(0, 0, screenWidth, screenHeight);
			if (gameState == 0) {
				// preview of the next piece
				int cell = 0;
				int x;
				int y;
				int stepX;
				int stepY;
				int rowX;
				int rowY;
				// Walks the next piece's cells in shapeFill order with the same four direction
				// patterns as placePiece, scaled to 7 pixels and centred in a 30-pixel slot. For
				// shape 2 in direction 0, x starts at (30 - 28) >> 1 = 1 pixel in.
				switch (pieceRotation) {
					case 0:
						x = (30 - shapeWidths[pieceShape] * 7 >> 1) + boardX;
						y = boardY + 38;
						stepX = 7;
						stepY = 0;
						rowX = -7 * shapeWidths[pieceShape];
						rowY = 7;
						break;
					case 1:
						x = (30 + shapeHeights[pieceShape] * 7 >> 1) - 7 + boardX;
						y = boardY + 38;
						stepX = 0;
						stepY = 7;
						rowX = -7;
						rowY = -7 * shapeWidths[pieceShape];
						break;
					case 2:
						x = (30 + shapeWidths[pieceShape] * 7 >> 1) - 7 + boardX;
						y = boardY + 38 + 7 * shapeHeights[pieceShape] - 7;
						stepX = -7;
						stepY = 0;
						rowX = shapeWidths[pieceShape] * 7;
						rowY = -7;
						break;
					default:
						x = (30 - shapeHeights[pieceShape] * 7 >> 1) + boardX;
						y = boardY + 38 + 7 * shapeWidths[pieceShape] - 7;
						stepX = 0;
						stepY = -7;
						rowX = 7;
						rowY = 7 * shapeWidths[pieceShape];
						break;
				}
				for (int row = shapeHeights[pieceShape]; row != 0; row--) {
					for (int col = shapeWidths[pieceShape]; col != 0; col--) {
						if (shapeFill[pieceShape][cell++]) {
							gx.drawImage(blockImages[pieceType], x, y, 0);
						}
						x += stepX;
						y += stepY;
					}
					x += rowX;
					y += rowY;
				}
			}
			// Keeps redraws requested while line-clear particles are still flying during play.
			if (clearCount != 0 && gameState == 0) {
				needsRedraw = true;
			}
			if (gameState > 0) {
				// Any menu state covers the whole 70x126 field with block 0 tiles.
				MathUtil.tileImage(gx, blockImages[0], fieldX, fieldY, 70, 126);
			}
			// Game over adds a band across the panel's middle with the result label and the final
			// score, right-aligned 4 pixels from the band's end.
			if (gameState == 2) {
				gx.setClip(0, 0, screenWidth, screenHeight);
				gx.setColor(128, 0, 128);
				int centerY = panelY + 63;
				gx.fillRect(panelX, centerY - 8, 97, 16);
				gx.drawImage(newHighScore ? newHighScoreImage : gameOverImage, panelX + 2, centerY, Graphics.VCENTER | Graphics.LEFT);
				int x = panelX + 97 - 4;
				for (int i = 0; i != scoreDigits.length; i++) {
					gx.drawImage(scoreDigitImages[scoreDigits[i]], x, centerY, Graphics.VCENTER | Graphics.RIGHT);
					x -= scoreDigitImages[scoreDigits[i]].getWidth() + 2;
				}
			}
			return;
		}
		// Upload status screen: the reply or failure text sits in the middle, under two fixed
		// lines at the top.
		if (screen == 4) {
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.setColor(150, 100, 0);
			gx.fillRect(0, 0, screenWidth, screenHeight);
			gx.setColor(255, 255, 255);
			gx.drawString(serverReply, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			gx.setColor(255, 128, 255);
			gx.drawString("TOPLIST najdete na", screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
			gx.drawString("www.scores.example", screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Adds n ms to the transition, wipe and fall start times, so intervals measured from them
	 * leave out the reported lag.
	 */
	public final void onLag(int n) {
		transitionStartTime += n;
		wipeStart += n;
		fallStart += n;
	}

	public final void drawFrame(Graphics gx) {
		if (screen == 0) {
			gx.setColor(65, 65, 150);
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.fillRect(0, 0, screenWidth, screenHeight);
			gx.setColor(0, 0, 255);
			gx.drawRect((screenWidth - 95 >> 1) - 1, (screenHeight - 128 >> 1) - 1, 97, 130);
			gx.drawImage(titleImage, screenWidth - 95 >> 1, screenHeight - 128 >> 1, 0);
			// Six logo images enter one after another, each 300 ms after the previous one. Each
			// moves on a sine curve with a 1300 ms period, and its amplitude shrinks from 78/128
			// of the screen height by 1/128 every 30 ms, never below 3. The loop stops at the
			// first image whose delayed time is not positive.
			int elapsed = (int)elapsedTime - scrollStart;
			int x = screenWidth - 116 >> 1;
			for (int i = 0; i != 6; i++) {
				int scale = 78 - elapsed / 30;
				int radius = screenHeight * scale >> 7;
				int angle = 360 * (elapsed % 1300) / 1300 + 270;
				if (radius < 3) {
					radius = 3;
				}
				int y = (screenHeight >> 1) + MathUtil.sinScaled(radius, angle);
				gx.drawImage(logoImages[i], x, y, Graphics.VCENTER | Graphics.LEFT);
				x += logoImages[i].getWidth() + 1;
				elapsed -= 300;
				if (elapsed <= 0) {
					break;
				}
			}
		} else if (screen == 1) {
			int pulse;
			// Triangle wave between 0 and 600 over 1200 ms, used as the weight between two palette
			// colours. At 900 ms it folds back to 300, an even mix.
			if ((pulse = (int)elapsedTime % 1200) > 600) {
				pulse = 1200 - pulse;
			}
			int pulseRest = 600 - pulse;
			int item = 5;
			while (item != 0) {
				item--;
				int red;
				int green;
				int blue;
				if (menuSelection == item) {
					// The selected item pulses between palette entries 2 and 3. Other enabled
					// items pulse between entries 4 and 5 in opposite phase.
					red = (colorTable[6] * pulseRest + colorTable[9] * pulse) / 600;
					green = (colorTable[7] * pulseRest + colorTable[10] * pulse) / 600;
					blue = (colorTable[8] * pulseRest + colorTable[11] * pulse) / 600;
				} else if (item == 0 && !hasSavedGame) {
					red = colorTable[18];
					green = colorTable[19];
					blue = colorTable[20];
				} else if (item == 2) {
					red = colorTable[18];
					green = colorTable[19];
					blue = colorTable[20];
				} else {
					red = (colorTable[12] * pulse + colorTable[15] * pulseRest) / 600;
					green = (colorTable[13] * pulse + colorTable[16] * pulseRest) / 600;
					blue = (colorTable[14] * pulse + colorTable[17] * pulseRest) / 600;
				}
				gx.setColor(red, green, blue);
				gx.fillRect(menuX + menuRects[item << 2], menuY + menuRects[(item << 2) + 1], menuRects[(item << 2) + 2], menuRects[(item << 2) + 3]);
				gx.drawImage(menuButtonImages[item], menuX + menuRects[item << 2], menuY + menuRects[(item << 2) + 1], 0);
			}
		} else if (screen == 2) {
			int pulse;
			if ((pulse = (int)elapsedTime % 1200) > 600) {
				pulse = 1200 - pulse;
			}
			int pulseRest = 600 - pulse;
			int level = 9;
			while (level != 0) {
				level--;
				// The current level pulses only while the level row has focus. Otherwise it keeps
				// palette entry 7, and the other levels go black.
				if (levelIndex == level) {
					if (subCursor == 0) {
						gx.setColor((colorTable[6] * pulseRest + colorTable[9] * pulse) / 600, (colorTable[7] * pulseRest + colorTable[10] * pulse) / 600,
							(colorTable[8] * pulseRest + colorTable[11] * pulse) / 600);
					} else {
						gx.setColor(colorTable[21], colorTable[22], colorTable[23]);
					}
				} else if (subCursor == 0) {
					gx.setColor((colorTable[12] * pulse + colorTable[15] * pulseRest) / 600, (colorTable[13] * pulse + colorTable[16] * pulseRest) / 600,
						(colorTable[14] * pulse + colorTable[17] * pulseRest) / 600);
				} else {
					gx.setColor(0);
				}
				gx.fillRect(optionsX + levelRects[level << 2], optionsY + levelRects[(level << 2) + 1], levelRects[(level << 2) + 2], levelRects[(level << 2) + 3]);
				gx.drawImage(levelImages[level], optionsX + levelRects[level << 2], optionsY + levelRects[(level << 2) + 1], 0);
			}
			int shape = 11;
			while (shape != 0) {
				shape--;
				// The focused shape pulses. Other shapes are filled with palette entry 8 if
				// enabled and black if disabled, and the icon is drawn over the fill.
				if (cursorIndex == shape && subCursor == 1) {
					gx.setColor((colorTable[6] * pulseRest + colorTable[9] * pulse) / 600, (colorTable[7] * pulseRest + colorTable[10] * pulse) / 600,
						(colorTable[8] * pulseRest + colorTable[11] * pulse) / 600);
					gx.fillRect(optionsX + shapeRects[shape << 2], optionsY + shapeRects[(shape << 2) + 1], shapeRects[(shape << 2) + 2], shapeRects[(shape << 2) + 3]);
					byte image;
					if ((image = shapeImageIndex[shape]) != -1) {
						gx.drawImage(shapeImages[image], optionsX + shapeImagePoints[image << 1], optionsY + shapeImagePoints[(image << 1) + 1], 0);
					}
				} else {
					if (unlockFlags[shape]) {
						gx.setColor(colorTable[24], colorTable[25], colorTable[26]);
					} else {
						gx.setColor(0);
					}
					gx.fillRect(optionsX + shapeRects[shape << 2], optionsY + shapeRects[(shape << 2) + 1], shapeRects[(shape << 2) + 2], shapeRects[(shape << 2) + 3]);
				}
				byte image;
				if ((image = shapeImageIndex[shape]) != -1) {
					gx.drawImage(shapeImages[image], optionsX + shapeImagePoints[image << 1], optionsY + shapeImagePoints[(image << 1) + 1], 0);
				}
			}
			int button = 2;
			while (button != 0) {
				button--;
				if (buttonIndex == button && subCursor == 2) {
					gx.setColor((colorTable[6] * pulseRest + colorTable[9] * pulse) / 600, (colorTable[7] * pulseRest + colorTable[10] * pulse) / 600,
						(colorTable[8] * pulseRest + colorTable[11] * pulse) / 600);
				} else if (button == 1 && unlockedCount < 3) {
					gx.setColor(colorTable[18], colorTable[19], colorTable[20]);
				} else if (subCursor == 2) {
					gx.setColor((colorTable[12] * pulse + colorTable[15] * pulseRest) / 600, (colorTable[13] * pulse + colorTable[16] * pulseRest) / 600,
						(colorTable[14] * pulse + colorTable[17] * pulseRest) / 600);
				} else {
					gx.setColor(0);
				}
				gx.fillRect(optionsX + optionButtonRects[button << 2], optionsY + optionButtonRects[(button << 2) + 1], optionButtonRects[(button << 2) + 2], optionButtonRects[(button << 2) + 3]);
				gx.drawImage(optionButtonImages[button], optionsX + optionButtonRects[button << 2], optionsY + optionButtonRects[(button << 2) + 1], 0);
			}
		} else if (screen == 3) {
			// Negative curtain states are below 1, so the piece stays drawn underneath the
			// curtains.
			if (gameState < 1) {
				gx.setClip(0, 0, screenWidth, screenHeight);
				gx.drawImage(boardBuffer, fieldX, fieldY, 0);
				int cell = 0;
				int stepX;
				int stepY;
				int rowX;
				int rowY;
				int x;
				int y;
				// With no rotation running, the piece either rests or slides sideways toward
				// restCol.
				if (targetDir == pieceDir) {
					stepX = pieceDx;
					stepY = pieceDy;
					rowX = pieceOffsetX;
					rowY = pieceOffsetY;
					// slide sideways towards restCol
					int col;
					if (restCol == pieceCol) {
						col = pieceCol;
					} else {
						int moved;
						// The slide is linear over 200 ms and commits pieceCol when done. Going
						// from 21 to 28 with 100 ms elapsed gives (21*100 + 28*100)/200 = 24.
						if ((moved = (int)elapsedTime - moveStart) >= 200) {
							pieceCol = restCol;
							moved = 200;
						}
						col = (pieceCol * (200 - moved) + restCol * moved) / 200;
					}
					// Blocks are drawn centred on their anchor, so the 3-pixel offset moves the
					// anchor to the middle of a 7-pixel cell.
					x = col + (fieldX + 3);
					y = fieldY + pieceRow + 3;
				} else {
					// rotate around the shape center towards targetDir
					int turned;
					// Rotation animation: over 250 ms the first cell is rebuilt from the shape
					// centre, turned by a fraction of 90 degrees. The base point also moves
					// through the sub-pixel correction from pieceFracX/Y to pieceRemX/Y.
					if ((turned = (int)elapsedTime - dropStart) >= 250) {
						turned = 250;
					}
					int baseX = pieceCol + -(pieceRemX - pieceFracX) * turned / 250 + fieldX + 3;
					int baseY = pieceRow + -(pieceRemY - pieceFracY) * turned / 250 + fieldY + 3;
					int centerX;
					int centerY;
					// Locates the shape centre from the first cell. How far it lies, and in which
					// directions, depends on the current direction, because width and height swap
					// in directions 1 and 3.
					switch (pieceDir) {
						case 0:
							centerX = baseX + ((shapeWidths[shapeIndex] - 1) * 7 >> 1);
							centerY = baseY + ((shapeHeights[shapeIndex] - 1) * 7 >> 1);
							break;
						case 1:
							centerX = baseX - ((shapeHeights[shapeIndex] - 1) * 7 >> 1);
							centerY = baseY + ((shapeWidths[shapeIndex] - 1) * 7 >> 1);
							break;
						case 2:
							centerX = baseX - ((shapeWidths[shapeIndex] - 1) * 7 >> 1);
							centerY = baseY - ((shapeHeights[shapeIndex] - 1) * 7 >> 1);
							break;
						default:
							centerX = baseX + ((shapeHeights[shapeIndex] - 1) * 7 >> 1);
							centerY = baseY - ((shapeWidths[shapeIndex] - 1) * 7 >> 1);
							break;
					}
					int turn = 0;
					// The sign of the turn. The two wrap cases between 0 and 3 have to be checked
					// explicitly, because plus or minus one alone would miss them.
					if (pieceDir == 0 && targetDir == 3) {
						turn = -90;
					}
					if (pieceDir == 3 && targetDir == 0) {
						turn = 90;
					}
					if (pieceDir + 1 == targetDir) {
						turn = 90;
					}
					if (pieceDir - 1 == targetDir) {
						turn = -90;
					}
					int angle = turn * turned / 250;
					x = centerX + (MathUtil.sinScaled(shapeRadius, angle + pieceAngle) >> 10);
					y = centerY + (MathUtil.sinScaled(shapeRadius, -90 + angle + pieceAngle) >> 10);
					stepX = MathUtil.sinScaled(7, (pieceDir + 1) * 90 + angle);
					stepY = MathUtil.sinScaled(7, pieceDir * 90 + angle);
					rowX = -stepY - stepX * shapeWidths[shapeIndex];
					rowY = stepX - stepY * shapeWidths[shapeIndex];
					// End of the turn: commits the target, using the same steps rotatePiece runs
					// to cut short a rotation in progress.
					if (turned == 250) {
						pieceDir = targetDir;
						pieceCol = targetCol;
						pieceRow = targetRow;
						restCol = pieceCol;
						pieceFracX = pieceRemX;
						pieceFracY = pieceRemY;
						pieceAngle = pieceDir * 90 + shapeAngleOffsets[shapeIndex];
						pieceDx = MathUtil.sinScaled(7, (pieceDir + 1) * 90);
						pieceDy = MathUtil.sinScaled(7, pieceDir * 90);
						pieceOffsetX = -pieceDy - pieceDx * shapeWidths[shapeIndex];
						pieceOffsetY = pieceDx - pieceDy * shapeWidths[shapeIndex];
					}
				}
				// The clip keeps cells with negative rows, which occur right after a spawn, from
				// drawing above the field.
				gx.setClip(fieldX, fieldY, 70, 126);
				for (int row = shapeHeights[shapeIndex]; row != 0; row--) {
					for (int col = shapeWidths[shapeIndex]; col != 0; col--) {
						if (shapeFill[shapeIndex][cell++]) {
							gx.drawImage(blockImages[pieceColor], x, y, Graphics.HCENTER | Graphics.VCENTER);
						}
						x += stepX;
						y += stepY;
					}
					x += rowX;
					y += rowY;
				}
			}
			if (gameState > 0) {
				gx.setClip(0, 0, screenWidth, screenHeight);
				int pulse;
				if ((pulse = (int)elapsedTime % 1200) > 600) {
					pulse = 1200 - pulse;
				}
				int pulseRest = 600 - pulse;
				int last;
				int first;
				// The pause menu shows items 0 to 2 and the game-over menu items 1 to 3. The loop
				// counts down from last to first, exclusive.
				if (gameState == 1) {
					last = 3;
					first = 0;
				} else {
					last = 4;
					first = 1;
				}
				int item = last;
				while (item != first) {
					item--;
					int red;
					int green;
					int blue;
					if (menuCursor == item) {
						red = (colorTable[6] * pulseRest + colorTable[9] * pulse) / 600;
						green = (colorTable[7] * pulseRest + colorTable[10] * pulse) / 600;
						blue = (colorTable[8] * pulseRest + colorTable[11] * pulse) / 600;
					} else if (item == 3 && scoreSent) {
						red = colorTable[18];
						green = colorTable[19];
						blue = colorTable[20];
					} else {
						red = (colorTable[12] * pulse + colorTable[15] * pulseRest) / 600;
						green = (colorTable[13] * pulse + colorTable[16] * pulseRest) / 600;
						blue = (colorTable[14] * pulse + colorTable[17] * pulseRest) / 600;
					}
					gx.setColor(red, green, blue);
					gx.fillRect(boardX + pauseRects[item << 2], boardY + pauseRects[(item << 2) + 1], pauseRects[(item << 2) + 2], pauseRects[(item << 2) + 3]);
					gx.drawImage(buttonImages[item], boardX + pauseRects[item << 2], boardY + pauseRects[(item << 2) + 1], 0);
				}
			}
			if (clearCount != 0) {
				gx.setClip(0, 0, screenWidth, screenHeight);
				// gravity is applied in 64 ms steps
				int steps;
				// Gravity is applied in whole 64 ms steps, each adding 10<<10 to every vertical
				// velocity. clearStart advances by whole steps only, keeping the remainder. After
				// 200 ms: 3 steps, clearStart moves 192 ms, and the velocity grows by 30720.
				if ((steps = (int)elapsedTime - clearStart >> 6) != 0) {
					clearStart += steps << 6;
					if (gameState == 0) {
						needsRedraw = true;
						int p = clearCount;
						while (p != 0) {
							p--;
							particleVelY[p] += steps * 10 << 10;
						}
					}
				}
				if (gameState == 0) {
					int p = clearCount;
					while (p != 0) {
						p--;
						// Positions move only when the distance travelled since the axis's last
						// update reaches a whole pixel, and only then is that axis's time reset.
						// At the top speed of 65536 that is one pixel every 16 ms.
						int moveX = ((int)elapsedTime - particleTimeX[p]) * particleVelX[p] >> 20;
						int moveY = ((int)elapsedTime - particleTimeY[p]) * particleVelY[p] >> 20;
						if (moveX != 0) {
							particleX[p] += moveX;
							particleTimeX[p] = (int)elapsedTime;
						}
						if (moveY != 0) {
							particleY[p] += moveY;
							particleTimeY[p] = (int)elapsedTime;
						}
						gx.drawImage(blockImages[particleType[p]], particleX[p], particleY[p], 0);
						if (particleX[p] > -7 && particleX[p] < screenWidth && particleY[p] > -7 && particleY[p] < screenHeight) {
							continue;
						}
						// particle left the screen
						for (int k = p + 1; k != clearCount; k++) {
							particleType[k - 1] = particleType[k];
							particleX[k - 1] = particleX[k];
							particleY[k - 1] = particleY[k];
							particleVelX[k - 1] = particleVelX[k];
							particleVelY[k - 1] = particleVelY[k];
							particleTimeX[k - 1] = particleTimeX[k];
							particleTimeY[k - 1] = particleTimeY[k];
						}
						clearCount--;
					}
				}
			}
			if (gameState < 1) {
				// Closing curtain: countdownStep goes from 0 to 5 in 100 ms steps. The tile band
				// is 14*step pixels wide, centred on the field, so at step 5 it covers all 70
				// pixels, and the state moves to its menu.
				if (countdownStep >= 0) {
					closing: {
						if (countdownStep < 5) {
							int passed = (int)elapsedTime - animStart;
							do {
								if (passed < animInterval) {
									break closing;
								}
								animStart += animInterval;
								passed -= animInterval;
								countdownStep++;
							} while (countdownStep < 5);
							gameState += 5;
							needsRedraw = true;
						}
					}
					MathUtil.tileImage(gx, blockImages[0], fieldX + 35 - 7 * countdownStep, fieldY, 7 * countdownStep << 1, 126);
				}
				// Opening curtain: countdownIndex goes from 0 to 9 in 100 ms steps while bands of
				// 7*(9 - index) pixels shrink from top and bottom. At index 0 the two 63-pixel
				// bands cover the 126-pixel field.
				opening: {
					if (countdownIndex >= 0) {
						int passed = (int)elapsedTime - animStart;
						if (countdownIndex < 9) {
							do {
								if (passed < animInterval) {
									break opening;
								}
								animStart += animInterval;
								passed -= animInterval;
								countdownIndex++;
							} while (countdownIndex < 9);
							// When the curtain has opened, the fall, rotation, slide and particle
							// timers restart from now, so time spent in the pause menu does not
							// make the piece jump.
							gameState = 0;
							needsRedraw = true;
							fallStart = (int)elapsedTime;
							dropStart = (int)elapsedTime;
							moveStart = (int)elapsedTime;
							countdownIndex = -1;
							int p = clearCount;
							while (p != 0) {
								p--;
								particleTimeX[p] = (int)elapsedTime;
								particleTimeY[p] = (int)elapsedTime;
							}
						}
					}
				}
				if (countdownIndex >= 0) {
					MathUtil.tileImage(gx, blockImages[0], fieldX, fieldY, 70, 7 * (9 - countdownIndex));
					MathUtil.tileImage(gx, blockImages[0], fieldX, fieldY + 126 - 7 * (9 - countdownIndex), 70, 7 * (9 - countdownIndex));
				}
			}
		}
		if (transitionActive) {
			int elapsed = (int)elapsedTime - transitionStartTime;
			// The outer circle grows at speed/2^20 pixels per ms. With speed set to the larger
			// screen side times 1024, it reaches that side's length in about 1024 ms.
			int radius = elapsed * transitionSpeed >> 20;
			int rings = radius / transitionStep;
			gx.setColor(colorTable[colorFrom * 3], colorTable[colorFrom * 3 + 1], colorTable[colorFrom * 3 + 2]);
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.fillArc((screenWidth >> 1) - radius, (screenHeight >> 1) - radius, radius << 1, radius << 1, 0, 360);
			int ringRadius = transitionStep * rings;
			int blend = transitionLevel;
			// Rings spaced transitionStep pixels apart are drawn from the outside inward. Each
			// ring blends transitionLevel/128 further toward colorTo, capped at the full target
			// colour, so the centre shows colorTo.
			for (int ring = rings; ring != 0; ring--) {
				int keep = 128 - blend;
				gx.setColor(colorTable[colorFrom * 3] * keep + colorTable[colorTo * 3] * blend >> 7,
					colorTable[colorFrom * 3 + 1] * keep + colorTable[colorTo * 3 + 1] * blend >> 7, colorTable[colorFrom * 3 + 2] * keep + colorTable[colorTo * 3 + 2] * blend >> 7);
				gx.fillArc((screenWidth >> 1) - ringRadius, (screenHeight >> 1) - ringRadius, ringRadius << 1, ringRadius << 1, 0, 360);
				if ((blend += transitionLevel) > 128) {
					blend = 128;
				}
				ringRadius -= transitionStep;
			}
			// The transition ends when the radius projected through transitionAngle passes
			// screenHeight*transitionRatio/256. It then flags the screen switch for drawInitial
			// and re-enables input.
			if (screenHeight * transitionRatio >> 8 < MathUtil.sinScaled(elapsed * transitionSpeed >> 20, transitionAngle)) {
				if (showHourglass) {
					gx.drawImage(hourglassImage, 2, 2, 0);
				}
				screenSwitchPending = true;
				needsRedraw = true;
				transitionActive = false;
				transitionDone = true;
			}
		}
		if (wipeActive) {
			int elapsed = (int)elapsedTime - wipeStart;
			// Wipe: four rectangles in the wipe colour frame a clear centre that grows in
			// proportion to elapsed/wipeLength, and the wipe ends once that centre is wider than
			// the screen.
			int width = screenWidth * elapsed / wipeLength;
			int height = screenHeight * elapsed / wipeLength;
			gx.setColor(colorTable[wipeColor * 3], colorTable[wipeColor * 3 + 1], colorTable[wipeColor * 3 + 2]);
			gx.setClip(0, 0, screenWidth, screenHeight);
			gx.fillRect(0, 0, screenWidth - width >> 1, screenHeight);
			gx.fillRect(screenWidth + width >> 1, 0, screenWidth - width + 2 >> 1, screenHeight);
			gx.fillRect(screenWidth - width >> 1, 0, width, screenHeight - height >> 1);
			gx.fillRect(screenWidth - width >> 1, screenHeight + height >> 1, width, 2 + screenHeight - height >> 1);
			if (width > screenWidth) {
				if (wipeDirection != -1) {
					wipeClearPending = true;
				}
				wipeActive = false;
				transitionDone = true;
			}
			needsRedraw = true;
		}
	}

	/**
	 * Starts the circular transition and blocks input until it completes. Callers pass the larger
	 * screen side shifted left by 10 as speed, so a 320-pixel side covers 320 pixels in about 1024
	 * ms.
	 */
	public static void startTransition(int type, int speed, int fromColor, int toColor, int step, int level, int ratio) {
		GameScreen.clearBeforeDraw = false;
		transitionType = type;
		transitionSpeed = speed;
		transitionStartTime = (int)elapsedTime;
		colorFrom = fromColor;
		colorTo = toColor;
		transitionStep = step;
		transitionLevel = level;
		transitionRatio = ratio;
		transitionActive = true;
		transitionDone = false;
	}

	/**
	 * Switches to the screen for the finished transition. Type -1 frees the title image and loads
	 * the menu group when memory is short, then falls through to type 1, which shows the menu and
	 * saves. Types 3 and 4 load the game group first, then start or resume a game.
	 */
	public final void applyTransition() {
		switch (transitionType) {
			case -3:
				screen = -3;
				return;
			case -1:
				titleImage = null;
				if (!ramEnough) {
					loadGroup(1);
				}
			case 1:
				screen = 1;
				saveGame();
				return;
			case 0:
				openOptions();
				return;
			case 3:
				if (!ramEnough) {
					loadGroup(2);
				}
				startGame();
				return;
			case 4:
				if (!ramEnough) {
					loadGroup(2);
				}
				resumeGame();
				break;
			default:
				break;
		}
	}

	/**
	 * Scans rows from the bottom. Each full row becomes ten particles, the cells above it move
	 * down, and the top row is cleared. Resetting index to rowEnd rescans the same row, which now
	 * holds the row that moved in. The scan gives up one top row per clear, but those rows are the
	 * ones just emptied.
	 */
	public final void clearLines() {
		int index = boardCells.length;
		int particles = 0;
		for (int row = 18; row != 0; row--) {
			int full = 1;
			for (int col = 10; col != 0; col--) {
				if (boardCells[--index] == -1) {
					full = 0;
				}
			}
			if (full != 0) {
				int x = fieldX;
				// After the inner scan, index is at the row's first cell, so index/10 is its row
				// number.
				int y = fieldY + index / 10 * 7;
				for (int col = 10; col != 0; col--) {
					particleX[particles] = x;
					x += 7;
					particleY[particles] = y;
					particleType[particles] = boardCells[index];
					// Horizontal speed is random between 2048 and 65536 with a random sign.
					// Vertical speed is negative, so the particles first fly upward before gravity
					// pulls them down.
					particleVelX[particles] = MathUtil.randomInRange(2048, 65536);
					if (MathUtil.randomInRange(0, 1) == 0) {
						particleVelX[particles] = -particleVelX[particles];
					}
					particleVelY[particles] = -MathUtil.randomInRange(8192, 262144);
					particleTimeY[particles] = (int)elapsedTime;
					particleTimeX[particles] = (int)elapsedTime;
					particles++;
					index++;
				}
				// move everything above the full row down by one row
				int rowEnd = index;
				int source = index - 10;
				while (source != 0) {
					index--;
					boardCells[index] = boardCells[--source];
				}
				int cell = 10;
				while (cell != 0) {
					cell--;
					boardCells[cell] = -1;
				}
				index = rowEnd;
			}
		}
		if (particles != 0) {
			// After any clear, the whole buffer is rebuilt from the background and the shifted
			// cells, because rows moved.
			drawBoardBackground();
			Graphics g = boardBuffer.getGraphics();
			g.setClip(0, 0, 70, 126);
			int y = 0;
			int cell = 0;
			for (int row = 18; row != 0; row--) {
				int x = 0;
				for (int col = 10; col != 0; col--) {
					if (boardCells[cell] != -1) {
						g.drawImage(blockImages[boardCells[cell]], x, y, 0);
					}
					x += 7;
					cell++;
				}
				y += 7;
			}
			// Particles/10 is the number of lines. At level index 3, two lines give 4*5 = 20
			// points plus twice lineBonus.
			score += (levelIndex + 1) * lineScores[particles / 10 - 1];
			score += lineBonus * (particles / 10);
			scoreDigits = MathUtil.intToDigits(score, 1);
			needsRedraw = true;
			clearCount = particles;
			clearStart = (int)elapsedTime;
		}
	}

	/**
	 * One step down. If the piece is blocked, a running slide is first snapped to restCol and
	 * tested again. Only when it is still blocked is the piece stamped into the board, lines
	 * cleared, the shape's score added and the next piece spawned.
	 */
	public final void dropPiece() {
		if (!canPlace(pieceCol / 7, pieceRow / 7 + 1, pieceDir, shapeIndex)) {
			if (restCol == pieceCol) {
				placePiece(pieceCol / 7, pieceRow / 7, pieceDir, shapeIndex, (byte)pieceColor);
				clearLines();
				score += shapeScores[shapeIndex];
				scoreDigits = MathUtil.intToDigits(score, 1);
				spawnPiece();
				return;
			}
			pieceCol = restCol;
			if (!canPlace(pieceCol / 7, pieceRow / 7 + 1, pieceDir, shapeIndex)) {
				placePiece(pieceCol / 7, pieceRow / 7, pieceDir, shapeIndex, (byte)pieceColor);
				clearLines();
				score += shapeScores[shapeIndex];
				scoreDigits = MathUtil.intToDigits(score, 1);
				spawnPiece();
				return;
			}
		} else {
			// The rotation target moves down together with the piece. A slide or rotation whose
			// destination is blocked at the new row is cancelled.
			targetRow += 7;
			pieceRow += 7;
			if (!canPlace(restCol / 7, pieceRow / 7, pieceDir, shapeIndex)) {
				restCol = pieceCol;
			}
			if (!canPlace(targetCol / 7, targetRow / 7, targetDir, shapeIndex)) {
				targetDir = pieceDir;
			}
		}
	}

	/**
	 * Starts a 90-degree turn toward dir. A turn still running is committed first. The first
	 * cell's new position is the shape centre plus the centre-to-cell vector turned by 90 degrees,
	 * with the previous rounding error from pieceFracX/Y added back.
	 */
	public final void rotatePiece(int dir) {
		int newDir;
		if (dir == pieceDir) {
			newDir = pieceDir;
		} else {
			if (targetDir != pieceDir) {
				// finish the running rotation first
				pieceDir = targetDir;
				pieceCol = targetCol;
				pieceRow = targetRow;
				restCol = pieceCol;
				pieceFracX = pieceRemX;
				pieceFracY = pieceRemY;
				pieceAngle = pieceDir * 90 + shapeAngleOffsets[shapeIndex];
				pieceDx = MathUtil.sinScaled(7, (pieceDir + 1) * 90);
				pieceDy = MathUtil.sinScaled(7, pieceDir * 90);
				pieceOffsetX = -pieceDy - pieceDx * shapeWidths[shapeIndex];
				pieceOffsetY = pieceDx - pieceDy * shapeWidths[shapeIndex];
			}
			int along = MathUtil.sinScaled(shapeRadius, pieceAngle);
			int across = MathUtil.sinScaled(shapeRadius, pieceAngle + 90);
			int offset;
			// The first branch handles dir one step below pieceDir, including 0 to 3. The second
			// handles one step above, including 3 to 0.
			if (pieceDir + 1 != dir && pieceDir - dir != 3) {
				targetCol = pieceCol + (-along - across >> 10) + pieceFracX;
				offset = across - along;
			} else {
				targetCol = pieceCol + (-along + across >> 10) + pieceFracX;
				offset = across + along;
			}
			targetRow = pieceRow + (offset >> 10) + pieceFracY;
			// The position snaps down to the 7-pixel grid, but a remainder of 1 counts as exact
			// and 6 rounds up. So 22 becomes 21 with no remainder, 27 becomes 28, and 24 becomes
			// 21 with 3 kept for the animation.
			pieceRemX = targetCol % 7;
			pieceRemY = targetRow % 7;
			if (pieceRemX == 1) {
				pieceRemX = 0;
			}
			if (pieceRemY == 1) {
				pieceRemY = 0;
			}
			if (pieceRemX == 6) {
				pieceRemX = 0;
				targetCol++;
			}
			if (pieceRemY == 6) {
				pieceRemY = 0;
				targetRow++;
			}
			targetCol = targetCol / 7 * 7;
			targetRow = targetRow / 7 * 7;
			dropStart = (int)elapsedTime;
			// A blocked target returns without setting targetDir, so no turn happens.
			if (!canPlace(targetCol / 7, targetRow / 7, dir, shapeIndex)) {
				return;
			}
			newDir = dir;
		}
		targetDir = newDir;
	}

	public final void update() {
		// Scheduled events fire first, then piece timing runs, but only during play.
		tickHandler.fireDue(elapsedTime);
		if (screen == 3 && gameState == 0) {
			int late;
			// Holding down drops one row once the hold passes tickInterval. lastTick then advances
			// in 50 ms steps past the due time. A press at 0 drops at 320, lastTick becomes 50,
			// and the next drop comes after 350, so repeats run about every 50 ms.
			if ((GameScreen.digitDown[8] || GameScreen.keyDown[1]) && (late = (int)elapsedTime - lastTick - tickInterval) > 0) {
				for (; late > 0; late -= tickStep) {
					lastTick += tickStep;
				}
				fallStart = (int)elapsedTime;
				dropPiece();
			}
			// Adding the delay, instead of setting now, keeps the drop rhythm steady. Steps missed
			// after a long pause are caught up one per update. At level index 3 the delay is 1200
			// ms.
			if ((int)elapsedTime - fallStart >= dropDelays[levelIndex]) {
				fallStart += dropDelays[levelIndex];
				dropPiece();
			}
		}
	}

	public final void onKeyDown() {
		if (!transitionDone) {
			return;
		}
		// Any accepted press restarts the hold-to-drop delay.
		lastTick = (int)elapsedTime;
		if (screen == 0) {
			startTransition(-1, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 0, 16, 7, 16, 180);
			return;
		}
		if (screen == 1) {
			// Moving up skips item 2, and item 0 when no game is saved, so the cursor never rests
			// on a greyed item.
			if (GameScreen.digitDown[2] || GameScreen.keyDown[0] || GameScreen.digitDown[6] || GameScreen.keyDown[3]) {
				if (menuSelection > 0) {
					menuSelection--;
				}
				if (menuSelection == 0 && !hasSavedGame) {
					menuSelection = 1;
				}
				// item 2 cannot be selected
				if (menuSelection == 2) {
					menuSelection = 1;
				}
				return;
			}
			if (GameScreen.digitDown[8] || GameScreen.keyDown[1] || GameScreen.digitDown[4] || GameScreen.keyDown[2]) {
				if (menuSelection < 4) {
					menuSelection++;
				}
				if (menuSelection == 2) {
					menuSelection = 3;
				}
				return;
			}
			if (GameScreen.digitDown[5] || GameScreen.keyDown[4]) {
				// Item 0 resumes the game, 1 opens options and 3 opens help, each through a
				// transition. Item 4 saves and exits.
				switch (menuSelection) {
					case 0:
						startTransition(4, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 3, 2, 7, 16, 180);
						return;
					case 1:
						startTransition(0, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 2, 3, 7, 16, 180);
						return;
					case 2:
						return;
					case 3:
						startTransition(-3, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 10, 9, 7, 16, 180);
						return;
					default:
						onHide();
						GameScreen.midlet.notifyDestroyed();
						return;
				}
			}
			return;
		}
		if (screen == 2) {
			if (GameScreen.digitDown[2] || GameScreen.keyDown[0]) {
				if (subCursor > 0) {
					subCursor--;
				}
				return;
			}
			if (GameScreen.digitDown[8] || GameScreen.keyDown[1]) {
				if (subCursor < 2) {
					subCursor++;
				}
				// When fewer than three shapes are enabled, entering the button row puts the
				// cursor on the back button.
				if (subCursor == 2 && unlockedCount < 3) {
					buttonIndex = 0;
				}
				return;
			}
			if (GameScreen.digitDown[4] || GameScreen.keyDown[2]) {
				switch (subCursor) {
					case 0:
						if (levelIndex > 0) {
							levelIndex--;
						}
						return;
					case 1:
						if (cursorIndex > 0) {
							cursorIndex--;
						}
						return;
					default:
						buttonIndex = 0;
						return;
				}
			}
			if (GameScreen.digitDown[6] || GameScreen.keyDown[3]) {
				switch (subCursor) {
					case 0:
						if (levelIndex < 8) {
							levelIndex++;
						}
						return;
					case 1:
						if (cursorIndex < 10) {
							cursorIndex++;
						}
						return;
					default:
						// starting needs at least three shapes
						if (unlockedCount >= 3) {
							buttonIndex = 1;
						}
						return;
				}
			}
			if (GameScreen.digitDown[5] || GameScreen.keyDown[4]) {
				if (subCursor == 1) {
					// The assignment toggles the flag and its result decides the count change,
					// keeping unlockedCount equal to the number of true flags.
					if (unlockFlags[cursorIndex] = !unlockFlags[cursorIndex]) {
						unlockedCount++;
						return;
					}
					unlockedCount--;
					return;
				}
				if (subCursor == 2) {
					if (buttonIndex == 0) {
						startTransition(1, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 4, 7, 7, 16, 180);
						return;
					}
					startTransition(3, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 3, 2, 7, 16, 180);
				}
			}
			return;
		}
		if (screen == -3) {
			startTransition(1, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 10, 9, 7, 16, 180);
			return;
		}
		if (screen == 3) {
			if (GameScreen.digitDown[5] || GameScreen.keyDown[4]) {
				if (gameState != 0) {
					if (gameState == 1) {
						// pause menu
						if (menuCursor == 0) {
							gameState = -5;
							countdownIndex = 0;
							countdownStep = -1;
							needsRedraw = true;
							animStart = (int)elapsedTime;
							return;
						}
						if (menuCursor == 1) {
							startGame();
							return;
						}
						hasSavedGame = true;
						if (score > highScore) {
							newHighScore = true;
							highScore = score;
						}
						startTransition(-1, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 0, 16, 7, 16, 180);
						return;
					}
					// game over menu
					if (menuCursor == 1) {
						startGame();
						return;
					}
					if (menuCursor == 3) {
						screen = 4;
						transitionDone = false;
						needsRedraw = true;
						gameMidlet.display.setCurrent(WMidletStoneTris.TBName);
						WMidletStoneTris.TBName.setString("");
						WMidletStoneTris.TBNote.setString("");
						return;
					}
					startTransition(-1, (screenWidth > screenHeight ? screenWidth : screenHeight) << 10, 0, 16, 7, 16, 180);
					return;
				}
				// Rotation is refused while a slide is running.
				if (restCol == pieceCol) {
					rotatePiece(targetDir == 3 ? 0 : targetDir + 1);
				}
				return;
			}
			if (GameScreen.digitDown[0]) {
				// Starts the closing curtain. Its +5 at the end turns -4 into the pause state 1,
				// with the cursor on resume.
				if (gameState == 0) {
					gameState = -4;
					countdownStep = 0;
					needsRedraw = true;
					animStart = (int)elapsedTime;
					menuCursor = 0;
				}
				return;
			}
			if (GameScreen.digitDown[2] || GameScreen.keyDown[0]) {
				if (gameState == 0) {
					if (restCol == pieceCol) {
						rotatePiece(targetDir == 0 ? 3 : targetDir - 1);
					}
					return;
				}
				// Moving backwards wraps: in game over, 0 goes to 3, a sent score skips 3, and in
				// pause, -1 goes to 2.
				menuCursor--;
				if (menuCursor == 0 && gameState == 2) {
					menuCursor = 3;
				}
				if (menuCursor == 3 && scoreSent) {
					menuCursor--;
				}
				if (menuCursor == -1) {
					menuCursor = 2;
				}
				return;
			}
			if (GameScreen.digitDown[4] || GameScreen.keyDown[2]) {
				if (gameState == 0) {
					if (pieceDir == targetDir) {
						// Sideways moves are ignored during rotation. A slide still running is
						// snapped to its end, unless it is a slide the other way, which this press
						// reverses back to pieceCol.
						if (restCol - 7 != pieceCol) {
							pieceCol = restCol;
						}
						if (canPlace(restCol / 7 - 1, pieceRow / 7, pieceDir, shapeIndex)) {
							restCol -= 7;
							moveStart = (int)elapsedTime;
						}
					}
					return;
				}
				menuCursor--;
				if (menuCursor == 0 && gameState == 2) {
					menuCursor = 3;
				}
				if (menuCursor == 3 && scoreSent) {
					menuCursor--;
				}
				if (menuCursor == -1) {
					menuCursor = 2;
				}
				return;
			}
			if (GameScreen.digitDown[6] || GameScreen.keyDown[3]) {
				if (gameState == 0) {
					if (pieceDir == targetDir) {
						if (restCol + 7 != pieceCol) {
							pieceCol = restCol;
						}
						if (canPlace(restCol / 7 + 1, pieceRow / 7, pieceDir, shapeIndex)) {
							restCol += 7;
							moveStart = (int)elapsedTime;
						}
					}
					return;
				}
				// Moving forwards wraps: in pause, 3 goes to 0, and in game over, 4 goes back to
				// 1, skipping 3 when the score is already sent.
				menuCursor++;
				if (menuCursor == 3 && gameState != 2) {
					menuCursor = 0;
				}
				if (menuCursor == 3 && scoreSent) {
					menuCursor = 1;
				}
				if (menuCursor == 4 && gameState == 2) {
					menuCursor = 1;
				}
				return;
			}
			if (GameScreen.digitDown[8] || GameScreen.keyDown[1]) {
				if (gameState == 0) {
					// Down drops one row at once and restarts the automatic fall timer, so the
					// next automatic step comes a full delay later.
					fallStart = (int)elapsedTime;
					dropPiece();
					return;
				}
				menuCursor++;
				if (menuCursor == 3 && gameState != 2) {
					menuCursor = 0;
				}
				if (menuCursor == 3 && scoreSent) {
					menuCursor = 1;
				}
				if (menuCursor == 4 && gameState == 2) {
					menuCursor = 1;
				}
			}
			return;
		}
		if (screen == 4) {
			// Leaving the upload screen returns to the game-over menu with the cursor on restart.
			menuCursor = 1;
			screen = 3;
			needsRedraw = true;
		}
	}

	public final void onShown() {
		// Resets the base clock reference to now and asks for a full redraw.
		lastTime = System.currentTimeMillis();
		needsRedraw = true;
	}

	public final void onHide() {
		saveGame();
	}

	public synchronized void pointerPressed(int x, int y) {
	}

	/**
	 * Starts on the boot screen -333, with only the hourglass and title images. Load failures are
	 * ignored. The game layout centres a 127-pixel panel, with the field 13 pixels in and the side
	 * board 97 pixels in, and the transition end angle is derived from the screen's aspect ratio.
	 */
	public WGameStoneTris(WMidlet midlet, int canvasWidth, int canvasHeight, String storeName) {
		super(midlet, storeName);
		gameMidlet = (WMidletStoneTris) GameScreen.midlet;
		lastTime = System.currentTimeMillis();
		elapsedTime = 0L;
		screen = -333;
		GameScreen.clearBeforeDraw = false;
		try {
			hourglassImage = Image.createImage("/hour.png");
			titleImage = Image.createImage("/kurak.png");
		} catch (Exception exception) {
		}
		// init resources flags
		int n = 5;
		while (n != 0) {
			n--;
			loadedFlags[n] = false;
			wantedFlags[n] = false;
		}
		transitionAngle = MathUtil.tanI((screenWidth << 16) / screenHeight) + 90;
		showHourglass = true;
		transitionActive = false;
		screenSwitchPending = false;
		wipeActive = false;
		wipeClearPending = false;
		// game screen layout
		panelX = screenWidth - 127 >> 1;
		panelY = screenHeight - 127 >> 1;
		fieldX = panelX + 13;
		fieldY = panelY;
		boardX = panelX + 97;
		boardY = panelY;
		transitionDone = true;
	}

	/**
	 * Background -1 picks one of three at random. The old image is released before loading, and
	 * the chosen index is kept so a resumed game shows the same background.
	 */
	public final void loadBackground(int n) {
		if (n == -1) {
			n = MathUtil.randomInRange(0, 2);
		}
		backgroundImage = null;
		System.gc();
		try {
			backgroundImage = Image.createImage("/bg" + n + ".png");
			drawBoardBackground();
		} catch (Exception exception) {
		}
		bgIndex = n;
	}

	/**
	 * The buffer covers only the field, which starts 13 pixels into the panel, so the panel
	 * background is shifted left 13 pixels to line up.
	 */
	public static void drawBoardBackground() {
		Graphics g = boardBuffer.getGraphics();
		g.setClip(0, 0, 70, 126);
		g.drawImage(backgroundImage, -13, 0, 0);
	}

	/**
	 * Stamps a shape into boardCells and boardBuffer. The matrix is walked in row order, with
	 * per-direction steps for the cell index and pixels. In direction 1, each step moves down a
	 * board row, and the row jump returns to the top one column left. Cells above the board, with
	 * negative index, are skipped.
	 */
	public static void placePiece(int col, int row, int dir, int shape, byte color) {
		int cell = 0;
		int cellIndex = col + row * 10;
		int x = col * 7;
		int y = row * 7;
		int step;
		int rowStep;
		int stepX;
		int stepY;
		int rowX;
		int rowY;
		switch (dir) {
			case 0:
				// Direction 0, for example: the 2x2 shape at column 4, row 16 fills 164 and 165,
				// jumps by 8, then fills 174 and 175.
				step = 1;
				rowStep = 10 - shapeWidths[shape];
				stepX = 1;
				stepY = 0;
				rowX = -shapeWidths[shape];
				rowY = 1;
				break;
			case 1:
				step = 10;
				rowStep = -10 * shapeWidths[shape] - 1;
				stepX = 0;
				stepY = 1;
				rowX = -1;
				rowY = -shapeWidths[shape];
				break;
			case 2:
				step = -1;
				rowStep = -10 + shapeWidths[shape];
				stepX = -1;
				stepY = 0;
				rowX = shapeWidths[shape];
				rowY = -1;
				break;
			default:
				step = -10;
				rowStep = 1 + 10 * shapeWidths[shape];
				stepX = 0;
				stepY = -1;
				rowX = 1;
				rowY = shapeWidths[shape];
				break;
		}
		int pixelStepX = stepX * 7;
		int pixelStepY = stepY * 7;
		int pixelRowX = rowX * 7;
		int pixelRowY = rowY * 7;
		Graphics g = boardBuffer.getGraphics();
		for (int r = shapeHeights[shape]; r != 0; r--) {
			for (int c = shapeWidths[shape]; c != 0; c--) {
				if (shapeFill[shape][cell++] && cellIndex >= 0) {
					boardCells[cellIndex] = color;
					g.setClip(x, y, 7, 7);
					g.drawImage(blockImages[color], x, y, 0);
				}
				cellIndex += step;
				x += pixelStepX;
				y += pixelStepY;
			}
			cellIndex += rowStep;
			x += pixelRowX;
			y += pixelRowY;
		}
	}

	/**
	 * Tests whether a shape fits. The reference cell is the first matrix cell, and it is the right
	 * edge in directions 1 and 2, so those test col minus size against -1. Parts above the board
	 * are allowed: rows are checked only against the bottom, and negative indices are never
	 * compared.
	 */
	public static boolean canPlace(int col, int row, int dir, int shape) {
		boolean fits = true;
		int step = 1;
		int rowStep = 1;
		int cell = 0;
		int cellIndex = col + row * 10;
		switch (dir) {
			case 0:
				if (col < 0) {
					fits = false;
				} else if (col + shapeWidths[shape] > 10) {
					fits = false;
				} else if (row + shapeHeights[shape] > 18) {
					fits = false;
				} else {
					step = 1;
					rowStep = 10 - shapeWidths[shape];
				}
				break;
			case 1:
				if (col >= 10) {
					fits = false;
				} else if (col - shapeHeights[shape] < -1) {
					fits = false;
				} else if (row + shapeWidths[shape] > 18) {
					fits = false;
				} else {
					step = 10;
					rowStep = -10 * shapeWidths[shape] - 1;
				}
				break;
			case 2:
				if (col >= 10) {
					fits = false;
				} else if (col - shapeWidths[shape] < -1) {
					fits = false;
				} else if (row >= 18) {
					fits = false;
				} else {
					step = -1;
					rowStep = -10 + shapeWidths[shape];
				}
				break;
			default:
				if (col < 0) {
					fits = false;
				} else if (col + shapeHeights[shape] > 10) {
					fits = false;
				} else if (row >= 18) {
					fits = false;
				} else {
					step = -10;
					rowStep = 1 + 10 * shapeWidths[shape];
				}
				break;
		}
		if (fits) {
			for (int r = shapeHeights[shape]; r != 0; r--) {
				for (int c = shapeWidths[shape]; c != 0; c--) {
					if (shapeFill[shape][cell++] && cellIndex >= 0 && boardCells[cellIndex] != -1) {
						fits = false;
						break;
					}
					cellIndex += step;
				}
				if (!fits) {
					return fits;
				}
				cellIndex += rowStep;
			}
		}
		return fits;
	}

	/**
	 * Repeats until it draws an enabled shape, so at least one must be enabled. The options screen
	 * only lets a game start with three or more.
	 */
	public static void randomizePiece() {
		do {
			pieceShape = MathUtil.randomInRange(0, 10);
		} while (!unlockFlags[pieceShape]);
		pieceType = MathUtil.randomInRange(0, 13);
		pieceRotation = MathUtil.randomInRange(0, 3);
	}

	/**
	 * Promotes the next piece to current and draws a new next piece. The piece starts near column
	 * 48 offset by the first cell's horizontal distance from the centre, snapped to the grid. The
	 * row is chosen so the shape's lowest cells sit on row 0, and a spawn that does not fit ends
	 * the game.
	 */
	public final void spawnPiece() {
		shapeIndex = pieceShape;
		pieceColor = pieceType;
		pieceDir = pieceRotation;
		randomizePiece();
		pieceAngle = shapeAngleOffsets[shapeIndex] + pieceDir * 90;
		shapeRadius = shapeRadii[shapeIndex];
		pieceCol = 48 + (MathUtil.sinScaled(shapeRadius, pieceAngle) >> 10);
		pieceCol = pieceCol / 7 * 7;
		pieceRow = pieceDir == 0 ? -(shapeHeights[shapeIndex] - 1) * 7 : (pieceDir == 1 ? -(shapeWidths[shapeIndex] - 1) * 7 : 0);
		pieceDx = MathUtil.sinScaled(7, (pieceDir + 1) * 90);
		pieceDy = MathUtil.sinScaled(7, pieceDir * 90);
		pieceOffsetX = -pieceDy - pieceDx * shapeWidths[shapeIndex];
		pieceOffsetY = pieceDx - pieceDy * shapeWidths[shapeIndex];
		targetDir = pieceDir;
		pieceFracX = 0;
		pieceFracY = 0;
		pieceRemX = 0;
		pieceRemY = 0;
		restCol = pieceCol;
		fallStart = (int)elapsedTime;
		needsRedraw = true;
		if (!canPlace(pieceCol / 7, pieceRow / 7, pieceDir, shapeIndex)) {
			gameOver();
		}
	}

	/**
	 * Clears the saved game, starts the closing curtain toward state 2, and puts the cursor on
	 * upload for a new high score or on restart otherwise.
	 */
	public static void gameOver() {
		hasSavedGame = false;
		menuSelection = 1;
		gameState = -3;
		countdownStep = 0;
		animStart = (int)elapsedTime;
		if (score > highScore) {
			newHighScore = true;
			highScore = score;
			menuCursor = 3;
			return;
		}
		menuCursor = 1;
		newHighScore = false;
	}

	/**
	 * Starts a game with an empty board. randomizePiece runs before spawnPiece so there is a next
	 * piece to promote, and scoreSent is cleared so the result can be uploaded.
	 */
	public final void startGame() {
		loadBackground(-1);
		score = 0;
		scoreDigits = MathUtil.intToDigits(score, 1);
		countdownIndex = -1;
		countdownStep = -1;
		gameState = 0;
		clearCount = 0;
		lineBonus = 0;
		int n = 11;
		while (n != 0) {
			if (unlockFlags[--n]) {
				lineBonus += shapeScores[n];
			}
		}
		n = boardCells.length;
		while (n != 0) {
			boardCells[--n] = (byte)-1;
		}
		randomizePiece();
		spawnPiece();
		screen = 3;
		scoreSent = false;
	}

	/**
	 * Continues a game restored by loadState. The saved board is redrawn into the buffer and all
	 * timers restart from now.
	 */
	public final void resumeGame() {
		loadBackground(bgIndex);
		scoreDigits = MathUtil.intToDigits(score, 1);
		countdownIndex = -1;
		countdownStep = -1;
		gameState = 0;
		clearCount = 0;
		fallStart = (int)elapsedTime;
		moveStart = fallStart;
		dropStart = fallStart;
		scoreSent = false;
		lineBonus = 0;
		int n = 11;
		while (n != 0) {
			if (unlockFlags[--n]) {
				lineBonus += shapeScores[n];
			}
		}
		drawBoardBackground();
		Graphics g = boardBuffer.getGraphics();
		g.setClip(0, 0, 70, 126);
		int y = 0;
		int cell = 0;
		for (int row = 18; row != 0; row--) {
			int x = 0;
			for (int col = 10; col != 0; col--) {
				if (boardCells[cell] != -1) {
					g.drawImage(blockImages[boardCells[cell]], x, y, 0);
				}
				x += 7;
				cell++;
			}
			y += 7;
		}
		screen = 3;
	}

	/**
	 * Puts the cursor on the start button when a game can start. Otherwise it goes to the shape
	 * row, at shape 5.
	 */
	public static void openOptions() {
		needsRedraw = true;
		screen = 2;
		if (unlockedCount >= 3) {
			subCursor = 2;
			buttonIndex = 1;
			return;
		}
		subCursor = 1;
		cursorIndex = 5;
	}

	/**
	 * Runs after the boot pass. It shows the title screen and, with 150000 bytes free, loads every
	 * image group once; otherwise it loads only the logo group and leaves the rest to
	 * applyTransition.
	 */
	public static void openMenu() {
		needsRedraw = true;
		screen = 0;
		menuSelection = hasSavedGame ? 0 : 1;
		rayRenderer = new RayRenderer(0, 0, screenWidth, screenHeight);
		System.gc();
		if (ramEnough = Runtime.getRuntime().freeMemory() >= 150000L) {
			int n = 5;
			while (n != 0) {
				loadImages(--n);
			}
		} else {
			loadGroup(0);
		}
		menuX = screenWidth - 123 >> 1;
		menuY = screenHeight - 123 >> 1;
		optionsX = screenWidth - 125 >> 1;
		optionsY = screenHeight - 121 >> 1;
	}

	/**
	 * Marks n as the only wanted group, so refreshResources frees all other loaded groups before
	 * loading n.
	 */
	public static void loadGroup(int n) {
		int group = 5;
		while (group != 0) {
			wantedFlags[--group] = false;
		}
		wantedFlags[n] = true;
		refreshResources();
	}

	/**
	 * Drops every image reference of the group so garbage collection can reclaim them, then marks
	 * the group as not loaded.
	 */
	public static void unloadGroup(int n) {
		switch (n) {
			case 0: {
				int logo = 6;
				while (logo != 0) {
					logoImages[--logo] = null;
				}
				break;
			}
			case 1: {
				menuLabelImage = null;
				int button = 5;
				while (button != 0) {
					menuButtonImages[--button] = null;
				}
				menuScoreImage = null;
				int number = 10;
				while (number != 0) {
					numberImages[--number] = null;
				}
				optionsImage = null;
				int level = 9;
				while (level != 0) {
					levelImages[--level] = null;
				}
				int shape = shapeImageCount;
				while (shape != 0) {
					shapeImages[--shape] = null;
				}
				optionButtonImages[0] = null;
				optionButtonImages[1] = null;
				helpFullImage = null;
				break;
			}
			case 2: {
				boardImage = null;
				digitStripImage = null;
				int block = 14;
				while (block != 0) {
					blockImages[--block] = null;
				}
				int button = 4;
				while (button != 0) {
					buttonImages[--button] = null;
				}
				backgroundImage = null;
				boardBuffer = null;
				gameOverImage = null;
				newHighScoreImage = null;
				int digit = 10;
				while (digit != 0) {
					scoreDigitImages[--digit] = null;
				}
				break;
			}
			default:
				break;
		}
		loadedFlags[n] = false;
	}

	/**
	 * Sprite order inside each bank is fixed. In the game bank, blocks take sprites 2 to 15 in
	 * reverse order, buttons 16 to 19 also reversed, the two labels take 20 and 21, and the digits
	 * 22 to 31. An exception is swallowed and the group is still marked as loaded.
	 */
	public static void loadImages(int n) {
		try {
			switch (n) {
				case 0: {
					SpriteBank.load("logo.wa");
					int logo = 6;
					while (logo != 0) {
						logo--;
						logoImages[logo] = SpriteBank.getSprite(logo);
					}
					SpriteBank.release();
					break;
				}
				case 1: {
					SpriteBank.load("menu.wa");
					menuLabelImage = SpriteBank.getSprite(0);
					int button = 5;
					while (button != 0) {
						button--;
						menuButtonImages[button] = SpriteBank.getSprite(button + 1);
					}
					menuScoreImage = SpriteBank.getSprite(8);
					int sprite = 9;
					for (int i = 0; i != 10; i++) {
						numberImages[i] = SpriteBank.getSprite(sprite++);
					}
					SpriteBank.release();
					SpriteBank.load("gmenu.wa");
					optionsImage = SpriteBank.getSprite(0);
					int index = 0;
					while (index != 9) {
						// The index on the left is incremented before the call is evaluated, so
						// level 0 gets sprite 1 and level 8 gets sprite 9. The shape icons then
						// start at sprite 10.
						levelImages[index++] = SpriteBank.getSprite(index);
					}
					int piece = 0;
					sprite = 10;
					for (int i = 0; i != 11; i++) {
						if (shapeImageIndex[i] != -1) {
							shapeImages[piece++] = SpriteBank.getSprite(sprite++);
						}
					}
					optionButtonImages[0] = SpriteBank.getSprite(sprite++);
					optionButtonImages[1] = SpriteBank.getSprite(sprite);
					SpriteBank.release();
					helpFullImage = Image.createImage("/help.png");
					break;
				}
				case 2: {
					SpriteBank.load("game.wa");
					boardImage = SpriteBank.getSprite(0);
					digitStripImage = SpriteBank.getSprite(1);
					int sprite = 2;
					int image = 14;
					while (image != 0) {
						blockImages[--image] = SpriteBank.getSprite(sprite++);
					}
					image = 4;
					while (image != 0) {
						buttonImages[--image] = SpriteBank.getSprite(sprite++);
					}
					gameOverImage = SpriteBank.getSprite(sprite++);
					newHighScoreImage = SpriteBank.getSprite(sprite++);
					for (int i = 0; i != 10; i++) {
						scoreDigitImages[i] = SpriteBank.getSprite(sprite++);
					}
					SpriteBank.release();
					boardBuffer = Image.createImage(70, 126);
					break;
				}
				default:
					break;
			}
		} catch (Exception exception) {
		}
		loadedFlags[n] = true;
	}

	/**
	 * Unloads first and collects garbage before loading, so the groups being freed and the groups
	 * being loaded are not held in memory at the same time.
	 */
	public static void refreshResources() {
		int n = 5;
		while (n != 0) {
			n--;
			if (!wantedFlags[n] && loadedFlags[n]) {
				unloadGroup(n);
			}
		}
		System.gc();
		n = 5;
		while (n != 0) {
			n--;
			if (wantedFlags[n] && !loadedFlags[n]) {
				loadImages(n);
			}
		}
		System.gc();
	}

}
