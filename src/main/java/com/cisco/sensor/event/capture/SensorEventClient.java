package com.cisco.sensor.event.capture;

import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.sensor.event.parse.SfDefEventBlock;
import com.cisco.sensor.event.parse.SfEventBlockData;
import com.cisco.sensor.event.parse.SfEventBlockDataParser;
import com.cisco.sensor.event.parse.SfEventDefProvider;
import com.cisco.smx.common.util.CommandLineOptionParser;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Multi-threaded client for replaying raw events from a file. Multiple threads repetitively
 * send data to a host/port at a configurable rate.
 * 
 * Arguments:
 * 
 * --datafile - Needed, data file. Whatever is in the file gets sent to the host/port in a repetitive fashion as explained below.
 * --exclude - Optional. event types to exclude from being sent.  Comma separated.
 * --host - Optional, defaults to 127.0.0.1. Host to send data to.
 * --port - Optional, defaults to 4466. Port to send data to.
 * --count - Optional defaults to -1 which is infinite. Total count of events sent, shared by all threads, before termination.
 * --rate - Optional. Rate at which to send events. Defaults to infinite.
 * --printsize - Optional. How many events, counted over all threads, between printout indications. Defaults to 10000
 * --threadcount - Optional. How many threads to run. Defaults to 1
 */
public class SensorEventClient
{
  /**
   * Port is always supplied by a constructor; only the host has a default.
   */
  private int _port;
  private String _host = "127.0.0.1"; // default to local host
  
  /**
   * Null until connect() is called; sendData throws until then.
   */
  private Socket _sock = null;

  /**
   * Constructor
   * 
   * @param port
   *          to connect to use the default loopback
   */
  public SensorEventClient(int port)
  {
    _port = port;
  }

  /**
   * Constructor
   * 
   * @param host
   *          to connect to
   * @param port
   *          to connect to
   */
  public SensorEventClient(String host, int port)
  {
    _host = host;
    _port = port;
  }

  /**
   * @throws IOException throw IO exceptions such as when not able to connect
   */
  public void connect() throws UnknownHostException, IOException
  {
    // Opens the connection immediately, so an unreachable host or port fails here rather than on
    // the first send.
    _sock = new Socket(_host, _port);
  }
  
  /**
   * Send data to server
   * @param bytes
   * @throws IOException
   */
  public void sendData(byte[] bytes) throws IOException
  {
    OutputStream outputStream = null;
    // Writes straight to the socket stream with no framing, so the receiver sees the bytes exactly
    // as given.
    if(_sock != null && _sock.isConnected())
    {
      outputStream = _sock.getOutputStream();
      outputStream.write(bytes);
    }
    else
    {
      throw new IOException("Socket is not connected");
    }
  }
  
  /**
   * Disconnect
   */
  public void disconnect()
  {
    try
    {
      if(_sock != null)
      {
        _sock.close();
      }
    }
    catch (IOException ioexception)
    {
      // we're disconnecting, ignore any exception
    }
  }
  
  //Inner class for a thread that actually does the work
  public static class EventRunner extends Thread
  {
    private Vector<byte[]> _convertedEventList = null;
    private Integer _printInterval = null;
    private Long _maxEvents = null;
    private String _host = null;
    private Integer _port = null;
    private Integer _rate = null;
    
    //Static vars    
    private static AtomicLong _eventCounter = new AtomicLong(0);
    //Start time is set when the class is initialized.
    private static long _startTime = System.currentTimeMillis();
    
    public EventRunner(Vector<byte[]> convertedEventList, Integer printInterval, Long maxEvents, String host, int port, Integer rate)
    {
      _convertedEventList = convertedEventList;
      _printInterval = printInterval;
      _maxEvents = maxEvents;
      _host = host;
      _port = port;
      _rate = rate;
    }
    
