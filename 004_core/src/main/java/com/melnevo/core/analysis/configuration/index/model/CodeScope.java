package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An analysis profile can have multiple code scopes. Their main purpose is to allow skipping a subpart of the source
 * code when computing metrics. For example, generated code can be skipped.
 *
 * For each file an the most specific code scope is determined (files can be skipped). Metrics for this file are
 * attached to the found code scope.
 *
 * Code scopes are identified by their unique name within the profile and can be inherited from embedded profiles
 */
@IndexValueClass
public class CodeScope implements Serializable {

	/**
	 * Instances are stored in the index, so changing the fields requires changing this value.
	 */
	private static final long serialVersionUID = 1L;

	public static final String METRIC_NAME = "Code Scope";

	/** The name of the {@link #name} field. */
	public static final String NAME_PROPERTY = "name";

	/** The name of the {@link #pathIncludes} field. */
	private static final String PATH_INCLUDES_PROPERTY = "pathIncludes";

	/** The name of the {@link #pathExcludes} field. */
	private static final String PATH_EXCLUDES_PROPERTY = "pathExcludes";

	/** The name of the {@link #contentIncludes} field. */
	private static final String CONTENT_INCLUDES_PROPERTY = "contentIncludes";

	/** The name of the {@link #contentExcludes} field. */
	private static final String CONTENT_EXCLUDES_PROPERTY = "contentExcludes";

	/**
	 * This is the same JSON key as NAME_PROPERTY and is used only for the field annotation.
	 */
	private static final String CODE_SCOPE_NAME_PROPERTY = "name";

	/**
	 * The name of the {@link #profile} field.
	 */
	public static final String PROFILE_PROPERTY = "profile";

	/** The name of the {@link #embeddedProfile} field */
	public static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

	/** The name of this code scope used as an unique identifier */
	@JsonProperty(CODE_SCOPE_NAME_PROPERTY)
	private CodeScopeName name;

	/**
	 * List of regexes for includes.
	 */
	@JsonProperty(PATH_INCLUDES_PROPERTY)
	private List<String> pathIncludes;

	/**
	 * List of regexes for excludes.
	 */
	@JsonProperty(PATH_EXCLUDES_PROPERTY)
	private List<String> pathExcludes;

	/**
	 * List of regexes for files have to contain. This are matched against the file content. Those regexes require a
	 * full match against any file content.
	 */
	@JsonProperty(CONTENT_INCLUDES_PROPERTY)
	private List<String> contentIncludes;

	/**
	 * List of regexes for files must not contain. This are matched against the file content. Those regexes require a
	 * full match against any file content.
	 */
	@JsonProperty(CONTENT_EXCLUDES_PROPERTY)
	private List<String> contentExcludes;

	/** The embedded profile in which this code scope was defined */
	@JsonProperty(PROFILE_PROPERTY)
	private @Nullable String profile;

	/** Set for embedded profile html surrounded by analysis profile structure */
	@JsonProperty(EMBEDDED_PROFILE_PROPERTY)
	private @Nullable AnalysisProfile embeddedProfile;

	/**
	 * Used by Jackson; all fields stay null until they are populated from JSON.
	 */
	@JsonCreator
	public CodeScope() {
	}

	/**
	 * The lists are stored by reference, not copied, so later changes by the caller show through.
	 */
	public CodeScope(@Nullable String profile, CodeScopeName name, List<String> pathIncludes, List<String> pathExcludes,
					 List<String> contentIncludes, List<String> contentExcludes) {
		this.profile = profile;
		this.name = name;
		this.pathIncludes = pathIncludes;
		this.pathExcludes = pathExcludes;
		this.contentIncludes = contentIncludes;
		this.contentExcludes = contentExcludes;
	}

	/** Creates a code scope that will catch all files that are not included in other code scopes */
	public static CodeScope createCatchAllCodeScope(@Nullable String profile) {
		// With no include or exclude patterns, this scope acts as the fallback for files that no
		// other scope claims.
		return new CodeScope(profile, CodeScopeAware.DEFAULT_CODE_SCOPE, Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

	public CodeScopeName getName() {
		return name;
	}

	/** Set the embedded profile in which this code scope provider was defined */
	public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	public @Nullable AnalysisProfile getEmbeddedProfile() {
		return this.embeddedProfile;
	}

	public void setProfile(@Nullable String profile) {
		this.profile = profile;
	}

	public @Nullable String getProfile() {
		return this.profile;
	}

	public List<String> getPathIncludes() {
		return pathIncludes;
	}

	public List<String> getPathExcludes() {
		return pathExcludes;
	}

	public List<String> getContentExcludes() {
		return contentExcludes;
	}

	public List<String> getContentIncludes() {
		return contentIncludes;
	}
}
