package com.melnevo.index.merge_request.testcoverage;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.utils.LocaleIndependentDoubleParser;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.equals.IEquator;
import org.sonar.api.utils.Preconditions;

/**
 * Calculates the information about test coverage on a merge request.
 */
public class MergeRequestLineCoverageCalculator {


	private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Threshold for calculating the line-diff between two token lists. This also influences the time
     * to create a diff.
     */
	private static final int MAX_DIFF_SIZE = 10_000;

    /**
     * Lines compare equal only by their token texts, so a line that merely moved to another line
     * number does not count as changed.
     */
    private static final IEquator<LineOfTokens> TOKEN_TEXT_EQUATOR = (line1, line2) -> Objects
            .equals(line1.tokenTexts(), line2.tokenTexts());

    private final ProjectStorageSystem projectStorageSystem;
    private final MergeBaseInfo mergeBaseInfo;
    private final TokenElementIndex baselineElementIndex;
    private final TokenElementIndex headElementIndex;
    private final TokenElementLineInfoIndex tokenElementLineInfoIndex;
    private final LineCoverageIndex lineCoverageIndex;
    private final ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

    private final double threshold;
    private Map<String, TokenElementInfo> headTokenElements;
    private Map<String, TokenElementInfo> baselineTokenElementsByUniformPath;
    private Map<String, TokenElementLineInfo> elementLineInfosByPath;
    private Map<String, LineCoverageInfo> mergedCoverage;

	private MergeRequestLineCoverageCalculator(ProjectStorageSystem projectStorageSystem, CommitDescriptor source,
			MergeBaseInfo mergeBaseInfo, MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		this(projectStorageSystem, source, mergeBaseInfo,
				getCoverageThreshold(projectStorageSystem, mergeRequestIdentifier));
	}