    public void run()
    {
      SensorEventClient client = new SensorEventClient(_host, _port);
      try
      {
        client.connect();
        long elapsed = 0;
        long lastEventID=0;
        long msExpected=0;
        // An empty list has nothing to send, so the runner ends at once.
        boolean terminate=_convertedEventList.isEmpty();
        
        while(!terminate)
        {
          for(byte[] tempConvertedEvent : _convertedEventList)
          {
            // The +1 keeps elapsed above zero, so the rate division below never divides by zero.
            elapsed = (System.currentTimeMillis() - _startTime) + 1;
            lastEventID = _eventCounter.getAndIncrement();
          
            // printInterval must be nonzero or this modulo throws ArithmeticException.
            if(lastEventID % _printInterval == 0)
            {            
              // Overall rate across all threads, e.g. ID 20000 at 4000 ms gives 5000 events per
              // second.
              long currentRate = (lastEventID * 1000) / elapsed;
              System.out.println("Sending event with ID: " + lastEventID + " rate: " + currentRate + " elapsed: " + elapsed);
            }
            
            client.sendData(tempConvertedEvent);
            
            // Checked after the send, so the event whose ID first exceeds the limit is still sent.
            // A count of 0 or less never stops.
            if(_maxEvents > 0 && lastEventID > _maxEvents)
            {
              terminate=true;
              break;
            }
            
            // A rate of 0 or less means no pacing.
            if(_rate > 0)
            {
              // Time at which this event ID is due, e.g. ID 1000 at rate 500 gives 2000 ms; if
              // 1500 ms have elapsed, the thread sleeps 500 ms.
              msExpected = (lastEventID * 1000) / _rate;
              
              if(msExpected > elapsed)
              {
                try
                {
                  Thread.sleep(msExpected - elapsed);
                }
                catch(InterruptedException ie)
                {
                  System.out.println("Interrupted event client.");
                  terminate = true; 
                  break;
                }                    
              }              
            }
          }
        }
      }
      catch(IOException ex)
      {
        System.out.println("Test thread terminating with error: " + ex.getMessage());
      }
      finally
      {
        // also after a failed send, so the socket is closed
        client.disconnect();
      }
    }
  }
  
