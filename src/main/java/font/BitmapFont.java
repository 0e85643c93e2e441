package font;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text of any line height. The device font has three small sizes only, so each text is drawn once
 * with it into a mutable image, scaled to the asked size and kept as an alpha mask; drawString
 * tints the mask with the current colour and draws it as an RGB image.
 */
public class BitmapFont {
    public static boolean enabled = false;
    /**
     * 0 upright; 1 and 3 turn the text a quarter one way or the other, and x, y and the anchor
     * are read in the viewport turned that way.
     */
    public static int rotation = 0;
    private static Graphics graphics = null;
    private static int viewportWidth = 0;
    private static int viewportHeight = 0;
    private static Font deviceFont = null;
    private static final String BOLD_ON = "<b>";
    private static final String BOLD_OFF = "<b/>";
    private int size;
    private Hashtable masks = new Hashtable();
    private int highlightColor = 0;
    private boolean styled = false;
    private boolean highlighted = false;
    private String[] lines = null;
    private int lineIndex = 0;

    public BitmapFont(int size) {
        this.size = size;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public int getHeight() {
        return this.size;
    }

    /**
     * The width of the text at this size; markup takes no room.
     */
    public int stringWidth(String text) {
        int width = 0;
        int start = 0;
        while (start < text.length()) {
            int end = nextTag(text, start);
            width += plainWidth(text.substring(start, end));
            start = end + tagLength(text, end);
        }
        return width;
    }

    public void drawString(String text, int x, int y, int anchor) {
        if (!enabled || graphics == null) {
            return;
        }
        int width = stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.size / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= this.size;
        }
        if (!this.styled) {
            this.highlighted = false;
        }
        walk(text, x, y, true);
    }

    /**
     * Lines no wider than width, broken between words; '^' breaks a line. The markup stays in the
     * lines for drawString, which draws <b> ... <b/> in the highlight colour.
     */
    public String[] wrapText(String text, int width) {
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '^';
            if (c != ' ' && c != '^') {
                word.append(c);
                continue;
            }
            if (word.length() > 0) {
                String joined = line.length() == 0 ? word.toString() : line.toString() + " " + word.toString();
                if (line.length() > 0 && stringWidth(joined) > width) {
                    result.addElement(line.toString());
                    joined = word.toString();
                }
                line.setLength(0);
                line.append(joined);
                word.setLength(0);
            }
            if (c == '^' && (i < text.length() || line.length() > 0)) {
                result.addElement(line.toString());
                line.setLength(0);
            }
        }
        this.lines = new String[result.size()];
        result.copyInto(this.lines);
        return this.lines;
    }

    /**
     * Starts the styled lines of the last wrapText: from here on, highlighted text is drawn in
     * this colour.
     */
    public void setHighlightColor(int color) {
        this.highlightColor = color;
        this.styled = true;
        this.highlighted = false;
        this.lineIndex = 0;
    }

    /**
     * Passes over the next styled line without drawing it, so that the lines after it keep their
     * style.
     */
    public void skipLine() {
        if (this.lines != null && this.lineIndex < this.lines.length) {
            walk(this.lines[this.lineIndex], 0, 0, false);
        }
    }

    public void resetStyle() {
        this.styled = false;
        this.highlighted = false;
    }

    /**
     * Goes through the text's runs and its markup; draws the runs when draw is set.
     */
    private void walk(String text, int x, int y, boolean draw) {
        int color = graphics != null ? graphics.getColor() : 0;
        int start = 0;
        while (start < text.length()) {
            int end = nextTag(text, start);
            String run = text.substring(start, end);
            if (draw && run.length() > 0) {
                drawRun(run, x, y, this.styled && this.highlighted ? this.highlightColor : color);
                x += plainWidth(run);
            }
            if (end < text.length()) {
                this.highlighted = text.startsWith(BOLD_ON, end);
            }
            start = end + tagLength(text, end);
        }
        if (this.styled) {
            this.lineIndex++;
        }
    }

    private static int nextTag(String text, int from) {
        int on = text.indexOf(BOLD_ON, from);
        int off = text.indexOf(BOLD_OFF, from);
        if (on < 0) {
            return off < 0 ? text.length() : off;
        }
        return off < 0 || on < off ? on : off;
    }

    private static int tagLength(String text, int at) {
        if (text.startsWith(BOLD_ON, at)) {
            return BOLD_ON.length();
        }
        return text.startsWith(BOLD_OFF, at) ? BOLD_OFF.length() : 0;
    }

    private static Font deviceFont() {
        if (deviceFont == null) {
            deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        return deviceFont;
    }

    private int plainWidth(String run) {
        return deviceFont().stringWidth(run) * this.size / deviceFont().getHeight();
    }

    /**
     * The run at this size, one alpha value (0..255) a pixel, rows of plainWidth(run).
     */
    private int[] mask(String run) {
        int[] mask = (int[]) this.masks.get(run);
        if (mask != null) {
            return mask;
        }
        Font font = deviceFont();
        int sourceWidth = font.stringWidth(run);
        int sourceHeight = font.getHeight();
        int width = plainWidth(run);
        mask = new int[width * this.size];
        if (sourceWidth > 0) {
            Image image = Image.createImage(sourceWidth, sourceHeight);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.setFont(font);
            g.drawString(run, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[sourceWidth * sourceHeight];
            image.getRGB(rgb, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
            // Black on white: the darkness of a pixel is its coverage. Each pixel takes the
            // darkest of the source pixels it covers, so that thin strokes stay when shrunk.
            for (int row = 0; row < this.size; row++) {
                int top = row * sourceHeight / this.size;
                int bottom = Math.max(top + 1, (row + 1) * sourceHeight / this.size);
                for (int col = 0; col < width; col++) {
                    int left = col * sourceWidth / width;
                    int right = Math.max(left + 1, (col + 1) * sourceWidth / width);
                    int coverage = 0;
                    for (int sy = top; sy < bottom; sy++) {
                        for (int sx = left; sx < right; sx++) {
                            coverage = Math.max(coverage, 255 - (rgb[sy * sourceWidth + sx] & 0xFF));
                        }
                    }
                    mask[row * width + col] = coverage;
                }
            }
        }
        // A phone's memory is small: the cache starts over rather than growing with every text.
        if (this.masks.size() >= 64) {
            this.masks.clear();
        }
        this.masks.put(run, mask);
        return mask;
    }

    private void drawRun(String run, int x, int y, int color) {
        int width = plainWidth(run);
        int height = this.size;
        if (width <= 0) {
            return;
        }
        int[] mask = mask(run);
        int[] argb = new int[mask.length];
        color &= 0xFFFFFF;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = (mask[row * width + col] << 24) | color;
                switch (rotation) {
                    case 1:
                        // Turned so that the text runs down the screen: the viewport's x is the
                        // screen's y and its y the screen's x.
                        argb[col * height + (height - 1 - row)] = pixel;
                        break;
                    case 3:
                        // Turned the other way, and the viewport mirrored through its height and
                        // width.
                        argb[(width - 1 - col) * height + row] = pixel;
                        break;
                    default:
                        argb[row * width + col] = pixel;
                }
            }
        }
        // An RGB image, unlike drawRGB on some devices, is blended and clipped when drawn.
        int anchor = Graphics.TOP | Graphics.LEFT;
        switch (rotation) {
            case 1:
                graphics.drawImage(Image.createRGBImage(argb, height, width, true), y, x, anchor);
                break;
            case 3:
                graphics.drawImage(Image.createRGBImage(argb, height, width, true), viewportWidth - y - height, viewportHeight - x - width, anchor);
                break;
            default:
                graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, anchor);
        }
    }
}
