/*
 * Operations that both signing back ends implement, plus the error codes they pass as the first
 * argument to the page's errorOccurred callback.
 */
package tw.com.jaltetix.ca;

public interface Command {

    public static final int ERROR_PINCODE = 1;

    public static final int ERROR_CARDREADER = 2;

    public static final int ERROR_FILE_DISAPPEAR = 3;

    public static final int ERROR_PINCODE_EMPTY = 4;

    public void execute();

    public void signature(String source);

    public void verify(String source, String signature);
}
