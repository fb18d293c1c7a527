package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.melnevo.index.repository.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;

import java.util.Comparator;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Represents the churn of an element at a re-tokenization frontier.<br>
 * See {@link RepositoryLogFileHistoryEntry} for further information.
 */
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	/**
	 * Changing this breaks Java deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;
	/** Comparator by commit timestamp first and uniform path second. */
	public static final Comparator<TokenElementChurnWithOriginInfo> TIMESTAMP_COMPARATOR =
			Comparator.comparing(TokenElementChurnWithOriginInfo::getTimestamp).thenComparing(TokenElementChurnInfo::getUniformPath);
	/** Comparator by uniform path. */
	public static final Comparator<TokenElementChurnWithOriginInfo> PATH_COMPARATOR = Comparator.comparing(TokenElementChurnInfo::getUniformPath);

	/** String name of field {@link #commit}. */
	protected static final String COMMIT_PROPERTY = "commit";

	/** String name of field {@link #latestCommitWithFilePresent}. */
	protected static final String LATEST_COMMIT_WITH_FILE_PRESENT = "latestCommitWithFilePresent";

	/** String name of field {@link #introductionCommit}. */
	protected static final String INTRODUCTION_COMMIT_PROPERTY = "introductionCommit";


	/** String name of field {@link #originPath}. */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";

	/** String name of field {@link #originCommit}. */
	protected static final String ORIGIN_COMMIT_PROPERTY = "originCommit";

	/**
	 * String name of field {@link #changeEntryOrigin}.<br>
	 * <br>
	 * See {@link RepositoryLogFileHistoryEntry#getChangeEntryOrigin()}.
	 */
	protected static final String CHANGE_ORIGIN_PROPERTY = "changeEntryOrigin";

	/**
	 * Uniform path string as retrieved from {@link EElementHistoryChangeType#COPY} or
	 * {@link EElementHistoryChangeType#MOVE} entries, or null for {@link EElementHistoryChangeType#ADD} or
	 * {@link EElementHistoryChangeType#EDIT} entries.<br>
	 * This path needs to be on the migration frontier because the file does not change beyond it.<br>
	 * See
	 * {@link RepositoryLogFileHistoryEntry#getOriginPath()} for more information.
	 */
	@JsonProperty(ORIGIN_PATH_PROPERTY)
	private final @Nullable String originPath;

	/**
	 * Original commit the {@link #getOriginPath()} refers to, that is the latest commit of the origin file before it was moved, copied or added.
	 * <br>
	 * See {@link RepositoryLogFileHistoryEntry#getOriginCommit()} for
	 * more information.
	 */
	@JsonProperty(ORIGIN_COMMIT_PROPERTY)
	private final @Nullable CommitDescriptor originCommit;

	/**
	 * The commit of the history entry; getTimestamp derives from it, so it must not be null when
	 * TIMESTAMP_COMPARATOR is used.
	 */
	@JsonProperty(COMMIT_PROPERTY)
	private final CommitDescriptor commit;

	/**
	 * See {@link RepositoryLogFileHistoryEntry#getChangeEntryOrigin()} for
	 * more information.
	 */
	@JsonProperty(CHANGE_ORIGIN_PROPERTY)
	private final EChangeEntryOrigin changeEntryOrigin;

	/**
	 * The latest commit in which the element with {@link #commit} path was present in that particular directory.<br>
	 * This implies that the path here is potentially different from {@link #getUniformPath()} as this is still pre-migration and the
	 * {@link #commit} has the uniform path in the state of this commit.
	 */
	@JsonProperty(LATEST_COMMIT_WITH_FILE_PRESENT)
	private final CommitDescriptor latestCommitWithFilePresent;

	/** The most recent introduction (ADD or COPY or MOVE) commit. */
	@JsonProperty(INTRODUCTION_COMMIT_PROPERTY)
	private final CommitDescriptor introductionCommit;

	public TokenElementChurnWithOriginInfo(CommitDescriptor latestCommitWithFilePresent, CommitDescriptor introductionCommit,
			RepositoryLogFileHistoryEntry entry) {
		// The uniform path is stored in its migration frontier form, which is what lookups by
		// finding location compare against.
		this(entry.getCommit(), latestCommitWithFilePresent, introductionCommit, entry.getUniformPath().toStringAsMigrationFrontier(),
				entry.getChangeType(), entry.getChangeEntryOrigin(), entry.getOriginPath(), entry.getOriginCommit());
	}

	/**
	 * Jackson deserialization entry point; every field must be named here or it will be null after
	 * reading JSON.
	 */
	@JsonCreator
	public TokenElementChurnWithOriginInfo(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(LATEST_COMMIT_WITH_FILE_PRESENT) CommitDescriptor latestCommitWithFilePresent,
			@JsonProperty(INTRODUCTION_COMMIT_PROPERTY) CommitDescriptor introductionCommit,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY) EElementHistoryChangeType changeType,
			@JsonProperty(CHANGE_ORIGIN_PROPERTY) EChangeEntryOrigin changeEntryOrigin,
			@JsonProperty(ORIGIN_PATH_PROPERTY) @Nullable String originPath,
			@JsonProperty(ORIGIN_COMMIT_PROPERTY) @Nullable CommitDescriptor originCommit) {
		// Only path and change type go to the base class, so the base compareTo ignores all commit
		// data.
		super(uniformPath, changeType);
		this.commit = commit;
		this.introductionCommit = introductionCommit;
		this.latestCommitWithFilePresent = latestCommitWithFilePresent;
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeEntryOrigin = changeEntryOrigin;
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	public long getTimestamp() {
		// Throws a NullPointerException if commit is null.
		return commit.getTimestamp();
	}

	public CommitDescriptor getLatestCommitWithFilePresent() {
		return latestCommitWithFilePresent;
	}

	public CommitDescriptor getIntroductionCommit() {
		return introductionCommit;
	}

	/** Returns the {@link #originPath} uniform path string on the migration frontier. */
	public @Nullable String getOriginPath() {
		return originPath;
	}

	/** Returns the {@link #originCommit} of the origin file. */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** Returns the {@link #changeEntryOrigin}. */
	public EChangeEntryOrigin getChangeEntryOrigin() {
		return changeEntryOrigin;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Relies on the base check for path and change type; changeEntryOrigin is not compared
		// here, so entries differing only in origin are equal.
		if (!super.equals(o)) return false;
		TokenElementChurnWithOriginInfo that = (TokenElementChurnWithOriginInfo) o;
		return Objects.equals(originPath, that.originPath) && Objects.equals(originCommit, that.originCommit) && Objects.equals(
				commit, that.commit) && Objects.equals(introductionCommit, that.introductionCommit) && Objects.equals(
				latestCommitWithFilePresent, that.latestCommitWithFilePresent);
	}

	@Override
	public int hashCode() {
		// Mirrors equals and likewise leaves out changeEntryOrigin, keeping hashCode consistent
		// with equals.
		return Objects.hash(super.hashCode(), originPath, originCommit, commit, latestCommitWithFilePresent, introductionCommit);
	}

	@Override
	public String toString() {
		// changeEntryOrigin is not printed.
		return MoreObjects.toStringHelper(this)
				.add(UNIFORM_PATH_PROPERTY, getUniformPath())
				.add(CHANGE_TYPE_PROPERTY, getChangeType())
				.add(COMMIT_PROPERTY, commit)
				.add(LATEST_COMMIT_WITH_FILE_PRESENT, latestCommitWithFilePresent)
				.add(INTRODUCTION_COMMIT_PROPERTY, introductionCommit)
				.add(ORIGIN_PATH_PROPERTY, originPath)
				.add(ORIGIN_COMMIT_PROPERTY, originCommit)
				.toString();
	}
}
