package brivolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Comparator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * Runs the program as a Mac user against the servers' stand-in, with a made-up backup of the phone.
 */
public class ProgramTest
{
    private static final String USER = "me@example.com";
    private static final String PASSWORD = "secret";
    private static final String ADDRESSBOOK = "31bb7ba8914766d4ba40d6dfb6113c8b614be442";
    private static final String CALLS = "2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca";

    private HttpServer m_Server = null;
    private String m_Home = "";
    private String m_Backup = "";

    @Before
    public void setUp () throws Exception
    {
        new File("settings.xml").delete();
        m_Home = "/Users/tester" + System.nanoTime();
        m_Backup = m_Home + "/Library/Application Support/MobileSync/Backup/abc123/";
        new File(m_Backup).mkdirs();
        execute(ADDRESSBOOK, "create table ABPerson (ROWID integer primary key, First text, Last text)");
        execute(ADDRESSBOOK, "create table ABMultiValue (record_id integer, property integer, value text)");
        execute(ADDRESSBOOK, "insert into ABPerson values (?, ?, ?)", 1, "Ada", "Lovelace");
        execute(ADDRESSBOOK, "insert into ABMultiValue values (?, ?, ?)", 1, 3, "+1 (555) 123-4567");
        execute(CALLS, "create table call (ROWID integer primary key, address text, date integer, duration integer, flags integer)");
        // set after the first database is made: the SQLite driver picks its native library by os.name once
        System.setProperty("os.name", "Linux, standing in for a Mac");
        System.setProperty("user.name", m_Home.substring("/Users/".length()));
        serve(frmMain.VERSION, frmMain.VERSION);
    }

