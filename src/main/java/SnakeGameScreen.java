/*
 * Runs a grid snake game on a 19 by 19 board and its lead-in screens, all driven by an integer
 * state that update() and onKeyReleased() branch on. The snake lives in the cells array as bit
 * flags per cell. update() advances the head every ticksPerMove calls, links cells by forward and
 * backward directions, and drops the tail unless growth is pending; each change is painted piece
 * by piece into an offscreen board image that the board sprite shows. Before play, a demo snake
 * circles four marker cells while the player picks a difficulty (state 4) and then an open or
 * enclosed board (state 8), and the choice is stored in the rsnake_dif record. Dying walks the
 * body backwards removing segments, then an eight-tile game-over animation runs, and child-sprite
 * callbacks move the state on to a retry prompt or out of the game.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own sprite listener. newGame also wraps it in a Drawable as the backdrop of
 * backgroundGroup, and its draw() stripes the area below the HUD.
 */
public final class SnakeGameScreen extends ArcadeScreen implements Drawable2 {
    private BitmapFont gameFont;
    private BitmapFont menuFont;
    private int score;
    /**
     * Static copy of GameMidlet.screenWidth, taken in the constructor and used to centre the
     * board, the labels and the title.
     */
    private static int screenWidth;
    private static boolean debugSnake = false;
    private static int navSound = -1;
    private static int selectSound = -1;
    private static int eatSound = -1;
    private static int introSound = -1;
    private static int deadSound = -1;
    /**
     * RGB triples. lightColor becomes highlightColor; boardColor fills empty cells and becomes
     * accentColor; borderColor is the outer line of the enclosed-board frame.
     */
    private static int[] lightColor = {183, 211, 168};
    private static int[] boardColor = {170, 204, 153};
    private static int[] borderColor = {127, 153, 114};
    /**
     * Set in newGame and read by draw() and paintHud() for the stripe lines.
     */
    private int[] stripeColor;
    /**
     * Source rectangles in the sprite sheet, filled per gridSize by setupDimensions. The body tile
     * sits at x 0, food at one tile width and the fat (swallowed-food) body at three tile widths.
     * The corner pieces start after four tile widths, the vanish row is one tile height down, and
     * the arrow row lies below it.
     */
    private static int bodySrcX;
    private static int bodySrcY;
    private static int tileWidth;
    private static int tileHeight;
    private static int fatSrcX;
    private static int fatSrcY;
    private static int fatWidth;
    private static int fatHeight;
    public static int foodSrcX;
    public static int foodSrcY;
    public static int foodWidth;
    public static int foodHeight;
    private static int vanishSrcX;
    private static int vanishSrcY;
    private static int vanishWidth;
    private static int vanishHeight;
    private static int cornerSrcX;
    private static int cornerSrcY;
    private static int cornerWidth;
    private static int cornerHeight;
    private static int arrowSrcX;
    private static int arrowSrcY;
    private static int arrowWidth;
    private static int arrowHeight;
    /**
     * Size of one tile of the game-over picture; showGameOverAnim cuts eight such tiles, two rows
     * of four, from it.
     */
    private static int gameOverTileWidth;
    private static int gameOverTileHeight;
    /**
     * Board geometry. The grid is 19 by 19 in every case, and boardWidth and boardHeight are its
     * pixel size, e.g. 19 * 12 = 228 when cellSize is 12.
     */
    private static int gridRows;
    private static int gridColumns;
    private static int cellSize;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Vertical layout values in screen pixels. titleOffset raises the title's bottom edge above
     * the top of this screen's bounds.
     */
    private static int titleOffset;
    private static int topOffset;
    /**
     * Corners of the demo rectangle: columns 19/2-2 = 7 and 19/2+2 = 11, rows 4 and 10. update()
     * turns the demo snake at these four cells.
     */
    private static int leftChoiceColumn;
    private static int rightChoiceColumn;
    private static int topChoiceRow;
    private static int bottomChoiceRow;
    private static int difficultyLabelY;
    private static int multiplierLabelY;
    private static int arrowY;
    private static int boardY;
    private static int choiceMarkerX;
    private static int choiceMarkerY;
    private ImageLoader sheet;
    private Image boardImage;
    private Graphics boardGraphics;
    private Drawable bodyDrawable;
    private Drawable fatBodyDrawable;
    private Drawable foodDrawable;
    private Drawable boardDrawable;
    private Drawable vanishDrawable;
    private Drawable cornerTopLeftDrawable;
    private Drawable cornerTopRightDrawable;
    private Drawable cornerBottomLeftDrawable;
    private Drawable cornerBottomRightDrawable;
    private Drawable arrowLeftDrawable;
    private Drawable arrowRightDrawable;
    private Drawable arrowUpDrawable;
    private Drawable arrowDownDrawable;
    private Drawable emptyDrawable;
    private OptionMenu difficultyText;
    private OptionMenu multiplierText;
    private Sprite headerSprite;
    private Sprite boardSprite;
    private Sprite bodySprite;
    private Sprite fatBodySprite;
    /**
     * foodSprites maps a cell to its food sprite and holds null when the cell has none. foodList
     * holds the same sprites, so update() animates and repaints only cells that have food.
     */
    private Sprite[][] foodSprites;
    private Vector foodList;
    private SpriteGroup arrowGroup;
    private SpriteGroup backgroundGroup;
    private SpriteGroup optionsGroup;
    private Sprite cornerTopLeft;
    private Sprite cornerTopRight;
    private Sprite cornerBottomLeft;
    private Sprite cornerBottomRight;
    private SpriteGroup titleGroup;
    private Sprite difficultySprite;
    private Sprite multiplierSprite;
    /**
     * The eight letter tiles of the game-over animation: indices 0-3 are the upper row and 4-7 the
     * lower row.
     */
    private Sprite[] gameOverSprites;
    private SpriteGroup retryGroup;
    /**
     * Counts game-over letters that reported onBoundReached; in state 9, update() starts the
     * second effect phase when the count reaches 8.
     */
    private int gameOverArrived;
    /**
     * Grid coordinates of the last and first segments. Tail moves always wrap at the edges. Head
     * moves wrap only when wrapAround is set and are clamped otherwise.
     */
    private int tailX;
    private int tailY;
    private int headX;
    private int headY;
    /**
     * Counts update() calls. The head moves when the count equals ticksPerMove and the count then
     * resets, so difficulty 1 moves every fifth call and difficulty 5 every call.
     */
    private int tickCounter;
    /**
     * snakeLength grows by one for each move that uses up pendingGrowth. freeCells is the number
     * of cells the snake may fill, and reaching it ends the level.
     */
    private int snakeLength;
    private int freeCells;
    private int difficulty;
    /**
     * ticksPerMove is 6 - difficulty. scoreMultiplier starts at the difficulty and is doubled on
     * an enclosed board.
     */
    private int ticksPerMove;
    private int scoreMultiplier;
    /**
     * The queued move: 1 left, 2 right, 4 up, 8 down, or -1 when none is queued yet.
     */
    private int nextDirection;
    /**
     * The move last applied. Reversals are checked against this value, not against the queued one.
     */
    private int lastDirection;
    /**
     * Moves still to make without advancing the tail; set to 4 at each start and raised by one for
     * each food eaten.
     */
    private int pendingGrowth;
    // Cell flags: low nibble = direction to the next segment, bits 4-7 = direction back
    // to the previous one, 0x100 snake, 0x200 food, 0x400 wall, 0x800 food drawn,
    // 0x1000 swallowed food.
    private int[][] cells;
    /**
     * True during play, so the head wraps across edges. False in the selection demo, where the
     * head is held at the edge instead.
     */
    private boolean wrapAround;
    /**
     * An enclosed board flags its outer ring of cells as wall (0x400), draws a frame and doubles
     * the score multiplier. The flag is saved together with the difficulty.
     */
    private boolean enclosed = false;
    /**
     * Shared result buffer of cellToScreen. Each call overwrites it, so callers must read it
     * before the next call.
     */
    private int[] cellPosition = new int[2];

    /**
     * Runs the shared constant setup, then the snake layout for the current gridSize.
     */
    public final void initConstants() {
        super.initConstants();
        setupDimensions();
    }

