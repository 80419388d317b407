/*
 * Runs a snake game on a 19 by 19 board. It covers a difficulty menu in which the snake circles
 * the option labels, wipe transitions that close and open the board, play against MazeChaser
 * enemies that hatch from spawn points, death, game-over lettering and a try-again prompt. All
 * board state is held in the cells bit-flag array, which is also passed to each MazeChaser.
 * Drawing is incremental, into an off-screen level image that the board sprite shows, so every
 * change to a cell must be followed by clearCell or drawCell on the cells it affects. Progress is
 * driven by the integer state field, by update() on each call, and by sprite callbacks (onTimer,
 * onFinished, onDrawableChanged) that dispatch on the tag kept in properties[2].
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state values used here are: 4 difficulty menu, 5 after a difficulty is chosen, 10 waiting
 * for a board event, 8 closing wipe, 11 opening wipe, 12 start cells blinking, 6 waiting for the
 * first move, 1 play, 2 retracting after a death, 3 retract finished, 7 level-complete shrink, 13
 * game-over letters, 14 try-again prompt and 15 ended.
 */
public final class SnakeScreen extends ArcadeScreen implements Drawable2 {
	private BitmapFont smallFont;
	private BitmapFont menuFont;
	private static int screenWidth;
	private static boolean sfxOn = false;
	/**
	 * When true, running the head into a cell where an enemy stands kills the enemy and the snake
	 * lives. When false, isCollision reports that hit as fatal.
	 */
	private static boolean headEatsGhosts = true;
	/**
	 * Each sound id stays -1 until loadSounds assigns it, and which ids get loaded depends on
	 * useBattleMusic.
	 */
	private static int navSoundId = -1;
	private static int selectSoundId = -1;
	private static int battleSoundId = -1;
	private static int arpDownSoundId = -1;
	private static int introSoundId = -1;
	private static int deadSoundId = -1;
	/**
	 * When true, one looping battle track (started by startMusic) is used. The intro, eating and
	 * death sounds play only when this is false.
	 */
	private static boolean useBattleMusic = true;
	private boolean musicPlaying = false;
	private int score;
	/**
	 * setUpBoard installs this array as ArcadeScreen.highlightColor and borderPalette as
	 * ArcadeScreen.accentColor.
	 */
	private static int[] levelPalette = new int[] { 183, 211, 168 };
	private static int[] borderPalette = new int[] { 170, 204, 153 };
	public static final int[] glowColor;
	public static final int[] glowShadowColor;
	public static final int[] burstColor;
	public static final int[] burstShadowColor;
	/**
	 * Holds five RGB rows that setUpBoard fills, starting at burstColor and stepping toward
	 * burstShadowColor. draw cycles through these rows for the wipe lines.
	 */
	private static int[][] flashColors;
	private static int sheetOffsetX;
	private static int sheetOffsetY;
	/**
	 * Size in pixels of one tile on the sprite sheet. Every branch of computeLayout sets it equal
	 * to cellPixelSize, and most sheet coordinates below are multiples of it.
	 */
	public static int tileWidth;
	public static int tileHeight;
	private static int fedBodyY;
	private static int fedBodyW;
	private static int fedBodyH;
	private static int tailX;
	private static int tailY;
	private static int tailW;
	private static int tailH;
	private static int headX;
	private static int headY;
	private static int headW;
	private static int headH;
	private static int eatingHeadX;
	private static int eatingHeadY;
	private static int eatingHeadW;
	private static int eatingHeadH;
	/**
	 * The enemy rectangles repeat the snake's sheet layout (body, fed body, tail and head, eating
	 * head), starting one tile row below the snake's eating heads.
	 */
	public static int enemyBodyX;
	public static int enemyBodyY;
	public static int enemyBodyW;
	public static int enemyBodyH;
	private static int enemyFedBodyY;
	private static int enemyFedBodyW;
	private static int enemyFedBodyH;
	public static int enemyTailX;
	public static int enemyTailY;
	private static int enemyTailW;
	private static int enemyTailH;
	public static int enemyHeadX;
	public static int enemyHeadY;
	public static int enemyHeadW;
	public static int enemyHeadH;
	private static int enemyEatingHeadX;
	private static int enemyEatingHeadY;
	private static int enemyEatingHeadW;
	private static int enemyEatingHeadH;
	private static int spawnAnimX;
	private static int spawnAnimY;
	private static int spawnAnimW;
	private static int spawnAnimH;
	private static int puffX;
	private static int puffY;
	private static int puffW;
	private static int puffH;
	private static int smallPuffX;
	private static int smallPuffY;
	private static int smallPuffW;
	private static int smallPuffH;
	private static int wallX;
	private static int wallY;
	private static int wallW;
	private static int wallH;
	public static int spawnPointX;
	public static int spawnPointY;
	public static int spawnPointW;
	public static int spawnPointH;
	private static int iconX;
	private static int iconY;
	private static int iconW;
	private static int iconH;
	private static int arrowX;
	private static int arrowY;
	private static int arrowW;
	private static int arrowH;
	public static int foodX;
	public static int foodY;
	public static int foodW;
	public static int foodH;
	private static int foodAppearX;
	private static int foodAppearY;
	private static int foodAppearW;
	private static int foodAppearH;
	private static int floorX;
	private static int floorY;
	private static int floorW;
	private static int floorH;
	private static int borderX;
	private static int borderY;
	private static int borderW;
	private static int borderH;
	private static int borderCapX;
	private static int borderCapY;
	private static int borderCapW;
	private static int borderCapH;
	private static int blinkX;
	private static int blinkY;
	private static int blinkW;
	private static int blinkH;
	private static int sparkleX;
	private static int sparkleY;
	private static int sparkleW;
	private static int sparkleH;
	private static int cornerX;
	private static int cornerY;
	private static int cornerW;
	private static int cornerH;
	private static int digitsX;
	private static int digitsY;
	private static int digitW;
	private static int digitH;
	private static int gameOverLetterW;
	private static int gameOverLetterH;
	/**
	 * Board size in cells. Every branch of computeLayout sets 19 by 19, and cells, liveSprites and
	 * loadLevel all rely on these bounds.
	 */
	static int rows;
	static int cols;
	/**
	 * Pixel size of one board cell: cell (col, row) starts at col * cellPixelSize, row *
	 * cellPixelSize in the level image.
	 */
	private static int cellPixelSize;
	private static int boardPixelWidth;
	private static int boardPixelHeight;
	/**
	 * Extra lift of the caption above the top of this screen's bounds, used by showCaption.
	 */
	private static int captionOffset;
	private static int boardTopMargin;
	/**
	 * Corner cells of the rectangle the menu snake circles in state 4. With 19 columns these are
	 * columns 7 and 11 and rows 4 and 10.
	 */
	private static int menuLeftCol;
	private static int menuRightCol;
	private static int menuTopRow;
	private static int menuBottomRow;
	/**
	 * Bottom y positions of the difficulty and score-multiplier labels that newGame creates.
	 */
	private static int difficultyLabelBottom;
	private static int multiplierLabelBottom;
	/**
	 * Y position of the left and right arrows beside the difficulty labels.
	 */
	private static int arrowsY;
	/**
	 * computeLayout sets both to gridSize / 2. footerGap spaces the footer sprite below the board.
	 */
	private static int frameInset;
	private static int footerGap;
	/**
	 * Top y of the board sprite, as set in setUpBoard.
	 */
	private static int boardTop;
	/**
	 * Screen position derived in setUpBoard from the menu's corner cells.
	 */
	private static int menuAreaLeft;
	private static int menuAreaTop;
	/**
	 * Created once and reused by later setUpBoard calls; destroy drops it.
	 */
	private ImageLoader imageLoader;
	/**
	 * Off-screen image of the whole board. All cell drawing goes through levelGraphics, and
	 * boardDrawable displays this image, so only changed cells need repainting.
	 */
	private Image levelImage;
	private Graphics levelGraphics;
	private Drawable[] bodyTiles;
	private Drawable[] fedBodyTiles;
	private Drawable[] tailTiles;
	private Drawable[] headTiles;
	private Drawable[] eatingHeadTiles;
	Drawable[] enemyBody;
	Drawable[] enemyFedBody;
	Drawable[] enemyTail;
	Drawable[] enemyHead;
	Drawable[] enemyEatingHead;
	private Drawable boardDrawable;
	private Drawable puffAnim;
	private Drawable smallPuffAnim;
	private Drawable arrowLeft;
	private Drawable arrowRight;
	private Drawable arrowDown;
	private Drawable sparkleAnim;
	private Drawable wallTiles;
	private Drawable floorTile;
	private Drawable borderTile;
	private Drawable borderCapTile;
	private Drawable blinkTile;
	private Drawable cornerTile;
	private Drawable digitStrip;
	private Drawable foodAnim;
	private Drawable foodAppearAnim;
	private Drawable spawnAnim;
	private Drawable spawnPointTile;
	private Drawable emptyDrawable;
	private Drawable livesIcon;
	private OptionMenu difficultyLabel;
	private OptionMenu multiplierLabel;
	private Sprite boardSprite;
	private Sprite segmentSprite;
	private Sprite headSprite;
	private Sprite tailSprite;
	/**
	 * One sprite per cell for animated occupants such as food and spawn animations. addLiveSprite
	 * and removeLiveSprite keep it in step with the 0x800 cell flag, liveSpriteList and
	 * liveSpriteGroup.
	 */
	private Sprite[][] liveSprites;
	private Vector liveSpriteList;
	private SpriteGroup arrowGroup;
	private SpriteGroup frameGroup;
	private SpriteGroup difficultyGroup;
	private Sprite footerSprite;
	private Sprite wallSprite;
	private SpriteGroup captionGroup;
	private Sprite difficultySprite;
	private Sprite multiplierSprite;
	private Sprite foodTimer;
	private Sprite floorSprite;
	private Sprite spawnPointSprite;
	private Sprite ghostTimer;
	private SpriteGroup liveSpriteGroup;
	/**
	 * Eight letter sprites in two rows of four. revealedLetters counts how many have started their
	 * reveal.
	 */
	private Sprite[] gameOverLetters;
	private SpriteGroup tryAgainGroup;
	private int revealedLetters;
	/**
	 * Tail cell; moveTail follows the exit nibble stored here to reach the next segment.
	 */
	private int tailCol;
	private int tailRow;
	/**
	 * Head cell. While dying, it walks back toward the tail.
	 */
	int headCol;
	int headRow;
	/**
	 * Number of update calls since the last step. The snake moves when this equals moveDelay, so a
	 * moveDelay of 5 means one cell every fifth update.
	 */
	private int moveTick;
	private int difficulty;
	/**
	 * Set from difficulty as 6 - difficulty. It paces the snake and, from state 6 onward, the
	 * enemies as well.
	 */
	private int moveDelay;
	private int lives;
	/**
	 * Set when a life is lost, so the next startLevel keeps killedGhosts and removes that many
	 * spawn points instead of resetting the count.
	 */
	private boolean restartingLevel;
	/**
	 * Multiplies every score gain and the food value shown in the HUD; it equals the difficulty, 1
	 * to 5.
	 */
	int scoreMultiplier;
	/**
	 * direction is the requested move, using the exit bits 1 left, 2 right, 4 up and 8 down.
	 * lastDirection is the direction actually taken on the last step, and key handling refuses the
	 * exact reverse of it.
	 */
	private int direction;
	private int lastDirection;
	/**
	 * Segments still to add. While it is positive, each step lengthens the snake instead of moving
	 * the tail.
	 */
	private int growth;
	// per cell bit flags: low nibble exit direction, next nibble entry direction,
	// 0x100 snake, 0x200/0x8000 food, 0x400 wall, 0x800 live sprite, 0x1000 fed segment
	private int[][] cells;
	/**
	 * True during play, where leaving one edge re-enters at the opposite one. False in the menu,
	 * where the head is clamped at the edge and hidden.
	 */
	private boolean wrapEdges;
	/**
	 * True only for the update in which something was eaten, so drawSnakeSegment shows the eating
	 * head; update clears it first thing.
	 */
	private boolean eating = false;
	/**
	 * Points, before the multiplier, for the next food. It starts at 5 and rises by 5 for each
	 * food eaten.
	 */
	private int foodValue;
	/**
	 * Points for a 0x80000 bonus item; the value doubles each time one is eaten.
	 */
	private int bonusValue;
	/**
	 * Food type, 0 to 3, that the periodic food timer places next. It rotates modulo 4.
	 */
	private int nextFoodType = 0;
	/**
	 * Food items on the board. The food timers place more only while this is below 6.
	 */
	private int foodCount;
	/**
	 * Segments on the board. It is counted down while dying (state 2 ends at 0) and during the
	 * level-complete shrink (which stops at 4).
	 */
	private int snakeLength;
	/**
	 * Pixels the wipe bands have travelled. A value past half the board height, or a negative
	 * value, makes draw return false.
	 */
	private int wipeProgress;
	/**
	 * Number of cells flagged 0x20000 by the last applyLevel.
	 */
	private int pelletCount;
	private int startLength;
	/**
	 * Count of cells with 0x40000 set; startLevel resets it and applyLevel adds to it.
	 */
	private int bonusCellCount;
	private int level;
	private int startCol;
	private int startRow;
	/**
	 * Cleared when the head is clamped at an edge with wrapping off; startLevel sets it again.
	 */
	private boolean headVisible;
	/**
	 * activeGhosts counts the MazeChaser objects in ghosts. pendingGhosts counts spawn points that
	 * have not yet hatched one. During play the level is complete once both are 0.
	 */
	private int activeGhosts;
	private int pendingGhosts;
	/**
	 * startLevel uses this count after a lost life to remove that many spawn points.
	 */
	protected int killedGhosts;
	/**
	 * Live MazeChaser enemies, each sharing the cells array. finishedGhosts is scratch space that
	 * update reuses to remove enemies in mode 3 after walking the list.
	 */
	Vector ghosts;
	private Vector finishedGhosts;
	/**
	 * {col, row} pairs of spawn cells still to be used, in level order.
	 */
	private Vector spawnPoints;
	/**
	 * {col, row} pairs for placed food; removeFood drops the first matching pair.
	 */
	Vector foodPositions;
	/**
	 * Enemy tuning. advanceLevel raises it, and each new MazeChaser receives it when it hatches.
	 */
	private int ghostAggression;
	private int ghostSkill;
	private int ghostSpawnDelay;
	private int ghostMoveDelay;
	/**
	 * Reused buffers. cellToScreen and cellToBoard return cellPosition itself, so its contents
	 * change on the next call; a caller that needs two positions must copy the first.
	 */
	private int[] clipRect = new int[4];
	private int[] cellPosition = new int[2];

	/**
	 * Recomputes the layout whenever the base constants are set up, so all sizes follow the
	 * current ArcadeScreen.gridSize.
	 */
	public final void initConstants() {
		super.initConstants();
		computeLayout();
	}

