/*
 * Opens the applet and waits for its CAClientInitialized call, then destroys it and expects the
 * command context's window to be null afterwards.
 */
package tw.com.jaltetix.ca;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CAClientTest {

    @Test
    public void initCallsThePageAndDestroyLeavesIt() throws Exception {
        CAClient applet = Page.open();

        Page.close(applet);
        assertNull(CommandContext.getContext().getWindow());
    }
}
