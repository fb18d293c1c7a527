package com.melnevo.index.simulink.analysis.naming_convention;

import eu.galriro.check.framework.core.CheckException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Shared methods for sub-expression based naming-convention analyses in IndexPartition-based Simulink analyses.
 */
public class SubExpressionBasedNamingConventionAnalysisUtils {

	private static final String MARKDOWN_HIGHLIGHTING_TAG_BEGIN = "<mark>";
	private static final String MARKDOWN_HIGHLIGHTING_TAG_END = "</mark>";

	/**
	 * Compiles the regex components of the given regex. Usually: one paren group and non-paren text around the parens.
	 * Returns the pre-regexes and their matching compiled regexes. Pre-Regex is the regex before injecting
	 * sub-expressions.
	 */
	public static PairList<String, Pattern> compileRegexComponents(String regex,
			Map<String, String> subExpressions) {
		// The regex is split at top-level parentheses, so "([a-z]+)(_)([a-z]+)" gives three
		// components. Nested groups stay inside their outer component.
		List<String> regexComponents = StringUtils.splitTopLevel(regex, '(', '(', ')');
		PairList<String, Pattern> compiledComponents = new PairList<>();
		for (String regexComponent : regexComponents) {
			if (regexComponent.isEmpty()) {
				continue;
			}
			String expandedRegexComponent = injectSubExpressions(regexComponent, subExpressions);
			// Each component is anchored with ^ so that it must match at the current position of
			// the name, not further on.
			compiledComponents.add(regexComponent, Pattern.compile("^" + expandedRegexComponent));
		}
		return compiledComponents;
	}

	/** Replaces sub-expressions in the given regex in a naive fashion. */
	public static String injectSubExpressions(String regex, Map<String, String> subExpressions) {
		// Each key is replaced repeatedly until the text stops changing. A value that contains its
		// own key would never stop changing. Keys are processed in HashMap order, so a key that is
		// a substring of another key can be replaced first.
		for (var subExpression : subExpressions.entrySet()) {
			String newRegex = regex;
			do {
				regex = newRegex;
				// The value is wrapped in parentheses so that quantifiers after the name apply to
				// the whole sub-expression.
				newRegex = regex.replace(subExpression.getKey(),
						"(" + subExpression.getValue() + ")");
			} while (!newRegex.equals(regex));
		}
		return regex;
	}

	/**
	 * Creates a {@link PatternFindingMessage} for all cases of message creation during the naming-convention path.
	 */
	public static PatternFindingMessage createFindingMessage(String name, int firstUnmatchedCharacterIndex,
			int firstUnmatchedRegexComponentIndex, PairList<String, Pattern> patternComponents,
			String patternName) {
		// fix for white-space rendering
		name = name.replace(" ", "␣");
		StringBuilder findingMessage = new StringBuilder();
		findingMessage.append(MarkupUtils.formatAsSourceCode(name));
		appendToStringBuilder(findingMessage, " violates naming conventions for '",
				patternName, "'. ");
		// Everything up to here is the name and pattern prefix; it is stripped to build the short
		// patternPart message.
		String partToCutOffForShortMessage = findingMessage.toString();

		findingMessage.append("Marked parts don't match: ");
		// The matched prefix is shown unmarked; the rest of the name, if any, is wrapped in mark
		// tags.
		findingMessage.append(StringUtils.escapeMarkdownChars(name.substring(0, firstUnmatchedCharacterIndex)));
		if (firstUnmatchedCharacterIndex < name.length()) {
			findingMessage.append(MARKDOWN_HIGHLIGHTING_TAG_BEGIN);
			findingMessage.append(
					StringUtils.escapeMarkdownChars(name.substring(firstUnmatchedCharacterIndex)));
			findingMessage.append(MARKDOWN_HIGHLIGHTING_TAG_END);
		}
		findingMessage.append(" Regular Expression: ");
		// Raw components, before sub-expression injection, are shown so that the message uses the
		// user's own notation.
		patternComponents.extractFirstList().subList(0, firstUnmatchedRegexComponentIndex)
				.forEach(regexComponent -> findingMessage.append(StringUtils.escapeMarkdownChars(regexComponent)));
		if (firstUnmatchedRegexComponentIndex < patternComponents.size()) {
			findingMessage.append(MARKDOWN_HIGHLIGHTING_TAG_BEGIN);
			patternComponents.extractFirstList()
					.subList(firstUnmatchedRegexComponentIndex, patternComponents.size())
					.forEach(regexComponent -> findingMessage.append(StringUtils.escapeMarkdownChars(regexComponent)));
			findingMessage.append(MARKDOWN_HIGHLIGHTING_TAG_END);
		}
		return new PatternFindingMessage(findingMessage.toString(),
				StringUtils.stripPrefix(findingMessage.toString(), partToCutOffForShortMessage).trim());
	}

	private static void appendToStringBuilder(StringBuilder stringBuilder, String... strings) {
		Arrays.stream(strings).forEach(stringBuilder::append);
	}

