package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A description of a commit that still needs to be resolved, given by an
 * optional branch name, a timestamp, a parent index and whether external report
 * uploads are included.
 * <p>
 * Summary:
 * <ul>
 *     <li>p1: first parent of commit</li>
 *     <li>optionally e as suffix: includes external report uploads from that time</li>
 * </ul>
 */
@IndexValueClass
public final class UnresolvedCommitDescriptor implements Serializable {

	private static final String HEAD_TIMESTAMP = "HEAD";

	/**
	 * Groups: 1 optional branch, ending at the last colon because .+ is greedy; 2 HEAD or digits;
	 * 3 parent index; 4 optional e. For example, "master:1601637680000p1e" gives branch master,
	 * timestamp 1601637680000, parent 1 and external uploads included.
	 */
	public static final Pattern COMMIT_DESCRIPTOR_STRING_PATTERN = Pattern.compile("^(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?(e)?$");

	/**
	 * Long.MAX_VALUE stands for HEAD throughout this class.
	 */
	public static final UnresolvedCommitDescriptor DEFAULT_HEAD = defaultBranchAt(Long.MAX_VALUE);

	/** Version to use during serialization. */
	private static final long serialVersionUID = 1;

	public static final String UNRESOLVE_COMMIT_PARAMETER_DESCRIPTOR =
			" This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should " +
					"be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, " +
					"followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent" +
					" of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. " +
					"You can append \"e\" to include the potential external report uploads of the commit. " +
					"A parameter value that uses all features would be \"master:1601637680000p1e\"";

	/**
	 * Name of the branch whose head commit we describe or null if the default branch should be used.
	 */
	private final @Nullable String branchName;

	/** Timestamp in milliseconds since 1/1/70 GMT or Long#MAX_VALUE for the head revision */
	private final long timestamp;

	/** The parent distance from the baseline commit. 0 is the last commit for that timestamp, 1 is the last commit's first parent. */
	private final int parentIndex;

	/**
	 * True iff this descriptor should include external report uploads from the given commit.
	 */
	private final boolean includeExternalUploads;

	public UnresolvedCommitDescriptor(CommitDescriptor commitDescriptor) {
		this(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp(), 0);
	}

	public UnresolvedCommitDescriptor(@Nullable String branchName, long timestamp) {
		this(branchName, timestamp, 0);
	}

	public UnresolvedCommitDescriptor(@Nullable String branchName, long timestamp, int parentIndex) {
		this(branchName, timestamp, parentIndex, false);
	}

	public UnresolvedCommitDescriptor(@Nullable String branchName, long timestamp, int parentIndex, boolean includeExternalUploads) {
		// Zero is accepted even though the message says positive; only negative values fail.
		Preconditions.checkArgument(parentIndex >= 0, "Parent index %d must be positive!", parentIndex);
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.parentIndex = parentIndex;
		this.includeExternalUploads = includeExternalUploads;
	}

	public static UnresolvedCommitDescriptor defaultBranchAt(long timestamp) {
		return new UnresolvedCommitDescriptor(null, timestamp);
	}

	/**
	 * Returns the branch name or NULL if no branch was specified.
	 */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Returns date and time of this commit or the last commit. */
	public long getTimestamp() {
		return timestamp;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	public boolean isDefaultAtHead() {
		return branchName == null && timestamp == Long.MAX_VALUE;
	}

	public boolean isIncludeExternalUploads() {
		return includeExternalUploads;
	}

	/**
	 * Creates a new unresolved commit descriptor modified by the given branch name.
	 */
	public UnresolvedCommitDescriptor withBranch(@Nullable String branchName) {
		return new UnresolvedCommitDescriptor(branchName, timestamp, parentIndex, includeExternalUploads);
	}

	@JsonValue
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();

		if (branchName != null) {
			result.append(branchName);
			result.append(":");
		}

		// Printing HEAD for Long.MAX_VALUE lets getInstance read the string back to the same
		// value.
		if (timestamp == Long.MAX_VALUE) {
			result.append(HEAD_TIMESTAMP);
		} else {
			result.append(timestamp);
		}

		// Index 0 is omitted, and getInstance maps a missing index back to 0, so both directions
		// agree.
		if (parentIndex > 0) {
			result.append("p").append(parentIndex);
		}

		if (includeExternalUploads) {
			result.append("e");
		}

		return result.toString();
	}

	/**
	 * Creates a commit description based on a string. This may be either null,
	 * or an optional branch name followed by "HEAD" or a timestamp, optionally
	 * appended by a simple parent index specifier and an "e" to include external
	 * report uploads.
	 */
	@JsonCreator
	public static @Nullable UnresolvedCommitDescriptor getInstance(String descriptorString) {
		if (descriptorString == null) {
			// A null string means the default branch at HEAD.
			return DEFAULT_HEAD;
		}

		Matcher matcher = COMMIT_DESCRIPTOR_STRING_PATTERN.matcher(descriptorString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(String.format("The given string '%s' is not a valid commit descriptor", descriptorString));
		}

		String branchName = matcher.group(1);
		String timestampString = matcher.group(2);
		String parentString = matcher.group(3);
		String externalIncludedString = matcher.group(4);

		long timestamp = parseTimestamp(timestampString, descriptorString);

		// A digit run too large for an int throws NumberFormatException instead of
		// IllegalArgumentException from the format check.
		int parentIndex = Optional.ofNullable(parentString).map(Integer::parseInt).orElse(0);
		boolean includeExternalUploads = externalIncludedString != null;

		return new UnresolvedCommitDescriptor(branchName, timestamp, parentIndex, includeExternalUploads);
	}

	/**
	 * Parses the given timestamp string either representing {@link Long#MAX_VALUE} for {@link #HEAD_TIMESTAMP},
	 * or a long value representing a valid instant in milliseconds greater than 0 (1970-01-01T00:00:00Z).
	 */
	private static long parseTimestamp(String timestampString, String descriptorString) {
		if (HEAD_TIMESTAMP.equals(timestampString)) {
			return Long.MAX_VALUE;
		}

		// Overflowing digits throw NumberFormatException, and "0" is rejected below. The digits of
		// Long.MAX_VALUE parse to the same descriptor as HEAD.
		long timestamp = Long.parseLong(timestampString);
		if (timestamp <= 0) {
			throw new IllegalArgumentException("Timestamp must be positive: " + descriptorString);
		}
		return timestamp;
	}

	public static UnresolvedCommitDescriptor latestOnBranch(String branchName) {
		return new UnresolvedCommitDescriptor(branchName, Long.MAX_VALUE);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		UnresolvedCommitDescriptor that = (UnresolvedCommitDescriptor) o;
		// All four fields take part, so "mainp1" and "mainp1e" differ.
		return timestamp == that.timestamp &&
				parentIndex == that.parentIndex &&
				Objects.equals(branchName, that.branchName) &&
				includeExternalUploads == that.includeExternalUploads;
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, parentIndex, includeExternalUploads);
	}
}
