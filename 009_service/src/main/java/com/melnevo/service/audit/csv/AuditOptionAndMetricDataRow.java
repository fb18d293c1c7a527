package com.melnevo.service.audit.csv;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Class to encapsulate the data structure that is needed for export to the MCML
 * data format.<br>
 * The field {@link #metricValue} is optional, i.e. it may be <code>null</code>.
 * <br>
 * Some examples with {@link #optionName}="AccessSpecifier",
 * {@link #optionValue}="private", and varying {@link #metricValue}:<br>
 * 5 -> For all methods with the access specifier private the data set
 * summarizes, that 5 times a specific finding occurred in this data set.<br>
 * 0 -> This is semantically equivalent to "not existing".<br>
 * null -> No metric value is given for the methods with the access specifier
 * private.
 */
public class AuditOptionAndMetricDataRow implements Comparable<AuditOptionAndMetricDataRow> {

	/** @see #AuditOptionAndMetricDataRow */
	private String qualityIndicator;

	/** @see #AuditOptionAndMetricDataRow */
	private String analysisGroup;

	/** @see #AuditOptionAndMetricDataRow */
	private String optionName;

	/** @see #AuditOptionAndMetricDataRow */
	private String optionValue;

	/** @see #AuditOptionAndMetricDataRow */
	private Object metricValue;

	/** Constructor <b>with</b> metric value */
	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			String optionValue, Object metricValue) {

		// Only these three are checked because compareTo dereferences qualityIndicator,
		// analysisGroup and optionName; optionValue and metricValue may be null.
		CCSMAssert.isNotNull(qualityIndicator);
		CCSMAssert.isNotNull(analysisGroup);
		CCSMAssert.isNotNull(optionName);

		this.qualityIndicator = qualityIndicator;
		this.analysisGroup = analysisGroup;
		this.optionName = optionName;
		this.optionValue = optionValue;
		this.metricValue = metricValue;
	}

	/** Constructor for <b>no</b> metric value */
	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			String optionValue) {
		// A null metric value makes this row sort after rows of the same quality indicator and
		// analysis group that carry a metric value.
		this(qualityIndicator, analysisGroup, optionName, optionValue, null);
	}

	/**
	 * Returns the quality indicator.
	 */
	public String getQualityIndicator() {
		return qualityIndicator;
	}

	/**
	 * Returns the analysis group.
	 */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/**
	 * Returns the option name.
	 */
	public String getOptionName() {
		return optionName;
	}

	/**
	 * Returns the option value.
	 */
	public String getOptionValue() {
		return optionValue;
	}

	/**
	 * Returns the metric value.
	 */
	public Object getMetricValue() {
		return metricValue;
	}

	/**
	 * We sort all rows of this data structure primarily by
	 * {@link #qualityIndicator} and secondarily by {@link #analysisGroup}.
	 * <br>
	 * Further, the sorting is such that those with metric values will be shown
	 * first, then rows are sorted by {@link #optionName}.
	 */
	@Override
	public int compareTo(AuditOptionAndMetricDataRow other) {
		if (other == null) {
			return 1;
		}

		// The order is: quality indicator, then analysis group, then rows with a metric value
		// before rows without one, then option name; optionValue is never compared.
		int result = getQualityIndicator().compareTo(other.getQualityIndicator());
		if (result != 0) {
			return result;
		}

		result = getAnalysisGroup().compareTo(other.getAnalysisGroup());
		if (result != 0) {
			return result;
		}

		// Rows without a metric value sort last within their group; a metric value of 0 still
		// counts as present here.
		if (getMetricValue() == null && other.getMetricValue() != null) {
			return 1;
		}
		if (getMetricValue() != null && other.getMetricValue() == null) {
			return -1;
		}

		// Two rows equal in every compared key give 0 even when their option values differ, so a
		// sorted set keeps only one of them.
		return getOptionName().compareTo(other.getOptionName());
	}

}
