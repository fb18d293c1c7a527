/*
 * Collects the finding figures that a portfolio quality goal is judged on, for one project between
 * two commits. calculateFindingsInfo first gathers blacklisted finding ids at both commits. It
 * then counts the remaining findings at the start and at the end, and finally stores the finding
 * delta between the commits as a FindingDeltaCount. The counts and the delta are zero or null
 * until that method has been called, so callers must run it before reading the getters.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.portfolio.EQualityGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class PortfolioFindingsQualityGoal extends PortfolioQualityGoalBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Quality goal type chosen for the project. It is the only field the constructor sets; the
	 * figures below come from calculateFindingsInfo.
	 */
	@JsonProperty
	private EQualityGoal type;

	@JsonProperty
	private int numberOfStartFindings;

	@JsonProperty
	private int numberOfEndFindings;

	/**
	 * Delta counts such as added findings and findings in changed code, derived from the start/end
	 * delta; null until calculateFindingsInfo runs.
	 */
	@JsonProperty
	private FindingDeltaCount findingDeltaCount;

	@JsonCreator
	public PortfolioFindingsQualityGoal(ProjectInfo projectInfo, IndexLayer indexLayer, EQualityGoal type)
			throws StorageException {
		super(projectInfo, indexLayer);
		this.type = type;
	}

	public EQualityGoal getType() {
		return type;
	}

	public int getNumberOfStartFindings() {
		return numberOfStartFindings;
	}

	public int getNumberOfEndFindings() {
		return numberOfEndFindings;
	}

	public FindingDeltaCount getFindingDeltaCount() {
		return findingDeltaCount;
	}

	public void calculateFindingsInfo(CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		// The same blacklist set is applied to both counts, so a finding blacklisted at either
		// commit is left out of both.
		Set<String> blacklistedFindingIds = getBlacklistedFindingIds(start, end);
		numberOfStartFindings = getFilteredFindingsCountAtCommit(start, blacklistedFindingIds);
		numberOfEndFindings = getFilteredFindingsCountAtCommit(end, blacklistedFindingIds);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(projectInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());

		// The delta uses default filter settings and is built from the storage system and index
		// layer held by the base class.
		ExtendedFindingDelta findingDelta = FindingDeltaFilterUtils.calculateFindingDeltaForPath(start, end,
				new BasicFindingsFilterSettings(), true, "", calculationInfo);

		findingDeltaCount = FindingDeltaCount.create(findingDelta);
	}

	private int getFilteredFindingsCountAtCommit(CommitDescriptor commit, Set<String> blacklistedFindingIds)
			throws StorageException {
		CodeFindingsRetriever findingsRetriever = new CodeFindingsRetriever(getProjectStorageSystem());
		// Findings are looked up at the given commit, keyed by id, so blacklisted ids can be
		// dropped by key.
		Map<String, TrackedFinding> findingsById = findingsRetriever.getFindingsById("", commit);
		Map<String, TrackedFinding> filteredFindingsById = CollectionUtils.copyWithEntriesRemoved(findingsById,
				blacklistedFindingIds);
		// The count is the number of findings left after removing the blacklisted ids.
		return filteredFindingsById.values().size();
	}

	/**
	 * Example: if finding A is blacklisted only at the start and B only at the end, the result is
	 * {A, B}. Null infos are dropped before mapping, and duplicate ids collapse in the set.
	 */
	private Set<String> getBlacklistedFindingIds(CommitDescriptor start, CommitDescriptor end) throws StorageException {
		List<FindingBlacklistInfo> blacklistInfosAtStart = getFindingBlacklistInfos(start);
		List<FindingBlacklistInfo> blacklistInfosAtEnd = getFindingBlacklistInfos(end);
		// Appending to the start list works because getFindingBlacklistInfos returns a new
		// ArrayList rather than the index's own collection.
		blacklistInfosAtStart.addAll(blacklistInfosAtEnd);
		return blacklistInfosAtStart.stream().filter(Objects::nonNull).map(FindingBlacklistInfo::getFindingId)
				.collect(Collectors.toSet());
	}

	private List<FindingBlacklistInfo> getFindingBlacklistInfos(CommitDescriptor commit) throws StorageException {
		// The index is read as of the commit's branch and timestamp, so the blacklist reflects
		// that point in history rather than the latest state.
		FindingBlacklistIndex findingBlacklistIndex = getProjectStorageSystem().openProjectIndex(
				FindingBlacklistIndex.class, HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp()));
		return new ArrayList<>(findingBlacklistIndex.getAllBlacklistInfos().values());
	}
}
