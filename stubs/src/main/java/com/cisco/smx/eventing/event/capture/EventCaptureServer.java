// Stand-in for the eventing framework's EventCaptureServer: a Netty 3 TCP server whose pipeline queues events.
package com.cisco.smx.eventing.event.capture;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.event.Event;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Listens on its port; the pipeline of {@link #getChannelPipelineFactory()} decodes the connections'
 * data and puts the events in {@link #getQueue()}.
 */
public abstract class EventCaptureServer {
	private static final String clazz = EventCaptureServer.class.getName();

	protected final String componentName;
	protected final int serverPort;
	private final BlockingQueue<Event> queue;
	private final EvComponentStatistics statistics;
	private ServerBootstrap bootstrap;
	private Channel serverChannel;

	public EventCaptureServer(String componentName, int serverPort, int queueCapacity) {
		this.componentName = componentName;
		this.serverPort = serverPort;
		this.queue = new ArrayBlockingQueue<Event>(queueCapacity);
		this.statistics = new EvComponentStatistics(componentName);
	}

	protected abstract ChannelPipelineFactory getChannelPipelineFactory();

	public String getComponentName() {
		return componentName;
	}

	/** @return the statistics object of the given class, or null if the server keeps none of it */
	public Object getStatistics(Class<?> type) {
		return type.isInstance(statistics) ? statistics : null;
	}

	public BlockingQueue<Event> getQueue() {
		return queue;
	}

	/** This server has no SSL transport. */
	public boolean isSslEnabled() {
		return false;
	}

	/** This server has no SSL transport, hence no SSL context to build the connections' SSL engines from. */
	public SSLContext getSslContextFactory() {
		return null;
	}

	public synchronized void start() {
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(getChannelPipelineFactory());
		bootstrap.setOption("child.tcpNoDelay", true);
		serverChannel = bootstrap.bind(new InetSocketAddress(serverPort));
		LogUtil.info(clazz, componentName + " listening on port " + serverPort);
	}

	public synchronized void stop() {
		if (bootstrap != null) {
			serverChannel.close().awaitUninterruptibly();
			bootstrap.releaseExternalResources();
			bootstrap = null;
			LogUtil.info(clazz, componentName + " stopped, " + statistics);
		}
	}
}
