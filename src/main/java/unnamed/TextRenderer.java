package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text through one shared GlyphRenderer. Every instance uses the same renderer and pixel
 * buffer, so all calls go through one static lock. anchor is used as the glyph height, making the
 * buffer width × anchor pixels.
 */
public final class TextRenderer {
    private static Object lock = new Object();
    private static GlyphRenderer renderer;
    public int anchor;
    public int offsetX;
    public int offsetY;
    /**
     * 0xFFFFFF has alpha zero, so when drawRGB processes alpha, the cleared pixels are transparent
     * rather than opaque white.
     */
    public static final int[] WHITE_ROW = new int[256];

    static {
        for (int i = 0; i < 256; ++i) {
            TextRenderer.WHITE_ROW[i] = 16777215;
        }
    }

    public static TextRenderer create() {
        final TextRenderer instance = new TextRenderer();
        return instance;
    }

    private TextRenderer() {
        // Each new instance replaces the shared renderer with GlyphRenderer.getInstance().
        TextRenderer.renderer = GlyphRenderer.getInstance();
        this.anchor = 17;
        this.offsetX = 0;
    }

    public final void setAppearance(final int anchor, final int offsetX, final int offsetY) {
        synchronized (TextRenderer.lock) {
            this.anchor = anchor;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    public final int measureWidth(final char[] text, final int cursor, final int limit) {
        synchronized (TextRenderer.lock) {
            // Empty or negative lengths measure 0 without running layout.
            if (limit < 1) {
                return 0;
            }
            final Position position = new Position(0, 12);
            TextRenderer.renderer.layout(text, cursor, limit, position, this.anchor, this.offsetX, true, this.offsetY);
            return position.x;
        }
    }

    public final void drawText(final Graphics g, final char[] text, final int cursor, final int limit, final int clipX, final int clipY, final int clipWidth) {
        synchronized (TextRenderer.lock) {
            final Position position = new Position(0, 0);
            final int layoutText = this.layoutText(text, cursor, limit, clipX, clipY, clipWidth, position);
            TextRenderer.renderer.setAppearance(layoutText, this.anchor, false);
            // clear the glyph buffer to white, one 256-pixel row at a time
            final int i = layoutText * this.anchor / 256;
            // Example: width 300 and anchor 17 cover 5100 pixels, which is 19 full rows (4864) and
            // 236 more.
            final int n = layoutText * this.anchor % 256;
            for (int j = 0; j < i; ++j) {
                System.arraycopy(TextRenderer.WHITE_ROW, 0, TextRenderer.renderer.pixels, j * 256, 256);
            }
            System.arraycopy(TextRenderer.WHITE_ROW, 0, TextRenderer.renderer.pixels, i * 256, n);
            final Position position2 = new Position(0, 12);
            // This check comes after clearing, so empty text leaves a cleared buffer, draws
            // nothing and returns before the clip is touched.
            if (limit < 1) {
                return;
            }
            TextRenderer.renderer.layout(text, cursor, limit, position2, this.anchor, this.offsetX, false, this.offsetY);
            final int clipX2 = g.getClipX();
            final int clipY2 = g.getClipY();
            final int clipWidth2 = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            int n2 = 0;
            // Rows above the clip top (n2 of them) are skipped when the buffer is drawn directly.
            if (position.y < clipY2) {
                n2 = clipY2 - position.y;
            }
            g.clipRect(position.x, position.y, layoutText, this.anchor);
            // The copy starts at the clip's first row and column in the buffer.
            int n3 = n2 * layoutText;
            int n4 = 0;
            final int clipWidth3 = g.getClipWidth();
            if (position.x < clipX2) {
                n3 += clipX2 - position.x;
            }
            // When the clip cut columns off, the visible columns are copied row by row out of the
            // layoutText-wide buffer into a tight array. Otherwise the buffer is drawn directly,
            // starting from row n2.
            if (position.x != g.getClipX() || layoutText != clipWidth3) {
                final int[] rgb = new int[g.getClipWidth() * g.getClipHeight()];
                for (int k = 0; k < g.getClipHeight(); ++k) {
                    System.arraycopy(TextRenderer.renderer.pixels, n3, rgb, n4, clipWidth3);
                    n3 += layoutText;
                    n4 += clipWidth3;
                }
                if (rgb.length > 0) {
                    g.drawRGB(rgb, 0, g.getClipWidth(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), true);
                }
            }
            else if (TextRenderer.renderer.pixels.length > 0 && TextRenderer.renderer.height - n2 > 0) {
                g.drawRGB(TextRenderer.renderer.pixels, n2 * TextRenderer.renderer.stride, TextRenderer.renderer.stride, position.x, position.y + n2, TextRenderer.renderer.stride, TextRenderer.renderer.height - n2, true);
            }
            // Restores the caller's clip, which clipRect changed above.
            g.setClip(clipX2, clipY2, clipWidth2, clipHeight);
        }
    }

    public final int fitText(final char[] src, final int offset, final int n, final int n2, final boolean b, final boolean b2) {
        synchronized (TextRenderer.lock) {
            try {
                // measuring is reset in finally, so it is cleared on the early return and after an
                // exception as well.
                TextRenderer.renderer.measuring = true;
                TextRenderer.renderer.setAppearance(n2, this.anchor, b);
                if (n < 1) {
                    return 0;
                }
                final Position position = new Position(0, 12);
                int layout;
                // When not all n characters fit and b2 is set, the text is measured again with an
                // ellipsis in the first slot, followed by the first layout - 1 characters. If
                // nothing fits, copying the ellipsis into an empty array throws and 0 is returned.
                if (((layout = TextRenderer.renderer.layout(src, offset, n, position, this.anchor, this.offsetX, true, this.offsetY)) < n) && b2) {
                    // put an ellipsis in front of the fitting characters and measure again
                    final char[] array = new char[layout];
                    System.arraycopy("…".toCharArray(), 0, array, 0, 1);
                    System.arraycopy(src, offset, array, 1, layout - 1);
                    final Position position2 = new Position(0, 12);
                    layout = TextRenderer.renderer.layout(array, 0, array.length, position2, this.anchor, this.offsetX, true, this.offsetY);
                }
                return layout;
            }
            catch (Exception ex) {
                return 0;
            }
            finally {
                TextRenderer.renderer.measuring = false;
            }
        }
    }

    private int layoutText(final char[] text, final int cursor, final int limit, final int n, final int n2, final int n3, final Position position) {
        synchronized (TextRenderer.lock) {
            final int measureWidth = this.measureWidth(text, cursor, limit);
            position.x = n;
            position.y = n2;
            // The bits follow the Graphics anchor constants: LEFT 4, HCENTER 1, RIGHT 8, TOP 16,
            // BASELINE 64, BOTTOM 32. Example: text 60 wide centred on x 100 starts at x 70.
            if ((n3 & 0x4) != 0x0) {
                position.x = n;
            }
            else if ((n3 & 0x1) != 0x0) {
                position.x = n - measureWidth / 2;
            }
            else if ((n3 & 0x8) != 0x0) {
                position.x = n - measureWidth;
            }
            if ((n3 & 0x10) != 0x0) {
                position.y = n2;
            }
            else if ((n3 & 0x40) != 0x0) {
                // Baseline lifts the text by the line height; bottom lifts it by the full anchor
                // height.
                position.y = n2 - this.getLineHeight();
            }
            else if ((n3 & 0x20) != 0x0) {
                position.y = n2 - this.anchor;
            }
            return measureWidth;
        }
    }

    private int getLineHeight() {
        synchronized (TextRenderer.lock) {
            int n = 0;
            // The line height is 12 for anchor 17 and 24 otherwise.
            if (this.anchor == 17) {
                n = 12;
            }
            else {
                n = 24;
            }
            return n;
        }
    }

    /**
     * This is not locked, and it needs an instance to exist first, since only the constructor sets
     * renderer.
     */
    public static void setTextSource(final Vector textSource) {
        TextRenderer.renderer.textSource = textSource;
    }
}
