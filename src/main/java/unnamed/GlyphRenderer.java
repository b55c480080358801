/*
 * Draws text with the MIDP system font into a shared ARGB buffer (pixels) that other code reads
 * after each call. The renderer is a single shared object. setAppearance must run before layout:
 * it either sizes the buffer or sets the width that fitting may fill. layout picks the font whose
 * height is nearest the requested size, and can trim the run to that width. It then renders the
 * run into a throwaway Image and copies its pixels into pixels at pen.x, in the text colour.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one glyph renderer behind every TextRenderer. Glyphs come from the MIDP system font in the
 * size whose height is nearest the requested pixel size: they are drawn black on white into a
 * mutable Image and copied into pixels in the text colour, each pixel's darkness becoming its
 * alpha, so the cleared (alpha 0) background stays transparent. pixels holds stride × height ARGB
 * values; setAppearance sizes it before a draw.
 */
public final class GlyphRenderer {
    /**
     * Created on first use by getInstance and never replaced, so every caller shares one buffer,
     * one measuring flag and one fit width.
     */
    private static GlyphRenderer instance;
    /**
     * Index i of SIZES and of sizeHeights refer to the same size, so fontFor can return
     * SIZES[best] for the best height match.
     */
    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    /** Height of the plain system font in each of SIZES, taken once by the constructor. */
    private final int[] sizeHeights = new int[3];

    /**
     * Row-major with row length stride. Only rows 0..height-1 and columns 0..stride-1 are valid
     * for the current text, because the array is kept between calls and may be longer.
     */
    public int[] pixels = new int[0];
    public int stride;
    public int height;
    /** True while TextRenderer.fitText runs; only then does layout stop at the fit width. */
    public boolean measuring;
    /** Set through TextRenderer.setTextSource (TextBlock overlays); the system font needs none. */
    public Vector textSource;
    /** Width layout may fill while measuring, or -1 for no limit. */
    private int fitWidth = -1;

    /**
     * Measuring the three plain heights once lets fontFor compare numbers instead of building
     * fonts on every layout call.
     */
    private GlyphRenderer() {
        for (int i = 0; i < 3; ++i) {
            sizeHeights[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[i]).getHeight();
        }
    }

    public static GlyphRenderer getInstance() {
        if (instance == null) {
            instance = new GlyphRenderer();
        }
        return instance;
    }

    /** Makes the renderer and measures the font sizes before the first text is drawn. */
    public static void init() {
        getInstance();
    }

    /**
     * While measuring, sets the width layout may fill (clip true) or lifts the limit (clip false);
     * the height is not needed then. Otherwise makes pixels a widthPx × heightPx buffer.
     */
    public void setAppearance(int widthPx, int heightPx, boolean clip) {
        // While measuring, the buffer and its size stay as they are, so a fit pass does not
        // disturb the last drawn text.
        if (measuring) {
            fitWidth = clip ? widthPx : -1;
            return;
        }
        stride = widthPx;
        height = heightPx;
        // The array only ever grows. A smaller request reuses the old one, and pixels outside the
        // new stride × height area keep stale values.
        if (pixels.length < widthPx * heightPx) {
            pixels = new int[widthPx * heightPx];
        }
    }

    /**
     * Lays out len chars of text from off at pen, in the system font nearest pxSize with the MIDP
     * style bits of style, and advances pen.x by their width. While measuring with a fit width,
     * only the leading chars that end within it are taken. Unless measureOnly, they are drawn into
     * pixels in color with pen.y as the baseline. Returns the number of chars taken.
     */
    public int layout(char[] text, int off, int len, Position pen, int pxSize, int style, boolean measureOnly, int color) {
        Font font = fontFor(pxSize, style);
        int count = len;
        int width = font.charsWidth(text, off, count);
        // Fitting example: pen.x 10, fitWidth 50, and five chars 48 px wide. 10+48 exceeds 50, so
        // chars are dropped one at a time, re-measuring each time, until the run ends at or before
        // 50. It can stop at zero chars.
        if (measuring && fitWidth >= 0) {
            while (count > 0 && pen.x + width > fitWidth) {
                width = font.charsWidth(text, off, --count);
            }
        }
        // height is 0 until the first non-measuring setAppearance, so nothing is drawn before a
        // buffer exists. An empty run is skipped because an Image cannot be 0 wide.
        if (!measureOnly && width > 0 && height > 0) {
            draw(font, text, off, count, pen, width, color);
        }
        // pen.x advances by the width of the chars actually taken, so consecutive calls lay runs
        // end to end.
        pen.x += width;
        return count;
    }

    /**
     * Strict < keeps the smaller size on a tie. Example: with heights 12, 15 and 19 and pxSize 17,
     * medium (off by 2) beats large (also off by 2) because medium comes first.
     */
    private Font fontFor(int pxSize, int style) {
        int best = 0;
        for (int i = 1; i < 3; ++i) {
            if (Math.abs(sizeHeights[i] - pxSize) < Math.abs(sizeHeights[best] - pxSize)) {
                best = i;
            }
        }
        // Only the bold, italic and underline bits of style reach getFont. Any other bits are
        // dropped.
        return Font.getFont(Font.FACE_SYSTEM, style & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), SIZES[best]);
    }

    private void draw(Font font, char[] text, int off, int count, Position pen, int width, int color) {
        // A new mutable Image is white, so after drawing black text each pixel's blue byte
        // measures its darkness. The image has the buffer's full height, so its rows match the
        // buffer's rows one for one.
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(0);
        // A font that rises higher above the baseline than pen.y starts at the top row instead.
        int top = pen.y - font.getBaselinePosition();
        g.drawChars(text, off, count, 0, top < 0 ? 0 : top, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        int ink = color & 0xFFFFFF;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int x = pen.x + col;
                // White (0xFF) gives alpha 0 and is skipped. Black gives 255, and a mid grey such
                // as 0x80 gives 127.
                int alpha = 255 - (rgb[row * width + col] & 0xFF);
                // Columns outside 0..stride-1 are cut off. Pixels with alpha 0 are left alone, so
                // earlier runs or background already in pixels show through.
                if (alpha != 0 && x >= 0 && x < stride) {
                    pixels[row * stride + x] = alpha << 24 | ink;
                }
            }
        }
    }
}
