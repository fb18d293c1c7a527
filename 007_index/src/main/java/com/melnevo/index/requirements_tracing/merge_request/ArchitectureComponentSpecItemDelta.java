/*
 * A record of one architecture component whose files changed in a merge request: the architecture
 * and component names, the changed files that matched it, the kinds of change seen, the
 * component's spec item mapping expression and the spec items it resolved to. Every field is final
 * and is set once through the constructor. That constructor is also the Jackson creator, so the
 * same key constants name each property both when it is written and when it is read back as an
 * index value.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the spec item summary for each architecture component.
 */
@IndexValueClass
public class ArchitectureComponentSpecItemDelta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each key constant is used twice, on the field and on the matching creator parameter, so
     * renaming one changes the JSON key on both the write and the read path.
     */
    private static final String ARCHITECTURE_NAME_JSON_PROPERTY_NAME = "architectureName";

    private static final String COMPONENT_NAME_JSON_PROPERTY_NAME = "componentName";

    private static final String FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME = "fileUniformPaths";

    private static final String FILE_CHANGE_TYPES_JSON_PROPERTY_NAME = "fileChangeTypes";

    private static final String SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME = "specItemMapping";

    private static final String MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME = "matchedSpecItemTypeInfos";
    private static final String MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME = "matchedSpecItemCount";
    private static final String MATCHED_SPEC_ITEM_IDS_JSON_PROPERTY_NAME = "matchedSpecItemIds";

    @JsonProperty(ARCHITECTURE_NAME_JSON_PROPERTY_NAME)
    private final String architectureName;

    @JsonProperty(COMPONENT_NAME_JSON_PROPERTY_NAME)
    private final String componentName;

    /**
     * A list rather than a set: the mapper appends one entry per matching churn record, so a path
     * can repeat if the churn list holds it more than once.
     */
    @JsonProperty(FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME)
    private final List<String> fileUniformPaths;

    /**
     * The distinct change types over all matched files together; it is not paired with individual
     * entries of the path list.
     */
    @JsonProperty(FILE_CHANGE_TYPES_JSON_PROPERTY_NAME)
    private final Set<EElementHistoryChangeType> fileChangeTypes;

    @JsonProperty(SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME)
    private final String specItemMapping;

    @JsonProperty(MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME)
    private final Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos;
    /**
     * Taken from the size of the spec item list looked up in the index, while the id set below
     * comes from the evaluated mapping, so the two sizes come from different sources.
     */
    @JsonProperty(MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME)
    private final int matchedSpecItemCount;
    @JsonProperty(MATCHED_SPEC_ITEM_IDS_JSON_PROPERTY_NAME)
    private final Set<MelnevoIssueId> matchedSpecItemIds;

    @JsonCreator
    public ArchitectureComponentSpecItemDelta(
            @JsonProperty(ARCHITECTURE_NAME_JSON_PROPERTY_NAME) String architectureName,
            @JsonProperty(COMPONENT_NAME_JSON_PROPERTY_NAME) String componentName,
            @JsonProperty(FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME) List<String> fileUniformPaths,
            @JsonProperty(FILE_CHANGE_TYPES_JSON_PROPERTY_NAME) Set<EElementHistoryChangeType> fileChangeTypes,
            @JsonProperty(SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME) String specItemMapping,
            @JsonProperty(MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME) Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos,
            @JsonProperty(MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME) int matchedSpecItemCount,
            @JsonProperty(MATCHED_SPEC_ITEM_IDS_JSON_PROPERTY_NAME) Set<MelnevoIssueId> matchedSpecItemIds
    ) {
        this.architectureName = architectureName;
        this.componentName = componentName;
        this.fileUniformPaths = fileUniformPaths;
        this.fileChangeTypes = fileChangeTypes;
        this.specItemMapping = specItemMapping;
        this.matchedSpecItemTypeInfos = matchedSpecItemTypeInfos;
        this.matchedSpecItemCount = matchedSpecItemCount;
        this.matchedSpecItemIds = matchedSpecItemIds;
    }

    /**
     * This is the only accessor; ImpactedSpecItemsDelta sums the sizes of these sets to count
     * impacted items. The stored set is returned as is.
     */
    public Set<MelnevoIssueTypeInfo> getMatchedSpecItemTypeInfos() {
        return matchedSpecItemTypeInfos;
    }
}
