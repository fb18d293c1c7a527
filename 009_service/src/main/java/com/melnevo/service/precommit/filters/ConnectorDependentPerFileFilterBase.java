/*
 * Narrows a connector list to the connectors eligible for pre-commit, and turns an empty result
 * into one upload-wide error before any per-file check runs. Subclasses read the narrowed list
 * through the getter inside their per-file checks.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Base class for filters that depend on the connector configurations which accept pre-commits, i.e. connectors that
 * are neither source library connectors nor ignored by pre-commit.
 */
public abstract class ConnectorDependentPerFileFilterBase extends PerFileFilterBase {
	private final List<RepositoryConnectorShallowConfig> connectorConfigs;

	protected ConnectorDependentPerFileFilterBase(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		// A connector is dropped if it is a source library connector, or if its repository type is
		// present and ignored by pre-commit. A connector with no repository type is kept.
		this.connectorConfigs = connectorConfigs.stream().filter(config -> !config.sourceLibraryConnector)
				.filter(config -> !config.getRepositoryType().map(ERepositoryConnector::isIgnoredByPreCommit3)
						.orElse(false)).toList();
	}

	@Override
	public List<PreCommit3Result.PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		// With no eligible connector, no file is examined at all, so per-file checks never run
		// against an empty connector list.
		if (connectorConfigs.isEmpty()) {
			return List.of(PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
					PreCommit3Result.EPrecommit3ErrorType.NO_VALID_CONNECTOR,
					"The project has no connector which accepts pre-commits.",
					true
			));
		}
		return super.check(uploadData);
	}

	protected List<RepositoryConnectorShallowConfig> getConnectorConfigs() {
		return connectorConfigs;
	}
}
