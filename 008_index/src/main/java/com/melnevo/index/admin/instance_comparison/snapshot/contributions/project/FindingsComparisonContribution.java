package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * An {@link InstanceComparisonContributionBase} which counts the non-blacklisted, tolerated and false-positive
 * findings of a project per category.
 *
 * We write/read instances of this class to disk via the index, so refactoring the fields will <b>break reading old
 * snapshots</b>!
 */
@IndexValueClass
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These JSON names are the persisted field names of stored snapshots; renaming one leaves that
	 * field unread in existing snapshots.
	 */
	private static final String NON_BLACKLISTED_CATEGORIES_PROPERTY = "nonBlacklistedCategories";
	private static final String TOLERATED_CATEGORIES_PROPERTY = "toleratedCategories";
	private static final String FALSE_POSITIVE_CATEGORIES_PROPERTY = "falsePositiveCategories";
	private static final String DETAIL_PROPERTY = "detail";
	private static final String LINES_OF_CODE_PROPERTY = "linesOfCode";

	@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY)
	private final CounterSet<String> nonBlacklistedCategories;

	@JsonProperty(TOLERATED_CATEGORIES_PROPERTY)
	private final CounterSet<String> toleratedCategories;

	@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY)
	private final CounterSet<String> falsePositiveCategories;

	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable FindingsComparisonDetailContribution detail;

	/**
	 * The project configuration, as taken from the {@link ProjectConfigurationComparisonContribution}.
	 */
	@JsonIgnore
	private transient @Nullable ObjectNode projectConfiguration;

	/**
	 * The analysis profile version, as taken from the {@link ProjectConfigurationComparisonContribution}.
	 */
	@JsonIgnore
	private transient @Nullable String analysisProfileVersion;

	@JsonProperty(LINES_OF_CODE_PROPERTY)
	private @Nullable Integer linesOfCode;

	@JsonIgnore
	private transient boolean categoriesNormalized;

	@JsonIgnore
	private transient @Nullable Set<String> deletedCategories;

	/**
	 * Used by Jackson when reading a stored snapshot. Project configuration and analysis profile
	 * version are transient and stay null here until patched from the sibling contribution or set
	 * otherwise.
	 */
	@JsonCreator
	FindingsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY) CounterSet<String> nonBlacklistedCategories,
			@JsonProperty(TOLERATED_CATEGORIES_PROPERTY) CounterSet<String> toleratedCategories,
			@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY) CounterSet<String> falsePositiveCategories,
			@JsonProperty(DETAIL_PROPERTY) @Nullable FindingsComparisonDetailContribution detail,
			@JsonProperty(LINES_OF_CODE_PROPERTY) @Nullable Integer linesOfCode) {
		super(contributor, project);

		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
		this.linesOfCode = linesOfCode;
	}

	@TestOnly
	public FindingsComparisonContribution(
			String contributor,
			String project,
			CounterSet<String> nonBlacklistedCategories,
			CounterSet<String> toleratedCategories,
			CounterSet<String> falsePositiveCategories,
			@Nullable FindingsComparisonDetailContribution detail,
			@Nullable Integer linesOfCode, @Nullable ObjectNode projectConfiguration,
			@Nullable String analysisProfileVersion) {
		super(contributor, project);

		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
		this.linesOfCode = linesOfCode;
		this.analysisProfileVersion = analysisProfileVersion;
		this.projectConfiguration = projectConfiguration;
	}

	/**
	 * Starts with empty counters. Per-finding detail is only recorded when detailed is true;
	 * otherwise the add methods update just the counters.
	 */
	public FindingsComparisonContribution(String contributor, String project, int linesOfCode, boolean detailed) {
		super(contributor, project);

		nonBlacklistedCategories = new CounterSet<>();
		toleratedCategories = new CounterSet<>();
		falsePositiveCategories = new CounterSet<>();
		detail = detailed ? new FindingsComparisonDetailContribution() : null;
		this.linesOfCode = linesOfCode;
	}

	/** Adds a non-blacklisted finding in the given category. */
	public void addNonBlacklisted(String category, TrackedFinding finding) {
		incNonBlacklisted(category);
		if (detail != null) {
			detail.addNonBlacklistedFinding(category, finding);
		}
	}

	/** Increases the number of non-blacklisted findings for this given category. */
	private void incNonBlacklisted(String category) {
		nonBlacklistedCategories.inc(category);
	}

	/** Adds a tolerated finding for the given category. */
	public void addTolerated(String category, TrackedFinding finding) {
		incToleration(category);
		if (detail != null) {
			detail.addToleratedFinding(category, finding);
		}
	}

	/** Increases the number of tolerated findings for the given category. */
	private void incToleration(String category) {
		toleratedCategories.inc(category);
	}

	/** Adds a false-positive finding for the given category. */
	public void addFalsePositive(String category, TrackedFinding finding) {
		incFalsePositive(category);
		if (detail != null) {
			detail.addFalsePositiveFinding(category, finding);
		}
	}

	/** Increases the number of false-positive findings for the given category. */
	private void incFalsePositive(String category) {
		falsePositiveCategories.inc(category);
	}

	/**
	 * Patching happens before the base comparison so that the remote side has lines of code and
	 * configuration when its values are computed. Contributions of other types are passed on
	 * unpatched.
	 */
	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase o,
			ComparisonContext context) {
		if (o instanceof FindingsComparisonContribution) {
			patchRemoteInstanceValues((FindingsComparisonContribution) o, context);
		}
		return super.computeComparisonResult(o, context);
	}

	/**
	 * Fills in the lines of code and the project configuration (with analysis profile version) of the remote
	 * contribution from its sibling {@link MetricsComparisonContribution} and
	 * {@link ProjectConfigurationComparisonContribution}, if they are missing.
	 */
	private static void patchRemoteInstanceValues(FindingsComparisonContribution remoteFindingsContribution,
			ComparisonContext context) {
		/*
		 * Some project contributions may not have the LOC set, so we set it here, right before comparing the
		 * contributions.
		 */
		if (remoteFindingsContribution.linesOfCode == null) {
			// Throws NoSuchElementException if the remote snapshot lacks the metrics contribution,
			// so a missing sibling fails loudly rather than leaving lines of code null.
			MetricsComparisonContribution remoteMetricsContribution = getSiblingContributionOrThrow(context,
					MetricsComparisonContribution.class);
			remoteFindingsContribution.linesOfCode = getLinesOfCode(remoteMetricsContribution);
		}

		// Both the configuration and the profile version are taken together whenever the
		// configuration is missing, so a version already present is overwritten in that case.
		if (remoteFindingsContribution.projectConfiguration == null) {
			ProjectConfigurationComparisonContribution remoteMetricsContribution = getSiblingContributionOrThrow(
					context, ProjectConfigurationComparisonContribution.class);

			remoteFindingsContribution.projectConfiguration = remoteMetricsContribution.getProjectConfiguration();
			remoteFindingsContribution.analysisProfileVersion = remoteMetricsContribution.getAnalysisProfileVersion();
		}
	}

	private static <T extends ProjectComparisonContributionBase> T getSiblingContributionOrThrow(
			ComparisonContext context,
			Class<T> targetClazz) {
		return context.getRemoteContribution(targetClazz)
				.orElseThrow(
						() -> new NoSuchElementException(
								"Expected the remote snapshot to contain a " + targetClazz.getName()));
	}

	/**
	 * Falls back to 0 with a warning in each case where the value cannot be read: no entry, no
	 * schema, or no "Lines of Code" column (negative value position).
	 */
	private static int getLinesOfCode(MetricsComparisonContribution remoteMetricsContribution) {
		MetricDirectoryEntry metricDirectoryEntry = remoteMetricsContribution.getEntry();
		if (metricDirectoryEntry == null) {
			LOGGER.warn(
					"Remote Instance: No metrics found for project '{}'. This may be caused by the " +
							"project being empty.", remoteMetricsContribution.getProject());
			return 0;
		}
		MetricDirectorySchema schema = remoteMetricsContribution.getSchema();
		if (schema == null) {
			LOGGER.warn(
					"Remote Instance: No metrics schema found for project '{}'. This may be caused by the " +
							"project being empty.", remoteMetricsContribution.getProject());
			return 0;
		}
		if (schema.getValuePosition("Lines of Code") < 0) {
			LOGGER.warn(
					"Remote Instance: No metric '{}' found for project '{}'. This may be caused by the '{}'" +
							" setting in the respective analysis profile.",
					"Lines of Code", remoteMetricsContribution.getProject(),
					"Disable LOC metrics"
			);
			return 0;
		}

		// The metric is read as a generic Number and truncated to int by intValue.
		return ((Number) metricDirectoryEntry.getValue(schema, "Lines of Code", Number.class)).intValue();
	}

	@Override
	public Map<String, FindingsInstanceComparisonValue> getValues(ComparisonContext context) {
		// Must run before the category union below, since normalization renames keys in the
		// counters and fills deletedCategories.
		normalizeCategoriesIfNeeded(context.getGlobalStorageSystem());

		Map<String, FindingsInstanceComparisonValue> result = new HashMap<>();

		// The union covers categories present in any of the three counters, so a category with
		// only tolerated findings still yields a value.
		for (String category : CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(),
				toleratedCategories.getKeys(), falsePositiveCategories.getKeys())) {
			if (deletedCategories != null && deletedCategories.contains(category)) {
				continue; // skip this category as it was deleted by a migration
			}
			// Each value receives the full counter sets plus the project totals, not only the
			// counts for this category.
			result.put(category,
					new FindingsInstanceComparisonValue(category, nonBlacklistedCategories, toleratedCategories,
							falsePositiveCategories, detail, getLinesOfCode(), getUnflaggedFindingsCount())
			);
		}
		return result;
	}

	/**
	 * Normalizes categories if needed, i.e. if the project configuration contains migrations that affect category
	 * names. Deletes categories that do not exist anymore.
	 */
	private void normalizeCategoriesIfNeeded(GlobalStorageSystem globalStorageSystem) {
		// Runs at most once per instance; a second call would apply the renames again to already
		// renamed keys. The flag is transient, so it is false again after reading a snapshot.
		if (categoriesNormalized) {
			return;
		}
		categoriesNormalized = true;
		deletedCategories = new HashSet<>();
		MigrationChanges migrationChanges = collectChangesCausedByMigrations(globalStorageSystem);
		// Copied into a new set before the loop because moveValues changes the counters' key sets
		// while iterating.
		Set<String> originalCategories = new HashSet<>(
				CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(), toleratedCategories.getKeys(),
						falsePositiveCategories.getKeys()));
		for (String category : originalCategories) {
			String normalizedCategory = normalizeCategoryWithMigrations(category, migrationChanges);
			if (normalizedCategory == null) {
				// Deleted categories are only recorded and skipped in getValues; their counts stay
				// in the counters and still enter totals such as getUnflaggedFindingsCount.
				deletedCategories.add(category); // Mark global category as deleted
				continue;
			}
			if (!normalizedCategory.equals(category)) { // renamed category: normalize the category
				// All three counters and the detail are moved together so that counts and findings
				// stay under the same key.
				nonBlacklistedCategories.moveValues(category, normalizedCategory);
				toleratedCategories.moveValues(category, normalizedCategory);
				falsePositiveCategories.moveValues(category, normalizedCategory);
				if (detail != null) {
					detail.moveFindings(category, normalizedCategory);
				}
			}
		}
	}

	/**
	 * Normalizes the given category with the given migration changes. If the category was deleted, returns
	 * null. Expects/requires category formats of <code>&lt;FINDING_PREFIX&gt;/&lt;GROUP&gt;/&lt;TOOL_OR_GROUP&gt;/&lt;CHECK&gt;</code>,
	 * i.e. exactly 4 parts divided by '/'.
	 */
	private static @Nullable String normalizeCategoryWithMigrations(String category,
			MigrationChanges migrationChanges) {
		// Example: "F/Group/Tool/Check" splits into four parts; part 0 is dropped from the result,
		// giving "Group/Tool/Check" or its renamed form.
		String[] parts = category.split("/");
		// Categories of another shape are returned unchanged, so they are never renamed or
		// deleted.
		if (parts.length != 4) {
			LOGGER.warn("Unexpected category format, expected exactly 4 parts divided by '/', but got {}", category);
			return category;
		}

		String groupName = parts[1];
		String toolOrGroup = parts[2];
		String checkName = parts[3];

		// Deletion takes precedence over a rename registered for the same group and check.
		if (isIsDeletedCheckOrOption(migrationChanges, groupName, checkName)) {
			return null;
		}

		ConfigurationOptionReplacement renameMigration = migrationChanges.getRenamesByGroupAndOptionName()
				.getValue(groupName, checkName);
		if (renameMigration != null) {
			// A rename replaces group and check name but keeps the middle part, e.g. "G/T/C"
			// becomes "G2/T/C2".
			return renameMigration.getNewGroupName() + "/" + toolOrGroup + "/" + renameMigration.getNewOptionName();
		} else {
			// Even without a rename the prefix part is dropped, so every four-part category
			// differs from its input and is always moved.
			return groupName + "/" + toolOrGroup + "/" + checkName;
		}
	}

	private static boolean isIsDeletedCheckOrOption(MigrationChanges migrationChanges, String groupName,
			String checkName) {
		return migrationChanges.getGroupsWithDeletedOptions().stream()
				.anyMatch(groupAndOptionName -> groupName.equals(groupAndOptionName.getFirst())
						&& checkName.equals(groupAndOptionName.getSecond()));
	}

	/**
	 * Collects the migration changes based on this contribution's project configuration and analysis profile
	 * version.
	 */
	protected MigrationChanges collectChangesCausedByMigrations(GlobalStorageSystem globalStorageSystem) {
		return collectMigrationChangesFor(projectConfiguration, analysisProfileVersion, globalStorageSystem);
	}

	/** Returns the total number of non-blacklisted findings. */
	int getUnflaggedFindingsCount() {
		return nonBlacklistedCategories.getTotal();
	}

	/** @throws IllegalStateException if not set correctly. */
	int getLinesOfCode() {
		if (linesOfCode == null) {
			throw new IllegalStateException("linesOfCode was not correctly set");
		}
		return linesOfCode;
	}

}
