package unnamed;

/**
 * Implemented by objects that take an AdResponse through onResult.
 */
public interface ResultListener {

    public abstract void onResult(AdResponse adresponse);
}
