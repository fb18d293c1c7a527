/*
 * Supplies the per-language pieces that statement normalization combines: a token normalizer, a
 * predicate deciding which extracted statements are kept, a function choosing where token scanning
 * starts, and the method names that get conservative normalization. Each piece sits in a static
 * map keyed by language and built once when the class loads. Each getter falls back to a default
 * when the language has no entry. Normalizers are shared instances, so the same object serves
 * every caller for a language.
 */
package com.melnevo.index.code_clones.normalization;

import com.melnevo.index.code_clones.core.TokenUnit;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Produces the normalization properties for the normalization.
 */
public class StatementNormalizationConfiguration {

	/** Tokens that introduce a JavaScript variable declaration */
	private static final Set<ETokenType> JAVASCRIPT_VARIABLE = EnumSet.of(ETokenType.VAR, ETokenType.LET,
			ETokenType.CONST);

	/** The statement predicates per language */
	private static final Map<ELanguage, Predicate<List<TokenUnit>>> STATEMENT_PREDICATES = createStatementPredicatesMap();

	/** The token normalizers per language */
	private static final Map<ELanguage, ITokenNormalizer> TOKEN_NORMALIZERS = CollectionUtils
			.asMap(new EnumMap<ELanguage, ITokenNormalizer>(ELanguage.class),
					Pair.createPair(ELanguage.ABAP, new AbapNormalizer()),
					Pair.createPair(ELanguage.CS, new CsNormalizer()),
					Pair.createPair(ELanguage.CPP, new CppNormalizer()),
					Pair.createPair(ELanguage.C, new CppNormalizer()),
					Pair.createPair(ELanguage.NL_REQUIREMENTS, new WorkItemNormalizer()),
					Pair.createPair(ELanguage.NL_TESTS, new WorkItemNormalizer()),
					Pair.createPair(ELanguage.NL_ISSUES, new WorkItemNormalizer()));

	/**
	 * Only COBOL has an entry, so every other language starts scanning at token zero through the
	 * default finder.
	 */
	private static final Map<ELanguage, Function<List<IToken>, Integer>> START_INDEX_FINDERS = CollectionUtils
			.asMap(new EnumMap<ELanguage, Function<List<IToken>, Integer>>(ELanguage.class),
					Pair.createPair(ELanguage.COBOL,
							(Function<List<IToken>, Integer>) StatementNormalizationConfiguration::findCobolStartIndex));

	/** The method names that will use conservative normalization. See {@link RepetitionNormalizationAdjuster}. */
	private static final Map<ELanguage, Set<String>> METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION =
			CollectionUtils
			.asMap(new EnumMap<ELanguage, Set<String>>(ELanguage.class),
					Pair.createPair(ELanguage.JAVA,
							CollectionUtils.asHashSet("toString", "hashCode", "equals")),
					// copy methods for objective C
					Pair.createPair(ELanguage.OBJECTIVE_C,
							CollectionUtils.asHashSet("copy", "copyWithZone", "mutableCopy", "mutableCopyWithZone",
									"isEqual")),
					Pair.createPair(ELanguage.OBJECTIVE_CPP,
							CollectionUtils.asHashSet("copy", "copyWithZone", "mutableCopy", "mutableCopyWithZone",
									"isEqual")));

	/**
	 * Fallbacks for unmapped languages: the predicate keeps every statement and the start finder
	 * always returns index 0.
	 */
	private static final Predicate<List<TokenUnit>> DEFAULT_STATEMENT_PREDICATE = x -> true;
	private static final ITokenNormalizer DEFAULT_NORMALIZER = new GenericNormalizer();
	private static final ITokenNormalizer DEFAULT_CLIKE_NORMALIZER = new CLikeNormalizer();
	private static final Function<List<IToken>, Integer> DEFAULT_START_INDEX_FINDER = x -> 0;

