package eu.galriro.check.simulink.simulink.phases;

import static eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType.BLOCK_IN_LIBRARY;
import static eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType.DATA_DICTIONARY;
import static eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType.DICTIONARY_SIMPLE_FILE_NAME;
import static eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType.MODEL_FILE;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase.DataDictionaryContainer;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase.BlockIdDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Utility class that provides operations for resolving inter-file references within Simulink. It is used by several
 * Simulink checks that need inter-file information.
 *
 * <p>
 * This class is not stateless and must not be reused between checks.
 */
public class SimulinkCheckFileReferencesResolver {

    private final Function<String, List<SimulinkFileReference>> fileReferencesResultAccessor;
    private final Function<String, List<SimulinkFileReference>> fileReferencesInvertedResultAccessor;

    private final Function<String, List<BlockIdDefinition>> blockIdListingPhaseResultAccessor;
    private final Function<String, List<BlockIdDefinition>> blockIdListingPhaseInvertedResultAccessor;

    /**
     * Contains dictionaries that referenced by the keys.
     */
    private final SetMap<SimulinkModel, SimulinkDataDictionary> dictionariesReferences = new SetMap<>();

    /**
     * Creates a new instance that uses the given accessors for getting the result objects of interest.
     */
    public SimulinkCheckFileReferencesResolver(ICheckContext context) {
        fileReferencesResultAccessor = context.accessPhaseResult(SimulinkFileReferencesPhase.class);
        fileReferencesInvertedResultAccessor = context.accessPhaseInvertedResult(SimulinkFileReferencesPhase.class);
        blockIdListingPhaseResultAccessor = context.accessPhaseResult(SimulinkModelBlockIdListingPhase.class);
        blockIdListingPhaseInvertedResultAccessor = context
                .accessPhaseInvertedResult(SimulinkModelBlockIdListingPhase.class);
    }

    /**
     * Creates a new instance that uses the given accessors for getting the result objects of interest.
     */
    public SimulinkCheckFileReferencesResolver(Function<String, List<SimulinkFileReference>> fileReferencesResultAccessor,
            Function<String, List<SimulinkFileReference>> fileReferencesInvertedResultAccessor,
            Function<String, List<BlockIdDefinition>> blockIdListingPhaseResultAccessor,
            Function<String, List<BlockIdDefinition>> blockIdListingPhaseInvertedResultAccessor) {
        this.fileReferencesResultAccessor = fileReferencesResultAccessor;
        this.fileReferencesInvertedResultAccessor = fileReferencesInvertedResultAccessor;
        this.blockIdListingPhaseResultAccessor = blockIdListingPhaseResultAccessor;
        this.blockIdListingPhaseInvertedResultAccessor = blockIdListingPhaseInvertedResultAccessor;
    }

    /**
     * Returns a list of {@link SimulinkDataDictionary}s that are relevant for the given {@link SimulinkModel}.
     * Relevant dictionaries include all dictionaries that are referenced indirectly via models that include the given
     * one. The results are cached, so this operation should effectively run in O(1) after the first evaluation.
     *
     * @param model
     *            The model for which we need the dictionaries. Might be {@code null}.
     * @return A list of {@link SimulinkDataDictionary}.
     */
    public List<SimulinkDataDictionary> getSimulinkDataDictionariesForModel(SimulinkModel model,
            Function<String, List<DataDictionaryContainer>> dataDictionaryLoadingPhaseResultAccessor) {
        // Cache hit: a model already seen returns a fresh list built from the stored set, so order
        // and duplicates may differ from the first call's result.
        if (dictionariesReferences.containsCollection(model)) {
            return Objects.requireNonNull(dictionariesReferences.getCollection(model)).stream().toList();
        }

        // A null model yields no dictionary paths and no dictionaries from referencing models, and
        // the empty result is cached under the null key.
        List<String> relevantDictionaryUniformPaths = determineRelevantDictionaryUniformPathsForModel(model);

        List<SimulinkDataDictionary> resultDictionaries = new ArrayList<>();
        for (String referencedDictionaryFileName : relevantDictionaryUniformPaths) {
            resultDictionaries.addAll(CollectionUtils.map(dataDictionaryLoadingPhaseResultAccessor.apply(referencedDictionaryFileName), DataDictionaryContainer::getAdditionalInformation));
        }

        // This only finds dictionaries of referencing models that were already resolved and cached
        // earlier, so the result depends on the order in which models are queried.
        resultDictionaries.addAll(getDictionariesFromModelsReferencingModel(model));
        // The cache stores a set, while the first call returns the list with possible duplicates.
        dictionariesReferences.addAll(model, new HashSet<>(resultDictionaries));
        return resultDictionaries;
    }

