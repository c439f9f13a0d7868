package tw.com.jaltetix.ca;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import browser.Browser;
import netscape.javascript.JSObject;

public class CAClientTest {

    @Test
    public void initCallsThePageAndDestroyLeavesIt() throws Exception {
        JSObject.calls.clear();
        CAClient applet = Browser.open();
        Page.next("CAClientInitialized");

        Page.close(applet);
        assertNull(CommandContext.getContext().getWindow());
    }
}
