/**
 * How a block of text sits around its anchor. The anchor packs the horizontal place (bits 0-1: 0 left, 1 right,
 * 2 centre), the vertical place of the first line (bits 4-5: 0 baseline, 16 bottom, 32 top, 48 middle) and the
 * shift of the whole block (bits 2-3: 4 above the anchor, 8 centred on it).
 */
public final class Alignment {

	/** The height of a line, or -1 for the font's own. */
	public final int lineHeight;

	public final int lineSpacing;

	private final int anchor;

	/** Lines longer than this are wrapped; Integer.MAX_VALUE keeps the text on one line. */
	public final int wrapWidth;

	public Alignment(final int lineHeight, final int lineSpacing, final int anchor, final int wrapWidth) {
		this.lineHeight = lineHeight;
		this.lineSpacing = lineSpacing;
		this.anchor = anchor;
		this.wrapWidth = wrapWidth;
	}

	public int getHorizontal() {
		return anchor & 3;
	}

	public int getVertical() {
		return anchor & 48;
	}

	public int getBaseline() {
		return anchor & 12;
	}
}
