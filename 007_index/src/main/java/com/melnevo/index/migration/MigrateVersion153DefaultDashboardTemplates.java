/*
 * Removes dashboard templates from the global "dashboard-templates" store at storage version 153
 * when they are unaltered default overview dashboards. A template counts as unaltered when its
 * name is "Overview Dashboard" and its JSON descriptor, with all whitespace removed, equals one of
 * five reference descriptors bundled as resources. For such a template, migrate returns null,
 * which is how this migrator removes an entry. All other templates are returned under the same key
 * with their original bytes.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.index.dashboard.DashboardDescriptorBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes unaltered default overview dashboard templates from the dashboard template store.
 */
@ThreadSafe
public class MigrateVersion153DefaultDashboardTemplates implements IPointwiseStorageMigrator {

	/**
	 * The references are loaded once per instance and stripped of whitespace, so that formatting
	 * differences alone never block a match.
	 */
	private final String dashboardDescriptorJson1 = StringUtils.removeWhitespace(
			Resource.of(getClass(), "version153DashboardTemplateDescriptor1.json").getContent());
	private final String dashboardDescriptorJson2 = StringUtils.removeWhitespace(
			Resource.of(getClass(), "version153DashboardTemplateDescriptor2.json").getContent());
	private final String dashboardDescriptorJson3 = StringUtils.removeWhitespace(
			Resource.of(getClass(), "version153DashboardTemplateDescriptor3.json").getContent());
	private final String dashboardDescriptorJson4 = StringUtils.removeWhitespace(
			Resource.of(getClass(), "version153DashboardTemplateDescriptor4.json").getContent());
	private final String dashboardDescriptorJson5 = StringUtils.removeWhitespace(
			Resource.of(getClass(), "version153DashboardTemplateDescriptor5.json").getContent());

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		DashboardDescriptorBase dashboardDescriptor = (DashboardDescriptorBase) StorageUtils
				.deserialize(LZ4Utils.decompress(value));
		if (isUnalteredOverviewDashboard(dashboardDescriptor)) {
			return null;
		}
		return PairList.from(key, value);
	}

	private boolean isUnalteredOverviewDashboard(DashboardDescriptorBase dashboardDescriptor) {
		// The name is checked first, so other dashboards are never turned into JSON; for a
		// matching name the whitespace-free JSON is rebuilt for each comparison until one of the
		// five equals it.
		return dashboardDescriptor.name.equals("Overview Dashboard")
				&& (StringUtils.removeWhitespace(dashboardDescriptor.getDescriptorAsJson())
				.equals(dashboardDescriptorJson1)
				|| StringUtils.removeWhitespace(dashboardDescriptor.getDescriptorAsJson())
				.equals(dashboardDescriptorJson2)
				|| StringUtils.removeWhitespace(dashboardDescriptor.getDescriptorAsJson())
				.equals(dashboardDescriptorJson3)
				|| StringUtils.removeWhitespace(dashboardDescriptor.getDescriptorAsJson())
				.equals(dashboardDescriptorJson4)
				|| StringUtils.removeWhitespace(dashboardDescriptor.getDescriptorAsJson())
				.equals(dashboardDescriptorJson5));
	}

	@Override
	public String getStoreName() {
		return "dashboard-templates";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V153;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
