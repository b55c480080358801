/*
 * Stores a rectangle's position, size, corner arc, and border and fill colours for drawing code to
 * read.
 */
package unnamed;

/**
 * A themed rectangle. filled false marks a panel that is not filled (the magenta key colour
 * panels); the 10-argument form shades no gradient (gradientColor = backgroundColor).
 */
public final class Panel {
    public int x, y, width, height;
    /** Corner arc. */
    public int arc;
    /** Colour of the border. */
    public int borderColor;
    public int borderWidth;
    public int backgroundColor;
    public boolean filled;
    public int gradientColor;

    /**
     * Hands every argument on to the 11-argument constructor, so all fields are assigned in one
     * place.
     */
    public Panel(int x, int y, int width, int height, int arc, int shadow, int borderColor,
            int borderWidth, int backgroundColor, boolean filled) {
        this(x, y, width, height, arc, shadow, borderColor, borderWidth, backgroundColor, filled,
                backgroundColor);
    }

    /**
     * Copies each argument into its field without checking it: no range is enforced, and colours
     * are kept exactly as passed.
     */
    public Panel(int x, int y, int width, int height, int arc, int shadow, int borderColor,
            int borderWidth, int backgroundColor, boolean filled, int gradientColor) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.arc = arc;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.backgroundColor = backgroundColor;
        this.filled = filled;
        this.gradientColor = gradientColor;
    }
}
