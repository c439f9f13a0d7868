/*
 * Signs and verifies with a key pair read from a PKCS#12 file that the user picks. Each operation
 * opens a chooser limited to .p12 files and asks for a PIN. It loads the file with that PIN as the
 * store password, takes the first alias, and uses the same PIN to recover the private key where
 * one is needed. Results and some errors go to the page through JSUtils. A cancelled chooser or
 * PIN prompt ends the operation with no callback.
 */
package tw.com.jaltetix.ca.command;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tw.com.jaltetix.ca.Command;
import tw.com.jaltetix.ca.CommandContext;
import tw.com.jaltetix.ca.JSUtils;

public class P12Command extends AbstractCommand {

    public P12Command() {
        // Registers the BC provider once per JVM; the check keeps repeated construction from
        // adding it again. CardCommand.verify also relies on this registration.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Override
    public void execute() {

        JFileChooser chooser = new JFileChooser();
        // The description is shown in the chooser, and the extension test ignores case.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("P12(*.p12)", "p12");

        chooser.addChoosableFileFilter(filter);
        // Removes the all-files choice, so .p12 is the only filter offered.
        chooser.setAcceptAllFileFilterUsed(false);

        int returnVal = chooser.showOpenDialog(CommandContext.getContext().getWindow());
        // Cancel or a chooser error returns without any callback.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                // The PIN is asked for after the file is chosen; a cancel lands in the empty
                // InputCancelException handler.
                char[] pinCode = showInputPINCodeDialog();
                FileInputStream in = new FileInputStream(file);
                // Asks BC by name for the PKCS12 store; NoSuchProviderException and
                // NoSuchAlgorithmException from here are swallowed, with no log and no callback.
                KeyStore store = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
                try {
                    // With a wrong PIN or a damaged file, load throws IOException, handled by the
                    // last-but-one catch; finally closes the stream either way.
                    store.load(in, pinCode);
                } finally {
                    in.close();
                }
                // Only the first alias is used, so a file with several entries signs with
                // whichever one the store enumerates first.
                String alias = store.aliases().nextElement();

                X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
                // The PIN doubles as the key password; a mismatch raises
                // UnrecoverableKeyException, which is only logged.
                PrivateKey privateKey = (PrivateKey) store.getKey(alias, pinCode);
                // Builds the serial@timestamp text from this file's certificate, as the card flow
                // does from the card's certificate.
                String message = generateMessage(certificate);

                Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM,
                        PROVIDER_NAME);

                signature.initSign(privateKey, new SecureRandom());
                // Signs the message plus a trailing NUL in the default charset, the same byte
                // layout CardCommand uses, so the page can handle both results alike.
                signature.update((message + '\0').getBytes());
                byte[] sigBytes = signature.sign();

                // Matches the updateSignature arguments of CardCommand.execute: the plain message,
                // then the Base64 signature.
                JSUtils.call(
                        "updateSignature",
                        new Object[] { message, new String(Base64.encodeBase64(sigBytes)) });

            } catch (UnrecoverableKeyException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                // GENERAL ERROR
                e.printStackTrace();
                // An InvalidKeyException from initSign is reported with the same
                // wrong-PIN-or-corrupt-file message as an IOException.
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_PINCODE,
                        new String("PINCODE錯誤或p12檔毀損") });
            } catch (HeadlessException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                // FILE NOT FOUND
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_FILE_DISAPPEAR,
                        new String("檔案不存在") });
            } catch (KeyStoreException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                // GENERAL ERROR
            } catch (NoSuchAlgorithmException e) {
                // GENERAL ERROR
            } catch (CertificateException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (SignatureException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (IOException e) {
                // INCORRECT PIN CODE
                // or p12 file corrupted
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_PINCODE,
                        new String("PINCODE錯誤或p12檔毀損") });
            } catch (InputCancelException e) {
            }
        }
    }

    /**
     * Signs the raw source string with the file's private key and returns only the Base64
     * signature through signatureResult; the certificate is not read.
     */
    @Override
    public void signature(String source) {
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("P12(*.p12)", "p12");

        chooser.addChoosableFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        // Each call opens a new chooser, so the file and PIN are asked for again for every
        // signature.
        int returnVal = chooser.showOpenDialog(CommandContext.getContext().getWindow());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                char[] pinCode = showInputPINCodeDialog();
                FileInputStream in = new FileInputStream(file);
                KeyStore store = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
                try {
                    // A wrong PIN or a damaged file surfaces as IOException and becomes an
                    // ERROR_PINCODE callback.
                    store.load(in, pinCode);
                } finally {
                    in.close();
                }
                String alias = store.aliases().nextElement();

                PrivateKey privateKey = (PrivateKey) store.getKey(alias, pinCode);
                Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM,
                        PROVIDER_NAME);
                signer.initSign(privateKey, new SecureRandom());
                // No NUL suffix here: the bytes are exactly source in the platform default
                // charset.
                signer.update(source.getBytes());
                byte[] sigBytes = signer.sign();

                JSUtils.call(
                        "signatureResult",
                        new Object[] { new String(Base64.encodeBase64(sigBytes)) });

            } catch (UnrecoverableKeyException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                // GENERAL ERROR
                e.printStackTrace();
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_PINCODE,
                        new String("PINCODE錯誤或p12檔毀損") });
            } catch (HeadlessException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                // FILE NOT FOUND
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_FILE_DISAPPEAR,
                        new String("檔案不存在") });
            } catch (KeyStoreException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                // GENERAL ERROR
            } catch (NoSuchAlgorithmException e) {
                // GENERAL ERROR
            } catch (CertificateException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (SignatureException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (IOException e) {
                // INCORRECT PIN CODE
                // or p12 file corrupted
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_PINCODE,
                        new String("PINCODE錯誤或p12檔毀損") });
            } catch (InputCancelException e) {
            }
        }
    }

    /**
     * Verifies a Base64 signature over source with the public key of the file's certificate; no
     * private key is recovered, but the PIN is still needed to open the store.
     */
    @Override
    public void verify(String source, String signature) {
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("P12(*.p12)", "p12");

        chooser.addChoosableFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        int returnVal = chooser.showOpenDialog(CommandContext.getContext().getWindow());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                char[] pinCode = showInputPINCodeDialog();
                FileInputStream in = new FileInputStream(file);
                KeyStore store = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
                try {
                    // A wrong PIN fails here even though only the certificate is used afterward.
                    store.load(in, pinCode);
                } finally {
                    in.close();
                }
                String alias = store.aliases().nextElement();

                X509Certificate certificate = (X509Certificate) store.getCertificate(alias);

                Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM,
                        PROVIDER_NAME);
                // Uses the certificate from the first alias, so the signature must come from that
                // entry's key.
                signer.initVerify(certificate.getPublicKey());
                signer.update(source.getBytes());

                // A non-matching signature gives false, which is sent through verifyResult as a
                // boxed Boolean.
                boolean successful = signer.verify(Base64.decodeBase64(signature.getBytes()));
                JSUtils.call("verifyResult", new Object[] { successful });

            } catch (InvalidKeyException e) {
                // GENERAL ERROR
                e.printStackTrace();
                // Here an InvalidKeyException comes from initVerify with the certificate's key,
                // yet the page still gets the wrong-PIN-or-corrupt-file message.
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_PINCODE,
                        new String("PINCODE錯誤或p12檔毀損") });
            } catch (HeadlessException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                // FILE NOT FOUND
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_FILE_DISAPPEAR,
                        new String("檔案不存在") });
            } catch (KeyStoreException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                // GENERAL ERROR
            } catch (NoSuchAlgorithmException e) {
                // GENERAL ERROR
            } catch (CertificateException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (SignatureException e) {
                // GENERAL ERROR
                e.printStackTrace();
            } catch (IOException e) {
                // INCORRECT PIN CODE
                // or p12 file corrupted
                JSUtils.call("errorOccurred", new Object[] { Command.ERROR_PINCODE,
                        new String("PINCODE錯誤或p12檔毀損") });
            } catch (InputCancelException e) {
            }
        }
    }
}
