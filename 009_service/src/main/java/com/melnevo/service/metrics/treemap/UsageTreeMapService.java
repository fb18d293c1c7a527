package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.usage.UsageServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resource for defining services to retrieve treemaps that are enhanced by usage data.
 */
@Path("api/projects/{project}/code-usage/treemap")
public class UsageTreeMapService extends UsageServiceBase {

	/**
	 * Generates a treemap for a given project and time-range containing the usage information of the uniform path.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get code usage treemap", description = "Returns a usage treemap. "
			+ "For each method under the selected uniform path, the treemap shows how often the method was executed in "
			+ "the specified time frame.", tags = { "Code Usage" })
	public UsageTreeMapWrapper getCodeUsageTreemap(@BeanParam TimeIntervalBasedServiceQueryOptions intervalOptions,
			@Parameter(required = true, allowEmptyValue = true) @QueryParam(value = "uniform-path") UniformPath pathPrefix)
			throws StorageException {
		// Both commits are resolved against project storage first, and they bound the interval
		// used to collect the usage data.
		CommitDescriptor baselineCommit = intervalOptions.resolveBaselineCommit(this::getProjectStorageSystem);
		CommitDescriptor endCommit = intervalOptions.resolveEndCommit(this::getProjectStorageSystem);

		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);
		TgaMethodTreeMapNode treemap = createTreeMap(usageInfos);
		// When there are no usage infos the maximum falls back to 0 instead of failing on an empty
		// stream.
		long maximumCount = usageInfos.stream().mapToLong(UsageInfo::getExecutionCount).max().orElse(0L);
		return new UsageTreeMapWrapper(treemap, maximumCount, getUnusedPercentage(usageInfos));
	}

	private static double getUnusedPercentage(List<UsageInfo> usageInfos) {
		// With no methods the result counts as fully unused (1.0) instead of dividing by zero.
		if (usageInfos.isEmpty()) {
			return 1.0D;
		}
		// A fraction in [0, 1], not a percentage; e.g. 3 unused out of 12 methods gives 0.25.
		return (double) usageInfos.stream().filter(info -> info.getExecutionCount() == 0).count() / usageInfos.size();
	}

	private static TgaMethodTreeMapNode createTreeMap(List<UsageInfo> usageInfos) {
		return buildTreeMapNodes(usageInfos);
	}

	/**
	 * Generates a treemap structure from the given list of {@link UsageInfo}s.
	 */
	private static TgaMethodTreeMapNode buildTreeMapNodes(List<UsageInfo> usageInfos) {
		// Sorts the caller's list in place, so the list must be mutable; afterwards it is in the
		// natural order of UsageInfo.
		Collections.sort(usageInfos);

		TgaMethodTreeMapNode root = new TgaMethodTreeMapNode();
		for (UsageInfo entry : usageInfos) {
			// File node representing the file in which the method is defined.
			TgaMethodTreeMapNode fileNode = TgaMethodTreeMapNode.findOrCreateNode(root, entry.getUniformPath());
			// The method node representing the actual method.
			TgaMethodTreeMapNode methodNode = TgaMethodTreeMapNode.createMethodNode(entry);
			fileNode.addChild(methodNode);
		}

		/* Because the heat map should be area-proportional, we must aggregate all areas bottom-up */
		root.recalculateAreaAggregates();
		aggregateCounts(root);

		return root;
	}

	/**
	 * Aggregates the counts in-place for the given treemap's node. Leaf nodes (with no children) are not changed, as
	 * their count is their own execution count. Namespace nodes will be aggregated by their children's maximum
	 * counter.
	 */
	private static void aggregateCounts(TgaMethodTreeMapNode root) {
		// Leaves keep their own execution count; setting it here would overwrite it with 0.
		if (root.getChildren().isEmpty()) {
			// Do not aggregate for leaf nodes that represent e.g. methods.
			return;
		}

		long aggregatedCount = 0L;
		for (ITreeMapNode<Void> child : root.getChildren()) {
			TgaMethodTreeMapNode tgaChild = (TgaMethodTreeMapNode) child;
			// Children are aggregated first, so each child's count is final before it is compared.
			aggregateCounts(tgaChild);
			// A parent shows its hottest descendant, e.g. children with counts 3 and 7 give the
			// parent 7, not 10.
			aggregatedCount = Math.max(tgaChild.getCount(), aggregatedCount);
		}
		root.setCount(aggregatedCount);
	}
}
