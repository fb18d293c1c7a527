/*
 * Carries an analysis profile's usage summary for JSON output: its name, last-change timestamp,
 * version number and configured languages, plus the inherited map of referencing projects to code
 * scopes and the permissions flag. Every constructor ends in one of two constructors that set the
 * fields. The version-history constructor reads the latest version's edit time and number.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

	@JsonProperty("analysisProfileName")
	public final String analysisProfileName;

	/** Timestamp of the last modification of the analysis profile. */
	@JsonProperty("analysisProfileLastChanged")
	private final Long analysisProfileLastChanged;

	@JsonProperty("analysisProfileVersion")
	private final Integer analysisProfileVersion;

	/**
	 * Filled only by the six-argument constructor, which the history and primitive-long
	 * constructors delegate to; the first constructor leaves it empty.
	 */
	@JsonProperty("configuredLanguages")
	private final Set<ELanguage> configuredLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Leaves configuredLanguages empty; analysisProfileLastChanged may be null here because it is
	 * a boxed Long.
	 */
	public AnalysisProfileUsageInfoWithProjects(
			String analysisProfileName,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions,
			Long analysisProfileLastChanged,
			int analysisProfileVersion
	) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
		this.analysisProfileLastChanged = analysisProfileLastChanged;
		this.analysisProfileVersion = analysisProfileVersion;
	}

	public AnalysisProfileUsageInfoWithProjects(
			String analysisProfileName,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions,
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history,
			Set<ELanguage> configuredLanguages
	) {
		this(
				analysisProfileName,
				codeScopesByReferencedProjectsInfos,
				projectsMissingBecauseOfPermissions,
				history.getLatestVersion().lastEdited(),
				history.getLatestVersion().versionNumber(),
				configuredLanguages
		);
	}

	/**
	 * The parameter order differs here: the version comes before the timestamp, and the timestamp
	 * is a primitive, so it cannot be null.
	 */
	public AnalysisProfileUsageInfoWithProjects(
			String analysisProfileName,
			int analysisProfileVersion,
			long analysisProfileLastChanged,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions
	) {
		this(
				analysisProfileName,
				codeScopesByReferencedProjectsInfos,
				projectsMissingBecauseOfPermissions,
				analysisProfileLastChanged,
				analysisProfileVersion,
				CollectionUtils.emptySet()
		);
	}

	public AnalysisProfileUsageInfoWithProjects(
			String analysisProfileName,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions,
			Long analysisProfileLastChanged,
			int analysisProfileVersion,
			Set<ELanguage> configuredLanguages
	) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
		this.analysisProfileVersion = analysisProfileVersion;
		this.analysisProfileLastChanged = analysisProfileLastChanged;
		// Adds the given elements to this instance's own EnumSet instead of keeping the caller's
		// set.
		this.configuredLanguages.addAll(configuredLanguages);
	}

	/**
	 * May return null when the first constructor received a null timestamp.
	 */
	public Long getAnalysisProfileLastChanged() {
		return analysisProfileLastChanged;
	}

	/**
	 * Never null, since every constructor takes the version as a primitive int.
	 */
	public Integer getAnalysisProfileVersion() {
		return analysisProfileVersion;
	}
}
