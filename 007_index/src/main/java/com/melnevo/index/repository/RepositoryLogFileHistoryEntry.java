package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Represents one entry in the {@link RepositoryLogFileIndex} (short: log) augmented with history information. As such,
 * it contains information of commit as well as element history (i.e. also the origin commit, the change type, and the
 * origin path).
 */
@IndexValueClass
public class RepositoryLogFileHistoryEntry extends ElementHistoryEntry {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * @see #getUniformPath()
	 */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The uniform path of the file on this commit. The uniform path of the origin is {@link #getOriginPath}. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final UniformPath uniformPath;

	/**
	 * Instantiates a {@link RepositoryLogFileHistoryEntry} from a {@link RepositoryLogFileEntry} and corresponding
	 * {@link ElementHistoryEntry}.
	 */
	public RepositoryLogFileHistoryEntry(UniformPath uniformPath, ElementHistoryEntry elementHistory) {
		// Copies commit, origin and change type from the history entry; only the path on this
		// commit comes from the log entry.
		super(elementHistory);
		this.uniformPath = uniformPath;
	}

	/** Constructor needed for deserialization. */
	@JsonCreator
	public RepositoryLogFileHistoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) UniformPath uniformPath,
										 @JsonProperty("changeType") EElementHistoryChangeType changeType,
										 @JsonProperty("originPath") String originPath,
										 @JsonProperty("originCommit") CommitDescriptor originCommit,
										 @JsonProperty("commit") CommitDescriptor commit,
										 @JsonProperty("changeEntryOrigin") EChangeEntryOrigin changeEntryOrigin) {
		// Property names here must match the JSON written for the superclass fields, or
		// deserialization leaves those fields empty.
		super(changeType, originPath, originCommit, commit, changeEntryOrigin);
		this.uniformPath = uniformPath;
	}

	/**
	 * The uniform path of the file on this commit. The uniform path of the origin is {@link #getOriginPath}.
	 */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	@Override
	public String toString() {
		// Adds the change type to the output, unlike the plain log entry, to tell a move from an
		// add on the same path.
		return getTimestamp() + " " + uniformPath + " " + getChangeType();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class comparison keeps equals symmetric with the ElementHistoryEntry superclass,
		// which would otherwise count a plain history entry as equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		RepositoryLogFileHistoryEntry that = (RepositoryLogFileHistoryEntry) o;
		return Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals: the superclass state plus uniformPath.
		return Objects.hash(super.hashCode(), uniformPath);
	}
}
