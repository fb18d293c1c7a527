package com.melnevo.index.notifications;

/**
 * Intermediate object that holds information about the whether a rule
 * threshold was violated and, if so, by how much and in what context.
 */
public class NotificationThresholdViolationInfo {

	/**
	 * Result of comparing the previous and current commit; only ADDED_VIOLATION counts as
	 * violated.
	 */
	private ENotificationThresholdViolationResult result;

	private final Double previousThreshold;

	private final Double previousValue;

	private final Double currentValue;

	private final Double currentThreshold;

	public NotificationThresholdViolationInfo(ENotificationThresholdViolationResult result, Double previousValue,
			Double previousThreshold, Double currentValue, Double currentThreshold) {
		this.result = result;

		this.currentValue = currentValue;
		this.currentThreshold = currentThreshold;

		this.previousValue = previousValue;
		this.previousThreshold = previousThreshold;
	}

	/**
	 * Creates an info stating that no rule matched.
	 */
	public static NotificationThresholdViolationInfo createNoMatchInfo() {
		// All values are null because no rule applied; callers must not expect numbers from this
		// info.
		return new NotificationThresholdViolationInfo(ENotificationThresholdViolationResult.NO_MATCH, null, null, null,
				null);
	}

	/**
	 * Whether this violation is new (in contrast to a possible previous one).
	 */
	public ENotificationThresholdViolationResult getResult() {
		return result;
	}

	public Double getPreviousValue() {
		return previousValue;
	}

	public Double getCurrentThreshold() {
		return currentThreshold;
	}

	public Double getCurrentValue() {
		return currentValue;
	}

	/** Returns whether this is actually a new violation. */
	public boolean isViolated() {
		// An existing violation that persists from the previous commit returns false here, so only
		// newly introduced violations notify.
		return getResult() == ENotificationThresholdViolationResult.ADDED_VIOLATION;
	}

	@Override
	public String toString() {
		return "NotificationThresholdViolationInfo{" + "result=" + result + ", previousThreshold=" + previousThreshold
				+ ", previousValue=" + previousValue + ", currentValue=" + currentValue + ", currentThreshold="
				+ currentThreshold + '}';
	}
}
