/*
 * Keeps one static table from id to HandlerEntry. register replaces entries while carrying over
 * popup state, and dispatch later opens an entry's popup as a FormPage when the current screen is
 * a DisplayScreen.
 */
package unnamed;

import java.util.Hashtable;

public final class HandlerRegistry {

    public static Hashtable handlers;

    static {
        handlers = new Hashtable();
    }

    /**
     * When replacing, the old resource is released only if the source changed, and the shown flag
     * carries over so a popup already shown stays shown.
     */
    public static void register(String id, HandlerEntry entry) {
        if (handlers.containsKey(id)) {
            HandlerEntry existing = (HandlerEntry) handlers.get(id);
            if (!existing.source.equals(entry.source)) {
                Loader.release(existing.resource);
            }
            if (existing.popup != null && entry.popup != null) {
                entry.popup.shown = existing.popup.shown;
            }
        }
        handlers.put(id, entry);
    }

    public static boolean dispatch(String id, boolean requested) {
        // The id must be registered with a non-null popup, or this throws.
        HandlerEntry entry = find(id);
        // Proceeds if the popup was not shown yet or the caller asks for it. "showPopup" always
        // opens it, "suppPopup" only on request, and true is returned on a DisplayScreen even when
        // nothing opened.
        if (!entry.popup.shown || requested) {
            if (AppRunner.currentScreen instanceof DisplayScreen) {
                if (entry.actionType != null &&
                   ((entry.actionType.equals("showPopup")) ||
                    (entry.actionType.equals("suppPopup") && requested))) {
                    FormPopup popup = entry.popup;
                    if (popup != null) {
                        popup.id = id;
                        new FormPage(popup).build();
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static HandlerEntry find(String id) {
        return (HandlerEntry) handlers.get(id);
    }

    /**
     * Throws NullPointerException for an unknown id.
     */
    public static String getLabel(String id) {
        return ((HandlerEntry) handlers.get(id)).label;
    }
}
