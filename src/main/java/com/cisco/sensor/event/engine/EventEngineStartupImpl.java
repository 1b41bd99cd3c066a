/*
 * On system startup, initializes the event manager, schedules the HPM event task, then takes the
 * real-time manager from the application context and starts its background reader. The steps run
 * in that order, and a failure thrown by init skips the rest.
 */
package com.cisco.sensor.event.engine;

import com.cisco.sensor.eventing.engine.realtime.SensorRealTimeManager;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.sensor.reporting.hpm.HPMEventTaskScheduler;

import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class EventEngineStartupImpl implements EventEngineStartupIf
{
  private static final String _clazz = EventEngineStartupImpl.class.getName();
  private static final Logger _logger = LogUtil.getLogger(_clazz);

  @Autowired
  SensorEventManager sensorEventManager;
  
  @Autowired
  HPMEventTaskScheduler hpmEventTaskScheduler;

  @Autowired
  ApplicationContext applicationContext;


  @Override
  public void onSystemStartup()
  {
    sensorEventManager.init();
    hpmEventTaskScheduler.scheduleHPMEventTask();

    // Looked up from the context when startup runs, unlike the other dependencies, which are
    // field-injected.
    SensorRealTimeManager realtimeManager = applicationContext.getBean(SensorRealTimeManager.class);
    if (realtimeManager != null)
    {
      realtimeManager.startBGReader();
    }
    else
    {
      _logger.warning("could not start background reader as realtimeManager is null");
    }
  }
}
