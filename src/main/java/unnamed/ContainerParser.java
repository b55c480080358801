/*
 * Tries to read the bytes as a container of PNG frames and decodes every frame up front. Any read
 * or decode failure ends in the catch with no container, so a caller only has to test status.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a multi-frame image container. Layout, all integers big-endian:
 * <pre>
 *   4 bytes   magic "IMGC" (0x49 0x4D 0x47 0x43)
 *   int32     frame count N (at least 1)
 *   N times:  int32 length L, then L bytes of one PNG image (the frame)
 * </pre>
 * status is 0 when the bytes hold such a container and every frame decodes; otherwise it is 1
 * and container is null, so the caller decodes the bytes as a plain image.
 */
public final class ContainerParser {

    public int status = 1;
    public Container container;

    public ContainerParser(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A stream shorter than four bytes throws EOFException, which is caught below, so
            // status stays 1 there too.
            if (in.readInt() != 0x494D4743) return;
            int n = in.readInt();
            if (n < 1) return;
            Image[] frames = new Image[n];
            for (int i = 0; i < n; i++) {
                // A negative length makes the allocation throw, and a length past the end of the
                // data makes readFully throw. Both end in the catch.
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                frames[i] = Image.createImage(png, 0, png.length);
            }
            container = new Container(frames);
            // status turns 0 only after all N frames have decoded, so status 0 always comes with a
            // non-null container.
            status = 0;
        } catch (Exception e) {
            // not a container: status stays 1
        }
    }

    /** The decoded frames of a container, in file order. */
    public static final class Container {

        public final int frameCount;
        private final Image[] frames;

        Container(Image[] frames) {
            this.frames = frames;
            this.frameCount = frames.length;
        }

        public Image getFrame(int i) {
            return frames[i];
        }
    }
}
