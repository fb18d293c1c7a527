package com.melnevo.index.testgap.dotnet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A serializable data class holding the name and timestamp of a version. */
public class DotNetVersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String COMMIT_PROPERTY = "commit";

	/**
	 * The same constants name JSON fields and creator parameters so serialization round-trips.
	 */
	@JsonProperty(NAME_PROPERTY)
	private final String name;
	@JsonProperty(COMMIT_PROPERTY)
	private final CommitDescriptor commit;

	/** The constructor. */
	@JsonCreator
	public DotNetVersionInfo(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
		this.name = name;
		this.commit = commit;
	}

	/** Returns the version name. */
	public String getName() {
		return name;
	}

	/** Returns the version timestamp. */
	public CommitDescriptor getTimestamp() {
		return commit;
	}

	@Override
	public String toString() {
		// Throws NullPointerException if commit is null.
		return name + "@" + commit.toServiceCallFormat();
	}
}
