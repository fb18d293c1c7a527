/*
 * Hooks an artifact-store connector into the repository content updater and stores a report delta
 * for each commit tree node whose entries get extended. createRepositoryConnection first puts the
 * project configuration into the connector's repository info and only then asks the connector for
 * a connection. After the base class has extended the change entries,
 * extendEntriesFromExternalReports picks the branch to follow and collects the files changed since
 * the last report upload. It then writes the filtered report contents of the node and of its first
 * parent into the virtual ReportCommitDeltaIndex, keyed by the connection identifier.
 */
package com.melnevo.index.repository.artifact_store;

import com.google.common.collect.Maps;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLogFileEntry;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Content updater for archives supplied by an external data collector. */
public abstract class ArtifactStoreContentUpdaterBase<T extends ArtifactStoreRepositoryConnectorBase<?, ?, ?>>
        extends RepositoryContentUpdaterBase {

    /**
     * Deltas are written under the connection identifier as key, so every node processed for the
     * same connection uses the same key.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ReportCommitDeltaIndex reportCommitDeltaIndex;

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // The configuration must be set before createConnection runs, because the connector builds
        // its connection from this repository info; a StorageException is wrapped because this
        // method may only throw RepositoryException.
        try {
            getConnector().getRepositoryInfo()
                    .setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));
        } catch (StorageException e) {
            throw new RepositoryException("Unable to load project configuration.", e);
        }
        // This updater is passed as the cancelable, so the connection can observe cancellation of
        // the update.
        return getConnector().createConnection(getProfilingMonitor(), this);
    }

    @Override
    protected String getConnectionIdentifier() {
        return getConnector().getBaseParameters().getConnectionIdentifier();
    }

    protected abstract T getConnector();

    /**
     * Extends the entries as the base class does and additionally stores the
     * report delta for the given commit tree node.
     */
    @Override
    protected void extendEntriesIfRequired(List<RepositoryChangeEntry> entries,
                                           List<RepositoryChangeEntry> allEntries, ICommitTreeNode commitTreeNode) throws SolmeRioException {
        // The base extension runs first; the report delta below is built from allEntries, not from
        // the possibly extended entries list.
        super.extendEntriesIfRequired(entries, allEntries, commitTreeNode);

        extendEntriesFromExternalReports(allEntries, commitTreeNode);
    }

    /**
     * Stores the report contents of the given node and its first parent
     * together with the files changed since the last report upload.
     */
    private void extendEntriesFromExternalReports(List<RepositoryChangeEntry> allEntries,
                                                  ICommitTreeNode commitTreeNode) throws SolmeRioException {
        // Nothing is stored when neither coverage nor test execution reports are enabled, or when
        // the node has no non-empty parent; the second check also guards the get(0) below.
        if (!reportMappingSupport.hasCoverageOrTestExecutionsReportsEnabled()
                || commitTreeNode.getNonEmptyParents().isEmpty()) {
            return;
        }

        // The first non-empty parent is the preceding commit whose report contents are stored as
        // the previous reports.
        ICommitTreeNode firstParentNode = commitTreeNode.getNonEmptyParents().get(0);
        String branchToFollow = commitTreeNode.getRevision().getBranchName();

        // allow moving back to the preceding commit on another branch if this is a new
        // branch
        Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex
                .getLatestCommitForBranch(branchToFollow);
        // A branch with no commit in commitDescriptorIndex yet falls back to the first parent's
        // branch; for example, a branch just forked from another branch uses that branch's latest
        // commit.
        if (latestCommitOnBranch.isEmpty()) {
            branchToFollow = firstParentNode.getRevision().getBranchName();
            latestCommitOnBranch = commitDescriptorIndex
                    .getLatestCommitForBranch(branchToFollow);
        }

        // If neither branch has a known commit, no delta is stored.
        if (latestCommitOnBranch.isEmpty()) {
            return;
        }

        Set<String> changedFiles = determineChangedFilesSinceLastReportUpload(allEntries, firstParentNode,
                latestCommitOnBranch.get());

        // Both report maps are read from the same archive index, one for the node's revision and
        // one for the parent's revision.
        ArchiveIndexBase archiveIndex = getConnector().getRepositoryInfo().getArchiveIndex();
        reportCommitDeltaIndex.storeReportDelta(getConnectionIdentifier(), new ReportCommitDeltaIndex.ReportCommitDelta(
                transformReportPaths(archiveIndex.getAllPathsForRevision(commitTreeNode.getRevision())),
                transformReportPaths(archiveIndex.getAllPathsForRevision(firstParentNode.getRevision())),
                changedFiles));
    }

    /**
     * Keeps only entries whose path maps to a known report format and re-keys them by their
     * transformed uniform path; if two paths transform to the same string, the later entry
     * overwrites the earlier one in the map.
     */
    private Map<String, byte[]> transformReportPaths(Map<String, byte[]> reportContents) throws SolmeRioException {
        Map<String, byte[]> result = Maps.newHashMapWithExpectedSize(reportContents.size());
        for (Map.Entry<String, byte[]> reportContent : reportContents.entrySet()) {
            UniformPath repositoryPath = UniformPathCompatibilityUtil.convert(reportContent.getKey());
            if (reportMappingSupport.determineReportFormat(repositoryPath).isPresent()) {
                result.put(pathTransformationSupport.transformPath(repositoryPath).toStringAsMigrationFrontier(),
                        reportContent.getValue());
            }
        }
        return result;
    }

    /**
     * Returns the set of changed files as uniform path strings since the last
     * uploaded report revision.
     */
    private Set<String> determineChangedFilesSinceLastReportUpload(List<RepositoryChangeEntry> allEntries,
                                                                   ICommitTreeNode firstParentNode,
                                                                   ParentedCommitDescriptor latestCommitOnBranch) throws SolmeRioException {
        // Log entries start one past the parent's adjusted timestamp, so the parent's own changes
        // are left out; with a parent at 1000, entries from 1001 onward are read. orElseThrow
        // fails if the parent has no adjusted timestamp.
        List<RepositoryLogFileEntry> logFileEntries = RepositoryContentUpdaterUtils.getRepositoryLogFileEntries(
                firstParentNode.getAdjustedTimestamp().orElseThrow() + 1, latestCommitOnBranch, commitDescriptorIndex,
                globalLogIndex, logFileIndex);
        Set<UniformPath> changedFiles = RepositoryContentUpdaterUtils.determineChangedAndStillPresentFiles(logFileEntries);
        // The current entries are added on top of the log-derived files, skipping report files and
        // deletions, so the set only names non-report files that still exist.
        for (RepositoryChangeEntry entry : allEntries) {
            if (!reportMappingSupport.isReportPath(entry) && entry.getChangeType() != ERepositoryChangeType.DELETE) {
                changedFiles.add(pathTransformationSupport.getUniformPath(entry));
            }
        }
        return UniformPathCompatibilityUtil.asUniformPathStringSet(changedFiles);
    }

    /**
     * Virtual index storing, per connection, the report contents of the
     * current and the preceding commit and the set of files changed between
     * them.
     */
    @Index(name = ReportCommitDeltaIndex.INDEX_NAME, options = {
            EStorageOption.VIRTUAL
    }, valueClasses = {
            ReportCommitDeltaIndex.ReportCommitDelta.class
    })
    public static class ReportCommitDeltaIndex extends IndexBase implements IProjectIndex {

        // The same constant names the index in the @Index annotation above.
        public static final String INDEX_NAME = "report-commit-delta-index";

        public ReportCommitDeltaIndex(IStore store) {
            super(store);
        }

        /**
         * Stores the report commit delta for the given connection.
         */
        private void storeReportDelta(String connectorId, ReportCommitDelta reportCommitDelta)
                throws StorageException {
            // Each delta is serialized and written as one value under the connection identifier.
            store.putWithString(connectorId, StorageUtils.serialize(reportCommitDelta));
        }

        /**
         * Retrieves the report commit delta for the given connection.
         */
        public ReportCommitDelta getReportDelta(String connectorId) throws StorageException {
            return StorageUtils.deserialize(store.getWithString(connectorId));
        }

        /**
         * The report contents of the current commit, the report contents of
         * the preceding commit and the files that changed in between.
         */
        @IndexValueClass
        public record ReportCommitDelta(Map<String, byte[]> reportContent,
                                        Map<String, byte[]> previousReportContent, Set<String> changedFiles)
                implements
                Serializable {
        }
    }

}
