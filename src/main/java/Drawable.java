import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What a Sprite shows, centred on its anchor: frames cut from an Image or an ImageLoader sheet, or a Drawable2
 * painter. The frames step every frameDelay ticks, loopCount times (0 loops forever); a play that ends hands on
 * to the next drawable, if one is set.
 */
public class Drawable {

	/** Draws nothing; a SpriteGroup without bounds of its own shows it. */
	public static final Drawable NONE = new Drawable();

	private Object[] sources = new Object[0];

	private int[] frameX = new int[0], frameY = new int[0];

	private int width, height;

	private Drawable2 item;

	private int[] bounds;

	private int frame, frameDelay = 1, counter, loopCount, played;

	private boolean done;

	private int tickedAt = -1;

	Drawable next;

	public Drawable() {
		bounds = new int[4];
	}

	public Drawable(final Image image) {
		this(image, 0, 0, image.getWidth(), image.getHeight(), 1);
	}

	public Drawable(final Drawable2 item) {
		this.item = item;
	}

	public Drawable(final Image image, final int x, final int y, final int w, final int h, final int frames) {
		this((Object) image, x, y, w, h, frames, 15, frames);
	}

	public Drawable(final ImageLoader sheet, final int x, final int y, final int w, final int h, final int frames) {
		this((Object) sheet, x, y, w, h, frames, 15, frames);
	}

	public Drawable(final Image image, final int x, final int y, final int w, final int h, final int frames,
			final int axis, final int perLine) {
		this((Object) image, x, y, w, h, frames, axis, perLine);
	}

	public Drawable(final ImageLoader sheet, final int x, final int y, final int w, final int h, final int frames,
			final int axis, final int perLine) {
		this((Object) sheet, x, y, w, h, frames, axis, perLine);
	}

	/** Frames of w x h from (x, y) on: along x (axis 15) or y (axis 16), perLine of them before the next line. */
	private Drawable(final Object source, final int x, final int y, final int w, final int h, final int frames,
			final int axis, final int perLine) {
		width = w;
		height = h;
		bounds = new int[] { -w / 2, -h / 2, w, h };
		sources = new Object[frames];
		frameX = new int[frames];
		frameY = new int[frames];
		for (int i = 0; i < frames; i++) {
			final int along = i % perLine, across = i / perLine;
			sources[i] = source;
			frameX[i] = x + (axis == 16 ? across : along) * w;
			frameY[i] = y + (axis == 16 ? along : across) * h;
		}
	}

	public boolean draw(final Graphics g, final int x, final int y) {
		if (item != null) {
			return item.draw(g, x, y);
		}
		if (sources.length > 0) {
			final Object source = sources[frame];
			final Image image = source instanceof ImageLoader ? ((ImageLoader) source).image : (Image) source;
			if (image != null) {
				g.drawRegion(image, frameX[frame], frameY[frame], width, height, 0, x - width / 2, y - height / 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		return true;
	}

	/** {left, top, width, height} around the anchor. */
	public int[] getBounds() {
		if (item instanceof RectShape) {
			return ((RectShape) item).getBounds();
		}
		if (item instanceof OptionMenu) {
			return ((OptionMenu) item).getBounds();
		}
		return bounds != null ? bounds : SpriteGroup.EMPTY_BOUNDS;
	}

	public final void setBounds(final int[] rect) {
		bounds = new int[] { rect[0], rect[1], rect[2], rect[3] };
	}

	/** Grows the bounds to take in the rectangle too. */
	public final void updateBounds(final int[] rect) {
		bounds = GameCanvas.union(getBounds(), rect);
	}

	public final Object getItem(final int index) {
		return item;
	}

	/** Steps the animation; once a frame, however often it is called. */
	public final void tick() {
		if (tickedAt == GameCanvas.frameCount) {
			return;
		}
		tickedAt = GameCanvas.frameCount;
		if (done || sources.length < 2 && loopCount == 0 || ++counter < frameDelay) {
			return;
		}
		counter = 0;
		if (++frame < sources.length) {
			return;
		}
		if (loopCount > 0 && ++played >= loopCount) {
			frame = sources.length - 1;
			done = true;
		} else {
			frame = 0;
		}
	}

	/** True once a play of loopCount runs has ended. */
	public final boolean isDone() {
		return done;
	}

	public final Drawable copy() {
		final Drawable copy = new Drawable();
		copy.sources = sources;
		copy.frameX = frameX;
		copy.frameY = frameY;
		copy.width = width;
		copy.height = height;
		copy.item = item;
		copy.bounds = bounds;
		copy.frame = frame;
		copy.frameDelay = frameDelay;
		copy.loopCount = loopCount;
		copy.next = next;
		return copy;
	}

	/** The image of one frame. */
	public final Image getFrameImage(final int index) {
		final Object source = sources[index];
		final Image image = source instanceof ImageLoader ? ((ImageLoader) source).image : (Image) source;
		return Image.createImage(image, frameX[index], frameY[index], width, height, 0);
	}

	/** Adds a whole image as the last frame. */
	public final void attach(final Image image) {
		final int n = sources.length;
		final Object[] s = new Object[n + 1];
		final int[] x = new int[n + 1], y = new int[n + 1];
		System.arraycopy(sources, 0, s, 0, n);
		System.arraycopy(frameX, 0, x, 0, n);
		System.arraycopy(frameY, 0, y, 0, n);
		s[n] = image;
		sources = s;
		frameX = x;
		frameY = y;
	}

	/** The drawable that takes over when this one's play ends. */
	public final void setNext(final Drawable drawable) {
		next = drawable;
	}

	public final void setFrame(final int index) {
		frame = index;
	}

	public final void rewind() {
		frame = counter = played = 0;
		done = false;
	}

	public final void setFrameDelay(final int ticks) {
		frameDelay = ticks;
	}

	public final void setLoopCount(final int loops) {
		loopCount = loops;
	}

	/** Lets go of the images. */
	public final void release() {
		sources = new Object[0];
		frameX = frameY = new int[0];
		item = null;
	}
}
