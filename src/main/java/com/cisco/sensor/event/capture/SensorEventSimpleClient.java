package com.cisco.sensor.event.capture;

import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.sensor.event.parse.SfEventBlockData;
import com.cisco.sensor.event.parse.SfEventFileParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the event blocks of a block stream.
 */
public class SensorEventSimpleClient
{
  /**
   * Reads blocks until the stream ends between two blocks, then closes it; a block cut short
   * throws InvalidDataFormatException.
   */
  public static List<SfEventBlockData> getEventBlocks(InputStream inputStream) throws IOException, InvalidDataFormatException
  {
    List<SfEventBlockData> blocks = new ArrayList<SfEventBlockData>();
    SfEventFileParser fileParser = new SfEventFileParser();
    DataInputStream dis = new DataInputStream(inputStream);
    try
    {
      SfEventBlockData blockData = null;
      while ((blockData = fileParser.readOneBlockData(dis)) != null)
      {
        blocks.add(blockData);
      }
    }
    finally
    {
      dis.close();
    }
    return blocks;
  }
}
