package com.melnevo.service.usage;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Defines the base class to needed utility methods to generate usage information for a service call.
 */
public abstract class UsageServiceBase extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates the usage infos for all methods below the given path.
	 * <ol>
	 * <li>Fetch the number of executions for all methods at the baseline commit.</li>
	 * <li>Fetch the number of executions for all methods at the end commit.</li>
	 * <li>Fetch all method definitions at the end commit.</li>
	 * <li>Compute the difference of the execution counts. A negative difference is replaced by the end count (or 0 if
	 * that is negative as well).</li>
	 * </ol>
	 * Only the methods present at the end commit are considered.
	 */
	protected List<UsageInfo> createRelevantUsageInfos(UniformPath uniformPath, CommitDescriptor baseline,
			CommitDescriptor end) throws StorageException {
		// Architecture paths are rejected with a 400 before any index is opened.
		if (uniformPath.isArchitecturePath()) {
			throw new BadRequestException("Architecture paths are not supported yet.");
		}
		List<UsageInfo> usageInfos = new ArrayList<>();
		// Counts are keyed by method id and looked up with each method info's key below. A method
		// missing from either map counts as 0.
		Map<String, Long> startCounts = getUsageCounts(uniformPath.toString(), baseline);
		Map<String, Long> endCounts = getUsageCounts(uniformPath.toString(), end);
		// Method definitions come only from the end commit. Methods that exist only at the
		// baseline are therefore dropped, even if they have counts.
		List<AssociatedMethodInfo> methodInfos = loadMethodInfos(uniformPath, end);
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String methodId = methodInfo.getKey();
			long endCount = endCounts.getOrDefault(methodId, 0L);
			long startCount = startCounts.getOrDefault(methodId, 0L);
			// A negative count is only logged, not corrected, so it still flows into the
			// difference below.
			if (startCount < 0) {
				LOGGER.error("Unexpected negative method usage count " + startCount + " at baseline commit " + baseline
						+ " for method: " + methodInfo);
			}
			if (endCount < 0) {
				LOGGER.error(
						"Unexpected negative method usage count " + endCount + " at end commit " + end + " for method: "
								+ methodInfo);
			}
			long executions = endCount - startCount;
			// A drop in the count, for example baseline 10 and end 4, yields 4 rather than -6. If
			// end is negative too, for example -2, the result is 0.
			if (executions < 0) {
				executions = Math.max(endCount, 0L);
			}
			usageInfos.add(new UsageInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(), executions,
					methodInfo));
		}
		return usageInfos;
	}

	/**
	 * Loads the method infos from the {@link MethodInfoIndex} for the closest parent container. This is retrieved from
	 * the index that is able to understand the dir schema and therefore, provide container aware uniform path
	 * functionality.
	 */
	private List<AssociatedMethodInfo> loadMethodInfos(UniformPath uniformPath, CommitDescriptor end)
			throws StorageException {
		// All indexes here read the same end commit, so the container layout and the method infos
		// agree with each other.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(end);
		MethodInfoIndex infoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
		// Resolves the given path against the "dir" container index to get a container-aware
		// prefix, which is then used for the prefix query on the method info index.
		String pathPrefixWithSlash = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex,
				uniformPath.toString());
		return infoIndex.getMethodInfosForPathPrefix(pathPrefixWithSlash);
	}

	/**
	 * Returns the usage counts for the given {@code uniformPath} and {@code commit}.
	 */
	private Map<String, Long> getUsageCounts(String uniformPath, CommitDescriptor commit) throws StorageException {
		// Counts are read by branch and timestamp of the commit rather than by reading the commit
		// itself, unlike the method infos.
		MethodUsageCountIndex countIndex = openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return countIndex.getMethodUsageCounts(uniformPath).toMap();
	}
}
