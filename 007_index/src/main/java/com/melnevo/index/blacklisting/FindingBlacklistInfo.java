package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contents of the blacklisted finding index. */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistInfo implements Serializable {

	/**
	 * Field names are shared between the Jackson annotations on the fields and on the creator
	 * parameters, so a rename must stay consistent in both places or stored JSON no longer binds.
	 */
	private static final long serialVersionUID = 1L;
	private static final String FINDING_ID_PROPERTY = "findingId";
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	private static final String USER_PROPERTY = "user";
	private static final String RATIONALE_PROPERTY = "rationale";
	private static final String TYPE_PROPERTY = "type";

	/** the results whose hash is given here should be blacklisted */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** the timestamp of the blacklist action. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** the user who added this finding to the blacklist. */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/** The rationale for the blacklisting. */
	@JsonProperty(RATIONALE_PROPERTY)
	private final String rationale;

	/** the type of blacklisting */
	@JsonProperty(TYPE_PROPERTY)
	private final @Nullable EFindingBlacklistType type;

	/** Copy constructor. */
	public FindingBlacklistInfo(FindingBlacklistInfo info) {
		// Copies every field one to one; the referenced objects are shared with the source, not
		// duplicated.
		this.findingId = info.findingId;
		this.timestamp = info.timestamp;
		this.user = info.user;
		this.rationale = info.rationale;
		this.type = info.type;
	}

	/** Complete constructor */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp, @JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(RATIONALE_PROPERTY) String rationale,
			@JsonProperty(TYPE_PROPERTY) EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/** Creates a clone with a new findingId */
	public FindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		// All other fields, including a null type, carry over unchanged.
		return new FindingBlacklistInfo(newFindingId, timestamp, user, rationale, type);
	}

	/** Creates a clone with a new {@link EFindingBlacklistType} */
	public FindingBlacklistInfo cloneWithNewType(EFindingBlacklistType newType) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, newType);
	}

	/**
	 * Ensures that the given {@link FindingBlacklistInfo} has a type set. If the type is
	 * not set, it creates a clone with {@link EFindingBlacklistType#TOLERATION} as type or
	 * {@link EFindingBlacklistType#FALSE_POSITIVE} if the rationale contains the words
	 * "false" and "positive".
	 */
	public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo blacklistInfo) {
		// An already set type is never overridden, and the same instance is returned rather than a
		// copy.
		if (blacklistInfo.getType() != null) {
			return blacklistInfo;
		}

		String rationale = blacklistInfo.getRationale();
		// Both words are matched case-insensitively and anywhere in the text, in either order, so
		// "Positive, but false" also counts; an empty or null rationale falls through to
		// toleration.
		if (!StringUtils.isEmpty(rationale)
				&& rationale.toLowerCase().contains("false")
				&& rationale.toLowerCase().contains("positive")) {

			return blacklistInfo.cloneWithNewType(EFindingBlacklistType.FALSE_POSITIVE);
		}

		return blacklistInfo.cloneWithNewType(EFindingBlacklistType.TOLERATION);
	}

	/** Sets the blacklist type from the provided blacklistType */
	public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo blacklistInfo,
			EFindingBlacklistType blacklistType) {
		// A type that is already set wins over the given blacklistType.
		if (blacklistInfo.getType() != null) {
			return blacklistInfo;
		}

		if (blacklistType != null) {
			return blacklistInfo.cloneWithNewType(blacklistType);
		}

		// With neither a stored nor a given type, the rationale heuristic decides.
		return ensureBlacklistTypeSet(blacklistInfo);
	}

	/**
	 * the results whose hash is given here should be blacklisted
	 */
	public String getFindingId() {
		return findingId;
	}

	/** the timestamp of the blacklist action. */
	public long getTimestamp() {
		return timestamp;
	}

	/** the user who added this finding to the blacklist. */
	public String getUser() {
		return user;
	}

	/** The rationale for the blacklisting. */
	public String getRationale() {
		return rationale;
	}

	/** The type of the blacklisting. */
	public @Nullable EFindingBlacklistType getType() {
		return type;
	}

	@Override
	public final boolean equals(Object obj) {
		// Subclasses never compare equal unless they are instances of this class; the method is
		// final so equals and hashCode stay in sync.
		if (obj instanceof FindingBlacklistInfo) {
			FindingBlacklistInfo other = (FindingBlacklistInfo) obj;
			return Objects.equals(findingId, other.findingId)
					&& Objects.equals(rationale, other.rationale)
					&& timestamp == other.timestamp
					&& Objects.equals(user, other.user)
					&& type == other.type;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses exactly the fields compared in equals; keep both lists aligned when adding a field.
		return Objects.hash(findingId, rationale, timestamp, user, type);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
