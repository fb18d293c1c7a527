package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Class that bundles analysis configurations targeted for different parts of the code base. */
@IndexValueClass
public class CodeScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The metric name of code scope entities. */
    public static final String METRIC_NAME = "Code Scope";

    /** The property name of {@link #name}. */
    public static final String NAME_PROPERTY = "name";

    /** The property name of {@link #profile}. */
    public static final String PROFILE_PROPERTY = "profile";

    /** The property name of {@link #embeddedProfile}. */
    public static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

    /** The name of this code scope. */
    @JsonProperty
    private CodeScopeName name;

    /** Patterns for path includes. */
    @JsonProperty
    private List<String> pathIncludes;

    /** Patterns for path excludes. */
    @JsonProperty
    private List<String> pathExcludes;

    /** Patterns for content includes. */
    @JsonProperty
    private List<String> contentIncludes;

    /** Patterns for content excludes. */
    @JsonProperty
    private List<String> contentExcludes;

    /** The profile of this code scope. */
    @JsonProperty
    private @Nullable String profile;

    /** The embedded profile of this code scope. */
    @JsonProperty
    private @Nullable AnalysisProfile embeddedProfile;

    /** Constructor. */
    @JsonCreator
    public CodeScope() {
    }

    /** Constructor. */
    public CodeScope(@Nullable String profile, CodeScopeName name, List<String> pathIncludes, List<String> pathExcludes,
                     List<String> contentIncludes, List<String> contentExcludes) {
        this.profile = profile;
        this.name = name;
        this.pathIncludes = pathIncludes;
        this.pathExcludes = pathExcludes;
        this.contentIncludes = contentIncludes;
        this.contentExcludes = contentExcludes;
    }

    /**
     * Creates a code scope with the default name and no patterns for the
     * given profile.
     */
    public static CodeScope createCatchAllCodeScope(@Nullable String profile) {
        // Empty pattern lists give a scope with the default name and no path or content
        // restriction.
        return new CodeScope(profile, CodeScopeAware.DEFAULT_CODE_SCOPE, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /** The name of this code scope. */
    public CodeScopeName getName() {
        return name;
    }

    /** Sets the embedded profile. */
    public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile) {
        this.embeddedProfile = embeddedProfile;
    }

    /** Returns the embedded profile. */
    public @Nullable AnalysisProfile getEmbeddedProfile() {
        return embeddedProfile;
    }

    /** Sets the name of the profile. */
    public void setProfile(@Nullable String profile) {
        this.profile = profile;
    }

    /** Returns the name of the profile. */
    public @Nullable String getProfile() {
        return profile;
    }

    /** Returns the patterns for includes, representing paths. */
    public List<String> getPathIncludes() {
        // Each call parses again and returns a new list, so changing it does not affect the stored
        // patterns.
        return parsePatterns(pathIncludes);
    }

    /** Returns the patterns for excludes, representing paths. */
    public List<String> getPathExcludes() {
        return parsePatterns(pathExcludes);
    }

    /** Returns the patterns for content excludes. */
    public List<String> getContentExcludes() {
        return parsePatterns(contentExcludes);
    }

    /** Returns the patterns for content includes. */
    public List<String> getContentIncludes() {
        return parsePatterns(contentIncludes);
    }

    /**
     * Separates potentially comma separated patterns in the given list into multiple patterns.
     *
     * @param patterns A list of patterns. May be comma separated.
     * @return the parsed list of patterns
     */
    private static List<String> parsePatterns(List<String> patterns) {
        // Null and empty lists are returned as they are, so the getters can return null for a
        // scope built by the no-arg constructor.
        if (patterns == null || patterns.isEmpty()) {
            return patterns;
        }

        // Splits entries such as "a,b" into separate patterns before they are returned.
        return CollectionUtils.parseMultiValueStringToList(patterns, true);
    }
}
