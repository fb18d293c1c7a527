/*
 * Turns source tokens into bags of lowercase search terms. extractContentAsBagOfWords first counts
 * distinct (type, text, language) triples. It then routes each triple through extractContentToList
 * by token class: comments and relevant literals are cut at punctuation and whitespace, while
 * identifiers go in whole. Every piece then passes through preprocessToken (split on underscores,
 * dots and case changes, add English stems, drop short terms) and stop-word removal.
 * getContextBagOfWords reuses this for import-like entities and adds the names of entities whose
 * offsets enclose a region.
 */
package com.melnevo.index.tests.information_retrieval;

import com.google.common.collect.Lists;
import com.melnevo.index.comment_analysis.identifier.EStemmer;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tests.information_retrieval.data.StopWordSet;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class TokenTermExtractor {

	/**
	 * In comments and literals these characters become spaces before the whitespace split, so
	 * "foo.bar(x)" turns into "foo bar x " and yields the words foo, bar and x.
	 */
	private static final Set<Character> CHARS_TO_SPLIT_ON = Set.of('/', '*', '.', ',', ';', ':', '!', '?', '=', '(', ')',
			'{', '}', '[', ']', '"', '-', '+', '~', '^', '&', '|', '\'', '\n', '%', '@', '>', '<', '`');

	/**
	 * Only these literal types give terms; numeric, boolean and other literals hit the break in
	 * extractContentToList and add nothing.
	 */
	private static final Set<ETokenType> RELEVANT_LITERAL_TYPES = Set.of(ETokenType.STRING_LITERAL,
			ETokenType.BACKTICK_STRING_LITERAL, ETokenType.REGEX_LITERAL, ETokenType.TEMPLATE_LITERAL,
			ETokenType.CLASS_LITERAL);

	/**
	 * Top-level entities with these subtypes give all their own tokens to the context bag,
	 * whatever the region, instead of being tested for enclosure.
	 */
	private static final Set<String> RELEVANT_CONTEXT_SUBTYPES = Set.of("package", "import", "static import", "include",
			"require");

	/**
	 * Extracts preprocessed terms from comments, relevant literals and identifiers
	 * (ignoring macro-generated tokens) as a bag of words.
	 */
	public static CounterSet<String> extractContentAsBagOfWords(List<IToken> tokens) {
		// Identical contents are merged first, so each distinct text is preprocessed only once; an
		// identifier seen 3 times then adds each of its terms with count 3.
		CounterSet<TokenContent> distinctContents = new CounterSet<>();
		for (IToken token : tokens) {
			if (TokenUtils.isMacroGenerated(token)) {
				continue;
			}
			distinctContents.inc(new TokenContent(token.getType(), token.getText(), token.getLanguage()));
		}

		CounterSet<String> bagOfWords = new CounterSet<>();
		for (Pair<TokenContent, Integer> distinctContent : distinctContents) {
			List<String> terms = new ArrayList<>();
			extractContentToList(distinctContent.getFirst(), terms);
			int occurrences = distinctContent.getSecond();
			for (String term : terms) {
				bagOfWords.inc(term, occurrences);
			}
		}
		return bagOfWords;
	}

	/** Extracts preprocessed terms from keywords only */
	public static List<String> extractFromKeywords(List<IToken> tokens) {
		List<String> result = new ArrayList<>();
		// Keywords are checked only against the TEXT stop words, not those of the token's own
		// language.
		tokens.stream().filter(ETokenType.ETokenClass.KEYWORD::matches)
				.forEach(token -> result.addAll(preprocessAndFilter(token.getText(), ELanguage.TEXT)));
		return result;
	}

	private static void extractContentToList(TokenContent content, List<String> targetList) {
		switch (content.type().getTokenClass()) {
		case COMMENT -> {
			// Each punctuation-free piece is filtered against both the token's language and the
			// TEXT stop words, since comments hold natural language.
			List<String> commentTokens = removeBadAndSplit(content.text());
			for (String commentToken : commentTokens) {
				targetList.addAll(preprocessAndFilter(commentToken, content.language(), ELanguage.TEXT));
			}
		}
		case LITERAL -> {
			if (!RELEVANT_LITERAL_TYPES.contains(content.type())) {
				break;
			}
			List<String> tokenCleaned = removeBadAndSplit(content.text());
			for (String cleanedToken : tokenCleaned) {
				targetList.addAll(preprocessAndFilter(StringUtils.removeDoubleQuotes(cleanedToken), content.language(),
						ELanguage.TEXT));
			}
		}
		// Identifiers are passed whole, so camel-case and underscore splitting happens in
		// preprocessToken; only the language's own stop words apply.
		case IDENTIFIER -> targetList.addAll(preprocessAndFilter(content.text(), content.language()));
		default -> {
		}
		}
	}

	private static List<String> preprocessAndFilter(@Nullable String token, ELanguage... languages) {
		List<String> result = preprocessToken(token);
		// A word is dropped if any of the given languages lists it as a stop word.
		result.removeIf(word -> isStopWord(word, languages));
		return result;
	}

	private static boolean isStopWord(String word, ELanguage... languages) {
		for (ELanguage language : languages) {
			if (StopWordSet.shouldIgnore(word, language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Preprocesses a full token by splitting it into subwords (camel case,
	 * underscores, dots) and stemming each subword. Returns a list of all terms
	 * (subwords, stemmed-forms) as well as the normalized full token if it was split.
	 * Terms with at most two characters are dropped.
	 */
	@VisibleForTesting
	public static List<String> preprocessToken(@Nullable String inputTokenNormalized) {
		if (inputTokenNormalized == null) {
			return new ArrayList<>();
		}
		StringBuilder normalizedBuilder = new StringBuilder(inputTokenNormalized.length() + 4);
		boolean wasSplit = appendNormalized(inputTokenNormalized, normalizedBuilder);
		// Lowercasing must come after appendNormalized, because the case-change boundaries are
		// found on the original casing.
		String normalizedToken = normalizedBuilder.toString().toLowerCase(Locale.ROOT);

		List<String> terms = new ArrayList<>();
		addWhitespaceSeparatedWords(normalizedToken, terms);

		// The size is taken before the loop, so stems appended inside it are not stemmed again.
		int wordCount = terms.size();
		for (int i = 0; i < wordCount; i++) {
			String word = terms.get(i);
			String stemmed = EStemmer.ENGLISH.stem(word);
			if (!stemmed.equals(word)) {
				terms.add(stemmed);
			}
		}

		// "getUserName" gives the words get, user and name plus the full "get user name"; an
		// unsplit token like "count" is not added twice.
		if (wasSplit) {
			terms.add(normalizedToken);
		}

		// This runs after stemming, so stems of two characters or fewer are dropped as well.
		terms.removeIf(term -> term.length() <= 2);
		return terms;
	}

	/**
	 * '_' and '.' are replaced by a space rather than kept, e.g. "MAX_value" becomes "MAX value";
	 * the return tells whether any split happened.
	 */
	private static boolean appendNormalized(String input, StringBuilder target) {
		boolean wasSplit = false;
		int length = input.length();
		for (int i = 0; i < length; i++) {
			char current = input.charAt(i);
			if (current == '_' || current == '.') {
				target.append(' ');
				wasSplit = true;
				continue;
			}
			if (isWordBoundaryBefore(input, i)) {
				target.append(' ');
				wasSplit = true;
			}
			target.append(current);
		}
		return wasSplit;
	}

	@VisibleForTesting
	static boolean isWordBoundaryBefore(String input, int i) {
		if (i == 0) {
			return false;
		}
		char previous = input.charAt(i - 1);
		char current = input.charAt(i);
		// A lower-to-upper change marks a boundary: in "fooBar" it falls before 'B'.
		if (Character.isLowerCase(previous) && Character.isUpperCase(current)) {
			return true;
		}
		// An acronym ends before its last capital when a lowercase letter follows: in "XMLParser",
		// at 'P' the previous 'L' and the next 'a' give "XML Parser". Digits never make a
		// boundary.
		return Character.isUpperCase(previous) && Character.isUpperCase(current) && i + 1 < input.length()
				&& Character.isLowerCase(input.charAt(i + 1));
	}

	@VisibleForTesting
	static void addWhitespaceSeparatedWords(String text, List<String> target) {
		// -1 means "not inside a word", so runs of whitespace add no empty words.
		int start = -1;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				if (start >= 0) {
					target.add(text.substring(start, i));
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		// Flushes a word that runs to the end of the text.
		if (start >= 0) {
			target.add(text.substring(start, length));
		}
	}

	private static List<String> removeBadAndSplit(String input) {
		return StringUtils.splitToList(removeBadChars(input), "\\s+");
	}

	private static String removeBadChars(String input) {
		StringBuilder result = new StringBuilder(input.length());
		for (char c : input.toCharArray()) {
			if (CHARS_TO_SPLIT_ON.contains(c)) {
				result.append(' ');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Returns the context of a given {@link OffsetBasedRegion} as a list of terms
	 * (bag of words) originating from the names of the entities enclosing the given
	 * region, as well as packages, imports and includes.
	 */
	public static CounterSet<String> getContextBagOfWords(TokenElementInfo fileTokenElementInfo,
			OffsetBasedRegion locationWithComment) {
		CounterSet<String> contextBagOfWords = new CounterSet<>();
		Deque<ShallowEntity> worklist = Lists.newLinkedList();
		// Only top-level entities are seen here; those that are not import-like are queued for the
		// enclosure search below.
		for (ShallowEntity shallowEntity : fileTokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (RELEVANT_CONTEXT_SUBTYPES.contains(shallowEntity.getSubtype())) {
				for (List<IToken> tokens : shallowEntity.ownTokens()) {
					contextBagOfWords.add(extractContentAsBagOfWords(tokens));
				}
			} else {
				worklist.add(shallowEntity);
			}
		}

		while (!worklist.isEmpty()) {
			// Popping from the front while appending children to the end walks the tree breadth
			// first.
			ShallowEntity work = worklist.pop();
			// Only entities that fully contain the region add their name and have their children
			// examined, so subtrees outside the region are skipped.
			if (work.getStartOffset() <= locationWithComment.getStart()
					&& work.getEndOffset() >= locationWithComment.getEnd()) {
				contextBagOfWords.incAll(preprocessAndFilter(work.getName(), fileTokenElementInfo.getLanguage()));
				worklist.addAll(work.getChildren());
			}
		}
		return contextBagOfWords;
	}

	/**
	 * Record equality over all three parts lets CounterSet merge identical tokens.
	 */
	private record TokenContent(ETokenType type, String text, ELanguage language) {
	}

}
