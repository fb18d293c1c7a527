/*
 * Contract for connector-specific re-voting: receives candidate merge requests plus one connector
 * and may act on just the ones belonging to it.
 */
package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequest;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

public interface IMergeRequestForceVoteStrategy {

	void forceVoteOnMergeRequests(List<MergeRequest> mergeRequests, ConnectorConfiguration connectorConfiguration)
			throws StorageException;

}
