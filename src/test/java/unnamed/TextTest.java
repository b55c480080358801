/*
 * Tests text layout and drawing against one MIDlet, which the class starts before all its tests
 * and stops after them. The long-page test walks the running app to a story page and checks its
 * screens' fields and painted pixels. The rule tests build TextPaginator and TextRenderer objects
 * directly; they need the fonts and tables the running MIDlet has loaded. Pixels are compared in
 * 240-wide RGB arrays, so point (x, y) is at index y * 240 + x. The helpers paint a form on the
 * display's thread, draw clipped text, and unpack the paginator's line table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text wrapped, paged and scrolled by keys, drawn by the MIDP font or through the glyph
 * buffer, and the bundled transliteration table. One MIDlet (headless, against the stand-in) for
 * the class: the rule tests only need its fonts and the tables its start loads.
 */
public class TextTest {

    private static StandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        standIn.startMidlet();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    /**
     * The long story of page s4: its glyph-drawn title and its text show and scroll by keys. Then
     * a page's form: what is typed into its unicode editor field is sent in Devanagari, the plain
     * field's as typed, and the chosen text of its list.
     */
    @Test
    public void longPageScrollsAndUnicodeEditorTransliterates() throws Exception {
        // This is the same path as openPaper, except that the list's row is picked by position:
        // the third row, then the third row of the reading screen.
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
        key(-5);
        ((FormScreen) AppRunner.currentScreen).scrollTo(2);
        key(-5);
        DisplayScreen home = AppRunner.home;
        home.scrollTo(2);
        key(-5);
        // rows is private to DisplayScreen, so it is read by reflection; the code waits until the
        // row linking to id=s4 has loaded.
        Vector rows = (Vector) get(DisplayScreen.class, "rows", home);
        assertTrue(StandIn.waitFor(() -> row(rows, "id=s4") >= 0, 10000));
        home.scrollTo(row(rows, "id=s4"));
        key(-5);
        assertTrue(StandIn.waitFor(() -> text(home) != null, 10000));
        TextBlock title = (TextBlock) home.itemAt(0), story = text(home);
        // A title taller than one line shows that it wrapped, and a story taller than the area
        // shows there is something to scroll.
        assertTrue(title.height > title.lineHeight);
        assertTrue(story.height > home.area.height);
        int lh = story.lineHeight, page = (home.area.height / lh - 1) * lh;

        // The glyph renderer draws the title; rows of it above the area stay off the header.
        int[] top = paint(home, 0);
        // Counts the pixels with a blue value under 0x80 in the full 240-wide rows the title
        // covers, starting at the area's top.
        int dark = 0;
        for (int i = home.area.y * 240; i < (home.area.y + title.height) * 240; i++) {
            if ((top[i] & 0xFF) < 0x80) dark++;
        }
        // Glyph shapes, not a filled box: some of the title's rows dark, most not.
        assertTrue(dark > 100 && dark < home.area.width * title.height / 3);
        // Painted at scroll -10, the title moves up under the header; every pixel above area.y
        // must still match the unscrolled paint, so nothing is drawn over the header.
        int[] cut = paint(home, -10);
        for (int i = 0; i < home.area.y * 240; i++) assertEquals(top[i], cut[i]);

        // From the area's top a page less one line goes by, and comes back.
        int at = home.area.y - story.top;
        // at is the offset that puts the story's top at the area's top; with focusIndex -1 no item
        // has focus, so key -2 scrolls a page down and key -1 a page back.
        home.focusIndex = -1;
        home.scrollOffset = at;
        key(-2);
        assertEquals(at - page, home.scrollOffset);
        key(-1);
        assertEquals(at, home.scrollOffset);
        // Focused lower in the area, the last whole line that fit comes to the top: of the k
        // lines below its top, line k - 1.
        home.focusIndex = home.items.indexOf(story);
        // The story now starts 2 * lh + 5 below where at puts it. With an area 200 high and lh 20,
        // (200 - 45) / 20 = 7 lines fit below it, so the expected offset is at - 6 * 20 = at -
        // 120.
        home.scrollOffset = at + 2 * lh + 5;
        key(-2);
        assertEquals(at - ((home.area.height - 2 * lh - 5) / lh - 1) * lh, home.scrollOffset);

        // Each item's submit pattern gets its value in place of its replaceText mark, and the
        // parts joined by & fill the command's #v, as the expected log body h=...&p=...&l=b shows.
        AdConfigParser.parseMainPage(("<response><status status=\"Success\"/><page responseType=\"list\">"
                + "<formPopup><title>Write</title><formItem type=\"text\" isUnicodeEditor=\"Y\"><desc>Hindi</desc>"
                + "<submit replaceText=\"#h\">h=#h</submit></formItem><formItem type=\"text\"><desc>Plain</desc>"
                + "<submit replaceText=\"#p\">p=#p</submit></formItem><formItem type=\"list\"><desc>Pick</desc>"
                + "<option name=\"a\">First</option><option name=\"b\">Second</option><submit replaceText=\"#l\">"
                + "l=#l</submit></formItem><command type=\"pos\" name=\"Send\" action=\"http\" method=\"POST\">"
                + "<formSubmit dest=\"act=formSubmit\" replaceText=\"#v\">#v</formSubmit></command></formPopup>"
                + "</page></response>").getBytes("UTF-8"));
        FormScreen form = (FormScreen) AppRunner.currentScreen;
        // Each text field is opened with -5, which shows a TextBox; the typed text is put into it
        // and confirmed by calling the field's commandAction with an OK command, the way the
        // TextBox itself would.
        for (int i = 0; i < form.items.size(); i++) {
            if (!(form.itemAt(i) instanceof TextField)) continue;
            TextField field = (TextField) form.itemAt(i);
            form.scrollTo(i);
            key(-5);
            Display display = Display.getDisplay(App.midlet);
            assertTrue(StandIn.waitFor(() -> display.getCurrent() instanceof TextBox, 5000));
            TextBox box = (TextBox) display.getCurrent();
            // The same input gives U+0906, a space, then U+0915 U+092E U+093E in the unicode
            // editor field, and stays as typed in the plain one.
            box.setString("aa kamaaa");
            field.commandAction(new Command("OK", Command.OK, 1), box);
        }
        // The focused choice is highlighted; choosing it sends it to the form, which submits.
        int second = 0;
        while (!(form.itemAt(second) instanceof TextBlock && "Second".equals(((TextBlock) form.itemAt(second)).text))) second++;
        // The loop before this finds the option row whose text is Second; scrolling to it gives it
        // focus before the paint.
        form.scrollTo(second);
        int[] shown = paint(form, form.scrollOffset);
        // The pixel at x = 4, one row below the option's top, must have the highlight colour
        // 0xCCCCFF; the alpha byte is masked off.
        int y = form.scrollOffset + form.itemAt(second).top + 1;
        assertEquals(0xCCCCFF, shown[y * 240 + 4] & 0xFFFFFF);
        key(-5);
        // The log is read as ISO-8859-1, so the expected body is turned into its UTF-8 bytes, one
        // char per byte, before searching.
        String utf8 = new String("h=\u0906 \u0915\u092E\u093E&p=aa kamaaa&l=b".getBytes("UTF-8"), "ISO-8859-1");
        assertTrue(standIn.logShows(utf8, 10000));
    }

