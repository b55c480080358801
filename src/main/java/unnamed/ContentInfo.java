package unnamed;

/**
 * The own submit button of a text item: url holds the method ("GET" or other), description the
 * target, date the template and imageUrl the token replaced in it.
 */
public final class ContentInfo {

    public String name;
    public String url;
    public String description;
    public String imageUrl;
    public String date;
}
