/*
 * STAND-IN for the phone's camera: javax.microedition.media.Manager (MMAPI, JSR-135) in place of
 * MicroEmulator's, which has no camera and answers no capture locator. Only the member
 * CameraCapture calls. "capture://video" gives a camera player whose VideoControl snapshot is the
 * bytes of the picture file named by the system property "camera.picture"; without that property
 * the phone has no camera and, as for any other locator, MediaException is thrown.
 * Not part of the MIDlet.
 */
package javax.microedition.media;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String picture = System.getProperty("camera.picture");
        // A null locator ends in MediaException here, where MMAPI's Manager throws
        // IllegalArgumentException.
        if (!"capture://video".equals(locator) || picture == null) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera(picture);
    }

    /** The camera: its states are the emulator's basic player's; it shows no video here. */
    private static final class Camera extends BasicPlayer implements VideoControl {

        private final String picture;

        Camera(String picture) {
            this.picture = picture;
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public String getContentType() {
            return "image/png";
        }

        public void close() {
            setState(CLOSED);
        }

        /** The snapshot: the picture file as it is, read when the picture is taken. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            try {
                // imageType is ignored and the file's bytes come back as they are, where MMAPI
                // encodes the frame in the requested type or throws MediaException for an
                // unsupported one.
                return Files.readAllBytes(Paths.get(picture));
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }

        // No video is drawn on this machine, so the display settings have nothing to change.
        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
        }

        public void setVisible(boolean visible) {
        }
    }
}
