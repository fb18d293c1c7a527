/*
 * Holds the choices for a backup export, bound from form fields via @BeanParam: global data, the
 * project selection, target path, storage exclusions, and parallel lists that describe
 * external-data export rules. The six rule lists are read together by index.
 * getExternalUploadExportOption requires them to be the same length and builds one
 * ExternalUploadExportOption per index. It parses each date and checks that each pattern compiles,
 * and it answers malformed input with BadRequestException.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.index.backup.write.EBackupExportExcludeOptions;
import com.melnevo.index.backup.write.EExternalDataExportGranularity;
import com.melnevo.index.backup.write.EExternalDataExportTarget;
import com.melnevo.index.backup.write.ExternalUploadExportOption;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * JAX-RS fills the fields from form parameters. The setters let callers override them, for example
 * by replacing the exclusion set.
 */
public class BackupExportParameters {

	@Schema(description = "Include global data in the backup.")
	@FormParam("backup-global")
	private boolean includeGlobalData;

	@Schema(description = "Includes all user visible projects in the backup.")
	@FormParam("include-all-visible-projects")
	@DefaultValue("false")
	private boolean includeAllVisibleProjects;

	/**
	 * Repeated include-project values go into a set, so a project listed twice is included once.
	 */
	@Schema(description = "Include project data in the backup. May be present multiple times.")
	@FormParam("include-project")
	private Set<PublicProjectId> includedProjects;

	/**
	 * An empty value leads to a generated internal path. A value naming an existing directory gets
	 * the backup ID appended.
	 */
	@Schema(description = "The backup path. If this is not set, a new internal path will be generated.")
	@FormParam("backup-path")
	private String backupPath;

	/**
	 * The length of this list sets the rule count. Element i of each export-option list describes
	 * rule i.
	 */
	@Schema(description = "The granularity to apply for export of external data (DISCARD, DAILY, WEEKLY, PRESERVE). May be present multiple times.")
	@FormParam("export-option-granularity")
	private List<EExternalDataExportGranularity> exportOptionGranularities = new ArrayList<>();

	@Schema(description = "The target to apply for export of external data. May be present multiple times.")
	@FormParam("export-option-target")
	private List<EExternalDataExportTarget> exportOptionTargets = new ArrayList<>();

	/**
	 * Each entry must parse through ConnectorUtils.getTimestampForDate and becomes the rule's
	 * before-timestamp.
	 */
	@Schema(description = "The start date for export of external data. May be present multiple times.")
	@FormParam("export-option-date")
	private List<String> exportOptionDates = new ArrayList<>();

	@Schema(description = "The branch (pattern) for which rules are applied. May be present multiple times.")
	@FormParam("export-option-branch")
	private List<String> exportOptionBranches = new ArrayList<>();

	@Schema(description = "The partition (pattern) for which rules are applied. May be present multiple times.")
	@FormParam("export-option-partition")
	private List<String> exportOptionPartitions = new ArrayList<>();

	/**
	 * Holds the project pattern for rule i, which must compile as a regular expression.
	 */
	@Schema(description = "The partition (pattern) for which rules are applied. May be present multiple times.")
	@FormParam("export-option-project")
	private List<String> exportOptionProjects = new ArrayList<>();

	/**
	 * The deprecated export endpoint replaces this set wholesale, based on its two boolean flags.
	 */
	@Schema(description = "The set of excluded storages.")
	@FormParam("export-exclude-options")
	private Set<EBackupExportExcludeOptions> exportExcludeOptions =
			new HashSet<>();

	public boolean isIncludeGlobalData() {
		return includeGlobalData;
	}

	public void setIncludeGlobalData(boolean includeGlobalData) {
		this.includeGlobalData = includeGlobalData;
	}

	public boolean isIncludeAllVisibleProjects() {
		return includeAllVisibleProjects;
	}

	public void setIncludeAllVisibleProjects(boolean includeAllVisibleProjects) {
		this.includeAllVisibleProjects = includeAllVisibleProjects;
	}


	/**
	 * Returns the bound set itself, so changes made by the caller affect these parameters.
	 */
	public Set<PublicProjectId> getIncludedProjects() {
		return includedProjects;
	}

	public void setIncludedProjects(Set<PublicProjectId> includedProjects) {
		this.includedProjects = includedProjects;
	}

	public Set<EBackupExportExcludeOptions> getExportExcludeOptions() {
		return exportExcludeOptions;
	}

	public void setExportExcludeOptions(
			Set<EBackupExportExcludeOptions> exportExcludeOptions) {
		this.exportExcludeOptions = exportExcludeOptions;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	/**
	 * Example: two granularities, targets, dates, branches and partitions but only one project
	 * pattern give 400 before anything is parsed. With no rules at all, the result is an empty
	 * list.
	 */
	public List<ExternalUploadExportOption> getExternalUploadExportOption() {
		int count = exportOptionGranularities.size();
		if ((exportOptionTargets.size() != count) || (exportOptionDates.size() != count) || (exportOptionBranches.size() != count) || (exportOptionPartitions.size() != count) || (exportOptionProjects.size() != count)) {
			throw new BadRequestException("Did not receive complete export rules. For some parts there were more " +
					"instances than for the others.");
		}

		List<ExternalUploadExportOption> options = new ArrayList<>();
		// Rules are built in the order their fields were submitted.
		for (int i = 0; i < count; i++) {
			String exportOptionDate = exportOptionDates.get(i);
			// A date that does not parse gives 400, and the message quotes the string.
			long beforeTimestamp = ConnectorUtils.getTimestampForDate(exportOptionDate).orElseThrow(
					() -> new BadRequestException("Failed to parse '" + exportOptionDate + "' as a date."));

			String branchPattern = exportOptionBranches.get(i);
			// The pattern is compiled only to validate it; the option stores the raw string.
			validatePatternCompilation(branchPattern, "branch");
			String partitionPattern = exportOptionPartitions.get(i);
			validatePatternCompilation(partitionPattern, "partition");
			String projectPattern = exportOptionProjects.get(i);
			validatePatternCompilation(projectPattern, "project");

			options.add(new ExternalUploadExportOption(exportOptionGranularities.get(i),
					exportOptionTargets.get(i), beforeTimestamp, branchPattern, partitionPattern, projectPattern));
		}
		return options;
	}

	/** Tries to compile the provided regex. If it fails, throws a {@link BadRequestException} with the given name */
	private static void validatePatternCompilation(String branchPattern, String name) {
		try {
			// The compiled Pattern is discarded. Compiling only serves to raise
			// PatternSyntaxException, and the same check handles all three pattern kinds.
			Pattern.compile(branchPattern);
		} catch (PatternSyntaxException e) {
			// The message names the pattern kind, the offending text and the regex engine's
			// explanation, and the original exception is kept as the cause.
			throw new BadRequestException(
					"Invalid " + name + " pattern provided for rule: " + branchPattern + ". " + e.getMessage(), e);
		}
	}

}
