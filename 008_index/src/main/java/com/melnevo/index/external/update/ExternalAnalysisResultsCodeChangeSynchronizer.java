/*
 * Keeps stored external analysis results (findings, line coverage, probe coverage and dependency
 * locations) aligned with file content after a code change. execute builds a LocationAdjuster for
 * each added or changed file that had content in the previous revision, then makes one pass per
 * results partition. Each pass reads the stored results for those files, shifts their locations
 * with the adjusters and collects them in PairLists, which persistResults writes before dropping
 * results for deleted files. Files with no previous content are treated as new: their results come
 * from the raw uploads in the value index, stored under the same path or under a rename origin on
 * the current branch. execute sets findingsSchema and shouldUpdateProbeCoverage before any pass,
 * because the per-file methods and persistResults read them.
 */
package com.melnevo.index.external.update;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.dependencies.ExternalDependencyIndex;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.McDcCoverableAnalyzer;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * Synchronizes external analysis results with the code change delta.
 */
public class ExternalAnalysisResultsCodeChangeSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Logs origin paths that have no previous element (error) and each line or probe coverage
	 * adjustment (info).
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys of the "content" token element index that were added, changed or deleted; these decide
	 * which files are adjusted and whose results are removed.
	 */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/**
	 * Same named index as oldContentIndex but at the current revision; comparing the two texts
	 * gives each LocationAdjuster.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex newContentIndex;

	/**
	 * Previous revision of the "content" index; a null entry for a path marks it as new in this
	 * change.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, name = "content")
	private TokenElementIndex oldContentIndex;

	/**
	 * Written only in persistResults, under the findings partition derived from each results
	 * partition.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex lineCoverageIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProbeCoverageIndex probeCoverageIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalDependencyIndex dependencyIndex;

	/**
	 * Supplies the schema passed along when findings are written.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Searched for an "MC/DC Coverage" entry to decide whether probe coverage is maintained.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;
	/**
	 * Lists the results partitions; an empty list ends execute before any index is read or
	 * written.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;
	/**
	 * Holds the raw uploaded results per path, used only to seed files that have no previous
	 * content.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisValueIndex externalAnalysisValueIndex;
	/**
	 * Gives rename origins for new files.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;
	/**
	 * Replaced in every execute that has at least one partition, so the initial true matters only
	 * if it is read before that.
	 */
	private boolean shouldUpdateProbeCoverage = true;
	private FindingsSchema findingsSchema;

	@Override
	public void execute() throws StorageException {
		List<String> partitions = externalAnalysisPartitionIndex.getAllPartitions();
		if (partitions.isEmpty()) {
			// If no analysis results have ever been uploaded, there is nothing to do
			return;
		}

		// Both fields are set before the partition loop because updateProbeCoverageForElement and
		// persistResults read them on every pass.
		findingsSchema = findingsSchemaIndex.getFindingsSchema();
		shouldUpdateProbeCoverage = isMcDcCoverageMetricEnabled();

		// The two content lists line up with files by index, so entry i of each describes
		// files.get(i).
		List<String> files = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> oldContents = oldContentIndex.getTokenElements(files);
		List<TokenElementInfo> newContents = newContentIndex.getTokenElements(files);
		// Adjusters depend only on the two texts, so they are computed once and shared by all
		// partitions.
		Map<String, LocationAdjuster> newFileToLocationAdjuster = computeLocationAdjusters(files, oldContents,
				newContents);
		for (String partition : partitions) {
			updateExternalAnalysisResults(partition, files, newContents, newFileToLocationAdjuster);
		}
	}

	/**
	 * Returns adjusters only for paths that had previous content; a missing key later marks a file
	 * as new. Example: files [A, B] with old contents [a, null] gives {A: adjuster(a, new A
	 * text)}, and B goes through rename handling.
	 */
	private static @NonNull Map<String, LocationAdjuster> computeLocationAdjusters(List<String> files,
			List<TokenElementInfo> oldContents, List<TokenElementInfo> newContents) {
		Map<String, LocationAdjuster> newFileToLocationAdjuster = new HashMap<>();
		for (int i = 0; i < files.size(); i++) {
			TokenElementInfo oldContent = oldContents.get(i);
			if (oldContent != null) {
				TokenElementInfo newElementInfo = newContents.get(i);
				String uniformPath = files.get(i);
				// The path comes from the added-or-changed keys, so current content is required
				// for it.
				CCSMAssert.isNotNull(newElementInfo, "File from delta is missing: " + uniformPath);
				LocationAdjuster locationAdjuster = new LocationAdjuster(oldContent.getText(),
						newElementInfo.getText());
				newFileToLocationAdjuster.put(uniformPath, locationAdjuster);
			} // else fresh file, nothing old to adjust
		}
		return newFileToLocationAdjuster;
	}

	/**
	 * Scans the public metric schema for an entry named exactly "MC/DC Coverage"; returns false
	 * when none matches, which turns off probe coverage maintenance for this run.
	 */
	private boolean isMcDcCoverageMetricEnabled() throws StorageException {
		MetricDirectorySchema metricSchema = metricSchemaIndex.getPublicSchema();
		CCSMAssert.isNotNull(metricSchema, "The retrieved metric schema must not be null");

		for (MetricDirectorySchemaEntry entry : metricSchema.getAllEntries()) {
			if ("MC/DC Coverage".equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs one partition: four batched reads whose lists line up with files, per-file adjustment
	 * of known files, then seeding of new files, then one persist.
	 */
	private void updateExternalAnalysisResults(String resultsPartition, List<String> files,
			List<TokenElementInfo> newContents, Map<String, LocationAdjuster> newFileToLocationAdjuster) throws StorageException, AssertionError {
		// Findings live in their own partition, derived from the results partition name.
		String findingsPartition = ExternalAnalysisResultFindingsProcessor.makeExternalFindingsPartition(
				resultsPartition);
		List<ArrayList<IndexFinding>> existingFindings = findingsIndex.getFindings(findingsPartition, files);
		List<LineCoverageInfo> existingLineCoverageInfos = lineCoverageIndex.getCoverageInfos(resultsPartition, files);
		List<ProbeCoverageInfo> existingProbeCoverageInfos = probeCoverageIndex.getCoverageInfos(resultsPartition,
				files);
		List<ExternalDependencyInfo> existingDependencyInfos = dependencyIndex.getDependencyInfoForFiles(
				resultsPartition, files);

		// Collectors filled by the per-file and new-file steps and written together; a path with
		// nothing collected is not written.
		PairList<String, List<IndexFinding>> allUpdatedFindings = new PairList<>();
		PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos = new PairList<>();
		PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos = new PairList<>();
		PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos = new PairList<>();
		PairList<String, TokenElementInfo> newFiles = new PairList<>();

		for (int i = 0; i < files.size(); i++) {
			String uniformPath = files.get(i);
			LocationAdjuster locationAdjuster = newFileToLocationAdjuster.get(uniformPath);
			// No adjuster means no previous content; the file is deferred so all such files share
			// one history lookup and one value index lookup.
			if (locationAdjuster == null) {
				// This is a new file, we need to check for any renames
				newFiles.add(files.get(i), newContents.get(i));
				continue;
			}
			updateExternalResultsForElement(resultsPartition, uniformPath, locationAdjuster, existingFindings.get(i),
					existingLineCoverageInfos.get(i), existingProbeCoverageInfos.get(i),
					existingDependencyInfos.get(i), newContents.get(i),
					allUpdatedFindings, allUpdatedLineCoverageInfos, allUpdatedProbeCoverageInfos,
					allUpdatedDependencyInfos);
		}

		// Runs after the loop because it needs the full list of new files for those batched
		// lookups.
		extractExternalAnalysisResultsForNewFiles(resultsPartition, newFiles, allUpdatedFindings,
				allUpdatedLineCoverageInfos, allUpdatedProbeCoverageInfos, allUpdatedDependencyInfos);
		persistResults(resultsPartition, allUpdatedFindings, allUpdatedLineCoverageInfos, allUpdatedProbeCoverageInfos,
				allUpdatedDependencyInfos);
	}

	/**
	 * Seeds new files: finds rename origins, drops origins missing in the previous revision, loads
	 * raw results for both the new paths and the origins in one query, then adjusts and collects
	 * each kind of result.
	 */
	private void extractExternalAnalysisResultsForNewFiles(String resultsPartition,
			PairList<String, TokenElementInfo> newFiles, PairList<String, List<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) throws StorageException {
		// With no new files, the history and value index reads are skipped.
		if (newFiles.isEmpty()) {
			return;
		}

		List<String> uniformPaths = newFiles.getFirstList();
		Map<String, String> originPathMapping = obtainOriginPathMapping(uniformPaths);
		Map<String, TokenElementInfo> originPathToElement = getPathToElementMapping(oldContentIndex,
				originPathMapping.values());
		// Afterwards every remaining origin has a previous element, so
		// getExistingResultsWithAdjuster can read the origin text directly.
		removeEntriesWithoutAssociatedElements(originPathMapping, originPathToElement);
		// The union avoids querying a path twice when it is both a new path and an origin.
		Map<String, ExternalAnalysisResults> existingResultsByPath = buildExistingResultsByPathMapping(
				resultsPartition, new ArrayList<>(CollectionUtils.unionSet(uniformPaths, originPathMapping.values())));

		for (int i = 0; i < newFiles.size(); i++) {
			String uniformPath = newFiles.getFirst(i);
			TokenElementInfo tokenElement = newFiles.getSecond(i);
			Pair<ExternalAnalysisResults, LocationAdjuster> existingResultsWithAdjuster = getExistingResultsWithAdjuster(
					existingResultsByPath, tokenElement, originPathMapping, originPathToElement);
			// Null means neither the path nor its origin has stored results, so the file gets
			// none.
			if (existingResultsWithAdjuster != null) {
				ExternalAnalysisResults existingResults = existingResultsWithAdjuster.getFirst();
				LocationAdjuster adjuster = existingResultsWithAdjuster.getSecond();
				extractFindingsForNewFiles(allUpdatedFindings, existingResults, tokenElement, adjuster, uniformPath);
				extractLineCoverageForNewFiles(allUpdatedLineCoverageInfos, existingResults, adjuster, uniformPath);
				extractProbeCoverageForNewFiles(allUpdatedProbeCoverageInfos, existingResults, adjuster, uniformPath);
				extractDependencyInfosForNewFiles(allUpdatedDependencyInfos, existingResults, adjuster, uniformPath);
			}
		}
	}

	/**
	 * In {@code originPathMapping}, logs and removes the entries for which there are no TokenElements
	 * associated with the origin path.
	 */
	private static void removeEntriesWithoutAssociatedElements(Map<String, String> originPathMapping,
			Map<String, TokenElementInfo> originPathToElement) {
		// Matches are collected to a list first, so the map is not modified while its entry set is
		// being streamed.
		List<Map.Entry<String, String>> entriesWithMissingElements = originPathMapping.entrySet().stream()
				.filter(entry -> !originPathToElement.containsKey(entry.getValue())).toList();
		for (Map.Entry<String, String> entryWithMissingElement : entriesWithMissingElements) {
			LOGGER.error("Could not find element for uniform path " + entryWithMissingElement.getValue() + " (origin of "
					+ entryWithMissingElement.getKey() + "). Skipping this element.");
			originPathMapping.remove(entryWithMissingElement.getKey());
		}
	}

	/**
	 * Prefers results stored under the file's own path and pairs them with an adjuster whose two
	 * texts are equal, leaving locations in place. Only when none exist does it use the origin's
	 * results with an adjuster from the origin's previous text to the new text. Example: B renamed
	 * from A, nothing stored under B, results stored under A, giving A's results and
	 * LocationAdjuster(A old text, B text, "B").
	 */
	private static Pair<ExternalAnalysisResults, LocationAdjuster> getExistingResultsWithAdjuster(
			Map<String, ExternalAnalysisResults> existingResultsByPath, TokenElementInfo tokenElement,
			Map<String, String> originPathMapping, Map<String, TokenElementInfo> originPathToElement) {
		ExternalAnalysisResults existingResults = existingResultsByPath.get(tokenElement.getUniformPath());
		if (existingResults == null && originPathMapping.containsKey(tokenElement.getUniformPath())) {
			String originPath = originPathMapping.get(tokenElement.getUniformPath());
			existingResults = existingResultsByPath.get(originPath);
			if (existingResults == null) {
				return null;
			}
			return new Pair<>(existingResults, new LocationAdjuster(originPathToElement.get(originPath).getText(),
					tokenElement.getText(), tokenElement.getUniformPath()));
		}

		if (existingResults == null) {
			return null;
		}
		return new Pair<>(existingResults,
				new LocationAdjuster(tokenElement.getText(), tokenElement.getText()));
	}

	/**
	 * Returns the index's map from each path to its element; paths without an element have no key,
	 * which removeEntriesWithoutAssociatedElements relies on.
	 */
	private static Map<String, TokenElementInfo> getPathToElementMapping(TokenElementIndex tokenElementIndex,
			Collection<String> uniformPaths) throws StorageException {
		return tokenElementIndex.getTokenElementsByUniformPath(uniformPaths);
	}

	/**
	 * The value index answers with a list aligned with allPaths; null and empty results are
	 * dropped, so a map miss means no usable results. Example: paths [B, A] answered [null, r]
	 * gives {A: r}.
	 */
	private Map<String, ExternalAnalysisResults> buildExistingResultsByPathMapping(String resultsPartition,
			List<String> allPaths) throws StorageException {
		List<ExternalAnalysisResults> existingResultsList = externalAnalysisValueIndex.getExternalAnalysisResults(
				resultsPartition, allPaths);
		Map<String, ExternalAnalysisResults> existingResultsByPath = new HashMap<>();
		for (int i = 0; i < existingResultsList.size(); i++) {
			// Both checks are needed because a path can have no entry at all or an entry that
			// holds no results.
			if (existingResultsList.get(i) != null && !existingResultsList.get(i).isEmpty()) {
				existingResultsByPath.put(allPaths.get(i), existingResultsList.get(i));
			}
		}
		return existingResultsByPath;
	}

	/**
	 * Maps each new path to its origin only when the history entry names an origin path and an
	 * origin commit on the current scheduling branch, and the change is not a copy; all other
	 * paths get no entry.
	 */
	private Map<String, String> obtainOriginPathMapping(List<String> uniformPaths) throws StorageException {
		String currentBranchName = getSchedulingCommit().getBranchName();
		List<ElementHistoryEntry> elementHistoryEntries = elementHistoryIndex.getHistoryEntries(uniformPaths);
		Map<String, String> originPaths = new HashMap<>();
		// History entries line up with uniformPaths by index, which is how each origin is tied to
		// its new path.
		for (int i = 0; i < elementHistoryEntries.size(); i++) {
			ElementHistoryEntry elementHistoryEntry = elementHistoryEntries.get(i);
			if (elementHistoryEntry != null && elementHistoryEntry.getOriginPath() != null &&
					elementHistoryEntry.getOriginCommit() != null &&
					elementHistoryEntry.getOriginCommit().isOnBranch(currentBranchName) &&
					// Results are not carried over to copied files.
					elementHistoryEntry.getChangeType() != EElementHistoryChangeType.COPY) {
				originPaths.put(uniformPaths.get(i), elementHistoryEntry.getOriginPath());
			}
		}
		return originPaths;
	}

	/**
	 * Adds one findings entry per stored findings result, so a path with several such results
	 * appears several times in the collector.
	 */
	private static void extractFindingsForNewFiles(
			PairList<String, List<IndexFinding>> allUpdatedFindings,
			ExternalAnalysisResults existingResults, TokenElementInfo newFile, LocationAdjuster adjuster,
			String uniformPath) {
		for (ExternalAnalysisResultFindings existingResult : existingResults.getByType(
				ExternalAnalysisResultFindings.class)) {
			List<IndexFinding> findings = adjustAndFilterFindings(newFile, adjuster,
					existingResult.getData());
			allUpdatedFindings.add(uniformPath, new ArrayList<>(findings));
		}
	}

	/**
	 * Adjusts each stored line coverage result with an empty job description and collects the
	 * returned info.
	 */
	private static void extractLineCoverageForNewFiles(
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			ExternalAnalysisResults existingResults, LocationAdjuster adjuster, String uniformPath) {
		for (ExternalAnalysisResultLineCoverage existingResult : existingResults.getByType(
				ExternalAnalysisResultLineCoverage.class)) {
			LineCoverageInfo lineCoverage = TestCoverageUtils.adjustCoverageInfo(existingResult.getData(),
					adjuster, "", false);
			allUpdatedLineCoverageInfos.add(uniformPath, lineCoverage);
		}
	}

	/**
	 * Adjusts each stored probe coverage object in place and collects that same object; unlike
	 * updateProbeCoverageForElement, no language or MC/DC check applies here.
	 */
	private static void extractProbeCoverageForNewFiles(
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			ExternalAnalysisResults existingResults, LocationAdjuster adjuster, String uniformPath) {
		for (ExternalAnalysisResultProbeCoverage existingResult : existingResults.getByType(
				ExternalAnalysisResultProbeCoverage.class)) {
			TestCoverageUtils.adjustProbeBasedCoverage(existingResult.getData(), adjuster, "", false);
			allUpdatedProbeCoverageInfos.add(uniformPath, existingResult.getData());
		}
	}

	/**
	 * Shifts dependency locations in place and collects the same object under the new path.
	 */
	private static void extractDependencyInfosForNewFiles(
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos,
			ExternalAnalysisResults existingResults, LocationAdjuster adjuster, String uniformPath) {
		for (ExternalAnalysisResultDependencyInfo existingResult : existingResults.getByType(
				ExternalAnalysisResultDependencyInfo.class)) {
			adjustDependencyInfo(existingResult.getData(), adjuster);
			allUpdatedDependencyInfos.add(uniformPath, existingResult.getData());
		}
	}

	/**
	 * Builds new IndexFinding objects from the stored ones before shifting their locations, then
	 * applies the element's filter deletions, bounded by the new text length.
	 */
	private static List<IndexFinding> adjustAndFilterFindings(TokenElementInfo tokenElement,
			LocationAdjuster adjuster, List<IndexFinding> findings) {
		findings = IndexFindingUtils.adjustFindingLocations(adjuster,
				CollectionUtils.map(findings, oldFinding -> new IndexFinding(oldFinding)));
		findings = FindingsDeletionFilterUtils.filterFindings(findings,
				tokenElement.getFilterDeletions(), tokenElement.getText().length());
		return findings;
	}

	/**
	 * Adjusts a file that had previous content. Findings stamped with the scheduling commit's
	 * timestamp already refer to this content and are kept as they are; all other findings are
	 * rebuilt and shifted, and both groups then pass the deletion filter. Example: commit
	 * timestamp T, findings f1 at T and f2 at T0: f1 is kept, f2 is shifted, and both are
	 * filtered.
	 */
	private void updateExternalResultsForElement(String partition, String uniformPath,
			LocationAdjuster locationAdjuster, ArrayList<IndexFinding> oldFindings,
			LineCoverageInfo oldLineCoverage, ProbeCoverageInfo oldProbeCoverage,
			ExternalDependencyInfo oldDependencies, TokenElementInfo newElementInfo,
			PairList<String, List<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) {
		// With no stored findings nothing is added, so the findings index entry for this path is
		// not rewritten.
		if (oldFindings != null && !oldFindings.isEmpty()) {
			ArrayList<IndexFinding> adjustedFindings = new ArrayList<>(
					CollectionUtils.filter(oldFindings,
							finding -> finding.getAnalysisTimestamp() == getSchedulingCommit().getTimestamp()));
			oldFindings = new ArrayList<>(
					CollectionUtils.filter(oldFindings,
							finding -> finding.getAnalysisTimestamp() != getSchedulingCommit().getTimestamp()));
			adjustedFindings.addAll(
					IndexFindingUtils.adjustFindingLocations(locationAdjuster,
							CollectionUtils.map(oldFindings, oldFinding -> new IndexFinding(oldFinding))));
			List<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(adjustedFindings,
					newElementInfo.getFilterDeletions(), newElementInfo.getText().length());
			allUpdatedFindings.add(uniformPath, filteredFindings);
		}

		// The three updates below touch separate collectors, so their order does not affect the
		// results.
		updateDependenciesForElement(uniformPath, oldDependencies, allUpdatedDependencyInfos, locationAdjuster);
		updateLineCoverageForElement(partition, uniformPath, oldLineCoverage, allUpdatedLineCoverageInfos,
				locationAdjuster);
		updateProbeCoverageForElement(partition, uniformPath, oldProbeCoverage, newElementInfo,
				allUpdatedProbeCoverageInfos, locationAdjuster);
	}

	private static void updateDependenciesForElement(String uniformPath, ExternalDependencyInfo oldDependencies,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos,
			LocationAdjuster locationAdjuster) {
		// A file with no stored dependencies adds nothing.
		if (oldDependencies != null) {
			adjustDependencyInfo(oldDependencies, locationAdjuster);
			allUpdatedDependencyInfos.add(uniformPath, oldDependencies);
		}
	}

	/**
	 * Rewrites each dependency's location list in place: it copies the list, clears it, then adds
	 * the adjusted locations in their original order, so getLocations must return a modifiable
	 * list.
	 */
	private static void adjustDependencyInfo(ExternalDependencyInfo oldDependencies,
			LocationAdjuster locationAdjuster) {
		for (ExternalDependencyInfo.Dependency dependency : oldDependencies.getDependencies()) {
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(locationAdjuster.adjustLocation(location));
			}
		}
	}

	private void updateLineCoverageForElement(String partition, String uniformPath,
			LineCoverageInfo oldLineCoverage,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			LocationAdjuster locationAdjuster) {
		// Coverage uploaded for this very commit already matches its content and is kept
		// unchanged; older coverage is adjusted; null coverage adds nothing.
		if (oldLineCoverage != null && oldLineCoverage.getUploadCommitTimestamp() ==
				getSchedulingCommit().getTimestamp()) {
			// Coverage doesn't need to update for this commit.
			allUpdatedLineCoverageInfos.add(uniformPath, oldLineCoverage);
		} else if (oldLineCoverage != null) {
			StringBuilder jobInfo = new StringBuilder("Updating line coverage in partition '"
					+ partition + "'");
			// The timestamp, with its Date rendering, is added only when it is defined.
			if (!LineCoverageInfo.isUndefinedTimestamp(oldLineCoverage.getUploadCommitTimestamp())) {
				jobInfo.append(" with timestamp ").append(oldLineCoverage.getUploadCommitTimestamp()).append(" (")
						.append(new Date(oldLineCoverage.getUploadCommitTimestamp())).append(")");
			}
			jobInfo.append(" for ").append(uniformPath);
			LOGGER.info(jobInfo.toString());
			// The same text that was logged is passed along as the job description for the
			// adjustment.
			allUpdatedLineCoverageInfos.add(uniformPath, TestCoverageUtils.adjustCoverageInfo(
					oldLineCoverage, locationAdjuster, jobInfo.toString()));
		}
	}

	/**
	 * Maintains probe coverage only for languages in C_CPP_AND_MS_CLI and only when the MC/DC
	 * metric exists. Stored coverage is shifted in place and collected; with none stored,
	 * McDcCoverableAnalyzer may derive coverable probe info from the new content, and it is
	 * collected if present.
	 */
	private void updateProbeCoverageForElement(String partition, String uniformPath,
			ProbeCoverageInfo oldProbeCoverage,
			TokenElementInfo newElementInfo, PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			LocationAdjuster locationAdjuster) {
		// TODO why only C and C++?
		if (!LanguageGroups.C_CPP_AND_MS_CLI.contains(newElementInfo.getLanguage()) || !shouldUpdateProbeCoverage) {
			return;
		}

		if (oldProbeCoverage != null) {
			String jobInfo = "Updating probe coverage in partition " + partition + " for " + uniformPath;
			LOGGER.info(jobInfo);
			TestCoverageUtils.adjustProbeBasedCoverage(oldProbeCoverage, locationAdjuster, jobInfo);
			allUpdatedProbeCoverageInfos.add(uniformPath, oldProbeCoverage);
		} else {
			McDcCoverableAnalyzer.analyze(newElementInfo)
					.ifPresent(coverableProbeCoverage -> allUpdatedProbeCoverageInfos.add(uniformPath,
							coverableProbeCoverage));
		}
	}

	/**
	 * Skips any write whose collector is empty, then removes all four kinds of results for deleted
	 * paths in this partition; since each pass calls it, deletions are applied to every partition.
	 */
	private void persistResults(String resultsPartition, PairList<String, List<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) throws StorageException {
		String findingsPartition = ExternalAnalysisResultFindingsProcessor.makeExternalFindingsPartition(
				resultsPartition);
		if (!allUpdatedFindings.isEmpty()) {
			findingsIndex.setFindings(findingsPartition, allUpdatedFindings, findingsSchema);
		}

		if (!allUpdatedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(resultsPartition, allUpdatedLineCoverageInfos);
		}

		if (!allUpdatedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(resultsPartition, allUpdatedProbeCoverageInfos);
		}

		if (!allUpdatedDependencyInfos.isEmpty()) {
			dependencyIndex.setDependencyInfos(resultsPartition, allUpdatedDependencyInfos);
		}

		// Deleted files are never in the added-or-changed list, so they are handled only here.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
			findingsIndex.removeFindingsForPartitionsAndPaths(findingsPartition, deletedKeysAsStrings);
			lineCoverageIndex.removeCoverageInfos(resultsPartition, deletedKeysAsStrings);
			probeCoverageIndex.removeCoverageInfos(resultsPartition, deletedKeysAsStrings);
			dependencyIndex.removeDependencyInfos(resultsPartition, deletedKeysAsStrings);
		}
	}

}
