import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator without a screen, stops its timer and runs its frames on the test's own
 * thread: each frame ticks the program and paints the canvas, as the loop does.
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42,
			POUND = 35;

	static GameMidlet midlet;

	private static Image screen;

	/** The program at its main menu. */
	static GameMidlet start() throws InterruptedException {
		if (midlet == null) {
			// Records are kept in memory only, so they last for this JVM and are gone on the next
			// run. The static midlet makes this run once per JVM.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "SnakeMidlet" });
			// The canvas and its timer are created on another thread, so this waits until both
			// exist.
			while (GameCanvas.screen == null || GameCanvas.screen.timer == null) {
				Thread.sleep(10);
			}
			midlet = (GameMidlet) GameCanvas.screen;
			// Holding the lock that frames() takes around each frame means the stop cannot land in
			// the middle of a timer frame.
			synchronized (midlet) {
				midlet.stop();
			}
			// This is an offscreen target the size of the canvas, so that paint has somewhere to
			// draw and pixels() can read it back.
			screen = Image.createImage(GameCanvas.width, GameCanvas.height);
			// One frame past the splash time, so the splash is over.
			frames(GameMidlet.SPLASH_TIME + 1);
		}
		// This undoes what a previous test left behind: an open game is exited, and a shown page
		// is dismissed with FIRE.
		if (midlet.game != null) {
			midlet.exitGame();
			frames(1);
		}
		if (midlet.page != null) {
			press(FIRE);
		}
		midlet.show(midlet.findMenu("menu"), 0);
		return midlet;
	}

	/** Fills a game's high-score table with scores no test reaches, so that its games end in try-again. */
	static void unbeatable(final int type) throws java.io.IOException {
		final java.io.ByteArrayOutputStream best = new java.io.ByteArrayOutputStream();
		// SCORES ints of 1000000 each, written as a record that loadScores reads back.
		for (int i = 0; i < GameMidlet.SCORES; i++) {
			new java.io.DataOutputStream(best).writeInt(1000000);
		}
		GameMidlet.saveRecord("scores" + type, best.toByteArray());
	}

	static void frames(final int n) {
		for (int i = 0; i < n; i++) {
			synchronized (midlet) {
				midlet.frame();
			}
			// Painting happens outside the lock, after the frame has ticked.
			midlet.paint(screen.getGraphics());
		}
	}

	/** The ARGB pixels of a rectangle of the last painted frame. */
	static int[] pixels(final int x, final int y, final int w, final int h) {
		final int[] argb = new int[w * h];
		screen.getRGB(argb, 0, w, x, y, w, h);
		return argb;
	}

	/** Presses and releases a key, then runs a frame. */
	static void press(final int key) {
		midlet.keyPressed(key);
		midlet.keyReleased(key);
		frames(1);
	}

	/** Presses the key, or only runs a frame when there is none (0). */
	static void go(final int key) {
		// A 0 from towards means there is no way to the goal. A frame still runs, so the game
		// keeps moving.
		if (key != 0) {
			press(key);
		} else {
			frames(1);
		}
	}

	/** Runs frames until the screen is in the state, at most the given number. */
	static boolean until(final int state, final int most) {
		// The state is checked before each frame, so this returns at once if the state is already
		// reached. After the last frame it is checked once more.
		for (int i = 0; i < most; i++) {
			if (state() == state) {
				return true;
			}
			frames(1);
		}
		return state() == state;
	}

	static int state() {
		return ((ArcadeScreen) midlet.game).state;
	}

	/** Opens the game of that type from the main menu and plays it. */
	static ArcadeScreen play(final int type) {
		midlet.show(midlet.findMenu("menu"), type);
		// The first FIRE opens the game's menu and the second picks its first item, which starts
		// play.
		press(FIRE);
		press(FIRE);
		return (ArcadeScreen) midlet.game;
	}

	/** Leaves the game through its quit dialog and opens it again from the menu. */
	static ArcadeScreen reopen(final int type) {
		// SOFT_LEFT opens the are-you-sure dialog and POUND answers yes.
		press(SOFT_LEFT);
		press(POUND);
		return play(type);
	}

	/** A field of an object, private ones too. */
	static Object get(final Object o, final String name) {
		// getDeclaredField sees only a class's own fields, so the search climbs through the
		// superclasses.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int getInt(final Object o, final String name) {
		// The field must be an int, since get hands it back boxed as an Integer.
		return ((Integer) get(o, name)).intValue();
	}

	/**
	 * The key that takes a snake with its head at (x, y) one cell along a shortest way to a cell whose flags meet
	 * the goal mask, keeping off cells whose flags meet the blocked mask; 0 when there is none.
	 */
	static int towards(final int[][] grid, final int x, final int y, final int goal, final int blocked) {
		final int w = grid.length, h = grid[0].length;
		// Breadth-first search. first holds, for each reached cell at index x * h + y, the key of
		// the first move on its way (with h 20, (2, 3) is 43). A 0 means unvisited, which is why
		// the keys must be nonzero.
		final int[] first = new int[w * h];
		final java.util.LinkedList queue = new java.util.LinkedList();
		final int[][] moves = { { -1, 0, LEFT }, { 1, 0, RIGHT }, { 0, -1, UP }, { 0, 1, DOWN } };
		// The start cell's own flags are never tested against the goal.
		first[x * h + y] = -99;
		queue.add(new int[] { x, y });
		while (!queue.isEmpty()) {
			final int[] c = (int[]) queue.removeFirst();
			for (int i = 0; i < 4; i++) {
				// The moves wrap around the edges, and adding w or h keeps -1 from going negative:
				// (0 - 1 + w) % w is w - 1.
				final int nx = (c[0] + moves[i][0] + w) % w, ny = (c[1] + moves[i][1] + h) % h;
				if (first[nx * h + ny] != 0 || (grid[nx][ny] & blocked) != 0) {
					continue;
				}
				first[nx * h + ny] = first[c[0] * h + c[1]] == -99 ? moves[i][2] : first[c[0] * h + c[1]];
				// The goal is tested as soon as a cell is first reached, so the nearest cell wins,
				// and ties go by the order left, right, up, down.
				if ((grid[nx][ny] & goal) != 0) {
					return first[nx * h + ny];
				}
				queue.add(new int[] { nx, ny });
			}
		}
		return 0;
	}
}
