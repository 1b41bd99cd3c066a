// Stand-in for the eventing framework's SharedBufferRealTimeReader: keeps the matching events it is handed.
package com.cisco.smx.eventing.engine.realtime;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Events handed over by the shared buffer wait in an inbox; those that match the constraints are kept
 * in a queue of at most queueSize events (the oldest is dropped). Run on its own thread, the reader
 * moves the inbox to the queue as events come; otherwise {@link #getEvents(long)} does it.
 */
public class SharedBufferRealTimeReader implements Runnable {
	protected final String name;
	protected final int defaultRequestSize;
	protected final int queueSize;
	protected final FieldConstraints constraints;
	/** the kept events, oldest first; guarded by itself */
	protected final LinkedList<QueryRecord> events = new LinkedList<QueryRecord>();
	private final BlockingQueue<QueryRecord> inbox = new LinkedBlockingQueue<QueryRecord>();
	private volatile boolean stop = false;

	public SharedBufferRealTimeReader(String name, Integer defaultRequestSize, Integer queueSize, FieldConstraints constraints) {
		this.name = name;
		this.defaultRequestSize = defaultRequestSize;
		this.queueSize = queueSize;
		this.constraints = constraints;
	}

	/** Called by the shared buffer for each new event. */
	public void offer(QueryRecord record) {
		if (!stop) {
			inbox.offer(record);
		}
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				QueryRecord record = inbox.poll(500, TimeUnit.MILLISECONDS);
				if (record != null) {
					keep(record);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void setStop() {
		stop = true;
		inbox.clear();
	}

	/** @return a copy of the kept events, oldest first; they stay kept */
	public List<QueryRecord> getSavedEvents() {
		synchronized (events) {
			return new ArrayList<QueryRecord>(events);
		}
	}

	/**
	 * Takes up to the request size of kept events, oldest first, waiting at most maxWaitMillis for
	 * the request size to fill.
	 */
	public List<QueryRecord> getEvents(long maxWaitMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxWaitMillis;
		QueryRecord record;
		while ((record = inbox.poll()) != null) {
			keep(record);
		}
		long left;
		while (size() < defaultRequestSize && (left = end - System.currentTimeMillis()) > 0) {
			record = inbox.poll(left, TimeUnit.MILLISECONDS);
			if (record != null) {
				keep(record);
			}
		}
		List<QueryRecord> out = new ArrayList<QueryRecord>();
		synchronized (events) {
			while (out.size() < defaultRequestSize && !events.isEmpty()) {
				out.add(events.removeFirst());
			}
		}
		return out;
	}

	/** @return whether a handed event is kept */
	protected boolean accept(QueryRecord record) {
		return constraints.matches(record);
	}

	private void keep(QueryRecord record) {
		if (accept(record)) {
			synchronized (events) {
				events.addLast(record);
				if (events.size() > queueSize) {
					events.removeFirst();
				}
			}
		}
	}

	private int size() {
		synchronized (events) {
			return events.size();
		}
	}
}
