// Stand-in for the eventing framework's EventReceiver: a ZeroMQ PULL socket connected to connectionString.
package com.cisco.smx.eventing.event.capture;

import com.cisco.smx.eventing.event.Event;

import java.net.UnknownHostException;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public abstract class EventReceiver {
	protected String connectionString;
	protected ZMQ.Socket client;
	private ZContext zContext;
	private volatile boolean connected = false;

	protected EventReceiver() {
	}

	public synchronized void connect() {
		zContext = new ZContext();
		client = zContext.createSocket(SocketType.PULL);
		client.connect(connectionString);
		connected = true;
	}

	public synchronized void disconnect() {
		connected = false;
		if (zContext != null) {
			zContext.destroy();
			zContext = null;
		}
		client = null;
	}

	/** @return whether the receiver is connected */
	public boolean getServerStatus() {
		return connected;
	}

	/**
	 * No rate is set on a receiver: a received message may be used as long as the receiver is still
	 * connected.
	 */
	public boolean waitForToken() {
		return connected;
	}

	public abstract Event getNextEvent() throws IllegalAccessException, InstantiationException, UnknownHostException;
}
