/*
 * Element of a FormScreen column. A subclass measures itself in layout, draws in paint and takes
 * keys in handleKey, while step moves the focus through the form and select reports a choice. The
 * form owns the placement through top and reads height to stack the elements.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One part of a FormScreen. The form sets form and top (content y; on screen it is
 * form.scrollOffset + top) when the element is added, after layout() has set height. handleKey
 * gets the mapped KeyCodes; before the call the form sets pendingFocus to this element's index.
 */
public abstract class Element {
    public FormScreen form;
    public int top;
    public int height;
    public boolean focusable;
    public ImageReceiver receiver;

    public abstract void layout();

    /** Draws the element; index is its place in the form, compared with form.focusIndex. */
    public abstract void paint(Graphics g, int index);

    /** Returns true when the key was used. */
    public abstract boolean handleKey(int key, boolean repeat);

    /**
     * keyNext or keyPrevious on an element that fits the screen: an unfocused focusable element takes
     * the focus first, otherwise the form steps to the next or previous element.
     */
    final void step(int key) {
        // The first press on an unfocused focusable element only focuses it. For example, with
        // pendingFocus 3 and focusIndex 1, focusIndex becomes 3; the next press finds them equal
        // and steps on.
        if (focusable && form.pendingFocus != form.focusIndex) form.focusIndex = form.pendingFocus;
        else if (key == KeyCodes.keyNext) form.scrollDown();
        else if (key == KeyCodes.keyPrevious) form.scrollUp();
    }

    /** Reports this element as chosen to receiver, or else to the form's imageReceiver. */
    final void select() {
        // The element's own receiver goes first. With neither set, the choice goes nowhere.
        if (receiver != null) receiver.onSelected(this);
        else if (form.imageReceiver != null) form.imageReceiver.onSelected(this);
    }
}
