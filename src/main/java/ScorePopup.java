/** A number shown with the ten frames of a digit strip, as a row of digit sprites round its anchor. */
public final class ScorePopup extends SpriteGroup {

	private final int digits;

	private final Drawable digitStrip;

	private int alignment, direction = 1, spacing;

	public ScorePopup(final int x, final int y, final int digits, final Drawable digitStrip) {
		position[0] = x;
		position[1] = y;
		this.digits = digits;
		this.digitStrip = digitStrip;
	}

	/** 1 centres the row on the anchor; otherwise it starts at the anchor. */
	public void setAlignment(final int alignment) {
		this.alignment = alignment;
	}

	/** 1 lays the row out to the right of the anchor, -1 to the left. */
	public void setDirection(final int direction) {
		this.direction = direction;
	}

	/** Pixels between digits. */
	public void setSpacing(final int spacing) {
		this.spacing = spacing;
	}

	/** Shows the value: its last digits, as many as the popup holds. */
	public void setValue(final int value) {
		clearChildren();
		String text = String.valueOf(value);
		if (text.length() > digits) {
			text = text.substring(text.length() - digits);
		}
		final int step = digitStrip.getBounds()[2] + spacing;
		final int width = text.length() * step - spacing;
		int x = alignment == 1 ? -width / 2 : direction < 0 ? -width : 0;
		for (int i = 0; i < text.length(); i++, x += step) {
			final Drawable digit = digitStrip.copy();
			digit.setFrame(text.charAt(i) - '0');
			final Sprite sprite = new Sprite(digit);
			sprite.setLeft(x);
			addChild(sprite);
		}
	}
}
