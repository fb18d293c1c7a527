package com.melnevo.index.findings.cross_file_analysis;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.CodeScopeAwareObjectBuilder;
import com.melnevo.core.utils.XXHashUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.BidirectionalListIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index that stores relevant parts of findings objects and allows to retrieve
 * the findings for an analysis path as well as all the analysis paths that lead
 * to a given findings (by uniform path).
 *
 * <p>
 * The index uses three internal indexes to store and retrieve findings objects.
 * </p>
 * <ol>
 *   <li>{@code findingsHashIndex}: Stores all finding objects and maps from
 *   hashcodes of the findings object to the bytes of the serialized
 *   findings. Data is stored under the partition {@code f}.</li>
 *   <li>{@code pathsToFindingsIndex}:
 *      <ul>
 *          <li>Forward:
 *          <pre>
 *       +-------+-------------------------------+-----------------------------+---------------------------+
 *       | Bytes | 0-3                           | 4-7                         | 8-11                      |
 *       +-------+-------------------------------+-----------------------------+---------------------------+
 *       |       | Abbreviated Finding Loc. Path | Abbreviated Analysis Part.  | Abbreviated Analysis Path |
 *       +-------+-------------------------------+-----------------------------+---------------------------+
 *          </pre>
 *          Maps from the analyzed {@code AnalysisPath} and the finding location paths to the finding hashcodes.
 *          This allows to retrieve all analyzed paths that contributed a finding for a given uniform path.
 *          </li>
 *          <li>Inverted:
 *          <pre>
 *       +-----------------------+
 *       | Bytes                 |
 *       +-----------------------+
 *       | Finding hash          |
 *       +-----------------------+
 *          </pre>
 *          Maps from finding hashes to finding forward keys (see above).
 *          This allows to retrieve all analyzed paths that generated a finding.
 *          </li>
 *          </ul>
 *   </li>
 *   <li>{@code analysisPathIndex}:
 *          <pre>
 *       +-------+----------------------------+---------------------------+
 *       | Bytes | 0-3                        | 4-7                       |
 *       +-------+----------------------------+---------------------------+
 *       |       | Abbreviated Analysis Part. | Abbreviated Analysis Path |
 *       +-------+----------------------------+---------------------------+
 *          </pre>
 *          Maps from {@code AnalysisPath} to list of abbreviated finding location paths,
 *          This allows to retrieve all finding location paths for a given analysis path.
 *   </li>
 * </ol>
 */
@Index(name = CrossFileAnalysisFindingsIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {byte[].class})
public class CrossFileAnalysisFindingsIndex extends IndexBase implements IProjectIndex {

	/**
	 * Lock for the consistency of the cross file findings index
	 */
	private static final String LOCK_FOR_CONSISTENCY = "lockForConsistency";

	/**
	 * The name of the cross-file analysis findings index
	 */
	public static final String INDEX_NAME = "cross-file-analysis-findings";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The store containing all findings
	 */
	private final SimpleCrudIndex<FindingHash, SerializedFinding> findingsHashIndex;

	/**
	 * The identifier for the findings hash index
	 */
	private static final String FINDING_HASH_INDEX_ID = "f";

	private final SimpleCrudIndex<AnalysisPathIndexKey, ArrayList<AbbreviatedLocationPath>> analysisPathIndex;

	private static final String ANALYSIS_PATH_INDEX_ID = "ap";

	private final BidirectionalByteArrayListIndex pathsToFindingsIndex;

	private final static String PATH_TO_FINDINGS_INDEX_ID = "pf";

