/*
 * A log4j console appender that also keeps every event in memory twice: in a per-instance list
 * that getEvents drains, and in a shared log of the newest 1000 events tagged with increasing ids,
 * which getEventlog copies for callers that fetch entries after a known id.
 */
package com.valdevel.ultradoxcloudprint.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.spi.LoggingEvent;

public class InMemoryConsoleAppender extends ConsoleAppender {

	public static class LoggingEventId {
		private static Long counter = 0l;
		public LoggingEvent e;
		public long id;
		LoggingEventId(LoggingEvent ev) {
			synchronized(LoggingEventId.class) {
				// The counter is only changed here under the class lock, so appenders on different
				// instances never hand out the same id.
				this.id = ++counter;
			}
			this.e = ev;
		}
	}
	private static List<LoggingEventId> eventlog = Collections
			.synchronizedList(new LinkedList<LoggingEventId>());
	private List<LoggingEvent> events = Collections
			.synchronizedList(new ArrayList<LoggingEvent>());

	@Override
	public synchronized void doAppend(LoggingEvent event) {
		events.add(event);
		eventlog.add(new LoggingEventId(event));
		while(eventlog.size() > 1000) { // keep at most 1000 entries
			eventlog.remove(0);
		}
		super.doAppend(event);
	}

	public synchronized List<LoggingEvent> getEvents() {
		// Copying and clearing under the instance lock, which doAppend also holds, means each
		// event is returned by at most one call.
		List<LoggingEvent> clone = new ArrayList<LoggingEvent>(events);
		events.clear();
		return clone;
	}

	public static List<LoggingEventId> getEventlog() {
		return new ArrayList<>(eventlog);
	}
}
