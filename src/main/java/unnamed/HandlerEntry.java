/*
 * A data holder with public fields and no behaviour. Every field starts null except source, which
 * starts as the empty string.
 */
package unnamed;

/**
 * What HandlerRegistry keeps under an id: a page's subscription with the popup to show for it.
 * actionType "showPopup" shows the popup once, "suppPopup" only on request.
 */
public final class HandlerEntry {

    public String id;
    public String subStatus;
    public String option;
    public String actionType;
    /** Text of the subscription details. */
    public String label;
    public String defaultText;
    public FormPopup popup;
    /** Where the entry came from; a replacement from another source releases resource. */
    public String source = "";
    public Object resource;
}
