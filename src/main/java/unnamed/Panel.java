package unnamed;

/**
 * A themed rectangle. hasBanner false marks a panel that is not filled (the magenta key colour
 * panels); the 10-argument form shades no gradient (gradientColor = backgroundColor).
 */
public final class Panel {
    public int x, y, width, height;
    /** Corner arc. */
    public int arc;
    /** Colour of the border. */
    public int backColor;
    public int borderWidth;
    public int backgroundColor;
    public boolean hasBanner;
    public int gradientColor;

    public Panel(int x, int y, int width, int height, int arc, int shadow, int backColor,
            int borderWidth, int backgroundColor, boolean hasBanner) {
        this(x, y, width, height, arc, shadow, backColor, borderWidth, backgroundColor, hasBanner,
                backgroundColor);
    }

    public Panel(int x, int y, int width, int height, int arc, int shadow, int backColor,
            int borderWidth, int backgroundColor, boolean hasBanner, int gradientColor) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.arc = arc;
        this.backColor = backColor;
        this.borderWidth = borderWidth;
        this.backgroundColor = backgroundColor;
        this.hasBanner = hasBanner;
        this.gradientColor = gradientColor;
    }
}
