package com.melnevo.core.ai;

import org.jspecify.annotations.NonNull;

/**
 * Parameters used to determine the concrete embedding model to use when {@link IAiModelProvider#getEmbeddingModel(EmbeddingModelParameters)} is invoked.
 */
public class EmbeddingModelParameters extends ModelParametersBase {

	/**
	 * Instances are created only through Builder.build().
	 */
	private EmbeddingModelParameters(@NonNull Builder builder) {
		super(builder);
	}

	/**
	 * The task is mandatory. All other fields default to null until a setter is called.
	 */
	public static @NonNull Builder builder(@NonNull EAiTask task) {
		return new Builder(task);
	}

	public static class Builder extends ModelParametersBase.BuilderBase<Builder> {

		private Builder(@NonNull EAiTask task) {
			super(task);
		}

		@Override
		protected Builder self() {
			return this;
		}

		/**
		 * @return builds a new instance of {@link EmbeddingModelParameters}
		 */
		public @NonNull EmbeddingModelParameters build() {
			return new EmbeddingModelParameters(this);
		}
	}

}
