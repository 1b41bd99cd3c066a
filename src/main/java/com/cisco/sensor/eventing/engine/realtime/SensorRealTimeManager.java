/*
 * Adds a background reader that receives every event from the device shared buffer. startBGReader
 * launches a one-shot creator thread, which reads its settings from system properties and waits,
 * with bounded retries, until the shared buffer and virtual field populator exist. It then builds
 * an all-events filter from the ALL_EVENT_CONDITION property, registers the reader with the buffer
 * and runs it on a thread of its own. setStop and the creator coordinate through the volatile
 * stopped flag. Readers made by createSharedBufferRealTimeReader are linked to whatever background
 * reader exists at the time.
 */
package com.cisco.sensor.eventing.engine.realtime;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.realtime.RealTimeManager;
import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.logging.Logger;

public class SensorRealTimeManager extends RealTimeManager {
    static private final String _clazz = SensorRealTimeManager.class.getName();
    static private final Logger _logger = LogUtil.getLogger(_clazz);    
    
    /**
     * Volatile because the creator thread assigns it while setStop and
     * createSharedBufferRealTimeReader read it on other threads; it stays null until creation
     * succeeds and goes back to null if registration fails.
     */
    protected volatile SharedBufferRealTimeReader backgroundReader = null;
    protected Thread backgroundReaderThread;
    /**
     * Set by setStop and polled by both retry loops, so a stop ends the waiting early.
     */
    private volatile boolean stopped = false;

    /**
     * @param purgeTimeInMs purge time passed to the base manager
     * @param system Event System
     */
    public SensorRealTimeManager(int purgeTimeInMs, EvSystem system) {
        super(purgeTimeInMs, system);
    }

    public void startBGReader(){
        // The reader is assigned only late in the creator thread, so this check fails only once an
        // earlier creator has built one.
        if (backgroundReader == null) {
            CreateBackgroundRealTimeReader t = new CreateBackgroundRealTimeReader();
            t.start();
        } else {
            _logger.warning("skipping background reader start as it has started already");
        }
    }
    /**
     * Create a BackgroundReader, register with the sharedbuffer, and then run it
     * on its own thread
     *
     */
    private class CreateBackgroundRealTimeReader extends Thread {
        @Override
        public void run() {
            // With the defaults of 100 retries at 3000 ms each, a single wait loop can last about
            // 300 seconds.
            int backgroundReaderQueueSize = 100;
            int backgroundReaderMaxRetries = 100;
            int backgroundReaderRetryWaitTime = 3000;
            // An unset or malformed property throws NumberFormatException in parseInt and keeps its
            // default; each setting is read on its own, so the others still apply.
            try {
                backgroundReaderQueueSize = Integer.parseInt(System.getProperty("BACKGROUND_READER_QUEUE_SIZE") );
            }
            catch (NumberFormatException e) {}
            try {
                backgroundReaderMaxRetries = Integer.parseInt(System.getProperty("BACKGROUND_READER_MAX_RETRIES") );
            }
            catch (NumberFormatException e) {}
            try {
                backgroundReaderRetryWaitTime = Integer.parseInt(System.getProperty("BACKGROUND_READER_RETRY_WAIT_TIME_MILLIS") );
            }
            catch (NumberFormatException e) {}

            if ( backgroundReaderQueueSize <= 0 ){
                _logger.warning(
                    "Could not allocate BackgroundRealTimeReader: BACKGROUND_READER_QUEUE_SIZE is smaller than or equal to 0."
                );
                return;
            }

            // Try waiting until shared buffer and virtual field populator are ready.
            int retryCount = 0;
            DeviceEventSharedBuffer sharedBuffer;
            // The loop ends on equality, so a maximum of 0 allows no retries, and a negative
            // maximum leaves only readiness or a stop to end it.
            while( ( (sharedBuffer = getSharedBuffer()) == null
                    || getVirtualFieldPopulator() == null )
                    && retryCount != backgroundReaderMaxRetries && !stopped )
            {
                retryCount++;
                _logger.info(
                        "Shared buffer or virtual field populator is null, trying again : "
                        + retryCount + "/" + backgroundReaderMaxRetries
                );
                try {
                    sleep(backgroundReaderRetryWaitTime);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop keeps retrying.
                    LogUtil.error(_clazz, "exception: ", e);
                }
            }
            // Checked, not counted: the last try may find both ready.
            if ( sharedBuffer == null || getVirtualFieldPopulator() == null ){
                _logger.warning(
                    "Could not allocate BackgroundRealTimeReader: shared buffer or virtual field populator is null."
                );
                return;
            }

            // figure out the constraints that would select all records
            String conditionKey = "ALL_EVENT_CONDITION";
            String condition  = System.getProperty(conditionKey);

            if (condition == null){
                _logger.warning(
                    "Could not allocate BackgroundRealTimeReader: "
                    + conditionKey + " not available"
                );
                return;
            }

            FieldConstraints constraint = ConstraintHelper.getFilter(condition, false);

            // The queue size is used as both the default request size and the queue size.
            backgroundReader = new SharedBufferRealTimeReader("SensorBackgroundReader",
                    backgroundReaderQueueSize, backgroundReaderQueueSize,
                    constraint
            );

            retryCount = 0;
            boolean registered;
            while( !(registered = sharedBuffer.addRealTimeReader(backgroundReader))
                    && retryCount != backgroundReaderMaxRetries && !stopped )
            {
                retryCount++;
                _logger.info(
                        "Shared buffer is not ready, trying again : "
                        + retryCount + "/" + backgroundReaderMaxRetries
                );
                try {
                    sleep(backgroundReaderRetryWaitTime);
                } catch (InterruptedException e) {
                    LogUtil.error(_clazz, "exception: ", e);
                }
            }
            if ( !registered ){
                _logger.warning(
                    "Could not allocate BackgroundRealTimeReader: shared buffer is not ready."
                );
                // Cleared so that an unregistered reader is never linked to new readers and a
                // later startBGReader can try again.
                backgroundReader = null;
                return;
            }
            // A stop that came while this thread waited: the reader must not run.
            if ( stopped ){
                backgroundReader.setStop();
                return;
            }
            // Runs on a separate thread so that the creator thread can finish.
            backgroundReaderThread = new Thread(backgroundReader);
            backgroundReaderThread.start();
        }
    }

    protected VirtualFieldPopulator getVirtualFieldPopulator(){
        return (VirtualFieldPopulator)_system.getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
    }

    @Override
    public void setStop() {
        super.setStop();
        stopped = true;

        // Stop can arrive before the creator thread assigns the reader, hence the null check; the
        // creator then sees stopped and stops it.
        if ( backgroundReader != null )
            backgroundReader.setStop();
    }

    protected SharedBufferRealTimeReader createSharedBufferRealTimeReader(String name, Integer defaultRequestSize,
            Integer queueSize, FieldConstraints constraintList, boolean includeSavedEvents)
    {
        SensorSharedBufferRealTimeReader reader = new SensorSharedBufferRealTimeReader(name,
                defaultRequestSize, queueSize, constraintList);
        // May pass null if the background reader was never created, failed, or is still being set
        // up.
        reader.setBackgroundReader(backgroundReader);
        reader.setIncludeSavedEvents(includeSavedEvents);
        return reader;
    }
}
