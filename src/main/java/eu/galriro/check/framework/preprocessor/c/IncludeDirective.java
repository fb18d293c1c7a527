package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An include directive ("#include", "#include_next" or "#import") with its included file path and
 * the delimiters used: quotes ("file.h", searched relative to the including file first) or angle
 * brackets (&lt;file.h&gt;).
 */
public class IncludeDirective {

	/** The included file path as written between the delimiters. */
	private final String includedFilePath;

	/** Whether the path is given in quotes (rather than angle brackets). */
	private final boolean usingQuotes;

	/** Whether this is an "#include_next" directive. */
	private final boolean includeNext;

	/** Constructor. */
	private IncludeDirective(String includedFilePath, boolean usingQuotes, boolean includeNext) {
		this.includedFilePath = includedFilePath;
		this.usingQuotes = usingQuotes;
		this.includeNext = includeNext;
	}

	/** Returns the included file path as written between the delimiters. */
	public String getIncludedFilePath() {
		return includedFilePath;
	}

	/** Returns whether the path is given in quotes (rather than angle brackets). */
	public boolean isUsingQuotes() {
		return usingQuotes;
	}

	/** Returns whether this is an "#include_next" directive. */
	public boolean isIncludeNext() {
		return includeNext;
	}

	/** Returns a copy of this directive that is a plain include (no "#include_next"). */
	public IncludeDirective createCopyIgnoringIncludeNext() {
		return new IncludeDirective(includedFilePath, usingQuotes, false);
	}

	/**
	 * Creates the include directive of the given token, if it is an include directive whose file
	 * is given literally (not via a macro).
	 */
	public static Optional<IncludeDirective> createFromToken(IToken token) {
		IncludeDirectiveMatcher matcher = new IncludeDirectiveMatcher(token);
		if (!matcher.match()) {
			return Optional.empty();
		}
		return createIncludeDirectiveFromIncludeDirectiveMatcher(matcher, token, false);
	}

	/**
	 * Returns the include directives of all given tokens that are include directives with a
	 * literally given file, in order.
	 */
	public static List<IncludeDirective> createFromTokens(List<IToken> tokens) {
		List<IncludeDirective> result = new ArrayList<>();
		for (IToken token : tokens) {
			createFromToken(token).ifPresent(result::add);
		}
		return result;
	}

	/**
	 * Creates the include directive from the given matcher, which successfully matched the given
	 * token. Returns an empty optional if the file is not given literally in quotes or angle
	 * brackets (e.g. via a macro that must be expanded first).
	 *
	 * @param ignoreIncludeNext
	 *            whether an "#include_next" directive is treated as a plain include.
	 */
	public static Optional<IncludeDirective> createIncludeDirectiveFromIncludeDirectiveMatcher(
			IncludeDirectiveMatcher matcher, IToken token, boolean ignoreIncludeNext) {
		return fromFileSpecification(matcher.getFileSpecification(), matcher.isIncludeNext() && !ignoreIncludeNext);
	}

	/**
	 * Creates the include directive for the given file specification (the text after the
	 * directive keyword, e.g. "&lt;stdio.h&gt;"). Returns an empty optional if it is no quoted or
	 * bracketed path.
	 */
	/* package */ static Optional<IncludeDirective> fromFileSpecification(String fileSpecification,
			boolean includeNext) {
		String specification = fileSpecification.strip();
		if (specification.length() < 2) {
			return Optional.empty();
		}
		char first = specification.charAt(0);
		char closing;
		if (first == '"') {
			closing = '"';
		} else if (first == '<') {
			closing = '>';
		} else {
			return Optional.empty();
		}
		int end = specification.indexOf(closing, 1);
		if (end < 0) {
			return Optional.empty();
		}
		return Optional.of(new IncludeDirective(specification.substring(1, end), first == '"', includeNext));
	}

	/** Returns the directive in source form, e.g. "#include &lt;stdio.h&gt;". */
	@Override
	public String toString() {
		String keyword = includeNext ? "#include_next " : "#include ";
		if (usingQuotes) {
			return keyword + "\"" + includedFilePath + "\"";
		}
		return keyword + "<" + includedFilePath + ">";
	}
}
