package brivolin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The main window: takes the Google account, starts the sync and shows its log.
 */
public class frmMain extends JFrame
{
    /**
     * Constructor.
     * @param debugger Previously initialized Debugger class
     */
    public frmMain (Debugger debugger)
    {
        super("IPhoneCallsToCalendar");
        m_Debugger = debugger;
        m_Settings = new Settings(Utilities.getSaveLocation() + "settings.xml");

        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel("Username"));
        fields.add(m_Username);
        fields.add(new JLabel("Password"));
        fields.add(m_Password);
        fields.add(m_Sync);

        m_Sync.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Sync();
            }
        });

        m_Log.setEditable(false);
        m_Log.setLineWrap(true);
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(m_Log), BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(500, 400);
    }

    Settings m_Settings = null;
    private Debugger m_Debugger = null;
    private boolean m_TrialMode = true;
    JTextField m_Username = new JTextField();
    JPasswordField m_Password = new JPasswordField();
    JButton m_Sync = new JButton("Sync");
    JTextArea m_Log = new JTextArea();
    Thread m_SyncThread = null;

    /**
     * Starts the program.
     */
    public static void main (String[] args)
    {
        Debugger debugger = new Debugger(Utilities.getSaveLocation());
        new frmMain(debugger).setVisible(true);
    }

    /**
     * Adds a line to the log shown in the window.
     */
    public void AddLog (String line)
    {
        m_Log.append(line + "\n");
    }

    /**
     * Copies the new calls to Calendar in the background, then stores which calls were copied.
     */
    private void Sync ()
    {
        final CallBacker backer = new CallBacker(this, m_TrialMode, m_Debugger, m_Username.getText(), new String(m_Password.getPassword()));
        m_SyncThread = new Thread(new Runnable() {
            public void run() {
                backer.run();
                try
                {
                    m_Settings.Write();
                }
                catch (Exception ex)
                {
                    m_Debugger.Add("Failed to write settings: " + ex.getMessage());
                }
            }
        });
        m_SyncThread.start();
    }
}
