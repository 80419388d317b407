import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The application: it picks the grid size and the game area for the canvas, holds the font, the texts, the
 * records, saved games, high scores and sounds, runs the splash and the menus, and starts, pauses and leaves the
 * game screens. SnakeMenuScreen fills in its hooks.
 */
public class GameMidlet extends GameCanvas {

	/** Number of entries of a high-score table. */
	static final int SCORES = 5;

	/** Frames the splash stays, unless a key is pressed. */
	static final int SPLASH_TIME = 40;

	public static int gridSize, hudHeight, screenWidth, screenHeight;

	public static int musicTrack = -1;

	/** Puts "# " and "* " before the yes and no of dialogs. */
	public static boolean useMarkers = true;

	/** The blink rate of prompts. */
	public static int blinkRate = 2;

	public BitmapFont font;

	public int gameType, lives, volume, difficulty, pixelSize, speed, tileSize, menuWidth, areaWidth, areaHeight;

	public String splashImage;

	public boolean soundEnabled, autoRepeat, musicOn;

	public int[] defaultColor;

	public Drawable[] arrowSprites;

	public Drawable menuIcon;

	private final MIDlet midlet;

	private final Hashtable texts = new Hashtable();

	private final Hashtable menus = new Hashtable();

	private boolean started;

	private int splashTime;

	Component game;

	private boolean running, leaving, pauseOpen;

	String[] menu;

	int selected;

	SpriteGroup menuGroup, page;

	private int pageTop;

	public GameMidlet(final MIDlet midlet, final int w, final int h) {
		super(w, h);
		this.midlet = midlet;
		// These hooks run from this constructor, before any subclass field initialisers or
		// constructor body. The grid size comes first because screenHeight takes hudHeight off the
		// height.
		initGridSizes();
		loadFont();
		computeAreaWidth();
		computeAreaHeight();
		screenWidth = Math.min(width, areaWidth);
		screenHeight = Math.min(height - hudHeight, areaHeight);
		loadTexts();
		menus.put("menu", new String[] { "G0", "G1", "G2", "G3", "M_SOUND", "M_EXIT" });
		menus.put("game", new String[] { "M_PLAY", "M_INSTRUCTIONS", "M_HIGHSCORES", "M_BACK" });
		menus.put("pause", new String[] { "M_RESUME", "M_SOUND", "M_QUIT" });
	}

	// Hooks

	/** The grid size and the HUD height for the canvas width. */
	public void initGridSizes() {
		// A width of 240 gives a grid size of 18 and a HUD 27 high.
		gridSize = width < 176 ? 8 : width < 240 ? 12 : width < 320 ? 18 : width < 480 ? 24 : width < 640 ? 36 : 48;
		hudHeight = gridSize + gridSize / 2;
	}

	public void loadFont() {
	}

	/** The splash, then the menu. */
	public void onStart() {
		setClearColor(defaultColor);
		loadArrowSprites();
		final Sprite vendor = addLabel(rootGroup, Branding.vendor, (short) 0, 0);
		vendor.position[0] = width / 2;
		vendor.setBottom(height - gridSize);
		try {
			final Sprite splash = new Sprite(new Drawable(loadImage(splashImage)));
			splash.position[0] = width / 2;
			splash.position[1] = height / 2;
			rootGroup.insertChild(splash, 0);
		} catch (IOException e) {
			// the vendor stands alone
		}
		// 40 frames of 50 ms each keep the splash up for two seconds.
		splashTime = SPLASH_TIME;
	}

	public void showMenu() {
		showMenuState();
	}

	public void showMenuState() {
		show(findMenu("menu"), 0);
	}

	public void drawMenuBackground(final SpriteGroup group) {
	}

	public void releaseMenuResources() {
		rootGroup.clearChildren();
	}

	public void loadArrowSprites() {
		// show uses entries 1 and 3 as the left and right arrows.
		arrowSprites = new Drawable[] { new Drawable(), new Drawable(), new Drawable(), new Drawable() };
	}

	public Sprite createSprite(final String key) {
		return null;
	}

	public Component createGameScreen() {
		return null;
	}

	public String getSnakeName(final int type) {
		return "";
	}

	/** The best score of a game's table when no one has played yet. */
	public int getScoreValue(final int type) {
		return 0;
	}

	/** How far apart the scores of a game's table start. */
	public int getPointValue(final int type) {
		return 0;
	}

	/** Whether the game keeps a saved game to continue. */
	public boolean isModeEnabled(final int type) {
		return false;
	}

