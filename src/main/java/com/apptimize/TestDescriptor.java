package com.apptimize;

/**
 * Stored under a test's key: the variant method that the test runs
 */
public class TestDescriptor extends StoredValue implements ApptimizeTestInfo {

	private final String tag;
	private final String methodName;

	/**
	 * @param tag         test tag
	 * @param methodName  name of the variant method to run
	 * @param usesDefault see {@link StoredValue}
	 * @param type        see {@link StoredValue}
	 * @param value       see {@link StoredValue}
	 */
	public TestDescriptor(String tag, String methodName, boolean usesDefault, String type, Object value) {
		super(type, value, usesDefault);
		this.tag = tag;
		this.methodName = methodName;
	}

	public String getTag() {
		return tag;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getVariantName() {
		return methodName;
	}
}
