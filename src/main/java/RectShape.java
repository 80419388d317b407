/*
 * Draws an axis-aligned rectangle of [x, y, width, height] bounds in an RGB colour, filled or
 * outlined, shifted by the origin passed to draw. Nothing is painted until bounds have been set
 * and while the colour is null.
 */
import javax.microedition.lcdui.Graphics;

public class RectShape
  implements Drawable2
{
  int[] bounds;
  protected int[] color = GameCanvas.fallbackColor;

  public boolean filled = true;

  boolean boundsSet;

  /**
   * Stores the bounds as given and marks them set, so draw paints straight away.
   */
  public RectShape(int x, int y, int width, int height) {
    this.bounds = GameCanvas.makeRect(x, y, width, height);

    this.boundsSet = true;
  }

  public RectShape() {
    this(0, 0, 0, 0);
    // The bounds array of zeros is created, but the flag is cleared so draw skips painting until
    // setBounds supplies real values.
    this.boundsSet = false;
  }

  public boolean draw(Graphics graphics, int x, int y)
  {
    if ((this.boundsSet) && (this.color != null)) {
      graphics.setColor(this.color[0], this.color[1], this.color[2]);
      if (this.filled) {
        graphics.fillRect(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3]);
      }
      else
      {
        graphics.drawRect(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3]);
      }
      return true;
    }
    return true;
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    this.bounds[0] = x;
    this.bounds[1] = y;
    this.bounds[2] = width;
    this.bounds[3] = height;
    this.boundsSet = true;
  }

  /**
   * Returns the live bounds array, so a caller writing into it moves or resizes this shape.
   */
  public int[] getBounds()
  {
    if (this.bounds != null) {
      return this.bounds;
    }
    return SpriteGroup.EMPTY_BOUNDS;
  }

  public final void setColor(int[] color)
  {
    // Keeps the caller's array reference; later edits to that array change the drawn colour.
    this.color = color;
  }

  public final void setFilled(boolean filled)
  {
    this.filled = filled;
  }
}
