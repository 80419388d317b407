/** The base of a game screen: a group the size of the game area, and the hooks the framework calls on it. */
public abstract class Component extends SpriteGroup {

	/**
	 * The screen starts at its parent's origin; GameMidlet adds it to the root group.
	 */
	public Component(final int width, final int height) {
		super(0, 0, width, height);
	}

	/** Starts a new game. */
	public abstract void start();

	/** Offers to continue the saved game. */
	public abstract void showContinueDialog();

	/** Lets go of what the screen holds, before the framework leaves it. */
	public abstract void destroy();

	/** Starts the screen's music, after the program comes back to the foreground. */
	public abstract void startMusic();

	/** The back key: true when the screen is to be left at once. */
	public abstract boolean handleBack();

	/** The score for the high-score table. */
	public abstract int getScore();

	/** The frame's work; false once the screen is finished. */
	public abstract boolean tick();

	/**
	 * Gets each key press that GameMidlet does not take for its menus, pages or soft keys.
	 */
	public abstract void handleKey(int key);

	/**
	 * Called on a key release, and only while the game runs.
	 */
	public abstract void dispatchKey(int key);

	/** Whether the in-game menu may open now. */
	public abstract boolean isReady();

	/** The in-game menu is shown (true) or hidden (false) over the screen. */
	public abstract void setMenuShown(boolean shown);
}
