package com.melnevo.index.comment_analysis.identifier;

import java.util.function.Supplier;

import org.tartarus.snowball.SnowballStemmer;
import org.tartarus.snowball.ext.EnglishStemmer;

/**
 * Stemmers that reduce words of a natural language to their stem (e.g. "tests", "tested" and "testing" to "test"),
 * backed by the Snowball stemmers.
 */
public enum EStemmer {

	/** The English (Porter2) stemmer. */
	ENGLISH(EnglishStemmer::new);

	/** One stemmer per thread, as the Snowball stemmers keep the word being stemmed as state. */
	private final ThreadLocal<SnowballStemmer> stemmer;

	/** Constructor. */
	EStemmer(Supplier<SnowballStemmer> stemmerFactory) {
		stemmer = ThreadLocal.withInitial(stemmerFactory);
	}

	/** Returns the stem of the given (lower-case) word. */
	public String stem(String word) {
		SnowballStemmer snowballStemmer = stemmer.get();
		snowballStemmer.setCurrent(word);
		snowballStemmer.stem();
		return snowballStemmer.getCurrent();
	}
}
