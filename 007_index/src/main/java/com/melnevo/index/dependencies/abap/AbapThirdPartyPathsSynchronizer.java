package com.melnevo.index.dependencies.abap;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.utils.CSVParserBase;
import com.melnevo.core.utils.CsvStringListParser;
import com.melnevo.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.StringReader;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This step takes a delta, filters the files for Melnevo object name to path files (which contain paths for third party ABAP objects and their names, e.g programs and function modules) and
 * updates the third party paths index accordingly (see {@link AbapThirdPartyPathsIndex}).
 * <p>
 * <b>The logic:</b> For each object path file contained in the delta we compute and compare what is inside the file and what is in the index. By doing that we build the index delta
 * (addedOrChanged/deleted entries).
 * <p>
 * <b>Why:</b> There is one file per ABAP type (e.g. Programs) that contains as an info where the relevant information for the objects can be found. We create a mapping between object name and path that
 * we need for our path-only dependency tracking.
 * <p>
 * <b>Name</b> is the program name (e.g. "ZPROG_NAME_EXAMPLE") and <b>path</b> points to the location from where it was exported (e.g. "prefix/ZPROG_NAME_EXAMPLE").
 */
public class AbapThirdPartyPathsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The file extension of the objectPaths files.
	 */
	public static final String OBJECT_PATHS_FORMAT_FILE_EXTENSION = ".objectpaths";

	/**
	 * The directory in which we expect the objectPaths files.
	 */
	public static final String OBJECT_PATHS_DIRECTORY = "objectPaths/";

	/**
	 * Group 1 is the file name without the extension, for example "objectPaths/PROG.objectpaths"
	 * gives "PROG". The excluded '.' keeps the group to a single name segment, and the leading
	 * ".*" allows any directory prefix.
	 */
	private static final Pattern OBJECT_PATHS_FILE_PATTERN = Pattern.compile(".*" + OBJECT_PATHS_DIRECTORY + "([^.]+)" + OBJECT_PATHS_FORMAT_FILE_EXTENSION);

	/**
	 * The title of the object path file.
	 */
	public static final String OBJECT_PATHS_FORMAT_TITLE_LINE = "Melnevo object name to path format v1.";

	/**
	 * The column header of the object path file.
	 */
	public static final String OBJECT_PATHS_FILE_COLUMNS_HEADER = "OBJTYPE;OBJNAME;PATH";

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapThirdPartyPathsIndex thirdPartyPathsIndex;

	/** True if the file is in one of the expected {@link com.melnevo.index.dependencies.abap.AbapThirdPartyPathsSynchronizer#OBJECT_PATHS_DIRECTORY} and has the expected starting content. */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, byte[] contents) {
		// Checks run cheapest first: language and suffix, then the title-line byte prefix, and the
		// full path regex last. Only files that pass all four end up in the third party paths
		// index.
		return ELanguage.LINE == language && uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)
				&& ByteArrayUtils.isPrefix(StringUtils.stringToBytes(OBJECT_PATHS_FORMAT_TITLE_LINE), contents)
				&& OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
	}

	/** True if the file is in one of the expected {@link com.melnevo.index.dependencies.abap.AbapThirdPartyPathsSynchronizer#OBJECT_PATHS_DIRECTORY} and has the expected starting content. */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, String contents) {
		return ELanguage.LINE == language && uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION) && contents.startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE)
				&& OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
	}

	@Override
	public void execute() throws StorageException {
		// Deletions are applied before the added or changed files are processed. If a type's file
		// is both deleted and re-added in one delta, the rebuilt entries are written after the
		// wipe and are not lost.
		Map<EAbapObjectType, String> deletedObjectPathFiles = filterObjectPathFiles(delta.getDeletedKeysAsStrings());
		Set<EAbapObjectType> deletedObjectTypes = deletedObjectPathFiles.keySet();

		// Deleted object types all need to be removed from the index
		thirdPartyPathsIndex.removeEntriesForObjectTypes(deletedObjectTypes);
		LOGGER.debug("Removed all entries for deleted object path files: {}", deletedObjectTypes);

		Map<EAbapObjectType, String> addedOrChangedObjectPathFiles = filterObjectPathFiles(delta.getAddedOrChangedKeysAsStrings());

		IndexDelta indexDelta = computeIndexDelta(addedOrChangedObjectPathFiles);

		// Stale keys are removed before new entries are set. The two sets never overlap, because
		// computeIndexDelta drops every key that is still present in the new file from
		// deletedKeys.
		thirdPartyPathsIndex.removePaths(indexDelta.deletedKeys);
		thirdPartyPathsIndex.setPaths(indexDelta.addedOrChangedEntries);

		LOGGER.debug("Finished synchronization.\nIn total {} entries were added/changed and {} entries were deleted.\n",
				indexDelta.addedOrChangedEntries.size(), indexDelta.deletedKeys.size());
	}

	private IndexDelta computeIndexDelta(Map<EAbapObjectType, String> addedOrChangedObjectPathFiles) throws StorageException {

		Set<EAbapObjectType> addedOrChangedObjectTypes = addedOrChangedObjectPathFiles.keySet();
		LOGGER.debug("Added/Changed object path files to be synchronized: {}", addedOrChangedObjectTypes);

		// All old entries for the affected types are read in one batch, so each file only needs a
		// lookup in memory rather than a read from the index.
		Map<EAbapObjectType, Map<String, String>> oldEntriesByObjectType = batchReadOldEntries(addedOrChangedObjectTypes);

		Map<String, BasicTokenElementInfo> tokenElementInfoForAddedOrChangedObjectPathFiles = inputIndex.getTokenElementsByPath(addedOrChangedObjectPathFiles.values());

		IndexDelta fullIndexDelta = IndexDelta.empty();

		// Mostly small objectPathsFiles. This step just reads rows. Writing to index is separate and after this synchronous step.
		for (Entry<EAbapObjectType, String> addedOrChangedObjectPathFile : addedOrChangedObjectPathFiles.entrySet()) {
			EAbapObjectType objectType = addedOrChangedObjectPathFile.getKey();
			String objectPathsFileUniformPath = addedOrChangedObjectPathFile.getValue();

			BasicTokenElementInfo objectPathsFileTokenElementInfo = tokenElementInfoForAddedOrChangedObjectPathFiles.get(objectPathsFileUniformPath);
			// This may be null if getAllKeysForTypes omits types that have no entries yet. The
			// diff then calls size() and keySet() on it.
			Map<String, String> oldEntriesForType = oldEntriesByObjectType.get(objectType);

			IndexDelta indexDeltaForObjectType = computeIndexDelta(objectType, objectPathsFileTokenElementInfo, oldEntriesForType);
			fullIndexDelta.addFrom(indexDeltaForObjectType);
		}

		return fullIndexDelta;
	}

	private Map<EAbapObjectType, Map<String, String>> batchReadOldEntries(Set<EAbapObjectType> objectTypes)
			throws StorageException {
		Instant startTimeBatchRead = Instant.now();
		Map<EAbapObjectType, Map<String, String>> oldEntriesByObjectType = thirdPartyPathsIndex.getAllKeysForTypes(objectTypes);
		Instant endTimeBatchRead = Instant.now();

		long elapsedTimeInMillis = Duration.between(startTimeBatchRead, endTimeBatchRead).toMillis();
		int numberOfEntriesReadFromTheIndex = oldEntriesByObjectType.values().stream().mapToInt(Map::size).sum();
		LOGGER.debug("Read {} old entries from the index which took {} ms.", numberOfEntriesReadFromTheIndex, elapsedTimeInMillis);
		return oldEntriesByObjectType;
	}

	/**
	 * Builds the index delta consisting of entries that need to be added/changed as well as keys of entries that need to be deleted.
	 * This is done by parsing the object paths file, which represents what the new state is and comparing it with the
	 * existing values, stored in the {@code oldEntriesForType} map, which represents what the old state of the index is.
	 */
	private static IndexDelta computeIndexDelta(EAbapObjectType objectType, BasicTokenElementInfo objectPathsFileTokenElementInfo,
			Map<String, String> oldEntriesForType) {
		try {
			Map<String, String> newEntriesForType = parseObjectPathsFile(objectType, objectPathsFileTokenElementInfo);
			IndexDelta indexKeyDeltaForType = computeIndexDelta(oldEntriesForType, newEntriesForType);
			LOGGER.debug("Computed index delta for {} object type.\n{} entries already existed in the index.\n{} entries need to be added/changed and {} entries need to be deleted.\n",
					objectType, oldEntriesForType.size(), indexKeyDeltaForType.addedOrChangedEntries.size(), indexKeyDeltaForType.deletedKeys.size());
			return indexKeyDeltaForType;
		} catch (SolmeRioException e) {
			LOGGER.error("Failed to compute index delta for object type {}.", objectType, e);
			return IndexDelta.empty();
		}
	}

	/**
	 * Parses the objectPath file and turns it into the format Melnevo requires for the index (Map of key-value pairs).
	 *
	 * @param objectType The {@link EAbapObjectType} of the objectPathsFile, as named by the file name.
	 * @param objectPathsElement A {@link BasicTokenElementInfo} that represents the objectPathsFile that should be parsed.
	 * @return The parsed values inside the objectPathsFile.
	 */
	private static Map<String, String> parseObjectPathsFile(
			EAbapObjectType objectType,
			BasicTokenElementInfo objectPathsElement
	) throws SolmeRioException {
		CsvStringListParser csvParser = initializeParserAndCheckFormatting(objectPathsElement);

		Instant startTimeParsing = Instant.now();
		Map<String, String> newValues = new HashMap<>();
		// The title line is skipped as a comment and the header is consumed by the parser, so the
		// first data row becomes line 3 after the increment.
		int currentLineNumber = 2; // Starts at 2, after the Title and ColumnHeader line

		for (List<String> lineParts : csvParser) {
			currentLineNumber++;

			// A bad row is logged and dropped, while the rest of the file is still indexed. A
			// dropped row whose key existed before ends up deleted from the index.
			if (!sanityCheckObjectPathsFileLine(lineParts, objectType, objectPathsElement.getUniformPath(), currentLineNumber)) {
				// Continue with next line. Don't fail completely, if an object in a line is malformed.
				continue;
			}

			String key = AbapThirdPartyPathsIndex.buildKey(objectType, lineParts.get(1));
			String value = lineParts.get(2);
			// If an object name repeats within the file, the later row wins.
			newValues.put(key, value);
		}

		Instant endTimeParsing = Instant.now();

		long elapsedTimeInMillis = Duration.between(startTimeParsing, endTimeParsing).toMillis();
		LOGGER.debug("Parsed object path file {}. {} entries were found and it took {} ms.", objectType, newValues.size(), elapsedTimeInMillis);
		return newValues;
	}

	/** Asserts that the objectPathsFile uses the expected format version, meaning this code most likely works for it. */
	@NonNull
	private static CsvStringListParser initializeParserAndCheckFormatting(BasicTokenElementInfo objectPathsElement) throws SolmeRioException {
		// Only the title prefix is checked here. Because the title is configured as a comment
		// line, the parser's header is the column row that follows it.
		CCSMAssert.isTrue(objectPathsElement.getText().startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE),
				"ObjectPaths starts with wrong title " + objectPathsElement.getUniformPath());

		CsvStringListParser csvParser = new CsvStringListParser(
				new CSVParserBase.Configuration().setCommentLinePattern("^" + OBJECT_PATHS_FORMAT_TITLE_LINE)
		);
		csvParser.parseAndWrapExceptions(new StringReader(objectPathsElement.getText()));

		// The header must match "OBJTYPE;OBJNAME;PATH" exactly, column by column, so that get(1)
		// and get(2) below read the name and the path.
		CCSMAssert.isTrue(csvParser.getHeader().equals(Arrays.asList(OBJECT_PATHS_FILE_COLUMNS_HEADER.split(";"))),
				"ObjectPaths starts with wrong column headers " + objectPathsElement.getUniformPath());
		return csvParser;
	}

	/** Sanity check that the given {@code lineParts} look like a proper objectPathsFile line. */
	private static boolean sanityCheckObjectPathsFileLine(
			List<String> lineParts,
			EAbapObjectType objectPathsFileObjectType,
			String objectPathsFileUniformPath,
			int lineNumber
	) {
		if (lineParts.size() != 3) {
			LogManager.getLogger().error("Line {} in {} does not have 3 columns. Ignoring line.", lineNumber, objectPathsFileUniformPath);
			return false;
		}

		// The OBJTYPE column must equal the enum constant name taken from the file name. Rows of
		// another type are ignored rather than being filed under the wrong key prefix.
		if (!objectPathsFileObjectType.name().equals(lineParts.get(0))) {
			LogManager.getLogger().error(
					"ObjectType in line {} in {} does not match type in filename. Ignoring line.", lineNumber, objectPathsFileUniformPath);
			return false;
		}

		return true;
	}

	/** Filter the provided list of {@code filePaths} and keep as a result only the object path files, as a map from their object type to their path. */
	private static Map<EAbapObjectType, String> filterObjectPathFiles(List<String> filePaths) {
		Map<EAbapObjectType, String> objectPathsFiles = new HashMap<>();
		for (String filePath : filePaths) {
			Matcher matcher = OBJECT_PATHS_FILE_PATTERN.matcher(filePath);
			if (!matcher.matches()) {
				continue;
			}
			// A file name that is no constant of EAbapObjectType yields null. The file is then
			// skipped with a warning and does not stop the whole step.
			EAbapObjectType objectType = EnumUtils.valueOf(EAbapObjectType.class, matcher.group(1));
			if (objectType == null) {
				LogManager.getLogger().warn("Could not determine object type from filename {}. Ignoring file.", filePath);
				continue;
			}
			// Each object type may come from only one file per delta, because the result map is
			// keyed by type and a second file would silently replace the first.
			CCSMAssert.isFalse(objectPathsFiles.containsKey(objectType),
					() -> "Two objectPathsFiles for type " + objectType + ": " + objectPathsFiles.get(objectType) + " and " + filePath);
			objectPathsFiles.put(objectType, filePath);
		}
		return objectPathsFiles;
	}

	/**
	 * Builds the index delta consisting of entries that need to be added/changed as well as keys of entries that need to be deleted.
	 * This is done by comparing the {@code newEntries}, which represent what the new state is, with the
	 * existing values, stored in the {@code oldEntries} map, which represents what the old state of the index is.
	 */
	private static IndexDelta computeIndexDelta(Map<String, String> oldEntries, Map<String, String> newEntries) {
		PairList<String, String> addedOrChangedEntries = new PairList<>();

		// The delta starts by assuming every old key is deleted, and each key still present in the
		// new state is removed from that set. For example, old {A=1,B=2} and new {B=3,C=4} give
		// added/changed [(B,3),(C,4)] and deleted {A}.
		Set<String> deletedKeys = new HashSet<>(oldEntries.keySet());

		for (Entry<String, String> entry : newEntries.entrySet()) {
			String newKey = entry.getKey();
			String newValue = entry.getValue();

			deletedKeys.remove(newKey);
			// Entries whose value is unchanged are left out, so rewriting an identical file
			// produces an empty delta.
			if (!oldEntries.containsKey(newKey) || !oldEntries.get(newKey).equals(newValue)) {
				addedOrChangedEntries.add(newKey, newValue);
			}
		}

		return new IndexDelta(addedOrChangedEntries, deletedKeys);
	}

	private record IndexDelta(PairList<String, String> addedOrChangedEntries, Set<String> deletedKeys) {

		/**
		 * The collections are mutable so that addFrom can merge into them.
		 */
		private static IndexDelta empty() {
			return new IndexDelta(new PairList<>(), new HashSet<>());
		}

		/**
		 * This merges in place. Keys are type-prefixed by buildKey, so deltas of different types
		 * are intended not to collide.
		 */
		private void addFrom(IndexDelta other) {
			addedOrChangedEntries.addAll(other.addedOrChangedEntries);
			deletedKeys.addAll(other.deletedKeys);
		}
	}

}
