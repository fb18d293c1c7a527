package com.melnevo.core.analysis.configuration.index.model;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The source from which a set of metrics was computed. This is used in the {@link MetricThreshold} class to identify
 * which metric sub-paths thresholds are valid for.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EMetricSchemaSource {
	/** Code metric source. These are listed under the source code file path. */
	CODE_METRICS(UniformPath.EType.CODE, ""),

	/** Non code metric source. These are listed under the custom prefix path. */
	NON_CODE_METRICS(UniformPath.EType.NON_CODE),

	/** Test implementation metric source. These are listed under the test implementation prefix path. */
	TEST_IMPLEMENTATION_METRICS(UniformPath.EType.TEST_IMPLEMENTATION),

	/** Test execution metric source. These are listed under the test execution prefix path. */
	TEST_EXECUTION_METRICS(UniformPath.EType.TEST_EXECUTION),

	/** Test query metric source. These are listed under the test query prefix path. */
	TEST_QUERY_METRICS(UniformPath.EType.TEST_QUERY),

	/** Issue metric source. These are listed under the issue query prefix path. */
	ISSUE_METRICS(UniformPath.EType.ISSUE_QUERY),

	/** Specification item metric source. These are listed under the specification item query prefix path. */
	SPEC_ITEM_METRICS(UniformPath.EType.SPEC_ITEM_QUERY);

	/**
	 * The {@link UniformPath.EType} of the file paths that are valid for metrics from this source.
	 */
	private final UniformPath.EType pathType;

	/**
	 * The prefix that is used to identify the {@link EMetricSchemaSource} that should be used for determining valid
	 * metric ranges from metric thresholds.
	 */
	private final String pathPrefix;

	/** Creates new metric schema source enum entry. The prefix is the same as for the path type. */
	EMetricSchemaSource(UniformPath.EType pathType) {
		// CODE_METRICS uses the empty prefix, so it accepts any sub-path.
		this(pathType, pathType.getPrefix());
	}

	/** Creates new metric schema source enum entry. */
	EMetricSchemaSource(UniformPath.EType pathType, String prefix) {
		this.pathType = pathType;
		this.pathPrefix = prefix;
	}

	/** @see #pathType */
	public UniformPath.EType getPathType() {
		return pathType;
	}

	/** @see #pathPrefix */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Checks whether the given subPath matches the expected path prefix. If the expected path prefix is empty then this
	 * always returns true.
	 */
	public boolean isSubPathValid(String subPath) {
		if (pathPrefix.isEmpty()) {
			return true;
		}

		// Null or empty sub-paths are rejected for every source that has a prefix.
		if (StringUtils.isEmpty(subPath)) {
			return false;
		}

		return subPath.startsWith(pathPrefix);
	}

	/**
	 * Determine the expected {@link EMetricSchemaSource} from the given subPath.
	 */
	public static EMetricSchemaSource determineFromSubPath(@NonNull String subPath) {
		// CODE_METRICS is skipped because its empty prefix would match every path. The first
		// source whose prefix matches wins, so the order of the constants matters where prefixes
		// overlap.
		for (EMetricSchemaSource metricSchemaSource : values()) {
			if (metricSchemaSource == EMetricSchemaSource.CODE_METRICS) {
				continue;
			}
			String pathPrefix = metricSchemaSource.getPathPrefix();
			if (subPath.startsWith(pathPrefix)) {
				return metricSchemaSource;
			}
		}
		return EMetricSchemaSource.CODE_METRICS;
	}

}
