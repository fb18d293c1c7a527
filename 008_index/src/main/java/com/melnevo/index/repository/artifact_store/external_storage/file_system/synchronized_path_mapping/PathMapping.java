/*
 * Jackson serializes the class under the three property names, and new mappings always start at
 * V1. Readers look up where a Melnevo path was stored or stream every pair of file system path and
 * item. Edits go only through Writer, which getWriteAccess hands out package-privately.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Two indexes kept in step by Writer: Melnevo path to file system path, and file system path to
 * every item stored there.
 */
public final class PathMapping {

	/** Version of the serialized path mapping format. */
	public enum EPathMappingVersion {

		V1;
	}

	@JsonProperty("version")
	private final EPathMappingVersion version;

	@JsonProperty("melnevoItemsByFileSystemPath")
	private final SetMap<String, MelnevoItem> melnevoItemsByFileSystemPath;

	@JsonProperty("fileSystemPathByMelnevoPath")
	private final Map<String, String> fileSystemPathByMelnevoPath;

	/**
	 * Stores the collections exactly as given, without checks, so the deserialized maps become the
	 * live state.
	 */
	@JsonCreator
	public PathMapping(@JsonProperty("version") EPathMappingVersion version,
					   @JsonProperty("melnevoItemsByFileSystemPath") SetMap<String, MelnevoItem> melnevoItemsByFileSystemPath,
					   @JsonProperty("fileSystemPathByMelnevoPath") Map<String, String> fileSystemPathByMelnevoPath) {
		this.version = version;
		this.melnevoItemsByFileSystemPath = melnevoItemsByFileSystemPath;
		this.fileSystemPathByMelnevoPath = fileSystemPathByMelnevoPath;
	}

	public PathMapping() {
		this(EPathMappingVersion.V1, new SetMap<>(), new HashMap<>());
	}

	public Optional<Path> getFileSystemPath(String melnevoPath) {
		// An unknown key gives an empty Optional; otherwise the stored string is turned into a
		// Path on the default file system.
		return Optional.ofNullable(this.fileSystemPathByMelnevoPath.get(melnevoPath))
				.map(path -> Path.of(path));
	}

	public Stream<Pair<String, MelnevoItem>> streamMappedItems() {
		return this.melnevoItemsByFileSystemPath.stream();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Package-private so that code outside this package cannot change the maps.
	 */
	Writer getWriteAccess() {
		return new Writer();
	}

	public class Writer {

		private Writer() {
		}

		/**
		 * For example, an item with path "p" and name "a.zip" is keyed as "p/a.zip" and joins the
		 * set under fileSystemPath. Several items can share one file system path.
		 */
		public void add(IOutgoingExternalStorageFile file, String fileSystemPath) {
			MelnevoItem melnevoItem = new MelnevoItem(file);
			// Re-adding the same Melnevo path replaces its target in this map, but the item
			// stays in the old path's set.
			PathMapping.this.fileSystemPathByMelnevoPath.put(melnevoItem.getFullPath(), fileSystemPath);
			PathMapping.this.melnevoItemsByFileSystemPath.add(fileSystemPath, melnevoItem);
		}

		public void remove(String melnevoPath) {
			// Unknown Melnevo paths are a no-op.
			String truePath = PathMapping.this.fileSystemPathByMelnevoPath.remove(melnevoPath);
			if (truePath == null) {
				return;
			}

			// A null set means the two indexes disagree. The Melnevo-path entry is already
			// removed, so the call simply stops.
			Set<MelnevoItem> melnevoItems = PathMapping.this.melnevoItemsByFileSystemPath.getCollection(truePath);
			if (melnevoItems == null) {
				return;
			}

			// Matching by full path instead of record equality still removes an item that was
			// re-added with a different content length.
			melnevoItems.removeIf(melnevoItem -> melnevoItem.getFullPath().equals(melnevoPath));

			// Dropping an emptied set keeps the serialized map free of file system paths that have
			// no items.
			if (melnevoItems.isEmpty()) {
				PathMapping.this.melnevoItemsByFileSystemPath.removeCollection(truePath);
			}
		}
	}
}
