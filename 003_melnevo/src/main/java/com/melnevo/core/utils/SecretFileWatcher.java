package com.melnevo.core.utils;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Watches a file for changes and invokes callbacks when it changes or disappears. See {@link FileWatcherBase} for
 * details.
 * */
public class SecretFileWatcher extends FileWatcherBase {
	private final Runnable changeAction;
	private final Runnable disappearanceAction;

	private SecretFileWatcher(Path path, Runnable changeAction, Runnable disappearanceAction, Duration checkInterval,
			Duration fullCheckInterval) {
		super(path, checkInterval, fullCheckInterval);
		this.changeAction = changeAction;
		this.disappearanceAction = disappearanceAction;
	}

	public static Builder builder(Path path) {
		return new Builder(path);
	}

	@Override
	protected void handleChange(byte[] content) {
		changeAction.run();
	}

	@Override
	protected void handleDisappearance() {
		disappearanceAction.run();
	}

	/** Builder for {@link SecretFileWatcher}. */
	public static class Builder extends BuilderBase<Builder, SecretFileWatcher> {

		private @Nullable Runnable changeAction;
		private @Nullable Runnable disappearanceAction;

		private Builder(Path path) {
			super(path);
		}

		/**
		 * Sets the action that is called when the content of the file changes.
		 */
		public Builder onChange(Runnable changeAction) {
			this.changeAction = changeAction;
			return this;
		}

		/**
		 * Called when the file disappears. Only called once the file existed before.
		 */
		public Builder onDisappearance(Runnable disappearanceAction) {
			this.disappearanceAction = disappearanceAction;
			return this;
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		protected SecretFileWatcher create(Path path, Duration checkInterval, Duration fullCheckInterval) {
			return new SecretFileWatcher(path, Objects.requireNonNull(changeAction, "no change action was set"),
					Objects.requireNonNull(disappearanceAction, "no disappearance action was set"), checkInterval,
					fullCheckInterval);
		}
	}
}
