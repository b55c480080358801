/*
 * Resizes an image by picking, for each target pixel, the nearest source pixel; alpha is carried
 * through.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** Nearest-neighbour image resizing. */
public final class ImageScaler {

    /** Scales img to w x h; h == -1 keeps the aspect ratio for width w. */
    public static Image scale(Image img, int w, int h) {
        int sw = img.getWidth();
        int sh = img.getHeight();
        if (h == -1) {
            // Keeps proportions: a 100×50 image at w 40 gives h = 50×40/100 = 20, never less than
            // 1.
            h = sh * w / sw;
            if (h < 1) h = 1;
        }
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Each target row and column maps to a source row and column by integer division, so
            // pixels repeat when enlarging and are skipped when shrinking.
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[row + x * sw / w];
            }
        }
        // Alpha processing is on, so transparent source pixels stay transparent.
        return Image.createRGBImage(dst, w, h, true);
    }
}
