package org.solmerio.engine.persistence.index;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A uniform path within a partition (e.g. of an external upload). The string form is the key form used by the
 * partition indexes: <code>partition#!#uniformPath</code>.
 */
public final class PartitionAndPath implements Serializable, Comparable<PartitionAndPath> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path, as string. */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/**
	 * Creates the partition and path of a coverage unit. Paths that are already test execution or execution unit
	 * uniform paths are kept; other paths are test paths from a report and are converted to test execution paths.
	 */
	public static PartitionAndPath forCoverageUnit(String partition, String path) {
		if (UniformPath.isValidPath(path)) {
			UniformPath uniformPath = UniformPath.parse(path);
			if (uniformPath.isTestExecutionPath() || uniformPath.isExecutionUnit()) {
				return new PartitionAndPath(partition, path);
			}
		}
		return new PartitionAndPath(partition,
				TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(path).toString());
	}

	/**
	 * Returns a serializer storing the key form (see {@link #toString()}) as UTF-8 bytes, so a key with an empty path
	 * is the prefix of all keys of its partition.
	 */
	public static ISerializer<PartitionAndPath, byte[]> keySerializer() {
		return ISerializer.<PartitionAndPath, String> of(PartitionAndPath::toString, PartitionAndPath::fromKey)
				.andThen(ISerializer.forString());
	}

	/** Parses the key form (see {@link #toString()}). */
	private static PartitionAndPath fromKey(String key) {
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2);
		return new PartitionAndPath(parts[0], parts[1]);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path as string. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the parsed uniform path. */
	public UniformPath toUniformPath() {
		return UniformPath.parse(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof PartitionAndPath that && partition.equals(that.partition)
				&& uniformPath.equals(that.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	/** Orders by partition, then by uniform path. */
	@Override
	public int compareTo(PartitionAndPath other) {
		int result = partition.compareTo(other.partition);
		if (result != 0) {
			return result;
		}
		return uniformPath.compareTo(other.uniformPath);
	}

	/** Returns the key form <code>partition#!#uniformPath</code>. */
	@Override
	public String toString() {
		return partition + PartitionIndexBase.KEY_SEPARATOR + uniformPath;
	}
}
