import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: one thread that runs a frame each time the timer wakes it (the current screen ticks, then
 * the scene is painted), the keys, and the helpers the games share.
 */
public class GameCanvas extends Canvas implements Runnable {

	/** Milliseconds from one frame to the next. */
	static final int FRAME_TIME = 50;

	public static int width, height;

	/** The frames the scene has run; the scene's animations and timers go by it. */
	static int frameCount;

	/** While true the groups paint whether or not they have repaints pending: the frame is painted in full. */
	public static boolean paused;

	/** Asks for the next frame to be painted in full. */
	public static boolean forceRedraw;

	public static boolean pauseOnHide = true;

	/** The clip of the group being painted, {x, y, w, h}. */
	public static int[] currentClip;

	public static int[] fallbackColor = { 0, 0, 0 };

	public static int[] defaultBackground = { 45, 96, 24 };

	public static int[] outlineColor = { 0, 0, 0 };

	/** The running canvas. */
	public static GameCanvas screen;

	public static final SoundManager soundManager = new SoundManager();

	static MIDlet instance;

	private static final Random RANDOM = new Random();

	public byte pressedKey;

	protected final SpriteGroup rootGroup = new SpriteGroup();

	private int[] clearColor;

	private Image buffer;

	Timer timer;

	private Thread thread;

	public GameCanvas(final int w, final int h) {
		setFullScreenMode(true);
		// Full screen mode is set first, so a negative w or h takes the full-screen size of the
		// canvas.
		width = w < 0 ? getWidth() : w;
		height = h < 0 ? getHeight() : h;
		screen = this;
	}

	/** The MIDlet that started the program. */
	public static MIDlet getInstance() {
		return instance;
	}

	/** Starts the frame loop. */
	public final void start() {
		thread = new Thread(this);
		thread.start();
		timer = new Timer();
		timer.schedule(new NotifyTask(this), 0, FRAME_TIME);
	}

	/** Stops the frame loop and the sounds. */
	public final void stop() {
		// Clearing thread also ends the loop in run, which goes on only while thread is its own
		// thread.
		if (thread != null) {
			thread.interrupt();
		}
		thread = null;
		if (timer != null) {
			timer.cancel();
		}
		soundManager.stopAll();
	}

