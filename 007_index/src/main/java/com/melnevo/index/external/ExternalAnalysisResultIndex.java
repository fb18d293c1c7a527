package com.melnevo.index.external;

import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index containing the external upload results.
 */
@Index(name = ExternalAnalysisResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP }, valueClasses = { ExternalAnalysisCommitInfo.class,
				ExternalAnalysisResults.class })
public class ExternalAnalysisResultIndex extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** The index name. */
	public static final String INDEX_NAME = "external-analysis-results";

	/** The separator for splitting up keys in several partitions. */
	public static final String PARTITION_SEPARATOR = "##";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves multiple analysis results at once for the paths provided. The
	 * order of the analysis results is the same as the order of the paths
	 * provided.
	 *
	 * @param partition to read the results from
	 * @param paths     for which to return the analysis results
	 */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			keys.add(makePathKey(partition, path));
		}
		// Results come back in the order of the given paths, one per path.
		return CollectionUtils.mapWithException(store.getWithStrings(keys),
				serializedResults -> StorageUtils.deserialize(serializedResults));
	}

	/**
	 * Stores multiple analysis results for the corresponding path at once.
	 *
	 * @param partition          to store the findings in
	 * @param pathToResultValues map from path to analysis results for that path.
	 *                           Earlier results will be overwritten.
	 */
	public void setAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> pathToResultValues)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathToResultValues.size(); ++i) {
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
					StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}
		// All pairs are written in one store call and replace earlier values for the same keys.
		store.putWithStrings(keysValues);
	}

	/**
	 * Scans all keys for the given partition and returns all formerly uploaded
	 * paths.
	 */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		List<String> paths = new ArrayList<>();
		// Prefix is partition + "##", so partition "a" does not match keys of partition "ab".
		String prefix = makePathKey(partition, "");
		store.scanKeys(StringUtils.stringToBytes(prefix), (key, value) -> {
			// The scan callback may run concurrently, so additions to the list are synchronized.
			synchronized (paths) {
				paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
			}
		});
		return paths;
	}

	/** Deletes the results of the given list of paths from the index. */
	public void removeElementResults(String partition, List<String> pathsToDelete) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}
		store.removeWithStrings(keys);
	}

	/** Removes the given partition from the index */
	public void removePartition(String partition) throws StorageException {
		// Removes every path key of the partition through its "partition##" prefix.
		store.removeByPrefix(makePathKey(partition, ""));
	}

	/** Joins partition and path to a key */
	public static String makePathKey(String partition, String path) {
		return partition + PARTITION_SEPARATOR + path;
	}

	/** Loads all commit infos of all branches from the index. */
	public static List<ExternalAnalysisCommitInfo> loadCommitInfos(IBranchingLayer branchingLayer)
			throws StorageException {
		PairList<String, Long> allBranchNamesAndTimestamps = branchingLayer.getAllBranchNamesAndTimestamps();

		// Reads the commit info entry of every branch at that branch's latest timestamp.
		List<byte[]> values = branchingLayer.getValues(allBranchNamesAndTimestamps,
				StringUtils.stringToBytes("#-#commit#-#"));
		// Branches without a commit info give null and are filtered out before the cast.
		return CollectionUtils.mapWithException(values, serialized -> StorageUtils.deserialize(serialized)).stream()
				.filter(Objects::nonNull).map(o -> (ExternalAnalysisCommitInfo) o).collect(Collectors.toList());
	}

}
