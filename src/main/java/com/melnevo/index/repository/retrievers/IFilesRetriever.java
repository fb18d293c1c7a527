package com.melnevo.index.repository.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/**
 * Retrieves the files present in the repository of one repository connector. A retriever is created for one
 * connector configuration (and project and user, where the repository needs them), as
 * {@link FilesRetrieverFactory} does, and holds everything the retrieval needs.
 */
public interface IFilesRetriever {

	/**
	 * Returns the paths of the files in the connector's repository.
	 *
	 * @throws RepositoryException if the repository cannot be read
	 * @throws ProjectConfigurationException if the connector configuration does not lead to a readable repository,
	 *             or the user may not access it
	 */
	@NonNull
	Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException;
}
