package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Basic infrastructure for extracting type information from artifacts, tests,
 * commits, etc.
 */
public abstract class TypeExtractorBase implements ITypeExtractor {

	/** Generates a list of {@link Type} from the given type names. */
	public static List<Type> toTypes(Collection<String> types) {
		// Each name becomes its own Type, in iteration order; duplicates in the input stay
		// duplicated.
		return CollectionUtils.map(types, Type::new);
	}

	/**
	 * Wraps the given type name in a {@link Type} instance to query
	 * {@link ITypeIndex}.
	 */
	protected List<Type> toType(String type) {
		return toTypes(Collections.singleton(type));
	}

	/** Returns the names of the given types. */
	public static List<String> getTypeNames(Collection<Type> types) {
		return CollectionUtils.map(types, Type::getName);
	}

	/**
	 * Returns a collection of suffixes paths of the given path.
	 * <p>
	 * E.g. given path "/foo/bar/baz.java", this method returns: <br>
	 * - baz.java<br>
	 * - bar/baz.java<br>
	 * - foo/bar/baz.java<br>
	 * - /foo/bar/baz.java
	 */
	protected static List<String> getAllPathSuffixes(String absolutePath) {
		List<String> result = new ArrayList<>();
		String[] parts = UniformPathUtils.splitPath(absolutePath);

		// Walking from the last segment backwards yields the shortest suffix first, so results are
		// ordered from file name up to the full path.
		for (int i = parts.length - 1; i >= 0; --i) {
			String[] suffixParts = Arrays.copyOfRange(parts, i, parts.length);
			result.add(UniformPathUtils.concatenate(suffixParts));
		}

		return result;
	}

	/**
	 * By default only the modified path itself is recomputed; the content index is not consulted.
	 */
	@Override
	public List<String> getPathsToRecompute(String modifiedPath, TokenElementIndex contentIndex)
			throws StorageException {
		return Collections.singletonList(modifiedPath);
	}

}
