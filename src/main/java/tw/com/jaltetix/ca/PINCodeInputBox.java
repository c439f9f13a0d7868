/*
 * Modal dialog that asks for a PIN in a password field and records whether the user confirmed it.
 * show blocks until the dialog closes and then sets result; getPINCode and getResult are read
 * afterwards.
 */
package tw.com.jaltetix.ca;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class PINCodeInputBox {

    public static final int LOGIN_OPTION = 0;

    public static final int CANCEL_OPTION = 1;

    protected String title = "請輸入PIN CODE：";

    protected JPasswordField passwordField = new JPasswordField(20);

    protected Component parent;

    /**
     * Stays CANCEL_OPTION until show decides otherwise, so reading it before show reports a
     * cancel.
     */
    protected int result = CANCEL_OPTION;

    public PINCodeInputBox(Component parent) {
        this.parent = parent;
    }

    public void show() {
        Object[] message = new Object[2];
        message[0] = title;
        message[1] = passwordField;

        JButton loginButton = new JButton("登入") {
            @Override
            public void requestFocus() {
                passwordField.requestFocusInWindow();
            }
        };
        Object[] options = new Object[] { loginButton, "取消" };

        final JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options, options[0]);

        pane.setInitialValue(options[0]);
        pane.setComponentOrientation(parent.getComponentOrientation());

        final JDialog dialog = pane.createDialog(parent, title);
        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dialog.setVisible(false);
            }
        });
        pane.selectInitialValue();

        dialog.setVisible(true);
        dialog.dispose();

        // the login button only hides the dialog, so the pane keeps its uninitialized value
        Object selectedValue = pane.getValue();
        // Login counts only when the value is still uninitialized and the PIN is non-empty;
        // pressing 取消 sets the value to that string, closing the window sets null, and pressing 登入
        // with an empty PIN also yields CANCEL_OPTION.
        if (selectedValue == null || !selectedValue.equals(JOptionPane.UNINITIALIZED_VALUE)
                || passwordField.getPassword().length == 0)
            result = CANCEL_OPTION;
        else
            result = LOGIN_OPTION;
    }

    public char[] getPINCode() {
        return passwordField.getPassword();
    }

    public int getResult() {
        return this.result;
    }
}
