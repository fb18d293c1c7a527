package com.melnevo.index.gitbridge.abap;

import static com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus.ERROR;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporter.IntroducedGitChanges;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.repository.sap.abapsystem.SapVersion;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;
import com.melnevo.index.testgap.abap.BwPathTransformation;
import com.melnevo.index.testgap.abap.ScovIdFeature;
import com.melnevo.index.testgap.abap.structure.EBwDtpFields;
import com.melnevo.index.testgap.abap.structure.EBwQueryFields;
import com.melnevo.index.testgap.abap.structure.EBwTransformationFields;
import com.melnevo.index.testgap.abap.traces.AbapTraceUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Imports ABAP export .zip files into a local abap git repository.
 */
public class AbapGitImporter implements AutoCloseable {

	/**
	 * Pattern for detecting commit messages indicating that an element was
	 * transported from another system (instead of being written in the local
	 * system).
	 *
	 * Note that for a foreign system of source, the three-character system id is
	 * contained.
	 */
	public static final Pattern DIFFERENT_SOURCE_SYSTEM_PATTERN = Pattern.compile(".* \\(transport from [a-zA-Z0-9]{3}\\).*",
			Pattern.DOTALL);

	/**
	 * Xml file with content of the RSRREPDIR table, which contains data needed to
	 * map INCLUDE names to BW objects, e.g., queries.
	 */
	private static final String BW_QUERIES_XML = "bw_queries.xml";

	/**
	 * Xml file with content of the RSBKDTP table, which contains data needed to map
	 * INCLUDE names to BW objects, e.g., data transfer processes.
	 */
	private static final String BW_DTPS_XML = "bw_dtps.xml";

	/**
	 * Xml file with content of the RSTRAN table, which contains data needed to map
	 * INCLUDE names to BW objects, e.g., transformations.
	 */
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";

	/** XML file containing information about SCOV collections. */
	private static final String SCOV_COLLECTION_XML = "scov_collection.xml";

	/** Commit message used for deletions/moves. */
	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";

	/** Commit message used for coverage. */
	private static final String COMMIT_MESSAGE_COVERAGE = "Coverage";

	/** @see AbapGitImporter#performInitialImport */
	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";

	/** @see AbapGitImporter#performSynchronisationCommit */
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Synchronization after full ABAP export";

	/**
	 * Pattern, which matches the "Export finished" message in the exporter log,
	 * containing the exact time of the export, as the group.
	 */
	private static final Pattern EXPORT_FINISHED_DATE_PATTERN = Pattern
			.compile(".*Export finished: (\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d).*");

	/**
	 * Pattern for file names of coverage files, which contains the partition name.
	 */
	private static final Pattern COVERAGE_FILE_NAME_PATTERN = Pattern.compile("procedure_covs_([^/]*).xml");
	private static final String COVERAGE_DEFAULT_PARTITION = "default";
	private static final String COVERAGE_FOLDER_NAME = "coverage";
	private static final String COVERAGE_EXTENSION = "scov";
	/** Separator between the method key and the entry (count) of
	 * coverage files. */
	public static final String COVERAGE_FILE_COUNT_SEPARATOR = "->";
	/** Char which indicates that this line handles a special option which
	 * determines how coverage should be treated. */
	public static final String COVERAGE_FILE_OPTION_PREFIX = "#";
	/**
	 * Identifier of the option present inside a coverage file which determines how
	 * coverage should be treated during analysis when those files are provided.
	 */
	public static final String COVERAGE_FILE_ALL_DELTA_OPTION = COVERAGE_FILE_OPTION_PREFIX + "all-delta=";

	/** Prefix of the report message containing the code inspector variant name. */
	private static final String CODE_INSPECTOR_VARIANT_PREFIX = "INFO : Code Inspector variant:";

	/** Prefix of the report message containing the melnevo connector version name. */
	private static final String MELNEVO_CONNECTOR_VERSION_PREFIX = "INFO : Melnevo Connec";

	/** Prefix of the report message containing the SAP system component. */
	private static final String SAP_SYSTEM_VERSION_PREFIX = "INFO : SAP ABAP Software Component";
	/**
	 * Pattern describing the contents of a line of the exporter log. The first group
	 * is the log level and the second group is the message.
	 */
	private static final Pattern EXPORTER_LOG_PATTERN = Pattern.compile("^(INFO|WARN|ERROR) : (.*)$");

	/**
	 * Pattern for archive entry names describing all object path files. The first
	 * pattern group refers to the objects type name, the second pattern group is an
	 * optional chunk identifier.
	 */
	private static final Pattern OBJECT_PATHS_FILENAME_PATTERN = Pattern
			.compile("all_object_paths_([^/_]*)(_\\d+)?.xml");

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** User used for synchronisation commits. */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** Pattern for the name of object metadata files */
	public static final Pattern OBJECT_META_DATA_FILE_PATTERN = Pattern.compile("object_meta_data(_\\d+)?.xml");

	/** Email domain used for commits, see {@link ZipToGitImporterUtils#buildEmail}. */
	private final String emailDomain;

	/** Zip to git importer. */
	private final ZipToGitImporter zipImporter;

	/** Zip file being processed. */
	private ZipFile zipFile;

	/** Synchronizer between Git work dir and TC memory. */
	private AbapWorkTreeManager workTreeManager;

	/** Meta data of the current export file. */
	private ExportMetaData exportMetaData;

	/** Whether the zip contains any ABAP sources. */
	private boolean zipContainsSources;

	/** The object meta data. Only set if the zip contains ABAP sources. */
	private ObjectMetaData objectMetaData;

	/**
	 * The time in seconds after which every next commit is split and performed as a
	 * new commit.
	 */
	private final int maxCommitGapSeconds;

	/** Whether to create a delta coverage for the whole partition instead of only the selected methods */
	private final boolean isAllDelta;