	/**
	 * Picks pixel sizes, screen positions and sprite-sheet rectangles for ArcadeScreen.gridSize;
	 * any unlisted size takes the default branch. The branches differ in tile size and a few
	 * screen positions, but the sheet layout is the same in tile units. This must run before
	 * setUpBoard, which sizes the level image and cuts the tiles from these values.
	 */
	public static void computeLayout() {
		switch (ArcadeScreen.gridSize) {
		case 8:
			rows = 19;
			cols = 19;
			cellPixelSize = 6;
			// 19 cells of 6 pixels give a 114 by 114 pixel board.
			boardPixelWidth = cols * cellPixelSize;
			boardPixelHeight = rows * cellPixelSize;
			captionOffset = 0;
			boardTopMargin = 8;
			difficultyLabelBottom = 102;
			multiplierLabelBottom = 114;
			arrowsY = 45;
			menuLeftCol = cols / 2 - 2;
			menuRightCol = cols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			boardTop = 4;
			// The sheet, in tile units t: row 0 holds six body tiles. Row 1 holds the fed body.
			// Row 2 holds four tails, then four heads from x 4t. Row 4 holds four eating heads,
			// food from 4t and walls from 8t. Enemy rows follow: body 5t, fed 6t, tail and head
			// 7t, eating head 9t. Puffs sit at 10t, and digits and icons at 11t.
			sheetOffsetX = 0;
			sheetOffsetY = 0;
			tileWidth = 6;
			tileHeight = 6;
			fedBodyY = 0 + tileHeight;
			fedBodyW = tileWidth;
			fedBodyH = tileHeight;
			tailX = 0;
			tailY = fedBodyY + fedBodyH;
			tailW = tileWidth;
			tailH = tileHeight;
			headX = 0 + (tailW << 2);
			headY = tailY;
			headW = tileWidth;
			headH = tileHeight;
			eatingHeadX = 0;
			eatingHeadY = tailY + (tailH << 1);
			eatingHeadW = headW;
			eatingHeadH = headH;
			foodX = eatingHeadX + (eatingHeadW << 2);
			foodY = eatingHeadY;
			foodW = tileWidth;
			foodH = tileHeight;
			enemyBodyX = 0;
			enemyBodyY = eatingHeadY + tileHeight;
			enemyBodyW = tileWidth;
			enemyBodyH = tileHeight;
			enemyFedBodyY = enemyBodyY + enemyBodyH;
			enemyFedBodyW = enemyBodyW;
			enemyFedBodyH = enemyBodyH;
			enemyTailX = enemyBodyX;
			enemyTailY = enemyFedBodyY + enemyFedBodyH;
			enemyTailW = enemyBodyW;
			enemyTailH = enemyBodyH;
			enemyHeadX = enemyBodyX + (enemyTailW << 2);
			enemyHeadY = enemyTailY;
			enemyHeadW = enemyBodyW;
			enemyHeadH = enemyBodyH;
			enemyEatingHeadX = enemyBodyX;
			enemyEatingHeadY = enemyTailY + (enemyTailH << 1);
			enemyEatingHeadW = enemyHeadW;
			enemyEatingHeadH = enemyHeadH;
			spawnPointX = 0 + tileWidth * 9;
			spawnPointY = enemyEatingHeadY;
			spawnPointW = tileWidth;
			spawnPointH = tileHeight;
			spawnAnimX = tileWidth * 6;
			spawnAnimY = enemyBodyY;
			spawnAnimW = tileWidth;
			spawnAnimH = tileHeight;
			foodAppearX = enemyEatingHeadX + (eatingHeadW << 2);
			foodAppearY = enemyEatingHeadY;
			foodAppearW = enemyBodyW;
			foodAppearH = enemyBodyH;
			sparkleX = tileWidth * 6;
			sparkleY = 0;
			sparkleW = tileWidth;
			sparkleH = tileHeight;
			wallX = foodX + (foodW << 2);
			wallY = foodY;
			wallW = tileWidth;
			wallH = tileHeight;
			puffX = 0;
			puffY = enemyEatingHeadY + enemyEatingHeadH;
			puffW = tileWidth;
			puffH = tileWidth;
			smallPuffX = 0 + puffW * 5;
			smallPuffY = enemyEatingHeadY + enemyEatingHeadH;
			smallPuffW = tileWidth;
			smallPuffH = tileWidth;
			// The floor tile is a square three tiles wide, 8t across and 1t down on the sheet,
			// which makes it 18 pixels here.
			floorX = tileWidth << 3;
			floorY = fedBodyY;
			floorW = 18;
			floorH = 18;
			borderX = tailW << 2;
			borderY = tailY;
			borderW = cellPixelSize;
			borderH = cellPixelSize;
			borderCapX = borderX + borderW;
			borderCapY = borderY;
			borderCapW = tileWidth;
			borderCapH = tileHeight;
			blinkX = wallX + (wallW << 1);
			blinkY = wallY;
			blinkW = foodW;
			blinkH = foodH;
			cornerX = tailW << 2;
			cornerY = tailY + tailH;
			cornerW = tileWidth;
			cornerH = tileHeight;
			iconX = 0;
			iconY = puffY + puffH;
			iconW = 9;
			iconH = 9;
			arrowX = sparkleX;
			arrowY = 0;
			arrowW = tileWidth;
			arrowH = tileHeight;
			digitsX = 0;
			digitsY = puffY + puffH;
			digitW = 6;
			digitH = 7;
			gameOverLetterW = 12;
			gameOverLetterH = 12;
			break;
		case 12:
			rows = 19;
			cols = 19;
			cellPixelSize = 9;
			boardPixelWidth = cols * cellPixelSize;
			boardPixelHeight = rows * cellPixelSize;
			captionOffset = 0;
			boardTopMargin = 12;
			difficultyLabelBottom = 141;
			multiplierLabelBottom = 160;
			arrowsY = 70;
			menuLeftCol = cols / 2 - 2;
			menuRightCol = cols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			boardTop = 5;
			sheetOffsetX = 0;
			sheetOffsetY = 0;
			tileWidth = 9;
			tileHeight = 9;
			// With t = 9 the rows work out as fedBodyY 9, tailY 18, eatingHeadY 36, enemyBodyY 45,
			// enemyTailY 63, enemyEatingHeadY 81, puffY 90 and digitsY 99.
			fedBodyY = 0 + tileHeight;
			fedBodyW = tileWidth;
			fedBodyH = tileHeight;
			tailX = 0;
			tailY = fedBodyY + fedBodyH;
			tailW = tileWidth;
			tailH = tileHeight;
			headX = 0 + (tailW << 2);
			headY = tailY;
			headW = tileWidth;
			headH = tileHeight;
			eatingHeadX = 0;
			eatingHeadY = tailY + (tailH << 1);
			eatingHeadW = headW;
			eatingHeadH = headH;
			foodX = eatingHeadX + (eatingHeadW << 2);
			foodY = eatingHeadY;
			foodW = tileWidth;
			foodH = tileHeight;
			enemyBodyX = 0;
			enemyBodyY = eatingHeadY + tileHeight;
			enemyBodyW = tileWidth;
			enemyBodyH = tileHeight;
			enemyFedBodyY = enemyBodyY + enemyBodyH;
			enemyFedBodyW = enemyBodyW;
			enemyFedBodyH = enemyBodyH;
			enemyTailX = enemyBodyX;
			enemyTailY = enemyFedBodyY + enemyFedBodyH;
			enemyTailW = enemyBodyW;
			enemyTailH = enemyBodyH;
			enemyHeadX = enemyBodyX + (enemyTailW << 2);
			enemyHeadY = enemyTailY;
			enemyHeadW = enemyBodyW;
			enemyHeadH = enemyBodyH;
			enemyEatingHeadX = enemyBodyX;
			enemyEatingHeadY = enemyTailY + (enemyTailH << 1);
			enemyEatingHeadW = enemyHeadW;
			enemyEatingHeadH = enemyHeadH;
			spawnPointX = 0 + tileWidth * 9;
			spawnPointY = enemyEatingHeadY;
			spawnPointW = tileWidth;
			spawnPointH = tileHeight;
			spawnAnimX = tileWidth * 6;
			spawnAnimY = enemyBodyY;
			spawnAnimW = tileWidth;
			spawnAnimH = tileHeight;
			foodAppearX = enemyEatingHeadX + (eatingHeadW << 2);
			foodAppearY = enemyEatingHeadY;
			foodAppearW = enemyBodyW;
			foodAppearH = enemyBodyH;
			sparkleX = tileWidth * 6;
			sparkleY = 0;
			sparkleW = tileWidth;
			sparkleH = tileHeight;
			wallX = foodX + (foodW << 2);
			wallY = foodY;
			wallW = tileWidth;
			wallH = tileHeight;
			puffX = 0;
			puffY = enemyEatingHeadY + enemyEatingHeadH;
			puffW = tileWidth;
			puffH = tileWidth;
			smallPuffX = 0 + puffW * 5;
			smallPuffY = enemyEatingHeadY + enemyEatingHeadH;
			smallPuffW = tileWidth;
			smallPuffH = tileWidth;
			floorX = tileWidth << 3;
			floorY = fedBodyY;
			floorW = 27;
			floorH = 27;
			borderX = tailW << 2;
			borderY = tailY;
			borderW = cellPixelSize;
			borderH = cellPixelSize;
			borderCapX = borderX + borderW;
			borderCapY = borderY;
			borderCapW = tileWidth;
			borderCapH = tileHeight;
			blinkX = wallX + (wallW << 1);
			blinkY = wallY;
			blinkW = foodW;
			blinkH = foodH;
			cornerX = tailW << 2;
			cornerY = tailY + tailH;
			cornerW = tileWidth;
			cornerH = tileHeight;
			iconX = 0;
			iconY = puffY + puffH;
			iconW = 9;
			iconH = 9;
			arrowX = sparkleX;
			arrowY = 0;
			arrowW = tileWidth;
			arrowH = tileHeight;
			digitsX = 0;
			digitsY = puffY + puffH;
			digitW = 7;
			digitH = 10;
			gameOverLetterW = 18;
			gameOverLetterH = 18;
			break;
		case 18:
			rows = 19;
			cols = 19;
			cellPixelSize = 12;
			boardPixelWidth = cols * cellPixelSize;
			boardPixelHeight = rows * cellPixelSize;
			// In this size, only screens taller than 290 pixels lift the caption, by 6 pixels.
			captionOffset = GameCanvas.height > 290 ? 6 : 0;
			boardTopMargin = 8;
			menuLeftCol = cols / 2 - 2;
			menuRightCol = cols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			difficultyLabelBottom = 170;
			multiplierLabelBottom = 200;
			arrowsY = 110;
			boardTop = 7;
			sheetOffsetX = 0;
			sheetOffsetY = 0;
			tileWidth = 12;
			tileHeight = 12;
			fedBodyY = 0 + tileHeight;
			fedBodyW = tileWidth;
			fedBodyH = tileHeight;
			tailX = 0;
			tailY = fedBodyY + fedBodyH;
			tailW = tileWidth;
			tailH = tileHeight;
			headX = 0 + (tailW << 2);
			headY = tailY;
			headW = tileWidth;
			headH = tileHeight;
			eatingHeadX = 0;
			eatingHeadY = tailY + (tailH << 1);
			eatingHeadW = headW;
			eatingHeadH = headH;
			foodX = eatingHeadX + (eatingHeadW << 2);
			foodY = eatingHeadY;
			foodW = tileWidth;
			foodH = tileHeight;
			enemyBodyX = 0;
			enemyBodyY = eatingHeadY + tileHeight;
			enemyBodyW = tileWidth;
			enemyBodyH = tileHeight;
			enemyFedBodyY = enemyBodyY + enemyBodyH;
			enemyFedBodyW = enemyBodyW;
			enemyFedBodyH = enemyBodyH;
			enemyTailX = enemyBodyX;
			enemyTailY = enemyFedBodyY + enemyFedBodyH;
			enemyTailW = enemyBodyW;
			enemyTailH = enemyBodyH;
			enemyHeadX = enemyBodyX + (enemyTailW << 2);
			enemyHeadY = enemyTailY;
			enemyHeadW = enemyBodyW;
			enemyHeadH = enemyBodyH;
			enemyEatingHeadX = enemyBodyX;
			enemyEatingHeadY = enemyTailY + (enemyTailH << 1);
			enemyEatingHeadW = enemyHeadW;
			enemyEatingHeadH = enemyHeadH;
			spawnPointX = 0 + tileWidth * 9;
			spawnPointY = enemyEatingHeadY;
			spawnPointW = tileWidth;
			spawnPointH = tileHeight;
			spawnAnimX = tileWidth * 6;
			spawnAnimY = enemyBodyY;
			spawnAnimW = tileWidth;
			spawnAnimH = tileHeight;
			foodAppearX = enemyEatingHeadX + (eatingHeadW << 2);
			foodAppearY = enemyEatingHeadY;
			foodAppearW = enemyBodyW;
			foodAppearH = enemyBodyH;
			sparkleX = tileWidth * 6;
			sparkleY = 0;
			sparkleW = tileWidth;
			sparkleH = tileHeight;
			wallX = foodX + (foodW << 2);
			wallY = foodY;
			wallW = tileWidth;
			wallH = tileHeight;
			puffX = 0;
			puffY = enemyEatingHeadY + enemyEatingHeadH;
			puffW = tileWidth;
			puffH = tileWidth;
			smallPuffX = 0 + puffW * 5;
			smallPuffY = enemyEatingHeadY + enemyEatingHeadH;
			smallPuffW = tileWidth;
			smallPuffH = tileWidth;
			floorX = tileWidth << 3;
			floorY = fedBodyY;
			floorW = 36;
			floorH = 36;
			borderX = tailW << 2;
			borderY = tailY;
			borderW = cellPixelSize;
			borderH = cellPixelSize;
			borderCapX = borderX + borderW;
			borderCapY = borderY;
			borderCapW = tileWidth;
			borderCapH = tileHeight;
			blinkX = wallX + (wallW << 1);
			blinkY = wallY;
			blinkW = foodW;
			blinkH = foodH;
			cornerX = tailW << 2;
			cornerY = tailY + tailH;
			cornerW = tileWidth;
			cornerH = tileHeight;
			iconX = 0;
			iconY = puffY + puffH;
			iconW = 9;
			iconH = 9;
			arrowX = 0 + tileWidth * 6;
			arrowY = 0;
			arrowW = tileWidth;
			arrowH = tileHeight;
			digitsX = 0;
			digitsY = puffY + puffH;
			digitW = 10;
			digitH = 12;
			gameOverLetterW = 24;
			gameOverLetterH = 24;
			break;
		case 36:
			rows = 19;
			cols = 19;
			cellPixelSize = 24;
			boardPixelWidth = cols * cellPixelSize;
			boardPixelHeight = rows * cellPixelSize;
			captionOffset = 12;
			boardTopMargin = 16;
			menuLeftCol = cols / 2 - 2;
			menuRightCol = cols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			difficultyLabelBottom = 350;
			multiplierLabelBottom = 412;
			arrowsY = 220;
			boardTop = 14;
			sheetOffsetX = 0;
			sheetOffsetY = 0;
			tileWidth = 24;
			tileHeight = 24;
			fedBodyY = 0 + tileHeight;
			fedBodyW = tileWidth;
			fedBodyH = tileHeight;
			tailX = 0;
			tailY = fedBodyY + fedBodyH;
			tailW = tileWidth;
			tailH = tileHeight;
			headX = 0 + (tailW << 2);
			headY = tailY;
			headW = tileWidth;
			headH = tileHeight;
			eatingHeadX = 0;
			eatingHeadY = tailY + (tailH << 1);
			eatingHeadW = headW;
			eatingHeadH = headH;
			foodX = eatingHeadX + (eatingHeadW << 2);
			foodY = eatingHeadY;
			foodW = tileWidth;
			foodH = tileHeight;
			enemyBodyX = 0;
			enemyBodyY = eatingHeadY + tileHeight;
			enemyBodyW = tileWidth;
			enemyBodyH = tileHeight;
			enemyFedBodyY = enemyBodyY + enemyBodyH;
			enemyFedBodyW = enemyBodyW;
			enemyFedBodyH = enemyBodyH;
			enemyTailX = enemyBodyX;
			enemyTailY = enemyFedBodyY + enemyFedBodyH;
			enemyTailW = enemyBodyW;
			enemyTailH = enemyBodyH;
			enemyHeadX = enemyBodyX + (enemyTailW << 2);
			enemyHeadY = enemyTailY;
			enemyHeadW = enemyBodyW;
			enemyHeadH = enemyBodyH;
			enemyEatingHeadX = enemyBodyX;
			enemyEatingHeadY = enemyTailY + (enemyTailH << 1);
			enemyEatingHeadW = enemyHeadW;
			enemyEatingHeadH = enemyHeadH;
			spawnPointX = 0 + tileWidth * 9;
			spawnPointY = enemyEatingHeadY;
			spawnPointW = tileWidth;
			spawnPointH = tileHeight;
			spawnAnimX = tileWidth * 6;
			spawnAnimY = enemyBodyY;
			spawnAnimW = tileWidth;
			spawnAnimH = tileHeight;
			foodAppearX = enemyEatingHeadX + (eatingHeadW << 2);
			foodAppearY = enemyEatingHeadY;
			foodAppearW = enemyBodyW;
			foodAppearH = enemyBodyH;
			sparkleX = tileWidth * 6;
			sparkleY = 0;
			sparkleW = tileWidth;
			sparkleH = tileHeight;
			wallX = foodX + (foodW << 2);
			wallY = foodY;
			wallW = tileWidth;
			wallH = tileHeight;
			puffX = 0;
			puffY = enemyEatingHeadY + enemyEatingHeadH;
			puffW = tileWidth;
			puffH = tileWidth;
			smallPuffX = 0 + puffW * 5;
			smallPuffY = enemyEatingHeadY + enemyEatingHeadH;
			smallPuffW = tileWidth;
			smallPuffH = tileWidth;
			floorX = tileWidth << 3;
			floorY = fedBodyY;
			floorW = 72;
			floorH = 72;
			borderX = tailW << 2;
			borderY = tailY;
			borderW = cellPixelSize;
			borderH = cellPixelSize;
			borderCapX = borderX + borderW;
			borderCapY = borderY;
			borderCapW = tileWidth;
			borderCapH = tileHeight;
			blinkX = wallX + (wallW << 1);
			blinkY = wallY;
			blinkW = foodW;
			blinkH = foodH;
			cornerX = tailW << 2;
			cornerY = tailY + tailH;
			cornerW = tileWidth;
			cornerH = tileHeight;
			iconX = 0;
			iconY = puffY + puffH;
			iconW = 18;
			iconH = 18;
			arrowX = 0 + tileWidth * 6;
			arrowY = 0;
			arrowW = tileWidth;
			arrowH = tileHeight;
			digitsX = 0;
			digitsY = puffY + puffH;
			digitW = 20;
			digitH = 24;
			gameOverLetterW = 48;
			gameOverLetterH = 48;
			break;
		case 48:
			rows = 19;
			cols = 19;
			// Screens 704 pixels wide or more use 36-pixel cells, and loadGraphics then loads the
			// larger sheet; narrower screens use 32-pixel cells.
			cellPixelSize = GameCanvas.width >= 704 ? 36 : 32;
			boardPixelWidth = cols * cellPixelSize;
			boardPixelHeight = rows * cellPixelSize;
			captionOffset = 0;
			boardTopMargin = GameCanvas.width >= 704 ? 32 : 0;
			menuLeftCol = cols / 2 - 2;
			menuRightCol = cols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			multiplierLabelBottom = 544;
			difficultyLabelBottom = 472;
			arrowsY = 300;
			boardTop = 16;
			sheetOffsetX = 0;
			sheetOffsetY = 0;
			tileHeight = tileWidth = GameCanvas.width >= 704 ? 36 : 32;
			fedBodyY = 0 + tileHeight;
			fedBodyW = tileWidth;
			fedBodyH = tileHeight;
			tailX = 0;
			tailY = fedBodyY + fedBodyH;
			tailW = tileWidth;
			tailH = tileHeight;
			headX = 0 + (tailW << 2);
			headY = tailY;
			headW = tileWidth;
			headH = tileHeight;
			eatingHeadX = 0;
			eatingHeadY = tailY + (tailH << 1);
			eatingHeadW = headW;
			eatingHeadH = headH;
			foodX = eatingHeadX + (eatingHeadW << 2);
			foodY = eatingHeadY;
			foodW = tileWidth;
			foodH = tileHeight;
			enemyBodyX = 0;
			enemyBodyY = eatingHeadY + tileHeight;
			enemyBodyW = tileWidth;
			enemyBodyH = tileHeight;
			enemyFedBodyY = enemyBodyY + enemyBodyH;
			enemyFedBodyW = enemyBodyW;
			enemyFedBodyH = enemyBodyH;
			enemyTailX = enemyBodyX;
			enemyTailY = enemyFedBodyY + enemyFedBodyH;
			enemyTailW = enemyBodyW;
			enemyTailH = enemyBodyH;
			enemyHeadX = enemyBodyX + (enemyTailW << 2);
			enemyHeadY = enemyTailY;
			enemyHeadW = enemyBodyW;
			enemyHeadH = enemyBodyH;
			enemyEatingHeadX = enemyBodyX;
			enemyEatingHeadY = enemyTailY + (enemyTailH << 1);
			enemyEatingHeadW = enemyHeadW;
			enemyEatingHeadH = enemyHeadH;
			spawnPointX = 0 + tileWidth * 9;
			spawnPointY = enemyEatingHeadY;
			spawnPointW = tileWidth;
			spawnPointH = tileHeight;
			spawnAnimX = tileWidth * 6;
			spawnAnimY = enemyBodyY;
			spawnAnimW = tileWidth;
			spawnAnimH = tileHeight;
			foodAppearX = enemyEatingHeadX + (eatingHeadW << 2);
			foodAppearY = enemyEatingHeadY;
			foodAppearW = enemyBodyW;
			foodAppearH = enemyBodyH;
			sparkleX = tileWidth * 6;
			sparkleY = 0;
			sparkleW = tileWidth;
			sparkleH = tileHeight;
			wallX = foodX + (foodW << 2);
			wallY = foodY;
			wallW = tileWidth;
			wallH = tileHeight;
			puffX = 0;
			puffY = enemyEatingHeadY + enemyEatingHeadH;
			puffW = tileWidth;
			puffH = tileWidth;
			smallPuffX = 0 + puffW * 5;
			smallPuffY = enemyEatingHeadY + enemyEatingHeadH;
			smallPuffW = tileWidth;
			smallPuffH = tileWidth;
			floorX = tileWidth << 3;
			floorY = fedBodyY;
			floorW = tileWidth * 3;
			floorH = tileHeight * 3;
			borderX = tailW << 2;
			borderY = tailY;
			borderW = cellPixelSize;
			borderH = cellPixelSize;
			borderCapX = borderX + borderW;
			borderCapY = borderY;
			borderCapW = tileWidth;
			borderCapH = tileHeight;
			blinkX = wallX + (wallW << 1);
			blinkY = wallY;
			blinkW = foodW;
			blinkH = foodH;
			cornerX = tailW << 2;
			cornerY = tailY + tailH;
			cornerW = tileWidth;
			cornerH = tileHeight;
			iconX = 0;
			iconY = puffY + puffH;
			iconW = 18;
			iconH = 18;
			arrowX = sparkleX;
			arrowY = 0;
			arrowW = tileWidth;
			arrowH = tileHeight;
			digitsX = 0;
			digitsY = puffY + puffH;
			digitW = 20;
			digitH = 24;
			gameOverLetterW = 72;
			gameOverLetterH = 72;
			break;
		default:
			rows = 19;
			cols = 19;
			// Grid sizes not listed above land here. Screens 352 pixels wide or more get 18-pixel
			// cells; narrower ones get 16-pixel cells.
			cellPixelSize = GameCanvas.width >= 352 ? 18 : 16;
			boardPixelWidth = cols * cellPixelSize;
			boardPixelHeight = rows * cellPixelSize;
			captionOffset = 0;
			boardTopMargin = GameCanvas.width >= 352 ? 16 : 0;
			menuLeftCol = cols / 2 - 2;
			menuRightCol = cols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			multiplierLabelBottom = 272;
			difficultyLabelBottom = 236;
			arrowsY = 150;
			boardTop = 8;
			sheetOffsetX = 0;
			sheetOffsetY = 0;
			tileHeight = tileWidth = GameCanvas.width >= 352 ? 18 : 16;
			fedBodyY = 0 + tileHeight;
			fedBodyW = tileWidth;
			fedBodyH = tileHeight;
			tailX = 0;
			tailY = fedBodyY + fedBodyH;
			tailW = tileWidth;
			tailH = tileHeight;
			headX = 0 + (tailW << 2);
			headY = tailY;
			headW = tileWidth;
			headH = tileHeight;
			eatingHeadX = 0;
			eatingHeadY = tailY + (tailH << 1);
			eatingHeadW = headW;
			eatingHeadH = headH;
			foodX = eatingHeadX + (eatingHeadW << 2);
			foodY = eatingHeadY;
			foodW = tileWidth;
			foodH = tileHeight;
			enemyBodyX = 0;
			enemyBodyY = eatingHeadY + tileHeight;
			enemyBodyW = tileWidth;
			enemyBodyH = tileHeight;
			enemyFedBodyY = enemyBodyY + enemyBodyH;
			enemyFedBodyW = enemyBodyW;
			enemyFedBodyH = enemyBodyH;
			enemyTailX = enemyBodyX;
			enemyTailY = enemyFedBodyY + enemyFedBodyH;
			enemyTailW = enemyBodyW;
			enemyTailH = enemyBodyH;
			enemyHeadX = enemyBodyX + (enemyTailW << 2);
			enemyHeadY = enemyTailY;
			enemyHeadW = enemyBodyW;
			enemyHeadH = enemyBodyH;
			enemyEatingHeadX = enemyBodyX;
			enemyEatingHeadY = enemyTailY + (enemyTailH << 1);
			enemyEatingHeadW = enemyHeadW;
			enemyEatingHeadH = enemyHeadH;
			spawnPointX = 0 + tileWidth * 9;
			spawnPointY = enemyEatingHeadY;
			spawnPointW = tileWidth;
			spawnPointH = tileHeight;
			spawnAnimX = tileWidth * 6;
			spawnAnimY = enemyBodyY;
			spawnAnimW = tileWidth;
			spawnAnimH = tileHeight;
			foodAppearX = enemyEatingHeadX + (eatingHeadW << 2);
			foodAppearY = enemyEatingHeadY;
			foodAppearW = enemyBodyW;
			foodAppearH = enemyBodyH;
			sparkleX = tileWidth * 6;
			sparkleY = 0;
			sparkleW = tileWidth;
			sparkleH = tileHeight;
			wallX = foodX + (foodW << 2);
			wallY = foodY;
			wallW = tileWidth;
			wallH = tileHeight;
			puffX = 0;
			puffY = enemyEatingHeadY + enemyEatingHeadH;
			puffW = tileWidth;
			puffH = tileWidth;
			smallPuffX = 0 + puffW * 5;
			smallPuffY = enemyEatingHeadY + enemyEatingHeadH;
			smallPuffW = tileWidth;
			smallPuffH = tileWidth;
			floorX = tileWidth << 3;
			floorY = fedBodyY;
			floorW = tileWidth * 3;
			floorH = tileHeight * 3;
			borderX = tailW << 2;
			borderY = tailY;
			borderW = cellPixelSize;
			borderH = cellPixelSize;
			borderCapX = borderX + borderW;
			borderCapY = borderY;
			borderCapW = tileWidth;
			borderCapH = tileHeight;
			blinkX = wallX + (wallW << 1);
			blinkY = wallY;
			blinkW = foodW;
			blinkH = foodH;
			cornerX = tailW << 2;
			cornerY = tailY + tailH;
			cornerW = tileWidth;
			cornerH = tileHeight;
			iconX = 0;
			iconY = puffY + puffH;
			iconW = 9;
			iconH = 9;
			arrowX = sparkleX;
			arrowY = 0;
			arrowW = tileWidth;
			arrowH = tileHeight;
			digitsX = 0;
			digitsY = puffY + puffH;
			digitW = 10;
			digitH = 12;
			gameOverLetterW = 36;
			gameOverLetterH = 36;
			break;
		}

		// Half a grid unit, for example 24 pixels when gridSize is 48.
		footerGap = frameInset = ArcadeScreen.gridSize / 2;
	}

