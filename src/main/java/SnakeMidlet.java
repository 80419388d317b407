import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class: it makes the menu screen current and starts its loop. */
public final class SnakeMidlet extends MIDlet {

	private SnakeMenuScreen menu;

	protected void startApp() {
		if (menu == null) {
			GameCanvas.instance = this;
			menu = new SnakeMenuScreen();
			Display.getDisplay(this).setCurrent(menu);
			menu.start();
		} else {
			menu.resume();
		}
	}

	protected void pauseApp() {
		menu.suspend();
	}

	protected void destroyApp(final boolean unconditional) {
		menu.stop();
	}
}
