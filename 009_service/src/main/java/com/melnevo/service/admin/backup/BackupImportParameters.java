/*
 * Holds the multipart form fields of a backup import request, which Jersey binds from the named
 * form parts. The import resource reads three groups from it: the uploaded files or a path, the
 * four import switches, and the remote instance details.
 */
package com.melnevo.service.admin.backup;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Optional;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

public class BackupImportParameters {

	/**
	 * Each part is one uploaded backup file. If a non-empty backup path is also sent, the import
	 * uses the path and never reads these parts.
	 */
	@Parameter(description = "The backups to import.")
	@ArraySchema(schema = @Schema(type = "string", format = "binary"))
	@FormDataParam("backup")
	private List<FormDataBodyPart> backup;
	/**
	 * If this names an existing local file, it becomes a file URI. Otherwise it is parsed as a
	 * URI.
	 */
	@Parameter(description = "Path to the backup")
	@FormDataParam("backup-path")
	private String backupPath;
	/**
	 * The four switches use Boolean wrappers, so a missing form part leaves them null. The
	 * is-getters below turn null into false.
	 */
	@Parameter(description = "Whether to enable shadow mode right after import.")
	@FormDataParam("shadow-mode")
	private Boolean enableShadowMode;
	@Parameter(description = "Whether to skip new projects and only import backup data into existing projects.")
	@FormDataParam("skip-new-projects")
	private Boolean skipNewProjects;
	@Parameter(description = "Whether to skip the project validation on import")
	@FormDataParam("skip-project-validation")
	private Boolean skipProjectValidation;
	@Parameter(description = "Whether to skip importing global data")
	@FormDataParam("skip-global-data-import")
	private Boolean skipGlobalDataImport;
	@Parameter(description = "Path to the instance")
	@FormDataParam("remote-url")
	private String remoteUrl;
	@Parameter(description = "Remote user")
	@FormDataParam("remote-user")
	private String remoteUser;
	/**
	 * The remote URL, user and this token build the credentials for pulling a fresh export from
	 * another instance. An empty remote URL means no remote pull at all.
	 */
	@Parameter(description = "Remote user access token")
	@FormDataParam("remote-access-token")
	private String accessToken;

	public List<FormDataBodyPart> getBackup() {
		return backup;
	}

	public void setBackup(List<FormDataBodyPart> backup) {
		this.backup = backup;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	/**
	 * For example, a request without a shadow-mode part leaves the field null, so this returns
	 * false instead of failing on unboxing.
	 */
	public boolean isEnableShadowMode() {
		return Optional.ofNullable(enableShadowMode).orElse(false);
	}

	public void setEnableShadowMode(boolean enableShadowMode) {
		this.enableShadowMode = enableShadowMode;
	}

	public boolean isSkipNewProjects() {
		return Optional.ofNullable(skipNewProjects).orElse(false);
	}

	public boolean isSkipProjectValidation() {
		return Optional.ofNullable(skipProjectValidation).orElse(false);
	}

	public void setSkipProjectValidation(boolean skipProjectValidation) {
		this.skipProjectValidation = skipProjectValidation;
	}

	public boolean isSkipGlobalDataImport() {
		return Optional.ofNullable(skipGlobalDataImport).orElse(false);
	}

	public void setSkipGlobalDataImport(boolean skipGlobalDataImport) {
		this.skipGlobalDataImport = skipGlobalDataImport;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public void setRemoteUser(String remoteUser) {
		this.remoteUser = remoteUser;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
