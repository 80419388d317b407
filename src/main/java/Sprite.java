import javax.microedition.lcdui.Graphics;

/**
 * A node of the scene: an anchor position in its parent's coordinates, the Drawable shown around it, and the
 * timer, lifetime, blinking and effect of one thing on screen. Its listener hears when it finishes.
 */
public class Sprite {

	/** Flag of a sprite that has not been released. */
	static final int ALIVE = 64;

	public Sprite next, prev;

	/** Paint order within the parent: lower first. */
	public int order = 100;

	public int flags = ALIVE;

	public Action listener;

	public SpriteGroup linkedGroup;

	public Drawable drawable;

	public final int[] position = new int[2];

	public ViewAnchor anchor;

	/** properties[2] is the kind the listeners switch on. */
	public short[] properties = new short[3];

	public Object userData;

	private boolean visible = true;

	private int blinkRate;

	private int timer;

	private byte timerEvent;

	private int lifetime;

	private boolean ticked;

	private byte lastTick;

	public Sprite() {
		this(Drawable.NONE);
	}

	public Sprite(final Drawable drawable) {
		this.drawable = drawable;
	}

	public Sprite(final int x, final int y, final Drawable drawable) {
		this(drawable);
		position[0] = x;
		position[1] = y;
	}

	/** Paints the sprite relative to its parent's anchor (x, y); false once it is finished. */
	public boolean paint(final int x, final int y, final Graphics g) {
		if ((flags & ALIVE) == 0) {
			return false;
		}
		// Blinking shows the sprite 4 x rate frames, then hides it as long: with rate 2, frames 0
		// to 7 are shown, 8 to 15 hidden.
		if (!visible || (blinkRate > 0 && ((GameCanvas.frameCount / (blinkRate << 2)) & 1) != 0)) {
			return true;
		}
		return paintContent(x + position[0], y + position[1], g);
	}

	/** Paints what the sprite shows around the absolute point (x, y). */
	public boolean paintContent(final int x, final int y, final Graphics g) {
		return drawable.draw(g, x, y);
	}

	/** Advances the sprite once per frame: its effect, animation, timer and lifetime. */
	public void tick(final byte frame) {
		// A sprite ticks at most once per frame number; ticked lets the first call run even when
		// the frame matches the initial lastTick.
		if (ticked && frame == lastTick) {
			return;
		}
		ticked = true;
		lastTick = frame;
		if (anchor != null && anchor.isAttached()) {
			anchor.update();
		}
		drawable.tick();
		if (drawable.isDone()) {
			// A chained drawable follows the finished one; without one, the sprite is released
			// unless its listener refuses.
			if (drawable.next != null) {
				setDrawable(drawable.next);
			} else if (listener == null || listener.canRelease(this)) {
				release();
			}
		}
		// The timer fires once, on the frame it reaches 0; 0 means none.
		if (timer > 0 && --timer == 0 && listener != null) {
			listener.onTimer(this, timerEvent);
		}
		// A lifetime of 0 means the sprite lives until released.
		if (lifetime > 0 && --lifetime == 0) {
			release();
		}
	}

	/** {left, top, width, height} in the parent's coordinates. */
	public int[] getBounds() {
		final int[] b = drawable.getBounds();
		// The drawable's bounds are about its anchor, so they are shifted by the position.
		return new int[] { position[0] + b[0], position[1] + b[1], b[2], b[3] };
	}

	public int[] computeContentBounds() {
		return getBounds();
	}

	public final int[] getSize() {
		final int[] b = getBounds();
		return new int[] { b[2], b[3] };
	}

	public final int getRight() {
		final int[] b = getBounds();
		return b[0] + b[2];
	}

	public final int getBottom() {
		final int[] b = getBounds();
		return b[1] + b[3];
	}

	public final void setLeft(final int x) {
		// These move the anchor so the given edge lands on x or y: bounds left at -8 and a wanted
		// left of 10 give position[0] = 18.
		position[0] += x - getBounds()[0];
	}

	public final void setTop(final int y) {
		position[1] += y - getBounds()[1];
	}

	public final void setRight(final int x) {
		position[0] += x - getRight();
	}

	public final void setBottom(final int y) {
		position[1] += y - getBottom();
	}

	/** Asks the canvas to paint everything again. */
	public void invalidate() {
		GameCanvas.forceRedraw = true;
	}

	/** Shows another drawable; the listener hears that the sprite's drawable has moved on. */
	public final void setDrawable(final Drawable drawable) {
		this.drawable = drawable;
		// The listener hears of every change of drawable, also from tick's chaining.
		if (listener != null) {
			listener.onDrawableChanged(this);
		}
	}

	public final Drawable getDrawable() {
		return drawable;
	}

	public final short getKind() {
		return properties[2];
	}

	public final void setKind(final short kind) {
		properties[2] = kind;
	}

	/** 0 shows the sprite steadily, n blinks it with a period of 8n frames. */
	public final void setBlinkRate(final int rate) {
		blinkRate = rate;
		// A new rate also makes a hidden sprite visible.
		visible = true;
	}

	/**
	 * After the given number of frames (the next frame for a delay below one) the listener hears
	 * onTimer(this, event); a new call replaces it.
	 */
	public final void schedule(final int delay, final byte event) {
		// A delay below 1 becomes 1, so the event comes on the next tick.
		timer = Math.max(1, delay);
		timerEvent = event;
	}

	/** Releases the sprite after the given number of frames. */
	public final void setLifetime(final short frames) {
		lifetime = frames;
	}

	public final boolean hasFlag(final int flag) {
		return (flags & flag) != 0;
	}

	public final void setFlag(final int flag, final boolean on) {
		if (on) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}

	public final void setPriority(final byte priority) {
		order = priority;
	}

	/** Attaches the effect that moves the sprite each frame. */
	public final void addEffect(final ViewAnchor effect) {
		anchor = effect;
	}

	public final void show() {
		visible = true;
	}

	public final void hide() {
		visible = false;
	}

	/** Finishes the sprite: it paints no more, its parent drops it and its listener hears onFinished. */
	public void release() {
		finish(listener);
	}

	void finish(final Action action) {
		// Finishing twice does nothing: the listener hears onFinished once.
		if ((flags & ALIVE) == 0) {
			return;
		}
		flags &= ~ALIVE;
		if (action != null) {
			action.onFinished(this);
		}
	}

	public boolean dispatchPress(final byte key) {
		return false;
	}

	public boolean dispatchRelease(final byte key) {
		return false;
	}
}
