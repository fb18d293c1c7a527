package com.melnevo.index.comment_analysis.identifier;

import java.util.Locale;
import java.util.Set;

/**
 * Stop words of natural languages: frequent words that carry little meaning of their own (e.g. "the", "and") and are
 * left out when texts are indexed or searched.
 */
public enum EStopWords {

	/** English stop words. */
	ENGLISH(Set.of("a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are", "as",
			"at", "be", "because", "been", "before", "being", "below", "between", "both", "but", "by", "can", "could",
			"did", "do", "does", "doing", "down", "during", "each", "few", "for", "from", "further", "had", "has",
			"have", "having", "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "i", "if", "in",
			"into", "is", "it", "its", "itself", "just", "me", "more", "most", "my", "myself", "no", "nor", "not",
			"now", "of", "off", "on", "once", "only", "or", "other", "our", "ours", "ourselves", "out", "over", "own",
			"same", "she", "should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them",
			"themselves", "then", "there", "these", "they", "this", "those", "through", "to", "too", "under", "until",
			"up", "very", "was", "we", "were", "what", "when", "where", "which", "while", "who", "whom", "why", "will",
			"with", "would", "you", "your", "yours", "yourself", "yourselves")),

	/** German stop words. */
	GERMAN(Set.of("aber", "alle", "als", "also", "am", "an", "auch", "auf", "aus", "bei", "bin", "bis", "da",
			"damit", "dann", "das", "dass", "dem", "den", "der", "des", "die", "dies", "diese", "dieser", "dieses",
			"doch", "dort", "du", "durch", "ein", "eine", "einem", "einen", "einer", "eines", "er", "es", "für", "hat",
			"hatte", "ich", "ihr", "im", "in", "ist", "ja", "jede", "jeder", "kann", "kein", "man", "mit", "nach",
			"nicht", "noch", "nur", "ob", "oder", "sich", "sie", "sind", "so", "um", "und", "uns", "unter", "vom",
			"von", "vor", "war", "was", "weil", "wenn", "wer", "wie", "wir", "wird", "zu", "zum", "zur", "über"));

	/** The stop words, in lower case. */
	private final Set<String> stopWords;

	EStopWords(Set<String> stopWords) {
		this.stopWords = stopWords;
	}

	/** Returns whether the given word (in any case) is a stop word of any of the languages. */
	public static boolean isAnyStopWord(String word) {
		String lowerCaseWord = word.toLowerCase(Locale.ROOT);
		for (EStopWords language : values()) {
			if (language.stopWords.contains(lowerCaseWord)) {
				return true;
			}
		}
		return false;
	}
}
