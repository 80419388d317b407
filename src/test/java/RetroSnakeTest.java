/*
 * Plays RetroSnake once through the Emulator. It picks a difficulty and flips the enclosed option,
 * then checks the multiplier and the rsnake_dif record. It eats one food, crashes by circling and
 * tries again, then reopens the game to see both choices kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** RetroSnake (game 1) played from the menu. */
public class RetroSnakeTest {

	@Test
	public void playsEatsCrashesAndKeepsItsChoices() throws Exception {
		Emulator.start();
		Emulator.unbeatable(1);
		ArcadeScreen game = Emulator.play(1);
		assertEquals(4, game.state);
		final int difficulty = Emulator.getInt(game, "difficulty") % 5 + 1;
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue("then the battleground", Emulator.until(8, 10));
		// In state 8, RIGHT is expected to flip enclosed, so the expected value is the negation of
		// the current one.
		final boolean enclosed = !((Boolean) Emulator.get(game, "enclosed")).booleanValue();
		Emulator.press(Emulator.RIGHT);
		assertEquals(enclosed, Emulator.get(game, "enclosed"));
		// For example, difficulty 3 with enclosed on gives a multiplier of 6, and with it off
		// gives 3.
		final int multiplier = difficulty * (enclosed ? 2 : 1);
		assertEquals(multiplier, Emulator.getInt(game, "scoreMultiplier"));
		Emulator.press(Emulator.FIRE);
		// The record holds the difficulty int followed by the enclosed boolean.
		final DataInputStream record = GameMidlet.openRecord("rsnake_dif");
		assertEquals(difficulty, record.readInt());
		assertEquals(enclosed, record.readBoolean());
		assertTrue("move to start", Emulator.until(6, 600));
		// Two pixels one above the other at mid height must differ.
		final int[] rows = Emulator.pixels(0, GameCanvas.height / 2, 1, 2);
		assertTrue("the game area is striped", rows[0] != rows[1]);

		Emulator.press(Emulator.UP);
		assertEquals(1, game.state);
		final int length = Emulator.getInt(game, "snakeLength");
		// Steers toward 0x200 cells with 0x500 blocked, for at most 2000 frames, and stops at the
		// first score.
		for (int i = 0; i < 2000 && game.getScore() == 0 && game.state == 1; i++) {
			Emulator.go(Emulator.towards((int[][]) Emulator.get(game, "cells"), Emulator.getInt(game, "headX"),
					Emulator.getInt(game, "headY"), 0x200, 0x500));
		}
		assertEquals("the food scores by the multiplier", multiplier, game.getScore());
		// Twenty frames let the growth show in snakeLength.
		Emulator.frames(20);
		assertTrue("and the snake grows", Emulator.getInt(game, "snakeLength") > length);

		final int[] circle = { Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN };
		for (int i = 0; i < 100 && game.state == 1; i++) {
			Emulator.press(circle[i % 4]);
			final int x = Emulator.getInt(game, "headX"), y = Emulator.getInt(game, "headY");
			// After each turn, waits up to 10 frames until the head moves, so each key counts
			// before the next one; four turns in a row close a square.
			for (int f = 0; f < 10 && game.state == 1 && x == Emulator.getInt(game, "headX")
					&& y == Emulator.getInt(game, "headY"); f++) {
				Emulator.frames(1);
			}
		}
		assertTrue("the crash ends in the game-over letters", Emulator.until(9, 600));
		Emulator.press(Emulator.FIRE);
		assertEquals("try again?", 10, game.state);
		Emulator.press(Emulator.POUND);
		assertEquals(0, game.getScore());
		assertTrue(Emulator.until(6, 600));

		game = Emulator.reopen(1);
		assertEquals(difficulty, Emulator.getInt(game, "difficulty"));
		assertEquals(enclosed, Emulator.get(game, "enclosed"));
	}
}
