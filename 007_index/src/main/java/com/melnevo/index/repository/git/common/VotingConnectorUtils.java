/*
 * Helpers for connectors that vote on merge requests. They narrow finding deltas and changed paths
 * to files the repository's path index can map, compute the impacted spec item delta, and build
 * test gap and line coverage vote data. They also read voting options from a connector
 * configuration, pick a connector for a repository path, and format vote summary texts. Every
 * method is static and keeps no state; storage-backed methods open the indexes they need from the
 * passed storage system on each call. For test gaps and coverage, the requirement check runs
 * first, and the input's test data is read only when that check passes.
 */
package com.melnevo.index.repository.git.common;

import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isIgnoreYellowTestGapsForVotingEnabled;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isTestingIntegrationEnabled;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isVotingForTestGapsEnabled;
import static org.solmerio.engine.sourcecode.coverage.LineCoverageInfo.calculateCoverageRatio;
import static org.solmerio.lib.commons.string.StringUtils.pluralize;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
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
import com.melnevo.index.repository.RepositoryOriginalPathIndex.RepositoryOriginalPathView;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorIndexes;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Common utilities for voting connectors that provide merge request/pull request functionality
 */
public class VotingConnectorUtils {

	/**
	 * Builds the index bundle for the source commit and merge base first. If it reports no spec
	 * item references, or the history index has no ids, an empty delta is returned before the log
	 * walk in getAffectedUniformPaths runs. Any StorageException from opening indexes propagates
	 * to the caller.
	 */
	public static ImpactedSpecItemsDelta determineImpactedSpecItemDelta(MergeBaseInfo mergeBaseInfo,
			CommitDescriptor sourceCommit, String repositoryIdentifier, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException {
		MergeRequestImpactedSpecItemsCalculatorIndexes mergeRequestImpactedSpecItemsCalculatorIndexes = new MergeRequestImpactedSpecItemsCalculatorIndexes(
				sourceCommit, mergeBaseInfo, projectStorageSystem, globalStorageSystem, parallelTaskExecutor);
		SpecItemHistoryIndexAggregation specItemHistoryIndex = mergeRequestImpactedSpecItemsCalculatorIndexes
				.getSpecItemHistoryIndex();
		// An impacted spec item delta can only be calculated if spec item references are present in the code base and
		// the spec item history index is not empty. Otherwise an empty delta is returned.
		MergeRequestImpactedSpecItemsCalculator mergeRequestImpactedSpecItemsCalculator;
		if (!mergeRequestImpactedSpecItemsCalculatorIndexes.specItemReferencesPresentInCodeBase()
				|| specItemHistoryIndex.getAllIds().isEmpty()) {
			return new ImpactedSpecItemsDelta();
		}
		// Paths are gathered only after the early exit above, so projects without spec item
		// references never read the repository logs.
		List<String> affectedUniformPaths = getAffectedUniformPaths(sourceCommit, mergeBaseInfo, repositoryIdentifier,
				projectStorageSystem);
		mergeRequestImpactedSpecItemsCalculator = new MergeRequestImpactedSpecItemsCalculator(
				mergeRequestImpactedSpecItemsCalculatorIndexes, affectedUniformPaths);
		return mergeRequestImpactedSpecItemsCalculator.calculateDelta();
	}

	/**
	 * Takes the log file entries of the merge request from the repository log indexes, which are
	 * opened with a null access option, and turns each entry into its uniform path string. It then
	 * keeps only paths that the original path view of this repository, read at the source commit,
	 * reports as known. The order of first appearance is kept.
	 */
	private static List<String> getAffectedUniformPaths(CommitDescriptor sourceCommit, MergeBaseInfo mergeBaseInfo,
			String repositoryIdentifier, ProjectStorageSystem projectStorageSystem) throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils.determineRepositoryLogFileEntriesInMergeRequest(
				(RepositoryLogIndex) projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null),
				(RepositoryLogFileIndex) projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null),
				mergeBaseInfo);

		// distinct keeps the first occurrence, so a file touched by several commits of the merge
		// request yields a single path, e.g. entries for a, b, a give [a, b].
		List<String> affectedUniformPaths = logFileEntries.stream().map(RepositoryLogFileEntry::getUniformPath)
				.map(UniformPath::toStringAsMigrationFrontier).distinct().collect(Collectors.toList());

		RepositoryOriginalPathIndex originalPathIndex = (RepositoryOriginalPathIndex) projectStorageSystem
				.openProjectIndex(RepositoryOriginalPathIndex.class, HistoryAccessOption.readCommit(sourceCommit));
		RepositoryOriginalPathView originalPathView = originalPathIndex.createView(repositoryIdentifier);
		// The mapper gets the candidate paths as a set up front, and the next line asks it about
		// each list element.
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(originalPathView,
				new HashSet<>(affectedUniformPaths));
		affectedUniformPaths.removeIf(uniformPath -> !repositoryPathMapper.isKnownPath(uniformPath));
		return affectedUniformPaths;
	}

	/**
	 * The result is true when any configured connector's type string equals one of the readable
	 * names of the requirements management tools. If the project configuration cannot be read, the
	 * error is logged and false is returned, so callers never see the StorageException.
	 */
	public static boolean projectHasRequirementsConnector(MetaIndex metaIndex, Logger logger) {
		Set<String> requirementsConnectorNames = ERequirementsManagementTool.getReadableNames();
		try {
			return metaIndex.getValue(ProjectConfiguration.class).getConnectors().stream()
					.anyMatch(connector -> requirementsConnectorNames.contains(connector.getType()));
		} catch (StorageException e) {
			logger.error("Error retrieving project configuration, assuming no requirements connector exists.", e);
			return false;
		}
	}

	/**
	 * This filters out all findings, which's uniform path can not be mapped to a physical path in the underlying VCS,
	 * for all finding types.
	 */
	public static FindingDelta filterFindingsOfOtherRepositories(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBaseInfo, FindingDelta unfilteredFindingDelta,
			String repositoryId) throws StorageException {
		// The branch point is preferred as the start of the comparison; the merge base is used
		// only when no branch point is present.
		CommitDescriptor startCommit = mergeBaseInfo.getBranchPoint().orElse(mergeBaseInfo.getMergeBase());

		// One mapper filters all three finding lists, so added, changed-code and removed findings
		// are judged against the same path views. The delta is then rebuilt from the filtered
		// lists.
		RepositoryPathMapper repositoryPathMapper = createRepositoryPathMapper(projectStorageSystem, sourceCommit,
				startCommit, unfilteredFindingDelta, repositoryId);

		List<TrackedFinding> addedFindings = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getAddedFindings());
		List<TrackedFinding> findingsInChangedCode = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getFindingsInChangedCode());
		List<TrackedFinding> removedFindings = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getRemovedFindings());
		return FindingDelta.create(addedFindings, findingsInChangedCode, removedFindings);
	}

	/**
	 * Opens the original path index twice, each time by the branch name and timestamp of its
	 * commit. One view is for the source commit and one for the start commit, both limited to the
	 * given repository. The mapper is built over both views and over every uniform path that
	 * occurs in the unfiltered delta.
	 */
	private static RepositoryPathMapper createRepositoryPathMapper(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, CommitDescriptor startCommit, FindingDelta unfilteredFindingDelta,
			String repositoryId) throws StorageException {
		RepositoryOriginalPathIndex sourceOriginalPathIndex = (RepositoryOriginalPathIndex) projectStorageSystem
				.openProjectIndex(RepositoryOriginalPathIndex.class, HistoryAccessOption
						.readTimestamp(sourceCommit.getBranchName(), sourceCommit.getTimestamp()));
		RepositoryOriginalPathView sourceOriginalPathView = sourceOriginalPathIndex.createView(repositoryId);

		RepositoryOriginalPathIndex startOriginalPathIndex = (RepositoryOriginalPathIndex) projectStorageSystem
				.openProjectIndex(RepositoryOriginalPathIndex.class,
						HistoryAccessOption.readTimestamp(startCommit.getBranchName(), startCommit.getTimestamp()));
		RepositoryOriginalPathView startOriginalPathView = startOriginalPathIndex.createView(repositoryId);

		// A set is used because the same file often carries findings in more than one list; each
		// path is handed to the mapper once.
		Set<String> allUniformPaths = new HashSet<>();
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getAddedFindings(),
				finding -> finding.getLocation().getUniformPath()));
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getFindingsInChangedCode(),
				finding -> finding.getLocation().getUniformPath()));
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getRemovedFindings(),
				finding -> finding.getLocation().getUniformPath()));

		return new RepositoryPathMapper(sourceOriginalPathView, startOriginalPathView, allUniformPaths);
	}

	/** Checks whether any connector of the project has merge request integration enabled. */
	public static boolean hasMergeRequestIntegrationEnabled(ProjectConfiguration projectConfiguration) {
		// Returns at the first connector that qualifies; a project with no connectors yields
		// false.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			if (VoteSupportingGitRepositoryConnectorDescriptorBase.hasMergeRequestIntegrationEnabled(connector)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parse vote include/exclude patterns, for whether the connector also supports excluding paths in the merge request
	 * diff from being evaluated when voting on any specific thing.
	 */
	public static IncludeExcludeAntPatternSupport getOnFileVoteIncludeExcludePatterns(ConnectorConfiguration connector) {
		// Options are looked up by their readable option names. The values are parsed as Ant-style
		// path patterns. When no include pattern results, the shared helper adds a match-all
		// include, so only the exclusions narrow the evaluated files.
		String includeListString = connector.getOptionValue("Vote Include Patterns");
		String excludeListString = connector.getOptionValue("Vote Exclude Patterns");
		return getIncludeExcludePatternSupport(includeListString, excludeListString,
				new IncludeExcludeAntPatternSupport());
	}

	/**
	 * Parse include exclude patterns for branches, whether the CCP connector also support branch filtering, i.e.
	 * specifying whether a pull request to a certain target branch should trigger voting to the merge request
	 */
	public static IncludeExcludeRegexSupport getOnBranchVoteIncludeExcludePatterns(ConnectorConfiguration connector) {
		// Same scheme as the file patterns, but as regular expressions over branch names. An empty
		// include option therefore lets every branch through unless an exclusion matches it.
		String includeListString = connector.getOptionValue("Included branches");
		String excludeListString = connector.getOptionValue("Excluded branches");
		return getIncludeExcludePatternSupport(includeListString, excludeListString, new IncludeExcludeRegexSupport());
	}

	/**
	 * Parses the configured include/exclude patterns for build jobs. Unlike the other patterns, no match-all include
	 * pattern is added if no include patterns are configured.
	 */
	public static IncludeExcludeRegexSupport getBuildIncludeExcludePatterns(ConnectorConfiguration connector) {
		IncludeExcludeRegexSupport includeExcludePatternSupport = new IncludeExcludeRegexSupport();
		String includeListString = connector.getOptionValue("Included build jobs");
		String excludeListString = connector.getOptionValue("Excluded build jobs");
		// Without the match-all step, an unset include option leaves only the exclusions, if any,
		// in the returned object.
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

	/**
	 * Each option string is split by the collection option parser, and every element is added in
	 * list order. A string for which StringUtils.isEmpty holds adds nothing.
	 */
	private static <T extends IncludeExcludePatternSupportBase> void addIncludeExcludePattern(String includeListString,
			String excludeListString, T includeExcludePatternSupport) {
		if (!StringUtils.isEmpty(includeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString)
					.forEach(includeExcludePatternSupport::addIncludePattern);
		}
		if (!StringUtils.isEmpty(excludeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeListString)
					.forEach(includeExcludePatternSupport::addExcludePattern);
		}
	}

	/** Checks whether testing integration is enabled and the merge request build is incomplete. */
	public static boolean isMergeRequestBuildIncomplete(ConnectorConfiguration connector,
			MergeRequestAnnotationInput input) {
		// The build-incomplete flag of the input is consulted only when testing integration is
		// enabled; otherwise the answer is false.
		return isTestingIntegrationEnabled(connector) && input.isBuildIncomplete();
	}

	/** Checks whether any of the options for voting on test gaps or line coverage are enabled. */
	public static boolean isTestRelatedVotingEnabled(ConnectorConfiguration connector) {
		return isVotingForTestGapsEnabled(connector) || isVotingForTestCoverageEnabled(connector);
	}

	/** @return where to put the findings badge. */
	public static CommitVotingTriggerBase.EFindingsBadgePosition getFindingsBadgePosition(
			ConnectorConfiguration connector) {
		// A missing option falls back to the connector descriptor default. Any other value must
		// equal an enum constant name exactly, or Enum.valueOf throws IllegalArgumentException.
		String optionValue = connector.getOptionValue("Findings badge position");
		if (optionValue == null) {
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		return Enum.valueOf(CommitVotingTriggerBase.EFindingsBadgePosition.class, optionValue);
	}

	/**
	 * @return the limit of detailed line comments to be written when voting on findings. If no limit is configured,
	 *         return {@code Integer.MAX_VALUE}.
	 */
	public static int getDetailedLineCommentsLimitForFindings(ConnectorConfiguration connector) {
		return getDetailedLineCommentsLimit(connector, "Detailed Line Comments Limit for Findings");
	}

	/**
	 * @return the limit of detailed line comments to be written when voting on test gaps. If no limit is configured,
	 *         return {@code Integer.MAX_VALUE}.
	 */
	public static int getDetailedLineCommentsLimitForTestGaps(ConnectorConfiguration connector) {
		return getDetailedLineCommentsLimit(connector, "Limit for Test Gap Comments");
	}

	/**
	 * Ints.tryParse yields null for text that is not a plain integer, which map turns into an
	 * empty Optional. So an unset and an unparseable option both give Integer.MAX_VALUE. Example:
	 * "25" gives 25, "many" gives MAX_VALUE, and "-3" parses to -3.
	 */
	private static int getDetailedLineCommentsLimit(ConnectorConfiguration connector, String optionName) {
		String commentLimit = connector.getOptionValue(optionName);
		Optional<Integer> limit = Optional.ofNullable(commentLimit).map(Ints::tryParse);
		return limit.orElse(Integer.MAX_VALUE);
	}

	/** Computes the test gap voting information. */
	public static TestGapVotingInfo computeTestGapVotingInfo(ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// Changed-code gaps count unless the option to ignore yellow test gaps is on.
		boolean includeTestGapsInChangedCode = !isIgnoreYellowTestGapsForVotingEnabled(schedulingParameters.connector());
		// The requirement check runs before testGapInfo is touched, because the input's test gap
		// data is only asserted to exist once the check succeeds.
		ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = checkTestGapVotingRequirements(
				projectStorageSystem, externalUploadsVotingCondition, schedulingParameters, input);
		if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			// A failed check still yields an info object; it carries the check result with a zero
			// gap count and an empty method list.
			return new TestGapVotingInfo(votingRequirementsCheckerResult, 0, Collections.emptyList(),
					includeTestGapsInChangedCode);
		}

		// A successful check is expected to imply that the input carries test gap data; the
		// assertion fails otherwise.
		CCSMAssert.isNotNull(input.testGapInfo,
				"testGapInfo should not be null when voting requirements check succeeded");
		CounterSet<ETestGapState> testGapStates = input.testGapInfo.testGapStates();

		// Untested additions always count, untested changes only if test gaps in changed code are included
		int testGaps = testGapStates.getValue(ETestGapState.UNTESTED_ADDITION);
		// Example: 3 untested additions and 2 untested changes give 5 gaps when changed code is
		// included, and 3 when it is not.
		if (includeTestGapsInChangedCode) {
			testGaps += testGapStates.getValue(ETestGapState.UNTESTED_CHANGE);
		}

		List<AssessedMethodData> untestedMethods = input.testGapInfo.untestedMethods();
		// The method list follows the same rule as the count, dropping methods whose state is an
		// untested change when changed code is excluded.
		if (!includeTestGapsInChangedCode) {
			untestedMethods = untestedMethods.stream()
					.filter(method -> method.getTestGapState() != ETestGapState.UNTESTED_CHANGE).toList();
		}

		return new TestGapVotingInfo(votingRequirementsCheckerResult, testGaps, untestedMethods,
				includeTestGapsInChangedCode);
	}

	/** Computes the line coverage voting info. */
	public static LineCoverageVotingInfo computeLineCoverageVotingInfo(ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// As with test gaps, the requirement check gates any access to the coverage delta in the
		// input.
		ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = checkTestCoverageVotingRequirements(
				projectStorageSystem, externalUploadsVotingCondition, schedulingParameters, input);

		if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			// The values here are placeholders: zero coverage, threshold not met, zero threshold
			// and no line changes, alongside the failed check result.
			return new LineCoverageVotingInfo(votingRequirementsCheckerResult, true, 0d, false, 0d,
					Collections.emptyList());
		}

		TestCoverageDeltaInfo testCoverageDeltaInfo = input.testCoverageDeltaInfo;
		// Guava's checkArgument throws IllegalArgumentException with the formatted message if the
		// delta is missing despite a passed check.
		Preconditions.checkArgument(testCoverageDeltaInfo != null,
				"%s should not be null".formatted("coverageDeltaInfo"));

		return computeLineCoverageVotingInfo(testCoverageDeltaInfo, votingRequirementsCheckerResult);
	}

	/**
	 * Computes the line coverage voting info without checking the voting requirements.
	 */
	public static LineCoverageVotingInfo computeLineCoverageVotingInfoWithoutRequirementsCheck(
			@NonNull TestCoverageDeltaInfo coverageDeltaInfo) {
		// SUCCESS is passed as the check result, so the returned info reads like that of a
		// fulfilled check. The caller must supply a non-null delta.
		return computeLineCoverageVotingInfo(coverageDeltaInfo, ETestingIntegrationRequirementsCheckerResult.SUCCESS);
	}

	/**
	 * Sums coverable and covered lines over all changed files before dividing, so each file weighs
	 * by its line count. Example: file A has 10 coverable and 8 covered lines, and file B has
	 * none; that gives 8/10, or 80%. With a threshold of 0.75, which is 75%, the threshold is met.
	 * The second record argument is false only when no coverable line changed.
	 */
	private static LineCoverageVotingInfo computeLineCoverageVotingInfo(TestCoverageDeltaInfo coverageDeltaInfo,
			ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult) {
		// Computing total line coverage ratios
		int coverableLines = 0;
		int coveredLines = 0;
		for (LineCoverageChange lineCoverageChange : coverageDeltaInfo.lineCoverageChanges()) {
			coverableLines += lineCoverageChange.numberOfAddedOrChangedCoverableLines();
			coveredLines += lineCoverageChange.numberOfAddedOrChangedCoveredLines();
		}

		// The threshold is held as a fraction and scaled to percent so it can be compared with
		// coveragePercent on the same scale.
		double thresholdPercent = coverageDeltaInfo.lineCoverageThreshold() * 100d;
		double coveragePercent = 100d * calculateCoverageRatio(coveredLines, coverableLines);

		return new LineCoverageVotingInfo(votingRequirementsCheckerResult, coverableLines != 0, coveragePercent,
				coveragePercent >= thresholdPercent, thresholdPercent, coverageDeltaInfo.lineCoverageChanges());
	}

	/** Formats the summary message for a vote on findings. */
	public static String createVoteOutputSummaryForFindings(int addedFindingsCountForVoting) {
		// Zero gets its own sentence; otherwise the count is printed and pluralize picks the noun
		// form for it.
		if (addedFindingsCountForVoting == 0) {
			return "No new findings introduced by this pull request.";
		}
		return "This pull request would introduce " + addedFindingsCountForVoting + " new "
				+ pluralize("finding", addedFindingsCountForVoting) + ".";
	}

	/** Formats the summary message for a vote on test gaps. */
	public static String createVoteOutputSummaryForTestGaps(int untestedMethodsCount) {
		// Same pattern as the findings summary, counting untested methods.
		if (untestedMethodsCount == 0) {
			return "No test gaps were introduced in this pull request.";
		}
		return "This pull request has " + untestedMethodsCount + " untested "
				+ pluralize("method", untestedMethodsCount) + ".";
	}

	/**
	 * Validate whether requirements to trigger review comments for test gaps are met.
	 */
	public static ETestingIntegrationRequirementsCheckerResult checkTestGapVotingRequirements(
			ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// A new checker is built for each call, tied to the scheduling commit and the optional
		// external uploads condition; nothing is cached between the test gap and coverage checks.
		return new TestingIntegrationRequirementsChecker(projectStorageSystem, schedulingParameters.schedulingCommit(),
				externalUploadsVotingCondition).checkTestGapVotingRequirements(schedulingParameters, input);
	}

	/**
	 * Validate whether requirements to trigger review comments for coverage violations in untested code are met.
	 */
	public static ETestingIntegrationRequirementsCheckerResult checkTestCoverageVotingRequirements(
			ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return new TestingIntegrationRequirementsChecker(projectStorageSystem, schedulingParameters.schedulingCommit(),
				externalUploadsVotingCondition).checkTestCoverageVotingRequirements(schedulingParameters, input);
	}

	/** Returns whether the given connector configuration is a voting connector. */
	public static boolean isVotingConnector(ConnectorConfiguration connectorConfiguration) {
		// A type string that matches no known repository connector gives null here and is treated
		// as non-voting.
		ERepositoryConnector repositoryConnector = ERepositoryConnector
				.findByReadableName(connectorConfiguration.getType());
		if (repositoryConnector == null) {
			return false;
		}
		// The switch expression names every constant and has no default, so an enum constant added
		// later fails compilation here until it is classed as voting or not.
		return switch (repositoryConnector) {
		case GITHUB, BITBUCKET, BITBUCKET_SERVER, GITLAB, AZURE_DEVOPS_GIT, SCM_MANAGER, GITEA,
				ARTIFICIAL_MERGE_REQUEST -> true;
		case TFS, FILE_SYSTEM, GIT, SVN, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, S3, S3_EXTERNAL_STORAGE_BACKEND,
				ABAP_GIT, GERRIT -> false;
		};
	}

	/** Searches for a connector matching the specified repository path. */
	public static Optional<ConnectorConfiguration> findVotingConnectorForRepository(
			List<ConnectorConfiguration> connectors, String repositoryPath) {
		// Returns the first connector, in list order, that is a voting connector, has some
		// integration enabled and matches the path; otherwise it returns an empty Optional.
		return connectors.stream().filter(VotingConnectorUtils::isVotingConnector)
				.filter(CcpIntegrationFeatureEnablements::isAnyIntegrationEnabled)
				.filter(connector -> connectorMatchesRepositoryPath(connector, repositoryPath)).findFirst();
	}

	/**
	 * Returns whether the given connector refers to the given repository path, either via its configured repository
	 * path or, if none is configured, via its connector identifier (compared case-insensitively).
	 */
	public static boolean connectorMatchesRepositoryPath(ConnectorConfiguration connector, String repositoryPath) {
		// A configured repository path decides alone; the connector identifier is consulted only
		// when that option is absent. Example: "Team/App" matches a request for "team/app". If the
		// identifier is also absent, equalsIgnoreCase(null) returns false.
		String connectorRepositoryPath = connector.getOptionValue("Repository Path");
		// the connector might not use a repository path
		if (connectorRepositoryPath != null) {
			return repositoryPath.equalsIgnoreCase(connectorRepositoryPath);
		}

		String connectorIdentifier = connector
				.getOptionValue("Connector Identifier");
		return repositoryPath.equalsIgnoreCase(connectorIdentifier);
	}
}
