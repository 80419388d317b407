/*
 * Base screen for a 19-by-19 snake board. computeLayout fills the static board sizes and
 * sprite-sheet rectangles for the current gridSize. Each instance holds the cell grid, the
 * player's Snake, and the HUD and menu sprites. Key releases drive an integer state: 512 picks the
 * difficulty, 517 waits for the first move, 518 forwards keys to the snake, and 516 answers the
 * exit-or-restart prompt. startGame builds a fresh Snake and places it before play. Subclasses
 * paint cells, fill rectangles and decide food, death and enemies through the abstract callbacks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout values are static and shared by all instances, so computeLayout must run before any board
 * coordinate, inBounds check or sheet rectangle is used.
 */
public abstract class SnakeGame extends ArcadeScreen {

	private BitmapFont savedFont;

	/**
	 * Origin and tile size of the sprite sheet; every sheet rectangle below is derived from these
	 * in computeLayout.
	 */
	public static int spriteX, spriteY, tileWidth, tileHeight;

	/**
	 * Rows are counted in tiles from the sheet origin at row 0. Fed body is row 1, and tail is row
	 * 2 with the head four tiles to its right. Fence is row 4 with food four tiles right. Enemy
	 * body, fed body and tail are rows 5 to 7, with the enemy head four tiles right. cellSpanF is
	 * row 9, and corpse and enemy puff share row 10, with the puff five tiles right.
	 */
	public static int fedBodySheetY, fedBodySheetWidth, fedBodySheetHeight, marginLeft,
			tailSheetY, tailSheetWidth, tailSheetHeight, headSheetX, headSheetY,
			headSheetWidth, headSheetHeight, fenceSheetX, fenceSheetY, fenceSheetWidth,
			fenceSheetHeight, enemyBodySheetX, enemyBodySheetY, enemyBodySheetWidth, enemyBodySheetHeight,
			enemyFedBodySheetY, enemyFedBodySheetWidth, enemyFedBodySheetHeight, enemyTailSheetX, enemyTailSheetY, enemyTailSheetWidth,
			enemyTailSheetHeight, enemyHeadSheetX, enemyHeadSheetY, enemyHeadSheetWidth, enemyHeadSheetHeight, cellBaseC,
			cellSpanF, cellRowsG, cellRowsH, corpseSheetX, corpseSheetY, corpseSheetWidth,
			corpseSheetHeight, enemyPuffSheetX, enemyPuffSheetY, enemyPuffSheetWidth, enemyPuffSheetHeight;

	private static int panelBaseX, panelBaseY, panelWidth;

	public static int arrowSheetX, arrowSheetY, arrowSheetWidth, arrowSheetHeight,
			foodSheetX, foodSheetY, foodSheetWidth, foodSheetHeight, panelOffsetC,
			panelOffsetD, panelTileC, panelTileD;

	/**
	 * menuHeight is six tiles. menuOffsetA (four tiles) and menuOffsetB (the tail row) give the
	 * same point as the head rectangle.
	 */
	private static int menuOffsetA, menuOffsetB, menuTileSize, menuHeight,
			menuBaseY;

	/**
	 * Rows and columns are 19 in every layout, so boardPixelWidth is 19 * cellSize (114 pixels
	 * when cellSize is 6). centerMinCol..centerMaxCol spans columns 7..11 around the middle column
	 * 9.
	 */
	static int boardRows, boardCols, cellSize, boardPixelWidth,
			boardPixelHeight, boardInsetA, boardInsetB, centerMinCol,
			centerMaxCol, demoTopRow, demoBottomRow;
	/**
	 * Set per gridSize by computeLayout; this class only stores them.
	 */
	static int difficultyBottom, multiplierBottom, arrowsY;

	static int halfWidth;

	static int boardTop, startRow, startCol;
	ImageLoader sheet;
	Image boardImage;

	/**
	 * Target of drawSprite and clearCell, in board-local pixel coordinates; clearCell leaves its
	 * clip set to the whole board.
	 */
	Graphics paintGraphics;
	Drawable headSprite;
	Drawable[] bodySprites;
	Drawable[] fedBodySprites;
	Drawable[] tailSprites;
	Drawable[] headSprites;
	Drawable[] fenceSprites;
	Drawable corpseSprite;
	Drawable startLeftSprite;
	Drawable startRightSprite;
	Drawable startDownSprite;
	Sprite boardSprite;
	SpriteGroup startArrows;
	SpriteGroup pauseMenu;

	SpriteGroup confirmMenu;
	SpriteGroup messageBox;
	Sprite difficultySprite;
	Sprite multiplierSprite;
	Sprite dialogHelpItem;

	OptionMenu difficultyLabel;
	OptionMenu scoreLabel;
	/**
	 * Cell flags indexed grid[x][y]. clearBoard zeroes the first boardCols by boardRows entries,
	 * and startGame sets bit 0x100 on the starting cell.
	 */
	int grid[][];
	/**
	 * Kept in 1..5 by the wrap-around in onKeyReleased; setDifficulty maps it to snake speed,
	 * score multiplier and labels.
	 */
	int difficulty;
	int scoreMultiplier;

	Snake snake;

	/**
	 * Runs the inherited setup first, then fills the static layout for the current gridSize.
	 */
	public void initConstants() {
		super.initConstants();
		computeLayout();
	}

