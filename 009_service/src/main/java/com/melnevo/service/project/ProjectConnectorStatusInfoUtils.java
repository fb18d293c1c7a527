package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Transforms a list of {@link ProjectConnectorStatus} entries from the index into
 * {@link ProjectConnectorStatusInfo} DTOs for the project status endpoint:
 * <ul>
 *   <li>attaches the {@code isRepositoryConnector} / {@code isGitBased} flags from the project configuration</li>
 *   <li>surfaces SAP connections as additional rows with {@link EStatusSource#SAP_CONNECTION}, derived from
 *       the {@link SapConnectionStatusIndex} (and validated against the known SAP systems)</li>
 * </ul>
 */
public final class ProjectConnectorStatusInfoUtils {

	/** Builds the status info DTOs from the raw statuses, the connector configurations and the SAP connection status. */
	public static List<ProjectConnectorStatusInfo> buildStatusInfos(List<ProjectConnectorStatus> statuses,
																	Map<String, ConnectorConfiguration> connectorsByIdentifier,
																	SapConnectionStatusIndex sapConnectionStatusIndex,
																	Set<String> knownSapSystemIds)
			throws StorageException {
		// One row per status, in input order. A connector that references an SAP connection adds a
		// second row directly after its own row.
		List<ProjectConnectorStatusInfo> result = new ArrayList<>();
		for (ProjectConnectorStatus status : statuses) {
			ConnectorConfiguration connector = connectorsByIdentifier.get(status.getConnectorIdentifier());
			// A status whose connector is no longer in the configuration is still reported, but
			// both flags are false and it gets no SAP row.
			if (connector == null) {
				result.add(new ProjectConnectorStatusInfo(status, false, false, null));
				continue;
			}

			result.add(new ProjectConnectorStatusInfo(status, connector.isRepositoryConnector(), connector.isGitBased(),
					null));

			// Only connectors with an "SAP connection" option get the extra row. A connector
			// without that option yields exactly one row.
			String sapConnectionId = connector.getOptionValue("SAP connection");
			if (sapConnectionId != null) {
				result.add(buildSapConnectionStatusRow(status.getConnectorIdentifier(), sapConnectionId, connector,
						sapConnectionStatusIndex, knownSapSystemIds));
			}
		}
		return result;
	}

	private static ProjectConnectorStatusInfo buildSapConnectionStatusRow(String connectorIdentifier,
																		  String sapConnectionId,
																		  ConnectorConfiguration connector,
																		  SapConnectionStatusIndex sapConnectionStatusIndex,
																		  Set<String> knownSapSystemIds)
			throws StorageException {
		ProjectConnectorStatus.EConnectorStatus sapStatus;
		String errorMessage;

		// Checking the id against the known systems first means a dangling reference shows as
		// ERROR, not as INIT from an empty index entry.
		if (!knownSapSystemIds.contains(sapConnectionId)) {
			sapStatus = ProjectConnectorStatus.EConnectorStatus.ERROR;
			errorMessage = "Referenced SAP system connection '" + sapConnectionId + "' does not exist.";
		} else {
			Pair<SapConnectionStatusIndex.ESapConnectionState, @Nullable String> statusEntry = sapConnectionStatusIndex
					.getStatus(sapConnectionId);
			// With no recorded state yet, the connection is reported as INIT with no message
			// rather than as a failure.
			if (statusEntry == null) {
				sapStatus = ProjectConnectorStatus.EConnectorStatus.INIT;
				errorMessage = null;
			} else {
				sapStatus = statusEntry.getFirst().convertToProjectConnectorStatus();
				errorMessage = statusEntry.getSecond();
			}
		}

		// The SAP row reuses the owning connector's identifier, so clients tell it apart from the
		// connector row only by statusSource being SAP_CONNECTION. The two nulls leave out fields
		// this row has no values for.
		ProjectConnectorStatus sapProjectStatus =
				new ProjectConnectorStatus(
						connectorIdentifier, sapStatus, null, null, errorMessage);
		return new ProjectConnectorStatusInfo(
				sapProjectStatus, connector.isRepositoryConnector(), connector.isGitBased(),
				EStatusSource.SAP_CONNECTION);
	}

	private ProjectConnectorStatusInfoUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
