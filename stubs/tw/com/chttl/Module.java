/*
 * Stand-in for the card module library (a device library that no registry serves): a software
 * card. The PKCS#12 file named by the system property tw.com.chttl.card is the card in the
 * reader; no property, or no such file, means no card.
 */
package tw.com.chttl;

import java.io.File;

public class Module {

    private static final String CARD_PROPERTY = "tw.com.chttl.card";

    private static final Module instance = new Module();

    public static boolean initialize() {
        return true;
    }

    public static Module getInstance() {
        return instance;
    }

    private Module() {

    }

    public int[] getTokens() {
        String card = System.getProperty(CARD_PROPERTY);
        if (card == null || !new File(card).isFile()) {
            return new int[0];
        }
        return new int[] { 0 };
    }

    public Token getToken(int id) {
        return new Token(new File(System.getProperty(CARD_PROPERTY)));
    }
}
