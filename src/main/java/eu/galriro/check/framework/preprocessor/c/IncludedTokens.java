package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The tokens of a file included by an "#include" directive, or {@link #empty()} if the include
 * could not be resolved.
 */
public class IncludedTokens {

	/** The instance for unresolved includes. */
	private static final IncludedTokens EMPTY = new IncludedTokens(null, List.of(), false);

	/** The uniform path of the included file, or null for an unresolved include. */
	private final @Nullable String uniformPath;

	/** The tokens of the included file. */
	public final List<IToken> includedTokens;

	/** Whether the included file is visible to users. */
	private final boolean visible;

	/** Constructor. */
	public IncludedTokens(@Nullable String uniformPath, List<IToken> tokens, boolean visible) {
		this.uniformPath = uniformPath;
		this.includedTokens = tokens;
		this.visible = visible;
	}

	/** Returns the instance for an include that could not be resolved. */
	public static IncludedTokens empty() {
		return EMPTY;
	}

	/** Returns whether the include was resolved to a file. */
	public boolean isResolved() {
		return uniformPath != null;
	}

	/** Returns the uniform path of the included file, or null for an unresolved include. */
	public @Nullable String getUniformPath() {
		return uniformPath;
	}

	/** Returns the tokens of the included file. */
	public List<IToken> getTokens() {
		return includedTokens;
	}

	/** Returns whether the included file is visible to users. */
	public boolean isVisible() {
		return visible;
	}
}
