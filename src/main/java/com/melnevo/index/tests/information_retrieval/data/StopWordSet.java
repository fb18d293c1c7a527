package com.melnevo.index.tests.information_retrieval.data;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Stop words that carry no meaning for retrieving related tests, per language: for natural language text
 * ({@link ELanguage#TEXT}) the common English function words, for a programming language its keywords. Words are
 * compared in lower case.
 */
public class StopWordSet {

	/** The English stop words. */
	private static final Set<String> ENGLISH_STOP_WORDS = Set.of("a", "about", "above", "after", "again", "against",
			"all", "also", "am", "an", "and", "any", "are", "as", "at", "be", "because", "been", "before", "being",
			"below", "between", "both", "but", "by", "can", "could", "did", "do", "does", "doing", "done", "down",
			"during", "each", "either", "else", "etc", "even", "ever", "every", "few", "for", "from", "further", "had",
			"has", "have", "having", "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "however",
			"i", "if", "in", "into", "is", "it", "its", "itself", "just", "may", "me", "might", "more", "most", "must",
			"my", "myself", "neither", "no", "nor", "not", "now", "of", "off", "on", "once", "only", "or", "other",
			"ought", "our", "ours", "ourselves", "out", "over", "own", "per", "same", "shall", "she", "should", "so",
			"some", "such", "than", "that", "the", "their", "theirs", "them", "themselves", "then", "there", "these",
			"they", "this", "those", "though", "through", "thus", "to", "too", "under", "until", "up", "upon", "us",
			"very", "via", "was", "we", "were", "what", "when", "where", "whether", "which", "while", "who", "whom",
			"whose", "why", "will", "with", "within", "without", "would", "yet", "you", "your", "yours", "yourself",
			"yourselves");

	/** Per programming language, the words already checked, and whether each is a keyword of that language. */
	private static final Map<ELanguage, Map<String, Boolean>> KEYWORD_CACHE = new ConcurrentHashMap<>();

	private StopWordSet() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the given word is a stop word of the given language and should be ignored: an English stop word
	 * for {@link ELanguage#TEXT}, a keyword of the language otherwise.
	 */
	public static boolean shouldIgnore(String word, ELanguage language) {
		String lowerCaseWord = word.toLowerCase();
		if (language == ELanguage.TEXT) {
			return ENGLISH_STOP_WORDS.contains(lowerCaseWord);
		}
		return KEYWORD_CACHE.computeIfAbsent(language, key -> new ConcurrentHashMap<>())
				.computeIfAbsent(lowerCaseWord, key -> isKeyword(key, language));
	}

	/**
	 * Returns whether the language's scanner reads the word as one keyword token; false for languages without a
	 * scanner.
	 */
	private static boolean isKeyword(String word, ELanguage language) {
		try {
			List<IToken> tokens = ScannerUtils.getTokens(word, language, "");
			return tokens.size() == 1 && tokens.getFirst().getType().isKeyword();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
