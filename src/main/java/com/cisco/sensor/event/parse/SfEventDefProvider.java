/*
 * Loads sensor event block definitions once from an XML catalog into a map keyed by block type,
 * then by serial block type. Lookups fall back to the default serial type. The instance is created
 * lazily on first use.
 */
package com.cisco.sensor.event.parse;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

// Provider provide APIs for obtaining SF event definitions
public class SfEventDefProvider
{
    public static String SENSOR_EVENT_CONFIG_PATH = "catalog/SensorEventBlockDefCatalog.xml";
    
    /**
     * volatile so that the unsynchronized null check in getInstance sees a fully built provider.
     */
    private static volatile SfEventDefProvider instance = null;
    
    // format: blockDefs[blockType][serialBlock] = sfEventDefBlock
    private Map<Integer, Map<Integer, SfDefEventBlock> > blockDefs = null;

    private SfEventDefProvider()
    {
        blockDefs = new HashMap<Integer, Map<Integer,SfDefEventBlock>>();
        loadSensorEventConfigFile(SENSOR_EVENT_CONFIG_PATH);
    }

    /**
     * A JAXB failure is rethrown as RuntimeException, so the first getInstance call fails and
     * leaves instance null.
     */
    private void loadSensorEventConfigFile(String sensorEventBlockConfigFile)
    {
        try
        {
            XmlSensorEventBlockConfig config =
                XmlSensorEventBlockConfig.loadSensorEventBlockConfig(sensorEventBlockConfigFile);
            
            for ( XmlSensorEventBlockDef xmlBlock : config.sensorEventBlockDefs)
            {
                SfDefEventBlock blockDef = xmlBlock.toSfDefEventBlock();
                
                int blockType = blockDef.getBlockType();
                int serialBlockType = blockDef.getSerialBlockType();

                Map<Integer,SfDefEventBlock> serialMap = blockDefs.get(blockType);
                if(serialMap == null)
                {
                    serialMap = new HashMap<Integer, SfDefEventBlock>();
                    blockDefs.put(new Integer(blockType), serialMap);
                }

                // A later definition with the same block and serial type replaces the earlier one.
                serialMap.put( new Integer(serialBlockType), blockDef );
            }
        }
        catch (JAXBException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static synchronized void initInstance()
    {
        if(instance == null)
        {
            instance = new SfEventDefProvider();
        }
    }

    public static SfEventDefProvider getInstance()
    {
        // Only the first call that finds null takes the lock. initInstance checks again under the
        // lock so that only one provider is created.
        if(instance == null)
        {
            initInstance();
        }
        return instance;
    }

    // Get single event block definition, always return a instance if
    // it can find the serial block type.
    public SfDefEventBlock getEventBlockDef(int blockType, int serialBlockType)
    {
        // Returns null when the block type is unknown. When only the serial type is unknown, falls
        // back to the default serial entry, which may also be absent.
        Map<Integer, SfDefEventBlock> serialMap = blockDefs.get(blockType);
        if(serialMap == null)
        {
            return null;
        }

        SfDefEventBlock dataDef = serialMap.get( serialBlockType );
        
        // If not presence specific serial block type, try the default type.
        if (dataDef == null)
        {
            dataDef = serialMap.get( XmlSensorEventBlockDef.SERIAL_BLOCK_TYPE_DEFAULT_VALUE );
        }
        
        return dataDef;
    }
}
