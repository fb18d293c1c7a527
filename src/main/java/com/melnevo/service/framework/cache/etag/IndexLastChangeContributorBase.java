package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of contributors whose fragment is the time of the last change of one index, so the ETag changes with
 * every change of that index.
 */
public abstract class IndexLastChangeContributorBase implements IETagContributor {

	/** Name of the query parameter by which services take the commit (branch and timestamp) to read. */
	private static final String COMMIT_QUERY_PARAMETER = "t";

	/** Fragment for an index that was never changed. */
	private static final String NEVER_CHANGED = "NEVER_CHANGED";

	/** Returns the timestamp of the last change of the index of {@link #openIndex}. */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		IChangeTrackingIndex index = openIndex(serviceInfo, requestContext);
		return index.getLastChangeTimestamp().stream().mapToObj(Long::toString).findFirst().orElse(NEVER_CHANGED);
	}

	/** Opens the index whose last change makes up the fragment. */
	protected abstract IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception;

	/**
	 * Determines the history access option that the request reads the project with: the commit of its {@code t} query
	 * parameter or, without it, the head of the project's default branch.
	 */
	protected static HistoryAccessOption determineHistoryOption(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		String commit = requestContext.getUriInfo().getQueryParameters().getFirst(COMMIT_QUERY_PARAMETER);
		UnresolvedCommitDescriptor unresolvedCommit = UnresolvedCommitDescriptor.DEFAULT_HEAD;
		if (commit != null) {
			unresolvedCommit = UnresolvedCommitDescriptorUtils.parseCommit(commit);
		}
		return HistoryAccessOption
				.readCommit(UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit, serviceInfo::getProjectStorageSystem));
	}
}
