package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.migration.finding.GlobalOptionReplacement;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * An {@link InstanceComparisonContribution} for project configurations.
 */
@IndexValueClass
/* package */ class ProjectConfigurationComparisonContribution extends ProjectComparisonContributionBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Keys that are excluded from the comparison.
	 */
	private static final Set<String> KNOWN_IGNORED_PROPERTIES = Set.of("externalStorageProjectMappingId");
	private static final String JSON_PROPERTY_SEPARATOR = ".";
	private static final String CONNECTOR_CONFIGURATIONS_PROPERTY = "connectorConfigurations";
	private static final String ANALYSIS_PROFILE_VERSION_PROPERTY = "analysisProfileVersion";

	private static final String ALLOW_ANY_VALUE_WILDCARD = "*";

	/** The configuration object as JSON for the project */
	@JsonProperty(value = "projectConfiguration")
	private final ObjectNode projectConfiguration;

	/** The configuration objects of the project's connectors as JSON */
	@JsonProperty(value = CONNECTOR_CONFIGURATIONS_PROPERTY)
	private final Map<String, JsonNode> connectorConfigurations;

	/** The analysis profile version of the project, if known */
	@JsonProperty(value = ANALYSIS_PROFILE_VERSION_PROPERTY)
	private final @Nullable String analysisProfileVersion;

	/**
	 * A list of ignored instance comparison configuration entries. The
	 * {@link ListMap} key is the configuration key.
	 */
	private static final ListMap<String, IgnoredInstanceComparisonEntry> EXCLUDE_LIST_BY_CONTRIBUTION_ID = new ListMap<>();

	/** Constructor required for deserialization only */
	@JsonCreator
	/* package */ ProjectConfigurationComparisonContribution(
			@JsonProperty(value = "contributor") String contributor,
			@JsonProperty(value = "project") String project,
			@JsonProperty(value = "projectConfiguration") ObjectNode projectConfiguration,
			@JsonProperty(value = CONNECTOR_CONFIGURATIONS_PROPERTY) Map<String, JsonNode> connectorConfigurations,
			@JsonProperty(value = ANALYSIS_PROFILE_VERSION_PROPERTY) @Nullable EAnalysisProfileVersion analysisProfileVersion) {
		super(contributor, project);
		this.projectConfiguration = projectConfiguration;
		this.connectorConfigurations = connectorConfigurations;
		// The enum is stored in its toString form; extractVersionNumber also accepts this prefixed
		// form.
		this.analysisProfileVersion = analysisProfileVersion == null ? null : analysisProfileVersion.toString();
	}

	/** Returns the configuration extracted from the given parameters */
	public ProjectConfigurationComparisonContribution(String contributor, String project,
			ProjectConfiguration projectConfiguration, @Nullable EAnalysisProfileVersion analysisProfileVersion)
			throws SolmeRioException {
		super(contributor, project);
		this.projectConfiguration = serializeObject(projectConfiguration);
		pruneProjectConfiguration();
		connectorConfigurations = new HashMap<>();
		ObjectMapper objectMapper = JsonUtils.getObjectMapper();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// Each connector is keyed by its identifier, so a later connector with the same
			// identifier replaces an earlier one.
			connectorConfigurations.put(connector.getIdentifier(), objectMapper.valueToTree(connector));
		}

		this.analysisProfileVersion = analysisProfileVersion == null ? null : analysisProfileVersion.toString();
	}

	/**
	 * Removes the internal id and the connectors from the project configuration
	 * JSON and prunes the embedded profile (or the embedded profiles of all code
	 * scopes if there is none).
	 */
	private void pruneProjectConfiguration() {
		// The internal id is removed so it is never compared between instances.
		projectConfiguration.remove("internalId");

		// Connectors are stored separately in connectorConfigurations, keyed by identifier.
		projectConfiguration.remove("connectors");

		// If a top-level embedded profile exists, the embedded profiles of the code scopes are
		// left unpruned.
		ObjectNode embeddedProfile = (ObjectNode) projectConfiguration.get("embeddedProfile");
		if (embeddedProfile != null) {
			pruneEmbeddedProfile(embeddedProfile);
			return;
		}

		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// Without a top-level profile, codeScopes must be present; each scope is cast and pruned
		// without a null check.
		CCSMAssert.isNotNull(codeScopes,
				"expected at least one code scope as there was no embedded profile attached to the project configuration, found none");
		for (JsonNode codeScope : codeScopes) {
			ObjectNode embeddedProfileForScope = (ObjectNode) codeScope.get("embeddedProfile");
			pruneEmbeddedProfile(embeddedProfileForScope);
		}
	}

	private static void pruneEmbeddedProfile(ObjectNode embeddedProfile) {
		// These quality indicator parts are removed so that they are never compared.
		embeddedProfile.remove("qualityIndicators");
		ObjectNode qi = (ObjectNode) embeddedProfile.get("qualityIndicator");
		Iterator<JsonNode> it = qi.elements();
		while (it.hasNext()) {
			ObjectNode qualityIndicatorNode = (ObjectNode) it.next();
			qualityIndicatorNode.remove("groups");
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, StringInstanceComparisonValue> getValues(ComparisonContext context) {
		Map<String, String> result = asFlatJson(getProjectConfiguration(), "");
		handleChangesCausedByMigrations(result, context);

		Set<String> connectorIdentifiersInBothInstances = computeConnectorIdentifiersInBothInstances(context);

		// Merge all connector configurations into a single map that is
		// indexed by
		// connector identifier and property name and has a direct value as
		// value to enable value-based comparisons.
		for (Map.Entry<String, JsonNode> connectorConfiguration : this.connectorConfigurations.entrySet()) {
			// Connectors present on only one side are skipped here.
			// computeConnectorOnlyInOneInstance reports them as whole entries instead.
			if (!connectorIdentifiersInBothInstances.contains(connectorConfiguration.getKey())) {
				continue;
			}

			String keyPrefix = "connectors." + connectorConfiguration.getKey();
			result.putAll(asFlatJson(connectorConfiguration.getValue(), keyPrefix));
		}

		// Properties with empty string values are dropped, so an empty value on one side and a
		// missing key on the other compare as equal.
		Predicate<Map.Entry<String, String>> valueNotEmpty = entry -> !entry.getValue().isEmpty();
		return result.entrySet().stream().filter(valueNotEmpty).collect(Collectors.toMap(Map.Entry::getKey,
				entry -> new StringInstanceComparisonValue(entry.getKey(), entry.getValue(), true)));
	}

	private Set<String> computeConnectorIdentifiersInBothInstances(ComparisonContext context) {
		Optional<ProjectConfigurationComparisonContribution> localContribution = context
				.getLocalContribution(ProjectConfigurationComparisonContribution.class);
		Optional<ProjectConfigurationComparisonContribution> remoteContribution = context
				.getRemoteContribution(ProjectConfigurationComparisonContribution.class);

		// If either side's contribution is absent, all of this contribution's own connectors are
		// included.
		if (localContribution.isEmpty() || remoteContribution.isEmpty()) {
			return connectorConfigurations.keySet();
		}

		// Determine connectors that are present in both instances.
		return CollectionUtils.intersectionSet(localContribution.get().connectorConfigurations.keySet(),
				remoteContribution.get().connectorConfigurations.keySet());
	}

	/**
	 * Handles changes from renamed/moved configuration options that would
	 * otherwise result in configuration change entries.
	 *
	 * <p>
	 * Project configuration properties are identified by their dot separated
	 * paths, for example:
	 *
	 * <pre>
	 * codeScopes.4.embeddedProfile.quality_indicator.visualizationGroups[0].visualizationOptions.bubbleChart.showOnLocalGroups
	 * </pre>
	 *
	 * This method checks if the properties are affected by a change and adapts
	 * the map entry appropriately:
	 *
	 * <pre>
	 * codeScopes.4.embeddedProfile.quality_indicator.visualizationGroups[0].visualizationOptions.bubbleChart.showIfGroupHasProblems
	 * </pre>
	 *
	 * Note that only parts of the property are replaced and the property's
	 * index is kept so that nested configuration objects can be matched.
	 */
	private void handleChangesCausedByMigrations(Map<String, String> result, ComparisonContext context) {
		MigrationChanges migrationChanges = collectRenamesFromMigrations(context.getGlobalStorageSystem());

		if (migrationChanges.isEmpty()) {
			return;
		}

		Map<String, String> propertiesToMove = new HashMap<>();
		Set<String> propertiesToDelete = new HashSet<>();

		result.forEach((property, value) -> {
			handleGroupRenames(property, migrationChanges, propertiesToMove);
			handleRenamedOptions(property, migrationChanges.getRenamedGlobalOptions(), propertiesToMove);
			handleGroupsWithDeletedOptions(property, migrationChanges, propertiesToDelete);
			handleDeletedOptions(property, migrationChanges.getDeletedOptions(), propertiesToDelete);
			handleDeletedOptions(property, migrationChanges.getGlobalOptionDeletions(), propertiesToDelete);
		});

		// Renames are applied only after the iteration over result has finished, so the map is not
		// modified while forEach is running.
		propertiesToMove.forEach((oldPropertyName, newPropertyName) -> {
			result.put(newPropertyName, result.get(oldPropertyName));
			result.remove(oldPropertyName);
		});

		// Deletions run after the moves and remove the original property names collected during
		// the iteration.
		propertiesToDelete.forEach(result::remove);
	}

	private static void handleRenamedOptions(String property,
			TwoDimHashMap<String, String, GlobalOptionReplacement> renamedGlobalOptions,
			Map<String, String> propertiesToMove) {
		renamedGlobalOptions.forEach((oldName, newName, optionReplacement) -> {
			if (property.endsWith(".options." + oldName)) {
				// String.replace substitutes every occurrence of the segment, not only the
				// trailing one.
				String newPropertyName = property.replace(".options." + oldName, ".options." + newName);
				propertiesToMove.put(property, newPropertyName);
			}
		});
	}

	private static void handleGroupsWithDeletedOptions(String property, MigrationChanges migrationChanges,
			Set<String> propertiesToDelete) {
		migrationChanges.getGroupsWithDeletedOptions().forEach(groupAndCheckName -> {
			if (property.endsWith(".analysisGroup." + groupAndCheckName.getFirst() + ".options."
					+ groupAndCheckName.getSecond())) {
				propertiesToDelete.add(property);
			}
		});
	}

	private static void handleDeletedOptions(String property, Set<String> deletedOptions,
			Set<String> propertiesToDelete) {
		deletedOptions.forEach(deletedOption -> {
			if (property.endsWith(".options." + deletedOption)) {
				propertiesToDelete.add(property);
			}
		});
	}

	private static void handleGroupRenames(String property, MigrationChanges migrationChanges,
			Map<String, String> propertiesToMove) {
		migrationChanges.getRenamesByGroupAndOptionName().forEach((groupName, oldCheckName, optionReplacement) -> {
			// The match is a plain suffix without a leading dot, but the replacement expects
			// ".<group>.options.<check>". If the group name is not preceded by a dot, the property
			// is moved to an unchanged name.
			if (property.endsWith(groupName + ".options." + oldCheckName)) {
				String newPropertyName = property.replace(
						"." + groupName + ".options." + oldCheckName,
						"." + optionReplacement.getNewGroupName() + ".options." + optionReplacement.getNewOptionName()
				);
				propertiesToMove.put(property, newPropertyName);
			}
		});
	}

	/**
	 * Collects the changes made by migrations that affect this contribution's
	 * project configuration.
	 */
	protected MigrationChanges collectRenamesFromMigrations(GlobalStorageSystem globalStorageSystem) {
		return collectMigrationChangesFor(getProjectConfiguration(), analysisProfileVersion, globalStorageSystem);
	}

	/** {@inheritDoc} */
	@Override
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(List<InstanceComparisonDiffEntryBase<?>> diffs) {
		if (EXCLUDE_LIST_BY_CONTRIBUTION_ID.isEmpty()) {
			readExcludeListTsv();
		}
		// The exclude list is loaded lazily on first use. If the resource is missing or yields no
		// valid rows, the map stays empty and the file is looked up again on every call.
		return CollectionUtils.filter(diffs, diff -> shouldBeIgnored(diff, analysisProfileVersion));
	}

	private static boolean shouldBeIgnored(InstanceComparisonDiffEntryBase<?> diff,
			@Nullable String remoteAnalysisProfileVersion) {
		String excludeListKey = toExcludeListKey(diff.getName());
		// Keys in KNOWN_IGNORED_PROPERTIES return false here before the exclude list is consulted.
		if (KNOWN_IGNORED_PROPERTIES.contains(excludeListKey)) {
			return false;
		}

		List<IgnoredInstanceComparisonEntry> allowListEntries = EXCLUDE_LIST_BY_CONTRIBUTION_ID
				.getCollectionOrEmpty(excludeListKey);
		// Exclude-list entries are only evaluated for
		// PredefinedImprovedInstanceComparisonDiffEntry diffs. Any other diff type, or a key with
		// no rows, returns true.
		if (!allowListEntries.isEmpty() && diff instanceof PredefinedImprovedInstanceComparisonDiffEntry) {
			PredefinedImprovedInstanceComparisonDiffEntry stringEntry = (PredefinedImprovedInstanceComparisonDiffEntry) diff;
			return allowListEntries.stream()
					.noneMatch(entry -> shouldBeIgnored(entry, stringEntry, remoteAnalysisProfileVersion));
		}

		return true;
	}

	private static String toExcludeListKey(String comparisonKey) {
		String stableKey = getStableComparisonKey(comparisonKey);
		if (!stableKey.startsWith("connectors.")) {
			return stableKey;
		}

		// The key is of the format connectors.<identifier>.<property>;
		// the concrete connector identifier is replaced by a fixed placeholder
		String[] splitKey = StringUtils.splitByWholeSeparator(stableKey, JSON_PROPERTY_SEPARATOR, 3);
		// splitByWholeSeparator with a limit of 3 keeps any further dots in the last part. For
		// example, "connectors.git1.options.branch" becomes
		// "connectors.connectorIdentifier.options.branch", so one exclude-list row covers every
		// connector identifier.
		return splitKey[0] + ".connectorIdentifier." + splitKey[2];
	}

	@VisibleForTesting
	static boolean shouldBeIgnored(IgnoredInstanceComparisonEntry entry,
			PredefinedImprovedInstanceComparisonDiffEntry stringEntry,
			@Nullable String remoteAnalysisProfileVersion) {
		// An entry whose version bound does not cover the remote version never matches, whatever
		// its values are.
		if (!isVersionInRange(entry.appliesUntil(), remoteAnalysisProfileVersion)) {
			return false;
		}
		// Both sides must match. "*" matches any value on its side; any other text must equal the
		// diff value exactly.
		return (entry.localValue().equals(ALLOW_ANY_VALUE_WILDCARD) || stringEntry.getLocalValue()
				.equals(entry.localValue())) && (
				entry.remoteValue().equals(ALLOW_ANY_VALUE_WILDCARD) || stringEntry.getRemoteValue()
						.equals(entry.remoteValue()));
	}

	private static boolean isVersionInRange(@Nullable String maxVersion, @Nullable String remoteAnalysisProfileVersion) {
		if (maxVersion == null || maxVersion.equals(ALLOW_ANY_VALUE_WILDCARD)) {
			return true;
		}

		// If the remote version is null, every bounded entry is treated as applicable.
		if (remoteAnalysisProfileVersion == null) {
			// old instances do not have analysis profile versions, so here
			// we assume the interesting
			// case where we compare a new analysis profile version against an old
			// one and thus always apply the ignore
			return true;
		}

		int maxVersionNumber = extractVersionNumber(maxVersion);
		int remoteVersionNumber = extractVersionNumber(remoteAnalysisProfileVersion);

		// The comparison is strict. With maxVersion "ANALYSIS_PROFILE_VERSION_5", a remote version
		// of 3 or 4 is in range, but a remote version of 5 is not.
		return remoteVersionNumber < maxVersionNumber;
	}

	private static int extractVersionNumber(String version) {
		// Both the enum's toString form and a bare number are accepted. Any other text makes
		// Integer.parseInt throw a NumberFormatException.
		if (version.startsWith("ANALYSIS_PROFILE_VERSION_")) {
			return Integer.parseInt(version.substring("ANALYSIS_PROFILE_VERSION_".length()));
		}
		return Integer.parseInt(version);
	}

	private static void readExcludeListTsv() {
		String excludedListTsv = "IGNORED_INSTANCE_COMPARISON_KEYS.tsv";
		if (!Resource.exists(ProjectConfigurationComparisonContribution.class, excludedListTsv)) {
			return;
		}

		String content = Resource.of(ProjectConfigurationComparisonContribution.class, excludedListTsv).getContent();
		boolean isFirstLine = true;
		// The first line is the header row and is always skipped.
		for (String line : StringUtils.splitLines(content)) {
			if (isFirstLine) {
				isFirstLine = false;
				continue;
			}

			if (line.trim().startsWith("//")) {
				continue;
			}

			String[] parts = line.split("\t");
			// Each row needs three or four tab-separated columns: key, local value, remote value
			// and an optional max remote version. String.split drops trailing empty strings, so an
			// empty last column counts as missing.
			if (parts.length < 3 || parts.length > 4) {
				LOGGER.error("Internal error: Skipping invalid line in exclude-list file {} :\n{}", excludedListTsv,
						line);
				continue;
			}

			String id = parts[0];
			String localValue = parts[1];
			String remoteValue = parts[2];
			// If the version column is absent, the entry applies to every remote version.
			String maxRemoteVersion = parts.length == 4 ? parts[3] : "*";

			EXCLUDE_LIST_BY_CONTRIBUTION_ID
					.add(id, new IgnoredInstanceComparisonEntry(localValue, remoteValue, maxRemoteVersion));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		// Only the exact keys in KNOWN_IGNORED_PROPERTIES are excluded from the comparison.
		return KNOWN_IGNORED_PROPERTIES.contains(comparisonKey);
	}

	/**
	 * Transforms the given JSON node into a map where all properties of the node
	 * are exposed with a dotted syntax.
	 */
	@VisibleForTesting
	static Map<String, String> asFlatJson(JsonNode root, String prefix) {
		Map<String, String> result = new HashMap<>();

		handleNode(root, prefix, result);

		return result;
	}

	/** Takes the {@code node} and adds the {@code key} as key to the {@code result} map */
	private static void handleNode(JsonNode node, String key, Map<String, String> result) {
		// Other node kinds, such as missing nodes, add no entries.
		if (node.isValueNode()) {
			handleValueNode((ValueNode) node, key, result);
		} else if (node.isObject()) {
			handleObjectNode((ObjectNode) node, key, result);
		} else if (node.isArray()) {
			handleArrayNode((ArrayNode) node, key, result);
		}
	}

	private static void handleValueNode(ValueNode node, String key, Map<String, String> result) {
		if (isQualityIndicatorEnablementValue(key, node)) {
			// quality indicator enablement values should be compared case-insensitive
			result.put(key, node.asText().toUpperCase());
			return;
		}
		result.put(key, node.asText());
	}

	private static boolean isQualityIndicatorEnablementValue(String key, ValueNode node) {
		try {
			EFindingEnablement.valueOf(node.asText().toUpperCase());
		} catch (IllegalArgumentException e) {
			// not an enablement value for sure
			return false;
		}

		// if the string is a valid enablement value, check if this is actually the quality indicator enablement
		String qualityIndicatorProperty = "qualityIndicator";
		return key.contains("." + qualityIndicatorProperty + ".");
	}

	private static void handleObjectNode(ObjectNode node, String key, Map<String, String> result) {
		String prefix = key;
		if (!prefix.isEmpty()) {
			// With an empty prefix, top-level fields get no leading dot: "name" rather than
			// ".name".
			prefix = key + JSON_PROPERTY_SEPARATOR;
		}
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String fieldName = iter.next();
			JsonNode childNode = node.get(fieldName);
			handleNode(childNode, prefix + fieldName, result);
		}
	}

	private static void handleArrayNode(ArrayNode node, String key, Map<String, String> result) {
		int elementIndex = 0;
		Iterator<JsonNode> iter = node.elements();
		while (iter.hasNext()) {
			JsonNode next = iter.next();
			// Array elements are keyed with brackets; for example, the fourth code scope is
			// "codeScopes[3]".
			handleNode(next, key + "[" + elementIndex + "]", result);
			elementIndex++;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract,
			boolean keepLocal, ComparisonContext context) {
		ProjectConfigurationComparisonContribution toKeepConfig = (ProjectConfigurationComparisonContribution) toKeep;
		ProjectConfigurationComparisonContribution toSubtractConfig = (ProjectConfigurationComparisonContribution) toSubtract;
		ObjectNode projectConfigurationToKeep = toKeepConfig.projectConfiguration;
		ObjectNode projectConfigurationToSubtract = toSubtractConfig.projectConfiguration;

		// If one configuration has an embedded profile on the top level and the other one keeps it in its code
		// scopes, the latter is re-shaped so that both use the same representation.
		if (projectConfigurationToKeep.has("embeddedProfile") && projectConfigurationToSubtract.has("codeScopes")) {
			moveProfilesFromDefaultCodeScopeToProjectConfiguration(projectConfigurationToSubtract);
		} else if (projectConfigurationToSubtract.has("embeddedProfile") && projectConfigurationToKeep.has("codeScopes")) {
			moveProfilesFromDefaultCodeScopeToProjectConfiguration(projectConfigurationToKeep);
		}

		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(
				super.computeOnlyInOneInstance(toKeep, toSubtract, keepLocal, context));

		diffs.addAll(computeConnectorOnlyInOneInstance(toKeepConfig, toSubtractConfig, keepLocal));

		return diffs;
	}

	private static List<InstanceComparisonDiffEntryBase<?>> computeConnectorOnlyInOneInstance(
			ProjectConfigurationComparisonContribution toKeep, ProjectConfigurationComparisonContribution toSubtract,
			boolean keepLocal) {
		Set<String> identifiersOnlyInToKeep = CollectionUtils.differenceSet(toKeep.connectorConfigurations.keySet(),
				toSubtract.connectorConfigurations.keySet());
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(identifiersOnlyInToKeep.size());

		// Sorting with NumbersAwareStringComparator gives a stable order; for example, "c2" comes
		// before "c10".
		for (String identifier : CollectionUtils.sort(identifiersOnlyInToKeep, NumbersAwareStringComparator.INSTANCE)) {
			String name = "connectors." + identifier;
			String content = JsonUtils.serializeToJSON(toKeep.connectorConfigurations.get(identifier));
			// Only the side named by keepLocal carries the serialized connector; the other side is
			// null.
			String localValue = keepLocal ? content : null;
			String remoteValue = keepLocal ? null : content;
			diffs.add(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(name, localValue, remoteValue,
					false));
		}
		return diffs;
	}

	/**
	 * Moves the embedded profile and the chosen profile from the project's default code scope to the project
	 * configuration.
	 *
	 * @param projectConfiguration the project configuration to be modified. If its last code scope is not the
	 * default code scope, it is expected to already have an "embeddedProfile" and a "profile" child.
	 */
	private static void moveProfilesFromDefaultCodeScopeToProjectConfiguration(ObjectNode projectConfiguration) {
		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// The last code scope is taken to be the default one. Jackson's ArrayNode.get returns null
		// for an index of -1, so an empty array takes the else branch.
		ObjectNode defaultCodeScope = (ObjectNode) codeScopes.get(codeScopes.size() - 1);
		if (defaultCodeScope != null && defaultCodeScope.get("name").textValue()
				.equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name())) {
			CCSMAssert.isTrue(defaultCodeScope.get("name").textValue()
							.equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name()),
					"expected a default code scope as last element in the list of code scopes");
			ObjectNode embeddedProfile = (ObjectNode) defaultCodeScope.get("embeddedProfile");
			TextNode profile = (TextNode) defaultCodeScope.get("profile");

			// The default scope is removed before its profiles are lifted, so the same profile is
			// not kept in both places.
			codeScopes.remove(codeScopes.size() - 1);
			projectConfiguration.set("embeddedProfile", embeddedProfile);
			projectConfiguration.set("profile", profile);
		} else {
			CCSMAssert.isNotNull(projectConfiguration.get("embeddedProfile"),
					"expected embedded profile to exist as child of the project configuration");
			CCSMAssert.isNotNull(projectConfiguration.get("profile"),
					"expected profile name to exist as child of the project configuration");
		}
	}

	/**
	 * Returns the project configuration as JSON object.
	 */
	public @Nullable ObjectNode getProjectConfiguration() {
		return projectConfiguration;
	}

	public @Nullable String getAnalysisProfileVersion() {
		return analysisProfileVersion;
	}

	/**
	 * Data class representing an ignored comparison key entry. Values with a
	 * {@code *} are treated as "match any".
	 */
	@VisibleForTesting
	/* package */ record IgnoredInstanceComparisonEntry(String localValue, String remoteValue, String appliesUntil) {
	}

}
