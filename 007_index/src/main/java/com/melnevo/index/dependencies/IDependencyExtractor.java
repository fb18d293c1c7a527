package com.melnevo.index.dependencies;

import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Interface for classes that extract file dependencies given a file content. */
public interface IDependencyExtractor {

	/**
	 * Extracts the file dependencies given the supplied token element and
	 * normalizes the dependencies to other uniform paths.
	 * 
	 * @param token
	 *            Token element containing the content of the file.
	 * @param dependencyExtractionIndexes
	 *            The indexes required during dependency extraction.
	 * @param typeLookupEnvironment
	 *            An environment for lookup of types (can be used for various
	 *            purposes such as normalizing type names or filter unknown
	 *            types, is therefore specific for a specific part of the file
	 *            tree).
	 */
	public List<TypeDependencies> extractDependencies(TokenElementInfo token,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings)
			throws SolmeRioException;

}
