package eu.galriro.check.framework.core;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.wia.MelnevoIssue;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ISimulinkContext;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/**
 * A context over one file (path, language, text, preprocessed tokens and entities) that is reset
 * for each file; tokens and entities of the other views are computed on first request. For
 * Simulink files, the model or data dictionary is set by whoever prepares the file and offered as
 * the file's {@link ISimulinkContext}. Closing the context disposes its state.
 */
public class TokenElementContextBase implements ITokenElementContext, ISimulinkContext, AutoCloseable {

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

	/** Type resolutions per code view, computed on first request. */
	private final Map<ECodeViewOption, ITypeResolution> typeResolutionsPerView = new EnumMap<>(ECodeViewOption.class);

	private @Nullable SimulinkModel simulinkModel;
	private @Nullable SimulinkResolvedDataTypes simulinkOutputDataTypes;
	private @Nullable SimulinkResolvedDimensions simulinkDimensions;
	private @Nullable SimulinkPropagatedSignalLabels simulinkSignalLabels;
	private List<SimulinkDataDictionary> referencedSimulinkDataDictionaries = List.of();
	private @Nullable SimulinkDataDictionary simulinkDataDictionary;

	/** The include and macro expansions of the current file, as set by the analysis. */
	private List<PreprocessorTokenReplacement> preprocessorExpansions = List.of();

	/** The clang translation unit of the current file, once parsed. */
	private @Nullable ClangTranslationUnitWrapper clangTranslationUnitWrapper;

	/**
	 * Loads the work item stored for a uniform path; set once by whoever prepares files of work
	 * item languages and kept across files (not dropped by {@link #dispose()}).
	 */
	private @Nullable FunctionWithException<UniformPath, @Nullable MelnevoIssue, CheckException> workItemAccessor;

	/** Converts offsets of the unfiltered text to lines. */
	protected @Nullable LineOffsetConverter unfilteredLineOffsetConverter;

	/** Converts offsets of the filtered text to lines. */
	protected @Nullable LineOffsetConverter filteredLineOffsetConverter;

	/** Maps offsets between the unfiltered and the filtered text of the current file. */
	protected @Nullable StringOffsetTransformer offsetTransformer;

	/** The text of the current file without the regions deleted by filters. */
	private @Nullable String filteredText;

	/**
	 * Sets the context to the given file whose text has the given regions deleted by filters (e.g.
	 * generated code): the filtered text views and the offset transformer follow these deletions.
	 */
	public void reset(String uniformPath, ELanguage language, List<Deletion> filterDeletions, String unfilteredText,
			List<IToken> preprocessedTokens, @Nullable List<ShallowEntity> entitiesWithPreprocessorTokens) {
		reset(uniformPath, language, unfilteredText, preprocessedTokens, entitiesWithPreprocessorTokens);
		offsetTransformer = new StringOffsetTransformer(filterDeletions);
		filteredText = offsetTransformer.filterString(unfilteredText);
		filteredLineOffsetConverter = new LineOffsetConverter(filteredText);
	}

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
		filteredText = unfilteredText;
		offsetTransformer = new StringOffsetTransformer(List.of());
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
		if (view == ECodeViewOption.ETextViewOption.FILTERED_CONTENT) {
			return filteredText;
		}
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

	/** Sets the model of the current (model) file. */
	public void setSimulinkModel(SimulinkModel simulinkModel) {
		this.simulinkModel = simulinkModel;
	}

	/** Sets the resolved output data types of the current model file. */
	public void setSimulinkOutputDataTypes(@Nullable SimulinkResolvedDataTypes simulinkOutputDataTypes) {
		this.simulinkOutputDataTypes = simulinkOutputDataTypes;
	}

	/** Sets the resolved signal dimensions of the current model file. */
	public void setSimulinkDimensions(@Nullable SimulinkResolvedDimensions simulinkDimensions) {
		this.simulinkDimensions = simulinkDimensions;
	}

	/** Sets the include and macro expansions of the current file. */
	public void setPreprocessorExpansions(List<PreprocessorTokenReplacement> preprocessorExpansions) {
		this.preprocessorExpansions = preprocessorExpansions;
	}

	@Override
	public List<PreprocessorTokenReplacement> getPreprocessorExpansions() {
		return preprocessorExpansions;
	}

	/** Sets the propagated signal labels of the current model file. */
	public void setSimulinkSignalLabels(@Nullable SimulinkPropagatedSignalLabels simulinkSignalLabels) {
		this.simulinkSignalLabels = simulinkSignalLabels;
	}

	/** Sets the data dictionaries the current model file references. */
	public void setReferencedSimulinkDataDictionaries(List<SimulinkDataDictionary> dictionaries) {
		referencedSimulinkDataDictionaries = List.copyOf(dictionaries);
	}

	/** Sets the dictionary of the current (data dictionary) file. */
	public void setSimulinkDataDictionary(SimulinkDataDictionary simulinkDataDictionary) {
		this.simulinkDataDictionary = simulinkDataDictionary;
	}

