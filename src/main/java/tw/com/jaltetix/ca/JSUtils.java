/*
 * Reaches the page's JavaScript through JSObject, looked up by reflection so that the class is
 * resolved only at run time.
 */
package tw.com.jaltetix.ca;

import java.applet.Applet;
import java.lang.reflect.Method;

public class JSUtils {

    private JSUtils() {
    }

    static public void call(String methodName, Object args[]) {
        try {
            Class js = Class.forName("netscape.javascript.JSObject");
            Method callMethod = js.getMethod("call", new Class[] { String.class, Object[].class });
            // If getWindow returned null or any step fails, the Throwable catch turns the call
            // into a silent no-op.
            callMethod.invoke(getWindow(), new Object[] { methodName, args });
        } catch (Throwable t) {
        }
    }

    static public Object getWindow() {
        Object window = null;
        try {
            Class js = Class.forName("netscape.javascript.JSObject");
            Method getWindowMethod = js.getMethod("getWindow", new Class[] { Applet.class });
            Applet applet = CommandContext.getContext().getWindow();
            // The window stays null when no applet is registered or JSObject cannot be loaded.
            window = getWindowMethod.invoke(null, new Object[] { applet });
        } catch (Throwable t) {
        }
        return window;
    }
}
