/*
 * Records one interaction log message as a short log entry tied to a project, an optional
 * scheduling commit and a source, which is either a trigger or a service. The constructor takes a
 * Log4j Message; when it is an InteractionLogMessage, the entry also keeps that message's target
 * URL and id. convert builds one entry per LogEvent coming from a trigger and stamps each
 * identifier with the event's time. The stored values then feed toString, the filter criteria and
 * appendFields.
 */
package com.melnevo.core.log.interaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.message.Message;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A short log entry for interactions.
 */
@IndexValueClass
public class ShortInteractionLog extends ShortLogEntryBase {

	/** The inner log message */
	@JsonProperty
	private final String message;

	/** The scheduling commit, if any */
	@JsonProperty
	private final @Nullable CommitDescriptor schedulingCommit;

	// the following fields are specific to the specified source
	@JsonProperty
	private final ISource source;
	/**
	 * targetUrl and targetId are set only when the message is an InteractionLogMessage; for any
	 * other message both stay null.
	 */
	@JsonProperty
	private final @Nullable String targetUrl;
	@JsonProperty
	private final @Nullable String targetId;

	@Serial
	private static final long serialVersionUID = 1L;

	/** Discriminator for the log entry type. */
	@IndexValueClass
	@Schema(oneOf = {ISource.Trigger.class, ISource.Service.class}, name = "InteractionLogSource")
	public sealed interface ISource extends Serializable {

		/** Source for log from a trigger. */
		@IndexValueClass
		@Schema(name = "InteractionLogTriggerSource")
		record Trigger(@JsonProperty TriggerId<?> triggerId) implements ISource {

			/**
			 * The compact constructor rejects a null trigger id, so toString can call it without a
			 * check.
			 */
			public Trigger {
				Objects.requireNonNull(triggerId, "triggerId");
			}

			@Override
			@NonNull
			public String toString() {
				return triggerId.toString();
			}
		}

		/** Source for log from a service. */
		@IndexValueClass
		@Schema(name = "InteractionLogServiceSource")
		record Service(@JsonProperty String serviceUrl) implements ISource {
			/**
			 * A null URL is rejected here, so toString never returns null.
			 */
			public Service {
				Objects.requireNonNull(serviceUrl, "serviceUrl");
			}

			@Override
			@NonNull
			public String toString() {
				return serviceUrl;
			}
		}
	}

	/**
	 * Log counts start at zero through LogCount.ofZero. A null source throws before any field is
	 * taken from the message.
	 */
	public ShortInteractionLog(LogEntryIdentifier identifier, ISource source,
						InternalProjectId projectId, @Nullable CommitDescriptor schedulingCommit, Message message) {
		super(identifier, LogCount.ofZero(), projectId);
		this.source = Objects.requireNonNull(source, "source");
		this.schedulingCommit = schedulingCommit;

		// An InteractionLogMessage supplies its own message text and targets; any other Message
		// contributes only its formatted text.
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

	/** Converts raw Log4j {@link LogEvent}s into short log entries */
	public static List<ShortInteractionLog> convert(TriggerId<?> triggerId, CommitDescriptor schedulingCommit,
													 InternalProjectId projectId, List<LogEvent> interactionLogEvents) {
		// The result keeps the input order, and an empty list yields an empty result. Every entry
		// shares the same trigger source, project and commit. For example, two events at times
		// 1000 and 2000 give two entries whose fresh identifiers carry those two timestamps.
		ArrayList<ShortInteractionLog> shortInteractionLogs = new ArrayList<>();
		for (LogEvent logEvent : interactionLogEvents) {
			shortInteractionLogs.add(new ShortInteractionLog(LogEntryIdentifier.freshWithTimestamp(logEvent.getTimeMillis()),
					new ISource.Trigger(triggerId), projectId, schedulingCommit, logEvent.getMessage()));
		}
		return shortInteractionLogs;
	}

	@Override
	public String toString() {
		// Unlike appendFields, this string includes the project id and goes through
		// StringUtils.concat.
		return StringUtils.concat(Arrays.asList(source, getProjectId(), schedulingCommit, message, targetUrl, targetId));
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// Source and commit are dropped when null and turned into text through toString. For a
		// Service source, that text is the service URL. Message, targetUrl and targetId are passed
		// as they are, so null targets stay in the stream as null elements.
		return Stream.of(
				super.getFilterCriteria(),
				Stream.of(source, schedulingCommit).filter(Objects::nonNull).map(String::valueOf),
				Stream.of(message, targetUrl, targetId)
		).flatMap(Function.identity());
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// StringBuilder writes a null object as the text null, so an absent commit or target still
		// takes up a space-separated slot.
		builder.append(source).append(" ").append(schedulingCommit).append(" ")
				.append(message).append(" ")
				.append(targetUrl).append(" ").append(targetId).append(" ");
	}

	/** Return the message from this short interaction log */
	public String getMessage() {
		return message;
	}

}
