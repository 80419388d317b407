/*
 * Tests load a bitmap font through the emulator and measure one letter's advance, the width of "a"
 * plus the font spacing, so wrap widths can be given in letters. They check line breaking into
 * font.lines, label bounds for several anchor values, and the case forcing set by the two boolean
 * constructor flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Bitmap text: wrapping, alignment round the anchor, and casing by the glyphs a font has. */
public class TextTest {

	private BitmapFont font;

	private int letter;

	@Before
	public void load() throws Exception {
		Emulator.start();
		font = new BitmapFont("/fnt_rsnake_12px.gfnt");
		// An unbounded width keeps the measured text on one line.
		letter = font.textWidth("a", new Alignment(-1, 0, 0, Integer.MAX_VALUE)) + font.spacing;
	}

	@Test
	public void linesBreakAtSpacesWithinTheWidthAndAtLineBreaks() {
		// Eight letters of width fit "one two" (7 characters) but not "one two three"; the newline
		// forces its own break.
		font.wrap("one two three\nfour", new Alignment(-1, 0, 0, letter * 8));
		assertEquals(3, font.lines.size());
		assertEquals("one two", font.lines.elementAt(0));
		assertEquals("three", font.lines.elementAt(1));
		assertEquals("four", font.lines.elementAt(2));
		font.wrap("one two three", new Alignment(-1, 0, 0, Integer.MAX_VALUE));
		assertEquals(1, font.lines.size());
	}

	@Test
	public void theAnchorIsLeftRightOrCentreAndTopOrMiddle() {
		// Anchor 32 puts the bounds at x 0 and y 0. Anchor 33 shifts them left by the full width.
		// Anchor 50 shifts them left by half the width and up by half the font height.
		final int[] left = new TextLabel(font, new Alignment(-1, 0, 32, Integer.MAX_VALUE), "abcd", null).getBounds();
		final int[] right = new TextLabel(font, new Alignment(-1, 0, 33, Integer.MAX_VALUE), "abcd", null).getBounds();
		final int[] centre = new TextLabel(font, new Alignment(-1, 0, 50, Integer.MAX_VALUE), "abcd", null).getBounds();
		assertEquals(0, left[0]);
		assertEquals(-left[2], right[0]);
		assertEquals(-left[2] / 2, centre[0]);
		assertEquals("top at the anchor", 0, left[1]);
		assertEquals("middle at the anchor", -font.height / 2, centre[1]);
		assertTrue(left[2] > 0 && left[3] == font.height);
	}

	@Test
	public void aFontWithoutSmallLettersShowsCapitals() {
		// The loaded font forces neither case, so text keeps its own casing.
		assertTrue("the game fonts have both cases", !font.forceLower && !font.forceUpper);
		final Alignment alignment = new Alignment(-1, 0, 0, Integer.MAX_VALUE);
		assertEquals("Snake", Emulator.get(new TextLabel(font, alignment, "Snake", null), "text"));
		// A copy of the font that differs only in the two case flags; false, true upper-cases the
		// text.
		final BitmapFont capitals = new BitmapFont(font.image, font.ascent, font.descent, font.charWidths,
				font.charHeights, font.spacing, font.spaceWidth, font.glyphIndex, font.glyphCols, font.glyphRows, false,
				true, font.fallback);
		final TextLabel label = new TextLabel(capitals, alignment, "Snake", null);
		assertEquals("SNAKE", Emulator.get(label, "text"));
		// setText applies the font's forcing again to the new text.
		label.setText("Battle");
		assertEquals("BATTLE", Emulator.get(label, "text"));
		// true, false lower-cases the text instead.
		final BitmapFont small = new BitmapFont(font.image, font.ascent, font.descent, font.charWidths,
				font.charHeights, font.spacing, font.spaceWidth, font.glyphIndex, font.glyphCols, font.glyphRows, true,
				false, font.fallback);
		assertEquals("snake", Emulator.get(new TextLabel(small, alignment, "Snake", null), "text"));
	}
}
