/*
 * Version 179 storage migrations around threshold configurations, sharing one abstract base that
 * fixes the version and forwards a compression flag. The project-options migrator renames one
 * stored key and the option class from the plural to the singular form, and it replaces the
 * option's list of configurations with one configuration name. The slide-render-data migrator
 * drops an evaluationDate field from evaluated metric thresholds. A separate dashboard migrator,
 * not derived from that base, removes the "Number of days in future" property from widget JSON
 * descriptors.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public abstract class MigrateVersion179ThresholdConfigurationProjectOption extends SerializedValueMigratorBase {

	/**
	 * The flag is forwarded as the base class's compression setting; both subclasses here pass
	 * true.
	 */
	protected MigrateVersion179ThresholdConfigurationProjectOption(boolean compressed) {
		super(compressed);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V179;
	}

	@ThreadSafe
	public static class MigrateProjectOptionIndex extends MigrateVersion179ThresholdConfigurationProjectOption {

		private static final String OLD_NAME = "com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption";
		private static final String NEW_NAME = "com.melnevo.index.thresholds.ProjectThresholdConfigurationOption";
		private static final String OLD_KEY = "<p>:threshold.configurations";
		private static final String NEW_KEY = "<p>:threshold.configuration";
		private static final String OLD_FIELD_NAME = "thresholdConfigurationsWithTimeSpecification";
		private static final String NEW_FIELD_NAME = "thresholdConfigurationName";

		protected MigrateProjectOptionIndex() {
			super(true);
		}

		@Override
		public EStorageMigratorType getType() {
			return EStorageMigratorType.PROJECT;
		}

		@Override
		public String getStoreName() {
			return "project-options";
		}

		@Override
		protected byte[] migrateKey(byte[] key) {
			// Only the exact key "<p>:threshold.configurations" is renamed; any other key,
			// including longer keys with that start, goes through the base implementation.
			if (StringUtils.bytesToString(key).equals(OLD_KEY)) {
				return StringUtils.stringToBytes(NEW_KEY);
			}

			return super.migrateKey(key);
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
			SerializedClass optionClass = entityPool.findClass(OLD_NAME);

			if (optionClass == null) {
				return;
			}

			// The class is renamed first because the field migrator calls below address it by its
			// new name.
			optionClass.setName(NEW_NAME);
			// Every option instance gets "Melnevo Default" as its name. This default stays
			// whenever the old list is empty.
			new SerializedClassFieldMigrator(entityPool).addStringField(NEW_NAME, NEW_FIELD_NAME, "Melnevo Default");

			for (SerializedObject serializedObject : SerializedEntityUtils.findInstancesOf(optionClass, entityPool)) {
				// The old field holds the handle of an ArrayList entity whose elements are the old
				// configurations.
				int listHandle = (Integer) serializedObject.getFieldValue(OLD_FIELD_NAME);
				SerializedObject oldValue = entityPool.getEntity(listHandle, SerializedObject.class);

				List<SerializedObjectBase> arrayList = SerializationMigrationUtils.getObjectsFromArrayList(oldValue,
						entityPool);
				if (arrayList.isEmpty()) {
					continue;
				}
				// Only the first configuration supplies the name; e.g. a list that holds
				// configurations named A and B yields A, and B is dropped.
				SerializedObject defaultConfig = (SerializedObject) arrayList.getFirst();
				Object thresholdConfigurationName = defaultConfig.getFieldValue("thresholdConfigurationName");
				serializedObject.setFieldValue(NEW_FIELD_NAME, thresholdConfigurationName);
			}

			// The old field is removed only after the loop, which still reads it for every
			// instance.
			new SerializedClassFieldMigrator(entityPool).removeField(NEW_NAME, OLD_FIELD_NAME);
			// The old configuration, ArrayList and Date entities are purged by type name once the
			// loop has copied the names out of them.
			entityPool.removeEntitiesOfType(
					"com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification");
			entityPool.removeEntitiesOfType("java.util.ArrayList");
			entityPool.removeEntitiesOfType("java.util.Date");
		}
	}

	@ThreadSafe
	public static class MigrateSlideRenderDataIndex extends MigrateVersion179ThresholdConfigurationProjectOption {

		protected MigrateSlideRenderDataIndex() {
			super(true);
		}

		@Override
		public EStorageMigratorType getType() {
			return EStorageMigratorType.GLOBAL;
		}

		@Override
		public String getStoreName() {
			return "slide-render-data";
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
			// Only this one field is touched in slide render data values.
			new SerializedClassFieldMigrator(entityPool).removeField(
					"com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold",
					"evaluationDate");
		}
	}

	@ThreadSafe
	public static class MigrateNumberOfDaysInFutureMetricsTableWidget extends DashboardMigratorBase {

		private static final String NUMBER_OF_DAYS_IN_FUTURE_FIELD_NAME = "Number of days in future";

		@Override
		public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
			// Leaves parsing and rewriting to SafeJsonWidgetMigrator, which receives the function
			// below that edits a widget object.
			return new SafeJsonWidgetMigrator(
					MigrateNumberOfDaysInFutureMetricsTableWidget::migrateNumberOfDaysInFutureParameter).migrate(descriptorJSON);
		}

		private static ObjectNode migrateNumberOfDaysInFutureParameter(ObjectNode widget) {
			// ObjectNode.remove on a missing key changes nothing, so widgets without the property
			// come back unchanged.
			widget.remove(NUMBER_OF_DAYS_IN_FUTURE_FIELD_NAME);
			return widget;
		}

		@Override
		public EStorageSystemVersion getVersion() {
			return EStorageSystemVersion.STORAGE_SYSTEM_V179;
		}
	}
}
