/*
 * Runs a snake game from a difficulty menu where the snake circles a loop, through levels read
 * from a resource archive, to a scrolling game-over sign and a try-again dialog. An integer state
 * picks the behaviour: update moves the snake one cell every moveDelay frames, onKeyReleased
 * steers or picks options, and timer and animation callbacks spawn, ripen, rot and convert food
 * and run the level wipe and reveal. Each cell's contents are bit flags in cellFlags, and drawing
 * code repaints only touched cells into an off-screen board image that the ticker sprite shows.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Deluxe Snake game screen.
 */
public final class DeluxeSnakeScreen extends ArcadeScreen implements Drawable2 {

    /** The font loaded for this game. */
    private BitmapFont smallFont;

    /** The font that was active before this game was started. */
    private BitmapFont menuFont;

    /** Game screen area size X */
    private static int screenWidth;

    /** Game screen area size Y */
    private static int screenHeight;

    /** Current score */
    private int score;

    /** Accent colour handed to the menu. */
    private static int[] accentColor = new int[] { 170, 204, 153 };

    /** Highlight colour handed to the menu. */
    private static int[] highlightColor = new int[] { 127, 153, 114 };

    /** Color of the bezel. */
    private static int[] borderColor = new int[] { 12, 37, 26 };

    /** Starting colour of the board frame gradient. */
    private static int[] gradientColors = new int[] { 10, 100, 0 };

    /** Change in colour for each ring of the board frame. */
    private static int[] gradientStep = new int[] { 1, 15, 0 };

    private static boolean debugEnabled = false;

    /** The id of the navigation sound effect. */
    private static int navSoundId = -1;

    /** The id of the selection sound effect. */
    private static int selectSoundId = -1;

    /** The id of the music. */
    private static int musicId = -1;

    /** The id of the down arpeggio sound effect, played when food is eaten. */
    private static int arpDownSoundId = -1;

    /** The id of the intro sound effect, which plays at the start of a level. */
    private static int introSoundId = -1;

    /** The id of the dead sound effect, which plays when the snake crashes. */
    private static int deadSoundId = -1;

    /** Whether music is used instead of separate sound effects. */
    private static boolean useMusic = true;

    /** Whether the music has started */
    private boolean musicStarted = false;

    /**
     * Sheet position of the body segment images, set to the sheet's top-left corner in every
     * layout; loadImages slices the six body frames from x 0 on the top row.
     */
    public static int bodySheetX;
    /**
     * Row of the body frames; the swollen row starts one bodyHeight below it.
     */
    public static int bodySheetY;

    /** Size of a body segment image. */
    public static int bodyWidth;
    /**
     * Body segments are taller than wide in every layout (6 by 7 pixels for gridSize 8), so a
     * segment drawn at a cell's corner spills into the row below; the drawing code redraws the
     * cell underneath after a body or wall stamp for that reason.
     */
    public static int bodyHeight;

    /** Position and size of the swollen body segment images. */
    private static int swollenSheetY;
    /**
     * Swollen segments copy the body size, so the swollen frames swap in for body frames without
     * moving.
     */
    private static int swollenWidth;
    /**
     * Equal to bodyHeight in every layout.
     */
    private static int swollenHeight;

    /** Position and size of the tail images. */
    public static int tailSheetX;
    /**
     * Tail frames sit in two rows beginning right below the swollen row; each tail spans two tail
     * widths because it is sliced as a two-frame animation.
     */
    public static int tailSheetY;
    /**
     * Copies bodyWidth in every layout.
     */
    public static int tailWidth;
    /**
     * Copies bodyHeight, so the tail erase area in drawTail and moveTail uses the body size.
     */
    public static int tailHeight;

    /** Position and size of the head images. */
    public static int headSheetX;
    /**
     * Heads start two tail heights below tailSheetY, since the tails use two rows.
     */
    public static int headSheetY;
    /**
     * Heads are wider than a cell (10 pixels against 6 for gridSize 8), so a head aligned to its
     * cell's back edge sticks out into the cell in front.
     */
    public static int headWidth;
    /**
     * Square in every layout, matching headWidth.
     */
    public static int headHeight;

    /** Position and size of the open mouthed head images. */
    private static int openHeadSheetY;
    /**
     * Open-mouthed heads sit two head heights below headSheetY; for gridSize 8 that is 28 plus 20,
     * giving 48.
     */
    private static int openHeadWidth;
    /**
     * Same size as the closed head so the two can swap in place in updateHead.
     */
    private static int openHeadHeight;

    /** Position and size of the poof animation. */
    private static int poofSheetX;
    /**
     * The poof row starts four food rows below foodSheetY, one row per food type.
     */
    private static int poofSheetY;
    /**
     * Poofs use headWidth as their size.
     */
    private static int poofWidth;
    /**
     * Set from headWidth, not headHeight; the two are equal in every layout.
     */
    private static int poofHeight;

    /** Position and size of the wall tiles. */
    private static int wallSheetX;
    /**
     * Walls share the heads' top row and start four head widths to the right; for gridSize 8 that
     * is x 40.
     */
    private static int wallSheetY;
    /**
     * A wall tile has the body segment's width.
     */
    private static int wallWidth;
    /**
     * Walls are taller than a cell too, so drawCellAt redraws the cell below after a wall.
     */
    private static int wallHeight;

    /** Position and size of the digit images. */
    private static int digitSheetX;
    /**
     * Digits start right under the poof row, the same row the score popup digits use.
     */
    private static int digitSheetY;
    /**
     * The digit size does not scale with the cell in the smaller layouts (9 pixels for gridSize 8,
     * 12, 18 and the default).
     */
    private static int digitWidth;
    /**
     * Square, equal to digitWidth.
     */
    private static int digitHeight;

    /** Position and size of the menu arrows. */
    private static int arrowSheetX;
    /**
     * Arrows sit in a two by two block: left and right on top, down at the lower right.
     */
    private static int arrowSheetY;
    /**
     * The arrow block's position differs by layout: under the walls for gridSize 8, right of the
     * poofs for 12, under the bonus images otherwise.
     */
    private static int arrowWidth;
    /**
     * The arrows in the larger layouts are taller than wide.
     */
    private static int arrowHeight;

    /** Position and size of the food images. */
    public static int foodSheetX;
    /**
     * Four food rows, one per type, start one open-head height below openHeadSheetY.
     */
    public static int foodSheetY;
    /**
     * Food matches the head size, so a food sprite is also larger than a cell and is centred on it
     * in spawnFood.
     */
    public static int foodWidth;
    /**
     * Equal to headHeight in every layout.
     */
    public static int foodHeight;

    /** Position and size of the background tile. */
    private static int backgroundSheetX;
    /**
     * The background tile sits right of the six swollen frames, on the swollen row.
     */
    private static int backgroundSheetY;
    /**
     * The tile is square and several cells wide; drawBoardFrame steps it across the board by this
     * width.
     */
    private static int backgroundTileWidth;
    /**
     * Set equal to backgroundTileWidth in every layout.
     */
    private static int backgroundTileHeight;

    /** Position and size of the pellet image. */
    public static int pelletSheetX;
    /**
     * The pellet is four tail widths to the right, past the two tail columns.
     */
    public static int pelletSheetY;
    /**
     * Shares the first tail row.
     */
    public static int pelletWidth;
    /**
     * A pellet is exactly one cell, so placeSprite can stamp it at the cell corner without
     * spilling.
     */
    public static int pelletHeight;

    /** Position and size of the power pill image. */
    public static int powerPillSheetX;
    /**
     * The power pill sits right next to the pellet.
     */
    public static int powerPillSheetY;
    /**
     * Shares the pellet's row.
     */
    public static int powerPillWidth;
    /**
     * Power pills use the body segment size.
     */
    public static int powerPillHeight;

    /** Position and size of the bonus images. */
    public static int bonusSheetX;
    /**
     * Bonuses start two wall widths right of wallSheetX, on the wall row.
     */
    public static int bonusSheetY;
    /**
     * Same row as the walls and heads.
     */
    public static int bonusWidth;
    /**
     * Bonuses have the food size, so a food sprite can take a bonus drawable without moving.
     */
    public static int bonusHeight;

    /** Position and size of the animation played under new food. */
    private static int foodBaseSheetX;
    /**
     * The growing-food base animation sits right after the six body frames on the top row.
     */
    private static int foodBaseSheetY;
    /**
     * Always on the top row.
     */
    private static int foodBaseWidth;
    /**
     * Uses the body segment size.
     */
    private static int foodBaseHeight;

    /** Position and size of the bar tiles. */
    private static int barSheetX;
    /**
     * The bar tile sits right under the pellet, on the second tail row.
     */
    private static int barSheetY;
    /**
     * One tail height below the pellet row.
     */
    private static int barWidth;
    /**
     * Same size as a body segment.
     */
    private static int barHeight;

    /** Position and size of the score popup digits. */
    private static int popupSheetX;
    /**
     * The popup digits start at the sheet's left edge.
     */
    private static int popupSheetY;
    /**
     * Same row as the digit images, right under the poofs.
     */
    private static int popupWidth;
    /**
     * Ten popup frames are sliced side by side at this width in loadImages.
     */
    private static int popupHeight;

    /** Size of the game over letters. */
    private static int letterWidth;
    /**
     * Game-over letters come from a separate image, four per row; see showGameOverScreen.
     */
    private static int letterHeight;

    /** The number of rows on the board. */
    private static int boardRows;

    /** The number of columns on the board. */
    private static int boardCols;

    /** The dimension (in pixels) of each cell. */
    private static int cellSize;

    /** Board size in pixels. */
    public static int boardWidth;
    /**
     * Both board sizes are 19 cells times cellSize, for example 19 times 6 gives 114 pixels for
     * gridSize 8.
     */
    public static int boardHeight;

    /** Width of the frame at the left and right of the board. */
    public static int borderWidth;

    /** Height of the frame at the top and bottom of the board. */
    private static int borderHeight;

    /** Distance the message is lifted above the screen. */
    private static int messageLift;

    /** The height (in pixels) of the banner. */
    private static int bandHeight;

    /** The columns of the start menu loop. */
    private static int leftCol;
    /**
     * With 19 columns, 19 / 2 is 9, so the menu loop runs from column 7 to column 11.
     */
    private static int rightCol;

    /** The rows of the start menu loop. */
    private static int menuTopRow;
    /**
     * The loop's rows are 4 and 10 in every layout, giving a rectangle of 20 cells around its
     * edge.
     */
    private static int menuBottomRow;

    /**
     * Set in startGame from the screen position of the loop's top-left cell, three cells to the
     * left.
     */
    private static int menuTextX;
    /**
     * One cell above the loop's top row on screen.
     */
    private static int menuTextY;

    /** The positions of the start menu labels and arrows. */
    private static int difficultyLabelY;
    /**
     * Screen y of the score multiplier label's bottom edge.
     */
    private static int scoreLabelY;
    /**
     * Screen y of the difficulty menu arrows.
     */
    private static int arrowsY;

    static {
        // Runs at class load so the static sizes hold values before any instance reads them.
        configureLayout();
    }

    /**
     * Reloads the layout.
     */
    public final void initConstants() {
        // configureLayout runs after the base class so the layout is rebuilt from gridSize and the
        // canvas size as they stand after that call.
        super.initConstants();
        configureLayout();
    }

