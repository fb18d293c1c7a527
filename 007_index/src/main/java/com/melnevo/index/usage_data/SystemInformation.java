package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SystemInformation {

	@JsonProperty("javaVersion")
	private final String javaVersion;

	@JsonProperty("operatingSystem")
	private final String operatingSystem;

	/**
	 * Both values are stored as given; the collector passes "unknown" for any value it could not
	 * find.
	 */
	public SystemInformation(String javaVersion, String operatingSystem) {
		this.javaVersion = javaVersion;
		this.operatingSystem = operatingSystem;
	}

	/** Returns the Java version collected in this {@link SystemInformation} object. */
	public String getJavaVersion() {
		return javaVersion;
	}

	/** Returns the operating system collected in this {@link SystemInformation} object. */
	public String getOperatingSystem() {
		return operatingSystem;
	}
}
