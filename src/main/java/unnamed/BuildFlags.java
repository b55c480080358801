package unnamed;

/** Switches fixed when the client is built. */
public final class BuildFlags {

    /** false: links get "&numAds=1" and entries layout 1; true: neither, the layout attribute is read. */
    public static final boolean skipAdParam = false;
}