	/**
	 * Checks if the given subject name is conform with the given pattern or not. Returns an empty optional if the name
	 * is conform. Else returns the finding message.
	 */
	public static Optional<SubExpressionBasedNamingConventionAnalysisUtils
			.PatternFindingMessage> checkName(String subjectName,
			SubjectNamePattern subjectNamePattern) {
		// Uses matches(), so the whole name must fit the complete pattern. The components below
		// are only used to locate the deviation.
		if (subjectNamePattern.compiledCompleteRegex.matcher(subjectName).matches()) {
			return Optional.empty();
		}

		// fallback: requires careful indexing to produce a useful report for the developers
		PairList<String, Pattern> patternComponents = subjectNamePattern.compiledRegexComponents;
		// Components are matched one after another, each one greedily from where the previous one
		// ended. Because there is no backtracking across components, a name can fail the complete
		// regex yet match every component.
		var startIndex = 0;
		var lastMatchedComponentIndex = -1;
		for (int i = 0; i < patternComponents.size(); i++) {
			var pattern = patternComponents.getSecond(i);
			Matcher matcher = pattern.matcher(subjectName.substring(startIndex));
			if (matcher.find()) {
				// The component regex is anchored with ^, so matcher.end() is the length of the matched prefix.
				startIndex += matcher.end();
				lastMatchedComponentIndex = i;
			} else {
				return Optional.of(SubExpressionBasedNamingConventionAnalysisUtils.createFindingMessage(subjectName,
						startIndex, i, patternComponents, subjectNamePattern.patternName));
			}
		}
		// All components matched but characters are left over, e.g. "ab_c1" against [a-z]+, _ and
		// [a-z]+ leaves "1". The highlighting then starts after the last component.
		if (startIndex < subjectName.length()) {
			return Optional.of(createFindingMessage(subjectName, startIndex,
					lastMatchedComponentIndex + 1, patternComponents,
					subjectNamePattern.patternName));
		}
		// Reached only when the complete regex failed but component matching consumed the whole
		// name; no finding is reported in that case.
		return Optional.empty();
	}

	/**
	 * Parses sub expressions from an analysis parameter.
	 *
	 * @param subExpressionsParameter String representation containing sub expressions, one sub expression per line.
	 * @return map containing the sub expressions mapping their name to their concrete expression.
	 */
	public static Map<String, String> parseSubExpressions(String subExpressionsParameter) throws SolmeRioException {
		Map<String, String> subExpressions = new HashMap<>();

		for (String line : StringUtils.splitLines(subExpressionsParameter)) {
			// Only lines starting with "//" at column zero are comments; an indented "//" line is
			// parsed as a sub-expression.
			if (line.trim().isEmpty() || line.startsWith("//")) {
				// skip empty lines and comment lines
				continue;
			}

			// A limit of 2 keeps every later '=' inside the pattern. A line without any '=' is
			// rejected; "a=" gives an empty pattern.
			String[] lineComponents = line.split("=", 2);
			if (lineComponents.length != 2) {
				throw new SolmeRioException(
						"Syntax error in sub expression " + line + ". Must have chars before and after a '='.");
			}
			// A repeated name overwrites the earlier definition.
			subExpressions.put(lineComponents[0].trim(), lineComponents[1].trim());
		}

		return subExpressions;
	}

	/**
	 * Builds the patterns used in Simulink naming convention analyses. Helper method building the subject name
	 * patterns
	 * for each non-Boolean naming convention parameter.
	 */
	public static SubjectNamePattern buildPattern(String patternName, String regex, Map<String,
			String> subExpressionMap) throws CheckException {
		// A null regex fails the assertion and is not turned into a CheckException.
		CCSMAssert.isNotNull(regex, () -> "No regex pattern for " + patternName + " was given.");

		try {
			// The complete regex gets injected sub-expressions but no anchors; matches() in
			// checkName requires it to cover the whole name.
			return new SubjectNamePattern(patternName,
					Pattern.compile(injectSubExpressions(regex, subExpressionMap)),
					compileRegexComponents(regex, subExpressionMap));
		} catch (PatternSyntaxException e) {
			throw new CheckException("Error compiling pattern " + patternName, e);
		}
	}

	/**
	 * Represents a subject name pattern with:
	 * <ul>
	 *     <li>The pattern name.</li>
	 *     <li>The compiled complete pattern (unsplit, with injected sub-expressions).</li>
	 *     <li>A pair list of regex-components (split at paren level(!), not injected with sub-expressions) and
	 *     their compiled representation.</li>
	 * </ul>
	 * Note: Regex-components are usually something like:
	 * <ol>
	 *     <li>([a-z]+)</li>
	 *     <li>(_)</li>
	 *     <li>([a-z]+)</li>
	 * </ol>
	 * <p>
	 * We use {@link #compiledCompleteRegex} and {@link #compiledRegexComponents} (esp. its underlying raw regular
	 * expressions) to analyse which parts are conform to the regular expression in
	 * {@link SubExpressionBasedNamingConventionAnalysisUtils#checkName(String, SubjectNamePattern)}.
	 *
	 * @see SubExpressionBasedNamingConventionAnalysisUtils#compileRegexComponents(String, Map)
	 */
	public static class SubjectNamePattern {
		public final String patternName;
		public final Pattern compiledCompleteRegex;
		public final PairList<String, Pattern> compiledRegexComponents;

		/**
		 * Builds a subject name pattern.
		 *
		 * @param patternName            The pattern name needed for error descriptions
		 * @param compiledCompleteRegex  the complete compiled regular expression of this subject name pattern
		 * @param compiledRegexComponents list of regex component and their compiled object
		 */
		SubjectNamePattern(String patternName, Pattern compiledCompleteRegex,
				PairList<String, Pattern> compiledRegexComponents) {
			this.patternName = patternName;
			this.compiledCompleteRegex = compiledCompleteRegex;
			this.compiledRegexComponents = compiledRegexComponents;
		}
	}

	/**
	 * Represents finding messages for pattern deviations.
	 *
	 * @param fullMessage  The complete finding message, including the formatted subject name and highlighting tags
	 *                     that point to the deviations.
	 * @param patternPart  Variant of the finding message without the leading part that names the tested subject and
	 *                     the violated pattern.
	 */
	public record PatternFindingMessage(String fullMessage, String patternPart) {
	}

}
