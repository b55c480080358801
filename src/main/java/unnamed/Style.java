/*
 * A holder whose constructor copies all ten values unchanged; the fields are public, and setColor
 * is one method that writes either the colour or the size.
 */
package unnamed;

/**
 * Text style: position, font face bits and pixel size, paginator mode (1 = the BaseForm
 * paginator), colours, wrap edge (x2 of the text box), Graphics anchor and margin.
 */
public final class Style {
    public int x, y;
    public int face;
    public int font;
    public int mode;
    public int color;
    public int secondaryColor;
    public int width;
    public int anchor;
    public int margin;

    public Style(int x, int y, int face, int font, int mode, int color, int secondaryColor,
            int width, int anchor, int margin) {
        this.x = x;
        this.y = y;
        this.face = face;
        this.font = font;
        this.mode = mode;
        this.color = color;
        this.secondaryColor = secondaryColor;
        this.width = width;
        this.anchor = anchor;
        this.margin = margin;
    }

    /** Slot 0 sets the text colour, slot 1 the pixel size (Theme.fontSizes). */
    public void setColor(int slot, int value) {
        // Any slot other than 0 goes to font, so setColor(1, 18) sets the size to 18 and slot 2
        // would do the same.
        if (slot == 0) color = value;
        else font = value;
    }
}
