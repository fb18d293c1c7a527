package com.melnevo.index;

import java.util.Collection;

/**
 * A value that is counted in a counter set metric (e.g. an enum constant), with the name under
 * which it is shown in the UI.
 */
public interface ICounterSetMetricValue {

	/** Returns the name of this value as shown in the UI. */
	String toUiMetricValueName();

	/** Returns the UI names of all possible values of this metric, including this one. */
	Collection<String> allUiMetricValueNames();
}
