/*
 * Reads and rewrites analysis profiles held as JSON, for use during migration. Profile strings are
 * parsed into Jackson ObjectNodes, and lookups walk qualityIndicators, then each indicator's
 * groups, then each group's name and options. Reads such as languages, tools, option values and
 * groups by name use the parsed tree. Rewrites work on the JSON string: a list of
 * ConfigurationOptionReplacements is handed to JsonMigrator, and the result is parsed again when
 * later steps need the updated tree. Parse failures are wrapped in MigrationException.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class AnalysisProfileMigrationUtils {

    /**
     * The whole name map is rebuilt on every call. The result is null when no group has that name.
     */
    public static @Nullable ObjectNode getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
        return getAnalysisGroupsByName(analysisProfile).get(analysisGroupName);
    }

    /** Returns all analysis groups and their respective names. */
    static Map<String, ObjectNode> getAnalysisGroupsByName(ObjectNode analysisProfile) {
        ArrayNode qualityIndicators = getQualityIndicators(analysisProfile);
        // A profile without qualityIndicators fails this assertion instead of producing an empty
        // map.
        CCSMAssert.isNotNull(qualityIndicators);
        Map<String, ObjectNode> analysisGroupNames = new HashMap<>();
        for (int i = 0; i < qualityIndicators.size(); i++) {
            JsonNode qualityIndicator = qualityIndicators.get(i);
            if (qualityIndicator.has("groups")) {
                ArrayNode analysisGroups = (ArrayNode) CCSMAssert
                        .checkedCast(qualityIndicator.get("groups"), ArrayNode.class);
                for (int j = 0; j < analysisGroups.size(); j++) {
                    // Because of putIfAbsent, the first group with a given name wins. For example,
                    // with two "Code Clones" groups, only the earlier one in document order is
                    // returned.
                    analysisGroupNames.putIfAbsent(analysisGroups.get(j).get("name").asText(), (ObjectNode) CCSMAssert.checkedCast(
                            analysisGroups.get(j), ObjectNode.class));
                }
            }
        }
        return analysisGroupNames;
    }

    /**
     * Returns true as soon as any option key begins with EXTENDED_CHECK. A group with options
     * {EXTENDED_CHECK_A, MIN_LENGTH} counts as a code inspector group.
     */
    private static boolean isCodeInspectorGroup(ObjectNode analysisGroup) {
        Iterator<String> codeCloneOptions = analysisGroup.get("options").fieldNames();
        while (codeCloneOptions.hasNext()) {
            String optionName = codeCloneOptions.next();
            if (optionName.startsWith("EXTENDED_CHECK")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every option name is collected before the replacements are built. Each replacement keeps the
     * option name and changes only the group, from the old group's name to newAnalysisGroup.
     * JsonMigrator applies them to the json string and returns a new string, and oldAnalysisGroup
     * itself is left unmodified.
     */
    private static String moveAbapCodeInspectorCheckOptions(ObjectNode oldAnalysisGroup, String newAnalysisGroup, String json)
            throws MigrationException {
        Iterator<String> codeCloneOptions = oldAnalysisGroup.get("options").fieldNames();
        List<String> optionNames = new ArrayList<>();
        while (codeCloneOptions.hasNext()) {
            optionNames.add(codeCloneOptions.next());
        }
        List<ConfigurationOptionReplacement> migrations = optionNames.stream().map(option ->
                new ConfigurationOptionReplacement(option, oldAnalysisGroup.get("name").textValue(), option, newAnalysisGroup))
                .toList();
        return new JsonMigrator(migrations).migrate(json);
    }


    public static Set<String> getLanguagesInUseJson(String analysisProfileJson) throws MigrationException {
        return getPropertiesFromProfile(analysisProfileJson, "languages");
    }

    /** Returns the name of the analysis profile given as JSON. */
    public static String getAnalysisProfileName(String analysisProfileJson) throws MigrationException {
        return getAnalysisProfileObjectNode(analysisProfileJson).get("name").asText();
    }

    /**
     * Returns the value of the option in the options of the analysis group with the given name, or null if the
     * profile has no such group or the group does not set the option.
     */
    public static @Nullable String getOptionValue(String analysisProfileJson, String analysisGroupName,
            String optionName) throws MigrationException {
        // The JSON is parsed on every call, and the group is found by first occurrence of its
        // name.
        ObjectNode analysisGroup = getAnalysisGroup(getAnalysisProfileObjectNode(analysisProfileJson),
                analysisGroupName);
        if (analysisGroup == null || !analysisGroup.has("options")) {
            return null;
        }
        JsonNode optionValue = analysisGroup.get("options").get(optionName);
        if (optionValue == null || optionValue.isNull()) {
            return null;
        }
        // asText renders non-text scalars as strings, so a boolean option yields "true" and a
        // number yields its decimal form.
        return optionValue.asText();
    }

    static Set<String> getToolsInUseJson(String analysisProfileJson) throws MigrationException {
        return getPropertiesFromProfile(analysisProfileJson, "tools");
    }

    /**
     * Elements are read with textValue, which returns null for non-text elements, so the set may
     * then contain null. Duplicates collapse, and the array order is not kept.
     */
    static Set<String> getPropertiesFromProfile(ObjectNode analysisProfile, String analysisProfileProperty) {
        JsonNode propertyNode = analysisProfile.get(analysisProfileProperty);
        Set<String> properties = new HashSet<>();
        for (int i = 0; i < propertyNode.size(); i++) {
            properties.add(propertyNode.get(i).textValue());
        }
        return properties;
    }

    static ObjectNode getAnalysisProfileObjectNode(String analysisProfileJson)
            throws MigrationException {
        try {
            ObjectNode analysisProfile = JsonUtils.deserializeFromJson(analysisProfileJson, ObjectNode.class);
            return analysisProfile;
        } catch (JsonSerializationException e) {
            throw new MigrationException(e);
        }
    }

    /** Returns the node's {@code options} in use. */
    static LinkedHashMap<String, String> getOptionsInUse(ObjectNode node) throws MigrationException {
        try {
            // findValue returns the first "options" field found in the node or in any of its
            // descendants. Converting to a LinkedHashMap keeps the options in JSON order.
            return JsonUtils.getObjectMapper().treeToValue(node.findValue("options"),
                    JsonUtils.getObjectMapper().getTypeFactory()
                            .constructMapType(LinkedHashMap.class, String.class, String.class));
        } catch (JsonProcessingException e) {
            throw new MigrationException(e);
        }
    }


    /**
     * Collects every group with the given name across all indicators, in document order. Unlike
     * getAnalysisGroupsByName, a profile without qualityIndicators gives an empty list instead of
     * failing an assertion.
     */
    static List<ObjectNode> getAnalysisGroups(ObjectNode analysisProfile, String analysisGroupName) {
        if (!analysisProfile.has("qualityIndicators")) {
            return Collections.emptyList();
        }

        ArrayNode qualityIndicators = (ArrayNode) CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);
        List<ObjectNode> result = new ArrayList<>();
        for (int i = 0; i < qualityIndicators.size(); i++) {
            JsonNode qualityIndicator = qualityIndicators.get(i);
            if (qualityIndicator.has("groups")) {
                ArrayNode analysisGroups = (ArrayNode) CCSMAssert
                        .checkedCast(qualityIndicator.get("groups"), ArrayNode.class);
                for (int j = 0; j < analysisGroups.size(); j++) {
                    String groupName = analysisGroups.get(j).get("name").asText();
                    if (analysisGroupName.equals(groupName)) {

                        result.add((ObjectNode) CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs only when CODE_INSPECTOR is among the tools and at least two "Code Clones" groups
     * exist. Otherwise json is returned unchanged. Each group's options go to a temporary group
     * chosen by isCodeInspectorGroup, and then both temporary groups are moved back under "Code
     * Clones". For example, group A {EXTENDED_CHECK_X} goes to Temp-CodeInspector-Cloning and
     * group B {MIN_LENGTH} goes to Temp-Cloning, after which both sets of options target "Code
     * Clones" again.
     */
    static String mergeDuplicateCodeClonesGroups(String json) throws MigrationException {
        Set<String> toolsInUseJson = AnalysisProfileMigrationUtils.getToolsInUseJson(json);
        if (toolsInUseJson.contains("CODE_INSPECTOR") && getNumberOfAnalysisGroups(json, "Code Clones") >= 2) {
            try {
                ObjectNode analysisProfileNode = (ObjectNode) CCSMAssert
                        .checkedCast(JsonUtils.deserializeFromJson(json), ObjectNode.class);
                String tempCodeInspectorGroupName = "Temp-CodeInspector-Cloning";
                String tempCloningGroupName = "Temp-Cloning";
                // These group nodes come from the first parse, and the loop keeps using them even
                // though json is replaced. Their names and option keys are all the move reads.
                List<ObjectNode> codeClonesGroups = getAnalysisGroups(analysisProfileNode, "Code Clones");
                for (ObjectNode codeClonesGroup : codeClonesGroups) {
                    boolean isCodeInspectorGroup = AnalysisProfileMigrationUtils.isCodeInspectorGroup(codeClonesGroup);
                    String tempGroupName;
                    if (isCodeInspectorGroup) {
                        tempGroupName = tempCodeInspectorGroupName;
                    } else {
                        tempGroupName = tempCloningGroupName;
                    }
                    json = AnalysisProfileMigrationUtils.moveAbapCodeInspectorCheckOptions(Objects
                            .requireNonNull(codeClonesGroup), tempGroupName, json);
                    // The tree is parsed again after each move so that, once the loop ends, it
                    // reflects every move. renameCodeCloneGroups relies on this to find the
                    // temporary groups.
                    analysisProfileNode = (ObjectNode) CCSMAssert
                            .checkedCast(JsonUtils.deserializeFromJson(json), ObjectNode.class);
                }


                json = renameCodeCloneGroups(json, analysisProfileNode, tempCloningGroupName,
                        tempCodeInspectorGroupName);
                return json;
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
        }
        return json;
    }

    /**
     * Both temporary groups must be present in analysisProfileNode, or requireNonNull throws
     * NullPointerException. That happens, for example, when every "Code Clones" group was of the
     * code inspector kind, so Temp-Cloning never received options.
     */
    private static String renameCodeCloneGroups(String json, ObjectNode analysisProfileNode,
                                                String tempCloningGroupName, String tempCodeInspectorGroupName) throws MigrationException {
        ObjectNode tempCodeClonesGroup = getAnalysisGroup(analysisProfileNode, tempCloningGroupName);
        json = AnalysisProfileMigrationUtils.moveAbapCodeInspectorCheckOptions(Objects
                .requireNonNull(tempCodeClonesGroup), "Code Clones", json);
        // The node is not parsed again between the two moves. Since the temporary groups have
        // different names, the first move does not change what this lookup finds.
        ObjectNode tempCodeInspectorGroup = getAnalysisGroup(analysisProfileNode, tempCodeInspectorGroupName);
        json = AnalysisProfileMigrationUtils.moveAbapCodeInspectorCheckOptions(Objects
                .requireNonNull(tempCodeInspectorGroup), "Code Clones", json);
        return json;
    }

    /**
     * Counts every group with the name, duplicates included, and returns 0 when the profile has no
     * qualityIndicators.
     */
    private static int getNumberOfAnalysisGroups(String json, String analysisGroupName) throws MigrationException {
        ObjectNode analysisProfile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
        int result = 0;
        if (!analysisProfile.has("qualityIndicators")) {
            return result;
        }

        ArrayNode qualityIndicators = (ArrayNode) CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);
        for (int i = 0; i < qualityIndicators.size(); i++) {
            JsonNode qualityIndicator = qualityIndicators.get(i);
            if (qualityIndicator.has("groups")) {
                ArrayNode analysisGroups = (ArrayNode) CCSMAssert
                        .checkedCast(qualityIndicator.get("groups"), ArrayNode.class);
                for (int j = 0; j < analysisGroups.size(); j++) {
                    ObjectNode group = (ObjectNode) CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class);
                    if (analysisGroupName.equals(group.get("name").asText())) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    private static Set<String> getPropertiesFromProfile(String analysisProfileJson, String analysisProfileProperty)
            throws MigrationException {
        ObjectNode analysisProfile = getAnalysisProfileObjectNode(analysisProfileJson);
        return getPropertiesFromProfile(analysisProfile, analysisProfileProperty);
    }

    /**
     * Returns null when the key is missing. If the key is present but is not an array, the checked
     * cast fails.
     */
    static @Nullable ArrayNode getQualityIndicators(ObjectNode analysisProfile) {
        if (!analysisProfile.has("qualityIndicators")) {
            return null;
        }
        return (ArrayNode) CCSMAssert
                .checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);
    }

    /**
     * Flattens every group of every indicator in document order, skipping indicators without
     * groups. A profile without qualityIndicators fails the assertion.
     */
    static List<ObjectNode> getAnalysisGroups(ObjectNode analysisProfile) {
        ArrayNode qualityIndicators = getQualityIndicators(analysisProfile);
        CCSMAssert.isNotNull(qualityIndicators);

        List<ObjectNode> analysisGroups = new ArrayList<>();

        for (JsonNode indicator : qualityIndicators) {
            if (!indicator.has("groups")) {
                continue;
            }
            ArrayNode groupNodes = (ArrayNode) CCSMAssert.checkedCast(
                    indicator.get("groups"),
                    ArrayNode.class
            );
            for (JsonNode groupNode : groupNodes) {
                ObjectNode analysisGroup = (ObjectNode) CCSMAssert.checkedCast(
                        groupNode,
                        ObjectNode.class
                );
                analysisGroups.add(analysisGroup);
            }
        }

        return analysisGroups;
    }
}
