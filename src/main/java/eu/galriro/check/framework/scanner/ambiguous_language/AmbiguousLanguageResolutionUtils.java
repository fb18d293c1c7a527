package eu.galriro.check.framework.scanner.ambiguous_language;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Resolves the language of a file whose extension fits several languages (e.g. ".h" for C and C++,
 * ".m" for Matlab and Objective-C, ".sql" for the SQL dialects) from its content: each language
 * has indicator patterns, and the language with the most indicators found wins. Without a winner,
 * the first candidate in {@link #FALLBACK_ORDER} is taken (e.g. C rather than C++), so that a
 * language is only chosen over its simpler neighbour when the content shows it.
 */
public class AmbiguousLanguageResolutionUtils {

	/** Content indicators per language. */
	private static final Map<ELanguage, List<Pattern>> INDICATORS = new EnumMap<>(ELanguage.class);

	/** The order of preference among candidates with equally many indicators. */
	private static final List<ELanguage> FALLBACK_ORDER = List.of(ELanguage.C, ELanguage.CPP, ELanguage.MATLAB,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.PLSQL, ELanguage.SQLSCRIPT, ELanguage.TSQL);

	static {
		INDICATORS.put(ELanguage.CPP, patterns("\\bclass\\s+\\w+\\s*[:{]", "\\bnamespace\\s+\\w+", "\\btemplate\\s*<",
				"\\bstd::", "^\\s*(public|private|protected)\\s*:", "#include\\s*<[a-z_]+>", "\\bnullptr\\b",
				"\\busing\\s+namespace\\b", "\\b(static|dynamic|reinterpret|const)_cast\\s*<"));
		INDICATORS.put(ELanguage.OBJECTIVE_C, patterns("^\\s*@(interface|implementation|protocol|end)\\b",
				"#import\\b", "\\[\\s*\\w+\\s+\\w+\\s*[\\]:]", "\\bNS[A-Z]\\w+"));
		INDICATORS.put(ELanguage.OBJECTIVE_CPP, patterns("^\\s*@(interface|implementation|protocol|end)\\b",
				"#import\\b", "\\bstd::", "\\bnamespace\\s+\\w+"));
		INDICATORS.put(ELanguage.MATLAB, patterns("^\\s*function\\b.*=", "^\\s*%", "^\\s*end\\s*$",
				"^\\s*(classdef|elseif|otherwise)\\b", "\\bdisp\\s*\\("));
		INDICATORS.put(ELanguage.PLSQL, patterns("(?i)\\bcreate\\s+(or\\s+replace\\s+)?package\\b",
				"(?i)\\bdbms_output\\b", "(?i)\\bvarchar2\\b", "(?i)^\\s*/\\s*$", "(?i)\\bexception\\s+when\\b"));
		INDICATORS.put(ELanguage.SQLSCRIPT, patterns("(?i)\\blanguage\\s+sqlscript\\b", "(?i)\\bsql\\s+security\\b",
				"(?i)\\breads\\s+sql\\s+data\\b", "(?i)\\bend\\s+if\\s*;"));
		INDICATORS.put(ELanguage.TSQL, patterns("(?i)^\\s*go\\s*$", "@@\\w+", "(?i)\\bnvarchar\\b",
				"(?i)\\bset\\s+nocount\\b", "(?i)\\bdeclare\\s+@\\w+"));
	}

	/** Constructor. */
	private AmbiguousLanguageResolutionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Compiles the given multi-line patterns. */
	private static List<Pattern> patterns(String... regexes) {
		return Arrays.stream(regexes).map(regex -> Pattern.compile(regex, Pattern.MULTILINE)).toList();
	}

	/**
	 * Returns the language of the file with the given path among the candidates: null if no
	 * candidate fits the extension, the fitting candidate if it is the only one, else the one
	 * decided from the content (see {@link #decideForAmbiguousLanguage(Collection, String)}).
	 */
	public static @Nullable ELanguage getLanguageFromUniformPath(Collection<ELanguage> candidates, String uniformPath,
			String content) {
		Set<ELanguage> fitting = EnumSet.noneOf(ELanguage.class);
		for (ELanguage language : ELanguage.getAllLanguagesForPath(uniformPath)) {
			if (candidates.contains(language)) {
				fitting.add(language);
			}
		}
		if (fitting.isEmpty()) {
			return null;
		}
		if (fitting.size() == 1) {
			return fitting.iterator().next();
		}
		return decideForAmbiguousLanguage(fitting, content);
	}

	/**
	 * Returns the candidate language whose indicators occur most often in the content; among equally
	 * indicated candidates, the first in the fallback order (then in declaration order). Null if
	 * there are no candidates.
	 */
	public static @Nullable ELanguage decideForAmbiguousLanguage(Collection<ELanguage> candidates, String content) {
		if (candidates.isEmpty()) {
			return null;
		}
		@Nullable ELanguage best = null;
		int bestScore = -1;
		for (ELanguage candidate : orderedByPreference(candidates)) {
			int score = 0;
			for (Pattern indicator : INDICATORS.getOrDefault(candidate, List.of())) {
				if (indicator.matcher(content).find()) {
					score++;
				}
			}
			if (score > bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	/** Returns the candidates in the fallback order, followed by the others in declaration order. */
	private static List<ELanguage> orderedByPreference(Collection<ELanguage> candidates) {
		List<ELanguage> ordered = new ArrayList<>();
		for (ELanguage language : FALLBACK_ORDER) {
			if (candidates.contains(language)) {
				ordered.add(language);
			}
		}
		for (ELanguage language : EnumSet.copyOf(candidates)) {
			if (!ordered.contains(language)) {
				ordered.add(language);
			}
		}
		return ordered;
	}
}
