package com.melnevo.index.repository.history.match.name;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents an entry in the PathByNameIndex, associating a file name with
 * a unique path and tracking the time frame during which the path is associated with the file name.
 */
@IndexValueClass
public class PathEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	/**
	 * Maps each path to (added timestamp, deleted timestamp); a null deleted timestamp means the
	 * path is still present.
	 */
	private final HashMap<String, Pair<Long, Long>> pathTimestampMap = new HashMap<>();

	public PathEntry(String path, long timestamp) {
		// The name comes from the first path, and all later paths are expected to share it.
		fileName = PathByNameIndex.extractNameFromPath(path);
		addPathWithTimestamp(path, timestamp);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Adds a path to the PathEntry with the given added timestamp
	 * or updates the timestamps, if the path already exists.
	 */
	public void addPathWithTimestamp(String path, long timestamp) {
		// A path that is still live keeps its original added timestamp, so repeated changes do not
		// move it; only absent or deleted paths get a new span.
		if (!pathTimestampMap.containsKey(path) || pathTimestampMap.get(path).getSecond() != null) {
			pathTimestampMap.put(path, new Pair<>(timestamp, null));
		}
	}

	/**
	 * Returns a Set with all paths added to this entry
	 */
	public Set<String> getAllPaths() {
		// Returns the live key set, including deleted paths; changes to it change this entry.
		return pathTimestampMap.keySet();
	}

	/**
	 * Marks a path with the given delete timestamp, indicating the path has
	 * been deleted at that specific time.
	 */
	public void markPathAsDeleted(String path, long timestamp) {
		Pair<Long, Long> timestamps = pathTimestampMap.get(path);
		// Unknown paths are ignored, so deleting a path never seen here adds nothing.
		if (timestamps == null) {
			return;
		}
		timestamps.setSecond(timestamp);
	}

	/**
	 * Returns the timestamp when the given path was added, or null if the path is not found.
	 */
	public Long getAddedTimestamp(String fullPath) {
		Pair<Long, Long> timestampPair = pathTimestampMap.get(fullPath);
		if (timestampPair == null) {
			return null;
		}
		return timestampPair.getFirst();
	}

	/**
	 * Returns the timestamp when the given path was deleted, or null if the path is not found or not yet deleted.
	 */
	public Long getDeletedTimestamp(String fullPath) {
		Pair<Long, Long> timestampPair = pathTimestampMap.get(fullPath);
		if (timestampPair == null) {
			return null;
		}
		return timestampPair.getSecond();
	}
}
