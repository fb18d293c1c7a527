/*
 * Renames serialized classes that moved out of the org.solmerio.engine.service packages into
 * com.melnevo.index packages, using one static old-to-new name map. That map is shared by two
 * families of store migrators. Subclasses of the outer type fix store name, compression and
 * migrator type, and rename classes across the whole entity pool of each value. The nested
 * branch-based base instead parses each raw value itself, applies the same renaming and serializes
 * the roots back. For the external analysis results store, a follow-up step also rewrites the
 * class names stored as string keys in the results map, and that step must run after the renaming.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base migrator for stores in which classes of the package {@code org.solmerio.engine.service} need to be renamed. In
 * addition to classes of the package, base classes like {@code IContentAdjustable} are also renamed.
 */
@ThreadSafe
public abstract class MigrateVersion137OrgSolmerioEngineService extends SerializedValueMigratorBase {

	// @formatter:off
	private static final Map<String, String> CLASS_MAPPINGS = initClassMapping();

	/**
	 * Maps old fully qualified names to new ones, e.g. org.solmerio.engine.service.shared.data.Task
	 * to com.melnevo.index.task.Task. Each old name is listed only once.
	 */
	private static @NonNull UnmodifiableMap<String, String> initClassMapping() {
		// Pairs are collected in a PairList and turned into a map at the end; each group below
		// moves a list of simple names from one old package to one new package.
		PairList<String, String> classMappings = new PairList<>();
		for (String className : List.of("EFindingBlacklistType", "FindingBlacklistInfo")) {
			classMappings.add(getPackageRenaming(
					className, "org.solmerio.engine.service.shared.data",
					"com.melnevo.index.blacklisting"
			));
		}
		classMappings.add(getPackageRenaming(
				"ExternalProcessStepInfo", "org.solmerio.engine.service.shared.data", "com.melnevo.index.external"
		));
		for (String className : List.of("ExternalAnalysisImportInfo", "ExternalAnalysisImportInfos")) {
			classMappings.add(getPackageRenaming(
					className, "org.solmerio.engine.service.shared.data", "com.melnevo.index.external.input.info"
			));
		}
		// Old names in this group live in the external_analysis subpackage, e.g.
		// org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings
		// becomes com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings; nested
		// names keep their $ suffix and move with the outer class.
		for (String className : List.of(
				"ExternalAnalysisImportInfoCompilationCommand",
				"ExternalAnalysisImportInfoDependencyInfo",
				"ExternalAnalysisImportInfoExecutionUnit",
				"ExternalAnalysisImportInfoFindings",
				"ExternalAnalysisImportInfoIssues",
				"ExternalAnalysisImportInfoIssuesBase",
				"ExternalAnalysisImportInfoLineCoverage",
				"ExternalAnalysisImportInfoMetrics",
				"ExternalAnalysisImportInfoMetricSchemaChange",
				"ExternalAnalysisImportInfoMultiFileRangeCoverage",
				"ExternalAnalysisImportInfoProbeCoverage",
				"ExternalAnalysisImportInfoProcessStepInfo",
				"ExternalAnalysisImportInfoReport",
				"ExternalAnalysisImportInfoSpecItems",
				"ExternalAnalysisImportInfoTestExecution",
				"ExternalAnalysisSimulinkCodeGenerationTraceInfo",
				"ExternalAnalysisSimulinkCodeGenerationTraceInfo$SimulinkCodeGenerationTraces",
				"IContentAdjustable",
				"ILineAdjustable"
		)) {
			classMappings.add(getPackageRenaming(
					className, "org.solmerio.engine.service.shared.data.external_analysis",
					"com.melnevo.index.external.input.info"
			));
		}
		// Result classes come from the same external_analysis subpackage but go to
		// com.melnevo.index.external.result, the package under which patchExternalAnalysisResults
		// later looks up ExternalAnalysisResults.
		for (String className : List.of(
				"ExternalAnalysisResult",
				"ExternalAnalysisResultCompileCommand",
				"ExternalAnalysisResultDependencyInfo",
				"ExternalAnalysisResultExecutionUnit",
				"ExternalAnalysisResultFindings",
				"ExternalAnalysisResultIssueLikeBase",
				"ExternalAnalysisResultIssues",
				"ExternalAnalysisResultLineCoverage",
				"ExternalAnalysisResultMetrics",
				"ExternalAnalysisResultMetricSchemaChange",
				"ExternalAnalysisResultMultiFileRangeCoverage",
				"ExternalAnalysisResultProbeCoverage",
				"ExternalAnalysisResultProcessStepInfo",
				"ExternalAnalysisResults",
				"ExternalAnalysisResultSimulinkCodeGeneration",
				"ExternalAnalysisResultSpecItems",
				"ExternalAnalysisResultTestExecution"
		)) {
			classMappings.add(getPackageRenaming(
					className, "org.solmerio.engine.service.shared.data.external_analysis",
					"com.melnevo.index.external.result"
			));
		}
		classMappings.add(getPackageRenaming(
				"MetricSchemaChangeEntry", "org.solmerio.engine.service.shared.data", "com.melnevo.index.project"
		));
		// Task and its nested Comment go to com.melnevo.index.task, e.g.
		// org.solmerio.engine.service.shared.data.Task$Comment becomes
		// com.melnevo.index.task.Task$Comment.
		for (String className : List.of(
				"CodeSnippet",
				"ETaskResolution",
				"ETaskStatus",
				"FindingIdWithBranch",
				"Task",
				"Task$Comment"
		)) {
			classMappings.add(getPackageRenaming(
					className, "org.solmerio.engine.service.shared.data", "com.melnevo.index.task"
			));
		}
		// The map is wrapped as unmodifiable because it is a static shared by every migrator
		// instance of both families, including the key patching below.
		return CollectionUtils.asUnmodifiable(classMappings.toMap());
	}
	// @formatter:on
	private static Pair<String, String> getPackageRenaming(String className, String oldPackage, String newPackage) {
		// Only the package changes; e.g. ILineAdjustable keeps its simple name and moves to
		// com.melnevo.index.external.input.info.
		return new Pair<>(oldPackage + "." + className, newPackage + "." + className);
	}

