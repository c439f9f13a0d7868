/*
 * Applet entry point that registers itself in CommandContext, builds a smart-card command and a
 * PKCS#12 file command, and tells the page script it is ready. Its public methods pick a command
 * by index, defaulting to the card command. Each runs that command later on the Swing event
 * thread. Results reach the page through JSUtils callbacks rather than return values.
 */
package tw.com.jaltetix.ca;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import tw.com.jaltetix.ca.command.CardCommand;
import tw.com.jaltetix.ca.command.P12Command;

public class CAClient extends JApplet {

    private static final long serialVersionUID = 1L;

    private static final int CMD_CARD = 0;

    private static final int CMD_P12 = 1;

    /**
     * Slot CMD_CARD holds the card command and CMD_P12 the file command; any other index makes the
     * queued Runnable throw ArrayIndexOutOfBoundsException on the event thread, not in the caller.
     */
    private Command[] commands = new Command[2];

    public void init() {
        // 改變Applet的感覺為與作業系統相同
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // Must come before the commands are built and before the callback, since the dialogs and
        // JSUtils look the applet up here.
        CommandContext.getContext().setWindow(this);

        // 初始化command
        commands[CMD_CARD] = new CardCommand();

        commands[CMD_P12] = new P12Command();

        // 與後端javascript溝通，尋求下一步
        JSUtils.call("CAClientInitialized", new Object[] {});
    }

    public void destroy() {
        super.destroy();

        for (int i = 0; i < commands.length; i++) {
            commands[i] = null;
        }
        
        CommandContext.getContext().setWindow(null);
    }

    public void launchCommand() {
        launchCommand(CMD_CARD);
    }

    public void launchCommand(final int index) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                commands[index].execute();
            }
        });
    }

    public void signature(final String source) {
        signature(CMD_CARD, source);
    }

    public void signature(final int index, final String source) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                commands[index].signature(source);
            }
        });
    }

    public void verify(String source, String signature) {
        verify(CMD_CARD, source, signature);
    }

    public void verify(final int index, final String source, final String signature) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                commands[index].verify(source, signature);
            }
        });
    }
}
