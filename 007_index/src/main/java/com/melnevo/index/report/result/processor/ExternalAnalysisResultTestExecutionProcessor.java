/*
 * Collects uploaded test executions per partition and uniform path during extract, then on persist
 * stores them in the test execution index together with each one's previous report commit, and
 * records which spec items each execution verifies. A path seen more than once in one batch is
 * merged with TestExecution::mergeWithBestResult and logged at debug level. Spec item references
 * are resolved from the execution's associated spec item strings, either directly as internal IDs
 * or through each connector's "Specification item ID pattern" regex from the project
 * configuration. setProjectMetaIndex must be called before a persist that has data, and reset
 * clears the batch state between batches.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * {@link IExternalAnalysisResultProcessor} for {@link TestExecution}s.
 */
public class ExternalAnalysisResultTestExecutionProcessor extends
        ExternalAnalysisResultProcessorBase<TestExecution, ExternalAnalysisResultTestExecution> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index of previously parsed {@link TestExecution}s. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestExecutionIndex previousTestExecutionIndex;

	/** The index which is used to store the raw {@link TestExecution}s. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/** The index which links specification items with the corresponding test executions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemTestReferenceIndex specItemTestReferenceIndex;

	/**
	 * Not injected through IndexAccess; it is set only via setProjectMetaIndex, and persist throws
	 * IllegalStateException while it is still null and there is data to write.
	 */
	private MetaIndex projectMetaIndex;

	/** The collected {@link TestExecution}s. */
	private final Map<String, Map<String, TestExecution>> newTestExecutions = new HashMap<>();

	/** The collected {@link PartitionAndPath}s of {@link TestExecution}s. */
	private final List<PartitionAndPath> updatedPartitionAndPaths = new ArrayList<>();

	/** The keys of Test Executions that occurred multiple times. */
	private final Set<UniformPath> duplicateTestExecutionPaths = new HashSet<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestExecutionPath();
	}

	@Override
	public Class<ExternalAnalysisResultTestExecution> getResultClass() {
		return ExternalAnalysisResultTestExecution.class;
	}

	/**
	 * The partial-report flag is read from the uploaded result alone; the partition argument is
	 * not consulted.
	 */
	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultTestExecution result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultTestExecution analysisResult, CommitDescriptor resultsCommit,
			CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// Each call adds one entry to updatedPartitionAndPaths, so a duplicated path appears twice
		// there; in persist both entries resolve to the same merged execution in the inner map.
		Map<String, TestExecution> executionsByPath = getStringTestExecutionMap(partition);
		TestExecution testExecution = analysisResult.getData().copyWithUniformPath(uniformPath);
		String uniformPathString = uniformPath.toString();
		// The duplicate check must run before the merge, because after the merge the key is always
		// present.
		if (executionsByPath.containsKey(uniformPathString)) {
			duplicateTestExecutionPaths.add(uniformPath);
		}

		// A path seen twice in one batch is merged keeping the better result, so the last upload
		// does not automatically win.
		executionsByPath.merge(uniformPathString, testExecution, TestExecution::mergeWithBestResult);
		updatedPartitionAndPaths.add(new PartitionAndPath(partition, uniformPathString));
		return true;
	}

	/**
	 * Creates the per-partition map on first use; outer key is the partition, inner key the
	 * uniform path string.
	 */
	private @NonNull Map<String, TestExecution> getStringTestExecutionMap(String partition) {
		return newTestExecutions
				.computeIfAbsent(partition, p -> new HashMap<>());
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// The Supplier builds the message only when debug logging is enabled; duplicates a and b
		// are logged sorted as "- a" and "- b" on separate lines.
		if (!duplicateTestExecutionPaths.isEmpty()) {
			LOGGER.debug("Encountered test executions with duplicate uniform paths, " +
					"we assume that those are flickers and hence we picked the executions with the better result: {}",
					() -> duplicateTestExecutionPaths.stream()
							.sorted()
							.map(UniformPath::toString)
							.collect(Collectors.joining("\n- ", "- ", ""))
			);
		}

		// True when no extract happened since the last reset.
		if (newTestExecutions.isEmpty()) {
			// nothing to do
			return;
		}

		// The loop below reads this result by position i, so it has to be aligned with
		// updatedPartitionAndPaths, holding null where a path had no previous execution.
		List<TestExecutionWithPartition> previousTestExecutions = previousTestExecutionIndex
				.getTestExecutionsForPartitionAndPaths(updatedPartitionAndPaths);

		deleteDataInPartitionsWithoutPreviousReports();

		// The configuration and connector patterns are fetched once per persist rather than once
		// per execution.
		ProjectConfiguration projectConfiguration = getProjectConfiguration();
		Map<String, Pattern> connectorSpecItemIdPatterns = getConnectorSpecItemIdPatterns(projectConfiguration);

		PairList<PartitionAndPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();
		Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem = new HashMap<>();

		for (int i = 0; i < updatedPartitionAndPaths.size(); ++i) {
			List<CommitDescriptor> previousReportCommits = Collections.emptyList();
			// A previous execution contributes its commit as the single previous report commit;
			// otherwise the list stays empty.
			if (previousTestExecutions.get(i) != null) {
				previousReportCommits = Collections.singletonList(previousTestExecutions.get(i).getCommit());
			}
			PartitionAndPath partitionAndPath = updatedPartitionAndPaths.get(i);
			TestExecution testExecution = newTestExecutions.get(partitionAndPath.getPartition())
					.get(partitionAndPath.getUniformPath());
			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(
					testExecution,
					partitionAndPath.getPartition(),
					commit,
					previousReportCommits
			);
			testExecutionsWithPartition.add(partitionAndPath, executionWithPartition);

			// References accumulate across all executions in one map, so a spec item cited by two
			// tests maps to both of their partition and path keys.
			addAssociatedSpecItems(partitionAndPath, executionWithPartition, verifiedTestsBySpecItem,
					connectorSpecItemIdPatterns, projectConfiguration);

		}
		// Both indexes are written only after every key has been processed.
		testExecutionIndex.setTestExecutions(testExecutionsWithPartition);
		specItemTestReferenceIndex.setTestReferences(verifiedTestsBySpecItem);
	}

	private void deleteDataInPartitionsWithoutPreviousReports() throws StorageException {
		// Passes the distinct set of partitions touched in this batch, with duplicates collapsed
		// by toSet.
		testExecutionIndex.purgeFromOtherBranches(
				updatedPartitionAndPaths.stream()
						.map(PartitionAndPath::getPartition)
						.collect(Collectors.toSet())
		);
	}

	private ProjectConfiguration getProjectConfiguration() throws StorageException {
		if (projectMetaIndex == null) {
			throw new IllegalStateException("No project configuration could be retrieved. " +
					"Please check why the project meta index has not been set correctly.");
		}

		return ProjectConfigurationUtils.getProjectConfiguration(projectMetaIndex,
				false);
	}

	/**
	 * Maps connector identifier to compiled pattern; connectors without the option are skipped,
	 * and a null configuration yields an empty map. An invalid regex makes Pattern.compile throw
	 * PatternSyntaxException.
	 */
	private static @NonNull Map<String, Pattern> getConnectorSpecItemIdPatterns(
			ProjectConfiguration projectConfiguration) {
		Map<String, Pattern> connectorToSpecItemIdPattern = new HashMap<>();
		if (projectConfiguration == null) {
			return connectorToSpecItemIdPattern;
		}

		List<ConnectorConfiguration> connectorConfigurations =
				projectConfiguration.getConnectors();

		for (ConnectorConfiguration connector : connectorConfigurations) {
			String pattern = connector.getOptionValue("Specification item ID pattern");
			if (pattern == null) {
				continue;
			}

			connectorToSpecItemIdPattern.put(connector.getIdentifier(), Pattern.compile(pattern));
		}
		return connectorToSpecItemIdPattern;
	}

	private static void addAssociatedSpecItems(PartitionAndPath partitionAndPath,
			TestExecutionWithPartition executionWithPartition,
			Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem,
			Map<String, Pattern> connectorToSpecItemIdPattern, ProjectConfiguration projectConfiguration) {
		List<String> associatedSpecItems =
				executionWithPartition.getTestExecution().getAssociatedSpecItems();
		// An execution with no associated spec items adds no references.
		if (associatedSpecItems == null) {
			return;
		}

		for (String specItem : associatedSpecItems) {
			for (MelnevoIssueId specItemId : retrieveInternalSpecItemIds(specItem, connectorToSpecItemIdPattern,
					projectConfiguration)) {
				verifiedTestsBySpecItem
						.computeIfAbsent(specItemId,
								ignored -> new HashSet<>())
						.add(partitionAndPath);
			}
		}
	}

	/**
	 * @param externalId                The externally referenced name of a specification item
	 * @param connectorToSpecItemIdPattern A map from connector IDs to patterns for SpecItem IDs for this connector
	 * @return The internalId of the specification item that is associated with the externalId. If no by connector
	 * 	defined pattern matches the externalID and the externalID is not in a valid internal format, the returned Set
	 * 	is empty.
	 * @throws IllegalStateException When no project configuration is given.
	 */
	@VisibleForTesting
	public static @NonNull Set<MelnevoIssueId> retrieveInternalSpecItemIds(String externalId,
			Map<String, Pattern> connectorToSpecItemIdPattern, ProjectConfiguration projectConfiguration) {
		if (projectConfiguration == null) {
			throw new IllegalStateException("Test Execution report upload: No project configuration found when "
					+ "trying to retrieve the requirements connector(s)");
		}

		// IDs already in internal form bypass the patterns and yield at most one ID, kept only
		// when its connector is configured.
		if (isValidInternalId(externalId)) {
			// ExternalId is in internal format --> no need for a connector pattern
			if (connectorExists(externalId, projectConfiguration)) {
				return Set.of(MelnevoIssueId.fromInternalId(externalId));
			}
			return Set.of();
		}

		Set<MelnevoIssueId> specItemIds = new HashSet<>();

		// Otherwise every connector pattern is tried, so one external ID can yield IDs for several
		// connectors; find matches anywhere in the string, not only the whole string.
		for (Map.Entry<String, Pattern> entry : connectorToSpecItemIdPattern.entrySet()) {
			String connectorId = entry.getKey();
			Pattern specItemPattern = entry.getValue();
			Matcher specItemMatcher = specItemPattern.matcher(externalId);

			// The pattern needs at least one capturing group because group(1) supplies the local
			// ID below.
			CCSMAssert.isTrue(specItemMatcher.groupCount() > 0,
					() -> String.format("Expected regular expression \"%s\" to contain at least one capturing group",
							specItemPattern.pattern()));
			if (specItemMatcher.find()) {
				// The pattern of the connector can be used to extract the local id
				MelnevoIssueId internalId = new MelnevoIssueId(connectorId, specItemMatcher.group(1));

				// The ID built from connector and captured group is kept only if it forms a valid
				// internal ID whose connector is configured.
				if (isValidInternalId(internalId.getInternalId())
						&& connectorExists(internalId.getInternalId(), projectConfiguration)) {
					specItemIds.add(internalId);
				}
			}
		}

		return specItemIds;
	}

	private static boolean isValidInternalId(String internalId) {
		return MelnevoIssueId.isValidInternalId(internalId);
	}

	private static boolean connectorExists(String internalId, ProjectConfiguration projectConfiguration) {
		// Callers check isValidInternalId first, so parsing here is done only on well-formed IDs.
		String connectorId = MelnevoIssueId.fromInternalId(internalId).getConnectorId();

		return projectConfiguration.getConnectors().stream()
				.anyMatch(connector -> connector.getIdentifier().equals(connectorId));
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deletions go straight to both indexes and do not touch the collected batch state.
		testExecutionIndex.removeTestExecutions(deletedPartitionAndPaths);
		specItemTestReferenceIndex.removeTestReferences(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// persist does not clear these collections, so without reset a following persist would
		// write the earlier batch again.
		newTestExecutions.clear();
		updatedPartitionAndPaths.clear();
		duplicateTestExecutionPaths.clear();
	}

	public void setProjectMetaIndex(MetaIndex projectMetaIndex) {
		this.projectMetaIndex = projectMetaIndex;
	}
}
