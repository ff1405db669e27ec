/*
 * Parses XML from a string or a file into a DOM document with external entity loading turned off.
 * It then answers two lookups on that document: the text of the first element with a given tag,
 * and a map from every store element's location attribute to its integer last attribute. Both
 * lookups catch their own errors and fall back to empty results.
 */
package brivolin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParser 
{
    public XmlParser (String xmldata) throws Exception
    {
        m_XmlData = xmldata;
        
        m_Factory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        m_Factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_Factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        m_Builder = m_Factory.newDocumentBuilder();
        // getBytes uses the platform default charset; an empty or malformed string makes parse
        // throw, so the constructor throws.
        m_Document = m_Builder.parse(new ByteArrayInputStream(xmldata.getBytes()));
        // Merging adjacent text nodes lets getNodeValue read an element's whole text from its
        // first child.
        m_Document.getDocumentElement().normalize();
    }
    
    public XmlParser (File input) throws Exception
    {
        m_Factory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        m_Factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_Factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        m_Builder = m_Factory.newDocumentBuilder();
        m_Document = m_Builder.parse(input);
        m_Document.getDocumentElement().normalize();
    }
    
    private DocumentBuilderFactory m_Factory = null;
    private DocumentBuilder m_Builder = null;
    private Document m_Document = null;
    private String m_XmlData = "";
    
    public String getNodeValue (String name)
    {
        try
        {
            NodeList nList = m_Document.getElementsByTagName(name);
            Element item = (Element) nList.item(0);
            
            // For <updaterequired>1</updaterequired> this returns 1; a missing tag or an element
            // with no children throws inside the try and gives an empty string.
            return item.getChildNodes().item(0).getNodeValue();
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    public Hashtable getStores()
    {
        Hashtable toReturn = new Hashtable();
        
        try
        {
            NodeList nList = m_Document.getElementsByTagName("store");
            
            for (int a = 0; a < nList.getLength(); a++)
            {
                Element item = (Element) nList.item(a);
                String loc = item.getAttribute("location");
                // A missing or non-numeric last attribute throws here and ends the loop; stores
                // read before it are kept, and a repeated location keeps the later value.
                int last = Integer.valueOf(item.getAttribute("last")).intValue();
                
                toReturn.put(loc, last);
            }
        }
        catch (Exception e)
        {

        }
        
        return toReturn;
    }
}
