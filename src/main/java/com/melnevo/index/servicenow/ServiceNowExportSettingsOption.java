package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import java.util.Objects;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Project option for the export of security findings and composition violations to ServiceNow: whether the export is
 * enabled and the project id under which the exported items are reported.
 */
@ExportToTypeScript
@Option(id = ServiceNowExportSettingsOption.OPTION_ID, name = "ServiceNow Export", description = "Settings for the export of security findings and composition violations to ServiceNow's Application Vulnerability Response (AVR).", type = EOptionType.PROJECT, category = EOptionCategory.OTHER, visibilityFeatureToggle = EFeatureToggle.SERVICE_NOW_PROJECT_OPTIONS)
@IndexValueClass(containedInBackup = true)
public class ServiceNowExportSettingsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = "service-now.export";

	private static final String VULNERABILITIES_EXPORT_ENABLED_PROPERTY = "vulnerabilitiesExportEnabled";
	private static final String SERVICE_NOW_EXPORT_PROJECT_ID_PROPERTY = "serviceNowExportProjectId";

	@JsonProperty(VULNERABILITIES_EXPORT_ENABLED_PROPERTY)
	@OptionFieldDescription(name = "Enable export of vulnerabilities", description = "Whether security findings and composition violations of this project may be exported to ServiceNow.")
	private final boolean vulnerabilitiesExportEnabled;

	@JsonProperty(SERVICE_NOW_EXPORT_PROJECT_ID_PROPERTY)
	@OptionFieldDescription(name = "ServiceNow Export Project ID", description = "The public ID of the project under which the exported items are reported to ServiceNow. Must be one of the public IDs of this project.")
	private final String serviceNowExportProjectId;

	/** Creates an option with the export disabled. */
	public ServiceNowExportSettingsOption() {
		this(false, "");
	}

	/** Constructor. */
	@JsonCreator
	public ServiceNowExportSettingsOption(
			@JsonProperty(VULNERABILITIES_EXPORT_ENABLED_PROPERTY) boolean vulnerabilitiesExportEnabled,
			@JsonProperty(SERVICE_NOW_EXPORT_PROJECT_ID_PROPERTY) String serviceNowExportProjectId) {
		this.vulnerabilitiesExportEnabled = vulnerabilitiesExportEnabled;
		this.serviceNowExportProjectId = Objects.requireNonNullElse(serviceNowExportProjectId, "").trim();
	}

	/**
	 * The export project ID is checked against the existing projects when an export is requested, since the project
	 * it names may be created or renamed later.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (vulnerabilitiesExportEnabled && serviceNowExportProjectId.isBlank()) {
			return "The ServiceNow Export Project ID must be set when the export is enabled.";
		}
		return null;
	}

	/** Returns the option stored for the project, or the disabled default if none is stored. */
	public static ServiceNowExportSettingsOption getInstance(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		ServiceNowExportSettingsOption storedOption = (ServiceNowExportSettingsOption) ProjectOptionRegistry
				.getInstance().getOption("<p>", OPTION_ID, null, ServiceNowExportSettingsOption.class,
						projectOptionIndex);
		return Objects.requireNonNullElseGet(storedOption, ServiceNowExportSettingsOption::new);
	}

	/** Returns whether the export is enabled. */
	public boolean isVulnerabilitiesExportEnabled() {
		return vulnerabilitiesExportEnabled;
	}

	/** Returns the configured export project ID (empty if none is configured). */
	public String getServiceNowExportProjectId() {
		return serviceNowExportProjectId;
	}
}
