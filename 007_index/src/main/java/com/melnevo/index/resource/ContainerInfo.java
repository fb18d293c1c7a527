package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.resource.utils.EResourceType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores all relevant containers of a container. At least it is the container itself and all the containers of its
 * sub-elements. If its children contain directly or indirectly one other container, then we also add the intermediate
 * containers from this container to its transitive sub-element with more than one children.
 * <p>
 * There is the following relation between the containers of a content element: A file path in the index is a sub-set
 * of all containers stored in this index.</p>
 * <p>
 * A file path can be empty. That means there has been a file in the root of the directory tracked by this index.
 */
@IndexValueClass
public class ContainerInfo implements Serializable {

	/** Prefix of the hash values stored for child containers. */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/**
	 * Since this object is stored persistently in the index, the serialVersion must not change.
	 */
	private static final long serialVersionUID = 1L;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * Relative path from this container to a deep sub-element that contains more than one child. The actual
	 * sub-element of this container contains only containers and has exactly one child. This sub-element can exist on
	 * thousands level. So this container has multiple children, the deep path to that sub-element and then at least two
	 * children. E.g.: "foo/bar/baz" has containing "foo/bar/baz" with two or more children.
	 */
	@JsonProperty("deepestRelativePathWithMoreThanOneChild")
	private @NonNull String deepestRelativePathWithMoreThanOneChild = "";

	/**
	 * A map that associates the content hash for each immediate child. For containers, a hash looks as follows:
	 * ContainerInfo.CONTAINER_HASH_PREFIX + deepestRelativePathWithMoreThanOneChildOfThisChild
	 */
	@JsonProperty("children")
	private final Map<String, String> children = new HashMap<>();

	/**
	 * Constructor
	 */
	@JsonCreator
	public ContainerInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/**
	 * Returns the keys of all children.
	 */
	public Set<String> getChildren() {
		return children.keySet();
	}

	/**
	 * Returns the hash of the child at the given uniform path, if a child with the given uniform path exists. Returns
	 * null otherwise.
	 */
	public String getHash(String uniformPath) {
		return children.get(uniformPath);
	}

	/** Returns {@code true} if the given child is a container. */
	public boolean childIsAContainer(String child) {
		// The child must exist: for an unknown child, get returns null and this call throws.
		// Callers check getHash first.
		return children.get(child).startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Returns the children of this container with their resource type. */
	public Map<String, EResourceType> getChildrenWithResourceType() {
		return children.entrySet().stream()
				.collect(
						Collectors.toMap(Map.Entry::getKey, entry -> valueToResourceType(entry.getValue())));
	}

	/**
	 * A value without the container prefix counts as a file hash.
	 */
	private static EResourceType valueToResourceType(@Nullable String value) {
		if (value == null) {
			return EResourceType.UNKNOWN;
		}
		if (value.startsWith(CONTAINER_HASH_PREFIX)) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.FILE;
	}

	/** Returns the uniform path of the container. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Inserts or updates the given file. */
	public void insertOrUpdateChildElementWithHash(String uniformPath, String hash) {
		children.put(uniformPath, hash);
	}

	/**
	 * Inserts or updates the given container. The given hash is the deepest relative path with more than one child of
	 * the given container path.
	 */
	public void insertOrUpdateChildContainer(String uniformPath, String deepestRelativePathWithMoreThanOneChild) {
		children.put(uniformPath, CONTAINER_HASH_PREFIX + deepestRelativePathWithMoreThanOneChild);
	}

	/** Deletes the given child. */
	public void deleteChild(String uniformPath) {
		children.remove(uniformPath);
	}

	/** Removes all children matching the given predicate. */
	public void removeMatchingChildren(Predicate<String> condition) {
		// Removing from the key set view also removes the entries from the map.
		getChildren().removeIf(path -> {
			String fullPath;
			// The root container has an empty path, so it gets no leading separator.
			if (uniformPath.isEmpty()) {
				fullPath = path;
			} else {
				fullPath = uniformPath + UniformPathUtils.SEPARATOR + path;
			}

			// For container children, the test sees the collapsed deep path. For example, child
			// "a/b" with hash "container:c/d" is tested as "a/b/c/d".
			if (childIsAContainer(path)) {
				fullPath = fullPath + UniformPathUtils.SEPARATOR +
						StringUtils.stripPrefix(children.get(path), CONTAINER_HASH_PREFIX);
			}
			return condition.test(fullPath);
		});
	}

	/**
	 * Returns the deepest relative path with more than one child.
	 */
	public @NonNull String getDeepestRelativePathWithMoreThanOneChild() {
		return deepestRelativePathWithMoreThanOneChild;
	}

	/**
	 * Sets the deepest relative path with more than one child.
	 */
	public void setDeepestRelativePathWithMoreThanOneChild(@NonNull String deepestRelativePathWithMoreThanOneChild) {
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}

	/**
	 * To ensure that all content hashes are in the same format, we hash with the same algorithm.
	 */
	public static String calculateContentDigest(String content) {
		// Gives the 64-bit hash as unpadded lowercase hex, so its length can vary.
		return Long.toHexString(XXHashUtils.xxhash64(content));
	}

	/** Returns if the container is empty i.e., has no children. */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** Returns the number of children of this container. */
	public int size() {
		return children.size();
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath + " (" + deepestRelativePathWithMoreThanOneChild + "):");
		for (String key : CollectionUtils.sort(children.keySet())) {
			builder.append(" " + key + "->" + children.get(key));
		}
		return builder.toString();
	}
}
