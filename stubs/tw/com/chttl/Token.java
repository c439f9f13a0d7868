/*
 * Stand-in for the card module library: the token of the software card, a PKCS#12 file that
 * login opens with the PIN.
 */
package tw.com.chttl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class Token {

    public static final int ID_SIGN = 1;

    private File card;

    private X509Certificate certificate;

    private PrivateKey key;

    Token(File card) {
        this.card = card;
    }

    public boolean login(String pin) throws TokenException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(card);
            try {
                store.load(in, pin.toCharArray());
            } finally {
                in.close();
            }
            String alias = store.aliases().nextElement();
            certificate = (X509Certificate) store.getCertificate(alias);
            key = (PrivateKey) store.getKey(alias, pin.toCharArray());
            return true;
        } catch (IOException e) {
            // wrong PIN
            return false;
        } catch (GeneralSecurityException e) {
            throw new TokenException(e.getMessage());
        }
    }

    public X509Certificate getCert(int id) throws CertificateException, TokenException {
        checkLogin();
        return certificate;
    }

    public byte[] signSHA1(int id, byte[] data) throws TokenException {
        checkLogin();
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new TokenException(e.getMessage());
        }
    }

    public void logout() {
        certificate = null;
        key = null;
    }

    private void checkLogin() throws TokenException {
        if (key == null) {
            throw new TokenException("not logged in");
        }
    }
}