    /**
     * Returns {@link SimulinkDataDictionary} that are referenced by all {@link SimulinkModel} which are referencing
     * {@code model} transitively. Note that this method is invoked from within
     * {@link #getSimulinkDataDictionariesForModel}.
     */
    private Set<SimulinkDataDictionary> getDictionariesFromModelsReferencingModel(SimulinkModel model) {
        if (model == null) {
            return Collections.emptySet();
        }

        Set<SimulinkDataDictionary> dictionaries = new HashSet<>();
        Set<String> relevantModelUniformPaths = determineModelsReferencingModel(model.getUniformPath());
        for (String relevantModelUniformPath : relevantModelUniformPaths) {
            // A linear scan over all cached models for each referencing path; the match is by
            // uniform path, not by model identity.
            for (Map.Entry<SimulinkModel, Set<SimulinkDataDictionary>> dictRef : dictionariesReferences.entrySet()) {
                if (dictRef.getKey().getUniformPath().equals(relevantModelUniformPath)) {
                    dictionaries.addAll(dictRef.getValue());
                }
            }
        }

        return dictionaries;
    }

    /**
     * Determines all dictionaries that should be considered within filter conditions of the model. These are all
     * dictionaries that are the result of a transitive closure over directly referenced dictionaries. The direct
     * dictionaries are the ones referenced directly from the model, or one included model.
     */
    private @NonNull List<String> determineRelevantDictionaryUniformPathsForModel(SimulinkModel model) {
        if (model == null) {
            return Collections.emptyList();
        }

        // The set includes the model itself, so its own direct dictionaries are collected too.
        Set<String> relevantModelUniformPaths = determineModelsReferencingModel(model.getUniformPath());
        Set<String> referencedDictionaryFileNames = new HashSet<>();
        for (String relevantModelUniformPath : relevantModelUniformPaths) {
            referencedDictionaryFileNames.addAll((getDictionaryFileNamesDirectlyReferencedByModel(relevantModelUniformPath)));
        }

        /*
         * The closures may contain duplicates, as e.g. a dictionary A may be included directly by the model and one
         * included model. Collecting them into a set removes these.
         */
        Set<String> relevantDictionaryUniformPaths = new HashSet<>();
        for (String referencedDictionaryFileName : referencedDictionaryFileNames) {
            relevantDictionaryUniformPaths.addAll(getDictionaryClosure(referencedDictionaryFileName));
        }

        // Sorting makes the loading order deterministic regardless of hash set iteration.
        return CollectionUtils.sort(relevantDictionaryUniformPaths);
    }

