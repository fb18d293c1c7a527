package com.melnevo.core.ai;

import org.jspecify.annotations.NonNull;

/** Chat model parameters. Used to chose which chat model or LLM is called to generate a new response. */
public class ChatModelParameters extends ModelParametersBase {

	/**
	 * Private, so instances are only created through the builder.
	 */
	private ChatModelParameters(@NonNull Builder builder) {
		super(builder);
	}

	/** Creates a builder for the chat model parameters. */
	public static @NonNull Builder builder(@NonNull EAiTask task) {
		return new Builder(task);
	}

	/** Builder for {@link ChatModelParameters}. */
	public static class Builder extends ModelParametersBase.BuilderBase<Builder> {
		/**
		 * Each parameter set must name a task, so the task is required when the builder is
		 * created.
		 */
		private Builder(@NonNull EAiTask task) {
			super(task);
		}

		@Override
		protected Builder self() {
			return this;
		}

		/** Builds the chat model parameters. */
		public @NonNull ChatModelParameters build() {
			return new ChatModelParameters(this);
		}
	}
}
