/*
 * SmsSender calls onConfirm from the thread that runs it, so an implementation may be called off
 * the UI thread.
 */
package unnamed;

/**
 * Result of a request the user started: an SMS send (onConfirm) or a camera capture
 * (onImageCaptured; null data when nothing was taken).
 */
public interface RequestListener {
    public abstract void onConfirm(boolean ok);

    public abstract void onImageCaptured(byte[] data, boolean showError, String msg);
}
