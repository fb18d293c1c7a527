/*
 * Finds the architecture components that declare a spec item mapping and had files changed in a
 * merge request, and wraps each such component in an ArchitectureComponentSpecItemDelta. The
 * constructor opens every index it needs up front, most of them at the source-head history option.
 * The public method then runs a fixed pipeline: it gathers the churn of the merge request's
 * relevant commits once, loads all architecture definitions at the source head, annotates each one
 * with assessment results, and tests every component against the shared churn list. A component is
 * dropped when it has no mapping, no matched types, no resolved spec items, or no changed file
 * among its matched types.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.incremental.ArchitectureAnalysisUtils;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencyIndex;
import com.melnevo.index.architecture.incremental.ArchitectureMappingIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.DependencyValueClass;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps the architecture components whose files were changed in a merge request to the spec items they are mapped to.
 */
public class ArchitectureComponentSpecItemMapper {

    private static final Logger LOGGER = LogManager.getLogger();
    private final RepositoryLogIndex repositoryLogIndex;
    private final ProjectStorageSystem projectStorageSystem;
    private final TokenElementIndex tokenElementIndexAtSourceHead;
    private final ArchitectureAssessmentIndex architectureAssessmentIndexAtSourceHead;
    private final SpecItemIndex specItemIndex;
    private final SpecItemMappingToIdsEvaluator specItemMappingToIdsEvaluator;
    private final MergeBaseInfo mergeBaseInfo;

    private final ArchitectureTypeDependenciesIndex architectureTypeDependenciesIndex;
    private final ArchitectureComponentDependencyIndex architectureComponentDependencyIndex;
    private final ArchitectureMappingIndex architectureMappingIndex;

