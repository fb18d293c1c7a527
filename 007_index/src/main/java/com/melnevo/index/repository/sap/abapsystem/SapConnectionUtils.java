package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for SAP connection state; not instantiable.
 */
public final class SapConnectionUtils {

	/** Returns information from Melnevo importer and exporter for all SAP connections. */
	public static List<SapConnectionState> getConnectionStates(ServerOptionIndex serverOptionIndex,
															   SapVersionIndex sapVersionIndex) throws StorageException {

		// map of all configured SAP system configuration IDs to enablement state of the fetchFromSAP flag and SNC flag
		Map<String, SapSystemConnectionInfos> sapConnectionConfigIdsToEnablementStates = AbapSystemDescription
				.getAllInstances(serverOptionIndex).entrySet().stream()
				.collect(Collectors.toMap(
						entry ->  (String) OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond(),
						entry -> new SapSystemConnectionInfos(entry.getValue().fetchFromSapSystem, entry.getValue().isSncEnabled),
						(infos, newValue) -> newValue, // combine function after collapse
						TreeMap::new
				));

		// Returning early avoids reading the version index when no connection is configured.
		if (sapConnectionConfigIdsToEnablementStates.isEmpty()) { // no configured SAP connections
			return List.of();
		}
		List<SapConnectionState> sapConnectionsAndStates = new ArrayList<>();

		// get all versions to build the connection states for
		Map<String, SapVersion> sapConnectionConfigIdsToVersions = sapVersionIndex.getVersionsByConnectionId();

		// The TreeMap makes the result ordered by configuration id. Duplicate ids keep the last
		// value seen by the merge function.
		for (Map.Entry<String, SapSystemConnectionInfos> entry : sapConnectionConfigIdsToEnablementStates.entrySet()) { // all configured SAP connections
			SapConnectionState sapConnectionAndState;
			String sapConnectionConfigId = entry.getKey();
			boolean connectionState = entry.getValue().sapConnectionEnabled;
			boolean sncEnabled = entry.getValue().sncEnabled;
			// Connections without a recorded version still appear in the result, with placeholder
			// versions.
			if (sapConnectionConfigIdsToVersions.containsKey(sapConnectionConfigId)) {
				// we have information of the AbapSystemConnection from the Melnevo importer (last synchronization)
				SapVersion sapVersion = sapConnectionConfigIdsToVersions.get(sapConnectionConfigId);
				sapConnectionAndState = new SapConnectionState(sapConnectionConfigId, sapVersion.getConnectorVersion(), sapVersion.getAbapVersion(),
						connectionState, sncEnabled);
			} else { // we do not have information of the AbapSystemConnection from the Melnevo importer
				sapConnectionAndState = new SapConnectionState(sapConnectionConfigId, "no data", "no data", connectionState, sncEnabled);
			}
			sapConnectionsAndStates.add(sapConnectionAndState);
		}
		return sapConnectionsAndStates;
	}

	/**
	 * Throws so that even reflective instantiation fails.
	 */
	private SapConnectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Per connection flags: whether fetching from SAP is enabled and whether SNC is enabled.
	 */
	private record SapSystemConnectionInfos(boolean sapConnectionEnabled, boolean sncEnabled) {
	}
}
