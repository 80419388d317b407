/**
 * Tracks a sprite's movement limits through indexed attributes: 0 upper bound, 1 lower bound, 2
 * state, 3 velocity and 4 boundMode, with 5 reading back the kind. Subclasses implement update and
 * call notifyListener to ask the owner's listener about a reached bound. detach and rebind change
 * the owner.
 */
public abstract class ViewAnchor {

	protected int lowerBound;
	protected int upperBound;
	protected int velocity;
	protected int boundMode;
	protected int state = 18;
	protected Sprite owner;
	protected int kind = 17;

	/**
	 * Kind 15 pins both bounds to the owner's x, and kind 16 to its y. Any other kind leaves them
	 * nearly unbounded.
	 */
	public ViewAnchor(Sprite owner, int kind) {
		this.owner = owner;
		this.kind = kind;

		// attribute 1 is the lower bound, attribute 0 the upper bound
		switch (kind) {
		case 15:
			setAttribute(1, this.owner.position[0]);
			setAttribute(0, this.owner.position[0]);
			break;
		case 16:
			setAttribute(1, this.owner.position[1]);
			setAttribute(0, this.owner.position[1]);
			break;
		default:
			setAttribute(1, Integer.MIN_VALUE / 2);
			setAttribute(0, Integer.MAX_VALUE);
		}
	}

	/**
	 * Bound changes invalidate the owner when one is attached; an unknown index returns false and
	 * changes nothing.
	 */
	public boolean setAttribute(final int index, final int value) {
		switch (index) {
		case 0:
			upperBound = value;
			if (owner != null) {
				owner.invalidate();
			}
			break;
		case 1:
			lowerBound = value;
			if (owner != null) {
				owner.invalidate();
			}
			break;
		case 2:
			state = value;
			break;
		case 3:
			velocity = value;
			break;
		case 4:
			boundMode = value;
			break;
		default:
			return false;
		}
		return true;
	}

	public int getAttribute(int index) {
		switch (index) {
		case 0:
			return upperBound;
		case 1:
			return lowerBound;
		case 2:
			return state;
		case 3:
			return velocity;
		case 4:
			return boundMode;
		case 5:
			return kind;
		}
		// Unknown indexes give -1, which a stored attribute can also equal.
		return -1;
	}

	public abstract void update();

	protected final boolean notifyListener(int value) {
		if (owner.listener != null) {
			return owner.listener.onBoundReached(owner, kind, value);
		}
		// With no listener the answer is true.
		return true;
	}

	public final void detach() {
		owner = null;
	}

	public final boolean isAttached() {
		if (owner != null) {
			return true;
		}
		return false;
	}

	/**
	 * Resets state to 18 but keeps bounds, velocity and boundMode.
	 */
	public void rebind(Sprite owner, int kind) {
		this.owner = owner;
		this.kind = kind;
		state = 18;
	}
}
