/*
 * Timer task that collects HPM field values and publishes them as flat JSON string maps over a
 * ZeroMQ PUSH socket, which SensorReportEngineManager's HPM receiver reads. connect() must bind
 * the socket before run() executes, and HPMEventTaskScheduler does that before scheduling. Each
 * run sends one message holding every engine field, then one message per interface from
 * HPMThroughput.
 */
package com.cisco.sensor.reporting.hpm;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * A timer task to push HPM Events to shared buffer
 */
@Component
public class HPMEventTask extends TimerTask {
	
	private static final String clazz = HPMEventTask.class.getName();
	private static Logger logger = LoggerFactory.getLogger(HPMEventTask.class);
	
	/**
	 * The task binds this endpoint, and receivers connect to it.
	 */
	public static final String CONNECTION_STRING = "ipc:///tmp/onbox-hpm";
	
	@Autowired
	HPMEventEngine engine;

	@Autowired
	HPMThroughput hpmThroughput;
	
	/**
	 * 
	 * @param engine HPMEventEngine
	 */
	protected void setEngine(HPMEventEngine engine) {
		this.engine = engine;
	}

	/**
	 * Run timer task to build HPM events from available fields, or fetch them
	 */
	@Override
	public void run() {
		// Any exception, including one from a field fetch, is logged here, so the timer thread
		// keeps running. A failure in the first push skips the throughput push for this tick.
		try {
			pushHPMEventFields();
			pushHPMThroughputFields();
		} catch(Exception e) {
			logger.error("{}: {}", clazz, e.getClass().getName() + "while trying to write an HPM event to the shared buffer: " + e.getMessage());
		}
	}

	
	/**
	 * Fetch field value, and get it as a String, for JSON building
	 * 
	 * @return Map key=field_name, value=field_value.toString()
	 */
	protected Map<String,String> getEventFields()  {
		Map<String,String> fields = new HashMap<String,String>();
		// A field name repeated across engine fields keeps only the last value fetched.
		for( HPMEventField field : engine.getEventFields() ) {
			fields.put(field.getFieldName(), field.fetchFieldValue().toString());
		}
		return fields;
	}
	
	/**
	 * 
	 * @param fields Map<String, String>
	 * @return boolean
	 * 
	 * @throws Exception
	 */
	protected boolean pushHPMData(Map<String, String> fields) throws Exception {
		//turn fields into JSON
		String json = new GsonBuilder().create().toJson(fields);
		//add json to zeromq payload
		boolean pushed = client.send(json);
		if(pushed) {
			logger.trace("{}: {}", clazz, new Object[]{"HPM event written. ", fields, null});
		} else {
			logger.error("{}: {}", clazz, String.format("HPM event could not be pushed. %s", fields));
		}
		return pushed;
	}

	/**
	 * @throws Exception
	 */
	protected void pushHPMEventFields() throws Exception{
		pushHPMData(getEventFields());
	}
	
	/**
	 * @throws Exception
	 */
	protected void pushHPMThroughputFields() throws Exception{
		 final Map<String, Long> throughputMap = hpmThroughput.getThroughPutEventFieldMap();
		 for(Map.Entry<String, Long> entry : throughputMap.entrySet()){
			 // A fresh map per entry makes each interface its own message, e.g.
			 // {"Interface_Name":"eth0","Device_Throughput":"1200"}.
			 final Map<String, String> fields = new HashMap<String, String>();
			 fields.put("Interface_Name", entry.getKey());
			 fields.put("Device_Throughput", entry.getValue().toString());
			 pushHPMData(fields);
		 }
	}

	private ZMQ.Socket client = null;
	private ZContext context = null;
	
	public void connect() {
		// The context is reused across reconnects, and only the socket is recreated.
		if( context == null ) {
			context = new ZContext();
		}
		logger.debug("{}: {}", clazz, "ZeroMQ context is not null. Hence creating socket and setting properties.");
		client = context.createSocket(ZMQ.PUSH);
		
		client.bind(CONNECTION_STRING);
	}

	public void disconnect() {
		// Does nothing if connect() never ran. Close and destroy failures are only logged at debug
		// level.
		if( context != null ) {
			try {
				client.close();
				context.destroy();
				logger.debug("{}: {}", clazz, "ZeroMQ context destroyed" );
			} catch(Exception e ) {
				logger.debug("{}: {}", clazz, "Exception occurred while destroying ZeroMQ context:"+e.getMessage());
			}
			
		}
			
	}
}
