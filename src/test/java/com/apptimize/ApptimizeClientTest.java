/*
 * Tests ApptimizeClient under Robolectric, which supplies the application context and the
 * android.util.Log calls on the JVM. Each test gets a fresh chain from setUp: the data store posts
 * events to the event queue, whose flush hands them to the upload queue, whose flush appends them
 * to the uploaded list. The manager's reporter posts error codes straight to the upload queue.
 * Nothing reaches uploaded before flushQueues, so tests check the list both before and after a
 * flush, and they expect one call to move items through both queues.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each variant method appends its own name to ran. declaresChecked and failing let the tests see
 * what runTest does with a variant that declares a checked exception or throws.
 */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeClientTest {

	/**
	 * Records which of its methods ran
	 */
	public static class Recorder extends ApptimizeTest {
		/**
		 * Names of the methods run, in call order; comparing with a one-item list shows exactly
		 * one method ran.
		 */
		final List<String> ran = new ArrayList<String>();

		public void baseline() {
			ran.add("baseline");
		}

		public void variantA() {
			ran.add("variantA");
		}

		public void variantB() {
			ran.add("variantB");
		}

		/**
		 * The tests expect runTest to treat a variant that declares a checked exception as one it
		 * can't run, so baseline runs instead.
		 */
		public void declaresChecked() throws Exception {
			ran.add("declaresChecked");
		}

		/**
		 * Throws before recording anything; the tests expect runTest to return this exception
		 * rather than throw it, and not to run baseline after it.
		 */
		public void failing() {
			throw new IllegalStateException("failing");
		}
	}

	/**
	 * Gets each item the upload queue hands on at a flush, in the order handed on.
	 */
	private final List<Object> uploaded = new ArrayList<Object>();
	private ApptimizeClient client;

	@Before
	public void setUp() {
		// The event queue's destination is the upload queue's post, so an event passes through
		// both queues before it lands in uploaded.
		EventQueue uploadQueue = new EventQueue(uploaded::add);
		EventQueue eventQueue = new EventQueue(uploadQueue.getHandler()::post);
		DataStore dataStore = new DataStore(eventQueue);
		ExperimentManager manager = new ExperimentManager(dataStore, uploadQueue);
		client = new ApptimizeClient(dataStore, new Store(), manager, RuntimeEnvironment.getApplication(), "api-key",
				eventQueue, uploadQueue, new ApptimizeOptions());
	}

	/**
	 * Runs the tag on a fresh Recorder, asserts runTest returned no exception, and gives the names
	 * of the methods that ran.
	 */
	private List<String> run(String tag) {
		Recorder test = new Recorder();
		assertNull(client.runTest(tag, test));
		return test.ran;
	}

	@Test
	public void runTestRunsTheStoredVariantOfEachTagElseBaseline() {
		client.setValue("checkout", new TestDescriptor("checkout", "variantB", false, null, null));
		client.setValue("banner", new TestDescriptor("banner", "variantA", false, null, null));
		client.setValue("plain", "variantA");
		assertEquals(Arrays.asList("variantB"), run("checkout"));
		assertEquals(Arrays.asList("variantA"), run("banner"));
		assertEquals(Arrays.asList("baseline"), run("plain"));
		assertEquals(Arrays.asList("baseline"), run("unknown"));
	}

	@Test
	public void variantThatCannotRunFallsBackToBaselineAndRuntimeExceptionIsReturned() {
		client.setValue("missing", new TestDescriptor("missing", "variantC", false, null, null));
		client.setValue("checked", new TestDescriptor("checked", "declaresChecked", false, null, null));
		assertEquals(Arrays.asList("baseline"), run("missing"));
		assertEquals(Arrays.asList("baseline"), run("checked"));

		client.setValue("failing", new TestDescriptor("failing", "failing", false, null, null));
		Recorder test = new Recorder();
		RuntimeException thrown = client.runTest("failing", test);
		assertTrue(thrown instanceof IllegalStateException);
		assertTrue(test.ran.isEmpty());
	}

	@Test
	public void runTestVariantRunsTheNamedVariantWhateverIsStored() {
		client.setValue("x", new TestDescriptor("x", "variantB", false, null, null));
		Recorder test = new Recorder();
		assertNull(client.runTestVariant(test, "x", "variantA"));
		assertEquals(Arrays.asList("variantA"), test.ran);
	}

	@Test
	public void listenerHearsWhichTestRanAndTestInfosGiveEachVariant() {
		final List<String> heard = new ArrayList<String>();
		client.setExperimentListener((tag, variant) -> heard.add(tag + "=" + variant));
		client.setValue("checkout", new TestDescriptor("checkout", "variantB", false, null, null));
		client.setValue("color", "blue");
		run("checkout");
		assertEquals(Arrays.asList("checkout=variantB"), heard);

		// Test infos are keyed by tag and hold only TestDescriptor values, so the String under
		// 'color' adds nothing.
		Map<String, ApptimizeTestInfo> infos = client.getTestInfos();
		assertEquals(Collections.singleton("checkout"), infos.keySet());
		assertEquals("variantB", infos.get("checkout").getVariantName());
	}

	@Test
	public void variableReadsStoredValueElseItsDefault() {
		ApptimizeVar<String> color = new ApptimizeVar<String>("color", String.class, null, "red");
		assertEquals("red", client.getVariableValue(color));
		client.setValue(VariableKeys.getKey(color), "blue");
		assertEquals("blue", client.getVariableValue(color));
		client.deleteKey(VariableKeys.getKey(color));
		assertEquals("red", client.getVariableValue(color));

		client.setDouble("price", 2.5);
		assertEquals(2.5, client.getVariableValue(new ApptimizeVar<Double>("price", Double.class, null, 1.0)), 0);

		client.setValue("used", new StoredValue("String", "stored", true));
		assertEquals("default", client.getVariableValue(new ApptimizeVar<String>("used", String.class, null, "default")));
	}

	@Test
	public void mismatchedTypeOrSubtypeGivesDefaultAndReportsAtNextFlush() {
		client.setValue("color", 3);
		assertEquals("red", client.getVariableValue(new ApptimizeVar<String>("color", String.class, null, "red")));

		List<String> fallback = Arrays.asList("fallback");
		ApptimizeVar<List<String>> names = new ApptimizeVar<List<String>>("names", List.class, String.class, fallback);
		client.setValue("names", new StoredValue("List", Arrays.asList("a"), false));
		assertEquals(fallback, client.getVariableValue(names));
		client.setValue("names", Arrays.asList(1, 2));
		assertEquals(fallback, client.getVariableValue(names));

		assertTrue(uploaded.isEmpty());
		client.flushQueues();
		assertEquals(Arrays.asList(ErrorCode.TYPE_MISMATCH, ErrorCode.TYPE_MISMATCH, ErrorCode.TYPE_MISMATCH), uploaded);

		// The first element "a" gives the stored list subtype String, matching the variable, so
		// the list itself is returned.
		client.setValue("names", Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), client.getVariableValue(names));
	}

	@Test
	public void recordedDoublesAreKeptUnderTheirTime() {
		long before = System.currentTimeMillis();
		client.recordDouble("a", 1.0);
		client.recordDouble("b", 2.0);
		Map<String, Object> recorded = new HashMap<String, Object>();
		for (Map.Entry<Long, Map<String, Object>> timed : client.getTimedValues().entrySet()) {
			assertTrue(timed.getKey() >= before);
			recorded.putAll(timed.getValue());
		}
		assertEquals(1.0, recorded.get("a"));
		assertEquals(2.0, recorded.get("b"));
	}

	@Test
	public void scopesKeepTheirValuesApart() {
		Scope user = new Scope();
		Scope session = new Scope();
		client.setScopedValue(user, "a", 1);
		client.setScopedValues(user, Collections.<String, Object>singletonMap("b", 2));
		client.setScopedValue(session, "a", 3);
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("a", 1);
		expected.put("b", 2);
		assertEquals(expected, client.getScopedValues(user));
		client.clearScope(user);
		assertTrue(client.getScopedValues(user).isEmpty());
		assertEquals(Collections.singletonMap("a", 3), client.getScopedValues(session));
	}

	@Test
	public void trackedEventsReachTheDestinationOnceAndInOrderAtFlush() {
		EventData data = new EventData("checkout screen");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("item", "book");
		client.trackEvent("purchase", data, properties);
		client.trackEvent("share", data, new HashMap<String, Object>());
		properties.put("item", "pen");
		assertTrue(uploaded.isEmpty());

		client.flushQueues();
		assertEquals(Arrays.asList(
				new DataStore.Event("purchase", data, Collections.<String, Object>singletonMap("item", "book")),
				new DataStore.Event("share", data, new HashMap<String, Object>())), uploaded);
		client.flushQueues();
		assertEquals(2, uploaded.size());
	}

	@Test
	public void sessionIdStaysTheSameAndSessionInfoCarriesIt() {
		String id = client.getSessionId();
		assertFalse(id.isEmpty());
		assertEquals(id, client.getSessionId());
		assertEquals(id, client.getSessionInfo().getSessionId());
	}

	// the hidden property keys are all empty, so every getter reads the property whose key is ""

	@Test
	public void normalizePropertiesTrimsAllowedKeysAndRejectsOthers() throws ConfigException {
		Properties props = new Properties();
		props.setProperty("", " 42 ");
		ApptimizeClient.normalizeProperties(props);
		assertEquals(Long.valueOf(42), ApptimizeClient.getLongProperty(props));

		props.setProperty("unknown", "1");
		try {
			ApptimizeClient.normalizeProperties(props);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ConfigException);
			assertTrue(e.getMessage().contains("unknown"));
		}
	}

	@Test
	public void propertyGettersGiveValueWhenPresentElseNullOrFalse() throws ConfigException {
		Properties props = new Properties();
		assertNull(ApptimizeClient.getLongProperty(props));
		assertNull(ApptimizeClient.getBooleanProperty(props));
		assertFalse(ApptimizeClient.getEnabledFlag(props));
		assertNull(ApptimizeClient.getRawProperty(props));
		assertNull(ApptimizeClient.getConfigValue(props));
		assertNull(ApptimizeClient.getMappedType(props));
		assertNull(ApptimizeClient.getMappedCategory(props));

		props.setProperty("", "true");
		assertTrue(ApptimizeClient.getBooleanProperty(props));
		assertTrue(ApptimizeClient.getEnabledFlag(props));
		assertEquals("true", ApptimizeClient.getRawProperty(props));
		assertEquals("true", ApptimizeClient.getConfigValue(props));
		assertEquals("true", ApptimizeClient.getMappedType(props));
		assertEquals("true", ApptimizeClient.getMappedCategory(props));
		try {
			ApptimizeClient.getLongProperty(props);
			fail();
		} catch (ConfigException expected) {
		}
	}
}
