/*
 * Builds the spec item part of a project's instance comparison snapshot: one hash pair per spec
 * item, plus the spec item query metrics. createComparisonInput first reads the known columns from
 * the spec item history aggregation. It then walks every requirement connector in the project
 * configuration, reads all spec item ids on that connector's branch at endTimestamp, loads the
 * items in batches and hashes each one. Last, it reads the metric directory entry at the spec item
 * query root. The same known column list is passed down to every hash, so all items are hashed
 * over one column order.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class SpecItemComparisonContributor extends ProjectComparisonContributorBase {

	/**
	 * Number of ids per getIssues call; with 2500 ids on a connector, Lists.partition yields
	 * batches of 1000, 1000 and 500.
	 */
	private static final int SPEC_ITEM_BATCH_SIZE = 1000;

	public SpecItemComparisonContributor(IndexLayer indexLayer, InternalProjectId project, PublicProjectId publicProjectId,
			long timestamp, boolean detailed, @Nullable String branchName) {
		super(indexLayer, timestamp, detailed, project, publicProjectId, branchName);
	}

	@Override
	public SpecItemComparisonContribution createComparisonInput() throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		PairList<String, EKeyedObjectType> knownColumns = getKnownColumns(projectStorageSystem);
		List<HashEntry> specItemHash = computeSpecItemHash(projectStorageSystem, knownColumns);
		Map<String, Object> specItemMetrics = getSpecItemMetrics(projectStorageSystem);

		// The known columns travel as their string form next to the hashes, so the column set and
		// order used for hashing is part of the contribution.
		return new SpecItemComparisonContribution("Spec Items", publicProjectId.toString(), knownColumns.toString(),
				specItemHash, specItemMetrics);
	}

	private PairList<String, EKeyedObjectType> getKnownColumns(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		SpecItemHistoryIndexAggregation specItemHistoryIndexAggregation =
				SpecItemHistoryIndexAggregation.of(projectStorageSystem, getHistoryAccessOption());
		return specItemHistoryIndexAggregation.getKnownColumns();
	}

	private List<HashEntry> computeSpecItemHash(ProjectStorageSystem projectStorageSystem,
			PairList<String, EKeyedObjectType> knownColumns) throws StorageException {
		List<HashEntry> hashEntries = new ArrayList<>();

		// The configuration is read from the meta index with no history option. Only connectors it
		// reports as requirement connectors are hashed, and with none the hash list is empty.
		ProjectConfiguration projectConfiguration =
				ProjectUtils.retrieveProjectConfig(projectStorageSystem.openProjectIndex(MetaIndex.class, null));
		List<ConnectorConfiguration> requirementConnectors =
				ProjectConfigurationUtils.getRequirementConnectors(projectConfiguration);
		for (ConnectorConfiguration connector : requirementConnectors) {
			List<MelnevoIssueId> allSpecItemsIdsForConnector =
					getAllSpecItemIdsForConnector(projectStorageSystem, connector);
			hashEntries.addAll(
					computeHashForConnector(projectStorageSystem, connector, allSpecItemsIdsForConnector, knownColumns));
		}
		return hashEntries;
	}

	private List<MelnevoIssueId> getAllSpecItemIdsForConnector(ProjectStorageSystem projectStorageSystem,
			ConnectorConfiguration connector) throws StorageException {
		// Each connector keeps its spec items on its own branch, named from the connector
		// identifier; reading at endTimestamp pins the key list to the comparison time.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connector.getIdentifier()),
						endTimestamp);

		SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, historyAccessOption);
		return specItemIndex.getAllKeys();
	}

	private List<HashEntry> computeHashForConnector(ProjectStorageSystem projectStorageSystem,
			ConnectorConfiguration connector, List<MelnevoIssueId> allSpecItemsIdsForConnector,
			PairList<String, EKeyedObjectType> knownColumns) throws StorageException {
		List<HashEntry> hashEntries = new ArrayList<>();
		// An empty id list gives no batches and so no entries; each batch opens the index again
		// through getSpecItemsFromIds, with the same branch and timestamp as the key lookup.
		for (List<MelnevoIssueId> batch : Lists.partition(allSpecItemsIdsForConnector, SPEC_ITEM_BATCH_SIZE)) {
			hashEntries.addAll(computeHashForSublist(projectStorageSystem, connector, batch, knownColumns));
		}
		return hashEntries;
	}

	private List<HashEntry> computeHashForSublist(ProjectStorageSystem projectStorageSystem,
			ConnectorConfiguration connector, List<MelnevoIssueId> specItemIds,
			PairList<String, EKeyedObjectType> knownColumns) throws StorageException {
		List<SpecItem> specItems = getSpecItemsFromIds(projectStorageSystem, connector, specItemIds);
		if (specItems.isEmpty()) {
			return new ArrayList<>();
		}

		return specItems.stream()
				.map(item -> calculateHashEntry(item, knownColumns))
				.toList();
	}

	/**
	 * Hashes two things separately: the known column values, taken in known-column order and
	 * joined with ",", and the additional field values, joined with ", ". Columns the item has no
	 * value for are dropped rather than left blank. So with columns [title, status], an item with
	 * only title "A" hashes the text "A", the same as an item with no title and status "A".
	 */
	private HashEntry calculateHashEntry(SpecItem item, PairList<String, EKeyedObjectType> knownColumns) {
		String firstClassValues = knownColumns.getFirstList().stream()
				.map(item::getStringValueByPropertyName)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.joining(","));

		return new HashEntry(item.getId(), hashContent(firstClassValues),
				hashContent(String.join(", ", item.getAdditionalFieldValues())));
	}

	private List<SpecItem> getSpecItemsFromIds(ProjectStorageSystem projectStorageSystem,
			ConnectorConfiguration connector, List<MelnevoIssueId> specItemIds) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connector.getIdentifier()),
						endTimestamp);
		SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, historyAccessOption);
		return specItemIndex.getIssues(specItemIds);
	}

	/**
	 * Murmur3 128-bit hash of the UTF-8 bytes, which Guava renders as a 32-character lowercase hex
	 * string.
	 */
	private static String hashContent(String content) {
		return Hashing.murmur3_128().newHasher().putString(content, Charsets.UTF_8).hash().toString();
	}

	/**
	 * Returns an empty map when the metric directory has no entry at the spec item query root for
	 * this history option.
	 */
	private Map<String, Object> getSpecItemMetrics(ProjectStorageSystem projectStorageSystem) throws StorageException {
		IMetricRetrievalStrategy strategy = getMetricRetrievalStrategy(projectStorageSystem);
		MetricDirectoryEntry metricDirectoryEntry =
				strategy.getMetricDirectoryEntry(UniformPath.specItemQueryRoot(), getHistoryAccessOption());
		if (metricDirectoryEntry == null) {
			return new HashMap<>();
		}
		List<MetricDirectorySchemaEntry> metricDirectorySchemaEntries =
				strategy.getMetricDirectorySchema().getAllEntries();
		Map<String, Object> specItemMetrics = new HashMap<>();
		// Schema entries and the directory entry's values are paired by position, so value i
		// belongs to schema entry i; each key gets the prefix "All items: ".
		for (int i = 0; i < metricDirectorySchemaEntries.size(); i++) {
			MetricDirectorySchemaEntry entry = metricDirectorySchemaEntries.get(i);
			specItemMetrics.put("All items: " + entry.getName(), metricDirectoryEntry.getValue(i));
		}
		return specItemMetrics;
	}

	private IMetricRetrievalStrategy getMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		User user = new User("", "", "", "", "");

		// The strategy is picked for the spec item query path type and is given both the project
		// and the global storage system.
		return MetricRetrievalStrategyFactory.getStrategy(UniformPath.EType.SPEC_ITEM_QUERY, projectStorageSystem,
				getGlobalStorageSystem(), user);
	}

	/**
	 * One comparison row: the spec item id, the hash of its known column values and the hash of
	 * its additional field values. It is Serializable and marked as an index value class.
	 */
	@IndexValueClass
	public record HashEntry(MelnevoIssueId specItemId, String firstClassFieldHash, String additionalFieldsHash) implements Serializable {
	}
}