    /**
     * Tailors the layout to the current grid size.
     */
    public static void configureLayout() {
        // Every case keeps a 19 by 19 board and scales the cell and image sizes with gridSize; any
        // value not listed takes the default branch. Sheet offsets chain from earlier ones, so the
        // order of assignments inside a case matters.
        switch (gridSize) {
            case 8:
                // The board is square in every case.
                boardRows = 19;
                boardCols = 19;
                cellSize = 6;
                // For gridSize 8 the board is 19 times 6, 114 pixels each way.
                boardWidth = boardCols * cellSize;
                boardHeight = boardRows * cellSize;
                messageLift = 0;
                bandHeight = 20;
                difficultyLabelY = 102;
                scoreLabelY = 114;
                arrowsY = 53;
                // Two columns either side of the centre column 9.
                leftCol = boardCols / 2 - 2;
                rightCol = boardCols / 2 + 2;
                menuTopRow = 4;
                menuBottomRow = 10;
                bodySheetX = 0;
                bodySheetY = 0;
                bodyWidth = 6;
                bodyHeight = 7;
                // The swollen row begins right under the body row: y 7 for this layout.
                swollenSheetY = 0 + bodyHeight;
                swollenWidth = bodyWidth;
                swollenHeight = bodyHeight;
                tailSheetX = 0;
                // Tails follow the swollen row: y 14 here.
                tailSheetY = swollenSheetY + swollenHeight;
                tailWidth = bodyWidth;
                tailHeight = bodyHeight;
                headSheetX = 0;
                // Tails take two rows, so heads begin at 14 plus 14, y 28.
                headSheetY = tailSheetY + (tailHeight << 1);
                headWidth = 10;
                headHeight = 10;
                // Open heads start two head heights lower, y 48.
                openHeadSheetY = headSheetY + (headHeight << 1);
                openHeadWidth = headWidth;
                openHeadHeight = headHeight;
                foodSheetX = 0;
                // Food rows start one open-head height lower, y 58.
                foodSheetY = openHeadSheetY + openHeadHeight;
                foodWidth = headWidth;
                foodHeight = headHeight;
                // Six body frames of width 6 end at x 36, where the food base begins.
                foodBaseSheetX = bodyWidth * 6;
                foodBaseSheetY = 0;
                foodBaseWidth = bodyWidth;
                foodBaseHeight = bodyHeight;
                // Four heads of width 10 end at x 40, where the walls begin.
                wallSheetX = headSheetX + (headWidth << 2);
                wallSheetY = headSheetY;
                wallWidth = bodyWidth;
                wallHeight = bodyHeight;
                poofSheetX = 0;
                // Four food rows of height 10 end at y 98, where the poofs begin.
                poofSheetY = foodSheetY + (foodHeight << 2);
                poofWidth = headWidth;
                poofHeight = headWidth;
                // Right of the six swollen frames, x 36, y 7.
                backgroundSheetX = swollenWidth * 6;
                backgroundSheetY = swollenSheetY;
                backgroundTileWidth = 21;
                backgroundTileHeight = 21;
                // Past the two tail columns, x 24.
                pelletSheetX = tailWidth << 2;
                pelletSheetY = tailSheetY;
                pelletWidth = cellSize;
                pelletHeight = cellSize;
                powerPillSheetX = pelletSheetX + pelletWidth;
                powerPillSheetY = pelletSheetY;
                powerPillWidth = bodyWidth;
                powerPillHeight = bodyHeight;
                // Two wall widths right of x 40, so x 52.
                bonusSheetX = wallSheetX + (wallWidth << 1);
                bonusSheetY = wallSheetY;
                bonusWidth = foodWidth;
                bonusHeight = foodHeight;
                // Under the pellet, on the second tail row.
                barSheetX = tailWidth << 2;
                barSheetY = tailSheetY + tailHeight;
                barWidth = bodyWidth;
                barHeight = bodyHeight;
                digitSheetX = 0;
                // Digits follow the poof row: 98 plus 10 gives y 108.
                digitSheetY = poofSheetY + poofHeight;
                digitWidth = 9;
                digitHeight = 9;
                arrowSheetX = wallSheetX;
                // Eight wall heights below the wall row: 28 plus 56 gives y 84.
                arrowSheetY = wallSheetY + (wallHeight << 3);
                arrowWidth = 7;
                arrowHeight = 7;
                popupSheetX = 0;
                popupSheetY = poofSheetY + poofHeight;
                popupWidth = 6;
                popupHeight = 7;
                // Letter size for the game-over sign image.
                letterWidth = 12;
                letterHeight = 12;
                break;
            case 12:
                boardRows = 19;
                boardCols = 19;
                // Cells are 9 pixels, giving a 171 pixel board.
                cellSize = 9;
                boardWidth = boardCols * cellSize;
                boardHeight = boardRows * cellSize;
                messageLift = 0;
                // This layout's banner is narrower than gridSize 8's.
                bandHeight = 12;
                difficultyLabelY = 141;
                scoreLabelY = 160;
                arrowsY = 70;
                leftCol = boardCols / 2 - 2;
                rightCol = boardCols / 2 + 2;
                menuTopRow = 4;
                menuBottomRow = 10;
                bodySheetX = 0;
                bodySheetY = 0;
                bodyWidth = 9;
                bodyHeight = 11;
                swollenSheetY = 0 + bodyHeight;
                swollenWidth = bodyWidth;
                swollenHeight = bodyHeight;
                tailSheetX = 0;
                tailSheetY = swollenSheetY + swollenHeight;
                tailWidth = bodyWidth;
                tailHeight = bodyHeight;
                headSheetX = 0;
                headSheetY = tailSheetY + (tailHeight << 1);
                headWidth = 15;
                headHeight = 15;
                openHeadSheetY = headSheetY + (headHeight << 1);
                openHeadWidth = headWidth;
                openHeadHeight = headHeight;
                foodSheetX = 0;
                foodSheetY = openHeadSheetY + openHeadHeight;
                foodWidth = headWidth;
                foodHeight = headHeight;
                foodBaseSheetX = bodyWidth * 6;
                foodBaseSheetY = 0;
                foodBaseWidth = bodyWidth;
                foodBaseHeight = bodyHeight;
                wallSheetX = headSheetX + (headWidth << 2);
                wallSheetY = headSheetY;
                wallWidth = bodyWidth;
                wallHeight = bodyHeight;
                poofSheetX = 0;
                poofSheetY = foodSheetY + (foodHeight << 2);
                poofWidth = headWidth;
                poofHeight = headWidth;
                backgroundSheetX = swollenWidth * 6;
                backgroundSheetY = swollenSheetY;
                backgroundTileWidth = 32;
                backgroundTileHeight = 32;
                pelletSheetX = tailWidth << 2;
                pelletSheetY = tailSheetY;
                pelletWidth = cellSize;
                pelletHeight = cellSize;
                powerPillSheetX = pelletSheetX + pelletWidth;
                powerPillSheetY = pelletSheetY;
                powerPillWidth = bodyWidth;
                powerPillHeight = bodyHeight;
                bonusSheetX = wallSheetX + (wallWidth << 1);
                bonusSheetY = wallSheetY;
                bonusWidth = foodWidth;
                bonusHeight = foodHeight;
                barSheetX = tailWidth << 2;
                barSheetY = tailSheetY + tailHeight;
                barWidth = bodyWidth;
                barHeight = bodyHeight;
                digitSheetX = 0;
                digitSheetY = poofSheetY + poofHeight;
                digitWidth = 9;
                digitHeight = 9;
                // Arrows sit right of the five poof frames, at x 75, on the poof row.
                arrowSheetX = poofWidth * 5;
                arrowSheetY = poofSheetY;
                arrowWidth = 9;
                arrowHeight = 9;
                popupSheetX = 0;
                popupSheetY = poofSheetY + poofHeight;
                popupWidth = 7;
                popupHeight = 10;
                letterWidth = 18;
                letterHeight = 18;
                break;
            case 18:
                boardRows = 19;
                boardCols = 19;
                // Cells are 12 pixels, giving a 228 pixel board.
                cellSize = 12;
                boardWidth = boardCols * cellSize;
                boardHeight = boardRows * cellSize;
                // The message is lifted 6 pixels only on canvases taller than 290 pixels.
                messageLift = GameCanvas.height > 290 ? 6 : 0;
                bandHeight = 32;
                leftCol = boardCols / 2 - 2;
                rightCol = boardCols / 2 + 2;
                menuTopRow = 4;
                menuBottomRow = 10;
                difficultyLabelY = 170;
                scoreLabelY = 200;
                arrowsY = 110;
                bodySheetX = 0;
                bodySheetY = 0;
                bodyWidth = 12;
                bodyHeight = 14;
                swollenSheetY = 0 + bodyHeight;
                swollenWidth = bodyWidth;
                swollenHeight = bodyHeight;
                tailSheetX = 0;
                tailSheetY = swollenSheetY + swollenHeight;
                tailWidth = bodyWidth;
                tailHeight = bodyHeight;
                headSheetX = 0;
                headSheetY = tailSheetY + (tailHeight << 1);
                headWidth = 20;
                headHeight = 20;
                openHeadSheetY = headSheetY + (headHeight << 1);
                openHeadWidth = headWidth;
                openHeadHeight = headHeight;
                foodSheetX = 0;
                foodSheetY = openHeadSheetY + openHeadHeight;
                foodWidth = headWidth;
                foodHeight = headHeight;
                foodBaseSheetX = bodyWidth * 6;
                foodBaseSheetY = 0;
                foodBaseWidth = bodyWidth;
                foodBaseHeight = bodyHeight;
                wallSheetX = headSheetX + (headWidth << 2);
                wallSheetY = headSheetY;
                wallWidth = bodyWidth;
                wallHeight = bodyHeight;
                poofSheetX = 0;
                poofSheetY = foodSheetY + (foodHeight << 2);
                poofWidth = headWidth;
                poofHeight = headWidth;
                backgroundSheetX = swollenWidth * 6;
                backgroundSheetY = swollenSheetY;
                backgroundTileWidth = 42;
                backgroundTileHeight = 42;
                pelletSheetX = tailWidth << 2;
                pelletSheetY = tailSheetY;
                pelletWidth = cellSize;
                pelletHeight = cellSize;
                powerPillSheetX = pelletSheetX + pelletWidth;
                powerPillSheetY = pelletSheetY;
                powerPillWidth = bodyWidth;
                powerPillHeight = bodyHeight;
                bonusSheetX = wallSheetX + (wallWidth << 1);
                bonusSheetY = wallSheetY;
                bonusWidth = foodWidth;
                bonusHeight = foodHeight;
                barSheetX = tailWidth << 2;
                barSheetY = tailSheetY + tailHeight;
                barWidth = bodyWidth;
                barHeight = bodyHeight;
                digitSheetX = 0;
                digitSheetY = poofSheetY + poofHeight;
                digitWidth = 9;
                digitHeight = 9;
                // From here on the arrows sit below the bonus images, four bonus heights down.
                arrowSheetX = bonusSheetX;
                arrowSheetY = bonusSheetY + (bonusHeight << 2);
                arrowWidth = 10;
                arrowHeight = 12;
                popupSheetX = 0;
                popupSheetY = poofSheetY + poofHeight;
                popupWidth = 10;
                popupHeight = 12;
                letterWidth = 24;
                letterHeight = 24;
                break;
            case 36:
                boardRows = 19;
                boardCols = 19;
                // Cells are 24 pixels, giving a 456 pixel board.
                cellSize = 24;
                boardWidth = boardCols * cellSize;
                boardHeight = boardRows * cellSize;
                // Fixed lift of 12 pixels for this layout.
                messageLift = 12;
                bandHeight = 64;
                leftCol = boardCols / 2 - 2;
                rightCol = boardCols / 2 + 2;
                menuTopRow = 4;
                menuBottomRow = 10;
                difficultyLabelY = 350;
                scoreLabelY = 412;
                arrowsY = 220;
                bodySheetX = 0;
                bodySheetY = 0;
                bodyWidth = 24;
                bodyHeight = 28;
                swollenSheetY = 0 + bodyHeight;
                swollenWidth = bodyWidth;
                swollenHeight = bodyHeight;
                tailSheetX = 0;
                tailSheetY = swollenSheetY + swollenHeight;
                tailWidth = bodyWidth;
                tailHeight = bodyHeight;
                headSheetX = 0;
                headSheetY = tailSheetY + (tailHeight << 1);
                headWidth = 40;
                headHeight = 40;
                openHeadSheetY = headSheetY + (headHeight << 1);
                openHeadWidth = headWidth;
                openHeadHeight = headHeight;
                foodSheetX = 0;
                foodSheetY = openHeadSheetY + openHeadHeight;
                foodWidth = headWidth;
                foodHeight = headHeight;
                foodBaseSheetX = bodyWidth * 6;
                foodBaseSheetY = 0;
                foodBaseWidth = bodyWidth;
                foodBaseHeight = bodyHeight;
                wallSheetX = headSheetX + (headWidth << 2);
                wallSheetY = headSheetY;
                wallWidth = bodyWidth;
                wallHeight = bodyHeight;
                poofSheetX = 0;
                poofSheetY = foodSheetY + (foodHeight << 2);
                poofWidth = headWidth;
                poofHeight = headWidth;
                backgroundSheetX = swollenWidth * 6;
                backgroundSheetY = swollenSheetY;
                backgroundTileWidth = 84;
                backgroundTileHeight = 84;
                pelletSheetX = tailWidth << 2;
                pelletSheetY = tailSheetY;
                pelletWidth = cellSize;
                pelletHeight = cellSize;
                powerPillSheetX = pelletSheetX + pelletWidth;
                powerPillSheetY = pelletSheetY;
                powerPillWidth = bodyWidth;
                powerPillHeight = bodyHeight;
                bonusSheetX = wallSheetX + (wallWidth << 1);
                bonusSheetY = wallSheetY;
                bonusWidth = foodWidth;
                bonusHeight = foodHeight;
                barSheetX = tailWidth << 2;
                barSheetY = tailSheetY + tailHeight;
                barWidth = bodyWidth;
                barHeight = bodyHeight;
                digitSheetX = 0;
                digitSheetY = poofSheetY + poofHeight;
                digitWidth = 18;
                digitHeight = 18;
                arrowSheetX = bonusSheetX;
                arrowSheetY = bonusSheetY + (bonusHeight << 2);
                arrowWidth = 20;
                arrowHeight = 24;
                popupSheetX = 0;
                popupSheetY = poofSheetY + poofHeight;
                popupWidth = 20;
                popupHeight = 24;
                letterWidth = 48;
                letterHeight = 48;
                break;
            case 48:
                boardRows = 19;
                boardCols = 19;
                // Canvases at least 704 pixels wide get 36-pixel cells (684 pixel board), others
                // 32 (608 pixels); loadImages picks a matching sheet with the same test.
                cellSize = GameCanvas.width >= 704 ? 36 : 32;
                boardWidth = boardCols * cellSize;
                boardHeight = boardRows * cellSize;
                messageLift = 0;
                bandHeight = 32;
                leftCol = boardCols / 2 - 2;
                rightCol = boardCols / 2 + 2;
                menuTopRow = 4;
                menuBottomRow = 10;
                scoreLabelY = 544;
                difficultyLabelY = 472;
                arrowsY = 300;
                bodySheetX = 0;
                bodySheetY = 0;
                // The body sizes follow the same width test as the cell size.
                bodyWidth = GameCanvas.width >= 704 ? 36 : 32;
                bodyHeight = GameCanvas.width >= 704 ? 42 : 38;
                swollenSheetY = 0 + bodyHeight;
                swollenWidth = bodyWidth;
                swollenHeight = bodyHeight;
                tailSheetX = 0;
                tailSheetY = swollenSheetY + swollenHeight;
                tailWidth = bodyWidth;
                tailHeight = bodyHeight;
                headSheetX = 0;
                headSheetY = tailSheetY + (tailHeight << 1);
                headWidth = 60;
                headHeight = 60;
                openHeadSheetY = headSheetY + (headHeight << 1);
                openHeadWidth = headWidth;
                openHeadHeight = headHeight;
                foodSheetX = 0;
                foodSheetY = openHeadSheetY + openHeadHeight;
                foodWidth = headWidth;
                foodHeight = headHeight;
                foodBaseSheetX = bodyWidth * 6;
                foodBaseSheetY = 0;
                foodBaseWidth = bodyWidth;
                foodBaseHeight = bodyHeight;
                wallSheetX = headSheetX + (headWidth << 2);
                wallSheetY = headSheetY;
                wallWidth = bodyWidth;
                wallHeight = bodyHeight;
                poofSheetX = 0;
                poofSheetY = foodSheetY + (foodHeight << 2);
                poofWidth = headWidth;
                poofHeight = headWidth;
                backgroundSheetX = swollenWidth * 6;
                backgroundSheetY = swollenSheetY;
                // The chained assignment gives a square tile of 126 or 114 pixels depending on the
                // same width test.
                backgroundTileHeight = backgroundTileWidth = GameCanvas.width >= 704 ? 126 : 114;
                pelletSheetX = tailWidth << 2;
                pelletSheetY = tailSheetY;
                pelletWidth = cellSize;
                pelletHeight = cellSize;
                powerPillSheetX = pelletSheetX + pelletWidth;
                powerPillSheetY = pelletSheetY;
                powerPillWidth = bodyWidth;
                powerPillHeight = bodyHeight;
                bonusSheetX = wallSheetX + (wallWidth << 1);
                bonusSheetY = wallSheetY;
                bonusWidth = foodWidth;
                bonusHeight = foodHeight;
                barSheetX = tailWidth << 2;
                barSheetY = tailSheetY + tailHeight;
                barWidth = bodyWidth;
                barHeight = bodyHeight;
                digitSheetX = 0;
                digitSheetY = poofSheetY + poofHeight;
                digitWidth = 18;
                digitHeight = 18;
                arrowSheetX = bonusSheetX;
                arrowSheetY = bonusSheetY + (bonusHeight << 2);
                arrowWidth = 28;
                arrowHeight = 36;
                popupSheetX = 0;
                popupSheetY = poofSheetY + poofHeight;
                popupWidth = 20;
                popupHeight = 24;
                letterWidth = 72;
                letterHeight = 72;
                break;
            default:
                boardRows = 19;
                boardCols = 19;
                // Canvases at least 352 pixels wide get 18-pixel cells (342 pixel board), others
                // 16 (304 pixels).
                cellSize = GameCanvas.width >= 352 ? 18 : 16;
                boardWidth = boardCols * cellSize;
                boardHeight = boardRows * cellSize;
                messageLift = 0;
                bandHeight = 16;
                leftCol = boardCols / 2 - 2;
                rightCol = boardCols / 2 + 2;
                menuTopRow = 4;
                menuBottomRow = 10;
                scoreLabelY = 272;
                difficultyLabelY = 236;
                arrowsY = 150;
                bodySheetX = 0;
                bodySheetY = 0;
                bodyWidth = GameCanvas.width >= 352 ? 18 : 16;
                bodyHeight = GameCanvas.width >= 352 ? 21 : 19;
                swollenSheetY = 0 + bodyHeight;
                swollenWidth = bodyWidth;
                swollenHeight = bodyHeight;
                tailSheetX = 0;
                tailSheetY = swollenSheetY + swollenHeight;
                tailWidth = bodyWidth;
                tailHeight = bodyHeight;
                headSheetX = 0;
                headSheetY = tailSheetY + (tailHeight << 1);
                headWidth = 30;
                headHeight = 30;
                openHeadSheetY = headSheetY + (headHeight << 1);
                openHeadWidth = headWidth;
                openHeadHeight = headHeight;
                foodSheetX = 0;
                foodSheetY = openHeadSheetY + openHeadHeight;
                foodWidth = headWidth;
                foodHeight = headHeight;
                foodBaseSheetX = bodyWidth * 6;
                foodBaseSheetY = 0;
                foodBaseWidth = bodyWidth;
                foodBaseHeight = bodyHeight;
                wallSheetX = headSheetX + (headWidth << 2);
                wallSheetY = headSheetY;
                wallWidth = bodyWidth;
                wallHeight = bodyHeight;
                poofSheetX = 0;
                poofSheetY = foodSheetY + (foodHeight << 2);
                poofWidth = headWidth;
                poofHeight = headWidth;
                backgroundSheetX = swollenWidth * 6;
                backgroundSheetY = swollenSheetY;
                // Square tile of 63 or 57 pixels following the same width test.
                backgroundTileHeight = backgroundTileWidth = GameCanvas.width >= 352 ? 63 : 57;
                pelletSheetX = tailWidth << 2;
                pelletSheetY = tailSheetY;
                pelletWidth = cellSize;
                pelletHeight = cellSize;
                powerPillSheetX = pelletSheetX + pelletWidth;
                powerPillSheetY = pelletSheetY;
                powerPillWidth = bodyWidth;
                powerPillHeight = bodyHeight;
                bonusSheetX = wallSheetX + (wallWidth << 1);
                bonusSheetY = wallSheetY;
                bonusWidth = foodWidth;
                bonusHeight = foodHeight;
                barSheetX = tailWidth << 2;
                barSheetY = tailSheetY + tailHeight;
                barWidth = bodyWidth;
                barHeight = bodyHeight;
                digitSheetX = 0;
                digitSheetY = poofSheetY + poofHeight;
                digitWidth = 9;
                digitHeight = 9;
                arrowSheetX = bonusSheetX;
                arrowSheetY = bonusSheetY + (bonusHeight << 2);
                arrowWidth = 14;
                arrowHeight = 18;
                popupSheetX = 0;
                popupSheetY = poofSheetY + poofHeight;
                popupWidth = 10;
                popupHeight = 12;
                letterWidth = 36;
                letterHeight = 36;
                break;
        }
        // The frame around the board is half a grid unit on each side; for gridSize 12 that is 6
        // pixels, so the board image is 171 plus 12, 183 pixels wide.
        borderHeight = borderWidth = gridSize / 2;
    }

