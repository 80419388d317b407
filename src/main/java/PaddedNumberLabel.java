/**
 * Shows a number as text, optionally prefixed and passed through GameCanvas.padNumber, next to a
 * second sprite (an icon or a text label) whose left edge sits at the number label's width minus
 * offset. The shared bitmap font is loaded lazily, from a font resource or else the application's
 * default font. Each load sets baseline to (ascent + descent) / 2, which shifts the labels down.
 * setValue rewrites the label text, and setTarget swaps the second sprite's image and places it
 * again.
 */
public final class PaddedNumberLabel extends SpriteGroup {

    private String   prefix;

    private Sprite   body;

    private Sprite   inner;

    private TextLabel label;

    private int      digits;

    private int      offset;

    private static BitmapFont font;

    private static Alignment  layout;

    private static int        baseline        = 0;

    static {
        // The shared layout is built once from the height of the font loaded here, so a later
        // setFont doesn't change it.
        layout = new Alignment(loadFont().height, 3, 56, GameCanvas.width);
    }

    private static BitmapFont loadFont() {
        if (font != null) {
            return font;
        }
        // Any exception while loading the resource is dropped, and the default font below is used
        // instead.
        try {
            if ("/MaxxiBold20px.gfnt".length() > 0) {
                font = new BitmapFont("/MaxxiBold20px.gfnt");
                baseline = (font.ascent + font.descent) / 2;
                return font;
            }
        } catch (Exception e) {
        }
        // fall back to the application's default font
        font = ((GameMidlet) GameCanvas.screen).getFont();
        baseline = (font.ascent + font.descent) / 2;
        return font;
    }

    /**
     * Replaces the font for labels built afterwards and recomputes baseline; labels already built
     * keep the TextLabel they were given.
     */
    public static void setFont(BitmapFont newFont) {
        font = newFont;
        baseline = (font.ascent + font.descent) / 2;
    }

    public PaddedNumberLabel(String text, int digits) {
        // Text form: the given text becomes the second sprite, and ":" becomes the prefix of the
        // number.
        this(new Drawable(new TextLabel(loadFont(), layout, text, null)), ":", digits, 0);
    }

    public PaddedNumberLabel(Drawable icon, int digits, int offset) {
        this(new Sprite(icon), null, digits, offset);
    }

    public PaddedNumberLabel(Drawable icon, String prefix, int digits, int offset) {
        this(new Sprite(icon), prefix, digits, offset);
    }

    private PaddedNumberLabel(Sprite body, String prefix, int digits, int offset) {
        if (font == null) {
            loadFont();
        }
        this.digits = digits;
        this.offset = offset;
        this.body = body;
        this.prefix = prefix;
        String text;
        // digits of 0 or less show the plain value, starting at "0"; otherwise the value goes
        // through padNumber.
        if (digits <= 0) {
            if (prefix == null) {
                text = "0";
            } else {
                text = prefix + "0";
            }
        } else if (prefix == null) {
            text = GameCanvas.padNumber(0, digits);
        } else {
            text = prefix + GameCanvas.padNumber(0, digits);
        }
        label = new TextLabel(font, layout, text, null);
        inner = new Sprite(new Drawable(label));
        addChild(inner);
        // The second sprite's left edge sits at the label's width minus offset, so a positive
        // offset overlaps the two.
        body.setLeft(inner.getSize()[0] - offset);
        // Only text sprites get the baseline shift, which lines them up with the number label.
        if (body.drawable.getItem(0) instanceof TextLabel) {
            body.position[1] += baseline;
        }
        inner.position[1] += baseline;
        addChild(body);
    }

    public final void setValue(int value) {
        if (digits <= 0) {
            if (prefix == null) {
                label.setText(String.valueOf(value));
            } else {
                label.setText(prefix + String.valueOf(value));
            }
        } else if (prefix == null) {
            label.setText(GameCanvas.padNumber(value, digits));
        } else {
            label.setText(prefix + GameCanvas.padNumber(value, digits));
        }
    }

    public final void setTarget(Drawable target) {
        body.setDrawable(target);
        // Only the horizontal placement is recomputed; the vertical shift applied in the
        // constructor stays.
        body.setLeft(inner.getSize()[0] - offset);
    }
}
