/*
 * Holds an analysis profile's name, last-change value, version number and configured languages for
 * JSON output under fixed property names, on top of the referenced projects and permission flag
 * kept by the base class. The history-based constructor reads the latest version's values and
 * delegates to the six-argument constructor, while the five-argument one leaves the language set
 * empty. Per-project profile versions are not passed to any constructor; callers add them
 * afterwards one project at a time through the setter.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;
import org.jspecify.annotations.Nullable;

/**
 * Usage info of an analysis profile together with the projects referencing it.
 */
public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

	@JsonProperty("analysisProfileName")
	public final String analysisProfileName;

	/**
	 * Boxed and stored exactly as passed, so it can be null if a caller passes null.
	 */
	@JsonProperty("analysisProfileLastChanged")
	private final Long analysisProfileLastChanged;

	/**
	 * Every constructor receives this as a primitive int, so the boxed field is never null.
	 */
	@JsonProperty("analysisProfileVersion")
	private final Integer analysisProfileVersion;

	/**
	 * Languages that are configured in the analysis profile.
	 */
	@JsonProperty("configuredLanguages")
	private final Set<ELanguage> configuredLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * The analysis profile versions of the referenced projects.
	 */
	@JsonProperty("analysisProfileVersionByProjectId")
	private final Map<PublicProjectId, Integer> analysisProfileVersionByProjectId = new HashMap<>();

	/**
	 * Does not touch configuredLanguages, so it stays the empty EnumSet created by the field
	 * initializer.
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
	                                            ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
	                                            boolean projectsMissingBecauseOfPermissions,
	                                            Long analysisProfileLastChanged, int analysisProfileVersion) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
		this.analysisProfileLastChanged = analysisProfileLastChanged;
		this.analysisProfileVersion = analysisProfileVersion;
	}

	/**
	 * Both values come from the same latest version of the history, for example lastEdited and
	 * versionNumber 7 of the newest entry.
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
	                                            ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
	                                            boolean projectsMissingBecauseOfPermissions,
	                                            AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history, Set<ELanguage> configuredLanguages) {
		this(analysisProfileName, codeScopesByReferencedProjectsInfos,
				projectsMissingBecauseOfPermissions,
				history.getLatestVersion().lastEdited(),
				history.getLatestVersion().versionNumber(),
				configuredLanguages);
	}

	/**
	 * The languages are copied into this object's own EnumSet rather than kept as the caller's
	 * set, so later changes to the argument do not show here; a null set fails in addAll.
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
	                                            ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
	                                            boolean projectsMissingBecauseOfPermissions,
	                                            Long analysisProfileLastChanged, int analysisProfileVersion,
	                                            Set<ELanguage> configuredLanguages) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
		this.analysisProfileVersion = analysisProfileVersion;
		this.analysisProfileLastChanged = analysisProfileLastChanged;
		this.configuredLanguages.addAll(configuredLanguages);
	}

	/**
	 * Sets the analysis profile version of a single project. A null version is accepted and ignored.
	 */
	public void setReferencedProjectAnalysisProfileVersion(PublicProjectId projectId, @Nullable Integer version) {
		// Null leaves any earlier entry for the project unchanged, while a non-null version
		// replaces it.
		if (version != null) {
			analysisProfileVersionByProjectId.put(projectId, version);
		}
	}
}
