/*
 * Wraps a character array into lines that fit a rectangle and draws one page of them, using either
 * a MIDP Font (mode 0) or a TextRenderer with pixel sizes. The setText methods run layoutText,
 * which calls findLineBreak once per line and stores each line's packed start offset in lines,
 * plus one closing entry for the end of the text. paint reads those offsets from topLine for
 * visibleLineCount rows, builds the "page/total" label and may underline a marked word; scrollPage
 * moves topLine a page at a time. The constructor, setFont and setBounds recompute line height and
 * rows per page, but only the setText methods re-wrap the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPaginator {

    private static final int MARKER_OFFSET = 2;

    /**
     * 0 selects MIDP fonts; any other value uses the TextRenderer.
     */
    private final int renderMode;
    public TextRenderer renderer;
    public Font font;
    private int color = 0xff000000;
    public char[] text;
    public int textLength;
    /**
     * Holds lineCount + 1 packed offsets: entry i starts line i and entry i + 1 ends it.
     */
    public Vector lines;
    public int lineCount;
    public int visibleLineCount;
    public int topLine = 0;
    public int fontHeight;
    public int leading;
    /**
     * One-based number of the line holding the marked word; markOffset and markWidth are that
     * word's start and end x.
     */
    private int markLine;
    private int markOffset;
    private int markWidth;
    private boolean hasMark;
    public int left;
    public int top;
    public int right;
    public int bottom;
    private int wrapWidth;
    public int pageNumber = 1;
    public String pageLabel;

    public TextPaginator(int x1, int y1, int x2, int y2, int mode) {
        this.left = x1;
        this.top = y1;
        this.right = x2;
        this.bottom = y2;
        // The inclusive width less 4 pixels, matching the 2-pixel inset at which paint draws; x1 0
        // and x2 239 give 236.
        this.wrapWidth = x2 - x1 + 1 - 4;
        this.renderMode = mode;
        if (mode == 0) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.fontHeight = this.font.getHeight();
            this.leading = leadingForFontSize(this.font.getSize());
        }
        else {
            this.renderer = TextRenderer.create();
            this.renderer.setAppearance(17, 0, 0xff000000);
            this.fontHeight = 17;
            this.leading = leadingForPixelSize(17);
        }

        // Rows per page are the inclusive height divided by the line height: y 0 to 319 with 17
        // pixels plus 2 of leading gives 320 / 19 = 16.
        this.visibleLineCount = (y2 - y1 + 1) / getLineHeight();
    }

    public final void setFont(int size, int style, int color) {
        this.color = color;
        if (renderMode == 0) {
            // Styles give pixel sizes; a MIDP Font takes only its size constants.
            size = BaseCanvas.fontSize(size);
            this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
            // Bold is kept only if it makes 'E' wider than plain; otherwise the plain font is used
            // at the same size.
            if (style == Font.STYLE_BOLD) {
                Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
                if (this.font.charWidth('E') == plain.charWidth('E')) this.font = plain;
            }
            this.fontHeight = this.font.getHeight();
            this.leading = leadingForFontSize(this.font.getSize());
        }
        else {
            renderer.setAppearance(size, style, color);
            this.fontHeight = size;
            this.leading = leadingForPixelSize(size);
        }
        // Rows per page follow the new font, but existing lines keep the breaks made with the old
        // one.
        this.visibleLineCount = (bottom - top + 1) / getLineHeight();
    }

    public final void setColor(int color) {
        this.color = color;
        // renderer is null in mode 0, where the color is applied only at paint.
        if (renderer != null) renderer.color = color;
    }

    public final int measureChars(char[] chars, int offset, int count) {
        if (renderMode == 0) return font.charsWidth(chars, offset, count);
        return renderer.measureWidth(chars, offset, count);
    }

    /**
     * The renderer always gets anchor 20, that is Graphics.TOP | Graphics.LEFT, whatever anchor is
     * passed.
     */
    private final void drawChars(Graphics graphics, char[] chars, int offset, int count, int x, int y, int anchor) {
        if (renderMode == 0) graphics.drawChars(chars, offset, count, x, y, anchor);
        else renderer.drawText(graphics, chars, offset, count, x, y, 20);
    }

    /**
     * Lays out with mark index 0 and then clears the mark, so no marker is drawn.
     */
    public final void setText(char[] chars, int length) {
        layoutText(chars, length, 0);
        hasMark = false;
        if (!StringUtil.isPlainText(new String(chars)) && renderMode != 0) leading = 0;
    }

    public final void setTextWithOffset(char[] chars, int length, int offset) {
        layoutText(chars, length, offset);
        // Puts the marked line on the last visible row: markLine 12 with 5 rows gives topLine 7,
        // so rows show indexes 7 to 11, index 11 being the twelfth line.
        topLine = markLine - visibleLineCount;
        if (topLine < 0) topLine = 0;
        if (!StringUtil.isPlainText(new String(chars)) && renderMode != 0) leading = 0;
    }

    public final Vector setTextAndGetLines(char[] chars, int length) {
        layoutText(chars, length, 0);
        hasMark = false;
        if (!StringUtil.isPlainText(new String(chars)) && renderMode != 0) leading = 0;
        return lines;
    }

    /**
     * Takes lines already wrapped, such as those setTextAndGetLines returns, without measuring;
     * textLength and the mark keep their earlier values.
     */
    public final void setLines(char[] chars, Vector lines, int count) {
        this.text = chars;
        this.lines = lines;
        this.lineCount = count;
        if (!StringUtil.isPlainText(new String(chars)) && renderMode != 0) leading = 0;
    }

    // Each line entry holds its start offset; the high bits count the separator
    // characters (one for 0x20000000, two for 0x40000000) skipped before it.
    private final void layoutText(char[] chars, int length, int markIndex) {
        this.text = chars;
        this.textLength = length;
        int remaining = length;
        int lineOffset = 0;
        this.markLine = 0;
        this.hasMark = false;
        this.markOffset = 0;
        this.markWidth = 0;
        this.lines = new Vector(1, 1);
        this.lineCount = 0;

        // Entry 0 is offset 0; a leading space is flagged so paint skips it.
        this.lines.insertElementAt(boxInt(lineOffset), lineCount);
        if (remaining != 0 && text[0] == 32) {
            int packed = toInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
            lines.setElementAt(boxInt(packed), lineCount);
        }

        // Example: "ab\r\ncd" gives entries 0, 2 with 0x40000000, and 6; paint draws "ab" from 0
        // to 2 and "cd" from 2 + 2 = 4 to 6.
        while (remaining != 0) {
            lineOffset = findLineBreak(chars, lineOffset, length, markIndex);
            remaining = length - lineOffset;
            lineCount++;
            lines.insertElementAt(boxInt(lineOffset), lineCount);

            if (remaining != 0 && (text[lineOffset] == '\n' || text[lineOffset] == '\r' || text[lineOffset] == '\u2029')) {
                // Reading text[lineOffset + 1] is only valid when at least two characters remain.
                if (remaining > 1) {
                    if ((text[lineOffset] == '\r' && text[lineOffset + 1] == '\n') ||
                        (text[lineOffset] == '\n' && text[lineOffset + 1] == '\r')) {
                        lineOffset += 2;
                        int packed = toInt((Integer)lines.elementAt(lineCount)) | 0x40000000;
                        lines.setElementAt(boxInt(packed), lineCount);
                    } else {
                        lineOffset++;
                        int packed = toInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
                        lines.setElementAt(boxInt(packed), lineCount);
                    }
                } else {
                    lineOffset++;
                    int packed = toInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
                    lines.setElementAt(boxInt(packed), lineCount);
                }
            } else if (remaining != 0 && text[lineOffset] == ' ') {
                lineOffset++;
                int packed = toInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
                lines.setElementAt(boxInt(packed), lineCount);
            }
        }
    }

    /**
     * Scans word by word from segStart and returns the offset where the current line ends.
     * segStart trails at the last space that still fit, and lineStart stays at the line's first
     * character. Also records the marker (line, start x, end x) for the first word ending at or
     * past `markIndex`.
     */
    private final int findLineBreak(char[] chars, int segStart, int end, int markIndex) {
        int pos = segStart;
        int lineStart = segStart;
        int lineWidth = 0;

        if (segStart > end) return -1;

        while (pos < end) {
            measured: {
                try {
                    // Words are measured from segStart, which sits on the preceding space, so each
                    // word's width includes that space.
                    while (chars[pos] != '\n' && chars[pos] != '\r' && chars[pos] != '\u2029') {
                        if (++pos < end && chars[pos] != ' ') continue;

                        // markOffset holds the width before this word, so the marker starts where
                        // the word starts.
                        if (!hasMark) markOffset = lineWidth;
                        lineWidth += measureChars(chars, segStart, pos - segStart);
                        if (lineWidth > wrapWidth) return adjustLineBreak(pos, segStart, lineStart, chars);
                        if (!hasMark && pos >= markIndex) {
                            hasMark = true;
                            markLine = lineCount + 1;
                            markWidth = lineWidth;
                        }
                        break measured;
                    }

                    // A line-end character ends the line here; layoutText then skips it as a
                    // separator.
                    if (!hasMark) markOffset = lineWidth;
                    lineWidth += measureChars(chars, segStart, pos - segStart);
                    if (lineWidth > wrapWidth) return adjustLineBreak(pos, segStart, lineStart, chars);
                    if (!hasMark && pos >= markIndex) {
                        hasMark = true;
                        markLine = lineCount + 1;
                        markWidth = lineWidth;
                    }
                    return pos;
                } catch (Exception e) {}
            }

            // Only a word that still fits moves segStart forward to the space after it.
            if (lineWidth <= wrapWidth) segStart = pos;
        }

        // When the mark index lies past the text, the marker is placed at the end of the last
        // line, though hasMark is left unchanged.
        if (markIndex > end) {
            markLine = lineCount + 1;
            markWidth = lineWidth;
        }

        if (segStart < end) return segStart + 1;
        return segStart;
    }

    // Breaks inside a word only when that word alone is wider than the line.
    private final int adjustLineBreak(int pos, int segStart, int lineStart, char[] chars) {
        // If the overflowing word began the line, mode 0 drops characters from its end until the
        // rest fits, and renderer mode takes the count from fitText; otherwise the line ends at
        // the space before the word.
        if (segStart == lineStart) {
            if (renderMode == 0) {
                do {
                    pos--;
                } while (measureChars(chars, segStart, pos - segStart) > wrapWidth);
                return pos;
            }

            return segStart + renderer.fitText(chars, segStart, pos - segStart, wrapWidth, true, false);
        }
        return segStart;
    }

    public final void paint(Graphics graphics) {
        if (visibleLineCount == 0) return;

        int drawX = left + 2;
        int drawY = top;

        // Renderer mode has no Font, and MicroEmulator's setFont does not take null.
        if (font != null) graphics.setFont(font);
        graphics.setColor(color);

        // The total is lineCount divided by rows, rounded up: 23 lines with 10 rows give (23 + 9)
        // / 10 = 3, so the first page is labelled "1/3".
        StringBuffer sb = new StringBuffer().append(pageNumber).append("/");
        pageLabel = sb.append((lineCount + visibleLineCount - 1) / visibleLineCount).toString();

        for (int i = 0; i < visibleLineCount; i++) {
            int lineIdx = topLine + i;
            // Rows off the screen are not drawn but still advance y, so later rows keep their
            // places.
            if (drawY < 0 || drawY > BaseCanvas.height) {
                drawY += getLineHeight();
                continue;
            }

            if (lineIdx >= lineCount) break;

            int packed = toInt((Integer)lines.elementAt(lineIdx));
            // The flag bits shifted down by 29 give the 1 or 2 separators to skip; the next
            // entry's low 29 bits end the line, and that entry exists because lineIdx is below
            // lineCount.
            int lineStart = (packed & 0x1FFFFFFF) + ((packed & 0x60000000) >> 29);
            int lineLen = (toInt((Integer)lines.elementAt(lineIdx + 1)) & 0x1FFFFFFF) - lineStart;

            drawChars(graphics, text, lineStart, lineLen, drawX, drawY, 20);
            drawY += getLineHeight();
        }

        if (hasMark) {
            // markLine times the line height, less the leading, is the bottom of the marked line's
            // text: markLine 3, topLine 0, 17 plus 2 pixels gives top + 55.
            int markerY = (markLine - topLine) * getLineHeight() - leading;
            int markerX = markOffset != 0 ? markOffset + MARKER_OFFSET : markOffset;
            graphics.drawLine(markerX + 1, top + markerY, markWidth + 1, top + markerY);
        }
    }

    /**
     * Direction 1 pages forward only while more than a page of lines lies below topLine: with 23
     * lines and 10 rows, topLine 10 moves to 20 and then stays. Any other direction pages back.
     */
    public final void scrollPage(int direction) {
        if (direction == 1) {
            if (lineCount - topLine > visibleLineCount) {
                topLine += visibleLineCount;
                pageNumber++;
            }
        } else if (topLine != 0) {
            topLine -= visibleLineCount;
            // After setTextWithOffset less than a page may lie above; paging back stops at line 0.
            if (topLine < 0) topLine = 0;
            pageNumber--;
        }
    }

    public final void setBounds(int x1, int y1, int x2, int y2) {
        this.left = x1;
        this.top = y1;
        this.right = x2;
        this.bottom = y2;
        // Lines keep their old breaks until one of the setText methods lays the text out again.
        this.wrapWidth = x2 - x1 + 1 - 4;
        this.visibleLineCount = (y2 - y1 + 1) / getLineHeight();
    }

    public static int toInt(Integer obj) { return obj.intValue(); }
    private static Integer boxInt(int val) { return new Integer(val); }

    public final int getLineHeight() { return fontHeight + leading; }

    /**
     * Leading for renderer pixel sizes 14, 17, 21 and 26; any other size gets none.
     */
    public static int leadingForPixelSize(int size) {
        switch (size) {
            case 14: return 1;
            case 17: return 2;
            case 21: return 2;
            case 26: return 3;
        }
        return 0;
    }

    /**
     * Leading for the MIDP size constants; any other value gets none.
     */
    public static int leadingForFontSize(int size) {
        switch (size) {
            case Font.SIZE_MEDIUM: return 3;
            case Font.SIZE_SMALL: return 2;
            case Font.SIZE_LARGE: return 5;
        }
        return 0;
    }
}
