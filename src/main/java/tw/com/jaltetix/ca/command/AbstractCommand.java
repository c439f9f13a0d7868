/*
 * Shared helpers for both commands: the login message format, the algorithm and provider names,
 * and a PIN prompt that turns a cancel into an exception.
 */
package tw.com.jaltetix.ca.command;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import tw.com.jaltetix.ca.Command;
import tw.com.jaltetix.ca.CommandContext;
import tw.com.jaltetix.ca.PINCodeInputBox;

public abstract class AbstractCommand implements Command {

    protected static final String PROVIDER_NAME = "BC";

    protected static final String SIGNATURE_ALGORITHM = "SHA1WithRSAEncryption";

    /**
     * Builds the uppercase hex serial, '@', the current UTC time as yyyyMMddHHmmssSSS, and 'Z';
     * serial 255 gives "FF@", then 17 digits, then "Z".
     */
    protected String generateMessage(X509Certificate certificate) {
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        StringBuffer message = new StringBuffer();

        message.append(certificate.getSerialNumber().toString(16).toUpperCase()).append("@");
        message.append(df.format(Calendar.getInstance().getTime())).append("Z");

        return message.toString();
    }

    protected char[] showInputPINCodeDialog() throws InputCancelException {
        PINCodeInputBox inputBox = new PINCodeInputBox(CommandContext.getContext().getWindow());
        inputBox.show();

        // Cancel, window close and an empty PIN all arrive here as CANCEL_OPTION.
        if (inputBox.getResult() == PINCodeInputBox.CANCEL_OPTION) {
            throw new InputCancelException();
        }

        return inputBox.getPINCode();
    }
}
