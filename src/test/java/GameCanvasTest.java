import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The canvas: its loop, its keys and the helpers the games share. */
public class GameCanvasTest {

	private GameMidlet midlet;

	@Before
	public void start() throws Exception {
		midlet = Emulator.start();
	}

	@Test
	public void theTimerRunsTheFramesAndTheScreenTicks() throws Exception {
		final ArcadeScreen game = Emulator.play(1);
		final int frames = midlet.getFrameCount();
		midlet.keyPressed(Emulator.FIRE);
		midlet.keyReleased(Emulator.FIRE);
		assertEquals("the difficulty is chosen; a frame's timer brings the battleground", 7, game.state);
		midlet.start();
		Thread.sleep(40 * GameCanvas.FRAME_TIME);
		synchronized (midlet) {
			midlet.stop();
		}
		assertTrue("frames ran", midlet.getFrameCount() > frames + 10);
		assertEquals("the screen ticked", 8, game.state);
	}

	@Test
	public void softKeysActLikeStarAndPound() {
		assertEquals(15, midlet.getGameAction(Emulator.SOFT_LEFT));
		assertEquals(17, midlet.getGameAction(Emulator.SOFT_RIGHT));
		assertEquals(Canvas.LEFT, midlet.getGameAction(Emulator.LEFT));
		assertEquals(Canvas.FIRE, midlet.getGameAction(Emulator.FIRE));
	}

	@Test
	public void helpers() {
		assertEquals("007", GameCanvas.padNumber(7, 3));
		assertEquals("1234", GameCanvas.padNumber(1234, 2));
		assertArrayEquals(new int[] { -2, 1, 7, 9 }, GameCanvas.union(GameCanvas.makeRect(-2, 3, 4, 4),
				GameCanvas.makeRect(1, 1, 4, 9)));
		assertTrue(GameCanvas.rectsOverlap(new int[] { 0, 0, 4, 4 }, new int[] { 3, 3, 4, 4 }));
		assertTrue(!GameCanvas.rectsOverlap(new int[] { 0, 0, 4, 4 }, new int[] { 4, 0, 4, 4 }));
		assertArrayEquals(new int[] { 255, 0, 130 }, GameCanvas.blend(new int[] { 250, 10, 100 }, new int[] { 20, -40, 30 }));
		final boolean[] seen = new boolean[5];
		for (int i = 0; i < 500; i++) {
			seen[GameCanvas.random(5)] = true;
		}
		assertArrayEquals("0 to 4, all of them", new boolean[] { true, true, true, true, true }, seen);
	}

	@Test
	public void archiveEntriesAreFoundByName() throws Exception {
		assertEquals(19 * 20, GameMidlet.readEntry(Resources.open("/levels.bin"), "49.txt").length);
		try {
			GameMidlet.readEntry(new ByteArrayInputStream(new byte[] { 0, 2, 'a', 'b', 0, 0, 0, 0 }), "00.txt");
			fail("no such entry");
		} catch (IOException e) {
			// as it should
		}
	}
}