	public int[] getAccentColors() {
		return MenuTheme.menuColor;
	}

	public int[] getBorderColors() {
		return MenuTheme.menuColor;
	}

	public int[] getHighlightColors() {
		return MenuTheme.menuColor;
	}

	public int[] getShadowColors() {
		return MenuTheme.menuColor;
	}

	public int[] getTrimColors() {
		return MenuTheme.menuColor;
	}

	/** The width of the game area a screen needs. */
	protected void computeAreaWidth() {
		areaWidth = width;
	}

	/** The height of the game area a screen needs. */
	protected void computeAreaHeight() {
		areaHeight = height;
	}

	// Font and texts

	public final BitmapFont getFont() {
		return font;
	}

	public final void setFont(final BitmapFont font) {
		this.font = font;
	}

	private void loadTexts() {
		try {
			final InputStream in = getClass().getResourceAsStream("/texts.txt");
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing resource throws here; the texts then stay empty and getText returns its
			// defaults.
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			final String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				// Lines are split at '\n' alone, so a '\r' before it stays at the end of the
				// value.
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				final String line = all.substring(start, end);
				final int equals = line.indexOf('=');
				// A line with no '=', or with '=' first, is skipped; a later key replaces an
				// earlier one.
				if (equals > 0) {
					texts.put(line.substring(0, equals), unescape(line.substring(equals + 1)));
				}
				start = end + 1;
			}
		} catch (Exception e) {
			// the callers' defaults stand
		}
	}

	/** Turns the two characters \n into a line break. */
	private static String unescape(final String value) {
		final StringBuffer text = new StringBuffer(value);
		// Walking backwards, a deletion never moves a position still to be read. There is no
		// escape for a literal backslash followed by n.
		for (int i = text.length() - 2; i >= 0; i--) {
			if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
				text.deleteCharAt(i + 1);
				text.setCharAt(i, '\n');
			}
		}
		return text.toString();
	}

	public final String getText(final String key, final String def) {
		final String text = (String) texts.get(key);
		return text != null ? text : def;
	}

	public final String getText(final String key) {
		return getText(key, key);
	}

	/** A text on a box in a group, centred in it; the sprite is returned for the caller to place and listen to. */
	public final Sprite addLabel(final SpriteGroup group, final String text, final short id, final int flags) {
		return addLabel(group, text, id, flags, new int[4]);
	}

	/** The same, on a box padded by {left, top, right, bottom}. */
	public final Sprite addLabel(final SpriteGroup group, final String text, final short id, final int flags,
			final int[] padding) {
		// The label wraps at the canvas width less one grid cell. It sits at the middle of the
		// group's width and height.
		final OptionMenu label = new OptionMenu(font, new Alignment(-1, 0, 42, width - gridSize), text, padding);
		final Sprite sprite = new Sprite(new Drawable(label));
		final int[] bounds = group.getBounds();
		sprite.position[0] = bounds[2] / 2;
		sprite.position[1] = bounds[3] / 2;
		sprite.properties[2] = id;
		group.addChild(sprite);
		return sprite;
	}

	// Records, saved games, level data

	/** The first record of a record store; an IOException when there is none. */
	public static DataInputStream openRecord(final String name) throws IOException {
		// Record ids start at 1. The stream reads an array already fetched, so the store can close
		// before returning. Any failure, a missing store included, becomes an IOException.
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			throw new IOException(name + ": " + e);
		}
	}

	/** Keeps the data as the first record of a record store. */
	public static void saveRecord(final String name, final byte[] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// In a new store the first record added gets id 1, which later saves overwrite. A
				// failed save is only printed.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Keeps the saved game of the current game. */
	public final void saveState(final byte[] data) {
		saveRecord("save" + gameType, data);
	}

	/** The saved game of the current game. */
	public final DataInputStream openState() throws IOException {
		return openRecord("save" + gameType);
	}

	/** The game is over: its saved game goes. */
	public final void onGameOver() {
		try {
			RecordStore.deleteRecordStore("save" + gameType);
		} catch (Exception e) {
			// there was none
		}
	}

	/**
	 * An entry of an archive: a sequence of (UTF name, int length, bytes). An IOException (EOFException) when
	 * the archive has no such entry.
	 */
	public static byte[] readEntry(final InputStream in, final String name) throws IOException {
		final DataInputStream data = new DataInputStream(in);
		// Each entry before the wanted one is read whole into memory and dropped.
		while (true) {
			final String entry = data.readUTF();
			final byte[] bytes = new byte[data.readInt()];
			data.readFully(bytes);
			if (entry.equals(name)) {
				data.close();
				return bytes;
			}
		}
	}

	/** The high-score table of a game, best first. */
	final int[] loadScores(final int type) {
		final int[] scores = new int[SCORES];
		try {
			final DataInputStream in = openRecord("scores" + type);
			for (int i = 0; i < SCORES; i++) {
				scores[i] = in.readInt();
			}
		} catch (IOException e) {
			// A missing or short record gives defaults for every entry: a best score of 1000 with
			// a point value of 500 gives 1000, 900, 800, 700, 600.
			for (int i = 0; i < SCORES; i++) {
				scores[i] = getScoreValue(type) - i * getPointValue(type) / SCORES;
			}
		}
		return scores;
	}

	/** Whether the score enters the current game's table, which then keeps it when the game is left. */
	public final boolean isHighScore(final int score) {
		// A score equal to the last entry does not enter.
		return score > loadScores(gameType)[SCORES - 1];
	}

	/**
	 * The score must beat the last entry, as isHighScore checks. It goes below entries equal to it
	 * and the last entry drops off: 35 in 50, 40, 30, 20, 10 gives 50, 40, 35, 30, 20.
	 */
	private void enterScore(final int score) throws IOException {
		final int[] scores = loadScores(gameType);
		int i = SCORES - 1;
		for (; i > 0 && scores[i - 1] < score; i--) {
			scores[i] = scores[i - 1];
		}
		scores[i] = score;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		for (i = 0; i < SCORES; i++) {
			out.writeInt(scores[i]);
		}
		saveRecord("scores" + gameType, bytes.toByteArray());
	}

	// Sounds

	public final int soundId(final String name) {
		return soundManager.load(name);
	}

	/** Plays a sound loops times, or without end when loops is 0 (the music, while musicOn). */
	public static void playSound(final int id, final int loops) {
		// The running canvas must be a GameMidlet. Music (loops 0) needs both soundEnabled and
		// musicOn.
		final GameMidlet midlet = (GameMidlet) screen;
		if (midlet.soundEnabled && (loops != 0 || midlet.musicOn)) {
			soundManager.play(id, loops);
		}
	}

	public static void stopSounds() {
		soundManager.stopAll();
	}

	// The frame, the flow between menu and game

	/** The frame; while a game is stopped (the in-game menu, the quit dialog) its scene and its frames stand still. */
	protected final void update() {
		// While a game is stopped frameCount holds, so its animations and timers wait. The first
		// frame only runs onStart.
		if (running || game == null) {
			frameCount++;
		}
		if (!started) {
			started = true;
			onStart();
			return;
		}
		// A key press sets splashTime to 1, so the splash ends on the next frame.
		if (splashTime > 0 && --splashTime == 0) {
			rootGroup.clearChildren();
			showMenu();
		}
		// exitGame called during a tick takes effect on the next frame.
		if (leaving) {
			leaveGame();
		} else if (game != null && running && !game.tick()) {
			leaveGame();
		}
		if (running || game == null) {
			// The cast wraps, so frame 300 ticks the sprites with 44.
			rootGroup.tick((byte) frameCount);
		}
	}

	/** Runs or stops the game screen and its sprites, as under the in-game menu and the quit dialog. */
	public final void setRunning(final boolean running) {
		this.running = running;
		repaintAll();
	}

	/** Leaves the game screen after this frame. */
	public final void exitGame() {
		leaving = true;
	}

	private void play() {
		releaseMenuResources();
		menu = null;
		menuGroup = null;
		game = createGameScreen();
		rootGroup.addChild(game);
		running = true;
		repaintAll();
		try {
			// Opening and closing the record only tests for a saved game. The continue dialog
			// comes only when one exists and the game keeps saved games.
			openState().close();
			if (isModeEnabled(gameType)) {
				game.showContinueDialog();
				return;
			}
		} catch (IOException e) {
			// nothing saved
		}
		game.start();
	}

	/** Back to the menu; a score that enters the table is kept and the table shown. */
	private void leaveGame() {
		final Component gameScreen = game;
		game = null;
		leaving = running = pauseOpen = false;
		gameScreen.destroy();
		rootGroup.clearChildren();
		setClearColor(defaultColor);
		stopSounds();
		// The score is read after destroy and after the scene is cleared, so getScore must still
		// answer then. A score of 0 or less never enters the table.
		final int score = gameScreen.getScore();
		try {
			if (score > 0 && isHighScore(score)) {
				enterScore(score);
				showScores();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		showMenu();
	}

	private void openPause() {
		running = false;
		pauseOpen = true;
		game.setMenuShown(true);
		show(findMenu("pause"), 0);
	}

	private void closePause() {
		// menuGroup must be the in-game menu that openPause showed.
		menuGroup.release();
		menuGroup = null;
		menu = null;
		pauseOpen = false;
		game.setMenuShown(false);
		running = true;
	}

	/** Stops the sounds, and opens the in-game menu when it may open. */
	public final void suspend() {
		stopSounds();
		if (pauseOnHide && game != null && !pauseOpen && game.isReady()) {
			openPause();
		}
	}

	public final void resume() {
		if (game != null) {
			game.startMusic();
		}
	}

	private void exit() {
		stop();
		midlet.notifyDestroyed();
	}

	// Menus

	/** The menu of that name: the keys of its entries. */
	public final Object findMenu(final String name) {
		return menus.get(name);
	}

	/** Shows a menu with one entry selected; in the main menu the selected game sets the colours. */
	public final void show(final Object items, final int index) {
		menu = (String[]) items;
		selected = index;
		// The main menu is recognised by identity, so menus must be passed as the arrays findMenu
		// returns. Its first four entries are the games, so moving onto one sets gameType.
		if (menu == findMenu("menu") && index < 4) {
			gameType = index;
		}
		if (menuGroup != null) {
			menuGroup.release();
		}
		menuGroup = new SpriteGroup();
		final int[] color = MenuTheme.menuColor;
		final int line = font.height + gridSize / 2;
		// Rows are centred on the canvas. With a height of 320, 4 entries, a font 14 high and a
		// grid of 24, rows are 26 apart and the first is centred at 121.
		int y = (height - menu.length * line) / 2 + line / 2;
		menuWidth = 0;
		for (int i = 0; i < menu.length; i++, y += line) {
			// menuColor is set for each label as it is made and restored after the loop.
			MenuTheme.menuColor = i == selected ? getHighlightColors() : getAccentColors();
			final OptionMenu label = new OptionMenu(font, new Alignment(-1, 0, 50, Integer.MAX_VALUE), entry(menu[i]),
					new int[] { 2, 1, 2, 1 });
			label.setOutline(i == selected ? getShadowColors() : getBorderColors());
			final Sprite sprite = new Sprite(width / 2, y, new Drawable(label));
			menuGroup.addChild(sprite);
			// The widest label plus one arrow width on each side.
			menuWidth = Math.max(menuWidth, label.getBounds()[2] + arrowSprites[1].getBounds()[2] * 2);
			if (i == selected) {
				final Sprite left = new Sprite(0, y, arrowSprites[1]);
				left.setRight(sprite.getBounds()[0]);
				menuGroup.addChild(left);
				final Sprite right = new Sprite(0, y, arrowSprites[3]);
				right.setLeft(sprite.getRight());
				menuGroup.addChild(right);
			}
		}
		MenuTheme.menuColor = color;
		if (menuIcon != null && !pauseOpen) {
			final Sprite icon = new Sprite(menuIcon);
			icon.position[0] = width / 2;
			icon.setTop(0);
			menuGroup.addChild(icon);
		}
		rootGroup.insertChild(menuGroup, 200);
	}

	private String entry(final String key) {
		if (key.startsWith("G")) {
			// A game key is G followed by one digit, so game types run 0..9.
			return getSnakeName(key.charAt(1) - '0');
		}
		if (key.equals("M_SOUND")) {
			return getText(soundEnabled ? "M_SOUND_ON" : "M_SOUND_OFF");
		}
		return getText(key);
	}

	private void select() {
		final String key = menu[selected];
		if (key.startsWith("G")) {
			show(findMenu("game"), 0);
		} else if (key.equals("M_SOUND")) {
			soundEnabled = !soundEnabled;
			stopSounds();
			// The same menu is shown again so the sound entry reads its new state.
			show(menu, selected);
		} else if (key.equals("M_EXIT")) {
			exit();
		} else if (key.equals("M_PLAY")) {
			play();
		} else if (key.equals("M_INSTRUCTIONS")) {
			showInstructions();
		} else if (key.equals("M_HIGHSCORES")) {
			showScores();
		} else if (key.equals("M_BACK")) {
			show(findMenu("menu"), gameType);
		} else if (key.equals("M_RESUME")) {
			closePause();
		} else if (key.equals("M_QUIT")) {
			// closePause sets running again; the game's answer may then stop it for its quit
			// dialog.
			closePause();
			leaveOrAsk(game.handleBack());
		}
	}

	/** The game's answer to the back key: leave it at once, or stop it while its quit dialog asks. */
	private void leaveOrAsk(final boolean leave) {
		if (leave) {
			exitGame();
		} else {
			setRunning(false);
		}
	}

	private void back() {
		if (pauseOpen) {
			closePause();
		} else if (menu == findMenu("game")) {
			show(findMenu("menu"), gameType);
		}
	}

	// Pages: instructions and high scores

	private void openPage(final String title) {
		releaseMenuResources();
		menu = null;
		menuGroup = null;
		page = new SpriteGroup();
		drawMenuBackground(page);
		pageTop = gridSize;
		final int[] color = MenuTheme.menuColor;
		MenuTheme.menuColor = getTrimColors();
		addPageText(title);
		MenuTheme.menuColor = color;
		rootGroup.addChild(page);
	}

	private void addPageText(final String text) {
		final OptionMenu label = new OptionMenu(font, new Alignment(-1, 0, 34, width - gridSize), text, null);
		final Sprite sprite = new Sprite(width / 2, pageTop, new Drawable(label));
		page.addChild(sprite);
		pageTop = sprite.getBottom() + gridSize / 2;
	}

	/** The game's instructions; a marker such as <retrofood> shows the thing it names. */
	private void showInstructions() {
		openPage(getSnakeName(gameType));
		final String text = getText("M_HELP" + gameType, "");
		int start = 0;
		while (start < text.length()) {
			// Every '<' needs a '>' after it. The marker, brackets included, goes to createSprite;
			// a null sprite is left out.
			final int open = text.indexOf('<', start);
			final int end = open < 0 ? text.length() : open;
			if (end > start) {
				addPageText(text.substring(start, end).trim());
			}
			if (open < 0) {
				break;
			}
			final int close = text.indexOf('>', open);
			final Sprite sprite = createSprite(text.substring(open, close + 1));
			if (sprite != null) {
				sprite.setLeft((width - sprite.getBounds()[2]) / 2);
				sprite.setTop(pageTop);
				page.addChild(sprite);
				pageTop = sprite.getBottom() + gridSize / 2;
			}
			start = close + 1;
		}
	}

	private void showScores() {
		openPage(getSnakeName(gameType) + " " + getText("M_HIGHSCORES"));
		final int[] scores = loadScores(gameType);
		for (int i = 0; i < SCORES; i++) {
			addPageText((i + 1) + ". " + scores[i]);
		}
	}

	// Keys

	protected final void keyPressed(final int key) {
		synchronized (this) {
			super.keyPressed(key);
			final int action = getGameAction(key);
			if (splashTime > 0) {
				splashTime = 1;
			} else if (page != null) {
				// Only a page taller than the screen scrolls, one grid cell per key, kept between
				// height - pageTop and 0. With pageTop 400 and a height of 320, that is between
				// -80 and 0.
				if ((action == Canvas.UP || action == Canvas.DOWN) && pageTop > height) {
					page.position[1] = Math.max(height - pageTop, Math.min(0,
							page.position[1] + (action == Canvas.UP ? gridSize : -gridSize)));
					repaintAll();
				} else {
					page.release();
					page = null;
					// showMenu can set gameType to 0 by selecting the first game, so it is kept
					// across the call.
					final int type = gameType;
					showMenu();
					gameType = type;
					show(findMenu("game"), 0);
				}
			} else if (menu != null) {
				if (action == Canvas.UP || action == Canvas.DOWN) {
					// Adding length - 1 steps up with wrap-around: from entry 0 of 4 to entry 3.
					show(menu, (selected + (action == Canvas.UP ? menu.length - 1 : 1)) % menu.length);
				} else if (action == Canvas.FIRE || action == 17) {
					select();
				} else if (action == 15) {
					back();
				}
			} else if (game != null) {
				// The soft keys act only while the game is ready; otherwise they reach handleKey
				// like any other key.
				if ((key == -6 || key == -7) && game.isReady()) {
					if (key == -7) {
						openPause();
					} else {
						leaveOrAsk(game.handleBack());
					}
				} else {
					game.handleKey(key);
				}
			}
		}
	}

	protected final void keyReleased(final int key) {
		synchronized (this) {
			super.keyReleased(key);
			if (game != null && running) {
				game.dispatchKey(key);
			}
		}
	}

	protected final void keyRepeated(final int key) {
		// Repeats act as presses only with autoRepeat, and they then move menus and pages as well.
		if (autoRepeat) {
			keyPressed(key);
		}
	}
}
