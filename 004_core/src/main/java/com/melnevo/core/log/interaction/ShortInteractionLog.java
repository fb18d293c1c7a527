package com.melnevo.core.log.interaction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.message.Message;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A short interaction log entry. If it is created from an {@link InteractionLogMessage}, the target URL and target ID
 * are taken from that message.
 */
@IndexValueClass
public class ShortInteractionLog extends ShortLogEntryBase {

	private static final String SCHEDULING_COMMIT_PROPERTY_NAME = "schedulingCommit";
	private static final String TRIGGER_NAME_PROPERTY_NAME = "triggerName";
	private static final String TARGET_URL_PROPERTY_NAME = "targetUrl";
	private static final String TARGET_ID_PROPERTY_NAME = "targetId";
	private static final String MESSAGE_PROPERTY_NAME = "message";

	/** The message that was logged. */
	@JsonProperty(MESSAGE_PROPERTY_NAME)
	private final String message;

	/** The commit for which the logged build/analysis was scheduled. */
	@JsonProperty(SCHEDULING_COMMIT_PROPERTY_NAME)
	private final @Nullable CommitDescriptor schedulingCommit;

	/** The name of the trigger job. */
	@JsonProperty(TRIGGER_NAME_PROPERTY_NAME)
	private final @Nullable String triggerName;

	/** The URL that was accessed. */
	@JsonProperty(TARGET_URL_PROPERTY_NAME)
	private final @Nullable String targetUrl;

	/** The solmerio-id-fied ID of the target. */
	@JsonProperty(TARGET_ID_PROPERTY_NAME)
	private final @Nullable String targetId;

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance.
	 *
	 * @param identifier       The entry's identifier.
	 * @param triggerName      The name of the trigger job.
	 * @param projectId        The project for which the log entry was generated.
	 * @param schedulingCommit The commit for which the logged build/analysis was scheduled. May be null.
	 * @param message          The logged message. If it is an {@link InteractionLogMessage}, the {@link #message},
	 *                         {@link #targetUrl}, and {@link #targetId} are taken from it. Otherwise only the formatted
	 *                         message is used.
	 */
	public ShortInteractionLog(LogEntryIdentifier identifier, @Nullable String triggerName, InternalProjectId projectId,
			CommitDescriptor schedulingCommit, Message message) {
		// Interaction entries count no errors, warnings or other statistics, so all counters are
		// zero.
		super(identifier, 0, 0, 0, 0, projectId);
		this.triggerName = triggerName;
		if (schedulingCommit == null) {
			this.schedulingCommit = null;
		} else {
			// A copy is stored so that later changes to the caller's descriptor do not alter this
			// entry.
			this.schedulingCommit = new CommitDescriptor(schedulingCommit);
		}
		// Only an InteractionLogMessage supplies target URL and ID; any other message yields null
		// targets and only its formatted text.
		if (message instanceof InteractionLogMessage interactionLogMessage) {
			this.message = formatTimestampsAsDates(interactionLogMessage.getMessage());
			this.targetUrl = interactionLogMessage.getTargetUrl();
			this.targetId = interactionLogMessage.getTargetId();
		} else {
			this.message = formatTimestampsAsDates(message.getFormattedMessage());
			this.targetUrl = null;
			this.targetId = null;
		}
	}

	/**
	 * Creates a new instance.
	 * <p>
	 * Used for JSON deserialization and in unit tests.
	 */
	@JsonCreator
	@VisibleForTesting
	protected ShortInteractionLog(
			@JsonProperty("id") LogEntryIdentifier entryIdentifier,
			@JsonProperty("triggerName") @Nullable String triggerName,
			@JsonProperty("projectName") PublicProjectId projectId,
			@JsonProperty("schedulingCommit") @Nullable CommitDescriptor schedulingCommit,
			@JsonProperty("message") String message,
			@JsonProperty("targetUrl") @Nullable String targetUrl,
			@JsonProperty("targetId") @Nullable String targetId) {
		// Deserialization takes the stored values as they are: no copy of the commit and no
		// timestamp formatting, since that already happened when the entry was first built.
		super(entryIdentifier, 0, 0, 0, 0, projectId);
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.message = message;
		this.targetUrl = targetUrl;
		this.targetId = targetId;
	}

	/** Converts the logEvent messages into {@link ShortInteractionLog}s objects. */
	public static List<ShortInteractionLog> convert(String triggerName, CommitDescriptor schedulingCommit,
			InternalProjectId projectId, List<LogEvent> interactionLogEvents) {
		ArrayList<ShortInteractionLog> shortInteractionLogs = new ArrayList<>();
		for (LogEvent logEvent : interactionLogEvents) {
			// Each entry takes its timestamp from the event time rather than the conversion time,
			// so entries keep the order in which they were logged. An empty list yields an empty
			// result.
			shortInteractionLogs.add(
					new ShortInteractionLog(
							LogEntryIdentifier.freshWithTimestamp(logEvent.getTimeMillis()),
							triggerName,
							projectId,
							schedulingCommit,
							logEvent.getMessage()
					)
			);
		}
		return shortInteractionLogs;
	}

	@Override
	public String toString() {
		return StringUtils.concat(Arrays.asList(triggerName, getProjectId(), schedulingCommit, message, targetUrl,
				targetId));
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// A missing scheduling commit contributes an empty string, so filtering never sees the
		// text "null" for it.
		return Stream.concat(super.getFilterCriteria(), Stream.of(triggerName,
				Optional.ofNullable(schedulingCommit).map(CommitDescriptor::toString).orElse(""), message, targetUrl,
				targetId));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// Null fields are appended as "null"; each field is followed by a single space.
		builder.append(triggerName).append(" ").append(schedulingCommit).append(" ").append(message).append(" ").append(targetUrl)
				.append(" ").append(targetId).append(" ");
	}

	public String getMessage() {
		return message;
	}
}