	/**
	 * Caches the screen width in a static field, so every instance shares the value.
	 */
	public SnakeScreen(GameMidlet midlet) {
		super(midlet);
		screenWidth = GameMidlet.screenWidth;
	}

	/**
	 * Renders text into an outlined image and shows it as an overlay group. The group is centred
	 * horizontally, with its bottom captionOffset above the top of this screen's bounds. HUD items
	 * are hidden while it is up. captionGroup holds only the latest caption, so hideCaption must
	 * run before another one is shown.
	 */
	private final void showCaption(String text) {
		BitmapFont font = this.context.getFont();
		Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
		OptionMenu menu = new OptionMenu(font, alignment, text, new int[] { 0, 0, 0, 0 });
		menu.setOutline(GameCanvas.outlineColor);
		Image image = GameCanvas.outlineImage(menu.render(), GameCanvas.outlineColor);
		this.captionGroup = new SpriteGroup();
		this.captionGroup.addChild(new Sprite(new Drawable(image)));
		this.captionGroup.setBottom(this.getBounds()[1] - captionOffset);
		this.captionGroup.position[0] = screenWidth / 2 + ArcadeScreen.menuLeft;
		this.captionGroup.pendingPaints = SpriteGroup.paintsPerChange;
		((GameCanvas) this.context).addOverlay(this.captionGroup);
		this.hideItems();
	}

	/**
	 * Releases the current caption and brings the HUD back; captionGroup must not be null.
	 */
	private final void hideCaption() {
		this.captionGroup.release();
		this.refreshHud();
		this.repaintOverlay();
		this.showItems();
	}

	/**
	 * Levels 1 to 5 give moveDelay 6 - level and a multiplier equal to the level. For example,
	 * level 4 steps every 2 updates and multiplies points by 4. Any other value changes only the
	 * stored difficulty. The labels must already exist, which is why newGame builds them first.
	 */
	private final void setDifficulty(int newDifficulty) {
		this.difficulty = newDifficulty;
		switch (newDifficulty) {
		case 1:
			this.moveDelay = 5;
			this.scoreMultiplier = 1;
			this.difficultyLabel.setText(this.context.getText("M_SNAKE_DIFFICULTY0", "slowcoach"));
			this.multiplierLabel.setText(this.context.getText("M_SNAKE_SCORE", "score") + " x " + this.scoreMultiplier);
			break;
		case 2:
			this.moveDelay = 4;
			this.scoreMultiplier = 2;
			this.difficultyLabel.setText(this.context.getText("M_SNAKE_DIFFICULTY1", "sunday driver"));
			this.multiplierLabel.setText(this.context.getText("M_SNAKE_SCORE", "score") + " x " + this.scoreMultiplier);
			break;
		case 3:
			this.moveDelay = 3;
			this.scoreMultiplier = 3;
			this.difficultyLabel.setText(this.context.getText("M_SNAKE_DIFFICULTY2", "cruiser"));
			this.multiplierLabel.setText(this.context.getText("M_SNAKE_SCORE", "score") + " x " + this.scoreMultiplier);
			break;
		case 4:
			this.moveDelay = 2;
			this.scoreMultiplier = 4;
			this.difficultyLabel.setText(this.context.getText("M_SNAKE_DIFFICULTY3", "boy racer"));
			this.multiplierLabel.setText(this.context.getText("M_SNAKE_SCORE", "score") + " x " + this.scoreMultiplier);
			break;
		case 5:
			this.moveDelay = 1;
			this.scoreMultiplier = 5;
			this.difficultyLabel.setText(this.context.getText("M_SNAKE_DIFFICULTY4", "mentalist"));
			this.multiplierLabel.setText(this.context.getText("M_SNAKE_SCORE", "score") + " x " + this.scoreMultiplier);
		}

		this.invalidate();
	}

	/**
	 * Offers a restart only while the game-over letters are showing (state 13) and the score does
	 * not count as a high score; otherwise the game ends at once. State 15 means the game has
	 * already ended, so repeated calls from the timer and from a key press are ignored.
	 */
	private void askTryAgain() {
		if (this.state == 15) {
			return;
		}

		if (!this.context.isHighScore(this.score) && this.state == 13) {
			// The dialog ends in state 14, which is the state onKeyReleased waits in for the
			// answer.
			this.state = 15;
			this.tryAgainGroup = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
			this.tryAgainGroup.properties[2] = 26;
			this.context.addLabel(this.tryAgainGroup, this.context.getText("M_TRY_AGAIN"), (short)0, 0, new int[] { ArcadeScreen.gridSize / 3, ArcadeScreen.gridSize / 3, ArcadeScreen.gridSize / 3, ArcadeScreen.gridSize / 3 });
			// "#" marks the yes button at the bottom right and "*" the no button at the bottom
			// left. In state 14, onKeyReleased maps key codes 35 and 42 to these buttons.
			Sprite yesButton = this.context.addLabel(this.tryAgainGroup, GameMidlet.useMarkers ? "# " + this.context.getText("M_YES", "yes") : this.context.getText("M_YES", "yes"), (short)29, 0);
			yesButton.setBottom(GameCanvas.height);
			yesButton.setRight(GameCanvas.width);
			yesButton.listener = this;
			Sprite noButton = this.context.addLabel(this.tryAgainGroup, GameMidlet.useMarkers ? "* " + this.context.getText("M_NO", "no") : this.context.getText("M_NO", "no"), (short)30, 0);
			noButton.setBottom(GameCanvas.height);
			noButton.setLeft(0);
			noButton.listener = this;
			this.state = 14;
			((GameCanvas) this.context).addOverlay(this.tryAgainGroup);
		} else {
			this.finishGame();
		}
	}

	/**
	 * Restores the menu font before leaving, because the game runs with smallFont.
	 */
	private final void finishGame() {
		if (tryAgainGroup != null) tryAgainGroup.release();

		state = 15;
		context.setFont(menuFont);
		context.exitGame();
	}

	/**
	 * Tightens the tuning for the next level. The modulo tests on ghostMoveDelay and ghostSkill
	 * use the level being left, while those on moveDelay and lives use the level being entered.
	 * Example from level 4: startLength and ghostAggression rise and ghostSpawnDelay drops by 96.
	 * Since 4 is even, ghostSkill rises. level becomes 5, and 5 % 5 == 0 adds a life.
	 */
	private final void advanceLevel() {
		startLength++;
		ghostAggression++;

		if(level % 5 == 0) {
			ghostMoveDelay--;
		}

		ghostSpawnDelay -= 96;

		if(level % 2 == 0) {
			ghostSkill++;
		}

		level++;

		// The snake speeds up only at levels 50, 100 and so on, and never below one step per
		// update.
		if(level % 50 == 0 && moveDelay > 1) {
			moveDelay--;
		}

		if(level % 5 == 0) {
			lives++;
			setItemValue(context.getText("G_LIVES", "lives"), lives);
		}
	}

