package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.repository.RepositoryContentUpdaterFilteringSupport;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Tuple of tokens and source text of a "token element" (i.e. something about to
 * be analyzed by token-based analyzers or scoped analyzers).
 */
@ExportToTypeScript
@IndexValueClass
public class TokenElementInfo extends BasicTokenElementInfo {

	private static final long serialVersionUID = 1L;

	/*
	 * Keeps the original tokens.
	 */
	@JsonIgnore
	private List<IToken> tokens = null;

	@JsonIgnore
	private final List<IToken> preprocessedTokens;

	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;

	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithRevertedPreprocessorTokens = null;

	/**
	 * Transient caches are rebuilt on first use after deserialization rather than stored.
	 */
	@JsonIgnore
	private transient UnmodifiableList<IToken> rawTokens = null;

	@JsonIgnore
	private transient UnmodifiableList<ShallowEntity> rawShallowEntities = null;

	public TokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser, String text,
							List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details, List<IToken> preprocessedTokens, List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, isFileLanguageSetByUser, text, filterDeletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Copies references, not lists, so the copy shares its cached token and entity lists with the
	 * source; rawTokens is not copied and is recomputed when needed.
	 */
	protected TokenElementInfo(TokenElementInfo tokenElementInfo) {
		super(tokenElementInfo);
		this.tokens = tokenElementInfo.tokens;
		this.preprocessedTokens = tokenElementInfo.preprocessedTokens;
		this.shallowEntities = tokenElementInfo.shallowEntities;
		this.shallowEntitiesWithoutPreprocessorTokens = tokenElementInfo.shallowEntitiesWithoutPreprocessorTokens;
		this.shallowEntitiesWithRevertedPreprocessorTokens = tokenElementInfo.shallowEntitiesWithRevertedPreprocessorTokens;
		this.rawShallowEntities = tokenElementInfo.rawShallowEntities;
	}

