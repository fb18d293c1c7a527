package com.melnevo.index.code_clones.normalization;

import com.melnevo.index.code_clones.core.StatementUnit;
import com.melnevo.index.code_clones.core.TokenUnit;
import com.melnevo.index.code_clones.core.Unit;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ShallowParserStatementOracle;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.collections.IdManager;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Driver class to extract tokens from a file and normalizes the tokens based on language specific properties
 *
 */
public class StatementNormalization {

	/** List of tokens from which we extract the statements */
	private final List<IToken> tokens;

	/** Optional parse tree to enhance the detection */
	private final List<ShallowEntity> parseTree;

	/** The extracted list of statements */
	private final List<Unit> units = new ArrayList<>();

	/** like {@link #units} but used for the conservative repetition regions */
	private final List<Unit> conservativeUnits = new ArrayList<>();

	/** The statement oracle to determine statement boundaries in the token stream */
	private IStatementOracle statementOracle;

	/** Remembers IDs so that we can keep allows to the same identifiers etc. */
	private final IdManager<String> idManager = new IdManager<>();

	/** The element's uniform path */
	private final String elementUniformPath;

	/** Current token index */
	private int tokenIndex;

	/** Lookahead implementation for use by {@link #statementOracle} */
	private final ILookahead<IToken, NeverThrownRuntimeException> tokenLookahead = new ILookahead<IToken, NeverThrownRuntimeException>() {

		@Override
		public IToken lookahead(int length) throws NeverThrownRuntimeException {
			// This returns null once the lookahead reaches past the last token, so the oracle sees
			// the end of the stream instead of an index error.
			if (length + tokenIndex >= tokens.size()) {
				return null;
			}
			return tokens.get(length + tokenIndex);
		}
	};

	/**
	 * The token sequence for the current statement. Since this is a field, we
	 * do not need to re-create it each time as it is for the case of extracting
	 * lists of tokens.
	 */
	private final List<TokenUnit> currentStatement = new ArrayList<>();
	/** like {@link #currentStatement} but further normalized for the repetition regions */
	private final List<TokenUnit> currentConservativeStatement = new ArrayList<>();

	/** Count of the current statement in this element. */
	private int statementIndexInElement = 0;

	/**
	 * The predicate that determines whether statements are included.
	 */
	private final Predicate<List<TokenUnit>> statementPredicate;

	/**
	 * Finds the start index, so that initialization (include, imports, jumps)
	 * can be skipped over.
	 */
	private final Function<List<IToken>, Integer> startIndexFinder;

	/** The method names that will be handled by the conservative normalization.
	 * See {@link RepetitionNormalizationAdjuster}.
	 */
	private final Set<String> methodNamesForConservativeNormalization;

	/** The token normalizer */
	private final ITokenNormalizer tokenNormalizer;

	/** The reporter for tokens */
	private final ITokenReporter tokenReporter = new ITokenReporter() {

		@Override
		public void report(String representation) {
			// In this case the same unit instance goes into both the normal and the conservative
			// statement.
			TokenUnit tokenUnit = buildTokenUnit(representation, 0);
			currentStatement.add(tokenUnit);
			currentConservativeStatement.add(tokenUnit);
		}

		/**
		 * Builds a token unit with the current state but from a different representation
		 * and a different token offset (as index as is relative from the current position!)
		 */
		private TokenUnit buildTokenUnit(String representation, int indexOffset) {
			// indexOffset is relative to the current token, so the caller must make sure
			// tokenIndex plus indexOffset stays inside the list. Note that the stored index is
			// always tokenIndex and not the offset token's index.
			IToken token = tokens.get(tokenIndex + indexOffset);
			return new TokenUnit(representation, token.getText(), token.getOffset(),
					token.getEndOffset(), elementUniformPath, token.getType(), tokenIndex);
		}

		@Override
		public void report(String representation, String representationForRepetitions) {
			currentStatement.add(buildTokenUnit(representation, 0));
			currentConservativeStatement.add(buildTokenUnit(representationForRepetitions, 0));
		}

		@Override
		public void skippedTokensForConservative(int numberSkippedTokens) {
			for (int index = 0; index < numberSkippedTokens; index++) {
				IToken token = tokens.get(tokenIndex + index);
				String text = token.getText();
				if (!token.getLanguage().isCaseSensitive()) {
					text = text.toLowerCase();
				}
				TokenUnit tokenUnit = buildTokenUnit(text, index);
				currentConservativeStatement.add(tokenUnit);
			}
		}
	};

