/*
 * Both methods receive the HttpRequest itself, so one listener can serve many requests and tell
 * them apart.
 */
package unnamed;

/**
 * Receives the outcome of a queued HttpRequest. After a failure onError runs first, then onResponse
 * with a null response.
 */
public interface ResponseListener {

    public abstract void onResponse(HttpRequest request);

    public abstract void onError(Exception e, HttpRequest request);
}
