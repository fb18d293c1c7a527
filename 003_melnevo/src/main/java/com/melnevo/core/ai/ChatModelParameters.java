package com.melnevo.core.ai;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

/** Model parameters for accessing a model of type {@link StreamingChatModel}. */
public class ChatModelParameters extends ModelParametersBase {

	/**
	 * Whether to enable native JSON output of the LLM.
	 *
	 * @see AiModelOptions.ChatModelOptions#setJsonOutput(Boolean)
	 */
	private final boolean jsonOutput;

	/** @see #getRateLimitHandling() */
	private final ERateLimitHandling rateLimitHandling;

	/** Default constructor. */
	private ChatModelParameters(@NonNull Builder builder) {
		super(builder);
		this.jsonOutput = builder.jsonOutput;
		this.rateLimitHandling = builder.rateLimitHandling;
	}

	/**
	 * Returns whether to enable native JSON output of the LLM.
	 *
	 * @see AiModelOptions.ChatModelOptions#setJsonOutput(Boolean)
	 */
	public boolean hasJsonOutput() {
		return jsonOutput;
	}

	/** @see Builder#setRateLimitHandling(ERateLimitHandling) */
	public ERateLimitHandling getRateLimitHandling() {
		return rateLimitHandling;
	}

	/** Returns a {@link Builder} instance. */
	public static @NonNull Builder builder(@NonNull EAiTask task) {
		return new Builder(task);
	}

	/** Returns a {@link Builder} instance pre-setup with the ones from the given parameters. */
	public static @NonNull Builder builderFrom(@NonNull ChatModelParameters source, @NonNull EAiTask task) {
		// JSON output is not copied from the source, so the new builder starts with it disabled,
		// and the task is the given one rather than the source's.
		var builder = ChatModelParameters.builder(task)
				.setUserIpAddress(source.getUserIpAddress())
				.setProject(source.getProject())
				.setRateLimitHandling(source.getRateLimitHandling());
		var user = source.getUser();
		// The user is only carried over when present; missing group ids become an empty list.
		if (user != null) {
			builder.setUser(user, Objects.requireNonNullElse(source.getGroupIds(), List.of()));
		}
		return builder;
	}

	/** Builder. */
	public static class Builder extends BuilderBase<Builder> {

		/** @see #enableJsonOutput() */
		private boolean jsonOutput = false;

		/** @see #setRateLimitHandling(ERateLimitHandling) */
		private ERateLimitHandling rateLimitHandling = ERateLimitHandling.FAIL_FAST;

		/** Use static {@link ChatModelParameters#builder(EAiTask)}. */
		private Builder(@NonNull EAiTask task) {
			super(task);
		}

		@Override
		protected Builder self() {
			return this;
		}

		/** Enables native JSON output of the LLM if supported by the model. Default is disabled. */
		public Builder enableJsonOutput() {
			this.jsonOutput = true;
			return self();
		}

		/** Sets how rate limits are handled. Default is {@link ERateLimitHandling#FAIL_FAST}. */
		public Builder setRateLimitHandling(ERateLimitHandling rateLimitHandling) {
			this.rateLimitHandling = rateLimitHandling;
			return self();
		}

		/** Builds and returns a {@link ChatModelParameters} instance with the current configuration. */
		public @NonNull ChatModelParameters build() {
			return new ChatModelParameters(this);
		}
	}
}
