/*
 * Groups child sprites in a doubly linked list kept in ascending order, and paints, ticks and
 * forwards input to them in that order. Painting narrows the graphics clip to the group's
 * rectangle, fills the background colour, paints each child and drops any child whose paint
 * reports it is finished, then restores the clip. Without fixed bounds the group sizes itself to
 * the union of its children's bounds, recomputed when a child is inserted. Children link through
 * their own next and prev fields, so a sprite can be in only one list at a time.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteGroup extends Sprite implements Drawable2 {

	/**
	 * Head of the child list; the rest follow through next, ordered by order, with equal orders
	 * kept in insertion order.
	 */
	private Sprite firstChild;

	private boolean hidden;

	private boolean locked;

	public static int paintsPerChange = 1;

	/**
	 * Paint budget: 0 stops painting unless paused, or hidden with forceRedraw set; the initial
	 * value is never decremented, while other positive values drop by one per unpaused paint.
	 */
	public int pendingPaints = 804001;

	private int[] color;

	/**
	 * Fixed bounds from the four-argument constructor; while null, the group sizes itself from its
	 * children.
	 */
	private int[] bounds;

	/**
	 * Union of the children's bounds, without the group's position added.
	 */
	private int[] fullBounds;

	/**
	 * Clip rectangle relative to the origin passed to paintContent; null means no clipping and no
	 * clip fill.
	 */
	private int[] clipRect;

	private int[] savedClip;

	/**
	 * Reused on each paint for the intersected clip and left in GameCanvas.currentClip while
	 * children paint.
	 */
	private int[] clipBuffer;

	/**
	 * Bounds in parent coordinates: x and y include the position, width and height do not.
	 */
	private int[] contentBounds;
	private int offsetX;
	private int offsetY;

	private byte frameCount;

	/**
	 * Leaves bounds null, so the first insertChild sizes the group from its children.
	 */
	public SpriteGroup() {
		this.fullBounds = null;
		this.color = null;
		this.locked = false;
		this.clipBuffer = new int[4];
		this.clipRect = null;
		this.contentBounds = null;
	}

	/**
	 * Sets bounds, content bounds and clip to equal but separate rectangles and gives the group a
	 * real drawable with those bounds.
	 */
	public SpriteGroup(final int x, final int y, final int width, final int height) {
		super(Drawable.NONE);
		this.fullBounds = null;
		this.color = null;
		this.locked = false;
		this.clipBuffer = new int[4];
		this.clipRect = null;
		this.contentBounds = null;
		this.bounds = new int[] { x, y, width, height };
		this.contentBounds = new int[] { x, y, width, height };
		this.clipRect = new int[] { x, y, width, height };
		this.applyBounds(new int[] { x, y, width, height });
	}

	private void applyBounds(final int[] rect) {
		if (this.drawable == Drawable.NONE) {
			// Replace the placeholder drawable while the action is detached.
			final Action tempAction = this.listener;
			// The listener is restored right after, so only setDrawable runs without it.
			this.listener = null;
			this.setDrawable(new Drawable());
			this.listener = tempAction;
		}

		this.drawable.setBounds(rect);
		this.drawable.updateBounds(rect);
	}

	/**
	 * <p>
	 * Returns the content bounds while the drawable is {@link Drawable#NONE}, otherwise the drawable's bounds.
	 * </p>
	 */
	public final int[] getBounds() {
		if (this.drawable == Drawable.NONE) {
			return this.computeContentBounds();
		} else {
			return super.getBounds();
		}
	}

	static final int[] EMPTY_BOUNDS = { 0, 0, 0, 0 };

	/**
	 * Moves the x,y of contentBounds to the current position first; with no bounds yet it returns
	 * the shared EMPTY_BOUNDS array, which callers must not modify.
	 */
	public final int[] computeContentBounds() {
		this.updateContentBounds(this.position[0], this.position[1]);
		return (this.contentBounds != null) ? this.contentBounds : SpriteGroup.EMPTY_BOUNDS;
	}

	public final void insertChild(final Sprite child, final int order) {
		// The child must not already be in a list, since its next and prev are overwritten.
		child.order = order;
		if (this.firstChild != null) {
			// Insert before the first child with a greater order, otherwise append: orders 1,3,3
			// plus a new 3 give 1,3,3,3 with the new one last.
			for (Sprite current = this.firstChild; current != null; current = current.next) {
				if (current.order > order) {
					child.next = current;
					child.prev = current.prev;
					if (child.prev != null) {
						child.prev.next = child;
					}
					current.prev = child;
					if (this.firstChild == current) {
						this.firstChild = child;
					}
					break;
				} else {
					if (current.next == null) {
						current.next = child;
						child.prev = current;
						child.next = null;
						break;
					} else {
						continue;
					}
				}
			}
		} else {
			this.firstChild = child;
			child.next = null;
			child.prev = null;
		}
		// Only auto-sized groups recompute bounds here.
		if (this.bounds == null) {
			this.refreshBounds();
		}
		// Flag 0x800 is set on insertion and cleared by removeChild.
		child.flags |= 0x800;
	}

	public final void addChild(final Sprite sprite) {
		this.insertChild(sprite, sprite.order);
	}

	final void finish(final Action action) {
		super.finish(action);
		// next is read first because removeChild nulls child.next.
		for (Sprite child = this.firstChild; child != null;) {
			final Sprite next = child.next;
			child.finish(child.listener);
			this.removeChild(child);
			child = next;
		}
	}

	public final void removeChild(final Sprite child) {
		if (child.prev != null) {
			child.prev.next = child.next;
		}
		if (child.next != null) {
			child.next.prev = child.prev;
		}
		if (this.firstChild == child) {
			this.firstChild = child.next;
		}
		child.next = null;
		child.prev = null;
		child.flags &= ~0x800;
	}

	// Styling

	public void setColor(final int[] color) {
		this.color = color;
	}

	public final int[] getColor() {
		return this.color;
	}

	// Input Event Propagation

	public final boolean dispatchPress(final byte keyEvent) {
		for (Sprite child = this.firstChild; child != null; child = child.next) {
			// Presses reach only children with both 0x100 and 0x400 set, while releases need just
			// 0x400; child results are ignored.
			if ((child.flags & 0x100) > 0) {
				if ((child.flags & 0x400) > 0) {
					child.dispatchPress(keyEvent);
				}
			}
		}
		return super.dispatchPress(keyEvent);
	}

	public final boolean dispatchRelease(final byte keyEvent) {
		for (Sprite child = this.firstChild; child != null; child = child.next) {
			if ((child.flags & 0x400) > 0) {
				child.dispatchRelease(keyEvent);
			}
		}
		return super.dispatchRelease(keyEvent);
	}

	public void clearChildren() {
		// Only unlinks the nodes; no child is finished or released.
		Sprite child = this.firstChild;
		while (child != null) {
			Sprite next = child;
			child = child.next;
			next.next = null;
			next.prev = null;
		}

		firstChild = null;
	}

	public boolean draw(final Graphics g, final int parentX, final int parentY) {
		this.frameCount++;

		// Each draw forwards the screen's current pressedKey as a release before painting.
		this.dispatchRelease(GameCanvas.screen.pressedKey);

		return this.paintContent(parentX + this.position[0], parentY + this.position[1], g);
	}

	/**
	 * <p>
	 * Clips to this group's rectangle if one is set, fills the background colour and paints the children in order,
	 * removing children that report they are finished.
	 * </p>
	 */
	public boolean paintContent(final int parentX, final int parentY, final Graphics g) {
		if ((GameCanvas.paused) || ((this.pendingPaints != 0) || ((this.hidden) && (GameCanvas.forceRedraw)))) {
			// Decrements only when not paused and never for the initial value, so a budget of 2
			// gives two unpaused paints.
			if ((!GameCanvas.paused) && (this.pendingPaints != 804001) && (this.pendingPaints > 0)) {
				this.pendingPaints--;
			}

			// Recovers the parent origin; contentBounds already includes the position, so the fill
			// below adds this offset.
			this.offsetX = parentX - this.position[0];
			this.offsetY = parentY - this.position[1];

			final int[] oldClip = GameCanvas.currentClip;
			int[] nextClip = oldClip;

			if (this.clipRect != null) {
				this.clipBuffer[0] = this.clipRect[0] + parentX;
				this.clipBuffer[1] = this.clipRect[1] + parentY;
				this.clipBuffer[2] = this.clipRect[2];
				this.clipBuffer[3] = this.clipRect[3];
				nextClip = this.clipBuffer;

				// Intersect with the current clip.
				final int left = (nextClip[0] > oldClip[0]) ? nextClip[0] : oldClip[0];
				final int top = (nextClip[1] > oldClip[1]) ? nextClip[1] : oldClip[1];
				// Example: old clip (0,0,240,320) and clipRect (10,300,100,50) at origin (0,0)
				// give left 10, top 300, width 110-10=100, height 320-300=20.
				final int width = (nextClip[0] + nextClip[2] < oldClip[0] + oldClip[2]) ? nextClip[0] + nextClip[2] - left : oldClip[0] + oldClip[2] - left;
				final int height = (nextClip[1] + nextClip[3] < oldClip[1] + oldClip[3]) ? nextClip[1] + nextClip[3] - top : oldClip[1] + oldClip[3] - top;
				// An empty intersection clamps to zero width or height rather than going negative.
				nextClip[0] = (left > 0) ? left : 0;
				nextClip[1] = (top > 0) ? top : 0;
				nextClip[2] = (width > 0) ? width : 0;
				nextClip[3] = (height > 0) ? height : 0;

				// Children see the narrowed clip through GameCanvas.currentClip until it is
				// restored below.
				GameCanvas.currentClip = nextClip;
				g.setClip(nextClip[0], nextClip[1], nextClip[2], nextClip[3]);

				this.savedClip = null;

				if (this.color != null) {
					g.setColor(this.color[0], this.color[1], this.color[2]);
					g.fillRect(nextClip[0], nextClip[1], nextClip[2], nextClip[3]);
				}
			}

			// Fill the content area when there is no clip rectangle.
			if ((this.color != null) && (this.contentBounds != null) && (this.clipRect == null)) {
				final int[] bounds = this.computeContentBounds();
				g.setColor(this.color[0],this.color[1],this.color[2]);

				g.fillRect(offsetX + bounds[0], offsetY + bounds[1], bounds[2], bounds[3]);
			}

			if (this.drawable != Drawable.NONE) {
				super.paintContent(parentX, parentY, g);
			}

			Sprite nextChild = null;
			// Paint children; release and remove those that are finished.
			Sprite currentChild = this.firstChild;
			// next is saved first because removeChild clears the links; children paint from the
			// same origin as the group.
			while (currentChild != null) {
				nextChild = currentChild.next;
				if (!currentChild.paint(parentX, parentY, g)) {
					currentChild.release();
					this.removeChild(currentChild);
				}

				currentChild = nextChild;
			}

			// Restore the previous clip.
			if (this.clipRect != null) {
				// Restoring happens only when a clip was set; otherwise oldClip was never
				// replaced.
				GameCanvas.currentClip = oldClip;

				g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
			}
			return true;
		} else
			return true;
	}

	/**
	 * The first call allocates fullBounds and contentBounds together; with no children it returns
	 * early, leaving them as they were (zeros on the first call).
	 */
	public final void refreshBounds() {
		if (this.fullBounds == null) {
			this.fullBounds = new int[4];
			this.contentBounds = new int[4];
		}
		final Sprite child = this.firstChild;
		if (child == null)
			return;

		System.arraycopy(child.computeContentBounds(), 0, this.fullBounds, 0, 4);
		for (Sprite nextSibling = child.next; nextSibling != null; nextSibling = nextSibling.next) {
			// union may return a new array, so fullBounds is reassigned.
			this.fullBounds = GameCanvas.union(this.fullBounds, nextSibling.computeContentBounds());
		}

		System.arraycopy(this.fullBounds, 0, this.contentBounds, 0, 4);
		this.applyBounds(GameCanvas.makeRect(this.fullBounds[0], this.fullBounds[1], this.fullBounds[2]
				, this.fullBounds[3]));

		// Shifts the copied x,y by the position, making contentBounds parent-relative.
		this.updateContentBounds(this.position[0], this.position[1]);
	}

	public final void setClip(final int x, final int y, final int width, final int height) {
		this.clipRect = new int[4];
		this.clipRect[0] = x;
		this.clipRect[1] = y;
		this.clipRect[2] = width;
		this.clipRect[3] = height;
	}

	public final void setClipRect(final int[] clipRect) {
		this.clipRect = clipRect;
	}

	public final int[] getClipRect() {
		return this.clipRect;
	}

	public final void resetClip() {
		// Subtracting the position gives a rectangle relative to the origin that paintContent
		// adds; contentBounds must be non-null.
		this.clipRect = GameCanvas.makeRect(this.contentBounds[0] - this.position[0], this.contentBounds[1] - this.position[1]
				, this.contentBounds[2], this.contentBounds[3]);
	}

	private void updateContentBounds(final int anchorX, final int anchorY) {
		// Only x and y move; fixed bounds take precedence over the children's union, and with
		// neither set nothing changes.
		if (this.bounds != null) {
			this.contentBounds[0] = this.bounds[0] + anchorX;
			this.contentBounds[1] = this.bounds[1] + anchorY;
		} else {
			if (this.fullBounds != null) {
				this.contentBounds[0] = this.fullBounds[0] + anchorX;
				this.contentBounds[1] = this.fullBounds[1] + anchorY;
			}
		}
	}

	public final Sprite getFirstChild() {
		return this.firstChild;
	}

	public final void sortChildren() {
		if (this.firstChild == null)
			return;

		Sprite current = this.firstChild.next;
		while (current != null) {
			// Insertion sort over the links: an out-of-order node moves back to just after the
			// last node whose order is not greater, so 1,4,2 becomes 1,2,4 and equal orders never
			// pass each other.
			if (current.prev.order > current.order) {
				final Sprite next = current.next;
				Sprite insertAfter = current.prev;
				while (insertAfter != null && insertAfter.order > current.order) {
					insertAfter = insertAfter.prev;
				}
				current.prev.next = current.next;
				if (current.next != null) {
					current.next.prev = current.prev;
				}
				if (insertAfter == null) {
					current.prev = null;
					current.next = this.firstChild;
					this.firstChild.prev = current;
					this.firstChild = current;
				} else {
					current.next = insertAfter.next;
					current.prev = insertAfter;
					insertAfter.next = current;
					// current.next is non-null here, since insertAfter's old next had a greater
					// order.
					current.next.prev = current;
				}
				current = next;
			} else {
				current = current.next;
			}
		}
	}

	/** Ticks the group and each child, and drops the children that are finished. */
	public void tick(final byte frame) {
		super.tick(frame);
		for (Sprite child = this.firstChild; child != null;) {
			final Sprite next = child.next;
			child.tick(frame);
			// Children that lose ALIVE are unlinked but not released, unlike in paintContent.
			if (!child.hasFlag(ALIVE)) {
				this.removeChild(child);
			}
			child = next;
		}
	}

	public final void tickChildren() {
		for (Sprite current = this.firstChild; current != null; current = current.next) {
			if (current instanceof SpriteGroup) {
				((SpriteGroup) current).tickChildren();
			}

			// Nested groups tick their children before their own drawable.
			current.drawable.tick();
		}
	}
}
