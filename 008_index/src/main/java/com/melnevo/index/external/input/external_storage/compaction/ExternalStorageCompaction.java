/*
 * Merges a project's uploaded zip archives into one new archive per partition and commit. Archives
 * are grouped by a key built from the partition and the commit. The entries of each group are read
 * and offered to a fixed chain of compactors, line coverage first and the copying fallback last.
 * The resulting reports are written back as a new archive with a synthetic session under the
 * target mapping ID. A group that produces no reports is not written.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.OutgoingExternalStorageArchive;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

class ExternalStorageCompaction {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Username recorded on every session this class creates.
	 */
	private static final String COMPACTION_USER = "external-storage-compaction";

	private static final Pattern PARTITION_PATTERN =
			Pattern.compile(ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN);

	private final IExternalStorageConfiguration externalStorage;

	private final SimpleArtifactStoreClientBase<?> client;

	private final List<ArtifactStoreItemData> sourceArchives;

	/**
	 * @param sourceArchives the archive index entries to compact. Metadata entries are skipped.
	 */
	public ExternalStorageCompaction(IExternalStorageConfiguration externalStorage,
			SimpleArtifactStoreClientBase<?> client, List<ArtifactStoreItemData> sourceArchives) {
		this.externalStorage = externalStorage;
		this.client = client;
		this.sourceArchives = sourceArchives;
	}

	public void runCompaction(
			ExternalStorageProjectMappingId targetMappingId
	) throws RepositoryException, StorageException, ProjectConfigurationException, IOException {

		// Groups are processed in the order their first archive appears, because groupByCommit
		// uses a LinkedHashMap.
		for (CommitGroup commitGroup : groupByCommit(sourceArchives)) {
			Collection<ExternalAnalysisImportInfoReport> reports = buildReports(commitGroup);
			// A group whose archives yield no reports is skipped, so no empty archive is put.
			if (reports.isEmpty()) {
				continue;
			}

			putArchive(client, externalStorage, targetMappingId, reports, commitGroup.commit(),
					commitGroup.partition());
		}
	}

	/**
	 * Metadata items, non-zip paths and paths without a partition are skipped silently. Paths that
	 * have a partition but no recognizable commit are logged and skipped.
	 */
	private static Collection<CommitGroup> groupByCommit(List<ArtifactStoreItemData> items) {
		Map<String, CommitGroup> commitGroups = new LinkedHashMap<>();

		for (ArtifactStoreItemData item : items) {
			String path = item.getFullPath();
			if (item.isMetadata() || !path.endsWith(".zip")) {
				continue;
			}

			Optional<String> partition = ArchiveMetadataExtractionUtils.extractFirstGroup(PARTITION_PATTERN, path);
			if (partition.isEmpty()) {
				continue;
			}

			Optional<CommitGroup> groupTemplate = parseCommitGroup(path, partition.get());
			if (groupTemplate.isEmpty()) {
				LOGGER.warn("Could not determine commit for external storage archive '{}'. Skipping it.", path);
				continue;
			}

			// The template is stored only when its key is new; otherwise the path is added to the
			// existing group. For example, two archives with partition "p" and revision "abc" both
			// map to "p|abc" and share one group.
			commitGroups.computeIfAbsent(groupTemplate.get().key(), key -> groupTemplate.get()).archivePaths()
					.add(path);
		}

		return commitGroups.values();
	}

	private static Optional<CommitGroup> parseCommitGroup(String path, String partition) {
		// A revision takes precedence; branch-and-timestamp parsing is tried only when no revision
		// is found.
		return Revision.extractFrom(path)
				.or(() -> BranchAndTimestamp.extractFrom(path))
				.map(commitIdentifier -> new CommitGroup(commitIdentifier, partition, new ArrayList<>()));
	}

	private Collection<ExternalAnalysisImportInfoReport> buildReports(
			CommitGroup commitGroup
	) throws RepositoryException, StorageException, ProjectConfigurationException {

		// New compactors are made for each group because they keep state across accept calls, and
		// reports of different commits must not mix.
		List<IArchiveCompactor> compactors = createCompactors();
		for (String archivePath : commitGroup.archivePaths()) {
			// The full content of each entry is read into memory as a string before it is offered
			// to the compactors.
			client.forEachEntryInArchive(externalStorage.repositoryOrBucketName(), archivePath,
					(inputStream, entry) -> collectEntry(compactors, entry.getName(),
							StringUtils.bytesToString(
									FileSystemUtils.readStreamBinary((ArchiveInputStream<?>) inputStream))));
		}

		List<ExternalAnalysisImportInfoReport> reports = new ArrayList<>();
		// Reports follow compactor order, so line coverage results come before copied ones.
		for (IArchiveCompactor compactor : compactors) {
			reports.addAll(compactor.buildReports());
		}
		return reports;
	}

	/**
	 * Order matters: the first compactor that accepts an entry wins, and the copying compactor
	 * accepts everything, so it must stay last.
	 */
	private static List<IArchiveCompactor> createCompactors() {
		return List.of(
				new LineCoverageArchiveCompactor(),
				new CopyingArchiveCompactor()
		);
	}

	private static void collectEntry(List<IArchiveCompactor> compactors, String entryName,
									 String content) throws IOException {
		try {
			// Entry names must look like "FORMAT/file", where FORMAT is an exact EReportFormat
			// constant name. Any other name fails the whole compaction.
			EReportFormat format = getReportFormat(entryName)
					.orElseThrow(() -> new RepositoryException(
							"Failed to extract report format from path '%s'.".formatted(entryName)));
			// Only the first segment is stripped, so "FORMAT/sub/a.xml" becomes "sub/a.xml".
			String fileName = reportFileName(entryName);
			for (IArchiveCompactor compactor : compactors) {
				if (compactor.accept(format, fileName, content)) {
					return;
				}
			}
		} catch (ReportParserException | RepositoryException e) {
			// Parser and repository failures are rethrown as IOException, the only checked
			// exception this method declares.
			throw new IOException(e);
		}
	}

	private static void putArchive(
			SimpleArtifactStoreClientBase<?> client,
			IExternalStorageConfiguration externalStorage,
			ExternalStorageProjectMappingId targetMappingId,
			Collection<ExternalAnalysisImportInfoReport> reports,
			ICommitIdentifier commitIdentifier,
			String partition
	) throws RepositoryException, IOException {
		client.putFile(
				externalStorage.repositoryOrBucketName(),
				new OutgoingExternalStorageArchive(
						buildSession(externalStorage, commitIdentifier, partition),
						targetMappingId,
						reports
				)
		);
	}

	private static String reportFileName(String archiveEntryPath) {
		return archiveEntryPath.substring(archiveEntryPath.indexOf('/') + 1);
	}

	private static Optional<EReportFormat> getReportFormat(String archiveEntryPath) {
		// With no '/' there is no format prefix; valueOf is case-sensitive, and a name that
		// doesn't match a constant also gives empty.
		int separatorIndex = archiveEntryPath.indexOf('/');
		if (separatorIndex < 0) {
			return Optional.empty();
		}

		String reportFormatName = archiveEntryPath.substring(0, separatorIndex);
		try {
			return Optional.of(EReportFormat.valueOf(reportFormatName));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	private static ExternalAnalysisSessionInfo buildSession(IExternalStorageConfiguration externalStorage,
			ICommitIdentifier commitIdentifier, String partition) {
		return commitIdentifier.configureSession(ExternalAnalysisSessionInfo.builder()
				.withSessionId(UUID.randomUUID())
				.withUsername(COMPACTION_USER)
				.withMessage("Compacted coverage")
				.withCommit(new CommitDescriptor("dummy", 0))
				.withPartition(partition)
				.withUploadTimestamp(DateTimeUtils.millisNow())
				.withTargetStorage(externalStorage)).build();
	}

	/**
	 * archivePaths is a mutable list that is filled while archives are grouped.
	 */
	private record CommitGroup(ICommitIdentifier commit, String partition, List<String> archivePaths) {
		private String key() {
			// For example, partition "p1" with branch "main" at timestamp 1000 gives
			// "p1|main@1000".
			return partition + "|" + asKeySubstring(commit);
		}

		private static String asKeySubstring(ICommitIdentifier commit) {
			// This switch is exhaustive over the sealed interface, so adding a permitted type
			// requires a new case here.
			return switch (commit) {
				case Revision revision -> revision.revision();
				case BranchAndTimestamp branchAndTimestamp ->
						"%s@%s".formatted(branchAndTimestamp.branch(), branchAndTimestamp.timestamp());
			};
		}
	}
}
