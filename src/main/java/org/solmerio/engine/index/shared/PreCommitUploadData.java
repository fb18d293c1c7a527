package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The files a client uploads for a pre-commit analysis: the content of each added or modified file by its uniform
 * path, and the uniform paths of the deleted files.
 */
public class PreCommitUploadData {

	/** The content of the added or modified files by their uniform paths. */
	@JsonProperty("uniformPathToContentMap")
	private @Nullable Map<String, String> uniformPathToContentMap;

	/** The uniform paths of the deleted files. */
	@JsonProperty("deletedUniformPaths")
	private @Nullable List<String> deletedUniformPaths;

	/**
	 * Constructor for JSON deserialization, which fills the fields; a missing property stays {@code null} (see
	 * {@link #isValid()}).
	 */
	private PreCommitUploadData() {
		// fields are set by the deserializer or by the factory method
	}

	/** Creates the upload data from the contents of added or modified files and the deleted files. */
	public PreCommitUploadData(Map<UniformPath, String> uniformPathToContentMap, List<UniformPath> deletedUniformPaths) {
		this.uniformPathToContentMap = new HashMap<>();
		uniformPathToContentMap.forEach((path, content) -> this.uniformPathToContentMap.put(path.toString(), content));
		this.deletedUniformPaths = new ArrayList<>(deletedUniformPaths.stream().map(UniformPath::toString).toList());
	}

	/**
	 * Creates the upload data from the contents of added or modified files and the deleted files, all given by their
	 * uniform paths in string form. The given collections are copied.
	 */
	public static PreCommitUploadData from(Map<String, String> uniformPathToContentMap,
			Collection<String> deletedUniformPaths) {
		PreCommitUploadData data = new PreCommitUploadData();
		data.uniformPathToContentMap = new HashMap<>(uniformPathToContentMap);
		data.deletedUniformPaths = new ArrayList<>(deletedUniformPaths);
		return data;
	}

	/** Returns the content of the added or modified files by their uniform paths. */
	public Map<String, String> getUniformPathToContentMap() {
		return uniformPathToContentMap;
	}

	/** Returns the uniform paths of the deleted files. */
	public List<String> getDeletedUniformPaths() {
		return deletedUniformPaths;
	}

	/** Returns whether the upload neither changes nor deletes any file. */
	@JsonIgnore
	public boolean isEmpty() {
		return uniformPathToContentMap.isEmpty() && deletedUniformPaths.isEmpty();
	}

	/** Returns whether the upload only deletes files, i.e. has deleted files but no added or modified ones. */
	@JsonIgnore
	public boolean isDeletionOnlyUpload() {
		return uniformPathToContentMap.isEmpty() && !deletedUniformPaths.isEmpty();
	}

	/** Returns whether all fields are set, which is not ensured when the data was read from JSON. */
	@JsonIgnore
	public boolean isValid() {
		return uniformPathToContentMap != null && deletedUniformPaths != null;
	}
}
