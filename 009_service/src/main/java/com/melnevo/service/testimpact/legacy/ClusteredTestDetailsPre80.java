/*
 * Holds one test from a legacy request body, read by Jackson from its uniformPath, content and
 * clusterId properties, and turns it into the engine's TestWithClusterId once a partition has been
 * chosen for it. The stored path is kept as received; only getUniformPath escapes and converts it.
 */
package com.melnevo.service.testimpact.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Test information containing the UniformPath, the actual test content and the assigned cluster id.
 */
public class ClusteredTestDetailsPre80 {

	/**
	 * One constant names both the JSON field and the matching creator parameter, so serialization
	 * and deserialization stay in step.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String CLUSTER_ID_PROPERTY = "clusterId";
	private static final String CONTENT_PROPERTY = "content";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	@JsonProperty(CONTENT_PROPERTY)
	private final @Nullable String content;

	@JsonProperty(CLUSTER_ID_PROPERTY)
	private final String clusterId;

	@JsonCreator
	public ClusteredTestDetailsPre80(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(value = CONTENT_PROPERTY) @Nullable String content,
			@JsonProperty(CLUSTER_ID_PROPERTY) String clusterId) {
		this.content = content;
		this.uniformPath = uniformPath;
		this.clusterId = clusterId;
	}

	/**
	 * Builds the escaped test-execution path anew on each call; LegacyImpactedTestsService uses
	 * this form to look tests up in the test link index.
	 */
	public String getUniformPath() {
		return TestUniformPathUtils
				.escapeAndConvertToTestExecutionUniformPath(uniformPath).toString();
	}

	public TestWithClusterId withPartition(String partition) {
		// Passes the unescaped stored path, typed as TEST_EXECUTION, and content even when null;
		// only the partition comes from the caller.
		return new TestWithClusterId(uniformPath, UniformPath.EType.TEST_EXECUTION, content, partition, clusterId);
	}

}
