package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

/** Module/service registered to facilitate the merge request integration in the various code collaboration platforms. */
public interface IMergeRequestIntegrationModule {

	/** Returns whether the module is supposed to support merge requests. */
	boolean isIntegrationEnabled();

	/**
	 * Returns whether the module is supposed to support merge requests for the connector configured via the given
	 * object.
	 */
	boolean isIntegrationEnabledIn(ConnectorConfiguration connector);

}
