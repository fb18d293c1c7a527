/*
 * Collects imported test executions during extraction, keyed by partition and uniform-path string,
 * and merges repeated reports of one test into one execution. On persist it writes them to the
 * test execution index, carrying the commit of the test's previous execution, and records which
 * spec items each test references by resolving reported IDs against the connectors' ID patterns.
 * The two collections are filled by extract, read by persist and cleared by reset, so the expected
 * order is extract calls, then persist, then reset. processDeleted removes entries from both
 * indexes directly without touching the collected state.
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
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Processes and stores test execution results of external analyses that are imported into Melnevo.
 * <p>
 * Multiple test executions for the same test and partition within one commit are merged into the best result.
 * Because associated spec items can hold any string, we check against the connector-specific regex in the configuration.
 */
public class ExternalAnalysisResultTestExecutionProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultTestExecution> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read only, for the previous revision; used to find each updated test's prior execution and
	 * take its commit.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestExecutionIndex previousTestExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemTestReferenceIndex specItemTestReferenceIndex;

	/**
	 * Read only to load the project configuration and its connectors.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/**
	 * Contains the test executions extracted for a commit, by partition and uniform path.
	 */
	private final Map<String, Map<String, TestExecution>> newTestExecutions = new HashMap<>();

	/**
	 * Contains the paths for test executions where multiple were provided for the same commit.
	 * They are merged into a single test execution, which is then persisted.
	 */
	private final Set<UniformPath> mergedTestExecutionPaths = new HashSet<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestExecutionPath();
	}

	@Override
	public Class<ExternalAnalysisResultTestExecution> getResultClass() {
		return ExternalAnalysisResultTestExecution.class;
	}

	/**
	 * The partition is ignored; the result's own flag decides.
	 */
	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultTestExecution result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultTestExecution analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// Creates the inner map the first time a partition is seen.
		Map<String, TestExecution> partitionsExecutions = newTestExecutions.computeIfAbsent(partition,
				key -> new HashMap<>());
		// The copy carries the path this result was reported under rather than any path stored in
		// the result.
		TestExecution testExecution = analysisResult.getData()
				.copyWithUniformPath(uniformPath);
		String uniformPathString = uniformPath.toString();
		// This check must come before merge, because after merge the key is always present and a
		// repeat could no longer be told apart.
		if (partitionsExecutions.containsKey(uniformPathString)) {
			// store here for later logs if it occurred more than once.
			mergedTestExecutionPaths.add(uniformPath);
		}
		// If the map did not contain the test execution, it is added.
		// Otherwise, the two are merged into the best result.
		partitionsExecutions.merge(uniformPathString, testExecution,
				TestExecution::mergeWithBestResult);
		// Every relevant result is accepted.
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// The message is built through a supplier, so the sorted list is only joined when debug
		// logging is enabled; paths b and a become "- a\n- b".
		if (!mergedTestExecutionPaths.isEmpty()) {
			LOGGER.debug(
					"Got test executions from more than one report for the following tests. As only one test execution can be stored per test and commit (see TS-30425), they were merged into the best result with the longest duration: {}",
					() -> mergedTestExecutionPaths.stream()
							.sorted()
							.map(UniformPath::toString)
							.collect(Collectors.joining("\n- ", "- ", "")
							)
			);
		}

		// With nothing extracted, neither index is touched and no purge runs.
		if (newTestExecutions.isEmpty()) {
			return;
		}
		// The list order fixes index i: the loop reads previousTestExecutions.get(i) for
		// updatedPartitionAndPaths.get(i) and checks it for null, so the lookup must return one
		// entry per requested pair in the same order, null where none exists.
		List<PartitionAndPath> updatedPartitionAndPaths = getUpdatedPartitionAndPaths();

		List<TestExecutionWithPartition> previousTestExecutions = previousTestExecutionIndex
				.getTestExecutionsForPartitionAndPaths(updatedPartitionAndPaths);

		// Passes the set of partitions that received executions in this commit.
		deleteDataInPartitionsWithoutPreviousReports();

		// The configuration may be null. The pattern map then stays empty, but resolving any
		// reported spec item throws IllegalStateException.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectMetaIndex);
		Map<String, Pattern> connectorSpecItemIdPatterns = getConnectorSpecItemIdPatterns(projectConfiguration);

		PairList<PartitionAndPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();
		Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem = new HashMap<>();
		for (int i = 0; i < updatedPartitionAndPaths.size(); i++) {
			// A test seen for the first time gets no previous commits; otherwise exactly one, the
			// commit of its previous execution.
			List<CommitDescriptor> previousReportCommits = Collections.emptyList();
			if (previousTestExecutions.get(i) != null) {
				previousReportCommits = Collections.singletonList(previousTestExecutions
						.get(i)
						.getCommit());
			}

			PartitionAndPath partitionAndPath = updatedPartitionAndPaths.get(i);
			// Looks up by partition, then by the path string, the same keys extract used.
			TestExecution testExecution = newTestExecutions.get(partitionAndPath.getPartition())
					.get(partitionAndPath.getUniformPath());
			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(
					testExecution, partitionAndPath.getPartition(), commit, previousReportCommits);
			testExecutionsWithPartition.add(partitionAndPath, executionWithPartition);

			addAssociatedSpecItems(partitionAndPath, executionWithPartition, verifiedTestsBySpecItem,
					connectorSpecItemIdPatterns, projectConfiguration);
		}
		// Written in one call after the loop, so a failure inside the loop leaves both indexes
		// unwritten.
		testExecutionIndex.setTestExecutions(testExecutionsWithPartition);
		specItemTestReferenceIndex.setTestReferences(verifiedTestsBySpecItem);
	}

	/**
	 * @return the partition and path of each test execution extracted for the current commit
	 */
	private List<PartitionAndPath> getUpdatedPartitionAndPaths() {
		// A partition p1 with paths a and b plus p2 with path a yields three pairs, (p1,a), (p1,b)
		// and (p2,a), in HashMap order; toList returns an unmodifiable list.
		return newTestExecutions
				.entrySet()
				.stream()
				.flatMap(partitionAndExecutions -> partitionAndExecutions
						.getValue()
						.keySet()
						.stream()
						.map(uniformPath -> new PartitionAndPath(partitionAndExecutions.getKey(), uniformPath)))
				.toList();
	}

	private void deleteDataInPartitionsWithoutPreviousReports() throws StorageException {
		testExecutionIndex
				.purgeFromOtherBranches(newTestExecutions.keySet());
	}

	/**
	 * Connectors without the "Specification item ID pattern" option are skipped. A pattern that is
	 * not valid regex makes Pattern.compile throw and aborts the persist, and a repeated connector
	 * identifier keeps the later pattern.
	 */
	private static @NonNull Map<String, Pattern> getConnectorSpecItemIdPatterns(
			ProjectConfiguration projectConfiguration) {
		Map<String, Pattern> connectorToSpecItemIdPattern = new HashMap<>();
		if (projectConfiguration == null) {
			return connectorToSpecItemIdPattern;
		}
		List<ConnectorConfiguration> connectorConfigurations = projectConfiguration
				.getConnectors();
		for (ConnectorConfiguration connector : connectorConfigurations) {
			String pattern = connector
					.getOptionValue(
							"Specification item ID pattern");
			if (pattern == null) {
				continue;
			}
			connectorToSpecItemIdPattern.put(connector
					.getIdentifier(), Pattern
					.compile(pattern));
		}
		return connectorToSpecItemIdPattern;
	}

	private static void addAssociatedSpecItems(PartitionAndPath partitionAndPath,
											   TestExecutionWithPartition executionWithPartition,
											   Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem,
											   Map<String, Pattern> connectorToSpecItemIdPattern,
											   ProjectConfiguration projectConfiguration) {
		// Tests without a spec item list add no references.
		List<String> associatedSpecItems = executionWithPartition.getTestExecution().getAssociatedSpecItems();
		if (associatedSpecItems == null) {
			return;
		}
		// Register references between test and requirements
		for (String specItem : associatedSpecItems) {
			// One reported string can resolve to several IDs, one per matching connector, and each
			// gets this test's pair; the sets drop repeats.
			for (MelnevoIssueId specItemId : retrieveInternalSpecItemIds(specItem, connectorToSpecItemIdPattern,
					projectConfiguration
			)) {
				verifiedTestsBySpecItem.computeIfAbsent(specItemId, ignored -> new HashSet<>())
						.add(partitionAndPath);
			}
		}
	}

	@VisibleForTesting
	public static @NonNull Set<MelnevoIssueId> retrieveInternalSpecItemIds(String externalId,
																			 Map<String, Pattern> connectorToSpecItemIdPattern,
																			 ProjectConfiguration projectConfiguration) {
		// Thrown even for strings already in internal form, since connector checks need the
		// configuration.
		if (projectConfiguration == null) {
			throw new IllegalStateException(
					"Test Execution report upload: No project configuration found when trying to retrieve the requirements connector(s)");
		}
		// The spec item may already be reported with its internal ID
		if (isValidInternalId(externalId)) {
			// A string already in internal form is accepted only if its connector is configured;
			// the patterns are not tried for it.
			if (connectorExists(externalId, projectConfiguration)) {
				return Set.of(MelnevoIssueId.fromInternalId(externalId));
			}
			return Set.of();
		}

		Set<MelnevoIssueId> specItemIds = new HashSet<>();
		// Every connector's pattern is tried, so a string can match for several connectors.
		for (Map.Entry<String, Pattern> entry : connectorToSpecItemIdPattern
				.entrySet()) {
			String connectorId = entry.getKey();
			Pattern specItemPattern = entry.getValue();

			Matcher specItemMatcher = specItemPattern
					.matcher(externalId);
			// group(1) is read below, so each pattern needs at least one capturing group.
			CCSMAssert.isTrue(specItemMatcher
							.groupCount() > 0,
					() -> String.format(
							"Expected regular expression \"%s\" to contain at least one capturing group",
							specItemPattern.pattern())
			);

			// find searches anywhere in the string and only the first match counts: pattern
			// REQ-(\d+) on connector reqs with "covers REQ-42" gives group(1) = "42" and the ID
			// (reqs, 42).
			if (specItemMatcher.find()) {
				MelnevoIssueId internalId = new MelnevoIssueId(connectorId, specItemMatcher.group(1));
				// The built ID is kept only if its internal form is valid and its connector is
				// present in the configuration.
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
		// The connector is derived from the internal ID and compared with each configured
		// connector identifier by exact equality.
		String connectorId = MelnevoIssueId.fromInternalId(internalId)
				.getConnectorId();
		return projectConfiguration.getConnectors().stream().anyMatch(
				connector -> connector.getIdentifier().equals(connectorId));
	}

	/**
	 * @param partition The partition the test executions are associated with.
	 * @return All test executions we extracted for this partition.
	 */
	@TestOnly
	/*package*/ Map<String, TestExecution> getExtractedTestExecutions(String partition) {
		// An unknown partition gives an empty immutable map; a known one returns the live inner
		// map.
		return newTestExecutions.getOrDefault(partition, Map.of());
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit) throws StorageException {
		// Deletions go straight to both indexes for the given pairs, independent of what extract
		// collected.
		testExecutionIndex.removeTestExecutions(deletedPartitionAndPaths);
		specItemTestReferenceIndex.removeTestReferences(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// Called by the manager after every persistAll, even a failed one, so collected executions
		// and merged paths do not carry over to the next commit.
		newTestExecutions.clear();
		mergedTestExecutionPaths.clear();
	}
}
