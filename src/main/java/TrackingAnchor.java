/** Lets its sprite fall back to where it stood when the anchor was made, and bounce up again, without end. */
public final class TrackingAnchor extends ViewAnchor {

	public TrackingAnchor(final Sprite owner) {
		super(owner, 16);
	}

	public void update() {
		// Speed grows by one each frame; past upperBound the sprite is set on it and its speed
		// turned back.
		velocity++;
		owner.position[1] += velocity;
		if (owner.position[1] > upperBound) {
			owner.position[1] = upperBound;
			velocity = -velocity;
		}
	}
}
