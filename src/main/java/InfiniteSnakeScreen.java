import java.util.Vector;

/** InfiniteSnake: placeholder while the engine comes together. */
public final class InfiniteSnakeScreen extends SnakeGame {

	public static int altStepX, altStepY, altTileWidth, altTileHeight, bodyStepX, bodyStepY, tileWidth2, tileHeight2;

	Vector foodCells = new Vector(), enemies = new Vector();

	public InfiniteSnakeScreen(final GameMidlet context) {
		super(context);
	}

	public static void initLayout2() {
		SnakeGame.initLayout2();
	}

	int getHeadX() { return snake.headX; }

	int getHeadY() { return snake.headY; }

	void removeEnemy(final EnemySnake enemy) { enemies.removeElement(enemy); }

	void paintCell(int x, int y) {}
	void fillRect(int x, int y, int w, int h) {}
	public void step() {}
	void onSnakeMove(Snake s, int x, int y) {}
	void onSnakeTurn(Snake s) {}
	boolean canMoveTo(Snake s, int x, int y) { return false; }
	Vector createEntities() { return enemies; }
	void dismissPopup() {}
	public Drawable2 createRenderer() { return null; }
	public void initLayout() {}
	public void onCancel() {}
	public void onConfirm() {}
	public void onKeyPressed(int key) {}
	public void start() {}
	public void destroy() {}
	public void startMusic() {}
	public boolean handleBack() { return true; }
	public int getScore() { return 0; }
}
