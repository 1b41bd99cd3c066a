/*
 * Capture server that installs the sensor pipeline and rate-limits queued events with a blocking
 * token bucket. The data decoder calls waitForToken before each queue insert.
 */
package com.cisco.sensor.event.capture;

import com.cisco.smx.eventing.common.ratelimit.BlockingTokenBucket;
import com.cisco.smx.eventing.event.capture.EventCaptureServer;

import org.jboss.netty.channel.ChannelPipelineFactory;

public class SensorEventCaptureServer extends EventCaptureServer {

	protected BlockingTokenBucket blockingTokenBucket;
	
	protected static final String clazz = SensorEventCaptureServer.class.getName();
	
	public SensorEventCaptureServer(String componentName, int serverPort,
			int queueCapacity) {
		super(componentName, serverPort, queueCapacity);
	}

	@Override
	protected ChannelPipelineFactory getChannelPipelineFactory() {
		return new SensorEventCaptureServerPipelineFactory(this);
	}
	
	protected boolean waitForToken() {
		return blockingTokenBucket.getToken();
	}

	/**
	 * Must be called before any frame is decoded, because waitForToken dereferences this bucket
	 * directly.
	 */
	public void setBlockingTokenBucket(BlockingTokenBucket blockingTokenBucket) {
		this.blockingTokenBucket = blockingTokenBucket;
	}	
}
