/*
 * Flags an uploaded file when some connector that includes its path also excludes its content.
 * Deletions, given as null content, always pass.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Filter that removes uploaded contents that are excluded by all configured connectors.
 */
public class ContentExcludesFilter extends ConnectorDependentPerFileFilterBase {

	/** Constructor. */
	public ContentExcludesFilter(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		super(connectorConfigs);
	}

	@Override
	protected Optional<PreCommit3Result.PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		boolean isDeletion = content == null;
		if (isDeletion) {
			return Optional.empty();
		}

		// Only connectors whose path includes match this file take part, because a connector that
		// does not include the path cannot exclude its content.
		Stream<RepositoryConnectorShallowConfig> includingConnectors = getConnectorConfigs().stream()
				.filter(connectorConfig -> connectorConfig.includesPath(uniformPath));

		// The file passes when no including connector excludes the content, so a path that no
		// connector includes also passes here. With two including connectors, one excluding the
		// content is enough for an error.
		boolean included = includingConnectors.noneMatch(connectorConfig -> connectorConfig.isContentExcluded(content));
		if (included) {
			return Optional.empty();
		}
		String message = "%s is excluded by project content-exclude pattern.".formatted(uniformPath);
		return Optional.of(PreCommit3Result.PreCommit3ErrorDetail.createErrorForFile(
				PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
				message, uniformPath, true
		));
	}

}