    /**
     * Sets every layout and sprite-sheet value from gridSize: 8, 12, 18, 24 and 36 have their own
     * sets, and any other value takes the largest. The 24 and default cases also branch on canvas
     * width, taking bigger cells and tiles at 352 and 704 pixels or more. A tile is never narrower
     * than a cell and always taller, so drawn tiles overhang the lower neighbour and sometimes the
     * right one; the drawing code repaints those neighbours.
     */
    public static void setupDimensions() {
        switch (gridSize) {
        case 8:
            gridRows = 19;
            gridColumns = 19;
            cellSize = 6;
            // Example for gridSize 8: 19 cells of 6 pixels give a 114 by 114 board.
            boardWidth = gridColumns * cellSize;
            boardHeight = gridRows * cellSize;
            titleOffset = 0;
            topOffset = 56;
            difficultyLabelY = 92;
            multiplierLabelY = 104;
            arrowY = 45;
            leftChoiceColumn = gridColumns / 2 - 2;
            rightChoiceColumn = gridColumns / 2 + 2;
            topChoiceRow = 4;
            bottomChoiceRow = 10;
            boardY = 1;
            bodySrcX = 0;
            bodySrcY = 0;
            tileWidth = 7;
            tileHeight = 7;
            fatSrcX = tileWidth * 3;
            fatSrcY = 0;
            fatWidth = tileWidth;
            fatHeight = tileHeight;
            foodSrcX = tileWidth;
            foodSrcY = 0;
            foodWidth = tileWidth;
            foodHeight = tileHeight;
            vanishSrcX = 0;
            vanishSrcY = tileHeight;
            vanishWidth = tileWidth;
            vanishHeight = tileHeight;
            cornerSrcX = 0 + (vanishWidth << 2);
            cornerSrcY = 0;
            cornerWidth = 4;
            cornerHeight = 4;
            arrowSrcX = 0;
            arrowSrcY = vanishSrcY + vanishHeight;
            arrowWidth = 5;
            arrowHeight = 6;
            gameOverTileWidth = 12;
            gameOverTileHeight = 12;
            return;

        case 12:
            gridRows = 19;
            gridColumns = 19;
            cellSize = 9;
            boardWidth = gridColumns * cellSize;
            boardHeight = gridRows * cellSize;
            titleOffset = 0;
            topOffset = 76;
            difficultyLabelY = 141;
            multiplierLabelY = 160;
            arrowY = 70;
            leftChoiceColumn = gridColumns / 2 - 2;
            rightChoiceColumn = gridColumns / 2 + 2;
            topChoiceRow = 4;
            bottomChoiceRow = 10;
            boardY = 6;
            bodySrcX = 0;
            bodySrcY = 0;
            tileWidth = 10;
            tileHeight = 11;
            fatSrcX = tileWidth * 3;
            fatSrcY = 0;
            fatWidth = tileWidth;
            fatHeight = tileHeight;
            foodSrcX = tileWidth;
            foodSrcY = 0;
            foodWidth = tileWidth;
            foodHeight = tileHeight;
            vanishSrcX = 0;
            vanishSrcY = tileHeight;
            vanishWidth = tileWidth;
            vanishHeight = tileHeight;
            cornerSrcX = 0 + (vanishWidth << 2);
            cornerSrcY = 0;
            cornerWidth = 6;
            cornerHeight = 6;
            arrowSrcX = 0;
            arrowSrcY = vanishSrcY + vanishHeight;
            arrowWidth = 9;
            arrowHeight = 12;
            gameOverTileWidth = 18;
            gameOverTileHeight = 18;
            return;

        case 18:
            gridRows = 19;
            gridColumns = 19;
            cellSize = 12;
            boardWidth = gridColumns * cellSize;
            boardHeight = gridRows * cellSize;
            titleOffset = GameCanvas.height > 290 ? 6 : 0;
            topOffset = 102;
            leftChoiceColumn = gridColumns / 2 - 2;
            rightChoiceColumn = gridColumns / 2 + 2;
            topChoiceRow = 4;
            bottomChoiceRow = 10;
            difficultyLabelY = 170;
            multiplierLabelY = 200;
            arrowY = 110;
            boardY = 8;
            bodySrcX = 0;
            bodySrcY = 0;
            tileWidth = 13;
            tileHeight = 15;
            fatSrcX = tileWidth * 3;
            fatSrcY = 0;
            fatWidth = tileWidth;
            fatHeight = tileHeight;
            foodSrcX = tileWidth;
            foodSrcY = 0;
            foodWidth = tileWidth;
            foodHeight = tileHeight;
            vanishSrcX = 0;
            vanishSrcY = tileHeight;
            vanishWidth = tileWidth;
            vanishHeight = tileHeight;
            cornerSrcX = 0 + (vanishWidth << 2);
            cornerSrcY = 0;
            cornerWidth = 8;
            cornerHeight = 8;
            arrowSrcX = 0;
            arrowSrcY = vanishSrcY + vanishHeight;
            arrowWidth = 9;
            arrowHeight = 12;
            gameOverTileWidth = 24;
            gameOverTileHeight = 24;
            return;

        case 24:
            gridRows = 19;
            gridColumns = 19;
            // Canvases at least 352 pixels wide get 18-pixel cells (a 342-pixel board); narrower
            // ones get 16-pixel cells (304).
            cellSize = GameCanvas.width >= 352 ? 18 : 16;
            boardWidth = gridColumns * cellSize;
            boardHeight = gridRows * cellSize;
            titleOffset = 0;
            topOffset = GameCanvas.width >= 352 ? 150 : 120;
            leftChoiceColumn = gridColumns / 2 - 2;
            rightChoiceColumn = gridColumns / 2 + 2;
            topChoiceRow = 4;
            bottomChoiceRow = 10;
            multiplierLabelY = 272;
            difficultyLabelY = 236;
            arrowY = 150;
            boardY = 10;
            bodySrcX = 0;
            bodySrcY = 0;
            tileWidth = GameCanvas.width >= 352 ? 20 : 16;
            tileHeight = GameCanvas.width >= 352 ? 22 : 20;
            fatSrcX = tileWidth * 3;
            fatSrcY = 0;
            fatWidth = tileWidth;
            fatHeight = tileHeight;
            foodSrcX = tileWidth;
            foodSrcY = 0;
            foodWidth = tileWidth;
            foodHeight = tileHeight;
            vanishSrcX = 0;
            vanishSrcY = tileHeight;
            vanishWidth = tileWidth;
            vanishHeight = tileHeight;
            cornerSrcX = 0 + (vanishWidth << 2);
            cornerSrcY = 0;
            cornerWidth = 8;
            cornerHeight = 8;
            arrowSrcX = 0;
            arrowSrcY = vanishSrcY + vanishHeight;
            arrowWidth = 13;
            arrowHeight = 15;
            gameOverTileWidth = 36;
            gameOverTileHeight = 36;
            return;

        case 36:
            gridRows = 19;
            gridColumns = 19;
            cellSize = 24;
            boardWidth = gridColumns * cellSize;
            boardHeight = gridRows * cellSize;
            titleOffset = 12;
            topOffset = 204;
            leftChoiceColumn = gridColumns / 2 - 2;
            rightChoiceColumn = gridColumns / 2 + 2;
            topChoiceRow = 4;
            bottomChoiceRow = 10;
            difficultyLabelY = 350;
            multiplierLabelY = 412;
            arrowY = 220;
            boardY = 16;
            bodySrcX = 0;
            bodySrcY = 0;
            tileWidth = 26;
            tileHeight = 30;
            fatSrcX = tileWidth * 3;
            fatSrcY = 0;
            fatWidth = tileWidth;
            fatHeight = tileHeight;
            foodSrcX = tileWidth;
            foodSrcY = 0;
            foodWidth = tileWidth;
            foodHeight = tileHeight;
            vanishSrcX = 0;
            vanishSrcY = tileHeight;
            vanishWidth = tileWidth;
            vanishHeight = tileHeight;
            cornerSrcX = 0 + (vanishWidth << 2);
            cornerSrcY = 0;
            cornerWidth = 16;
            cornerHeight = 16;
            arrowSrcX = 0;
            arrowSrcY = vanishSrcY + vanishHeight;
            arrowWidth = 18;
            arrowHeight = 24;
            gameOverTileWidth = 48;
            gameOverTileHeight = 48;
            return;

        default:
            gridRows = 19;
            gridColumns = 19;
            // Same split at 704 pixels: 36-pixel cells give a 684-pixel board, and 32-pixel cells
            // give 608.
            cellSize = GameCanvas.width >= 704 ? 36 : 32;
            boardWidth = gridColumns * cellSize;
            boardHeight = gridRows * cellSize;
            titleOffset = 0;
            topOffset = GameCanvas.width >= 704 ? 300 : 240;
            leftChoiceColumn = gridColumns / 2 - 2;
            rightChoiceColumn = gridColumns / 2 + 2;
            topChoiceRow = 4;
            bottomChoiceRow = 10;
            multiplierLabelY = 544;
            difficultyLabelY = 472;
            arrowY = 300;
            boardY = 20;
            bodySrcX = 0;
            bodySrcY = 0;
            tileWidth = GameCanvas.width >= 704 ? 40 : 32;
            tileHeight = GameCanvas.width >= 704 ? 44 : 40;
            fatSrcX = tileWidth * 3;
            fatSrcY = 0;
            fatWidth = tileWidth;
            fatHeight = tileHeight;
            foodSrcX = tileWidth;
            foodSrcY = 0;
            foodWidth = tileWidth;
            foodHeight = tileHeight;
            vanishSrcX = 0;
            vanishSrcY = tileHeight;
            vanishWidth = tileWidth;
            vanishHeight = tileHeight;
            cornerSrcX = 0 + (vanishWidth << 2);
            cornerSrcY = 0;
            cornerWidth = 16;
            cornerHeight = 16;
            arrowSrcX = 0;
            arrowSrcY = vanishSrcY + vanishHeight;
            arrowWidth = 26;
            arrowHeight = 30;
            gameOverTileWidth = 72;
            gameOverTileHeight = 72;
            return;
        }
    }

