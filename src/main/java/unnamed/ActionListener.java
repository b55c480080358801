/*
 * Callback through which a screen or dialog hands its chosen softkey or list command to a handler.
 */
package unnamed;

/**
 * Receives the softkey commands of a screen (BaseCanvas.listener) and of dialogs, including
 * BaseCanvas.selectCommand when a list row is chosen.
 */
public interface ActionListener {
    public abstract void onCommand(Command2 cmd);
}
