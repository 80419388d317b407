import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Paints an image over the whole canvas: tiled when enabled, once from the top left otherwise. */
public final class ImageSource implements Drawable2 {

	public static boolean enabled;

	private final Image image;

	public ImageSource(final Image image) {
		this.image = image;
	}

	public boolean draw(final Graphics g, final int x, final int y) {
		if (!enabled) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			return true;
		}
		for (int top = 0; top < GameCanvas.height; top += image.getHeight()) {
			for (int left = 0; left < GameCanvas.width; left += image.getWidth()) {
				g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
			}
		}
		return true;
	}
}
