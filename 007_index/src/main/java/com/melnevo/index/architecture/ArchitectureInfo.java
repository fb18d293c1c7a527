package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.scope.Constraint;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class represents the architecture information, and is returned from the REST-API.
 */
public class ArchitectureInfo {

    private static final String IS_FILE_BASED_PROPERTY = "isFileBased";

    private static final String LEGACY_CODE_MAPPING_PROPERTY = "legacyCodeMapping";

    private static final String STRUCTURE_ONLY_PROPERTY = "structureOnly";

    private static final String FINDING_CREATION_PROPERTY = "findingCreation";

    private static final String NAME_PROPERTY = "name";

    private static final String SCOPE_INCLUDE_PATTERN_PROPERTY = "scopeIncludePattern";

    private static final String SCOPE_EXCLUDE_PATTERN_PROPERTY = "scopeExcludePattern";

    private static final String CREATED_BY_PROPERTY = "createdBy";

    private static final String CREATION_DATE_PROPERTY = "creationDate";

    private static final String LAST_MODIFIED_BY_PROPERTY = "lastModifiedBy";

    private static final String MODIFICATION_DATE_PROPERTY = "modificationDate";

    /**
     * List of components, the root of this structure
     */
    @JsonProperty("root")
    private final List<ArchitectureEditorComponentInfo> root;

    /**
     * List of architecture policies
     */
    @JsonProperty("policies")
    private final List<ArchitecturePolicyInfo> policies;

    /**
     * List of constraints between includes and excludes
     */
    @JsonProperty("constraints")
    private final List<Constraint> constraints;

    /**
     * Whether the architecture is file or type based
     */
    @JsonProperty(IS_FILE_BASED_PROPERTY)
    private final boolean isFileBased;

    /**
     * Whether the architecture's mapping is based on the source layout
     */
    @JsonProperty(LEGACY_CODE_MAPPING_PROPERTY)
    private final boolean legacyCodeMapping;

    /**
     * Whether the architecture is only matching the structure of the source code (ignoring dependencies)
     */
    @JsonProperty(STRUCTURE_ONLY_PROPERTY)
    private final boolean structureOnly;

    /**
     * The type of which findings will be created, violations or orphan architectures
     */
    @JsonProperty(FINDING_CREATION_PROPERTY)
    private EFindingCreationType findingCreation;

    /**
     * The name of the Architecture (only needed when returned in a list of architectures)
     */
    @JsonProperty(NAME_PROPERTY)
    private String name;

    /**
     * The Scope includes pattern of the architecture (only needed when returned in a list of architectures)
     */
    @JsonProperty(SCOPE_INCLUDE_PATTERN_PROPERTY)
    private final String scopeIncludePattern;

    /**
     * The Scope excludes pattern of the architecture (only needed when returned in a list of architectures)
     */
    @JsonProperty(SCOPE_EXCLUDE_PATTERN_PROPERTY)
    private final String scopeExcludePattern;

    /**
     * the author of this architecture
     */
    @JsonProperty(CREATED_BY_PROPERTY)
    private final @Nullable String createdBy;

    /**
     * the time when this architecture was created in Unix time (milliseconds since January 1, 1970, 00:00:00 GMT)
     */
    @JsonProperty(CREATION_DATE_PROPERTY)
    private final @Nullable Long creationDate;

    /**
     * the author who changed this architecture last
     */
    @JsonProperty(LAST_MODIFIED_BY_PROPERTY)
    private @Nullable String lastModifiedBy;

    /**
     * the time when this architecture was last modified in Unix time (milliseconds since January 1, 1970, 00:00:00 GMT)
     * <p>
     * WARNING: A low value can be misleading for architectures that were not changed in the revision the client's
     * baseline is pointing to.
     */
    @JsonProperty(MODIFICATION_DATE_PROPERTY)
    private @Nullable Long modificationDate;

