package com.cisco.sensor.event.capture;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class SensorEventCaptureServerPipelineFactory implements ChannelPipelineFactory {
	private SensorEventCaptureServer server = null;
	
	public SensorEventCaptureServerPipelineFactory(SensorEventCaptureServer server) {
		this.server = server;
	}
	
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline p = Channels.pipeline();
		if (server.isSslEnabled()) {
			if (server.getSslContextFactory() != null) {
				// no SSL handler is installed in this pipeline
			}
		}
		p.addLast("frameDecoder", new SensorEvBlockFrameDecoder());
		p.addLast("dataDecoder", new SensorEvBlockDataDecoder(server));
		return p;
	}
}
