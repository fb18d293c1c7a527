/*
 * Static helpers for merge request voting connectors. They compute the requirement spec items a
 * merge request affects, and they drop findings whose paths the given repository does not know,
 * using path views read at the source and start commits. They read connector options into
 * include/exclude pattern matchers, comment limits, badge position and badge configurations. They
 * turn requirement checks plus test gap or coverage deltas into voting info objects. They also
 * decide which connectors vote and which one belongs to a repository path. Each method is static
 * and works only on its arguments, so there is no shared state and no call order to keep.
 */
package com.melnevo.index.repository.git.common;

import com.google.common.primitives.Ints;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.comments.RepositoryPathMapper;
import com.melnevo.index.merge_request.testcoverage.LineCoverageChange;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorIndexes;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.wia.SpecItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility methods shared by voting connectors. */
public final class VotingConnectorUtils {

	/**
	 * Builds the calculator indexes once and passes the same instance to the calculator, so the
	 * spec item data is only loaded here. It returns an empty delta early when nothing can be
	 * impacted; otherwise it collects the changed paths of the merge request and lets the
	 * calculator compute the delta.
	 */
	public static ImpactedSpecItemsDelta determineImpactedSpecItemDelta(MergeBaseInfo mergeBaseInfo,
			CommitDescriptor sourceCommit, String repositoryIdentifier, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, IParallelTaskExecutor parallelTaskExecutor) throws StorageException {
		MergeRequestImpactedSpecItemsCalculatorIndexes mergeRequestImpactedSpecItemsCalculatorIndexes = new MergeRequestImpactedSpecItemsCalculatorIndexes(
				sourceCommit, mergeBaseInfo, projectStorageSystem, globalStorageSystem, parallelTaskExecutor);

		WorkItemHistoryIndexAggregation<SpecItem> specItemHistoryIndex = mergeRequestImpactedSpecItemsCalculatorIndexes
				.getSpecItemHistoryIndex();
		// The check runs before any repository log is read: if the code never references spec
		// items, or the spec item history has no ids, the path lookup and the calculation are both
		// skipped.
		if (!mergeRequestImpactedSpecItemsCalculatorIndexes.specItemReferencesPresentInCodeBase()
				|| specItemHistoryIndex.getAllIds().isEmpty()) {
			return new ImpactedSpecItemsDelta();
		}

		// Only paths known to the repository named by repositoryIdentifier are kept, so changes
		// from other repositories of the project cannot impact spec items here.
		List<String> affectedUniformPaths = getAffectedUniformPaths(sourceCommit, mergeBaseInfo, repositoryIdentifier,
				projectStorageSystem);

		MergeRequestImpactedSpecItemsCalculator mergeRequestImpactedSpecItemsCalculator = new MergeRequestImpactedSpecItemsCalculator(
				mergeRequestImpactedSpecItemsCalculatorIndexes, affectedUniformPaths);
		return mergeRequestImpactedSpecItemsCalculator.calculateDelta();
	}

	/** Gets the list of affected files (as uniform paths) in a merge request. */
	private static List<String> getAffectedUniformPaths(CommitDescriptor sourceCommit, MergeBaseInfo mergeBaseInfo,
			String repositoryIdentifier, ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Both log indexes are opened with a null history option, and the merge base info limits
		// the entries to those belonging to the merge request.
		List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils
				.determineRepositoryLogFileEntriesInMergeRequest(projectStorageSystem.openProjectIndex(
						RepositoryLogIndex.class, null), projectStorageSystem.openProjectIndex(
								RepositoryLogFileIndex.class, null), mergeBaseInfo);

		// A file touched by several commits yields several entries; distinct keeps one string per
		// path and keeps the order in which paths first appear.
		List<String> affectedUniformPaths = logFileEntries.stream().map(RepositoryLogFileEntry::getUniformPath)
				.map(UniformPath::toStringAsMigrationFrontier).distinct().collect(Collectors.toList());

		// Unlike the log indexes, the original path index is read at the source commit and
		// narrowed to one repository through its view.
		RepositoryOriginalPathIndex originalPathIndex = projectStorageSystem.openProjectIndex(
				RepositoryOriginalPathIndex.class, HistoryAccessOption.readCommit(sourceCommit));
		RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView = originalPathIndex
				.createView(repositoryIdentifier);
		// The mapper gets a set copy of the paths, so the lookups it needs stay bounded to the
		// affected files.
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(originalPathView,
				new HashSet<>(affectedUniformPaths));
		// Paths the mapper does not recognise are dropped in place; the rest keep their order, so
		// the result is a subset of the distinct log paths.
		affectedUniformPaths.removeIf(uniformPath -> !repositoryPathMapper.isKnownPath(uniformPath));
		return affectedUniformPaths;
	}