    @Test
    public void wrapsAtSpacesBreaksLongWordsAndEndsLines() {
        // Both renderer modes must lay text out alike. Widths come from measureChars, so the
        // bounds fit exactly the wanted line plus 3 pixels.
        for (int mode = 0; mode < 2; mode++) {
            TextPaginator p = new TextPaginator(0, 0, 239, 99, mode);
            p.setFont(17, 0, 0xFF000000);
            int w = p.measureChars("one two".toCharArray(), 0, 7);
            p.setBounds(0, 0, w + 3, 99);
            // With room only for "one two", the break falls at the second space; "abcdefghijkl"
            // has no space, so it breaks after the eight letters that fit.
            assertArrayEquals(new String[] {"one two", "three"}, lines(p, "one two three"));
            w = p.measureChars("abcdefgh".toCharArray(), 0, 8);
            p.setBounds(0, 0, w + 3, 99);
            assertArrayEquals(new String[] {"abcdefgh", "ijkl"}, lines(p, "abcdefghijkl"));
            // CR LF counts as one break and so does LF alone; a trailing LF ends the text with an
            // empty line, and U+2029 also breaks.
            assertArrayEquals(new String[] {"ab", "cd", "ef", ""}, lines(p, "ab\r\ncd\nef\n"));
            assertArrayEquals(new String[] {"ab", "cd"}, lines(p, "ab\u2029cd"));
        }
    }

