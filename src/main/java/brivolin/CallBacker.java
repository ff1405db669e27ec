/*
 * Copies new phone call records from SQLite databases in local device backup folders into Google
 * Calendar events, running as a background Runnable. run first logs in to the calendar service,
 * then walks each folder under the backup root. In each folder it loads contacts from a fixed-name
 * address database into m_Contacts, then reads each of three fixed-name call databases for rows
 * above the ROWID stored in the parent's settings. Each new call is matched to a contact by
 * normalized number and posted through AddCall, which records the call's ID back into those
 * settings. run must set m_Service before AddCall is used, and m_Contacts grows across folders.
 */
package brivolin;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarFeed;
import com.google.gdata.data.extensions.When;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The heart of the sync program.  Loads all contacts, compares to each call, finds anything new, and adds it to Calendar.  Runs in the background to perform all work.
 */
public class CallBacker implements Runnable
{
    /**
     * Constructor
     * @param parent frmMain running this class.
     * @param trialmode Results will be limited if true
     * @param debugger Previously initialized Debugger class
     * @param Username Google Calendar username
     * @param Password Google Calendar password
     */
    public CallBacker (frmMain parent, boolean trialmode, Debugger debugger, String Username, String Password)
    {
        m_Debugger = debugger;
        m_Username = Username;
        m_Password = Password;
        m_TrialMode = trialmode;
        
        m_Parent = parent;
    }

    private String m_Username = "";
    private String m_Password = "";
    private String m_RootPath = "";
    /**
     * Base address for the calendar service, overridable with the calendar.url system property;
     * run takes its protocol and authority for the client, and both the feed URL and the insert
     * URL are built by appending paths to it.
     */
    private String m_CalendarUrl = System.getProperty("calendar.url", "https://www.google.com");
    private Debugger m_Debugger = null;
    /**
     * When true, run adds at most three calls from each call database.
     */
    private boolean m_TrialMode = true;
    private frmMain m_Parent = null;
    /**
     * Created and logged in by run; AddCall uses it, so AddCall only works after that login step
     * has succeeded.
     */
    private CalendarService m_Service = null;
    private CalendarEntry m_Calendar = null;
    /**
     * Never cleared: each folder's contacts are appended to those of earlier folders, and calling
     * run again on the same instance appends the same contacts a second time.
     */
    private ArrayList<Contact> m_Contacts = new ArrayList<Contact>();
    
