package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.repository.RepositoryContentUpdaterFilteringSupport;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Version id to fulfill {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	@JsonIgnore
	private List<IToken> tokens = null;

	@JsonIgnore
	private final List<IToken> preprocessedTokens;

	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;

	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	@JsonIgnore
	private transient UnmodifiableList<IToken> rawTokens = null;

	@JsonIgnore
	private transient UnmodifiableList<ShallowEntity> rawShallowEntities = null;

	/** Constructor. */
	public TokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser,
	                        String rawText, List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details,
	                        List<IToken> preprocessedTokens, List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, isFileLanguageSetByUser, rawText, filterDeletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Copy-constructor
	 */
	protected TokenElementInfo(TokenElementInfo other) {
		super(other);
		tokens = other.tokens;
		preprocessedTokens = other.preprocessedTokens;
		shallowEntities = other.shallowEntities;
		shallowEntitiesWithoutPreprocessorTokens = other.shallowEntitiesWithoutPreprocessorTokens;
		// rawTokens is transient and not copied; the copy rescans on first use of getRawTokens.
		rawShallowEntities = other.rawShallowEntities;

	}

	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String content) {
		List<Deletion> filterDeletions = new ArrayList<>();
		RepositoryContentUpdaterFilteringSupport.filterLanguageSpecificMethods(uniformPath, content, filterDeletions,
				language);

		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, language, false, content, filterDeletions,
				Collections.emptyList(), null);
	}

	/**
	 * Creates an {@link TokenElementInfo} from the given parameters.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
	                                                            String content) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, content);
	}

	/**
	 * Creates an {@link TokenElementInfo} from the given parameters.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
	                                                            String content, List<Deletion> filterDeletions) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, false, content, filterDeletions,
				Collections.emptyList(), null);
	}

	/**
	 * Creates an {@link TokenElementInfo} from the given text, using the local preprocessor of the language if no
	 * preprocessor is given.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPathAsString, ELanguage language,
	                                                            boolean isFileLanguageSetByUser, String text, List<Deletion> filterDeletions,
	                                                            Collection<TokenElementDetailBase> tokenElementDetails, @Nullable IPreprocessor preprocessor) {
		IPreprocessor effectivePreprocessor = preprocessor;
		if (effectivePreprocessor == null) {
			effectivePreprocessor = PreprocessorFactory.createLocalPreprocessor(language).orElse(null);
		}

		return createWithPreprocessing(uniformPathAsString, language, isFileLanguageSetByUser, text, filterDeletions,
				tokenElementDetails, effectivePreprocessor);
	}

	private static TokenElementInfo createWithPreprocessing(String uniformPathAsString, ELanguage language,
	                                                        boolean isFileLanguageSetByUser, String text, List<Deletion> filterDeletions,
	                                                        Collection<TokenElementDetailBase> tokenElementDetails, IPreprocessor preprocessor) {
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));
		String filteredText = transformer.filterString(text);

		// Scanning runs on the filtered text, so token offsets refer to the filtered string, not
		// the original text.
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPathAsString);
		if (preprocessor != null) {
			tokens = preprocessor.preprocess(uniformPathAsString, tokens);
			// The token list may be emptied here when the limit is exceeded, so later parsing then
			// sees no tokens.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(tokens, uniformPathAsString);
		}

		List<ShallowEntity> shallowEntities;
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// parseTopLevel can only throw for unsupported languages, which the
				// supportsLanguage check excludes.
				throw new AssertionError("Can not happen as we checked for the language before!");
			}
		} else {
			// A null result marks languages without a shallow parser; the getters return null in
			// that case instead of an empty list.
			shallowEntities = null;
		}

		return new TokenElementInfo(uniformPathAsString, language, isFileLanguageSetByUser, text, filterDeletions,
				tokenElementDetails, tokens, shallowEntities);
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull UnmodifiableList<IToken> getTokens() {
		// Tokens are computed lazily: languages without a preprocessor reuse the preprocessed
		// tokens, since they hold the same scan result; others rescan the filtered text to get
		// tokens before preprocessing.
		if (tokens == null) {
			if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
				tokens = preprocessedTokens;
			} else if (tokens == null) {
				tokens = ScannerUtils.getTokens(getFilteredText(), language, uniformPath);
			}
		}
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** {@inheritDoc} */
	@Override
	public int calculateNumberOfLines() {
		return StringUtils.countLines(text);
	}

	/**
	 * Returns the tokens scanned from the unfiltered text, without preprocessing. Note
	 * that this should only be used when you are sure that no raw text
	 * substitution occurred and that tokens were NOT filtered. In all other
	 * cases you should use the normal token retrieval!
	 */
	public UnmodifiableList<IToken> getRawTokens() {
		if (rawTokens != null) {
			return rawTokens;
		}
		// Raw tokens are scanned from the unfiltered text, unlike getTokens, and the result is
		// kept until serialization drops the transient field.
		rawTokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(getText(), language, getUniformPath()));
		return rawTokens;
	}

	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/**
	 * Returns the computed shallow entities without preprocessor entities.
	 * These entities are filtered from the existing shallow entities, i.e.
	 * no raw parsing is done!
	 * On languages without preprocessing code {@link #getShallowEntitiesWithPreprocessorTokens()}
	 * and this method will return an equal list of {@link ShallowEntity}s.
	 * Returns null for languages without a shallow parser.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}

		// The filtered result is memoized; the first call fixes it, so later changes to
		// shallowEntities are not seen.
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}

		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils.asUnmodifiable(
					ShallowEntityUtils.filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils.asUnmodifiable(
					ShallowEntityUtils.cloneShallowEntities(shallowEntities));
		}
		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns the computed shallow entities. NULL for languages
	 * without a shallow parser.
	 */
	public @Nullable UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Retrieves a {@link ShallowEntity} list of this element's raw tokens.
	 * This does raw parsing, meaning it will return raw entities without any filtering (of preprocessor tokens, for example)
	 * that may have been done before.
	 * Returns null for languages without a shallow parser.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
			// Parsing runs once and is cached in a transient field, so it is redone after
			// deserialization.
			if (rawShallowEntities == null) {
				rawShallowEntities = CollectionUtils.asUnmodifiable(
						ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens())
				);
			}
			return rawShallowEntities;
		} catch (ShallowParserException e) {
			throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
		}
	}

	/**
	 * Returns true if the return list of {@link #getTokens()} is expected to be empty,
	 * while the unfiltered/full token list is not.
	 */
	public boolean isFilteredCompletely() {
		// Exactly one deletion spanning offset 0 to text.length() means the whole text was
		// removed; e.g. text of length 120 with a single deletion from 0 to 120. Several adjacent
		// deletions covering everything are not detected.
		return filterDeletions.size() == 1 && text != null && filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}

}
