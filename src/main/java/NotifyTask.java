/*
 * Wakes one thread waiting on the canvas monitor each time the timer fires.
 */
import java.util.TimerTask;

public final class NotifyTask extends TimerTask {

	private GameCanvas target;

	public NotifyTask(final GameCanvas target) {
		this.target = target;
	}

	public final void run() {
		synchronized (target) {
			target.notify();
		}
	}
}
