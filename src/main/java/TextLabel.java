/*
 * Lays out and draws one string with a bitmap font, computing a box relative to the draw anchor
 * from the font metrics, the wrap result and the alignment. The label builds its own BitmapFont
 * instance from the given font's fields, so the wrap result in its lines belongs to this label.
 * Text is case-folded when the font asks for it, both at construction and in setText, and each
 * change reruns layout. With padding, the inherited shape is drawn first when filled, and the box
 * grows by the padding only if a colour is set.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends RectShape {

	private String text;

	private BitmapFont font;

	private int[] padding;

	private Alignment alignment;

	public TextLabel(final BitmapFont font, final Alignment alignment, final String text, final int[] padding) {
		super();
		this.text = text;
		this.alignment = alignment;
		this.font = new BitmapFont(font.image, font.ascent, font.descent, font.charWidths, font.charHeights,
				font.spacing, font.spaceWidth, font.glyphIndex, font.glyphCols, font.glyphRows, font.forceLower, font.forceUpper,
				font.fallback);
		this.padding = padding;

		if (this.text == null) {
			this.text = "null";
		}

		if (this.font.forceLower) {
			this.text = this.text.toLowerCase();
		} else if (this.font.forceUpper) {
			this.text = this.text.toUpperCase();
		}

		layout();
	}

	private void layout() {
		final int ascent = font.ascent;
		final int descent = font.descent;

		// Width
		bounds[2] = font.textWidth(text, alignment);

		// Height
		font.wrap(text, alignment);
		if (alignment.wrapWidth < Integer.MAX_VALUE && font.lines.size() > 1) {
			final int lineCount = Math.max(0, font.lines.size() - 1);
			// Example: 3 wrapped lines with ascent 8, descent 2 and lineSpacing 1 give 2*11+10 =
			// 32.
			bounds[3] = lineCount * (alignment.lineSpacing + font.ascent + font.descent) + font.ascent + font.descent;
		} else {
			bounds[3] = font.ascent + font.descent;
		}

		// Horizontal alignment
		switch (alignment.getHorizontal()) {
			case 0:
				bounds[0] = 0;
				break;
			case 1:
				bounds[0] = 0 - bounds[2];
				break;
			case 2:
				bounds[0] = 0 - bounds[2] / 2;
				break;
		}

		// Vertical alignment
		switch (alignment.getVertical()) {
			case 0:
				bounds[1] = 0 - ascent;
				break;
			case 16:
				bounds[1] = 0 - (ascent + descent);
				break;
			case 32:
				bounds[1] = 0;
				break;
			case 48:
				bounds[1] = 0 - (ascent + descent) / 2;
				break;
		}

		// Baseline override
		switch (alignment.getBaseline()) {
			case 4:
				bounds[1] -= bounds[3];
				break;
			case 8:
				bounds[1] -= bounds[3] / 2;
				break;
		}

		// Padding
		if ((padding != null) && (color != null)) {
			// Padding is left, top, right, bottom: width 40 with padding {2,1,3,1} gives x -2 and
			// width 45.
			bounds[0] -= padding[0];
			bounds[2] += padding[0] + padding[2];
			bounds[1] -= padding[1];
			bounds[3] += padding[1] + padding[3];
			boundsSet = true;
		}
	}

	public final void setText(final String text) {
		this.text = text;
		if (font.forceLower) {
			this.text = this.text.toLowerCase();
		} else if (font.forceUpper) {
			this.text = this.text.toUpperCase();
		}
		layout();
	}

	public final boolean draw(final Graphics g, final int x, final int y) {
		if (padding != null) {
			if (filled) {
				super.draw(g, x, y);
			}

			// Text moves inward by the padding on its aligned side; centred text stays put.
			switch (alignment.getHorizontal()) {
				case 0:
					font.draw(g, text, x + padding[0], y, alignment);
					break;
				case 1:
					font.draw(g, text, x - padding[2], y, alignment);
					break;
				case 2:
					font.draw(g, text, x, y, alignment);
					break;
			}
		} else {
			font.draw(g, text, x, y, alignment);
		}

		return true;
	}

	public final int[] getBounds() {
		return bounds;
	}
}
