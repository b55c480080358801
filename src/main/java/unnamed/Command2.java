/*
 * Holds a softkey command's changeable label and fixed type. Screens compare commands by
 * reference, so one instance stands for one command wherever it is added.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A softkey command. Commands are told apart by identity, never by label, and the label may be
 * changed after creation. type follows the lcdui Command types (2 BACK, 3 CANCEL, 4 OK, 7 EXIT
 * ...); BaseCanvas puts the back-like ones on the right softkey.
 */
public final class Command2 {
    public String label;
    public final int type;

    public Command2(String label, String longLabel, Image icon, int type, int priority) {
        this.label = label;
        this.type = type;
    }
}
