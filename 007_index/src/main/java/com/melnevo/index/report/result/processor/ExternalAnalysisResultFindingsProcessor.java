package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extracts and persists findings during interpretation of an EAR.
 */
public class ExternalAnalysisResultFindingsProcessor
		extends ExternalAnalysisResultProcessorBase<List<IndexFinding>, ExternalAnalysisResultFindings> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The findings with partition that were either added or updated. */
	private final Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();

	/** The code inspector type ID prefix to allow access to the original rule ID. */
	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";

	/** The index to store added findings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The index providing schemas for findings in findings index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The prefix used for the findings partition for externally uploaded findings. */
	public static final String EXTERNAL_FINDINGS_PARTITION_PREFIX = "external:";

	/** Maps uniform paths to their explicitly deleted review findings. */
	private final Map<String, ArrayList<IndexFinding>> explicitlyDeletedReviewFindings = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultFindings> getResultClass() {
		return ExternalAnalysisResultFindings.class;
	}

	/**
	 * Review findings are recognised only by this exact partition name.
	 */
	public static boolean isReviewFindingCommit(String partition) {
		return partition.equals("code-review-findings");
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultFindings result) {
		// Uploads to the review partition count as partial, so paths missing from such an upload
		// are not treated as removed.
		return isReviewFindingCommit(partition);
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultFindings analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// Findings are filtered with the element's deletion filter, using the text length as the
		// upper bound for offsets.
		List<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(
				analysisResult.getData(),
				element.getFilterDeletions(),
				element.getText().length()
		);

		// Findings are stored under the prefixed partition, e.g. "main" becomes "external:main". A
		// copy of the filtered list is passed because fixFinding changes the findings in place.
		findingsWithPartition.computeIfAbsent(makeExternalFindingsPartition(partition), x -> new HashMap<>())
				.computeIfAbsent(uniformPath.toString(), x -> new ArrayList<>())
				.addAll(fixFinding(uniformPath.toString(), new ArrayList<>(filteredFindings), resultsCommit));
		// An entry is created for every extracted path even when nothing was deleted, so
		// appendExistingReviewFindingsForPath can read it without a null check.
		explicitlyDeletedReviewFindings.computeIfAbsent(uniformPath.toString(), x -> new ArrayList<>())
				.addAll(analysisResult.getDeletedFindings());

		return true;
	}

	private static boolean containsEqualReviewFinding(List<IndexFinding> findings, IndexFinding referenceFinding) {
		return findings.stream().anyMatch(f -> areReviewFindingsEquals(f, referenceFinding));
	}

	/** Whether the message and location of the findings match. */
	private static boolean areReviewFindingsEquals(DetachedFinding finding1, DetachedFinding finding2) {
		// Two review findings count as equal when message and location string match; type and
		// properties are ignored.
		return finding1.getMessage().equals(finding2.getMessage())
				&& finding1.getLocationString().equals(finding2.getLocationString());
	}

	/**
	 * Prefixes the partition with a special identifier for externally uploaded findings.
	 */
	public static String makeExternalFindingsPartition(String partition) {
		return EXTERNAL_FINDINGS_PARTITION_PREFIX + partition;
	}

	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings,
											   CommitDescriptor commit) {
		for (IndexFinding finding : findings) {
			// The location is only rebuilt when the finding points at a different path than the
			// one it was uploaded for.
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// Every finding gets the timestamp of the results commit, overwriting any uploaded
			// value.
			finding.setAnalysisTimestamp(commit.getTimestamp());
			addCodeInspectorRuleId(finding);
		}
		return findings;
	}

	/**
	 * Fixes a finding location so that it works within solmerio. 'Adjust' means to
	 * replace the original uniform path (that the external tool uses) with the
	 * adjusted uniform path (that we use internally).
	 */
	private static ElementLocation fixFindingLocation(@NonNull ElementLocation location,
													  @NonNull String adjustedUniformPath) {
		// Keeps the raw offsets and lines and changes only the path; location types not listed
		// here lose everything but the path.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			return new TextRegionLocation(adjustedUniformPath, textRegionLocation.getRawStartOffset(),
					textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
					textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					adjustedUniformPath);
		} else {
			return new ElementLocation(adjustedUniformPath);
		}
	}

	/**
	 * If necessary, adds a 'Rule ID' property to the given finding. For
	 * findings generated by the Code Inspector the 'Rule ID' is the type ID
	 * without the Code Inspector prefix.
	 */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// An existing 'Rule ID' is kept; e.g. type "Code Inspector/X1" gets rule ID "X1".
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}
		if (finding.getProperties().containsKey("Rule ID")) {
			return;
		}
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Review findings are merged with those already in the index before writing, since a
		// review upload is partial.
		Map<String, ArrayList<IndexFinding>> reviewFindings = findingsWithPartition.get(
				makeExternalFindingsPartition("code-review-findings"));
		if (!CollectionUtils.isNullOrEmpty(reviewFindings)) {
			appendExistingReviewFindings(reviewFindings);
		}
		// Findings whose type is unknown to the schema or disabled are dropped by the index and
		// counted per type.
		CounterSet<String> droppedFindingTypes = findingsIndex.setFindings(findingsWithPartition,
				findingsSchemaIndex.getFindingsSchema());
		if (!droppedFindingTypes.isEmpty()) {
			for (String findingType : droppedFindingTypes.getKeys()) {
				String warningMessage = "Dropped " + droppedFindingTypes.getValue(findingType) +
						" findings of type '" + findingType + "' as the corresponding check is unknown or disabled in the analysis profile";
				// Each dropped type is reported both to the upload status and to the log.
				uploadStatusMessages.add(warningMessage);
				LOGGER.warn(warningMessage);
			}
		}
	}

	/**
	 * Appends the existing review findings from the index to the current review findings.
	 */
	private void appendExistingReviewFindings(Map<String, ArrayList<IndexFinding>> reviewFindings)
			throws StorageException {
		List<String> uniformPaths = new ArrayList<>(reviewFindings.keySet());
		List<ArrayList<IndexFinding>> existingFindings = findingsIndex.getFindings(
				makeExternalFindingsPartition("code-review-findings"), uniformPaths);

		// Paths and existing findings are paired by position; a path with no stored findings gets
		// an empty list.
		CollectionUtils.forEach(uniformPaths, existingFindings,
				(uniformPath,
				 existingFindingsForPath) -> appendExistingReviewFindingsForPath(reviewFindings, uniformPath,
						Optional.ofNullable(existingFindingsForPath).orElseGet(ArrayList::new))
		);
	}

	private void appendExistingReviewFindingsForPath(Map<String, ArrayList<IndexFinding>> reviewFindings,
													 String uniformPath,
													 ArrayList<IndexFinding> existingFindingsForPath) {
		List<IndexFinding> deletedFindings = explicitlyDeletedReviewFindings.get(uniformPath);
		// Stored findings matching an explicitly deleted review finding are removed before
		// numbering.
		existingFindingsForPath.removeIf(finding -> containsEqualReviewFinding(deletedFindings, finding));

		ArrayList<IndexFinding> newFindings = reviewFindings.get(uniformPath);

		// Remaining stored findings are renumbered from zero by their position, e.g. 0, 1, 2 after
		// one of four was deleted.
		if (!deletedFindings.isEmpty()) {
			// Update the IDs of the existing findings if some review findings were deleted
			for (int i = 0; i < existingFindingsForPath.size(); i++) {
				setReviewFindingRuleIdProperty(existingFindingsForPath.get(i), i);
			}
		}
		if (!newFindings.isEmpty()) {
			// Assign IDs for the new findings
			for (IndexFinding newFinding : newFindings) {
				// All new findings get the same number, equal to the count of remaining stored
				// findings, e.g. 3 when three remain.
				setReviewFindingRuleIdProperty(newFinding, existingFindingsForPath.size());
			}
		}
		// New findings come first, followed by the remaining stored ones.
		newFindings.addAll(existingFindingsForPath);
	}

	/** Sets the 'Rule ID' property for findings originating from code review comments. */
	private static void setReviewFindingRuleIdProperty(IndexFinding reviewFinding, int reviewCommentNumber) {
		reviewFinding.setProperty("Rule ID", "review-comment-" + reviewCommentNumber);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deleted paths are mapped to the prefixed partition, because findings are stored under
		// it.
		List<PartitionAndPath> externalFindingsPartitionAndPath = CollectionUtils.map(deletedPartitionAndPaths,
				ExternalAnalysisResultFindingsProcessor::makeExternalFindingsPartitionAndPath);
		findingsIndex.removeFindingsForPartitionsAndPaths(externalFindingsPartitionAndPath);
	}

	@NonNull
	private static PartitionAndPath makeExternalFindingsPartitionAndPath(PartitionAndPath partitionAndPath) {
		return new PartitionAndPath(
				makeExternalFindingsPartition(partitionAndPath.getPartition()),
				partitionAndPath.getUniformPath());
	}

	@Override
	public void reset() {
		// Both maps are cleared together, since persist reads deleted findings by the paths
		// collected in the findings map.
		findingsWithPartition.clear();
		explicitlyDeletedReviewFindings.clear();
	}
}
