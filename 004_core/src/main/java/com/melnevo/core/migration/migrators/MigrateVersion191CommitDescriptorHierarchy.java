/*
 * Migrates storage version v191 by rewriting every serialized instance of the class named
 * ParentedCommitDescriptor so that it loses its last field set and becomes an instance of that
 * class's super class. All migrators here share the static doMigrate and VERSION.
 * UnbranchedStoreMigration receives an already parsed entity pool from
 * SerializedValueMigratorBase. BranchedStoreMigration gets raw values from
 * BranchBasedStoreBatchMigratorBase and parses, rewrites and re-serializes each one itself. The
 * public nested classes only bind a store name, plus a migrator type for the unbranched ones; the
 * session index also hides three extra key families.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Contains a set of migrators for store {@link EStorageSystemVersion#STORAGE_SYSTEM_V191 v191}. In the process the
 * field set of {@code org.solmerio.engine.index.shared.ParentedCommitDescriptor} is removed from its instances, which
 * then become instances of its super class.
 */
public final class MigrateVersion191CommitDescriptorHierarchy {

	/**
	 * Shared by both bases: unbranched migrators return it from getVersion, branched ones pass it
	 * to their super constructor.
	 */
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V191;

	/**
	 * Edits the pool in place; both bases call it, so any change here affects all nine stores.
	 */
	private static void doMigrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass classEntity = entityPool.findClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor");
		// A value whose pool never mentions the class needs no change and is left as it is.
		if (classEntity == null) {
			return;
		}

		// The list is fetched once before any instance is altered, so every object counted as an
		// instance at that point gets exactly one rewrite.
		List<SerializedObject> entities = entityPool.getEntities(classEntity);
		for (SerializedObject entity : entities) {
			// Drops the final field set, index count minus one; with two sets, index 1 goes and
			// index 0 stays. Per the class comment this is the subclass's own fields.
			entity.removeFieldSet(entity.getFieldSetCount() - 1);
			// Must follow the removal, so the object's class becomes the super class whose layout
			// now matches its remaining field sets.
			entity.setClassHandle(classEntity.getSuperClassHandle());
		}
	}

	/** Migrate 'normal' stores that only grouped by storage system version. */
	@ThreadSafe
	private static abstract class UnbranchedStoreMigration extends SerializedValueMigratorBase {

		/**
		 * Name of the store this migrator handles, returned unchanged by getStoreName.
		 */
		private final String storeName;

		/**
		 * Every subclass in this file passes true for compressed, which is the warning being
		 * suppressed.
		 */
		@SuppressWarnings("SameParameterValue")
		protected UnbranchedStoreMigration(String storeName, EStorageMigratorType type, boolean compressed) {
			// The compression flag is handed straight to SerializedValueMigratorBase; this class
			// does not read it.
			super(compressed);
			this.storeName = storeName;
			this.type = type;
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool)
				throws StorageException, IOException, MigrationException {
			// The base supplies the parsed pool, so only the shared rewrite is needed here.
			doMigrate(entityPool);
		}

		@Override
		public String getStoreName() {
			return storeName;
		}

		@Override
		public EStorageSystemVersion getVersion() {
			return VERSION;
		}

		private final EStorageMigratorType type;

		@Override
		public EStorageMigratorType getType() {
			return type;
		}
	}

	/** Migrate stores that group by branch first. */
	@ThreadSafe
	private static abstract class BranchedStoreMigration extends BranchBasedStoreBatchMigratorBase {

		private final String storeName;

		/**
		 * The migrator type is not set here, unlike the unbranched base.
		 */
		protected BranchedStoreMigration(String storeName, boolean compressing) {
			super(VERSION, compressing);
			this.storeName = storeName;
		}

		@Override
		protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				doMigrate(entityPool);
				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			} catch (IOException e) {
				// The overridden signature allows only StorageException, so parse and serialize
				// failures are wrapped in one.
				throw new StorageException(e);
			}
		}

		@Override
		public String getStoreName() {
			return storeName;
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateExternalAnalysisResultsIndex extends BranchedStoreMigration {
		public MigrateExternalAnalysisResultsIndex() {
			super("external-analysis-results", true);
		}
	}

	/** See {@link EStorageMigratorType#GLOBAL}. */
	@ThreadSafe
	public static class MigrateSlideRenderDataIndex extends UnbranchedStoreMigration {
		public MigrateSlideRenderDataIndex() {
			super("slide-render-data", EStorageMigratorType.GLOBAL,true);
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateDotNetVersionIndex extends UnbranchedStoreMigration {
		public MigrateDotNetVersionIndex() {
			super("dot-net-program-versions", EStorageMigratorType.PROJECT,true);
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateTaskIndex extends UnbranchedStoreMigration {
		public MigrateTaskIndex() {
			super("tasks", EStorageMigratorType.PROJECT,true);
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateExternalAnalysisImportSessionIndex extends UnbranchedStoreMigration {

		/**
		 * Keys starting with any of these byte sequences, or containing the infix below, are also
		 * reported as hidden, in addition to what the base hides.
		 */
		private static final byte[] COMMIT_PREFIX = StringUtils.stringToBytes("c$%$");
		private static final byte[] UNSCHEDULED_SESSIONS_PREFIX = StringUtils.stringToBytes("u$%$");
		private static final byte[] VALUE_INDEX_PREFIX = StringUtils.stringToBytes("v");
		private static final byte[] SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX = StringUtils.stringToBytes("$%$s$%$");

		public MigrateExternalAnalysisImportSessionIndex() {
			super("external-analysis-session", EStorageMigratorType.PROJECT,true);
		}

		@Override
		protected boolean isHiddenKey(byte[] key) {
			// A key counts as hidden when the base says so or when it matches one of three key
			// families, checked in order with short-circuit.
			return super.isHiddenKey(key) || isCommitDelegate(key) || isUnscheduledSessionDelegate(key)
					|| isSizeEntryInScatteredCollectionValueIndex(key);
		}

		private static boolean isCommitDelegate(byte[] key) {
			return ByteArrayUtils.isPrefix(COMMIT_PREFIX, key);
		}

		private static boolean isUnscheduledSessionDelegate(byte[] key) {
			return ByteArrayUtils.isPrefix(UNSCHEDULED_SESSIONS_PREFIX, key);
		}

		private static boolean isSizeEntryInScatteredCollectionValueIndex(byte[] key) {
			// Both conditions are needed: a key that starts with "v" but lacks the "$%$s$%$" infix
			// anywhere is not hidden by this check.
			return ByteArrayUtils.isPrefix(VALUE_INDEX_PREFIX, key) && ByteArrayUtils.contains(
					SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX, key);
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateFindingBlacklistStagingIndex extends BranchedStoreMigration {
		public MigrateFindingBlacklistStagingIndex() {
			super("finding-blacklist-staging", true);
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateGitHubCheckRunIndex extends UnbranchedStoreMigration {
		public MigrateGitHubCheckRunIndex() {
			super("github-check-runs", EStorageMigratorType.PROJECT,true);
		}
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateElementReviewUploadIndex extends BranchedStoreMigration {
        public MigrateElementReviewUploadIndex() {
            super("element-review-uploads", true);
        }
	}

	/** See {@link EStorageMigratorType#PROJECT}. */
	@ThreadSafe
	public static class MigrateVotingRecordIndex extends UnbranchedStoreMigration {
		public MigrateVotingRecordIndex() {
			super("voting-records", EStorageMigratorType.PROJECT,true);
		}
	}
}
