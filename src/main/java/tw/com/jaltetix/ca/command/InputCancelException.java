/*
 * Checked signal that the PIN prompt ended without a usable PIN, thrown by showInputPINCodeDialog
 * and caught by each command.
 */
package tw.com.jaltetix.ca.command;

public class InputCancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public InputCancelException() {
        super();
    }

    public InputCancelException(String message, Throwable cause) {
        super(message, cause);
    }

    public InputCancelException(String message) {
        super(message);
    }

    public InputCancelException(Throwable cause) {
        super(cause);
    }
}
