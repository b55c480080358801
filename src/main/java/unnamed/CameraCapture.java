/*
 * Opens the camera's capture player and shows a full-screen preview on the app canvas. Half a
 * second or more later it takes one snapshot and closes the player. It then reports the bytes, or
 * null with a failure flag, to listener, all on a new thread.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes one picture with the device camera (MMAPI capture player and its VideoControl) on its own
 * thread and reports it, or the failure, to listener.onImageCaptured.
 */
public final class CameraCapture implements Runnable {

    public RequestListener listener;

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        Player player = null;
        byte[] picture = null;
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            VideoControl video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppRunner.getCanvas());
            video.setDisplayFullScreen(true);
            video.setVisible(true);
            player.start();
            // The preview shows for a moment before the snapshot is taken.
            Thread.sleep(1500);
            picture = video.getSnapshot(null);
        } catch (Throwable e) {
            picture = null;
        } finally {
            // The player is closed on success and on failure alike.
            if (player != null) player.close();
        }
        // Called on the capture thread; the second argument is true exactly when no picture was
        // taken.
        listener.onImageCaptured(picture, picture == null, null);
    }
}
