/*
 * Stand-in for the page's script (LiveConnect, which only a browser's Java plug-in gives): each
 * call to the page is printed as one line, name(arg1, arg2), and kept in calls.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSObject {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        StringBuilder line = new StringBuilder(methodName).append("(");
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        line.append(")");
        System.out.println(line);
        calls.add(line.toString());
        return null;
    }
}
