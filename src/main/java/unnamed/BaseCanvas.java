/*
 * Base of every app screen, drawn onto the one host canvas through the shared static graphics.
 * Besides the paint and key hooks it manages the softkey commands: softkey assigns them to the
 * left and right keys, paintCommands draws their labels, and commandKey fires them. With more than
 * two commands, showMenu lists the extra ones. The drawing helpers paint gradient or rounded
 * panels and multi-line text with an optional shadow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the app. It is not an lcdui Canvas: the one host Canvas (AppRunner.getCanvas())
 * sets graphics, width and height, then calls paint(), and passes the raw key codes to the
 * onKey* hooks of the current screen. Screens draw everything themselves, their softkey bar
 * included (paintCommands); commandKey fires the softkey commands to listener.
 */
public abstract class BaseCanvas {
    public static int width, height;
    public static Graphics graphics;
    /** Sent to listener when a list row is chosen. */
    public static final Command2 selectCommand = new Command2("Select", null, null, 8, 1);
    /** On the right softkey of a screen with more than two commands: the menu of the others. */
    public static final Command2 menuCommand = new Command2("Menu", null, null, 1, 1);

    /**
     * When null, commandKey ignores the softkeys, and the menu does not open either.
     */
    public ActionListener listener;
    /** Command2 in the order they were added. */
    public Vector commands = new Vector(1, 1);
    public String title;

    public BaseCanvas(String title) {
        this.title = title;
    }

    public abstract void paint();

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onKeyRepeated(int keyCode);

    public void onShow() {
    }

    public void onHide() {
    }

    /** Repaints, but only while this screen is the one shown. */
    public void refresh() {
        // A screen changed from another thread while hidden does not trigger a repaint.
        if (AppRunner.currentScreen == this) AppRunner.getCanvas().repaint();
    }

    public void addCommand(Command2 cmd) {
        commands.addElement(cmd);
    }

    /**
     * The command on the left (right) softkey: back-like types (BACK, CANCEL, STOP, EXIT) take the
     * right key first, the others the left; a second command of a side takes the free key. With
     * more than two commands the right key opens the menu of all but the left one.
     */
    private Command2 softkey(boolean right) {
        Command2 l = null, r = null;
        for (int i = 0; i < commands.size(); i++) {
            Command2 c = (Command2) commands.elementAt(i);
            boolean back = c.type == 2 || c.type == 3 || c.type == 6 || c.type == 7;
            // Examples: with [OK(4), Back(2)], OK goes left and Back right. With [Back, Exit],
            // Back takes the right key and Exit falls to the free left key. With [OK, Select(8)],
            // the second non-back command takes the right key.
            if (back ? r == null : l != null && r == null) r = c;
            else if (l == null) l = c;
        }
        // With three or more commands the right key always gives menuCommand, whatever r holds.
        return !right ? l : commands.size() > 2 ? menuCommand : r;
    }

    /** Fires the command of the left (-6) or right (-7) softkey to listener; true when it did. */
    protected final boolean commandKey(int keyCode) {
        Command2 c = keyCode == -6 ? softkey(false) : keyCode == -7 ? softkey(true) : null;
        if (c == null || listener == null) return false;
        // menuCommand itself never reaches listener; it only opens the list.
        if (c == menuCommand) showMenu();
        else listener.onCommand(c);
        return true;
    }

    /**
     * The commands beyond the left softkey's as a list: choosing one goes back to this screen and
     * fires it to listener; Back only goes back.
     */
    private void showMenu() {
        final BaseCanvas owner = this;
        final FormScreen menu = new FormScreen(title, 3, null);
        // rest is filled in the same order as the menu rows, so the selected row index maps
        // straight to its command.
        final Vector rest = new Vector(2, 1);
        Command2 left = softkey(false);
        for (int i = 0; i < commands.size(); i++) {
            Command2 c = (Command2) commands.elementAt(i);
            if (c == left) continue;
            rest.addElement(c);
            menu.addItem(new MenuItem(c.label, null, null, 4, 0, 0, true, false, false));
        }
        menu.addCommand(App.backCommand);
        menu.listener = new ActionListener() {
            public void onCommand(Command2 cmd) {
                // The owner is shown again before the chosen command fires, so its handler runs
                // with the owner current. Any other command, such as Back, only returns.
                AppRunner.getInstance().show(owner);
                if (cmd == selectCommand) {
                    owner.listener.onCommand((Command2) rest.elementAt(menu.getSelectedIndex()));
                }
            }
        };
        AppRunner.getInstance().show(menu);
    }

