package com.melnevo.index.servicenow;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the ServiceNow exports of a project: per export its {@link ServiceNowExportMetaInfo} and its pages. Both are
 * stored as JSON; pages are keyed by the export id and their zero-based page number.
 */
@Index(name = ServiceNowExportIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ServiceNowExportIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "service-now-export";

	/** Separates the export id from the page number in the keys of pages. */
	private static final String PAGE_KEY_SEPARATOR = "/";

	/** The meta info of the exports, by export id. */
	private final ValueIndex<ServiceNowExportMetaInfo> metaInfos;

	/** The pages of the exports, by export id and page number. */
	private final ValueIndex<ServiceNowExportPage> pages;

	/** Constructor. */
	public ServiceNowExportIndex(IStore store) {
		metaInfos = ValueIndex.of(new DelegatingPartitionStore(store, "m"), jsonSerializer(ServiceNowExportMetaInfo.class));
		pages = ValueIndex.of(new DelegatingPartitionStore(store, "p"), jsonSerializer(ServiceNowExportPage.class));
	}

	/** Returns the meta info of the export with the given id, or {@code null} if there is no such export. */
	public @Nullable ServiceNowExportMetaInfo readMetaInfo(String exportId) throws StorageException {
		return metaInfos.getValue(exportId);
	}

	/** Stores (or replaces) the meta info of the export with the given id. */
	public void storeMetaInfo(String exportId, ServiceNowExportMetaInfo metaInfo) throws StorageException {
		metaInfos.setValue(exportId, metaInfo);
	}

	/** Returns the meta info of all stored exports. */
	public List<ServiceNowExportMetaInfo> getAllExports() throws StorageException {
		return metaInfos.getAllEntries().getSecondList();
	}

	/** Stores the pages of the export with the given id, numbered from zero in list order. */
	public void storeExportParts(String exportId, List<ServiceNowExportPage> exportPages) throws StorageException {
		PairList<String, ServiceNowExportPage> keysAndPages = new PairList<>();
		for (int i = 0; i < exportPages.size(); i++) {
			keysAndPages.add(getPageKey(exportId, i), exportPages.get(i));
		}
		pages.setValues(keysAndPages);
	}

	/** Returns the page with the given zero-based number of an export, or {@code null} if it is not stored. */
	public @Nullable ServiceNowExportPage readExportPage(String exportId, int pageNumber) throws StorageException {
		return pages.getValue(getPageKey(exportId, pageNumber));
	}

	/** Returns all stored pages of an export, in page order. */
	public List<ServiceNowExportPage> readExportPages(String exportId) throws StorageException {
		ServiceNowExportMetaInfo metaInfo = readMetaInfo(exportId);
		List<ServiceNowExportPage> exportPages = new ArrayList<>();
		if (metaInfo == null) {
			return exportPages;
		}
		for (int i = 0; i < metaInfo.getPages(); i++) {
			ServiceNowExportPage page = readExportPage(exportId, i);
			if (page != null) {
				exportPages.add(page);
			}
		}
		return exportPages;
	}

	/** Deletes the meta info and all pages of the export with the given id. */
	public void deleteExportData(String exportId) throws StorageException {
		pages.removeEntriesStartingWith(List.of(exportId + PAGE_KEY_SEPARATOR));
		metaInfos.removeValue(exportId);
	}

	/**
	 * Returns the key of a page. The page number is zero-padded so that the keys of an export sort in page order.
	 */
	private static String getPageKey(String exportId, int pageNumber) {
		return exportId + PAGE_KEY_SEPARATOR + String.format("%010d", pageNumber);
	}

	/** Returns a serializer storing values of the given class as UTF-8 encoded JSON. */
	private static <T> ISerializer<T, byte[]> jsonSerializer(Class<T> valueClass) {
		return new ISerializer<>() {
			@Override
			public byte[] serialize(T value) {
				return StringUtils.stringToBytes(JsonUtils.serializeToJSON(value));
			}

			@Override
			public T deserialize(byte[] serialized) throws StorageException {
				try {
					return JsonUtils.deserializeFromJson(StringUtils.bytesToString(serialized), valueClass);
				} catch (JsonSerializationException e) {
					throw new StorageException("Could not read stored " + valueClass.getSimpleName(), e);
				}
			}
		};
	}
}