  /**
   *
   * @param args - run with whatever arguments described above.
   * @throws InvalidDataFormatException 
   * @throws CommandLineOptionParser.InvalidOption 
   */
  public static void main(String[] args) throws UnknownHostException, IOException, CommandLineOptionParser.InvalidOption, InvalidDataFormatException
  {
    Properties options = null;
    Vector<String> validOptions = new Vector<String>();
    validOptions.add("host");
    validOptions.add("port");
    validOptions.add("datafile");
    validOptions.add("count");
    validOptions.add("rate");
    validOptions.add("printsize");
    validOptions.add("threadcount");
    validOptions.add("exclude");
    try
    {
      options = CommandLineOptionParser.parseArgs(args);
      CommandLineOptionParser.validateOptions(options, validOptions);
    }
    catch(CommandLineOptionParser.InvalidOption ex)
    {
      System.out.println("Parsed an invalid option: " + ex.getMessage());
      System.out.println("Valid options are: ");
      System.out.println(" --host=<host>");
      System.out.println(" --port=<port>");
      System.out.println(" --datafile=<datafile>");
      System.out.println(" --count=<count>");
      System.out.println(" --rate=<events per second>");
      System.out.println(" --printsize=<increment to print status>");
      System.out.println(" --threadcount=<count of threads>");
      System.out.println(" --exclude=<excluded blk #>,<excluded blk #>,...");
      // An invalid option prints usage and exits with status 0.
      System.exit(0);
    }
    
    String host = "127.0.0.1";
    String sHost = (String) options.get("host");
    if (sHost != null && sHost.trim().length()>0)
    {
      host = sHost;
    }
    System.out.println("Running with host: " + host);

    int port = 4466;
    String sPort = (String) options.get("port");
    if (sPort != null && sPort.trim().length()>0)
    {
      sPort = sPort.trim();
      port = Integer.parseInt(sPort);
    }
    System.out.println("Running with port: " + port);

    String sExclusions = (String) options.get("exclude");
    Set<Integer> excludedBlockTypeSet = new HashSet<Integer>();
    
    if(sExclusions != null)
    {
      // Entries are not trimmed, so "1, 2" fails on " 2"; unparsable entries are reported and
      // skipped.
      String[] excludedBlockTypeStrings = sExclusions.trim().split(",");      
      for(String blockTypeString : excludedBlockTypeStrings)
      {
        try
        {       
          excludedBlockTypeSet.add(Integer.parseInt(blockTypeString));
        }
        catch(NumberFormatException e)
        {
          System.out.println("failed to parse number string: " + blockTypeString);
        }
      }
    }
    
    
    List<SfEventBlockData> blocks = null;
     
    String datafile = (String) options.get("datafile");
    
    Vector<Event> replayEventVec = new Vector<Event>();
    Vector<byte[]> convertedEventList = new Vector<byte[]>();
    
    if (datafile != null)
    {
      EvFieldCatalog catalog = EvFieldCatalog.getInstance();
      blocks = SensorEventSimpleClient.getEventBlocks(new FileInputStream(datafile));
      SfEventBlockDataParser parser = SfEventBlockDataParser.getInstance();
     
      for (SfEventBlockData eventBlockData : blocks)
      {        
        SfDefEventBlock dataDef = SfEventDefProvider.getInstance().getEventBlockDef(eventBlockData.getBlockType(), eventBlockData.getSerialBlockType());        
        if(excludedBlockTypeSet.contains(eventBlockData.getBlockType()))
        {
          System.out.println("Event if type " + eventBlockData.getBlockType() + " excluded. leaving block out.");
          continue;
        }
        else
        {
          List<Event> eventList = parser.parseEventBlockDataAsEvents(eventBlockData, dataDef, catalog);
          
          // Blocks that parse to no events are not replayed. Parsing only filters; the raw bytes
          // with headers are what gets sent.
          if(!eventList.isEmpty())
          {
            convertedEventList.add(eventBlockData.getDataWithHeaders());      
            replayEventVec.addAll(eventList);
          }
        }
      }

      String sEventCount = (String) options.get("count");
      // Defaults to -1, which never terminates. Parsed as an int and widened to long for the
      // runners.
      int eventCount = -1;
      if (sEventCount != null && sEventCount.trim().length()>0)
      {
        sEventCount = sEventCount.trim();
        eventCount = Integer.parseInt(sEventCount);
        System.out.println("Running with count: " + eventCount);
      }    
      
      String sRate = (String) options.get("rate");
      int rate = -1;
      if (sRate != null && sRate.trim().length()>0)
      {
        sRate = sRate.trim();
        rate = Integer.parseInt(sRate);
        System.out.println("Running at rate: " + rate);
      }
      
      String sPrintInterval = (String) options.get("printsize");
      int printInterval = 10000;
      if (sPrintInterval != null && sPrintInterval.trim().length()>0)
      {
        sPrintInterval = sPrintInterval.trim();
        printInterval = Integer.parseInt(sPrintInterval);
        System.out.println("Print interval: " + printInterval);
      }   
      
      String sThreadCount = (String) options.get("threadcount");
      int threadCount = 1;
      if(sThreadCount != null && sThreadCount.trim().length() > 0)
      {
        sThreadCount = sThreadCount.trim();
        threadCount = Integer.parseInt(sThreadCount);
      }
      
      // threadcount must be nonzero or this throws. Integer division: rate 100 over 3 threads
      // gives 33 each, and the default -1 gives -1 or 0, both meaning unpaced.
      int ratePerThread = rate/threadCount;
      
      Vector<EventRunner> eventRunners = new Vector<EventRunner>();
      
      //Start the threads that'll run and loop the data file
      EventRunner tempRunner = null;      
      // All runners share the same list of byte arrays and only read it.
      for(int i=0; i < threadCount; ++i)
      {
         tempRunner = new EventRunner(convertedEventList, printInterval, (long)eventCount, host, port, ratePerThread);
         tempRunner.start();
         eventRunners.add(tempRunner);
      }
      
      //Wait for the threads to finish.
      for(EventRunner runner : eventRunners)
      {
        try
        {
          runner.join();
        }
        catch(InterruptedException e)
        {
          //Intentionally do nothing. We'll keep joining until all are done
        }
      }
      
    } // if(datafile != null)
    else
    {
      System.out.println("No data file given. Currently has no default event generation option.");
    }
    
    
  }

}