    @After
    public void tearDown () throws Exception
    {
        m_Server.stop(0);
        for (Frame frame : Frame.getFrames())
        {
            frame.dispose();
        }
        Files.walk(Paths.get(m_Home)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    @Test
    public void trialSyncCopiesThreeCallsAndRemembersThemAfterRestart () throws Exception
    {
        addCalls(1, 5);
        frmMain form = start();
        assertTrue(form.m_Log.getText().contains("Trial mode"));
        sync(form, PASSWORD);
        String events = events();
        assertEquals(3, count(events, "<entry"));
        assertTrue(events.contains("Outgoing Call") && events.contains("Missed Call") && events.contains("Incoming Call"));
        assertTrue(events.contains("Duration: 60 seconds\r\n\r\nPhone Number: 15551234567\r\n\r\nContact: Ada Lovelace"));
        assertTrue(events.contains("Phone Number: 5559990000\r\n\r\nContact: Unknown Unknown"));
        assertTrue(events.contains("startTime='2023-11-14T22:13:20.000' endTime='2023-11-14T22:14:20.000'"));
        assertTrue(events.contains("startTime='2023-11-14T23:13:20.000' endTime='2023-11-14T23:13:21.000'"));
        form.dispose();

        sync(start(), PASSWORD);
        assertEquals(5, count(events(), "<entry"));
    }

    @Test
    public void fullSyncCopiesEveryCallThenOnlyTheNewOnes () throws Exception
    {
        addCalls(1, 5);
        frmMain form = start();
        new CallBacker(form, false, new Debugger(""), USER, PASSWORD).run();
        assertEquals(5, count(events(), "<entry"));
        assertEquals(5, form.m_Settings.getLastCall(m_Backup + CALLS));

        addCalls(6, 2);
        new CallBacker(form, false, new Debugger(""), USER, PASSWORD).run();
        assertEquals(7, count(events(), "<entry"));
    }

    @Test
    public void wrongPasswordAddsNothing () throws Exception
    {
        addCalls(1, 2);
        frmMain form = start();
        sync(form, "wrong");
        assertTrue(form.m_Log.getText().contains("are you sure your username and password are correct?"));
        assertEquals(0, count(events(), "<entry"));
    }

    @Test
    public void missingBackupFolderIsReported () throws Exception
    {
        System.setProperty("user.name", "nobody" + System.nanoTime());
        frmMain form = start();
        sync(form, PASSWORD);
        assertTrue(form.m_Log.getText().contains("No IPhone backups were found."));
    }

    @Test
    public void updateCheckAtStart () throws Exception
    {
        // no update due: start() fails when the program waits on a message
        serve("999", "999");
        Thread main = launch();
        assertTrue(message().contains("no longer supported"));
        main.join(30000);
        assertNull(window());

        serve("999", "0");
        main = launch();
        assertTrue(message().contains("An update"));
        main.join(30000);
        assertNotNull(window());
    }

    @Test
    public void refusedActivationTellsTheUserAndStoresNothing () throws Exception
    {
        frmMain form = start();
        form.m_License.setText("ABCD-1234");
        SwingUtilities.invokeLater(() -> form.m_Activate.doClick());
        assertTrue(message().contains("Activation failed"));
        assertEquals("", form.m_Settings.getLicense());
        assertEquals("", new Settings("settings.xml").getLicense());
    }

    @Test
    public void resetCopiesTheCallsAgainFromTheFirst () throws Exception
    {
        addCalls(1, 2);
        frmMain form = start();
        sync(form, PASSWORD);
        form.m_Reset.doClick();
        assertEquals(0, new Settings("settings.xml").getLastCall(m_Backup + CALLS));
        sync(form, PASSWORD);
        assertEquals(4, count(events(), "<entry"));
        assertEquals(2, count(events(), "Outgoing Call"));
    }

    /**
     * Starts the stand-in with the given versions and points the program at it.
     */
    private void serve (String newest, String oldest) throws Exception
    {
        if (m_Server != null)
        {
            m_Server.stop(0);
        }
        m_Server = StandInServer.start(new String[] { "0", newest, oldest, USER, PASSWORD });
        String url = "http://127.0.0.1:" + m_Server.getAddress().getPort();
        System.setProperty("api.url", url + "/api/");
        System.setProperty("calendar.url", url);
    }

    /**
     * Starts the program as its user does and returns its window.
     */
    private frmMain start () throws Exception
    {
        Thread main = launch();
        main.join(30000);
        assertFalse("the program did not finish starting", main.isAlive());
        return window();
    }

    private Thread launch ()
    {
        Thread main = new Thread(() -> frmMain.main(new String[0]));
        main.start();
        return main;
    }

    private frmMain window ()
    {
        for (Frame frame : Frame.getFrames())
        {
            if (frame instanceof frmMain && frame.isDisplayable())
            {
                return (frmMain) frame;
            }
        }
        return null;
    }

    /**
     * Waits for the program's message box, closes it and returns its message.
     */
    private String message () throws Exception
    {
        for (int a = 0; a < 300; a++)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing())
                {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(window::dispose);
                    return pane.getMessage().toString();
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    private void sync (frmMain form, String password) throws Exception
    {
        form.m_Username.setText(USER);
        form.m_Password.setText(password);
        form.m_Sync.doClick();
        // pressed again while the sync runs, which must not copy the calls twice
        form.m_Sync.doClick(0);
        form.m_SyncThread.join(60000);
        assertFalse("the sync did not end", form.m_SyncThread.isAlive());
    }

    /**
     * Adds calls with the given ROWIDs, an hour apart, cycling through outgoing, missed and incoming.
     */
    private void addCalls (int first, int count) throws Exception
    {
        String[] addresses = { "15551234567", "5559990000", "1-555-123-4567" };
        for (int id = first; id < first + count; id++)
        {
            int kind = (id - 1) % 3;
            execute(CALLS, "insert into call values (?, ?, ?, ?, ?)", id, addresses[kind], 1700000000L + (id - 1) * 3600, kind == 1 ? 0 : 60 - kind * 15, kind == 0 ? 5 : 4);
        }
    }

    private void execute (String database, String sql, Object... values) throws Exception
    {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + m_Backup + database); PreparedStatement stat = conn.prepareStatement(sql))
        {
            for (int a = 0; a < values.length; a++)
            {
                stat.setObject(a + 1, values[a]);
            }
            stat.execute();
        }
    }

    /**
     * The stand-in's event feed, as a user reads it.
     */
    private String events () throws Exception
    {
        return new String(new URL(System.getProperty("calendar.url") + "/calendar/feeds/" + USER + "/private/full").openStream().readAllBytes(), "UTF-8");
    }

    private static int count (String text, String part)
    {
        return text.split(part, -1).length - 1;
    }
}
