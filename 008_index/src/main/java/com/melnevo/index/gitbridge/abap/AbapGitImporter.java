package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;
import com.melnevo.index.testgap.abap.BwPathTransformation;
import com.melnevo.index.testgap.abap.structure.EBwDtpFields;
import com.melnevo.index.testgap.abap.structure.EBwQueryFields;
import com.melnevo.index.testgap.abap.structure.EBwTransformationFields;
import com.melnevo.index.testgap.abap.traces.AbapTraceUtils;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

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
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * Imports an ABAP export ZIP into the corresponding local git repository.
 */
public class AbapGitImporter implements AutoCloseable {

	public static final Pattern DIFFERENT_SOURCE_SYSTEM_PATTERN = Pattern.compile(".* \\(transport from [a-zA-Z0-9]{3}\\).*",
			Pattern.DOTALL);

	private static final String BW_QUERIES_XML = "bw_queries.xml";
	private static final String BW_DTPS_XML = "bw_dtps.xml";
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";
	private static final String SCOV_COLLECTION_XML = "scov_collection.xml";

	/** Commit message for commit after performing deletions and/ or moves. */
	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";

	/** Commit message for the second commit with scov coverage files. */
	private static final String COMMIT_MESSAGE_COVERAGE = "Coverage";

	/** Commit message when performing the initial import. */
	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";

	/**
	 * Commit message for commit that synchronizes the repository with a full
	 * export.
	 */
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Synchronization after full ABAP export";

	/**
	 * Pattern for the line in the export log that contains the time at which the
	 * export finished. Note that this is not the same as the export start time, as
	 * exports can take hours and we use this time to see the modifications that
	 * have happened during the export.
	 */
	private static final Pattern EXPORT_FINISHED_DATE_PATTERN = Pattern
			.compile(".*Export finished: (\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d).*");

	private static final Pattern COVERAGE_FILE_NAME_PATTERN = Pattern.compile("procedure_covs_([^/]*).xml");

	/**
	 * Name of the procedure trace collection partition used for traces without a
	 * partition name.
	 */
	private static final String COVERAGE_DEFAULT_PARTITION = "default";

	/**
	 * The folder name in the ABAP git repository where the coverage files are
	 * stored.
	 */
	private static final String COVERAGE_FOLDER_NAME = "coverage";

	private static final String COVERAGE_EXTENSION = "scov";

	/**
	 * Separator between node id and coverage counter in the coverage files.
	 */
	public static final String COVERAGE_FILE_COUNT_SEPARATOR = "->";

	/**
	 * Prefix of lines in the coverage files which contain options.
	 */
	public static final String COVERAGE_FILE_OPTION_PREFIX = "#";

	/**
	 * Coverage file option for storing the information if the coverage is all-delta
	 * or not.
	 */
	public static final String COVERAGE_FILE_ALL_DELTA_OPTION = COVERAGE_FILE_OPTION_PREFIX + "all-delta=";

	private static final String CODE_INSPECTOR_VARIANT_PREFIX = "INFO : Code Inspector variant:";
	private static final String MELNEVO_CONNECTOR_VERSION_PREFIX = "INFO : Melnevo Connec";
	private static final String SAP_SYSTEM_VERSION_PREFIX = "INFO : SAP ABAP Software Component";
	private static final String SAP_BASIS_VERSION_PREFIX = "INFO : SAP_BASIS Software Component";

	private static final Pattern EXPORTER_LOG_PATTERN = Pattern.compile("^(INFO|WARN|ERROR) : (.*)$");

	private static final Pattern OBJECT_PATHS_FILENAME_PATTERN = Pattern.compile("all_object_paths_([^/_]*)(_\\d+)?.xml");

	/** The log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name used for the commit and the email.
	 */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** Pattern for the abap type file. */
	private static final Pattern OBJECT_META_DATA_FILE_PATTERN = Pattern.compile("object_meta_data(_\\d+)?.xml");

	/**
	 * Encapsulates the imported content.
	 */
	private final ZipToGitImporter zipImporter;

	/**
	 * The current {@link ZipFile} to import.
	 */
	private ZipFile zipFile;

	/**
	 * Manager to obtain paths in the Git working tree for elements in ABAP export
	 * ZIP file.
	 */
	private AbapWorkTreeManager workTreeManager;

	/**
	 * Data of the meta_data.txt file of the current export.
	 */
	private ExportMetaData exportMetaData;

	/**
	 * Whether the current export contains ABAP source files. If not, no analysis
	 * commit is performed and coverage files are not updated in the repository.
	 * This is a decision of the SAPConnector as it does not make sense to update
	 * the coverage if there will not be an analysis in Melnevo yet.
	 */
	private boolean zipContainsSources;

	/**
	 * Data of the object_meta_data XML files of the current export.
	 */
	private ObjectMetaData objectMetaData;

	/** The domain used for building user email addresses for commits. */
	private final String emailDomain;

	/**
	 * Maximum number of seconds until a different commit time is used in the git
	 * history. If the times of two consecutive actions is less than this value
	 * apart, they should take place at the same commit time. See
	 * {@link CommitCluster}.
	 */
	private final int maxCommitGapSeconds;

	/** Whether the collected coverage is all-delta or not. */
	private final boolean isAllDelta;

	/** Metadata of ABAP (source and build) files required by Melnevo. */
	private final AbapFileMetadataManager abapFileMetadataManager;
	/** Importer for DB based Code Inspector results. */
	private CodeInspectorGitImporter codeInspectorImporter;

	/**
	 * The version of the Melnevo connector as returned by the connector in the
	 * export log.
	 */
	private String connectorVersion;

	/** The application server version as returned by the connector in the export log. */
	private String applicationServerVersion;

