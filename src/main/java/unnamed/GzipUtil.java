/*
 * Decompresses a complete gzip body held in memory and returns the raw bytes. Any stream error
 * reaches the caller as an IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.GZIPInputStream;

/** Inflates gzip bodies (Content-Encoding: gzip) with JZlib, which needs only java.io. */
public final class GzipUtil {

    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        // The 4× starting size is only a first guess. The output stream grows past it as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[1024];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            // The gzip stream is closed even when reading throws.
            in.close();
        }
        return out.toByteArray();
    }
}
