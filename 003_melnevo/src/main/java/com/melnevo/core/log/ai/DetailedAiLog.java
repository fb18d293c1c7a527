package com.melnevo.core.log.ai;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Detailed AI log entry.
 */
@IndexValueClass
public class DetailedAiLog extends DetailedLogEntryBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * The messages in this interaction, as exchanged with the AI model provider. First messages are at the beginning of the list
	 */
	@JsonProperty
	private final List<ChatMessage> chatMessages = new ArrayList<>();

	/**
	 * Jackson builds stored entries through this constructor; a null chat message collection fails
	 * when it is copied.
	 */
	@JsonCreator
	public DetailedAiLog(
			@JsonProperty("id") LogEntryIdentifier identifier,
			@JsonProperty("loggingEvents") Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty Collection<ChatMessage> chatMessages) {
		super(identifier, loggingEvents);
		// The messages are copied into a private list, so later changes to the passed collection
		// do not reach this log.
		this.chatMessages.addAll(chatMessages);
	}

	public UnmodifiableList<ChatMessage> getChatMessages() {
		return CollectionUtils.asUnmodifiable(chatMessages);
	}

	/**
	 * Message contents are added to the inherited criteria, so filtering can match text inside the
	 * conversation.
	 */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(), chatMessages.stream().map(ChatMessage::content));
	}

	/**
	 * Replaces the chat messages of this log with a placeholder message, keeping the logging events.
	 */
	public void hideDetails() {
		// Clearing first leaves exactly one placeholder message, which also becomes the only
		// filterable content.
		chatMessages.clear();
		chatMessages.add(new ChatMessage(EChatMessageRole.USER, "Interactions hidden due to missing permissions."));
	}
}
