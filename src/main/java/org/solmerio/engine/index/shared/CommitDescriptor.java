package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Identifies a commit by the name of its branch and its timestamp (milliseconds since 1970). A timestamp of
 * {@link Long#MAX_VALUE} stands for the head of the branch; an unbranched descriptor has no branch name.
 * <p>
 * Formats:
 * <ul>
 * <li>{@link #toString()}: {@code branch@timestamp}, read back by {@link #fromStringRepresentation(String)}.</li>
 * <li>{@link #toServiceCallFormat()}: {@code branch:timestamp} or {@code branch:HEAD}, as service calls take it
 * (see {@link UnresolvedCommitDescriptor}), read back by {@link #fromServiceCallFormat(String)}.</li>
 * <li>{@link #toBranchTimestampKey()}: the UTF-8 branch name followed by the 8-byte big-endian timestamp, so keys of
 * one branch sort by time; {@link #toTimestampBranchKey()} puts the timestamp first, so keys sort by time over all
 * branches; {@link #toBranchTimestampKeyWithSeparator()} puts {@link #SEPARATOR} between branch and timestamp, so a
 * prefix of branch name and separator matches exactly one branch.</li>
 * <li>JSON: an object with the properties {@code branchName} and {@code timestamp}.</li>
 * </ul>
 * Equality and ordering consider branch name and timestamp only, so a subclass instance equals the plain descriptor
 * of the same commit.
 */
@IndexValueClass(containedInBackup = true)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE)
public class CommitDescriptor implements Comparable<CommitDescriptor>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator between branch name and timestamp in {@link #toBranchTimestampKeyWithSeparator()}. */
	public static final byte[] SEPARATOR = { 1, 2, 1 };

	/** Orders commits by timestamp only; commits with the same timestamp compare as equal. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** The natural order: by timestamp, then by branch name (unbranched first). */
	private static final Comparator<CommitDescriptor> NATURAL_ORDER = BY_TIMESTAMP_COMPARATOR
			.thenComparing(CommitDescriptor::getBranchName, Comparator.nullsFirst(Comparator.naturalOrder()));

	/** The JSON property for the branch name. */
	private static final String BRANCH_NAME_PROPERTY = "branchName";

	/** The JSON property for the timestamp. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** Text for the head timestamp ({@link Long#MAX_VALUE}) in the service call format. */
	private static final String HEAD_TIMESTAMP = "HEAD";

	/** Separator between branch and timestamp in {@link #toString()}. */
	private static final char STRING_SEPARATOR = '@';

	/** Separator between branch and timestamp in {@link #toServiceCallFormat()}. */
	private static final char SERVICE_CALL_SEPARATOR = ':';

	/** The name of the branch, or null for an unbranched descriptor. */
	@JsonProperty(BRANCH_NAME_PROPERTY)
	private final @Nullable String branchName;

	/** The timestamp in milliseconds since 1970, or {@link Long#MAX_VALUE} for the head. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty(BRANCH_NAME_PROPERTY) @Nullable String branchName,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Creates a plain descriptor of the same commit, without the data a subclass adds. */
	public CommitDescriptor(CommitDescriptor commit) {
		this(commit.branchName, commit.timestamp);
	}

	/** Returns the descriptor of the head (latest commit) of the given branch. */
	public static CommitDescriptor latestOnBranch(@Nullable String branchName) {
		return new CommitDescriptor(branchName, Long.MAX_VALUE);
	}

	/** Returns the descriptor of the root of the given branch, i.e. timestamp 0, before every actual commit. */
	public static CommitDescriptor branchRoot(@Nullable String branchName) {
		return new CommitDescriptor(branchName, 0);
	}

	/** Returns a descriptor without branch for the given timestamp. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(null, timestamp);
	}

	/** Returns the later of the two commits by natural order, the first one if they are equal. */
	public static CommitDescriptor max(CommitDescriptor commit1, CommitDescriptor commit2) {
		if (commit1.compareTo(commit2) >= 0) {
			return commit1;
		}
		return commit2;
	}

	/** Returns the branch name, which is null only for unbranched descriptors. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp in milliseconds since 1970, or {@link Long#MAX_VALUE} for the head. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this describes the head of its branch. */
	public boolean isHeadCommit() {
		return timestamp == Long.MAX_VALUE;
	}

	/** Returns whether this commit is on the given branch. */
	public boolean isOnBranch(@Nullable String branchName) {
		return Objects.equals(this.branchName, branchName);
	}

	/** Returns whether this commit is on the same branch as the given one. */
	public boolean isOnSameBranchAs(CommitDescriptor other) {
		return Objects.equals(branchName, other.branchName);
	}

	/** Returns whether this commit is on one of the given branches. */
	public boolean isOnAnyBranch(Set<String> branchNames) {
		return branchNames.contains(branchName);
	}

	/** Returns a plain descriptor on the same branch with the given timestamp. */
	public CommitDescriptor cloneWithTimestamp(long timestamp) {
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Returns a plain descriptor with the same timestamp on the given branch. */
	public CommitDescriptor cloneWithBranchName(@Nullable String branchName) {
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Returns a plain descriptor on the same branch with the timestamp one millisecond later. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp + 1);
	}

	/** Returns a plain descriptor on the same branch with the timestamp one millisecond earlier. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/** Returns the unresolved descriptor pointing to this commit. */
	public UnresolvedCommitDescriptor toUnresolvedCommitDescriptor() {
		return new UnresolvedCommitDescriptor(this);
	}

	/** Returns the key of branch name and timestamp, see the class comment. */
	public byte[] toBranchTimestampKey() {
		return ByteArrayUtils.concat(branchNameBytes(), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Reads a key created by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		return new CommitDescriptor(branchNameFromBytes(Arrays.copyOf(key, key.length - Long.BYTES)),
				ByteArrayUtils.getLongFromByteArray(key, key.length - Long.BYTES));
	}

	/** Returns the key of branch name, {@link #SEPARATOR} and timestamp, see the class comment. */
	public byte[] toBranchTimestampKeyWithSeparator() {
		return ByteArrayUtils.concat(branchNameBytes(), SEPARATOR, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Reads a key created by {@link #toBranchTimestampKeyWithSeparator()}. */
	public static CommitDescriptor fromBranchTimestampKeyWithSeparator(byte[] key) {
		return new CommitDescriptor(
				branchNameFromBytes(Arrays.copyOf(key, key.length - Long.BYTES - SEPARATOR.length)),
				ByteArrayUtils.getLongFromByteArray(key, key.length - Long.BYTES));
	}

	/** Returns the key of timestamp and branch name, see the class comment. */
	public byte[] toTimestampBranchKey() {
		return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(timestamp), branchNameBytes());
	}

	/** Reads a key created by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		return new CommitDescriptor(branchNameFromBytes(Arrays.copyOfRange(key, Long.BYTES, key.length)),
				ByteArrayUtils.getLongFromByteArray(key, 0));
	}

	/** Returns the UTF-8 bytes of the branch name, empty for an unbranched descriptor. */
	private byte[] branchNameBytes() {
		return StringUtils.stringToBytes(StringUtils.emptyIfNull(branchName));
	}

	/** Returns the branch name for the given UTF-8 bytes; empty bytes stand for an unbranched descriptor. */
	private static @Nullable String branchNameFromBytes(byte[] bytes) {
		return StringUtils.nullIfEmpty(StringUtils.bytesToString(bytes));
	}

	/**
	 * Returns the service call format {@code branch:timestamp}, with {@code HEAD} for the head timestamp and without
	 * branch part for an unbranched descriptor.
	 */
	public String toServiceCallFormat() {
		String timestampString = timestamp == Long.MAX_VALUE ? HEAD_TIMESTAMP : Long.toString(timestamp);
		if (branchName == null) {
			return timestampString;
		}
		return branchName + SERVICE_CALL_SEPARATOR + timestampString;
	}

	/**
	 * Reads the format of {@link #toServiceCallFormat()}. The timestamp follows the last colon, so branch names may
	 * contain colons.
	 */
	public static CommitDescriptor fromServiceCallFormat(String serviceCallFormat) {
		return parse(serviceCallFormat, SERVICE_CALL_SEPARATOR);
	}

	/**
	 * Reads the format of {@link #toString()}. The timestamp follows the last {@code @}, so branch names may contain
	 * {@code @}.
	 */
	public static CommitDescriptor fromStringRepresentation(String stringRepresentation) {
		return parse(stringRepresentation, STRING_SEPARATOR);
	}

	/**
	 * Splits the given text at the last separator into branch and timestamp; without separator the descriptor is
	 * unbranched. The timestamp is a number or {@code HEAD}.
	 */
	private static CommitDescriptor parse(String text, char separator) {
		int separatorIndex = text.lastIndexOf(separator);
		String branchName = null;
		if (separatorIndex >= 0) {
			branchName = text.substring(0, separatorIndex);
		}
		String timestampString = text.substring(separatorIndex + 1);
		if (HEAD_TIMESTAMP.equals(timestampString)) {
			return new CommitDescriptor(branchName, Long.MAX_VALUE);
		}
		return new CommitDescriptor(branchName, Long.parseLong(timestampString));
	}

	/** Returns the JSON representation (properties {@code branchName} and {@code timestamp}). */
	public String toJson() {
		return JsonUtils.serializeToJSON(new CommitDescriptor(this));
	}

	/** Reads the JSON created by {@link #toJson()}. */
	public static CommitDescriptor fromJson(String json) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(json, CommitDescriptor.class);
	}

	/** Orders by timestamp, then by branch name (unbranched first). */
	@Override
	public int compareTo(CommitDescriptor other) {
		return NATURAL_ORDER.compare(this, other);
	}

	/** Commits are equal if branch name and timestamp are, whatever their classes. */
	@Override
	public boolean equals(Object other) {
		return other instanceof CommitDescriptor otherCommit && timestamp == otherCommit.timestamp
				&& Objects.equals(branchName, otherCommit.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns {@code branch@timestamp}, or only the timestamp for an unbranched descriptor. */
	@Override
	public String toString() {
		if (branchName == null) {
			return Long.toString(timestamp);
		}
		return branchName + STRING_SEPARATOR + timestamp;
	}
}
