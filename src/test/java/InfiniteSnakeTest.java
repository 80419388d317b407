/*
 * Plays InfiniteSnake through the Emulator using SnakeGame's fields directly. It changes the
 * difficulty and checks its record, eats food, kills one enemy snake and grows the snake to length
 * 6. It then crashes by circling, answers try-again with the right soft key and reopens the game
 * to check the kept difficulty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** InfiniteSnake (game 3) played from the menu, an enemy included. */
public class InfiniteSnakeTest {

	private SnakeGame game;

	/** One key toward the nearest cell with the goal flags, keeping off bodies, bombs and obstructions. */
	private void steer(final int goal) {
		// Every search in this test keeps off cells with any bit of 0x800500.
		Emulator.go(Emulator.towards(game.grid, game.snake.headX, game.snake.headY, goal, 0x800500));
	}

	@Test
	public void eatsKillsAnEnemyHeadOnCrashesAndTriesAgain() throws Exception {
		Emulator.start();
		Emulator.unbeatable(3);
		game = (SnakeGame) Emulator.play(3);
		assertEquals(512, game.state);
		// One RIGHT is expected to step the difficulty round 1 to 5.
		final int difficulty = game.difficulty % 5 + 1;
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(difficulty, GameMidlet.openRecord("isnake_dif").readInt());
		assertTrue("move to start", Emulator.until(517, 600));
		Emulator.press(Emulator.UP);
		assertEquals(518, game.state);

		for (int i = 0; i < 1000 && game.getScore() == 0; i++) {
			steer(0x200);
		}
		assertEquals("food scores", 10 * game.scoreMultiplier, game.getScore());

		final Vector enemies = ((InfiniteSnakeScreen) game).enemies;
		int killed = 0;
		// Each pass handles one state: 516 is answered with POUND and 517 with UP. Without play or
		// an enemy, the head seeks food; otherwise it chases the first enemy's head.
		for (int i = 0; i < 20000 && killed == 0; i++) {
			final int score = game.getScore();
			if (game.state == 516) {
				Emulator.press(Emulator.POUND);
			} else if (game.state == 517) {
				Emulator.press(Emulator.UP);
			} else if (game.state != 518 || enemies.isEmpty()) {
				steer(0x200);
			} else {
				final Snake enemy = (Snake) enemies.firstElement();
				// A head outside the grid cannot be indexed, so only a frame runs.
				if (SnakeGame.inBounds(enemy.headX, enemy.headY)) {
					final int cell = game.grid[enemy.headX][enemy.headY];
					// Marks the enemy's head cell with a goal bit for the search only. The old
					// flags are restored before the key is sent, so the game sees its own grid.
					game.grid[enemy.headX][enemy.headY] = 0x40000000;
					final int key = Emulator.towards(game.grid, game.snake.headX, game.snake.headY, 0x40000000, 0x800500);
					game.grid[enemy.headX][enemy.headY] = cell;
					Emulator.go(key);
				} else {
					Emulator.frames(1);
				}
			}
			// A gain of 50 times the multiplier within one pass counts as a kill; food alone
			// brings 10 times.
			if (game.state == 518 && game.getScore() - score >= 50 * game.scoreMultiplier) {
				killed++;
			}
		}
		assertTrue("an enemy comes in and dies, for points, and the player lives on", killed > 0);

		// At length 6 a tight four-key circle runs into the snake's own body.
		for (int i = 0; i < 3000 && game.snake.length < 6 && game.state == 518; i++) {
			steer(0x200);
		}
		assertTrue("the food makes the snake grow", game.snake.length >= 6);
		final int[] circle = { Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN };
		for (int i = 0; i < 100 && game.state == 518; i++) {
			Emulator.press(circle[i % 4]);
			// Waits getSpeed frames after each turn, so the head moves before the next key.
			Emulator.frames(game.snake.getSpeed());
		}
		assertTrue("a crash, then try again?", Emulator.until(516, 600));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals("the right soft key says yes", 517, game.state);
		assertEquals(0, game.getScore());

		game = (SnakeGame) Emulator.reopen(3);
		assertEquals("the difficulty is kept", difficulty, game.difficulty);
	}
}
