/*
 * Resolves, for each requested spec item, the spec items it verifies or is verified by, using link
 * rules parsed from its connector's "Verifies Relationships" option. Each public method runs the
 * item IDs through one loop that resolves a per-connector history option and looks the item up in
 * the spec item index. It then hands the item to one of two strategy objects that share a base
 * class. That base class caches parsed rules per connector ID, reopens the index and keeps linked
 * items whose relation, source type and target type match a rule. The verified-by strategy applies
 * the inverted rules instead.
 */
package com.melnevo.index.issue_reference;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.retrieval_strategy.WorkItemHistoryAccessOptionExpander;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.wia.LinkRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Retrieves the verification relations between spec items by evaluating the "Verifies Relationships" option of the
 * spec item's connector.
 */
public class SpecItemVerificationRetriever {

    private final ProjectStorageSystem projectStorage;
    /**
     * Each of the two strategies holds its own rule cache, so a connector's option can be parsed
     * once per strategy, up to twice per instance of this class.
     */
    private final VerifiesRetriever givenVerifiesRetriever;
    private final VerifiedByRetriever verifiedByGivenRetriever;
    private final WorkItemHistoryAccessOptionExpander historyOptionExpander;

    public SpecItemVerificationRetriever(GlobalStorageSystem globalStorage, ProjectStorageSystem projectStorage) {
        this.projectStorage = projectStorage;
        this.givenVerifiesRetriever = new VerifiesRetriever(globalStorage, projectStorage);
        this.verifiedByGivenRetriever = new VerifiedByRetriever(globalStorage, projectStorage);
        this.historyOptionExpander = new WorkItemHistoryAccessOptionExpander(projectStorage);
    }

    /**
     * Returns the union of the items the given spec item verifies; null when the item is absent
     * from the index at the resolved history point, and an empty set when it exists but matches
     * nothing.
     */
    public Set<SpecItemReferenceElement> retrieveSpecItemsAreVerifiedBy(
            MelnevoIssueId specItemId,
            HistoryAccessOption historyOption
    ) throws StorageException {
        return targetsOrNull(
                retrieveSpecItemReferences(List.of(specItemId), historyOption, givenVerifiesRetriever, false));
    }

    /**
     * With addEmptyOrNull set, the list has one entry per requested ID in input order, with null
     * for IDs not found; otherwise only relations with at least one target are kept.
     */
    public List<SpecItemRelationReference> retrieveSpecItemsAreVerifiedBy(
            List<MelnevoIssueId> specItemIds,
            HistoryAccessOption historyOption, boolean addEmptyOrNull
    ) throws StorageException {
        return retrieveSpecItemReferences(specItemIds, historyOption, givenVerifiesRetriever, addEmptyOrNull);
    }

    /**
     * Same contract as the list overload above, but each relation's targets are the items
     * verifying the source, found through the inverted rules.
     */
    public List<SpecItemRelationReference> retrieveSpecItemsAreVerifying(
            List<MelnevoIssueId> specItemIds,
            HistoryAccessOption historyOption, boolean addEmptyOrNull
    ) throws StorageException {
        return retrieveSpecItemReferences(specItemIds, historyOption, verifiedByGivenRetriever, addEmptyOrNull);
    }

    /**
     * Single-item form of the verified-by lookup; null and empty-set results follow the same rules
     * as the other single-item method.
     */
    public Set<SpecItemReferenceElement> retrieveSpecItemsAreVerifying(
            MelnevoIssueId specItemId,
            HistoryAccessOption historyOption
    ) throws StorageException {
        return targetsOrNull(
                retrieveSpecItemReferences(List.of(specItemId), historyOption, verifiedByGivenRetriever, false));
    }