	/**
	 * Every branch uses the same derivation; only tile size, HUD positions and insets differ.
	 * Example with gridSize 8 (tile 6): fedBodySheetY 6, tailSheetY 12, headSheetX 24, fenceSheetY
	 * 24, enemyBodySheetY 30, enemyTailSheetY 42, cellSpanF 54, corpseSheetY 60, enemyPuffSheetX
	 * 30, panelBaseX 48, arrowSheetX 36.
	 */
	public static void computeLayout() {
		switch (gridSize) {

		case 8:
			boardRows = 19;
			boardCols = 19;
			cellSize = 6;
			boardPixelWidth = boardCols * cellSize;
			boardPixelHeight = boardRows * cellSize;
			boardInsetA = 0;
			boardInsetB = 8;
			difficultyBottom = 102;
			multiplierBottom = 114;
			arrowsY = 45;
			centerMinCol = (boardCols / 2) - 2;
			centerMaxCol = (boardCols / 2) + 2;
			demoTopRow = 4;
			demoBottomRow = 10;
			boardTop = 4;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 6;
			tileHeight = 6;
			fedBodySheetY = spriteY + tileHeight;
			fedBodySheetWidth = tileWidth;
			fedBodySheetHeight = tileHeight;
			marginLeft = spriteX;
			tailSheetY = fedBodySheetY + fedBodySheetHeight;
			tailSheetWidth = tileWidth;
			tailSheetHeight = tileHeight;
			headSheetX = spriteX + (tailSheetWidth << 2);
			headSheetY = tailSheetY;
			headSheetWidth = tileWidth;
			headSheetHeight = tileHeight;
			fenceSheetX = spriteX;
			fenceSheetY = tailSheetY + (tailSheetHeight << 1);
			fenceSheetWidth = headSheetWidth;
			fenceSheetHeight = headSheetHeight;
			foodSheetX = fenceSheetX + (fenceSheetWidth << 2);
			foodSheetY = fenceSheetY;
			foodSheetWidth = tileWidth;
			foodSheetHeight = tileHeight;
			enemyBodySheetX = spriteX;
			enemyBodySheetY = fenceSheetY + tileHeight;
			enemyBodySheetWidth = tileWidth;
			enemyBodySheetHeight = tileHeight;
			enemyFedBodySheetY = enemyBodySheetY + enemyBodySheetHeight;
			enemyFedBodySheetWidth = enemyBodySheetWidth;
			enemyFedBodySheetHeight = enemyBodySheetHeight;
			enemyTailSheetX = enemyBodySheetX;
			enemyTailSheetY = enemyFedBodySheetY + enemyFedBodySheetHeight;
			enemyTailSheetWidth = enemyBodySheetWidth;
			enemyTailSheetHeight = enemyBodySheetHeight;
			enemyHeadSheetX = enemyBodySheetX + (enemyTailSheetWidth << 2);
			enemyHeadSheetY = enemyTailSheetY;
			enemyHeadSheetWidth = enemyBodySheetWidth;
			enemyHeadSheetHeight = enemyBodySheetHeight;
			cellBaseC = enemyBodySheetX;
			cellSpanF = enemyTailSheetY + (enemyTailSheetHeight << 1);
			cellRowsG = enemyHeadSheetWidth;
			cellRowsH = enemyHeadSheetHeight;
			panelOffsetC = cellBaseC + (fenceSheetWidth << 2);
			panelOffsetD = cellSpanF;
			panelTileC = enemyBodySheetWidth;
			panelTileD = enemyBodySheetHeight;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = foodSheetX + (foodSheetWidth << 2);
			panelBaseY = foodSheetY;
			panelWidth = tileWidth;
			corpseSheetX = spriteX;
			corpseSheetY = cellSpanF + cellRowsH;
			corpseSheetWidth = tileWidth;
			corpseSheetHeight = tileWidth;
			enemyPuffSheetX = spriteX + (corpseSheetWidth * 5);
			enemyPuffSheetY = cellSpanF + cellRowsH;
			enemyPuffSheetWidth = tileWidth;
			enemyPuffSheetHeight = tileWidth;
			menuOffsetA = tailSheetWidth << 2;
			menuOffsetB = tailSheetY;
			menuTileSize = cellSize;
			arrowSheetX = menuHeight;
			arrowSheetY = spriteX;
			arrowSheetWidth = tileWidth;
			arrowSheetHeight = tileHeight;
			break;

		case 12:
			boardRows = 19;
			boardCols = 19;
			cellSize = 9;
			boardPixelWidth = boardCols * cellSize;
			boardPixelHeight = boardRows * cellSize;
			boardInsetA = 0;
			boardInsetB = 12;
			difficultyBottom = 141;
			multiplierBottom = 160;
			arrowsY = 70;
			centerMinCol = (boardCols / 2) - 2;
			centerMaxCol = (boardCols / 2) + 2;
			demoTopRow = 4;
			demoBottomRow = 10;
			boardTop = 5;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 9;
			tileHeight = 9;
			fedBodySheetY = spriteY + tileHeight;
			fedBodySheetWidth = tileWidth;
			fedBodySheetHeight = tileHeight;
			marginLeft = spriteX;
			tailSheetY = fedBodySheetY + fedBodySheetHeight;
			tailSheetWidth = tileWidth;
			tailSheetHeight = tileHeight;
			headSheetX = spriteX + (tailSheetWidth << 2);
			headSheetY = tailSheetY;
			headSheetWidth = tileWidth;
			headSheetHeight = tileHeight;
			fenceSheetX = spriteX;
			fenceSheetY = tailSheetY + (tailSheetHeight << 1);
			fenceSheetWidth = headSheetWidth;
			fenceSheetHeight = headSheetHeight;
			foodSheetX = fenceSheetX + (fenceSheetWidth << 2);
			foodSheetY = fenceSheetY;
			foodSheetWidth = tileWidth;
			foodSheetHeight = tileHeight;
			enemyBodySheetX = spriteX;
			enemyBodySheetY = fenceSheetY + tileHeight;
			enemyBodySheetWidth = tileWidth;
			enemyBodySheetHeight = tileHeight;
			enemyFedBodySheetY = enemyBodySheetY + enemyBodySheetHeight;
			enemyFedBodySheetWidth = enemyBodySheetWidth;
			enemyFedBodySheetHeight = enemyBodySheetHeight;
			enemyTailSheetX = enemyBodySheetX;
			enemyTailSheetY = enemyFedBodySheetY + enemyFedBodySheetHeight;
			enemyTailSheetWidth = enemyBodySheetWidth;
			enemyTailSheetHeight = enemyBodySheetHeight;
			enemyHeadSheetX = enemyBodySheetX + (enemyTailSheetWidth << 2);
			enemyHeadSheetY = enemyTailSheetY;
			enemyHeadSheetWidth = enemyBodySheetWidth;
			enemyHeadSheetHeight = enemyBodySheetHeight;
			cellBaseC = enemyBodySheetX;
			cellSpanF = enemyTailSheetY + (enemyTailSheetHeight << 1);
			cellRowsG = enemyHeadSheetWidth;
			cellRowsH = enemyHeadSheetHeight;
			panelOffsetC = cellBaseC + (fenceSheetWidth << 2);
			panelOffsetD = cellSpanF;
			panelTileC = enemyBodySheetWidth;
			panelTileD = enemyBodySheetHeight;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = foodSheetX + (foodSheetWidth << 2);
			panelBaseY = foodSheetY;
			panelWidth = tileWidth;
			corpseSheetX = spriteX;
			corpseSheetY = cellSpanF + cellRowsH;
			corpseSheetWidth = tileWidth;
			corpseSheetHeight = tileWidth;
			enemyPuffSheetX = spriteX + (corpseSheetWidth * 5);
			enemyPuffSheetY = cellSpanF + cellRowsH;
			enemyPuffSheetWidth = tileWidth;
			enemyPuffSheetHeight = tileWidth;
			menuOffsetA = tailSheetWidth << 2;
			menuOffsetB = tailSheetY;
			menuTileSize = cellSize;
			arrowSheetX = menuHeight;
			arrowSheetY = spriteX;
			arrowSheetWidth = tileWidth;
			arrowSheetHeight = tileHeight;
			break;

		case 18:
			boardRows = 19;
			boardCols = 19;
			cellSize = 12;
			boardPixelWidth = boardCols * cellSize;
			boardPixelHeight = boardRows * cellSize;
			// The inset of 6 applies only when the canvas is taller than 290 pixels.
			boardInsetA = GameCanvas.height > 290 ? 6 : 0;
			boardInsetB = 8;
			centerMinCol = (boardCols / 2) - 2;
			centerMaxCol = (boardCols / 2) + 2;
			demoTopRow = 4;
			demoBottomRow = 10;
			difficultyBottom = 170;
			multiplierBottom = 200;
			arrowsY = 110;
			boardTop = 7;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 12;
			tileHeight = 12;
			fedBodySheetY = spriteY + tileHeight;
			fedBodySheetWidth = tileWidth;
			fedBodySheetHeight = tileHeight;
			marginLeft = spriteX;
			tailSheetY = fedBodySheetY + fedBodySheetHeight;
			tailSheetWidth = tileWidth;
			tailSheetHeight = tileHeight;
			headSheetX = spriteX + (tailSheetWidth << 2);
			headSheetY = tailSheetY;
			headSheetWidth = tileWidth;
			headSheetHeight = tileHeight;
			fenceSheetX = spriteX;
			fenceSheetY = tailSheetY + (tailSheetHeight << 1);
			fenceSheetWidth = headSheetWidth;
			fenceSheetHeight = headSheetHeight;
			foodSheetX = fenceSheetX + (fenceSheetWidth << 2);
			foodSheetY = fenceSheetY;
			foodSheetWidth = tileWidth;
			foodSheetHeight = tileHeight;
			enemyBodySheetX = spriteX;
			enemyBodySheetY = fenceSheetY + tileHeight;
			enemyBodySheetWidth = tileWidth;
			enemyBodySheetHeight = tileHeight;
			enemyFedBodySheetY = enemyBodySheetY + enemyBodySheetHeight;
			enemyFedBodySheetWidth = enemyBodySheetWidth;
			enemyFedBodySheetHeight = enemyBodySheetHeight;
			enemyTailSheetX = enemyBodySheetX;
			enemyTailSheetY = enemyFedBodySheetY + enemyFedBodySheetHeight;
			enemyTailSheetWidth = enemyBodySheetWidth;
			enemyTailSheetHeight = enemyBodySheetHeight;
			enemyHeadSheetX = enemyBodySheetX + (enemyTailSheetWidth << 2);
			enemyHeadSheetY = enemyTailSheetY;
			enemyHeadSheetWidth = enemyBodySheetWidth;
			enemyHeadSheetHeight = enemyBodySheetHeight;
			cellBaseC = enemyBodySheetX;
			cellSpanF = enemyTailSheetY + (enemyTailSheetHeight << 1);
			cellRowsG = enemyHeadSheetWidth;
			cellRowsH = enemyHeadSheetHeight;
			panelOffsetC = cellBaseC + (fenceSheetWidth << 2);
			panelOffsetD = cellSpanF;
			panelTileC = enemyBodySheetWidth;
			panelTileD = enemyBodySheetHeight;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = foodSheetX + (foodSheetWidth << 2);
			panelBaseY = foodSheetY;
			panelWidth = tileWidth;
			corpseSheetX = spriteX;
			corpseSheetY = cellSpanF + cellRowsH;
			corpseSheetWidth = tileWidth;
			corpseSheetHeight = tileWidth;
			enemyPuffSheetX = spriteX + (corpseSheetWidth * 5);
			enemyPuffSheetY = cellSpanF + cellRowsH;
			enemyPuffSheetWidth = tileWidth;
			enemyPuffSheetHeight = tileWidth;
			menuOffsetA = tailSheetWidth << 2;
			menuOffsetB = tailSheetY;
			menuTileSize = cellSize;
			// spriteX is 0, so this equals menuHeight, the value the other branches assign.
			arrowSheetX = spriteX + (tileWidth * 6);
			arrowSheetY = spriteX;
			arrowSheetWidth = tileWidth;
			arrowSheetHeight = tileHeight;
			break;

		case 36:
			boardRows = 19;
			boardCols = 19;
			cellSize = 24;
			boardPixelWidth = boardCols * cellSize;
			boardPixelHeight = boardRows * cellSize;
			boardInsetA = 12;
			boardInsetB = 16;
			centerMinCol = (boardCols / 2) - 2;
			centerMaxCol = (boardCols / 2) + 2;
			demoTopRow = 4;
			demoBottomRow = 10;
			difficultyBottom = 350;
			multiplierBottom = 412;
			arrowsY = 220;
			boardTop = 14;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 24;
			tileHeight = 24;
			fedBodySheetY = spriteY + tileHeight;
			fedBodySheetWidth = tileWidth;
			fedBodySheetHeight = tileHeight;
			marginLeft = spriteX;
			tailSheetY = fedBodySheetY + fedBodySheetHeight;
			tailSheetWidth = tileWidth;
			tailSheetHeight = tileHeight;
			headSheetX = spriteX + (tailSheetWidth << 2);
			headSheetY = tailSheetY;
			headSheetWidth = tileWidth;
			headSheetHeight = tileHeight;
			fenceSheetX = spriteX;
			fenceSheetY = tailSheetY + (tailSheetHeight << 1);
			fenceSheetWidth = headSheetWidth;
			fenceSheetHeight = headSheetHeight;
			foodSheetX = fenceSheetX + (fenceSheetWidth << 2);
			foodSheetY = fenceSheetY;
			foodSheetWidth = tileWidth;
			foodSheetHeight = tileHeight;
			enemyBodySheetX = spriteX;
			enemyBodySheetY = fenceSheetY + tileHeight;
			enemyBodySheetWidth = tileWidth;
			enemyBodySheetHeight = tileHeight;
			enemyFedBodySheetY = enemyBodySheetY + enemyBodySheetHeight;
			enemyFedBodySheetWidth = enemyBodySheetWidth;
			enemyFedBodySheetHeight = enemyBodySheetHeight;
			enemyTailSheetX = enemyBodySheetX;
			enemyTailSheetY = enemyFedBodySheetY + enemyFedBodySheetHeight;
			enemyTailSheetWidth = enemyBodySheetWidth;
			enemyTailSheetHeight = enemyBodySheetHeight;
			enemyHeadSheetX = enemyBodySheetX + (enemyTailSheetWidth << 2);
			enemyHeadSheetY = enemyTailSheetY;
			enemyHeadSheetWidth = enemyBodySheetWidth;
			enemyHeadSheetHeight = enemyBodySheetHeight;
			cellBaseC = enemyBodySheetX;
			cellSpanF = enemyTailSheetY + (enemyTailSheetHeight << 1);
			cellRowsG = enemyHeadSheetWidth;
			cellRowsH = enemyHeadSheetHeight;
			panelOffsetC = cellBaseC + (fenceSheetWidth << 2);
			panelOffsetD = cellSpanF;
			panelTileC = enemyBodySheetWidth;
			panelTileD = enemyBodySheetHeight;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = foodSheetX + (foodSheetWidth << 2);
			panelBaseY = foodSheetY;
			panelWidth = tileWidth;
			corpseSheetX = spriteX;
			corpseSheetY = cellSpanF + cellRowsH;
			corpseSheetWidth = tileWidth;
			corpseSheetHeight = tileWidth;
			enemyPuffSheetX = spriteX + (corpseSheetWidth * 5);
			enemyPuffSheetY = cellSpanF + cellRowsH;
			enemyPuffSheetWidth = tileWidth;
			enemyPuffSheetHeight = tileWidth;
			menuOffsetA = tailSheetWidth << 2;
			menuOffsetB = tailSheetY;
			menuTileSize = cellSize;
			arrowSheetX = spriteX + (tileWidth * 6);
			arrowSheetY = spriteX;
			arrowSheetWidth = tileWidth;
			arrowSheetHeight = tileHeight;
			break;

		case 48:
			boardRows = 19;
			boardCols = 19;
			// Canvases 704 pixels wide or more get 36-pixel cells and a 32-pixel inset; narrower
			// ones get 32-pixel cells and no inset. tileWidth uses the same test, so tiles match
			// cells.
			cellSize = GameCanvas.width >= 704 ? 36 : 32;
			boardPixelWidth = boardCols * cellSize;
			boardPixelHeight = boardRows * cellSize;
			boardInsetA = 0;
			boardInsetB = GameCanvas.width >= 704 ? 32 : 0;
			centerMinCol = (boardCols / 2) - 2;
			centerMaxCol = (boardCols / 2) + 2;
			demoTopRow = 4;
			demoBottomRow = 10;
			multiplierBottom = 544;
			difficultyBottom = 472;
			arrowsY = 300;
			boardTop = 16;
			spriteX = 0;
			spriteY = 0;
			tileWidth = GameCanvas.width >= 704 ? 36 : 32;
			tileHeight = tileWidth;
			fedBodySheetY = spriteY + tileHeight;
			fedBodySheetWidth = tileWidth;
			fedBodySheetHeight = tileHeight;
			marginLeft = spriteX;
			tailSheetY = fedBodySheetY + fedBodySheetHeight;
			tailSheetWidth = tileWidth;
			tailSheetHeight = tileHeight;
			headSheetX = spriteX + (tailSheetWidth << 2);
			headSheetY = tailSheetY;
			headSheetWidth = tileWidth;
			headSheetHeight = tileHeight;
			fenceSheetX = spriteX;
			fenceSheetY = tailSheetY + (tailSheetHeight << 1);
			fenceSheetWidth = headSheetWidth;
			fenceSheetHeight = headSheetHeight;
			foodSheetX = fenceSheetX + (fenceSheetWidth << 2);
			foodSheetY = fenceSheetY;
			foodSheetWidth = tileWidth;
			foodSheetHeight = tileHeight;
			enemyBodySheetX = spriteX;
			enemyBodySheetY = fenceSheetY + tileHeight;
			enemyBodySheetWidth = tileWidth;
			enemyBodySheetHeight = tileHeight;
			enemyFedBodySheetY = enemyBodySheetY + enemyBodySheetHeight;
			enemyFedBodySheetWidth = enemyBodySheetWidth;
			enemyFedBodySheetHeight = enemyBodySheetHeight;
			enemyTailSheetX = enemyBodySheetX;
			enemyTailSheetY = enemyFedBodySheetY + enemyFedBodySheetHeight;
			enemyTailSheetWidth = enemyBodySheetWidth;
			enemyTailSheetHeight = enemyBodySheetHeight;
			enemyHeadSheetX = enemyBodySheetX + (enemyTailSheetWidth << 2);
			enemyHeadSheetY = enemyTailSheetY;
			enemyHeadSheetWidth = enemyBodySheetWidth;
			enemyHeadSheetHeight = enemyBodySheetHeight;
			cellBaseC = enemyBodySheetX;
			cellSpanF = enemyTailSheetY + (enemyTailSheetHeight << 1);
			cellRowsG = enemyHeadSheetWidth;
			cellRowsH = enemyHeadSheetHeight;
			panelOffsetC = cellBaseC + (fenceSheetWidth << 2);
			panelOffsetD = cellSpanF;
			panelTileC = enemyBodySheetWidth;
			panelTileD = enemyBodySheetHeight;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = foodSheetX + (foodSheetWidth << 2);
			panelBaseY = foodSheetY;
			panelWidth = tileWidth;
			corpseSheetX = spriteX;
			corpseSheetY = cellSpanF + cellRowsH;
			corpseSheetWidth = tileWidth;
			corpseSheetHeight = tileWidth;
			enemyPuffSheetX = spriteX + (corpseSheetWidth * 5);
			enemyPuffSheetY = cellSpanF + cellRowsH;
			enemyPuffSheetWidth = tileWidth;
			enemyPuffSheetHeight = tileWidth;
			menuOffsetA = tailSheetWidth << 2;
			menuOffsetB = tailSheetY;
			menuTileSize = cellSize;
			arrowSheetX = menuHeight;
			arrowSheetY = spriteX;
			arrowSheetWidth = tileWidth;
			arrowSheetHeight = tileHeight;
			break;

		// Any gridSize other than 8, 12, 18, 36 or 48 lands here. The 352-pixel width test picks
		// 18- or 16-pixel cells in the same way.
		default:
			boardRows = 19;
			boardCols = 19;
			cellSize = GameCanvas.width >= 352 ? 18 : 16;
			boardPixelWidth = boardCols * cellSize;
			boardPixelHeight = boardRows * cellSize;
			boardInsetA = 0;
			boardInsetB = (GameCanvas.width >= 352) ? 16 : 0;
			centerMinCol = (boardCols / 2) - 2;
			centerMaxCol = (boardCols / 2) + 2;
			demoTopRow = 4;
			demoBottomRow = 10;
			multiplierBottom = 272;
			difficultyBottom = 236;
			arrowsY = 150;
			boardTop = 8;
			spriteX = 0;
			spriteY = 0;
			tileWidth = GameCanvas.width >= 352 ? 18 : 16;
			tileHeight = tileWidth;
			fedBodySheetY = spriteY + tileHeight;
			fedBodySheetWidth = tileWidth;
			fedBodySheetHeight = tileHeight;
			marginLeft = spriteX;
			tailSheetY = fedBodySheetY + fedBodySheetHeight;
			tailSheetWidth = tileWidth;
			tailSheetHeight = tileHeight;
			headSheetX = spriteX + (tailSheetWidth << 2);
			headSheetY = tailSheetY;
			headSheetWidth = tileWidth;
			headSheetHeight = tileHeight;
			fenceSheetX = spriteX;
			fenceSheetY = tailSheetY + (tailSheetHeight << 1);
			fenceSheetWidth = headSheetWidth;
			fenceSheetHeight = headSheetHeight;
			foodSheetX = fenceSheetX + (fenceSheetWidth << 2);
			foodSheetY = fenceSheetY;
			foodSheetWidth = tileWidth;
			foodSheetHeight = tileHeight;
			enemyBodySheetX = spriteX;
			enemyBodySheetY = fenceSheetY + tileHeight;
			enemyBodySheetWidth = tileWidth;
			enemyBodySheetHeight = tileHeight;
			enemyFedBodySheetY = enemyBodySheetY + enemyBodySheetHeight;
			enemyFedBodySheetWidth = enemyBodySheetWidth;
			enemyFedBodySheetHeight = enemyBodySheetHeight;
			enemyTailSheetX = enemyBodySheetX;
			enemyTailSheetY = enemyFedBodySheetY + enemyFedBodySheetHeight;
			enemyTailSheetWidth = enemyBodySheetWidth;
			enemyTailSheetHeight = enemyBodySheetHeight;
			enemyHeadSheetX = enemyBodySheetX + (enemyTailSheetWidth << 2);
			enemyHeadSheetY = enemyTailSheetY;
			enemyHeadSheetWidth = enemyBodySheetWidth;
			enemyHeadSheetHeight = enemyBodySheetHeight;
			cellBaseC = enemyBodySheetX;
			cellSpanF = enemyTailSheetY + (enemyTailSheetHeight << 1);
			cellRowsG = enemyHeadSheetWidth;
			cellRowsH = enemyHeadSheetHeight;
			panelOffsetC = cellBaseC + (fenceSheetWidth << 2);
			panelOffsetD = cellSpanF;
			panelTileC = enemyBodySheetWidth;
			panelTileD = enemyBodySheetHeight;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = foodSheetX + (foodSheetWidth << 2);
			panelBaseY = foodSheetY;
			panelWidth = tileWidth;
			corpseSheetX = spriteX;
			corpseSheetY = cellSpanF + cellRowsH;
			corpseSheetWidth = tileWidth;
			corpseSheetHeight = tileWidth;
			enemyPuffSheetX = spriteX + (corpseSheetWidth * 5);
			enemyPuffSheetY = cellSpanF + cellRowsH;
			enemyPuffSheetWidth = tileWidth;
			enemyPuffSheetHeight = tileWidth;
			menuOffsetA = tailSheetWidth << 2;
			menuOffsetB = tailSheetY;
			menuTileSize = cellSize;
			arrowSheetX = menuHeight;
			arrowSheetY = spriteX;
			arrowSheetWidth = tileWidth;
			arrowSheetHeight = tileHeight;
			break;
		}
		// Depends only on gridSize, so it is set after whichever branch ran; gridSize 12 gives 6.
		halfWidth = gridSize / 2;
	}

