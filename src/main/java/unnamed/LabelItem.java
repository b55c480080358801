/*
 * Builds a focusable link-style form element that draws its label in the highlight colour with the
 * medium bold system font. It selects on fire or 5 and otherwise moves focus.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A label drawn as a link, underlined while focused; choosing it reports it to the form's
 * receiver. index ties it to an item of the form definition.
 */
public final class LabelItem extends Element {
    /**
     * Public and separate from the form's paint index, so it can be set after construction.
     */
    public int index;
    private final String label;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public LabelItem(String label, String text, int a3, int a4, int a5, int a6) {
        this.label = label;
        // Always focusable, unlike ImageItem, which takes focus only when selectable.
        focusable = true;
    }

    /** The label. */
    public String getText() {
        return label;
    }

    public void layout() {
        // 4 px of padding, 2 above the text and 2 below.
        height = font.getHeight() + 4;
    }

    public void paint(Graphics g, int index) {
        int x = form.area.x + 4, y = form.scrollOffset + top + 2;
        g.setFont(font);
        g.setColor(TextBlock.highlightColor);
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        // The underline is one pixel below the baseline and exactly as wide as the label.
        if (index == form.focusIndex) {
            g.drawLine(x, y + font.getBaselinePosition() + 1, x + font.stringWidth(label),
                    y + font.getBaselinePosition() + 1);
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        // Every key is consumed. Keys other than fire and 5 go to step.
        if (key == KeyCodes.keyFire || key == KeyCodes.keyNum5) select();
        else step(key);
        return true;
    }
}
