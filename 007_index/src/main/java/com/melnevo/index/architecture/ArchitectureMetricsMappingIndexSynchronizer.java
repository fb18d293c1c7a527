/*
 * Keeps the metrics-to-architecture mapping index in step with architecture assessments. Each run
 * first drops the mapping data of deleted assessments. For each added or changed assessment, it
 * then rebuilds the mapped paths from the component tree and writes only the difference to the
 * stored mappings. Component paths nest below the root architecture path plus the folder of the
 * architecture key. Matched types or files are resolved through the type index before mappings are
 * built.
 */
package com.melnevo.index.architecture;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates {@link MetricsToArchitectureMetricsMappingIndex} whenever an architecture document is changed.
 */
public class ArchitectureMetricsMappingIndexSynchronizer extends ChangeProcessorAnalysisStep {

    private static final Logger LOGGER = LogManager.getLogger();

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private ArchitectureAssessmentIndex architectureAssessmentIndex;

    @DeltaSource(ArchitectureAssessmentIndex.class)
    private KeyDelta architectureAssessmentDelta;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private TypeIndex typeIndex;

    @Override
    public void execute() throws StorageException {
        try {
            // Deletions are handled before recalculation; a SolmeRioException from either step is
            // rethrown wrapped in a StorageException.
            metricsToArchitectureMetricsIndex
                    .removeArchitectureMetricData(architectureAssessmentDelta.getDeletedKeysAsStrings());
            recalculateArchitectureMappings(architectureAssessmentDelta.getAddedOrChangedKeysAsStrings());

        } catch (SolmeRioException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Calculates and updates architecture mapping to the metrics index if the architecture is changed, removes
     * unnecessary mappings. Takes into account the structure of the files.
     */
    private void recalculateArchitectureMappings(List<String> addedOrChangedAssessments) throws SolmeRioException {
        for (String changedPath : addedOrChangedAssessments) {
            // Base path of the tree: the parent path of the changed key, appended to
            // ROOT_PATH_TO_ARCHITECTURES; each component then adds one segment below it.
            String pathWithoutFilename = UniformPathUtils.concatenate(
                    ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES, UniformPathUtils.getParentPath(changedPath));
            // Old mappings are read before anything is written, so the differences below compare
            // against the stored state.
            Collection<String> oldMappings =
                    metricsToArchitectureMetricsIndex.getAllMappingsForArchitecture(changedPath);
            ArchitectureAssessmentInfo assessment = architectureAssessmentIndex.getAssessment(changedPath);
            // Without an assessment, the stored mappings for this path are left unchanged.
            if (assessment == null) {
                LOGGER.error("Assessment was null for changed path '" + changedPath + "'. Skipping.");
                continue;
            }
            // The fileBased flag is negated because calculateMappedPaths takes whether the
            // architecture is type based.
            Collection<String> newMappings = calculateMappedPaths(assessment.getRoot(), pathWithoutFilename,
                    !assessment.fileBased);
            // Only differences are written: with old {a, b} and new {b, c}, a is removed, c is set
            // and b is not touched.
            Set<String> mappingToUpdate = CollectionUtils.differenceSet(newMappings, oldMappings);
            Set<String> mappingsToRemove = CollectionUtils.differenceSet(oldMappings, newMappings);
            metricsToArchitectureMetricsIndex.removeMappings(new ArrayList<>(mappingsToRemove));
            metricsToArchitectureMetricsIndex.setMappedPaths(new ArrayList<>(mappingToUpdate));
        }
    }

    /**
     * Calculates the mapped paths of the given component and, recursively, of its sub-components, below the given
     * current path.
     */
    private Collection<String> calculateMappedPaths(ArchitectureComponentInfo architectureComponent, String currentPath,
                                                    boolean isTypeBased) throws StorageException {
        // Only the last '/'-separated part of the name is appended, so a name "x/Core" under path
        // "P" yields "P/Core". The reassignment is local, so the caller's string is unchanged.
        currentPath += "/" + StringUtils.getLastPart(architectureComponent.name, '/');
        // Map keys are types for type-based architectures and file paths otherwise; both branches
        // below reduce them to files the type index knows.
        Collection<String> matchedFiles = architectureComponent.getMatchedTypes().keySet();

        if (isTypeBased) {
            matchedFiles = lookupFilesForTypes(matchedFiles);
        } else {
            matchedFiles = removeThirdPartyTypes(matchedFiles);
        }
        // A set, so a path mapped by several components of the tree is kept once.
        Set<String> mappedPaths = new HashSet<>();
        mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings(currentPath, matchedFiles));
        for (ArchitectureComponentInfo subComponent : architectureComponent.getSubComponents()) {
            mappedPaths.addAll(calculateMappedPaths(subComponent, currentPath, isTypeBased));
        }
        // If nothing is mapped, a pseudo entry is mapped to the current path
        if (mappedPaths.isEmpty()) {
            // This check runs after the sub-components are merged, so the pseudo entry is added
            // only when neither this component nor any descendant mapped anything.
            String libraryComponent = "--NO_MAPPING--";
            mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex
                    .createMappings(currentPath, Arrays.asList(libraryComponent)));
        }

        return mappedPaths;
    }

    /**
     * Removes the types that don't appear in a <i>type</i> -> <i> file</i> mapping.
     */
    private Collection<String> removeThirdPartyTypes(Collection<String> matchedFiles) throws StorageException {
        return typeIndex.getExistingFiles(new ArrayList<>(matchedFiles));
    }

    /** Looks up the files associated with the matched types */
    @SuppressWarnings("unchecked")
    private Collection<String> lookupFilesForTypes(Collection<String> matchedTypes) throws StorageException {
        // Empty input returns at once, without querying the type index.
        if (matchedTypes.isEmpty()) {
            return CollectionUtils.emptyList();
        }
        Set<String> files = new HashSet<>();
        // The index returns one file list per type; flattening into a set keeps a file that holds
        // several matched types only once.
        List<List<String>> filesForTypes = typeIndex.getFilesForTypes(matchedTypes);
        for (List<String> fileList : filesForTypes) {
            files.addAll(fileList);
        }
        if (files.isEmpty()) {
            return CollectionUtils.emptyList();
        }
        return files;
    }
}
