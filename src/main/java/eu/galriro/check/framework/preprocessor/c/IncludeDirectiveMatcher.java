package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches the text of a directive token against the include directives "#include",
 * "#include_next" and "#import". After a successful {@link #match()}, the kind of directive and
 * the text after the keyword (the file specification, possibly containing macros) are available.
 */
public class IncludeDirectiveMatcher {

	/** Pattern for include directives: keyword and the rest of the directive. */
	private static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*#\\s*(include_next|include|import)\\b(.*)$",
			Pattern.DOTALL);

	/** The matched token. */
	private final IToken token;

	/** The directive keyword after a successful match. */
	private String keyword = "";

	/** The text after the keyword after a successful match. */
	private String fileSpecification = "";

	/** Constructor. */
	public IncludeDirectiveMatcher(IToken token) {
		this.token = token;
	}

	/** Returns whether the token is an include directive. */
	public boolean match() {
		Matcher matcher = INCLUDE_PATTERN.matcher(CPreprocessingUtils.normalizeDirectiveText(token.getText()));
		if (!matcher.matches()) {
			return false;
		}
		keyword = matcher.group(1);
		fileSpecification = matcher.group(2).strip();
		return true;
	}

	/** Returns whether the matched directive is an "#include_next" directive. */
	public boolean isIncludeNext() {
		return "include_next".equals(keyword);
	}

	/**
	 * Returns the text after the directive keyword, e.g. "&lt;stdio.h&gt;", "\"file.h\"" or a macro
	 * name.
	 */
	public String getFileSpecification() {
		return fileSpecification;
	}
}
