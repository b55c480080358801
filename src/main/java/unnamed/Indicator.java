/*
 * Placement data only; LoadingIndicator.paint turns these fields into a drawn rectangle.
 */
package unnamed;

/**
 * Where a picture or busy bar goes: size by height, drawn at (x, y) with a Graphics anchor.
 */
public final class Indicator {
    /**
     * LoadingIndicator.paint uses size as the width in pixels and height as the height.
     */
    public int size, height;
    public int x, y, anchor;

    public Indicator(int a1, int a2, int size, int height, int a5, int x, int y, int anchor) {
        this.size = size;
        this.height = height;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }
}