    /**
     * All indexes are opened eagerly, so storage problems surface here as a StorageException. The
     * repository log index and the spec item history index are opened with a null history option,
     * while the remaining indexes use the source-head option.
     */
    public ArchitectureComponentSpecItemMapper(HistoryAccessOption historyAccessOptionAtSourceHead,
                                               ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, MergeBaseInfo mergeBaseInfo) throws StorageException {
        repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
        this.projectStorageSystem = projectStorageSystem;

        specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, historyAccessOptionAtSourceHead);
        tokenElementIndexAtSourceHead = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
                historyAccessOptionAtSourceHead);
        architectureAssessmentIndexAtSourceHead = projectStorageSystem.openProjectIndex(ArchitectureAssessmentIndex.class,
                historyAccessOptionAtSourceHead);
        specItemMappingToIdsEvaluator = new SpecItemMappingToIdsEvaluator(
                projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null),
                globalStorageSystem, projectStorageSystem, null
        );
        architectureTypeDependenciesIndex = projectStorageSystem.openProjectIndex(ArchitectureTypeDependenciesIndex.class,
                historyAccessOptionAtSourceHead);
        architectureComponentDependencyIndex =
                projectStorageSystem.openProjectIndex(ArchitectureComponentDependencyIndex.class,
                        historyAccessOptionAtSourceHead);
        architectureMappingIndex = projectStorageSystem.openProjectIndex(ArchitectureMappingIndex.class,
                historyAccessOptionAtSourceHead);

        this.mergeBaseInfo = mergeBaseInfo;
    }

    /**
     * The churn list is computed once and shared by every component of every architecture. Results
     * keep the order of the architectures, then of each architecture's components. If there are no
     * architectures, or no component qualifies, the result is an empty list.
     */
    public List<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta() throws StorageException {
        List<ArchitectureComponentSpecItemDelta> deltas = new ArrayList<>();

        List<TokenElementChurnWithOriginInfo> churnInfos = determineChurnInfos();

        List<ArchitectureDefinition> architectureDefinitions = getArchitectureDefinitions();

        for (ArchitectureDefinition architecture : architectureDefinitions) {
            // add assessment results to architecture
            annotateArchitecture(architecture);

            for (ComponentNode component : architecture.getAllComponents()) {
                Optional<ArchitectureComponentSpecItemDelta> componentDelta =
                        computeArchitectureComponentSpecItemDelta(architecture, component, churnInfos);
                componentDelta.ifPresent(deltas::add);
            }
        }

        return deltas;
    }

    /**
     * The checks run from cheapest to most costly. Example: with matched types {a.java, b.java}
     * and churn paths [b.java, c.java], the paths become [b.java] with b.java's change type, and
     * only then is the spec item index queried.
     */
    private Optional<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta(
            ArchitectureDefinition architecture, ComponentNode component,
            List<TokenElementChurnWithOriginInfo> churnInfos) throws StorageException {
        String specItemMapping = component.getSpecItemMapping();
        Set<String> componentMatchedTypes = component.getMatchedTypes();
        if (StringUtils.isEmpty(specItemMapping) || componentMatchedTypes.isEmpty()) {
            return Optional.empty();
        }
        // An empty evaluation result ends processing before any churn matching or index lookup.
        List<MelnevoIssueId> componentMatchedSpecItemIds = specItemMappingToIdsEvaluator.evaluateMapping(
                component.getName(), component.getSpecItemMapping());
        if (componentMatchedSpecItemIds.isEmpty()
        ) {
            //Not interested in components that don't have any matched spec items
            return Optional.empty();
        }
        // Both collections are filled in place by the next call; the path list decides whether a
        // delta is produced at all.
        List<String> uniformPaths = new ArrayList<>();
        Set<EElementHistoryChangeType> repositoryChangeTypes = new HashSet<>();
        matchComponentToMergeRequestChurn(componentMatchedTypes, churnInfos, uniformPaths, repositoryChangeTypes);

        if (uniformPaths.isEmpty()) {
            return Optional.empty();
        }
        List<SpecItem> componentMatchedSpecItems = specItemIndex.getIssues(componentMatchedSpecItemIds);

        return Optional.of(
                new ArchitectureComponentSpecItemDelta(
                        architecture.getName(),
                        component.getName(),
                        uniformPaths,
                        repositoryChangeTypes,
                        specItemMapping,
                        determineTypeInfos(componentMatchedSpecItems),
                        componentMatchedSpecItems.size(),
                        new HashSet<>(componentMatchedSpecItemIds)
                )
        );
    }

    /**
     * Collecting into a set collapses items that share a type info, so three items of two types
     * give a set of size 2.
     */
    private static Set<MelnevoIssueTypeInfo> determineTypeInfos(List<SpecItem> componentMatchedSpecItems) {
        return componentMatchedSpecItems.stream()
                .map(SpecItem::getTypeInfo).collect(Collectors.toSet());
    }

    /**
     * Matching is an exact string lookup of each churn record's uniform path in the matched-types
     * set, so a file counts only if its uniform path appears verbatim there. Paths are appended in
     * churn-list order.
     */
    private static void matchComponentToMergeRequestChurn(Set<String> componentMatchedTypes,
                                                          List<TokenElementChurnWithOriginInfo> churnInfos,
                                                          List<String> uniformPaths,
                                                          Set<EElementHistoryChangeType> repositoryChangeTypes) {
        for (TokenElementChurnWithOriginInfo churnInfo : churnInfos) {
            if (componentMatchedTypes.contains(churnInfo.getUniformPath())) {
                uniformPaths.add(churnInfo.getUniformPath());
                repositoryChangeTypes.add(churnInfo.getChangeType());
            }
        }
    }

    private void annotateArchitecture(ArchitectureDefinition architecture)
            throws StorageException {
        SetMap<String, String> dependencies = new SetMap<>();
        if (!architecture.isFileBased()) {
            Map<String, ListMap<String, ElementLocation>> dependencies1
                    = architectureTypeDependenciesIndex.getDependencyLocations();
            for (Map.Entry<String, ListMap<String, ElementLocation>> entry : dependencies1.entrySet()) {
                dependencies.addAll(entry.getKey(), entry.getValue().getKeys());
            }
        }

        // Component dependencies and the type-to-component mapping are both looked up by
        // architecture name.
        List<DependencyValueClass> dtos =
                architectureComponentDependencyIndex.getDependencies(architecture.getName());
        TypeComponentMapping mapping = architectureMappingIndex.getMapping(architecture.getName());

        // Without a stored mapping the architecture is left unannotated; the caller still
        // evaluates its components.
        if (mapping == null) {
            return;
        }

        //convert DTOs to value object
        List<Dependency> deps = ArchitectureAnalysisUtils.convertDependencyObjects(architecture, dtos);

        ArchitectureAnnotator architectureAnnotator = new ArchitectureAnnotator(
                architecture, mapping, deps);
        // assess() is called before annotateArchitectureWithResult().
        architectureAnnotator.assess();
        try {
            architectureAnnotator.annotateArchitectureWithResult();
        } catch (SolmeRioException ex) {
            LOGGER.error("Annotating architecture {} failed.", architecture.getName(), ex);
        }

    }

    /**
     * Finds the merge request's relevant commits from the repository log and the merge base info,
     * then gathers churn records for the code files those commits affected.
     */
    private List<TokenElementChurnWithOriginInfo> determineChurnInfos() throws StorageException {
        List<CommitDescriptor> relevantCommits =
                MergeRequestUtils.determineRelevantCommitsInMergeRequest(repositoryLogIndex,
                        mergeBaseInfo);
        return AffectedFilesUtils.getAffectedCodeFiles(projectStorageSystem, relevantCommits);
    }

    private List<ArchitectureDefinition> getArchitectureDefinitions() throws StorageException {
        // Only the first element of each pair, taken from the source-head assessments, is used to
        // build the definitions; the assessment infos themselves are not read here.
        PairList<String, ArchitectureAssessmentInfo> allArchitecturePathsAtSourceHead =
                architectureAssessmentIndexAtSourceHead.getAllAssessments();
        return ArchitectureAssessmentInfoUtils.getArchitectureDefinitions(
                allArchitecturePathsAtSourceHead.getFirstList(),
                tokenElementIndexAtSourceHead
        );
    }

}
