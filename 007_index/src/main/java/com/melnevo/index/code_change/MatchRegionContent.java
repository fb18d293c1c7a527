package com.melnevo.index.code_change;

import com.melnevo.core.utils.XXHashUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Contains all token hashes for the given region.
 */
public class MatchRegionContent implements Serializable {

	/**
	 * Only filteredTokenTexts, statementHashes and language survive serialization. The token lists
	 * are transient, so calculateContentHash on a deserialized object hashes nothing.
	 */
	private static final long serialVersionUID = -5235258485811290202L;
	private final transient List<String> tokenTexts = new ArrayList<>();
	private final transient List<ETokenType> tokenTypes = new ArrayList<>();

	/**
	 * The token texts without delimiter tokens. Stays empty for token lists of
	 * at most two tokens.
	 */
	private final List<String> filteredTokenTexts = new ArrayList<>();

	/**
	 * A list that contains for each statement the corresponding hash of the
	 * types of the contained tokens (such as IDENTIFIER, THIS, OPERATOR). This
	 * represents the "shape" of a statement and is used for efficiently looking
	 * up clone candidates.
	 */
	private final CounterSet<Long> statementHashes = new CounterSet<>();

	/** {@link ELanguage} of the corresponding {@link MatchRegion}. */
	protected final ELanguage language;

	/**
	 * Starts with no statements, and appendTokens adds one statement hash per call.
	 */
	protected MatchRegionContent(ELanguage language) {
		this.language = language;
	}

	/**
	 * Stores the method's content (tokens) normalized in this object, for later
	 * indexing. {@link ETokenType.ETokenClass#DELIMITER} tokens are left out of
	 * the statement hash.
	 */
	public MatchRegionContent(List<IToken> tokens, ELanguage language) {
		this(language);
		appendTokens(tokens);
	}

	/**
	 * Appends the given tokens as {@link MatchRegionContent}s normalized statements.
	 */
	protected void appendTokens(List<IToken> tokens) {
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		for (IToken token : tokens) {
			tokenTexts.add(token.getText());
			tokenTypes.add(token.getType());

			// Lists of up to two tokens add no types, so all such short statements share the hash
			// of the empty stream.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.DELIMITER
					|| tokens.size() <= 2) {
				continue;
			}

			filteredTokenTexts.add(token.getText());
			// Only token types are hashed, not texts, so statements that differ only in names or
			// literals get the same hash.
			XXHashUtils.updateHash(hash, token.getType().name());
		}
		// Counted even when nothing was hashed, so every call adds exactly one statement.
		statementHashes.inc(hash.getValue());
	}

	/**
	 * Returns the set (with multiplicity) of all statement hashes recorded for
	 * this method.
	 */
	public CounterSet<Long> getStatementHashes() {
		return statementHashes;
	}

	/**
	 * Compute a hash over all tokens in the body (not as broken down into
	 * statements, but a hash over the tokens).
	 */
	public String calculateContentHash() {
		// Text and type are hashed together, so unlike statement hashes, renaming changes this
		// value.
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		for (int i = 0; i < tokenTexts.size(); i++) {
			XXHashUtils.updateHash(hash, tokenTexts.get(i));
			XXHashUtils.updateHash(hash, tokenTypes.get(i).name());
		}
		return Long.toHexString(hash.getValue());
	}

	public List<String> getFilteredTokenTexts() {
		return filteredTokenTexts;
	}

	public ELanguage getLanguage() {
		return language;
	}

	/**
	 * Always false here.
	 */
	public boolean isTrivial() {
		return false;
	}

}