	/**
	 * Resets the board for the current level. It clears the cells and live sprites, replaces the
	 * food and enemy-spawn timers, resets per-level counters, and loads the layout. It then places
	 * a three-cell snake with its head on the start cell. Only the enemy timer is scheduled here;
	 * the food timer is first scheduled when play begins from state 6.
	 */
	private final void startLevel() {
		for(int row = 0; row < rows; row++) {
			for(int col = 0; col < cols; col++) {
				cells[col][row] = 0;
			}
		}

		for(int row = 0; row < rows; row++) {
			for(int col = 0; col < cols; col++) {
				liveSprites[col][row] = null;
			}
		}

		liveSpriteList.removeAllElements();
		liveSpriteGroup.clearChildren();
		headSprite.release();
		tailSprite.release();
		// The timers are null only before the first level has been started.
		if(foodTimer != null) {
			foodTimer.listener = null;
			foodTimer.release();
			ghostTimer.listener = null;
			ghostTimer.release();
		}

		// Clears musicPlaying, so startMusic can start the track again.
		onClose();

		ghostTimer = new Sprite();
		ghostTimer.properties[2] = 21;
		ghostTimer.listener = this;
		// The first spawn attempt fires after ghostSpawnDelay ticks, as event 17.
		ghostTimer.schedule((short)ghostSpawnDelay, (byte)17);
		insertChild(ghostTimer, 0);
		foodTimer = new Sprite();
		foodTimer.properties[2] = 16;
		foodTimer.listener = this;
		insertChild(foodTimer, 0);
		bonusCellCount = 0;
		foodCount = 0;
		snakeLength = 3;
		direction = -1;
		lastDirection = 8;
		// The snake starts with 3 segments and then grows by startLength - 1 more. For example, it
		// grows by 2 at level 2, where startLength is 3.
		growth = startLength - 1;
		moveTick = 0;
		wrapEdges = true;
		foodValue = 5;
		bonusValue = 10;
		headVisible = true;
		activeGhosts = 0;
		pendingGhosts = 0;
		ghosts = new Vector();
		finishedGhosts = new Vector();
		spawnPoints = new Vector();
		foodPositions = new Vector();
		headSprite = new Sprite(headTiles[0]);
		headSprite.properties[2] = 6;
		tailSprite = new Sprite(tailTiles[0]);
		// loadLevel sets startCol and startRow, so head placement has to come after it.
		loadLevel(level);
		headCol = startCol;
		headRow = startRow;
		tailCol = headCol;
		// Assumes the start cell is at row 2 or lower, because the tail goes two rows above it.
		tailRow = headRow - 2;
		if (restartingLevel) {
			// Each killed enemy consumes one spawn point, always the first left in the list, so a
			// restarted level hatches that many fewer.
			for (int i = 0; i < killedGhosts; i++) {
				int[] point = (int[]) spawnPoints.elementAt(0);
				removeSpawnPoint(point[0], point[1]);
			}
			restartingLevel = false;
		} else {
			// A fresh level starts with no kills counted.
			killedGhosts = 0;
		}
	}

	/**
	 * Starts the next game-over letter blinking and adds a ring burst at its position, tagged 23.
	 * When the burst finishes, onFinished stops that blink and reveals the following letter, so
	 * the eight letters appear one after another.
	 */
	private final void revealNextLetter() {
		Sprite letter = gameOverLetters[revealedLetters];
		letter.setBlinkRate(1);
		int[] letterPosition = letter.position;
		ImageBitmap imageBitmap = new ImageBitmap(GameMidlet.screenWidth / 2);
		imageBitmap.color = burstColor;
		imageBitmap.shadowColor = burstShadowColor;
		imageBitmap.setRings(6);
		imageBitmap.radius = GameMidlet.screenWidth / 2;
		Drawable burst = new Drawable(imageBitmap);
		Sprite sprite = new Sprite(letterPosition[0], letterPosition[1], burst);
		sprite.properties[2] = 23;
		sprite.listener = this;
		addChild(sprite);
		revealedLetters++;
	}

	/**
	 * Releases the letters and any burst sprites (tag 23) still among this screen's children.
	 */
	private final void removeGameOverLetters() {
		for (int i = 0; i < gameOverLetters.length; i++) {
			if (gameOverLetters[i] != null) {
				gameOverLetters[i].release();
			}
		}

		for (Sprite sprite = getFirstChild(); sprite != null; sprite = sprite.next) {
			if (sprite.properties[2] == 23) {
				sprite.release();
			}
		}

	}

