/*
 * Renames serialized class names from old org.solmerio.engine.index packages, plus one
 * com.melnevo.index.option class, to new com.melnevo.core and com.melnevo.index packages, for a
 * fixed set of stores at storage version V147. One static rename list is built once at class load
 * from two builder methods, and the static doMigrate applies it to a SerializedEntityPool. Two
 * families of migrators share it. Subclasses of the abstract outer class receive the pool through
 * the migrate override. The branch-based subclasses parse each value themselves in migrateValue,
 * rename, and serialize the root entities back. Each concrete nested class only fixes its store
 * name, its compression flag and, in the first family, its migrator type.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates classes from the MelneVo commons index plugin and the MelneVo core plugin (which previously both were
 * {@code org.solmerio.engine.index}) to the corresponding new locations in {@code com.melnevo.*}.
 *
 * <p>
 * This migrator parses arbitrary serialized values and renames relevant classes. Renaming classes does not invalidate
 * any sibling or child serialized entities referencing these classes.
 *
 * <p>
 * Please refrain from using this any further. DO NOT COPY-PASTE THIS CODE!
 * </p>
 */
@ThreadSafe
public abstract class MigrateVersion147OrgSolmerioEngineIndex extends SerializedValueMigratorBase {

	/**
	 * Shared by getVersion here and by the branch-based base constructor, so every migrator in
	 * this file reports the same version.
	 */
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V147;

	// List of all classes that need to be remapped + their relevant package.
	private static final PairList<String, String> CLASS_MAPPINGS = getClassMappings();

	/**
	 * Builds the full old-to-new list once, with the core pairs first and then the index pairs.
	 * The list is filled during class initialization and afterwards only read by doMigrate, which
	 * walks it in this insertion order. No target name in the list reappears as a source name.
	 */
	private static PairList<String, String> getClassMappings() {
		PairList<String, String> classMappings = new PairList<>();

		classMappings.addAll(addComMelnevoCoreMappings());
		classMappings.addAll(addComMelnevoIndexMappings());

		return classMappings;
	}

