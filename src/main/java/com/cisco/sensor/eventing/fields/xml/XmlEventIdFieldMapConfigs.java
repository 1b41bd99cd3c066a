/*
 * Root of the event-id field map configuration, holding one entry per EventIdFieldMap element.
 * Loading reads a file at the given path first and falls back to a classpath resource with the
 * same path. It unmarshals through a StAX reader with DTD support and external entities turned
 * off.
 */
package com.cisco.sensor.eventing.fields.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name="EventIdFieldMapConfigs")
public class XmlEventIdFieldMapConfigs
{
    @XmlElement(name="EventIdFieldMap")
    public List<XmlEventIdFieldMap> eventIdFieldMaps = new ArrayList<XmlEventIdFieldMap>();

    public XmlEventIdFieldMapConfigs()
    {
        
    }
    
    /**
     * A file at the path takes priority over a classpath resource, and if neither yields a stream
     * a RuntimeException is thrown. The stream opened here is closed in the finally block, and
     * close errors are ignored.
     */
    public static XmlEventIdFieldMapConfigs loadEventIdFieldMapConfigs(String configFilePath) throws JAXBException
    {
        File xmlFile = new File(configFilePath);
        
        InputStream inputStream = null;
        
        try
        {
            if (xmlFile.exists())
            {
                inputStream = new FileInputStream(xmlFile);
            }
            else
            {
                inputStream = XmlEventIdFieldMapConfigs.class.getClassLoader().getResourceAsStream(configFilePath);
            }
            
            if (null == inputStream)
            {
                throw new RuntimeException("Failed to get input stream from path: " + configFilePath);
            }
            
            return loadEventIdFieldMapConfigs(inputStream);
        }
        catch(FileNotFoundException exp)
        {
            // Can occur when the file exists but cannot be opened, and it is rethrown unchecked.
            throw new RuntimeException(exp);
        }
        finally
        {
            if (null != inputStream)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException exp)
                {
                    
                }
            }
        }
    }
    
    /**
     * Does not close inStream, which stays owned by the caller. A new JAXBContext is created on
     * every call.
     */
    public static XmlEventIdFieldMapConfigs loadEventIdFieldMapConfigs(InputStream inStream) throws JAXBException 
    {
        JAXBContext ctx = JAXBContext.newInstance(XmlEventIdFieldMapConfigs.class);
        Unmarshaller unmarshaller = ctx.createUnmarshaller();
        // parse without DTDs or external entities
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // These two settings take effect because unmarshalling reads from this reader rather than
        // the raw stream.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XmlEventIdFieldMapConfigs configs;
        try
        {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(inStream);
            configs = (XmlEventIdFieldMapConfigs) unmarshaller.unmarshal(reader);
        }
        catch(XMLStreamException exp)
        {
            // Stream reader errors are rewrapped so that callers only have to handle
            // JAXBException.
            throw new JAXBException(exp);
        }
        return configs;
    }
}