	/**
	 * Repaints the whole level image: floor first, then every cell on top, including live sprites.
	 */
	private final void redrawBoard() {
		drawFloor(0, 0, boardPixelWidth, boardPixelHeight);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				drawCell(col, row, true);
			}
		}
	}

	/**
	 * Draws one cell's contents into the level image in priority order: snake segment, wall, live
	 * sprite, then a spawn point. An empty cell draws nothing, so callers lay floor first.
	 * Out-of-range cells are ignored, which lets callers pass neighbours of edge cells. With
	 * drawLive false, live sprites are skipped; redrawCellsIn relies on that so it does not
	 * recurse into the sprite it is repainting around.
	 */
	final void drawCell(int col, int row, boolean drawLive) {
		if (col >= cols || row >= rows || col < 0 || row < 0) {
			return;
		}

		int tileValue = cells[col][row];

		if ((tileValue & 0x100) > 0) {
			drawSnakeSegment(col, row);
			return;
		}
		if ((tileValue & 0x400) > 0) {
			drawWall(col, row);
			return;
		}
		if ((tileValue & 0x800) > 0) {
			if(!drawLive) {
				return;
			}

			Sprite sprite = liveSpriteAt(col, row);
			int[] area = sprite.getBounds();
			// The sprite can be larger than its cell, so its whole area is repainted in order:
			// floor, then the cells under it with the sprite hidden, then the sprite itself.
			drawFloor(area[0], area[1], area[2], area[3]);
			sprite.hide();
			redrawCellsIn(area[0], area[1], area[2], area[3]);
			sprite.show();
			sprite.paint(0, 0, levelGraphics);
			int[] paintedArea = sprite.getBounds();
			// Cells in the row at the sprite's bottom edge are drawn again. For example, a
			// 16-pixel sprite centred in row 3, with 16-pixel cells, has its bottom at 64, so row
			// 64 / 16 = 4 is repainted across its columns.
			int firstCol = paintedArea[0] / cellPixelSize;
			int lastCol = (paintedArea[0] + paintedArea[2]) / cellPixelSize;
			int belowRow = (paintedArea[1] + paintedArea[3]) / cellPixelSize;

			// repaint the cells the sprite overlaps below it
			for (int overlapCol = firstCol; overlapCol <= lastCol; overlapCol++) {
				redrawCell(overlapCol, belowRow);
			}

			// redrawCell leaves a one-cell clip behind, so the full-board clip is restored here.
			levelGraphics.setClip(0, 0, boardPixelWidth, boardPixelHeight);
			return;
		}
		// A spawn point is drawn only while its cell has no live sprite. Once its spawn animation
		// is live, the 0x800 branch above takes over.
		if ((tileValue & 0x800000) > 0 && (tileValue & 0x10000) == 0) {
			drawSpriteAt(spawnPointSprite, col, row);
		}
	}

	/**
	 * Works like drawCell but is clipped to the one cell square, and it paints a live sprite
	 * directly without the surrounding repaint. It leaves the clip set to that cell, so callers
	 * must restore the clip.
	 */
	private final void redrawCell(int col, int row) {
		if (col >= cols || row >= rows || col < 0 || row < 0) {
			return;
		}
		clipRect[0] = col * cellPixelSize;
		clipRect[1] = row * cellPixelSize;
		clipRect[2] = cellPixelSize;
		clipRect[3] = cellPixelSize;
		levelGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], cellPixelSize);
		int tileValue = cells[col][row];
		if ((tileValue & 0x100) > 0) {
			drawSnakeSegment(col, row);
		} else if ((tileValue & 0x400) > 0) {
			drawWall(col, row);
		} else if ((tileValue & 0x800) > 0) {
			drawSpriteAt(liveSpriteAt(col, row), col, row);
		} else if ((tileValue & 0x800000) > 0 && (tileValue & 0x10000) == 0) {
			drawSpriteAt(spawnPointSprite, col, row);
		}

	}

	/**
	 * Returns the tail tile index from the exit nibble, chosen by the side the next segment lies
	 * on: 0 left, 1 right, 2 below, 3 above. headFrame uses the same numbering. Any other nibble,
	 * such as none or two bits, gives 0.
	 */
	final int tailFrame(int col, int row) {
		switch (cells[col][row] & 0xf) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 4:
			return 3;
		case 8:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Entry bits 0x10, 0x20, 0x40 and 0x80 mean the previous segment lies left, right, above or
	 * below. They map to the same indexes 0 to 3 as tailFrame, for example 0x40 (above) gives 3.
	 */
	final int headFrame(int col, int row) {
		switch (cells[col][row] & 0xf0) {
		case 16:
			return 0;
		case 32:
			return 1;
		case 64:
			return 3;
		case 128:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Moves the sprite to the cell's top-left corner and paints it into the level image. Food
	 * sprites (tags 7, 8 and 13) keep the centred position placeFood gave them.
	 */
	final void drawSpriteAt(Sprite sprite, int col, int row) {
		short tag = sprite.properties[2];
		if (tag != 7 && tag != 8 && tag != 13) {
			sprite.setLeft(col * cellPixelSize);
			sprite.setTop(row * cellPixelSize);
		}

		sprite.paint(0, 0, levelGraphics);
	}

	/**
	 * The wall frame is the neighbour mask applyLevel stored in the low nibble, giving 16
	 * variants. For example, walls to the left and below give 1 | 8 = frame 9. Cells with 0x10000
	 * are skipped.
	 */
	private final void drawWall(int col, int row) {
		if ((cells[col][row] & 0x10000) > 0) {
			return;
		}
		wallTiles.setFrame(cells[col][row] & 0xf);
		drawSpriteAt(wallSprite, col, row);
	}

	/**
	 * Chooses the tile for a snake cell: the head (the eating variant in the update where food was
	 * eaten), the tail (frame 1 if fed, 0 if not), a fed body tile, or a plain body tile shaped by
	 * bodyFrame. Cells flagged 0x200000 or 0x400000 are not drawn.
	 */
	private final void drawSnakeSegment(int col, int row) {
		if (col < 0 || col >= cols || row < 0 || row >= rows) {
			return;
		}
		if ((cells[col][row] & 0x200000) > 0 || (cells[col][row] & 0x400000) > 0) {
			return;
		}
		int frame = bodyFrame(col, row);
		if (headVisible && col == headCol && row == headRow) {
			int headIndex = headFrame(headCol, headRow);
			if (!eating) {
				segmentSprite.setDrawable(headTiles[headIndex]);
			} else {
				segmentSprite.setDrawable(eatingHeadTiles[headIndex]);
			}
		} else if ((cells[col][row] & 0x1000) > 0) {
			if (col == tailCol && row == tailRow) {
				int tailIndex = tailFrame(tailCol, tailRow);
				tailTiles[tailIndex].setFrame(1);
				segmentSprite.setDrawable(tailTiles[tailIndex]);
			} else {
				segmentSprite.setDrawable(fedBodyTiles[frame]);
			}
		} else if (col == tailCol && row == tailRow) {
			int tailIndex = tailFrame(tailCol, tailRow);
			tailTiles[tailIndex].setFrame(0);
			segmentSprite.setDrawable(tailTiles[tailIndex]);
		} else {
			segmentSprite.setDrawable(bodyTiles[frame]);
		}

		drawSpriteAt(segmentSprite, col, row);
	}

	/**
	 * Maps the two sides a body segment joins to one of six tiles: 0 above and below, 1 left and
	 * right, 2 right and below, 3 left and below, 4 left and above, 5 right and above. The pair
	 * reads the same either way round; for example, exit 2 with entry 0x80 and exit 8 with entry
	 * 0x20 both give 2. Unmatched pairs fall back to 0.
	 */
	final int bodyFrame(int col, int row) {
		int frame = 0;

		switch (cells[col][row] & 0xf) {
		case 1:
			switch (cells[col][row] & 0xf0) {
			case 32:
				frame = 1;
				break;
			case 64:
				frame = 4;
				break;
			case 128:
				frame = 3;
			}

			break;
		case 2:
			switch (cells[col][row] & 0xf0) {
			case 16:
				frame = 1;
				break;
			case 64:
				frame = 5;
				break;
			case 128:
				frame = 2;
			}

			break;
		case 4:
			switch (cells[col][row] & 0xf0) {
			case 16:
				frame = 4;
				break;
			case 32:
				frame = 5;
				break;
			case 128:
				frame = 0;
			}

			break;
		case 8:
			switch (cells[col][row] & 0xf0) {
			case 16:
				frame = 3;
				break;
			case 32:
				frame = 2;
				break;
			case 64:
				frame = 0;
			}
		}

		return frame;
	}

	private final Sprite liveSpriteAt(int col, int row) {
		return liveSprites[col][row];
	}

	/**
	 * Registers an animated sprite for a cell in the grid, list and group, and stores {col, row}
	 * in userData for later redraws. The caller sets the cell's 0x800 flag. order is 2 * row + 1,
	 * so it grows with the row.
	 */
	private final void addLiveSprite(Sprite sprite, int col, int row) {
		sprite.userData = new int[] { col, row };
		sprite.order = (row << 1) + 1;
		liveSprites[col][row] = sprite;
		liveSpriteList.addElement(sprite);
		liveSpriteGroup.addChild(sprite);
	}

	/**
	 * Undoes addLiveSprite and clears the cell's 0x800 flag. If there is no sprite at the cell, it
	 * only prints a message and a stack trace, and nothing changes.
	 */
	private final void removeLiveSprite(int col, int row) {
		if (liveSprites[col][row] == null) {
			System.out.println("");
			System.out.println("No live sprite at " + col + ", " + row);
			new Exception().printStackTrace();
			System.out.println("");
		} else {
			cells[col][row] &= ~0x800;
			liveSpriteList.removeElement(liveSprites[col][row]);
			liveSpriteGroup.removeChild(liveSprites[col][row]);
			liveSprites[col][row] = null;
		}
	}

	/**
	 * Redraws every cell that touches a pixel rectangle, widened one pixel upward, without live
	 * sprites. The cell range is inclusive at both ends: for example, with 16-pixel cells, x 16
	 * and width 16 cover columns 1 and 2. The clip ends up covering the full board, and drawCell
	 * ignores cells outside the grid.
	 */
	private final void redrawCellsIn(int x, int y, int width, int height) {
		y--;
		height++;
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = width;
		clipRect[3] = height;
		levelGraphics.setClip(x >= 0 ? x : 0, y >= 0 ? y : 0, width + (x >= 0 ? 0 : x), height + (y >= 0 ? 0 : y));
		levelGraphics.setClip(0, 0, boardPixelWidth, boardPixelHeight);
		int firstCol = x / cellPixelSize;
		int lastCol = (x + width) / cellPixelSize;
		int firstRow = y / cellPixelSize;
		int lastRow = (y + height) / cellPixelSize;

		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				drawCell(col, row, false);
			}
		}

	}

	/**
	 * Paints floor over one cell, then redraws the cell directly below it, clipped to that lower
	 * cell. It finishes with the full-board clip.
	 */
	final void clearCell(int col, int row) {
		if (col >= cols || row >= rows || col < 0 || row < 0) {
			return;
		}

		drawFloor(col * cellPixelSize, row * cellPixelSize, tileWidth, tileHeight);
		redrawCell(col, row + 1);
		levelGraphics.setClip(0, 0, boardPixelWidth, boardPixelHeight);
	}

	/**
	 * Tiles the floor image over a rectangle, with tiles anchored at the board origin so any
	 * partial repaint lines up with the rest of the floor. The first two loops step to the first
	 * tile that reaches the rectangle. The nested loop then paints tiles until they pass its right
	 * and bottom edges. While the board is closing (state 8), black lines are drawn on every other
	 * row.
	 */
	private final void drawFloor(int x, int y, int width, int height) {
		levelGraphics.setClip(x, y, width, height);
		floorSprite.setLeft(0);
		floorSprite.setTop(0);

		while (floorSprite.getRight() < x) {
			floorSprite.position[0] += floorW;
		}

		while (floorSprite.getBottom() < y) {
			floorSprite.position[1] += floorH;
		}

		int startX = floorSprite.position[0];

		while (floorSprite.getBounds()[1] < y + height) {
			while (floorSprite.getBounds()[0] < x + width) {
				floorSprite.paint(0, 0, levelGraphics);
				floorSprite.position[0] += floorW;
			}

			floorSprite.position[0] = startX;
			floorSprite.position[1] += floorH;
		}

		levelGraphics.setColor(0, 0, 0);
		if (state == 8) {
			for (int line = 0; line < height; line += 2) {
				levelGraphics.drawLine(x, y + line, x + width, y + line);
			}
		}

		levelGraphics.setClip(0, 0, boardPixelWidth, boardPixelHeight);
	}

	/**
	 * Reads layout number level % 50, named with padNumber(layout, 2) plus ".txt", from the
	 * levels.bin archive. It parses 19 rows of 19 characters, skipping spaces and newlines: X is a
	 * wall, "." a pellet, O or G a spawn point, "-" a cell flagged 0x100000, and S a pellet cell
	 * that is also the start. Any other character leaves the cell empty but still uses a position.
	 * So level 50 reuses layout 00, and level 53 reuses layout 03.
	 */
	private final void loadLevel(int levelNumber) {
		int layoutNumber = levelNumber % 50;
		byte[][] theCells = new byte[cols][rows];
		int charIndex = 0;
		String levelText = "";

		try {
			InputStream is = Resources.open("/levels.bin");
			levelText = new String(GameMidlet.readEntry(is, GameCanvas.padNumber(layoutNumber, 2) + ".txt"));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// The text must hold at least 361 cell characters. Running out throws
				// StringIndexOutOfBoundsException, and so does the empty text left behind when the
				// read fails.
				while (levelText.charAt(charIndex) == ' ' || levelText.charAt(charIndex) == '\n') {
					charIndex++;
				}

				if (levelText.charAt(charIndex) == 'X') {
					theCells[col][row] = 9;
				} else if (levelText.charAt(charIndex) == '.') {
					theCells[col][row] = 11;
				} else if (levelText.charAt(charIndex) == 'O' || levelText.charAt(charIndex) == 'G') {
					theCells[col][row] = 20;
				} else if (levelText.charAt(charIndex) == '-') {
					theCells[col][row] = 14;
				} else if (levelText.charAt(charIndex) == 'S') {
					theCells[col][row] = 11; // not an obstacle, but we need to record start position
					startCol = col;
					startRow = row;
				}

				charIndex++;
			}
		}

		applyLevel(theCells);
	}

	/**
	 * Turns the parsed codes into cell flags: 9 wall 0x400, 11 pellet 0x20000, 20 spawn point
	 * 0x800000 plus one pendingGhosts, and 14 0x100000. It then gives each wall its neighbour mask
	 * and counts pellets and 0x40000 cells. Because it ORs into cells, startLevel must clear the
	 * grid first.
	 */
	private final void applyLevel(byte[][] tileValues) {

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (tileValues[col][row] == 9) { // obstacle
					cells[col][row] |= 0x400;
				} else if (tileValues[col][row] == 11) {
					cells[col][row] |= 0x20000;
				} else if (tileValues[col][row] == 20) { // enemy spawn point
					cells[col][row] |= 0x800000;
					pendingGhosts++;
					spawnPoints.addElement(new int[] { col, row });
				} else if (tileValues[col][row] == 14) {
					cells[col][row] |= 0x100000;
				}
			}
		}

		// store which neighbours of each wall are walls too, to pick the wall tile
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if ((cells[col][row] & 0x400) > 0) {
					// A wall cell's low nibble holds its neighbour mask: 1 left, 2 right, 4 above,
					// 8 below.
					cells[col][row] &= ~0xf;
					if (isWall(col - 1, row)) {
						cells[col][row] |= 1;
					}

					if (isWall(col + 1, row)) {
						cells[col][row] |= 2;
					}

					if (isWall(col, row - 1)) {
						cells[col][row] |= 4;
					}

					if (isWall(col, row + 1)) {
						cells[col][row] |= 8;
					}
				}
			}
		}

		pelletCount = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if ((cells[col][row] & 0x20000) > 0) {
					pelletCount++;
				} else if ((cells[col][row] & 0x40000) > 0) {
					bonusCellCount++;
				}
			}
		}
	}

	/**
	 * Off-board positions count as not wall, so edge walls get no join toward the edge. Cells with
	 * 0x10000 set are also treated as not wall.
	 */
	private final boolean isWall(int col, int row) {
		if (col >= 0 && col < cols && row >= 0 && row < rows) {
			if ((cells[col][row] & 0x400) > 0 && (cells[col][row] & 0x10000) == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds everything that lasts across levels. This includes the small font, the level image
	 * and its graphics, the tile drawables, the board sprite and frame, the reusable segment,
	 * wall, floor and spawn-point sprites, the HUD items and an empty cells grid. computeLayout
	 * must already have run. Both newGame and continueGame call this.
	 */
	private final void setUpBoard() {
		((GameCanvas)context).setClearColor((int[]) null);
		setColor((int[]) null);
		menuFont = this.context.getFont();
		try {
			smallFont = new BitmapFont("/fnt_bsnake_" + ArcadeScreen.gridSize + "px.gfnt");
		} catch (Exception e) {
			e.printStackTrace();
		}

		menuFont = context.getFont();
		PaddedNumberLabel.setFont(smallFont);
		context.setFont(smallFont);
		// The level image must exist before loadGraphics, because boardDrawable wraps it.
		levelImage = GameCanvas.createImage(boardPixelWidth, boardPixelHeight, 0);
		levelGraphics = levelImage.getGraphics();
		loadGraphics();
		this.boardSprite = new Sprite(this.boardDrawable);
		this.boardSprite.position[0] = screenWidth / 2;
		this.boardSprite.setTop(boardTop);
		// Tag 10 routes the board sprite's timer events (10 to 14) to the level-complete, close
		// and open sequences in onTimer.
		this.boardSprite.listener = this;
		this.boardSprite.properties[2] = 10;
		this.insertChild(this.boardSprite, 10);
		this.frameGroup = new SpriteGroup();
		this.frameGroup.setDrawable(new Drawable(new BoardFrame(this)));
		this.footerSprite = new Sprite(this.emptyDrawable);
		this.footerSprite.setTop(this.boardSprite.getBottom() + footerGap);
		this.footerSprite.position[0] = GameCanvas.width / 2;
		this.frameGroup.addChild(this.footerSprite);
		this.insertChild(this.frameGroup, 0);
		this.segmentSprite = new Sprite(this.bodyTiles[0]);
		this.wallSprite = new Sprite(this.wallTiles);
		this.headSprite = new Sprite(this.headTiles[0]);
		this.headSprite.properties[2] = 6;
		this.tailSprite = new Sprite(this.tailTiles[0]);
		new Sprite(this.borderTile);
		new Sprite(this.borderCapTile);
		this.spawnPointSprite = new Sprite(this.spawnPointTile);
		new Sprite(this.cornerTile);
		this.floorSprite = new Sprite(this.floorTile);
		this.liveSprites = new Sprite[cols][rows];
		this.liveSpriteList = new Vector();
		this.liveSpriteGroup = new SpriteGroup();
		this.drawFloor(0, 0, boardPixelWidth, boardPixelHeight);
		menuAreaLeft = this.cellToScreen(menuLeftCol, 0)[0] - cellPixelSize * 3;
		menuAreaTop = this.cellToScreen(0, menuTopRow)[1];
		this.cellToScreen(menuRightCol, 0);
		this.cellToScreen(0, menuBottomRow);
		this.menuMargin = boardTopMargin;
		ArcadeScreen.backgroundColor = new int[] { 128, 0, 116 };
		ArcadeScreen.borderColor = new int[] { 60, 0, 46 };
		ArcadeScreen.highlightColor = levelPalette;
		ArcadeScreen.accentColor = borderPalette;
		// HUD items are keyed by their translated labels, so later setItemValue calls must use the
		// same getText keys.
		this.addValueItem(this.context.getText("G_SCORE", "score"), 7);
		PaddedNumberLabel livesLabel = new PaddedNumberLabel(livesIcon, 1, ArcadeScreen.gridSize / 6);
		this.addItem(this.context.getText("G_LIVES", "lives"), livesLabel);
		this.setItemValue(this.context.getText("G_LIVES", "lives"), lives);
		PaddedNumberLabel foodLabel = new PaddedNumberLabel(foodAnim, 3, ArcadeScreen.gridSize / 6);
		this.addItem(this.context.getText("M_SNAKE_FOOD", "food"), foodLabel);
		this.setItemValue(this.context.getText("M_SNAKE_FOOD", "food"), foodValue);
		hideItems();
		cells = new int[cols][rows];
		// Each entry blends the previous one toward burstShadowColor, giving a fading ramp of five
		// colours.
		int[] flashColor = burstColor;
		for (int i = 0; i < flashColors.length; i++) {
			flashColors[i] = flashColor;
			flashColor = GameCanvas.blend(flashColor, burstShadowColor);
		}
		((GameCanvas) context).repaintAll();
		invalidate();
	}

	/**
	 * Cuts every tile from the sprite sheet at the rectangles computeLayout set. Snake and enemy
	 * tiles come in matching arrays: six body tiles stepping one tile across, four tails and four
	 * heads (one per neighbouring side), and four eating heads. The image loader is created only
	 * once.
	 */
	private final void loadGraphics() {
		try {
			if(imageLoader == null) {
				if(ArcadeScreen.gridSize == 48 && GameCanvas.width >= 704) {
					imageLoader = new ImageLoader("battlesnake_352w.png");
				} else {
					imageLoader = new ImageLoader("battlesnake.png");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageLoader loader = this.imageLoader;
		this.emptyDrawable = new Drawable();
		this.bodyTiles = new Drawable[6];
		this.fedBodyTiles = new Drawable[6];
		this.enemyBody = new Drawable[6];
		this.enemyFedBody = new Drawable[6];
		int sourceX = 0;

		for (int i = 0; i < 6; i++) {
			this.bodyTiles[i] = new Drawable(loader, sourceX, 0, tileWidth, tileHeight, 1);
			this.fedBodyTiles[i] = new Drawable(loader, sourceX, fedBodyY, fedBodyW, fedBodyH, 1);
			this.enemyBody[i] = new Drawable(loader, sourceX, enemyBodyY, enemyBodyW, enemyBodyH, 1);
			this.enemyFedBody[i] = new Drawable(loader, sourceX, enemyFedBodyY, enemyFedBodyW, enemyFedBodyH, 1);
			sourceX = sourceX + tileWidth;
		}

		this.tailTiles = new Drawable[4];
		this.enemyTail = new Drawable[4];
		int tailSourceX = tailX;

		for (int i = 0; i < 4; i++) {
			this.tailTiles[i] = new Drawable(loader, tailSourceX, tailY, tailW, tailH, 2, 16, 127);
			this.enemyTail[i] = new Drawable(loader, tailSourceX, enemyTailY, enemyTailW, enemyTailH, 2, 16, 127);
			tailSourceX = tailSourceX + tailW;
		}

		this.headTiles = new Drawable[4];
		this.enemyHead = new Drawable[4];
		int headSourceX = headX;

		for (int i = 0; i < 4; i++) {
			this.headTiles[i] = new Drawable(loader, headSourceX, headY, headW, headH, 2, 16, 127);
			this.headTiles[i].setFrameDelay(2);
			this.enemyHead[i] = new Drawable(loader, headSourceX, enemyHeadY, enemyHeadW, enemyHeadH, 2, 16, 127);
			this.enemyHead[i].setFrameDelay(2);
			headSourceX = headSourceX + headW;
		}

		this.eatingHeadTiles = new Drawable[4];
		this.enemyEatingHead = new Drawable[4];
		int eatingSourceX = eatingHeadX;

		for (int i = 0; i < 4; i++) {
			this.eatingHeadTiles[i] = new Drawable(loader, eatingSourceX, eatingHeadY, eatingHeadW, eatingHeadH, 1);
			this.enemyEatingHead[i] = new Drawable(loader, eatingSourceX, enemyEatingHeadY, enemyEatingHeadW, enemyEatingHeadH, 1);
			eatingSourceX = eatingSourceX + eatingHeadW;
		}

		this.spawnAnim = new Drawable(loader, spawnAnimX, spawnAnimY, spawnAnimW, spawnAnimH, 4, 15, 2);
		this.spawnAnim.setLoopCount(1);
		this.spawnAnim.setLoopCount(5);
		this.wallTiles = new Drawable(loader, wallX, wallY, wallW, wallH, 16, 15, 3);
		this.foodAnim = new Drawable(loader, foodX, foodY, foodW, foodH, 4);
		this.foodAnim.setFrameDelay(2);
		this.foodAppearAnim = new Drawable(loader, foodAppearX, foodAppearY, foodAppearW, foodAppearH, 4);
		this.foodAppearAnim.setLoopCount(1);
		this.foodAppearAnim.setFrameDelay(2);
		this.sparkleAnim = new Drawable(loader, sparkleX, 0, sparkleW, sparkleH, 2);
		this.sparkleAnim.setFrameDelay(2);
		this.puffAnim = new Drawable(loader, 0, puffY, puffW, puffH, 5);
		this.smallPuffAnim = new Drawable(loader, smallPuffX, smallPuffY, smallPuffW, smallPuffH, 5);
		// boardDrawable shows levelImage, so everything painted through levelGraphics appears on
		// the board sprite.
		this.boardDrawable = new Drawable(this.levelImage, 0, 0, boardPixelWidth, boardPixelHeight, 1);
		this.floorTile = new Drawable(loader, floorX, floorY, floorW, floorH, 1);
		this.borderTile = new Drawable(loader, borderX, borderY, borderW, borderH, 1);
		this.cornerTile = new Drawable(loader, cornerX, cornerY, cornerW, cornerH, 1);
		this.borderCapTile = new Drawable(loader, borderCapX, borderCapY, borderCapW, borderCapH, 1);
		this.spawnPointTile = new Drawable(loader, spawnPointX, spawnPointY, spawnPointW, spawnPointH, 1);
		this.blinkTile = new Drawable(loader, blinkX, blinkY, blinkW, blinkH, 4, 16, 127);
		this.blinkTile.setFrameDelay(2);
		this.digitStrip = new Drawable(loader, 0, digitsY, digitW, digitH, 10);
		new Drawable(loader, 0, iconY, iconW, iconH, 1);
		new Drawable(loader, iconW, iconY, iconW, iconH, 1);
		new Drawable(loader, iconW << 1, iconY, iconW, iconH, 1);
		new Drawable(loader, iconW * 3, iconY, iconW, iconH, 1);
		this.arrowLeft = new Drawable(loader, arrowX, arrowY, arrowW, arrowH, 1);
		this.arrowRight = new Drawable(loader, arrowX + arrowW, arrowY, arrowW, arrowH, 1);
		new Drawable(loader, arrowX, arrowY + arrowH, arrowW, arrowH, 1);
		this.arrowDown = new Drawable(loader, arrowX + arrowW, arrowY + arrowH, arrowW, arrowH, 1);
		// The lives icon uses frame 1 of the fourth head tile.
		this.livesIcon = new Drawable((this.headTiles[3]).getFrameImage(1));
	}

	/**
	 * Shows a number as a ScorePopup built from digit-strip glyphs at a screen position, animated
	 * by a PropertyEffect and tagged 15. addScoreAt passes a value that has already been
	 * multiplied.
	 */
	final Sprite showPoints(int x, int y, int points) {
		ScorePopup sprite = new ScorePopup(x, y, 4, this.digitStrip);
		sprite.setAlignment(1);
		sprite.setSpacing(2);
		sprite.setDirection(-1);
		sprite.setValue(points);
		sprite.setLifetime((short)32767);
		sprite.setFlag(1024, true);
		addChild(sprite);
		ViewAnchor effect = new PropertyEffect(sprite, 16);
		effect.setAttribute(3, 0 - ArcadeScreen.gridSize / 2);
		effect.setAttribute(10220222, 0);
		effect.setAttribute(4, 10);
		sprite.addEffect(effect);
		sprite.setClip(0, 0 - ArcadeScreen.gridSize, GameCanvas.width, 32767);
		sprite.setPriority((byte) 19);
		sprite.properties[2] = 15;
		return sprite;
	}

	/**
	 * Advances the level tuning and saves progress, then freezes play (state 7). It schedules
	 * board event 10, which shrinks the snake by one tail cell per moveDelay before the board
	 * closes. The save order (score, level, moveDelay, scoreMultiplier, foodValue, lives) must
	 * match the reads in continueGame. A failed save is only printed, and the level still
	 * completes.
	 */
	private final void completeLevel() {
		advanceLevel();

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(stream);
			dos.writeInt(score);
			dos.writeInt(level);
			dos.writeInt(moveDelay);
			dos.writeInt(scoreMultiplier);
			dos.writeInt(foodValue);
			dos.writeInt(lives);
			dos.close();
			this.context.saveState(stream.toByteArray());
		} catch (Exception e) { e.printStackTrace(); }

		state = 7;
		boardSprite.schedule((short) moveDelay, (byte) 10);
		boardSprite.listener = this;
	}

	/**
	 * Starts the opening wipe. It redraws the new level in full, then board event 14 advances
	 * wipeProgress each tick until onTimer places the starting snake.
	 */
	private final void openBoard() {
		state = 11;
		wipeProgress = 0;
		redrawBoard();
		invalidate();
		boardSprite.schedule(1, (byte) 14);
	}

	/**
	 * Paints the wipe as bands of flashColors.length lines, with colours cycling by frame count.
	 * While opening (state 11), two bands move outward from the board sprite's vertical position.
	 * While closing, bands move in from the top and bottom edges. Lines outside the board are
	 * skipped.
	 */
	public final boolean draw(Graphics graphics, int x, int y) {
		if (wipeProgress > boardPixelHeight / 2 || wipeProgress < 0) {
			return false;
		}
		int colorIndex = ((GameCanvas) context).getFrameCount() % flashColors.length;
		for (int line = 0; line < flashColors.length; line++) {
			graphics.setColor(flashColors[colorIndex][0], flashColors[colorIndex][1],
					flashColors[colorIndex][2]);
			int upperY;
			int lowerY;
			if (state == 11) {
				upperY = position[1] + boardSprite.position[1] - wipeProgress - line;
				lowerY = position[1] + boardSprite.position[1] + wipeProgress + line;
				if (upperY >= boardSprite.getBounds()[1] + position[1]) {
					graphics.drawLine(ArcadeScreen.menuLeft
							+ boardSprite.getBounds()[0], upperY, ArcadeScreen.menuLeft
							+ boardSprite.getRight() - 1, upperY);
				}

				if (lowerY < boardSprite.getBottom() + position[1]) {
					graphics.drawLine(ArcadeScreen.menuLeft
							+ boardSprite.getBounds()[0], lowerY, ArcadeScreen.menuLeft
							+ boardSprite.getRight() - 1, lowerY);
				}
			} else {
				upperY = position[1] + boardSprite.getBounds()[1] + wipeProgress + line;
				lowerY = position[1] + boardSprite.getBottom() - wipeProgress - line;
				if (upperY >= boardSprite.getBounds()[1] + position[1]) {
					graphics.drawLine(ArcadeScreen.menuLeft
							+ boardSprite.getBounds()[0], upperY, ArcadeScreen.menuLeft
							+ boardSprite.getRight() - 1, upperY);
				}

				if (lowerY < boardSprite.getBottom() + position[1]) {
					graphics.drawLine(ArcadeScreen.menuLeft
							+ boardSprite.getBounds()[0], lowerY, ArcadeScreen.menuLeft
							+ boardSprite.getRight() - 1, lowerY);
				}
			}

			colorIndex = (colorIndex + 1) % flashColors.length;
		}

		return true;
	}

	/**
	 * Starts the closing wipe. It stops the food and enemy timers and removes every food sprite
	 * with a puff, clearing its food flags. It then sets state 8 and schedules board event 13. The
	 * cells are collected first and removed after the loop, because removeLiveSprite changes
	 * liveSpriteGroup while the loop walks it.
	 */
	private final void closeBoard() {
		startMusic();
		foodTimer.listener = null;
		foodTimer.release();
		ghostTimer.listener = null;
		ghostTimer.release();
		Vector removed = new Vector();

		for (Sprite sprite = this.liveSpriteGroup.getFirstChild(); sprite != null; sprite = sprite.next) {
			if (sprite.properties[2] == 13 || sprite.properties[2] == 7 || sprite.properties[2] == 8) {
				sprite.hide();
				int[] area = sprite.getBounds();
				this.drawFloor(area[0], area[1], area[2], area[3]);
				this.redrawCellsIn(area[0], area[1], area[2], area[3]);
				foodCount--;
				int[] cell = (int[]) sprite.userData;
				spawnPuff(1, cell[0], cell[1]);
				// Clears the food flags and the live-sprite flag; removeLiveSprite below still
				// finds the sprite through liveSprites.
				cells[cell[0]][cell[1]] &= ~0x80000;
				cells[cell[0]][cell[1]] &= ~0x200;
				cells[cell[0]][cell[1]] &= ~0x8000;
				cells[cell[0]][cell[1]] &= ~0x800;
				removed.addElement(cell);
			}
		}

		Enumeration enumeration = removed.elements();
		while (enumeration.hasMoreElements()) {
			int[] cell = (int[]) enumeration.nextElement();
			removeLiveSprite(cell[0], cell[1]);
		}

		state = 8;
		wipeProgress = 0;
		this.boardSprite.schedule(1, (byte) 13);
		((GameCanvas) this.context).addOverlay(new Sprite(new Drawable(this)));
	}

	/**
	 * Only play (state 1) can collide. Walls and spawn points are always fatal. A snake-flagged
	 * cell is fatal unless an enemy's col/row is on it; in that case every enemy there dies, and
	 * the snake survives while headEatsGhosts is true.
	 */
	private final boolean isCollision() {
		if (state != 1) {
			return false;
		}
		if ((cells[headCol][headRow] & 0x400) > 0 || (cells[headCol][headRow] & 0x800000) > 0) {
			return true;
		}
		if ((cells[headCol][headRow] & 0x100) > 0) {
			boolean hitGhost = false;
			for (Enumeration enumeration = ghosts.elements(); enumeration
					.hasMoreElements();) {
				MazeChaser ghost = (MazeChaser) enumeration.nextElement();
				if (ghost.col == headCol && ghost.row == headRow) {
					ghost.dieAt(headCol, headRow);
					hitGhost = true;
				}
			}

			if (hitGhost) {
				if (!headEatsGhosts) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the move with the head kept at the last safe cell, takes a life and switches to state
	 * 2, where update retracts the snake one cell per call. lives can reach -1, which marks game
	 * over once the retract finishes; the HUD is not updated below 0.
	 */
	private final void die(int col, int row) {
		headSprite.release();
		state = 2;
		headCol = col;
		headRow = row;
		lives--;
		if (lives >= 0) {
			setItemValue(context.getText("G_LIVES", "lives"), lives);
		}
		int[] screenPos = cellToScreen(col, row);
		ImageBitmap imageBitmap = new ImageBitmap();
		imageBitmap.color = burstColor;
		imageBitmap.shadowColor = burstShadowColor;
		imageBitmap.setRings(6);
		imageBitmap.radius = GameCanvas.width;
		addChild(new Sprite(screenPos[0] + tileWidth / 2,
				screenPos[1] + tileHeight / 2, new Drawable(imageBitmap)));
		if (!useBattleMusic) {
			GameMidlet.playSound(deadSoundId, 1);
		}
	}

	private void puffAt(int col, int row) {
		spawnPuff(1, col, row);
	}

	/**
	 * Type 1 plays the large puff and any other type the small one. The animation is copied so
	 * each puff has its own frame state. Tag 1 sends the finish to onFinished, which moves on to
	 * the popups in state 3.
	 */
	final void spawnPuff(int type, int col, int row) {
		int[] screenPos = cellToScreen(col, row);
		Drawable anim;
		if (type == 1) {
			anim = puffAnim.copy();
		} else {
			anim = smallPuffAnim.copy();
		}
		anim.setLoopCount(1);
		anim.setFrameDelay(2);
		Sprite sprite = new Sprite(anim);
		sprite.setLeft(screenPos[0]);
		sprite.setTop(screenPos[1]);
		sprite.properties[2] = 1;
		sprite.listener = this;
		addChild(sprite);
	}

	/**
	 * Returns the screen position of a cell's top-left corner, taken from the board sprite's
	 * bounds, in the shared cellPosition array.
	 */
	final int[] cellToScreen(int col, int row) {
		cellPosition[0] = this.boardSprite.getBounds()[0] + col * cellPixelSize;
		cellPosition[1] = this.boardSprite.getBounds()[1] + row * cellPixelSize;
		return cellPosition;
	}

	/**
	 * Returns the same position in level-image coordinates; for example, cell (3, 2) with 16-pixel
	 * cells is (48, 32).
	 */
	private int[] cellToBoard(int col, int row) {
		cellPosition[0] = col * cellPixelSize;
		cellPosition[1] = row * cellPixelSize;
		return cellPosition;
	}

	/**
	 * Lowers the food value by 5 but not below 5, and shows it multiplied. For example, 20 at
	 * multiplier 3 becomes 15 and shows 45.
	 */
	final void decreaseFoodValue() {
		foodValue -= 5;
		if (foodValue < 5) {
			foodValue = 5;
		}
		setItemValue(context.getText("M_SNAKE_FOOD", "food"), foodValue * scoreMultiplier);
	}

	/**
	 * Clears the food flag and drops the first matching position from foodPositions. If a live
	 * sprite is there, it also removes the sprite, repaints its area and decrements foodCount.
	 */
	final void removeFood(int col, int row) {
		cells[col][row] &= ~0x200;

		for (int i = 0; i < foodPositions.size(); i++) {
			int[] foodPos = (int[]) foodPositions.elementAt(i);
			if (foodPos[0] == col && foodPos[1] == row) {
				foodPositions.removeElementAt(i);
				break;
			}
		}

		Sprite sprite = liveSpriteAt(col, row);
		if (sprite == null) {
			System.out.println("WARNING: live sprite was null!");
		} else {
			removeLiveSprite(col, row);
			int[] area = sprite.getBounds();
			drawFloor(area[0], area[1], area[2], area[3]);
			redrawCellsIn(area[0], area[1], area[2], area[3]);
			foodCount--;
		}
	}

	/**
	 * Advances the tail one cell along its exit direction. The old tail cell loses its direction,
	 * snake and fed bits (0x11ff) and is repainted as floor. The next segment is then redrawn as
	 * the new tail. Wrapping follows wrapEdges, as the head's movement does.
	 */
	private final void moveTail() {
		int exitDirection = cells[tailCol][tailRow] & 0xf;
		cells[tailCol][tailRow] &= ~0x11ff;
		clearCell(tailCol, tailRow);

		switch (exitDirection) {
		case 1:
			tailCol--;
			if (tailCol < 0 && wrapEdges) {
				tailCol = cols - 1;
			}
			break;
		case 2:
			tailCol++;
			if (tailCol == cols && wrapEdges) {
				tailCol = 0;
			}
			break;
		case 4:
			tailRow--;
			if (tailRow < 0 && wrapEdges) {
				tailRow = rows - 1;
			}
			break;
		case 8:
			tailRow++;
			if (tailRow == rows && wrapEdges) {
				tailRow = 0;
			}
		}

		clearCell(tailCol, tailRow);
		drawSnakeSegment(tailCol, tailRow);
	}

	/**
	 * Adds a one-shot timer sprite (tag 5) whose event is type + 1, so events 1 to 4 in onTimer
	 * place food types 0 to 3 after the delay.
	 */
	final void scheduleFood(int type, int delay) {
		Sprite sprite = new Sprite();
		sprite.listener = this;
		sprite.schedule(delay, (byte) (type + 1));
		sprite.properties[2] = 5;
		addChild(sprite);
	}

	/**
	 * Scans row by row from a random cell, wrapping at the end of the board. It looks for a cell
	 * free of snake, food, wall, spawn and the 0x100000 and 0x40000 flags, whose left and right
	 * neighbours hold no food; the scan stops only on such a cell. foodCount rises before the
	 * search. The cell gets 0x8000 (appearing), 0x800 (live sprite) and the type in bits 13 and
	 * 14; for example, type 3 adds 0x6000.
	 */
	private final void placeFood(int type) {
		int col = GameCanvas.random(cols);
		int row = GameCanvas.random(rows);
		foodCount++;

		// scan from a random cell for a free one with no food next to it
		while (true) {
			if ((cells[col][row] & 0x100) <= 0
					&& (cells[col][row] & 0x200) <= 0
					&& (cells[col][row] & 0x8000) <= 0
					&& (cells[col][row] & 0x400) <= 0
					&& (cells[col][row] & 0x100000) <= 0
					&& (cells[col][row] & 0x40000) <= 0
					&& (cells[col][row] & 0x800000) <= 0
					&& (col <= 0 || (cells[col - 1][row] & 0x200) <= 0 && (cells[col - 1][row] & 0x8000) <= 0)
					&& (col >= cols - 1 || (cells[col + 1][row] & 0x200) <= 0 && (cells[col + 1][row] & 0x8000) <= 0)) {
				break;
			}

			col++;
			if (col == cols) {
				col = 0;
				row++;
				if (row == rows) {
					row = 0;
				}
			}
		}

		cells[col][row] |= 0x8800 | type << 13;
		foodPositions.addElement(new int[] { col, row });
		Drawable anim = foodAppearAnim.copy();
		anim.setLoopCount(1);
		// The appear animation plays once and then hands over to a copy of the food loop. The tag
		// 8 set below lets onDrawableChanged notice that switch.
		anim.setNext(this.foodAnim.copy());
		Sprite sprite = new Sprite(anim);
		int[] boardPos = this.cellToBoard(col, row);
		sprite.position[0] = boardPos[0] + cellPixelSize / 2;
		sprite.position[1] = boardPos[1] + cellPixelSize / 2;
		sprite.userData = new int[] { col, row };
		sprite.properties[2] = 8;
		this.addLiveSprite(sprite, col, row);
		sprite.listener = this;
	}

	/**
	 * Drops one spawn point from the list and the grid and lowers pendingGhosts. The grid and the
	 * counter change even if the point was not in the list.
	 */
	private final void removeSpawnPoint(int col, int row) {
		for (int i = 0; i < spawnPoints.size(); i++) {
			int[] point = (int[]) spawnPoints.elementAt(i);
			if (point[0] == col && point[1] == row) {
				spawnPoints.removeElementAt(i);
				break;
			}
		}

		cells[col][row] &= ~0x800000;
		pendingGhosts--;
	}

	/**
	 * Adds the points and, when they exceed 1, shows the multiplied amount at the cell. For
	 * example, 10 points at multiplier 3 shows 30.
	 */
	final void addScoreAt(int points, int col, int row) {
		addScore(points);
		if (points > 1) {
			int[] screenPos = cellToScreen(col, row);
			showPoints(screenPos[0], screenPos[1], points * scoreMultiplier);
		}
	}

	final void addScore(int points) {
		score += points * scoreMultiplier;
		setItemValue(context.getText("G_SCORE", "score"), score);
	}

	/**
	 * Handles sprites whose animation or lifetime has ended, by tag: 1 puff, 2 and 28 go to the
	 * try-again step, 4 builds the game-over letters, 7 is expired food, 22 is the start burst, 23
	 * a letter burst, and 27 a restart after a lost life.
	 */
	public final void onFinished(Sprite source) {

		switch (source.properties[2]) {
		case 1:
			// A puff finishing after the retract (state 3) decides between game over and a lost
			// life. The first argument passed, 4 or 27, matches a case below.
			if (this.state == 3) {
				if (this.lives < 0) {
					this.context.onGameOver();
					this.showPopup(4, 24);
					return;
				}
				this.showPopup(27, 24);
				return;
			}
			break;

		case 2:
			this.state = 13;
			this.askTryAgain();
			break;

		case 4: {
			this.state = 13;
			Image image = null;

			try {
				image = GameCanvas.loadImage("gameover_bsnake.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Builds two rows of four letters from gameover_bsnake.png. Each row starts two letter
			// widths left of the screen centre; for example, with width 240 and 36-pixel letters
			// it starts at 120 - 72 = 48. Both rows sit above the board, and all letters start
			// hidden.
			this.gameOverLetters = new Sprite[8];
			int sourceX = 0;
			int x = GameMidlet.screenWidth / 2 - (gameOverLetterW << 1);
			int y = this.boardSprite.position[1] - (ArcadeScreen.gridSize << 1) - ArcadeScreen.gridSize / 4 - gameOverLetterH;

			for (int i = 0; i < 4; i++) {
				Sprite letter = new Sprite(new Drawable(image, sourceX, 0, gameOverLetterW, gameOverLetterH, 1));
				letter.setLeft(x);
				letter.setTop(y);
				this.addChild(letter);
				this.gameOverLetters[i] = letter;
				letter.hide();
				sourceX += gameOverLetterW;
				x += gameOverLetterW;
			}

			int secondSourceX = 0;
			int secondSourceY = gameOverLetterH;
			int secondX = GameMidlet.screenWidth / 2 - (gameOverLetterW << 1);
			int secondY = this.boardSprite.position[1] - (ArcadeScreen.gridSize << 1) + ArcadeScreen.gridSize / 4;

			for (int i = 0; i < 4; i++) {
				Sprite letter = new Sprite(new Drawable(image, secondSourceX, secondSourceY, gameOverLetterW, gameOverLetterH, 1));
				letter.setLeft(secondX);
				letter.setTop(secondY);
				this.addChild(letter);
				this.gameOverLetters[i + 4] = letter;
				letter.hide();
				secondSourceX += gameOverLetterW;
				secondX += gameOverLetterW;
			}

			this.revealedLetters = 0;
			this.revealNextLetter();
			return;
		}

		case 7: {
			int[] cell = (int[]) source.userData;
			this.removeFood(cell[0], cell[1]);
			// Expired food is replaced by a random type after 24 * moveDelay ticks.
			this.scheduleFood(GameCanvas.random(4), 24 * this.moveDelay);
			return;
		}

		// The start burst has finished. The three starting cells are drawn, and the "move to
		// start" caption appears with blinking arrows left, right and below the head, 1.5 cells
		// from its centre. State 6 then waits for the first key.
		case 22: {
			this.drawCell(this.tailCol, this.tailRow, false);
			this.drawCell(this.tailCol, this.tailRow + 1, false);
			this.drawCell(this.headCol, this.headRow, false);
			this.state = 6;
			this.showCaption(this.context.getText("M_SNAKE_MOVETOSTART", "move to start"));
			this.arrowGroup = new SpriteGroup();
			int[] center = this.cellToScreen(this.headCol, this.headRow);
			center[0] += cellPixelSize / 2;
			center[1] += cellPixelSize / 2;
			Sprite left = new Sprite(center[0], center[1], this.arrowLeft);
			left.setRight(center[0] - (cellPixelSize + cellPixelSize / 2));
			this.arrowGroup.addChild(left);
			Sprite right = new Sprite(center[0], center[1], this.arrowRight);
			right.setLeft(center[0] + (cellPixelSize + cellPixelSize / 2));
			this.arrowGroup.addChild(right);
			Sprite down = new Sprite(center[0], center[1], this.arrowDown);
			down.setTop(center[1] + (cellPixelSize + cellPixelSize / 2));
			this.arrowGroup.addChild(down);
			this.arrowGroup.setBlinkRate(GameMidlet.blinkRate);
			this.addChild(this.arrowGroup);
			if (!useBattleMusic) {
				GameMidlet.playSound(introSoundId, 1);
			}
			return;
		}

		case 23: {
			// Stops the previous letter blinking. After the eighth letter, each row gets a
			// PropertyEffect (a negative amount for the top row, positive for the bottom) and a
			// 120-tick timer sprite tagged 28 that leads to the try-again step.
			this.gameOverLetters[this.revealedLetters - 1].setBlinkRate(0);
			if (this.revealedLetters < 8) {
				this.revealNextLetter();
				return;
			}
			Sprite sprite;
			ViewAnchor effect;
			for (int i = 0; i < 4; i++) {
				sprite = this.gameOverLetters[i];
				effect = new PropertyEffect(sprite, 15);
				effect.setAttribute(3, 0 - ArcadeScreen.gridSize / 8);
				effect.setAttribute(1, sprite.position[0] - ArcadeScreen.gridSize / 4);
				effect.setAttribute(0, sprite.position[0] + ArcadeScreen.gridSize / 4);
				effect.setAttribute(10220222, 127);
				sprite.addEffect(effect);
			}

			for (int i = 4; i < 8; i++) {
				sprite = this.gameOverLetters[i];
				effect = new PropertyEffect(sprite, 15);
				effect.setAttribute(3, ArcadeScreen.gridSize / 8);
				effect.setAttribute(1, sprite.position[0] - ArcadeScreen.gridSize / 4);
				effect.setAttribute(0, sprite.position[0] + ArcadeScreen.gridSize / 4);
				effect.setAttribute(10220222, 127);
				sprite.addEffect(effect);
			}

			sprite = new Sprite();
			sprite.properties[2] = 28;
			sprite.setLifetime((short)120);
			sprite.listener = this;
			this.addChild(sprite);
			return;
		}

		case 27:
			this.restartingLevel = true;
			this.closeBoard();
			return;

		case 28:
			// The timer moves on only if the letters are still showing, since a key press in state
			// 13 may already have moved on.
			if (this.state == 13) {
				this.removeGameOverLetters();
				this.askTryAgain();
				return;
			}
			break;
		}
	}

	/**
	 * Tag 8: the appear animation has given way to the food loop, so the food becomes edible
	 * (0x8000 is replaced by 0x200) and the tag becomes 7, which onFinished treats as expiry. Tag
	 * 18: the spawn animation has ended, so the sprite, its spawning flag and the spawn point are
	 * removed, and a MazeChaser hatches on that cell.
	 */
	public final void onDrawableChanged(Sprite source) {
		switch (source.properties[2]) {
		case 8:
			source.properties[2] = 7;
			int[] foodCell = (int[]) source.userData;
			this.cells[foodCell[0]][foodCell[1]] &= ~0x8000;
			this.cells[foodCell[0]][foodCell[1]] |= 0x200;
			return;
		case 18:
			source.listener = null;
			source.release();
			int[] spawnCell = (int[]) source.userData;
			this.cells[spawnCell[0]][spawnCell[1]] &= ~0x400000;
			this.removeLiveSprite(spawnCell[0], spawnCell[1]);
			this.removeSpawnPoint(spawnCell[0], spawnCell[1]);
			// Passes ghostSkill - 1, for example 3 at level 1, where ghostSkill starts at 4.
			MazeChaser ghost = new MazeChaser(this, this.cells, spawnCell[0], spawnCell[1],
					this.ghostSkill - 1);
			ghost.moveDelay = this.ghostMoveDelay;
			ghost.aggression = this.ghostAggression;
			this.ghosts.addElement(ghost);
			++this.activeGhosts;
			break;
		}

	}

	public final boolean canRelease(Sprite source) {
		return true;
	}

	public final boolean onBoundReached(Sprite source, int kind, int value) {
		return false;
	}

	/**
	 * Dispatches timer events by the source's tag: 5 is a one-shot food placement, 10 a board
	 * sequence step, 16 periodic food, and 21 enemy spawning.
	 */
	public final void onTimer(Sprite source, int event) {
		switch (source.properties[2]) {
		case 5:
			if (this.foodCount < 6 && this.state == 1 || this.state == 6) {
				// Events 1 to 4 place food types 0 to 3.
				switch (event) {
				case 1:
					this.placeFood(0);
					break;
				case 2:
					this.placeFood(1);
					break;
				case 3:
					this.placeFood(2);
					break;
				case 4:
					this.placeFood(3);
					break;
				}
			}

			// The one-shot sprite is released whether or not food was placed.
			source.listener = null;
			source.release();
			break;
		case 10:
			switch (event) {
			case 10:
				// Level-complete shrink: one tail cell per moveDelay until 4 segments remain,
				// after which the board closes.
				this.moveTail();
				--this.snakeLength;
				if (this.snakeLength > 4) {
					source.schedule((short) this.moveDelay, (byte) 10);
					return;
				}
				break;
			case 11:
				// The menu snake is done: the first level is set up and the board closes, and the
				// closing ends in event 12.
				this.startLevel();
				break;
			case 12:
				// The board is fully closed, so the level is rebuilt and opened.
				this.startLevel();
				this.openBoard();
				return;
			case 13:
				// Each tick moves the bands a third of a grid unit (4 pixels when gridSize is 12)
				// and paints floor over the covered top and bottom strips. Once past half the
				// board height, the closing ends with event 12.
				this.wipeProgress += ArcadeScreen.gridSize / 3;
				if (this.wipeProgress > boardPixelHeight / 2) {
					this.invalidate();
					this.boardSprite.schedule(1, (byte) 12);
					return;
				}

				this.boardSprite.schedule(1, (byte) 13);
				this.drawFloor(0, 0, boardPixelWidth, this.wipeProgress);
				this.drawFloor(0, boardPixelHeight - this.wipeProgress, boardPixelWidth, this.wipeProgress);
				return;
			case 14:
				this.wipeProgress += ArcadeScreen.gridSize / 3;
				if (this.wipeProgress > boardPixelHeight / 2) {
					this.invalidate();
					// Stamps the three-cell starting snake pointing down. The tail and middle
					// cells exit downward (8) and are entered from above (0x40), and the head is
					// entered from above. A burst tagged 22 then marks the head while state 12
					// blinks the cells.
					this.cells[this.tailCol][this.tailRow] |= 0x40;
					this.cells[this.tailCol][this.tailRow] |= 8;
					this.cells[this.tailCol][this.tailRow] |= 0x100;
					this.cells[this.tailCol][this.tailRow + 1] |= 0x40;
					this.cells[this.tailCol][this.tailRow + 1] |= 8;
					this.cells[this.tailCol][this.tailRow + 1] |= 0x100;
					this.cells[this.headCol][this.headRow] |= 0x40;
					this.cells[this.headCol][this.headRow] |= 0x100;
					int[] screenPos = this.cellToScreen(this.headCol, this.headRow);
					ImageBitmap burst = new ImageBitmap(GameCanvas.width);
					burst.color = burstColor;
					burst.shadowColor = burstShadowColor;
					burst.setRings(6);
					burst.radius = GameCanvas.width;
					Sprite burstSprite = new Sprite(screenPos[0] + tileWidth / 2, screenPos[1] + tileHeight / 2, new Drawable(burst));
					this.state = 12;
					burstSprite.properties[2] = 22;
					burstSprite.listener = this;
					this.addChild(burstSprite);
					return;
				}

				this.boardSprite.schedule(1, (byte) 14);
				this.invalidate();
				((GameCanvas) this.context).addOverlay(new Sprite(new Drawable(this)));
				return;
			default:
				return;
			}
			this.closeBoard();
			return;
		case 16:
			// Places the next type in rotation if fewer than 6 foods are on the board. The timer
			// then fires again after 48 * moveDelay ticks, as event 9.
			if (this.foodCount < 6) {
				this.placeFood(this.nextFoodType);
				this.nextFoodType = (this.nextFoodType + 1) % 4;
			}

			source.schedule(48 * this.moveDelay, (byte) 9);
			return;
		case 21:
			// Tries spawn points in turn from a random one, wrapping once, looking for one that is
			// neither spawning (0x400000) nor flagged 0x200000. If the search ends on a point
			// already spawning, nothing starts this round. A chosen cell gets 0x400800 and a
			// spawn-animation sprite tagged 18; the empty drawable set as its next lets
			// onDrawableChanged hatch the enemy.
			if (this.pendingGhosts > 0) {
				int start = GameCanvas.random(this.spawnPoints.size());
				int index = start;
				int col;
				int row;

				// look for a spawn point that is not already spawning, wrapping round once
				do {
					int[] point = (int[]) this.spawnPoints.elementAt(index);
					col = point[0];
					row = point[1];
					index = (index + 1) % this.spawnPoints.size();
				} while (((this.cells[col][row] & 0x400000) > 0
						|| (this.cells[col][row] & 0x200000) > 0) && index != start);

				if ((this.cells[col][row] & 0x400000) <= 0) {
					Drawable anim = this.spawnAnim.copy();
					anim.setNext(new Drawable());
					this.cells[col][row] |= 0x400800;
					Sprite sprite = new Sprite(anim);
					int[] boardPos = this.cellToBoard(col, row);
					sprite.position[0] = boardPos[0] + cellPixelSize / 2;
					sprite.position[1] = boardPos[1] + cellPixelSize / 2;
					sprite.userData = new int[] { col, row };
					sprite.properties[2] = 18;
					this.addLiveSprite(sprite, col, row);
					sprite.listener = this;
				}
			}

			// The spawn timer fires again after ghostSpawnDelay whether or not a spawn started.
			source.schedule((short) this.ghostSpawnDelay, (byte) 17);
			return;
		}
	}

	/**
	 * Sets the values for a new game at level 1. moveDelay and scoreMultiplier come from the
	 * difficulty instead.
	 */
	private final void resetGame() {
		startLength = 2;
		score = 0;
		level = 1;
		lives = 2;
		ghostAggression = 5;
		ghostSkill = 4;
		ghostSpawnDelay = 1440;
	}

	public final void start() {
		newGame();
	}

	/**
	 * Sets up the board and the difficulty menu: the caption, the difficulty and multiplier
	 * labels, the blinking arrows, and a one-cell snake at the menu's top-left corner moving right
	 * with 4 segments to grow. The difficulty is read from the bsnake_dif record, and 3 is used if
	 * the read fails. It ends in state 4, where update steers the snake round the menu rectangle.
	 */
	public final void newGame() {
		setUpBoard();
		resetGame();
		showCaption(this.context.getText("M_SNAKE_CHOOSE_SNAKE"));
		difficultyGroup = new SpriteGroup();
		BitmapFont labelFont = this.context.getFont();
		Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
		difficultyLabel = new OptionMenu(labelFont, alignment,
				this.context.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);
		difficultySprite = new Sprite(new Drawable(difficultyLabel));
		difficultySprite.position[0] = screenWidth / 2;
		difficultySprite.setBottom(difficultyLabelBottom);
		difficultyGroup.addChild(difficultySprite);
		multiplierLabel = new OptionMenu(labelFont, alignment, this.context.getText("M_SNAKE_SCORE", "score") + " x 0", null);
		multiplierSprite = new Sprite(new Drawable(multiplierLabel));
		multiplierSprite.position[0] = screenWidth / 2;
		multiplierSprite.setBottom(multiplierLabelBottom);
		difficultyGroup.addChild(multiplierSprite);
		addChild(difficultyGroup);
		arrowGroup = new SpriteGroup();
		Sprite left = new Sprite(arrowLeft);
		left.setRight(cellToScreen(menuLeftCol, menuTopRow)[0] - cellPixelSize);
		left.position[1] = arrowsY;
		arrowGroup.addChild(left);
		Sprite right = new Sprite(arrowRight);
		right.setLeft(cellToScreen(menuRightCol, menuTopRow)[0] + (cellPixelSize << 1));
		right.position[1] = arrowsY;
		arrowGroup.addChild(right);
		arrowGroup.setBlinkRate(GameMidlet.blinkRate);
		addChild(arrowGroup);
		direction = 2;
		growth = 4;
		moveTick = 0;
		headCol = menuLeftCol;
		headRow = menuTopRow;
		tailCol = headCol;
		tailRow = headRow;
		headVisible = true;
		wrapEdges = false;
		// Head and tail share this first cell: exit right (2), entered from the left (0x10), and
		// flagged as snake.
		cells[tailCol][tailRow] |= 0x10;
		cells[tailCol][tailRow] |= 2;
		cells[tailCol][tailRow] |= 0x100;
		cells[headCol][headRow] |= 0x10;
		cells[headCol][headRow] |= 0x100;
		redrawBoard();

		try {
			DataInputStream stream = GameMidlet.openRecord("bsnake_dif");
			difficulty = stream.readInt();
			stream.close();
			setDifficulty(difficulty);
		} catch (Exception e) {
			// setDifficulty(3) also stores 3 in difficulty, so the later call repeats it.
			setDifficulty(3);
			e.printStackTrace();
		}

		state = 4;
		setDifficulty(difficulty);
	}

	/**
	 * Resumes from the state saved by completeLevel; it throws IOException if that state cannot be
	 * read, before the board is built. The per-level tuning is not saved, so it is rebuilt by
	 * replaying advanceLevel from level 1. lives and moveDelay, which advanceLevel also changes,
	 * are kept beforehand and restored afterwards.
	 */
	public final void continueGame() throws IOException {
		startLength = 2;
		ghostAggression = 5;
		ghostSkill = 4;
		ghostSpawnDelay = 1440;

		DataInputStream dis = this.context.openState();
		this.score = dis.readInt();
		int savedLevel = dis.readInt();
		this.moveDelay = dis.readInt();
		this.scoreMultiplier = dis.readInt();
		this.foodValue = dis.readInt();
		this.lives = dis.readInt();
		dis.close();
		this.setUpBoard();
		this.setItemValue(context.getText("M_SNAKE_FOOD", "food"), this.foodValue *
									  this.scoreMultiplier);
		this.setItemValue(context.getText("G_SCORE", "score"), this.score);
		this.drawFloor(0, 0, boardPixelWidth, boardPixelHeight);

		final int savedLives = this.lives, savedDelay = this.moveDelay;
		// For example, a saved level of 6 runs advanceLevel 5 times, taking startLength from 2 to
		// 7.
		for (this.level = 1; this.level < savedLevel; advanceLevel()) {
			;
		}
		this.lives = savedLives;
		this.moveDelay = savedDelay;
		this.setItemValue(context.getText("G_LIVES", "lives"), this.lives);

		this.startLevel();
		this.startMusic();
		this.openBoard();
	}

	/**
	 * Releases the images and overlays and restores the menu colour and font. Setting wipeProgress
	 * to -1 makes draw return false from then on.
	 */
	public final void destroy() {
		super.closeHud();
		imageLoader.image = null;
		imageLoader = null;
		levelImage = null;
		levelGraphics = null;
		detachPopupListener();
		boardDrawable.release();
		if (captionGroup != null) {
			captionGroup.release();
		}

		if (tryAgainGroup != null) {
			tryAgainGroup.release();
		}

		MenuTheme.menuColor = new int[] { 255, 160, 30 };
		int[] shadowColor = new int[] { 0, 0, 0 };
		context.setFont(menuFont);
		GameCanvas.soundManager.stopAll();
		wipeProgress = -1;
		if (menuFont != null) {
			context.setFont(menuFont);
		}
	}

	/**
	 * Showing the menu stops all sound and hides the caption. Hiding it restores the game colour,
	 * the small font, the caption and the difficulty labels, repaints everything and restarts the
	 * music.
	 */
	public final void setMenuShown(boolean shown) {
		super.setMenuShown(shown);
		if (shown) {
			MenuTheme.menuColor = new int[] { 255, 160, 30 };
			int[] shadowColor = new int[] { 0, 0, 0 };
			context.setFont(menuFont);
			frameGroup.pendingPaints = 804001;
			invalidate();
			if (captionGroup != null) {
				captionGroup.hide();
			}

			GameCanvas.soundManager.stopAll();
			musicPlaying = false;
		} else {
			MenuTheme.menuColor = new int[] { 69, 221, 155 };
			int[] shadowColor = new int[] { 0, 0, 0 };
			invalidate();
			context.setFont(smallFont);
			if (captionGroup != null) {
				captionGroup.show();
				captionGroup.pendingPaints = SpriteGroup.paintsPerChange;
			}

			if (difficultyGroup != null) {
				difficultyGroup.show();
				difficultyGroup.pendingPaints = SpriteGroup.paintsPerChange;
			}

			((GameCanvas) context).repaintAll();
			startMusic();
		}

	}

	/**
	 * Runs once per update. The block labelled step covers movement: states 1, 5 and 9 move the
	 * snake, 4 first steers it round the menu rectangle, 2 retracts it after a death, 12 blinks
	 * the start cells, and 8 and 11 return at once so the wipe runs alone. After the block, live
	 * sprites are redrawn and enemies are stepped and pruned. A level with no enemies left and
	 * none to come then completes.
	 */
	public final boolean update() {
		eating = false;
		step: {
			switch (state) {
			case 1:
			case 5:
			case 9:
				break;
			case 2: {
				int prevCol = headCol;
				int prevRow = headRow;
				// The retract is done; state 3 waits for a puff to finish in onFinished.
				if (snakeLength == 0) {
					state = 3;
					break step;
				}

				if (prevCol == tailCol && prevRow == tailRow) {
					tailSprite.release();
				}

				// The head's entry nibble points back to the previous segment, so the retract
				// walks toward the tail, wrapping at the edges.
				switch (cells[prevCol][prevRow] & 0xf0) {
				case 16:
					--headCol;
					if (headCol < 0) {
						headCol = cols - 1;
					}
					break;
				case 32:
					++headCol;
					if (headCol >= cols) {
						headCol = 0;
					}
					break;
				case 64:
					--headRow;
					if (headRow < 0) {
						headRow = rows - 1;
					}
					break;
				case 128:
					++headRow;
					if (headRow >= rows) {
						headRow = 0;
					}
				}

				// The whole cell word is cleared, not just the snake bits.
				cells[prevCol][prevRow] = 0;
				clearCell(prevCol, prevRow);
				puffAt(prevCol, prevRow);
				--snakeLength;
				break step;
			}
			case 4:
				// Turning at the four corners gives a clockwise lap: right along the top, down the
				// right side, left along the bottom, and up the left side.
				if (headCol == menuLeftCol && headRow == menuTopRow) {
					direction = 2;
				} else if (headCol == menuRightCol && headRow == menuTopRow) {
					direction = 8;
				} else if (headCol == menuLeftCol && headRow == menuBottomRow) {
					direction = 4;
				} else if (headCol == menuRightCol && headRow == menuBottomRow) {
					direction = 1;
				}
				break;
			case 8:
			case 11:
			case 23010806:
				return true;
			case 12:
				if (((GameCanvas) context).getFrameCount() % 2 == 0) {
					clearCell(tailCol, tailRow);
					clearCell(tailCol, tailRow + 1);
					clearCell(headCol, headRow);
					break step;
				}
				drawCell(tailCol, tailRow, false);
				drawCell(tailCol, tailRow + 1, false);
				drawCell(headCol, headRow, false);
				break step;
			default:
				break step;
			}

			// Equality rather than >= is tested, which is why a difficulty change resets moveTick
			// to 0.
			moveTick++;
			if (moveTick == moveDelay) {
				moveTick = 0;
				// The departing cell records the exit direction before the head moves.
				cells[headCol][headRow] |= direction;
				lastDirection = direction;
				int prevCol = headCol;
				int prevRow = headRow;
				boolean tunnel = false;
				switch (direction) {
				case 1:
					--headCol;
					if (headCol < 0) {
						// Without wrapping, the head stays on the edge cell and the step is a
						// tunnel: the head is hidden rather than drawn past the edge.
						if (wrapEdges) {
							headCol = cols - 1;
						} else {
							headCol = 0;
							tunnel = true;
						}
					}

					// On a collision, die puts the head back on the cell it just left.
					if (isCollision()) {
						die(prevCol, prevRow);
						break step;
					}

					cells[headCol][headRow] |= 0x20;
					break;
				case 2:
					++headCol;
					if (headCol == cols) {
						if (wrapEdges) {
							headCol = 0;
						} else {
							headCol = cols - 1;
							tunnel = true;
						}
					}

					if (isCollision()) {
						die(prevCol, prevRow);
						break step;
					}

					cells[headCol][headRow] |= 0x10;
					break;
				case 4:
					--headRow;
					if (headRow < 0) {
						if (wrapEdges) {
							headRow = rows - 1;
						} else {
							headRow = 0;
							tunnel = true;
						}
					}

					if (isCollision()) {
						die(prevCol, prevRow);
						break step;
					}

					cells[headCol][headRow] |= 0x80;
					break;
				case 8:
					++headRow;
					if (headRow == rows) {
						if (wrapEdges) {
							headRow = 0;
						} else {
							headRow = rows - 1;
							tunnel = true;
						}
					}

					if (isCollision()) {
						die(prevCol, prevRow);
						break step;
					}

					cells[headCol][headRow] |= 0x40;
				}

				// The new head cell is marked as snake only after isCollision, which must see the
				// cell's earlier flags.
				cells[headCol][headRow] |= 0x100;
				// On edible or still-appearing food, the snake scores foodValue times the
				// multiplier and grows. foodValue rises by 5 unless the shown value would pass
				// 999, and a food of the same type is scheduled. At multiplier 5, 195 rises to
				// 200, but 200 * 5 = 1000 > 999, so it stays 195.
				if ((cells[headCol][headRow] & 0x200) > 0 || (cells[headCol][headRow] & 0x8000) > 0) {
					int foodCol = headCol;
					int foodRow = headRow;
					if (!useBattleMusic) {
						GameMidlet.playSound(arpDownSoundId, 1);
					}

					int foodType = (cells[foodCol][foodRow] & 0x6000) >> 13;
					removeFood(foodCol, foodRow);
					++growth;
					eating = true;
					addScoreAt(foodValue, headCol, headRow);
					foodValue += 5;
					if (foodValue * scoreMultiplier > 999) {
						foodValue -= 5;
					}

					setItemValue(context.getText("M_SNAKE_FOOD", "food"), foodValue * scoreMultiplier);
					scheduleFood(foodType, 24 * moveDelay);
					// 0x1000 marks the segment as fed, so it is drawn with fed tiles until the
					// tail leaves the cell; moveTail clears it.
					cells[headCol][headRow] |= 0x1000;
				}

				// A 0x80000 item removes one tail cell if the snake has more than 4 segments,
				// scores bonusValue, and doubles it (10, 20, 40 and so on).
				if ((cells[headCol][headRow] & 0x80000) > 0) {
					removeFood(headCol, headRow);
					if (snakeLength > 4) {
						moveTail();
						--snakeLength;
					}

					eating = true;
					addScore(bonusValue);
					scheduleFood(GameCanvas.random(4), 24 * moveDelay);
					bonusValue <<= 1;
					cells[headCol][headRow] |= 0x1000;
				}

				// Normally the old head is redrawn as body and the new head is drawn; in a tunnel
				// only the clamped cell is redrawn.
				if (!tunnel) {
					clearCell(prevCol, prevRow);
					drawCell(prevCol, prevRow, false);
					drawCell(headCol, headRow, false);
				} else {
					headVisible = false;
					clearCell(headCol, headRow);
					drawCell(headCol, headRow, false);
				}

				// With nothing left to grow, the tail follows; otherwise the snake lengthens by
				// one this step. In state 5 there is no steering. Once the head is on the tail's
				// cell, the menu is torn down and board event 11 fires after two steps' worth of
				// ticks.
				if (growth == 0) {
					if (state == 5 && headCol == tailCol && headRow == tailRow) {
						hideCaption();
						difficultySprite.release();
						multiplierSprite.release();
						tailSprite.release();
						boardSprite.schedule((short) (moveDelay << 1), (byte) 11);
						state = 10;
					} else if (state == 9 && headCol == tailCol && headRow == tailRow) {
						boardSprite.schedule((short) (moveDelay << 1), (byte) 12);
						tailSprite.release();
						state = 10;
					}

					moveTail();
				} else {
					++snakeLength;
					--growth;
				}
			}
		}

		// Live sprites and enemies advance on every update, whatever the state.
		byte frame = (byte) (((GameCanvas) this.context).getFrameCount());
		this.headSprite.tick(frame);
		this.liveSpriteGroup.tick(frame);
		// Every live sprite's cell is redrawn on each update so its animation shows in the level
		// image.
		for (Sprite sprite = this.liveSpriteGroup.getFirstChild(); sprite != null; sprite = sprite.next) {
			int[] cell = (int[]) sprite.userData;
			this.drawCell(cell[0], cell[1], true);
		}

		if(this.ghosts != null) {
			this.finishedGhosts.removeAllElements();
			Enumeration enumeration = this.ghosts.elements();

			while(enumeration.hasMoreElements()) {
				MazeChaser ghost = (MazeChaser)enumeration.nextElement();
				ghost.moveTimer = ghost.moveTimer + 1;
				ghost.hasEaten = false;
				boolean keep;

				// Mode 1 moves every moveDelay updates, mode 2 calls shrinkHead on each update,
				// and mode 3 is removed.
				switch(ghost.mode) {
					case 1:
						if(ghost.moveTimer == ghost.moveDelay) {
							ghost.moveTimer = 0;
							ghost.update();
							ghost.advance();
						}

						keep = true;
						break;
					case 2:
						ghost.shrinkHead(ghost.col, ghost.row);
						keep = true;
						break;
					case 3:
						keep = false;
						break;
					default:
						keep = true;
				}

				// Removal waits until the enumeration has finished, because removing from a Vector
				// during its enumeration would skip elements.
				if(!keep) {
					this.finishedGhosts.addElement(ghost);
				}
			}
			if(this.finishedGhosts.size() > 0) {
				enumeration = this.finishedGhosts.elements();

				while(enumeration.hasMoreElements()) {
					MazeChaser ghost = (MazeChaser)enumeration.nextElement();
					// Each removed enemy triggers a spawn attempt on the next tick while spawn
					// points remain.
					if(pendingGhosts > 0) {
						this.ghostTimer.schedule(1, (byte)17);
					}

					this.ghosts.removeElement(ghost);
					this.activeGhosts--;
				}
			}
		}

		// The level completes only during play, with no active enemies and no unused spawn points.
		if(state == 1 && activeGhosts == 0 && pendingGhosts == 0) {
			completeLevel();
		}

		return true;
	}

	public final void onKeyPressed(int keyCode) {
	}

	/**
	 * Acts on key release, by state. In the menu (4), left and right cycle the difficulty 1 to 5
	 * with wrap, and fire selects it. In state 6, left, right or down start play. In 13 a key
	 * skips the game-over letters, in 14 it answers try-again, and in play (1) it turns the snake.
	 * A key that starts play in state 6 also falls through to set the first direction.
	 */
	public final void onKeyReleased(int keyCode) {
		int gameAction = ((GameCanvas) this.context).getGameAction(keyCode);
		switch(this.state) {
			case 1:
				break;
			case 4:
				switch(gameAction) {
					case 2:
						// Left from 1 wraps to 5, and right from 5 wraps to 1.
						--this.difficulty;
						if(this.difficulty == 0) {
							this.difficulty = 5;
						}

						this.setDifficulty(this.difficulty);
						this.moveTick = 0;
						GameMidlet.playSound(navSoundId, 1);
						return;
					case 5:
						++this.difficulty;
						if(this.difficulty > 5) {
							this.difficulty = 1;
						}

						this.setDifficulty(this.difficulty);
						this.moveTick = 0;
						GameMidlet.playSound(navSoundId, 1);
						return;
					case 8:
						this.invalidate();
						((GameCanvas)this.context).repaintAll();
						this.invalidate();
						this.hideCaption();
						this.arrowGroup.release();
						this.difficultySprite.setBlinkRate(1);
						this.multiplierSprite.setBlinkRate(1);
						// State 5 keeps the menu snake moving until update ends the menu. The
						// chosen difficulty is saved to the bsnake_dif record that newGame reads;
						// a failed save is only printed.
						this.state = 5;
						GameMidlet.playSound(selectSoundId, 1);

						try {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							DataOutputStream os = new DataOutputStream(stream);
							os.writeInt(this.difficulty);
							byte[] data = stream.toByteArray();
							os.close();
							GameMidlet.saveRecord("bsnake_dif", data);
							return;
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					default:
						break;
				}
				return;
			case 6:
				switch(gameAction) {
					case 2:
					case 5:
					case 6:
						this.hideCaption();
						this.arrowGroup.release();
						this.state = 1;
						// Play begins with a random first food type and enemies moving at the
						// snake's speed. Both timers fire on the next tick.
						this.nextFoodType = GameCanvas.random(4);
						this.ghostMoveDelay = this.moveDelay;
						this.setItemValue(this.context.getText("M_SNAKE_FOOD", "food"), this.foodValue *
													  this.scoreMultiplier);
						this.setItemValue(this.context.getText("G_LIVES", "lives"), this.lives);
						this.ghostTimer.schedule(1, (byte)17);
						this.foodTimer.schedule(1, (byte)9);
						break;
					default:
						return;
				}
				break;
			case 13:
				this.removeGameOverLetters();
				this.askTryAgain();
				return;
			case 14:
				// Action 15 or key 42 ("*") answers no and ends the game. Action 17 or key 35
				// ("#") answers yes and restarts at level 1 through closeBoard, whose wipe ends
				// with startLevel and openBoard. Other keys are ignored.
				if (gameAction != 15 && keyCode != 42) {
					if (gameAction != 17 && keyCode != 35) {
						return;
					}

					this.repaintOverlay();
					this.setFlag(1024, true);
					this.context.setFont(this.smallFont);
					this.hideCaption();
					if (this.arrowGroup != null) {
						this.arrowGroup.release();
					}

					this.tryAgainGroup.release();
					this.resetGame();
					this.startLevel();
					this.closeBoard();
					this.invalidate();
					((GameCanvas) this.context).repaintAll();
					this.invalidate();
					this.setItemValue(this.context.getText("G_SCORE", "score"), this.score);
					return;
				}

				this.tryAgainGroup.release();
				this.finishGame();
				return;
			default:
				return;
		}

		// A turn is refused when it reverses lastDirection, the direction of the last actual step,
		// so two quick presses cannot reverse the snake. For example, while moving right (2), up
		// sets 4, but left is still refused because lastDirection is 2.
		switch(gameAction) {
			case 1:
				if(this.lastDirection != 8) {
					this.direction = 4;
					return;
				}
				break;
			case 2:
				if(this.lastDirection != 2) {
					this.direction = 1;
					return;
				}
				break;
			case 5:
				if(this.lastDirection != 1) {
					this.direction = 2;
				}
				break;
			case 6:
				if(this.lastDirection != 4) {
					this.direction = 8;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The screen is not ready while the try-again prompt waits for an answer.
	 */
	public final boolean isReady() {
		return this.state == 14 ? false : super.isReady();
	}

	/**
	 * With battle music, only the battle track and the two UI sounds are loaded; otherwise the
	 * eating, intro and death sounds replace the battle track.
	 */
	public final void loadSounds() {
		if(useBattleMusic) {
			battleSoundId = this.context.soundId("battle");
		} else {
			arpDownSoundId = this.context.soundId("arp_down");
			introSoundId = this.context.soundId("r_intro");
			deadSoundId = this.context.soundId("r_dead");
		}

		navSoundId = this.context.soundId("ui_nav");
		selectSoundId = this.context.soundId("ui_sel");
	}

	public final int getScore() {
		return this.state != 23010805 && this.state != -1 ? score : 0;
	}

	public final void onClose() {
		super.onClose();
		musicPlaying = false;
	}

	/**
	 * Starts the battle track looping (count 0) once. musicPlaying blocks a restart until onClose
	 * or the menu clears it. Music is not started in the difficulty menu or at the try-again
	 * prompt.
	 */
	public final void startMusic() {
		if(!musicPlaying && this.state != 23010805 && this.state != 14 && this.state != 4) {
			GameMidlet.playSound(battleSoundId, 0);
			musicPlaying = true;
		}

	}

	/**
	 * In the difficulty menu or game over, Back ends the game (state 15) and returns true.
	 * Otherwise it shows the quit dialog and returns false.
	 */
	public final boolean handleBack() {
		if(this.state != 4 && this.state != 13) {
			this.context.setFont(smallFont);
			invalidate();
			showQuitDialog();
			return false;
		} else {
			state = 15;
			return true;
		}
	}

	/**
	 * Returns a rectangle spanning the HUD above this screen and the full screen height below it.
	 */
	public final Drawable2 createRenderer() {
		return new RectShape(ArcadeScreen.menuLeft, this.getBounds()[1] - ArcadeScreen.hudHeight, GameMidlet.screenWidth,
				GameMidlet.screenHeight + ArcadeScreen.hudHeight);
	}

	/**
	 * Without a HUD image, it draws lines in the background colour on every other row. The first
	 * line is chosen by whether the screen's top y is even, so the stripe phase follows that
	 * position.
	 */
	public final boolean paintHud(Graphics graphics, int x, int y) {
		if (hudImage == null) {
			graphics.setColor(ArcadeScreen.backgroundColor[0], ArcadeScreen.backgroundColor[1], ArcadeScreen.backgroundColor[2]);
			int firstLine = this.getBounds()[1] % 2 == 0 ? 0 : 1;

			for (int line = firstLine; line < ArcadeScreen.hudHeight; line += 2) {
				graphics.drawLine(ArcadeScreen.menuLeft, y + line,
						ArcadeScreen.menuLeft + GameMidlet.screenWidth, y + line);
			}
		} else {
			hudImage.draw(graphics, this.position[0] + GameMidlet.screenWidth / 2,
					ArcadeScreen.hudHeight / 2 + y);
		}

		return true;
	}

	/**
	 * Static accessors that expose the board sprite, its graphics and its sizes to other classes
	 * in the package.
	 */
	static Sprite getBoard(SnakeScreen screen) {
		return screen.boardSprite;
	}

	static int getFrameInset() {
		return frameInset;
	}

	static Graphics getBoardGraphics(SnakeScreen screen) {
		return screen.levelGraphics;
	}

	static int getBoardTop() {
		return boardTop;
	}

	static int getBoardWidth() {
		return boardPixelWidth;
	}

	static int getBoardHeight() {
		return boardPixelHeight;
	}

	static {
		int[] baseColor = { 127, 153, 114 };
		glowColor = new int[] { 60, 255, 217 };
		glowShadowColor = new int[] { 20, 40, 0 };
		burstColor = new int[] { 255, 197, 255 };
		burstShadowColor = new int[] { 20, 40, 0 };
		int[] accentColor = { 63, 0, 117 };
		// The rows of this array are filled in by setUpBoard.
		flashColors = new int[5][3];
	}
}
