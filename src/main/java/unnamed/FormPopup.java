/*
 * Definition of a server form: item and command lists plus flags that steer how it is built,
 * checked and sent. The default delimiters join the fields like a query string.
 */
package unnamed;

import java.util.Vector;

/**
 * A form the server defines: its items (Item) and commands (FormField). FormPage builds the screen
 * from it; HandlerRegistry and the polls keep it as the action of an id.
 */
public final class FormPopup {

    public String title;
    public String headerText;
    public Vector items = new Vector(1, 1);
    public Vector fields = new Vector(1, 1);
    /** Joins the fields of the sent form (ChoiceItem.fieldSeparator while the form is built). */
    public String delimitItem = "&";
    /** Joins the values of a multiple choice (ChoiceItem.valueSeparator). */
    public String delimitOption = ",";
    /** Kind 6 items show their choices as images (handler "custom"). */
    public boolean imageMode;
    /** The "pos" command is also shown as a label in the form (contact popups). */
    public boolean hasPosition;
    /** Empty text items without a hint are refused. */
    public boolean requireFields;
    /** Registration and polled popups: a submission asks for a reload and a save. */
    public boolean persistent;
    /** Set once a page has been made for it. */
    public boolean shown;
    public String id;
    /**
     * A popup waiting in App.sharePopup is shown by DisplayScreen only once ready is true.
     */
    public boolean ready;
}
