/*
 * Holds one option of a form item.
 */
package unnamed;

/** One option of a form item: the text shown, the value sent. */
public final class Choice {

    public String label;
    public String value;
    public boolean selected;
    /** Action of the option; also the key of its bundled icon. */
    public String imageKey;
}
