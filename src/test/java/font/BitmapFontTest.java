/*
 * Tests BitmapFont by drawing into an offscreen 100x80 image on a headless emulated phone and
 * checking where each colour's pixels land. Each drawing test clears the image to black, draws in
 * chosen colours, then takes each colour's bounding box with box. The font's state is static and
 * shared across tests: enabled, rotation, the graphics given by setGraphics and the viewport. So
 * startPhone must run before any image exists, and upright resets rotation after every test.
 */
package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class BitmapFontTest {
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    private final BitmapFont font = new BitmapFont(20);
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh image, created only
     * after startPhone has run.
     */
    private final Image image = Image.createImage(100, 80);
    private final Graphics graphics = image.getGraphics();

    @BeforeClass
    public static void startPhone() throws Exception {
        // Images and the device font need the phone; this MIDlet draws nothing of its own.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "IdleMidlet" });
        BitmapFont.enabled = true;
    }

    @After
    public void upright() {
        // Rotation is static, so without this reset a turned test would turn the text in the next
        // one.
        BitmapFont.rotation = 0;
    }

    /**
     * The box around the pixels of this colour: left, top, right, bottom (exclusive).
     */
    private int[] box(int color) {
        int[] rgb = new int[100 * 80];
        this.image.getRGB(rgb, 0, 100, 0, 0, 100, 80);
        // The box starts inverted so the first matching pixel sets every side; if no pixel
        // matches, left stays 100.
        int[] box = { 100, 80, 0, 0 };
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing.
            if ((rgb[i] & 0xFFFFFF) == color) {
                // Pixel i lies at x = i % 100, y = i / 100; for i = 205 the box becomes {5, 2, 6,
                // 3}.
                box[0] = Math.min(box[0], i % 100);
                box[1] = Math.min(box[1], i / 100);
                box[2] = Math.max(box[2], i % 100 + 1);
                box[3] = Math.max(box[3], i / 100 + 1);
            }
        }
        return box;
    }

    private void clear() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 100, 80);
        // The font draws through this graphics, so it is set again after each clear.
        BitmapFont.setGraphics(this.graphics);
    }

    @Test
    public void wrapTextBreaksBetweenWordsAndAtCaretsAndMarkupTakesNoRoom() {
        int width = this.font.stringWidth("one two three");
        // The double caret gives an empty line, and "four" does not fit the width of "one two
        // three".
        String[] lines = this.font.wrapText("<b>Head<b/>^^one two three four^five", width);
        assertArrayEquals(new String[] { "<b>Head<b/>", "", "one two three", "four", "five" }, lines);
        assertEquals(this.font.stringWidth("Head"), this.font.stringWidth("<b>Head<b/>"));
        assertEquals(20, this.font.getHeight());
    }

    @Test
    public void highlightedTextKeepsItsColourAcrossSkippedLinesUntilItEnds() {
        clear();
        String[] lines = this.font.wrapText("<b>a b^xx<b/> yy", 100);
        this.graphics.setColor(BLUE);
        this.font.setHighlightColor(RED);
        // Skipping the first line keeps the highlight its markup opened, so "xx" of the second
        // line draws red and " yy" blue.
        this.font.skipLine();
        this.font.drawString(lines[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        this.font.resetStyle();
        int split = this.font.stringWidth("xx");
        int[] red = box(RED);
        int[] blue = box(BLUE);
        assertTrue(red[2] > red[0] && red[2] <= split);
        assertTrue(blue[2] > blue[0] && blue[0] >= split);
        // After resetStyle the markup no longer colours anything.
        clear();
        this.font.drawString(lines[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        // A left edge of 100 means no red pixel was found.
        assertEquals(100, box(RED)[0]);
    }

    @Test
    public void anchorsPlaceTheTextUprightAndTurnedInTheViewport() {
        int width = this.font.stringWidth("xx");
        clear();
        this.graphics.setColor(RED);
        this.font.drawString("xx", 50, 30, Graphics.HCENTER | Graphics.BOTTOM);
        int[] box = box(RED);
        // With a height of 20 and a bottom anchor at 30, the top can be no higher than 10.
        assertTrue(box[0] >= 50 - width / 2 && box[2] <= 50 + width / 2 && box[3] <= 30 && box[1] >= 10);

        // Turned one way the viewport's x runs down the screen and its y across it; turned the
        // other way both are mirrored, so the same call lands in the opposite corner.
        BitmapFont.setViewport(100, 80);
        // At rotation 1 the origin is (y, x) = (20, 10); mirrored at rotation 3 it is (100 - 20 -
        // 20, 80 - 10 - width), that is, 60 across.
        int[][] expected = { { 20, 10 }, { 100 - 20 - 20, 80 - 10 - width } };
        for (int turn = 0; turn < 2; turn++) {
            clear();
            BitmapFont.rotation = 1 + 2 * turn;
            this.font.setHighlightColor(RED);
            this.graphics.setColor(BLUE);
            this.font.drawString("<b>x<b/>x", 10, 20, Graphics.LEFT | Graphics.TOP);
            this.font.resetStyle();
            int[] red = box(RED);
            int[] blue = box(BLUE);
            int[] all = { Math.min(red[0], blue[0]), Math.min(red[1], blue[1]), Math.max(red[2], blue[2]), Math.max(red[3], blue[3]) };
            assertTrue(all[0] >= expected[turn][0] && all[2] <= expected[turn][0] + 20);
            assertTrue(all[1] >= expected[turn][1] && all[3] <= expected[turn][1] + width);
            // The text runs down the screen one way and up it the other.
            assertEquals(turn == 0, red[3] <= blue[1]);
            assertEquals(turn == 1, blue[3] <= red[1]);
        }
    }
}