	/**
	 * Name of the store this subclass migrates, fixed by each concrete subclass constructor.
	 */
	private final String storeName;

	private final EStorageMigratorType type;

	/** Constructor. */
	protected MigrateVersion137OrgSolmerioEngineService(String storeName, boolean compressed, EStorageMigratorType type) {
		// compressed is handed to the base class; among the concrete subclasses only
		// quality-reports-index passes false.
		super(compressed);
		this.storeName = storeName;
		this.type = type;
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V137;
	}

	@Override
	public final String getStoreName() {
		return storeName;
	}

	@Override
	public final EStorageMigratorType getType() {
		return type;
	}

	@Override
	public final Set<String> getAdditionalStoreNames() {
		// Being final, this override keeps subclasses from adding stores; the base class's set is
		// returned unchanged.
		return super.getAdditionalStoreNames();
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Every store of this family gets the class renaming and nothing else.
		doMigrate(entityPool);
	}

	/**
	 * Static so that the branch-based base below can apply the same renaming. Iteration order does
	 * not matter, since no new name in the map is also an old name and so no class is renamed
	 * twice.
	 */
	private static void doMigrate(SerializedEntityPool entityPool) {
		for (Map.Entry<String, String> classMapping : CLASS_MAPPINGS.entrySet()) {
			entityPool.renameClass(classMapping.getKey(), classMapping.getValue());
		}
	}

	/** {@link MigrateVersion137OrgSolmerioEngineService} for {@code x-finding-blacklist}. */
	@ThreadSafe
	public static class MigrateBranchAgnosticFindingBlacklistIndex extends MigrateVersion137OrgSolmerioEngineService {

		/** Constructor. */
		public MigrateBranchAgnosticFindingBlacklistIndex() {
			super("x-finding-blacklist", true, EStorageMigratorType.PROJECT);
		}
	}

	/** {@link MigrateVersion137OrgSolmerioEngineService} for {@code external-analysis-session}. */
	@ThreadSafe
	public static class MigrateExternalAnalysisImportSessionIndex extends MigrateVersion137OrgSolmerioEngineService {

		/** Constructor. */
		public MigrateExternalAnalysisImportSessionIndex() {
			super("external-analysis-session", true, EStorageMigratorType.PROJECT);
		}
	}

	/** {@link MigrateVersion137OrgSolmerioEngineService} for {@code external-metrics}. */
	@ThreadSafe
	public static class MigrateExternalMetricsDescriptionIndex extends MigrateVersion137OrgSolmerioEngineService {

