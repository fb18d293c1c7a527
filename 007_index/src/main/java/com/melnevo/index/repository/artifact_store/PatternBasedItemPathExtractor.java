package com.melnevo.index.repository.artifact_store;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Extracts a part of an item path using a regular expression {@link Pattern}.
 */
public class PatternBasedItemPathExtractor {

	private final Pattern extractionPattern;
	private final String extractedItemDescription;

	private PatternBasedItemPathExtractor(Pattern extractionPattern, String extractedItemDescription) {
		this.extractionPattern = extractionPattern;
		this.extractedItemDescription = extractedItemDescription;
	}

	/**
	 * Extracts from the given {@code fullPath} using the {@link Pattern}. If the pattern has a capture group, the
	 * first capture group is returned, otherwise the whole match is returned.
	 *
	 * @throws ExtractionFailedException
	 *             If no match occurs in the given {@code fullPath}.
	 */
	public String extractFrom(String fullPath) throws ExtractionFailedException {
		Matcher matcher = extractionPattern.matcher(fullPath);
		// find() matches anywhere in the path, not just the full string.
		if (!matcher.find()) {
			throw new ExtractionFailedException(extractedItemDescription, extractionPattern, fullPath);
		}
		// A pattern without a capture group returns the whole match. Otherwise only group 1 is
		// returned, even when the pattern has more groups.
		if (matcher.groupCount() < 1) {
			return matcher.group();
		}
		return matcher.group(1);
	}

	/** Compiles the given {@code pattern} and creates a {@link PatternBasedItemPathExtractor}. */
	public static PatternBasedItemPathExtractor create(String pattern, String extractedItemDescription)
			throws RepositoryException {
		try {
			return new PatternBasedItemPathExtractor(Pattern.compile(pattern), extractedItemDescription);
		} catch (PatternSyntaxException e) {
			// Invalid user-supplied patterns surface as a RepositoryException when the extractor
			// is created, not when it is used.
			throw new RepositoryException(e);
		}
	}

}
