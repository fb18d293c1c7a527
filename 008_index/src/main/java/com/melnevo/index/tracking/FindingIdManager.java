package com.melnevo.index.tracking;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;

/**
 * Manages the creation of new tracked finding ids.
 * <p>
 * IDs are resolved in two stages: first remotely, then locally.
 */
public class FindingIdManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Temporary IDs are this prefix followed by a per-instance counter, for example "TEMP_ID0" and
     * then "TEMP_ID1".
     */
    private static final String TEMP_ID_PREFIX = "TEMP_ID";

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

    @StepParameterObject
    private RemoteFindingIdResolver remoteResolver = new RemoteFindingIdResolver();

    @StepParameterObject
    private LocalFindingIdResolver localResolver = new LocalFindingIdResolver();

    /**
     * The counter is per instance and not synchronized, so temporary IDs are unique only within
     * one manager and one thread.
     */
    private int tempIdCounter = 0;

    @TestOnly
    FindingIdManager(FindingIdentificationIndex findingIdentificationIndex, BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex, ServerOptionIndex serverOptionIndex, ProjectAnalysisProgressIndex projectAnalysisProgressIndex, RemoteTrackingStateIndex remoteTrackingStateIndex) {
        this.crossBranchBlacklistIndex = crossBranchBlacklistIndex;
        this.remoteResolver = new RemoteFindingIdResolver(serverOptionIndex, projectAnalysisProgressIndex, remoteTrackingStateIndex);
        this.localResolver = new LocalFindingIdResolver(findingIdentificationIndex);
    }

    public FindingIdManager() {
    }

    /**
     * Delegates to the local resolver; it takes the name of the default branch.
     */
    public void init(String defaultBranchName) {
        localResolver.init(defaultBranchName);
    }

    /** Generates a (temporary) finding id. */
    public String getNextTempId() {
        // The post-increment makes the first ID use 0.
        return TEMP_ID_PREFIX + (tempIdCounter++);
    }

    /**
     * Determines IDs of tracked findings.
     *
     * @param findings                    List of untracked findings.
     * @param findingsAddedInBranch       List of tracked findings added in the current branch, whose IDs are already used.
     * @param trackedElementByUniformPath map of updated elements for current branch and commit.
     * @param currentCommit               current {@link CommitDescriptor}.
     * @param trackedFindingsByIdIndex    {@link TrackedFindingsByIdIndex}.
     * @return Map from old Id (before tracking) to the new finding ID after tracking.
     */
    public Map<String, String> determineIds(
            List<TrackedFinding> findings,
            List<TrackedFinding> findingsAddedInBranch,
            Map<String, TrackedElement> trackedElementByUniformPath,
            CommitDescriptor currentCommit,
            TrackedFindingsByIdIndex trackedFindingsByIdIndex,
            PublicProjectId projectId, Set<String> trackedBaselineIds)
            throws StorageException {
        LOGGER.debug("About to determine IDs for {} untracked findings at commit {}",
                findings.size(), currentCommit);

        // The remote resolver receives this mutable copy and the original list, so the caller's
        // list of findings is never modified here.
        List<TrackedFinding> findingsToBeAnalyzed = new ArrayList<>(findings);
        Map<String, String> oldToNewFindingIdMap = new HashMap<>();
        Map<String, List<String>> remoteCandidatesByFindingId = new HashMap<>();
        // The holder lets the remote stage hand a Bloom filter to the local stage; it stays null
        // if the remote stage sets none.
        AtomicReference<ByteArrayBloomFilter> remoteBloomFilterHolder = new AtomicReference<>();

        // Remote resolution runs first; it may add entries to oldToNewFindingIdMap, collect
        // candidates, and change findingsToBeAnalyzed before local tracking runs.
        remoteResolver.resolve(findings, findingsToBeAnalyzed, trackedFindingsByIdIndex, trackedBaselineIds, currentCommit,
                projectId, oldToNewFindingIdMap, remoteCandidatesByFindingId, remoteBloomFilterHolder);

        // IDs taken by branch findings, baseline findings and remote results are reserved, so the
        // local stage cannot hand out an ID twice.
        Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);
        usedIds.addAll(trackedBaselineIds);
        // This must run after remote resolution, because only then does the map hold the remotely
        // assigned IDs.
        usedIds.addAll(oldToNewFindingIdMap.values());

        LOGGER.debug("Running local tracking for {} findings ({} already resolved remotely), usedIds size: {}",
                findingsToBeAnalyzed.size(), oldToNewFindingIdMap.size(), usedIds.size());

        localResolver.resolve(findingsToBeAnalyzed, trackedElementByUniformPath, currentCommit, trackedFindingsByIdIndex,
                usedIds, oldToNewFindingIdMap, remoteCandidatesByFindingId, remoteBloomFilterHolder.get());

        return oldToNewFindingIdMap;
    }

    /**
     * Transfers all existing finding blacklist infos from {@link BranchAgnosticFindingBlacklistIndex} to the {@link FindingBlacklistIndex}.
     *
     * @param blacklistIndex           the blacklist (of the current branch and commit) where the blacklist info is inserted
     * @param trackedFindingsByIdIndex the {@link TrackedFindingsByIdIndex} to only add to the blacklist, if the related finding exists
     * @param currentTimestamp         the current timestamp to avoid adding blacklist infos from the future
     * @param newFindingIdCandidates   set of new finding ids of findings that are part of the calculation
     */
    void transferAllCrossBranchBlacklist(FindingBlacklistIndex blacklistIndex,
                                         TrackedFindingsByIdIndex trackedFindingsByIdIndex,
                                         long currentTimestamp, Set<String> newFindingIdCandidates) throws StorageException {
        List<FindingBlacklistInfo> crossBranchBlacklistInfos =
                crossBranchBlacklistIndex.getAllExistingBlacklistInfos();
        List<String> blacklistInfoIds =
                CollectionUtils.map(crossBranchBlacklistInfos, FindingBlacklistInfo::getFindingId);
        // The three lists are index-aligned per finding ID; missing entries are expected to be
        // null rather than omitted.
        List<FindingBlacklistInfo> currentBranchBlacklistInfos = blacklistIndex.getBlacklistInfos(blacklistInfoIds);
        List<TrackedFinding> trackedFindings = trackedFindingsByIdIndex.getFindings(blacklistInfoIds);
        PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
        for (int i = 0; i < blacklistInfoIds.size(); i++) {
            // A blacklist info is transferred only for findings that already exist or that take
            // part in the current calculation.
            if (trackedFindings.get(i) != null || newFindingIdCandidates.contains(blacklistInfoIds.get(i))) {
                FindingBlacklistInfo crossBranchBlacklistInfo = crossBranchBlacklistInfos.get(i);
                FindingBlacklistInfo currentBranchBlacklistInfo = currentBranchBlacklistInfos.get(i);
                // An existing branch entry is replaced only by a strictly newer cross-branch
                // entry; equal timestamps keep the branch entry.
                if (currentBranchBlacklistInfo == null || currentBranchBlacklistInfo.getTimestamp() < crossBranchBlacklistInfo.getTimestamp()) {
                    // Entries with a timestamp after the current commit are skipped, so analysing
                    // an older commit never picks up later blacklisting.
                    if (crossBranchBlacklistInfo.getTimestamp() <= currentTimestamp) {
                        newBlackListInfos.add(crossBranchBlacklistInfo.getFindingId(), crossBranchBlacklistInfo);
                    }
                }
            }
        }
        blacklistIndex.setBlacklistInfos(newBlackListInfos);
    }

    void transferBlacklistIfNeeded(List<String> candidates,
                                   FindingBlacklistIndex blacklistIndex,
                                   long currentTimestamp)
            throws StorageException {
        // The result is index-aligned with candidates, with null where no cross-branch info
        // exists.
        List<FindingBlacklistInfo> blacklistInfos = crossBranchBlacklistIndex.getExistingBlacklistInfos(candidates);
        PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
        for (int i = 0; i < candidates.size(); i++) {
            FindingBlacklistInfo info = blacklistInfos.get(i);
            if (info != null                             //cross branch blacklist info was found
                    && info.getTimestamp() <= currentTimestamp // avoid adding blacklist infos from the future
                    && !info.isToleratedExternally()     //is blacklist tolerated outside of this branch
            ) {
                // This always writes a possibly empty batch; candidates without qualifying info
                // are left out.
                newBlackListInfos.add(candidates.get(i), blacklistInfos.get(i));
            }
        }
        blacklistIndex.setBlacklistInfos(newBlackListInfos);
    }

    static String getFindingLocationDescription(IndexFinding finding) {
        return LocalFindingIdResolver.getFindingLocationDescription(finding);
    }

    public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
                                               Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
        localResolver.persistFindingsCharacteristics(findingsByUniformPath, trackedElementByUniformPath);
    }
}
