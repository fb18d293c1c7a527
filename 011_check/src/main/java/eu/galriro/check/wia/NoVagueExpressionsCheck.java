/*
 * Flags vague words and phrases in the action and expected-result text of each manual test step.
 * initialize joins the configured ignore regexes into one alternation pattern. execute passes each
 * step's action and check text to checkForWords, which lowercases the text, removes ignored parts
 * and searches for every dictionary entry at word boundaries. Each hit becomes a finding located
 * in the step by a start and inclusive end offset, with a flag telling action from check.
 * compiledIgnorePattern stays null until initialize runs, so initialize must come first.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.ManualTestCase;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.SimpleNLPUtils;

/** Check that test steps do not contain vague words, such as "approximately" */
@Check(id = "cqse-wia-no-vague-expressions", languages = ELanguage.NL_TESTS)
public class NoVagueExpressionsCheck extends WorkItemCheckBase<ManualTestCase> {

	private static final String CHECK_NAME = "No vague expressions in test steps";

	/** Words that may not be used in tests */
	@CheckOption(name = CHECK_NAME + " - Dictionary", description = "Comma separated list of expressions that are considered vague.")
	private Set<String> vagueWords = Set.of(//
			"about", "adequate", "adequately", "approximate", "approximately", "around", // a-a
			"bad", "best", "better", "between", // b-b
			"can", "clear", "clearly", "close", "could", // c-c
			"e.g.", "easily", "easy", "effective", "effectively", "efficient", "efficiently", "etc", // d-e
			"far", "fast", "for example", "for instance", // f-f
			"good", // g-g
			"having in mind", "high", // h-h
			"ideal", "ideally", //i-i
			"least", "like", "low", // l-l
			"may", "maybe", "might", "mostly", // m-m
			"recent", "recently", "relevant", // r-r
			"same", "should", "significant", "significantly", "similar", "similarly", "slow", "so as", "strong",// s-s
			"take into account", "take into consideration", "useful", // t-u
			"worse", "would" // w-w
	);

	/**
	 * The defaults skip double-quoted spans and single-quoted spans; the lookbehind lets a
	 * single-quoted span start only at the text start or after a non-word character.
	 */
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)", description = """
			A list of comma separated Java regex patterns for text parts that are ignored and
			not included in the detection of this check.
			For example, the regex `".*?"` ignores text that is enclosed in double quotes.
			""")
	private List<String> ignorePatterns = List.of(
			"\".*?\"",
			"(?<=\\W|^)'.*?'");

	/**
	 * Set only by initialize from ignorePatterns; read by every checkForWords call.
	 */
	private Pattern compiledIgnorePattern;

	/**
	 * Creates the check
	 */
	public NoVagueExpressionsCheck() {
		super(ManualTestCase.class);
	}

	private void checkForWords(ManualTestCase testCase, ManualTestCase.TestStep step, String text, boolean isAction) {
		// Lowercasing lets capitalised text match the lower-case default entries.
		text = SimpleNLPUtils.removeIgnoredSubstrings(compiledIgnorePattern, text.toLowerCase());
		for (String vagueWord : vagueWords) {

			int vagueWordLength = vagueWord.length();
			// Plain substring search, so multi-word entries such as "for example" are matched as
			// whole phrases.
			int matchPos = text.indexOf(vagueWord);

			while (matchPos >= 0) {
				// Hits inside longer words are dropped, e.g. "can" inside "scan".
				if (SimpleNLPUtils.hasWordBoundaries(matchPos, vagueWordLength, text)) {
					// End offset is inclusive: "about" found at 5 spans 5 to 9.
					buildFinding(
							"Vague expression '" + vagueWord + "'",
							buildLocation().forTestStep(testCase, step, matchPos, matchPos + vagueWordLength - 1, isAction))
							.createAndStore();
				}
				// The search resumes after the current hit, so overlapping occurrences of the same
				// entry are not reported twice.
				matchPos = text.indexOf(vagueWord, matchPos + vagueWordLength);
			}
		}
	}

	@Override
	public void initialize() throws CheckException {

		// Patterns A and B become "(A)|(B)"; an empty list yields "()".
		StringJoiner combinedPattern = new StringJoiner(")|(", "(", ")");
		ignorePatterns.forEach(combinedPattern::add);
		compiledIgnorePattern = Pattern.compile(combinedPattern.toString());
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(ManualTestCase testCase) throws CheckException {

		for (ManualTestCase.TestStep step : testCase.getTestSteps()) {

			// The action is searched with isAction true and the check text with false, so findings
			// point at the right part of the step.
			checkForWords(testCase, step, step.getAction(), true);
			checkForWords(testCase, step, step.getCheck(), false);
		}
	}
}