	/**
	 * Languages left out of this map keep all their statements; the map is returned unmodifiable
	 * so the shared static cannot be changed by callers.
	 */
	private static UnmodifiableMap<ELanguage, Predicate<List<TokenUnit>>> createStatementPredicatesMap() {
		Map<ELanguage, Predicate<List<TokenUnit>>> map = new EnumMap<>(ELanguage.class);
		map.put(ELanguage.ADA, skipByFirstTokenType(ETokenType.WITH, ETokenType.USE, ETokenType.END));
		map.put(ELanguage.CS, StatementNormalizationConfiguration::isCsStatementIncluded);

		map.put(ELanguage.CPP, skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE));
		map.put(ELanguage.C, skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE));
		map.put(ELanguage.OPEN_CL, skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE));

		// Java, Xtend and Groovy share one predicate instance, which drops statements starting
		// with import or package.
		Predicate<List<TokenUnit>> dotTile = skipByFirstTokenType(ETokenType.IMPORT, ETokenType.PACKAGE);
		map.put(ELanguage.JAVA, dotTile);
		map.put(ELanguage.XTEND, dotTile);
		map.put(ELanguage.GROOVY, dotTile);

		map.put(ELanguage.JAVASCRIPT, StatementNormalizationConfiguration::isJavaScriptStatementIncluded);
		map.put(ELanguage.VB, skipByFirstTokenType(ETokenType.IMPORTS));

		map.put(ELanguage.PYTHON, StatementNormalizationConfiguration::isPythonStatementIncluded);
		return CollectionUtils.asUnmodifiable(map);
	}

	/**
	 * The set is copied into an EnumSet for fast lookups. The returned predicate reads the first
	 * token without a size check, so it depends on callers passing non-empty statements, as
	 * StatementNormalization does by testing emptiness before calling the predicate.
	 */
	private static Predicate<List<TokenUnit>> skipByFirstTokenType(ETokenType... skippedStartTypes) {
		EnumSet<ETokenType> skipped = EnumSet.noneOf(ETokenType.class);
		Collections.addAll(skipped, skippedStartTypes);
		return tokens -> !skipped.contains(tokens.get(0).getType());
	}

	/**
	 * Drops module-loading statements. The first check catches a statement beginning goog .
	 * require; unitCheck compares unnormalized text, so identifier renaming by the normalizer
	 * cannot hide the name.
	 */
	private static boolean isJavaScriptStatementIncluded(List<TokenUnit> tokens) {
		if (unitCheck(tokens, 0, ETokenType.IDENTIFIER, "goog")
				&& unitCheck(tokens, 1, ETokenType.DOT, ".")
				&& unitCheck(tokens, 2, ETokenType.IDENTIFIER, "require")) {
			return false;
		}

		// The emptiness test guards get(0). A statement such as const fs = require(...) starts
		// with a declaration keyword and has a require identifier somewhere, so it is dropped.
		if (!tokens.isEmpty() && JAVASCRIPT_VARIABLE.contains(tokens.get(0).getType())
				&& CollectionUtils.anyMatch(tokens,
				t -> t.getType() == ETokenType.IDENTIFIER && t.getUnnormalizedContent().equals("require"))) {
			return false;
		}

		return true;
	}

	/**
	 * Checks whether the current C# statement is included.
	 */
	private static boolean isCsStatementIncluded(List<TokenUnit> tokens) {
		// A statement is dropped only when it starts with using and has no new token, so a plain
		// using directive is excluded while using (var r = new Reader()) is kept; an empty list is
		// kept.
		return tokens.size() < 1 || tokens.get(0).getType() != ETokenType.USING
				|| tokens.stream().anyMatch(unit -> unit.getType() == ETokenType.NEW);
	}

	/**
	 * Leading synthetic tokens are skipped, and the first real token decides: the statement is
	 * excluded if that token is import or from and kept otherwise.
	 */
	private static boolean isPythonStatementIncluded(List<TokenUnit> tokens) {
		for (TokenUnit token : tokens) {
			ETokenType type = token.getType();
			if (type.getTokenClass() != ETokenType.ETokenClass.SYNTHETIC) {
				return type != ETokenType.IMPORT && type != ETokenType.FROM;
			}
		}
		// A statement made only of synthetic tokens, or an empty one, is excluded.
		return false;
	}

	/** Checks whether a unit has the given type and value */
	private static boolean unitCheck(List<TokenUnit> units, int index, ETokenType type, String value) {
		// The bound check makes a short statement fail the match instead of throwing.
		return index < units.size() && units.get(index).getType() == type
				&& units.get(index).getUnnormalizedContent().equals(value);
	}

	/**
	 * Starts scanning just past the period that ends the PROCEDURE DIVISION header. For example,
	 * PROCEDURE at 40 and the next period at 43 give 44, so data and environment declarations are
	 * never normalized.
	 */
	private static int findCobolStartIndex(List<IToken> tokens) {
		int procedureDivisionStatementStart = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				ETokenType.PROCEDURE,
				ETokenType.DIVISION);

		// Returning the list size makes the normalize loop run zero times, so the file yields no
		// statements.
		if (procedureDivisionStatementStart == -1) {
			return tokens.size();
		}

		int procedureDivisionStatementEnd = TokenStreamUtils.firstTokenMatching(tokens, procedureDivisionStatementStart,
				ETokenType.DOT);
		if (procedureDivisionStatementEnd == -1) {
			return tokens.size();
		}

		return procedureDivisionStatementEnd + 1;
	}

	/**
	 * Returns the token normalization for the given language.
	 */
	public static ITokenNormalizer getTokenNormalization(ELanguage language) {
		// An explicit entry wins over the C-like check, so C and C++ get CppNormalizer rather than
		// the generic C-like one.
		ITokenNormalizer found = TOKEN_NORMALIZERS.get(language);
		if (found != null) {
			return found;
		}
		if (LanguageProperties.of(language).isCLike()) {
			return DEFAULT_CLIKE_NORMALIZER;
		}
		return DEFAULT_NORMALIZER;
	}

	/**
	 * Returns the statement predicate for the given language. The predicate
	 * determines whether a statement should be included in the list of
	 * statements for clone detection. Having no predicate is equivalent to
	 * always including.
	 */
	public static Predicate<List<TokenUnit>> getStatementPredicate(ELanguage language) {
		return STATEMENT_PREDICATES.getOrDefault(language, DEFAULT_STATEMENT_PREDICATE);
	}

	/**
	 * Returns the function to calculate the start index in the token stream
	 */
	public static Function<List<IToken>, Integer> getStartIndexFinder(ELanguage language) {
		return START_INDEX_FINDERS.getOrDefault(language, DEFAULT_START_INDEX_FINDER);
	}

	/**
	 * Returns the names of the methods for the language that should be handled with the
	 * conservative token normalization.
	 * See {@link RepetitionNormalizationAdjuster}
	 */
	public static Set<String> getMethodNamesForConservativeNormalization(ELanguage language) {
		// Languages without an entry get an empty set, which leaves conservative normalization
		// with no method names to match.
		return METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION.getOrDefault(language, Collections.emptySet());
	}
}
