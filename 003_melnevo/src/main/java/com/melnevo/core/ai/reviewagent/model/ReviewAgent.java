package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A configurable agent that reviews code changes by running an LLM. It carries the main prompt, the review rules the
 * agent has to follow, the tools available to its LLM run and the {@link ReviewAgentAttachment}s contributing technical
 * context.
 */
@NullMarked
public class ReviewAgent extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The id of the agent, or {@code null} if none has been assigned yet. */
	@JsonProperty
	private final @Nullable String id;

	@JsonProperty
	private final String mainPrompt;

	@JsonProperty
	private final List<ReviewRule> reviewRules = new ArrayList<>();

	@JsonProperty
	private final Set<EReviewAgentTool> tools = EnumSet.noneOf(EReviewAgentTool.class);

	@JsonProperty
	private final List<ReviewAgentAttachment> attachments = new ArrayList<>();

	@JsonCreator
	public ReviewAgent(@JsonProperty @Nullable String id, @JsonProperty String name,
			@JsonProperty String mainPrompt, @JsonProperty List<ReviewRule> reviewRules,
			@JsonProperty Set<EReviewAgentTool> tools, @JsonProperty List<ReviewAgentAttachment> attachments) {
		super(name);
		this.id = id;
		this.mainPrompt = mainPrompt;
		this.reviewRules.addAll(reviewRules);
		this.tools.addAll(tools);
		this.attachments.addAll(attachments);
	}

	public @Nullable String getId() {
		return id;
	}

	/** @return the assigned id. */
	public String getRequiredId() {
		// Throws NullPointerException with the message when the agent has no id yet.
		return Objects.requireNonNull(id, "Review agent id must be set before it is persisted or keyed.");
	}

	/** Creates a copy of this agent with the given id. */
	public ReviewAgent withId(String id) {
		// Only the id differs; the constructor copies the contents of the lists and set, so the
		// copy does not share them with this agent.
		ReviewAgent copy = new ReviewAgent(id, getName(), mainPrompt, reviewRules, tools, attachments);
		Map<String, String> options = getOptions();
		if (options != null) {
			// The generic options from the base class are not constructor parameters, so they are
			// transferred separately.
			options.forEach(copy::setOptionValue);
		}
		return copy;
	}

	public String getMainPrompt() {
		return mainPrompt;
	}

	public UnmodifiableList<ReviewRule> getReviewRules() {
		return CollectionUtils.asUnmodifiable(reviewRules);
	}

	/** The tools the agent's LLM run is equipped with. */
	public UnmodifiableSet<EReviewAgentTool> getTools() {
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** The attachments, in the order they were configured. */
	public UnmodifiableList<ReviewAgentAttachment> getAttachments() {
		return CollectionUtils.asUnmodifiable(attachments);
	}

	/**
	 * Returns a human-readable error message if this agent is invalid, or {@code null} if it is valid.
	 */
	public @Nullable String validate() {
		// Attachment errors are reported before review-rule errors, and only the first error found
		// is returned.
		String attachmentsError = validateAttachments();
		if (attachmentsError != null) {
			return attachmentsError;
		}
		return validateReviewRules();
	}

	private @Nullable String validateAttachments() {
		Set<String> seenNames = new HashSet<>();
		Set<EReviewAgentAttachmentType> seenTypes = EnumSet.noneOf(EReviewAgentAttachmentType.class);
		for (ReviewAgentAttachment attachment : attachments) {
			// A blank name is checked before the duplicate check, so an all-whitespace name is
			// never recorded as seen.
			if (attachment.name().isBlank()) {
				return "Attachment names must not be empty.";
			}
			// Names are compared exactly, so "Ticket" and "ticket" count as distinct.
			if (!seenNames.add(attachment.name())) {
				return "Duplicate attachment name: '" + attachment.name() + "'.";
			}
			// An attachment is uniquely defined by its type, so only one attachment per type is allowed.
			if (!seenTypes.add(attachment.type())) {
				return "An attachment of type " + attachment.type() + " is already present.";
			}
			String optionsError = validateOptions(attachment);
			if (optionsError != null) {
				return optionsError;
			}
		}
		return null;
	}

	private static @Nullable String validateOptions(ReviewAgentAttachment attachment) {
		for (Map.Entry<EReviewAgentAttachmentOption, String> entry : attachment.options().entrySet()) {
			EReviewAgentAttachmentOption option = entry.getKey();
			// Rejects an option meant for another attachment type, for example
			// TICKET_INCLUDE_METADATA on a MERGE_REQUEST_INFO attachment.
			if (option.getOwningType() != attachment.type()) {
				return "Option " + option + " belongs to attachment type " + option.getOwningType()
						+ " and cannot be set on a " + attachment.type() + " attachment.";
			}
			if (!option.getValueType().isAccepted(entry.getValue())) {
				return "Option " + option + " has the invalid value '" + entry.getValue() + "'. Expected a "
						+ option.getValueType() + " value.";
			}
		}
		return null;
	}

	private @Nullable String validateReviewRules() {
		for (ReviewRule rule : reviewRules) {
			if (rule.prompt().isBlank()) {
				return "Review rule prompts must not be empty.";
			}
		}
		return null;
	}
}
