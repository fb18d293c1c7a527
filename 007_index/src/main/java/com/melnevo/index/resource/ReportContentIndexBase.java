package com.melnevo.index.resource;

import com.melnevo.core.utils.StoreWriteBuffer;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** An index base class for indexes storing external report files associated to uniform paths. */
public abstract class ReportContentIndexBase extends IndexBase implements IProjectIndex {
	/** Constructor. */
	protected ReportContentIndexBase(IStore store) {
		super(store);
	}

	/**
	 * The result has one entry per requested path, and the entry is null where nothing is stored.
	 */
	public List<@Nullable ReportContent> getReportContents(List<String> uniformPaths) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(uniformPaths));
	}

	public void setReportContents(PairList<UniformPath, ReportContent> uniformPathsAndContents)
			throws StorageException {
		// All formats are checked before anything is written, so one rejected report means none of
		// the batch is stored.
		for (int i = 0; i < uniformPathsAndContents.size(); i++) {
			EReportFormat format = uniformPathsAndContents.getSecond(i).format;
			if (!isAcceptedReportFormat(format)) {
				throw new StorageException(
						"Format " + format + " of report stored at path " + uniformPathsAndContents.getFirst(i)
						+ " is not supported by this index!");
			}
		}
		// Lock the store while the buffer writes all entries.
		store.performWithLock(() -> {
			StoreWriteBuffer storeWriteBuffer = new StoreWriteBuffer(store);
			for (Pair<UniformPath, ReportContent> pathAndContent : uniformPathsAndContents) {
				storeWriteBuffer.add(StringUtils.stringToBytes(pathAndContent.getFirst().toString()),
						StorageUtils.serialize(pathAndContent.getSecond()));
			}
			// Without the final flush, entries still buffered would not reach the store.
			storeWriteBuffer.flush();
		});
	}

	/**
	 * Defines on a class basis which {@link EReportFormat formats} can be used.
	 * 
	 * @return True if the format can be stored in the index, false otherwise.
	 */
	protected abstract boolean isAcceptedReportFormat(EReportFormat format);

	public void removeReportContents(List<String> uniformPathsToDelete) throws StorageException {
		store.removeWithStrings(uniformPathsToDelete);
	}

	/**
	 * A helper class containing all information of the report that shall be indexed. Note, that the report file
	 * itself is not stored, only it's content in a byte array and it's meta data.
	 */
	@IndexValueClass
	public static class ReportContent implements Serializable,
			ExternalAnalysisReportArchiveIndex.IStringRepresentationProvider {
		public final EReportFormat format;
		/** The `epoch time`-timestamp. */
		public final long timestamp;
		/** The `byte[]` representation of the original report file. */
		public final byte[] content;
		/** The name of the encoding that is used to store the `byte[]` as it's `java.nio.charset.Charset` is not `Serializable`. */
		public final String encodingName;
		/** An optional `String` defining the part of the Melnevo repository this report belongs to. */
		public final String partition;
		/** An optional id of the connector which produced this report. */
		public final String connectorId;

		private static final long serialVersionUID = 1L;

		/**
		 * Only the charset name is kept. It is turned back into a charset on each call to
		 * getContentAsString.
		 */
		public ReportContent(EReportFormat format, long timestamp, byte[] content, Charset encoding, String partition,
				String connectorId) {
			this.format = format;
			this.timestamp = timestamp;
			this.content = content;
			this.encodingName = encoding.name();
			this.partition = partition;
			this.connectorId = connectorId;
		}

		/** @return Returns the {@link #content} as a {@link String}. */
		public String getContentAsString() {
			return RepositoryContentUpdaterUtils.getTextContent(content, Charset.forName(encodingName));
		}

		/** @return Returns either {@link #partition} or a fallback if the partition is not given. */
		public String getPartitionOrElse(String fallbackPartition) {
			// Only null falls back; an empty partition string is returned unchanged.
			if (partition == null) {
				return fallbackPartition;
			}
			return partition;
		}

		@Override
		public String convertToString() {
			return getContentAsString();
		}
	}
}
