/*
 * Starts HPMEventTask on a named java.util.Timer after connecting its socket, and stops both
 * together.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scheduler Class for HPM Event Data Collection.
 *   
 *
 */
public class HPMEventTaskScheduler {

	private static Logger logger = LoggerFactory.getLogger(HPMEventTaskScheduler.class);
	private static final int DEFAULT_TIMER = 60000;
	
	@Autowired
	HPMEventTask hpmEventTask;
	
	private Timer hpmEventTimer;

	/**
	 * Enable the data collection of the HPM Event
	 */
	public void scheduleHPMEventTask(){
		logger.info("{}: {}", getClass().getName(), "HPMEventTaskScheduler.scheduleHPMEventTask() - Starts");
		hpmEventTask.connect();
		hpmEventTimer = new Timer("HPMEventTask");
		// The period comes from the HPM_EVENT_TIMER system property in milliseconds, e.g. "30000"
		// runs every 30 seconds. A non-integer value keeps the 60000 default.
		int eventTimerInMilliseconds= DEFAULT_TIMER; // 1min
		if(System.getProperty("HPM_EVENT_TIMER") != null){
			try{
				eventTimerInMilliseconds = Integer.parseInt(System.getProperty("HPM_EVENT_TIMER"));
			}catch(NumberFormatException nfe){
				logger.warn("{}: {}", getClass().getName(), "HPM_EVENT_TIMER property is not a valid integer");
			}
		}
		// The first run happens at once. Timer rejects a period of zero or below with
		// IllegalArgumentException.
		hpmEventTimer.schedule(hpmEventTask, 0, eventTimerInMilliseconds);
		logger.info("{}: {}", getClass().getName(), "HPMEventTaskScheduler.scheduleHPMEventTask() - Ends");
	}

	/**
	 * Stop the data collection of HPM Event
	 */
	public void setStop(){
		// Only acts after scheduleHPMEventTask has created the timer.
		if (hpmEventTimer != null) {
			hpmEventTask.disconnect();
			hpmEventTimer.cancel();
		}
	}
}