	/**
	 * Constructor for parsing a sequence of tokens
	 *
	 * @param tokens
	 *            the tokens to normalize
	 * @param parseTree
	 *            The optional parse tree built by the shallow parser or null if
	 *            not available.
	 */
	public StatementNormalization(List<IToken> tokens, List<ShallowEntity> parseTree) {
		// The first token decides the language and the element path, so an empty list cannot be
		// handled.
		CCSMAssert.isFalse(tokens.isEmpty(), "Must provide non-empty tokens list!");
		this.tokens = tokens;
		this.parseTree = parseTree;

		IToken firstToken = tokens.get(0);
		ELanguage language = firstToken.getLanguage();
		statementOracle = LanguageProperties.of(language).getStatementOracle();

		if (language == ELanguage.TSQL) {
			// For TSQL the plain oracle is wrapped by one that also uses the parse tree. parseTree
			// may be null here, as the constructor allows.
			statementOracle = new ShallowParserStatementOracle(parseTree, statementOracle);
		}

		elementUniformPath = firstToken.getOriginId();

		tokenNormalizer = StatementNormalizationConfiguration.getTokenNormalization(language);
		statementPredicate = StatementNormalizationConfiguration.getStatementPredicate(language);
		startIndexFinder = StatementNormalizationConfiguration.getStartIndexFinder(language);
		methodNamesForConservativeNormalization =
				StatementNormalizationConfiguration.getMethodNamesForConservativeNormalization(language);
	}

	/** Runs the normalization */
	public List<Unit> normalize() {
		// Tokens before this index are never normalized. A finder may return tokens.size(), and
		// then no statements are produced.
		tokenIndex = startIndexFinder.apply(tokens);

		for (; tokenIndex < tokens.size(); ++tokenIndex) {
			IToken current = tokens.get(tokenIndex);
			// The end-of-statement token itself is never passed to the normalizer, so it never
			// shows up in a statement.
			if (statementOracle.isEndOfStatementToken(current.getType(), tokenLookahead)) {
				addStatementIfIncluded();

				currentStatement.clear();
				currentConservativeStatement.clear();
				// Identifier ids are reset at every statement end, so numbering starts fresh in
				// each statement.
				idManager.clear();
			} else {
				// number of additional tokens consumed
				tokenIndex += normalizeCurrentToken();
			}
		}

		// add trailing statement
		addStatementIfIncluded();

		// This must run on the full units list before repetitions are removed, because units and
		// conservativeUnits are still aligned by position here.
		RepetitionNormalizationAdjuster.normalizeRepetitionsConservative(units, conservativeUnits, parseTree,
				methodNamesForConservativeNormalization);
		return RepetitionRemover.removeRepetitions(units);
	}

	/**
	 * Adds the current statement to the list of statements that are considered
	 * for clone detection if it is included.
	 */
	private void addStatementIfIncluded() {
		if (!isCurrentStatementIncluded()) {
			return;
		}

		// Both lists get a statement, or neither does, with the same index. This keeps them
		// parallel for the conservative adjustment.
		units.add(new StatementUnit(currentStatement, elementUniformPath, true, statementIndexInElement));
		conservativeUnits.add(new StatementUnit(currentConservativeStatement, elementUniformPath, true, statementIndexInElement));
		statementIndexInElement++;
	}

	/**
	 * Applies the normalization
	 */
	private int normalizeCurrentToken() {
		return tokenNormalizer.normalize(tokens, tokenIndex, idManager, tokenReporter);
	}

	/**
	 * Checks whether the current statement is included in the list of
	 * statements
	 */
	private boolean isCurrentStatementIncluded() {
		// The emptiness check comes first, because some predicates read the first token without
		// guarding against an empty list.
		return !currentStatement.isEmpty() && statementPredicate.test(currentStatement);
	}
}
