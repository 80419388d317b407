/*
 * Tests check how sprites are ordered and drawn in a group, and how release, timers, lifetimes,
 * animation stage hand-off and property effects behave, starting the emulator before each test.
 * The Heard listener records each callback as a word, so a test can compare the whole string to
 * pin down both the order and the count of callbacks. The tick helper raises the global frame
 * count and hands the sprite a new frame number each time, and the timer test relies on this.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules of Sprite, SpriteGroup and Drawable that the games rest on. */
public class SceneGraphTest {

	/** Writes down the callbacks it hears. */
	static final class Heard implements Action {

		/**
		 * Each callback adds its word and a trailing space, so "stage finished " means exactly
		 * those two calls, in that order.
		 */
		final StringBuffer calls = new StringBuffer();

		public void onFinished(final Sprite sprite) {
			calls.append("finished ");
		}

		public void onDrawableChanged(final Sprite sprite) {
			calls.append("stage ");
		}

		/**
		 * Always allows release, so release in these tests is never vetoed.
		 */
		public boolean canRelease(final Sprite sprite) {
			return true;
		}

		public boolean onBoundReached(final Sprite sprite, final int kind, final int value) {
			calls.append("bound ");
			return true;
		}

		public void onTimer(final Sprite sprite, final int event) {
			calls.append("timer" + event + " ");
		}
	}

	private final Heard heard = new Heard();

	/**
	 * A byte counter. These tests tick far fewer than 127 times, so it never wraps.
	 */
	private byte frame;

	@Before
	public void start() throws Exception {
		Emulator.start();
	}

	/** A frame of the canvas for the sprite: its drawable animates once a frame. */
	private void tick(final Sprite sprite) {
		// Pre-incrementing frame gives each call a fresh frame number; calling sprite.tick
		// directly with the same number repeats a frame.
		GameCanvas.frameCount++;
		sprite.tick(++frame);
	}

	private static Sprite square(final int order, final int x, final int rgb) {
		final RectShape shape = new RectShape(0, 0, 4, 4);
		// Splits a packed 0xRRGGBB value into components, e.g. 0x00ff00 gives {0, 255, 0}.
		shape.setColor(new int[] { rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff });
		final Sprite sprite = new Sprite(x, 0, new Drawable(shape));
		sprite.order = order;
		return sprite;
	}

	@Test
	public void childrenPaintInTheirOrderAndFinishedOnesAreDropped() {
		final SpriteGroup group = new SpriteGroup();
		final Sprite top = square(5, 0, 0xff0000), bottom = square(1, 0, 0x0000ff), middle = square(3, 2, 0x00ff00);
		group.addChild(top);
		group.addChild(bottom);
		group.addChild(middle);
		// Added in order 5, 1, 3, the children come back linked as 1, 3, 5, so the group keeps
		// them sorted by ascending order.
		assertSame(bottom, group.getFirstChild());
		assertSame(middle, bottom.next);
		assertSame(top, middle.next);

		final Image image = Image.createImage(8, 8);
		// The clip covers the whole 8x8 image so drawing is not cut off.
		GameCanvas.currentClip = GameCanvas.makeRect(0, 0, 8, 8);
		group.draw(image.getGraphics(), 0, 0);
		final int[] pixel = new int[1];
		// Pixel (1,1) is covered by top and bottom (x 0..3) but not by middle (x 2..5), so only
		// their paint order decides its colour.
		image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals("the highest order is painted last", 0xff0000, pixel[0] & 0xffffff);

		middle.listener = heard;
		middle.release();
		// The second release must not call onFinished again.
		middle.release();
		assertEquals("released once", "finished ", heard.calls.toString());
		// The released child is unlinked only by this draw; afterwards bottom links straight to
		// top.
		group.draw(image.getGraphics(), 0, 0);
		assertSame(top, bottom.next);
	}

	@Test
	public void timersAndLifetimesCallTheListenerBack() {
		final Sprite timer = new Sprite();
		timer.listener = heard;
		// With a delay of 3, nothing fires over two frames, and the repeated frame number at the
		// next direct call is not counted; after two more frames, event 7 has fired once.
		timer.schedule(3, (byte) 7);
		tick(timer);
		tick(timer);
		timer.tick(frame);
		assertEquals("a frame counts once", "", heard.calls.toString());
		tick(timer);
		tick(timer);
		assertEquals("timer7 ", heard.calls.toString());

		// A two-frame lifetime ends the sprite: onFinished fires, ALIVE is cleared, and paint then
		// reports false.
		timer.setLifetime((short) 2);
		tick(timer);
		tick(timer);
		assertEquals("timer7 finished ", heard.calls.toString());
		assertFalse(timer.hasFlag(Sprite.ALIVE));
		assertFalse(timer.paint(0, 0, Image.createImage(1, 1).getGraphics()));
	}

	@Test
	public void animationStagesHandOnAndTheLastOneFinishes() {
		final Image sheet = GameCanvas.createImage(8, 2, 0xffffff);
		final Drawable first = new Drawable(sheet, 0, 0, 2, 2, 2), last = new Drawable(sheet, 4, 0, 2, 2, 2);
		first.setLoopCount(1);
		last.setLoopCount(1);
		first.setNext(last);
		final Sprite sprite = new Sprite(first);
		sprite.listener = heard;
		// After one frame the first stage still shows; on the second it hands over to its next
		// stage, which calls onDrawableChanged.
		tick(sprite);
		assertSame(first, sprite.getDrawable());
		tick(sprite);
		assertSame("the next stage takes over", last, sprite.getDrawable());
		assertEquals("stage ", heard.calls.toString());
		tick(sprite);
		tick(sprite);
		assertEquals("stage finished ", heard.calls.toString());

		final Drawable looping = new Drawable(sheet, 0, 0, 2, 2, 4);
		looping.setFrameDelay(2);
		// The sprite runs a copy; the check at the end confirms the source drawable still has no
		// next stage.
		final Sprite loop = new Sprite(looping.copy());
		for (int i = 0; i < 20; i++) {
			tick(loop);
		}
		assertTrue("without a loop count it never ends", loop.hasFlag(Sprite.ALIVE));
		assertNull(looping.next);
	}

	@Test
	public void effectsMoveTheirSpriteToTheBound() {
		final Sprite letter = new Sprite(0, 0, new Drawable(GameCanvas.createImage(2, 2, 0)));
		letter.listener = heard;
		final ViewAnchor fall = new PropertyEffect(letter, 16);
		fall.setAttribute(4, 9);
		fall.setAttribute(0, 10);
		fall.setAttribute(3, 4);
		letter.addEffect(fall);
		// Starting at y 0, after five frames the letter rests at y 10 and the bound callback has
		// fired once.
		for (int i = 0; i < 5; i++) {
			tick(letter);
		}
		assertEquals("stopped at the bound", 10, letter.position[1]);
		assertEquals("and told once", "bound ", heard.calls.toString());

		final Sprite popup = new Sprite(0, 4, new Drawable(GameCanvas.createImage(2, 2, 0)));
		final ViewAnchor rise = new PropertyEffect(popup, 16);
		rise.setAttribute(4, 10);
		rise.setAttribute(3, -3);
		popup.addEffect(rise);
		// Starting at y 4, this popup survives one frame and is dead after the second.
		tick(popup);
		assertTrue("it goes on past the bound", popup.hasFlag(Sprite.ALIVE));
		tick(popup);
		assertFalse("and is over once off the canvas", popup.hasFlag(Sprite.ALIVE));
	}
}
