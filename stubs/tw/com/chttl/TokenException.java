/*
 * Stand-in for the card module library: what a token throws when it is used without a login.
 */
package tw.com.chttl;

public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenException(String message) {
        super(message);
    }
}
