/*
 * Provides the common contract and shared helpers for artifact store clients. Subclasses implement
 * item queries, archive upload and deletion, branch fetching, connection tests and per-entry
 * archive reading. The static helpers choose a zip or tar reader from the file extension and pass
 * each non-directory entry to a callback. Query results are held in ItemQueryResultData, a list of
 * ItemData read from JSON path, name and created properties. filterDuplicateItems collapses items
 * that share a full path, and toByteArray and fromByteArray round-trip a result through a string
 * pool in one fixed field order.
 */
package com.melnevo.index.repository.artifact_store;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.IOutgoingExternalAnalysisArchive;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public abstract class SimpleArtifactStoreClientBase<T extends ArtifactStoreRepositoryInfoBase> {

	/** The timeout after failing on a connection attempt. */
	protected static final Duration TIMEOUT = Duration.ofMinutes(10);

	/** Formatter that turns a date time into an ISO-8601 compliant date and time zone format. */
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/**
	 * Opens an archive input stream based on the archive format to be found in the given {@link InputStream}. The
	 * expected format will also be derived from the given file extension.
	 * <p>
	 * The given {@link BiConsumerWithTwoExceptions} will for each entry contained in the given archive receive the
	 * respective stream and entry metadata.
	 */
	public abstract void forEachEntryInArchive(String repositoryKey, String path,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException, ProjectConfigurationException;

	/**
	 * The extension is matched on the lowercased path, so "Build.TAR.GZ" becomes "build.tar.gz",
	 * which is decompressed with gzip and then read as tar. Known formats are closed by the
	 * try-with-resources in the zip and tar helpers.
	 */
	@VisibleForTesting
	public static void forEachEntryInArchiveStream(String path, InputStream contentStream,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		String lowerCasePath = path.toLowerCase();
		if (lowerCasePath.endsWith(".zip")) {
			forEachEntryInZipStream(contentStream, consumer);
		} else if (lowerCasePath.endsWith(".tar")) {
			forEachEntryInTarStream(contentStream, consumer);
		} else if (StringUtils.endsWithOneOf(lowerCasePath, ".tar.bz2", ".tbz2")) {
			forEachEntryInTarStream(new BZip2CompressorInputStream(contentStream), consumer);
		} else if (StringUtils.endsWithOneOf(lowerCasePath, ".tar.gz", ".tgz")) {
			forEachEntryInTarStream(new GzipCompressorInputStream(contentStream), consumer);
		} else {
			// The stream belongs to this method, so it is closed here because no helper will take
			// it over before the exception is thrown.
			contentStream.close();
			throw new IOException("Unknown/unsupported archive file extension in archive " + path);
		}
	}

	/**
	 * The consumer receives the archive stream positioned at the entry's data and must read what
	 * it needs before returning, because getNextZipEntry moves past the current entry. Directory
	 * entries are never passed on.
	 */
	private static void forEachEntryInZipStream(InputStream contentStream,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(contentStream)) {
			ZipArchiveEntry zipEntry = zis.getNextZipEntry();
			while (zipEntry != null) {
				if (!zipEntry.isDirectory()) {
					consumer.accept(zis, zipEntry);
				}
				zipEntry = zis.getNextZipEntry();
			}
		}
	}

	/**
	 * Expects an already decompressed tar stream, which is why callers wrap bzip2 and gzip content
	 * first. The consumer must read the entry's data before the next getNextTarEntry call.
	 */
	private static void forEachEntryInTarStream(InputStream uncompressedStream,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		try (TarArchiveInputStream tarStream = new TarArchiveInputStream(uncompressedStream)) {
			TarArchiveEntry tarEntry = tarStream.getNextTarEntry();
			while (tarEntry != null) {
				if (!tarEntry.isDirectory()) {
					consumer.accept(tarStream, tarEntry);
				}
				tarEntry = tarStream.getNextTarEntry();
			}
		}
	}

	/** Performs an item query for the given repository. */
	public abstract ItemQueryResultData findItems(T repositoryInfo, int timeoutInMinutes)
			throws RepositoryException, ProjectConfigurationException, RescheduleRequestedException;

	/**
	 * Uploads the given {@link IOutgoingExternalAnalysisArchive} into the given repository.
	 */
	public abstract void putArchive(String repository, IOutgoingExternalAnalysisArchive archive)
			throws RepositoryException;

	/**
	 * Deletes the given archive from the given repository.
	 */
	public abstract void deleteArchive(String repository, String pathToArchive) throws RepositoryException;

	/**
	 * Filters out all duplicate items (based on path and name), keeping the one with the earliest creation timestamp.
	 */
	@VisibleForTesting
	public static ItemQueryResultData filterDuplicateItems(ItemQueryResultData items) {
		// merge keeps the item with the smaller timestamp, and on a tie it keeps the one seen
		// first. For example, two "libs/app.zip" items stamped 5 and 3 leave the one stamped 3. An
		// item without 'created' has timestamp -1 and so wins over any dated item.
		Map<String, ItemData> itemByFullPath = new HashMap<>();
		items.forEach(item -> itemByFullPath.merge(item.getFullPath(), item, (item1, item2) -> {
			if (item1.getCreationTimestamp() <= item2.getCreationTimestamp()) {
				return item1;
			}
			return item2;
		}));
		// The result follows HashMap iteration order, not input order. The scan type is not
		// copied, so the new result carries the default INCREMENTAL_SCAN.
		return new ItemQueryResultData(itemByFullPath.values());
	}

	/**
	 * Fetches branches associated with the given repository
	 */
	public abstract Set<String> fetchBranches(T repositoryData)
			throws RepositoryException, ProjectConfigurationException;

	public abstract void testConnection(String repo, String endpoint)
			throws RepositoryException, ProjectConfigurationException;

	/**
	 * Contains information about the storage item. The full path of the storage item is built from `path` + `/` +
	 * `name`.
	 */
	public static class ItemData {

		private final static long serialVersionUID = 1;

		/**
		 * The property names are shared by the field annotations and the JsonCreator parameters,
		 * so JSON reading and writing use the same keys.
		 */
		private final static String PATH_PROPERTY = "path";
		private final static String NAME_PROPERTY = "name";
		private final static String CREATED_PROPERTY = "created";
		@JsonProperty(PATH_PROPERTY)
		public final String path;
		@JsonProperty(NAME_PROPERTY)
		public final String name;
		@JsonProperty(CREATED_PROPERTY)
		private final String created;

		/**
		 * -1 marks a missing 'created' value. Only the JSON constructor with a non-null 'created'
		 * and the binary constructor set it to anything else.
		 */
		private long creationTimestamp = -1;

		@JsonCreator
		public ItemData(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(CREATED_PROPERTY) String created) {
			this.path = path;
			this.name = name;
			this.created = created;
			if (created != null) {
				// 'created' must include a zone offset. The ISO offset formatter throws on any
				// other text, and the offset is what lets Instant.from resolve an absolute
				// instant.
				creationTimestamp = Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
			}
		}

		/** Used for deserialization from the byte array representation. */
		private ItemData(String name, String path, long creationTimestamp) {
			// The parameter order is name, then path, which is the reverse of the JSON
			// constructor. 'created' stays null, so after a binary round-trip only the numeric
			// timestamp remains.
			this.name = name;
			this.path = path;
			this.creationTimestamp = creationTimestamp;
			this.created = null;
		}

		/**
		 * Returns the creation timestamp in milliseconds. If the 'created' property has not been set, -1 will be
		 * returned.
		 */
		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		/**
		 * For example, path "libs/app" and name "app.zip" give "libs/app/app.zip". This key is
		 * what filterDuplicateItems groups by.
		 */
		public String getFullPath() {
			return path + "/" + name;
		}

		@Override
		public String toString() {
			return "ItemData{" + "path='" + path + '\'' + ", name='" + name + '\'' + ", creationTimestamp='"
					+ creationTimestamp + '\'' + '}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ItemData itemData = (ItemData) o;
			// Compares the timestamp, not the raw 'created' text, so an item restored from bytes
			// equals its JSON-read source when path, name and timestamp match.
			return creationTimestamp == itemData.creationTimestamp && Objects.equals(path, itemData.path)
					&& Objects.equals(name, itemData.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(path, name, creationTimestamp);
		}

	}

	public static class ItemQueryResultData implements Iterable<ItemData> {

		private final static long serialVersionUID = 1;

		private final static String RESULTS_PROPERTY = "results";

		@JsonProperty(RESULTS_PROPERTY)
		public final List<ItemData> results;

		public EArtifactStoreScanType getScanType() {
			return scanType;
		}

		public void setScanType(EArtifactStoreScanType scanType) {
			this.scanType = scanType;
		}

		/**
		 * Stays INCREMENTAL_SCAN unless setScanType is called or fromByteArray restores a stored
		 * value.
		 */
		private EArtifactStoreScanType scanType = EArtifactStoreScanType.INCREMENTAL_SCAN;

		@JsonCreator
		public ItemQueryResultData(@JsonProperty(RESULTS_PROPERTY) Collection<ItemData> results) {
			// The given collection is copied into a new list, so later changes to the caller's
			// collection do not reach this result. A null collection throws a NullPointerException
			// here.
			this.results = new ArrayList<>(results);
		}

		@Override
		public @NonNull Iterator<ItemData> iterator() {
			return results.iterator();
		}

		@Override
		public void forEach(Consumer<? super ItemData> action) {
			results.forEach(action);
		}

		@Override
		public Spliterator<ItemData> spliterator() {
			return results.spliterator();
		}

		public Stream<ItemData> stream() {
			return results.stream();
		}

		/**
		 * Every name and path is added to the string pool before serialize() is called. The
		 * anonymous serializeData then writes them through writeString.
		 */
		public byte[] toByteArray() throws StorageException {
			StringPoolSerializer stringPoolSerializer = new StringPoolSerializer() {
				@Override
				protected void serializeData(DataOutputStream dos) throws IOException {
					// The layout is the scan type ordinal, then the item count, then name, path
					// and timestamp for each item. fromByteArray reads these in exactly the same
					// order.
					dos.writeInt(scanType.ordinal());
					dos.writeInt(results.size());
					for (ItemData item : results) {
						writeString(item.name, dos);
						writeString(item.path, dos);
						dos.writeLong(item.creationTimestamp);
					}
				}
			};
			for (ItemData item : results) {
				stringPoolSerializer.addString(item.name);
				stringPoolSerializer.addString(item.path);
			}
			return stringPoolSerializer.serialize();
		}

		public static @Nullable ItemQueryResultData fromByteArray(byte @Nullable [] bytes) {
			if (bytes == null) {
				return null;
			}
			// A one-element array holds the result because the anonymous deserializer can only
			// write to a captured variable through an effectively final reference.
			final ItemQueryResultData[] data = { null };
			StringPoolDeserializer deserializer = new StringPoolDeserializer() {
				@Override
				protected void deserializeData(DataInputStream din) throws IOException {
					// The scan type is stored by ordinal. Reordering or removing
					// EArtifactStoreScanType constants would restore the wrong type or throw
					// ArrayIndexOutOfBoundsException.
					EArtifactStoreScanType scanType = EArtifactStoreScanType.values()[din.readInt()];
					int resultCount = din.readInt();
					ArrayList<ItemData> results = new ArrayList<>(resultCount);
					for (int i = 0; i < resultCount; i++) {
						String name = readString(din);
						String path = readString(din);
						long creationTimestamp = din.readLong();
						// Name is read before path, matching the write order and the binary
						// constructor's parameter order.
						results.add(new ItemData(name, path, creationTimestamp));
					}
					data[0] = new ItemQueryResultData(results);
					data[0].setScanType(scanType);
				}
			};
			deserializer.deserialize(bytes);
			return data[0];
		}
	}

	public static class RepositoryData {
		public String key;
	}

}
