/*
 * A callback through which a form reports a chosen element and obtains an image for a URL.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Told when a selectable element of a form is chosen (Element.receiver, else the form's
 * imageReceiver).
 */
public interface ImageReceiver {
    public abstract void onSelected(Element e);

    public abstract Image getImage(String url);
}
