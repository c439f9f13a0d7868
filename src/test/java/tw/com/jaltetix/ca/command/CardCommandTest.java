/*
 * Tests the applet's commands against the stub card. Pointing tw.com.chttl.card at the test
 * PKCS#12 file makes the stub module report one inserted card. Each test answers the PIN dialog
 * and reads the page call that follows. Calls without an index take the same PIN-only path as
 * index 0 here, with no file chooser.
 */
package tw.com.jaltetix.ca.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tw.com.jaltetix.ca.CAClient;
import tw.com.jaltetix.ca.Page;

public class CardCommandTest {

    private CAClient applet;

    @Before
    public void open() throws Exception {
        // Set before each open, so the test that clears it does not affect the ones that follow.
        System.setProperty("tw.com.chttl.card", Page.CARD.getPath());
        applet = Page.open();
    }

    @After
    public void close() {
        Page.close(applet);
    }

    @Test
    public void launchCommandSignsTheMessage() throws Exception {
        applet.launchCommand();
        Page.enterPIN(Page.PIN, "登入");
        Page.nextUpdateSignature();
    }

    @Test
    public void signatureSignsTheSource() throws Exception {
        applet.signature(0, "文件 text");
        Page.enterPIN(Page.PIN, "登入");

        assertTrue(Page.verifies("文件 text", Page.next("signatureResult")[0]));
    }

    @Test
    public void verifyChecksTheSignature() throws Exception {
        String signature = Page.sign("text");
        applet.verify("text", signature);
        Page.enterPIN(Page.PIN, "登入");
        assertEquals("true", Page.next("verifyResult")[0]);

        applet.verify(0, "other text", signature);
        Page.enterPIN(Page.PIN, "登入");
        assertEquals("false", Page.next("verifyResult")[0]);
    }

    @Test
    public void errorsReachThePage() throws Exception {
        applet.launchCommand(0);
        // A wrong PIN makes the page get error code 1, while an empty PIN and pressing 取消 each
        // give 4.
        Page.enterPIN("654321", "登入");
        assertEquals("1", Page.next("errorOccurred")[0]);

        applet.signature("text");
        Page.enterPIN("", "登入");
        assertEquals("4", Page.next("errorOccurred")[0]);

        applet.verify("text", Page.sign("text"));
        Page.enterPIN(Page.PIN, "取消");
        assertEquals("4", Page.next("errorOccurred")[0]);

        // With no card property the stub module lists no tokens, and no PIN is entered before the
        // page gets error 2.
        System.clearProperty("tw.com.chttl.card");
        applet.signature("text");
        assertEquals("2", Page.next("errorOccurred")[0]);
    }
}
