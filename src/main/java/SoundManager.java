import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Plays the sound resources /NAME.wav through MIDP media; a sound that cannot be played is skipped. */
public final class SoundManager {

	private final Vector names = new Vector();

	private final Vector players = new Vector();

	private int volume = 100;

	/** The id of a sound by its name. */
	final int load(final String name) {
		// The same name always gets the same id; ids follow the order of first load.
		if (!names.contains(name)) {
			names.addElement(name);
		}
		return names.indexOf(name);
	}

	/** Plays a sound: loops times, or without end when loops is 0; the players that have finished are closed. */
	final void play(final int id, final int loops) {
		// An unknown id plays nothing.
		if (id < 0 || id >= names.size()) {
			return;
		}
		Player player = null;
		try {
			final InputStream in = getClass().getResourceAsStream("/" + names.elementAt(id) + ".wav");
			player = Manager.createPlayer(in, "audio/x-wav");
			player.realize();
			final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			// MIDP takes -1 as endless looping, so loops 0 means forever.
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
			// Finished players are closed only when a new sound starts; backwards, so removal
			// skips none.
			for (int i = players.size() - 1; i >= 0; i--) {
				final Player done = (Player) players.elementAt(i);
				if (done.getState() != Player.STARTED) {
					done.close();
					players.removeElementAt(i);
				}
			}
			players.addElement(player);
		} catch (Exception e) {
			// a sound that cannot be played is left out, and its player closed
			if (player != null) {
				player.close();
			}
		}
	}

	public void playMusic(final int id) {
		play(id, 0);
	}

	public void setVolume(final int level) {
		// The level applies to sounds played later, not to those playing.
		volume = level;
	}

	public void stopAll() {
		for (int i = 0; i < players.size(); i++) {
			((Player) players.elementAt(i)).close();
		}
		players.removeAllElements();
	}
}
