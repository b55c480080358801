/*
 * Holds the bar's thickness and fill colour; TextField subtracts thumbHeight from the form width
 * so its input box ends before the bar.
 */
package unnamed;

/**
 * A form's scrollbar: thumbHeight is its thickness in pixels, the width Theme keeps free at the
 * right edge; thumbColor fills it.
 */
public final class Scrollbar {
    public int thumbHeight;
    public int thumbColor;

    public Scrollbar(int a1, int thumbHeight, int a3, int length, int trackColor, int thumbColor,
            int a7) {
        this.thumbHeight = thumbHeight;
        this.thumbColor = thumbColor;
    }
}
