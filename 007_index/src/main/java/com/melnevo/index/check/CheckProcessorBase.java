package com.melnevo.index.check;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ContentIndexInputAnalysisStepBase;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.SimulinkCheckUtils;
import eu.galriro.check.util.clang.ClangUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base class for CheckProcessors.
 * It contains code commonly needed by the check processors such as the
 * preparation of contexts and the determination of token elements to be
 * analyzed.
 */
public abstract class CheckProcessorBase extends ContentIndexInputAnalysisStepBase {

	/**
	 * The {@link BinaryElementIndex} used by this installation.
	 */
	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
	protected BinaryElementIndex binaryElementIndex;

	/**
	 * The {@link SimulinkOutputDataTypeIndex} used by this installation.
	 */
	@IndexAccess(indexName = "simulink-output-data-type", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkOutputDataTypeIndex simulinkOutputDataTypeIndex;

	/**
	 * The {@link SimulinkDimensionalityIndex} used by this installation.
	 */
	@IndexAccess(indexName = "simulink-dimensionality", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkDimensionalityIndex simulinkDimensionalityIndex;

	/**
	 * The {@link SimulinkSignalLabelIndex} used by this installation.
	 */
	@IndexAccess(indexName = "simulink-signal-labels", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkSignalLabelIndex simulinkSignalLabelIndex;

	/**
	 * The {@link SimulinkDataDictionaryIndex} used by this installation.
	 */
	@IndexAccess(indexName = "simulink-data-dict", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/**
	 * The (branched) index of preprocessor expansions for the branch after the update.
	 */
	@IndexAccess(indexName = "preprocessor-expansions", value = EIndexAccessMode.READ_ONLY)
	protected PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/**
	 * A delta for the (branched) {@link PreprocessorExpansionsIndex index}.
	 */
	@DeltaSource(PreprocessorExpansionsIndex.class)
	protected KeyDelta preprocessorExpansionsIndexDelta;

	/** {@inheritDoc} */
	protected Set<String> determineTokenElementsToAnalyze(EnumSet<ECheckParameter> checkParameters)
			throws StorageException {
		// Starts from the files whose content was added or changed; files with deleted content are
		// excluded here and are reported separately by determineDeletedElements.
		Set<String> uniformPathsToAnalyze = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());

		// For the Check Framework, changed, added or removed preprocessor expansions
		// also make the file "changed".
		if (checkParameters.contains(ECheckParameter.PREPROCESSOR_EXPANSIONS)) {
			// A changed or added expansion entry marks the file for re-analysis even if its
			// content is unchanged.
			uniformPathsToAnalyze.addAll(preprocessorExpansionsIndexDelta.getAddedOrChangedKeysAsStrings());

			// Expansions that were deleted together with the file itself are dropped, so only
			// files that still exist but lost their expansions get re-analyzed.
			Set<String> existingFilesWhoseExpansionsAreRemoved = CollectionUtils
					.differenceSet(preprocessorExpansionsIndexDelta.getDeletedKeysAsStrings(),
							contentDelta.getDeletedKeysAsStrings());
			uniformPathsToAnalyze.addAll(existingFilesWhoseExpansionsAreRemoved);
		}

		// The set removes duplicates when a path appears in both the content delta and the
		// expansion delta.
		return uniformPathsToAnalyze;
	}

	/** {@inheritDoc} */
	protected List<String> determineDeletedElements() {
		// Only content deletions count as deleted elements; a removed expansion for a still
		// existing file leads to re-analysis instead.
		return contentDelta.getDeletedKeysAsStrings();
	}

	/**
	 * Prepares the given token element context for being analyzed by the Check
	 * Framework. This method simply initializes the context with the
	 * information required (AST, type resolution, Clang, Simulink data,
	 * preprocessor expansions).
	 */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> requiredParameters)
			throws SolmeRioException {

		// Calling the getter computes the AST in the filtered, preprocessed view up front, so
		// checks find it already prepared.
		try {
			if (requiredParameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
				context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
			}

			// Type resolution is prepared in the same filtered, preprocessed view as the AST.
			if (requiredParameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
				context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}

		// Clang is only initialized for languages it supports, even if a check requests it;
		// clangParserInitializationFailed applies the same two conditions.
		if (requiredParameters.contains(ECheckParameter.CLANG)
				&& ClangUtils.CLANG_ENABLED_LANGUAGES.contains(context.getLanguage())) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}
		// Simulink data is loaded for every Simulink element, whatever parameters are required;
		// each call below is a no-op when the path is not of its kind or the data is already
		// present.
		if (context.getLanguage() == ELanguage.SIMULINK) {
			// The model must be set before the data dictionary only in the sense that both read
			// the same binary content; the content is fetched separately for each call.
			createSimulinkModel(context, binaryElementIndex.getContent(context.getUniformPath()));
			createSimulinkDataDictionary(context, binaryElementIndex.getContent(context.getUniformPath()));
		}

		// Work item accessors are installed for every such language, independent of the required
		// parameters.
		if (WiaUtils.isWiaEnabledLanguage(context.getLanguage())) {
			prepareWiaContext(context);
		}

		if (requiredParameters.contains(ECheckParameter.PREPROCESSOR_EXPANSIONS)) {
			loadPreprocessorExpansions(preprocessorExpansionsIndex, context);
		}
	}

	/**
	 * Replaces the context's expansions with those stored for the element's uniform path.
	 */
	private static void loadPreprocessorExpansions(PreprocessorExpansionsIndex preprocessorExpansionsIndex,
			TokenElementContext context) throws StorageException {
		String uniformPath = context.getUniformPath();
		List<PreprocessorTokenReplacement> expansions = preprocessorExpansionsIndex
				.getExpansionsForUniformPath(uniformPath);
		context.setPreprocessorExpansions(expansions);
	}

	private void prepareWiaContext(TokenElementContext context) {
		// An accessor that is already present is kept, so a context reused across elements is not
		// set again.
		if (!context.hasWorkItemAccessor()) {
			// The accessor loads work items lazily from the binary element index when a check asks
			// for one.
			context.setWorkItemAccessor(CheckProcessorBase.this::getWorkItem);
		}
	}

	@SuppressWarnings("unchecked")
	private MelnevoIssue getWorkItem(UniformPath uniformPath) throws CheckException {
		try {
			// The binary content is expected to be a serialized MelnevoIssue; any other object
			// fails the cast with a ClassCastException rather than a CheckException.
			return (MelnevoIssue) StorageUtils.deserialize(binaryElementIndex.getContent(uniformPath));
		} catch (StorageException e) {
			throw new CheckException("Unable to load MelnevoIssue for uniform path: " + uniformPath, e);
		}
	}

	/**
	 * Creates a {@link SimulinkDataDictionary} from the given content of the
	 * file at the context's uniform path and writes it to the
	 * {@link TokenElementContext}.
	 *
	 * If the element is a data dictionary and parsing it fails, this is
	 * considered a technical error and will result in an exception.
	 *
	 * If the element is not a data dictionary, this method behaves as a no-op.
	 */
	private static void createSimulinkDataDictionary(TokenElementContext context, byte[] value) throws SolmeRioException {
		// Callers must only pass Simulink elements; otherwise this throws
		// IllegalArgumentException.
		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		if (context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile().isPresent()) {
			// Don't parse the data dictionary if it is already present in the context.
			return;
		}

		String uniformPath = context.getUniformPath();

		try {
			// Paths that are not data dictionaries leave the context unchanged.
			if (SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(value);
				SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(inputStream, uniformPath);
				SimulinkDataDictionary dataDictionary = parser.parse();
				context.setSimulinkDataDictionary(dataDictionary);
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			// Parse failures are rethrown as SolmeRioException so that the element fails with the
			// path in the message.
			throw new SolmeRioException("Could not parse data dictionary " + uniformPath + ": "
					+ e.getMessage(), e);
		}
	}

	private void createSimulinkModel(TokenElementContext context, byte[] binaryContent) throws SolmeRioException {
		// Callers must only pass Simulink elements; otherwise this throws
		// IllegalArgumentException.
		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		if (context.getSimulinkContext().getSimulinkModelForModelFile().isPresent()) {
			// Don't parse the model if it is already present in the context.
			return;
		}

		String uniformPath = context.getUniformPath();

		try {
			// Only model paths get a model and its derived data; for other Simulink paths, such as
			// data dictionaries, nothing is set here.
			if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {

				// Only this model is parsed; related models are not loaded, and referenced
				// dictionaries come from the indexes below.
				SimulinkModel simulinkModel = SimulinkCheckUtils
						.parseModelFromByteArrayWithoutRelatedModels(uniformPath, binaryContent);
				context.setSimulinkModel(simulinkModel);

				DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex,
						simulinkDataDictionaryIndex);
				context.setReferencedSimulinkDataDictionaries(
						dictionaryLoader.getReferencedDataDictionariesSorted(simulinkModel));

				// Data types, dimensions and signal labels are read from precomputed indexes by
				// uniform path, not derived from the parsed model.
				SimulinkResolvedDataTypes dataTypes = simulinkOutputDataTypeIndex
						.getResolvedDataTypes(uniformPath);
				context.setSimulinkOutputDataTypes(dataTypes);

				SimulinkResolvedDimensions dimensions = simulinkDimensionalityIndex.getSignalDimensions(uniformPath);
				context.setSimulinkDimensions(dimensions);

				SimulinkPropagatedSignalLabels signalLabels = simulinkSignalLabelIndex.getSignalLabels(uniformPath);
				context.setSimulinkSignalLabels(signalLabels);
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			throw new SolmeRioException("Could not parse model " + uniformPath + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Whether an element is handled by the Check Framework and must therefore
	 * be checked.
	 */
	protected static boolean elementIsHandledByCheckFramework(BasicTokenElementInfo element) {
		String uniformPath = element.getUniformPath();

		// Architecture files are excluded before the language is consulted, whatever their
		// language.
		if (UniformPathUtils.isArchitectureFile(uniformPath)) {
			return false;
		}

		ELanguage language = element.getLanguage();
		// An element qualifies if it is a code language, Simulink, or a language with work item
		// access.
		return IndexBasedAnalysisConstants.containsCodeLanguage(Collections.singleton(language))
				|| language == ELanguage.SIMULINK || WiaUtils.isWiaEnabledLanguage(language);
	}

	/**
	 * Whether Clang is required for the element's language but its translation
	 * unit wrapper could not be initialized.
	 */
	protected static boolean clangParserInitializationFailed(Set<ECheckParameter> checkParameters,
			TokenElementContext context) {
		// True only when Clang was requested, the language supports it, and the wrapper still is
		// not initialized after prepareContext.
		return checkParameters.contains(ECheckParameter.CLANG)
				&& ClangUtils.CLANG_ENABLED_LANGUAGES.contains(context.getLanguage())
				&& !context.clangTranslationUnitWrapperIsInitialized();
	}
}
