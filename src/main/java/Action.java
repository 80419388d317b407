/** The callbacks a Sprite gives its listener. */
public interface Action {

	/** The sprite has finished: it was released, or its lifetime or its last animation is over. */
	void onFocusGained(Sprite sprite);

	/** The sprite's drawable has moved on to another stage. */
	void onFocusLost(Sprite sprite);

	/** Asked when the sprite's animation has ended: may the sprite be removed. */
	boolean canFocus(Sprite sprite);

	/** An effect moving the sprite has reached its bound: the effect's kind and its value. */
	boolean onPointerPressed(Sprite sprite, int kind, int value);

	/** A timer set with Sprite.schedule has run out. */
	void onPointerEvent(Sprite sprite, int event);
}
