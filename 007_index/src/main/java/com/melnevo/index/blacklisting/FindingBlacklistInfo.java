package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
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
	private static final String APPROVAL_STATE_PROPERTY = "approvalState";
	private static final String TOLERATED_EXTERNALLY_PROPERTY = "toleratedExternally";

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

	/**
	 * The state of the approval workflow of the exclusion; <code>null</code> for exclusions stored before the
	 * workflow existed, which count as approved (see {@link #getApprovalState()}).
	 */
	@JsonProperty(APPROVAL_STATE_PROPERTY)
	private final @Nullable IApprovalState approvalState;

	/** Whether the finding was excluded in the external tool that reported it. */
	@JsonProperty(TOLERATED_EXTERNALLY_PROPERTY)
	private final boolean toleratedExternally;

	/** Copy constructor. */
	public FindingBlacklistInfo(FindingBlacklistInfo info) {
		// Copies every field one to one; the referenced objects are shared with the source, not
		// duplicated.
		this.findingId = info.findingId;
		this.timestamp = info.timestamp;
		this.user = info.user;
		this.rationale = info.rationale;
		this.type = info.type;
		this.approvalState = info.approvalState;
		this.toleratedExternally = info.toleratedExternally;
	}

	/** Constructor for an exclusion outside the approval workflow, made in Melnevo. */
	public FindingBlacklistInfo(String findingId, long timestamp, String user, String rationale,
			EFindingBlacklistType type) {
		this(findingId, timestamp, user, rationale, type, null, false);
	}

	/** Complete constructor */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp, @JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(RATIONALE_PROPERTY) String rationale,
			@JsonProperty(TYPE_PROPERTY) EFindingBlacklistType type,
			@JsonProperty(APPROVAL_STATE_PROPERTY) @Nullable IApprovalState approvalState,
			@JsonProperty(TOLERATED_EXTERNALLY_PROPERTY) boolean toleratedExternally) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
		this.approvalState = approvalState;
		this.toleratedExternally = toleratedExternally;
	}

	/** Creates a clone with a new findingId */
	public FindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		// All other fields, including a null type, carry over unchanged.
		return new FindingBlacklistInfo(newFindingId, timestamp, user, rationale, type, approvalState,
				toleratedExternally);
	}

	/** Creates a clone with a new {@link EFindingBlacklistType} */
	public FindingBlacklistInfo cloneWithNewType(EFindingBlacklistType newType) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, newType, approvalState,
				toleratedExternally);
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

	/**
	 * Returns the state of the approval workflow. Exclusions stored before the workflow existed were effective
	 * right away, so they count as approved by their user at their timestamp.
	 */
	public IApprovalState getApprovalState() {
		if (approvalState == null) {
			return new IApprovalState.Approved(user, timestamp, rationale);
		}
		return approvalState;
	}

	/** Whether the finding was excluded in the external tool that reported it. */
	public boolean isToleratedExternally() {
		return toleratedExternally;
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
					&& type == other.type
					&& Objects.equals(getApprovalState(), other.getApprovalState())
					&& toleratedExternally == other.toleratedExternally;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses exactly the fields compared in equals; keep both lists aligned when adding a field.
		return Objects.hash(findingId, rationale, timestamp, user, type, getApprovalState(), toleratedExternally);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * The state of the approval workflow of an exclusion: pending until a reviewer approves or rejects it. Only an
	 * approved exclusion takes effect.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "state")
	@JsonSubTypes({ @JsonSubTypes.Type(value = IApprovalState.Pending.class, name = "PENDING"),
			@JsonSubTypes.Type(value = IApprovalState.Approved.class, name = "APPROVED"),
			@JsonSubTypes.Type(value = IApprovalState.Rejected.class, name = "REJECTED") })
	public sealed interface IApprovalState extends Serializable {

		/** Whether a reviewer has decided on the exclusion. */
		boolean resolved();

		/** The exclusion waits for a review. */
		record Pending() implements IApprovalState {

			@Override
			public boolean resolved() {
				return false;
			}
		}

		/** A state in which a reviewer has decided, at a timestamp, with a rationale. */
		sealed interface IResolvedState extends IApprovalState {

			/** The user (or tool) that decided. */
			String by();

			/** The timestamp of the decision. */
			long at();

			/** The rationale of the decision. */
			String rationale();

			@Override
			default boolean resolved() {
				return true;
			}
		}

		/** The exclusion was approved and takes effect. */
		record Approved(String by, long at, String rationale) implements IResolvedState {
		}

		/** The exclusion was rejected and has no effect. */
		record Rejected(String by, long at, String rationale) implements IResolvedState {
		}
	}
}
