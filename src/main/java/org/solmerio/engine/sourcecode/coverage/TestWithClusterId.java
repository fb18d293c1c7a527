package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A test that is available for execution, as given in a test impact request: its path (as in test reports), the
 * type of uniform path it denotes, the hash of its content, its partition and the id of the cluster it is assigned
 * to. Tests of the same cluster are prioritized together.
 */
public class TestWithClusterId {

	/** The slash separated path of the test as in test reports, i.e. without type prefix. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The type of uniform path the test denotes (test execution or execution unit). */
	@JsonProperty("type")
	private final UniformPath.EType type;

	/** A hash that changes whenever the content of the test changes. */
	@JsonProperty("hash")
	private final @Nullable String hash;

	/** The partition of the test. */
	@JsonProperty("partition")
	private final String partition;

	/** The id of the cluster the test is assigned to. */
	@JsonProperty("clusterId")
	public final String clusterId;

	/** Constructor. Without a type, the test denotes a test execution. */
	@JsonCreator
	public TestWithClusterId(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("type") UniformPath.@Nullable EType type, @JsonProperty("hash") @Nullable String hash,
			@JsonProperty("partition") String partition, @JsonProperty("clusterId") String clusterId) {
		this.uniformPath = uniformPath;
		if (type == null) {
			this.type = UniformPath.EType.TEST_EXECUTION;
		} else {
			this.type = type;
		}
		this.hash = hash;
		this.partition = partition;
		this.clusterId = clusterId;
	}

	/**
	 * Returns the uniform path of the test. For a test execution the slashes in the parameters of the test are
	 * escaped (see {@link TestUniformPathUtils#escapeAndConvertToTestExecutionUniformPath(String)}).
	 */
	public UniformPath toUniformPath() {
		if (type == UniformPath.EType.TEST_EXECUTION) {
			return TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(uniformPath);
		}
		return type.root().resolve(RelativeUniformPath.of(uniformPath));
	}

	/** Returns the string form of the uniform path of the test (see {@link #toUniformPath()}). */
	public String getUniformPath() {
		return toUniformPath().toString();
	}

	/** See {@link #hash}. */
	public @Nullable String getHash() {
		return hash;
	}

	/** See {@link #partition}. */
	public String getPartition() {
		return partition;
	}
}
