/**
 * Moves its owner sprite toward a target by a fixed step on each update, keeping position in
 * toCell units and writing toPixel results into owner.position. Targets and speed arrive through
 * setAttribute tags, and each change recomputes the step vector from the current position to the
 * target. If something else moved the owner since the last update, the position is resynced from
 * the owner before stepping. On reaching the target it calls setAttribute(2, 9) and notifies its
 * listener with 9.
 */
public final class Mover extends ViewAnchor {

	private int[] position;

	private int speed;

	private int[] target;

	private int[] lastTarget;

	private int[] direction;

	// Runtime state
	private int[] lastPosition;

	/**
	 * Step per update: direction scaled by speed, zeroed on arrival.
	 */
	private int[] stepOffset;

	public Mover(Sprite sprite) {
		super(sprite, 17);
		// Arrays are allocated before the setAttribute calls because the speed tag scales
		// direction.
		stepOffset = new int[2];
		direction = new int[2];
		position = new int[2];
		lastPosition = new int[2];
		target = new int[2];
		lastTarget = new int[2];

		setAttribute(4, 9);
		setAttribute(3, 5);

		if (owner.anchor == this) {
			upperBound = owner.position[0];
			lowerBound = owner.position[0];
		} else {
			upperBound = owner.position[1];
			lowerBound = owner.position[1];
		}

		position[0] = GameCanvas.toCell(owner.position[0]);
		position[1] = GameCanvas.toCell(owner.position[1]);
		lastPosition[0] = owner.position[0];
		lastPosition[1] = owner.position[1];
	}

	public final void update() {
		if (state == 9) {
			return;
		}

		// Check if owner has been repositioned by external forces
		boolean externalMove = (owner.position[0] != lastPosition[0]) || (owner.position[1] != lastPosition[1]);

		if (externalMove) {
			// Accept external position
			position[0] = GameCanvas.toCell(owner.position[0]);
			position[1] = GameCanvas.toCell(owner.position[1]);
			recomputeVelocity();
		}

		boolean arrived = false;

		// Check arrival at target (in cell coordinates)
		if (boundMode == 9) {
			int dist = GameCanvas.magnitude(GameCanvas.diff(position, target));
			// Snapping when closer than one step stops overshoot: 3 away with speed 5 lands
			// exactly on the target.
			if (dist < speed) {
				position[0] = target[0];
				position[1] = target[1];
				stepOffset[0] = 0;
				stepOffset[1] = 0;
				arrived = true;
			}
		}

		// Advance position, convert to pixels, apply to owner
		position[0] += stepOffset[0];
		position[1] += stepOffset[1];
		lastPosition[0] = GameCanvas.toPixel(position[0]);
		lastPosition[1] = GameCanvas.toPixel(position[1]);

		// Check arrival in pixel coordinates (fallback)
		if (!arrived && boundMode == 9) {
			if (lastPosition[0] == lastTarget[0] && lastPosition[1] == lastTarget[1]) {
				arrived = true;
			}
		}

		// Owner and lastPosition now match, so the next update sees no outside move.
		owner.position[0] = lastPosition[0];
		owner.position[1] = lastPosition[1];

		if (arrived) {
			setAttribute(2, 9);
			notifyListener(9);
		}
	}

	public final boolean setAttribute(final int tag, final int value) {
		switch (tag) {
			case 10220212:
				// Only this axis is resynced from the owner before the step vector is recomputed.
				position[0] = GameCanvas.toCell(owner.position[0]);
				target[0] = value;
				lastTarget[0] = GameCanvas.toPixel(value);
				recomputeVelocity();
				return true;
			case 10220213:
				position[1] = GameCanvas.toCell(owner.position[1]);
				target[1] = value;
				lastTarget[1] = GameCanvas.toPixel(value);
				recomputeVelocity();
				return true;
			case 201211211:
				setAttribute(10220212, GameCanvas.toCell(value));
				return true;
			case 201211212:
				setAttribute(10220213, GameCanvas.toCell(value));
				return true;
			case 3:
				this.speed = GameCanvas.toCell(value);
				stepOffset = GameCanvas.scale(direction, new int[] { speed, speed });
				return true;
			case 10220220:
				this.speed = value;
				stepOffset = GameCanvas.scale(direction, new int[] { speed, speed });
				return true;
		}
		return super.setAttribute(tag, value);
	}

	public final int getAttribute(int tag) {
		switch (tag) {
			case 10220212:
				return target[0];
			case 10220213:
				return target[1];
			case 3:
				return GameCanvas.toPixelSpan(speed);
			case 10220220:
				return speed;
			case 2011021:
				return stepOffset[0];
			case 2011022:
				return stepOffset[1];
		}
		return super.getAttribute(tag);
	}

	private void recomputeVelocity() {
		direction = GameCanvas.direction(position, target);
		stepOffset = GameCanvas.scale(direction, new int[] { speed, speed });
	}
}
