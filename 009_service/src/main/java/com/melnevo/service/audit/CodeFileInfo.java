/*
 * Immutable value holding a file's uniform path, source lines of code and clone coverage, readable
 * from and writable to JSON under fixed property names. The static factories look both metrics up
 * by name in a metric directory index and fall back to 0 when a metric has no value.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Contains some interesting code information of a given code file. */
public class CodeFileInfo {

	/**
	 * Property names are shared by the field annotations and the creator parameters so that
	 * serialized and deserialized JSON use identical keys.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String SOURCE_LINES_OF_CODE_PROPERTY = "sourceLinesOfCode";
	private static final String CLONE_COVERAGE_PROPERTY = "cloneCoverage";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	@JsonProperty(SOURCE_LINES_OF_CODE_PROPERTY)
	private final int sourceLinesOfCode;

	@JsonProperty(CLONE_COVERAGE_PROPERTY)
	private final int cloneCoverage;

	/**
	 * Jackson uses this constructor to deserialize, binding each argument by its property name.
	 */
	@JsonCreator
	public CodeFileInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(SOURCE_LINES_OF_CODE_PROPERTY) int sourceLinesOfCode,
			@JsonProperty(CLONE_COVERAGE_PROPERTY) int cloneCoverage) {
		this.uniformPath = uniformPath;
		this.sourceLinesOfCode = sourceLinesOfCode;
		this.cloneCoverage = cloneCoverage;
	}

	/**
	 * Tries to read some information for the given {@link UniformPath} from the {@link MetricDirectoryIndex}.
	 */
	public static CodeFileInfo create(UniformPath uniformPath, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema) throws StorageException {
		// Converts the path to its string form and defers to the string-based factory.
		return create(uniformPath.toString(), metricDirectoryIndex, metricDirectorySchema);
	}

	/**
	 * Tries to read some information for the given uniformPath from the
	 * {@link MetricDirectoryIndex}.
	 */
	public static CodeFileInfo create(String uniformPath, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema) throws StorageException {
		// Each metric is fetched by its schema name; an empty Optional becomes 0, and a present
		// Number is cast to Integer before being unboxed into the int field.
		return new CodeFileInfo(uniformPath,
				(Integer) AuditUtils.getFileMetricValueAsNumber(uniformPath, metricDirectoryIndex, metricDirectorySchema,
						"Source Lines of Code").orElse(0),
				(Integer) AuditUtils.getFileMetricValueAsNumber(uniformPath, metricDirectoryIndex, metricDirectorySchema,
						"Clone Coverage").orElse(0));
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public int getSourceLinesOfCode() {
		return sourceLinesOfCode;
	}

	public int getCloneCoverage() {
		return cloneCoverage;
	}
}
