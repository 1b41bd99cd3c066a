// Stand-in for the eventing framework's DeviceEventSharedBuffer: recent events handed to real-time readers.
package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.event.QueryRecord;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A bounded buffer of the newest events (the oldest is dropped when it is full); its own thread hands
 * each event to every registered reader.
 */
public class DeviceEventSharedBuffer implements Runnable {
	private static final String clazz = DeviceEventSharedBuffer.class.getName();

	private final BlockingQueue<QueryRecord> buffer;
	private final List<SharedBufferRealTimeReader> readers = new CopyOnWriteArrayList<SharedBufferRealTimeReader>();
	private volatile Thread thread;

	public DeviceEventSharedBuffer(int capacity) {
		buffer = new ArrayBlockingQueue<QueryRecord>(capacity);
	}

	public synchronized void start() {
		thread = new Thread(this, "DeviceEventSharedBuffer");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		Thread t = thread;
		thread = null;
		if (t != null) {
			t.interrupt();
		}
		readers.clear();
	}

	public void add(QueryRecord record) {
		while (!buffer.offer(record)) {
			buffer.poll();
		}
	}

	/**
	 * @return false while the buffer is not running (the caller may try again later)
	 */
	public boolean addRealTimeReader(SharedBufferRealTimeReader reader) {
		if (thread == null) {
			return false;
		}
		readers.add(reader);
		return true;
	}

	public void removeRealTimeReader(SharedBufferRealTimeReader reader) {
		readers.remove(reader);
	}

	@Override
	public void run() {
		while (thread == Thread.currentThread()) {
			try {
				QueryRecord record = buffer.take();
				for (SharedBufferRealTimeReader reader : readers) {
					reader.offer(record);
				}
			} catch (InterruptedException e) {
				LogUtil.info(clazz, "shared buffer stopped");
				return;
			}
		}
	}
}
