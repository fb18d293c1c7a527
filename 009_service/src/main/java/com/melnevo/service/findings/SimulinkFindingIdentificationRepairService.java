/*
 * Admin debug endpoint that rebuilds Simulink finding identification entries for every project.
 * For each project it walks all live branches, takes the head findings whose location is a
 * qualified name, and computes every identification criterion value for each finding. Each value
 * is turned into an index key that maps to the finding's binary ID. These key-to-ID sets are
 * merged into the project's FindingIdentificationIndex, and the sum of new or changed entries
 * decides the reply text.
 */
package com.melnevo.service.findings;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.repository.ProjectBranchesService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/debug/repair-simulink-finding-identification")
public class SimulinkFindingIdentificationRepairService extends ApiBase {

    private static final String DESCRIPTION = "Repairs unprecise finding identification entries for Simulink findings. This should only be used for cases where Simulink finding tolerations or false positives are missing.";

    @GET
    @Operation(summary = "Repairs the finding identification for Simulink findings.", description = DESCRIPTION, tags = { "Debugging" })
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    public Response repairSimulinkFindingIdentification() throws SolmeRioException {
        // Projects are handled one at a time, each with its own storage system and identification
        // index.
        ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
        int numberOfNewOrChangedEntries = 0;
        for (InternalProjectId projectId : projectIndex.getAllInternalProjectIds()) {
            CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
            FindingIdentificationIndex findingIdentificationIndex = projectStorageSystem
                    .openProjectIndex(FindingIdentificationIndex.class, null);

            SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = computeCriterionKeysAndFindingsForAllBranches(
                    projectStorageSystem);
            // mergeCharacteristics reports how many entries it added or changed, and those counts
            // are added up across all projects for the reply.
            numberOfNewOrChangedEntries += findingIdentificationIndex.mergeCharacteristics(keysAndFindingIds);
        }

        // A total of zero gets its own success message instead of the count-based one.
        if (numberOfNewOrChangedEntries == 0) {
            return LegacyApiUtils.plainText("Success! No entries in FindingIdentificationIndex had to be changed.");
        }

        return LegacyApiUtils.plainText(
                String.format("Successfully added or changed %d entries in the FindingIndentificationIndex",
                        numberOfNewOrChangedEntries));
    }

    /**
     * Uses a SetMap, so a finding found on several branches with the same key value adds its ID
     * only once under that key.
     */
    private @NonNull SetMap<ByteArrayWrapper, ByteArrayWrapper> computeCriterionKeysAndFindingsForAllBranches(
            CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
        SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();
        for (String branch : getAllBranches(projectStorageSystem)) {
            for (TrackedFinding finding : getQualifiedNameFindings(branch, projectStorageSystem)) {
                // Finding IDs are hex strings; the index stores their decoded bytes, wrapped
                // because Java arrays compare by identity.
                byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());
                for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
                    // The element carries only the finding's uniform path and an empty list; it is
                    // rebuilt for each criterion.
                    TrackedElement element = new TrackedElement(finding.getLocation().getUniformPath(),
                            Collections.emptyList());
                    // A criterion that gives no value for this finding adds nothing; otherwise the
                    // key combines the criterion and its value.
                    criterion.calculateCriterion(finding, element).ifPresent(value -> keysAndFindingIds.add(
                            new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value)),
                            new ByteArrayWrapper(binaryFindingId)));
                }
            }
        }
        return keysAndFindingIds;
    }

    private static @NonNull List<TrackedFinding> getQualifiedNameFindings(String branch,
            CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
        // Only the head of each branch is read, so findings that exist only in older commits are
        // not included.
        HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(branch);
        TrackedFindingsIndex findingsIndex = projectStorageSystem
                .openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
        // Each index entry is a pair whose second part is a collection of findings; these are
        // flattened and kept only when the location is a QualifiedNameLocation.
        return findingsIndex.getAllEntries().stream().map(ImmutablePair::getSecond).flatMap(Collection::stream)
                .filter(finding -> finding.getLocation() instanceof QualifiedNameLocation).toList();
    }

    private @NonNull Set<String> getAllBranches(CommitResolvingStorageSystem projectStorageSystem)
            throws StorageException {
        ProjectRepositoryChangeIndex projectRepositoryChangeIndex = projectStorageSystem
                .openProjectIndex(ProjectRepositoryChangeIndex.class, null);
        ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
                .getRepositoryStatus();

        // The live branches depend on the caller's permissions as well as the repository status.
        return ProjectBranchesService.getLiveBranches(getPermissions(), repositoryStatus, "noname");
    }
}
