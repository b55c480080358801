/*
 * Plain data holder for a text item's submit button; its fields are filled and read elsewhere.
 */
package unnamed;

/**
 * The own submit button of a text item: the method ("GET" or other), the target, and the template
 * with the token replaced in it.
 */
public final class ContentInfo {

    public String name;
    public String method;
    public String target;
    public String token;
    public String template;
}
