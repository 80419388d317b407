import javax.microedition.lcdui.Graphics;

/** Paints a screen's HUD strip through its paintHud. */
public final class Listener implements Drawable2 {

	private final ArcadeScreen screen;

	public Listener(final ArcadeScreen screen) {
		this.screen = screen;
	}

	public boolean draw(final Graphics g, final int x, final int y) {
		return screen.paintHud(g, x, y);
	}
}
