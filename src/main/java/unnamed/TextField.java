/*
 * Draws a label over a value box and opens a separate lcdui editor when the field is chosen.
 * handleKey opens the editor on fire or 5. edit builds the editor screen and registers this field
 * as its command listener. commandAction writes the result into text, and for a multiple list into
 * choices as well, then puts AppRunner's canvas back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * An input field: its label over a box with the value. Choosing it edits the value on an lcdui
 * screen shown through Display, which then goes back to the host canvas: a TextBox; in
 * choiceMode a List of the choices added; with attached choices a multiple List whose marks go
 * back into that ChoiceItem, the value then being the marked labels joined by separator.
 */
public final class TextField extends Element implements CommandListener {
    /**
     * With no ChoiceItem attached, true makes edit show the added choices as a single-pick list.
     */
    public boolean choiceMode;
    public ChoiceItem choices;
    public String separator = ",";
    private final String label;
    private String text;
    private final int maxSize;
    private final int constraints;
    private final Vector options = new Vector(1, 1);
    /**
     * Stays -1 until a choice is picked; edit presets this row of the list, and presets none while
     * it is -1.
     */
    private int selected = -1;
    /** The script a unicode editor writes in (TransliterationTables numbers); 0 keeps the keys. */
    private final byte script;
    private static final Command ok = new Command("OK", Command.OK, 1);
    private static final Command cancel = new Command("Cancel", Command.CANCEL, 1);
    private static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * constraints are the lcdui TextField ones; appearance is the form's layout hint and maxInput
     * the input limit of a unicode editor. unicodeEditor 1 makes a unicode editor, whose typed keys
     * become the text of the given script.
     */
    public TextField(String label, String text, int maxSize, int constraints, int appearance,
            int script, int unicodeEditor, int maxInput) {
        this.label = label;
        this.text = text;
        this.maxSize = maxSize;
        this.constraints = constraints;
        this.script = (byte) (unicodeEditor == 1 ? script : 0);
        focusable = true;
    }

    public void addChoice(String choice) {
        options.addElement(choice);
    }

    /** Shows choice i as the value. */
    public void setSelectedIndex(int i) {
        // An index at or past the number of added choices is ignored, leaving value and selection
        // as they were.
        if (i < options.size()) {
            selected = i;
            text = (String) options.elementAt(i);
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void attachChoices(ChoiceItem multi) {
        choices = multi;
    }

    public String getValue() {
        return text;
    }

    public void layout() {
        // paint uses 1 pixel, then the label height, 2 pixels, and a box of font height + 4, so
        // the 10 extra pixels cover these gaps and the box.
        height = small.getHeight() + font.getHeight() + 10;
    }

    public void paint(Graphics g, int index) {
        int x = form.area.x + 4, y = form.scrollOffset + top + 1;
        // With an area width of 240 and a 4-pixel bar, the box is 226 wide from 4 pixels in,
        // ending 6 pixels short of the bar.
        int w = form.area.width - Theme.scrollbarBar.thumbHeight - 10;
        g.setFont(small);
        g.setColor(0xFF404040);
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        y += small.getHeight() + 2;
        g.setColor(0xFFFFFFFF);
        g.fillRect(x, y, w, font.getHeight() + 4);
        g.setColor(index == form.focusIndex ? TextBlock.highlightColor : 0xFF808080);
        g.drawRect(x, y, w, font.getHeight() + 4);
        g.setFont(font);
        g.setColor(0xFF000000);
        g.drawString(text, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public boolean handleKey(int key, boolean repeat) {
        // Returns true for every key; keys other than fire and 5 go to step.
        if (key == KeyCodes.keyFire || key == KeyCodes.keyNum5) edit();
        else step(key);
        return true;
    }

    private void edit() {
        Displayable d;
        // An attached ChoiceItem wins over choiceMode and gives a MULTIPLE list of its labels;
        // choiceMode alone gives an IMPLICIT list of the added choices.
        if (choiceMode || choices != null) {
            List l = new List(label, choices != null ? List.MULTIPLE : List.IMPLICIT);
            Vector v = choices != null ? choices.labels : options;
            for (int i = 0; i < v.size(); i++) {
                l.append((String) v.elementAt(i), null);
                // In a multiple list every row takes its mark from the ChoiceItem; in a single
                // list only the row at selected is marked, so none is when selected is -1.
                if (choices != null || i == selected) {
                    l.setSelectedIndex(i, choices == null || choices.isSelected(i));
                }
            }
            d = l;
        } else {
            d = new TextBox(label, text, maxSize, constraints);
        }
        d.addCommand(ok);
        d.addCommand(cancel);
        d.setCommandListener(this);
        Display.getDisplay(AppRunner.getInstance()).setCurrent(d);
    }

    /** Takes the edited value unless cancelled, then shows the host canvas again. */
    public void commandAction(Command c, Displayable d) {
        // An IMPLICIT list reports a pick through List.SELECT_COMMAND, which is not cancel, so
        // picking a row counts like OK.
        if (c != cancel && d instanceof TextBox) {
            text = transliterate(((TextBox) d).getString());
        } else if (c != cancel && choices == null) {
            setSelectedIndex(((List) d).getSelectedIndex());
        } else if (c != cancel) {
            List l = (List) d;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < l.size(); i++) {
                // choose is called only for rows whose mark differs from the ChoiceItem's, so rows
                // the user left alone are not touched.
                if (l.isSelected(i) != choices.isSelected(i)) choices.choose(i);
            }
            for (int i = 0; i < l.size(); i++) {
                if (choices.isSelected(i)) {
                    // The separator goes before every label but the first: marks on "A" and "C" of
                    // "A", "B", "C" give "A,C".
                    sb.append(sb.length() > 0 ? separator : "").append(l.getString(i));
                }
            }
            text = sb.toString();
        }
        // Runs for cancel too, so every way out of the editor returns to the canvas.
        Display.getDisplay(AppRunner.getInstance()).setCurrent(AppRunner.getCanvas());
    }

    /**
     * The typed keys in the field's script, the longest key the table knows first (up to three
     * letters). A key's index is its place in its word: a vowel opening a word (index 0) takes
     * its letter, elsewhere its sign.
     */
    private String transliterate(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, word = 0; i < s.length(); ) {
            // At most three keys are tried at once, and fewer near the end: with two keys left, n
            // starts at 2.
            int n = Math.min(3, s.length() - i);
            String t = TransliterationTables.transliterate(s.substring(i, i + n), word, script);
            while (t == null && n > 1) {
                // Drops one key at a time. If even a single key is unknown, it is kept as typed
                // and the loop moves on by one.
                t = TransliterationTables.transliterate(s.substring(i, i + --n), word, script);
            }
            sb.append(t != null ? t : s.substring(i, i + 1));
            i += n;
            // word counts keys since the last space. After "ka" (n = 2) at the start of a word,
            // word is 2, and a chunk ending in a space resets it to 0 for the next key.
            word = s.charAt(i - 1) == ' ' ? 0 : word + n;
        }
        return sb.toString();
    }
}
