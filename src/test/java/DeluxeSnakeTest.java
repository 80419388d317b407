/*
 * Plays DeluxeSnake through the Emulator, steering the head by breadth-first search over the
 * cellFlags grid read by reflection. Setup opens game 0 with an unbeatable score table. One test
 * changes the difficulty and eats a pellet, then a mushroom, and checks the points and the growth.
 * It then eats pellets until ghosts appear, eats one, crashes, watches the game-over letters and
 * tries again. The other test clears a level at difficulty 5 and continues it from its save
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** DeluxeSnake (game 0) played from the menu. */
public class DeluxeSnakeTest {

	private ArcadeScreen game;

	@Before
	public void open() throws Exception {
		Emulator.start().gameType = 0;
		Emulator.midlet.onGameOver();
		Emulator.unbeatable(0);
		game = Emulator.play(0);
	}

	private int[][] cells() {
		return (int[][]) Emulator.get(game, "cellFlags");
	}

	private int field(final String name) {
		return Emulator.getInt(game, name);
	}

	/**
	 * Index i maps to column i % n and row i / n; for example, n = 20 and i = 45 give cell (5, 2).
	 * The grid is taken to be as tall as it is wide.
	 */
	private boolean anywhere(final int flags) {
		final int[][] cells = cells();
		for (int i = 0; i < cells.length * cells.length; i++) {
			if ((cells[i % cells.length][i / cells.length] & flags) != 0) {
				return true;
			}
		}
		return false;
	}

	/** Steers to the nearest cell with the goal flags, a key a frame, until done or the play stops. */
	private void steer(final int goal, final int blocked, final java.util.function.BooleanSupplier done) {
		// Steering stops after 3000 frames, when done holds, or when the state leaves 1, so a
		// crash ends it.
		for (int i = 0; i < 3000 && !done.getAsBoolean() && game.state == 1; i++) {
			Emulator.go(Emulator.towards(cells(), field("headX"), field("headY"), goal, blocked));
		}
	}

	@Test
	public void playsPelletsMushroomsAGhostACrashAndTryAgain() throws Exception {
		assertEquals(4, game.state);
		// RIGHT is expected to step the difficulty round 1 to 5; for example, 2 becomes 3 and 5
		// becomes 1.
		final int chosen = field("difficulty") % 5 + 1;
		Emulator.press(Emulator.RIGHT);
		assertEquals(chosen, field("difficulty"));
		Emulator.press(Emulator.FIRE);
		assertEquals(chosen, GameMidlet.openRecord("dsnake_dif").readInt());
		assertTrue("the level is revealed", Emulator.until(6, 600));

		Emulator.press(Emulator.LEFT);
		assertEquals(1, game.state);
		steer(0x20000, 0x40500, () -> game.getScore() > 0);
		assertTrue("a pellet scores", game.getScore() > 0);
		int count, last, score, length, pellets, steps = 0;
		// The counters are read before each step, so when the loop ends they hold their values
		// from just before the frame that changed foodPoints or lastFoodType.
		do {
			count = field("foodPoints");
			last = field("lastFoodType");
			score = game.getScore();
			length = field("snakeLength") + field("pendingGrowth");
			pellets = field("pelletCount");
			Emulator.go(Emulator.towards(cells(), field("headX"), field("headY"), 0x200, 0x40500));
		} while (count == field("foodPoints") && last == field("lastFoodType") && game.state == 1 && ++steps < 3000);
		// A repeated type adds 5 to the previous count, and any other type resets it to 5.
		assertEquals("a mushroom is worth 5, 5 more when of the last one's type",
				field("lastFoodType") == last ? count + 5 : 5, field("foodPoints"));
		// The pellets that vanished under the mushroom count 1 each; the sum is multiplied by
		// scoreMultiplier.
		assertEquals("it scores that, and a pellet under it 1", (field("foodPoints") + pellets - field("pelletCount"))
				* field("scoreMultiplier"), game.getScore() - score);
		assertEquals("and the snake grows", length + 1, field("snakeLength") + field("pendingGrowth"));

		// While any 0x8200 cell remains, the head seeks 0x40000 cells and keeps off 0x8700.
		// Otherwise it eats 0x20000 cells, and it stops once any cell has 0x80000.
		for (int i = 0; i < 3000 && !anywhere(0x80000) && game.state == 1; i++) {
			final boolean mushroom = anywhere(0x8200);
			Emulator.go(Emulator.towards(cells(), field("headX"), field("headY"), mushroom ? 0x40000 : 0x20000,
					mushroom ? 0x8700 : 0x40500));
		}
		assertTrue("the power pill turns the mushrooms into ghosts", anywhere(0x80000));
		score = game.getScore();
		// Steering continues until bonusPoints passes 10; the first ghost is expected to leave 20
		// for the next one.
		steer(0x80000, 0x40500, () -> field("bonusPoints") > 10);
		assertEquals("a ghost doubles the next one's points", 20, field("bonusPoints"));
		assertTrue(game.getScore() >= score + 10 * field("scoreMultiplier"));

		// The head seeks 0x400 cells with only 0x100 blocked and no stop test, so only the end of
		// play stops it.
		steer(0x400, 0x100, () -> false);
		assertTrue("the crash ends in the game-over banner", Emulator.until(12, 600));
		// the first letter, after the snake's head, two body parts and tail
		final Sprite letter = ((SpriteGroup) Emulator.get(game, "gameOverGroup")).getFirstChild().next.next.next.next;
		// Frames 10 to 29 fill highest[0] and frames 30 to 49 fill highest[1], since i / 30 is 0
		// or 1. Each entry keeps the smallest y seen, the top of the bounce.
		final int[] highest = { Integer.MAX_VALUE, Integer.MAX_VALUE };
		for (int i = 0; i < 50; i++) {
			Emulator.frames(1);
			if (i >= 10) {
				highest[i / 30] = Math.min(highest[i / 30], letter.position[1]);
			}
		}
		assertEquals("its letters bounce as high as ever", highest[0], highest[1]);
		Emulator.press(Emulator.FIRE);
		assertEquals("try again?", 13, game.state);
		Emulator.press(Emulator.POUND);
		assertEquals(0, game.getScore());
		assertTrue(Emulator.until(6, 600));

		// Reopening through the quit dialog shows whether the difficulty was kept.
		game = Emulator.reopen(0);
		assertEquals("the chosen difficulty is kept", chosen, field("difficulty"));
	}

	@Test
	public void clearingALevelSavesTheGameWhichCanBeContinued() throws Exception {
		while (field("difficulty") < 5) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.until(6, 600));
		Emulator.press(Emulator.DOWN);
		// The head seeks 0x60000 cells with 0x500 blocked and no stop test, so steering runs until
		// the level ends in state 7 or 8.
		steer(0x60000, 0x500, () -> false);
		assertTrue("every pellet and pill eaten: the level ends", game.state == 7 || game.state == 8);
		final DataInputStream saved = GameMidlet.openRecord("save0");
		final int score = saved.readInt();
		// save0 holds the score first, then the index of the next level.
		assertEquals("the next level is saved", 1, saved.readInt());
		assertTrue(Emulator.until(6, 1200));
		assertEquals(1, field("levelIndex"));

		// Leaving the game and opening it afresh must offer the save in state 23010806, which STAR
		// accepts.
		Emulator.midlet.exitGame();
		Emulator.frames(1);
		game = Emulator.play(0);
		assertEquals("the saved game is offered", 23010806, game.state);
		Emulator.press(Emulator.STAR);
		assertEquals(1, field("levelIndex"));
		assertEquals(score, game.getScore());
		assertTrue(Emulator.until(6, 600));
	}
}