    /** The sprite sheet. */
    private ImageLoader sheetLoader;

    /** The off-screen buffer for the board. */
    private Image boardImage;

    /** The Graphics object for the board buffer. */
    private Graphics boardGraphics;

    /** Body segment images. */
    private Drawable[] bodyImages;

    /** Body segment images right after eating. */
    private Drawable[] swollenBodyImages;

    /** Tail images. */
    private Drawable[] tailImages;

    /** Head images. */
    private Drawable[] headImages;

    /** Head images with the mouth open. */
    private Drawable[] openHeadImages;

    /** Animation frames of each food type. */
    private Drawable[] foodFrames;

    /** Icon of each food type. */
    private Drawable[] foodIcons;

    /**
     * Wraps the whole board image; the ticker sprite shows it on screen.
     */
    private Drawable boardDrawable;
    /**
     * Template for poofs; spawnPoof plays a copy of it.
     */
    private Drawable poofDrawable;
    /**
     * Used both for the difficulty menu and for the start prompt beside the head.
     */
    private Drawable arrowLeft;
    private Drawable arrowRight;
    /**
     * Only the left, right and down arrows are kept, matching the keys that start a level.
     */
    private Drawable arrowDown;
    /**
     * Template of the base animation shown under newly spawned food; spawnFood chains a copy of it
     * in front of the food frames.
     */
    private Drawable foodBase;
    /**
     * Holds one frame per neighbour combination; drawWallCell selects it from the 4-bit mask
     * before stamping.
     */
    private Drawable wallDrawable;
    /**
     * Tiled across the board by drawBoardFrame.
     */
    private Drawable backgroundDrawable;
    private Drawable pelletDrawable;
    private Drawable powerPillDrawable;
    /**
     * Template copied for each food that turns into a bonus; also feeds the flashing warning
     * frames.
     */
    private Drawable bonusDrawable;
    private Drawable barDrawable;
    /**
     * Drawn by ScorePopup for points that earn a popup.
     */
    private Drawable popupDrawable;

    /** The difficulty label. */
    private OptionMenu difficultyLabel;

    /** The score multiplier label. */
    private OptionMenu scoreLabel;

    /** The board sprite, also used to schedule the round events. */
    private Sprite ticker;

    /**
     * One reusable sprite stamped at every body cell with the frame for that cell.
     */
    private Sprite bodySprite;
    /**
     * The only head sprite; it lives in spriteGroup and is replaced in loadLevel.
     */
    private Sprite headSprite;
    /**
     * Painted straight into the board image by drawTail; it is not a child of spriteGroup.
     */
    private Sprite tailSprite;

    /** The live sprite of each cell. */
    private Sprite[][] spriteGrid;

    /** The live sprites. */
    private Vector spriteList;

    /**
     * Blinking arrows: first beside the difficulty menu, later around the head at the start of a
     * level.
     */
    private SpriteGroup promptGroup;
    /**
     * Snake picture and letters that drift across after a death.
     */
    private SpriteGroup gameOverGroup;
    /**
     * Reusable sprite that stamps each wall cell.
     */
    private Sprite wallSprite;
    /**
     * The message overlay built by showMessage and removed by dismissMessage.
     */
    private SpriteGroup messageGroup;
    /**
     * Holds the difficulty label under the board during the menu.
     */
    private Sprite difficultySprite;
    /**
     * Holds the score multiplier label under the board during the menu.
     */
    private Sprite scoreSprite;

    /** Spawns food at regular intervals. */
    private Sprite timerSprite;

    /**
     * Moved across the board in steps of one tile by drawBoardFrame.
     */
    private Sprite backgroundSprite;
    /**
     * Reusable stamp for pellets; none of these three is a child of spriteGroup.
     */
    private Sprite pelletSprite;
    /**
     * Reusable stamp for power pills.
     */
    private Sprite powerPillSprite;
    /**
     * Reusable stamp for bars.
     */
    private Sprite barSprite;

    /** Group of the live sprites on the board. */
    private SpriteGroup spriteGroup;

    /**
     * The yes/no try-again dialog built by handleGameOver.
     */
    private SpriteGroup quitDialog;
    /**
     * Empty group inserted first in startGame; its pending paint count is raised when the whole
     * screen needs repainting.
     */
    private SpriteGroup overlayGroup;
    /**
     * Group holding the difficulty and score labels.
     */
    private SpriteGroup startGroup;

    /** Cell of the tail. */
    private int tailX;
    /**
     * Row of the tail; tailX and tailY always name the cell drawTail draws.
     */
    private int tailY;

    /** Cell of the head. */
    private int headX;
    /**
     * Row of the head; update moves headX and headY first and the flags follow.
     */
    private int headY;

    /** Frames since the last step. */
    private int stepCounter;

    /** Current difficulty (1 to 5). */
    private int difficulty;

    /** Frames between snake steps. */
    private int moveDelay;

    /**
     * Equals the difficulty level, 1 to 5, and multiplies every point added by addScore.
     */
    private int scoreMultiplier;

    /** Direction of the next step: 1 left, 2 right, 4 up, 8 down. */
    private int nextDir;

    /** Direction of the last step. */
    private int lastDir;

    /** Number of steps the tail stays put. */
    private int pendingGrowth;

    /**
     * The cell flags. Bits 0-3 hold the direction the body leaves the cell
     * (or the wall neighbours), bits 4-7 the direction it entered from,
     * 0x100 body, 0x200 food, 0x400 wall, 0x800 live sprite, 0x1000 swollen
     * body, 0x6000 food type, 0x8000 growing food, 0x10000 not yet revealed,
     * 0x20000 pellet, 0x40000 power pill, 0x80000 bonus, 0x100000 bar.
     */
    private int[][] cellFlags;

    /** Whether the snake wraps around the board edges. */
    private boolean wrapEdges;

    /** Whether the snake ate during this frame. */
    private boolean ateThisTurn = false;

    /** Points of the last food. */
    private int foodPoints;

    /** Points of the next bonus. */
    private int bonusPoints;

    /**
     * Type of the last food eaten; eating the same type again adds 5 to foodPoints. Saved with the
     * progress.
     */
    private int lastFoodType;

    /** The food type spawned next. */
    private int nextFoodType = 0;

    /** The number of food sprites on the board. */
    private int liveFoodCount;

    /** The length of the snake in segments. */
    private int snakeLength;

    /** The row reached by the level wipe. */
    private int wipeRow;

    /** The number of pellets left. */
    private int pelletCount;

    /** The growth at the start of a level. */
    private int startGrowth;

    /** Whether the food has turned into bonuses. */
    private boolean powerUpActive;

    /** The number of power pills left. */
    private int powerPillCount;

    /** The number of the current level. */
    private int levelIndex;

    /** The start cell of the level. */
    private int startX;
    /**
     * Row of the start cell, read from the S tile of the level text.
     */
    private int startY;

    /** The scratch array that holds a clipping rectangle. */
    private int[] clipRect = new int[4];

    /** The scratch array that holds coordinates. */
    private int[] scratchPoint = new int[2];

    /**
     * Creates a new Snake screen.
     *
     * @param midlet the game
     */
    public DeluxeSnakeScreen(final GameMidlet midlet) {
        // Copies the screen size into the static fields used to centre the board, labels and
        // messages.
        super(midlet);
        screenWidth = GameMidlet.screenWidth;
        screenHeight = GameMidlet.screenHeight;
        System.out.println("GAME Width is " + screenWidth + " GAME Height is " + screenHeight);
    }

    /**
     * Displays the specified message.
     *
     * @param message the message to display
     */
    private final void showMessage(final String message) {
        // Renders the message with the current font and outline colour into an image, so the
        // overlay is a single picture.
        BitmapFont font = context.getFont();
        Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
        OptionMenu label = new OptionMenu(font, alignment, message, new int[] { 0, 0, 0, 0 });
        label.setOutline(GameCanvas.outlineColor);
        Image tinted = GameCanvas.outlineImage(label.render(), GameCanvas.outlineColor);

        messageGroup = new SpriteGroup();
        messageGroup.addChild(new Sprite(new Drawable(tinted)));
        // The message's bottom sits at the top of this screen's area, raised further by
        // messageLift in the larger layouts.
        messageGroup.setBottom(getBounds()[1] - messageLift);
        // Centres horizontally within the game area, offset by the menu's left edge.
        messageGroup.position[0] = screenWidth / 2 + menuLeft;
        messageGroup.pendingPaints = SpriteGroup.paintsPerChange;

        ((GameCanvas) context).addOverlay(messageGroup);

        // Hides the HUD items while the message is up; dismissMessage shows them again.
        hideItems();
    }

    /**
     * Removes the message and shows the HUD items again.
     */
    private final void dismissMessage() {
        // Expects a prior showMessage: messageGroup is used without a null check.
        messageGroup.release();
        refreshHud();
        repaintOverlay();
        showItems();
    }

    /**
     * Sets the game difficulty.
     *
     * @param level the difficulty
     */
    private final void setDifficulty(final int level) {
        // The difficulty is stored even when the level is outside 1 to 5, but then the delay,
        // multiplier and labels keep their old values.
        this.difficulty = level;
        switch (level) {
            case 1:
                // moveDelay is 6 minus the level and the multiplier equals the level; for example
                // level 4 steps every 2 frames and scores times 4.
                moveDelay = 5;
                scoreMultiplier = 1;
                difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY0", "slowcoach"));
                scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                break;
            case 2:
                moveDelay = 4;
                scoreMultiplier = 2;
                difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY1", "sunday driver"));
                scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                break;
            case 3:
                moveDelay = 3;
                scoreMultiplier = 3;
                difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY2", "cruiser"));
                scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                break;
            case 4:
                moveDelay = 2;
                scoreMultiplier = 4;
                difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY3", "boy racer"));
                scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                break;
            case 5:
                moveDelay = 1;
                scoreMultiplier = 5;
                difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY4", "mentalist"));
                scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
                break;
            default:
                break;
        }
        // Marks the screen for repaint so the new labels appear.
        invalidate();
    }

