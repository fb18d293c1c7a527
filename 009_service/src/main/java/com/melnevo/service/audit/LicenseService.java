package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to retrieve all licenses */
@Path("api/projects/{project}/licenses")
public class LicenseService extends ApiBase {

	/** Name for the query parameter for the customer licenses */
	public static final String CUSTOMER_LICENSE = "customer-license";
	/** Description for the query parameter for the customer licenses */
	public static final String CUSTOMER_LICENSE_DESCRIPTION = "The list of customer licenses that should be compared against. Comparison is case sensitive. Licenses are separated by commas.";
	/** Description for the query parameter uniform path */
	private static final String UNIFORM_PATH_DESCRIPTION = "If given filters the results to this sub-path (including nested resources)";

	/** Service to retrieve all licenses */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get licenses", description = "Service to retrieve all licenses sorted by criticality", tags = {
			"License" })
	public List<CopyrightLicenseInfo> getLicenses(
			@Parameter(description = CUSTOMER_LICENSE_DESCRIPTION) @QueryParam(CUSTOMER_LICENSE) List<String> customerLicensesList,
			@Parameter(description = UNIFORM_PATH_DESCRIPTION) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Without a uniform-path parameter the whole code tree is searched.
		if (uniformPath == null) {
			uniformPath = UniformPath.codeRoot();
		}

		// The set removes duplicate entries, and dropping the empty string keeps an empty query
		// value such as "customer-license=" out of the comparison.
		Set<String> customerLicenses = new HashSet<>(customerLicensesList);
		customerLicenses.remove("");

		// A record is kept only when its comment contains none of the customer license strings;
		// matching is case-sensitive substring matching, as the parameter description states.
		return getLicenseInfoElements(uniformPath, commit).stream()
				.filter(licenseInfoElement -> !StringUtils.containsOneOf(licenseInfoElement.getComment(), customerLicenses))
				.sorted()
				.collect(Collectors.toList());
	}

	private List<CopyrightLicenseInfo> getLicenseInfoElements(UniformPath uniformPath,
			UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		CopyrightLicenseIndex index = openProjectIndex(CopyrightLicenseIndex.class, historyOption);
		// Non-architecture paths go straight to a lookup by the path's string form as a prefix,
		// keeping the second element of each returned pair.
		if (!uniformPath.isArchitecturePath()) {
			return index.getCopyrightLicenseInfoForPathsStartingWith(uniformPath.toString()).extractSecondList();
		}
		// Architecture paths have no direct entries, so the mapping index resolves them,
		// recursively, to the source paths they contain.
		MetricsToArchitectureMetricsMappingIndex metricsMappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyOption);
		Set<String> sourcesInArchitecture = ArchitectureMetricsUtils
				.getRecursivePathMappings(metricsMappingIndex, uniformPath.toString()).keySet();
		// The lookup can return null for source paths that have no license record, and those
		// entries are removed.
		return CollectionUtils.filter(index.getCopyrightLicenseInfo(new ArrayList<>(sourcesInArchitecture)),
				Objects::nonNull);
	}
}
