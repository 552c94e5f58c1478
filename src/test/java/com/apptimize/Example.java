/*
 * Wires the same queue chain as the tests, with an upload destination that prints each item.
 * Output shows the listener and the variant, then color as red and, once stored, blue. The
 * purchase event and a mismatch report are printed as uploaded only at the final flushQueues.
 */
package com.apptimize;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: builds a client on the Robolectric application context, runs an experiment, reads a variable,
 * tracks an event and flushes the queues. Run with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static class Checkout extends ApptimizeTest {
		public void baseline() {
			System.out.println("experiment ran: baseline");
		}

		public void greenButton() {
			System.out.println("experiment ran: greenButton");
		}
	}

	@Test
	public void run() {
		EventQueue uploadQueue = new EventQueue(item -> System.out.println("uploaded: " + item));
		EventQueue eventQueue = new EventQueue(uploadQueue.getHandler()::post);
		DataStore dataStore = new DataStore(eventQueue);
		ExperimentManager manager = new ExperimentManager(dataStore, uploadQueue);
		ApptimizeClient client = new ApptimizeClient(dataStore, new Store(), manager,
				RuntimeEnvironment.getApplication(), "example-key", eventQueue, uploadQueue, new ApptimizeOptions());

		client.setExperimentListener((tag, variant) -> System.out.println("listener: " + tag + " ran " + variant));
		// The descriptor names greenButton, so runTest should call that method instead of
		// baseline.
		client.setValue("checkout", new TestDescriptor("checkout", "greenButton", false, null, null));
		client.runTest("checkout", new Checkout());

		ApptimizeVar<String> color = new ApptimizeVar<String>("color", String.class, null, "red");
		System.out.println("color before: " + client.getVariableValue(color));
		client.setValue("color", "blue");
		System.out.println("color after: " + client.getVariableValue(color));

		client.trackEvent("purchase", new EventData("checkout screen"), Collections.<String, Object>singletonMap("item", "book"));
		// 7 is stored typed Integer, so the String variable read next gives red and posts
		// TYPE_MISMATCH to await the flush.
		client.setValue("color", 7);
		client.getVariableValue(color);
		System.out.println("session: " + client.getSessionInfo().getSessionId());
		client.flushQueues();
	}
}
