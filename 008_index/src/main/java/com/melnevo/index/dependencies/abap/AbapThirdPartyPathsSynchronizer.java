package com.melnevo.index.dependencies.abap;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.utils.CSVParserBase;
import com.melnevo.core.utils.CsvStringListParser;
import com.melnevo.index.resource.BasicTokenElementIndex;

import org.solmerio.engine.abap.EAbapObjectType;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Synchronizes the {@link AbapThirdPartyPathsIndex} by adding/removing third
 * party paths. We handle each {@link EAbapObjectType} specifically by
 * checking in each revision whether the object path files for that type
 * changed. If so, we find all entries that differ compared to the previous
 * revision, delete all paths that are no longer present and either add or
 * overwrite the rest.
 */
public class AbapThirdPartyPathsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The extension for third-party files containing the object type and name to
	 * path mapping.
	 */
	public static final String OBJECT_PATHS_FORMAT_FILE_EXTENSION = ".objectpaths";
	/**
	 * Path to the directory of external ABAP files which contains the
	 * {@link #OBJECT_PATHS_FILE_PATTERN} files.
	 */
	public static final String OBJECT_PATHS_DIRECTORY = "objectPaths/";

	/**
	 * Accepted pattern of 3rd party data files (see also
	 * {@link #isAbapThirdPartyPathsFile(ELanguage, String, byte[])}).
	 */
	private static final Pattern OBJECT_PATHS_FILE_PATTERN = Pattern.compile(
			".*" + OBJECT_PATHS_DIRECTORY + "([^.]+)" + OBJECT_PATHS_FORMAT_FILE_EXTENSION);
	/**
	 * Title line for the third party data file (see also
	 * {@link #isAbapThirdPartyPathsFile(ELanguage, String, byte[])}).
	 */
	public static final String OBJECT_PATHS_FORMAT_TITLE_LINE = "Melnevo object name to path format v1.";
	/**
	 * The expected CSV header for the third party files.
	 */
	public static final String OBJECT_PATHS_FILE_COLUMNS_HEADER = "OBJTYPE;OBJNAME;PATH";

	/** The changes in the token element index. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private BasicTokenElementIndex previousInputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapThirdPartyPathsIndex thirdPartyPathsIndex;

	/**
	 * Checks if the given resource is an object paths file for which we should track
	 * the object paths.
	 */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, byte[] contents) {
		// Cheap checks come first; the regex match runs only once the language, extension and
		// title line all fit.
		if (ELanguage.LINE != language) {
			return false;
		}
		// The endsWith test rejects most paths before the regex and the content scan run.
		if (!uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)) {
			return false;
		}

		byte[] line = StringUtils.stringToBytes(OBJECT_PATHS_FORMAT_TITLE_LINE);
		if (!ByteArrayUtils.isPrefix(line, contents)) {
			return false;
		}

		return OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
	}

	/**
	 * Checks if the given resource is an object paths file for which we should track
	 * the object paths.
	 */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, String contents) {
		if (ELanguage.LINE != language) {
			return false;
		}
		if (!uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)) {
			return false;
		}

		if (!contents.startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE)) {
			return false;
		}

		return OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
	}

	@Override
	public void execute() throws StorageException {
		// Deletions go first, so a type whose file was removed in this revision loses all of its
		// entries before any writes are made.
		Map<EAbapObjectType, String> deletedObjectPathFiles = filterObjectPathFiles(
				delta.getDeletedKeysAsStrings());
		Set<EAbapObjectType> deletedObjectTypes = deletedObjectPathFiles.keySet();

		// This drops every key of each deleted object type, not only the keys that were in the
		// removed file.
		thirdPartyPathsIndex.removeEntriesForObjectTypes(deletedObjectTypes);
		LOGGER.debug("Removed all entries for deleted object path files: {}", deletedObjectTypes);

		Map<EAbapObjectType, String> addedOrChangedObjectPathFiles = filterObjectPathFiles(
				delta.getAddedOrChangedKeysAsStrings());
		LOGGER.debug("Added/Changed object path files to be synchronized: {}", addedOrChangedObjectPathFiles.keySet());

		Collection<String> uniformPaths = addedOrChangedObjectPathFiles.values();

		// Both lookups use the same path set, so a file that is new in this revision gives no
		// entry in previousInfos and its old entries stay empty.
		Map<String, BasicTokenElementInfo> currentInfos = inputIndex.getTokenElementsByPath(uniformPaths);
		Map<String, BasicTokenElementInfo> previousInfos = previousInputIndex.getTokenElementsByPath(uniformPaths);

		PairList<String, String> entriesToWrite = new PairList<>();
		Set<String> keysToDelete = new HashSet<>();

		for (Map.Entry<EAbapObjectType, String> addedOrChangedFile : addedOrChangedObjectPathFiles.entrySet()) {

			EAbapObjectType objectType = addedOrChangedFile.getKey();
			String uniformPath = addedOrChangedFile.getValue();

			BasicTokenElementInfo currentInfo = currentInfos.get(uniformPath);
			BasicTokenElementInfo previousInfo = previousInfos.get(uniformPath);

			try {
				// Create Index key <-> value association
				Map<String, String> newEntries = parseObjectPathsFile(objectType, currentInfo);
				// An empty old map turns every parsed line into an entry to write and no key into
				// a deletion.
				Map<String, String> oldEntries = Map.of();
				if (previousInfo != null) {
					oldEntries = parseObjectPathsFile(objectType, previousInfo);
				}

				// Keys are compared per object type, because buildKey puts the type into each key,
				// so files for different types never clash.
				Set<String> fileKeysToDelete = computeKeysToDelete(oldEntries, newEntries);
				PairList<String, String> fileEntriesToWrite = computeEntriesToWrite(oldEntries, newEntries);
				keysToDelete.addAll(fileKeysToDelete);
				entriesToWrite.addAll(fileEntriesToWrite);

			} catch (IOException e) {
				LOGGER.error("Failed to compute delta for object type {}.", objectType, e);
			}
		}
		// Removing before setting is safe, because computeKeysToDelete only returns keys that are
		// absent from the new map, so no key is both removed and written.
		thirdPartyPathsIndex.removePaths(keysToDelete);
		thirdPartyPathsIndex.setPaths(entriesToWrite);
		LOGGER.debug("Finished synchronization.\nIn total {} entries were added/changed and {} entries were deleted.\n",
				entriesToWrite.size(), keysToDelete.size());
	}

	/**
	 * Assumes that a set of keys which are only present in the first map shall be
	 * deleted.
	 */
	private static Set<String> computeKeysToDelete(Map<String, String> oldEntries, Map<String, String> newEntries) {
		// For example, old keys {A, B} and new keys {B, C} give {A}; B and C are handled by
		// computeEntriesToWrite.
		return CollectionUtils.differenceSet(oldEntries.keySet(), newEntries.keySet());
	}

	/**
	 * Returns all entries of the new map whose values differ from those in the old
	 * map.
	 */
	private static PairList<String, String> computeEntriesToWrite(Map<String, String> oldEntries,
			Map<String, String> newEntries) {
		PairList<String, String> result = new PairList<>();
		for (Map.Entry<String, String> entry : newEntries.entrySet()) {
			// A key missing from oldEntries yields null, which never equals a parsed value, so new
			// keys are always written.
			if (!Objects.equals(oldEntries.get(entry.getKey()), entry.getValue())) {
				result.add(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	private static Map<String, String> parseObjectPathsFile(EAbapObjectType objectType,
			BasicTokenElementInfo objectPathsElement) throws IOException {

		CsvStringListParser csvParser = initializeParserAndCheckFormatting(objectPathsElement);
		Instant startTimeParsing = Instant.now();
		Map<String, String> newValues = new HashMap<>();
		// the first line in the index skipped by the parser due to the comment
		// parsing feature
		int currentLineNumber = 2;
		for (List<String> lineParts : csvParser) {
			currentLineNumber++;

			if (!sanityCheckObjectPathsFileLine(lineParts, objectType, objectPathsElement.getUniformPath(),
					currentLineNumber)) {
				continue;
			}
			// Column 1 is the object name and column 2 is the path, as in
			// OBJECT_PATHS_FILE_COLUMNS_HEADER; column 0 was already checked against the file
			// type.
			String key = AbapThirdPartyPathsIndex.buildKey(objectType, lineParts.get(1));
			String value = lineParts.get(2);
			// If a name appears twice in one file, the later line wins.
			newValues.put(key, value);
		}

		Instant endTimeParsing = Instant.now();
		long elapsedTimeInMillis = Duration.between(startTimeParsing, endTimeParsing).toMillis();
		LOGGER.debug("Parsed object path file {}. {} entries were found and it took {} ms.", objectType,
				newValues.size(), elapsedTimeInMillis);
		return newValues;
	}

	private static @NonNull CsvStringListParser initializeParserAndCheckFormatting(
			BasicTokenElementInfo objectPathsElement) throws IOException {
		// This checks the same title that isAbapThirdPartyPathsFile requires, so content that
		// passed that filter cannot fail here.
		CCSMAssert.isTrue(objectPathsElement.getText().startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE),
				"ObjectPaths starts with wrong title " + objectPathsElement.getUniformPath());
		CsvStringListParser csvParser = new CsvStringListParser(
				new CSVParserBase.Configuration().setCommentLinePattern("^" + OBJECT_PATHS_FORMAT_TITLE_LINE));
		csvParser.parse(new StringReader(objectPathsElement.getText()));

		// The header must be exactly OBJTYPE, OBJNAME, PATH in that order, because
		// parseObjectPathsFile reads the columns by position.
		CCSMAssert.isTrue(csvParser.getHeader().equals(Arrays.asList(OBJECT_PATHS_FILE_COLUMNS_HEADER.split(";"))),
				"ObjectPaths starts with wrong column headers " + objectPathsElement.getUniformPath());
		return csvParser;
	}

	/** Returns false if the given line requires skipping. */
	private static boolean sanityCheckObjectPathsFileLine(List<String> lineParts,
			EAbapObjectType objectPathsFileObjectType, String objectPathsFileUniformPath, int lineNumber) {
		// Lines with a wrong column count are logged and skipped rather than failing the whole
		// file.
		if (lineParts.size() != 3) {
			LogManager.getLogger().error("Line {} in {} does not have 3 columns. Ignoring line.", lineNumber,
					objectPathsFileUniformPath);
			return false;
		}

		// The comparison is with the exact enum name, so the case must match the file name's type.
		if (!objectPathsFileObjectType.name().equals(lineParts.get(0))) {
			LogManager.getLogger().error("ObjectType in line {} in {} does not match type in filename. Ignoring line.",
					lineNumber, objectPathsFileUniformPath);
			return false;
		}
		return true;
	}

	/**
	 * Filters all input paths for object paths files.
	 *
	 * @return A mapping of EAbapObjectType to uniform path for all object types
	 *         which have an object paths file.
	 */
	private static Map<EAbapObjectType, String> filterObjectPathFiles(List<String> filePaths) {
		Map<EAbapObjectType, String> objectPathsFiles = new HashMap<>();
		for (String filePath : filePaths) {
			Matcher matcher = OBJECT_PATHS_FILE_PATTERN.matcher(filePath);
			if (!matcher.matches()) {
				continue;
			}

			// Group 1 is the file-name part between objectPaths/ and the extension, for example
			// CLAS from objectPaths/CLAS.objectpaths; names without a matching enum constant are
			// skipped.
			EAbapObjectType objectType = EnumUtils.valueOf(EAbapObjectType.class, matcher.group(1));
			if (objectType == null) {
				LogManager.getLogger().warn("Could not determine object type from filename {}. Ignoring file.",
						filePath);
				continue;
			}
			// Only one object paths file per object type may appear in one delta list, because the
			// map keeps a single path per type.
			CCSMAssert.isFalse(objectPathsFiles.containsKey(objectType), () -> "Two objectPathsFiles for type "
					+ objectType + ": " + objectPathsFiles.get(objectType) + " and " + filePath);
			objectPathsFiles.put(objectType, filePath);
		}
		return objectPathsFiles;
	}
}
