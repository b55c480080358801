/*
 * Carries one HTTP request through NetworkLoader: the caller fills the request side, and the
 * response side is written back onto the same object. The object is shared by reference while
 * queued, so flags such as inProgress and completed show its state to anyone holding it.
 */
package unnamed;

/**
 * One request for NetworkLoader and what came back for it. type: 0 and 5 images, 2 XML documents,
 * 3 ad beacons, 4 partial pages. method is kept by reference, because NetworkLoader compares it with
 * the "POST" literal by identity.
 */
public final class HttpRequest {

    public int type;
    public String url;
    public String method;
    /** Request body (POST) or query suffix (GET). */
    public String data;
    /** Lower values are taken from the queue first. */
    public int priority;
    /** May be null: failures then go to the caller as exceptions. */
    public ResponseListener listener;
    /** NetworkLoader.urlSuffix is appended to the URL. */
    public boolean appendSuffix;
    /** Kept by NetworkLoader.cancelPending. */
    public boolean persistent;
    /**
     * Set while the request is being worked on.
     */
    public boolean inProgress;
    /** Per-request text; a duplicate enqueue copies its own onto the queued request. */
    public String message = "";
    /**
     * The default body type is a URL-encoded form, which fits the data string of a POST.
     */
    public String requestContentType = "application/x-www-form-urlencoded";
    public boolean acceptGzip;
    public boolean showProgress = true;
    public boolean silent;
    public boolean useCache = true;
    public boolean cacheable;

    // What the server answered.
    public int responseCode;
    public String contentType;
    public String contentEncoding;
    public String location;
    public String packingMask;
    public String expiry;
    /** Body bytes; null after a failure. */
    public byte[] response;
    /** Set once the body has been read. */
    public boolean completed;

    /**
     * Sets only the request basics. Every other flag keeps its field default, and the response
     * fields stay 0, null or false until an answer arrives.
     */
    public HttpRequest(int type, String url, String method, String data, int priority,
            ResponseListener listener, boolean appendSuffix) {
        this.type = type;
        this.url = url;
        this.method = method;
        this.data = data;
        this.priority = priority;
        this.listener = listener;
        this.appendSuffix = appendSuffix;
    }
}
