import java.io.IOException;

import javax.microedition.lcdui.Image;

/** A sprite sheet loaded by name; the drawables cut from it read its image when they paint. */
public final class ImageLoader {

	public Image image;

	public ImageLoader(final String name) throws IOException {
		image = GameCanvas.loadImage(name);
	}
}
