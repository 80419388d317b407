import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .gfnt resource. The file, read with DataInputStream, holds: an int n and n bytes of a
 * PNG glyph sheet (white glyphs on transparency); the bytes ascent, descent, spacing (pixels between letters) and
 * space width; a short glyph count; then per glyph its char, the shorts x and y of its cell on the sheet and the
 * bytes width and height. A character without a glyph is drawn as '?'. A font without capital letters asks for text
 * in lower case, one without small letters for text in upper case; TextLabel puts its text so.
 */
public final class BitmapFont {

	public Image image;

	public int ascent, descent, height;

	public int[] charWidths, charHeights;

	/** Pixels between letters. */
	public int spacing;

	/** Width of a space. */
	public int spaceWidth;

	/** The characters that have a glyph, in glyph order. */
	public String glyphIndex;

	/** Where each glyph's cell starts on the sheet. */
	public int[] glyphCols, glyphRows;

	/** Text is put in lower case: the font has no capital letters. */
	public boolean forceLower;

	/** Text is put in upper case: the font has no small letters. */
	public boolean forceUpper;

	/** The glyph drawn for a character the font lacks. */
	public int fallback;

	/** The lines of the text last wrapped. */
	public Vector lines = new Vector();

	/**
	 * The bytes are read signed, so every metric, width and height in the file must stay within
	 * 0..127.
	 */
	public BitmapFont(final String resource) throws IOException {
		final InputStream in = getClass().getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("no font " + resource);
		}
		final DataInputStream data = new DataInputStream(in);
		final byte[] png = new byte[data.readInt()];
		data.readFully(png);
		image = Image.createImage(png, 0, png.length);
		ascent = data.readByte();
		descent = data.readByte();
		spacing = data.readByte();
		spaceWidth = data.readByte();
		final int count = data.readShort();
		final StringBuffer chars = new StringBuffer();
		glyphCols = new int[count];
		glyphRows = new int[count];
		charWidths = new int[count];
		charHeights = new int[count];
		for (int i = 0; i < count; i++) {
			chars.append(data.readChar());
			glyphCols[i] = data.readShort();
			glyphRows[i] = data.readShort();
			charWidths[i] = data.readByte();
			charHeights[i] = data.readByte();
		}
		data.close();
		glyphIndex = chars.toString();
		// An unknown character is drawn as '?', or as glyph 0 when the font has no '?'.
		fallback = Math.max(0, glyphIndex.indexOf('?'));
		// Each flag stays true only if no glyph is a letter of that case, so a font with no
		// letters, or no glyphs at all, gets both flags.
		forceLower = forceUpper = true;
		for (int i = 0; i < count; i++) {
			final char c = glyphIndex.charAt(i);
			forceLower &= c < 'A' || c > 'Z';
			forceUpper &= c < 'a' || c > 'z';
		}
		height = ascent + descent;
	}

	public BitmapFont(final Image image, final int ascent, final int descent, final int[] charWidths,
			final int[] charHeights, final int spacing, final int spaceWidth, final String glyphIndex,
			final int[] glyphCols, final int[] glyphRows, final boolean forceLower, final boolean forceUpper,
			final int fallback) {
		this.image = image;
		this.ascent = ascent;
		this.descent = descent;
		this.height = ascent + descent;
		this.charWidths = charWidths;
		this.charHeights = charHeights;
		this.spacing = spacing;
		this.spaceWidth = spaceWidth;
		this.glyphIndex = glyphIndex;
		this.glyphCols = glyphCols;
		this.glyphRows = glyphRows;
		this.forceLower = forceLower;
		this.forceUpper = forceUpper;
		this.fallback = fallback;
	}

	private int glyph(final char c) {
		final int i = glyphIndex.indexOf(c);
		return i < 0 ? fallback : i;
	}

	private int charWidth(final char c) {
		// A space always takes spaceWidth, even when the font has a glyph for ' '.
		return c == ' ' ? spaceWidth : charWidths[glyph(c)];
	}

	private int lineWidth(final String line) {
		int width = 0;
		for (int i = 0; i < line.length(); i++) {
			width += charWidth(line.charAt(i)) + (i > 0 ? spacing : 0);
		}
		return width;
	}

	/** The width of the widest line of the text as the alignment wraps it. */
	public int textWidth(final String text, final Alignment alignment) {
		wrap(text, alignment);
		int width = 0;
		for (int i = 0; i < lines.size(); i++) {
			width = Math.max(width, lineWidth((String) lines.elementAt(i)));
		}
		return width;
	}

	/** Breaks the text into lines at '\n' and, where a line is wider than the wrap width, at spaces. */
	public void wrap(final String text, final Alignment alignment) {
		lines.removeAllElements();
		int start = 0;
		// The loop also runs when start equals the length, so empty text gives one empty line and
		// a final '\n' gives a trailing empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// A line is cut at the last space whose left part fits, or else at its first space. A
			// word wider than the wrap width stays whole, and the space at a cut is dropped.
			while (lineWidth(line) > alignment.wrapWidth && line.indexOf(' ') > 0) {
				int cut = line.lastIndexOf(' ');
				while (cut > 0 && lineWidth(line.substring(0, cut)) > alignment.wrapWidth) {
					cut = line.lastIndexOf(' ', cut - 1);
				}
				if (cut <= 0) {
					cut = line.indexOf(' ');
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
	}

	/** Draws the text around (x, y), placed by the alignment the way TextLabel measures it. */
	public void draw(final Graphics g, final String text, final int x, final int y, final Alignment alignment) {
		wrap(text, alignment);
		final int advance = (alignment.lineHeight >= 0 ? alignment.lineHeight : height) + alignment.lineSpacing;
		// Without a wrap width the block counts as one line high, even when '\n' breaks the text
		// into several lines.
		final int block = alignment.wrapWidth < Integer.MAX_VALUE && lines.size() > 1
				? (lines.size() - 1) * advance + height : height;
		int top = y;
		// 0 puts y on the first line's baseline, 16 on its bottom and 48 on its middle; any other
		// value puts y on its top.
		switch (alignment.getVertical()) {
			case 0:
				top -= ascent;
				break;
			case 16:
				top -= height;
				break;
			case 48:
				top -= height / 2;
				break;
		}
		// 4 lifts the block by its whole height, 8 by half of it.
		switch (alignment.getBaseline()) {
			case 4:
				top -= block;
				break;
			case 8:
				top -= block / 2;
				break;
		}
		for (int i = 0; i < lines.size(); i++, top += advance) {
			final String line = (String) lines.elementAt(i);
			final int width = lineWidth(line);
			int left = x;
			switch (alignment.getHorizontal()) {
				case 1:
					left -= width;
					break;
				case 2:
					left -= width / 2;
					break;
			}
			for (int c = 0; c < line.length(); c++) {
				final char ch = line.charAt(c);
				if (ch != ' ') {
					final int glyph = glyph(ch);
					g.drawRegion(image, glyphCols[glyph], glyphRows[glyph], charWidths[glyph], charHeights[glyph], 0,
							left, top, Graphics.TOP | Graphics.LEFT);
				}
				left += charWidth(ch) + spacing;
			}
		}
	}
}