	@Override
	public ISimulinkContext getSimulinkContext() {
		return this;
	}

	@Override
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		return Optional.ofNullable(simulinkModel);
	}

	@Override
	public Optional<SimulinkResolvedDataTypes> getSimulinkOutputDataTypesForModelFile() {
		return Optional.ofNullable(simulinkOutputDataTypes);
	}

	@Override
	public Optional<SimulinkPropagatedSignalLabels> getPropagatedSimulinkSignalLabelsForFile() {
		return Optional.ofNullable(simulinkSignalLabels);
	}

	@Override
	public Optional<SimulinkDataDictionary> getSimulinkDataDictionaryForDictionaryFile() {
		return Optional.ofNullable(simulinkDataDictionary);
	}

	/**
	 * Returns the type resolution of the entities of the given view (see
	 * {@code ICheckContext#getTypeResolution(ECodeViewOption)}), computed on first request.
	 *
	 * @throws CheckException
	 *             if the file cannot be parsed or its language has no type tracker.
	 */
	public ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException {
		ITypeResolution resolution = typeResolutionsPerView.get(view);
		if (resolution == null) {
			if (!TypeTrackerFactory.supportsLanguage(language)) {
				throw new CheckException("No type tracker for " + uniformPath + " (language " + language + ")");
			}
			resolution = TypeTrackerFactory.createTypeTracker(language)
					.createTypeResolution(getAbstractSyntaxTree(view), new ScopedTypeLookup());
			typeResolutionsPerView.put(view, resolution);
		}
		return resolution;
	}

	/** Returns whether a work item accessor was set. */
	public boolean hasWorkItemAccessor() {
		return workItemAccessor != null;
	}

	/** Sets the function that loads the work item stored for a uniform path. */
	public void setWorkItemAccessor(
			FunctionWithException<UniformPath, @Nullable MelnevoIssue, CheckException> workItemAccessor) {
		this.workItemAccessor = workItemAccessor;
	}

	/**
	 * Returns the work item of the current file (see {@code ICheckContext#getWorkItem(Class)}):
	 * empty if no work item accessor was set or the item is not of the given class.
	 */
	public <T extends MelnevoIssue> Optional<T> getWorkItem(Class<T> workItemClass) throws CheckException {
		return getWorkItem(UniformPath.parse(uniformPath)).filter(workItemClass::isInstance)
				.map(workItemClass::cast);
	}

	/**
	 * Returns the work item with the given uniform path (see
	 * {@code ICheckContext#getWorkItem(UniformPath)}): empty if no work item accessor was set or
	 * there is no item for the path.
	 */
	public Optional<MelnevoIssue> getWorkItem(UniformPath workItemPath) throws CheckException {
		if (workItemAccessor == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(workItemAccessor.apply(workItemPath));
	}

	/**
	 * Parses the filtered text of the current file with clang unless its translation unit is open
	 * already (it is parsed again after a check closed it). If clang cannot parse the file, the
	 * translation unit stays uninitialized (see {@link #clangTranslationUnitWrapperIsInitialized()}).
	 */
	public void ensureClangTranslationUnitWrapperInitialized() {
		if (clangTranslationUnitWrapperIsInitialized()) {
			return;
		}
		clangTranslationUnitWrapper = ClangTranslationUnitWrapper
				.parse(uniformPath, language, getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
				.orElse(null);
	}

	/** Returns whether the clang translation unit of the current file is parsed and open. */
	public boolean clangTranslationUnitWrapperIsInitialized() {
		return clangTranslationUnitWrapper != null && !clangTranslationUnitWrapper.isClosed();
	}

	/**
	 * Returns the clang translation unit of the current file (see
	 * {@code ICheckContext#getClangTranslationUnitWrapper()}), parsed on first request.
	 *
	 * @throws IllegalStateException
	 *             if clang cannot parse the file.
	 */
	public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
		ensureClangTranslationUnitWrapperInitialized();
		if (clangTranslationUnitWrapper == null) {
			throw new IllegalStateException("Clang could not parse " + uniformPath);
		}
		return clangTranslationUnitWrapper;
	}

	/** Drops the state of the current file. */
	protected void dispose() {
		uniformPath = null;
		language = null;
		unfilteredText = null;
		filteredText = null;
		offsetTransformer = null;
		preprocessedTokens = List.of();
		entitiesWithPreprocessorTokens = null;
		fileMetadata.clear();
		tokensPerView.clear();
		entitiesPerView.clear();
		typeResolutionsPerView.clear();
		unfilteredLineOffsetConverter = null;
		filteredLineOffsetConverter = null;
		simulinkModel = null;
		simulinkOutputDataTypes = null;
		simulinkDimensions = null;
		simulinkSignalLabels = null;
		referencedSimulinkDataDictionaries = List.of();
		simulinkDataDictionary = null;
		preprocessorExpansions = List.of();
		if (clangTranslationUnitWrapper != null) {
			clangTranslationUnitWrapper.close();
			clangTranslationUnitWrapper = null;
		}
	}

	@Override
	public void close() {
		dispose();
	}
}
