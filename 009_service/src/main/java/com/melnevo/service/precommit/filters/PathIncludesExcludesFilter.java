/*
 * Flags each uploaded file whose path no eligible connector includes, deletions included, since
 * the content is ignored.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Filter that removes uploaded files whose paths are not included by any configured connector.
 */
public class PathIncludesExcludesFilter extends ConnectorDependentPerFileFilterBase {

	/** Constructor. */
	public PathIncludesExcludesFilter(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		super(connectorConfigs);
	}

	@Override
	protected Optional<PreCommit3Result.PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		// One including connector is enough for the file to pass, whatever the others match. An
		// error is produced only when every eligible connector rejects the path.
		boolean included = getConnectorConfigs().stream().anyMatch(connectorConfig -> connectorConfig.includesPath(uniformPath));
		if (included) {
			return Optional.empty();
		}
		String message = "%s is excluded by project project include/exclude-path pattern.".formatted(uniformPath);
		return Optional.of(PreCommit3Result.PreCommit3ErrorDetail.createErrorForFile(
				PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
				message, uniformPath, true
		));
	}

}
