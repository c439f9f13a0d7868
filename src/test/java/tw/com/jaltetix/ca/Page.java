/*
 * Acts as the applet's page and user in tests. open shows the applet through the browser stub and
 * waits for it to initialize. next polls the calls the JSObject stub records, and enterPIN and
 * choose fill in the dialogs the applet shows. The PKCS#12 file CARD stands for the card, and
 * certificate, sign and verifies read it with PIN to make or check SHA1withRSA signatures without
 * the applet. next consumes calls in order, so a test must take every call before it can expect a
 * later one.
 */
package tw.com.jaltetix.ca;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import browser.Browser;
import netscape.javascript.JSObject;

/** The page and the user around the applet: the test card, its calls to the page, its dialogs. */
public class Page {

    public static final File CARD = new File("src/test/resources/card.p12");

    public static final String PIN = "123456";

    public static CAClient open() throws Exception {
        // Clears calls left over from an earlier test, so the first call next sees is this
        // applet's CAClientInitialized.
        JSObject.calls.clear();
        CAClient applet = Browser.open();
        next("CAClientInitialized");
        return applet;
    }

    public static void close(CAClient applet) {
        applet.destroy();
        // Disposes the frame that Browser.open created around the applet, so the frame no longer
        // counts as a showing window for find.
        SwingUtilities.getWindowAncestor(applet).dispose();
    }

    /** The arguments of the next call to the page, which must be to name. */
    public static String[] next(String name) throws Exception {
        // Waits up to 400 rounds of 50 ms, about 20 seconds, for a call to arrive after the
        // triggering method has returned.
        for (int i = 0; i < 400 && JSObject.calls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse("no call to " + name, JSObject.calls.isEmpty());
        String line = JSObject.calls.remove(0);
        assertTrue(line, line.startsWith(name + "("));
        // Strips the name, the opening parenthesis and the closing one, then splits on the ", "
        // that JSObject.call put between arguments; for example updateSignature(A@x, s) gives
        // [A@x, s]. An argument that itself contains ", " would be split as well.
        return line.substring(name.length() + 1, line.length() - 1).split(", ");
    }

    /** The next call to the page is updateSignature, with a message of the card and its signature. */
    public static void nextUpdateSignature() throws Exception {
        String[] args = next("updateSignature");
        // The card's serial number in uppercase hex. The message must be this serial, then '@',
        // then 17 digits and a final Z.
        String serial = certificate().getSerialNumber().toString(16).toUpperCase();
        assertTrue(args[0], args[0].matches(serial + "@\\d{17}Z"));
        // The signed bytes end with a NUL character after the message, so the check appends '\0'
        // before verifying.
        assertTrue(verifies(args[0] + '\0', args[1]));
    }

    /** Types the PIN into the PIN dialog and presses the button. */
    public static void enterPIN(String pin, String button) throws Exception {
        // find blocks until a showing window holds a password field, which is how the test waits
        // for the applet's PIN dialog.
        JPasswordField field = find(JPasswordField.class);
        // Runs on the event dispatch thread as Swing requires; the button is looked up by its
        // label, such as 登入 or 取消, only inside the field's own window.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(pin);
            find(SwingUtilities.getWindowAncestor(field), AbstractButton.class, button).doClick();
        });
    }

    /** Selects the file in the file chooser and approves it; no file cancels. */
    public static void choose(File file) throws Exception {
        JFileChooser chooser = find(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // A null file stands for the user cancelling the chooser.
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    public static X509Certificate certificate() throws Exception {
        // The PKCS#12 file must hold an entry with the alias card.
        return (X509Certificate) card().getCertificate("card");
    }

    public static String sign(String source) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign((PrivateKey) card().getKey("card", PIN.toCharArray()));
        // getBytes uses the platform default charset, so a non-ASCII source such as 文件 verifies
        // only if the applet encoded it the same way.
        signer.update(source.getBytes());
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    public static boolean verifies(String source, String signature) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initVerify(certificate());
        signer.update(source.getBytes());
        return signer.verify(Base64.getDecoder().decode(signature));
    }

    private static KeyStore card() throws Exception {
        // Reloads the file on every call, using PIN as both the store and key password; nothing is
        // cached.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CARD)) {
            store.load(in, PIN.toCharArray());
        }
        return store;
    }

    private static <T extends Component> T find(Class<T> type) throws Exception {
        // Retries every 50 ms for up to 400 rounds, about 20 seconds, and then fails the test.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                // Skips windows that are not showing, so components of closed dialogs are never
                // returned.
                T found = window.isShowing() ? find(window, type, null) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null
                    || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            // Depth first: searches each child container fully before moving on to the next
            // sibling, and returns the first match.
            T found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