    /**
     * Returns a set of model uniform paths that include the model of the given unique path.
     */
    private Set<String> determineModelsReferencingModel(String uniformPath) {
        // The starting path is part of the result, so a model with no referrers returns a
        // one-element set.
        Set<String> uniformPaths = new HashSet<>(Collections.singletonList(uniformPath));
        Deque<String> worklist = new ArrayDeque<>(Collections.singletonList(uniformPath));

        Set<String> seenPaths = new HashSet<>();
        while (!worklist.isEmpty()) {
            String currentModelUniformPath = worklist.pop();
            // The seen set stops the walk on cyclic references between models or libraries.
            if (!seenPaths.add(currentModelUniformPath)) {
                continue;
            }

            String currentSimpleFileName = UniformPathUtils.getElementName(currentModelUniformPath);
            // A model is referenced by its name without extension, e.g. "lib/ctrl.slx" becomes
            // "ctrl"; only the last dot is removed.
            String modelName = StringUtils.removeLastPart(currentSimpleFileName, '.');

            ReferencedItem referenceItem = new ReferencedItem(EReferencedItemType.MODEL_FILE, modelName);
            String storageString = referenceItem.toStorageString();
            for (SimulinkFileReference ref : fileReferencesInvertedResultAccessor.apply(storageString)) {
                uniformPaths.add(ref.getUniformPath());
                worklist.add(ref.getUniformPath());
            }

            // Every block id defined in this file is checked for library-block references, so
            // models that use any block from this library count as referencing it.
            List<BlockIdDefinition> blockIdDefinitionsInCurrentFile = blockIdListingPhaseResultAccessor.apply(currentModelUniformPath);
            List<String> blockIdsInCurrentFile = CollectionUtils.map(blockIdDefinitionsInCurrentFile, BlockIdDefinition::getValue);
            for (String blockIdInCurrentFile : blockIdsInCurrentFile) {
                ReferencedItem blockIdReferenceItem = new ReferencedItem(EReferencedItemType.BLOCK_IN_LIBRARY,
                        blockIdInCurrentFile);

                for (SimulinkFileReference ref : fileReferencesInvertedResultAccessor
                        .apply(blockIdReferenceItem.toStorageString())) {
                    uniformPaths.add(ref.getUniformPath());
                    worklist.add(ref.getUniformPath());
                }
            }
        }

        return uniformPaths;
    }

    private @NonNull List<String> getDictionaryFileNamesDirectlyReferencedByModel(String modelUniformPath) {
        return fileReferencesResultAccessor.apply(modelUniformPath).stream()
                .map(SimulinkFileReference::getReferenceItem)
                .filter(refValue -> DATA_DICTIONARY == refValue.getType())
                .map(ReferencedItem::getTarget)
                .collect(Collectors.toList());
    }

    /**
     * Returns the full content referenced by that data dictionary, i.e. the needed dictionaries are transitively
     * resolved.
     */
    private List<String> getDictionaryClosure(String dataDictionaryFileName) {
        // One simple file name may match several dictionary files, so all of them are roots of the
        // closure.
        List<String> referencedDictionaries = new ArrayList<>(
                getDictionaryUniformPathsBySimpleFileNames(dataDictionaryFileName));
        Deque<String> worklist = new ArrayDeque<>(referencedDictionaries);

        HashSet<String> seenPaths = new HashSet<>();
        while (!worklist.isEmpty()) {
            String currentUniformPath = worklist.pop();
            if (!seenPaths.add(currentUniformPath)) {
                continue;
            }
            List<String> subDictionarySimpleFileNames = fileReferencesResultAccessor.apply(currentUniformPath).stream()
                    .filter(reference -> DATA_DICTIONARY == reference.getReferenceItem().getType())
                    .map(reference -> reference.getReferenceItem().getTarget())
                    .toList();

            for (String dictionaryFileName : subDictionarySimpleFileNames) {
                List<String> subDictionaryUniformPaths = getDictionaryUniformPathsBySimpleFileNames(dictionaryFileName);
                // Paths are appended without deduplication, so a dictionary reached twice appears
                // twice; the caller collects them into a set.
                referencedDictionaries.addAll(subDictionaryUniformPaths);

                worklist.addAll(subDictionaryUniformPaths);
            }
        }

        return referencedDictionaries;
    }

    private List<String> getDictionaryUniformPathsBySimpleFileNames(String dataDictionaryFileName) {
        ReferencedItem referencedItem = new ReferencedItem(DICTIONARY_SIMPLE_FILE_NAME, dataDictionaryFileName);
        List<SimulinkFileReference> references = fileReferencesInvertedResultAccessor.apply(referencedItem.toStorageString());
        return CollectionUtils.map(references, SimulinkFileReference::getUniformPath);
    }

    /**
     * Returns a list of sorted {@link SimulinkModel} paths, that contain a reference to the given data dictionary path,
     * or a sublibrary model that is referenced by another model that contains the data dictionary reference
     */
    public List<String> getModelsAccessingDataDictionary(String dictionaryUniformPath) {
        // First go up from the dictionary to the models that reference it, then down to everything
        // those models include.
        Set<String> modelsReferingToDictionary = discoverModelsThatTransitivelyReferToDictionary(dictionaryUniformPath);
        Set<String> allRelevantModels = new HashSet<>(modelsReferingToDictionary);
        for (String model : modelsReferingToDictionary) {
            allRelevantModels.addAll(discoverModelsTransitivelyReferencedBy(model));
        }
        return CollectionUtils.sort(allRelevantModels);
    }

