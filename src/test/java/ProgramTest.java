/*
 * Tests the shell around the games on the shared MIDlet. It covers each of the four games' menu,
 * instruction and score pages, and starting, pausing and quitting each game through its quit
 * dialog. It also covers the record store and the entry of a score into a high-score table when a
 * game is left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The program: its menus, the way into and out of each game, its records and high scores. */
public class ProgramTest {

	private GameMidlet midlet;

	@Before
	public void start() throws Exception {
		midlet = Emulator.start();
	}

	@Test
	public void theMenuOffersTheFourGamesTheirInstructionsAndScores() {
		assertNull("the splash is over", midlet.page);
		assertSame(midlet.findMenu("menu"), midlet.menu);
		final String[] names = { "DeluxeSnake", "RetroSnake", "BattleSnake", "InfiniteSnake" };
		for (int type = 0; type < 4; type++) {
			midlet.show(midlet.findMenu("menu"), type);
			// show selects the entry for the type, and gameType must follow it.
			assertEquals(names[type], midlet.getSnakeName(midlet.gameType));
			Emulator.press(Emulator.FIRE);
			assertSame(midlet.findMenu("game"), midlet.menu);
			// DOWN then FIRE in the game menu opens the instructions; after FIRE closes them, two
			// DOWNs and FIRE open the scores.
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			assertNotNull("instructions", midlet.page);
			int sprites = 0;
			// Counts the page's sprites by following next from the first child.
			for (Sprite s = midlet.page.getFirstChild(); s != null; s = s.next) {
				sprites++;
			}
			assertTrue("with the things the game names drawn", sprites > 3);
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			assertNotNull("high scores", midlet.page);
			Emulator.press(Emulator.FIRE);
			assertEquals("the pages and the menu after them are the chosen game's", type, midlet.gameType);
			// SOFT_LEFT returns from the game menu to the main menu.
			Emulator.press(Emulator.SOFT_LEFT);
			assertSame(midlet.findMenu("menu"), midlet.menu);
		}
	}

	@Test
	public void eachGameStartsPausesAndIsLeftThroughTheQuitDialog() {
		final BitmapFont menuFont = midlet.getFont();
		for (int type = 0; type < 4; type++) {
			final ArcadeScreen game = Emulator.play(type);
			assertNotNull(game);
			// Five frames run before the pause, so the game is already moving.
			Emulator.frames(5);
			Emulator.press(Emulator.SOFT_RIGHT);
			assertSame("the in-game menu", midlet.findMenu("pause"), midlet.menu);
			assertSame("in the menu font", menuFont, midlet.getFont());
			final int state = game.state;
			Emulator.frames(5);
			assertEquals("the game stands still", state, game.state);
			Emulator.press(Emulator.FIRE);
			assertNull(midlet.menu);
			Emulator.press(Emulator.FIRE);
			// RetroSnake has one more screen: up to 10 frames to reach state 8, then FIRE.
			if (type == 1) {
				Emulator.until(8, 10);
				Emulator.press(Emulator.FIRE);
			}
			// The opening state of the board for types 0 to 3 in order.
			assertTrue("the board opens", Emulator.until(new int[] { 11, 5, 12, 514 }[type], 200));
			final int reveal = game.state;
			// The strip of the last two font lines is captured before the dialog and compared
			// after it closes.
			final int top = GameCanvas.height - 2 * midlet.getFont().height;
			final int[] strip = Emulator.pixels(0, top, GameCanvas.width, GameCanvas.height - top);
			Emulator.press(Emulator.SOFT_LEFT);
			// 23010805 is the quit question; the 100 frames under it must leave the state
			// unchanged.
			assertEquals("are you sure?", 23010805, game.state);
			Emulator.frames(100);
			assertEquals("the board opening stands still under it", 23010805, game.state);
			Emulator.press(Emulator.SOFT_LEFT);
			assertEquals("no: the game goes on where it was", reveal, game.state);
			assertArrayEquals("and the dialog leaves no trace", strip,
					Emulator.pixels(0, top, GameCanvas.width, GameCanvas.height - top));
			// Type 3 waits for state 517, and the others for 6.
			assertTrue("move to start", Emulator.until(type == 3 ? 517 : 6, 1000));
			Emulator.press(Emulator.SOFT_LEFT);
			// POUND answers yes, and one frame lets the exit take effect.
			Emulator.press(Emulator.POUND);
			Emulator.frames(1);
			assertNull("yes: back to the menu", midlet.game);
			assertSame(midlet.findMenu("menu"), midlet.menu);
			assertSame("in the menu font", menuFont, midlet.getFont());
		}
	}

	@Test
	public void recordsKeepTheirDataAndAMissingOneIsAnIOException() throws Exception {
		GameMidlet.saveRecord("test", new byte[] { 0, 0, 0, 42 });
		// Saving under the same name replaces the earlier data.
		GameMidlet.saveRecord("test", new byte[] { 0, 0, 0, 7 });
		assertEquals(7, GameMidlet.openRecord("test").readInt());
		try {
			GameMidlet.openRecord("none");
			fail("there is no such record");
		} catch (IOException e) {
			// as it should
		}
	}

	@Test
	public void aScoreAboveTheLowestEntersTheTableWhenTheGameIsLeft() throws Exception {
		midlet.gameType = 1;
		midlet.onGameOver();
		// With scores1 saved empty, loadScores is expected to give the table that starts from 50.
		GameMidlet.saveRecord("scores1", new byte[0]);
		final int[] table = midlet.loadScores(1);
		assertEquals("RetroSnake's table starts from 50", 50, table[0]);
		// isHighScore needs more than the lowest entry; an equal score is not enough.
		assertFalse(midlet.isHighScore(table[GameMidlet.SCORES - 1]));
		assertTrue(midlet.isHighScore(table[GameMidlet.SCORES - 1] + 1));

		final ArcadeScreen game = Emulator.play(1);
		// The score is set on SnakeGameScreen's own field, without playing.
		final Field score = SnakeGameScreen.class.getDeclaredField("score");
		score.setAccessible(true);
		score.setInt(game, 45);
		// Leaving the game shows the table: 45 comes second, the entries after it move down one
		// and the old lowest drops out.
		midlet.exitGame();
		Emulator.frames(1);
		assertNotNull("the table is shown", midlet.page);
		final int[] after = midlet.loadScores(1);
		assertEquals(50, after[0]);
		assertEquals(45, after[1]);
		assertEquals(table[1], after[2]);
		assertEquals("the lowest has gone", table[GameMidlet.SCORES - 2], after[GameMidlet.SCORES - 1]);
	}
}
