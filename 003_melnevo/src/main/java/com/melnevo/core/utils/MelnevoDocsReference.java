/*
 * Builds relative documentation paths by prefixing a topic with a fixed base; the public constants
 * are topics meant to be passed to that method.
 */
package com.melnevo.core.utils;

/**
 * References to public documentation articles/pages.
 */
public class MelnevoDocsReference {

	private static final String SERVER_DOC_BASE_URL = "documentation/";

	public static final String EXTERNAL_FINDINGS_DESCRIPTIONS =
			"reference/ui/project/external-findings-descriptions";
	public static final String EXTERNAL_METRIC_DESCRIPTION =
			"reference/ui/project/external-metric-descriptions/";

	public static String getDocsUrl(String topic) {
		// Plain concatenation adds no separator, so the findings topic yields
		// "documentation/reference/ui/project/external-findings-descriptions".
		return SERVER_DOC_BASE_URL + topic;
	}

}
