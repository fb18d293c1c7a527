package com.melnevo.service.resource.compare;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * Holder for the location (uniform path, commit and optional line number) of a file taking part in a diff.
 */
public class DiffInputLocation {

	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("commit")
	private final CommitDescriptor commit;

	@JsonProperty("lineNumber")
	private final @Nullable Integer lineNumber;

	/**
	 * Leaves the line number null, which the nullable field allows; the line number is optional.
	 */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit) {
		this(uniformPath, commit, null);
	}

	/**
	 * Stores all three values as given; only the line number may be null.
	 */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit, Integer lineNumber) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}
}
