/*
 * Loads the block definition catalog: the path is resolved to a stream from the file system or the
 * classpath, read through a StAX reader with DTDs and external entities off, and unmarshalled by
 * JAXB into this root, one list entry per SensorEventBlockDef element. The stream is closed
 * however the load ends.
 */
package com.cisco.sensor.event.parse;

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

/**
 * JAXB root of the block definition catalog.
 */
@XmlRootElement(name="SensorEventBlockDefCatalog")
public class XmlSensorEventBlockConfig
{
    @XmlElement(name="SensorEventBlockDef")
    public List<XmlSensorEventBlockDef> sensorEventBlockDefs = new ArrayList<XmlSensorEventBlockDef>();

    /**
     * A file-system path is tried first, then the same string as a classpath resource. Neither
     * found raises RuntimeException.
     */
    public static XmlSensorEventBlockConfig loadSensorEventBlockConfig(String configFilePath) throws JAXBException
    {
        File xmlFile = new File(configFilePath);
        InputStream inputStream = null;
        try
        {
            // An existing file always wins, so a file at the same relative path under the working
            // directory hides the classpath resource.
            if (xmlFile.exists())
            {
                inputStream = new FileInputStream(xmlFile);
            }
            else
            {
                // The class loader returns null rather than throwing when no resource matches; the
                // check below turns that into RuntimeException.
                inputStream = XmlSensorEventBlockConfig.class.getClassLoader().getResourceAsStream(configFilePath);
            }

            if (null == inputStream)
            {
                throw new RuntimeException("Failed to get input stream from path: " + configFilePath);
            }

            JAXBContext ctx = JAXBContext.newInstance(XmlSensorEventBlockConfig.class);
            Unmarshaller unmarshaller = ctx.createUnmarshaller();
            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream);
            return (XmlSensorEventBlockConfig) unmarshaller.unmarshal(reader);
        }
        catch(FileNotFoundException exp)
        {
            // Can still happen after exists() returned true, for example if the file cannot be
            // opened for reading.
            throw new RuntimeException(exp);
        }
        catch(XMLStreamException exp)
        {
            // Stream-reader errors are wrapped so callers see malformed XML only as JAXBException.
            throw new JAXBException(exp);
        }
        finally
        {
            if (null != inputStream)
            {
                try
                {
                    // A failed close is ignored, so it never replaces the returned catalog or an
                    // exception already thrown.
                    inputStream.close();
                }
                catch(IOException exp)
                {

                }
            }
        }
    }
}
