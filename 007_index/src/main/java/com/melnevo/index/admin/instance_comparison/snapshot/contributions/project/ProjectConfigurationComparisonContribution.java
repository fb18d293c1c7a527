package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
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
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains the project configuration and its connector configurations of a project as JSON trees.
 */
@IndexValueClass
/* package */ class ProjectConfigurationComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Set<String> KNOWN_IGNORED_PROPERTIES = Set.of("externalStorageProjectMappingId");
	private static final String JSON_PROPERTY_SEPARATOR = ".";
	private static final String PROJECT_CONFIGURATION_PROPERTY = "projectConfiguration";
	private static final String CONNECTOR_CONFIGURATIONS_PROPERTY = "connectorConfigurations";
	private static final String ANALYSIS_PROFILE_VERSION = "analysisProfileVersion";
	private static final String ALLOW_ANY_VALUE_WILDCARD = "*";

	@JsonProperty(PROJECT_CONFIGURATION_PROPERTY)
	private final ObjectNode projectConfiguration;

	@JsonProperty(CONNECTOR_CONFIGURATIONS_PROPERTY)
	private final Map<String, JsonNode> connectorConfigurations;

	@JsonProperty(ANALYSIS_PROFILE_VERSION)
	private final @Nullable String analysisProfileVersion;

	/** We exclude specific comparisons if the values in the remote instance are compatible (not equal) */
	private static final Map<String, Pair<String, String>> EXCLUDE_LIST_BY_CONTRIBUTION_ID = new HashMap<>();

	@JsonCreator
	ProjectConfigurationComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(PROJECT_CONFIGURATION_PROPERTY) ObjectNode projectConfiguration,
			@JsonProperty(CONNECTOR_CONFIGURATIONS_PROPERTY) Map<String, JsonNode> connectorConfigurations,
			@JsonProperty(ANALYSIS_PROFILE_VERSION) @Nullable EAnalysisProfileVersion analysisProfileVersion) {
		// The stored configuration tree is taken as given; unlike the other constructor, no
		// pruning is applied here.
		super(contributor, project);
		this.projectConfiguration = projectConfiguration;
		this.connectorConfigurations = connectorConfigurations;
		// Only the enum's string form is kept, so a snapshot without a version keeps null rather
		// than failing.
		this.analysisProfileVersion = analysisProfileVersion == null ? null : analysisProfileVersion.toString();
	}

	public ProjectConfigurationComparisonContribution(String contributor, String project,
			ProjectConfiguration projectConfiguration, @Nullable EAnalysisProfileVersion analysisProfileVersion)
			throws SolmeRioException {
		super(contributor, project);
		ObjectMapper objectMapper = JsonUtils.getObjectMapper();
		try {
			// Serializing with the instance-comparison view and reading the text back yields a
			// mutable tree that holds only the properties in that view.
			String json = objectMapper.writerWithView(SerializationViews.InstanceComparisonView.class)
					.writeValueAsString(projectConfiguration);
			this.projectConfiguration = (ObjectNode) objectMapper.readTree(json);
		} catch (JsonProcessingException e) {
			throw new SolmeRioException("Could not serialize project configuration", e);
		}
		// Pruning must run before the connector map is built and before any flattening, so removed
		// properties never reach the comparison keys.
		pruneProjectConfiguration();
		this.connectorConfigurations = new HashMap<>();
		// Connectors are stored separately by identifier, so a connector's keys do not depend on
		// its position in the list. A repeated identifier keeps only the last connector.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			this.connectorConfigurations.put(connector.getIdentifier(),
					objectMapper.valueToTree(connector));
		}
		this.analysisProfileVersion = analysisProfileVersion == null ? null : analysisProfileVersion.toString();
	}

	private void pruneProjectConfiguration() {
		projectConfiguration.remove("internalId");
		// Connectors are dropped here because they are kept in the separate connector map.
		projectConfiguration.remove("connectors");

		@Nullable ObjectNode embeddedProfile = (ObjectNode) projectConfiguration.get("embeddedProfile");
		if (embeddedProfile != null) {
			pruneEmbeddedProfile(embeddedProfile);
			// With a project-level embedded profile, any code scopes are left unpruned.
			return;
		}

		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// Without a project-level embedded profile, at least the code scope list must exist; every
		// scope in it is then expected to carry an embedded profile.
		CCSMAssert.isNotNull(codeScopes, "expected at least one code scope as there was no embedded profile " +
				"attached to the project configuration, found none");

		for (JsonNode codeScope : codeScopes) {
			ObjectNode embeddedProfileForScope = (ObjectNode) codeScope.get("embeddedProfile");
			pruneEmbeddedProfile(embeddedProfileForScope);
		}
	}

	private static void pruneEmbeddedProfile(ObjectNode embeddedProfile) {
		embeddedProfile.remove("qualityIndicators");
		// A missing "qualityIndicator" object makes the cast or the iteration fail, so every
		// pruned profile must have it and all of its elements must be objects.
		ObjectNode qi = (ObjectNode) embeddedProfile.get("qualityIndicator");
		Iterator<JsonNode> it = qi.elements();
		while (it.hasNext()) {
			ObjectNode qualityIndicatorNode = (ObjectNode) it.next();
			qualityIndicatorNode.remove("groups");
		}
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		// An empty prefix gives top-level keys without a leading dot.
		Map<String, String> result = asFlatJson(projectConfiguration, "");
		for (Map.Entry<String, JsonNode> connectorConfiguration : connectorConfigurations.entrySet()) {
			// Example: connector "git1" with field "url" yields the key "connectors.git1.url".
			var keyPrefix = "connectors." + connectorConfiguration.getKey();
			result.putAll(asFlatJson(connectorConfiguration.getValue(), keyPrefix));
		}
		// Entries whose flattened text is empty are left out, so an empty string and an absent
		// property compare the same.
		Predicate<Map.Entry<String, String>> valueNotEmpty = e -> !e.getValue().isEmpty();
		return result.entrySet().stream().filter(valueNotEmpty)
				.collect(Collectors.toMap(Map.Entry::getKey,
						e -> new StringInstanceComparisonValue(e.getKey(), e.getValue(), true)));
	}

	@Override
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(
			List<InstanceComparisonDiffEntryBase<?>> diffs) {
		// The exclude list is loaded lazily on first use; if the resource is missing or has no
		// valid lines, the map stays empty and loading is tried again on every call.
		if (EXCLUDE_LIST_BY_CONTRIBUTION_ID.isEmpty()) {
			readExcludeListTsv();
		}
		// The filter keeps entries for which the predicate is true, so shouldBeIgnored returns
		// true to keep a diff and false to drop it.
		return CollectionUtils.filter(diffs, ProjectConfigurationComparisonContribution::shouldBeIgnored);
	}

	private static boolean shouldBeIgnored(InstanceComparisonDiffEntryBase<?> diff) {
		String stableComparisonKey = getStableComparisonKey(diff.getName());
		if (KNOWN_IGNORED_PROPERTIES.contains(stableComparisonKey)) {
			// Known ignored properties are always dropped, whatever their values.
			return false;
		}
		Pair<String, String> allowListEntry = EXCLUDE_LIST_BY_CONTRIBUTION_ID.get(stableComparisonKey);
		if (allowListEntry != null && diff instanceof PredefinedImprovedInstanceComparisonDiffEntry stringEntry) {
			// A "*" on either side matches any value. For example, the entry ("*", "B") drops a
			// diff only when the remote value is "B".
			boolean shouldBeIgnored = (allowListEntry.getFirst().equals(ALLOW_ANY_VALUE_WILDCARD) ||
					stringEntry.getLocalValue().equals(allowListEntry.getFirst())) &&
					(allowListEntry.getSecond().equals(ALLOW_ANY_VALUE_WILDCARD) ||
							stringEntry.getRemoteValue().equals(allowListEntry.getSecond()));
			return !shouldBeIgnored;
		}
		// Diffs without an exclude entry, or not of the predefined string type, are always kept.
		return true;
	}

	private static void readExcludeListTsv() {
		String analysisProfileTsv = "ANALYSIS_PROFILE_VERSION_186.tsv";
		if (!Resource.exists(ProjectConfigurationComparisonContribution.class, analysisProfileTsv)) {
			return;
		}

		Resource resource = Resource.of(ProjectConfigurationComparisonContribution.class, analysisProfileTsv);
		String content = resource.getContent();
		for (String line : StringUtils.splitLines(content)) {
			// Lines starting with "//", after trimming, are comments in the resource.
			if (line.trim().startsWith("//")) {
				continue;
			}
			String[] parts = line.split("\t");
			// Each line must hold exactly three tab-separated columns: the key, the local value
			// and the remote value. Other lines are logged and skipped. Blank lines have one
			// column, so they are logged too.
			if (parts.length != 3) {
				LOGGER.error("Internal error: Skipping invalid line in exclude-list file {} :\n{}",
						analysisProfileTsv, line);
				continue;
			}
			String id = parts[0];
			String valueBefore = parts[1];
			String valueAfter = parts[2];
			// A repeated key overwrites the earlier entry.
			EXCLUDE_LIST_BY_CONTRIBUTION_ID.put(id, Pair.createPair(valueBefore, valueAfter));
		}
	}

	@Override
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		return KNOWN_IGNORED_PROPERTIES.contains(comparisonKey);
	}

	/**
	 * Converts a JSON tree into a flat map that has, for each value in the tree, the property path to that value as the
	 * key and the String representation of the value as the value.
	 * <p>
	 * Property paths are formed by joining the names of the properties traversed with a dot. Array elements are
	 * referenced as <code>[index]</code>. For example, consider the following object:
	 *
	 * <pre>
	 * {
	 *    stringA: "one"
	 *    entries: [
	 *      {
	 *        stringB: "two",
	 *        intA: 3
	 *      }
	 *    ]
	 *    objectA: {
	 *      stringB: "mmmhh",
	 *      intA: 123
	 *    }
	 *    booleanA: false
	 *    numberA: 1.23
	 * }
	 * </pre>
	 * <p>
	 * This would result in the following mapping:
	 *
	 * <pre>
	 * {
	 *    "stringA" -> "one",
	 *    "entries[0].stringB" -> "two",
	 *    "entries[0].intA" -> "3",
	 *    "objectA.stringB" -> "mmmhh",
	 *    "objectA.intA" -> "123",
	 *    "booleanA" -> "false",
	 *    "numberA" -> "1.23"
	 * }
	 * </pre>
	 * <p>
	 * The array-index notation is simplistic and just applies the index of the array element, not worrying about other
	 * involved arrays from further up the object tree. This means that more than one value can end up having the same
	 * property path as the key, in which case the value visited last wins.
	 */
	@VisibleForTesting
	static Map<String, String> asFlatJson(JsonNode root, String prefix) {
		Map<String, String> result = new HashMap<>();
		handleNode(root, prefix, result);
		return result;
	}

	private static void handleNode(JsonNode node, String key, Map<String, String> result) {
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
			// For example, "warning" under ".qualityIndicator." is stored as "WARNING", so the two
			// cases compare as equal.
			result.put(key, node.asText().toUpperCase());
			return;
		}
		result.put(key, node.asText());
	}

	/**
	 * The {@link EFindingEnablement} type does preserve the casing of enum values in its JSON representation, so a
	 * difference in casing such as [Warning] vs. [warning] does not mean that the underlying concepts differ. To be
	 * lenient here, we hence uppercase the value.
	 * <p>
	 * To limit this behavior to these specific instances of {@link EFindingEnablement}, we check that the key contains
	 * <code>.qualityIndicator.</code> and that the current value is a valid {@link EFindingEnablement} value
	 * (ignoring case).
	 */
	private static boolean isQualityIndicatorEnablementValue(String key, ValueNode node) {
		try {
			// The enum check runs first; only text that names an enablement constant, ignoring
			// case, is normalized.
			EFindingEnablement.valueOf(node.asText().toUpperCase());
		} catch (IllegalArgumentException e) {
			return false;
		}
		String qualityIndicatorProperty = "qualityIndicator";
		// Dots are required on both sides, so a key beginning with "qualityIndicator" has no dot
		// before it and is not matched.
		return key.contains(JSON_PROPERTY_SEPARATOR + qualityIndicatorProperty + JSON_PROPERTY_SEPARATOR);
	}

	private static void handleObjectNode(ObjectNode node, String key, Map<String, String> result) {
		String prefix = key;
		// The root object gets no separator, which keeps keys from starting with a dot.
		if (!prefix.isEmpty()) {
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
			// Only the local index is appended, so nested arrays can produce colliding keys, and
			// the later value overwrites the earlier one.
			handleNode(next, key + "[" + elementIndex + "]", result);
			elementIndex++;
		}
	}

	@Override
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(InstanceComparisonContributionBase toKeep,
			InstanceComparisonContributionBase toSubtract, boolean keepLocal, ComparisonContext context) {
		// Both sides are assumed to be this contribution type; any other type throws
		// ClassCastException.
		ObjectNode projectConfigurationToKeep = ((ProjectConfigurationComparisonContribution) toKeep).projectConfiguration;
		ObjectNode projectConfigurationToSubtract = ((ProjectConfigurationComparisonContribution) toSubtract).projectConfiguration;
		/*
		 * Bridge the introduction of code scopes by moving the embedded profile from the default code scope to the
		 * project configuration if only one of both sides has an embedded profile at the project configuration.
		 */
		if (projectConfigurationToKeep.has("embeddedProfile") && projectConfigurationToSubtract.has("codeScopes")) {
			moveProfilesFromDefaultCodeScopeToProjectConfiguration(projectConfigurationToSubtract);
		} else if (projectConfigurationToSubtract.has("embeddedProfile") && projectConfigurationToKeep.has("codeScopes")) {
			moveProfilesFromDefaultCodeScopeToProjectConfiguration(projectConfigurationToKeep);
		}
		// This normalization changes the stored trees of both contributions in place before the
		// base comparison runs.
		return super.computeOnlyInOneInstance(toKeep, toSubtract, keepLocal, context);
	}

	/**
	 * Moves the embedded profile and the profile name from the default code scope, expected as the last code scope,
	 * to the root project configuration. If there is no such default code scope, the root project configuration is
	 * expected to already have both.
	 */
	private static void moveProfilesFromDefaultCodeScopeToProjectConfiguration(ObjectNode projectConfiguration) {
		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");

		// An empty code scope list would make the index -1, so at least one scope is expected.
		ObjectNode defaultCodeScope = (ObjectNode) codeScopes.get(codeScopes.size() - 1);

		if (defaultCodeScope != null &&
				defaultCodeScope.get("name").textValue().equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name())) {
			CCSMAssert.isTrue(defaultCodeScope.get("name").textValue().equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name()),
					"expected a default code scope as last element in the list of code scopes");
			ObjectNode embeddedProfile = (ObjectNode) defaultCodeScope.get("embeddedProfile");
			TextNode profile = (TextNode) defaultCodeScope.get("profile");
			// The default scope is removed before its profile is copied up, so the profile appears
			// only once, at project level.
			codeScopes.remove(codeScopes.size() - 1);
			projectConfiguration.set("embeddedProfile", embeddedProfile);
			projectConfiguration.set("profile", profile);
		} else {
			CCSMAssert.isNotNull(projectConfiguration.get("embeddedProfile"), "expected embedded profile " +
					"to exist as child of the project configuration");
			CCSMAssert.isNotNull(projectConfiguration.get("profile"), "expected profile name " +
					"to exist as child of the project configuration");
		}
	}
}
