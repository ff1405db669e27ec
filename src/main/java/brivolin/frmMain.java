package brivolin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The main window: takes the Google account and the license key, starts the sync and shows its log.
 */
public class frmMain extends JFrame
{
    static final String PROGRAM = "IPhoneCallsToCalendar";
    static final String VERSION = ResourceBundle.getBundle("version").getString("version");

    /**
     * Constructor.  Checks the license; without a valid one the program runs as a trial.
     * @param debugger Previously initialized Debugger class
     * @param api Api connected to the vendor's server
     */
    public frmMain (Debugger debugger, Api api)
    {
        super(PROGRAM);
        m_Debugger = debugger;
        m_Api = api;
        m_Settings = new Settings(Utilities.getSaveLocation() + "settings.xml");

        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel("Username"));
        fields.add(m_Username);
        fields.add(new JLabel("Password"));
        fields.add(m_Password);
        fields.add(new JLabel("License key"));
        fields.add(m_License);
        fields.add(m_Sync);
        fields.add(m_Activate);
        fields.add(m_Reset);

        m_Sync.addActionListener(e -> Sync());
        m_Activate.addActionListener(e -> Activate());
        m_Reset.addActionListener(e -> Reset());

        m_Log.setEditable(false);
        m_Log.setLineWrap(true);
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(m_Log), BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(500, 400);

        try
        {
            m_TrialMode = !m_Api.LicenseValid(m_Settings.getLicense(), PROGRAM, VERSION);
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Failed to check the license: " + ex.getMessage());
        }
        if (m_TrialMode)
        {
            AddLog("Trial mode: only three calls of each database are copied per sync.  Activate a license key to copy them all.");
        }
    }

    Settings m_Settings = null;
    private Debugger m_Debugger = null;
    private Api m_Api = null;
    private boolean m_TrialMode = true;
    JTextField m_Username = new JTextField();
    JPasswordField m_Password = new JPasswordField();
    JTextField m_License = new JTextField();
    JButton m_Sync = new JButton("Sync");
    JButton m_Activate = new JButton("Activate");
    JButton m_Reset = new JButton("Reset");
    JTextArea m_Log = new JTextArea();
    Thread m_SyncThread = null;

    /**
     * Starts the program, unless the vendor's server says this version must be updated.
     */
    public static void main (String[] args)
    {
        Debugger debugger = new Debugger(Utilities.getSaveLocation());
        Api api = new Api(debugger);
        try
        {
            if (api.UpdateRequired(PROGRAM, VERSION))
            {
                Utilities.MsgBox("This version of " + PROGRAM + " is no longer supported.  Please update it to continue.");
                return;
            }
            if (api.UpdateOptional(PROGRAM, VERSION))
            {
                Utilities.MsgBox("An update of " + PROGRAM + " is available.");
            }
        }
        catch (Exception ex)
        {
            debugger.Add("Failed to check for updates: " + ex.getMessage());
        }
        new frmMain(debugger, api).setVisible(true);
    }

    /**
     * Adds a line to the log shown in the window.
     */
    public void AddLog (String line)
    {
        m_Log.append(line + "\n");
    }

    /**
     * Copies the new calls to Calendar in the background, then stores which calls were copied.  Does nothing while a sync runs.
     */
    private void Sync ()
    {
        if (m_SyncThread != null && m_SyncThread.isAlive())
        {
            return;
        }
        final CallBacker backer = new CallBacker(this, m_TrialMode, m_Debugger, m_Username.getText(), new String(m_Password.getPassword()));
        m_SyncThread = new Thread(() -> {
            backer.run();
            WriteSettings();
        });
        m_SyncThread.start();
    }

    /**
     * Activates the license key with the vendor's server and stores it if accepted.
     */
    private void Activate ()
    {
        String key = m_License.getText();
        if (m_Api.ActivateLicense(key, PROGRAM, VERSION, Utilities.getComputerName()))
        {
            m_Settings.setLicense(key);
            WriteSettings();
            m_TrialMode = false;
            Utilities.MsgBox("Your license has been activated.  Thank you!");
        }
        else
        {
            Utilities.MsgBox("Activation failed.  Please check your license key and try again.");
        }
    }

    /**
     * Forgets which calls were copied, so that the next sync copies them all again.
     */
    private void Reset ()
    {
        m_Settings.resetLastCalls();
        WriteSettings();
        AddLog("Reset: the next sync copies every call again.");
    }

    private void WriteSettings ()
    {
        try
        {
            m_Settings.Write();
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Failed to write settings: " + ex.getMessage());
        }
    }
}
