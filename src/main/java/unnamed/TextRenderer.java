package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text through one shared GlyphRenderer. Every instance uses the same renderer and pixel
 * buffer, so all calls go through one static lock. pixelSize is used as the glyph height, making the
 * buffer width × pixelSize pixels.
 */
public final class TextRenderer {
    private static Object lock = new Object();
    private static GlyphRenderer renderer;
    public int pixelSize;
    public int style;
    public int color;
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
        return new TextRenderer();
    }

    private TextRenderer() {
        // Each new instance replaces the shared renderer with GlyphRenderer.getInstance().
        TextRenderer.renderer = GlyphRenderer.getInstance();
        this.pixelSize = 17;
        this.style = 0;
    }

    public final void setAppearance(final int pixelSize, final int style, final int color) {
        synchronized (TextRenderer.lock) {
            this.pixelSize = pixelSize;
            this.style = style;
            this.color = color;
        }
    }

    public final int measureWidth(final char[] text, final int offset, final int length) {
        synchronized (TextRenderer.lock) {
            // Empty or negative lengths measure 0 without running layout.
            if (length < 1) {
                return 0;
            }
            final Position position = new Position(0, 12);
            TextRenderer.renderer.layout(text, offset, length, position, this.pixelSize, this.style, true, this.color);
            return position.x;
        }
    }

    public final void drawText(final Graphics g, final char[] text, final int offset, final int length, final int x, final int y, final int anchor) {
        synchronized (TextRenderer.lock) {
            final Position position = new Position(0, 0);
            final int width = this.layoutText(text, offset, length, x, y, anchor, position);
            TextRenderer.renderer.setAppearance(width, this.pixelSize, false);
            // clear the glyph buffer to white, one 256-pixel row at a time
            final int fullRows = width * this.pixelSize / 256;
            // Example: width 300 and pixelSize 17 cover 5100 pixels, which is 19 full rows (4864) and
            // 236 more.
            final int remainder = width * this.pixelSize % 256;
            for (int j = 0; j < fullRows; ++j) {
                System.arraycopy(TextRenderer.WHITE_ROW, 0, TextRenderer.renderer.pixels, j * 256, 256);
            }
            System.arraycopy(TextRenderer.WHITE_ROW, 0, TextRenderer.renderer.pixels, fullRows * 256, remainder);
            final Position pen = new Position(0, 12);
            // This check comes after clearing, so empty text leaves a cleared buffer, draws
            // nothing and returns before the clip is touched.
            if (length < 1) {
                return;
            }
            TextRenderer.renderer.layout(text, offset, length, pen, this.pixelSize, this.style, false, this.color);
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            int skippedRows = 0;
            // Rows above the clip top (skippedRows of them) are skipped when the buffer is drawn directly.
            if (position.y < clipY) {
                skippedRows = clipY - position.y;
            }
            g.clipRect(position.x, position.y, width, this.pixelSize);
            // The copy starts at the clip's first row and column in the buffer.
            int srcIndex = skippedRows * width;
            int dstIndex = 0;
            final int visibleWidth = g.getClipWidth();
            if (position.x < clipX) {
                srcIndex += clipX - position.x;
            }
            // When the clip cut columns off, the visible columns are copied row by row out of the
            // width-wide buffer into a tight array. Otherwise the buffer is drawn directly,
            // starting from row skippedRows.
            if (position.x != g.getClipX() || width != visibleWidth) {
                final int[] rgb = new int[g.getClipWidth() * g.getClipHeight()];
                for (int k = 0; k < g.getClipHeight(); ++k) {
                    System.arraycopy(TextRenderer.renderer.pixels, srcIndex, rgb, dstIndex, visibleWidth);
                    srcIndex += width;
                    dstIndex += visibleWidth;
                }
                if (rgb.length > 0) {
                    g.drawRGB(rgb, 0, g.getClipWidth(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), true);
                }
            }
            else if (TextRenderer.renderer.pixels.length > 0 && TextRenderer.renderer.height - skippedRows > 0) {
                g.drawRGB(TextRenderer.renderer.pixels, skippedRows * TextRenderer.renderer.stride, TextRenderer.renderer.stride, position.x, position.y + skippedRows, TextRenderer.renderer.stride, TextRenderer.renderer.height - skippedRows, true);
            }
            // Restores the caller's clip, which clipRect changed above.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final int fitText(final char[] src, final int offset, final int length, final int fitWidth, final boolean clip, final boolean ellipsis) {
        synchronized (TextRenderer.lock) {
            try {
                // measuring is reset in finally, so it is cleared on the early return and after an
                // exception as well.
                TextRenderer.renderer.measuring = true;
                TextRenderer.renderer.setAppearance(fitWidth, this.pixelSize, clip);
                if (length < 1) {
                    return 0;
                }
                final Position position = new Position(0, 12);
                int fitted;
                // When not all length characters fit and ellipsis is set, the text is measured again with an
                // ellipsis in the first slot, followed by the first fitted - 1 characters. If
                // nothing fits, copying the ellipsis into an empty array throws and 0 is returned.
                if (((fitted = TextRenderer.renderer.layout(src, offset, length, position, this.pixelSize, this.style, true, this.color)) < length) && ellipsis) {
                    // put an ellipsis in front of the fitting characters and measure again
                    final char[] array = new char[fitted];
                    System.arraycopy("…".toCharArray(), 0, array, 0, 1);
                    System.arraycopy(src, offset, array, 1, fitted - 1);
                    final Position ellipsisPen = new Position(0, 12);
                    fitted = TextRenderer.renderer.layout(array, 0, array.length, ellipsisPen, this.pixelSize, this.style, true, this.color);
                }
                return fitted;
            }
            catch (Exception ex) {
                return 0;
            }
            finally {
                TextRenderer.renderer.measuring = false;
            }
        }
    }

    private int layoutText(final char[] text, final int offset, final int length, final int x, final int y, final int anchor, final Position position) {
        synchronized (TextRenderer.lock) {
            final int width = this.measureWidth(text, offset, length);
            position.x = x;
            position.y = y;
            // The bits follow the Graphics anchor constants: LEFT 4, HCENTER 1, RIGHT 8, TOP 16,
            // BASELINE 64, BOTTOM 32. Example: text 60 wide centred on x 100 starts at x 70.
            if ((anchor & Graphics.LEFT) != 0x0) {
                position.x = x;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0) {
                position.x = x - width / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0x0) {
                position.x = x - width;
            }
            if ((anchor & Graphics.TOP) != 0x0) {
                position.y = y;
            }
            else if ((anchor & Graphics.BASELINE) != 0x0) {
                // Baseline lifts the text by the line height; bottom lifts it by the full pixelSize
                // height.
                position.y = y - this.getLineHeight();
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0) {
                position.y = y - this.pixelSize;
            }
            return width;
        }
    }

    private int getLineHeight() {
        synchronized (TextRenderer.lock) {
            int lineHeight = 0;
            // The line height is 12 for pixelSize 17 and 24 otherwise.
            if (this.pixelSize == 17) {
                lineHeight = 12;
            }
            else {
                lineHeight = 24;
            }
            return lineHeight;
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
