/*
 * Stores uploads under a base directory, naming each file by the XXHash64 of its content plus the
 * target's extension, and keeps a mapping from Melnevo paths to those file names. Every read and
 * write runs inside the FileSystemSynchronizer: reads receive the current PathMapping, and writes
 * also receive a writer that records additions and removals. Listing turns mapped items into item
 * data stamped with file modification times. Branch discovery matches those listed paths against
 * the repository's extraction pattern, and archive reading streams the mapped file to the base
 * class. Equal content is stored once, so several Melnevo paths can map to one file.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping.FileSystemSynchronizer;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping.PathMapping;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping.MelnevoItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Artifact store client that keeps uploads as files under basePath. Files are named by content
 * hash, and a synchronized mapping translates Melnevo paths to file names. Repository or bucket
 * names must be empty.
 */
public class FileSystemExternalStorageClient extends
		SimpleArtifactStoreClientBase<FileSystemExternalStorageRepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The base path for this file storage implementation. The path has to exist. */
	private final Path basePath;

	/**
	 * All access to the path mapping in this class happens inside its doSynchronized,
	 * computeSynchronized or writeSynchronized callbacks.
	 */
	private final FileSystemSynchronizer fileSystemSynchronizer;

	public FileSystemExternalStorageClient(Path basePath) {
		this.basePath = basePath;
		this.fileSystemSynchronizer = new FileSystemSynchronizer(basePath);
	}

	/**
	 * Parses the string with parsePath first, so an invalid path surfaces as
	 * ConnectorValidationException before any synchronizer is created.
	 */
	public FileSystemExternalStorageClient(String basePath) throws ConnectorValidationException {
		this(parsePath(basePath));
	}

	@Override
	public void forEachEntryInArchive(String repository, String melnevoPath,
									  BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException {
		// Only an empty repository name is accepted, as this store has no repositories or buckets;
		// anything else fails with IllegalArgumentException from Guava's checkArgument.
		checkRepositoryNameIsEmpty(repository);
		fileSystemSynchronizer.doSynchronized(
				pathMapping -> forEachEntryInArchiveSynchronized(melnevoPath, consumer, pathMapping));
	}

	private void forEachEntryInArchiveSynchronized(String melnevoPath,
												   BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer,
												   PathMapping pathMapping) throws RepositoryException {
		// we need to map the Melnevo path that has been escaped into a file system path
		Path fileSystemPath = pathMapping.getFileSystemPath(melnevoPath)
				.orElseThrow(() -> new RepositoryException("Unknown archive '%s'.".formatted(melnevoPath)));
		// The stream is opened and fully consumed inside the synchronizer callback; the name
		// passed on is the hash-based file name, not the Melnevo path.
		try (InputStream contentStream = Files.newInputStream(basePath.resolve(fileSystemPath))) {
			forEachEntryInArchiveStream(fileSystemPath.toString(), contentStream, consumer);
		} catch (IOException e) {
			throw new RepositoryException("Failed to read archive '%s'.".formatted(fileSystemPath), e);
		} catch (StorageException e) {
			// A StorageException raised by the consumer is wrapped with no extra message.
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(FileSystemExternalStorageRepositoryInfo repositoryInfo, Duration maxCacheAge)
			throws RepositoryException {
		// Each call scans the whole mapping; the result is marked as a full scan with all keys.
		return fileSystemSynchronizer.computeSynchronized(this::findItemsSynchronized);
	}

	private ItemQueryResultData findItemsSynchronized(PathMapping pathMapping) throws RepositoryException {
		// Each mapped pair is a file name and its item; pairs whose file is gone yield empty and
		// are dropped, so only entries backed by an existing file are listed.
		return ItemQueryResultData.forFullScanWithAllKeys(IStreamWithException.wrap(pathMapping.streamMappedItems())
				.withException(RepositoryException.class)
				.map(pair -> createArtifactStoreItemData(pair.getFirst(), pair.getSecond()))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList()));
	}

	private Optional<ArtifactStoreItemData> createArtifactStoreItemData(String fileSystemPath,
																		MelnevoItem item) throws RepositoryException {
		// safety check in case a file has been manually deleted
		if (!Files.exists(basePath.resolve(fileSystemPath))) {
			LOGGER.info(
					"Skipping entry '{}' because the file '{}' does not exist. Assuming it was deleted manually.",
					item, fileSystemPath);
			return Optional.empty();
		}

		Instant lastModifiedTime = getLastModifiedTime(fileSystemPath);
		// The content length comes from the mapping item, not from the file, and the modification
		// time is passed as the text of Instant.toString.
		ArtifactStoreItemData itemData = new ArtifactStoreItemData(item.itemPath(), item.itemName(),
				lastModifiedTime.toString(), item.contentLength());
		return Optional.of(itemData);
	}

	@Override
	public void putFile(String repositoryOrBucketName, IOutgoingExternalStorageFile file)
			throws RepositoryException {
		checkRepositoryNameIsEmpty(repositoryOrBucketName);
		// The hash is computed outside the synchronizer by reading the whole data stream, and
		// writeTargetFile opens the stream again, so the file must be able to supply its data
		// stream more than once.
		String relativeFilePath = getRelativeFilePath(file);
		fileSystemSynchronizer.writeSynchronized((mapping, pathMappingWriter) -> {
			// The file is written before the mapping entry is added, so a failed write throws
			// before the mapping records the new path.
			writeTargetFile(file, relativeFilePath);
			pathMappingWriter.add(file, relativeFilePath);
		});
	}

	@Override
	public void deleteFile(String repositoryOrBucketName, String path) throws RepositoryException {
		checkRepositoryNameIsEmpty(repositoryOrBucketName);
		fileSystemSynchronizer.writeSynchronized(
				(pathMapping, pathMappingWriter) -> deleteFileSynchronized(pathMapping, pathMappingWriter, path));
	}

	private void deleteFileSynchronized(PathMapping pathMapping, PathMapping.Writer pathMappingWriter,
										String melnevoPath) throws RepositoryException {
		// An unknown path fails before the mapping or the disk changes; deleteIfExists also
		// tolerates a file that is already gone.
		Path fileSystemPath = pathMapping.getFileSystemPath(melnevoPath)
				.orElseThrow(() -> new RepositoryException("Unknown file path '%s'.".formatted(melnevoPath)));
		pathMappingWriter.remove(melnevoPath);
		try {
			Files.deleteIfExists(basePath.resolve(fileSystemPath));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private Instant getLastModifiedTime(String path) throws RepositoryException {
		try {
			return Files.getLastModifiedTime(basePath.resolve(path)).toInstant();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private void writeTargetFile(IOutgoingExternalStorageFile file, String relativeFilePath)
			throws RepositoryException {
		Path targetFile = basePath.resolve(relativeFilePath);
		// Equal content hashes give equal file names, so an existing file is reused. The mapping
		// still gains an entry for the new Melnevo path.
		if (Files.exists(targetFile)) {
			return;
		}
		try (InputStream dataStream = file.getDataStream()) {
			// we copy the upload content directly to its final location
			FileSystemUtils.ensureParentDirectoryExists(targetFile);
			Files.copy(dataStream, targetFile);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> fetchBranches(FileSystemExternalStorageRepositoryInfo repositoryInfo)
			throws RepositoryException, ProjectConfigurationException {
		// The pattern is compiled on each call and the listing is requested with zero cache age.
		Pattern compiledBranchExtractionPattern = Pattern.compile(repositoryInfo.getBranchExtractionPattern());

		// matches() requires the whole full path to match, a pattern without groups contributes
		// nothing, and group 1 of each match is collected into a set, so repeated branch names
		// collapse to one.
		return findItems(repositoryInfo, Duration.ZERO).stream()
				.map(ArtifactStoreItemData::getFullPath)
				.map(compiledBranchExtractionPattern::matcher)
				.filter(Matcher::matches)
				.filter(matcher -> matcher.groupCount() > 0)
				.map(data -> data.group(1))
				.collect(Collectors.toSet());
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix) throws RepositoryException, ProjectConfigurationException {
		// nothing to test for the file system storage
	}

	/** Tries to parse the String into a path */
	public static Path parsePath(String basePath) throws ConnectorValidationException {
		// A string that parses as a URI with a scheme is converted through the URI. Anything else,
		// including strings that fail URI parsing, goes to Path.of(String). A scheme with no
		// installed provider raises FileSystemNotFoundException, which is reported as
		// ConnectorValidationException.
		try {
			// only URIs with a scheme can be converted to a path directly
			return tryParseAsUri(basePath).filter(URI::isAbsolute).map(Path::of)
					.orElseGet(() -> Path.of(basePath));
		} catch (InvalidPathException | FileSystemNotFoundException e) {
			throw new ConnectorValidationException("Invalid path '%s'.".formatted(basePath), e);
		}
	}

	private static Optional<URI> tryParseAsUri(String basePath) {
		try {
			// Any parse failure, including a null argument, yields empty instead of an exception.
			return Optional.of(new URI(basePath));
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * Extracts the content of the given {@link IOutgoingExternalStorageFile}, hashes it, and
	 * generates the path to the file
	 */
	@VisibleForTesting
	static String getRelativeFilePath(IOutgoingExternalStorageFile file) throws RepositoryException {
		// The name is the signed decimal hash, a dot, and whatever FileSystemUtils returns as the
		// target path's extension; a negative hash gives a name starting with a minus sign.
		long contentHash = computeContentHash(file);
		return contentHash + "." + FileSystemUtils.getFileExtension(file.getTargetPath());
	}

	private static long computeContentHash(IOutgoingExternalStorageFile file) throws RepositoryException {
		try (StreamingXXHash64 streamingHash = XXHashUtils.streamingHash64();
				InputStream dataStream = file.getDataStream()) {
			// calculate the hash of the file
			byte[] buffer = new byte[8192];
			int bytesRead = dataStream.read(buffer);
			while (bytesRead != -1) {
				streamingHash.update(buffer, 0, bytesRead);
				bytesRead = dataStream.read(buffer);
			}
			return streamingHash.getValue();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static void checkRepositoryNameIsEmpty(String repositoryOrBucketName) {
		Preconditions.checkArgument(StringUtils.isEmpty(repositoryOrBucketName),
				"Parameter should be empty but was '%s'.".formatted(repositoryOrBucketName));
	}
}
