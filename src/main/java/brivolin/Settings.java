/*
 * Keeps the license string and, for each call database path, the highest call ID already handled,
 * saving them as an XML file at m_Location. The constructor loads the file through XmlParser, or
 * writes a new one with empty values if none exists. Later changes stay in memory until Write is
 * called. The file has a settings root holding a license element and a stores element, with one
 * store element per path carrying location and last attributes.
 */
package brivolin;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for stored persistent application data.  Writes out xml.
 */
public class Settings 
{
    /**
     * Constructor.
     * @param Location Full path to settings file on local storage.
     */
    public Settings (String Location)
    {
        m_Location = Location;
        
        // Read swallows every exception, so a file that cannot be parsed or written leaves the
        // empty defaults.
        Read();
    }
    
    private String m_Location = "";
    private String m_License = "";
    /**
     * Raw map from store path (String) to last call ID (Integer); setLastCall autoboxes and
     * getStores builds Integer values, which the casts in Write and getLastCall rely on.
     */
    private Hashtable m_Stores = new Hashtable();
    
    /**
     * Parses the settings xml and loads data into the object.
     */
    private void Read ()
    {
        try
        {
            File check = new File(m_Location);
            if (check.exists())
            {
                XmlParser parser = new XmlParser(check);

                // getNodeValue returns an empty string when the license element is missing or has
                // no text, as with an empty license written by Write.
                m_License = parser.getNodeValue("license");
                m_Stores = parser.getStores();
            }
            else
            {
                Write();
            }
        }
        catch (Exception ex)
        {

        }
    }
    
    /**
     * Write settings out to disk.
     */
    public void Write () throws Exception
    {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document newDoc = domBuilder.newDocument();
        
        Element rootElement = newDoc.createElement("settings");
        newDoc.appendChild(rootElement);
        
        Element license = newDoc.createElement("license");
        license.appendChild(newDoc.createTextNode(m_License));
        rootElement.appendChild(license);
        
        Element stores = newDoc.createElement("stores");
        // Hashtable key order is unspecified, so store elements can appear in a different order on
        // each write.
        Enumeration enu = m_Stores.keys();
        
        while (enu.hasMoreElements())
        {
            String key = (String) enu.nextElement();
            int val = ((Integer)m_Stores.get(key)).intValue();
            
            Element store = newDoc.createElement("store");
            store.setAttribute("location", key);
            store.setAttribute("last", String.valueOf(val));
            stores.appendChild(store);
        }
        
        rootElement.appendChild(stores);
        
        TransformerFactory tranFactory = TransformerFactory.newInstance(); 
        Transformer aTransformer = tranFactory.newTransformer(); 
        Source src = new DOMSource(newDoc); 
        // Replaces the whole file with the current in-memory values.
        Result dest = new StreamResult(new File(m_Location)); 
        aTransformer.transform(src, dest); 
    }

    public String getLicense() {
        return m_License;
    }

    public void setLicense(String value) {
        m_License = value;
        
    }

    public int getLastCall(String store)
    {
        // A path with no entry gives 0, which makes ReadCalls return every row with ROWID above 0.
        if (m_Stores.get(store) == null)
        {
            return 0;
        }
        else
        {
            return ((Integer)m_Stores.get(store)).intValue();
        }
    }
    
    public void setLastCall(String store, int value)
    {
        // Overwrites any previous ID for the same path.
        m_Stores.put(store, value);
    }
    
    public void resetLastCalls()
    {
        // Only values change, not keys; the zeros reach disk only on the next Write.
        Enumeration enu = m_Stores.keys();

        while (enu.hasMoreElements())
        {
            String key = (String) enu.nextElement();
            m_Stores.put(key, 0);
        }
    }

    public String getLocation() {
        return m_Location;
    }
}
