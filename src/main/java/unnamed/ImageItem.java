/*
 * Builds a form element from an image and an optional caption. layout computes its height from the
 * image and the small system font, and paint places it inside the form's area at the form's scroll
 * offset. handleKey turns fire or 5 into select only when the item is selectable, and otherwise
 * moves focus with step.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with an optional caption: LAYOUT_LIST puts the caption right of the image, as a list
 * row; LAYOUT_CENTER centres the image with the caption under it. A selectable image is framed
 * while focused and reported to the form's receiver when chosen.
 */
public final class ImageItem extends Element {
    /**
     * Any layout value other than LAYOUT_LIST is drawn the centred way in paint.
     */
    public static final int LAYOUT_LIST = 1;
    public static final int LAYOUT_CENTER = 3;
    public Image image;
    public String caption;
    public boolean selectable;
    private final int layout;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public ImageItem(Image image, boolean selectable, String caption, int layout,
            boolean expand, String altText) {
        this.image = image;
        this.selectable = selectable;
        this.caption = caption;
        this.layout = layout;
        // Only a selectable image can take focus.
        focusable = selectable;
    }

    /**
     * Example with a 20 px image and a 14 px font: LAYOUT_LIST gives 4+max(20,14) = 24, and the
     * centred layout with a caption gives 4+20+14 = 38.
     */
    public void layout() {
        int h = image.getHeight();
        height = 4 + (layout == LAYOUT_LIST ? Math.max(h, font.getHeight())
                : h + (caption != null ? font.getHeight() : 0));
    }

    public void paint(Graphics g, int index) {
        // Insets the content 4 px from the left edge and 2 px below the element's top. The other 2
        // px of the 4 added in layout fall below the content.
        int x = form.area.x + 4, y = form.scrollOffset + top + 2;
        // Usable width excludes the scrollbar and 4 px margins on both sides. The centred layout
        // uses half of it as the midline.
        int w = form.area.width - Theme.scrollbarBar.thumbHeight - 8;
        if (selectable && index == form.focusIndex) {
            g.setColor(TextBlock.highlightColor);
            // The frame sits 2 px outside the content on the left and top and spans the element's
            // full height.
            g.drawRect(x - 2, y - 2, w + 3, height - 1);
        }
        g.setFont(font);
        // setColor keeps only the low 24 bits, so this is black.
        g.setColor(0xFF000000);
        if (layout == LAYOUT_LIST) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            if (caption != null) {
                g.drawString(caption, x + image.getWidth() + 4, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawImage(image, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            if (caption != null) {
                g.drawString(caption, x + w / 2, y + image.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        // The key is always consumed. Fire or 5 on a non-selectable image does nothing.
        if (key != KeyCodes.keyFire && key != KeyCodes.keyNum5) step(key);
        else if (selectable) select();
        return true;
    }
}
