package com.cisco.sensor.event.engine;

import com.cisco.sensor.reporting.SensorReportEngineManager;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.EventManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * Manager class. It inits event resources, starts and processes stop requests.
 */
@Component
public class SensorEventManager extends EventManagerBase
{
  private static final String clazz = SensorEventManager.class.getName();
    
  // Singleton instance
  private static SensorEventManager instance = new SensorEventManager();
  
  public static final String CONFIG = "config";
  public static final String HOST = "host";
  public static final String PORT = "port";
  
  public static final String uiControllerProperties = "ui-controller.properties";
  
  /**
   * The Spring bean replaces the static instance, so getInstance() returns the configured manager.
   */
  public SensorEventManager()
  {
    instance = this;
  }
  
  /**
   * @return Singleton instance of SensorEventManager
   */
  public static SensorEventManager getInstance()
  {
    return instance;
  }
  
  protected void postEvSystemShutdown()
  {
  }
  
  /**
   * @return Bean by name
   */
  public Object getConfigBean(String name)
  {
    return this.context.getBean(name);
  }

  /**
   * Initialize event subsystem
   */
  public void init()
  {
    LogUtil.info(clazz, "SensorEventManager.init() - Starts");
    
    InputStream inputStream = null;
    
    try
    {
      String config = "engine-sensor-onbox.xml";
      String host = null;
      int port = 0;
      
      // Host and port are always null and 0 here; they are logged as they are and passed unchanged
      // to configure.
      String msg = "Starting Sensor Event Manager. config=" + config + ", host=" + host + ", port=" + port;
      LogUtil.info(clazz, msg);
      
      // Load ui-controller.properties file into system properties
      Properties systemProperties = System.getProperties();
      // Returns null if the resource is not on the classpath; load then throws, and the catch
      // below skips configure and startEvSystem and fails the start.
      inputStream = SensorEventManager.class.getClassLoader().getResourceAsStream(uiControllerProperties);
      
      // Loaded into the JVM-wide system properties before configure runs, so they are already set
      // while the engine config is processed.
      systemProperties.load(inputStream);
      
      configure(config, host, port);
      
      // Disable report engines from config
      SensorReportEngineManager reportEngineManager = (SensorReportEngineManager) context.getBean("reportEngineManager");
      reportEngineManager.disableReportEnginesFromConfig();
      
      startEvSystem();
    }
    catch(Exception e)
    {
      // The event system did not start: the caller must not go on as if it had.
      LogUtil.error(clazz, e.getMessage(), e);
      throw new IllegalStateException("SensorEventManager.init() failed", e);
    }
    finally
    {
      if(inputStream != null) {
        try
        {
          inputStream.close();
        }
        catch(IOException e)
        {
          LogUtil.error(clazz, e.getMessage(), e);
        }
      }
    }
    
    LogUtil.info(clazz, "SensorEventManager.init() - Ends");
  }
  
  /**
   * Initiate shut down of event subsystem 
   */
  @PreDestroy
  public void shutdownEvSystem()
  {
    this.shutdown();
  }  
}
