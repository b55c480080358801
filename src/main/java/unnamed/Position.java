/*
 * Two public ints that callers change in place, so one instance carries the pen from one layout
 * call to the next.
 */
package unnamed;

/**
 * A mutable pen position. GlyphRenderer.layout reads y as the baseline and advances x by the width
 * of the text it lays out.
 */
public final class Position {
    public int x;
    public int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
