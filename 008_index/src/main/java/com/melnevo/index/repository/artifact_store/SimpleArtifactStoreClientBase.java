package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for simple clients accessing an artifact store.
 */
public abstract class SimpleArtifactStoreClientBase<T extends ArtifactStoreRepositoryInfoBase> {
	/**
	 * This is the shared timeout for client requests, used for example as the time budget passed
	 * to findItems.
	 */
	protected static final Duration TIMEOUT = Duration.ofMinutes(10);
	/**
	 * ISO offset format, e.g. "2011-12-03T10:15:30+01:00", which keeps the zone offset.
	 */
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/**
	 * Executes the given action for each entry within the given archive file.
	 */
	public abstract void forEachEntryInArchive(String id, String fullPath,
											   BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> action)
			throws RepositoryException, StorageException, ProjectConfigurationException;

	/**
	 * Executes the given action for each entry within the given InputStream of an archive file.
	 */
	@VisibleForTesting
	public static void forEachEntryInArchiveStream(String fullPath, InputStream inputStream,
												   BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> action)
			throws IOException, StorageException {
		String fullPathToLowercase = fullPath.toLowerCase();

		// Extensions are matched case-insensitively. ".tar" is checked before the compressed tar
		// variants, which do not end in ".tar", so the order does not shadow them.
		if (fullPathToLowercase.endsWith(".zip")) {
			forEachEntryInZipStream(inputStream, action);
		} else if (fullPathToLowercase.endsWith(".tar")) {
			forEachEntryInTarStream(inputStream, action);
		} else if (StringUtils.endsWithOneOf(fullPathToLowercase, ".tar.bz2", ".tbz2")) {
			forEachEntryInTarStream(new BZip2CompressorInputStream(inputStream), action);
		} else if (StringUtils.endsWithOneOf(fullPathToLowercase, ".tar.gz", ".tgz")) {
			forEachEntryInTarStream(new GzipCompressorInputStream(inputStream), action);
		} else {
			// On an unsupported extension the stream is closed here because no try-with-resources
			// wrapper takes ownership of it. In every other branch, the wrapper closes the given
			// stream when iteration ends.
			inputStream.close();
			throw new IOException("Unknown/unsupported archive file extension in archive " + fullPath);
		}
	}

	private static void forEachEntryInZipStream(InputStream inputStream,
												BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> action)
			throws IOException, StorageException {
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(inputStream)) {
			ZipArchiveEntry zipEntry = zis.getNextZipEntry();
			while (zipEntry != null) {
				// Directory entries are skipped, so the action only ever sees file entries.
				if (!zipEntry.isDirectory()) {
					// The action receives the archive stream positioned at this entry's data. It
					// must read the data before returning, because fetching the next entry moves
					// past it.
					action.accept(zis, zipEntry);
				}
				zipEntry = zis.getNextZipEntry();
			}
		}
	}

	private static void forEachEntryInTarStream(InputStream uncompressedInputStream,
												BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> action)
			throws IOException, StorageException {
		// A compressed input is passed in already wrapped by a decompressor. Closing the tar
		// stream closes the whole chain, including the caller's stream.
		try (TarArchiveInputStream tarInputStream = new TarArchiveInputStream(uncompressedInputStream)) {
			TarArchiveEntry tarEntry = tarInputStream.getNextTarEntry();
			while (tarEntry != null) {
				if (!tarEntry.isDirectory()) {
					action.accept(tarInputStream, tarEntry);
				}
				tarEntry = tarInputStream.getNextTarEntry();
			}
		}
	}

	/**
	 * Finds items based on the arguments provided in the given repository info.
	 */
	public abstract ItemQueryResultData findItems(T info, Duration timeout) throws RepositoryException,
			ProjectConfigurationException, RescheduleRequestedException;

	/**
	 * Notifies the fetcher that all items returned by the query have been processed successfully. Called
	 * only when the poll completed without rescheduling. Fetchers that don't need this notification
	 * can leave this as a no-op.
	 */
	public void notifyItemsProcessedWithoutRescheduling(T info) throws StorageException {
		// No-op by default.
	}

	/**
	 * Puts the given file at the specified target path into the storage system.
	 */
	public abstract void putFile(String targetPath, IOutgoingExternalStorageFile file) throws RepositoryException;

	/**
	 * Deletes the given file at the specified target path from the storage system.
	 *
	 * @param id       the id of the file within the storage
	 * @param fullPath the full path to the file
	 * @throws RepositoryException if the request failed
	 */
	public abstract void deleteFile(String id, String fullPath) throws RepositoryException;

	/**
	 * Loads all branches this fetcher contains.
	 *
	 * @throws RepositoryException if loading branches fails.
	 */
	public abstract Set<String> fetchBranches(T info) throws RepositoryException, ProjectConfigurationException;

	/**
	 * Tests whether the given connection data could be used to establish a connection to the fetcher.
	 */
	public abstract void testConnection(String username, String password) throws RepositoryException, ProjectConfigurationException;
}
