import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A TextLabel in the menu colour (MenuTheme.menuColor) at the time it is made; with padding it stands on a box of
 * its outline colour. It paints itself, or renders to a mutable Image.
 */
public final class OptionMenu implements Drawable2 {

	private final TextLabel label;

	public OptionMenu(final BitmapFont font, final Alignment alignment, final String text, final int[] padding) {
		// The menu colour is read once here; later changes to MenuTheme.menuColor do not reach
		// this label.
		label = new TextLabel(tinted(font, MenuTheme.menuColor), alignment, text, padding);
	}

	/** A copy of the font whose glyphs have the colour. */
	private static BitmapFont tinted(final BitmapFont font, final int[] color) {
		final int w = font.image.getWidth(), h = font.image.getHeight();
		final int[] pixels = new int[w * h];
		font.image.getRGB(pixels, 0, w, 0, 0, w, h);
		final int rgb = (color[0] << 16) | (color[1] << 8) | color[2];
		for (int i = 0; i < pixels.length; i++) {
			// Each pixel keeps its alpha and takes the colour, so the glyph shapes stay; {255,
			// 128, 0} gives 0xff8000 under every alpha.
			pixels[i] = (pixels[i] & 0xff000000) | rgb;
		}
		return new BitmapFont(Image.createRGBImage(pixels, w, h, true), font.ascent, font.descent, font.charWidths,
				font.charHeights, font.spacing, font.spaceWidth, font.glyphIndex, font.glyphCols, font.glyphRows,
				font.forceLower, font.forceUpper, font.fallback);
	}

	public void setText(final String text) {
		label.setText(text);
	}

	/** The colour of the box behind the text; null for none. */
	public void setOutline(final int[] color) {
		label.setColor(color);
	}

	/** A mutable image of the label, its box included. */
	public Image render() {
		final int[] bounds = label.getBounds();
		// At least 1 x 1, since MIDP refuses images of zero width or height; an empty label
		// renders as one pixel.
		final Image image = Image.createImage(Math.max(1, bounds[2]), Math.max(1, bounds[3]));
		// Shifted by the bounds so their top left lands at the image's origin.
		label.draw(image.getGraphics(), -bounds[0], -bounds[1]);
		return image;
	}

	public boolean draw(final Graphics g, final int x, final int y) {
		return label.draw(g, x, y);
	}

	public int[] getBounds() {
		return label.getBounds();
	}
}
