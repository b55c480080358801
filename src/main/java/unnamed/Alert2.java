/*
 * A softkey dialog drawn inside Theme.dialogPanel, with a title and a paged message below it. Keys
 * either close it, page the message, or fire a softkey command to listener. Closing returns to
 * next when it is set, otherwise to the screen captured at construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A message in Theme.dialogPanel. Type 2 is information: any key dismisses it. Other types wait
 * for their softkey commands, which go to listener (with autoClose the alert is dismissed
 * first); up and down page a long message. Dismissing shows next, or when that is null the
 * screen that was current when the alert was made.
 */
public final class Alert2 extends BaseCanvas {
    public boolean autoClose;
    public BaseCanvas next;
    /**
     * Read when the alert is built, before it is shown, so it holds the screen underneath. dismiss
     * falls back to it when next is null.
     */
    private final BaseCanvas owner = AppRunner.currentScreen;
    private final int type;
    private final TextPaginator text;

    public Alert2(String title, String message, int type) {
        super(title);
        this.type = type;
        Panel p = Theme.dialogPanel;
        // The message box starts 4 px in from the panel's left and 30 px down to clear the title,
        // and ends 5 px short of the right and bottom edges.
        text = new TextPaginator(p.x + 4, p.y + 30, p.x + p.width - 5, p.y + p.height - 5, 0);
        setMessage(message);
    }

    public void setMessage(String message) {
        // A null message shows as empty text instead of failing.
        char[] c = (message != null ? message : "").toCharArray();
        text.setText(c, c.length);
        refresh();
    }

    public void dismiss() {
        BaseCanvas to = next != null ? next : owner;
        if (to != null) AppRunner.getInstance().show(to);
    }

    public void paint() {
        Panel p = Theme.dialogPanel;
        drawBackground(0, 0, width, height);
        drawPanel(p);
        if (title != null) {
            drawText(title, p.x + p.width / 2, p.y + 6, 21, 1, 0xFF000000, 0xFF000000, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        text.paint(graphics);
        paintCommands();
    }

    public void onKeyPressed(int keyCode) {
        // The key still reaches commandKey below even after dismissing, so a softkey command also
        // fires. Down (-2) pages forward and up (-1) pages back.
        if (type == 2 || autoClose && (keyCode == -6 || keyCode == -7)) dismiss();
        else if (keyCode == -1 || keyCode == -2) text.scrollPage(keyCode == -2 ? 1 : -1);
        commandKey(keyCode);
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }
}
