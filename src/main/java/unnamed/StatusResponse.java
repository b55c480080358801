/*
 * Four public strings with no defaults, so each stays null until assigned.
 */
package unnamed;

/** The answer to a form or status request. */
public final class StatusResponse {

    public String status;
    public String msg;
    public String action;
    public String url;
}
