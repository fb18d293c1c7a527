package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;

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
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Util methods for ABAP Git Importer.
 */
public final class AbapGitImporterUtils {

	/** Path of the sources in the ZIP files. */
	public static final String ABAP_SOURCES_PREFIX = "sources/";

	/**
	 * Name of the XML file in the ZIP files which contains the list of the deleted elements.
	 */
	public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

	/**
	 * Name of the XML file in the ZIP files which contains the list of the moved elements.
	 */
	public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

	/**
	 * Name of the XML file in the ZIP files which contains the list of the moved packages.
	 */
	public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

	/**
	 * Name of the XML file in the ZIP files which contains the export meta data.
	 */
	public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

	/**
	 * Name of the log file in the ZIP files which contains log entries of the CI export.
	 */
	public static final String EXPORT_LOG_FILE = "export_log.txt";

	/** date/time format string used for nugget log lines. */
	private static final String EXPORT_LOG_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * The formatter parses month first, for example "03/15/2024 13:05:09"; it is built once
	 * because DateTimeFormatter is immutable and thread-safe.
	 */
	private static final DateTimeFormatter EXPORT_LOG_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern(EXPORT_LOG_DATE_TIME_FORMAT);

	/**
	 * Seconds, such that if two source elements are modified successively that way, that they are contained in a single
	 * commit, if less than that many seconds passes between them.
	 */
	public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 180;

