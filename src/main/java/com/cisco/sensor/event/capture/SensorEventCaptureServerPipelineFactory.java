/*
 * Builds a fresh pipeline for each connection. The pipeline holds an optional SSL handler, then
 * the frame decoder that splits the byte stream into blocks, then the data decoder that turns
 * blocks into queued events.
 */
package com.cisco.sensor.event.capture;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

public class SensorEventCaptureServerPipelineFactory implements ChannelPipelineFactory {
	private SensorEventCaptureServer server = null;
	
	public SensorEventCaptureServerPipelineFactory(SensorEventCaptureServer server) {
		this.server = server;
	}
	
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline p = Channels.pipeline();
		if (server.isSslEnabled()) {
			// SSL is added only when it is enabled and a context factory exists; otherwise the
			// stream is read unencrypted.
			if (server.getSslContextFactory() != null) {
				// the SSL handler comes first, so the block decoders read the decrypted stream
				SSLEngine engine = server.getSslContextFactory().createSSLEngine();
				engine.setUseClientMode(false);
				p.addLast("ssl", new SslHandler(engine));
			}
		}
		// New decoder instances are created per pipeline because the frame decoder keeps
		// per-connection buffered bytes.
		p.addLast("frameDecoder", new SensorEvBlockFrameDecoder());
		p.addLast("dataDecoder", new SensorEvBlockDataDecoder(server));
		return p;
	}
}
