package org.solmerio.engine.index.baseline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A baseline of a project: a named point in time against which changes (e.g. new findings) are measured.
 */
@IndexValueClass(containedInBackup = true)
public class BaselineInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the baseline, which is also its key in the baseline index. */
	@JsonProperty("name")
	private final String name;

	/** A description of the baseline. */
	@JsonProperty("description")
	private final @Nullable String description;

	/** The point in time of the baseline (milliseconds since the epoch). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The branch the timestamp refers to, or null for the default branch of the project. */
	@JsonProperty("branchName")
	private final @Nullable String branchName;

	/** Constructor. */
	@JsonCreator
	public BaselineInfo(@JsonProperty("name") String name, @JsonProperty("description") @Nullable String description,
			@JsonProperty("timestamp") long timestamp, @JsonProperty("branchName") @Nullable String branchName) {
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
		this.branchName = branchName;
	}

	/** Returns the name of the baseline. */
	public String getName() {
		return name;
	}

	/** Returns the point in time of the baseline (milliseconds since the epoch). */
	public long getTimestamp() {
		return timestamp;
	}
}
