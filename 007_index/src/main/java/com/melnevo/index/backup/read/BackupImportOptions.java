package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains options for a import of one or multiple backups.
 */
@IndexValueClass
public class BackupImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as strings rather than URIs, as added by addImportUri. The list is returned directly
	 * by its getter, so callers can change it.
	 */
	@JsonProperty("importUris")
	private final List<String> importUris = new ArrayList<>();

	@JsonProperty("importGlobalData")
	private boolean importGlobalData = false;

	@JsonProperty("skipNewProjects")
	private boolean skipNewProjects = false;

	@JsonProperty("skipValidation")
	private boolean skipValidation = false;

	@JsonProperty("enableShadowMode")
	private boolean enableShadowMode = false;

	@JsonProperty("deleteAfterImport")
	private boolean deleteAfterImport = false;

	/**
	 * Null unless set; getInstanceCredentials can therefore return null.
	 */
	@JsonProperty("instanceCredentials")
	private @Nullable InstanceCredentials instanceCredentials = null;

	/**
	 * Whether to import global data, such as users, analysis profiles etc. or only import the commits. Usually this is
	 * only relevant when using an empty Melnevo where no projects, ... are configured yet.
	 */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** List of URIs (file://, http(s)://, ...) where the backup zips are located. */
	public List<String> getImportUris() {
		return importUris;
	}

	/** Adds a URI to the list of backup intended to be imported. */
	public BackupImportOptions addImportUri(URI importUri) {
		// Each call appends, so the same URI added twice is listed twice.
		importUris.add(importUri.toString());
		return this;
	}

	/** See {@link #isImportGlobalData()} */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	/**
	 * When this is true, project in the backup that do not exist in the target Melnevo are skipped. Otherwise, all
	 * projects in the backup are imported.
	 * <p>
	 * Setting this to true does NOT implicitly enforce that all projects exist in the target Melnevo.
	 */
	public boolean isSkipNewProjects() {
		return skipNewProjects;
	}

	/** See {@link #isSkipNewProjects()} */
	public BackupImportOptions setSkipNewProjects(boolean skipNewProjects) {
		this.skipNewProjects = skipNewProjects;
		return this;
	}

	/**
	 * When this is false, the imported backups are checked for validity, this means, in particular, imported projects
	 * need to exist and the projects in the backups are compared to ensure that the global data, such as users and
	 * analysis profiles, is consistent when importing multiple backups. Disabling this check is usually not
	 * recommended.
	 */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/** See {@link #isSkipValidation()} */
	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
		return this;
	}

	/**
	 * Activating this causes that the data in the backup is not imported directly, but instead a shadow branch is
	 * created for each project. That allows you to compare the backup data with existing data.
	 */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	/** See {@link #isEnableShadowMode()} */
	public BackupImportOptions setEnableShadowMode(boolean shadowMode) {
		this.enableShadowMode = shadowMode;
		return this;
	}

	/**
	 * Deletes all locally stored backup files after the import has finished.
	 */
	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	/** See {@link #isDeleteAfterImport()} */
	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}

	/**
	 * May return null when no credentials were set.
	 */
	public InstanceCredentials getInstanceCredentials() {
		return instanceCredentials;
	}

	public void setInstanceCredentials(InstanceCredentials instanceCredentials) {
		this.instanceCredentials = instanceCredentials;
	}
}
