package com.melnevo.core.analysis.configuration.index.model;

/** Exception to be thrown when a metric threshold configuration is not correctly set up. */
public class MetricThresholdConfigurationException extends Exception {

	/** ID for Serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown for invalid or inconsistent setup, such as loops or missing bases.
	 */
	public MetricThresholdConfigurationException(String message) {
		super(message);
	}

	public MetricThresholdConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