    /**
     * Loads everything and performs the work.
     */
    public void run()
    {
        try
        {
            m_Debugger.Add("Entered run");
            
            // Candidate call database names looked for in every backup folder; each one that
            // exists is read on its own, with its last-call record keyed by its full path.
            ArrayList<String> filenames = new ArrayList<String>();
            filenames.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");
            filenames.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca.mddata");
            filenames.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca.mdbackup");
            
            CalendarFeed resultFeed = null;
            
            try
            {
                // connect to calendar and fetch the user's own calendars
                URL calendarUrl = new URL(m_CalendarUrl);
                m_Service = new CalendarService("BrivoLin", calendarUrl.getProtocol(), calendarUrl.getAuthority());
                // Credentials are checked here, so a wrong username or password fails inside this
                // block and is turned into the generic message below.
                m_Service.setUserCredentials(m_Username, m_Password);
                
                m_Debugger.Add("Iterating existing calendars");
                URL feedUrl = new URL(m_CalendarUrl + "/calendar/feeds/default/owncalendars/full");
                resultFeed = m_Service.getFeed(feedUrl, CalendarFeed.class);
            }
            catch (Exception ex)
            {
                m_Debugger.Add("Failed to establish calendar connection: " + ex.getMessage());
                m_Parent.AddLog("Failed to connect to calendar, are you sure your username and password are correct?");
                // Rethrowing ends run through the outer catch before any backup folder is scanned.
                throw new Exception("Failed to connect to calendar, are you sure your username and password are correct?");
            }
            
            try
            {
                m_Debugger.Add("Loading contacts");
                // Windows-style separator by default; on an Unknown system getRootPath throws
                // before any path is built.
                char folderBreak = '\\';
                if (Utilities.getOs() == OperatingSystem.Mac)
                {
                    folderBreak = '/';
                }

                m_RootPath = Utilities.getRootPath(m_Debugger);    

                m_Debugger.Add("Iterating directories under " + m_RootPath);

                List<String> dirs = Utilities.getDirectories(m_Debugger, m_RootPath);
                // An empty list also covers a missing root, because getDirectories turns a null
                // listing into no entries.
                if (dirs.size() > 0)
                {
                    m_Debugger.Add("Found " + dirs.size() + " directories");

                    for (int a = 0; a < dirs.size(); a++)
                    {
                        String folder = dirs.get(a);
                        String db = "";
                        m_Debugger.Add("Entered folder " + folder);

                        // Contacts are loaded before this folder's call databases are read so
                        // getContact can match them; a folder without this file still matches its
                        // calls against contacts loaded from earlier folders.
                        String abook = folder + folderBreak + "31bb7ba8914766d4ba40d6dfb6113c8b614be442";
                        m_Debugger.Add("Checking for AB dbs at " + abook);
                        File test = new File(abook);
                        if (test.exists())
                        {
                            m_Debugger.Add("File exists");
                            LoadContacts(abook);
                        }
                        else
                        {
                            m_Debugger.Add("File does not exist.");
                        }

                        for (int b = 0; b < filenames.size(); b++)
                        {
                            if (Utilities.getOs() == OperatingSystem.Mac)
                            {
                                folderBreak = '/';
                            }

                            db = folder + folderBreak + filenames.get(b);
                            m_Debugger.Add("Checking for call dbs at " + db);
                            test = new File(db);

                            if (test.exists())
                            {
                                m_Debugger.Add("File exists");
                                // getLastCall returns 0 for a path with no record, so the first
                                // pass over a database reads every row with a ROWID above 0.
                                ArrayList<Call> calls = ReadCalls(db, m_Parent.m_Settings.getLastCall(db));
                                if (calls.size() > 0)
                                {
                                    m_Debugger.Add("Found " + calls.size() + " new calls");
                                    m_Parent.AddLog("Found " + calls.size() + " new calls");
                                    // Example: with 5 new calls, calls 1 to 3 are added and the
                                    // stored last ID becomes the third call's ID, so calls 4 and 5
                                    // are read again on the next run; the loops then carry on with
                                    // the remaining databases and folders.
                                    if (m_TrialMode)
                                    {
                                        // only add the first three calls of any database
                                        for (int c = 0; c < 3 && c < calls.size(); c++)
                                        {
                                            m_Parent.AddLog("Adding call " + (c+1));
                                            // An exception from AddCall leaves both loops and
                                            // reaches the outer catch, so the remaining calls and
                                            // databases are skipped in this run, here and in the
                                            // full-mode loop below.
                                            AddCall(calls.get(c), db);
                                        }
                                        m_Parent.AddLog("Stopping backup, this is a trial.");
                                    }
                                    else
                                    {
                                        // this is the real deal, add them all
                                        for (int c = 0; c < calls.size(); c++)
                                        {
                                            m_Parent.AddLog("Adding call " + (c+1));
                                            AddCall(calls.get(c), db);
                                        }
                                    }
                                }
                                else
                                {
                                    m_Debugger.Add("No calls found in database");
                                }
                            }
                            else
                            {
                                m_Debugger.Add("File does not exist.");
                            }
                        }
                    }
                }
                else
                {
                    m_Debugger.Add("No directories were found.");
                    m_Parent.AddLog("No IPhone backups were found.");
                    throw new Exception("No IPhone backups are present.  Please contact support.");
                }
            }
            catch(Exception ex)
            {
                // Rethrown so the outer catch handles every failure the same way, with one debug
                // line and one user log line.
                throw ex;
            }
            
            m_Parent.AddLog("All done!");
            m_Debugger.Add("Leaving run");
        }
        catch (Exception ex)
        {
            // Every failure ends here, so the exception never leaves run and the thread ends
            // normally.
            m_Debugger.Add("Error in run: " + ex.getMessage());
            m_Parent.AddLog("There was an error: " + ex.getMessage());
        }
    }
    
