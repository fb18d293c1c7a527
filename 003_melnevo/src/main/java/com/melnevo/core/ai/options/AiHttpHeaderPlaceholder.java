package com.melnevo.core.ai.options;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A placeholder value that can be configured instead of a literal HTTP header value.
 *
 * @param kind     the kind of value this placeholder refers to
 * @param argument the name the placeholder refers to, or the empty string for a placeholder without
 *                 argument
 */
@NullMarked
public record AiHttpHeaderPlaceholder(AiHttpHeaderPlaceholder.EKind kind, String argument) {

	/**
	 * Marker that introduces a placeholder.
	 */
	private static final String MARKER = "$";

	/**
	 * Built from the enum order, for example "$external:NAME, $project, $user, $property:NAME".
	 */
	private static final String SUPPORTED_FORMS =
			Arrays.stream(EKind.values()).map(EKind::describeSyntax).collect(Collectors.joining(", "));

	/**
	 * All placeholder syntaxes of this class.
	 */
	public enum EKind {
		EXTERNAL_ACCOUNT_PASSWORD("$external:", true),
		PROJECT("$project", false),
		USER("$user", false),
		PROJECT_PROPERTY("$property:", true);

		private final String syntax;
		private final boolean hasArgument;

		EKind(String syntax, boolean hasArgument) {
			this.syntax = syntax;
			this.hasArgument = hasArgument;
		}

		/**
		 * Kinds without argument must match exactly, so "$projectX" is not a placeholder; kinds
		 * with argument need at least one character after the prefix, so "$external:" alone is
		 * rejected.
		 */
		private Optional<AiHttpHeaderPlaceholder> parse(String value) {
			if (!hasArgument) {
				if (value.equals(syntax)) {
					return Optional.of(new AiHttpHeaderPlaceholder(this, ""));
				}
				return Optional.empty();
			}
			if (value.startsWith(syntax) && value.length() > syntax.length()) {
				return Optional.of(new AiHttpHeaderPlaceholder(this, value.substring(syntax.length())));
			}
			return Optional.empty();
		}

		private String describeSyntax() {
			if (hasArgument) {
				return syntax + "NAME";
			}
			return syntax;
		}
	}

	/**
	 * The placeholder that {@code value} represents, or empty if it is a literal value.
	 */
	public static Optional<AiHttpHeaderPlaceholder> parse(String value) {
		// The first matching kind in declaration order wins.
		for (EKind kind : EKind.values()) {
			Optional<AiHttpHeaderPlaceholder> placeholder = kind.parse(value);
			if (placeholder.isPresent()) {
				return placeholder;
			}
		}
		return Optional.empty();
	}

	/**
	 * Checks whether a value that starts with the {@link #MARKER} marker is a supported placeholder.
	 *
	 * @return why {@code value} is not a supported placeholder, or {@code null} if it is one. A value
	 * not starting with the marker is a literal value and validated by more general rules.
	 */
	public static @Nullable String validate(String value) {
		// A value not starting with "$" is never an error here, even if it is not a placeholder.
		if (value.startsWith(MARKER) && parse(value).isEmpty()) {
			return "'" + value + "' is not a supported placeholder. Supported placeholders: " + SUPPORTED_FORMS + ".";
		}
		return null;
	}
}
