package com.melnevo.index.search;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A token in the code search index. */
@IndexValueClass
public class SearchToken {

	/** Minimum for significance. */
	private static final int MIN_SIGNIFICANCE = 0;

	/** Maximum for significance. */
	private static final int MAX_SIGNIFICANCE = 100;

	/**
	 * Significance for tokens of low relevance to the source, such as commit authors or issue descriptions.
	 */
	public static final byte SIGNIFICANCE_LOW = 1;

	/** Significance for a token that is relevant but not completely relevant. */
	public static final byte SIGNIFICANCE_NORMAL = 5;

	/** Significance for tokens that are highly relevant to the source. */
	public static final byte SIGNIFICANCE_HIGH = 10;

	/** The search token. */
	private final String text;

	/** @see ESearchTokenSourceType */
	private final ESearchTokenSourceType sourceType;

	/** E.g. "src/main/java/BoneYard.java", or a repository log ID */
	private final String sourceName;

	/** The offset in the source. */
	private final int offset;

	/**
	 * General importance of this token for the corresponding search element. This is used for sorting and weighting
	 * the elements in the search results.
	 * <p>
	 * Must <b>always</b> be {@code >= 0} and {@code <= 100}!
	 */
	private final byte significance;

	/** Constructor */
	public SearchToken(String text, ESearchTokenSourceType sourceType, String sourceName, int offset,
			byte significance) {
		this.text = text;
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		this.offset = offset;
		// Rejects significance values outside 0 to 100; the predefined levels 1, 5 and 10 all
		// pass.
		CCSMAssert.isTrue((MIN_SIGNIFICANCE <= significance) && (significance <= MAX_SIGNIFICANCE),
				"Significance out of bounds!");
		this.significance = significance;
	}

	/** Getter. */
	public String getText() {
		return text;
	}

	/** Getter. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Getter. */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Returns the unique key for the source of this token, i.e. the path, the issue ID and so on.
	 */
	public SearchSource getSearchSource() {
		return new SearchSource(sourceType, sourceName);
	}

	/** Getter. */
	public int getOffset() {
		return offset;
	}

	/**
	 * Returns this token's significance, which is always {@code >= 0} and {@code <= 100}.
	 */
	public int getSignificance() {
		return significance;
	}
}