    /**
     * Jackson builds instances through this constructor, so every JSON key read on input must
     * appear here as a parameter.
     */
    @JsonCreator
    public ArchitectureInfo(@JsonProperty(IS_FILE_BASED_PROPERTY) boolean isFileBased,
                            @JsonProperty(LEGACY_CODE_MAPPING_PROPERTY) boolean legacyCodeMapping,
                            @JsonProperty(STRUCTURE_ONLY_PROPERTY) boolean structureOnly,
                            @JsonProperty(NAME_PROPERTY) String name,
                            @JsonProperty(SCOPE_INCLUDE_PATTERN_PROPERTY) String scopeIncludePattern,
                            @JsonProperty(SCOPE_EXCLUDE_PATTERN_PROPERTY) String scopeExcludePattern,
                            @JsonProperty(CREATED_BY_PROPERTY) String createdBy,
                            @JsonProperty(CREATION_DATE_PROPERTY) Long creationDate,
                            @JsonProperty(LAST_MODIFIED_BY_PROPERTY) String lastModifiedBy,
                            @JsonProperty(MODIFICATION_DATE_PROPERTY) Long modificationDate,
                            @JsonProperty(FINDING_CREATION_PROPERTY) EFindingCreationType findingCreationType) {
        // The root, policies and constraints lists always start empty and are not constructor
        // parameters, so they are filled after construction through the returned list references.
        this.root = new ArrayList<>();
        this.policies = new ArrayList<>();
        this.constraints = new ArrayList<>();
        this.isFileBased = isFileBased;
        this.legacyCodeMapping = legacyCodeMapping;
        this.structureOnly = structureOnly;
        // Any of these values may be null when the JSON omits the key; only the three booleans
        // fall back to false.
        this.name = name;
        this.scopeIncludePattern = scopeIncludePattern;
        this.scopeExcludePattern = scopeExcludePattern;
        this.createdBy = createdBy;
        this.creationDate = creationDate;
        this.lastModifiedBy = lastModifiedBy;
        this.modificationDate = modificationDate;
        // The constructor parameter is named findingCreationType but is bound to the
        // "findingCreation" key, the same key the field is written under.
        this.findingCreation = findingCreationType;
    }

    /**
     * Returns the list of architecture components
     */
    public List<ArchitectureEditorComponentInfo> getComponents() {
        // This returns the live "root" list, not a copy, so callers that add components change
        // this object.
        return root;
    }

    /**
     * Returns the architecture's policies
     */
    public List<ArchitecturePolicyInfo> getPolicies() {
        // This returns the live list, so additions by callers are kept.
        return policies;
    }

    /**
     * Returns the architecture's constraints
     */
    public List<Constraint> getConstraints() {
        // This returns the live list, so additions by callers are kept.
        return constraints;
    }

    /**
     * Returns the architecture's name
     */
    public String getName() {
        return name;
    }

    /** Whether the architecture is based on source files or types */
    public boolean isFileBased() {
        return isFileBased;
    }

    /**
     * Returns the finding creation setting of this architecture.
     */
    public EFindingCreationType getFindingCreation() {
        return findingCreation;
    }

    /**
     * Returns the Scope includes pattern of this architecture.
     */
    public String getScopeIncludePattern() {
        return scopeIncludePattern;
    }

    /**
     * Returns the Scope Excludes pattern of this architecture.
     */
    public String getScopeExcludePattern() {
        return scopeExcludePattern;
    }

    /**
     * Returns the creator of this architecture.
     */
    public @Nullable String getCreatedBy() {
        return createdBy;
    }

    /**
     * Returns the creation date in unixMillis of this architecture.
     */
    public @Nullable Long getCreationDate() {
        return creationDate;
    }

    /**
     * Returns the last modificator of this architecture.
     */
    public @Nullable String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * Returns the modification date in unixMillis of this architecture.
     */
    public @Nullable Long getModificationDate() {
        // This may be null, and a low value can mislead, as noted on the field.
        return modificationDate;
    }
    
    /**
     * Returns whether the architecture's mapping is based on the source layout
     */
    public boolean isLegacyCodeMapping() {
		return legacyCodeMapping;
	}
    
    /** Whether this architecture is only matching the structure of the source code (ignoring dependencies) */
    public boolean isStructureOnly() {
        return structureOnly;
    }
}
