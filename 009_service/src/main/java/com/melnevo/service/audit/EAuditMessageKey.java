package com.melnevo.service.audit;

/**
 * Enumeration of message keys which are used in the audit export.
 */
public enum EAuditMessageKey {
	/**
	 * key of application project.
	 */
	APPLICATION_PROJECT("project.application"),
	/**
	 * key of test project.
	 */
	TEST_PROJECT("project.test"),
	/**
	 * key of all projects.
	 */
	ALL_PROJECT("project.all"),
	/**
	 * key of Nesting depth.
	 */
	NESTING_DEPTH_METRIC("metric.structure.nestingDepth"),
	/**
	 * key of Method Length.
	 */
	METHOD_LENGTH_METRIC("metric.structure.methodLength"),
	/**
	 * key of File size metric.
	 */
	FILE_SIZE_METRIC("metric.structure.fileSize"),
	/**
	 * key of structure metric sum.
	 */
	STRUCTURE_METRIC_SUM("metric.structure.sum"),

	/**
	 * key of redundancy metric.
	 */
	REDUNDANCY_METRICS("metric.redundancy"),
	/**
	 * key of number of clones metric.
	 */
	NUMBER_OF_CLONES_METRIC("metric.redundancy.numberOfClones"),
	/**
	 * key of longest clone metric.
	 */
	LONGEST_CLONE_METRIC("metric.redundancy.longestClone"),
	/**
	 * key of most frequent clone metric.
	 */
	MOST_FREQUENT_CLONE_METRIC("metric.redundancy.mostFrequentClone"),
	/**
	 * key of clone coverage metric.
	 */
	CLONE_COVERAGE_METRIC("metric.redundancy.cloneCoverage"),

	/**
	 * key of missing interface comments metric.
	 */
	MISSING_COMMENTS_METRICS("metric.documentation.missingInterfaceComments"),
	/**
	 * key of type comments metric.
	 */
	TYPE_COMMENTS_METRIC("metric.documentation.typeComments"),
	/**
	 * key of method comments metric.
	 */
	METHOD_COMMENTS_METRIC("metric.documentation.methodComments"),
	/**
	 * key of attribute comments metric.
	 */
	ATTRIBUTE_COMMENTS_METRIC("metric.documentation.attributeComments"),
	/**
	 * key of all comments metric.
	 */
	ALL_COMMENTS_METRIC("metric.documentation.allComments"),
	/**
	 * key of metric header name.
	 */
	METRIC_HEADER("metric.header");

	/**
	 * Must match a key in the AuditExport resource bundle, or EAuditExportLanguage.getMessage
	 * fails for that constant.
	 */
	private final String messageKey;

	/**
	 * Each constant's string is a dotted bundle key such as "metric.structure.fileSize", looked up
	 * per locale.
	 */
	EAuditMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	/**
	 * Gets the message key.
	 */
	public String getMessageKey() {
		return messageKey;
	}
}
