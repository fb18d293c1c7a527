/*
 * Static helpers that load a token element from the content index and turn it into a formatted
 * element for display. retrieveElement finds the element, removing an architecture prefix first,
 * and returns null when it is absent. getFormattedTokenElementInfo then goes one of two ways. A
 * Simulink data dictionary is rendered as line-based text. Any other element gets a formatted form
 * with code links from a fixed list of providers, followed by the issue and spec item references
 * whose ids exist in their indexes. The order matters: the formatted element is built and linked
 * before references are merged into its tokens.
 */
package com.melnevo.service.resource;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.code_links.ICodeLinkProvider;
import com.melnevo.index.resource.code_links.IncludeDirectiveLinkProvider;
import com.melnevo.index.resource.code_links.MethodDeclarationLinkProvider;
import com.melnevo.index.resource.code_links.TypeDependencyLinkProvider;
import com.melnevo.index.resource.code_links.VariableDefinitionLinkProvider;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.WorkItemHistoryAccessOptionExpander;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

public class TokenElementServiceUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Factories are stored instead of provider instances, so each call to
     * createFormattedElementInfo creates fresh providers, which run in the order of this list.
     */
    private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES =
            new ArrayList<>(Arrays.asList(MethodDeclarationLinkProvider::new, VariableDefinitionLinkProvider::new,
                    TypeDependencyLinkProvider::new, SimulinkCodeTraceLinkProvider::new,
                    IncludeDirectiveLinkProvider::new));

    public static TokenElementInfo retrieveElement(UniformPath uniformPath, ProjectStorageSystem projectStorageSystem,
            HistoryAccessOption historyAccessOption) throws StorageException {
        // For architecture paths the prefix is removed first; the shortened path is what selects
        // the content index, what the lookup uses, and what appears in the warning.
        if (uniformPath.isArchitecturePath()) {
            uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
        }

        // The content index is chosen from the path's string form together with the history
        // option, so the same path can resolve to different indexes or versions for different
        // history points.
        TokenElementIndex index = ResourceServiceUtils.openContentIndex(uniformPath.toString(), historyAccessOption, projectStorageSystem);
        TokenElementInfo element = index.getTokenElementByPath(uniformPath);
        // A missing element is logged as a warning and reported as null; every caller in this file
        // and in TokenElementService checks for null before going on.
        if (element == null) {
            LOGGER.warn("Content not found for " + uniformPath + " (" + historyAccessOption + ")");
            return null;
        }
        return element;
    }

    /**
     * Returns the formatted token element for the given path, or {@code null} if there is no such element in the
     * content index.
     */
    public static @Nullable FormattedTokenElementInfo getFormattedTokenElementInfo(
            ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, UniformPath uniformPath)
            throws StorageException {
        TokenElementInfo tokenElementInfo = retrieveElement(uniformPath, projectStorageSystem, historyAccessOption);
        if (tokenElementInfo == null) {
            return null;
        }
        // The extended resource types are read once here and passed on to both output branches, so
        // the formatted element carries them whichever branch is taken.
        EnumSet<EExtendedResourceType> extendedResourceTypes =
                projectStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption)
                        .getResourceTypes(uniformPath.toString());
        // The data dictionary branch is taken only when the element's language is SIMULINK and its
        // resource types include SIMULINK_DATA_DICTIONARY; every other element, Simulink or not,
        // goes through the regular formatting below.
        if (tokenElementInfo.getLanguage() == ELanguage.SIMULINK
                && projectStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption)
                .getResourceTypes(uniformPath.toString()).contains(EExtendedResourceType.SIMULINK_DATA_DICTIONARY)) {
            return buildFormattedElementForSimulinkDataDictionary(tokenElementInfo, projectStorageSystem,
                    historyAccessOption, extendedResourceTypes);
        }
        tokenElementInfo.getTokens();
        return retrieveElementInfo(tokenElementInfo, projectStorageSystem, historyAccessOption, extendedResourceTypes);
    }

    /**
     * Returns true only for C++ elements whose code scope has an embedded analysis profile with
     * the Microsoft C++/CLI option set. Any other language, a missing project configuration or a
     * missing profile gives false without further lookups.
     */
    private static boolean msCppCliOptionEnabled(TokenElementInfo elementInfo, ProjectStorageSystem projectStorageSystem)
            throws StorageException {
        if (elementInfo.getLanguage() != ELanguage.CPP) {
            return false;
        }

        MetaIndex index = projectStorageSystem.openIndex(MetaIndex.class);
        ProjectConfiguration config = index.getValue(ProjectConfiguration.class);
        if (config == null) {
            return false;
        }

        AnalysisProfile analysisProfile = config.getEmbeddedProfile(CodeScopeDetail.getCodeScopeNameFromTokenElement(
                elementInfo));
        if (analysisProfile == null) {
            return false;
        }

        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing option
        // value (null) or any other text counts as disabled.
        return Boolean.parseBoolean(analysisProfile.getOptionValue("Enable Microsoft-C++/Cli support"));

    }

    /**
     * Replaces the stored content with the dictionary's line-based text, scanned as LINE tokens.
     * The new element keeps the original path and details but has empty lists in place of its
     * other collections. This branch runs no code link providers and adds no issue references.
     */
    private static FormattedTokenElementInfo buildFormattedElementForSimulinkDataDictionary(
            TokenElementInfo tokenElementInfo, ProjectStorageSystem projectStorageSystem,
            HistoryAccessOption historyAccessOption, EnumSet<EExtendedResourceType> extendedResourceTypes)
            throws StorageException {
        SimulinkDataDictionary dataDictionary =
                projectStorageSystem.openProjectIndex(SimulinkDataDictionaryIndex.class, historyAccessOption)
                        .getDataDictionaryByUniformPath(tokenElementInfo.getUniformPath());
        String text = dataDictionary.buildLineBasedRepresentation();
        List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.LINE, tokenElementInfo.getUniformPath());
        TokenElementInfo elementWithTokens = new TokenElementInfo(tokenElementInfo.getUniformPath(), ELanguage.LINE,
                false, text, Collections.emptyList(), tokenElementInfo.getDetails(), tokens, Collections.emptyList());

        return new FormattedTokenElementInfo(elementWithTokens, extendedResourceTypes);
    }

    private static FormattedTokenElementInfo retrieveElementInfo(TokenElementInfo elementInfo,
            ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
            EnumSet<EExtendedResourceType> extendedResourceTypes) throws StorageException {
        // The formatted element, including code links, is built before issue references are added,
        // because the references are merged into its formatted tokens.
        FormattedTokenElementInfo formattedTokenElement =
                createFormattedElementInfo(elementInfo, historyAccessOption, projectStorageSystem, extendedResourceTypes);

        IssueReferenceIndex issueReferenceIndex =
                projectStorageSystem.openProjectIndex(IssueReferenceIndex.class, historyAccessOption);
        List<IssueReference> issueReferences = issueReferenceIndex.getIssueReferences(elementInfo.getUniformPath());
        // When the index holds no reference list for the path, the element is returned with its
        // code links but without any issue references.
        if (issueReferences == null) {
            return formattedTokenElement;
        }
        // References are grouped by id so that each confirmed id below can bring back every
        // reference that used it. For example, references A and B with issue id 1 and C with spec
        // item id 2 give the groups 1 to [A, B] and 2 to [C]; if only id 1 is confirmed, A and B
        // are added to the tokens and C is dropped.
        Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = getIssueReferencesById(issueReferences);
        List<IssueReference> matchedIssueReferences = new ArrayList<>();
        for (MelnevoIssueId matchedIssueReferenceId : getIssueReferenceIds(projectStorageSystem,
                issueReferences, historyAccessOption)) {
            matchedIssueReferences.addAll(issueReferencesById.get(matchedIssueReferenceId));
        }
        formattedTokenElement.addIssueReferencesIntoFormattedTokens(matchedIssueReferences);
        return formattedTokenElement;
    }

    /**
     * Each list keeps the order in which its references appear in the input, and an id used
     * several times collects all of its references in one list.
     */
    private static Map<MelnevoIssueId, List<IssueReference>> getIssueReferencesById(List<IssueReference> issueReferences) {
        Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = new HashMap<>();
        for (IssueReference issueReference : issueReferences) {
            MelnevoIssueId issueReferenceId = issueReference.getId();
            List<IssueReference> existingIssueReference =
                    issueReferencesById.computeIfAbsent(issueReferenceId, key -> new ArrayList<>());
            existingIssueReference.add(issueReference);

            issueReferencesById.put(issueReferenceId, existingIssueReference);
        }
        return issueReferencesById;
    }

    /**
     * Returns the ids among the references that point to existing items. ISSUE references are
     * checked against the issue index, SPEC_ITEM references against one spec item index per
     * connector, and references of any other type are ignored.
     */
    private static List<MelnevoIssueId> getIssueReferenceIds(ProjectStorageSystem projectStorageSystem,
            List<IssueReference> issueReferences, HistoryAccessOption historyAccessOption) throws StorageException {
        List<MelnevoIssueId> issueReferenceIds = issueReferences.stream()
                .filter(issueReference -> issueReference.getType() == EIssueReferenceType.ISSUE)
                .map(IssueReference::getId)
                .collect(Collectors.toList());
        Map<String, List<MelnevoIssueId>> requirementReferenceIdsByConnector = issueReferences.stream()
                .filter(issueReference -> issueReference.getType() == EIssueReferenceType.SPEC_ITEM)
                .map(IssueReference::getId)
                .collect(Collectors.groupingBy(MelnevoIssueId::getConnectorId));

        // The issue index is opened with a null history option, whereas the spec item indexes
        // below use an option derived from the caller's history point for each connector.
        IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);

        // Null entries in the issue lookup result are dropped before their ids are taken, so only
        // issues the index returns become confirmed ids.
        List<MelnevoIssueId> allIssuesId = issueIndex.getIssues(issueReferenceIds).stream().filter(Objects::nonNull).map(MelnevoIssue::getId).collect(Collectors.toList());

        WorkItemHistoryAccessOptionExpander historyAccessOptionExpander =
                new WorkItemHistoryAccessOptionExpander(projectStorageSystem);
        for (String connectorId : requirementReferenceIdsByConnector.keySet()) {
            // Each connector resolves its own history option from the caller's one, so spec items
            // from different connectors can be read at different history points.
            HistoryAccessOption specItemHistoryAccessOption =
                    historyAccessOptionExpander.resolveHistoryAccessOptionForConnector(historyAccessOption,
                            connectorId);
            SpecItemIndex specItemIndex =
                    projectStorageSystem.openProjectIndex(SpecItemIndex.class, specItemHistoryAccessOption);
            // getContainedKeys is given only this connector's ids, so the ids it returns are
            // confirmed for this connector alone.
            allIssuesId.addAll(
                    specItemIndex.getContainedKeys(requirementReferenceIdsByConnector.get(connectorId)));
        }

        return allIssuesId;
    }

    public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo elementInfo,
            HistoryAccessOption historyAccessOption, ProjectStorageSystem projectStorage,
            Set<EExtendedResourceType> extendedResourceTypes) throws StorageException {
        // The C++/CLI flag is fixed when the formatted element is created, before any links are
        // registered on it.
        FormattedTokenElementInfo info =
                new FormattedTokenElementInfo(elementInfo, extendedResourceTypes, msCppCliOptionEnabled(elementInfo,
                        projectStorage));

        // Languages the shallow parser does not support get the formatted element without any code
        // links.
        if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
            return info;
        }

        for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
            // Each provider runs in its own try block, so an exception in one is logged and the
            // remaining providers still run; the element is then returned with the links of the
            // providers that succeeded.
            try {
                ICodeLinkProvider provider = factory.create();
                provider.registerLinks(info, projectStorage, historyAccessOption);
            } catch (Exception e) {
                LOGGER.error("Exception while computing links for file " + elementInfo.getUniformPath(), e);
            }
        }

        return info;
    }
}