    @Test
    public void pagesAndMarksTheOffset() {
        TextPaginator p = new TextPaginator(0, 0, 239, 319, 0);
        p.setBounds(0, 0, 239, 16 * p.getLineHeight() - 1);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 35; i++) sb.append(i).append('\n');
        char[] c = sb.toString().trim().toCharArray();
        p.setText(c, c.length);
        Graphics g = Image.createImage(240, 320).getGraphics();
        p.paint(g);
        assertEquals("1/3", p.pageLabel);
        p.scrollPage(1);
        p.scrollPage(1);
        p.scrollPage(1);
        assertEquals(32, p.topLine);
        p.scrollPage(-1);
        p.paint(g);
        assertEquals("2/3", p.pageLabel);
        assertEquals(16, p.topLine);
        // The line holding the offset becomes the last row shown (line 20 of rows 5 to 20).
        p.setTextWithOffset(c, c.length, sb.toString().indexOf("20"));
        assertEquals(5, p.topLine);
        // Back from there stops at the first line and paints.
        p.scrollPage(-1);
        p.paint(g);
        assertEquals(0, p.topLine);
        p.setTextWithOffset(c, c.length, 4);
        assertEquals(0, p.topLine);
    }

    @Test
    public void glyphsAreMeasuredFittedAndDrawnAtTheirAnchor() {
        TextRenderer r = TextRenderer.create();
        r.setAppearance(17, 0, 0xFFCC0000);
        char[] c = "Glyphs here".toCharArray();
        // half is the width of "Glyphs", the first six chars. Fitting the whole text into that
        // width takes exactly 6 without the ellipsis, and at least 1 but at most 6 with it.
        int w = r.measureWidth(c, 0, c.length), half = r.measureWidth(c, 0, 6);
        assertTrue(w > half && half > 0);
        assertEquals(6, r.fitText(c, 0, c.length, half, true, false));
        int fit = r.fitText(c, 0, c.length, half, true, true);
        assertTrue(fit > 0 && fit <= 6);

        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 60);
        // The clip is set before drawing and checked after it, so drawText must restore any clip
        // it changes.
        g.setClip(5, 5, 230, 50);
        r.drawText(g, c, 0, c.length, 120, 10, Graphics.TOP | Graphics.HCENTER);
        assertEquals("5,5,230,50", g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
        int[] rgb = new int[240 * 60];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        int left = 240, right = -1, above = 60, dark = 0;
        for (int i = 0; i < rgb.length; i++) {
            // A text pixel is one with low blue and high red, matching colour 0xCC0000 on white;
            // each one found widens the box bounded by left, right and above.
            if ((rgb[i] & 0xFF) < 0x80 && (rgb[i] & 0xFF0000) > 0x800000) {
                dark++;
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
                above = Math.min(above, i / 240);
            }
        }
        // The text must be centred on x = 120 within its measured width and span more than half of
        // it; it must start at or below y = 10, and dark must lie between w and w * 17 / 3 pixels.
        assertTrue(left >= 120 - w / 2 && right < 120 + (w + 1) / 2 && right - left > w / 2);
        assertTrue(above >= 10 && dark > w && dark < w * 17 / 3);

        // Clipped at the left, or at the top and right, the text shows there what the whole one does.
        int[] whole = draw(r, c, 0, 0, 240, 60);
        // The first clip starts mid-text and runs to the right; the second starts at y = 18, below
        // the text's top at 10, and ends mid-text. Both cut glyphs apart.
        for (int[] clip : new int[][] {{10 + w / 2, 0, 100, 60}, {0, 18, 10 + w / 2, 60}}) {
            int[] part = draw(r, c, clip[0], clip[1], clip[2], clip[3]);
            for (int y = clip[1]; y < 60; y++) {
                for (int x = clip[0]; x < clip[0] + clip[2]; x++) assertEquals(whole[y * 240 + x], part[y * 240 + x]);
            }
        }
        // Fitting with an ellipsis from an offset measures the text from there.
        char[] at = "WWWWWWiiiiiiiiiiiiiiii".toCharArray();
        int iw = r.measureWidth(at, 6, 8);
        // The six wide Ws before offset 6 must not count: fitting 16 chars from offset 6 must give
        // the same result as fitting the copied 16 chars from 0.
        assertEquals(r.fitText(Arrays.copyOfRange(at, 6, 22), 0, 16, iw, true, true), r.fitText(at, 6, 16, iw, true, true));
    }

    /** Overlays of a text the MIDP paginator lays out and paints are not left as the glyphs' source. */
    @Test
    public void overlaysStayWithTheirText() {
        TextRenderer.create();
        // textSource is checked after the block, which has an overlays vector, joins a form, and
        // again after the block paints; neither step may leave it set.
        TextBlock t = new TextBlock("Plain", Theme.normalItemStyle, false);
        t.overlays = new Vector();
        new FormScreen("t", 3, null).addItem(t);
        assertNull(GlyphRenderer.getInstance().textSource);
        t.paint(Image.createImage(240, 320).getGraphics(), 0);
        assertNull(GlyphRenderer.getInstance().textSource);
    }

    @Test
    public void bundledTableMapsKeysPerScript() {
        StringBuffer ka = new StringBuffer();
        for (int script = 0; script < 10; script++) {
            // Scripts 3, 5 and 6 are skipped, and the rest append in the order 0, 1, 2, 4, 7, 8,
            // 9: script 0 gives "ka" unchanged, and scripts 1 and 2 both give U+0915.
            if (script != 3 && script != 5 && script != 6) ka.append(TransliterationTables.transliterate("ka", 1, (byte) script));
        }
        assertEquals("ka\u0915\u0915\u0A15\u0C15\u0B95\u0D15", ka.toString());
        assertEquals("\u0A95\u0ACD\u0A95", TransliterationTables.transliterate("kka", 2, (byte) 3));
        // An entry under U+00FF and the key wins at index 0 only.
        assertEquals("\u0906", TransliterationTables.transliterate("aa", 0, (byte) 1));
        assertEquals("\u093E", TransliterationTables.transliterate("aa", 3, (byte) 1));
        // A key with no entry gives null, not the input.
        assertNull(TransliterationTables.transliterate("zz", 0, (byte) 1));
    }

    /** Read from a stream that gives and owns to 100 bytes at a time, the table is whole. */
    @Test
    public void bundledTableIsReadToItsEnd() throws Exception {
        ClassLoader parent = TextTest.class.getClassLoader();
        // This loader defines TransliterationTables itself from the compiled class bytes and
        // leaves every other class to the parent, so that class's resources are requested through
        // this loader's getResourceAsStream.
        Class<?> c = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("unnamed.TransliterationTables")) return super.loadClass(name, resolve);
                try {
                    byte[] b = Files.readAllBytes(Paths.get(parent.getResource("unnamed/TransliterationTables.class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Each read returns at most 100 bytes while available reports 100, so the table
                // comes out whole only if the reading loops until the stream ends.
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int available() { return 100; }
                    public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
                };
            }
        }.loadClass("unnamed.TransliterationTables");
        // The class is not the test's own TransliterationTables type, so it is built and called by
        // reflection; a cast would fail.
        c.getConstructor().newInstance();
        assertEquals("\u0915", c.getMethod("transliterate", String.class, int.class, byte.class).invoke(null, "ka", 1, (byte) 1));
    }

    private static int row(Vector rows, String link) {
        for (int i = 0; i < rows.size(); i++) {
            Object r = rows.elementAt(i);
            // String.valueOf turns a null link into "null", which does not match, so it does not
            // throw.
            if (r instanceof PageEntry && String.valueOf(((PageEntry) r).link).endsWith(link)) return i;
        }
        return -1;
    }

    private static TextBlock text(FormScreen form) {
        for (int i = 0; i < form.items.size(); i++) {
            Element e = form.itemAt(i);
            // The story is found by its opening words; until the page has loaded the result is
            // null, which the caller waits on.
            if (e instanceof TextBlock && ((TextBlock) e).getText().startsWith("The narrow")) return (TextBlock) e;
        }
        return null;
    }

    /** The screen as the host paints it (on the display's thread), at that scroll offset. */
    private static int[] paint(FormScreen form, int scrollOffset) throws Exception {
        Image img = Image.createImage(240, 320);
        CountDownLatch done = new CountDownLatch(1);
        // Painting goes through callSerially so it runs on the display's thread; the latch waits
        // up to 5 s for it to finish.
        Display.getDisplay(App.midlet).callSerially(() -> {
            form.scrollOffset = scrollOffset;
            // form.paint draws through the shared BaseCanvas.graphics, so pointing that at the
            // image captures the screen there.
            BaseCanvas.graphics = img.getGraphics();
            form.paint();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** The text drawn from (10, 10) inside that clip. */
    private static int[] draw(TextRenderer r, char[] c, int x, int y, int w, int h) {
        // The text is drawn at (10, 10) on a white 240 by 60 image, so only the pixels inside the
        // clip can change.
        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 60);
        g.setClip(x, y, w, h);
        r.drawText(g, c, 0, c.length, 10, 10, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[240 * 60];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        return rgb;
    }

    /** The lines the paginator lays out, each from its start after the skipped separators. */
    private static String[] lines(TextPaginator p, String s) {
        char[] c = s.toCharArray();
        p.setText(c, c.length);
        String[] out = new String[p.lineCount];
        for (int i = 0; i < out.length; i++) {
            int packed = TextPaginator.toInt((Integer) p.lines.elementAt(i));
            // Bits 0 to 28 hold a char offset, and bits 29 and 30 hold how many separator chars
            // follow it. For "ab\r\ncd", the second entry is offset 2 with 2 skipped, so that line
            // starts at 4 and the first line ends at 2.
            int start = (packed & 0x1FFFFFFF) + ((packed & 0x60000000) >> 29);
            // Line i ends at the next entry's offset, so lines must hold lineCount + 1 entries.
            out[i] = s.substring(start, TextPaginator.toInt((Integer) p.lines.elementAt(i + 1)) & 0x1FFFFFFF);
        }
        return out;
    }
}
