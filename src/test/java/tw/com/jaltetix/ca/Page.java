package tw.com.jaltetix.ca;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/** The page and the user around the applet: the test card, its calls to the page, its dialogs. */
public class Page {

    public static void close(CAClient applet) {
        applet.destroy();
        SwingUtilities.getWindowAncestor(applet).dispose();
    }

    /** The arguments of the next call to the page, which must be to name. */
    public static String[] next(String name) throws Exception {
        for (int i = 0; i < 400 && JSObject.calls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse("no call to " + name, JSObject.calls.isEmpty());
        String line = JSObject.calls.remove(0);
        assertTrue(line, line.startsWith(name + "("));
        return line.substring(name.length() + 1, line.length() - 1).split(", ");
    }
}
