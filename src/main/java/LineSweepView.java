import font.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A label drawn out from a point by a sweeping line: over its first draws the line grows from the
 * point to one side, then the label stands at the line's end, its text on the background image.
 */
public final class LineSweepView {
    private static BitmapFont font = null;
    private static Image background = null;
    private int x;
    private int y;
    private int length;
    private int steps;
    private boolean toLeft;
    private String text;
    private int drawCount = 0;

    public static void setFont(BitmapFont bitmapFont) {
        font = bitmapFont;
    }

    public static void setBackground(Image image) {
        background = image;
    }

    /**
     * A line of length pixels from (x, y), to the left when toLeft is set, that takes steps draws
     * to sweep out.
     */
    public LineSweepView(int x, int y, int length, int steps, boolean toLeft, String text) {
        this.x = x;
        this.y = y;
        this.length = length;
        this.steps = steps;
        this.toLeft = toLeft;
        this.text = text;
    }

    /**
     * Leaves the clip set to the label; the caller resets it.
     */
    public void draw(Graphics graphics) {
        if (this.drawCount < this.steps) {
            this.drawCount++;
        }
        int reach = this.length * this.drawCount / this.steps;
        int endX = this.toLeft ? this.x - reach : this.x + reach;
        graphics.drawLine(this.x, this.y, endX, this.y);
        if (this.drawCount < this.steps) {
            return;
        }
        int width = background.getWidth();
        int height = background.getHeight();
        int labelX = this.toLeft ? endX - width : endX;
        int labelY = this.y - height / 2;
        graphics.setClip(labelX, labelY, width, height);
        graphics.drawImage(background, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        int color = graphics.getColor();
        graphics.setColor(0xFFFFFF);
        font.drawString(this.text, labelX + width / 2, labelY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(color);
    }
}
