/*
 * Shows a vertical column of elements in a panel, scrolls it and routes keys to the elements.
 * addItem lays out each element and stacks it under the last one, so tops are fixed content
 * positions and scrollOffset only shifts them when painting. A key goes to an element whose
 * handleKey calls back into scrollDown or scrollUp, which read the pendingFocus set just before.
 * addItem and paint are synchronized, so elements added from worker threads never interleave with
 * drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen showing a column of Elements (list rows, texts, fields) in its area. Element tops are
 * content coordinates starting at area.y; scrollOffset (0 or less) moves them on screen.
 * focusIndex is the focused element, -1 for none. A key goes to the focused element, or without
 * focus to the first one reaching into the area; that element moves the focus or scrolls through
 * scrollDown, scrollUp, scrollDownBy and scrollUpBy. Choosing a MenuItem sends selectCommand to
 * listener.
 */
public class FormScreen extends BaseCanvas {
    public Vector items = new Vector(1, 1);
    public Panel area;
    public int scrollOffset;
    public int focusIndex = -1;
    /** Index of the element handling the current key; the element may move the focus to it. */
    public int pendingFocus = -1;
    public TextPaginator fallbackPaginator;
    public ImageReceiver imageReceiver;
    /** No title bar; the area is drawn alone above the softkeys. */
    public boolean fullScreen;
    /** Drawn in the area while there are no elements. */
    public String emptyText;
    /** MenuItem colours: text, focused text, disabled, highlighted. */
    int[] colors = { 0xFF000000, 0xFF000000, 0xFF808080, 0xFF0057A5 };

    /**
     * type is the lcdui List type the callers pass; choosing a row always sends selectCommand. A
     * null area is Theme.contentPanel.
     */
    public FormScreen(String title, int type, Panel area) {
        super(title);
        this.area = area != null ? area : Theme.contentPanel;
        // The paginator takes inclusive corners, hence the -1: an area at x 0 with width 240 spans
        // 0 to 239.
        fallbackPaginator = new TextPaginator(this.area.x, this.area.y,
                this.area.x + this.area.width - 1, this.area.y + this.area.height - 1, 0);
    }

    public void setColors(int text, int focused, int disabled, int highlighted) {
        colors = new int[] { text, focused, disabled, highlighted };
    }

    /**
     * Lays the element out and appends it. Without focus, the first focusable element that fits
     * on screen takes it. Elements come from worker threads too, and laying out and painting share
     * the form's paginators, so the two take turns.
     */
    public synchronized void addItem(Element e) {
        e.form = this;
        e.layout();
        items.addElement(e);
        place(items.size() - 1);
        if (focusIndex < 0 && e.focusable
                && scrollOffset + e.top + e.height <= area.y + area.height) {
            focusIndex = items.size() - 1;
        }
    }

    /** Sets the tops from element i on, each element under the one before. */
    void place(int i) {
        for (; i < items.size(); i++) {
            // Each top is the previous top plus its height, so a changed height needs place from
            // that index on.
            itemAt(i).top = i == 0 ? area.y : itemAt(i - 1).top + itemAt(i - 1).height;
        }
    }

    public Element itemAt(int i) {
        return (Element) items.elementAt(i);
    }

    /** The focused element's index, -1 when none is. */
    public int getSelectedIndex() {
        return focusIndex;
    }

    /** Focuses element i (an index past the end drops the focus) and scrolls it into view. */
    public void scrollTo(int i) {
        focusIndex = i < items.size() ? i : -1;
        if (focusIndex < 0) return;
        Element e = itemAt(i);
        int y = scrollOffset + e.top, bottom = area.y + area.height;
        if (y < area.y) scrollUpBy(area.y - y);
        else if (y + e.height > bottom) scrollDownBy(Math.min(y + e.height - bottom, y - area.y));
    }

    /** Removes every element and puts focus and scrolling back. */
    public void clearContent() {
        items.removeAllElements();
        focusIndex = -1;
        scrollOffset = 0;
    }

    /** Clears the content and the commands, before the screen is built again. */
    public void reset() {
        clearContent();
        commands.removeAllElements();
    }

    private int contentHeight() {
        if (items.isEmpty()) return 0;
        Element last = itemAt(items.size() - 1);
        // Tops start at area.y, so the height is measured from there to the bottom of the last
        // element.
        return last.top + last.height - area.y;
    }

