/*
 * Keeps, for each pair of code file and report connector, the set of coverage report paths that
 * contain that file, with every string replaced by its integer from the store's abbreviator. Each
 * key is the abbreviated code path followed by the abbreviated connector id, so all keys of one
 * code file begin with the same encoded code path. Each value is a serialized integer list of
 * abbreviated report paths. Inserts and removals read the stored lists, merge or subtract in
 * memory and write the result back, all inside runLocked("update"); getAllReportPaths reads
 * without taking that lock.
 */
package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * An index that stores associations between code files and the coverage reports that contain the files. The
 * associations are stored as key value pairs: abbreviated code-file-uniform-path + abbreviated report-connector-id ->
 * list of abbreviated report-uniform-paths
 */
@Index(name = CodeFileToCoverageReportIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = byte[].class)
public class CodeFileToCoverageReportIndex extends IndexBase implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "code-to-coverage-report";

	public CodeFileToCoverageReportIndex(IStore store) {
		super(store);
	}

	/** Returns the paths of all reports of the given connector that are associated with any of the given code paths. */
	public List<String> getAllReportPaths(List<String> codePaths, String connectorId) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// The lookup key is the encoded code path followed by this encoded connector id, so it
		// must give the same bytes as the record's toKey for lookups to find stored entries.
		byte[] encodedConnectorId = ByteArrayUtils.intToByteArray(abbreviator.abbreviate(connectorId));
		List<byte[]> keys = CollectionUtils.map(abbreviator.abbreviate(codePaths),
				abbreviatedCodePath -> ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviatedCodePath),
						encodedConnectorId));
		List<byte[]> values = store.get(keys);
		// Code paths with no stored list yield null and are dropped; lists are concatenated
		// without removing duplicates, so a report that contains two of the given code paths
		// appears twice.
		List<Integer> abbreviatedKeys = values.stream().filter(Objects::nonNull)
				.map(ByteArrayUtils::deserializeIntegerList).flatMap(Collection::stream).toList();

		return abbreviator.unabbreviate(abbreviatedKeys);
	}

	/** Removes all associations of the given code paths. */
	public void removeCodePaths(List<String> deletedCodeUniformPathsAsStrings) throws StorageException {
		// Range queries are switched on before removeByPrefix; since every key starts with the
		// encoded code path, one prefix removal drops that file's associations for all connectors
		// at once.
		runLocked("update", () -> {
			store.setAllowRangeQueries(true);
			for (int abbreviation : store.getAbbreviator().abbreviate(deletedCodeUniformPathsAsStrings)) {
				store.removeByPrefix(ByteArrayUtils.intToByteArray(abbreviation));
			}
		});
	}

	/** Adds the given associations to the already stored ones. */
	public void insertAssociations(Collection<CodeFileToCoverageReportAssociation> associationsToAdd)
			throws StorageException {
		// Returning before runLocked avoids taking the lock when there is nothing to add.
		if (associationsToAdd.isEmpty()) {
			return;
		}
		runLocked("update", () -> {
			SetMap<ByteArrayWrapper, Integer> entries = mapToKeyAndValues(associationsToAdd);
			List<byte[]> keys = CollectionUtils.map(entries.getKeys(), ByteArrayWrapper::getBytes);
			// Parallel to keys: entry i holds the stored report list for keys.get(i), or null when
			// that key has no value yet.
			List<List<Integer>> valueLists = getAbbreviatedReportLists(keys);

			SetMap<ByteArrayWrapper, Integer> existingEntries = new SetMap<>();
			for (int i = 0; i < keys.size(); i++) {
				ByteArrayWrapper key = new ByteArrayWrapper(keys.get(i));
				// Stored and new reports land in one set per key, so re-adding an existing
				// association leaves the written list unchanged.
				existingEntries.addAll(key, CollectionUtils.unionList(valueLists.get(i), entries.getCollection(key)));
			}
			PairList<byte[], byte[]> newEntries = new PairList<>(entries.size());
			for (Map.Entry<ByteArrayWrapper, Set<Integer>> entry : existingEntries.entrySet()) {
				newEntries.add(entry.getKey().getBytes(),
						ByteArrayUtils.serializeIntegerList(new ArrayList<>(entry.getValue())));
			}
			// Each key's complete list is written, replacing the previous value rather than
			// appending to it.
			store.put(newEntries);
		});
	}

	/**
	 * Returns a list parallel to the input, where each returned list is an abbreviated report path list. If there is no
	 * list for a key, null will be returned for that key.
	 */
	private List<@Nullable List<Integer>> getAbbreviatedReportLists(List<byte[]> keys) throws StorageException {
		List<byte[]> existingValues = store.get(keys);
		return CollectionUtils.map(existingValues, entry -> {
			if (entry == null) {
				return null;
			}
			return ByteArrayUtils.deserializeIntegerList(entry);
		});
	}

	/** Removes the given associations; keys left without any report are deleted. */
	public void removeAssociations(Collection<CodeFileToCoverageReportAssociation> associationsToRemove)
			throws StorageException {
		// Returning before runLocked avoids taking the lock when there is nothing to remove.
		if (associationsToRemove.isEmpty()) {
			return;
		}
		runLocked("update", () -> {
			SetMap<ByteArrayWrapper, Integer> entriesToRemove = mapToKeyAndValues(associationsToRemove);
			List<byte[]> keys = CollectionUtils.map(entriesToRemove.getKeys(), ByteArrayWrapper::getBytes);
			List<List<Integer>> reportsLists = getAbbreviatedReportLists(keys);

			SetMap<ByteArrayWrapper, Integer> existingEntries = new SetMap<>();
			for (int i = 0; i < keys.size(); i++) {
				List<Integer> reports = reportsLists.get(i);
				// A key with no stored list is only logged; it never enters existingEntries, so
				// nothing is written or deleted for it.
				if (reports == null) {
					LOGGER.info("Failed to delete reports for key "
							+ findAssociation(keys.get(i), associationsToRemove) + " from "
							+ CodeFileToCoverageReportIndex.class.getSimpleName() + ".");
					continue;
				}
				existingEntries.addAll(new ByteArrayWrapper(keys.get(i)), reports);
			}

			// Example: stored {R1, R2} minus R2 is rewritten as {R1}; minus both R1 and R2 leaves
			// an empty set, which the next loop turns into a key deletion.
			for (Map.Entry<ByteArrayWrapper, Set<Integer>> entry : entriesToRemove) {
				for (Integer valueInt : entry.getValue()) {
					existingEntries.remove(entry.getKey(), valueInt);
				}
			}

			PairList<byte[], byte[]> entriesToUpdate = new PairList<>();
			List<byte[]> keysToRemove = new ArrayList<>();
			// Keys whose set ended null or empty are deleted instead of being stored as empty
			// lists.
			for (Map.Entry<ByteArrayWrapper, Set<Integer>> entry : existingEntries) {
				if (entry.getValue() == null || entry.getValue().isEmpty()) {
					keysToRemove.add(entry.getKey().getBytes());
					continue;
				}
				entriesToUpdate.add(entry.getKey().getBytes(),
						ByteArrayUtils.serializeIntegerList(new ArrayList<>(entry.getValue())));
			}
			store.remove(keysToRemove);
			store.put(entriesToUpdate);
		});
	}

	private SetMap<ByteArrayWrapper, Integer> mapToKeyAndValues(
			Collection<CodeFileToCoverageReportAssociation> associations) throws StorageException {
		// Gathering every distinct string first lets the abbreviator build one map for the whole
		// batch, which toKey(Map) and the report lookup below then read from.
		Set<String> strings = new HashSet<>();
		for (CodeFileToCoverageReportAssociation association : associations) {
			strings.add(association.codePath);
			strings.add(association.reportPath);
			strings.add(association.connectorId);
		}
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(strings);

		SetMap<ByteArrayWrapper, Integer> result = new SetMap<>();
		for (CodeFileToCoverageReportAssociation association : associations) {
			// Associations that share code path and connector but differ in report collect into
			// one set under the same key.
			result.add(association.toKey(abbreviationMap), abbreviationMap.get(association.reportPath));
		}
		return result;
	}

	// Used only to name the key in the log message; rebuilds each association's key through the
	// abbreviator and compares bytes, returning null when no association matches.
	private CodeFileToCoverageReportAssociation findAssociation(byte[] key,
			Collection<CodeFileToCoverageReportAssociation> associations) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		for (CodeFileToCoverageReportAssociation association : associations) {
			byte[] associationKey = association.toKey(abbreviator).getBytes();
			if (Arrays.equals(key, associationKey)) {
				return association;
			}
		}
		return null;
	}

	// The key built from this record leaves out reportPath, which is why one key can hold several
	// reports.
	public record CodeFileToCoverageReportAssociation(String codePath, String reportPath, String connectorId) {

		public ByteArrayWrapper toKey(Map<String, Integer> abbreviationMap) {
			return toKey(abbreviationMap.get(codePath), abbreviationMap.get(connectorId));
		}

		public ByteArrayWrapper toKey(StorageStringAbbreviator abbreviator) throws StorageException {
			return toKey(abbreviator.abbreviate(codePath), abbreviator.abbreviate(connectorId));
		}

		private ByteArrayWrapper toKey(int codePath, int connectorId) {
			return new ByteArrayWrapper(ByteArrayUtils.intsToByteArray(new int[] { codePath, connectorId }));
		}
	}
}
