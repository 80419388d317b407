/*
 * Contract for objects that read their data from a byte array at an offset, are positioned,
 * updated, painted on a canvas and given a state.
 */
import javax.microedition.lcdui.Canvas;

public interface Renderable
{
  public abstract int readInto(byte[] data, int offset);

  public abstract void setPosition(int x, int y);

  public abstract void update();

  public abstract void paint(Canvas canvas);

  public abstract void setState(int state);
}
