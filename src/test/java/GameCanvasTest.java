/*
 * Runs the real frame timer that Emulator otherwise keeps stopped, and looks up named entries in
 * an archive stream with readEntry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The canvas: its loop, and the level archive the games share. */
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
		// The keys go straight to the midlet without Emulator.press's frame, so no frame has run
		// yet.
		assertEquals("the difficulty is chosen; a frame's timer brings the battleground", 7, game.state);
		midlet.start();
		// Sleeps 40 frame times; only 10 frames are required, which leaves room for a slow timer.
		Thread.sleep(40 * GameCanvas.FRAME_TIME);
		// The loop's thread is read before stop, so its end can be awaited after it.
		final Thread loop = (Thread) Emulator.get(midlet, "thread");
		synchronized (midlet) {
			midlet.stop();
		}
		assertTrue("frames ran", midlet.getFrameCount() > frames + 10);
		assertEquals("the screen ticked", 8, game.state);
		loop.join(1000);
		assertFalse("the loop has ended", loop.isAlive());
	}

	@Test
	public void archiveEntriesAreFoundByName() throws Exception {
		// Entry 49.txt is 380 bytes, that is 19 × 20. The short hand-made stream has no 00.txt, so
		// readEntry must throw IOException.
		assertEquals(19 * 20, GameMidlet.readEntry(Resources.open("/levels.bin"), "49.txt").length);
		try {
			GameMidlet.readEntry(new ByteArrayInputStream(new byte[] { 0, 2, 'a', 'b', 0, 0, 0, 0 }), "00.txt");
			fail("no such entry");
		} catch (IOException e) {
			// as it should
		}
	}
}
