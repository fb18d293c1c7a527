package com.melnevo.service.project.wizard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Presents potential sample projects to the user that can be imported using the backup.
 */
@Path("api/import-wizard")
public class ImportWizardService extends ApiBase {

	/**
	 * Get names and descriptions of available sample projects.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get available sample projects", description = "Returns a list of sample projects that can be used as starting point.", tags = "Project")
	public List<Backup> getBackupsForImportWizard() {
		// Sorted by title so the list order is stable despite the unordered map; a null title
		// would make the comparator throw.
		return ImportWizardRegistry.getAvailableBackups().values().stream()
				.sorted(Comparator.comparing(Backup::title))
				.toList();
	}

	/**
	 * The descriptive information for a backup defined in the `description.toml` file of the importable backup in Melnevo's UI.
	 *
	 * @param title       The title of the project to be shown in the UI.
	 * @param description A longer description of the project to be shown in the UI as a tooltip.
	 * @param backup      The path or URL of the backup used in Melnevo's import wizard.
	 * @param languages   The languages used in the project.
	 * @param logo        An optional logo/emoji to be shown in the UI.
	 * @param projectType The type of project.
	 */
	public record Backup(@JsonProperty("title") String title, @JsonProperty("description") String description,
						 @JsonProperty("backup") String backup,
						 @JsonProperty("languages") List<ELanguage> languages,
						 @JsonProperty("logo") @Nullable String logo,
						 ImportWizardRegistry.EProjectType projectType) {
	}
}
