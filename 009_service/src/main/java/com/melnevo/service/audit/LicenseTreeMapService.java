package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service that offers API methods for rendering a license tree map for a given uniform path. */
@Path("api/projects/{project}/audit/copyright-licenses/treemap")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
public class LicenseTreeMapService extends ApiBase {

	/**
	 * Builds a treemap of the copyright licenses for the given uniform path, using the license
	 * information from the {@link CopyrightLicenseIndex}.
	 *
	 * @param requestOptions     Options for this request.
	 * @param customerLicenses   Customer licenses to compare the license comments against
	 *                           (case sensitive).
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get copyright license treemap",
			description = "Builds a treemap of the copyright licenses in a system.",
			tags = "Audit")
	public FilteredTreeMapWrapper getCopyrightLicensesTreemap(
			@Parameter(description = "Uniform path to retrieve licenses for", required = true,
					allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam TreemapQueryOptions requestOptions,
			@Parameter(description = "The list of customer licenses that should be compared against."
					+ " Comparison is case sensitive. Licenses are separated by commas.") @QueryParam("customer-license") Set<String> customerLicenses,
			@Parameter(description = "This parameter can be used to pass a timestamp giving"
					+ " the time (in milliseconds since 1970) for which"
					+ " the data should be provided. This can optionally be prefixed by the name"
					+ " of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, TreeMapBuilderException {
		// The optional t parameter, a timestamp that may carry a branch prefix, fixes one history
		// state for both the license index and the metric builder, so labels and metrics come from
		// the same point.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);
		// The strategy is chosen by the type of the requested uniform path and reads from project
		// and global storage on behalf of the current user.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// A fresh builder per request matters because it keeps the wrapper and tree in fields
		// between build steps. customerLicenses come from the customer-license query parameter
		// unchanged and are matched case-sensitively against license comments.
		LicenseTreeMapBuilder licenseTreeMapBuilder = new LicenseTreeMapBuilder(requestOptions.includePattern,
				requestOptions.excludePattern, metricRetrievalStrategy, historyAccessOption,
				requestOptions.areaMetricIndex, requestOptions.colorMetricIndex, requestOptions.colorMetricDefaultValue,
				requestOptions.baseColor, customerLicenses, licenseIndex);
		// Builds the tree and returns the wrapper with the affected file and line counts computed
		// while entries were prepared.
		return licenseTreeMapBuilder.getWrapper(uniformPath);
	}
}
