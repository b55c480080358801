/*
 * Form screen whose elements can be inserted or removed while it is showing, with focus and layout
 * kept in step. It also owns the glyph paginator that text elements with style mode 1 lay out
 * through.
 */
package unnamed;

/**
 * A form of Elements (FormPage and the app's plain forms). Texts whose style has mode 1 are laid
 * out by paginator (TextRenderer glyphs), the others by the MIDP fallbackPaginator.
 */
public class BaseForm extends FormScreen {
    public TextPaginator paginator;

    public BaseForm(String title) {
        this(title, null);
    }

    /** The elements go in area; the caller draws what lies outside it. */
    public BaseForm(String title, Panel area) {
        super(title, 0, area);
        // The right and bottom bounds are inclusive, hence the -1.
        paginator = new TextPaginator(this.area.x, this.area.y,
                this.area.x + this.area.width - 1, this.area.y + this.area.height - 1, 1);
    }

    /** Lays the element out and puts it at index i; the focus stays on its element. */
    public synchronized void insertItem(Element e, int i) {
        e.form = this;
        e.layout();
        items.insertElementAt(e, i);
        place(i);
        // Inserting at or above the focus shifts it down, so focus 3 with an insert at 2 becomes
        // 4.
        if (focusIndex >= i) focusIndex++;
    }

    /** Removes the element at index i (FormPage's image preview). */
    public void removeImage(int i) {
        items.removeElementAt(i);
        place(i);
        // Removing above the focus shifts it up. Removing the focused element itself leaves the
        // index on the element that follows.
        if (focusIndex > i) focusIndex--;
    }

    /**
     * For a form shown again after another Displayable (camera, editor): lays every element out
     * again and brings the focused one into view.
     */
    public void restore() {
        for (int i = 0; i < items.size(); i++) itemAt(i).layout();
        place(0);
        scrollTo(focusIndex);
        refresh();
    }
}
