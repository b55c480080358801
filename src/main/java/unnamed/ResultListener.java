package unnamed;

/**
 * Implemented by objects that take a MainPage through onResult.
 */
public interface ResultListener {

    public abstract void onResult(MainPage ready);
}
