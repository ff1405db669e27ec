package brivolin;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Functionality that may be utilized by multiple programs.
 */
public class Utilities 
{
    /**
     * Finds the current operating system.  If something other than Windows or Mac, it is considered unknown.
     */
    public static OperatingSystem getOs ()
    {
        String raw = System.getProperty("os.name").toUpperCase();
        
        if (raw.contains("WINDOWS"))
        {
            return OperatingSystem.Windows;
        }
        else if (raw.contains("MAC"))
        {
            return OperatingSystem.Mac;
        }
        else
        {
            return OperatingSystem.Unknown;
        }
    }
    
    /**
     * Gets the name of the local machine.
     * @return Name of the local computer.
     */
    public static String getComputerName ()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ex)
        {
            return "";
        }
    }
    
    /**
     * Get the location of application data.  On Windows, this is in the AppData folder.
     */
    public static String getSaveLocation ()
    {
        StringBuilder sb = new StringBuilder();
        OperatingSystem os = getOs();
    
        if (os == OperatingSystem.Windows)
        {
            sb.append(System.getenv("APPDATA"));
            sb.append("\\Vendor.Example");
            File check = new File(sb.toString());
            if (!check.exists())
            {
                check.mkdir();
            }
            sb.append("\\IPhoneCallsToCalendar");
            check = new File(sb.toString());
            if (!check.exists())
            {
                check.mkdir();
            }
            sb.append("\\");
        }
        
        return sb.toString();
    }
    
    /**
     * Displays a simple message box to the user.
     * @param message The message to display.
     */
    public static void MsgBox (String message)
    {
        JOptionPane.showMessageDialog(null, message);
    }
    
    /**
     * Gets the root path to look for iphone backups.
     */
    public static String getRootPath (Debugger debugger) throws Exception
    {
        debugger.Add("Entered findrootpath()");
        
        OperatingSystem os = getOs();
        
        if (os.equals(OperatingSystem.Windows))
        {
            return System.getenv("APPDATA") + "\\Apple Computer\\MobileSync\\Backup";
        }
        else if (os.equals(OperatingSystem.Mac))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("/Users/"); sb.append(System.getProperty("user.name")); sb.append("/Library/Application Support/MobileSync/Backup/");
            
            return sb.toString();
        }
        else
        {
            debugger.Add("Could not find root path for system.");
            throw new Exception("Home directory could not be determined for this user.  Please contact support.");
        }
    }
    
    /**
     * Finds all directories in a given root path and returns all directories found.
     */
    public static List<String> getDirectories (Debugger debugger, String Path)
    {
        debugger.Add("Entered FindDirectories(" + Path + ")");
        
        List<String> toReturn = new ArrayList<String>();
        
        File dir = new File(Path);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is missing or not a directory
        if (files == null)
        {
            files = new File[0];
        }
        
        debugger.Add("Found " + files.length + " files");

        for (int a = 0; a < files.length; a++)
        {
            if (files[a].isDirectory())
            {
                toReturn.add(files[a].getPath());
            }
        }
        
        return toReturn;
    }

    public static String normalizeNumber(String number)
    {
        String toReturn = number.replace(" ", "");
        toReturn = toReturn.replace("(", "");
        toReturn = toReturn.replace(")", "");
        toReturn = toReturn.replace("-", "");
        toReturn = toReturn.replace(".", "");
        toReturn = toReturn.replace("+", "");
        
        return toReturn;
    }
}
