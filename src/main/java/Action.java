/** The callbacks a Sprite gives its listener. */
public interface Action {

	/** The sprite has finished: it was released, or its lifetime or its last animation is over. */
	void onFinished(Sprite sprite);

	/** The sprite's drawable has moved on to another stage. */
	void onDrawableChanged(Sprite sprite);

	/** Asked when the sprite's animation has ended: may the sprite be removed. */
	boolean canRelease(Sprite sprite);

	/** An effect moving the sprite has reached its bound: the effect's kind and its value. */
	boolean onBoundReached(Sprite sprite, int kind, int value);

	/** A timer set with Sprite.schedule has run out. */
	void onTimer(Sprite sprite, int event);
}
