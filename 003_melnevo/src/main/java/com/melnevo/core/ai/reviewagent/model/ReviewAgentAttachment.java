package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One piece of technical context a {@link ReviewAgent} contributes to its LLM run, identified by its {@link #type()}.
 * Configuration for an attachment is stored in {@link #options}, keyed by {@link EReviewAgentAttachmentOption}. Options
 * set to their default value are not kept.
 */
@NullMarked
public record ReviewAgentAttachment(
		@JsonProperty EReviewAgentAttachmentType type,

		@JsonProperty String name,

		@JsonProperty Map<EReviewAgentAttachmentOption, String> options) implements Serializable {

	private static final long serialVersionUID = 1L;

	public ReviewAgentAttachment {
		// Runs on every construction, including Jackson deserialization, so stored options are
		// always canonical.
		options = canonicalizeOptions(options);
	}

	public ReviewAgentAttachment(EReviewAgentAttachmentType type, String name) {
		this(type, name, Map.of());
	}

	private static Map<EReviewAgentAttachmentOption, String> canonicalizeOptions(@Nullable Map<EReviewAgentAttachmentOption, String> options) {
		// A null or empty map both become an empty immutable map, so options() is never null.
		if (options == null || options.isEmpty()) {
			return Map.of();
		}
		EnumMap<EReviewAgentAttachmentOption, String> canonical = new EnumMap<>(EReviewAgentAttachmentOption.class);
		for (Map.Entry<EReviewAgentAttachmentOption, String> entry : options.entrySet()) {
			String value = entry.getValue();
			// Null values and values equal to the default are dropped, so two attachments that
			// differ only in spelled-out defaults compare equal.
			if (value != null && !value.equals(entry.getKey().getDefaultValue())) {
				canonical.put(entry.getKey(), value);
			}
		}
		// The EnumMap keeps a stable key order, and wrapping it makes the record's map read-only.
		return Collections.unmodifiableMap(canonical);
	}
}
