/*
 * Draws circles that widen by a third of the grid size each frame, counted from the first paint;
 * each ring is a coloured circle over a shadow circle one pixel larger.
 */
import javax.microedition.lcdui.Graphics;

/** A burst of rings that grow from the anchor until they pass the radius; then it is over. */
public final class ImageBitmap implements Drawable2 {

	public int[] color = { 255, 255, 255 };

	public int[] shadowColor = { 0, 0, 0 };

	public int radius;

	private int rings = 1;

	private int startFrame = -1;

	public ImageBitmap() {
		this(ArcadeScreen.gridSize * 2);
	}

	public ImageBitmap(final int radius) {
		this.radius = radius;
	}

	public void setRings(final int rings) {
		this.rings = rings;
	}

	public boolean draw(final Graphics g, final int x, final int y) {
		if (startFrame < 0) {
			startFrame = GameCanvas.frameCount;
		}
		final int step = Math.max(1, ArcadeScreen.gridSize / 3);
		// With gridSize 9, step is 3, so on the third frame after the first paint outer is 9.
		final int outer = (GameCanvas.frameCount - startFrame + 1) * step;
		for (int i = 0; i < rings; i++) {
			final int r = outer - i * step * 2;
			if (r > 0 && r <= radius) {
				g.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
				g.drawArc(x - r - 1, y - r - 1, (r + 1) * 2, (r + 1) * 2, 0, 360);
				g.setColor(color[0], color[1], color[2]);
				g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
			}
		}
		// Answers false once the innermost ring, two steps behind the one outside it, has passed
		// the radius.
		return outer - (rings - 1) * step * 2 <= radius;
	}
}
