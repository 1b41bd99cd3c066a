/*
 * On system startup, asks the injected report engine manager to stop and starts nothing else; any
 * exception from that call is logged as a warning instead of being thrown.
 */
package com.cisco.sensor.event.engine;

import com.cisco.sensor.reporting.SensorReportEngineManager;
import com.cisco.smx.common.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;

public class EventEngineStartupDevImpl implements EventEngineStartupIf
{
  private static final Logger logger = LogUtil.getLogger(EventEngineStartupDevImpl.class.getName());
  
  @Autowired
  SensorReportEngineManager sensorReportEngineManager;

  @Override
  public void onSystemStartup()
  {
    try
    {
      logger.info("Stopping report engine manager in non-production mode");
      sensorReportEngineManager.setStop();
    }
    catch(Exception e)
    {
      // Catching Exception keeps a failed stop from escaping onSystemStartup, so startup goes on.
      logger.log(Level.WARNING, "Got exception with stop report engine", e);
    }
  }
}
