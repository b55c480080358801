/*
 * Builds a list row for a form. The constructor fixes the text, icon, kind and enabled state, and
 * scales the icon when a size is given. layout and paint size the row and draw it in one of the
 * form's four colours. handleKey moves focus or reports selection through the form's listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row: icon (at the size given, when one is) and text. Kind 1 is a group header (bold),
 * kind 5 a row inside a group (indented); the others are plain rows. A disabled row is grey and
 * takes no focus, a highlighted one has the form's highlight colour. Choosing a row focuses it
 * and sends BaseCanvas.selectCommand to the form's listener; key tells the rows apart.
 */
public final class MenuItem extends Element {
    public String key;
    private final String text;
    private final Image icon;
    private final int kind;
    private final boolean highlighted;

    public MenuItem(String text, String detail, Image icon, int kind, int iconWidth,
            int iconHeight, boolean enabled, boolean highlighted, boolean marked) {
        this.text = text;
        // An icon given a size is drawn at that size.
        this.icon = icon != null && iconWidth > 0 && iconHeight > 0
                ? ImageScaler.scale(icon, iconWidth, iconHeight) : icon;
        this.kind = kind;
        this.highlighted = highlighted;
        focusable = enabled;
    }

    /**
     * Looked up on each call. Face 0 is FACE_SYSTEM.
     */
    private Font font() {
        return Font.getFont(0, kind == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public void layout() {
        // Example: a 14 px font beside a 20 px icon gives 20+6 = 26.
        height = Math.max(font().getHeight(), icon != null ? icon.getHeight() : 0) + 6;
    }

    public void paint(Graphics g, int index) {
        int[] c = form.colors;
        int y = form.scrollOffset + top, x = form.area.x + (kind == 5 ? 16 : 4);
        boolean focused = index == form.focusIndex;
        if (focused) {
            g.setColor(Theme.searchBar.backgroundColor);
            // The focus band spans the area's full width except the scrollbar, not just the text.
            g.fillRect(form.area.x, y, form.area.width - Theme.scrollbarBar.thumbHeight, height);
        }
        if (icon != null) {
            g.drawImage(icon, x, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
            x += icon.getWidth() + 4;
        }
        g.setFont(font());
        // The checks run in this order: disabled (c[2]) first, then focused (c[1]), then
        // highlighted (c[3]), then plain (c[0]). So a disabled row stays grey even when
        // highlighted.
        g.setColor(!focusable ? c[2] : focused ? c[1] : highlighted ? c[3] : c[0]);
        // The text is centred vertically in the row, whatever the icon's height.
        g.drawString(text, x, y + (height - font().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public boolean handleKey(int key, boolean repeat) {
        if (key == KeyCodes.keyNext || key == KeyCodes.keyPrevious) {
            step(key);
        } else if (focusable) {
            // The row is focused from pendingFocus before the command goes out, so the listener
            // sees the chosen row as the focused one.
            form.focusIndex = form.pendingFocus;
            form.listener.onCommand(BaseCanvas.selectCommand);
        }
        return true;
    }
}
