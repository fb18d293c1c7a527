package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for classes that extract type information from file contents.
 */
public interface ITypeExtractor {

	/**
	 * Given the supplied information about a file, this method returns the types
	 * contained in the file.
	 */
	List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException;

	/**
	 * Returns the paths of all files, which need their types recomputed, when the
	 * file with the given path is changed. Since the scopes of types can be
	 * additive for some languages, additional files which are "sub-paths" of the
	 * file might still be affected.
	 * 
	 * <p>
	 * For example, in a Java project the file {@code /project1/Type1.java} might
	 * have the type scope {@code Type1}, while some nested types within subdirs are
	 * mapped to sub-paths like {@code /project1/Type1/...}. This means that even
	 * files, which have no declared relation to {@code Type1} like
	 * {@code /project1/Type1/Type2.java} (also having the scope {@code Type1}), are
	 * affected when the file {@code /project1/Type1.java} is changed.
	 * <p>
	 * To accommodate for this, the implementation might return multiple modified
	 * paths, when the passed {@code path} is changed. The exact
	 * behavior depends on the implementation.
	 */
	public List<String> getPathsToRecompute(String path, TokenElementIndex tokenElementIndex) throws StorageException;
}