	/**
	 * The current font is kept so the exit path in onKeyReleased can restore it after later font
	 * changes.
	 */
	public SnakeGame(GameMidlet context) {
		super(context);
		savedFont = context.getFont();
	}

	/**
	 * Returns true unconditionally; this class does no per-frame work here.
	 */
	public boolean update() {
		return true;
	}

	/**
	 * Acts on key releases only, chosen by state: 512 sets difficulty, 516 answers the
	 * quit-or-restart prompt, 517 waits for the first move and 518 passes keys to the snake. Keys
	 * in any other state are ignored.
	 */
	public void onKeyReleased(int key) {
		int gameAction = ((GameCanvas) context).getGameAction(key);
		switch (this.state) {
		case 512:
			switch (gameAction) {
			case 2:
				difficulty--;
				// Stepping down from 1 wraps to 5, and stepping up from 5 (next branch) wraps to
				// 1, so difficulty stays in 1..5. Example: 1 then action 2 gives 5.
				if (difficulty == 0) {
					difficulty = 5;
				}
				this.setDifficulty(this.difficulty);
				break;
			case 5:
				difficulty++;
				if (difficulty > 5) {
					difficulty = 1;
				}
				this.setDifficulty(this.difficulty);
				break;
			// Confirming drops pending input, removes the prompt and arrows, stops the HUD items
			// blinking and moves to state 513, which this method does not handle further.
			case 8:
				((GameCanvas) this.context).resetInput();
				this.dismissMessage();
				this.startArrows.release();
				difficultySprite.setBlinkRate(1);
				multiplierSprite.setBlinkRate(1);
				this.state = 513;

				// The level is stored as a 4-byte big-endian int in record isnake_dif. toByteArray
				// already holds all four bytes before close, because writeInt goes straight to the
				// byte stream. A failure is only printed, leaving the level applied but not saved.
				try {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream stream = null;
					stream = new DataOutputStream(byteStream);
					stream.writeInt(difficulty);
					byte[] array = byteStream.toByteArray();
					stream.close();
					GameMidlet.saveRecord("isnake_dif", array);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			break;

		case 516:
			// Action 15 or the '*' key (code 42) exits: the font saved by the constructor is
			// restored and state 520 is set before exitGame. Action 17 or '#' (35) restarts
			// through resetGame and startGame instead.
			if (gameAction == 15 || key == 42) {
				confirmMenu.release();
				if (confirmMenu != null) {
					confirmMenu.release();
				}
				this.context.setFont(savedFont);
				this.state = 520;
				this.context.exitGame();
			} else if (gameAction == 17 || key == 35) {
				confirmMenu.release();
				this.resetGame();
				this.repaintOverlay();
				this.startGame();
			}
			break;

		case 517:
			switch (gameAction) {
			// Actions 1, 2 and 5 leave the waiting state. The prompt and arrows are removed,
			// startPlay begins play, and the same action goes to the snake so the first press also
			// steers it.
			case 1:
			case 2:
			case 5:
				this.dismissMessage();
				this.startArrows.release();
				this.startPlay();
				this.snake.handleKey(gameAction);
				return;
			}
			break;

		case 518:
			// During play every release is forwarded; the snake decides what each action means.
			this.snake.handleKey(gameAction);
			break;
		}
	}

	/**
	 * Adds the cell offset to the board sprite's first two bounds values. Example: bounds (10,
	 * 20), cell (3, 2) and cellSize 6 give (28, 32). The result is the shared scratchPoint, so the
	 * next call overwrites it and callers must read or copy it first.
	 */
	final int[] cellToPixel(int x, int y) {
		scratchPoint[0] = boardSprite.getBounds()[0] + x * cellSize;
		scratchPoint[1] = boardSprite.getBounds()[1] + y * cellSize;
		return this.scratchPoint;
	}

	/**
	 * Like cellToPixel but relative to the board itself, and it also returns the shared
	 * scratchPoint.
	 */
	final int[] cellToOffset(int x, int y) {
		scratchPoint[0] = x * cellSize;
		scratchPoint[1] = y * cellSize;
		return this.scratchPoint;
	}

	/**
	 * Renders the text once into an outlined image and wraps it in an overlay group. The group's
	 * bottom sits boardInsetA above this screen's second bounds value, and its x is half the
	 * screen width plus menuLeft. The HUD items stay hidden until dismissMessage.
	 */
	public final void showMessage(String message) {
		BitmapFont smallFont = context.getFont();
		Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
		int padding[] = new int[] { 0, 0, 0, 0 };
		OptionMenu label = new OptionMenu(smallFont, alignment, message,
				padding);
		label.setOutline(GameCanvas.outlineColor);
		Image outlined = GameCanvas.outlineImage(label.render(), GameCanvas.outlineColor);
		this.messageBox = new SpriteGroup();
		this.messageBox.addChild(new Sprite(new Drawable(outlined)));
		this.messageBox.setBottom(this.getBounds()[1] - this.boardInsetA);
		this.messageBox.position[0] = (GameMidlet.screenWidth / 2)
				+ ArcadeScreen.menuLeft;
		this.messageBox.pendingPaints = SpriteGroup.paintsPerChange;
		((GameCanvas) this.context).addOverlay(this.messageBox);
		this.hideItems();
	}

	/**
	 * Returns quietly when nothing is shown. Otherwise it removes the overlay, redraws the HUD and
	 * overlay, brings the items back and clears the field, so a second call does nothing.
	 */
	public final void dismissMessage() {
		if (this.messageBox == null) {
			return;
		}
		this.messageBox.release();
		this.refreshHud();
		this.repaintOverlay();
		this.showItems();
		this.messageBox = null;
	}

	/**
	 * Zeroes every flag, including the occupancy bit, over boardCols by boardRows; grid must be at
	 * least that large.
	 */
	private final void clearBoard() {
		final int grid[][] = this.grid;
		for (int y = 0; y < boardRows; y++) {
			for (int x = 0; x < boardCols; x++) {
				grid[x][y] = 0;
			}
		}
	}

	/**
	 * Moves the sprite to the cell's board-local pixel position and paints it with no extra
	 * offset, so the sprite keeps that new position afterwards.
	 */
	void drawSprite(final Sprite sprite, final int cellX, final int cellY) {
		sprite.setLeft(cellX * cellSize);
		sprite.setTop(cellY * cellSize);
		sprite.paint(0, 0, paintGraphics);
	}

	// paint the whole board
	final void paintBoard() {
		// Clears first so every cell is painted over the cleared background rather than stale
		// pixels.
		clearBoardArea();
		for (int y = 0; y < boardRows; y++) {
			for (int x = 0; x < boardCols; x++) {
				paintCell(x, y);
			}
		}
	}

	/**
	 * Subclasses draw one cell; paintBoard calls it for every cell, row by row.
	 */
	abstract void paintCell(int cellX, int cellY);

	final void clearCell(final int cellX, final int cellY) {
		// Cells off the board are ignored, so callers can pass neighbours of an edge cell.
		if (cellX >= boardCols || cellY >= boardRows || cellX < 0 || cellY < 0) {
			return;
		}
		fillRect(cellX * cellSize, cellY * cellSize, tileWidth, tileHeight);
		// Leaves the clip covering the whole board for whatever paints next.
		this.paintGraphics
				.setClip(0, 0, this.boardPixelWidth, this.boardPixelHeight);
	}

	private final void clearBoardArea() {
		fillRect(0, 0, this.boardPixelWidth, this.boardPixelHeight);
	}

	/**
	 * Subclass fill of a board-local rectangle, used to clear one cell or the whole board.
	 */
	abstract void fillRect(int x, int y, int w, int h);

	public abstract void startPlay();

	/**
	 * Order matters here. The old snake's listener is cleared before release so it sends no
	 * further callbacks. setDifficulty runs only after the new snake exists, because it calls
	 * snake.setSpeed.
	 */
	private void startGame() {
		this.repaintOverlay();
		System.out.println("Press key to start, snake is " + this.snake);

		if (this.snake != null) {
			this.snake.listener = null;
			this.snake.release();
			this.snake = null;
		}

		// After the block above, snake is always null here, so every start builds a new one sized
		// for all 361 cells.
		if (this.snake == null) {
			this.snake = new Snake(this, this.boardCols * this.boardRows,
					this.headSprites, this.fenceSprites, this.tailSprites,
					this.bodySprites, this.fedBodySprites, this.corpseSprite);
			this.addChild(snake);
			setDifficulty(this.difficulty);
			this.snake.multiplayer = true;
		}

		this.dismissMessage();
		this.clearBoard();
		this.clearBoardArea();
		// 517 is the waiting state in which onKeyReleased accepts the first move.
		this.state = 517;

		this.snake.reset();
		this.snake.grow(1);
		this.snake.setHeadVisible(true);
		// On the 19-by-19 board the snake starts at column 9, row 11, two rows below the centre.
		final int startX = boardCols / 2;
		final int startY = boardRows / 2 + 2;

		// mark the start cell as occupied
		this.grid[startX][startY] |= 0x100;
		this.snake.setHead(startX, startY);
		this.snake.setTail(startX, startY);
		// Three moves are made in direction 4 before nextDir becomes -1. The start arrows below
		// are placed from the head position after those moves.
		this.snake.setWrapX(true);
		this.snake.setWrapY(true);
		this.snake.length = 1;
		this.snake.nextDir = 4;
		this.snake.move();
		this.snake.move();
		this.snake.move();
		this.snake.nextDir = -1;
		this.showMessage(this.context.getText("M_SNAKE_MOVETOSTART",
				"move to start"));

		this.startArrows = new SpriteGroup();
		// pos is the shared scratchPoint, shifted in place to the head cell's centre.
		final int pos[] = cellToPixel(this.snake.headX, this.snake.headY);

		pos[0] += cellSize / 2;
		pos[1] += cellSize / 2;

		Sprite arrow;
		// Arrows sit 1.5 cells from the centre. With cellSize 6 and a centre x of 30, the left
		// arrow's left edge is at 21, the right arrow's at 39, and the down arrow's bottom is 9
		// pixels above the centre.
		arrow = new Sprite(pos[0], pos[1], this.startLeftSprite);
		arrow.setLeft(pos[0] - cellSize - cellSize / 2);
		startArrows.addChild(arrow);

		arrow = new Sprite(pos[0], pos[1], this.startRightSprite);
		arrow.setLeft(pos[0] + cellSize + cellSize / 2);
		startArrows.addChild(arrow);

		arrow = new Sprite(pos[0], pos[1], this.startDownSprite);
		arrow.setBottom(pos[1] - cellSize - cellSize / 2);
		startArrows.addChild(arrow);

		// The group blinks until a key in state 517 or 512 releases it.
		startArrows.setBlinkRate(GameMidlet.blinkRate);
		this.addChild(startArrows);
	}

	/**
	 * Levels 1 to 5 set snake speed to 6 - level, set the multiplier to the level and update both
	 * labels. Example: level 3 gives speed 3 and "score x 3". Any other level is stored but
	 * changes nothing else. snake must already be non-null.
	 */
	final void setDifficulty(final int level) {
		this.difficulty = level;
		switch (difficulty) {
		case 1:
			this.snake.setSpeed(5);
			scoreMultiplier = 1;
			difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY0",
					"slowcoach"));
			scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score")
					+ " x " + scoreMultiplier);
			break;
		case 2:
			this.snake.setSpeed(4);
			scoreMultiplier = 2;
			difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY1",
					"sunday driver"));
			scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score")
					+ " x " + (scoreMultiplier));
			break;
		case 3:
			this.snake.setSpeed(3);
			scoreMultiplier = 3;
			difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY2",
					"cruiser"));
			scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score")
					+ " x " + (scoreMultiplier));
			break;
		case 4:
			this.snake.setSpeed(2);
			scoreMultiplier = 4;
			difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY3",
					"boy racer"));
			scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score")
					+ " x " + (scoreMultiplier));
			break;
		case 5:
			this.snake.setSpeed(1);
			scoreMultiplier = 5;
			difficultyLabel.setText(context.getText("M_SNAKE_DIFFICULTY4",
					"mentalist"));
			scoreLabel.setText(context.getText("M_SNAKE_SCORE", "score")
					+ " x " + (scoreMultiplier));
			break;
		}
	}

	/**
	 * Timer event 100 starts a new game; other events are ignored.
	 */
	public void onTimer(final Sprite sprite, final int eventId) {
		switch (eventId) {
		case 100:
			startGame();
			break;
		}
	}

	/**
	 * Only the player's own snake moves the screen to state 519, so an enemy death leaves play
	 * running. Every death adds a six-ring burst centred on the cell, with a radius equal to the
	 * canvas width.
	 */
	void onSnakeDied(final Snake snake, final int x, final int y) {
		new Exception().printStackTrace();
		if (snake == this.snake) this.state = 519;
		int[] pos = cellToPixel(x, y);
		ImageBitmap bitmap = new ImageBitmap();
		bitmap.color = SnakeScreen.burstColor;
		bitmap.shadowColor = SnakeScreen.burstShadowColor;
		bitmap.setRings(6);
		bitmap.radius = GameCanvas.width;
		this.addChild(new Sprite(pos[0] + this.tileWidth / 2, pos[1]
				+ this.tileHeight / 2, new Drawable(bitmap)));
	}

	/**
	 * Uses the static board size, so it is valid only after computeLayout. Example: (19, 0) is
	 * outside, since columns run 0..18.
	 */
	public static boolean inBounds(final int x, final int y) {
		if (x >= 0 && x < boardCols && y >= 0 && y < boardRows) {
			return true;
		}
		return false;
	}

	/*** Snake callbacks ***/
	abstract void onSnakeEat(Snake snake, int x, int y);

	abstract void onSnakeDead(Snake snake);

	/**
	 * Subclass decides whether cell (x, y) is deadly for the given snake.
	 */
	abstract boolean isDeadly(Snake snake, int x, int y);

	abstract Vector getEnemies();

	/**
	 * Runs before startGame when the confirm prompt chooses restart.
	 */
	abstract void resetGame();

	/**
	 * Two-int buffer shared by cellToPixel and cellToOffset and returned by both, so each call
	 * overwrites the last result.
	 */
	private int scratchPoint[] = new int[2];
}
