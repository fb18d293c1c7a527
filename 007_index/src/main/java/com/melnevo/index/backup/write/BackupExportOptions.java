package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Backup export options describing what to include.
 */
@IndexValueClass
public class BackupExportOptions implements Serializable {

	/**
	 * Version for {@link Serializable}.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether to export global data. */
	@JsonProperty("exportGlobalData")
	private boolean exportGlobalData = false;

	/** Whether to export all projects. */
	@JsonProperty("includeAllProjects")
	private boolean includeAllProjects = false;

	/** Which projects to export (only considered if {@link #includeAllProjects} is false). */
	@JsonProperty("includedProjects")
	private final Set<PublicProjectId> includedProjects = new HashSet<>();

	/** Whether to use a local crypto key. */
	@JsonProperty("useLocalCryptoKey")
	private boolean useLocalCryptoKey = false;

	/**
	 * Export to this backup target.
	 */
	@JsonProperty("backupTarget")
	private String backupTarget;

	/** Which data to exclude from export */
	@JsonProperty("exportExcludeOptions")
	private Set<EBackupExportExcludeOptions> exportExcludeOptions = new HashSet<>();

	/** Rules for exporting external uploads. */
	@JsonProperty("externalUploadExportOptions")
	private final List<ExternalUploadExportOption> externalUploadExportOptions = new ArrayList<>();

	/**
	 * Whether to export global data.
	 */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/**
	 * Returns true if the project with the given public ID should be included in the export.
	 */
	public boolean isProjectIncluded(PublicProjectId id) {
		// When includeAllProjects is set, the explicit project set is ignored entirely.
		return includeAllProjects || includedProjects.contains(id);
	}

	/**
	 * Returns the backup target to write the backup to.
	 */
	public String getBackupTarget() {
		return backupTarget;
	}

	/**
	 * Sets whether data for global indexes should be exported.
	 */
	public BackupExportOptions setExportGlobalData(boolean exportGlobalData) {
		this.exportGlobalData = exportGlobalData;
		return this;
	}

	/**
	 * Sets whether all projects should be exported.
	 */
	public BackupExportOptions setIncludeAllProjects(boolean includeAllProjects) {
		this.includeAllProjects = includeAllProjects;
		return this;
	}

	/**
	 * Add projects to be exported.
	 */
	public BackupExportOptions addIncludedProject(PublicProjectId id) {
		this.includedProjects.add(id);
		return this;
	}

	/**
	 * Get all projects explicitly marked for inclusion.
	 */
	public Set<PublicProjectId> getAllIncludedProjects() {
		// Callers get a read-only view, so projects can only be added through addIncludedProject.
		return CollectionUtils.asUnmodifiable(includedProjects);
	}

	/**
	 * Returns the {@link EBackupExportExcludeOptions} to choose which data to exclude from the export
	 */
	public Set<EBackupExportExcludeOptions> getExportExcludeOptions() {
		// The live set is returned and can be changed by the caller.
		return exportExcludeOptions;
	}

	/**
	 * Sets the {@link EBackupExportExcludeOptions} to choose which data to exclude from the export
	 */
	public void setExportExcludeOptions(Set<EBackupExportExcludeOptions> exportExcludeOptions) {
		// The given set is stored as is, not copied; passing null leaves a null that
		// getExportExcludeOptions returns.
		this.exportExcludeOptions = exportExcludeOptions;
	}

	/** Sets the backup target to write the backup to. */
	public BackupExportOptions setBackupTarget(String backupTargetId) {
		this.backupTarget = backupTargetId;
		return this;
	}

	/** @return the single project ID or empty if no project or multiple projects were included in the export */
	public Optional<PublicProjectId> getSingleProjectId() {
		// A single project is reported only when nothing global or all-project is included; e.g.
		// one project plus global data gives empty.
		if (!isExportGlobalData() && !includeAllProjects && includedProjects.size() == 1) {
			return Optional.of(CollectionUtils.getAny(includedProjects));
		}
		return Optional.empty();
	}

	/**
	 * Returns the rules for exporting external uploads.
	 */
	public List<ExternalUploadExportOption> getExternalUploadExportOptions() {
		// The live list is returned, so changes by the caller alter these options.
		return externalUploadExportOptions;
	}

	/**
	 * Adds a rule for exporting external uploads.
	 */
	public void addExternalUploadExportOption(ExternalUploadExportOption externalUploadExportOption) {
		externalUploadExportOptions.add(externalUploadExportOption);
	}
}
