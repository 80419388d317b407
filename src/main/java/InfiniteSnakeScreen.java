/*
 * Runs a wrap-round snake game on top of SnakeGame. newGame loads the fonts and the sprite sheet,
 * builds the board image, the menus and a demo snake, and sets state 512. startPlay moves to state
 * 518 and lays the food, and update then steps the player, spawns and steps enemies, and redraws
 * the food cells each frame. The grid holds flag bits per cell that placement, collision
 * (isDeadly) and painting all read. The snakes call back through onSnakeEat, onSnakeDied and
 * onSnakeDead, which drive the score, the bombs, the obstructions and the end of the game.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * InfiniteSnake (game 3). The player's snake wraps round the board, eats food and grows. Enemy snakes come in at
 * the top, chase the food and leave at the bottom; a head-on hit or a crash kills them. Every fifth food eaten
 * leaves a bomb, every tenth an obstruction of 3 x 3 cells; the player dies on a body, a bomb or an obstruction.
 */
public final class InfiniteSnakeScreen extends SnakeGame {

	/** The bomb on the sprite sheet. */
	public static int bombSheetX, bombSheetY, bombSheetWidth, bombSheetHeight;

	/** The obstruction on the sprite sheet: 3 x 3 tiles of this size. */
	public static int obstructionSheetX, obstructionSheetY, obstructionTileWidth, obstructionTileHeight;

	/** Food on the board at a time, enemies at a time, frames between enemies. */
	private static final int FOOD = 3, ENEMIES = 2, ENEMY_DELAY = 120;

	/**
	 * addScore multiplies these by scoreMultiplier, so food at multiplier 3 adds 30 points.
	 */
	private static final int FOOD_POINTS = 10, ENEMY_POINTS = 50;

	/**
	 * The RGB colour that fillRect paints the board background with.
	 */
	private static final int[] boardColor = { 21, 26, 19 };

	/**
	 * Holds the {col, row} pairs of food, in step with the 0x200 bit in grid. placeFood adds to
	 * it, onSnakeEat removes from it, and update repaints each cell every frame so the animation
	 * shows.
	 */
	Vector foodCells = new Vector();

	/**
	 * update steps these enemies and drops those whose step returns false; removeEnemy drops a
	 * dead one.
	 */
	Vector enemies = new Vector();

	/** The top left cells of the obstructions. */
	private final Vector obstructions = new Vector();

	/**
	 * menuFont is the context font as newGame found it; it is put back on exit, on destroy and
	 * while the in-game menu shows.
	 */
	private BitmapFont menuFont, gameFont;

	private Drawable foodDrawable, bombDrawable, obstructionDrawable, enemyPuff;

	/**
	 * frames() fills these: four tiles for heads and tails, and six for bodies.
	 */
	private Drawable[] enemyHeads, enemyTails, enemyBody, enemyFedBody;

	/**
	 * One sprite stamps food, bombs and obstructions into the board image; paintCell sets its
	 * drawable before each draw.
	 */
	private Sprite stamp;

	/**
	 * eaten counts only the player's food and decides when bombs and obstructions appear.
	 * enemyTimer counts frames down to the next enemy.
	 */
	private int score, eaten, enemyTimer;

	public InfiniteSnakeScreen(final GameMidlet context) {
		super(context);
	}

	/**
	 * The parent layout must run first, because computeLayout reads tileWidth and tileHeight.
	 */
	public void initConstants() {
		super.initConstants();
		computeLayout();
	}

	/**
	 * Sheet positions are in tiles. With 8-pixel tiles the bomb is read at (80, 72) as 8 x 8, and
	 * loadDrawables reads the obstruction at (64, 8) as 24 x 24.
	 */
	public static void computeLayout() {
		SnakeGame.computeLayout();
		bombSheetX = tileWidth * 10;
		bombSheetY = tileHeight * 9;
		bombSheetWidth = tileWidth;
		bombSheetHeight = tileHeight;
		obstructionSheetX = tileWidth * 8;
		obstructionSheetY = tileHeight;
		obstructionTileWidth = tileWidth;
		obstructionTileHeight = tileHeight;
	}

	public void loadSounds() {
	}

	public void start() {
		newGame();
	}

