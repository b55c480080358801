/*
 * Plain data holder that pairs a contact row's text with the form the row opens.
 */
package unnamed;

/** A contact link of an entry: its text and the form it opens. */
public final class ContactItem {

    public String text;
    public FormPopup popup;
}