	/**
	 * Returns pairs of fully qualified names, e.g.
	 * "org.solmerio.engine.index.accounts.ExternalCredentials" to
	 * "com.melnevo.core.accounts.ExternalCredentials".
	 */
	private static PairList<String, String> addComMelnevoCoreMappings() {
		// Each block below pairs every listed simple name with one old and one new package via
		// getPackageRenaming. Nested classes keep their '$' binary-name suffix, so
		// ExternalCredentials$ConnectorTypeInfo maps to
		// com.melnevo.core.accounts.ExternalCredentials$ConnectorTypeInfo.
		PairList<String, String> classMappings = new PairList<>();
		// com.melnevo.core.accounts
		for (String className : List.of("ExternalCredentials", "ExternalCredentials$ConnectorTypeInfo")) {
			String oldPackage = "org.solmerio.engine.index.accounts";
			String newPackage = "com.melnevo.core.accounts";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.analysis.configuration.index.model
		for (String className : List.of("AnalysisGroup", "AnalysisProfile", "ConfigurableObjectBase",
				"EAssessmentSpecification", "EMetricSchemaSource", "EThresholdEvaluationOption",
				"EvaluatedMetricThreshold", "MetricThreshold", "MetricThresholdBase", "MetricThresholdConfiguration",
				"MetricThresholdGroup", "NamedConfigurableObjectBase", "QualityIndicator")) {
			// Old and new package differ in more than the prefix here: configuration.instance
			// becomes analysis.configuration.index.model. Each name must therefore be listed under
			// its exact old package.
			String oldPackage = "org.solmerio.engine.index.configuration.instance";
			String newPackage = "com.melnevo.core.analysis.configuration.index.model";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.analysis.configuration.model
		for (String className : List.of("EAnalysisTool", "EAnalysisToolCategory", "EConnectorType", "EIssueTracker",
				"ERepositoryConnector", "ERequirementsManagementTool", "IConnectorEnum")) {
			String oldPackage = "org.solmerio.engine.index.configuration.model";
			String newPackage = "com.melnevo.core.analysis.configuration.model";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.analysis.configuration
		classMappings.add(getPackageRenaming("IDynamicMetricComputation",
				"org.solmerio.engine.index.configuration.analyses", "com.melnevo.core.analysis.configuration"));

		// com.melnevo.core.analysis.trigger
		for (String className : List.of("PostRevisionCommitDescriptor", "RichCommitDescriptor")) {
			String oldPackage = "org.solmerio.engine.index.shared";
			String newPackage = "com.melnevo.core.analysis.trigger";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// RollbackRequestedCommitDescriptor goes to the same trigger package as the two
		// descriptors above, but it comes from index.core rather than index.shared. That is why it
		// needs its own entry instead of joining that loop.
		classMappings.add(getPackageRenaming("RollbackRequestedCommitDescriptor", "org.solmerio.engine.index.core",
				"com.melnevo.core.analysis.trigger"));

		// com.melnevo.core.analysis
		classMappings.add(getPackageRenaming("KeyDelta", "org.solmerio.engine.index.core", "com.melnevo.core.analysis"));

		// com.melnevo.core.index
		classMappings.add(getPackageRenaming("CommitAssociatedObjectBase", "org.solmerio.engine.index.shared",
				"com.melnevo.core.index"));

		// com.melnevo.core.metrics.schema
		for (String className : List.of("EMetricProperty", "MetricDirectorySchemaEntry",
				"MetricDirectorySchemaEntry$EAggregation")) {
			String oldPackage = "org.solmerio.engine.index.shared";
			String newPackage = "com.melnevo.core.metrics.schema";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.metrics.source
		for (String className : List.of("DynamicMetricSource", "IMetricSource")) {
			String oldPackage = "org.solmerio.engine.index.resource.metrics";
			String newPackage = "com.melnevo.core.metrics.source";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.metrics.values
		for (String className : List.of("AssessmentMetricValue", "CounterSetMetricValue", "IMetricValue",
				"MetricValueBase", "NumericMetricValue", "StringMetricValue", "TimestampMetricValue")) {
			String oldPackage = "org.solmerio.engine.index.resource.metrics.values";
			String newPackage = "com.melnevo.core.metrics.values";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// EMetricValueType lands beside the value classes above, but its old package is
		// index.shared, so it cannot share their loop.
		classMappings.add(getPackageRenaming("EMetricValueType", "org.solmerio.engine.index.shared",
				"com.melnevo.core.metrics.values"));

		// com.melnevo.core.option
		classMappings.add(getPackageRenaming("IOption", "org.solmerio.engine.index.shared", "com.melnevo.core.option"));

		// com.melnevo.core.options
		for (String className : List.of("AdminContactUrlOption", "AutomaticSsoLoginRedirectOption",
				"BlacklistingOption", "DataPrivacyOption", "FileSystemAccessOption", "RepositoryCloneOption",
				"RollbackLimitOption", "ShadowModeOption")) {
			String oldPackage = "org.solmerio.engine.index.option";
			String newPackage = "com.melnevo.core.options";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.permissions
		for (String className : List.of("ESubjectType", "ISubject")) {
			String oldPackage = "org.solmerio.engine.index.shared";
			String newPackage = "com.melnevo.core.permissions";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.core.runtime.impl.rollback
		classMappings.add(getPackageRenaming("RollbackTrigger$PostRollbackCommitDescriptor",
				"org.solmerio.engine.index.run", "com.melnevo.core.runtime.impl.rollback"));

		return classMappings;
	}

	/**
	 * Mappings for classes moved into the com.melnevo.index packages, built the same way as the
	 * core list.
	 */
	private static PairList<String, String> addComMelnevoIndexMappings() {
		// Built the same way as the core list. getClassMappings appends these pairs after all core
		// pairs.
		PairList<String, String> classMappings = new PairList<>();
		// com.melnevo.index.configuration.metrics
		classMappings.add(
				getPackageRenaming("SpecItemFindingsDensityMetric$SpecItemFindingsDensityMetricComputation",
						"org.solmerio.engine.index.configuration.analyses", "com.melnevo.index.configuration.metrics"));

		// com.melnevo.index.configuration
		for (String className : List.of("AnalysisProfileVersionedIndex$AnalysisProfileVersionHistory",
				"AnalysisProfileVersionedIndex$AnalysisProfileEditVersion")) {
			String oldPackage = "org.solmerio.engine.index.configuration.indexes";
			String newPackage = "com.melnevo.index.configuration";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.index.dependencies
		for (String className : List.of("ExternalDependencyInfo", "ExternalDependencyInfo$Dependency")) {
			String oldPackage = "org.solmerio.engine.index.shared";
			String newPackage = "com.melnevo.index.dependencies";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.index.query
		classMappings.add(getPackageRenaming("StoredQueryDescriptor", "org.solmerio.engine.index.issue",
				"com.melnevo.index.query"));

		// com.melnevo.index.resource.element_details
		for (String className : List.of("EIncludePathSearchType", "IncludePathDetail", "IncludeSearchPathEntry")) {
			String oldPackage = "org.solmerio.engine.index.shared.element_details";
			String newPackage = "com.melnevo.index.resource.element_details";

			classMappings.add(getPackageRenaming(className, oldPackage, newPackage));
		}

		// com.melnevo.index.resource
		classMappings.add(getPackageRenaming("CompilationCommand", "org.solmerio.engine.index.shared",
				"com.melnevo.index.resource"));

		// com.melnevo.index.baseline
		classMappings.add(getPackageRenaming("FindingsBaseliningOption", "com.melnevo.index.option",
				"com.melnevo.index.baseline"));

		// Another nested class that keeps its outer-class prefix.
		// org.solmerio.engine.index.resource.FormattedTokenElementInfo$TokenStyle becomes
		// com.melnevo.index.resource.FormattedTokenElementInfo$TokenStyle.
		classMappings.add(getPackageRenaming("FormattedTokenElementInfo$TokenStyle",
				"org.solmerio.engine.index.resource", "com.melnevo.index.resource"));

		return classMappings;
	}

	/**
	 * Joins package and simple name with a dot on both sides, so the simple name, including any
	 * $Nested part, is identical in the old and new name. For example, ("KeyDelta",
	 * "org.solmerio.engine.index.core", "com.melnevo.core.analysis") gives
	 * org.solmerio.engine.index.core.KeyDelta to com.melnevo.core.analysis.KeyDelta.
	 */
	private static Pair<String, String> getPackageRenaming(String className, String oldPackage, String newPackage) {
		return new Pair<>(oldPackage + "." + className, newPackage + "." + className);
	}

	/**
	 * Constructor for subclasses.
	 */
	protected MigrateVersion147OrgSolmerioEngineIndex(String storeName, boolean compressed, EStorageMigratorType type) {
		// Only the compression flag goes to SerializedValueMigratorBase. Store name and type are
		// held here and returned by the final getters below, so subclasses choose them solely
		// through this constructor.
		super(compressed);
		this.storeName = storeName;
		this.type = type;
	}

	/**
	 * Final, so every subclass in this family reports V147.
	 */
	@Override
	public final EStorageSystemVersion getVersion() {
		return VERSION;
	}

	/**
	 * The name of this store, i.e. the value returned for {@link #getStoreName()}.
	 */
	private final String storeName;

	@Override
	public final String getStoreName() {
		return storeName;
	}

	private final EStorageMigratorType type;

	@Override
	public final EStorageMigratorType getType() {
		return type;
	}

	/**
	 * Final override that just returns the base result, so no store subclass in this family can
	 * change the additional store names.
	 */
	@Override
	public final Set<String> getAdditionalStoreNames() {
		return super.getAdditionalStoreNames();
	}

	/**
	 * Delegates to the static doMigrate so that this family and the branch-based family apply the
	 * identical rename list. doMigrate itself throws none of the declared checked exceptions.
	 */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		doMigrate(entityPool);
	}

	/**
	 * Static so that the branch-based base, which does not extend this class, can call it too. It
	 * applies every pair in CLASS_MAPPINGS to the given pool in list order and touches no other
	 * state. Concurrent calls on different pools therefore share only the list, which nothing
	 * modifies after class initialization.
	 */
	private static void doMigrate(SerializedEntityPool entityPool) {
		for (Pair<String, String> classMapping : CLASS_MAPPINGS) {
			entityPool.renameClass(classMapping.getFirst(), classMapping.getSecond());
		}
	}

	// ************************************************************************
	// Code for migrating each store specifically
	// ************************************************************************

	/**
	 * Migrates external-credentials store
	 */
	@ThreadSafe
	public static class MigrateExternalCredentialsIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateExternalCredentialsIndex() {
			// Arguments are store name, whether the store is compressed, and the migrator type. In
			// this family only quality-reports-index and user-groups pass false for compression.
			super("external-credentials", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates analysis profiles index store
	 */
	@ThreadSafe
	public static class MigrateAnalysisProfileIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateAnalysisProfileIndex() {
			super("analysis-profiles", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates quality reports index store
	 */
	@ThreadSafe
	public static class MigrateQualityReportsIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateQualityReportsIndex() {
			super("quality-reports-index", false, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates retrospective index
	 */
	@ThreadSafe
	public static class MigrateRetrospectiveIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateRetrospectiveIndex() {
			// Passes PROJECT instead of GLOBAL. The other PROJECT stores here are
			// external-analysis-session, tasks, voting-records, dot-net-program-versions,
			// project-options and the stored-query stores via their base.
			super("retrospective-index", true, EStorageMigratorType.PROJECT);
		}
	}

	/**
	 * Migrates metric threshold configuration index
	 */
	@ThreadSafe
	public static class MigrateMetricThresholdConfigurationIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateMetricThresholdConfigurationIndex() {
			super("metric-threshold-configurations", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates external analysis import session index
	 */
	@ThreadSafe
	public static class MigrateExternalAnalysisImportSessionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateExternalAnalysisImportSessionIndex() {
			super("external-analysis-session", true, EStorageMigratorType.PROJECT);
		}
	}

	/**
	 * Migrates external metrics description index.
	 */
	@ThreadSafe
	public static class MigrateExternalMetricsDescriptionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateExternalMetricsDescriptionIndex() {
			super("external-metrics", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates tasks index.
	 */
	@ThreadSafe
	public static class MigrateTaskIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateTaskIndex() {
			super("tasks", true, EStorageMigratorType.PROJECT);
		}
	}

	/**
	 * Migrates votes index.
	 */
	@ThreadSafe
	public static class MigrateVotingRecordIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateVotingRecordIndex() {
			super("voting-records", true, EStorageMigratorType.PROJECT);
		}
	}

	/**
	 * Migrates .NET program versions index.
	 */
	@ThreadSafe
	public static class MigrateDotNetVersionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateDotNetVersionIndex() {
			super("dot-net-program-versions", true, EStorageMigratorType.PROJECT);
		}
	}

	/** Migrates user options index. */
	@ThreadSafe
	public static class MigrateUserOptionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateUserOptionIndex() {
			super("user-options", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates project options index. */
	@ThreadSafe
	public static class MigrateProjectOptionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateProjectOptionIndex() {
			super("project-options", true, EStorageMigratorType.PROJECT);
		}
	}

	/** Migrates server options index. */
	@ThreadSafe
	public static class MigrateServerOptionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateServerOptionIndex() {
			super("server-options", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates permission index. */
	@ThreadSafe
	public static class MigratePermissionIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigratePermissionIndex() {
			super("permissions", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates project notification rules index. */
	@ThreadSafe
	public static class MigrateProjectNotificationRuleIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateProjectNotificationRuleIndex() {
			super("project-notification-rules", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates metric notification rules index. */
	@ThreadSafe
	public static class MigrateMetricNotificationRuleIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateMetricNotificationRuleIndex() {
			super("metric-notification-rules", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates dashboard templates index. */
	@ThreadSafe
	public static class MigrateDashboardTemplateIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateDashboardTemplateIndex() {
			super("dashboard-templates", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates user index. */
	@ThreadSafe
	public static class MigrateUserIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateUserIndex() {
			super("users", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates user group index. */
	@ThreadSafe
	public static class MigrateUserGroupIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateUserGroupIndex() {
			// Along with quality-reports-index, one of the two stores in this family created with
			// compression off.
			super("user-groups", false, EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates analysis profile versioned index. */
	@ThreadSafe
	public static class MigrateAnalysisProfileVersionedIndex extends MigrateVersion147OrgSolmerioEngineIndex {
		/** Constructor. */
		public MigrateAnalysisProfileVersionedIndex() {
			super("analysis-profile-versions", true, EStorageMigratorType.GLOBAL);
		}
	}

	/** Stored queries base class. */
	@ThreadSafe
	public abstract static class MigrateStoredQueryIndexBase extends MigrateVersion147OrgSolmerioEngineIndex {

		/**
		 * Constructor.
		 */
		protected MigrateStoredQueryIndexBase(String storeName) {
			// Every stored-query store is compressed and of PROJECT type; only the store name
			// differs among the three nested subclasses.
			super(storeName, true, EStorageMigratorType.PROJECT);
		}

		/**
		 * Adds one exact key to whatever the base already hides. The key bytes are turned into a
		 * string and compared whole, so a key that merely contains that text is not hidden. The
		 * literal is tested first, and the base is consulted only when it does not match.
		 */
		@Override
		protected boolean isHiddenKey(byte[] key) {
			// hide the "last-change-timestamp-key" used for stored queries.
			return "last-change-timestamp-key".equals(StringUtils.bytesToString(key)) || super.isHiddenKey(key);
		}

		/** Migrates stored issue queries. */
		@ThreadSafe
		public static class MigrateIssueStoredQueryIndex extends MigrateStoredQueryIndexBase {

			/**
			 * Constructor.
			 */
			protected MigrateIssueStoredQueryIndex() {
				// Nested inside the stored-query base, so it inherits the hidden timestamp key
				// along with the PROJECT type and compression.
				super("issue-queries");
			}
		}

		/** Migrates stored test queries. */
		@ThreadSafe
		public static class MigrateTestStoredQueryIndex extends MigrateStoredQueryIndexBase {

			/**
			 * Constructor.
			 */
			protected MigrateTestStoredQueryIndex() {
				super("test-queries");
			}
		}

		/** Migrates stored spec item queries. */
		@ThreadSafe
		public static class MigrateSpecItemStoredQueryIndex extends MigrateStoredQueryIndexBase {
			/**
			 * Constructor.
			 */
			protected MigrateSpecItemStoredQueryIndex() {
				super("spec-item-queries");
			}
		}
	}

	/** Base class for branch based stores. */
	@ThreadSafe
	private static abstract class MigrateVersion147OrgSolmerioEngineIndexBranchBasedStoreMigratorBase
			extends BranchBasedStoreBatchMigratorBase {

		/**
		 * The name of this store, i.e. the value returned for {@link #getStoreName()}.
		 */
		private final String storeName;

		/**
		 * Constructor.
		 */
		protected MigrateVersion147OrgSolmerioEngineIndexBranchBasedStoreMigratorBase(String storeName,
				boolean compressingStores) {
			// Uses the same VERSION constant as the other family and passes the compression flag
			// on. This base keeps only the store name itself.
			super(VERSION, compressingStores);
			this.storeName = storeName;
		}

		@Override
		protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
			try {
				// Each value is handled on its own: parse the bytes into a pool, apply the shared
				// renames, then write back only the root entities. The key is not consulted, so
				// every value in the store gets the same pass.
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

				doMigrate(entityPool);

				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			} catch (IOException e) {
				// An IOException from parsing or serialization is wrapped, so the method throws
				// only its declared StorageException.
				throw new StorageException(e);
			}
		}

		/**
		 * Final, so the name comes only from the constructor argument.
		 */
		@Override
		public final String getStoreName() {
			return storeName;
		}
	}

	/** Migrates external analysis result index. */
	@ThreadSafe
	public static class MigrateExternalAnalysisResultIndex
			extends MigrateVersion147OrgSolmerioEngineIndexBranchBasedStoreMigratorBase {
		/** Constructor. */
		public MigrateExternalAnalysisResultIndex() {
			// In the branch-based family the boolean is compressingStores, which is true for all
			// three stores here. No migrator type is passed.
			super("external-analysis-results", true);
		}
	}

	/** Migrates finding blacklist staging index */
	@ThreadSafe
	public static class MigrateFindingBlacklistStagingIndex
			extends MigrateVersion147OrgSolmerioEngineIndexBranchBasedStoreMigratorBase {
		/** Constructor. */
		public MigrateFindingBlacklistStagingIndex() {
			super("finding-blacklist-staging", true);
		}
	}

	/** Migrates element review upload index. */
	@ThreadSafe
	public static class MigrateElementReviewUploadIndex
			extends MigrateVersion147OrgSolmerioEngineIndexBranchBasedStoreMigratorBase {
		/** Constructor. */
		public MigrateElementReviewUploadIndex() {
			// Like the other two branch-based stores, its values go through migrateValue rather
			// than the migrate hook.
			super("element-review-uploads", true);
		}
	}

}
