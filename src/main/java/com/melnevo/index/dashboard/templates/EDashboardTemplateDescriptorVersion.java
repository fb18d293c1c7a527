package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.dashboard.EDashboardDescriptorVersion;

/**
 * File versions of exported dashboard templates. A template carries a dashboard descriptor, so each version
 * migrates the template JSON with the migration of the dashboard descriptor version of the same number.
 */
public enum EDashboardTemplateDescriptorVersion implements IJsonFileVersion<DashboardTemplateDescriptor> {

	/** Oldest version, migration from it is not supported. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_25(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_25),

	/** Migrated like {@link EDashboardDescriptorVersion#DASHBOARD_DESCRIPTOR_VERSION_26}. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_26(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_26),

	/** Migrated like {@link EDashboardDescriptorVersion#DASHBOARD_DESCRIPTOR_VERSION_27}. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_27(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_27),

	/** Migrated like {@link EDashboardDescriptorVersion#DASHBOARD_DESCRIPTOR_VERSION_28}. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_28(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_28),

	/** Migrated like {@link EDashboardDescriptorVersion#DASHBOARD_DESCRIPTOR_VERSION_29}. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_29(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_29),

	/** Migrated like {@link EDashboardDescriptorVersion#DASHBOARD_DESCRIPTOR_VERSION_30}. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_30(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_30);

	/** Current version. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

	/** The dashboard descriptor version whose migration this version applies. */
	private final EDashboardDescriptorVersion descriptorVersion;

	EDashboardTemplateDescriptorVersion(EDashboardDescriptorVersion descriptorVersion) {
		this.descriptorVersion = descriptorVersion;
	}

	@Override
	public String migrate(String json) throws MigrationException {
		return descriptorVersion.migrate(json);
	}
}
