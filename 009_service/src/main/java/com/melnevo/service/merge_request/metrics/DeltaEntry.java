package com.melnevo.service.merge_request.metrics;

/**
 * @param change the kind of the change; this is based on the delta, but this way its unique for a certain sub-metric
 */
record DeltaEntry(double delta, double startValue, double endValue, EChangeType change) {

	/**
	 * Returns a copy that keeps only the end value: delta 0 and start equal to end, marked as
	 * unchanged.
	 */
	public DeltaEntry unchangedAtEnd() {
		return new DeltaEntry(0, endValue, endValue, EChangeType.UNCHANGED);
	}
}
