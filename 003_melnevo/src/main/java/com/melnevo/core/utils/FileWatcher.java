package com.melnevo.core.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Watches a file for changes and invokes a callback with the new content. The change check is made every
 * {@code checkInterval} by inspecting {@code lastModified}. To detect situations such as the file being touched but
 * not actually changed, we do a full comparison of the content every {@code fullCheckInterval}.
 */
public class FileWatcher extends FileWatcherBase {
	private final Consumer<@Nullable String> changeAction;

	private FileWatcher(Path path, Consumer<@Nullable String> changeAction, Duration checkInterval, Duration fullCheckInterval) {
		super(path, checkInterval, fullCheckInterval);
		this.changeAction = changeAction;
	}

	public static Builder builder(Path path) {
		return new Builder(path);
	}

	@Override
	protected void handleChange(byte[] content) throws CharacterCodingException {
		// Uses a strict decoder rather than new String(content, UTF_8): malformed UTF-8 throws a
		// CharacterCodingException instead of being replaced, so the base class logs the error and
		// the callback never sees a corrupted string. The decoded copy outlives the zeroing of the
		// byte array.
		changeAction.accept(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString());
	}

	@Override
	protected void handleDisappearance() {
		// Null is the signal for a missing or unreadable file; callbacks must handle it.
		changeAction.accept(null);
	}

	/** Builder for {@link FileWatcher}. */
	public static class Builder extends BuilderBase<Builder, FileWatcher> {

		private @Nullable Consumer<@Nullable String> changeAction;

		private Builder(Path path) {
			super(path);
		}

		/**
		 * Sets the action that is called when the content of the file changes.
		 *
		 * <p>
		 * Called with {@code null} as soon as the file disappears, and called again only when the file has been
		 * recreated or updated with different content.
		 */
		public Builder onChange(Consumer<@Nullable String> changeAction) {
			this.changeAction = changeAction;
			return this;
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		protected FileWatcher create(Path path, Duration checkInterval, Duration fullCheckInterval) {
			// Fails at build time instead of on the first change if onChange was never called.
			return new FileWatcher(path, Objects.requireNonNull(changeAction, "no change action was set"),
					checkInterval, fullCheckInterval);
		}
	}
}
