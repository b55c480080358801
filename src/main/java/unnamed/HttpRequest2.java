package unnamed;

import java.util.Vector;

/**
 * Plain holder of public request fields with no behavior. method defaults to GET; host, path,
 * query, fragment and the text fields start empty rather than null; useCache starts true.
 */
public final class HttpRequest2 {
    public String url;
    public short type;
    public String name;
    public short priority;
    public byte[] data;
    public boolean finished;
    public String contentType;
    public int status;
    public long timestamp;
    public String cacheKey;
    public String fileName;
    public int retryCount;
    public int timeout;
    public boolean cached;
    public String errorMessage;
    public boolean cancelled;
    public int requestId;
    public String method = "GET";
    public String postData;
    public boolean hasPostData;
    public Vector headers = new Vector();
    public String host = "";
    public String path = "";
    public String query = "";
    public String fragment = "";
    public String redirectUrl;
    public boolean redirected;
    public int redirectCount = 0;
    public String label = "";
    public String caption = "";
    public String description = "";
    public boolean visible;
    public ActionTarget target;
    public ActionTarget errorTarget;
    public boolean background;
    public Vector attachments = new Vector(1, 1);
    public boolean useCache = true;
    public String title = "";
    public String summary = "";
    public String category = "";
    public boolean selected;
}
