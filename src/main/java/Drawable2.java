import javax.microedition.lcdui.Graphics;

/** Something that paints itself around a point; it answers false once it has nothing more to show. */
public interface Drawable2 {

	boolean draw(Graphics g, int x, int y);
}
