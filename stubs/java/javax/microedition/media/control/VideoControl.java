/*
 * STAND-IN for javax.microedition.media.control.VideoControl (MMAPI, JSR-135), which is not in
 * MicroEmulator 2.0.4's API jar: only the members CameraCapture calls. The camera stand-in
 * (stubs/java/javax/microedition/media/Manager.java) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/** Shows a player's video and takes snapshots from it. */
public interface VideoControl extends Control {

    /** initDisplayMode mode: the video is drawn straight onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * Declared here straight on Control; in MMAPI VideoControl extends GUIControl, which declares
     * this method.
     */
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    /** The current frame encoded as the type asks (null for the default, e.g. PNG). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
