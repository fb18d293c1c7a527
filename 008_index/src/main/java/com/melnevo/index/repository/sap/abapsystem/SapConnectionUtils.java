/*
 * Reports one state entry per configured SAP ABAP system connection by merging three sources: the
 * "sap.abap.system" server multi-options, the stored SAP versions, and the per-connection records
 * of scheduled asynchronous exports and last full-sync completion times. The connection
 * configuration id extracted from each option key is the shared lookup key across all indices.
 * Results come out in ascending id order because the options are first collected into a sorted
 * map.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapFullSyncCompletionIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.AsynchronousAbapExport;
import com.melnevo.index.repository.sap.abapsystem.importer.AsynchronousAbapExportIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility class to evaluate the state of SAP related resources. */
public final class SapConnectionUtils {

	/**
	 * Throwing here also blocks instantiation through reflection, not only through ordinary calls.
	 */
	private SapConnectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Retrieve the states of all configured SAP connections.
	 *
	 * @param serverOptionIndex          (server option) index to retrieve the configured SAP connections.
	 * @param sapVersionIndex            (local) index to retrieve the SAP versions.
	 * @param asynchronousAbapExportIndex (local) index to retrieve whether there is a scheduled ABAP export for a
	 *                                   specific SAP system.
	 * @param abapFullSyncCompletionIndex (local) index to retrieve the latest full synchronization completion time for
	 *                                    a specific SAP system.
	 * @throws StorageException if indices couldn't be read.
	 */
	public static List<SapConnectionState> getConnectionStates(ServerOptionIndex serverOptionIndex,
															   SapVersionIndex sapVersionIndex,
															   AsynchronousAbapExportIndex asynchronousAbapExportIndex, AbapFullSyncCompletionIndex abapFullSyncCompletionIndex)
			throws StorageException {
		// The map key is the second component that extractOptionNameAndSelector returns for the
		// option key. The option's fetchFromSapSystem flag becomes sapConnectionEnabled. If two
		// keys yield the same id, the later entry replaces the earlier one. The TreeMap keeps ids
		// sorted, for example "B", "A" iterate as "A", "B".
		Map<String, SapSystemConnectionInfos> sapConnectionConfigIdsToEnablementStates =
				ServerOptionRegistry.getServerMultiOptionAll("sap.abap.system", serverOptionIndex)
						.entrySet()
						.stream().collect(Collectors.toMap(
								entry -> OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond(),
								entry -> new SapSystemConnectionInfos(entry.getValue().fetchFromSapSystem,
										entry.getValue().isSncEnabled,
										entry.getValue().executeFullSynchronizationAsynchronously),
								(infos, newValue) -> newValue, TreeMap::new));
		// With no configured connections the indices are never read and an immutable empty list is
		// returned. Otherwise a mutable ArrayList is returned.
		if (sapConnectionConfigIdsToEnablementStates.isEmpty()) {
			return List.of();
		}

		List<SapConnectionState> sapConnectionsAndStates = new ArrayList<>();
		// All versions are loaded once before the loop, so each connection needs only a map lookup
		// rather than an index read.
		Map<String, SapVersion> sapConnectionConfigIdsToVersions =
				sapVersionIndex.getVersionsByConnectionId();
		for (Map.Entry<String, SapSystemConnectionInfos> entry : sapConnectionConfigIdsToEnablementStates.entrySet()) {
			String sapConnectionConfigId = entry.getKey();
			boolean connectionState = entry.getValue().sapConnectionEnabled;
			boolean sncEnabled = entry.getValue().sncEnabled;
			boolean asyncExportEnabled = entry.getValue().asyncExportEnabled;

			AsynchronousAbapExport scheduledExport =
					asynchronousAbapExportIndex.getScheduledExportFor(sapConnectionConfigId);

			// A missing scheduled export yields a null schedule time rather than an error.
			Instant asyncExportScheduleTime = scheduledExport != null ? scheduledExport.scheduleTime : null;

			// The time is null when no full synchronization was ever recorded for this id.
			Instant lastFullSyncCompletionTime = abapFullSyncCompletionIndex.getCompletionTime(sapConnectionConfigId);

			SapConnectionState sapConnectionAndState;
			if (sapConnectionConfigIdsToVersions.containsKey(sapConnectionConfigId)) {
				SapVersion sapVersion = sapConnectionConfigIdsToVersions.get(sapConnectionConfigId);
				String abapVersion = sapVersion.getBasisVersion();
				// A basis version of the literal "unknown" is replaced by the application server
				// version. Any other value, including null, is kept as it is.
				if (Objects.equals(abapVersion, "unknown")) {
					abapVersion = sapVersion.getApplicationServerVersion();
				}
				sapConnectionAndState = new SapConnectionState(sapConnectionConfigId,
						sapVersion.getConnectorVersion(), abapVersion, connectionState, sncEnabled, asyncExportEnabled,
						asyncExportScheduleTime, lastFullSyncCompletionTime);
			} else {
				// Connections with no stored version still appear in the result, with "no data"
				// for both the connector and the ABAP version.
				sapConnectionAndState = new SapConnectionState(sapConnectionConfigId, "no data", "no data", connectionState, sncEnabled, asyncExportEnabled, asyncExportScheduleTime, lastFullSyncCompletionTime);
			}
			sapConnectionsAndStates.add(sapConnectionAndState);
		}
		return sapConnectionsAndStates;
	}

	/**
	 * Holds the three flags taken from one option value, so the loop can read them after the
	 * options have been keyed by connection id.
	 */
	private record SapSystemConnectionInfos(boolean sapConnectionEnabled, boolean sncEnabled,
											boolean asyncExportEnabled) {}
}
