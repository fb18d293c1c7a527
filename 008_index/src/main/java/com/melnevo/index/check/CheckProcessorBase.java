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
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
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
 * Provides convenience methods for deciding on functionalities offered by the check framework index. For the functionalities we always want to include in the
 * check framework index we probably want to check if input elements should be skipped because one of the check dependencies is missing on the current
 * platform.
 */
public abstract class CheckProcessorBase extends ContentIndexInputAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The binary element index for reading element content. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BinaryElementIndex binaryElementIndex;

	/** The SimulinkOutputDataTypeIndex for retrieving Simulink data types. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected SimulinkOutputDataTypeIndex simulinkOutputDataTypeIndex;

	/** The SimulinkDimensionalityIndex for retrieving Simulink data dimensions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected SimulinkDimensionalityIndex simulinkDimensionalityIndex;

	/** The index with resolved signal labels. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected SimulinkSignalLabelIndex simulinkSignalLabelIndex;

	/** The index with Simulink data dictionaries. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Index containing expansions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/**
	 * Delta for the expansions of the index.
	 */
	@DeltaSource(PreprocessorExpansionsIndex.class)
	protected KeyDelta preprocessorExpansionsIndexDelta;

	/**
	 * Returns the uniform paths that have to be analyzed.
	 */
	protected Set<String> determineTokenElementsToAnalyze(EnumSet<ECheckParameter> parameters) throws StorageException {

		// Files whose content was added or changed are always analyzed; the other sources below
		// only add to this set, and the HashSet drops paths reported by more than one source.
		Set<String> uniformPathsToAnalyze = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());

		if (parameters.contains(ECheckParameter.PREPROCESSOR_EXPANSIONS)) {
			// A file can need re-analysis because its preprocessor expansions changed even when
			// its own content did not.
			uniformPathsToAnalyze.addAll(preprocessorExpansionsIndexDelta.getAddedOrChangedKeysAsStrings());
			// Find delta keys that have previously been processed, but whose expansions have been removed
			Set<String> existingFilesWhoseExpansionsAreRemoved = CollectionUtils.differenceSet(
					preprocessorExpansionsIndexDelta.getDeletedKeysAsStrings(),
					contentDelta.getDeletedKeysAsStrings());

			// A path in both delete lists is a removed file, so it is left out; only files that
			// still exist but lost their expansions are re-analyzed. For example, expansions
			// deleted for a and b with only b deleted as content adds just a.
			uniformPathsToAnalyze.addAll(existingFilesWhoseExpansionsAreRemoved);
		}
		// Content deletions are not part of this set; they are reported separately by
		// determineDeletedElements.
		return uniformPathsToAnalyze;
	}

	/** Returns the uniform paths of deleted elements. */
	protected List<String> determineDeletedElements() {
		return contentDelta.getDeletedKeysAsStrings();
	}

	/**
	 * Adds data necessary for the input element to the given context.
	 */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> requiredParameters)
			throws SolmeRioException {

		if (requiredParameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			// The result is discarded; the call is made so the filtered, preprocessed root entity
			// is built before any check runs.
			context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
		}
		if (requiredParameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			// As above, the type resolution is computed up front and kept in the context.
			context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
		}

		// Clang is only set up when a check asks for it, the language supports it and the feature
		// toggle does not disable it. isClangReadyForChecks later treats an uninitialized wrapper
		// as the reason to skip clang checks.
		if (requiredParameters.contains(ECheckParameter.CLANG) && ClangUtils.CLANG_ENABLED_LANGUAGES
				.contains(context.getLanguage()) && !EFeatureToggle.DISABLE_CLANG_JNI_CHECKS.isEnabled()) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}

		if (context.getLanguage() == ELanguage.SIMULINK) {
			// The model is built before the data dictionary; each method returns early when the
			// path is not of its kind.
			createSimulinkModel(context, binaryElementIndex.getContent(context.getUniformPath()));
			createSimulinkDataDictionary(context, binaryElementIndex.getContent(context.getUniformPath()));
		}

		// Work item languages get a lazy accessor instead of having content loaded here.
		if (WiaUtils.isWiaEnabledLanguage(context.getLanguage())) {
			prepareWiaContext(context);
		}

		if (requiredParameters.contains(ECheckParameter.PREPROCESSOR_EXPANSIONS)) {
			// Expansions are read from the index in its current state, so the delta handling in
			// determineTokenElementsToAnalyze ensures files whose expansions changed are processed
			// again.
			loadPreprocessorExpansions(preprocessorExpansionsIndex, context);
		}
	}

	/** Load preprocessor expansions from index and save it in the context */
	private static void loadPreprocessorExpansions(PreprocessorExpansionsIndex preprocessorExpansionsIndex,
			TokenElementContext context) throws StorageException {
		String uniformPath = context.getUniformPath();
		List<PreprocessorTokenReplacement> expansions = preprocessorExpansionsIndex.getExpansionsForUniformPath(uniformPath);
		context.setPreprocessorExpansions(expansions);
	}

	/** Adds WorkItemAccessor to {@link TokenElementContext} */
	private void prepareWiaContext(TokenElementContext context) {
		// An accessor that is already set is kept, so preparing the same context again does not
		// replace it.
		if (!context.hasWorkItemAccessor()) {
			context.setWorkItemAccessor(path -> getWorkItem((UniformPath) path));
		}
	}

	/**
	 * Loads the work item stored for the given uniform path from the index.
	 */
	private MelnevoIssue getWorkItem(UniformPath path) throws CheckException {
		try {
			// Work item content is stored as a serialized MelnevoIssue in the binary element
			// index; a storage failure is rethrown as a CheckException naming the path.
			return (MelnevoIssue) StorageUtils.deserialize(binaryElementIndex.getContent(path));
		} catch (StorageException e) {
			throw new CheckException("Unable to load MelnevoIssue for uniform path: " + path, e);
		}
	}

	private static void createSimulinkDataDictionary(TokenElementContext context, byte[] binaryContent)
			throws SolmeRioException {

		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		// Skip if the dictionary was already parsed for this context
		if (context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile().isPresent()) {
			// This keeps a context prepared more than once from parsing the same dictionary again.
			return;
		}

		String uniformPath = context.getUniformPath();

		try {
			// A file that is not a data dictionary leaves the context unchanged and is not an
			// error.
			if (!SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {
				return;
			}

			ByteArrayInputStream inputStream = new ByteArrayInputStream(binaryContent);
			SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(inputStream, uniformPath);
			SimulinkDataDictionary dataDictionary = parser.parse();

			context.setSimulinkDataDictionary(dataDictionary);

		} catch (IOException | SimulinkModelBuildingException e) {
			// Read and parse failures both become a SolmeRioException that carries the path and the
			// original message.
			throw new SolmeRioException("Could not parse data dictionary " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a Simulink model (without referenced models) from binary content provided by the index and adds it to the
	 * {@link TokenElementContext} for the respective analysis unit
	 */
	private void createSimulinkModel(TokenElementContext context, byte[] binaryContent) throws SolmeRioException {

		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		// Skip if the model was already parsed for this context
		if (context.getSimulinkContext().getSimulinkModelForModelFile().isPresent()) {
			// This keeps a context prepared more than once from parsing the same model again.
			return;
		}

		String uniformPath = context.getUniformPath();

		try {
			if (!SimulinkUtils.isSimulinkModelPath(uniformPath)) {
				return;
			}

			// Referenced models are not loaded; only the model in this file is parsed.
			SimulinkModel simulinkModel = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath,
					binaryContent);

			context.setSimulinkModel(simulinkModel);

			// Dictionaries referenced by the model are loaded through the indexes and stored in
			// sorted order.
			DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex,
					simulinkDataDictionaryIndex);
			context.setReferencedSimulinkDataDictionaries(
					dictionaryLoader.getReferencedDataDictionariesSorted(simulinkModel));

			// Data types, dimensions and signal labels are read from indexes keyed by the model's
			// own path, not computed from the model parsed here.
			SimulinkResolvedDataTypes dataTypes = simulinkOutputDataTypeIndex.getResolvedDataTypes(uniformPath);
			context.setSimulinkOutputDataTypes(dataTypes);
			SimulinkResolvedDimensions dimensions = simulinkDimensionalityIndex.getSignalDimensions(uniformPath);
			context.setSimulinkDimensions(dimensions);

			SimulinkPropagatedSignalLabels signalLabels = simulinkSignalLabelIndex.getSignalLabels(uniformPath);
			context.setSimulinkSignalLabels(signalLabels);

		} catch (IOException | SimulinkModelBuildingException e) {
			throw new SolmeRioException("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns whether this processor can handle analysis of the given input element. If this returns false, the
	 * processor should skip analysis of this element.
	 */
	protected static boolean elementIsHandledByCheckFramework(BasicTokenElementInfo element) {
		String uniformPath = element.getUniformPath();
		// Architecture files are excluded before the language is checked, whatever their language.
		if (UniformPathUtils.isArchitectureFile(uniformPath)) {
			return false;
		}
		ELanguage language = element.getLanguage();
		// An element is handled if its language is a code language, Simulink, or a work item
		// language.
		return IndexBasedAnalysisConstants.containsCodeLanguage(
				Collections.singleton(language)) || language == ELanguage.SIMULINK || WiaUtils.isWiaEnabledLanguage(
				language);
	}

	/**
	 * Returns whether a clang parser is needed but not {@link TokenElementContext#clangTranslationUnitWrapperIsInitialized() initialized} for the {@code context}.
	 */
	private static boolean shouldSkipClangChecks(Set<ECheckParameter> checkParameters, TokenElementContext context) {
		if (checkParameters.contains(ECheckParameter.CLANG) && ClangUtils.CLANG_ENABLED_LANGUAGES.contains(
				context.getLanguage())) {
			// Skipping applies only when clang is required and the language supports it; in every
			// other case clang does not block the check.
			return !context.clangTranslationUnitWrapperIsInitialized();
		}
		return false;
	}

	/**
	 * Returns whether a clang parser is initialized for the {@code context} or otherwise not needed.
	 * <p>
	 * This can be overridden by the {@link EFeatureToggle#DISABLE_CLANG_JNI_CHECKS} feature toggle and no state is changed if the toggle is enabled. If this function returns false, a {@code warn} level log message is generated for the {@code checkOrPhaseClass}.
	 */
	protected static boolean isClangReadyForChecks(Set<ECheckParameter> checkParameters, TokenElementContext context,
			Class<?> checkOrPhaseClass, BasicTokenElementInfo element) {

		// This return comes first, so while the toggle is enabled no warning is logged and clang
		// checks always run.
		if (EFeatureToggle.DISABLE_CLANG_JNI_CHECKS.isEnabled()) {
			return true; // Bypasses the need for a clang parser without changing the state
		}

		if (!shouldSkipClangChecks(checkParameters, context)) {
			return true;
		}

		// Reaching this point already means the wrapper is not initialized, so the warning is
		// always logged here.
		if (!context.clangTranslationUnitWrapperIsInitialized()) {
			// Global extraction phases are reported as "custom check phase" so the log shows
			// whether a phase or a check was skipped.
			String kind = IGlobalExtractionPhase.class.isAssignableFrom(checkOrPhaseClass) ?
					"custom check phase" :
					"custom check";
			CheckProcessorBase.LOGGER.warn(
					"Skipping {} '{}' on {} because clang parser could not be initialized.", kind,
					checkOrPhaseClass.getCanonicalName(), element);
		}
		return false;
	}

}
