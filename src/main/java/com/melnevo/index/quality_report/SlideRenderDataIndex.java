package com.melnevo.index.quality_report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds the render data of the slides of the {@link QualityReport}s, apart from the reports, so that reading a report
 * does not read the (large) content of its slides. The key joins the report id and the slide id with
 * {@value #KEY_SEPARATOR}.
 */
@Index(name = SlideRenderDataIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class SlideRenderDataIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "slide-render-data";

	/** Separates the report id from the slide id in a key. */
	private static final String KEY_SEPARATOR = "#!#";

	/** The render data by key. */
	private final ValueIndex<SlideRenderDataBase> delegate;

	/** Constructor. */
	public SlideRenderDataIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the render data of the given slide of the given report, or null if none is stored. */
	public @Nullable SlideRenderDataBase getSlideRenderData(String reportId, String slideId) throws StorageException {
		return delegate.getValue(createKey(reportId, slideId));
	}

	/**
	 * Stores the render data of the given slides (by id) of the given report, replacing former data. A slide whose
	 * render data is null (e.g. because it failed to render) keeps no render data.
	 */
	public void setSlideRenderData(String reportId, PairList<String, @Nullable SlideRenderDataBase> renderDataBySlideId)
			throws StorageException {
		PairList<String, SlideRenderDataBase> renderDataByKey = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < renderDataBySlideId.size(); i++) {
			String key = createKey(reportId, renderDataBySlideId.getFirst(i));
			SlideRenderDataBase renderData = renderDataBySlideId.getSecond(i);
			if (renderData == null) {
				keysToRemove.add(key);
			} else {
				renderDataByKey.add(key, renderData);
			}
		}
		delegate.removeValues(keysToRemove);
		delegate.setValues(renderDataByKey);
	}

	/** Removes the render data of the given slides of the given report. */
	public void removeSlideRenderData(String reportId, Collection<String> slideIds) throws StorageException {
		delegate.removeValues(slideIds.stream().map(slideId -> createKey(reportId, slideId)).toList());
	}

	/** Removes the render data of all slides of the given report. */
	public void removeRenderDataForAllSlides(String reportId) throws StorageException {
		delegate.removeEntriesStartingWith(List.of(reportId + KEY_SEPARATOR));
	}

	/** Creates the key of the given slide of the given report. */
	private static String createKey(String reportId, String slideId) {
		return reportId + KEY_SEPARATOR + slideId;
	}
}