	/**
	 * Pattern that is matched to retrieve the export time stamp from a DB export file name.
	 */
	private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{6})(\\d{3})?.*\\.zip");

	/**
	 * Pattern that is matched to retrieve the source system ID from a DB export file name.
	 */
	private static final Pattern ZIP_SYSID_PATTERN = Pattern.compile(".*_([A-Z][A-Z0-9]{2})_.*\\.zip");

	/**
	 * Date/time format of the time stamp in a DB export file name (with milliseconds).
	 */
	public static final String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmssSSS";

	/** Date/time format of the time stamp in a DB export file name (with milliseconds). */
	public static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern(ZIP_TIMESTAMP_FORMAT);

	/**
	 * Get date from the ZIP file name. Returns null if file name does not contain date time in the right format.
	 */
	static Instant getZipFileDate(File zipFile) {
		// The whole name must match, so only names ending in ".zip" with a yyyyMMdd-HHmmss stamp
		// qualify.
		Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return null;
		}

		// Milliseconds are optional in the name; missing ones become "000", so
		// "x_20240315-130509.zip" parses as 20240315-130509000.
		String timestamp = matcher.group(1) + Objects.requireNonNullElse(matcher.group(2), "000");

		try {
			// The stamp has no zone, so it is read in the JVM's default zone; moving the server to
			// another zone shifts every derived instant.
			return ZonedDateTime.of(LocalDateTime.parse(timestamp, ZIP_TIMESTAMP_FORMATTER),
					ZoneId.systemDefault()).toInstant();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Retrieve SID of the ABAP system this ZIP export originates from. This is assumed to be the portion of the file
	 * name between two underscores, i.e. ...._SID_... .zip. Returns {@link Optional#empty()} if no SID could be found.
	 */
	static Optional<String> getZipFileSystemId(File zipFile) {
		// The SID is three characters, a capital letter then capitals or digits, between
		// underscores, for example "exp_DEV_..." gives "DEV".
		Matcher matcher = ZIP_SYSID_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(matcher.group(1));
	}

	/**
	 * Returns a list of all ZIP files in the given directory. The ZIP files are returned sorted by their creation date.
	 */
	public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException(directory.getAbsolutePath() + " is not a directory.");
		}

		// Files without a parsable stamp are dropped here, which guarantees the sort below never
		// compares a null date.
		File[] zipFiles = directory.listFiles(file -> file.getName().toLowerCase().endsWith(".zip")
				&& getZipFileDate(file) != null);
		if (zipFiles == null) {
			throw new IOException("Unable to read from collection location " + directory.getAbsolutePath());
		}

		// getZipFileDate is called again per comparison; the filter above ensures it is non-null
		// for every listed file.
		Arrays.sort(zipFiles, Comparator.comparing(AbapGitImporterUtils::getZipFileDate));

		return CollectionUtils.mapWithException(Arrays.asList(zipFiles), CanonicalFile::new);
	}

	/**
	 * Reads the content of the given entry as a string.
	 */
	public static String readContent(ZipFile zipFile, String entryName, Charset encoding) throws GitBridgeException {
		try {
			return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), encoding);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(), e);
		}
	}

	/**
	 * Reads the content of the given entry as a string.
	 */
	public static String readTextContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		// Source text uses the ABAP encoding, while XML entries below are always read as UTF-8.
		return readContent(zipFile, entryName, AbapUtils.ABAP_ENCODING);
	}

	/**
	 * Reads the content of the given entry as an xml encoded String.
	 */
	public static String readXmlContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		return readContent(zipFile, entryName, StandardCharsets.UTF_8);
	}

	/**
	 * Builds a {@link ParsedAbapElementPath} from path. Abstracts away {@link SolmeRioException} thrown in solmerio code.
	 */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			throw new GitBridgeException(
					"Can not parse work tree path " + path + " - Work tree may be inconsistent.", e);
		}
	}

	/**
	 * Builds a {@link ZoneOffset} from the given ABAP SYTZONE string.
	 * 
	 * @param syTzone
	 *            String form of the timezone. <br>
	 *            Can be one of the following:
	 * <ul>
	 * <li>
	 * an empty string (interpreted as the current system timezone offset);</li>
	 * <li>a number (interpreted as seconds offset from UTC, for example <code>'3600'</code>)</li>
	 * </ul>
	 * @return the offset defined by syTzone if it's a valid value. Returns the current system timezone offset otherwise.
	 */
	public static ZoneOffset buildTimeZone(String syTzone) {
		if (StringUtils.isEmpty(syTzone)) {
			// An empty zone falls back to the current offset of the JVM default zone at call time,
			// not a fixed one.
			return ZonedDateTime.now().getOffset();
		}

		try {
			int sapOffset = Integer.parseInt(syTzone);
			// The value is seconds east of UTC, for example "3600" is +01:00; values beyond plus
			// or minus 18 hours throw DateTimeException and fall back like non-numbers.
			return ZoneOffset.ofTotalSeconds(sapOffset);
		} catch (NumberFormatException | DateTimeException e) {
			return ZonedDateTime.now().getOffset();
		}
	}

	/**
	 * Moves the given ABAP zip file to the archive directory.
	 */
	public static void archiveAbapZip(File file, File archiveDirectory) throws GitBridgeException {
		// A null directory disables archiving and leaves the file in place.
		if (archiveDirectory == null) {
			// Archiving is optional
			return;
		}

		File destinationPath = new File(archiveDirectory, file.getName());

		try {
			// The directory is created on demand before the rename so a first run does not fail.
			FileSystemUtils.ensureDirectoryExists(archiveDirectory);
			FileSystemUtils.renameFileTo(file, destinationPath);
		} catch (IOException e) {
			throw new GitBridgeException(
					"Can't archive " + file + " to " + archiveDirectory + ". ", e);
		}
	}

	/**
	 * Builds a date from dates in export log entries.<br>
	 * nugget has no access to the time zone of the source system, thus we construct the date with the given time zone.
	 */
	public static OffsetDateTime buildExportLogDate(String logTime, ZoneOffset zoneOffset) {
		return OffsetDateTime.of(
				LocalDateTime.parse(logTime, AbapGitImporterUtils.EXPORT_LOG_DATE_TIME_FORMATTER),
				zoneOffset);
	}

	/** Checks whether the given ZIP file has any entry below the sources prefix. */
	public static boolean isZipFileContainingAbapSources(ZipFile zipFile) {
		Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
		while (entries.hasMoreElements()) {
			if (entries.nextElement().getName().startsWith(ABAP_SOURCES_PREFIX)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Private constructor to avoid instantiation.
	 */
	private AbapGitImporterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
