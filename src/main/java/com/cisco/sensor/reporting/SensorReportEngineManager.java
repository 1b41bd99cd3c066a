package com.cisco.sensor.reporting;

import com.cisco.sensor.event.parse.EvFieldDecoder;
import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.sensor.reporting.hpm.HPMEventTask;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.reporting.BucketRotator;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to support handler process HPM events in addition to other existing events
 * <p>
 * NOTE - setStop is also overridden to log the HPM receiver shutdown and stop the TopN bucket rotator
 *
 */
public class SensorReportEngineManager extends ReportEngineManager{
	private String _clazz = SensorReportEngineManager.class.getName();

	private static Logger logger = LoggerFactory.getLogger(SensorReportEngineManager.class);
	private SensorTopNBucketRotator sensorTopNBucketRotator;
	private Thread hpmThread = null;
	private static final int HPM_RECEIVE_TIMEOUT_MILLIS = 1000;
	
	/**
	 * Reads flat JSON objects of string fields, from HPMEventTask.CONNECTION_STRING,
	 * which the sending side binds.
	 */
	class HPMEventReceiver extends EventReceiver {
		private String _clazz = HPMEventReceiver.class.getName();
		
		public HPMEventReceiver() {
			connectionString = HPMEventTask.CONNECTION_STRING;
		}
		@Override
		public void connect() {
			super.connect();
			// recv gives up after this wait, so the processor sees stop without a new message
			client.setReceiveTimeOut(HPM_RECEIVE_TIMEOUT_MILLIS);
		}
		@Override
		public Event getNextEvent() 
				throws IllegalAccessException, InstantiationException, UnknownHostException {
			
			Map<String,String> eventFields = null;
			Event event = null;
			byte [] bytes;
			if (getServerStatus() && client != null) {
				// Waits at most HPM_RECEIVE_TIMEOUT_MILLIS for the next message.
				bytes = client.recv(0);
				if (bytes == null) {
					return null;
				}
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<Map<String, String>>(){}.getType();
					eventFields = gson.fromJson(new String(bytes), type);
					EvFieldDef fieldDef = null;
					EvField evField = null;
					
					event = new Event();
					// Every HPM event gets the same type, severity 6 and id 1. Only the receive
					// time and fields differ.
					event.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.HPM_EVENT, 1));
					event.setSeverity((byte)6);
					event.setRecvTime(System.currentTimeMillis());
					event.setId(1L);
					
					EvFieldCatalog catalog = EvFieldCatalog.getInstance();
					
