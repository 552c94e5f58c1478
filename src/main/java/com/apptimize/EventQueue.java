package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps what is posted to it until flushed, then hands it on
 */
public class EventQueue {

	private final Handler handler;

	/**
	 * @param destination where a flush hands on to: another queue's {@code getHandler()::post}, or the upload destination
	 */
	public EventQueue(Consumer<Object> destination) {
		handler = new Handler(destination);
	}

	public Handler getHandler() {
		return handler;
	}

	public static class Handler {

		private final Consumer<Object> destination;
		private final List<Object> waiting = new ArrayList<Object>();

		Handler(Consumer<Object> destination) {
			this.destination = destination;
		}

		public synchronized void post(Object item) {
			waiting.add(item);
		}

		/**
		 * Hands on, in order, what was posted and is still waiting
		 */
		public void flush() {
			List<Object> items;
			synchronized (this) {
				items = new ArrayList<Object>(waiting);
				waiting.clear();
			}
			for (Object item : items) {
				destination.accept(item);
			}
		}
	}
}