		/** Constructor. */
		public MigrateExternalMetricsDescriptionIndex() {
			// external-metrics is a global store, unlike the project stores of this family.
			super("external-metrics", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** {@link MigrateVersion137OrgSolmerioEngineService} for {@code tasks}. */
	@ThreadSafe
	public static class MigrateTaskIndex extends MigrateVersion137OrgSolmerioEngineService {

		/** Constructor. */
		public MigrateTaskIndex() {
			super("tasks", true, EStorageMigratorType.PROJECT);
		}
	}

	/** {@link MigrateVersion137OrgSolmerioEngineService} for {@code quality-reports-index}. */
	@ThreadSafe
	public static class MigrateQualityReportsIndex extends MigrateVersion137OrgSolmerioEngineService {

		/** Constructor. */
		public MigrateQualityReportsIndex() {
			// The only store of this family that is not compressed.
			super("quality-reports-index", false, EStorageMigratorType.GLOBAL);
		}
	}

	/** Base class for {@link BranchBasedStoreBatchMigratorBase} migrators. */
	@ThreadSafe
	private abstract static class MigrateVersion137OrgSolmerioEngineServiceBranchBasedStoreMigratorBase
			extends BranchBasedStoreBatchMigratorBase {

		/**
		 * Store name; the version is fixed to 137 through the base constructor instead of an
		 * overridden getter.
		 */
		private final String storeName;

		/** Constructor. */
		protected MigrateVersion137OrgSolmerioEngineServiceBranchBasedStoreMigratorBase(String storeName,
																					  boolean compressingStores) {
			super(EStorageSystemVersion.STORAGE_SYSTEM_V137, compressingStores);
			this.storeName = storeName;
		}

		@Override
		protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
			// Each value is parsed into a fresh pool, migrated and serialized again from its root
			// entities; only the value bytes are rewritten here. An IOException from parsing or
			// serializing is wrapped, so callers see only StorageException.
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				migrateValue(entityPool);
				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		/**
		 * Can be overwritten to perform additional changes. Be sure to call {@code super()}.
		 */
		protected void migrateValue(SerializedEntityPool entityPool) throws IOException {
			// Applies the shared renaming; overrides call this first so their later steps see the
			// new class names.
			doMigrate(entityPool);
		}

		@Override
		public final String getStoreName() {
			return storeName;
		}
	}

	/** Migrator for {@code external-analysis-results}. */
	@ThreadSafe
	public static class MigrateExternalAnalysisResultIndex
			extends MigrateVersion137OrgSolmerioEngineServiceBranchBasedStoreMigratorBase {

		/** Constructor. */
		public MigrateExternalAnalysisResultIndex() {
			super("external-analysis-results", true);
		}

		@Override
		protected void migrateValue(SerializedEntityPool entityPool) throws IOException {
			// Renaming must run first, because patchExternalAnalysisResults looks the class up
			// under its new com.melnevo name and would find nothing in a pool that still has the
			// old names.
			super.migrateValue(entityPool);
			patchExternalAnalysisResults(entityPool);
		}

		/**
		 * The keys of the results map of {@code ExternalAnalysisResults} are class names, which are renamed here as
		 * well.
		 */
		private static void patchExternalAnalysisResults(SerializedEntityPool entityPool) throws IOException {
			SerializedClass serializedClass = entityPool
					.findClass("com.melnevo.index.external.result.ExternalAnalysisResults");
			// Values without any ExternalAnalysisResults class need no key patching.
			if (serializedClass == null) {
				return;
			}

			for (SerializedObject serializedObject : SerializedEntityUtils.findInstancesOf(serializedClass,
					entityPool)) {
				// results must be an integer handle to the map object; anything else fails the
				// assertion, and the following return ends patching for all remaining instances of
				// this value.
				if (!(serializedObject.getFieldValue(
						"results") instanceof Integer resultsFieldHandle)) {
					CCSMAssert.fail("Serialized object did not contain the expected handle for field \"results\"");
					return;
				}
				SerializedObject resultsField = entityPool.getEntity(resultsFieldHandle, SerializedObject.class);
				// Only field set 0 of the map object is read; its post-field data holds the map
				// entries.
				List<Object> postFieldData = resultsField.getFieldSet(0).getPostFieldData();
				// The loop visits indices 1, 3, 5 and so on, treating every odd index as a key
				// handle; even indices are never touched.
				for (int i = 1; i < postFieldData.size(); i += 2) {
					if (!(postFieldData.get(i) instanceof Integer nameHandle)) {
						CCSMAssert.fail("Serialized object did not contain the expected key handle at index " + i);
						return;
					}
					SerializedStringObject nameObject = entityPool.getEntity(nameHandle, SerializedStringObject.class);
					// Names without a mapping keep their value, e.g.
					// org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics
					// becomes com.melnevo.index.external.result.ExternalAnalysisResultMetrics.
					nameObject.setValue(CLASS_MAPPINGS.getOrDefault(nameObject.getValue(), nameObject.getValue()));
				}
			}
		}
	}

	/** Migrator for {@code finding-blacklist-staging}. */
	@ThreadSafe
	public static class MigrateFindingBlacklistStagingIndex
			extends MigrateVersion137OrgSolmerioEngineServiceBranchBasedStoreMigratorBase {

		/** Constructor. */
		public MigrateFindingBlacklistStagingIndex() {
			// Only the shared renaming applies to this store; it has no extra patching.
			super("finding-blacklist-staging", true);
		}
	}

}