    private MergeRequestLineCoverageCalculator(ProjectStorageSystem projectStorageSystem, CommitDescriptor source,
                                               MergeBaseInfo mergeBaseInfo, double threshold) throws StorageException {
        this.projectStorageSystem = projectStorageSystem;
        this.mergeBaseInfo = mergeBaseInfo;
        this.threshold = threshold;

        CommitDescriptor startCommit = mergeBaseInfo.getMergeBase();
        HistoryAccessOption baselineAccessOption = HistoryAccessOption.readCommit(startCommit);
        HistoryAccessOption sourceAccessOption = HistoryAccessOption.readCommit(source);

        baselineElementIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
                baselineAccessOption);
        headElementIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
                sourceAccessOption);
        tokenElementLineInfoIndex = projectStorageSystem.openProjectIndex(TokenElementLineInfoIndex.class, sourceAccessOption);
        lineCoverageIndex = projectStorageSystem.openProjectIndex(LineCoverageIndex.class, sourceAccessOption);
        externalResultsPartitionLastUpdateIndex = projectStorageSystem.openProjectIndex(
                ExternalResultsPartitionLastUpdateIndex.class, sourceAccessOption);
    }

    /**
     * Returns the coverage threshold for the given merge request. First it collects all corresponding connector
     * identifiers from
     * {@link MergeRequestUtils#getMatchingConnectorIdentifiersFromProject(ProjectStorageSystem, MergeRequestIdentifier)}.
     * Then it looks for the coverage threshold configured for each of them and returns the minimum. If no threshold is
     * configured, an exception is thrown.
     */
    private static double getCoverageThreshold(ProjectStorageSystem projectStorageSystem, MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
        MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
        // Double.MAX_VALUE marks "nothing configured yet". It can only stay above 100 if no
        // connector has a threshold value, which the check after the loop relies on.
        double result = Double.MAX_VALUE;
        for (String repositoryIdentifier : MergeRequestUtils.getMatchingConnectorIdentifiersFromProject(projectStorageSystem, mergeRequestIdentifier)) {
            Optional<String> optionValue = metaIndex.getStringValue(VoteSupportingGitRepositoryConnectorDescriptorBase.getLineCoverageThresholdKey(repositoryIdentifier));
            if (optionValue.isEmpty()) {
                continue;
            }
            double threshold = LocaleIndependentDoubleParser.parseDouble(optionValue.get());
            // Only the upper bound is checked here, so a negative configured value is passed
            // through and becomes the minimum.
            if (threshold > 100) {
                throw new StorageException("Invalid configured threshold '%s'. Must be between 0 and 100.".formatted(threshold));
            }
            // With several matching connectors the strictest rule is the lowest value, for example
            // min(80, 60) gives 60.
            result = Math.min(threshold, result);
        }

        if (result > 100) {
            throw new StorageException(String.format("No line coverage threshold configured for `%s`.", mergeRequestIdentifier.repositoryName));
        }

        // Percent is converted to a ratio so it can be compared directly with the coverage ratio,
        // for example 60 becomes 0.6.
        return result / 100;
    }

	/**
	 * Calculates the coverage info about the changed code in the given project at the given commit.
	 * 
	 */
	public static TestCoverageDeltaInfo getLineCoverageDelta(ProjectStorageSystem projectStorageSystem, CommitDescriptor source,
                                                            MergeBaseInfo mergeBaseInfo, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		return new MergeRequestLineCoverageCalculator(projectStorageSystem, source, mergeBaseInfo, mergeRequestIdentifier).calculate();
	}

	/**
	 * Calculates the coverage info about the changed code in the given project at the given commit.
     *
     * @param threshold threshold in percent. Must be between 0 and 100.
	 */
    public static TestCoverageDeltaInfo getLineCoverageDelta(ProjectStorageSystem projectStorageSystem,
                                                             CommitDescriptor source,
                                                             MergeBaseInfo mergeBaseInfo, int threshold)
            throws StorageException {
        // The bound check comes before the division, because after dividing by 100.0 the allowed
        // range would be 0 to 1.
        Preconditions.checkArgument(threshold <= 100 && threshold >= 0, "Threshold must be between 0 and 100.");
        return new MergeRequestLineCoverageCalculator(projectStorageSystem, source, mergeBaseInfo, threshold / 100.0).calculate();
    }

	private TestCoverageDeltaInfo calculate() throws StorageException {
        RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		List<CommitDescriptor> commits = MergeRequestUtils.determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBaseInfo);

        // Deleted files have no head version to cover, and external analysis uploads do not change
        // code, so both are dropped before coverage is looked up.
        List<TokenElementChurnWithOriginInfo> changedFiles = AffectedFilesUtils
                .getAffectedFiles(projectStorageSystem, commits, null)
                .stream()
                .filter(info -> info.getChangeType() != EElementHistoryChangeType.DELETE &&
                        info.getChangeType() != EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD)
                .toList();

        List<String> allTestCoveragePartitions = lineCoverageIndex.getPartitions();
        List<String> updatedPartitions = getUpdatedTestCoveragePartitions(commits, allTestCoveragePartitions);
        // Whether updatedPartitions or allTestCoveragePartitions is used depends only on a feature
        // toggle. The result still reports updatedPartitions either way.
        List<String> relevantCoverage = getRelevantCoveragePartitions(updatedPartitions, allTestCoveragePartitions);

		return new TestCoverageDeltaInfo(
                getLineCoverage(changedFiles, relevantCoverage),
				mergeBaseInfo.getMergeBase(),
                !allTestCoveragePartitions.isEmpty(),
                updatedPartitions,
                threshold);
	}

	/**
	 * When the toggle is on, only coverage uploaded at or after the last merge request commit is
	 * used, so stale reports do not count toward the changed lines.
	 */
	private static List<String> getRelevantCoveragePartitions(List<String> updatedPartitions, List<String> allTestCoveragePartitions) {
		List<String> relevantCoverage;
		if (EFeatureToggle.USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS.isEnabled()) {
			relevantCoverage = updatedPartitions;
		} else {
			relevantCoverage = allTestCoveragePartitions;
		}
		return relevantCoverage;
	}

	private List<String> getUpdatedTestCoveragePartitions(List<CommitDescriptor> commits, List<String> allTestCoveragePartitions) throws StorageException {
		Map<String, CommitDescriptor> partitionToLastUpdateMap = externalResultsPartitionLastUpdateIndex.getPartitionToLastUpdateMap(allTestCoveragePartitions);
		// With no commits the Optional is empty, so no partition counts as updated.
		Optional<CommitDescriptor> lastMergeRequestCodeCommit = commits.stream().max(CommitDescriptor::compareTo);
		List<String> updatedPartitions = new ArrayList<>();
		partitionToLastUpdateMap.forEach((partition, lastUpdate) -> {
			// An upload on the same commit as the newest code commit counts as updated, because
			// the comparison uses >= 0.
			if (lastMergeRequestCodeCommit.isPresent() && lastUpdate.compareTo(lastMergeRequestCodeCommit.get()) >= 0) {
				updatedPartitions.add(partition);
			}
		});
		return updatedPartitions;
	}

	/**
	 * Returns the line coverage changes for the given list of changed, non-deleted files. Test files
	 * are removed first. Uncoverable lines are not counted, so files with only uncoverable changes
	 * are omitted from the result.
	 */
    private List<LineCoverageChange> getLineCoverage(List<TokenElementChurnWithOriginInfo> changedFiles,
                                                      List<String> partitions) throws StorageException {
        List<String> changedFileUniformPaths = CollectionUtils.map(changedFiles, TokenElementChurnInfo::getUniformPath);
		// Head elements are loaded for all changed paths first, because test detection reads their
		// element details.
		headTokenElements = headElementIndex.getTokenElementsByUniformPath(changedFileUniformPaths);

		changedFiles = filterTestFiles(changedFiles, headTokenElements.values());
        // The paths are recomputed so that later index lookups skip the test files removed just
        // above.
        changedFileUniformPaths = CollectionUtils.map(changedFiles, TokenElementChurnInfo::getUniformPath);

		// Renamed files are looked up under their origin path, and distinct avoids asking for the
		// same baseline path twice.
		baselineTokenElementsByUniformPath = baselineElementIndex.getTokenElementsByUniformPath(changedFiles.stream()
                        .map(MergeRequestLineCoverageCalculator::getBaselinePath)
                        .filter(Objects::nonNull)
                        .distinct()
                        .toList());
		elementLineInfosByPath = tokenElementLineInfoIndex.getLineInfosByPaths(changedFileUniformPaths);

        Map<String, Map<String, LineCoverageInfo>> coverageInfos = lineCoverageIndex.getCoverageInfos(partitions, changedFileUniformPaths);
        mergedCoverage = mergeCoverageAcrossPartitions(coverageInfos);

        return CollectionUtils.filter(CollectionUtils.map(changedFiles, this::getLineCoverageChange), Objects::nonNull);
    }

    /**
     * The first partition's LineCoverageInfo for a path is stored as is, and later partitions are
     * added into that same object. The merged result therefore changes the objects that came from
     * the index result.
     */
    private static Map<String, LineCoverageInfo> mergeCoverageAcrossPartitions(Map<String, Map<String, LineCoverageInfo>> coverageInfos) {
        Map<String, LineCoverageInfo> merged = new HashMap<>();
        coverageInfos.values().stream().flatMap(e -> e.entrySet().stream()).forEach(entry -> {
            String filePath = entry.getKey();
            LineCoverageInfo lineCoverageInfo = entry.getValue();
            if (merged.containsKey(filePath)) {
                merged.get(filePath).addAll(lineCoverageInfo);
            } else {
                merged.put(filePath, lineCoverageInfo);
            }
        });
        return merged;
    }

    private boolean hasLineInfo(TokenElementChurnWithOriginInfo churn) {
        return elementLineInfosByPath.get(churn.getUniformPath()) != null;
    }

    /**
     * Gets the relative amount of lines changed in the given file that were changed and covered in
     * the test coverage data.
     * <p>
     * Returns null if there is no line info for the file or there are no coverable lines in the diff.
     * <p>
     * Uncoverable changes do not count as changed lines.
     */
    private @Nullable LineCoverageChange getLineCoverageChange(TokenElementChurnWithOriginInfo changedFile) {
        if (!hasLineInfo(changedFile)) {
            // No basic analysis data -> no line coverage info.
            return null;
        }

        String uniformPath = changedFile.getUniformPath();
        LineCoverageInfo lineCoverageInfo = mergedCoverage.get(uniformPath);

        boolean coverageInfoPresent = lineCoverageInfo != null;
        TokenElementLineInfo tokenElementLineInfo = elementLineInfosByPath.get(uniformPath);
        if (coverageInfoPresent) {
            // The correction runs before coverable lines are computed, because getCoverableLines
            // reads the same lineCoverageInfo object.
            CoverageAdjuster.correctLineCoverage(uniformPath, tokenElementLineInfo, lineCoverageInfo,
                    /* suppress warning*/ true);
        }

        CompactLines coverableLines = CoverageAdjuster.getCoverableLines(tokenElementLineInfo, lineCoverageInfo,
                coverageInfoPresent, uniformPath);
        CompactLines addedOrChangedLines = getAddedOrChangedLines(changedFile, uniformPath);
        // Only lines that are both changed and coverable count, so edits to comments or blank
        // lines do not lower the ratio.
        int addedOrChangedCoverableLines = addedOrChangedLines.intersection(coverableLines).size();
        // Returning null here also guards the ratio below against a zero denominator.
        if (addedOrChangedCoverableLines == 0) {
            // not coverable changes = don't count
            return null;
        }

        // A file without coverage data gets an empty set here, so its coverable changed lines give
        // a ratio of 0.
        CompactLines coveredLines = getCoveredLines(lineCoverageInfo);
        int addedOrChangedCoveredLines = addedOrChangedLines.intersection(coveredLines).size();
        double coverageOnNewCode =
                getCoverageOnNewCode(addedOrChangedCoveredLines, addedOrChangedCoverableLines);

        // Reaching the threshold exactly counts as passing, for example 0.6 >= 0.6.
        boolean aboveThreshold = coverageOnNewCode >= threshold;

        return new LineCoverageChange(
                uniformPath,
                changedFile.getOriginPath(),
                coverageOnNewCode,
                addedOrChangedCoverableLines,
                addedOrChangedCoveredLines,
                aboveThreshold
        );
    }

    private static double getCoverageOnNewCode(int numberOfAddedOrChangedCoveredLines, int numberOfAddedOrChangedCoverableLines) {
        return LineCoverageInfo.calculateCoverageRatio(numberOfAddedOrChangedCoveredLines, numberOfAddedOrChangedCoverableLines);
    }

    /**
     * Returns all added or changed lines between the baseline and target version and none of the unchanged lines.
     */
    private CompactLines getAddedOrChangedLines(TokenElementChurnWithOriginInfo changedFile, String uniformPath) {
        String baselinePath = getBaselinePath(changedFile);

        TokenElementInfo baselineTokenElementInfo = baselineTokenElementsByUniformPath.get(baselinePath);
        TokenElementInfo headTokenElement = headTokenElements.get(uniformPath);

        return calculateNewAndChangedLines(baselineTokenElementInfo, headTokenElement);
    }

    /**
     * Calculate lines that are new or changed compared to baseline.
     *
     * @param baselineTokenElementInfo The TokenElementInfo in its baseline version.
     * @param headTokenElement         The TokenElementInfo in its head version.
     * @return the lines-numbers of the lines that are new or added in head. They are one indexed.
     */
    public static @NonNull CompactLines calculateNewAndChangedLines(
            @Nullable TokenElementInfo baselineTokenElementInfo,
            TokenElementInfo headTokenElement) {
        // With no baseline element, for example a new file or a baseline path that is missing,
        // every line holding a token is reported as changed.
        if (baselineTokenElementInfo == null) {
            // Element is new, so all lines are added or changed.
            CompactLines allLines = new CompactLines();
            for (IToken token : headTokenElement.getTokens()) {
                // Token line numbers start at 0, while CompactLines here uses numbers starting at
                // 1, so token line 0 becomes line 1.
                allLines.add(token.getLineNumber() + 1);
            }
            return allLines;
        }

        // The diff works on whole lines of token texts rather than raw text, so changes only in
        // whitespace or layout within the same tokens are not reported.
        Diff.Delta<LineOfTokens> delta = Diff.computeDelta(
                groupByLines(baselineTokenElementInfo.getTokens()),
                groupByLines(headTokenElement.getTokens()),
                MAX_DIFF_SIZE,
                TOKEN_TEXT_EQUATOR);

        // When the delta reaches MAX_DIFF_SIZE it is cut off, so only a warning is logged and the
        // possibly larger set of lines is still returned.
        if (delta.getSize() == MAX_DIFF_SIZE) {
            // If the diff is too large, we might consider more lines as changed than actually are.
            LOGGER.warn("Reached maximum delta size of {} while calculating diff for {}.", MAX_DIFF_SIZE,
                    headTokenElement.getUniformPath());
        }

        return filterAddedAndModifiedLinesFromDelta(delta);
    }

    /**
     * Groups the given tokens by lines. Does not add an empty list for lines that do not contain any
     * tokens.
     */
    private static List<LineOfTokens> groupByLines(@NonNull List<IToken> tokens) {
        List<LineOfTokens> result = new ArrayList<>();

        // A null currentLine forces a new group for the first token, even when its line number
        // happens to equal the starting -1.
        LineOfTokens currentLine = null;
        int currentLineNumber = -1;

        for (IToken token : tokens) {
            // A new group starts whenever the line number changes. This assumes tokens come in
            // line order, otherwise one line would be split into several groups.
            if (currentLine == null || currentLineNumber != token.getLineNumber()) {
                currentLineNumber = token.getLineNumber();
                currentLine = new LineOfTokens(new ArrayList<>(), token.getLineNumber() + 1);
                result.add(currentLine);
            }

            // The token text is added to the list created above. Records do not copy their fields,
            // so appending through tokenTexts fills the same list that is stored in result.
            currentLine.tokenTexts.add(token.getText());
        }

        return result;
    }

    /**
     * Returns the line numbers of the lines that the delta marks as added or changed.
     */
    private static CompactLines filterAddedAndModifiedLinesFromDelta(Diff.Delta<LineOfTokens> delta) {
        CompactLines addedOrChangedLines = new CompactLines();
        for (int i = 0; i < delta.getSize(); i++) {
            // A positive position marks an entry taken from the head list. Its line number is the
            // head line number, which starts at 1.
            boolean isAdditionOrChange = delta.getPosition(i) > 0;
            if (isAdditionOrChange) {
                LineOfTokens addedOrChangedToken = delta.getT(i);
                addedOrChangedLines.add(addedOrChangedToken.lineNumber());
            }
        }
        return addedOrChangedLines;
    }

    private static CompactLines getCoveredLines(LineCoverageInfo lineCoverageInfo) {
        if (lineCoverageInfo == null) {
            // still return an empty instance instead of null to avoid confusing downstream null checks
            return new CompactLines();
        }
        return lineCoverageInfo.getCoveredLines();
    }

	/**
	 * Filters the given list of changed files (in token churn format) to remove test files.
	 * 
	 * @param tokenElementInfos
	 *            the set of elements to scan for a test code element detail.
	 */
	private static @NonNull List<TokenElementChurnWithOriginInfo> filterTestFiles(
			List<TokenElementChurnWithOriginInfo> changedFiles, Collection<TokenElementInfo> tokenElementInfos) {
        Set<String> testFiles = tokenElementInfos.stream()
                .filter(element -> element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent())
                .map(BasicTokenElementInfo::getUniformPath).collect(Collectors.toSet());
		changedFiles = CollectionUtils.filter(changedFiles, info -> !testFiles.contains(info.getUniformPath()));
		return changedFiles;
	}

    /**
     * Returns the old uniform path of the given changed file in the baseline.
     * <p>
     * Since {@link TokenElementChurnWithOriginInfo#getOriginPath()} is null if the file is not renamed, we
     * assume that the path in the current branch is the same as in the baseline.
     */
    private static @Nullable String getBaselinePath(TokenElementChurnWithOriginInfo tokenElementChurnWithOriginInfo) {
        // When there is no origin path, the current uniform path is used, so the result is null
        // only if both paths are null.
        return Optional.ofNullable(tokenElementChurnWithOriginInfo.getOriginPath()).orElse(tokenElementChurnWithOriginInfo.getUniformPath());
    }

    private record LineOfTokens(List<String> tokenTexts, int lineNumber) {
    }

}
