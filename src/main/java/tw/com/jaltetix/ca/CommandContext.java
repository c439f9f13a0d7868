/*
 * Lazily created single holder for the running applet, which CAClient sets in init and clears in
 * destroy; dialogs and JSUtils read it as their parent.
 */
package tw.com.jaltetix.ca;

import java.applet.Applet;

public class CommandContext {

    private static CommandContext instance = null;

    private Applet window;

    public static CommandContext getContext() {
        if (instance == null) {
            instance = new CommandContext();
        }
        return instance;
    }

    private CommandContext() {

    }

    public Applet getWindow() {
        return window;
    }

    protected void setWindow(Applet window) {
        this.window = window;
    }
}
