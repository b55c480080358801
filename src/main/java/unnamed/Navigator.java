/*
 * Keeps one shared static history Vector of earlier pages, emptied by reset, and builds a fresh
 * FormPage for each definition that is opened.
 */
package unnamed;

import java.util.Vector;

/**
 * The reading screen's way back: the pages opened before the current one. Opening a form
 * definition shows it again.
 */
public final class Navigator {

    public static Vector history = new Vector(4, 4);

    public static void reset() {
        history.removeAllElements();
    }

    public static void open(FormPopup definition) {
        new FormPage(definition).build();
    }
}
