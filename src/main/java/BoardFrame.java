/*
 * Fills the board's bounds, widened by the frame inset on each side and shifted by the given
 * point, in the accent colour, then outlines the same area in the highlight colour.
 */
import javax.microedition.lcdui.Graphics;

/** Paints the frame round BattleSnake's board, under it. */
public final class BoardFrame implements Drawable2 {

	private final SnakeScreen screen;

	public BoardFrame(final SnakeScreen screen) {
		this.screen = screen;
	}

	public boolean draw(final Graphics g, final int x, final int y) {
		final int[] board = SnakeScreen.getBoard(screen).getBounds();
		final int inset = SnakeScreen.getFrameInset();
		final int[] fill = ArcadeScreen.accentColor, edge = ArcadeScreen.highlightColor;
		g.setColor(fill[0], fill[1], fill[2]);
		g.fillRect(x + board[0] - inset, y + board[1] - inset, board[2] + inset * 2, board[3] + inset * 2);
		g.setColor(edge[0], edge[1], edge[2]);
		// An outline covers one pixel past its width and height, so the minus one keeps it on the
		// fill's edge.
		g.drawRect(x + board[0] - inset, y + board[1] - inset, board[2] + inset * 2 - 1, board[3] + inset * 2 - 1);
		return true;
	}
}
