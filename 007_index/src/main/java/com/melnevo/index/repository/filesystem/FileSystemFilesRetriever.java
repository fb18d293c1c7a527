/*
 * Lists the files below a configured input directory as slash-separated paths relative to that
 * directory, keeping only those the server's file system access option allows. fetchFiles reads
 * the access option, gets the directory from getInputDirectory, walks the tree for regular files
 * and filters them through getAccessibleFilePaths. A StorageException raised along the way is
 * rethrown as a RepositoryException with the same message.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.IFilesRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class FileSystemFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;

	public FileSystemFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException {
		try {
			FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			Optional<String> inputDirectory = getInputDirectory(connectorConfiguration);
			// An empty directory yields an empty list without touching the file system. The base
			// getInputDirectory uses Optional.of, so only an overriding subclass can return empty
			// here.
			if (inputDirectory.isEmpty()) {
				return new ArrayList<>();
			}
			File baseDirectory = new File(inputDirectory.get());
			List<File> systemFiles = FileSystemUtils.listFilesRecursively(baseDirectory, File::isFile);
			return getAccessibleFilePaths(systemFiles, filesystemAccessOption, baseDirectory);
		} catch (StorageException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration)
			throws RepositoryException {
		// Optional.of requires the option value to be non-null; subclasses may override this to
		// report that no directory is configured.
		return Optional.of(connectorConfiguration.getOptionValue("Input directory"));
	}

	private static List<String> getAccessibleFilePaths(List<File> systemFiles,
			FileSystemAccessOption filesystemAccessOption, File baseDirectory) {
		List<String> filePaths = new ArrayList<>();
		for (File file : systemFiles) {
			// The relative path is resolved back against the base directory, so the access check
			// sees a path under the base even when the walked file was reached through a link.
			String filename = FileSystemRepositoryConnection.getRelativePath(file, baseDirectory);
			Path filePath = baseDirectory.toPath().resolve(filename);
			try {
				filesystemAccessOption.validateRepositoryAccess(filePath);
			} catch (RepositoryException | IOException e) {
				// ignore non-accessible files
				continue;
			}
			filePaths.add(filename);
		}
		return filePaths;
	}
}
