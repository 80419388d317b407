/*
 * Drives BattleSnake through the shared Emulator on the test thread, one key or frame at a time,
 * reading private fields of the game by reflection. Setup selects game 2 and fills its score table
 * with 1000000s, so that a game over ends in try-again. One test waits for an enemy to come out,
 * chases it until one dies, then crashes until no lives remain and answers try-again. The other
 * writes a save record of six ints and checks that the continued game starts from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** BattleSnake (game 2) played from the menu, its enemy snakes included. */
public class BattleSnakeTest {

	private ArcadeScreen game;

	@Before
	public void open() throws Exception {
		Emulator.start().gameType = 2;
		Emulator.midlet.onGameOver();
		// Every slot of the table holds 1000000, a score no test reaches.
		Emulator.unbeatable(2);
	}

	private int field(final String name) {
		return Emulator.getInt(game, name);
	}

	/** Steers the head to the cell, a key a frame, keeping off walls, generators and bodies. */
	private void steerTo(final int col, final int row) {
		// The grid is copied column by column, so marking the target does not change the game's
		// own cells.
		final int[][] cells = (int[][]) Emulator.get(game, "cells");
		final int[][] marked = new int[cells.length][];
		for (int i = 0; i < cells.length; i++) {
			marked[i] = (int[]) cells[i].clone();
		}
		// The target cell gets only the goal bit, so none of the blocked bits 0xA00500 remain on
		// it.
		marked[col][row] = 0x40000000;
		// towards gives 0 when no path exists, and go then only runs a frame.
		Emulator.go(Emulator.towards(marked, field("headCol"), field("headRow"), 0x40000000, 0xA00500));
	}

	@Test
	public void enemiesComeOutAndDieThenTheLivesRunOut() throws Exception {
		game = Emulator.play(2);
		assertEquals(4, game.state);
		Emulator.press(Emulator.FIRE);
		// play leaves the game in state 4; FIRE must lead to state 6 within 1000 frames, and a
		// direction key then starts play in state 1.
		assertTrue("the board opens", Emulator.until(6, 1000));
		Emulator.press(Emulator.LEFT);
		assertEquals(1, game.state);
		final Vector enemies = (Vector) Emulator.get(game, "ghosts");
		// Waits up to 200 frames, checking the same Vector reference each frame.
		for (int i = 0; i < 200 && enemies.isEmpty(); i++) {
			Emulator.frames(1);
		}
		assertTrue("an enemy comes out of a generator", enemies.size() > 0);
		final MazeChaser first = (MazeChaser) enemies.firstElement();
		for (int i = 0; i < 200 && Emulator.getInt(first, "ticks") == 0; i++) {
			Emulator.frames(1);
		}
		// aggression is set to the first non-zero ticks value, for example 1. The next loop waits
		// for ticks to change, and the assertion expects the change to be back to 0.
		first.aggression = Emulator.getInt(first, "ticks");
		for (int i = 0; i < 200 && Emulator.getInt(first, "ticks") == first.aggression; i++) {
			Emulator.frames(1);
		}
		assertEquals("a life lost as its count reached it: the wide turn comes all the same", 0,
				Emulator.getInt(first, "ticks"));

		// Runs up to 20000 frames until killedGhosts is non-zero. While an enemy is out, the head
		// chases it once its cell has bit 0x100 and otherwise heads for 0x20000 cells. State 14 is
		// answered with POUND, and state 6 with DOWN.
		for (int i = 0; i < 20000 && field("killedGhosts") == 0; i++) {
			if (game.state == 1 && !enemies.isEmpty()) {
				final MazeChaser enemy = (MazeChaser) enemies.firstElement();
				final int[][] cells = (int[][]) Emulator.get(game, "cells");
				if ((cells[enemy.col][enemy.row] & 0x100) != 0) {
					steerTo(enemy.col, enemy.row);
				} else {
					// the enemy is not on its cell (yet): eat on till it is
					Emulator.go(Emulator.towards(cells, field("headCol"), field("headRow"), 0x20000, 0xA00500));
				}
			} else if (game.state == 14) {
				Emulator.press(Emulator.POUND);
			} else {
				Emulator.go(game.state == 6 ? Emulator.DOWN : 0);
			}
		}
		// A kill must bring at least 50 points times the multiplier.
		assertTrue("an enemy dies, for points",
				field("killedGhosts") > 0 && game.getScore() >= 50 * field("scoreMultiplier"));

		for (int i = 0; i < 1000 && game.state != 1; i++) {
			Emulator.go(game.state == 6 ? Emulator.DOWN : 0);
		}
		int lives = field("lives");
		// The head is steered toward 0x400 cells with only 0x100 blocked, so it crashes. Each stop
		// in state 6 must show fewer lives than the last count, which is then updated.
		for (int i = 0; i < 20000 && game.state != 13; i++) {
			if (game.state == 1) {
				Emulator.go(Emulator.towards((int[][]) Emulator.get(game, "cells"), field("headCol"), field("headRow"),
						0x400, 0x100));
			} else if (game.state == 6) {
				assertTrue("a crash costs a life", field("lives") < lives);
				lives = field("lives");
				Emulator.press(Emulator.DOWN);
			} else {
				Emulator.frames(1);
			}
		}
		assertEquals("the lives have run out: game over", 13, game.state);
		Emulator.press(Emulator.FIRE);
		assertEquals("try again?", 14, game.state);
		Emulator.press(Emulator.POUND);
		assertEquals(0, game.getScore());
		assertTrue(Emulator.until(6, 1000));
	}

	@Test
	public void aSavedGameContinuesAtItsLevel() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// Written with DataOutputStream, so each value takes four big-endian bytes.
		final int[] saved = { 700, 6, 3, 3, 15, 4 };
		for (int i = 0; i < saved.length; i++) {
			out.writeInt(saved[i]);
		}
		GameMidlet.saveRecord("save2", bytes.toByteArray());
		game = Emulator.play(2);
		// STAR on the opening screen continues the saved game.
		Emulator.press(Emulator.STAR);
		assertEquals(700, game.getScore());
		assertEquals("score, level, delay and lives as saved", 6, field("level"));
		assertEquals(3, field("moveDelay"));
		assertEquals(4, field("lives"));
		assertEquals("and the enemies of level 6", 7, field("startLength"));
		assertTrue(Emulator.until(6, 1000));
	}
}
