/*
 * Owns the busy bar's state and drawing. show and hide flip active and ask the current screen to
 * refresh, and paint draws the strip, the moving block and the text from Theme.loadingIndicator.
 * The block's position comes from the clock, so it moves only when the screen repaints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The busy bar (App.loadingIndicator) that the host draws over the current screen while active:
 * a strip placed by Theme.loadingIndicator in the colour given to show, with the text of setText
 * and a block that moves on with the clock at each repaint.
 */
public final class LoadingIndicator {
    public boolean active;
    private String text = "";
    private int color;

    public void setText(String text) {
        this.text = text;
    }

    public void show(int color) {
        this.color = color;
        active = true;
        repaint();
    }

    public void hide() {
        active = false;
        repaint();
    }

    /**
     * With no current screen nothing is refreshed, and the new state shows at the next paint.
     */
    private static void repaint() {
        BaseCanvas s = AppRunner.currentScreen;
        if (s != null) s.refresh();
    }

    public void paint(Graphics g) {
        Indicator p = Theme.loadingIndicator;
        // Converts the anchor to a top-left corner. Example: x 120, size 100 and HCENTER give a
        // left edge of 70.
        int x = p.x - ((p.anchor & Graphics.HCENTER) != 0 ? p.size / 2
                : (p.anchor & Graphics.RIGHT) != 0 ? p.size : 0);
        int y = p.y - ((p.anchor & Graphics.BOTTOM) != 0 ? p.height : 0);
        g.setColor(color);
        g.fillRect(x, y, p.size, p.height);
        int w = p.size / 5;
        g.setColor(0xFFFFFF);
        // The block is a fifth of the strip wide and moves 1 px every 40 ms. It starts w to the
        // left so it slides in from the edge: size 100 gives w 20 and a full pass of 120 px every
        // 4.8 s.
        g.fillRect(x - w + (int) (System.currentTimeMillis() / 40 % (p.size + w)), y + p.height - 4,
                w, 4);
        // Face 0 is FACE_SYSTEM.
        Font f = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        // The text is centred both ways in the strip and drawn in white, the colour set for the
        // block.
        g.drawString(text, x + p.size / 2, y + (p.height - f.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }
}
