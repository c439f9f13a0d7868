/*
 * Signs and verifies with the first token that a native card module reports. Each operation
 * repeats the same flow: check that Module.initialize succeeded, take the first token, prompt for
 * a PIN, log in, use the entry Token.ID_SIGN names, hand the result to a page callback, and log
 * out. Failure paths that reach a callback all go through errorOccurred. A rejected login sends
 * ERROR_PINCODE, a cancelled prompt sends ERROR_PINCODE_EMPTY, and anything else sends
 * ERROR_CARDREADER.
 */
package tw.com.jaltetix.ca.command;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

import tw.com.chttl.Module;
import tw.com.chttl.Token;
import tw.com.chttl.TokenException;
import tw.com.jaltetix.ca.Command;
import tw.com.jaltetix.ca.JSUtils;
import tw.com.jaltetix.ca.NativeManager;

public class CardCommand extends AbstractCommand {

    /**
     * Set once in the constructor; when false, every operation reports ERROR_CARDREADER without
     * touching the module.
     */
    private boolean initialized = false;

    public CardCommand() {
        // Runs before Module.initialize; the boolean from that call is the only record of whether
        // the card library is usable.
        NativeManager.getManager().initialize();
        initialized = Module.initialize();
    }

    @Override
    public void execute() {
        try {
            if (initialized) {
                Module module = Module.getInstance();
                // Null when no token is present, which is reported below as a card reader error.
                Token token = getToken(module);

                if (token != null) {
                    try {
                        // Prompts on the event thread that CAClient dispatched to; a cancel or an
                        // empty PIN throws InputCancelException.
                        char[] pinCode = showInputPINCodeDialog();
                        if (token.login(new String(pinCode))) {
                            X509Certificate certificate = token.getCert(Token.ID_SIGN);
                            String message = generateMessage(certificate);
                            // The signed bytes are the message plus a trailing NUL character,
                            // encoded with the platform default charset, while the page receives
                            // the message without the NUL.
                            byte[] sigBytes = token.signSHA1(Token.ID_SIGN,
                                    (message + '\0').getBytes());

                            // Sends the plain message and the Base64 text of the signature as two
                            // strings.
                            JSUtils.call(
                                    "updateSignature",
                                    new Object[] { message, new String(Base64.encodeBase64(sigBytes)) });

                            // Logout runs only after the callback succeeds; an exception from
                            // signing skips it.
                            token.logout();
                        } else {
                            // login returned false, so this is reported as a wrong PIN with
                            // ERROR_PINCODE.
                            JSUtils.call(
                                    "errorOccurred",
                                    new Object[] { Command.ERROR_PINCODE, new String("PINCODE錯誤") });
                        }
                    } catch (InputCancelException e) {
                        JSUtils.call(
                                "errorOccurred",
                                new Object[] { Command.ERROR_PINCODE_EMPTY, new String("未輸入密碼") });
                    }
                } else {
                    JSUtils.call(
                            "errorOccurred",
                            new Object[] { Command.ERROR_CARDREADER,
                                    new String("請接上讀卡機並插入晶片卡") });
                }
            } else {
                // Reported with the same code and text as a missing token.
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                        new String("請接上讀卡機並插入晶片卡") });
            }

        } catch (CertificateException e) {
            // GENERAL ERROR
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        } catch (TokenException e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        }
    }

    /**
     * Signs the caller's source string as given, with no message generation and no NUL suffix, and
     * returns only the Base64 signature through signatureResult.
     */
    @Override
    public void signature(String source) {
        try {
            if (initialized) {
                Module module = Module.getInstance();
                Token token = getToken(module);

                if (token != null) {
                    try {
                        char[] pinCode = showInputPINCodeDialog();
                        if (token.login(new String(pinCode))) {
                            // source.getBytes uses the platform default charset, so whoever checks
                            // this signature must encode the text the same way.
                            byte[] sigBytes = token.signSHA1(Token.ID_SIGN, source.getBytes());

                            JSUtils.call(
                                    "signatureResult",
                                    new Object[] { new String(Base64.encodeBase64(sigBytes)) });

                            token.logout();
                        } else {
                            JSUtils.call(
                                    "errorOccurred",
                                    new Object[] { Command.ERROR_PINCODE, new String("PINCODE錯誤") });
                        }
                    } catch (InputCancelException e) {
                        JSUtils.call(
                                "errorOccurred",
                                new Object[] { Command.ERROR_PINCODE_EMPTY, new String("未輸入密碼") });
                    }
                } else {
                    JSUtils.call(
                            "errorOccurred",
                            new Object[] { Command.ERROR_CARDREADER,
                                    new String("請接上讀卡機並插入晶片卡") });
                }
            } else {
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                        new String("請接上讀卡機並插入晶片卡") });
            }
        } catch (TokenException e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        }

    }

    /**
     * Checks a Base64 signature over source against the public key of the card's signing
     * certificate, after a PIN login, and reports true or false through verifyResult.
     */
    @Override
    public void verify(String source, String signature) {
        try {
            if (initialized) {
                Module module = Module.getInstance();
                Token token = getToken(module);

                if (token != null) {
                    try {
                        char[] pinCode = showInputPINCodeDialog();
                        if (token.login(new String(pinCode))) {
                            X509Certificate certificate = token.getCert(Token.ID_SIGN);
                            PublicKey publicKey = certificate.getPublicKey();

                            // The BC provider is registered by P12Command's constructor, which
                            // CAClient.init runs right after creating this command; without it
                            // this call throws NoSuchProviderException.
                            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM,
                                    PROVIDER_NAME);
                            signer.initVerify(publicKey);
                            signer.update(source.getBytes());

                            // A signature that does not match yields false here rather than an
                            // error callback; the source bytes use the platform default charset.
                            boolean successful = signer.verify(Base64.decodeBase64(signature
                                    .getBytes()));

                            JSUtils.call("verifyResult", new Object[] { new Boolean(successful) });

                            token.logout();
                        } else {
                            JSUtils.call(
                                    "errorOccurred",
                                    new Object[] { Command.ERROR_PINCODE, new String("PINCODE錯誤") });
                        }
                    } catch (InputCancelException e) {
                        JSUtils.call(
                                "errorOccurred",
                                new Object[] { Command.ERROR_PINCODE_EMPTY, new String("未輸入密碼") });
                    }
                } else {
                    JSUtils.call(
                            "errorOccurred",
                            new Object[] { Command.ERROR_CARDREADER,
                                    new String("請接上讀卡機並插入晶片卡") });
                }
            } else {
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                        new String("請接上讀卡機並插入晶片卡") });
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        } catch (CertificateException e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        } catch (NoSuchAlgorithmException e) {
            // These three exceptions are only logged; the page gets no callback.
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (TokenException e) {
            e.printStackTrace();
            JSUtils.call("errorOccurred", new Object[] { Command.ERROR_CARDREADER,
                    new String("請接上讀卡機並插入晶片卡") });
        }

    }

    /**
     * Returns the token for the first id the module lists, or null when the list is empty; later
     * tokens are ignored.
     */
    private Token getToken(Module module) {
        int[] tokIds = module.getTokens();

        if (tokIds.length > 0) {
            return module.getToken(tokIds[0]);
        }

        return null;
    }

}
