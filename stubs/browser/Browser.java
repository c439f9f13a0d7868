/*
 * Stand-in for the browser: creates the applet, shows it in a window, calls init() and start(),
 * then makes the page's calls read from standard input, one a line:
 *   launchCommand [index]
 *   signature [index] source
 *   verify [index] signature source
 * At the end of input it calls destroy() and exits.
 */
package browser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;

import tw.com.jaltetix.ca.CAClient;

public class Browser {

    public static CAClient open() {
        CAClient applet = new CAClient();
        JFrame frame = new JFrame("CAClient");
        frame.add(applet);
        frame.setSize(300, 200);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    public static void call(CAClient applet, String line) {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] first = rest.split(" ", 2);
        Integer index = null;
        if (first[0].matches("\\d+")) {
            index = Integer.valueOf(first[0]);
            rest = first.length > 1 ? first[1] : "";
        }

        if (words[0].equals("launchCommand")) {
            if (index == null) {
                applet.launchCommand();
            } else {
                applet.launchCommand(index);
            }
        } else if (words[0].equals("signature")) {
            if (index == null) {
                applet.signature(rest);
            } else {
                applet.signature(index, rest);
            }
        } else if (words[0].equals("verify")) {
            String[] parts = rest.split(" ", 2);
            String source = parts.length > 1 ? parts[1] : "";
            if (index == null) {
                applet.verify(source, parts[0]);
            } else {
                applet.verify(index, source, parts[0]);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        CAClient applet = open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            call(applet, line);
        }
        applet.destroy();
        System.exit(0);
    }
}
