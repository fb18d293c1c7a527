package com.melnevo.index.monitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the structure of the uploaded monitoring information in Json format. The checksum field holds a
 * placeholder that is replaced by the actual check sum after serialization. Therefore, we can easily add a check sum
 * without changing the complete .json structure.
 */
public class MonitoringInfo {

	/**
	 * Read only through JSON serialization.
	 */
	private final String instanceId;

	/**
	 * Its literal must match the placeholder that insertCheckSum replaces after serialization.
	 */
	@SuppressWarnings("unused")
	private final String checkSum = "##CHECKSUM-PLACEHOLDER##";

	/**
	 * A metric added twice under the same name keeps only the last value.
	 */
	private final Map<String, Double> metrics = new HashMap<>();

	public MonitoringInfo(String instanceId) {
		this.instanceId = instanceId;
	}

	public void addMetric(String name, double value) {
		metrics.put(name, value);
	}
}
