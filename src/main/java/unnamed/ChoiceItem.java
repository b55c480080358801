/*
 * Form element that draws a captioned list of radio or check marks. It takes focus on the first
 * key after the form hands it over, then moves a cursor row with next and previous. At either end
 * it passes the key to step, and any other key marks the cursor row through choose. After each key
 * it scrolls the form so the cursor row stays in view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Options with a mark each: type 1 is a single choice (radio marks), type 2 a multiple one (check
 * boxes). selections holds "1" or "0" per option. In a multiple choice, choosing the option at
 * exclusiveIndex clears the others, and choosing another one clears it. While focused, keyNext
 * and keyPrevious move through the options and select marks the one under the cursor.
 */
public final class ChoiceItem extends Element {
    /** Joins the values of a multiple choice in a sent form. */
    public static String valueSeparator = ",";
    /** Joins the fields of a sent form. */
    public static String fieldSeparator = "&";
    public int exclusiveIndex = -1;
    public Vector selections = new Vector(1, 1);
    Vector labels = new Vector(1, 1);
    private final String label;
    private final int type;
    private int row;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** owner is the form the choice is added to. */
    public ChoiceItem(String label, int type, BaseForm owner) {
        this.label = label;
        this.type = type;
        form = owner;
        focusable = true;
    }

    public void add(String text, Image image) {
        // The image argument is not kept. Every new option starts unselected.
        labels.addElement(text);
        selections.addElement("0");
    }

    public int size() {
        return labels.size();
    }

    public boolean isSelected(int i) {
        return "1".equals(selections.elementAt(i));
    }

    /** The first selected option, -1 when none is. */
    public int getSelectedIndex() {
        for (int i = 0; i < size(); i++) {
            if (isSelected(i)) return i;
        }
        return -1;
    }

    public void setSelected(int i) {
        if (!isSelected(i)) choose(i);
    }

    /** Selects option i (a multiple choice toggles it), clearing what the choice type says. */
    void choose(int i) {
        // A single choice sets on to true, clears every option and marks i, so choosing the
        // selected option keeps it. A multiple choice toggles i. Turning on the exclusive option
        // clears all the others, and turning on another option clears only the exclusive one. For
        // example, with exclusiveIndex 0, A and B set, choosing 0 leaves only 0. Choosing 1 after
        // that clears 0.
        boolean on = type != 2 || !isSelected(i);
        for (int j = 0; j < size(); j++) {
            if (type != 2 || on && (i == exclusiveIndex || j == exclusiveIndex)) {
                selections.setElementAt("0", j);
            }
        }
        selections.setElementAt(on ? "1" : "0", i);
    }

    private int rowHeight() {
        return font.getHeight() + 4;
    }

    private int head() {
        // The caption row is only counted when the label is not empty.
        return label.length() > 0 ? rowHeight() : 0;
    }

    public void layout() {
        height = head() + size() * rowHeight();
    }

    public void paint(Graphics g, int index) {
        // Screen y is the form's scroll offset plus the element's top.
        int x = form.area.x + 4, y = form.scrollOffset + top, rh = rowHeight();
        g.setFont(font);
        g.setColor(0xFF000000);
        g.drawString(label, x, y + 2, Graphics.TOP | Graphics.LEFT);
        y += head();
        for (int i = 0; i < size(); i++, y += rh) {
            // The cursor row is highlighted only while this element has the focus.
            if (index == form.focusIndex && i == row) {
                g.setColor(Theme.searchBar.backgroundColor);
                g.fillRect(form.area.x, y, form.area.width - Theme.scrollbarBar.thumbHeight, rh);
            }
            g.setColor(0xFF000000);
            // The mark is a square of row height minus 8, inset 4 px from the row top.
            int m = rh - 8;
            if (type == 2) g.drawRect(x, y + 4, m, m);
            else g.drawArc(x, y + 4, m, m, 0, 360);
            if (isSelected(i) && type == 2) g.fillRect(x + 2, y + 6, m - 3, m - 3);
            else if (isSelected(i)) g.fillArc(x + 2, y + 6, m - 3, m - 3, 0, 360);
            g.drawString((String) labels.elementAt(i), x + m + 6, y + 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        boolean move = key == KeyCodes.keyNext || key == KeyCodes.keyPrevious;
        // The first key after focus arrives only takes the focus. Arriving by keyPrevious puts the
        // cursor on the last row; any other key puts it on the first.
        if (form.focusIndex != form.pendingFocus) {
            form.focusIndex = form.pendingFocus;
            row = key == KeyCodes.keyPrevious ? size() - 1 : 0;
        } else if (move && (key == KeyCodes.keyNext ? row + 1 >= size() : row <= 0)) {
            step(key);
            return true;
        } else if (move) {
            row += key == KeyCodes.keyNext ? 1 : -1;
        } else if (size() > 0) {
            choose(row);
        }
        // keeps the cursor row on screen
        int y = form.scrollOffset + top + head() + row * rowHeight();
        // For example, with area y 20 and height 200, a row whose bottom is at 230 gives over 10,
        // so the form scrolls down 10 px.
        int over = y + rowHeight() - form.area.y - form.area.height;
        if (over > 0) form.scrollDownBy(over);
        else if (y < form.area.y) form.scrollUpBy(form.area.y - y);
        return true;
    }
}