	/**
	 * create TokenElementInfo with language-specific filterDeletions, no tokenElementDetails and a local preprocessor
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language,
																String text) {
		List<Deletion> filterDeletions = new ArrayList<>();
		RepositoryContentUpdaterFilteringSupport.filterLanguageSpecificMethods(uniformPath, text, filterDeletions,
				language);
		return createWithLocalPreprocessing(uniformPath, language, false, text, filterDeletions, Collections.emptyList());
	}

	/**
	 * create TokenElementInfo with language-specific filterDeletions, no tokenElementDetails and a local preprocessor
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
																String text) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, text);
	}

	/**
	 * create TokenElementInfo with no tokenElementDetails, but a local preprocessor
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
																String text, List<Deletion> filterDeletions) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, false, text, filterDeletions, Collections.emptyList());
	}

	/**
	 * @param filterDeletions Filter deletions to apply to the text.
	 * @param uniformPath     the uniform path for the element!
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, boolean isFileLanguageByUser,
																String text, List<Deletion> filterDeletions,
																Collection<TokenElementDetailBase> tokenElementDetails) {
		return TokenElementInfo.createWithPreprocessing(uniformPath, language, isFileLanguageByUser, text, filterDeletions, tokenElementDetails,
				PreprocessorFactory.createLocalPreprocessor(language).orElse(null));
	}

	/**
	 * @param filterDeletions Filter deletions to apply to the text.
	 * @param uniformPath     the uniform path for the element!
	 */
	public static TokenElementInfo createWithPreprocessing(String uniformPath, ELanguage language, boolean isFileLanguageByUser,
														   String text, List<Deletion> filterDeletions,
														   Collection<TokenElementDetailBase> tokenElementDetails,
														   IPreprocessor preprocessor) {

		// The deletions are copied first so the transformer gets its own list, separate from the
		// one stored on the element.
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));
		String filteredText = transformer.filterString(text);
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPath);

		if (preprocessor != null) {
			tokens = preprocessor.preprocess(uniformPath, tokens);

			// After this call the token list may be empty if the file has too many tokens, so
			// later parsing sees an empty file.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(tokens, uniformPath);
		}

		List<ShallowEntity> shallowEntities;
		// Parsing is tried only for supported languages, so the ShallowParserException below is
		// not expected; unsupported languages store null entities, which the getters pass on as
		// null.
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				throw new AssertionError("Can not happen as we checked for the language before!");
			}
		} else {
			shallowEntities = null;
		}

		return new TokenElementInfo(uniformPath, language, isFileLanguageByUser, text, filterDeletions, tokenElementDetails, tokens,
				shallowEntities);
	}

	/**
	 * Returns the tokens of the filtered text before preprocessing. If there is no
	 * preprocessor, these are the stored tokens. Tokens are created at this method call, by need.
	 */
	public @NonNull UnmodifiableList<IToken> getTokens() {
		// Without a preprocessor the stored tokens already are the pre-preprocessing tokens;
		// otherwise the filtered text is scanned again once and the result kept.
		if (tokens == null) {
			if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
				tokens = preprocessedTokens;
			} else if (tokens == null) {
				tokens = ScannerUtils.getTokens(getFilteredText(), language, uniformPath);
			}
		}

		return CollectionUtils.asUnmodifiable(tokens);
	}

	public int calculateNumberOfLines() {
		return StringUtils.countLines(text);
	}

	/**
	 * Returns the stored tokens generated on the raw source code. They are only
	 * computed once and cached for later usage. Beware: This is only possible for
	 * scannable language elements!
	 */
	public UnmodifiableList<IToken> getRawTokens() {
		if (rawTokens != null) {
			return rawTokens;
		}
		// Scans the unfiltered text, so offsets match the raw source, not the filtered text.
		rawTokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(getText(), language, getUniformPath()));
		return rawTokens;
	}

	/**
	 * Returns the stored tokens after preprocessing.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/**
	 * Returns the shallow entities of the file WITHOUT preprocessor tokens. If the language does not support shallow
	 * parsing, NULL will be returned.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}
		// Only preprocessor languages have preprocessor tokens to strip; other languages still get
		// a clone so callers cannot change the shared entities.
		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(ShallowEntityUtils.filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(ShallowEntityUtils.cloneShallowEntities(shallowEntities));
		}
		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns the shallow entities of the file WITH INACTIVE TOKENS. If the
	 * language does not support shallow parsing, NULL will be returned.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithRevertedPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		if (shallowEntitiesWithRevertedPreprocessorTokens != null) {
			return shallowEntitiesWithRevertedPreprocessorTokens;
		}
		if (PreprocessorUtils.hasPreprocessor(language)) {
			// Needs the raw tokens to map preprocessed tokens back to the original source text.
			shallowEntitiesWithRevertedPreprocessorTokens = CollectionUtils
					.asUnmodifiable(CPreprocessingUtils.revertCPreprocessorTokensToUnpreprocessed(shallowEntities,
							getRawTokens()));
		} else {
			shallowEntitiesWithRevertedPreprocessorTokens = CollectionUtils
					.asUnmodifiable(ShallowEntityUtils.cloneShallowEntities(shallowEntities));
		}
		return shallowEntitiesWithRevertedPreprocessorTokens;
	}

	/**
	 * Returns the shallow entities of the file WITH preprocessor tokens. If the
	 * language does not support shallow parsing, NULL will be returned.
	 */
	public @Nullable UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		// Returns the stored entities themselves, not clones, so changes to them affect every
		// other user of this instance.
		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Returns the shallow entities of the raw file. They are only computed once and
	 * cached for later usage. Beware: 1) This is only possible for scannable
	 * language elements! 2) If the language does not support shallow parsing, NULL
	 * will be returned.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
			// Parsed once and cached; raw tokens come from the unfiltered text.
			if (rawShallowEntities == null) {
				rawShallowEntities = CollectionUtils
						.asUnmodifiable(ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens()));
			}

			return rawShallowEntities;
		} catch (ShallowParserException e) {
			throw new AssertionError(
					"Impossible, as we checked for language " + language + " before!", e);
		}
	}

	/**
	 * Returns true, if this token element is completely filtered. This occurs, when
	 * there is a deletion that covers the whole raw text.
	 */
	public boolean isFilteredCompletely() {
		// Only one deletion spanning offsets 0 to text.length() counts; for example, a
		// 120-character text with the single deletion [0, 120) is complete, while two adjacent
		// deletions [0, 60) and [60, 120) are not.
		return filterDeletions.size() == 1 && text != null

				&& filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}

}
