package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for migrations of analysis profile options. */
public abstract class ConfigurationOptionMigrationBase implements IJsonMigration {

	/** Name of the old option. */
	protected final String oldOptionName;

	/** Name of the group of the old option. */
	protected final String oldAnalysisGroup;

	/** Name of the new option. */
	protected final String newOptionName;

	/** Group of the new option. */
	private final String newAnalysisGroup;

	/** Value of the old option. */
	protected String optionValue;

	/** References to the analysis group and parent quality indicator node. */
	private Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup;

	/** References to the options node. */
	protected ObjectNode options;

	private final EConflictResolutionStrategy conflictResolutionStrategy;

	/** How to handle the case that both the old and the new option is set. */
	public enum EConflictResolutionStrategy {
		/** Conflicts are unexpected and cause an exception. */
		EXPECT_NO_CONFLICT,

		/** In case of a conflict, the old value overwrites the new one. */
		OVERWRITE,

		/** In case of a conflict, the enablements are merged by priority. */
		MERGE
	}

	/**
	 * Constructor for migrating findings to a different group.
	 *
	 * @param oldOptionName      the name of the old option, e.g., "Complexity Threshold"
	 * @param oldAnalysisGroup   the name of the old group, e.g., "CS Expression Complexity"
	 * @param newOptionName      the name of the new option, e.g., "Complexity Threshold"
	 * @param newAnalysisGroup   the name of the new group, e.g., "Expression Complexity"
	 * @param resolutionStrategy which values to choose if both the old and the new option are set
	 */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup, String newOptionName,
											   String newAnalysisGroup, EConflictResolutionStrategy resolutionStrategy) {
		this.oldOptionName = oldOptionName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.newOptionName = newOptionName;
		this.newAnalysisGroup = newAnalysisGroup;
		this.conflictResolutionStrategy = resolutionStrategy;
	}

	/**
	 * Constructor for migrating findings to a different group.
	 *
	 * @param oldOptionName    the name of the old option
	 * @param oldAnalysisGroup the name of the old analysis group
	 * @param newOptionName    the name of the new option
	 * @param newAnalysisGroup the name of the new analysis group
	 */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup, String newOptionName,
											   String newAnalysisGroup) {
		this(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup, EConflictResolutionStrategy.EXPECT_NO_CONFLICT);
	}

	/**
	 * Constructor for migrations without a new option, e.g., option deletions.
	 *
	 * @param oldOptionName    the name of the option
	 * @param oldAnalysisGroup the name of the group
	 */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup) {
		this.oldOptionName = oldOptionName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.conflictResolutionStrategy = EConflictResolutionStrategy.EXPECT_NO_CONFLICT;
		// Both names are set to empty, so any lookup of the new group searches for a group named
		// "".
		newAnalysisGroup = newOptionName = "";
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// Subclass steps run only when the old option was found, so doMigrateJson may rely on
		// options and optionValue being set.
		if (!init(analysisProfile)) {
			return;
		}
		doMigrateJson(analysisProfile);
	}

	/** Performs customized migration steps. */
	protected abstract void doMigrateJson(ObjectNode analysisProfile);

	/**
	 * @see IJsonMigration#migrateJson(ObjectNode)
	 * @return true if the old option is present
	 */
	protected boolean init(ObjectNode analysisProfile) {
		// The group must contain the option; a same-named group without it is skipped.
		qualityIndicatorAndAnalysisGroup = getAnalysisGroupWithOption(analysisProfile, oldAnalysisGroup,
				oldOptionName);
		if (qualityIndicatorAndAnalysisGroup == null) {
			// Falls back to the profile's top-level options. Then qualityIndicatorAndAnalysisGroup
			// stays null, so removeOption and createNewOptionWithEnablement cannot use the group
			// from this path.
			return isGlobalOptionMarkedForMigration(analysisProfile);
		}

		ObjectNode analysisGroup = qualityIndicatorAndAnalysisGroup.getSecond();
		// From here on, options points at the matched group's own options and not the global ones.
		options = (ObjectNode) analysisGroup.get("options");

		if (!options.has(oldOptionName)) {
			return false;
		}
		// The value is kept as text whatever its JSON type, for example a number option becomes
		// its string form.
		optionValue = options.get(oldOptionName).asText();
		return true;
	}

	/** Checks if the global options node has an option with {@link #oldOptionName} name. */
	private boolean isGlobalOptionMarkedForMigration(ObjectNode analysisProfile) {
		options = CCSMAssert.checkedCast(analysisProfile.get("options"), ObjectNode.class);
		return options.has(oldOptionName);
	}

	/**
	 * Creates a new option in the new group with the value of the old option.
	 */
	protected void createNewOptionWithEnablement(ObjectNode analysisProfile) {
		JsonNodeFactory factory = JsonNodeFactory.instance;

		// The old group's quality indicator is passed along; a missing new group is added under
		// that same indicator.
		ObjectNode newGroupNode = getOrCreateNewAnalysisGroup(analysisProfile, factory, qualityIndicatorAndAnalysisGroup);
		ObjectNode newGroupOptions = (ObjectNode) newGroupNode.get("options");
		if (shouldInsertFindingIntoNewGroup(newGroupOptions, newOptionName)) {
			// The old value is copied as text; the old option itself is not removed here.
			newGroupOptions.set(newOptionName, factory.textNode(optionValue));
		}
	}

	/** Removes an option with the name <code>oldOptionName</code> and the old group if it becomes empty. */
	protected void removeOption(String oldOptionName) {
		options.remove(oldOptionName);
		// An old group left with no options is removed completely, not kept as an empty entry.
		if (options.isEmpty()) {
			removeAnalysisGroup(qualityIndicatorAndAnalysisGroup.getFirst(), oldAnalysisGroup);
		}
	}

	/** Removes the node of the group from the quality indicator. */
	private static void removeAnalysisGroup(ObjectNode qualityIndicator, String groupName) {
		ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicator.get("groups"), ArrayNode.class);
		for (int j = 0; j < analysisGroups.size(); ++j) {
			// Only the first group with a matching name is removed.
			if (analysisGroups.get(j).get("name").asText().equals(groupName)) {
				analysisGroups.remove(j);
				return;
			}
		}
	}

	private boolean shouldInsertFindingIntoNewGroup(ObjectNode newGroupOptions, String newOptionName) {
		// OVERWRITE always writes the old value over the new, and with no existing new value there
		// is no conflict, whatever the strategy.
		if (newGroupOptions.has(newOptionName)
				&& conflictResolutionStrategy != EConflictResolutionStrategy.OVERWRITE) {
			// The old and new option are both set.
			if (conflictResolutionStrategy == EConflictResolutionStrategy.EXPECT_NO_CONFLICT) {
				throw new IllegalStateException("Failed to move " + oldAnalysisGroup + "/" + oldOptionName
						+ " to " + newAnalysisGroup + "/" + newOptionName + "!");
			}
			EFindingEnablement currentEnablement = EFindingEnablement
					.valueOf(newGroupOptions.get(newOptionName).asText().toUpperCase());
			EFindingEnablement mergedEnablement = EFindingEnablement.valueOf(optionValue.toUpperCase());

			// The old value is written when the comparator ranks the current value at or below it,
			// so ties go to the old value.
			return EnablementPriorityComparator.INSTANCE.compare(currentEnablement, mergedEnablement) <= 0;
		}
		// We should set the current enablement
		return true;
	}

	/** Returns the node of the new group, creating it if it is missing. */
	private ObjectNode getOrCreateNewAnalysisGroup(ObjectNode analysisProfile,
			JsonNodeFactory factory,
			Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup) {
		Pair<ObjectNode, ObjectNode> newQualityIndicatorAndAnalysisGroup = getAnalysisGroup(analysisProfile,
				newAnalysisGroup);

		ObjectNode newGroupNode;
		if (newQualityIndicatorAndAnalysisGroup == null) {
			// Create a new group if one is missing
			newGroupNode = factory.objectNode();
			newGroupNode.set("name", factory.textNode(newAnalysisGroup));

			ObjectNode newOptionsNode = factory.objectNode();
			newGroupNode.set("options", newOptionsNode);

			ArrayNode analysisGroups = CCSMAssert
					.checkedCast(qualityIndicatorAndAnalysisGroup.getFirst().get("groups"), ArrayNode.class);
			analysisGroups.add(newGroupNode);
		} else {
			newGroupNode = newQualityIndicatorAndAnalysisGroup.getSecond();
		}
		return newGroupNode;
	}

	/**
	 * Returns the node and parent quality indicator node of the group.
	 *
	 * @param analysisProfile the analysis profile
	 * @param analysisGroupName the name of the analysis group
	 * @return the quality indicator node and the analysis group node
	 */
	protected static Pair<ObjectNode, ObjectNode> getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);
		for (int i = 0; i < qualityIndicators.size(); ++i) {
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicators.get(i).get("groups"), ArrayNode.class);
			for (int j = 0; j < analysisGroups.size(); ++j) {
				// Returns the first matching group across all quality indicators, in document
				// order.
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					// Group is found
					return new Pair<>(
							CCSMAssert.checkedCast(qualityIndicators.get(i), ObjectNode.class),
							CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class));
				}
			}
		}
		return null;
	}

	/**
	 * See {@link ConfigurationOptionMigrationBase#getAnalysisGroup(ObjectNode, String)}. The additional
	 * optionName parameter is required when a profile contains several groups with the same name but different
	 * options.
	 */
	private static Pair<ObjectNode, ObjectNode> getAnalysisGroupWithOption(ObjectNode analysisProfile, String analysisGroupName,
			String optionName) {
		// This guard returns null for profiles without quality indicators, which init then handles
		// as a global option; getAnalysisGroup has no such guard.
		if (!analysisProfile.has("qualityIndicators")) {
			return null;
		}
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);
		for (int i = 0; i < qualityIndicators.size(); ++i) {
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicators.get(i).get("groups"), ArrayNode.class);
			for (int j = 0; j < analysisGroups.size(); ++j) {
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					if (analysisGroups.get(j).get("options").has(optionName)) {
						// Group is found
						return new Pair<>(
								CCSMAssert.checkedCast(qualityIndicators.get(i), ObjectNode.class),
								CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class));
					}
				}
			}
		}
		return null;
	}

	/** Returns the name of the old group. */
	public String getOldGroupName() {
		return oldAnalysisGroup;
	}

	/** Returns the name of the old option. */
	public String getOldOptionName() {
		return oldOptionName;
	}

	/** Returns the name of the new group. */
	public String getNewGroupName() {
		return newAnalysisGroup;
	}

	/** Returns the name of the new option. */
	public String getNewOptionName() {
		return newOptionName;
	}
}
