/*
 * Sets up a base for game screens. It places the play area under a top HUD strip, centres both on
 * larger canvases, and gives subclasses a numeric HUD, a timed popup button and two yes/no
 * dialogs. The constructor works out the offsets, adds a background overlay when an offset was
 * applied, and loads an optional HUD image. HUD items are laid out right to left in a panel that
 * is created on the first addItem and sits just above the play area. The state field routes work:
 * tick handles only the popup, and handleKey handles the popup and both dialogs; any other state
 * goes to the subclass's update and onKeyReleased.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ArcadeScreen extends Component implements Action
{	
	public GameMidlet context;
	/**
	 * HUD strip height in pixels; initConstants overwrites it from GameMidlet, and a value of 0
	 * skips loading the HUD image.
	 */
	public static int hudHeight = 36;
    private static int pendingId = 0;
    public static int gridSize = GameMidlet.gridSize;
	public static int menuLeft;
    private static int topMargin;
    private static int bottomMargin;
    private static int leftMargin;
    private static int rightMargin;
    /**
     * Edge insets handed to OptionMenu in left, top, right, bottom order.
     */
    private static int[] margins;
    private static int borderWidth;
	private static int animStep;
	/**
	 * ANIM_IN, QUIT and CONFIRM_CONTINUE are handled in this class; any other value passes ticks
	 * to update and keys to onKeyReleased.
	 */
	public int state;
	/**
	 * State restored when the quit dialog is answered with '*'.
	 */
	private int savedState;
	/**
	 * Popup phase, read only while state is ANIM_IN; RUNNING shares ANIM_IN's value but is only
	 * stored here.
	 */
	private int subState;
	private SpriteGroup dialogPanel;
	private int scrollX = 0;
	private static boolean layoutChanged;
	/**
	 * Static, so it is shared by every screen; it is replaced only when a newly built screen needs
	 * an offset.
	 */
	private static SpriteGroup overlay;
	public Drawable hudImage;
	private static long lastTime = 0;
	private Alignment layout;
	private SpriteGroup hudPanel;
	private int savedX;
	/**
	 * Right edge for the next HUD item; it moves left after each addItem.
	 */
	private int cursorX;
	/**
	 * Set during instance field initialisation, which comes before the constructor calls
	 * initConstants, so it uses gridSize as it stood then.
	 */
	private int halfGrid = ArcadeScreen.gridSize / 2;
	public int menuMargin = halfGrid;
	private int menuX = halfGrid;
	private Hashtable items = new Hashtable();
	/**
	 * RGB triples, each part 0 to 255.
	 */
	public static int[] backgroundColor = {8, 39, 3},
			borderColor = {1, 13, 1},
			outerBorderColor = {1, 13, 1},
			innerBorderColor = {1, 13, 1},
			highlightColor = {105, 255, 92},
			accentColor = {200, 255, 92};
	/**
	 * Rectangles as x, y, width, height; tick resizes animRect and compares its width with
	 * targetRect.
	 */
	private int[] animRect = new int[4], targetRect = new int[4];
	private Sprite popup;
    private int animCounter;
    private int animDuration;
	
	// Screen states and popup animation sub-states
	private static final int
	ANIM_IN = 23010800,
	RUNNING = 23010800,
	EXPANDING = 23010801,
	EXPANDED = 23010802,
	COLLAPSING = 23010803,
	ANIM_OUT = 23010804,
	QUIT = 23010805,
	CONFIRM_CONTINUE = 23010806,
	CLICKED = 23010807;
	
	public abstract Drawable2 createRenderer();
	
	/**
	 * Must run before anything reads hudHeight, which is why the constructor calls it first.
	 * menuLeft centres the HUD: a 240-wide canvas with a 176-wide screen gives 32.
	 */
	public void initConstants()
	{
		gridSize = GameMidlet.gridSize;
		hudHeight = GameMidlet.hudHeight;
		
		System.out.println("Init ArcadeGame Constants With Grid Size:" + gridSize + " and HUD Size: " + hudHeight);
	
		menuLeft = (GameCanvas.width - GameMidlet.screenWidth) / 2;
        topMargin = 14;
        bottomMargin = 18;
        leftMargin = 9;
        rightMargin = 9;
        borderWidth = 2;
		animStep = 6;
		margins = new int[]{leftMargin, topMargin, rightMargin, bottomMargin};
	}
	
	public abstract void loadSounds();
	
	public ArcadeScreen(GameMidlet midlet)
    {
    	super(GameMidlet.screenWidth, GameMidlet.screenHeight);
		
		initConstants();
    	context = midlet;
    	// Because it is called from this constructor, a subclass override runs before that
    	// subclass's own field initialisers.
    	loadSounds();
    
        if (GameMidlet.musicTrack >= 0) GameCanvas.soundManager.playMusic(GameMidlet.musicTrack);
        
        
        // Apply in-built screen offsets
		
		setTop(hudHeight);
		
			
		layoutChanged = false;
		
		// A third of the spare height goes above the HUD: a 320-high canvas, 260-high screen and
		// 36-high HUD leave 24 spare, so the top becomes 8 + 36 = 44.
		if ((GameMidlet.screenHeight + hudHeight) < GameCanvas.height)
		{
			setTop((((GameCanvas.height - (GameMidlet.screenHeight + hudHeight)) / 3)) + hudHeight);
			layoutChanged = true;
		}
		
		if (GameMidlet.screenWidth < GameCanvas.width)
		{
			setLeft((GameCanvas.width - GameMidlet.screenWidth) / 2);
			layoutChanged = true;
		}
				
		// The overlay holds one sprite drawn with the subclass renderer.
		if (layoutChanged)
		{
			Sprite clearRectBG = new Sprite(new Drawable(createRenderer())); 
			
			overlay = new SpriteGroup();
			overlay.order = 0;
			overlay.pendingPaints = SpriteGroup.paintsPerChange;
			overlay.addChild(clearRectBG);
			
			context.addOverlay(overlay);
		}	
       
		// A missing or unreadable hud.png leaves hudImage null, and paintHud then draws the strip
		// itself.
		try {
			if (hudHeight > 0) hudImage = new Drawable(GameCanvas.loadImage("hud.png"));
		} catch (Exception e) {
			
		}
		
		layout = new Alignment(midlet.getFont().height, 3, 26, GameMidlet.screenWidth - gridSize);
    }
	
	/**
	 * The next addItem builds a new panel with an empty item table.
	 */
	public final void closeHud()
	{
		if(hudPanel != null)
		{
			hudPanel.release();
			hudPanel = null;
		}
	}
	
	/**
	 * Reapplies borderColor, so edits to that array show on the next paint.
	 */
	public final void refreshHud()
	{
		if(hudPanel != null)
		{
			hudPanel.pendingPaints = SpriteGroup.paintsPerChange;
			hudPanel.setColor(borderColor);
		}
	}
	
	public final void repaintOverlay()
	{
		if(overlay != null)
		{
			overlay.pendingPaints = SpriteGroup.paintsPerChange;
		}
	}
	
	public abstract void newGame();
	
	public abstract void continueGame() throws IOException;
	
	/**
	 * Saves the current state so that '*' can return to it.
	 */
	public final void showQuitDialog()
	{
    	savedState = state;
		showDialog(QUIT, context.getText("G_INGAME_QUIT", "Are you sure you want to quit?" + " " + "Unsaved progress will be lost."),
				context.getText("G_YES", "yes"), context.getText("G_NO", "no"));
	}

	/** Offers the saved game: '*' continues it (continueGame), '#' starts a new one (newGame). */
	public final void showContinueDialog()
	{
		showDialog(CONFIRM_CONTINUE, context.getText("G_CONTINUE", "Continue the saved game?"),
				context.getText("G_NEW_GAME", "new"), context.getText("G_CONTINUE_YES", "resume"));
	}

	/** A question over the whole canvas with a '#' answer bottom right and a '*' answer bottom left. */
	private void showDialog(int dialogState, String question, String yes, String no)
	{
    	// Setting state first routes later keys to the dialog branch of handleKey.
    	state = dialogState;
		dialogPanel = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);

		context.addLabel(dialogPanel, question, (short) 0, 0);
		Sprite button;
		// The '#' answer is anchored to the canvas's bottom-right pixel and the '*' answer to the
		// bottom-left; both report to this screen.
		button = context.addLabel(dialogPanel, (GameMidlet.useMarkers ? "#" + " " : "") + yes, 
				(short) 10240, 0);
		button.setBottom(GameCanvas.height - 1);
		button.setRight(GameCanvas.width - 1);
		button.listener = this;
		
		button = context.addLabel(dialogPanel, (GameMidlet.useMarkers ? "*" + " " : "") + no, 
				(short) 10241, 0);
		button.setBottom(GameCanvas.height - 1);
		button.setLeft(0);
		button.listener = this;
		
		context.addOverlay(dialogPanel);
	}
	
	/**
	 * dialogPanel is null afterwards, so a second call throws NullPointerException.
	 */
	public void hideQuitDialog()
	{
		dialogPanel.release();
		context.getRootGroup().removeChild(dialogPanel);
		dialogPanel = null;
	}
	
	public final void addValueItem(String name, int digits)
	{
		addItem(name, new PaddedNumberLabel(name, digits), 1);
	}

	public final void addIconItem(String name, Drawable icon, int digits)
	{
		addIconItem(name, icon, null, 4, 0);
	}
	
	public final void addIconItem(String name, Drawable icon, String prefix, int digits)
	{
		addIconItem(name, icon, prefix, digits, 0);
	}
	
	private void addIconItem(String name, Drawable icon, String prefix, int digits, int num)
	{
		addItem(name, new PaddedNumberLabel(icon, prefix, digits, 0), 1);
	}
	
	public final void addItem(String name, PaddedNumberLabel item)
	{
		addItem(name, item, 1);
	}
	
	/**
	 * Opens the HUD on first use, places the item's right edge at cursorX, then moves cursorX left
	 * by its width plus halfGrid. With a 176-wide screen and halfGrid 8, the first item ends at x
	 * 168, and a 40-wide one leaves cursorX at 120.
	 */
	private void addItem(String name, PaddedNumberLabel item, int alignment)
	{
		if(hudPanel == null)
		{
			Sprite strip = new Sprite(new Drawable(new Listener(this)));
			openHud(strip, hudHeight);
		}
		
		System.out.println("Name is " + name + " Item is " + item);
		
		// A repeated name replaces the table entry, but the earlier label stays on the panel.
		items.put(name, item);
		
		item.setRight(cursorX);
		
		cursorX -= item.getBounds()[2]+halfGrid;
		
		// Centres the item on the strip, then pulls it down if its top would sit above the panel.
		item.position[1] = hudHeight / 2;

		if(item.getBounds()[1] < 0) item.setTop(0);
		
		hudPanel.addChild(item);
	}
	
	/**
	 * A name that was never added makes items.get return null, so the call throws
	 * NullPointerException.
	 */
	public final void setItemValue(String name, int value)
	{
		PaddedNumberLabel item = (PaddedNumberLabel)items.get(name);
		item.setValue(value);
		hudPanel.pendingPaints = SpriteGroup.paintsPerChange;
	} 
	
	public final void setItemIcon(String name, Drawable icon)
	{
		PaddedNumberLabel item = (PaddedNumberLabel)items.get(name);
		item.setTarget(icon);
		hudPanel.pendingPaints = SpriteGroup.paintsPerChange;
	}
	
	public final void hideItems()
	{	
		Enumeration e = items.elements();
		
		while(e.hasMoreElements())
		{
			PaddedNumberLabel item = (PaddedNumberLabel)e.nextElement();
			item.hide();
		}
		
		refreshHud();
	}
	
	public final void showItems()
	{	
		Enumeration e = items.elements();
		
		while(e.hasMoreElements())
		{
			PaddedNumberLabel item = (PaddedNumberLabel)e.nextElement();
			item.show();
		}
		
		refreshHud();
	}
	
	/**
	 * Without an image, it fills every second row with backgroundColor and draws the outer frame
	 * with the inner frame one pixel in. With an image, it centres the image on the screen width
	 * and HUD height.
	 */
	public boolean paintHud(Graphics g, int x, int y)
	{
		if (hudImage == null)
		{
			g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
		
			for(int i = 1; i < hudHeight; i += 2)
			{
					g.drawLine(menuLeft, y+i, GameMidlet.screenWidth, y+i);
			}
			
			g.setColor(outerBorderColor[0], outerBorderColor[1], outerBorderColor[2]);
			g.drawRect(x, y, GameMidlet.screenWidth-1, hudHeight-1);
			
			g.setColor(innerBorderColor[0], innerBorderColor[1], innerBorderColor[2]);
			g.drawRect(x+1, y+1, GameMidlet.screenWidth-3, hudHeight-3);
			
		}
		else
		{
			hudImage.draw(g, position[0] + GameMidlet.screenWidth / 2, (hudHeight / 2) + y);
		}
		
		return true;
	}
	
	
	
	public boolean isReady()
	{
		if((state == QUIT) || (state == CONFIRM_CONTINUE) || (System.currentTimeMillis() < 2500))
		{
			return false;
		}
		
		return true;
	}
	
	public final int getState() { return state; }
	public final void resetState(int key) { state = 514; }
	
	public void onFinished(Sprite sprite) { }
	public void onDrawableChanged(Sprite sprite) { }
	public boolean canRelease(Sprite sprite) { return true; }
	public boolean onBoundReached(Sprite sprite, int kind, int value) { return true; }
	public void onTimer(Sprite sprite, int event) { }
	
	
	/**
	 * Replaces any popup with a boxed label: rendered with its outline, striped on every second
	 * row, then drawn again without the outline over the stripes, and framed. The box is centred,
	 * a third of the way down, and lives 96 ticks.
	 */
	public final Sprite createButton(String text, short kind, int id)
	{

		OptionMenu label;
		if (popup != null)
		{
			popup.listener = null;
			popup.release();
		}
		
		SpriteGroup container = new SpriteGroup();
		label = new OptionMenu(context.getFont(), layout, text, margins);				
		label.setOutline(borderColor);
		Image image = label.render();
		
		Graphics g = image.getGraphics();
		g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
		
		for(int i = 0; i < image.getHeight(); i += 2)
		{
				g.drawLine(0, i, GameMidlet.screenWidth, i);
		}
		
		label.setOutline(null);
		Sprite labelSprite = new Sprite(new Drawable(label));
			
			labelSprite.position[0] = image.getWidth() / 2;

		labelSprite.setTop(0);
		labelSprite.paint(0, 0, g);
		
		Sprite textSprite = new Sprite(new Drawable(image));		
		int[] bounds = textSprite.getBounds();
		
		// The fill grows the bounds by borderWidth on each side, and the outline is one pixel
		// smaller because drawRect covers width + 1 pixels. A width of 100 gives a fill 104 wide
		// and an outline 103 wide.
		RectShape filledRect = new RectShape(bounds[0] - borderWidth, bounds[1] - borderWidth, 
			bounds[2] + (borderWidth << 1), bounds[3] + (borderWidth << 1));
		filledRect.filled = true;
		filledRect.setColor(innerBorderColor);
		container.insertChild(new Sprite(new Drawable(filledRect)), 0);
		
		RectShape outerRect = new RectShape(bounds[0] - borderWidth, bounds[1] - borderWidth, 
			bounds[2] + (borderWidth << 1) - 1, bounds[3] + (borderWidth << 1) - 1);
		outerRect.filled = false;
		outerRect.setColor(outerBorderColor);
		container.insertChild(new Sprite(new Drawable(outerRect)), 0);
	
		container.insertChild(textSprite, 0xff);
		
		// With subState CLICKED, the next key press dismisses the box.
		state = ANIM_IN;
		
		subState = CLICKED;
		container.setLifetime((short)96);
		container.position[0] = GameMidlet.screenWidth / 2;
		container.position[1] = GameMidlet.screenHeight / 3;
		container.properties[2] = kind;
		animCounter = 0;
		animDuration = 96;
		addChild(container);
		popup = container;
		popup.listener = this;
		textSprite.linkedGroup = container;
		
		return textSprite;
	}
	/**
	 * While state is ANIM_IN, it advances the popup and returns true without calling update.
	 */
	public final boolean tick()
	{
		switch(state)
		{
			case ANIM_IN:
			
				switch(subState)
				{
					// Each step widens the rectangle by twice animStep, so with animStep 6 the
					// width grows 12 per tick until it exceeds the target by more than 2.
					case EXPANDING:
						animRect[0] -= animStep;
						animRect[1] -= animStep;
						animRect[2] += (animStep << 1);
						animRect[3] += (animStep << 1);
					
						if(animRect[2] > (targetRect[2] + 2))
						{
							subState = EXPANDED;
						}
					break;
				
					case EXPANDED:
						animCounter++;
						if (animCounter == animDuration)
						{
							subState = COLLAPSING;
							
						}
					break;
				
					// Shrinks by the same steps; once the width reaches zero or less, the popup is
					// removed.
					case COLLAPSING:
						animRect[0] += animStep;
						animRect[1] += animStep;
						animRect[2] -= (animStep << 1);
						animRect[3] -= (animStep << 1);
					
						if(animRect[2] <= 0)
						{
							dismissPopup();
						}
					break;
				}
			
				
				return true;
		}
		
		return update();
	}
	
	/** Forwards the key to onKeyPressed */
	public final void dispatchKey(int key)
	{
		onKeyPressed(key);
	}
	
	public abstract boolean update();
	
	public abstract void onKeyReleased(int key);
	
	public abstract void onKeyPressed(int key);
	
	/** Handles the popup and the quit/confirm dialogs, otherwise forwards the key to onKeyReleased */
	public final void handleKey(int key) 
	{
		// Answers match either the character code ('*' is 42, '#' is 35) or the game actions 15
		// and 17.
		int action = context.getGameAction(key);
		
		switch(state)
		{
			// Keys never reach the subclass while a popup is up: a waiting popup is dismissed, and
			// an expanding or expanded one starts collapsing.
			case ANIM_IN:
				
				switch(subState)
				{
					case RUNNING:
					case CLICKED:
						dismissPopup();
						break;
					case EXPANDING:
					case EXPANDED:
						subState = COLLAPSING;
						return;
				}
			return;
			// '#' exits through the context and then calls onClose; any other key leaves the
			// dialog open.
			case QUIT:
				// '*' keeps playing, '#' quits
				if(key == 42 || action == 42 || action == 15)
				{
				hideQuitDialog();
				state = savedState;
				context.setRunning(true);
				return;
				}
				else if(key == 35 || action == 35 || action == 17)
				{
					state = -1;
					hideQuitDialog();
					context.exitGame();
					lastTime = 0;
					onClose();
					return;
				}
			break;
			// If continueGame throws, the error is printed and a new game starts instead.
			case CONFIRM_CONTINUE:
				if(key == 42 || action == 42 || action == 15)
				{
					state = 0;
					dialogPanel.release();
					repaintOverlay();
					try
					{
						continueGame();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						newGame();
					}
					return;
				}
				if(key == 35 || action == 35 || action == 17)
				{
					state = 0;
					repaintOverlay();
					dialogPanel.release();
					newGame();
					return;
				}
			break;
			default:
				onKeyReleased(key);
				break;
		}
	}
	
	public void onClose() { }
	
	/** Removes the popup and marks its animation as finished */
	private void dismissPopup()
	{
		// ANIM_OUT is not a case in tick or handleKey, so afterwards ticks go to update and keys
		// go to onKeyReleased.
		state = ANIM_OUT;
		subState = ANIM_OUT;
		
		Sprite container = popup;
		
		popup = null;
		
		if (container != null) container.release();
	}
	
	/**
	 * A timeout of zero or less leaves the lifetime unset; subState RUNNING lets the next key
	 * dismiss the popup.
	 */
	public final void showPopup(int kind, int timeout)
	{
		popup = new Sprite();
		popup.properties[2] = (short)kind;
		if (timeout > 0) popup.setLifetime((short)timeout);
		popup.listener = this;
		state = ANIM_IN;
		subState = RUNNING;
		addChild(popup);
	}
	
	public final void detachPopupListener()
	{
		if (popup != null) popup.listener = null;
	}
	
	/** Calls Component.release() and releases the overlay and the HUD menu */
	public final void release()
	{
		super.release();
		
		if (overlay != null) overlay.release();
		
		closeHud();
	}
		
	/**
	 * Does nothing if a panel exists. The new screen-wide panel has its bottom on this component's
	 * top edge and its left at menuLeft, so it sits directly above the play area.
	 */
	private void openHud(Sprite strip, int height)
	{
		
		if(hudPanel == null)
		{
			hudPanel = new SpriteGroup(0, 0, GameMidlet.screenWidth, height);
			items = new Hashtable();
			cursorX = GameMidlet.screenWidth - menuMargin;
			savedX = menuX;
			hudPanel.order = 0;
			context.addOverlay(hudPanel);
			hudPanel.setColor(borderColor);
			hudPanel.addChild(strip);
			hudPanel.pendingPaints = SpriteGroup.paintsPerChange;

			hudPanel.setBottom(getBounds()[1]);
			hudPanel.setLeft(menuLeft);


		}
	}
	
	/**
	 * Either panel may be absent; hiding restores the usual paintsPerChange count.
	 */
	public void setMenuShown(boolean shown)
	{
		if(shown)
		{
			if (overlay != null) overlay.pendingPaints = 804001;
			if(hudPanel != null) hudPanel.pendingPaints = 804001;
		}
		else
		{
			if (overlay != null) overlay.pendingPaints = SpriteGroup.paintsPerChange;
			if(hudPanel != null) hudPanel.pendingPaints = SpriteGroup.paintsPerChange;
		}
	}
}