    /**
     * Adds a call to Calendar and records it as the last call of the given database.
     */
    private void AddCall (Call call, String db) throws Exception
    {
        // Logs the call, builds an event titled by call type with duration, number and contact
        // name in its body, posts it, then stores the call's ID as the database's last call.
        m_Debugger.Add("Entered addcall with parameters");
        m_Debugger.Add("contact = " + call.getContact().getFirstName() + " " + call.getContact().getLastName() + " (" + call.getContact().getNumber() + ")");
        m_Debugger.Add("id = " + call.getID());
        m_Debugger.Add("starttime = " + call.getStartTime().toString());
        m_Debugger.Add("endtime = " + call.getEndTime().toString());

        // Events go to the private feed of the login username.
        URL postUrl = new URL(m_CalendarUrl + "/calendar/feeds/" + m_Username + "/private/full");
        CalendarEventEntry myEntry = new CalendarEventEntry();

        // The flag test comes first, so a call with flag 5 is titled Outgoing Call even with
        // duration 0; otherwise duration 0 means Missed Call and anything else Incoming Call.
        if (call.getFlag() == 5)
        {
            myEntry.setTitle(new PlainTextConstruct("Outgoing Call"));
        }
        else if (call.getDuration() == 0)
        {
            myEntry.setTitle(new PlainTextConstruct("Missed Call"));
        }
        else
        {
            myEntry.setTitle(new PlainTextConstruct("Incoming Call"));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Duration: "); sb.append(call.getDuration()); sb.append(" seconds"); sb.append("\r\n\r\n");
        sb.append("Phone Number: "); sb.append(call.getContact().getNumber()); sb.append("\r\n\r\n");
        sb.append("Contact: "); sb.append(call.getContact().getFirstName()); sb.append(" "); sb.append(call.getContact().getLastName());

        myEntry.setContent(new PlainTextConstruct(sb.toString()));
        // Start and end are the Date values set by ReadCalls, so a missed call spans one second.
        DateTime startTime = new DateTime(call.getStartTime());
        DateTime endTime = new DateTime(call.getEndTime());
        When eventTimes = new When();
        eventTimes.setStartTime(startTime);
        eventTimes.setEndTime(endTime);
        myEntry.addTime(eventTimes);

        m_Service.insert(postUrl, myEntry);
        // Recorded only after insert returns, so a failed insert leaves the previous ID in place
        // and the call is read again next time; the change lives in the parent's settings in
        // memory, and CallBacker never calls Write itself.
        m_Parent.m_Settings.setLastCall(db, call.getID());
    }

    /**
     * Opens each entry of the directory as an SQLite database and prints its name followed by its
     * table names to standard output.
     */
    private void ReadAllSql(String directory)
    {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.endsWith(".mddata");
            }
        };
        
        File dir = new File(directory);
        
        String[] files = dir.list();
        
        for (int a = 0; a < files.length; a++)
        {
            Connection conn = null;
            try
            {
                Class.forName("org.sqlite.JDBC");
                conn = DriverManager.getConnection("jdbc:sqlite:" + directory + "\\" + files[a]);
                Statement stat = conn.createStatement();
                ResultSet rs = stat.executeQuery("select * from sqlite_master WHERE type='table'");
                System.out.println(files[a]);

                while (rs.next())
                {
                    System.out.println(rs.getString("name"));
                }
                System.out.println();
            }
            catch (Exception ex)
            {
                // A file that cannot be opened or queried is skipped; finally still closes any
                // connection that was opened.
                continue;
            }
            finally
            {
                close(conn);
            }
        }
        
