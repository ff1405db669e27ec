package brivolin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Api
{
    /**
     * Constructor.
     * @param debugger Previously initialized debugger object to write error messages to.
     */
    public Api (Debugger debugger)
    {
        m_Debugger = debugger;
    }
    
    private Debugger m_Debugger = null;
    
    /**
     * Sends a request with the specified parameters to the server.
     * @param RequestMethod Not used; the request is always sent as POST.
     * @param Parameters The parameters, in url format, to pass to the server.
     * @return Returns the output from the server, usually XML, or an empty string on failure.
     */
    private String Execute (String RequestMethod, String Parameters)
    {
        String toReturn = "";
        
        try
        {
            URL url = new URL(System.getProperty("api.url", "https://secure.vendor.example/api/") + "?" + Parameters);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setAllowUserInteraction(false);
            conn.setDoOutput(true);

            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
            {
                String inputLine;

                while ((inputLine = in.readLine()) != null) 
                {
                    toReturn += inputLine;
                }
            }

            return toReturn;
        }
        catch (Exception ex)
        {
            return "";
        }
    }
    
    /**
     * Returns a value indicating if the user needs to update this program.  If the server reports an error, FALSE is returned.
     */
    public boolean UpdateRequired(String program, String version) throws Exception
    {
        String result = Execute("GET", "action=checkforupdate&program=" + URLEncoder.encode(program, "UTF-8") + "&version=" + version);
        m_Debugger.Add(result);
        XmlParser parser = new XmlParser(result);
        String updaterequired = parser.getNodeValue("updaterequired");
        
        if (result.contains("<error>"))
        {
            return false;
        }
        else
        {
            if (updaterequired.equals("1"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    
    /**
     * Returns a value indicating if there are any updates available.  If there are, they are optional.
     */
    public boolean UpdateOptional(String program, String version) throws Exception
    {
        String result = Execute("GET", "action=checkforupdate&program=" + URLEncoder.encode(program, "UTF-8") + "&version=" + version);
        m_Debugger.Add(result);
        XmlParser parser = new XmlParser(result);
        String optionalupdate = parser.getNodeValue("optionalupdate");
        
        if (result.contains("<error>"))
        {
            return false;
        }
        else
        {
            if (optionalupdate.equals("1"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    
    /**
     * Returns a value indicating if the provided license is valid.  If the server reports an error, false is returned signifying the license is invalid.
     */
    public boolean LicenseValid(String key, String program, String version) throws Exception
    {
        String result = Execute("GET", "action=validatelicense&key=" + URLEncoder.encode(key, "UTF-8") + "&program=" + URLEncoder.encode(program, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8"));
        m_Debugger.Add(result);
        
        if (result.trim().length() == 0 || result.contains("<error>"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Returns a value indicating if the provided key was activated.  If part of the process fails, false is returned.
     */
    public boolean ActivateLicense(String key, String program, String version, String hostname)
    {
        try
        {
            String result = Execute("GET", "action=activatelicense&key=" + URLEncoder.encode(key, "UTF-8") + "&program=" + URLEncoder.encode(program, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8") + "&hostname=" + URLEncoder.encode(hostname, "UTF-8"));
            m_Debugger.Add(result);
            XmlParser parser = new XmlParser(result);
            String success = parser.getNodeValue("success");
            
            if (success.equals("1"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Failed to run ActivateLicense: " + ex.getMessage());
            return false;
        }
    }
}