    /**
     * Caches the screen width in the static field that the layout code reads.
     */
    public SnakeGameScreen(GameMidlet midlet) {
        super(midlet);
        screenWidth = GameMidlet.screenWidth;
    }

    /**
     * Renders title as an outlined image and puts it in a new titleGroup, centred horizontally
     * with its bottom titleOffset above this screen's top. The group is added as a canvas overlay
     * and the HUD items are hidden. titleGroup is replaced without releasing the old group, so
     * callers clear the current title first, as startGame and onTimer do.
     */
    private final void showTitle(String title) {
        BitmapFont font = context.getFont();
        Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
        OptionMenu label;
        (label = new OptionMenu(font, alignment, title, new int[]{0, 0, 0, 0})).setOutline(GameCanvas.outlineColor);
        Image image = GameCanvas.outlineImage(label.render(), GameCanvas.outlineColor);
        titleGroup = new SpriteGroup();
        titleGroup.addChild(new Sprite(new Drawable(image)));
        titleGroup.setBottom(getBounds()[1] - titleOffset);
        titleGroup.position[0] = screenWidth / 2 + menuLeft;
        titleGroup.pendingPaints = SpriteGroup.paintsPerChange;
        ((GameCanvas) context).addOverlay(titleGroup);
        hideItems();
    }

    /**
     * Undoes showTitle: releases the title group, refreshes and repaints the HUD and overlay, and
     * shows the items again.
     */
    private final void clearTitle() {
        titleGroup.release();
        refreshHud();
        repaintOverlay();
        showItems();
    }

    /**
     * Maps difficulty 1..5 to ticksPerMove 6-d and scoreMultiplier d and updates both option
     * labels; e.g. 3 gives a move every third tick and "score x 3". Any other value leaves both
     * unchanged but still invalidates. The multiplier is reset here, so callers that want the
     * enclosed doubling must apply it afterwards, as shrinkTail does.
     */
    private final void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
        switch (difficulty) {
        case 1:
            ticksPerMove = 5;
            scoreMultiplier = 1;
            difficultyText.setText(context.getText("M_SNAKE_DIFFICULTY0", "slowcoach"));
            multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
            break;

        case 2:
            ticksPerMove = 4;
            scoreMultiplier = 2;
            difficultyText.setText(context.getText("M_SNAKE_DIFFICULTY1", "sunday driver"));
            multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
            break;

        case 3:
            ticksPerMove = 3;
            scoreMultiplier = 3;
            difficultyText.setText(context.getText("M_SNAKE_DIFFICULTY2", "cruiser"));
            multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
            break;

        case 4:
            ticksPerMove = 2;
            scoreMultiplier = 4;
            difficultyText.setText(context.getText("M_SNAKE_DIFFICULTY3", "boy racer"));
            multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
            break;

        case 5:
            ticksPerMove = 1;
            scoreMultiplier = 5;
            difficultyText.setText(context.getText("M_SNAKE_DIFFICULTY4", "mentalist"));
            multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
            break;

        default:
            break;
        }