        System.out.print("done");
    }

    /**
     * Reads a sql database and returns all call objects found in that database.
     */
    private ArrayList<Call> ReadCalls (String path, int lastcall)
    {
        // Returns the calls with ROWID above lastcall from the call table at path, each with start
        // and end times, a matched or placeholder contact, and its flags.
        m_Debugger.Add("Entered readcalls(" + path + ")");
        ArrayList<Call> toReturn = new ArrayList<Call>();
        Connection conn = null;

        try
        {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            Statement stat = conn.createStatement();
            StringBuilder b = new StringBuilder();
            // lastcall is an int, so the query text holds only digits there; for example, 42 gives
            // select * from call where ROWID > 42;.
            b.append("select * from call where ROWID > "); b.append(lastcall); b.append(";");
            ResultSet rs = stat.executeQuery(b.toString());

            while (rs.next())
            {
                Call call = new Call();
                call.setID(rs.getInt("ROWID"));
                call.setDuration(rs.getInt("duration"));
                // The date column holds seconds, multiplied by 1000 for Date's milliseconds: date
                // 1000 gives 1,000,000 ms.
                call.setStartTime(new Date(rs.getLong("date") * 1000));
                // Example with date 1000: duration 0 gives an end of 1,001,000 ms, while duration
                // 60 gives (1000 + 60) * 1000 = 1,060,000 ms.
                if (call.getDuration() == 0)
                {
                    // if the user didnt answer, the date will be the end time, not the start, so just add a bit of a duration
                    call.setEndTime(new Date((rs.getLong("date")+1) * 1000));
                }
                else
                {
                    // the date is the start time, so add the duration to determine the end time
                    call.setEndTime(new Date((rs.getLong("date") + call.getDuration()) * 1000));
                }
                
                // When no contact matches, the call gets an Unknown/Unknown contact carrying the
                // raw, unnormalized address.
                Contact match = getContact(rs.getString("address"));
                if (match == null)
                {
                    call.setContact(new Contact("Unknown", "Unknown", rs.getString("address")));
                }
                else
                {
                    call.setContact(match);
                }

                call.setFlag(rs.getInt("flags"));

                toReturn.add(call);
            }
        }
        catch (Exception ex)
        {
            // The calls read before a failure are still returned; if opening or querying fails,
            // the list is empty.
            m_Debugger.Add("Failed to read sql database: " + ex.getMessage());
        }
        finally
        {
            close(conn);
        }

        return toReturn;
    }
    
    /**
     * Loads all contacts from sql database into m_Contacts.
     */
    private void LoadContacts (String path)
    {
        // Appends one Contact per row of the join of ABMultiValue and ABPerson on record_id, with
        // the number normalized so that getContact's normalized comparison can match it.
        m_Debugger.Add("Entered LoadContacts(" + path + ")");
        Connection conn = null;
        try
        {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            Statement stat = conn.createStatement();
            ResultSet rs = stat.executeQuery("SELECT ABMultiValue.value, ABPerson.First, ABPerson.Last FROM ABMultiValue, ABPerson WHERE ABMultiValue.record_id = ABPerson.ROWID AND property = 3");

            while (rs.next())
            {
                m_Contacts.add(new Contact(rs.getString("First"), rs.getString("Last"), Utilities.normalizeNumber(rs.getString("value"))));
            }
        }
        catch (Exception ex)
        {
            // Contacts read before a failure stay in m_Contacts.
            m_Debugger.Add("Failed to read contacts sql database: " + ex.getMessage());
        }
        finally
        {
            close(conn);
        }
    }
    
    /**
     * Closes a sql database, if it was opened.
     */
    private void close (Connection conn)
    {
        // Close errors are only logged, so callers can use this in finally blocks without a new
        // exception masking the outcome.
        try
        {
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Failed to close sql database: " + ex.getMessage());
        }
    }
    
    /**
     * Returns a Contact object with the exact number specified, or null.
     */
    private Contact getContact (String number)
    {
        // The lookup number is normalized the same way as stored ones, so (12) 34-56 becomes
        // 123456; the scan returns the first equal number in load order.
        String theNumber = Utilities.normalizeNumber(number);
        
        for (int a = 0; a < m_Contacts.size(); a++)
        {
            if (m_Contacts.get(a).getNumber().equals(theNumber))
            {
                return m_Contacts.get(a);
            }
        }
        
        return null;
    }
}
