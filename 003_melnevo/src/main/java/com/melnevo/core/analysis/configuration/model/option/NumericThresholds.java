package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

/**
 * Any set of two numeric values to denote color thresholds. The semantics are defined by the user of this type.
 */
public class NumericThresholds implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private int yellowThreshold;

	@JsonProperty
	private int redThreshold;

	/** Constructor */
	@JsonCreator
	public NumericThresholds(@JsonProperty int yellowThreshold, @JsonProperty int redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** @return yellow threshold */
	public int getYellowThreshold() {
		return yellowThreshold;
	}

	/** @return red threshold */
	public int getRedThreshold() {
		return redThreshold;
	}

	/**
	 * Multiply yellow/red thresholds.
	 */
	public void multiply(int factor) {
		yellowThreshold *= factor;
		redThreshold *= factor;
	}
}