	/** The basis version as returned by the connector in the export log. */
	private String basisVersion;

	/**
	 * Creates a new AbapGitImporter for the given target directory.
	 * 
	 * @param gitRepositoryLocation The directory of the repository. If the directory
	 *                              exists, it is expected to be a git directory, otherwise a new git repository will
	 *                              be created here.
	 */
	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain, int maxCommitGapSeconds, boolean isAllDelta) throws GitBridgeException {
		zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		abapFileMetadataManager = new AbapFileMetadataManager(zipImporter);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.isAllDelta = isAllDelta;
	}

	/**
	 * Commits an ABAP export zip to the repository.
	 *
	 * Any error is turned to {@link GitBridgeException}, and thrown.
	 *
	 * @param sapSystemId The name of the SAP system
	 * @param file        The ABAP export zip file that should be committed to the
	 *                    repository.
	 * @return {@link UpdateResult} encompassing result. Never <code>null</code>.
	 */
	public UpdateResult updateRepository(String sapSystemId, CanonicalFile file,
			SapConnectionStatusPersister connectionStatusPersister) throws GitBridgeException {
		// The ZIP stays open only for this call; zipFile keeps the reference for the helper
		// methods, so they must not be used after this method returns.
		try (ZipFile zip = new ZipFile(file, AbapUtils.ABAP_ZIP_ENCODING);) {
			LOGGER.info(sapSystemId + ": processing file " + file);
			this.zipFile = zip;

			List<String> exporterLogMessages = StringUtils.splitLinesAsList(AbapGitImporterUtils.readTextContent(zipFile, "export_log.txt"));

			List<SAPExportLog> sapExportLogs = collectSAPExportLogs(exporterLogMessages);

			// if there is an error in any of the exporter threads, we report it but continue as not all
			// errors prohibit the import
			SAPExportLog recentErrorLog = null;
			// Every group is logged, but only the first ERROR group decides the connection status
			// reported after the import.
			for (SAPExportLog workerLog : sapExportLogs) {
				logAbapExportMessage(workerLog.severity, workerLog.detailedMessages);
				if (recentErrorLog == null && workerLog.hasErrorSeverity()) {
					// only show the first error we find
					recentErrorLog = workerLog;
				}
			}
			// Must run before performImportAndCommitResults, which relies on exportMetaData,
			// workTreeManager, objectMetaData and codeInspectorImporter being set here.
			prepareToImport(file);

			logInfosAndExtractVersions(exporterLogMessages);

			return performImportAndCommitResults(sapSystemId, file, exporterLogMessages, connectionStatusPersister, recentErrorLog);
		} catch (GitBridgeException e) {
			zipImporter.resetGit();
			String message = sapSystemId + ": Error during update of repository when importing " + file
					+ ". Repository reset: " + e.getMessage();
			connectionStatusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR, message);
			throw new GitBridgeException(message, e);
		} catch (IOException e) {
			String message = sapSystemId + ": Can't read zip file " + file + ": " + e.getMessage();
			connectionStatusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR, message);
			throw new GitBridgeException(message, e);
		}
	}

	/** Imports the {@code zipFile} and commits the changes to git. */
	private UpdateResult performImportAndCommitResults(String sapSystemId, CanonicalFile file, List<String> exporterLogMessages, SapConnectionStatusPersister connectionStatusPersister, SAPExportLog recentErrorLog) throws GitBridgeException {
		UpdateResult result;
		if (zipImporter.isInitialRepository()) {
			result = performInitialImport(sapSystemId);
		} else if (exportMetaData.isFullExport()) {
			result = performSynchronisationCommit(connectionStatusPersister, exporterLogMessages);
		} else {
			result = performIncrementalCommits();
		}

		// isInitialRepository is asked again after the commits; the initial branch commits, so
		// this check only holds if the importer still reports an initial repository after that.
		if ((zipImporter.isInitialRepository() || exportMetaData.isFullExport()) && zipContainsSources) {
			// this means we have done our first analysis or a full analysis, but none of these can happen
			// if no source files are contained
			result = result.withFullExportProcessed();
		}

		// Verifies that every extracted file was committed or restored, so stray work tree changes
		// surface as an error before the status is reported.
		zipImporter.checkCleanWorkTree(file.getName());

		String commitStatusMessage;
		if (result.isAnyCommitPerformed()) {
			commitStatusMessage = "";
			LOGGER.info(sapSystemId + ": " + file + " successfully committed to "
					+ zipImporter.getWorkTree().getAbsolutePath());
			reportUpdateProcessStatus(connectionStatusPersister, commitStatusMessage, recentErrorLog);
		} else {
			commitStatusMessage = sapSystemId
					+ ": No export was committed to local ABAP-Git repository because there was no change in code and coverage files. The export zip was archived.";
			reportUpdateProcessStatus(connectionStatusPersister, commitStatusMessage, recentErrorLog);
		}
		// The versions are those found by logInfosAndExtractVersions; any of them stays null if
		// its log line was missing.
		return result.withSapVersion(new SapVersion(applicationServerVersion, basisVersion, connectorVersion));
	}

	private static void reportUpdateProcessStatus(SapConnectionStatusPersister connectionStatusPersister,
												  String commitStatusMessage, SAPExportLog recentErrorLog) {
		if (recentErrorLog == null) {
			connectionStatusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.HEALTHY,
					commitStatusMessage);
		} else {
			// we do not want to to have this as the commit message if the state is ERROR
			// truncate the detailed message or we might overflow the DB
			connectionStatusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR,
					StringUtils.truncate(recentErrorLog.detailedMessages, 200) + "...");
		}
	}

	private void logInfosAndExtractVersions(List<String> exporterLogMessages) {
		int foundMessageCount = 0;
		for (String message : exporterLogMessages) {
			if (message.startsWith(MELNEVO_CONNECTOR_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				// For a line like "... Netweaver 7.50 (build)", the text between "Netweaver" and
				// the next '(' is taken, here "7.50".
				int netweaverIndex = message.indexOf("Netweaver");
				int netweaverEndIndex = netweaverIndex + "Netweaver".length();
				int parenthesisIndex = message.indexOf('(', netweaverEndIndex);
				// netweaverIndex is checked because with -1 the end index would point into the
				// message and give a wrong substring; the last bound always holds for a found
				// index.
				if (netweaverIndex >= 0 && parenthesisIndex >= 0 && parenthesisIndex <= message.length()) {
					connectorVersion = message.substring(netweaverEndIndex, parenthesisIndex).trim();
				} else {
					connectorVersion = "unknown melnevo connector version";
					LOGGER.error("Could not parse melnevo connector version from message " + message);
				}
			} else if (message.startsWith(SAP_SYSTEM_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				applicationServerVersion = StringUtils.stripPrefix(message, SAP_SYSTEM_VERSION_PREFIX).trim();
			} else if (message.startsWith(SAP_BASIS_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				basisVersion = StringUtils.stripPrefix(message, SAP_BASIS_VERSION_PREFIX).trim();
			} else if (message.startsWith(CODE_INSPECTOR_VARIANT_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
			}

			// Stops scanning once all four prefixes were seen; a prefix that appears twice also
			// counts, so the loop may end early with one version still unset.
			if (foundMessageCount == 4) {
				// we found all 4
				break;
			}
		}
	}

	// remove the log level prefixed from the exporter log message
	private static void logWithoutLogLevel(String message) {
		// Assumes the " : " separator exists, which holds for the prefixes checked by the caller;
		// a line without it would throw ArrayIndexOutOfBoundsException.
		String messageWithoutLogLevelPrefix = message.split(" : ", 2)[1];
		LOGGER.info(messageWithoutLogLevelPrefix);
	}

	/** Initializes the AbapGitImporter with details about the Zip which we want to import. */
	private void prepareToImport(CanonicalFile file) throws GitBridgeException {
		exportMetaData = new ExportMetaData(zipFile, file);
		// Incremental exports let the work tree manager keep existing mappings; full exports
		// rebuild it.
		workTreeManager = new AbapWorkTreeManager(zipImporter, !exportMetaData.isFullExport());
		zipContainsSources = AbapGitImporterUtils.isZipFileContainingAbapSources(zipFile);

		// EPOCH for an initial repository, so commit clustering has no lower bound on commit
		// times.
		Instant lastCommitTime = Instant.EPOCH;
		if (!zipImporter.isInitialRepository()) {
			lastCommitTime = zipImporter.getLastCommitTime();
		}

		// Object metadata is read only for exports with sources; otherwise objectMetaData keeps
		// its previous value or stays null, and the commit paths that use it are skipped via
		// zipContainsSources.
		if (zipContainsSources) {
			Set<String> metadataFiles = ZipToGitImporterUtils.findMatchingFilesInExport(OBJECT_META_DATA_FILE_PATTERN,
					zipFile);
			objectMetaData = new ObjectMetaData(GENERIC_USER_NAME, exportMetaData.getToTime(), lastCommitTime,
					exportMetaData.getTimeZone(), maxCommitGapSeconds);

			ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, metadataFiles,
					new ZipToGitImporterUtils.IXmlTableProcessor() {
						@Override
						public void processXml(String input) throws GitBridgeException {
							objectMetaData.readRecords(input);
						}
					}, "object metadata file");
		}

		zipImporter.setPathTransformation(createBwPathTransformation());
		// Sets the current HEAD as the target for resetGit, so an error in this import returns to
		// the state before it.
		zipImporter.useHeadAsResetRevision();
		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zipFile);
	}

	/**
	 * Commits both files and coverage with the given message.
	 *
	 * @see #commitCoverageData(Instant)
	 * @see #commit(String, Instant, String)
	 */
	private UpdateResult commitFilesAndCoverage(String message, Instant commitTime) throws GitBridgeException {
		boolean codeCommitPerformed = commit(GENERIC_USER_NAME, commitTime, message);
		// Short-circuit: coverage is committed only when the ZIP has coverage files, and code
		// commits come first so coverage lands in its own commit.
		boolean coverageCommitPerformed = containsCoverage() && commitCoverageData(commitTime);
		boolean isCoverageOutdated = containsCoverageMetaData()
				&& isCoverageOutdatedOrMissing(exportMetaData.getToTime());
		// The object paths commit also uses commitTime, so all three commits of one import share
		// the same time.
		boolean thirdPartyPathsUpdated = exportMetaData.containsObjectPaths() && commitObjectPathsUpdate(commitTime);

		if (codeCommitPerformed || coverageCommitPerformed || thirdPartyPathsUpdated) {
			// A commit time is reported only if at least one commit happened; otherwise only the
			// outdated flag is returned.
			return UpdateResult.create(isCoverageOutdated, commitTime);
		} else {
			return UpdateResult.create(isCoverageOutdated);
		}
	}

	private record SAPExportLog(
			String severity, String detailedMessages) {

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

				// A severity change closes the current group, so consecutive lines of equal
				// severity form one SAPExportLog. The first group added always has a null severity
				// and, if the log starts with a matching line, empty text.
				if (!currentSeverity.equals(lastSeverity)) {
					sapExportLogs.add(new SAPExportLog(lastSeverity, collectedMessages.toString()));
					// start a new export log
					lastSeverity = currentSeverity;
					collectedMessages = new StringBuilder();
				}

				collectedMessages.append("\n").append(currentMessage);
			}
		}

		// Flushes the last open group; with no matching lines at all, the list holds exactly one
		// entry with null severity and empty text.
		sapExportLogs.add(new SAPExportLog(lastSeverity, collectedMessages.toString()));

		return sapExportLogs;
	}

	private static void logAbapExportMessage(String severity, String exporterMessage) {
		// Skips the empty leading group, which also keeps the switch below from being reached with
		// a null severity, since switching on a null String throws a NullPointerException.
		if (StringUtils.isEmpty(exporterMessage)) {
			return;
		}
		// The exporter message already starts with a newline, so the detailed lines follow on
		// their own lines after this prefix.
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

	/**
	 * Performs incremental commits.
	 */
	private UpdateResult performIncrementalCommits() throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters;
		if (zipContainsSources) {
			commitClusters = objectMetaData.buildCommitClusters();
		} else {
			commitClusters = Collections.emptySortedSet();
		}
		// perform deletions and moves
		Instant getFirstOrLastCommitTimeBefore = getFirstOrLastCommitTime(commitClusters, true);
		boolean codeCommitPerformed = updateDeletionsAndMoves(getFirstOrLastCommitTimeBefore);

		// extract zip
		extractZip();

		// commit changes grouped in commit clusters
		boolean clusteredCodeCommitPerformed = addAndCommitByCommitClusters(commitClusters);

		// commit coverage files if the export contains coverage
		Instant commitTime = getFirstOrLastCommitTime(commitClusters, false);
		boolean containsCoverage = containsCoverage();
		boolean coverageCommitPerformed = containsCoverage && commitCoverageData(commitTime);
		// Unlike commitFilesAndCoverage, the outdated check here requires coverage files, not only
		// the coverage metadata file.
		boolean isCoverageOutdated = containsCoverage && isCoverageOutdatedOrMissing(exportMetaData.getToTime());

		if (codeCommitPerformed || clusteredCodeCommitPerformed || coverageCommitPerformed) {
			return UpdateResult.create(isCoverageOutdated, commitTime);
		} else {
			return UpdateResult.create(isCoverageOutdated);
		}
	}

	/**
	 * Performs the commit of a full synchronisation of the repository with an
	 * export.
	 */
	private UpdateResult performSynchronisationCommit(SapConnectionStatusPersister connectionStatusPersister, List<String> exporterLogMessages)
			throws GitBridgeException {
		// A full export without sources would otherwise delete the whole work tree, so it is
		// rejected and reported as an error.
		if (!zipContainsSources) {
			String message = "Full synchronisation could not proceed because no ABAP source files in " + zipFile
					+ ". Aborting.";
			LOGGER.error(message);
			connectionStatusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR, message);
			return UpdateResult.nothingUpdated();
		}
		LOGGER.info("Synchronizing repository with full export.");

		// delete all files in repository except recently changed files and code inspector results (sci)
		Set<String> filesToKeep = identifyFilesToKeep();
		// Delete coverage and object paths.
		zipImporter.deleteWorkTreeContent(Arrays.asList(COVERAGE_FOLDER_NAME, "objectPaths/"));
		return extractArchiveAndPerformCommit(exporterLogMessages, filesToKeep);
	}

	/**
	 * Replaces all files in the work tree with files extracted from the ZIP archive
	 * and performs a commit.
	 */
	private UpdateResult extractArchiveAndPerformCommit(List<String> exporterLogMessages, Set<String> filesToKeep) throws GitBridgeException {
		List<String> filesInZip = extractZip();
		// Full synchronization can cause inconsistencies in Git repository. Therefore
		// restore state of non-changed files that 
		// (a) are not part of the full export, or
		// (b) are moved in the full export.
		// This corresponds to a file-based commit.
		zipImporter.replaceWithHead(new ArrayList<>(filesToKeep));
		// add files contained in archive to synchronize content of work tree and Git repo
		addFilesFromFullSynchronizationToGit(filesInZip, filesToKeep);
		// metadata files need to be updated, as well (rename/ delete/ add)
		abapFileMetadataManager.createAndAddMetadataFilesToGit(filesInZip, objectMetaData);
		try {
			// The work tree map is rebuilt after the full replacement; an inconsistent state
			// aborts and the caller resets git.
			workTreeManager.reset();
		} catch (InconsistentAbapRepositoryException e) {
			throw new GitBridgeException("Inconsistent ABAP repository detected after refreshing work tree with full synchronisation from "
					+ zipFile.getName(), e);
		}
		// moves, updates and deletions of code inspector results need to be aligned as
		// well
		alignCodeInspectorFilesWithAbapFiles(filesToKeep);

		zipImporter.update();

		// now that everything has been updated, perform the commit
		Instant exportFinishedTime = readExportFinishedTime(exporterLogMessages);
		UpdateResult gitOperationResult = commitFilesAndCoverage(COMMIT_MESSAGE_SYNCHRONIZATION, exportFinishedTime);

		// Full synchronisations rewrite many objects, so garbage collection is triggered here
		// rather than after incremental imports.
		zipImporter.runAutoGarbageCollection();
		return gitOperationResult;
	}

	/** Determines files that must be kept in the work tree because they were not present in the given archive. */
	private Set<String> identifyFilesToKeep() throws GitBridgeException {
		// Files changed in git after the export's end time are newer than the export content and
		// must survive the synchronisation.
		Set<String> filesToKeep = zipImporter.getChangedFilesSince(exportMetaData.getToTime());

		// get ALL sci files of the file to keep.
		Set<String> sciFiles;
		if (codeInspectorImporter.containsCodeInspectorResults()) {
			// Keeps only sci files that already exist next to the kept ABAP files; the export's
			// own Code Inspector results replace the rest.
			sciFiles = filesToKeep.stream()
					.filter(AbapUtils::isAbapRepositoryObjectFile)
					.map(CodeInspectorGitUtils::buildCodeInspectorFileName)
					.filter(sciFile -> new File(zipImporter.getWorkTree(), sciFile).isFile()).collect(Collectors.toSet());
		} else {
			// No DB based Code Inspector results in the export, therefore keep
			// pre-existing sci files.
			sciFiles = CollectionUtils.asHashSet(zipImporter.findPathsInWorkTree("**.sci"));
		}
		filesToKeep.addAll(sciFiles);
		return filesToKeep;
	}

	/**
	 * Extracts given path to the work tree and also handles moves from the file
	 * name/ object type order in the map to the order of the archive.
	 */
	private void addFilesFromFullSynchronizationToGit(List<String> filesInZip, Set<String> filesToKeep) throws GitBridgeException {
		// Throws IllegalStateException if two kept files map to the same element name, because
		// toMap rejects duplicate keys.
		Map<UniqueAbapElementName, String> keepFilesToAbapElementMap = filesToKeep.stream()
				.filter(AbapUtils::isAbapRepositoryObjectFile)
				.collect(Collectors.toMap(AbapUtils::createElementNameFromPath, Function.identity()));

		List<String> filesToAdd = new ArrayList<>();
		for (String fileInZip : filesInZip) {
			// lookup path in filesToKeep
			String fileToKeep = keepFilesToAbapElementMap.get(AbapUtils.createElementNameFromPath(fileInZip));
			if (fileToKeep == null) {
				// it is a moved or newly added file that needs to be added to git
				filesToAdd.add(fileInZip);
				continue;
			}
			if (fileToKeep.equals(fileInZip)) {
				// it is present with same path in git -> can be overwritten in work tree
				continue;
			}
			// there is a file in filesToKeep that needs to be moved to the place where the element in the zip is.
			try {
				// The element was moved in git after the export, so the export's copy at the old
				// location is removed and the kept file stays where it is.
				FileSystemUtils.deleteFile(new File(zipImporter.getWorkTree(), fileInZip));
			} catch (IOException e) {
				throw new GitBridgeException("Unable to delete file " + fileInZip + " form work tree. "
						+ "The file is included in full update from " + zipFile.getName()
						+ " but was meanwhile moved to " + fileToKeep, e);
			}
		}
		// Only new or moved files are added here; files at unchanged paths are already tracked and
		// were restored from HEAD above.
		add(filesToAdd);
	}

	private void alignCodeInspectorFilesWithAbapFiles(Set<String> sciFiles) throws GitBridgeException {
		for (String sciFile : sciFiles) {
			// Skips the ABAP files in the set; only sci files are aligned.
			if (!sciFile.endsWith(".sci")) {
				continue;
			}
			String expectedAbapPath = CodeInspectorGitUtils.buildAbapFileName(sciFile);
			String actualAbapPath = workTreeManager.getWorkTreePathOfAbapFile(expectedAbapPath);

			if (expectedAbapPath.equals(actualAbapPath)) {
				// sci file is already aligned with its ABAP file
				continue;
			}

			if (actualAbapPath == null) {
				// there was a deletion, all scis can be removed
				zipImporter.delete(Collections.singletonList(sciFile), false);
				continue;
			}
			// align sci file with abap file
			String newSciFile = CodeInspectorGitUtils.buildCodeInspectorFileName(actualAbapPath);
			zipImporter.move(sciFile, newSciFile, false);
		}
	}

	/**
	 * Reads the time at which the export finished from the {@code exportLog}. If it
	 * cannot be found, the {code meta_data.txt#toTime} is used.
	 */
	private Instant readExportFinishedTime(List<String> exporterLogMessages) {
		if (exportMetaData.getExportFinishedTime() != null) {
			return exportMetaData.getExportFinishedTime();
		}

		// Throws NoSuchElementException on an empty log; only the last line is checked for the
		// finish time.
		String lastLogLine = exporterLogMessages.getLast();
		Matcher m = EXPORT_FINISHED_DATE_PATTERN.matcher(lastLogLine);
		if (m.matches()) {
			return AbapGitImporterUtils.buildExportLogDate(m.group(1), exportMetaData.getTimeZone()).toInstant();
		}

		LOGGER.warn("Unable to retrieve finish time for export, using export date to instead.");
		return exportMetaData.getToTime();
	}

	/**
	 * Performs git add operation collecting the given elements.
	 *
	 * @param elementPaths - paths of written elements.
	 */
	private boolean add(List<String> elementPaths) throws GitBridgeException {
		boolean sourceFilesChanged = zipImporter.add(elementPaths);
		// In full exports sci files are refreshed even when no source changed, because Code
		// Inspector results may differ on their own.
		if (exportMetaData.isFullExport()) {
			boolean sciFilesChanged = codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
			return sourceFilesChanged || sciFilesChanged;
		}
		// In incremental exports, Code Inspector results are updated only for paths whose sources
		// actually changed.
		if (sourceFilesChanged) {
			codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
		}
		return sourceFilesChanged;
	}

	/**
	 * Creates new git repository for first imported object.
	 */
	private UpdateResult performInitialImport(String sapSystemId) throws GitBridgeException {
		if (!exportMetaData.isFullExport()) {
			LOGGER.warn(sapSystemId
					+ ": Initial commit to Git repository does not seem to be a full export.");
		}
		LOGGER.info(sapSystemId + ": Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());

		List<String> elementPaths = extractZip();
		add(elementPaths);
		// The initial import reports every extracted path as added, with no deletions or moves, so
		// metadata is created for all of them.
		abapFileMetadataManager.updateMetadataFilesInGitRepo(new ZipToGitImporter.IntroducedGitChanges(elementPaths.stream().toList(), List.of(), Map.of(), false), objectMetaData);
		return commitFilesAndCoverage(COMMIT_MESSAGE_INITIAL_IMPORT, exportMetaData.getToTime());
	}

	/**
	 * Extracts the exported ZIP file into the work tree.
	 */
	private List<String> extractZip() throws GitBridgeException {
		if (!zipContainsSources) {
			return Collections.emptyList();
		}
		return workTreeManager.extractZipAndUpdateWorkTreeMap(zipFile);
	}

	/**
	 * Creates a new {@link BwPathTransformation} based on the content of the
	 * important table dumps from the ABAP system.
	 */
	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(
				BW_TRANSFORMATIONS_XML, EBwTransformationFields.class, EBwTransformationFields.RSTRAN.name());
		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());
		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				EBwQueryFields.RSRREPDIR.name());
		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	/**
	 * Parses a serialized SAP table dump to a record structure.
	 *
	 * @param xmlFileName Name of the XML file in the {@link #zipFile} to parse.
	 * @param enumClass   Enum class denoting the field list in the SAP table.
	 * @param recordTag   The XML tag to use to recognize records in the XML file.
	 */
	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {
		// A missing table dump yields no records rather than an error, so exports without BW data
		// still import.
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

	/** Returns either first or last commit time from a list of commit clusters. */
	private Instant getFirstOrLastCommitTime(SortedSet<CommitCluster> commitClusters, boolean first)
			throws GitBridgeException {
		if (commitClusters.isEmpty()) {
			// Reads the last commit time, which fails on a repository without commits; callers
			// only reach this for non-initial repositories.
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				// If we do not have time information but have commits in the master repo, the
				// last commit time is the maximum time information we have.
				// If updateDeletionsAndMoves() already committed with the exact commit time,
				// we here need to modify the commit time by one millisecond. Otherwise there won't
				// be a commit.
				return zipImporter.getLastCommitTime().plusMillis(1);
			}
			// Otherwise, we have no time information anyway, so use toTime
			return exportMetaData.getToTime();
		}
		if (first) {
			return commitClusters.first().getCommitTime();
		}
		return commitClusters.last().getCommitTime();
	}

	/**
	 * Expects {@code workDirectory} filled with all the updated files and performs
	 * the commit clustering stored in {@code objectMetaData} deployed as git
	 * commits.
	 */
	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters)
			throws GitBridgeException {
		boolean commitPerformed = false;
		for (CommitCluster commit : commitClusters) {
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());
			// Metadata files and the commit are produced only when adding the cluster's paths
			// changed something.
			if (add(paths)) {
				abapFileMetadataManager.createAndAddMetadataFilesToGit(paths, objectMetaData);
				commitPerformed |= commit(commit.getCommitInfo(), commit.getCommitTime());
			}
		}
		return commitPerformed;
	}

	/**
	 * Performs deletions and moves in {@link #zipFile} and commits them to the
	 * repository using the internal commit time.
	 */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		Map<String, String> movedElementsFromZipArchive = moveElements();
		// Returns early so no metadata update or empty commit happens when nothing was removed or
		// moved.
		if (!filesRemoved && movedElementsFromZipArchive.isEmpty() && !packagesMoved) {
			return false;
		}

		ZipToGitImporter.IntroducedGitChanges gitChanges = zipImporter.getGitChangesFromSync();
		ZipToGitImporter.IntroducedGitChanges gitChangesWithMoves = new ZipToGitImporter.IntroducedGitChanges(gitChanges.addedAndChangedFiles(),
				gitChanges.deletedFiles(), movedElementsFromZipArchive, false);
		abapFileMetadataManager.updateMetadataFilesInGitRepo(gitChangesWithMoves, objectMetaData);
		// One millisecond before the given time so this commit sorts before the first clustered
		// commit at that time.
		return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
	}

	/**
	 * Returns true if the current {@link #zipFile} contains coverage files.
	 */
	private boolean containsCoverage() {
		return Collections.list(zipFile.getEntries()).stream().map(ZipArchiveEntry::getName)
				.anyMatch(name -> COVERAGE_FILE_NAME_PATTERN.matcher(name).matches());
	}

	/**
	 * Returns true if the {@link #zipFile} contains meta data files for coverage.
	 */
	private boolean containsCoverageMetaData() {
		return zipFile.getEntry(SCOV_COLLECTION_XML) != null;
	}

	/**
	 * Commits the object-paths 3rd-party path data to the repository.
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

		// delete all existing object paths first
		File targetDir = new File(zipImporter.getWorkTree(), "objectPaths/");
		if (targetDir.exists()) {
			// listFiles only returns null if targetDir is not a directory despite existing.
			List<String> existingFiles = CollectionUtils
					.map(targetDir.listFiles(file -> file.getName().endsWith(".objectpaths")),
							file -> "objectPaths/" + file.getName());
			// All object path files are deleted and rewritten from the export, so types missing
			// from the export lose their file.
			zipImporter.delete(existingFiles, true);
		}

		// Iterate through all object types, concat their pathData files and write
		// them to the repository
		Set<String> objectTypeNames = objectPathFileEntryNames.getKeys();
		// Iterates over getKeys again instead of the checked set; both come from the same ListMap.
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
	 * For each set of ABAP Object Names and their path data contained in input CSV
	 * files, the records are concatenated and written to a target file in the git
	 * repository.
	 */
	private String concatAndPrepareThirdPartyPathFiles(List<String> filenames, String targetFilename)
			throws GitBridgeException {
		File targetFile = new File(zipImporter.getWorkTree(), targetFilename);

		try {
			FileSystemUtils.ensureParentDirectoryExists(targetFile);
			try (PrintWriter writer = new PrintWriter(targetFile, StandardCharsets.UTF_8)) {
				// add document headers
				writer.print("Melnevo object name to path format v1.\n");
				// the header for the csv data
				writer.print("OBJTYPE;OBJNAME;PATH\n");

				// iterate through input files and write resulting records to output file
				for (String filename : filenames) {
					ThirdPartyPathsReader.readFromZipAndWriteCsv(filename, zipFile, writer);
					writer.flush();
				}
			}
		} catch (IOException e) {
			// Removes the partly written file so no truncated file is added to git; the method
			// always throws here.
			cleanUpAndThrowException(new GitBridgeException("Failed to write file " + targetFile, e), targetFile.toPath());
		}
		return targetFilename;
	}

	/**
	 * Commits the coverage in the {@link #zipFile} to the repository.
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

	/**
	 * The coverage is stored for each procedure partition in a separate scov file
	 * sorted by their method keys. These coverage files are stored in the coverage
	 * folder in the repository.
	 */
	private List<String> prepareCoverageFiles(List<String> coverageEntryNames) throws GitBridgeException {
		List<String> pathsToAdd = new ArrayList<>();
		for (String coverageEntryName : coverageEntryNames) {
			String partitionName = getPartitionName(coverageEntryName);
			String coverageContent = AbapGitImporterUtils.readXmlContent(zipFile, coverageEntryName);
			// Example: procedure_covs_Custom.xml is written to coverage/Custom.scov; an empty
			// partition name gives coverage/default.scov.
			String path = COVERAGE_FOLDER_NAME + "/" + partitionName + "." + COVERAGE_EXTENSION;
			File targetFile = new File(zipImporter.getWorkTree(), path);
			try {
				FileSystemUtils.ensureParentDirectoryExists(targetFile);
				try (PrintWriter writer = new PrintWriter(targetFile, AbapUtils.ABAP_ENCODING)) {
					// The first line records the all-delta option; readers expect option lines to
					// start with the # prefix.
					writer.println(COVERAGE_FILE_ALL_DELTA_OPTION + isAllDelta);
					// Sorted by method key so the same counts always give the same file content
					// and git sees no spurious change.
					AbapTraceUtils.readExecutionCounts(coverageContent).entrySet().stream()
							.sorted(Comparator.comparing(entry -> entry.getKey().getMethodKey()))
							.forEach(entry -> writer.println(
									entry.getKey().getMethodKey() + COVERAGE_FILE_COUNT_SEPARATOR + entry.getValue()));
					pathsToAdd.add(path);
				}
			} catch (IOException e) {
				cleanUpAndThrowException(new GitBridgeException("Failed to write file " + targetFile, e),
						targetFile.toPath());
			} catch (SolmeRioException e) {
				cleanUpAndThrowException(new GitBridgeException("Failed to parse file " + coverageEntryName, e), targetFile.toPath());
			}
		}
		return pathsToAdd;
	}

	/**
	 * Always throws the given exception; a failing delete is only logged so it does not hide the
	 * original error.
	 */
	private static void cleanUpAndThrowException(GitBridgeException gitBridgeException, Path path) throws GitBridgeException {
		try {
			Files.delete(path);
		} catch (IOException e) {
			LOGGER.warn("Could not delete file: " + path);
		}
		throw gitBridgeException;
	}

	/**
	 * Returns the name of the partition for the given {@code coverageEntryName}.
	 * The name of the partition is given by the file name of the ZIP entry and thus
	 * resides between the {@code procedure_covs_} prefix and the {@code .xml} file
	 * name suffix. If the partition name was empty we return
	 * {@link #COVERAGE_DEFAULT_PARTITION}
	 *
	 * Example: {@code "procedure_covs_Custom.xml"} ->
	 * {@code Custom}
	 */
	private static String getPartitionName(String coverageEntryName) {
		Matcher matcher = COVERAGE_FILE_NAME_PATTERN.matcher(coverageEntryName);
		CCSMAssert.isTrue(matcher.matches(), "Filtered for matching entries before!");
		// Example: procedure_covs_.xml has an empty group and maps to "default".
		return StringUtils.isEmptyOrElse(matcher.group(1), COVERAGE_DEFAULT_PARTITION);
	}

	/**
	 * Determines whether the newest SAP collection for the procedure traces is
	 * newer than 1 hour before the {@code exportIntervalEndTime}.
	 *
	 * @param exportIntervalEndTime {@link ExportMetaData#toTime}
	 * @return {@code true} if the newest SAP collection is missing or older than 1
	 * hour to the {@code exportIntervalEndTime}, {@code false} otherwise.
	 */
	private boolean isCoverageOutdatedOrMissing(Instant exportIntervalEndTime) throws GitBridgeException {
		if (!containsCoverageMetaData()) {
			LOGGER.warn("No file with coverage metadata was found, therefore it cannot be checked whether the coverage is outdated.");
			return false;
		}
		// read the SCOV collection metadata to determine the newest collection date
		ZoneOffset timeZone = exportMetaData.getTimeZone();
		String scovCollectionMetadata = AbapGitImporterUtils.readXmlContent(zipFile, SCOV_COLLECTION_XML);
		ScovCollectionReader reader = new ScovCollectionReader(timeZone);
		reader.readRecords(scovCollectionMetadata);

		Optional<Instant> newestCollectionDate = getLatest(reader.getCollectionDates().stream());

		// Coverage counts as current when the newest collection plus one hour is not before the
		// export end; with no collection dates it is reported outdated.
		if (!newestCollectionDate.isEmpty()
				&& !newestCollectionDate.get().plus(DurationUtils.ONE_HOUR).isBefore(exportIntervalEndTime)) {
			return false;
		}
		LOGGER.error("Last SCOV collection happened more than one hour ago, SCOV likely became inactive.");
		return true;
	}

	private static Optional<Instant> getLatest(Stream<Instant> instants) {
		// Sorting keeps the last element, which is the latest instant; an empty stream gives an
		// empty Optional.
		return instants.sorted().reduce((older, newer) -> newer);
	}

	/**
	 * Assembles correct commit message, and calls
	 * {@link ZipToGitImporter#commit(String, String, Instant, String, boolean)}.
	 *
	 * @return true, if {@link ZipToGitImporter#commit(String, String, Instant, String, boolean)}
	 * returns true.
	 */
	private boolean commit(String userName, Instant commitTime, String comment)
			throws GitBridgeException {
		// The message names the ZIP file without its directory, and the SAP system id only when
		// the metadata has one.
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);
		String message = comment + StringUtils.LINE_SEPARATOR + "("
				+ exportMetaData.getSapSystemId().map(s -> "import from " + s + " ").orElse("") + "by "
				+ zipFileName + ").";

		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"), commitTime,
				message, false);
	}

	/**
	 * Calls
	 * {@link #commit(String, Instant, String)} with the data from the given
	 * {@link CommitInfo}. If the {@code Optional<String> sapSourceSystem} contained
	 * in the info is present and not equal to the {@code Optional<String>
	 * sapSystemId} field of the {@link #exportMetaData}, the commit message is
	 * extended with "(transport from [source system id])". It is somewhat advised
	 * for the {@code Optional<String> sapSystemId} field of the
	 * {@link #exportMetaData} to contain a value.
	 */
	private boolean commit(CommitInfo commitInfo, Instant commitTime)
			throws GitBridgeException {
		String message = commitInfo.getCommitMessage();
		String sourceSapSystemId = commitInfo.getSapSourceSystem().orElse(null);
		String targetSapSystemId = exportMetaData.getSapSystemId().orElse(null);
		// The transport note is added only when both ids are known and differ.
		if (sourceSapSystemId != null && targetSapSystemId != null && !Objects.equals(sourceSapSystemId, targetSapSystemId)) {
			message = String.format("%s (transport from %s)", message, sourceSapSystemId);
		}
		return commit(commitInfo.getUserName(), commitTime, message);
	}

	/**
	 * Removes the given object and its include programs from the git work tree.
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();

		// do not only delete the include program of the actual object, but also other
		// include programs belonging to the function group of the object (if present)
		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		// For a function group, all its includes are deleted; the group name itself then has no
		// separate entry in the list.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		// in case of classes, we need to remove the corresponding include programs
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		return workTreeManager.removeElementsFromWorkTree(elementsToDelete);
	}

	/**
	 * Get all include programs of the given function group from the work tree.
	 */
	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		if (!isFunctionGroupName(functionGroup)) {
			return Collections.emptySet();
		}
		String functionGroupName = functionGroup.getObjectName();

		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != EAbapObjectType.FUGR) {
				return false;
			}
			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			// Matches every FUGR include in the work tree whose parsed path names this function
			// group.
			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	/**
	 * Determine whether the given {@link UniqueAbapElementName} is a function group.
	 * To this end, it is checked whether the element's object type is 'function
	 * group' and its object name starts neither with 'L' nor with 'SAPL'.
	 */
	private static boolean isFunctionGroupName(UniqueAbapElementName elementName) {
		if (elementName.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		// strip the namespace from the object name
		String objectNameWithoutNamespace = StringUtils.getLastPart(elementName.getObjectName(), '/');
		// Names starting with "L" or "SAPL" after the namespace are excluded, so only names
		// without these prefixes count as function groups.
		return !objectNameWithoutNamespace.startsWith("L") && !objectNameWithoutNamespace.startsWith("SAPL");
	}

	/**
	 * Performs deletions in {@link #zipFile} in the work tree.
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
	 * Performs moves in {@link #zipFile}.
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
	 * Moves an {@link ElementMove} and it's corresponding include programs if any
	 * exist.
	 */
	private void moveElement(Map<String, String> movedElements, ElementMove move) throws GitBridgeException {
		UniqueAbapElementName element = move.getElement();

		// do not only move the include program of the actual object, but also other
		// include programs belonging to the function group of the object (if present)
		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		// Function group includes are moved individually; class additions are only handled in the
		// non function group branch.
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
	 * Moves class additions (e.g. local class includes) referring to the given
	 * intf/clas.
	 */
	private Map<String, String> moveClassAdditions(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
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

	/**
	 * Moves the old and existing objects for all changed package paths.
	 */
	private boolean movePackagePaths() throws GitBridgeException {
		if (zipFile.getEntry("changed_packages.xml") == null) {
			return false;
		}
		String changedPackagesPathsXml = AbapGitImporterUtils.readXmlContent(zipFile, "changed_packages.xml");
		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);
		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			// Entries with an empty source or destination are skipped but still count in
			// hasChanges.
			if (!StringUtils.isEmpty(sourcePath) && !StringUtils.isEmpty(destinationPath))
				workTreeManager.movePath(sourcePath, destinationPath);
		}

		// Reports whether the reader had changes, not whether any move was performed.
		return reader.hasChanges();
	}

	/**
	 * Returns all child elements (e.g. local class includes) of the given
	 * intf/clas from the work tree.
	 */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement) throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != EAbapObjectType.CLAS && element.getObjectType() != EAbapObjectType.INTF) {
				return false;
			}
			// The class element itself is excluded; only its child includes are returned.
			if (element.equals(classElement)) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	@Override
	public void close() {
		// zipFile is usually already closed by updateRepository's try-with-resources; closing it
		// again here covers a close before or during an import.
		FileSystemUtils.close(zipFile);
		zipImporter.close();
	}
}