    /** Draws the softkey bar (Theme.bottomBar) with the labels of the two softkey commands. */
    protected final void paintCommands() {
        Panel p = Theme.bottomBar;
        drawPanel(p);
        Command2 l = softkey(false), r = softkey(true);
        // Both labels sit at the bar's top plus okButton.y. Anchor 20 is TOP|LEFT for the left
        // label, and anchor 24 is TOP|RIGHT at the mirrored x for the right one.
        int y = p.y + Theme.okButton.y;
        if (l != null) drawText(l.label, Theme.okButton.x, y, Theme.okButton.font,
                Theme.okButton.face, Theme.okButton.color, Theme.okButton.color, 0, 20);
        if (r != null) drawText(r.label, width - Theme.okButton.x, y, Theme.okButton.font,
                Theme.okButton.face, Theme.okButton.color, Theme.okButton.color, 0, 24);
    }

    /** The MIDP size nearest a pixel size: above 20 px large, above 16 medium; MIDP sizes pass. */
    public static int fontSize(int px) {
        // Examples: 21 gives SIZE_LARGE and 18 gives SIZE_MEDIUM. 8 (SIZE_SMALL) and 0
        // (SIZE_MEDIUM) pass through unchanged.
        return px > 20 ? Font.SIZE_LARGE : px > 16 ? Font.SIZE_MEDIUM : px;
    }

    /** Blends argb (alpha included) over the rectangle, one row at a time. */
    public static void fillBackground(int argb, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) row[i] = argb;
        // One row buffer is reused for every line, so the memory needed is w ints rather than w*h.
        // The true argument makes drawRGB blend by the alpha.
        for (int j = 0; j < h; j++) graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }

    /** The default background, that of Theme.contentPanel. */
    public void drawBackground(int x, int y, int w, int h) {
        graphics.setColor(Theme.contentPanel.backgroundColor);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * When filled, fills the rectangle with color, shaded down to gradientColor when they differ
     * (a rounded one, arc > 0, is filled plain); then draws a border of borderWidth px.
     */
    public void drawBackground(int x, int y, int w, int h, int color, int gradientColor,
            int borderColor, int borderWidth, int arc, boolean filled) {
        Graphics g = graphics;
        // A single colour or a rounded shape is filled with fillRoundRect; with arc 0 that is a
        // plain rectangle.
        if (filled && (gradientColor == color || arc > 0)) {
            g.setColor(color);
            g.fillRoundRect(x, y, w, h, arc, arc);
        } else if (filled) {
            for (int j = 0; j < h; j++) {
                int c = 0;
                // Interpolates the blue, green and red bytes separately, each as a + (b - a) * j /
                // h. For a=0, b=255, h=10 and j=5 this gives 127. Row 0 has exactly color, and the
                // last row stops one step short of gradientColor.
                for (int s = 0; s < 24; s += 8) {
                    int a = (color >> s) & 0xFF, b = (gradientColor >> s) & 0xFF;
                    c |= (a + (b - a) * j / h) << s;
                }
                g.setColor(c);
                g.drawLine(x, y + j, x + w - 1, y + j);
            }
        }
        g.setColor(borderColor);
        // The border is drawn even when not filled, with each ring 1 px inside the previous one. A
        // borderWidth of 0 draws no border.
        for (int i = 0; i < borderWidth; i++) {
            g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arc, arc);
        }
    }

    /** Draws a Theme panel with drawBackground. */
    public void drawPanel(Panel p) {
        drawBackground(p.x, p.y, p.width, p.height, p.backgroundColor, p.gradientColor,
                p.borderColor, p.borderWidth, p.arc, p.filled);
    }

    /**
     * Draws text that may hold '\n' line breaks in the font of face and pixel size, lines gap px
     * apart, each line placed by the horizontal part of anchor; the vertical part (TOP, VCENTER,
     * BOTTOM) places the whole block. A shadow colour other than color is drawn 1 px down right.
     */
    public void drawText(String s, int x, int y, int size, int face, int color, int shadowColor,
            int gap, int anchor) {
        Graphics g = graphics;
        // face is passed as the MIDP style argument on the system face (0), with the size mapped
        // by fontSize.
        Font f = Font.getFont(0, face, fontSize(size));
        g.setFont(f);
        String[] lines = StringUtil.split(s, "\n");
        int lh = f.getHeight() + gap;
        // y becomes the top of the first line. For example, 3 lines of height 20 with VCENTER move
        // y up by 30.
        if ((anchor & Graphics.BOTTOM) != 0) y -= lines.length * lh;
        else if ((anchor & Graphics.VCENTER) != 0) y -= lines.length * lh / 2;
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // Only the horizontal part of the anchor is kept, LEFT by default. TOP is added because
        // every line is placed by its top edge.
        h = (h == 0 ? Graphics.LEFT : h) | Graphics.TOP;
        for (int i = 0; i < lines.length; i++, y += lh) {
            // The shadow is drawn first, so the text lies over it.
            if (shadowColor != color) {
                g.setColor(shadowColor);
                g.drawString(lines[i], x + 1, y + 1, h);
            }
            g.setColor(color);
            g.drawString(lines[i], x, y, h);
        }
    }
}