        invalidate();
    }

    /**
     * Resets the board for a round. It clears all cells, places a one-cell snake at the centre (9,
     * 9) with four segments of growth pending, turns wrapping on, flags walls when enclosed, and
     * shows "move to start" with four blinking arrows around the head. State 6 then waits for the
     * first direction key. The score is not reset here, so it carries over from a completed level.
     */
    private final void startGame() {
        repaintOverlay();
        clearTitle();
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                cells[column][row] = 0;
            }
        }

        state = 6;
        nextDirection = -1;
        lastDirection = -1;
        pendingGrowth = 4;
        tickCounter = 0;
        snakeLength = 1;
        // Enclosed boards lose the outer ring: 19*19 = 361 cells, minus 38 for the left and right
        // columns, minus 34 for the top and bottom rows without their corners, leaves 289 = 17*17.
        freeCells = gridColumns * gridRows;
        if (enclosed) {
            freeCells -= gridRows << 1;
            freeCells -= (gridColumns << 1) - 4;
        }
        headX = gridColumns / 2;
        headY = gridRows / 2;
        tailX = headX;
        tailY = headY;
        wrapAround = true;
        // Marks the single segment as snake with a backward link pointing left, the same form that
        // each later segment gets from the move that entered it.
        cells[headX][headY] |= 0x10;
        cells[headX][headY] |= 0x100;
        redrawBoard();
        // Walls have no tile of their own; their only drawing is the frame that redrawBoard adds
        // through drawBorder.
        if (enclosed) {
            for (int row = 0; row < gridRows; row++) {
                for (int column = 0; column < gridColumns; column++) {
                    if (column == 0 || column == gridColumns - 1 || row == 0 || row == gridRows - 1) {
                        cells[column][row] |= 0x400;
                    }
                }
            }
        }

        showTitle(context.getText("M_SNAKE_MOVETOSTART", "move to start"));
        arrowGroup = new SpriteGroup();
        // Arrows are placed from the centre of the head cell, each 1.5 cells away, e.g. 18 pixels
        // with 12-pixel cells. pos is cellToScreen's shared buffer and is fully used before any
        // further call.
        int[] pos = cellToScreen(headX, headY);
        pos[0] += cellSize / 2;
        pos[1] += cellSize / 2;

        Sprite leftArrow;
        (leftArrow = new Sprite(pos[0], pos[1], arrowLeftDrawable)).setRight(pos[0] - (cellSize + cellSize / 2));
        arrowGroup.addChild(leftArrow);

        Sprite rightArrow;
        (rightArrow = new Sprite(pos[0], pos[1], arrowRightDrawable)).setLeft(pos[0] + (cellSize + cellSize / 2));
        arrowGroup.addChild(rightArrow);

        Sprite downArrow;
        (downArrow = new Sprite(pos[0], pos[1], arrowDownDrawable)).setTop(pos[1] + (cellSize + cellSize / 2));
        arrowGroup.addChild(downArrow);

        Sprite upArrow;
        (upArrow = new Sprite(pos[0], pos[1], arrowUpDrawable)).setBottom(pos[1] - (cellSize + cellSize / 2));
        arrowGroup.addChild(upArrow);

        arrowGroup.setBlinkRate(GameMidlet.blinkRate);
        addChild(arrowGroup);
        GameMidlet.playSound(introSound, 1);
    }

    /**
     * Moves from game over either to the yes/no retry prompt or out of the game. The prompt is
     * built only in state 9 when the score is not a high score, and it leaves the state at 10,
     * which sends keys to the retry branch of onKeyReleased. In any other case, any retry group is
     * released and the game exits with state 13, which makes later calls return at once.
     */
    private void showRetryDialog() {
        if (state == 13) {
            return;
        }

        if (!context.isHighScore(score) && state == 9) {
            state = 13;
            GameMidlet.stopSounds();
            retryGroup = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
            // Label insets of gridSize / 3 on each side, e.g. 4 pixels when gridSize is 12.
            context.addLabel(retryGroup, context.getText("M_TRY_AGAIN"), (short) 0, 0, new int[]{gridSize / 3, gridSize / 3, gridSize / 3, gridSize / 3});
            // With markers on, the yes label gets the prefix "# " and the no label "* ", matching
            // the keys that state 10 accepts.
            Sprite yes;
            (yes = context.addLabel(retryGroup, (GameMidlet.useMarkers ? "# " + context.getText("M_YES", "yes") : context.getText("M_YES", "yes")), (short) 9, 0)).setBottom(GameCanvas.height);
            yes.setRight(GameCanvas.width);
            yes.listener = this;

            Sprite no;
            (no = context.addLabel(retryGroup, (GameMidlet.useMarkers ? "* " + context.getText("M_NO", "no") : context.getText("M_NO", "no")), (short) 10, 0)).setBottom(GameCanvas.height);
            no.setLeft(0);
            no.listener = this;
            state = 10;
            ((GameCanvas) context).addOverlay(retryGroup);
            return;
        }

        if (retryGroup != null) {
            retryGroup.release();
        }

        state = 13;
        context.exitGame();
        context.setFont(menuFont);
    }

    /**
     * Releases each letter tile that exists and skips null slots.
     */
    private final void removeGameOverSprites() {
        for (int i = 0; i < gameOverSprites.length; i++) {
            if (gameOverSprites[i] != null) {
                gameOverSprites[i].release();
            }
        }
    }

    /**
     * Repaints the whole board image: fills it with boardColor, adds the frame when enclosed
     * except in state 5, then draws every cell with food drawing on.
     */
    private final void redrawBoard() {
        boardGraphics.setColor(boardColor[0], boardColor[1], boardColor[2]);
        boardGraphics.fillRect(0, 0, boardWidth, boardHeight);
        if (enclosed && state != 5) {
            drawBorder();
        }
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                drawCell(column, row, true);
            }
        }
    }

    /**
     * Draws the frame just inside the wall ring as three offset rectangles, one in borderColor and
     * two in black. Example with cellSize 12: the first rectangle starts at (10, 11) and spans 207
     * by 208 pixels.
     */
    private final void drawBorder() {
        boardGraphics.setColor(borderColor[0], borderColor[1], borderColor[2]);
        boardGraphics.drawRect(cellSize - 2, cellSize - 1, boardWidth - (cellSize << 1) + 3, boardHeight - (cellSize << 1) + 4);
        boardGraphics.setColor(0, 0, 0);
        boardGraphics.drawRect(cellSize - 2, cellSize - 2, boardWidth - (cellSize << 1) + 3, boardHeight - (cellSize << 1) + 4);
        boardGraphics.setColor(0, 0, 0);
        boardGraphics.drawRect(cellSize - 3, cellSize - 3, boardWidth - (cellSize << 1) + 5, boardHeight - (cellSize << 1) + 4);
    }

    /**
     * Paints one cell into the board image from its flags. A snake segment becomes a body or fat
     * tile. When drawFood is set, a food cell is first wiped, and its left and upper neighbours
     * are repainted under a clip so their overhang into this cell returns beneath the food. Empty
     * cells draw nothing, so they rely on clearCell having wiped them. Coordinates outside the
     * grid are ignored.
     */
    private final void drawCell(int column, int row, boolean drawFood) {
        if (column < gridColumns && row < gridRows && column >= 0 && row >= 0) {
            int cell = cells[column][row];
            boolean drawn = false;
            if ((cell & 0x100) > 0) {
                if ((cell & 0x1000) > 0) {
                    drawSpriteAt(fatBodySprite, column, row);
                } else {
                    drawSpriteAt(bodySprite, column, row);
                }
                drawn = true;
            } else if (drawFood && (cell & 0x800) > 0) {
                boardGraphics.setColor(boardColor[0], boardColor[1], boardColor[2]);
                boardGraphics.fillRect(column * cellSize, row * cellSize, tileWidth, tileHeight);
                // This clip spans the left neighbour and this cell, two cells wide, clamped to x 0
                // for column 0.
                boardGraphics.setClip(Math.max((column - 1) * cellSize, 0), row * cellSize, cellSize << 1, cellSize);
                drawCellContent(column - 1, row);
                boardGraphics.setClip(column * cellSize, Math.max((row - 1) * cellSize, 0), cellSize, cellSize << 1);
                drawCellContent(column, row - 1);
                boardGraphics.setClip(0, 0, boardWidth, boardHeight);
                drawSpriteAt(getFoodSprite(column, row), column, row);
                drawn = true;
            }
            if (drawn) {
                // tiles overlap their right and lower neighbours, so those are redrawn on top
                redrawCellClipped(column + 1, row);
                redrawCellClipped(column, row + 1);
                boardGraphics.setClip(0, 0, boardWidth, boardHeight);
                // During play the frame is painted again on top, over any tile that overhangs it.
                if (enclosed && state == 1) {
                    drawBorder();
                }
            }
        }
    }

    /**
     * Repaints a neighbour with drawing clipped to that neighbour's own cell, so only the part
     * inside it is restored. Cells outside the grid are ignored.
     */
    private final void redrawCellClipped(int column, int row) {
        if (column < gridColumns && row < gridRows && column >= 0 && row >= 0) {
            boardGraphics.setClip(column * cellSize, row * cellSize, cellSize, cellSize);
            drawCellContent(column, row);
        }
    }

    /**
     * Draws a cell's tile without wiping first: a body or fat tile for a segment, otherwise food
     * if the food-drawn flag is set. Callers set the clip.
     */
    private final void drawCellContent(int column, int row) {
        if (column < gridColumns && row < gridRows && column >= 0 && row >= 0) {
            int cell;
            if (((cell = cells[column][row]) & 0x100) > 0) {
                if ((cell & 0x1000) > 0) {
                    drawSpriteAt(fatBodySprite, column, row);
                    return;
                }
                drawSpriteAt(bodySprite, column, row);
                return;
            }
            if ((cell & 0x800) > 0) {
                drawSpriteAt(getFoodSprite(column, row), column, row);
            }
        }
    }

    /**
     * Moves the given sprite to the cell's top-left pixel and paints it into the board image, so
     * one body sprite serves every segment.
     */
    private final void drawSpriteAt(Sprite sprite, int column, int row) {
        sprite.setLeft(column * cellSize);
        sprite.setTop(row * cellSize);
        sprite.paint(0, 0, boardGraphics);
    }

    /**
     * Returns null for a cell without food, so callers ask only for cells flagged 0x800.
     */
    private final Sprite getFoodSprite(int column, int row) {
        return foodSprites[column][row];
    }

    /**
     * Empties a cell's flags and pixels. It fills the tile area with board colour, restores the
     * overhang of the left and upper neighbours and the pixels of the right and lower ones, and
     * puts the frame back when enclosed, except in state 5. Zeroing the flags also drops the
     * direction links, so callers that need them read them first, as the tail step and the eating
     * step do.
     */
    private final void clearCell(int column, int row) {
        if (column < gridColumns && row < gridRows && column >= 0 && row >= 0) {
            cells[column][row] = 0;
            boardGraphics.setColor(boardColor[0], boardColor[1], boardColor[2]);
            boardGraphics.fillRect(column * cellSize, row * cellSize, tileWidth, tileHeight);
            boardGraphics.setClip(Math.max((column - 1) * cellSize, 0), row * cellSize, cellSize << 1, cellSize);
            drawCellContent(column - 1, row);
            boardGraphics.setClip(column * cellSize, Math.max((row - 1) * cellSize, 0), cellSize, cellSize << 1);
            drawCellContent(column, row - 1);
            redrawCellClipped(column + 1, row);
            redrawCellClipped(column, row + 1);
            boardGraphics.setClip(0, 0, boardWidth, boardHeight);
            if (enclosed && state != 5) {
                drawBorder();
            }
        }
    }

    /**
     * Collisions count only in state 1; there, a new head cell that is snake or wall ends the
     * game. The tail moves after this check, so entering the cell the tail is about to leave still
     * counts as a collision.
     */
    private final boolean isCollision() {
        if (state != 1) {
            return false;
        }
        if ((cells[headX][headY] & 0x100) <= 0 && (cells[headX][headY] & 0x400) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * The caller has already moved the coordinates onto the blocked cell, so the head is put back
     * on the cell it came from before the dying walk (state 2) starts.
     */
    private final void die(int headX, int headY) {
        state = 2;
        this.headX = headX;
        this.headY = headY;
        GameMidlet.playSound(deadSound, 1);
    }

    /**
     * Removes one tail segment per call in the level-complete state 11, with the same vanish
     * animation as dying. When the tail reaches the head, the next round starts one difficulty
     * step harder, up to 5. The enclosed doubling is applied again because setDifficulty resets
     * the multiplier. The tail follows the forward link in the low nibble, wrapping at edges, and
     * that link is read before clearCell zeroes the cell.
     */
    private final void shrinkTail() {
        int oldTailX = this.tailX;
        int oldTailY = this.tailY;
        if (oldTailX == headX && oldTailY == headY) {
            if (difficulty < 5) {
                setDifficulty(difficulty + 1);
                if (enclosed) {
                    scoreMultiplier <<= 1;
                }
            }
            startGame();
            return;
        }

        switch (cells[oldTailX][oldTailY] & 0xf) {
        case 1:
            this.tailX--;
            if (this.tailX < 0) {
                this.tailX = gridColumns - 1;
            }
            break;
        case 2:
            this.tailX++;
            if (this.tailX >= gridColumns) {
                this.tailX = 0;
            }
            break;
        case 4:
            this.tailY--;
            if (this.tailY < 0) {
                this.tailY = gridRows - 1;
            }
            break;
        case 8:
            this.tailY++;
            if (this.tailY >= gridRows) {
                this.tailY = 0;
            }
            break;
        default:
            break;
        }

        clearCell(oldTailX, oldTailY);
        int[] pos = cellToScreen(oldTailX, oldTailY);
        Drawable vanish;
        (vanish = vanishDrawable.copy()).setLoopCount(1);
        vanish.setFrameDelay(2);
        Sprite sprite;
        (sprite = new Sprite(vanish)).setLeft(pos[0]);
        sprite.setTop(pos[1]);
        // Kind 1 marks a vanish sprite for onFinished, which acts on it only in state 3.
        sprite.properties[2] = 1;
        sprite.listener = this;
        addChild(sprite);
    }

    /**
     * Returns the top-left screen pixel of a cell, measured from the board sprite's bounds; e.g.
     * column 9 with 12-pixel cells is 108 pixels right of the board's left edge. The result is the
     * shared cellPosition array.
     */
    private int[] cellToScreen(int column, int row) {
        cellPosition[0] = boardSprite.getBounds()[0] + column * cellSize;
        cellPosition[1] = boardSprite.getBounds()[1] + row * cellSize;
        return cellPosition;
    }

    /**
     * Puts one food on a cell that is neither snake nor wall. It starts at a cell picked with
     * GameCanvas.random and scans row by row, wrapping from the last column to the next row and
     * from the last row to row 0. It stops when it finds a free cell, or places nothing once it is
     * back at the start. The sprite stores its cell in userData so update() can repaint it.
     */
    private final void placeFood() {
        int column = GameCanvas.random(gridColumns);
        int row = GameCanvas.random(gridRows - 2);
        int startColumn = column;
        int startRow = row;

        do {
            if ((cells[column][row] & 0x100) <= 0 && (cells[column][row] & 0x400) <= 0) {
                // food flag together with the food-drawn flag
                cells[column][row] = 2560;
                Sprite food = new Sprite(foodDrawable);
                food.userData = new int[]{column, row};
                foodSprites[column][row] = food;
                foodList.addElement(food);
                return;
            }

            column++;
            if (column == gridColumns) {
                column = 0;
                row++;
                if (row == gridRows) {
                    row = 0;
                }
            }
        } while (startColumn != column || startRow != row);
    }

    /**
     * Adds points times the multiplier and shows the new total; e.g. one food at difficulty 4 on
     * an enclosed board adds 1 * 8.
     */
    private final void addScore(int points) {
        score += points * scoreMultiplier;
        setItemValue(context.getText("G_SCORE", "score"), score);
    }

    /**
     * Completion callback for child sprites, chosen by their kind in properties[2]. A vanish tile
     * (1) shows popup 4 in state 3. Kind 2 goes to the retry step. Kind 4 starts the game-over
     * animation. The letter timer (8) removes the letters in state 9 and goes to the retry step.
     */
    public final void onFinished(Sprite sprite) {
        switch (sprite.properties[2]) {
        case 1:
            if (state == 3) {
                showPopup(4, 24);
                return;
            }
            break;

        case 2:
            state = 9;
            showRetryDialog();
            break;

        case 4:
            showGameOverAnim();
            return;

        case 8:
            if (state == 9) {
                removeGameOverSprites();
                showRetryDialog();
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Builds the game-over animation from eight tiles of gameover_rsnake.png. The upper row of
     * four is stacked above the board's top edge and the lower row below its bottom edge, each
     * tile with a property effect. Each letter has kind 5, so onBoundReached counts its arrival.
     * Setting state 9 makes update() watch gameOverArrived, which is reset to 0 at the end.
     */
    private void showGameOverAnim() {
        state = 9;

        Image image = null;

        try {
            image = GameCanvas.loadImage("gameover_rsnake.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        gameOverSprites = new Sprite[8];
        int srcX = 0;
        // Each row of four is centred: it starts two tile widths left of the screen centre, e.g.
        // 120 - 48 = 72 on a 240-wide screen with 24-pixel tiles.
        int letterX = GameMidlet.screenWidth / 2 - (gameOverTileWidth << 1);
        int stopY = boardSprite.position[1] - gridSize - gridSize / 4 - gameOverTileHeight / 2;
        ViewAnchor effect;

        Sprite letter;
        for (int i = 0; i < 4; i++) {
            letter = new Sprite(new Drawable(image, srcX, 0, gameOverTileWidth, gameOverTileHeight, 1));
            letter.setLeft(letterX);
            // Upper tiles start stacked, tile i sitting i tile heights above the board's top.
            letter.setBottom(boardSprite.getBounds()[1] - i * gameOverTileHeight);
            addChild(letter);
            letter.properties[2] = 5;
            letter.listener = this;
            gameOverSprites[i] = letter;

            (effect = new PropertyEffect(letter, 16)).setAttribute(10220222, 0);
            effect.setAttribute(4, 9);
            effect.setAttribute(1, 0 - GameCanvas.width);
            effect.setAttribute(0, stopY);
            effect.setAttribute(3, gridSize / 2);

            letter.addEffect(effect);
            srcX += gameOverTileWidth;
            letterX += gameOverTileWidth;
        }

        // The lower row takes its tiles from the picture row at y = gameOverTileHeight and starts
        // below the board, with the last tile nearest to it.
        srcX = 0;
        int srcY = gameOverTileHeight;
        letterX = GameMidlet.screenWidth / 2 - (gameOverTileWidth << 1);
        stopY = boardSprite.position[1] - gridSize + gridSize / 4 + gameOverTileHeight / 2;
        for (int i = 0; i < 4; i++) {
            letter = new Sprite(new Drawable(image, srcX, srcY, gameOverTileWidth, gameOverTileHeight, 1));
            letter.setLeft(letterX);
            letter.setTop(boardSprite.getBottom() + (3 - i) * gameOverTileHeight);
            addChild(letter);
            letter.properties[2] = 5;
            letter.listener = this;
            gameOverSprites[i + 4] = letter;

            (effect = new PropertyEffect(letter, 16)).setAttribute(10220222, 0);
            effect.setAttribute(4, 9);
            effect.setAttribute(1, stopY);
            effect.setAttribute(0, GameCanvas.width << 1);
            effect.setAttribute(3, 0 - gridSize / 2);

            letter.addEffect(effect);
            srcX += gameOverTileWidth;
            letterX += gameOverTileWidth;
        }

        gameOverArrived = 0;
    }

    public final void onDrawableChanged(Sprite sprite) {}

    public final boolean canRelease(Sprite sprite) {
        return true;
    }

    /**
     * Each kind-5 letter counts once, because its listener is cleared as gameOverArrived is
     * incremented. Always returns false.
     */
    public final boolean onBoundReached(Sprite sprite, int kind, int value) {
        switch (sprite.properties[2]) {
        case 5:
            sprite.listener = null;
            gameOverArrived++;
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Event 1 is the timer that the difficulty label gets when the difficulty is confirmed. It
     * swaps the title for the board choice, stops the labels blinking, shows open or enclosed
     * (with the doubled multiplier for enclosed) and enters state 8.
     */
    public final void onTimer(Sprite sprite, int event) {
        switch (event) {
        case 1:
            clearTitle();
            showTitle(context.getText("M_SNAKE_CHOOSE_BATTLEGROUND"));
            multiplierSprite.setBlinkRate(0);
            difficultySprite.setBlinkRate(0);
            if (enclosed) {
                difficultyText.setText(context.getText("M_SNAKE_ENCLOSED", "enclosed"));
                scoreMultiplier <<= 1;
                multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
            } else {
                difficultyText.setText(context.getText("M_SNAKE_OPEN", "open"));
            }

            invalidate();
            state = 8;
            break;
        default:
            break;
        }
    }

    public final void start() {
        newGame();
    }

    /**
     * Sets up the screen and the selection phase. It loads the game font and sprite sheet, creates
     * the board image with its drawables and sprites, and frames the board with corner pieces. It
     * then adds the HUD score item, shows the "choose your snake" title with the difficulty and
     * multiplier labels and two arrows, and starts a five-segment demo snake at the top-left
     * marker heading right, in state 4. The saved difficulty and enclosed flag are read back from
     * rsnake_dif, with difficulty 3 as the fallback.
     */
    public final void newGame() {
        menuFont = context.getFont();
        setColor((int[]) null);
        ((GameCanvas) context).setClearColor((int[]) null);
        try {
            gameFont = new BitmapFont("/fnt_rsnake_" + gridSize + "px.gfnt");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        menuFont = context.getFont();
        PaddedNumberLabel.setFont(gameFont);
        context.setFont(gameFont);
        stripeColor = new int[]{21, 26, 19};
        backgroundColor = GameCanvas.defaultBackground;
        highlightColor = lightColor;
        accentColor = boardColor;
        menuMargin = topOffset;
        // All board drawing goes into this image, which boardDrawable shows through boardSprite.
        boardImage = GameCanvas.createImage(boardWidth, boardHeight, 0);
        boardGraphics = boardImage.getGraphics();
        cells = new int[gridColumns][gridRows];
        try {
            // gridSize 48 on canvases at least 704 wide uses a separate sheet, matching the 40 by
            // 44 tiles the default layout picks at that width.
            if (gridSize == 48 && GameCanvas.width >= 704) {
                sheet = new ImageLoader("snake_352w.png");
            } else {
                sheet = new ImageLoader("snake.png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        emptyDrawable = new Drawable();
        bodyDrawable = new Drawable(sheet, 0, 0, tileWidth, tileHeight, 1);
        fatBodyDrawable = new Drawable(sheet, fatSrcX, fatSrcY, fatWidth, fatHeight, 1);
        foodDrawable = new Drawable(sheet, foodSrcX, 0, foodWidth, foodHeight, 2);
        foodDrawable.setFrameDelay(2);
        vanishDrawable = new Drawable(sheet, 0, vanishSrcY, vanishWidth, vanishHeight, 4);
        boardDrawable = new Drawable(boardImage, 0, 0, boardWidth, boardHeight, 1);
        cornerTopLeftDrawable = new Drawable(sheet, cornerSrcX, 0, cornerWidth, cornerHeight, 1);
        cornerTopRightDrawable = new Drawable(sheet, cornerSrcX, cornerHeight, cornerWidth, cornerHeight, 1);
        cornerBottomLeftDrawable = new Drawable(sheet, cornerSrcX, cornerHeight << 1, cornerWidth, cornerHeight, 1);
        cornerBottomRightDrawable = new Drawable(sheet, cornerSrcX, cornerHeight * 3, cornerWidth, cornerHeight, 1);
        arrowLeftDrawable = new Drawable(sheet, 0, arrowSrcY, arrowWidth, arrowHeight, 1);
        arrowRightDrawable = new Drawable(sheet, 0 + arrowWidth, arrowSrcY, arrowWidth, arrowHeight, 1);
        arrowUpDrawable = new Drawable(sheet, 0 + (arrowWidth << 1), arrowSrcY, arrowWidth, arrowHeight, 1);
        arrowDownDrawable = new Drawable(sheet, 0 + arrowWidth * 3, arrowSrcY, arrowWidth, arrowHeight, 1);

        boardSprite = new Sprite(boardDrawable);
        boardSprite.position[0] = screenWidth / 2;
        boardSprite.setTop(boardY);
        // Insertion indices: the backdrop group goes in at 0, the board at 10 and its corner
        // pieces at 11.
        insertChild(boardSprite, 10);
        backgroundGroup = new SpriteGroup();
        backgroundGroup.setDrawable(new Drawable(this));
        headerSprite = new Sprite(emptyDrawable);
        headerSprite.setTop(boardSprite.getBottom());
        headerSprite.position[0] = GameCanvas.width / 2;
        backgroundGroup.addChild(headerSprite);
        insertChild(backgroundGroup, 0);
        cornerTopLeft = new Sprite(cornerTopLeftDrawable);
        cornerTopRight = new Sprite(cornerTopRightDrawable);
        cornerBottomLeft = new Sprite(cornerBottomLeftDrawable);
        cornerBottomRight = new Sprite(cornerBottomRightDrawable);
        cornerTopLeft.setLeft(boardSprite.getBounds()[0]);
        cornerTopLeft.setTop(boardSprite.getBounds()[1]);
        insertChild(cornerTopLeft, 11);
        cornerTopRight.setRight(boardSprite.getRight());
        cornerTopRight.setTop(boardSprite.getBounds()[1]);
        insertChild(cornerTopRight, 11);
        cornerBottomLeft.setLeft(boardSprite.getBounds()[0]);
        cornerBottomLeft.setBottom(boardSprite.getBottom());
        insertChild(cornerBottomLeft, 11);
        cornerBottomRight.setRight(boardSprite.getRight());
        cornerBottomRight.setBottom(boardSprite.getBottom());
        insertChild(cornerBottomRight, 11);
        bodySprite = new Sprite(bodyDrawable);
        fatBodySprite = new Sprite(fatBodyDrawable);
        new Sprite(foodDrawable);
        foodSprites = new Sprite[gridColumns][gridRows];
        foodList = new Vector();

        boardGraphics.setColor(boardColor[0], boardColor[1], boardColor[2]);
        boardGraphics.fillRect(0, 0, boardWidth, boardHeight);
        choiceMarkerX = cellToScreen(leftChoiceColumn, 0)[0] - cellSize * 3;
        choiceMarkerY = cellToScreen(0, topChoiceRow)[1] - cellSize;
        cellToScreen(rightChoiceColumn, 0);
        cellToScreen(0, bottomChoiceRow);
        // Registers the score item with value -1. It stays hidden while titles are up and is set
        // to the score when play starts.
        addValueItem(context.getText("G_SCORE", "score"), -1);
        hideItems();
        ((GameCanvas) context).repaintAll();
        invalidate();
        score = 0;

        showTitle(context.getText("M_SNAKE_CHOOSE_SNAKE", "choose your snake..."));
        optionsGroup = new SpriteGroup();
        BitmapFont font = context.getFont();
        Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
        difficultyText = new OptionMenu(font, alignment, context.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);
        difficultySprite = new Sprite(new Drawable(difficultyText));
        difficultySprite.position[0] = screenWidth / 2;
        difficultySprite.setBottom(difficultyLabelY);
        optionsGroup.addChild(difficultySprite);
        multiplierText = new OptionMenu(font, alignment, context.getText("M_SNAKE_SCORE", "score") + " x 0", null);
        multiplierSprite = new Sprite(new Drawable(multiplierText));
        multiplierSprite.position[0] = screenWidth / 2;
        multiplierSprite.setBottom(multiplierLabelY);
        optionsGroup.addChild(multiplierSprite);
        addChild(optionsGroup);

        arrowGroup = new SpriteGroup();
        Sprite leftArrow;
        (leftArrow = new Sprite(arrowLeftDrawable)).setRight(cellToScreen(leftChoiceColumn, topChoiceRow)[0] - cellSize);
        leftArrow.position[1] = arrowY;
        arrowGroup.addChild(leftArrow);
        Sprite rightArrow;
        (rightArrow = new Sprite(arrowRightDrawable)).setLeft(cellToScreen(rightChoiceColumn, topChoiceRow)[0] + (cellSize << 1));
        rightArrow.position[1] = arrowY;
        arrowGroup.addChild(rightArrow);
        arrowGroup.setBlinkRate(GameMidlet.blinkRate);
        addChild(arrowGroup);

        // The demo snake starts at the top-left marker moving right, with 4 growth pending and no
        // wrapping, so it grows to five segments as it circles the markers.
        nextDirection = 2;
        pendingGrowth = 4;
        tickCounter = 0;
        headX = leftChoiceColumn;
        headY = topChoiceRow;
        tailX = headX;
        tailY = headY;
        wrapAround = false;
        cells[headX][headY] |= 0x10;
        cells[headX][headY] |= 0x100;
        state = 4;

        // The record holds an int difficulty followed by a boolean enclosed, in the order the FIRE
        // branch of state 8 writes them.
        try {
            DataInputStream stream = GameMidlet.openRecord("rsnake_dif");
            difficulty = stream.readInt();
            enclosed = stream.readBoolean();
            stream.close();
            setDifficulty(difficulty);
        } catch (Exception exception) {
            setDifficulty(3);
            exception.printStackTrace();
        }

        redrawBoard();
        invalidate();
        setDifficulty(difficulty);
    }

    public final void continueGame() {}

    /**
     * Tears the screen down: closes the HUD, drops the sheet and board image, releases the board
     * drawable and any title, and restores the menu colour and the saved menu font.
     */
    public final void destroy() {
        super.closeHud();
        sheet.image = null;
        sheet = null;
        boardImage = null;
        boardGraphics = null;
        detachPopupListener();
        boardDrawable.release();

        if (titleGroup != null) {
            titleGroup.release();
        }

        MenuTheme.menuColor = new int[]{255, 160, 30};

        if (menuFont != null) {
            context.setFont(menuFont);
        }
    }

    /**
     * Opening the menu restores the menu colour and font and hides the title. Returning to the
     * game sets the game colour and font, shows the title and option labels again, and repaints,
     * with an extra invalidate outside the two selection states.
     */
    public final void setMenuShown(boolean shown) {
        super.setMenuShown(shown);

        if (shown) {
            MenuTheme.menuColor = new int[]{255, 160, 30};
            backgroundGroup.pendingPaints = 804001;
            invalidate();
            context.setFont(menuFont);

            if (titleGroup != null) {
                titleGroup.hide();
            }
        } else {
            MenuTheme.menuColor = new int[]{199, 238, 159};
            invalidate();
            context.setFont(gameFont);

            if (titleGroup != null) {
                titleGroup.show();
                titleGroup.pendingPaints = SpriteGroup.paintsPerChange;
            }

            if (optionsGroup != null) {
                optionsGroup.show();
                optionsGroup.pendingPaints = SpriteGroup.paintsPerChange;
            }

            ((GameCanvas) context).repaintAll();
            if (state != 4 && state != 8) {
                invalidate();
            }
        }
    }

    /**
     * Per-frame step. The first switch handles the states that do not simply move the snake: the
     * dying walk (2), demo turns (4, 8), game-over letter timing (9) and tail shrinking (11).
     * States 1 and 5 and the demo states then reach the move step; all other states skip it. A
     * move happens every ticksPerMove calls. Afterwards, in every state, each food sprite is
     * ticked and its cell repainted. Always returns true.
     */
    public final boolean update() {
        tick: {
            switch (state) {
            case 1:
            case 5:
                break;

            case 2: {
                // dying: the head walks back along the body, removing segments
                int column = headX;
                int row = headY;
                // The walk ends once the current cell is no longer snake, e.g. after following the
                // first segment's back link off the body. State 3 then waits for the vanish
                // animations.
                if ((cells[column][row] & 0x100) == 0) {
                    state = 3;
                    break tick;
                }
                // The upper nibble is the back link: 16 steps left, 32 right, 64 up and 128 down,
                // wrapping like the tail.
                switch (cells[column][row] & 0xf0) {
                case 16:
                    headX--;
                    if (headX < 0) {
                        headX = gridColumns - 1;
                    }
                    break;
                case 32:
                    headX++;
                    if (headX >= gridColumns) {
                        headX = 0;
                    }
                    break;
                case 64:
                    headY--;
                    if (headY < 0) {
                        headY = gridRows - 1;
                    }
                    break;
                case 128:
                    headY++;
                    if (headY >= gridRows) {
                        headY = 0;
                    }
                    break;
                default:
                    break;
                }
                clearCell(column, row);
                int[] pos = cellToScreen(column, row);
                Drawable vanish;
                (vanish = vanishDrawable.copy()).setLoopCount(1);
                vanish.setFrameDelay(2);
                Sprite sprite;
                (sprite = new Sprite(vanish)).setLeft(pos[0]);
                sprite.setTop(pos[1]);
                sprite.properties[2] = 1;
                sprite.listener = this;
                addChild(sprite);
                break tick;
            }

            case 4:
            case 8:
                // the demo snake turns at the four marker cells
                if (headX == leftChoiceColumn && headY == topChoiceRow) {
                    nextDirection = 2;
                    break;
                }
                if (headX == rightChoiceColumn && headY == topChoiceRow) {
                    nextDirection = 8;
                    break;
                }
                if (headX == leftChoiceColumn && headY == bottomChoiceRow) {
                    nextDirection = 4;
                    break;
                }
                if (headX == rightChoiceColumn && headY == bottomChoiceRow) {
                    nextDirection = 1;
                }
                break;

            case 9:
                // Once all eight letters have arrived, each gets a second property effect,
                // mirrored between the two rows, and a kind-8 timer sprite with lifetime 120 is
                // added; its completion leads to the retry step through onFinished.
                if (gameOverArrived == 8) {
                    for (int i = 0; i < 4; i++) {
                        Sprite letter = gameOverSprites[i];
                        ViewAnchor effect;
                        (effect = new PropertyEffect(letter, 15)).setAttribute(3, 0 - gridSize / 8);
                        effect.setAttribute(1, letter.position[0] - gridSize / 4);
                        effect.setAttribute(0, letter.position[0] + gridSize / 4);
                        effect.setAttribute(10220222, 127);
                        letter.addEffect(effect);
                    }
                    for (int i = 4; i < 8; i++) {
                        Sprite letter = gameOverSprites[i];
                        ViewAnchor effect;
                        (effect = new PropertyEffect(letter, 15)).setAttribute(3, gridSize / 8);
                        effect.setAttribute(1, letter.position[0] - gridSize / 4);
                        effect.setAttribute(0, letter.position[0] + gridSize / 4);
                        effect.setAttribute(10220222, 127);
                        letter.addEffect(effect);
                    }
                    // Resetting the count keeps this branch from running again.
                    gameOverArrived = 0;
                    Sprite timer = new Sprite();
                    timer.properties[2] = 8;
                    timer.setLifetime((short) 120);
                    timer.listener = this;
                    addChild(timer);
                }
                break tick;

            case 11:
                shrinkTail();
                break tick;

            default:
                break tick;
            }

            tickCounter++;
            if (tickCounter == ticksPerMove) {
                tickCounter = 0;
                // Before the move, the old head cell gets its forward link, which the tail later
                // follows.
                cells[headX][headY] |= nextDirection;
                lastDirection = nextDirection;
                int oldHeadX = headX;
                int oldHeadY = headY;
                switch (nextDirection) {
                case 1:
                    headX--;
                    if (headX < 0) {
                        // Without wrapping, the head is pushed back and stays on the edge cell for
                        // this move.
                        if (wrapAround) {
                            headX = gridColumns - 1;
                        } else {
                            headX++;
                        }
                    }
                    // On a collision the move stops before the new cell is linked or flagged.
                    if (isCollision()) {
                        die(oldHeadX, oldHeadY);
                        break tick;
                    }
                    // The new cell's back link points opposite to the move. For example, moving
                    // from (9,9) to (8,9) gives (9,9) a low nibble of 1 and (8,9) an upper nibble
                    // of 2 (0x20).
                    cells[headX][headY] |= 0x20;
                    break;
                case 2:
                    headX++;
                    if (headX == gridColumns) {
                        if (wrapAround) {
                            headX = 0;
                        } else {
                            headX--;
                        }
                    }
                    if (isCollision()) {
                        die(oldHeadX, oldHeadY);
                        break tick;
                    }
                    cells[headX][headY] |= 0x10;
                    break;
                case 4:
                    headY--;
                    if (headY < 0) {
                        if (wrapAround) {
                            headY = gridRows - 1;
                        } else {
                            headY++;
                        }
                    }
                    if (isCollision()) {
                        die(oldHeadX, oldHeadY);
                        break tick;
                    }
                    cells[headX][headY] |= 0x80;
                    break;
                case 8:
                    headY++;
                    if (headY == gridRows) {
                        if (wrapAround) {
                            headY = 0;
                        } else {
                            headY--;
                        }
                    }
                    if (isCollision()) {
                        die(oldHeadX, oldHeadY);
                        break tick;
                    }
                    cells[headX][headY] |= 0x40;
                    break;
                default:
                    break;
                }

                cells[headX][headY] |= 0x100;

                // Eating clears the food flags, the list entry and the sprite slot, and raises
                // growth by one. The cell is wiped through clearCell with its flags saved around
                // the call so the links survive, then marked as a fat segment. New food is placed
                // only after the head cell holds the snake flag again, so it cannot land on the
                // head.
                if ((cells[headX][headY] & 0x200) > 0) {
                    int column = headX;
                    int row = headY;
                    cells[column][row] &= ~0x200;
                    cells[column][row] &= ~0x800;
                    foodList.removeElement(foodSprites[column][row]);
                    foodSprites[column][row] = null;
                    pendingGrowth++;
                    int cell = cells[column][row];
                    clearCell(headX, headY);
                    cells[column][row] = cell;
                    cells[column][row] |= 0x1000;
                    cells[column][row] |= 0x100;
                    placeFood();
                    addScore(1);
                    GameMidlet.playSound(eatSound, 1);
                }

                // Draws the head tile. The snake branch of drawCell applies because the flag is
                // set, so food drawing is not needed.
                drawCell(headX, headY, false);

                // With no growth pending, the tail advances: its forward link is read before
                // clearCell wipes the cell, and then followed with wrapping.
                if (pendingGrowth == 0) {
                    int direction = cells[tailX][tailY] & 0xf;
                    clearCell(tailX, tailY);
                    switch (direction) {
                    case 1:
                        tailX--;
                        if (tailX < 0) {
                            tailX = gridColumns - 1;
                        }
                        break;
                    case 2:
                        tailX++;
                        if (tailX == gridColumns) {
                            tailX = 0;
                        }
                        break;
                    case 4:
                        tailY--;
                        if (tailY < 0) {
                            tailY = gridRows - 1;
                        }
                        break;
                    case 8:
                        tailY++;
                        if (tailY == gridRows) {
                            tailY = 0;
                        }
                        break;
                    default:
                        break;
                    }

                    // In state 5 the snake goes straight with no demo turns and no wrapping, so at
                    // the edge the head stays put and the tail catches up. When they meet, the
                    // labels go and the round starts.
                    if (state == 5 && headX == tailX && headY == tailY) {
                        difficultySprite.release();
                        multiplierSprite.release();
                        startGame();
                    }
                } else {
                    // Growth keeps the tail in place and lengthens the snake. Filling every free
                    // cell (289 on an enclosed board, for example) scores 100 times the multiplier
                    // and enters state 11, where shrinkTail runs each frame.
                    pendingGrowth--;
                    snakeLength++;
                    if (snakeLength == freeCells) {
                        addScore(100);
                        showTitle(context.getText("M_SNAKE_LEVELCOMPLETE", "Level Complete"));
                        state = 11;
                        GameMidlet.playSound(introSound, 1);
                    }
                }
            }
        }

        // Each food sprite advances its animation from the canvas frame count, and its cell is
        // repainted into the board image with food drawing on.
        int frame = ((GameCanvas) context).getFrameCount();
        Enumeration enumeration = foodList.elements();
        while (enumeration.hasMoreElements()) {
            Sprite food;
            (food = (Sprite) enumeration.nextElement()).tick((byte) frame);
            int[] cellIndex = (int[]) food.userData;
            drawCell(cellIndex[0], cellIndex[1], true);
        }
        return true;
    }

    public final void onKeyPressed(int key) {}

    /**
     * Handles key releases by state: difficulty choice (4), first move (6), board choice (8),
     * game-over screen (9) and retry prompt (10). Play (1) and the first move reach the direction
     * change at the end; other states ignore keys.
     */
    public final void onKeyReleased(int key) {
        int gameAction = ((GameCanvas) context).getGameAction(key);

        switch (state) {
        case 1:
            break;

        case 4:
            switch (gameAction) {
            case Canvas.LEFT:
                // Left and right cycle the difficulty through 1..5 with wrap; e.g. left from 1
                // gives 5. tickCounter is reset as well.
                difficulty--;
                if (difficulty == 0) {
                    difficulty = 5;
                }
                setDifficulty(difficulty);
                tickCounter = 0;
                GameMidlet.playSound(navSound, 1);
                return;
            case Canvas.RIGHT:
                difficulty++;
                if (difficulty > 5) {
                    difficulty = 1;
                }
                setDifficulty(difficulty);
                tickCounter = 0;
                GameMidlet.playSound(navSound, 1);
                return;
            // Confirming makes both labels blink and schedules timer event 1 on the difficulty
            // label, which onTimer turns into the board choice. The screen waits in state 7, where
            // update() does not move the snake.
            case Canvas.FIRE:
                invalidate();
                GameMidlet.playSound(selectSound, 1);
                difficultySprite.setBlinkRate(1);
                multiplierSprite.setBlinkRate(1);
                difficultySprite.schedule(1, (byte) 1);
                difficultySprite.listener = this;
                state = 7;
                break;
            default:
                break;
            }
            return;

        // Any direction key starts play: the title and arrows go, food is placed and the score is
        // shown. The key then sets the first direction below, where a lastDirection of -1 allows
        // any move.
        case 6:
            switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                clearTitle();
                arrowGroup.release();
                state = 1;
                placeFood();
                ((GameCanvas) context).setClearColor((int[]) null);
                setItemValue(context.getText("G_SCORE", "score"), score);
                break;
            default:
                return;
            }
            break;

        case 8:
            switch (gameAction) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                GameMidlet.playSound(navSound, 1);
                if (enclosed) {
                    enclosed = false;
                    difficultyText.setText(context.getText("M_SNAKE_OPEN", "open"));
                    // Toggling halves or doubles the multiplier, so enclosed at difficulty 3 shows
                    // 6 and open shows 3 again. The board is redrawn to add or remove the frame.
                    scoreMultiplier /= 2;
                    multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                    redrawBoard();
                } else {
                    enclosed = true;
                    difficultyText.setText(context.getText("M_SNAKE_ENCLOSED", "enclosed"));
                    scoreMultiplier <<= 1;
                    multiplierText.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                    redrawBoard();
                }
                invalidate();
                return;

            // Confirming enters state 5, where the snake runs into the edge before startGame, and
            // saves the difficulty and the enclosed flag to rsnake_dif.
            case Canvas.FIRE:
                invalidate();
                ((GameCanvas) context).repaintAll();
                invalidate();
                GameMidlet.playSound(selectSound, 1);
                arrowGroup.release();
                difficultySprite.setBlinkRate(1);
                multiplierSprite.setBlinkRate(1);
                state = 5;
                redrawBoard();
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream output;
                    (output = new DataOutputStream(stream)).writeInt(difficulty);
                    output.writeBoolean(enclosed);
                    byte[] data = stream.toByteArray();
                    output.close();
                    GameMidlet.saveRecord("rsnake_dif", data);
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    break;
                }

            default:
                break;
            }
            return;

        // Any key on the game-over screen goes to the retry step.
        case 9:
            showRetryDialog();
            return;

        case 10:
            // '#' restarts, '*' leaves the game
            if (gameAction != 15 && key != 42) {
                if (gameAction != 17 && key != 35) {
                    return;
                }
                // Retry: restores the game font, clears the title, arrows, prompt and letters,
                // repaints everything, resets the score and starts a new round.
                repaintOverlay();
                setFlag(1024, true);
                context.setFont(gameFont);
                clearTitle();
                if (arrowGroup != null) {
                    arrowGroup.release();
                }
                retryGroup.release();
                removeGameOverSprites();
                invalidate();
                ((GameCanvas) context).repaintAll();
                invalidate();
                score = 0;
                startGame();
                return;
            }
            // Leaving releases the prompt and restores the menu font before exiting.
            retryGroup.release();
            context.setFont(menuFont);
            context.exitGame();
            return;

        default:
            return;
        }

        // A turn is refused only when it would reverse lastDirection, the move last applied. For
        // example, while moving right, pressing up and then left before the next move leaves up
        // queued and refuses left.
        switch (gameAction) {
        case Canvas.UP:
            if (lastDirection != 8) {
                nextDirection = 4;
                return;
            }
            break;
        case Canvas.LEFT:
            if (lastDirection != 2) {
                nextDirection = 1;
                return;
            }
            break;
        case Canvas.RIGHT:
            if (lastDirection != 1) {
                nextDirection = 2;
            }
            break;
        case Canvas.DOWN:
            if (lastDirection != 4) {
                nextDirection = 8;
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Fills everything below the HUD with backgroundColor, then draws a stripeColor line on every
     * second row from hudHeight down.
     */
    public final boolean draw(Graphics g, int x, int y) {
        g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
        g.fillRect(0, hudHeight, GameCanvas.width, GameCanvas.height - hudHeight);
        for (int stripeY = hudHeight; stripeY < GameCanvas.height; stripeY += 2) {
            g.setColor(stripeColor[0], stripeColor[1], stripeColor[2]);
            g.drawLine(0, stripeY, GameCanvas.width, stripeY);
        }
        return true;
    }

    /**
     * Not ready while the retry prompt (state 10) is shown.
     */
    public final boolean isReady() {
        if (state == 10) {
            return false;
        }
        return super.isReady();
    }

    /**
     * Resolves the sound ids into the static fields, which start at -1.
     */
    public final void loadSounds() {
        eatSound = context.soundId("arp_down");
        introSound = context.soundId("r_intro");
        deadSound = context.soundId("r_dead");
        navSound = context.soundId("ui_nav");
        selectSound = context.soundId("ui_sel");
    }

    /**
     * Returns 0 when state is -1 or the other listed value, and the current score otherwise.
     */
    public final int getScore() {
        if (state != 23010805 && state != -1) {
            return score;
        }
        return 0;
    }

    public final void startMusic() {}

    /**
     * In difficulty choice (4) and on the game-over screen (9), back exits at once with state 13
     * and returns true. Otherwise the quit dialog is shown in the game font and false is returned.
     */
    public final boolean handleBack() {
        if (state != 4 && state != 9) {
            context.setFont(gameFont);
            showQuitDialog();
            return false;
        }
        state = 13;
        return true;
    }

    /**
     * The renderer spans the screen width from menuLeft, starting hudHeight above the top of the
     * screen bounds and extending hudHeight beyond the screen height.
     */
    public final Drawable2 createRenderer() {
        return new RectShape(menuLeft, getBounds()[1] - hudHeight, GameMidlet.screenWidth, GameMidlet.screenHeight + hudHeight);
    }

    /**
     * Without a HUD image, draws stripe lines across the HUD, starting at offset 0 when
     * getBounds()[1] is even and 1 when it is odd. Otherwise draws the image centred on the screen
     * width and the HUD height. Always returns true.
     */
    public final boolean paintHud(Graphics g, int x, int y) {
        if (hudImage == null) {
            g.setColor(stripeColor[0], stripeColor[1], stripeColor[2]);
            for (int stripeOffset = getBounds()[1] % 2 == 0 ? 0 : 1; stripeOffset < hudHeight; stripeOffset += 2) {
                g.drawLine(menuLeft, y + stripeOffset, menuLeft + GameMidlet.screenWidth, y + stripeOffset);
            }
        } else {
            hudImage.draw(g, position[0] + GameMidlet.screenWidth / 2, hudHeight / 2 + y);
        }
        return true;
    }
}
