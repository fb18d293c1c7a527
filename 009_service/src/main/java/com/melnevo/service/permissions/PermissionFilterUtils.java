/*
 * Narrows lists of users, groups, analysis profiles, metric threshold configurations, quality
 * reports, retrospectives, external credentials and external storage backends to those the caller
 * may view. Each public method loads all entries from the given index and picks the string ID
 * under which that entity type's permissions are kept. It then filters with the VIEW permission
 * from the lookup of the matching basic permission scope. Users and analysis profiles build the
 * filter inline, and the rest go through getFromValues, which builds the same filter.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.permissions.PermissionFilter;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.quality_report.QualityArtifactIndexBase;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.retrospective.Retrospective;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Defines which entities are visible for which permissions.
 */
public class PermissionFilterUtils {

	public static List<User> getVisibleUsers(ServicePermissions permissions, UserIndex userIndex)
			throws StorageException {
		// Users are matched to permissions by username, so a user appears only if the USERS scope
		// lookup is keyed by that username.
		PermissionFilter<User, EBasicPermission> filter = new PermissionFilter<>(
				permissions.getPermissionLookup(EBasicPermissionScope.USERS), User::getUsername,
				EBasicPermission.VIEW);
		return filter.filter(userIndex.getAllUsers());
	}

	public static List<AnalysisProfile> getVisibleAnalysisProfiles(ServicePermissions permissions,
			AnalysisProfileIndex index) throws StorageException {
		// Profiles are keyed by their name in the ANALYSIS_PROFILES scope.
		PermissionFilter<AnalysisProfile, EBasicPermission> filter = new PermissionFilter<>(
				permissions.getPermissionLookup(EBasicPermissionScope.ANALYSIS_PROFILES),
				NamedConfigurableObjectBase::getName, EBasicPermission.VIEW);
		return filter.filter(index.getAllProfiles());
	}

	public static List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			ServicePermissions permissions, MetricThresholdConfigurationIndex index) throws StorageException {
		// The index yields pairs, and extractSecondList keeps the second element of each. Only
		// those configurations are filtered, keyed by name.
		return getFromValues(permissions, index.getAllThresholdConfigurations().extractSecondList(),
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, NamedConfigurableObjectBase::getName);
	}

	public static <T extends QualityReport> List<T> getVisibleQualityReports(ServicePermissions permissions,
			QualityArtifactIndexBase<T> index) throws StorageException {
		// Reports are identified by the ID in their meta info rather than by a name. The generic
		// bound lets the index of any QualityReport subtype be filtered.
		return getFromValues(permissions, index.getAllQualityArtifacts().extractSecondList(),
				EBasicPermissionScope.REPORTS, artifact -> artifact.getMetaInfo().getId());
	}

	public static <T extends Retrospective> List<T> getVisibleRetrospectives(ServicePermissions permissions,
			QualityArtifactIndexBase<T> index) throws StorageException {
		// Works as for reports, but the permissions come from the RETROSPECTIVES scope.
		return getFromValues(permissions, index.getAllQualityArtifacts().extractSecondList(),
				EBasicPermissionScope.RETROSPECTIVES, artifact -> artifact.getMetaInfo().getId());
	}

	public static List<UserGroup> getVisibleGroups(ServicePermissions permissions, UserGroupIndex index)
			throws StorageException {
		// Like threshold configurations, groups come as pairs and are keyed by group name.
		return getFromValues(permissions, index.getAllUserGroups().extractSecondList(), EBasicPermissionScope.GROUPS,
				UserGroup::getName);
	}

	public static List<ExternalCredentials> getVisibleExternalCredentials(ServicePermissions permissions,
			ExternalCredentialsIndex index) throws StorageException {
		// This index returns a plain list, so no pair extraction is needed; the ID is the
		// credentialsName field.
		return getFromValues(permissions, index.getAllExternalCredentials(),
				EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, configuration -> configuration.credentialsName);
	}

	public static List<ExternalStorageBackend> getVisibleExternalStorageBackends(ServicePermissions permissions,
			ExternalStorageBackendIndex index)
			throws StorageException {
		// Backends are keyed by the externalStorageBackendName accessor in the
		// EXTERNAL_STORAGE_BACKENDS scope.
		return getFromValues(permissions, index.getAllExternalStorageBackends(),
				EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, ExternalStorageBackend::externalStorageBackendName);
	}

	/**
	 * Shared helper for Serializable element types. It builds a VIEW filter over the scope's
	 * lookup and uses idExtractor to map each value to the ID the lookup is keyed by, then applies
	 * the filter to values.
	 */
	private static <T extends Serializable> List<T> getFromValues(ServicePermissions permissions, List<T> values,
			EBasicPermissionScope permissionScope, Function<T, String> idExtractor) {
		PermissionFilter<T, EBasicPermission> filter = new PermissionFilter<>(
				permissions.getPermissionLookup(permissionScope), idExtractor, EBasicPermission.VIEW);
		return filter.filter(values);
	}

}