	public final void run() {
		final Thread self = Thread.currentThread();
		while (thread == self) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
				// The frame runs under the canvas's lock, which paint and GameMidlet's key
				// handlers also take, so a key never lands in the middle of a frame.
				frame();
			}
			// This stays outside the lock: serviceRepaints waits for paint, and paint needs the
			// lock.
			repaint();
			serviceRepaints();
		}
	}

	/** One frame: the application's work, then the paint. */
	void frame() {
		update();
	}

	/** The per-frame work of the application: it counts the frame, and its screen and the sprites of the scene tick. */
	protected void update() {
	}

	protected final void paint(final Graphics g) {
		synchronized (this) {
			if (buffer == null) {
				buffer = Image.createImage(width, height);
			}
			final Graphics bufferGraphics = buffer.getGraphics();
			if (clearColor != null || forceRedraw) {
				final int[] color = clearColor != null ? clearColor : fallbackColor;
				bufferGraphics.setColor(color[0], color[1], color[2]);
				bufferGraphics.fillRect(0, 0, width, height);
			}
			currentClip = makeRect(0, 0, width, height);
			// forceRedraw holds for this one paint; paused makes every group paint, and it is
			// reset afterwards.
			paused = forceRedraw;
			forceRedraw = false;
			rootGroup.draw(bufferGraphics, 0, 0);
			paused = false;
		}
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final SpriteGroup getRootGroup() {
		return rootGroup;
	}

	/** Puts a group on top of everything on screen. */
	public final void addOverlay(final Sprite group) {
		rootGroup.addChild(group);
	}

	public final void repaintAll() {
		forceRedraw = true;
	}

	public final int getFrameCount() {
		return frameCount;
	}

	/** The colour the canvas is filled with before each frame; null leaves the last frame under the next, but for frames painted in full. */
	public final void setClearColor(final int[] color) {
		clearColor = color;
	}

	/** Game actions, and 15 and 17 for the left and right soft keys, which the games treat like '*' and '#'. */
	public int getGameAction(final int key) {
		switch (key) {
			case -6:
				return 15;
			case -7:
				return 17;
			default:
				return super.getGameAction(key);
		}
	}

	protected void keyPressed(final int key) {
		// Only the low 8 bits of the key code are kept. Any release clears the value, whichever
		// key goes up.
		pressedKey = (byte) key;
	}

	protected void keyReleased(final int key) {
		pressedKey = 0;
	}

	public final void resetInput() {
		pressedKey = 0;
	}

	// Images

	/** Loads an image from the class path; a name without a leading slash is taken from the root. */
	public static Image loadImage(final String name) throws IOException {
		return Image.createImage(name.startsWith("/") ? name : "/" + name);
	}

	/** A mutable image filled with the colour 0xRRGGBB. */
	public static Image createImage(final int w, final int h, final int color) {
		final Image image = Image.createImage(w, h);
		final Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	/** A copy of the image with a one pixel frame of the colour round it. */
	public static Image outlineImage(final Image source, final int[] color) {
		// A new mutable image starts white and opaque, so transparent pixels of the source come
		// out white.
		final Image image = Image.createImage(source.getWidth(), source.getHeight());
		final Graphics g = image.getGraphics();
		g.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(color[0], color[1], color[2]);
		// drawRect covers one pixel more than its width and height, hence the - 1.
		g.drawRect(0, 0, source.getWidth() - 1, source.getHeight() - 1);
		return image;
	}

	// Colours, rectangles, numbers

	/** The colours added channel by channel, each kept within 0..255. */
	public static int[] blend(final int[] a, final int[] b) {
		final int[] c = new int[3];
		for (int i = 0; i < 3; i++) {
			c[i] = Math.max(0, Math.min(255, a[i] + b[i]));
		}
		return c;
	}

	public static int[] makeRect(final int x, final int y, final int w, final int h) {
		return new int[] { x, y, w, h };
	}

	/** The smallest rectangle holding both. */
	public static int[] union(final int[] a, final int[] b) {
		final int x = Math.min(a[0], b[0]), y = Math.min(a[1], b[1]);
		return makeRect(x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y);
	}

	public static boolean rectsOverlap(final int[] a, final int[] b) {
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/** A number from 0 to n - 1. */
	public static int random(final int n) {
		// The shift clears the sign bit, so the remainder is never negative; n must be above 0.
		return (RANDOM.nextInt() >>> 1) % n;
	}

	/** The value with leading zeros up to the number of digits. */
	public static String padNumber(final int value, final int digits) {
		final StringBuffer text = new StringBuffer(String.valueOf(value));
		// padNumber(42, 5) gives "00042"; a value already as long as digits is left as it is.
		while (text.length() < digits) {
			text.insert(0, '0');
		}
		return text.toString();
	}

	// Fixed point with 8 fraction bits, for Mover

	public static int toCell(final int pixels) {
		return pixels << 8;
	}

	/**
	 * The shift is arithmetic and rounds down: 768 is 3 pixels and -128 is -1.
	 */
	public static int toPixel(final int fixed) {
		return fixed >> 8;
	}

	public static int toPixelSpan(final int fixed) {
		return fixed >> 8;
	}

	public static int[] diff(final int[] from, final int[] to) {
		return new int[] { to[0] - from[0], to[1] - from[1] };
	}

	public static int magnitude(final int[] v) {
		// This is the sum of the absolute parts, not the straight-line length.
		return Math.abs(v[0]) + Math.abs(v[1]);
	}

	/** The unit vector from one point towards the other. */
	public static int[] direction(final int[] from, final int[] to) {
		final int[] d = diff(from, to);
		// From (0, 0) to (3, 4) the length is 7 and the result is (109, 146): the parts add up to
		// at most 256, not to a length of 256. Equal points give (0, 0).
		final int length = Math.max(1, magnitude(d));
		return new int[] { (d[0] << 8) / length, (d[1] << 8) / length };
	}

	public static int[] scale(final int[] v, final int[] factor) {
		// 256 stands for 1, so {512, 0} scaled by {128, 128} is {256, 0}. Each product must fit in
		// an int.
		return new int[] { (v[0] * factor[0]) >> 8, (v[1] * factor[1]) >> 8 };
	}
}