					// Keys whose decoded field is null are left out. The event is still returned
					// even if no field was added.
					for(String key : eventFields.keySet()){
						fieldDef = catalog.getEvFieldDefByName(key);
						evField = EvFieldDecoder.getEvField(fieldDef, catalog, eventFields.get(key));
						if(evField != null) {
							event.addField(evField);
							continue;
						}
					}
				} catch (InvalidDataFormatException e) {
					logger.error("{}: {}", _clazz, "Exception caught while processing hpm data:", e);
				}
			}
			return event;
		}
	}	

	class HPMEventProcessor implements Runnable {
		private String _clazz = HPMEventProcessor.class.getName();
		private EventReceiver eventReceiver = null;
		
		@Override
		public void run() {
			logger.info("{}: {}", _clazz,"Thread " + Thread.currentThread().getName() + " started");
			
			eventReceiver = new HPMEventReceiver();
			eventReceiver.connect();
			
			Event evt = null;
			// stop is checked between messages, and at least every HPM_RECEIVE_TIMEOUT_MILLIS,
			// after which getNextEvent() gives null. Exceptions are logged and the loop goes on, so
			// one bad message does not end the thread.
			while(!stop) {
				try {
					evt = eventReceiver.getNextEvent();
					if (evt != null) {
						logger.debug("{}: {}", _clazz, new Object[]{"received hpm event, ", evt, null});
						processEvent( evt );
					}
				} catch (Exception ex) {
					logger.error("{}: {}", _clazz, "Exception caught in HPMEventProcessor run method", ex);
				}
			}
			eventReceiver.disconnect();
			logger.info("{}: {}", _clazz,"Thread " + Thread.currentThread().getName() + " stopped");
		}
	}

	public SensorReportEngineManager(String name, List<ReportStore> stores, List<Long> intervals, List<Long> delays, boolean autoGC, 
			ReportEngineParameters params, String reportConfigXml, VirtualFieldPopulator virtualFieldPopulator, EventReceiver eventReceiver) {
		super(name, stores, intervals, delays, autoGC, params, reportConfigXml, virtualFieldPopulator, eventReceiver);
	}

	public SensorReportEngineManager(String name, List<ReportStore> stores, List<Long> intervals, List<Long> delays, boolean autoGC,
			ReportEngineParameters params, String reportConfigXml, VirtualFieldPopulator virtualFieldPopulator) {
		super(name, stores, intervals, delays, autoGC, params, reportConfigXml, virtualFieldPopulator);
	}
	
	//Initialize thread to read zmq data
	public void initializeHPMThread(){
		//Start thread for receiving hpm event 
		hpmThread = new Thread(new HPMEventProcessor());
		// Each call starts another receiver thread, and only the latest one is kept in hpmThread.
		hpmThread.start();
	}

	protected BucketRotator createTopNBucketRotator() {
		// The rotator is kept so setStop() can stop it. setStop() relies on this method having run
		// first.
		sensorTopNBucketRotator = new SensorTopNBucketRotator( this, _rotatorParams );
		return sensorTopNBucketRotator;
	}
	
	//Counter for total eps calculation
	private static AtomicLong totalEps = new AtomicLong( 0 );
		
	@Override
	public void processEvent(QueryRecord eventRecord) {
		super.processEvent(eventRecord);
		// Counts records processed since the last getTotalInstEps() call. The counter is static,
		// so all instances share it.
		totalEps.addAndGet(1);
	}

	public static final long getTotalInstEps() {
		// The read and the reset happen in one atomic step, so no increment made between them is
		// lost. For example, if 1200 records arrive since the last call, this returns 1200 and the
		// count starts again from 0.
		return totalEps.getAndSet( 0 );
	}
	
	@Override
	public void setStop() {
		logger.info("{}: {}", _clazz, "Shutting down SensorReportEngine");
		// hpmThread sees stop within HPM_RECEIVE_TIMEOUT_MILLIS, then disconnects its receiver.
		if( hpmThread != null ) {
			logger.info("{}: {}", _clazz, "Shutting down hpm receiver thread");
		}
		super.setStop();
		// Throws NullPointerException if createTopNBucketRotator() has not been called.
		sensorTopNBucketRotator.stop();
	}
	
	/**
	 * <li>Disable reports that are passed in the reportEngineNames with comma separation as String</li>
	 * <li>Disabled report engines can be enabled later by calling the method with null or empty string value for report engine names.</li>
	 * <li>Never disable reports (see getNeverDisableReportNames) will never be disabled.
	 * @param reportEngineNames comma separated report engine names to disable
	 * @see #disableReportEngines(Set)
	 * @see #getNeverDisableReportNames()
	 */
	public void disableReportEngines(String reportEngineNames){
		if( reportEngineNames == null){
			// Null is treated as empty, which enables every engine except those kept by the
			// never-disable list.
			reportEngineNames="";
		}
		//parse one at a time and add it to set, assuming report names never have a comma.
		Set<String> names = new HashSet<String>();
		// Each name is trimmed, so " a, b ,c" becomes {"a","b","c"}. An empty input gives {""}.
		String[] namesArr = reportEngineNames.split(",");
		for(String name : namesArr){
			names.add(name.trim());
		}
		disableReportEngines(names);
	}

	/**
	 * <li>Disable the reports whose names are in reportEngineNames; all other report engines are enabled</li>
	 * <li>Disabled report engines can be enabled later by calling the method with an empty set of report engine names.</li>
	 * <li>Never disable reports (see getNeverDisableReportNames) will never be disabled.
	 * @param reportEngineNames report engine names to disable
	 * @see #disableReportEngines(String)
	 * @see #getNeverDisableReportNames()
	 */
	public synchronized void disableReportEngines(Set<String> reportEngineNames){
		// The system property is read on every call, so changes to it apply at the next call.
		Set<String> neverDisableReportNames = getNeverDisableReportNames();
		// Every engine's state is set on each call, so the given set replaces the previous
		// disabled set rather than adding to it. Every engine must be a TopNReportEngine, or the
		// cast throws.
		for(String reportEngineName : _reportEngines.keySet()){
			TopNReportEngine reportEngine = (TopNReportEngine) _reportEngines.get(reportEngineName);
			//disable if requested and not in the never disable list
			boolean disable = reportEngineNames.contains(reportEngineName) && !neverDisableReportNames.contains(reportEngineName);
			logger.info("{}: {}", this.getClass().getName(), "Setting disabled state: report engine name="+reportEngineName+", disable="+disable);
			reportEngine.setDisabled(disable);
		}
	}

	/**
	 * 
	 * The report names that must never be disabled.
	 * 
	 * set it via -Dnever.disable.reports=Uri Regex Report (comma separated for multiple reports)
	 * @return names of the reports that must never be disabled
	 */
	public Set<String> getNeverDisableReportNames() {
		String neverDisableReports = System.getProperty("never.disable.reports");
		Set<String> neverDisableReportNames = new HashSet<String>();
		if( neverDisableReports != null ) {
			String[] names = neverDisableReports.split(",");
			for( String name : names) {
				// Blank entries are skipped, so "A,,B " gives {"A","B"}.
				if( ! name.trim().isEmpty() ) {
					neverDisableReportNames.add( name.trim() );
				}
			}
		}
		return neverDisableReportNames;
	}

	/**
	 * Split the report configs into enabled and disabled ones
	 * @param enabledConfigs receives the configs of enabled report engines
	 * @param disabledConfigs receives the configs of disabled report engines
	 */
	public void getReportEngineConfigs(Collection<XmlReportConfig> enabledConfigs, Collection<XmlReportConfig> disabledConfigs) {
        for (XmlReportConfig xmlConfig : _reportConfigs) {        	
        	// Assumes every config name has a matching engine. A missing one makes reportEngine
        	// null and throws here.
        	TopNReportEngine reportEngine = (TopNReportEngine)_reportEngines.get(xmlConfig.name);
        	if(reportEngine.isDisabled()){        		
        		disabledConfigs.add(xmlConfig);
        	} else {
        		enabledConfigs.add(xmlConfig);
        	}
        }
	}
	
	/**
	 * <li>Disable report engines based on the parameter provided in report.conf file</li>
	 * <li>The parameter is disable.report.engines with report engine names separated by comma</li>
	 */
	public void disableReportEnginesFromConfig() {
		Properties prop = getReportConfProperties();
		// Requires report.conf.file to be set. Otherwise the properties are null and this call
		// throws NullPointerException.
		disableReportEngines(prop.getProperty("disable.report.engines"));
	}
	
	/**
	 * <li>Disable report engines and save it into the report.conf property file</li>
	 * <li>The parameter is disable.report.engines with report engine names separated by comma</li>
	 */
	public void disableReportEnginesAndSaveToConfig(String reportEngineNamesToDisable) throws IOException {
		// The engines are updated before the file is written. If the write fails, the in-memory
		// state has changed but the file has not. The argument must not be null, because
		// Properties rejects null values.
		disableReportEngines(reportEngineNamesToDisable);		
		Properties prop = getReportConfProperties();
		prop.setProperty("disable.report.engines", reportEngineNamesToDisable);
		// Passing false truncates the file. Every loaded key is written back, so other settings
		// are kept.
		try (OutputStream out = new FileOutputStream(System.getProperty("report.conf.file"), false)) {
			prop.store(out, "");
		}
	}
	
	/**
	 * <li>Read report engine property file from system property 'report.conf.file'</li>
	 * @return the loaded properties, or null if the system property is not defined
	 */
	public Properties getReportConfProperties() {
		String reportConfigFile = System.getProperty("report.conf.file");
		if(reportConfigFile != null && !reportConfigFile.trim().isEmpty() ) {
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(reportConfigFile)) {		
				// A missing file yields empty Properties, not null; a failing read throws.
				prop.load(in);
			}catch (FileNotFoundException fe) {
				//Retain Empty Properties
			}catch (IOException ioe) {
				// Not read: empty properties would be stored back over the file's settings
				throw new UncheckedIOException("Could not read " + reportConfigFile, ioe);
			}	
			return prop;
		} else {
			logger.error("{}: {}", this.getClass().getName(), "System property report.conf.file is not defined");
			return null;
		}
	}
}
