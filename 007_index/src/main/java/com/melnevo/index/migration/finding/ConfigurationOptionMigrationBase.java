package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for configuration option migrations. */
public abstract class ConfigurationOptionMigrationBase implements IJsonMigration {

	/** Configuration option migration strategy. Defines how duplicate options are handled. */
	public enum EConflictResolutionStrategy {

		/**
		 * Default option migration conflict strategy: raise an error if the new finding already exists
		 */
		EXPECT_NO_CONFLICT,

		/**
		 * Alternative strategy: existing finding is overwritten.
		 */
		OVERWRITE,

		/**
		 * Strategy that allows the new finding to exist. The existing finding is overwritten only if the new finding
		 * defines an equal or higher enablement.
		 */
		MERGE
	}

	protected final String oldOptionName;
	protected final String oldAnalysisGroup;
	private final String newOptionName;
	private final String newAnalysisGroup;
	private String optionValue;
	private Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup;
	protected ObjectNode options;
	private final EConflictResolutionStrategy conflictResolutionStrategy;

	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup) {
		this(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup,
				EConflictResolutionStrategy.EXPECT_NO_CONFLICT);
	}

	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup, EConflictResolutionStrategy conflictResolutionStrategy) {
		this.oldOptionName = oldOptionName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.newOptionName = newOptionName;
		this.newAnalysisGroup = newAnalysisGroup;
		this.conflictResolutionStrategy = conflictResolutionStrategy;
	}

	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup) {
		this.oldOptionName = oldOptionName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.conflictResolutionStrategy = EConflictResolutionStrategy.EXPECT_NO_CONFLICT;
		this.newOptionName = "";
		this.newAnalysisGroup = "";
	}

	/** Migrates the analysis profile JSON tree if the migration is necessary. */
	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		if (!init(analysisProfile)) {
			return;
		}

		doMigrateJson(analysisProfile);
	}

	/** Migrate the JSON object tree. */
	protected abstract void doMigrateJson(ObjectNode analysisProfile);

	/**
	 * Initializes the required fields and checks if the migration is necessary to prevent unnecessary operations.
	 * <p>
	 * It returns `false` if the migration is not necessary and should not be executed.
	 */
	protected boolean init(ObjectNode analysisProfile) {
		// Finds the first group with the old name that actually contains the old option, so a
		// same-named group without it in another quality indicator is skipped.
		qualityIndicatorAndAnalysisGroup = getAnalysisGroupWithOption(analysisProfile, oldAnalysisGroup, oldOptionName);
		if (qualityIndicatorAndAnalysisGroup == null) {
			// Falls back to the profile's top-level options; in this branch the quality indicator
			// pair stays null, so subclass steps that need it would fail.
			return isGlobalOptionMarkedForMigration(analysisProfile);
		}

		ObjectNode analysisGroup = qualityIndicatorAndAnalysisGroup.getSecond();
		options = (ObjectNode) analysisGroup.get("options");
		// Only reachable when the option is present, since the lookup above already required it.
		if (!options.has(oldOptionName)) {
			return false;
		}

		// asText gives an empty string, not null, for a JSON null value.
		optionValue = options.get(oldOptionName).asText();
		return true;
	}

	private boolean isGlobalOptionMarkedForMigration(ObjectNode analysisProfile) {
		options = (ObjectNode) CCSMAssert.checkedCast(analysisProfile.get("options"), ObjectNode.class);
		return options.has(oldOptionName);
	}

	/** Inserts the new option with merged enablement into the analysis profile. */
	protected void createNewOptionWithEnablement(ObjectNode analysisProfile) {
		JsonNodeFactory factory = JsonNodeFactory.instance;
		ObjectNode newGroupOptions = (ObjectNode) getOrCreateNewAnalysisGroup(analysisProfile, factory,
				qualityIndicatorAndAnalysisGroup).get("options");

		// Insertion depends on the conflict strategy; when it returns false the existing value in
		// the new group stays.
		if (shouldInsertFindingIntoNewGroup(newGroupOptions, newOptionName)) {
			newGroupOptions.set(newOptionName, factory.textNode(optionValue));
		}
	}

	/** Removes an option from the analysis group. */
	protected void removeOption(String oldOptionName) {
		options.remove(oldOptionName);

		// An empty group is dropped entirely so the profile keeps no empty analysis groups.
		if (options.isEmpty()) {
			removeAnalysisGroup(qualityIndicatorAndAnalysisGroup.getFirst(), oldAnalysisGroup);
		}
	}

	private static void removeAnalysisGroup(ObjectNode qualityIndicator, String groupName) {
		ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicator.get("groups"), ArrayNode.class);

		// Only the first group with this name is removed; the loop stops right after it, which
		// also avoids shifting indices.
		for (int j = 0; j < analysisGroups.size(); j++) {
			if (analysisGroups.get(j).get("name").asText().equals(groupName)) {
				analysisGroups.remove(j);
				break;
			}
		}
	}

	private boolean shouldInsertFindingIntoNewGroup(ObjectNode newGroupOptions, String newOptionName) {
		// With no existing option, or with the overwrite strategy, the old value is always
		// written.
		if (!newGroupOptions.has(newOptionName)
				|| conflictResolutionStrategy == EConflictResolutionStrategy.OVERWRITE) {
			// untouched state or overwrite strategy - always insert
			return true;
		} else if (conflictResolutionStrategy == EConflictResolutionStrategy.EXPECT_NO_CONFLICT) {
			// The default strategy treats an existing target option as an error, naming both
			// source and target.
			throw new IllegalStateException(
					"Failed to move " + oldAnalysisGroup + "/" + oldOptionName + " to " + newAnalysisGroup + "/"
							+ newOptionName + "!");
		} else {
			if (optionValue == null) {
				return true;
			}
			// Option values are matched to enablement constants case-insensitively; a value that
			// is no constant name throws IllegalArgumentException.
			EFindingEnablement currentEnablement = EFindingEnablement
					.valueOf(newGroupOptions.get(newOptionName).asText().toUpperCase());
			EFindingEnablement mergedEnablement = EFindingEnablement.valueOf(optionValue.toUpperCase());
			// Replaces the existing value only if the migrated enablement ranks equal or higher
			// under the comparator, e.g. an equal value leads to rewriting the same text.
			return EnablementPriorityComparator.INSTANCE.compare(currentEnablement, mergedEnablement) <= 0;
		}
	}

	private ObjectNode getOrCreateNewAnalysisGroup(ObjectNode analysisProfile, JsonNodeFactory factory,
			Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup) {
		// Searches every quality indicator; a found group may sit under a different indicator than
		// the old option.
		Pair<ObjectNode, ObjectNode> newQualityIndicatorAndAnalysisGroup = getAnalysisGroup(analysisProfile,
				newAnalysisGroup);
		final ObjectNode newGroupNode;
		if (newQualityIndicatorAndAnalysisGroup == null) {
			// If new analysis group does not exist, create it.
			newGroupNode = factory.objectNode();
			newGroupNode.set("name", factory.textNode(newAnalysisGroup));
			ObjectNode newOptionsNode = factory.objectNode();
			newGroupNode.set("options", newOptionsNode);

			// A new group is appended to the quality indicator that held the old option.
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicatorAndAnalysisGroup.getFirst().get("groups"),
					ArrayNode.class);
			analysisGroups.add(newGroupNode);
		} else {
			newGroupNode = newQualityIndicatorAndAnalysisGroup.getSecond();
		}
		return newGroupNode;
	}

	/**
	 * Returns a pair of quality indicator and analysis group, or null if no group with the given name exists.
	 */
	protected static Pair<ObjectNode, ObjectNode> getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);

		for (int i = 0; i < qualityIndicators.size(); i++) {
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicators.get(i).get("groups"), ArrayNode.class);

			for (int j = 0; j < analysisGroups.size(); j++) {
				// Returns the first match in indicator order, so duplicate group names resolve to
				// the earliest one.
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					return new Pair<>(CCSMAssert.checkedCast(qualityIndicators.get(i), ObjectNode.class),
							CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class));
				}
			}
		}

		return null;
	}

	private static Pair<ObjectNode, ObjectNode> getAnalysisGroupWithOption(ObjectNode analysisProfile,
			String analysisGroupName, String optionName) {
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);

		for (int i = 0; i < qualityIndicators.size(); i++) {
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicators.get(i).get("groups"), ArrayNode.class);

			for (int j = 0; j < analysisGroups.size(); j++) {
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)
						&& analysisGroups.get(j).get("options").has(optionName)) {
					return new Pair<>(CCSMAssert.checkedCast(qualityIndicators.get(i), ObjectNode.class),
							CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class));
				}
			}
		}

		return null;
	}
}