	/** Metadata Manager for Object_meta_data, moved, package_changes, deleted */
	private final AbapFileMetadataManager abapFileMetadataManager;
	private CodeInspectorGitImporter codeInspectorImporter;
	/** Version string of the melnevo connector */
	private String connectorVersion;
	/** Version string of the SAP system*/
	private String systemVersion;

	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain, int maxCommitGapSeconds,
			boolean isAllDelta) throws GitBridgeException {
		zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		abapFileMetadataManager =  new AbapFileMetadataManager(zipImporter);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.isAllDelta = isAllDelta;
	}

	/**
	 * Updates the underlying git repository with the contents of the given zip file.
	 * 
	 * A user defined callback for reporting the working state of the updater
	 * process is also passed.
	 */
	public UpdateResult updateRepository(String sapSystemId, CanonicalFile file,
			BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> updateProcessStatusReporter)
			throws GitBridgeException {

		try (ZipFile zip = new ZipFile(file, AbapUtils.ABAP_ZIP_ENCODING)) {
			LOGGER.info(sapSystemId + ": processing file " + file);
			this.zipFile = zip;

			List<String> exporterLogMessages = StringUtils
					.splitLinesAsList(AbapGitImporterUtils.readTextContent(zipFile, "export_log.txt"));

			List<SAPExportLog> sapExportLogs = collectSAPExportLogs(exporterLogMessages);
			SAPExportLog recentErrorLog = null;
			for (SAPExportLog workerLog : sapExportLogs) {
				logAbapExportMessage(workerLog.severity, workerLog.detailedMessages);
				// Only the first ERROR run in log order is kept. It decides the final connector
				// status, even when later runs also carry errors.
				if (recentErrorLog == null && workerLog.hasErrorSeverity()) {
					recentErrorLog = workerLog;
				}
			}
			prepareToImport(file);
			logInfosAndExtractVersions(exporterLogMessages);

			return performImportAndCommitResults(sapSystemId, file, exporterLogMessages, updateProcessStatusReporter,
					recentErrorLog);

		} catch (GitBridgeException e) {
			// Any uncommitted work-tree state from this zip is thrown away before the error is
			// reported, so the next import starts from the reset revision. prepareToImport makes
			// HEAD that revision. A failure inside prepareToImport before that point resets to
			// whatever revision was set earlier.
			zipImporter.resetGit();
			String message = sapSystemId + ": Error during update of repository when importing " + file +
					". Repository reset: " + e.getMessage();
			updateProcessStatusReporter.accept(ERROR, message);
			throw new GitBridgeException(message, e);
		} catch (IOException e) {
			String message = sapSystemId + ": Can't read zip file " + file + ": " + e.getMessage();
			updateProcessStatusReporter.accept(ERROR,message);
			throw new GitBridgeException(message, e);
		}
	}

	private UpdateResult performImportAndCommitResults(String sapSystemId, CanonicalFile file,
			List<String> exporterLogMessages,
			BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> updateProcessStatusReporter,
			SAPExportLog recentErrorLog) throws GitBridgeException {
		UpdateResult result;
		// The order of the checks matters. An empty repository always gets the initial import,
		// even when the export is not full. Only an existing repository can take a synchronisation
		// commit or incremental commits.
		if (zipImporter.isInitialRepository()) {
			// New repository -> Perform initial Import
			result = performInitialImport(sapSystemId, exporterLogMessages);
		} else if (exportMetaData.isFullExport()) {
			result = performSynchronisationCommit(updateProcessStatusReporter, exporterLogMessages);
			// Normal import of new files and deletions into the git repository
		} else {
			result = performIncrementalCommits();
		}
		// This runs after every import path, so any file left uncommitted makes the whole update
		// fail and triggers the reset in updateRepository.
		zipImporter.checkCleanWorkTree(file.getName());

		if (result.isAnyCommitPerformed()) {
			LOGGER.info(
					sapSystemId + ": " + file + " successfully committed to " + zipImporter.getWorkTree().getAbsolutePath());
			reportUpdateProcessStatus(updateProcessStatusReporter, "", recentErrorLog);
		} else {
			String message = sapSystemId + ": No export was committed to local ABAP-Git repository because there was no change in code and coverage files. The export zip was archived.";
			reportUpdateProcessStatus(updateProcessStatusReporter, message, recentErrorLog);
		}
		return result.withSapVersion(new SapVersion(systemVersion, connectorVersion));
	}

	private static void reportUpdateProcessStatus(BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> updateProcessStatusReporter, String commitStatusMessage, SAPExportLog recentErrorLog) {
		if (recentErrorLog == null) {
			updateProcessStatusReporter.accept(ProjectConnectorStatus.EConnectorStatus.HEALTHY, commitStatusMessage);
		} else {
			// An export error takes priority over the commit outcome. It reports ERROR with at
			// most 200 characters of the error text even when commits succeeded. Because the
			// collected text starts with a newline, the message starts with one too.
			updateProcessStatusReporter.accept(ERROR, StringUtils.truncate(recentErrorLog.detailedMessages, 200) + "...");
		}
	}

	private void logInfosAndExtractVersions(List<String> exporterLogMessages) {
		int foundMessageCount = 0;
		for (String message : exporterLogMessages) {
			if (message.startsWith(MELNEVO_CONNECTOR_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				// The connector version is the text between "Netweaver" and the next '(' after it.
				// For example, "... Netweaver 2.3.1 (build)" yields "2.3.1". If "Netweaver" is
				// missing, netweaverIndex is -1 and the end index becomes 8. The guard catches
				// this through netweaverIndex < 0, not through parenthesisIndex.
				int netweaverIndex = message.indexOf("Netweaver");
				int netweaverEndIndex = netweaverIndex + "Netweaver".length();
				int parenthesisIndex = message.indexOf('(', netweaverEndIndex);
				if (netweaverIndex < 0 || parenthesisIndex < 0 || parenthesisIndex > message.length()) {
					connectorVersion = "unknown melnevo connector version";
					// should only be the case if the message format has changed
					LOGGER.error("Could not parse melnevo connector version from message " + message);
				} else {
					connectorVersion = message.substring(netweaverEndIndex, parenthesisIndex).trim();
				}
			} else if (message.startsWith(SAP_SYSTEM_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				// The system version begins right after the prefix
				systemVersion = StringUtils.stripPrefix(message, SAP_SYSTEM_VERSION_PREFIX).trim();
			} else if (message.startsWith(CODE_INSPECTOR_VARIANT_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
			}

			// Each kind of message is expected at most once. The loop stops after three hits, so a
			// repeated prefix can end the search before the other versions are found, and those
			// fields then stay null.
			if (foundMessageCount == 3) {
				// no need to search for even more variables
				break;
			}
		}
	}

	private static void logWithoutLogLevel(String message) {
		// The message must contain " : ". Every message passed in here starts with an "INFO : ..."
		// prefix, so index 1 exists.
		String messageWithoutLogLevelPrefix = message.split(" : ", 2)[1];
		LOGGER.info(messageWithoutLogLevelPrefix);
	}


	private void prepareToImport(CanonicalFile file) throws GitBridgeException {
		exportMetaData = new ExportMetaData(zipFile, file);
		// Incremental exports pass true here and full exports pass false. The flag is decided once
		// per zip, before anything is extracted.
		workTreeManager = new AbapWorkTreeManager(zipImporter, !exportMetaData.isFullExport());

		zipContainsSources = AbapGitImporterUtils.isZipFileContainingAbapSources(zipFile);

		// With an empty repository there is no last commit, so EPOCH serves as the lower bound for
		// the commit times of the clusters.
		Instant lastCommitTime = Instant.EPOCH;
		if (!zipImporter.isInitialRepository()) {
			lastCommitTime = zipImporter.getLastCommitTime();
		}
		if (zipContainsSources) {
			Set<String> metadataFiles = ZipToGitImporterUtils.findMatchingFilesInExport(OBJECT_META_DATA_FILE_PATTERN, zipFile);
			// The object metadata is read only when the zip has sources. Every later use of
			// objectMetaData is on a path that checks zipContainsSources or needs the extracted
			// files. Otherwise it keeps the value from an earlier zip, or null.
			objectMetaData = new ObjectMetaData("ABAP Importer", exportMetaData.getToTime(), lastCommitTime,
					exportMetaData.getTimeZone(), maxCommitGapSeconds);
			ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, metadataFiles, new ZipToGitImporterUtils.IXmlTableProcessor() {
				@Override
				public void processXml(String content) throws GitBridgeException {
					objectMetaData.readRecords(content);
				}
			}, "object metadata file");
		}

		// The BW path mapping must be set before any extraction, so that included files land at
		// their BW object paths.
		zipImporter.setPathTransformation(createBwPathTransformation());
		// Making HEAD the reset revision means a failed import drops only this zip's changes.
		zipImporter.useHeadAsResetRevision();
		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zipFile);
	}

	/**
	 * Commits the zip-file, determines if a coverage commit needs to be made and
	 * consequently either performs the coverage commit or not. Returns whether the
	 * coverage data is outdated, and if a coverage commit took place or not.
	 */
	private UpdateResult commitFilesAndCoverage(String message, List<String> exporterLogMessages)
			throws GitBridgeException {
		Instant commitTime = readExportFinishedTime(exporterLogMessages);

		boolean codeCommitPerformed = commit(GENERIC_USER_NAME, commitTime, message);
		// The coverage and object-path commits use the same time as the code commit. They are made
		// only after it, so in git they are the newest commits.
		boolean coverageCommitPerformed = containsCoverage() && commitCoverageData(commitTime);
		// This is skipped, and stays false, when scov_collection.xml is missing, even if coverage
		// files are present.
		boolean isCoverageOutdated = containsCoverageMetaData() && isCoverageOutdatedOrMissing(commitTime);

		boolean thirdPartyPathsUpdated = exportMetaData.containsObjectPaths() && commitObjectPathsUpdate(commitTime);

		if (!codeCommitPerformed && !coverageCommitPerformed && !thirdPartyPathsUpdated) {
			return UpdateResult.create(isCoverageOutdated);
		}
		return UpdateResult.create(isCoverageOutdated, commitTime);
	}

	private record SAPExportLog(String severity, String detailedMessages) {
		private static final String ERROR = "ERROR";
		private static final String WARNING = "WARN";

		private boolean hasErrorSeverity() {
			return ERROR.equals(severity);
		}
	}
	private static List<SAPExportLog> collectSAPExportLogs(List<String> exporterLogMessages) {
		List<SAPExportLog> sapExportLogs = new ArrayList<>();

		String lastSeverity = null;
		StringBuilder collectedMessages = new StringBuilder();
		for (String logMessage : exporterLogMessages) {
			Matcher m = EXPORTER_LOG_PATTERN.matcher(logMessage);
			if (m.matches()) {
				String currentSeverity = m.group(1);
				String currentMessage = m.group(2);
				if (!currentSeverity.equals(lastSeverity)) {
					// The first flush always adds an entry with null severity and empty text, and
					// a log without any matching line produces only that entry.
					// logAbapExportMessage returns early on empty text before it switches on
					// severity, so the null never reaches the switch.
					sapExportLogs.add(new SAPExportLog(lastSeverity, collectedMessages.toString()));
					lastSeverity = currentSeverity;
					collectedMessages = new StringBuilder();
				}
				// Each message is preceded by a newline, so the collected text always starts with
				// a line break. The log output relies on this to put the exporter's messages on
				// their own lines after the fixed prefix.
				collectedMessages.append("\n").append(currentMessage);
			}
		}
		// This flushes the last run, which the loop closes only when the severity changes.
		sapExportLogs.add(new SAPExportLog(lastSeverity, collectedMessages.toString()));
		return sapExportLogs;
	}

	/**
	 * Parses the exported log message and logs it with the corresponding log level.
	 */
	private static void logAbapExportMessage(String severity, String exporterMessage) {
		if (StringUtils.isEmpty(exporterMessage)) {
			return;
		}
		String message = " occurred during ABAP export in SAP system" + exporterMessage;
		switch (severity) {
		case SAPExportLog.ERROR:
			LOGGER.error("Error " + message);
			break;
		case SAPExportLog.WARNING:
			LOGGER.warn("Warning " + message);
			break;
		default:
			break;
		}
	}

	private UpdateResult performIncrementalCommits() throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters;
		if (zipContainsSources) {
			commitClusters = objectMetaData.buildCommitClusters();
		} else {
			commitClusters = Collections.emptySortedSet();
		}

		/* Perform commit for the object deletions and moves, to avoid
		 * out-dated data in commits due to code changes */
		boolean codeCommitPerformed = updateDeletionsAndMoves(getFirstOrLastCommitTime(commitClusters, true));

		extractZip();
		boolean clusteredCodeCommitPerformed = addAndCommitByCommitClusters(commitClusters);

		/* The coverage commit uses the time of the last commit cluster. */
		Instant commitTime = getFirstOrLastCommitTime(commitClusters, false);
		boolean containsCoverage = containsCoverage();
		boolean coverageCommitPerformed = containsCoverage && commitCoverageData(commitTime);
		// Unlike commitFilesAndCoverage, this depends on the presence of coverage files, not on
		// the metadata. isCoverageOutdatedOrMissing then returns false itself when the metadata is
		// missing.
		boolean isCoverageOutdated = containsCoverage && isCoverageOutdatedOrMissing(commitTime);

		// The object-path files are not committed on incremental imports.
		if (!codeCommitPerformed && !clusteredCodeCommitPerformed && !coverageCommitPerformed ) {
			return UpdateResult.create(isCoverageOutdated);
		}
		return UpdateResult.create(isCoverageOutdated, commitTime);
	}

	private UpdateResult performSynchronisationCommit(BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> updateProcessStatusReporter, List<String> exporterLogMessages) throws GitBridgeException {
		// A full export without sources would delete every file during synchronisation, so the
		// update is aborted and nothing is touched.
		if (!zipContainsSources) {
			String message = "Full synchronisation could not proceed because no ABAP source files in " + zipFile + ". Aborting.";
			LOGGER.error(message);
			updateProcessStatusReporter.accept(ERROR, message);
			return UpdateResult.nothingUpdated();
		}
		LOGGER.info("Synchronizing repository with full export.");
		/*
		 * to consider files that were changed or deleted after the full export's
		 * to-time.
		 */
		Set<String> filesToKeep = identifyFilesToKeep();

		// Remove all existing coverage and object path files. We always add
		// them together when we have complete data.
		zipImporter.deleteWorkTreeContent(Arrays.asList(COVERAGE_FOLDER_NAME, "objectPaths/"));

		return extractArchiveAndPerformCommit(exporterLogMessages, filesToKeep);
	}

	private UpdateResult extractArchiveAndPerformCommit(List<String> exporterLogMessages, Set<String> filesToKeep) throws GitBridgeException {
		List<String> filesInZip = extractZip();
		// Now checkout all files from filesToKeep
		zipImporter.replaceWithHead(new ArrayList<>(filesToKeep));
		addFilesFromFullSynchronizationToGit(filesInZip, filesToKeep);
		// The metadata files (object_meta_data.xml, ...) are files for Melnevo,
		// they actually don't belong to the ABAP repository.
		abapFileMetadataManager.createAndAddMetadataFilesToGit(filesInZip, objectMetaData);

		try {
			// The work-tree map is rebuilt after files were restored and deleted. The
			// code-inspector alignment below looks up paths in this map, so the order matters.
			workTreeManager.reset();
		} catch (InconsistentAbapRepositoryException e) {
			throw new GitBridgeException("Inconsistent ABAP repository detected after refreshing work tree with full synchronisation from " + zipFile.getName(), e);
		}
		// Now check whether we need to adapt the checked out code inspector results
		alignCodeInspectorFilesWithAbapFiles(filesToKeep);

		zipImporter.update();

		UpdateResult gitOperationResult = commitFilesAndCoverage(COMMIT_MESSAGE_SYNCHRONIZATION, exporterLogMessages);
		zipImporter.runAutoGarbageCollection();
		return gitOperationResult;
	}

	/**
	 * Identifies the files that need to be kept because they have been changed in the
	 * repository since the export's to-time.
	 * <p/>
	 * It also includes the currently contained code inspector files.
	 */
	private Set<String> identifyFilesToKeep() throws GitBridgeException {
		// A newly modifiable set is assumed here, because the sci files are added to it below.
		Set<String> filesToKeep = zipImporter.getChangedFilesSince(exportMetaData.getToTime());

		Set<String> sciFiles;
		if (codeInspectorImporter.containsCodeInspectorResults()) {
			// file names here are deduced from the abap files, so we need to remove
			// the ones not existing
			sciFiles = filesToKeep.stream()
					.filter(AbapUtils::isAbapRepositoryObjectFile)
					.map(CodeInspectorGitUtils::buildCodeInspectorFileName)
					.filter(sciFile -> new File(zipImporter.getWorkTree(), sciFile).isFile())
					.collect(Collectors.toSet());
		} else {
			// when we don't have code inspector results, we just keep whatever we already have
			sciFiles = CollectionUtils.asHashSet(zipImporter.findPathsInWorkTree("**.sci"));
		}
		filesToKeep.addAll(sciFiles);
		return filesToKeep;
	}

	/**
	 * Adds all files added by {@linkplain #extractArchiveAndPerformCommit(List, Set)} to the git repository.
	 * <p/>
	 * ABAP files that are kept keep their HEAD version; extracted copies of kept files
	 * that were moved are deleted. All other extracted files are added.
	 */
	private void addFilesFromFullSynchronizationToGit(List<String> filesInZip, Set<String> filesToKeep) throws GitBridgeException {
		// Collectors.toMap throws if two kept files map to the same element name.
		Map<UniqueAbapElementName, String> keepFilesToAbapElementMap = filesToKeep.stream()
				.filter(AbapUtils::isAbapRepositoryObjectFile)
				.collect(Collectors.toMap(AbapUtils::createElementNameFromPath, Function.identity()));

		List<String> filesToAdd = new ArrayList<>();
		for (String fileInZip : filesInZip) {
			String fileToKeep = keepFilesToAbapElementMap.get(AbapUtils.createElementNameFromPath(fileInZip));

			// An element that is kept under a different path means it was moved after the export.
			// The extracted copy at the old path is deleted so that the element is not duplicated.
			if (fileToKeep == null) {
				// No file to keep for this element; the exported version is used
				filesToAdd.add(fileInZip);
			} else if (fileToKeep.equals(fileInZip)) {
				// same file path in export and local repo, no rename needed
			} else {
				// the file exists in HEAD, but has been moved to a different place
				try {
					FileSystemUtils.deleteFile(new File(zipImporter.getWorkTree(), fileInZip));
				} catch (IOException e) {
					throw new GitBridgeException("Unable to delete file " + fileInZip + " form work tree. The file is included in full update from " + zipFile.getName() + " but was meanwhile moved to " + fileToKeep, e);
				}
			}
		}
		add(filesToAdd);
	}

	/**
	 * After {@linkplain #identifyFilesToKeep()}, the code inspector files from the HEAD version
	 * might not be aligned with the abap files. This method corrects that, after the new abap
	 * files were added to the git work tree.
	 */
	private void alignCodeInspectorFilesWithAbapFiles(Set<String> sciFiles) throws GitBridgeException {
		// for each residual sci file, check whether the abap file exists
		for (String sciFile : sciFiles) {
			// The set contains ABAP files as well, and only the sci files are aligned.
			if (!sciFile.endsWith(".sci")) {
				continue;
			}
			String expectedAbapPath = CodeInspectorGitUtils.buildAbapFileName(sciFile);
			String actualAbapPath = workTreeManager.getWorkTreePathOfAbapFile(expectedAbapPath);
			if (expectedAbapPath.equals(actualAbapPath)) {
				continue; // abap file is at expected path, no need to perform any moves
			}

			// The ABAP file is gone, so its results are deleted. If it moved, the results follow
			// it.
			if (actualAbapPath == null) {
				zipImporter.delete(Collections.singletonList(sciFile), false);
			} else {
				String newSciFile = CodeInspectorGitUtils.buildCodeInspectorFileName(actualAbapPath);
				zipImporter.move(sciFile, newSciFile, false);
			}
		}
	}

	private Instant readExportFinishedTime(List<String> exporterLogMessages) {
		if (exportMetaData.getExportFinishedTime() != null) {
			return exportMetaData.getExportFinishedTime();
		}

		// This throws if the log is empty. The finish-time line is only looked for in the last
		// line.
		String lastLogLine = exporterLogMessages.get(exporterLogMessages.size() - 1);
		Matcher m = EXPORT_FINISHED_DATE_PATTERN.matcher(lastLogLine);
		if (m.matches()) {
			return AbapGitImporterUtils.buildExportLogDate(m.group(1), exportMetaData.getTimeZone()).toInstant();
		}

		LOGGER.warn("Unable to retrieve finish time for export, using export date to instead.");
		return exportMetaData.getToTime();
	}

	/**
	 * Adds the given abap element files to the git repository,
	 * but also informs the code inspector importer so that it can generate the correct
	 * code inspector result files, if necessary.
	 *
	 * @return true if any files have been added or updated, false otherwise
	 */
	private boolean add(List<String> elementPaths) throws GitBridgeException {
		boolean sourceFilesChanged = zipImporter.add(elementPaths);

		// On full exports, a change in the code-inspector results alone counts as a commit-worthy
		// change. Incremental exports regenerate the results only for sources that changed.
		if (exportMetaData.isFullExport()) {
			boolean sciFilesChanged = codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
			// for full exports, changed code inspector results count as a change, too
			return sourceFilesChanged || sciFilesChanged;
		} else if (sourceFilesChanged) {
			// otherwise results are only updated for changed sources
			codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
		}

		return sourceFilesChanged;
	}

	private UpdateResult performInitialImport(String sapSystemId, List<String> exporterLogMessages)
			throws GitBridgeException {
		if (!exportMetaData.isFullExport()) {
			LOGGER.warn(sapSystemId + ": Initial commit to Git repository does not seem to be a full export.");
		}
		LOGGER.info(sapSystemId + ": Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());

		List<String> elementPaths = extractZip();
		add(elementPaths);
		abapFileMetadataManager.updateMetadataFilesInGitRepo(new IntroducedGitChanges(elementPaths.stream().toList(), List.of(), Map.of(), false), objectMetaData);
		return commitFilesAndCoverage(COMMIT_MESSAGE_INITIAL_IMPORT, exporterLogMessages);
	}

	/**
	 * Extracts zip file and returns the local file system path of all extracted
	 * files.
	 */
	private List<String> extractZip() throws GitBridgeException {
		if (!zipContainsSources) {
			return Collections.emptyList();
		}

		return workTreeManager.extractZipAndUpdateWorkTreeMap(zipFile);
	}

	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(BW_TRANSFORMATIONS_XML,
				EBwTransformationFields.class, EBwTransformationFields.RSTRAN.name());
		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());
		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				EBwQueryFields.RSRREPDIR.name());

		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	/**
	 * Parses the given table dump xml file and returns the parsed records, one map
	 * per record.
	 * 
	 * {@link AbapTableDumpXmlHandler} explains the expected format of the xml files
	 * closer.
	 */
	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag)
			throws GitBridgeException {
		// A missing table file gives empty records, so BW path mapping is simply inactive for that
		// table.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.emptyList();
		}

		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag);
		String content = AbapGitImporterUtils.readXmlContent(zipFile, xmlFileName);
		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}

		return handler.getRecords();
	}

	/**
	 * Returns the commit time of the first or last commit cluster. If there are no
	 * commit clusters, the export's {@link ExportMetaData#getToTime()} is returned,
	 * or one millisecond after the last commit of the repository if that is later.
	 */
	private Instant getFirstOrLastCommitTime(SortedSet<CommitCluster> commitClusters, boolean first)
			throws GitBridgeException {
		if (commitClusters.isEmpty()) {
			// This keeps commit times from going backwards when the export's to-time is older than
			// HEAD.
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				// stay after the last commit
				return zipImporter.getLastCommitTime().plusMillis(1);
			}
			return exportMetaData.getToTime();
		}

		if (first) {
			return commitClusters.first().getCommitTime();
		}
		return commitClusters.last().getCommitTime();
	}

	/**
	 * Adds the work tree files corresponding to the elements of each commit cluster
	 * to the git repository. Commits are performed for each commit cluster in
	 * commitClusters, respectively.
	 * 
	 * @return Returns whether any commits were performed.
	 */
	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;

		for (CommitCluster commit : commitClusters) {
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());
			// A cluster with no actual file change creates neither metadata nor a commit.
			if (add(paths)) {
				abapFileMetadataManager.createAndAddMetadataFilesToGit(paths, objectMetaData);
				commitPerformed |= commit(commit.getCommitInfo(), commit.getCommitTime());
			}
		}

		return commitPerformed;
	}

	/**
	 * Removes deleted objects, moves package paths and moved elements, updates the
	 * metadata files and commits if any changes were made.
	 * 
	 * @param commitBefore Time which has to be before the first commit of the zip
	 * @return Whether files were moved/deleted, separated from regular commits.
	 */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		Map<String, String> movedElementsFromZipArchive = moveElements();

		// moved.xml entries count as a change only when workTreeManager returned an actual move.
		if (!filesRemoved && movedElementsFromZipArchive.isEmpty() && !packagesMoved) {
			return false;
		}

		IntroducedGitChanges gitChanges = zipImporter.getGitChangesFromSync();
		IntroducedGitChanges gitChangesWithMoves = new IntroducedGitChanges(
				gitChanges.addedAndChangedFiles(),
				gitChanges.deletedFiles(),
				movedElementsFromZipArchive,
				false);
		abapFileMetadataManager.updateMetadataFilesInGitRepo(gitChangesWithMoves, objectMetaData);

		// commit just before the given time
		return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
	}

	private boolean containsCoverage() {
		return Collections.list(zipFile.getEntries()).stream().map(ZipArchiveEntry::getName)
				.anyMatch(name -> COVERAGE_FILE_NAME_PATTERN.matcher(name).matches());
	}

	/**
	 * The coverage meta data is needed to check whether the coverage is up-to-date
	 */
	private boolean containsCoverageMetaData() {
		return zipFile.getEntry(SCOV_COLLECTION_XML) != null;
	}

	/**
	 * Copies all third-party object paths files into the "objectPaths" folder. One
	 * file per object type and all chunks combined into one file per object type.
	 * The files of the work tree and the zip are currently expected to use the same
	 * format.
	 */
	private boolean commitObjectPathsUpdate(Instant commitTime) throws GitBridgeException {
		ListMap<String, String> objectPathFileEntryNames = new ListMap<>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			Matcher matcher = OBJECT_PATHS_FILENAME_PATTERN.matcher(zipEntryName);
			if (matcher.matches()) {
				objectPathFileEntryNames.add(matcher.group(1), zipEntryName);
			}
		}

		// Delete all existing object path files. We always add them together
		// when we have complete data.
		File targetDir = new File(zipImporter.getWorkTree(), "objectPaths/");
		if (targetDir.exists()) {
			List<String> existingFiles = CollectionUtils.map(
					targetDir.listFiles(file -> file.getName().endsWith(".objectpaths")),
					file -> "objectPaths/" + file.getName());
			// The old files are deleted before new ones are written. An export with object paths
			// but no entries for a type drops that type's file.
			zipImporter.delete(existingFiles, true);
		}

		Set<String> objectTypeNames = objectPathFileEntryNames.getKeys();
		// getKeys may be null for an empty ListMap. The loop then fetches the keys again instead
		// of using this variable.
		if (objectTypeNames != null) {
			for (String objectTypeName : objectPathFileEntryNames.getKeys()) {
				String targetFilename = concatAndPrepareThirdPartyPathFiles(
						Objects.requireNonNull(objectPathFileEntryNames.getCollection(objectTypeName)),
						"objectPaths/" + objectTypeName + ".objectpaths");
				zipImporter.add(Collections.singletonList(targetFilename));
			}
		}

		return commit(GENERIC_USER_NAME, commitTime, "Third-party object paths");
	}

	/**
	 * Writes the contents of the given input files (of the zip file) into the given
	 * output file (in the work tree/git work-dir).
	 * 
	 * @param filenames      Zip-file-relative names of input files to concatenate
	 * @param targetFilename Work-tree-relative name of output file
	 * @return The target file name that was passed in
	 */
	private String concatAndPrepareThirdPartyPathFiles(List<String> filenames, String targetFilename)
			throws GitBridgeException {
		File targetFile = new File(zipImporter.getWorkTree(), targetFilename);
		try {
			FileSystemUtils.ensureParentDirectoryExists(targetFile);
			try (PrintWriter writer = new PrintWriter(targetFile, StandardCharsets.UTF_8)) {
				// The two header lines are fixed. Readers of the .objectpaths files expect them
				// before the CSV rows.
				writer.print("Melnevo object name to path format v1.\n"); // meta data about file
				writer.print("OBJTYPE;OBJNAME;PATH\n");
				// csv header
				for (String filename : filenames) {
					ThirdPartyPathsReader.readFromZipAndWriteCsv(filename, zipFile, writer);
					writer.flush();
				}
			}
		} catch (IOException e) {
			cleanUpAndThrowException(new GitBridgeException("Failed to write file " + targetFile, e),
					targetFile.toPath());
		}
		return targetFilename;
	}

	/**
	 * Copies all coverage files found in the new zip into the coverage folder of the
	 * work tree. Coverage are not required to be clustered in this implementation.
	 * Coverage file names are transformed to represent the test partition name. If a
	 * coverage file has no partition name it is treated as partition 'default'.
	 * Returns whether a commit was performed.
	 */
	private boolean commitCoverageData(Instant commitTime) throws GitBridgeException {
		List<String> coverageEntryNames = new ArrayList<>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			if (COVERAGE_FILE_NAME_PATTERN.matcher(zipEntryName).matches()) {
				coverageEntryNames.add(zipEntryName);
			}
		}

		List<String> pathsToAdd = prepareCoverageFiles(coverageEntryNames);
		zipImporter.add(pathsToAdd);

		return commit(GENERIC_USER_NAME, commitTime, COMMIT_MESSAGE_COVERAGE);
	}

	private List<String> prepareCoverageFiles(List<String> coverageEntryNames) throws GitBridgeException {
		List<String> pathsToAdd = new ArrayList<>();
		for (String coverageEntryName : coverageEntryNames) {
			String partitionName = getPartitionName(coverageEntryName);
			String coverageContent = AbapGitImporterUtils.readXmlContent(zipFile, coverageEntryName);
			// One file per partition. For example, procedure_covs_unit.xml becomes
			// coverage/unit.scov, and procedure_covs_.xml becomes coverage/default.scov.
			String path = COVERAGE_FOLDER_NAME + "/" + partitionName + "." + COVERAGE_EXTENSION;
			File targetFile = new File(zipImporter.getWorkTree(), path);

			try {
				FileSystemUtils.ensureParentDirectoryExists(targetFile);
				try (PrintWriter writer = new PrintWriter(targetFile, AbapUtils.ABAP_ENCODING)) {
					// The first line carries the all-delta option, for example "#all-delta=true".
					// Each following line is "methodKey->count", sorted by method key so that the
					// diffs stay stable.
					writer.println(COVERAGE_FILE_ALL_DELTA_OPTION + isAllDelta);
					AbapTraceUtils.readExecutionCounts(coverageContent).entrySet().stream()
							.sorted(Comparator.comparing(entry -> ((ScovIdFeature) entry.getKey()).getMethodKey()))
							.forEach(entry -> writer.println(entry.getKey().getMethodKey() + COVERAGE_FILE_COUNT_SEPARATOR + entry.getValue()));

					pathsToAdd.add(path);
				}
			} catch (IOException e) {
				cleanUpAndThrowException(new GitBridgeException("Failed to write file " + targetFile, e),
						targetFile.toPath());
			} catch (SolmeRioException e) {
				cleanUpAndThrowException(new GitBridgeException("Failed to parse file " + coverageEntryName, e),
						targetFile.toPath());
			}

		}
		return pathsToAdd;
	}

	/**
	 * A partly written target file is removed so that it is not committed later. The original
	 * error is always rethrown.
	 */
	private static void cleanUpAndThrowException(GitBridgeException gitBridgeException, Path path)
			throws GitBridgeException {
		try {
			Files.delete(path);
		} catch (IOException e) {
			LOGGER.warn("Could not delete file: " + path);
		}

		throw gitBridgeException;
	}

	/**
	 * The partition in which a coverage file has to be uploaded has to be determined
	 * by the creator of the zip file.
	 * 
	 * We currently support one coverage file per partition. The partition information
	 * is transferred through the file-name of the coverage file.
	 * 
	 * Files named with procedure_covs_[partition].xml are used for the partition
	 * [partition]. If the partition part of the name is empty then the
	 * fallback/default partition 'default' is used.
	 * 
	 * @param coverageEntryName The name of the zip entry for which a coverage file
	 *                          should be created. The partition name must have been
	 *                          encoded by the zip creator.
	 */
	private static String getPartitionName(String coverageEntryName) {
		Matcher matcher = COVERAGE_FILE_NAME_PATTERN.matcher(coverageEntryName);
		CCSMAssert.isTrue(matcher.matches(), "Filtered for matching entries before!");
		return StringUtils.defaultIfNullOrEmpty(matcher.group(1), COVERAGE_DEFAULT_PARTITION);
	}

	/**
	 * Uses coverage meta data to check if the coverage is outdated. Returns
	 * {@code true} if no collection date is known or the newest collection happened
	 * more than one hour before the commit time.
	 */
	private boolean isCoverageOutdatedOrMissing(Instant commitTime) throws GitBridgeException {
		if (!containsCoverageMetaData()) {
			LOGGER.warn(
					"No file with coverage metadata was found, therefore it cannot be checked whether the coverage is outdated.");
			return false;
		}

		ZoneOffset timeZone = exportMetaData.getTimeZone();
		String scovCollectionMetadata = AbapGitImporterUtils.readXmlContent(zipFile, SCOV_COLLECTION_XML);
		ScovCollectionReader reader = new ScovCollectionReader(timeZone);
		reader.readRecords(scovCollectionMetadata);

		Optional<Instant> newestCollectionDate = getLatest(reader.getCollectionDates().stream());
		// Coverage counts as fresh when the newest collection plus one hour is not before the
		// commit time. For example, a collection at 10:00 with a commit at 11:00 is fresh, and a
		// commit at 11:01 is outdated. No collection dates means outdated.
		if (!newestCollectionDate.isEmpty() && !newestCollectionDate.get().plus(DurationUtils.ONE_HOUR).isBefore(commitTime)) {
			return false;
		}

		LOGGER.error("Last SCOV collection happened more than one hour ago, SCOV likely became inactive.");
		return true;
	}

	/**
	 * Returns the latest date from the given stream of dates or {@link Optional#empty} if stream is empty.
	 */
	private static Optional<Instant> getLatest(Stream<Instant> instants) {
		return instants.sorted().reduce((older, newer) -> newer);
	}

	/**
	 * Common method for calling the wrapped zipImporter commit.
	 *
	 * @param userName User to commit as.
	 * @param commitTime Timestamp to commit.
	 * @param comment  Comment to use.
	 * @return Whether a commit was performed.
	 */
	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);
		String message = comment + StringUtils.LINE_SEPARATOR + "(" +
				exportMetaData.getSapSystemId().map(s -> "import from " + s + " ").orElse("") +
				"by " + zipFileName + ").";
		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"), commitTime, message, false);
	}

	/**
	 * Common method for calling the wrapped zipImporter commit.
	 *
	 * @param commitInfo Information regarding the originating user and commit message.
	 * @param commitTime Timestamp to commit.
	 * @return Whether a commit was performed.
	 */
	private boolean commit(CommitInfo commitInfo, Instant commitTime) throws GitBridgeException {
		String message = commitInfo.getCommitMessage();
		String sourceSapSystemId = commitInfo.getSapSourceSystem().orElse(null);
		String targetSapSystemId = exportMetaData.getSapSystemId().orElse(null);
		// The transport suffix is added only when both system ids are known and differ.
		// DIFFERENT_SOURCE_SYSTEM_PATTERN matches this "(transport from XYZ)" form.
		if (!Objects.equals(sourceSapSystemId, null)
				&& !Objects.equals(targetSapSystemId, null)
				&& !Objects.equals(sourceSapSystemId, targetSapSystemId)) {
			message = String.format("%s (transport from %s)",
					message, sourceSapSystemId);
		}
		return commit(commitInfo.getUserName(), commitTime, message);
	}

	/**
	 * Removes potential work tree paths of the given element - or dependants of the given elements - from the work tree.
	 *
	 * @throws GitBridgeException if a problem occurs during the file removal.
	 * @return true if any files were deleted, false otherwise
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();

		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		// A function group is removed through its includes found in the work tree. If none are
		// found, the element itself is removed.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}
		return workTreeManager.removeElementsFromWorkTree(elementsToDelete);
	}

	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup) throws GitBridgeException {
		if (!isFunctionGroupName(functionGroup)) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();
		return workTreeManager
				.getElementsFromWorkTree((element, path) -> {
					if (element.getObjectType() != EAbapObjectType.FUGR) {
						return false;
					}
					// Get potential abap-git name of object
					ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
					return parsedPath.getFunctionGroup().equals(functionGroupName);
				});
	}

	private static boolean isFunctionGroupName(UniqueAbapElementName elementName) {
		if (elementName.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		// Remove namespace
		String objectNameWithoutNamespace = StringUtils.getLastPart(elementName.getObjectName(), '/');

		// names starting with L or SAPL are not treated as function group names
		return !objectNameWithoutNamespace.startsWith("L") && !objectNameWithoutNamespace.startsWith("SAPL");
	}

	/**
	 * Removes files according to the deleted.xml file.
	 * 
	 * @return whether any files were deleted
	 */
	private boolean removeDeletedObjects() throws GitBridgeException {
		if (zipFile.getEntry("deleted.xml") == null) {
			return false;
		}

		String deletedXml = AbapGitImporterUtils.readXmlContent(zipFile, "deleted.xml");
		DeletedElementsReader reader = new DeletedElementsReader(deletedXml);
		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();

		boolean wereFilesDeleted = false;
		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}
		return wereFilesDeleted;
	}

	/**
	 * Moves files according to the moved.xml file.
	 * 
	 * @return mapping between element names and files that were moved
	 */
	private Map<String, String> moveElements() throws GitBridgeException {
		if (zipFile.getEntry("moved.xml") == null) {
			return Map.of();
		}

		String movedElementsXml = AbapGitImporterUtils.readXmlContent(zipFile, "moved.xml");
		Map<String, String> movedElements = new HashMap<>();
		MovedElementsReader reader = new MovedElementsReader(movedElementsXml);
		for (ElementMove move : reader.getMoves()) {
			moveElement(movedElements, move);
		}
		return movedElements;
	}

	/**
	 * Move an element
	 * @param movedElements The movedElements to be populated
	 * @param move The element movements to apply to the given movedElements
	 */
	private void moveElement(Map<String, String> movedElements, ElementMove move) throws GitBridgeException {
		UniqueAbapElementName element = move.getElement();
		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		if (!functionGroupIncludesForElement.isEmpty()) {
			for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
				Pair<String, String> movedElement = workTreeManager.moveElement(move, includeElement);
				if (movedElement != null) {
					movedElements.put(movedElement.getFirst(), movedElement.getSecond());
				}
			}
		} else {
			Pair<String, String> movedElement = workTreeManager.moveElement(move, element);
			if (movedElement != null) {
				movedElements.put(movedElement.getFirst(), movedElement.getSecond());
			}
			movedElements.putAll(moveClassAdditions(move, element));
		}
	}

	/**
	 * Moves class additions of a class
	 * @param move The element movements to apply to the given element's class additions
	 * @param element The class to be modified
	 * @return The new keys and values representing the class additions
	 */
	private Map<String, String> moveClassAdditions(ElementMove move, UniqueAbapElementName element)
			throws GitBridgeException {
		Map<String, String> movedElements = new HashMap<>();
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				Pair<String, String> movedElement = workTreeManager.moveElement(move, classAddition);
				if (movedElement != null) {
					movedElements.put(movedElement.getFirst(), movedElement.getSecond());
				}
			}
		}
		return movedElements;
	}

	private boolean movePackagePaths() throws GitBridgeException {
		if (zipFile.getEntry("changed_packages.xml") == null) {
			return false;
		}

		String changedPackagesPathsXml = AbapGitImporterUtils.readXmlContent(zipFile, "changed_packages.xml");
		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);
		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			if (StringUtils.isEmpty(sourcePath) || StringUtils.isEmpty(destinationPath)) {
				continue;
			}
			workTreeManager.movePath(sourcePath, destinationPath);
		}
		// The return value comes from the reader, not from whether movePath actually ran. Entries
		// with an empty path are skipped but still count.
		return reader.hasChanges();
	}

	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement) throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			// The element itself is excluded. The match compares the class name parsed from the
			// path with the object name.
			if (element.getObjectType() != EAbapObjectType.CLAS && element.getObjectType() != EAbapObjectType.INTF
					|| element.equals(classElement)) {
				return false;
			}
			// Get potential abap-git name of object
			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	@Override
	public void close() {
		// The zip is usually already closed by updateRepository's try-with-resources. This also
		// releases the git importer.
		FileSystemUtils.close(zipFile);
		zipImporter.close();
	}
}
