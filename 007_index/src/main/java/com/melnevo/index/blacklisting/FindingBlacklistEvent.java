package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A blacklisting event for a finding. Contains information about the finding, the type, the user who triggered it, as
 * well as the affected uniform path. For an ADD event, the {@link FindingBlacklistInfo} is present.
 */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String FINDING_ID_PROPERTY = "findingId";

	private static final String FINDING_MESSAGE_PROPERTY = "findingMessage";

	private static final String USER_PROPERTY = "user";

	private static final String TYPE_PROPERTY = "type";

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String BLACKLIST_INFO_PROPERTY = "blacklistInfo";

	/** The ID of the finding. */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** The human readable message of the finding. */
	@JsonProperty(FINDING_MESSAGE_PROPERTY)
	private final @Nullable String findingMessage;

	/** The user who caused this update. */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/** The update type of this event. */
	@JsonProperty(TYPE_PROPERTY)
	private final EFindingBlacklistUpdateType type;

	/** The uniform path that the affected finding is located at. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The blacklist info. If this field is null, this might indicate a REMOVE event. */
	@JsonProperty(BLACKLIST_INFO_PROPERTY)
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	/** Constructor used by the Jackson serde. */
	@JsonCreator
	private FindingBlacklistEvent(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(FINDING_MESSAGE_PROPERTY) @Nullable String findingMessage,
			@JsonProperty(TYPE_PROPERTY) EFindingBlacklistUpdateType type,
			@JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(BLACKLIST_INFO_PROPERTY) FindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.findingMessage = findingMessage;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/** Creates a removal event. */
	public static FindingBlacklistEvent createRemovedEvent(String blacklistedFindingId, String findingMessage,
														   String user, String uniformPath, FindingBlacklistInfo blacklistInfo) {

		return new FindingBlacklistEvent(blacklistedFindingId, findingMessage, EFindingBlacklistUpdateType.REMOVE, user,
				uniformPath, blacklistInfo);
	}

	/** Creates an addition event. */
	public static FindingBlacklistEvent createAddedEvent(String blacklistedFindingId, String findingMessage,
														 FindingBlacklistInfo blacklistInfo, String user, String uniformPath) {
		// An ADD event without blacklist info is rejected at creation. The change persister relies
		// on this when it unwraps the info.
		CCSMAssert.isNotNull(blacklistInfo);

		return new FindingBlacklistEvent(blacklistedFindingId, findingMessage, EFindingBlacklistUpdateType.ADD, user,
				uniformPath, blacklistInfo);
	}

	/**
	 * Make a {@link FindingBlacklistEvent} from a string. This is the reverse of {@link #serialize()}.
	 */
	public static FindingBlacklistEvent fromString(String serialized) throws StorageException {
		try {
			// Deserialization failures are wrapped in StorageException, so callers handle them
			// like any other storage error.
			return JsonUtils.deserializeFromJsonWithNullCheck(serialized, FindingBlacklistEvent.class);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/** Serialize this object to string. */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #findingMessage */
	public @Nullable String getFindingMessage() {
		return findingMessage;
	}

	/** @see #type */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	/** @see #user */
	public String getUser() {
		return user;
	}

	/** @see #blacklistInfo */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		return Optional.ofNullable(blacklistInfo);
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the step of the exclusion approval workflow that this event records, derived from the approval state of
	 * its blacklist info; <code>null</code> for a removal event or an event without blacklist info.
	 */
	public @Nullable EExtendedBlacklistChangeType getExtendedType() {
		if (type != EFindingBlacklistUpdateType.ADD || blacklistInfo == null) {
			return null;
		}
		return switch (blacklistInfo.getApprovalState()) {
			case FindingBlacklistInfo.IApprovalState.Pending pending -> EExtendedBlacklistChangeType.PENDING_EXCLUSION;
			case FindingBlacklistInfo.IApprovalState.Rejected rejected -> EExtendedBlacklistChangeType.REJECTION;
			// Approved by its own creator at creation time: the exclusion took effect without a review.
			case FindingBlacklistInfo.IApprovalState.Approved approved when approved.by().equals(blacklistInfo.getUser())
					&& approved.at() == blacklistInfo.getTimestamp() -> EExtendedBlacklistChangeType.EXCLUSION;
			case FindingBlacklistInfo.IApprovalState.Approved approved -> EExtendedBlacklistChangeType.APPROVAL;
		};
	}

	/** The steps of the approval workflow for exclusions (of findings or of composition violations). */
	public enum EExtendedBlacklistChangeType {

		/** An exclusion that takes effect right away, without a review. */
		EXCLUSION,

		/** An exclusion that waits for a review before it takes effect. */
		PENDING_EXCLUSION,

		/** A reviewer approved a pending exclusion, which now takes effect. */
		APPROVAL,

		/** A reviewer rejected a pending exclusion, which has no effect. */
		REJECTION
	}

	@Override
	public String toString() {
		return getCommitMessage();
	}

	/**
	 * Returns the finding message if available and otherwise just the finding id.
	 */
	private String getFindingInfoForCommitMessages() {
		// The message is optional in stored events, so the finding ID is used as a fallback to
		// keep the log line meaningful.
		if (getFindingMessage() == null) {
			return getFindingId();
		}
		return getFindingMessage();
	}

	/**
	 * Returns the commit message for this event, suitable for use in the log.
	 */
	public String getCommitMessage() {
		// Without blacklist info, the message defaults to "Toleration", giving for example
		// "Finding removed from Tolerations: <message>".
		String blacklistInfoType = getBlacklistInfo().map(FindingBlacklistInfo::getType)
				.orElse(EFindingBlacklistType.TOLERATION).getReadableName();

		return switch (getType()) {
			// The plural is formed by appending "s" to the readable name, as in "False Positives".
			case ADD -> "Finding added to " + blacklistInfoType + "s: " + getFindingInfoForCommitMessages() + ": " +
					getBlacklistInfo().map(FindingBlacklistInfo::getRationale).orElse("");
			case REMOVE -> "Finding removed from " + blacklistInfoType + "s: " + getFindingInfoForCommitMessages();
		};
	}
}
