/*
 * Holds the settings for one backup import run as a serializable, JSON-mapped value: a list of
 * backup URIs to read, five boolean switches that all start false, and two optional values, remote
 * instance credentials and a finding lookup URI, which both start null. Each setter, like
 * addImportUri, returns the same instance so calls can be chained while building the options.
 */
package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Defines the parameters to start an import of backups of all projects at a location. */
@IndexValueClass
public class BackupImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * URIs are kept as strings rather than URI objects; the list is final and grows only through
	 * addImportUri, so a fresh instance has no URIs.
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
	 * Stays null unless set, and getInstanceCredentials passes that null on to callers.
	 */
	@JsonProperty("instanceCredentials")
	private @Nullable InstanceCredentials instanceCredentials = null;
	/**
	 * The JSON key is spelled findingLookupUrl while the field and its accessors use URL.
	 */
	@JsonProperty("findingLookupUrl")
	private @Nullable URI findingLookupURL = null;

	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/**
	 * Returns the URIs to import backups from.
	 */
	public List<String> getImportUris() {
		// Returns the field's own list, not a copy, so changes made by a caller alter these
		// options too.
		return importUris;
	}

	/**
	 * Adds a URI to import backups from.
	 */
	public BackupImportOptions addImportUri(URI importUri) {
		// Stores the URI's string form; a null argument fails here with a NullPointerException
		// before anything is added.
		importUris.add(importUri.toString());
		return this;
	}

	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	public boolean isSkipNewProjects() {
		return skipNewProjects;
	}

	public BackupImportOptions setSkipNewProjects(boolean skipNewProjects) {
		this.skipNewProjects = skipNewProjects;
		return this;
	}

	public boolean isSkipValidation() {
		return skipValidation;
	}

	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
		return this;
	}

	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	public BackupImportOptions setEnableShadowMode(boolean shadowMode) {
		this.enableShadowMode = shadowMode;
		return this;
	}

	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}

	public @Nullable InstanceCredentials getInstanceCredentials() {
		return instanceCredentials;
	}

	public BackupImportOptions setInstanceCredentials(InstanceCredentials instanceCredentials) {
		this.instanceCredentials = instanceCredentials;
		return this;
	}

	public BackupImportOptions setFindingLookupURL(@Nullable URI findingLookupURL) {
		this.findingLookupURL = findingLookupURL;
		return this;
	}

	public @Nullable URI getFindingLookupURL() {
		return findingLookupURL;
	}

}
