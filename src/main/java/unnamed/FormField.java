/*
 * Plain data holder for one command of a server form. Its fields are filled and acted on
 * elsewhere.
 */
package unnamed;

/**
 * A command of a server form. type "pos" is the positive command; action "sendSMS", "http" or one
 * for LinkHandler. body is the template where token is replaced by the form data; with method "GET"
 * the data goes into url instead.
 */
public final class FormField {

    public String type;
    public String name;
    public String action;
    public String method;
    public String url;
    public String body;
    public String token;
    public String progressText;
    public String confirmText;
}
