package tw.com.jaltetix.ca.command;

public class InputCancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public InputCancelException() {
        super();
    }

    public InputCancelException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

    public InputCancelException(String arg0) {
        super(arg0);
    }

    public InputCancelException(Throwable arg0) {
        super(arg0);
    }
}
