/**
 * Moves its sprite along x (kind 15) or y (kind 16) by the step (attribute 3) each frame. At a bound (attributes 1
 * and 0) attribute 4 says what happens: 7 wraps to the other bound, 9 stops there and tells the listener, 10
 * moves on and releases the sprite once it has left the canvas the way it goes; otherwise the sprite turns back.
 */
public final class PropertyEffect extends ViewAnchor {

	public PropertyEffect(final Sprite owner, final int kind) {
		super(owner, kind);
	}

	public void update() {
		// Kind 15 moves x; any other kind moves y.
		final int axis = kind == 15 ? 0 : 1;
		final int[] position = owner.position;
		position[axis] += velocity;
		// Both bounds are inclusive: on a bound nothing happens.
		if (position[axis] >= lowerBound && position[axis] <= upperBound) {
			return;
		}
		switch (boundMode) {
			case 7:
				// Wrap: leaving at one end sets the sprite on the other.
				position[axis] = velocity < 0 ? upperBound : lowerBound;
				break;
			case 9:
				position[axis] = velocity < 0 ? lowerBound : upperBound;
				// Once stopped, velocity is 0, so the listener hears 9 only once.
				if (velocity != 0) {
					velocity = 0;
					setAttribute(2, 9);
					notifyListener(9);
				}
				break;
			case 10:
				final int[] bounds = owner.getBounds();
				final int size = axis == 0 ? GameCanvas.width : GameCanvas.height;
				// Released only when wholly off the canvas: moving back, its right or bottom edge
				// below 0; moving on, its left or top edge past the canvas size.
				if (velocity < 0 ? bounds[axis] + bounds[axis + 2] < 0 : bounds[axis] > size) {
					owner.release();
				}
				break;
			default:
				position[axis] = velocity < 0 ? lowerBound : upperBound;
				velocity = -velocity;
		}
	}
}
