/*
 * Moves the raw render data of each slide out of the stored quality reports and into its own
 * compressed store, as a global migration to storage version 152. migrate reads every entry of the
 * quality reports index and parses each value twice. One pass drops the rawRenderData values and
 * field and then reserializes the report. The other pass copies each slide's render data object
 * out, keyed by report and slide ID. Both result lists are built entirely in memory, and nothing
 * is written until every entry has converted, so a parse failure stops the migration before any
 * output store is touched.
 */
package com.melnevo.core.migration.migrators;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IMultiStoreMigrator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Splits the quality reports index by moving the raw render data of the slides
 * into a separate store.
 */
@ThreadSafe
public class MigrateVersion152SplitQualityReportsIndex implements IMultiStoreMigrator {

	private static final String QUALITY_REPORTS_INDEX_NAME = "quality-reports-index";
	private static final String SLIDE_RENDER_DATA_INDEX_NAME = "slide-render-data";

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V152;
	}

	@Override
	public Set<String> getInputStoreNames() {
		// Only the reports index is read; it is also listed as an output below, because the
		// stripped reports are written back under that name.
		return Set.of(QUALITY_REPORTS_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		// The render data store is an output only; it starts empty and receives just the entries
		// collected in migrateSlides.
		return Set.of(QUALITY_REPORTS_INDEX_NAME, SLIDE_RENDER_DATA_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		ConvenientStore unmigratedQualityReportsStore = new ConvenientStore(
				inputStoresByName.get(QUALITY_REPORTS_INDEX_NAME));

		PairList<byte[], byte[]> migratedReportEntries = new PairList<>();
		PairList<byte[], byte[]> migratedSlideDataEntries = new PairList<>();

		// An empty prefix matches every key, so this loads the whole index into memory at once.
		PairList<byte[], byte[]> allEntries = unmigratedQualityReportsStore.getEntriesStartingWith("");
		try {
			for (Pair<byte[], byte[]> entry : allEntries) {
				// The same original bytes go to both calls, and each call parses its own entity
				// pool, so stripping the field here cannot hide the render data from
				// migrateSlides.
				migratedReportEntries.add(entry.getFirst(), migrateReport(entry.getSecond()));
				migratedSlideDataEntries.addAll(migrateSlides(entry.getSecond()));
			}
		} catch (IOException | MigrationException e) {
			// The checked parse and migration failures are wrapped so that the method keeps the
			// StorageException-only signature of the interface.
			throw new StorageException(e);
		}

		ConvenientStore migratedQualityReportsIndex = new ConvenientStore(
				outputStoresByName.get(QUALITY_REPORTS_INDEX_NAME));
		// Only the render data store is wrapped in compression; the reports index is written
		// through the plain output store.
		ConvenientStore slideRenderDataIndex = new ConvenientStore(
				new CompressingStore(outputStoresByName.get(SLIDE_RENDER_DATA_INDEX_NAME)));

		// Both writes happen after the loop, so each store gets a single batch put of the
		// collected pairs.
		migratedQualityReportsIndex.put(migratedReportEntries);
		slideRenderDataIndex.put(migratedSlideDataEntries);

	}

	/**
	 * Parses the value, lets the pool-based overload strip the render data, and reserializes the
	 * root entities of the same pool.
	 */
	private byte[] migrateReport(byte[] value) throws MigrationException, IOException {
		SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

		migrateReport(entityPool);

		return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
	}

	private PairList<byte[], byte[]> migrateSlides(byte[] value) throws IOException {
		PairList<byte[], byte[]> slides = new PairList<>();
		SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

		// getOnlyElement throws unless the report value has exactly one root entity.
		SerializedObject report = (SerializedObject) Iterables.getOnlyElement(entityPool.getRootEntities());

		// Object fields hold integer handles into the pool, so every reference is resolved through
		// getEntity.
		Integer metaInfoHandle = (Integer) report.getFieldValue("metaInfo");
		SerializedObject metaInfo = entityPool.getEntity(metaInfoHandle, SerializedObject.class);

		Integer idHandle = (Integer) metaInfo.getFieldValue("id");
		String reportId = entityPool.getEntity(idHandle, SerializedStringObject.class).getValue();

		Integer slidesHandle = (Integer) report.getFieldValue("slides");
		SerializedObject slidesList = entityPool.getEntity(slidesHandle, SerializedObject.class);

		List<SerializedObjectBase> slideObjects = SerializationMigrationUtils.getObjectsFromArrayList(slidesList,
				entityPool);
		for (SerializedEntityBase slideEntity : slideObjects) {
			SerializedObject slideObject = (SerializedObject) slideEntity;
			Object rawRenderDataValue = slideObject.getFieldValue("rawRenderData");

			// A slide yields no entry when rawRenderData is missing, is not an integer handle, or
			// is the handle 0.
			if (!(rawRenderDataValue instanceof Integer rawRenderDataHandle) || rawRenderDataHandle == 0) {
				continue;
			}

			Integer slideIdValue = (Integer) slideObject.getFieldValue("id");
			String slideId = entityPool.getEntity(slideIdValue, SerializedStringObject.class).getValue();

			// The key joins the IDs with "#!#"; for example, report "r1" and slide "s7" give
			// "r1#!#s7". The value serializes the render data object as its own single root.
			slides.add(StringUtils.stringToBytes(reportId + "#!#" + slideId),
					SerializedEntitySerializer.serializeToBytes(
							List.of(entityPool.getEntity(rawRenderDataHandle, SerializedObject.class))));
		}

		return slides;
	}

	/**
	 * This removes the rawRenderData from any object which has a ReportSlideBase
	 * superclass.
	 */
	protected void migrateReport(SerializedEntityPool entityPool) throws IOException {
		// When the class is absent from this value's pool, the whole method does nothing and the
		// value is reserialized unchanged.
		SerializedClass reportSlideBase = entityPool.findClass("com.melnevo.index.quality_report.ReportSlideBase");

		List<SerializedClass> classes = entityPool.getEntities(SerializedClass.class);
		if (reportSlideBase != null) {
			for (SerializedClass serializedClass : classes) {
				// Only classes whose direct superclass is ReportSlideBase are visited; deeper
				// descendants do not pass this handle check.
				if (serializedClass.getSuperClassHandle() == reportSlideBase.getHandle()) {
					List<SerializedObject> instances = SerializedEntityUtils.findInstancesOf(serializedClass,
							entityPool);
					for (SerializedObject instance : instances) {
						// Instance values are removed first, and then the field declaration is
						// removed from the base class.
						instance.removeFieldValue("rawRenderData");
					}
				}
			}
			reportSlideBase.removeField("rawRenderData");
		}
	}

}
