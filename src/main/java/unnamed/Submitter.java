package unnamed;

/**
 * Sends a form instead of FormPage's own dispatch: a GET gives the full URL and a null body, a
 * POST the target and the body.
 */
public interface Submitter {
    public abstract void submit(String urlOrTarget, String bodyOrNull);
}