	public CrossFileAnalysisFindingsIndex(IStore store) {
		super(store, false);
		this.findingsHashIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, FINDING_HASH_INDEX_ID),
				FindingHash.SERIALIZER, SerializedFinding.SERIALIZER);
		this.analysisPathIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, ANALYSIS_PATH_INDEX_ID),
				AnalysisPathIndexKey.SERIALIZER, AbbreviatedLocationPath.LIST_SERIALIZER);

		this.pathsToFindingsIndex = new BidirectionalByteArrayListIndex(
				new DelegatingPartitionStore(store, PATH_TO_FINDINGS_INDEX_ID));
	}

	/**
	 * Stores the given findings such that the given paths are associated with
	 * the findings.
	 * <p>
	 * Also handles the expiration of findings objects that will not be needed
	 * anymore.
	 * <p>
	 * This method must be synchronized on the store level because it performs
	 * several reads and then writes to the stores. Without synchronization, two
	 * concurrent writes can lead to inconsistencies.
	 *
	 * @param findingsByAnalysisPath             The findings per analysis path.
	 * @param allAnalyzedPathsInPartition        A set of all uniform paths that have been analyzed in this partition,
	 *                                           including those that have no findings. The keys of
	 *                                           the {@code findingsByAnalysisPath} must be a subset of this set.
	 *                                           Analyzed paths which are already contained in the store but not the
	 *                                           {@code findingsByAnalysisPath} will be updated to contain no findings
	 *                                           anymore.
	 * @param terminallyDeletedUniformPaths      A collection of analyzed paths whose generated findings
	 *                                           should be deleted.
	 * @param partition                          The current partition
	 */
	void storeFindings(Map<String, List<IndexFinding>> findingsByAnalysisPath,
							  Set<String> allAnalyzedPathsInPartition, List<String> terminallyDeletedUniformPaths,
							  String partition) throws StorageException {
		// Serialization and hashing run before the lock is taken, so the locked section only does
		// store reads and writes. The result maps every finding to its hash and bytes, and
		// findings that serialize to the same hash share one entry.
		Map<IndexFinding, FindingHashAndSerializedFinding> serializedFindings = serializeFindings(
				findingsByAnalysisPath.values().stream().flatMap(Collection::stream).toList());

		RunnableWithException<StorageException> storeFindingsRunnable = () -> {

			storeFindingsInternal(findingsByAnalysisPath, allAnalyzedPathsInPartition, terminallyDeletedUniformPaths,
					partition, serializedFindings);
		};
		// The read-compute-write sequence in storeFindingsInternal runs under this named lock. Two
		// concurrent calls could otherwise read the same previous entries and each write a view
		// that drops the other's changes.
		this.store.performWithLock(storeFindingsRunnable, LOCK_FOR_CONSISTENCY);
	}

	private void storeFindingsInternal(Map<String, List<IndexFinding>> findingsByAnalysisPath,
									   Set<String> allAnalyzedPathsInPartition, List<String> terminallyDeletedUniformPaths, String partition,
									   Map<IndexFinding, FindingHashAndSerializedFinding> serializedFindings) throws StorageException {

		// Some of these analyzed paths may not contain any findings,
		// however we need to find them in the store to potentially delete findings
		Set<String> analyzedPathsWithoutFindings = CollectionUtils.differenceSet(allAnalyzedPathsInPartition,
				findingsByAnalysisPath.keySet());

		// Compute the updated entries for the analysis path and paths to findings index
		IndexUpdateInformation updatedEntries = computeUpdatedEntriesInAnalysisPathAndPathToFindingsIndexes(
				findingsByAnalysisPath, partition, analyzedPathsWithoutFindings, serializedFindings);

		// This list joins the terminally deleted paths and the analyzed paths without findings.
		// All of their old pathsToFindings and analysis path entries are dropped. A path can
		// appear here twice, and the later deletions tolerate that.
		ArrayList<String> uniformPathsWithoutAnyFindings = new ArrayList<>(terminallyDeletedUniformPaths);
		uniformPathsWithoutAnyFindings.addAll(analyzedPathsWithoutFindings);

		// Load all entries in the analysis path index that are relevant for the analysed paths
		Map<String, List<AbbreviatedLocationPath>> previousAnalysisPathIndexEntries = loadEntriesFromAnalysisPathIndex(
				new ArrayList<>(allAnalyzedPathsInPartition), partition);
		// Previous entries are loaded for the analyzed paths and for the terminally deleted paths.
		// Paths that exist in neither index come back as empty lists.
		previousAnalysisPathIndexEntries.putAll(loadEntriesFromAnalysisPathIndex(terminallyDeletedUniformPaths, partition));

		// Compute the keys and values of the pathToFindingsIndex that no longer exist because the associated findings have disappeared
		List<InPlaceByteArrayWrapper> pathToFindingsIndexKeysToDelete = computePathToFindingsIndexKeysToDelete(
				partition, uniformPathsWithoutAnyFindings, previousAnalysisPathIndexEntries,
				updatedEntries.updatedAnalysisPathIndexEntries);

		// This computes all finding hashes which are orphaned because of the last reference to them in the analysis path has been deleted
		List<FindingHash> orphanedFindingHashes = CollectionUtils.map(
				this.pathsToFindingsIndex.updateValues(updatedEntries.updatedPathToFindingsIndexEntries,
						pathToFindingsIndexKeysToDelete), FindingHash::new);

		// Also remove all references for the analyzed path that no longer contribute findings
		orphanedFindingHashes.addAll(CollectionUtils.map(this.pathsToFindingsIndex
				.deleteForwardKeysWithPrefixes(abbreviateStrings(terminallyDeletedUniformPaths)), FindingHash::new));
		// Orphaned findings are removed before the new findings are put at the end. A hash that is
		// orphaned here but produced again by this update is therefore written back and not lost.
		this.findingsHashIndex.remove(orphanedFindingHashes);

		// Remove obsolete analysis paths from analysis path index
		List<AnalysisPathIndexKey> analysisPathIndexKeysToRemove = computeAnalysisPathIndexKeysToRemove(partition,
				uniformPathsWithoutAnyFindings, terminallyDeletedUniformPaths);
		// Removal comes before put. A path that has findings again in this update ends up with its
		// fresh entry and not with a deletion.
		this.analysisPathIndex.remove(analysisPathIndexKeysToRemove);
		// Put new entries
		this.analysisPathIndex.put(PairList.fromMap(updatedEntries.updatedAnalysisPathIndexEntries));

		// Store new findings
		this.findingsHashIndex.put(transformToPairList(serializedFindings.values()));
	}

	/**
	 * Transforms findings from a collection to a pair list
	 */
	private static PairList<FindingHash, SerializedFinding> transformToPairList(
			Collection<FindingHashAndSerializedFinding> findingHashAndSerializedFindings) {
		PairList<FindingHash, SerializedFinding> newFindingsByHash = new PairList<>();
		for (FindingHashAndSerializedFinding findingHashAndSerializedFinding : findingHashAndSerializedFindings) {
			newFindingsByHash.add(findingHashAndSerializedFinding.findingHash, findingHashAndSerializedFinding.serializedFinding);
		}
		return newFindingsByHash;
	}

	/**
	 * Computes the keys that should be deleted from {@code AnalysisPathIndex}
	 */
	private List<AnalysisPathIndexKey> computeAnalysisPathIndexKeysToRemove(String irrelevantPartition,
																			ArrayList<String> uniformPathsWithoutAnyFindings, List<String> terminallyDeletedUniformPaths) throws StorageException {
		List<AnalysisPathIndexKey> analysisPathIndexKeysToDelete = new ArrayList<>();
		for (String analysisPath : uniformPathsWithoutAnyFindings) {
			analysisPathIndexKeysToDelete.add(makeAnalysisPathIndexKey(analysisPath, irrelevantPartition));
		}
		for (String analysisPath : terminallyDeletedUniformPaths) {
			analysisPathIndexKeysToDelete.add(makeAnalysisPathIndexKey(analysisPath, irrelevantPartition));
		}
		return analysisPathIndexKeysToDelete;
	}

	/**
	 * Computes the keys to delete
	 * in the {@code pathToFindingsIndex} because the associated findings have disappeared
	 */
	private List<InPlaceByteArrayWrapper> computePathToFindingsIndexKeysToDelete(String irrelevantPartition,
																				 ArrayList<String> uniformPathsWithoutAnyFindings,
																				 Map<String, List<AbbreviatedLocationPath>> previousAnalysisPathIndexEntries,
																				 Map<AnalysisPathIndexKey, ArrayList<AbbreviatedLocationPath>> updatedAnalysisPathIndexEntries)
			throws StorageException {
		List<InPlaceByteArrayWrapper> pathToFindingsIndexKeysToDelete = new ArrayList<>();
		for (String path : uniformPathsWithoutAnyFindings) {
			List<AbbreviatedLocationPath> associatedLocationPaths = previousAnalysisPathIndexEntries.get(path);
			// A path can be missing here if it was not among the loaded paths. There is nothing to
			// delete for it then.
			if (associatedLocationPaths == null) {
				continue;
			}
			for (AbbreviatedLocationPath associatedLocationPath : associatedLocationPaths) {
				pathToFindingsIndexKeysToDelete.add(makePathToFindingIndexKey(associatedLocationPath.getBytes(),
						path, irrelevantPartition));
			}
		}

		// Second step: Handle paths which are analyzed but whose findings have been resolved.
		// These have their analysis path index entries updated, but
		// their pathToFindings index entries need to be deleted where the analysed path is contained in the keyValue tuple,
		// but the finding's location path is not.
		// Find the entries in the old analysis path index
		for (Map.Entry<String, List<AbbreviatedLocationPath>> entry : previousAnalysisPathIndexEntries.entrySet()) {
			String analysisPath = entry.getKey();
			List<AbbreviatedLocationPath> previousLocationPaths = entry.getValue();
			// An empty list means the path had no entry before, so none of its forward keys can be
			// stale.
			if (previousLocationPaths.isEmpty()) {
				continue;
			}
			List<AbbreviatedLocationPath> updatedLocationPaths = updatedAnalysisPathIndexEntries.get(
					makeAnalysisPathIndexKey(entry.getKey(), irrelevantPartition));

			Set<AbbreviatedLocationPath> locationPathsWithResolvedFindings;
			// If there is no updated entry, every previous location path of this analysis path is
			// considered resolved. Example: the previous entry was {A, B} and the update has no
			// key, so the keys for A and B are deleted.
			if (updatedLocationPaths == null) {
				locationPathsWithResolvedFindings = new HashSet<>(previousLocationPaths);
			} else {
				// Example: the previous entry was {A, B} and the updated entry is [B, C]. Only the
				// key for A is deleted. The key for B is overwritten by the new value.
				locationPathsWithResolvedFindings = CollectionUtils.differenceSet(previousLocationPaths,
						updatedLocationPaths);
			}

			// For each location path a key in the findings store may lead to a stale finding
			for (AbbreviatedLocationPath associatedLocationPath : locationPathsWithResolvedFindings) {
				pathToFindingsIndexKeysToDelete.add(makePathToFindingIndexKey(associatedLocationPath.getBytes(),
						analysisPath, irrelevantPartition));
			}
		}
		return pathToFindingsIndexKeysToDelete;
	}

	/**
	 * Computes the updated entries in
	 * {@code AnalysisPathIndex} and {@code pathToFindingsIndex}
	 * <ul>
	 *     <li>{@code AnalysisPathIndex}: A list of abbreviated {@code AnalysisPath}s and the associated
	 *     {@code locationPath}s of IndexFindings.</li>
	 *     <li>{@code pathToFindingsIndex}: A map from the abbreviated {@code AnalysisPath}s and the associated
	 *     {@code locationPath}s of IndexFindings to the {@code findingHash}es of the IndexFindings.</li>
	 * </ul>
	 */
	private IndexUpdateInformation computeUpdatedEntriesInAnalysisPathAndPathToFindingsIndexes(
			Map<String, List<IndexFinding>> findingsByAnalysisPath, String partition,
			Set<String> analyzedPathsWithoutFindings,
			Map<IndexFinding, FindingHashAndSerializedFinding> serializedFindings) throws StorageException {
		Map<AnalysisPathIndexKey, ArrayList<AbbreviatedLocationPath>> updatedAnalysisPathIndexEntries = new HashMap<>();
		Map<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> updatedPathToFindingsIndexEntries = new HashMap<>();
		// Iterate over all the analysed paths and their findings
		for (Map.Entry<String, List<IndexFinding>> findingInAnalysisPath : findingsByAnalysisPath.entrySet()) {
			String analysisPath = findingInAnalysisPath.getKey();
			List<IndexFinding> findingsInAnalysisPath = findingInAnalysisPath.getValue();
			// If there are no findings in this analysis path, we need to remember in order to handle these entries properly
			if (findingsInAnalysisPath.isEmpty()) {
				// This mutates the caller's set on purpose, so that empty analysis paths are
				// treated like analyzed paths without findings.
				analyzedPathsWithoutFindings.add(analysisPath);
			}
			for (IndexFinding finding : findingsInAnalysisPath) {
				String locationPath = finding.getLocation().getUniformPath();
				// Prepare the keys and values that should be put into the new index partition
				InPlaceByteArrayWrapper pathsToFindingsIndexKey = makePathToFindingIndexKey(locationPath,
						analysisPath, partition);
				updatedPathToFindingsIndexEntries.computeIfAbsent(pathsToFindingsIndexKey, k -> new ArrayList<>())
						.add(serializedFindings.get(finding).findingHash);
				AnalysisPathIndexKey analysisPathKey = makeAnalysisPathIndexKey(analysisPath, partition);
				updatedAnalysisPathIndexEntries.computeIfAbsent(analysisPathKey, k -> new ArrayList<>())
						.add(new AbbreviatedLocationPath(abbreviateString(locationPath)));
			}
		}
		return new IndexUpdateInformation(updatedAnalysisPathIndexEntries, updatedPathToFindingsIndexEntries);
	}

	private record IndexUpdateInformation(
			Map<AnalysisPathIndexKey, ArrayList<AbbreviatedLocationPath>> updatedAnalysisPathIndexEntries,
			Map<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> updatedPathToFindingsIndexEntries) {
	}

	// The delta holds raw store keys of several indexes and partitions. Only keys of the forward
	// part of the pathsToFindings partition are kept, and they are decoded after that prefix.
	List<KeyComponents> filterAndDecodePathToFindingForwardIndexKeys(List<byte[]> crossFileIndexKeyDelta)
			throws StorageException {
		byte[] prefix = ByteArrayUtils.concat(DelegatingPartitionStore.buildStoragePathPrefix(PATH_TO_FINDINGS_INDEX_ID),
				BidirectionalListIndexBase.FORWARD_INDEX_KEY_PREFIX);
		List<InPlaceByteArrayWrapper> filteredKeys = crossFileIndexKeyDelta.stream()
				.filter(key -> ByteArrayUtils.isPrefix(prefix, key)).map(InPlaceByteArrayWrapper::new)
				.collect(Collectors.toList());
		return decodePathToFindingForwardIndexKeys(filteredKeys, prefix.length);
	}

	// Each key holds three 4-byte abbreviations after keyPrefixLength. They are, in order, the
	// location path at offset +0, the partition at +4 and the analyzed path at +8. The order
	// differs from the KeyComponents constructor order.
	private List<KeyComponents> decodePathToFindingForwardIndexKeys(List<InPlaceByteArrayWrapper> keys,
																	int keyPrefixLength) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		List<KeyComponents> result = new ArrayList<>();
		for (InPlaceByteArrayWrapper key : keys) {
			byte[] bytes = key.getBytes();
			String locationPath = abbreviator
					.unabbreviate(ByteArrayUtils.getIntFromByteArray(bytes, keyPrefixLength));
			String findingIndexPartition = abbreviator
					.unabbreviate(ByteArrayUtils.getIntFromByteArray(bytes, keyPrefixLength + 4));
			String analyzedPath = abbreviator
					.unabbreviate(ByteArrayUtils.getIntFromByteArray(bytes, keyPrefixLength + 8));
			result.add(new KeyComponents(locationPath, analyzedPath, findingIndexPartition));
		}
		return result;
	}

	// Every abbreviated string is stored as a 4-byte int, and that is what makes the fixed key
	// offsets work.
	private byte[] abbreviateString(String string) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		return ByteArrayUtils.intToByteArray(abbreviator.abbreviate(string));
	}

	private List<byte[]> abbreviateStrings(List<String> strings) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		List<byte[]> abbreviatedPaths = new ArrayList<>();
		for (String analysisPath : strings) {
			abbreviatedPaths.add(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(analysisPath)));
		}
		return abbreviatedPaths;
	}

	/**
	 * Serializes a collection of {@link IndexFinding}s.
	 * It returns a map where each of the provided {@code IndexFinding}s is mapped to its corresponding {@link FindingHashAndSerializedFinding}.
	 */
	private Map<IndexFinding, FindingHashAndSerializedFinding> serializeFindings(List<IndexFinding> findings)
			throws StorageException {
		// This map keeps one shared entry per distinct hash. Equal findings then also point to
		// identical serialized bytes.
		Map<FindingHash, FindingHashAndSerializedFinding> serializedFindingsByHashCode = new HashMap<>();
		Map<IndexFinding, FindingHashAndSerializedFinding> serializedFindings = new HashMap<>();
		// The abbreviations are built in bulk once for all location paths and type ids.
		// computeHashForFinding then only does map lookups.
		Map<String, Integer> abbreviatedLocationPaths = this.store.getAbbreviator().buildAbbreviationMap(
				findings.stream().map(finding -> finding.getLocation().getUniformPath()).collect(Collectors.toSet()));
		Map<String, Integer> abbreviatedAnalysisTypes = this.store.getAbbreviator()
				.buildAbbreviationMap(findings.stream().map(IndexFinding::getTypeId).collect(Collectors.toSet()));

		for (IndexFinding finding : findings) {
			try {
				SerializedFinding findingBytes = new SerializedFinding(SerializationUtils.serializeToByteArray(finding));

				FindingHash findingHashBytes = computeHashForFinding(finding,
						abbreviatedLocationPaths, abbreviatedAnalysisTypes, findingBytes);

				// check for duplicate findings
				FindingHashAndSerializedFinding findingHashAndSerializedFinding = serializedFindingsByHashCode.get(findingHashBytes);
				// The first finding with a given hash decides the stored bytes. Later findings
				// with the same hash reuse them.
				if (findingHashAndSerializedFinding == null) {
					findingHashAndSerializedFinding = new FindingHashAndSerializedFinding(findingHashBytes, findingBytes);
					serializedFindingsByHashCode.put(findingHashBytes, findingHashAndSerializedFinding);
				}

				serializedFindings.put(finding, findingHashAndSerializedFinding);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		return serializedFindings;
	}

	/**
	 * Computes a byte array based on the given {@link IndexFinding}, containing information about the finding's location path, analysis type,
	 * start offset, message hash and content hash.
	 *
	 * @return The {@link FindingHash} of the finding.
	 */
	@NonNull
	private static FindingHash computeHashForFinding(IndexFinding finding,
													 Map<String, Integer> abbreviatedLocationPaths, Map<String, Integer> abbreviatedAnalysisTypes,
													 SerializedFinding findingBytes) {
		byte[] abbreviatedLocationPath = ByteArrayUtils
				.intToByteArray(abbreviatedLocationPaths.get(finding.getLocation().getUniformPath()));
		byte[] abbreviatedAnalysisType = ByteArrayUtils.intToByteArray(abbreviatedAnalysisTypes.get(finding.getTypeId()));
		// For locations that are not text regions the offset is one zero byte, so their hash is
		// shorter than the hash of a text region finding.
		byte[] offset = { 0 };
		if (finding.getLocation() instanceof TextRegionLocation) {
			offset = ByteArrayUtils
					.intToByteArray(((TextRegionLocation) finding.getLocation()).getRawStartOffset());
		} else if (finding.getLocation() instanceof QualifiedNameLocation) {
			// Only logged. The finding is still hashed and stored, with the default offset.
			LOGGER.error("CrossFileAnalysis is not yet supported for Findings with QualifiedNameLocations. "
					+ "Got a finding for " + finding.getLocation().toLocationString());
		}
		byte[] messageHash = ByteArrayUtils
				.intToByteArray(XXHashUtils.hash32(finding.getMessage().getBytes()));
		byte[] contentHash = ByteArrayUtils
				.intToByteArray(XXHashUtils.hash32(findingBytes.getBytes()));

		FindingHash findingHashBytes = new FindingHash(ByteArrayUtils.concat(abbreviatedLocationPath,
				abbreviatedAnalysisType, offset, messageHash, contentHash));
		return findingHashBytes;
	}

	private record FindingHashAndSerializedFinding(FindingHash findingHash, SerializedFinding serializedFinding) {
	}

	// Key layout: abbreviated partition in bytes 0-3 and abbreviated analysis path in bytes 4-7.
	private AnalysisPathIndexKey makeAnalysisPathIndexKey(String analysisPath, String partition)
			throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		return new AnalysisPathIndexKey(ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(analysisPath))));
	}

	private Map<String, List<AbbreviatedLocationPath>> loadEntriesFromAnalysisPathIndex(List<String> allAnalyzedPaths,
																						String partition) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		List<AnalysisPathIndexKey> keysToLoad = new ArrayList<>();
		byte[] abbreviatedPartition = ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition));
		for (String path : allAnalyzedPaths) {
			keysToLoad.add(new AnalysisPathIndexKey(ByteArrayUtils.concat(abbreviatedPartition,
					ByteArrayUtils.intToByteArray(abbreviator.abbreviate(path)))));
		}
		// The get call returns one value per key, in the order of the keys, with null for a
		// missing key. The index i therefore lines up with allAnalyzedPaths.
		List<@Nullable ArrayList<AbbreviatedLocationPath>> indexValues = this.analysisPathIndex.get(keysToLoad);
		Map<String, List<AbbreviatedLocationPath>> result = new HashMap<>();
		for (int i = 0; i < allAnalyzedPaths.size(); i++) {
			String analysisPath = allAnalyzedPaths.get(i);
			@Nullable ArrayList<AbbreviatedLocationPath> associatedLocationPaths = indexValues.get(i);
			// A missing entry becomes an empty list. That is why the cleanup code checks for
			// emptiness instead of null.
			if (associatedLocationPaths == null) {
				result.put(analysisPath, Collections.emptyList());
			} else {
				result.put(analysisPath, associatedLocationPaths);
			}
		}
		return result;
	}

	/**
	 * Creates a key for the {@code pathsToFindingsIndex} from the
	 * uniform {@code findingLocationPath},
	 * the {@code analyzedPath} as well as the current {@code partition}
	 * which the finding is associated with.
	 *
	 * @param findingLocationPath The uniform path to the finding, i.e., the path
	 *                            to the file or entity to which the finding is
	 *                            associated.
	 * @param analyzedPath        The uniform path that a findings is associated with.
	 * @param partition           The current partition in which the findings are getting associated.
	 * @return {@link InPlaceByteArrayWrapper} of the abbreviated representation of the given parameters.
	 */
	private InPlaceByteArrayWrapper makePathToFindingIndexKey(String findingLocationPath, String analyzedPath,
															  String partition) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		return new InPlaceByteArrayWrapper(ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(findingLocationPath)),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(analyzedPath))));
	}

	/**
	 * Loads the findings objects belonging to the hashes passed as argument.
	 *
	 * @param findingHashes The hashes of the findings that should be loaded.
	 * @return A map from the hashes that were passed in the argument to the findings objects.
	 */
	private Map<FindingHash, IndexFinding> loadFindingsForHashes(List<FindingHash> findingHashes)
			throws StorageException {
		Map<FindingHash, IndexFinding> result = new HashMap<>();
		// The results line up by index with findingHashes.
		List<@Nullable SerializedFinding> findings = this.findingsHashIndex.get(findingHashes);
		for (int i = 0; i < findingHashes.size(); i++) {
			FindingHash findingsHash = findingHashes.get(i);
			try {
				IndexFinding finding = (IndexFinding) SerializationUtils
						.deserializeFromByteArray(findings.get(i).getBytes());
				if (finding != null) {
					result.put(findingsHash, finding);
				}

			} catch (IOException | ClassNotFoundException e) {
				throw new StorageException(e);
			}
		}
		return result;
	}

	/**
	 * Loads the findings belonging to the given location paths
	 *
	 * @param locationPathsPerFindingsIndexPartition A map from partition to location path. The keys are taken
	 *                                               together with the partition as key prefix.
	 * @return {@link CodeScopeAware} mapping from location path to findings.
	 */
	public Map<String, CodeScopeAware<SetMap<String, IndexFinding>>> loadFindingsForLocationPaths(
			SetMap<String, String> locationPathsPerFindingsIndexPartition) throws StorageException {
		// First load all relevant paths to findings index entries and the resulting finding hashes
		PairList<KeyComponents, ArrayList<InPlaceByteArrayWrapper>> pathToFindingsIndexEntries = loadPathToFindingsIndexEntries(
				locationPathsPerFindingsIndexPartition);
		// A hash can appear under several forward keys, so it is collected into a set. Each
		// finding is then loaded only once.
		Set<FindingHash> requiredFindingHashes = extractFindingHashesFromEntries(pathToFindingsIndexEntries);

		// Load additional analysis paths for these index entries
		Map<FindingHash, List<String>> analysisPathsPerFindingHash = loadAllAnalysisPathsGeneratingFindings(
				requiredFindingHashes);

		// Load the finding objects for the finding hashes
		Map<FindingHash, IndexFinding> findingsMap = loadFindingsForHashes(new ArrayList<>(requiredFindingHashes));

		// Prepare lists of findings SetMaps
		Map<String, CodeScopeAwareObjectBuilder<SetMap<String, IndexFinding>>> codeScopeAwareBuildersByPartition = new HashMap<>();

		for (int i = 0; i < pathToFindingsIndexEntries.size(); i++) {
			KeyComponents decodedKey = pathToFindingsIndexEntries.getFirst(i);
			String findingsIndexPartition = decodedKey.findingIndexPartition;
			CodeScopeAwareObjectBuilder<SetMap<String, IndexFinding>> findingsInPartition = codeScopeAwareBuildersByPartition
					.computeIfAbsent(findingsIndexPartition, k -> new CodeScopeAwareObjectBuilder<>(new SetMap<>()));

			List<FindingHash> findingHashes = pathToFindingsIndexEntries.getSecond(i).stream()
					.map(bytes -> new FindingHash(bytes.getBytes())).toList();
			for (FindingHash findingHash : findingHashes) {
				IndexFinding finding = findingsMap.get(findingHash);
				List<String> analysisPaths = analysisPathsPerFindingHash.get(findingHash);
				// A finding object shared by several forward keys gets the property only once,
				// because of the guard inside the method.
				injectAnalysisPathsFindingProperty(finding, analysisPaths);
				CCSMAssert.isNotNull(finding.getCodeScopeName());
				CodeScopeName codeScopeName = finding.getCodeScopeName();
				// The decoded key and the stored finding must agree on the location path. A
				// mismatch is logged and skipped instead of being added under the wrong path.
				if (!decodedKey.findingLocationPath.equals(finding.getLocation().getUniformPath())) {
					LOGGER.error(
							"Loaded a finding for location path {} but the finding object was in {}. "
									+ "{}, {}, {}. Skipping this finding.",
							decodedKey.findingLocationPath, finding.getLocation().getUniformPath(),
							finding.getTypeId(), finding.getMessage(), finding.getLocation().toLocationString());
					continue;
				}

				findingsInPartition.computeIfAbsent(codeScopeName, SetMap::new)
						.add(decodedKey.findingLocationPath, finding);

			}
		}
		return CollectionUtils.transformMapValues(codeScopeAwareBuildersByPartition,
				CodeScopeAwareObjectBuilder::build);
	}

	private static Set<FindingHash> extractFindingHashesFromEntries(
			PairList<KeyComponents, ArrayList<InPlaceByteArrayWrapper>> pathToFindingsIndexEntries) {
		Set<FindingHash> requiredFindingHashes = new HashSet<>();
		for (List<InPlaceByteArrayWrapper> findingHashes : pathToFindingsIndexEntries.getSecondList()) {
			requiredFindingHashes.addAll(findingHashes.stream().map(value -> new FindingHash(value.getBytes())).toList());
		}
		return requiredFindingHashes;
	}

	/**
	 * Injects the "Analysis Paths" property into the given finding with the top 5 analysis paths where the finding was already present.
	 * The analysis paths are deduplicated and only the first 5 paths are included.
	 * If there are more than 5 analysis paths, "..." is added as last line.
	 *
	 * @param finding       the finding for which the analysis paths should be injected as a property
	 * @param analysisPaths the analysis paths where the finding was already present
	 */
	private static void injectAnalysisPathsFindingProperty(IndexFinding finding, List<String> analysisPaths) {
		// Check if Finding already has analysis paths as a property
		if (finding.getProperty("Analysis Paths") != null) {
			return;
		}
		int maxNumberOfPathsStoredInFinding = 5;
		// One more path than shown is requested, so the code can tell whether more exist. Example:
		// 7 distinct paths give 6 here, so 5 are shown followed by "...". Exactly 5 distinct paths
		// are shown without "...".
		analysisPaths = getFirstPathsWithoutDuplicates(analysisPaths, maxNumberOfPathsStoredInFinding+1);

		if (analysisPaths.size() > maxNumberOfPathsStoredInFinding) {
			finding.setProperty("Analysis Paths",
					analysisPaths.stream().limit(maxNumberOfPathsStoredInFinding).collect(Collectors.joining("\n")) + "\n..."
			);
		} else {
			finding.setProperty("Analysis Paths",
					analysisPaths.stream().limit(maxNumberOfPathsStoredInFinding).collect(Collectors.joining("\n"))
			);
		}
	}

	/**
	 * Returns the first specified number of analysis paths without duplicates.
	 * Original order of the paths list is preserved.
	 */
	private static List<String> getFirstPathsWithoutDuplicates(List<String> analysisPaths,
															   int maxNumberOfPaths) {
		List<String> result = new ArrayList<>();
		HashSet<String> seenPaths = new HashSet<>();

		for (String path : analysisPaths) {
			// The method stops as soon as enough distinct paths are collected, without scanning
			// the rest of the list.
			if (result.size() >= maxNumberOfPaths) {
				return result;
			}
			if (seenPaths.add(path)) {
				result.add(path);
			}
		}

		return result;
	}

	/**
	 * Loads all relevant paths to findings index entries of the given {@code locationPathsPerFindingsIndexPartition}.
	 */
	private PairList<KeyComponents, ArrayList<InPlaceByteArrayWrapper>> loadPathToFindingsIndexEntries(
			SetMap<String, String> locationPathsPerFindingsIndexPartition) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		List<byte[]> pathsToFindingsIndexKeyPrefixes = new ArrayList<>();
		for (Map.Entry<String, Set<String>> entry : locationPathsPerFindingsIndexPartition.entrySet()) {
			String partitionName = entry.getKey();
			List<String> locationPaths = new ArrayList<>(entry.getValue());
			for (String locationPath : locationPaths) {
				// Each prefix is 8 bytes, the location path followed by the partition. It matches
				// the forward keys of every analysis path for that location.
				pathsToFindingsIndexKeyPrefixes.add(makePathToFindingIndexKeyPrefix(
						ByteArrayUtils.intToByteArray(abbreviator.abbreviate(locationPath)),
						partitionName));
			}
		}
		// Entries that fulfill the location path prefix.
		// Each entry is a findingHash.
		PairList<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> findingsLists = this.pathsToFindingsIndex
				.getForwardEntriesWithPrefix(pathsToFindingsIndexKeyPrefixes);
		// Unique Key for each entry
		List<KeyComponents> decodedKeys = decodePathToFindingForwardIndexKeys(findingsLists.getFirstList(),
				BidirectionalListIndexBase.FORWARD_INDEX_KEY_PREFIX.length);
		PairList<KeyComponents, ArrayList<InPlaceByteArrayWrapper>> result = new PairList<>();
		for (int i = 0; i < decodedKeys.size(); i++) {
			result.add(decodedKeys.get(i), findingsLists.getSecond(i));
		}
		return result;
	}

	private Map<FindingHash, List<String>> loadAllAnalysisPathsGeneratingFindings(Set<FindingHash> findingHashes)
			throws StorageException {
		Map<FindingHash, List<String>> result = new HashMap<>();
		List<FindingHash> findingHashList = new ArrayList<>(findingHashes);
		// Each value of the inverted index is the list of forward keys that contain that hash. The
		// list is aligned with findingHashList.
		List<ArrayList<InPlaceByteArrayWrapper>> keysForFindingHashes = this.pathsToFindingsIndex
				.getKeysForValues(findingHashList.stream().map(hash -> (InPlaceByteArrayWrapper) hash).toList());
		for (int i = 0; i < findingHashList.size(); i++) {
			FindingHash findingHash = findingHashList.get(i);
			// The inverted values are stored without any prefix, so decoding starts at offset 0.
			List<KeyComponents> keys = decodePathToFindingForwardIndexKeys(keysForFindingHashes.get(i), 0);
			List<String> analyzedPaths = CollectionUtils.map(keys, KeyComponents::analyzedPath);
			result.put(findingHash, analyzedPaths);
		}
		return result;
	}

	public record KeyComponents(String findingLocationPath, String analyzedPath, String findingIndexPartition) {
	}

	/**
	 * Generates a path to finding index key for given parameters.
	 */
	private InPlaceByteArrayWrapper makePathToFindingIndexKey(byte[] findingLocationPath, String analyzedPath,
															  String partition) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		return new InPlaceByteArrayWrapper(ByteArrayUtils.concat(findingLocationPath,
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(analyzedPath))));
	}

	// This is a forward key without its analysis path field, usable as a prefix for all analysis
	// paths.
	private byte[] makePathToFindingIndexKeyPrefix(byte[] findingLocationPath, String partition)
			throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		return ByteArrayUtils.concat(findingLocationPath, ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)));
	}

	/**
	 * Hash of {@link IndexFinding MelneVo findings} as byte array
	 */
	@IndexValueClass
	static class FindingHash extends InPlaceByteArrayWrapper {

		public static final ISerializer<FindingHash, byte[]> SERIALIZER = new ISerializer<>() {
			@Override
			public byte @NonNull [] serialize(FindingHash value) {
				return value.getBytes();
			}

			@Override
			public @NonNull FindingHash deserialize(byte @NonNull [] value) {
				return new FindingHash(value);
			}
		};

		private FindingHash(byte[] bytes) {
			super(bytes);
		}

		private FindingHash(InPlaceByteArrayWrapper bytes) {
			super(bytes.getBytes());
		}

		/**
		 * Hash and equality go by byte content, so hashes rebuilt from stored bytes match as map
		 * and set keys.
		 */
		@Override
		public int hashCode() {
			return Arrays.hashCode(this.getBytes());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			FindingHash that = (FindingHash) o;
			return Arrays.equals(this.getBytes(), that.getBytes());
		}
	}

	/**
	 * Serialized <em>MelneVo finding</em> as byte array.
	 */
	@IndexValueClass
	private static class SerializedFinding extends InPlaceByteArrayWrapper {

		public static final ISerializer<SerializedFinding, byte[]> SERIALIZER = new ISerializer<>() {
			@Override
			public byte @NonNull [] serialize(SerializedFinding value) {
				return value.getBytes();
			}

			@Override
			public @NonNull SerializedFinding deserialize(byte @NonNull [] value) {
				return new SerializedFinding(value);
			}
		};

		private SerializedFinding(byte[] bytes) {
			super(bytes);
		}
	}

	/**
	 * Abbreviated key for the {@code AnalysisPathIndex}.
	 */
	@IndexValueClass
	private static class AnalysisPathIndexKey extends InPlaceByteArrayWrapper {

		public static final ISerializer<AnalysisPathIndexKey, byte[]> SERIALIZER = new ISerializer<>() {
			@Override
			public byte @NonNull [] serialize(AnalysisPathIndexKey value) {
				return value.getBytes();
			}

			@Override
			public @NonNull AnalysisPathIndexKey deserialize(byte @NonNull [] value) {
				return new AnalysisPathIndexKey(value);
			}
		};

		private AnalysisPathIndexKey(byte[] bytes) {
			super(bytes);
		}
	}

	/**
	 * Abbreviated {@code locationPath} of an {@link IndexFinding}.
	 */
	@IndexValueClass
	private static class AbbreviatedLocationPath extends InPlaceByteArrayWrapper {

		public static final ISerializer<ArrayList<AbbreviatedLocationPath>, byte[]> LIST_SERIALIZER = new ISerializer<>() {

			@Override
			public byte @NonNull [] serialize(@NonNull ArrayList<AbbreviatedLocationPath> value)
					throws StorageException {
				// The list is copied into a list of the base type so that it can use the generic
				// byte array list serializer.
				ArrayList<InPlaceByteArrayWrapper> values = new ArrayList<>(value);
				return InPlaceByteArrayWrapper.LIST_OF_BYTE_ARRAY_SERIALIZER.serialize(values);
			}

			@Override
			public @NonNull ArrayList<AbbreviatedLocationPath> deserialize(byte @NonNull [] value)
					throws StorageException {
				return InPlaceByteArrayWrapper.LIST_OF_BYTE_ARRAY_SERIALIZER
						.deserialize(value).stream().map(bytes -> new AbbreviatedLocationPath(bytes.getBytes()))
						.collect(Collectors.toCollection(ArrayList::new));
			}
		};

		private AbbreviatedLocationPath(byte[] bytes) {
			super(bytes);
		}
	}

}
