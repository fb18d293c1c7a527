/*
 * Loads the path mapping JSON file from a base directory once, at construction, and keeps it in
 * memory so callers can edit it and write it back. A missing file reads as an empty V1 mapping.
 * Writing creates the file and its parent directories first. It takes no locks itself; in the
 * shown code it is only created while FileSystemSynchronizer holds both locks.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

class PathMapper {

	private static final String PATH_MAPPING_FILE_NAME = "path-mapping.json";
	private final PathMapping pathMapping;
	private final Path pathMappingFile;

	PathMapper(Path basePath) throws RepositoryException {
		this.pathMappingFile = basePath.resolve(PATH_MAPPING_FILE_NAME);
		this.pathMapping = readPathMapping(this.pathMappingFile);
	}

	public PathMapping getPathMapping() {
		return this.pathMapping;
	}

	/**
	 * Any read or parse error becomes a RepositoryException, so corrupt JSON fails the operation
	 * instead of silently starting from an empty mapping.
	 */
	private static PathMapping readPathMapping(Path pathMappingFile) throws RepositoryException {
		try {
			if (!Files.exists(pathMappingFile)) {
				return new PathMapping();
			}

			return JsonUtils.deserializeFromJson(FileSystemUtils.readFile(pathMappingFile, StandardCharsets.UTF_8),
					PathMapping.class);
		} catch (JsonSerializationException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	void writePathMapping() throws RepositoryException {
		try {
			if (!Files.exists(this.pathMappingFile)) {
				FileSystemUtils.ensureParentDirectoryExists(this.pathMappingFile);
				Files.createFile(this.pathMappingFile);
			}

			// Overwrites the whole file with the in-memory mapping; nothing is merged with what is
			// currently on disk.
			FileSystemUtils.writeFile(this.pathMappingFile, JsonUtils.serializeToJSON(this.pathMapping),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

}
