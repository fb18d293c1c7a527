package com.melnevo.index.repository.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes how an element changed in the last commit. This is not a full history, but only the last change that
 * happened to it.
 */
@IndexValueClass
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/**
	 * The class is stored in serialized form by the history index, so changing fields affects
	 * reading entries already written.
	 */
	private static final long serialVersionUID = 1L;

	/** {@link #changeType} */
	protected static final String CHANGE_TYPE_PROPERTY = "changeType";

	/** {@link #originPath} */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";

	/** {@link #originCommit} */
	protected static final String ORIGIN_COMMIT_PROPERTY = "originCommit";

	/** {@link #changeEntryOrigin} */
	protected static final String CHANGE_ENTRY_ORIGIN_PROPERTY = "changeEntryOrigin";

	/** The type of change recorded in {@link CommitAssociatedObjectBase#getCommit()}. */
	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EElementHistoryChangeType changeType;

	/**
	 * The origin of the element. This is only changed in case of a copy or move and points to the original path of the
	 * element before the change happened. This value should not point to the current entry.
	 */
	@JsonProperty(ORIGIN_PATH_PROPERTY)
	private final @Nullable String originPath;

	/**
	 * The commit descriptor of the {@link #originPath}. Only this commit in combination with the given origin path
	 * points to the origin.
	 */
	@JsonProperty(ORIGIN_COMMIT_PROPERTY)
	private final @Nullable CommitDescriptor originCommit;

	/**
	 * The enum describing the reason why the commit was included in the index.
	 */
	@JsonProperty(CHANGE_ENTRY_ORIGIN_PROPERTY)
	private final @Nullable EChangeEntryOrigin changeEntryOrigin;

	/** Constructor for change types that do not change the origin of the element. */
	public ElementHistoryEntry(EElementHistoryChangeType changeType,
							   CommitDescriptor commit,
							   @Nullable EChangeEntryOrigin changeEntryOrigin) {
		// The commit passed here is the commit in which the change happened, not the origin
		// commit.
		super(commit);

		// Only ADD, EDIT, DELETE and EXTERNAL_ANALYSIS_UPLOAD are allowed here; MOVE and COPY need
		// an origin and must use the other constructor. A new change type must be added either
		// here or to ORIGIN_CHANGE, or it can never be built.
		Preconditions.checkState(
				changeType == EElementHistoryChangeType.ADD ||
						changeType == EElementHistoryChangeType.EDIT ||
						changeType == EElementHistoryChangeType.DELETE ||
						changeType == EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD,
				"You cannot instantiate an ElementHistoryEntry for a changed origin when no origin path and origin version are given."
		);

		this.changeType = changeType;
		// Both origin fields stay null for these change types, and toString relies on originPath
		// being null to leave out the origin part.
		this.originPath = null;
		this.originCommit = null;
		this.changeEntryOrigin = changeEntryOrigin;
	}

	/**
	 * Constructor for MOVE and COPY, where the element came from originPath as it was at
	 * originCommit.
	 */
	public ElementHistoryEntry(@NonNull String originPath,
							   @NonNull CommitDescriptor originCommit,
							   CommitDescriptor commit,
							   EElementHistoryChangeType changeType,
							   @Nullable EChangeEntryOrigin changeEntryOrigin) {
		super(commit);

		// originCommit is not checked at runtime; only the nullness annotation covers it.
		CCSMAssert.isNotNull(originPath,
				"Should not instantiate an element history for a change in origin with an origin path of null");
		// Fails with IllegalStateException for any type outside ORIGIN_CHANGE, so ADD, EDIT,
		// DELETE or an upload cannot carry an origin.
		Preconditions.checkState(EElementHistoryChangeType.ORIGIN_CHANGE.contains(changeType),
				"You cannot instantiate an ElementHistoryEntry for a changed origin without specifying an origin change type. Currently using: %s",
				changeType);

		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeEntryOrigin = changeEntryOrigin;
	}

	/** Copy constructor */
	protected ElementHistoryEntry(ElementHistoryEntry other) {
		super(other.getCommit());
		this.changeType = other.changeType;
		this.originPath = other.originPath;
		this.originCommit = other.originCommit;
		this.changeEntryOrigin = other.changeEntryOrigin;
	}

	/** Constructor intended for Jackson deserialization. */
	@JsonCreator
	protected ElementHistoryEntry(@JsonProperty(CHANGE_TYPE_PROPERTY) EElementHistoryChangeType changeType,
								  @JsonProperty(ORIGIN_PATH_PROPERTY) @Nullable String originPath,
								  @JsonProperty(ORIGIN_COMMIT_PROPERTY) @Nullable CommitDescriptor originCommit,
								  @JsonProperty("commit") CommitDescriptor commit,
								  @JsonProperty(CHANGE_ENTRY_ORIGIN_PROPERTY) @Nullable
								  EChangeEntryOrigin changeEntryOrigin) {
		// Skips the checks of the public constructors so stored entries are read back as they were
		// written, even if a type and origin combination would now be rejected.
		super(commit);
		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeEntryOrigin = changeEntryOrigin;
	}

	/** Returns {@link #changeType} */
	public EElementHistoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns {@link #originPath} */
	public @Nullable String getOriginPath() {
		return originPath;
	}

	/** Returns {@link #originCommit} */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** Returns {@link #changeEntryOrigin} */
	public @Nullable EChangeEntryOrigin getChangeEntryOrigin() {
		return changeEntryOrigin;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		result.append(" @ ");
		result.append(getCommit());
		if (originPath != null) {
			result.append(" origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		}

		return result.toString();
	}

	@Override
	public int hashCode() {
		// Includes the base class hash so it stays consistent with equals, which also calls
		// super.equals.
		return Objects.hash(super.hashCode(), changeType, originPath, originCommit, changeEntryOrigin);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses exact class comparison, so a subclass instance is never equal to a plain entry with
		// the same fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		ElementHistoryEntry that = (ElementHistoryEntry) o;
		return
				changeType == that.changeType &&
						Objects.equals(originPath, that.originPath) &&
						Objects.equals(originCommit, that.originCommit) &&
						Objects.equals(changeEntryOrigin, that.changeEntryOrigin);
	}
}
