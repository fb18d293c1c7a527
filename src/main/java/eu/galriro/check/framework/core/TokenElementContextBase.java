package eu.galriro.check.framework.core;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * A context over one file (path, language, text, preprocessed tokens and entities) that is reset
 * for each file; tokens and entities of the other views are computed on first request. Closing
 * the context disposes its state.
 */
public class TokenElementContextBase implements ITokenElementContext, AutoCloseable {

	private @Nullable String uniformPath;
	private @Nullable ELanguage language;
	private @Nullable String unfilteredText;
	private List<IToken> preprocessedTokens = List.of();
	private @Nullable List<ShallowEntity> entitiesWithPreprocessorTokens;
	private final List<IFileMetadata> fileMetadata = new ArrayList<>();

	/** Tokens per code view, computed on first request. */
	private final Map<ECodeViewOption, List<IToken>> tokensPerView = new EnumMap<>(ECodeViewOption.class);

	/** Top-level entities per code view, computed on first request. */
	private final Map<ECodeViewOption, List<ShallowEntity>> entitiesPerView = new EnumMap<>(ECodeViewOption.class);

	/** Converts offsets of the unfiltered text to lines. */
	protected @Nullable LineOffsetConverter unfilteredLineOffsetConverter;

	/** Converts offsets of the filtered text to lines. */
	protected @Nullable LineOffsetConverter filteredLineOffsetConverter;

	/**
	 * Sets the context to the given file. The entities with preprocessor tokens are {@code null} for
	 * languages without shallow parser.
	 */
	public void reset(String uniformPath, ELanguage language, String unfilteredText, List<IToken> preprocessedTokens,
			@Nullable List<ShallowEntity> entitiesWithPreprocessorTokens) {
		dispose();
		this.uniformPath = uniformPath;
		this.language = language;
		this.unfilteredText = unfilteredText;
		this.preprocessedTokens = preprocessedTokens;
		this.entitiesWithPreprocessorTokens = entitiesWithPreprocessorTokens;
		unfilteredLineOffsetConverter = new LineOffsetConverter(unfilteredText);
		// The filtered text equals the unfiltered one, as no filtered regions are known.
		filteredLineOffsetConverter = unfilteredLineOffsetConverter;
	}

	/** Sets the metadata of the current file. */
	public void setFileMetadata(List<IFileMetadata> metadata) {
		fileMetadata.clear();
		fileMetadata.addAll(metadata);
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public String getTextContent(ECodeViewOption.ETextViewOption view) {
		// Both views are the same text, as no filtered regions are known.
		return unfilteredText;
	}

	@Override
	public List<IToken> getTokens(ECodeViewOption view) {
		if (view == ECodeViewOption.FILTERED_PREPROCESSED) {
			return preprocessedTokens;
		}
		return tokensPerView.computeIfAbsent(view,
				v -> ScannerUtils.getTokens(getTextContent(v.textView), language, uniformPath));
	}

	@Override
	public List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException {
		if (view == ECodeViewOption.FILTERED_PREPROCESSED) {
			if (entitiesWithPreprocessorTokens == null) {
				throw new CheckException("No shallow entities for " + uniformPath + " (language " + language + ")");
			}
			return entitiesWithPreprocessorTokens;
		}
		List<ShallowEntity> entities = entitiesPerView.get(view);
		if (entities == null) {
			try {
				entities = ShallowParserFactory.createParser(language).parseTopLevel(getTokens(view));
			} catch (ShallowParserException e) {
				throw new CheckException("Could not parse " + uniformPath + ": " + e.getMessage(), e);
			}
			entitiesPerView.put(view, entities);
		}
		return entities;
	}

	@Override
	public <T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataType) {
		return fileMetadata.stream().filter(metadataType::isInstance).map(metadataType::cast).findFirst();
	}

	/** Drops the state of the current file. */
	protected void dispose() {
		uniformPath = null;
		language = null;
		unfilteredText = null;
		preprocessedTokens = List.of();
		entitiesWithPreprocessorTokens = null;
		fileMetadata.clear();
		tokensPerView.clear();
		entitiesPerView.clear();
		unfilteredLineOffsetConverter = null;
		filteredLineOffsetConverter = null;
	}

	@Override
	public void close() {
		dispose();
	}
}
