package com.melnevo.index.notifications;

/** Provides information about whether a metric violates a threshold or not. */
public class ThresholdViolationInfo {

	/**
	 * Mutable so setViolated can change it after construction; value and threshold stay fixed.
	 */
	private EThresholdViolationResult result;

	/** Violating/current value. */
	private final Double value;

	/** The threshold value. */
	private final Double threshold;

	public ThresholdViolationInfo(EThresholdViolationResult result, Double value, Double threshold) {
		setResult(result);
		this.value = value;
		this.threshold = threshold;
	}

	/**
	 * Creates an info without violation, value and threshold.
	 */
	public static ThresholdViolationInfo createNoViolationInfo() {
		// Value and threshold are null, which is what callers see when a metric value or threshold
		// was missing.
		return new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION, null, null);
	}

	/** Returns true if the metric violates the given threshold. */
	public boolean isViolated() {
		return getResult() == EThresholdViolationResult.VIOLATION;
	}

	/**
	 * Sets the internal violated flag, which influences what is returned from
	 * {@link #isViolated()}.
	 */
	public void setViolated(boolean violated) {
		if (violated) {
			setResult(EThresholdViolationResult.VIOLATION);
		} else {
			setResult(EThresholdViolationResult.NO_VIOLATION);
		}
	}

	/** Returns the actual value of the metric. */
	public Double getValue() {
		return value;
	}

	public Double getThreshold() {
		return threshold;
	}

	public EThresholdViolationResult getResult() {
		return result;
	}

	public void setResult(EThresholdViolationResult result) {
		this.result = result;
	}
}
