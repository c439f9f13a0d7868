/*
 * Tests the applet's commands with index 1. Here each command first shows a file chooser for a
 * PKCS#12 file and then the PIN dialog. Choosing the test card file lets Page check the results
 * with its own signing and verification. In the error test, cancelling makes no page call, so
 * several cancelled commands can run before the one that is checked.
 */
package tw.com.jaltetix.ca.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tw.com.jaltetix.ca.CAClient;
import tw.com.jaltetix.ca.Page;

public class P12CommandTest {

    private CAClient applet;

    @Before
    public void open() throws Exception {
        applet = Page.open();
    }

    @After
    public void close() {
        Page.close(applet);
    }

    @Test
    public void launchCommandSignsTheMessage() throws Exception {
        // Index 1 takes the file path: the chooser is answered first, then the PIN dialog.
        applet.launchCommand(1);
        Page.choose(Page.CARD);
        Page.enterPIN(Page.PIN, "登入");
        Page.nextUpdateSignature();
    }

    @Test
    public void signatureSignsTheSource() throws Exception {
        applet.signature(1, "文件 text");
        Page.choose(Page.CARD);
        Page.enterPIN(Page.PIN, "登入");

        assertTrue(Page.verifies("文件 text", Page.next("signatureResult")[0]));
    }

    @Test
    public void verifyChecksTheSignature() throws Exception {
        String signature = Page.sign("text");
        applet.verify(1, "text", signature);
        Page.choose(Page.CARD);
        Page.enterPIN(Page.PIN, "登入");
        assertEquals("true", Page.next("verifyResult")[0]);

        applet.verify(1, "other text", signature);
        Page.choose(Page.CARD);
        Page.enterPIN(Page.PIN, "登入");
        assertEquals("false", Page.next("verifyResult")[0]);
    }

    @Test
    public void errorsReachThePage() throws Exception {
        applet.launchCommand(1);
        Page.choose(Page.CARD);
        // A wrong PIN for the chosen file gives error code 1, the same code as on the card path.
        Page.enterPIN("654321", "登入");
        assertEquals("1", Page.next("errorOccurred")[0]);

        // cancel in the chooser or at the PIN: no call, so the next call is the missing file's
        applet.signature(1, "text");
        Page.choose(null);
        applet.verify(1, "text", Page.sign("text"));
        Page.choose(Page.CARD);
        Page.enterPIN(Page.PIN, "取消");
        applet.signature(1, "text");
        // The chooser accepts a file that does not exist and the PIN is still asked for; only then
        // does the applet report error 3.
        Page.choose(new File("missing.p12"));
        Page.enterPIN(Page.PIN, "登入");
        assertEquals("3", Page.next("errorOccurred")[0]);
    }
}
