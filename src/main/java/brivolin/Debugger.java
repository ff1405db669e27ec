package brivolin;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

/**
 * Reusable class for writing data to a debug.txt for troubleshooting.
 */
public class Debugger 
{
    /**
     * Constructor.
     * @param Location Current storage location of local persistent application data.
     */
    public Debugger (String Location)
    {
        m_Location = Location;
    }
    
    private String m_Location = "";
    
    /**
     * Adds a new debug message to the debug.txt file.
     */
    public void Add (String input)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append(m_Location);
            sb.append("debug.txt");

            Date date = new Date();
            try (BufferedWriter out = new BufferedWriter(new FileWriter(sb.toString(), true)))
            {
                out.write(date.toString() + ": " + input);
                out.newLine();
            }
        }
        catch (Exception ex)
        {
            System.out.println(input);
        }
    }
}
