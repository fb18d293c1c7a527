package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for the ABAP git importer.
 */
public abstract class AbapGitImporterUtils {

	/** The path prefix of all files from an ABAP export. */
	public static final String ABAP_SOURCES_PREFIX = "sources/";

	/** The name of the file that contains informations about deleted repo objects in one zip file. */
	public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

	/** The name of the file that contains informations about moved objects in one zip file. */
	public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

	/**
	 * The name of the file that contains informations about renamed package paths in one zip
	 * file.
	 */
	public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

	/**
	 * Name of the file, containing meta data for all exported objects for this zip file.
	 * This file contains metadata like the originating Workbench System, release contracts or the program type
	 */
	public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

	/** The name of the file containing the export log. */
	public static final String EXPORT_LOG_FILE = "export_log.txt";

	/** The format of the date and time in the export log file. */
	private static final String EXPORT_LOG_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/** The parser for the date and time format of the export log file. */
	private static final DateTimeFormatter EXPORT_LOG_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern(EXPORT_LOG_DATE_TIME_FORMAT);

	/** The maximum seconds between the timestamp from the filename and the last import date to create a new commit. */
	public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 180;

	/** Pattern matching the timestamp within the export zip file name. */
	private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{6})(\\d{3})?.*\\.zip");

	/** Pattern matching the system ID contained within the export zip file name. */
	private static final Pattern ZIP_SYSID_PATTERN = Pattern.compile(".*_([A-Z][A-Z0-9]{2})_.*\\.zip");

	/** The format used to parse the date and time within the zip file names. */
	public final static String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmssSSS";

	/** The parser to use to retrieve the date and time from all zip file names. */
	public final static DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(ZIP_TIMESTAMP_FORMAT);

	/**
	 * Retrieves a date from the given zip file name. Returns {@code null} if the name contains no valid
	 * timestamp.
	 */
	static Instant getZipFileDate(File zipFile) {
		// The optional group 2 holds milliseconds, for example "x_20240101-120000.zip" gives
		// "20240101-120000" and no millis.
		Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return null;
		}
		// A missing millis part becomes "000" so that the fixed pattern yyyyMMdd-HHmmssSSS always
		// parses, giving "20240101-120000000".
		String timestamp = matcher.group(1) + StringUtils.defaultIfNull(matcher.group(2), "000");
		try {
			// The timestamp in the file name is read in the JVM's default zone, so the ordering
			// depends on the server's zone setting.
			return ZonedDateTime.of(LocalDateTime.parse(timestamp, ZIP_TIMESTAMP_FORMATTER), ZoneId.systemDefault())
					.toInstant();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** Retrieves the system ID from the given zip file. Assumes the SID is contained in the zip file. */
	static Optional<String> getZipFileSystemId(File zipFile) {
		// The SID is three characters, starting with an uppercase letter, between underscores, for
		// example "_DEV_".
		Matcher matcher = ZIP_SYSID_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(matcher.group(1));
	}

	/**
	 * Retrieve all valid ".zip" files from the directory, sorted by their timestamp in the file name
	 * (from oldest to newest).
	 */
	public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException(directory.getAbsolutePath() + " is not a directory.");
		}

		// pre-filter input for otherwise invalid files to avoid unnecessarily picking date multiple times
		File[] zipFiles = directory.listFiles(file -> file.getName().toLowerCase().endsWith(".zip")
				&& getZipFileDate(file) != null);
		// listFiles returns null on an I/O error even when the path is a directory.
		if (zipFiles == null) {
			throw new IOException("Unable to read from collection location " + directory.getAbsolutePath());
		}

		// Files with equal timestamps keep no guaranteed relative order beyond what the stable
		// sort preserves from listFiles.
		Arrays.sort(zipFiles, Comparator.comparing(AbapGitImporterUtils::getZipFileDate));
		return CollectionUtils.mapWithException(Arrays.asList(zipFiles), CanonicalFile::new);
	}

	/**
	 * Reads the given file entry from the given zip file using the given encoding.
	 * 
	 * @throws GitBridgeException
	 *             if the file could not be found in the zip archive.
	 */
	public static String readContent(ZipFile zipFile, String entryName, Charset encoding) throws GitBridgeException {
		try {
			return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), encoding);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(), e);
		}
	}

	/**
	 * Reads the given file entry from the given zip file as a string using the encoding used by ABAP.
	 * 
	 * @throws GitBridgeException
	 *             if the file could not be found in the zip archive.
	 */
	public static String readTextContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		return readContent(zipFile, entryName, AbapUtils.ABAP_ENCODING);
	}

	/**
	 * Reads the given file entry from the given zip file as a string using the encoding used by (most
	 * of) the XML in the ABAP export.
	 * 
	 * @throws GitBridgeException
	 *             if the file could not be found in the zip archive.
	 */
	public static String readXmlContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		return readContent(zipFile, entryName, StandardCharsets.UTF_8);
	}

	/** Builds a ParsedAbapElementPath from the given path. */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			throw new GitBridgeException(
					"Can not parse work tree path " + path + " - Work tree may be inconsistent.",
					e);
		}
	}

	/**
	 * Build time zone from SAP time zone property. Note that these are different from property-key
	 * like 'America/Costa_Rica' and instead a string representing the UTC offset in seconds.
	 */
	public static ZoneOffset buildTimeZone(String syTzone) {
		if (StringUtils.isEmpty(syTzone)) {
			// A missing SAP zone falls back to the JVM's current offset, for example +01:00 in
			// winter and +02:00 in summer in central Europe.
			return ZonedDateTime.now().getOffset();
		}
		try {
			int sapOffset = Integer.parseInt(syTzone);
			// The value is seconds east of UTC, for example "3600" becomes +01:00; values outside
			// ±18 hours throw DateTimeException and fall back.
			return ZoneOffset.ofTotalSeconds(sapOffset);
		} catch (NumberFormatException | DateTimeException e) {
			/*
			 * Unable to parse the "timezone" property. Fall back to the system's default
			 * time zone.
			 */
			return ZonedDateTime.now().getOffset();
		}
	}

	/** Archives the given zip file into the given directory. Does nothing if the archive directory is null. */
	public static void archiveAbapZip(File file, File archiveDirectory) throws GitBridgeException {
		if (archiveDirectory == null) {
			return;
		}
		// The archived file keeps its name, so an existing file of that name in the archive
		// directory is at stake.
		File destinationPath = new File(archiveDirectory, file.getName());
		try {
			FileSystemUtils.ensureDirectoryExists(archiveDirectory);
			FileSystemUtils.renameFileTo(file, destinationPath);
		} catch (IOException e) {
			throw new GitBridgeException("Can't archive " + file + " to " + archiveDirectory + ". ", e);
		}
	}

	/** Builds an {@link OffsetDateTime} from the given date string using the {@link #EXPORT_LOG_DATE_TIME_FORMAT}. */
	public static OffsetDateTime buildExportLogDate(String logTime, ZoneOffset zoneOffset) {
		// The log format is month first, for example "03/04/2024 10:00:00" means 4 March.
		return OffsetDateTime.of(LocalDateTime.parse(logTime, EXPORT_LOG_DATE_TIME_FORMATTER), zoneOffset);
	}

	/** Scans the ZIP file to find out whether it has content (i.e. a sources folder) */
	public static boolean isZipFileContainingAbapSources(ZipFile zipFile) {
		Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
		while (entries.hasMoreElements()) {
			// Entry names are compared with the "sources/" prefix only; a zip holding just XML
			// side files counts as empty.
			if (entries.nextElement().getName().startsWith(ABAP_SOURCES_PREFIX)) {
				return true;
			}
		}
		return false;
	}
}
