/*
 * Callback through which the page loader reports each page response it handles.
 */
package unnamed;

/**
 * Told of every page response the page loader handles, with the page now current.
 */
public interface Controller {

    public abstract void onResponse(MainPage page, HttpRequest response);
}