    /** Scrolls the content up by px, no further than its end. */
    public void scrollDownBy(int px) {
        // Short content never scrolls because the bound is at most 0. Content 500 high in an area
        // 300 high lets scrollOffset go down to -200.
        scrollOffset = Math.max(scrollOffset - px, Math.min(0, area.height - contentHeight()));
    }

    /** Scrolls the content down by px, no further than its start. */
    public void scrollUpBy(int px) {
        scrollOffset = Math.min(0, scrollOffset + px);
    }

    /**
     * Steps on from the element at pendingFocus: focuses the next focusable element that starts
     * on screen or ends within half a screen below it; otherwise, while content lies below,
     * drops the focus and scrolls half a screen.
     */
    public void scrollDown() {
        int bottom = area.y + area.height;
        for (int i = pendingFocus + 1; i < items.size(); i++) {
            Element e = itemAt(i);
            int y = scrollOffset + e.top;
            // The search stops at an element that starts below the area and ends more than half a
            // screen past it, because it is too far to jump to.
            if (y >= bottom && y + e.height > bottom + area.height / 2) break;
            if (e.focusable) {
                scrollTo(i);
                return;
            }
        }
        // This is true only while content lies below the area's bottom; at the end, the focus
        // stays.
        if (area.y + scrollOffset + contentHeight() > bottom) {
            focusIndex = -1;
            scrollDownBy(area.height / 2);
        }
    }

    /** The same as scrollDown, upwards. */
    public void scrollUp() {
        for (int i = pendingFocus - 1; i >= 0; i--) {
            Element e = itemAt(i);
            int y = scrollOffset + e.top;
            // An element ending above the area and starting more than half a screen above it ends
            // the search.
            if (y + e.height <= area.y && y < area.y - area.height / 2) break;
            if (e.focusable) {
                scrollTo(i);
                return;
            }
        }
        if (scrollOffset < 0) {
            focusIndex = -1;
            scrollUpBy(area.height / 2);
        }
    }

    public void onKeyPressed(int keyCode) {
        // Softkey presses taken by commandKey never reach the elements.
        if (!commandKey(keyCode)) key(keyCode, false);
    }

    public void onKeyRepeated(int keyCode) {
        key(keyCode, true);
    }

    public void onKeyReleased(int keyCode) {
    }

    /** Hands the mapped key to the focused element, or else to the first one in the area. */
    private void key(int keyCode, boolean repeat) {
        int k = KeyCodes.map(keyCode), i = focusIndex;
        for (int j = 0; i < 0 && j < items.size(); j++) {
            // With no focus, the topmost element that reaches below the area's top gets the key.
            if (scrollOffset + itemAt(j).top + itemAt(j).height > area.y) i = j;
        }
        // Only the arrows repeat; a held select key chooses once.
        if (k == 0 || i < 0 || repeat && k != KeyCodes.keyNext && k != KeyCodes.keyPrevious) return;
        // Set before handleKey, because step, scrollDown and scrollUp read it as the calling
        // element's index.
        pendingFocus = i;
        itemAt(i).handleKey(k, repeat);
    }

    /** Title bar (unless fullScreen), the area with its elements and scrollbar, the softkeys. */
    public synchronized void paint() {
        Graphics g = graphics;
        Style t = Theme.titleStyle;
        if (!fullScreen) {
            drawPanel(Theme.headerPanel);
            if (title != null) {
                drawText(title, t.x, t.y, t.font, t.face, t.color, t.color, 0, t.anchor);
            }
        }
        drawPanel(area);
        // Elements partly out of view are cut at the area's edges; the clip is widened again
        // before the softkeys are drawn.
        g.setClip(area.x, area.y, area.width, area.height);
        if (items.isEmpty() && emptyText != null) {
            drawText(emptyText, area.x + area.width / 2, area.y + 4, 17, 0, colors[2], colors[2], 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < items.size(); i++) {
            Element e = itemAt(i);
            int y = scrollOffset + e.top;
            if (y < area.y + area.height && y + e.height > area.y) e.paint(g, i);
        }
        int h = contentHeight();
        if (h > area.height) {
            Scrollbar s = Theme.scrollbarBar;
            g.setColor(s.thumbColor);
            // The thumb's position and length scale by area over content. With content 600, area
            // 300 and offset -150, the thumb starts 75 below area.y and is 150 long.
            g.fillRect(area.x + area.width - s.thumbHeight, area.y - scrollOffset * area.height / h,
                    s.thumbHeight, area.height * area.height / h);
        }
        g.setClip(0, 0, width, height);
        paintCommands();
    }
}