    /**
     * Flattens all relations into one set of targets, so a target reached from several sources
     * appears once; null entries, which can occur when empty or null results were requested, are
     * skipped.
     */
    private Set<SpecItemReferenceElement> targetsOrNull(List<SpecItemRelationReference> result) {
        if (result == null) {
            return null;
        }
        return result.stream().filter(Objects::nonNull).map(SpecItemRelationReference::targets)
                .flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private List<@Nullable SpecItemRelationReference> retrieveSpecItemReferences(
            Collection<MelnevoIssueId> specItemIds,
            HistoryAccessOption historyAccessOption,
            SpecItemReferenceRetriever referenceRetriever, boolean addEmptyOrNull
    ) throws StorageException {
        // Stays null until some ID yields a relation, so callers can tell "nothing found" from
        // "found but empty". With flag false, IDs [A, B], A missing and B with no targets gives an
        // empty list, while only A gives null.
        List<@Nullable SpecItemRelationReference> result = null;
        for (MelnevoIssueId specItemId : specItemIds) {
            HistoryAccessOption specItemHistoryOption = historyAccessOptionsFor(specItemId, historyAccessOption);
            @Nullable SpecItemRelationReference relation = retrieveSpecItemReferencesFromHistory(specItemId,
                    specItemHistoryOption, referenceRetriever);
            // Without the flag a missing item is skipped entirely and does not cause the list to
            // be allocated.
            if (relation == null && !addEmptyOrNull) {
                continue;
            }
            if (result == null) {
                result = new ArrayList<>();
            }
            // When the flag is set, the short-circuit avoids dereferencing a null relation; when
            // it is not, the check at the skip above guarantees the relation is non-null here.
            if (addEmptyOrNull || !relation.targets().isEmpty()) {
                result.add(relation);
            }
        }
        return result;
    }

    /**
     * The requested option is adjusted per item because items of different connectors may need
     * different history views.
     */
    private HistoryAccessOption historyAccessOptionsFor(
            MelnevoIssueId specItemId, HistoryAccessOption originalOption
    ) throws StorageException {
        return historyOptionExpander.resolveHistoryAccessOptionForConnector(originalOption,
                specItemId.getConnectorId());
    }

    /**
     * Returns null when the item does not exist in the index opened with this item's own history
     * option.
     */
    private @Nullable SpecItemRelationReference retrieveSpecItemReferencesFromHistory(
            MelnevoIssueId specItemId, HistoryAccessOption specItemHistoryOption,
            SpecItemReferenceRetriever referenceRetriever
    ) throws StorageException {
        SpecItemIndex specItemIndex = projectStorage.openProjectIndex(SpecItemIndex.class, specItemHistoryOption);
        SpecItem sourceSpecItem = specItemIndex.getIssue(specItemId);
        if (sourceSpecItem == null) {
            return null;
        }
        // The strategy opens the index again with the same option and repeats the lookup, so both
        // reads use the same history view.
        return referenceRetriever.retrieve(sourceSpecItem.getId(), specItemHistoryOption);
    }

    /**
     * Strategy used by the shared loop: maps one existing spec item to its source-plus-targets
     * relation, or null when the item is not found.
     */
    private interface SpecItemReferenceRetriever {
        @Nullable
        SpecItemRelationReference retrieve(MelnevoIssueId specItemId, HistoryAccessOption historyOption) throws StorageException;
    }

    private static abstract class VerifiesRetrieverBase implements SpecItemReferenceRetriever {

        /**
         * Cache of parsed rules keyed by connector ID; nothing here removes entries, so option
         * changes after the first lookup are not seen by this instance.
         */
        protected final Map<String, List<LinkRule>> verifiesRulesByRepository;
        protected final GlobalStorageSystem globalStorage;
        protected final ProjectStorageSystem projectStorage;

        private VerifiesRetrieverBase(GlobalStorageSystem globalStorage, ProjectStorageSystem projectStorage) {
            this.globalStorage = globalStorage;
            this.projectStorage = projectStorage;
            verifiesRulesByRepository = new HashMap<>();
        }

        /**
         * Retrieves the {@link SpecItem}s that {@code specItem} links to by iterating over its relations and
         * returning those that have a matching relation and target type as configured in the given rules. See
         * {@link LinkRule} for details.
         */
        @NonNull
        protected Set<SpecItem> retrieveLinkedItemsWithMatchingRelationAndTargetType(SpecItem specItem,
                                                                                     List<LinkRule> linkRules,
                                                                                     SpecItemIndex specItemIndex) throws StorageException {
            Set<SpecItem> result = new HashSet<>();
            // Rules whose source type does not fit the item contribute nothing; results from all
            // matching rules are merged into one set.
            for (LinkRule rule : linkRules) {
                if (!rule.hasSourceItemType(specItem)) {
                    continue;
                }
                // Collects the IDs linked through any of the rule's relations, so an ID linked by
                // two relations is resolved only once.
                Set<MelnevoIssueId> linkedIssuesIds = rule.getRelations().stream()
                        .flatMap(relation -> specItem.getLinkedSpecItems(relation).stream())
                        .collect(Collectors.toSet());
                for (MelnevoIssueId linkedIssueId : linkedIssuesIds) {
                    SpecItem linkedItem = specItemIndex.getIssue(linkedIssueId);
                    // Linked IDs not present in the index at this history point are dropped, as
                    // are items of a type the rule does not accept as target.
                    if (linkedItem == null || !rule.hasTargetItemType(linkedItem)) {
                        continue;
                    }
                    result.add(linkedItem);
                }
            }
            return result;
        }

        /**
         * Keeps the order of the given rules and builds a new list, leaving the cached list
         * unchanged.
         */
        protected List<LinkRule> getInverseRules(List<LinkRule> ofRules) {
            return ofRules.stream().map(LinkRule::inverse).collect(Collectors.toList());
        }

        protected List<LinkRule> getVerifiesRelationsFor(SpecItem item) throws StorageException {
            String connectorId = item.getId().getConnectorId();
            // Rules are looked up by the connector part of the item's ID, so all items of one
            // connector share a single parse.
            List<LinkRule> result = verifiesRulesByRepository.get(connectorId);
            if (result == null) {
                ProjectConfiguration config =
                        ProjectConfigurationUtils.getProjectConfiguration(projectStorage, false);
                CCSMAssert.isNotNull(config);
                ConnectorConfiguration connector = config.getConnectorByIdentifier(connectorId);
                // The option value is split into one string per rule before parsing.
                List<String> optionList = CollectionUtils.parseMultiValueStringToList(
                        connector.getOptionValue("Verifies Relationships"), true);
                // A malformed option fails the whole lookup with an unchecked exception that wraps
                // the parser's error.
                try {
                    result = LinkRule.parse(optionList);
                } catch (CheckException e) {
                    throw new IllegalArgumentException(
                            "No valid rule from mapping spec item relations to verifies relations configured.", e);
                }
                // The parsed result is stored even when it is an empty list, so later calls for
                // this connector skip parsing.
                verifiesRulesByRepository.put(connectorId, result);
            }
            return result;
        }

        @Override
        public @Nullable
        SpecItemRelationReference retrieve(MelnevoIssueId specItemId,
                                           HistoryAccessOption historyOption) throws StorageException {
            SpecItemIndex specItemIndex =
                    projectStorage.openProjectIndex(SpecItemIndex.class, historyOption);
            // A missing item yields null, which the shared loop treats as "no relation" unless
            // empty or null results were requested.
            @Nullable SpecItem specItem = specItemIndex.getIssue(specItemId);
            if (specItem == null) {
                return null;
            }
            // Passes the already opened index on so that linked items are resolved against the
            // same history view.
            return retrieveFor(specItem, specItemIndex);
        }

        /**
         * Implementations build a non-null relation whose source is the given item; its target set
         * may be empty.
         */
        protected abstract SpecItemRelationReference retrieveFor(SpecItem specItem,
                                                                 SpecItemIndex index) throws StorageException;
    }

    private static class VerifiesRetriever extends VerifiesRetrieverBase {

        private VerifiesRetriever(GlobalStorageSystem globalStorage, ProjectStorageSystem projectStorage) {
            super(globalStorage, projectStorage);
        }

        /**
         * Targets are the items this item links to under the configured rules, i.e. the items it
         * verifies.
         */
        @Override
        protected SpecItemRelationReference retrieveFor(SpecItem specItem,
                                                        SpecItemIndex index) throws StorageException {
            List<LinkRule> verifiesRelations = getVerifiesRelationsFor(specItem);
            Set<SpecItem> verifiedItems =
                    retrieveLinkedItemsWithMatchingRelationAndTargetType(specItem, verifiesRelations, index);
            return new SpecItemRelationReference(SpecItemReferenceElement.of(specItem),
                    verifiedItems.stream().map(SpecItemReferenceElement::of).collect(Collectors.toSet()));
        }
    }

    private static class VerifiedByRetriever extends VerifiesRetrieverBase {

        private VerifiedByRetriever(GlobalStorageSystem globalStorage, ProjectStorageSystem projectStorage) {
            super(globalStorage, projectStorage);
        }

        @Override
        protected SpecItemRelationReference retrieveFor(SpecItem specItem,
                                                        SpecItemIndex index) throws StorageException {
            // the 'verified by' relations are the inverse of the configured 'verifies' rules
            List<LinkRule> isVerifiedByRelations = getInverseRules(getVerifiesRelationsFor(specItem));
            // Uses the same matching routine as the verifies direction, fed with the inverted
            // rules, so no separate configuration is read.
            Set<SpecItem> verifiedBy =
                    retrieveLinkedItemsWithMatchingRelationAndTargetType(specItem, isVerifiedByRelations, index);
            return new SpecItemRelationReference(SpecItemReferenceElement.of(specItem),
                    verifiedBy.stream().map(SpecItemReferenceElement::of).collect(Collectors.toSet()));
        }
    }
}
