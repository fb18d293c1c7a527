package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A pair of thresholds (yellow and red) that can be set in the UI objects.
 */
public class NumericThresholds implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String YELLOW_THRESHOLD_PROPERTY = "yellowThreshold";

	private static final String RED_THRESHOLD_PROPERTY = "redThreshold";

	/** The thresholds. */
	@JsonProperty(YELLOW_THRESHOLD_PROPERTY)
	private int yellowThreshold;

	@JsonProperty(RED_THRESHOLD_PROPERTY)
	private int redThreshold;

	/** Constructor. */
	@JsonCreator
	public NumericThresholds(@JsonProperty(YELLOW_THRESHOLD_PROPERTY) int yellowThreshold,
							 @JsonProperty(RED_THRESHOLD_PROPERTY) int redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** Returns the yellow threshold. */
	public int getYellowThreshold() {
		return yellowThreshold;
	}

	/** Returns the red threshold. */
	public int getRedThreshold() {
		return redThreshold;
	}

	/** Multiplies the thresholds by the given factor. */
	public void multiply(int factor) {
		// No overflow check: a threshold of 1,000,000,000 multiplied by 3 wraps around to a
		// negative int.
		yellowThreshold *= factor;
		redThreshold *= factor;
	}

}
