import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SnakeGame extends ArcadeScreen {

	private BitmapFont display;

	public static int spriteX, spriteY, tileWidth, tileHeight;

	public static int headerOffset, tileWidthCopy, tileHeightCopy, marginLeft,
			bodyOffset, tileWidthB, tileHeightB, gridRowOffset, gridColOffset,
			tileWidthC, tileHeightC, zeroOffset, rightOffset, tileWidthD,
			tileHeightD, cellIndexA, cellIndexB, cellRowsA, cellRowsB,
			cellSpanA, cellSpanB, cellSpanC, cellBaseA, cellSpanD, cellRowsC,
			cellRowsD, cellBaseB, cellSpanE, cellRowsE, cellRowsF, cellBaseC,
			cellSpanF, cellRowsG, cellRowsH, cellBaseD, cellSpanG, scoreTileA,
			scoreTileB, scorePixelsA, cellSpanH, scoreTileC, scoreTileD;

	private static int panelBaseX, panelBaseY, panelWidth;

	public static int menuWidth, scoreBaseX, scoreTileE, scoreTileF,
			panelOffsetA, panelOffsetB, panelTileA, panelTileB, panelOffsetC,
			panelOffsetD, panelTileC, panelTileD;

	private static int menuOffsetA, menuOffsetB, menuTileSize, menuHeight,
			menuBaseY;

	static int boardCols, boardRows, cellSize, boardPixelWidth,
			boardPixelHeight, boardInsetA, boardInsetB, centerMinCol,
			centerMaxCol, minSegments, maxSegments;
	static int tierSizeA, tierSizeB, tierSizeC;

	static int halfWidth;

	static int startLength, startRow, startCol;
	ImageLoader ticker;
	Image boardImage;

	Graphics paintGraphics;
	Drawable headSprite;
	Drawable[] bodySprites;
	Drawable[] turnSprites;
	Drawable[] wallSprites;
	Drawable[] foodSprites;
	Drawable[] fenceSprites;
	Drawable cornerSprite;
	Drawable startLeftSprite;
	Drawable startRightSprite;
	Drawable startDownSprite;
	Sprite cursorMarker;
	SpriteGroup startMenu;
	SpriteGroup pauseMenu;

	SpriteGroup confirmMenu;
	SpriteGroup messageBox;
	Sprite dialogOkItem;
	Sprite dialogCancelItem;
	Sprite dialogHelpItem;

	OptionMenu difficultyLabel;
	OptionMenu scoreLabel;
	int grid[][];
	int difficulty;
	int scoreMultiplier;

	Snake snake;

	public void initConstants() {
		super.initConstants();
		initLayout2();
	}

	public static void initLayout2() {
		switch (gridSize) {

		case 8:
			boardCols = 19;
			boardRows = 19;
			cellSize = 6;
			boardPixelWidth = boardRows * cellSize;
			boardPixelHeight = boardCols * cellSize;
			boardInsetA = 0;
			boardInsetB = 8;
			tierSizeA = 102;
			tierSizeB = 114;
			tierSizeC = 45;
			centerMinCol = (boardRows / 2) - 2;
			centerMaxCol = (boardRows / 2) + 2;
			minSegments = 4;
			maxSegments = 10;
			startLength = 4;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 6;
			tileHeight = 6;
			headerOffset = spriteY + tileHeight;
			tileWidthCopy = tileWidth;
			tileHeightCopy = tileHeight;
			marginLeft = spriteX;
			bodyOffset = headerOffset + tileHeightCopy;
			tileWidthB = tileWidth;
			tileHeightB = tileHeight;
			gridRowOffset = spriteX + (tileWidthB << 2);
			gridColOffset = bodyOffset;
			tileWidthC = tileWidth;
			tileHeightC = tileHeight;
			zeroOffset = spriteX;
			rightOffset = bodyOffset + (tileHeightB << 1);
			tileWidthD = tileWidthC;
			tileHeightD = tileHeightC;
			panelOffsetA = zeroOffset + (tileWidthD << 2);
			panelOffsetB = rightOffset;
			panelTileA = tileWidth;
			panelTileB = tileHeight;
			cellIndexA = spriteX;
			cellIndexB = rightOffset + tileHeight;
			cellRowsA = tileWidth;
			cellRowsB = tileHeight;
			cellSpanA = cellIndexB + cellRowsB;
			cellSpanB = cellRowsA;
			cellSpanC = cellRowsB;
			cellBaseA = cellIndexA;
			cellSpanD = cellSpanA + cellSpanC;
			cellRowsC = cellRowsA;
			cellRowsD = cellRowsB;
			cellBaseB = cellIndexA + (cellRowsC << 2);
			cellSpanE = cellSpanD;
			cellRowsE = cellRowsA;
			cellRowsF = cellRowsB;
			cellBaseC = cellIndexA;
			cellSpanF = cellSpanD + (cellRowsD << 1);
			cellRowsG = cellRowsE;
			cellRowsH = cellRowsF;
			panelOffsetC = cellBaseC + (tileWidthD << 2);
			panelOffsetD = cellSpanF;
			panelTileC = cellRowsA;
			panelTileD = cellRowsB;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = panelOffsetA + (panelTileA << 2);
			panelBaseY = panelOffsetB;
			panelWidth = tileWidth;
			cellBaseD = spriteX;
			cellSpanG = cellSpanF + cellRowsH;
			scoreTileA = tileWidth;
			scoreTileB = tileWidth;
			scorePixelsA = spriteX + (scoreTileA * 5);
			cellSpanH = cellSpanF + cellRowsH;
			scoreTileC = tileWidth;
			scoreTileD = tileWidth;
			menuOffsetA = tileWidthB << 2;
			menuOffsetB = bodyOffset;
			menuTileSize = cellSize;
			menuWidth = menuHeight;
			scoreBaseX = spriteX;
			scoreTileE = tileWidth;
			scoreTileF = tileHeight;
			break;

		case 12:
			boardCols = 19;
			boardRows = 19;
			cellSize = 9;
			boardPixelWidth = boardRows * cellSize;
			boardPixelHeight = boardCols * cellSize;
			boardInsetA = 0;
			boardInsetB = 12;
			tierSizeA = 141;
			tierSizeB = 160;
			tierSizeC = 70;
			centerMinCol = (boardRows / 2) - 2;
			centerMaxCol = (boardRows / 2) + 2;
			minSegments = 4;
			maxSegments = 10;
			startLength = 5;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 9;
			tileHeight = 9;
			headerOffset = spriteY + tileHeight;
			tileWidthCopy = tileWidth;
			tileHeightCopy = tileHeight;
			marginLeft = spriteX;
			bodyOffset = headerOffset + tileHeightCopy;
			tileWidthB = tileWidth;
			tileHeightB = tileHeight;
			gridRowOffset = spriteX + (tileWidthB << 2);
			gridColOffset = bodyOffset;
			tileWidthC = tileWidth;
			tileHeightC = tileHeight;
			zeroOffset = spriteX;
			rightOffset = bodyOffset + (tileHeightB << 1);
			tileWidthD = tileWidthC;
			tileHeightD = tileHeightC;
			panelOffsetA = zeroOffset + (tileWidthD << 2);
			panelOffsetB = rightOffset;
			panelTileA = tileWidth;
			panelTileB = tileHeight;
			cellIndexA = spriteX;
			cellIndexB = rightOffset + tileHeight;
			cellRowsA = tileWidth;
			cellRowsB = tileHeight;
			cellSpanA = cellIndexB + cellRowsB;
			cellSpanB = cellRowsA;
			cellSpanC = cellRowsB;
			cellBaseA = cellIndexA;
			cellSpanD = cellSpanA + cellSpanC;
			cellRowsC = cellRowsA;
			cellRowsD = cellRowsB;
			cellBaseB = cellIndexA + (cellRowsC << 2);
			cellSpanE = cellSpanD;
			cellRowsE = cellRowsA;
			cellRowsF = cellRowsB;
			cellBaseC = cellIndexA;
			cellSpanF = cellSpanD + (cellRowsD << 1);
			cellRowsG = cellRowsE;
			cellRowsH = cellRowsF;
			panelOffsetC = cellBaseC + (tileWidthD << 2);
			panelOffsetD = cellSpanF;
			panelTileC = cellRowsA;
			panelTileD = cellRowsB;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = panelOffsetA + (panelTileA << 2);
			panelBaseY = panelOffsetB;
			panelWidth = tileWidth;
			cellBaseD = spriteX;
			cellSpanG = cellSpanF + cellRowsH;
			scoreTileA = tileWidth;
			scoreTileB = tileWidth;
			scorePixelsA = spriteX + (scoreTileA * 5);
			cellSpanH = cellSpanF + cellRowsH;
			scoreTileC = tileWidth;
			scoreTileD = tileWidth;
			menuOffsetA = tileWidthB << 2;
			menuOffsetB = bodyOffset;
			menuTileSize = cellSize;
			menuWidth = menuHeight;
			scoreBaseX = spriteX;
			scoreTileE = tileWidth;
			scoreTileF = tileHeight;
			break;

		case 18:
			boardCols = 19;
			boardRows = 19;
			cellSize = 12;
			boardPixelWidth = boardRows * cellSize;
			boardPixelHeight = boardCols * cellSize;
			boardInsetA = GameCanvas.height > 290 ? 6 : 0;
			boardInsetB = 8;
			centerMinCol = (boardRows / 2) - 2;
			centerMaxCol = (boardRows / 2) + 2;
			minSegments = 4;
			maxSegments = 10;
			tierSizeA = 170;
			tierSizeB = 200;
			tierSizeC = 110;
			startLength = 7;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 12;
			tileHeight = 12;
			headerOffset = spriteY + tileHeight;
			tileWidthCopy = tileWidth;
			tileHeightCopy = tileHeight;
			marginLeft = spriteX;
			bodyOffset = headerOffset + tileHeightCopy;
			tileWidthB = tileWidth;
			tileHeightB = tileHeight;
			gridRowOffset = spriteX + (tileWidthB << 2);
			gridColOffset = bodyOffset;
			tileWidthC = tileWidth;
			tileHeightC = tileHeight;
			zeroOffset = spriteX;
			rightOffset = bodyOffset + (tileHeightB << 1);
			tileWidthD = tileWidthC;
			tileHeightD = tileHeightC;
			panelOffsetA = zeroOffset + (tileWidthD << 2);
			panelOffsetB = rightOffset;
			panelTileA = tileWidth;
			panelTileB = tileHeight;
			cellIndexA = spriteX;
			cellIndexB = rightOffset + tileHeight;
			cellRowsA = tileWidth;
			cellRowsB = tileHeight;
			cellSpanA = cellIndexB + cellRowsB;
			cellSpanB = cellRowsA;
			cellSpanC = cellRowsB;
			cellBaseA = cellIndexA;
			cellSpanD = cellSpanA + cellSpanC;
			cellRowsC = cellRowsA;
			cellRowsD = cellRowsB;
			cellBaseB = cellIndexA + (cellRowsC << 2);
			cellSpanE = cellSpanD;
			cellRowsE = cellRowsA;
			cellRowsF = cellRowsB;
			cellBaseC = cellIndexA;
			cellSpanF = cellSpanD + (cellRowsD << 1);
			cellRowsG = cellRowsE;
			cellRowsH = cellRowsF;
			panelOffsetC = cellBaseC + (tileWidthD << 2);
			panelOffsetD = cellSpanF;
			panelTileC = cellRowsA;
			panelTileD = cellRowsB;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = panelOffsetA + (panelTileA << 2);
			panelBaseY = panelOffsetB;
			panelWidth = tileWidth;
			cellBaseD = spriteX;
			cellSpanG = cellSpanF + cellRowsH;
			scoreTileA = tileWidth;
			scoreTileB = tileWidth;
			scorePixelsA = spriteX + (scoreTileA * 5);
			cellSpanH = cellSpanF + cellRowsH;
			scoreTileC = tileWidth;
			scoreTileD = tileWidth;
			menuOffsetA = tileWidthB << 2;
			menuOffsetB = bodyOffset;
			menuTileSize = cellSize;
			menuWidth = spriteX + (tileWidth * 6);
			scoreBaseX = spriteX;
			scoreTileE = tileWidth;
			scoreTileF = tileHeight;
			break;

		case 36:
			boardCols = 19;
			boardRows = 19;
			cellSize = 24;
			boardPixelWidth = boardRows * cellSize;
			boardPixelHeight = boardCols * cellSize;
			boardInsetA = 12;
			boardInsetB = 16;
			centerMinCol = (boardRows / 2) - 2;
			centerMaxCol = (boardRows / 2) + 2;
			minSegments = 4;
			maxSegments = 10;
			tierSizeA = 350;
			tierSizeB = 412;
			tierSizeC = 220;
			startLength = 14;
			spriteX = 0;
			spriteY = 0;
			tileWidth = 24;
			tileHeight = 24;
			headerOffset = spriteY + tileHeight;
			tileWidthCopy = tileWidth;
			tileHeightCopy = tileHeight;
			marginLeft = spriteX;
			bodyOffset = headerOffset + tileHeightCopy;
			tileWidthB = tileWidth;
			tileHeightB = tileHeight;
			gridRowOffset = spriteX + (tileWidthB << 2);
			gridColOffset = bodyOffset;
			tileWidthC = tileWidth;
			tileHeightC = tileHeight;
			zeroOffset = spriteX;
			rightOffset = bodyOffset + (tileHeightB << 1);
			tileWidthD = tileWidthC;
			tileHeightD = tileHeightC;
			panelOffsetA = zeroOffset + (tileWidthD << 2);
			panelOffsetB = rightOffset;
			panelTileA = tileWidth;
			panelTileB = tileHeight;
			cellIndexA = spriteX;
			cellIndexB = rightOffset + tileHeight;
			cellRowsA = tileWidth;
			cellRowsB = tileHeight;
			cellSpanA = cellIndexB + cellRowsB;
			cellSpanB = cellRowsA;
			cellSpanC = cellRowsB;
			cellBaseA = cellIndexA;
			cellSpanD = cellSpanA + cellSpanC;
			cellRowsC = cellRowsA;
			cellRowsD = cellRowsB;
			cellBaseB = cellIndexA + (cellRowsC << 2);
			cellSpanE = cellSpanD;
			cellRowsE = cellRowsA;
			cellRowsF = cellRowsB;
			cellBaseC = cellIndexA;
			cellSpanF = cellSpanD + (cellRowsD << 1);
			cellRowsG = cellRowsE;
			cellRowsH = cellRowsF;
			panelOffsetC = cellBaseC + (tileWidthD << 2);
			panelOffsetD = cellSpanF;
			panelTileC = cellRowsA;
			panelTileD = cellRowsB;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = panelOffsetA + (panelTileA << 2);
			panelBaseY = panelOffsetB;
			panelWidth = tileWidth;
			cellBaseD = spriteX;
			cellSpanG = cellSpanF + cellRowsH;
			scoreTileA = tileWidth;
			scoreTileB = tileWidth;
			scorePixelsA = spriteX + (scoreTileA * 5);
			cellSpanH = cellSpanF + cellRowsH;
			scoreTileC = tileWidth;
			scoreTileD = tileWidth;
			menuOffsetA = tileWidthB << 2;
			menuOffsetB = bodyOffset;
			menuTileSize = cellSize;
			menuWidth = spriteX + (tileWidth * 6);
			scoreBaseX = spriteX;
			scoreTileE = tileWidth;
			scoreTileF = tileHeight;
			break;

		case 48:
			boardCols = 19;
			boardRows = 19;
			cellSize = GameCanvas.width >= 704 ? 36 : 32;
			boardPixelWidth = boardRows * cellSize;
			boardPixelHeight = boardCols * cellSize;
			boardInsetA = 0;
			boardInsetB = GameCanvas.width >= 704 ? 32 : 0;
			centerMinCol = (boardRows / 2) - 2;
			centerMaxCol = (boardRows / 2) + 2;
			minSegments = 4;
			maxSegments = 10;
			tierSizeB = 544;
			tierSizeA = 472;
			tierSizeC = 300;
			startLength = 16;
			spriteX = 0;
			spriteY = 0;
			tileWidth = GameCanvas.width >= 704 ? 36 : 32;
			tileHeight = tileWidth;
			headerOffset = spriteY + tileHeight;
			tileWidthCopy = tileWidth;
			tileHeightCopy = tileHeight;
			marginLeft = spriteX;
			bodyOffset = headerOffset + tileHeightCopy;
			tileWidthB = tileWidth;
			tileHeightB = tileHeight;
			gridRowOffset = spriteX + (tileWidthB << 2);
			gridColOffset = bodyOffset;
			tileWidthC = tileWidth;
			tileHeightC = tileHeight;
			zeroOffset = spriteX;
			rightOffset = bodyOffset + (tileHeightB << 1);
			tileWidthD = tileWidthC;
			tileHeightD = tileHeightC;
			panelOffsetA = zeroOffset + (tileWidthD << 2);
			panelOffsetB = rightOffset;
			panelTileA = tileWidth;
			panelTileB = tileHeight;
			cellIndexA = spriteX;
			cellIndexB = rightOffset + tileHeight;
			cellRowsA = tileWidth;
			cellRowsB = tileHeight;
			cellSpanA = cellIndexB + cellRowsB;
			cellSpanB = cellRowsA;
			cellSpanC = cellRowsB;
			cellBaseA = cellIndexA;
			cellSpanD = cellSpanA + cellSpanC;
			cellRowsC = cellRowsA;
			cellRowsD = cellRowsB;
			cellBaseB = cellIndexA + (cellRowsC << 2);
			cellSpanE = cellSpanD;
			cellRowsE = cellRowsA;
			cellRowsF = cellRowsB;
			cellBaseC = cellIndexA;
			cellSpanF = cellSpanD + (cellRowsD << 1);
			cellRowsG = cellRowsE;
			cellRowsH = cellRowsF;
			panelOffsetC = cellBaseC + (tileWidthD << 2);
			panelOffsetD = cellSpanF;
			panelTileC = cellRowsA;
			panelTileD = cellRowsB;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = panelOffsetA + (panelTileA << 2);
			panelBaseY = panelOffsetB;
			panelWidth = tileWidth;
			cellBaseD = spriteX;
			cellSpanG = cellSpanF + cellRowsH;
			scoreTileA = tileWidth;
			scoreTileB = tileWidth;
			scorePixelsA = spriteX + (scoreTileA * 5);
			cellSpanH = cellSpanF + cellRowsH;
			scoreTileC = tileWidth;
			scoreTileD = tileWidth;
			menuOffsetA = tileWidthB << 2;
			menuOffsetB = bodyOffset;
			menuTileSize = cellSize;
			menuWidth = menuHeight;
			scoreBaseX = spriteX;
			scoreTileE = tileWidth;
			scoreTileF = tileHeight;
			break;

		default:
			boardCols = 19;
			boardRows = 19;
			cellSize = GameCanvas.width >= 352 ? 18 : 16;
			boardPixelWidth = boardRows * cellSize;
			boardPixelHeight = boardCols * cellSize;
			boardInsetA = 0;
			boardInsetB = (GameCanvas.width >= 352) ? 16 : 0;
			centerMinCol = (boardRows / 2) - 2;
			centerMaxCol = (boardRows / 2) + 2;
			minSegments = 4;
			maxSegments = 10;
			tierSizeB = 272;
			tierSizeA = 236;
			tierSizeC = 150;
			startLength = 8;
			spriteX = 0;
			spriteY = 0;
			tileWidth = GameCanvas.width >= 352 ? 18 : 16;
			tileHeight = tileWidth;
			headerOffset = spriteY + tileHeight;
			tileWidthCopy = tileWidth;
			tileHeightCopy = tileHeight;
			marginLeft = spriteX;
			bodyOffset = headerOffset + tileHeightCopy;
			tileWidthB = tileWidth;
			tileHeightB = tileHeight;
			gridRowOffset = spriteX + (tileWidthB << 2);
			gridColOffset = bodyOffset;
			tileWidthC = tileWidth;
			tileHeightC = tileHeight;
			zeroOffset = spriteX;
			rightOffset = bodyOffset + (tileHeightB << 1);
			tileWidthD = tileWidthC;
			tileHeightD = tileHeightC;
			panelOffsetA = zeroOffset + (tileWidthD << 2);
			panelOffsetB = rightOffset;
			panelTileA = tileWidth;
			panelTileB = tileHeight;
			cellIndexA = spriteX;
			cellIndexB = rightOffset + tileHeight;
			cellRowsA = tileWidth;
			cellRowsB = tileHeight;
			cellSpanA = cellIndexB + cellRowsB;
			cellSpanB = cellRowsA;
			cellSpanC = cellRowsB;
			cellBaseA = cellIndexA;
			cellSpanD = cellSpanA + cellSpanC;
			cellRowsC = cellRowsA;
			cellRowsD = cellRowsB;
			cellBaseB = cellIndexA + (cellRowsC << 2);
			cellSpanE = cellSpanD;
			cellRowsE = cellRowsA;
			cellRowsF = cellRowsB;
			cellBaseC = cellIndexA;
			cellSpanF = cellSpanD + (cellRowsD << 1);
			cellRowsG = cellRowsE;
			cellRowsH = cellRowsF;
			panelOffsetC = cellBaseC + (tileWidthD << 2);
			panelOffsetD = cellSpanF;
			panelTileC = cellRowsA;
			panelTileD = cellRowsB;
			menuHeight = tileWidth * 6;
			menuBaseY = spriteY;
			panelBaseX = panelOffsetA + (panelTileA << 2);
			panelBaseY = panelOffsetB;
			panelWidth = tileWidth;
			cellBaseD = spriteX;
			cellSpanG = cellSpanF + cellRowsH;
			scoreTileA = tileWidth;
			scoreTileB = tileWidth;
			scorePixelsA = spriteX + (scoreTileA * 5);
			cellSpanH = cellSpanF + cellRowsH;
			scoreTileC = tileWidth;
			scoreTileD = tileWidth;
			menuOffsetA = tileWidthB << 2;
			menuOffsetB = bodyOffset;
			menuTileSize = cellSize;
			menuWidth = menuHeight;
			scoreBaseX = spriteX;
			scoreTileE = tileWidth;
			scoreTileF = tileHeight;
			break;
		}
		halfWidth = gridSize / 2;
	}

	public SnakeGame(GameMidlet context) {
		super(context);
		display = context.getFont();
	}

	public boolean update() {
		return true;
	}

	public void onKeyReleased(int key) {
		int gameAction = ((GameCanvas) context).getGameAction(key);
		switch (this.state) {
		case 512:
			switch (gameAction) {
			case 2:
				difficulty--;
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
			case 8:
				((GameCanvas) this.context).resetInput();
				this.dismissMessage();
				this.startMenu.release();
				dialogOkItem.setBlinkRate(1);
				dialogCancelItem.setBlinkRate(1);
				this.state = 513;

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
			if (gameAction == 15 || key == 42) {
				confirmMenu.release();
				if (confirmMenu != null) {
					confirmMenu.release();
				}
				this.context.setFont(display);
				this.state = 520;
				this.context.exitGame();
			} else if (gameAction == 17 || key == 35) {
				confirmMenu.release();
				this.dismissPopup();
				this.repaintOverlay();
				this.startGame();
			}
			break;

		case 517:
			switch (gameAction) {
			case 1:
			case 2:
			case 5:
				this.dismissMessage();
				this.startMenu.release();
				this.step();
				this.snake.handleKey(gameAction);
				return;
			}
			break;

		case 518:
			this.snake.handleKey(gameAction);
			break;
		}
	}

	final int[] cellToPixel(int x, int y) {
		scratchPoint[0] = cursorMarker.getBounds()[0] + x * cellSize;
		scratchPoint[1] = cursorMarker.getBounds()[1] + y * cellSize;
		return this.scratchPoint;
	}

	final int[] cellToOffset(int x, int y) {
		scratchPoint[0] = x * cellSize;
		scratchPoint[1] = y * cellSize;
		return this.scratchPoint;
	}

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

	private final void clearBoard() {
		final int grid[][] = this.grid;
		for (int y = 0; y < boardCols; y++) {
			for (int x = 0; x < boardRows; x++) {
				grid[x][y] = 0;
			}
		}
	}

	void drawSprite(final Sprite sprite, final int cellX, final int cellY) {
		sprite.setLeft(cellX * cellSize);
		sprite.setTop(cellY * cellSize);
		sprite.paint(0, 0, paintGraphics);
	}

	// paint the whole board
	final void paintBoard() {
		clearBoardArea();
		for (int y = 0; y < boardCols; y++) {
			for (int x = 0; x < boardRows; x++) {
				paintCell(x, y);
			}
		}
	}

	abstract void paintCell(int cellX, int cellY);

	final void paintCellAt(final int cellX, final int cellY) {
		if (cellX >= boardRows || cellY >= boardCols || cellX < 0 || cellY < 0) {
			return;
		}
		fillRect(cellX * cellSize, cellY * cellSize, tileWidth, tileHeight);
		this.paintGraphics
				.setClip(0, 0, this.boardPixelWidth, this.boardPixelHeight);
	}

	private final void clearBoardArea() {
		fillRect(0, 0, this.boardPixelWidth, this.boardPixelHeight);
	}

	abstract void fillRect(int x, int y, int w, int h);

	public abstract void step();

	private void startGame() {
		this.repaintOverlay();
		System.out.println("Press key to start, snake is " + this.snake);

		if (this.snake != null) {
			this.snake.listener = null;
			this.snake.release();
			this.snake = null;
		}

		if (this.snake == null) {
			this.snake = new Snake(this, this.boardRows * this.boardCols,
					this.foodSprites, this.fenceSprites, this.wallSprites,
					this.bodySprites, this.turnSprites, this.cornerSprite);
			this.addChild(snake);
			setDifficulty(this.difficulty);
			this.snake.multiplayer = true;
		}

		this.dismissMessage();
		this.clearBoard();
		this.clearBoardArea();
		this.state = 517;

		this.snake.reset();
		this.snake.grow(1);
		this.snake.setHeadVisible(true);
		final int startX = boardRows / 2;
		final int startY = boardCols / 2 + 2;

		// mark the start cell as occupied
		this.grid[startX][startY] |= 0x100;
		this.snake.setHead(startX, startY);
		this.snake.setTail(startX, startY);
		this.snake.setWrapX(true);
		this.snake.setWrapY(true);
		this.snake.moveCount = 1;
		this.snake.nextDir = 4;
		this.snake.move();
		this.snake.move();
		this.snake.move();
		this.snake.nextDir = -1;
		this.showMessage(this.context.getText("M_SNAKE_MOVETOSTART",
				"move to start"));

		this.startMenu = new SpriteGroup();
		final int pos[] = cellToPixel(this.snake.headX, this.snake.headY);

		pos[0] += cellSize / 2;
		pos[1] += cellSize / 2;

		Sprite arrow;
		arrow = new Sprite(pos[0], pos[1], this.startLeftSprite);
		arrow.setLeft(pos[0] - cellSize - cellSize / 2);
		startMenu.addChild(arrow);

		arrow = new Sprite(pos[0], pos[1], this.startRightSprite);
		arrow.setLeft(pos[0] + cellSize + cellSize / 2);
		startMenu.addChild(arrow);

		arrow = new Sprite(pos[0], pos[1], this.startDownSprite);
		arrow.setBottom(pos[1] - cellSize - cellSize / 2);
		startMenu.addChild(arrow);

		startMenu.setBlinkRate(GameMidlet.blinkRate);
		this.addChild(startMenu);
	}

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

	public void onTimer(final Sprite sprite, final int eventId) {
		switch (eventId) {
		case 100:
			startGame();
			break;
		}
	}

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

	public static boolean inBounds(final int x, final int y) {
		if (x >= 0 && x < boardRows && y >= 0 && y < boardCols) {
			return true;
		}
		return false;
	}

	/*** Snake callbacks ***/
	abstract void onSnakeMove(Snake snake, int x, int y);

	abstract void onSnakeTurn(Snake snake);

	abstract boolean canMoveTo(Snake snake, int x, int y);

	abstract Vector createEntities();

	abstract void dismissPopup();

	private int scratchPoint[] = new int[2];
}