	/** @return Whether the project has a requirements management tool linked to it. */
	public static boolean projectHasRequirementsConnector(MetaIndex metaIndex, Logger logger) {
		// A storage failure is logged and turned into false, so callers carry on as if no
		// requirements connector exists instead of failing.
		try {
			ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
			// Returns true as soon as one connector has a requirements management tool type
			// present; an empty connector list yields false.
			return projectConfiguration.getConnectors().stream()
					.map(ConnectorConfiguration::getRequirementsManagementToolType).anyMatch(Optional::isPresent);
		} catch (StorageException exception) {
			logger.error("Error retrieving project configuration, assuming no requirements connector exists.",
					exception);
			return false;
		}
	}

	/** Removes from the findings all findings not originating from the given repository. */
	public static FindingDelta filterFindingsOfOtherRepositories(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBaseInfo, FindingDelta unfilteredFindingDelta,
			String repositoryId) throws StorageException {
		// The comparison starts at the branch point when one is known and falls back to the merge
		// base otherwise.
		CommitDescriptor startCommit = mergeBaseInfo.getBranchPoint().orElse(mergeBaseInfo.getMergeBase());
		RepositoryPathMapper repositoryPathMapper = createRepositoryPathMapper(projectStorageSystem, sourceCommit,
				startCommit, unfilteredFindingDelta, repositoryId);

		// Each of the three finding lists is filtered on its own with the same mapper, so a
		// finding stays in the category it had, and only the findings with unknown paths
		// disappear.
		List<TrackedFinding> addedFindings = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getAddedFindings());
		List<TrackedFinding> findingsInChangedCode = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getFindingsInChangedCode());
		List<TrackedFinding> removedFindings = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getRemovedFindings());
		return FindingDelta.create(addedFindings, findingsInChangedCode, removedFindings);
	}

	/** Creates the repository path mapper for the paths of all findings in the given delta. */
	private static RepositoryPathMapper createRepositoryPathMapper(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, CommitDescriptor startCommit, FindingDelta unfilteredFindingDelta,
			String repositoryId) throws StorageException {
		// The source view is read at the source commit's branch and timestamp, and the start view
		// at the start commit's, so the mapper can resolve paths as they exist at either end of
		// the merge request.
		RepositoryOriginalPathIndex sourceOriginalPathIndex = projectStorageSystem.openProjectIndex(
				RepositoryOriginalPathIndex.class, HistoryAccessOption.readTimestamp(sourceCommit.getBranchName(),
						sourceCommit.getTimestamp()));
		RepositoryOriginalPathIndex.RepositoryOriginalPathView sourceOriginalPathView = sourceOriginalPathIndex
				.createView(repositoryId);

		RepositoryOriginalPathIndex startOriginalPathIndex = projectStorageSystem.openProjectIndex(
				RepositoryOriginalPathIndex.class, HistoryAccessOption.readTimestamp(startCommit.getBranchName(),
						startCommit.getTimestamp()));
		RepositoryOriginalPathIndex.RepositoryOriginalPathView startOriginalPathView = startOriginalPathIndex
				.createView(repositoryId);

		// A set merges the paths of all three categories, so a file carrying added, changed and
		// removed findings is passed to the mapper once.
		Set<String> allUniformPaths = new HashSet<>();
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getAddedFindings(),
				finding -> finding.getLocation().getUniformPath()));
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getFindingsInChangedCode(),
				finding -> finding.getLocation().getUniformPath()));
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getRemovedFindings(),
				finding -> finding.getLocation().getUniformPath()));

		return new RepositoryPathMapper(sourceOriginalPathView, startOriginalPathView, allUniformPaths);
	}

	/**
	 * Returns {@code true} if at least one connector has merge request integration enabled
	 */
	public static boolean hasMergeRequestIntegrationEnabled(ProjectConfiguration projectConfiguration) {
		// Stops at the first connector with merge request integration enabled; with no connectors
		// the result is false.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			if (VoteSupportingGitRepositoryConnectorDescriptorBase.hasMergeRequestIntegrationEnabled(connector)) {
				return true;
			}
		}

		return false;
	}

	/** Returns an {@link IncludeExcludeAntPatternSupport} for the on file vote include exclude patterns. */
	public static IncludeExcludeAntPatternSupport getOnFileVoteIncludeExcludePatterns(
			ConnectorConfiguration connector) {
		// File votes use Ant-style path patterns, while the branch and build options below use
		// regular expressions.
		String includeListString = connector.getOptionValue("Vote Include Patterns");
		String excludeListString = connector.getOptionValue("Vote Exclude Patterns");
		return getIncludeExcludePatternSupport(includeListString, excludeListString,
				new IncludeExcludeAntPatternSupport());
	}

	/** Returns an {@link IncludeExcludeRegexSupport} for the on branch vote include exclude patterns. */
	public static IncludeExcludeRegexSupport getOnBranchVoteIncludeExcludePatterns(ConnectorConfiguration connector) {
		// Through the shared helper, an empty include option matches every branch, so only the
		// excluded branches are left out.
		String includeListString = connector.getOptionValue("Included branches");
		String excludeListString = connector.getOptionValue("Excluded branches");
		return getIncludeExcludePatternSupport(includeListString, excludeListString,
				new IncludeExcludeRegexSupport());
	}

	/** Returns an {@link IncludeExcludeRegexSupport} for the build include exclude patterns. */
	public static IncludeExcludeRegexSupport getBuildIncludeExcludePatterns(ConnectorConfiguration connector) {
		// This method calls addIncludeExcludePattern directly, so no match-all include is added:
		// with no included build jobs configured, the include list stays empty, unlike the file
		// and branch patterns.
		IncludeExcludeRegexSupport includeExcludePatternSupport = new IncludeExcludeRegexSupport();

		String includeListString = connector.getOptionValue("Included build jobs");
		String excludeListString = connector.getOptionValue("Excluded build jobs");

		addIncludeExcludePattern(includeListString, excludeListString, includeExcludePatternSupport);
		return includeExcludePatternSupport;
	}

	private static <T extends IncludeExcludePatternSupportBase> T getIncludeExcludePatternSupport(
			String includeListString, String excludeListString, T includeExcludePatterns) {
		addIncludeExcludePattern(includeListString, excludeListString, includeExcludePatterns);
		if (includeExcludePatterns.getIncludePatterns().isEmpty()) {
			includeExcludePatterns.addMatchAllIncludePattern();
		}
		return includeExcludePatterns;
	}

	private static <T extends IncludeExcludePatternSupportBase> void addIncludeExcludePattern(String includeListString,
			String excludeListString, T includeExcludePatternSupport) {
		// A null or empty option is skipped. Otherwise the string is split by the same list parser
		// the option descriptors use, and each entry is added in order.
		if (!StringUtils.isEmpty(includeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString)
					.forEach(includeExcludePatternSupport::addIncludePattern);
		}
		if (!StringUtils.isEmpty(excludeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeListString)
					.forEach(includeExcludePatternSupport::addExcludePattern);
		}
	}

	/** @return The finding badge position or the default one if none has been set. */
	public static CommitVotingTriggerBase.EFindingsBadgePosition getFindingsBadgePosition(
			ConnectorConfiguration connector) {
		// When the option is unset, the default position from CommitVotingTriggerBase is used.
		String optionValue = connector.getOptionValue("Findings badge position");
		if (optionValue == null) {
			return CommitVotingTriggerBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		// The stored value must exactly match an enum constant name; Enum.valueOf throws
		// IllegalArgumentException for any other string.
		return Enum.valueOf(CommitVotingTriggerBase.EFindingsBadgePosition.class, optionValue);
	}

	/** Gets the optionally configured limit of detailed line comments for findings. */
	public static int getDetailedLineCommentsLimitForFindings(ConnectorConfiguration connector) {
		return getDetailedLineCommentsLimit(connector, "Detailed Line Comments Limit for Findings");
	}

	/** Gets the optionally configured limit of detailed line comments for test gaps. */
	public static int getDetailedLineCommentsLimitForTestGaps(ConnectorConfiguration connector) {
		return getDetailedLineCommentsLimit(connector, "Limit for Test Gap Comments");
	}

	private static int getDetailedLineCommentsLimit(ConnectorConfiguration connector, String optionName) {
		String commentLimit = connector.getOptionValue(optionName);
		// Ints.tryParse yields null for text that is not an integer, so Optional.map turns it into
		// empty. For example "20" gives 20, while "abc" or an unset option gives
		// Integer.MAX_VALUE, which means no limit.
		Optional<Integer> limit = Optional.ofNullable(commentLimit).map(Ints::tryParse);
		return limit.orElse(Integer.MAX_VALUE);
	}

	/** Computes all the necessary information for test gap voting. */
	public static TestGapVotingInfo computeTestGapVotingInfo(ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException {
		// Runs the test gap requirement check against storage first, then delegates to the
		// overload that needs no storage access.
		TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = checkTestGapVotingRequirements(
				projectStorageSystem, externalUploadsVotingCondition, schedulingParameters, input);
		return computeTestGapVotingInfo(votingRequirementsCheckerResult, schedulingParameters, input);
	}

	/** Computes all the necessary information for test gap voting. */
	public static TestGapVotingInfo computeTestGapVotingInfo(
			TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) {
		// Read before the null check because both result paths pass this flag on.
		var ignoreYellowTestGaps = CcpIntegrationFeatureEnablements
				.isIgnoreYellowTestGapsForVotingEnabled(schedulingParameters.connector());
		// Without test gap info, the result reports changed methods as present, with empty
		// untested addition and change lists.
		if (input.testGapInfo == null) {
			return new TestGapVotingInfo(votingRequirementsCheckerResult, true, CollectionUtils.emptyList(),
					CollectionUtils.emptyList(), ignoreYellowTestGaps, input.mergeRequest.identifier);
		}

		// Groups the untested methods by state. Only UNTESTED_ADDITION and UNTESTED_CHANGE reach
		// the result, methods in any other state are left out, and a state with no methods becomes
		// an empty list.
		Map<ETestGapState, List<AssessedTgaData.AssessedMethodData>> untestedMethodsByState = input.testGapInfo
				.untestedMethods().stream().collect(Collectors.groupingBy(AssessedTgaData.AssessedMethodData::getTestGapState));
		boolean hasChangedMethods = !input.testGapInfo.allChangedMethods().isEmpty();
		return new TestGapVotingInfo(votingRequirementsCheckerResult, hasChangedMethods,
				untestedMethodsByState.getOrDefault(ETestGapState.UNTESTED_ADDITION, CollectionUtils.emptyList()),
				untestedMethodsByState.getOrDefault(ETestGapState.UNTESTED_CHANGE, CollectionUtils.emptyList()),
				ignoreYellowTestGaps, input.mergeRequest.identifier);
	}

	/** Computes all the necessary information for line coverage voting. */
	public static LineCoverageVotingInfo computeLineCoverageVotingInfo(ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException {
		// Voting and badge requirements are checked separately, each through a new checker,
		// because a merge request may qualify for one but not the other.
		TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = checkTestCoverageVotingRequirements(
				projectStorageSystem, externalUploadsVotingCondition, schedulingParameters, input);
		TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult coverageBadgeRequirementsCheckerResult = checkTestCoverageBadgeRequirements(
				projectStorageSystem, externalUploadsVotingCondition, schedulingParameters, input);

		// Without coverage delta info, the result has the coverable flag set, 0 as coverage, 100
		// as threshold and no line changes.
		if (input.testCoverageDeltaInfo == null) {
			return new LineCoverageVotingInfo(votingRequirementsCheckerResult, coverageBadgeRequirementsCheckerResult,
					true, 0, 100, Collections.emptyList(), input.mergeRequest.identifier);
		}

		return computeLineCoverageVotingInfo(input.testCoverageDeltaInfo, votingRequirementsCheckerResult,
				coverageBadgeRequirementsCheckerResult, input.mergeRequest.identifier);
	}

	/**
	 * Skips storage and requirement checks by passing SUCCESS for both results. The delta info
	 * must not be null, since the private overload reads it at once.
	 */
	public static LineCoverageVotingInfo computeLineCoverageVotingInfoWithoutRequirementsCheck(
			@NonNull TestCoverageDeltaInfo coverageDeltaInfo, MergeRequestIdentifier mergeRequestIdentifier) {
		return computeLineCoverageVotingInfo(coverageDeltaInfo,
				TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.SUCCESS,
				TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.SUCCESS,
				mergeRequestIdentifier);
	}

	private static LineCoverageVotingInfo computeLineCoverageVotingInfo(TestCoverageDeltaInfo coverageDeltaInfo,
			TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
			TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult coverageBadgeRequirementsCheckerResult,
			MergeRequestIdentifier mergeRequestIdentifier) {
		// Sums the added or changed lines over all file changes. For example, changes with 10
		// coverable and 7 covered lines and 5 coverable and 3 covered lines give 15 and 10.
		int coverableLines = 0;
		int coveredLines = 0;
		for (LineCoverageChange lineCoverageChange : coverageDeltaInfo.lineCoverageChanges()) {
			coverableLines += lineCoverageChange.numberOfAddedOrChangedCoverableLines();
			coveredLines += lineCoverageChange.numberOfAddedOrChangedCoveredLines();
		}
		// The threshold is stored as a fraction, so 0.8 becomes 80.0 to match the percentage scale
		// of the coverage value.
		double thresholdPercent = coverageDeltaInfo.lineCoverageThreshold() * 100;
		double coveragePercent = 100 * LineCoverageInfo.calculateCoverageRatio(coveredLines, coverableLines);
		// The third argument is false only when the changes contain no coverable lines, which lets
		// the voting info tell "nothing to cover" apart from low coverage.
		return new LineCoverageVotingInfo(votingRequirementsCheckerResult, coverageBadgeRequirementsCheckerResult,
				coverableLines != 0, coveragePercent, thresholdPercent, coverageDeltaInfo.lineCoverageChanges(),
				mergeRequestIdentifier);
	}

	/** Checks all the testing integration voting requirements of Test Gap Analysis. */
	public static TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult checkTestGapVotingRequirements(
			ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// Each check builds its own checker at the scheduling commit, so no checker state is
		// carried between the test gap, badge and coverage checks.
		return new TestingIntegrationRequirementsChecker(projectStorageSystem, schedulingParameters.schedulingCommit(),
				externalUploadsVotingCondition).checkTestGapVotingRequirements(schedulingParameters, input);
	}

	/** Returns result of checking the test coverage requirements to create coverage badges. */
	private static TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult checkTestCoverageBadgeRequirements(
			ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// Private, because only computeLineCoverageVotingInfo needs the badge result; it differs
		// from the voting check only in the checker method it calls.
		return new TestingIntegrationRequirementsChecker(projectStorageSystem, schedulingParameters.schedulingCommit(),
				externalUploadsVotingCondition).checkTestCoverageBadgeRequirements(schedulingParameters, input);
	}

	/** Checks all the testing integration voting requirements of test coverage. */
	public static TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult checkTestCoverageVotingRequirements(
			ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return new TestingIntegrationRequirementsChecker(projectStorageSystem, schedulingParameters.schedulingCommit(),
				externalUploadsVotingCondition).checkTestCoverageVotingRequirements(schedulingParameters, input);
	}

	/**
	 * Returns metric badges configuration from the given connector, may be empty if none configured.
	 *
	 * @param connector The connector from which the configuration will be parsed
	 * @throws ProjectConfigurationException if the configuration could not be parsed
	 */
	public static MetricBadgesConfiguration getMetricBadgesConfiguration(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		// Parsing and its errors are left to MetricBadgesConnectorModule; this method only
		// forwards the connector.
		return MetricBadgesConnectorModule.getMetricBadgesConfiguration(connector);
	}

	/**
	 * Returns metric group badges configuration from the given connector, may be empty if none configured.
	 *
	 * @param connector The connector from which the configuration will be parsed
	 * @throws ProjectConfigurationException if the configuration could not be parsed
	 */
	public static MetricBadgesConfiguration getMetricGroupBadgesConfiguration(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		// Uses the same module as the metric badges but reads the metric group configuration.
		return MetricBadgesConnectorModule.getMetricGroupBadgesConfiguration(connector);
	}

	/**
	 * Returns the critical change badge configuration from the given connector, may be empty if none configured
	 *
	 * @param connector The connector from which the configuration will be parsed
	 * @throws ProjectConfigurationException if the configuration could not be parsed
	 */
	public static CriticalChangeBadgesConfiguration getCriticalChangeBadgesConfiguration(
			ConnectorConfiguration connector) throws ProjectConfigurationException {
		// An unset option yields a default-constructed configuration instead of null, so callers
		// need no null check.
		String optionValue = connector.getOptionValue("Badges for Critical Changes");
		if (optionValue == null) {
			return new CriticalChangeBadgesConfiguration();
		}
		try {
			// A JSON parse failure is wrapped in a ProjectConfigurationException that names the
			// option and the connector identifier.
			return JsonUtils.deserializeFromJson(optionValue, CriticalChangeBadgesConfiguration.class);
		} catch (JsonSerializationException e) {
			throw new ProjectConfigurationException("Failed to parse critical change badges configuration of option '%s' in connector '%s'."
					.formatted("Badges for Critical Changes", connector.getIdentifier()), e);
		}
	}

	/** Checks if connector is a voting connector. */
	public static boolean isVotingConnector(ConnectorConfiguration connectorConfiguration) {
		// A connector without a repository type is not a voting connector. Because the switch
		// expression over the enum has no default, adding a new repository type is a compile error
		// until it is listed on one side.
		return connectorConfiguration.getRepositoryType().map(type -> {
			return switch (type) {
			// @formatter:off
			case ABAP_GIT, ARTIFACTORY, FILE_SYSTEM, GIT, MULTI_VERSION_FILE_SYSTEM, SVN,S3, TFS -> false;
			// @formatter:on
				case ARTIFICIAL_MERGE_REQUEST, AZURE_DEVOPS_GIT, BITBUCKET, BITBUCKET_SERVER, GERRIT, GITLAB, GITHUB, GITEA, SCM_MANAGER -> true;
			};
		}).orElse(false);
	}

	/** Searches for a connector matching the specified repository path. */
	public static Optional<ConnectorConfiguration> findVotingConnectorForRepository(
			List<ConnectorConfiguration> connectors, String repositoryPath) {
		// Keeps connectors that vote, have at least one integration enabled and match the path,
		// and returns the first in list order, so the list order decides when several connectors
		// match.
		return connectors.stream().filter(VotingConnectorUtils::isVotingConnector)
				.filter(CcpIntegrationFeatureEnablements::isAnyIntegrationEnabled)
				.filter(connector -> connectorMatchesRepositoryPath(connector, repositoryPath)).findFirst();
	}

	/**
	 * Returns whether the given connector refers to the given repository path, either via its configured repository
	 * path or, if none is configured, via its connector identifier (compared case-insensitively).
	 */
	public static boolean connectorMatchesRepositoryPath(ConnectorConfiguration connector, String repositoryPath) {
		// When a repository path is configured, only that value is compared, and the connector
		// identifier is ignored even if it would match.
		String connectorRepositoryPath = connector.getOptionValue("Repository Path");
		// the connector might not use a repository path
		if (connectorRepositoryPath != null) {
			// Both comparisons ignore case, so "Team/App" matches "team/app".
			return repositoryPath.equalsIgnoreCase(connectorRepositoryPath);
		}

		String connectorIdentifier = connector
				.getOptionValue("Connector Identifier");
		// equalsIgnoreCase returns false for a null argument, so a connector with neither option
		// set never matches.
		return repositoryPath.equalsIgnoreCase(connectorIdentifier);
	}

	/**
	 * The private constructor throws, so the class cannot be instantiated even through reflection.
	 */
	private VotingConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