    /**
     * Loads and initializes the current level.
     */
    private final void loadLevel() {
        // Clears every flag, including hidden and wall bits, so nothing from the previous level
        // survives.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                cellFlags[col][row] = 0;
            }
        }
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                spriteGrid[col][row] = null;
            }
        }
        // Empties the live sprite list and group; the grid above was cleared first so nothing
        // refers to removed sprites.
        spriteList.removeAllElements();
        spriteGroup.clearChildren();
        headSprite.release();
        tailSprite.release();
        // The food timer of the previous level is released before a fresh one is made; on the very
        // first load it may not exist yet.
        if (timerSprite != null) {
            timerSprite.release();
        }
        // Resets the music flag so the reveal can start the music again.
        onClose();

        // A kind 16 sprite fires food spawns through onTimer; it is scheduled only when the player
        // presses a start key.
        timerSprite = new Sprite();
        timerSprite.setKind((short) 16);
        timerSprite.listener = this;
        insertChild(timerSprite, 0);

        powerPillCount = 0;
        powerUpActive = false;
        liveFoodCount = 0;
        snakeLength = 3;
        // loadLevel sets no direction yet; the key that leaves state 6 sets nextDir before the
        // snake takes its first step.
        nextDir = -1;
        // The starting snake points down, so lastDir blocks an immediate upward reversal.
        lastDir = 8;
        // startGrowth grows by one per level, so the snake grows for more steps on each later
        // level.
        pendingGrowth = startGrowth - 1;
        stepCounter = 0;
        wrapEdges = true;
        // Bonuses start at 10 points on each level and double each time one is eaten.
        bonusPoints = 10;

        // New head and tail sprites replace those released above.
        headSprite = new Sprite(headImages[0]);
        headSprite.setKind((short) 6);
        tailSprite = new Sprite(tailImages[0]);

        // Levels repeat after 50: level 53 reads the same entry as level 3.
        int level = levelIndex % 50;
        byte[][] tiles = new byte[boardCols][boardRows];
        int index = 0;
        // The text must hold at least boardRows times boardCols tile characters once spaces and
        // newlines are skipped.
        String text = "";
        try {
            InputStream stream = Resources.open("/levels.bin");
            // The entry name is built by GameCanvas.padNumber from the level number and a .txt
            // suffix.
            byte[] data = GameMidlet.readEntry(stream, GameCanvas.padNumber(level, 2) + ".txt");
            text = new String(data);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                // Spaces and newlines between tiles are skipped, so rows may be laid out freely.
                while (text.charAt(index) == ' ' || text.charAt(index) == '\n') {
                    index++;
                }
                // X is a wall; O a power pill, - a bar, S a pellet that also marks the start, and
                // . or G a pellet. Any other character leaves the cell empty.
                if (text.charAt(index) == 'X') {
                    tiles[col][row] = 9;
                } else if (text.charAt(index) != '.' && text.charAt(index) != 'G') {
                    if (text.charAt(index) == 'O') {
                        tiles[col][row] = 12;
                    } else if (text.charAt(index) == '-') {
                        tiles[col][row] = 14;
                    } else if (text.charAt(index) == 'S') {
                        tiles[col][row] = 11;
                        startX = col;
                        startY = row;
                    }
                } else {
                    tiles[col][row] = 11;
                }
                index++;
            }
        }
        // Turns the tile codes into hidden cell flags and counts pellets and pills.
        applyLevel(tiles);

        // The head starts on S and the tail two rows above, so S must not be on the top two rows
        // or the tail row goes out of the array.
        headX = startX;
        headY = startY;
        tailX = headX;
        tailY = headY - 2;

        // The tail and middle cells are marked entered from the top (0x40) and leaving downward
        // (8), so the three-cell snake points down.
        cellFlags[tailX][tailY] |= 0x40;
        cellFlags[tailX][tailY] |= 8;
        cellFlags[tailX][tailY] |= 0x100;
        cellFlags[tailX][tailY + 1] |= 0x40;
        cellFlags[tailX][tailY + 1] |= 8;
        cellFlags[tailX][tailY + 1] |= 0x100;
        // The head cell has an entry but no exit; the first step adds the exit bit.
        cellFlags[headX][headY] |= 0x40;
        cellFlags[headX][headY] |= 0x100;

        // The head joins spriteGroup so update ticks and draws it with the food.
        registerSprite(headSprite, headX, headY);
        drawTail();
        drawHead();
    }

    /**
     * Offers another try or leaves the game.
     */
    private void handleGameOver() {
        // State 14 means the game is already being left; repeated calls do nothing.
        if (state == 14) {
            return;
        }
        // Only a non-high score seen from the game-over sign (state 12) offers another try; any
        // other case leaves the game.
        if (!context.isHighScore(score) && state == 12) {
            state = 14;
            GameMidlet.stopSounds();
            quitDialog = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
            // The dialog text is padded by a third of a grid unit on each side.
            context.addLabel(quitDialog, context.getText("M_TRY_AGAIN"), (short) 0, 0,
                    new int[] { gridSize / 3, gridSize / 3, gridSize / 3, gridSize / 3 });

            // Yes sits bottom-right marked with # when markers are on; onKeyReleased treats # (key
            // code 35) as try again.
            Sprite yes = context.addLabel(quitDialog,
                    GameMidlet.useMarkers ? "# " + context.getText("M_YES", "yes")
                            : context.getText("M_YES", "yes"), (short) 19, 0);
            yes.setBottom(GameCanvas.height);
            yes.setRight(GameCanvas.width);
            yes.listener = this;

            // No sits bottom-left marked with *; the * key (code 42) quits in onKeyReleased.
            Sprite no = context.addLabel(quitDialog,
                    GameMidlet.useMarkers ? "* " + context.getText("M_NO", "no")
                            : context.getText("M_NO", "no"), (short) 20, 0);
            no.setBottom(GameCanvas.height);
            no.setLeft(0);
            no.listener = this;

            // State 13 routes keys to the dialog and makes isReady return false.
            state = 13;
            ((GameCanvas) context).addOverlay(quitDialog);
            return;
        }
        // Leaving directly: the dialog may not exist, hence the null check.
        if (quitDialog != null) {
            quitDialog.release();
        }
        state = 14;
        context.exitGame();
        // Puts back the font that was active before the game started.
        context.setFont(menuFont);
    }

    /**
     * Displays a scrolling "Game Over" sign.
     */
    private final void showGameOverScreen() {
        // Stops the food timer first so no food appears behind the sign.
        context.onGameOver();
        timerSprite.listener = null;
        timerSprite.release();

        gameOverGroup = new SpriteGroup();

        // The snake drawn on the sign faces left: head frame 1, two horizontal body frames and a
        // tail, placed edge to edge to the right.
        Sprite head = new Sprite(headImages[1]);
        gameOverGroup.addChild(head);

        Sprite frontBody = new Sprite(bodyImages[1]);
        frontBody.setLeft(head.getRight());
        gameOverGroup.addChild(frontBody);

        Sprite rearBody = new Sprite(bodyImages[1]);
        rearBody.setLeft(frontBody.getRight());
        gameOverGroup.addChild(rearBody);

        Sprite tail = new Sprite(tailImages[0]);
        tail.setLeft(rearBody.getRight());
        gameOverGroup.addChild(tail);

        new Vector();
        final String text = context.getText("M_SNAKE_GAMEOVER", "game over");
        // Gap between letters; for gridSize 12 it is 1 pixel.
        final int spacing = gridSize / 8;
        int x = tail.getRight() + spacing;
        int column = 0;
        int sheetY = 0;
        new Alignment(-1, 0, 50, Integer.MAX_VALUE);

        Image letters = null;
        try {
            // If the letter image fails to load, letters stays null and the glyphs are built from
            // it as it is.
            letters = GameCanvas.loadImage("gameover_dsnake.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The character only decides between a glyph and a gap; glyphs are taken from the sheet in
        // order, so the image must hold the word's letters in spelling order.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                // A space advances by (gridSize / 3) << 1 pixels, 8 for gridSize 12.
                x += gridSize / 3 << 1;
            } else {
                Drawable glyph = new Drawable(letters, column * letterWidth, sheetY, letterWidth, letterHeight, 1);
                Sprite letter = new Sprite(glyph);
                letter.setLeft(x);
                x = letter.getRight() + spacing;
                gameOverGroup.addChild(letter);

                ViewAnchor anim = new TrackingAnchor(letter);
                anim.setAttribute(21100213, 0);
                anim.setAttribute(3, 0);
                // Each letter starts a full grid unit higher than the snake before its effect
                // runs.
                letter.position[1] -= gridSize;
                letter.addEffect(anim);

                // stagger the letters
                for (int j = 0; j < i; j++) {
                    anim.update();
                }

                // Four glyphs per sheet row; after the fourth, sheetY moves to the second row and
                // stays there.
                if (++column == 4) {
                    column = 0;
                    sheetY = letterHeight;
                }
            }
        }

        // The whole group bobs by a sixth of a grid unit, at least 1 pixel.
        ViewAnchor bob = new PropertyEffect(gameOverGroup, 15);
        bob.setAttribute(3, 0 - Math.max(gridSize / 6, 1));
        bob.setAttribute(10220222, 0);
        bob.setAttribute(4, 10);
        // The sign starts at the board's height just past its right edge.
        gameOverGroup.position[1] = ticker.position[1];
        gameOverGroup.setLeft(ticker.getRight());
        gameOverGroup.addEffect(bob);
        // The clip starts one group width left of the origin.
        gameOverGroup.setClip(0 - gameOverGroup.getBounds()[2], Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE);
        gameOverGroup.setPriority((byte) 19);
        // Kind 2 makes onFinished call handleGameOver when the sign's effect ends.
        gameOverGroup.setKind((short) 2);
        gameOverGroup.listener = this;
        addChild(gameOverGroup);

        // State 12: the sign is showing and any released key jumps to handleGameOver.
        state = 12;
    }

    /**
     * Redraws the whole board.
     */
    private final void redrawBoard() {
        // Paints the frame and background over the whole board image before any cell.
        clearBoardArea();
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                drawCellAt(col, row, true);
            }
        }
        // The tail goes last so the neighbouring cells drawn above do not cover it.
        drawTail();
    }

    /**
     * Draws the cell at the specified coordinates.
     *
     * @param x the column
     * @param y the row
     * @param full whether live sprites are redrawn with their surroundings
     */
    private final void drawCellAt(final int x, final int y, final boolean full) {
        // Cells off the board are ignored, so callers may pass a neighbour of an edge cell.
        if (x < boardCols && y < boardRows && x >= 0 && y >= 0) {
            int flags = cellFlags[x][y];
            boolean drawn = false;
            // Body wins over wall, wall over a live sprite, and a live sprite over pellets, pills
            // and bars.
            if ((flags & 0x100) > 0) {
                drawBodyCell(x, y);
                drawn = true;
            } else if ((flags & 0x400) > 0) {
                drawWallCell(x, y);
                drawn = true;
            } else {
                if ((flags & 0x800) > 0) {
                    // In partial mode live sprites are left alone; repaintRect calls this in
                    // partial mode after painting them.
                    if (!full) {
                        return;
                    }
                    // Clears the sprite's area, repaints what lies under it with the sprite
                    // hidden, then paints it on top.
                    Sprite sprite = spriteAt(x, y);
                    int[] bounds = sprite.getBounds();
                    drawBoardFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
                    sprite.hide();
                    repaintRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                    sprite.show();
                    // This clip covers the top border and board but not the bottom border.
                    boardGraphics.setClip(0, 0, boardWidth + (borderWidth << 1), boardHeight + borderHeight);
                    sprite.paint(0, 0, boardGraphics);

                    int[] spriteBounds = sprite.getBounds();
                    // boardToCell returns the shared scratch array, so the column is read out
                    // before the second call overwrites it.
                    int minCol = boardToCell(spriteBounds[0], spriteBounds[1])[0];
                    int[] bottomRight = boardToCell(spriteBounds[0] + spriteBounds[2],
                            spriteBounds[1] + spriteBounds[3]);
                    int maxCol = bottomRight[0];
                    int bottomRow = bottomRight[1];
                    // Cells on the sprite's bottom row are redrawn so the row below overlaps it as
                    // it should.
                    for (int col = minCol; col <= maxCol; col++) {
                        redrawCell(col, bottomRow);
                    }
                    restoreClip();
                    return;
                }
                // Pellets, pills and bars are drawn only once the reveal has cleared their hidden
                // bit 0x10000.
                if ((flags & 0x20000) > 0 && (flags & 0x10000) == 0) {
                    placeSprite(pelletSprite, x, y);
                } else if ((flags & 0x40000) > 0 && (flags & 0x10000) == 0) {
                    placeSprite(powerPillSprite, x, y);
                } else if ((flags & 0x100000) > 0 && (flags & 0x10000) == 0) {
                    placeSprite(barSprite, x, y);
                }
            }
            // A body or wall image spills into the row below, so that cell is redrawn over it.
            if (drawn) {
                redrawCell(x, y + 1);
                restoreClip();
            }
        }
    }

    /**
     * Restores the clipping area to the whole board.
     */
    private final void restoreClip() {
        // Resets the clip to the whole board image, borders included.
        boardGraphics.setClip(0, 0, boardWidth + (borderWidth << 1), boardHeight + (borderHeight << 1));
    }

    /**
     * Redraws the content of a cell clipped to the cell.
     *
     * @param x the column
     * @param y the row
     */
    private final void redrawCell(final int x, final int y) {
        // Draws only what is inside one cell, clipped to it, so it can repair a cell that a taller
        // neighbour has painted over.
        if (x < boardCols && y < boardRows && x >= 0 && y >= 0) {
            int[] origin = cellOrigin(x, y);
            clipRect[0] = origin[0];
            clipRect[1] = origin[1];
            clipRect[2] = cellSize;
            clipRect[3] = cellSize;
            // The clip is one cell square; the stamps drawn below are clipped to it.
            boardGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], cellSize);

            int flags = cellFlags[x][y];
            // Same priority as drawCellAt: body, wall, live sprite, then revealed pellet, pill or
            // bar.
            if ((flags & 0x100) > 0) {
                drawBodyCell(x, y);
                return;
            }
            if ((flags & 0x400) > 0) {
                drawWallCell(x, y);
                return;
            }
            if ((flags & 0x800) > 0) {
                placeSprite(spriteAt(x, y), x, y);
                return;
            }
            if ((flags & 0x20000) > 0 && (flags & 0x10000) == 0) {
                placeSprite(pelletSprite, x, y);
                return;
            }
            if ((flags & 0x40000) > 0 && (flags & 0x10000) == 0) {
                placeSprite(powerPillSprite, x, y);
                return;
            }
            if ((flags & 0x100000) > 0 && (flags & 0x10000) == 0) {
                placeSprite(barSprite, x, y);
            }
        }
    }

    /**
     * Draws the tail of the snake.
     */
    private final void drawTail() {
        // Erases the old tail image first and repaints sprites that overlapped it with the tail
        // hidden.
        clearCell(tailX, tailY);
        int[] origin = cellOrigin(tailX, tailY);
        tailSprite.hide();
        repaintRect(origin[0], origin[1], bodyWidth, bodyHeight);
        tailSprite.show();

        int frame;
        // The tail frame follows the cell's exit direction: left gives 0, right 1, down 2, up 3.
        switch (cellFlags[tailX][tailY] & 0xf) {
            case 1:
                frame = 0;
                break;
            case 2:
                frame = 1;
                break;
            case 4:
                frame = 3;
                break;
            case 8:
                frame = 2;
                break;
            default:
                frame = 0;
                break;
        }

        int[] cell = cellOrigin(tailX, tailY);
        // Restarts the chosen animation so the tail shows its first frame after each move.
        tailImages[frame].rewind();
        tailSprite.setDrawable(tailImages[frame]);

        // Aligns the tail's end with the cell edge it leaves through; for a tail leaving downward
        // (frame 2) it is centred across and its bottom meets the cell bottom.
        switch (frame) {
            case 0:
                tailSprite.position[1] = cell[1] + cellSize / 2 + 1;
                tailSprite.setLeft(cell[0]);
                break;
            case 1:
                tailSprite.position[1] = cell[1] + cellSize / 2 + 1;
                tailSprite.setRight(cell[0] + cellSize);
                break;
            case 2:
                tailSprite.position[0] = cell[0] + cellSize / 2;
                tailSprite.setBottom(cell[1] + cellSize);
                break;
            case 3:
                tailSprite.position[0] = cell[0] + cellSize / 2;
                tailSprite.setTop(cell[1]);
                break;
            default:
                break;
        }
        // The tail is painted into the board image itself.
        tailSprite.paint(0, 0, boardGraphics);
    }

    /**
     * Positions the head of the snake and opens its mouth in front of food.
     */
    private final void updateHead() {
        // Clears the head's old area and repaints what was under it with the head hidden.
        int[] bounds = headSprite.getBounds();
        drawBoardFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
        headSprite.hide();
        repaintRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        headSprite.show();

        int frame;
        // The head frame follows where it came from: entered from the left (16) gives 0, facing
        // right; from the right 1; from below 2, facing up; from above 3.
        switch (cellFlags[headX][headY] & 0xf0) {
            case 16:
                frame = 0;
                break;
            case 32:
                frame = 1;
                break;
            case 64:
                frame = 3;
                break;
            case 128:
                frame = 2;
                break;
            default:
                frame = 0;
                break;
        }

        int[] cell = cellOrigin(headX, headY);
        // Advances the head's animation by the canvas frame count.
        headSprite.tick((byte) ((GameCanvas) context).getFrameCount());

        int nextX = headX;
        int nextY = headY;
        // The head's back edge meets the cell edge it entered through, so the extra width sticks
        // out ahead; the cell in front is found with wrapping, for example a right-facing head in
        // column 18 looks at column 0.
        switch (frame) {
            case 0:
                headSprite.position[1] = cell[1] + cellSize / 2;
                headSprite.setLeft(cell[0]);
                nextX = headX < boardCols - 1 ? headX + 1 : 0;
                break;
            case 1:
                headSprite.position[1] = cell[1] + cellSize / 2;
                headSprite.setRight(cell[0] + cellSize);
                nextX = headX > 0 ? headX - 1 : boardCols - 1;
                break;
            case 2:
                headSprite.position[0] = cell[0] + cellSize / 2;
                headSprite.setBottom(cell[1] + cellSize);
                nextY = headY > 0 ? headY - 1 : boardRows - 1;
                break;
            case 3:
                headSprite.position[0] = cell[0] + cellSize / 2;
                headSprite.setTop(cell[1]);
                nextY = headY < boardRows - 1 ? headY + 1 : 0;
                break;
            default:
                break;
        }

        // The mouth opens after eating this frame or when ripe food (0x200) is right ahead;
        // growing food does not count.
        if (!ateThisTurn && (cellFlags[nextX][nextY] & 0x200) <= 0) {
            headSprite.setDrawable(headImages[frame]);
            return;
        }
        headSprite.setDrawable(openHeadImages[frame]);
    }

    /**
     * Draws the head of the snake and the cells it overlaps.
     */
    private final void drawHead() {
        // The head is clipped to the board interior so it never paints on the frame.
        boardGraphics.setClip(borderWidth, borderHeight, boardWidth, boardHeight);
        headSprite.paint(0, 0, boardGraphics);
        restoreClip();

        int[] bounds = headSprite.getBounds();
        // Only cells on the head's bottom row are considered; those with bit 1 or 8 in their low
        // nibble are drawn back over it.
        int minCol = boardToCell(bounds[0], bounds[1] + bounds[3])[0];
        int[] corner = boardToCell(bounds[0] + bounds[2], bounds[1] + bounds[3]);
        int maxCol = corner[0];
        int row = corner[1];
        if (row >= 0 && row < boardRows) {
            for (int col = minCol; col <= maxCol; col++) {
                if (col >= 0 && col < boardCols && (cellFlags[col][row] & 9) > 0) {
                    redrawCell(col, row);
                }
            }
        }
        restoreClip();
    }

    /**
     * Draws the sprite at the specified cell.
     *
     * @param sprite the sprite
     * @param x the column
     * @param y the row
     */
    private final void placeSprite(final Sprite sprite, final int x, final int y) {
        // Kinds 7, 8 and 13 are ripe food, growing food and bonuses, which spawnFood already
        // centred on their cell; anything else is stamped at the cell's top-left corner.
        short kind = sprite.getKind();
        if (kind != 7 && kind != 8 && kind != 13) {
            int[] origin = cellOrigin(x, y);
            sprite.setLeft(origin[0]);
            sprite.setTop(origin[1]);
        }
        sprite.paint(0, 0, boardGraphics);
    }

    /**
     * Draws the wall at the specified cell.
     *
     * @param x the column
     * @param y the row
     */
    private final void drawWallCell(final int x, final int y) {
        // Walls still hidden before the reveal are not drawn.
        if ((cellFlags[x][y] & 0x10000) > 0) {
            return;
        }
        // The frame is the neighbour mask: a wall with walls to its left and below (1 plus 8) uses
        // frame 9.
        wallDrawable.setFrame(cellFlags[x][y] & 0xf);
        // Clipped to exclude the bottom border, which the taller tile would otherwise reach.
        boardGraphics.setClip(0, 0, boardWidth + (borderWidth << 1), boardHeight + borderHeight);
        placeSprite(wallSprite, x, y);
        restoreClip();
    }

    /**
     * Draws a body segment at the specified cell.
     *
     * @param x the column
     * @param y the row
     */
    private final void drawBodyCell(final int x, final int y) {
        // The head and tail cells carry body bits too, but their own sprites draw them while
        // alive.
        if (x == headX && y == headY && headSprite.hasFlag(Sprite.ALIVE)) {
            return;
        }
        if (x == tailX && y == tailY && tailSprite.hasFlag(Sprite.ALIVE)) {
            return;
        }

        // pick the segment joining the entry and exit directions
        int frame = 0;
        // The frame joins the entry side and the exit: 0 vertical, 1 horizontal, 2 bottom to
        // right, 3 bottom to left, 4 top to left, 5 top to right. For example a cell entered from
        // below (128) and left upward (4) uses frame 0; unmatched pairs fall back to 0.
        switch (cellFlags[x][y] & 0xf) {
            case 1:
                switch (cellFlags[x][y] & 0xf0) {
                    case 32:
                        frame = 1;
                        break;
                    case 64:
                        frame = 4;
                        break;
                    case 128:
                        frame = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (cellFlags[x][y] & 0xf0) {
                    case 16:
                        frame = 1;
                        break;
                    case 64:
                        frame = 5;
                        break;
                    case 128:
                        frame = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (cellFlags[x][y] & 0xf0) {
                    case 16:
                        frame = 4;
                        break;
                    case 32:
                        frame = 5;
                        break;
                    case 128:
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (cellFlags[x][y] & 0xf0) {
                    case 16:
                        frame = 3;
                        break;
                    case 32:
                        frame = 2;
                        break;
                    case 64:
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The swollen flag stays on the cell where food was eaten until moveTail clears it as the
        // tail leaves.
        if ((cellFlags[x][y] & 0x1000) > 0) {
            bodySprite.setDrawable(swollenBodyImages[frame]);
        } else {
            bodySprite.setDrawable(bodyImages[frame]);
        }
        placeSprite(bodySprite, x, y);
    }

    /**
     * Retrieves the live sprite at the specified cell.
     *
     * @param x the column
     * @param y the row
     *
     * @return the sprite
     */
    private final Sprite spriteAt(final int x, final int y) {
        // No bounds check; callers pass cells already on the board.
        return spriteGrid[x][y];
    }

    /**
     * Registers a live sprite at the specified cell.
     *
     * @param sprite the sprite
     * @param x the column
     * @param y the row
     */
    private final void registerSprite(final Sprite sprite, final int x, final int y) {
        // Records the cell on the sprite so callbacks can find its flags.
        sprite.userData = new int[] { x, y };
        // Sprites get an odd order of 2 times the row plus 1; update gives the head 2 times its
        // row, one less than a sprite on the same row.
        sprite.order = (y << 1) + 1;
        spriteGrid[x][y] = sprite;
        spriteList.addElement(sprite);
        spriteGroup.addChild(sprite);
    }

    /**
     * Removes the live sprite at the specified cell.
     *
     * @param x the column
     * @param y the row
     */
    private final void removeSprite(final int x, final int y) {
        // An empty cell is logged with a stack trace and left unchanged.
        if (spriteGrid[x][y] == null) {
            System.out.println("");
            System.out.println("No live sprite at " + x + ", " + y);
            new Exception().printStackTrace();
            System.out.println("");
            return;
        }
        spriteList.removeElement(spriteGrid[x][y]);
        spriteGroup.removeChild(spriteGrid[x][y]);
        spriteGrid[x][y] = null;
        // Clears the live sprite bit so drawing code stops looking the cell up.
        cellFlags[x][y] &= ~0x800;
    }

    /**
     * Repaints the sprites and cells in the specified area.
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param height the height
     */
    private final void repaintRect(final int x, int y, final int width, int height) {
        // The area grows one pixel upward.
        y--;
        height++;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = width;
        clipRect[3] = height;
        // Negative coordinates are clamped to the image edge and the size shrinks by the overhang;
        // x -2 with width 10 becomes x 0 with width 8.
        boardGraphics.setClip(x >= 0 ? x : 0, y >= 0 ? y : 0, width + (x >= 0 ? 0 : x), height + (y >= 0 ? 0 : y));

        // Head, tail and every spriteGroup child that overlaps the area are painted again.
        if (GameCanvas.rectsOverlap(clipRect, headSprite.getBounds())) {
            headSprite.paint(0, 0, boardGraphics);
        }
        if (GameCanvas.rectsOverlap(clipRect, tailSprite.getBounds())) {
            tailSprite.paint(0, 0, boardGraphics);
        }
        for (Sprite sprite = spriteGroup.getFirstChild(); sprite != null; sprite = sprite.next) {
            if (GameCanvas.rectsOverlap(clipRect, sprite.getBounds())) {
                sprite.paint(0, 0, boardGraphics);
            }
        }
        restoreClip();

        // Static cells under the area are then redrawn in partial mode, which skips live sprites
        // so this does not recurse through drawCellAt.
        int[] topLeft = boardToCell(x, y);
        int minCol = topLeft[0];
        int minRow = topLeft[1];
        int[] bottomRight = boardToCell(x + width, y + height);
        int maxCol = bottomRight[0];
        int maxRow = bottomRight[1];
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                drawCellAt(col, row, false);
            }
        }
    }

    /**
     * Clears the cell at the specified coordinates.
     *
     * @param x the column
     * @param y the row
     */
    private final void clearCell(final int x, final int y) {
        // Paints background over a body-sized area at the cell's corner, then redraws the cell
        // below because the body image spilled into it.
        if (x < boardCols && y < boardRows && x >= 0 && y >= 0) {
            int[] origin = cellOrigin(x, y);
            drawBoardFrame(origin[0], origin[1], bodyWidth, bodyHeight);
            redrawCell(x, y + 1);
            restoreClip();
        }
    }

    /**
     * Clears the whole board.
     */
    private final void clearBoardArea() {
        // Covers the whole board image with frame and background.
        drawBoardFrame(0, 0, boardWidth + (borderWidth << 1), boardHeight + (borderHeight << 1));
    }

    /**
     * Draws the frame and the background in the specified area.
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param height the height
     */
    private final void drawBoardFrame(final int x, final int y, final int width, final int height) {
        // Narrows the current clip to the requested area, so only the frame and tiles inside it
        // are painted.
        boardGraphics.clipRect(x, y, width, height);

        int[] color = gradientColors;
        // Ring 0, right around the board, is black; ring 1 uses gradientColors and each further
        // ring the colour blended with gradientStep.
        for (int i = 0; i < borderWidth; i++) {
            if (i == 0) {
                boardGraphics.setColor(0, 0, 0);
            } else {
                boardGraphics.setColor(color[0], color[1], color[2]);
                color = GameCanvas.blend(color, gradientStep);
            }
            // Ring i sits i pixels further out. drawRect covers width plus 1 pixels, so with a
            // 6-pixel border ring 0 runs from x 5 to x 177 around a board at 6 to 176.
            boardGraphics.drawRect(borderWidth - i - 1, borderHeight - i - 1, boardWidth + (i << 1) + 1,
                    boardHeight + (i << 1) + 1);
        }

        // The second clip keeps background tiles inside the board interior.
        boardGraphics.setClip(borderWidth, borderHeight, boardWidth, boardHeight);
        boardGraphics.clipRect(x, y, width, height);

        // Tiles start at the board corner and skip whole tiles left of and above the area, so they
        // stay on one fixed grid whatever area is repainted.
        backgroundSprite.setLeft(borderWidth);
        backgroundSprite.setTop(borderHeight);
        while (backgroundSprite.getRight() < x) {
            backgroundSprite.position[0] += backgroundTileWidth;
        }
        while (backgroundSprite.getBottom() < y) {
            backgroundSprite.position[1] += backgroundTileHeight;
        }

        final int rowStartX = backgroundSprite.position[0];
        // Paints tile rows until the tiles pass the area's bottom, returning to the row's first
        // tile each time.
        while (backgroundSprite.getBounds()[1] < y + height) {
            while (backgroundSprite.getBounds()[0] < x + width) {
                backgroundSprite.paint(0, 0, boardGraphics);
                backgroundSprite.position[0] += backgroundTileWidth;
            }
            backgroundSprite.position[0] = rowStartX;
            backgroundSprite.position[1] += backgroundTileHeight;
        }
        restoreClip();
    }

    /**
     * Applies the tiles of a level to the cell flags.
     *
     * @param tiles the level tiles
     */
    private final void applyLevel(final byte[][] tiles) {
        // Every placed tile also gets the hidden bit 0x10000, which the reveal in onTimer clears
        // row by row.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if (tiles[col][row] == 9) {
                    cellFlags[col][row] |= 0x400;
                    cellFlags[col][row] |= 0x10000;
                } else if (tiles[col][row] == 11) {
                    cellFlags[col][row] |= 0x20000;
                    cellFlags[col][row] |= 0x10000;
                } else if (tiles[col][row] == 12) {
                    cellFlags[col][row] |= 0x40000;
                    cellFlags[col][row] |= 0x10000;
                } else if (tiles[col][row] == 14) {
                    cellFlags[col][row] |= 0x100000;
                    cellFlags[col][row] |= 0x10000;
                }
            }
        }
        // Hidden walls do not count as neighbours yet, so the masks are rebuilt as rows are
        // revealed.
        computeNeighbors();

        pelletCount = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if ((cellFlags[col][row] & 0x20000) > 0) {
                    // Pellets and power pills are counted separately; powerPillCount builds on the
                    // value loadLevel reset to 0.
                    pelletCount++;
                } else if ((cellFlags[col][row] & 0x40000) > 0) {
                    powerPillCount++;
                }
            }
        }
    }

    /**
     * Stores the visible neighbouring walls of each wall cell.
     */
    private final void computeNeighbors() {
        // Rebuilds the low nibble of every wall: 1 left, 2 right, 4 up, 8 down neighbour. A
        // revealed wall with revealed walls above and right gets 6.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if ((cellFlags[col][row] & 0x400) > 0) {
                    cellFlags[col][row] &= ~0xf;
                    if (isVisibleWall(col - 1, row)) {
                        cellFlags[col][row] |= 1;
                    }
                    if (isVisibleWall(col + 1, row)) {
                        cellFlags[col][row] |= 2;
                    }
                    if (isVisibleWall(col, row - 1)) {
                        cellFlags[col][row] |= 4;
                    }
                    if (isVisibleWall(col, row + 1)) {
                        cellFlags[col][row] |= 8;
                    }
                }
            }
        }
    }

    /**
     * Checks if the cell holds a revealed wall.
     *
     * @param x the column
     * @param y the row
     *
     * @return <code>true</code> if the cell is on the board and holds a
     * revealed wall; <code>false</code>, otherwise
     */
    private final boolean isVisibleWall(final int x, final int y) {
        // Cells off the board count as no wall, so edge walls get no joins outward.
        if (x >= 0 && x < boardCols && y >= 0 && y < boardRows) {
            if ((cellFlags[x][y] & 0x400) > 0 && (cellFlags[x][y] & 0x10000) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets up fonts, colours, images and sprites of the game.
     */
    private final void startGame() {
        ((GameCanvas) context).setClearColor((int[]) null);
        // The font file name contains gridSize; if it fails to load, smallFont stays null.
        try {
            smallFont = new BitmapFont("/fnt_dsnake_" + gridSize + "px.gfnt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current font is saved before switching, so destroy and the menu can restore it.
        menuFont = context.getFont();
        PaddedNumberLabel.setFont(smallFont);
        context.setFont(smallFont);

        // The HUD band height comes from the layout.
        menuMargin = bandHeight;
        addValueItem(context.getText("G_SCORE", "score"), 7);
        addIconItem(context.getText("M_SNAKE_FOOD", "food"), new Drawable(), 4);
        backgroundColor = new int[] { 2, 123, 63 };
        ArcadeScreen.borderColor = borderColor;
        ArcadeScreen.highlightColor = highlightColor;
        ArcadeScreen.accentColor = accentColor;
        // The HUD is refreshed after the colours are set so it draws with them.
        refreshHud();
        setColor(borderColor);

        // The board image holds the board plus the frame on all four sides.
        boardImage = GameCanvas.createImage(boardWidth + (borderWidth << 1), boardHeight + (borderHeight << 1), 0);
        boardGraphics = boardImage.getGraphics();
        // Indexed [column][row], matching every other cell array.
        cellFlags = new int[boardCols][boardRows];

        // Must follow the board image: loadImages wraps it in boardDrawable.
        loadImages();

        // The ticker shows the board, centred horizontally at the top, and receives the round
        // events of kind 10.
        ticker = new Sprite(boardDrawable);
        ticker.position[0] = screenWidth / 2;
        ticker.setTop(0);
        ticker.listener = this;
        ticker.setKind((short) 10);
        insertChild(ticker, 10);

        overlayGroup = new SpriteGroup();
        insertChild(overlayGroup, 0);

        // Reusable stamp sprites; none of them joins spriteGroup.
        bodySprite = new Sprite(bodyImages[0]);
        wallSprite = new Sprite(wallDrawable);
        headSprite = new Sprite(headImages[0]);
        headSprite.setKind((short) 6);
        tailSprite = new Sprite(tailImages[0]);
        pelletSprite = new Sprite(pelletDrawable);
        powerPillSprite = new Sprite(powerPillDrawable);
        barSprite = new Sprite(barDrawable);
        backgroundSprite = new Sprite(backgroundDrawable);

        spriteGrid = new Sprite[boardCols][boardRows];
        spriteList = new Vector();
        spriteGroup = new SpriteGroup();

        // Paints frame and background before anything is drawn on the board.
        clearBoardArea();

        // cellToScreen reads the ticker's bounds, so it runs only after the ticker is placed.
        menuTextX = cellToScreen(leftCol, 0)[0] - cellSize * 3;
        menuTextY = cellToScreen(0, menuTopRow)[1] - cellSize;
        cellToScreen(rightCol, 0);
        cellToScreen(0, menuBottomRow);

        updateHud();
    }

    /**
     * Draws the border around the board.
     */
    private final void updateHud() {
        // Marks the whole screen for repaint, which also repaints the frame around the board.
        invalidate();
    }

    /**
     * Loads and slices the game images.
     */
    private final void loadImages() {
        try {
            // The larger sheet goes with the 36-pixel cells chosen by configureLayout for the same
            // gridSize and width.
            if (gridSize == 48 && GameCanvas.width >= 704) {
                sheetLoader = new ImageLoader("deluxesnake_352w.png");
            } else {
                sheetLoader = new ImageLoader("deluxesnake.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ImageLoader sheet = sheetLoader;
        new Drawable();

        bodyImages = new Drawable[6];
        swollenBodyImages = new Drawable[6];
        int x = 0;
        // Six body and six swollen frames lie side by side on the top two rows, indexed as
        // drawBodyCell expects.
        for (int i = 0; i < 6; i++) {
            bodyImages[i] = new Drawable(sheet, x, 0, bodyWidth, bodyHeight, 1);
            swollenBodyImages[i] = new Drawable(sheet, x, swollenSheetY, swollenWidth, swollenHeight, 1);
            x += bodyWidth;
        }

        tailImages = new Drawable[4];
        int tailColumn = tailSheetX;
        // Two tails per row, each two widths wide: the top row gives indices 0 and 1 (exit left,
        // exit right), the next row 2 and 3 (exit down, exit up).
        for (int i = 0; i < 2; i++) {
            tailImages[i] = new Drawable(sheet, tailColumn, tailSheetY, tailWidth, tailHeight, 2);
            tailImages[i + 2] = new Drawable(sheet, tailColumn, tailSheetY + tailHeight, tailWidth, tailHeight, 2);
            tailColumn += tailWidth << 1;
        }

        headImages = new Drawable[4];
        openHeadImages = new Drawable[4];
        int headColumn = headSheetX;
        // Four heads side by side in frame order right, left, up, down; the closed heads animate
        // with a frame delay of 2, the open heads use one frame.
        for (int i = 0; i < 4; i++) {
            headImages[i] = new Drawable(sheet, headColumn, headSheetY, headWidth, headHeight, 2, 16, 127);
            headImages[i].setFrameDelay(2);
            openHeadImages[i] = new Drawable(sheet, headColumn, openHeadSheetY, openHeadWidth, openHeadHeight, 1);
            headColumn += headWidth;
        }

        wallDrawable = new Drawable(sheet, wallSheetX, wallSheetY, wallWidth, wallHeight, 16, 15, 2);

        // One row of food frames per type, each sliced with four frames.
        foodFrames = new Drawable[4];
        foodFrames[0] = new Drawable(sheet, 0, foodSheetY, foodWidth, foodHeight, 4);
        foodFrames[1] = new Drawable(sheet, 0, foodSheetY + foodHeight, foodWidth, foodHeight, 4);
        foodFrames[2] = new Drawable(sheet, 0, foodSheetY + (foodHeight << 1), foodWidth, foodHeight, 4);
        foodFrames[3] = new Drawable(sheet, 0, foodSheetY + foodHeight * 3, foodWidth, foodHeight, 4);

        // Each type's icon is frame 3 of its food, shown in the HUD by update and continueGame.
        foodIcons = new Drawable[4];
        foodIcons[0] = new Drawable(foodFrames[0].getFrameImage(3));
        foodIcons[1] = new Drawable(foodFrames[1].getFrameImage(3));
        foodIcons[2] = new Drawable(foodFrames[2].getFrameImage(3));
        foodIcons[3] = new Drawable(foodFrames[3].getFrameImage(3));

        // Animates with a frame delay of 2 under food that is still growing.
        foodBase = new Drawable(sheet, foodBaseSheetX, 0, foodBaseWidth, foodBaseHeight, 2);
        foodBase.setFrameDelay(2);

        poofDrawable = new Drawable(sheet, 0, poofSheetY, poofWidth, poofHeight, 5);

        // Covers the whole board image, frame included.
        boardDrawable = new Drawable(boardImage, 0, 0, boardWidth + (borderWidth << 1),
                boardHeight + (borderHeight << 1), 1);

        backgroundDrawable = new Drawable(sheet, backgroundSheetX, backgroundSheetY, backgroundTileWidth,
                backgroundTileHeight, 1);
        pelletDrawable = new Drawable(sheet, pelletSheetX, pelletSheetY, pelletWidth, pelletHeight, 1);
        barDrawable = new Drawable(sheet, barSheetX, barSheetY, barWidth, barHeight, 1);
        powerPillDrawable = new Drawable(sheet, powerPillSheetX, powerPillSheetY, powerPillWidth, powerPillHeight,
                1);

        // Animates with a frame delay of 2; power-ups copy it per food.
        bonusDrawable = new Drawable(sheet, bonusSheetX, bonusSheetY, bonusWidth, bonusHeight, 4, 16, 127);
        bonusDrawable.setFrameDelay(2);

        popupDrawable = new Drawable(sheet, 0, popupSheetY, popupWidth, popupHeight, 10);

        new Drawable(sheet, 0, digitSheetY, digitWidth, digitHeight, 1);
        new Drawable(sheet, digitWidth, digitSheetY, digitWidth, digitHeight, 1);
        new Drawable(sheet, digitWidth << 1, digitSheetY, digitWidth, digitHeight, 1);
        new Drawable(sheet, digitWidth * 3, digitSheetY, digitWidth, digitHeight, 1);

        // Left and right from the top of the arrow block, down from its lower right.
        arrowLeft = new Drawable(sheet, arrowSheetX, arrowSheetY, arrowWidth, arrowHeight, 1);
        arrowRight = new Drawable(sheet, arrowSheetX + arrowWidth, arrowSheetY, arrowWidth, arrowHeight, 1);
        new Drawable(sheet, arrowSheetX, arrowSheetY + arrowHeight, arrowWidth, arrowHeight, 1);
        arrowDown = new Drawable(sheet, arrowSheetX + arrowWidth, arrowSheetY + arrowHeight, arrowWidth,
                arrowHeight, 1);
    }

    /**
     * Finishes the level, saves the progress and starts the level end animation.
     */
    private final void endRound() {
        // Each level starts with one more step of growth.
        startGrowth++;
        levelIndex++;
        // Every 50th level speeds the snake up by one frame, down to 1; going from level 49 to 50
        // with moveDelay 3 gives 2.
        if (levelIndex % 50 == 0 && moveDelay > 1) {
            moveDelay--;
        }

        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(bytes);
            // Seven ints in the order continueGame reads them.
            data.writeInt(score);
            data.writeInt(levelIndex);
            data.writeInt(moveDelay);
            data.writeInt(scoreMultiplier);
            data.writeInt(foodPoints);
            data.writeInt(lastFoodType);
            data.writeInt(startGrowth);
            data.close();
            context.saveState(bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // State 7 stops stepping; ticker event 10 then shortens the snake once every moveDelay
        // frames.
        state = 7;
        ticker.schedule((short) moveDelay, (byte) 10);
        ticker.listener = this;
    }

    /**
     * Starts revealing the level.
     */
    private final void startRound() {
        // The reveal starts at the middle row, 9 of 19, and works outward.
        wipeRow = boardRows / 2;
        state = 11;
        // Event 14 reveals one row pair every 2 frames.
        ticker.schedule(2, (byte) 14);
    }

    /**
     * Returns whether the head has run into the body or a wall.
     *
     * @return <code>true</code> if the head cell is blocked;
     * <code>false</code>, otherwise
     */
    private final boolean isCellBlocked() {
        // Only play (state 1) can kill; the menu loop and the level-end walk pass through
        // anything.
        if (state != 1) {
            return false;
        }
        // The tail has not moved yet when this runs, so stepping onto the current tail cell is a
        // hit.
        if ((cellFlags[headX][headY] & 0x100) <= 0 && (cellFlags[headX][headY] & 0x400) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Kills the snake, leaving the head at the given cell.
     *
     * @param x the column of the head
     * @param y the row of the head
     */
    private final void killSnake(final int x, final int y) {
        // The head sprite goes and state 2 makes update erase the body one cell per frame,
        // starting from the cell the head left.
        headSprite.release();
        state = 2;
        headX = x;
        headY = y;
        if (!useMusic) {
            GameMidlet.playSound(deadSoundId, 1);
        }
    }

    /**
     * Plays a poof animation at the specified cell.
     *
     * @param x the column
     * @param y the row
     */
    private final void spawnPoof(final int x, final int y) {
        // cellToScreen gives screen coordinates because the poof is a child of the screen, not of
        // the board image.
        final int[] position = cellToScreen(x, y);
        final Drawable poof = poofDrawable.copy();
        // Plays once; kind 1 makes onFinished show the game-over sign once the snake is gone
        // (state 3).
        poof.setLoopCount(1);
        poof.setFrameDelay(2);
        final Sprite sprite = new Sprite(poof);
        sprite.setLeft(position[0]);
        sprite.setTop(position[1]);
        sprite.setKind((short) 1);
        sprite.listener = this;
        addChild(sprite);
    }

    /**
     * Maps a cell to its screen position.
     *
     * @param x the column
     * @param y the row
     *
     * @return the screen coordinates
     */
    private int[] cellToScreen(final int x, final int y) {
        // Screen position of a cell's corner: for gridSize 12, cell (2, 3) lies 24 pixels right of
        // and 33 below the ticker's top-left corner.
        scratchPoint[0] = ticker.getBounds()[0] + x * cellSize + borderWidth;
        scratchPoint[1] = ticker.getBounds()[1] + y * cellSize + borderHeight;
        return scratchPoint;
    }

    /**
     * Maps a cell to its position on the board image.
     *
     * @param x the column
     * @param y the row
     *
     * @return the coordinates of the cell corner
     */
    private int[] cellOrigin(final int x, final int y) {
        // Same as cellToScreen but on the board image; the result is the shared scratch array.
        scratchPoint[0] = x * cellSize + borderWidth;
        scratchPoint[1] = y * cellSize + borderHeight;
        return scratchPoint;
    }

    /**
     * Maps a position on the board image to its cell.
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     *
     * @return the column and row
     */
    private int[] boardToCell(final int x, final int y) {
        // Integer division; x 30 with a 6-pixel border and 9-pixel cells gives column 2. Points up
        // to one cell into the border also give 0, since the division truncates toward zero.
        scratchPoint[0] = (x - borderWidth) / cellSize;
        scratchPoint[1] = (y - borderHeight) / cellSize;
        return scratchPoint;
    }

    /**
     * Removes the food at the specified cell.
     *
     * @param x the column
     * @param y the row
     */
    private final void removeFood(final int x, final int y) {
        // Clears the food, live sprite, type and bonus bits first, so the repaint below sees an
        // empty cell.
        cellFlags[x][y] &= ~0x200;
        cellFlags[x][y] &= ~0x800;
        cellFlags[x][y] &= ~0x6000;
        cellFlags[x][y] &= ~0x80000;

        final Sprite sprite = spriteAt(x, y);
        // The flags stay cleared even when no sprite is found, but the food count is then left as
        // it was.
        if (sprite == null) {
            System.out.println("WARNING: live sprite was null!");
            return;
        }
        removeSprite(x, y);

        // The bounds are read after removal; painting background over them and repainting the area
        // removes the image.
        final int[] bounds = sprite.getBounds();
        drawBoardFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
        repaintRect(bounds[0], bounds[1], bounds[2], bounds[3]);

        liveFoodCount--;
    }

    /**
     * Moves the tail of the snake one cell.
     */
    private final void moveTail() {
        // The exit direction is read before the flags are cleared.
        int dir = cellFlags[tailX][tailY] & 0xf;
        // 0x11ff clears both direction nibbles, the body bit and the swollen bit.
        cellFlags[tailX][tailY] &= ~0x11ff;
        clearCell(tailX, tailY);

        final int[] origin = cellOrigin(tailX, tailY);
        tailSprite.hide();
        repaintRect(origin[0], origin[1], bodyWidth, bodyHeight);
        tailSprite.show();

        // The tail follows the exit direction and wraps at the edges: a tail at column 0 leaving
        // left moves to column 18.
        switch (dir) {
            case 1:
                tailX--;
                if (tailX < 0) {
                    tailX = boardCols - 1;
                }
                break;
            case 2:
                tailX++;
                if (tailX == boardCols) {
                    tailX = 0;
                }
                break;
            case 4:
                tailY--;
                if (tailY < 0) {
                    tailY = boardRows - 1;
                }
                break;
            case 8:
                tailY++;
                if (tailY == boardRows) {
                    tailY = 0;
                }
                break;
            default:
                break;
        }
        drawTail();
    }

    /**
     * Schedules the spawn of a food.
     *
     * @param type the food type
     * @param delay the delay in frames
     */
    private final void scheduleFoodSpawn(final int type, final int delay) {
        // An invisible sprite of kind 5 carries the type as event type plus 1, so types 0 to 3
        // arrive as events 1 to 4 in onTimer.
        final Sprite spawner = new Sprite();
        spawner.listener = this;
        spawner.schedule(delay, (byte) (type + 1));
        spawner.setKind((short) 5);
        addChild(spawner);
    }

    /**
     * Spawns a food of the given type on a free cell.
     *
     * @param type the food type
     */
    private final void spawnFood(final int type) {
        // While a power-up runs, no food is placed; the spawn is retried after 8 times moveDelay
        // frames.
        if (powerUpActive) {
            scheduleFoodSpawn(type, 8 * moveDelay);
            return;
        }

        int x = GameCanvas.random(boardCols);
        int y = GameCanvas.random(boardRows);
        // The count rises before the cell is chosen, so callers see the new total at once.
        liveFoodCount++;

        // scan from the random cell for a free one without food beside it
        while (true) {
            // A cell is free when it has no body, food, growing food, wall, bar or power pill and
            // no food or growing food beside it left or right. Pellet cells count as free. The
            // scan goes right along each row and wraps to the top.
            final int flags = cellFlags[x][y];
            boolean free = (flags & 0x100) <= 0 && (flags & 0x200) <= 0 && (flags & 0x8000) <= 0
                    && (flags & 0x400) <= 0 && (flags & 0x100000) <= 0 && (flags & 0x40000) <= 0
                    && !(x > 0 && ((cellFlags[x - 1][y] & 0x200) > 0 || (cellFlags[x - 1][y] & 0x8000) > 0))
                    && !(x < boardCols - 1
                            && ((cellFlags[x + 1][y] & 0x200) > 0 || (cellFlags[x + 1][y] & 0x8000) > 0));
            if (free) {
                break;
            }
            x++;
            if (x == boardCols) {
                x = 0;
                y++;
                if (y == boardRows) {
                    y = 0;
                }
            }
        }

        // Marks a live, growing sprite and stores the type in bits 13 and 14; type 2 adds 0x4000.
        cellFlags[x][y] |= 0x8800 | type << 13;

        // The chain plays the base animation five times, then the food frames once, then loops
        // frames 2 and 3 as ripe food.
        Drawable frames = foodFrames[type].copy();
        frames.setLoopCount(1);

        Drawable ripe = new Drawable(frames.getFrameImage(2));
        ripe.attach(frames.getFrameImage(3));
        ripe.setFrameDelay(2);

        Drawable base = foodBase.copy();
        base.setLoopCount(5);
        base.setNext(frames);
        frames.setNext(ripe);

        // Centred on the cell, which placeSprite keeps for kind 8.
        final Sprite food = new Sprite(base);
        final int[] origin = cellOrigin(x, y);
        food.position[0] = origin[0] + cellSize / 2;
        food.position[1] = origin[1] + cellSize / 2;
        food.userData = new int[] { x, y };
        // Kind 8 is growing food; onDrawableChanged turns it into ripe food of kind 7 and sets
        // 0x200.
        food.setKind((short) 8);
        registerSprite(food, x, y);
        // After 44 times moveDelay frames the food starts rotting; with moveDelay 3 that is 132
        // frames.
        food.schedule(44 * moveDelay, (byte) (type + 5));
        food.listener = this;
    }

    /**
     * Returns the food type at the specified cell.
     *
     * @param x the column
     * @param y the row
     *
     * @return the food type
     */
    private final int getCellFoodType(final int x, final int y) {
        // Bits 13 and 14 give the type: 0x6000 yields 3.
        return (cellFlags[x][y] & 0x6000) >> 13;
    }

    /**
     * Adds <code>points</code> times the score multiplier to the score.
     *
     * @param points the score increment
     */
    private final void addScore(final int points) {
        // Points are multiplied by the multiplier before they reach the score and the HUD.
        score += points * scoreMultiplier;
        setItemValue(context.getText("G_SCORE", "score"), score);

        // Pellets add 1 point and show no popup; food and bonuses show the multiplied value, for
        // example 15 at times 3 shows 45.
        if (points > 1) {
            final int[] position = cellToScreen(headX, headY);
            ScorePopup popup = new ScorePopup(position[0], position[1], 4, popupDrawable);
            popup.setAlignment(1);
            popup.setDirection(-1);
            popup.setSpacing(2);
            popup.setValue(points * scoreMultiplier);
            popup.setLifetime((short) 32767);
            popup.setFlag(1024, true);
            addChild(popup);

            // The popup rises by half a grid unit and draws above the board at priority 19.
            ViewAnchor rise = new PropertyEffect(popup, 16);
            rise.setAttribute(3, 0 - gridSize / 2);
            rise.setAttribute(10220222, 0);
            rise.setAttribute(4, 10);
            popup.addEffect(rise);
            popup.setClip(0, 0 - gridSize, GameCanvas.width, 32767);
            popup.setPriority((byte) 19);
            popup.setKind((short) 15);
        }
    }

    /**
     * Handles the end of sprite animations.
     *
     * @param sprite the sprite
     */
    public final void onFinished(final Sprite sprite) {
        // Callback at the end of an animation or effect, chosen by the sprite's kind.
        switch (sprite.getKind()) {
            case 1:
                // A poof ends the game only after the dying snake is fully erased (state 3).
                if (state == 3) {
                    showGameOverScreen();
                    return;
                }
                break;
            case 2:
                // The sign's end leads to handleGameOver unless the try-again dialog is already
                // up.
                if (state != 13) {
                    handleGameOver();
                }
                break;
            case 4:
                showGameOverScreen();
                return;
            // A ripe food sprite's one-shot rotting animation has ended: the food goes and a
            // random type is due in 24 times moveDelay frames.
            case 7: {
                final int[] cell = (int[]) sprite.userData;
                removeFood(cell[0], cell[1]);
                scheduleFoodSpawn(GameCanvas.random(4), 24 * moveDelay);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Ripens growing food.
     *
     * @param sprite the sprite
     */
    public final void onDrawableChanged(final Sprite sprite) {
        // Fires when a sprite's drawable changes; for growing food this is the switch that makes
        // it edible.
        switch (sprite.getKind()) {
            case 8: {
                // Kind 7 with flag 0x200 is ripe food the head can eat; 0x8000 no longer blocks
                // neighbouring spawns.
                sprite.setKind((short) 7);
                final int[] cell = (int[]) sprite.userData;
                cellFlags[cell[0]][cell[1]] &= ~0x8000;
                cellFlags[cell[0]][cell[1]] |= 0x200;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lets the caller release any sprite.
     */
    public final boolean canRelease(final Sprite sprite) {
        return true;
    }

    /**
     * Returns false for every sprite.
     */
    public final boolean onBoundReached(final Sprite sprite, final int kind, final int value) {
        return false;
    }

    /**
     * Handles the scheduled sprite events.
     *
     * @param sprite the sprite
     * @param eventId the event
     */
    public final void onTimer(final Sprite sprite, final int eventId) {
        // Scheduled events, split by the sprite's kind first and the event id second.
        switch (sprite.getKind()) {
            case 5:
                // Parsed as (liveFoodCount < 6 and state 1) or state 6, so during the start prompt
                // a spawn goes through whatever the count.
                if (liveFoodCount < 6 && state == 1 || state == 6) {
                    switch (eventId) {
                        case 1:
                            spawnFood(0);
                            break;
                        case 2:
                            spawnFood(1);
                            break;
                        case 3:
                            spawnFood(2);
                            break;
                        case 4:
                            spawnFood(3);
                            break;
                        default:
                            break;
                    }
                }
                // A spawner serves once and is released whether or not it spawned.
                sprite.listener = null;
                sprite.release();
                return;
            case 7:
                // Rotting only starts during play or the start prompt.
                if (state != 1 && state != 6) {
                    break;
                }
                switch (eventId) {
                    case 5:
                    case 6:
                    case 7:
                    case 8: {
                        // the food starts to rot
                        final int type = eventId - 5;
                        // The frames play once from 3 down to 0; onFinished removes the food when
                        // they end.
                        Drawable rotting = new Drawable(foodFrames[type].getFrameImage(3));
                        for (int i = 2; i >= 0; i--) {
                            rotting.attach(foodFrames[type].getFrameImage(i));
                        }
                        rotting.setLoopCount(1);
                        rotting.setFrameDelay(2);
                        sprite.setDrawable(rotting);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 10:
                switch (eventId) {
                    case 10: {
                        // Each tick shortens the snake by one until it is down to 4, then the wipe
                        // begins; a 10-segment snake takes 6 ticks.
                        moveTail();
                        snakeLength--;
                        if (snakeLength > 4) {
                            sprite.schedule((short) moveDelay, (byte) 10);
                            break;
                        }

                        wipeRow = 0;
                        state = 8;
                        // The food timer stops so no new food appears during the wipe.
                        timerSprite.listener = null;
                        timerSprite.release();
                        ticker.schedule(2, (byte) 13);

                        // Cells are collected first and sprites removed after the loop, because
                        // removeSprite changes the group being walked.
                        final Vector cells = new Vector();
                        for (Sprite child = spriteGroup.getFirstChild(); child != null; child = child.next) {
                            if (child.getKind() != 13 && child.getKind() != 7 && child.getKind() != 8) {
                                continue;
                            }
                            child.hide();
                            final int[] bounds = child.getBounds();
                            drawBoardFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
                            repaintRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                            // The count drops here rather than in removeFood, which this path does
                            // not call.
                            liveFoodCount--;

                            final int[] cell = (int[]) child.userData;
                            spawnPoof(cell[0], cell[1]);
                            cellFlags[cell[0]][cell[1]] &= ~0x80000;
                            cellFlags[cell[0]][cell[1]] &= ~0x200;
                            cellFlags[cell[0]][cell[1]] &= ~0x8000;
                            cellFlags[cell[0]][cell[1]] &= ~0x800;
                            cells.addElement(cell);
                        }

                        final Enumeration cellsToRemove = cells.elements();
                        while (cellsToRemove.hasMoreElements()) {
                            final int[] cell = (int[]) cellsToRemove.nextElement();
                            removeSprite(cell[0], cell[1]);
                        }
                        break;
                    }
                    case 11:
                        // Event 11 follows the menu loop closing (state 5) and event 12 the
                        // end-of-level walk (state 9); both load the level at levelIndex and
                        // reveal it.
                        loadLevel();
                        startRound();
                        break;
                    case 12:
                        loadLevel();
                        startRound();
                        break;
                    case 13: {
                        // wipe the level from the outer rows inwards
                        for (int col = 0; col < boardCols; col++) {
                            // Body cells survive the wipe so the snake stays on screen.
                            if ((cellFlags[col][wipeRow] & 0x100) == 0) {
                                cellFlags[col][wipeRow] = 0;
                            }
                            if ((cellFlags[col][boardRows - 1 - wipeRow] & 0x100) == 0) {
                                cellFlags[col][boardRows - 1 - wipeRow] = 0;
                            }
                        }
                        // Walls on the remaining rows lose their joins to the wiped rows.
                        computeNeighbors();
                        drawBoardFrame(0, wipeRow * cellSize, boardWidth + (borderWidth << 1), bodyHeight << 1);
                        drawBoardFrame(0, (boardRows - 1 - wipeRow) * cellSize, boardWidth + (borderWidth << 1),
                                bodyHeight << 1);
                        repaintRect(0, wipeRow * cellSize, boardWidth + (borderWidth << 1), bodyHeight << 1);
                        repaintRect(0, (boardRows - 1 - wipeRow) * cellSize, boardWidth + (borderWidth << 1),
                                bodyHeight << 1);

                        // With 19 rows the wipe meets at row 9 after 10 events; state 9 then lets
                        // the snake walk without wrapping until its head reaches its tail.
                        if (wipeRow >= boardRows - 1 - wipeRow) {
                            state = 9;
                            wrapEdges = false;
                            break;
                        }
                        wipeRow++;
                        ticker.schedule(2, (byte) 13);
                        break;
                    }
                    case 14: {
                        // reveal the level from the middle rows outwards
                        startMusic();
                        // Clears the hidden bit on the row pair so walls, pellets, pills and bars
                        // on it are drawn.
                        for (int col = 0; col < boardCols; col++) {
                            cellFlags[col][wipeRow] &= ~0x10000;
                            cellFlags[col][boardRows - 1 - wipeRow] &= ~0x10000;
                        }
                        computeNeighbors();
                        repaintRect(0, wipeRow * cellSize, boardWidth + (borderWidth << 1), bodyHeight << 1);
                        repaintRect(0, (boardRows - 1 - wipeRow) * cellSize, boardWidth + (borderWidth << 1),
                                bodyHeight << 1);

                        // Row 0 is the last pair; state 6 then waits for a start key and shows the
                        // prompt.
                        if (wipeRow == 0) {
                            state = 6;
                            showMessage(context.getText("M_SNAKE_MOVETOSTART", "move to start"));

                            promptGroup = new SpriteGroup();
                            final int[] center = cellToScreen(headX, headY);
                            center[0] += cellSize / 2;
                            center[1] += cellSize / 2;

                            // Arrows sit a cell and a half left, right and below the head's
                            // centre; up is left out because the snake faces down.
                            Sprite left = new Sprite(center[0], center[1], arrowLeft);
                            left.setRight(center[0] - (cellSize + cellSize / 2));
                            promptGroup.addChild(left);

                            Sprite right = new Sprite(center[0], center[1], arrowRight);
                            right.setLeft(center[0] + (cellSize + cellSize / 2));
                            promptGroup.addChild(right);

                            Sprite down = new Sprite(center[0], center[1], arrowDown);
                            down.setTop(center[1] + (cellSize + cellSize / 2));
                            promptGroup.addChild(down);

                            promptGroup.setBlinkRate(GameMidlet.blinkRate);
                            addChild(promptGroup);

                            if (!useMusic) {
                                GameMidlet.playSound(introSoundId, 1);
                            }
                            break;
                        }
                        // The reveal runs from row 9 down to 0, one row pair every 2 frames.
                        wipeRow--;
                        ticker.schedule(2, (byte) 14);
                        break;
                    }
                    case 15: {
                        // the bonuses turn back into food
                        powerUpActive = false;
                        for (Sprite child = spriteGroup.getFirstChild(); child != null; child = child.next) {
                            if (child.getKind() == 13) {
                                // The type bits survived the power-up, so each bonus returns to
                                // its own food.
                                final int[] cell = (int[]) child.userData;
                                final int type = getCellFoodType(cell[0], cell[1]);
                                child.setKind((short) 7);
                                cellFlags[cell[0]][cell[1]] &= ~0x80000;
                                cellFlags[cell[0]][cell[1]] |= 0x200;

                                Drawable ripe = new Drawable(foodFrames[type].getFrameImage(2));
                                ripe.attach(foodFrames[type].getFrameImage(3));
                                ripe.setFrameDelay(2);
                                child.setDrawable(ripe);
                                // Rotting is set again at a random delay of 8 to 43 times
                                // moveDelay frames.
                                child.schedule((short) (GameCanvas.random(36) + 8) * moveDelay,
                                        (byte) (type + 5));
                            }
                        }
                        break;
                    }
                    case 16: {
                        // the bonuses start flashing before they run out
                        ticker.schedule(16 * moveDelay, (byte) 15);
                        for (Sprite child = spriteGroup.getFirstChild(); child != null; child = child.next) {
                            if (child.getKind() == 13) {
                                final int[] cell = (int[]) child.userData;
                                final int type = getCellFoodType(cell[0], cell[1]);
                                // Flashes between bonus frame 1 and the food's frame 3.
                                Drawable flashing = new Drawable(bonusDrawable.getFrameImage(1));
                                flashing.attach(foodFrames[type].getFrameImage(3));
                                flashing.setFrameDelay(2);
                                child.setDrawable(flashing);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 16:
                // Food types are placed in turn 0, 1, 2, 3 while fewer than 6 are on the board.
                if (liveFoodCount < 6) {
                    spawnFood(nextFoodType);
                    nextFoodType = (nextFoodType + 1) % 4;
                }
                // The food timer reschedules itself every 48 times moveDelay frames whether or not
                // it spawned.
                sprite.schedule(48 * moveDelay, (byte) 9);
                return;
            default:
                break;
        }
    }

    /**
     * Resets the game progress.
     */
    private final void resetState() {
        // Starts fresh at growth 2, level 0 and 5 points per food.
        startGrowth = 2;
        score = 0;
        levelIndex = 0;
        foodPoints = 5;
    }

    /**
     * Restarts the game.
     */
    public final void newGame() {
        // A new game goes through the same start as the first one.
        start();
    }

    /**
     * Starts the game with the difficulty menu.
     */
    public final void start() {
        // startGame comes first because it builds the board, images and HUD that the menu below
        // draws on.
        startGame();
        resetState();
        showMessage(context.getText("M_SNAKE_CHOOSE_SNAKE", "choose your snake..."));

        startGroup = new SpriteGroup();
        BitmapFont font = context.getFont();
        Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);

        // Labels start with placeholder text; setDifficulty below replaces it.
        difficultyLabel = new OptionMenu(font, alignment, context.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);
        difficultySprite = new Sprite(new Drawable(difficultyLabel));
        difficultySprite.position[0] = screenWidth / 2;
        difficultySprite.setBottom(difficultyLabelY);
        startGroup.addChild(difficultySprite);

        scoreLabel = new OptionMenu(font, alignment, context.getText("M_SNAKE_SCORE", "score") + " x 0", null);
        scoreSprite = new Sprite(new Drawable(scoreLabel));
        scoreSprite.position[0] = screenWidth / 2;
        scoreSprite.setBottom(scoreLabelY);
        startGroup.addChild(scoreSprite);

        addChild(startGroup);

        promptGroup = new SpriteGroup();

        Sprite arrow = new Sprite(arrowLeft);
        // Arrows sit one cell left of the loop's left column and two cells right of its right
        // column.
        arrow.setRight(cellToScreen(leftCol, menuTopRow)[0] - cellSize);
        arrow.position[1] = arrowsY;
        promptGroup.addChild(arrow);

        arrow = new Sprite(arrowRight);
        arrow.setLeft(cellToScreen(rightCol, menuTopRow)[0] + (cellSize << 1));
        arrow.position[1] = arrowsY;
        promptGroup.addChild(arrow);

        promptGroup.setBlinkRate(GameMidlet.blinkRate);
        addChild(promptGroup);

        // The menu snake starts at the loop's top-left corner heading right and grows by 4 as it
        // runs.
        nextDir = 2;
        // With head and tail on one cell, four growth steps give a five-cell snake on the 20-cell
        // loop.
        pendingGrowth = 4;
        stepCounter = 0;
        headX = leftCol;
        headY = menuTopRow;
        tailX = headX;
        tailY = headY;
        wrapEdges = false;

        // The single cell is marked entered from the left and leaving right.
        cellFlags[tailX][tailY] |= 0x10;
        cellFlags[tailX][tailY] |= 2;
        cellFlags[tailX][tailY] |= 0x100;
        cellFlags[headX][headY] |= 0x10;
        cellFlags[headX][headY] |= 0x100;

        registerSprite(headSprite, headX, headY);
        redrawBoard();

        try {
            // The difficulty saved by the last FIRE press is restored; if the record cannot be
            // read, 3 is used.
            final DataInputStream in = GameMidlet.openRecord("dsnake_dif");
            difficulty = in.readInt();
            in.close();
            setDifficulty(difficulty);
        } catch (Exception e) {
            setDifficulty(3);
            e.printStackTrace();
        }

        // State 4 runs the menu loop in update and routes left, right and fire to the menu.
        state = 4;
        setDifficulty(difficulty);
    }

    /**
     * Continues a saved game.
     */
    public final void continueGame() throws IOException {
        // Reads the seven ints in the order endRound writes them; any read error goes to the
        // caller.
        final DataInputStream in = context.openState();
        score = in.readInt();
        levelIndex = in.readInt();
        moveDelay = in.readInt();
        scoreMultiplier = in.readInt();
        foodPoints = in.readInt();
        lastFoodType = in.readInt();
        startGrowth = in.readInt();
        in.close();

        // startGame does not touch the restored fields, so it can run after the read.
        startGame();

        setItemValue(context.getText("M_SNAKE_FOOD", "food"), foodPoints * scoreMultiplier);
        // lastFoodType indexes the four icons, so the saved value must be 0 to 3.
        setItemIcon(context.getText("M_SNAKE_FOOD", "food"), foodIcons[lastFoodType]);
        setItemValue(context.getText("G_SCORE", "score"), score);

        drawBoardFrame(0, 0, boardWidth + (borderWidth << 1), boardHeight + (borderHeight << 1));

        invalidate();
        overlayGroup.pendingPaints = SpriteGroup.paintsPerChange;
        ((GameCanvas) context).repaintAll();
        updateHud();
        // The level at the restored levelIndex is loaded and revealed as usual.
        loadLevel();
        startRound();
    }

    /**
     * Releases the resources.
     */
    public final void destroy() {
        super.closeHud();
        // Drops the sheet and board image references.
        sheetLoader.image = null;
        sheetLoader = null;
        boardImage = null;
        boardGraphics = null;
        detachPopupListener();
        boardDrawable.release();

        if (messageGroup != null) {
            messageGroup.release();
        }

        // Puts back the menu colour used outside the game.
        MenuTheme.menuColor = new int[] { 255, 160, 30 };

        // menuFont is null when the game never started.
        if (menuFont != null) {
            context.setFont(menuFont);
        }
        // Stops all sound on leaving.
        GameCanvas.soundManager.stopAll();
    }

    /**
     * Switches between the game and the menu on top of it.
     *
     * @param shown <code>true</code> if the menu is shown; <code>false</code> if
     * the game is shown
     */
    public final void setMenuShown(final boolean shown) {
        // The base class switches first; this adds the game's colours, fonts and sounds.
        super.setMenuShown(shown);

        // Showing the menu: menu colour and font, message hidden, sound stopped, and musicStarted
        // cleared so startMusic plays again later.
        if (shown) {
            MenuTheme.menuColor = new int[] { 255, 160, 30 };
            context.setFont(menuFont);
            overlayGroup.pendingPaints = 804001;
            invalidate();
            if (messageGroup != null) {
                messageGroup.hide();
            }
            GameCanvas.soundManager.stopAll();
            musicStarted = false;
            return;
        }

        // Back to the game: game colour and font, message and start labels shown, and everything
        // repainted.
        MenuTheme.menuColor = new int[] { 226, 255, 57 };
        invalidate();
        context.setFont(smallFont);
        overlayGroup.pendingPaints = SpriteGroup.paintsPerChange;

        if (messageGroup != null) {
            messageGroup.show();
            messageGroup.pendingPaints = SpriteGroup.paintsPerChange;
        }
        if (startGroup != null) {
            startGroup.show();
            startGroup.pendingPaints = SpriteGroup.paintsPerChange;
        }

        ((GameCanvas) context).repaintAll();

        // In the difficulty menu the frame is not redrawn.
        if (state != 4) {
            updateHud();
        }
        // Music starts only when startMusic's state checks allow it.
        startMusic();
    }

    /**
     * Updates the game by one frame.
     *
     * @return always <code>true</code>
     */
    public final boolean update() {
        // Cleared each frame; set again only when the head eats on this frame.
        ateThisTurn = false;

        // Leaving this block skips stepping but still updates and draws the head and sprites
        // below.
        tick: {
            switch (state) {
                // Play, the menu loop finishing after FIRE, and the end-of-level walk all step the
                // snake.
                case 1:
                case 5:
                case 9:
                    break;
                case 2: {
                    // the dead snake vanishes from the head backwards
                    final int x = headX;
                    final int y = headY;
                    // Once the head reaches a cell without the body bit the whole snake is gone
                    // and state 3 lets the last poof end the game.
                    if ((cellFlags[x][y] & 0x100) == 0) {
                        state = 3;
                        break tick;
                    }
                    // The tail sprite goes when the erase reaches the tail.
                    if (x == tailX && y == tailY) {
                        tailSprite.release();
                    }
                    // Follows the entry side back down the body: a cell entered from the left (16)
                    // leads to the cell on its left, wrapping at the edge.
                    switch (cellFlags[x][y] & 0xf0) {
                        case 16:
                            headX--;
                            if (headX < 0) {
                                headX = boardCols - 1;
                            }
                            break;
                        case 32:
                            headX++;
                            if (headX >= boardCols) {
                                headX = 0;
                            }
                            break;
                        case 64:
                            headY--;
                            if (headY < 0) {
                                headY = boardRows - 1;
                            }
                            break;
                        case 128:
                            headY++;
                            if (headY >= boardRows) {
                                headY = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // The cell is cleared and a poof plays over it, one cell per frame.
                    cellFlags[x][y] = 0;
                    clearCell(x, y);
                    spawnPoof(x, y);
                    break tick;
                }
                case 4:
                    // the snake runs around the difficulty menu
                    if (headX == leftCol && headY == menuTopRow) {
                        nextDir = 2;
                        break;
                    }
                    if (headX == rightCol && headY == menuTopRow) {
                        nextDir = 8;
                        break;
                    }
                    if (headX == leftCol && headY == menuBottomRow) {
                        nextDir = 4;
                        break;
                    }
                    if (headX == rightCol && headY == menuBottomRow) {
                        nextDir = 1;
                    }
                    break;
                // This state returns at once without updating or drawing anything.
                case 23010806:
                    return true;
                // Other states only animate: update and draw without stepping.
                default:
                    break tick;
            }

            // The snake steps when the counter reaches moveDelay; with moveDelay 3 that is every
            // third frame.
            stepCounter++;
            if (stepCounter == moveDelay) {
                stepCounter = 0;
                // The exit bit goes on the old head cell first so it can be drawn as a finished
                // body segment.
                cellFlags[headX][headY] |= nextDir;
                lastDir = nextDir;
                final int oldX = headX;
                final int oldY = headY;

                switch (nextDir) {
                    case 1:
                        headX--;
                        if (headX < 0) {
                            // Without wrapping the head is put back on the edge cell and its
                            // sprite released.
                            if (wrapEdges) {
                                headX = boardCols - 1;
                            } else {
                                headX++;
                                headSprite.release();
                            }
                        }
                        // On a hit the snake dies with its head left on the cell it came from.
                        if (isCellBlocked()) {
                            killSnake(oldX, oldY);
                            break tick;
                        }
                        // The new cell records its entry side, here the right since the snake
                        // moved left.
                        cellFlags[headX][headY] |= 0x20;
                        break;
                    case 2:
                        headX++;
                        if (headX == boardCols) {
                            if (wrapEdges) {
                                headX = 0;
                            } else {
                                headX--;
                                headSprite.release();
                            }
                        }
                        if (isCellBlocked()) {
                            killSnake(oldX, oldY);
                            break tick;
                        }
                        cellFlags[headX][headY] |= 0x10;
                        break;
                    case 4:
                        headY--;
                        if (headY < 0) {
                            if (wrapEdges) {
                                headY = boardRows - 1;
                            } else {
                                headY++;
                                headSprite.release();
                            }
                        }
                        if (isCellBlocked()) {
                            killSnake(oldX, oldY);
                            break tick;
                        }
                        cellFlags[headX][headY] |= 0x80;
                        break;
                    case 8:
                        headY++;
                        if (headY == boardRows) {
                            if (wrapEdges) {
                                headY = 0;
                            } else {
                                headY--;
                                headSprite.release();
                            }
                        }
                        if (isCellBlocked()) {
                            killSnake(oldX, oldY);
                            break tick;
                        }
                        cellFlags[headX][headY] |= 0x40;
                        break;
                    default:
                        break;
                }

                // The body bit is set after the collision check, which would otherwise always see
                // a hit.
                cellFlags[headX][headY] |= 0x100;

                // Only ripe food (0x200) is eaten; growing food is walked over.
                if ((cellFlags[headX][headY] & 0x200) > 0) {
                    final int x = headX;
                    final int y = headY;
                    if (!useMusic) {
                        GameMidlet.playSound(arpDownSoundId, 1);
                    }
                    final int type = getCellFoodType(x, y);
                    removeFood(x, y);
                    // Eating grows the snake by one step.
                    pendingGrowth++;
                    ateThisTurn = true;

                    // eating the same food type in a row raises its value
                    if (type == lastFoodType) {
                        // Repeating a type adds 5 points: three of a kind give 5, 10, then 15. The
                        // step is undone if the multiplied value would pass 9999; another type
                        // resets to 5.
                        foodPoints += 5;
                        if (foodPoints * scoreMultiplier > 9999) {
                            foodPoints -= 5;
                        }
                    } else {
                        foodPoints = 5;
                    }
                    lastFoodType = type;

                    addScore(foodPoints);
                    setItemValue(context.getText("M_SNAKE_FOOD", "food"), foodPoints * scoreMultiplier);
                    setItemIcon(context.getText("M_SNAKE_FOOD", "food"), foodIcons[type]);
                    // The eaten type comes back after 24 times moveDelay frames.
                    scheduleFoodSpawn(type, 24 * moveDelay);
                    // Marks the cell so the segment here is drawn swollen.
                    cellFlags[headX][headY] |= 0x1000;
                }

                // A bonus: its food goes, the power-up ends once no food is left, and the snake
                // loses a segment while longer than 4.
                if ((cellFlags[headX][headY] & 0x80000) > 0) {
                    final int x = headX;
                    final int y = headY;
                    if (!useMusic) {
                        GameMidlet.playSound(arpDownSoundId, 1);
                    }
                    removeFood(x, y);
                    if (liveFoodCount == 0) {
                        powerUpActive = false;
                    }
                    // a bonus shortens the snake
                    if (snakeLength > 4) {
                        moveTail();
                        snakeLength--;
                    }
                    ateThisTurn = true;
                    // The bonus value doubles after each one: 10, 20, 40, before the multiplier.
                    addScore(bonusPoints);
                    scheduleFoodSpawn(GameCanvas.random(4), 24 * moveDelay);
                    bonusPoints <<= 1;
                    cellFlags[headX][headY] |= 0x1000;
                }

                // A pellet gives 1 point times the multiplier and counts toward finishing the
                // level.
                if ((cellFlags[headX][headY] & 0x20000) > 0) {
                    cellFlags[headX][headY] &= ~0x20000;
                    pelletCount--;
                    addScore(1);
                }

                // A pill is eaten only when no power-up is running; otherwise it stays on the
                // board.
                if (!powerUpActive && (cellFlags[headX][headY] & 0x40000) > 0) {
                    final int x = headX;
                    final int y = headY;
                    if (!useMusic) {
                        GameMidlet.playSound(arpDownSoundId, 1);
                    }
                    // The warning phase starts 48 times moveDelay frames later.
                    ticker.schedule(48 * moveDelay, (byte) 16);
                    cellFlags[x][y] &= ~0x40000;
                    powerUpActive = true;
                    bonusPoints = 10;
                    powerPillCount--;

                    // all food turns into bonuses
                    int index = 0;
                    for (Sprite child = spriteGroup.getFirstChild(); child != null; child = child.next) {
                        if (child.getKind() == 8 || child.getKind() == 7) {
                            child.setKind((short) 13);
                            child.setDrawable(bonusDrawable.copy());
                            if (index % 2 == 1) {
                                child.getDrawable().setFrame(2);
                            }
                            index++;
                            final int[] cell = (int[]) child.userData;
                            cellFlags[cell[0]][cell[1]] &= ~0x8000;
                            cellFlags[cell[0]][cell[1]] &= ~0x200;
                            cellFlags[cell[0]][cell[1]] |= 0x80000;
                        }
                    }
                }

                // The old head cell now has its exit and body bits, so it is drawn as a body
                // segment.
                drawCellAt(oldX, oldY, false);

                // With no growth pending the tail follows the head; otherwise the tail stays and
                // the snake gets longer.
                if (pendingGrowth == 0) {
                    // When the menu snake's head reaches its tail, the loop is closed: the menu
                    // goes and event 11 loads the first level after 2 times moveDelay frames.
                    if (state == 5 && headX == tailX && headY == tailY) {
                        dismissMessage();
                        difficultySprite.release();
                        scoreSprite.release();
                        tailSprite.release();
                        ticker.schedule((short) (moveDelay << 1), (byte) 11);
                        state = 10;
                    } else if (state == 9 && headX == tailX && headY == tailY) {
                        ticker.schedule((short) (moveDelay << 1), (byte) 12);
                        tailSprite.release();
                        state = 10;
                    }
                    moveTail();
                } else {
                    snakeLength++;
                    pendingGrowth--;
                }
            }
        }

        // The head is redrawn every frame, not only on steps, so its animation and mouth stay
        // current.
        updateHead();
        // The head's even order keeps it just before sprites registered on its row.
        headSprite.order = headY << 1;
        spriteGroup.tickChildren();

        final byte frame = (byte) ((GameCanvas) context).getFrameCount();
        Sprite next;
        // next is read first, so the walk does not depend on the current sprite's link after it is
        // ticked.
        for (Sprite sprite = spriteGroup.getFirstChild(); sprite != null; sprite = next) {
            next = sprite.next;
            if (sprite == headSprite) {
                drawHead();
            } else {
                sprite.tick(frame);
                final int[] cell = (int[]) sprite.userData;
                drawCellAt(cell[0], cell[1], true);
            }
        }

        // A level ends in play when no pellets or pills are left and either no food remains or no
        // power-up is running, so leftover bonuses must be eaten first.
        if (state == 1 && pelletCount == 0 && powerPillCount == 0 && (liveFoodCount == 0 || !powerUpActive)) {
            endRound();
        }
        return true;
    }

    /**
     * Keys act on release; presses are ignored.
     */
    public final void onKeyPressed(final int key) {
    }

    /**
     * Handles the keys.
     *
     * @param key the key code
     */
    public final void onKeyReleased(final int key) {
        // The key code becomes a game action; the dialog also checks the raw code for the * and #
        // keys.
        final int gameKey = ((GameCanvas) context).getGameAction(key);

        switch (state) {
            // During play only steering below applies.
            case 1:
                break;
            case 4:
                switch (gameKey) {
                    case Canvas.LEFT:
                        // The difficulty wraps: left from 1 gives 5, right from 5 gives 1.
                        difficulty--;
                        if (difficulty == 0) {
                            difficulty = 5;
                        }
                        setDifficulty(difficulty);
                        // Resetting the counter delays the menu snake's next step by a full
                        // moveDelay.
                        stepCounter = 0;
                        GameMidlet.playSound(navSoundId, 1);
                        return;
                    case Canvas.RIGHT:
                        difficulty++;
                        if (difficulty > 5) {
                            difficulty = 1;
                        }
                        setDifficulty(difficulty);
                        stepCounter = 0;
                        GameMidlet.playSound(navSoundId, 1);
                        return;
                    // FIRE keeps the chosen difficulty: the menu arrows go and state 5 lets the
                    // snake close its loop before the first level loads.
                    case Canvas.FIRE: {
                        invalidate();
                        overlayGroup.pendingPaints = SpriteGroup.paintsPerChange;
                        ((GameCanvas) context).repaintAll();
                        updateHud();
                        dismissMessage();
                        promptGroup.release();
                        difficultySprite.setBlinkRate(1);
                        scoreSprite.setBlinkRate(1);
                        state = 5;
                        GameMidlet.playSound(selectSoundId, 1);
                        try {
                            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            final DataOutputStream out = new DataOutputStream(bytes);
                            out.writeInt(difficulty);
                            // The bytes are taken before close; the record then stores the
                            // difficulty for the next start.
                            final byte[] data = bytes.toByteArray();
                            out.close();
                            GameMidlet.saveRecord("dsnake_dif", data);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    default:
                        break;
                }
                return;
            // Left, right or down starts play: the message and arrows go, the first food type is
            // picked at random, and the food timer fires after 1 frame.
            case 6:
                switch (gameKey) {
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        promptGroup.release();
                        dismissMessage();
                        state = 1;
                        nextFoodType = GameCanvas.random(4);
                        timerSprite.schedule(1, (byte) 9);
                        break;
                    default:
                        return;
                }
                // Falls through to steering, so the start key also sets the first direction.
                break;
            case 12:
                // Any key skips the rest of the game-over sign.
                if (gameOverGroup != null) {
                    gameOverGroup.listener = null;
                }
                handleGameOver();
                return;
            case 13:
                // * (42) or action 15 quits, # (35) or action 17 tries again; other keys do
                // nothing.
                if (gameKey != 15 && key != 42) {
                    if (gameKey != 17 && key != 35) {
                        return;
                    }
                    // try again
                    repaintOverlay();
                    // A fresh try resets progress to level 0 and redraws the whole screen.
                    setFlag(1024, true);
                    context.setFont(smallFont);
                    dismissMessage();
                    if (promptGroup != null) {
                        promptGroup.release();
                    }
                    invalidate();
                    quitDialog.release();
                    if (gameOverGroup != null) {
                        gameOverGroup.release();
                    }
                    clearBoardArea();
                    resetState();
                    setItemValue(context.getText("G_SCORE", "score"), score);
                    loadLevel();
                    startRound();
                    invalidate();
                    overlayGroup.pendingPaints = SpriteGroup.paintsPerChange;
                    ((GameCanvas) context).repaintAll();
                    updateHud();
                    return;
                }
                // Quitting restores the menu font and leaves the game.
                quitDialog.release();
                context.setFont(menuFont);
                context.exitGame();
                return;
            default:
                return;
        }

        // steering; the snake cannot reverse into itself
        switch (gameKey) {
            case Canvas.UP:
                if (lastDir != 8) {
                    nextDir = 4;
                    return;
                }
                break;
            case Canvas.LEFT:
                if (lastDir != 2) {
                    nextDir = 1;
                    return;
                }
                break;
            case Canvas.RIGHT:
                if (lastDir != 1) {
                    nextDir = 2;
                }
                break;
            case Canvas.DOWN:
                if (lastDir != 4) {
                    nextDir = 8;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks if the screen is ready.
     *
     * @return <code>false</code> while the quit dialog is shown
     */
    public final boolean isReady() {
        // Reports not ready while the try-again dialog waits for a key.
        if (state == 13) {
            return false;
        }
        return super.isReady();
    }

    /**
     * Looks up the sound ids.
     */
    public final void loadSounds() {
        // With music on, a single track replaces the eat, intro and death effects; the menu sounds
        // are loaded either way.
        if (useMusic) {
            musicId = context.soundId("deluxe");
        } else {
            arpDownSoundId = context.soundId("arp_down");
            introSoundId = context.soundId("r_intro");
            deadSoundId = context.soundId("r_dead");
        }
        navSoundId = context.soundId("ui_nav");
        selectSoundId = context.soundId("ui_sel");
    }

    /**
     * Returns the score.
     *
     * @return the score
     */
    public final int getScore() {
        // Reports 0 in states 23010805 and -1.
        if (state != 23010805 && state != -1) {
            return score;
        }
        return 0;
    }

    /**
     * Resets the music flag.
     */
    public final void onClose() {
        // Clears the music flag so the next startMusic plays the track again.
        super.onClose();
        musicStarted = false;
    }

    /**
     * Starts the music if it is not playing yet.
     */
    public final void startMusic() {
        // Plays the track once per start, but not in the difficulty menu, the try-again dialog or
        // state 23010805.
        if (!musicStarted && state != 23010805 && state != 13 && state != 4) {
            GameMidlet.playSound(musicId, 0);
            musicStarted = true;
        }
    }

    /**
     * Handles the back action.
     *
     * @return <code>true</code> if the screen is left; <code>false</code> if
     * the quit dialog is shown
     */
    public final boolean handleBack() {
        // Outside the menu and the game-over sign, back opens the quit dialog in the game font and
        // keeps the screen.
        if (state != 4 && state != 12) {
            context.setFont(smallFont);
            showQuitDialog();
            return false;
        }
        // From the menu or sign the screen is left at once; state 14 stops handleGameOver from
        // running again.
        state = 14;
        return true;
    }

    /**
     * Creates the view area of the screen.
     *
     * @return the view area
     */
    public final Drawable2 createRenderer() {
        // The view covers the screen width and height plus the HUD band above the game area.
        return new RectShape(menuLeft, getBounds()[1] - hudHeight, GameMidlet.screenWidth,
                GameMidlet.screenHeight + hudHeight);
    }

    /**
     * Paints the HUD area of the screen.
     *
     * @param g the graphics context
     * @param x the x-coordinate
     * @param y the y-coordinate
     *
     * @return always <code>true</code>
     */
    public final boolean paintHud(final Graphics g, final int x, final int y) {
        if (hudImage == null) {
            g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
            for (int i = getBounds()[1] % 2 == 0 ? 0 : 1; i < hudHeight; i += 2) {
                g.drawLine(menuLeft, y + i, menuLeft + GameMidlet.screenWidth, y + i);
            }
        } else {
            System.out.println("Actor!");
            // Otherwise the image is drawn centred in the band.
            hudImage.draw(g, position[0] + GameMidlet.screenWidth / 2, hudHeight / 2 + y);
        }
        return true;
    }
}