    /**
     * Returns the uniform paths of transitively referenced Simulink model files, starting with the given one, including
     * the initial one. Allowed reference types are {@link EReferencedItemType#MODEL_FILE} and
     * {@link EReferencedItemType#BLOCK_IN_LIBRARY}.
     */
    private Set<String> discoverModelsTransitivelyReferencedBy(String initialModel) {
        Set<String> seenModelPaths = new HashSet<>();
        Deque<String> worklist = new ArrayDeque<>(Collections.singletonList(initialModel));

        while (!worklist.isEmpty()) {
            String current = worklist.pop();
            if (!seenModelPaths.add(current)) {
                continue;
            }

            List<SimulinkFileReference> referencesFromCurrent = fileReferencesResultAccessor.apply(current);
            for (SimulinkFileReference referenceFromCurrent : referencesFromCurrent) {
                // Library-block targets are looked up in the inverted block id listing to find the
                // files that define that block.
                if (referenceFromCurrent.getReferenceItem().getType() == BLOCK_IN_LIBRARY) {
                    /* Models are referenced by their fully qualified name */
                    List<BlockIdDefinition> modelsContainingReferencedBlock = blockIdListingPhaseInvertedResultAccessor
                            .apply(referenceFromCurrent.getReferenceItem().getTarget());
                    worklist.addAll(
                            CollectionUtils.map(modelsContainingReferencedBlock, BlockIdDefinition::getUniformPath));
                } else if (referenceFromCurrent.getReferenceItem().getType() == MODEL_FILE) {
                    // Only the last path element of the target is used, matched against the simple
                    // file names that model files declare.
                    String simpleFileName = UniformPathUtils
                            .getElementName(referenceFromCurrent.getReferenceItem().getTarget());
                    List<SimulinkFileReference> potentialTargetFiles = fileReferencesInvertedResultAccessor.apply(
                            new ReferencedItem(EReferencedItemType.MODEL_SIMPLE_FILE_NAME, simpleFileName)
                                    .toStorageString());
                    worklist.addAll(CollectionUtils.map(potentialTargetFiles, SimulinkFileReference::getUniformPath));
                }
            }
        }

        return seenModelPaths;
    }

    /**
     * As in {@link #discoverModelsTransitivelyReferencedBy(String)} but uses the inverted references.
     */
    private Set<String> discoverModelsThatTransitivelyReferToDictionary(String initialDictionaryUniformPath) {
        Set<String> seenDictionaryUniformPaths = new HashSet<>();
        Set<String> modelUniformPaths = new HashSet<>();
        Deque<String> worklist = new ArrayDeque<>(Collections.singletonList(initialDictionaryUniformPath));

        while (!worklist.isEmpty()) {
            String currentUniformPath = worklist.pop();
            // Dictionaries are walked further up through dictionaries that include them; any other
            // file that references one is a model and ends its branch.
            if (SimulinkUtils.isSimulinkDataDictionary(currentUniformPath)) {
                if (!seenDictionaryUniformPaths.add(currentUniformPath)) {
                    continue;
                }

                String dictionarySimpleFileName = UniformPathUtils.getElementName(currentUniformPath);
                ReferencedItem referencedItem = new ReferencedItem(
                        ReferencedItem.EReferencedItemType.DATA_DICTIONARY,
                        dictionarySimpleFileName);

                List<SimulinkFileReference> referencesToCurrentDictionary = fileReferencesInvertedResultAccessor
                        .apply(referencedItem.toStorageString());
                for (SimulinkFileReference reference : referencesToCurrentDictionary) {
                    String referringPath = reference.getUniformPath();
                    worklist.push(referringPath);
                }
            } else {
                // Models are collected but not expanded here; they are not tracked in the seen
                // set, which is fine because adding to a set is idempotent.
                modelUniformPaths.add(currentUniformPath);
            }
        }

        return modelUniformPaths;
    }

}