	/** A new game: the difficulty menu with its demo snake. */
	public void newGame() {
		// Kept before gameFont replaces it, so it can be restored later.
		menuFont = context.getFont();
		((GameCanvas) context).setClearColor(null);
		// A font or sheet that fails to load is only printed, and setup carries on.
		try {
			gameFont = new BitmapFont("/fnt_bsnake_" + gridSize + "px.gfnt");
			PaddedNumberLabel.setFont(gameFont);
			context.setFont(gameFont);
			sheet = new ImageLoader("infinitesnake.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		addValueItem(context.getText("G_SCORE", "score"), 7);
		// Cells are painted into this image through paintGraphics, and boardSprite shows it.
		boardImage = GameCanvas.createImage(boardPixelWidth, boardPixelHeight, 0);
		paintGraphics = boardImage.getGraphics();
		// Indexed [col][row]; each int is a set of flag bits, and zero means free.
		grid = new int[boardCols][boardRows];
		// Must come after the sheet is loaded, because every drawable is cut from it.
		loadDrawables();
		boardSprite = new Sprite(new Drawable(boardImage, 0, 0, boardPixelWidth, boardPixelHeight, 1));
		boardSprite.position[0] = GameMidlet.screenWidth / 2;
		boardSprite.setTop(boardTop);
		insertChild(boardSprite, 10);
		stamp = new Sprite(foodDrawable);

		final Alignment alignment = new Alignment(-1, 3, 26, GameCanvas.width);
		difficultyLabel = new OptionMenu(context.getFont(), alignment, context.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);
		difficultySprite = new Sprite(new Drawable(difficultyLabel));
		difficultySprite.position[0] = GameMidlet.screenWidth / 2;
		difficultySprite.setBottom(difficultyBottom);
		addChild(difficultySprite);
		scoreLabel = new OptionMenu(context.getFont(), alignment, context.getText("M_SNAKE_SCORE", "score") + " x 0", null);
		multiplierSprite = new Sprite(new Drawable(scoreLabel));
		multiplierSprite.position[0] = GameMidlet.screenWidth / 2;
		multiplierSprite.setBottom(multiplierBottom);
		addChild(multiplierSprite);

		// The left arrow ends one cell before centerMinCol and the right one starts two cells
		// after centerMaxCol; both blink.
		startArrows = new SpriteGroup();
		final Sprite left = new Sprite(startLeftSprite);
		left.setRight(cellToPixel(centerMinCol, demoTopRow)[0] - cellSize);
		left.position[1] = arrowsY;
		startArrows.addChild(left);
		final Sprite right = new Sprite(startRightSprite);
		right.setLeft(cellToPixel(centerMaxCol, demoTopRow)[0] + (cellSize << 1));
		right.position[1] = arrowsY;
		startArrows.addChild(right);
		startArrows.setBlinkRate(GameMidlet.blinkRate);
		addChild(startArrows);
		showMessage(context.getText("M_SNAKE_CHOOSE_SNAKE", "choose your snake..."));

		// The capacity boardCols * boardRows is every cell on the board.
		snake = new Snake(this, boardCols * boardRows, headSprites, fenceSprites, tailSprites, bodySprites, fedBodySprites,
				corpseSprite);
		addChild(snake);
		snake.reset();
		snake.setHead(centerMinCol, demoTopRow);
		snake.setTail(centerMinCol, demoTopRow);
		snake.setHeadVisible(true);
		snake.nextDir = 2;
		snake.grow(4);
		// A nonzero grid value marks the cell taken, so freeCell and spawnEnemy avoid it.
		grid[centerMinCol][demoTopRow] |= 0x110;
		try {
			// Any failure, such as a missing or short record, falls back to difficulty 3.
			final DataInputStream in = GameMidlet.openRecord("isnake_dif");
			difficulty = in.readInt();
			in.close();
		} catch (Exception e) {
			difficulty = 3;
		}
		setDifficulty(difficulty);
		paintBoard();
		// update steps the snake in state 512, so the demo snake moves under the menu.
		state = 512;
	}

	/** No game is saved: continuing starts a new one. */
	public void continueGame() {
		newGame();
	}

	private void loadDrawables() {
		headSprites = frames(headSheetX, headSheetY, headSheetWidth, headSheetHeight, 4, 2);
		fenceSprites = frames(fenceSheetX, fenceSheetY, fenceSheetWidth, fenceSheetHeight, 4, 1);
		tailSprites = frames(marginLeft, tailSheetY, tailSheetWidth, tailSheetHeight, 4, 2);
		bodySprites = frames(spriteX, spriteY, tileWidth, tileHeight, 6, 1);
		fedBodySprites = frames(marginLeft, fedBodySheetY, fedBodySheetWidth, fedBodySheetHeight, 6, 1);
		corpseSprite = new Drawable(sheet, corpseSheetX, corpseSheetY, corpseSheetWidth, corpseSheetHeight, 5);
		enemyHeads = frames(enemyHeadSheetX, enemyHeadSheetY, enemyHeadSheetWidth, enemyHeadSheetHeight, 4, 2);
		enemyTails = frames(enemyTailSheetX, enemyTailSheetY, enemyTailSheetWidth, enemyTailSheetHeight, 4, 2);
		enemyBody = frames(enemyBodySheetX, enemyBodySheetY, enemyBodySheetWidth, enemyBodySheetHeight, 6, 1);
		enemyFedBody = frames(enemyBodySheetX, enemyFedBodySheetY, enemyFedBodySheetWidth, enemyFedBodySheetHeight, 6, 1);
		enemyPuff = new Drawable(sheet, enemyPuffSheetX, enemyPuffSheetY, enemyPuffSheetWidth, enemyPuffSheetHeight, 5);
		foodDrawable = new Drawable(sheet, foodSheetX, foodSheetY, foodSheetWidth, foodSheetHeight, 4);
		foodDrawable.setFrameDelay(2);
		bombDrawable = new Drawable(sheet, bombSheetX, bombSheetY, bombSheetWidth, bombSheetHeight, 1);
		obstructionDrawable = new Drawable(sheet, obstructionSheetX, obstructionSheetY, obstructionTileWidth * 3, obstructionTileHeight * 3, 1);
		startLeftSprite = new Drawable(sheet, arrowSheetX, arrowSheetY, arrowSheetWidth, arrowSheetHeight, 1);
		startRightSprite = new Drawable(sheet, arrowSheetX + arrowSheetWidth, arrowSheetY, arrowSheetWidth, arrowSheetHeight, 1);
		startDownSprite = new Drawable(sheet, arrowSheetX, arrowSheetY + arrowSheetHeight, arrowSheetWidth, arrowSheetHeight, 1);
	}

	/** Tiles side by side on the sheet, each with the given number of frames stacked under it. */
	private Drawable[] frames(final int x, final int y, final int w, final int h, final int count, final int stacked) {
		final Drawable[] drawables = new Drawable[count];
		for (int i = 0; i < count; i++) {
			drawables[i] = new Drawable(sheet, x + i * w, y, w, h, stacked, 16, 127);
		}
		return drawables;
	}

	/** The frame: the snakes step, food and enemies come, the food animates. */
	public boolean update() {
		switch (state) {
			// Only state 518 spawns enemies, and then it falls through to the shared stepping. In
			// other states nothing steps, but the food still animates.
			case 518:
				// The timer counts down every frame even when the enemy limit is reached. Once an
				// enemy leaves after the timer has run out, a new one comes on the next frame.
				if (--enemyTimer <= 0 && enemies.size() < ENEMIES) {
					spawnEnemy();
				}
			case 512:
			case 513:
			case 519:
				snake.step();
				// The loop runs backwards so that removing an enemy does not skip the next one.
				for (int i = enemies.size() - 1; i >= 0; i--) {
					final EnemySnake enemy = (EnemySnake) enemies.elementAt(i);
					if (!enemy.step()) {
						enemies.removeElement(enemy);
					}
				}
				break;
		}
		foodDrawable.tick();
		for (int i = 0; i < foodCells.size(); i++) {
			final int[] cell = (int[]) foodCells.elementAt(i);
			// The cell is cleared first so each food frame is not drawn over the last one.
			clearCell(cell[0], cell[1]);
			paintCell(cell[0], cell[1]);
		}
		return true;
	}

	/** The first steering key: play begins. */
	public void startPlay() {
		state = 518;
		enemyTimer = ENEMY_DELAY;
		while (foodCells.size() < FOOD) {
			placeFood();
		}
	}

	/**
	 * Draws random top-left cells until a size x size block lies inside the board with all its
	 * cells zero, and it is more than 3 steps from the player's head in x plus y. On 20 columns,
	 * size 3 gives x from 0 to 17. Nothing else ends the loop.
	 */
	private int[] freeCell(final int size) {
		while (true) {
			final int x = GameCanvas.random(boardCols - size + 1), y = GameCanvas.random(boardRows - size + 1);
			// With the head at (5, 5), the cell (7, 6) is 3 steps away and is rejected.
			boolean free = Math.abs(x - snake.headX) + Math.abs(y - snake.headY) > 3;
			for (int i = 0; i < size * size; i++) {
				// i % size is the column offset and i / size the row offset.
				free &= grid[x + i % size][y + i / size] == 0;
			}
			if (free) {
				return new int[] { x, y };
			}
		}
	}

	private void placeFood() {
		final int[] cell = freeCell(1);
		grid[cell[0]][cell[1]] |= 0x200;
		foodCells.addElement(cell);
	}

	private void spawnEnemy() {
		// When the top two rows of the chosen column hold anything, the spawn is skipped. The
		// timer stays run out, so it tries again next frame.
		final int x = GameCanvas.random(boardCols);
		if ((grid[x][0] | grid[x][1]) != 0) {
			return;
		}
		// An enemy is one step faster than the player's current speed.
		final EnemySnake enemy = new EnemySnake(this, snake.getSpeed() + 1, enemyHeads, fenceSprites, enemyTails,
				enemyBody, enemyFedBody, enemyPuff);
		enemy.setHead(x, 0);
		enemy.setTail(x, 0);
		enemy.setWrapX(true);
		enemy.grow(3);
		grid[x][0] |= 0x140;
		enemies.addElement(enemy);
		// The timer is reset only after a successful spawn.
		enemyTimer = ENEMY_DELAY;
	}

	/** A snake has eaten the food at (x, y). */
	void onSnakeEat(final Snake who, final int x, final int y) {
		grid[x][y] &= ~0x8200;
		for (int i = 0; i < foodCells.size(); i++) {
			final int[] cell = (int[]) foodCells.elementAt(i);
			if (cell[0] == x && cell[1] == y) {
				foodCells.removeElementAt(i);
			}
		}
		// Every snake grows on food, but only the player scores or leaves bombs and obstructions.
		who.grow(1);
		if (who == snake) {
			addScore(FOOD_POINTS);
			// Multiples of ten are tested first, so 10 and 20 give obstructions while 5, 15 and 25
			// give bombs.
			if (++eaten % 10 == 0) {
				final int[] cell = freeCell(3);
				obstructions.addElement(cell);
				for (int i = 0; i < 9; i++) {
					// All nine cells get the 0x400 bit, but only the corner kept in obstructions
					// paints, and its drawable covers the 3 x 3 block.
					grid[cell[0] + i % 3][cell[1] + i / 3] |= 0x400;
				}
				paintCell(cell[0], cell[1]);
			} else if (eaten % 5 == 0) {
				final int[] cell = freeCell(1);
				grid[cell[0]][cell[1]] |= 0x800000;
				paintCell(cell[0], cell[1]);
			}
		}
		// Replaces the eaten food so FOOD pieces stay on the board.
		placeFood();
	}

	void onSnakeDied(final Snake who, final int x, final int y) {
		// The parent handles the death first; an enemy kill then scores ENEMY_POINTS times the
		// multiplier.
		super.onSnakeDied(who, x, y);
		if (who != snake) {
			addScore(ENEMY_POINTS);
		}
	}

	/** A snake has finished dying: an enemy goes, the player's game is over. */
	void onSnakeDead(final Snake who) {
		if (who != snake) {
			removeEnemy((EnemySnake) who);
			return;
		}
		// With a high score the game leaves at once in state 520, with the menu font restored.
		if (context.isHighScore(score)) {
			state = 520;
			context.setFont(menuFont);
			context.exitGame();
			return;
		}
		showMessage(context.getText("M_SNAKE_GAMEOVER", "game over"));
		// The overlay covers the canvas: the prompt, yes at bottom right and no at bottom left,
		// with "#" and "*" before them when markers are on.
		confirmMenu = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
		context.addLabel(confirmMenu, context.getText("M_TRY_AGAIN"), (short) 0, 0,
				new int[] { gridSize / 3, gridSize / 3, gridSize / 3, gridSize / 3 });
		final Sprite yes = context.addLabel(confirmMenu,
				(GameMidlet.useMarkers ? "# " : "") + context.getText("M_YES", "yes"), (short) 0, 0);
		yes.setBottom(GameCanvas.height);
		yes.setRight(GameCanvas.width);
		final Sprite no = context.addLabel(confirmMenu,
				(GameMidlet.useMarkers ? "* " : "") + context.getText("M_NO", "no"), (short) 0, 0);
		no.setBottom(GameCanvas.height);
		no.setLeft(0);
		((GameCanvas) context).addOverlay(confirmMenu);
		// In state 516 isReady returns false and handleBack leaves at once.
		state = 516;
	}

	/** Deadly for the snake: a bomb or an obstruction. */
	boolean isDeadly(final Snake who, final int x, final int y) {
		// Cells off the board are never deadly here. 0x800400 combines the bomb bit and the
		// obstruction bit.
		return inBounds(x, y) && (grid[x][y] & 0x800400) != 0;
	}

	Vector getEnemies() {
		return enemies;
	}

	/** Clears the last game before another starts. */
	void resetGame() {
		score = eaten = 0;
		setItemValue(context.getText("G_SCORE", "score"), 0);
		foodCells.removeAllElements();
		enemies.removeAllElements();
		obstructions.removeAllElements();
		((GameCanvas) context).repaintAll();
	}

	private void addScore(final int points) {
		score += points * scoreMultiplier;
		setItemValue(context.getText("G_SCORE", "score"), score);
	}

	/** Draws what lies on the cell: food, a bomb, or the obstruction that starts there. */
	void paintCell(final int x, final int y) {
		final int cell = grid[x][y];
		if ((cell & 0x200) != 0) {
			stamp.setDrawable(foodDrawable);
		} else if ((cell & 0x800000) != 0) {
			stamp.setDrawable(bombDrawable);
		} else if ((cell & 0x400) != 0 && isObstruction(x, y)) {
			stamp.setDrawable(obstructionDrawable);
		} else {
			return;
		}
		drawSprite(stamp, x, y);
	}

	private boolean isObstruction(final int x, final int y) {
		for (int i = 0; i < obstructions.size(); i++) {
			final int[] cell = (int[]) obstructions.elementAt(i);
			if (cell[0] == x && cell[1] == y) {
				return true;
			}
		}
		return false;
	}

	void fillRect(final int x, final int y, final int w, final int h) {
		paintGraphics.setColor(boardColor[0], boardColor[1], boardColor[2]);
		paintGraphics.fillRect(x, y, w, h);
	}

	int getHeadX() {
		return snake.headX;
	}

	int getHeadY() {
		return snake.headY;
	}

	void removeEnemy(final EnemySnake enemy) {
		enemies.removeElement(enemy);
	}

	public void onKeyPressed(final int key) {
	}

	public Drawable2 createRenderer() {
		// The rectangle starts hudHeight above the top of getBounds, so it includes the HUD strip.
		return new RectShape(menuLeft, getBounds()[1] - hudHeight, GameMidlet.screenWidth,
				GameMidlet.screenHeight + hudHeight);
	}

	public void destroy() {
		closeHud();
		if (sheet != null) {
			sheet.image = null;
		}
		if (menuFont != null) {
			context.setFont(menuFont);
		}
	}

	/** The in-game menu is drawn in the menu font, the game in its own. */
	public void setMenuShown(final boolean shown) {
		super.setMenuShown(shown);
		context.setFont(shown ? menuFont : gameFont);
		invalidate();
	}

	/** The soft keys answer "try again?". */
	public boolean isReady() {
		return state == 516 ? false : super.isReady();
	}

	public void startMusic() {
	}

	/** Leaves at once from the difficulty menu and from try-again; otherwise asks first. */
	public boolean handleBack() {
		// Only states 512 and 516 leave without the quit dialog.
		if (state != 512 && state != 516) {
			showQuitDialog();
			return false;
		}
		state = 520;
		context.setFont(menuFont);
		return true;
	}

	public int getScore() {
		// Reports 0 in states 23010805 and -1.
		return state == 23010805 || state == -1 ? 0 : score;
	}
}
